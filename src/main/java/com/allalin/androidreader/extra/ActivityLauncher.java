/*
 * Turns reader types, URLs and files into Intents and starts the matching screen: the reader
 * activity, the phone dialer, share and mail choosers, a browser, the in-app PDF viewer or the
 * error screen. Most methods log their name through TMLog.ed before acting. The three
 * launchPdfViewer overloads all end in the private Uri version, which passes the PDF's path and
 * file name as extras. Only launchMail and the private PDF launcher catch
 * ActivityNotFoundException; the other direct startActivity calls do not.
 */
package com.allalin.androidreader.extra;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.MailTo;
import android.net.Uri;
import android.widget.Toast;

import com.allalin.androidreader.ErrorActivity;
import com.allalin.androidreader.TwixlReaderAndroidActivity;
import com.allalin.androidreader.UIBase.webview.UIWebview;
import com.allalin.androidreader.pdf.PdfActivity;
import com.allalin.androidreader.util.DeviceUtil;
import com.allalin.androidreader.util.MailToUtil;

import java.io.File;

public class ActivityLauncher {

    public static void launchMagazineIssue(Activity activity) {
        TMLog.ed(ActivityLauncher.class, "launchMagazineIssue");
        ActivityLauncher.launchByType(activity, "magazine");
    }

    public static void launchSingleIssue(Activity activity) {
        TMLog.ed(ActivityLauncher.class, "launchSingleIssue");
        ActivityLauncher.launchByType(activity, "single");
    }

    /**
     * Does nothing, not even logging, on devices without telephony.
     */
    public static void launchCall(Context c, String url) {
        if (DeviceUtil.isTelephonyEnabled(c)) {
            TMLog.ed(ActivityLauncher.class, "launchCall");
            // Every "callto" in the URL becomes "tel", so "callto:123" turns into "tel:123".
            // ACTION_DIAL only fills in the dialer and does not place the call.
            Uri uri = Uri.parse(url.replaceAll("callto", "tel"));
            c.startActivity(new Intent(Intent.ACTION_DIAL, uri));
        }

    }

    /**
     * NEW_TASK together with CLEAR_TASK drops the current task, so the reader becomes its only
     * activity. NO_ANIMATION and overridePendingTransition(0, 0) both suppress the switch
     * animation.
     */
    private static void launchByType(Activity activity, String type) {
        TMLog.ed(ActivityLauncher.class, "launchByType");
        Intent readerIntent = new Intent(activity, TwixlReaderAndroidActivity.class);
        readerIntent.putExtra("appType", type);
        readerIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        activity.startActivity(readerIntent);
        activity.overridePendingTransition(0, 0);
    }

    public static void launchShare(Context c, String title, Uri uri, String replaced_text) {
        TMLog.ed(ActivityLauncher.class, "launchShare");
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_TEXT, replaced_text);
        if (uri != null) {
            sendIntent.putExtra(Intent.EXTRA_STREAM, uri);
        }
        sendIntent.setType("*/*");
        c.startActivity(Intent.createChooser(sendIntent, title));
    }

    public static void launchMail(Context c, String url) {
        TMLog.ed(ActivityLauncher.class, "launchMail");
        // A link that is not mailto is only logged, and nothing is launched.
        if (!MailTo.isMailTo(url)) {
            TMLog.e(ActivityLauncher.class, "Invalid mailto link: " + url);
        } else {
            MailToUtil parsedUri = MailToUtil.parse(url);
            Intent i = new Intent(Intent.ACTION_SEND);
            i.setType("message/rfc822");
            // Only one To address is passed, and CC is added only when it is non-empty.
            i.putExtra(Intent.EXTRA_EMAIL, new String[]{parsedUri.getTo()});
            String cc = parsedUri.getCc();
            if (!(cc == null || cc.isEmpty())) {
                i.putExtra(Intent.EXTRA_CC, new String[]{parsedUri.getCc()});
            }
            i.putExtra(Intent.EXTRA_SUBJECT, parsedUri.getSubject());
            i.putExtra(Intent.EXTRA_TEXT, parsedUri.getBody());
            try {
                // The chooser has an empty title; if no app can handle mail, the failure is logged
                // rather than thrown.
                c.startActivity(Intent.createChooser(i, ""));
            } catch (ActivityNotFoundException ex) {
                TMLog.e(ActivityLauncher.class, ex);
            }
        }


    }

    public static void launchBrowser(Context context, String url) {
        TMLog.ed(ActivityLauncher.class, "launchBrowser");
        Uri uri = Uri.parse(url);
        Uri.Builder uriBuilder = uri.buildUpon();

        // The query is rebuilt from scratch so that the external-browser marker can be left out.
        uriBuilder.clearQuery();

        for (String key : uri.getQueryParameterNames()) {
            // Drops the parameter whose name matches, ignoring case, the part of
            // EXTERNAL_BROWSER_STRING before its first "=". getQueryParameter returns only the
            // first value, so a repeated key such as ?a=1&a=2 comes out as ?a=1.
            if (!key.equalsIgnoreCase(UIWebview.EXTERNAL_BROWSER_STRING.split("=")[0])) {
                uriBuilder.appendQueryParameter(key, uri.getQueryParameter(key));
            }
        }

        Intent browserIntent = new Intent(Intent.ACTION_VIEW, uriBuilder.build());
        context.startActivity(browserIntent);
    }

    public static void launchPdfViewer(TwixlReaderAndroidActivity activity, File pdfFile) {
        TMLog.ed(ActivityLauncher.class, "launchPdfViewer");
        // A null file is ignored. Parsing the file's path string gives a Uri whose path is that
        // file path.
        if (pdfFile != null) {
            launchPdfViewer(activity, Uri.parse(pdfFile.toString()));
        }

    }

    public static void launchPdfViewer(TwixlReaderAndroidActivity activity, String url) {
        TMLog.ed(ActivityLauncher.class, "launchPdfViewer");
        // The URL is first mapped through TMFile.getPdfviewUrl and then parsed.
        launchPdfViewer(activity, Uri.parse(TMFile.getPdfviewUrl(url)));

    }

    private static void launchPdfViewer(TwixlReaderAndroidActivity activity, Uri uri) {
        TMLog.ed(ActivityLauncher.class, "launchPdfViewer");
        try {
            Intent intent = new Intent(activity, PdfActivity.class);
            // The viewer gets the Uri's path, its last segment as the display name, and an empty
            // password.
            intent.putExtra("path", uri.getPath());
            intent.putExtra("pdfName", uri.getLastPathSegment());
            intent.putExtra("pdfPassword", "");
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // Shown only if PdfActivity cannot be resolved.
            Toast.makeText(activity, "No PDF Viewer Installed", Toast.LENGTH_LONG).show();
        }
    }

    public static void launchError(Activity activity, String errorMessage) {
        TMLog.ed(ActivityLauncher.class, "launchError");
        ErrorActivity.start(activity, errorMessage);
    }
}
