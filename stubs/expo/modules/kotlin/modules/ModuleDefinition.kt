/*
 * Stand-in of the Expo Modules API's definition builder: Name, Function (0, 1, 2 and 7
 * parameters) and OnNewIntent, and the host's side of them: a function called by its name with
 * arguments of the types that it declares, and a new Intent handed to OnNewIntent.
 */
@file:Suppress("FunctionName", "UNCHECKED_CAST")

package expo.modules.kotlin.modules

import android.content.Intent

class ModuleDefinitionData(
  val name: String,
  private val functions: Map<String, (List<Any?>) -> Any?>,
  private val newIntentHandlers: List<(Intent) -> Unit>,
) {
  fun call(function: String, vararg args: Any?): Any? =
    (functions[function] ?: throw IllegalArgumentException("$name has no function $function"))(args.toList())

  fun onNewIntent(intent: Intent) = newIntentHandlers.forEach { it(intent) }
}

class ModuleDefinitionBuilder {
  private var name = ""
  private val functions = mutableMapOf<String, (List<Any?>) -> Any?>()
  private val newIntentHandlers = mutableListOf<(Intent) -> Unit>()

  fun Name(name: String) {
    this.name = name
  }

  // Not generic, so that a lambda without parameters picks this one.
  fun Function(name: String, body: () -> Any?) {
    functions[name] = { body() }
  }

  fun <P0, R> Function(name: String, body: (P0) -> R) {
    functions[name] = { a -> body(a[0] as P0) }
  }

  fun <P0, P1, R> Function(name: String, body: (P0, P1) -> R) {
    functions[name] = { a -> body(a[0] as P0, a[1] as P1) }
  }

  fun <P0, P1, P2, P3, P4, P5, P6, R> Function(name: String, body: (P0, P1, P2, P3, P4, P5, P6) -> R) {
    functions[name] = { a -> body(a[0] as P0, a[1] as P1, a[2] as P2, a[3] as P3, a[4] as P4, a[5] as P5, a[6] as P6) }
  }

  fun OnNewIntent(body: (Intent) -> Unit) {
    newIntentHandlers += body
  }

  fun build() = ModuleDefinitionData(name, functions, newIntentHandlers)
}

fun ModuleDefinition(block: ModuleDefinitionBuilder.() -> Unit): ModuleDefinitionData =
  ModuleDefinitionBuilder().apply(block).build()
