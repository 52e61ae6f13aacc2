/*
 * Feeds a RecyclerView from a list that mixes data items with NativeAdItem markers. Marker rows
 * get a padded RelativeLayout filled with a Google Mobile Ads native ad view, and all other rows
 * go through the open createViewHolder and bind hooks that subclasses override. Which ad a marker
 * row shows comes from its rank in nativePositions, wrapped over mNativeAds, so both setters need
 * to be called before ad rows bind. The ad view is inflated from a big or small layout, coloured
 * from NativeAdSettings and given an ad badge, and its headline, call-to-action and media views
 * are registered with the ad.
 */
package com.evmevio.adapters

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.res.Resources
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.util.DisplayMetrics
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.google.android.gms.ads.formats.MediaView
import com.google.android.gms.ads.formats.UnifiedNativeAd
import com.google.android.gms.ads.formats.UnifiedNativeAdView
import com.evmevio.R
import com.evmevio.custom.AutoResizeTextView

open class AdapterWithNative(
    private val activity: Activity,
    private val mData: List<Any>,
    private var nativeAdSettings: NativeAdSettings,
    private var bigNative: Boolean
) :
        RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Empty until setNativeAds is called; while empty, ad rows bind as padded but empty
     * containers.
     */
    private var mNativeAds: List<UnifiedNativeAd> = ArrayList()
    /**
     * Adapter positions of the ad rows, in order; a row's index in this list picks its ad.
     */
    private var nativePositions = ArrayList<Int>()

    companion object {
        const val AD = 1
        const val ITEM = 0
    }

    class EmptyViewHolder(view: View) : RecyclerView.ViewHolder(view)
    class NativeAdItem

    override fun getItemViewType(position: Int): Int {
        // Ad rows are recognised only by a NativeAdItem instance in mData, not by position, so
        // mData must hold one marker wherever an ad should appear.
        return if (mData[position] is NativeAdItem)
            AD
        else
            ITEM
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        if (viewType == AD) {
            // The ad container is built in code and is 80 percent of the display width, for
            // example 864 px on a 1080 px wide screen.
            val nativeContainer = RelativeLayout(activity)
            val width = DisplayMetrics().let {
                activity.windowManager.defaultDisplay.getMetrics(it)
                it.widthPixels.toDouble()
            }
            nativeContainer.layoutParams =
                    ViewGroup.LayoutParams((width * .8).toInt(), ViewGroup.LayoutParams.MATCH_PARENT)
            return NativeHolder(nativeContainer)
        } else {
            val vi = LayoutInflater.from(parent.context)
            return (createViewHolder(vi, parent, viewType))
        }
    }

    /**
     * Hook for subclasses to create holders for data rows; the default returns a holder around a
     * bare View, so nothing shows unless overridden.
     */
    open fun createViewHolder(inflater: LayoutInflater, parent: ViewGroup?,
                              viewType: Int): RecyclerView.ViewHolder {
        return EmptyViewHolder(View(activity))
    }

    override fun getItemCount(): Int {
        return mData.size
    }

    @SuppressLint("InflateParams")
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder.itemViewType == AD) {
            holder.itemView.let {
                val layout = it as RelativeLayout
                // Top and bottom padding is a fraction of the container's width as set in
                // onCreateViewHolder, known before the first layout. For example, 1000 px at 0.05
                // gives 50 px.
                val padding = (layout.layoutParams.width * nativeAdSettings.nativeContainerPaddingPercent).toInt()
                layout.setPadding(0, padding, 0, padding)
                // Holders are recycled, so the ad left from an earlier bind is removed before the
                // new one is added.
                layout.removeAllViews()
                // This check also keeps getPositionForNative from dividing by zero when no ads are
                // loaded yet.
                if (mNativeAds.isNotEmpty())
                    populateNativeAd(layout, mNativeAds[getPositionForNative(position)])
            }
        } else
            bind(holder, position)
    }

    /**
     * Hook for subclasses to bind data rows; the default does nothing.
     */
    open fun bind(viewHolder: RecyclerView.ViewHolder?, position: Int) {
    }

    /**
     * Expects the position to be listed in nativePositions. With positions [3, 8, 13] and two ads,
     * position 13 has index 2, and 2 % 2 = 0, so it reuses the first ad.
     */
    private fun getPositionForNative(position: Int): Int {
        val index = nativePositions.indexOf(position)
        return index % mNativeAds.size
    }

    /**
     * The itemView is the RelativeLayout made in onCreateViewHolder, which onBindViewHolder casts
     * back.
     */
    inner class NativeHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    /**
     * Styling for every ad row; colours are packed ARGB ints, and the padding percent is a
     * fraction of the container width, not of 100.
     */
    data class NativeAdSettings(
        var radius: Boolean = false,
        var stroke: Boolean = false,
        var bgdColor: Int = 0,
        var titleColor: Int = 0,
        var ctaTextColor: Int = 0,
        var ctaBgdColor: Int = 0,
        var ctaStrokeColor: Int = 0,
        var nativeContainerPaddingPercent: Float = 0f
    )

    /**
     * Only swaps the reference and does not notify the adapter, so rows already bound keep their
     * old ad until they are bound again.
     */
    fun setNativeAds(mNativeAds: List<UnifiedNativeAd>) {
        this.mNativeAds = mNativeAds
    }

    fun setNativePositions(nativePositions: ArrayList<Int>) {
        this.nativePositions = nativePositions
    }

    @SuppressLint("InflateParams")
    private fun populateNativeAd(
        nativeContainer: RelativeLayout,
        unifiedNativeAd: UnifiedNativeAd
    ) {
        nativeContainer.removeAllViews()
        // The inflater comes from the application context rather than the activity.
        val inflater =
                activity.applicationContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        nativeContainer.visibility = View.VISIBLE
        val adView: UnifiedNativeAdView
        // bigNative picks between the two ad layouts; both must have a UnifiedNativeAdView as
        // root, or the cast throws.
        if (bigNative)
            adView = inflater.inflate(R.layout.native_ad_item, null) as UnifiedNativeAdView
        else
            adView = inflater.inflate(R.layout.native_ad_item_small, null) as UnifiedNativeAdView
        adView.setNativeAd(unifiedNativeAd)

        // This drawable becomes the call-to-action background, with 2 dp rounded corners and a 1
        // dp stroke only when those settings are on.
        val gd = GradientDrawable()
        gd.shape = GradientDrawable.RECTANGLE
        if (nativeAdSettings.radius) {
            val radius = 2.toDp().toFloat()
            // Eight values give an x and y radius to each of the four corners.
            gd.cornerRadii = floatArrayOf(radius, radius, radius, radius, radius, radius, radius, radius)
        }
        gd.setColor(nativeAdSettings.ctaBgdColor)
        if (nativeAdSettings.stroke)
            gd.setStroke(1.toDp(), nativeAdSettings.ctaStrokeColor)

        adView.run {
            findViewById<AutoResizeTextView>(R.id.nativeCTA).background = gd
            findViewById<AutoResizeTextView>(R.id.nativeCTA).setTextColor(nativeAdSettings.ctaTextColor)
            findViewById<AutoResizeTextView>(R.id.nativeTitle).setTextColor(nativeAdSettings.titleColor)
            setBackgroundColor(nativeAdSettings.bgdColor)
            // No icon view is passed, so the ad icon is never registered or shown.
            prepareNativeAdView(unifiedNativeAd, this,
                    null, findViewById(R.id.mediaContainer),
                    findViewById(R.id.nativeTitle), findViewById(R.id.nativeCTA), findViewById(R.id.nativeAdLabelContainer))

            nativeContainer.addView(adView)
        }
    }

    private fun prepareNativeAdView(
        unifiedNativeAd: UnifiedNativeAd?,
        container: View,
        icon: ImageView?,
        mediaContainer: RelativeLayout?,
        title: TextView?,
        cta: TextView?,
        adLabelContainer: RelativeLayout
    ) {

        // Texts and badge are set before the finishing check, so they appear even when
        // registration is skipped.
        title?.text = unifiedNativeAd?.headline
        cta?.text = unifiedNativeAd?.callToAction

        // Badge
        val adLabel = TextView(activity)
        adLabel.layoutParams = RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.WRAP_CONTENT,
            RelativeLayout.LayoutParams.WRAP_CONTENT
        )
        adLabel.text = activity.getString(R.string.ad_sign)
        val padding = 5.toDp()
        adLabel.setPadding(padding, padding, padding, padding)
        adLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f)
        adLabel.setTypeface(null, Typeface.BOLD)

        val gd = GradientDrawable()
        gd.shape = GradientDrawable.RECTANGLE
        // All radii are zero, so the badge background keeps square corners.
        gd.cornerRadii = floatArrayOf(0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f)
        gd.setColor(Color.parseColor("#77000000"))

        adLabelContainer.background = gd

        adLabel.setTextColor(Color.WHITE)
        adLabelContainer.removeAllViews()
        adLabelContainer.addView(adLabel)

        // Asset views are not registered with the ad when the activity is already finishing.
        if (activity.isFinishing) return

        // Registration needs a UnifiedNativeAdView container; populateNativeAd always passes one.
        if (unifiedNativeAd != null && container is UnifiedNativeAdView) {
            title?.let {
                container.headlineView = it
            }
            cta?.let {
                container.callToActionView = it
            }
            icon?.let {
                container.iconView = it
            }
            // A fresh MediaView replaces anything in the media container on each bind and fills
            // it, so the ad's image or video takes the whole slot.
            mediaContainer?.let {
                val mediaView = MediaView(activity)
                mediaView.layoutParams = RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.MATCH_PARENT
                )
                it.removeAllViews()
                it.addView(mediaView)
                container.mediaView = mediaView
            }

            // The ad is set again only after the headline, call-to-action and media views have
            // been registered.
            container.setNativeAd(unifiedNativeAd)
        }
    }

    /**
     * This many dp in pixels: multiplies by the system display density and truncates. For example,
     * at density 2.0, 2.toDp() gives 4 and 5.toDp() gives 10.
     */
    private fun Int.toDp(): Int =
            (this * Resources.getSystem().displayMetrics.density).toInt()
}
