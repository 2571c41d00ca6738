/*
 * Builds a horizontally scrolling view for one Scrollable model, with a background layer holding
 * the page image and an interactive layer on top for movies and web viewers. The constructor
 * stacks both layers in one RelativeLayout sized to the scaled content, starts loading the
 * background off the UI thread and adds the movie areas and web viewers at once. Touches go
 * through a listener that claims horizontal drags from an ancestor, releases clearly vertical ones
 * and forwards taps to the activity. runAutoPlay, stopMovieBecauseSoundStarted and cleanUp run
 * later against the views the constructor created.
 */
package com.allalin.androidreader.UIBase.scrollable;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Handler;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.epapyrus.plugpdf.core.PDFDocument;
import com.allalin.androidreader.Analytics;
import com.allalin.androidreader.FileLocator;
import com.allalin.androidreader.ReaderApplication;
import com.allalin.androidreader.TwixlReaderAndroidActivity;
import com.allalin.androidreader.UIBase.UISound;
import com.allalin.androidreader.UIBase.movie.MovieArea;
import com.allalin.androidreader.UIBase.webview.UIWebview;
import com.allalin.androidreader.extra.TMLog;
import com.allalin.androidreader.model.Movie;
import com.allalin.androidreader.model.Publication;
import com.allalin.androidreader.model.Scrollable;
import com.allalin.androidreader.model.Sound;
import com.allalin.androidreader.model.Webviewer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.apache.commons.io.FileUtils;

public class ScrollableHorizontalView extends HorizontalScrollView
{
	/**
	 * Model that supplies the file, the content sizes and scales, the movies, sounds and web
	 * viewers, and the analytics name.
	 */
	private Scrollable s;
	
	private TwixlReaderAndroidActivity mActivity;
	
	/**
	 * Filled only later from the loader callbacks, with either one ImageView or a set of tile
	 * ImageViews.
	 */
	private ScrollableBackgroundContainer backgroundContainer;
	
	/**
	 * Movie areas inside it are found by the tag "movie" plus the movie id, so they must keep that
	 * tag.
	 */
	public ScrollableInteractiveContainer interactiveContainer;
	
	/**
	 * A vertical move must go beyond four times this distance before the drag is handed back to
	 * the parent views.
	 */
	private int mTouchSlop;
	
	/**
	 * Set only on ACTION_DOWN, so yDiff measures the vertical distance from where the gesture
	 * started, not from the previous event.
	 */
	private float mLastTouchY;

	/**
	 * Set only on the PDF path and kept so cleanUp can cancel a render that is still pending.
	 */
	private AsyncTask<Void, Void, Bitmap> asyncBitmapTask;
	
	/**
	 * Created on the thread that builds the view, so scrollSmooth's runnables run on that thread's
	 * looper.
	 */
	private Handler mHandler = new Handler(); 

	/**
	 * Makes sure the scrollable page view is tracked at most once for each instance.
	 */
	private boolean analyticsSend;
	
	public ScrollableHorizontalView(Context c, Scrollable scrollable) {
		super(c);
		
		TMLog.ed(ScrollableHorizontalView.class, "scrollableView");
		
		this.s = scrollable;
		this.analyticsSend = false;

		// The context must be a TwixlReaderAndroidActivity, or this cast throws
		// ClassCastException.
		mActivity = (TwixlReaderAndroidActivity) c;
		mTouchSlop = ViewConfiguration.get(c).getScaledOverflingDistance();
		
		backgroundContainer = new ScrollableBackgroundContainer(mActivity);
		interactiveContainer = new ScrollableInteractiveContainer(mActivity);
		interactiveContainer.setTag("default");

		/* add background content */
		addContentToScrollable();
		this.setVerticalScrollBarEnabled(this.s.isShowScrollbars());
		this.setHorizontalScrollBarEnabled(this.s.isShowScrollbars());
		
		RelativeLayout container = new RelativeLayout(mActivity);
		
		// The same params size the background, the interactive layer, the wrapper and this view,
		// so all match the scaled content size.
		RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(s.getScaledContentW(), s.getScaledContentH());
		container.addView(backgroundContainer, p);
		// Added after the background, so it is drawn on top and gets touches first.
		container.addView(interactiveContainer, p);

		this.addView(container, p);
		this.setLayoutParams(p);
		
		/* add movies and web viewers */
		float defaultScale = s.getFullVisibleScale();
		// Creates the tagged movie areas that runAutoPlay and stopMovieBecauseSoundStarted look up
		// later.
		checkScrollableContent(mActivity, s, interactiveContainer, defaultScale);
		
		class GestureListener extends GestureDetector.SimpleOnGestureListener 
		{
			@Override
			public boolean onSingleTapConfirmed(MotionEvent e) 
			{
				TMLog.ed(this.getClass(), "onSingleTapConfirmed");
				// The scrollable first gets content coordinates, which add the scroll offset. If
				// it does not handle the tap, the activity gets page coordinates: offset plus
				// touch plus the scrollable's position times scale. For example, offsetX 10, touch
				// x 50, s.getX() 100 and scale 1.5 give 210.
				if (!mActivity.tapCheckScrollable(s, interactiveContainer, (int)e.getX() + getScrollX(), (int)e.getY() + getScrollY()))
					mActivity.tapCheck((ReaderApplication.offsetX + e.getX() + (s.getX() * ReaderApplication.scale)), 
							ReaderApplication.offsetY + e.getY() + (s.getY() * ReaderApplication.scale));
			    return super.onSingleTapConfirmed(e);
			}

			@Override
			public boolean onDown(MotionEvent e) 
			{
				TMLog.ed(this.getClass(), "onDown");
				// Runs on every down, so the ancestor three levels up stops intercepting and this
				// view keeps the horizontal drag. The view needs at least three ancestors.
				getParent().getParent().getParent().requestDisallowInterceptTouchEvent(true);
			    return true;
			}
		}
		
		
	    final GestureDetector gestureDetector = new GestureDetector(mActivity, new GestureListener());
		
		OnTouchListener gestureTouchListener = new OnTouchListener() 
		{
			int yDiff;
			@Override
			public boolean onTouch(View v, MotionEvent event) 
			{
				float x = event.getX();
		        float y = event.getY();
		        // Worked out for every event, but only read on ACTION_MOVE.
		        yDiff = (int) Math.abs(y - mLastTouchY);
		        
		        
		        int action = event.getAction();
		        switch (action) 
		        {
		          case MotionEvent.ACTION_DOWN: 
		          {
		        	  mLastTouchY = event.getY();
		            break;
		          }
		          case MotionEvent.ACTION_MOVE: 
		          {	
		        	  // a clearly vertical drag is handed back to the parent views
		        	  if (yDiff > (mTouchSlop * 4) )
		        	  {
						getParent().getParent().getParent().requestDisallowInterceptTouchEvent(false);
						
						// An empty analytics name turns tracking off. The name must not be null.
						if (!s.getAnalyticsName().equals("") && !analyticsSend)
						{
							analyticsSend = true;
							Analytics.trackPageView(false, new String[] {"scrollable", s.getAnalyticsName()});
						}
						
		        	  }
		            break;
		          }
		        }
				
				// Every event, downs and moves included, also goes to the detector. Its onDown
				// returns true, so the rest of the gesture keeps coming here.
				return gestureDetector.onTouchEvent(event);
			}
		};
		
		this.setOnTouchListener(gestureTouchListener);
	}

	private void addContentToScrollable() 
	{
		TMLog.ed(ScrollableZoomView.class, "addContentToScrollable");
		
		// PDF files are rendered in an AsyncTask. Any other file is decoded as an image on a plain
		// thread.
		if ( s.getFile().endsWith(".pdf") ) 
    	{
		    asyncBitmapTask = new AsyncTask<Void, Void, Bitmap>() 
			{
				@Override
				protected void onPostExecute(final Bitmap b) 
				{
					// The bitmap is null when the asset is empty or no PDF was read, and then
					// nothing is added.
					if (b != null) 
					{
						float scale = s.getFullVisibleScale();
	
						int w = s.getScaledContentW();
						int h = s.getScaledContentH();
						
						// Content of at most 2048 on each side goes into a single ImageView.
						// Anything larger is cut into tiles by superglue, for example 3000x1500.
						if (w <= 2048 && h <= 2048)
						{
							RelativeLayout.LayoutParams lp_ivBackground = new RelativeLayout.LayoutParams(w, h);
							lp_ivBackground.setMargins(0, 0, 0, 0);

							final ImageView ivbackground = new ImageView(mActivity);
							ivbackground.setLayerType(View.LAYER_TYPE_NONE, null);
							ivbackground.setImageBitmap(b);
							
							// onPostExecute already runs on the UI thread. The Thread object is
							// only used as a Runnable and is never started.
							mActivity.runOnUiThread(new Thread(new Runnable() 
							{
								@Override
								public void run() 
								{
									backgroundContainer.addView(ivbackground, lp_ivBackground);
								}
							}));
						}
						else
						{
							RelativeLayout.LayoutParams lp_ivBackground = new RelativeLayout.LayoutParams(w, h);
							lp_ivBackground.setMargins(0, 0, 0, 0);
							RelativeLayout bigImage = new RelativeLayout(mActivity);
							bigImage.setLayoutParams(lp_ivBackground);
							
							// Tiles are sized and placed by multiplying by the full visible scale.
							final ArrayList<View> bigviews = superglue(mActivity, b, s, scale);
							
							mActivity.runOnUiThread(new Thread(new Runnable() 
							{
								@Override
								public void run() 
								{
									for(View view : bigviews)
										backgroundContainer.addView(view);
								}
							}));
						}			
					}
				}
	
				@Override
				protected Bitmap doInBackground(Void... params) 
				{
					String url = s.getFile();
					int pageNumber = 0;
					int width = s.getScaledContentW();
					int height = s.getScaledContentH();
					// Resolves the local copy of the file for page 0 at the scaled content size.
					// The magazine branch does not use it.
					File imageUrlFile = FileLocator.getPathForUrl(url, ReaderApplication.readeractivity, pageNumber, width, height, false);
					Bitmap bitmap = null;
					double opacity = 0f;
	
	                try {
						// Magazine apps read the PDF from bundled assets under "magazine/". Other
						// apps read the resolved file, and only if it exists.
						if ( ReaderApplication.appType == Publication.Type.magazine ) 
						{
	                        String fileName = "magazine/" + url;
	                        AssetManager am = ReaderApplication.readeractivity.getResources().getAssets();
	                        InputStream stream = am.open(fileName);
	                        // available() is taken as the full asset length. A size of zero leaves
	                        // the bitmap null.
	                        int size = stream.available();
	                        
	                        if (size > 0) 
	                        {
								byte[] data = new byte[size];
	                            stream.read(data);
	                            stream.close();
	
								TMLog.i(ScrollableZoomView.class, "Rendering PDF file: <assets>/" + fileName);

								// The bitmap is allocated at the scaled content size and page 0 is
								// drawn to fill it, so no further scaling is needed.
								bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
								PDFDocument doc = new PDFDocument(data, data.length, "");
								doc.drawPage(pageNumber, bitmap, bitmap.getWidth(), bitmap.getHeight(), 0, 0, bitmap.getWidth(), bitmap.getHeight(), opacity);
	
								if ( doc != null && !doc.wasReleased() ) 
								{
									TMLog.i(ScrollableZoomView.class, "Releasing PDF file: <assets>/" + fileName);
									doc.release();
								}
	                        }
	
							// TODO add error image incase pdf engine cannot parse 'broken'
							// files, yet we may want to make sure
							// info is not lost.
	                    } 
						else if (imageUrlFile.exists()) 
	                    {
							byte[] data = FileUtils.readFileToByteArray(imageUrlFile);
	
							TMLog.i(ScrollableZoomView.class, "Rendering PDF file: " + imageUrlFile.toString());
	
							bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
							PDFDocument doc = new PDFDocument(data, data.length, "");
							doc.drawPage(pageNumber, bitmap, bitmap.getWidth(), bitmap.getHeight(), 0, 0, bitmap.getWidth(), bitmap.getHeight(), opacity);
	
							if ( doc != null && !doc.wasReleased() ) 
							{
								TMLog.i(ScrollableZoomView.class, "Releasing PDF file: " + imageUrlFile.toString());
								doc.release();
							}
						}
	                } catch (Exception ex) 
	                {
						// Any exception is logged here. A bitmap created before the failure is
						// still returned, possibly blank.
						TMLog.e(ScrollableZoomView.class, "Failed to read: <assets>/" + url, ex);
	                }
					return bitmap;
				}
			}.execute();
    	}
    	else    		
    	{
    		Thread thread = new Thread() 
    		{
				@Override
				public void run()
				{
					float scale = s.getFullVisibleScale();
					
					Bitmap b = null;
					InputStream fis;
					
					try 
					{
						if (ReaderApplication.appType == Publication.Type.magazine)
						{
							AssetManager assetManager = ReaderApplication.getAppContext().getAssets();
							fis = assetManager.open("magazine/" + s.getFile());
						}
						else
						{
							// Unlike the PDF path, this uses the unscaled content size and passes
							// true as the last argument.
							File file = FileLocator.getPathForUrl(s.getFile(), mActivity, 0, (int)s.getContentW(), (int)s.getContentH(), true);
							fis = new FileInputStream(file);
						}
						
						BitmapFactory.Options options = new BitmapFactory.Options();
	
						options.inPurgeable = true;
						options.inMutable = true;
						
			    		// A null result from decoding leaves b null, and nothing is added.
			    		b = BitmapFactory.decodeStream(fis, null, options);
			    		fis.close();
					} 
					catch (IOException e) 
					{
						// Only IOException is caught. b stays null and no background is added.
						TMLog.e(getClass(), e);
					}
										
		    		if (b != null)
		    		{
		    			int w = s.getScaledContentW();
						int h = s.getScaledContentH();
						
						// The image is resized to the scaled content size before the size check,
						// so tiles cut from it line up with content coordinates.
						b = Bitmap.createScaledBitmap(b, w, h, true);
						
		    			if (w <= 2048 && h <= 2048)
		    			{
		    				RelativeLayout.LayoutParams lp_ivBackground = new RelativeLayout.LayoutParams(w, h);
		    				lp_ivBackground.setMargins(0, 0, 0, 0);
		    				
		    				final ImageView ivbackground = new ImageView(mActivity);
		    				ivbackground.setLayerType(View.LAYER_TYPE_NONE, null);
		    				ivbackground.setImageBitmap(b);
		    				
		    				// This code runs on the worker thread, so adding the view is posted to
		    				// the UI thread.
		    				mActivity.runOnUiThread(new Thread(new Runnable() 
		    				{
		    					@Override
		    					public void run() 
		    					{
		    						backgroundContainer.addView(ivbackground, lp_ivBackground);
		    					}
		    				}));
		    			}
		    			else
		    			{
		    				RelativeLayout.LayoutParams lp_ivBackground = new RelativeLayout.LayoutParams(w, h);
		    				lp_ivBackground.setMargins(0, 0, 0, 0);
		    				RelativeLayout bigImage = new RelativeLayout(mActivity);
		    				bigImage.setLayoutParams(lp_ivBackground);
		    				
		    				final ArrayList<View> bigviews = superglue(mActivity, b, s, scale);
		    				
		    				mActivity.runOnUiThread(new Thread(new Runnable() 
		    				{
		    					@Override
		    					public void run() 
		    					{
		    						for(View view : bigviews)
		    							backgroundContainer.addView(view);
		    					}
		    				}));
		    			}
		    			
		    			
		    		}
				}
			};
			
			thread.start();
    	}
	}
	
	/**
	 * Splits bitmap in tiles of at most 1000x1000 pixels
	 */
	private ArrayList<View> superglue(TwixlReaderAndroidActivity activity, Bitmap b, Scrollable s, float scale)
	{
		TMLog.ed(ScrollableZoomView.class, "superglue");
		// Example: a width of 2500 gives deltaW 500 and 3 columns at x 0, 1000 and 2000. A width
		// of 2000 gives remainder 0, which becomes deltaW 1000 and 2 columns.
		final int SPLIT_SIZE = 1000;

		ArrayList<View> bigviews = new ArrayList<View>();
		
    	Bitmap[][] imgs; 
    	int deltaW = s.getScaledContentW() % SPLIT_SIZE;
		int deltaH = s.getScaledContentH() % SPLIT_SIZE;
		int horizontalTimes = s.getScaledContentW() / SPLIT_SIZE + 1;
		int verticalTimes = s.getScaledContentH() / SPLIT_SIZE + 1;
		
		if(deltaW == 0)
		{ 
			deltaW = SPLIT_SIZE;
			horizontalTimes = s.getScaledContentW() / SPLIT_SIZE;
		}		
		if(deltaH == 0)
		{ 
			deltaH = SPLIT_SIZE;
			verticalTimes = s.getScaledContentH() / SPLIT_SIZE;
		}
		
		// Indexed by column first, then row.
		imgs = new Bitmap[horizontalTimes][verticalTimes];
		
		for(int h = 0; h < horizontalTimes; h++)        	
		{ 
			for(int v = 0; v < verticalTimes; v++)
			{
				// Tiles in the last column or row use the remainder width or height. All others
				// are full 1000-pixel squares.
				if(h == horizontalTimes - 1 && v == verticalTimes - 1)
					imgs[h][v]= Bitmap.createBitmap(b, h * SPLIT_SIZE, v * SPLIT_SIZE, deltaW, deltaH);
				else if(h == horizontalTimes - 1)
					imgs[h][v]= Bitmap.createBitmap(b, h * SPLIT_SIZE, v * SPLIT_SIZE, deltaW, SPLIT_SIZE);
				else if(v == verticalTimes - 1)
					imgs[h][v]= Bitmap.createBitmap(b, h * SPLIT_SIZE, v * SPLIT_SIZE, SPLIT_SIZE, deltaH);
				else
					imgs[h][v]= Bitmap.createBitmap(b, h * SPLIT_SIZE, v * SPLIT_SIZE, SPLIT_SIZE, SPLIT_SIZE);					
			}
		}
    	
		for(int h = 0; h < horizontalTimes; h++)        	
		{ 
			for(int v = 0; v < verticalTimes; v++)
			{
				Bitmap tile = imgs[h][v];
				
				if(tile != null)
				{
					ImageView iv = new ImageView(activity);
					iv.setLayerType(View.LAYER_TYPE_NONE, null);
					iv.setImageBitmap(tile);
		
					// Size and margin are both multiplied by scale, so tiles still meet edge to
					// edge. With scale 0.5, tile (1,0) sits at left 500 and is 500 wide.
					RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(Math.round(tile.getWidth() * scale), Math.round(tile.getHeight() * scale));
	
					lp.setMargins(
							Math.round((h * SPLIT_SIZE) * scale),
							Math.round((v * SPLIT_SIZE) * scale),
							0, 
							0);
					
					iv.setLayoutParams(lp);

					// TODO check to add all in 1 layout instead of 
					// multiple layouts.
					bigviews.add(iv);
				}
			}
		}
		return bigviews;
	}
	
	/**
	 * Must run after construction, because it looks up the movie areas that checkScrollableContent
	 * tagged.
	 */
	public void runAutoPlay()
	{
		float defaultScale = s.getFullVisibleScale();
		runScrollableAutoPlay(mActivity, s, interactiveContainer, defaultScale);
	}
	
	/**
	 * The arguments go to smoothScrollTo, so they are absolute target positions, posted through
	 * mHandler.
	 */
	private void scrollSmooth(final int distanceX, final int distanceY)
	{
		TMLog.ed(getClass(), "scrollBy");
		mHandler.post(new Runnable()
		{
			@Override
			public void run() 
			{
				smoothScrollTo(distanceX, distanceY);
			}
		});

	}
	
	/**
	 * Adds every movie area, then every web viewer, to c, so web viewers are drawn above the
	 * movies.
	 */
	private void checkScrollableContent(TwixlReaderAndroidActivity activity, Scrollable s, RelativeLayout c, float defaultScale)
	{
		TMLog.ed(ScrollableHorizontalView.class, "checkScrollableAutoplay");
		int j = 0;
		Movie m;
		Webviewer wv;

		for (j = 0; j < s.getMovies().size(); j++) 
		{
			m = s.getMovies().get(j);

			MovieArea movieArea = new MovieArea(getContext(), m, MovieArea.MovieLayoutType.SCROLLABLE);
			
			movieArea.setTag("movie" + m.getId());

			c.addView(movieArea);
		}
		for (j = 0; j < s.getWebviewers().size(); j++) 
		{
			wv = s.getWebviewers().get(j);
			addWebViewer(activity, c, wv);
		}
	}
	
	private void runScrollableAutoPlay(TwixlReaderAndroidActivity activity, Scrollable s, RelativeLayout c, float defaultScale)
	{
		TMLog.ed(ScrollableHorizontalView.class, "checkScrollableAutoplay");
		boolean autoPlay = false;
		int j = 0;
		Movie m;
		Sound sound;

		// autoPlay is shared by both loops, so at most one item starts: the first autoplay movie,
		// or failing that the first autoplay sound.
		for (j = 0; j < s.getMovies().size(); j++) 
		{
			if (!autoPlay) {
				m = s.getMovies().get(j);

				if (m.isAutoplay()) {
					autoPlay = true;
					
					// Assumes a view with this tag exists, or the next line throws
					// NullPointerException.
					MovieArea movieArea = (MovieArea) c.findViewWithTag("movie" + m.getId());
					movieArea.startMovie(false);
				}
			}
		}
		for (j = 0; j < s.getSounds().size(); j++) 
		{
			if (!autoPlay) {
				sound = s.getSounds().get(j);

				if (sound.isAuto()) 
				{
					autoPlay = true;
					// The sound's delay is truncated to an int before it is passed on.
					UISound.createAudio(activity, sound, (int) sound.getDelay());
				}
			}
		}

	}
	
	/**
	 * Stops every movie whose id differs from mid. Each one must have a tagged MovieArea in
	 * interactiveContainer.
	 */
	public void stopMovieBecauseSoundStarted(int mid)
	{
		for (int j = 0; j < s.getMovies().size(); j++) 
		{
			//stop all movies except current one
			Movie m = s.getMovies().get(j);
			if (m.getId() != mid)
			{
				MovieArea movieArea = (MovieArea) interactiveContainer.findViewWithTag("movie" + m.getId());
				movieArea.stopMovie();
			}
		}
	}
	
	public void stopAutoPlay()
	{
		
	}

	private void addWebViewer(TwixlReaderAndroidActivity activity, RelativeLayout c, Webviewer wv) 
	{
		TMLog.ed(ScrollableHorizontalView.class, "addWebViewer");
		// Bounds are scaled by the global ReaderApplication.scale, so at scale 2 a viewer at x 30
		// is placed at 60.
		final int wvx = (int) Math.round(ReaderApplication.scale * wv.getX());
		final int wvy = (int) Math.round(ReaderApplication.scale * wv.getY());

		final int wvw = (int) Math.round(ReaderApplication.scale * wv.getW());
		final int wvh = (int) Math.round(ReaderApplication.scale * wv.getH());

		final RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(wvw, wvh);
		
		lp.setMargins(wvx, wvy, 0, 0);

		final UIWebview tmwv = new UIWebview(activity, wv, c, activity.mCustomViewContainer);

		c.addView(tmwv.getLayout(), lp);
		// Reports the "assetLoad" message with the viewer's URL only after the view is attached.
		activity.sendMessageBack("assetLoad", wv.getUrl ());
	}
	
	public void scrollToTop()
	{
		TMLog.ed(this.getClass(), "scrollToTop");
		
		// Posted to the view's message queue, so the scroll runs on the UI thread after this call
		// returns.
		this.post(new Runnable() { 
		     public void run() { 
		          fullScroll(View.FOCUS_UP); 
		     }
		});
	}
	
	public void scrollToBottom()
	{
		TMLog.ed(this.getClass(), "scrollToBottom");
		
		this.post(new Runnable() { 
		     public void run() { 
		          fullScroll(View.FOCUS_DOWN); 
		     }
		});
	}
	
	/**
	 * Cancels a pending PDF render, clears bitmaps from the image views nested in RelativeLayout
	 * children of the background, then detaches all views and the touch listener.
	 */
	public void cleanUp()
	{
		/// TODO improve cleanup 
		//decrease memory messages
		TMLog.ed(this.getClass(), "cleanup");
		
		if (s.getFile().endsWith(".pdf") 
				&& asyncBitmapTask != null)
		{
			// cancel(true) stops onPostExecute from running, so no background view is added after
			// cleanup.
			asyncBitmapTask.cancel(true);
			asyncBitmapTask = null;
		}
		
		View child;
		RelativeLayout g;
		int i, j;
		
		for (i = 0; i < backgroundContainer.getChildCount(); i++)
		{
			child = backgroundContainer.getChildAt(i);
			if (child instanceof RelativeLayout)
			{
				g = (RelativeLayout) child;
				
				for (j = 0; j < g.getChildCount(); j++)
				{
					child = g.getChildAt(j);
					if (child instanceof ImageView)
					{
						((ImageView) child).setImageBitmap(null);
					}
				}
				
			}
		}
		
		// Removes the wrapper layout, which holds both the background and the interactive layer.
		this.removeAllViews();
		this.removeAllViewsInLayout();
		
		this.setOnTouchListener(null);
		
		System.gc();
		
	}
}
