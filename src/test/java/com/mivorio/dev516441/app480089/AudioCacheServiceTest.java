/*
 * Robolectric tests of AudioCacheService against a local RadioServer, checking the cache map, item
 * states, files on disk and ERROR broadcasts. No thread runs the worker services (loader, saver,
 * downloader) that the service starts; runNext takes each from the started-service queue, checks
 * its class and calls onHandleIntent directly, so a test must consume them in the order they were
 * started.
 */
package com.mivorio.dev516441.app480089;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import radioserver.RadioServer;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
	private static final String INDEX = "audio_cache.dat";
	private static final String PLAY = "com.mivorio.dev516441.app480089.audio.action.PLAY";
	private RadioServer server;
	private String base;
	private Application app;
	private ShadowApplication shadowApp;
	private ServiceController<AudioCacheService> controller;
	private AudioCacheService service;
	/**
	 * JUnit builds a fresh instance per test method, so this list never carries errors from one
	 * test into another.
	 */
	private final List<Intent> errors = new ArrayList<>();
	private final BroadcastReceiver errorReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			errors.add(intent);
		}
	};

	@Before
	public void setUp() throws Exception {
		server = RadioServer.start(0);
		base = "http://localhost:" + server.port();
		app = RuntimeEnvironment.getApplication();
		shadowApp = shadowOf(app);
		// Resetting the static entry for INDEX here and in tearDown keeps one test's cache out of
		// the next.
		AudioCacheService.putCache(INDEX, null);
		// AsyncTasks run inline on the calling thread, so their results exist when the call
		// returns.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		IntentFilter filter = new IntentFilter(AudioCacheService.BROADCAST_ERROR);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(errorReceiver, filter);
		// As a station does on binding: select the shared index (not there yet)
		controller = Robolectric.buildService(AudioCacheService.class).create();
		service = controller.get();
		service.selectFile(INDEX);
		// Consumes the AudioCacheLoader the setup started; otherwise each test's first runNext
		// would meet the loader instead of its expected service.
		runNext(AudioCacheLoader.class);
	}

	@After
	public void tearDown() {
		controller.destroy();
		LocalBroadcastManager.getInstance(app).unregisterReceiver(errorReceiver);
		server.stop();
		AudioCacheService.putCache(INDEX, null);
	}

	@Test
	public void downloadsAndPlaysThenDeletes() throws Exception {
		String url = base + "/Radio106308/show.mp3";
		Intent play = new Intent(PLAY).setClassName(app, "com.mivorio.dev516441.app480089.AudioService");
		// The PendingIntent targets AudioService with the PLAY action; the next assertion expects
		// the service to have fired it after the download.
		download(url, PendingIntent.getService(app, 1, play, PendingIntent.FLAG_IMMUTABLE));
		assertEquals(PLAY, shadowApp.getNextStartedService().getAction());
		AudioCacheMap cache = AudioCacheService.getCache(INDEX);
		assertTrue(cache.isStored(url));
		assertEquals(CacheItem.CacheState.DOWNLOADED, service.getItem(url).state);
		File file = new File(cache.getFilePath(url));
		// The stored file must hold exactly 20 × 417 = 8,340 bytes.
		assertEquals(20 * 417, file.length());
		assertEquals(file.getPath(), service.getFilePath(service.getItem(url).fileName));

		service.onStartCommand(new Intent(AudioCacheService.ACTION_DELETE)
				.putExtra(AudioCacheService.EXTRA_FROM_URI, url), 0, 2);
		// Idling the main looper runs the work the delete posted there before the checks.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(file.exists());
		assertFalse(service.isStored(url));
		// After deletion the URL is still known to the service, but back in READY state.
		assertEquals(CacheItem.CacheState.READY, service.getItem(url).state);
	}

	@Test
	public void savesIndexAndLoadsItBack() throws Exception {
		String url = base + "/Radio106701/show.mp3";
		download(url, null);
		String path = service.getFilePath(url);
		// The download also started a saver; running it must write the INDEX file into the app's
		// files directory.
		runNext(AudioCacheSaver.class);
		assertTrue(app.getFileStreamPath(INDEX).exists());

		// A new service instance selects the index and reads it back
		controller.destroy();
		// Clearing the static entry means the new instance can only find the URL by reading the
		// saved file.
		AudioCacheService.putCache(INDEX, null);
		controller = Robolectric.buildService(AudioCacheService.class).create();
		service = controller.get();
		service.selectFile(INDEX);
		runNext(AudioCacheLoader.class);
		assertTrue(service.isStored(url));
		assertEquals(path, service.getFilePath(url));
		assertEquals(CacheItem.CacheState.DOWNLOADED, service.getItem(url).state);
	}

	@Test
	public void refusedDownloadEndsInError() throws Exception {
		String url = base + "/Radio106308/missing.mp3";
		download(url, null);
		// The test server answers 404 for this path, and the error message must be "HTTP 404: "
		// followed by the URL.
		assertEquals(CacheItem.CacheState.ERROR, service.getItem(url).state);
		assertFalse(service.isStored(url));
		String message = errors.get(errors.size() - 1).getStringExtra(AudioCacheService.EXTRA_ERROR_MESSAGE);
		assertEquals("HTTP 404: " + url, message);

		// refused again after the station switched to another cache file mid-download: the download still ends
		runNext(AudioCacheSaver.class);
		int reported = errors.size();
		service.onStartCommand(new Intent(AudioCacheService.ACTION_DOWNLOAD).putExtra(AudioCacheService.EXTRA_FROM_URI, url), 0, 2);
		assertTrue(service.isPending(url));
		// Switching to another cache file before the downloader runs must still let the download
		// end and report exactly one more error.
		service.selectFile("other_cache.dat");
		runNext(FileDownloader.class);
		assertFalse(service.isPending(url));
		assertEquals(reported + 1, errors.size());
	}

	private void download(String url, PendingIntent autoPlay) throws Exception {
		service.onStartCommand(new Intent(AudioCacheService.ACTION_DOWNLOAD)
				.putExtra(AudioCacheService.EXTRA_FROM_URI, url)
				.putExtra("com.mivorio.dev516441.app480089.extra.AUTOPLAY", autoPlay != null)
				.putExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT, autoPlay), 0, 1);
		runNext(FileDownloader.class);
	}

	// Runs the next service the code started, as its worker thread would
	private void runNext(Class<? extends IntentService> cls) throws Exception {
		Intent intent = shadowApp.getNextStartedService();
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		ServiceController<? extends IntentService> worker = Robolectric.buildService(cls, intent).create();
		// onHandleIntent is protected, so it is reached by reflection with setAccessible.
		Method onHandleIntent = cls.getDeclaredMethod("onHandleIntent", Intent.class);
		onHandleIntent.setAccessible(true);
		onHandleIntent.invoke(worker.get(), intent);
		worker.destroy();
		// Idling the main looper delivers what the worker posted back, such as local broadcasts,
		// before the caller asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
