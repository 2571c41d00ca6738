/*
 * Maps relative publication paths to files under the app's external files directory, inside the
 * folder that ReaderApplication.subPath names. getPathForUrl builds the candidate path and
 * locateFoundFilePath picks a plain, @2x or @3x variant of it. rootFolder, the lookup map and
 * subPath are static and shared; reset clears all three. removeUnusedDirsAndFiles deletes a folder
 * left directly on external storage.
 */
package com.allalin.androidreader;

import android.app.Activity;
import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;

import com.allalin.androidreader.extra.TMLog;
import com.allalin.androidreader.model.Publication;
import com.allalin.androidreader.util.VersionUtil;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.FilenameUtils;

public class FileLocator {

    /**
     * Folder of the PDFs, relative to the publication root.
     */
    private static final String PDF_FOLDER = "external/pdf/";
    /**
     * Reassigned on every lookup that misses the map, and set to null by reset.
     */
    public static File rootFolder;
    private static File externalStorageFolder = Environment.getExternalStorageDirectory();
    private static Map<String, File> map = new HashMap<>();

    private static Activity getCurrentActivity() {
        return ReaderApplication.readeractivity;
    }

    /**
     * getExternalFilesDir returns null when shared storage is unavailable.
     */
    public static File getRootPathForSaving(Activity activity) {
        return activity.getExternalFilesDir(null);
    }

    public static File getPublicationpath(Activity activity) {
        return getPathForUrl("", activity, 0, 0, 0, false);
    }

    /**
     * A null context gives null, and an empty subPath gives the root itself; subPath "pub/a" gives
     * <root>/pub/a.
     */
    public static File getAppStoragePath(Context activity, String subPath) {
        File file = null;
        if (activity != null) {
            file = activity.getExternalFilesDir(null);
            if (!TextUtils.isEmpty(subPath)) {
                file = new File(file, subPath);
            }
        }
        return file;
    }

    /**
     * The key joins the url with the package, subPath, page, sizes, flag and build, so the same
     * url under two subPaths gets two keys. With a null context the key is the url alone.
     */
    public static File getPathForUrl(String url, Context activity, int page, int articlewidth, int articleheight, boolean staticIntermediate) {
        TMLog.ed(FileLocator.class, "getPathForUrl: " + url);

        String cacheKey = url;
        if (activity != null) {
            cacheKey += "_" + activity.getPackageName() + "_" + ReaderApplication.subPath + "_" + page + "_" + articlewidth + "_" + articleheight + "_" + staticIntermediate + "_" + VersionUtil.getTwixlPublisherBuild();
        }


        File returnFile;
        if (map.get(cacheKey) != null) {
            returnFile = map.get(cacheKey);
        } else {
            // Side effect: every miss updates the shared rootFolder.
            rootFolder = getAppStoragePath(activity, ReaderApplication.subPath);
            final File foundFilePath = new File(rootFolder, url);
            returnFile = locateFoundFilePath(foundFilePath);
        }
        return returnFile;
    }

    /**
     * Chooses the folder by app type, preview apps using a different name, and deletes it only if
     * it exists.
     */
    public static void removeUnusedDirsAndFiles() {
        TMLog.ed(FileLocator.class, "removeUnusedDirsAndFiles");
        File oldAppSpecificFolder;
        if (ReaderApplication.appType == Publication.Type.preview) {
            oldAppSpecificFolder = new File(externalStorageFolder + File.separator + "viewerapp");
        } else {
            oldAppSpecificFolder = new File(externalStorageFolder + File.separator + "twixl_magazines");
        }
        if (oldAppSpecificFolder.exists()) {
            deleteRecursive(oldAppSpecificFolder);
        }
    }

    /**
     * Deletes children first so each directory is empty when it is deleted. listFiles is null for
     * plain files, and failed deletes are ignored.
     */
    private static void deleteRecursive(File fileOrDirectory) {
        File[] children = fileOrDirectory.listFiles();
        if (fileOrDirectory.isDirectory() && children != null)
            for (File child : children) {
                deleteRecursive(child);
            }

        fileOrDirectory.delete();
    }

    public static File locateFoundFilePath(File file) {
        File foundPath = null;
        if (file != null && file.getParentFile() != null) {
            String folder = file.getParentFile().getAbsolutePath();
            String filename = FilenameUtils.getBaseName(file.getAbsolutePath());
            String fileExtension = FilenameUtils.getExtension(file.getAbsolutePath());
            filename = filename.replace("@3x", "").replace("@2x", "");
            File proposed3x = new File(folder, filename + "@3x." + fileExtension);
            File proposed2x = new File(folder, filename + "@2x." + fileExtension);
            File nativepath = new File(folder, filename + "." + fileExtension);
            foundPath = nativepath;

            if (!foundPath.exists()) {
                if (proposed2x.exists()) {
                    foundPath = proposed2x;
                } else if (proposed3x.exists()) {
                    foundPath = proposed3x;
                } else {
                    foundPath = file;
                }
            }
        }
        return foundPath;
    }

    public static File getObbDir(Activity activity) {
        TMLog.ed(FileLocator.class, "getObbDir");
        return activity.getObbDir();
    }

    /**
     * Uses ReaderApplication.readeractivity as the context, so it depends on that field being set.
     */
    public static File getPdfPath() {
        TMLog.ed(FileLocator.class, "getPdfPath");
        return getPathForUrl(PDF_FOLDER, getCurrentActivity(), 0, 0, 0, false);
    }

    /**
     * After this, lookups resolve at the app root until subPath is set again.
     */
    public static void reset() {
        TMLog.ed(FileLocator.class, "reset");
        rootFolder = null;
        ReaderApplication.subPath = "";
        map.clear();
    }

    /**
     * Drops any query, so "issue.pdf?x=1" becomes "issue.pdf". Page 999 keeps this key apart from
     * page-0 lookups of the same path.
     */
    public static File getpathForPdf(String pdfFileName) {
        TMLog.ed(FileLocator.class, "getpathForPdf");
        if (pdfFileName.indexOf("?") != -1) {
            String[] nameWithoutKey = pdfFileName.split("\\?");
            pdfFileName = nameWithoutKey[0];
        }
        return getPathForUrl(PDF_FOLDER + pdfFileName, getCurrentActivity(), 999, 0, 0, false);
    }
}
