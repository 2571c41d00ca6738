package com.allalin.androidreader.model;

import java.io.Serializable;

/**
 * One state of a multistate: its image (file), its fullscreen image (full) and nested elements.
 */
public class State extends MediaHolder implements Serializable {

    private String name;
    private String file;
    private String full;

    public State() {
        this.name = "";
        this.file = "";
        this.full = "";
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getFile() {
        return file;
    }

    public void setFile(String file) {
        this.file = file;
    }

    public String getFull() {
        return full;
    }

    public void setFull(String full) {
        this.full = full;
    }
}
