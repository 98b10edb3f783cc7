package com.obnefen.naturbasen.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.obnefen.naturbasen.R;

/**
 * Holds a progress area and an error area; each show method hides the other area, so these methods
 * never leave both visible.
 */
public class StatusView extends FrameLayout {
    private View progressWrapper;
    private View errorWrapper;

    private TextView progressText;
    private TextView errorText;
    private View errorButton;

    public StatusView(final Context context) {
        super(context);

        init(context);
    }

    public StatusView(final Context context, final AttributeSet attrs) {
        super(context, attrs);

        init(context);
    }

    public StatusView(final Context context, final AttributeSet attrs,
                      final int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        init(context);
    }

    private void init(final Context context) {
        // Attaching to this view puts the inflated children under the frame, which is what lets
        // the lookups below find them.
        LayoutInflater.from(context).inflate(
                R.layout.view_status_content, this, true);

        progressWrapper = findViewById(R.id.view_status_progress_wrapper);
        progressText = findViewById(R.id.view_status_progress_text);

        errorWrapper = findViewById(R.id.view_status_error_wrapper);
        errorText = findViewById(R.id.view_status_error_text);
        errorButton = findViewById(R.id.view_status_error_button);
    }

    /**
     * Display the progress content with a text message telling the user
     * that something is busy.
     *
     * @param message to display with the progress spinner
     */
    public void showProgressSpinner(final int message) {
        errorWrapper.setVisibility(View.GONE);

        progressWrapper.setVisibility(View.VISIBLE);
        // The message is a string resource id, not literal text.
        progressText.setText(message);
    }

    /**
     * Hide both the progress and the error content.
     */
    public void hideProgressSpinner() {
        errorWrapper.setVisibility(View.GONE);
        progressWrapper.setVisibility(View.GONE);
    }

    /**
     * Display an error message.
     * <p/>
     * If a click listener is given, an action button will be displayed to the
     * user
     *
     * @param message            to display to the user
     * @param errorClickListener to activate by user
     */
    public void showError(final int message,
                          final OnClickListener errorClickListener) {
        errorWrapper.setVisibility(View.VISIBLE);
        progressWrapper.setVisibility(View.GONE);

        errorText.setText(message);

        // A null listener also clears any listener left from an earlier call, so a hidden button
        // never keeps stale behaviour.
        if (errorClickListener != null) {
            errorButton.setOnClickListener(errorClickListener);
            errorButton.setVisibility(View.VISIBLE);
        } else {
            errorButton.setOnClickListener(null);
            errorButton.setVisibility(View.GONE);
        }
    }

    /**
     * Hide both the progress and the error content.
     */
    public void hideError() {
        // Does the same as hideProgressSpinner, so either call clears the view whatever is
        // showing.
        errorWrapper.setVisibility(View.GONE);
        progressWrapper.setVisibility(View.GONE);
    }
}
