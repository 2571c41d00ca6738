package com.allalin.androidreader.UIBase.scrollable;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.allalin.androidreader.TwixlReaderAndroidActivity;
import com.allalin.androidreader.UIBase.movie.MovieArea;
import com.allalin.androidreader.UIBase.webview.UIWebview;
import com.allalin.androidreader.extra.TMLog;

/**
 * Overlay holding a scrollable's movies and web viewers. cleanup() stops the movies, unloads the
 * web views and removes every child.
 */
public class ScrollableInteractiveContainer extends RelativeLayout {

	public ScrollableInteractiveContainer(TwixlReaderAndroidActivity activity) {
		super(activity);
	}

	public void cleanup() {
		TMLog.ed(getClass(), "cleanup");

		// Only direct children are stopped or cleared; nested groups are searched only for web
		// views. A MovieArea is stopped and never searched.
		for (int i = 0; i < getChildCount(); i++) {
			View childView = getChildAt(i);

			if (childView instanceof MovieArea) {
				((MovieArea) childView).stopMovie();
			} else if (childView instanceof ImageView) {
				((ImageView) childView).setImageBitmap(null);
			} else if (childView instanceof ViewGroup) {
				unloadWebviews((ViewGroup) childView);
			}
		}

		// Removal comes after the loop so the child indexes stay valid while iterating.
		removeAllViews();
	}

	// Web viewers sit nested inside their layout frames, so the tree is searched for them.
	private void unloadWebviews(ViewGroup group) {
		for (int i = 0; i < group.getChildCount(); i++) {
			View child = group.getChildAt(i);
			if (child instanceof UIWebview) {
				((UIWebview) child).unloadWebview();
			} else if (child instanceof ViewGroup) {
				unloadWebviews((ViewGroup) child);
			}
		}
	}
}
