// Stand-in for Expo's ReactActivityDelegateWrapper: forwards to the wrapped delegate and brings the
// Expo module host (the stand-in AppContext) up and down with the activity.
package expo.modules

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.events.OnActivityResultPayload

class ReactActivityDelegateWrapper(
  private val activity: ReactActivity,
  isNewArchitectureEnabled: Boolean,
  private val delegate: ReactActivityDelegate
) : ReactActivityDelegate(activity, null) {
  lateinit var appContext: AppContext
    private set

  override fun onCreate(savedInstanceState: Bundle?) {
    appContext = AppContext(activity)
    delegate.onCreate(savedInstanceState)
  }

  override fun onDestroy() {
    delegate.onDestroy()
    appContext.onDestroy()
  }

  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    delegate.onActivityResult(requestCode, resultCode, data)
    appContext.onActivityResult(activity, OnActivityResultPayload(requestCode, resultCode, data))
  }
}
