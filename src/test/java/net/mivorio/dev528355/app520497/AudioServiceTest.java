package net.mivorio.dev528355.app520497;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
	private static final String BROADCAST = "net.mivorio.dev528355.app520497.broadcast.";
	private static final String EXTRA = "net.mivorio.dev528355.app520497.extra.";
	/** Remote tracks: never opened, MediaPlayer's shadow plays them from the media info below. */
	private static final String REMOTE = "http://127.0.0.1:9/";

	private Application app;
	private ServiceController<AudioService> controller;
	private AudioService service;
	private final List<Intent> received = new ArrayList<>();
	private final List<DataSource> failing = new ArrayList<>();

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// The host's part: each data source is a 1-second clip; the ones in `failing` fail to play.
		ShadowMediaPlayer.setMediaInfoProvider(source -> {
			ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(1000, 10);
			if (failing.contains(source))
				info.scheduleErrorAtOffset(50, 1, -1004);
			return info;
		});
		IntentFilter filter = new IntentFilter();
		for (String action : new String[] {"STATE_CHANGED", "TRACK_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "ERROR"})
			filter.addAction(BROADCAST + action);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				received.add(intent);
			}
		}, filter);
		controller = Robolectric.buildService(AudioService.class).create();
		service = controller.get();
	}

	@After
	public void tearDown() {
		controller.destroy();
	}

	private static Playlist playlist(String[] files, String type) {
		String[] titles = new String[files.length];
		String[] types = new String[files.length];
		for (int i = 0; i < files.length; i++) {
			titles[i] = "Track " + files[i];
			types[i] = type;
		}
		return new Playlist.PlaylistExpander("list", "net.mivorio.dev528355.app520497.Audio602811")
				.expand(files, titles, titles, types).build();
	}

	private static Playlist remotePlaylist() {
		return playlist(new String[] {REMOTE + "a.mp3", REMOTE + "b.mp3", REMOTE + "c.mp3"}, "remote");
	}

	private void send(String action, int trackIndex) {
		Intent intent = new Intent(action, null, app, AudioService.class);
		if (trackIndex >= 0)
			intent.putExtra(EXTRA + "TRACK_INDEX", trackIndex);
		controller.withIntent(intent).startCommand(0, 1);
		idle(20);
	}

	private static void idle(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	private List<String> states() {
		List<String> states = new ArrayList<>();
		for (Intent intent : received)
			if ((BROADCAST + "STATE_CHANGED").equals(intent.getAction()))
				states.add(intent.getStringExtra(EXTRA + "STATE"));
		return states;
	}

	private int playingIndex() {
		return service.getPlaylist().indexOf(service.getCurrentItem());
	}

	private Notification notification() {
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
				.getNotification(R.id.audio_service_notification);
	}

	@Test
	public void playsAnAssetTrackPausesResumesAndStops() {
		service.setPlaylist(playlist(new String[] {"tone_440.ogg"}, "asset"));
		send(service.getPlayAction(), 0);
		assertTrue(service.isPlaying());
		assertEquals(1000, service.getDuration());
		assertEquals("Track tone_440.ogg", service.getNowPlayingText());
		assertEquals("Track tone_440.ogg", notification().extras.getString(Notification.EXTRA_TITLE));

		idle(300);
		send(service.getPauseAction(), -1);
		int position = service.getPosition();
		assertTrue(service.isPaused());
		idle(300);
		assertEquals(position, service.getPosition());

		// Play on the paused track resumes it where it was.
		send(service.getPlayAction(), 0);
		assertTrue(service.isPlaying());
		assertTrue(service.getPosition() >= position);

		send(service.getStopAction(), -1);
		assertTrue(service.isStopped());
		assertNull(service.getCurrentItem());
		assertNull(notification());
		assertEquals(Arrays.asList("Preparing", "Playing", "Paused", "Playing", "Stopped"), states());
	}

	@Test
	public void aPauseWhilePreparingKeepsTheTrackPaused() {
		service.setPlaylist(remotePlaylist());
		controller.withIntent(new Intent(service.getPlayAction(), null, app, AudioService.class)).startCommand(0, 1);
		controller.withIntent(new Intent(service.getPauseAction(), null, app, AudioService.class)).startCommand(0, 2);
		idle(100);
		assertTrue(service.isPaused());
		assertEquals(0, service.getPosition());
		send(service.getPlayAction(), 0);
		assertTrue(service.isPlaying());
	}

	@Test
	public void nextAndPreviousFollowShuffleAndRepeat() {
		Playlist playlist = remotePlaylist();
		playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		service.setPlaylist(playlist);
		send(service.getPlayAction(), 2);
		send(service.getNextAction(), -1);
		assertEquals(0, playingIndex());
		send(service.getPreviousAction(), -1);
		assertEquals(2, playingIndex());

		// Without repeat, next past the last track stops and previous stays on the first.
		service.setRepeatMode(Playlist.RepeatMode.OFF);
		send(service.getNextAction(), -1);
		assertTrue(service.isStopped());
		send(service.getPlayAction(), 0);
		send(service.getPreviousAction(), -1);
		assertEquals(0, playingIndex());

		// Shuffled, next goes through every track once.
		playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		playlist.shuffle();
		HashSet<Integer> visited = new HashSet<>();
		for (int i = 0; i < 3; i++) {
			visited.add(playingIndex());
			send(service.getNextAction(), -1);
		}
		assertEquals(new HashSet<>(Arrays.asList(0, 1, 2)), visited);
		assertTrue(service.isStopped());
	}

	@Test
	public void theEndOfATrackAdvancesByTheRepeatMode() {
		Playlist playlist = remotePlaylist();
		playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
		service.setPlaylist(playlist);
		send(service.getPlayAction(), 1);
		idle(1100);
		assertEquals(1, playingIndex());
		assertTrue(service.isPlaying());

		service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
		idle(1100);
		assertEquals(2, playingIndex());
		idle(1100);
		assertEquals(0, playingIndex());

		service.setRepeatMode(Playlist.RepeatMode.OFF);
		idle(2200);
		assertEquals(2, playingIndex());
		idle(1100);
		assertTrue(service.isStopped());
	}

	@Test
	public void theNotificationActionsReachTheService() throws Exception {
		service.setPlaylist(remotePlaylist());
		send(service.getPlayAction(), 0);
		Notification.Action[] actions = notification().actions;
		assertEquals("Previous Pause Next Stop", titles(actions));

		sendAction(actions[1]);
		assertTrue(service.isPaused());
		actions = notification().actions;
		assertEquals("Previous Play Next Stop", titles(actions));
		sendAction(actions[1]);
		assertTrue(service.isPlaying());
		sendAction(actions[2]);
		assertEquals(1, playingIndex());
		sendAction(actions[0]);
		assertEquals(0, playingIndex());
		sendAction(actions[3]);
		assertTrue(service.isStopped());

		// The notification opens the playlist's screen.
		send(service.getPlayAction(), 0);
		Intent screen = shadowOf(notification().contentIntent).getSavedIntent();
		assertEquals("net.mivorio.dev528355.app520497.Audio602811", screen.getComponent().getClassName());
		assertTrue(screen.getBooleanExtra("fromNotification", false));
	}

	private static String titles(Notification.Action[] actions) {
		StringBuilder text = new StringBuilder();
		for (Notification.Action action : actions)
			text.append(text.length() > 0 ? " " : "").append(action.title);
		return text.toString();
	}

	private void sendAction(Notification.Action action) throws PendingIntent.CanceledException {
		action.actionIntent.send();
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(AudioService.class.getName(), started.getComponent().getClassName());
		controller.withIntent(started).startCommand(0, 1);
		idle(20);
	}

	@Test
	public void playWaitsForTheLoadedPlaylistOfAnotherScreen() throws Exception {
		// Stands for a screen's PlaylistManager load intent.
		Intent load = new Intent("load", null, app, AudioCacheService.class);
		Intent play = new Intent(service.getPlayAction(), null, app, AudioService.class);
		play.putExtra(EXTRA + "TRACK_INDEX", 0);
		play.putExtra(EXTRA + "PLAYLIST_ID", "list");
		play.putExtra(EXTRA + "TITLE", "Track " + REMOTE + "c.mp3");
		play.putExtra(EXTRA + "PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1, load, PendingIntent.FLAG_IMMUTABLE));
		controller.withIntent(play).startCommand(0, 1);
		assertEquals("load", shadowOf(app).getNextStartedService().getAction());
		assertTrue(service.isStopped());

		// The manager hands the loaded playlist on; the track is found by its title.
		AudioService.onPlaylistLoaded(remotePlaylist());
		idle(20);
		assertTrue(service.isPlaying());
		assertEquals(2, playingIndex());
	}

	@Test
	public void playWithoutATrackIndexStartsTheLoadedPlaylistsCurrentTrack() throws Exception {
		Intent load = new Intent("load", null, app, AudioCacheService.class);
		Intent play = new Intent(service.getPlayAction(), null, app, AudioService.class);
		play.putExtra(EXTRA + "PLAYLIST_ID", "list");
		play.putExtra(EXTRA + "PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1, load, PendingIntent.FLAG_IMMUTABLE));
		controller.withIntent(play).startCommand(0, 1);
		Playlist loaded = remotePlaylist();
		loaded.setCurrentIndex(1);
		AudioService.onPlaylistLoaded(loaded);
		idle(20);
		assertTrue(service.isPlaying());
		assertEquals(1, playingIndex());
	}

	@Test
	public void aFailingTrackIsRetriedThenReported() {
		failing.add(DataSource.toDataSource(REMOTE + "b.mp3"));
		service.setPlaylist(remotePlaylist());
		send(service.getPlayAction(), 1);
		idle(500);
		assertTrue(service.isStopped());
		assertEquals(AudioService.MAX_RETRIES, service.retryCount);
		Intent error = received.get(received.size() - 1);
		assertEquals(BROADCAST + "ERROR", error.getAction());
		assertEquals("Unable to play Track " + REMOTE + "b.mp3", error.getStringExtra(EXTRA + "ERROR_MESSAGE"));

		// A missing asset is reported at once.
		received.clear();
		service.setPlaylist(playlist(new String[] {"missing.ogg"}, "asset"));
		send(service.getPlayAction(), 0);
		assertTrue(service.isStopped());
		assertEquals(BROADCAST + "ERROR", received.get(received.size() - 1).getAction());
	}
}
