// Stand-in for the Yandex Mobile Ads SDK (com.yandex.android:mobileads), which is not served here.
package com.yandex.mobile.ads.interstitial;

import android.content.Context;

import com.yandex.mobile.ads.common.AdRequest;
import com.yandex.mobile.ads.common.AdRequestError;

/** Completes each load at once, on the calling thread. */
public final class InterstitialAdLoader {

    public InterstitialAdLoader(Context context) {
    }

    public void loadAd(AdRequest request, InterstitialAdLoadListener listener) {
        if (isBlank(request)) listener.onAdFailedToLoad(new AdRequestError("blank ad unit id"));
        else listener.onAdLoaded(new InterstitialAd(request.getAdUnitId()));
    }

    private static boolean isBlank(AdRequest request) {
        String id = request == null ? null : request.getAdUnitId();
        return id == null || id.trim().isEmpty();
    }
}
