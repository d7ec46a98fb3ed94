/*
 * Drives ExpoCallDetector through the Expo host as the app's JavaScript would, with Robolectric
 * acting as the system. ShadowRoleManager decides who holds the screening role, the
 * TelephonyManager shadow changes the call state, and CallLogProvider serves the call log under
 * its authority. Each test registers listeners before it acts and reads results from the lists
 * those listeners or the promise fill. A call log change is made by setting the provider's newest
 * row, notifying the call log URI and idling the main looper, so observers posted there run before
 * the assertion.
 */
package expo.modules.calldetector

import android.app.Activity
import android.app.role.RoleManager
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.database.MatrixCursor
import android.net.Uri
import android.os.Looper
import android.os.Process
import android.provider.CallLog
import android.telephony.TelephonyManager
import com.daltevia.friendclientcrmmobilewebapp.expoHost
import com.daltevia.friendclientcrmmobilewebapp.launchApp
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowRoleManager

/** The phone's call log: its newest row, or none. */
class CallLogProvider : ContentProvider() {
  /**
   * This row is returned by every query, in the cursor's column order: number, type, duration,
   * date, cached name. Null gives an empty cursor.
   */
  var newest: Array<Any?>? = null

  /**
   * Ignores uri, projection, selection, args and sort, so any query sees at most this one row.
   */
  override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?) =
    MatrixCursor(arrayOf(CallLog.Calls.NUMBER, CallLog.Calls.TYPE, CallLog.Calls.DURATION, CallLog.Calls.DATE, CallLog.Calls.CACHED_NAME))
      .apply { newest?.let { addRow(it) } }

  override fun onCreate() = true
  override fun getType(uri: Uri): String? = null
  /**
   * Writes do nothing and report that no rows changed.
   */
  override fun insert(uri: Uri, values: ContentValues?): Uri? = null
  override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
  override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
}

@RunWith(RobolectricTestRunner::class)
class ExpoCallDetectorModuleTest {
  private val app = RuntimeEnvironment.getApplication()
  /**
   * JUnit builds a new instance for each test, so every test launches its own activity and host.
   */
  private val activity = launchApp().get()
  private val host = activity.expoHost
  private val telephony = shadowOf(app.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager)

  private fun call(function: String) = host.callFunction("ExpoCallDetector", function)

  /**
   * Registered before the test acts, so every later event of that name lands in the returned list.
   */
  private fun events(event: String) =
    mutableListOf<Map<String, Any?>>().also { host.addListener("ExpoCallDetector", event, it::add) }

  /**
   * The list stays empty while the promise is pending and gets the resolved value once it settles.
   */
  private fun requestRole() =
    mutableListOf<Any?>().also { host.callAsyncFunction("ExpoCallDetector", "requestCallScreeningRole", it::add) }

  private fun addRoleHolder(packageName: String) =
    ShadowRoleManager.addRoleHolder(RoleManager.ROLE_CALL_SCREENING, packageName, Process.myUserHandle())

  private fun callLogChanged(provider: CallLogProvider, date: Long) {
    // Duration 42 and the name are fixed; only the date varies, which is what decides whether the
    // row is new.
    provider.newest = arrayOf("5551234", CallLog.Calls.INCOMING_TYPE, 42L, date, "Ana")
    app.contentResolver.notifyChange(CallLog.Calls.CONTENT_URI, null)
    shadowOf(Looper.getMainLooper()).idle()
  }

  @Test
  fun roleIsHeldOnlyWhenAvailableAndHeldByTheApp() {
    // Before any holder is added, the role reads as not held.
    assertEquals(false, call("isCallScreeningRoleHeld"))
    addRoleHolder("")
    assertEquals(false, call("isCallScreeningRoleHeld"))
    addRoleHolder(app.packageName)
    // It reads true only once this package is a holder.
    assertEquals(true, call("isCallScreeningRoleHeld"))
  }

  @Test
  fun roleRequestResolvesWithTheRoleOnceTheSystemAnswers() {
    addRoleHolder("")
    val result = requestRole()
    val request = shadowOf(activity).nextStartedActivityForResult
    // The role request goes out under code 9091, and the promise stays pending until a result with
    // that code comes back.
    assertEquals(9091, request.requestCode)
    assertEquals(emptyList<Any?>(), result)

    // This package becomes a holder before the result arrives, so the role reads as held when the
    // module settles the promise.
    addRoleHolder(app.packageName)
    shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, null)
    assertEquals(listOf<Any?>(true), result)
  }

  @Test
  fun roleRequestAnswersAtOnceWhenTheRoleIsUnavailableOrHeld() {
    // With no holder, the role is unavailable and the promise settles at once with false.
    assertEquals(listOf<Any?>(false), requestRole())
    addRoleHolder(app.packageName)
    assertEquals(listOf<Any?>(true), requestRole())
    // In neither case is the system asked to start a role request.
    assertEquals(null, shadowOf(activity).nextStartedActivityForResult)
  }

  @Test
  fun resultWithAnotherRequestCodeLeavesTheRoleRequestPending() {
    addRoleHolder("")
    val result = requestRole()
    addRoleHolder(app.packageName)
    // The result passes from the activity through the delegate wrapper and the host to the module.
    // Code 1 is not the role request's code, so the promise stays pending even though the role is
    // now held.
    shadowOf(activity).callOnActivityResult(1, Activity.RESULT_OK, null)
    assertEquals(emptyList<Any?>(), result)
  }

  @Test
  fun callStateChangesArriveAsEvents() {
    val states = events("callStateChange")
    // startListening returns true and at once sends the current state, idle, before any change.
    assertEquals(true, call("startListening"))
    assertEquals(true, call("isListening"))
    telephony.setCallState(TelephonyManager.CALL_STATE_RINGING, "5551234")
    telephony.setCallState(TelephonyManager.CALL_STATE_OFFHOOK, "5551234")
    // Three events: the idle sent on start, then one for each state change.
    assertEquals(listOf("idle", "ringing", "offhook"), states.map { it["state"] })
    assertEquals("", states.last()["phone"])
  }

  @Test
  fun newCallLogRowsArriveOnceAsEventsAndOlderOnesAreSkipped() {
    val provider = Robolectric.setupContentProvider(CallLogProvider::class.java, CallLog.AUTHORITY)
    val rows = events("callLogChanged")
    // One millisecond before startListening, so a row with this date is older than the start and
    // must be skipped.
    val beforeStart = System.currentTimeMillis() - 1
    call("startListening")

    callLogChanged(provider, beforeStart)
    assertEquals(emptyList<Any?>(), rows)
    val now = System.currentTimeMillis()
    // The same row twice: only the first notification sends an event, so a row already reported is
    // not sent again.
    callLogChanged(provider, now)
    callLogChanged(provider, now)
    // The module renames number to phone, cached name to name and date to timestamp, and passes
    // type and duration as they are.
    assertEquals(
      listOf(mapOf("phone" to "5551234", "name" to "Ana", "type" to CallLog.Calls.INCOMING_TYPE, "duration" to 42L, "timestamp" to now)),
      rows)
  }

  @Test
  fun stopListeningEndsBothEventStreams() {
    val provider = Robolectric.setupContentProvider(CallLogProvider::class.java, CallLog.AUTHORITY)
    val states = events("callStateChange")
    val rows = events("callLogChanged")
    call("startListening")
    // stopListening returns true and stops both the state listener and the call log observer.
    assertEquals(true, call("stopListening"))
    assertEquals(false, call("isListening"))

    telephony.setCallState(TelephonyManager.CALL_STATE_RINGING, "5551234")
    callLogChanged(provider, System.currentTimeMillis())
    // Only the idle sent at start remains: the ringing state and the new row after the stop are
    // not heard.
    assertEquals(listOf("idle"), states.map { it["state"] })
    assertEquals(emptyList<Any?>(), rows)
  }
}
