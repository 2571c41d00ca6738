/*
 * Holds the data for a tappable button: image names for its normal and clicked states, an ordered
 * list of actions, and a visibility flag. toggle flips the flag, and reset sets it back to showing
 * the normal state.
 */
package com.allalin.androidreader.model;

import android.content.Context;

import java.io.Serializable;
import java.util.ArrayList;

public class TMButton extends TwixlElement implements Serializable {

	String normal;
	String click;
	ArrayList<Action> actions;
	/**
	 * False on a new button until reset is called, because Java starts boolean fields at false.
	 */
	private boolean normalIsVisible;
	
	public TMButton() {
		this.normal = "";
		this.click = "";
		this.actions = new ArrayList<Action>();
	}
	
	public String getClick() {
		return click;
	}
	
	public void setClick(String click) {
		this.click = click;
	}
	
	public String getNormal() {
		return normal;
	}
	
	public void setNormal(String normal) {
		this.normal = normal;
	}
	
	public ArrayList<Action> getActions() {
		return actions;
	}
	
	public boolean hasActions() {
		return (actions != null) && (actions.size() > 0);
	}

	public boolean isValid(Context mContext) {
    	return this.isValidWidthHeight();
	}

	public void addAction(Action action) {
		this.actions.add(action);
	}
	
	public boolean normalIsVisible() {
		return normalIsVisible;
	}

	public void toggle() {
		normalIsVisible = !normalIsVisible;
	}
	
	public void reset() {
		normalIsVisible = true;
	}
}
