/*
 * Builds a fixed set of GPUImage filters and renders one source bitmap through each of them into a
 * framed thumbnail. getArrayListOfFilters creates the filters in a set order. It uses
 * createBlendFilter to give six two-input blend filters one shared overlay bitmap taken from a
 * drawable resource. getArrayListOfBitmaps then runs a single GPUImage instance over that list, so
 * its output follows the filter order, and masks each result into a frame bitmap. The filter list
 * has to exist before the bitmaps are rendered.
 */
package com.evmevio.helpers

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.PointF
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode

import com.gpuimage.GPUImage
import com.gpuimage.GPUImageBoxBlurFilter
import com.gpuimage.GPUImageBrightnessFilter
import com.gpuimage.GPUImageCGAColorspaceFilter
import com.gpuimage.GPUImageColorBalanceFilter
import com.gpuimage.GPUImageColorBurnBlendFilter
import com.gpuimage.GPUImageColorDodgeBlendFilter
import com.gpuimage.GPUImageColorInvertFilter
import com.gpuimage.GPUImageContrastFilter
import com.gpuimage.GPUImageDarkenBlendFilter
import com.gpuimage.GPUImageDifferenceBlendFilter
import com.gpuimage.GPUImageDilationFilter
import com.gpuimage.GPUImageDirectionalSobelEdgeDetectionFilter
import com.gpuimage.GPUImageDissolveBlendFilter
import com.gpuimage.GPUImageEmbossFilter
import com.gpuimage.GPUImageExclusionBlendFilter
import com.gpuimage.GPUImageFalseColorFilter
import com.gpuimage.GPUImageFilter
import com.gpuimage.GPUImageFilterGroup
import com.gpuimage.GPUImageGammaFilter
import com.gpuimage.GPUImageGaussianBlurFilter
import com.gpuimage.GPUImageGrayscaleFilter
import com.gpuimage.GPUImageHazeFilter
import com.gpuimage.GPUImageHueFilter
import com.gpuimage.GPUImageKuwaharaFilter
import com.gpuimage.GPUImageLaplacianFilter
import com.gpuimage.GPUImageMonochromeFilter
import com.gpuimage.GPUImageNonMaximumSuppressionFilter
import com.gpuimage.GPUImageRGBDilationFilter
import com.gpuimage.GPUImageSaturationFilter
import com.gpuimage.GPUImageSepiaFilter
import com.gpuimage.GPUImageSharpenFilter
import com.gpuimage.GPUImageSketchFilter
import com.gpuimage.GPUImageSmoothToonFilter
import com.gpuimage.GPUImageSobelEdgeDetection
import com.gpuimage.GPUImageToonFilter
import com.gpuimage.GPUImageTwoInputFilter
import com.gpuimage.GPUImageVignetteFilter
import com.gpuimage.GPUImageWeakPixelInclusionFilter

import java.util.LinkedList

object FiltersHelper {

    /**
     * Returns a new list on every call, so the filter objects and the decoded blend bitmap are
     * never shared between calls; the list order is the order in which thumbnails are produced
     * later.
     */
    fun getArrayListOfFilters(app: Context): ArrayList<GPUImageFilter> {
        val filters = ArrayList<GPUImageFilter>()
        filters.add(GPUImageColorBalanceFilter())
        filters.add(GPUImageFalseColorFilter())
        filters.add(GPUImageLaplacianFilter())
        filters.add(GPUImageHazeFilter())
        filters.add(GPUImageSmoothToonFilter())
        filters.add(GPUImageToonFilter())
        filters.add(GPUImageSketchFilter())
        filters.add(GPUImageRGBDilationFilter())
        filters.add(GPUImageKuwaharaFilter())
        filters.add(GPUImageDilationFilter())
        filters.add(GPUImageCGAColorspaceFilter())
        filters.add(GPUImageBoxBlurFilter())
        filters.add(GPUImageGaussianBlurFilter())
        // The overlay is looked up by resource name at run time and decoded once, then the same
        // Bitmap is handed to all six blend filters below.
        val image = BitmapFactory.decodeResource(app.resources,
            app.resources.getIdentifier("blending_image", "drawable", app.packageName))
        filters.add(createBlendFilter(GPUImageExclusionBlendFilter::class.java, image))
        filters.add(createBlendFilter(GPUImageDissolveBlendFilter::class.java, image))
        filters.add(createBlendFilter(GPUImageDarkenBlendFilter::class.java, image))
        filters.add(createBlendFilter(GPUImageColorDodgeBlendFilter::class.java, image))
        filters.add(createBlendFilter(GPUImageColorBurnBlendFilter::class.java, image))
        filters.add(createBlendFilter(GPUImageDifferenceBlendFilter::class.java, image))
        filters.add(GPUImageWeakPixelInclusionFilter())
        filters.add(GPUImageNonMaximumSuppressionFilter())
        // Intensity 1 with an RGBA colour array tints the image fully towards that colour.
        filters.add(GPUImageMonochromeFilter(1f, floatArrayOf(0.6f, 0.45f, 0.3f, 1.0f)))
        filters.add(GPUImageSaturationFilter(1.0f))
        filters.add(GPUImageEmbossFilter())
        filters.add(GPUImageSobelEdgeDetection())
        filters.add(GPUImageSepiaFilter())
        filters.add(GPUImageGrayscaleFilter())
        filters.add(GPUImageBrightnessFilter(.5f))
        filters.add(GPUImageHueFilter(90f))
        filters.add(GPUImageGammaFilter(2.0f))
        filters.add(GPUImageContrastFilter(2.0f))
        filters.add(GPUImageColorInvertFilter())
        val sharpnessFilter = GPUImageSharpenFilter()
        sharpnessFilter.sharpness = 2.0f
        filters.add(sharpnessFilter)
        // A group runs its members in sequence, each one taking the previous output: contrast,
        // then directional Sobel edges, then grayscale.
        val groupFilters = LinkedList<GPUImageFilter>()
        groupFilters.add(GPUImageContrastFilter())
        groupFilters.add(GPUImageDirectionalSobelEdgeDetectionFilter())
        groupFilters.add(GPUImageGrayscaleFilter())
        filters.add(GPUImageFilterGroup(groupFilters))
        // Vignette centre is in normalized texture coordinates, so (0.5, 0.5) is the image middle;
        // black colour, with the fade starting at 0.3 and ending at 0.75.
        val point = PointF()
        point.x = 0.5f
        point.y = 0.5f
        filters.add(GPUImageVignetteFilter(point, floatArrayOf(0.0f, 0.0f, 0.0f), 0.3f, 0.75f))
        return filters
    }

    /**
     * Applies each filter to bitmapToFilter and composites the result inside the "filter_1" frame
     * drawable. The result is a list of Bitmaps typed as Any, in filter order.
     */
    fun getArrayListOfBitmaps(arrayListOfFilters: ArrayList<GPUImageFilter>,
                              bitmapToFilter: Bitmap, app: Context) : ArrayList<Any>{

        val bitmaps = ArrayList<Any>()
        // One GPUImage is reused for every filter; the source is set once, so each filter sees the
        // original bitmap rather than the previous filter's output.
        val mGPUImage = GPUImage(app)
        mGPUImage.setImage(bitmapToFilter)
        arrayListOfFilters.forEach {
            mGPUImage.setFilter(it)
            val filteredBitmap = mGPUImage.bitmapWithFilterApplied

            val bg = BitmapFactory.decodeResource(
                app.resources,
                app.resources.getIdentifier("filter_1", "drawable", app.packageName))

            // The output takes the frame's size, not the source's, so every thumbnail has the same
            // dimensions whatever the input size.
            val result: Bitmap =
                Bitmap.createBitmap(bg.width, bg.height, Bitmap.Config.ARGB_4444)
            val mCanvas = Canvas(result)
            val paint = Paint()
            paint.isAntiAlias = true
            paint.isFilterBitmap = true
            paint.isDither = false
            mCanvas.drawBitmap(bg, Matrix(), paint)

            val matrix = Matrix()

            mCanvas.drawBitmap(
                bg, matrix, Paint(Paint.FILTER_BITMAP_FLAG)
            )
            // When no filtered bitmap comes back, nothing is added, so the returned list can be
            // shorter than the filter list and indexes may stop matching.
            if (filteredBitmap != null) {
                // Fit the filtered image into the frame and mask it with the frame's alpha
                val scale = bg.width.toFloat() / filteredBitmap.width.coerceAtLeast(filteredBitmap.height)
                // Both factors divide by the larger source side. For a 200x200 frame and a 400x300
                // source: scale = scaleHeight = 0.5, tx = 0, ty = 100 - 150 * 0.5 = 25, so the
                // 200x150 image sits vertically centred.
                val scaleHeight = bg.height.toFloat() / filteredBitmap.width.coerceAtLeast(filteredBitmap.height)
                matrix.postScale(scale, scaleHeight)
                val tx = if(filteredBitmap.width > filteredBitmap.height) 0f else bg.width / 2 - filteredBitmap.width /2 * scale
                val ty = if(filteredBitmap.width >= filteredBitmap.height) bg.height / 2 - filteredBitmap.height / 2 * scaleHeight else 0f
                matrix.postTranslate(tx, ty)
                // SRC_IN keeps the filtered pixels only where the frame already drawn on the
                // canvas is opaque, taking the frame's alpha, so the frame's shape acts as a mask.
                paint.xfermode =
                    PorterDuffXfermode(PorterDuff.Mode.SRC_IN)
                mCanvas.drawBitmap(filteredBitmap, matrix, paint)
                bitmaps.add(result)
            }
        }
        // Releases the image held by the shared GPUImage once every filter has been rendered.
        mGPUImage.deleteImage()
        return bitmaps
    }

    /**
     * Creates the filter through its no-argument constructor by reflection and attaches the
     * overlay as the second input. If construction fails, the trace is printed and a plain
     * GPUImageFilter takes its place, so the list keeps its length.
     */
    private fun createBlendFilter(filterClass: Class<out GPUImageTwoInputFilter>, bitmapUsedForBlending: Bitmap): GPUImageFilter {
        return try {
            val filter = filterClass.newInstance()
            filter.bitmap = bitmapUsedForBlending
            filter
        } catch (e: Exception) {
            e.printStackTrace()
            GPUImageFilter()
        }
    }
}
