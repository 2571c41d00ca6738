/*
 * Builds table-of-contents rows from the JSON article model. The private constructor copies the
 * title and tagline of the article's pages object and pairs them with a page number and a
 * thumbnail name. The public constructors and listFromArticles differ only in where those two
 * values come from. getThumbImage later turns the thumbnail name into a Drawable, read from the
 * assets or from a file.
 */
package com.allalin.androidreader.model;

import android.graphics.drawable.Drawable;

import com.allalin.androidreader.FileLocator;
import com.allalin.androidreader.ReaderApplication;
import com.allalin.androidreader.extra.TMLog;
import com.allalin.androidreader.util.PublicationUtil;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * One TOC row: an article (page number -1), a bookmarked page or a search hit.
 */
public class TocElement {

    private int articleNumber;
    private int pageNumber;
    private String title;
    private String tagline;
    private String thumb;

    /**
     * Title and tagline always come from the article-level pages object, so every row of one
     * article shares them, whatever page it points to.
     */
    private TocElement(JsonArticle article, int pageNumber, String thumb) {
        JsonPage pages = article.getPages();
        this.articleNumber = article.getArticleNumber();
        this.pageNumber = pageNumber;
        this.title = pages.getTitle();
        this.tagline = pages.getTagline();
        this.thumb = thumb;
    }

    public TocElement(JsonArticle article, int detailPageIndex) {
        // detailPageIndex must be a valid index into the detail pages, or get throws. It also
        // becomes the row's page number.
        this(article, detailPageIndex, article.getPages().getDetailPages().get(detailPageIndex).getThumb());
    }

    public TocElement(JsonOrientationPage page, JsonArticle article) {
        this(article, page.getPageNumber(), page.getThumb());
    }

    public static ArrayList<TocElement> listFromArticles(ArrayList<JsonArticle> articles) {
        TMLog.ed(TocElement.class, "listFromArticles");
        ArrayList<TocElement> list = new ArrayList<TocElement>();
        for (JsonArticle article : articles) {
            ArrayList<JsonOrientationPage> pages = article.getPages().getDetailPages();
            // Article rows get page number -1 and the first detail page's thumb. An article with
            // no detail pages gets an empty thumb name instead of an IndexOutOfBoundsException.
            list.add(new TocElement(article, -1, pages.isEmpty() ? "" : pages.get(0).getThumb()));
        }
        return list;
    }

    public int getArticleNumber() {
        return articleNumber;
    }

    public int getPageNumber() {
        return pageNumber;
    }

    public int getHumanPageNumber() {
        // Converts zero-based to one-based: page 0 shows as 1, and an article row's -1 shows as 0.
        return pageNumber + 1;
    }

    public String getTitle() {
        return title;
    }

    public String getTagline() {
        return tagline;
    }

    /**
     * The thumbnail from the publication (assets in magazine mode), or null.
     */
    public Drawable getThumbImage() {
        TMLog.ed(getClass(), "getThumbImage");
        String name = PublicationUtil.getQualifiedFilename(thumb);
        if (name.isEmpty()) {
            return null;
        }
        try {
            if (ReaderApplication.appType == Publication.Type.magazine) {
                // Assets are read under the magazine/ prefix. The finally block closes the stream
                // even when decoding throws.
                InputStream in = ReaderApplication.getAppContext().getAssets().open("magazine/" + name);
                try {
                    return Drawable.createFromStream(in, name);
                } finally {
                    in.close();
                }
            }
            File file = FileLocator.getPathForUrl(name, ReaderApplication.readeractivity, 0, 0, 0, false);
            // A missing file yields null rather than an exception. Any other failure lands in the
            // catch, is logged with the name, and also yields null.
            return file.exists() ? Drawable.createFromPath(file.getAbsolutePath()) : null;
        } catch (Exception e) {
            TMLog.e(getClass(), "Thumbnail not loaded: " + name, e);
            return null;
        }
    }
}
