/*
 * Wraps each subclass layout in a navigation drawer. setContentView installs the drawer layout,
 * inflates the subclass layout into its content frame, then fills the drawer list from two
 * parallel arrays of titles and screens. A tap on an item closes the drawer and starts the chosen
 * screen unless it is the current one. The action bar home button and an optional btn_menu_drawer
 * view both toggle the drawer.
 */
package com.pelvirex.mobile.app.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.graphics.drawable.DrawerArrowDrawable;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.pelvirex.mobile.app.R;
import com.pelvirex.mobile.app.ui.home.HomeAboutActivity;
import com.pelvirex.mobile.app.ui.home.HomeMainTabActivity;
import com.pelvirex.mobile.app.ui.settings.SettingsCallerIDSetupActivity;
import com.pelvirex.mobile.app.ui.settings.SettingsDialingRulesActivity;
import com.pelvirex.mobile.app.ui.settings.SettingsLocalAccessNumberActivity;
import com.pelvirex.mobile.app.ui.settings.SettingsMyCellNumberActivity;
import com.pelvirex.mobile.app.ui.settings.SettingsMyVoipLineActivity;

/**
 * Screen with the menu drawer. Subclasses call setContentView after super.onCreate; their layout
 * is put in the drawer's content frame. The drawer opens from the action bar's home button, from
 * the layout's btn_menu_drawer, or by a swipe from the edge.
 */
public class BaseMenuDrawerActivity extends BaseActivity {

	/**
	 * Parallel to DRAWER_SCREENS: the item at position i shows title i and opens screen i, so both
	 * arrays must keep the same length and order.
	 */
	private static final int[] DRAWER_TITLES = { R.string.drawer_item_home,
			R.string.title_callerid_setup, R.string.title_dialing_rules,
			R.string.title_local_access_number, R.string.title_my_cell,
			R.string.title_my_voip_line, R.string.drawer_item_about };

	private static final Class<?>[] DRAWER_SCREENS = { HomeMainTabActivity.class,
			SettingsCallerIDSetupActivity.class, SettingsDialingRulesActivity.class,
			SettingsLocalAccessNumberActivity.class, SettingsMyCellNumberActivity.class,
			SettingsMyVoipLineActivity.class, HomeAboutActivity.class };

	/**
	 * Null until setContentView(int) runs; onOptionsItemSelected checks for that, while
	 * toggleDrawer assumes it is set.
	 */
	private DrawerLayout mDrawerLayout;
	private ListView mDrawerList;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Shows the home button with a drawer arrow icon; taps on it reach onOptionsItemSelected
		// as android.R.id.home.
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeAsUpIndicator(new DrawerArrowDrawable(getSupportActionBar().getThemedContext()));
	}

	@Override
	public void setContentView(int layoutResID) {
		// Only this int overload is overridden, so subclasses must pass a layout id for the drawer
		// to be built. menu_drawer becomes the real content view, and the subclass layout is
		// attached inside drawer_content.
		super.setContentView(R.layout.menu_drawer);
		getLayoutInflater().inflate(layoutResID, (ViewGroup) findViewById(R.id.drawer_content), true);

		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		mDrawerList = (ListView) findViewById(R.id.drawer_list);

		String[] titles = new String[DRAWER_TITLES.length];
		// Titles are read from string resources at run time, so they follow the current locale.
		for (int i = 0; i < titles.length; i++) {
			titles[i] = getString(DRAWER_TITLES[i]);
		}
		mDrawerList.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
		mDrawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				mDrawerLayout.closeDrawer(GravityCompat.START);
				// The screen already shown is not opened again.
				if (!DRAWER_SCREENS[position].isInstance(BaseMenuDrawerActivity.this)) {
					startActivity(new Intent(BaseMenuDrawerActivity.this, DRAWER_SCREENS[position]));
				}
			}
		});

		// The button is optional; layouts without btn_menu_drawer get no click listener.
		View menuButton = findViewById(R.id.btn_menu_drawer);
		if (menuButton != null) {
			menuButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					toggleDrawer();
				}
			});
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// If the drawer is not built yet, a home tap falls through to the default handling.
		if (item.getItemId() == android.R.id.home && mDrawerLayout != null) {
			toggleDrawer();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Opens or closes the drawer on the START edge, the left one in left-to-right layouts.
	 */
	private void toggleDrawer() {
		if (mDrawerLayout.isDrawerOpen(GravityCompat.START)) {
			mDrawerLayout.closeDrawer(GravityCompat.START);
		} else {
			mDrawerLayout.openDrawer(GravityCompat.START);
		}
	}
}
