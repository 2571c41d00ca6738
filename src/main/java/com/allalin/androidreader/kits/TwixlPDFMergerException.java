/*
 * Checked exception with a message for merge input and start-up failures.
 */
package com.allalin.androidreader.kits;

public class TwixlPDFMergerException extends Exception {
    public TwixlPDFMergerException(String message) {
        super(message);
    }
}
