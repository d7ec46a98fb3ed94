@file:JvmName("ExpoCallDetectorModuleKt")

package expo.modules.calldetector

/**
 * Must differ from other request codes the activity handles.
 */
private const val REQUEST_CODE_CALL_SCREENING = 9091
private const val TAG = "CallDetector"
