// Stand-in for expo-modules-core's Promise: what an async module function settles for its caller.
package expo.modules.kotlin

fun interface Promise {
  /**
   * Only resolve here; Expo's Promise also has reject.
   */
  fun resolve(value: Any?)
}
