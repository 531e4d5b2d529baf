// Stand-in for Expo's app classes (expo.modules): Expo runs on React Native, whose runtime can't run
// on a JVM. The host keeps the app's modules, created from the autolinked ExpoModulesPackageList.
package expo.modules

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.res.Configuration
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.ReactHost
import com.facebook.react.ReactPackage
import expo.modules.kotlin.AppContext

class ExpoReactHost(context: Context) : ReactHost {
  val appContext = AppContext(context)
  val modules = ExpoModulesPackageList.getModulesList().map { moduleClass ->
    moduleClass.getDeclaredConstructor().newInstance().also { it.appContext = appContext }
  }

  // As the JavaScript's requireNativeModule(name).
  fun module(name: String) = modules.first { it.definitionData.name == name }

  override fun onHostResume(activity: Activity?) {
    appContext.currentActivity = activity
  }
}

object ExpoReactHostFactory {
  fun getDefaultReactHost(context: Context, packages: List<ReactPackage>): ReactHost = ExpoReactHost(context)
}

class ReactActivityDelegateWrapper(
  activity: Activity,
  isNewArchitectureEnabled: Boolean,
  private val delegate: ReactActivityDelegate,
) : ReactActivityDelegate(activity, delegate.mainComponentName) {
  override fun onResume() = delegate.onResume()
}

object ApplicationLifecycleDispatcher {
  fun onApplicationCreate(application: Application) {}
  fun onConfigurationChanged(application: Application, newConfig: Configuration) {}
}
