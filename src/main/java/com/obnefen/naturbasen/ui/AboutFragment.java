/*
 * Builds the about screen's view. It inflates the about layout and fills its one text view with a
 * bold version line followed by the about_text string resource, with both parsed as HTML.
 */
package com.obnefen.naturbasen.ui;

import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obnefen.naturbasen.R;
import com.obnefen.naturbasen.base.NaturBaseFragment;

/**
 * Fragment for displaying "About".
 */
public class AboutFragment extends NaturBaseFragment
{
    // *********************************************************************************************
    // INSTANCE
    // *********************************************************************************************

    public static final String TAG = AboutFragment.class.getName();

    /**
     * Create a new AboutFragment.
     */
    public static AboutFragment newInstance()
    {
        return new AboutFragment();
    }

    // *********************************************************************************************
    // LIFECYCLE
    // *********************************************************************************************

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState)
    {
        View rootView = inflater.inflate(R.layout.fragment_about, container, false);
        TextView aboutTextView = rootView.findViewById(R.id.fragment_about_text);
        // The link movement method makes links in the HTML text respond to taps; without it they
        // would be styled but inert.
        aboutTextView.setMovementMethod(LinkMovementMethod.getInstance());
        // The version line and the resource text are joined before parsing, so any markup inside
        // about_text is rendered too.
        aboutTextView.setText(Html.fromHtml("<b>Version: 4.0.3</b><br><br>" + getString(R.string.about_text)));
        return rootView;
    }

}
