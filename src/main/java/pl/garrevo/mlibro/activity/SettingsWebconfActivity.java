/*
 * Hosts the SettingsHelper preference fragment in settings_container and offers a menu action that
 * resets those settings and shows a new fragment. Home goes through onBackPressed, which this
 * class does not override.
 */
package pl.garrevo.mlibro.activity;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;

import norretix.exception.NorretixException;
import pl.garrevo.mlibro.AppConfig;
import pl.garrevo.mlibro.R;

public class SettingsWebconfActivity extends AppCompatActivity {

    /**
     * A new fragment replaces the old one after SettingsHelper.reset, so the screen is rebuilt
     * after the reset instead of keeping the fragment created before it.
     */
    private void resetWebconf() {
        SettingsHelper.reset(SettingsWebconfActivity.this);
        getFragmentManager().beginTransaction().replace(R.id.settings_container, new SettingsHelper()).commit();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        AppConfig.initApp(this);
        super.onCreate(savedInstanceState);
        try {
            setContentView(R.layout.settings);
            NavigationHelper.initToolbarRes(this, R.string.pref_label_webconf);
            // getFragmentManager is the framework manager, so SettingsHelper is a framework
            // Fragment, not an androidx one.
            getFragmentManager().beginTransaction().replace(R.id.settings_container, new SettingsHelper()).commit();
        } catch (Exception e) {
            new NorretixException(e);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.settings_webconf_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return false;
            case R.id.webconf_reset:
                resetWebconf();
                return false;
        }
        return super.onOptionsItemSelected(item);
    }
}
