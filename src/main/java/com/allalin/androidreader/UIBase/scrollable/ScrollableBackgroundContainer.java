package com.allalin.androidreader.UIBase.scrollable;

import android.widget.RelativeLayout;

import com.allalin.androidreader.TwixlReaderAndroidActivity;

/**
 * Layer holding a scrollable's background image or tiles, laid out with margins.
 */
public class ScrollableBackgroundContainer extends RelativeLayout {

	/**
	 * Adds nothing to RelativeLayout; each child's margins give its place.
	 */
	public ScrollableBackgroundContainer(TwixlReaderAndroidActivity activity) {
		super(activity);
	}
}
