/*
 * Plain holder for one TOC page. The thumbnail and text default to "", and the page number
 * defaults to 0, which as a 0-based number is the first page.
 */
package com.allalin.androidreader.model;

/**
 * One page of the TOC JSON: thumbnail, searchable text and 0-based page number.
 */
public class JsonOrientationPage {

    private String thumb;
    private String text;
    private int pageNumber;

    public JsonOrientationPage() {
        this.thumb = "";
        this.text = "";
    }

    public String getThumb() {
        return thumb;
    }

    public void setThumb(String thumb) {
        this.thumb = thumb;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public int getPageNumber() {
        return pageNumber;
    }

    public void setPageNumber(int pageNumber) {
        this.pageNumber = pageNumber;
    }
}
