// Stand-in for ARCore (com.google.ar.core), which needs a device with ARCore and a camera. It is one
// device: a camera held still at the origin, looking along -Z, over a level floor 1.5 m below.
package com.google.ar.core

import android.app.Activity
import android.content.Context
import android.opengl.Matrix
import com.google.ar.core.exceptions.UnavailableDeviceNotCompatibleException
import kotlin.math.tan

private const val FIELD_OF_VIEW_Y = 60f
private const val FLOOR_Y = -1.5f

object ArCoreApk {
  enum class Availability(val isSupported: Boolean) { SUPPORTED_INSTALLED(true), UNSUPPORTED_DEVICE_NOT_CAPABLE(false) }

  enum class InstallStatus { INSTALLED, INSTALL_REQUESTED }

  fun getInstance() = this

  fun checkAvailability(context: Context) =
    if (context.packageManager.hasSystemFeature("android.hardware.camera.ar")) Availability.SUPPORTED_INSTALLED
    else Availability.UNSUPPORTED_DEVICE_NOT_CAPABLE

  fun requestInstall(activity: Activity, userRequestedInstall: Boolean): InstallStatus {
    if (!checkAvailability(activity).isSupported) throw UnavailableDeviceNotCompatibleException()
    return InstallStatus.INSTALLED
  }
}

class Config(session: Session) {
  enum class PlaneFindingMode { HORIZONTAL_AND_VERTICAL }
  enum class LightEstimationMode { AMBIENT_INTENSITY }
  enum class DepthMode { DISABLED, AUTOMATIC }

  var planeFindingMode: PlaneFindingMode? = null
  var lightEstimationMode: LightEstimationMode? = null
  var depthMode = DepthMode.DISABLED
}

enum class TrackingState { TRACKING, PAUSED, STOPPED }

enum class TrackingFailureReason { NONE }

enum class Coordinates2d { OPENGL_NORMALIZED_DEVICE_COORDINATES, TEXTURE_NORMALIZED }

class Session(context: Context) {
  internal var width = 1
  internal var height = 1
  private var resumed = false

  fun isDepthModeSupported(mode: Config.DepthMode) = mode == Config.DepthMode.DISABLED

  /**
   * The config is ignored; ARCore would apply its plane-finding, light and depth modes.
   */
  fun configure(config: Config) {}

  /**
   * Nothing is ever written to the texture, unlike ARCore, which streams each camera frame into
   * it.
   */
  fun setCameraTextureName(textureId: Int) {}

  fun setDisplayGeometry(rotation: Int, width: Int, height: Int) {
    this.width = width
    this.height = height
  }

  fun resume() { resumed = true }

  fun pause() { resumed = false }

  fun close() {}

  /**
   * Never throws: a paused session gives a PAUSED camera, whereas ARCore's update throws
   * SessionPausedException.
   */
  fun update() = Frame(this, Camera(if (resumed) TrackingState.TRACKING else TrackingState.PAUSED, width.toFloat() / height))
}

class Camera internal constructor(val trackingState: TrackingState, internal val aspect: Float) {
  val trackingFailureReason = TrackingFailureReason.NONE

  fun getViewMatrix(viewMatrix: FloatArray, offset: Int) = Matrix.setIdentityM(viewMatrix, offset)

  fun getProjectionMatrix(projectionMatrix: FloatArray, offset: Int, near: Float, far: Float) =
    Matrix.perspectiveM(projectionMatrix, offset, FIELD_OF_VIEW_Y, aspect, near, far)

}

class Frame internal constructor(private val session: Session, val camera: Camera) {
  /** The ray through the pixel, cast onto the floor; a hit where it meets it. */
  fun hitTest(x: Float, y: Float): List<HitResult> {
    val tanY = tan(Math.toRadians(FIELD_OF_VIEW_Y / 2.0)).toFloat()
    val directionX = (2f * x / session.width - 1f) * tanY * camera.aspect
    val directionY = (1f - 2f * y / session.height) * tanY
    if (directionY >= 0f) return emptyList()
    val distance = FLOOR_Y / directionY
    return listOf(HitResult(Pose(directionX * distance, FLOOR_Y, -distance), Plane()))
  }

  /**
   * Both coordinate kinds and the display rotation are ignored, and the mapping is always NDC to
   * texture; ARCore honours all of them.
   */
  fun transformCoordinates2d(from: Coordinates2d, input: FloatArray, to: Coordinates2d, output: FloatArray) {
    for (i in input.indices step 2) {
      output[i] = (input[i] + 1f) / 2f
      output[i + 1] = (1f - input[i + 1]) / 2f
    }
  }
}

interface Trackable

class Plane internal constructor() : Trackable

class HitResult internal constructor(val hitPose: Pose, val trackable: Trackable) {
  fun createAnchor() = Anchor(hitPose)
}

class Anchor internal constructor(val pose: Pose) {
  @Volatile var trackingState = TrackingState.TRACKING
    private set

  fun detach() { trackingState = TrackingState.STOPPED }
}

class Pose(private val x: Float, private val y: Float, private val z: Float) {
  fun toMatrix(matrix: FloatArray, offset: Int) {
    Matrix.setIdentityM(matrix, offset)
    Matrix.translateM(matrix, offset, x, y, z)
  }
}
