/*
 * Fixed names: a release name, the publication XML file for each supported screen size, and a PDF
 * license key string.
 */
package com.allalin.androidreader;

import java.util.Arrays;
import java.util.List;

public class Constants {
    public static final String twixl_release_name = "Arran";

    public static final String iPadXml = "publication.xml";
    public static final String Android2560x1600Xml = "publication_2560x1600.xml";
    public static final String Android1280x800Xml = "publication_1280x800.xml";
    public static final String Android1024x600Xml = "publication_1024x600.xml";

    public static final String Android568x320Xml = "publication_568x320.xml";
    public static final String Android667x375Xml = "publication_667x375.xml";
    public static final String Android736x414Xml = "publication_736x414.xml";

    /**
     * Holds all seven XML names in their declared order. Arrays.asList gives a fixed-size list, so
     * add and remove throw.
     */
    public static final List<String> publicationXmls = Arrays.asList(iPadXml, Android2560x1600Xml, Android1280x800Xml, Android1024x600Xml,
            Android568x320Xml, Android667x375Xml, Android736x414Xml);

    public static final String pdfKey = "YOUR_PDF_LICENSE_KEY";
}
