/*
 * Hosts ObservationCreateNewFragment, built from this activity's intent extras. Activity results
 * are passed straight to that fragment.
 */
package com.obnefen.naturbasen.ui;

import android.content.Intent;
import android.os.Bundle;

import com.obnefen.naturbasen.base.NaturBaseActionBarActivity;

public class ObservationCreateNewActivity extends NaturBaseActionBarActivity {

    private ObservationCreateNewFragment observationCreateNewFragment;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        observationCreateNewFragment = ObservationCreateNewFragment.newInstance(getIntent().getExtras());
        setMainFragment(observationCreateNewFragment,ObservationCreateNewFragment.TAG);

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The fragment receives the result first and super runs after; this relies on onCreate
        // having set the field.
        observationCreateNewFragment.onActivityResult(requestCode,resultCode,data);
        super.onActivityResult(requestCode, resultCode, data);
    }
}
