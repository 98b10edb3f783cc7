// Stand-in for Google Play services' GooglePlayServicesUtil (play-services-base): the maps and messaging
// stand-ins in this source root play the part of Play services, so they are always reported present.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

public final class GooglePlayServicesUtil {
    private GooglePlayServicesUtil() {
    }

    public static int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }

    public static boolean isUserRecoverableError(int code) {
        return code == ConnectionResult.SERVICE_MISSING || code == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED
                || code == ConnectionResult.SERVICE_DISABLED || code == ConnectionResult.SERVICE_INVALID;
    }

    /** Null for SUCCESS, as the real one; otherwise a plain message dialog. */
    public static Dialog getErrorDialog(int code, Activity activity, int requestCode) {
        if (code == ConnectionResult.SUCCESS) return null;
        return new AlertDialog.Builder(activity)
                .setMessage("Google Play-tjenester er ikke tilgængelige (fejl " + code + ").")
                .setPositiveButton(android.R.string.ok, null).create();
    }
}
