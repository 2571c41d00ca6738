// Stand-in for PlugPDF's OutlineItem: one bookmark of a PDF outline.
package com.epapyrus.plugpdf.core;

public class OutlineItem {
	private final String title;
	private final int deps;
	private final int pageIdx;

	public OutlineItem(String title, int deps, int pageIdx) {
		this.title = title;
		this.deps = deps;
		this.pageIdx = pageIdx;
	}

	public String getTitle() {
		return title;
	}

	public int getDeps() {
		return deps;
	}

	public int getPageIdx() {
		return pageIdx;
	}
}
