package com.localytics.android;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Stand-in for Localytics' session (not served by any registry). It records opens, closes, events,
 * screens and the customer id as lines; upload() moves what is recorded to the uploaded list, as
 * the real one sends it to Localytics' servers.
 */
public final class LocalyticsSession {
  private final String mAppKey;
  public final List<String> recorded = new ArrayList<String>();
  public final List<String> uploaded = new ArrayList<String>();

  public LocalyticsSession(Context context, String appKey) {
    mAppKey = appKey;
  }

  public void open() {
    recorded.add("open");
  }

  public void open(List<String> customDimensions) {
    recorded.add("open " + customDimensions);
  }

  public void close() {
    recorded.add("close");
  }

  public void close(List<String> customDimensions) {
    recorded.add("close " + customDimensions);
  }

  public void tagEvent(String event, Map<String, String> attributes, List<String> customDimensions, long customerValueIncrease) {
    // Sorted, so that a line reads the same whatever the map's order
    Map<String, String> sorted = (attributes == null) ? null : new TreeMap<String, String>(attributes);
    recorded.add("event " + event + " " + sorted + " " + customDimensions + " " + customerValueIncrease);
  }

  public void tagScreen(String screen) {
    recorded.add("screen " + screen);
  }

  public void setCustomerId(String customerId) {
    recorded.add("customer " + customerId);
  }

  public void upload() {
    for (String line : recorded) {
      uploaded.add(mAppKey + ": " + line);
    }
    recorded.clear();
  }
}
