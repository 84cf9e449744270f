/* Stand-in of the expo-application package's module: its name only. */
package expo.modules.application

import expo.modules.kotlin.modules.ModuleDefinition
import io.github.expo.modules.v2.Module

class ApplicationModule : Module() {
  override fun definition() = ModuleDefinition {
    Name("ExpoApplication")
  }
}
