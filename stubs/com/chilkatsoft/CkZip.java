// Stand-in for Chilkat's CkZip: no unlock code is accepted; the zip work is handed on to zip4j.
package com.chilkatsoft;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.io.inputstream.ZipInputStream;
import net.lingala.zip4j.model.FileHeader;

import java.io.File;
import java.util.List;

/**
 * Wraps a zip4j ZipFile, keeping the last error text and the decrypt password, which is set on the
 * zip before each read.
 */
public class CkZip {
	private ZipFile zip;
	private String decryptPassword;
	private CkZipProgress progress;
	private String lastError = "";

	/**
	 * Fails for every code in this stub, whereas Chilkat accepts any string to begin its trial;
	 * nothing else here checks whether it was called.
	 */
	public boolean UnlockComponent(String unlockCode) {
		lastError = "UnlockComponent: the unlock code is not valid.";
		return false;
	}

	public String lastErrorText() {
		return lastError;
	}

	public boolean OpenZip(String path) {
		ZipFile z = new ZipFile(path);
		if (!new File(path).isFile() || !z.isValidZipFile()) {
			lastError = "OpenZip: not a readable zip file: " + path;
			return false;
		}
		zip = z;
		lastError = "";
		return true;
	}

	public void CloseZip() {
		try {
			if (zip != null) zip.close();
		} catch (Exception e) {
			lastError = "CloseZip: " + e;
		}
		zip = null;
	}

	public boolean get_PasswordProtect() {
		try {
			return zip != null && zip.isEncrypted();
		} catch (Exception e) {
			lastError = "PasswordProtect: " + e;
			return false;
		}
	}

	public void put_DecryptPassword(String password) {
		decryptPassword = password;
	}

	public void put_EventCallbackObject(CkZipProgress callback) {
		progress = callback;
	}

	public int get_NumEntries() {
		try {
			return zip == null ? 0 : zip.getFileHeaders().size();
		} catch (Exception e) {
			lastError = "NumEntries: " + e;
			return 0;
		}
	}

	public CkZipEntry GetEntryByIndex(int index) {
		try {
			List<FileHeader> headers = zip.getFileHeaders();
			return index < 0 || index >= headers.size() ? null : new CkZipEntry(headers.get(index).getFileName());
		} catch (Exception e) {
			lastError = "GetEntryByIndex: " + e;
			return null;
		}
	}

	// Opens the first encrypted entry with the decrypt password.
	public boolean VerifyPassword() {
		try {
			applyPassword();
			for (FileHeader h : zip.getFileHeaders()) {
				if (!h.isEncrypted() || h.isDirectory()) continue;
				try (ZipInputStream in = zip.getInputStream(h)) {
					in.read();
				}
				break;
			}
			return true;
		} catch (Exception e) {
			lastError = "VerifyPassword: " + e;
			return false;
		}
	}

	// Extracts every entry under dir (overwriting), reporting percent done by bytes; returns the number of files, or -1.
	public int Unzip(String dir) {
		try {
			applyPassword();
			List<FileHeader> headers = zip.getFileHeaders();
			long total = 0, done = 0;
			for (FileHeader h : headers) total += h.getUncompressedSize();
			int files = 0, reported = -1;
			for (FileHeader h : headers) {
				zip.extractFile(h, dir);
				if (!h.isDirectory()) files++;
				done += h.getUncompressedSize();
				int pct = total == 0 ? 100 : (int) (done * 100 / total);
				if (progress != null && pct != reported) {
					reported = pct;
					if (progress.PercentDone(pct)) {
						lastError = "Unzip: aborted by the callback";
						return -1;
					}
				}
			}
			return files;
		} catch (Exception e) {
			lastError = "Unzip: " + e;
			return -1;
		}
	}

	private void applyPassword() {
		zip.setPassword(decryptPassword == null ? null : decryptPassword.toCharArray());
	}
}
