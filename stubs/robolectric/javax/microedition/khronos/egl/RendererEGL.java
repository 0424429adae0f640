/*
 * Keeps EGL's error code and current context and surface once for the whole JVM, where EGL keeps
 * them per thread, so a call on one thread changes what another thread reads from eglGetError or
 * eglGetCurrentContext.
 */
package javax.microedition.khronos.egl;

import java.util.HashSet;
import java.util.Set;

import javax.microedition.khronos.opengles.GL;

/**
 * Renderer stand-in (test class path only) for the device's EGL: one display, four configs with
 * real attribute values, window surfaces sized by the native window's frame, pbuffers, contexts,
 * the current binding, swap counts, query strings and EGL's error state. It names no android type:
 * the window's frame is read by reflection. Its state is one per JVM: reset() starts it anew.
 */
public final class RendererEGL implements EGL10 {
  private static final int ES2_BIT = 0x04;
  private static final int ES_BITS = 0x01 | ES2_BIT;
  private static final int SURFACES = EGL_WINDOW_BIT | EGL_PBUFFER_BIT;

  public static final String VENDOR = "Dojo renderer stand-in";
  public static final String VERSION = "1.4 stand-in";
  public static final String EXTENSIONS = "EGL_KHR_image_base EGL_KHR_fence_sync EGL_ANDROID_image_native_buffer";

  /** Attribute pairs of each config: id, red, green, blue, alpha, depth, stencil, visual. */
  private static final int[][] CONFIGS = {
    {1, 5, 6, 5, 0, 16, 0, 4},
    {2, 8, 8, 8, 8, 24, 8, 1},
    {3, 8, 8, 8, 0, 24, 0, 2},
    {4, 8, 8, 8, 8, 0, 0, 1},
  };

  private static final class Display extends EGLDisplay {
  }

  public static final class Config extends EGLConfig {
    private final int[] mAttribs;

    Config(int[] row) {
      mAttribs = new int[] {
        EGL_CONFIG_ID, row[0], EGL_RED_SIZE, row[1], EGL_GREEN_SIZE, row[2], EGL_BLUE_SIZE, row[3],
        EGL_ALPHA_SIZE, row[4], EGL_DEPTH_SIZE, row[5], EGL_STENCIL_SIZE, row[6], EGL_NATIVE_VISUAL_ID, row[7],
        EGL_BUFFER_SIZE, row[1] + row[2] + row[3] + row[4], EGL_CONFIG_CAVEAT, EGL_NONE, EGL_NATIVE_RENDERABLE, 0,
        EGL_COLOR_BUFFER_TYPE, EGL_RGB_BUFFER, EGL_RENDERABLE_TYPE, ES_BITS, EGL_SURFACE_TYPE, SURFACES,
      };
    }

    Integer get(int attribute) {
      for (int i = 0; i < mAttribs.length; i += 2) {
        if (mAttribs[i] == attribute) {
          return mAttribs[i + 1];
        }
      }
      return null;
    }
  }

  public static final class Surface extends EGLSurface {
    public final int width;
    public final int height;
    public int swaps = 0;

    Surface(int width, int height) {
      this.width = width;
      this.height = height;
    }
  }

  public static final class Context extends EGLContext {
    public final EGLContext shared;

    Context(EGLContext shared) {
      this.shared = shared;
    }

    @Override
    public GL getGL() {
      // Gives null, where Android's EGL contexts give a GL object to draw with.
      return null;
    }
  }

  private final Display mDisplay = new Display();
  private final Config[] mConfigs = new Config[CONFIGS.length];
  private final Set<Object> mLive = new HashSet<Object>();
  private boolean mInitialized;
  private int mError;
  private EGLSurface mCurrentSurface;
  private EGLContext mCurrentContext;

  RendererEGL() {
    for (int i = 0; i < CONFIGS.length; i++) {
      mConfigs[i] = new Config(CONFIGS[i]);
    }
    reset();
  }

  public synchronized void reset() {
    mLive.clear();
    mInitialized = false;
    mError = EGL_SUCCESS;
    mCurrentSurface = EGL_NO_SURFACE;
    mCurrentContext = EGL_NO_CONTEXT;
  }

  private boolean fail(int error) {
    mError = error;
    return false;
  }

  private boolean ready(EGLDisplay display) {
    if (display != mDisplay) {
      return fail(EGL_BAD_DISPLAY);
    }
    return mInitialized || fail(EGL_NOT_INITIALIZED);
  }

  private boolean ready(EGLDisplay display, EGLConfig config) {
    return ready(display) && ((config instanceof Config) || fail(EGL_BAD_CONFIG));
  }

  @Override
  public synchronized int eglGetError() {
    int error = mError;
    mError = EGL_SUCCESS;
    return error;
  }

  @Override
  public synchronized EGLDisplay eglGetDisplay(Object nativeDisplay) {
    return (nativeDisplay == EGL_DEFAULT_DISPLAY) ? mDisplay : EGL_NO_DISPLAY;
  }

  @Override
  public synchronized boolean eglInitialize(EGLDisplay display, int[] majorMinor) {
    if (display != mDisplay) {
      return fail(EGL_BAD_DISPLAY);
    }
    mInitialized = true;
    if (majorMinor != null) {
      majorMinor[0] = 1;
      majorMinor[1] = 4;
    }
    return true;
  }

  @Override
  public synchronized boolean eglTerminate(EGLDisplay display) {
    if (display != mDisplay) {
      return fail(EGL_BAD_DISPLAY);
    }
    // Drops every live handle at once, even the current context and surface, which EGL keeps until
    // they are no longer current; mCurrentContext is left as it was.
    mInitialized = false;
    mLive.clear();
    return true;
  }

  @Override
  public synchronized boolean eglGetConfigs(EGLDisplay display, EGLConfig[] configs, int configSize, int[] numConfig) {
    if (!ready(display)) {
      return false;
    }
    int n = (configs == null) ? mConfigs.length : Math.min(configSize, mConfigs.length);
    for (int i = 0; configs != null && i < n; i++) {
      configs[i] = mConfigs[i];
    }
    numConfig[0] = n;
    return true;
  }

  /** Sizes match at least the value asked for; the type masks must hold every bit asked for. */
  @Override
  public synchronized boolean eglChooseConfig(EGLDisplay display, int[] attribList, EGLConfig[] configs, int configSize, int[] numConfig) {
    if (!ready(display)) {
      return false;
    }
    int n = 0;
    for (Config config : mConfigs) {
      boolean matches = true;
      for (int i = 0; attribList[i] != EGL_NONE; i += 2) {
        Integer value = config.get(attribList[i]);
        if (value == null) {
          return fail(EGL_BAD_ATTRIBUTE);
        }
        boolean mask = (attribList[i] == EGL_RENDERABLE_TYPE) || (attribList[i] == EGL_SURFACE_TYPE);
        // Every attribute other than the two masks is matched as a minimum, where EGL matches some
        // exactly: asking EGL_CONFIG_ID 2 picks configs 2, 3 and 4 here. Attributes this table
        // lacks, such as EGL_SAMPLES, fail with EGL_BAD_ATTRIBUTE, and matches come back in table
        // order, not in EGL's sorted order.
        matches &= mask ? ((value & attribList[i + 1]) == attribList[i + 1]) : (value >= attribList[i + 1]);
      }
      if (matches && n < configSize) {
        configs[n++] = config;
      }
    }
    numConfig[0] = n;
    return true;
  }

  @Override
  public synchronized boolean eglGetConfigAttrib(EGLDisplay display, EGLConfig config, int attribute, int[] value) {
    if (!ready(display, config)) {
      return false;
    }
    Integer v = ((Config) config).get(attribute);
    if (v == null) {
      return fail(EGL_BAD_ATTRIBUTE);
    }
    value[0] = v;
    return true;
  }

  @Override
  public synchronized EGLSurface eglCreateWindowSurface(EGLDisplay display, EGLConfig config, Object nativeWindow, int[] attribList) {
    if (!ready(display, config)) {
      return EGL_NO_SURFACE;
    }
    try {
      Object frame = nativeWindow.getClass().getMethod("getSurfaceFrame").invoke(nativeWindow);
      int width = (Integer) frame.getClass().getMethod("width").invoke(frame);
      int height = (Integer) frame.getClass().getMethod("height").invoke(frame);
      Surface surface = new Surface(width, height);
      mLive.add(surface);
      return surface;
    } catch (ReflectiveOperationException | RuntimeException e) {
      fail(EGL_BAD_NATIVE_WINDOW);
      return EGL_NO_SURFACE;
    }
  }

  @Override
  public synchronized EGLSurface eglCreatePbufferSurface(EGLDisplay display, EGLConfig config, int[] attribList) {
    if (!ready(display, config)) {
      return EGL_NO_SURFACE;
    }
    int width = 0;
    int height = 0;
    for (int i = 0; attribList != null && attribList[i] != EGL_NONE; i += 2) {
      if (attribList[i] == EGL_WIDTH) {
        width = attribList[i + 1];
      } else if (attribList[i] == EGL_HEIGHT) {
        height = attribList[i + 1];
      }
    }
    Surface surface = new Surface(width, height);
    mLive.add(surface);
    return surface;
  }

  @Override
  public synchronized EGLSurface eglCreatePixmapSurface(EGLDisplay display, EGLConfig config, Object nativePixmap, int[] attribList) {
    // Fails on every call, without the display and config checks that EGL makes first.
    fail(EGL_BAD_NATIVE_PIXMAP);
    return EGL_NO_SURFACE;
  }

  @Override
  public synchronized EGLContext eglCreateContext(EGLDisplay display, EGLConfig config, EGLContext shareContext, int[] attribList) {
    if (!ready(display, config)) {
      return EGL_NO_CONTEXT;
    }
    if (shareContext != EGL_NO_CONTEXT && !mLive.contains(shareContext)) {
      fail(EGL_BAD_CONTEXT);
      return EGL_NO_CONTEXT;
    }
    Context context = new Context(shareContext);
    mLive.add(context);
    return context;
  }

  @Override
  public synchronized boolean eglMakeCurrent(EGLDisplay display, EGLSurface draw, EGLSurface read, EGLContext context) {
    if (!ready(display)) {
      return false;
    }
    if (context == EGL_NO_CONTEXT && draw == EGL_NO_SURFACE && read == EGL_NO_SURFACE) {
      mCurrentContext = EGL_NO_CONTEXT;
      mCurrentSurface = EGL_NO_SURFACE;
      return true;
    }
    if (!mLive.contains(context)) {
      return fail(EGL_BAD_CONTEXT);
    }
    if (!mLive.contains(draw) || !mLive.contains(read)) {
      return fail(EGL_BAD_SURFACE);
    }
    mCurrentContext = context;
    mCurrentSurface = draw;
    return true;
  }

  @Override
  public synchronized boolean eglDestroyContext(EGLDisplay display, EGLContext context) {
    return ready(display) && (mLive.remove(context) || fail(EGL_BAD_CONTEXT));
  }

  @Override
  public synchronized boolean eglDestroySurface(EGLDisplay display, EGLSurface surface) {
    return ready(display) && (mLive.remove(surface) || fail(EGL_BAD_SURFACE));
  }

  @Override
  public synchronized boolean eglQuerySurface(EGLDisplay display, EGLSurface surface, int attribute, int[] value) {
    if (!ready(display)) {
      return false;
    }
    if (!mLive.contains(surface)) {
      return fail(EGL_BAD_SURFACE);
    }
    if (attribute == EGL_WIDTH) {
      value[0] = ((Surface) surface).width;
    } else if (attribute == EGL_HEIGHT) {
      value[0] = ((Surface) surface).height;
    } else {
      return fail(EGL_BAD_ATTRIBUTE);
    }
    return true;
  }

  @Override
  public synchronized boolean eglQueryContext(EGLDisplay display, EGLContext context, int attribute, int[] value) {
    // Fails for every attribute, where EGL answers EGL_CONFIG_ID and others.
    return ready(display) && fail(EGL_BAD_ATTRIBUTE);
  }

  @Override
  public synchronized String eglQueryString(EGLDisplay display, int name) {
    if (!ready(display)) {
      return null;
    }
    switch (name) {
      case EGL_VENDOR:
        return VENDOR;
      case EGL_VERSION:
        return VERSION;
      case EGL_EXTENSIONS:
        return EXTENSIONS;
      default:
        fail(EGL_BAD_PARAMETER);
        return null;
    }
  }

  @Override
  public synchronized boolean eglSwapBuffers(EGLDisplay display, EGLSurface surface) {
    if (!ready(display)) {
      return false;
    }
    if (!mLive.contains(surface)) {
      return fail(EGL_BAD_SURFACE);
    }
    ((Surface) surface).swaps++;
    return true;
  }

  @Override
  public synchronized boolean eglCopyBuffers(EGLDisplay display, EGLSurface surface, Object nativePixmap) {
    return fail(EGL_BAD_NATIVE_PIXMAP);
  }

  @Override
  public synchronized EGLContext eglGetCurrentContext() {
    return mCurrentContext;
  }

  @Override
  public synchronized EGLDisplay eglGetCurrentDisplay() {
    return (mCurrentContext == EGL_NO_CONTEXT) ? EGL_NO_DISPLAY : mDisplay;
  }

  @Override
  public synchronized EGLSurface eglGetCurrentSurface(int readDraw) {
    // readDraw is ignored, so EGL_READ also gives the draw surface, because the read surface
    // passed to eglMakeCurrent is not kept.
    return mCurrentSurface;
  }

  @Override
  public synchronized boolean eglReleaseThread() {
    mCurrentContext = EGL_NO_CONTEXT;
    mCurrentSurface = EGL_NO_SURFACE;
    return true;
  }

  @Override
  public boolean eglWaitGL() {
    return true;
  }

  @Override
  public boolean eglWaitNative(int engine, Object bindTarget) {
    return true;
  }
}
