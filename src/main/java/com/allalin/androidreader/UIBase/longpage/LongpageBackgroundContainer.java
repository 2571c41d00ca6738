package com.allalin.androidreader.UIBase.longpage;

import android.widget.RelativeLayout;

import com.allalin.androidreader.TwixlReaderAndroidActivity;

/**
 * Layer holding a long page's decoded image slices, each placed by its top margin.
 */
public class LongpageBackgroundContainer extends RelativeLayout {

	/**
	 * Adds nothing to RelativeLayout; each slice's margins give its place.
	 */
	public LongpageBackgroundContainer(TwixlReaderAndroidActivity activity) {
		super(activity);
	}
}
