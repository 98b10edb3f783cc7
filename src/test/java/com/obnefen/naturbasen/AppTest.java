package com.obnefen.naturbasen;

import android.app.Activity;
import android.view.View;

import com.squareup.picasso.PicassoProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;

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
    public void stopServer() {
        server.stop();
    }

    protected static void click(Activity activity, int id) {
        View view = activity.findViewById(id);
        view.performClick();
    }

    protected static ShadowActivity shadow(Activity activity) {
        return Shadows.shadowOf(activity);
    }
}
