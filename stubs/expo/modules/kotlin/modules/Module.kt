// Stand-in for expo-modules-core's Module: the host sets its AppContext and carries its events.
package expo.modules.kotlin.modules

import expo.modules.kotlin.AppContext

abstract class Module {
  lateinit var appContext: AppContext

  abstract fun definition(): ModuleDefinitionData

  fun sendEvent(name: String, body: Map<String, Any?>) = appContext.sendEvent(this, name, body)
}
