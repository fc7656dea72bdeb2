// Stand-in for expo-modules-core, Expo's module runtime.
package expo.modules.kotlin.modules

import expo.modules.kotlin.AppContext
import expo.modules.kotlin.Promise
import expo.modules.kotlin.functions.AsyncFunctionComponent

abstract class Module {
  lateinit var appContext: AppContext

  abstract fun definition(): ModuleDefinitionBuilder

  fun sendEvent(name: String, body: Map<String, Any?>? = null) = appContext.onEvent(name, body)
}

fun ModuleDefinition(block: ModuleDefinitionBuilder.() -> Unit) = ModuleDefinitionBuilder().apply(block)

@Suppress("UNCHECKED_CAST")
class ModuleDefinitionBuilder {
  val functions = HashMap<String, AsyncFunctionComponent>()
  var onDestroy = {}

  // Name is ignored in this stub, unlike Expo, where it sets the module's JavaScript name; Events
  // likewise declares nothing.
  fun Name(name: String) {}

  fun Events(vararg names: String) {}

  fun OnDestroy(block: () -> Unit) {
    onDestroy = block
  }

  fun <P0, R> AsyncFunction(name: String, body: (P0) -> R) = add(name) { args, promise ->
    promise.resolve(body(args[0] as P0).takeUnless { it == Unit })
  }

  fun <P0, P1> AsyncFunction(name: String, body: (P0, P1, Promise) -> Unit) = add(name) { args, promise ->
    body(args[0] as P0, args[1] as P1, promise)
  }

  private fun add(name: String, body: (List<Any?>, Promise) -> Unit) =
    AsyncFunctionComponent(body).also { functions[name] = it }
}
