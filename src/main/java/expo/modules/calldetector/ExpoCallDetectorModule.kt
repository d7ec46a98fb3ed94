/*
 * Bridges Android telephony to JavaScript through three event streams. Call state changes come
 * from a TelephonyCallback on API 31 and up, or from a PhoneStateListener below that. New call log
 * rows come from a ContentObserver that re-reads the newest row on each change. The call screening
 * role is requested through a system intent, and the stored promise is resolved when the activity
 * result returns. startListening resets the timestamps before registering anything, stopListening
 * undoes it, OnDestroy tears everything down, and the companion exposes the live instance so code
 * outside the module can emit screening events.
 */
package expo.modules.calldetector

import android.app.role.RoleManager
import android.content.Context
import android.database.ContentObserver
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.CallLog
import android.telephony.PhoneStateListener
import android.telephony.TelephonyCallback
import android.telephony.TelephonyManager
import android.util.Log

import expo.modules.kotlin.Promise
import expo.modules.kotlin.events.OnActivityResultPayload
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * OnActivityResult ignores every result whose request code differs from this one.
 */
private const val REQUEST_CODE_CALL_SCREENING = 9091
private const val TAG = "CallDetector"

class ExpoCallDetectorModule : Module() {

  // ====== Listener & CallLog observers ======
  private var legacyListener: PhoneStateListener? = null
  /**
   * Only one of this and legacyListener is set, chosen by SDK level in startListening; isListening
   * reads both.
   */
  private var modernCallback: TelephonyCallback? = null
  /**
   * Delivers TelephonyCallback events one at a time off the main thread. It is shut down in
   * OnDestroy, so the instance is not meant to listen again after that.
   */
  private val executor: ExecutorService = Executors.newSingleThreadExecutor()

  private var callLogObserver: ContentObserver? = null
  /**
   * Holds the DATE of the last emitted call log row, so repeated notifications for that row are
   * dropped.
   */
  private var lastSeenCallLogTimestamp: Long = 0
  /**
   * Call log rows dated before this are never emitted.
   */
  private var listenerStartedAtMs: Long = 0
  /**
   * Holds the promise from requestCallScreeningRole until OnActivityResult takes it and clears it.
   */
  private var pendingRolePromise: Promise? = null

  companion object {
    /** Instance courante, pour émettre depuis l'extérieur du module */
    @Volatile var instance: ExpoCallDetectorModule? = null

    /** État CallScreening conservé en mémoire */
    @Volatile var lastScreeningPhone: String = ""
    @Volatile var lastScreeningDirection: Int = 0
    @Volatile var lastScreeningTimestamp: Long = 0
  }

  /**
   * Forwards the three values unchanged as a callScreening event; code outside the module reaches
   * it through instance.
   */
  fun emitScreeningEvent(phone: String, direction: Int, timestamp: Long) {
    Log.d(TAG, "emitScreeningEvent phone=$phone direction=$direction")
    sendEvent("callScreening", mapOf(
      "phone" to phone,
      "direction" to direction,
      "timestamp" to timestamp
    ))
  }

  override fun definition() = ModuleDefinition {
    Name("ExpoCallDetector")

    // ===== Events =====
    Events("callStateChange", "callLogChanged", "callScreening")

    // ===== Lifecycle =====
    OnCreate {
      // Lets code outside the module reach this instance through instance.
      instance = this@ExpoCallDetectorModule
    }

    OnDestroy {
      // Listening ends with the module, so a destroyed instance no longer emits.
      val tm = appContext.reactContext?.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager
      // Both are released regardless of SDK level, because at most one of them is non-null.
      modernCallback?.let { tm?.unregisterTelephonyCallback(it) }
      legacyListener?.let { tm?.listen(it, PhoneStateListener.LISTEN_NONE) }
      modernCallback = null
      legacyListener = null
      stopCallLogObserver(appContext.reactContext)
      executor.shutdown()
      // Identity check, so a newer instance that already replaced this one is not cleared.
      if (instance === this@ExpoCallDetectorModule) instance = null
    }

    // ==================== CallScreening Role API ====================

    /**
     * Vérifie si l'app possède le rôle CallScreening.
     * Simple wrapper pour DX JS API.
     */
    Function("isCallScreeningRoleHeld") {
      // A missing context or an API level below 29 (Q) reports false rather than throwing.
      val ctx = appContext.reactContext ?: return@Function false
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return@Function false

      val rm = ctx.getSystemService(Context.ROLE_SERVICE) as? RoleManager ?: return@Function false
      val roleId = RoleManager.ROLE_CALL_SCREENING
      // Only true when the role exists on the device and this app holds it.
      rm.isRoleAvailable(roleId) && rm.isRoleHeld(roleId)
    }

    /**
     * Lance le flow système pour demander le rôle CallScreening.
     * Utilise RoleManager.createRequestRoleIntent(roleId).
     */
    AsyncFunction("requestCallScreeningRole") { promise: Promise ->
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
        promise.resolve(false); return@AsyncFunction
      }
      val activity = appContext.currentActivity
      val ctx = appContext.reactContext
      val rm = ctx?.getSystemService(Context.ROLE_SERVICE) as? RoleManager

      // Any missing activity, context or role manager, or an unavailable role, resolves false
      // instead of rejecting.
      if (activity == null || ctx == null || rm == null || !rm.isRoleAvailable(RoleManager.ROLE_CALL_SCREENING)) {
        promise.resolve(false); return@AsyncFunction
      }

      // Déjà accordé ?
      if (rm.isRoleHeld(RoleManager.ROLE_CALL_SCREENING)) {
        promise.resolve(true); return@AsyncFunction
      }

      // Lance l’Intent système
      pendingRolePromise = promise
      val intent = rm.createRequestRoleIntent(RoleManager.ROLE_CALL_SCREENING)
      // The promise is stored before the launch so the result can find it; if the launch throws,
      // it is cleared and resolved false at once.
      try {
        activity.startActivityForResult(intent, REQUEST_CODE_CALL_SCREENING)
      } catch (e: Exception) {
        Log.e(TAG, "startActivityForResult failed", e)
        pendingRolePromise = null
        promise.resolve(false)
      }
    }

    /**
     * Retour de l’activité système — l’utilisateur a approuvé/refusé le rôle.
     * On résout alors la promesse en ré-évaluant l’état du rôle.
     */
    OnActivityResult { _, payload: OnActivityResultPayload ->
      if (payload.requestCode != REQUEST_CODE_CALL_SCREENING) return@OnActivityResult
      // Taking and clearing it first means a second result for the same code resolves nothing.
      val p = pendingRolePromise
      pendingRolePromise = null

      val ctx = appContext.reactContext
      val rm = ctx?.let {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
          it.getSystemService(Context.ROLE_SERVICE) as? RoleManager
        else null
      }

      // Granted is read back from RoleManager rather than from the result code, so a dismissed
      // dialog still reports true if the role was already held.
      val granted = (ctx != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q &&
              rm?.isRoleHeld(RoleManager.ROLE_CALL_SCREENING) == true)

      // When no request is pending, p is null and nothing is resolved.
      p?.resolve(granted)
    }

    // ===== Méthodes d’écoute / observation CallLog =====

    /** Démarre l’écoute (TelephonyCallback ou PhoneStateListener) + ContentObserver CallLog. */
    Function("startListening") {
      val ctx = appContext.reactContext ?: return@Function false
      val tm = ctx.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager ?: return@Function false

      // Both timestamps are reset on every start, so after a stop and start only call log rows
      // written after the newest start are reported. The last seen one starts just before the
      // start, so a row dated exactly at the start is still sent once.
      listenerStartedAtMs = System.currentTimeMillis()
      lastSeenCallLogTimestamp = listenerStartedAtMs - 1

      // On API 31 and up the callback gets no number, so every callStateChange there carries phone
      // "".
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        startWithTelephonyCallback(tm)
      } else {
        startWithPhoneStateListener(tm)
      }

      // Écouteur CallLog — démarre immédiatement
      startCallLogObserver(ctx)

      // Returns true even when the call log observer failed to register, since that failure is
      // only logged.
      true
    }

    /** Stoppe tous les listeners. */
    Function("stopListening") {
      val ctx = appContext.reactContext
      val tm = ctx?.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager

      // Only the branch for the current SDK is unregistered, which matches the branch
      // startListening registered.
      if (tm != null) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
          modernCallback?.let { tm.unregisterTelephonyCallback(it) }
          modernCallback = null
        } else {
          legacyListener?.let { tm.listen(it, PhoneStateListener.LISTEN_NONE) }
          legacyListener = null
        }
      }

      // The observer is stopped even when the telephony manager is unavailable.
      stopCallLogObserver(ctx)
      true
    }

    Function("isListening") {
      // Reflects only the call state listener; the call log observer is not considered.
      legacyListener != null || modernCallback != null
    }
  }

  // ====================================================================================
  // Helpers (non exportés à JS)
  // ====================================================================================

  private fun emitState(stateInt: Int, phoneNumber: String?) {
    // Any state outside the three known constants is sent as "unknown".
    val stateStr = when (stateInt) {
      TelephonyManager.CALL_STATE_IDLE -> "idle"
      TelephonyManager.CALL_STATE_RINGING -> "ringing"
      TelephonyManager.CALL_STATE_OFFHOOK -> "offhook"
      else -> "unknown"
    }
    // The timestamp is the emission time, not the time the call changed state.
    sendEvent(
      "callStateChange",
      mapOf(
        "state" to stateStr,
        "phone" to (phoneNumber ?: ""),
        "timestamp" to System.currentTimeMillis()
      )
    )
  }

  private fun startWithPhoneStateListener(tm: TelephonyManager) {
    // Guard against registering a second listener when startListening runs twice.
    if (legacyListener != null) return
    legacyListener = object : PhoneStateListener() {
      @Deprecated("Deprecated in Java")
      override fun onCallStateChanged(state: Int, phoneNumber: String?) {
        emitState(state, phoneNumber)
      }
    }
    @Suppress("DEPRECATION")
    tm.listen(legacyListener, PhoneStateListener.LISTEN_CALL_STATE)
  }

  private fun startWithTelephonyCallback(tm: TelephonyManager) {
    if (modernCallback != null) return

    // registerTelephonyCallback needs an object that is both a TelephonyCallback and a listener
    // interface, here CallStateListener.
    class CallStateCallback : TelephonyCallback(), TelephonyCallback.CallStateListener {
      override fun onCallStateChanged(state: Int) {
        emitState(state, null)
      }
    }

    modernCallback = CallStateCallback()
    tm.registerTelephonyCallback(executor, modernCallback!!)
  }

  private fun startCallLogObserver(ctx: Context) {
    // A repeated start keeps the existing observer, and its closure keeps the context it was first
    // given.
    if (callLogObserver != null) {
      Log.d(TAG, "ContentObserver already registered")
      return
    }

    // Utilise le thread principal pour dispatcher les notifications
    val handler = Handler(Looper.getMainLooper())

    // Both onChange overloads do the same work, so each notification, with or without a URI,
    // triggers one query of the newest row.
    callLogObserver = object : ContentObserver(handler) {
      override fun onChange(selfChange: Boolean) {
        Log.d(TAG, "ContentObserver onChange (selfChange=$selfChange)")
        // Lecture immédiate (sur thread principal), on gère les exceptions
        readLastCallLogEntry(ctx)
      }

      override fun onChange(selfChange: Boolean, uri: Uri?) {
        Log.d(TAG, "ContentObserver onChange uri=$uri")
        readLastCallLogEntry(ctx)
      }
    }

    // notifyForDescendants is true, so changes to individual call rows also notify.
    try {
      ctx.contentResolver.registerContentObserver(
        CallLog.Calls.CONTENT_URI,
        true,
        callLogObserver!!
      )
      Log.d(TAG, "ContentObserver registered, startedAt=$listenerStartedAtMs")
    } catch (e: SecurityException) {
      Log.e(TAG, "ContentObserver registration failed (no READ_CALL_LOG?)", e)
      // Cleared on failure so a later startListening can try to register again.
      callLogObserver = null
    }
  }

  private fun stopCallLogObserver(ctx: Context?) {
    val obs = callLogObserver ?: return
    try {
      // A null context or a failing unregister still clears the field, so the observer is
      // forgotten either way.
      ctx?.contentResolver?.unregisterContentObserver(obs)
    } catch (_: Exception) {}
    callLogObserver = null
  }

  /**
   * Lit le dernier enregistrement de CallLog et émet "callLogChanged" s'il date d'après le démarrage de l'écoute.
   */
  private fun readLastCallLogEntry(ctx: Context) {
    try {
      // Sorting by DATE DESC makes the first row the newest entry; only that row is examined.
      val cursor = ctx.contentResolver.query(
        CallLog.Calls.CONTENT_URI,
        arrayOf(
          CallLog.Calls.NUMBER,
          CallLog.Calls.TYPE,
          CallLog.Calls.DURATION,
          CallLog.Calls.DATE,
          CallLog.Calls.CACHED_NAME
        ),
        null,
        null,
        "${CallLog.Calls.DATE} DESC"
      )
      if (cursor == null) {
        Log.w(TAG, "CallLog cursor is null")
        return
      }
      cursor.use { cursor ->
        if (!cursor.moveToFirst()) {
          Log.d(TAG, "CallLog is empty")
          return
        }

        val number = cursor.getString(cursor.getColumnIndexOrThrow(CallLog.Calls.NUMBER)) ?: ""
        val type = cursor.getInt(cursor.getColumnIndexOrThrow(CallLog.Calls.TYPE))
        val duration = cursor.getLong(cursor.getColumnIndexOrThrow(CallLog.Calls.DURATION))
        val date = cursor.getLong(cursor.getColumnIndexOrThrow(CallLog.Calls.DATE))
        // The cached name is optional; a missing column or null value becomes "".
        val name = try { cursor.getString(cursor.getColumnIndexOrThrow(CallLog.Calls.CACHED_NAME)) ?: "" } catch (_: Exception) { "" }

        Log.d(TAG, "CallLog row: phone=$number type=$type duration=$duration date=$date (startedAt=$listenerStartedAtMs)")

        // Émettre seulement si entrée >= démarrage
        if (date < listenerStartedAtMs) {
          Log.d(TAG, "CallLog row older than listener start — skip")
          return
        }
        // One call notifies several changes (the insert, then its cached name): a row is sent once.
        if (date <= lastSeenCallLogTimestamp) {
          Log.d(TAG, "CallLog row already emitted — skip")
          return
        }

        sendEvent(
          "callLogChanged",
          mapOf(
            "phone" to number,
            "name" to name,
            "type" to type,
            "duration" to duration,
            "timestamp" to date
          )
        )
        Log.d(TAG, "callLogChanged emitted")
        // Updated only after a successful send, so a failed send leaves the row eligible for the
        // next notification.
        lastSeenCallLogTimestamp = date
      }
    } catch (e: Exception) {
      // Every failure is logged and swallowed, so one bad read does not stop later notifications
      // from being handled.
      Log.e(TAG, "readLastCallLogEntry error", e)
    }
  }
}
