/*
 * Downloads a PDF from a URL into the PDF folder on a background thread, shows progress in the
 * activity's bar dialog, then opens the file in the PDF viewer or shows an error toast. A static
 * map of URLs marks downloads started through executeToPool until onPostExecute removes them.
 * While the request writes the file, a polling thread compares the file's growing length to the
 * reported content length.
 */
package com.allalin.androidreader.tasks;

import android.net.Uri;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.widget.Toast;

import com.github.kevinsawicki.http.HttpRequest;
import com.allalin.androidreader.FileLocator;
import com.allalin.androidreader.R;
import com.allalin.androidreader.ReaderApplication;
import com.allalin.androidreader.TwixlReaderAndroidActivity;
import com.allalin.androidreader.Util;
import com.allalin.androidreader.extra.ActivityLauncher;
import com.allalin.androidreader.extra.TMLog;

import java.io.File;
import java.util.HashMap;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;

public class DownloadPdfTask extends AsyncTask<Void, Integer, Void> {

    /**
     * Keyed by URL string and shared by all instances; a second executeToPool with the same URL
     * replaces the earlier entry.
     */
    private static HashMap<String, DownloadPdfTask> runningTasks = new HashMap<String, DownloadPdfTask>();

    private TwixlReaderAndroidActivity activity;
    private String urlString;
    private File destinationFile;
    /**
     * Loop condition of the polling thread; set true before that thread starts and false once
     * receive returns or throws.
     */
    private boolean isRunning;

    /**
     * The url is compared against the URL strings used as keys.
     */
    public static boolean tasksRunning(String url) {
        return runningTasks.containsKey(url);
    }

    public DownloadPdfTask(TwixlReaderAndroidActivity activity, String urlString) {
        this.activity = activity;
        this.urlString = urlString;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        try {
            TMLog.i(getClass(), "Opening URL: " + urlString);
            HttpRequest request = Util.getRequest(urlString);

            if (request.ok()) {
                // The file name is the URL's last path segment, URL-decoded, e.g.
                // ".../My%20Mag.pdf" gives "My Mag.pdf".
                String pdfFileName = Uri.decode((FilenameUtils
                        .getName(urlString)));
                File pdfFolder = FileLocator.getPdfPath();

                pdfFolder.mkdirs();

                destinationFile = FileLocator.getpathForPdf(pdfFileName);
                destinationFile.createNewFile();
                isRunning = true;

                final int totalSize = request.getConnection().getContentLength();

                //Create update thread
                Thread t = new Thread() {
                    public void run() {
                        while (isRunning && destinationFile.exists()) {
                            // Percentage of bytes written so far, e.g. 250000 of 1000000 bytes
                            // gives 25.
                            float progress = ((float) destinationFile.length() / (float) totalSize) * 100;
                            updateProgress(Math.round(progress));
                            // Polls every 100 ms until the download ends or the file disappears.
                            SystemClock.sleep(100);
                        }
                    }
                };
                t.start();

                // Blocks until the whole body is written, so isRunning turns false only after the
                // last byte is on disk.
                request.receive(destinationFile);
                isRunning = false;
            } else {
                TMLog.e(getClass(), "Error while downloading the PDF file: " + request.message());
            }
        } catch (Exception e) {
            TMLog.e(getClass(), "Error while downloading the PDF file: " + urlString + ", error: " + e);
            // Ends the polling thread and drops the partial file, so it is neither opened nor cached.
            isRunning = false;
            FileUtils.deleteQuietly(destinationFile);
        }

        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        runningTasks.remove(urlString);
        activity.hideBarDialog();
        // A failed download (request not ok, or an error that removed the partial file) shows an
        // error instead of the viewer.
        if (destinationFile != null && destinationFile.exists()) {
            ActivityLauncher.launchPdfViewer(activity, destinationFile);
        } else {
            Toast.makeText(activity, activity.getString(R.string.errorwebview), Toast.LENGTH_SHORT).show();
        }
    }

    private void updateProgress(int progress) {
        activity.setBarDialogProgress(progress);
    }

    /**
     * Registers the URL so tasksRunning reports it until onPostExecute. On Kindle Fire execute()
     * uses AsyncTask's default executor; elsewhere the thread pool executor lets the download run
     * alongside other tasks.
     */
    public void executeToPool() {
        TMLog.ed(getClass(), "executeToPool");
        if (ReaderApplication.isKindleFire) {
            this.execute();
        } else {
            this.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
        runningTasks.put(urlString, this);
    }
}
