/*
 * Holds the data for a movie element placed on a page. TwixlElement supplies position, size and
 * the dimension check. This class adds playback settings: autoplay, looping, controls, fullscreen,
 * start delay and whether to return to the poster frame. The constructor gives every field a
 * default, and the static strings name control commands.
 */
package com.allalin.androidreader.model;

import android.content.Context;

import java.io.Serializable;

public class Movie extends TwixlElement implements Serializable {
	/**
	 * Set to -1 by the constructor until setId assigns a real id.
	 */
	private int id;
    private String url;
    private boolean autoplay;
    private boolean showControls;
    private boolean loop;
    private boolean playFullscreen;
    private String analyticsName;
    /**
     * Start delay, 0 unless setDelay is called.
     */
    private float delay;
    
    /**
     * Defaults to true, unlike the other flags, which the constructor sets to false.
     */
    private boolean returnToPosterFrame;
    
    public Movie() {
    	this.id = -1;
    	this.url = "";
    	this.autoplay = false;
    	this.showControls = false;
    	this.loop = false;
    	this.playFullscreen = false;
    	this.analyticsName = "";
    	this.delay = 0;
    	this.returnToPosterFrame = true;
    }
    
    public int getId() {
        return id;
    }
    
    public void setId(int id) {
        this.id = id;
    }
    
    public String getUrl() {
        return url;
    }
    
    public void setUrl(String url) {
        this.url = url;
    }
    
    public boolean isAutoplay() {
        return autoplay;
    }
    
    public void setAutoplay(boolean autoplay) {
        this.autoplay = autoplay;
    }
    
    public boolean isShowControls() {
        return showControls;
    }
    
    public void setShowControls(boolean showControls) {
        this.showControls = showControls;
    }
    
    public boolean isLoop() {
        return loop;
    }
    
    public void setLoop(boolean loop) {
        this.loop = loop;
    }
    
    public float getDelay() {
        return delay;
    }
    
    public void setDelay(float delay) {
        this.delay = delay;
    }
    
    public boolean isPlayFullscreen() {
        return playFullscreen;
    }
    
    public void setPlayFullscreen(boolean playFullscreen) {
        this.playFullscreen = playFullscreen;
    }
    
    public boolean isReturnToPosterFrame() {
        return returnToPosterFrame;
    }
    
    public void setReturnToPosterFrame(boolean returnToPosterFrame) {
        this.returnToPosterFrame = returnToPosterFrame;
    }
    
    public String getAnalyticsName() {
        return analyticsName;
    }
    
    public void setAnalyticsName(String analyticsName) {
        this.analyticsName = analyticsName;
    }
    
    
    /*
     *	Control
     */
    public static String PAUSE = "pause";
    /**
     * These command names are public and not final, so any code can reassign them.
     */
    public static String STOP = "stop";
    public static String RESUME = "resume";
    public static String PLAY = "play";
    public static String START = "start";
    
    // Validate if we can display this element
    public boolean isValid(Context c) {
        // dimensions valid?
        if (!isValidWidthHeight()) {
            // This is the only false result of isValid; every other path ends in true, and the
            // Context argument is not read.
            return false;
        }
        
        if(!this.getUrl().startsWith("http://")){
            if(this.getUrl().startsWith("https://")){

            }
        }
        
        return true;
    }
}
