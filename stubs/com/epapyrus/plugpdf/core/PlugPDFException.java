// Stand-in for PlugPDF's PlugPDFException and its InvalidLicense.
package com.epapyrus.plugpdf.core;

public class PlugPDFException extends Exception {
	public PlugPDFException(String message) {
		super(message);
	}

	public static class InvalidLicense extends PlugPDFException {
		public InvalidLicense(String message) {
			super(message);
		}
	}
}
