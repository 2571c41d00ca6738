/*
 * Serializable model of a frame sequence: base path, image format, frame count, reverse and loop
 * flags, and an analytics name. Count, reverse and loop default to 0 and false.
 */
package com.allalin.androidreader.model;

import java.io.Serializable;

/**
 * Frames named basepath_NNN.format (NNN from 000), scrubbed by dragging.
 */
public class ImageSequence extends TwixlElement implements Serializable {

    private String basepath;
    private String format;
    private int count;
    private boolean reverse;
    private boolean loop;
    private String analyticsName;

    public ImageSequence() {
        this.basepath = "";
        this.format = "";
        this.analyticsName = "";
    }

    public String getBasepath() {
        return basepath;
    }

    public void setBasepath(String basepath) {
        this.basepath = basepath;
    }

    public String getFormat() {
        return format;
    }

    public void setFormat(String format) {
        this.format = format;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public boolean isReverse() {
        return reverse;
    }

    public void setReverse(boolean reverse) {
        this.reverse = reverse;
    }

    public boolean isLoop() {
        return loop;
    }

    public void setLoop(boolean loop) {
        this.loop = loop;
    }

    public String getAnalyticsName() {
        return analyticsName;
    }

    public void setAnalyticsName(String analyticsName) {
        this.analyticsName = analyticsName;
    }

    public String getFirstImageUrl() {
        // The format is given without a dot, and the dot is added here. For example, "seq/spin"
        // with "png" gives "seq/spin_000.png", and the defaults give "_000.".
        return basepath + "_000." + format;
    }
}
