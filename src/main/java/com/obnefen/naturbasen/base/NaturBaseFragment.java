/*
 * Base fragment with helpers for several shared tasks. It swaps a content view with a shared
 * status view for progress and error states, fills or hides text rows, and collapses long text
 * behind a show-more button. It also tests a location with AreaHelper.isLocationInDk, shows
 * NeedsToBeInDkDialog, and sets the host activity's title. The status helpers rely on
 * initStatusView having been called first.
 */
package com.obnefen.naturbasen.base;

import android.location.Location;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.maps.model.LatLng;
import com.obnefen.naturbasen.R;
import com.obnefen.naturbasen.helper.AreaHelper;
import com.obnefen.naturbasen.ui.NeedsToBeInDkDialog;
import com.obnefen.naturbasen.ui.widget.StatusView;

public class NaturBaseFragment extends Fragment {
    private StatusView statusView;

    /**
     * Must run before any progress or error helper, since those use statusView without a null
     * check.
     */
    protected void initStatusView(View rootView){
        statusView = rootView.findViewById(R.id.status_view);
    }

    /**
     * The progress and error helpers swap states: the content view goes GONE while the status view
     * shows the spinner or error. The hide variants make the content view VISIBLE again.
     */
    protected void showProgress(int resId, View view){
        view.setVisibility(View.GONE);
        statusView.showProgressSpinner(resId);
    }

    protected void hideProgress(View view){
        view.setVisibility(View.VISIBLE);
        statusView.hideProgressSpinner();
    }

    protected void showError(int resId, View view, View.OnClickListener onClickListener){
        view.setVisibility(View.GONE);
        statusView.showError(resId, onClickListener);
    }

    protected void hideError(View view){
        view.setVisibility(View.VISIBLE);
        statusView.hideError();
    }

    protected void hideView(View parent, int viewId){
        if (parent != null) {
            View v = parent.findViewById(viewId);
            if (v != null){
                v.setVisibility(View.GONE);
            }
        }
    }

    protected void showView(View parent, int viewId){
        if (parent != null) {
            View v = parent.findViewById(viewId);
            if (v != null){
                v.setVisibility(View.VISIBLE);
            }
        }
    }

    public StatusView getStatusView() {
        return statusView;
    }

    public void setTextOnTextView(View view, int id, String text){
        if (view != null) {
            TextView textView = view.findViewById(id);
            textView.setText(text);
        }
    }

    /**
     * Non-empty text is rendered as HTML with clickable links. Null or empty text hides both the
     * label and the data view, so the whole row disappears; for example, text "" hides both views.
     */
    public void setTextOnTextViewRow(View view, int dataId, int labelId, String text){
        if (view != null && text != null && text.length() > 0) {
            TextView textView = view.findViewById(dataId);
            //display links
            textView.setClickable(true);
            textView.setMovementMethod(LinkMovementMethod.getInstance());
            textView.setText(Html.fromHtml(text));
        } else
        if (view != null) {
            view.findViewById(labelId).setVisibility(View.GONE);
            view.findViewById(dataId).setVisibility(View.GONE);
        }

    }


    public void showMoreButtonIfNeeded(View rootView, int btnId, int textViewId){
        if (rootView == null){
            return;
        }
        final TextView textView = rootView.findViewById(textViewId);
        if (textView == null){
            return;
        }
        // Example: a 12-line text reaches 9, so it is cut to 6 lines and the button is shown. An
        // 8-line text stays whole and no button appears.
        if (textView.getLineCount() < Constants.MAX_NUMBER_OF_LINES + Constants.MAX_NUMBER_OF_LINES_HYSTERESIS){
            return;
        }
        final Button showMoreBtn = rootView.findViewById(btnId);
        if (showMoreBtn == null){
            return;
        }
        showMoreBtn.setVisibility(View.VISIBLE);
        textView.setMaxLines(Constants.MAX_NUMBER_OF_LINES);
        // Tapping lifts the line limit and hides the button, so the text stays expanded for the
        // life of the view.
        showMoreBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showMoreBtn.setVisibility(View.GONE);
                textView.setMaxLines(Integer.MAX_VALUE);
            }
        });
    }

    public boolean isLocationInDk(Location location){
        return AreaHelper.getInstance().isLocationInDk(new LatLng(location.getLatitude(), location.getLongitude()));
    }

    /**
     * The dialog is added through the activity's support FragmentManager under
     * NeedsToBeInDkDialog.TAG.
     */
    public void showNeedsToBeInDkDialog(FragmentActivity activity){
        NeedsToBeInDkDialog dialog = new NeedsToBeInDkDialog();
        dialog.show(activity.getSupportFragmentManager(), NeedsToBeInDkDialog.TAG);
    }

    /**
     * Casts the host activity, so this works only in fragments hosted by a
     * NaturBaseActionBarActivity. Any other host throws ClassCastException.
     */
    public void setActionBarTitle(String title){
        ((NaturBaseActionBarActivity)getActivity()).setActionBarTitle(title);
    }
}
