package com.dorralio.dojo;

import android.app.Activity;

/**
 * The activity base of CDAndroidBoot. It holds the activity that activateState last handed in, so
 * that activity results reach native code with the activity they belong to.
 */
public class CDAndroidJavaUtils extends Activity
{
	protected Activity mCachedActivity = null;
}
