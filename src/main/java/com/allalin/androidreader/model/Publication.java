/*
 * Holds the publication-wide settings as a serializable bean. The constructor sets the defaults,
 * and PublicationXmlHandler overwrites them from the publication element's attributes. Once
 * parsing ends, the handler records through setValidPublication and setValidationError whether the
 * articles cover the declared orientations. getCoverFile combines the stored cover name with the
 * app-wide ReaderApplication.appType to decide whether a file is looked up at all.
 */
package com.allalin.androidreader.model;

import com.allalin.androidreader.FileLocator;
import com.allalin.androidreader.ReaderApplication;

import java.io.File;
import java.io.Serializable;

/**
 * Publication-wide settings read from the publication XML.
 */
public class Publication implements Serializable {

    /**
     * Kinds of app. getCoverFile and TocElement compare ReaderApplication.appType against magazine
     * to choose between bundled assets and files on disk.
     */
    public enum Type {
        single, magazine, kiosk, preview, library
    }

    private String name;
    private String readingStyle;
    private String edition;
    private int dataModel;
    private boolean horizontalOnly;
    private boolean scrollEnabled;
    private boolean allowSharing;
    private boolean scrubber;
    private boolean showStatusBar;
    private String bothOrientations;
    private String cover;
    /**
     * Stays false until the handler's endDocument sets it, so a Publication built by hand counts
     * as invalid.
     */
    private boolean validPublication;
    /**
     * Null while the publication is valid; otherwise holds the first failure endDocument found.
     */
    private String validationError;

    /**
     * These defaults equal the fallbacks the handler passes for the same attributes, so a missing
     * attribute gives the same value whether or not parsing ran. horizontalOnly and showStatusBar
     * start false.
     */
    public Publication() {
        this.name = "";
        this.readingStyle = "left-to-right";
        this.edition = "";
        this.dataModel = 3;
        this.scrollEnabled = true;
        this.allowSharing = true;
        this.scrubber = true;
        this.bothOrientations = "both";
        this.cover = "";
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getReadingStyle() {
        return readingStyle;
    }

    public void setReadingStyle(String readingStyle) {
        this.readingStyle = readingStyle;
    }

    public String getEdition() {
        return edition;
    }

    public void setEdition(String edition) {
        this.edition = edition;
    }

    public int getDataModel() {
        return dataModel;
    }

    public void setDataModel(int dataModel) {
        this.dataModel = dataModel;
    }

    public boolean isHorizontalOnly() {
        return horizontalOnly;
    }

    public void setHorizontalOnly(boolean horizontalOnly) {
        this.horizontalOnly = horizontalOnly;
    }

    public boolean isScrollEnabled() {
        return scrollEnabled;
    }

    public void setScrollEnabled(boolean scrollEnabled) {
        this.scrollEnabled = scrollEnabled;
    }

    public boolean isAllowSharing() {
        return allowSharing;
    }

    public void setAllowSharing(boolean allowSharing) {
        this.allowSharing = allowSharing;
    }

    public boolean isScrubber() {
        return scrubber;
    }

    public void setScrubber(boolean scrubber) {
        this.scrubber = scrubber;
    }

    public boolean isShowStatusBar() {
        return showStatusBar;
    }

    public void setShowStatusBar(boolean showStatusBar) {
        this.showStatusBar = showStatusBar;
    }

    /**
     * "both", "portrait" or "landscape".
     */
    public String getBothOrientations() {
        return bothOrientations;
    }

    public void setBothOrientations(String bothOrientations) {
        this.bothOrientations = bothOrientations;
    }

    /**
     * cover must not be null, because getCoverFile calls isEmpty on it; the handler falls back to
     * an empty string for that reason.
     */
    public void setCover(String cover) {
        this.cover = cover;
    }

    /**
     * The cover image in the publication folder; null when none is named or the publication is in the assets.
     */
    public File getCoverFile() {
        // In magazine mode no file is returned, even when a cover is named.
        if (cover.isEmpty() || ReaderApplication.appType == Type.magazine) {
            return null;
        }
        return FileLocator.getPathForUrl(cover, ReaderApplication.readeractivity, 0, 0, 0, false);
    }

    public boolean isValidPublication() {
        return validPublication;
    }

    public void setValidPublication(boolean validPublication) {
        this.validPublication = validPublication;
    }

    public String getValidationError() {
        return validationError;
    }

    public void setValidationError(String validationError) {
        this.validationError = validationError;
    }
}
