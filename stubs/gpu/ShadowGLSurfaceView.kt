// Stand-in for the GPU's render thread, which Robolectric lacks: this shadow (robolectric.properties)
// runs the renderer on its own thread until the activity ends: queued events in order and, while
// resumed and attached, about 30 frames a second (a pause waits for the frame), with no-op GL calls.
package gpu

import android.app.Activity
import android.opengl.GLSurfaceView
import java.util.concurrent.ConcurrentLinkedQueue
import kotlin.concurrent.thread
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowSurfaceView

@Implements(GLSurfaceView::class)
class ShadowGLSurfaceView : ShadowSurfaceView() {
  @RealObject private lateinit var view: GLSurfaceView
  private val events = ConcurrentLinkedQueue<Runnable>()
  @Volatile private var resumed = false

  @Implementation
  protected fun setRenderer(renderer: GLSurfaceView.Renderer) {
    thread(isDaemon = true) { render(renderer) }
  }

  @Implementation protected fun setRenderMode(renderMode: Int) {}

  @Implementation protected fun queueEvent(event: Runnable) { events += event }

  @Implementation protected fun onResume() { resumed = true }

  @Implementation protected fun onPause() = synchronized(this) { resumed = false }

  private fun render(renderer: GLSurfaceView.Renderer) {
    var size: Pair<Int, Int>? = null
    while (!(view.context as Activity).isDestroyed) {
      while (true) (events.poll() ?: break).run()
      synchronized(this) {
        if (!view.isAttachedToWindow) size = null
        else if (resumed) {
          if (size == null) renderer.onSurfaceCreated(null, null)
          val now = view.width to view.height
          if (now != size) renderer.onSurfaceChanged(null, now.first, now.second)
          size = now
          renderer.onDrawFrame(null)
        }
      }
      Thread.sleep(33)
    }
  }
}
