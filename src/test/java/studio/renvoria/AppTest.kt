/*
 * Robolectric tests that start MainActivity with camera permission and the ARCore system feature
 * switched on or off. They then drive the DreyAR and DreyVision modules through the Expo host, the
 * way JavaScript would. Views made by startView push their event payloads into events. awaitEvent
 * pumps the main looper until a matching payload arrives, then removes it and everything before
 * it. Several tests start more than one activity; the helpers act on the last one started, and
 * destroy tears all of them down.
 */
package studio.renvoria

import android.Manifest
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import com.facebook.react.common.ReleaseLevel
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import expo.modules.ExpoReactHost
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.CodedException
import expo.modules.kotlin.modules.Module
import java.io.File
import org.junit.Assert.*
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.util.ReflectionHelpers
import studio.renvoria.app.MainActivity
import studio.renvoria.app.MainApplication
import studio.renvoria.ar.DreyARModule

@RunWith(RobolectricTestRunner::class)
class AppTest {
  /**
   * One entry per start() call; each is torn down in destroy.
   */
  private val controllers = mutableListOf<ActivityController<MainActivity>>()
  private val controller get() = controllers.last()
  private val activity get() = controller.get()
  private val host get() = (activity.application as MainApplication).reactHost as ExpoReactHost
  private val events = mutableListOf<Map<*, *>>()

  private fun start(camera: Boolean = true, arCore: Boolean = true): MainActivity {
    val app = RuntimeEnvironment.getApplication()
    if (camera) shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
    // The ARCore stub's checkAvailability reads this feature, so this flag decides AR support.
    shadowOf(app.packageManager).setSystemFeature("android.hardware.camera.ar", arCore)
    controllers += Robolectric.buildActivity(MainActivity::class.java).setup()
    return activity
  }

  private fun startView(camera: Boolean = true, arCore: Boolean = true) =
    start(camera, arCore).let { host.module("DreyAR").createView { _, payload -> events += payload as Map<*, *> } }
      .also(activity::setContentView)

  // The first event that matches, and those before it, are taken.
  private fun awaitEvent(match: (Map<*, *>) -> Boolean = { true }): Map<*, *> {
    // Up to 100 tries 30 ms apart, so roughly three seconds, each preceded by running the main
    // looper's queued work.
    repeat(100) {
      shadowOf(Looper.getMainLooper()).idle()
      // Removes the match and every earlier event, so the next call only sees newer events.
      events.firstOrNull(match)?.let { return it.also { events.subList(0, events.indexOf(it) + 1).clear() } }
      Thread.sleep(30)
    }
    throw AssertionError("no such event in $events")
  }

  private fun touch(view: View, action: Int, vararg xy: Float) {
    val n = xy.size / 2
    // xy holds x,y pairs, one per pointer; pointer ids are 0 to n-1.
    val coords = Array(n) { MotionEvent.PointerCoords().apply { x = xy[2 * it]; y = xy[2 * it + 1] } }
    view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, n, Array(n) { MotionEvent.PointerProperties().apply { id = it } }, coords, 0, 0, 1f, 1f, 0, 0, 0, 0))
  }

  @After
  fun destroy() = controllers.forEach { it.pause().stop().destroy() }

  @Test
  fun startsTheAppFromTheManifest() {
    start()
    assertEquals(ReleaseLevel.STABLE, DefaultNewArchitectureEntryPoint.releaseLevel)
    assertSame(activity, host.appContext.currentActivity)
  }

  @Test
  fun backMovesTheTaskToTheBackUpToAndroid11() {
    // SDK 30 is Android 11. At the task root, back moves the task to the back; otherwise, and on
    // SDK 35, the activity finishes.
    ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 30)
    start().onBackPressed()
    assertTrue(shadowOf(activity).isTaskMovedToBack)
    assertFalse(activity.isFinishing)

    start()
    shadowOf(activity).setIsTaskRoot(false)
    activity.onBackPressed()
    assertTrue(activity.isFinishing)

    ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 35)
    start().onBackPressed()
    assertFalse(shadowOf(activity).isTaskMovedToBack)
    assertTrue(activity.isFinishing)
  }

  @Test
  fun reportsArCapabilities() {
    val capabilities = { module: Module -> (module.callAsync("getCapabilitiesAsync") as Map<*, *>).let { listOf(it["worldTracking"], it["availability"], it["reason"]) } }
    start(arCore = false)
    assertEquals(listOf(false, "unsupported_device_not_capable", "arcore_unavailable"), capabilities(host.module("DreyAR")))
    start()
    assertEquals(listOf(true, "supported_installed", null), capabilities(host.module("DreyAR")))
    // A module whose AppContext has no context reports the unknown availability.
    val withoutContext = DreyARModule().apply { appContext = AppContext(null) }
    assertEquals(listOf(false, "unknown", "react_context_unavailable"), capabilities(withoutContext))
  }

  @Test
  fun reportsVisionCapabilities() {
    start()
    assertEquals(true, (host.module("DreyVision").callAsync("getCapabilitiesAsync") as Map<*, *>)["available"])
  }

  @Test
  fun segmentsAPhotoIntoAMask() {
    start()
    val photo = File(activity.cacheDir, "photo.png")
    // A 4×2 image whose first column is white and the rest black: 2 of 8 pixels are white.
    val pixels = IntArray(8) { if (it % 4 < 1) Color.WHITE else Color.BLACK }
    photo.outputStream().use { Bitmap.createBitmap(pixels, 4, 2, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
    val vision = host.module("DreyVision")
    val result = vision.callAsync("segmentPersonAsync", Uri.fromFile(photo).toString()) as Map<*, *>
    val mask = File(Uri.parse(result["uri"] as String).path!!)
    assertEquals(File(activity.cacheDir, "drey-person-masks"), mask.parentFile)
    val decoded = BitmapFactory.decodeFile(mask.path)
    assertEquals(listOf(4, 2, 4, 2), listOf(decoded.width, decoded.height, result["width"], result["height"]))
    assertEquals(listOf(Color.WHITE, Color.BLACK), listOf(decoded.getPixel(0, 1), decoded.getPixel(1, 1)))
    // With the stub, each pixel's confidence is its brightness, so both values are 2/8 = 0.25.
    assertEquals(listOf(0.25, 0.25), listOf(result["foregroundRatio"], result["meanConfidence"]))

    // Non-file URIs are rejected with a coded error.
    val error = assertThrows(CodedException::class.java) { vision.callAsync("segmentPersonAsync", "http://example.com/a.png") }
    assertEquals("unsupported_photo_uri", error.message)
  }

  @Test
  fun startsTheArViewOnlyWithCameraAndArCore() {
    startView(camera = false)
    assertEquals("camera_permission_required", awaitEvent()["reason"])
    startView(arCore = false)
    assertEquals("unavailable_device_not_compatible_exception", awaitEvent()["reason"])

    startView()
    // Tracking with no anchor yet gives medium confidence.
    assertEquals(listOf("markerless", "none", "medium"), awaitEvent().run { listOf(get("trackingMode"), get("anchorState"), get("confidence")) })
  }

  @Test
  fun aTapAnchorsThePictureAndResetDropsIt() {
    val view = startView()
    val surface = view.getChildAt(0)
    awaitEvent()
    // A tap low on the screen aims the stub's ray downward, so it hits the floor; a tap above the
    // middle would hit nothing.
    touch(surface, MotionEvent.ACTION_DOWN, surface.width / 2f, surface.height * 0.9f)
    touch(surface, MotionEvent.ACTION_UP, surface.width / 2f, surface.height * 0.9f)
    assertEquals("high", awaitEvent { it["anchorState"] == "tracking" }["confidence"])

    // Changing resetToken drops the anchor.
    host.module("DreyAR").setProp(view, "resetToken", 1)
    assertEquals("medium", awaitEvent { it["anchorState"] == "none" }["confidence"])
  }

  @Test
  fun aPinchScalesAndPropsAreClamped() {
    val view = startView()
    val surface = view.getChildAt(0)
    touch(surface, MotionEvent.ACTION_DOWN, 100f, 200f)
    touch(surface, MotionEvent.ACTION_POINTER_2_DOWN, 100f, 200f, 200f, 200f)
    touch(surface, MotionEvent.ACTION_MOVE, 100f, 200f, 300f, 200f)
    touch(surface, MotionEvent.ACTION_MOVE, 100f, 200f, 400f, 200f)
    // The finger spans are 100, 200 and 300 px; the expected 1.5 is 300/200.
    assertEquals(1.5, awaitEvent { it["scale"] != 1.0 }["scale"] as Double, 1e-3)

    // 0.1 is below the allowed range; the test expects the event to report 0.2.
    host.module("DreyAR").setProp(view, "opacity", 0.1f)
    awaitEvent { it["opacity"] == 0.2f.toDouble() }
  }

  @Test
  fun trackingModeIsManualOrMarkerless() {
    val view = startView()
    val ar = host.module("DreyAR")
    ar.setProp(view, "trackingMode", "manual")
    assertEquals("high", awaitEvent { it["trackingMode"] == "manual" }["confidence"])
    // An unknown mode falls back to markerless.
    ar.setProp(view, "trackingMode", "sideways")
    awaitEvent { it["trackingMode"] == "markerless" }
  }

  @Test
  fun capturesTheNextFrameAsAPng() {
    val view = startView()
    awaitEvent()
    val uri = host.module("DreyAR").callViewAsync(view, "captureAsync") as String
    val capture = BitmapFactory.decodeFile(Uri.parse(uri).path)
    // The PNG has the view's size, one pixel per surface pixel.
    assertEquals(listOf(view.width, view.height), listOf(capture.width, capture.height))
  }

  @Test
  fun pausingStopsTheEventsAndResumingBringsThemBack() {
    val view = startView()
    awaitEvent()
    // Detaching and reattaching the view must keep it working.
    activity.setContentView(View(activity))
    activity.setContentView(view)
    controller.pause()
    host.module("DreyAR").setProp(view, "rotationDegrees", 45f)
    // While paused, the changed prop must produce no event within the wait.
    assertThrows(AssertionError::class.java) { awaitEvent { it["rotationDegrees"] == 45.0 } }
    controller.resume()
    awaitEvent { it["rotationDegrees"] == 45.0 }
  }
}
