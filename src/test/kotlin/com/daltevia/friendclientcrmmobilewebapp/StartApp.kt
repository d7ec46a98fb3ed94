/*
 * Runs the app once end to end and prints what each host sees instead of asserting: the root
 * view's name, every ExpoCallDetector event, each function's result and the screening answer.
 * Listeners are added before startListening so that the idle state it sends at once is heard, and
 * the ringing state is set while listening.
 */
package com.daltevia.friendclientcrmmobilewebapp

import android.content.Context
import android.telecom.Call
import android.telephony.TelephonyManager
import android.view.ViewGroup
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Starts the app (mvn -B test -Dtest=StartApp) and plays its hosts: Android launches MainActivity,
 * the app's JavaScript calls ExpoCallDetector and hears its events, Telecom screens one call.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
  @Test
  fun start() {
    val activity = launchApp().get()
    val root = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0)
    println("launched ${activity.localClassName}, showing component \"${root.contentDescription}\"")

    val host = activity.expoHost
    for (event in listOf("callStateChange", "callLogChanged", "callScreening")) {
      host.addListener("ExpoCallDetector", event) { println("event $event $it") }
    }
    fun call(function: String) = println("$function -> ${host.callFunction("ExpoCallDetector", function)}")
    call("isCallScreeningRoleHeld")
    // With no role holder added, the role counts as unavailable, so the callback prints false at
    // once rather than waiting for a system answer.
    host.callAsyncFunction("ExpoCallDetector", "requestCallScreeningRole") { println("requestCallScreeningRole -> $it") }
    call("startListening")
    val telephony = RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
    shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING, "5551234")
    call("isListening")
    call("stopListening")

    // The !! ends the run if the service gives no answer.
    val answer = screenCall("5559876", Call.Details.DIRECTION_INCOMING)!!
    println("screened tel:5559876: disallow=${answer.shouldDisallowCall()} reject=${answer.shouldRejectCall()}")
  }
}
