/*
 * Holds the data for a sound element: a URL, an id, autoplay and loop flags, a start delay and an
 * analytics name, on top of the position and size from TwixlElement. The static strings name
 * control commands. isValid accepts a sound exactly when its inherited width and height check
 * passes.
 */
package com.allalin.androidreader.model;

import android.content.Context;

import com.allalin.androidreader.extra.TMLog;

import java.io.Serializable;

public class Sound extends TwixlElement implements Serializable {
	/**
	 * id and url have no defaults here, so a new Sound has id 0 and a null url, while delay starts
	 * at 0 and analyticsName as an empty string.
	 */
	private int id;
    private String url;
    private boolean isAuto;
    private boolean isLoop;
    private float delay = 0;
    private String analyticsName = "";

    public Sound() {
    	
    }
    
    public int getId() {
        return id;
    }
    
    public void setId(int id) {
        this.id = id;
    }
    
    public String getUrl() {
        return this.url;
    }
    
    public void setUrl(String url) {
        this.url = url;
    }
    
    public boolean isAuto() {
        return isAuto;
    }
    
    public void setAuto(boolean isAuto) {
        this.isAuto = isAuto;
    }
    
    public boolean isLoop() {
        return isLoop;
    }
    
    public void setLoop(boolean isLoop) {
        this.isLoop = isLoop;
    }
    
    public float getDelay() {
        return delay;
    }
    
    public void setDelay(float delay) {
        this.delay = delay;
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
    public static String STOP = "stop";
    public static String RESUME = "resume";
    public static String PLAY = "play";
    public static String PLAY_RESUME = "playResume";
    
    public boolean isValid(Context c) {
    	TMLog.ed(this.getClass(), "isValid");
    	
    	if (!this.isValidWidthHeight()) {
    		return false;
    	}
    	
    	return true;
    }
}
