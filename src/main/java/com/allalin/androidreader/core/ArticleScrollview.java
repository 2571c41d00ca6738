/*
 * Lays out an article's pages as a vertical stack inside one ScrollView and tracks which page is
 * shown in activeItem. Each page gets three views: a plain background that can show a PDF
 * thumbnail, a PageImageView, and a PageInteractiveContent overlay, kept in three parallel lists
 * indexed by page. The navigation methods (next, previous, gotoPage, first, last) set activeItem
 * and render that page with a loading listener. When the page has loaded, the listener snaps the
 * scroll to activeItem * itemHeight, starts autoplay and frees pages that are no longer near the
 * shown one. Touch drags pre-render the neighbouring page and, on release, move at most one page,
 * then animate a snap; onScrollChanged turns the end of that snap into an onPageChanged call.
 * Static ReaderApplication fields (previousItem, articlemap, currentArticle) are read and written
 * alongside this view's own state.
 */
package com.allalin.androidreader.core;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.allalin.androidreader.Analytics;
import com.allalin.androidreader.FileLocator;
import com.allalin.androidreader.ReaderApplication;
import com.allalin.androidreader.TwixlReaderAndroidActivity;
import com.allalin.androidreader.Util;
import com.allalin.androidreader.extra.TMLog;
import com.allalin.androidreader.model.Page;
import com.allalin.androidreader.util.ViewUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Random;

public class ArticleScrollview extends ScrollView implements View.OnTouchListener, GestureDetector.OnGestureListener, TwixlPageChangedListener {

    private RelativeLayout pagesContainerLayout;

    private GestureDetector gestureDetector;

    /**
     * Divisor applied to itemHeight to get the smallest drag that changes page; with itemHeight
     * 1500 a release must be more than 100 px from where the drag started.
     */
    private int SWIPE_PAGE_ON_FACTOR = 15;

    /**
     * Page count, fixed in the constructor; the last valid index is maxItem - 1.
     */
    private int maxItem = 0;
    private int activeItem = 0;
    /**
     * Value of activeItem before the last gotoPage, first or last jump, read by their listeners to
     * decide which old pages to free.
     */
    private int previousActiveItem = 0;

    /**
     * Raw Y of the first ACTION_MOVE of a drag; start stays true until that sample is taken and is
     * set back to true on ACTION_UP.
     */
    private float prevScrollY = 0;
    private boolean start = true;

    /**
     * When false, onTouch consumes every event, so the ScrollView never scrolls by touch; the
     * constructor forces it true for articles with at most one page.
     */
    public boolean mScrollEnabled;
    private int itemHeight = 0;

    public String DEFAULT_PAGE_TYPE = "default";

    /**
     * The three lists below are filled together in init, so one index addresses the same page in
     * each.
     */
    private ArrayList<PageImageView> pageImageViews = new ArrayList<>();
    private ArrayList<ImageView> pageThumbImageViews = new ArrayList<>();
    private ArrayList<PageInteractiveContent> pageInteractiveContents = new ArrayList<>();

    private ArrayList<Page> articlePages = new ArrayList<>();

    private TwixlReaderAndroidActivity activity;

    /**
     * Set only by animated snaps and cleared in onScrollChanged once a page boundary is reached.
     */
    private boolean busyScrolling;

    /**
     * Guards so renderPrevious and renderNext start a render only once until a navigation or
     * cleanup clears them.
     */
    private boolean previousPageRendered = false;
    private boolean nextPageRendered = false;
    private int articleIndex;

    /**
     * Pending scroll target for the layout listener in movetoPage; -1 means none.
     */
    private int desiredScrollY = -1;
    private ViewTreeObserver.OnGlobalLayoutListener gol;

    TwixlPageChangedListener pageChangedListener;

    /**
     * Builds the whole view tree at once through init, which dereferences activity.properties, so
     * that must already be set. The view registers itself as its own page-changed listener, so
     * swipe snaps end in onPageChanged below unless another listener is set.
     */
    public ArticleScrollview(TwixlReaderAndroidActivity activity, int articleIndex, ArrayList<Page> pages, double itemHeight, boolean scrollEnabled) {
        super(activity);

        setVerticalFadingEdgeEnabled(false);
        setFadingEdgeLength(0);
        setSmoothScrollingEnabled(true);
        setVerticalScrollBarEnabled(false);
        setHorizontalScrollBarEnabled(false);
        maxItem = pages.size();
        this.itemHeight = (int) itemHeight;
        gestureDetector = new GestureDetector(activity, this);
        setOnTouchListener(this);

        if (pages.size()>1)
            this.mScrollEnabled = scrollEnabled;
        else this.mScrollEnabled = true;

        this.activity = activity;
        this.articlePages = pages;
        this.articleIndex = articleIndex;
        this.setPageChangedListener(this);

        init();
    }

    public void init() {

        TMLog.ed(getClass(), "init");

        int width = (int) ReaderApplication.width;
        int height = (int) ReaderApplication.height;

        // The article index is stored as the tag, presumably so other code can find this scroller
        // by article.
        this.setTag(articleIndex);
        pagesContainerLayout = new RelativeLayout(activity);
        // The container is one screen height per page, so page i starts at i * height.
        pagesContainerLayout.setLayoutParams(new ViewGroup.LayoutParams(width, articlePages.size() * height));

        // Set background
        pagesContainerLayout.setBackgroundColor(Util.getColorFromStringWithOpacity(activity.properties.getScrollerBackground(), 1.0));

        // Seed ids for the BELOW rules of the first page; each later page is placed below the id
        // assigned in the previous loop pass, one chain for images and one for content.
        int previousId = ViewUtil.getNextViewId();
        int previousContentId = ViewUtil.getNextViewId();

        for (int i = 0; i < articlePages.size(); i++){

            // Add temporary extraBackgound
            ImageView extraBackgound = new ImageView(activity);
            if(ReaderApplication.readeractivity.properties != null) {
                extraBackgound.setBackgroundColor(Util.getColorFromStringWithOpacity(ReaderApplication.readeractivity.properties.getScrollerBackground(), 1.0));
            }

            // Set background image

            PageImageView pageBackgroungImage = new PageImageView(activity, articlePages.get(i));

            pageBackgroungImage.setLayerType(View.LAYER_TYPE_NONE, null);

            int newId = ViewUtil.getNextViewId();
            int contentId = ViewUtil.getNextViewId();
            pageBackgroungImage.setId(newId);
            pageBackgroungImage.setTag(i);

            // Pages are inset by the offsets on every side; with width 1080 and offsetX 20, a page
            // is 1040 px wide.
            int offsetX = (int) Math.round(ReaderApplication.offsetX),
                    offsetY = (int) Math.round(ReaderApplication.offsetY);
            RelativeLayout.LayoutParams backgroundParams = new RelativeLayout.LayoutParams(width - (2 * offsetX), height - (2 * offsetY));

            // RelativeLayout adds the anchor's bottom margin to this page's top margin, so each
            // page takes offsetY + (height - 2 * offsetY) + offsetY = height, keeping page i at i
            // * height + offsetY.
            backgroundParams.addRule(RelativeLayout.BELOW, previousId);
            backgroundParams.setMargins(offsetX, offsetY, offsetX, offsetY);
            backgroundParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);

            // The background and the page image share backgroundParams; the background is added
            // first, so it draws behind the image and shows through until the image is ready.
            pageThumbImageViews.add(extraBackgound);
            extraBackgound.setLayoutParams(backgroundParams);
            pagesContainerLayout.addView(extraBackgound, backgroundParams);

            pageImageViews.add(pageBackgroungImage);
            pageBackgroungImage.setLayoutParams(backgroundParams);
            pagesContainerLayout.addView(pageBackgroungImage, backgroundParams);

            // Set container for content

            PageInteractiveContent pageInteractiveContent = new PageInteractiveContent(activity, articlePages.get(i), articleIndex, i);
            pageInteractiveContent.setId(contentId);

            Random rnd = new Random();
            Color.argb(255, rnd.nextInt(256), rnd.nextInt(256), rnd.nextInt(256));

            pageInteractiveContent.setTag(DEFAULT_PAGE_TYPE);
            pageInteractiveContents.add(pageInteractiveContent);

            RelativeLayout.LayoutParams contentParams = new RelativeLayout.LayoutParams(width - (2 * offsetX), height - (2 * offsetY));
            contentParams.setMargins(offsetX, offsetY, offsetX, offsetY);
            // Content views follow their own BELOW chain through previousContentId, so they line
            // up with the images without being anchored to them.
            contentParams.addRule(RelativeLayout.BELOW, previousContentId);
            contentParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            pageInteractiveContent.setLayoutParams(contentParams);
            pagesContainerLayout.addView(pageInteractiveContent, contentParams);

            previousId = newId;
            previousContentId = contentId;

        }

        this.addView(pagesContainerLayout);
    }

    /**
     * Runs after a swipe snap has ended on a new page. History is recorded with a 1-based page
     * number, so article 3 at index 0 becomes "3/1". Only the new page stays rendered; both
     * neighbours are freed and the render flags reset, so the next drag pre-renders afresh.
     */
    @Override
    public void onPageChanged(int index) {
        TMLog.ed(getClass(), "onPageChanged");

        // Stop audio
        activity.stopCurrentAudio();

        activity.startAutoPlay(false);

        activity.addHistory(articleIndex + "/" + (index+1));

        Analytics.trackPageView(true);
        renderPage(index, null);
        cleanUp(index - 1);
        cleanUp(index + 1);
        nextPageRendered = false;
        previousPageRendered = false;

        ReaderApplication.readeractivity.sendMessageBack("go_to_page", null);

    }

    /**
     * ArrayList.get throws IndexOutOfBoundsException if activeItem is outside the page range.
     */
    public RelativeLayout getCurrentInteractiveContainer() {

        return pageInteractiveContents.get(activeItem);
    }

    /**
     * Indexes outside the list are ignored. The listener may be null; it is passed on to
     * PageImageView.render and is how the navigation methods learn that loading has finished.
     */
    public void renderPage(int pageIndex, PageImageView.ArticleLoadingListener articleLoadingListener) {
        TMLog.ed(getClass(), "renderPage");
        if(pageIndex >= 0 && pageIndex < pageImageViews.size()) {

            // Render page
            PageImageView page = pageImageViews.get(pageIndex);
            if(page != null){
                Page articlePage = articlePages.get(pageIndex);

                // If page is PDF, show its thumbnail while the page loads
                if (articlePage.getFull().endsWith(".pdf")) {

                    // The thumbnail name comes from the page's full PDF path with "_full.pdf"
                    // replaced, so "p_full.pdf" with number "4" becomes "p_thumb4.jpg"; a
                    // non-numeric page number throws NumberFormatException here.
                    int pageIndexThumb = Integer.parseInt(articlePage.getNumber());
                    File thumbFile = FileLocator.getPathForUrl(articlePage.getFull().replace("_full.pdf", "_thumb" + pageIndexThumb + ".jpg"), ReaderApplication.readeractivity, 1, 1, 1, false);

                    if(thumbFile.exists()){

                        // The thumbnail is decoded on the calling thread and shown in the
                        // background view behind the page image.
                        Bitmap myBitmap = BitmapFactory.decodeFile(thumbFile.getAbsolutePath());
                        pageThumbImageViews.get(pageIndex).setImageBitmap(myBitmap);

                    }

                }

                // Start loading page
                page.render(articleLoadingListener);

            }


            PageInteractiveContent pageInteractiveContent = pageInteractiveContents.get(pageIndex);
            // Content that has already loaded is not rendered again; cleanUp on the content is
            // what allows a later render.
            if(!pageInteractiveContent.contentLoaded){

                // Start loading content
                pageInteractiveContent.render();

            }

        }

    }

    public void runAutoPlay(boolean runFromMultiGallery) {
        if(activeItem >= 0 && activeItem < pageInteractiveContents.size()) {

            PageInteractiveContent pageInteractiveContent = pageInteractiveContents.get(activeItem);
            pageInteractiveContent.runAutoPlay(runFromMultiGallery);

        }
    }

    /**
     * Jumps straight to a page with no render, history or cleanup; callers do those themselves.
     */
    public void movetoPage(int page) {

        activeItem = page;

        TMLog.ed(getClass(), "movetoPage");
        final int scrollTo = activeItem * itemHeight;
        nextPageRendered = false;
        previousPageRendered = false;
        scrollTo(0, scrollTo);


        /**
         *  If the scroll position did not apply yet, reapply it after the next layout pass.
         */
        desiredScrollY = -1;
        // ScrollView limits scrollTo to the current content height, so before the container has
        // been measured the offset may not take effect; this check detects that.
        if (getScrollY() != scrollTo) {
            desiredScrollY = scrollTo;

            // Only one listener is registered at a time, and it removes itself once it has run.
            // Calls before that just update desiredScrollY, and -1 makes the listener keep the
            // current offset.
            if (gol == null) {
                gol = new ViewTreeObserver.OnGlobalLayoutListener() {

                    public void onGlobalLayout() {

                        // desiredScrollY is cleared after use, so a later call starts afresh
                        // instead of jumping back to an old target.
                        int ypos = desiredScrollY == -1 ? getScrollY() : desiredScrollY;
                        desiredScrollY = -1;
                        scrollTo(0, ypos);
                        getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        gol = null;
                    }
                };

                getViewTreeObserver().addOnGlobalLayoutListener(gol);
            }
        }
    }

    /**
     * Does nothing when item is already active. The listener frees the old page and its two
     * neighbours unless one lies within one of the new page. From 5 to 2 it frees 5, 4 and 6. From
     * 3 to 2 it keeps 3 and 2 and frees only 4.
     */
    public void gotoPage(int item, boolean doHistory) {
        TMLog.ed(getClass(), "gotoPage");
        if (item != activeItem) {

            // Stop audio
            activity.stopCurrentAudio();

            previousActiveItem = activeItem;
            activeItem = item;

            PageImageView.ArticleLoadingListener articleLoadingListener = new PageImageView.ArticleLoadingListener() {

                public void articleLoaded() {
                    snapToActiveItem(false);

                    // Start autoplay content
                    activity.startAutoPlay(false);

                    // Clean up required views
                    if ((previousActiveItem != activeItem) && (previousActiveItem != activeItem+1) && (previousActiveItem != activeItem-1)) {
                        cleanUp(previousActiveItem);
                    }
                    if ((previousActiveItem-1 != activeItem) && (previousActiveItem-1 != activeItem+1) && (previousActiveItem-1 != activeItem-1)) {
                        cleanUp(previousActiveItem-1);
                    }
                    if ((previousActiveItem+1 != activeItem) && (previousActiveItem+1 != activeItem+1) && (previousActiveItem+1 != activeItem-1)) {
                        cleanUp(previousActiveItem+1);
                    }

                    nextPageRendered = false;
                    previousPageRendered = false;
                }
            };

            // doHistory controls both the history entry and the page-view tracking.
            if (doHistory) {
                activity.addHistory(articleIndex + "/" + (activeItem + 1));
                Analytics.trackPageView(true);
            }

            renderPage(activeItem, articleLoadingListener);

        }
    }

    /**
     * Pre-renders the page above during a drag; the flag stops repeated ACTION_MOVE events from
     * starting it again.
     */
    public void renderPrevious() {

        if (!previousPageRendered && activeItem > 0) {
            previousPageRendered = true;
            renderPage(activeItem - 1, null);
        }
    }

    /**
     * Same as renderPrevious for the page below, bounded by the last index.
     */
    public void renderNext() {

        if (!nextPageRendered && activeItem < articlePages.size() - 1) {
            nextPageRendered = true;
            renderPage(activeItem + 1, null);
        }
    }

    /**
     * On the first page this only moves to page 0 of the previous article, and only when
     * changePage is set and such an article exists.
     */
    public void previous(boolean changePage) {

        TMLog.ed(getClass(), "previous");

        // Stop audio
        activity.stopCurrentAudio();

        // Check if previous items exist
        if (activeItem == 0) {

            if (changePage) {
                int requestedIndex = ReaderApplication.currentArticle - 1;
                if (requestedIndex >= 0) {
                    activity.doArticleAndPageLink(requestedIndex, 0, true);
                }
            }

        } else {

            // Set new item
            activeItem--;

            PageImageView.ArticleLoadingListener articleLoadingListener = new PageImageView.ArticleLoadingListener() {

                // The listener reads activeItem when it fires, not when it was created. Moving
                // from 4 to 3 frees pages 4 and 5 and keeps the neighbour 2.
                public void articleLoaded() {

                    snapToActiveItem(false);

                    // Start autoplay content
                    activity.startAutoPlay(false);

                    // Clean up required views
                    cleanUp(activeItem + 1);
                    cleanUp(activeItem + 2);

                    nextPageRendered = false;
                    previousPageRendered = false;
                }
            };

            activity.addHistory(articleIndex + "/" + (activeItem + 1));

            Analytics.trackPageView(true);
            renderPage(activeItem, articleLoadingListener);

        }

    }

    /**
     * Mirror of previous: on the last page it may open the next article, bounded by
     * activity.getTotalItems().
     */
    public void next(boolean changePage) {
        TMLog.ed(getClass(), "next");

        // Stop audio
        activity.stopCurrentAudio();

        // Check if next items exist
        if (activeItem == maxItem - 1) {

            if (changePage) {
                int requestedIndex = ReaderApplication.currentArticle + 1;
                if (requestedIndex < activity.getTotalItems()) {
                    activity.doArticleAndPageLink(requestedIndex, 0, true);
                }
            }

        } else {

            // Set new item
            activeItem++;

            PageImageView.ArticleLoadingListener articleLoadingListener = new PageImageView.ArticleLoadingListener() {

                // Moving from 3 to 4 frees pages 3 and 2; out-of-range indexes are ignored by
                // cleanUp(int).
                public void articleLoaded() {
                    snapToActiveItem(false);

                    // Start autoplay content
                    activity.startAutoPlay(false);

                    // Clean up required views
                    cleanUp(activeItem - 1);
                    cleanUp(activeItem - 2);

                    nextPageRendered = false;
                    previousPageRendered = false;
                }
            };

            activity.addHistory(articleIndex + "/" + (activeItem + 1));

            Analytics.trackPageView(true);
            renderPage(activeItem, articleLoadingListener);

        }

    }

    /**
     * Unlike gotoPage, first and last add no history or tracking and run even when the page is
     * already active.
     */
    public void first() {

        TMLog.ed(getClass(), "first");

        previousActiveItem = activeItem;
        activeItem = 0;

        PageImageView.ArticleLoadingListener articleLoadingListener = new PageImageView.ArticleLoadingListener() {

            public void articleLoaded() {
                snapToActiveItem(false);

                // Start autoplay content
                activity.startAutoPlay(false);

                // Only indexes 0 and 1 are kept. Going from 5 to the first page frees 5, 4 and 6.
                if ((previousActiveItem != activeItem) && (previousActiveItem != activeItem+1)) {
                    cleanUp(previousActiveItem);
                }
                if ((previousActiveItem-1 != activeItem) && (previousActiveItem-1 != activeItem+1)) {
                    cleanUp(previousActiveItem-1);
                }
                if ((previousActiveItem+1 != activeItem) && (previousActiveItem+1 != activeItem+1)) {
                    cleanUp(previousActiveItem+1);
                }

                nextPageRendered = false;
                previousPageRendered = false;
            }
        };

        renderPage(activeItem, articleLoadingListener);
    }

    public void last() {
        TMLog.ed(getClass(), "last");

        previousActiveItem = activeItem;
        activeItem = maxItem - 1;

        PageImageView.ArticleLoadingListener articleLoadingListener = new PageImageView.ArticleLoadingListener() {

            public void articleLoaded() {
                snapToActiveItem(false);

                // Start autoplay content
                activity.startAutoPlay(false);

                // Only the last two indexes are kept. With 10 pages, going from 2 to the last page
                // frees 2, 1 and 3.
                if ((previousActiveItem != activeItem) && (previousActiveItem != activeItem-1)) {
                    cleanUp(previousActiveItem);
                }
                if ((previousActiveItem-1 != activeItem) && (previousActiveItem-1 != activeItem-1)) {
                    cleanUp(previousActiveItem-1);
                }
                if ((previousActiveItem+1 != activeItem) && (previousActiveItem+1 != activeItem-1)) {
                    cleanUp(previousActiveItem+1);
                }

                nextPageRendered = false;
                previousPageRendered = false;

            }
        };

        renderPage(activeItem, articleLoadingListener);
    }

    /**
     * Resets the index without rendering, snapping through the listener or cleaning up.
     */
    public void scrollToTop() {
        scrollTo(0, 0);

        activeItem = 0;

    }

    /**
     * Frees every page's thumbnail, image and content; pages render again only through renderPage.
     */
    public void cleanUp() {
        TMLog.ed(getClass(), "cleanUP");

        // Clean up all pages

        // Remove extra Backgound
        for (ImageView i : pageThumbImageViews) i.setImageBitmap(null);

        // Remove background load
        for (PageImageView i : pageImageViews) i.reset();

        // Remove content

        for(PageInteractiveContent i : pageInteractiveContents) {

            i.cleanUp();

        }

        nextPageRendered = false;
        previousPageRendered = false;

    }

    /**
     * Each list is bounds-checked, so callers may pass indexes such as activeItem - 2 or
     * activeItem + 2 near the ends without checking them first.
     */
    private void cleanUp(int pageIndex) {
        TMLog.ed(getClass(), "cleanUp");


        // Clean up extraBackgound
        if(pageIndex < pageThumbImageViews.size() && pageIndex >= 0 && pageThumbImageViews.get(pageIndex) != null){
            pageThumbImageViews.get(pageIndex).setImageBitmap(null);
        }

        // Clean up background load
        if(pageIndex < pageImageViews.size() && pageIndex >= 0 && pageImageViews.get(pageIndex) != null) {
            PageImageView imageView = pageImageViews.get(pageIndex);

            // Remove load bitmap
            imageView.reset();
        }

        // Clean up content
        if(pageIndex < pageInteractiveContents.size() && pageIndex >= 0 && pageInteractiveContents.get(pageIndex) != null) {
            PageInteractiveContent pageInteractiveContent = pageInteractiveContents.get(pageIndex);

            pageInteractiveContent.cleanUp();

        }

    }

    /**
     * Stops autoplay only on the active page.
     */
    public void stopAutoPlay(){

        int pageIndex = activeItem;

        if(pageIndex < pageInteractiveContents.size() && pageIndex >= 0 && pageInteractiveContents.get(pageIndex) != null) {

            PageInteractiveContent pageInteractiveContent = pageInteractiveContents.get(pageIndex);

            // Stop autoplay
            pageInteractiveContent.stopAutoPlay();

        }

    }

    /**
     * Each event first resets activeItem from the application's current page and saves it in
     * previousItem, which scrollFinished later compares against.
     */
    public boolean onTouch(View v, MotionEvent event) {
        TMLog.ed(getClass(), "onTouch");

        activeItem = ReaderApplication.getCurrentPagePosition();

        ReaderApplication.previousItem = activeItem;

        boolean retValue;
        // The gesture callbacks here return false, except onSingleTapUp, so a tap or a disabled
        // scroll consumes the event and the ScrollView never sees it.
        if (gestureDetector.onTouchEvent(event) || !mScrollEnabled) {

            retValue = true;

        } else {

            Boolean retValueAsBoolean = gestureDetector.onTouchEvent(event);
            int scrollY = (int) event.getRawY();
            // Raw Y falling means the finger moved up, which shows the page below.
            switch (event.getAction()) {
                case MotionEvent.ACTION_UP:
                    start = true;
                    int swipe_diff = itemHeight / SWIPE_PAGE_ON_FACTOR;
                    // check if action_up
                    if (prevScrollY - scrollY > swipe_diff) {
                        if (activeItem < maxItem - 1)
                            activeItem++;
                    } else if (scrollY - prevScrollY > swipe_diff) {
                        if (activeItem > 0)
                            activeItem--;
                    }
                    snapToActiveItem(true);
                    // Returning true on release keeps the ScrollView from handling the up event,
                    // so the animated snap decides the final position.
                    retValueAsBoolean = true;
                    break;
                case MotionEvent.ACTION_MOVE:
                    // first scroll value
                    if (start) {
                        prevScrollY = scrollY;
                        start = false;
                    } else {

                        // Direction is measured from the first move sample of the drag, so only
                        // the neighbour on that side is pre-rendered.
                        if (prevScrollY - scrollY > 0) {

                            // Scroll down
                            renderNext();

                        } else {

                            // Scroll up
                            renderPrevious();

                        }
                    }
                    break;
                default:
                    break;
            }
            // The ScrollView handles the event only when this result is false.
            retValue = retValueAsBoolean;
        }

        return retValue;
    }

    /**
     * Records the page for the current article in articlemap before scrolling. Non-animated snaps
     * never set busyScrolling, so they never reach scrollFinished or onPageChanged; the navigation
     * listeners do their own cleanup instead.
     */
    protected void snapToActiveItem(boolean animated) {

        TMLog.ed(getClass(), "snapToActiveItem");
        final int scrollTo = activeItem * itemHeight;

        ReaderApplication.articlemap.put(ReaderApplication.currentArticle, activeItem);

        if (animated) {
            // Only animated snaps set this flag. onScrollChanged then waits for a page boundary
            // before calling scrollFinished. It is set first, because a snap soon after the last
            // one jumps at once and calls onScrollChanged from within smoothScrollTo.
            busyScrolling = true;
            smoothScrollTo(0, scrollTo);
        } else {
            scrollTo(0, scrollTo);
        }
    }

    /**
     * Reports a change only when the snapped page differs from the one saved in previousItem at
     * the last touch event.
     */
    private void scrollFinished() {
        TMLog.ed(getClass(), "scrollFinished");
        if(activeItem != ReaderApplication.previousItem && pageChangedListener!=null){
            pageChangedListener.onPageChanged(activeItem);
        }

    }

    /**
     * Returning false from these gesture callbacks leaves the event to the ScrollView.
     */
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                           float velocityY) {
        TMLog.ed(getClass(), "onFling");
        return false;
    }

    public boolean onDown(MotionEvent e) {
        TMLog.ed(getClass(), "onDown");
        return false;
    }

    public void onLongPress(MotionEvent e) {

    }

    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        TMLog.ed(getClass(), "onScroll");
        return false;
    }

    /**
     * With itemHeight 1500, the offset 3000 is a boundary while the steps in between are not.
     * itemHeight must not be zero, because the modulo would throw ArithmeticException.
     */
    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        TMLog.ed(getClass(), "onScrollChanged");

        if (t % itemHeight == 0 && busyScrolling) {
            busyScrolling = false;
            scrollFinished();
        }
    }

    public void onShowPress(MotionEvent e) {

    }

    /**
     * Returning true makes the first detector call in onTouch true, so taps are consumed. The
     * coordinates passed to tapCheck are relative to this view.
     */
    public boolean onSingleTapUp(MotionEvent e) {
        TMLog.ed(getClass(), "onSingleTapUp");

        ReaderApplication.articlemap.put(ReaderApplication.currentArticle, activeItem);
        activity.tapCheck(e.getX(), e.getY());

        return true;
    }

    /**
     * Replacing the listener changes who receives the swipe-end notification from scrollFinished;
     * null turns it off.
     */
    public void setPageChangedListener(
            TwixlPageChangedListener pageChangedListener) {
        this.pageChangedListener = pageChangedListener;
    }

}
