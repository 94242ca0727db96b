/*
 * Base activity for dashboard screens: on creation it either hides the action-bar title or finds
 * this screen's position among the app's activity class names, loads a banner when the subclass
 * asks for ads, and builds an options menu with a share item. Subclasses choose ads and title
 * hiding through the two abstract methods.
 */
package com.ixlerel.dev636428.app798604;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.LinearLayout;

public abstract class DashboardActivity extends AndromoRecyclerActivity {

	/**
	 * Tells whether or not the current activity is marked for displaying advertisements.
	 * 
	 * @return true if advertisements shall be displayed
	 */
	protected abstract boolean shouldShowAds();

	/**
	 * @return true if the action bar's flag shall be switched off
	 */
	protected abstract boolean shouldHideActionBar();

	/**
	 * Position of this activity among the names from getActivityClassNames, or -1 when none
	 * matched or when the title was hidden and the search was skipped.
	 */
	int navIndex = -1;

	private ImageView backgroundImage;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (shouldHideActionBar()) {
			final ActionBar actionBar = getSupportActionBar();
			if (actionBar != null) {
				actionBar.setDisplayShowTitleEnabled(false);
			}
		} else {
			// Compares the full class name with the package name plus each entry. Example: package
			// p, entries A and B, class p.B gives index 1.
			if (navIndex == -1) {
				final String[] classNames = getActivityClassNames();
				final String classPath = getClass().getName();
				final String packageName = this.getPackageName() + ".";
				int i = 0;
				final int count = classNames.length;
				for (; i < count; i++) {
					if (classPath.equals(packageName + classNames[i])) {
						break;
					}
				}
				// The loop ends with i == count only when no entry matched.
				navIndex = i == count ? -1 : i;
			}
		}

		// The banner goes into contentAdLayout only when ads are wanted;
		// AdHelper.onActivityCreated runs either way.
		if (shouldShowAds()) {
			final LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
			AdHelper.loadBanner(this, adLayout);
		}
		AdHelper.onActivityCreated();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		final MenuInflater menuInflater = getMenuInflater();
		if (menuInflater != null) {
			menuInflater.inflate(R.menu.dashboard_options_menu, menu);
		}

		// Added after the inflated menu and always shown as an action with the share icon.
		MenuItem share = menu.add(0, R.id.share, 0, R.string.options_menu_share);
		if (share != null) {
			share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			share.setIcon(R.drawable.ic_share_black_24dp);
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (backgroundImage != null) {
			backgroundImage.setImageDrawable(null);
			backgroundImage.setBackgroundDrawable(null);
			backgroundImage = null;
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.share: {
				startActivity(DeviceUtils.createShareIntent(this));
				return true;
			}
			default: {
				// Items other than share go to AppNames.handleMenuItem first; the superclass sees
				// them only when it returns false.
				return AppNames.handleMenuItem(this, item)
						|| super.onOptionsItemSelected(item);
			}
		}
	}

}
