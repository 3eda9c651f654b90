/*
 * Loads and shows Yandex Mobile Ads formats for one Activity, with every format gated by AdsPref
 * switches and ad-unit ids read at call time. Banners either fill the layout's bannerAdView or are
 * created inside a native_ad_view container, sized after layout and tracked in banners so
 * destroyBannerAd can release them. Interstitials are loaded ahead and shown only on every
 * interstitialInterval-th showInterstitialAd call. App-open ads are either preloaded and later
 * shown through showAppOpenAd, or loaded and shown at once with a completion callback; each
 * showing is recorded in AppOpenAdState.
 */
package com.calteto.xgoose.utils;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;

import com.calteto.xgoose.R;
import com.calteto.xgoose.database.prefs.AdsPref;
import com.yandex.mobile.ads.appopenad.AppOpenAd;
import com.yandex.mobile.ads.appopenad.AppOpenAdEventListener;
import com.yandex.mobile.ads.appopenad.AppOpenAdLoadListener;
import com.yandex.mobile.ads.appopenad.AppOpenAdLoader;
import com.yandex.mobile.ads.banner.BannerAdEventListener;
import com.yandex.mobile.ads.banner.BannerAdSize;
import com.yandex.mobile.ads.banner.BannerAdView;
import com.yandex.mobile.ads.common.AdError;
import com.yandex.mobile.ads.common.AdRequest;
import com.yandex.mobile.ads.common.AdRequestError;
import com.yandex.mobile.ads.common.ImpressionData;
import com.yandex.mobile.ads.interstitial.InterstitialAd;
import com.yandex.mobile.ads.interstitial.InterstitialAdEventListener;
import com.yandex.mobile.ads.interstitial.InterstitialAdLoadListener;
import com.yandex.mobile.ads.interstitial.InterstitialAdLoader;

import java.util.ArrayList;
import java.util.List;

public class AdsManager {

    private final Activity activity;
    private final AdsPref prefs;
    /**
     * Every BannerAdView this manager has started loading, kept so destroyBannerAd can destroy
     * them; the layout banner is added once, inline banners each time one is created.
     */
    private final List<BannerAdView> banners = new ArrayList<>();
    private AppOpenAd appOpenAd;
    private AppOpenAdLoader appOpenLoader;
    /**
     * Set while the preload overload of loadAppOpenAd waits for a result, so repeated calls do not
     * start a second request.
     */
    private boolean appOpenLoadInProgress = false;
    private String pendingInterstitialId = "";
    private InterstitialAd interstitialAd;
    private InterstitialAdLoader interstitialLoader;
    /**
     * True only between a successful interstitial load and its showing, failure to show or
     * dismissal; showInterstitialAd shows nothing without it.
     */
    private boolean interstitialReady = false;
    /**
     * Number of showInterstitialAd calls per actual showing, never below 1 once loadInterstitialAd
     * has run.
     */
    private int interstitialInterval = 3;
    /**
     * Calls counted since the interval was last reached; set back to 0 each time it reaches
     * interstitialInterval.
     */
    private int interstitialActionCount = 0;


    public AdsManager(Activity activity) {
        this.activity = activity;
        this.prefs = new AdsPref(activity);
    }

    public void initializeAd() {
        // Intentionally empty.
    }

    public void updateConsentStatus() {
        // Intentionally empty.
    }

    /**
     * Shows the banner declared in the activity layout. The lyt_banner_ad container is hidden when
     * the banner is switched off (adStatus false, promo active or home banner disabled) or
     * there is no network; if bannerAdView is not a BannerAdView the method returns and leaves the
     * container as it was.
     */
    public void loadBannerAd(boolean adStatus) {
        View lytBannerAdView = activity.findViewById(R.id.lyt_banner_ad);
        if (!adStatus || prefs.isPromoActive() || !prefs.isHomeBannerEnabled()) {
            if (lytBannerAdView != null) lytBannerAdView.setVisibility(View.GONE);
            return;
        }

        View configuredBanner = activity.findViewById(R.id.bannerAdView);
        if (!(configuredBanner instanceof BannerAdView)) {
            return;
        }

        if (!Tools.isNetworkAvailable(activity)) {
            if (lytBannerAdView != null) lytBannerAdView.setVisibility(View.GONE);
            return;
        }

        if (lytBannerAdView != null) lytBannerAdView.setVisibility(View.VISIBLE);
        BannerAdView bannerAdView = (BannerAdView) configuredBanner;
        bannerAdView.setVisibility(View.VISIBLE);
        loadExistingBanner(bannerAdView, prefs.getHomeBannerId());
    }

    /**
     * Fills the activity's native_ad_view container with an inline banner from the exit banner
     * unit, only for the info screen and only when that banner is enabled.
     */
    public void loadNativeAd(boolean infoScreen) {
        if (!infoScreen || !prefs.isExitBannerEnabled()) return;

        View nativeAdView = activity.findViewById(R.id.native_ad_view);
        if (nativeAdView instanceof ViewGroup) {
            loadInlineBanner((ViewGroup) nativeAdView, prefs.getExitBannerId());
        }
    }

    public void loadNativeAdView(View view, boolean adStatus, String diff) {
        // Intentionally empty.
    }

    /**
     * Like loadNativeAd but searches inside the given item view and uses the radio banner unit; a
     * null view does nothing.
     */
    public void loadNativeAdViewHolder(View view, boolean adStatus, String diff) {
        if (!adStatus || !prefs.isRadioBannerEnabled() || view == null) return;

        View nativeAdView = view.findViewById(R.id.native_ad_view);
        if (nativeAdView instanceof ViewGroup) {
            loadInlineBanner((ViewGroup) nativeAdView, prefs.getRadioBannerId());
        }
    }

    public void resumeBannerAd(boolean adStatus) {
        // Intentionally empty.
    }

    private void loadExistingBanner(BannerAdView bannerAdView, String adUnitId) {
        String adUnit = adUnitId.trim();
        // An empty or "0" id, after trimming, leaves the banner unloaded and its visibility
        // unchanged.
        if (adUnit.isEmpty() || "0".equals(adUnit)) return;

        // The same layout view comes back on every loadBannerAd call, so it is registered only
        // once.
        if (!banners.contains(bannerAdView)) {
            banners.add(bannerAdView);
        }

        View container = activity.findViewById(R.id.lyt_banner_ad);
        // Posted so the size is worked out after the view has been laid out and has a width; if
        // the activity is closing by then, the banner is destroyed instead of loaded.
        bannerAdView.post(() -> {
            if (activity.isFinishing() || activity.isDestroyed()) {
                bannerAdView.destroy();
                return;
            }

            float density = activity.getResources().getDisplayMetrics().density;
            // Width in dp comes from the measured width, or the screen width when not yet
            // measured; e.g. 1080 px at density 2.75 gives 392.7, rounded to 393, and never less
            // than 1.
            int availableWidthPx = bannerAdView.getWidth() > 0
                    ? bannerAdView.getWidth()
                    : activity.getResources().getDisplayMetrics().widthPixels;
            int widthDp = Math.max(1, Math.round(availableWidthPx / density));
            bannerAdView.setAdSize(BannerAdSize.sticky(activity, widthDp));
            bannerAdView.setBannerAdEventListener(new BannerAdEventListener() {
                // A loaded banner shows itself and its container; a failed load hides both so the
                // empty slot takes no space.
                @Override
                public void onAdLoaded() {
                    bannerAdView.setVisibility(View.VISIBLE);
                    if (container != null) container.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAdFailedToLoad(AdRequestError adRequestError) {
                    bannerAdView.setVisibility(View.GONE);
                    if (container != null) container.setVisibility(View.GONE);
                }

                @Override
                public void onAdClicked() {
                    // Intentionally empty.
                }

                @Override
                public void onImpression(ImpressionData impressionData) {
                    // Intentionally empty.
                }
            });

            AdRequest request = new AdRequest.Builder(adUnitId).build();
            bannerAdView.loadAd(request);
        });
    }

    /**
     * Replaces whatever the container held with a new BannerAdView spanning its width. Each call
     * creates and registers a new view; views removed from the container stay in banners until
     * destroyBannerAd.
     */
    private void loadInlineBanner(ViewGroup container, String adUnitId) {
        String adUnit = adUnitId.trim();
        if (adUnit.isEmpty() || "0".equals(adUnit)) return;

        container.removeAllViews();
        BannerAdView bannerAdView = new BannerAdView(activity);
        container.addView(bannerAdView, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        banners.add(bannerAdView);

        container.post(() -> {
            if (activity.isFinishing() || activity.isDestroyed()) {
                bannerAdView.destroy();
                return;
            }

            float density = activity.getResources().getDisplayMetrics().density;
            int availableWidthPx = container.getWidth() > 0
                    ? container.getWidth()
                    : activity.getResources().getDisplayMetrics().widthPixels;
            int widthDp = Math.max(1, Math.round(availableWidthPx / density));
            int screenHeightDp = Math.round(activity.getResources().getDisplayMetrics().heightPixels / density);
            // Height cap is a third of the screen height in dp, at least 100; e.g. 2340 px at
            // density 2.75 is 851 dp, and 851 / 3 gives 283 by integer division.
            bannerAdView.setAdSize(BannerAdSize.inline(activity, widthDp, Math.max(100, screenHeightDp / 3)));
            bannerAdView.setBannerAdEventListener(new BannerAdEventListener() {
                @Override
                public void onAdLoaded() {
                    // Intentionally empty.
                }

                @Override
                public void onAdFailedToLoad(AdRequestError adRequestError) {
                    // Only a failed load hides the container; success leaves its visibility as it
                    // was.
                    container.setVisibility(View.GONE);
                }

                @Override
                public void onAdClicked() {
                    // Intentionally empty.
                }

                @Override
                public void onImpression(ImpressionData impressionData) {
                    // Intentionally empty.
                }
            });

            AdRequest request = new AdRequest.Builder(adUnitId).build();
            bannerAdView.loadAd(request);
        });
    }

    public void loadInterstitialAd(boolean adStatus, int interval) {
        loadInterstitialAd(adStatus, interval, false);
    }

    /**
     * fromCategory picks the category interstitial switch and id instead of the radio ones.
     */
    public void loadInterstitialAd(boolean adStatus, int interval, boolean fromCategory) {
        // Readiness and interval are reset before any early return, so after a call with the ad
        // switched off showInterstitialAd shows nothing until a new load succeeds; an interval of
        // 0 or less becomes 1.
        interstitialReady = false;
        interstitialInterval = Math.max(1, interval);

        if (!adStatus) return;

        boolean adEnabled = fromCategory ? prefs.isCategoryInterstitialEnabled()
                : prefs.isRadioInterstitialEnabled();
        if (!adEnabled) return;

        pendingInterstitialId = fromCategory ? prefs.getCategoryInterstitialId()
                : prefs.getRadioInterstitialId();
        if (pendingInterstitialId.trim().isEmpty() || "0".equals(pendingInterstitialId.trim())) {
            return;
        }

        // A new loader is made on every call; the ad replaces interstitialAd only when onAdLoaded
        // arrives.
        interstitialLoader = new InterstitialAdLoader(activity);
        AdRequest request = new AdRequest.Builder(pendingInterstitialId).build();
        interstitialLoader.loadAd(request, new InterstitialAdLoadListener() {
            @Override
            public void onAdLoaded(@NonNull InterstitialAd ad) {
                interstitialAd = ad;
                interstitialReady = true;
                interstitialAd.setAdEventListener(new InterstitialAdEventListener() {
                    @Override
                    public void onAdShown() {
                        // Intentionally empty.
                    }

                    @Override
                    public void onAdFailedToShow(AdError adError) {
                        interstitialReady = false;
                    }

                    // Dismissal drops the ad; nothing in this class reloads it, so another
                    // loadInterstitialAd call is needed for the next one.
                    @Override
                    public void onAdDismissed() {
                        interstitialReady = false;
                        interstitialAd = null;
                    }

                    @Override
                    public void onAdClicked() {
                        // Intentionally empty.
                    }

                    @Override
                    public void onAdImpression(ImpressionData impressionData) {
                        // Intentionally empty.
                    }
                });
            }

            @Override
            public void onAdFailedToLoad(@NonNull AdRequestError adRequestError) {
                interstitialReady = false;
                interstitialAd = null;
            }
        });
    }

    /**
     * Counts one user action and shows the loaded interstitial on every interstitialInterval-th
     * call. With an interval of 3, calls one and two return early and call three resets the count
     * to 0 and shows the ad if ready; the count resets even when no ad is ready, so that turn
     * passes without one.
     */
    public void showInterstitialAd() {
        interstitialActionCount++;
        if (interstitialActionCount < interstitialInterval) return;
        interstitialActionCount = 0;

        if (!interstitialReady || interstitialAd == null || activity.isFinishing()) return;

        interstitialAd.show(activity);
        // Cleared at once so a second call before any listener event cannot show the same ad
        // again.
        interstitialReady = false;
    }

    /**
     * Preloads an app-open ad into appOpenAd for showAppOpenAd to use later; nothing is shown
     * here. It does nothing when the argument is false, the activity is closing, or an ad is
     * already held or loading.
     */
    public void loadAppOpenAd(boolean fromSplashScreen) {
        if (!fromSplashScreen || !prefs.isAppOpenEnabled()) return;
        if (activity.isFinishing() || activity.isDestroyed()) return;
        if (appOpenAd != null || appOpenLoadInProgress) return;

        String adUnitId = prefs.getAppOpenId();
        if (adUnitId.trim().isEmpty() || "0".equals(adUnitId.trim())) return;
        // Set before loadAd so overlapping calls return at the check above until a listener clears
        // it.
        appOpenLoadInProgress = true;

        appOpenLoader = new AppOpenAdLoader(activity);
        AdRequest request = new AdRequest.Builder(adUnitId).build();
        appOpenLoader.loadAd(request, new AppOpenAdLoadListener() {
            @Override
            public void onAdLoaded(@NonNull AppOpenAd ad) {
                appOpenLoadInProgress = false;
                // An ad that arrives after the activity began closing is detached and dropped
                // rather than kept.
                if (activity.isFinishing() || activity.isDestroyed()) {
                    ad.setAdEventListener(null);
                    return;
                }
                appOpenAd = ad;
            }

            @Override
            public void onAdFailedToLoad(@NonNull AdRequestError error) {
                appOpenLoadInProgress = false;
                appOpenAd = null;
            }
        });
    }

    /**
     * Loads and at once shows an app-open ad, then runs onFinished. onFinished runs straight away
     * when the ad is off or the id is empty or "0", and otherwise after a failed load, a failed
     * show or dismissal; null is allowed. This path does not use appOpenLoadInProgress.
     */
    public void loadAppOpenAd(boolean adStatus, Runnable onFinished) {
        if (!adStatus || !prefs.isAppOpenEnabled()) {
            if (onFinished != null) onFinished.run();
            return;
        }

        String adUnitId = prefs.getAppOpenId();
        if (adUnitId.trim().isEmpty() || "0".equals(adUnitId.trim())) {
            if (onFinished != null) onFinished.run();
            return;
        }

        appOpenLoader = new AppOpenAdLoader(activity);
        AdRequest request = new AdRequest.Builder(adUnitId).build();
        appOpenLoader.loadAd(request, new AppOpenAdLoadListener() {
            @Override
            public void onAdLoaded(@NonNull AppOpenAd ad) {
                appOpenAd = ad;
                ad.setAdEventListener(new AppOpenAdEventListener() {
                    @Override
                    public void onAdShown() {
                        AppOpenAdState.markShown();
                    }

                    @Override
                    public void onAdFailedToShow(AdError adError) {
                        appOpenAd = null;
                        if (onFinished != null) onFinished.run();
                    }

                    @Override
                    public void onAdDismissed() {
                        appOpenAd = null;
                        if (onFinished != null) onFinished.run();
                    }

                    @Override
                    public void onAdClicked() {
                        // Intentionally empty.
                    }

                    @Override
                    public void onAdImpression(ImpressionData impressionData) {
                        // Intentionally empty.
                    }
                });
                ad.show(activity);
            }

            @Override
            public void onAdFailedToLoad(@NonNull AdRequestError adRequestError) {
                appOpenAd = null;
                if (onFinished != null) onFinished.run();
            }
        });
    }

    /**
     * Returns true after showing the preloaded app-open ad, otherwise false; when none is held it
     * starts a preload so a later call can succeed.
     */
    public boolean showAppOpenAd(boolean adStatus) {
        if (!adStatus || !prefs.isAppOpenEnabled()) return false;
        if (appOpenAd == null) {
            loadAppOpenAd(true);
            return false;
        }
        return presentAppOpenAd();
    }

    private boolean presentAppOpenAd() {
        if (appOpenAd == null || activity.isFinishing() || activity.isDestroyed()) {
            return false;
        }

        // The field is cleared before showing so this ad is never presented twice and the reload
        // below gets past loadAppOpenAd's already-held check.
        AppOpenAd ad = appOpenAd;
        appOpenAd = null;
        ad.setAdEventListener(new AppOpenAdEventListener() {
            @Override
            public void onAdShown() {
                AppOpenAdState.markShown();
            }

            @Override
            public void onAdFailedToShow(AdError adError) {
                // After a failed show or a dismissal the listener is detached and the next ad is
                // preloaded.
                ad.setAdEventListener(null);
                loadAppOpenAd(true);
            }

            @Override
            public void onAdDismissed() {
                ad.setAdEventListener(null);
                loadAppOpenAd(true);
            }

            @Override
            public void onAdClicked() {
                // Intentionally empty.
            }

            @Override
            public void onAdImpression(ImpressionData impressionData) {
                // Intentionally empty.
            }
        });
        ad.show(activity);
        return true;
    }

    /**
     * Only detaches the listener and drops the held ad, ignoring errors from detaching; a load
     * already in flight can still store a new ad afterwards.
     */
    public void destroyAppOpenAd(boolean adStatus) {
        if (!adStatus) return;
        if (appOpenAd != null) {
            try {
                appOpenAd.setAdEventListener(null);
            } catch (Exception ignored) {
            }
        }
        appOpenAd = null;
    }

    /**
     * Hides the layout banner and its container without destroying it, so loadBannerAd can show it
     * again.
     */
    public void hideBannerAd() {
        View lytBannerAdView = activity.findViewById(R.id.lyt_banner_ad);
        if (lytBannerAdView != null) lytBannerAdView.setVisibility(View.GONE);

        View configuredBanner = activity.findViewById(R.id.bannerAdView);
        if (configuredBanner != null) configuredBanner.setVisibility(View.GONE);
    }

    /**
     * Destroys every tracked banner, layout and inline, swallowing per-view errors so one failure
     * does not stop the rest, then empties the list so later loads start fresh.
     */
    public void destroyBannerAd() {
        for (final BannerAdView bannerAdView : banners) {
            try {
                bannerAdView.setVisibility(View.GONE);
                bannerAdView.destroy();
            } catch (Exception ignored) {
            }
        }

        View lytBannerAdView = activity.findViewById(R.id.lyt_banner_ad);
        if (lytBannerAdView != null) lytBannerAdView.setVisibility(View.GONE);

        banners.clear();
    }
}
