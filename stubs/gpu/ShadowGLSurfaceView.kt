// Stand-in for the GPU's render thread: under Robolectric a GLSurfaceView gets no surface and never
// draws. This shadow (listed in robolectric.properties) runs the renderer on a thread of its own, as
// the render thread does: queued events in order and, while resumed, about 30 frames a second. GL
// calls are Robolectric's no-ops. The thread ends once the view has been detached.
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
    thread(isDaemon = true, name = "GLThread") { render(renderer) }
  }

  @Implementation
  protected fun setRenderMode(renderMode: Int) {}

  @Implementation
  protected fun queueEvent(event: Runnable) {
    events += event
  }

  @Implementation
  protected fun onResume() {
    resumed = true
  }

  @Implementation
  protected fun onPause() {
    resumed = false
  }

  private fun render(renderer: GLSurfaceView.Renderer) {
    var attached = false
    var created = false
    var width = -1
    var height = -1
    while (!attached || view.isAttachedToWindow) {
      attached = attached || view.isAttachedToWindow
      while (true) (events.poll() ?: break).run()
      if (resumed && attached) {
        if (!created) renderer.onSurfaceCreated(null, null)
        created = true
        if (view.width != width || view.height != height) {
          width = view.width
          height = view.height
          renderer.onSurfaceChanged(null, width, height)
        }
        renderer.onDrawFrame(null)
      }
      Thread.sleep(33)
    }
  }
}
