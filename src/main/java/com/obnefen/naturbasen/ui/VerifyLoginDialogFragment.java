/*
 * Checks the stored login when a screen starts and reports the result to the host activity through
 * OnLoginVerifiedListener. onAttach binds the host as listener and reports success at once when
 * UserHelper says no check is due. Otherwise onCreateDialog builds a non-cancelable message and
 * schedules verifyCurrentLogin on a Handler after VERIFY_WAIT_MILLS. verifyCurrentLogin accepts a
 * stored username when offline, asks the nature service when online, and sends rejections to
 * failedValidation, which reports false once the failure dialog is confirmed.
 */
package com.obnefen.naturbasen.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import androidx.fragment.app.DialogFragment;

import com.obnefen.naturbasen.R;
import com.obnefen.naturbasen.base.NaturApplication;
import com.obnefen.naturbasen.helper.NetworkHelper;
import com.obnefen.naturbasen.helper.UserHelper;
import com.obnefen.naturbasen.network.NatureCallback;

import retrofit.RetrofitError;
import retrofit.client.Response;

public class VerifyLoginDialogFragment extends DialogFragment {

    private static final String TAG = VerifyLoginDialogFragment.class.getName();
    /**
     * Delay in milliseconds between building the dialog and starting verifyCurrentLogin.
     */
    public static final long VERIFY_WAIT_MILLS = 300L;

    private OnLoginVerifiedListener callback;
    private AlertDialog dialog;

    public interface OnLoginVerifiedListener {
        void onLoginVerified(boolean isVerified);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.LightDialogTheme);
        builder.setMessage(R.string.verify_login_dialog_message)
                .setTitle(R.string.verify_login_dialog_title);

        // new Handler() binds to the calling thread's looper, here the main thread, so
        // verifyCurrentLogin starts on the UI thread.
        Handler handler = new Handler();
        Runnable runner = new Runnable() {
            @Override
            public void run() {
                // Any exception while starting the check is only logged; no result then reaches
                // the host, and the non-cancelable dialog stays up.
                try {
                    verifyCurrentLogin();
                } catch(Exception e) {
                    Log.e(TAG,"error starting login check");
                }

            }
        };
        handler.postDelayed(runner, VERIFY_WAIT_MILLS);


        // Create the AlertDialog object and return it
        dialog = builder.create();
        // The user cannot dismiss this dialog; it goes away only when the host removes the
        // fragment or the failure path hides it.
        setCancelable(false);


        return dialog;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            callback = (OnLoginVerifiedListener) activity;

            // When no check is due, the dialog is suppressed and the host hears true right away,
            // still during attach.
            if (!UserHelper.getInstance().shouldPerformLoginCheck()) {
                setShowsDialog(false);
                callback.onLoginVerified(true);
            }
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() +
                    " must implement OnLoginVerifiedListener");
        }

    }

    /*-------------------------------------------------------------------*
     * Async
     *-------------------------------------------------------------------*/

    private void verifyCurrentLogin() {
        final String username = UserHelper.getInstance().getUserLogin();

        // Offline, a non-empty stored username counts as verified and an empty one fails; for
        // example, username "abc" with no network gives true without any request.
        if(!NetworkHelper.isNetworkAvailable(getActivity())) {
            if (username.length() > 0) {
                callback.onLoginVerified(true);
            } else {
                failedValidation();
            }

            return;
        }

        if (username.length() > 0) {
            NaturApplication.getInstance().getNatureService().checkLogin(username, new NatureCallback<String>() {
                @Override
                public void success(String s, Response response) {
                    // Stores the time of the successful check before telling the host.
                    UserHelper.getInstance().setLastLoginCheck();
                    callback.onLoginVerified(true);
                }

                @Override
                public void failure(RetrofitError error) {
                    // Only a non-network error fails the login. A network error is treated like
                    // being offline with a username and counts as verified.
                    if (!error.isNetworkError()) {
                        failedValidation();
                    } else {
                        callback.onLoginVerified(true);
                    }

                }
            });
        } else {
            failedValidation();
        }
    }

    private void failedValidation() {
        // The user is logged off before the failure dialog appears. The host hears false only
        // after OK is pressed. A dialog left behind by a rotation shows nothing; the restored
        // one's own check fails too.
        UserHelper.getInstance().logoff();
        if (getActivity() == null) return;
        dialog.hide();
        new AlertDialog.Builder(getActivity(), R.style.LightDialogTheme)
                .setTitle(R.string.verify_login_failed_dialog_title)
                .setMessage(R.string.verify_login_failed_dialog_message)
                .setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        callback.onLoginVerified(false);
                    }
                })
                .create()
                .show();
    }
}
