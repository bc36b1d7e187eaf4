/*
 * Configures a WebView from user preferences and logs every value it reads. The constructor stores
 * the settings, SDK level, and preferences after SettingsHelper initializes defaults. configure
 * then applies the layer type, debug flags, base settings and mixed content mode, in that order.
 * Boolean options come through getBooleanPref; list options come through getListPref, which stores
 * an index as a decimal string.
 */
package pl.garrevo.mlibro.webview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.webkit.WebSettings;
import android.webkit.WebView;

import app.util.AppLogger;

import pl.garrevo.mlibro.R;
import pl.garrevo.mlibro.activity.SettingsHelper;

public class AdvancedWebConfigurator {

    private Context context;
    private WebView view;
    private WebSettings settings;
    private int sdkVersion;
    private SharedPreferences prefs;

    AdvancedWebConfigurator(Context context, WebView view) {
        this.context = context;
        this.view = view;
        settings = view.getSettings();
        AppLogger.info("MLIBRO", "webview_webconf: advanced");
        sdkVersion = Build.VERSION.SDK_INT;
        AppLogger.info("MLIBRO", "pref_webview_sdk: " + sdkVersion);

        // Defaults are initialized before the preferences are read.
        SettingsHelper.initDefaults(context);
        prefs = SettingsHelper.getPreferences(context);
    }

    private boolean getBooleanPref(String prefKey, boolean defaultValue) {
        boolean value = prefs.getBoolean(prefKey, defaultValue);
        AppLogger.info("MLIBRO", prefKey + ": " + value);
        return value;
    }

    /**
     * The stored value is a decimal index into the given string array, parsed once to log its
     * entry and again to return it. For example, "1" logs entries[1] and returns 1. A non-numeric
     * or out-of-range value throws.
     */
    private int getListPref(String prefKey, String defaultValue, int resArrayEntryId) {
        String prefValue = prefs.getString(prefKey, defaultValue);
        String[] entryValues = context.getResources().getStringArray(resArrayEntryId);
        AppLogger.info("MLIBRO", prefKey + ": " + prefValue + "; " + entryValues[Integer.parseInt(prefValue)]);
        return Integer.parseInt(prefValue);
    }

    private void applyBaseSettings() {
        settings.setAllowUniversalAccessFromFileURLs(false);
        settings.setAppCacheEnabled(false);
        settings.setBuiltInZoomControls(true);
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        settings.setDisplayZoomControls(false);
        settings.setDomStorageEnabled(getBooleanPref("pref_set_dom_storage_enabled", true));
        settings.setJavaScriptCanOpenWindowsAutomatically(getBooleanPref("pref_set_java_script_can_open_windows_automatically", false));
        settings.setJavaScriptEnabled(true);
        settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
        settings.setLoadWithOverviewMode(getBooleanPref("pref_set_load_with_overview_mode", true));
        settings.setSupportMultipleWindows(getBooleanPref("pref_set_support_multiple_windows", false));
        settings.setSupportZoom(true);
        settings.setUseWideViewPort(true);
    }

    @SuppressLint("NewApi")
    private void applyMixedContentMode() {
        // Applied only on API 21 and above. The list index is passed straight as the mode
        // constant, so the entries array order must follow the constants' values.
        if (sdkVersion >= Build.VERSION_CODES.LOLLIPOP) {
            settings.setMixedContentMode(getListPref(
                    "pref_mixed_content_mode", "0", R.array.prefMixedContentModeEntries));
        }
    }

    /**
     * With the default "0" this is View.LAYER_TYPE_NONE, so the entries array must follow the
     * layer type constants' order.
     */
    private void applyLayerType() {
        // The stored preference index is passed directly as the layer type.
        view.setLayerType(
                getListPref("pref_set_layer_type", "0", R.array.prefLayerTypeEntries),
                null);
    }

    @SuppressLint("NewApi")
    private void applyDebugSettings() {
        // Because of short-circuiting, the draw preference is read and logged only on API 21 and
        // above. Web contents debugging follows the logger's enabled state on KitKat and above.
        if (sdkVersion >= Build.VERSION_CODES.LOLLIPOP &&
                getBooleanPref("pref_enable_slow_whole_document_draw", true)) {
            WebView.enableSlowWholeDocumentDraw();
        }
        if (sdkVersion >= Build.VERSION_CODES.KITKAT) {
            boolean enabled = AppLogger.isEnabled();
            WebView.setWebContentsDebuggingEnabled(enabled);
            AppLogger.info("MLIBRO", "pref_set_web_contents_debugging_enabled: " + enabled);
        }
    }

    /**
     * Runs each group once, in this fixed order.
     */
    public void configure() {
        applyLayerType();
        applyDebugSettings();
        applyBaseSettings();
        applyMixedContentMode();
    }
}
