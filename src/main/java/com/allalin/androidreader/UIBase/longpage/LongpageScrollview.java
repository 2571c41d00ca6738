/*
 * Shows one tall page inside a vertical scroll view, first as a thumbnail and then at full
 * resolution as a stack of horizontal slices loaded on background tasks. render() opens the source
 * once, either as PDF bytes or as a BitmapRegionDecoder over an image. It then builds one
 * ImageView per full slice plus one for any leftover strip, and starts up to three slices and the
 * strip. onScrollChanged moves a three-slice window with the scroll position and starts each
 * remaining slice the first time the window reaches it. cleanup() cancels the tasks, drops bitmaps
 * and the decoder, and resets state so render() can run again.
 */
package com.allalin.androidreader.UIBase.longpage;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.PointF;
import android.os.AsyncTask;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.epapyrus.plugpdf.core.PDFDocument;
import com.allalin.androidreader.FileLocator;
import com.allalin.androidreader.ReaderApplication;
import com.allalin.androidreader.TwixlReaderAndroidActivity;
import com.allalin.androidreader.Util;
import com.allalin.androidreader.bitmap.BitmapDecoderWorkerTask;
import com.allalin.androidreader.bitmap.BitmapPdfWorkerTask;
import com.allalin.androidreader.extra.TMLog;
import com.allalin.androidreader.model.Page;
import com.allalin.androidreader.model.Publication;
import com.allalin.androidreader.util.DeviceUtil;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;

public class LongpageScrollview extends ScrollView {

    /**
     * Shows the page thumbnail under the slices; it is the content container's first child, so the
     * slice and interactive layers draw over it.
     */
    private ImageView thumbImageView;
    /**
     * Parent of every slice ImageView, the full ones and the leftover strip; cleanup() empties it.
     */
    private LongpageBackgroundContainer backgroundContainer;
    /**
     * Top layer holding the page's interactive content, rendered, autoplayed and cleaned up
     * through this view's wrapper methods.
     */
    public LongpageInteractiveContainer interactiveContainer;

    /**
     * Screen margins rounded from ReaderApplication.offsetX and offsetY; they inset this view on
     * each side.
     */
    private int offsetX;
    private int offsetY;

    /**
     * Size of the PDF's first page, read by the background load; it stays null for image pages,
     * for a missing file and when loading fails.
     */
    private PointF pdfPageSize;

    /**
     * Source size in its own units: PDF page-size units for a PDF, decoder pixels for an image.
     * Zero when the source did not load.
     */
    private int imageWidth;
    private int imageHeight;

    /**
     * Page size multiplied by ReaderApplication.scale, in screen pixels; the slices tile this
     * height.
     */
    private int pageWidth;
    private int pageHeight;
    /**
     * One view per full-height slice, top to bottom, so index i sits at SPLIT_HEIGHT * i.
     * imagesRendered runs in parallel and is set true before a slice's task starts, so each slice
     * is requested at most once until cleanup().
     */
    private List<ImageView> images = new ArrayList<ImageView>();
    private List<Boolean> imagesRendered = new ArrayList<Boolean>();
    /**
     * Leftover strip below the last full slice; it is kept out of images, so the scroll window
     * never touches it and it is loaded along with the first slices.
     */
    private ImageView imageviewlatest;
    /**
     * Background load that opens the source; if cleanup() cancels it, no slices are built.
     */
    private AsyncTask<Void, Void, String> asyncBitmapTask;

    /**
     * Region decoder for image pages, opened by the background load and handed to every image
     * slice task; null for PDF pages.
     */
    private BitmapRegionDecoder bitmapDecoder;
    /**
     * Decode options created in onPostExecute and shared by all image slice tasks.
     */
    private BitmapFactory.Options bitmapOptions;
    /**
     * Whole PDF file bytes; every PDF slice task receives this same array.
     */
    private byte[] data;

    /**
     * Source rows per full slice: SPLIT_HEIGHT scaled by imageHeight / pageHeight with integer
     * division.
     */
    private int IMAGE_SPLIT_HEIGHT;

    /**
     * Every slice task started, kept so cleanup() can cancel them.
     */
    private List<BitmapPdfWorkerTask> taskspdf = new ArrayList<BitmapPdfWorkerTask>();
    private List<BitmapDecoderWorkerTask> tasks = new ArrayList<BitmapDecoderWorkerTask>();

    /**
     * Labels from 1 to 3 that rotate on each window shift; the scroll handler picks its branch by
     * them.
     */
    private int lowImage=1;
    private int highImage=1;
    /**
     * 1-based positions of the first and last slice in the scroll window. After a render with
     * three or more slices they are 1 and 3, and they move together by one.
     */
    private int lowImagePosition=1;
    private int highImagePosition=1;
    /**
     * Scroll thresholds: the window moves up when the scroll top goes above lowImageY and down
     * when it passes highImageY, which stays SPLIT_HEIGHT below lowImageY.
     */
    private int lowImageY;
    private int highImageY;
    /**
     * Count of full slices. While highImagePosition is below it, highImagePosition used as a
     * 0-based index stays inside images.
     */
    private int maxImagePosition;


    /**
     * Screen height left below the full slices, and the matching source height.
     */
    private double latestVerticalHeight;
    private double latestVerticalImageHeight;
    /**
     * Count of full slices, plus one once the leftover strip is added.
     */
    private int totalItems;

    /**
     * Hosting activity, taken from the constructor's context; used for taps, for creating child
     * views and for the scroller background color.
     */
    TwixlReaderAndroidActivity mActivity;
    private Page longpage;

    /**
     * Screen-space height of one slice, two thirds of ReaderApplication.height, so 1200 gives 800;
     * fixed when the view is created.
     */
    private int SPLIT_HEIGHT = (int) (ReaderApplication.height * 2.0 / 3.0);
    /**
     * True when the page's full asset name ends in .pdf; it picks PDF or image decoding
     * throughout.
     */
    private boolean pdfBased = false;
    /**
     * Passed unchanged to each PDF slice task.
     */
    private double opacity = 255;
    /**
     * Set by scrollToTop() and scrollToBottom(), so the scroll handler skips slices far from the
     * target end during the jump.
     */
    private boolean scrollingToTop = false;
    private boolean scrollingToBottom = false;

    /**
     * When true, onInterceptTouchEvent claims every touch event ahead of the children.
     */
    public boolean scrollable = false;
    /**
     * Keeps render() from running twice and the scroll handler from acting before render();
     * cleanup() clears it.
     */
    private boolean isRendered = false;

    /**
     * Builds the view tree only; nothing is decoded until render(). The context must be a
     * TwixlReaderAndroidActivity, or the cast fails.
     */
    public LongpageScrollview(Context context, Page page) {
        super(context);

        longpage = page;

        if(longpage.getFull().endsWith(".pdf")) {
            pdfBased = true;
        }

        mActivity = (TwixlReaderAndroidActivity) context;

        // container elements
        thumbImageView = new ImageView(context);
        backgroundContainer = new LongpageBackgroundContainer(mActivity);
        interactiveContainer =  new LongpageInteractiveContainer(mActivity,page);
        interactiveContainer.setTag("longpage");

        // scrollpage content container
        RelativeLayout container = new RelativeLayout(context);


        // Scrollpage
        setVerticalScrollBarEnabled(false);
        setHorizontalScrollBarEnabled(false);

        offsetX = (int) Math.round(ReaderApplication.offsetX);
        offsetY = (int) Math.round(ReaderApplication.offsetY);

        // The scroll view fills the screen less the offsets on each side. With width 1080 and
        // offsetX 20 it is 1040 wide and placed 20 in from each edge.
        RelativeLayout.LayoutParams scrollPageParams = new RelativeLayout.LayoutParams((int) ReaderApplication.width - (offsetX * 2), (int) ReaderApplication.height - (offsetY * 2));
        scrollPageParams.setMargins(offsetX, offsetY, offsetX, offsetY);
        this.setLayoutParams(scrollPageParams);

        // background images are projected on the container
        RelativeLayout.LayoutParams fullPageParams = new RelativeLayout.LayoutParams((int) ReaderApplication.width - (offsetX * 2), (int) Math.round(longpage.getHeight() * ReaderApplication.scale));
        // The content is as tall as the scaled page, for example 2000 at scale 1.5 gives 3000. All
        // three layers use these params, so they overlap exactly, and the add order (thumb,
        // slices, interactive) sets the stacking.
        container.setLayoutParams(fullPageParams);
        container.addView(thumbImageView, fullPageParams);
        container.addView(backgroundContainer, fullPageParams);
        container.addView(interactiveContainer, fullPageParams);

        this.addView(container, fullPageParams);
        this.setBackgroundColor(Util.getColorFromStringWithOpacity(mActivity.properties.getScrollerBackground(), 1));

        //respond to click gesture

        class GestureListener extends GestureDetector.SimpleOnGestureListener {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
               // getY is relative to this view, so adding getScrollY gives the y within the
               // content. With offsetY 30 and the view scrolled to 500, a tap at y 100 reaches
               // tapCheck as 630.
               TMLog.ed(this.getClass(), "onSingleTapConfirmed");

                //correct coords for scroll (and offset)
                mActivity.tapCheck(e.getX() + ReaderApplication.offsetX, e.getY() + LongpageScrollview.this.getScrollY() + ReaderApplication.offsetY);
                return super.onSingleTapConfirmed(e);
            }
        }

        // Confirming a single tap needs the full event stream, which the touch listener below
        // forwards.
        final GestureDetector gestureDetector = new GestureDetector(mActivity, new GestureListener());

        //forward touch events to the gesture detector to catch single taps
        View.OnTouchListener gestureTouchListener = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning the detector's result lets ScrollView's own touch handling run
                // whenever the detector does not consume the event.
                return gestureDetector.onTouchEvent(event);
            }
        };

        this.setOnTouchListener(gestureTouchListener);
    }

    /**
     * Bypasses ScrollView's own intercept logic. When scrollable is true, the whole gesture goes
     * to this view's onTouchEvent and the children get none of it; when false, the children
     * receive events first.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return scrollable;
    }

    /**
     * Runs once per cleanup cycle. It shows the thumbnail synchronously, then opens the source on
     * a background task whose onPostExecute lays out and starts the slices.
     */
    public void render(){

        if (!isRendered){
            isRendered = true;
        }else{
            return;
        }
        // get the thumb from disk
        File thumbFile = FileLocator.getPathForUrl(longpage.getFull().replace("_full.pdf", "_thumb1.jpg"), ReaderApplication.readeractivity, 1, 1, 1, false);
        // The thumbnail name swaps the _full.pdf suffix for _thumb1.jpg; a name without that
        // suffix is passed unchanged. If no file exists, the thumb stays empty.
        if (thumbFile.exists()) {
            BitmapFactory.Options opts = new BitmapFactory.Options();
            //downscale if necessary:
            int maxTextureSize = DeviceUtil.getMaxTextureSize();
            // When the scaled page exceeds the device's max texture size in either direction, for
            // example 5000 tall against 4096, the thumbnail is decoded at half its width and
            // height.
            if (longpage.getHeight() * ReaderApplication.scale > maxTextureSize || longpage.getWidth() * ReaderApplication.scale > maxTextureSize) {
                opts.inSampleSize = 2;
            }
            Bitmap myBitmap = BitmapFactory.decodeFile(thumbFile.getAbsolutePath(), opts);

            // set the thumb while loading the rest of the page
            thumbImageView.setImageBitmap(myBitmap);

        }

        // Loads on a background thread and returns OK or NOK. onPostExecute ignores that string
        // and reads the fields, which are null or set.
        asyncBitmapTask = new AsyncTask<Void, Void, String>() {
            protected String doInBackground(Void... none) {

                String url = longpage.getFull();
                // pageNumber is the page's number less one; width and height are the scaled page
                // size, matching pageWidth and pageHeight computed later.
                int pageNumber = Integer.parseInt(longpage.getNumber()) - 1;
                int width = (int) (longpage.getWidth() * ReaderApplication.scale);
                int height = (int) (longpage.getHeight() * ReaderApplication.scale);

                File imageUrlFile = FileLocator.getPathForUrl(url, ReaderApplication.readeractivity, pageNumber, width, height, false);

                String s;


                try {

                    // Open PDF files differently

                    if (pdfBased) {
                        // Magazine apps read from assets under magazine/; other app types read the
                        // file that FileLocator resolves.
                        if (ReaderApplication.appType == Publication.Type.magazine) {
                            //assets
                            String fileName = "magazine/" + url;

                            //get all resources in assets to get access to input stream
                            AssetManager am = (ReaderApplication.readeractivity).getResources().getAssets();

                            //open file with filename and get input stream
                            InputStream is = am.open(fileName);

                            //how many bytes do we want to decode
                            int size = is.available();


                            //decode data and load
                            if(size>0) {
                                // When available() reports zero bytes, nothing is loaded and data
                                // and pdfPageSize stay null.
                                data = new byte[size];
                                is.read(data);
                                is.close();
                                // The document is opened only to read the first page's size and is
                                // released right after; the bytes stay in data for the slice
                                // tasks.
                                TMLog.i(LongpageScrollview.class, "Rendering PDF file: <assets>/" + fileName);
                                // open a PDF document
                                PDFDocument doc = new PDFDocument(data, data.length, "");


                                // get the size of the first page
                                pdfPageSize = doc.getPageSize(0);

                                //check if release is necessary, if so release
                                if (doc != null) {
                                    if (!doc.wasReleased()) {
                                        TMLog.i(LongpageScrollview.class, "Releasing PDF file:");
                                        doc.release();
                                    }
                                }
                            }

                        } else {
                            // A missing file loads nothing, yet the result is still OK.
                            // onPostExecute then sees a null page size and sets imageWidth and
                            // imageHeight to 0.
                            if (imageUrlFile.exists()) {

                                data  = FileUtils.readFileToByteArray(imageUrlFile);

                                TMLog.i(LongpageScrollview.class, "Rendering PDF file: " + imageUrlFile.toString());

                                // open a PDF document
                                PDFDocument doc = new PDFDocument(data, data.length, "");

                                // get the size of the first page
                                pdfPageSize = doc.getPageSize(0);

                                //check if release is necessary, if so release
                                if (doc != null) {
                                    if (!doc.wasReleased()) {
                                        TMLog.i(LongpageScrollview.class, "Releasing PDF file");
                                        doc.release();
                                    }
                                }
                            }

                        }
                    } else {


                        if (ReaderApplication.appType == Publication.Type.magazine) {
                            final AssetManager assetManager = ReaderApplication.getAppContext().getAssets();
                            // The decoder is opened on the whole image once; slice tasks later
                            // receive row ranges of it.
                            bitmapDecoder = BitmapRegionDecoder.newInstance(assetManager.open("magazine/" + longpage.getFull()), true);

                        } else {
                            File imageUrl = FileLocator.getPathForUrl(
                                    longpage.getFull(),
                                    ReaderApplication.readeractivity,
                                    Integer.parseInt(longpage.getNumber()) - 1,
                                    (int) (longpage.getWidth() * ReaderApplication.scale),
                                    (int) (longpage.getHeight() * ReaderApplication.scale),
                                    false
                            );

                            // Same FileLocator arguments as imageUrlFile above, so this resolves
                            // the same file.
                            bitmapDecoder = BitmapRegionDecoder.newInstance(imageUrl.toString(), true);
                        }
                        // A decoder opened after cleanup() cancelled this load is recycled here.
                        if (isCancelled())
                            bitmapDecoder.recycle();

                    }
                    s = "OK";
                } catch (Exception ex) {
                    TMLog.e(LongpageScrollview.class, "Failed to read: <assets>/" + url, ex);
                    // On failure, pdfPageSize or bitmapDecoder stays null, and onPostExecute falls back to
                    // 0 sizes.
                    s = "NOK";
                }
                return s;

            }

            // Runs on the UI thread only after a load that was not cancelled, so it can create and
            // attach views. It turns the loaded sizes into the slice layout and starts the first
            // slices.
            @Override
            protected void onPostExecute(String result) {

                    pageWidth = (int)(longpage.getWidth()*ReaderApplication.scale);
                    pageHeight = (int)(longpage.getHeight()*ReaderApplication.scale);

                    if(pdfBased){
                        imageWidth = (int)( pdfPageSize==null ? 0 : pdfPageSize.x );
                        imageHeight = (int)( pdfPageSize==null ? 0 : pdfPageSize.y );
                    }else{
                        imageWidth =  bitmapDecoder==null ? 0 : bitmapDecoder.getWidth();
                        imageHeight = bitmapDecoder==null ? 0 : bitmapDecoder.getHeight();
                    }


                    // Example: SPLIT_HEIGHT 800, pageHeight 3000 and imageHeight 1500 give 1500 *
                    // 800 / 3000 = 400 source rows per slice, and totalItems is 3000 / 800 = 3
                    // full slices.
                    IMAGE_SPLIT_HEIGHT = (imageHeight * SPLIT_HEIGHT) / pageHeight;
                    bitmapOptions = new BitmapFactory.Options();
                    totalItems = pageHeight / SPLIT_HEIGHT;

                    // Each full slice is pageWidth by SPLIT_HEIGHT and is pushed down by its top
                    // margin, so slice 2 starts at 1600 when SPLIT_HEIGHT is 800. Every slice
                    // starts unrendered.
                    for(int i=0; i< totalItems; i++){
                        ImageView imageviewi = new ImageView(mActivity);
                        imageviewi.setLayerType(View.LAYER_TYPE_NONE, null);
                        // FIT_XY stretches each decoded region to fill its slice, whatever the
                        // region's pixel size.
                        imageviewi.setScaleType(ImageView.ScaleType.FIT_XY);
                        RelativeLayout.LayoutParams paramsi = new RelativeLayout.LayoutParams(pageWidth, SPLIT_HEIGHT);
                        paramsi.setMargins(0, SPLIT_HEIGHT * i, 0 , 0);
                        imageviewi.setLayoutParams(paramsi);
                        backgroundContainer.addView(imageviewi);
                        images.add(imageviewi);
                        imagesRendered.add(false);
                    }

                    // Leftover screen height and source height for the last partial slice. With
                    // the numbers above, these are 600 and 1500 - 3 * 400 = 300.
                    latestVerticalHeight = pageHeight % SPLIT_HEIGHT;
                    // When IMAGE_SPLIT_HEIGHT is 0, the leftover source height is set to 0 rather
                    // than to the whole image height.
                    if(IMAGE_SPLIT_HEIGHT > 0){
                        latestVerticalImageHeight = imageHeight - totalItems * IMAGE_SPLIT_HEIGHT;
                    }else{
                        latestVerticalImageHeight = 0;
                    }
                    // maxImagePosition is fixed before totalItems gains the leftover strip, so the
                    // scroll window covers only the full slices.
                    maxImagePosition = totalItems;
                    // The window starts at the top, and the downward threshold is the bottom of
                    // the first slice.
                    lowImageY = 0;
                    highImageY = SPLIT_HEIGHT;

                    // Up to three slices are started at once and flagged as rendered; highImage
                    // and highImagePosition end on the last one started.
                    if(totalItems>0){
                        //Let's render first image!
                        imagesRendered.set(0, true);
                        if(pdfBased){
                            BitmapPdfWorkerTask task = new BitmapPdfWorkerTask(images.get(0), data, opacity);
                            // PDF tasks get the scaled page size, then the slice's x, y, width and
                            // height in screen pixels. Image tasks get left, top, right and bottom
                            // source coordinates, with right and bottom one less than the end; the
                            // first slice in the example is 0, 0, imageWidth - 1, 399.
                            task.execute(pageWidth,pageHeight,0,0,pageWidth,SPLIT_HEIGHT);
                            taskspdf.add(task);
                        }else{
                            BitmapDecoderWorkerTask task = new BitmapDecoderWorkerTask(images.get(0), bitmapDecoder, bitmapOptions);
                            task.execute(new Integer[]{
                                    0,
                                    0,
                                    imageWidth-1,
                                    IMAGE_SPLIT_HEIGHT-1
                            });
                            tasks.add(task);
                        }
                    }

                    if(totalItems>1){
                        //Let's render second image!
                        imagesRendered.set(1, true);

                        if(pdfBased){
                            BitmapPdfWorkerTask task = new BitmapPdfWorkerTask(images.get(1), data, opacity);
                            // In the example this is screen rows 800 to 1599 and source rows 400
                            // to 799.
                            task.execute(pageWidth,pageHeight,0,SPLIT_HEIGHT,pageWidth,SPLIT_HEIGHT);
                            taskspdf.add(task);
                        }else{
                            BitmapDecoderWorkerTask task = new BitmapDecoderWorkerTask(images.get(1), bitmapDecoder, bitmapOptions);
                            task.execute(new Integer[]{
                                    0,
                                    IMAGE_SPLIT_HEIGHT,
                                    imageWidth-1,
                                    (IMAGE_SPLIT_HEIGHT*2)-1
                            });
                            tasks.add(task);
                        }

                        // With exactly two slices, the window ends at position 2.
                        highImage = 2;

                        highImagePosition = 2;
                    }

                    if(totalItems>2){
                        //Let's render third image!
                        imagesRendered.set(2, true);
                        if(pdfBased){
                            BitmapPdfWorkerTask task = new BitmapPdfWorkerTask(images.get(2), data, opacity);
                            // In the example this is screen rows 1600 to 2399 and source rows 800
                            // to 1199.
                            task.execute(pageWidth,pageHeight,0,SPLIT_HEIGHT*2,pageWidth,SPLIT_HEIGHT);
                            taskspdf.add(task);
                        }else{
                            BitmapDecoderWorkerTask task = new BitmapDecoderWorkerTask(images.get(2), bitmapDecoder, bitmapOptions);
                            task.execute(new Integer[]{
                                    0,
                                    IMAGE_SPLIT_HEIGHT*2,
                                    imageWidth-1,
                                    (IMAGE_SPLIT_HEIGHT*3)-1
                            });
                            tasks.add(task);
                        }
                        highImage = 3;

                        highImagePosition = 3;
                    }

                    // The leftover strip is started here whatever the scroll position, because the
                    // scroll window never reaches it. In the example it covers screen rows 2400 to
                    // 2999 and source rows 1200 to 1499.
                    if (latestVerticalHeight > 0) {
                        imageviewlatest = new ImageView(mActivity);
                        if (pdfBased) {
                            BitmapPdfWorkerTask task = new BitmapPdfWorkerTask(imageviewlatest, data, opacity);

                            task.execute(pageWidth, pageHeight, 0, totalItems * SPLIT_HEIGHT, pageWidth, (int) latestVerticalHeight);

                            taskspdf.add(task);

                        }else{
                            BitmapDecoderWorkerTask task = new BitmapDecoderWorkerTask(imageviewlatest, bitmapDecoder, bitmapOptions);
                            task.execute(new Integer[]{
                                    0,
                                    totalItems*IMAGE_SPLIT_HEIGHT,
                                    imageWidth-1,
                                    (int) ((totalItems*IMAGE_SPLIT_HEIGHT) + latestVerticalImageHeight)-1
                            });
                            tasks.add(task);
                        }

                        imageviewlatest.setScaleType(ImageView.ScaleType.FIT_XY);
                        RelativeLayout.LayoutParams paramslatest = new RelativeLayout.LayoutParams(pageWidth, (int) latestVerticalHeight);
                        // Placed right below the last full slice, at 3 * 800 = 2400 in the
                        // example.
                        paramslatest.setMargins(0, totalItems * SPLIT_HEIGHT, 0, 0);
                        imageviewlatest.setLayoutParams(paramslatest);
                        backgroundContainer.addView(imageviewlatest);
                        // totalItems now counts the strip too, while maxImagePosition keeps the
                        // earlier count.
                        totalItems = totalItems + 1;

                    }


            }};
        asyncBitmapTask.execute();


        // The interactive layer renders without waiting for the load, so it can appear before any
        // slice.
        interactiveContainer.render();

    }

    /**
     * Forwards fromFullScreen unchanged to the interactive layer.
     */
    public void runAutoPlay(boolean fromFullScreen){
        interactiveContainer.runAutoPlay(fromFullScreen);
    }


    /**
     * Moves the slice window at most one step per call: up when the scroll top rises above
     * lowImageY, and down when it passes highImageY. A slice entering the window is started if it
     * was never started, so a large jump catches up over several calls, one slice at a time.
     */
    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);

        // Before render() no slices exist, so scroll changes are ignored.
        if(!isRendered)return;

        // A negative change is an upward scroll. A zero change takes the downward side, where it
        // acts only if t is past highImageY.
        if(t-oldt < 0){
            // The window rises only while it is not at the first slice; the slice above it has
            // 0-based index lowImagePosition - 2. Example: with lowImagePosition 2, lowImageY 800
            // and the scroll top at 799, slice 0 is asked for, and the window becomes positions 1
            // to 3 with lowImageY 0.
            if(lowImagePosition>1){
                if(t<lowImageY){
                    // The three branches start the same slice and shift the window the same way;
                    // they differ only in the next lowImage and highImage labels.
                    if(highImage==1){
                        boolean renderImage = true;
                        // During scrollToTop(), slices are skipped while lowImagePosition is above
                        // 4, so only indices 2, 1 and 0 are started on the way up, and the flag
                        // clears at position 2. Skipped slices stay unflagged and can still be
                        // started when the window passes them again.
                        if(scrollingToTop){
                            if(lowImagePosition>4){
                                renderImage = false;
                            }
                            if(lowImagePosition==2){
                                scrollingToTop = false;
                            }
                        }
                        if(renderImage){
                            if(!imagesRendered.get(lowImagePosition-2)){
                                imagesRendered.set(lowImagePosition-2, true);
                                ImageView imageview1 = images.get(lowImagePosition-2);
                                if(pdfBased){
                                    BitmapPdfWorkerTask task = new BitmapPdfWorkerTask(imageview1, data, opacity);
                                    task.execute(pageWidth,pageHeight,0,SPLIT_HEIGHT*(lowImagePosition-2),pageWidth,SPLIT_HEIGHT);
                                    taskspdf.add(task);
                                }else{
                                    BitmapDecoderWorkerTask task = new BitmapDecoderWorkerTask(imageview1, bitmapDecoder, bitmapOptions);
                                    task.execute(new Integer[]{
                                            0,
                                            IMAGE_SPLIT_HEIGHT*(lowImagePosition-2),
                                            imageWidth-1,
                                            (IMAGE_SPLIT_HEIGHT*(lowImagePosition-1))-1
                                    });
                                    tasks.add(task);
                                }
                            }
                        }
                        // After an upward shift, lowImage takes the old highImage.
                        lowImage = 1;
                        highImage = 3;

                        // Both ends and both thresholds move up one slice together, which keeps
                        // highImageY at lowImageY + SPLIT_HEIGHT.
                        lowImagePosition = lowImagePosition-1;
                        highImagePosition = highImagePosition-1;

                        lowImageY = lowImageY-SPLIT_HEIGHT;
                        highImageY = highImageY-SPLIT_HEIGHT;
                    }else if(highImage==2){
                        boolean renderImage = true;
                        if(scrollingToTop){
                            if(lowImagePosition>4){
                                renderImage = false;
                            }
                            if(lowImagePosition==2){
                                scrollingToTop = false;
                            }
                        }
                        if(renderImage){
                            if(!imagesRendered.get(lowImagePosition-2)){
                                imagesRendered.set(lowImagePosition-2, true);
                                ImageView imageview2 = images.get(lowImagePosition-2);
                                if(pdfBased){
                                    BitmapPdfWorkerTask task = new BitmapPdfWorkerTask(imageview2, data, opacity);
                                    task.execute(pageWidth,pageHeight,0,SPLIT_HEIGHT*(lowImagePosition-2),pageWidth,SPLIT_HEIGHT);
                                    taskspdf.add(task);
                                }else{
                                    BitmapDecoderWorkerTask task = new BitmapDecoderWorkerTask(imageview2, bitmapDecoder, bitmapOptions);
                                    task.execute(new Integer[]{
                                            0,
                                            IMAGE_SPLIT_HEIGHT*(lowImagePosition-2),
                                            imageWidth-1,
                                            (IMAGE_SPLIT_HEIGHT*(lowImagePosition-1))-1
                                    });
                                    tasks.add(task);
                                }
                            }
                        }
                        lowImage = 2;
                        highImage = 1;

                        lowImagePosition = lowImagePosition-1;
                        highImagePosition = highImagePosition-1;

                        lowImageY = lowImageY-SPLIT_HEIGHT;
                        highImageY = highImageY-SPLIT_HEIGHT;
                    }
                    else if(highImage==3){
                        boolean renderImage = true;
                        if(scrollingToTop){
                            if(lowImagePosition>4){
                                renderImage = false;
                            }
                            if(lowImagePosition==2){
                                scrollingToTop = false;
                            }
                        }
                        if(renderImage){
                            if(!imagesRendered.get(lowImagePosition-2)){
                                imagesRendered.set(lowImagePosition-2, true);
                                ImageView imageview3 = images.get(lowImagePosition-2);
                                if(pdfBased){
                                    BitmapPdfWorkerTask task = new BitmapPdfWorkerTask(imageview3, data, opacity);
                                    task.execute(pageWidth,pageHeight,0,SPLIT_HEIGHT*(lowImagePosition-2),pageWidth,SPLIT_HEIGHT);
                                    taskspdf.add(task);
                                }else{
                                    BitmapDecoderWorkerTask task = new BitmapDecoderWorkerTask(imageview3, bitmapDecoder, bitmapOptions);
                                    task.execute(new Integer[]{
                                            0,
                                            IMAGE_SPLIT_HEIGHT*(lowImagePosition-2),
                                            imageWidth-1,
                                            (IMAGE_SPLIT_HEIGHT*(lowImagePosition-1))-1
                                    });
                                    tasks.add(task);
                                }
                            }
                        }
                        lowImage = 3;
                        highImage = 2;

                        lowImagePosition = lowImagePosition-1;
                        highImagePosition = highImagePosition-1;

                        lowImageY = lowImageY-SPLIT_HEIGHT;
                        highImageY = highImageY-SPLIT_HEIGHT;
                    }
                }
            }
        }else{
            // The window advances only while full slices remain below it; highImagePosition, used
            // as a 0-based index, is the slice just below the window. With SPLIT_HEIGHT 800 and
            // the window at 1 to 3, a scroll top of 801 starts slice 3 (screen rows 2400 to 3199),
            // and the window moves to 2 to 4 with thresholds 800 and 1600.
            if(maxImagePosition>highImagePosition){
                if(t>highImageY){
                    if(lowImage==1){
                        boolean renderImage = true;
                        // During scrollToBottom(), slices are skipped while more than three remain
                        // below the window. With ten full slices, only indices 7, 8 and 9 are
                        // started, and the flag clears once highImagePosition reaches 9.
                        if(scrollingToBottom){
                            if(maxImagePosition - highImagePosition > 3){
                                renderImage = false;
                            }
                            if(highImagePosition==maxImagePosition-1){
                                scrollingToBottom = false;
                            }
                        }
                        if(renderImage){
                            if(!imagesRendered.get(highImagePosition)){
                                imagesRendered.set(highImagePosition, true);
                                ImageView imageview1 = images.get(highImagePosition);
                                if(pdfBased){
                                    BitmapPdfWorkerTask task = new BitmapPdfWorkerTask(imageview1, data, opacity);
                                    task.execute(pageWidth,pageHeight,0,SPLIT_HEIGHT*highImagePosition,pageWidth,SPLIT_HEIGHT);
                                    taskspdf.add(task);
                                }else{
                                    BitmapDecoderWorkerTask task = new BitmapDecoderWorkerTask(imageview1, bitmapDecoder, bitmapOptions);
                                    task.execute(new Integer[]{
                                            0,
                                            IMAGE_SPLIT_HEIGHT*highImagePosition,
                                            imageWidth-1,
                                            (IMAGE_SPLIT_HEIGHT*(highImagePosition+1))-1}
                                    );
                                    tasks.add(task);
                                }
                            }
                        }
                        // After a downward shift, highImage takes the old lowImage and lowImage
                        // steps to the next label.
                        lowImage = 2;
                        highImage = 1;

                        // Both ends and both thresholds move down one slice together.
                        lowImagePosition = lowImagePosition+1;
                        highImagePosition = highImagePosition+1;

                        lowImageY = lowImageY+SPLIT_HEIGHT;
                        highImageY = highImageY+SPLIT_HEIGHT;
                    }else if(lowImage==2){
                        boolean renderImage = true;
                        if(scrollingToBottom){
                            if(maxImagePosition - highImagePosition > 3){
                                renderImage = false;
                            }
                            if(highImagePosition==maxImagePosition-1){
                                scrollingToBottom = false;
                            }
                        }
                        if(renderImage){
                            if(!imagesRendered.get(highImagePosition)){
                                imagesRendered.set(highImagePosition, true);
                                ImageView imageview2 = images.get(highImagePosition);
                                if(pdfBased){
                                    BitmapPdfWorkerTask task = new BitmapPdfWorkerTask(imageview2, data, opacity);
                                    task.execute(pageWidth,pageHeight,0,SPLIT_HEIGHT*highImagePosition,pageWidth,SPLIT_HEIGHT);
                                    taskspdf.add(task);
                                }else{
                                    BitmapDecoderWorkerTask task = new BitmapDecoderWorkerTask(imageview2, bitmapDecoder, bitmapOptions);
                                    task.execute(new Integer[]{
                                            0,
                                            IMAGE_SPLIT_HEIGHT*highImagePosition,
                                            imageWidth-1,
                                            (IMAGE_SPLIT_HEIGHT*(highImagePosition+1))-1}
                                    );
                                    tasks.add(task);
                                }
                            }
                        }
                        lowImage = 3;
                        highImage = 2;

                        lowImagePosition = lowImagePosition+1;
                        highImagePosition = highImagePosition+1;

                        lowImageY = lowImageY+SPLIT_HEIGHT;
                        highImageY = highImageY+SPLIT_HEIGHT;
                    }
                    else if(lowImage==3){
                        boolean renderImage = true;
                        if(scrollingToBottom){
                            if(maxImagePosition - highImagePosition > 3){
                                renderImage = false;
                            }
                            if(highImagePosition==maxImagePosition-1){
                                scrollingToBottom = false;
                            }
                        }
                        if(renderImage){
                            if(!imagesRendered.get(highImagePosition)){
                                imagesRendered.set(highImagePosition, true);
                                ImageView imageview3 = images.get(highImagePosition);
                                if(pdfBased){
                                    BitmapPdfWorkerTask task = new BitmapPdfWorkerTask(imageview3, data, opacity);
                                    task.execute(pageWidth,pageHeight,0,SPLIT_HEIGHT*highImagePosition,pageWidth,SPLIT_HEIGHT);
                                    taskspdf.add(task);
                                }else{
                                    BitmapDecoderWorkerTask task = new BitmapDecoderWorkerTask(imageview3, bitmapDecoder, bitmapOptions);
                                    task.execute(new Integer[]{
                                            0,
                                            IMAGE_SPLIT_HEIGHT*highImagePosition,
                                            imageWidth-1,
                                            (IMAGE_SPLIT_HEIGHT*(highImagePosition+1))-1}
                                    );
                                    tasks.add(task);
                                }
                            }
                        }
                        lowImage = 1;
                        highImage = 3;

                        lowImagePosition = lowImagePosition+1;
                        highImagePosition = highImagePosition+1;

                        lowImageY = lowImageY+SPLIT_HEIGHT;
                        highImageY = highImageY+SPLIT_HEIGHT;
                    }
                }
            }
        }

    }

    /**
     * Sets the flag first so the scroll handler skips slices far from the top. The scroll itself
     * runs later from the view's message queue, not within this call.
     */
    public void scrollToTop(){
        TMLog.ed(this.getClass(), "scrollToTop");
        scrollingToTop = true;
        post(new Runnable() {
            @Override
            public void run() {
                fullScroll(FOCUS_UP);
            }
        });
    }

    /**
     * Mirror of scrollToTop(): it flags the jump so slices far from the bottom are skipped, then
     * scrolls down from the message queue.
     */
    public void scrollToBottom(){
        TMLog.ed(this.getClass(), "scrollToBottom");
        scrollingToBottom = true;
        post(new Runnable() {
            @Override
            public void run() {
                fullScroll(FOCUS_DOWN);
            }
        });
    }

    /**
     * Does nothing unless render() ran. It drops the bitmaps from the slices and the thumb and
     * cancels every started slice task, then stops the load and the decoder. It then removes the
     * slice views and clears isRendered, so render() can build again.
     */
    public void cleanup(){
        TMLog.ed(this.getClass(), "cleanup");

        if(!isRendered)return;

        //TOTALLY tear down everything.
         int i=0;

         for (i=0; i<images.size();i++ ){
            if (images.get(i) !=null)
                images.get(i).setImageBitmap(null);
         }

        if(taskspdf.size()>0) {
            for (i = 0; i < taskspdf.size(); i++) {
                // cancel(true) asks each task to stop and allows interrupting one that is already
                // running.
                taskspdf.get(i).cancel(true);
            }
        }

        if(tasks.size()>0) {
            for (i = 0; i < tasks.size(); i++) {
                tasks.get(i).cancel(true);
            }
        }

        if (thumbImageView != null)
            thumbImageView.setImageBitmap(null);
        if (imageviewlatest != null)
            imageviewlatest.setImageBitmap(null);

        // The load is cancelled, so its slices are never built. The decoder is recycled after the
        // tasks are cancelled, since they share it.
        if (asyncBitmapTask != null)
            asyncBitmapTask.cancel(true);
        if (bitmapDecoder != null)
            bitmapDecoder.recycle();

        // The slice views and their flags go, so a later render() builds them afresh. The
        // thresholds are set again by render().
        backgroundContainer.removeAllViews();
        images.clear();
        imagesRendered.clear();
        // The window returns to its starting positions. With maxImagePosition at 0, the downward
        // branch stays idle until render() sets it again.
        maxImagePosition = 0;
        lowImage =1;
        highImage = 1;
        lowImagePosition= 1;
        highImagePosition =1;

        // The interactive layer is torn down before isRendered is cleared.
        cleanupInteractiveContent();

        isRendered = false;
    }

    /**
     * Tears down only the interactive layer; the slices and their loaders are untouched.
     */
    public void cleanupInteractiveContent(){
        TMLog.ed(this.getClass(), "cleanupAutoplay");

        //cleanup interactive content
        interactiveContainer.cleanup();
    }

    /**
     * Forwards to the interactive layer's stopAutoPlay; unlike cleanupInteractiveContent, it does
     * not call that layer's cleanup.
     */
    public void stopAutoPlay(){
        TMLog.ed(this.getClass(), "cleanupAutoplay");

        //stop autoplay
        interactiveContainer.stopAutoPlay();
    }
}
