// Stand-in for expo-modules-core's Module and its DSL; see ../../Expo.kt. The host's side calls
// the module as the app's JavaScript would.
@file:Suppress("FunctionName", "UNCHECKED_CAST")

package expo.modules.kotlin.modules

import android.content.Context
import android.view.View
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.Promise
import expo.modules.kotlin.views.ExpoView
import kotlin.concurrent.thread
import kotlin.reflect.KClass

typealias AsyncBody = (List<Any?>, Promise) -> Unit

abstract class Module {
  lateinit var appContext: AppContext

  abstract fun definition(): ModuleDefinitionData

  val definitionData by lazy { definition() }

  fun callAsync(name: String, vararg args: Any?): Any? = settle(definitionData.functions.getValue(name), args.toList())

  fun createView(onEvent: (String, Any?) -> Unit) = (definitionData.view!!.viewClass.java
    .getConstructor(Context::class.java, AppContext::class.java)
    .newInstance(appContext.currentActivity, appContext) as ExpoView).also { it.onEvent = onEvent }

  fun setProp(view: View, name: String, value: Any?) = (definitionData.view as ViewDefinition<View>).props.getValue(name)(view, value)

  fun callViewAsync(view: View, name: String): Any? = settle(definitionData.view!!.functions.getValue(name), listOf(view))

  // Expo runs async functions off the main thread; a throw rejects the promise.
  private fun settle(body: AsyncBody, args: List<Any?>): Any? {
    val promise = Promise()
    thread(isDaemon = true) {
      try {
        body(args, promise)
      } catch (error: Exception) {
        promise.reject("ERR_UNEXPECTED", error.message, error)
      }
    }
    return promise.await()
  }
}

class ModuleDefinitionData {
  var name = ""
  val functions = mutableMapOf<String, AsyncBody>()
  var view: ViewDefinition<*>? = null

  fun Name(name: String) {
    this.name = name
  }

  fun AsyncFunction(name: String, body: () -> Any?) {
    functions[name] = { _, promise -> promise.resolve(body()) }
  }

  fun <P0> AsyncFunction(name: String, body: (P0) -> Any?) {
    functions[name] = { args, promise -> promise.resolve(body(args[0] as P0)) }
  }

  fun <T : View> View(viewClass: KClass<T>, body: ViewDefinition<T>.() -> Unit) {
    view = ViewDefinition(viewClass).apply(body)
  }
}

class ViewDefinition<T : View>(val viewClass: KClass<T>) {
  val props = mutableMapOf<String, (T, Any?) -> Unit>()
  val functions = mutableMapOf<String, AsyncBody>()

  /**
   * Events ignores its names in this stub, unlike Expo, which registers them as the view's event
   * callbacks; here any event a view dispatches reaches the host's onEvent, whether it is listed
   * or not.
   */
  fun Events(vararg names: String) {}

  fun <P> Prop(name: String, body: (T, P) -> Unit) {
    props[name] = { view, value -> body(view, value as P) }
  }

  fun AsyncFunction(name: String, body: (T, Promise) -> Unit) {
    functions[name] = { args, promise -> body(args[0] as T, promise) }
  }
}

fun ModuleDefinition(body: ModuleDefinitionData.() -> Unit) = ModuleDefinitionData().apply(body)
