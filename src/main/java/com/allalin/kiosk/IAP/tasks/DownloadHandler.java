/*
 * Decides what selecting a kiosk product does: read it, offer an update, download it, buy it or
 * report it unavailable. It then starts the matching activity, dialog, purchase flow or background
 * download. Running downloads are tracked in a static map keyed by product identifier, filled by
 * downloadPublication before the task starts and cleared in its onPostExecute, so every handler
 * instance sees the same state. As purchase listener it downloads a product once a purchase
 * completes or the store reports it owned. Several paths use the static
 * KioskActivity.mKioskActivity rather than the activity passed in.
 */
package com.allalin.kiosk.IAP.tasks;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.widget.Toast;

import com.amazon.device.iap.model.RequestId;
import com.allalin.androidreader.FileLocator;
import com.allalin.androidreader.ReaderApplication;
import com.allalin.androidreader.TwixlReaderAndroidActivity;
import com.allalin.androidreader.extra.PlistProperties;
import com.allalin.androidreader.extra.TMLog;
import com.allalin.androidreader.pdf.PdfActivity;
import com.allalin.kiosk.IAP.IAPManager;
import com.allalin.kiosk.IAP.model.Product;
import com.allalin.kiosk.IAP.model.Purchase;
import com.allalin.kiosk.IAP.model.Subscription;
import com.allalin.kiosk.IAP.util.IabResult;
import com.allalin.kiosk.IAP.util.KioskUtil;
import com.allalin.kiosk.KioskActivity;
import com.allalin.kiosk.KioskLocation;
import com.allalin.kiosk.R;
import com.allalin.kiosk.analytics.LocalyticsHelper;

import java.io.File;
import java.util.HashMap;
import java.util.Locale;

public class DownloadHandler implements IAPManager.PurchaseListener {

    private final String TAG = DownloadHandler.class.getName();

    public static HashMap<RequestId, Product> amazonRequestMap = new HashMap<RequestId, Product>();
    private static HashMap<String, AsyncTask> downloadTasks = new HashMap<String, AsyncTask>();
    /**
     * This matters only when an outdated publication is opened: offline, the old copy is read
     * instead of offering the update.
     */
    private boolean mIsOnline;


    /**
     * A task counts as busy while PENDING or RUNNING. A FINISHED task still in the map, or no
     * entry at all, counts as idle.
     */
    public static boolean isBusyDownloading(final String identifier) {
        boolean busy = false;
        if (downloadTasks != null && downloadTasks.containsKey(identifier)) {
            AsyncTask downloadTask = downloadTasks.get(identifier);
            if (downloadTask != null) {
                busy = downloadTask.getStatus() != AsyncTask.Status.FINISHED;
            }
        }
        return busy;
    }

    Activity callingActivity;

    public DownloadHandler(Activity callingActivity, boolean isOnline) {
        this.callingActivity = callingActivity;
        this.mIsOnline = isOnline;
    }

    public void readBuyDownloadItem(Product p) {
        // The busy check comes first, so a selection during a download never opens a partial
        // publication. The marker file catches downloads that have no live task.
        if (isBusyDownloading(p.getIdentifier()) || p.hasDownloadBusyFile()) {
            checkForBusyDownload(p);
        } else {
            if (p.downloaded()) {
                // A matching marker means the copy is current, e.g. server version "3" with
                // 3.version in publication/.
                if (p.getVersion().equals(p.getDownloadedPublicationVersion())) {
                    readPublication(p);
                } else {
                    if (mIsOnline) {
                        updatePublication(p);
                    } else {
                        readPublication(p);
                    }
                }
            } else if (p.isFree()) {
                downloadPublication(KioskActivity.mKioskActivity, p);
            } else if (!p.getPrice().equals("")) {
                buyPublication(p);
            } else {
                notAvailablePublication(p);
            }
        }
    }

    /**
     * A download restarts only if no task for it is running and its file is missing or has not
     * been written for over 5000 ms. This keeps a live download from being started twice while
     * resuming one that stopped.
     */
    private void checkForBusyDownload(Product p) {
        if (isBusyDownloading(p.getIdentifier())) {
            return;
        }
        // PDF products are checked through publication/publication.pdf and all others through the
        // zip. For example, a file last modified 3000 ms ago is left alone, while one modified
        // 6000 ms ago, or a missing one (-1), restarts the download.
        if (p.getFileType().equals("pdf")) {
            if (p.pdffileLastModified() == -1 || System.currentTimeMillis() - p.pdffileLastModified() > 5000) {
                downloadPublication(KioskActivity.mKioskActivity, p);
            }
        } else {
            if (p.zipfileLastModified() == -1 || System.currentTimeMillis() - p.zipfileLastModified() > 5000) {
                downloadPublication(KioskActivity.mKioskActivity, p);
            }
        }
    }

    public void updatePublication(final Product p) {
        AlertDialog.Builder builder = new AlertDialog.Builder(KioskActivity.mKioskActivity);
        builder.setMessage(R.string.updatepublicationavailable).setCancelable(true).setPositiveButton(R.string.yesupdate, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // Deleting first removes the old publication and its marker, so downloaded() stays
                // false until the new copy arrives; the thumbnails stay.
                p.delete();
                downloadPublication(KioskActivity.mKioskActivity, p);
                LocalyticsHelper.tagEvent("UpdatedIssue", p.getIdentifier());

            }
        }).setNeutralButton(R.string.readcurrentversion, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                readPublication(p);
            }
        });

        AlertDialog alert = builder.create();
        alert.show();
    }

    public void readPublication(Product p) {
        TMLog.i(getClass(), p.toString());
        // A PDF already present opens directly in PdfActivity. Anything else goes to the general
        // reader, which is given the hidden folder name.
        File pdfFile = new File(KioskLocation.getKioskRootFolder() + "/." + p.getIdentifier() + "/publication/publication.pdf");
        if (pdfFile.exists()) {
            // The password is the SHA-1 of the upper-cased app key joined with getTwixlUuid(). For
            // a product using custom storage, contentData is used instead.
            String tmpKey = KioskUtil.sha1Hash(PlistProperties.getAppKey().toUpperCase(Locale.ENGLISH) + PlistProperties.getTwixlUuid());
            if (p.usesCustomStorage) {
                tmpKey = p.contentData;
            }
            Intent intent = new Intent(callingActivity, PdfActivity.class);
            intent.putExtra("path", pdfFile.getPath());
            intent.putExtra("pdfName", p.getTitle());
            intent.putExtra("pdfPassword", tmpKey);
            intent.putExtra("issueIdentifier", p.identifier);
            LocalyticsHelper.tagEvent("ReadIssue", p.getIdentifier());
            LocalyticsHelper.tagScreen("Publication");
            callingActivity.startActivity(intent);
        } else {
            Intent intent = new Intent(callingActivity, TwixlReaderAndroidActivity.class);
            intent.putExtra("appType", "kiosk");
            // The dot prefix matches the hidden product folder that createAllFolders sets up.
            intent.putExtra("appPath", "." + p.identifier);
            intent.putExtra("showSplash", false);
            intent.putExtra("productTitle", p.getTitle());
            intent.putExtra("fileType", p.getFileType());
            if (p.getFileType().equals("pdf")) {
                String tmpKey = KioskUtil.sha1Hash(PlistProperties.getAppKey().toUpperCase(Locale.ENGLISH) + PlistProperties.getTwixlUuid());
                if (p.usesCustomStorage) {
                    tmpKey = p.contentData;
                }
                intent.putExtra("filePassword", tmpKey);
            }
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Reset ReaderApplication:
            ReaderApplication.reset();
            FileLocator.reset();
            LocalyticsHelper.tagEvent("ReadIssue", p.getIdentifier());
            LocalyticsHelper.tagScreen("Publication");
            callingActivity.startActivity(intent);
        }
    }

    public void notAvailablePublication(final Product p) {
        AlertDialog.Builder builder = new AlertDialog.Builder(callingActivity);
        builder.setMessage(R.string.issue_not_available).setTitle("Info").setCancelable(true).setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();

            }
        });

        AlertDialog alert = builder.create();
        alert.show();
    }

    public void buyPublication(Product p) {
        // Passing this as the listener routes the purchase outcome to the callbacks below.
        IAPManager.launchPurchase(KioskActivity.mKioskActivity, p, null, this);
    }

    /**
     * Static so that purchase callbacks and checkForBusyDownload can start a download with only a
     * context and a product.
     */
    public static void downloadPublication(Context context, final Product productToDownload) {
        DownloadTask downloadTask = new DownloadTask(context, productToDownload) {
            @Override
            protected void onPreExecute() {
                // Assigns the context and product fields again on the UI thread before the
                // background work runs.
                mContext = context;
                downloadedProduct = productToDownload;
            }

            @Override
            protected void onPostExecute(Long downloadTime) {
                // A null time skips the speed report. Map removal and the list refresh happen
                // either way, so the product can be downloaded again and its entry redrawn.
                if (downloadTime != null) {
                    new DownloadSpeedReportingTask(mContext, downloadId, downloadTime, error_code).execute();
                }
                downloadTasks.remove(downloadedProduct.getIdentifier());
                if (KioskActivity.adapter != null) {
                    KioskActivity.adapter.notifyDataSetChanged();
                }
            }

        };
        // Registering before executeOnExecutor makes isBusyDownloading true as soon as this
        // returns, because a PENDING task counts as busy. THREAD_POOL_EXECUTOR lets several
        // products download in parallel instead of queuing behind other AsyncTasks.
        downloadTasks.put(productToDownload.getIdentifier(), downloadTask);
        downloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }


    @Override
    public void onPurchasedFinished(Purchase purchase, Product p) {
        // start downloading the new product
        LocalyticsHelper.tagEvent("PurchasedIssue", p.getIdentifier());
        TMLog.i(getClass(), callingActivity.getString(R.string.purchasefinishedfor) + p.title);
        Toast.makeText(callingActivity, callingActivity.getString(R.string.purchasefinishedfor) + p.title, Toast.LENGTH_SHORT).show();
        // The download starts right after the purchase, without a further selection by the user.
        downloadPublication(KioskActivity.mKioskActivity, p);
    }


    @Override
    public void onPurchasedFailed(IabResult result) {
    }

    @Override
    public void onAlreadyPurchased(Product p) {
        // A product the store reports as owned is downloaded without a new purchase.
        downloadPublication(KioskActivity.mKioskActivity, p);
    }

    @Override
    public void onPurchasedFinished(Purchase purchase, Subscription subscription) {
        // A subscription purchase only logs and shows a confirmation; no product download starts
        // here.
        TMLog.i(getClass(), callingActivity.getString(R.string.subscriptionisbought, subscription.getName()));
        Toast.makeText(callingActivity, callingActivity.getString(R.string.subscriptionisbought, subscription.getName()), Toast.LENGTH_SHORT).show();
    }

}
