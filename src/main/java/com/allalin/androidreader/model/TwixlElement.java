/*
 * Base class for page elements. It holds a position and size in layout units and turns them into
 * whole screen pixels with the shared ReaderApplication.scale factor. It also provides the checks
 * subclasses call from their own validation. isValidUrl sorts a link by its prefix: some schemes
 * are accepted outright, webresource links are checked against packaged files, and everything else
 * is parsed as a web URL.
 */
package com.allalin.androidreader.model;

import android.content.Context;

import com.allalin.androidreader.ReaderApplication;
import com.allalin.androidreader.extra.TMFile;
import com.allalin.androidreader.extra.TMLog;

import java.io.Serializable;
import java.net.MalformedURLException;
import java.net.URL;

public class TwixlElement implements Serializable {

	private double x;
    private double y;
    private double w;
    private double h;

    public double getX() {
        return x;
    }

    public void setX(double x) {
        this.x = x;
    }

    public double getY() {
        return y;
    }

    public void setY(double y) {
        this.y = y;
    }

    public double getW() {
        return w;
    }

    public void setW(double w) {
        this.w = w;
    }

    public double getH() {
        return h;
    }

    public void setH(double h) {
        this.h = h;
    }

    public int getScaledX() {
    	TMLog.ed(this.getClass(), "getScaledX");
    	// Rounds to the nearest pixel: an x of 10.4 at scale 2 is 20.8 and becomes 21.
    	double scaledXpoint = this.x * ReaderApplication.scale;
        return (int) Math.round(scaledXpoint);
    }

    public int getScaledY() {
    	TMLog.ed(this.getClass(), "getScaledY");
    	double pageYstart = 0;
    	double scaledYpoint = this.y * ReaderApplication.scale;
        return (int) Math.round(pageYstart + scaledYpoint);
    }

    public int getScaledW() {
        return (int) Math.round(this.w * ReaderApplication.scale);
    }

    public int getScaledH() {
        return (int) Math.round(this.h * ReaderApplication.scale);
    }
    
    
	// Check if dimensions are valid
    public boolean isValidWidthHeight() {
    	TMLog.ed(this.getClass(), "isValidWidthHeight");
    	// Both raw and scaled sizes must be positive, because rounding can turn a small size into
    	// zero. For example, a w of 0.2 at scale 2 scales to 0.4, which rounds to 0 and fails.
    	return !(this.getW() <= 0 || 
    			this.getScaledW() <= 0 || 
				this.getH() <= 0 || 
				this.getScaledH() <= 0);
    }

    // Check if url is valid
    public boolean isValidUrl(Context c, String urlString) {
    	TMLog.ed(this.getClass(), "isValidUrl");
    	
    	if (urlString == null) {
    		return false;
    	}
    	
        // Prefixes are tested in this order and the first match decides. A tp- link must also
        // contain :// to be accepted here; otherwise it falls through to the web URL parse.
        if (urlString.startsWith("tp-") && urlString.contains("://")) { // Custom URL scheme
        	return true;
        } else if (urlString.startsWith("navto:")) { // Navto
        	return true;
        } else if (urlString.startsWith("mailto:")) { // Mail
        	return true;
        } else if (urlString.startsWith("tel:")) { // Tel
        	return true;
        } else if (urlString.startsWith("callto:")) { // Tel
        	return true;
        } else if (urlString.startsWith("webresource://")) {
        	return this.isValidWebresourceUrl(c, urlString);
        } else {
        	return isValidWebUrl(urlString);
        }
    }
    
    private boolean isValidWebresourceUrl(Context c, String urlString) {
    	TMLog.ed(this.getClass(), "isValidWebresourceUrl");
    	String path_url_minus_query_string = urlString.replace("webresource://", "").split("\\?")[0];
    	return TMFile.fileExists(c, "WebResources/" + path_url_minus_query_string);
    }
    
    private static final String DEFAULT_URL = "http://$$$/Dialog/Behaviors/GoToView/DefaultURL";

	public static boolean isValidWebUrl(String input) {
		TMLog.ed(TwixlElement.class, "isValidWebUrl");
		if(input != null) {
			try {
				if (!input.equalsIgnoreCase(DEFAULT_URL)) {
					URL url = new URL(input);
					if(url.getProtocol().equals("http") || url.getProtocol().equals("https")) {
						// valid URL?
						if(url.getHost() == null) {
							return false;
						}
						if(url.getHost().isEmpty()) {
							return false;
						}
					}
					return true;
				}
			} catch (MalformedURLException e) {
				return false;
			}
		}
		return false;
	}
}
