package com.obnefen.naturbasen.base;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.obnefen.naturbasen.R;

/**
 * Base of the screens below the main menu: the activity_base layout with one container for the
 * screen's fragments, the action bar title, and the foreground bookkeeping the push popups need.
 */
public class NaturBaseActionBarActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_base);
    }

    @Override
    protected void onResume() {
        super.onResume();
        NaturApplication.getInstance().activityResume(this);
        NaturApplication.getInstance().displayNotificationPopupIfNeeded(this);
        NaturApplication.getInstance().displayRejectPopupIfNeeded(this);
    }

    @Override
    protected void onPause() {
        NaturApplication.getInstance().activityPause();
        super.onPause();
    }

    /**
     * Replaces whatever the container holds with the fragment, under the given tag.
     */
    public void setMainFragment(Fragment fragment, String tag) {
        getSupportFragmentManager().beginTransaction().replace(getFragmentContainerId(), fragment, tag).commit();
    }

    public int getFragmentContainerId() {
        return R.id.fragment_container;
    }

    public void setActionBarTitle(String title) {
        getSupportActionBar().setTitle(title);
    }
}
