/*
 * Hosts an ARCore camera view inside an Expo view, drawing through a GLSurfaceView whose renderer
 * owns the session and the model. Property setters clamp their values and pass them to the
 * renderer. Texture, anchor and capture calls are queued onto the GL thread. Touch input becomes
 * pinch scale, two-finger rotation, manual drag or a placement tap. The session is created once in
 * startIfPossible and resumed or paused by window attachment and lifecycle callbacks. The resumed
 * flag keeps resume and pause from running twice. Failures are reported as a fixed "lost" state
 * with a reason string.
 */
package studio.renvoria.ar

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.PixelFormat
import android.net.Uri
import android.opengl.GLSurfaceView
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.widget.LinearLayout
import androidx.core.content.ContextCompat
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import com.google.ar.core.ArCoreApk
import com.google.ar.core.Config
import com.google.ar.core.Session
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.viewevent.EventDispatcher
import expo.modules.kotlin.views.ExpoView
import java.util.concurrent.Executors
import kotlin.math.atan2
import kotlin.math.hypot

class DreyARView(
  context: Context,
  appContext: AppContext,
) : ExpoView(context, appContext), DefaultLifecycleObserver {

  private val onTrackingStateChange by EventDispatcher<Map<String, Any?>>()
  private val surface = GLSurfaceView(context)
  /**
   * Renderer events are re-posted to this view's message queue before they are dispatched to JS.
   */
  private val renderer = DreyARRenderer(context) { event ->
    post { onTrackingStateChange(event) }
  }
  private val scaleDetector: ScaleGestureDetector
  private var session: Session? = null
  private var textureUri: String? = null
  private var trackingMode: String = "markerless"
  private var installRequested = false
  private var resumed = false
  private var lastTouchX = 0f
  private var lastTouchY = 0f
  private var touchMoved = false
  /**
   * Null means there is no baseline angle yet, so the first two-finger move only records the
   * angle.
   */
  private var lastRotationAngle: Float? = null

  init {
    scaleDetector = ScaleGestureDetector(
      context,
      object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
        override fun onScale(detector: ScaleGestureDetector): Boolean {
          renderer.multiplyScale(detector.scaleFactor)
          touchMoved = true
          return true
        }
      },
    )
    surface.setEGLContextClientVersion(2)
    // The surface uses an RGBA8888 color buffer, a 16-bit depth buffer and no stencil, and it is
    // transparent, so unrendered pixels show what lies behind the view.
    surface.setEGLConfigChooser(8, 8, 8, 8, 16, 0)
    surface.holder.setFormat(PixelFormat.TRANSPARENT)
    surface.setRenderer(renderer)
    surface.renderMode = GLSurfaceView.RENDERMODE_CONTINUOUSLY
    surface.setOnTouchListener { _, event ->
      scaleDetector.onTouchEvent(event)
      when (event.actionMasked) {
        MotionEvent.ACTION_DOWN -> {
          lastTouchX = event.x
          lastTouchY = event.y
          lastRotationAngle = null
          touchMoved = false
        }
        MotionEvent.ACTION_POINTER_DOWN -> {
          lastRotationAngle = rotationAngle(event)
        }
        MotionEvent.ACTION_MOVE -> {
          if (event.pointerCount >= 2) {
            val angle = rotationAngle(event)
            val previous = lastRotationAngle
            if (previous != null) {
              // The delta is wrapped so that crossing ±180° does not spin the model. For example,
              // with previous at 170 and angle at -170, the raw delta of -340 becomes +20.
              renderer.addRotationDegrees(normalizeRotationDelta(angle - previous))
            }
            lastRotationAngle = angle
            touchMoved = true
          } else if (trackingMode == "manual") {
            val dx = event.x - lastTouchX
            val dy = event.y - lastTouchY
            // A move counts only if it is longer than 1 px. Pixels are scaled so that a full-width
            // drag gives 2 units, and 250 px on a 1000 px wide view gives 0.5. Y is negated
            // because screen y grows downward, and coerceAtLeast(1) avoids dividing by zero before
            // layout.
            if (hypot(dx, dy) > 1f) {
              renderer.moveManual(
                x = (dx / surface.width.coerceAtLeast(1)) * 2f,
                y = -(dy / surface.height.coerceAtLeast(1)) * 2f,
              )
              touchMoved = true
            }
          }
          lastTouchX = event.x
          lastTouchY = event.y
        }
        MotionEvent.ACTION_UP -> {
          // Placement taps happen only in markerless mode and only when no drag, pinch or rotation
          // took place since ACTION_DOWN.
          if (!touchMoved && trackingMode == "markerless") {
            renderer.queueTap(event.x, event.y)
          }
          lastRotationAngle = null
        }
        MotionEvent.ACTION_CANCEL -> {
          lastRotationAngle = null
        }
      }
      true
    }
    addView(surface, LinearLayout.LayoutParams(
      LinearLayout.LayoutParams.MATCH_PARENT,
      LinearLayout.LayoutParams.MATCH_PARENT,
    ))
    (context as? LifecycleOwner)?.lifecycle?.addObserver(this)
  }

  fun setTextureUri(value: String?) {
    // An unchanged URI is ignored, so the texture is not reloaded on repeated prop updates.
    if (textureUri == value) return
    textureUri = value
    surface.queueEvent { renderer.setTextureUri(value?.let(Uri::parse)) }
  }

  fun setOpacity(value: Float) {
    renderer.setOpacity(value.coerceIn(0.2f, 1f))
  }

  fun setScale(value: Float) {
    renderer.setScale(value.coerceIn(0.35f, 3f))
  }

  fun setRotationDegrees(value: Float) {
    renderer.setRotationDegrees(value.coerceIn(-1080f, 1080f))
  }

  fun setTrackingMode(value: String) {
    // Any value other than "manual" falls back to markerless.
    trackingMode = if (value == "manual") "manual" else "markerless"
    renderer.setTrackingMode(trackingMode)
  }

  fun resetAnchor() {
    surface.queueEvent { renderer.resetAnchor() }
  }

  fun captureAsync(callback: (Result<String>) -> Unit) {
    surface.queueEvent { renderer.requestCapture(callback) }
  }

  override fun onAttachedToWindow() {
    super.onAttachedToWindow()
    (context as? LifecycleOwner)?.lifecycle?.addObserver(this)
    startIfPossible()
  }

  override fun onDetachedFromWindow() {
    pauseSession()
    (context as? LifecycleOwner)?.lifecycle?.removeObserver(this)
    // The session is first cleared here and detached from the renderer. It is then closed on a
    // one-shot executor, so this thread does not wait on close.
    val owned = session
    session = null
    renderer.setSession(null)
    owned?.let { ownedSession -> Executors.newSingleThreadExecutor().apply { execute { ownedSession.close() }; shutdown() } }
    super.onDetachedFromWindow()
  }

  override fun onResume(owner: LifecycleOwner) {
    startIfPossible()
  }

  override fun onPause(owner: LifecycleOwner) {
    pauseSession()
  }

  private fun startIfPossible() {
    // The method is reached from both attachment and onResume, and this guard keeps an already
    // resumed session from being resumed again.
    if (!isAttachedToWindow || resumed) return
    val permission = ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA)
    if (permission != PackageManager.PERMISSION_GRANTED) {
      emitUnavailable("camera_permission_required")
      return
    }
    val activity = appContext.currentActivity
    if (activity == null) {
      emitUnavailable("activity_unavailable")
      return
    }
    try {
      // The user is prompted to install only on the first attempt. After INSTALL_REQUESTED the
      // view reports unavailability and stops, and the next attempt passes false.
      when (ArCoreApk.getInstance().requestInstall(activity, !installRequested)) {
        ArCoreApk.InstallStatus.INSTALL_REQUESTED -> {
          installRequested = true
          emitUnavailable("arcore_install_requested")
          return
        }
        else -> Unit
      }
      // The session is created and configured only once and then reused across pause and resume
      // cycles. Depth is enabled only when the device supports automatic depth.
      val activeSession = session ?: Session(context).also { created ->
        val config = Config(created).apply {
          planeFindingMode = Config.PlaneFindingMode.HORIZONTAL_AND_VERTICAL
          lightEstimationMode = Config.LightEstimationMode.AMBIENT_INTENSITY
          depthMode = if (created.isDepthModeSupported(Config.DepthMode.AUTOMATIC)) {
            Config.DepthMode.AUTOMATIC
          } else {
            Config.DepthMode.DISABLED
          }
        }
        created.configure(config)
        session = created
        renderer.setSession(created)
      }
      activeSession.resume()
      surface.onResume()
      resumed = true
    } catch (error: Exception) {
      // Reports the exception class name in snake_case as the reason.
      emitUnavailable(error.javaClass.simpleName.replace(Regex("([a-z])([A-Z])"), "$1_$2").lowercase())
    }
  }

  private fun pauseSession() {
    if (!resumed) return
    // The GL surface is paused before the session. A failure while pausing is ignored, and resumed
    // is still cleared, so a later startIfPossible can retry.
    surface.onPause()
    try {
      session?.pause()
    } catch (_: Exception) {
    }
    resumed = false
  }

  private fun emitUnavailable(reason: String) {
    // The reason is the only field that varies, and every other field is a fixed fallback state.
    onTrackingStateChange(
      mapOf(
        "confidence" to "lost",
        "trackingMode" to "manual",
        "anchorState" to "none",
        "fps" to 0.0,
        "reason" to reason,
        "scale" to 1.0,
        "rotationDegrees" to 0.0,
        "opacity" to 0.78,
      ),
    )
  }

  private fun rotationAngle(event: MotionEvent): Float {
    if (event.pointerCount < 2) return 0f
    // The result is the direction in degrees, in the range (-180, 180], of the line from pointer 0
    // to pointer 1. It is 0 when fewer than two pointers are down.
    return Math.toDegrees(
      atan2((event.getY(1) - event.getY(0)).toDouble(), (event.getX(1) - event.getX(0)).toDouble()),
    ).toFloat()
  }

  // Wraps an angle delta into the range [-180, 180].
  private fun normalizeRotationDelta(value: Float): Float {
    var next = value
    while (next > 180f) {
      next -= 360f
    }
    while (next < -180f) {
      next += 360f
    }
    return next
  }
}
