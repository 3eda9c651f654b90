// Stand-in for the Yandex Mobile Ads SDK (com.yandex.android:mobileads), which is not served here.
package com.yandex.mobile.ads.banner;

import android.content.Context;

public final class BannerAdSize {

    private BannerAdSize() {
    }

    public static BannerAdSize sticky(Context context, int widthDp) {
        return new BannerAdSize();
    }

    public static BannerAdSize inline(Context context, int widthDp, int maxHeightDp) {
        return new BannerAdSize();
    }
}
