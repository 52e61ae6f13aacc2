// Stand-in for the GPUImage library (a GPU renderer, which can't run here): the filters that are
// not plain colour transforms. They keep the values they are given and leave colours as they are.
package com.gpuimage

import android.graphics.PointF

class GPUImageColorBalanceFilter : GPUImageFilter()
class GPUImageFalseColorFilter : GPUImageFilter()
class GPUImageLaplacianFilter : GPUImageFilter()
class GPUImageHazeFilter : GPUImageFilter()
class GPUImageSmoothToonFilter : GPUImageFilter()
class GPUImageToonFilter : GPUImageFilter()
class GPUImageSketchFilter : GPUImageFilter()
class GPUImageRGBDilationFilter : GPUImageFilter()
class GPUImageKuwaharaFilter : GPUImageFilter()
class GPUImageDilationFilter : GPUImageFilter()
class GPUImageCGAColorspaceFilter : GPUImageFilter()
class GPUImageBoxBlurFilter : GPUImageFilter()
class GPUImageGaussianBlurFilter : GPUImageFilter()
class GPUImageWeakPixelInclusionFilter : GPUImageFilter()
class GPUImageNonMaximumSuppressionFilter : GPUImageFilter()
class GPUImageEmbossFilter : GPUImageFilter()
class GPUImageSobelEdgeDetection : GPUImageFilter()
class GPUImageDirectionalSobelEdgeDetectionFilter : GPUImageFilter()

class GPUImageHueFilter(private val hue: Float) : GPUImageFilter()

class GPUImageGammaFilter(private val gamma: Float) : GPUImageFilter()

class GPUImageSharpenFilter : GPUImageFilter() {
    var sharpness: Float = 0f
}

class GPUImageVignetteFilter(
    private val center: PointF,
    private val color: FloatArray,
    private val start: Float,
    private val end: Float
) : GPUImageFilter()
