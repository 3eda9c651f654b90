/*
 * Loads and previews a single ad in one of two modes. Test mode is driven by the network_id,
 * format and ad_unit_id extras and loads at once. Production mode is driven by the debug_panel_*
 * extras, waits for a button press and may reuse request parameters from an AdCache history entry.
 * Each load increments requestId, and every callback carries its id, so results from a superseded
 * load are dropped by isCurrentRequest. resetPreview releases the previous loader, preview view
 * and pending show action before each load and on destroy. The cached ad survives configuration
 * changes through the retained instance, and loadAttempted survives through saved state.
 */
package com.yandex.mobile.ads.debugpanel

import android.app.Activity
import android.os.Bundle
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import com.monetization.ads.common.RequestedAdTheme
import com.yandex.mobile.ads.R
import com.yandex.mobile.ads.appopenad.AppOpenAdLoader
import com.yandex.mobile.ads.banner.BannerAdSize
import com.yandex.mobile.ads.banner.BannerAdView
import com.yandex.mobile.ads.common.AdError
import com.yandex.mobile.ads.common.AdRequest
import com.yandex.mobile.ads.common.AdRequestError
import com.yandex.mobile.ads.common.AdTargeting
import com.yandex.mobile.ads.common.AdTheme
import com.yandex.mobile.ads.interstitial.InterstitialAdLoader
import com.yandex.mobile.ads.nativeads.NativeAdLoader
import com.yandex.mobile.ads.rewarded.RewardedAdLoader
import kotlin.math.roundToInt
import yads.AdCache
import yads.AdFormatTitles
import yads.AppOpenLoadListener
import yads.AppOpenLoaderHandle
import yads.BannerSizeType
import yads.CacheFactory
import yads.CachedAd
import yads.CachedRequestParams
import yads.DebugAdFormat
import yads.DebugPanelTestParams
import yads.FeedPreviewCleanup
import yads.FeedPreviewHolder
import yads.InterstitialLoadListener
import yads.InterstitialLoaderHandle
import yads.NativeLoaderHandle
import yads.ProductionChecker
import yads.RewardedLoadListener
import yads.RewardedLoaderHandle
import yads.TargetingLists
import yads.TestAdType
import yads.TestAdUnit
import yads.TestScreenState

internal class TestAdActivity : Activity() {

    /**
     * Lazy, so in test mode the cache is never built: every use below sits behind a non-null
     * retainer or testParams check that short-circuits first.
     */
    private val cache: AdCache by lazy { createCache() }
    /**
     * Non-null only in production mode; holds the parsed params and any CachedAd reused across
     * loads and configuration changes.
     */
    private var retainer: TestScreenState? = null
    private lateinit var statusView: TextView
    private lateinit var loadButton: TextView
    private lateinit var showButton: TextView
    private lateinit var previewContainer: LinearLayout
    private var testParams: DebugPanelTestParams? = null
    /**
     * Stays uninitialized for the FEED format, which has no TestAdType; it is read only on paths
     * that FEED never reaches.
     */
    private lateinit var adUnit: TestAdUnit
    /**
     * Incremented by resetPreview; a callback whose id differs from the current value is ignored.
     */
    private var requestId = 0
    /**
     * Release action for the active full-screen or native loader, called once by resetPreview and
     * then cleared.
     */
    private var pendingLoader: (() -> Unit)? = null
    private var previewCleanup: (() -> Unit)? = null
    /**
     * Set by notifyAdLoaded and consumed at most once by onShowClick.
     */
    private var pendingShow: (() -> Unit)? = null
    /**
     * Chooses the production status text after recreation: a reset message rather than
     * ready-to-load.
     */
    private var loadAttempted = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // A production request on a build where ProductionChecker reports false closes the screen
        // before any parsing.
        if (intent.getBooleanExtra("debug_panel_production", false) && !ProductionChecker.isProduction(this)) {
            finish()
            return
        }

        // Any missing or invalid production extra yields null params, which makes the check below
        // finish the activity.
        testParams = if (intent.getBooleanExtra("debug_panel_production", false)) {
            // A blank ad unit id counts as missing.
            val adUnitId = intent.getStringExtra("debug_panel_ad_unit")?.takeIf { it.isNotBlank() }
            // The format must match an enum name exactly; an unknown string gives null.
            val format = DebugAdFormat.entries.find { it.name == intent.getStringExtra("debug_panel_format") }
            if (adUnitId != null && format != null) {
                when (format) {
                    // Every format goes through the same validation, so a valid banner type code
                    // is required even for NATIVE or FEED.
                    DebugAdFormat.BANNER,
                    DebugAdFormat.NATIVE,
                    DebugAdFormat.INTERSTITIAL,
                    DebugAdFormat.REWARDED,
                    DebugAdFormat.APP_OPEN,
                    DebugAdFormat.FEED -> {
                        val code = intent.getStringExtra("debug_panel_banner_type")
                        val bannerType = BannerSizeType.entries.find { it.code == code }
                        // Missing width or height extras read as 0.
                        val width = intent.getIntExtra("debug_panel_width", 0)
                        val height = intent.getIntExtra("debug_panel_height", 0)
                        if (bannerType == null) {
                            null
                        } else if (format == DebugAdFormat.BANNER && (width !in 1..10000 || height !in 1..10000)) {
                            null
                        } else {
                            val sdkMediation = intent.getStringArrayListExtra("debug_panel_networks")
                            val adapters = intent.getStringArrayListExtra("debug_panel_adapters")
                            // Both lists must be present, though an empty list is accepted.
                            if (sdkMediation != null && adapters != null) {
                                // hasExtra separates an absent history id from a real id of 0,
                                // which getLongExtra alone could not.
                                val historyId = if (intent.hasExtra("debug_panel_history_id")) {
                                    intent.getLongExtra("debug_panel_history_id", 0)
                                } else null
                                DebugPanelTestParams(adUnitId, format, bannerType, width, height, TargetingLists(sdkMediation, adapters), historyId, intent.getStringExtra("debug_panel_session_id"))
                            } else null
                        }
                    }
                    else -> null
                }
            } else null
        } else null

        // False on first launch; restored after recreation.
        loadAttempted = savedInstanceState?.getBoolean(SAVED_LOAD_ATTEMPTED) == true
        // After a configuration change, lastNonConfigurationInstance holds the CachedAd returned
        // by onRetainNonConfigurationInstance; the safe cast yields null otherwise.
        retainer = testParams?.let { TestScreenState(cache, it, lastNonConfigurationInstance as? CachedAd) }

        // Fail fast in production mode if parameterized extras are missing or invalid.
        if (intent.getBooleanExtra("debug_panel_production", false) && testParams == null) {
            finish()
            return
        }

        // Production mode uses a fixed network id, so the blank check below can only fail on its
        // ad unit id.
        val networkId = if (testParams != null) "production"
            else intent.getStringExtra("network_id")
        // Test mode looks the type up by format code; production maps the parsed format, with FEED
        // mapping to null.
        val testType = if (testParams == null) {
            TestAdType.entries.find { it.formatCode == intent.getStringExtra("format") }
        } else {
            when (testParams?.format) {
                DebugAdFormat.BANNER -> TestAdType.BANNER
                DebugAdFormat.NATIVE -> TestAdType.NATIVE
                DebugAdFormat.INTERSTITIAL -> TestAdType.INTERSTITIAL
                DebugAdFormat.REWARDED -> TestAdType.REWARDED
                DebugAdFormat.APP_OPEN -> TestAdType.APP_OPEN
                else -> null
            }
        }
        val adUnitId = testParams?.adUnitId ?: intent.getStringExtra("ad_unit_id")
        // Because && binds tighter than ||, a null testType is fatal unless the format is FEED; in
        // test mode the format is null, so a null type always finishes.
        if (networkId.isNullOrBlank() || adUnitId.isNullOrBlank() || testType == null && testParams?.format != DebugAdFormat.FEED) {
            finish()
            return
        }
        // Skipped for FEED, leaving adUnit unset.
        if (testType != null) {
            adUnit = TestAdUnit(networkId, testType, adUnitId)
        }

        setContentView(R.layout.debug_panel_test_ad)

        // A missing or blank display name falls back to the network id.
        val networkName = intent.getStringExtra("network_name")?.takeIf { it.isNotBlank() } ?: networkId
        // The test-mode branch can read adUnit safely, because test mode reaching here always has
        // a non-null testType.
        findViewById<TextView>(R.id.toolbar_title).text = if (testParams == null) {
            getString(R.string.debug_panel_test_title, networkName, getString(adUnit.type.titleRes))
        } else {
            getString(R.string.debug_panel_production_title, testParams?.format?.let { AdFormatTitles.titleFor(it, this) })
        }
        findViewById<View>(R.id.toolbar_navigation_button).setOnClickListener(::closeActivity)
        findViewById<View>(R.id.toolbar_share_button).visibility = View.GONE

        statusView = findViewById(R.id.debug_panel_test_status)
        loadButton = findViewById<TextView>(R.id.debug_panel_test_reload).apply {
            setText(R.string.debug_panel_test_reload)
            setOnClickListener(::onReloadClick)
        }
        showButton = findViewById<TextView>(R.id.debug_panel_test_show).apply {
            setText(R.string.debug_panel_test_show)
            isEnabled = false
            setOnClickListener(::onShowClick)
        }
        previewContainer = findViewById(R.id.debug_panel_test_preview)
        // Feed previews have no separate show step; their load callback passes a null show action.
        if (testParams?.format == DebugAdFormat.FEED) {
            showButton.visibility = View.GONE
        }

        // Test mode loads immediately; production only sets the button label and status and waits
        // for a tap.
        if (testParams == null) {
            loadAd()
        } else {
            loadButton.setText(R.string.debug_panel_load_ad)
            statusView.setText(if (loadAttempted) R.string.debug_panel_load_reset else R.string.debug_panel_ready_to_load)
        }
    }

    /**
     * Incrementing requestId here makes late callbacks from loaders still in flight fail
     * isCurrentRequest.
     */
    override fun onDestroy() {
        resetPreview()
        super.onDestroy()
    }

    /**
     * Test mode returns null, so only a production CachedAd is carried into the recreated
     * activity.
     */
    override fun onRetainNonConfigurationInstance(): Any? = retainer?.cachedAd

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putBoolean(SAVED_LOAD_ATTEMPTED, loadAttempted)
    }

    /**
     * A matching id is not enough: callbacks arriving while finishing or after destroy must not
     * touch the views.
     */
    private fun isCurrentRequest(id: Int) = id == requestId && !isFinishing && !isDestroyed

    /**
     * A null showAction, as the feed preview passes, leaves the show button disabled.
     */
    private fun notifyAdLoaded(id: Int, showAction: (() -> Unit)?) {
        if (!isCurrentRequest(id)) return
        statusView.setText(R.string.debug_panel_test_loaded)
        loadButton.isEnabled = true
        pendingShow = showAction
        showButton.isEnabled = showAction != null
    }

    private fun setStatusRes(text: Int, id: Int) {
        if (!isCurrentRequest(id)) return
        statusView.setText(text)
    }

    /**
     * Re-enables loading so the user can retry after a failed load.
     */
    private fun onLoadError(id: Int, message: String) {
        if (!isCurrentRequest(id)) return
        statusView.text = getString(R.string.debug_panel_test_error, message)
        loadButton.isEnabled = true
    }

    /**
     * Updates only the status text; the load button keeps its current state.
     */
    private fun onAdError(error: AdError, id: Int) {
        if (!isCurrentRequest(id)) return
        statusView.text = getString(R.string.debug_panel_test_error, error.description)
    }

    /**
     * An error code of 4 selects the no-fill message; every other code uses the generic error
     * text, and both are filled with the description.
     */
    private fun onRequestFailed(error: AdRequestError, id: Int) {
        if (!isCurrentRequest(id)) return
        val status = if (error.code == 4) R.string.debug_panel_test_no_fill else R.string.debug_panel_test_error
        statusView.text = getString(status, error.description)
        loadButton.isEnabled = true
    }

    private fun setPreviewCleanup(cleanup: () -> Unit) {
        previewCleanup = cleanup
    }

    /**
     * The id is bumped before any cleanup runs, so a callback fired during teardown is already
     * stale.
     */
    private fun resetPreview() {
        requestId++
        pendingLoader?.invoke()
        pendingLoader = null
        previewCleanup?.invoke()
        previewCleanup = null
        pendingShow = null
        // onDestroy can follow an early finish in onCreate, before the views were assigned, so
        // each lateinit view is checked first.
        if (::showButton.isInitialized) {
            showButton.isEnabled = false
        }
        if (::previewContainer.isInitialized) {
            previewContainer.removeAllViews()
        }
    }

    private fun onReloadClick(view: View) {
        loadAd()
    }

    private fun onShowClick(view: View) {
        // The action is cleared and the button disabled before invoking, so a quick second tap
        // cannot show the same ad twice.
        val showAction = pendingShow
        pendingShow = null
        showButton.isEnabled = false
        showAction?.invoke()
    }

    private fun closeActivity(view: View) {
        finish()
    }

    private fun addFeedPreview(testParams: DebugPanelTestParams, cached: CachedAd?, id: Int) {
        // The cached request parameters are reused, or defaults when there is no cache, but
        // targeting lists always come from the current params.
        val requestParams = (cached?.requestParams ?: CachedRequestParams()).copy(targetingLists = testParams.targetingLists)
        val holder = FeedPreviewHolder(
            activity = this@TestAdActivity,
            adUnitId = testParams.adUnitId,
            requestParams = requestParams,
            initialAd = cached?.feedAd,
            onAdLoaded = { notifyAdLoaded(id, null) },
            onError = { message -> onLoadError(id, message) }
        )
        // resetPreview will run this to release the feed holder.
        setPreviewCleanup(FeedPreviewCleanup(holder))
        // The preview is fixed at 400dp tall; for example, at density 2.0 that is 800 pixels.
        previewContainer.addView(
            holder.container,
            LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP,
                    400.0f,
                    resources.displayMetrics,
                ).roundToInt(),
            )
        )
    }

    /**
     * Tears down the previous preview, resolves a cached ad, then builds a request and starts the
     * loader that fits the format.
     */
    private fun loadAd() {
        resetPreview()
        val id = requestId
        val state = retainer
        // A cached ad is used only within the same cache session. An ad already held in the
        // retained state wins; otherwise the history entry is looked up, checked with validOrNull
        // and stored back into the state for later loads.
        val cached = if (state != null && state.params.sessionId == cache.sessionId.value) {
            state.cachedAd ?: state.params.historyId?.let { historyId ->
                // History entries are read under the cache's lock.
                synchronized(cache) {
                    cache.history.value[historyId]?.let { AdCache.validOrNull(it) }
                }?.also { state.cachedAd = it }
            }
        } else {
            null
        }
        val params = testParams
        // A request tied to a history entry expires if that entry is gone or the session changed.
        // It returns before loadAttempted is set or the button is disabled, though the old preview
        // was already cleared.
        if (params?.historyId != null && (cached == null || params.sessionId != cache.sessionId.value)) {
            statusView.setText(R.string.debug_panel_request_expired)
            return
        }
        loadAttempted = true
        loadButton.isEnabled = false
        statusView.setText(R.string.debug_panel_test_loading)
        // Feed loads go through FeedPreviewHolder instead of an AdRequest, and adUnit is not set
        // for FEED.
        if (params?.format == DebugAdFormat.FEED) {
            addFeedPreview(params, cached, id)
            return
        }
        val adRequest = if (params == null) {
            AdRequest.Builder(adUnit.adUnitId)
                .forDebugPanelTest()
                .build()
        } else {
            // Parameters, targeting and theme are copied from the cached request; with no cache
            // each setter receives null.
            val cachedParams = cached?.requestParams
            AdRequest.Builder(adUnit.adUnitId)
                .setParameters(cachedParams?.parameters)
                .setTargeting(cachedParams?.let { AdTargeting(it.age, it.gender, it.location, it.contextTag, it.contextTags) })
                .setPreferredTheme(cachedParams?.theme?.let {
                    when (it) {
                        RequestedAdTheme.LIGHT -> AdTheme.LIGHT
                        RequestedAdTheme.DARK -> AdTheme.DARK
                    }
                })
                .forDebugPanelRequest(params.targetingLists)
                .build()
        }
        // Full-screen and native loaders store a handle so resetPreview can release them when the
        // next load or destroy comes.
        when (adUnit.type) {
            TestAdType.BANNER, TestAdType.MREC -> loadBanner(adRequest, id)
            TestAdType.INTERSTITIAL -> InterstitialAdLoader(this).let { loader ->
                pendingLoader = InterstitialLoaderHandle(loader)
                loader.loadAd(adRequest, InterstitialLoadListener(this, id))
            }
            TestAdType.REWARDED -> RewardedAdLoader(this).let { loader ->
                pendingLoader = RewardedLoaderHandle(loader)
                loader.loadAd(adRequest, RewardedLoadListener(this, id))
            }
            TestAdType.APP_OPEN -> AppOpenAdLoader(this).let { loader ->
                pendingLoader = AppOpenLoaderHandle(loader)
                loader.loadAd(adRequest, AppOpenLoadListener(this, id))
            }
            TestAdType.NATIVE -> NativeAdLoader(this).let { loader ->
                pendingLoader = NativeLoaderHandle(loader)
                loader.loadAd(adRequest, TestAdLoadListener(this, id))
            }
        }
    }

    private fun createCache() = CacheFactory(applicationContext).cache.value

    private fun loadBanner(adRequest: AdRequest, id: Int) {
        val bannerView = BannerAdView(this)
        // Screen width in dp minus the horizontal spacing on both sides.
        val stickyWidth = (resources.displayMetrics.widthPixels / resources.displayMetrics.density).roundToInt() -
            (resources.getDimensionPixelSize(R.dimen.debug_panel_space_medium_large) * 2 /
                resources.displayMetrics.density).roundToInt()
        val params = testParams
        if (params != null) {
            // Production banners never refresh automatically, so the preview keeps showing the ad
            // that was requested.
            bannerView.setAutomaticRefreshingEnabled(false)
        }
        // Production honours the requested size type and dimensions; test mode uses 300x250 for
        // MREC and a sticky banner of screen width otherwise.
        val desiredSize = if (params != null) {
            when (params.bannerType) {
                BannerSizeType.FIXED -> BannerAdSize.fixed(this, params.width, params.height)
                BannerSizeType.INLINE -> BannerAdSize.inline(this, params.width, params.height)
                BannerSizeType.STICKY -> BannerAdSize.sticky(this, params.width)
                BannerSizeType.CLOSABLE_STICKY -> BannerAdSize.closableSticky(this, params.width)
            }
        } else if (adUnit.type == TestAdType.MREC) {
            BannerAdSize.fixed(this, 300, 250)
        } else {
            // Keeps the width positive on a screen narrower than the spacing.
            BannerAdSize.sticky(this, stickyWidth.coerceAtLeast(1))
        }
        bannerView.setAdSize(desiredSize)
        bannerView.setBannerAdEventListener(BannerEventListener(this, id))
        // Registered before the view is added, so a reset always destroys the banner.
        setPreviewCleanup { destroy(bannerView) }
        // A closable sticky banner wraps its content height; every other size uses the size's own
        // pixel height.
        val layoutHeight = if (params?.bannerType == BannerSizeType.CLOSABLE_STICKY) {
            ViewGroup.LayoutParams.WRAP_CONTENT
        } else {
            desiredSize.getHeightInPixels(this)
        }
        previewContainer.addView(
            bannerView,
            ViewGroup.LayoutParams(
                desiredSize.getWidthInPixels(this),
                layoutHeight,
            )
        )
        // Loading starts only after the view is sized and attached to the container.
        bannerView.loadAd(adRequest)
    }

    private companion object {

        private const val SAVED_LOAD_ATTEMPTED = "debug_panel_load_attempted"

        /**
         * Serves as the banner's preview cleanup: the event listener is cleared before the view is
         * destroyed.
         */
        fun destroy(bannerView: BannerAdView) {
            bannerView.setBannerAdEventListener(null)
            bannerView.destroy()
        }
    }
}
