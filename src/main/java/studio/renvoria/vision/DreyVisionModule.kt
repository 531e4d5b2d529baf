/*
 * Exposes a native module with two async functions: one returns a fixed capability map, and the
 * other runs single-image selfie segmentation on a file or content URI. Segmentation waits for the
 * mask and turns each float confidence into a gray pixel through a smoothstep ramp. It then writes
 * the result as a PNG in the cache directory and returns that file's URI with the mask size and
 * two confidence statistics. Each call builds its own segmenter and closes it, so calls share no
 * state.
 */
package studio.renvoria.vision

import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.segmentation.Segmentation
import com.google.mlkit.vision.segmentation.selfie.SelfieSegmenterOptions
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import java.io.File
import java.io.FileOutputStream
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlin.math.roundToInt

class DreyVisionModule : Module() {

    override fun definition() = ModuleDefinition {
        Name("DreyVision")

        AsyncFunction("getCapabilitiesAsync") {
            mapOf(
                "available" to true,
                "engine" to "mlkit_selfie_beta6",
                "platform" to "android",
                "reason" to null,
            )
        }

        AsyncFunction("segmentPersonAsync") { photoUri: String ->
            val context = appContext.reactContext
                ?: throw IllegalStateException("react_context_unavailable")
            val uri = Uri.parse(photoUri)
            // Only file and content schemes pass. A URI with no scheme is rejected too, before any
            // image is loaded.
            if (uri.scheme !in setOf("file", "content")) {
                throw IllegalArgumentException("unsupported_photo_uri")
            }

            val options = SelfieSegmenterOptions.Builder()
                .setDetectorMode(SelfieSegmenterOptions.SINGLE_IMAGE_MODE)
                .build()
            val segmenter = Segmentation.getClient(options)
            // Tasks.await blocks this thread and throws if the task fails or 20 seconds pass; use
            // closes the client on both paths.
            segmenter.use { client ->
                val mask = Tasks.await(
                    client.process(InputImage.fromFilePath(context, uri)),
                    20,
                    TimeUnit.SECONDS,
                )
                val width = mask.width
                val height = mask.height
                if (width < 1 || height < 1) throw IllegalStateException("empty_segmentation_mask")
                // This rewind makes reading start at the buffer's first float whatever its current
                // position is.
                mask.buffer.rewind()

                // Turn per-pixel confidences into a softened grayscale mask
                val maskPixels = IntArray(width * height)
                var confidenceSum = 0.0
                var foregroundPixels = 0
                var index = 0
                // The loop stops early if the buffer holds fewer than width*height floats, and the
                // check after it turns that into an error rather than a partly black mask.
                while (index < maskPixels.size && mask.buffer.remaining() >= Float.SIZE_BYTES) {
                    val confidence = mask.buffer.float.coerceIn(0f, 1f)
                    // Confidence at or below 0.18 gives 0 and at or above 0.78 gives 255. For
                    // example, 0.48 gives t=0.5, and smoothstep(0.5)=0.5 becomes 127.5, which
                    // rounds to 128.
                    val visible = (smoothstep(0.18f, 0.78f, confidence) * 255f).roundToInt()
                    maskPixels[index] = Color.rgb(visible, visible, visible)
                    confidenceSum += confidence.toDouble()
                    // The foreground count uses the clamped raw confidence, not the softened gray
                    // value.
                    if (confidence >= 0.5f) foregroundPixels += 1
                    index += 1
                }
                if (index != maskPixels.size) throw IllegalStateException("incomplete_segmentation_mask")

                val bitmap = Bitmap.createBitmap(maskPixels, width, height, Bitmap.Config.ARGB_8888)
                val directory = File(context.cacheDir, "drey-person-masks").apply { mkdirs() }
                // A random file name keeps concurrent calls from overwriting each other's masks.
                val output = File(directory, "${UUID.randomUUID()}.png")
                FileOutputStream(output).use { stream ->
                    if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream)) {
                        throw IllegalStateException("mask_encode_failed")
                    }
                }
                bitmap.recycle()

                // Both statistics divide by the full pixel count, which the earlier checks keep at
                // 1 or more.
                val pixelCount = (width * height).toDouble()
                mapOf(
                    "engine" to "mlkit_selfie_beta6",
                    "foregroundRatio" to foregroundPixels / pixelCount,
                    "height" to height,
                    "meanConfidence" to confidenceSum / pixelCount,
                    "uri" to Uri.fromFile(output).toString(),
                    "width" to width,
                )
            }
        }
    }

    /**
     * The ramp is 3t²-2t³, with t clamped to 0..1; edgeStart and edgeEnd must differ, or the
     * division gives NaN or infinity.
     */
    private fun smoothstep(edgeStart: Float, edgeEnd: Float, value: Float): Float {
        val t = ((value - edgeStart) / (edgeEnd - edgeStart)).coerceIn(0f, 1f)
        return t * t * (3f - 2f * t)
    }
}
