/*
 * Hosts a native game engine inside an Android activity: it loads the native libraries, builds an
 * OpenGL ES 2.0 EGL window surface and context on a full-screen SurfaceView, and relays lifecycle,
 * surface, touch and key events to CDAndroidNativeCalls. Lifecycle and surface callbacks arriving
 * on the UI thread are posted to a dedicated HandlerThread. Its LifeCycleDispatcher makes the
 * native lifecycle calls and can keep a repeating tick going by re-queuing it after every handled
 * message. Touch, key, activity-result and deep-link events go to native code directly from the UI
 * thread. Native calls are skipped when mLibrariesLoaded is false, and onCreate then shows a
 * dialog that finishes the activity. Public methods also expose EGL setup and teardown, shared
 * pbuffer contexts, buffer swaps, asset file descriptors, network state and tick control.
 */
package com.dorralio.dojo;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.text.InputType;
import android.util.Log;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;
import javax.microedition.khronos.opengles.GL11;

import org.fmod.FMODAudioDevice;

/**
 * The live instance is published through the static mActivity in onCreate, so getGameInstance()
 * can return it to code that holds no reference to the activity.
 */
public class CDAndroidBoot extends CDAndroidJavaUtils
{
	// Constants
	private static final String TAG = "DorraLio";

	/**
	 * EGL10 defines neither the ES 2.0 renderable bit nor the context attribute that selects the
	 * client API version, so both are declared here.
	 */
	private static final int EGL_OPENGL_ES2_BIT = 0x04;
	private static final int EGL_CONTEXT_CLIENT_VERSION = 0x3098;

	// Static attributes
	protected static boolean mLibrariesLoaded = false;
	protected static CDAndroidBoot mActivity = null;

	/**
	 * Runs once when the class is loaded, before any instance exists. The libraries load in the
	 * listed order. An UnsatisfiedLinkError from any of them leaves mLibrariesLoaded false even if
	 * earlier ones succeeded, and every native call in this class is then skipped.
	 */
	static
	{
		try
		{
			System.loadLibrary("fmodex");
			System.loadLibrary("fmodevent");
			System.loadLibrary("dojo");

			mLibrariesLoaded = true;
		}
		catch (UnsatisfiedLinkError e)
		{
			mLibrariesLoaded = false;
		}

		mActivity = null;
	}

	// Private data members
	private FMODAudioDevice mFMODAudioDevice = new FMODAudioDevice();

	// Protected data members
	protected Handler mHandler = null;
	
	/**
	 * Created once by setupView. Its holder, mSurfaceHolder, is what initializeEGL builds the
	 * window surface from.
	 */
	protected SurfaceView mView = null;
	protected SurfaceHolder mSurfaceHolder = null;

	protected boolean mRanInit = false;

	protected boolean mPaused = false;

	/**
	 * Each handle holds its EGL10 "none" value whenever EGL is not set up. initializeEGL fills all
	 * three together, and only after eglMakeCurrent succeeds, while deinitializeEGL resets them,
	 * so comparing against these sentinels tells whether the main context exists.
	 */
	protected EGLDisplay mEGLDisplay = EGL10.EGL_NO_DISPLAY;
	protected EGLContext mEGLContext = EGL10.EGL_NO_CONTEXT;
	protected EGLSurface mEGLSurface = EGL10.EGL_NO_SURFACE;
	protected EGLConfig mEGLConfig = null;

	/**
	 * Full window surface size in pixels, read back from the EGL surface after it is created.
	 */
	protected int mScreenWidth;
	protected int mScreenHeight;

	/**
	 * Largest rectangle inside the window that matches one of the preset aspect ratios, computed
	 * in initializeEGL.
	 */
	protected int mAspectCorrectedScreenWidth;
	protected int mAspectCorrectedScreenHeight;

	/**
	 * Margins that centre the aspect-corrected rectangle in the window: half of the leftover width
	 * and height, rounded down by integer division.
	 */
	protected int mAspectCorrectedScreenWidthOffset;
	protected int mAspectCorrectedScreenHeightOffset;

	protected EGL10 mEGL = null;
	protected GL11 mGL = null;

	/**
	 * Cached EGL extension string. It is queried only while empty, so it is fetched on the first
	 * successful initialization and reused afterwards.
	 */
	protected String mEGLExtensions = "";

	protected Runnable mInitRunnable = null;
	protected Runnable mPainter = null;

	protected int mSurfaceWidth = 0;
	protected int mSurfaceHeight = 0;

	protected int mFixedWidth = 0;
	protected int mFixedHeight = 0;

	/**
	 * Set through gameIsPortraitOnly(). It decides which surface orientation initializeEGL accepts
	 * and which half of the aspect ratio table it searches, so it has to be set before
	 * initializeEGL runs.
	 */
	protected boolean mGameIsPortrait = false;

	/**
	 * Becomes true when initializeEGL completes the whole setup, including the native success
	 * call.
	 */
	protected boolean mEGLInitialized = false;

	/**
	 * Event codes carried in Message.what to LifeCycleDispatcher and passed as the first argument
	 * of CDAndroidNativeCalls.lifeCycleEvent. They are a separate numbering from the ANDROID_MSG
	 * values used by activateState.
	 */
	protected final int CDAM_ON_CREATE = 1;
	protected final int CDAM_ON_START = 2;
	protected final int CDAM_ON_RESUME = 3;
	protected final int CDAM_ON_PAUSE = 4;
	protected final int CDAM_ON_STOP = 5;
	protected final int CDAM_ON_DESTROY = 6;
	protected final int CDAM_ON_TOUCH_EVENT = 7;
	protected final int CDAM_ON_KEY_DOWN = 8;
	protected final int CDAM_ON_KEY_UP = 9;
	protected final int CDAM_ON_SENSOR_CHANGED = 10;
	protected final int CDAM_TICK = 11;
	protected final int CDAM_SURFACE_CREATED = 12;
	protected final int CDAM_SURFACE_CHANGED = 13;
	protected final int CDAM_SURFACE_DESTROYED = 14;
	protected final int CDAM_ON_FOCUS_CHANGED = 15;
	protected final int CDAM_ON_LOW_MEMORY = 16;
	protected final int CDAM_ON_SAVE_INSTANCE_STATE = 17;

	/**
	 * True while the dispatcher keeps a tick message queued. It is read and written only inside
	 * mLifeCycleTickLock.
	 */
	protected Boolean mLifeCycleTicking = false;
	// mLifeCycleTicking is reassigned, so ticking is guarded by this fixed lock instead
	protected final Object mLifeCycleTickLock = new Object();
	/**
	 * Background thread at urgent display priority whose looper runs LifeCycleDispatcher. It is
	 * created once in onCreate, and its looper is quit in onDestroy or when the dispatcher handles
	 * CDAM_ON_DESTROY.
	 */
	protected HandlerThread mLifeCycleDispatcherThread = null;
	protected LifeCycleDispatcher mLifeCycleDispatcher = null;

	protected AssetManager mAssets = null;

	/**
	 * Created in onCreate only when both the network-state and internet permissions are granted,
	 * and null otherwise. Every use checks for null.
	 */
	protected ConnectivityReceiver connectivityReceiver = null;

	// Life cycle constants
	public final int ANDROID_MSG_ON_CREATE = 1;
	/**
	 * States accepted by activateState, which forwards each one to the matching
	 * CDAndroidNativeCalls method for the Activity it is given.
	 */
	public final int ANDROID_MSG_ON_START = 2;
	public final int ANDROID_MSG_ON_RESUME = 3;
	public final int ANDROID_MSG_ON_PAUSE = 4;
	public final int ANDROID_MSG_ON_STOP = 5;
	public final int ANDROID_MSG_ON_DESTROY = 6;
	public final int ANDROID_MSG_ON_SAVE_INSTANCE_STATE = 7;

	// Static methods
	public static synchronized CDAndroidBoot getGameInstance()
	{
		// Returns the instance stored by the latest onCreate, or null before any onCreate has run.
		return mActivity;
	}

	// Main constructor
	public CDAndroidBoot()
	{
	}

	// EGL Setup
	private void checkEGLError()
	{
		// Reading the error also resets EGL's error state for this thread, so each call reports
		// only errors raised since the previous read. Nothing is thrown: the message and the
		// current stack are only logged.
		int err = mEGL.eglGetError();
		if (err != EGL10.EGL_SUCCESS)
		{
			switch (err)
			{
				case EGL10.EGL_NOT_INITIALIZED:
					Log.e(TAG, "EGL_NOT_INITIALIZED - EGL is not initialized, or could not be initialized, for the specified display. Any command may generate this error.");
					break;
				case EGL10.EGL_BAD_ACCESS:
					Log.e(TAG, "EGL_BAD_ACCESS - EGL cannot access a requested resource (for example, a context is bound in another thread). Any command accessing a named resource may generate this error.");
					break;
				case EGL10.EGL_BAD_ALLOC:
					Log.e(TAG, "EGL_BAD_ALLOC - EGL failed to allocate resources for the requested operation. Any command allocating resources may generate this error.");
					break;
				case EGL10.EGL_BAD_ATTRIBUTE:
					Log.e(TAG, "EGL_BAD_ATTRIBUTE - An unrecognized attribute or attribute value was passed in an attribute list. Any command taking an attribute parameter or attribute list may generate this error.");
					break;
				case EGL10.EGL_BAD_CONTEXT:
					Log.e(TAG, "EGL_BAD_CONTEXT - An EGLContext argument does not name a valid EGLContext. Any command taking an EGLContext parameter may generate this error.");
					break;
				case EGL10.EGL_BAD_CONFIG:
					Log.e(TAG, "EGL_BAD_CONFIG - An EGLConfig argument does not name a valid EGLConfig. Any command taking an EGLConfig parameter may generate this error.");
					break;
				case EGL10.EGL_BAD_CURRENT_SURFACE:
					Log.e(TAG, "EGL_BAD_CURRENT_SURFACE - The current surface of the calling thread is a window, pbuffer, or pixmap that is no longer valid.");
					break;
				case EGL10.EGL_BAD_DISPLAY:
					Log.e(TAG, "EGL_BAD_DISPLAY - An EGLDisplay argument does not name a valid EGLDisplay. Any command taking an EGLDisplay parameter may generate this error.");
					break;
				case EGL10.EGL_BAD_SURFACE:
					Log.e(TAG, "EGL_BAD_SURFACE - An EGLSurface argument does not name a valid surface (window, pbuffer, or pixmap) configured for rendering. Any command taking an EGLSurface parameter may generate this error.");
					break;
				case EGL10.EGL_BAD_MATCH:
					Log.e(TAG, "EGL_BAD_MATCH - Arguments are inconsistent; for example, an otherwise valid context requires buffers (e.g. depth or stencil) not allocated by an otherwise valid surface.");
					break;
				case EGL10.EGL_BAD_PARAMETER:
					Log.e(TAG, "EGL_BAD_PARAMETER - One or more argument values are invalid. Any command taking parameters may generate this error.");
					break;
				case EGL10.EGL_BAD_NATIVE_PIXMAP:
					Log.e(TAG, "EGL_BAD_NATIVE_PIXMAP - An EGLNativePixmapType argument does not refer to a valid native pixmap. Any command taking an EGLNativePixmapType parameter may generate this error.");
					break;
				case EGL10.EGL_BAD_NATIVE_WINDOW:
					Log.e(TAG, "EGL_BAD_NATIVE_WINDOW - An EGLNativeWindowType argument does not refer to a valid native window. Any command taking an EGLNativeWindowType parameter may generate this error.");
					break;
				default:
					Log.e(TAG, "EGLError: " + err);
					break;
			}

			StackTraceElement stackTrace[] = Thread.currentThread().getStackTrace();
			Log.d(TAG, Arrays.toString(stackTrace));
		}
	}

	/**
	 * Wraps EGL's out-parameter query. The one-element array starts at 0, which is what comes back
	 * if the query leaves it unwritten.
	 */
	private int getEGLConfigAttrib(final EGLDisplay display, final EGLConfig config, final int attribute)
	{
		final int[] val_ptr = new int[1];
		mEGL.eglGetConfigAttrib(display, config, attribute, val_ptr);
		checkEGLError();
		return val_ptr[0];
	}

	private int queryEGLSurface(final EGLDisplay display, final EGLSurface surface, final int attribute)
	{
		final int[] val_ptr = new int[1];
		mEGL.eglQuerySurface(display, surface, attribute, val_ptr);
		checkEGLError();
		return val_ptr[0];
	}

	public void gameIsPortraitOnly()
	{
		mGameIsPortrait = true;
	}

	/**
	 * Returns true only when this call creates the display, window surface and context, makes them
	 * current on the calling thread, accepts the orientation and computes the aspect-corrected
	 * area. It returns false without changes when there is no holder or all three handles are
	 * already set. It also returns false, after only logging, when the surface is missing or
	 * invalid.
	 */
	public boolean initializeEGL()
	{
		boolean ret = false;

		// Proceeds only if the holder exists and at least one handle is still unset, so calling
		// this again on a complete setup does nothing and returns false.
		if((mSurfaceHolder != null) && ((mEGLDisplay == EGL10.EGL_NO_DISPLAY) || (mEGLContext == EGL10.EGL_NO_CONTEXT) || (mEGLSurface == EGL10.EGL_NO_SURFACE)))
		{
			final Surface mainSurface = mSurfaceHolder.getSurface();

			if(mainSurface == null)
			{
				Log.e(TAG, "mainSurface == null!");
			}
			else if(mainSurface.isValid() == false)
			{
				Log.e(TAG, "mainSurface.isValid() = false!");
			}
			else
			{
				// Minimum requirements passed to eglChooseConfig: ES 2.0 renderable,
				// window-capable, at least 4 bits per colour channel and a 16-bit depth buffer.
				// The finer choice is made in the loop below.
				final int[] attribs =
				{
					EGL10.EGL_RENDERABLE_TYPE, EGL_OPENGL_ES2_BIT,
					EGL10.EGL_SURFACE_TYPE, EGL10.EGL_WINDOW_BIT,
					EGL10.EGL_BLUE_SIZE, 4,
					EGL10.EGL_GREEN_SIZE, 4,
					EGL10.EGL_RED_SIZE, 4,
					EGL10.EGL_DEPTH_SIZE, 16,
					EGL10.EGL_NONE
				};

				// Asks for an OpenGL ES 2 context. Without this attribute, EGL creates an ES 1.x
				// context.
				final int attrib_list[] =
				{
					EGL_CONTEXT_CLIENT_VERSION, 2,
					EGL10.EGL_NONE
				};

				// mEGL is assigned before the first checkEGLError call, which dereferences it.
				mEGL = (EGL10) EGLContext.getEGL();
	
				// clear existing errors
				mEGL.eglGetError();
	
				final EGLDisplay display = mEGL.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
				checkEGLError();
	
				final int version[] = new int[2];
				mEGL.eglInitialize(display, version);
				checkEGLError();
	
				Log.i(TAG, "CDAndroidBoot.initializeEGL(): EGL version " + version[0] + "." + version[1]);
				
				// Up to 32 matching configs are fetched, and num_exact_configs reports how many of
				// the slots were filled.
				final EGLConfig[] config = new EGLConfig[32];
				final int[] num_exact_configs = new int[1];
				EGLConfig bestConfig = config[0];
	
				mEGL.eglChooseConfig(display, attribs, config, config.length, num_exact_configs);
				checkEGLError();
	
				// With zero matches, nothing else is created and the method returns false.
				if (num_exact_configs[0] > 0)
				{
					final int index_exact = num_exact_configs[0];
					int best = 0x00007FFF;
					int bestdepth = 0;
	
					int bestchoice = -1;
	
					// Scores every matching config. Each one is also logged with its attributes,
					// which costs a dozen EGL queries per config during setup.
					for (int i = 0; i < index_exact; ++i)
					{
						final int type = getEGLConfigAttrib(display, config[i], EGL10.EGL_RENDERABLE_TYPE);
						
						// Configs lacking the ES 2.0 bit are logged as errors and never scored.
						if((type & EGL_OPENGL_ES2_BIT) == 0)
						{
							Log.e(TAG, "*** Bad renderable type, not OpenGL ES 2.0!!");
							continue;
						}
						
						final int r = getEGLConfigAttrib(display, config[i], EGL10.EGL_RED_SIZE);
						final int g = getEGLConfigAttrib(display, config[i], EGL10.EGL_GREEN_SIZE);
						final int b = getEGLConfigAttrib(display, config[i], EGL10.EGL_BLUE_SIZE);
						final int a = getEGLConfigAttrib(display, config[i], EGL10.EGL_ALPHA_SIZE);
	
						final int d = getEGLConfigAttrib(display, config[i], EGL10.EGL_DEPTH_SIZE);
	
						final int id = getEGLConfigAttrib(display, config[i], EGL10.EGL_CONFIG_ID);
						final int s = getEGLConfigAttrib(display, config[i], EGL10.EGL_STENCIL_SIZE);
						final int bf = getEGLConfigAttrib(display, config[i], EGL10.EGL_BUFFER_SIZE);
	
						final int caveat = getEGLConfigAttrib(display, config[i], EGL10.EGL_CONFIG_CAVEAT);
	
						final int n = getEGLConfigAttrib(display, config[i], EGL10.EGL_NATIVE_RENDERABLE);
	
						final int colorBufferType = getEGLConfigAttrib(display, config[i], EGL10.EGL_COLOR_BUFFER_TYPE);
	
						Log.i(TAG, "[" + i + "] Type=" + type + " RGBA=" + r + g + b + a + " Depth=" + d + " ID=" + id + " buffer=" + bf + " stencil=" + s + " caveat=" + caveat + " native=" + n + " colorBufferType=" + colorBufferType);
	
						// Only configs with at least 5/6/5 colour bits and a 16-bit depth buffer
						// compete. The rest are logged but never chosen.
						if((r >= 5) && (g >= 6) && (b >= 5) && (d >= 16))
						{
							// A deeper depth buffer always wins, and at equal depth fewer total
							// colour, alpha and stencil bits win. Example: an RGB565 config with
							// depth 16 and no alpha or stencil scores bits 16 at depth 16. A later
							// RGBA8888 config with stencil 8 and depth 24 replaces it because 24 >
							// 16, even though its bits total 40.
							final int bits = r + g + b + a + s;
	
							// Prefer a deeper depth buffer, then fewer color and stencil bits
							if((bits < best && d >= bestdepth) || (d > bestdepth))
							{
								best = bits;
								bestdepth = d;
								bestConfig = config[i];
	
								bestchoice = i;
							}
						}
					}
	
					// No config met the 5/6/5/16 minimum, so the first config returned by
					// eglChooseConfig is used as it is.
					if(bestchoice == -1)
					{
						bestchoice = 0;
						bestConfig = config[0];
					}
	
					Log.i(TAG, "smallestNumBits = " + best + " largestDepth = " + bestdepth + " bestChoice = " + bestchoice);
	
					final int format = getEGLConfigAttrib(display, bestConfig, EGL10.EGL_NATIVE_VISUAL_ID);
					checkEGLError();
					Log.i(TAG, "format = " + format);
	
					// The window surface is built on mSurfaceHolder directly, which Android's
					// EGL10 accepts as the native window.
					final EGLSurface surface = mEGL.eglCreateWindowSurface(display, bestConfig, mSurfaceHolder, null);
					checkEGLError();
	
					final EGLContext context = mEGL.eglCreateContext(display, bestConfig, EGL10.EGL_NO_CONTEXT, attrib_list);
					checkEGLError();
	
					// On failure the new surface and context are destroyed and the display released
					// instead of being stored in the fields, so a later call starts over.
					if(!mEGL.eglMakeCurrent(display, surface, surface, context))
					{
						Log.e(TAG, "CDAndroidBoot.initializeEGL(): eglMakeCurrent() returned false!");

						mEGL.eglDestroyContext(display, context);
						mEGL.eglDestroySurface(display, surface);
						mEGL.eglTerminate(display);
					}
					else
					{
						checkEGLError();
	
						// Width and height come from the surface EGL actually created, so they are
						// the drawable size in pixels.
						mScreenWidth = queryEGLSurface(display, surface, EGL10.EGL_WIDTH);
						mScreenHeight = queryEGLSurface(display, surface, EGL10.EGL_HEIGHT);
	
						mEGLDisplay = display;
						mEGLContext = context;
						mEGLSurface = surface;
						mEGLConfig = bestConfig;
	
						mAspectCorrectedScreenWidth = mScreenWidth;
						mAspectCorrectedScreenHeight = mScreenHeight;
	
						// A surface whose shape contradicts the game orientation is torn down and
						// false is returned: wider than tall for a portrait game, or taller than
						// wide otherwise. A square surface passes either way. A later call can
						// retry because deinitializeEGL resets the handles.
						if((mGameIsPortrait && (mScreenWidth > mScreenHeight)) || (mGameIsPortrait == false && (mScreenHeight > mScreenWidth)))
						{
							// deinitializeEGL also nulls mEGL, so no EGL call may follow in this
							// branch.
							this.deinitializeEGL();
	
							Log.e(TAG, "CDAndroidBoot.initializeEGL() Bad EGL Init, incorrect orientation, deinitializing...");
						}
						else
						{
							// Width:height pairs: 16:9, 3:2 and 4:3 for landscape, then 9:16, 2:3
							// and 3:4 for portrait.
							float[] presetAspectRatios = {16.0f, 9.0f, 3.0f, 2.0f, 4.0f, 3.0f, 9.0f, 16.0f, 2.0f, 3.0f, 3.0f, 4.0f};
	
							int bestResolutionPixels = 0;
	
							// Landscape ratios occupy the first half of the table, portrait ratios the second
							int offset = 0;
							int limit = 6;
	
							if(mGameIsPortrait)
							{
								offset = 6;
								limit = presetAspectRatios.length;
							}
	
							// Each ratio is tried two ways: full width with a derived height, and
							// full height with a derived width. The fitting rectangle with the
							// most pixels is kept. Example for a 1280x800 landscape window: 16:9
							// gives 1280x720 (921600 px), 3:2 by height gives 1200x800 (960000 px)
							// and wins, and 4:3 by height gives 1067x800, which is smaller. The
							// result is 1200x800.
							for(int i = offset; i < limit; i += 2)
							{
								final int horizontalPixels = mScreenWidth;
								// Adding 0.5 before the int cast rounds positive values to the
								// nearest integer, e.g. 800*4/3 = 1066.67 becomes 1067.
								final int verticalPixels = (int)((horizontalPixels * (presetAspectRatios[i + 1] / presetAspectRatios[i + 0]) ) + 0.5f);
	
								if(verticalPixels <= mScreenHeight)
								{
									if((horizontalPixels * verticalPixels) > bestResolutionPixels)
									{
										bestResolutionPixels = horizontalPixels * verticalPixels;
										mAspectCorrectedScreenWidth = horizontalPixels;
										mAspectCorrectedScreenHeight = verticalPixels;
									}
								}
	
								final int verticalPixels2 = mScreenHeight;
								final int horizontalPixels2 = (int)((verticalPixels2 * (presetAspectRatios[i + 0] / presetAspectRatios[i + 1]) ) + 0.5f);
	
								if(horizontalPixels2 <= mScreenWidth)
								{
									if((horizontalPixels2 * verticalPixels2) > bestResolutionPixels)
									{
										bestResolutionPixels = horizontalPixels2 * verticalPixels2;
										mAspectCorrectedScreenWidth = horizontalPixels2;
										mAspectCorrectedScreenHeight = verticalPixels2;
									}
								}
							}
	
							// In the example above the offsets are (1280-1200)/2 = 40 and 0, which
							// centres the area horizontally.
							mAspectCorrectedScreenWidthOffset = (mScreenWidth - mAspectCorrectedScreenWidth) / 2;
							mAspectCorrectedScreenHeightOffset = (mScreenHeight - mAspectCorrectedScreenHeight) / 2;
	
							final int r = getEGLConfigAttrib(display, bestConfig, EGL10.EGL_RED_SIZE);
							final int g = getEGLConfigAttrib(display, bestConfig, EGL10.EGL_GREEN_SIZE);
							final int b = getEGLConfigAttrib(display, bestConfig, EGL10.EGL_BLUE_SIZE);
							final int a = getEGLConfigAttrib(display, bestConfig, EGL10.EGL_ALPHA_SIZE);
							final int d = getEGLConfigAttrib(display, bestConfig, EGL10.EGL_DEPTH_SIZE);
	
							Log.i(TAG, "Window=" + mScreenWidth + "x" + mScreenHeight + " ((" + mAspectCorrectedScreenWidth + "+" + mAspectCorrectedScreenWidthOffset + ")x(" + mAspectCorrectedScreenHeight + "+" + mAspectCorrectedScreenHeightOffset + ")) RGBA=" + r + g + b + a + " Depth=" + d);
	
							Log.i(TAG, "CDAndroidBoot.initializeEGL(): Vendor = " + mEGL.eglQueryString(display, EGL10.EGL_VENDOR));
							Log.i(TAG, "CDAndroidBoot.initializeEGL(): Version = " + mEGL.eglQueryString(display, EGL10.EGL_VERSION));
	
							Log.i(TAG, "CDAndroidBoot.initializeEGL(): Extensions:");
	
							if(mEGLExtensions.length() == 0)
							{
								mEGLExtensions = mEGL.eglQueryString(display, EGL10.EGL_EXTENSIONS);
							}
	
							String ext = mEGLExtensions;
	
							if(ext != null)
							{
								// Splits the extension string on spaces for logging. prevIndex
								// points at the space itself, so each piece starts with it and is
								// trimmed, and empty pieces from repeated spaces are skipped.
								int index = ext.indexOf(' ');
								int prevIndex = 0;
	
								while (index != -1)
								{
									String line = ext.substring(prevIndex, index).trim();
	
									if(line.length() > 0)
									{
										Log.i(TAG, "  " + line);
									}
	
									prevIndex = index;
									index = ext.indexOf(' ', prevIndex + 1);
								}
	
								// The text after the last space is the final extension and is
								// logged here.
								String line = ext.substring(prevIndex).trim();
	
								if(line.length() > 0)
								{
									Log.i(TAG, "  " + line);
								}
							}
	
							// Native code receives the window size, offsets and aspect-corrected
							// size only after the handles are stored and the context is current on
							// this thread.
							if(mLibrariesLoaded)
							{
								CDAndroidNativeCalls.initalizeEGLSuccessful(mScreenWidth, mScreenHeight, mAspectCorrectedScreenWidthOffset, mAspectCorrectedScreenHeightOffset, mAspectCorrectedScreenWidth, mAspectCorrectedScreenHeight);
							}
	
							mEGLInitialized = true;
							
							ret = true;
						}
					}
				}
				else
				{
					Log.e(TAG, "CDAndroidBoot.initializeEGL(): No EGL configurations to pick from!");
				}
			}
		}

		return ret;
	}

	/**
	 * Releases the current binding first, then destroys the context and surface, then terminates
	 * the display. When mEGL or the display is unset, it only resets the handle fields, so a
	 * second call does no EGL work.
	 */
	public void deinitializeEGL()
	{
		Log.i(TAG, "CDAndroidBoot.deinitializeEGL()");

		if((mEGL != null) && (mEGLDisplay != EGL10.EGL_NO_DISPLAY))
		{
			mEGL.eglMakeCurrent(mEGLDisplay, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
	
			if(mEGLContext != EGL10.EGL_NO_CONTEXT)
			{
				mEGL.eglDestroyContext(mEGLDisplay, mEGLContext);
			}
	
			if(mEGLSurface != EGL10.EGL_NO_SURFACE)
			{
				mEGL.eglDestroySurface(mEGLDisplay, mEGLSurface);
			}
	
			Log.i(TAG, "CDAndroidBoot.deinitializeEGL() terminating EGL");
	
			mEGL.eglTerminate(mEGLDisplay);
	
			// With mEGL null, displayBackbuffer, getEGLString and the shared-context methods do
			// nothing until initializeEGL succeeds again.
			mEGL = null;
		}

		mEGLDisplay = EGL10.EGL_NO_DISPLAY;
		mEGLContext = EGL10.EGL_NO_CONTEXT;
		mEGLSurface = EGL10.EGL_NO_SURFACE;
	}

	/**
	 * Has two modes. Given a container, it makes that container's context and pbuffer current on
	 * the calling thread and returns null. Given null, it creates a 1x1 pbuffer and an ES 2
	 * context sharing objects with the main context, makes them current on the calling thread, and
	 * returns them in a new container that is later released with destroySharedEGLContext. It
	 * returns null when mEGL is unset or any step fails, and exceptions are caught and logged.
	 */
	public EGLContextContainer createSharedEGLContext(EGLContextContainer rootSharedContext)
	{
		Log.i(TAG, "CDAndroidBoot.createSharedEGLContext()");

		EGLContextContainer ret = null;

		if(mEGL != null)
		{
			try
			{
				if(rootSharedContext != null)
				{
					// Drops any binding on this thread before binding the given pair.
					mEGL.eglMakeCurrent(mEGLDisplay, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
					checkEGLError();

					if(!mEGL.eglMakeCurrent(mEGLDisplay, rootSharedContext.getSurface(), rootSharedContext.getSurface(), rootSharedContext.getContext()))
					{
						Log.e(TAG, "CDAndroidBoot.createSharedEGLContext(): eglMakeCurrent() returned false!");
					}

					checkEGLError();
				}
				else
				{
					EGLContext actualRootSharedContext;
					
					// An unset main context ends up as EGL_NO_CONTEXT either way, and the new
					// context then shares with nothing.
					if(mEGLContext == null)
					{
						actualRootSharedContext = EGL10.EGL_NO_CONTEXT;
					}
					else
					{
						actualRootSharedContext = mEGLContext;
					}

					// Same minimums as the window config, but requiring pbuffer support instead of
					// window support.
					final int[] attribs =
					{
						EGL10.EGL_RENDERABLE_TYPE, EGL_OPENGL_ES2_BIT,
						EGL10.EGL_SURFACE_TYPE, EGL10.EGL_PBUFFER_BIT,
						EGL10.EGL_BLUE_SIZE, 4,
						EGL10.EGL_GREEN_SIZE, 4,
						EGL10.EGL_RED_SIZE, 4,
						EGL10.EGL_DEPTH_SIZE, 16,
						EGL10.EGL_NONE
					};

					final EGLConfig[] config = new EGLConfig[32];
					final int[] num_exact_configs = new int[1];

					mEGL.eglChooseConfig(mEGLDisplay, attribs, config, config.length, num_exact_configs);
					checkEGLError();

					// The first config eglChooseConfig returns is used, with no scoring.
					EGLConfig bestConfig = config[0];

					if(num_exact_configs[0] > 0)
					{
						final int[] surfaceAttributes =
						{
							EGL10.EGL_WIDTH, 1,
							EGL10.EGL_HEIGHT, 1,

							EGL10.EGL_NONE
						};

						// A 1x1 pbuffer gives eglMakeCurrent a surface to bind the context with on
						// a thread that has no window.
						final EGLSurface surface = mEGL.eglCreatePbufferSurface(mEGLDisplay, bestConfig, surfaceAttributes);
						checkEGLError();

						final int[] contextAttributes =
						{
							EGL_CONTEXT_CLIENT_VERSION, 2,

							EGL10.EGL_NONE
						};

						// Passing the main context as the share context lets textures and buffers
						// created under either context be used by the other.
						final EGLContext newContext = mEGL.eglCreateContext(mEGLDisplay, bestConfig, actualRootSharedContext, contextAttributes);
						checkEGLError();

						// If creation or binding fails, ret stays null and the cleanup below
						// destroys whatever was made.
						if((surface != EGL10.EGL_NO_SURFACE) && (newContext != EGL10.EGL_NO_CONTEXT))
						{
							final boolean initial = mEGL.eglMakeCurrent(mEGLDisplay, surface, surface, newContext);
							
							if(initial)
							{
								ret = new EGLContextContainer(newContext, surface);
							}
	
							checkEGLError();
						}

						// What was created is destroyed when it is not returned
						if(ret == null)
						{
							if(newContext != EGL10.EGL_NO_CONTEXT)
							{
								mEGL.eglDestroyContext(mEGLDisplay, newContext);
							}

							if(surface != EGL10.EGL_NO_SURFACE)
							{
								mEGL.eglDestroySurface(mEGLDisplay, surface);
							}
						}
					}
					else
					{
						Log.e(TAG, "CDAndroidBoot.createSharedEGLContext(): No EGL configurations to pick from!");
					}
				}
			}
			catch(Exception e)
			{
				Log.e(TAG, "Error in createSharedEGLContext():");
				Log.e(TAG, "Stack Trace: " + Log.getStackTraceString(e));
			}
		}

		return ret;
	}

	/**
	 * Unbinds whatever is current on the calling thread, then destroys the container's context and
	 * pbuffer. It does nothing when mEGL, the container or the display is unset.
	 */
	public void destroySharedEGLContext(EGLContextContainer rootSharedContext)
	{
		Log.i(TAG, "CDAndroidBoot.destroySharedEGLContext()");

		if((mEGL != null) && (rootSharedContext != null) && (mEGLDisplay != EGL10.EGL_NO_DISPLAY))
		{
			mEGL.eglMakeCurrent(mEGLDisplay, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
	
			if(rootSharedContext.getContext() != EGL10.EGL_NO_CONTEXT)
			{
				mEGL.eglDestroyContext(mEGLDisplay, rootSharedContext.getContext());
			}
	
			if(rootSharedContext.getSurface() != EGL10.EGL_NO_SURFACE)
			{
				mEGL.eglDestroySurface(mEGLDisplay, rootSharedContext.getSurface());
			}
		}
	}

	/**
	 * Leaves the calling thread with no current context or surface. EGL lets a context be current
	 * on only one thread at a time, so this comes before another thread binds the same context.
	 */
	public void unbindSharedEGLContext()
	{
		Log.i(TAG, "CDAndroidBoot.unbindSharedEGLContext()");

		if((mEGL != null) && (mEGLDisplay != EGL10.EGL_NO_DISPLAY))
		{
			mEGL.eglMakeCurrent(mEGLDisplay, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
		}
	}

	/**
	 * Presents the rendered frame. It is a no-op whenever any EGL handle is unset, such as between
	 * deinitializeEGL and the next successful initializeEGL.
	 */
	public void displayBackbuffer()
	{
		if ((mEGL != null) && (mEGLContext != EGL10.EGL_NO_CONTEXT) && (mEGLDisplay != EGL10.EGL_NO_DISPLAY) && (mEGLSurface != EGL10.EGL_NO_SURFACE))
		{
			mEGL.eglSwapBuffers(mEGLDisplay, mEGLSurface);
		}
	}

	// ---------------------------------------------------------------------------
	// ---------------------------------------------------------------------------
	// ---------------------------------------------------------------------------
	private final class LifeCycleDispatcher extends Handler
	{
		/**
		 * Handler on the lifecycle thread's looper that turns each message into one
		 * CDAndroidNativeCalls.lifeCycleEvent call. Native lifecycle handling therefore runs off
		 * the UI thread, in the order the messages were posted.
		 */
		LifeCycleDispatcher(Looper loop)
		{
			super(loop);
		}

		@Override
		public void handleMessage(final Message msg)
		{
			// Without native libraries the event is dropped, but the tick re-queue check below
			// still runs.
			if(mLibrariesLoaded)
			{
				switch(msg.what)
				{
					// Only the create event passes the activity and the saved-state Bundle taken
					// from the message.
					case CDAM_ON_CREATE:
						CDAndroidNativeCalls.lifeCycleEvent(CDAM_ON_CREATE, mActivity, msg.obj, 0, 0, 0, 0);
						break;

					case CDAM_ON_START:
						CDAndroidNativeCalls.lifeCycleEvent(CDAM_ON_START, null, null, 0, 0, 0, 0);
						break;

					case CDAM_ON_RESUME:
						CDAndroidNativeCalls.lifeCycleEvent(CDAM_ON_RESUME, null, null, 0, 0, 0, 0);
						break;

					case CDAM_ON_PAUSE:
						CDAndroidNativeCalls.lifeCycleEvent(CDAM_ON_PAUSE, null, null, 0, 0, 0, 0);
						break;

					case CDAM_ON_STOP:
						CDAndroidNativeCalls.lifeCycleEvent(CDAM_ON_STOP, null, null, 0, 0, 0, 0);
						break;

					// The looper stops after the native destroy call, so later messages to this
					// handler are not delivered.
					case CDAM_ON_DESTROY:
						CDAndroidNativeCalls.lifeCycleEvent(CDAM_ON_DESTROY, null, null, 0, 0, 0, 0);

						this.getLooper().quit();

						break;

					// arg1 carries 1 when focus is gained and 0 when it is lost, as set in
					// onWindowFocusChanged.
					case CDAM_ON_FOCUS_CHANGED:
						CDAndroidNativeCalls.lifeCycleEvent(CDAM_ON_FOCUS_CHANGED, null, null, msg.arg1, 0, 0, 0);
						break;

					case CDAM_ON_LOW_MEMORY:
						CDAndroidNativeCalls.lifeCycleEvent(CDAM_ON_LOW_MEMORY, null, null, 0, 0, 0, 0);
						break;

					case CDAM_ON_SAVE_INSTANCE_STATE:
						// Here the Bundle goes as the second argument, unlike the create event
						// where it is the third. onSaveInstanceState waits until this case has
						// run.
						CDAndroidNativeCalls.lifeCycleEvent(CDAM_ON_SAVE_INSTANCE_STATE, msg.obj, null, 0, 0, 0, 0);
						break;

					case CDAM_TICK:
						CDAndroidNativeCalls.lifeCycleEvent(CDAM_TICK, null, null, 0, 0, 0, 0);
						break;

					case CDAM_SURFACE_CREATED:
						CDAndroidNativeCalls.lifeCycleEvent(CDAM_SURFACE_CREATED, null, null, 0, 0, 0, 0);
						break;

					// Unpacks the Bundle built in surfaceChanged, so the keys must match those
					// used there. A null Bundle skips the native call.
					case CDAM_SURFACE_CHANGED:
						final Bundle surfaceSet = (Bundle) msg.obj;

						if(surfaceSet != null)
						{
							final int format = surfaceSet.getInt("format");
							final int width = surfaceSet.getInt("width");
							final int height = surfaceSet.getInt("height");

							CDAndroidNativeCalls.lifeCycleEvent(CDAM_SURFACE_CHANGED, null, null, format, width, height, 0);
						}

						break;

					case CDAM_SURFACE_DESTROYED:
						CDAndroidNativeCalls.lifeCycleEvent(CDAM_SURFACE_DESTROYED, null, null, 0, 0, 0, 0);
						break;

					default:
						super.handleMessage(msg);
						break;
				}
			}

			// After any message, ticks included, one new tick is queued while ticking is on and
			// none is pending. Ticks therefore repeat back to back, with other messages
			// interleaving between them. hasMessages keeps at most one tick queued even when
			// setLifeCycleTick has sent one too.
			synchronized(mLifeCycleTickLock)
			{
				if(mLifeCycleTicking)
				{
					if(hasMessages(CDAM_TICK) == false)
					{
						final Message tickMsg = Message.obtain(mLifeCycleDispatcher, CDAM_TICK);
						mLifeCycleDispatcher.sendMessage(tickMsg);
					}
				}
			}
		}
	}

	// ---------------------------------------------------------------------------
	// ---------------------------------------------------------------------------
	// ---------------------------------------------------------------------------
	private final class EGLContextContainer
	{
		/**
		 * Pairs a shared context with the pbuffer it is bound with. createSharedEGLContext creates
		 * the pair, and destroySharedEGLContext destroys both.
		 */
		private EGLContext mContext = null;
		private EGLSurface mSurface = null;

		@SuppressWarnings("unused")
		private EGLContextContainer()
		{
		}

		public EGLContextContainer(EGLContext context, EGLSurface surface)
		{
			mContext = context;
			mSurface = surface;
		}

		public EGLContext getContext()
		{
			return mContext;
		}

		public EGLSurface getSurface()
		{
			return mSurface;
		}
	}

	// ---------------------------------------------------------------------------
	// ---------------------------------------------------------------------------
	// ---------------------------------------------------------------------------
	private final class CDSurfaceView extends SurfaceView
	{
		/**
		 * SurfaceView that reports itself as a text editor so the soft keyboard can attach to it.
		 */
		CDSurfaceView(Context context)
		{
			super(context);
		}

		@Override
		public boolean onCheckIsTextEditor()
		{
			return true;
		}

		@Override
		public InputConnection onCreateInputConnection(EditorInfo outAttrs)
		{
			// BaseInputConnection in non-full-editor mode keeps no text of its own, so committed
			// text is delivered as key events rather than stored.
			InputConnection connectionWrapper = new BaseInputConnection(this, false);
			outAttrs.actionLabel = "";
			outAttrs.hintText = "";
			outAttrs.initialCapsMode = 0;
			outAttrs.initialSelStart = -1;
			outAttrs.initialSelEnd = -1;
			outAttrs.label = "";

			// Plain text with suggestions off, and no extract or full-screen editor, so the
			// keyboard overlays the game view instead of replacing it.
			outAttrs.inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_WEB_EDIT_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;
			outAttrs.imeOptions = EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_FLAG_NO_FULLSCREEN | EditorInfo.IME_ACTION_NONE;

			return connectionWrapper;
		}
	}

	// ---------------------------------------------------------------------------
	// ---------------------------------------------------------------------------
	// ---------------------------------------------------------------------------
	private final class ConnectivityReceiver extends BroadcastReceiver
	{
		/**
		 * connection is the cached state answered by hasConnection(). It is set by a direct query
		 * on creation and on each bind, and updated from broadcasts while the receiver is
		 * registered.
		 */
		private final ConnectivityManager cm;
		private boolean connection = false;

		public ConnectivityReceiver(final Context context)
		{
			cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

			// Takes an initial reading so hasConnection() is meaningful before the first bind.
			checkConnectionOnDemand();
		}

		/**
		 * Registers for connectivity broadcasts and then re-reads the state, because changes made
		 * while unregistered were never received.
		 */
		public void bind(final Context context)
		{
			final IntentFilter filter = new IntentFilter();
			filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");

			context.registerReceiver(this, filter);

			checkConnectionOnDemand();
		}

		/**
		 * Has to follow a bind, since unregistering a receiver that is not registered throws
		 * IllegalArgumentException.
		 */
		public void unbind(final Context context)
		{
			context.unregisterReceiver(this);
		}

		/**
		 * Uses the active network when there is one. Only when there is none does it check Wi-Fi
		 * and mobile directly, and either being connected makes the result true.
		 */
		private void checkConnectionOnDemand()
		{
			connection = false;

			final NetworkInfo networkInfo = cm.getActiveNetworkInfo();

			if(networkInfo == null)
			{
				final NetworkInfo wifiInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
				final NetworkInfo mobileInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

				if((wifiInfo != null) && (wifiInfo.isConnected()))
				{
					connection = true;
				}

				if((mobileInfo != null) && (mobileInfo.isConnected()))
				{
					connection = true;
				}
			}
			else
			{
				if(networkInfo.isConnected())
				{
					connection = true;
				}
			}
		}

		public boolean hasConnection()
		{
			return connection;
		}

		@Override
		public void onReceive(final Context context, final Intent intent)
		{
			// Only the no-connectivity extra is read: true clears the flag and false sets it. The
			// network named in the broadcast is not inspected.
			final boolean noConnectivity = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);

			if(connection && noConnectivity)
			{
				connection = false;
			}
			else if(!connection && !noConnectivity)
			{
				connection = true;
			}

			Log.d(TAG, "ConnectivityReceiver.onReceive(): Has connection = " + connection);
		}
	}

	// ---------------------------------------------------------------------------
	// ---------------------------------------------------------------------------
	// ---------------------------------------------------------------------------
	// Supplied super methods
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// The order of steps matters: requestWindowFeature has to precede setContentView, which
		// setupView calls, and the dispatcher thread has to exist before the first message is
		// posted to it.
		Log.d(TAG, "CDAndroidBoot.onCreate()");

		requestWindowFeature(Window.FEATURE_NO_TITLE);
        
		super.onCreate(savedInstanceState);
		
		// Published for getGameInstance(). The dispatcher also passes this instance to native code
		// with the create event.
		mActivity = this;
		
		final Context context = this.getApplicationContext();

		final PackageManager pm = context.getPackageManager();

		// Both permissions are checked against the fixed package name. If either check fails, no
		// receiver is created and cachedIsNetworkAvailable() always returns false.
		if(	(pm.checkPermission(Manifest.permission.ACCESS_NETWORK_STATE, "com.dorralio.dojo") == PackageManager.PERMISSION_GRANTED) &&
			(pm.checkPermission(Manifest.permission.INTERNET, "com.dorralio.dojo") == PackageManager.PERMISSION_GRANTED)
		)
		{
			connectivityReceiver = new ConnectivityReceiver(context);
		}

		mAssets = getAssets();

		// Guarded so that a repeated onCreate on the same object does not start a second thread.
		if(mLifeCycleDispatcherThread == null)
		{
			mLifeCycleDispatcherThread = new HandlerThread("LifeCycleDispatcher", Process.THREAD_PRIORITY_URGENT_DISPLAY);
			mLifeCycleDispatcherThread.start();

			mLifeCycleDispatcher = new LifeCycleDispatcher(mLifeCycleDispatcherThread.getLooper()); 
		}
        
		// Hardware volume keys then adjust the music stream while this activity is in front.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
        // We are fullscreen, so tell Window.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        
		// The saved Bundle travels in msg.obj and reaches native code with the create event.
		final Message onCreateMsg = Message.obtain(mLifeCycleDispatcher, CDAM_ON_CREATE, savedInstanceState);
		
		mLifeCycleDispatcher.sendMessage(onCreateMsg);
		
		setupView();
		
		// When the native libraries are missing, the activity still builds its view, but a
		// non-cancelable dialog offers only a button that finishes the activity.
		if(mLibrariesLoaded == false)
		{
			final CDAndroidBoot boot = this;

			// Display bad dojo(dex/so) install dialog:
			this.runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					final AlertDialog.Builder builder = new AlertDialog.Builder(boot);
					builder.setCancelable(false);
					builder.setMessage(R.string.bad_install_error);
					builder.setPositiveButton(R.string.bad_install_close, new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int id)
						{
							boot.finish();
						}
					});

					final AlertDialog alert = builder.create();
					alert.show();
				}
			});
		}
	}
	
	@Override
	protected void onRestart()
	{
		Log.d(TAG, "CDAndroidBoot.onRestart()");
		
		super.onRestart();
	}

	@Override
	protected void onStart()
	{
		Log.d(TAG, "CDAndroidBoot.onStart()");
		
		super.onStart();
		
		// FMOD's audio device starts here and stops in onStop, matching the visible lifetime of
		// the activity.
		mFMODAudioDevice.start();
		
		final Message msg = Message.obtain(mLifeCycleDispatcher, CDAM_ON_START);
		mLifeCycleDispatcher.sendMessage(msg);
	}

	@Override
	protected void onResume()
	{
		Log.d(TAG, "CDAndroidBoot.onResume()");

		super.onResume();
		
		if(connectivityReceiver != null)
		{
			connectivityReceiver.bind(this.getApplicationContext());
		}

		{
			// Pass along data, if any, from a deep link
			final Intent intent = this.getIntent();
			
			// getIntent() returns the latest intent set by onNewIntent, so a link that arrives
			// while the activity runs is delivered on the following resume. The same URI is
			// delivered again on every resume while that intent stays set.
			if(intent != null)
			{
				final Uri targetUri = intent.getData();

				if(targetUri != null)
				{
					if(mLibrariesLoaded)
					{
						Log.i(TAG, "Incoming deep link: " + targetUri.toString());

						CDAndroidNativeCalls.deliverString(35, targetUri.toString());
					}
				}
			}
		}

		final Message msg = Message.obtain(mLifeCycleDispatcher, CDAM_ON_RESUME);
		mLifeCycleDispatcher.sendMessage(msg);
	}
	
	@Override
	protected void onPause()
	{
		Log.d(TAG, "CDAndroidBoot.onPause()");

		super.onPause();
		
		// Unregistering here balances the bind in onResume. Broadcasts sent while paused are
		// missed, and the next bind re-reads the state.
		if(connectivityReceiver != null)
		{
			connectivityReceiver.unbind(this.getApplicationContext());
		}

		final Message msg = Message.obtain(mLifeCycleDispatcher, CDAM_ON_PAUSE);
		mLifeCycleDispatcher.sendMessage(msg);
	}

	@Override
	protected void onStop()
	{
		Log.d(TAG, "CDAndroidBoot.onStop()");

		super.onStop();
		
		mFMODAudioDevice.stop();
		
		final Message msg = Message.obtain(mLifeCycleDispatcher, CDAM_ON_STOP);
		mLifeCycleDispatcher.sendMessage(msg);
	}
	
	@Override
	protected void onDestroy()
	{
		Log.d(TAG, "CDAndroidBoot.onDestroy()");

		super.onDestroy();
		
		// Ticking is switched off first, so the dispatcher stops re-queuing ticks before its
		// looper is quit.
		setLifeCycleTick(false);

		if(mLibrariesLoaded)
		{
			// The native destroy event is sent directly on the UI thread rather than through the
			// dispatcher.
			CDAndroidNativeCalls.lifeCycleEvent(CDAM_ON_DESTROY, null, null, 0, 0, 0, 0);
		}

		mLifeCycleDispatcher.getLooper().quit();

		// Ends the whole process, so the next launch loads the libraries again and starts with
		// fresh static state.
		System.exit(0);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		Log.d(TAG, "CDAndroidBoot.onActivityResult()");

		super.onActivityResult(requestCode, resultCode, data);

		// Uses the activity last passed to activateState when there is one, otherwise this
		// activity.
		final Activity activity = (mCachedActivity == null) ? this : mCachedActivity;

		this.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				if(mLibrariesLoaded)
				{
					CDAndroidNativeCalls.onActivityResult(activity, requestCode, resultCode, data);
				}
			}
		});
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		Log.d(TAG, "CDAndroidBoot.onSaveInstanceState()");
		
		super.onSaveInstanceState(outState);

		final Message msg = Message.obtain(mLifeCycleDispatcher, CDAM_ON_SAVE_INSTANCE_STATE, outState);
		mLifeCycleDispatcher.sendMessage(msg);

		// The framework keeps outState once this returns, so wait until the dispatcher has handed
		// it to native code.
		final CountDownLatch saved = new CountDownLatch(1);

		// post appends the runnable behind the save message in the dispatcher's queue, so native
		// code has processed outState by the time the latch opens. If post fails, for example
		// after the looper has quit, the method returns without waiting.
		if(mLifeCycleDispatcher.post(new Runnable()
		{
			@Override
			public void run()
			{
				saved.countDown();
			}
		}))
		{
			try
			{
				// Blocks the UI thread for as long as the queued dispatcher messages take,
				// including any tick queued ahead of the save.
				saved.await();
			}
			catch(InterruptedException e)
			{
				Log.e(TAG, "CDAndroidBoot.onSaveInstanceState() interrupted: " + e.toString());
			}
		}
	}

	@Override
	public void onWindowFocusChanged (boolean hasFocus)
	{
		Log.d(TAG, "onWindowFocusChanged(" + hasFocus + ")");
		
		super.onWindowFocusChanged(hasFocus);

		int focusValue = hasFocus ? 1 : 0;
		
		final Message msg = Message.obtain(mLifeCycleDispatcher, CDAM_ON_FOCUS_CHANGED);
		msg.arg1 = focusValue;

		mLifeCycleDispatcher.sendMessage(msg);
	}

	// ---------------------------------------------------------------------------
	// ---------------------------------------------------------------------------
	// ---------------------------------------------------------------------------
	// Input
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		// Native code sees the event only when the activity's default handling did not consume it.
		// Each pointer becomes one native call: first for every batched historical sample, oldest
		// first, then for the current sample. The method returns true if any native call did.
		boolean ret = super.onTouchEvent(event);
		
		if(ret == false)
		{
			final int history_size = event.getHistorySize();
			final int pointer_count = event.getPointerCount();
			final int action = event.getAction();
			
			for (int h = 0; h < history_size; h++)
			{
				final long eventTime = event.getHistoricalEventTime(h);
				
				for (int p = 0; p < pointer_count; p++)
				{
					final int pointerId = event.getPointerId(p);
					final float x = event.getHistoricalX(p, h);
					final float y = event.getHistoricalY(p, h);
					int actionPointerId = -1;

					// For a secondary pointer going down or up, the action also encodes which
					// pointer changed, and that index is turned into a pointer id. For other
					// actions, -1 is passed.
					if(((action & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_POINTER_DOWN) || ((action & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_POINTER_UP))
					{
						// Example: action 0x0105 has masked action 5, which is
						// ACTION_POINTER_DOWN, and pointer index 0x0100 >> 8 = 1.
						final int actionPointerIndex = (action & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
						actionPointerId = event.getPointerId(actionPointerIndex);
					}

					boolean nativeRet = false;
					
					if(mLibrariesLoaded)
					{
						// true plus h and history_size mark a historical sample. The current
						// sample below passes false, 0 and 0 instead.
						nativeRet = CDAndroidNativeCalls.onTouchEvent(p, pointer_count, action, pointerId, actionPointerId, x, y, eventTime, true, h, history_size);
					}
					
					if(nativeRet)
					{
						ret = true;
					}
				}
			}

			{
				final long eventTime = event.getEventTime();
				
				for (int p = 0; p < pointer_count; p++)
				{
					final int pointerId = event.getPointerId(p);
					final float x = event.getX(p);
					final float y = event.getY(p);
					int actionPointerId = -1;

					if(((action & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_POINTER_DOWN) || ((action & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_POINTER_UP))
					{
						final int actionPointerIndex = (action & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
						actionPointerId = event.getPointerId(actionPointerIndex);
					}
					
					boolean nativeRet = false;

					if(mLibrariesLoaded)
					{
						nativeRet = CDAndroidNativeCalls.onTouchEvent(p, pointer_count, action, pointerId, actionPointerId, x, y, eventTime, false, 0, 0);
					}
					
					if(nativeRet)
					{
						ret = true;
					}
				}
			}
		}
		
		return ret;
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event)
	{
		boolean ret = super.dispatchKeyEvent(event);

		return ret;
	}

	/**
	 * Kinds of key event passed as the first argument of CDAndroidNativeCalls.onKeyEvent.
	 */
	final protected int CDKM_ON_KEY_DOWN = 0;
	final protected int CDKM_ON_KEY_UP = 1;
	final protected int CDKM_ON_KEY_MULTIPLE = 2;
	final protected int CDKM_ON_KEY_LONG_PRESS = 3;

	/**
	 * Pending combining accent from a dead key, or 0 when there is none. A dead-key press sets it,
	 * the next key's down and up both use it, and that key's up clears it.
	 */
	private int deadKey = 0;

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		boolean nativeRet = false;

		int unicodeChar = event.getUnicodeChar();

		// A dead key is consumed here and not sent to native code, and its accent is kept for the
		// next key. Example: an acute dead key followed by 'e' sends 'é' on both the down and the
		// up of 'e'.
		if((KeyCharacterMap.COMBINING_ACCENT & unicodeChar) != 0)
		{
			deadKey = KeyCharacterMap.COMBINING_ACCENT_MASK & unicodeChar;
			nativeRet = true;
		}
		else
		{
			// deadKey stays set here so the matching onKeyUp combines the same character before
			// clearing it.
			if(deadKey != 0)
			{
				unicodeChar = KeyCharacterMap.getDeadChar(deadKey, unicodeChar);
			}

			if(mLibrariesLoaded)
			{
				nativeRet = CDAndroidNativeCalls.onKeyEvent(CDKM_ON_KEY_DOWN, event.getAction(), event.getKeyCode(), 0, event.getMetaState(), event.getFlags(), event.getScanCode(), unicodeChar, null, event.getEventTime());
			}
		}

		boolean ret = false;

		// Events that native code does not consume fall back to the activity's default handling,
		// such as Back finishing the activity.
		if(nativeRet)
		{
			ret = true;
		}
		else
		{
			ret = super.onKeyDown(keyCode, event);
		}

		return ret;
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event)
	{
		boolean nativeRet = false;

		int unicodeChar = event.getUnicodeChar();

		if((KeyCharacterMap.COMBINING_ACCENT & unicodeChar) != 0)
		{
			deadKey = KeyCharacterMap.COMBINING_ACCENT_MASK & unicodeChar;
			nativeRet = true;
		}
		else
		{
			if(deadKey != 0)
			{
				// The accent combines with this one key only, down and up.
				unicodeChar = KeyCharacterMap.getDeadChar(deadKey, unicodeChar);
				deadKey = 0;
			}

			if(mLibrariesLoaded)
			{
				nativeRet = CDAndroidNativeCalls.onKeyEvent(CDKM_ON_KEY_UP, event.getAction(), event.getKeyCode(), 0, event.getMetaState(), event.getFlags(), event.getScanCode(), unicodeChar, null, event.getEventTime());
			}
		}

		boolean ret = false;

		if(nativeRet)
		{
			ret = true;
		}
		else
		{
			ret = super.onKeyUp(keyCode, event);
		}

		return ret;
	}

	@Override
	public boolean onKeyMultiple(int keyCode, int repeatCount, KeyEvent event)
	{
		boolean nativeRet = false;

		// A KEYCODE_UNKNOWN multiple event carries a whole string in getCharacters(), which is
		// passed along. For other keys the string argument is null.
		if(keyCode == KeyEvent.KEYCODE_UNKNOWN)
		{
			if(mLibrariesLoaded)
			{
				nativeRet = CDAndroidNativeCalls.onKeyEvent(CDKM_ON_KEY_MULTIPLE, event.getAction(), event.getKeyCode(), 0, event.getMetaState(), event.getFlags(), event.getScanCode(), event.getUnicodeChar(), event.getCharacters(), event.getEventTime());
			}
		}
		else
		{
			if(mLibrariesLoaded)
			{
				nativeRet = CDAndroidNativeCalls.onKeyEvent(CDKM_ON_KEY_MULTIPLE, event.getAction(), event.getKeyCode(), 0, event.getMetaState(), event.getFlags(), event.getScanCode(), event.getUnicodeChar(), null, event.getEventTime());
			}
		}

		boolean ret = false;

		if(nativeRet)
		{
			ret = true;
		}
		else
		{
			ret = super.onKeyMultiple(keyCode, repeatCount, event);
		}

		return ret;
	}

	@Override
	public boolean onKeyLongPress(int keyCode, KeyEvent event)
	{
		boolean nativeRet = false;

		// Native code gets the first chance, and unconsumed long presses go to the default
		// handler.
		if(mLibrariesLoaded)
		{
			nativeRet = CDAndroidNativeCalls.onKeyEvent(CDKM_ON_KEY_LONG_PRESS, event.getAction(), event.getKeyCode(), 0, event.getMetaState(), event.getFlags(), event.getScanCode(), event.getUnicodeChar(), null, event.getEventTime());
		}

		boolean ret = false;

		if(nativeRet)
		{
			ret = true;
		}
		else
		{
			ret = super.onKeyLongPress(keyCode, event);
		}

		return ret;
	}

	@Override
	public void onLowMemory()
	{
		Log.i(TAG, "onLowMemory()");
		
		super.onLowMemory();

		// Forwarded through the dispatcher like the other lifecycle events, so native code
		// receives it on the lifecycle thread.
		final Message msg = Message.obtain(mLifeCycleDispatcher, CDAM_ON_LOW_MEMORY);

		mLifeCycleDispatcher.sendMessage(msg);
	}

	// ---------------------------------------------------------------------------
	private void setupView()
	{
		// Runs once. The holder's callbacks fire on the UI thread and each only posts a message,
		// so native surface handling happens on the dispatcher thread in order with the lifecycle
		// events.
		if(mView == null)
		{
			mView = new CDSurfaceView(this);

			mView.setFocusable(true);
			mView.setFocusableInTouchMode(true);

			mSurfaceHolder = mView.getHolder();
			// On current Android versions this setting is ignored and the surface type is chosen
			// automatically.
			mSurfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_GPU);
			mSurfaceHolder.addCallback(
				new SurfaceHolder.Callback()
				{
					public void surfaceCreated(SurfaceHolder holder)
					{
						Log.d(TAG, "CDAndroidBoot.surfaceCreated()");

						final Message msg = Message.obtain(mLifeCycleDispatcher, CDAM_SURFACE_CREATED);
						mLifeCycleDispatcher.sendMessage(msg);
					}

					public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
					{
						Log.d(TAG, "CDAndroidBoot.surfaceChanged(" + format + ", " + width + ", " + height + ")");

						// format, width and height are packed into a Bundle because a Message has
						// only two int arguments.
						final Bundle surfaceSet = new Bundle();

						surfaceSet.putInt("format", format);
						surfaceSet.putInt("width", width);
						surfaceSet.putInt("height", height);

						final Message msg = Message.obtain(mLifeCycleDispatcher, CDAM_SURFACE_CHANGED, surfaceSet);

						mLifeCycleDispatcher.sendMessage(msg);
					}

					public void surfaceDestroyed(SurfaceHolder holder)
					{
						Log.d(TAG, "CDAndroidBoot.surfaceDestroyed()");

						final Message msg = Message.obtain(mLifeCycleDispatcher, CDAM_SURFACE_DESTROYED);
						mLifeCycleDispatcher.sendMessage(msg);
					}
				} 
			);

			// The view fills the activity, and the FLAG_FULLSCREEN set in onCreate hides the
			// status bar.
			setContentView(mView);
		}
	}

	// ---------------------------------------------------------------------------
	public SurfaceView getCurrentView()
	{
		return mView;
	}

	// ---------------------------------------------------------------------------
	public String getEGLString(int name)
	{
		// Returns an empty string when EGL is not set up. Otherwise it returns the driver's answer
		// for the given EGL name, such as EGL_VENDOR.
		String ret = "";

		if((mEGL != null) && (mEGLDisplay != EGL10.EGL_NO_DISPLAY))
		{
			ret = mEGL.eglQueryString(mEGLDisplay, name);
		}

		return ret;
	}

	// ---------------------------------------------------------------------------
	@Override
	protected void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);

		// Replaces the stored intent so the next onResume reads the new deep link from
		// getIntent().
		setIntent(intent);
	}

	// ---------------------------------------------------------------------------
	public void activateState(final Activity activity, final int state, final Bundle savedInstanceState)
	{
		// mCachedActivity is stored before the library check, so onActivityResult uses the given
		// activity even when native calls are skipped.
		mCachedActivity = activity;

		if(mLibrariesLoaded)
		{
			// The native call runs on the UI thread, immediately if this is already the UI thread
			// and later otherwise. Unknown states are ignored.
			runOnUiThread
			(
				new Runnable()
				{
					@Override
					public void run()
					{
						switch(state)
						{
							case ANDROID_MSG_ON_CREATE:
								CDAndroidNativeCalls.onCreate(activity, savedInstanceState);
								break;

							case ANDROID_MSG_ON_START:
								CDAndroidNativeCalls.onStart(activity);
								break;

							case ANDROID_MSG_ON_RESUME:
								CDAndroidNativeCalls.onResume();
								break;

							case ANDROID_MSG_ON_PAUSE:
								CDAndroidNativeCalls.onPause();
								break;

							case ANDROID_MSG_ON_STOP:
								CDAndroidNativeCalls.onStop();
								break;

							case ANDROID_MSG_ON_DESTROY:
								CDAndroidNativeCalls.onDestroy();
								break;

							case ANDROID_MSG_ON_SAVE_INSTANCE_STATE:
								CDAndroidNativeCalls.onSaveInstanceState(savedInstanceState);
								break;

							default:
								break;
						}
					}
				}
			);
		}
	}

	// ---------------------------------------------------------------------------
	public boolean cachedIsNetworkAvailable()
	{
		// Returns the cached flag without querying the system. It is false when no receiver exists
		// because a permission was missing.
		boolean ret = false;
	
		if(connectivityReceiver != null)
		{
			ret = connectivityReceiver.hasConnection();
		}
	
		return ret;
	}

	/**
	 * Returns the previous ticking state. Switching from off to on queues one tick, after which
	 * the dispatcher keeps one queued after each message. Switching off only clears the flag, so a
	 * tick already queued still runs once and is not replaced. Passing the current state changes
	 * nothing.
	 */
	public boolean setLifeCycleTick(boolean start)
	{
		boolean ret = false;
		
		synchronized(mLifeCycleTickLock)
		{
			ret = mLifeCycleTicking;
			
			if((mLifeCycleTicking == false) && (start == true))
			{
				final Message tickMsg = Message.obtain(mLifeCycleDispatcher, CDAM_TICK);
				mLifeCycleDispatcher.sendMessage(tickMsg);
			}
			
			mLifeCycleTicking = start;
		}
		
		return ret;
	}

	/**
	 * Returns null after logging when the asset cannot be opened. The assetGet methods and
	 * assetClose dereference their argument directly, so their callers need a non-null descriptor,
	 * and each descriptor is closed with assetClose.
	 */
	public AssetFileDescriptor assetOpen(String filename)
	{
		AssetFileDescriptor assetFile = null;
		
		try
		{
			assetFile = mAssets.openFd(filename);
		}
		catch(FileNotFoundException e)
		{
			Log.e(TAG, "File not found in APK: " + filename);
		}
		catch(IOException e)
		{
			Log.e(TAG, "Error in CDAndroidBoot.assetOpen():" + e.toString());
			Log.e(TAG, "Stack Trace: " + Log.getStackTraceString(e));
		}

		return assetFile;
	}

	/**
	 * The descriptor refers to the whole package file, so it is used together with the start
	 * offset and length to locate the asset.
	 */
	public FileDescriptor assetGetFileDescriptor(AssetFileDescriptor assetFile)
	{
		return assetFile.getFileDescriptor();
	}

	public long assetGetStartOffset(AssetFileDescriptor assetFile)
	{
		return assetFile.getStartOffset();
	}

	public long assetGetLength(AssetFileDescriptor assetFile)
	{
		return assetFile.getLength();
	}

	/**
	 * Close errors are logged, not thrown.
	 */
	public void assetClose(AssetFileDescriptor assetFile)
	{
		try
		{
			assetFile.close();
		}
		catch(IOException e)
		{
			Log.e(TAG, "Error in CDAndroidBoot.assetClose():" + e.toString());
			Log.e(TAG, "Stack Trace: " + Log.getStackTraceString(e));
		}
	}
}
