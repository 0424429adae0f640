package com.google.android.gcm;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Stand-in for the GCM client library's receiver: hands each GCM intent to the intent service that
 * getGCMIntentServiceClassName names.
 */
public class GCMBroadcastReceiver extends BroadcastReceiver {
  @Override
  public final void onReceive(Context context, Intent intent) {
    intent.setClassName(context, getGCMIntentServiceClassName(context));
    context.startService(intent);
    setResult(Activity.RESULT_OK, null, null);
  }

  protected String getGCMIntentServiceClassName(Context context) {
    return context.getPackageName() + ".GCMIntentService";
  }
}
