/* Stand-in of the Expo Modules v2 provider: the module classes that the host creates. */
package expo.modules.v2

import io.github.expo.modules.v2.Module

interface ExpoModulesV2Provider {
  val modules: List<Class<out Module>>
}
