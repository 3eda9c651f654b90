/*
 * The ad-removal screen. A themed HTML page in a WebView shows the current promo state and a
 * button that asks for a code through a JavaScript bridge and TvDialogPanel. applyCode checks the
 * code against the promo codes in the saved server settings (case-insensitive after trim, active,
 * today within start_date..end_date) and keeps it in AdsPref; a refused code saves nothing. On
 * opening, a saved promo that has expired is cleared.
 */
package com.calteto.xgoose.activities;

import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.InputType;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;

import com.calteto.xgoose.R;
import com.calteto.xgoose.callbacks.CallbackSettings;
import com.calteto.xgoose.database.prefs.AdsPref;
import com.calteto.xgoose.database.prefs.SharedPref;
import com.calteto.xgoose.models.PromoCode;
import com.calteto.xgoose.utils.Tools;
import com.calteto.xgoose.utils.TvDialogPanel;
import com.google.gson.Gson;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class ActivityPromoCode extends AppCompatActivity {

    private static final long DAY_MS = 86400000L;

    private WebView webView;
    private AdsPref adsPref;
    private boolean dark;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Tools.applyTheme(this);
        Tools.enableEdgeToEdge(this);
        setContentView(R.layout.activity_promo_code);
        Tools.setNavigation(this);

        adsPref = new AdsPref(this);
        dark = new SharedPref(this).getIsDarkTheme();
        Tools.applyTopSystemBarInsets(findViewById(R.id.promo_toolbar));
        TextView title = findViewById(R.id.promo_toolbar_title);
        title.setText("Отключение рекламы");
        try {
            title.setTypeface(ResourcesCompat.getFont(this, R.font.custom_font), Typeface.NORMAL);
        } catch (Exception ignored) { }
        findViewById(R.id.promo_btn_back).setOnClickListener(v -> finish());

        webView = findViewById(R.id.promo_webview);
        Tools.applyBottomSystemBarInsets(webView);
        webView.setBackgroundColor(Color.TRANSPARENT);
        getWindow().getDecorView().setBackgroundColor(
                ContextCompat.getColor(this, dark ? R.color.color_dark_background : R.color.color_white));
        // JavaScript only runs the page's own button, which calls the bridge below.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.addJavascriptInterface(new PromoBridge(), "RadioGoosePromo");

        // A dated promo whose time is over is removed; a lifetime one never expires.
        long now = System.currentTimeMillis();
        if (!adsPref.isPromoLifetime() && adsPref.getPromoExpiresAt() <= now
                && !adsPref.getActivePromoCode().isEmpty()) {
            adsPref.clearPromo();
        }
        render(null, false);
    }

    /**
     * Checks the code against the saved server settings and, when it is valid, keeps it; the page
     * is then drawn again with the result. A refused code leaves the saved promo untouched.
     */
    public void applyCode(String code) {
        String entered = code == null ? "" : code.trim();
        if (entered.isEmpty()) {
            render("Введите промокод.", false);
            return;
        }
        List<PromoCode> codes = loadPromoCodes();
        if (codes == null) {
            render("Настройки сервера ещё не загружены. Попробуйте позже.", false);
            return;
        }
        long now = System.currentTimeMillis();
        String refusal = "Промокод не найден.";
        for (PromoCode p : codes) {
            if (p == null || p.code == null || !p.code.trim().equalsIgnoreCase(entered)) continue;
            String reason = checkPromo(p, now);
            if (reason != null) {
                refusal = reason;
                continue;
            }
            // A lifetime promo is kept with lifetime=true; AdsPref then ignores its expiry.
            long expiresAt = now + p.days * DAY_MS;
            adsPref.savePromo(p.code.trim(), expiresAt, p.lifetime, now);
            render(p.lifetime ? "Промокод активирован: реклама отключена навсегда."
                    : "Промокод активирован: реклама отключена до " + formatTime(expiresAt) + ".", true);
            return;
        }
        render(refusal, false);
    }

    /**
     * Returns null when the promo may be used now, otherwise the message that refuses it.
     */
    private static String checkPromo(PromoCode p, long now) {
        if (!p.active) return "Промокод отключён.";
        if (!p.lifetime && p.days <= 0) return "Промокод недействителен.";
        try {
            SimpleDateFormat day = dayFormat();
            // Today at midnight, local time, compared with the bounds parsed the same way.
            Date today = day.parse(day.format(new Date(now)));
            if (p.start_date != null && !p.start_date.trim().isEmpty()
                    && today.before(day.parse(p.start_date.trim()))) {
                return "Промокод ещё не действует.";
            }
            if (p.end_date != null && !p.end_date.trim().isEmpty()
                    && today.after(day.parse(p.end_date.trim()))) {
                return "Срок действия промокода истёк.";
            }
        } catch (ParseException e) {
            // A bound that cannot be read is not taken as "no bound".
            return "Промокод недействителен.";
        }
        return null;
    }

    private static SimpleDateFormat dayFormat() {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        f.setLenient(false);
        return f;
    }

    /**
     * The promo codes from the saved server settings, an empty list when they have none, or null
     * when no settings are saved or they cannot be read.
     */
    private List<PromoCode> loadPromoCodes() {
        String raw = new SharedPref(this).getRemoteConfigJson();
        if (raw == null || raw.trim().isEmpty()) return null;
        try {
            CallbackSettings cs = new Gson().fromJson(raw, CallbackSettings.class);
            if (cs == null || cs.settings == null) return null;
            return cs.settings.promo_codes == null ? Collections.emptyList() : cs.settings.promo_codes;
        } catch (Exception e) {
            return null;
        }
    }

    private void askForCode() {
        EditText input = new EditText(this);
        input.setSingleLine(true);
        input.setHint("Промокод");
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        TvDialogPanel.showInput(this, "Промокод", "Введите промокод, чтобы отключить рекламу.", input,
                "Отмена", "Применить", null, () -> applyCode(input.getText().toString()));
    }

    /**
     * Draws the page: the current promo state, an optional message (green when ok, red when not)
     * and the button that asks for a code.
     */
    private void render(String message, boolean ok) {
        String state;
        if (adsPref.isPromoActive()) {
            String code = escape(adsPref.getActivePromoCode());
            state = adsPref.isPromoLifetime()
                    ? "<p class='ok'>Промокод <b>" + code + "</b> активен. Реклама отключена навсегда.</p>"
                    : "<p class='ok'>Промокод <b>" + code + "</b> активен. Реклама отключена до <b>"
                    + escape(formatTime(adsPref.getPromoExpiresAt())) + "</b>.</p>";
        } else {
            state = "<p>Промокод не активирован. Введите промокод, чтобы отключить рекламу.</p>";
        }
        String html = "<!doctype html><html><head><meta name='viewport' content='width=device-width, initial-scale=1'>"
                + "<style>@font-face{font-family:'GooseCustom';src:url('file:///android_asset/font/custom_font.ttf');}"
                + "body{font-family:'GooseCustom',Arial,sans-serif;padding:20px;color:" + (dark ? "#eeeeee" : "#222222")
                + ";background:" + (dark ? "#101d24" : "#f0f0f0") + "}p{line-height:1.4}"
                + "button{width:100%;padding:15px;margin-top:12px;border:0;border-radius:10px;background:#fd783e;color:#000;font-size:16px;font-weight:bold;font-family:inherit}"
                + ".ok{color:#36a269}.err{color:#ef5350;font-weight:bold}</style></head><body>"
                + "<h2>Отключение рекламы</h2>" + state
                + (message == null ? "" : "<p class='" + (ok ? "ok" : "err") + "' id='message'>" + escape(message) + "</p>")
                + "<button onclick=\"RadioGoosePromo.enterCode()\">Ввести промокод</button></body></html>";
        webView.loadDataWithBaseURL("https://app.example/", html, "text/html", "UTF-8", null);
    }

    private static String formatTime(long millis) {
        return new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.US).format(new Date(millis));
    }

    private static String escape(String s) {
        if (s == null) return "";
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;");
    }

    @Override
    protected void onDestroy() {
        if (webView != null) {
            webView.removeJavascriptInterface("RadioGoosePromo");
            webView.destroy();
        }
        super.onDestroy();
    }

    private class PromoBridge {
        @JavascriptInterface public void enterCode() {
            runOnUiThread(() -> {
                if (!isFinishing()) askForCode();
            });
        }
    }
}
