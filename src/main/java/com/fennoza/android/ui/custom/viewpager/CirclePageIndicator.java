/*
 * A View that registers itself as the bound ViewPager's page listener, follows the selected page
 * and redraws, while relaying every callback to one optional listener. The page count comes from
 * the pager's adapter each time it measures or draws, so notifyDataSetChanged only needs to
 * invalidate. All sizes derive from a radius of 4 dp.
 */
package com.fennoza.android.ui.custom.viewpager;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

/**
 * Draws one circle a page of the bound ViewPager, centred in a row; the current page's circle is
 * filled and the others are outlined.
 */
public class CirclePageIndicator extends View implements PageIndicator {

	private final Paint mPaintStroke = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint mPaintFill = new Paint(Paint.ANTI_ALIAS_FLAG);
	/**
	 * 4 dp in pixels, such as 8 px at density 2; the stroke width is 1 dp.
	 */
	private final float mRadius;
	private ViewPager mViewPager;
	private ViewPager.OnPageChangeListener mListener;
	private int mCurrentPage;

	public CirclePageIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		float density = getResources().getDisplayMetrics().density;
		mRadius = 4 * density;
		mPaintStroke.setStyle(Paint.Style.STROKE);
		mPaintStroke.setStrokeWidth(density);
		mPaintStroke.setColor(Color.DKGRAY);
		mPaintFill.setStyle(Paint.Style.FILL);
		mPaintFill.setColor(Color.DKGRAY);
	}

	@Override
	public void setViewPager(ViewPager view) {
		mViewPager = view;
		// This replaces the pager's earlier listener; a listener given to setOnPageChangeListener
		// still hears every event through this view.
		mViewPager.setOnPageChangeListener(this);
		invalidate();
	}

	@Override
	public void setViewPager(ViewPager view, int initialPosition) {
		setViewPager(view);
		setCurrentItem(initialPosition);
	}

	@Override
	public void setCurrentItem(int item) {
		// mViewPager is dereferenced, so setViewPager must come first.
		mViewPager.setCurrentItem(item);
		mCurrentPage = item;
		invalidate();
	}

	@Override
	public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
		mListener = listener;
	}

	@Override
	public void notifyDataSetChanged() {
		invalidate();
	}

	private int getPageCount() {
		// Zero with no pager or adapter, so nothing is drawn and the width is only padding plus 1.
		return mViewPager == null || mViewPager.getAdapter() == null ? 0 : mViewPager.getAdapter().getCount();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Each page gets 3 radii of width: 5 pages at 8 px take 120 px plus padding, and the added
		// 1 makes up for the cast dropping the fraction.
		int width = (int) (getPaddingLeft() + getPaddingRight() + getPageCount() * 3 * mRadius + 1);
		// Diameter plus a stroke on both sides: at density 2 that is 16 + 4 + 1 = 21 px plus
		// padding.
		int height = (int) (getPaddingTop() + getPaddingBottom() + 2 * mRadius + 2 * mPaintStroke.getStrokeWidth() + 1);
		setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int count = getPageCount();
		float step = 3 * mRadius;
		// The centre of the first circle: with width 200, 5 pages and a step of 24, (200 − 120) /
		// 2 + 12 = 52, giving centres 52, 76, 100, 124 and 148 around the middle, 100.
		float left = (getWidth() - count * step) / 2 + step / 2;
		float cy = getHeight() / 2f;
		for (int i = 0; i < count; i++) {
			canvas.drawCircle(left + i * step, cy, mRadius, i == mCurrentPage ? mPaintFill : mPaintStroke);
		}
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		if (mListener != null) {
			mListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
		}
	}

	@Override
	public void onPageSelected(int position) {
		// The filled circle follows the pager's selection as well as setCurrentItem.
		mCurrentPage = position;
		invalidate();
		if (mListener != null) {
			mListener.onPageSelected(position);
		}
	}

	@Override
	public void onPageScrollStateChanged(int state) {
		if (mListener != null) {
			mListener.onPageScrollStateChanged(state);
		}
	}
}
