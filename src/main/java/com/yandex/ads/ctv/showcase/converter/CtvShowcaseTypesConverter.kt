/*
 * Holds stateless field-by-field mappings between shared models and Core showcase models. Errors,
 * response sizes and impression data are mapped outward to Core, while requested sizes and
 * requests are mapped inward. Width and height values are copied as given, with no unit conversion
 * or validation. Each size-type mapping is a `when` used as a value, so it must cover every case
 * of its source type and cannot silently fall through.
 */
package com.yandex.ads.ctv.showcase.converter

import com.yandex.ads.ctv.banner.CoreCtvAdLoadError
import com.yandex.ads.ctv.banner.CoreCtvImpressionData
import com.yandex.ads.ctv.showcase.CoreCtvShowcaseAdRequestData
import com.yandex.ads.ctv.showcase.CoreCtvShowcaseAdSize
import com.yandex.ads.ctv.showcase.CoreCtvShowcaseResponseAdSize
import yads.AdRequest
import yads.AdSize
import yads.AdSizeType
import yads.ImpressionData
import yads.OfferwallErrorInfo
import yads.ResponseAdSize
import yads.ResponseSizeType

/**
 * Converter for shared showcase models.
 *
 * Converts domain models to Core models and Core request/size models
 * to shared request and size models.
 */
class CtvShowcaseTypesConverter {

    /**
     * Maps shared error model to Core load error object.
     */
    fun toCoreLoadError(error: OfferwallErrorInfo): CoreCtvAdLoadError = CoreCtvAdLoadError(
        error.code,
        error.message,
        error.details,
        error.extra
    )

    /**
     * Maps shared response size model to Core response size model.
     */
    fun toCoreResponseAdSize(responseAdSize: ResponseAdSize): CoreCtvShowcaseResponseAdSize =
        CoreCtvShowcaseResponseAdSize(
            responseAdSize.width,
            responseAdSize.height,
            when (responseAdSize.sizeType) {
                // Size types map by matching constant names, and width and height stay in the
                // units the response used.
                ResponseSizeType.FIXED -> CoreCtvShowcaseResponseAdSize.SizeType.FIXED
                ResponseSizeType.FLEXIBLE -> CoreCtvShowcaseResponseAdSize.SizeType.FLEXIBLE
            }
        )

    /**
     * Maps internal impression data to Core impression data.
     */
    fun toCoreImpressionData(impressionData: ImpressionData?): CoreCtvImpressionData? {
        // A null input returns null, so callers must handle a missing impression.
        impressionData ?: return null
        return CoreCtvImpressionData(impressionData.data)
    }

    /**
     * Maps Core requested ad size to shared ad size model.
     */
    fun toInternalSize(size: CoreCtvShowcaseAdSize): AdSize {
        // No checks are made here, so zero or negative sizes reach the shared model unchanged.
        return AdSize(
            size.width,
            size.height,
            when (size.sizeType) {
                CoreCtvShowcaseAdSize.SizeType.FIXED -> AdSizeType.FIXED
                CoreCtvShowcaseAdSize.SizeType.FLEXIBLE -> AdSizeType.FLEXIBLE
            }
        )
    }

    /**
     * Maps Core request model to shared ad request model.
     */
    fun toInternalRequest(request: CoreCtvShowcaseAdRequestData): AdRequest {
        // Arguments are positional, so their order must follow the AdRequest constructor; swapping
        // two fields of the same type would still compile.
        return AdRequest(
            request.adUnitId,
            request.contextQuery,
            request.contextTags,
            request.age,
            request.gender,
            request.location,
            request.parameters,
            request.biddingData,
            request.preferredTheme
        )
    }
}
