package com.allalin.androidreader;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.widget.ProgressBar;

import com.allalin.androidreader.extra.ActivityLauncher;
import com.allalin.androidreader.extra.TMLog;
import com.allalin.androidreader.tasks.UnzipTask;
import com.allalin.androidreader.topbar.BookmarkHandler;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

public class LandingActivity extends Activity {

	private UnzipTask unzipper;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		TMLog.ed(getClass(), "onCreate");

		ReaderApplication.setWidthHeight(this);

		PublicationStatus pubStatus = checkIfDownloadIsNeeded();

		TMLog.i(getClass(), "Publication status: " + pubStatus);

		if (pubStatus == PublicationStatus.doLoad) {
			ActivityLauncher.launchSingleIssue(this);
		} else if (pubStatus == PublicationStatus.doLoadCombinedBuild) {
			ActivityLauncher.launchMagazineIssue(this);
		} else {
			showCopyLayout();

			if (pubStatus == PublicationStatus.obbNotFound) {

				final File obbDir = FileLocator.getObbDir(this);

				// On this one platform level the OBB directory may exist but be unreadable until a
				// reboot, so the user gets a restart hint instead of the path.
				if (Build.VERSION.SDK_INT == Build.VERSION_CODES.M) {
					ActivityLauncher.launchError(this, "Please restart your device and relaunch the app.");
				} else {
					ActivityLauncher.launchError(this, "Unable to find an  file.\n" + obbDir.getAbsolutePath());
				}
			} else {
				// Reached for doUnzip and doNothing; with doNothing the finish file exists, so the
				// task is created but not executed.
				BookmarkHandler.update_found = true;
				createUnzipTask();
				File finishfile = FileLocator.getPathForUrl("finishfile", this, 0, 0, 0, false);

				// An AsyncTask can run only once, so it is skipped while running and also once the
				// finish file shows the copy already completed.
				if (ReaderApplication.initTask != null
						&& ReaderApplication.initTask.getStatus() != AsyncTask.Status.RUNNING
						&& !finishfile.exists()) {
					ReaderApplication.initTask.execute(this);
				}
			}
		}
	}

	private void showCopyLayout() {
		TMLog.ed(getClass(), "showCopyLayout");

		setContentView(R.layout.landinglayout);
		ProgressBar bar = (ProgressBar) findViewById(R.id.copybar);
	}

	private PublicationStatus checkIfDownloadIsNeeded() {
		TMLog.ed(getClass(), "checkIfDownloadIsNeeded");

		//Check if folder "magazine" exists:
		boolean magazinefolder = false;

		try {
			String[] assets = getResources().getAssets().list("");
			for (String s : assets) {
				// The check ignores case; a bundled magazine folder bypasses all OBB and finish
				// file checks.
				if (s.equalsIgnoreCase("magazine")) {
					magazinefolder = true;
				}
			}
		} catch (IOException e1) {
			TMLog.e(getClass(), e1);
		}
		if (magazinefolder) {
			TMLog.i(getClass(), "Found magazine folder in assets, loading test/amazon build");
			return PublicationStatus.doLoadCombinedBuild;
		}
		else
		{
			TMLog.i(getClass(), "No magazine in assets folder, checking OBB files");
		}

		String obb_filename = getObbFilenameByList();
		File obbFile = new File(FileLocator.getObbDir(this), obb_filename);

		File finishFile = FileLocator.getPathForUrl("finishfile", this, 0, 0, 0, false);

		TMLog.i(getClass(), "Checking for finish file: " + finishFile);

		// The finish file and a BUSY status mark an unzip in progress. With no unzip started in this
		// process they were left by one that was killed mid-copy, so they are cleared and it runs again.
		if (ReaderApplication.initTask == null) {
			finishFile.delete();
			ReaderApplication.globalprefs.edit().remove(ReaderApplication.COPYSTATUS).commit();
		}

		// A finish file means an unzip is running, so neither a newer OBB nor a missing
		// publication is checked.
		if (finishFile != null && finishFile.exists()) {
			TMLog.i(getClass(), "Found finish file, returning doNothing");
			return PublicationStatus.doNothing;
		}

		// Try to load publication xml
		if (publicationNotFound()) {
			// An empty name means no valid OBB was found; new File(dir, "") resolves to the
			// directory itself, so exists() alone would not catch it.
			if (obbFile.exists() && !obb_filename.equalsIgnoreCase("")) {
				TMLog.i(getClass(), "Unzip OBB file");
				return PublicationStatus.doUnzip;
			} else {
				TMLog.i(getClass(), "OBB file not found");
				return PublicationStatus.obbNotFound;
			}
		} else if (updatedObbFile(obb_filename)) {
			TMLog.i(getClass(), "Unzip updated OBB file");
			return PublicationStatus.doUnzip;
		} else {
			TMLog.i(getClass(), "Load the publication");
			return PublicationStatus.doLoad;
		}
	}

	private boolean publicationNotFound() {
		TMLog.ed(getClass(), "publicationNotFound");

		List<File> possibleFiles = new ArrayList<>();

		// The publication counts as present if any one of the candidate XML files exists.
		for (String xml : Constants.publicationXmls) {
			possibleFiles.add(FileLocator.getPathForUrl(xml, this, 0, 0, 0, false));
		}

		for (File possibleFile : possibleFiles) {
			if (possibleFile != null && possibleFile.exists()) {
				return false;
			}
		}

		return true;
	}

	private boolean updatedObbFile(String obbFilename) {
		TMLog.ed(getClass(), "updatedObbFile");

		// Check if there is a newer main.<version>.<package>.obb
		int obbVersion = 0;
		String[] obbFilenameParts = obbFilename.split("\\.");

		boolean updated = false;

		if (obbFilename.equals("") || obbFilenameParts.length < 2) {
			updated = false;
		} else {
			// obbFilename comes from getObbFilenameByList, so it is either empty (excluded above)
			// or "main.<n>.<package>.obb", whose second part is always an integer; parseInt can
			// only throw here if n overflows int.
			obbVersion = Integer.parseInt(obbFilenameParts[1]);
			int unzipped_version = getUnzippedVersion(false);

			// Only a strictly larger number triggers a re-unzip. With no .version file the
			// unzipped version is -1, so any OBB counts as newer, e.g. main.3 against nothing
			// gives 3 > -1.
			if (obbVersion > unzipped_version) {
				updated = true;
			}
		}

		return updated;

	}

	/**
	 * Create unzipTask, but give by reference an activity, it can fail if
	 * obb-file is not present.
	 */
	private void createUnzipTask() {
		TMLog.ed(getClass(), "createUnzipTask");
		// The task does no work in the background; it only carries the activity to onPostExecute,
		// so the unzip starts on the UI thread after one round trip through the executor.
		ReaderApplication.initTask = new AsyncTask<LandingActivity, Void, Void>(){

			LandingActivity activity;

			@Override
			protected Void doInBackground(LandingActivity... params) {
				activity = params[0];
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				unzipObbFile(getObbFilenameByList(), FileLocator.getObbDir(activity), FileLocator.getRootPathForSaving(activity), activity);
			}

		};
	}

	private void unzipObbFile(final String fileName, final File obbDir, final File destinationPath, final LandingActivity activity) {
		TMLog.ed(getClass(), "unzipObbFile");

		unzipper = new UnzipTask(fileName, obbDir, destinationPath, activity);
		unzipper.addObserver(new Observer() {

			@Override
			public void update(Observable observable, Object data) {
				// Runs when the unzip ends. The status is written FINISHED before the version
				// marker is rewritten (only after a successful unzip) and the issue is launched.
				unzipper = null;

				SharedPreferences globalprefs = ReaderApplication.globalprefs;
				SharedPreferences.Editor edit = globalprefs.edit();

				edit.putString(ReaderApplication.COPYSTATUS, ReaderApplication.CopyState.FINISHED.toString());
				edit.commit();

				if (Boolean.TRUE.equals(data)) {
					removeVersionsAndSaveLatest(fileName, destinationPath);
				}
				ActivityLauncher.launchSingleIssue(activity);
			}
		});

		SharedPreferences globalprefs = ReaderApplication.globalprefs;
		SharedPreferences.Editor edit = globalprefs.edit();
		String copyStatus = globalprefs.getString(ReaderApplication.COPYSTATUS, "");

		// COPYSTATUS guards against a second unzip: if it is still BUSY the unzip is not started
		// again. A BUSY left by a run that died before the observer fired is cleared on the next
		// launch (checkIfDownloadIsNeeded).
		if (!copyStatus.equals(ReaderApplication.CopyState.BUSY.toString())) {
			edit.putString(ReaderApplication.COPYSTATUS, ReaderApplication.CopyState.BUSY.toString());
			edit.commit();

			unzipper.unzip();
		}
	}

	/*
	 * Extract version from obb-name, remove old .version files and save the
	 * latest version
	 */
	private void removeVersionsAndSaveLatest(String fileName, File destinationPath) {
		TMLog.ed(getClass(), "removeVersionsAndSaveLatest");

		// Passing true deletes every existing .version file, so exactly one marker remains after
		// the new one is written.
		getUnzippedVersion(true);

		String[] version = fileName.split("\\.");

		// Needs at least three parts so version[1] is the number in "main.<n>.<package>.obb"; the
		// marker is named "<n>.version", e.g. "5.version".
		if (version.length > 2) {
			File versionFile = new File(destinationPath, version[1] + ".version");
			try {
				versionFile.createNewFile();
			} catch (IOException e) {
				// Not urgent enough
			}
		}
	}

	public int getUnzippedVersion(boolean remove) {
		int unzippedVersion = -1;
		TMLog.ed(getClass(), "getUnzippedVersion");

		// Assumes the publication folder exists; list() returns null otherwise and the loop below
		// would throw.
		File publicationFolder = FileLocator.getPublicationpath(this);
		String[] publication_folder_files = publicationFolder.list();

		for (String file : publication_folder_files) {
			if (file.endsWith(".version")) {
				if (remove) {
					File old_version = new File(publicationFolder, file);
					old_version.delete();
				} else {
					try {
						String[] versions_string = file.split("\\.");
						// Only names of exactly "<n>.version" count. The first parsable one found
						// is returned, in whatever order list() gives; a non-numeric one stops the
						// search and yields -1.
						if (versions_string.length == 2) {
							return Integer.parseInt(versions_string[0]);
						}
					} catch (NumberFormatException nfe) {
						// Not urgent, if thrown simply do not
						// return
						break;
					}
				}
			}
		}
		return unzippedVersion;
	}

	private String getObbFilenameByList() {
		TMLog.ed(getClass(), "getObbFilenameByList");

		String filename = "";
		int biggest_version = -1;

		File obb_root = FileLocator.getObbDir(this);
		TMLog.i(getClass(), "OBB root folder: " + obb_root);

		if (!obb_root.exists()) {
			TMLog.i(getClass(), "OBB folder doesn't exist");
			return filename;
		}

		TMLog.i(getClass(), "Listing OBB files in: " + obb_root);
		File[] obb_files = obb_root.listFiles();

		if (obb_files == null || obb_files.length == 0) {
			TMLog.i(getClass(), "No OBB files were found in: " + obb_root);
			return filename;
		}

		for (File file : obb_files) {
			TMLog.i(getClass(), "Checking OBB file: " + file);
			String[] file_parts = file.getName().split("\\.");

			if (isValidObbFile(file_parts)) {
				TMLog.i(getClass(), "OBB version: " + file_parts[1]);
				int obb_version = Integer.parseInt(file_parts[1]);

				if (obb_version > biggest_version) {
					biggest_version = obb_version;
				}
			}
		}

		if (biggest_version != -1) {
			// The name is rebuilt from the highest version found rather than taken from a listed
			// file, e.g. versions 2 and 7 give "main.7.<package>.obb".
			filename = "main." + biggest_version + "." + getPackageName() + ".obb";
			TMLog.i(getClass(), "Found OBB file: " + filename);
		}

		return filename;
	}

	private boolean isValidObbFile(String[] file_parts) {
		TMLog.ed(getClass(), "isValidObbFile");

		// Four parts is the minimum: "main", version, at least one package segment, "obb".
		if (file_parts.length < 4) {
			return false;
		}

		if (!file_parts[0].equals("main")) {
			return false;
		}

		if (!isInteger(file_parts[1])) {
			return false;
		}

		String packagename = "";
		// Rejoins every part between the version and the extension with dots, so a package
		// "com.a.b" split from "main.4.com.a.b.obb" is restored before comparison.
		for (int i = 2; i < file_parts.length - 1; i++) {
			packagename += i == file_parts.length - 2 ? file_parts[i] : file_parts[i] + ".";
		}
		if (!getPackageName().equals(packagename)) {
			return false;
		}

		if (!file_parts[file_parts.length - 1].equals("obb")) {
			return false;
		}

		return true;
	}

	public static boolean isInteger(String s) {
		boolean isInt = false;
		try {
			Integer.parseInt(s);
			isInt = true;
		} catch (NumberFormatException e) {
		}
		return isInt;
	}

	enum PublicationStatus {
		doUnzip, obbNotFound, doLoad, doNothing, doLoadCombinedBuild
	}

}
