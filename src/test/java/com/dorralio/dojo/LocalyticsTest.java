/*
 * Checks CDLocalyticsGlue through the LocalyticsSession held in its private localyticsSession
 * field. The session's uploaded and recorded lists show what reached it. startSession opens and
 * uploads with the custom dimensions set so far. onPause then closes and uploads, while onResume
 * opens a record that stays local. Calls made before startSession leave no trace.
 */
package com.dorralio.dojo;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;

import com.localytics.android.LocalyticsSession;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

public class LocalyticsTest extends GameHarness {
  private CDLocalyticsGlue glue;

  @Before
  public void create() {
    glue = new CDLocalyticsGlue();
    glue.onCreate(launch(null).get(), null);
  }

  private LocalyticsSession session() {
    return ReflectionHelpers.getField(glue, "localyticsSession");
  }

  @Test
  public void sessionOpensAndUploadsWithDimensionsAndFollowsPauseAndResume() {
    glue.addCustomDimension(0, "tier", "free");
    glue.addCustomDimension(1, "mode", "solo");
    glue.startSession("key");
    assertEquals(asList("key: open [free, solo]"), session().uploaded);
    glue.setCustomDimension(1, "duo");
    glue.onPause();
    glue.onResume();
    assertEquals(asList("key: open [free, solo]", "key: close [free, duo]"), session().uploaded);
    // setCustomDimension replaces index 1 in place, so the close and the reopened record both
    // carry duo.
    assertEquals(asList("open [free, duo]"), session().recorded);
  }

  @Test
  public void eventsMapsScreensAndPlayerReachSessionOnlyAfterStart() {
    // This tag and the onResume that follows come before startSession, and neither is recorded.
    glue.tagEvent("too early", 1);
    glue.onResume();
    glue.startSession("key");
    glue.tagEvent("plain", 2);
    glue.newMap();
    glue.mapPut("level", "3");
    glue.tagEventWithMap("level_start", 3);
    glue.newPropertiesMap();
    glue.mapPropertiesPut("platform", "android");
    glue.tagEventWithMapAndProperties("level_end");
    glue.tagScreen("title");
    glue.setPlayerID("player-1");
    // The properties map is merged into the current event map. tagEventWithMapAndProperties
    // records 0 as its final value.
    assertEquals(asList("event plain null null 2", "event level_start {level=3} null 3",
        "event level_end {level=3, platform=android} null 0", "screen title", "customer player-1"), session().recorded);
    assertEquals(asList("key: open"), session().uploaded);
  }
}
