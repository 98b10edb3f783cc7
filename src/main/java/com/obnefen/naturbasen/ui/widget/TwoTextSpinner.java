/*
 * A spinner that fills its whole canvas with the R.color.blue_light colour on every draw pass,
 * underneath whatever the spinner itself then draws. Each constructor only forwards to the
 * matching AppCompatSpinner constructor.
 */
package com.obnefen.naturbasen.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatSpinner;

import com.obnefen.naturbasen.R;

public class TwoTextSpinner extends AppCompatSpinner {

    /**
     * Resolved once per instance, as fields initialise just after the superclass constructor
     * returns, so draw reuses this value.
     */
    private int background = getResources().getColor(R.color.blue_light);

    public TwoTextSpinner(Context context) {
        super(context);
    }

    public TwoTextSpinner(Context context, int mode) {
        super(context, mode);
    }

    public TwoTextSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TwoTextSpinner(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public TwoTextSpinner(Context context, AttributeSet attrs, int defStyleAttr, int mode) {
        super(context, attrs, defStyleAttr, mode);
    }

    @Override
    public void draw(Canvas c) {
        // Fill the whole canvas with the background colour before drawing the spinner
        c.drawColor(background);
        // Runs after the fill so the spinner's own background and content paint on top of it;
        // swapping the order would cover them with the colour.
        super.draw(c);
    }
}
