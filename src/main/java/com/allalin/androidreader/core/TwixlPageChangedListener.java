package com.allalin.androidreader.core;

/**
 * Callback for a finished vertical page change inside a paged article.
 */
public interface TwixlPageChangedListener {

	/**
	 * Called with the index of the page now shown.
	 */
	void onPageChanged(int index);
}
