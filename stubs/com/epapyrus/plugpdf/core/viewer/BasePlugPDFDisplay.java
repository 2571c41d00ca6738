// Stand-in for PlugPDF's BasePlugPDFDisplay: its display mode and fit type enums.
package com.epapyrus.plugpdf.core.viewer;

public class BasePlugPDFDisplay {
	public enum PageDisplayMode { HORIZONTAL, BILATERAL_HORIZONTAL }

	public enum FitType { MINIMUM }
}
