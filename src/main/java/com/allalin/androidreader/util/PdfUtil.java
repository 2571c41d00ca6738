/*
 * Opens a PDF link in the viewer by one of three routes, chosen from the URL and the app type. A
 * web URL whose scheme is not "file" is opened from a local copy named after the URL's last path
 * segment, or handed to a background DownloadPdfTask when no copy exists. In magazine apps any
 * other URL is mapped to a PDF bundled in the assets, which is copied once into the PDF folder and
 * then opened from that copy. Every remaining URL goes to the viewer as it stands.
 */
package com.allalin.androidreader.util;

import android.content.res.AssetManager;
import android.util.Log;
import android.widget.Toast;

import com.allalin.androidreader.FileLocator;
import com.allalin.androidreader.R;
import com.allalin.androidreader.ReaderApplication;
import com.allalin.androidreader.TwixlReaderAndroidActivity;
import com.allalin.androidreader.extra.ActivityLauncher;
import com.allalin.androidreader.extra.TMLog;
import com.allalin.androidreader.model.Publication;
import com.allalin.androidreader.model.TwixlElement;
import com.allalin.androidreader.tasks.DownloadPdfTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;

public class PdfUtil {

    public static void handlePdf(TwixlReaderAndroidActivity activity, String url) {
        TMLog.ed(PdfUtil.class, "handlePdf");

        URI parsedUrl = URI.create(url);
        // Excluding the file scheme keeps local URLs off the download path even when they pass the
        // web URL check.
        if (TwixlElement.isValidWebUrl(url) && !parsedUrl.getScheme().equalsIgnoreCase("file")) {
            String pdfFileName = FilenameUtils.getName(url);
            File pdfFile = FileLocator.getpathForPdf(pdfFileName);
            boolean downloadTaskIsRunning = DownloadPdfTask.tasksRunning(url);
            // A copy that exists while a download for this URL is still running may be incomplete,
            // so it is opened only when no task is running.
            if (pdfFile.exists() && !downloadTaskIsRunning) {
                ActivityLauncher.launchPdfViewer(activity, pdfFile);
            } else if (downloadTaskIsRunning) {
                Toast.makeText(activity, activity.getString(R.string.pdfDownloadBusy), Toast.LENGTH_SHORT).show();
            } else {
                // The progress dialog is shown before the task starts, so the task has a dialog to
                // report to from its first update.
                activity.launchBarDialog();
                DownloadPdfTask downloadPdfTask = new DownloadPdfTask(activity, url);
                downloadPdfTask.executeToPool();
                Toast.makeText(activity, activity.getString(R.string.pdfDownloadStarted), Toast.LENGTH_SHORT).show();
            }
        } else if( ReaderApplication.appType == Publication.Type.magazine ) {
            String pdfFileName = FilenameUtils.getName( url );
            // The copy is keyed by file name alone, so after the first successful copy later opens
            // skip the asset step.
            File pdfFile = FileLocator.getpathForPdf(pdfFileName);
            if( pdfFile.exists() ) {
                ActivityLauncher.launchPdfViewer(activity, pdfFile);
            } else {
                // Copy the bundled PDF out of the assets before opening it
                File pdfFolder = FileLocator.getPdfPath();
                pdfFolder.mkdirs();
                AssetManager assetManager = activity.getAssets();
                InputStream in = null;
                OutputStream out = null;
                try {
                    in = assetManager.open("magazine/" + url.replace("webresource://", "WebResources/").replace("file:///android_asset/magazine/", ""));
                    out = new FileOutputStream(pdfFile);
                    byte[] buffer = new byte[1024];
                    int read;
                    // Copies in 1 KB chunks until read returns -1 at the end of the asset.
                    while ((read = in.read(buffer)) != -1) {
                        out.write(buffer, 0, read);
                    }
                    // The viewer is launched only after the whole asset has been copied; any
                    // failure is logged, the partial copy removed and nothing opens.
                    ActivityLauncher.launchPdfViewer(activity, pdfFile);
                } catch (Exception e) {
                    Log.e("tag", e.getMessage());
                    // Removing the partial file stops the next call from finding it and opening a
                    // truncated PDF.
                    pdfFile.delete();
                } finally {
                    // closeQuietly accepts null and ignores close errors, so streams that were
                    // never opened need no separate check.
                    IOUtils.closeQuietly(in);
                    IOUtils.closeQuietly(out);
                }
            }
        } else {
            // Reached for non-web or file URLs outside magazine apps; the viewer gets the URL
            // string, not a local file.
            ActivityLauncher.launchPdfViewer(activity, url);
        }
    }

}
