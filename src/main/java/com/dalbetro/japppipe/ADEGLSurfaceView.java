/*
 * Builds a GLSurfaceView that asks for an OpenGL ES 2 context and acts as its renderer. Surface
 * creation, resizes and each frame are forwarded to the three native methods on the GL thread that
 * GLSurfaceView starts. The view is created in a UI-thread runnable, so _view stays null until
 * that runnable runs, and onPause and onResume do nothing before then. GLSurfaceView needs its
 * host's pause and resume passed on to stop and restart that thread.
 */
package com.dalbetro.japppipe;

import android.graphics.PixelFormat;
import android.opengl.GLSurfaceView;
import android.widget.RelativeLayout;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

// The OpenGL ES 2 surface that the native engine draws into.
public class ADEGLSurfaceView extends ADView implements GLSurfaceView.Renderer
{
  public native void nativeSurfaceCreated();
  public native void nativeSurfaceChanged(int width, int height);
  public native void nativeDrawFrame();

  public ADEGLSurfaceView(final ADMainActivity activity, final boolean transparent)
  {
    // The no-argument base constructor creates no RelativeLayout, so _viewGroup stays null and
    // addSubview on this view adds nothing.
    super();
    final GLSurfaceView.Renderer renderer = this;
    _mainActivity.runOnUiThread(new Runnable() {
      public void run() {
        GLSurfaceView glView = new GLSurfaceView(activity);
        glView.setEGLContextClientVersion(2);
        // Transparency asks for 8 bits per RGBA channel, a 16-bit depth buffer and no stencil; the
        // RGBA_8888 format and the on-top Z order let what lies behind show through where alpha is
        // below 255.
        if (transparent)
        {
          glView.setEGLConfigChooser(8, 8, 8, 8, 16, 0);
          glView.getHolder().setFormat(PixelFormat.RGBA_8888);
          glView.setZOrderOnTop(true);
        }
        // setRenderer starts the GL thread, and the context version and config chooser are only
        // accepted before it, so those calls must stay above this one.
        glView.setRenderer(renderer);
        glView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        initWithNativeView(glView);
      }
    });
  }

  public void onPause()
  {
    if (null != _view)
    {
      ((GLSurfaceView)_view).onPause();
    }
  }

  public void onResume()
  {
    if (null != _view)
    {
      ((GLSurfaceView)_view).onResume();
    }
  }

  @Override
  public void onSurfaceCreated(GL10 gl, EGLConfig config)
  {
    ADLog.i(this, "asapppipe", "onSurfaceCreated");
    nativeSurfaceCreated();
  }

  @Override
  public void onSurfaceChanged(GL10 gl, int width, int height)
  {
    ADLog.i(this, "asapppipe", "onSurfaceChanged " + width + "x" + height);
    nativeSurfaceChanged(width, height);
  }

  @Override
  public void onDrawFrame(GL10 gl)
  {
    // Runs on the GL thread rather than the UI thread, so the native draw shares no thread with
    // the ADView UI runnables.
    nativeDrawFrame();
  }
}
