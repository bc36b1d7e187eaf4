/*
 * Builds the side drawer for a screen and reacts to taps on its items. The constructor sets the
 * toolbar as the action bar, attaches the drawer toggle, fills the header label and creates the
 * item list. buildMenuItems and the click listener must list items in the same order, since clicks
 * are handled by position. Screen type 0 has only a preferences entry, type 1 has seven entries,
 * and any other type gets an empty list. setSelectedItem marks one entry as selected and redraws
 * the list.
 */
package pl.garrevo.mlibro.activity;

import android.app.Activity;
import android.os.Handler;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import norretix.exception.NorretixException;

import java.util.ArrayList;
import java.util.List;

import app.util.AndroidUtils;
import pl.garrevo.mlibro.R;
import pl.garrevo.mlibro.adapters.DrawerAdapter;
import pl.garrevo.mlibro.model.ProgressState;
import pl.garrevo.mlibro.sync.UserPreferences;

public class NavigationDrawer {
	/**
	 * Must be an AppCompatActivity that holds the toolbar, drawer layout, drawer list and label
	 * views; for screen type 1 it must also be a Screen1Tabs.
	 */
	private Activity activity;
	private DrawerLayout drawerLayout;
	private ActionBarDrawerToggle drawerToggle;
	private DrawerAdapter drawerAdapter;
	private int screenType;

	public NavigationDrawer(Activity activity, int screenType) {
		this.activity = activity;
		this.screenType = screenType;

		setupDrawer();
	}

	private void closeDrawerLater() {
		try {
			// Closes the drawer 200 ms after the tap rather than at once.
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					drawerLayout.closeDrawers();
				}
			}, 200);
		}
		catch (Exception e) {
			new NorretixException(e);
		}
	}

	private List<ProgressState> buildMenuItems() {
		ProgressState item;

		ArrayList<ProgressState> items = new ArrayList<ProgressState>();
		switch (screenType) {
			// This single item gets a section start here, then a section end after the switch, and
			// is added there.
			case 0:
				item = new ProgressState(R.string.preferences, AndroidUtils.resolveThemeAttribute(activity, R.attr.iconPreferences));
				item.markSectionStart();
				break;
			case 1:
				item = new ProgressState(R.string.my_content, AndroidUtils.resolveThemeAttribute(activity, R.attr.iconMyContent));
				// The first two groups start with a label, and the last item of every group
				// carries the end mark, so the QR item, alone in its group, carries both.
				item.setSectionLabel(R.string.drawer_label1_work_in);
				items.add(item);

				item = new ProgressState(R.string.my_assignments, AndroidUtils.resolveThemeAttribute(activity, R.attr.iconAssignments));
				item.markSectionEnd();
				items.add(item);

				item = new ProgressState(R.string.qr_scanner, AndroidUtils.resolveThemeAttribute(activity, R.attr.iconQrScanner));
				item.setSectionLabel(R.string.drawer_label2_scan_code);
				item.markSectionEnd();
				items.add(item);

				item = new ProgressState(R.string.preferences, AndroidUtils.resolveThemeAttribute(activity, R.attr.iconPreferences));
				items.add(item);

				item = new ProgressState(R.string.synchronization_data, AndroidUtils.resolveThemeAttribute(activity, R.attr.iconSync));
				items.add(item);

				item = new ProgressState(R.string.player_update, AndroidUtils.resolveThemeAttribute(activity, R.attr.iconPlayer));
				item.markSectionEnd();
				items.add(item);

				item = new ProgressState(R.string.logout, AndroidUtils.resolveThemeAttribute(activity, R.attr.iconLogout));
				// Logout gets its end mark and is added after the switch, the same way as the
				// single item of type 0.
				break;
			default:
				// Unknown screen types leave the drawer empty.
				return items;
		}

		item.markSectionEnd();
		items.add(item);
		return items;
	}

	private void setupDrawer() {
		Toolbar toolbar = (Toolbar)activity.findViewById(R.id.toolbar);
		((AppCompatActivity)activity).setSupportActionBar(toolbar);
		((AppCompatActivity) activity).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		((AppCompatActivity) activity).getSupportActionBar().setHomeButtonEnabled(true);

		drawerLayout = (DrawerLayout)activity.findViewById(R.id.drawer_layout);
		drawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);

		drawerToggle = new ActionBarDrawerToggle(activity, drawerLayout, toolbar, R.string.drawer_open, R.string.drawer_close);
		drawerLayout.setDrawerListener(drawerToggle);
		// Matches the toggle icon to the drawer's current open or closed state.
		drawerToggle.syncState();

		setupTitleLabel();
		setupDrawerItems();
	}

	private void setupDrawerItems() {
		drawerAdapter = new DrawerAdapter(activity, R.layout.common_drawer_item, buildMenuItems());
		ListView drawerList = (ListView)activity.findViewById(R.id.left_drawer);
		drawerList.setAdapter(drawerAdapter);

		AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				closeDrawerLater();
				switch (screenType) {
					case 0:
						// Type 0 has a single item, so only position 0 does anything.
						if (position==0) {
							NavigationHelper.openSettings(activity);
						}
						break;
					case 1:
						switch (position) {
							// Positions 0 and 1 switch tabs in place, so the drawer also closes at
							// once and the matching entry is marked selected; the other positions
							// hand off to NavigationHelper.
							case 0:
								((Screen1Tabs)activity).selectTab(0);
								setSelectedItem(0);
								drawerLayout.closeDrawers();
								break;
							case 1:
								((Screen1Tabs)activity).selectTab(1);
								setSelectedItem(1);
								drawerLayout.closeDrawers();
								break;
							case 2:
								NavigationHelper.openQrScanner(activity);
								break;
							case 3:
								NavigationHelper.openSettings(activity);
								break;
							case 4:
								NavigationHelper.startServiceFull(activity);
								break;
							case 5:
								NavigationHelper.startPlayerUpdate(activity);
								break;
							case 6:
								NavigationHelper.showLogoutDialog(activity);
						}
						break;
				}
			}
		};

		drawerList.setOnItemClickListener(listener);
	}

	private void setupTitleLabel() {
		// A negative type also falls into the else branch, which shows the fixed app name and
		// hides the icon.
		if (screenType > 0) {
			TextView label = (TextView)activity.findViewById(R.id.drawerLabel);
			label.setText(UserPreferences.getLogin(activity));
		}
		else {
			TextView label = (TextView)activity.findViewById(R.id.drawerLabel);
			label.setText("mLibro");
			activity.findViewById(R.id.drawerIcon).setVisibility(View.GONE);
		}
	}

	public void closeDrawer() {
		drawerLayout.closeDrawers();
	}

	public boolean isDrawerOpen() {
		return drawerLayout.isDrawerOpen(GravityCompat.START);
	}

	public void onToggleItemSelected(MenuItem item) {
		drawerToggle.onOptionsItemSelected(item);
	}

	public void setSelectedItem(int itemIndex) {
		// Every entry is cleared first, so exactly one stays selected; itemIndex must lie within
		// the list.
		for (int i=0; i<drawerAdapter.getCount(); i++) {
			ProgressState item = drawerAdapter.getItem(i);
			item.setSelected(false);
		}

		ProgressState selectedItem = drawerAdapter.getItem(itemIndex);
		selectedItem.setSelected(true);
		drawerAdapter.notifyDataSetChanged();
	}
}
