/*
 * Embeds a web page as an interactive element of an article page, sized and configured from a
 * Webviewer model. The four-argument constructor passes the model and a full-screen container to
 * init, which wraps this view in an inflated frame layout, applies settings, attaches the chrome
 * client, and loads the URL only when it needs no network or a connection exists. A WebViewClient
 * routes link taps to PDF handling, the device browser, the reader's web link handler, internal
 * links, mail, phone, this view or a full-screen embedded browser. While the page loads, a spinner
 * sits centred over the element in the interactive container. The chrome client swaps HTML5
 * full-screen video in and out of the custom view container, and the back key leaves it.
 */
package com.allalin.androidreader.UIBase.webview;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.CookieSyncManager;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.allalin.androidreader.R;
import com.allalin.androidreader.ReaderApplication;
import com.allalin.androidreader.TwixlReaderAndroidActivity;
import com.allalin.androidreader.Util;
import com.allalin.androidreader.extra.ActivityLauncher;
import com.allalin.androidreader.extra.TMFile;
import com.allalin.androidreader.extra.TMLog;
import com.allalin.androidreader.model.Webviewer;
import com.allalin.androidreader.util.DeviceUtil;
import com.allalin.androidreader.util.PdfUtil;
import com.allalin.androidreader.util.TpLinkUtil;

@SuppressLint("NewApi")
public class UIWebview extends WebView {
	/**
	 * Marker matched anywhere in a tapped URL with contains; a link carrying it opens in the
	 * device's own browser.
	 */
	static public String EXTERNAL_BROWSER_STRING = "tp-open-in-device-browser=1";
	/**
	 * Marker matched anywhere in a tapped URL; a link carrying it goes to the activity's doWeblink
	 * handling.
	 */
	static public String WEB_BROWSER_STRING = "tp-open-in-web-browser=1";
	private Context mContext;

	private MyWebChromeClient mWebChromeClient;
	/**
	 * mCustomView is non-null exactly while a full-screen HTML5 view is shown, and inCustomView
	 * and the back key read it.
	 */
	private View mCustomView;	  private ScrollView mScrollview;
	private FrameLayout mCustomViewContainer;
	private WebChromeClient.CustomViewCallback mCustomViewCallback;
	private FrameLayout mLayout;
	private Webviewer mWebviewModel;
	private RelativeLayout interactiveContainer;
	TwixlReaderAndroidActivity mActivity;
	
	
	
	 
	  /**
	   * Handles full-screen video, titles, geolocation prompts and console output, and shares the
	   * custom view fields with the outer view.
	   */
	  private class MyWebChromeClient extends WebChromeClient {
	    private LinearLayout mVideoProgressView;
	 
	    @Override
	    public Bitmap getDefaultVideoPoster() {
	      return super.getDefaultVideoPoster();
	    }
	 
	    @Override
	    public void onShowCustomView(View view, WebChromeClient.CustomViewCallback callback) {
		TMLog.ed(getClass(), "onShowCustomView");

	      // if a view already exists then immediately terminate the new one
	      setVisibility(View.GONE);
	      // Only one full-screen view at a time: a second request is refused at once through its
	      // own callback.
	      if (mCustomView != null) {
		callback.onCustomViewHidden();
	        return;
	      }
	      FrameLayout layout = (FrameLayout) view;
	      mCustomView = view;
	      setVisibility(View.GONE);
	      mCustomViewContainer.setVisibility(View.VISIBLE);
	      mCustomViewContainer.addView(view);
	      // The callback is kept so that hiding the view, or pressing back, can tell the WebView
	      // the full-screen view is gone.
	      mCustomViewCallback = callback;
	    }
	 
	    @Override
	    public void onHideCustomView() {
		TMLog.ed(getClass(), "onHideCustomView");

	      // Repeated hide calls are harmless, because the first one clears mCustomView.
	      if (mCustomView == null)
	        return;
	      mCustomView.setVisibility(View.GONE);
	      mCustomViewContainer.removeView(mCustomView);
	      mCustomView = null;
	      mCustomViewContainer.setVisibility(View.GONE);
	      mCustomViewCallback.onCustomViewHidden();
	      mCustomViewCallback = null;
	      setVisibility(View.VISIBLE);
		}
	 
	    @Override
	    public void onProgressChanged(WebView view, int newProgress) {
		}
	 
	    @Override
	    public View getVideoLoadingProgressView() {
		TMLog.ed(getClass(), "getVideoLoadingProgressView");

	      // Inflated once on first request and then reused for every later video.
	      if (mVideoProgressView == null) {
	        LayoutInflater inflater = LayoutInflater.from(mContext);
	        mVideoProgressView = (LinearLayout)inflater.inflate(R.layout.html5_video_loading_progres, null);
	      }
	      return mVideoProgressView;
	    }
	 
	    @Override
	    public void onReceivedTitle(WebView view, String title) {
		TMLog.ed(getClass(), "onReceivedTitle");

	      ((Activity)mContext).setTitle(title);
	    }
	 
	    @Override
	    public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
		TMLog.ed(getClass(), "onGeolocationPermissionShowPrompt");

	      DeviceUtil.askGeolocation(mContext, origin, callback);
	    }
	 
	    @Override
	    public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
		TMLog.ed(getClass(), "onConsoleMessage");

	      // Returning false leaves the console message to the WebView's default handling.
	      return false;
	    }
	  }
	  
	public UIWebview(Context context) {
		super(context);
	}

	public UIWebview(Context context, Webviewer webviewModel, RelativeLayout interactiveContainer, FrameLayout mCustomViewContainer) {
		super(context);
		
		mWebviewModel=webviewModel;
		this.mCustomViewContainer=mCustomViewContainer;
		// The same context is passed twice, so it must be the reader activity or the cast throws
		// ClassCastException.
		this.init(context, (TwixlReaderAndroidActivity) context, interactiveContainer);
	}

	public UIWebview(Context context, AttributeSet attrs, RelativeLayout interactiveContainer) {
		super(context, attrs);
	}
	public UIWebview(Context context, AttributeSet attrs, int defStyle, RelativeLayout interactiveContainer) {
		super(context, attrs, defStyle);
	}

	/**
	 * mWebviewModel and mCustomViewContainer must already be set, since initWebSettings and the
	 * clients read them.
	 */
	private void init(Context context, TwixlReaderAndroidActivity activity, RelativeLayout interactiveContainer) {
		TMLog.ed(getClass(), "init");

	    	mContext = context;
	    	mActivity=(TwixlReaderAndroidActivity) context;
	      this.interactiveContainer=interactiveContainer;
	      mScrollview=mActivity.getScrollView(ReaderApplication.currentArticle);
	      mLayout = new FrameLayout(context);
	 
	      FrameLayout mBrowserFrameLayout = (FrameLayout) LayoutInflater.from(mActivity).inflate(R.layout.html5_layout, null);
	      FrameLayout mContentView = (FrameLayout) mBrowserFrameLayout.findViewById(R.id.main_content);
	      FrameLayout.LayoutParams LayoutParameters = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
	      mLayout.addView(mBrowserFrameLayout, LayoutParameters);
	 
	      // Runs after mActivity is set because initWebSettings checks GPS support through it; the
	      // chrome client set here replaces any geolocation-only client set inside it.
	      this.initWebSettings();
	      mWebChromeClient = new MyWebChromeClient();
	      this.setWebChromeClient(mWebChromeClient);
	 
	      mContentView.addView(this);
	  
	      
		  String newUrl = TMFile.getWebviewUrl(mWebviewModel.getUrl());
		  // URLs that need no connection always load, and others load only with a network;
		  // otherwise the view stays empty with no client attached.
		  if(!activity.connectionNeededUrl(newUrl) || Util.hasNetworkConnection(activity)){

			// Math.random gives a random int id from 0 to 999999; the id links this view to
			// visibleloadings and to the spinner tagged "webview" plus the id.
			setId((int) (Math.random()*1000000.0f));
			setTag(mWebviewModel.getY());
			activity.visibleloadings.add(getId());
		      this.loadUrl(newUrl);
		      
		     

		      //enabling cookie
		      CookieSyncManager.createInstance(activity); 
		      CookieSyncManager.getInstance().startSync();
		      // Cleared before loading so that links tapped during the first load stay in this
		      // view, while later ones open the embedded browser.
		      mWebviewModel.setFirsttimeloadedcomplete(false);
		      this.setWebViewClient(new WebViewClient() {
				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					  TMLog.ed(getClass(), "shouldOverrideUrlLoading");

				    // Each branch is tried in order and the first match wins, so a PDF link is
				    // never checked for the browser markers; asset webkit URLs and detected
				    // internal links are simply swallowed.
				    if (url.startsWith("file:///android_asset/webkit/") || url.startsWith("file://android_asset/webkit/")) {			    } else if (url.endsWith(".pdf")) {
					// Spaces are escaped before handing off, e.g. "a b.pdf" becomes "a%20b.pdf".
					PdfUtil.handlePdf(mActivity, url.replace(" ", "%20"));
				    } else if (url.contains(EXTERNAL_BROWSER_STRING)) {
					ActivityLauncher.launchBrowser(mActivity, url);
				    } else if (url.contains(WEB_BROWSER_STRING)) {
					mActivity.doWeblink(url);
				    } else if (TpLinkUtil.tpLinkDetect(mActivity, url)) {
				    } else {
					    try {
						Uri uri = Uri.parse(url);
						
						// open facebook links in the facebook app
						if(uri.getScheme().equalsIgnoreCase("fb") || uri.getScheme().equalsIgnoreCase("facebook")) {
						    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
						    mActivity.startActivity(intent);
						    // Returning false lets the WebView continue its own load of the URL
						    // after the intent is started.
						    return false;
						}
					    } catch (Exception e) {
						TMLog.e(getClass(), e);
					    }

					    if (mWebviewModel.isOpenLinksInline()) {
						if (url.startsWith("mailto:")) {
						    ActivityLauncher.launchMail(mActivity, url);
						} else if (url.startsWith("tel:") || url.startsWith("callto:")) {
						    ActivityLauncher.launchCall(mActivity, url);
						} else {
							view.loadUrl(url);
							
					      //help save cookies 
					      CookieSyncManager.getInstance().sync();
						}
					    } else {
						if (mWebviewModel.isFirsttimeloadedcomplete()) {
						    loadInlineWebviewer(mActivity, url);
						} else {
						    loadUrl(url);
						}
					    }
					}
			    // True tells the WebView not to load the URL itself, since every branch has
			    // handled it already.
			    return true;
				}

				@Override
				public void onPageFinished(WebView view, String url) {
					TMLog.ed(getClass(), "onPageFinished");

					mWebviewModel.setFirsttimeloadedcomplete(true);
					// The index steps back after each removal so the child that slides into the
					// freed slot is still checked.
					for (int i = 0; i < UIWebview.this.interactiveContainer.getChildCount(); i++) {
						View v = UIWebview.this.interactiveContainer.getChildAt(i); 
						if (v.getTag()!= null && v.getTag().equals("webview" + view.getId())) {
							UIWebview.this.interactiveContainer.removeView(v);
							i--;
						}
					}
					UIWebview.this.interactiveContainer.removeView(UIWebview.this.interactiveContainer.findViewWithTag("webview" + view.getId()));
				}
				
				@Override
				public void onPageStarted(WebView view, String url,	Bitmap favicon) {
					TMLog.ed(getClass(), "onPageStarted");

					// The spinner appears only if the model asks for one and init registered this
					// view's id in visibleloadings.
					if (mWebviewModel.isShowLoadingIndicator() && mActivity.visibleloadings.contains(view.getId())) {
						   RelativeLayout progresslayout = new RelativeLayout(mActivity);
						   progresslayout.setTag("webview" + view.getId());
						   ProgressBar pb = new ProgressBar(mActivity);
						   int webviewerx = (int) Math.round(ReaderApplication.scale * mWebviewModel.getX());
						   int webviewery = (int) Math.round(ReaderApplication.scale * mWebviewModel.getY());
						   int webviewerw = (int) Math.round(ReaderApplication.scale * mWebviewModel.getW());
						   int webviewerh = (int) Math.round(ReaderApplication.scale * mWebviewModel.getH());
						   android.widget.RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(20, 20);
						   // Centres the 20x20 bar on the element: with scale 2, x=100, y=50,
						   // w=300, h=200, the margins are 600/2+200-10=490 left and
						   // 400/2+100-10=290 top.
						   lp.setMargins(webviewerw / 2 + webviewerx - 10, webviewerh / 2 + webviewery - 10, 0, 0);
						   progresslayout.addView(pb, lp);
						   UIWebview.this.interactiveContainer.addView(progresslayout);
							}
					}
			});
		      if (this.mWebviewModel.isTransparent()) {
			this.setBackgroundColor(Color.TRANSPARENT);
		      }
		      mScrollview=activity.getScrollView(ReaderApplication.currentArticle);
		      // Both scroll bars follow the same model flag.
		      this.setVerticalScrollBarEnabled(this.mWebviewModel.isShowScrollbars());
		      this.setHorizontalScrollBarEnabled(mWebviewModel.isShowScrollbars());
			}
	}
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		TMLog.ed(getClass(), "onInterceptTouchEvent");

		// When interaction is allowed, the enclosing article scroll view is told not to take the
		// gesture, so panning and scrolling stay inside the page.
		if(mWebviewModel.isUserInteractionAllowed()){
			if (mScrollview!=null) {
				mScrollview.requestDisallowInterceptTouchEvent(true);
			}
			return true;
		}else{
			return false;
		}
		
	}
	@SuppressWarnings("deprecation")
	@SuppressLint("NewApi")
	private void initWebSettings() {
		TMLog.ed(getClass(), "initWebSettings");
	      WebSettings settings = this.getSettings();
	      // Pinch zoom stays available while the on-screen zoom buttons are hidden.
	      settings.setBuiltInZoomControls(true);
	      settings.setDisplayZoomControls(false);
	      settings.setSupportZoom(true);
	      settings.setSaveFormData(true);
	      settings.setJavaScriptEnabled(true);
	 
	      // Lets embedded media start without a tap on API 17 and later.
	      if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
	        settings.setMediaPlaybackRequiresUserGesture(false);
	      }
	      settings.setAllowUniversalAccessFromFileURLs(false);
	      settings.setJavaScriptCanOpenWindowsAutomatically(true);
	 
	      settings.setAllowContentAccess(true);
	      settings.setAllowFileAccess(true);
	      settings.setPluginState(WebSettings.PluginState.ON);
	      settings.setDatabaseEnabled(true);
	      settings.setDomStorageEnabled(true);
	      if(DeviceUtil.hasGPSSupport(mActivity)){
		settings.setGeolocationEnabled(true);
	      	this.setWebChromeClient(new WebChromeClient() {
		    public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
		        DeviceUtil.askGeolocation(mContext, origin, callback);
		    }
		});
	      }
 

	      settings.setDomStorageEnabled(true);
   

	      // Scale-to-fit uses a wide viewport in overview mode so the page's full width fits the
	      // element; otherwise text is laid out in narrow columns at normal scale.
	      if (mWebviewModel.isScaleToFit()) {
	        settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
	        settings.setUseWideViewPort(true);
	        settings.setLoadWithOverviewMode(true);
	      } else {
	        settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
	        settings.setUseWideViewPort(false);
	        settings.setLoadWithOverviewMode(false);
	      }
	      // Remote inspection of page contents is switched on only for debuggable builds on API 19
	      // and later.
	      if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT && (getContext().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
		        WebView.setWebContentsDebuggingEnabled(true);
	      }
	    }
	  
		  public FrameLayout getLayout() {
		    return mLayout;
		  }
		 
		  public boolean inCustomView() {
		    return (mCustomView != null);
		  }
		 
		  /**
		   * Delegates to the chrome client so both paths share one teardown.
		   */
		  public void hideCustomView() {
		    mWebChromeClient.onHideCustomView();
		  }
		 
		 @SuppressLint("NewApi")
		@Override
		  public boolean onKeyDown(int keyCode, KeyEvent event) {
			TMLog.ed(getClass(), "onKeyDown");

		      try {
			if ((keyCode == KeyEvent.KEYCODE_BACK)){
			   // Back first closes any full-screen video, then walks the page history, and
			   // otherwise falls through to the default key handling.
			   if (mCustomViewCallback != null) {
				mCustomViewCallback.onCustomViewHidden();
			    return true;
			  } else if ((mCustomView == null) && this.canGoBack()) {
				goBack(); 
			    return true;
			  }
			}
		      return super.onKeyDown(keyCode, event);
		      } catch (Exception e) {
				return false;
		      }
		    }
		 
		  @Override
		  public void onDetachedFromWindow() {
		    super.onDetachedFromWindow();
		    // Replaces the page once the view leaves the window, so its scripts and media no
		    // longer run off screen.
		    this.loadUrl("about:blank");
		  }
		 
		public void unloadWebview() {
			TMLog.ed(getClass(), "unloadWebview");

			loadUrl("about:blank");
		}

	private void loadInlineWebviewer(TwixlReaderAndroidActivity activity, String url) {
		TMLog.ed(getClass(), "loadInlineWebviewer");

		// Applies the same connectivity rule as init before opening a link full screen.
		if(!activity.connectionNeededUrl(url) || Util.hasNetworkConnection(activity)){
			activity.topbarHideEverything();
			activity.mEmbeddedWebview = (UIEmbeddedWebbrowser) LayoutInflater.from(activity).inflate(R.layout.embedded_webview, null);
			activity.mEmbeddedWebview.attendWebviewer(activity, url); 

			// The embedded browser is sized to the full reader dimensions, added to the shared
			// root and brought to the front above the article.
			android.widget.RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams((int)ReaderApplication.width,(int)ReaderApplication.height);
			TwixlReaderAndroidActivity.root.addView(activity.mEmbeddedWebview,lp); 
			TwixlReaderAndroidActivity.root.bringChildToFront(activity.mEmbeddedWebview);
			activity.EmbeddedWebviewerShown=true;     
			// Auto-play is stopped, and EmbeddedWebviewerShown is set, while the embedded browser
			// covers the reader.
			activity.stopAutoPlay();
		}
	}	
	}
