/*
 * Wraps a Localytics session for the game. startSession builds, opens and uploads the session on
 * the UI thread, and only then stores it, so every tagging and lifecycle method is a no-op until
 * it succeeds. Custom dimension values live in one list, passed to open, close and tagEvent
 * whenever it is non-empty. Event attributes come from two maps filled through newMap/mapPut and
 * newPropertiesMap/mapPropertiesPut; each map stays in place across events until replaced.
 */
package com.dorralio.dojo;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.localytics.android.LocalyticsSession;

import java.util.HashMap;

public class CDLocalyticsGlue {
	private Activity activity;
	private LocalyticsSession localyticsSession = null;
	/**
	 * Values are kept in the order added, because addCustomDimension ignores its index. After
	 * three adds, setCustomDimension(1, v) replaces the second value.
	 */
	private java.util.List<String> customDimensions = null;
	private HashMap<String,String> values;
	private HashMap<String,String> properties;
	
	public CDLocalyticsGlue() {
	}
	
	public void onCreate(Activity pActivity, Bundle savedInstanceState) {
		activity = pActivity;
	}

	public void onResume() {
	    if (localyticsSession != null) {
			if (customDimensions != null && !customDimensions.isEmpty()) {
				localyticsSession.open(customDimensions);
			} else {
				localyticsSession.open();
			}
	    }		
	}

	public void onPause() {
	    if (localyticsSession != null) {
			if (customDimensions != null && !customDimensions.isEmpty()) {
				localyticsSession.close(customDimensions);
			} else {
				localyticsSession.close();
			}
			// Each pause closes the session and then uploads it.
			localyticsSession.upload();	    	
	    }
	}
	
	public void addCustomDimension(int dimensionIndex, String dimensionName, String dimensionDefaultValue) {
		if (this.customDimensions == null) {
			customDimensions = new java.util.ArrayList<String>();
		}
		customDimensions.add(dimensionDefaultValue);
	}

	public void setCustomDimension(int dimensionIndex, String dimensionValue) {
		if (this.customDimensions != null) {
			// An index past the values added makes ArrayList.set throw; before any add this call
			// does nothing.
			customDimensions.set(dimensionIndex, dimensionValue);
		}
	}
	
	public void startSession(final String localyticsAppKey){
		activity.runOnUiThread(new Runnable(){
			public void run () {
				System.gc();
				System.runFinalization();
				System.gc();
				// Locks on the game instance while the session is built and opened.
				synchronized(CDAndroidBoot.getGameInstance())
				{
					try {
						Log.d("DorraLio", "CDLocalyticsGlue.startSession()");
						LocalyticsSession tmpSession = new LocalyticsSession(CDAndroidBoot.getGameInstance(), localyticsAppKey);
						if (customDimensions != null && !customDimensions.isEmpty()) {
							tmpSession.open(customDimensions);
						} else {
							tmpSession.open();
						}
						tmpSession.upload();
						// Assigned only after open and upload succeed; an exception is logged and
						// leaves the earlier value, null at first.
						localyticsSession = tmpSession;
					} catch (Exception ex) {
						Log.e("DorraLio", "CDLocalyticsGlue.startSession() Exception: " + ex.toString());
						ex.printStackTrace();
					}
				}
			}
		});
		
	}
	
	public void tagEvent(String eventName, long attributes) {
	    if (localyticsSession != null) {
			if (customDimensions != null && !customDimensions.isEmpty()) {
				localyticsSession.tagEvent(eventName, null, customDimensions, attributes);
			} else {
				localyticsSession.tagEvent(eventName, null, null, attributes);
			}
		}
	}
	
	public void tagScreen(String screenName) {
	    if (localyticsSession != null) {
			localyticsSession.tagScreen(screenName);
	    }
	}
	
	public void newMap() {
		// mapPut calls made before the first newMap are ignored.
		values = new HashMap<String,String>();
	}
	
	public void mapPut(String key, String value) {
		if (values != null) {
			values.put(key, value);
		}
	}
	
	public void newPropertiesMap() {
		properties = new HashMap<String,String>();
	}
	
	public void mapPropertiesPut(String key, String value) {
		if (properties != null) {
			properties.put(key, value);
		}
	}
	
	public void tagEventWithMap(String eventName, long attributes) {
	    if (localyticsSession != null) {
			if (customDimensions != null && !customDimensions.isEmpty()) {
				localyticsSession.tagEvent(eventName, values, customDimensions, attributes);
			} else {
				localyticsSession.tagEvent(eventName, values, null, attributes);
			}
		}
	}

	public void tagEventWithMapAndProperties(String eventName) {
	    if (localyticsSession != null) {
			// The event carries the values map and the properties map together.
			HashMap<String,String> attributes = new HashMap<String,String>();
			if (values != null) {
				attributes.putAll(values);
			}
			if (properties != null) {
				attributes.putAll(properties);
			}
			if (customDimensions != null && !customDimensions.isEmpty()) {
				localyticsSession.tagEvent(eventName, attributes, customDimensions, 0);
			} else {
				localyticsSession.tagEvent(eventName, attributes, null, 0);
			}
		}
	}
	
	public void setPlayerID(String playerID) {
		if (localyticsSession != null) {
			localyticsSession.setCustomerId(playerID);
		}
	}
}
