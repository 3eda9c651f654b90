/*
 * Shows one web page, such as the privacy policy, under a toolbar that carries the page title.
 * The title and address come from the "title" and "url" extras. Only an http(s) address is
 * loaded; a blank or other address shows a short themed notice in the WebView instead. The menu
 * opens the address in an external browser. Back goes back in the page history first.
 */
package com.calteto.xgoose.activities;

import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.res.ResourcesCompat;

import com.google.android.material.snackbar.Snackbar;
import com.calteto.xgoose.R;
import com.calteto.xgoose.database.prefs.SharedPref;
import com.calteto.xgoose.utils.Tools;

public class ActivityWebView extends AppCompatActivity {

    private WebView webView;
    private ProgressBar progressBar;
    /**
     * The trimmed "url" extra; empty when it is missing.
     */
    private String url;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Tools.applyTheme(this);
        Tools.enableEdgeToEdge(this);
        setContentView(R.layout.activity_webview);
        Tools.setNavigation(this);

        String title = getIntent().getStringExtra("title");
        String extra = getIntent().getStringExtra("url");
        url = extra == null ? "" : extra.trim();

        Toolbar toolbar = findViewById(R.id.toolbar);
        // The theme has no action bar, so the toolbar becomes it and carries the options menu.
        // Its own title stays off; the layout's TextView shows the title in the app font.
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) getSupportActionBar().setDisplayShowTitleEnabled(false);
        Tools.applyTopSystemBarInsets(toolbar);
        TextView toolbarTitle = findViewById(R.id.toolbar_title);
        toolbarTitle.setText(title == null ? "" : title);
        try {
            toolbarTitle.setTypeface(ResourcesCompat.getFont(this, R.font.custom_font), Typeface.NORMAL);
        } catch (Exception ignored) { }
        findViewById(R.id.btn_back).setOnClickListener(v -> finish());

        progressBar = findViewById(R.id.progressBar);
        webView = findViewById(R.id.webView);
        Tools.applyBottomSystemBarInsets(webView);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                progressBar.setProgress(newProgress);
                progressBar.setVisibility(newProgress < 100 ? View.VISIBLE : View.GONE);
            }
        });
        webView.setWebViewClient(new WebViewClient() {
            // http(s) links stay in the page; any other scheme (mailto:, tel:...) goes to an app.
            private boolean handle(String target) {
                if (target == null || isHttpUrl(target)) return false;
                openExternal(target);
                return true;
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String target) {
                return handle(target);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                return request != null && handle(request.getUrl().toString());
            }

            @Override
            public void onPageFinished(WebView view, String pageUrl) {
                progressBar.setVisibility(View.GONE);
            }
        });

        if (isHttpUrl(url)) {
            progressBar.setVisibility(View.VISIBLE);
            webView.loadUrl(url);
        } else {
            showNotice(url.isEmpty() ? "Адрес страницы не указан." : "Адрес страницы указан неверно.");
        }
    }

    private void showNotice(String text) {
        progressBar.setVisibility(View.GONE);
        boolean dark = new SharedPref(this).getIsDarkTheme();
        String html = "<html><meta name='viewport' content='width=device-width, initial-scale=1'><body style='font-family:Arial,sans-serif;padding:22px;color:"
                + (dark ? "#eeeeee" : "#222222") + ";background:" + (dark ? "#101d24" : "#f0f0f0") + "'><p>"
                + text + "</p></body></html>";
        webView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
    }

    private static boolean isHttpUrl(String s) {
        if (s == null) return false;
        String scheme = Uri.parse(s.trim()).getScheme();
        return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
    }

    private void openExternal(String target) {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(target)));
        } catch (Exception e) {
            Snackbar.make(findViewById(android.R.id.content), "Не удалось открыть ссылку", Snackbar.LENGTH_LONG).show();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_webview, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.open_in_browser) {
            // Only a valid http(s) address is handed to the browser.
            if (isHttpUrl(url)) openExternal(url);
            else Snackbar.make(findViewById(android.R.id.content), "Адрес страницы не указан", Snackbar.LENGTH_LONG).show();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        if (webView != null && webView.canGoBack()) webView.goBack();
        else super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        if (webView != null) webView.destroy();
        super.onDestroy();
    }
}
