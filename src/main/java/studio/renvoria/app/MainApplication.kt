/*
 * Sets up the process-wide React Native host and the startup order. The host is built lazily from
 * PackageList's packages on first access. onCreate sets the new-architecture release level, loads
 * React Native, and then notifies Expo's lifecycle dispatcher. Configuration changes are forwarded
 * to that same dispatcher.
 */
package studio.renvoria.app

import android.app.Application
import android.content.res.Configuration
import com.facebook.react.PackageList
import com.facebook.react.ReactApplication
import com.facebook.react.ReactHost
import com.facebook.react.ReactNativeApplicationEntryPoint.loadReactNative
import com.facebook.react.common.ReleaseLevel
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import expo.modules.ApplicationLifecycleDispatcher
import expo.modules.ExpoReactHostFactory

class MainApplication : Application(), ReactApplication {

  override val reactHost: ReactHost by lazy {
    val packages = PackageList(this).packages

    ExpoReactHostFactory.getDefaultReactHost(
      applicationContext,
      packages
    )
  }

  override fun onCreate() {
    super.onCreate()

    // The level name is uppercased and parsed into a ReleaseLevel constant, and a name that
    // matches no constant falls back to STABLE.
    DefaultNewArchitectureEntryPoint.releaseLevel =
      try {
        ReleaseLevel.valueOf("stable".uppercase())
      } catch (e: IllegalArgumentException) {
        ReleaseLevel.STABLE
      }

    loadReactNative(this)
    ApplicationLifecycleDispatcher.onApplicationCreate(this)
  }

  override fun onConfigurationChanged(newConfig: Configuration) {
    super.onConfigurationChanged(newConfig)
    ApplicationLifecycleDispatcher.onConfigurationChanged(this, newConfig)
  }
}
