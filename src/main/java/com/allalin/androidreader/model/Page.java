/*
 * Holds the data for one page of a publication: number, title, tagline, article link, thumbnail
 * and full image names, size, a long-page flag, and the page's scrollable areas and multistate
 * objects. Buttons and other media come from MediaHolder. Image names are stored as given and
 * passed through PublicationUtil on every read. The list getters return the held list itself, so a
 * caller that changes it changes the page.
 */
package com.allalin.androidreader.model;

import android.content.Context;

import com.allalin.androidreader.util.PublicationUtil;

import java.io.Serializable;
import java.util.ArrayList;

public class Page extends MediaHolder implements Serializable{
	private String number;
    private String thumb;
    /**
     * Unlike thumb, this starts as null, so getFull passes null to getQualifiedFilename until
     * setFull is called.
     */
    private String full;
    private String title;
    private String tagline;
    private String articleUrlString;
    /**
     * Boxed and left unset by the constructor. getWidth and getHeight unbox these fields, so
     * calling either before its setter throws NullPointerException.
     */
    private Double width;
    private Double height;
    private ArrayList<Scrollable> scrollables;
    private ArrayList<Multistate> multistates;
    
    private boolean longPage;
    
    public Page() {
    	this.thumb = "";
    	this.scrollables = new ArrayList<Scrollable>();
    	this.multistates = new ArrayList<Multistate>();
    }
    
    public String getNumber() {
        return number;
    }
    
    public void setNumber(String number) {
        this.number = number;
    }
    
    public String getThumb() {
        return PublicationUtil.getQualifiedFilename(this.thumb);
    }
    
    public void setThumb(String thumb) {
        this.thumb = thumb;
    }
    
    public String getFull() {
        return PublicationUtil.getQualifiedFilename(this.full);
    }
    
    public void setFull(String full) {
        this.full = full;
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
    
    public String getArticleUrlString() {
        return articleUrlString;
    }
    
    public void setArticleUrlString(String articleUrlString) {
        this.articleUrlString = articleUrlString;
    }
    
    /**
     * Math.round gives a long that widens back to double, so a stored 767.5 reads as 768.0 and
     * 767.4 as 767.0.
     */
    public double getWidth() {
        return Math.round(width);
    }
    
    public void setWidth(double width) {
        this.width = width;
    }
    
    public double getHeight() {
        return Math.round(height);
    }
    
    public void setHeight(double height) {
        this.height = height;
    }
    
    public ArrayList<Scrollable> getScrollables() {
        return scrollables;
    }
    
    public void setScrollables(ArrayList<Scrollable> scrollables) {
        this.scrollables = scrollables;
    }
    
    public ArrayList<Multistate> getMultistates() {
        return multistates;
    }
    
    public void setMultistates(ArrayList<Multistate> multistates) {
        this.multistates = multistates;
    }
    
	@Override
	public ArrayList<TMButton> getButtons() {
		return buttons;
	}

	public void setButtons(ArrayList<TMButton> buttons) {
		this.buttons = buttons;
	}
	
	public boolean isLongPage() {
		return longPage;
	}

	public void setLongPage(boolean longPage) {
		this.longPage = longPage;
	}

	/**
	 * Returns true for every page, whatever its size or contents.
	 */
	public boolean isValid(Context c) {
		return true;
	}
}
