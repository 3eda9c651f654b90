/*
 * Holds app-wide settings as Serializable public fields, with switches stored as strings such as
 * "0", "1" or "off" rather than booleans, plus the promo code list.
 */
package com.calteto.xgoose.models;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Settings implements Serializable {

    public String ad_status = "off";

    public String fcm_notification_topic = "";
    public String onesignal_app_id = "";
    public String more_apps_url = "";
    public String privacy_policy = "";
    public String visual_effects = "";
    /**
     * Dual quality starts on ("1") and genre hiding starts off ("0"), while every ad switch below
     * starts at "0".
     */
    public String dual_quality_enabled = "1";
    public String hide_genres = "0";

    /**
     * Each Yandex ad slot below has an enabled flag, a configured id and an effective id, all
     * defaulting to disabled and empty.
     */
    public String yandex_test_mode = "1";

    public String yandex_banner_home_enabled = "0";
    public String yandex_banner_home_id = "";
    public String yandex_banner_home_effective_id = "";

    public String yandex_banner_radio_enabled = "0";
    public String yandex_banner_radio_id = "";
    public String yandex_banner_radio_effective_id = "";

    public String yandex_banner_exit_enabled = "0";
    public String yandex_banner_exit_id = "";
    public String yandex_banner_exit_effective_id = "";

    public String yandex_interstitial_radio_enabled = "0";
    public String yandex_interstitial_radio_id = "";
    public String yandex_interstitial_radio_effective_id = "";
    public String yandex_interstitial_category_enabled = "0";
    public String yandex_interstitial_category_id = "";
    public String yandex_interstitial_category_effective_id = "";

    public String yandex_app_open_enabled = "0";
    public String yandex_app_open_id = "";
    public String yandex_app_open_effective_id = "";

    /**
     * Starts as an empty list, so code reading a default Settings object can iterate it without a
     * null check.
     */
    public List<PromoCode> promo_codes = new ArrayList<>();
}
