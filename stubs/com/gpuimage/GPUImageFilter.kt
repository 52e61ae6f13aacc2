// Stand-in for the GPUImage library (a GPU renderer, which can't run here): the filter base, a
// group that applies its filters' colour matrices in order, and the base of blend filters.
// A filter with no colour rule leaves the colours as they are.
package com.gpuimage

import android.graphics.Bitmap
import android.graphics.ColorMatrix

open class GPUImageFilter {
    /** The filter's colour transform, or null when it leaves colours as they are. */
    internal open fun colorMatrix(): ColorMatrix? = null
}

class GPUImageFilterGroup(private val filters: List<GPUImageFilter>) : GPUImageFilter() {
    override fun colorMatrix(): ColorMatrix? {
        var result: ColorMatrix? = null
        for (filter in filters) {
            val next = filter.colorMatrix() ?: continue
            // postConcat makes next act after what is already in result.
            result = (result ?: ColorMatrix()).apply { postConcat(next) }
        }
        return result
    }
}

/** Base of the blend filters: the second image is kept, the blend itself is not drawn. */
open class GPUImageTwoInputFilter : GPUImageFilter() {
    var bitmap: Bitmap? = null
}

class GPUImageExclusionBlendFilter : GPUImageTwoInputFilter()
class GPUImageDissolveBlendFilter : GPUImageTwoInputFilter()
class GPUImageDarkenBlendFilter : GPUImageTwoInputFilter()
class GPUImageColorDodgeBlendFilter : GPUImageTwoInputFilter()
class GPUImageColorBurnBlendFilter : GPUImageTwoInputFilter()
class GPUImageDifferenceBlendFilter : GPUImageTwoInputFilter()
