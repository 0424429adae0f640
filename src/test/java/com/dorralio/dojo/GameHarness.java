/*
 * Base class for the Robolectric tests of CDAndroidBoot and its glue classes. Before each test it
 * empties the static EngineShadow call log and takes the application. Its static helpers launch
 * the activity through create, start, resume and visible, and reach the window holder of the
 * current view's SurfaceView shadow. They also run the main looper and read recorded engine calls
 * back by name, first argument and argument index.
 */
package com.dorralio.dojo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.dorralio.stubs.DojoRunner;
import com.dorralio.stubs.EngineShadow;
import com.dorralio.stubs.SurfaceViewShadow;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;

/** Runs each test with the engine's libraries loaded and the engine stand-in cleared. */
@RunWith(DojoRunner.class)
@Config(instrumentedPackages = "com.dorralio.dojo")
public abstract class GameHarness {
  protected Application app;

  @Before
  public void clearEngine() {
    // The log is static, so clearing it here keeps arg and names from seeing calls left by an
    // earlier test.
    EngineShadow.calls.clear();
    app = RuntimeEnvironment.getApplication();
  }

  static ActivityController<CDAndroidBoot> launch(Intent intent) {
    return Robolectric.buildActivity(CDAndroidBoot.class, intent).create().start().resume().visible();
  }

  static SurfaceViewShadow.WindowHolder window(CDAndroidBoot boot) {
    return ((SurfaceViewShadow) Shadow.extract(boot.getCurrentView())).getFakeSurfaceHolder();
  }

  static void idle() {
    shadowOf(Looper.getMainLooper()).idle();
  }

  void installPackage(String name) {
    PackageInfo info = new PackageInfo();
    info.packageName = name;
    shadowOf(app.getPackageManager()).installPackage(info);
  }

  /** The argument at index of each call received with that name and first argument. */
  static List<Object> arg(String name, Object first, int index) {
    List<Object> values = new ArrayList<Object>();
    for (EngineShadow.Call call : EngineShadow.received(name, first)) {
      // One value is collected per matching call, in the order the calls were recorded.
      values.add(call.args[index]);
    }
    return values;
  }

  /** The names of the engine's calls, in order, leaving out the life cycle. */
  static List<String> names() {
    List<String> names = new ArrayList<String>();
    // Iteration holds the list's monitor, so a call recorded under the same lock cannot change the
    // list mid-loop.
    synchronized (EngineShadow.calls) {
      for (EngineShadow.Call call : EngineShadow.calls) {
        if (!call.name.equals("lifeCycleEvent")) {
          // An Integer first argument is appended, giving entries such as "deliverLong 49". Calls
          // with any other first argument appear by name only.
          names.add(call.name + (call.args.length > 0 && call.args[0] instanceof Integer ? " " + call.args[0] : ""));
        }
      }
    }
    return names;
  }
}
