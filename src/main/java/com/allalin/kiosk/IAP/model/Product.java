/*
 * Holds one kiosk publication's catalogue data, filled from a server JSON object or through
 * setters, and maps it onto a folder layout under the kiosk root: a hidden folder named "." plus
 * the identifier, holding publication/, thumbnails/ and publication_<identifier>.zip. Installed
 * versions are recorded as empty marker files named "<version>.version" in publication/ or
 * thumbnails/. getDownloadedVersion reads these markers back, and hasUpdate compares them against
 * the server version. The path getters only build File objects, so createAllFolders must run
 * before anything is written there.
 */
package com.allalin.kiosk.IAP.model;

import com.allalin.kiosk.IAP.util.KioskUtil;
import com.allalin.kiosk.KioskLocation;
import com.allalin.kiosk.analytics.LocalyticsHelper;

import java.io.File;
import java.io.Serializable;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class Product implements Serializable {

    private static final long serialVersionUID = -1116598610956795893L;

    public int getCoverWidthPx() {
        return coverWidthPx;
    }

    public int getCoverHeightPx() {
        return coverHeightPx;
    }

    public enum Status {
        UNPURCHASED,
        PURCHASED,
        INSTALLED,
        NOT_FOUND
    }

    /**
     * Used by getFormattedDate, which locks on it because SimpleDateFormat keeps mutable state and
     * is not safe for concurrent use. The pattern gives a two-digit day, the full month name and a
     * four-digit year in the default locale.
     */
    private final SimpleDateFormat simpleDateFormat;

    {
        simpleDateFormat = new SimpleDateFormat("dd MMMM yyyy");
    }

    public String description;
    public String identifier;
    public String title;
    public String tagline;
    public String fileSize;
    public String fileType;
    public String price;
    public String version;
    public String version_metadata;
    public String publish_date;
    public int coverWidthPx;
    public int coverHeightPx;
    public String isFeatured;
    public String contentData;
    public boolean usesCustomStorage;

    /**
     * The JSON constructor does not set this, so it stays null until setStatus is called.
     */
    public Status status;

    /**
     * Set from "is_free". readBuyDownloadItem uses it to send a product straight to download
     * without a purchase.
     */
    boolean free;

    public Product() {

    }

    /**
     * Reads each field with the strict getters, so a missing or mistyped key throws JSONException.
     * The exception is printed, and the fields from that key onward keep their defaults (null, 0,
     * false). This includes price, which becomes "" only when every key was read.
     */
    public Product(JSONObject item) {
        try {
            fileSize = item.getString("formatted_file_size");
            fileType = item.getString("file_type");
            title = item.getString("title");
            tagline = item.getString("tagline");
            description = item.getString("description");
            identifier = item.getString("identifier");
            free = item.getBoolean("is_free");
            version = item.getString("version");
            version_metadata = item.getString("version_metadata");
            publish_date = item.getString("publish_date");
            isFeatured = item.getString("is_featured");
            usesCustomStorage = item.getBoolean("uses_custom_storage");
            contentData = item.getString("content_data");
            coverWidthPx = item.getInt("cover_width_px");
            coverHeightPx = item.getInt("cover_height_px");
            // Price is not part of the catalogue JSON. DownloadHandler treats "" as no price, so a
            // paid item is reported unavailable until setPrice fills it.
            price = "";

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public String getIdentifier() {
        return identifier;
    }

    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTagline() {
        // An empty tagline falls back to the formatted publish date. A null tagline is returned as
        // null and does not trigger the fallback.
        if (tagline != null && tagline.isEmpty()) {
            return getFormattedDate();
        }
        return tagline;
    }

    public void setTagline(String tagline) {
        this.tagline = tagline;
    }

    public String getFileSize() {
        return fileSize;
    }

    public void setFileSize(String fileSize) {
        this.fileSize = fileSize;
    }

    public String getFileType() {
        return fileType;
    }

    public void setFileType(String fileType) {
        this.fileType = fileType;
    }

    public Status getStatus() {
        return status;
    }

    public void setStatus(Status status) {
        this.status = status;
    }

    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public boolean isFree() {
        return free;
    }

    public void setFree(boolean free) {
        this.free = free;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getPublish_date() {
        return publish_date;
    }

    public String getFormattedDate() {
        synchronized (simpleDateFormat) {
            // publish_date holds seconds, and multiplying by 1000 gives milliseconds: "90" becomes
            // 90000. A null or non-numeric value makes Long.parseLong throw NumberFormatException.
            long timestampmilliseconds = Long.parseLong(getPublish_date()) * 1000;
            Timestamp stamp = new Timestamp(timestampmilliseconds);
            Date date = new Date(stamp.getTime());
            return simpleDateFormat.format(date);
        }
    }

    public void setPublish_date(String publish_date) {
        this.publish_date = publish_date;
    }

    public String getVersionMetadata() {
        return version_metadata;
    }

    public void setVersion_metadata(String version_metadata) {
        this.version_metadata = version_metadata;
    }

    public File getPath() {
        return new File(KioskLocation.getKioskRootFolder() + "/." + identifier + "/publication/");
    }

    public File getThumbnailPath() {
        return new File(KioskLocation.getKioskRootFolder() + "/." + identifier + "/thumbnails/");
    }

    public File getZipFilePath() {
        return new File(KioskLocation.getKioskRootFolder() + "/." + identifier + "/publication_" + identifier + ".zip");
    }

    public boolean hasDownloadBusyFile() {
        // A file named downloadfile inside publication/ marks a download as busy. Because it lives
        // on disk, it is still seen when the in-memory task map has no entry.
        File downloadbusyfile = new File(getPath().toString() + "/downloadfile");
        return downloadbusyfile.exists();
    }

    /**
     * Returns the zip's modification time in milliseconds, or -1 when the zip does not exist.
     * Creating the product folder is a side effect of every call.
     */
    public long zipfileLastModified() {
        File productFolder = new File(KioskLocation.getKioskRootFolder() + "/." + identifier + "/");
        productFolder.mkdirs();
        File zipfile = new File(productFolder.toString() + "/publication_" + identifier + ".zip");
        if (zipfile.exists()) {
            return zipfile.lastModified();
        }
        return -1;
    }

    /**
     * Works like zipfileLastModified but checks publication/publication.pdf.
     */
    public long pdffileLastModified() {
        File productFolder = new File(KioskLocation.getKioskRootFolder() + "/." + identifier + "/");
        productFolder.mkdirs();
        File pdffile = new File(productFolder.toString() + "/publication/publication.pdf");
        if (pdffile.exists()) {
            return pdffile.lastModified();
        }
        return -1;
    }

    public boolean downloaded() {
        boolean downloaded = true;
        File[] folder_list = getPath().listFiles();
        if (folder_list == null || folder_list.length == 0) {
            downloaded = false;
        } else {
            downloaded = false;
            for (File file : folder_list) {
                // && binds tighter than ||, so this matches publication*.xml or exactly
                // publication.pdf. One such file is enough; an empty or missing folder counts as
                // not downloaded.
                if (file.getName().startsWith("publication") && file.getName().endsWith(".xml") || file.getName().equals("publication.pdf")) {
                    downloaded = true;
                    break;
                }
            }
        }
        return downloaded;
    }


    /**
     * Takes the first name containing ".version" in publication/ (true) or thumbnails/ (false) and
     * returns the part before it. Returns "" when the folder is missing or holds no marker.
     */
    public String getDownloadedVersion(boolean isPublication) {
        File[] allthumbs_and_versionfile;
        if (isPublication) {
            allthumbs_and_versionfile = getPath().listFiles();
        } else {
            allthumbs_and_versionfile = getThumbnailPath().listFiles();
        }
        if (allthumbs_and_versionfile == null) {
            return "";
        }
        for (File file : allthumbs_and_versionfile) {
            if (file.getName().contains(".version")) {
                // split takes a regex, so "." matches any character: "1.2.version" gives ["1.2"].
                // A file named exactly ".version" splits into empty strings only, and Java drops
                // trailing empties, which leaves length 0.
                String[] tmp = file.getName().split(".version");
                if (tmp.length == 0) {
                    return "";
                }
                return tmp[0];
            }
        }


        return "";
    }

    /**
     * Renames each marker in thumbnails/ to the current version_metadata. For example, 2.version
     * becomes 3.version when version_metadata is "3".
     */
    public void updateThumbnailVersionNumber() {
        File[] allthumbs_and_versionfile = getThumbnailPath().listFiles();
        for (File file : allthumbs_and_versionfile) {
            if (file.getName().contains(".version")) {
                File renamefile = new File(getThumbnailPath(), version_metadata + ".version");
                file.renameTo(renamefile);
            }
        }
    }

    public String getDownloadedPublicationVersion() {
        return getDownloadedVersion(true);
    }

    public String getDownloadedThumbnailsVersion() {
        return getDownloadedVersion(false);
    }

    public File getCoverImageFile() {
        // Returns null, not a File, until cover.png exists, so callers must check before loading
        // it.
        File gridimagefile = new File(getThumbnailPath(), "cover.png");
        if (!gridimagefile.exists()) {
            gridimagefile = null;
        }
        return gridimagefile;
    }

    public File getImageUrl() {
        return getCoverImageFile();
    }

    /**
     * Thumbnails and their marker survive this, so the cover stays available after an update
     * deletes the publication.
     */
    public void delete() {
        LocalyticsHelper.tagEvent("DeletedIssue", getIdentifier());
        KioskUtil.deleteRecursive(getPath());
        File zippath = getZipFilePath();
        if (zippath.exists()) {
            zippath.delete();
        }
    }

    public void createAllFolders() {
        File root = new File(KioskLocation.getKioskRootFolder() + "/");
        root.mkdir();
        File visibleFolder = new File(root + "/" + identifier);
        File hiddenFolder = new File(root + "/." + identifier);
        // A folder under the plain identifier is renamed to the dot-prefixed name so its contents
        // are kept; otherwise the hidden folder is created. mkdir creates only one level, so the
        // root's parent must already exist.
        if (visibleFolder.exists()) {
            visibleFolder.renameTo(hiddenFolder);
        } else {
            hiddenFolder.mkdir();
        }
        File pathtothumbnail = new File(hiddenFolder + "/thumbnails");
        pathtothumbnail.mkdir();
        File pathtopublication = new File(hiddenFolder + "/publication");
        pathtopublication.mkdir();

    }

    /**
     * Compares the server version to the publication marker. Server "3" against 2.version gives
     * true, and with no marker the comparison is against "", so any non-empty version counts as an
     * update.
     */
    public boolean hasUpdate() {
        return !getVersion().equals(getDownloadedPublicationVersion());
    }

}
