/*
 * Stand-in of the Expo Modules API's Module: the host sets appContext, then runs definition().
 */
package expo.modules.kotlin.modules

import expo.modules.kotlin.AppContext

abstract class Module {
  lateinit var appContext: AppContext

  abstract fun definition(): ModuleDefinitionData
}
