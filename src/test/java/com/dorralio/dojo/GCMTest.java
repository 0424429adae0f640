/*
 * Exercises CDGoogleCloudMessagingGlue, CDGCMIntentService and CDNotification by injecting
 * REGISTRATION and RECEIVE intents with GcmServer.send. Registration starts only when the
 * com.google.android.gsf package is installed before the glue's onCreate; without it, supportsGCM
 * is false. Engine results are checked as deliverString and deliverLong calls, picked by their
 * first argument. Posted notifications are read back from the NotificationManager shadow.
 */
package com.dorralio.dojo;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import com.dorralio.stubs.GcmServer;

import java.util.List;

import org.junit.Test;

public class GCMTest extends GameHarness {
  private static final String REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
  private static final String RECEIVE = "com.google.android.c2dm.intent.RECEIVE";

  @Test
  public void registrationStoresIdForNextCreateAndUnregisteringTellsEngine() throws Exception {
    // This must come before launch and onCreate, or the glue reports no support, as
    // deviceWithoutGcmServiceIsNotSupported shows.
    installPackage("com.google.android.gsf");
    CDAndroidBoot boot = launch(null).get();
    CDGoogleCloudMessagingGlue glue = new CDGoogleCloudMessagingGlue();
    glue.onCreate(boot, null);
    assertTrue(glue.supportsGCM());
    Intent register = shadowOf(app).getNextStartedService();
    assertEquals("com.google.android.c2dm.intent.REGISTER", register.getAction());
    assertEquals(app.getString(R.string.app_id), register.getStringExtra("sender"));

    GcmServer.send(app, new Intent(REGISTRATION).putExtra("registration_id", "device-1"));
    // The received id is kept in the com.google.android.gcm preferences with onServer set.
    assertTrue(app.getSharedPreferences("com.google.android.gcm", 0).getBoolean("onServer", false));
    new CDGoogleCloudMessagingGlue().onCreate(boot, null);
    // The second glue finds the stored id without a new registration. After this onCreate, two
    // deliverString calls with first argument 45 carry it, and no further REGISTER service is
    // started.
    assertEquals(asList("device-1", "device-1"), arg("deliverString", 45, 1));
    assertEquals(null, shadowOf(app).getNextStartedService());

    GcmServer.send(app, new Intent(REGISTRATION).putExtra("unregistered", "app"));
    // Unregistering reaches the engine as deliverString with first argument 46, carrying the
    // stored id.
    assertEquals(asList("device-1"), arg("deliverString", 46, 1));
    assertArrayEquals(new String[] {app.getString(R.string.app_id)}, new CDGCMIntentService().getSenderIds(app));
  }

  @Test
  public void deviceWithoutGcmServiceIsNotSupported() {
    CDGoogleCloudMessagingGlue glue = new CDGoogleCloudMessagingGlue();
    glue.onCreate(launch(null).get(), null);
    assertFalse(glue.supportsGCM());
  }

  @Test
  public void messagesPostNotificationsAndDeletionsAndErrorsReachEngine() throws Exception {
    GcmServer.send(app, new Intent(RECEIVE).putExtra("message", "Your dojo awaits!"));
    GcmServer.send(app, new Intent(RECEIVE).putExtra("other", "no text"));
    new CDNotification().fromIntent(app, null);
    List<Notification> posted = shadowOf((NotificationManager) app.getSystemService(NotificationManager.class)).getAllNotifications();
    // Only the intent with a message extra posts a notification. The intent with other extras and
    // the fromIntent call with null add none.
    assertEquals(1, posted.size());
    assertEquals("Your dojo awaits!", shadowOf(posted.get(0)).getContentText());
    assertEquals(CDAndroidBoot.class.getName(), shadowOf(posted.get(0).contentIntent).getSavedIntent().getComponent().getClassName());

    GcmServer.send(app, new Intent(RECEIVE).putExtra("message_type", "deleted_messages").putExtra("total_deleted", "5"));
    GcmServer.send(app, new Intent(REGISTRATION).putExtra("error", "ACCOUNT_MISSING"));
    GcmServer.send(app, new Intent(REGISTRATION).putExtra("error", "SERVICE_NOT_AVAILABLE"));
    // The deletion count arrives as deliverLong 49, parsed from the string extra "5". The two
    // registration errors arrive as deliverString, with first arguments 47 and 48.
    assertEquals(asList("deliverLong 49", "deliverString 47", "deliverString 48"), names());
    assertEquals(asList(5L), arg("deliverLong", 49, 1));
    assertEquals(asList("ACCOUNT_MISSING"), arg("deliverString", 47, 1));
  }
}
