// Stand-in for PlugPDF's ReaderListener (viewer events of ReaderView).
package com.epapyrus.plugpdf.core.viewer;

import android.view.MotionEvent;

public interface ReaderListener {
	void onLoadFinish(DocumentState.OPEN state);

	void onSingleTapUp(MotionEvent e);

	void onSearchFinish(boolean isSuccess);

	void onScroll(int distanceX, int distanceY);

	void onGoToPage(int pageIdx, int pageCount);

	void onDoubleTapUp(MotionEvent e);

	void onChangeZoom(double zoom);

	void onChangeDisplayMode(BasePlugPDFDisplay.PageDisplayMode mode, int pageIdx);

	void onLongPress(MotionEvent e);
}
