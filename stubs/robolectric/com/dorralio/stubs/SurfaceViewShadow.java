package com.dorralio.stubs;

import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * Renderer stand-in (test class path only) for the window's surface: each SurfaceView's holder
 * gives a valid surface of the window's size once created, and fires its callbacks.
 */
@Implements(SurfaceView.class)
public class SurfaceViewShadow extends ShadowSurfaceView {
  private final WindowHolder mHolder = new WindowHolder();

  @Override
  @Implementation
  protected SurfaceHolder getHolder() {
    return mHolder;
  }

  @Override
  public WindowHolder getFakeSurfaceHolder() {
    return mHolder;
  }

  public static class WindowHolder extends ShadowSurfaceView.FakeSurfaceHolder {
    private final Rect mFrame = new Rect();
    private Surface mSurface = null;

    /** The window gets its surface: created, then changed to its format and size. */
    public void create(int format, int width, int height) {
      mSurface = new Surface(new SurfaceTexture(0));
      mFrame.set(0, 0, width, height);
      for (SurfaceHolder.Callback callback : getCallbacks()) {
        callback.surfaceCreated(this);
      }
      for (SurfaceHolder.Callback callback : getCallbacks()) {
        callback.surfaceChanged(this, format, width, height);
      }
    }

    public void destroy() {
      for (SurfaceHolder.Callback callback : getCallbacks()) {
        callback.surfaceDestroyed(this);
      }
      mSurface.release();
      mSurface = null;
      mFrame.setEmpty();
    }

    @Override
    public Surface getSurface() {
      return mSurface;
    }

    @Override
    public Rect getSurfaceFrame() {
      return mFrame;
    }
  }
}
