/*
 * Drives AudioCacheService against a loopback HttpServer and runs by hand the helper
 * IntentServices it starts: FileDownloader, AudioCacheLoader and AudioCacheSaver. It watches their
 * outcomes through local broadcasts. Each test calls a service method, takes the started intent
 * from Robolectric's queue with started() and runs it. It then waits with await() for the
 * broadcast that reports the outcome before checking the cache item, the file and the paths. The
 * /long.mp3 route holds part of its body back on a latch so a download can be cancelled partway
 * through.
 */
package net.mivorio.dev528355.app520497;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
	/**
	 * These prefixes must match the action and extra names the app itself uses, or no broadcast
	 * will match.
	 */
	private static final String EXTRA = "net.mivorio.dev528355.app520497.extra.";
	private static final String CACHE = "net.mivorio.dev528355.app520497.AudioCache.broadcast.";
	private static final String PROGRESS = "net.mivorio.dev528355.app520497.FileDownloader.broadcast.PROGRESS";

	/**
	 * Filled with the repeating pattern 0..255, so the byte comparison catches reordered or
	 * shifted data, not just a wrong length.
	 */
	private final byte[] track = new byte[5000];
	/**
	 * 3 MB of zeros; its size, larger than the 2 MB sent first, is all that matters.
	 */
	private final byte[] longTrack = new byte[3 * 1024 * 1024];
	private final CountDownLatch resumeLongTrack = new CountDownLatch(1);
	/**
	 * Written on the server's handler thread and read on the test thread, hence volatile.
	 */
	private volatile String acceptHeader;
	private HttpServer server;
	private String base;
	private Application app;
	private AudioCacheService service;
	/**
	 * Iteration works on a snapshot, so a broadcast added while await() scans the list does not
	 * break the scan.
	 */
	private final List<Intent> received = new CopyOnWriteArrayList<>();

	@Before
	public void setUp() throws IOException {
		for (int i = 0; i < track.length; i++)
			track[i] = (byte) i;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/track.mp3", exchange -> {
			// Records the Accept header the download sent, so a test can check what the cache
			// service asks for.
			acceptHeader = exchange.getRequestHeaders().getFirst("Accept");
			send(exchange, "audio/mpeg", track, track.length, null);
		});
		// Same bytes as /track.mp3 but sent as an HTML type, so the refused-type path is taken
		// even though the name ends in .mp3.
		server.createContext("/page.mp3", exchange -> send(exchange, "text/html; charset=utf-8", track, track.length, null));
		// Sends the first 2 MB, then holds the rest back until the test lets it go.
		server.createContext("/long.mp3", exchange -> send(exchange, "audio/mpeg", longTrack, 2 * 1024 * 1024, resumeLongTrack));
		// The default executor runs handlers on the single dispatcher thread. A pool keeps the
		// held /long.mp3 response from blocking other requests such as the cancel test's later
		// ones.
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();

		app = RuntimeEnvironment.getApplication();
		IntentFilter filter = new IntentFilter(PROGRESS);
		for (String action : new String[] {"DOWNLOADED", "DELETED", "ERROR", "SAVED", "LOADED"})
			filter.addAction(CACHE + action);
		// An intent carrying a category matches only a filter that lists it, so DEFAULT is added
		// in case the app's broadcasts carry it.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				received.add(intent);
			}
		}, filter);
		// Only onCreate runs; the service is used through direct method calls and is never bound.
		service = Robolectric.buildService(AudioCacheService.class).create().get();
	}

	@After
	public void tearDown() {
		// Releases a /long.mp3 handler that may still be waiting, so its thread finishes instead
		// of holding the server for up to 10 seconds.
		resumeLongTrack.countDown();
		server.stop(0);
	}

	private static void send(HttpExchange exchange, String type, byte[] body, int first, CountDownLatch resume) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		// The full length is announced even when only part is sent at first, so the client knows
		// the total from the start.
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body, 0, first);
			out.flush();
			if (resume != null) {
				try {
					// After 10 seconds without a release the rest is sent anyway, so a forgotten
					// latch cannot hang the handler.
					resume.await(10, TimeUnit.SECONDS);
				} catch (InterruptedException ex) {
					return;
				}
			}
			out.write(body, first, body.length - first);
		} catch (IOException ex) {
			// the client went away
		}
	}

	/** The intent the code last started for the given service class. */
	private Intent started(Class<?> serviceClass) {
		Intent intent;
		// Intents for other services ahead of the match are consumed and lost. A test therefore
		// calls this once for each start it expects, in order.
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			if (intent.getComponent().getClassName().equals(serviceClass.getName()))
				return intent;
		}
		throw new AssertionError("not started: " + serviceClass.getSimpleName());
	}

	private Intent await(String action) throws InterruptedException {
		// Polls every 10 ms for up to 10 seconds and idles the main looper on each pass, so
		// broadcasts posted from other threads get delivered.
		for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(10)) {
			shadowOf(Looper.getMainLooper()).idle();
			for (Intent intent : received) {
				// Returns the first matching intent ever received, so a test that awaits the same
				// action twice must clear the list in between.
				if (action.equals(intent.getAction()))
					return intent;
			}
		}
		throw new AssertionError("no broadcast " + action);
	}

	/** Downloads the URL through the cache service and its FileDownloader. */
	private void download(String url) {
		assertTrue(service.download(url, false, false, null));
		// handleIntent runs onHandleIntent synchronously on the test thread, so the download has
		// finished when this returns.
		Robolectric.buildIntentService(FileDownloader.class, started(FileDownloader.class)).create().handleIntent();
		// Delivers the broadcasts that the download queued on the main looper.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void downloadLandsInCacheDirectoryWithProgressAndDownloadedBroadcast() throws Exception {
		String url = base + "/track.mp3";
		download(url);

		Intent progress = await(PROGRESS);
		// The 5000-byte body arrives in one piece, so the first progress report already equals the
		// total.
		assertEquals(track.length, progress.getLongExtra(EXTRA + "PROGRESS_BYTES", 0));
		assertEquals(track.length, progress.getLongExtra(EXTRA + "TOTAL_BYTES", 0));
		Intent downloaded = await(CACHE + "DOWNLOADED");
		assertEquals(url, downloaded.getStringExtra(EXTRA + "FROM_URI"));
		File file = new File(downloaded.getStringExtra(EXTRA + "TO_PATH"));
		assertEquals(new File(service.getCacheDirectory()), file.getParentFile());
		assertArrayEquals(track, Files.readAllBytes(file.toPath()));
		// The cache service asks the server for any audio type.
		assertEquals("audio/*", acceptHeader);
		assertEquals(CacheItem.CacheState.DOWNLOADED, service.getCacheItem(url).state);
		assertTrue(service.isReady(url));
		assertEquals(file.getAbsolutePath(), service.getLocalPath(url));
	}

	@Test
	public void refusedMimeTypeAndUnreachableAddressReportErrors() throws Exception {
		String page = base + "/page.mp3";
		download(page);
		Intent error = await(CACHE + "ERROR");
		// The error's FILE extra carries the refused content type; the whole extra is used as the
		// assertion message.
		assertTrue(error.getStringExtra(EXTRA + "FILE"), error.getStringExtra(EXTRA + "FILE").contains("text/html"));
		assertEquals(CacheItem.CacheState.ERROR, service.getCacheItem(page).state);
		// The refused download leaves no file at the path the cache would have used.
		assertFalse(new File(service.getLocalPath(page)).exists());

		// Cleared so the next await cannot return the first failure's ERROR.
		received.clear();
		int closedPort;
		// The socket is bound only long enough to learn a free port; once it closes, nothing
		// listens there and the connection is refused.
		try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			closedPort = socket.getLocalPort();
		}
		String unreachable = "http://127.0.0.1:" + closedPort + "/track.mp3";
		download(unreachable);
		assertNotNull(await(CACHE + "ERROR"));
		assertEquals(CacheItem.CacheState.ERROR, service.getCacheItem(unreachable).state);
	}

	@Test
	public void cancelStopsDownload() throws Exception {
		String url = base + "/long.mp3";
		assertTrue(service.download(url, false, false, null));
		// Built without an intent, because the download is queued through onStartCommand below to
		// run on the service's worker thread.
		IntentServiceController<FileDownloader> controller = Robolectric.buildIntentService(FileDownloader.class).create();
		FileDownloader downloader = controller.get();
		// The download runs on the service's own thread, so the CANCEL intent queues behind it.
		downloader.onStartCommand(started(FileDownloader.class), 0, 1);
		// Reads IntentService's own field for its worker looper, to get the thread that must be
		// joined later.
		Thread worker = ((Looper) ReflectionHelpers.getField(downloader, "mServiceLooper")).getThread();
		// The first progress report shows the first 2 MB has arrived and the worker is waiting on
		// the held rest.
		await(PROGRESS);

		// Cancelling starts a new FileDownloader intent, which is taken from the queue on the next
		// line.
		service.cancelDownload(url);
		downloader.onStartCommand(started(FileDownloader.class), 0, 2);
		// On a device stopSelf() destroys the service, whose looper then drops the queued CANCEL.
		assertTrue(shadowOf(downloader).isStoppedBySelf());
		// Destroying the service quits its looper, which is what drops the queued CANCEL.
		controller.destroy();
		// Releasing the rest of the body lets the worker's blocked read go on, so it can see the
		// cancel and end.
		resumeLongTrack.countDown();
		worker.join(10000);
		shadowOf(Looper.getMainLooper()).idle();

		assertFalse(worker.isAlive());
		// The cache item records the cancel, and no file or DOWNLOADED broadcast remains.
		assertEquals(CacheItem.CacheState.CANCELLED, service.getCacheItem(url).state);
		assertFalse(new File(service.getLocalPath(url)).exists());
		for (Intent intent : received)
			assertFalse(intent.getAction(), intent.getAction().equals(CACHE + "DOWNLOADED"));
	}

	@Test
	public void aCancelWithNoExtrasCancelsWithoutCrashing() {
		// No FROM_URI: cancel anything happening.
		Intent cancel = new Intent("net.mivorio.dev528355.app520497.FileDownloader.action.CANCEL", null, app, FileDownloader.class);
		IntentServiceController<FileDownloader> controller = Robolectric.buildIntentService(FileDownloader.class, cancel).create();
		// Goes through onStartCommand first, as a device would, then runs the same intent's
		// handler, which must also cope with the missing FROM_URI.
		controller.get().onStartCommand(cancel, 0, 1);
		assertTrue(shadowOf(controller.get()).isStoppedBySelf());
		controller.handleIntent();
	}

	@Test
	public void cacheMapIsSavedAndLoadedBack() throws Exception {
		String cacheFile = "test_cache.dat";
		String url = base + "/track.mp3";
		service.setCurrentFile(cacheFile);
		// setCurrentFile starts an AudioCacheLoader. Running it before the download finishes the
		// first load, so that load cannot overwrite the downloaded entry.
		Robolectric.buildIntentService(AudioCacheLoader.class, started(AudioCacheLoader.class)).create().handleIntent();
		download(url);
		await(CACHE + "DOWNLOADED");
		String path = service.getLocalPath(url);
		// The finished download saves the changed cache.
		Robolectric.buildIntentService(AudioCacheSaver.class, started(AudioCacheSaver.class)).create().handleIntent();
		assertEquals(cacheFile, await(CACHE + "SAVED").getStringExtra(EXTRA + "FILENAME"));

		AudioCacheService.registerCache(cacheFile, null);
		AudioCacheService other = Robolectric.buildService(AudioCacheService.class).create().get();
		other.setCurrentFile(cacheFile);
		// Until its own loader runs, the new service does not know the URL, so the later true can
		// only come from the saved file.
		assertFalse(other.isReady(url));
		Robolectric.buildIntentService(AudioCacheLoader.class, started(AudioCacheLoader.class)).create().handleIntent();
		assertEquals(cacheFile, await(CACHE + "LOADED").getStringExtra(EXTRA + "FILENAME"));
		assertTrue(other.isReady(url));
		assertEquals(CacheItem.CacheState.DOWNLOADED, other.getCacheItem(url).state);
		assertEquals(path, other.getLocalPath(url));
	}

	@Test
	public void deleteRemovesFileAndBroadcastsDeleted() throws Exception {
		String url = base + "/track.mp3";
		download(url);
		File file = new File(await(CACHE + "DOWNLOADED").getStringExtra(EXTRA + "TO_PATH"));
		assertTrue(file.exists());

		// deleteFile returns true at once, and the DELETED broadcast follows through the main
		// looper.
		assertTrue(service.deleteFile(url));
		Intent deleted = await(CACHE + "DELETED");
		assertEquals(url, deleted.getStringExtra(EXTRA + "FROM_URI"));
		assertFalse(file.exists());
		assertFalse(service.isReady(url));
	}
}
