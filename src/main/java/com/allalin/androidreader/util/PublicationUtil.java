package com.allalin.androidreader.util;

import android.content.res.Resources;
import android.util.DisplayMetrics;

import com.allalin.androidreader.Constants;
import com.allalin.androidreader.FileLocator;
import com.allalin.androidreader.ReaderApplication;
import com.allalin.androidreader.TwixlReaderAndroidActivity;
import com.allalin.androidreader.extra.TMLog;
import com.allalin.androidreader.model.Publication;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Chooses the publication XML layout that best fits the screen, and normalises file names from the XML.
 */
public class PublicationUtil {

	/**
	 * Order matters: on a full tie in determineBestFitPublicationXml, the type listed earlier
	 * wins.
	 */
	public enum XmlTypes {
		IPAD("1024x768", Constants.iPadXml, 1024, 768),
		ANDROID_2560X1600("2560x1600", Constants.Android2560x1600Xml, 2560, 1600),
		ANDROID_1280X800("1280x800", Constants.Android1280x800Xml, 1280, 800),
		ANDROID_1024X600("1024x600", Constants.Android1024x600Xml, 1024, 600),
		PHONE_568X320("568x320", Constants.Android568x320Xml, 568, 320),
		PHONE_667X375("667x375", Constants.Android667x375Xml, 667, 375),
		PHONE_736X414("736x414", Constants.Android736x414Xml, 736, 414);

		private final String name;
		private final String filename;
		private final int width;
		private final int height;

		XmlTypes(String name, String filename, int width, int height) {
			this.name = name;
			this.filename = filename;
			this.width = width;
			this.height = height;
		}

		public String getName() {
			return name;
		}

		public String filename() {
			return filename;
		}

		/** The long (landscape) side. */
		public int getWidth() {
			return width;
		}

		public int getHeight() {
			return height;
		}
	}

	private static XmlTypes publicationXmlType;

	public static XmlTypes getPublicationXmlType() {
		return publicationXmlType;
	}

	/**
	 * Looks for every known publication XML (assets "magazine/" or the publication folder), takes the best fit,
	 * and sets the publication file name and the activity's XML dimensions from it.
	 */
	public static void setCorrectXmlAndDimension() {
		TMLog.ed(PublicationUtil.class, "setCorrectXmlAndDimension");
		TwixlReaderAndroidActivity activity = ReaderApplication.readeractivity;
		List<XmlTypes> found = new ArrayList<XmlTypes>();
		List<String> assetNames = new ArrayList<String>();
		// Magazine apps ship their XML in assets, others look in the publication folder. An
		// IOException leaves the list empty, which leads to the fallback below.
		if (ReaderApplication.appType == Publication.Type.magazine) {
			try {
				assetNames = Arrays.asList(ReaderApplication.getAppContext().getAssets().list("magazine"));
			} catch (IOException e) {
				TMLog.e(PublicationUtil.class, "No magazine assets", e);
			}
		}
		for (XmlTypes type : XmlTypes.values()) {
			if (ReaderApplication.appType == Publication.Type.magazine) {
				if (assetNames.contains(type.filename())) {
					found.add(type);
				}
			} else if (FileLocator.getPathForUrl(type.filename(), activity, 0, 0, 0, false).exists()) {
				found.add(type);
			}
		}
		XmlTypes best = determineBestFitPublicationXml(found);
		if (best == null) {
			// Nothing found: keep the current name (parsing reports it missing) with its own size.
			for (XmlTypes type : XmlTypes.values()) {
				if (type.filename().equals(TwixlReaderAndroidActivity.publicationFilename)) {
					best = type;
				}
			}
			if (best == null) {
				// When the current name matches no known type, the 1024x768 layout is used.
				best = XmlTypes.IPAD;
			}
		}
		TMLog.d(PublicationUtil.class, "Publication XML: " + best.filename());
		publicationXmlType = best;
		// Written even when nothing was found, so the name always matches publicationXmlType.
		TwixlReaderAndroidActivity.publicationFilename = best.filename();
		// With no reader activity, only the type and file name are set.
		if (activity != null) {
			activity.setDimensions(best.getWidth(), best.getHeight());
		}
	}

	/**
	 * The layout whose aspect ratio is closest to the screen's; on a tie, the one whose long side is closest
	 * to the screen's. Null when the list is empty.
	 */
	public static XmlTypes determineBestFitPublicationXml(List<XmlTypes> found) {
		TMLog.ed(PublicationUtil.class, "determineBestFitPublicationXml");
		DisplayMetrics dm = Resources.getSystem().getDisplayMetrics();
		double longSide = Math.max(dm.widthPixels, dm.heightPixels);
		// At least 1, so zero-sized metrics do not divide by zero.
		double shortSide = Math.max(1, Math.min(dm.widthPixels, dm.heightPixels));
		// e.g. a 1280x800 screen gives 1.6. The 2560x1600 and 1280x800 layouts then tie on ratio,
		// and 1280x800 wins with a size difference of 0 against 1280.
		double screenRatio = longSide / shortSide;
		XmlTypes best = null;
		double bestRatioDiff = 0;
		double bestSizeDiff = 0;
		for (XmlTypes type : found) {
			double ratioDiff = Math.abs((double) type.getWidth() / type.getHeight() - screenRatio);
			double sizeDiff = Math.abs(type.getWidth() - longSide);
			// Ratios within 0.0001 count as equal. Replacing the current best needs a strictly
			// smaller difference, so an exact tie keeps the earlier entry.
			if (best == null || ratioDiff < bestRatioDiff - 0.0001
					|| (Math.abs(ratioDiff - bestRatioDiff) <= 0.0001 && sizeDiff < bestSizeDiff)) {
				best = type;
				bestRatioDiff = ratioDiff;
				bestSizeDiff = sizeDiff;
			}
		}
		return best;
	}

	/**
	 * A file name from the publication XML as a path relative to the publication folder: null gives "",
	 * backslashes become slashes, and a leading "./" or "/" is dropped.
	 */
	public static String getQualifiedFilename(String raw) {
		if (raw == null) {
			return "";
		}
		String name = raw.trim().replace('\\', '/');
		// Loops so that stacked prefixes go too: " .\img\a.png" becomes "img/a.png", and
		// "/./a.png" becomes "a.png". A leading "../" is kept.
		while (name.startsWith("./") || name.startsWith("/")) {
			name = name.startsWith("./") ? name.substring(2) : name.substring(1);
		}
		return name;
	}
}
