/*
 * Posts one download's timing and outcome to the server's log-purchase endpoint in the background,
 * using the values fixed at construction.
 */
package com.allalin.kiosk.IAP.tasks;

import android.content.Context;
import android.os.AsyncTask;

import com.github.kevinsawicki.http.HttpRequest;
import com.allalin.androidreader.extra.PlistProperties;
import com.allalin.androidreader.extra.TMLog;
import com.allalin.kiosk.IAP.util.ErrorCodes;
import com.allalin.kiosk.IAP.util.KioskUtil;

import java.util.HashMap;
import java.util.Map;

public class DownloadSpeedReportingTask  extends AsyncTask<Long, Void, Void> {

  private final Context context;
  private final Long downloadTime;
  protected final String downloadId;
  private final int errorCode;

  public DownloadSpeedReportingTask(Context context, String downloadId,
      Long downloadTime, int errorCode) {
    this.context = context;
    this.downloadId = downloadId;
    this.downloadTime = downloadTime;
    this.errorCode = errorCode;
  }

  @Override
  protected Void doInBackground(Long... elapsedTime) {
    String url = PlistProperties.getServerUrl() + "log-purchase";
    HttpRequest postRequest;
    try {
      postRequest = KioskUtil.postRequest(url);
      Map<String, String> nameValuePairs = new HashMap<String, String>();
      nameValuePairs.put("download_id", downloadId);
      nameValuePairs.put("elapsed", String.valueOf(downloadTime));
      // A zero error code is sent as an empty string; any other code is sent as its ErrorCodes
      // message.
      nameValuePairs.put("error", errorCode == 0 ? "" :
          ErrorCodes.getMessage(errorCode));
      TMLog.i(getClass(), "log-purchase" + nameValuePairs.toString());
      // code() makes the request run and waits for the status, which is then discarded. Failures
      // are only logged.
      postRequest.form(nameValuePairs).code();
    } catch (Exception e) {
      TMLog.e(getClass(), e);
    }
    return null;
  }

}
