/*
 * Renders each GL frame in a fixed order: the ARCore camera image as a full-screen quad, then,
 * when a picture is loaded and can be placed, the picture as a blended quad. That quad is either
 * pinned in screen space (manual mode) or laid on a plane anchor picked by a tap. Setters called
 * on the UI thread write volatile fields that onDrawFrame reads. Texture loading, tap hit-tests
 * and captures wait for the next onDrawFrame, so they run in the surface's GL context. Each frame
 * ends with a state map that emitState throttles before passing it to onEvent.
 */
package studio.renvoria.ar

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.opengl.GLES11Ext
import android.opengl.GLES20.*
import android.opengl.GLSurfaceView
import android.opengl.GLUtils
import android.opengl.Matrix
import android.view.WindowManager
import com.google.ar.core.Anchor
import com.google.ar.core.Coordinates2d
import com.google.ar.core.Plane
import com.google.ar.core.Session
import com.google.ar.core.TrackingState
import java.io.File
import java.io.FileOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.UUID
import javax.microedition.khronos.egl.EGLConfig
import javax.microedition.khronos.opengles.GL10

/**
 * Draws the camera image with the picture laid over it, and reports the tracking state.
 */
class DreyARRenderer(
  private val context: Context,
  private val onEvent: (Map<String, Any?>) -> Unit,
) : GLSurfaceView.Renderer {

  @Volatile private var session: Session? = null
  @Volatile private var opacity = 0.78f
  @Volatile private var scale = 1f
  @Volatile private var rotationDegrees = 0f
  @Volatile private var trackingMode = "markerless"
  @Volatile private var manualX = 0f
  @Volatile private var manualY = 0f
  /**
   * Holds only the latest tap; a second tap before the next frame replaces the first.
   */
  @Volatile private var pendingTap: FloatArray? = null
  private var anchor: Anchor? = null
  private var boundSession: Session? = null
  private var width = 0
  private var height = 0
  private var cameraProgram = 0
  private var overlayProgram = 0
  private var cameraTexture = 0
  private var overlayTexture = 0
  private var overlayUri: Uri? = null
  /**
   * onSurfaceCreated sets this to false, so the first frame always runs loadOverlay.
   */
  private var overlayLoaded = true
  private var overlayAspect = 1f
  private val captures = mutableListOf<(Result<String>) -> Unit>()
  private val cameraQuad = floatArrayOf(-1f, -1f, 1f, -1f, -1f, 1f, 1f, 1f)
  /**
   * Refilled every frame by transformCoordinates2d, because the mapping follows the display
   * geometry.
   */
  private val cameraTexCoords = FloatArray(8)
  /**
   * The V axis is flipped, so the bottom-left vertex samples row 1: bitmap rows are uploaded top
   * row first.
   */
  private val overlayTexCoords = floatArrayOf(0f, 1f, 1f, 1f, 0f, 0f, 1f, 0f)
  private val identity = FloatArray(16).also { Matrix.setIdentityM(it, 0) }
  private val model = FloatArray(16)
  private val view = FloatArray(16)
  private val projection = FloatArray(16)
  private val viewModel = FloatArray(16)
  private val mvp = FloatArray(16)
  // Reused by every quad: positions, then texture coordinates.
  private val attributes = Array(2) { ByteBuffer.allocateDirect(32).order(ByteOrder.nativeOrder()).asFloatBuffer() }
  private var frames = 0
  private var fpsWindowStart = System.nanoTime()
  private var fps = 0.0
  private var lastState: Map<String, Any?>? = null
  private var lastEventAt = 0L

  // UI thread.
  fun setSession(value: Session?) { session = value }
  fun setOpacity(value: Float) { opacity = value }
  fun setScale(value: Float) { scale = value }
  fun setRotationDegrees(value: Float) { rotationDegrees = value }

  // Gestures are kept in the same ranges as the view's props.
  fun multiplyScale(factor: Float) {
    // For example, 2.5 × 1.5 = 3.75 is stored as 3.
    scale = (scale * factor).coerceIn(0.35f, 3f)
  }

  fun addRotationDegrees(delta: Float) {
    // Three full turns either way; for example, 1060 + 45 is stored as 1080.
    rotationDegrees = (rotationDegrees + delta).coerceIn(-1080f, 1080f)
  }

  fun setTrackingMode(value: String) { trackingMode = value }

  // An offset in normalized device units.
  fun moveManual(x: Float, y: Float) {
    manualX += x
    manualY += y
  }

  // View pixels; hit-tested on the next frame.
  fun queueTap(x: Float, y: Float) {
    pendingTap = floatArrayOf(x, y)
  }

  // GL thread from here on. The picture is loaded on the next frame, in the surface's GL context.
  fun setTextureUri(uri: Uri?) {
    overlayUri = uri
    overlayLoaded = false
  }

  private fun loadOverlay() {
    // Set first, so a picture that cannot be read is tried once rather than on every frame.
    overlayLoaded = true
    if (overlayTexture != 0) glDeleteTextures(1, intArrayOf(overlayTexture), 0)
    overlayTexture = 0
    // A picture that can't be read leaves no overlay.
    val bitmap = overlayUri?.let { runCatching { context.contentResolver.openInputStream(it)?.use(BitmapFactory::decodeStream) }.getOrNull() } ?: return
    // createTexture leaves the new texture bound, which is why texImage2D below uploads into it.
    overlayTexture = createTexture(GL_TEXTURE_2D)
    GLUtils.texImage2D(GL_TEXTURE_2D, 0, bitmap, 0)
    // For example, a 1200×800 bitmap gives 1.5, which drawSession later uses to divide the quad's
    // half-width.
    overlayAspect = bitmap.width.toFloat() / bitmap.height
    bitmap.recycle()
  }

  fun resetAnchor() {
    // Dropping the anchor sends the next state event with anchorState none, and clears any manual
    // offset too.
    anchor?.detach()
    anchor = null
    manualX = 0f
    manualY = 0f
  }

  fun requestCapture(callback: (Result<String>) -> Unit) {
    captures += callback
  }

  override fun onSurfaceCreated(gl: GL10?, config: EGLConfig?) {
    cameraTexture = createTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES)
    cameraProgram = createProgram(CAMERA_FRAGMENT_SHADER)
    overlayProgram = createProgram(OVERLAY_FRAGMENT_SHADER)
    // A new GL context makes the old texture names invalid, so the overlay id is dropped without a
    // delete call and the picture is reloaded on the next frame.
    overlayTexture = 0
    overlayLoaded = false
  }

  override fun onSurfaceChanged(gl: GL10?, width: Int, height: Int) {
    glViewport(0, 0, width, height)
    this.width = width
    this.height = height
    // Forces drawSession to pass the new size to the session through setDisplayGeometry.
    boundSession = null
  }

  override fun onDrawFrame(gl: GL10?) {
    glClear(GL_COLOR_BUFFER_BIT or GL_DEPTH_BUFFER_BIT)
    // The overlay loads before drawing, and the capture runs after it, so glReadPixels sees the
    // frame just drawn.
    if (!overlayLoaded) loadOverlay()
    session?.let(::drawSession)
    if (captures.isNotEmpty()) capture()
  }

  private fun drawSession(session: Session) {
    // The camera texture and display geometry are sent only when the session changes or the
    // surface is resized.
    if (boundSession !== session) {
      session.setCameraTextureName(cameraTexture)
      @Suppress("DEPRECATION")
      val rotation = (context.getSystemService(Context.WINDOW_SERVICE) as WindowManager).defaultDisplay.rotation
      session.setDisplayGeometry(rotation, width, height)
      boundSession = session
    }
    val frame = session.update()
    val camera = frame.camera
    frame.transformCoordinates2d(
      Coordinates2d.OPENGL_NORMALIZED_DEVICE_COORDINATES,
      cameraQuad,
      Coordinates2d.TEXTURE_NORMALIZED,
      cameraTexCoords,
    )
    // The quad is already in device coordinates, so it is drawn with the identity matrix at full
    // opacity.
    drawQuad(cameraProgram, GLES11Ext.GL_TEXTURE_EXTERNAL_OES, cameraTexture, cameraQuad, cameraTexCoords, identity, 1f)

    val manual = trackingMode == "manual"
    val tracking = camera.trackingState
    val tap = pendingTap
    // The tap is used up even when no hit test is made (manual mode or not tracking), so it is
    // never retried later.
    pendingTap = null
    if (!manual && tap != null && tracking == TrackingState.TRACKING) {
      // The first plane hit under the finger replaces any earlier anchor.
      frame.hitTest(tap[0], tap[1]).firstOrNull { it.trackable is Plane }?.let { hit ->
        anchor?.detach()
        anchor = hit.createAnchor()
      }
    }

    // An anchor that is paused or stopped is kept, but the picture is not drawn on it.
    val held = anchor?.takeIf { it.trackingState == TrackingState.TRACKING }
    if (overlayTexture != 0 && (manual || held != null)) {
      // The quad has the picture's aspect: 1 unit wide.
      val halfWidth = 0.5f * scale
      // With scale 1 and aspect 1.5, the quad spans ±0.5 by ±0.333.
      val halfHeight = halfWidth / overlayAspect
      val quad = floatArrayOf(-halfWidth, -halfHeight, halfWidth, -halfHeight, -halfWidth, halfHeight, halfWidth, halfHeight)
      if (manual) {
        // Screen space: the offset, then the surface's aspect, so the picture is not stretched.
        Matrix.setIdentityM(mvp, 0)
        Matrix.translateM(mvp, 0, manualX, manualY, 0f)
        // The width is clamped to at least 1 so there is no division by zero before
        // onSurfaceChanged. Because GL applies these transforms in reverse order, the picture is
        // rotated first and then squashed on x (0.5625 on a 1080×1920 surface), so it stays square
        // on screen. The offset comes last and is not scaled.
        Matrix.scaleM(mvp, 0, height.toFloat() / width.coerceAtLeast(1), 1f, 1f)
        Matrix.rotateM(mvp, 0, rotationDegrees, 0f, 0f, 1f)
      } else {
        // Laid flat on the plane at the anchor, turned about the plane's normal.
        held!!.pose.toMatrix(model, 0)
        Matrix.rotateM(model, 0, rotationDegrees, 0f, 1f, 0f)
        // Applied to vertices before the Y turn: the quad's +Y (the top of the picture) goes to
        // -Z, laying it in the plane's XZ plane.
        Matrix.rotateM(model, 0, -90f, 1f, 0f, 0f)
        camera.getViewMatrix(view, 0)
        // Near and far clip planes, in metres.
        camera.getProjectionMatrix(projection, 0, 0.1f, 100f)
        Matrix.multiplyMM(viewModel, 0, view, 0, model, 0)
        Matrix.multiplyMM(mvp, 0, projection, 0, viewModel, 0)
      }
      // Blending is on only for the overlay; the camera quad is drawn opaque.
      glEnable(GL_BLEND)
      glBlendFunc(GL_SRC_ALPHA, GL_ONE_MINUS_SRC_ALPHA)
      drawQuad(overlayProgram, GL_TEXTURE_2D, overlayTexture, quad, overlayTexCoords, mvp, opacity)
      glDisable(GL_BLEND)
    }

    frames += 1
    val elapsed = (System.nanoTime() - fpsWindowStart) / 1e9
    // The rate is counted over windows of at least one second; for example, 45 frames over 1.02 s
    // gives about 44.1.
    if (elapsed >= 1.0) {
      fps = frames / elapsed
      frames = 0
      fpsWindowStart = System.nanoTime()
    }
    emitState(
      mapOf(
        "confidence" to when {
          // High means the picture can be placed (manual mode or a tracked anchor), whether or not
          // a picture is loaded.
          tracking == TrackingState.TRACKING && (manual || held != null) -> "high"
          tracking == TrackingState.TRACKING -> "medium"
          tracking == TrackingState.PAUSED -> "low"
          else -> "lost"
        },
        "trackingMode" to trackingMode,
        "anchorState" to (anchor?.trackingState?.name?.lowercase() ?: "none"),
        "fps" to fps,
        "reason" to if (tracking == TrackingState.TRACKING) null else camera.trackingFailureReason.name.lowercase(),
        "scale" to scale.toDouble(),
        "rotationDegrees" to rotationDegrees.toDouble(),
        "opacity" to opacity.toDouble(),
      ),
    )
  }

  // Sent when anything but fps changed since the last event, and at least once a second.
  private fun emitState(state: Map<String, Any?>) {
    val now = System.nanoTime()
    // A change in fps alone never triggers an event; it only rides along with other changes or the
    // once-a-second send.
    val comparable = state - "fps"
    // The first call always sends, because lastState starts null and cannot equal a map.
    if (comparable == lastState && now - lastEventAt < 1_000_000_000L) return
    lastState = comparable
    lastEventAt = now
    onEvent(state)
  }

  private fun capture() {
    // Copied and cleared first, so every request pending now gets this frame's result, and later
    // requests wait for the next frame.
    val callbacks = captures.toList()
    captures.clear()
    // Any failure, including a failed encode, is delivered as a failed Result to every callback.
    val result = runCatching {
      // Four bytes per pixel, for RGBA at 8 bits each.
      val pixels = ByteBuffer.allocateDirect(width * height * 4).order(ByteOrder.nativeOrder())
      glReadPixels(0, 0, width, height, GL_RGBA, GL_UNSIGNED_BYTE, pixels)
      val raw = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
      raw.copyPixelsFromBuffer(pixels)
      // GL rows start at the bottom.
      val flip = android.graphics.Matrix().apply { preScale(1f, -1f) }
      val bitmap = Bitmap.createBitmap(raw, 0, 0, width, height, flip, false)
      val directory = File(context.cacheDir, "drey-ar-captures").apply { mkdirs() }
      val output = File(directory, "${UUID.randomUUID()}.png")
      FileOutputStream(output).use { stream ->
        if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream)) throw IllegalStateException("capture_encode_failed")
      }
      raw.recycle()
      bitmap.recycle()
      Uri.fromFile(output).toString()
    }
    callbacks.forEach { it(result) }
  }

  /**
   * Uniform locations are looked up on every call. The camera program has no u_Opacity, so its
   * location is -1, and GL ignores uniform calls at -1.
   */
  private fun drawQuad(program: Int, target: Int, texture: Int, quad: FloatArray, texCoords: FloatArray, matrix: FloatArray, alpha: Float) {
    glUseProgram(program)
    glBindTexture(target, texture)
    glUniformMatrix4fv(glGetUniformLocation(program, "u_Mvp"), 1, false, matrix, 0)
    glUniform1f(glGetUniformLocation(program, "u_Opacity"), alpha)
    // Each buffer holds exactly 8 floats, one quad. put moves the position to the end, so
    // position(0) rewinds it before GL reads it.
    glVertexAttribPointer(0, 2, GL_FLOAT, false, 0, attributes[0].put(quad).position(0))
    glVertexAttribPointer(1, 2, GL_FLOAT, false, 0, attributes[1].put(texCoords).position(0))
    glEnableVertexAttribArray(0)
    glEnableVertexAttribArray(1)
    glDrawArrays(GL_TRIANGLE_STRIP, 0, 4)
  }

  /**
   * Linear filtering with edge clamping; the texture is still bound on return.
   */
  private fun createTexture(target: Int): Int {
    val ids = IntArray(1)
    glGenTextures(1, ids, 0)
    glBindTexture(target, ids[0])
    glTexParameteri(target, GL_TEXTURE_MIN_FILTER, GL_LINEAR)
    glTexParameteri(target, GL_TEXTURE_MAG_FILTER, GL_LINEAR)
    glTexParameteri(target, GL_TEXTURE_WRAP_S, GL_CLAMP_TO_EDGE)
    glTexParameteri(target, GL_TEXTURE_WRAP_T, GL_CLAMP_TO_EDGE)
    return ids[0]
  }

  /**
   * Both programs share VERTEX_SHADER and differ only in the fragment shader.
   */
  private fun createProgram(fragmentSource: String): Int {
    val program = glCreateProgram()
    for ((type, source) in listOf(GL_VERTEX_SHADER to VERTEX_SHADER, GL_FRAGMENT_SHADER to fragmentSource)) {
      val shader = glCreateShader(type)
      glShaderSource(shader, source)
      glCompileShader(shader)
      glAttachShader(program, shader)
    }
    // Fixed attribute slots, so drawQuad needs no lookups.
    glBindAttribLocation(program, 0, "a_Position")
    glBindAttribLocation(program, 1, "a_TexCoord")
    glLinkProgram(program)
    return program
  }

  private companion object {
    /**
     * a_Position is fed two components per vertex, so GL fills in z = 0 and w = 1.
     */
    const val VERTEX_SHADER = "uniform mat4 u_Mvp; attribute vec4 a_Position; attribute vec2 a_TexCoord;\n" +
      "varying vec2 v_TexCoord; void main() { gl_Position = u_Mvp * a_Position; v_TexCoord = a_TexCoord; }"
    /**
     * The camera texture is an external OES texture, so it needs the extension and
     * samplerExternalOES.
     */
    const val CAMERA_FRAGMENT_SHADER = "#extension GL_OES_EGL_image_external : require\n" +
      "precision mediump float; varying vec2 v_TexCoord; uniform samplerExternalOES u_Texture;\n" +
      "void main() { gl_FragColor = texture2D(u_Texture, v_TexCoord); }"
    /**
     * Opacity scales only alpha; the result is combined through the SRC_ALPHA /
     * ONE_MINUS_SRC_ALPHA blend set before the draw.
     */
    const val OVERLAY_FRAGMENT_SHADER = "precision mediump float; varying vec2 v_TexCoord; uniform sampler2D u_Texture;\n" +
      "uniform float u_Opacity; void main() { vec4 color = texture2D(u_Texture, v_TexCoord);\n" +
      "gl_FragColor = vec4(color.rgb, color.a * u_Opacity); }"
  }
}
