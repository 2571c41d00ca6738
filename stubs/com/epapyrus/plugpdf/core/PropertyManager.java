// Stand-in for PlugPDF's PropertyManager (global viewer settings; the stand-in ReaderView reads the page gap and the cover display).
package com.epapyrus.plugpdf.core;

public class PropertyManager {
	private static int pageGap = 0;
	private static boolean useBilateralCoverDisplay = false;

	/**
	 * The level is ignored because this stub's viewer never zooms, unlike PlugPDF's viewer.
	 */
	public static void setMaximumZoomLevel(double level) {
	}

	public static void setPageGap(int gap) {
		pageGap = gap;
	}

	public static int getPageGap() {
		return pageGap;
	}

	public static void setUseBilateralCoverDisplay(boolean use) {
		useBilateralCoverDisplay = use;
	}

	public static boolean getUseBilateralCoverDisplay() {
		return useBilateralCoverDisplay;
	}

	public static void setPreviewQualityCoef(double coef) {
	}
}
