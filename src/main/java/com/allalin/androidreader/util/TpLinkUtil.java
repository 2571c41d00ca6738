/*
 * Interprets in-app action links (tp-* URLs and goto_* names) and drives the reader activity,
 * returning whether the link was consumed. tpLinkDetect lowercases the URL once, then tries
 * exact-match actions in detectSpecificAction and, if none match, scheme-based actions in
 * detectParameterActions. Article navigation reads the static ReaderApplication.currentArticle
 * index and mirrors next/previous and first/last when the reading style is not left-to-right. Page
 * actions work on the current item's scroll view, which is either a paged ArticleScrollview or a
 * LongpageScrollview.
 */
package com.allalin.androidreader.util;

import android.net.Uri;
import android.widget.ScrollView;

import com.allalin.androidreader.ReaderApplication;
import com.allalin.androidreader.TwixlReaderAndroidActivity;
import com.allalin.androidreader.UIBase.UIBackgroundMusic;
import com.allalin.androidreader.UIBase.longpage.LongpageScrollview;
import com.allalin.androidreader.core.ArticleScrollview;
import com.allalin.androidreader.extra.TMLog;
import com.allalin.androidreader.model.Publication;

import java.util.Locale;

public class TpLinkUtil {

	/**
	 * First check if the link is of a known type. E.g. next article, next page,
	 * etc. If that fails, check for parameter based links.
	 *
	 * @param url
	 *            The url to parse
	 * @return True if this class was able to detect the type of link.
	 */
	public static boolean tpLinkDetect(TwixlReaderAndroidActivity activity, String url) {
		TMLog.ed(TpLinkUtil.class, "tpLinkDetect");
		// Returning false here leaves the link to the caller instead of acting on a missing pager.
		if (activity == null || activity.myPager == null || url == null) {
			return false;
		}

		// Locale.ENGLISH keeps the lowercasing independent of the device locale, so the case
		// labels match; it also lowercases any search term or page link passed on.
		String actionUrl = url.toLowerCase(Locale.ENGLISH);

		// Short-circuit: parameter actions are tried only when no specific action claimed the URL.
		return detectSpecificAction(activity, actionUrl)
				|| detectParameterActions(activity, actionUrl);
	}

	private static boolean detectSpecificAction(TwixlReaderAndroidActivity activity, String url) {
		TMLog.ed(TpLinkUtil.class, "detectSpecificAction");
		// Returning false lets the caller treat the URL normally.
		boolean detected = true;
		// Fetched for every URL, even for actions that never use it.
		ScrollView scrollView = getScrollView(activity);
		// The whole URL must match a label exactly; any extra path or query falls through to
		// default.
		switch (url) {
        case "tp-next-article://show":
            // Any reading style other than exactly "left-to-right" is treated as reversed, so
            // "next" moves to the lower index.
            if (TwixlReaderAndroidActivity.publicationsettings.getReadingStyle().equals("left-to-right")) {
                // At the last article nothing moves but the link still counts as handled; with 5
                // articles and currentArticle 4, 5 < 5 fails.
                if (ReaderApplication.currentArticle + 1 < activity.getTotalItems()) {
                    activity.doArticleAndPageLink(ReaderApplication.currentArticle + 1, 0, true);
                }
            } else {
                if (ReaderApplication.currentArticle - 1 >= 0) {
                    activity.doArticleAndPageLink(ReaderApplication.currentArticle - 1, 0, true);
                }
            }
            break;
        case "tp-previous-article://show":
            if (TwixlReaderAndroidActivity.publicationsettings.getReadingStyle().equals("left-to-right")) {
                if (ReaderApplication.currentArticle - 1 >= 0) {
                    activity.doArticleAndPageLink(ReaderApplication.currentArticle - 1, 0, true);
                }
            } else {
                if (ReaderApplication.currentArticle + 1 < activity.getTotalItems()) {
                    activity.doArticleAndPageLink(ReaderApplication.currentArticle + 1, 0, true);
                }
            }
            break;
		case "tp-first-article://show":
			if (TwixlReaderAndroidActivity.publicationsettings.getReadingStyle().equals("left-to-right")) {
				activity.doArticleAndPageLink(0, 0, true);
			} else {
				// In reversed order the first article is the highest index, e.g. index 4 of 5.
				activity.doArticleAndPageLink(activity.getTotalItems() - 1, 0, true);
			}
			break;
		case "tp-last-article://show":
			if (TwixlReaderAndroidActivity.publicationsettings.getReadingStyle().equals("left-to-right")) {
				activity.doArticleAndPageLink(activity.getTotalItems() - 1, 0, true);
			} else {
				activity.doArticleAndPageLink(0, 0, true);
			}
			break;
		case "tp-next-page://show":
        case "goto_next_page":
			// A paged article steps one page; a long page is one scrolling page, so "next page"
			// moves on to the next article instead.
			if(scrollView instanceof ArticleScrollview) {
				getArticleScrollview(activity).next(true);
			}
			if(scrollView instanceof LongpageScrollview) {
				if (ReaderApplication.currentArticle + 1 < activity.getTotalItems()) {
					activity.doArticleAndPageLink(ReaderApplication.currentArticle + 1, 0, true);
				}
			}
			break;
		case "tp-previous-page://show":
        case "goto_previous_page":
			if(scrollView instanceof ArticleScrollview) {
				getArticleScrollview(activity).previous(true);
			}
			if(scrollView instanceof LongpageScrollview) {
				if (ReaderApplication.currentArticle - 1 >= 0) {
					activity.doArticleAndPageLink(ReaderApplication.currentArticle - 1, 0, true);
				}
			}
			break;
		case "tp-first-page://show":
        case "goto_first_page":
			if(scrollView instanceof ArticleScrollview) {
				getArticleScrollview(activity).first();
			}
			// For a long page, first and last page mean scrolling to its top and bottom.
			if(scrollView instanceof LongpageScrollview) {
				LongpageScrollview longpageScrollView = (LongpageScrollview)scrollView;
				longpageScrollView.scrollToTop();
			}
			break;
		case "tp-last-page://show":
        case "goto_last_page":
			if(scrollView instanceof ArticleScrollview) {
				getArticleScrollview(activity).last();
			}
			if(scrollView instanceof LongpageScrollview) {
				LongpageScrollview longpageScrollView = (LongpageScrollview)scrollView;
				longpageScrollView.scrollToBottom();
			}
			break;
		// Same effect as the first-page action; article-bottom likewise matches last-page.
		case "tp-article-top://show":
			if(scrollView instanceof ArticleScrollview) {
				getArticleScrollview(activity).first();
			}
			if(scrollView instanceof LongpageScrollview) {
				LongpageScrollview longpageScrollView = (LongpageScrollview)scrollView;
				longpageScrollView.scrollToTop();
			}
			break;
		case "tp-article-bottom://show":
			if(scrollView instanceof ArticleScrollview) {
				getArticleScrollview(activity).last();
			}
			if(scrollView instanceof LongpageScrollview) {
				LongpageScrollview longpageScrollView = (LongpageScrollview)scrollView;
				longpageScrollView.scrollToBottom();
			}
			break;
		case "tp-toolbar://toggle":
			activity.topbarToggle();
			break;
		case "tp-toolbar://hide":
			activity.topbarHideEverything();
			break;
		case "tp-toolbar://show":
			activity.topbarShow();
			break;
		case "tp-toc://show":
			activity.topbarShowTOC();
			break;
		case "tp-bookmarks://show":
			activity.topbarShowBookmarks();
			break;
		case "tp-store://show":
			// In kiosk, preview and library apps the store link closes the reader activity; in
			// other app types it is left unconsumed for the caller.
			if (ReaderApplication.appType == Publication.Type.kiosk
					|| ReaderApplication.appType == Publication.Type.preview
					|| ReaderApplication.appType == Publication.Type.library) {
				if (activity != null) {
					activity.finish();
				}
			} else {
				detected = false;
			}
			break;
		case "tp-background-music://pause":
			UIBackgroundMusic.pauseMusic();
			break;
		case "tp-background-music://resume":
			UIBackgroundMusic.resumeMusic();
			break;
		case "tp-bookmark://add":
			activity.topbarAddBookmark();
			break;
		case "tp-bookmark://remove":
			activity.topbarRemoveBookmark();
			break;
		case "tp-history://back":
			activity.goBack();
			break;
		// Any URL whose scheme is tp-appstore-rating shows the rating dialog whatever follows the
		// scheme; a parse failure is logged and leaves the link undetected.
		default:
			detected = false;
			try {
				Uri uri = Uri.parse(url);
				if( uri != null && uri.getScheme() != null ) {
					if( uri.getScheme().equalsIgnoreCase("tp-appstore-rating") ) {
						AppRater.showRateDialog(activity, null);
						detected = true;
					}
				}
			} catch (Exception e) {
				TMLog.e(TpLinkUtil.class, e);
			}
		}
		return detected;
	}

	private static boolean detectParameterActions(TwixlReaderAndroidActivity activity, String url) {
		TMLog.ed(TpLinkUtil.class, "detectParameterActions");
		Uri uri = Uri.parse(url);

		if( uri == null ) {
			return false;
		}
		if( uri.getScheme() == null ) {
			return false;
		}
		// Matching is on the scheme alone, so these links may carry hosts and parameters.
		switch (uri.getScheme()) {
			case "navto":
			case "tp-pagelink":
				// The whole lowercased URL is passed on, not just its parts.
				activity.checkForTpPagelink(url);
				return true;

			case "tp-search":
				String searchTerm = uri.getHost();
				activity.topbarShowSearch(searchTerm);
				return true;
		}
		return false;
	}

	private static ScrollView getScrollView(TwixlReaderAndroidActivity activity) {
		TMLog.ed(TpLinkUtil.class, "getScrollView");
		// The item at the current article index; callers tell its kind apart with instanceof.
		return activity.getItemAt(ReaderApplication.currentArticle);
	}

	private static ArticleScrollview getArticleScrollview(TwixlReaderAndroidActivity activity) {
		TMLog.ed(TpLinkUtil.class, "getArticleScrollview");
		// The cast fails for any other view type, so callers use this only after an
		// ArticleScrollview instanceof check.
		return (ArticleScrollview)activity.getItemAt(ReaderApplication.currentArticle);
	}
}
