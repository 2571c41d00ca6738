// Stand-in for PlugPDF's ReaderView: a plain horizontal strip of the pages, one screen per page or two-page spread, drawn by PDFDocument.
package com.epapyrus.plugpdf.core.viewer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.epapyrus.plugpdf.core.PDFDocument;
import com.epapyrus.plugpdf.core.PropertyManager;
import com.epapyrus.plugpdf.core.annotation.AnnotEventListener;
import com.epapyrus.plugpdf.core.annotation.AnnotLink;

import org.apache.pdfbox.pdmodel.encryption.InvalidPasswordException;

import java.util.ArrayList;
import java.util.List;

public class ReaderView extends HorizontalScrollView {
	private final LinearLayout strip;
	private final GestureDetector gestures;
	private final List<int[]> spreads = new ArrayList<>(); // {first page, page count}
	private PDFDocument doc;
	private BasePlugPDFDisplay.PageDisplayMode displayMode = BasePlugPDFDisplay.PageDisplayMode.HORIZONTAL;
	private ReaderListener readerListener;
	private AnnotEventListener annotListener;
	private int pageIdx;
	private int flingDirection;

	public ReaderView(Context context) {
		super(context);
		setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		strip = new LinearLayout(context);
		addView(strip);
		gestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				AnnotLink link = linkAt(e);
				boolean handled = link != null && annotListener != null && annotListener.onTapUp(link);
				if (link != null && !handled && link.getPageIdx() >= 0) goToPage(link.getPageIdx());
				if (readerListener != null) readerListener.onSingleTapUp(e);
				return true;
			}

			@Override
			public boolean onDoubleTap(MotionEvent e) {
				if (readerListener != null) readerListener.onDoubleTapUp(e);
				return true;
			}

			@Override
			public void onLongPress(MotionEvent e) {
				AnnotLink link = linkAt(e);
				boolean handled = link != null && annotListener != null && annotListener.onLongPressDown(link);
				if (!handled && readerListener != null) readerListener.onLongPress(e);
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				if (readerListener != null) readerListener.onScroll((int) distanceX, (int) distanceY);
				return false;
			}

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				flingDirection = velocityX < 0 ? 1 : -1;
				return false;
			}
		});
	}

	/**
	 * The fit type is ignored here, unlike in PlugPDF, where it sets how pages fit the view; scale
	 * always fits the whole spread within both the view's width and height.
	 */
	public void setFitType(BasePlugPDFDisplay.FitType type) {
	}

	public void setPageDisplayMode(BasePlugPDFDisplay.PageDisplayMode mode) {
		displayMode = mode;
		layoutPages();
	}

	public void setReaderListener(ReaderListener listener) {
		readerListener = listener;
	}

	public void setAnnotEventListener(AnnotEventListener listener) {
		annotListener = listener;
	}

	public void openFile(String path, String password) {
		DocumentState.OPEN state = DocumentState.OPEN.SUCCESS;
		try {
			doc = new PDFDocument(path, password);
		} catch (InvalidPasswordException e) {
			state = DocumentState.OPEN.WRONG_PASSWD;
		} catch (Exception e) {
			Log.e("ReaderView", "openFile failed: " + path, e);
			state = DocumentState.OPEN.CORRUPTED;
		}
		layoutPages();
		final DocumentState.OPEN result = state;
		post(new Runnable() {
			@Override
			public void run() {
				if (readerListener != null) readerListener.onLoadFinish(result);
			}
		});
	}

	public void goToPage(int idx) {
		if (doc == null || idx < 0 || idx >= doc.getPageCount()) return;
		boolean changed = idx != pageIdx;
		pageIdx = idx;
		showSpread();
		if (changed && readerListener != null) readerListener.onGoToPage(pageIdx, doc.getPageCount());
	}

	public int getPageIdx() {
		return pageIdx;
	}

	public void clear() {
		strip.removeAllViews();
		spreads.clear();
		if (doc != null && !doc.wasReleased()) doc.release();
	}

	// One screen-sized, centred container per spread, holding an ImageView per page.
	private void layoutPages() {
		strip.removeAllViews();
		spreads.clear();
		if (doc == null || getWidth() == 0) return;
		int count = doc.getPageCount();
		for (int i = 0; i < count; ) {
			boolean pair = displayMode == BasePlugPDFDisplay.PageDisplayMode.BILATERAL_HORIZONTAL && i + 1 < count
					&& !(i == 0 && PropertyManager.getUseBilateralCoverDisplay());
			int n = pair ? 2 : 1;
			spreads.add(new int[] { i, n });
			LinearLayout spread = new LinearLayout(getContext());
			spread.setGravity(Gravity.CENTER);
			for (int p = i; p < i + n; p++) {
				ImageView page = new ImageView(getContext());
				page.setTag(p);
				spread.addView(page, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			}
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(getWidth(), getHeight());
			lp.rightMargin = PropertyManager.getPageGap();
			strip.addView(spread, lp);
			i += n;
		}
		showSpread();
	}

	// Draws the current spread and its neighbours, frees the others, and scrolls to the current one.
	private void showSpread() {
		if (spreads.isEmpty()) return;
		int current = spreadOf(pageIdx);
		for (int s = 0; s < spreads.size(); s++) {
			ViewGroup spread = (ViewGroup) strip.getChildAt(s);
			boolean near = Math.abs(s - current) <= 1;
			float scale = near ? scale(s) : 0;
			for (int i = 0; i < spread.getChildCount(); i++) {
				ImageView page = (ImageView) spread.getChildAt(i);
				if (!near) page.setImageDrawable(null);
				else if (page.getDrawable() == null) page.setImageBitmap(render((Integer) page.getTag(), scale));
			}
		}
		scrollTo(current * stride(), 0);
	}

	private Bitmap render(int page, float scale) {
		PointF size = doc.getPageSize(page);
		int w = Math.max(1, Math.round(size.x * scale)), h = Math.max(1, Math.round(size.y * scale));
		Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		try {
			doc.drawPage(page, bmp, w, h, 0, 0, w, h, 255.0);
		} catch (Exception e) {
			Log.e("ReaderView", "drawPage failed: " + page, e);
		}
		return bmp;
	}

	private float scale(int s) {
		float w = 0, h = 0;
		for (int p = spreads.get(s)[0]; p < spreads.get(s)[0] + spreads.get(s)[1]; p++) {
			PointF size = doc.getPageSize(p);
			w += size.x;
			h = Math.max(h, size.y);
		}
		return Math.min(getWidth() / w, getHeight() / h);
	}

	private int stride() {
		return getWidth() + PropertyManager.getPageGap();
	}

	private int spreadOf(int page) {
		for (int s = spreads.size() - 1; s > 0; s--) {
			if (spreads.get(s)[0] <= page) return s;
		}
		return 0;
	}

	private AnnotLink linkAt(MotionEvent e) {
		float x = e.getX() + getScrollX(), y = e.getY() + getScrollY();
		for (int s = 0; s < strip.getChildCount(); s++) {
			ViewGroup spread = (ViewGroup) strip.getChildAt(s);
			for (int i = 0; i < spread.getChildCount(); i++) {
				View page = spread.getChildAt(i);
				float px = x - spread.getLeft() - page.getLeft(), py = y - spread.getTop() - page.getTop();
				if (px < 0 || py < 0 || px >= page.getWidth() || py >= page.getHeight()) continue;
				int idx = (Integer) page.getTag();
				float scale = page.getWidth() / doc.getPageSize(idx).x;
				try {
					return doc.getLinkAt(idx, px / scale, py / scale);
				} catch (Exception ex) {
					Log.e("ReaderView", "reading links failed: " + idx, ex);
					return null;
				}
			}
		}
		return null;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		post(new Runnable() {
			@Override
			public void run() {
				layoutPages();
			}
		});
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		if (!spreads.isEmpty()) scrollTo(spreadOf(pageIdx) * stride(), 0);
	}

	// Paging instead of free scrolling: a swipe ends on the next or previous spread, a drag on the nearest one.
	@Override
	public void fling(int velocityX) {
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		gestures.onTouchEvent(ev);
		boolean result = super.onTouchEvent(ev);
		int action = ev.getActionMasked();
		if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && !spreads.isEmpty()) {
			int s = flingDirection != 0 ? spreadOf(pageIdx) + flingDirection : Math.round(getScrollX() / (float) stride());
			s = Math.max(0, Math.min(spreads.size() - 1, s));
			flingDirection = 0;
			if (s != spreadOf(pageIdx)) goToPage(spreads.get(s)[0]);
			else showSpread();
		}
		return result;
	}
}
