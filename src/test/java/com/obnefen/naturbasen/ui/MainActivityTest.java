/*
 * Checks MainActivity under Robolectric: the menu after the database load, the About screen
 * reached from it, and that pausing and recreating during the load leave no dialog showing.
 */
package com.obnefen.naturbasen.ui;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;

import com.obnefen.naturbasen.AppTest;
import com.obnefen.naturbasen.R;
import com.obnefen.naturbasen.base.NaturApplication;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import static com.obnefen.naturbasen.start.Start.screen;
import static com.obnefen.naturbasen.start.Start.waitUntilLoaded;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class MainActivityTest extends AppTest {

    @Test
    public void startShowsMainMenuAfterTheDatabaseLoads() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitUntilLoaded();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.fragment_main_menu_create_new_observation).getVisibility());
        assertTrue(screen(activity).contains(activity.getString(R.string.main_menu_report_observation)));
    }

    @Test
    public void aboutOpensFromTheMainMenuAndShowsTheVersion() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitUntilLoaded();
        click(activity, R.id.fragment_main_menu_about_button);
        Intent intent = shadow(activity).getNextStartedActivity();
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class, intent).setup().get();
        // The About screen is searched for this exact version text as rendered on screen.
        assertTrue(screen(about).contains("Version: 4.0.3"));
    }

    @Test
    public void pauseAndRotationWhileTheDatabaseLoadsLeaveNoLoadingDialogBehind() throws Exception {
        // The load ends on the main looper, which only the controller's last step, visible, runs.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).create().start().resume();
        main.pause().resume();
        // Asserting the load is still running proves the pause and resume fell inside it rather
        // than after it.
        assertTrue(NaturApplication.getInstance().isDatabaseNotLoaded());
        main.recreate();
        waitUntilLoaded();
        // Every dialog ever shown is checked, not only the latest, because the instance destroyed
        // by recreate may have shown its own.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) assertFalse(dialog.isShowing());
        assertTrue(screen(main.get()).contains(main.get().getString(R.string.main_menu_report_observation)));
    }
}
