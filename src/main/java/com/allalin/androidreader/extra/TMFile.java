package com.allalin.androidreader.extra;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.allalin.androidreader.FileLocator;
import com.allalin.androidreader.ReaderApplication;
import com.allalin.androidreader.model.Publication;

import java.io.IOException;
import java.io.InputStream;

/**
 * Resolves publication resources: bundled magazine assets ("magazine/...") or files found by
 * FileLocator.
 */
public class TMFile {

    private static final String WEBRESOURCE = "webresource://";

    /**
     * "webresource://x.html?q" becomes a file: URL of WebResources/x.html?q in the publication;
     * any other URL is returned as it is.
     */
    public static String getWebviewUrl(String url) {
        TMLog.ed(TMFile.class, "getWebviewUrl");
        if (!url.startsWith(WEBRESOURCE)) {
            return url;
        }
        String path = "WebResources/" + url.substring(WEBRESOURCE.length());
        if (ReaderApplication.appType == Publication.Type.magazine) {
            return "file:///android_asset/magazine/" + path;
        }
        // Page 0, size 0 and false are passed to FileLocator, and the query part stays in the path
        // it receives.
        return "file://" + FileLocator.getPathForUrl(path, ReaderApplication.getAppContext(), 0, 0, 0, false).getAbsolutePath();
    }

    public static String getPdfviewUrl(String url) {
        TMLog.ed(TMFile.class, "getPdfviewUrl");
        return getWebviewUrl(url);
    }

    public static boolean fileExists(Context c, String relPath) {
        TMLog.ed(TMFile.class, "fileExists");
        if (ReaderApplication.appType == Publication.Type.magazine) {
            try {
                // Opening and closing the asset is the existence test; any IOException counts as
                // missing.
                c.getAssets().open("magazine/" + relPath).close();
                return true;
            } catch (IOException e) {
                return false;
            }
        }
        return FileLocator.getPathForUrl(relPath, c, 0, 0, 0, false).exists();
    }

    // Null when the image cannot be read.
    public static Drawable loadImage(String url, int page, int w, int h, boolean staticIntermediate) {
        TMLog.ed(TMFile.class, "loadImage");
        Context context = ReaderApplication.getAppContext();
        if (ReaderApplication.appType == Publication.Type.magazine) {
            try {
                InputStream in = context.getAssets().open("magazine/" + url);
                try {
                    // The return value is computed before the finally block closes the stream.
                    return Drawable.createFromStream(in, url);
                } finally {
                    in.close();
                }
            } catch (IOException e) {
                TMLog.e(TMFile.class, "Unable to load image " + url, e);
                return null;
            }
        }
        // Outside magazine builds, Drawable.createFromPath returns null when the file cannot be
        // decoded, and only this branch uses page, w, h and staticIntermediate.
        return Drawable.createFromPath(FileLocator.getPathForUrl(url, context, page, w, h, staticIntermediate).getAbsolutePath());
    }
}
