/*
 * Wraps the sequence view so it fills this layout, which is then sized and placed on the page by
 * its own layout params.
 */
package com.allalin.androidreader.UIBase.imagesequence;

import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.allalin.androidreader.TwixlReaderAndroidActivity;
import com.allalin.androidreader.extra.TMLog;
import com.allalin.androidreader.model.ImageSequence;

/**
 * Container placing a drag-to-scrub image sequence on the page.
 */
public class UIImageSequence extends RelativeLayout {

	public UIImageSequence(TwixlReaderAndroidActivity activity, ImageSequence imageSequence) {
		super(activity);
		TMLog.ed(getClass(), "UIImageSequence");

		// Built in code, so no XML attributes are passed.
		ImageSequenceView sequenceView = new ImageSequenceView(activity, null, imageSequence);
		addView(sequenceView, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
	}
}
