/*
 * Checks the EGL calls that CDAndroidBoot makes for the engine against the RendererEGL returned by
 * EGLContext.getEGL. Before each test, window() resets that EGL and launches the activity. Each
 * test then creates the window surface through the holder before making any EGL call. The sizes
 * the engine receives are read back from the recorded initalizeEGLSuccessful call. The
 * shared-context test reaches the private overloads that take a container by reflection.
 */
package com.dorralio.dojo;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.PixelFormat;

import com.dorralio.stubs.EngineShadow;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.RendererEGL;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

public class EGLTest extends GameHarness {
  /**
   * The cast is needed for the test-only members used below: reset, Surface.swaps, Context.shared
   * and EXTENSIONS.
   */
  private final RendererEGL egl = (RendererEGL) EGLContext.getEGL();
  private CDAndroidBoot boot;

  @Before
  public void window() {
    egl.reset();
    boot = launch(null).get();
  }

  @Test
  public void initializeRanksConfigsCorrectsAspectAndTellsEngine() {
    window(boot).create(PixelFormat.RGBA_8888, 1280, 800);
    assertTrue(boot.initializeEGL());
    int[] id = new int[1];
    egl.eglGetConfigAttrib(boot.mEGLDisplay, boot.mEGLConfig, EGL10.EGL_CONFIG_ID, id);
    assertEquals("deepest depth, then fewest colour and stencil bits", 3, id[0]);
    // The expected arguments are the 1280×800 window, then an x offset of 40 and a y offset of 0,
    // then a 1200×800 area. The x offset is (1280 − 1200) / 2 = 40.
    assertEquals(asList(1280, 800, 40, 0, 1200, 800), asList(engineSize()));
    assertSame(boot.mEGLContext, egl.eglGetCurrentContext());
    assertFalse("already set up", boot.initializeEGL());

    boot.displayBackbuffer();
    assertEquals(1, ((RendererEGL.Surface) boot.mEGLSurface).swaps);
    assertEquals(RendererEGL.EXTENSIONS, boot.getEGLString(EGL10.EGL_EXTENSIONS));
    boot.deinitializeEGL();
    assertNull(boot.mEGL);
    assertSame(EGL10.EGL_NO_SURFACE, boot.mEGLSurface);
    // After teardown the string query gives an empty string rather than failing.
    assertEquals("", boot.getEGLString(EGL10.EGL_VENDOR));
  }

  private static Object[] engineSize() {
    // These are the arguments of the first recorded call. The name must match the engine call's
    // spelling exactly.
    return EngineShadow.received("initalizeEGLSuccessful", null).get(0).args;
  }

  @Test
  public void wrongOrientationTearsDownAndPortraitGameUsesPortraitRatios() {
    window(boot).create(PixelFormat.RGBA_8888, 800, 1280);
    // A portrait window fails while the game is not marked portrait-only, and the failure leaves
    // mEGL null and the display unset.
    assertFalse(boot.initializeEGL());
    assertNull(boot.mEGL);
    assertSame(EGL10.EGL_NO_DISPLAY, boot.mEGLDisplay);

    boot.gameIsPortraitOnly();
    assertTrue(boot.initializeEGL());
    // The landscape case is mirrored here: the 40 moves to the y offset, since (1280 − 1200) / 2 =
    // 40.
    assertEquals(asList(800, 1280, 0, 40, 800, 1200), asList(engineSize()));
  }

  @Test
  public void sharedContextSharesMainContextAndIsUnboundRestoredAndDestroyed() {
    // Without initializeEGL there is no main context to share, so null comes back.
    assertNull("no EGL yet", boot.createSharedEGLContext(null));
    window(boot).create(PixelFormat.RGBA_8888, 1280, 800);
    boot.initializeEGL();
    Object shared = boot.createSharedEGLContext(null);
    RendererEGL.Context context = ReflectionHelpers.callInstanceMethod(shared, "getContext");
    assertSame(boot.mEGLContext, context.shared);
    assertSame(context, egl.eglGetCurrentContext());

    boot.unbindSharedEGLContext();
    assertSame(EGL10.EGL_NO_CONTEXT, egl.eglGetCurrentContext());
    ClassParameter<?> container = ClassParameter.from(shared.getClass(), shared);
    // Passing the existing container back returns null but makes its context current again.
    assertNull(ReflectionHelpers.callInstanceMethod(boot, "createSharedEGLContext", container));
    assertSame(context, egl.eglGetCurrentContext());

    ReflectionHelpers.callInstanceMethod(boot, "destroySharedEGLContext", container);
    // A destroyed context can no longer be made current, and the EGL error becomes
    // EGL_BAD_CONTEXT.
    assertFalse(egl.eglMakeCurrent(boot.mEGLDisplay, boot.mEGLSurface, boot.mEGLSurface, context));
    assertEquals(EGL10.EGL_BAD_CONTEXT, egl.eglGetError());
  }
}
