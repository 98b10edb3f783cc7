package com.obnefen.naturbasen;

import android.app.Activity;
import android.view.View;

import androidx.core.content.FileProvider;

import com.obnefen.naturbasen.helper.AreaHelper;
import com.obnefen.naturbasen.helper.PreferencesHelper;
import com.obnefen.naturbasen.helper.UserHelper;
import com.obnefen.naturbasen.network.ObservationSyncer;
import com.squareup.picasso.PicassoProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Field;
import java.util.Map;

import naturserver.NatureServer;

/** Base of the tests: a fresh server stand-in for each test, as the app's server_url names it. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    protected NatureServer server;

    @Before
    public void startServer() throws Exception {
        server = NatureServer.start(8090);
        // A phone creates the manifest's providers as the app starts, Robolectric only on first use: Picasso needs its own
        Robolectric.setupContentProvider(PicassoProvider.class);
    }

    @After
    public void stopServer() throws Exception {
        server.stop();
        // The app's singletons outlive a test in Robolectric's sandbox; the next test's app starts without them.
        for (Class<?> c : new Class<?>[]{UserHelper.class, PreferencesHelper.class, ObservationSyncer.class, AreaHelper.class}) {
            Field instance = c.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        Field paths = FileProvider.class.getDeclaredField("sCache");
        paths.setAccessible(true);
        ((Map<?, ?>) paths.get(null)).clear();
    }

    protected static void click(Activity activity, int id) {
        View view = activity.findViewById(id);
        view.performClick();
    }

    protected static ShadowActivity shadow(Activity activity) {
        return Shadows.shadowOf(activity);
    }
}
