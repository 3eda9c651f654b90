/*
 * Acts as a facade: it wraps internal ads into Core showcase ads and converts their domain results
 * into Core models. Each wrapped ad keeps a reference back to this converter and calls it for
 * binding results, ad info, clicks and impressions. Binding and click results are delegated to the
 * shared banner result converter. Ad info sizes and impression data go through the injected types
 * converter, which defaults to a new instance when none is supplied.
 */
package com.yandex.ads.ctv.showcase.converter

import com.yandex.ads.ctv.banner.CoreCtvAdBindingResult
import com.yandex.ads.ctv.banner.CoreCtvAdClickResult
import com.yandex.ads.ctv.banner.CoreCtvImpressionData
import com.yandex.ads.ctv.banner.converter.CoreInternalCtvResultConverter
import com.yandex.ads.ctv.showcase.CoreCtvShowcaseAd
import com.yandex.ads.ctv.showcase.CoreCtvShowcaseAdInfo
import yads.AdInfo
import yads.ClickResult
import yads.BindingResult
import yads.ImpressionData
import yads.InternalAd

/**
 * Converter facade for Core showcase ad bindings.
 *
 * Provides a single entry point for:
 * - wrapping [InternalAd] into [CoreCtvShowcaseAd],
 * - converting domain models and binding results into Core models.
 */
class CoreInternalCtvShowcaseConverter(
    private val typesConverter: CtvShowcaseTypesConverter = CtvShowcaseTypesConverter(),
) {

    /**
     * Wraps an internal ad instance for Core consumers.
     */
    fun wrapAd(internalAd: InternalAd): CoreCtvShowcaseAd =
        CoreCtvShowcaseAdWrapper(internalAd, this)

    /**
     * Converts domain showcase ad info into Core model.
     */
    fun toCoreAdInfo(info: AdInfo): CoreCtvShowcaseAdInfo =
        CoreCtvShowcaseAdInfo(
            info.id,
            typesConverter.toCoreResponseAdSize(info.size),
        )

    /**
     * Converts domain binding result into Core model.
     */
    fun toCoreBindingResult(result: BindingResult): CoreCtvAdBindingResult =
        CoreInternalCtvResultConverter.toCoreBindingResult(result)

    /**
     * Converts domain click result into Core model.
     */
    fun toCoreClickResult(result: ClickResult): CoreCtvAdClickResult =
        CoreInternalCtvResultConverter.toCoreClickResult(result)

    /**
     * Converts domain impression data into Core model.
     */
    fun toCoreImpressionData(impressionData: ImpressionData?): CoreCtvImpressionData? {
        // A null impression passes through as null rather than producing an empty Core object.
        return typesConverter.toCoreImpressionData(impressionData)
    }
}
