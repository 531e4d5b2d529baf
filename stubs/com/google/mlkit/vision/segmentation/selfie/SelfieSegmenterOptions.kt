// Stand-in for ML Kit's SelfieSegmenterOptions; see ../Segmentation.kt.
package com.google.mlkit.vision.segmentation.selfie

class SelfieSegmenterOptions private constructor(val detectorMode: Int) {
  class Builder {
    private var detectorMode = SINGLE_IMAGE_MODE

    fun setDetectorMode(mode: Int) = apply { detectorMode = mode }

    fun build() = SelfieSegmenterOptions(detectorMode)
  }

  companion object {
    const val SINGLE_IMAGE_MODE = 2
  }
}
