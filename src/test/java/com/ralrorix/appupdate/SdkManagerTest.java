/*
 * Exercises SdkManager under Robolectric against a local HTTP server that serves a JSON update
 * descriptor. Each test sets the served body through serve, then calls init, which waits until the
 * SdkManager callback fills result. It then checks the parsed settings, the DownloadManager
 * requests recorded by the shadow, or the install intent started when a download completes. Each
 * test gets a fresh server and mounted external storage.
 */
package com.ralrorix.appupdate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SdkManagerTest {

	/**
	 * MIME type expected on both the download request and the install intent.
	 */
	private static final String APK = "application/vnd.android.package-archive";
	private HttpServer server;
	private Activity act;
	private String result;
	/**
	 * Written by the test thread and read on the server's handler thread.
	 */
	private volatile byte[] body;

	@Before
	public void setUp() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		act = Robolectric.buildActivity(Activity.class).setup().get();
		// Port 0 lets the system pick a free port, which url() reads back.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/update", ex -> {
			ex.sendResponseHeaders(200, body.length);
			ex.getResponseBody().write(body);
			ex.close();
		});
		server.start();
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	/** 服务器返回的 JSON：versioncode 为当前版本号加 delta */
	private String serve(int delta, String apkurl, boolean enable) {
		// Serves ads as used and push as unused; the status checks expect 1 and 0 for them and -1
		// for an unlisted name.
		body = ("{\"sdks\":[{\"name\":\"ads\",\"use\":true},{\"name\":\"push\",\"use\":false}],\"versioncode\":"
				+ (SdkManager.packageCode(act) + delta) + ",\"url\":\"" + apkurl + "\",\"enbleautoupdate\":" + enable + "}")
				.getBytes(StandardCharsets.UTF_8);
		return url("/update");
	}

	private String url(String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	private String init(String url, boolean autoupdate) throws Exception {
		result = null;
		SdkManager.init(act, url, autoupdate, (code, hasNewVersion) -> result = code + " " + hasNewVersion);
		// Polls up to 500 times at 10 ms, about 5 seconds, idling the main looper each round so
		// work posted there can run.
		for (int i = 0; i < 500 && result == null; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		Thread.sleep(300); // 自动更新在回调之后进行
		return result;
	}

	private ShadowDownloadManager downloads() {
		return shadowOf((DownloadManager) act.getSystemService(Context.DOWNLOAD_SERVICE));
	}

	@Test
	public void initReadsServedSettings() throws Exception {
		assertEquals("200 true", init(serve(1, "http://localhost/app.apk", true), false));
		assertTrue(SdkManager.isHasNewVersion());
		assertEquals("http://localhost/app.apk", SdkManager.getApkUrl());
		assertEquals(1, SdkManager.getSdkStatus("ads"));
		assertEquals(0, SdkManager.getSdkStatus("push"));
		assertEquals(-1, SdkManager.getSdkStatus("maps"));
		// Delta 0 serves the installed version code, so no new version is reported and nothing is
		// enqueued despite autoupdate.
		assertEquals("200 false", init(serve(0, "http://localhost/app.apk", true), true));
		assertEquals(0, downloads().getRequestCount());
	}

	@Test
	public void initReportsFailedFetch() throws Exception {
		// No context is registered for /none, so the fetch fails and the callback gets code -1.
		assertEquals("-1 false", init(url("/none"), true));
	}

	@Test
	public void autoUpdateDownloadsNewApk() throws Exception {
		int code = SdkManager.packageCode(act) + 5;
		init(serve(5, "http://localhost/app.apk", true), true);
		assertEquals(1, downloads().getRequestCount());
		ShadowDownloadManager.ShadowRequest req = shadowOf(downloads().getRequest(0));
		assertEquals("http://localhost/app.apk", req.getUri().toString());
		assertEquals(act.getExternalFilesDir(null) + "/v" + code + ".apk", req.getDestination().getPath());
		assertEquals("应用更新", req.getTitle());
		assertEquals(APK, req.getMimeType());
	}

	@Test
	public void noDownloadWithoutAutoUpdateOrUrl() throws Exception {
		// Each call lacks one condition: the autoupdate argument, the served enable flag, or an
		// APK URL.
		init(serve(1, "http://localhost/app.apk", true), false);
		init(serve(1, "http://localhost/app.apk", false), true);
		init(serve(1, "", true), true);
		assertEquals(0, downloads().getRequestCount());
	}

	@Test
	public void downloadCompleteInstallsApk() throws Exception {
		int code = SdkManager.packageCode(act) + 7;
		init(serve(7, "http://localhost/app.apk", true), true);
		// Carries no download id, so it must not start an install.
		act.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)); // 别的下载
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowOf(act.getApplication()).getNextStartedActivity());
		// Id 0 is taken to be the id of the one request the shadow recorded.
		Intent done = new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0L);
		act.sendBroadcast(done);
		shadowOf(Looper.getMainLooper()).idle();
		Intent install = shadowOf(act.getApplication()).getNextStartedActivity();
		// A repeated completion for the same id must start nothing further.
		act.sendBroadcast(done);
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowOf(act.getApplication()).getNextStartedActivity());
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		// The APK is exposed as a content URI under the fileprovider authority, with read
		// permission granted.
		assertTrue(install.getData().toString().matches("content://com\\.ralrorix\\.appupdate\\.fileprovider/.*/v" + code + "\\.apk"));
		assertEquals(APK, install.getType());
		assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
	}
}
