// Stand-in for expo-modules-core's AppContext and module registry: the Expo module host. It creates
// the modules that each expo-module.config.json on the class path registers, runs their lifecycle,
// routes the activity's results to them, and lets the app's JavaScript (played by the tests and the
// start) call their functions by name and listen to their events.
package expo.modules.kotlin

import android.app.Activity
import android.content.Context
import expo.modules.kotlin.events.OnActivityResultPayload
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinitionData
import org.json.JSONObject

class AppContext(activity: Activity) {
  val reactContext: Context? = activity.applicationContext
  var currentActivity: Activity? = activity
    private set

  private val modules = LinkedHashMap<Module, ModuleDefinitionData>()
  private val listeners = mutableMapOf<Pair<String, String>, MutableList<(Map<String, Any?>) -> Unit>>()

  init {
    // Reads each config at run time, whereas Expo's autolinking turns these configs into a
    // generated module list at build time.
    for (config in javaClass.classLoader!!.getResources("expo-module.config.json")) {
      val names = JSONObject(config.readText()).getJSONObject("android").getJSONArray("modules")
      for (i in 0 until names.length()) {
        val module = Class.forName(names.getString(i)).getDeclaredConstructor().newInstance() as Module
        module.appContext = this
        modules[module] = module.definition()
      }
    }
    modules.values.forEach { it.onCreate() }
  }

  private fun definition(moduleName: String) =
    modules.values.firstOrNull { it.name == moduleName } ?: error("no module $moduleName")

  fun callFunction(moduleName: String, function: String): Any? =
    definition(moduleName).functions.getValue(function)()

  fun callAsyncFunction(moduleName: String, function: String, promise: Promise) =
    definition(moduleName).asyncFunctions.getValue(function)(promise)

  fun addListener(moduleName: String, event: String, listener: (Map<String, Any?>) -> Unit) {
    require(event in definition(moduleName).events) { "$moduleName has no event $event" }
    listeners.getOrPut(moduleName to event) { mutableListOf() } += listener
  }

  internal fun sendEvent(module: Module, event: String, body: Map<String, Any?>) {
    listeners[modules.getValue(module).name to event]?.forEach { it(body) }
  }

  fun onActivityResult(activity: Activity, payload: OnActivityResultPayload) =
    modules.values.forEach { it.onActivityResult(activity, payload) }

  fun onDestroy() {
    modules.values.forEach { it.onDestroy() }
    currentActivity = null
  }
}
