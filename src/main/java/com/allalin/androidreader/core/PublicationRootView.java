package com.allalin.androidreader.core;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

import com.allalin.androidreader.TwixlReaderAndroidActivity;
import com.allalin.androidreader.extra.TMLog;

/**
 * Root view of the reader. Once the publication renders, every touch on the screen is reported to
 * the activity while it is resumed, which restarts the top bar auto-hide timer.
 */
public class PublicationRootView extends RelativeLayout {

	private TwixlReaderAndroidActivity activity;
	/**
	 * Starts true, so touches are reported even before the first onResume call.
	 */
	private boolean resumed = true;

	public PublicationRootView(Context context) {
		super(context);
	}

	public PublicationRootView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void init(TwixlReaderAndroidActivity activity) {
		TMLog.ed(getClass(), "init");
		this.activity = activity;
	}

	public void onResume() {
		TMLog.ed(getClass(), "onResume");
		resumed = true;
	}

	public void onPause() {
		TMLog.ed(getClass(), "onPause");
		resumed = false;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// Touches arriving before init are not reported.
		if (activity != null && resumed) {
			activity.onTouch(this, ev);
		}
		// Reporting never consumes the event. The default interception result still decides, so
		// child views keep receiving their touches.
		return super.onInterceptTouchEvent(ev);
	}
}
