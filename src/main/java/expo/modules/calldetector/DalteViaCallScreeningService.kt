/*
 * Screens each call by copying its number, direction code and time into static fields of
 * ExpoCallDetectorModule, emitting an event when a module instance exists, and then allowing the
 * call with a default CallResponse. If any step throws, the error is logged and a second allow
 * response is attempted.
 */
package expo.modules.calldetector

import android.net.Uri
import android.os.Build
import android.telecom.Call
import android.telecom.CallScreeningService
import android.util.Log

/**
 * CallScreeningService que registra número e direção de cada chamada e a deixa passar.
 */
class DalteViaCallScreeningService : CallScreeningService() {

  companion object {
    const val TAG_SCREENING = "CallScreening"
  }

  override fun onScreenCall(callDetails: Call.Details) {
    try {
      val phoneNumber = extractPhoneFromCallDetails(callDetails)
      val direction = extractDirection(callDetails)
      val timestamp = System.currentTimeMillis()
      Log.d(TAG_SCREENING, "onScreenCall phone=$phoneNumber direction=$direction")
      // These fields keep the latest call even when instance is null and no event is emitted.
      ExpoCallDetectorModule.lastScreeningPhone = phoneNumber
      ExpoCallDetectorModule.lastScreeningDirection = direction
      ExpoCallDetectorModule.lastScreeningTimestamp = timestamp
      ExpoCallDetectorModule.instance?.emitScreeningEvent(phoneNumber, direction, timestamp)
      // Objeto «response allow-all»: não bloquear chamadas.
      val response = CallResponse.Builder().build()
      respondToCall(callDetails, response)
    } catch (e: Exception) {
      Log.e(TAG_SCREENING, "onScreenCall error", e)
      // This still answers the call if the failure happened before the first respondToCall.
      try {
        respondToCall(callDetails, CallResponse.Builder().build())
      } catch (_: Exception) {}
    }
  }

  private fun extractPhoneFromCallDetails(details: Call.Details): String {
    // A call without a handle gives an empty string; for a tel URI such as "tel:5551234" the
    // result is "5551234".
    val handle = details.handle ?: return ""
    return handle.schemeSpecificPart ?: ""
  }

  private fun extractDirection(details: Call.Details): Int {
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      // The codes are 0 for incoming and 1 for outgoing; unknown directions and systems below Q
      // also give 0, so they look like incoming calls.
      when (details.callDirection) {
        Call.Details.DIRECTION_INCOMING -> 0
        Call.Details.DIRECTION_OUTGOING -> 1
        else -> 0
      }
    } else {
      0
    }
  }
}
