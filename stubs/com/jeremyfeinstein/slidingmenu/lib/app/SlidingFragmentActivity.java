/*
 * Stand-in for the SlidingMenu library's SlidingFragmentActivity (not served by Maven Central),
 * written from MenuBaseActivity's calls only. A SherlockFragmentActivity whose window holds a
 * SlidingMenu: setContentView fills the content (above) view, setBehindContentView the side menu.
 */
package com.jeremyfeinstein.slidingmenu.lib.app;

import android.os.Bundle;
import android.view.View;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

public class SlidingFragmentActivity extends SherlockFragmentActivity {

	private SlidingMenu mSlidingMenu;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mSlidingMenu = new SlidingMenu(this);
		// The sliding menu is in the window from the start, so fragments can be placed in either
		// view as soon as their layouts are set.
		super.setContentView(mSlidingMenu);
	}

	@Override
	public void setContentView(int layoutResID) {
		setContentView(getLayoutInflater().inflate(layoutResID, mSlidingMenu, false));
	}

	@Override
	public void setContentView(View view) {
		mSlidingMenu.setContent(view);
	}

	public void setBehindContentView(int layoutResID) {
		mSlidingMenu.setMenu(getLayoutInflater().inflate(layoutResID, mSlidingMenu, false));
	}

	public SlidingMenu getSlidingMenu() {
		return mSlidingMenu;
	}

	/** Shows the side menu when the content shows, and the content when the side menu shows. */
	public void toggle() {
		mSlidingMenu.toggle();
	}
}
