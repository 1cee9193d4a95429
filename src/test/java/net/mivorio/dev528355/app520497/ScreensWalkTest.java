package net.mivorio.dev528355.app520497;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.android.internal.view.menu.MenuBuilder;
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
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/**
 * The screens walk: every AudioNNNNNN screen in R.array.activity_000_classes is opened from the
 * launcher and its jobs are pressed in turn: the tracks are listed, the first plays (the real
 * AudioService, bound as the screen binds it, reports playing), next, shuffle and repeat (a toast
 * and a changed indicator), track info on an asset track (the dialog shows its title), share (a
 * chooser or send intent) and the ringtone context item (SetRingtoneService started or a
 * permission asked). Every screen is walked; the failures are reported together, each naming its
 * screen.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreensWalkTest {
	private static final String PACKAGE = "net.mivorio.dev528355.app520497.";
	/** The media server the track arrays name; requests to it go to this test's server. */
	private static final String MEDIA_HOST = "localhost";
	private static final int MEDIA_PORT = 8765;

	private Application app;
	private HttpServer server;
	private ProxySelector previousProxySelector;

	/** The services a screen starts, run (or recorded) the way a device runs them. */
	private ServiceController<AudioService> audio;
	private final Map<String, Service> managers = new HashMap<>();
	private final List<Intent> otherServices = new ArrayList<>();
	private int startId;

	@Before
	public void setUp() throws IOException {
		app = RuntimeEnvironment.getApplication();
		// The host's part: every data source MediaPlayer is given is a playable 2-second clip.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 10));
		// A phone radio, so the screens offer the ringtone item.
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE))
				.setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
		startMediaServer();
	}

	@After
	public void tearDown() {
		ProxySelector.setDefault(previousProxySelector);
		if (server != null)
			server.stop(0);
	}

	/**
	 * The local media server of tracks.xml on loopback: /audio/NAME (a file of src/main/assets),
	 * /stream/live and /playlists/mix.m3u. It listens on a free port and the requests for
	 * localhost:8765 are routed to it, so walks running side by side on one machine don't clash.
	 */
	private void startMediaServer() throws IOException {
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

	private static void respond(HttpExchange exchange, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().add("Content-Type", type);
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		} catch (IOException ignored) {
			// the client went away
		}
	}

	@Test
	public void walksEveryScreen() {
		List<String> failures = new ArrayList<>();
		int walked = 0;
		for (String className : app.getResources().getStringArray(R.array.activity_000_classes)) {
			String screen = className.substring(className.lastIndexOf('.') + 1);
			if (!screen.matches("Audio\\d+"))
				continue;
			walked++;
			try {
				walk(className);
			} catch (Throwable e) {
				StringBuilder where = new StringBuilder();
				for (StackTraceElement element : e.getStackTrace())
					if (element.getClassName().startsWith(PACKAGE) && where.length() < 400)
						where.append("\n      at ").append(element);
				failures.add(screen + ": " + e + where);
			} finally {
				stopServices();
			}
		}
		if (!failures.isEmpty())
			fail(failures.size() + " of " + walked + " screens failed the walk:\n  " + String.join("\n  ", failures));
	}

	private void walk(String className) throws Exception {
		// Open it from the launcher.
		ActivityController<MainActivity> launcherController = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity launcher = launcherController.get();
		int row = Arrays.asList(launcher.getActivityClasses()).indexOf(className);
		assertTrue("the launcher does not list it", row >= 0);
		View launcherRow = rowView((RecyclerView) launcher.findViewById(R.id.recycler), row);
		assertNotNull("the launcher shows no row " + row + " for it", launcherRow);
		launcherRow.performClick();
		Intent started = shadowOf(launcher).getNextStartedActivity();
		assertNotNull("tapping its launcher row started nothing", started);
		assertEquals("tapping its launcher row started another screen", className, started.getComponent().getClassName());

		startServices();
		@SuppressWarnings("unchecked")
		Class<? extends Activity> screenClass = (Class<? extends Activity>) Class.forName(className);
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(screenClass, started).setup();
		Activity activity = controller.get();
		try {
			walkScreen(activity);
		} finally {
			controller.pause().stop().destroy();
			launcherController.pause().stop().destroy();
			idle(10);
		}
	}

	private void walkScreen(Activity activity) throws Exception {
		AudioService service = audio.get();

		// Its tracks are listed (an expandable list is loaded and expanded by its manager first).
		RecyclerView recycler = activity.findViewById(R.id.recycler);
		assertNotNull("no R.id.recycler", recycler);
		for (int i = 0; i < 50 && (recycler.getAdapter() == null || recycler.getAdapter().getItemCount() == 0); i++)
			pump(20);
		assertNotNull("the track list has no adapter", recycler.getAdapter());
		assertTrue("the track list is empty", recycler.getAdapter().getItemCount() > 0);
		assertTrue("the track list's adapter is not a PlaylistAdapter", recycler.getAdapter() instanceof PlaylistAdapter);
		PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
		View first = rowView(recycler, 0);
		assertNotNull("no row is shown for the first track", first);
		assertTrue("the first row does not show the first track's title '" + adapter.getItem(0).title + "'",
				findText(first, adapter.getItem(0).title));

		// Play the first track: the service reports playing it.
		first.performClick();
		for (int i = 0; i < 20 && !service.isPlaying(); i++)
			pump(20);
		assertTrue("tapping the first track did not play it (service state " + service.getState() + ")", service.isPlaying());
		AudioItem playing = service.getCurrentItem();
		assertTrue("the service plays another track than the first", AudioItem.areSame(adapter.getItem(0), playing));

		// Next: the service moves on to another track.
		if (adapter.getItemCount() > 1) {
			click(activity, R.id.next, "next");
			for (int i = 0; i < 20 && AudioItem.areSame(playing, service.getCurrentItem()); i++)
				pump(20);
			assertTrue("next did not move the player on from '" + playing.title + "'",
					!AudioItem.areSame(playing, service.getCurrentItem()));
		}

		// Shuffle and repeat: each press shows a toast and changes its indicator.
		toggle(activity, R.id.indicator_shuffle, "shuffle");
		toggle(activity, R.id.indicator_repeat, "repeat");

		// Track info on an asset track: the dialog shows its title.
		int asset = -1;
		for (int i = 0; i < adapter.getItemCount() && asset == -1; i++)
			if (adapter.getItem(i).isAsset())
				asset = i;
		assertTrue("the list holds no asset track", asset != -1);
		AudioItem assetItem = adapter.getItem(asset);
		contextItem(activity, recycler, asset, R.string.audio_context_menu_track_info);
		Dialog shown = null;
		for (int i = 0; i < 100 && shown == null; i++) {
			pump(20);
			Dialog latest = ShadowDialog.getLatestDialog();
			if (latest != null && latest.isShowing() && findText(latest.getWindow().getDecorView(), assetItem.title))
				shown = latest;
			else
				Thread.sleep(10);
		}
		assertNotNull("the track info dialog did not show the title '" + assetItem.title + "'", shown);
		shown.dismiss();
		idle(10);

		// Share: the options menu's share item, or the track's share context item.
		MenuBuilder options = new MenuBuilder(activity);
		activity.onCreateOptionsMenu(options);
		activity.onPrepareOptionsMenu(options);
		MenuItem share = options.findItem(R.id.share);
		if (share != null && share.isVisible())
			activity.onOptionsItemSelected(share);
		else
			contextItem(activity, recycler, 0, R.string.audio_context_menu_share);
		idle(10);
		Intent sharing = shadowOf(activity).getNextStartedActivity();
		assertNotNull("share started nothing", sharing);
		Intent send = Intent.ACTION_CHOOSER.equals(sharing.getAction())
				? (Intent) sharing.getParcelableExtra(Intent.EXTRA_INTENT) : sharing;
		assertNotNull("the share chooser holds no intent", send);
		assertEquals("share did not send", Intent.ACTION_SEND, send.getAction());
		CharSequence text = send.getCharSequenceExtra(Intent.EXTRA_TEXT);
		assertTrue("share sent no text", text != null && text.length() > 0);

		// The ringtone context item on the asset track: SetRingtoneService is started or a
		// permission is asked (write settings, storage).
		otherServices.clear();
		contextItem(activity, recycler, asset, R.string.audio_context_menu_ringtone);
		pump(20);
		Intent next = shadowOf(activity).getNextStartedActivity();
		boolean ringtoneStarted = false;
		for (Intent intent : otherServices)
			ringtoneStarted |= intent.getComponent() != null
					&& SetRingtoneService.class.getName().equals(intent.getComponent().getClassName());
		boolean settingsAsked = next != null && Settings.ACTION_MANAGE_WRITE_SETTINGS.equals(next.getAction());
		boolean permissionAsked = shadowOf(activity).getLastRequestedPermission() != null;
		assertTrue("the ringtone item neither started SetRingtoneService nor asked a permission (toast: "
				+ ShadowToast.getTextOfLatestToast() + ")", ringtoneStarted || settingsAsked || permissionAsked);
	}

	/** Presses an indicator: a new toast shows and the indicator looks different. */
	private void toggle(Activity activity, int id, String name) {
		View indicator = activity.findViewById(id);
		assertNotNull("no " + name + " indicator", indicator);
		List<Object> before = looks(indicator);
		int toasts = ShadowToast.shownToastCount();
		click(activity, id, name);
		assertTrue(name + " showed no toast", ShadowToast.shownToastCount() > toasts);
		String toast = ShadowToast.getTextOfLatestToast();
		assertTrue(name + " showed an empty toast", toast != null && toast.length() > 0);
		assertTrue(name + " did not change its indicator (" + before + ")", !before.equals(looks(indicator)));
	}

	/** What an indicator shows: its image, tint, alpha and state. */
	private static List<Object> looks(View view) {
		List<Object> looks = new ArrayList<>();
		if (view instanceof ImageView) {
			ImageView image = (ImageView) view;
			Drawable drawable = image.getDrawable();
			looks.add(drawable == null ? 0 : shadowOf(drawable).getCreatedFromResId());
			looks.add(drawable);
			looks.add(image.getColorFilter());
			looks.add(image.getImageAlpha());
			looks.add(image.getImageTintList());
		}
		looks.add(view.getAlpha());
		looks.add(view.isSelected());
		looks.add(view.isActivated());
		looks.add(view.isEnabled());
		looks.add(view.getContentDescription());
		looks.add(view.getBackground());
		return looks;
	}

	private void click(Activity activity, int id, String name) {
		View view = activity.findViewById(id);
		assertNotNull("no " + name + " button", view);
		assertTrue(name + " is not clickable", view.performClick());
		pump(20);
	}

	/** Opens the row's context menu and selects the item with that title. */
	private void contextItem(Activity activity, RecyclerView recycler, int position, int titleId) {
		String title = activity.getString(titleId);
		View row = rowView(recycler, position);
		assertNotNull("no row for track " + position, row);
		ContextMenuBuilder menu = new ContextMenuBuilder(activity);
		row.createContextMenu(menu);
		MenuItem item = null;
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < menu.size(); i++) {
			titles.add(String.valueOf(menu.getItem(i).getTitle()));
			if (title.contentEquals(String.valueOf(menu.getItem(i).getTitle())))
				item = menu.getItem(i);
		}
		assertNotNull("the context menu of track " + position + " has no '" + title + "' item " + titles, item);
		activity.onContextItemSelected(item);
		pump(20);
	}

	/** The row view at that adapter position, scrolled to and laid out. */
	private static View rowView(RecyclerView recycler, int position) {
		idle(10);
		recycler.scrollToPosition(position);
		idle(10);
		RecyclerView.ViewHolder holder = recycler.findViewHolderForAdapterPosition(position);
		if (holder == null) {
			recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
					View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
			recycler.layout(0, 0, 480, 800);
			holder = recycler.findViewHolderForAdapterPosition(position);
		}
		return holder == null ? null : holder.itemView;
	}

	private static boolean findText(View view, String text) {
		if (text == null)
			return false;
		if (view instanceof TextView && String.valueOf(((TextView) view).getText()).contains(text))
			return true;
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				if (findText(((ViewGroup) view).getChildAt(i), text))
					return true;
		return false;
	}

	/** The real AudioService, bound as the screens bind it (the one service they bind). */
	private void startServices() {
		audio = Robolectric.buildService(AudioService.class).create();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
				audio.get().onBind(new Intent(app, AudioService.class)));
	}

	private void stopServices() {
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
	private void pump(long millis) {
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

	private static void idle(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}
}
