package com.allalin.androidreader.UIBase;

import android.widget.ImageView;

import com.allalin.androidreader.TwixlReaderAndroidActivity;
import com.allalin.androidreader.extra.TMFile;
import com.allalin.androidreader.extra.TMLog;
import com.allalin.androidreader.model.TMButton;

/**
 * Button hotspot showing the normal image; toggle() swaps between the normal and click images.
 * Its actions are run by the activity. A button without a normal image stays invisible.
 */
public class UIButton extends ImageView {

	private TMButton button;

	public UIButton(TwixlReaderAndroidActivity activity, TMButton button) {
		super(activity);
		TMLog.ed(getClass(), "UIButton");
		this.button = button;

		// The tag is how tap handling finds this view again.
		setTag(button.getNormal());
		// FIT_XY stretches the image to the hotspot bounds, ignoring its aspect ratio.
		setScaleType(ImageView.ScaleType.FIT_XY);

		// The state is reset before the first image is chosen.
		button.reset();
		showImage();
	}

	public void toggle() {
		TMLog.ed(getClass(), "toggle");
		button.toggle();
		showImage();
	}

	private void showImage() {
		// Without a click image, the normal image stays shown in both states.
		String image = button.normalIsVisible() || button.getClick().equals("") ? button.getNormal() : button.getClick();
		// An empty image name clears the drawable instead of loading a file.
		if (image.equals("")) {
			setImageDrawable(null);
		} else {
			setImageDrawable(TMFile.loadImage(image, 0, 0, 0, false));
		}
	}
}
