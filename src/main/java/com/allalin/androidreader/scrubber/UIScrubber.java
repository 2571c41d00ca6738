/*
 * Shows a horizontally scrolling strip with one tile per article, built by setScrubberItems from
 * the view's fixed layout height. Tiles get their thumbnails from a background task, and a tap
 * jumps to the article and restarts the hide timer. pageChanged moves the gray highlight and
 * centers the current tile, and toggleScrubber shows or hides the strip. The timer and toggle
 * share one hide Runnable, and only restartHideTimer posts it after removing the previous one, so
 * at most one hide is pending.
 */
package com.allalin.androidreader.scrubber;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.allalin.androidreader.ReaderApplication;
import com.allalin.androidreader.TwixlReaderAndroidActivity;
import com.allalin.androidreader.Util;
import com.allalin.androidreader.extra.TMFile;
import com.allalin.androidreader.extra.TMLog;
import com.allalin.androidreader.model.Article;
import com.allalin.androidreader.model.Page;

import java.util.ArrayList;

/**
 * Legacy bottom strip of article thumbnails. Picking one jumps to that article, the current one
 * is highlighted, and the strip hides itself after the timeout.
 */
public class UIScrubber extends HorizontalScrollView {

	private static final int ITEM_COLOR = Color.TRANSPARENT;
	/**
	 * Opaque mid gray marks the current tile; the other tiles return to transparent.
	 */
	private static final int CURRENT_ITEM_COLOR = 0xFF808080;

	private LinearLayout row;
	/**
	 * Delay in ms before the hide; it is 0 until setTimeout runs, so a hide posted earlier runs
	 * without delay.
	 */
	private long timeout;
	/**
	 * Index of the highlighted tile, -1 for none. pageChanged uses it to clear the old highlight.
	 */
	private int currentIndex = -1;

	private final Runnable hideRunnable = new Runnable() {
		@Override
		public void run() {
			setVisibility(View.GONE);
		}
	};

	public UIScrubber(Context context, AttributeSet attrs) {
		super(context, attrs);
		row = new LinearLayout(context);
		row.setOrientation(LinearLayout.HORIZONTAL);
		addView(row);
		// Black at alpha 0xCC, so the page shows through slightly.
		setBackgroundColor(0xCC000000);
	}

	public void setTimeout(double ms) {
		TMLog.ed(getClass(), "setTimeout");
		// Rounded to whole ms for postDelayed, e.g. 2999.6 becomes 3000.
		this.timeout = Math.round(ms);
	}

	public void setScrubberItems(final TwixlReaderAndroidActivity activity, final ArrayList<Article> articles) {
		TMLog.ed(getClass(), "setScrubberItems");
		row.removeAllViews();

		// Needs layout params with a fixed height. Tiles are 3:4 with integer division, e.g. a
		// height of 200 gives a width of 150.
		int itemHeight = getLayoutParams().height;
		int itemWidth = itemHeight * 3 / 4;
		final ArrayList<ImageView> thumbs = new ArrayList<ImageView>();

		for (int i = 0; i < articles.size(); i++) {
			// Copied to a final local so the click listener keeps this tile's index.
			final int articleIndex = i;
			LinearLayout item = new LinearLayout(activity);
			item.setOrientation(LinearLayout.VERTICAL);
			item.setPadding(4, 4, 4, 4);

			ImageView thumb = new ImageView(activity);
			thumb.setScaleType(ImageView.ScaleType.FIT_CENTER);
			// Weight 1 with height 0 lets the thumbnail take whatever height the one-line title
			// leaves.
			item.addView(thumb, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
			// thumbs is filled in article order, so index i matches the i-th drawable the task
			// returns.
			thumbs.add(thumb);

			TextView title = new TextView(activity);
			title.setText(articles.get(i).getTitle());
			title.setTextColor(Color.WHITE);
			title.setSingleLine(true);
			title.setGravity(Gravity.CENTER_HORIZONTAL);
			item.addView(title, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

			item.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					TMLog.ed(UIScrubber.class, "onClick");
					restartHideTimer();
					activity.doArticleAndPageLink(articleIndex, 1, true);
				}
			});
			row.addView(item, new LinearLayout.LayoutParams(itemWidth, itemHeight));
		}

		// Thumbnails of each article's first page are loaded off the UI thread.
		new AsyncTask<Void, Void, ArrayList<Drawable>>() {
			@Override
			protected ArrayList<Drawable> doInBackground(Void... params) {
				ArrayList<Drawable> drawables = new ArrayList<Drawable>();
				for (Article article : articles) {
					Drawable d = null;
					ArrayList<Page> pages = Util.getCorrectPages(article);
					// Articles without pages, or with an empty first thumb, add a null, which
					// keeps the indexes aligned with thumbs.
					if (pages.size() > 0 && !pages.get(0).getThumb().equals("")) {
						d = TMFile.loadImage(pages.get(0).getThumb(), 0, 0, 0, false);
					}
					drawables.add(d);
				}
				return drawables;
			}

			@Override
			protected void onPostExecute(ArrayList<Drawable> drawables) {
				// Runs on the UI thread, where views may be changed; a null drawable leaves the
				// tile without an image.
				for (int i = 0; i < drawables.size() && i < thumbs.size(); i++) {
					thumbs.get(i).setImageDrawable(drawables.get(i));
				}
			}
		}.execute();

		// Highlights the current article in the fresh row, because removeAllViews dropped the
		// previous tiles.
		pageChanged(ReaderApplication.currentArticle);
	}

	public void toggleScrubber() {
		TMLog.ed(getClass(), "toggleScrubber");
		if (getVisibility() == View.VISIBLE) {
			// Cancels the pending hide so it does not stay queued after a manual hide.
			removeCallbacks(hideRunnable);
			setVisibility(View.GONE);
		} else {
			setVisibility(View.VISIBLE);
			// Raises the strip above its siblings so the tiles are not covered.
			bringToFront();
			restartHideTimer();
		}
	}

	public void pageChanged(int articleIndex) {
		TMLog.ed(getClass(), "pageChanged");
		if (currentIndex >= 0 && currentIndex < row.getChildCount()) {
			row.getChildAt(currentIndex).setBackgroundColor(ITEM_COLOR);
		}
		currentIndex = articleIndex;
		// An index outside the tiles is stored, but no tile is highlighted.
		if (currentIndex >= 0 && currentIndex < row.getChildCount()) {
			final View current = row.getChildAt(currentIndex);
			current.setBackgroundColor(CURRENT_ITEM_COLOR);
			// Posted so the tile's left edge and width are read after layout. The offset centers
			// the tile, e.g. left 600, strip width 1000 and tile width 150 give 600 - 425 = 175.
			post(new Runnable() {
				@Override
				public void run() {
					smoothScrollTo(current.getLeft() - (getWidth() - current.getWidth()) / 2, 0);
				}
			});
		}
	}

	private void restartHideTimer() {
		// Removing first means every tap or show pushes the hide back by a full timeout.
		removeCallbacks(hideRunnable);
		postDelayed(hideRunnable, timeout);
	}
}
