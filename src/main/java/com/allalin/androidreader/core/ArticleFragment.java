/*
 * Hosts one article's ArticleScrollview inside a fragment. The fragment is as wide as the screen
 * and as tall as the page count times the screen height. Arguments travel through the Bundle built
 * by newInstance and are read back in onCreateView. onStart can render and scroll to an initial
 * page once, which depends on onCreateView having created articleScrollview.
 */
package com.allalin.androidreader.core;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.allalin.androidreader.R;
import com.allalin.androidreader.ReaderApplication;
import com.allalin.androidreader.TwixlReaderAndroidActivity;
import com.allalin.androidreader.Util;
import com.allalin.androidreader.model.Article;
import com.allalin.androidreader.model.Page;

import java.util.ArrayList;

public class ArticleFragment extends Fragment {

	int articleId;
	int initialPageIdx;
	boolean processOnInstantiateItem;

    /**
     * Storing values in the arguments Bundle, not only in fields, lets them survive when the
     * framework recreates the fragment.
     */
    public static ArticleFragment newInstance(int articleId, boolean processOnInstantiateItem, int initialPageIdx) {
    	ArticleFragment f = new ArticleFragment();
        Bundle b = new Bundle();
        b.putInt("articleId", articleId);
        b.putInt("initialPageIdx", initialPageIdx);
        b.putBoolean("processOnInstantiateItem", processOnInstantiateItem);
        f.setArguments(b);
        return f;
    }
    
    public ArticleScrollview articleScrollview;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        RelativeLayout mContainer = (RelativeLayout) inflater.inflate(R.layout.fragment_page, container, false);
        articleId = getArguments().getInt("articleId");
        initialPageIdx = getArguments().getInt("initialPageIdx");
        processOnInstantiateItem = getArguments().getBoolean("processOnInstantiateItem");
        // The article is looked up with articleId in the activity's static articles collection.
        Article article = TwixlReaderAndroidActivity.articles.get(articleId);
        ArrayList<Page> thepages = Util.getCorrectPages(article);
        
        // For example, 5 pages at a screen height of 1024 gives a container 5120 tall. The same
        // params are reused for the scroll view.
        android.widget.RelativeLayout.LayoutParams fullPageParams = new RelativeLayout.LayoutParams((int) ReaderApplication.width, (int) (thepages.size() * ReaderApplication.height));
        mContainer.setLayoutParams(fullPageParams);
        
        articleScrollview = new ArticleScrollview((TwixlReaderAndroidActivity) getActivity(), articleId, thepages, ReaderApplication.height, TwixlReaderAndroidActivity.publicationsettings.isScrollEnabled());
        mContainer.addView(articleScrollview, fullPageParams);

        return mContainer;
    }
    
    @Override
    public void onStart() {
    	super.onStart();
    	
        if(processOnInstantiateItem) {
        	// Clearing the flag stops a later onStart from re-rendering. Because onCreateView
        	// re-reads the argument, recreating the view re-arms it.
        	processOnInstantiateItem = false;
        	processOnStart(initialPageIdx);
        }
    }
    
    public void processOnStart(int pageIndx) {
    	// The page is rendered before scrolling to it, then runAutoPlay is called with false.
    	// articleScrollview must already exist.
    	articleScrollview.renderPage(pageIndx, null);
    	articleScrollview.movetoPage(pageIndx);
    	articleScrollview.runAutoPlay(false);
	}
}
