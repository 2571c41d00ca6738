/*
 * Shows one frame of a numbered image sequence at a time and lets a horizontal drag scrub through
 * the frames. Touch events go first to a GestureDetector, whose scroll callback turns the
 * accumulated drag into a frame index. Each move event then calls renderImageSequence, which loads
 * that frame only when the index has changed. Frames come from the app assets for magazine apps
 * and from a located file otherwise. They are decoded into one reused bitmap, whose size is set by
 * the first frame decoded.
 */
package com.allalin.androidreader.UIBase.imagesequence;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.allalin.androidreader.Analytics;
import com.allalin.androidreader.FileLocator;
import com.allalin.androidreader.ReaderApplication;
import com.allalin.androidreader.extra.TMFile;
import com.allalin.androidreader.extra.TMLog;
import com.allalin.androidreader.model.ImageSequence;
import com.allalin.androidreader.model.Publication;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class ImageSequenceView extends ImageView {

	private GestureDetector mGestureDetector;

	private ImageSequence imageSequence;

	/**
	 * Accumulated drag offset in pixels, kept by onScroll within 0 to count times scrollSpeed
	 * minus 1.
	 */
	private double totalX = 0;
	private int image = 0;
	/**
	 * Starts at -1 so the first renderImageSequence call, with image 0, always loads a frame.
	 */
	private int previousImage = -1;
	
	/**
	 * Single bitmap that each decode writes into through inBitmap; it is replaced only when a
	 * frame's size differs.
	 */
	private Bitmap bBitmap;
	private BitmapFactory.Options mBitmapOptions = null;

	/**
	 * Set on the first move so the page view is tracked once per view instance.
	 */
	private boolean analyticsSend = false;

	public ImageSequenceView(Context context, AttributeSet ats, ImageSequence imageSequence) {
		super(context, ats);
		this.imageSequence = imageSequence;

		init();
	}

	private void init() {

		TMLog.ed(getClass(), "init");

		GestureListener mGestureListener = new GestureListener();
		this.mGestureDetector = new GestureDetector(getContext(), mGestureListener, null, true);

		this.analyticsSend = false;

		// The first image is shown at once as a placeholder, and renderImageSequence below then
		// replaces it with frame 0.
		Drawable d = TMFile.loadImage(imageSequence.getFirstImageUrl(), 0, 0,0, false);
		setImageDrawable(d);

		setScaleType(android.widget.ImageView.ScaleType.FIT_CENTER);

		renderImageSequence();

	}

	@Override
	public void setImageBitmap(Bitmap bitmap) {
		TMLog.ed(getClass(), "setImageBitmap");
		super.setImageBitmap(bitmap);
		Drawable d = getDrawable();
		if (d != null) {
			// Dithering is turned on for each new bitmap, since the drawable changes with every
			// frame.
			d.setDither(true);
		}

	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		
		TMLog.ed(getClass(), "onTouchEvent");
		// keep the enclosing scroll containers from stealing the drag
		this.getParent().getParent().getParent().requestDisallowInterceptTouchEvent(true);
		// The detector runs first so that onScroll has already updated image when the move case
		// below renders.
		boolean returnValue = mGestureDetector.onTouchEvent(event);
		int action = event.getAction();

		switch (action & MotionEvent.ACTION_MASK) {

		case MotionEvent.ACTION_MOVE:
			if (!analyticsSend) { // don't send analytics data for each tiny move!
				analyticsSend = true;
				Analytics.trackPageView(false, new String[]{"imagesequence", imageSequence.getAnalyticsName()});
			}
			renderImageSequence();
			break;
		}

		return returnValue;
	}

	private class GestureListener extends GestureDetector.SimpleOnGestureListener {

		/**
		 * Returning true claims the gesture, so onTouchEvent returns true on ACTION_DOWN and the
		 * view keeps getting the move events that follow.
		 */
		public boolean onDown(MotionEvent e) {
			return true;
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {

			TMLog.ed(getClass(), "onScroll");
			// Spreads the sequence width evenly over the frames: with w 300 and count 30, each
			// frame covers 10 pixels and maxScroll is 299.
			int scrollSpeed = ((int) imageSequence.getW() / imageSequence.getCount());
			int maxScroll = imageSequence.getCount() * scrollSpeed - 1;

			if (!imageSequence.isReverse()) {
				// GestureDetector reports distanceX as previous minus current position, so
				// negating it makes a rightward drag advance the frames unless the sequence is
				// reversed.
				distanceX = -distanceX;
			}

			if (imageSequence.isLoop()) {

				// Looping wraps past either end: from 295, a step of +10 gives 305, which is above
				// 299, so totalX jumps to 0 and frame 0 shows.
				if ((totalX + distanceX) > maxScroll) {
					totalX = 0;
				} else if ((totalX + distanceX) < 0) {
					totalX = maxScroll;
				} else {
					totalX = totalX + distanceX;
				}

			} else {
				// Without looping the offset is clamped, so the same step leaves totalX at 299 and
				// shows the last frame, 29.
				if ((totalX + distanceX) > maxScroll) {

					totalX = maxScroll;

				} else if ((totalX + distanceX) < 0) {

					totalX = 0;

				} else {
					totalX = totalX + distanceX;
				}
			}

			// totalX stays within 0..maxScroll, so image stays within 0..count-1.
			image = (int) (totalX / scrollSpeed);
			return super.onScroll(e1, e2, distanceX, distanceY);
		}

	}

	public void renderImageSequence() {

		TMLog.ed(getClass(), "renderImageSequence");

		if (image != previousImage) {

			// previousImage is updated before loading, so a frame that fails to load is not
			// retried until the index changes.
			previousImage = image;

			String imagenumber;

			// Frame numbers are zero-padded to three digits, 7 giving 007 and 42 giving 042, to
			// form names like basepath_007.format.
			if (image < 10) {
				imagenumber = "00" + image;
			} else if (image < 100) {
				imagenumber = "0" + image;
			} else {
				imagenumber = ""+image;
			}

			try {
				if (ReaderApplication.appType == Publication.Type.magazine) {

					AssetManager assetManager = ReaderApplication.getAppContext().getAssets();
					InputStream is = assetManager.open("magazine/"+imageSequence.getBasepath()+"_"+imagenumber+"."+imageSequence.getFormat());
					loadImageFromAssets(false, is);
					is.close();
					setImageBitmap(bBitmap);

				} else {
					File sd = FileLocator.getPathForUrl(imageSequence.getBasepath() + "_" + imagenumber + "." + imageSequence.getFormat(), ReaderApplication.readeractivity, 0, 0, 0, false);
					loadImageFromSD(false, sd);
					setImageBitmap(bBitmap);
				}
			} catch (OutOfMemoryError e) {
				// An out-of-memory decode is logged and the app is flagged as a low-memory device
				// instead of the error propagating.
				TMLog.e(getClass(), "OutOfMemory", e);
				ReaderApplication.lowMemoryDevice = true;
			}
			catch (IOException e) { }

		}
	}

	private void loadImageFromAssets(boolean isNewDimension, InputStream f) throws IOException {
		TMLog.ed(getClass(), "loadImageFromSD");

		// The first decode, or one after a size mismatch, reads only the bounds. It then allocates
		// an ARGB_8888 bitmap of that size and decodes the pixels into it.
		if (mBitmapOptions == null || isNewDimension) {
			mBitmapOptions = new BitmapFactory.Options();
			mBitmapOptions.inJustDecodeBounds = true;
			BitmapFactory.decodeStream(f, null, mBitmapOptions);
			bBitmap = Bitmap.createBitmap(mBitmapOptions.outWidth, mBitmapOptions.outHeight, Bitmap.Config.ARGB_8888);
			mBitmapOptions.inJustDecodeBounds = false;
			mBitmapOptions.inBitmap = bBitmap;
			mBitmapOptions.inSampleSize = 1;
			mBitmapOptions.inScaled = false;
			mBitmapOptions.inPurgeable = true;
			// The bounds pass consumed the stream, so it is rewound for the real decode.
			f.reset();
			// The pixels land in bBitmap through inBitmap, so the return value is not kept.
			BitmapFactory.decodeStream(f, null, mBitmapOptions);

		} else {
			// Later frames reuse the existing bitmap; if the new frame's size doesn't fit,
			// decodeStream throws IllegalArgumentException and the load restarts with a fresh
			// bitmap.
			mBitmapOptions.inBitmap = bBitmap;
			try {
				bBitmap = BitmapFactory.decodeStream(f, null, mBitmapOptions);
			} catch (java.lang.IllegalArgumentException e) {
				// Image size is different - create new bitmaps. Try again from scratch.
				loadImageFromAssets(true, f);
			}
		}
	}

	private void loadImageFromSD(boolean isNewDimension, File f) throws IOException {
		TMLog.ed(getClass(), "loadImageFromSD");

		// Any exception here, including a missing file, is logged and swallowed, so none reaches
		// the caller's IOException handler.
		try {

		FileInputStream fs;

		if (mBitmapOptions == null || isNewDimension) {
			mBitmapOptions = new BitmapFactory.Options();
			mBitmapOptions.inJustDecodeBounds = true;
			// Unlike the asset version, each pass opens its own stream, so no reset is needed
			// between the bounds decode and the pixel decode.
			fs = new FileInputStream(f);
			BitmapFactory.decodeStream(fs, null, mBitmapOptions);
			fs.close();
			bBitmap = Bitmap.createBitmap(mBitmapOptions.outWidth, mBitmapOptions.outHeight, Bitmap.Config.ARGB_8888);
			mBitmapOptions.inJustDecodeBounds = false;
			mBitmapOptions.inBitmap = bBitmap;
			mBitmapOptions.inSampleSize = 1;
			mBitmapOptions.inScaled = false;
			mBitmapOptions.inPurgeable = true;

			fs = new FileInputStream(f);
			BitmapFactory.decodeStream(fs, null, mBitmapOptions);
			fs.close();

		} else {
			mBitmapOptions.inBitmap = bBitmap;
			try {
				fs = new FileInputStream(f);
				bBitmap = BitmapFactory.decodeStream(fs, null, mBitmapOptions);
				fs.close();
			} catch (java.lang.IllegalArgumentException e) {
				// Image size is different - create new bitmaps. Try again from scratch.
				loadImageFromSD(true, f);
			}
		}

		} catch (Exception e) {
			TMLog.e(getClass(), "loadImageFromSD", e);
		}
	}
}
