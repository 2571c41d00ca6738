// Stand-in for PlugPDF's AnnotEventListener (annotation events of ReaderView).
package com.epapyrus.plugpdf.core.annotation;

public interface AnnotEventListener {
	boolean onTapUp(BaseAnnot annot);

	boolean onLongPressDown(BaseAnnot annot);

	boolean onDoEditMenu(BaseAnnot annot, int x, int y);
}
