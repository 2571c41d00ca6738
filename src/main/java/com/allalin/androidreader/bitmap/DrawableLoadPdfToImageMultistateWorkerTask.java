/*
 * Renders one whole page of a PDF into a bitmap of a requested size in the background, shows it in
 * an ImageView, then notifies a MultistateViewFlipper. The PDF bytes come from the assets under
 * "magazine/" for the magazine app type, and otherwise from a file resolved by FileLocator. The
 * file name is the first execute parameter, while page, size, transparency, the flipper and a type
 * string are fixed at construction. The notification carries the type string and happens on the UI
 * thread only after the image is set.
 */
package com.allalin.androidreader.bitmap;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.widget.ImageView;

import com.epapyrus.plugpdf.core.PDFDocument;
import com.allalin.androidreader.FileLocator;
import com.allalin.androidreader.ReaderApplication;
import com.allalin.androidreader.UIBase.multistate.MultistateViewFlipper;
import com.allalin.androidreader.extra.TMLog;
import com.allalin.androidreader.model.Publication;

import java.io.File;
import java.io.InputStream;
import java.lang.ref.WeakReference;

import org.apache.commons.io.FileUtils;

public class DrawableLoadPdfToImageMultistateWorkerTask extends AsyncTask<String, Void, Bitmap>
{
    private int pageNumber;
    private final WeakReference<ImageView> imageViewReference;
    private String file = "";
    private double width;
    private double height;
    private boolean transparency;
    private MultistateViewFlipper ms;
    /**
     * Passed back unchanged to postExecute and never inspected here.
     */
    private String type;

    public DrawableLoadPdfToImageMultistateWorkerTask(ImageView imageView, int pageNumber, double width, double height, boolean transparency, MultistateViewFlipper ms, String type)
    {
        imageViewReference = new WeakReference<ImageView>(imageView);
        this.pageNumber = pageNumber;
        this.width = width;
        this.height = height;
        this.transparency = transparency;
        this.ms = ms;
        this.type = type;
    }

    @Override
    protected Bitmap doInBackground(String... params)
    {
        // An empty name skips rendering and returns null, so neither the view nor the flipper is
        // touched.
        file = params[ 0 ];
        Bitmap bitmap = null;

        if(! file.equals(""))
        {
        	// Handed directly to drawPage: 255 normally, 0 when transparency is requested.
        	double opacity = 255.0;

        	if(transparency)
        	{
        		opacity = 0.0;
        	}

            try
            {
            	// This call is inside the try block, so an exception while resolving the path is
            	// logged and the task returns null.
            	File imageUrlFile = FileLocator.getPathForUrl(file, ReaderApplication.readeractivity, pageNumber, (int)width, (int)height, transparency);

                if(ReaderApplication.appType == Publication.Type.magazine)
                {
                    String fileName = "magazine/" + file;
                    AssetManager am = ReaderApplication.readeractivity.getResources().getAssets();
                    InputStream is = am.open(fileName);
                    // The whole asset is taken to be available() bytes and read with one read
                    // call. A reported size of 0 yields null and leaves the stream open.
                    int size = is.available();

                    if(size > 0)
                    {
                        byte[] data = new byte[size];
                        is.read(data);
                        is.close();

                        TMLog.i(DrawableLoadPdfToImageMultistateWorkerTask.class, "Rendering PDF file: <assets>/" + fileName);
                        // Truncated to int, so a width of 768.5 yields a 768-pixel bitmap. The
                        // page is drawn to fill it from offset 0,0.
                        bitmap = Bitmap.createBitmap((int) width, (int) height, Bitmap.Config.ARGB_8888);
                        PDFDocument doc = new PDFDocument(data, data.length, "");
                        doc.drawPage(pageNumber, bitmap, bitmap.getWidth(), bitmap.getHeight(), 0, 0, bitmap.getWidth(), bitmap.getHeight(), opacity);

                        if(doc != null && ! doc.wasReleased())
                        {
                            TMLog.i(DrawableLoadPdfToImageMultistateWorkerTask.class, "Releasing PDF file: <assets>/" + fileName);
                            doc.release();
                        }
                    }
                }
                else
                {
                	// If the file is absent, the result is null and nothing is logged.
                	if(imageUrlFile.exists())
                	{
                        byte[] data = FileUtils.readFileToByteArray(imageUrlFile);
                        TMLog.i(DrawableLoadPdfToImageMultistateWorkerTask.class, "Rendering PDF file: " + imageUrlFile.toString());
                        bitmap = Bitmap.createBitmap((int) width, (int) height, Bitmap.Config.ARGB_8888);
                        PDFDocument doc = new PDFDocument(data, data.length, "");
                        doc.drawPage(pageNumber, bitmap, bitmap.getWidth(), bitmap.getHeight(), 0, 0, bitmap.getWidth(), bitmap.getHeight(), opacity);

                        if(doc != null && ! doc.wasReleased())
                        {
                            TMLog.i(DrawableLoadPdfToImageMultistateWorkerTask.class, "Releasing PDF file: " + imageUrlFile.toString());
                            doc.release();
                        }
                	}
                }
            }
    		catch(Exception e)
    		{
                // The bitmap may already exist when an exception is caught, in which case it is
                // still returned and shown.
                TMLog.e(DrawableLoadPdfToImageMultistateWorkerTask.class, "Failed to read: <assets>/" + file, e);
    		}
        }

        return bitmap;
    }

    @Override
    protected void onPostExecute(Bitmap bitmap)
    {
        // Both the image update and the flipper callback need a non-null bitmap.
        if(imageViewReference != null && bitmap != null)
        {
            final ImageView imageView = imageViewReference.get();

            if(imageView != null)
            {
                imageView.setImageBitmap(bitmap);
                // This runs only when a bitmap was produced and the view still exists. Otherwise
                // postExecute is never called for this task.
                ms.postExecute(type);
            }
        }
    }
}
