/*
 * Holds the data for a scrollable area on a page. Its frame comes from the inherited position and
 * size. It adds a content file, the content offset and size, and flags for scrollbars, paging and
 * zooming. Content size is scaled to screen pixels with the shared ReaderApplication.scale factor.
 * isValid rejects areas whose frame or content size can't be used, and getFullVisibleScale derives
 * the minimum zoom from the frame and content sizes.
 */
package com.allalin.androidreader.model;

import android.content.Context;

import com.allalin.androidreader.ReaderApplication;
import com.allalin.androidreader.extra.TMLog;

import java.io.Serializable;
import java.util.ArrayList;

public class Scrollable extends MediaHolder implements Serializable {

	private String file;
    /**
     * These offsets may be stored negative; getContentX and getContentY return the magnitude, so
     * -120 and 120 read the same.
     */
    private double contentX;
    private double contentY;
    private double contentW;
    private double contentH;
    private boolean showScrollbars;
    private boolean enablePaging;
    private boolean enableZooming;
    
    private String analyticsName = "";

    public Scrollable() {
		
	}
    
    public String getFile() {
        return file;
    }
    
    public void setFile(String file) {
        this.file = file;
    }
    
    public double getContentX() {
        if(contentX < 0) {
            return -contentX;
        }
        return contentX;
    }
    
    public void setContentX(double contentX) {
        this.contentX = contentX;
    }
    
    public double getContentY() {
        if(contentY<0) {
            return -contentY;
        }
        return contentY;
    }
    
    public void setContentY(double contentY) {
        this.contentY = contentY;
    }
    
    public double getContentW() {
        return contentW;
    }
    
    public void setContentW(double contentW) {
        this.contentW = contentW;
    }
    
    public double getContentH() {
        return contentH;
    }
    
    public void setContentH(double contentH) {
        this.contentH = contentH;
    }
    
    /**
     * Rounds content width times scale to whole pixels: 333 at scale 1.5 gives 499.5, which rounds
     * to 500.
     */
    public int getScaledContentW() {
    	return (int)Math.round(ReaderApplication.scale * this.contentW);
    }
    
    public int getScaledContentH() {
    	return (int)Math.round(ReaderApplication.scale * this.contentH);
    }
    
    public boolean isShowScrollbars() {
        return showScrollbars;
    }
    
    public void setShowScrollbars(boolean showScrollbars) {
        this.showScrollbars = showScrollbars;
    }
    
    public boolean isEnablePaging() {
        return enablePaging;
    }
    
    public void setEnablePaging(boolean enablePaging) {
        this.enablePaging = enablePaging;
    }
    
    public boolean isEnableZooming() {
        return enableZooming;
    }
    
    public void setEnableZooming(boolean enableZooming) {
        this.enableZooming = enableZooming;
    }
    
    @Override
    public ArrayList<Webviewer> getWebviewers() {
		return webviewers;
	}

	@Override
	public void setWebviewers(ArrayList<Webviewer> webviewers) {
		this.webviewers = webviewers;
	}

	public boolean isValid(Context c) {
		// general checks
		TMLog.ed(this.getClass(), "isValid");
		// The frame must pass the inherited positive-size check. Content width and height may be
		// zero but not negative, in raw or scaled form.
		if (!this.isValidWidthHeight() || 
			this.getScaledContentH() < 0 || this.getScaledContentW() < 0 || this.getContentW() < 0 || this.getContentH() < 0) {
			return false;
		}
		
		return true;
	}
	
	 /*
     *	Scale to fill scrollable area, for min.  zoom
     */
    public float getFullVisibleScale() {
    	TMLog.ed(this.getClass(), "getFullVisibleScale");
    	float f = 1.0f;
    	// Without zooming the scale stays 1.0 whatever the sizes. With zooming, a zero content
    	// size gives an infinite or NaN ratio instead of an exception, because the division is
    	// done in floating point.
    	if (this.isEnableZooming()) {
	    	float sx = (float) (this.getW() / this.getContentW()); // ie 9/3 = 3
			float sy = (float) (this.getH() / this.getContentH());
			// Uses the smaller ratio, so the whole content fits the frame: frame 400 by 300 over
			// content 100 by 75 gives ratios of 4, so the result is 4.0.
			f = sx < sy ? sx : sy; // take smallest
    	}
		
		return f;
    }
    
    public String getAnalyticsName() {
    	return analyticsName;
    }
    
	public void setAnalyticsName(String analyticsName) {
		this.analyticsName = analyticsName;
	}
}
