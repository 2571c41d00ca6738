/*
 * Extracts a zip file into a destination folder with TwixlZip on an AsyncTask, showing percentage
 * progress in a system notification and, when the views exist, in the landing screen's progress
 * bar and text. A marker file named finishfile is created in the destination before extraction and
 * deleted when it ends. unzip() starts the work, and the outer Observable reports the end.
 */
package com.allalin.androidreader.tasks;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.allalin.androidreader.LandingActivity;
import com.allalin.androidreader.R;
import com.allalin.androidreader.extra.TMLog;
import com.allalin.androidreader.kits.TwixlZip;
import com.allalin.androidreader.kits.TwixlZipProgress;

import java.io.File;
import java.util.Observable;

import org.apache.commons.io.FileUtils;

/**
 * Extracts a zip into a destination folder on a background task, showing progress in a
 * notification and the landing screen, and notifies observers when it ends, whether it succeeded
 * or not (the data is the result, true or false).
 */
public class UnzipTask extends Observable {
    private String mFileName;
    private File mFilePath;
    private File mDestinationPath;
    private LandingActivity activity = null;

    NotificationManager mNotificationManager;
    NotificationCompat.Builder mBuilder;
    Context mContext;
    /**
     * A fixed id, so every UnzipTask posts, updates and cancels the same notification.
     */
    int notification_id = 789456;

    private static final int REFRESH_INTERVAL = 500;

    public UnzipTask(String fileName, File filePath, File destinationPath, LandingActivity c) {
        mFileName = fileName;
        mFilePath = filePath;
        mDestinationPath = destinationPath;
        this.activity = c;
        mContext = activity.getApplicationContext();

    }

    public void unzip() {
        TMLog.ed(getClass(), "unzip");
        // The zip is fileName inside filePath; the zip and the destination reach doInBackground as
        // params 0 and 1.
        new UnZipTask().execute(new File(mFilePath, mFileName), mDestinationPath);
    }

    static {
        // Loaded once when UnzipTask is first initialized, before any instance is built.
        System.loadLibrary("chilkat");
    }

    private class UnZipTask extends AsyncTask<File, Integer, Boolean> {

        ProgressBar progressbar;
        TextView tvProgress;

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }

        @Override
        protected void onPreExecute() {
            TMLog.i(getClass(), "Extracting obb file: " + mFileName);
            TMLog.i(getClass(), "          File path: " + mFilePath);
            TMLog.i(getClass(), "   Destination path: " + mDestinationPath);
            if (activity != null) {
                // Looked up on the main thread before the work starts; if they are missing from
                // the layout, progress shows only in the notification.
                progressbar = (ProgressBar) activity.findViewById(R.id.copybar);
                tvProgress = (TextView) activity.findViewById(R.id.tvProgress);
            }
            createNotification();
        }

        private void createNotification() {
            TMLog.ed(getClass(), "createNotification");
            mBuilder = new NotificationCompat.Builder(mContext);
            Intent intent = new Intent();
            PendingIntent pIntent = PendingIntent.getActivity(mContext, 0, intent, 0);
            mBuilder.setContentIntent(pIntent);
            mNotificationManager = (NotificationManager) mContext
                    .getSystemService(Context.NOTIFICATION_SERVICE);
            mBuilder.setContentTitle("Unzipping the publication");
            mBuilder.setContentText("Copying the content to the SD Card");
            mBuilder.setSmallIcon(R.drawable.app_icon);
            mNotificationManager.notify(notification_id, mBuilder.build());
        }

        @Override
        protected Boolean doInBackground(File... params) {
            File filePath = params[0];
            File destinationPath = params[1];
            // The marker exists only while extraction runs; each return path below deletes it.
            File finishFile = new File(destinationPath, "finishfile");
            try {
                TMLog.i(getClass(), "Unzipping: " + filePath);
                if (!destinationPath.exists()) {
                    destinationPath.mkdirs();
                }

                TwixlZip zip = new TwixlZip();
                TwixlZipProgress zipProgress;
                finishFile.createNewFile();

                String title =
                        "Extracting Publication... (" + FileUtils.byteCountToDisplaySize(filePath.length()) + ")";
                // This changes only the builder; the new title appears at the next notify, from
                // onProgressUpdate or clearNotifications.
                mBuilder.setContentTitle(title);

                if (tvProgress != null) {
                    // Views may only be touched on the main thread, so the text update is posted
                    // to the main looper.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            tvProgress.setText(title);
                        }
                    });
                }

                // If the archive can't be opened, no extraction is tried; the marker is removed
                // and false returned.
                boolean success = zip.OpenZip(filePath.getAbsolutePath());

                if (success) {
                    //  Enable a callback so we'll be notified of the unzip progress.
                    zipProgress =
                            new TwixlZipProgress() {
                                @Override
                                public boolean PercentDone(int pctDone) {
                                    //  pctDone will be a value between 0 and 100
                                    publishProgress(pctDone);

                                    //  The return value of this callback indicates
                                    //  whether the unzip operation should be aborted.
                                    //  Return false to continue, or return true to abort.
                                    //  Here we'll always return false to continue the operation.
                                    return false;
                                }
                            };

                    zip.put_EventCallbackObject(zipProgress);
                    // Unzip gives the number of files extracted, or -1 when it failed partway.
                    success = zip.Unzip(destinationPath.getAbsolutePath()) >= 0;
                    zip.CloseZip();
                    // The marker is deleted and the notification cleared whether or not Unzip
                    // succeeded.
                    finishFile.delete();
                    clearNotifications();
                    if (!success) {
                        TMLog.e(UnzipTask.class, zip.lastErrorText());
                        return false;
                    }
                } else {
                    TMLog.i(UnzipTask.class, zip.lastErrorText());
                    finishFile.delete();
                    return false;
                }
            } catch (Exception e) {
                TMLog.e(getClass(), "Error while extracting file " + filePath + ": " + e);
                if (finishFile.exists()) {
                    finishFile.delete();
                }
                return false;
            }

            return true;
        }

        /**
         * Posts a final done state with the progress bar removed, then cancels it so the
         * notification disappears.
         */
        private void clearNotifications() {
            TMLog.ed(getClass(), "clearNotifications");
            if (mBuilder != null && mNotificationManager != null) {
                mBuilder.setContentTitle("Publication unzipping done.");
                mBuilder.setProgress(0, 0, false);
                mNotificationManager.notify(notification_id, mBuilder.build());
                mNotificationManager.cancel(notification_id);
            }
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            RelativeLayout rlCopy = null;
            if (activity != null) {
                rlCopy = (RelativeLayout) activity.findViewById(R.id.rlCopyLayout);
            }
            if (mBuilder != null) {
                // Maximum 100 and determinate, matching the 0 to 100 values from PercentDone.
                mBuilder.setProgress(100, values[0], false);
                mNotificationManager.notify(notification_id, mBuilder.build());
            }
            // progressbar is non-null only when activity was set in onPreExecute, so rlCopy has
            // also been looked up when this runs.
            if (progressbar != null) {
                progressbar = (ProgressBar) rlCopy
                        .findViewById(R.id.copybar);
                progressbar.setProgress(values[0]);
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Observers get the result, so they can tell success from failure.
            setChanged();
            // notifyObservers does nothing unless setChanged was called first, so these two calls
            // must stay in this order; observers are called on the main thread.
            notifyObservers(result);
        }
    }
}
