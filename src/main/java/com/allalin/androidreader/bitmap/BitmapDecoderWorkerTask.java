package com.allalin.androidreader.bitmap;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.widget.ImageView;

import com.allalin.androidreader.extra.TMLog;

import java.lang.ref.WeakReference;

/**
 * Decodes one region of a large image off the UI thread and shows it in the image view if that
 * view still exists. The region is given in source pixels with right and bottom inclusive.
 */
public class BitmapDecoderWorkerTask extends AsyncTask<Integer, Void, Bitmap>
{
    private final WeakReference<ImageView> imageViewReference;
    private final BitmapRegionDecoder decoder;
    private final BitmapFactory.Options options;

    public BitmapDecoderWorkerTask(ImageView imageView, BitmapRegionDecoder decoder, BitmapFactory.Options options)
    {
        imageViewReference = new WeakReference<ImageView>(imageView);
        this.decoder = decoder;
        this.options = options;
    }

    @Override
    protected Bitmap doInBackground(Integer... params)
    {
        // Expects left, top, right and bottom.
        if(decoder == null || isCancelled())
        {
            return null;
        }

        Bitmap bitmap = null;
        try
        {
            // A decoder recycled by a cleanup after cancel throws here, which is logged only.
            if(!decoder.isRecycled())
            {
                // Rect takes an exclusive right and bottom, so one is added to each inclusive
                // bound. For example, 0, 0, 255, 255 decodes a region 256 by 256 pixels.
                bitmap = decoder.decodeRegion(new Rect(params[0], params[1], params[2] + 1, params[3] + 1), options);
            }
        }
        catch(Exception e)
        {
            TMLog.e(getClass(), e);
        }

        return bitmap;
    }

    @Override
    protected void onPostExecute(Bitmap bitmap)
    {
        // A task that is cancelled after decoding has finished still drops its bitmap instead of
        // showing it.
        if(bitmap != null && !isCancelled())
        {
            final ImageView imageView = imageViewReference.get();

            // The view is only weakly held, so it may be gone by the time the decode ends.
            if(imageView != null)
            {
                imageView.setImageBitmap(bitmap);
            }
        }
    }
}
