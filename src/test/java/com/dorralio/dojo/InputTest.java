/*
 * Checks how CDAndroidBoot turns Android touch and key events into engine onTouchEvent and
 * onKeyEvent calls, read back from EngineShadow. The touch events carry two pointers with ids 7
 * and 9, so recorded ids cannot be confused with pointer indexes 0 and 1. AcuteDeadKeyMap is
 * installed as the KeyCharacterMap shadow for the whole class. This lets the dead-key test check
 * that the accent is held back and combined only with the following key.
 */
package com.dorralio.dojo;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.dorralio.stubs.EngineShadow;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowKeyCharacterMap;

@Config(shadows = InputTest.AcuteDeadKeyMap.class)
public class InputTest extends GameHarness {
  /** A keyboard layout whose apostrophe key is a dead acute accent. */
  @Implements(KeyCharacterMap.class)
  public static class AcuteDeadKeyMap extends ShadowKeyCharacterMap {
    @Implementation
    protected static char nativeGetCharacter(long ptr, int keyCode, int metaState) {
      // The apostrophe key maps to the combining acute accent. Every other key falls through to
      // the default map.
      return (keyCode == KeyEvent.KEYCODE_APOSTROPHE) ? '\u0301' : ShadowKeyCharacterMap.nativeGetCharacter(ptr, keyCode, metaState);
    }
  }

  private static MotionEvent.PointerCoords[] coords(float... xy) {
    // Values are paired as x, y. An odd trailing value is dropped by the integer division.
    MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[xy.length / 2];
    for (int i = 0; i < coords.length; i++) {
      coords[i] = new MotionEvent.PointerCoords();
      coords[i].x = xy[2 * i];
      coords[i].y = xy[2 * i + 1];
    }
    return coords;
  }

  private static MotionEvent twoPointers(int action, long time, MotionEvent.PointerCoords[] coords) {
    MotionEvent.PointerProperties[] properties = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
    properties[0].id = 7;
    properties[1].id = 9;
    // Both pointers are placed in one event whose event time is the given time. This time is what
    // the engine rows report.
    return MotionEvent.obtain(0, time, action, 2, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
  }

  @Test
  public void touchSendsEachPointerOfEachSampleOldestFirstWithChangedPointerId() {
    CDAndroidBoot boot = launch(null).get();
    MotionEvent move = twoPointers(MotionEvent.ACTION_MOVE, 10, coords(1, 2, 3, 4));
    // The second sample turns the first into history, and the engine must receive it first, at
    // time 10.
    move.addBatch(20, coords(5, 6, 7, 8), 0);
    assertFalse(boot.onTouchEvent(move));
    // The pointer index, 1, is shifted into the action. The expected rows therefore carry this
    // combined value, and the lifted pointer's id, 9, as the changed id.
    int up = MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
    boot.onTouchEvent(twoPointers(up, 30, coords(5, 6, 7, 8)));

    List<List<Object>> touches = new ArrayList<List<Object>>();
    for (EngineShadow.Call call : EngineShadow.received("onTouchEvent", null)) {
      touches.add(asList(call.args));
    }
    int move2 = MotionEvent.ACTION_MOVE;
    // Each row is one pointer of one sample: index, pointer count, action, pointer id, changed id
    // (-1 for moves), x, y and time. The last three columns differ only for the historical sample
    // at time 10.
    assertEquals(asList(
        asList(0, 2, move2, 7, -1, 1f, 2f, 10L, true, 0, 1),
        asList(1, 2, move2, 9, -1, 3f, 4f, 10L, true, 0, 1),
        asList(0, 2, move2, 7, -1, 5f, 6f, 20L, false, 0, 0),
        asList(1, 2, move2, 9, -1, 7f, 8f, 20L, false, 0, 0),
        asList(0, 2, up, 7, 9, 5f, 6f, 30L, false, 0, 0),
        asList(1, 2, up, 9, 9, 7f, 8f, 30L, false, 0, 0)), touches);
  }

  @Test
  public void keysReachEngineByKindAndUnconsumedKeysGoOnToActivity() {
    CDAndroidBoot boot = launch(null).get();
    // The engine does not consume A, so onKeyDown returns false.
    assertFalse(boot.onKeyDown(KeyEvent.KEYCODE_A, new KeyEvent(1, 2, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A, 0, KeyEvent.META_SHIFT_ON)));
    boot.onKeyUp(KeyEvent.KEYCODE_A, new KeyEvent(1, 3, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_A, 0));
    boot.onKeyMultiple(KeyEvent.KEYCODE_UNKNOWN, 0, new KeyEvent(4, "héllo", 0, 0));
    boot.onKeyMultiple(KeyEvent.KEYCODE_B, 3, new KeyEvent(1, 5, KeyEvent.ACTION_MULTIPLE, KeyEvent.KEYCODE_B, 3));
    boot.onKeyLongPress(KeyEvent.KEYCODE_A, new KeyEvent(1, 6, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A, 1));

    List<List<Object>> keys = new ArrayList<List<Object>>();
    for (EngineShadow.Call call : EngineShadow.received("onKeyEvent", null)) {
      List<Object> key = new ArrayList<Object>(asList(call.args));
      // Index 5 is removed before comparing, so its value is not checked.
      key.remove(5);
      keys.add(key);
    }
    // The first column is the kind: 0 down, 1 up, 2 multiple and 3 long press. The shift meta
    // state turns A into 'A'. A multiple with KEYCODE_UNKNOWN passes its text as a string, with 0
    // as its character.
    assertEquals(asList(
        asList(0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A, 0, KeyEvent.META_SHIFT_ON, 0, (int) 'A', null, 2L),
        asList(1, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_A, 0, 0, 0, (int) 'a', null, 3L),
        asList(2, KeyEvent.ACTION_MULTIPLE, KeyEvent.KEYCODE_UNKNOWN, 0, 0, 0, 0, "héllo", 4L),
        asList(2, KeyEvent.ACTION_MULTIPLE, KeyEvent.KEYCODE_B, 0, 0, 0, (int) 'b', null, 5L),
        asList(3, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A, 0, 0, 0, (int) 'a', null, 6L)), keys);

    // The engine does not consume BACK, so the activity's own handling starts tracking it
    KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
    assertTrue(boot.onKeyDown(KeyEvent.KEYCODE_BACK, back));
    assertTrue(back.isTracking() || (back.getFlags() & KeyEvent.FLAG_START_TRACKING) != 0);
  }

  @Test
  public void deadKeyIsSwallowedAndCombinesWithNextKeyOnly() {
    CDAndroidBoot boot = launch(null).get();
    for (int code : new int[] {KeyEvent.KEYCODE_APOSTROPHE, KeyEvent.KEYCODE_E, KeyEvent.KEYCODE_X}) {
      // Only the dead apostrophe returns true, since it is swallowed and never reaches the engine.
      assertEquals(code == KeyEvent.KEYCODE_APOSTROPHE, boot.onKeyDown(code, new KeyEvent(KeyEvent.ACTION_DOWN, code)));
      boot.onKeyUp(code, new KeyEvent(KeyEvent.ACTION_UP, code));
    }
    // Index 7 holds the character. The accent combines into 'é' for the E's down and up, and the X
    // that follows is plain, so the accent is spent after one key.
    assertEquals(asList((int) 'é', (int) 'é', (int) 'x', (int) 'x'), arg("onKeyEvent", null, 7));
  }
}
