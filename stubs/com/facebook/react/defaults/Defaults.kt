// Stand-in for React Native's defaults (com.facebook.react.defaults); see ../React.kt.
package com.facebook.react.defaults

import android.app.Activity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.common.ReleaseLevel

open class DefaultReactActivityDelegate(
  activity: Activity,
  mainComponentName: String?,
  val fabricEnabled: Boolean,
) : ReactActivityDelegate(activity, mainComponentName)

object DefaultNewArchitectureEntryPoint {
  /**
   * Fixed true here; in React Native it starts false until load() sets it.
   */
  val fabricEnabled = true
  lateinit var releaseLevel: ReleaseLevel
}
