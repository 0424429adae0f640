package com.dorralio.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.dorralio.dojo.CDAndroidNativeCalls;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the native engine (libdojo, with libfmodex and libfmodevent): a Robolectric shadow
 * of CDAndroidNativeCalls. Every call is recorded in order and printed as one line
 * "engine: name(args)"; input calls answer false (not consumed), and the Google Play public key is
 * the billing store stand-in's.
 */
@Implements(value = CDAndroidNativeCalls.class, isInAndroidSdk = false)
public class EngineShadow {
  public static final class Call {
    public final String name;
    public final Object[] args;
    public final String thread;

    Call(String name, Object[] args) {
      this.name = name;
      this.args = args;
      this.thread = Thread.currentThread().getName();
    }

    @Override
    public String toString() {
      String list = Arrays.deepToString(args);
      return name + "(" + list.substring(1, list.length() - 1) + ")";
    }
  }

  public static final List<Call> calls = new ArrayList<Call>();
  private static String sLastLine = null;

  private static Object record(String name, Object result, Object... args) {
    Call call = new Call(name, args);
    String line = "engine: " + call;
    synchronized (calls) {
      calls.add(call);
      // The steady tick is printed once, not each time it repeats
      if (!line.equals(sLastLine) || !name.equals("lifeCycleEvent")) {
        System.out.println(line);
      }
      sLastLine = line;
    }
    return result;
  }

  /** The calls received so far with that name and, unless null, that first argument. */
  public static List<Call> received(String name, Object first) {
    List<Call> found = new ArrayList<Call>();
    synchronized (calls) {
      for (Call call : calls) {
        if (call.name.equals(name) && (first == null || first.equals(call.args[0]))) {
          found.add(call);
        }
      }
    }
    return found;
  }

  /**
   * Runs the main looper until the engine has received count such calls (threads such as the
   * dispatcher and billing's deliver on their own), and returns the last; fails after 5 s.
   */
  public static Call await(String name, Object first, int count) {
    // 500 rounds of idling plus a 10 ms sleep give the 5 s limit; count is 1-based, so count 2
    // returns the second matching call.
    for (int i = 0; i < 500; i++) {
      shadowOf(Looper.getMainLooper()).idle();
      List<Call> found = received(name, first);
      if (found.size() >= count) {
        return found.get(count - 1);
      }
      try {
        Thread.sleep(10);
      } catch (InterruptedException e) {
        throw new AssertionError(e);
      }
    }
    throw new AssertionError("engine did not receive " + name + "(" + first + ") " + count + " time(s); it has " + calls);
  }

  @Implementation
  protected static void lifeCycleEvent(int event, Object obj1, Object obj2, int arg1, int arg2, int arg3, int arg4) {
    record("lifeCycleEvent", null, event, obj1, obj2, arg1, arg2, arg3, arg4);
  }

  @Implementation
  protected static void initalizeEGLSuccessful(int screenWidth, int screenHeight, int widthOffset, int heightOffset, int width, int height) {
    record("initalizeEGLSuccessful", null, screenWidth, screenHeight, widthOffset, heightOffset, width, height);
  }

  @Implementation
  protected static boolean onTouchEvent(int pointerIndex, int pointerCount, int action, int pointerId, int actionPointerId, float x, float y, long eventTime, boolean historical, int historyIndex, int historySize) {
    return (Boolean) record("onTouchEvent", false, pointerIndex, pointerCount, action, pointerId, actionPointerId, x, y, eventTime, historical, historyIndex, historySize);
  }

  @Implementation
  protected static boolean onKeyEvent(int kind, int action, int keyCode, int repeatCount, int metaState, int flags, int scanCode, int unicodeChar, String characters, long eventTime) {
    return (Boolean) record("onKeyEvent", false, kind, action, keyCode, repeatCount, metaState, flags, scanCode, unicodeChar, characters, eventTime);
  }

  @Implementation
  protected static void onCreate(Activity activity, Bundle savedInstanceState) {
    record("onCreate", null, activity, savedInstanceState);
  }

  @Implementation
  protected static void onStart(Activity activity) {
    record("onStart", null, activity);
  }

  @Implementation
  protected static void onResume() {
    record("onResume", null);
  }

  @Implementation
  protected static void onPause() {
    record("onPause", null);
  }

  @Implementation
  protected static void onStop() {
    record("onStop", null);
  }

  @Implementation
  protected static void onDestroy() {
    record("onDestroy", null);
  }

  @Implementation
  protected static void onSaveInstanceState(Bundle outState) {
    record("onSaveInstanceState", null, outState);
  }

  @Implementation
  protected static void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
    record("onActivityResult", null, activity, requestCode, resultCode, data);
  }

  @Implementation
  protected static void deliverString(int code, String value) {
    record("deliverString", null, code, value);
  }

  @Implementation
  protected static void deliverLong(int code, long value) {
    record("deliverLong", null, code, value);
  }

  @Implementation
  protected static void deliverBoolean(int code, boolean value) {
    record("deliverBoolean", null, code, value);
  }

  @Implementation
  protected static void deliverObject(int code, Object value) {
    record("deliverObject", null, code, value);
  }

  @Implementation
  protected static String returnGooglePlayPublicKey() {
    // The key comes from BillingStore's per-run key pair, so the game verifies only purchases that
    // this store signed.
    return (String) record("returnGooglePlayPublicKey", BillingStore.PUBLIC_KEY);
  }

  @Implementation
  protected static void deliverPurchaseItemDescription(String description, String location, String price, String sku, String currency, String title) {
    record("deliverPurchaseItemDescription", null, description, location, price, sku, currency, title);
  }

  @Implementation
  protected static void deliverPurchaseResponse(int response, String transactionId, String sku, String receipt) {
    record("deliverPurchaseResponse", null, response, transactionId, sku, receipt);
  }

  @Implementation
  protected static void deliverConsumptionResponse(int response, String transactionId, String sku, Object purchase, boolean prePurchaseConsumption, int transactionID) {
    record("deliverConsumptionResponse", null, response, transactionId, sku, purchase, prePurchaseConsumption, transactionID);
  }
}
