package com.google.android.gcm;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;

/**
 * Stand-in for the GCM client library's registrar (com.google.android.gcm, not served by any
 * registry): device and manifest checks, the REGISTER request to the GCM service, and the
 * registration id and registered-on-server flag kept in preferences.
 */
public final class GCMRegistrar {
  static final String GSF_PACKAGE = "com.google.android.gsf";
  static final String PREFERENCES = "com.google.android.gcm";
  static final String PROPERTY_REG_ID = "regId";
  static final String PROPERTY_ON_SERVER = "onServer";

  private GCMRegistrar() {
  }

  /** Throws when the GCM service's package is not installed. */
  public static void checkDevice(Context context) {
    try {
      context.getPackageManager().getPackageInfo(GSF_PACKAGE, 0);
    } catch (PackageManager.NameNotFoundException e) {
      throw new UnsupportedOperationException("Device does not have package " + GSF_PACKAGE);
    }
  }

  /** Throws when the manifest has no receiver that only GCM may send to. */
  public static void checkManifest(Context context) {
    ActivityInfo[] receivers;
    try {
      receivers = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_RECEIVERS).receivers;
    } catch (PackageManager.NameNotFoundException e) {
      throw new IllegalStateException("Could not get receivers for package " + context.getPackageName());
    }
    if (receivers != null) {
      for (ActivityInfo receiver : receivers) {
        if (GCMConstants.PERMISSION_GCM_INTENTS.equals(receiver.permission)) {
          return;
        }
      }
    }
    throw new IllegalStateException("No receiver allowed to receive " + GCMConstants.PERMISSION_GCM_INTENTS);
  }

  /** Asks the GCM service for a registration id; the answer comes as a REGISTRATION broadcast. */
  public static void register(Context context, String... senderIds) {
    Intent intent = new Intent(GCMConstants.INTENT_TO_GCM_REGISTRATION);
    intent.setPackage(GSF_PACKAGE);
    intent.putExtra("app", PendingIntent.getBroadcast(context, 0, new Intent(), PendingIntent.FLAG_IMMUTABLE));
    intent.putExtra("sender", String.join(",", senderIds));
    context.startService(intent);
  }

  /** The stored registration id, or "" when there is none. */
  public static String getRegistrationId(Context context) {
    return prefs(context).getString(PROPERTY_REG_ID, "");
  }

  static void setRegistrationId(Context context, String regId) {
    prefs(context).edit().putString(PROPERTY_REG_ID, regId).putBoolean(PROPERTY_ON_SERVER, false).commit();
  }

  public static void setRegisteredOnServer(Context context, boolean flag) {
    prefs(context).edit().putBoolean(PROPERTY_ON_SERVER, flag).commit();
  }

  /** Releases what the registrar holds for the context; this stand-in holds nothing between calls. */
  public static void onDestroy(Context context) {
  }

  private static SharedPreferences prefs(Context context) {
    return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
  }
}
