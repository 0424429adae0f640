package com.dorralio.dojo;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gcm.GCMRegistrar;

public class CDGoogleCloudMessagingGlue {
  private final String TAG = "DorraLio";
  private Activity mActivity = null;
  
  private boolean mSupportsGCM = false;
  private String mGCMRegID = null;

  public CDGoogleCloudMessagingGlue() {
    // Intentionally blank...
  }
  
  /**
   * Returns the manifest meta-data string for the key, or null when there is no meta-data, no such
   * key, or the package lookup fails. Only call after onCreate has set mActivity.
   */
  private String getMetaString(String key) {
    String result = null;
    
    try {
      // Retrieve a list of information items from the AndroidManifest.xml file here.
      // This is basically how to access data stored by the <meta-data> tags from within
      // the AndroidManifest.xml file.
      //
      ApplicationInfo ai=mActivity.getPackageManager().getApplicationInfo(mActivity.getPackageName(), PackageManager.GET_META_DATA);
      
      // Make sure we got the data and something there... ;-)
      //
      if(ai.metaData == null) {
        Log.e(TAG, "getMetaString() Unable to get meta data for \"" + key + "\"");
      } else {
        // See if we can get the actual string, first.
        //
        if(ai.metaData.containsKey(key)) {
          result = ai.metaData.getString(key);
        }
      }
    } catch (PackageManager.NameNotFoundException nnfe) {
      Log.e(TAG, "getMetaString() Error: " +nnfe.toString());
      nnfe.printStackTrace();
    }
    
    return result;
  }
  
  public void onCreate(Activity act, Bundle savedInstanceState){
    Log.d(TAG, "CDGoogleCloudMessagingGlue.onCreate()");
    // Must be set before getMetaString or any GCMRegistrar call below uses it.
    mActivity = act;
    
    // Make sure that the device can actually do GCM. If it can't, we just drop out of
    // any GCM-specific code paths.
    //
    try {
      GCMRegistrar.checkDevice(mActivity);
      
      // checkDevice throws UnsupportedOperationException when the device can't do GCM; that is the
      // only way this flag becomes false.
      mSupportsGCM = true;
    } catch (UnsupportedOperationException usoe) {
      mSupportsGCM = false;
      return;
    }
    
    // Check that the AndroidManifest.xml is set up for GCM.
    //
    try {
      GCMRegistrar.checkManifest(mActivity);
    } catch (IllegalStateException ise) {
      Log.e(TAG, "GCM: checkManifest() Error: " + ise.toString());
      ise.printStackTrace();
    }
    
    // Get the stored registration ID, registering with GCM if there is none yet.
    //
    mGCMRegID = GCMRegistrar.getRegistrationId(mActivity);
    // getRegistrationId returns an empty string, not null, when no ID is stored. register answers
    // later through CDGCMIntentService.onRegistered, so mGCMRegID stays empty until the next
    // onCreate.
    if(mGCMRegID.equals("")) {
      // No registration ID, so let's register again...
      //
      Log.d(TAG, "GCM: initGlue() Registering for GCM");
      
      // The sender ID is stored in the manifest as a <meta-data> tag.
      //
      String senderId = getMetaString("com.google.android.gms.games.APP_ID");
      
      GCMRegistrar.register(mActivity, senderId);
    } else {
      Log.d(TAG, "GCM: initGlue() regId = " + mGCMRegID);
      
      // Call back to the C++ layer, if you want to do additional processing...
      //
      CDAndroidNativeCalls.deliverString(45, mGCMRegID);
    }
  }
  
  /**
   * Only call after onCreate, since mActivity is null before then.
   */
  protected void onDestroy() {
    // Make sure to clean up and remove any resources that have been allocated by
    // GCM as necessary. This is different than unregister(), which will make sure
    // that the server doesn't continue to send you messages to your app that you
    // never want to receive again.
    //
    GCMRegistrar.onDestroy(mActivity);
  }
  
  public boolean supportsGCM() { return mSupportsGCM; }
  public String getGCMRegistrationID() { return mGCMRegID; }
}
