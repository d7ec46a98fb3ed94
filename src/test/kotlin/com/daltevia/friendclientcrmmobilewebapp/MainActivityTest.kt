/*
 * Checks MainActivity's lifecycle in Robolectric: once launched, it shows the root view named
 * "main" and keeps an ExpoCallDetectorModule instance until it is destroyed, and a back press
 * finishes it.
 */
package com.daltevia.friendclientcrmmobilewebapp

import android.view.ViewGroup
import expo.modules.calldetector.ExpoCallDetectorModule
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
  @Test
  fun launchShowsTheRootViewAndRunsTheModuleUntilDestroyed() {
    // Reset first so the non-null check below proves that this launch set it.
    ExpoCallDetectorModule.instance = null
    val controller = launchApp()
    val content = controller.get().findViewById<ViewGroup>(android.R.id.content)
    assertEquals("main", content!!.getChildAt(0).contentDescription)
    assertNotNull(ExpoCallDetectorModule.instance)

    controller.destroy()
    assertNull(ExpoCallDetectorModule.instance)
  }

  @Test
  fun backFinishesTheActivity() {
    val activity = launchApp().get()
    activity.onBackPressed()
    assertTrue(activity.isFinishing)
  }
}
