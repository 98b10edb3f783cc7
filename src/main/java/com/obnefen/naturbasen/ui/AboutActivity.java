/*
 * Shows the about screen by passing a new AboutFragment, under that fragment's tag, to the base
 * class's setMainFragment; it has no logic of its own.
 */
package com.obnefen.naturbasen.ui;

import android.os.Bundle;

import com.obnefen.naturbasen.base.NaturBaseActionBarActivity;

public class AboutActivity extends NaturBaseActionBarActivity
{
    // *********************************************************************************************
    // LIFECYCLE
    // *********************************************************************************************

    @Override protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setMainFragment(AboutFragment.newInstance(), AboutFragment.TAG);
    }

}
