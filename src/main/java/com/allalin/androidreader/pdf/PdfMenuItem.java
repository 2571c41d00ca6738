package com.allalin.androidreader.pdf;

/**
 * One row of the PDF outline menu: a "toc" entry or a "spacer".
 */
public class PdfMenuItem {
    private String title;
    private boolean selected;
    private String type;

    public PdfMenuItem(String title, boolean selected, String type) {
        this.title = title;
        this.selected = selected;
        this.type = type;
    }

    public String getTitle() {
        return title;
    }

    public String getType() {
        return type;
    }
}
