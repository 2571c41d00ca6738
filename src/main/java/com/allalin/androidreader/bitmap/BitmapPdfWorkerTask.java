/*
 * Renders a rectangular patch of page 0 of an in-memory PDF into an ARGB bitmap off the UI thread,
 * then shows it in an ImageView if that view still exists. The constructor clears the view's
 * current image and keeps only a weak reference to it. doInBackground reads six integers in a
 * fixed order and draws the patch. onPostExecute delivers the result on the UI thread.
 */
package com.allalin.androidreader.bitmap;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.widget.ImageView;

import com.epapyrus.plugpdf.core.PDFDocument;
import com.allalin.androidreader.extra.TMLog;

import java.lang.ref.WeakReference;

public class BitmapPdfWorkerTask extends AsyncTask<Integer, Void, Bitmap>
{
    private final WeakReference<ImageView> imageViewReference;
    private double opacity;
    private byte[] data;

    /**
     * Clearing the view here, on the calling thread, blanks any stale image until the new patch
     * arrives.
     */
    public BitmapPdfWorkerTask(ImageView imageView, byte[] data, double opacity)
    {
        if(imageView != null)
        {
            imageView.setImageBitmap(null);
        }

        imageViewReference = new WeakReference<ImageView>(imageView);
        this.data = data;
        this.opacity = opacity;
    }

    @Override
    protected Bitmap doInBackground(Integer... params)
    {
        // params must hold at least six values in this order: page width, page height, then patch
        // x, y, width and height. These reads sit outside the try block, so fewer values throw
        // instead of being logged.
        int pageW = params[0];
        int pageH = params[1];
        int patchX = params[2];
        int patchY = params[3];
        int patchW = params[4];
        int patchH = params[5];
        Bitmap bitmap = null;


        try
        {
            // The bitmap is only patch-sized. drawPage gets the full page size plus the patch
            // offset, so it draws just that region.
            bitmap = Bitmap.createBitmap(patchW, patchH, Bitmap.Config.ARGB_8888);
            PDFDocument doc = new PDFDocument(data, data.length, "");
            doc.drawPage(0, bitmap, pageW, pageH, patchX, patchY, patchW, patchH, opacity);

            if(doc != null && ! doc.wasReleased())
            {
                TMLog.i(BitmapPdfWorkerTask.class, "Releasing PDF file");
                doc.release();
            }
        }
        catch(Exception e)
        {
            // After a failure the returned bitmap is null if creation failed, or created but
            // possibly undrawn if drawing failed.
            TMLog.e(getClass(), e);
        }

        return bitmap;
    }

    @Override
    protected void onPostExecute(Bitmap bitmap)
    {
        // A null bitmap leaves the view blank, as the constructor left it.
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
