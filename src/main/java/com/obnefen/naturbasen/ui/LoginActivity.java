/*
 * Shows the login screen by passing a new LoginFragment, under its tag, to the base class's
 * setMainFragment.
 */
package com.obnefen.naturbasen.ui;

import android.os.Bundle;

import com.obnefen.naturbasen.base.NaturBaseActionBarActivity;

public class LoginActivity extends NaturBaseActionBarActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setMainFragment(LoginFragment.newInstance(), LoginFragment.TAG);
    }
}
