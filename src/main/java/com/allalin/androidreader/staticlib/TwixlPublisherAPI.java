/*
 * Lets outside code add a view to the reader's interactive container or close the reader activity,
 * working through static members of ReaderApplication.
 */
package com.allalin.androidreader.staticlib;

import android.view.View;
import android.widget.RelativeLayout;

import com.allalin.androidreader.ReaderApplication;
import com.allalin.androidreader.extra.TMLog;

public class TwixlPublisherAPI {

    public static final String VERSION = "5.2.4";
    public static final String BUILD = "26358";

    /**
     * The view's layout params must be RelativeLayout.LayoutParams. The top margin is shifted by
     * page position times screen height, e.g. page 2 at height 1000 adds 2000. Nothing is added
     * when the container is null.
     */
    public static void addCustomView(View customview) {
        TMLog.ed(TwixlPublisherAPI.class, "addCustomView");
        RelativeLayout rl = ReaderApplication.readeractivity.getInteractiveContainer();
        if (rl != null) {
            RelativeLayout.LayoutParams tmpparams = (RelativeLayout.LayoutParams) customview.getLayoutParams();
            // Shift the view down to the page that is currently shown
            tmpparams.topMargin = (int) (tmpparams.topMargin
                    + ReaderApplication.getCurrentPagePosition() * ReaderApplication.height);

            rl.addView(customview);
        }
    }

    /**
     * The reset runs before finish, so state is cleared even when no reader activity is open.
     */
    public static void stopPublication(boolean doReset) {
        TMLog.ed(TwixlPublisherAPI.class, "stopPublication");
        if (doReset) {
            ReaderApplication.reset();
        }
        if (ReaderApplication.readeractivity != null) {
            ReaderApplication.readeractivity.finish();
        }
    }
}
