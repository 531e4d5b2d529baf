// Stand-in for React Native's application classes (com.facebook.react): its runtime is native code
// and JavaScript and can't run on a JVM, so these load nothing and only join the app together.
package com.facebook.react

import android.app.Activity
import android.app.Application
import android.content.Context

interface ReactPackage

interface ReactHost {
  fun onHostResume(activity: Activity?)
}

interface ReactApplication {
  val reactHost: ReactHost
}

class PackageList(application: Application) {
  val packages: List<ReactPackage> = emptyList()
}

object ReactNativeApplicationEntryPoint {
  fun loadReactNative(context: Context) {}
}

open class ReactActivityDelegate(val activity: Activity, val mainComponentName: String?) {
  // Tells the host which activity is in front.
  open fun onResume() {
    (activity.application as ReactApplication).reactHost.onHostResume(activity)
  }
}
