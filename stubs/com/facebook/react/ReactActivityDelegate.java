// Stand-in for React Native's ReactActivityDelegate: loading the component shows a plain root view
// as the activity's content; no JavaScript runs.
package com.facebook.react;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.FrameLayout;

public class ReactActivityDelegate {
  private final Activity mActivity;
  private final String mMainComponentName;

  public ReactActivityDelegate(Activity activity, String mainComponentName) {
    mActivity = activity;
    mMainComponentName = mainComponentName;
  }

  public void onCreate(Bundle savedInstanceState) {
    loadApp(mMainComponentName);
  }

  protected void loadApp(String appKey) {
    FrameLayout rootView = new FrameLayout(mActivity);
    rootView.setContentDescription(appKey);
    mActivity.setContentView(rootView);
  }

  /**
   * Empty here; React Native's delegate tears down its React host on destroy.
   */
  public void onDestroy() {}

  public void onActivityResult(int requestCode, int resultCode, Intent data) {}
}
