/*
 * Holds one orientation of a TOC article: a title and a tagline that default to "", and a detail
 * page list that starts empty. getDetailPages returns the live list, so callers may add to it
 * directly.
 */
package com.allalin.androidreader.model;

import java.util.ArrayList;

/**
 * One orientation of a TOC JSON article: title, tagline and its pages.
 */
public class JsonPage {

    private String title;
    private String tagline;
    private ArrayList<JsonOrientationPage> detailPages;

    public JsonPage() {
        this.title = "";
        this.tagline = "";
        this.detailPages = new ArrayList<JsonOrientationPage>();
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTagline() {
        return tagline;
    }

    public void setTagline(String tagline) {
        this.tagline = tagline;
    }

    public ArrayList<JsonOrientationPage> getDetailPages() {
        return detailPages;
    }

    public void setDetailPages(ArrayList<JsonOrientationPage> detailPages) {
        // The list is replaced, not copied, and passing null makes getDetailPages return null.
        this.detailPages = detailPages;
    }
}
