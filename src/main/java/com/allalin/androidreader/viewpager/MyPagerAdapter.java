/*
 * Supplies one fragment per article to a ViewPager, picking a long-page or paged article fragment
 * from the article's first page. Callers set initialArticleName and initialPageIdx to mark where
 * reading starts. getItem gives the matching article's new fragment a start flag and then clears
 * the name, so instantiateItem runs processOnStart only on a fragment the base adapter returns
 * without calling getItem. registeredFragments maps positions to live fragments so other code can
 * reach them.
 */
package com.allalin.androidreader.viewpager;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.ViewGroup;

import com.allalin.androidreader.TwixlReaderAndroidActivity;
import com.allalin.androidreader.UIBase.longpage.LongpageFragment;
import com.allalin.androidreader.Util;
import com.allalin.androidreader.core.ArticleFragment;
import com.allalin.androidreader.model.Article;
import com.allalin.androidreader.model.Page;

import java.util.ArrayList;

public class MyPagerAdapter extends FragmentStatePagerAdapter {

	public ArrayList<Article> articles;
    public String initialArticleName;
    public int initialPageIdx;
    /**
     * Filled in instantiateItem and emptied in destroyItem, so it holds only fragments currently
     * attached.
     */
    SparseArray<Fragment> registeredFragments = new SparseArray<Fragment>();

    TwixlReaderAndroidActivity activity;
    FragmentManager fm;

	public MyPagerAdapter(FragmentManager fm, TwixlReaderAndroidActivity context, ArrayList<Article> articles) {
		super(fm);
		this.articles = articles;
        activity = context;
        this.fm = fm;
	}

	@Override
	public int getCount() {
		return articles.size();
	}

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // The base adapter reuses a fragment it still holds for this position and calls getItem
        // only when it must build a new one.
        Fragment fragment = (Fragment) super.instantiateItem(container, position);
        Article article = articles.get(position);

        // After getItem has run for the start article the name is empty, so this branch acts only
        // on fragments that skipped getItem.
        if (!TextUtils.isEmpty(initialArticleName) && initialArticleName.equals(article.getName())) {
            if (fragment instanceof ArticleFragment) {
                ArticleFragment myFragment = (ArticleFragment) fragment;
                myFragment.processOnStart(initialPageIdx);
            } else if (fragment instanceof LongpageFragment) {
                LongpageFragment myFragment = (LongpageFragment) fragment;
                myFragment.processOnStart();
            }
        }

        registeredFragments.put(position, fragment);
        return fragment;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        registeredFragments.remove(position);
        super.destroyItem(container, position, object);
    }

    public Fragment getRegisteredFragment(int position) {
        return registeredFragments.get(position);
    }

	@Override
	public int getItemPosition(Object object) {
		// POSITION_NONE makes the pager rebuild every fragment on notifyDataSetChanged instead of
		// keeping existing ones.
		return POSITION_NONE;
	}

	@Override
	public Fragment getItem(int position) {
		Article article = articles.get(position);
        boolean processOnInstantiateItem = false;

		final Fragment fragment;
		if (!TextUtils.isEmpty(initialArticleName) && initialArticleName.equals(article.getName())) {
            processOnInstantiateItem = true;
			// Clearing the name means only the first fragment built for this article gets the
			// start flag.
			initialArticleName = "";
		}
		ArrayList<Page> thepages = Util.getCorrectPages(article);


		// The first page decides the fragment type; an article with no pages yields an empty
		// fragment, as the pager needs one for every position.
		if (thepages.size() > 0) {
			Page p = thepages.get(0);
			if (p.isLongPage()) {
				fragment = LongpageFragment.newInstance(position, processOnInstantiateItem);
			}
			else {
				// initialPageIdx is passed to every paged fragment, but only one built with the
				// flag set is asked to act on it.
				fragment = ArticleFragment.newInstance(position, processOnInstantiateItem, initialPageIdx);
			}
		}
		else {
			fragment = new Fragment();
		}
		return fragment;
	}
}
