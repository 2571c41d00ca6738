/*
 * Serializable model of a multistate element: an ordered list of states, an id, an initial slide,
 * fullscreen and indicator styling, autoplay timing, and transition and loop settings. The
 * constructor gives the colors as hex strings, sets the transition style to "none", the indicator
 * opacity to 1.0 and user interaction to allowed, and sets the other strings to "". autoPlay,
 * loop, tapPlayPause, showFullscreen and showScrollViewIndicator start false, and id, delay,
 * interval and transitionDuration start at 0. The state list has no setter, so callers fill it
 * through getStates.
 */
package com.allalin.androidreader.model;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Slideshow of states; the id is also its view id and the target of slideshow actions.
 * Delay, interval and transition duration are in milliseconds.
 */
public class Multistate extends TwixlElement implements Serializable {

    /**
     * String names for the three navigation commands; they are the only ones declared here.
     */
    public static final String GO_TO_STATE = "goToState";
    public static final String GO_TO_NEXT_STATE = "goToNextState";
    public static final String GO_TO_PREVIOUS_STATE = "goToPreviousState";

    /**
     * The id starts at 0, so an element whose id was never set shares that value with any other
     * unset element.
     */
    private int id;
    private ArrayList<State> states;
    /**
     * The initial slide is a string, and "" means none was given.
     */
    private String initialSlide;
    private boolean showFullscreen;
    private String fullScreenBackgroundColor;
    private boolean showScrollViewIndicator;
    /**
     * Opacity starts at 1.0 rather than 0, unlike the other numbers.
     */
    private double scrollViewIndicatorOpacity;
    private String scrollViewIndicatorActiveColor;
    private String scrollViewIndicatorInactiveColor;
    private String scrollViewIndicatorBackgroundColor;
    private boolean userInteractionAllowed;
    private boolean autoPlay;
    /**
     * All three timings are plain millisecond ints starting at 0; for example, 1500 means one and
     * a half seconds.
     */
    private int delay;
    private int interval;
    private int transitionDuration;
    /**
     * "none" is the default style when no transition is given.
     */
    private String transitionStyle;
    private boolean loop;
    private boolean tapPlayPause;
    private String analyticsName;

    public Multistate() {
        this.states = new ArrayList<State>();
        this.initialSlide = "";
        // The colors are stored as "#RRGGBB" strings and are not parsed here, so an unusual value
        // passes through unchanged.
        this.fullScreenBackgroundColor = "#000000";
        this.scrollViewIndicatorOpacity = 1.0;
        this.scrollViewIndicatorActiveColor = "#FFFFFF";
        this.scrollViewIndicatorInactiveColor = "#808080";
        this.scrollViewIndicatorBackgroundColor = "#000000";
        this.userInteractionAllowed = true;
        this.transitionStyle = "none";
        this.analyticsName = "";
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    /**
     * The list is returned directly and has no setter, so states are added in order through this
     * getter.
     */
    public ArrayList<State> getStates() {
        return states;
    }

    public String getInitialSlide() {
        return initialSlide;
    }

    public void setInitialSlide(String initialSlide) {
        this.initialSlide = initialSlide;
    }

    public boolean isShowFullscreen() {
        return showFullscreen;
    }

    public void setShowFullscreen(boolean showFullscreen) {
        this.showFullscreen = showFullscreen;
    }

    public String getFullScreenBackgroundColor() {
        return fullScreenBackgroundColor;
    }

    public void setFullScreenBackgroundColor(String fullScreenBackgroundColor) {
        this.fullScreenBackgroundColor = fullScreenBackgroundColor;
    }

    public boolean isShowScrollViewIndicator() {
        return showScrollViewIndicator;
    }

    public void setShowScrollViewIndicator(boolean showScrollViewIndicator) {
        this.showScrollViewIndicator = showScrollViewIndicator;
    }

    public double getScrollViewIndicatorOpacity() {
        return scrollViewIndicatorOpacity;
    }

    public void setScrollViewIndicatorOpacity(double scrollViewIndicatorOpacity) {
        this.scrollViewIndicatorOpacity = scrollViewIndicatorOpacity;
    }

    public String getScrollViewIndicatorActiveColor() {
        return scrollViewIndicatorActiveColor;
    }

    public void setScrollViewIndicatorActiveColor(String scrollViewIndicatorActiveColor) {
        this.scrollViewIndicatorActiveColor = scrollViewIndicatorActiveColor;
    }

    public String getScrollViewIndicatorInactiveColor() {
        return scrollViewIndicatorInactiveColor;
    }

    public void setScrollViewIndicatorInactiveColor(String scrollViewIndicatorInactiveColor) {
        this.scrollViewIndicatorInactiveColor = scrollViewIndicatorInactiveColor;
    }

    public String getScrollViewIndicatorBackgroundColor() {
        return scrollViewIndicatorBackgroundColor;
    }

    public void setScrollViewIndicatorBackgroundColor(String scrollViewIndicatorBackgroundColor) {
        this.scrollViewIndicatorBackgroundColor = scrollViewIndicatorBackgroundColor;
    }

    public boolean isUserInteractionAllowed() {
        return userInteractionAllowed;
    }

    public void setUserInteractionAllowed(boolean userInteractionAllowed) {
        this.userInteractionAllowed = userInteractionAllowed;
    }

    public boolean isAutoPlay() {
        return autoPlay;
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public int getDelay() {
        return delay;
    }

    public void setDelay(int delay) {
        this.delay = delay;
    }

    public int getInterval() {
        return interval;
    }

    public void setInterval(int interval) {
        this.interval = interval;
    }

    public int getTransitionDuration() {
        return transitionDuration;
    }

    public void setTransitionDuration(int transitionDuration) {
        this.transitionDuration = transitionDuration;
    }

    public String getTransitionStyle() {
        return transitionStyle;
    }

    public void setTransitionStyle(String transitionStyle) {
        this.transitionStyle = transitionStyle;
    }

    public boolean isLoop() {
        return loop;
    }

    public void setLoop(boolean loop) {
        this.loop = loop;
    }

    public boolean isTapPlayPause() {
        return tapPlayPause;
    }

    public void setTapPlayPause(boolean tapPlayPause) {
        this.tapPlayPause = tapPlayPause;
    }

    public String getAnalyticsName() {
        return analyticsName;
    }

    public void setAnalyticsName(String analyticsName) {
        this.analyticsName = analyticsName;
    }
}
