/*
 * Holds the data for an embedded web view: the page URL, plus flags for user interaction,
 * transparency, scale-to-fit, scrollbars, opening links inline, a loading indicator and whether
 * the first load has completed. The URL is stored as set and percent-decoded on each read. isValid
 * accepts the element when the inherited width and height check passes.
 */
package com.allalin.androidreader.model;

import android.content.Context;

import com.allalin.androidreader.extra.TMLog;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class Webviewer extends TwixlElement implements Serializable
{
	private String url;
    /**
     * No constructor is declared, so every flag starts false and url starts null.
     */
    private boolean userInteractionAllowed;
    private boolean transparent;
    private boolean scaleToFit;
    private boolean showScrollbars;
    private boolean openLinksInline;
    private boolean showLoadingIndicator;
    private boolean firsttimeloadedcomplete;
    
    
    public String getUrl() {
    	String decodedUrl;
		try {
			// Decodes with UTF-8, turning %20 and + into spaces, so a stored a%20b+c reads back as
			// a b c. The stored value itself stays encoded.
			decodedUrl = URLDecoder.decode(url, "utf-8");
		} catch (UnsupportedEncodingException e) {
			decodedUrl = url;
		}
        return decodedUrl;
    }
    
    public void setUrl(String url) {
        this.url = url;
    }
    
    public boolean isUserInteractionAllowed() {
        return userInteractionAllowed;
    }
    
    public void setUserInteractionAllowed(boolean userInteractionAllowed) {
        this.userInteractionAllowed = userInteractionAllowed;
    }
    
    public boolean isTransparent() {
        return transparent;
    }
    
    public void setTransparent(boolean transparent) {
        this.transparent = transparent;
    }
    
    public boolean isScaleToFit() {
        return scaleToFit;
    }
    
    public void setScaleToFit(boolean scaleToFit) {
        this.scaleToFit = scaleToFit;
    }
    
    public boolean isShowScrollbars() {
        return showScrollbars;
    }
    
    public void setShowScrollbars(boolean showScrollbars) {
        this.showScrollbars = showScrollbars;
    }
    
    public boolean isOpenLinksInline() {
        return openLinksInline;
    }
    
    public void setOpenLinksInline(boolean openLinksInline) {
        this.openLinksInline = openLinksInline;
    }

    public boolean isShowLoadingIndicator() {
        return showLoadingIndicator;
    }
    
    public void setShowLoadingIndicator(boolean showLoadingIndicator) {
        this.showLoadingIndicator = showLoadingIndicator;
    }

	public boolean isFirsttimeloadedcomplete() {
		return firsttimeloadedcomplete;
	}

	public void setFirsttimeloadedcomplete(boolean firsttimeloadedcomplete) {
		this.firsttimeloadedcomplete = firsttimeloadedcomplete;
	}
    
    
    // Validate if we can display this element
    public boolean isValid(Context c) {
    	TMLog.ed(this.getClass(), "isValid");
        
        // general checks
        if (!this.isValidWidthHeight()) {
            // A zero or negative size, before or after scaling, is the only reason for rejection;
            // the URL and the Context are not read.
            return false;
        }
        
        return true;
    }
    
}
