// Stand-in for PlugPDF's OutlineItem: one bookmark of a PDF outline.
package com.epapyrus.plugpdf.core;

public class OutlineItem {
	private final String title;
	private final int depth;
	private final int pageIdx;

	public OutlineItem(String title, int depth, int pageIdx) {
		this.title = title;
		this.depth = depth;
		this.pageIdx = pageIdx;
	}

	public String getTitle() {
		return title;
	}

	public int getDeps() {
		return depth;
	}

	public int getPageIdx() {
		return pageIdx;
	}
}
