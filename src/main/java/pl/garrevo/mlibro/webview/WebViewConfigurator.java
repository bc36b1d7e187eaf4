/*
 * Chooses the advanced configurator, which reads preferences and needs a context, for
 * WEBCONF_ADVANCED, and the fixed default configurator for any other type.
 */
package pl.garrevo.mlibro.webview;

import android.content.Context;
import android.webkit.WebView;

public class WebViewConfigurator {

    public static void configure(Context context, WebView view, WebConfType confType) {
        if (confType.equals(WebConfType.WEBCONF_ADVANCED))
            new AdvancedWebConfigurator(context, view).configure();
        else
            new DefaultWebConfigurator(view).configure();
    }

    public enum WebConfType {
        WEBCONF_DEFAULT,
        WEBCONF_ADVANCED
    }
}
