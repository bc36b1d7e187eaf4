package pl.garrevo.mlibro.activity;

import android.os.Bundle;
import android.view.MenuItem;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;

import norretix.exception.NorretixException;
import pl.garrevo.mlibro.AppConfig;
import pl.garrevo.mlibro.R;
import pl.garrevo.mlibro.model.Source;
import pl.garrevo.mlibro.sync.ServerPrefs;

/**
 * Banner-list screen.
 */
public class SettingsBannerListActivity extends AppCompatActivity {
	/**
	 * Run through servers to see banners.
	 */
	public void loadBanners() {
		StringBuilder sb = new StringBuilder();
		sb.append("<html><body>");
		for (Source source : ServerPrefs.buildServerCatalog(this).getSources()) {
			sb.append("<p>").append(source.getHost()).append("<br>");
			// Each banner is loaded from the server's title value with a fixed banner path added.
			sb.append("<img style='border:1px solid silver;margin-top:5px' src='").append(source.getTitle()).append("/mlibro/android/banner.png").append("'/>");
			sb.append("<p><hr>");
		}
		sb.append("</body></html>");
		WebView v = (WebView)findViewById(R.id.bannerWebView);
		// The markup is built by hand and shown as HTML.
		v.loadData(sb.toString(), "text/html; charset=utf-8", "utf-8");
	}

	/**
	 * Override back button.
	 */
	@Override
	public void onBackPressed() {
		// return to the settings screen
		NavigationHelper.returnToSettings(this);
	}

	/**
	 * Screen entry point.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		AppConfig.initApp(this);
		super.onCreate(savedInstanceState);

		try {
			// enable action bar
			setContentView(R.layout.settings_banner_list);
			NavigationHelper.initToolbarText(this, "Instances banners");
			loadBanners();
		} catch (Exception e) {
			new NorretixException(e);
		}
	}

	/**
	 * Events in action bar.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// handle home-button
		switch (item.getItemId()) {
			// Home behaves like back and reopens the settings screen.
			case android.R.id.home:
				onBackPressed();
				return false;
		}
		return super.onOptionsItemSelected(item);
	}
}
