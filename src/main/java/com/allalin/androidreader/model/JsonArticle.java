/*
 * One TOC JSON article with its flags, text fields and number, plus a portrait and a landscape
 * JsonPage, either of which may be null. getPages chooses between them using the static isPortrait
 * flag and falls back to the other, so callers always receive a non-null JsonPage.
 */
package com.allalin.androidreader.model;

import com.allalin.androidreader.TwixlReaderAndroidActivity;

/**
 * One article of the TOC JSON with its portrait and landscape entries.
 */
public class JsonArticle {

    private boolean showInScrubber;
    private String author;
    private String description;
    private String name;
    /**
     * Both orientation entries stay null until set, because the constructor initializes only the
     * strings.
     */
    private JsonPage landPages;
    private JsonPage portPages;
    private int articleNumber;

    public JsonArticle() {
        this.author = "";
        this.description = "";
        this.name = "";
    }

    public boolean isShowInScrubber() {
        return showInScrubber;
    }

    public void setShowInScrubber(boolean showInScrubber) {
        this.showInScrubber = showInScrubber;
    }

    public String getAuthor() {
        return author;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public JsonPage getLandPages() {
        return landPages;
    }

    public void setLandPages(JsonPage landPages) {
        this.landPages = landPages;
    }

    public JsonPage getPortPages() {
        return portPages;
    }

    public void setPortPages(JsonPage portPages) {
        this.portPages = portPages;
    }

    public int getArticleNumber() {
        return articleNumber;
    }

    public void setArticleNumber(int articleNumber) {
        this.articleNumber = articleNumber;
    }

    /**
     * The entry of the current orientation, else the other one, else an empty one.
     */
    public JsonPage getPages() {
        // Example: in portrait with only landPages set, first is null and the landscape entry is
        // returned.
        JsonPage first = TwixlReaderAndroidActivity.isPortrait ? portPages : landPages;
        JsonPage second = TwixlReaderAndroidActivity.isPortrait ? landPages : portPages;
        if (first != null) {
            return first;
        }
        if (second != null) {
            return second;
        }
        // A new empty JsonPage is made on each call and not stored, so anything added to it is not
        // kept in this article.
        return new JsonPage();
    }
}
