// Stand-in for the GPUImage library (a GPU renderer, which can't run here): the filters that are
// plain colour transforms, each given as a ColorMatrix (colour values 0..255).
package com.gpuimage

import android.graphics.ColorMatrix

// Luminance weights of red, green and blue.
private const val LUM_R = 0.2125f
private const val LUM_G = 0.7154f
private const val LUM_B = 0.0721f

class GPUImageGrayscaleFilter : GPUImageFilter() {
    override fun colorMatrix() = ColorMatrix().apply { setSaturation(0f) }
}

/** intensity 0 leaves the image, 1 gives full sepia. */
class GPUImageSepiaFilter(private val intensity: Float = 1f) : GPUImageFilter() {
    override fun colorMatrix(): ColorMatrix {
        val sepia = floatArrayOf(
            0.393f, 0.769f, 0.189f,
            0.349f, 0.686f, 0.168f,
            0.272f, 0.534f, 0.131f
        )
        val m = FloatArray(20)
        for (row in 0..2) for (col in 0..2) {
            val identity = if (row == col) 1f else 0f
            m[row * 5 + col] = identity + intensity * (sepia[row * 3 + col] - identity)
        }
        m[18] = 1f
        return ColorMatrix(m)
    }
}

class GPUImageColorInvertFilter : GPUImageFilter() {
    override fun colorMatrix() = ColorMatrix(
        floatArrayOf(
            -1f, 0f, 0f, 0f, 255f,
            0f, -1f, 0f, 0f, 255f,
            0f, 0f, -1f, 0f, 255f,
            0f, 0f, 0f, 1f, 0f
        )
    )
}

/** brightness is added to each colour, on a 0..1 scale (0 leaves the image). */
class GPUImageBrightnessFilter(private val brightness: Float) : GPUImageFilter() {
    override fun colorMatrix(): ColorMatrix {
        val add = brightness * 255f
        return ColorMatrix(
            floatArrayOf(
                1f, 0f, 0f, 0f, add,
                0f, 1f, 0f, 0f, add,
                0f, 0f, 1f, 0f, add,
                0f, 0f, 0f, 1f, 0f
            )
        )
    }
}

/** Colours move away from mid grey (0.5) by the factor contrast (1 leaves the image). */
class GPUImageContrastFilter(private val contrast: Float = 1.2f) : GPUImageFilter() {
    override fun colorMatrix(): ColorMatrix {
        val shift = 127.5f * (1f - contrast)
        return ColorMatrix(
            floatArrayOf(
                contrast, 0f, 0f, 0f, shift,
                0f, contrast, 0f, 0f, shift,
                0f, 0f, contrast, 0f, shift,
                0f, 0f, 0f, 1f, 0f
            )
        )
    }
}

/** saturation 0 is grey, 1 leaves the image. */
class GPUImageSaturationFilter(private val saturation: Float) : GPUImageFilter() {
    override fun colorMatrix() = ColorMatrix().apply { setSaturation(saturation) }
}

/**
 * Each colour becomes the luminance times the tint colour (RGBA, 0..1), mixed with the original
 * by intensity (0 leaves the image, 1 is fully monochrome).
 */
class GPUImageMonochromeFilter(private val intensity: Float, private val color: FloatArray) :
    GPUImageFilter() {
    override fun colorMatrix(): ColorMatrix {
        val lum = floatArrayOf(LUM_R, LUM_G, LUM_B)
        val m = FloatArray(20)
        for (row in 0..2) for (col in 0..2) {
            val identity = if (row == col) 1f else 0f
            m[row * 5 + col] = (1f - intensity) * identity + intensity * color[row] * lum[col]
        }
        m[18] = 1f
        return ColorMatrix(m)
    }
}
