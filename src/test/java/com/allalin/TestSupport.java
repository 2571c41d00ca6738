package com.allalin;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.android.vending.billing.BillingServiceStandIn;

import org.apache.commons.io.FileUtils;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import static org.robolectric.Shadows.shadowOf;

/** Test helper: the host's part (a device with external storage, a Wi-Fi network, Play billing) and the app's inputs. */
public final class TestSupport {

	private TestSupport() {
	}

	/** External storage with an OBB folder and a connected Wi-Fi network, as a phone has. */
	public static Application device() {
		ShadowEnvironment.addExternalDir("sdcard");
		Application app = RuntimeEnvironment.getApplication();
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
		ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
		shadowOf(cm).clearAllNetworks();
		shadowOf(cm).addNetwork(ShadowNetwork.newInstance(ConnectivityManager.TYPE_WIFI), wifi);
		shadowOf(cm).setActiveNetworkInfo(wifi);
		return app;
	}

	/** The device's Play billing service: the stand-in, bound where the billing helper looks for it. */
	public static BillingServiceStandIn billing(Application app) {
		BillingServiceStandIn service = new BillingServiceStandIn();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName("com.android.vending", BillingServiceStandIn.class.getName()), service);
		return service;
	}

	/** A test resource folder, e.g. "publications/sample". */
	public static File resource(String path) {
		return new File("src/test/resources", path).getAbsoluteFile();
	}

	/** Copies a folder of test data to a fresh temporary folder (so a run never writes into src/test). */
	public static File copyOf(String path) throws IOException {
		File copy = Files.createTempDirectory("app-test").toFile();
		FileUtils.copyDirectory(resource(path), copy);
		return copy;
	}

	/** Places a publication folder where the single-issue reader looks for it (the app's external files). */
	public static void placePublication(Application app, String path) throws IOException {
		FileUtils.copyDirectory(resource(path), app.getExternalFilesDir(null));
	}

	/** Starts the given launcher activity of the manifest, as the home screen does. */
	public static Activity launch(Application app, String name) {
		return StartApp.launch(app, name);
	}
}
