/*
 * Handles an opened link. It picks the app language from the host's top-level domain. Only when
 * the host and port match a known server does it save that server, and, if the link has a token,
 * it sends that token to Screen1Login for a fresh login. initApp runs before super.onCreate and
 * setContentView, so the current locale is in place when the layout inflates.
 */
package pl.garrevo.mlibro.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import norretix.exception.NorretixException;
import app.util.AppLogger;
import app.util.PreferenceStore;

import pl.garrevo.mlibro.AppConfig;
import pl.garrevo.mlibro.R;
import pl.garrevo.mlibro.model.LanguageCatalog;
import pl.garrevo.mlibro.sync.DeeplinkState;
import pl.garrevo.mlibro.sync.LoginHelper;
import pl.garrevo.mlibro.sync.ServerPrefs;

public class Screen1Deeplink extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        AppConfig.initApp(this);
        super.onCreate(savedInstanceState);

        try {
            setContentView(R.layout.screen1_deeplink);

            Uri uri = getIntent().getData();
            String host = uri.getHost();
            String path = uri.getPath();
            String token = uri.getQueryParameter("token");
            // Computed even for unknown hosts, so any link can switch the language.
            String lang = languageFromHost(host);

            AppLogger.debug("DEEPLINK host", host);
            AppLogger.debug("DEEPLINK path", path);
            AppLogger.debug("DEEPLINK token", token != null ? "<redacted>" : null);
            AppLogger.debug("DEEPLINK language", lang);

            // Only a server of the server list, or one the user added, is taken from a link, so a
            // link to any other host stores no server and sends no login there
            boolean known = host != null && isKnownServer(uri.getAuthority());
            if (known) {
                // The authority keeps the link's port, so a link to a server on another port logs
                // in there
                applyServer(uri.getAuthority());
            }

            if (lang != null) {
                applyLanguage(lang);
            }

            if (known && token != null) {
                openLogin(path, token);
            }
        } 
        catch (Exception e) {
            new NorretixException(e);
        }
    }

    // Maps the top-level domain of the host to an app language
    private String languageFromHost(String host) {
        if (host == null) {
            return null;
        }
        String lang;
        // Without a dot the whole host is matched, so a host such as localhost falls to the
        // default; a host ending in .cz gives "cs" and one ending in .mx gives "es".
        int i = host.lastIndexOf(".");
        if (i != -1) {
            lang = host.substring(i+1);
        }
        else {
            lang = host;
        }
        switch (lang) {
            case "pl": return "pl";
            case "cz": return "cs";
            case "no": return "no";
            case "mx": return "es";
            default: return "en";
        }
    }

    private void applyLanguage(String lang) {
        // The language is stored first, then resetLanguage clears the cached value so initApp
        // reads this new preference and applies the locale.
        PreferenceStore.putString(this, "pref_language", lang);
        AppConfig.resetLanguage(this);
    }

    private boolean isKnownServer(String host) {
        LanguageCatalog servers = ServerPrefs.buildServerCatalog(this);
        return servers != null && servers.getTitles().contains("https://" + host);
    }

    private void applyServer(String host) {
        // Saves the server as a custom entry and as pref_server; resetServer then clears the
        // cached URL and instance folder so both are rebuilt for this server.
        String serverUrl = "https://" + host;
        ServerPrefs.saveCustomServer(this, serverUrl);
        PreferenceStore.putString(this, "pref_server", serverUrl);
        AppConfig.resetServer(this);
    }

    private void openLogin(String path, String token) {
        // Any current session is dropped before the token login. Setting fromDeeplink makes
        // Screen1Login take its link branch and read the token extra.
        LoginHelper.clearSession(this);
        AppConfig.fromDeeplink = true;
        Intent intent = new Intent(this, Screen1Login.class);
        intent.putExtra(DeeplinkState.deeplinkTokenKey, token);
        startActivity(intent);
    }
}
