// Stand-in for ML Kit's selfie segmentation (com.google.mlkit:segmentation-selfie is not served
// here): with no model to run, each pixel's confidence is its brightness, 0 for black to 1 for white.
package com.google.mlkit.vision.segmentation

import android.graphics.Color
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.segmentation.selfie.SelfieSegmenterOptions
import java.io.Closeable
import java.nio.ByteBuffer
import java.nio.ByteOrder

class SegmentationMask(val buffer: ByteBuffer, val width: Int, val height: Int)

class Segmenter internal constructor() : Closeable {
  fun process(image: InputImage): Task<SegmentationMask> {
    val bitmap = image.bitmap
    val pixels = IntArray(bitmap.width * bitmap.height)
    bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
    val buffer = ByteBuffer.allocateDirect(pixels.size * Float.SIZE_BYTES).order(ByteOrder.nativeOrder())
    for (pixel in pixels) {
      buffer.putFloat((Color.red(pixel) + Color.green(pixel) + Color.blue(pixel)) / 765f)
    }
    return Tasks.forResult(SegmentationMask(buffer, bitmap.width, bitmap.height))
  }

  override fun close() {}
}

object Segmentation {
  fun getClient(options: SelfieSegmenterOptions) = Segmenter()
}
