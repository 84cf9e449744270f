/*
 * Implements the provider contract by returning a new two-element list of module classes on every
 * read, with the application module first and the crypto module second.
 */
package expo.modules

import expo.modules.application.ApplicationModule
import expo.modules.crypto.CryptoModule
import expo.modules.v2.ExpoModulesV2Provider
import io.github.expo.modules.v2.Module

class ExpoModulesV2ModuleList : ExpoModulesV2Provider {
  override val modules: List<Class<out Module>>
    get() = listOf(ApplicationModule::class.java, CryptoModule::class.java)
}
