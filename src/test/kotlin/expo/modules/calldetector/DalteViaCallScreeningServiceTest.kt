/*
 * Checks the call-screening service end to end. The manifest must guard it with
 * BIND_SCREENING_SERVICE. Each screened call must reach listeners as a callScreening event with
 * its number and direction, the module must keep the last event's timestamp, and every call must
 * be neither disallowed nor rejected.
 */
package expo.modules.calldetector

import android.Manifest
import android.telecom.Call
import com.daltevia.friendclientcrmmobilewebapp.expoHost
import com.daltevia.friendclientcrmmobilewebapp.launchApp
import com.daltevia.friendclientcrmmobilewebapp.screenCall
import com.daltevia.friendclientcrmmobilewebapp.screeningServiceInfo
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DalteViaCallScreeningServiceTest {
  @Test
  fun screenedCallsReachTheAppAndAreAllowed() {
    val events = mutableListOf<Map<String, Any?>>()
    launchApp().get().expoHost.addListener("ExpoCallDetector", "callScreening", events::add)
    assertEquals(Manifest.permission.BIND_SCREENING_SERVICE, screeningServiceInfo().permission)

    val answers = listOf(Call.Details.DIRECTION_OUTGOING, Call.Details.DIRECTION_INCOMING).map { screenCall("5551234", it)!! }

    // Outgoing is screened before incoming, so the directions come out as
    // Call.Details.DIRECTION_OUTGOING (1), then DIRECTION_INCOMING (0).
    assertEquals(listOf(1, 0), events.map { it["direction"] })
    assertEquals(listOf("5551234", "5551234"), events.map { it["phone"] })
    assertEquals(events.last()["timestamp"], ExpoCallDetectorModule.lastScreeningTimestamp)
    assertEquals(listOf(false, false), answers.map { it.shouldDisallowCall() || it.shouldRejectCall() })
  }
}
