// Stand-in for expo-modules-core's ExpoView; see ../../Expo.kt.
package expo.modules.kotlin.views

import android.content.Context
import android.widget.LinearLayout
import expo.modules.kotlin.AppContext

open class ExpoView(context: Context, val appContext: AppContext) : LinearLayout(context) {
  // The host's listener, by event name.
  var onEvent: (String, Any?) -> Unit = { _, _ -> }
}
