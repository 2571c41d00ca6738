// Stand-in for Chilkat's CkZipEntry: one entry of an open zip.
package com.chilkatsoft;

public class CkZipEntry {
	private final String fileName;

	CkZipEntry(String fileName) {
		this.fileName = fileName;
	}

	public String fileName() {
		return fileName;
	}
}
