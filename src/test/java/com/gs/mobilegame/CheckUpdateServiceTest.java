/*
 * Drives CheckUpdateService end to end against a local HTTP server that answers from the files
 * map. Each test starts the service through HostExample, then polls the main looper until the
 * service stops itself, a dialog shows or an activity starts. Results are read from the status
 * events logged under the FREContext tag, the file written to external storage and the installer
 * intent. The tests treat 0.0.7 as the installed version.
 */
package com.gs.mobilegame;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;

import com.adobe.fre.FREContext;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class CheckUpdateServiceTest {

	/**
	 * "apk bytes " is 10 bytes, repeated 300 times to make 3000, so the 100 bytes cut.apk sends
	 * fall well short of its declared length.
	 */
	private static final byte[] APK = "apk bytes ".repeat(300).getBytes();

	private final Map<String, byte[]> files = new HashMap<>();
	private HttpServer server;
	private FREContext context;

	@Before
	public void setUp() throws Exception {
		// Port 0 lets the OS pick a free port, which url() reads back.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			// Unknown paths get a 404 with a "not found" body, which the gone.apk case needs.
			byte[] body = files.getOrDefault(path, "not found".getBytes());
			exchange.sendResponseHeaders(files.containsKey(path) ? 200 : 404, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		// Declares all 3000 bytes but writes only the first 100, so the download ends early.
		server.createContext("/cut.apk", exchange -> {
			exchange.sendResponseHeaders(200, APK.length);
			exchange.getResponseBody().write(APK, 0, 100);
			exchange.getResponseBody().flush();
			exchange.close();
		});
		// Closes without sending headers, so the client gets no answer at all.
		server.createContext("/dropped.apk", exchange -> exchange.close());
		server.start();
		files.put("/game.apk", APK);
		// A fresh extension and context, with init already called, for every test.
		context = HostExample.init(new ServiceExtension());
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	private String url(String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	private CheckUpdateService start(String url) {
		return HostExample.start(context, url);
	}

	private byte[] version(String verName, String apkName) {
		// For ("0.0.8", "game.apk") the downloadUrl is url("/game.apk"), and configVersion 12 is
		// what the getConfigVersion event reports.
		return ("{\"verName\":\"" + verName + "\",\"apkName\":\"" + apkName + "\",\"downloadUrl\":\"" + url("/" + apkName)
				+ "\",\"apkSize\":\"3KB\",\"configVersion\":\"12\"}").getBytes();
	}

	private CheckUpdateService checkUpdate(String verName, String apkName) {
		// Overwrites any earlier version.json, so loops can reuse the path.
		files.put("/version.json", version(verName, apkName));
		return start(url("/version.json"));
	}

	private static List<String> events() {
		// Each message is "code\tlevel", as dispatchStatusEventAsync logs it.
		return ShadowLog.getLogsForTag("FREContext").stream().map(log -> log.msg).collect(Collectors.toList());
	}

	private static Intent installer() throws InterruptedException {
		// Waits up to 30 s for an activity to start, then consumes its intent.
		assertTrue(HostExample.runUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null));
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	/**
	 * Tests that skip this expect the service to ask before downloading.
	 */
	private static void wifi() {
		ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
	}

	@Test
	public void checkUpdateStartsServiceWithUrl() {
		Intent intent = HostExample.checkUpdate(context, url("/version.json"));
		assertEquals(CheckUpdateService.class.getName(), intent.getComponent().getClassName());
		assertEquals(url("/version.json"), intent.getStringExtra("url"));
	}

	@Test
	public void newerVersionOnWifiIsDownloadedAndInstalled() throws Exception {
		wifi();
		checkUpdate("0.0.8", "game.apk");
		Intent installer = installer();
		assertTrue(events().containsAll(List.of("getConfigVersion\t12", "startUpdate\t", "progressNum\t100")));
		File apk = new File(Environment.getExternalStorageDirectory(), "game.apk");
		// The saved file must hold all 3000 bytes the server sent.
		assertArrayEquals(APK, Files.readAllBytes(apk.toPath()));
		assertEquals(Intent.ACTION_VIEW, installer.getAction());
		assertEquals(Uri.fromFile(apk), installer.getData());
		assertEquals("application/vnd.android.package-archive", installer.getType());
	}

	@Test
	public void sameVersionIsNoUpdate() throws Exception {
		CheckUpdateService service = checkUpdate("0.0.7", "game.apk");
		assertTrue(HostExample.runUntil(() -> shadowOf(service).isStoppedBySelf()));
		assertTrue(events().contains("noUpdate\tnoUpdate"));
	}

	@Test
	public void mobileDataAsksBeforeDownloading() throws Exception {
		checkUpdate("0.1.0", "game.apk");
		assertTrue(HostExample.runUntil(() -> ShadowDialog.getLatestDialog() != null));
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		String message = shadowOf(dialog).getMessage().toString();
		assertTrue(message, message.contains("0.0.7") && message.contains("0.1.0"));
		// Confirming must lead on to the same install as on Wi-Fi.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertEquals(Intent.ACTION_VIEW, installer().getAction());
	}

	@Test
	public void failuresAreReported() throws Exception {
		files.put("/broken.json", "not json".getBytes());
		files.put("/escaping.json", version("0.0.8", "../x.apk"));
		// Drops only the configVersion pair, leaving otherwise valid JSON.
		files.put("/partial.json", new String(version("0.0.8", "game.apk")).replace(",\"configVersion\":\"12\"", "").getBytes());
		// Cases: no URL, a body that isn't JSON, an apkName climbing out with "../", and a missing
		// field.
		for (String url : new String[] { null, url("/broken.json"), url("/escaping.json"), url("/partial.json") }) {
			// Cleared each round so an earlier updateFail can't satisfy a later case.
			ShadowLog.clear();
			CheckUpdateService service = start(url);
			assertTrue(url, HostExample.runUntil(() -> shadowOf(service).isStoppedBySelf()));
			assertTrue(url, events().contains("updateFail\tupdate fail"));
			assertNull(url, ShadowDialog.getLatestDialog());
		}
	}

	@Test
	public void failedDownloadsAreReportedAndNotInstalled() throws Exception {
		wifi();
		// Served, so missing/game.apk fails only because its local folder doesn't exist.
		files.put("/missing/game.apk", APK);
		// no folder to write to, an error status, a body cut short, no answer
		for (String apkName : new String[] { "missing/game.apk", "gone.apk", "cut.apk", "dropped.apk" }) {
			ShadowLog.clear();
			CheckUpdateService service = checkUpdate("0.0.8", apkName);
			assertTrue(apkName, HostExample.runUntil(() -> shadowOf(service).isStoppedBySelf()));
			assertTrue(apkName, events().contains("updateFail\tupdate fail"));
			assertNull(apkName, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		}
	}
}
