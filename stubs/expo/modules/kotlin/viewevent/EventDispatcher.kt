// Stand-in for expo-modules-core's EventDispatcher; see ../../Expo.kt.
package expo.modules.kotlin.viewevent

import expo.modules.kotlin.views.ExpoView
import kotlin.reflect.KProperty

/**
 * Payloads go to the view's onEvent, not JavaScript.
 */
class EventDispatcher<T> {
  operator fun getValue(view: ExpoView, property: KProperty<*>): (T) -> Unit =
    { payload -> view.onEvent(property.name, payload) }
}
