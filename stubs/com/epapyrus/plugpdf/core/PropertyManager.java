// Stand-in for PlugPDF's PropertyManager (global viewer settings, read by the stand-in ReaderView).
package com.epapyrus.plugpdf.core;

public class PropertyManager {
	private static double maximumZoomLevel = 5.0;
	private static int pageGap = 0;
	private static boolean useBilateralCoverDisplay = false;
	private static double previewQualityCoef = 1.0;

	public static void setMaximumZoomLevel(double level) {
		maximumZoomLevel = level;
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
		previewQualityCoef = coef;
	}
}
