/*
 * Serializable article model with a name, a title, a URL string, a music playlist and one page
 * list per orientation. The lists are created in the constructor and returned directly by their
 * getters, which are the only way to fill them. The orientation-aware getters read the static
 * isPortrait flag on every call. convertToHorizontalOnly splits each article into one-page
 * articles.
 */
package com.allalin.androidreader.model;

import com.allalin.androidreader.TwixlReaderAndroidActivity;
import com.allalin.androidreader.extra.TMLog;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Article: a name, titles and its pages per orientation.
 */
public class Article implements Serializable {

    private String name;
    private String title;
    private String articleUrlString;
    private String backgroundMusicPlaylist;
    /**
     * Neither page list has a setter, so callers add pages through the returned lists.
     */
    private ArrayList<Page> portraitPages;
    private ArrayList<Page> landscapePages;

    public Article() {
        this.name = "";
        this.title = "";
        this.articleUrlString = "";
        this.backgroundMusicPlaylist = "";
        this.portraitPages = new ArrayList<Page>();
        this.landscapePages = new ArrayList<Page>();
    }

    /**
     * One single-page article per page, named "<name>_<1000 + 1-based page>", as the page links expect.
     */
    public static ArrayList<Article> convertToHorizontalOnly(ArrayList<Article> articles) {
        TMLog.ed(Article.class, "convertToHorizontalOnly");
        ArrayList<Article> result = new ArrayList<Article>();
        for (Article a : articles) {
            // The count is the longer of the two lists. With 3 portrait and 2 landscape pages,
            // three articles are made, and the third holds only a portrait page.
            int count = Math.max(a.getPortraitPages().size(), a.getLandscapePages().size());
            for (int i = 0; i < count; i++) {
                Article single = new Article();
                // Pages are numbered from 1001, so article "intro" yields "intro_1001",
                // "intro_1002" and so on.
                single.setName(a.getName() + "_" + (1000 + i + 1));
                single.setTitle(a.getTitle());
                single.setArticleUrlString(a.getArticleUrlString());
                single.setBackgroundMusicPlaylist(a.getBackgroundMusicPlaylist());
                if (i < a.getPortraitPages().size()) {
                    // The same Page objects are added, so the split articles share pages with the
                    // source article.
                    single.getPortraitPages().add(a.getPortraitPages().get(i));
                }
                if (i < a.getLandscapePages().size()) {
                    single.getLandscapePages().add(a.getLandscapePages().get(i));
                }
                result.add(single);
            }
        }
        // An empty input list, or articles without pages, gives an empty result.
        return result;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getArticleUrlString() {
        return articleUrlString;
    }

    public void setArticleUrlString(String articleUrlString) {
        this.articleUrlString = articleUrlString;
    }

    public String getBackgroundMusicPlaylist() {
        return backgroundMusicPlaylist;
    }

    public void setBackgroundMusicPlaylist(String backgroundMusicPlaylist) {
        this.backgroundMusicPlaylist = backgroundMusicPlaylist;
    }

    public ArrayList<Page> getPortraitPages() {
        return portraitPages;
    }

    public ArrayList<Page> getLandscapePages() {
        return landscapePages;
    }

    public Page getOrientationAwarePage(int pageIndex) {
        // The list is chosen at call time, so after a rotation the same index can return a
        // different page. An index outside the list throws IndexOutOfBoundsException.
        return (TwixlReaderAndroidActivity.isPortrait ? portraitPages : landscapePages).get(pageIndex);
    }

    public int getPagescount() {
        return (TwixlReaderAndroidActivity.isPortrait ? portraitPages : landscapePages).size();
    }
}
