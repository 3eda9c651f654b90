/*
 * Shows an in-app update screen. It takes a release description from an intent extra or from
 * cached remote config, compares its version code with the build's own, and renders a themed HTML
 * page into a WebView. The page calls back into the activity through a JavaScript bridge, either
 * to open a listed http(s) link in an external app or to dismiss the update. The mandatory flag
 * comes first from the intent and is then recomputed from the release. It decides whether back
 * navigation and the "later" action close the screen or show an exit dialog that can minimise or
 * shut down the app. The parsed release is shared by rendering, the bridge and dismissal
 * bookkeeping.
 */
package com.calteto.xgoose.activities;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;

import com.google.android.material.snackbar.Snackbar;
import com.calteto.xgoose.R;
import com.calteto.xgoose.database.prefs.SharedPref;
import com.calteto.xgoose.services.RadioPlayerService;
import com.calteto.xgoose.utils.DpadFocusHelper;
import com.calteto.xgoose.utils.Tools;

import java.net.URL;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class ActivityOta extends AppCompatActivity {

    /**
     * Matches any angle-bracket tag. Group 1 is the closing slash or empty, group 2 is the tag
     * name, and group 3 is the rest of the text up to the first '>'. Group 2 is null when no
     * letter directly follows '<' or '</', as in "<!doctype>" or "< p>".
     */
    private static final Pattern HTML_TAG = Pattern.compile("<(/?)([a-zA-Z][a-zA-Z0-9]*)?([^>]*)>");
    /**
     * Used with matches(), so the lower-cased name must equal one alternative in full: "abbr" is
     * rejected even though it starts with "a".
     */
    private static final Pattern ALLOWED_TAG = Pattern.compile("a|p|br|strong|b|em|i|ul|ol|li");
    /**
     * Case-insensitive, and only at the start or after whitespace, so "data-href" does not count.
     * The value lands in group 1 when double-quoted, group 2 when single-quoted, or group 3 when
     * unquoted.
     */
    private static final Pattern HREF_ATTR = Pattern.compile("(?i)(?:^|\\s)href\\s*=\\s*(?:\"([^\"]*)\"|'([^']*)'|([^\\s\"'>]+))");

    private WebView webView;
    private ProgressBar progress;
    private ImageButton backButton;
    private TextView toolbarTitle;
    private View exitDialogView;
    /**
     * Stays null when loading fails; rendering then uses defaults and openLink does nothing.
     */
    private JSONObject release;
    /**
     * Holds the intent extra until loadRelease overwrites it, so back handling has a value before
     * the release is read.
     */
    private boolean mandatory;
    private boolean fromStartup;
    private boolean externalStoreOpened;

    /**
     * Views must be looked up before setupToolbar and setupExitDialog use them. Both flags must be
     * read before loadRelease, because rendering and back handling consult them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Tools.applyTheme(this);
        Tools.enableEdgeToEdge(this);
        setContentView(R.layout.activity_ota);
        Tools.setNavigation(this);

        webView = findViewById(R.id.ota_webview);
        progress = findViewById(R.id.ota_progress);
        Tools.applyTopSystemBarInsets(findViewById(R.id.ota_toolbar));
        Tools.applyBottomSystemBarInsets(webView);
        backButton = findViewById(R.id.ota_btn_back);
        toolbarTitle = findViewById(R.id.ota_toolbar_title);
        exitDialogView = findViewById(R.id.ota_exit_dialog);

        SharedPref pref = new SharedPref(this);
        setupToolbar();
        setupExitDialog(pref);
        webView.setBackgroundColor(Color.TRANSPARENT);
        // The WebView is transparent, so this window colour is what shows behind the page while it
        // loads.
        getWindow().getDecorView().setBackgroundColor(
                ContextCompat.getColor(
                        this,
                        pref.getIsDarkTheme() ? R.color.color_dark_background : R.color.color_white));

        mandatory = getIntent().getBooleanExtra("mandatory", false);
        // When set, dismissing this screen starts MainActivity before finishing.
        fromStartup = getIntent().getBooleanExtra("fromStartup", false);
        setupWebView();
        loadRelease();
    }

    private void setupToolbar() {
        toolbarTitle.setText("Проверка обновлений");
        // If the font cannot be loaded, the failure is ignored and the title keeps its default
        // typeface.
        try {
            toolbarTitle.setTypeface(ResourcesCompat.getFont(this, R.font.custom_font), Typeface.NORMAL);
        } catch (Exception ignored) { }
        backButton.setOnClickListener(v -> handleBackNavigation());
    }

    /**
     * The dialog is an overlay view inside this layout, not a separate window. When the layout
     * lacks it, setup stops here and showExitDialog and hideExitDialog do nothing.
     */
    private void setupExitDialog(SharedPref sharedPref) {
        if (exitDialogView == null) return;

        View panelView = exitDialogView.findViewById(R.id.lyt_panel_view);
        View panelDialog = exitDialogView.findViewById(R.id.lyt_panel_dialog);
        LinearLayout nativeAdView = exitDialogView.findViewById(R.id.native_ad_view);
        if (nativeAdView != null) {
            nativeAdView.setVisibility(View.GONE);
        }

        if (sharedPref.getIsDarkTheme()) {
            panelView.setBackgroundColor(ContextCompat.getColor(this, R.color.color_dialog_background_dark_overlay));
            panelDialog.setBackgroundResource(R.drawable.bg_dialog_dark);
        } else {
            panelView.setBackgroundColor(ContextCompat.getColor(this, R.color.color_dialog_background_light));
            panelDialog.setBackgroundResource(R.drawable.bg_dialog_default);
        }

        Button cancelButton = exitDialogView.findViewById(R.id.btn_cancel);
        Button minimizeButton = exitDialogView.findViewById(R.id.btn_minimize);
        Button exitButton = exitDialogView.findViewById(R.id.btn_exit);
        // Prepares the overlay for D-pad focus, so showExitDialog can move focus to its first
        // control.
        DpadFocusHelper.prepareFocusableTree(exitDialogView);

        cancelButton.setOnClickListener(view -> hideExitDialog());
        minimizeButton.setOnClickListener(view -> {
            hideExitDialog();
            Intent backToHomeIntent = new Intent(Intent.ACTION_MAIN);
            backToHomeIntent.addCategory(Intent.CATEGORY_HOME);
            backToHomeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(backToHomeIntent);
        });
        // Clears the stored sleep-timer end and asks the player service to shut down through its
        // custom action. It then finishes every activity in the task. If the service cannot be
        // started, the failure is ignored so the app still closes.
        exitButton.setOnClickListener(view -> {
            getSharedPreferences(MainActivity.TIMER_PREFS, MODE_PRIVATE)
                    .edit()
                    .remove(MainActivity.TIMER_END)
                    .apply();
            Intent stopPlayerIntent = new Intent(this, RadioPlayerService.class);
            stopPlayerIntent.setAction("com.calteto.xgoose.shutdown");
            try {
                startService(stopPlayerIntent);
            } catch (Exception ignored) { }
            finishAffinity();
        });
    }

    private void showExitDialog() {
        if (exitDialogView == null) return;
        exitDialogView.setVisibility(View.VISIBLE);
        DpadFocusHelper.focusFirst(exitDialogView);
    }

    private void hideExitDialog() {
        if (exitDialogView != null) {
            exitDialogView.setVisibility(View.GONE);
        }
    }

    /**
     * Shared by the toolbar button and system back. An open dialog is closed first; otherwise a
     * mandatory update shows the dialog instead of leaving. Only an optional update is dismissed.
     */
    private void handleBackNavigation() {
        if (exitDialogView != null && exitDialogView.getVisibility() == View.VISIBLE) {
            hideExitDialog();
            return;
        }
        if (mandatory) {
            showExitDialog();
            return;
        }
        onOptionalBackPressed();
    }

    private void onOptionalBackPressed() {
        // Records the dismissed version in MainActivity's static field before leaving.
        rememberOptionalUpdateDismissed();
        if (fromStartup) {
            startActivity(new Intent(this, MainActivity.class));
        }
        finish();
    }

    private void setupWebView() {
        // JavaScript must be on because the generated buttons call the bridge from onclick
        // handlers.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(false);
        webView.setWebChromeClient(new WebChromeClient());
        webView.setWebViewClient(new WebViewClient() {
            // Returns true, consuming the navigation and handing it to an external app, only for
            // http or https. Any other scheme returns false and the WebView handles it itself.
            private boolean openExternal(String url) {
                if (!isHttpUrl(url)) return false;
                openExternalUrl(url);
                return true;
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return openExternal(url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // A null request is left to the WebView.
                return request != null && openExternal(request.getUrl().toString());
            }
        });
        // The name must match the object used in the generated onclick handlers; onDestroy removes
        // it again.
        webView.addJavascriptInterface(new OtaBridge(), "RadioGooseOta");
    }

    private static boolean isHttpUrl(String url) {
        if (url == null) return false;
        try {
            URL parsed = new URL(url.trim());
            return "https".equalsIgnoreCase(parsed.getProtocol()) || "http".equalsIgnoreCase(parsed.getProtocol());
        } catch (Exception ignored) {
            return false;
        }
    }

    private void openExternalUrl(String url) {
        if (!isHttpUrl(url)) return;
        try {
            // Set before starting the activity and reset when the launch throws, for instance when
            // no app handles the intent; a snackbar then reports the failure.
            externalStoreOpened = true;
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url.trim())));
        } catch (Exception ignored) {
            externalStoreOpened = false;
            Snackbar.make(findViewById(android.R.id.content), "Не удалось открыть ссылку", Snackbar.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Sources are tried in order: the "otaJson" extra, then the cached remote config. Any missing
     * data or parse error ends in renderError.
     */
    private void loadRelease() {
        progress.setVisibility(View.VISIBLE);
        try {
            String embedded = getIntent().getStringExtra("otaJson");
            if (embedded == null || embedded.trim().isEmpty()) {
                String raw = new SharedPref(this).getRemoteConfigJson();
                if (raw != null && !raw.trim().isEmpty()) {
                    JSONObject root = new JSONObject(raw);
                    JSONObject ota = root.optJSONObject("ota");
                    // {"ota":{...}} uses the inner object, {"versionCode":5,...} uses the root
                    // itself, and {"other":1} yields null, which leads to the error page.
                    embedded = ota != null ? ota.toString() : root.has("versionCode") ? root.toString() : null;
                }
            }
            if (embedded == null || embedded.trim().isEmpty()) {
                throw new IllegalStateException("OTA data missing from cached API config");
            }
            release = new JSONObject(embedded);
            // A missing versionCode reads as 0, which is never newer than the build.
            int versionCode = release.optInt("versionCode", 0);
            mandatory = versionCode > MainActivity.VERSION_CODE && release.optBoolean("mandatory", false);
            progress.setVisibility(View.GONE);
            renderPage(
                    versionCode > MainActivity.VERSION_CODE,
                    versionCode > MainActivity.VERSION_CODE
                            ? ""
                            : "Установлена последняя версия."
            );
        } catch (Exception e) {
            progress.setVisibility(View.GONE);
            renderError("Не удалось загрузить параметры обновления.");
        }
    }

    /**
     * Builds the whole page as one string. Text from the release passes through escape, customHtml
     * passes through sanitizeCustomHtml, and missing fields fall back to defaults.
     */
    private void renderPage(boolean updateAvailable, String details) {
        String version = release == null ? "2.7.2" : release.optString("versionName", "2.7.2");
        JSONArray changes = release == null ? new JSONArray() : release.optJSONArray("changelog");
        StringBuilder items = new StringBuilder();
        if (changes != null) {
            for (int i = 0; i < changes.length(); i++) {
                // Each changelog entry is escaped; non-string entries become their string form via
                // optString.
                items.append("<li>").append(escape(changes.optString(i))).append("</li>");
            }
        }
        JSONArray links = release == null ? new JSONArray() : release.optJSONArray("links");
        if (links == null) links = new JSONArray();
        String customHtml = sanitizeCustomHtml(release == null ? "" : release.optString("customHtml", ""));
        boolean dark = new SharedPref(this).getIsDarkTheme();
        String bodyBg = dark ? "#101d24" : "#f0f0f0";
        String textColor = dark ? "#eeeeee" : "#222222";
        String linkColor = dark ? "#90caf9" : "#1565c0";
        String versionStatus = updateAvailable
                ? "<p>Установлена версия: <b>" + escape("2.7.2") + "</b></p>"
                : "<p class='ok'>Установлена последняя версия: <b>" + escape("2.7.2") + "</b></p>";
        StringBuilder buttons = new StringBuilder();
        if (updateAvailable) {
            buttons.append("<section class='actions'><h2>Доступна версия ").append(escape(version)).append("</h2>");
            int added = 0;
            for (int i = 0; i < links.length() && i < 5; i++) {
                JSONObject link = links.optJSONObject(i);
                if (link == null) continue;
                String url = link.optString("url", "").trim();
                String title = link.optString("title", "").trim();
                // Entries without an http(s) url or with a blank title are skipped, which leaves
                // the indices of later entries unchanged.
                if (!isHttpUrl(url) || title.isEmpty()) continue;
                added++;
                buttons.append("<button onclick=\"RadioGooseOta.openLink(").append(i).append(")\">")
                        .append(escape(title))
                        .append("</button>");
            }
            if (added == 0) {
                buttons.append("<p class='required'>Ссылки на обновление пока не указаны. Обратитесь к разработчику.</p>");
            }
            // The "later" button appears only for optional updates; OtaBridge.later checks
            // mandatory again.
            if (!mandatory) {
                buttons.append("<button class='secondary' onclick=\"RadioGooseOta.later()\">Позже</button>");
            } else {
                buttons.append("<p class='required'>Это обязательное обновление. Для продолжения необходимо обновить приложение через один из предложенных источников.</p>");
            }
            buttons.append("</section>");
        } else {
            buttons.append("<section class='actions'></section>");
        }
        String html = "<!doctype html><html><head><meta name='viewport' content='width=device-width, initial-scale=1'>"
                + "<style>@font-face{font-family:'GooseCustom';src:url('file:///android_asset/font/custom_font.ttf');}"
                + "body{font-family:'GooseCustom',Arial,sans-serif;padding:20px;color:" + textColor + ";background:" + bodyBg + "}"
                + "h2{font-size:20px;margin-top:22px}li{margin:12px 0;line-height:1.4}a{color:" + linkColor + ";text-decoration:underline}"
                + "button{width:100%;padding:15px;margin-top:12px;border:0;border-radius:10px;background:#fd783e;color:#000;font-size:16px;font-weight:bold;font-family:inherit}"
                + ".secondary{background:#777;color:white}.required{color:#ef9a9a;font-weight:bold}.ok{color:#36a269;font-weight:bold}"
                + ".custom{padding:12px;margin:18px 0;border-radius:10px;background:" + (dark ? "#222d36" : "#e2e5e6") + "}</style></head><body>"
                + versionStatus
                + buttons
                + (!customHtml.isEmpty() ? "<section class='custom'>" + customHtml + "</section>" : "")
                + "<h2>Что нового в " + escape(version) + "</h2><ul>"
                + (items.length() == 0 ? "<li>Описание изменений не указано</li>" : items)
                + "</ul><script>function setProgress(t){}</script></body></html>";
        // Taps on sanitized anchors in the loaded page then go through the WebViewClient, which
        // sends http(s) targets to an external app.
        webView.loadDataWithBaseURL("https://app.example/", html, "text/html", "UTF-8", null);
    }

    private static String sanitizeCustomHtml(String value) {
        if (value == null || value.trim().isEmpty()) return "";
        String stripped = value
                .replaceAll("(?is)<script\\b[^>]*>.*?</script\\s*>", "")
                .replaceAll("(?is)<style\\b[^>]*>.*?</style\\s*>", "")
                .replaceAll("(?s)<!--.*?-->", "");
        StringBuilder out = new StringBuilder();
        Matcher tag = HTML_TAG.matcher(stripped);
        int last = 0;
        while (tag.find()) {
            // The text before each tag is appended before that tag is judged, so skipped tags
            // still keep their surrounding text.
            out.append(escapeText(stripped.substring(last, tag.start())));
            last = tag.end();
            if (tag.group(2) == null) continue;
            String name = tag.group(2).toLowerCase(Locale.ROOT);
            if (!ALLOWED_TAG.matcher(name).matches()) continue;
            if (!tag.group(1).isEmpty()) {
                // A closing br is dropped, since br is emitted only as an opening tag.
                if (!name.equals("br")) out.append("</").append(name).append('>');
                continue;
            }
            out.append('<').append(name);
            if (name.equals("a")) {
                Matcher href = HREF_ATTR.matcher(tag.group(3));
                if (href.find()) {
                    String url = href.group(1) != null ? href.group(1)
                            : href.group(2) != null ? href.group(2) : href.group(3);
                    if (isHttpUrl(url)) {
                        // The url has angle brackets and double quotes escaped so it cannot end
                        // the attribute early.
                        out.append(" href=\"").append(escapeText(url.trim()).replace("\"", "&quot;")).append('"');
                    }
                }
            }
            out.append('>');
        }
        // Appends text after the last tag; input with no tags at all comes out as escaped plain
        // text.
        out.append(escapeText(stripped.substring(last)));
        return out.toString();
    }

    /**
     * Only angle brackets are escaped, so entities such as &amp; in the custom HTML pass through
     * unchanged.
     */
    private static String escapeText(String s) {
        return s.replace("<", "&lt;").replace(">", "&gt;");
    }

    /**
     * The "later" button is omitted when mandatory is set. If the failure came before the version
     * check, that flag still holds the intent's value.
     */
    private void renderError(String details) {
        boolean dark = new SharedPref(this).getIsDarkTheme();
        String bodyBg = dark ? "#101d24" : "#f0f0f0";
        String textColor = dark ? "#eeeeee" : "#222222";
        String html = "<html><meta name='viewport' content='width=device-width, initial-scale=1'><style>@font-face{font-family:'GooseCustom';src:url('file:///android_asset/font/custom_font.ttf');}body{font-family:'GooseCustom',Arial,sans-serif;padding:22px;color:" + textColor + ";background:" + bodyBg + "}button{width:100%;padding:15px;margin-top:12px;border:0;border-radius:10px;background:#fd783e;color:#000;font-size:16px;font-weight:bold;font-family:inherit}.secondary{background:#777;color:white}</style><body>"
                + "<h2>Обновления Радио Гусь</h2><p>" + escape(details) + "</p>"
                + (mandatory ? "" : "<button class='secondary' onclick='RadioGooseOta.later()'>Позже</button>")
                + "</body></html>";
        webView.loadDataWithBaseURL("https://app.example/", html, "text/html", "UTF-8", null);
    }

    /**
     * The ampersand is replaced first so the entities added by later replacements are not escaped
     * twice. The result fits inside element text and inside attributes in either kind of quote.
     */
    private static String escape(String s) {
        if (s == null) return "";
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;");
    }

    private void rememberOptionalUpdateDismissed() {
        if (release != null) {
            // A static field, so the remembered version lasts only as long as the process.
            MainActivity.dismissedOptionalVersionCode = release.optInt("versionCode", 0);
        }
    }

    /**
     * Routes system back through the same rules as the toolbar button.
     */
    @Override
    public void onBackPressed() {
        handleBackNavigation();
    }

    @Override
    protected void onDestroy() {
        // The bridge is removed and the WebView destroyed before super.onDestroy.
        if (webView != null) {
            webView.removeJavascriptInterface("RadioGooseOta");
            webView.destroy();
        }
        super.onDestroy();
    }

    private class OtaBridge {
        @JavascriptInterface public void later() {
            // Does nothing for a mandatory update, even if the page calls it.
            if (!mandatory) runOnUiThread(() -> {
                rememberOptionalUpdateDismissed();
                if (fromStartup) startActivity(new Intent(ActivityOta.this, MainActivity.class));
                finish();
            });
        }
        @JavascriptInterface public void openLink(int index) {
            runOnUiThread(() -> {
                JSONArray links = release == null ? null : release.optJSONArray("links");
                // The index is checked against the current release, and out-of-range calls are
                // ignored. openExternalUrl then checks the scheme again before launching.
                if (links == null || index < 0 || index >= links.length()) return;
                JSONObject link = links.optJSONObject(index);
                if (link != null) openExternalUrl(link.optString("url", ""));
            });
        }
    }

}
