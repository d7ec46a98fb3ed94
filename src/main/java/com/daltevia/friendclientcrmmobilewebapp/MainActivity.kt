package com.daltevia.friendclientcrmmobilewebapp

import android.os.Build
import android.os.Bundle

import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint.fabricEnabled
import com.facebook.react.defaults.DefaultReactActivityDelegate

import expo.modules.ReactActivityDelegateWrapper
import expo.modules.splashscreen.SplashScreenManager

class MainActivity : ReactActivity() {
  override fun onCreate(savedInstanceState: Bundle?) {
    // The splash screen must be registered before the activity is created.
    SplashScreenManager.registerOnActivity(this)
    // Passing null instead of savedInstanceState means no saved view state is restored, so the
    // React root is always rebuilt after the activity is recreated.
    super.onCreate(null)
  }

  /**
   * Returns the name of the main component registered from JavaScript. This is used to schedule
   * rendering of the component.
   */
  override fun getMainComponentName(): String = "main"

  /**
   * Returns the instance of the [ReactActivityDelegate]. We use [DefaultReactActivityDelegate]
   * which allows you to enable New Architecture with a single boolean flags [fabricEnabled]
   */
  override fun createReactActivityDelegate(): ReactActivityDelegate {
    return ReactActivityDelegateWrapper(
          this,
          true,
          object : DefaultReactActivityDelegate(
              this,
              mainComponentName,
              fabricEnabled
          ){})
  }

  /**
    * Align the back button behavior with Android S
    * where moving root activities to background instead of finishing activities.
    */
  override fun invokeDefaultOnBackPressed() {
      when {
          // Through Android R, back on the root activity sends the task to the background instead
          // of destroying it.
          Build.VERSION.SDK_INT <= Build.VERSION_CODES.R -> {
              // moveTaskToBack(false) only succeeds for the task's root activity and returns false
              // otherwise, which leads to the normal finish.
              if (!moveTaskToBack(false)) {
                  // For non-root activities, use the default implementation to finish them.
                  super.invokeDefaultOnBackPressed()
              }
              return
          }

          else -> {
              // Use the default back button implementation on Android S
              super.invokeDefaultOnBackPressed()
          }
      }
  }
}
