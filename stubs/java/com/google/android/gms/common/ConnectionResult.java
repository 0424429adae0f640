package com.google.android.gms.common;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.IntentSender;

/**
 * Stand-in for Google Play services' connection result (not served by any registry): a status code
 * and, for failures the user can fix, the resolution to start.
 */
public final class ConnectionResult {
  public static final int SUCCESS = 0;
  public static final int SERVICE_MISSING = 1;
  public static final int SIGN_IN_REQUIRED = 4;
  public static final int INTERNAL_ERROR = 8;
  public static final int SERVICE_INVALID = 9;

  private final int mStatusCode;
  private final PendingIntent mResolution;

  public ConnectionResult(int statusCode, PendingIntent resolution) {
    mStatusCode = statusCode;
    mResolution = resolution;
  }

  public boolean hasResolution() {
    return mResolution != null;
  }

  public void startResolutionForResult(Activity activity, int requestCode) throws IntentSender.SendIntentException {
    if (hasResolution()) {
      activity.startIntentSenderForResult(mResolution.getIntentSender(), requestCode, null, 0, 0, 0);
    }
  }

  @Override
  public String toString() {
    return "ConnectionResult{statusCode=" + mStatusCode + ", resolution=" + mResolution + "}";
  }
}
