/*
 * Renders one whole page of a PDF into a bitmap of a requested size in the background, then places
 * it in an ImageView. The PDF bytes come from the app's assets under a "magazine/" prefix when the
 * app type is magazine, and otherwise from a file resolved by FileLocator. The file name arrives
 * as the first execute parameter, while the page, size and transparency are fixed at construction.
 * Errors are logged rather than thrown, and the result is applied only if the view has not been
 * collected.
 */
package com.allalin.androidreader.bitmap;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.widget.ImageView;

import com.epapyrus.plugpdf.core.PDFDocument;
import com.allalin.androidreader.FileLocator;
import com.allalin.androidreader.ReaderApplication;
import com.allalin.androidreader.extra.TMLog;
import com.allalin.androidreader.model.Publication;

import java.io.File;
import java.io.InputStream;
import java.lang.ref.WeakReference;

import org.apache.commons.io.FileUtils;

public class DrawableLoadImageFromPdfWorkerTask extends AsyncTask<String, Void, Bitmap>
{
    private int pageNumber;
    private final WeakReference<ImageView> imageViewReference;
    private String file = "";
    private double width;
    private double height;
    private boolean transparency;

    /**
     * Width and height are doubles but are truncated to int for both the file lookup and the
     * bitmap, so 320.9 gives a 320-pixel-wide bitmap.
     */
    public DrawableLoadImageFromPdfWorkerTask(ImageView imageView, int pageNumber, double width, double height, boolean transparency)
    {
        imageViewReference = new WeakReference<ImageView>(imageView);
        this.pageNumber = pageNumber;
        this.width = width;
        this.height = height;
        this.transparency = transparency;
    }

    @Override
    protected Bitmap doInBackground(String... params)
    {
        // Only the first parameter is read. An empty string skips all work and returns null.
        file = params[ 0 ];
        Bitmap bitmap = null;

        if(! file.equals(""))
        {
        	// The path is resolved before the app type is checked, even though the assets branch
        	// does not use it. Because this call is outside the try block, an exception here is
        	// not caught.
        	File imageUrlFile = FileLocator.getPathForUrl(file, ReaderApplication.readeractivity, pageNumber, (int)width, (int)height, transparency);
        	// The value goes straight to drawPage: 255 when transparency is off, 0 when it is on.
        	double opacity = 255.0;

        	if(transparency)
        	{
        		opacity = 0.0;
        	}

            try
            {
                if(ReaderApplication.appType == Publication.Type.magazine)
                {
                    String fileName = "magazine/" + file;
                    AssetManager am = ReaderApplication.readeractivity.getResources().getAssets();
                    InputStream is = am.open(fileName);
                    // The value from available() is used as the asset's whole size and read with a
                    // single read call. A value of 0 produces no bitmap and leaves the stream
                    // open.
                    int size = is.available();

                    if(size > 0)
                    {
                        byte[] data = new byte[size];
                        is.read(data);
                        is.close();

                        TMLog.i(DrawableLoadImageFromPdfWorkerTask.class, "Rendering PDF file: <assets>/" + fileName);
                        // The bitmap matches the requested size, and drawPage fills it with the
                        // full page at offset 0,0.
                        bitmap = Bitmap.createBitmap((int) width, (int) height, Bitmap.Config.ARGB_8888);
                        PDFDocument doc = new PDFDocument(data, data.length, "");
                        doc.drawPage(pageNumber, bitmap, bitmap.getWidth(), bitmap.getHeight(), 0, 0, bitmap.getWidth(), bitmap.getHeight(), opacity);

                        // Releasing the document after drawing does not affect the bitmap, which
                        // already holds the pixels.
                        if(doc != null && ! doc.wasReleased())
                        {
                            TMLog.i(DrawableLoadImageFromPdfWorkerTask.class, "Releasing PDF file: <assets>/" + fileName);
                            doc.release();
                        }
                    }
                }
                else
                {
                	// A missing file returns null without logging anything.
                	if(imageUrlFile.exists())
                	{
                        byte[] data = FileUtils.readFileToByteArray(imageUrlFile);
            			TMLog.i(DrawableLoadImageFromPdfWorkerTask.class, "Rendering PDF file: " + imageUrlFile.toString());
                        bitmap = Bitmap.createBitmap((int) width, (int) height, Bitmap.Config.ARGB_8888);
                        PDFDocument doc = new PDFDocument(data, data.length, "");
                        doc.drawPage(pageNumber, bitmap, bitmap.getWidth(), bitmap.getHeight(), 0, 0, bitmap.getWidth(), bitmap.getHeight(), opacity);

                        if(doc != null && ! doc.wasReleased())
                        {
                            TMLog.i(DrawableLoadImageFromPdfWorkerTask.class, "Releasing PDF file: " + imageUrlFile.toString());
                            doc.release();
                        }
                	}
                }
            }
    		catch(Exception ex)
    		{
    		    // This catches failures in both branches, such as an asset that cannot be opened.
    		    // The returned bitmap is then null or created but possibly undrawn.
    		    TMLog.e(DrawableLoadImageFromPdfWorkerTask.class, "Failed to read: <assets>/" + file, ex);
    		}
        }

        return bitmap;
    }

    @Override
    protected void onPostExecute(Bitmap bitmap)
    {
        // get() yields null once the view has been collected, and the result is then dropped.
        if(imageViewReference != null && bitmap != null)
        {
            final ImageView imageView = imageViewReference.get();

            if(imageView != null)
            {
                imageView.setImageBitmap(bitmap);
            }
        }
    }
}
