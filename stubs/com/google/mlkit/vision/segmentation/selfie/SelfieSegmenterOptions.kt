// Stand-in for ML Kit's SelfieSegmenterOptions; see ../Segmentation.kt. It has one mode.
package com.google.mlkit.vision.segmentation.selfie

class SelfieSegmenterOptions private constructor() {
  class Builder {
    fun setDetectorMode(mode: Int) = this

    fun build() = SelfieSegmenterOptions()
  }

  companion object {
    const val SINGLE_IMAGE_MODE = 2
  }
}
