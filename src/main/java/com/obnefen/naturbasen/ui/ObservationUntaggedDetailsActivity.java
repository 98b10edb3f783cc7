/*
 * Hosts ObservationUntaggedDetailsFragment and passes the launching intent's extras, such as
 * INTENT_UNTAGGED_OBSERVATION_ID, to its factory.
 */
package com.obnefen.naturbasen.ui;

import android.os.Bundle;

import com.obnefen.naturbasen.base.NaturBaseActionBarActivity;

public class ObservationUntaggedDetailsActivity extends NaturBaseActionBarActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setMainFragment(ObservationUntaggedDetailsFragment.newInstance(getIntent().getExtras()), ObservationUntaggedDetailsFragment.TAG);
    }
}
