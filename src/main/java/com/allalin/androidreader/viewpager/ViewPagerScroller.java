/*
 * Replaces a ViewPager's internal scroller with this decelerating one. setViewPagerSpeed stores
 * the duration and then swaps the scroller in. Both startScroll overloads then use that stored
 * duration, so page turns always take the same time.
 */
package com.allalin.androidreader.viewpager;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.view.animation.DecelerateInterpolator;
import android.widget.Scroller;

import com.allalin.androidreader.extra.TMLog;

import java.lang.reflect.Field;

/**
 * Scroller put into a ViewPager in place of its own, so page turns take a fixed duration.
 */
public class ViewPagerScroller extends Scroller {

	/**
	 * Duration in ms of each scroll, 250 until setViewPagerSpeed changes it.
	 */
	private int mScrollDuration = 250;

	public ViewPagerScroller(Context context) {
		super(context, new DecelerateInterpolator());
	}

	public void setViewPagerSpeed(int durationMs, ViewPager pager) {
		TMLog.ed(getClass(), "setViewPagerSpeed");
		mScrollDuration = durationMs;
		try {
			// The pager's private "mScroller" field is set by reflection; if that fails, the error
			// is logged and the pager keeps its own scroller.
			Field scroller = ViewPager.class.getDeclaredField("mScroller");
			scroller.setAccessible(true);
			scroller.set(pager, this);
		} catch (Exception e) {
			TMLog.e(getClass(), "Failed to set the pager scroller", e);
		}
	}

	@Override
	public void startScroll(int startX, int startY, int dx, int dy) {
		super.startScroll(startX, startY, dx, dy, mScrollDuration);
	}

	@Override
	public void startScroll(int startX, int startY, int dx, int dy, int duration) {
		// The duration ViewPager passes in is ignored in favour of the fixed one.
		super.startScroll(startX, startY, dx, dy, mScrollDuration);
	}
}
