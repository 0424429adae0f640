package com.dorralio.dojo;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.google.android.gcm.GCMBaseIntentService;
import com.google.android.gcm.GCMRegistrar;

public class CDGCMIntentService extends GCMBaseIntentService {
  
  private static final String TAG = "DorraLio";
  
  @Override
  protected String[] getSenderIds(Context context) {
    // The single sender ID is taken from the APP_ID <meta-data> tag; it stays null
    // if the tag can't be found.
    //
    String sender_ids[] = new String[1];
    // GCM gets this games APP_ID meta-data value as its sender ID; CDGoogleCloudMessagingGlue
    // registers with the same key, so both must change together.
    String APP_ID_TAG = "com.google.android.gms.games.APP_ID";
    try {
      // Retrieve a list of information items from the AndroidManifest.xml file here.
      // This is basically how to access data stored by the <meta-data> tags from within
      // the AndroidManifest.xml file.
      //
      ApplicationInfo ai=context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
      
      // Make sure we got the data and something there... ;-)
      //
      if(ai.metaData == null) {
        Log.e(TAG, "getSenderIds() Unable to get meta data for \"" + APP_ID_TAG + "\"");
      } else {
        // Since the information is a part of our program, we can just go right to it using
        // a simple call to ai.metaData.getString() like this...
        //
        // See if we can get the actual string, first.
        //
        if(ai.metaData.containsKey(APP_ID_TAG)) {
          // Fill in the sender_ids array with the data we got...
          //
          sender_ids[0] = ai.metaData.getString(APP_ID_TAG);
        }
      }
    } catch (PackageManager.NameNotFoundException nnfe) {
      Log.e(TAG, "getSenderIds() Error: " +nnfe.toString());
      nnfe.printStackTrace();
    }
    
    // The array always has length one; its only element is null when the package, the meta-data or
    // the key can't be found.
    return sender_ids;
  }
  
  /**
   * Native code receives code 45 here for a new ID, and also from
   * CDGoogleCloudMessagingGlue.onCreate for an ID that was already stored.
   */
  @Override
  protected void onRegistered(Context context, String regId) {
    Log.i(TAG, "GCM: Device registered: regId = " + regId);
    
    // Pass the registration ID on to native code.
    //
    try { CDAndroidNativeCalls.deliverString(45, regId); } catch (UnsatisfiedLinkError ule) {}
    
    // Records a local flag through GCMRegistrar; nothing in this method sends the ID to a server.
    GCMRegistrar.setRegisteredOnServer(context, true);
  }

  @Override
  protected void onUnregistered(Context context, String regId) {
    Log.i(TAG, "GCM: Device unregistered: " + regId);
    
    // Call back to the C++ layer, if you want to do additional processing...
    //
    try { CDAndroidNativeCalls.deliverString(46, regId); } catch (UnsatisfiedLinkError ule) {}
  }

  /**
   * fromIntent is handed the intent even when it is null; only the log line checks for null.
   */
  @Override
  protected void onMessage(Context context, Intent intent) {
    // This is a message from GCM.
    if(intent != null) {
      Log.i(TAG, "GCM: onMessage(" + intent.toString() + ")");
    } else {
      Log.i(TAG, "GCM: onMessage(null)");
    }
    
    // Let's create a Notification out of the Intent...
    //
    CDNotification notify = new CDNotification();
    notify.fromIntent(context, intent);
  }

  @Override
  protected void onDeletedMessages(Context context, int total) {
    // Message from GCM that pending messages were deleted on the server.
    Log.i(TAG, "GCM: Received deleted messages notification total = " + total);
    
    // Since we have to call back to native code - not packaged with the .dex in java - we need to
    // make sure to catch any UnsatisfiedLinkError exceptions that might be thrown if the native
    // code is not linked-in yet.
    //
    // The int count is widened to long because this native entry point takes a long; no value is
    // lost.
    try { CDAndroidNativeCalls.deliverLong(49, total); } catch (UnsatisfiedLinkError ule) {}
  }

  /**
   * Unrecoverable errors reach native code as 47; recoverable ones go as 48 from
   * onRecoverableError.
   */
  @Override
  public void onError(Context context, String errorId) {
    Log.i(TAG, "GCM: Received error: " + errorId);
    
    try { CDAndroidNativeCalls.deliverString(47, errorId); } catch (UnsatisfiedLinkError ule) {}
  }

  @Override
  protected boolean onRecoverableError(Context context, String errorId) {
    // Reports a recoverable error to native code and leaves the retry decision to the base class.
    Log.i(TAG, "GCM: Received recoverable error: " + errorId);
    
    try { CDAndroidNativeCalls.deliverString(48, errorId); } catch (UnsatisfiedLinkError ule) {}
    
    // Call super()...
    //
    return super.onRecoverableError(context, errorId);
  }
}
