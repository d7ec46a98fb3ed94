/*
 * Plays Android and Telecom for the tests in Robolectric. launchApp takes the launcher intent that
 * the package manager builds from the manifest, checks that it points at MainActivity and runs
 * that activity through setup, so it arrives created, started and resumed. expoHost then reaches
 * the Expo module host through the activity's delegate. screenCall binds a fresh instance of the
 * one screening service the manifest registers, passes it one call over its binder interface, and
 * drains the main looper before returning the first answer.
 */
package com.daltevia.friendclientcrmmobilewebapp

import android.app.Service
import android.content.ComponentName
import android.content.Intent
import android.content.pm.ServiceInfo
import android.net.Uri
import android.os.Looper
import android.telecom.CallScreeningService
import android.telecom.ParcelableCall
import com.android.internal.telecom.ICallScreeningAdapter
import com.android.internal.telecom.ICallScreeningService
import expo.modules.ReactActivityDelegateWrapper
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** Launches the app as Android does: through the launcher intent that the manifest declares. */
fun launchApp(): ActivityController<MainActivity> {
  val app = RuntimeEnvironment.getApplication()
  val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
  // Throws IllegalStateException if the launcher entry names another activity, so a test can't
  // quietly build MainActivity from an intent the app would not use.
  check(intent.component!!.className == MainActivity::class.java.name)
  return Robolectric.buildActivity(MainActivity::class.java, intent).setup()
}

/** The Expo module host of the running activity, through which the app's JavaScript calls modules. */
val MainActivity.expoHost get() = (reactActivityDelegate as ReactActivityDelegateWrapper).appContext

/**
 * This is built anew on each read and is limited to this package, so queryIntentServices sees only
 * the app's own screening service and single() fails on zero or several.
 */
private val screeningIntent
  get() = Intent(CallScreeningService.SERVICE_INTERFACE).setPackage(RuntimeEnvironment.getApplication().packageName)

/** The call-screening service that the manifest registers, as Telecom finds it. */
fun screeningServiceInfo(): ServiceInfo =
  RuntimeEnvironment.getApplication().packageManager.queryIntentServices(screeningIntent, 0).single().serviceInfo

/** Telecom binds the screening service, hands it one call and returns the service's answer. */
fun screenCall(phone: String, direction: Int): CallScreeningService.ParcelableCallResponse? {
  @Suppress("UNCHECKED_CAST")
  val service = Robolectric.setupService(Class.forName(screeningServiceInfo().name) as Class<Service>)
  var answer: CallScreeningService.ParcelableCallResponse? = null
  val adapter = object : ICallScreeningAdapter.Stub() {
    override fun onScreeningResponse(id: String?, component: ComponentName?, response: CallScreeningService.ParcelableCallResponse?) {
      answer = answer ?: response
    }
  }
  ICallScreeningService.Stub.asInterface(service.onBind(screeningIntent)).screenCall(adapter,
    ParcelableCall.ParcelableCallBuilder().setId(phone).setHandle(Uri.parse("tel:$phone"))
      .setCallDirection(direction).setConferenceableCallIds(emptyList()).createParcelableCall())
  // The service may answer from a task posted to the main looper; idling runs those tasks so
  // answer is set before it is returned.
  shadowOf(Looper.getMainLooper()).idle()
  return answer
}
