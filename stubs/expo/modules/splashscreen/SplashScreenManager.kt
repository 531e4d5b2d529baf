// Stand-in for expo-splash-screen: the splash is the activity's theme, with nothing to keep on screen.
package expo.modules.splashscreen

import android.app.Activity

object SplashScreenManager {
  fun registerOnActivity(activity: Activity) {}
}
