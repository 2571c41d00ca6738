/*
 * Serializable holder for one button action. actionWidget names the kind, matching one of the
 * constants, and the other fields carry its parameters. The constructor sets the string fields to
 * "", sound and movie to -1, background opacity to 1.0 and user interaction to allowed, so unset
 * values read as empty rather than null. The popup geometry and the loop, scrollbar, loading
 * indicator and scaleToFit flags keep Java's defaults of 0 and false. The setters store whatever
 * they are given, null included, so the empty defaults hold only until a setter is called.
 */
package com.allalin.androidreader.model;

import java.io.Serializable;

/**
 * One button action; the widget says which kind, the other fields are its parameters.
 */
public class Action implements Serializable {

    /**
     * Values that actionWidget may hold; the field itself is a free string, and a new Action holds
     * "", which matches none of them.
     */
    public static final String MOVIE = "movie";
    public static final String SOUND = "sound";
    public static final String SLIDESHOW = "slideshow";
    public static final String PAGELINK = "pagelink";
    public static final String WEBLINK = "weblink";
    public static final String WEBOVERLAY = "weboverlay";

    private String actionWidget;
    private String url;
    private String option;
    /**
     * Sound and movie are ints that the constructor sets to -1, so -1 marks an action without one,
     * while 0 is an ordinary value.
     */
    private int sound;
    private int movie;
    private String article;
    private String page;
    private String slideshow;
    private String slide;
    private boolean loop;
    /**
     * The popup position and size default to 0 because the constructor leaves them unset.
     */
    private double popupX;
    private double popupY;
    private double popupW;
    private double popupH;
    private String backgroundColor;
    /**
     * Opacity starts at 1.0 instead of 0, so an action without an opacity keeps a full background.
     */
    private double backgroundOpacity;
    private String analyticsName;
    /**
     * This is the only boolean that the constructor sets to true; the others start false.
     */
    private boolean userInteractionAllowed;
    private boolean showScrollbars;
    private boolean showLoadingIndicator;
    private boolean scaleToFit;

    public Action() {
        this.actionWidget = "";
        this.url = "";
        this.option = "";
        this.sound = -1;
        this.movie = -1;
        this.article = "";
        this.page = "";
        this.slideshow = "";
        this.slide = "";
        this.backgroundColor = "";
        this.backgroundOpacity = 1.0;
        this.analyticsName = "";
        this.userInteractionAllowed = true;
    }

    public String getActionWidget() {
        return actionWidget;
    }

    public void setActionWidget(String actionWidget) {
        this.actionWidget = actionWidget;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getOption() {
        return option;
    }

    public void setOption(String option) {
        this.option = option;
    }

    public int getSound() {
        return sound;
    }

    public void setSound(int sound) {
        this.sound = sound;
    }

    public int getMovie() {
        return movie;
    }

    public void setMovie(int movie) {
        this.movie = movie;
    }

    public String getArticle() {
        return article;
    }

    public void setArticle(String article) {
        this.article = article;
    }

    public String getPage() {
        return page;
    }

    public void setPage(String page) {
        this.page = page;
    }

    public String getSlideshow() {
        return slideshow;
    }

    public void setSlideshow(String slideshow) {
        this.slideshow = slideshow;
    }

    public String getSlide() {
        return slide;
    }

    public void setSlide(String slide) {
        this.slide = slide;
    }

    public boolean isLoop() {
        return loop;
    }

    public void setLoop(boolean loop) {
        this.loop = loop;
    }

    public double getPopupX() {
        return popupX;
    }

    public void setPopupX(double popupX) {
        this.popupX = popupX;
    }

    public double getPopupY() {
        return popupY;
    }

    public void setPopupY(double popupY) {
        this.popupY = popupY;
    }

    public double getPopupW() {
        return popupW;
    }

    public void setPopupW(double popupW) {
        this.popupW = popupW;
    }

    public double getPopupH() {
        return popupH;
    }

    public void setPopupH(double popupH) {
        this.popupH = popupH;
    }

    public String getBackgroundColor() {
        return backgroundColor;
    }

    public void setBackgroundColor(String backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    public double getBackgroundOpacity() {
        return backgroundOpacity;
    }

    public void setBackgroundOpacity(double backgroundOpacity) {
        this.backgroundOpacity = backgroundOpacity;
    }

    public String getAnalyticsName() {
        return analyticsName;
    }

    public void setAnalyticsName(String analyticsName) {
        this.analyticsName = analyticsName;
    }

    public boolean isUserInteractionAllowed() {
        return userInteractionAllowed;
    }

    public void setUserInteractionAllowed(boolean userInteractionAllowed) {
        this.userInteractionAllowed = userInteractionAllowed;
    }

    public boolean isShowScrollbars() {
        return showScrollbars;
    }

    public void setShowScrollbars(boolean showScrollbars) {
        this.showScrollbars = showScrollbars;
    }

    public boolean isShowLoadingIndicator() {
        return showLoadingIndicator;
    }

    public void setShowLoadingIndicator(boolean showLoadingIndicator) {
        this.showLoadingIndicator = showLoadingIndicator;
    }

    public boolean isScaleToFit() {
        return scaleToFit;
    }

    public void setScaleToFit(boolean scaleToFit) {
        this.scaleToFit = scaleToFit;
    }
}
