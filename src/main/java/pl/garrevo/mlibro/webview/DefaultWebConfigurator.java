/*
 * Applies a fixed WebView setup without reading any preferences: configure sets the base options
 * and then applyLegacySettings adds the version-gated ones. Unlike the advanced setup, DOM storage
 * and overview mode are always on, the layer type is left unchanged, and mixed content is never
 * allowed on API 21 and above.
 */
package pl.garrevo.mlibro.webview;

import android.annotation.SuppressLint;
import android.os.Build;
import android.webkit.WebSettings;
import android.webkit.WebView;

import app.util.AppLogger;

public class DefaultWebConfigurator {

    private WebView view;
    private WebSettings settings;
    private int sdkVersion;

    DefaultWebConfigurator(WebView view) {
        this.view = view;
        settings = view.getSettings();
        AppLogger.info("MLIBRO", "webview_webconf: default");
        sdkVersion = Build.VERSION.SDK_INT;
        AppLogger.info("MLIBRO", "pref_webview_sdk: " + sdkVersion);
    }

    /**
     * On API 21 and above this enables slow whole-document drawing and blocks mixed content. On
     * KitKat and above, debugging follows the logger state.
     */
    @SuppressLint("NewApi")
    private void applyLegacySettings() {
        if (sdkVersion >= Build.VERSION_CODES.LOLLIPOP) {
            WebView.enableSlowWholeDocumentDraw();
            settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        }
        if (sdkVersion >= Build.VERSION_CODES.KITKAT) {
            boolean enabled = AppLogger.isEnabled();
            WebView.setWebContentsDebuggingEnabled(enabled);
            AppLogger.info("MLIBRO", "pref_set_web_contents_debugging_enabled: " + enabled);
        }
    }

    public void configure() {
        settings.setAllowUniversalAccessFromFileURLs(false);
        settings.setAppCacheEnabled(false);
        settings.setBuiltInZoomControls(true);
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        settings.setDisplayZoomControls(false);
        settings.setDomStorageEnabled(true);
        settings.setJavaScriptEnabled(true);
        settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
        settings.setLoadWithOverviewMode(true);
        settings.setSupportZoom(true);
        settings.setUseWideViewPort(true);
        applyLegacySettings();
    }
}
