// Stand-in for PlugPDF's AnnotLink: a link annotation ("URI:<uri>" or "GoTo:<page index>").
package com.epapyrus.plugpdf.core.annotation;

public class AnnotLink extends BaseAnnot {
	private final String destination;
	private final int pageIdx;

	public AnnotLink(String destination, int pageIdx) {
		this.destination = destination;
		this.pageIdx = pageIdx;
	}

	public String getDestination() {
		return destination;
	}

	public int getPageIdx() {
		return pageIdx;
	}
}
