/*
 * Shows a PDF file, whose path, password and title arrive as intent extras, in a full-screen
 * viewer with a coloured action bar and a table-of-contents list that can be toggled. onCreate
 * opens the document once on its own to read the top-level outline and the page sizes, picks a
 * page display mode from them, then builds the viewer and registers this activity for reader and
 * annotation events. Single taps toggle the action bar, link annotations with a URI open the
 * in-app browser, and outline selections jump to a page. The page index survives rotation through
 * the saved instance state, and analytics are sent only when an issue identifier was passed.
 */
package com.allalin.androidreader.pdf;

import android.content.Intent;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDelegate;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.epapyrus.plugpdf.core.OutlineItem;
import com.epapyrus.plugpdf.core.PDFDocument;
import com.epapyrus.plugpdf.core.PlugPDF;
import com.epapyrus.plugpdf.core.PlugPDFException;
import com.epapyrus.plugpdf.core.PropertyManager;
import com.epapyrus.plugpdf.core.annotation.AnnotEventListener;
import com.epapyrus.plugpdf.core.annotation.AnnotLink;
import com.epapyrus.plugpdf.core.annotation.BaseAnnot;
import com.epapyrus.plugpdf.core.viewer.BasePlugPDFDisplay;
import com.epapyrus.plugpdf.core.viewer.DocumentState;
import com.epapyrus.plugpdf.core.viewer.ReaderListener;
import com.epapyrus.plugpdf.core.viewer.ReaderView;
import com.allalin.androidreader.Analytics;
import com.allalin.androidreader.R;
import com.allalin.androidreader.ReaderApplication;
import com.allalin.androidreader.Util;
import com.allalin.androidreader.extra.PlistProperties;
import com.allalin.androidreader.extra.TMLog;
import com.allalin.androidreader.webbrowser.TMWebBrowserActivity;

import java.util.ArrayList;
import java.util.List;

public class PdfActivity extends AppCompatActivity implements PdfMenuAdapter.MenuItemSelectedListener, ReaderListener, AnnotEventListener {
    private ReaderView mReader;
    /**
     * Item id of the table-of-contents action; onOptionsItemSelected compares against it to toggle
     * the outline list.
     */
    private int kTocMenuId = 0;
    int backgroundColorInt;
    int foregroundColorInt;
    private RecyclerView menuListview;
    private PdfMenuAdapter pdfMenuAdapter;
    private String password;
    private String path;
    private String pdfName;
    private String issueIdentifier;
    private List<OutlineItem> outlineList;
    private RelativeLayout rlViewer;
    int currentPage;
    /**
     * Chosen once in onCreate from the page sizes and forced back onto the viewer whenever it
     * reports a display mode change.
     */
    private BasePlugPDFDisplay.PageDisplayMode displayMode;
    /**
     * Taken from the screen size at creation and only passed along to analytics.
     */
    private boolean isPortrait;
    /**
     * Set when a link annotation consumes a tap so that the single-tap handler skips toggling the
     * action bar once; that handler always clears it again.
     */
    private boolean isHandlingTouchEvent = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TMLog.ed(getClass(), "onCreate");
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        //action bar overlays the content
        supportRequestWindowFeature(AppCompatDelegate.FEATURE_SUPPORT_ACTION_BAR_OVERLAY);

        setContentView(R.layout.pdf);

        final Intent intent = getIntent();
        path = intent.getStringExtra("path");
        password = intent.getStringExtra("pdfPassword");
        pdfName = intent.getStringExtra("pdfName");
        // A missing extra becomes an empty identifier, and every analytics call below is skipped
        // in that case.
        issueIdentifier = intent.hasExtra("issueIdentifier") ? intent.getStringExtra("issueIdentifier") : "";

        DisplayMetrics dm=new DisplayMetrics();
        this.getWindowManager().getDefaultDisplay().getMetrics(dm);
        int wPix=dm.widthPixels;
        int hPix=dm.heightPixels;
        // A square screen counts as portrait, since equal width and height pass the <= test.
        isPortrait = wPix <= hPix;

        currentPage = 0;
        if(savedInstanceState!=null){
            // Restores the page index written by onSaveInstanceState, so a rotated activity
            // reopens on the same page instead of page 0.
            currentPage = savedInstanceState.getInt("currentPage");
        }
        if(!issueIdentifier.equals("")) {
            Analytics.initAnalytics(this);
            Analytics.trackPdfPageView(issueIdentifier, currentPage, isPortrait, pdfName);
        }

        // Both colours come from the app properties at full opacity and tint the action bar, its
        // title, the up arrow, the outline list and the table-of-contents icon.
        backgroundColorInt = Util.getColorFromStringWithOpacity(PlistProperties.getNavigationBarBackgroundColor(), 1.0);
        foregroundColorInt = Util.getColorFromStringWithOpacity(PlistProperties.getNavigationBarForegroundColor(), 1.0);

        //prepare the table-of-contents menu list
        menuListview = (RecyclerView) findViewById(R.id.pdfMenu);
        menuListview.setLayoutManager(new LinearLayoutManager(this));
        menuListview.setItemAnimator(new DefaultItemAnimator());
        menuListview.setBackgroundColor(backgroundColorInt);
        pdfMenuAdapter = new PdfMenuAdapter(this);
        pdfMenuAdapter.setForegroundColor(foregroundColorInt);
        menuListview.setAdapter(pdfMenuAdapter);

        rlViewer = (RelativeLayout)findViewById(R.id.rlViewer);

        //set the toolbar to fit our colors
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(backgroundColorInt));
        Spannable text = new SpannableString(pdfName);
        // The span runs from 0 to the title length, so the whole title is drawn in the foreground
        // colour.
        text.setSpan(new ForegroundColorSpan(foregroundColorInt), 0, text.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        getSupportActionBar().setTitle(text);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        Drawable upArrow = getResources().getDrawable(R.drawable.ic_nav_up);
        upArrow.setColorFilter(foregroundColorInt, PorterDuff.Mode.SRC_ATOP);
        getSupportActionBar().setHomeAsUpIndicator(upArrow);

        //license the pdf-reader
        String key = "YOUR_PLUGPDF_LICENSE_KEY";
        try {
            // An invalid license is only logged; the activity goes on to open and show the
            // document anyway.
            PlugPDF.init(getApplicationContext(), key);
            PlugPDF.setUpdateCheckEnabled(false);
            PropertyManager.setMaximumZoomLevel(5.0);
            PropertyManager.setPageGap(0);
        } catch (PlugPDFException.InvalidLicense ex) {
            TMLog.e(getClass(), "error ", ex);
        }

        // These flags and the page count feed the display-mode choice; if opening the document
        // throws, pageCount stays 1 and the horizontal mode is used.
        boolean hasPortrait=false;
        boolean hasLandscape=false;
        int pageCount=1;
        try {
            PDFDocument doc = new PDFDocument(path, password);
            outlineList = doc.getOutline();
            if (outlineList != null) {
                // Walks backwards so removing an entry never shifts the indexes still to be
                // visited; only entries with depth 0 remain, so the menu lists top-level chapters
                // only.
                for (int i = outlineList.size() - 1; i >= 0; i--) {
                    if (outlineList.get(i).getDeps() > 0) outlineList.remove(outlineList.get(i));
                }
                configureMenuItems();
            }

            //check if the pdf has portrait or landscape pages
            pageCount = doc.getPageCount();
            for (int i = 0; i < pageCount; i++) {
                PointF pt = doc.getPageSize(i);
                // A square page sets both flags, so a document with any square page never gets the
                // two-page layout.
                if(pt.y >= pt.x) hasPortrait = true;
                if(pt.x >= pt.y) hasLandscape = true;
                // Once both orientations are seen the result cannot change, so the remaining pages
                // are not measured.
                if(hasPortrait && hasLandscape) break;
            }
            // The document here is only used for measuring; the viewer opens the file again itself
            // below.
            if (doc != null && !doc.wasReleased()) doc.release();
        } catch (Exception ex) {
            TMLog.e(getClass(), ex);
        }
        // Runs even after a failure, so the adapter always gets a list; with no outline it is
        // empty and has no spacer row.
        configureMenuItems();

        //view all pages as one horizontally scrollable page
        if(pageCount == 1) displayMode = BasePlugPDFDisplay.PageDisplayMode.HORIZONTAL;
            //set two-page per side layout when only portrait pages (cover-like)
        else if(hasPortrait && !hasLandscape) {
            PropertyManager.setUseBilateralCoverDisplay(true);
            displayMode = BasePlugPDFDisplay.PageDisplayMode.BILATERAL_HORIZONTAL;
        }
        //view all pages as one horizontally scrollable page
        else displayMode = BasePlugPDFDisplay.PageDisplayMode.HORIZONTAL;

        PropertyManager.setPreviewQualityCoef(2.0);
        mReader = new ReaderView(this);  //create a viewer which works on this Activity
        mReader.setFitType(BasePlugPDFDisplay.FitType.MINIMUM);
        mReader.setPageDisplayMode(displayMode);
        mReader.openFile(path, password);
        // currentPage is 0 on a fresh start or the restored index after rotation.
        mReader.goToPage(currentPage);
        mReader.setAnnotEventListener(this);
        rlViewer.addView(mReader);
        mReader.setReaderListener(this);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) menuListview.getLayoutParams();
        // The action bar overlays the content, so the list is pushed down by the bar height to
        // keep its first rows visible below it.
        layoutParams.setMargins(0, ReaderApplication.getActionBarHeight(this),0,0);
        menuListview.setLayoutParams(layoutParams);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the viewer's resources when the activity is destroyed.
        mReader.clear();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The action appears only with more than one top-level entry, so a document with a single
        // chapter or no outline shows no table of contents.
        if(outlineList!=null && outlineList.size()>1) {
            MenuItem tocMenuItem = menu.add(0, kTocMenuId, 2, "Table-of-Contents");
            tocMenuItem.setIcon(R.drawable.ic_toc);
            tocMenuItem.getIcon().setColorFilter(new PorterDuffColorFilter(foregroundColorInt, PorterDuff.Mode.MULTIPLY));
            tocMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        }
        return true;
    }


    /**
     * save the current page num to restore reader state when rotating the device
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        TMLog.ed(getClass(), "onSaveInstanceState");
        super.onSaveInstanceState(outState);
        // Stores the viewer's current index, which onCreate reads back and passes to goToPage.
        outState.putInt("currentPage", mReader.getPageIdx());
    }

    @Override protected void onStop() {
        super.onStop();
        TMLog.ed(getClass(), "onStop");
        if(!issueIdentifier.equals("")) Analytics.onPdfStop(issueIdentifier);
    }

    @Override
    protected void onStart() {
        super.onStart();
        TMLog.ed(getClass(), "onStart");
        if(!issueIdentifier.equals("")) Analytics.onPdfStart(issueIdentifier);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        if (item.getItemId() == kTocMenuId) {
            // The same action both opens and closes the list; INVISIBLE keeps its layout slot
            // while hiding it.
            if(menuListview.getVisibility() == View.VISIBLE) menuListview.setVisibility(View.INVISIBLE);
            else menuListview.setVisibility(View.VISIBLE);
        }
        else if (item.getItemId() == android.R.id.home) {
            // The up arrow simply finishes the activity, returning to whatever started it.
            finish();
        }
        else handled = false;
        return handled;
    }

    private void configureMenuItems(){
        List<PdfMenuItem> menuItems = new ArrayList<>();
        // Each outline entry becomes a row whose position equals its index in outlineList, which
        // menuItemSelected relies on; a trailing spacer row is appended after them.
        if(outlineList!=null) {
            if(outlineList.size()>0) {
                for (int i=0; i<outlineList.size(); i++) {
                    menuItems.add(new PdfMenuItem(outlineList.get(i).getTitle(), false, "toc"));
                }
            }
            menuItems.add(new PdfMenuItem("",false, "spacer"));
        }
        pdfMenuAdapter.setMenuItem(menuItems, this);
    }

    //jumps to the page of the selected table-of-contents entry and hides the menu
    @Override
    public void menuItemSelected(String menuItem, int position) {
        TMLog.i(getClass(), "Menu item selected: " + menuItem);
        // The position is used directly as an outlineList index to find the target page.
        mReader.goToPage(outlineList.get(position).getPageIdx());
        menuListview.setVisibility(View.INVISIBLE);
    }

    /*
   BEGIN IMPLEMENTED METHODS TO LISTEN TO PDF EVENTS
    */

    @Override
    public void onLoadFinish(DocumentState.OPEN state) {}

    @Override
    public void onSingleTapUp(MotionEvent e) {
        // When a link tap just launched the browser, this tap is ignored so the bar does not flip
        // as well.
        if (!isHandlingTouchEvent) {
            if(getSupportActionBar()!=null) {
                if (getSupportActionBar().isShowing()) {
                    getSupportActionBar().hide();
                    // Hiding the bar also hides the outline list, which would otherwise float
                    // without its toggle.
                    menuListview.setVisibility(View.INVISIBLE);
                } else {
                    getSupportActionBar().show();
                }
            }
        }
        isHandlingTouchEvent = false;
    }

    @Override
    public void onSearchFinish(boolean isSuccess) {}

    @Override
    public void onScroll(int distanceX, int distanceY) {}

    @Override
    public void onGoToPage(int pageIdx, int pageCount) {
        // The viewer index is zero-based; adding one reports it one-based, so index 4 is tracked
        // as page 5.
        if(!issueIdentifier.equals("")) Analytics.trackPdfPageView(issueIdentifier, pageIdx+1, isPortrait, pdfName);
    }

    @Override
    public void onDoubleTapUp(MotionEvent e) {}

    @Override
    public void onChangeZoom(double zoom) {}

    @Override
    public void onChangeDisplayMode(BasePlugPDFDisplay.PageDisplayMode mode, int pageNum) {
        //keep our own display mode whenever the viewer changes it
        mReader.setPageDisplayMode(displayMode);
        // Re-applying the mode can move the view, so the viewer is sent back to the page it
        // reported.
        mReader.goToPage(pageNum);
    }

    @Override
    public void onLongPress(MotionEvent e) {}

    @Override
    public boolean onTapUp(BaseAnnot annot) {
        boolean handled = true;
        // Only link annotations are handled here; returning false for anything else leaves the tap
        // to the viewer.
        if(annot instanceof AnnotLink){
            isHandlingTouchEvent = true;
            AnnotLink link = (AnnotLink)annot;
            String destination = link.getDestination();
            if(destination.startsWith("URI:")){
                // The four-character prefix is cut off, so a destination "URI:abc" opens the
                // browser with "abc"; links without this prefix return false and are left to the
                // viewer.
                String url = destination.substring(4); //remove leading "URI:"
                Intent i = new Intent(this, TMWebBrowserActivity.class);
                i.putExtra("url", url);
                // The browser is started in a new task rather than on top of this reader's task.
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(i);
            }
            else handled=false;
        }
        else handled = false;
        return handled;
    }

    @Override
    public boolean onLongPressDown(BaseAnnot annot) {
        // Returning false leaves long presses on annotations to the viewer.
        return false;
    }

    @Override
    public boolean onDoEditMenu(BaseAnnot annot, int x, int y) {
        // Returning false means this activity supplies no edit menu for annotations.
        return false;
    }
}
