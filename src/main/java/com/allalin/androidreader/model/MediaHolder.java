/*
 * Base element that holds five lists of child media, each created empty in the constructor. The
 * getters return the live lists, so callers fill them by adding to what they get back. Only
 * webviewers can also be replaced through a setter. The fields are protected, so subclasses can
 * reach the lists directly.
 */
package com.allalin.androidreader.model;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Element that holds buttons, movies, sounds, web viewers and image sequences (page, scrollable, state).
 */
public class MediaHolder extends TwixlElement implements Serializable {

    protected ArrayList<TMButton> buttons;
    protected ArrayList<Webviewer> webviewers;
    protected ArrayList<Movie> movies;
    protected ArrayList<Sound> sounds;
    protected ArrayList<ImageSequence> imagessequences;

    public MediaHolder() {
        this.buttons = new ArrayList<TMButton>();
        this.webviewers = new ArrayList<Webviewer>();
        this.movies = new ArrayList<Movie>();
        this.sounds = new ArrayList<Sound>();
        this.imagessequences = new ArrayList<ImageSequence>();
    }

    public ArrayList<TMButton> getButtons() {
        return buttons;
    }

    public ArrayList<Webviewer> getWebviewers() {
        return webviewers;
    }

    public void setWebviewers(ArrayList<Webviewer> webviewers) {
        // Replacing the list drops the one the constructor made, and passing null makes
        // getWebviewers return null.
        this.webviewers = webviewers;
    }

    public ArrayList<Movie> getMovies() {
        return movies;
    }

    public ArrayList<Sound> getSounds() {
        return sounds;
    }

    public ArrayList<ImageSequence> getImagessequences() {
        return imagessequences;
    }
}
