/*
 * Shows a cancelable dialog in LightDialogTheme with a title, a message and a single OK button
 * that dismisses it.
 */
package com.obnefen.naturbasen.helper;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.obnefen.naturbasen.R;

public class DialogHelper {

    public static void showOKDialog(Context context, String title, String body) {
        new AlertDialog.Builder(context, R.style.LightDialogTheme)
                .setTitle(title)
                .setMessage(body)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .setCancelable(true)
                .show();
    }

}
