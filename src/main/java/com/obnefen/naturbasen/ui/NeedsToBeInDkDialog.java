/*
 * Non-cancelable dialog telling the user, in Danish, that they are outside Denmark and the feature
 * cannot be used. Its only button returns to MainActivity.
 */
package com.obnefen.naturbasen.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.obnefen.naturbasen.R;

public class NeedsToBeInDkDialog extends DialogFragment {

    public final static String TAG = NeedsToBeInDkDialog.class.getName();


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.LightDialogTheme);
        builder.setMessage("Du er uden for Danmarks grænse");
        builder.setTitle("Kan ikke bruges");
        builder.setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dismiss();
                Intent intent = new Intent(getActivity(), MainActivity.class);
                // FLAG_ACTIVITY_CLEAR_TOP closes any activities above an existing MainActivity in
                // the task, so the user lands back on the main screen.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                getActivity().startActivity(intent);
            }
        });
        // Back and outside taps cannot close the dialog; the OK button is the only way out.
        setCancelable(false);
        return builder.create();
    }
}
