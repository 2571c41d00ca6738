/*
 * Downloads a purchased product from the server's "purchase" endpoint into a hidden per-product
 * folder under the kiosk root, then installs it: "publication" archives are unzipped and the
 * archive deleted, and any other type is treated as a PDF already in place. doInBackground posts
 * the device and app form and streams the response to disk while a side thread polls the file size
 * and publishes download progress; unzip progress comes from the zip library's callback instead.
 * onProgressUpdate throttles those reports onto the kiosk grid views and the system notification
 * that createNotification sets up at the start of the task. The outcome is kept in success and the
 * static error_code, and a finished install marks the product INSTALLED and tells KioskActivity on
 * the UI thread.
 */
package com.allalin.kiosk.IAP.tasks;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.chilkatsoft.CkZip;
import com.chilkatsoft.CkZipEntry;
import com.chilkatsoft.CkZipProgress;
import com.github.kevinsawicki.http.HttpRequest;
import com.allalin.androidreader.ReaderApplication;
import com.allalin.androidreader.extra.PlistProperties;
import com.allalin.androidreader.extra.TMLog;
import com.allalin.androidreader.util.DeviceUtil;
import com.allalin.kiosk.IAP.model.Product;
import com.allalin.kiosk.IAP.util.ErrorCodes;
import com.allalin.kiosk.IAP.util.KioskUtil;
import com.allalin.kiosk.KioskActivity;
import com.allalin.kiosk.KioskLocation;
import com.allalin.kiosk.R;
import com.allalin.kiosk.analytics.LocalyticsHelper;

import java.io.File;
import java.io.IOException;
import java.sql.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.io.FileUtils;

public class DownloadTask extends AsyncTask<Void, Integer, Long> {

    private String TAG = "IAP.tasks.DownloadTask";
    Product downloadedProduct;
    Context mContext;
    private static final int REFRESH_INTERVAL = 500; //in ms
    /**
     * Static, so one value is shared by every DownloadTask; each doInBackground resets it to 0 and
     * failure paths set an ErrorCodes value.
     */
    protected static int error_code;
    public String downloadId;
    /**
     * Keeps the progress polling thread alive; set true just before the body is received and false
     * once it is written or an exception is caught.
     */
    protected boolean isRunning;

    static {
        // Loads the native library behind the CkZip classes once, when the class is first loaded,
        // before any unzip can run.
        System.loadLibrary("chilkat");
    }

    NotificationCompat.Builder mBuilder;
    NotificationManager mNotificationManager;
    /**
     * Random id in [0, 10000000) so tasks running side by side usually get separate notifications;
     * every notify and the final cancel use this same id.
     */
    int mId = (int) (Math.random() * 10000000);
    /**
     * Time of the last applied progress refresh, set by createNotification and after each
     * notification update, and read by the throttle in onProgressUpdate.
     */
    Date prevDate;

    protected boolean success = false;

    public DownloadTask(Context context, Product productToDownload) {
        super();
        mContext = context;
        downloadedProduct = productToDownload;
    }

    @Override
    protected Long doInBackground(Void... args) {

        // Each run starts optimistic; every failure branch sets success back to false.
        this.success = true;
        error_code = 0;

        final String url = PlistProperties.getServerUrl() + "purchase";

        HttpRequest request;

        // Must run first: later steps such as the "Download in progress" update and
        // unzipPublication use mBuilder and mNotificationManager without null checks.
        createNotification();

        try {
            request = KioskUtil.postRequest(url);
            Map<String, String> nameValuePairs = new HashMap<String, String>();
            nameValuePairs.put("app_key", PlistProperties.getAppKey());
            nameValuePairs.put("uuid", DeviceUtil.getUUID(mContext));
            nameValuePairs.put("id", downloadedProduct.getIdentifier());
            nameValuePairs.put("type", DeviceUtil.getDeviceType());
            nameValuePairs.put("receipt", "");
            nameValuePairs.put("device_model", DeviceUtil.getDeviceModel());
            nameValuePairs.put("entitlement_url", PlistProperties.getEntitlementsUrl());
            nameValuePairs.put("entitlement_url_style", PlistProperties.getEntitlementsUrlStyle());
            nameValuePairs.put("entitlement_token", KioskUtil.getEntitlementsToken(mContext));
            nameValuePairs.put("os_version", "" + Build.VERSION.SDK_INT);
            nameValuePairs.put("app_version", PlistProperties.getAppVersion());
            nameValuePairs.put("twixl_version", PlistProperties.getTwixlPublisherVersion());
            nameValuePairs.put("twixl_build", PlistProperties.getTwixlPublisherBuild());
            // Also stores the new id in the public downloadId field, so it can be read after the
            // request is sent.
            nameValuePairs.put("download_id", generateDownloadId());
            nameValuePairs.put("install_date", String.format("%d", KioskUtil.getInstallDate(mContext)));
            nameValuePairs.put("screen_width", "" + ReaderApplication.getScreenWidth());
            nameValuePairs.put("screen_height", "" + ReaderApplication.getScreenHeight());
            nameValuePairs.put("supported_formats", "pdf,jpg");


            // the entitlement token is kept out of the log
            Map<String, String> nameValuePairsDebug = new HashMap<String, String>(nameValuePairs);
            nameValuePairsDebug.put("entitlement_token", "***");
            TMLog.i(getClass(), "purchase" + nameValuePairsDebug.toString());
            TMLog.diskUsage();

            request.form(nameValuePairs);
            // ok() is true only for HTTP 200; any other reply goes to the else branch, where its
            // status message picks the error code.
            if (request.ok()) {


                // The leading "." hides the folder, e.g. identifier "issue42" gives
                // "<root>/.issue42/".
                File productFolder = new File(KioskLocation.getKioskRootFolder()
                        + "/." + downloadedProduct.getIdentifier() + "/");
                productFolder.mkdirs();

                final String path;
                // A PDF is written straight into the publication folder as publication.pdf; every
                // other type goes to a zip beside it, e.g.
                // "<root>/.issue42/publication_issue42.zip".
                if (downloadedProduct.getFileType().equals("pdf")) {
                    path = productFolder.toString() + "/publication/publication.pdf";
                } else {
                    path = productFolder.toString() + "/publication_" + downloadedProduct.getIdentifier() + ".zip";
                }

                // Serves both as the unzip target and as the PDF's folder; mkdir of one level is
                // enough because productFolder was created with mkdirs above.
                final String publicationunzippath = (productFolder.toString() + "/publication/");
                File publicationpath = new File(publicationunzippath);
                publicationpath.mkdir();
                long startDownloadTime = System.currentTimeMillis();

                //DOWNLOAD

                mBuilder.setContentTitle("Publication : " + downloadedProduct.getTitle()).setContentText("Download in progress ...");
                mNotificationManager.notify(mId, mBuilder.build());

                // Marker file inside the publication folder; only unzipDone and pdfDownloadDone
                // delete it, so it stays behind when an install stops partway.
                final File downloadFile = new File(publicationunzippath, "downloadfile");
                downloadFile.createNewFile();

                final File downloadRealFile = new File(path);
                downloadRealFile.createNewFile();

                isRunning = true;
                // Polls every 100 ms, reporting bytes on disk over Content-Length as a percent
                // with operation 0; for publications the value is halved so download fills 0–50%,
                // e.g. 3 MB of 6 MB gives 50, reported as 25.
                new Thread(){

                    @Override
                    public void run() {
                        while (isRunning && downloadRealFile.exists()) {
                            float progress = Math.round(((float) downloadRealFile.length() / request.getConnection().getContentLength()) * 100);
                            if(downloadedProduct.getFileType().equals("publication")){
                                progress = progress * 0.5f;
                            }
                            publishProgress((int) progress,0);
                            SystemClock.sleep(100);
                        }
                    }
                }.start();


                // Blocks until the whole body is on disk; clearing isRunning right after ends the
                // polling loop.
                request.receive(downloadRealFile);
                isRunning = false;

                // Download time in ms becomes the task's result; every failure path returns null
                // instead.
                long elapsedTime = System.currentTimeMillis() - startDownloadTime;
                //-------------------------------- UNZIP ---------------------------------------//
                if (downloadedProduct.getFileType().equals("publication")) {
                    unzipPublication(path, publicationunzippath);
                    /* cleaning */
                    cleanupZipFile(path);
                } else {
                    pdfDownloadDone(publicationunzippath);
                }
                //Download finished
                clearNotifications();
                LocalyticsHelper.tagEvent("DownloadedIssue", downloadedProduct.getIdentifier());
                return elapsedTime;
            } else {
                // The message is lowercased with a fixed locale so the keyword matching in
                // downloadErrorHandling does not depend on the device language.
                TMLog.e(getClass(), "Download failed " + request.message());
                success = false;
                downloadErrorHandling(request.message().toLowerCase(Locale.ENGLISH));
                clearNotifications();
                return null;
            }


        } catch (Exception e) {
            TMLog.e(getClass(), "Download failed", e);
            isRunning = false;
            success = false;
            // ErrorCodes.IOException marks any exception while requesting or downloading.
            error_code = ErrorCodes.IOException;
        }
        return null;
    }

    /**
     * Maps the server's status message to an ErrorCodes value by keyword, e.g. "invalid uuid"
     * gives Invalid_UUID, and a message with none of the keywords gives Unknown_server_error.
     */
    private void downloadErrorHandling(String error) {
        TMLog.e(getClass(), error);
        success = false;
        // Checks run in order and the first keyword match wins, so a message naming both "type"
        // and "token" maps to Invalid_type.
        if (error.contains("type")) {
            error_code = ErrorCodes.Invalid_type;
        } else if (error.contains("token")) {
            error_code = ErrorCodes.Invalid_token;
        } else if (error.contains("app_key")) {
            error_code = ErrorCodes.Invalid_app_key;
        } else if (error.contains("uuid")) {
            error_code = ErrorCodes.Invalid_UUID;
        } else if (error.contains("os_version")) {
            error_code = ErrorCodes.Invalid_os_version;
        } else if (error.contains("device")) {
            error_code = ErrorCodes.Invalid_device_type;
        } else {
            error_code = ErrorCodes.Unknown_server_error;
        }
    }

    /**
     * Shows a final "Download complete." with the progress bar removed, then cancels the same
     * notification id; skipped when createNotification never ran.
     */
    private void clearNotifications(){
        if(mBuilder !=null && mNotificationManager !=null){
            TMLog.i(getClass(), "Publication: " + downloadedProduct.getTitle() + " / Download complete");
            mBuilder.setContentTitle("Publication : "+downloadedProduct.getTitle()).setContentText("Download complete.");
            mBuilder.setProgress(0, 0, false);
            mNotificationManager.notify(mId, mBuilder.build());
            mNotificationManager.cancel(mId);
        }
    }

    /**
     * Installs the archive in steps: unlock the zip component, open the archive, set the decrypt
     * password, hook up progress, check entry paths, extract, then flatten a single top folder. A
     * failed unlock or open returns at once with success false, skipping unzipDone and the
     * flattening.
     */
    private void unzipPublication(final String filePath, final String destinationPath) {

        TMLog.i(getClass(), "Publication: " + downloadedProduct.getTitle() + " / Installing the publication...");
        mBuilder.setContentTitle("Publication : " + downloadedProduct.getTitle()).setContentText("Installing the publication ...");
        mNotificationManager.notify(mId, mBuilder.build());
        File outputFile = new File(destinationPath);
        outputFile.mkdirs();

        try {
            CkZip zip = new CkZip();
            success = zip.UnlockComponent("TWXLME.ZP40717_zTKZcAzgFRnG");
            if (success != true) {
                Log.i(TAG, zip.lastErrorText());
                return;
            }

            success = zip.OpenZip(filePath);
            if (!success) {
                Log.i(TAG, zip.lastErrorText());
                return;
            }
            if (zip.get_PasswordProtect()) {
                // Default password is the SHA-1 of the upper-cased app key followed by the kiosk
                // UUID; custom-storage products replace it with their contentData, and a null or
                // empty result leaves no password set.
                String password = KioskUtil.sha1Hash(PlistProperties.getAppKey().toUpperCase(Locale.ENGLISH) + PlistProperties.getTwixlUuid());
                if (downloadedProduct.usesCustomStorage) {
                    password = downloadedProduct.contentData;
                }
                if (password != null && !password.isEmpty()) {

                    zip.put_DecryptPassword(password);
                }
            }

            // Reports extraction percent with operation 1, which onProgressUpdate shows as
            // "Unzipping".
            CkZipProgress zipProgress = new CkZipProgress() {

                @Override
                public boolean PercentDone(int pctDone) {
                    publishProgress(pctDone, 1);
                    return false;
                }
            };
            zip.put_EventCallbackObject(zipProgress);
            // Runs before anything is written; a failing archive is closed and the IOException
            // lands in the catch below, giving Unzipping_IO_error.
            if (!entriesStayInside(zip, destinationPath)) {
                zip.CloseZip();
                throw new IOException("Archive entry outside of " + destinationPath);
            }
            // Unzip returns -1 on failure; then the publication is left not installed
            success = zip.Unzip(destinationPath) >= 0;
            if (success) {
                unzipDone(outputFile);
            } else {
                error_code = ErrorCodes.Unzipping_error;
            }

            zip.CloseZip();

        } catch (Exception e) {
            TMLog.e(getClass(), "Unzip failed", e);
            success = false;
            error_code = ErrorCodes.Unzipping_IO_error;
        }
        // After extraction the folder holds what unzipDone leaves (the marker deleted,
        // "<version>.version" added), so an archive with one top folder yields exactly two entries
        // and that folder's contents are moved up a level.
        File[] files = outputFile.listFiles();
        if (files.length == 2) {
            File folder = null;
            for (File file : files) {
                if (file.isDirectory()) {
                    folder = file;
                    break;
                }
            }
            if (folder != null) {
                // the archive had a single top folder: move its contents up one level
                File[] files1 = folder.listFiles();

                for (File file : files1) {
                    try {

                        // createDestDir is true; a failed move is logged and the remaining files
                        // are still moved.
                        FileUtils.moveToDirectory(file, outputFile, true);
                    } catch (IOException e) {
                        TMLog.e(getClass(), "Move failed", e);
                    }
                }
                // File.delete removes only an empty directory, so the folder stays if any move
                // failed.
                folder.delete();
            }

        }

    }

    /**
     * Resolves each entry name against the destination with getCanonicalPath and rejects the
     * archive if any lands outside it, e.g. "../x" under "/k/.p/publication" becomes "/k/.p/x" and
     * returns false. Backslashes become "/" first, and the trailing separator on the prefix keeps
     * a sibling such as "/k/.p/publication2" from matching; null entries and names are skipped.
     */
    private static boolean entriesStayInside(CkZip zip, String destinationPath) throws IOException {
        String base = new File(destinationPath).getCanonicalPath();
        String basePrefix = base.endsWith(File.separator) ? base : base + File.separator;
        int count = zip.get_NumEntries();
        for (int i = 0; i < count; i++) {
            CkZipEntry entry = zip.GetEntryByIndex(i);
            if (entry == null) {
                continue;
            }
            String name = entry.fileName();
            if (name == null) {
                continue;
            }
            String target = new File(destinationPath, name.replace('\\', '/')).getCanonicalPath();
            if (!target.equals(base) && !target.startsWith(basePrefix)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Finishes an unzipped install: removes the marker, creates "<version>.version" (version "3"
     * gives "3.version"), sets the product INSTALLED, then on the UI thread hides the progress bar
     * and calls productDownloadCompleted. mContext must be a KioskActivity because of the cast
     * inside the Runnable.
     */
    private void unzipDone(File outputFile) {

        try {


            File downloadFile = new File(outputFile, "downloadfile");

            downloadFile.delete();
            File versionfile = new File(outputFile, downloadedProduct.getVersion() + ".version");
            versionfile.createNewFile();
            if (!success) {
                TMLog.e(getClass(), "An error occured while downloading your publication. Error : " + ErrorCodes.getMessage(error_code));

                Toast.makeText(mContext, "An error occured while downloading your publication. Error : " + ErrorCodes.getMessage(error_code), Toast.LENGTH_SHORT).show();
            }

            if (downloadedProduct != null) {
                downloadedProduct.setStatus(Product.Status.INSTALLED);
            }
            final ProgressBar pb = getProgressbar();
            KioskActivity.mKioskActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (pb != null) {

                        pb.setVisibility(View.INVISIBLE);
                    }
                    KioskActivity activity = (KioskActivity) mContext;
                    activity.productDownloadCompleted(downloadedProduct);
                    if (KioskActivity.adapter != null) {
                        KioskActivity.adapter.notifyDataSetChanged();
                    }
                }
            });
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * Same finishing steps as unzipDone for the PDF route, where destinationPath is the
     * publication folder already holding publication.pdf, without the error toast.
     */
    private void pdfDownloadDone(String destinationPath) {
        try {

            File outputFile = new File(destinationPath);
            File downloadFile = new File(outputFile, "downloadfile");
            downloadFile.delete();

            File versionfile = new File(outputFile, downloadedProduct.getVersion() + ".version");
            versionfile.createNewFile();

            if (downloadedProduct != null) {
                downloadedProduct.setStatus(Product.Status.INSTALLED);
            }
            final ProgressBar pb = getProgressbar();
            KioskActivity.mKioskActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (pb != null) {

                        pb.setVisibility(View.INVISIBLE);
                    }
                    KioskActivity activity = (KioskActivity) mContext;
                    activity.productDownloadCompleted(downloadedProduct);
                    if (KioskActivity.adapter != null) {
                        KioskActivity.adapter.notifyDataSetChanged();
                    }
                }
            });
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * Moves the notification to "Finishing installation" and then deletes the downloaded archive
     * if it is still there.
     */
    private void cleanupZipFile(String path) {
        if(mBuilder !=null && mNotificationManager !=null){
            TMLog.i(getClass(),"Publication : "+downloadedProduct.getTitle()+" / Finishing installation ...");
            mBuilder.setContentTitle("Publication : " + downloadedProduct.getTitle()).setContentText("Finishing installation ...");
            mNotificationManager.notify(mId, mBuilder.build());
        }
        File zip = new File(path);
        if (zip.exists()) {

            zip.delete();
        }
    }

    /**
     * Creates the builder and manager that every later notification update uses, posts "Connecting
     * to the server", and sets prevDate so the first progress update waits a full
     * REFRESH_INTERVAL.
     */
    private void createNotification(){
        prevDate = new Date(System.currentTimeMillis());
        /* NOTIFICATION */
        mBuilder =
                new NotificationCompat.Builder(mContext);
        Intent resultIntent = new Intent(mContext, KioskActivity.class);
        resultIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent pIntent = PendingIntent.getActivity(mContext, 0, new Intent(), 0);
        mBuilder.setContentIntent(pIntent);
        mNotificationManager =
                (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        /* END NOTIFICATION */

        mBuilder.setContentTitle("Publication : " + downloadedProduct.getTitle()).setContentText("Connecting to the server ...").setSmallIcon(R.drawable.app_icon);
        mNotificationManager.notify(mId, mBuilder.build());
    }

    /**
     * args[0] is a percent and args[1] the operation (0 download, 1 unzip). Work runs only when
     * more than 500 ms have passed since prevDate, and prevDate is reset only in the notification
     * block; with the 100 ms poller, updates at 100, 200 … 500 ms are dropped and the one at 600
     * ms is applied.
     */
    @Override
    protected void onProgressUpdate(Integer... args) {
        int progress = args[0];
        int max = 100;
        int operation = args[1];

        Date currentDate = new Date(System.currentTimeMillis());
        if ((currentDate.getTime() - prevDate.getTime()) > REFRESH_INTERVAL) {
            if (KioskActivity.mKioskActivity != null) {
                FrameLayout root = (FrameLayout) KioskActivity.mKioskActivity.findViewById(R.id.content_frame);
                if (root != null) {

                    // Views are found by tag plus the product identifier, e.g. "progressissue42";
                    // any view not found is skipped.
                    LinearLayout llProgressWrapper = (LinearLayout) root.findViewWithTag("progresswrapper" + downloadedProduct.getIdentifier());
                    if (llProgressWrapper != null) {
                        if (llProgressWrapper.getVisibility() != View.VISIBLE) {
                            llProgressWrapper.setVisibility(View.VISIBLE);
                        }
                    }
                    ProgressBar pb = (ProgressBar) root.findViewWithTag("progress" + downloadedProduct.getIdentifier());
                    if (pb != null) {

                        if (pb.getVisibility() != View.VISIBLE) {

                            pb.setVisibility(View.VISIBLE);
                        }
                        pb.setMax(max);
                        pb.setProgress(progress);
                    }
                    View downloadIcon = root.findViewWithTag("downloadicon" + downloadedProduct.getIdentifier());
                    if (downloadIcon != null) {
                        downloadIcon.setVisibility(View.INVISIBLE);
                    }
                    String s;
                    if (operation == 0) {
                        s = "Downloading";
                    } else {
                        s = "Unzipping";
                    }


                    TextView pubStatus = (TextView) root.findViewWithTag("pubStatus" + downloadedProduct.getIdentifier());
                    if (pubStatus != null) {
                        if (pubStatus.getVisibility() != View.VISIBLE) {
                            pubStatus.setVisibility(View.VISIBLE);
                        }
                        pubStatus.setText(s);
                    }

                    TMLog.i(getClass(), "[" + downloadedProduct.getIdentifier() + "] " + (s) + ": " + progress + "%");
                }
            }
            if (mBuilder != null && mNotificationManager != null) {
                prevDate = new Date(System.currentTimeMillis());
                mBuilder.setProgress(max, progress, false);
                mNotificationManager.notify(mId, mBuilder.build());
            }
        }
    }

    /**
     * Returns null when the activity or its content frame is not available, which callers check
     * before hiding the bar.
     */
    public ProgressBar getProgressbar() {
        ProgressBar pb = null;
        if (KioskActivity.mKioskActivity != null) {
            FrameLayout root = (FrameLayout) KioskActivity.mKioskActivity.findViewById(R.id.content_frame);
            if (root != null) {
                pb = (ProgressBar) root.findViewWithTag("progress" + downloadedProduct.getIdentifier());
            }
        }

        return pb;
    }


    /**
     * Produces a fresh random UUID on each call and keeps it in downloadId.
     */
    private String generateDownloadId() {
        downloadId = String.valueOf(UUID.randomUUID());
        return downloadId;
    }
}
