// Stand-in for PlugPDF's PlugPDF (library set-up): no licence key is accepted.
package com.epapyrus.plugpdf.core;

import android.content.Context;

public class PlugPDF {
	public static void init(Context context, String key) throws PlugPDFException.InvalidLicense {
		throw new PlugPDFException.InvalidLicense("The license key is not valid.");
	}

	public static void setUpdateCheckEnabled(boolean enabled) {
	}
}
