/*
 * Feeds TocElement rows to an Android list, either as a table of contents built from parsed
 * articles or, through the five-argument constructor, as a bookmark list. Each row is inflated
 * from toccell with a ViewHolder kept in its tag. The same holder is the bookmark icon's tag, so
 * onClick can find the row's element from either view. A row click goes to the TocListener; an
 * icon click toggles the bookmark through the shared BookmarkHandler and asks the activity to
 * refresh its top bar. Filtering searches the page text of the source articles and swaps the
 * displayed list.
 */
package com.allalin.androidreader.topbar;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.allalin.androidreader.R;
import com.allalin.androidreader.TwixlReaderAndroidActivity;
import com.allalin.androidreader.extra.TMLog;
import com.allalin.androidreader.model.JsonArticle;
import com.allalin.androidreader.model.JsonOrientationPage;
import com.allalin.androidreader.model.TocElement;

import java.util.ArrayList;
import java.util.Locale;

public class TOCAdapter extends ArrayAdapter<TocElement> implements View.OnClickListener, Filterable {

	/**
	 * Source articles that the filter searches; only the first constructor sets them.
	 */
	ArrayList<JsonArticle> tocarticles = new ArrayList<JsonArticle>();
	/**
	 * The list actually displayed: getCount and getView read it, and publishResults replaces it.
	 */
	ArrayList<TocElement> tocarticles_filtered = new ArrayList<TocElement>();
	TocListener listener;
	private BookmarkHandler bookmarkhandler;
	boolean showBookmarks = false;
	TwixlReaderAndroidActivity activity;

	public interface TocListener {
		void onJsonArticleSelected(TocElement element);
	}

	public TOCAdapter(TwixlReaderAndroidActivity activity, ArrayList<JsonArticle> tocarticles, TocListener listener, BookmarkHandler bookmarkHandler) {
		// The base adapter gets no items, so getCount is overridden to count tocarticles_filtered
		// instead.
		super(activity, 0);
		this.activity = activity;
		this.tocarticles = tocarticles;
		tocarticles_filtered = TocElement.listFromArticles(tocarticles);
		this.listener = listener;
		this.bookmarkhandler = bookmarkHandler;
		showBookmarks = false;
	}

	/**
	 * Builds a bookmark list from ready-made TocElements and turns on the bookmark icon in every
	 * row.
	 */
	public TOCAdapter(TwixlReaderAndroidActivity activity, ArrayList<TocElement> tocarticles, TocListener listener, BookmarkHandler bookmarkHandler, boolean forBookmarks) {
		super(activity, 0);
		this.activity = activity;
		this.tocarticles_filtered = tocarticles;
		this.listener = listener;
		this.bookmarkhandler = bookmarkHandler;
		showBookmarks = true;
	}

	@Override
	public int getCount() {
		return tocarticles_filtered.size();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TMLog.ed(getClass(), "getView");
		final ViewHolder holder;
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.toccell, null);
			convertView.setOnClickListener(this);

			holder = new ViewHolder();
			holder.tvTitle = (TextView) convertView.findViewById(R.id.tvTocName);
			holder.tvSubtitle = (TextView) convertView.findViewById(R.id.tvTocSubtitle);
			holder.ivThumbnail = (ImageView) convertView.findViewById(R.id.ivTocThumbnail);
			holder.ivBookmark = (ImageView) convertView.findViewById(R.id.ivBookmarkCell);
			holder.ivBookmark.setOnClickListener(this);
			convertView.setTag(holder);

		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		if (!showBookmarks) {
			holder.ivBookmark.setVisibility(View.GONE);
		} else {
			holder.ivBookmark.setVisibility(View.VISIBLE);
		}

		TocElement element = tocarticles_filtered.get(position);
		// The bookmark state is looked up each time a row is bound and cached in the holder, so
		// onClick can toggle it without another search.
		holder.isBookmarked = bookmarkhandler.isBookmark(element.getArticleNumber(), element.getPageNumber());
		holder.ivBookmark.setImageDrawable(activity.getResources().getDrawable(holder.isBookmarked ? R.drawable.topbar_bookmark : R.drawable.topbar_unchecked_bookmark));
		holder.ivBookmark.setTag(holder);
		holder.element = element;

		holder.tvTitle.setText(element.getTitle());
		setSubtitle(holder, element);

		final Drawable thumbnail = element.getThumbImage();
		if (thumbnail != null) {
			holder.ivThumbnail.setImageDrawable(thumbnail);
		}
		return convertView;
	}

	private void setSubtitle(ViewHolder holder, TocElement element) {
		TMLog.ed(getClass(), "setSubtitle");
		holder.tvSubtitle.setVisibility(View.VISIBLE);
		String one_page = activity.getResources().getString(R.string.onepage);
		// A page number of -1 marks an article-level entry, shown with its tagline; any other
		// value shows the one-page label followed by the human page number.
		if (element.getPageNumber() == -1) {
			holder.tvSubtitle.setText(element.getTagline());
		} else {
			holder.tvSubtitle.setText(one_page + " " + element.getHumanPageNumber());
		}
	}

	@Override
	public void onClick(View v) {
		TMLog.ed(getClass(), "onClick");
		if (v.getId() == R.id.ivBookmarkCell) {
			ImageView ivBookmark = (ImageView) v;
			ViewHolder button_holder = (ViewHolder) v.getTag();
			// The cached state picks the direction: the icon and cache are flipped first, then the
			// stored list is updated to match.
			boolean isBookmarked = button_holder.isBookmarked;
			int article_id = button_holder.element.getArticleNumber();
			int page_id = button_holder.element.getPageNumber();
			if (isBookmarked) {
				button_holder.isBookmarked = false;
				ivBookmark.setImageDrawable(activity.getResources().getDrawable(R.drawable.topbar_unchecked_bookmark));
				bookmarkhandler.removeBookmark(article_id, page_id);
			} else {
				button_holder.isBookmarked = true;
				ivBookmark.setImageDrawable(activity.getResources().getDrawable(R.drawable.topbar_bookmark));
				bookmarkhandler.addBookmark(article_id, page_id);
			}
			activity.topbarShowIsBookmarked();
		} else {
			// Only rows built by getView carry a ViewHolder tag, so clicks on other views are
			// ignored here.
			if (v.getTag() != null && v.getTag().getClass() == ViewHolder.class) {
				TMLog.d(getClass(), "TOC. " + ((ViewHolder)v.getTag()).element.getHumanPageNumber());
				listener.onJsonArticleSelected(((ViewHolder) v.getTag()).element);
			}
		}
	}

	public void filter(String word) {
		getFilter().filter(word);
	}

	@Override
	public Filter getFilter() {
		TMLog.ed(getClass(), "getFilter");
		return new Filter() {
			@Override
			protected FilterResults performFiltering(CharSequence search_word) {
				FilterResults results = new FilterResults();
				// A null or empty word restores the full list built from all source articles.
				if (search_word != null && search_word.toString().length() > 0) {
					// A new list is filled on the filter thread; the view keeps reading the old
					// one until the results are published.
					ArrayList<TocElement> filtered = new ArrayList<TocElement>();
					for (int index = 0; index < tocarticles.size(); index++) {

						JsonArticle article = tocarticles.get(index);
						// search word in detailpages
						ArrayList<JsonOrientationPage> pages = article.getPages().getDetailPages();
						for (int i = 0; i < pages.size(); i++) {
							 JsonOrientationPage page = pages.get(i);
							 // Matching is a case-insensitive substring test using English case
							 // rules, so 'alps' matches the text 'The Alps'; each matching page
							 // adds one element, so an article with two matching pages appears
							 // twice.
							 if(page.getText().toLowerCase(Locale.ENGLISH).contains(search_word.toString().toLowerCase(Locale.ENGLISH))){
								filtered.add(new TocElement(page, article));
							 }
						}

					}
					results.values = filtered;
					results.count = filtered.size();
				} else {
					results.values = TocElement.listFromArticles(tocarticles);
					results.count = tocarticles.size();
				}
				return results;
			}

			@Override
			protected void publishResults(CharSequence constraint, FilterResults results) {
				TMLog.ed(getClass(), "publishResults");
				// This runs on the UI thread after performFiltering, so the list swap and
				// notifyDataSetChanged happen on the thread that reads the list.
				tocarticles_filtered = (ArrayList<TocElement>) results.values;
				notifyDataSetChanged();
			}
		};
	}

	/**
	 * Caches a row's child views together with the element the row shows and its bookmark state,
	 * so recycled rows skip findViewById.
	 */
	static class ViewHolder {
		TextView tvTitle;
		TextView tvSubtitle;
		ImageView ivThumbnail;
		ImageView ivBookmark;
		TocElement element;
		boolean isBookmarked;
	}

}
