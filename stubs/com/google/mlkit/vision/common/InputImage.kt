// Stand-in for ML Kit's InputImage (com.google.mlkit:segmentation-selfie is not served here).
package com.google.mlkit.vision.common

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import java.io.IOException

/**
 * Keeps the bitmap as decoded, without ML Kit's EXIF rotation.
 */
class InputImage private constructor(val bitmap: Bitmap) {
  companion object {
    fun fromFilePath(context: Context, uri: Uri): InputImage {
      val bitmap = context.contentResolver.openInputStream(uri)?.use(BitmapFactory::decodeStream)
      return InputImage(bitmap ?: throw IOException("cannot decode $uri"))
    }
  }
}
