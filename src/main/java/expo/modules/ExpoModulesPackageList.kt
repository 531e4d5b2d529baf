package expo.modules

import expo.modules.kotlin.modules.Module
import studio.renvoria.ar.DreyARModule
import studio.renvoria.vision.DreyVisionModule

// The app's Expo modules, as autolinking lists them.
object ExpoModulesPackageList {
  fun getModulesList(): List<Class<out Module>> = listOf(DreyARModule::class.java, DreyVisionModule::class.java)
}
