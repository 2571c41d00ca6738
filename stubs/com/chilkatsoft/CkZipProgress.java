// Stand-in for Chilkat's CkZipProgress: progress callback of CkZip.Unzip; returning true aborts.
package com.chilkatsoft;

public class CkZipProgress {
	public boolean PercentDone(int pctDone) {
		return false;
	}
}
