package com.allalin.kiosk.IAP.amazon;

import android.os.AsyncTask;

import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.UserDataResponse;
import com.allalin.androidreader.extra.TMLog;

/**
 * The GetUserIdAsyncTask obtains the Amazon user ID from getUserIdResponse
 * object.
 */
@Deprecated
public class GetUserIdAsyncTask_ extends AsyncTask<UserDataResponse, Void, Boolean> {
    private String TAG = GetUserIdAsyncTask_.class.getCanonicalName();

    @Override
    protected Boolean doInBackground(UserDataResponse... params) {
        // Only the first response is read; the task is always executed with exactly one.
        final UserDataResponse getUserIdResponse = params[0];
        Boolean b = false;
        // Verify the status of the getUserId request, and once confirmed it is
        // successful, store the user ID.
        if (getUserIdResponse
                .getRequestStatus() == UserDataResponse.RequestStatus.SUCCESSFUL) {
            // On any other status currentUser is left unchanged.
            AmazonObserver_.currentUser = getUserIdResponse.getUserData()
                    .getUserId();
            b = true;
        } else {
            TMLog.e(getClass(), "onGetUserIdResponse: Unable to get user ID.");
        }
        return b;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);
        // Purchase updates are requested only after a user id was stored. Passing false asks only
        // for changes since the last request, not the full history.
        if (result) {
            // Request the purchase updates for the current user
            PurchasingService.getPurchaseUpdates(false);
        }
    }
}
