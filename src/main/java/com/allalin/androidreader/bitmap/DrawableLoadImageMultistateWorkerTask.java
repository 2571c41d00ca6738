/*
 * Loads one state image off the UI thread and then, on the UI thread, shows it and reports to the
 * multistate flipper. In magazine builds the image is read from bundled assets under "magazine/";
 * otherwise it is read from the file FileLocator resolves for the page number, size and
 * transparency. The image view is held only weakly, so a pending task does not keep it alive. If
 * the view has been collected by the time the task ends, neither the image nor the flipper call
 * happens. A read failure is logged and yields a null bitmap.
 */
package com.allalin.androidreader.bitmap;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ImageView;

import com.allalin.androidreader.FileLocator;
import com.allalin.androidreader.ReaderApplication;
import com.allalin.androidreader.UIBase.multistate.MultistateViewFlipper;
import com.allalin.androidreader.extra.TMLog;
import com.allalin.androidreader.model.Publication;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.ref.WeakReference;

/**
 * Image (non-PDF) twin of DrawableLoadPdfToImageMultistateWorkerTask: loads a state image off the
 * UI thread, shows it and then notifies the multistate flipper with the given type.
 */
public class DrawableLoadImageMultistateWorkerTask extends AsyncTask<String, Void, Bitmap>
{
    private int pageNumber;
    private final WeakReference<ImageView> imageViewReference;
    /**
     * Width and height are kept as doubles but are truncated when passed to FileLocator, so 512.9
     * becomes 512.
     */
    private double width;
    private double height;
    private boolean transparency;
    /**
     * The flipper and the type are held strongly, unlike the view, and the type is handed back
     * unchanged in ms.postExecute.
     */
    private MultistateViewFlipper ms;
    private String type;

    public DrawableLoadImageMultistateWorkerTask(ImageView imageView, int pageNumber, double width, double height, boolean transparency, MultistateViewFlipper ms, String type)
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
        // Callers must pass one file name, because params[0] is read before the try; an empty name
        // skips all loading and returns null.
        String file = params[ 0 ];
        Bitmap bitmap = null;

        if(! file.equals(""))
        {
            try
            {
                if(ReaderApplication.appType == Publication.Type.magazine)
                {
                    // Asset paths are relative to the assets root, so a file "img/a.png" opens
                    // "magazine/img/a.png".
                    InputStream is = ReaderApplication.readeractivity.getResources().getAssets().open("magazine/" + file);
                    bitmap = BitmapFactory.decodeStream(is);
                    is.close();
                }
                else
                {
                    // FileLocator gets the page number and the truncated size, so the same name
                    // can map to different files per page or size.
                    File imageUrlFile = FileLocator.getPathForUrl(file, ReaderApplication.readeractivity, pageNumber, (int)width, (int)height, transparency);
                    InputStream is = new FileInputStream(imageUrlFile);
                    bitmap = BitmapFactory.decodeStream(is);
                    is.close();
                }
            }
            catch(Exception e)
            {
                // Any exception, including a missing asset or file, is logged with the file name,
                // and the bitmap stays null.
                TMLog.e(DrawableLoadImageMultistateWorkerTask.class, "Failed to read: " + file, e);
            }
        }

        return bitmap;
    }

    @Override
    protected void onPostExecute(Bitmap bitmap)
    {
        final ImageView imageView = imageViewReference.get();

        // The flipper is notified even when the image failed, so it does not wait forever.
        if(imageView != null)
        {
            if(bitmap != null)
            {
                imageView.setImageBitmap(bitmap);
            }
            ms.postExecute(type);
        }
    }
}
