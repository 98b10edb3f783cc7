package com.obnefen.naturbasen.start;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obnefen.naturbasen.base.NaturApplication;
import com.squareup.picasso.PicassoProvider;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.Callable;

import naturserver.NatureServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command's host: starts the server stand-in, launches the manifest's launcher activity under Robolectric
 * through the app's own Application class, lets the bundled database load and the first data update run, and prints
 * what the screen shows.
 */
public class Start {

    public static void main(String[] args) throws Exception {
        NatureServer server = NatureServer.start(8090);
        Result result = JUnitCore.runClasses(Launch.class);
        result.getFailures().forEach(failure -> System.out.println(failure.getTrace()));
        server.stop();
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    public static class Launch {
        @Test
        public void launch() throws Exception {
            // A phone creates the manifest's providers as the app starts, Robolectric only on first use: Picasso needs its own
            Robolectric.setupContentProvider(PicassoProvider.class);
            Context context = RuntimeEnvironment.getApplication();
            Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            Class<? extends Activity> launcher = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(launcher, intent).setup().get();
            System.out.println("Started " + launcher.getSimpleName());
            waitUntilLoaded();
            System.out.println(screen(activity));
        }
    }

    /** Waits until the bundled database is loaded and the data update that follows has ended with its dialog. */
    public static void waitUntilLoaded() throws Exception {
        waitFor(() -> !NaturApplication.getInstance().isDatabaseNotLoaded()
                && (ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing()), 60);
    }

    /** Runs the main looper, with real time passing for the app's background work, until the condition holds. */
    public static void waitFor(Callable<Boolean> condition, int seconds) throws Exception {
        long end = System.currentTimeMillis() + seconds * 1000L;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(50);
        } while (System.currentTimeMillis() < end);
        throw new AssertionError("Timed out after " + seconds + " s");
    }

    /** The visible texts of the activity and of a showing dialog, one a line. */
    public static String screen(Activity activity) {
        StringBuilder text = new StringBuilder("Screen of " + activity.getClass().getSimpleName() + ":\n");
        texts(activity.getWindow().getDecorView(), text);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            text.append("Dialog:\n");
            texts(dialog.getWindow().getDecorView(), text);
        }
        return text.toString();
    }

    private static void texts(View view, StringBuilder text) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            text.append("  ").append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), text);
            }
        }
    }
}
