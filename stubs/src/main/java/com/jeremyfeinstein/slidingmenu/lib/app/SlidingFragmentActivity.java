// Stand-in for the SlidingMenu library (com.jeremyfeinstein.slidingmenu.lib), written for this project.
package com.jeremyfeinstein.slidingmenu.lib.app;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

/**
 * A SherlockFragmentActivity whose window content is a SlidingMenu: setContentView fills the
 * menu's above view and setBehindContentView its behind view. Back closes an open menu.
 */
public class SlidingFragmentActivity extends SherlockFragmentActivity {
	private static final String STATE_MENU_SHOWING = "SlidingFragmentActivity.menuShowing";

	private SlidingMenu mSlidingMenu;
	private boolean mInstalled;

	public SlidingMenu getSlidingMenu() {
		if (mSlidingMenu == null) {
			mSlidingMenu = new SlidingMenu(this);
		}
		return mSlidingMenu;
	}

	/** Puts the sliding menu into the window once; ActionBarSherlock does the actual setContentView. */
	private void installSlidingMenu() {
		if (!mInstalled) {
			mInstalled = true;
			super.setContentView(getSlidingMenu(), new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		}
	}

	@Override
	public void setContentView(int layoutResID) {
		FrameLayout above = getSlidingMenu().getContent();
		above.removeAllViews();
		getLayoutInflater().inflate(layoutResID, above, true);
		installSlidingMenu();
	}

	@Override
	public void setContentView(View view) {
		setContentView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
	}

	@Override
	public void setContentView(View view, ViewGroup.LayoutParams params) {
		view.setLayoutParams(params);
		getSlidingMenu().setContent(view);
		installSlidingMenu();
	}

	public void setBehindContentView(int layoutResID) {
		FrameLayout behind = getSlidingMenu().getMenu();
		behind.removeAllViews();
		getLayoutInflater().inflate(layoutResID, behind, true);
		installSlidingMenu();
	}

	public void setBehindContentView(View view) {
		getSlidingMenu().setMenu(view);
		installSlidingMenu();
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Installs the menu even when setContentView or setBehindContentView was never called,
		// where SlidingMenu's activity throws IllegalStateException from onPostCreate if either is
		// missing.
		installSlidingMenu();
		if (savedInstanceState != null && savedInstanceState.getBoolean(STATE_MENU_SHOWING)) {
			getSlidingMenu().showMenu(false);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean(STATE_MENU_SHOWING, getSlidingMenu().isMenuShowing());
	}

	public void showMenu() {
		getSlidingMenu().showMenu();
	}

	public void showContent() {
		getSlidingMenu().showContent();
	}

	public void toggle() {
		getSlidingMenu().toggle();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && getSlidingMenu().isMenuShowing()) {
			showContent();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onBackPressed() {
		if (getSlidingMenu().isMenuShowing()) {
			showContent();
		} else {
			super.onBackPressed();
		}
	}
}
