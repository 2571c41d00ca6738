/*
 * Wraps the Chilkat CkZip component. The constructor unlocks it once and keeps the result in
 * success. Each forwarding method checks that flag, except put_DecryptPassword, which always
 * forwards.
 */
package com.allalin.androidreader.kits;

import com.chilkatsoft.CkZip;
import com.allalin.androidreader.extra.TMLog;

/**
 * Wraps CkZip so that every call becomes a no-op or returns false, null or -1 when unlocking failed.
 */
public class TwixlZip {
    private boolean success = false;
    private CkZip zip = new CkZip();
    
    static {
        // Runs when the class is initialised, before any instance's zip field is created, so the
        // native chilkat library is loaded before CkZip is used.
        System.loadLibrary("chilkat");
    }
    
    public TwixlZip() {
        success = zip.UnlockComponent("YOUR_CHILKAT_UNLOCK_CODE");
        if (!success) {
            TMLog.e(getClass(), zip.lastErrorText());
        }
    }
    
    public boolean OpenZip(String filename) {
        return success ? zip.OpenZip(filename) : false; 
    }
    
    public String lastErrorText() {
        return success ? zip.lastErrorText() : null;
    }
    
    public void put_EventCallbackObject(TwixlZipProgress o) {
        if (success) {
            zip.put_EventCallbackObject(o);
        }
    }
    
    public int Unzip(String dir) {
        return success ? zip.Unzip(dir) : -1;
    }
    
    public void CloseZip() {
        if (success) {
            zip.CloseZip();
        }
    }
    
    public void put_DecryptPassword(String s) {
        zip.put_DecryptPassword(s);
    }
    
    public boolean VerifyPassword() {
        return success ? zip.VerifyPassword() : false;
    }
}
