/*
 * Hosts one long-page article as a fragment. The article id and a start flag travel in the
 * arguments bundle. onCreateView sizes a container to the article's first page and adds a
 * LongpageScrollview for it, and onStart renders that view once when the flag asks for it.
 */
package com.allalin.androidreader.UIBase.longpage;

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

public class LongpageFragment extends Fragment {
	
	int articleId;
	public LongpageScrollview longpageScrollview;
	
    /**
     * Arguments are kept in a Bundle so they are still available when the system recreates the
     * fragment.
     */
    public static LongpageFragment newInstance(int articleId, boolean processOnInstantiateItem) {
    	LongpageFragment f = new LongpageFragment();
        Bundle b = new Bundle();
        b.putInt("articleId", articleId);
        b.putBoolean("processOnInstantiateItem", processOnInstantiateItem);
        f.setArguments(b);
        return f;
    }
    
    boolean processOnInstantiateItem;
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	
    	RelativeLayout mContainer = (RelativeLayout) inflater.inflate(R.layout.fragment_page, container, false);
    	articleId = getArguments().getInt("articleId");
    	processOnInstantiateItem = getArguments().getBoolean("processOnInstantiateItem");

    	Article article = TwixlReaderAndroidActivity.articles.get(articleId);
        ArrayList<Page> thepages = Util.getCorrectPages(article);
        Page p = thepages.get(0);

        // Height is the first page's height times the scale, plus the vertical offset: a page of
        // 2000 at scale 0.5 with offset 40 gives 1040 pixels.
        RelativeLayout.LayoutParams fullPageParams = new RelativeLayout.LayoutParams((int) ReaderApplication.width, (int)(Math.round(p.getHeight() * ReaderApplication.scale) + ReaderApplication.offsetY));

        mContainer.setLayoutParams(fullPageParams);
        longpageScrollview = new LongpageScrollview(getContext(), p);
		mContainer.addView(longpageScrollview);

        return mContainer;
    }

    @Override
	public void onStart()
	{
		super.onStart();
		if (processOnInstantiateItem) {
			// The flag is cleared first so a later onStart on the same instance doesn't render and
			// autoplay again.
			processOnInstantiateItem = false;
			processOnStart();
		}	
	}
    
	/**
	 * Needs onCreateView to have run first, since it uses the longpageScrollview created there.
	 */
	public void processOnStart() {
		longpageScrollview.render();
		longpageScrollview.runAutoPlay(false);
	}	
}
