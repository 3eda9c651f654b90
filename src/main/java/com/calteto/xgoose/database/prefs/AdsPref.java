/*
 * Stores ad configuration and promo-code state in a private SharedPreferences file, and answers
 * whether each ad slot may show. saveYandexAds writes every slot flag and id at once as strings.
 * Each per-slot check goes through isEnabled, which needs no active promo, ad_status equal to "on"
 * ignoring case, and the slot flag equal to "1". savePromo and clearPromo write or remove the four
 * promo keys together, and isPromoActive reads them back. All writes use apply, so they are queued
 * without blocking the caller.
 */
package com.calteto.xgoose.database.prefs;

import android.content.Context;
import android.content.SharedPreferences;

public class AdsPref {

    private final SharedPreferences prefs;

    public AdsPref(Context ctx) {
        prefs = ctx.getSharedPreferences("com.calteto.xgoose_ads_setting", Context.MODE_PRIVATE);
    }



    /**
     * The enabled arguments are expected as "1" or "0" strings, because isEnabled compares them
     * with "1". ad_status is compared with "on" ignoring case. Any other value, such as "true",
     * reads as disabled.
     */
    public void saveYandexAds(String adStatus, String testMode,
                              String homeBannerEnabled, String homeBannerId,
                              String radioBannerEnabled, String radioBannerId,
                              String exitBannerEnabled, String exitBannerId,
                              String radioInterEnabled, String radioInterId,
                              String catInterEnabled, String catInterId,
                              String appOpenEnabled, String appOpenId) {
        // One editor and one apply keep the whole set consistent: readers never see a new ad
        // status mixed with old slot ids from this file.
        prefs.edit()
                .putString("ad_status", adStatus)
                .putString("yandex_test_mode", testMode)
                .putString("yandex_banner_home_enabled", homeBannerEnabled)
                .putString("yandex_banner_home_id", homeBannerId)
                .putString("yandex_banner_radio_enabled", radioBannerEnabled)
                .putString("yandex_banner_radio_id", radioBannerId)
                .putString("yandex_banner_exit_enabled", exitBannerEnabled)
                .putString("yandex_banner_exit_id", exitBannerId)
                .putString("yandex_interstitial_radio_enabled", radioInterEnabled)
                .putString("yandex_interstitial_radio_id", radioInterId)
                .putString("yandex_interstitial_category_enabled", catInterEnabled)
                .putString("yandex_interstitial_category_id", catInterId)
                .putString("yandex_app_open_enabled", appOpenEnabled)
                .putString("yandex_app_open_id", appOpenId)
                .apply();
    }

    public void setServerConfigLoaded(boolean loaded) {
        // Marks whether a server response has been stored. It defaults to false, so a fresh
        // install reports nothing loaded.
        prefs.edit().putBoolean("server_config_loaded", loaded).apply();
    }

    public boolean isServerConfigLoaded() {
        return prefs.getBoolean("server_config_loaded", false);
    }

    public boolean isGlobalAdsEnabled() {
        // Goes through getAdStatus, whose default is "off", so the result is false until an ad
        // status has been saved.
        return "on".equalsIgnoreCase(getAdStatus());
    }



    public boolean isPromoActive() {

        // A lifetime promo wins before the expiry is read, so its expiry value never matters.
        if (prefs.getBoolean("promo_lifetime", false)) return true;

        long expiresAt = prefs.getLong("promo_expires_at", 0L);
        // Expiry is epoch milliseconds. The default 0 is always in the past, so no saved promo
        // means inactive. For example, with expires_at at now plus 86,400,000, the promo stays
        // active for one more day.
        return expiresAt > System.currentTimeMillis();
    }

    public String getActivePromoCode() {
        return prefs.getString("promo_code", "");
    }

    public long getPromoExpiresAt() {
        return prefs.getLong("promo_expires_at", 0L);
    }

    public boolean isPromoLifetime() {
        return prefs.getBoolean("promo_lifetime", false);
    }

    public void savePromo(String code, long expiresAt, boolean lifetime, long activatedAt) {
        // The activation time is stored but no reader for it appears in this class.
        prefs.edit()
                .putString("promo_code", code)
                .putLong("promo_expires_at", expiresAt)
                .putBoolean("promo_lifetime", lifetime)
                .putLong("promo_activated_at", activatedAt)
                .apply();
    }

    public void clearPromo() {
        // Removing the keys brings back the defaults: no lifetime and expiry 0, so isPromoActive
        // turns false at once.
        prefs.edit()
                .remove("promo_code")
                .remove("promo_expires_at")
                .remove("promo_lifetime")
                .remove("promo_activated_at")
                .apply();
    }

    public boolean isEnabled(String key) {

        // An active promo turns off every slot, whatever the server flags say.
        if (isPromoActive()) return false;

        boolean adStatusOn = "on".equalsIgnoreCase(prefs.getString("ad_status", "off"));
        // Both conditions must hold. For example, ad_status "ON" with the slot flag "1" gives
        // true, while a missing flag falls back to "0" and gives false.
        return adStatusOn && "1".equals(prefs.getString(key, "0"));
    }

    public String get(String key, String def) {
        return prefs.getString(key, def);
    }

    public String getAdStatus()     { return prefs.getString("ad_status", "off"); }
    /**
     * The default is "1", so test mode stays on until a config with a value other than "1" is
     * saved.
     */
    public boolean isTestMode()     { return "1".equals(prefs.getString("yandex_test_mode", "1")); }

    /**
     * Ids default to an empty string when nothing has been saved.
     */
    public String getHomeBannerId()         { return prefs.getString("yandex_banner_home_id", ""); }
    public String getRadioBannerId()        { return prefs.getString("yandex_banner_radio_id", ""); }
    public String getExitBannerId()         { return prefs.getString("yandex_banner_exit_id", ""); }
    public String getRadioInterstitialId()  { return prefs.getString("yandex_interstitial_radio_id", ""); }
    public String getCategoryInterstitialId(){ return prefs.getString("yandex_interstitial_category_id", ""); }
    public String getAppOpenId()            { return prefs.getString("yandex_app_open_id", ""); }

    public boolean isHomeBannerEnabled()          { return isEnabled("yandex_banner_home_enabled"); }
    public boolean isRadioBannerEnabled()         { return isEnabled("yandex_banner_radio_enabled"); }
    public boolean isExitBannerEnabled()          { return isEnabled("yandex_banner_exit_enabled"); }
    public boolean isRadioInterstitialEnabled()   { return isEnabled("yandex_interstitial_radio_enabled"); }
    public boolean isCategoryInterstitialEnabled(){ return isEnabled("yandex_interstitial_category_enabled"); }
    public boolean isAppOpenEnabled()             { return isEnabled("yandex_app_open_enabled"); }

    /**
     * These values are fixed constants and are not read from the preferences file.
     */
    public int getInterstitialAdInterval() { return 3; }
    public boolean getIsOpenAd() { return false; }
    public void setIsOpenAd(boolean v) {}
    public int getNativeAdIndex() { return 4; }
    public int getNativeAdInterval() { return 20; }
}
