/*
 * Stand-in for the SlidingMenu library's SlidingMenu (not served by Maven Central), written from
 * MenuBaseActivity's calls only: a layout holding the behind view (the side menu) and the above
 * view (the content). showMenu slides the content to the right so the behind view shows, leaving
 * the behind offset of content visible with the shadow on its left edge; showContent brings the
 * content back and hides the behind view. No animation.
 */
package com.jeremyfeinstein.slidingmenu.lib;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

public class SlidingMenu extends FrameLayout {

	/** A swipe to the right that starts in the left margin of the content opens the menu. */
	public static final int TOUCHMODE_MARGIN = 0;

	private final FrameLayout mBehind;
	private final FrameLayout mAbove;
	private final View mShadow;
	private int mBehindOffset;
	private int mShadowWidth;
	private int mTouchModeAbove = TOUCHMODE_MARGIN;
	private boolean mMenuShowing;
	private float mDownX = -1;

	public SlidingMenu(Context context) {
		super(context);
		mBehind = new FrameLayout(context);
		mAbove = new FrameLayout(context);
		mShadow = new View(context);
		addView(mBehind, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		addView(mShadow, new LayoutParams(0, LayoutParams.MATCH_PARENT));
		addView(mAbove, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		showContent();
	}

	/** The side menu's view. */
	public void setMenu(View behind) {
		mBehind.removeAllViews();
		mBehind.addView(behind, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	/** The content's view. */
	public void setContent(View above) {
		mAbove.removeAllViews();
		mAbove.addView(above, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	public void setShadowWidthRes(int resId) {
		mShadowWidth = getResources().getDimensionPixelSize(resId);
		mShadow.getLayoutParams().width = mShadowWidth;
		mShadow.requestLayout();
	}

	public void setShadowDrawable(int resId) {
		mShadow.setBackgroundResource(resId);
	}

	/** The width of content left in sight while the menu shows. */
	public void setBehindOffsetRes(int resId) {
		mBehindOffset = getResources().getDimensionPixelSize(resId);
		((LayoutParams) mBehind.getLayoutParams()).rightMargin = mBehindOffset;
		mBehind.requestLayout();
	}

	/**
	 * How much the behind view is dimmed while it is only partly open. This stand-in has no sliding
	 * animation, so the menu is never partly open and nothing is dimmed.
	 */
	public void setFadeDegree(float fadeDegree) {
	}

	public void setTouchModeAbove(int touchMode) {
		mTouchModeAbove = touchMode;
	}

	public void showMenu() {
		mMenuShowing = true;
		mBehind.setVisibility(VISIBLE);
		mShadow.setVisibility(VISIBLE);
		placeAbove();
	}

	public void showContent() {
		mMenuShowing = false;
		mBehind.setVisibility(GONE);
		mShadow.setVisibility(GONE);
		placeAbove();
	}

	public void toggle() {
		if (mMenuShowing) {
			showContent();
		} else {
			showMenu();
		}
	}

	private void placeAbove() {
		float x = mMenuShowing ? Math.max(0, getWidth() - mBehindOffset) : 0;
		mAbove.setTranslationX(x);
		mShadow.setTranslationX(x - mShadowWidth);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		placeAbove();
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// While the menu shows, a touch on the strip of content still in sight closes it.
		if (mMenuShowing) {
			if (ev.getActionMasked() == MotionEvent.ACTION_DOWN && ev.getX() >= mAbove.getTranslationX()) {
				showContent();
				return true;
			}
			return false;
		}
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			boolean inMargin = ev.getX() < getResources().getDisplayMetrics().density * 48;
			mDownX = (mTouchModeAbove == TOUCHMODE_MARGIN && inMargin) ? ev.getX() : -1;
			break;
		case MotionEvent.ACTION_MOVE:
			if (mDownX >= 0 && ev.getX() - mDownX > ViewConfiguration.get(getContext()).getScaledTouchSlop()) {
				mDownX = -1;
				showMenu();
				return true;
			}
			break;
		}
		return false;
	}
}
