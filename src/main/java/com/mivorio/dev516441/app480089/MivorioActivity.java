/*
 * Base screen for the app's activities. onCreate sets the subclass's layout, installs the toolbar
 * when it is enabled, and offers Up only on non-detail screens whose parent is reachable.
 * onPostCreate calls the swatch hook with -1 colors and posts the delayed ad hook, which onDestroy
 * withdraws. Up opens the first parent class name and finishes this screen.
 */
package com.mivorio.dev516441.app480089;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

public abstract class MivorioActivity extends AppCompatActivity {

	/**
	 * Returns true as soon as any listed parent class loads through Class.forName; an empty list
	 * gives false.
	 */
	public static class ParentChecker {
		public boolean isReachable(MivorioActivity activity, String flavour) {
			for (String name : activity.getParentClassNamesArray()) {
				try {
					Class.forName(name);
					return true;
				} catch (ClassNotFoundException e) {
				}
			}
			return false;
		}
	}

	private final Handler handler = new Handler();
	private final Runnable delayedAdLoad = new Runnable() {
		@Override
		public void run() {
			onDelayedAdLoad();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView();
		if (isToolbarEnabled()) {
			// When isToolbarEnabled() is true, the layout set by setContentView() must contain
			// R.id.toolbar.
			setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
		}
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null && !isDetailActivity() && isParentReachable())
			actionBar.setDisplayHomeAsUpEnabled(true);
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		onToolbarSwatchReady(-1, -1);
		// Posting makes onDelayedAdLoad run after the current main-thread message, so it runs
		// after creation has finished rather than during it.
		handler.post(delayedAdLoad);
	}

	@Override
	protected void onDestroy() {
		handler.removeCallbacks(delayedAdLoad);
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		String[] parents = getParentClassNamesArray();
		// Only the first parent is opened; with no parents, Up falls through to the default
		// handling.
		if (item.getItemId() == android.R.id.home && parents.length > 0) {
			startActivity(new Intent().setClassName(this, parents[0]));
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean showTextSize) {
		return true;
	}

	protected void setToolbarTitle(int resId) {
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null)
			actionBar.setTitle(resId);
		else
			setTitle(resId);
	}

	protected void onToolbarSwatchReady(int swatchColor, int textColor) {
	}

	public void onDelayedAdLoad() {
	}

	protected abstract void setContentView();

	protected abstract String getActivityTitleForAnalytics();

	protected abstract String getActivityTypeForAnalytics();

	protected abstract boolean getHandleCustomWindowColor();

	public abstract String[] getParentClassNamesArray();

	protected abstract boolean isDetailActivity();

	protected abstract boolean isParentReachable();

	protected abstract boolean isToolbarEnabled();
}
