/*
 * Shows one page's image, either by rendering a PDF page into a bitmap on a background task or by
 * passing an asset or file URI to the Universal Image Loader. render() picks the path from the
 * page file's ".pdf" suffix, and reset() uses the same test to cancel whichever task that path
 * started. Both paths set imageLoaded and call the listener only after an image is actually shown,
 * so a failed load can be retried by calling render() again. The PDF path reads the static scale,
 * activity and app type held by ReaderApplication.
 */
package com.allalin.androidreader.core;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ImageView;

import com.epapyrus.plugpdf.core.PDFDocument;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.allalin.androidreader.FileLocator;
import com.allalin.androidreader.ReaderApplication;
import com.allalin.androidreader.extra.TMLog;
import com.allalin.androidreader.model.Page;
import com.allalin.androidreader.model.Publication;

import java.io.File;
import java.io.InputStream;

import org.apache.commons.io.FileUtils;

public class PageImageView extends ImageView {

    public interface ArticleLoadingListener {
        void articleLoaded();
    }
    
    private AsyncTask<Void, Void, String> asyncTask;
    private AsyncTask<Void, Void, Bitmap> asyncBitmapTask;
    /**
     * Set to true only in the success callbacks on the main thread, and cleared by reset(); while
     * true, render() skips loading and only notifies the listener.
     */
    private boolean imageLoaded;
    private Page page;
    /**
     * Always this view, so the anonymous task and listener classes can reach the outer ImageView.
     */
    private ImageView mImageView;

    public PageImageView(Context context, Page page) {
        super(context);
        this.page = page;
        setLayerType(View.LAYER_TYPE_NONE, null);
        mImageView = this;
    }

    public void render(final ArticleLoadingListener articleLoadingListener) {
        TMLog.ed(getClass(), "render");
        if (!isImageLoaded()) {
        	// Pages whose file ends in ".pdf" are rendered locally, and any other file goes
        	// through ImageLoader; reset() must branch on the same test so it cancels the matching
        	// task.
        	if ( page.getFull().endsWith(".pdf") )
        		{
        		asyncBitmapTask = new AsyncTask<Void, Void, Bitmap>() {
        			
        			@Override
        			protected void onPostExecute(Bitmap bitmap) {
        				// A null bitmap (missing file, empty asset or any exception) leaves
        				// imageLoaded false and skips the listener, so nothing is shown and a
        				// later render() tries again.
        				if ( bitmap != null )
        					{
        					mImageView.setImageBitmap(bitmap);
        					imageLoaded = true;
        					if ( articleLoadingListener != null )
        						{
        						articleLoadingListener.articleLoaded();
        						}
        					}
        				}
        			
        				@Override
        				protected Bitmap doInBackground(Void... params) {
        					String url = page.getFull();
        					// Page numbers are stored as 1-based strings while drawPage takes a
        					// 0-based index, so "3" becomes 2.
        					int pageNumber = Integer.parseInt(page.getNumber()) - 1;
        					// The target size in pixels, for example a width of 768 at scale 1.5
        					// gives 1152.
        					int width = (int) (page.getWidth() * ReaderApplication.scale);
        					int height = (int) (page.getHeight() * ReaderApplication.scale);
        				
        					File imageUrlFile = FileLocator.getPathForUrl(url, ReaderApplication.readeractivity, pageNumber, width, height, false);
        				
        					// render the PDF page into a bitmap, from the assets or from an external file
        					Bitmap bitmap = null;
        					double opacity = 255.0;
        					try  {
        						// Magazine builds read the PDF from the bundled assets under
        						// "magazine/", and every other app type reads the local file
        						// resolved by FileLocator.
        						if ( ReaderApplication.appType == Publication.Type.magazine )
        							{
        							String fileName = "magazine/" + url;
        							AssetManager am = ReaderApplication.readeractivity.getResources().getAssets();
        							InputStream is = am.open(fileName);
        							// available() is used as the whole asset size; a size of 0
        							// skips rendering and leaves the bitmap null.
        							int size = is.available();
        							if ( size > 0 )
        								{
        								byte[] data = new byte[size];
        								is.read(data);
        								is.close();
            						
        								TMLog.i(PageImageView.class,"Rendering PDF file: <assets>/" + fileName);
        								// The bitmap is allocated at the scaled size and drawPage
        								// fills the full bitmap area starting at (0,0).
        								bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    									PDFDocument doc = new PDFDocument(data, data.length, "");
    									doc.drawPage(pageNumber, bitmap, bitmap.getWidth(), bitmap.getHeight(), 0, 0, bitmap.getWidth(), bitmap.getHeight(), opacity);
                					
    									// The native document is released right after drawing; the
    									// bitmap already holds the pixels.
    									if ( doc != null && !doc.wasReleased() )
    										{
    										TMLog.i(PageImageView.class,"Releasing PDF file: <assets>/" + fileName);
    										doc.release();
    										}
    									}
        							}
        						else { // external 
        								if ( imageUrlFile.exists() )
        									{
        									byte[] data = FileUtils.readFileToByteArray(imageUrlFile);
										
        									TMLog.i(PageImageView.class, "Rendering PDF file: " + imageUrlFile.toString());
        									bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        									PDFDocument doc = new PDFDocument(data, data.length, "");
        									doc.drawPage(pageNumber, bitmap, bitmap.getWidth(), bitmap.getHeight(), 0, 0, bitmap.getWidth(), bitmap.getHeight(), opacity);
								
        									if ( doc != null && !doc.wasReleased() )
        										{
        										TMLog.i(PageImageView.class, "Releasing PDF file: " + imageUrlFile.toString());
        										doc.release();
        										}
        									}
        							}
        						}
        					catch (Exception ex) {
        						// Any failure in either branch is logged and turned into a null
        						// result, which onPostExecute ignores.
        						TMLog.e(PageImageView.class, "Failed to read: <assets>/" + url, ex);
        						bitmap = null;
        						}
            			
        					return bitmap;
        					}
        			
        			}.execute();
        		}
        	else { // ImageLoader
        			asyncTask = new AsyncTask<Void, Void, String>() {

        				@Override
        				protected void onPostExecute(String imageUrl) {
            		
        					try {
        						// Any earlier display request on this view is cancelled first, so
        						// a slower earlier load cannot replace the new image.
        						ImageLoader.getInstance().cancelDisplayTask(mImageView);
        						ImageLoader.getInstance().displayImage(imageUrl, mImageView, new ImageLoadingListener() {

        							@Override
        							public void onLoadingStarted(String imageUri, View view) {
                        		
        								}
                                          
        							@Override
        							public void onLoadingFailed(String imageUri, View view,
        									FailReason failReason) {
        								TMLog.e(getClass(), "Failed to load: "+imageUri + " ("+failReason.toString()+")", failReason.getCause());
        								}
                                    
        							@Override
        							public void onLoadingComplete(String imageUri, View view,
        									Bitmap loadedImage) {
        								imageLoaded = true;
        								// Clears any placeholder background once the real image is
        								// displayed.
        								setBackgroundResource(0);
        								if (articleLoadingListener != null) {
        									articleLoadingListener.articleLoaded();
        									}
        								}

        							@Override
        							public void onLoadingCancelled(String imageUri, View view) {
                                          // do nothing 
        								}
                             
        						});
            			 
        					}
        					catch (Exception e) {
        						TMLog.ed(getClass(), "something wrong when rendering the image");
        						}
        					}

        				@Override
        				protected String doInBackground(Void... params) {
        					String imageUrl;
        					// This task only runs for non-PDF pages, so in practice only the app
        					// type decides between the asset URI and the local file URI.
        					if ( ReaderApplication.appType == Publication.Type.magazine && !page.getFull().endsWith(".pdf") )
        						{
        						imageUrl = "assets://magazine/" + page.getFull();
        						}
        					else {
                     
        						File imageUrlFile = FileLocator.getPathForUrl(page.getFull(), ReaderApplication.readeractivity, Integer.parseInt(page.getNumber()) - 1, (int) (page.getWidth() * ReaderApplication.scale), (int) (page.getHeight() * ReaderApplication.scale), false);
        						imageUrl = "file:///" + imageUrlFile.toString();
        						}
                 
        					return imageUrl;
        					}
        				}.execute();
        			}
        	}
        else if (articleLoadingListener != null) {
        	articleLoadingListener.articleLoaded();
        	}
        }

    public Page getPage() {
        return page;
        }
    
    public boolean isImageLoaded() {
        return imageLoaded;
        }

    public void reset() {
        TMLog.ed(getClass(), "reset");
        imageLoaded = false;
        setImageBitmap(null);
        
        if ( page.getFull().endsWith(".pdf") )
        	{
        	if ( asyncBitmapTask != null )
        		{
        		// Cancelling keeps onPostExecute from running, so a task that finishes late cannot
        		// set the image or flag after the reset.
        		asyncBitmapTask.cancel(true);
        		asyncBitmapTask = null;
        		}
        	} else {
        			if (asyncTask != null) {
        				asyncTask.cancel(true);
        				asyncTask = null;
        				}
        			ImageLoader.getInstance().cancelDisplayTask(this);
        			// This clears the loader's whole memory cache, not only this view's image.
        			ImageLoader.getInstance().clearMemoryCache();
        			}
        }
}
