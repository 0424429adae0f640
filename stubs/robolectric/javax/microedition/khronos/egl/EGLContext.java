package javax.microedition.khronos.egl;

import javax.microedition.khronos.opengles.GL;

/**
 * Renderer stand-in (test class path only): replaces android-all's EGLContext, whose EGL needs the
 * device's native EGL, so that getEGL() gives RendererEGL.
 */
public abstract class EGLContext {
  private static final EGL EGL_INSTANCE = new RendererEGL();

  public static EGL getEGL() {
    return EGL_INSTANCE;
  }

  public abstract GL getGL();
}
