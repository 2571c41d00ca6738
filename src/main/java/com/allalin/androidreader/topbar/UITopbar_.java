/*
 * Drives the reader's top and bottom bars and the table-of-contents panel attached to them, all
 * looked up by id inside the root layout passed to the constructor. The constructor builds views
 * and listeners, then sets the bookmark icon, hides the bars and wires the search view, so
 * actionbar_search exists only after initGui has run. Taps arrive in onClick, which routes to
 * sharing, opening or closing the TOC panel, switching between the article and bookmark tabs, or
 * bookmarking the current page. The TOC list is rebuilt from the activity's static json_articles
 * each time it opens, the current article and page come from ReaderApplication statics, and panel
 * state is mirrored into the activity's closeActionbar flag.
 */
package com.allalin.androidreader.topbar;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SearchView;
import android.widget.TextView;

import com.allalin.androidreader.Analytics;
import com.allalin.androidreader.FileLocator;
import com.allalin.androidreader.R;
import com.allalin.androidreader.ReaderApplication;
import com.allalin.androidreader.TwixlReaderAndroidActivity;
import com.allalin.androidreader.UIBase.UIBackgroundMusic;
import com.allalin.androidreader.Util;
import com.allalin.androidreader.extra.ActivityLauncher;
import com.allalin.androidreader.extra.PlistProperties;
import com.allalin.androidreader.extra.TMLog;
import com.allalin.androidreader.model.Article;
import com.allalin.androidreader.model.JsonArticle;
import com.allalin.androidreader.model.TocElement;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Acts as click listener for its own buttons and as TocListener, so the TOC adapter calls back
 * into onJsonArticleSelected when a row is chosen.
 */
@Deprecated
public class UITopbar_ implements View.OnClickListener, TOCAdapter.TocListener {

	private TwixlReaderAndroidActivity mActivity;
	private RelativeLayout mRoot;
	private TextView topbarApplicationName;
	/**
	 * Replaced by each initTOCAdapter call and null until the panel is first opened, which is why
	 * filterSearchList and the bookmark methods check it before use.
	 */
	private TOCAdapter tocadapter;
	/**
	 * Created in the constructor after initGui; it must exist before showIsBookmarked runs there.
	 */
	private BookmarkHandler bookmarkhandler; 
	public static boolean jsonFound;
	private ImageButton bToc;

	private RelativeLayout topbar;
	private RelativeLayout bottombar;

	private ListView lvToc;
	/**
	 * Panel holding the TOC list and tabs; handleTOC decides between opening and closing from its
	 * VISIBLE or GONE state.
	 */
	private LinearLayout rlToc;
	private Button bTocTab;
	private Button bFavoritesTab;
	private ImageButton ivBookmark;
	private ImageButton bBackgroundMusicIndicator;
	/**
	 * Assigned in setQueryListenersToSearchview rather than initGui; handleTOC and the show
	 * methods read its window token to hide the keyboard.
	 */
	private SearchView actionbar_search;
	
	
	public UITopbar_(TwixlReaderAndroidActivity activity, RelativeLayout root) 
	{
		mActivity = activity;
		mRoot = root;

		// Order matters: views are found first, the bookmark handler is then needed by
		// showIsBookmarked, and the search view is looked up last.
		initGui();
		
		bookmarkhandler = new BookmarkHandler(mActivity);	

		showIsBookmarked();
		setBarVisibility(View.INVISIBLE);
		setQueryListenersToSearchview();
	}
	
	
	private void initGui()
	{
		// Finds every bar view, colors icons and backgrounds from the plist navigation-bar colors,
		// decides whether sharing is offered, attaches listeners and, for right-to-left
		// publications, rearranges the layout rules.
		TMLog.ed(this.getClass(), "initGui");
		
		topbar = (RelativeLayout) mRoot.findViewById(R.id.rlTopbar);
		bottombar = (RelativeLayout) mRoot.findViewById(R.id.bottom_bar);
		rlToc = (LinearLayout) mRoot.findViewById(R.id.rlTOC);

        topbarApplicationName = (TextView) mRoot.findViewById(R.id.topbarApplicationName);
		bToc = (ImageButton) mRoot.findViewById(R.id.bTOC);
		ivBookmark = (ImageButton) mRoot.findViewById(R.id.ivBookmark);
		bBackgroundMusicIndicator = (ImageButton) mRoot.findViewById(R.id.bBackgroundMusicIndicator);

		ImageButton bShare = (ImageButton) mRoot.findViewById(R.id.bShare);


        //set colors
		View topbarBackground = (View) mRoot.findViewById(R.id.rlButtonBar);
		
        String navigationBarBackgroundColor = PlistProperties.getNavigationBarBackgroundColor();
        String navigationBarForegroundColor = PlistProperties.getNavigationBarForegroundColor();

    	// Both color strings go through the same helper with opacity 1.
    	int backgroundColor = Util.getColorFromStringWithOpacity(navigationBarBackgroundColor, 1);
        int foregroundColor = Util.getColorFromStringWithOpacity(navigationBarForegroundColor, 1);
        
        // The foreground color tints the TOC, bookmark and share icons through a color filter and,
        // further down, the title text.
        bToc.setColorFilter(foregroundColor);
        ivBookmark.setColorFilter(foregroundColor);
        bShare.setColorFilter(foregroundColor);

        topbarBackground.setBackgroundColor(backgroundColor);

        //set color for bottom bar
        if(bottombar != null){
	        bottombar.setBackgroundColor(backgroundColor);

	        // On layouts flagged isTablet the bottom bar is removed with GONE, otherwise shown;
	        // the constructor's later setBarVisibility call then sets INVISIBLE on it either way.
	        if(mActivity.getResources().getBoolean(R.bool.isTablet)){
	        	bottombar.setVisibility(View.GONE);
	        } else {
		        bottombar.setVisibility(View.VISIBLE);
	        }
        }

        
        
		//set listeners to share button
		if (TwixlReaderAndroidActivity.publicationsettings == null || !TwixlReaderAndroidActivity.publicationsettings.isAllowSharing() || !isShareEnabledByProperties()) 
		{
			//hide button if sharing is disabled
			bShare.setVisibility(View.INVISIBLE);
		}
		else
		{
			// Reached only when publication settings exist, allow sharing and
			// isShareEnabledByProperties finds a share text; in every other case the button is
			// INVISIBLE and keeps its space in the layout.
			bShare.setOnClickListener(this);
		}
		
		
		//set listeners to tabs
		lvToc = (ListView) mRoot.findViewById(R.id.lvTOC);

		bTocTab = (Button) mRoot.findViewById(R.id.bTocTab);
	    bTocTab.setOnClickListener(this);
	    
	    bFavoritesTab = (Button) mRoot.findViewById(R.id.bFavoritesTab);
	    bFavoritesTab.setOnClickListener(this);
	    

		// The music indicator is optional in the layout, so its handler is attached only when the
		// view exists; taps go straight to UIBackgroundMusic.mediaButtonClicked.
		if(bBackgroundMusicIndicator!=null)
		{
			bBackgroundMusicIndicator.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View arg0) 
				{
					UIBackgroundMusic.mediaButtonClicked();
				}
			});
		}
		
		
		// Starts empty so the title view is cleared rather than keeping its layout text when no
		// publication settings are loaded.
		String title = "";
		if(TwixlReaderAndroidActivity.publicationsettings!=null)
			title = TwixlReaderAndroidActivity.publicationsettings.getName();
		
	    topbarApplicationName.setText(title);
	    topbarApplicationName.setTextColor(Util.getColorFromStringWithOpacity(navigationBarForegroundColor, 1));
	    
        //listeners to buttons
	    bToc.setOnClickListener(this);
	    ivBookmark.setOnClickListener(this);
		
	    // Only the exact string "right-to-left" mirrors the layout; without publication settings
	    // the layout stays as it is. In mirrored mode the bookmark, share and music buttons move to
	    // the left edge, while the TOC button and the TOC panel move to the right.
	    if(TwixlReaderAndroidActivity.publicationsettings != null && TwixlReaderAndroidActivity.publicationsettings.getReadingStyle().equals("right-to-left")){
	    	// For each moved view ALIGN_PARENT_RIGHT is cleared with value 0 so it cannot conflict
	    	// with the new ALIGN_PARENT_LEFT rule, and the params are set back so the layout is
	    	// redone.
	    	RelativeLayout.LayoutParams layoutParamsBookmark = (RelativeLayout.LayoutParams) ivBookmark.getLayoutParams();
		    layoutParamsBookmark.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		    layoutParamsBookmark.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
		    ivBookmark.setLayoutParams(layoutParamsBookmark);
		    
		    if(bShare != null) {
		    	RelativeLayout.LayoutParams layoutParamsShare = (RelativeLayout.LayoutParams)bShare.getLayoutParams();
			    layoutParamsShare.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			    layoutParamsShare.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
			    // The three left-aligned buttons end up at different offsets from the left edge:
			    // bookmark at 0, share at 50 and music at 100 pixels.
			    layoutParamsShare.leftMargin = 50;
			    bShare.setLayoutParams(layoutParamsShare);
			    
	        	// The TOC panel is moved inside the share block, so it only switches to the right
	        	// edge when the share button view exists.
	        	RelativeLayout.LayoutParams layoutParamsRlToc = (RelativeLayout.LayoutParams) rlToc.getLayoutParams();
			    layoutParamsRlToc.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
			    layoutParamsRlToc.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			    rlToc.setLayoutParams(layoutParamsRlToc);
		    }
		    
		    if (bBackgroundMusicIndicator != null) {
		    	RelativeLayout.LayoutParams layoutParamsMusic = (RelativeLayout.LayoutParams)bBackgroundMusicIndicator.getLayoutParams();
			    layoutParamsMusic.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			    layoutParamsMusic.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
			    layoutParamsMusic.leftMargin = 100;
			    bBackgroundMusicIndicator.setLayoutParams(layoutParamsMusic);
		    }
		    
		    if(bToc != null){
		    	RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) bToc.getLayoutParams();
			    layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
			    layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
	
			    bToc.setLayoutParams(layoutParams);		    
		    }
	    }
	}
	
	/**
	 * Reads the name straight from publication settings, so they must be loaded before this is
	 * called.
	 */
	public void updateTitle() 
	{
		TMLog.ed(this.getClass(), "updateTitle");

		//set top bar text to the publication name
		String title = TwixlReaderAndroidActivity.publicationsettings.getName();
	    topbarApplicationName.setText(title);
	}

	/**
	 * Changes only the TOC button; the panel itself is left as it is.
	 */
	public void setTocVisibility(int vis) 
	{
		TMLog.ed(this.getClass(), "setTocVisibility");
		if (bToc != null)
			bToc.setVisibility(vis);
	}

	/**
	 * checks if sharing is allowed depending of used store flavor and the corresponding text set in the properties file
	 * @return true if share text for used flavor exists in properties file and false if not
	 */
	private boolean isShareEnabledByProperties() 
	{
		// The isKindleFire flag picks which text is checked, getShareTextAmazon when set and
		// getShareTextGooglePlay otherwise; sharePage makes the same choice for the text it sends.
		if(ReaderApplication.isKindleFire)
		{	
			if(!mActivity.properties.getShareTextAmazon().equals(""))
				return true;		
		}
		else
		{		
			if(!mActivity.properties.getShareTextGooglePlay().equals(""))
				return true;
		}
		
		return false;
	}
	
	/**
	 * Applies one visibility to both bars, skipping whichever the layout lacks; on tablets this
	 * overrides the GONE that initGui gave the bottom bar.
	 */
	private void setBarVisibility(int vis) 
	{
		TMLog.ed(this.getClass(), "setBarVisibility");
		if(topbar!=null)
			topbar.setVisibility(vis);
		if(bottombar!=null)
			bottombar.setVisibility(vis);
	}

	/**
	 * Shows the bars and shows the TOC button only when json_articles holds at least one entry, so
	 * an empty or null list leaves it INVISIBLE; the bookmark icon is then refreshed to match the
	 * current page.
	 */
	public void show() 
	{
		TMLog.ed(this.getClass(), "show");
		setBarVisibility(View.VISIBLE);
		
		boolean hasTOC = false;
		if (TwixlReaderAndroidActivity.json_articles != null && !TwixlReaderAndroidActivity.json_articles.isEmpty()) 
		{
			hasTOC = true;
		}
		setTocVisibility(hasTOC ? View.VISIBLE : View.INVISIBLE);
		
		showIsBookmarked();
	}

	/**
	 * Opens the bars and the panel on the article tab; closeActionbar is set false and the
	 * keyboard hidden even when there are no articles, in which case the panel stays closed.
	 */
	public void showTOC()
	{
		TMLog.ed(this.getClass(), "showTOC");
		setBarVisibility(View.VISIBLE);
		
		mActivity.closeActionbar = false;
		InputMethodManager imm = (InputMethodManager)mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(actionbar_search.getWindowToken(), 0);

		if (TwixlReaderAndroidActivity.json_articles!=null && TwixlReaderAndroidActivity.json_articles.size() > 0) 
		{
			rlToc.setVisibility(View.VISIBLE);
			initTOCAdapter(false);
		}
	}

	/**
	 * Same steps as showTOC, but the adapter is built in bookmark mode, which also hides the
	 * search view.
	 */
	public void showBookmarks()
	{
		TMLog.ed(this.getClass(), "showBookmarks");
		setBarVisibility(View.VISIBLE);
		
		mActivity.closeActionbar = false;
		InputMethodManager imm = (InputMethodManager)mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(actionbar_search.getWindowToken(), 0);
		
		if (TwixlReaderAndroidActivity.json_articles!=null && TwixlReaderAndroidActivity.json_articles.size() > 0) 
		{
			rlToc.setVisibility(View.VISIBLE);
			initTOCAdapter(true);
		}

	}

	public void showSearch(String searchText) 
	{
		TMLog.ed(this.getClass(), "showSearch");
		setBarVisibility(View.VISIBLE);
		
		mActivity.closeActionbar = false;
		InputMethodManager imm = (InputMethodManager)mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(actionbar_search.getWindowToken(), 0);
		
		if (TwixlReaderAndroidActivity.json_articles!=null && TwixlReaderAndroidActivity.json_articles.size() > 0) 
		{
			rlToc.setVisibility(View.VISIBLE);
			initTOCAdapter(false);
			// setQuery changes the text, so onQueryTextChange filters the adapter that
			// initTOCAdapter has just built, which is why the adapter is created first.
			actionbar_search.setQuery(searchText, true);
		}

	}

	/**
	 * Closes only the panel and leaves the bars as they are; the search is emptied so the next
	 * opening starts unfiltered.
	 */
	public void hideTOC() 
	{
		TMLog.ed(this.getClass(), "hideTOC");
		mActivity.closeActionbar = true;
		rlToc.setVisibility(View.GONE);
		clearSearchView();
	}
	
	/**
	 * Clears search text if existing
	 */
	private void clearSearchView()
	{
		TMLog.ed(this.getClass(), "clearSearchView");
		if(actionbar_search!=null)
		{
			actionbar_search.setQuery("", false);
			actionbar_search.clearFocus();
		}
	}
	

	/**
	 * Unlike hideTOC it also hides both bars; toggle uses it as its hide path.
	 */
	public void hideEverything() 
	{
		TMLog.ed(this.getClass(), "hideEverything");
		mActivity.closeActionbar = true;
		rlToc.setVisibility(View.GONE);
		setBarVisibility(View.INVISIBLE);
		
		clearSearchView();
	}

	/**
	 * Colors the root layout passed in, not the bars, whose color comes from the plist in initGui.
	 */
	public void setBackgroundColor(int backgroundcolor) 
	{
		if (mRoot != null)
			mRoot.setBackgroundColor(backgroundcolor);
	}
	
	/**
	 * Sets listener to searchview
	 */
	private void setQueryListenersToSearchview()
	{
		TMLog.ed(this.getClass(), "setQueryListenersToSearchview");
		//cast layout to searchview
		this.actionbar_search = (SearchView) mRoot.findViewById(mActivity.getApplicationContext().getResources().getIdentifier("rlTopbarSearch", "id", mActivity.getApplicationContext().getPackageName()));
		
		//adds listener that responds if searchview-title has changed
		actionbar_search.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			
			@Override
			public boolean onQueryTextSubmit(String query) {
				return false;
			}
			
			@Override
			public boolean onQueryTextChange(String newText) {
				// Every text change filters the current adapter; returning false leaves the
				// SearchView's default handling in place, and submit adds nothing.
				filterSearchList(newText);
				return false;
			}
		});
	}
	
	/**
	 * forwards the given word to tocadapter for filtering the list
	 * @param word
	 */
	private void filterSearchList(String word)
	{
		TMLog.ed(this.getClass(), "filterSearchList");
		if (tocadapter != null)
			tocadapter.filter(word);
	}
	
	private void sharePage() 
	{
		// Builds a share from a title string, an optional image URI and store-specific text with
		// placeholders filled, then hands them to ActivityLauncher.launchShare.
		TMLog.ed(this.getClass(), "sharePage");
		if (!TwixlReaderAndroidActivity.publicationsettings.isAllowSharing() || mActivity == null) 
			return;

		//set title
		String shareTitle = mActivity.getResources().getString(R.string.share);
		
		//set image
		Bitmap bitmap = null;
		Uri imageUri = null;
		// The share type, compared ignoring case, chooses the image: App Icon writes the icon as a
		// quality-100 PNG named app_icon.png into the saving root and shares that file, Issue
		// Cover shares the cover file if it exists, and any other value shares no image.
		if (mActivity.properties.getShareType().equalsIgnoreCase("App Icon")) 
		{
			bitmap = BitmapFactory.decodeResource(mActivity.getResources(), R.drawable.app_icon);
			try 
			{
				File file = new File(FileLocator.getRootPathForSaving(mActivity), "app_icon.png");
				FileOutputStream outStream = new FileOutputStream(file);
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, outStream);
				outStream.flush();
				outStream.close();
			}
			catch (IOException e) {TMLog.e(getClass(), e);}
			
			// The URI points at the same root path and file name the bitmap was written to.
			imageUri = Uri.parse("file://" + FileLocator.getRootPathForSaving(mActivity) + "/app_icon.png");
		}
		
		if (mActivity.properties.getShareType().equalsIgnoreCase("Issue Cover")) 
		{
			File coverFile = TwixlReaderAndroidActivity.publicationsettings.getCoverFile();
			if (coverFile != null && coverFile.exists()) 
			{
				imageUri = Uri.parse("file://" + coverFile.getAbsolutePath());
			}		
		}
		
		//set text
		String placeholder_text = "";
		if(ReaderApplication.isKindleFire)
			placeholder_text = mActivity.properties.getShareTextAmazon();
		else 
			placeholder_text = mActivity.properties.getShareTextGooglePlay();
		
		// Filling the placeholders also records the share as an analytics page view, so this runs
		// once for each share.
		String replaced_text = replaceSharePlaceholderText(placeholder_text);
		
		//launch share
		ActivityLauncher.launchShare(mActivity, shareTitle, imageUri, replaced_text);
	}
	
	/**
	 * Replaces the placeholders of the given text by actual infos
	 */
	private String replaceSharePlaceholderText(String shareText) 
	{
		TMLog.ed(this.getClass(), "replaceSharePlaceholderText");
		//get application name
		String applicationName = mActivity.getResources().getString(R.string.app_name);
		
		String article_title;
		
		//get current article to have access to the page title
		Article article = TwixlReaderAndroidActivity.articles.get(ReaderApplication.currentArticle);
		// The title comes from the page matching the current orientation at the current page
		// position of the article that currentArticle selects in the articles list.
		article_title = article.getOrientationAwarePage(ReaderApplication.getCurrentPagePosition()).getTitle();
		
		//fall back to the article title if the page has no title
		if(article_title == null || article_title.isEmpty())
			article_title = article.getTitle();
		
		String publicationName = TwixlReaderAndroidActivity.publicationsettings.getName();
		
		//replace text by placeholders and finally the new text
		String s = shareText.replace("%%appName%%", applicationName);
		s = s.replace("%%articleTitle%%", article_title);
		s = s.replace("%%publicationName%%", publicationName);
		s = s.replace("%%articleURL%%", article.getArticleUrlString());
		
		// track share as page view
		Analytics.trackPageView(false, new String[]{"share", article_title});
		
		return s;
	}

	private void handleTOC()
	{
		// Toggles the panel from the TOC button: a visible panel is set GONE and closeActionbar
		// true without clearing the search; otherwise it opens like showTOC but without making the
		// bars visible.
		TMLog.ed(this.getClass(), "handleTOC");
		if (rlToc.getVisibility() == View.VISIBLE) 
		{
			rlToc.setVisibility(View.GONE);
			mActivity.closeActionbar = true;
		} 
		else 
		{		
			mActivity.closeActionbar = false;
			InputMethodManager imm = (InputMethodManager)mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(actionbar_search.getWindowToken(), 0);
			
			if (TwixlReaderAndroidActivity.json_articles!=null && TwixlReaderAndroidActivity.json_articles.size() > 0) 
			{
				rlToc.setVisibility(View.VISIBLE);
				initTOCAdapter(false);
			}
		}
	}

	private void initTOCAdapter(boolean showBookmarks) 
	{
		// Rebuilds the list from json_articles on every call: in bookmark mode it collects one
		// TocElement per bookmarked page of each article shown in the scrubber, otherwise it
		// collects the shown articles themselves.
		TMLog.ed(this.getClass(), "initTOCAdapter");
		
		ArrayList<JsonArticle> tocarticles = new ArrayList<JsonArticle>();
		ArrayList<TocElement> bookmarks = new ArrayList<TocElement>();

		tocarticles.clear();
		for (int i = 0; i < TwixlReaderAndroidActivity.json_articles.size(); i++) 
		{
			JsonArticle jsonArticle = TwixlReaderAndroidActivity.json_articles.get(i);
			// Every article, including those hidden from the scrubber, gets its list index as
			// number, so a TocElement can link back to the right position.
			jsonArticle.setArticleNumber(i);
			if (jsonArticle.isShowInScrubber()) 
			{
				if(showBookmarks)
				{
					// Page indexes run over the article's detail pages; an article at index 2 with
					// 4 detail pages checks bookmarks (2,0) to (2,3).
					for (int j = 0; j < jsonArticle.getPages().getDetailPages().size(); j++) 
					{
						//handle bookmarks
						if(bookmarkhandler.isBookmark(i, j))
						{
							bookmarks.add(new TocElement(jsonArticle, j));
						}
					}
				}
				else
				{
					tocarticles.add(jsonArticle);
				}
			}
		}
		
		// The active tab turns DKGRAY and the other BLACK; search is hidden in bookmark mode, so
		// filtering applies only to the article list.
		bFavoritesTab.setBackgroundColor(showBookmarks ? Color.DKGRAY : Color.BLACK);
		bTocTab.setBackgroundColor(showBookmarks ? Color.BLACK : Color.DKGRAY);
		actionbar_search.setVisibility(showBookmarks ? View.GONE : View.VISIBLE);
		
		if(showBookmarks)
			tocadapter = new TOCAdapter(mActivity, bookmarks, this, bookmarkhandler, true);
		else
			tocadapter = new TOCAdapter(mActivity, tocarticles, this, bookmarkhandler);
		
		// Setting a new adapter replaces the previous one together with any filter it held.
		lvToc.setAdapter(tocadapter);
	}

	@Override
	public void onJsonArticleSelected(TocElement e) 
	{
		TMLog.ed(this.getClass(), "onJsonArticleSelected");
		hideTOC();
		// The panel closes before the activity jumps to the element's article number and human
		// page number.
		mActivity.doArticleAndPageLink(e.getArticleNumber(), e.getHumanPageNumber(), true);
	}

	public void onArticleFavorited() 
	{
		TMLog.ed(this.getClass(), "onArticleFavorited");
		int current_article = ReaderApplication.currentArticle;
	    // The current page is looked up per article in articlemap, keyed by currentArticle, and
	    // decides whether a bookmark is removed or added.
	    int current_page = ReaderApplication.articlemap.get(current_article);
	    
		if(bookmarkhandler.isBookmark(current_article,current_page))
			removeBookmark();
		else
			addBookmark();
	}

	//create bookmark for current page
	public void addBookmark() 
	{
		 // Repeats the isBookmark check so a direct call never stores a duplicate; the icon and
		 // any open list are refreshed afterwards.
		 int current_article = ReaderApplication.currentArticle;
		 int current_page = ReaderApplication.articlemap.get(current_article);
		 
		 if(!bookmarkhandler.isBookmark(current_article, current_page))
			bookmarkhandler.addBookmark(current_article, current_page);
		 
		 showIsBookmarked();
		 
		 if(tocadapter!=null)
			 tocadapter.notifyDataSetChanged();
	}
	
	//remove bookmark for current page
	public void removeBookmark() 
	{
		 int current_article = ReaderApplication.currentArticle;
		 int current_page = ReaderApplication.articlemap.get(current_article);
		 
		 // Removes only a bookmark that exists, then refreshes icon and list the same way
		 // addBookmark does.
		 if(bookmarkhandler.isBookmark(current_article, current_page))
			bookmarkhandler.removeBookmark(current_article, current_page);

		 showIsBookmarked();

		 if(tocadapter!=null)
			 tocadapter.notifyDataSetChanged();		 
	}
	
	public void showIsBookmarked()
	{
		TMLog.ed(this.getClass(), "showIsBookmarked");
		if(ivBookmark != null)
    	{
		     // Chooses the filled or unchecked bookmark drawable for the current article's current
		     // page; skipped when the layout has no bookmark button.
		     int current_article = ReaderApplication.currentArticle;
		     int current_page = ReaderApplication.articlemap.get(current_article);
		     
		     if(bookmarkhandler.isBookmark(current_article,current_page))
		     {
		    	 ivBookmark.setImageDrawable(mActivity.getResources().getDrawable(R.drawable.topbar_bookmark));
		     }
    		 else
    		 	ivBookmark.setImageDrawable(mActivity.getResources().getDrawable(R.drawable.topbar_unchecked_bookmark));
    	}
	}
	
	public boolean isVisible() 
	{
		TMLog.ed(this.getClass(), "isVisible");
		boolean isTopbarVisible = (topbar != null && topbar.getVisibility() == View.VISIBLE);
		boolean isBottombarVisible = (bottombar == null || bottombar.getVisibility() == View.VISIBLE);
		// The bars count as visible when the top bar and, where the layout has one, the bottom bar
		// are VISIBLE.
		return isTopbarVisible && isBottombarVisible;
	}
	
	@Override
	public void onClick(View v) 
	{
		TMLog.ed(this.getClass(), "onClick");
		// Each id is tested with its own if rather than else-if; the ids are distinct, so at most
		// one branch acts on a click.
		final int id = v.getId();

    	if(id == R.id.bShare)
    		sharePage();
    	
    	//Toc
        if(id == R.id.bTOC)
        	handleTOC();
        if(id == R.id.bTocTab)
        {
        	initTOCAdapter(false);
        }
        if(id == R.id.bFavoritesTab)
        {
        	// The search is cleared first because the search view is hidden on the bookmark tab,
        	// so an article filter would otherwise stay on.
        	clearSearchView();
        	initTOCAdapter(true);
        }
        if(id == R.id.ivBookmark)
        	onArticleFavorited();
	}

	public void toggle() 
	{
		TMLog.ed(this.getClass(), "toggle");
		// Hides everything only when isVisible reports the bars visible; any other state,
		// including a half-shown one, leads to show.
		if(isVisible()) 
			hideEverything();
		else
			show();
	}


	public void setBackgroundMediaButton(String imageRes) 
	{
		TMLog.ed(this.getClass(), "setBackgroundMediaButton");
		if(bBackgroundMusicIndicator!=null)
		{
			// The indicator is shown only while UIBackgroundMusic.hasBackgroundMusic is set, and
			// its image is looked up by the drawable name imageRes at runtime.
			bBackgroundMusicIndicator.setVisibility(UIBackgroundMusic.hasBackgroundMusic ? View.VISIBLE : View.GONE);
			//get corresponding image resource
			int resInt = mActivity.getResources().getIdentifier(imageRes, "drawable", mActivity.getPackageName());
			bBackgroundMusicIndicator.setImageResource(resInt);
		}
	}
	

	/**
	 * Gets the toolbar height
	 */
	public static int getHeight(Context ctx)
	{
		// Static so callers can size layouts from a context alone; returns the toolbar_height
		// dimension converted to pixels.
		return ctx.getResources().getDimensionPixelSize(R.dimen.toolbar_height);
	}


}
