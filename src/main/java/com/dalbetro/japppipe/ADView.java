/*
 * Base for views that the engine drives, holding up to three references. _viewGroup is a
 * RelativeLayout made for container views, _view is a native view that a subclass supplies through
 * initWithNativeView, and _baseView is whichever of the two gets placed into a parent. Each public
 * mutator posts a runnable to the UI thread and checks there that the view it needs exists, so
 * calls made before the view is built do nothing rather than fail. Runnables posted this way run
 * in post order, so in the four-int constructor initViewGroup runs before setFrame.
 */
package com.dalbetro.japppipe;

import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

// Base of the engine's views. The engine calls them from its own thread,
// so every change to an Android view runs on the UI thread.
public class ADView
{
  protected ADMainActivity _mainActivity;
  protected ViewGroup _viewGroup = null;
  protected View _baseView = null;
  protected View _view = null;

  public ADView()
  {
    _mainActivity = ADMainActivity.getMainActivity();
  }

  public ADView(final int x, final int y, final int w, final int h)
  {
    this();
    _mainActivity.runOnUiThread(new Runnable() {
      public void run() {
        initViewGroup();
      }
    });
    // setFrame's runnable is queued after initViewGroup's, so by the time it runs _baseView
    // already holds the layout.
    setFrame(x, y, w, h);
  }

  protected void initViewGroup()
  {
    _viewGroup = new RelativeLayout(_mainActivity);
    _baseView = _viewGroup;
  }

  protected void initWithNativeView(View view)
  {
    _view = view;
    _baseView = view;
  }

  public void setFrame(final int x, final int y, final int w, final int h)
  {
    _mainActivity.runOnUiThread(new Runnable() {
      public void run() {
        if (null != _baseView)
        {
          // The margins position the view only inside a RelativeLayout parent; (10, 20, 300, 50)
          // gives a 300x50 box 10 px from the left and 20 px down.
          RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(w, h);
          params.leftMargin = x;
          params.topMargin = y;
          _baseView.setLayoutParams(params);
        }
      }
    });
  }

  public void setBackgroundColour(int r, int g, int b)
  {
    setBackgroundColour(r, g, b, 255);
  }

  public void setBackgroundColour(final int r, final int g, final int b, final int a)
  {
    _mainActivity.runOnUiThread(new Runnable() {
      public void run() {
        if (null != _baseView)
        {
          _baseView.setBackgroundColor(colorFromRGBA(r, g, b, a));
        }
      }
    });
  }

  public void addSubview(final ADView subview)
  {
    _mainActivity.runOnUiThread(new Runnable() {
      public void run() {
        // Only views with a _viewGroup take subviews, and a subview whose _baseView is still null
        // when this runs is skipped, not added later; addView refuses a child that already has a
        // parent, so removeFromSuperview must come first.
        if (null != _viewGroup && null != subview._baseView)
        {
          _viewGroup.addView(subview._baseView);
        }
      }
    });
  }

  public void bringToFront()
  {
    _mainActivity.runOnUiThread(new Runnable() {
      public void run() {
        if (null != _baseView)
        {
          // Moves the view to the end of its siblings, so it is drawn over them.
          _baseView.bringToFront();
        }
      }
    });
  }

  public void hide()
  {
    // INVISIBLE keeps the view's layout space, unlike GONE.
    setVisibility(View.INVISIBLE);
  }

  public void show()
  {
    setVisibility(View.VISIBLE);
  }

  private void setVisibility(final int visibility)
  {
    _mainActivity.runOnUiThread(new Runnable() {
      public void run() {
        if (null != _baseView)
        {
          _baseView.setVisibility(visibility);
        }
      }
    });
  }

  public void removeFromSuperview()
  {
    _mainActivity.runOnUiThread(new Runnable() {
      public void run() {
        // getParent is null for a view not yet attached, and instanceof is false for null, so such
        // a view is left alone.
        if (null != _baseView && _baseView.getParent() instanceof ViewGroup)
        {
          ((ViewGroup)_baseView.getParent()).removeView(_baseView);
        }
      }
    });
  }

  public static int colorFromRGBA(int r, int g, int b, int a)
  {
    // Color.argb takes alpha first, with each part in 0 to 255; (255, 0, 0, 128) gives 0x80FF0000,
    // half-transparent red.
    return Color.argb(a, r, g, b);
  }
}
