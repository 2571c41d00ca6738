package com.allalin.androidreader.util;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Unique view ids for views made in code.
 */
public class ViewUtil {

    private static final AtomicInteger nextGeneratedId = new AtomicInteger(1);

    // As View.generateViewId (API 17): ids stay below the 0x00FFFFFF range of aapt ids.
    public static int getNextViewId() {
        for (;;) {
            final int result = nextGeneratedId.get();
            int newValue = result + 1;
            if (newValue > 0x00FFFFFF) {
                newValue = 1;
            }
            // If another thread took this value first, the loop retries, so no two callers get the
            // same id. After 0x00FFFFFF the ids start again at 1.
            if (nextGeneratedId.compareAndSet(result, newValue)) {
                return result;
            }
        }
    }
}
