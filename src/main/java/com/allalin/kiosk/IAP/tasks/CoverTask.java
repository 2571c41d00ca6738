/*
 * Downloads a product's detail cover image in the background and stores it as
 * thumbnails/cover.png. It then records the product's version_metadata as a .version marker in the
 * same folder. The caller must set mProduct and mContext before execute, because doInBackground
 * reads them directly. A non-OK response leaves the disk untouched, and any exception is printed
 * and swallowed.
 */
package com.allalin.kiosk.IAP.tasks;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.ProgressBar;

import com.github.kevinsawicki.http.HttpRequest;
import com.allalin.androidreader.extra.PlistProperties;
import com.allalin.androidreader.extra.TMLog;
import com.allalin.androidreader.util.DeviceUtil;
import com.allalin.kiosk.IAP.model.Product;
import com.allalin.kiosk.IAP.util.KioskUtil;
import com.allalin.kiosk.KioskLocation;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

public class CoverTask extends AsyncTask<Void, Integer, Void> {

    public final String TAG = CoverTask.class.getName();
    public Product mProduct;
    public Context mContext;
    public ProgressBar pb;

    @Override
    protected Void doInBackground(Void... params) {
        try {
            // The identifier is URL-encoded into the query string, while app and device details go
            // in the POST form body.
            String request = PlistProperties.getServerUrl() + "cover?id=" + getEncodedString(mProduct.identifier) + "&image_type=detail";
            HttpRequest postRequest = KioskUtil.postRequest(request);
            Map<String, String> nameValuePairs = new HashMap<String, String>();
            nameValuePairs.put("app_key", PlistProperties.getAppKey());
            nameValuePairs.put("uuid", DeviceUtil.getUUID(mContext));
            nameValuePairs.put("type", DeviceUtil.getDeviceType());
            nameValuePairs.put("device_model", DeviceUtil.getDeviceModel());
            nameValuePairs.put("supported_formats", "pdf,jpg");
            TMLog.i(getClass(), "cover: " + nameValuePairs.toString());
            postRequest.form(nameValuePairs);
            if (postRequest.ok()) {
                // This also turns a plain identifier folder into the hidden one before the
                // thumbnail path below is used.
                mProduct.createAllFolders();
                File pathtothumbnail = new File(KioskLocation.getKioskRootFolder() + "/." + mProduct.identifier + "/thumbnails/");
                pathtothumbnail.mkdirs();
                // The other cached thumbnail images are removed, so cover.png is the image left
                // for getCoverImageFile.
                File oldgridimagefile = new File(pathtothumbnail.toString() + "/cache_grid.png");
                if (oldgridimagefile.exists()) {
                    oldgridimagefile.delete();
                }
                File cachegridimagefile = new File(pathtothumbnail.toString() + "/cache_thumbnail.png");
                if (cachegridimagefile.exists()) {
                    cachegridimagefile.delete();
                }
                File thumbnailfile = new File(pathtothumbnail.toString() + "/thumbnail.PNG");
                if (thumbnailfile.exists()) {
                    thumbnailfile.delete();
                }
                String filepath = pathtothumbnail.toString() + "/cover.png";
                File newfile = new File(filepath);
                // receive streams the response body into the file. The marker changes only if that
                // succeeds, since an exception skips handleVersionNumber.
                newfile.createNewFile();
                postRequest.receive(newfile);
                handleVersionNumber();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Falls back to the unencoded string if UTF-8 is reported unsupported. The Java platform
     * requires UTF-8 support, so that branch does not run in practice.
     */
    private String getEncodedString(String s) {
        String urlpart = s;
        try {
            urlpart = URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
        }
        return urlpart;
    }

    /**
     * With no marker yet, an empty "<version_metadata>.version" file is created; otherwise the
     * existing marker is renamed. Either way, the thumbnails marker follows the current metadata
     * version.
     */
    private void handleVersionNumber() {
        if (mProduct.getDownloadedThumbnailsVersion().equals("")) {
            File versionfile = new File(mProduct.getThumbnailPath(), mProduct.getVersionMetadata() + ".version");
            try {
                versionfile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            mProduct.updateThumbnailVersionNumber();
        }
    }
}
