/*
 * Stand-in of the app's main activity and of the Expo host inside it: on create it makes the app
 * context, creates PlaceRPCallModule and each module class that ExpoModulesV2ModuleList lists, and
 * runs their definitions; each new Intent goes to the modules' OnNewIntent. JavaScript's calls
 * reach a module through call(module, function, args).
 */
package host

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.util.Log
import expo.modules.ExpoModulesV2ModuleList
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.modules.ModuleDefinitionData
import expo.modules.placerpcall.PlaceRPCallModule

class MainActivity : Activity() {
  val modules = mutableListOf<ModuleDefinitionData>()

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    val appContext = AppContext(applicationContext, this)
    val created = listOf(PlaceRPCallModule()) +
      ExpoModulesV2ModuleList().modules.map { it.getDeclaredConstructor().newInstance() }
    for (module in created) {
      module.appContext = appContext
      modules += module.definition()
    }
    Log.i("host", "modules: " + modules.joinToString { it.name })
  }

  override fun onNewIntent(intent: Intent) {
    super.onNewIntent(intent)
    modules.forEach { it.onNewIntent(intent) }
  }

  fun call(module: String, function: String, vararg args: Any?): Any? =
    modules.first { it.name == module }.call(function, *args)
}
