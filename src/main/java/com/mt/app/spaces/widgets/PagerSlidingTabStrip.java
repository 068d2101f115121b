/*
 * Shows one tab per page of a ViewPager inside a horizontal scroll view and draws a sliding bar
 * under them. setViewPager builds the tabs from the adapter's titles and registers a page
 * listener. onPageScrolled stores the page position and fraction, scrolls the strip and redraws,
 * and onDraw places the bar from those two values. When the pager comes to rest, or changes page
 * without scrolling, settle clears the fraction so the bar sits exactly under the selected tab.
 * The tabs reflect the adapter only as it was when setViewPager ran.
 */
package com.mt.app.spaces.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A row of tabs for a ViewPager, one per page title. A bar under the tabs follows the pager while
 * it scrolls, and a tap on a tab selects its page.
 */
public class PagerSlidingTabStrip extends HorizontalScrollView {

	private static final int INDICATOR_COLOR = 0xFF316F9F;
	private static final int UNDERLINE_COLOR = 0x1A000000;

	private final LinearLayout mTabsContainer;
	private final Paint mPaint = new Paint();
	private final int mIndicatorHeight;
	private final int mUnderlineHeight;
	private final int mTabPadding;

	private ViewPager mPager;
	private int mCurrentPosition = 0;
	private float mCurrentOffset = 0.0F;
	private int mLastScrollX = 0;
	/**
	 * Last state reported by the pager; onPageSelected reads it to tell a jump without scrolling
	 * apart from a drag or an animated scroll.
	 */
	private int mScrollState = ViewPager.SCROLL_STATE_IDLE;

	public PagerSlidingTabStrip(Context context, AttributeSet attrs) {
		super(context, attrs);
		setFillViewport(true);
		setWillNotDraw(false);
		setHorizontalScrollBarEnabled(false);

		mIndicatorHeight = dp(3);
		mUnderlineHeight = dp(1);
		mTabPadding = dp(12);

		mTabsContainer = new LinearLayout(context);
		mTabsContainer.setOrientation(LinearLayout.HORIZONTAL);
		addView(mTabsContainer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	private int dp(float value) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
	}

	public void setViewPager(ViewPager pager) {
		mPager = pager;
		pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				mCurrentPosition = position;
				mCurrentOffset = positionOffset;
				View tab = mTabsContainer.getChildAt(position);
				// The pager's fraction becomes pixels across the current tab: 0.5 of a 120 px tab
				// scrolls the strip 60 px past that tab's left edge.
				scrollToTab(position, tab != null ? (int) (positionOffset * tab.getWidth()) : 0);
				invalidate();
			}

			@Override
			public void onPageSelected(int position) {
				selectTab(position);
				// A change without scrolling moves the bar at once.
				if (mScrollState == ViewPager.SCROLL_STATE_IDLE) {
					settle(position);
				}
			}

			@Override
			public void onPageScrollStateChanged(int state) {
				mScrollState = state;
				if (state == ViewPager.SCROLL_STATE_IDLE) {
					// Resets the stored fraction to 0 so the bar and the scroll rest on the
					// current tab rather than between two tabs.
					settle(mPager.getCurrentItem());
				}
			}
		});

		mTabsContainer.removeAllViews();
		PagerAdapter adapter = pager.getAdapter();
		int count = adapter == null ? 0 : adapter.getCount();
		for (int i = 0; i < count; i++) {
			addTab(i, adapter.getPageTitle(i));
		}
		mCurrentPosition = pager.getCurrentItem();
		mCurrentOffset = 0.0F;
		selectTab(mCurrentPosition);
		// Tabs just added have no positions until they are laid out, so the first scroll is posted
		// to run later instead of now.
		post(new Runnable() {
			@Override
			public void run() {
				scrollToTab(mCurrentPosition, 0);
			}
		});
	}

	private void addTab(final int position, CharSequence title) {
		TextView tab = new TextView(getContext());
		// Titles may be spanned (emoji images), so they are set as they are.
		tab.setText(title);
		tab.setGravity(Gravity.CENTER);
		tab.setSingleLine();
		tab.setTextColor(0xFF333333);
		tab.setPadding(mTabPadding, 0, mTabPadding, 0);
		tab.setMinWidth(dp(48));
		tab.setMinHeight(dp(40));
		tab.setFocusable(true);
		tab.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Selecting through the pager lets its listener, not this click, update the
				// selected tab and the bar.
				mPager.setCurrentItem(position);
			}
		});
		mTabsContainer.addView(tab, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT));
	}

	private void settle(int position) {
		mCurrentPosition = position;
		mCurrentOffset = 0.0F;
		scrollToTab(position, 0);
		invalidate();
	}

	private void selectTab(int position) {
		for (int i = 0; i < mTabsContainer.getChildCount(); i++) {
			mTabsContainer.getChildAt(i).setSelected(i == position);
		}
	}

	/**
	 * Keeps the tab being scrolled to in view, a tab's width from the left edge when possible.
	 */
	private void scrollToTab(int position, int offset) {
		View tab = mTabsContainer.getChildAt(position);
		if (tab == null) {
			return;
		}
		// Example: the third tab at left 300 and 100 wide, with offset 0, gives 300 - 100 = 200,
		// which leaves the second tab showing at the left edge; only the first tab at rest scrolls
		// to its own left.
		int scrollX = tab.getLeft() + offset;
		if (position > 0 || offset > 0) {
			scrollX -= tab.getWidth();
		}
		// Skips scrollTo when the target has not changed, which happens often while onPageScrolled
		// fires repeatedly.
		if (scrollX != mLastScrollX) {
			mLastScrollX = scrollX;
			scrollTo(scrollX, 0);
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (isInEditMode() || mTabsContainer.getChildCount() == 0) {
			return;
		}
		final int height = getHeight();

		mPaint.setColor(UNDERLINE_COLOR);
		// The canvas already carries the scroll offset, so tab lefts and rights are used directly
		// and the underline spans the whole tab row.
		canvas.drawRect(0, height - mUnderlineHeight, mTabsContainer.getWidth(), height, mPaint);

		// Between two tabs the bar moves and stretches with the pager's offset.
		View current = mTabsContainer.getChildAt(Math.min(mCurrentPosition, mTabsContainer.getChildCount() - 1));
		float left = current.getLeft();
		float right = current.getRight();
		if (mCurrentOffset > 0.0F && mCurrentPosition < mTabsContainer.getChildCount() - 1) {
			View next = mTabsContainer.getChildAt(mCurrentPosition + 1);
			// Example: the current tab spans 0 to 100 and the next spans 100 to 250; at offset 0.4
			// the bar runs from 0 + 100 * 0.4 = 40 to 100 + 150 * 0.4 = 160.
			left = left + (next.getLeft() - left) * mCurrentOffset;
			right = right + (next.getRight() - right) * mCurrentOffset;
		}
		mPaint.setColor(INDICATOR_COLOR);
		canvas.drawRect(left, height - mIndicatorHeight, right, height, mPaint);
	}
}
