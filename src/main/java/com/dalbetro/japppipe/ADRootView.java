package com.dalbetro.japppipe;

import android.graphics.Rect;
import android.widget.RelativeLayout;

/**
 * Root of the view tree, filling the whole activity.
 */
public class ADRootView extends ADView {
  public ADRootView() {
    // This must run before setContentView, which uses the _viewGroup it creates.
    initViewGroup();
    // set the whole activity content view (that is, the root
    // view) to the viewgroup that was just defined
    ADMainActivity.getMainActivity().setContentView(_viewGroup);
  }

  @Override
  protected void initViewGroup() {
    _viewGroup = new RelativeLayout(ADMainActivity.getMainActivity());
    _viewGroup.setLayoutParams(new RelativeLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.MATCH_PARENT));
    // The group is its own base view, so frame queries go through it.
    _baseView = _viewGroup;
  }

  public void getWindowVisibleDisplayFrame(Rect frame) {
    _baseView.getWindowVisibleDisplayFrame(frame);
  }
}
