/*
 * ViewPager that can turn off swiping. canPage combines the flag set through setPagingEnabled with
 * the linked activity's fullscreen-multistate state. Both touch handlers check canPage first and
 * pass the event to ViewPager only when paging is allowed.
 */
package com.allalin.androidreader.viewpager;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.allalin.androidreader.TwixlReaderAndroidActivity;
import com.allalin.androidreader.extra.TMLog;

/**
 * Horizontal article pager. Swiping can be switched off, and stays off while a multistate is
 * shown fullscreen.
 */
public class TMViewPager extends ViewPager {

	private TwixlReaderAndroidActivity activity;
	private boolean pagingEnabled = true;

	public TMViewPager(Context context) {
		super(context);
	}

	public TMViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void linkActivity(TwixlReaderAndroidActivity activity) {
		TMLog.ed(getClass(), "linkActivity");
		this.activity = activity;
	}

	public void setPagingEnabled(boolean enabled) {
		TMLog.ed(getClass(), "setPagingEnabled");
		this.pagingEnabled = enabled;
	}

	private boolean canPage() {
		// Without a linked activity, only the flag decides.
		return pagingEnabled && !(activity != null && activity.isMultistateFullscreen);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// When paging is off, the pager never intercepts and ViewPager's handler is not called, so
		// touches stay with the child views.
		return canPage() && super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// Returning false here also leaves the event unconsumed when paging is off.
		return canPage() && super.onTouchEvent(ev);
	}
}
