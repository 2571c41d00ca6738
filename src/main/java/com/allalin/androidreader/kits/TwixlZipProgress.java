package com.allalin.androidreader.kits;

import com.chilkatsoft.CkZipProgress;

/**
 * Progress callback for TwixlZip; callers override PercentDone to follow the unzip and abort it.
 */
public class TwixlZipProgress extends CkZipProgress {
}
