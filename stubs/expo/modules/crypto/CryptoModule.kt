/* Stand-in of the expo-crypto package's module: its name only. */
package expo.modules.crypto

import expo.modules.kotlin.modules.ModuleDefinition
import io.github.expo.modules.v2.Module

class CryptoModule : Module() {
  override fun definition() = ModuleDefinition {
    Name("ExpoCrypto")
  }
}
