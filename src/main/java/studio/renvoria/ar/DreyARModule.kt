/*
 * Exposes an Expo module named DreyAR that reports ARCore capabilities to JavaScript and registers
 * an AR view. Capability checks return a map with fixed keys, while view props and the capture
 * call pass straight to DreyARView.
 */
package studio.renvoria.ar

import com.google.ar.core.ArCoreApk
import expo.modules.kotlin.Promise
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

class DreyARModule : Module() {
  override fun definition() = ModuleDefinition {
    Name("DreyAR")

    AsyncFunction("getCapabilitiesAsync") {
      // Without a React context ARCore cannot be queried, so the same keys come back with every
      // capability false.
      val context = appContext.reactContext
        ?: return@AsyncFunction mapOf(
          "platform" to "android",
          "worldTracking" to false,
          "imageTracking" to false,
          "depthOcclusion" to false,
          "availability" to "unknown",
          "reason" to "react_context_unavailable",
        )

      // Both tracking flags follow isSupported, and depth occlusion is false in every branch;
      // availability is the lowercased enum name, so SUPPORTED_INSTALLED gives
      // supported_installed.
      val availability = ArCoreApk.getInstance().checkAvailability(context)
      mapOf(
        "platform" to "android",
        "worldTracking" to availability.isSupported,
        "imageTracking" to availability.isSupported,
        "depthOcclusion" to false,
        "availability" to availability.name.lowercase(),
        "reason" to if (availability.isSupported) null else "arcore_unavailable",
      )
    }

    View(DreyARView::class) {
      Events("onTrackingStateChange")

      Prop("textureUri") { view: DreyARView, uri: String? ->
        view.setTextureUri(uri)
      }

      Prop("opacity") { view: DreyARView, opacity: Float ->
        view.setOpacity(opacity)
      }

      Prop("scale") { view: DreyARView, scale: Float ->
        view.setScale(scale)
      }

      Prop("rotationDegrees") { view: DreyARView, rotationDegrees: Float ->
        view.setRotationDegrees(rotationDegrees)
      }

      Prop("trackingMode") { view: DreyARView, trackingMode: String ->
        view.setTrackingMode(trackingMode)
      }

      // Any new token value resets the anchor; the value itself is ignored.
      Prop("resetToken") { view: DreyARView, _: Int ->
        view.resetAnchor()
      }

      // Turns the view's Result callback into a promise, rejecting with code AR_CAPTURE_FAILED and
      // a fallback message when the exception has none.
      AsyncFunction("captureAsync") { view: DreyARView, promise: Promise ->
        view.captureAsync { result ->
          result
            .onSuccess { promise.resolve(it) }
            .onFailure { promise.reject("AR_CAPTURE_FAILED", it.message ?: "capture_failed", it) }
        }
      }
    }
  }
}
