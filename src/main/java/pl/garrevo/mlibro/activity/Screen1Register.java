/*
 * Shows the registration page from the intent_register_url extra in a WebView with JavaScript on,
 * and hides the progress bar when a page finishes loading.
 */
package pl.garrevo.mlibro.activity;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;

import norretix.exception.NorretixException;

import pl.garrevo.mlibro.AppConfig;
import pl.garrevo.mlibro.R;

public class Screen1Register extends AppCompatActivity {

    private ProgressBar progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        AppConfig.initApp(this);
        super.onCreate(savedInstanceState);
        try {
            setContentView(R.layout.screen1_register);
            NavigationHelper.initToolbarRes(this, R.string.register);
            String url = getIntent().getStringExtra("intent_register_url");
            WebView webView = findViewById(R.id.register_webkit);
            // The client is attached and progressBar assigned before loadUrl, so onPageFinished
            // never sees a null bar.
            webView.setWebViewClient(new PageLoadClient());
            webView.getSettings().setJavaScriptEnabled(true);
            progressBar = findViewById(R.id.register_webprogress);
            webView.loadUrl(url);
        }
        catch(Exception e) {
            new NorretixException(e);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's home arrow acts like back.
        if (item.getItemId() != android.R.id.home) {
            return super.onOptionsItemSelected(item);
        }
        onBackPressed();
        return false;
    }

    private class PageLoadClient extends WebViewClient {
        /**
         * Called for each finished page, including later navigations; the bar is only ever hidden,
         * never shown again.
         */
        @Override public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            progressBar.setVisibility(View.GONE);
        }
    }
}
