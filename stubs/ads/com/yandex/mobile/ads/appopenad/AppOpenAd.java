// Stand-in for the Yandex Mobile Ads SDK (com.yandex.android:mobileads), which is not served here.
package com.yandex.mobile.ads.appopenad;

import android.app.Activity;

import com.yandex.mobile.ads.common.StandInAds;

/** An ad that shows nothing: show() reports it shown and at once dismissed. */
public final class AppOpenAd {

    private AppOpenAdEventListener listener;

    private final String adUnitId;

    AppOpenAd(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdEventListener(AppOpenAdEventListener listener) {
        this.listener = listener;
    }

    public void show(Activity activity) {
        AppOpenAdEventListener l = listener;
        if (l == null) return;
        StandInAds.shown.add(adUnitId);
        l.onAdShown();
        // onAdShown may replace the listener; the dismissal goes to the one that saw it shown.
        l.onAdDismissed();
    }
}
