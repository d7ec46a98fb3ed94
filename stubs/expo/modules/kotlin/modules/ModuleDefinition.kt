// Stand-in for expo-modules-core's module definition DSL: it records what the module declares,
// for the host to run.
package expo.modules.kotlin.modules

import android.app.Activity
import expo.modules.kotlin.Promise
import expo.modules.kotlin.events.OnActivityResultPayload

class ModuleDefinitionData {
  var name = ""
  val events = mutableSetOf<String>()
  var onCreate: () -> Unit = {}
  var onDestroy: () -> Unit = {}
  var onActivityResult: (Activity, OnActivityResultPayload) -> Unit = { _, _ -> }
  val functions = mutableMapOf<String, () -> Any?>()
  val asyncFunctions = mutableMapOf<String, (Promise) -> Unit>()

  fun Name(name: String) { this.name = name }
  fun Events(vararg names: String) { events += names }
  fun OnCreate(body: () -> Unit) { onCreate = body }
  fun OnDestroy(body: () -> Unit) { onDestroy = body }
  fun OnActivityResult(body: (Activity, OnActivityResultPayload) -> Unit) { onActivityResult = body }
  /**
   * Only functions without arguments are recorded here; Expo's Function also takes typed arguments
   * passed from JavaScript.
   */
  fun Function(name: String, body: () -> Any?) { functions[name] = body }
  fun AsyncFunction(name: String, body: (Promise) -> Unit) { asyncFunctions[name] = body }
}

fun ModuleDefinition(block: ModuleDefinitionData.() -> Unit) = ModuleDefinitionData().apply(block)
