/*
 * Adapts an internal showcase ad to the Core showcase ad interface by rendering its DivKit designs
 * into host containers and passing results and events through the converter. Both bind methods run
 * in the same order. They clear the containers the shared view storage hands back for this ad,
 * then record the new container under the storage lock. Next they look up a named design ("ad" or
 * "preview") and render it into a freshly added full-size view, and on any failure they unbind the
 * ad before converting the result. Only the main bind also binds events, sizes the design and
 * starts tracking.
 */
package com.yandex.ads.ctv.showcase.converter

import android.content.res.Resources
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import com.yandex.ads.ctv.banner.CoreCtvAdBindingResult
import com.yandex.ads.ctv.showcase.CoreCtvShowcaseAd
import com.yandex.ads.ctv.showcase.CoreCtvShowcaseAdContainer
import com.yandex.ads.ctv.showcase.CoreCtvShowcaseAdEventListener
import com.yandex.ads.ctv.showcase.CoreCtvShowcaseAdInfo
import com.yandex.ads.ctv.showcase.CoreCtvShowcasePreviewAdContainer
import yads.BindingFailure
import yads.BindingResult
import yads.BindingSuccess
import yads.ClickResult
import yads.DesignKey
import yads.DivKitView
import yads.ImpressionData
import yads.InternalAd
import yads.InternalAdEventListener
import yads.InternalShowcaseAd
import yads.PreviewDivKitView
import yads.RenderErrorType
import yads.ViewTrackerImpl
import yads.findDesign
import yads.render
import yads.toDivDesign
import kotlin.math.roundToInt

/**
 * Wrapper for [InternalShowcaseAd] that implements [CoreCtvShowcaseAd].
 *
 * Uses [converter] to transform binding results and events to Core models.
 */
internal class CoreCtvShowcaseAdWrapper(
    private val internalAd: InternalAd,
    private val converter: CoreInternalCtvShowcaseConverter,
) : CoreCtvShowcaseAd {

    override fun bindAd(container: CoreCtvShowcaseAdContainer): CoreCtvAdBindingResult {
        val viewGroup = container.viewGroup
        // Any InternalAd that is not an InternalShowcaseAd fails here with a ClassCastException;
        // the same cast repeats in every member.
        val ad = internalAd as InternalShowcaseAd
        val bindings = ad.bindings
        val storage = bindings.viewStorage

        // Clear containers that were bound before, stopping their trackers
        for (view in storage.takeBoundContainers(storage.adContainers, viewGroup, ad)) {
            val group = view as? ViewGroup ?: continue
            // Only the first child is inspected, so a container whose first child is not a
            // DivKitView is emptied without stopping any tracker.
            val divKitView = group.getChildAt(0) as? DivKitView
            if (divKitView != null) {
                val tracker = bindings.trackers.trackerFor(divKitView)
                if (tracker != null) {
                    (tracker as ViewTrackerImpl).stop()
                }
            }
            group.removeAllViews()
        }
        // The storage is shared, so the container-to-ad mapping is only written while holding its
        // lock.
        synchronized(bindings.viewStorage.lock) {
            bindings.viewStorage.adContainers[viewGroup] = ad
        }

        val components = ad.components
        val data = ad.data
        // A response without an "ad" design yields a failure without adding any view, which then
        // triggers unbinding below.
        val template = findDesign(data.response.designs(), "ad")
        val design = if (template != null) toDivDesign(template) else null
        val result: BindingResult = if (design == null) {
            BindingFailure(RenderErrorType.DIVKIT_RENDER_FAILED.createError("Main design not found"))
        } else {
            val divKitView = DivKitView(viewGroup.context)
            viewGroup.addView(
                divKitView,
                FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            )
            val key = DesignKey(design.key)
            // Render must succeed before bind is attempted; either step's failure becomes the
            // overall result unchanged.
            val renderResult = components.divRenderer.render(
                divKitView, data.renderConfig, data.assets, design, data.response, key
            )
            when (renderResult) {
                is BindingFailure -> renderResult
                is BindingSuccess -> {
                    val bindResult = components.divRenderer.bind(
                        divKitView, data.response, components.eventDispatcher, key
                    )
                    when (bindResult) {
                        is BindingFailure -> bindResult
                        is BindingSuccess -> {
                            // Size the rendered design by the response size, centered in the container
                            val size = data.size
                            // Sizing applies to the root view the renderer placed inside the
                            // DivKitView; if rendering left no child, the design keeps whatever
                            // layout it had.
                            val designView = divKitView.getChildAt(0)
                            if (designView != null) {
                                // A positive size is converted from dp, e.g. 300 dp at density 2.0
                                // gives 600 px; zero or negative falls back to MATCH_PARENT width
                                // and WRAP_CONTENT height.
                                val width = if (size.width > 0) dpToPx(size.width) else ViewGroup.LayoutParams.MATCH_PARENT
                                val height = if (size.height > 0) dpToPx(size.height) else ViewGroup.LayoutParams.WRAP_CONTENT
                                val params = FrameLayout.LayoutParams(width, height)
                                params.gravity = Gravity.CENTER
                                designView.layoutParams = params
                            }
                            // Tracking starts only after both render and bind succeeded, so a
                            // failed binding never reports views.
                            val tracker = components.trackers.trackerFor(divKitView)
                            if (tracker != null) {
                                (tracker as ViewTrackerImpl).start(false)
                            }
                            BindingSuccess
                        }
                    }
                }
            }
        }
        // Covers all three failure paths (missing design, render failure, bind failure), so
        // storage does not keep this container mapped to a failed ad.
        if (result is BindingFailure) {
            ad.bindings.unbindAd(ad)
        }
        return converter.toCoreBindingResult(result)
    }

    override fun bindPreview(container: CoreCtvShowcasePreviewAdContainer): CoreCtvAdBindingResult {
        val viewGroup = container.viewGroup
        val ad = internalAd as InternalShowcaseAd
        val bindings = ad.bindings
        val storage = bindings.viewStorage

        // Clear containers that were bound before
        for (view in storage.takeBoundContainers(storage.previewContainers, viewGroup, ad)) {
            val group = view as? ViewGroup ?: continue
            // The preview view's own children are removed before it is detached from the
            // container.
            val previewView = group.getChildAt(0) as? PreviewDivKitView
            previewView?.removeAllViews()
            group.removeAllViews()
        }
        synchronized(bindings.viewStorage.lock) {
            bindings.viewStorage.previewContainers[viewGroup] = ad
        }

        val components = ad.components
        val data = ad.data
        // Preview binding looks up the "preview" design, independent of the main "ad" design.
        val template = findDesign(data.response.designs(), "preview")
        val design = if (template != null) toDivDesign(template) else null
        val result: BindingResult = if (design == null) {
            BindingFailure(RenderErrorType.DIVKIT_RENDER_FAILED.createError("Preview design not found"))
        } else {
            val previewView = PreviewDivKitView(viewGroup.context)
            viewGroup.addView(
                previewView,
                FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            )
            val key = DesignKey(design.key)
            // The preview render result is the final result: there is no bind step, no sizing and
            // no tracker, and the preview extension is passed to the renderer.
            components.divRenderer.render(
                previewView, data.renderConfig, data.assets, design, data.response, key, components.previewExtension
            )
        }
        if (result is BindingFailure) {
            ad.bindings.unbindPreview(ad)
        }
        return converter.toCoreBindingResult(result)
    }

    override fun getAdInfo(): CoreCtvShowcaseAdInfo {
        return converter.toCoreAdInfo((internalAd as InternalShowcaseAd).adInfo)
    }

    override fun setAdEventListener(listener: CoreCtvShowcaseAdEventListener?) {
        // Passing null detaches any listener from the dispatcher; a non-null listener replaces the
        // previous one.
        if (listener == null) {
            (internalAd as InternalShowcaseAd).components.eventDispatcher.listener = null
            return
        }

        // The adapter converts each internal event through the converter before forwarding, so
        // Core listeners only receive Core models.
        val internalListener = object : InternalAdEventListener {
            override fun onAdClicked(result: ClickResult) {
                listener.onAdClicked(converter.toCoreClickResult(result))
            }

            override fun onImpression(impressionData: ImpressionData) {
                listener.onImpression(converter.toCoreImpressionData(impressionData))
            }
        }

        (internalAd as InternalShowcaseAd).components.eventDispatcher.listener = internalListener
    }
}

/**
 * Uses the system display density rather than the container's context; negative values pass
 * through unchanged, and e.g. 101 dp at density 1.5 is 151.5, rounded to 152.
 */
private fun dpToPx(value: Int): Int {
    val density = Resources.getSystem().displayMetrics.density
    return if (value >= 0) (value * density).roundToInt() else value
}
