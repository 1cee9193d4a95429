package net.mivorio.dev528355.app520497;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The host's part under Robolectric, for the screens walk and the start command: MediaPlayer's
 * media info (every data source is a playable 2-second clip), a phone radio, the local media
 * server that res/values/tracks.xml names (localhost:8765: /audio/NAME from src/main/assets,
 * /stream/live, /playlists/mix.m3u; it listens on a free loopback port and requests for
 * localhost:8765 are routed to it), and the services a screen starts, run the way a device runs
 * them: the real AudioService bound as the screens bind it, PlaylistManager requests handled in
 * turn, other started services recorded.
 */
class AppHost {
	static final String MEDIA_HOST = "localhost";
	static final int MEDIA_PORT = 8765;

	private final Application app;
	private HttpServer server;
	private ProxySelector previousProxySelector;
	ServiceController<AudioService> audio;
	private final Map<String, Service> managers = new HashMap<>();
	final List<Intent> otherServices = new ArrayList<>();
	private int startId;

	AppHost(Application app) {
		this.app = app;
	}

	void start() throws IOException {
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 10));
		// A phone radio, so the screens offer the ringtone item.
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE))
				.setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/audio/", exchange -> {
			String name = exchange.getRequestURI().getPath().substring("/audio/".length());
			byte[] body;
			try {
				body = Files.readAllBytes(Paths.get("src/main/assets", name));
			} catch (IOException e) {
				exchange.sendResponseHeaders(404, -1);
				exchange.close();
				return;
			}
			respond(exchange, "audio/ogg", body);
		});
		server.createContext("/stream/live", exchange -> {
			exchange.getResponseHeaders().add("icy-name", "Live stream");
			respond(exchange, "audio/ogg", Files.readAllBytes(Paths.get("src/main/assets", "tone_440.ogg")));
		});
		server.createContext("/playlists/mix.m3u", exchange -> respond(exchange, "audio/x-mpegurl",
				("#EXTM3U\n#EXTINF:1,Remote tone\nhttp://" + MEDIA_HOST + ":" + MEDIA_PORT + "/audio/tone_440.ogg\n"
						+ "#EXTINF:-1,Live stream\nhttp://" + MEDIA_HOST + ":" + MEDIA_PORT + "/stream/live\n")
						.getBytes(StandardCharsets.UTF_8)));
		server.start();
		final InetSocketAddress address = server.getAddress();
		previousProxySelector = ProxySelector.getDefault();
		ProxySelector.setDefault(new ProxySelector() {
			@Override
			public List<Proxy> select(URI uri) {
				if (MEDIA_HOST.equals(uri.getHost()) && uri.getPort() == MEDIA_PORT)
					return Collections.singletonList(new Proxy(Proxy.Type.HTTP, address));
				return Collections.singletonList(Proxy.NO_PROXY);
			}

			@Override
			public void connectFailed(URI uri, SocketAddress address, IOException e) {
			}
		});
	}

	void stop() {
		stopServices();
		ProxySelector.setDefault(previousProxySelector);
		if (server != null)
			server.stop(0);
	}

	private static void respond(HttpExchange exchange, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().add("Content-Type", type);
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		} catch (IOException ignored) {
			// the client went away
		}
	}

	/** The real AudioService, bound as the screens bind it (the one service they bind). */
	void startServices() {
		audio = Robolectric.buildService(AudioService.class).create();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
				audio.get().onBind(new Intent(app, AudioService.class)));
	}

	void stopServices() {
		if (audio != null)
			audio.destroy();
		audio = null;
		managers.clear();
		otherServices.clear();
		while (shadowOf(app).getNextStartedService() != null) {
			// drop what the screen left
		}
		idle(10);
	}

	/**
	 * Runs the main looper and the services started meanwhile: AudioService takes its commands,
	 * a PlaylistManager handles its request (as its worker thread would), others are recorded.
	 */
	void pump(long millis) {
		idle(millis);
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			String name = intent.getComponent() == null ? "" : intent.getComponent().getClassName();
			if (audio != null && name.equals(AudioService.class.getName()))
				audio.withIntent(intent).startCommand(0, ++startId);
			else if (name.endsWith("_PlaylistManager"))
				handle(name, intent);
			else
				otherServices.add(intent);
			idle(millis);
		}
	}

	private void handle(String managerName, Intent intent) {
		try {
			Service manager = managers.get(managerName);
			if (manager == null) {
				@SuppressWarnings("unchecked")
				Class<? extends IntentService> type = (Class<? extends IntentService>) Class.forName(managerName);
				manager = Robolectric.buildIntentService(type).create().get();
				managers.put(managerName, manager);
			}
			Method onHandleIntent = manager.getClass().getDeclaredMethod("onHandleIntent", Intent.class);
			onHandleIntent.setAccessible(true);
			onHandleIntent.invoke(manager, intent);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(managerName + " could not handle " + intent.getAction(), e);
		}
	}

	static void idle(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}
}
