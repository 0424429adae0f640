package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Stand-in for Google Play services' availability check and its error dialog: services count as
 * available when their package is installed and brokenServicesError is SUCCESS. Only errors the user
 * can fix by installing the services get a dialog.
 */
public final class GooglePlayServicesUtil {
  public static final String GOOGLE_PLAY_SERVICES_PACKAGE = "com.google.android.gms";

  /** When not SUCCESS, the check answers it, as on a device whose services are broken. */
  public static int brokenServicesError = ConnectionResult.SUCCESS;

  private GooglePlayServicesUtil() {
  }

  public static int isGooglePlayServicesAvailable(Context context) {
    if (brokenServicesError != ConnectionResult.SUCCESS) {
      return brokenServicesError;
    }
    try {
      context.getPackageManager().getPackageInfo(GOOGLE_PLAY_SERVICES_PACKAGE, 0);
      return ConnectionResult.SUCCESS;
    } catch (PackageManager.NameNotFoundException e) {
      return ConnectionResult.SERVICE_MISSING;
    }
  }

  public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode) {
    if (errorCode != ConnectionResult.SERVICE_MISSING && errorCode != ConnectionResult.SERVICE_INVALID) {
      return null;
    }
    return new AlertDialog.Builder(activity)
        .setTitle("Google Play services")
        .setMessage("Google Play services are not available (error " + errorCode + ").")
        .setPositiveButton(android.R.string.ok, null)
        .create();
  }
}
