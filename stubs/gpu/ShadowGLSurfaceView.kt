// Stand-in for the GPU's render thread, which Robolectric lacks: this shadow (robolectric.properties)
// runs the renderer on a thread of its own: queued events in order and, while resumed, about 30
// frames a second (a pause waits for the frame), with Robolectric's no-op GL calls. It ends once the
// view has been detached.
package gpu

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
    var attached = false
    var size: Pair<Int, Int>? = null
    while (!attached || view.isAttachedToWindow) {
      attached = attached || view.isAttachedToWindow
      while (true) (events.poll() ?: break).run()
      synchronized(this) {
        if (resumed && attached) {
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
