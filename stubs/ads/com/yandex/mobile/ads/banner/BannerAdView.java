// Stand-in for the Yandex Mobile Ads SDK (com.yandex.android:mobileads), which is not served here.
package com.yandex.mobile.ads.banner;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.yandex.mobile.ads.common.AdRequest;
import com.yandex.mobile.ads.common.AdRequestError;
import com.yandex.mobile.ads.common.StandInAds;

/** An empty frame: its ads load at once and show nothing. */
public class BannerAdView extends FrameLayout {

    private BannerAdEventListener listener;

    public BannerAdView(Context context) {
        super(context);
    }

    public BannerAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdSize(BannerAdSize adSize) {
    }

    public void setBannerAdEventListener(BannerAdEventListener listener) {
        this.listener = listener;
    }

    public void loadAd(AdRequest request) {
        BannerAdEventListener l = listener;
        if (l == null) return;
        if (isBlank(request)) l.onAdFailedToLoad(new AdRequestError("blank ad unit id"));
        else {
            StandInAds.shown.add(request.getAdUnitId());
            l.onAdLoaded();
        }
    }

    public void destroy() {
        listener = null;
        removeAllViews();
    }

    private static boolean isBlank(AdRequest request) {
        String id = request == null ? null : request.getAdUnitId();
        return id == null || id.trim().isEmpty();
    }
}
