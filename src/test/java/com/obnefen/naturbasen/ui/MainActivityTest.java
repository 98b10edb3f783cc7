package com.obnefen.naturbasen.ui;

import android.content.Intent;
import android.view.View;

import com.obnefen.naturbasen.AppTest;
import com.obnefen.naturbasen.R;

import org.junit.Test;
import org.robolectric.Robolectric;

import static com.obnefen.naturbasen.start.Start.screen;
import static com.obnefen.naturbasen.start.Start.waitUntilLoaded;
import static org.junit.Assert.assertEquals;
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
        assertTrue(screen(about).contains("Version: 4.0.3"));
    }
}
