/*
 * Login screen that chooses in onCreate where to go. After a deep link it shows the form and logs
 * in with the link's token. With an existing session it opens the tabs, and before the first-run
 * wizard is done it opens the wizard. Otherwise it shows the username and password form. Both
 * login paths run LoginHelper on a new single-thread executor off the UI thread, then go back to
 * the UI thread to hide the progress bar and, on success, start the services and open Screen1Tabs.
 */
package pl.garrevo.mlibro.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import norretix.exception.NorretixException;
import norretix.image.ImageLoader;
import norretix.model.Request;

import pl.garrevo.mlibro.AppConfig;
import pl.garrevo.mlibro.R;
import pl.garrevo.mlibro.model.Source;
import pl.garrevo.mlibro.service.ServiceLauncher;
import pl.garrevo.mlibro.sync.BannerImage;
import pl.garrevo.mlibro.sync.DeeplinkState;
import pl.garrevo.mlibro.sync.LoginHelper;
import pl.garrevo.mlibro.sync.ServerPrefs;
import pl.garrevo.mlibro.sync.WizardState;

public class Screen1Login extends AppCompatActivity {

    /**
     * These fields are set only in the branches that show the login form.
     */
    private NavigationDrawer navigationDrawer;
    private EditText usernameField;
    private EditText passwordField;
    private ProgressBar progressBar;
    private Source loginInfo;

    /**
     * With the drawer closed, back moves the whole task to the background instead of finishing
     * this screen.
     */
    @Override public void onBackPressed() {
        if (navigationDrawer.isDrawerOpen()) {
            navigationDrawer.closeDrawer();
        }
        else {
            moveTaskToBack(true);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        AppConfig.initApp(this);
        super.onCreate(savedInstanceState);

        try {
            // This is checked before isLoggedIn, so a link login goes ahead even when a session
            // already exists.
            if (AppConfig.fromDeeplink) {
                setContentView(R.layout.screen1_login);
                navigationDrawer = new NavigationDrawer(this,0);
                NavigationHelper.setTitleRes(this, R.string.app_name);
                usernameField = findViewById(R.id.username);
                passwordField = findViewById(R.id.password);
                progressBar = findViewById(R.id.loginProgressBar);
                // The current server supplies the host in the info text and the base of the
                // register URL.
                loginInfo = ServerPrefs.findCurrentServer(this);
                showLoginInfo();
                loadBanner();
                loginFromLink(getIntent().getStringExtra(DeeplinkState.deeplinkTokenKey));
            }
            else if (LoginHelper.isLoggedIn(this)) {
                openTabs();
            }
            else if (!WizardState.isInitialized(this)) {
                openWizard();
            }
            else {
                setContentView(R.layout.screen1_login);
                navigationDrawer = new NavigationDrawer(this,0);
                NavigationHelper.setTitleRes(this, R.string.app_name);
                usernameField = findViewById(R.id.username);
                passwordField = findViewById(R.id.password);
                progressBar = findViewById(R.id.loginProgressBar);
                loginInfo = ServerPrefs.findCurrentServer(this);
                showLoginInfo();
                loadBanner();
            }
        }
        catch (Exception e) {
            new NorretixException(e);
        }
    }

    /**
     * Runs before Screen1Tabs opens, both after a successful login and when a session already
     * exists.
     */
    private void startServices() {
        ServiceLauncher.startSynchro(this, false,true);
        ServiceLauncher.startPlayerIfReady(this);
        ServiceLauncher.startUserProfile(this);
    }

    private void loginWithToken(String token) {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        // Shows the progress bar before the network work starts; runOnUiThread runs it right away
        // when already on the UI thread.
        runOnUiThread(() -> {
            progressBar.setVisibility(View.VISIBLE);
        });
        executor.execute(() -> {
            // Runs off the UI thread. On failure the bar is hidden and the screen stays as it is.
            boolean loggedIn = LoginHelper.loginWithToken(this, token, true);
            runOnUiThread(() -> {
                progressBar.setVisibility(View.GONE);
                if (loggedIn) {
                    openTabs();
                }
            });
        });
    }

    private void loginWithCredentials(String login, String passwd) {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        runOnUiThread(() -> {
            progressBar.setVisibility(View.VISIBLE);
        });
        executor.execute(() -> {
            // Same flow as the token login, but with the typed credentials.
            boolean ok = LoginHelper.login(this, login, passwd, true);
            runOnUiThread(() -> {
                progressBar.setVisibility(View.GONE);
                if (ok) {
                    openTabs();
                }
            });
        });
    }

    private void loginFromLink(String token) {
        loginWithToken(token);
    }

    private void openTabs() {
        startServices();
        startActivity(new Intent(this, Screen1Tabs.class));
    }

    private void openWizard() {
        startActivity(new Intent(this, WizardActivity.class));
    }

    private void loadBanner() {
        ImageView iv = findViewById(R.id.screen1_banner);
        BannerImage b = new BannerImage();
        String url = b.getRemoteUrl();
        File file = b.getLocalFile();
        // The Request pairs the banner's remote URL with its local file, and ImageLoader puts the
        // result into the banner view.
        Request r = new Request(url, file);
        ImageLoader.getInstance(this).load(r, iv);
    }

    private void showLoginInfo() {
        // The host of the current server is inserted into the login_info format string.
        String txt = String.format(getString(R.string.login_info), loginInfo.getHost());
        TextView tv = findViewById(R.id.screen1_login_info);
        tv.setText(txt);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        navigationDrawer.onToggleItemSelected(item);
        return super.onOptionsItemSelected(item);
    }

    public void onLoginButtonClick(View v) {
        // Both fields are trimmed, so leading or trailing spaces in the password are dropped too.
        String login = usernameField.getText().toString().trim();
        String passw = passwordField.getText().toString().trim();
        loginWithCredentials(login, passw);
    }

    public void onRegisterButtonClick(View v) {
        // Screen1Register reads this URL back from the intent_register_url extra.
        String url = loginInfo.getUrl() + "/user/custom_register";
        startActivity(new Intent(this, Screen1Register.class).putExtra("intent_register_url", url));
    }
}
