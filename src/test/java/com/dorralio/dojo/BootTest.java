/*
 * Checks CDAndroidBoot's window setup and how activity events reach native code, as recorded by
 * EngineShadow. Lifecycle events arrive under numeric codes, and all of them except destroy arrive
 * on a thread named LifeCycleDispatcher. Because they arrive asynchronously, tests wait for them
 * with await. Other tests cover the tick switch, deep links, states forwarded from other
 * activities and the lifetime of the audio thread.
 */
package com.dorralio.dojo;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Bundle;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;

import com.dorralio.stubs.EngineShadow;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class BootTest extends GameHarness {
  @Test
  public void startMakesFullScreenKeyboardViewAndCreatesEngineOnDispatcher() {
    Bundle saved = new Bundle();
    CDAndroidBoot boot = Robolectric.buildActivity(CDAndroidBoot.class).create(saved).get();
    // Create runs on the dispatcher, so the test waits for the first event with code 1 instead of
    // reading the record at once.
    EngineShadow.Call create = EngineShadow.await("lifeCycleEvent", 1, 1);
    assertSame(boot, create.args[1]);
    assertSame(saved, create.args[2]);
    assertEquals("LifeCycleDispatcher", create.thread);

    assertTrue(boot.getWindow().hasFeature(Window.FEATURE_NO_TITLE));
    assertTrue((boot.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
    SurfaceView view = boot.getCurrentView();
    assertSame(view, ((ViewGroup) boot.findViewById(android.R.id.content)).getChildAt(0));
    // The view has to act as a text editor so the soft keyboard can attach to it.
    // IME_FLAG_NO_FULLSCREEN keeps the keyboard's extracted full-screen editor from covering the
    // game.
    assertTrue(view.isFocusableInTouchMode() && view.onCheckIsTextEditor());
    EditorInfo editor = new EditorInfo();
    view.onCreateInputConnection(editor);
    assertTrue((editor.imeOptions & EditorInfo.IME_FLAG_NO_FULLSCREEN) != 0);
  }

  @Test
  public void lifecycleReachesEngineInOrderOnDispatcher() {
    ActivityController<CDAndroidBoot> controller = launch(null);
    controller.windowFocusChanged(true);
    controller.get().onLowMemory();
    // Drives the surface callbacks directly; the format and size come back as arguments 3 to 5 of
    // the seventh event.
    window(controller.get()).create(PixelFormat.RGB_565, 800, 1280);
    window(controller.get()).destroy();
    Bundle outState = new Bundle();
    controller.pause().saveInstanceState(outState);
    // Checked straight after the call, without await: the save event has to reach the engine
    // before the framework keeps the bundle.
    assertEquals("saved by the time the framework keeps the bundle", 1, EngineShadow.received("lifeCycleEvent", 17).size());
    controller.stop();
    EngineShadow.await("lifeCycleEvent", 5, 1);

    List<EngineShadow.Call> events = EngineShadow.received("lifeCycleEvent", null);
    // The codes appear in the order the calls were made, so no event is lost or reordered on the
    // way through the dispatcher.
    assertEquals(asList(1, 2, 3, 15, 16, 12, 13, 14, 4, 17, 5), arg("lifeCycleEvent", null, 0));
    for (EngineShadow.Call event : events) {
      assertEquals("LifeCycleDispatcher", event.thread);
    }
    // The gained focus from windowFocusChanged(true) arrives as 1 in arg1.
    assertEquals(asList(1), arg("lifeCycleEvent", 15, 3));
    assertEquals(asList(PixelFormat.RGB_565, 800, 1280), asList(events.get(6).args).subList(3, 6));
    // The save event carries the same bundle the framework passed in.
    assertSame(outState, events.get(9).args[1]);
  }

  @Test
  public void tickFlowsOnlyWhileOnAndDestroyIsSynchronousThenEndsProcess() throws InterruptedException {
    ActivityController<CDAndroidBoot> controller = launch(null);
    CDAndroidBoot boot = controller.get();
    // setLifeCycleTick returns the previous state: false at first, then true after ticks have been
    // switched on.
    assertFalse(boot.setLifeCycleTick(true));
    EngineShadow.await("lifeCycleEvent", 11, 3);
    assertTrue(boot.setLifeCycleTick(false));
    // After 50 ms of grace for a tick already in flight, the count must not grow over the next 100
    // ms.
    Thread.sleep(50);
    int ticks = EngineShadow.received("lifeCycleEvent", 11).size();
    Thread.sleep(100);
    assertEquals(ticks, EngineShadow.received("lifeCycleEvent", 11).size());

    controller.pause().stop();
    EngineShadow.await("lifeCycleEvent", 5, 1);
    try {
      // Destroy runs the engine's destroy on the calling thread and then calls System.exit(0),
      // which the test environment reports as a SecurityException with that message.
      controller.destroy();
      fail("the process did not end");
    } catch (SecurityException e) {
      assertEquals("System.exit(0)", e.getMessage());
    }
    EngineShadow.Call destroy = EngineShadow.received("lifeCycleEvent", 6).get(0);
    assertEquals(Thread.currentThread().getName(), destroy.thread);
    boot.mLifeCycleDispatcherThread.join(1000);
    // The dispatcher thread has to end after destroy, so it is joined with a one-second limit
    // before its state is checked.
    assertFalse(boot.mLifeCycleDispatcherThread.isAlive());
  }

  @Test
  public void deepLinkReachesEngineOnResumeAndNewIntentReplacesIt() {
    launch(new Intent(Intent.ACTION_MAIN));
    // A plain MAIN intent delivers nothing under code 35.
    assertTrue(EngineShadow.received("deliverString", 35).isEmpty());

    ActivityController<CDAndroidBoot> controller = launch(new Intent(Intent.ACTION_VIEW, Uri.parse("dojo://dojo/level/3")));
    // An intent that arrives while the activity is paused is delivered on the next resume, after
    // the first link.
    controller.pause().newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("dojo://dojo/shop"))).resume();
    assertEquals(asList("dojo://dojo/level/3", "dojo://dojo/shop"), arg("deliverString", 35, 1));
  }

  @Test
  public void activateStateForwardsStatesAndResultsGoWithCachedActivity() {
    CDAndroidBoot boot = launch(null).get();
    Intent data = new Intent();
    // Before activateState is called, results go out with the boot activity itself.
    shadowOf(boot).callOnActivityResult(5, Activity.RESULT_OK, data);

    Activity other = Robolectric.buildActivity(Activity.class).get();
    Bundle state = new Bundle();
    // Walks every state code from create through save, which relies on those constants being
    // consecutive.
    for (int msg = boot.ANDROID_MSG_ON_CREATE; msg <= boot.ANDROID_MSG_ON_SAVE_INSTANCE_STATE; msg++) {
      boot.activateState(other, msg, state);
    }
    // After activateState, results go out with the last activity handed in, and null data is
    // passed through as null.
    shadowOf(boot).callOnActivityResult(6, Activity.RESULT_CANCELED, null);

    assertEquals(asList("onActivityResult", "onCreate", "onStart", "onResume", "onPause", "onStop", "onDestroy",
        "onSaveInstanceState", "onActivityResult"), names());
    List<EngineShadow.Call> results = EngineShadow.received("onActivityResult", null);
    assertEquals(asList(boot, 5, Activity.RESULT_OK, data), asList(results.get(0).args));
    assertEquals(asList(other, 6, Activity.RESULT_CANCELED, null), asList(results.get(1).args));
    assertEquals(asList(other, state), asList(EngineShadow.received("onCreate", null).get(0).args));
  }

  @Test
  public void audioDeviceRunsBetweenStartAndStop() {
    ActivityController<CDAndroidBoot> controller = Robolectric.buildActivity(CDAndroidBoot.class).create();
    Set<Thread> before = audioThreads();
    controller.start();
    Set<Thread> started = audioThreads();
    started.removeAll(before);
    // Starting the activity adds exactly one live audio thread, and stopping it ends that thread.
    assertEquals(1, started.size());
    controller.resume().pause().stop();
    assertFalse(started.iterator().next().isAlive());
  }

  /**
   * The audio thread is found by its name among all live threads.
   */
  private static Set<Thread> audioThreads() {
    Set<Thread> threads = new HashSet<Thread>();
    for (Thread thread : Thread.getAllStackTraces().keySet()) {
      if (thread.getName().equals("FMODAudioDevice") && thread.isAlive()) {
        threads.add(thread);
      }
    }
    return threads;
  }
}
