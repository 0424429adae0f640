package com.dorralio.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;

import org.robolectric.Robolectric;

/**
 * Stand-in for the GCM server and for Android's delivery of what it sends (test class path only):
 * the broadcast reaches each receiver that the app's manifest declares for it, and each service
 * start that a receiver asks for is run.
 */
public final class GcmServer {
  private GcmServer() {
  }

  @SuppressWarnings("unchecked")
  public static void send(Application app, Intent message) throws ReflectiveOperationException {
    message.addCategory(app.getPackageName());
    System.out.println("host: GCM server sends " + message.getAction() + " " + message.getExtras());
    for (ResolveInfo info : app.getPackageManager().queryBroadcastReceivers(message, 0)) {
      BroadcastReceiver receiver = (BroadcastReceiver) Class.forName(info.activityInfo.name).getDeclaredConstructor().newInstance();
      // As the last receiver of an ordered broadcast, it gets the result that it sets
      app.sendOrderedBroadcast(new Intent(message), null, receiver, null, Activity.RESULT_OK, null, null);
    }
    shadowOf(Looper.getMainLooper()).idle();
    for (Intent start; (start = shadowOf(app).getNextStartedService()) != null; ) {
      if (start.getComponent() != null) {
        Class<? extends IntentService> service = (Class<? extends IntentService>) Class.forName(start.getComponent().getClassName());
        Robolectric.buildIntentService(service, start).create().handleIntent();
      }
    }
  }
}
