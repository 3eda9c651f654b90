// Stand-in for the Yandex Mobile Ads SDK (com.yandex.android:mobileads), which is not served here.
package com.yandex.mobile.ads.common;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Not part of the SDK: what the stand-in has shown, by ad unit id (a banner once it loads). */
public final class StandInAds {

    public static final List<String> shown = Collections.synchronizedList(new ArrayList<>());

    private StandInAds() {
    }
}
