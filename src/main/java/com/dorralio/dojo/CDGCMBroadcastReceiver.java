/*
 * Hands GCM broadcasts to CDGCMIntentService by overriding the base receiver's service-name
 * lookup, and logs each construction and lookup.
 */
package com.dorralio.dojo;

import android.content.Context;
import android.util.Log;

import com.google.android.gcm.GCMBroadcastReceiver;

public class CDGCMBroadcastReceiver extends GCMBroadcastReceiver {
  private final String TAG = "DorraLio";
  
  public CDGCMBroadcastReceiver() {  
    super();
    Log.i(TAG, "GCM: Creating CDGCMBroadcastReceiver");
  }
  
  @Override
  protected String getGCMIntentServiceClassName(Context context) {
    // getName() gives the fully qualified name, so the service is found by its own package.
    String className = CDGCMIntentService.class.getName();
    
    Log.i(TAG, "GCM: getGCMIntentServiceClassName = \"" + className + "\"");
    
    return className;
  }
}
