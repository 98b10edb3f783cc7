package com.obnefen.naturbasen;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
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
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.Map;
import java.util.concurrent.Callable;

import naturserver.NatureServer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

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

    /** Stores testbruger's login as LoginFragment does after the server accepted it. */
    protected static void login() {
        UserHelper user = UserHelper.getInstance();
        user.login(user.buildAuthHeader("testbruger", "natur123"), "testbruger");
        user.setLastLoginCheck();
    }

    /** The host's GPS reports a fix at the point, at least a second after the last one. */
    protected static void gps(double latitude, double longitude, float accuracy) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setAccuracy(accuracy);
        fix.setTime(System.currentTimeMillis());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        Context app = RuntimeEnvironment.getApplication();
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** As Start.waitFor, with the app's clock moving on too (delayed posts: the login check, Picasso's batches). */
    protected static void waitTimed(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.call()) return;
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(50);
        }
    }

    /** A request to the server stand-in as testbruger: the answer's body, null on an error status. */
    protected static byte[] request(String method, String path, byte[] body) throws Exception {
        HttpURLConnection http = (HttpURLConnection) new URL("http://localhost:8090" + path).openConnection();
        http.setRequestMethod(method);
        http.setRequestProperty("Authorization", UserHelper.getInstance().buildAuthHeader("testbruger", "natur123"));
        if (body != null) {
            http.setDoOutput(true);
            try (OutputStream out = http.getOutputStream()) {
                out.write(body);
            }
        }
        if (http.getResponseCode() >= 400) return null;
        try (InputStream in = http.getInputStream()) {
            return in.readAllBytes();
        }
    }
}
