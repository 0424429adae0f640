package com.dorralio.dojo;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * The JNI bridge into libdojo, which CDAndroidBoot loads. Each method is implemented by the engine;
 * the deliver* calls hand results of the glue classes back under their numeric codes.
 */
public class CDAndroidNativeCalls
{
	// Activity and surface life cycle
	public static native void lifeCycleEvent(int event, Object obj1, Object obj2, int arg1, int arg2, int arg3, int arg4);
	public static native void initalizeEGLSuccessful(int screenWidth, int screenHeight, int widthOffset, int heightOffset, int aspectCorrectedWidth, int aspectCorrectedHeight);

	// Input
	public static native boolean onTouchEvent(int pointerIndex, int pointerCount, int action, int pointerId, int actionPointerId, float x, float y, long eventTime, boolean historical, int historyIndex, int historySize);
	public static native boolean onKeyEvent(int kind, int action, int keyCode, int repeatCount, int metaState, int flags, int scanCode, int unicodeChar, String characters, long eventTime);

	// States of other activities, forwarded by activateState and onActivityResult
	public static native void onCreate(Activity activity, Bundle savedInstanceState);
	public static native void onStart(Activity activity);
	public static native void onResume();
	public static native void onPause();
	public static native void onStop();
	public static native void onDestroy();
	public static native void onSaveInstanceState(Bundle outState);
	public static native void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data);

	// Results of the glue classes
	public static native void deliverString(int code, String value);
	public static native void deliverLong(int code, long value);
	public static native void deliverBoolean(int code, boolean value);
	public static native void deliverObject(int code, Object value);

	// In-app billing
	public static native String returnGooglePlayPublicKey();
	public static native void deliverPurchaseItemDescription(String description, String location, String price, String sku, String currency, String title);
	public static native void deliverPurchaseResponse(int response, String transactionId, String sku, String receipt);
	public static native void deliverConsumptionResponse(int response, String transactionId, String sku, Object purchase, boolean prePurchaseConsumption, int transactionID);
}
