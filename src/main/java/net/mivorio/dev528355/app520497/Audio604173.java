/*
 * Shows an audio playlist in a list and drives playback through a bound audio service, with a
 * control bar for play, pause, previous, next, seek, shuffle and repeat. onStart binds the
 * playback and cache services and registers local broadcast receivers for playback state, ringtone
 * results and playlist-manager events, and onStop unbinds and unregisters them again. The playlist
 * is either built straight from resource arrays or, when expandable, loaded or expanded by a
 * separate playlist manager service whose result arrives by broadcast and is read from a static
 * holder. Each new playlist is pushed into the list adapter and reattached to the playback service
 * without losing the playing track. Context menu actions set a track as ringtone, notification or
 * alarm sound through a chain of permission steps, share it, fetch its info into a dialog, or
 * control downloads. After the cache service connects, a background task reconciles each item's
 * cache state with the files on disk and with the player.
 */
package net.mivorio.dev528355.app520497;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Acts as the click listener for every control-bar button and as the adapter's listener for row
 * clicks and row context menus, so all user input from the list and the controls ends up in this
 * class.
 */
public class Audio604173 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuListener,
		PlaylistAdapter.ItemClickListener
{
	private static boolean enabled = true;
	/**
	 * Shared by every instance; shouldShowAds asks it whether ads may appear, passing the key
	 * "none".
	 */
	private static MivorioActivity.AdPolicy adHelper = new MivorioActivity.AdPolicy();

	// Task that fetches the track info shown in the track info dialog.
	TrackInfoTask trackInfoTask;

	/**
	 * Passed to TrackLabels.getLabel to build the share text when no track title can be built.
	 */
	int selectedIndex = -1;
	/**
	 * True when the options menu should keep its refresh item; set for expandable playlists and
	 * carried through saved instance state.
	 */
	private boolean needRefresh;
	/**
	 * Set when startRefreshProgress runs before the options menu exists; onCreateOptionsMenu
	 * replays the spinner once the refresh item is available.
	 */
	private boolean progressWhenReady;
	/**
	 * Null until the options menu is created, and again whenever the refresh item is removed
	 * because needRefresh is false.
	 */
	private MenuItem refreshItem;
	/**
	 * True when the track resources describe a playlist that the playlist manager must load or
	 * expand; controls reloading in onRestart and saving in onStop.
	 */
	private boolean playlistExpandable;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private PendingTask interstitialAd;
	private Playlist playlist;
	/**
	 * Together with autoPlayTrack, holds a play request that can only run once both the playlist
	 * and the playback service are available.
	 */
	private boolean pendingAutoPlay;
	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra; -1 means no request, and it
	 * is reset to -1 once the request has been handled.
	 */
	private int autoPlayTrack = -1;
	private LocalBroadcastManager broadcastManager;
	private AudioService audioService;
	/**
	 * True only between onServiceConnected and onServiceDisconnected or onStop.
	 */
	private boolean serviceBound = false;
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * Set as soon as bindService is called, so a second onStart or playTrack before the connection
	 * arrives does not bind again; onStop unbinds when either flag is set.
	 */
	private boolean bindRequested = false;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private SeekBar seekBar;
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * The item whose info is being fetched; non-null while the progress dialog is up, and saved in
	 * instance state so the lookup restarts after recreation.
	 */
	AudioItem gettingTrackInfo;
	/**
	 * Vertical scroll of the track info dialog, captured in onSaveInstanceState and applied when
	 * the description section is shown.
	 */
	int trackInfoScrollY;
	/**
	 * Text sections of the track info dialog, filled by showTrackInfo, saved and restored across
	 * recreation, and read by onPrepareDialog; an empty or null section is hidden.
	 */
	String trackInfoTitle;
	String trackInfoArtist;
	String trackInfoAlbum;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	private View trackInfoView;
	/**
	 * True while the track info dialog is meant to be visible; cleared by its OK button and by
	 * cancelling it.
	 */
	boolean showingTrackInfo;
	/**
	 * Compared by isNewBadHtml against a live stream's URI to decide whether a stream lookup is
	 * started; restored from instance state.
	 */
	volatile String lastBadHtml;

	/**
	 * Feature switches for the share entry in the row menu, the three sound entries and the share
	 * action in the toolbar.
	 */
	private boolean contextShareEnabled = true;
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareActionEnabled = true;

	/**
	 * Menu type of the sound action waiting for a permission (1 ringtone, 2 notification, 3
	 * alarm), or -1; it survives the trip to the system settings screen and the permission prompt.
	 */
	private int pendingPermissionType = -1;
	/**
	 * Playlist index of the track waiting for that permission, or -1; both fields are cleared
	 * together whenever the chain ends.
	 */
	private int pendingPermissionItem = -1;

	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * Last text written to the title view, kept even when the view is missing; several paths
	 * compare it with the no_track string before overwriting it.
	 */
	private String statusText;

	private boolean retainingInstance;

	/**
	 * One toast reused by showToast so quick repeated taps update the same toast.
	 */
	private Toast toast = null;
	/**
	 * Replaced by applyThemeColors in onCreate; used for the control icons and for an active
	 * shuffle or repeat indicator.
	 */
	private int primaryColor = -536870913;
	/**
	 * Tint for an inactive shuffle or repeat indicator, derived from primaryColor by
	 * applyThemeColors.
	 */
	private int secondaryColor = -536870913;
	private int backgroundColor;
	/**
	 * Visibility that the next blink tick applies; since it starts false, the first tick after
	 * start hides the current time.
	 */
	private boolean titleBlinkVisible = false;
	/**
	 * Created with the looper of the thread that constructs the activity; lookup results and
	 * dialog removals are posted through it.
	 */
	private final Handler handler = new Handler();
	private int lastRotation = -1;
	private AudioCacheService audioCacheService;
	private boolean cacheBound;
	private CacheSyncTask cacheTask;

	/**
	 * On connect it takes the service from the binder, refreshes the controls, reconciles the
	 * service's playlist with the local one and then runs any pending auto-play request.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder)
		{
			// The binder carries the service in its service field; the null checks below cover a
			// null result from get().
			audioService = (AudioService)((ServiceBinder)binder).service.get();
			serviceBound = true;

			updatePlaybackUi();

			// Resume blinking if the service is already paused on this activity's playlist, so a
			// returning user sees the paused state.
			if (audioService != null && isPlayingOurPlaylist()
				&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
			{
				if (titleBlinker != null)
					titleBlinker.start();
			}

			if (playlist != null && audioService != null)
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				// A non-empty service playlist that matches the local one replaces the local
				// instance, so the list and the service share one current index and state; a
				// non-matching non-empty one is left untouched.
				if (servicePlaylist != null && servicePlaylist.size() != 0)
				{
					if (playlist.matches(servicePlaylist))
					{
						playlist = servicePlaylist;
						audioService.retryCount = 0;
						audioService.setAutoStart(false);

						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null)
							adapter.setPlaylist(servicePlaylist);
					}
				}
				else {
					// The service holds nothing yet, so it is given the local playlist.
					audioService.setPlaylist(playlist);
					audioService.retryCount = 0;
					audioService.setAutoStart(false);
				}

				// The requested track plays only when the service is stopped or paused on another
				// playlist. Example: paused on another list with autoPlayTrack 3 plays track 3;
				// paused on this list leaves it paused. The request is consumed either way.
				if (autoPlayTrack >= 0)
				{
					boolean samePlaylist = playlist.matches(audioService.getPlaylist());
					if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
						playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					pendingAutoPlay = false;
				}
				else if (pendingAutoPlay)
				{
					playTrack(0);
					pendingAutoPlay = false;
				}
			}

			// Indicators are refreshed after connecting because the mode getters may fall back to
			// the service's modes.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			serviceBound = false;
		}
	};

	/**
	 * On connect it points the cache service at its shared data file, merges in this activity's
	 * own file and only then starts the sync task, so the task runs after both calls.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder)
		{
			audioCacheService = (AudioCacheService)((ServiceBinder)binder).service.get();
			cacheBound = true;

			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.mergeAndDelete("Audio604173_cache.dat");
			cacheTask = new CacheSyncTask();
			cacheTask.activity = Audio604173.this;
			cacheTask.execute();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			// Clearing cacheBound lets the next onStart bind the cache service again.
			cacheBound = false;
			interstitialAd = null;
		}
	};

	// Blinks the current time while playback is paused.
	private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
		@Override
		public final void run()
		{
			if (currentTimeView != null)
			{
				// Toggles each tick; stopTitleBlink forces the view visible again so it is never
				// left hidden when blinking stops.
				currentTimeView.setVisibility(titleBlinkVisible ? View.VISIBLE : View.INVISIBLE);
				titleBlinkVisible = !titleBlinkVisible;
			}
		}
	});

	/**
	 * Polls the service once per second while it plays, writing the position in seconds to the
	 * seek bar and the time label; it stops rescheduling when the service or the seek bar is gone
	 * or playback has stopped.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run()
		{
			if (audioService == null)
				return;

			if (seekBar == null)
				return;

			int currentSeconds = audioService.getPosition();
			// A position of -1 means unknown, so the label falls back to 0:00.
			if (currentSeconds != -1)
			{
				seekBar.setProgress(currentSeconds);
				setCurrentTimeText(TimeFormatter.format(currentSeconds));
			}
			else {
				seekBar.setProgress(currentSeconds);
				setCurrentTimeText("0:00");
			}

			if (audioService.isPlaying())
				seekBar.postDelayed(progressUpdater, 1000L);
		}
	};

	/**
	 * Expands the refresh action view as a spinner, or, if the menu is not built yet, remembers to
	 * do so in onCreateOptionsMenu.
	 */
	private void startRefreshProgress()
	{
		if (refreshItem != null)
		{
			MenuItemCompat.expandActionView(refreshItem);
			progressWhenReady = false;
		}
		else {
			progressWhenReady = true;
		}
	}

	/**
	 * Clears the deferred flag even without a menu, so a later menu build does not start a stale
	 * spinner.
	 */
	private void stopRefreshProgress()
	{
		if (refreshItem != null)
			MenuItemCompat.collapseActionView(refreshItem);
		progressWhenReady = false;
	}

	/**
	 * Rebuilds the control bar from the service's state; the seek bar is looked up again each time
	 * because onStop clears the cached field.
	 */
	private void updatePlaybackUi()
	{
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			// With no service, or with the service playing another playlist, the bar is reset to
			// an idle state and the list is repainted.
			if (audioService == null || !isPlayingOurPlaylist())
			{
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopTitleBlink();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
				return;
			}

			seekBar.setEnabled(true);
			if (audioService.hasTrack())
			{
				int totalSeconds = audioService.getDuration();
				// The seek range is the track duration in seconds, matching the positions used by
				// progressUpdater and the seek listener.
				seekBar.setMax(totalSeconds);

				// The service's title is applied only when nothing meaningful is shown, so a
				// now-playing text received earlier is not overwritten.
				if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
				{
					setTrackTitle(audioService.getTrackTitle());
				}

				int currentSeconds = audioService.getPosition();
				String currentText = "0:00";
				if (currentSeconds != -1)
				{
					seekBar.setProgress(currentSeconds);
					currentText = TimeFormatter.format(currentSeconds);
				}
				else {
					seekBar.setProgress(0);
				}
				setCurrentTimeText(currentText);

				totalSeconds = audioService.getDuration();
				String totalText = "0:00";
				// An unknown duration of -1 is shown as 0:00.
				if (totalSeconds != -1)
					totalText = TimeFormatter.format(totalSeconds);
				setTotalTimeText(totalText);

				// Starts the once-per-second polling loop while playback runs.
				if (audioService.isPlaying())
					seekBar.postDelayed(progressUpdater, 1000L);
			}
			else {
				seekBar.setProgress(0);
			}

			// The listener is installed on each refresh; user drags seek the service only when it
			// plays this playlist, but the time label follows the thumb in every case.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
				{
					if (fromUser && audioService != null)
					{
						if (isPlayingOurPlaylist())
							audioService.seekTo(progress);
						setCurrentTimeText(TimeFormatter.format(progress));
					}
				}

				@Override
				public final void onStartTrackingTouch(SeekBar bar)
				{
				}

				@Override
				public final void onStopTrackingTouch(SeekBar bar)
				{
				}
			});

			// Play or pause is shown according to the service, and updatePlayPauseButtons
			// additionally requires this playlist to be the one playing.
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/**
	 * The playlist travels through the manager's static holder rather than the intent, so
	 * setCurrentPlaylist must be called before the SAVE service start.
	 */
	private void savePlaylist()
	{
		final Intent intent = new Intent("net.mivorio.dev528355.app520497.Audio604173.PlaylistManager.action.SAVE",
				null, this, Audio604173_PlaylistManager.class);
		intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.FILENAME", "Audio604173_playlist.json");
		Audio604173_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Stops blinking and makes the time visible, since the blinker may have left it hidden.
	 */
	private void stopTitleBlink()
	{
		if (titleBlinker != null && currentTimeView != null)
		{
			titleBlinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	// Reattaches the service to the reloaded playlist, keeping the currently playing track.
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		// With no service playlist, the new one is simply handed over. When the service's playlist
		// differs from the local one and also does not match the new one, the service is left
		// alone because it is playing something else.
		if (audioService != null && newPlaylist != null)
		{
			Playlist oldPlaylist = audioService.getPlaylist();
			if (oldPlaylist != null)
			{
				if (!oldPlaylist.isEqualTo(playlist))
				{
					if (!oldPlaylist.matches(newPlaylist))
						return;

					// The old current index is kept when its item is still the service's current
					// item; otherwise the current item is located in the new list by item and then
					// by URI, and an invalid result leaves the new list's index as it is.
					int currentIndex = oldPlaylist.getCurrentIndex();
					if (currentIndex == -1
						|| !AudioItem.areSame(oldPlaylist.getItem(currentIndex), audioService.getCurrentItem()))
					{
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null)
						{
							currentIndex = newPlaylist.indexOf(currentItem);
							if (currentIndex == -1)
								currentIndex = newPlaylist.indexOfUri(currentItem.uri);
						}
						else {
							currentIndex = -1;
						}
					}

					if (newPlaylist.isValidIndex(currentIndex))
						newPlaylist.setCurrentIndex(currentIndex);
				}
				// Carries the service's playback state into the new playlist so its rows show the
				// right state.
				newPlaylist.playerState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.retryCount = 0;
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(final Context context, final Intent intent)
		{
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(final Context context, final Intent intent)
		{
			final String action = intent.getAction();

			if ("net.mivorio.dev528355.app520497.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("net.mivorio.dev528355.app520497.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}

	/**
	 * Handles playlist-manager broadcasts: a loaded or expanded playlist replaces the local one, a
	 * missing one triggers expansion, and an expansion error stops the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(final Context context, final Intent intent)
		{
			final String action = intent.getAction();

			if ("net.mivorio.dev528355.app520497.Audio604173.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Computed before the swap: true when the service has no playlist or plays the old
				// local one, and used below to decide whether the service gets the new instance.
				boolean samePlaylist = audioService != null && (audioService.getPlaylist() == null
					|| audioService.getPlaylist().matches(playlist));
				// Modes are read before the swap so the new playlist keeps the user's choice
				// instead of whatever the loaded file holds.
				final Playlist.RepeatMode repeat = getRepeatMode();
				final Playlist.ShuffleMode mode = getShuffleMode();
				// The manager publishes its result in a static holder; the broadcast itself
				// carries no playlist.
				final Playlist readPlaylist = Audio604173_PlaylistManager.getCurrentPlaylist();

				if (readPlaylist != null)
				{
					playlist = readPlaylist;
					// Preserve settings.
					playlist.repeatMode = repeat;
					playlist.shuffleMode = mode;

					syncServicePlaylist(playlist);
					setupAdapter();

					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// Saving right after a load stores the restored modes with the playlist; the
					// expanded branch skips this because expandPlaylist asks the manager to save
					// after expanding.
					savePlaylist();

					// Also covers the case where syncServicePlaylist returned early because the
					// service's playlist did not match the reloaded one.
					if (samePlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}

					updatePlaybackUi();
					// A service still paused on this playlist restarts the time blink after the
					// bar is refreshed.
					if (audioService != null && isPlayingOurPlaylist()
						&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
					{
						if (titleBlinker != null)
							titleBlinker.start();
					}
				}
			}
			else if ("net.mivorio.dev528355.app520497.Audio604173.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// No saved playlist exists, so it is built again from the track resources.
				expandPlaylist();
			}
			else if ("net.mivorio.dev528355.app520497.Audio604173.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean samePlaylist = audioService != null && (audioService.getPlaylist() == null
					|| audioService.getPlaylist().matches(playlist));
				final Playlist.RepeatMode repeat = getRepeatMode();
				final Playlist.ShuffleMode mode = getShuffleMode();

				final Playlist readPlaylist = Audio604173_PlaylistManager.getCurrentPlaylist();
				if (readPlaylist != null)
				{
					playlist = readPlaylist;
					// Preserve settings.
					playlist.repeatMode = repeat;
					playlist.shuffleMode = mode;

					syncServicePlaylist(playlist);
					setupAdapter();

					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					if (samePlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}
				}

				// The spinner stops even when the holder was empty.
				stopRefreshProgress();
			}
			else if ("net.mivorio.dev528355.app520497.Audio604173.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("net.mivorio.dev528355.app520497.Audio604173.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// The status extra names a PlaylistStatus constant; valueOf throws on any other
				// name, and only ERROR_EXPANDING has an effect here.
				final String text = intent.getStringExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.STATUS");
				if (text != null)
				{
					final PlaylistStatus status = PlaylistStatus.valueOf(text);
					switch (status)
					{
					case ERROR_EXPANDING:
						stopRefreshProgress();
						break;
					default:
						break;
					}
				}
			}
		}
	}

	/**
	 * Mirrors playback broadcasts into the control bar and the list.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(final Context context, final Intent intent)
		{
			final String action = intent.getAction();

			// Only react when the service is playing this activity's playlist.
			if (!isPlayingOurPlaylist())
				return;

			if ("net.mivorio.dev528355.app520497.broadcast.STATE_CHANGED".equals(action))
			{
				// The STATE extra must name a PlaybackState constant; valueOf throws when it is
				// missing or unknown.
				final String text = intent.getStringExtra("net.mivorio.dev528355.app520497.extra.STATE");
				intent.getIntExtra("net.mivorio.dev528355.app520497.extra.PLAYER_TYPE", 0);

				final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(text);
				switch (state)
				{
				// While preparing, the bar looks like playback: pause button shown, blinking
				// stopped, position reset to 0:00.
				case Preparing:
					if (audioService != null)
					{
						String title = audioService.getTrackTitle();
						setTrackTitle(title);
					}
					updatePlayPauseButtons(true);
					stopTitleBlink();
					if (seekBar != null)
						seekBar.setProgress(0);
					setCurrentTimeText("0:00");
					break;

				// The seek bar is looked up again because onStop may have cleared the field; a
				// non-placeholder title is blanked so a stopped player shows no stale track.
				case Stopped:
					if (seekBar == null)
						seekBar = (SeekBar)findViewById(R.id.seekbar);
					if (seekBar != null)
						seekBar.setProgress(0);
					setCurrentTimeText("0:00");
					updatePlayPauseButtons(false);
					stopTitleBlink();
					if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						setTrackTitle("");
					break;

				// A full refresh sets duration and position and restarts the polling loop.
				case Playing:
					updatePlaybackUi();
					updatePlayPauseButtons(true);
					stopTitleBlink();
					break;

				// Paused shows the play button and starts blinking the current time.
				case Paused:
					updatePlayPauseButtons(false);
					if (titleBlinker != null)
						titleBlinker.start();
					break;

				default:
					break;
				}
				// Every state change repaints the rows so their per-track indicators follow the
				// service.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else if ("net.mivorio.dev528355.app520497.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					// The position goes through the same seconds formatter as polled positions; a
					// missing extra shows 0:00.
					int position = intent.getIntExtra("net.mivorio.dev528355.app520497.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
			}
			else if ("net.mivorio.dev528355.app520497.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String text = intent.getStringExtra("net.mivorio.dev528355.app520497.extra.NOW_PLAYING_TEXT");
				// Empty text becomes the no_track placeholder; text that arrives while stopped
				// blanks the title unless the placeholder is already shown.
				if (text == null || text.length() == 0)
				{
					text = getString(R.string.no_track);
				}
				else {
					// Don't display text that arrives while the player is stopped.
					if (audioService != null
						&& audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)
					{
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
							text = "";
					}
				}
				setTrackTitle(text);
			}
			else if ("net.mivorio.dev528355.app520497.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("net.mivorio.dev528355.app520497.broadcast.ERROR".equals(action))
			{
				// An error message from the service replaces the track title; a missing message
				// leaves it as it is.
				String message = intent.getStringExtra("net.mivorio.dev528355.app520497.extra.ERROR_MESSAGE");
				if (message != null)
					setTrackTitle(message);
			}
		}
	}

	@Override
	protected final void applyColors(int background, int text)
	{
		// A background of -1 leaves the control bar's background unchanged; the text color is
		// always passed on, where -1 means the toolbar theme.
		if (background != -1)
		{
			backgroundColor = background;
			LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
			if (musicControls != null)
				musicControls.setBackgroundColor(backgroundColor);
		}

		applyThemeColors(text);
	}

	/**
	 * The group id of each entry names the action (6 track info, 1 ringtone, 2 notification, 3
	 * alarm, 4 share) and the item id carries the track index; onContextItemSelected reads both
	 * back.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int index)
	{
		if (playlist == null || !playlist.isValidIndex(index))
			return;

		final AudioItem item = playlist.getItem(index);

		if (item != null)
		{
			menu.setHeaderTitle(item.title);
			menu.add(6, index, 0, R.string.audio_context_menu_track_info);
		}
		else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		// The ringtone entry is offered only when hasTelephony reports a phone radio.
		if (ringtoneMenuEnabled && hasTelephony())
			menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
		if (notificationMenuEnabled)
			menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
		if (alarmMenuEnabled)
			menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
		if (contextShareEnabled)
			menu.add(4, index, 0, R.string.audio_context_menu_share);
	}

	@Override
	protected final String getActivityType()
	{
		return "Audio";
	}

	private static String getEventName()
	{
		// Yields "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	@Override
	public final String[] getActivityClasses()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected final String getActivityTitle()
	{
		return getString(R.string.Audio604173_activity_title);
	}

	/**
	 * Managed dialog ids used with showDialog and removeDialog.
	 */
	private static final int TRACK_INFO_DIALOG = 2;
	private static final int TRACK_INFO_PROGRESS_DIALOG = 3;

	/**
	 * Managed dialogs are built once per id and reused until removeDialog, so onPrepareDialog does
	 * the per-item work. The inflated info layout is kept in trackInfoView for onPrepareDialog to
	 * fill.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;

		switch (id)
		{
		case TRACK_INFO_DIALOG:
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			dialog = new AlertDialog.Builder(this)
				.setTitle(R.string.audio_context_menu_track_info)
				.setView(trackInfoView)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialogInterface, int which)
					{
						// Clearing the flag on OK and on cancel keeps a closed dialog from being
						// restored after recreation.
						showingTrackInfo = false;
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialogInterface)
					{
						showingTrackInfo = false;
					}
				})
				.create();
			break;

		case TRACK_INFO_PROGRESS_DIALOG:
			// Showing this dialog is what starts a lookup, since onPrepareDialog launches the
			// task.
			ProgressDialog progress = new ProgressDialog(this);
			dialog = progress;
			progress.setMessage(getString(R.string.getting_track_info));
			progress.setIndeterminate(true);
			progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialogInterface)
				{
					// Cancelling aborts the lookup, forgets the item and removes the dialog so the
					// next show builds a fresh one.
					if (trackInfoTask != null)
					{
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						gettingTrackInfo = null;
						removeDialog(TRACK_INFO_PROGRESS_DIALOG);
					}
				}
			});
			break;

		default:
			dialog = super.onCreateDialog(id);
			break;
		}

		return dialog;
	}

	@Override
	public void onRequestPermissionsResult(
		final int requestCode, final String[] permissions, final int[] grantResults)
	{
		// The request code is the menu type passed in by requestStoragePermissionThenSet and is
		// mapped to a sound type for setAsSound, for example alarm type 3 becomes sound type 4.
		switch (requestCode)
		{
		case 1:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				setAsSound(pendingPermissionItem, 1);
			}
			break;

		case 2:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				setAsSound(pendingPermissionItem, 2);
			}
			break;

		case 3:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				setAsSound(pendingPermissionItem, 4);
			}
			break;

		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}

		// Any result, granted or not, ends the pending request.
		pendingPermissionType = -1;
		pendingPermissionItem = -1;
	}

	/** Forgets the running track info lookup and the item it was for. */
	void clearTrackInfoTask()
	{
		trackInfoTask = null;
		gettingTrackInfo = null;
	}

	/** A new info dialog opens scrolled to the top. */
	void resetTrackInfoScroll()
	{
		trackInfoScrollY = 0;
	}

	/** Drops the built track info dialog so the next showDialog builds it for the new item. */
	void discardTrackInfoDialog()
	{
		removeDialog(TRACK_INFO_DIALOG);
	}

	/**
	 * Called when a lookup finishes; the dialog work is posted through the handler so it runs on
	 * the handler's thread. The task fields are cleared at once so a cancel no longer touches the
	 * finished task.
	 */
	void showTrackInfo(final AudioItem item, final LoadResult result)
	{
		trackInfoTask = null;
		gettingTrackInfo = null;

		if (handler != null)
		{
			handler.post(new Runnable() {
				@Override
				public final void run()
				{
					removeDialog(TRACK_INFO_PROGRESS_DIALOG);
					String shoutcastText = "";
					// A null result, or the very object returned by LoadResult.empty(), shows only
					// the item's title.
					if (result != null && result != LoadResult.empty())
					{
						String eol = System.getProperty("line.separator");
						// With a stream song title the dialog title becomes the item title, a
						// blank line, then the song, for example "Radio", empty line, "Song".
						if (result.getSongTitle().length() > 0)
							trackInfoTitle = item.title + eol + eol + result.getSongTitle();
						else
							trackInfoTitle = item.title;

						// An online value of 0 reads as offline; any other value reads as online.
						String status = getString(result.online == 0
							? R.string.metadata_status_offline
							: R.string.metadata_status_online);
						shoutcastText += status + eol;
						shoutcastText += getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + eol;
						shoutcastText += getString(R.string.metadata_peak_listeners, result.peakListeners) + eol;
						shoutcastText += getString(R.string.metadata_max_listeners, result.maxListeners) + eol;
						shoutcastText += getString(R.string.metadata_bitrate, result.bitrate);
					}
					else {
						trackInfoTitle = item.title;
					}

					trackInfoShoutcast = shoutcastText;
					// Artist, album and year are emptied so those sections are hidden by
					// onPrepareDialog.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					// A fresh info dialog starts scrolled to the top.
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog(TRACK_INFO_DIALOG);
					isNewBadHtml(item.uri);
				}
			});
		}
	}

	/**
	 * True when the URI is non-null and differs from lastBadHtml; with lastBadHtml null every
	 * non-null URI counts as new.
	 */
	private boolean isNewBadHtml(String uri)
	{
		boolean newText = uri != null && !uri.equals(lastBadHtml);
		return newText;
	}

	/**
	 * Maps the cache file name to a local path through the cache service; false when that service
	 * is not bound or the name is null or empty.
	 */
	private boolean localFileExists(String path)
	{
		return audioCacheService != null && path != null && path.length() > 0
			&& new File(audioCacheService.getLocalPath(path)).exists();
	}

	/**
	 * Runs before each showing. For the info dialog it fills each section and hides its heading,
	 * divider and text when empty; for the progress dialog it starts the lookup.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		if (id == TRACK_INFO_DIALOG)
		{
			if (showingTrackInfo && trackInfoView != null)
			{
				// An empty title falls back to the track_has_no_title string.
				TextView text = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (text != null)
				{
					if (trackInfoTitle == null || trackInfoTitle.length() == 0)
						text.setText(getString(R.string.track_has_no_title));
					else
						text.setText(trackInfoTitle);
				}

				View heading = trackInfoView.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);
				text = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist == null || trackInfoArtist.length() == 0)
				{
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (text != null)
						text.setVisibility(View.GONE);
				}
				else {
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (text != null)
					{
						text.setText(trackInfoArtist);
						text.setVisibility(View.VISIBLE);
					}
				}

				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				text = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum == null || trackInfoAlbum.length() == 0)
				{
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (text != null)
						text.setVisibility(View.GONE);
				}
				else {
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (text != null)
					{
						text.setText(trackInfoAlbum);
						text.setVisibility(View.VISIBLE);
					}
				}

				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				text = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear == null || trackInfoYear.length() == 0)
				{
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (text != null)
						text.setVisibility(View.GONE);
				}
				else {
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (text != null)
					{
						text.setText(trackInfoYear);
						text.setVisibility(View.VISIBLE);
					}
				}

				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				text = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast == null || trackInfoShoutcast.length() == 0)
				{
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (text != null)
						text.setVisibility(View.GONE);
				}
				else {
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (text != null)
					{
						text.setText(trackInfoShoutcast);
						text.setVisibility(View.VISIBLE);
					}
				}

				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				text = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription == null || trackInfoDescription.length() == 0)
				{
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (text != null)
						text.setVisibility(View.GONE);
				}
				else {
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (text != null)
					{
						text.setText(trackInfoDescription);
						text.setVisibility(View.VISIBLE);

						// The scroll is posted so it runs after layout; it is restored only when a
						// description is present.
						final ScrollView scrollview = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollview != null)
						{
							scrollview.post(new Runnable() {
								@Override
								public final void run()
								{
									scrollview.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
			}
		}
		else if (id == TRACK_INFO_PROGRESS_DIALOG)
		{
			// Live streams get a stream lookup only for a URI that isNewBadHtml accepts; otherwise
			// the dialog opens at once with an empty result.
			final AudioItem item = gettingTrackInfo;
			if (item != null)
			{
				if (item.type.isLiveStream())
				{
					if (isNewBadHtml(item.uri))
					{
						gettingTrackInfo = item;
						StreamInfoTask.ResultListener listener = new Audio604173_TrackInfoResultListener(this, item);
						StreamInfoTask task = new StreamInfoTask(listener);
						trackInfoTask = task;
						task.execute(new String[] { item.uri });
						return;
					}
					showTrackInfo(item, LoadResult.empty());
					return;
				}

				// Non-stream items read their metadata either from a bundled asset or from the
				// remote URI.
				gettingTrackInfo = item;
				final TrackInfoListener listener = new Audio604173_TrackInfoLoadedListener(this, item);

				if (item.isAsset())
				{
					final AssetInfoTask task = new AssetInfoTask(listener);
					trackInfoTask = task;
					try {
						String uri = item.uri;
						// The asset path is prefixed with the playlist folder when one is set, for
						// example folder "sounds" and URI "a.mp3" give "sounds/a.mp3"; a null or
						// empty folder gives "a.mp3".
						String folder = playlist != null ? playlist.folder : null;
						String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
						task.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
						return;
					} catch (IOException e) {
						e.printStackTrace();
						trackInfoTask = null;
						gettingTrackInfo = null;

						if (handler != null)
						{
							handler.post(new Runnable() {
								@Override
								public final void run()
								{
									removeDialog(TRACK_INFO_PROGRESS_DIALOG);
								}
							});
						}
						return;
					}
				}

				final RemoteInfoTask task = new RemoteInfoTask(listener);
				trackInfoTask = task;
				task.execute(new String[] { item.uri });
				return;
			}

			// With no item to look up, the progress dialog is dismissed.
			if (handler != null)
				handler.post(new Runnable() {
					@Override
					public final void run()
					{
						removeDialog(TRACK_INFO_PROGRESS_DIALOG);
					}
				});
		}
	}

	@Override
	public final void refreshAds()
	{
		super.refreshAds();
		// Reloads the banner into the content ad layout after the base class refreshes ads.
		LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.loadBanner(this, layout);
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		// A pending lookup is saved so onCreate treats the info dialog as shown and the lookup can
		// run again.
		if (gettingTrackInfo != null)
			outState.putParcelable("GettingTrackInfo", gettingTrackInfo);
		// The key must match the one read back in onCreate.
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		// The scroll is read from the live dialog only while it is shown; otherwise no value is
		// written and restoration defaults to 0.
		if (showingTrackInfo && trackInfoView != null)
		{
			final View scrollview = trackInfoView.findViewById(R.id.scrollview);
			if (scrollview != null)
			{
				trackInfoScrollY = scrollview.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		// Spinner, refresh and expandable flags are saved so the recreated menu behaves the same.
		outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefresh);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Set during a configuration change and reset in onPause.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);

		// The share action is always pinned to the toolbar; when disabled it is removed from the
		// menu.
		if (shareActionEnabled)
		{
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null)
				{
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}

		// The refresh item is kept only for refreshable playlists, and a spinner requested earlier
		// is started now that the item exists.
		if (needRefresh)
		{
			refreshItem = menu.findItem(R.id.refresh);
			if (progressWhenReady)
				startRefreshProgress();
		}
		else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.createOptionsMenu(menuInflater, menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null)
		{
			SubMenu shuffleMenu = shuffleItem.getSubMenu();
			if (shuffleMenu != null)
			{
				// Any shuffle mode other than SEQUENTIAL checks the "on" entry.
				int id = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
					? R.id.shuffle_mode_off
					: R.id.shuffle_mode_on;
				MenuItem checkThis = shuffleMenu.findItem(id);
				if (checkThis != null)
					checkThis.setChecked(true);
			}
		}

		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null)
		{
			SubMenu repeatMenu = repeatItem.getSubMenu();
			if (repeatMenu != null)
			{
				// OFF and any unlisted repeat mode check the "off" entry.
				int id = R.id.repeat_mode_off;
				switch (getRepeatMode())
				{
				case ONE_TRACK:
					id = R.id.repeat_mode_single;
					break;

				case ALL_TRACKS:
					id = R.id.repeat_mode_all;
					break;

				default:
					break;
				}

				MenuItem checkThis = repeatMenu.findItem(id);
				if (checkThis != null)
					checkThis.setChecked(true);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Hands an empty playlist skeleton with id, modes and name to the manager through its static
	 * holder, and asks it to expand the four track arrays and save the result.
	 * PlaylistManagerReceiver's expanded branch reads the result from the same holder.
	 */
	private void expandPlaylist()
	{
		final Intent intent = new Intent("net.mivorio.dev528355.app520497.Audio604173.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Audio604173_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.id = "Audio604173/playlist_80";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.name = getClass().getName();
		Audio604173_PlaylistManager.setCurrentPlaylist(expander.build());

		intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.FILES_RES_ID", R.array.Audio604173_track_files);
		intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio604173_track_titles);
		intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio604173_track_descriptions);
		intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio604173_track_types);
		intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.FILENAME", "Audio604173_playlist.json");
		intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		// The spinner runs until the expanded or expansion-error broadcast stops it.
		startRefreshProgress();
	}

	/**
	 * Creates the adapter once and afterwards only swaps its playlist, restores the saved scroll
	 * position, then runs a pending auto-play request.
	 */
	private void setupAdapter()
	{
		if (recyclerView == null)
			return;

		final Context context = this;
		if (recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new PlaylistAdapter(context, this, this, playlist, R.layout.audio_list_row_audio604173));
		}
		else {
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(playlist);
		}

		restoreListPosition();

		// Auto-play needs both the playlist and the service; without either, the request waits for
		// onServiceConnected.
		if (playlist != null && audioService != null)
		{
			// After loading or expanding a playlist, start the requested track.
			if (autoPlayTrack >= 0)
			{
				boolean samePlaylist = playlist.matches(audioService.getPlaylist());

				// Playing only when stopped or paused on another list avoids interrupting what the
				// service is doing for this playlist.
				final boolean performPlay =
					audioService.isStopped()
					|| (audioService.isPaused() && !samePlaylist);
				if (performPlay)
					playTrack(autoPlayTrack);

				autoPlayTrack = -1;
			}
			else if (pendingAutoPlay)
			{
				boolean samePlaylist = playlist.matches(audioService.getPlaylist());

				final boolean performPlay =
					audioService.isStopped()
					|| (audioService.isPaused() && !samePlaylist);
				if (performPlay)
					playTrack(0);
			}
			pendingAutoPlay = false;
		}
	}

	private SharedPreferences getAppPreferences()
	{
		// Shuffle and repeat choices live in this named file, separate from the activity's own
		// preferences used for the list position.
		return getSharedPreferences("net.mivorio.dev528355.app520497.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * The saved value wins. Because the stored mode defaults to OFF, the playlist and service
	 * fallbacks are used only when no preferences object is available; a stored unknown name makes
	 * valueOf throw.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode mode = getSavedRepeatMode();
		if (mode == null)
		{
			if (playlist != null)
				mode = playlist.repeatMode;
			else if (audioService != null)
				mode = audioService.getRepeatMode();
			else
				mode = Playlist.RepeatMode.OFF;
		}
		return mode;
	}

	/**
	 * Same rule as getRepeatMode: with nothing stored the result is SEQUENTIAL, whatever the
	 * playlist says.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode mode = getSavedShuffleMode();
		if (mode == null)
		{
			if (playlist != null)
				mode = playlist.shuffleMode;
			else if (audioService != null)
				mode = audioService.getShuffleMode();
			else
				mode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return mode;
	}

	private Playlist.RepeatMode getSavedRepeatMode()
	{
		Playlist.RepeatMode mode = null;
		SharedPreferences prefs = getAppPreferences();
		if (prefs != null)
		{
			String modeText = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			mode = Playlist.RepeatMode.valueOf(modeText);
		}
		return mode;
	}

	private Playlist.ShuffleMode getSavedShuffleMode()
	{
		Playlist.ShuffleMode mode = null;
		SharedPreferences prefs = getAppPreferences();
		if (prefs != null)
		{
			String modeText = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			mode = Playlist.ShuffleMode.valueOf(modeText);
		}
		return mode;
	}

	/**
	 * Scrolls to the index saved by saveListPosition, or to the top when none is stored.
	 */
	private void restoreListPosition()
	{
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null)
		{
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(listIndex);
		}
	}

	private void saveListPosition()
	{
		if (layoutManager != null)
		{
			// The first fully visible row is stored; with no such row, index 0 is stored.
			int position = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (position == RecyclerView.NO_POSITION)
				position = 0;
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", position);
					if (playlist != null)
					{
						// Player state and current track are stored next to the scroll index in
						// the activity's preferences.
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					// commit writes synchronously before onPause returns.
					editor.commit();
				}
			}
		}
	}

	@Override
	public void onPause()
	{
		super.onPause();
		// The list position is saved on every pause so setupAdapter can restore it later.
		saveListPosition();

		retainingInstance = false;
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected final boolean shouldShowAds()
	{
		return adHelper.isAllowed(this, "none");
	}

	@Override
	protected final void setContentLayout()
	{
		setContentView(R.layout.audio_main);
	}

	/**
	 * Binds the playback service with a START action, binds the cache service, registers the three
	 * local receivers and refreshes the controls. Each receiver is registered only when its field
	 * is null, so repeated calls do not register twice.
	 */
	@Override
	public void onStart()
	{
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !bindRequested)
		{
			bindRequested = true;
			Intent intent = new Intent("net.mivorio.dev528355.app520497.audio.action.START", null,
				this, AudioService.class);
			intent.putExtra("net.mivorio.dev528355.app520497.extra.PLAYER_TYPE", 0);
			bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound)
		{
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
			// Marked bound at request time so onStop unbinds even if the connection never arrived.
			cacheBound = true;
		}

		if (audioServiceReceiver == null)
		{
			// Register our receiver for service-related events.
			IntentFilter serviceFilter = new IntentFilter("net.mivorio.dev528355.app520497.broadcast.STATE_CHANGED");
			serviceFilter.addAction("net.mivorio.dev528355.app520497.broadcast.NOW_PLAYING_TEXT_CHANGED");
			serviceFilter.addAction("net.mivorio.dev528355.app520497.broadcast.POSITION_CHANGED");
			serviceFilter.addAction("net.mivorio.dev528355.app520497.broadcast.TRACK_CHANGED");
			serviceFilter.addAction("net.mivorio.dev528355.app520497.broadcast.ERROR");
			serviceFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			// The broadcast manager is created in onCreate, which always runs before the first
			// onStart.
			if (audioServiceReceiver != null)
				broadcastManager.registerReceiver(audioServiceReceiver, serviceFilter);
		}

		if (ringtoneReceiver == null)
		{
			// Register our receiver for ringtone events.
			IntentFilter ringtoneFilter = new IntentFilter("net.mivorio.dev528355.app520497.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("net.mivorio.dev528355.app520497.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
				broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
		}

		if (playlistManagerReceiver == null)
		{
			// Register our receiver for playlist manager events.
			IntentFilter playlistFilter = new IntentFilter("net.mivorio.dev528355.app520497.Audio604173.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistFilter.addAction("net.mivorio.dev528355.app520497.Audio604173.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistFilter.addAction("net.mivorio.dev528355.app520497.Audio604173.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistFilter.addAction("net.mivorio.dev528355.app520497.Audio604173.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistFilter.addAction("net.mivorio.dev528355.app520497.Audio604173.PlaylistManager.broadcast.ERROR");
			playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
			{
				broadcastManager.registerReceiver(playlistManagerReceiver, playlistFilter);
			}
		}

		updatePlaybackUi();
	}

	/**
	 * For expandable playlists, asks the manager what it last did: an expanded playlist is
	 * expanded again, and a saved one is reloaded when older than 86,400,000 ms, which is 24
	 * hours.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();
		if (playlistExpandable)
		{
			AdManager.refresh();
			PlaylistStatus status = Audio604173_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED)
				loadPlaylist(86400000L);
		}
	}

	/**
	 * False when the service or the local playlist is missing, or when the service's playlist does
	 * not match the local one.
	 */
	private boolean isPlayingOurPlaylist()
	{
		return audioService != null
			&& playlist != null
			&& playlist.matches(audioService.getPlaylist());
	}

	private void applyThemeColors(int text)
	{
		// -1 means: take the text color from the toolbar theme.
		if (text == -1)
		{
			// A text color of -1 takes the toolbar theme's text color; if the theme cannot be
			// resolved, primaryColor keeps its value.
			final int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (themeId != 0)
			{
				primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
			}
		}
		else {
			primaryColor = text;
		}

		// Secondary starts equal to primary and is derived from the toolbar theme when the theme
		// resolves.
		secondaryColor = primaryColor;
		final int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (themeId != 0)
		{
			secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, themeId), primaryColor);
		}

		ImageView playView = (ImageView)findViewById(R.id.play);
		if (playView != null)
			playView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		ImageView pauseView = (ImageView)findViewById(R.id.pause);
		if (pauseView != null)
			pauseView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

		// These lookups use local variables, so the cached view fields stay untouched.
		TextView trackTitleView = (TextView)findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setTextColor(primaryColor);

		TextView currentTimeView = (TextView)findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setTextColor(primaryColor);

		final ImageView prev = (ImageView)findViewById(R.id.prev);
		if (prev != null)
			prev.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		final ImageView next = (ImageView)findViewById(R.id.next);
		if (next != null)
			next.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

		// Shuffle and repeat start in the secondary tint; updateShuffleIndicator and
		// updateRepeatIndicator later switch an active mode to primary.
		ImageView shuffleView = (ImageView)findViewById(R.id.indicator_shuffle);
		if (shuffleView != null)
			shuffleView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		ImageView repeatView = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatView != null)
			repeatView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);

		TextView totalTimeView = (TextView)findViewById(R.id.time_total);
		if (totalTimeView != null)
			totalTimeView.setTextColor(primaryColor);
	}

	private void setTrackTitle(String text)
	{
		// statusText is updated even when the view cannot be found, so later comparisons and saved
		// state still see the text.
		statusText = text;
		if (trackTitleView == null)
			trackTitleView = (TextView)findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(text);
	}

	private void setCurrentTimeText(String text)
	{
		if (currentTimeView == null)
			currentTimeView = (TextView)findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(text);
	}

	private void setTotalTimeText(String text)
	{
		if (totalTimeView == null)
			totalTimeView = (TextView)findViewById(R.id.time_total);
		if (totalTimeView != null)
			totalTimeView.setText(text);
	}

	private void updatePlayPauseButtons(boolean playing)
	{
		// Pause is shown only when playing and the service plays this playlist; exactly one of the
		// two buttons is visible.
		final boolean showPause = playing && isPlayingOurPlaylist();

		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
		{
			if (showPause)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}
		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
		{
			if (showPause)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	@Override
	public void onClick(View v)
	{
		if (v == null)
			return;

		// Play hands the local playlist to the service and asks it to play the current index, or
		// index 0 with no playlist; pause and stop just send the matching service action.
		int id = v.getId();
		if (id == R.id.play)
		{
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.retryCount = 0;
				Intent intent = new Intent(audioService.getPlayAction(),
						null, this, audioService.getClass());
				intent.putExtra("net.mivorio.dev528355.app520497.extra.TRACK_INDEX",
						playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("net.mivorio.dev528355.app520497.extra.PLAYER_TYPE", 0);
				startService(intent);

				getEventName();
				getString(R.string.Audio604173_activity_title);
				Analytics.logEvent("Audio", "Play", "Audio604173");
			}
		}
		else if (id == R.id.pause)
		{
			if (audioService != null)
			{
				Intent intent = new Intent(audioService.getPauseAction(),
						null, this, audioService.getClass());
				startService(intent);
			}
		}
		else if (id == R.id.stop)
		{
			if (audioService != null)
			{
				Intent intent = new Intent(audioService.getStopAction(),
						null, this, audioService.getClass());
				startService(intent);
			}
		}
		else if (id == R.id.prev)
		{
			// When the service plays this playlist it moves to the previous track; otherwise only
			// the local cursor moves and the list is repainted, without playing.
			if (isPlayingOurPlaylist())
			{
				Intent intent = new Intent(audioService.getPrevAction(),
						null, this, audioService.getClass());
				startService(intent);
			}
			else if (playlist != null)
			{
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.next)
		{
			if (isPlayingOurPlaylist())
			{
				Intent intent = new Intent(audioService.getNextAction(),
						null, this, audioService.getClass());
				startService(intent);
			}
			else if (playlist != null)
			{
				playlist.next(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.indicator_shuffle)
		{
			// Toggles between SEQUENTIAL and SHUFFLE and shows the new state as a toast.
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			else
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
		}
		else if (id == R.id.indicator_repeat)
		{
			// Repeat cycles OFF, then one track, then all tracks, then OFF.
			Playlist.RepeatMode mode = getRepeatMode();
			switch (mode)
			{
			case OFF:
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
				break;

			case ONE_TRACK:
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
				break;

			case ALL_TRACKS:
				setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
				break;

			default:
				break;
			}
		}
	}

	private void showToast(String text)
	{
		// Empty or null text shows nothing.
		if (text != null && text.length() > 0)
		{
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null)
			{
				toast.setText(text);
				toast.show();
			}
		}
	}

	/**
	 * OFF shows the plain icon in the secondary tint, ONE_TRACK the repeat-one icon in primary,
	 * ALL_TRACKS the plain icon in primary; any other mode gets the plain icon in secondary.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode)
	{
		final ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null)
		{
			int color;
			switch (mode)
			{
			case OFF:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				color = secondaryColor;
				break;

			case ONE_TRACK:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				color = primaryColor;
				break;

			case ALL_TRACKS:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
				color = primaryColor;
				break;

			default:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
				return;
			}
			repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * SEQUENTIAL shows the shuffle icon in the secondary tint; SHUFFLE keeps the current icon and
	 * tints it primary.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode)
	{
		final ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null)
		{
			int color;
			switch (mode)
			{
			case SEQUENTIAL:
				shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				color = secondaryColor;
				break;

			case SHUFFLE:
				color = primaryColor;
				break;

			default:
				shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
				return;
			}
			shuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Applies the mode to the service and the local playlist, updates the indicator and stores it
	 * under REPEAT_MODE, where getRepeatMode will read it first from then on.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(mode);
		}
		if (playlist != null)
			playlist.repeatMode = mode;

		updateRepeatIndicator(mode);

		SharedPreferences prefs = getAppPreferences();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0)
			showToast(message);
	}

	/**
	 * The local playlist is reshuffled on every switch to SHUFFLE; the service's playlist is
	 * reshuffled only when hasSameOrder reports a different order from the local one. The mode is
	 * stored under PLAYLIST_MODE.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE)
				playlist.shuffle();
		}

		Playlist servicePlaylist = null;
		if (audioService != null)
			servicePlaylist = audioService.getPlaylist();
		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE)
			{
				if (playlist == null || !servicePlaylist.hasSameOrder(playlist))
					servicePlaylist.shuffle();
			}
		}

		updateShuffleIndicator(mode);

		SharedPreferences prefs = getAppPreferences();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0)
			showToast(message);
	}

	@Override
	public final void onItemClick(int position)
	{
		// Negative positions from the adapter are ignored.
		if (position < 0)
			return;

		playTrack(position);

		getEventName();
		getString(R.string.Audio604173_activity_title);
		Analytics.logEvent("Audio", "Play", "Audio604173");
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// The item ID holds the track index.
		int currentPosition = item.getItemId();
		Intent intent = null;

		if (currentPosition == -1)
			return super.onContextItemSelected(item);

		final int groupId = item.getGroupId();
		switch (groupId)
		{
			case 1: // Ringtone
				if (ringtoneMenuEnabled)
				{
					// Sound actions need WRITE_SETTINGS first; without it the user is sent to the
					// system settings screen, and otherwise the chain continues with the storage
					// permission.
					if (!canWriteSettings())
						requestWriteSettingsPermission(1, currentPosition);
					else
						requestStoragePermissionThenSet(1, currentPosition);
				}
				break;

			case 2: // Notification
				if (notificationMenuEnabled)
				{
					if (!canWriteSettings())
						requestWriteSettingsPermission(2, currentPosition);
					else
						requestStoragePermissionThenSet(2, currentPosition);
				}
				break;

			case 3: // Alarm
				if (alarmMenuEnabled)
				{
					if (!canWriteSettings())
						requestWriteSettingsPermission(3, currentPosition);
					else
						requestStoragePermissionThenSet(3, currentPosition);
				}
				break;

			case 4: // Share
				if (contextShareEnabled)
				{
					if (playlist != null)
					{
						AudioItem currentItem = playlist.getItem(currentPosition);
						if (currentItem != null)
						{
							String message = getNowPlayingText(currentItem);
							// The share text is built from the row's own item; the label fallback
							// is used only when that text is empty.
							if (message.length() == 0)
								message = getString(R.string.listening_to, TrackLabels.getLabel(this, selectedIndex));
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, message);
						}
						else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					if (intent != null)
						startActivity(intent);
				}
				break;

			case 6: // Track info
				if (playlist != null)
				{
					final AudioItem infoItem = playlist.getItem(currentPosition);
					if (infoItem != null)
					{
						// Storing the item before showing the progress dialog is required, since
						// onPrepareDialog reads it to start the lookup.
						gettingTrackInfo = infoItem;
						showDialog(TRACK_INFO_PROGRESS_DIALOG);
					}
				}
				break;

			case 11: // Download and play
				if (playlist != null)
				{
					final AudioItem movieItem = playlist.getItem(currentPosition);
					if (movieItem != null && movieItem.isCacheable())
					{
						if (!movieItem.type.isLiveStream())
						{
							// The play intent is wrapped as a pending intent for the cache service
							// to fire when the download ends. A separate RequestCodes.next() call
							// for the load intent keeps the two pending intents from sharing a
							// request code.
							int requestCode = RequestCodes.next();
							Playlist currentPlaylist = playlist;
							String title = movieItem.title;
							intent = new Intent("net.mivorio.dev528355.app520497.audio.action.PLAY", null,
								this, AudioService.class);
							intent.putExtra("net.mivorio.dev528355.app520497.extra.TRACK_INDEX", currentPosition);
							intent.putExtra("net.mivorio.dev528355.app520497.extra.PLAYER_TYPE", 0);
							if (currentPlaylist != null)
								intent.putExtra("net.mivorio.dev528355.app520497.extra.PLAYLIST_ID", currentPlaylist.id);
							intent.putExtra("net.mivorio.dev528355.app520497.extra.PLAYLIST_MANAGER_PREFIX",
								Audio604173_PlaylistManager.getActionPrefix());
							if (title != null && !title.isEmpty())
								intent.putExtra("net.mivorio.dev528355.app520497.extra.TITLE", title);
							Intent loadIntent = Audio604173_PlaylistManager.createLoadIntent(this, "Audio604173_playlist.json");
							intent.putExtra("net.mivorio.dev528355.app520497.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
							PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, intent, 0);

							if (pendingIntent != null)
							{
								// With the cache service bound the download is requested directly;
								// otherwise a DOWNLOAD intent carries the URI, AUTOPLAY and the
								// pending play intent.
								if (audioCacheService != null)
								{
									audioCacheService.download(movieItem.uri, false, true, pendingIntent);
								}
								else {
									Intent downloadIntent = new Intent("net.mivorio.dev528355.app520497.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(), AudioCacheService.class);
									downloadIntent.putExtra("net.mivorio.dev528355.app520497.extra.FROM_URI", movieItem.uri);
									downloadIntent.putExtra("net.mivorio.dev528355.app520497.extra.AUTOPLAY", true);
									downloadIntent.putExtra("net.mivorio.dev528355.app520497.extra.AUTOPLAY_INTENT", pendingIntent);
									startService(downloadIntent);
								}

								getEventName();
								getString(R.string.Audio604173_activity_title);
								Analytics.logEvent("Audio", "Play", "Audio604173");
							}
							else {
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							}
						}
					}
				}
				break;

			case 12: // Download
				if (playlist != null)
				{
					final AudioItem movieItem = playlist.getItem(currentPosition);
					if (movieItem != null && movieItem.isCacheable())
					{
						if (!movieItem.type.isLiveStream())
						{
							// Plain download without auto-play, sent directly or by intent
							// depending on whether the cache service is bound.
							if (audioCacheService != null)
							{
								audioCacheService.downloadFile(movieItem.uri);
							}
							else {
								intent = new Intent("net.mivorio.dev528355.app520497.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
								intent.putExtra("net.mivorio.dev528355.app520497.extra.FROM_URI", movieItem.uri);
								intent.putExtra("net.mivorio.dev528355.app520497.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
				}
				break;

			case 13: // Cancel download
				// Cancelling needs the bound cache service; otherwise nothing happens.
				if (playlist != null && audioCacheService != null)
				{
					final AudioItem movieItem = playlist.getItem(currentPosition);
					if (movieItem != null)
					{
						audioCacheService.cancelDownload(movieItem.uri);
					}
				}
				break;

			case 14:
			case 15: // Play this track
				playTrack(currentPosition);

				getEventName();
				getString(R.string.Audio604173_activity_title);
				Analytics.logEvent("Audio", "Play", "Audio604173");
				break;

			case 16: // Pause
				if (audioService != null && playlist != null)
				{
					boolean samePlaylist = playlist.matches(audioService.getPlaylist());
					// Pause and stop act only when the service plays this playlist and the row is
					// its current track.
					if (samePlaylist && playlist.isCurrentIndex(currentPosition))
					{
						audioService.retryCount = 0;
						audioService.setAutoStart(false);
						Intent pauseIntent = new Intent(audioService.getPauseAction(),
								null, this, audioService.getClass());
						startService(pauseIntent);
					}
				}
				break;

			case 17: // Stop
				if (audioService != null && playlist != null)
				{
					boolean samePlaylist = playlist.matches(audioService.getPlaylist());
					if (samePlaylist && playlist.isCurrentIndex(currentPosition))
					{
						audioService.retryCount = 0;
						audioService.setAutoStart(false);
						Intent stopIntent = new Intent(audioService.getStopAction(),
								null, this, audioService.getClass());
						startService(stopIntent);
					}
				}
				break;

			case 18: // Start from beginning
				if (audioService != null && playlist != null)
				{
					boolean shouldRefresh = false;
					boolean samePlaylist = playlist.matches(audioService.getPlaylist());
					// For the current track of this playlist, playback seeks to 0 and the stored
					// progress is reset; for any other row only the stored progress is reset, and
					// only when the cache service is bound.
					if (samePlaylist && playlist.isCurrentIndex(currentPosition))
					{
						audioService.retryCount = 0;
						audioService.setAutoStart(false);
						audioService.seekTo(0);
						if (audioCacheService != null)
						{
							audioCacheService.setProgress2(playlist.getUri(currentPosition), 0);
						}
						shouldRefresh = true;
					}
					else if (audioCacheService != null)
					{
						audioCacheService.setProgress2(playlist.getUri(currentPosition), 0);
						shouldRefresh = true;
					}
					if (shouldRefresh)
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
				}
				break;

			case 19: // Delete downloaded file
				if (playlist != null)
				{
					final AudioItem movieItem = playlist.getItem(currentPosition);
					if (movieItem != null)
					{
						// Without a bound cache service the deletion is sent as a DELETE intent.
						if (audioCacheService == null)
						{
							intent = new Intent("net.mivorio.dev528355.app520497.AudioCache.action.DELETE", null,
								getApplicationContext(), AudioCacheService.class);
							intent.putExtra("net.mivorio.dev528355.app520497.extra.FROM_URI", movieItem.uri);
							startService(intent);
						}
						else {
							audioCacheService.deleteFile(movieItem.uri);
						}
					}
				}
				break;

			default:
				return super.onContextItemSelected(item);
		}

		// Known groups report the item as handled even when their feature flag is off.
		return true;
	}

	private boolean hasTelephony()
	{
		TelephonyManager telephony = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		// A null manager counts as having telephony; only PHONE_TYPE_NONE reports none.
		boolean hasTelephony = telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
		return hasTelephony;
	}

	private boolean canWriteSettings()
	{
		boolean canWrite = false;
		// Before API level 23 no runtime grant is needed, so writing settings is always allowed.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			canWrite = Settings.System.canWrite(this);
		else
			canWrite = true;
		return canWrite;
	}

	/**
	 * Records the pending request, then asks for the storage permission, showing an explanation
	 * first when the platform suggests one; the request code is the menu type so
	 * onRequestPermissionsResult can resume.
	 */
	private void requestStoragePermissionThenSet(final int type, final int item)
	{
		this.pendingPermissionType = type;
		this.pendingPermissionItem = item;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
			!= PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				// Explain why the permission is needed before asking again.
				String message = getString(R.string.file_save_permission_request);
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
						case DialogInterface.BUTTON_POSITIVE:
							// The request code is read from pendingPermissionType when OK is
							// tapped, so it matches the menu type recorded above.
							ActivityCompat.requestPermissions(Audio604173.this,
								new String[]
								{
									Manifest.permission.WRITE_EXTERNAL_STORAGE
								},
								pendingPermissionType);
							break;

						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingPermissionType = -1;
							pendingPermissionItem = -1;
							break;
						}
					}
				};

				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						pendingPermissionType = -1;
						pendingPermissionItem = -1;
					}
				};

				showConfirmDialog(message, listener, cancelListener);
			}
			else
			{
				ActivityCompat.requestPermissions(this,
					new String[]
					{
						Manifest.permission.WRITE_EXTERNAL_STORAGE
					},
					type);
			}
		}
		else {
			// Permission already granted, just set the file as sound.
			switch (type)
			{
			case 1:
				setAsSound(item, 1);
				break;
			case 2:
				setAsSound(item, 2);
				break;
			case 3:
				setAsSound(item, 4);
				break;
			default:
				break;
			}

			pendingPermissionType = -1;
			pendingPermissionItem = -1;
		}
	}

	/**
	 * Records the pending request and asks the user, in a confirm dialog, to allow this app to
	 * change system settings.
	 */
	private void requestWriteSettingsPermission(final int type, final int item)
	{
		this.pendingPermissionType = type;
		this.pendingPermissionItem = item;

		String message = getString(R.string.write_settings_permission_request);
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
				case DialogInterface.BUTTON_POSITIVE:
					Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					intent.setData(Uri.parse("package:net.mivorio.dev528355.app520497"));
					// Request code 50 is matched in onActivityResult to continue the chain.
					startActivityForResult(intent, 50);
					break;

				case DialogInterface.BUTTON_NEGATIVE:
				default:
					pendingPermissionType = -1;
					pendingPermissionItem = -1;
					break;
				}
			}
		};

		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialog)
			{
				pendingPermissionType = -1;
				pendingPermissionItem = -1;
			}
		};

		showConfirmDialog(message, listener, cancelListener);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Back from the settings screen: if the grant was given and a request is pending, the
		// storage step follows; otherwise the pending request is dropped.
		if (requestCode == 50)
		{
			if (canWriteSettings())
			{
				if (pendingPermissionType != -1 && pendingPermissionItem != -1)
				{
					requestStoragePermissionThenSet(pendingPermissionType, pendingPermissionItem);
				}
			}
			else {
				pendingPermissionType = -1;
				pendingPermissionItem = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Takes sound types 1, 2 and 4, not menu types; any other value, including menu type 3,
	 * throws.
	 */
	private String getSoundTypeName(int type)
	{
		int resId = R.string.ringtone;
		switch (type)
		{
		case 1:
			resId = R.string.ringtone;
			break;
		case 2:
			resId = R.string.notification_sound;
			break;
		case 4:
			resId = R.string.alarm_sound;
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}

		return getString(resId);
	}

	private static boolean isExternalStorageMounted()
	{
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	private void setAsSound(int item, int type)
	{
		// Without mounted external storage the action stops with a toast naming the sound type.
		if (!isExternalStorageMounted())
		{
			String typeName = getSoundTypeName(type);
			String message = getString(R.string.unable_to_set_no_external_storage, typeName);
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
			return;
		}

		if (playlist != null)
		{
			AudioItem currentItem = null;
			if (playlist.isValidIndex(item))
				currentItem = playlist.getItem(item);
			if (currentItem != null)
			{
				// Live streams cannot be set as a sound. A ringtone (type 1) needs telephony,
				// while notification and alarm sounds are allowed on any device.
				if (currentItem.type.isLiveStream())
				{
					String typeName = getSoundTypeName(type);
					String message = getString(R.string.unable_to_set_live_stream, typeName);
					Toast.makeText(this, message, Toast.LENGTH_LONG).show();
				}
				else if (hasTelephony() || type != 1)
				{
					// The ringtone service receives the item, the playlist folder and the sound
					// type; its outcome arrives as broadcasts for SetRingtoneReceiver.
					Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
					ringtoneIntent.putExtra("net.mivorio.dev528355.app520497.SetRingtoneService.AUDIO_ITEM", currentItem);
					ringtoneIntent.putExtra("net.mivorio.dev528355.app520497.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					ringtoneIntent.putExtra("net.mivorio.dev528355.app520497.SetRingtoneService.RINGTONE_TYPE", type);
					startService(ringtoneIntent);
				}
				else {
					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
				}
			}
			else {
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
		}
		else {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
	}

	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
		DialogInterface.OnCancelListener cancelListener)
	{
		// OK and Cancel share one listener, which tells them apart by the which argument;
		// dismissing the dialog goes to cancelListener.
		new AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, listener)
			.setNegativeButton(android.R.string.cancel, listener)
			.setOnCancelListener(cancelListener)
			.create()
			.show();
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Must be set before onStart, which registers the receivers on it.
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setActivityTitle(R.string.Audio604173_activity_title);

		// The control bar is inflated from its stub before the buttons inside it are looked up.
		ViewStub controls = (ViewStub)findViewById(R.id.music_controls);
		if (controls != null)
		{
			controls.setLayoutResource(R.layout.music_controls);
			controls.setInflatedId(View.NO_ID);
			View stub = controls.inflate();
			if (stub == null)
				controls.setVisibility(View.GONE);
		}

		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);

		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);

		final ImageButton prev = (ImageButton)findViewById(R.id.prev);
		if (prev != null)
			prev.setOnClickListener(this);
		final ImageButton next = (ImageButton)findViewById(R.id.next);
		if (next != null)
			next.setOnClickListener(this);

		final ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null)
			shuffleIndicator.setOnClickListener(this);

		final ImageButton repeatIndicator = (ImageButton)findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null)
			repeatIndicator.setOnClickListener(this);

		// The list must be set up before any setupAdapter call below.
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		boolean savedTrackInfoShown = false;
		if (savedInstanceState != null)
		{
			savedTrackInfoShown = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = savedTrackInfoShown;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			gettingTrackInfo = savedInstanceState.getParcelable("GettingTrackInfo");

			// A pending lookup counts as a shown info dialog, so the reload below uses a zero age
			// limit.
			if (gettingTrackInfo != null)
				savedTrackInfoShown = true;

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
				setTrackTitle(statusText);

			progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		final Intent intent = getIntent();
		if (intent != null)
		{
			// -1 means no auto-play request; the track is played once the playlist and the service
			// are ready.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		pendingAutoPlay = false;

		// When the manager is idle, expandable playlists are loaded through it and others are
		// built from the resource arrays at once; when it is busy, its current playlist is reused.
		if (!Audio604173_PlaylistManager.isLoadingOrExpanding(this))
		{
			// Expandable playlists are loaded by the playlist manager; others are built from resources.
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio604173_track_types, R.array.Audio604173_track_files);
			if (playlistExpandable)
			{
				needRefresh = true;
				long expireMillis = 1000 * 60 * 60 * 24; // Refresh every 24 hours
				// A zero age limit is passed instead when the track info dialog was showing or a
				// lookup was pending.
				if (showingTrackInfo || savedTrackInfoShown)
					expireMillis = 0;
				loadPlaylist(expireMillis);
			}
			else {
				// Non-expandable playlists are built synchronously from the four arrays, so the
				// adapter can be set up right away.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.id = "Audio604173/playlist_80";
				Playlist.PlaylistExpander loaded = expander.fromResources(this,
						R.array.Audio604173_track_files,
						R.array.Audio604173_track_titles,
						R.array.Audio604173_track_descriptions,
						R.array.Audio604173_track_types);
				loaded.expandMode = Playlist.ExpandMode.AUTOMATIC;
				loaded.shuffleMode = getShuffleMode();
				loaded.repeatMode = getRepeatMode();
				loaded.name = getClass().getName();
				playlist = loaded.build();

				setupAdapter();
			}
		}
		else {
			if (savedInstanceState == null)
			{
				// Only on a fresh start; a recreated activity has already restored these flags
				// from saved state.
				needRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Audio604173_track_types, R.array.Audio604173_track_files);
			}

			playlist = Audio604173_PlaylistManager.getCurrentPlaylist();
			if (playlist != null)
				setupAdapter();

			// Shows the spinner when the manager is still expanding.
			if (Audio604173_PlaylistManager.isExpanding(this))
				this.startRefreshProgress();
		}

		// Volume keys adjust the music stream while this screen is shown.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
			lastRotation = display.getRotation();

		// -1 takes the text color from the toolbar theme.
		applyThemeColors(-1);
	}

	@Override
	public void onStop()
	{
		super.onStop();

		// An expandable playlist is saved on stop unless the manager is already saving or
		// expanding it.
		if (playlistExpandable && !Audio604173_PlaylistManager.isSavingOrExpanding(this))
			savePlaylist();

		// The sync task is cancelled before the cache service it uses is unbound.
		if (cacheTask != null)
		{
			cacheTask.cancel(true);
			cacheTask = null;
		}

		if (cacheBound)
		{
			unbindService(cacheConnection);
			cacheBound = false;
		}

		// Both flags are cleared so the next onStart binds again.
		if (bindRequested || serviceBound)
		{
			unbindService(serviceConnection);
			serviceBound = false;
			bindRequested = false;
		}

		if (audioServiceReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (ringtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistManagerReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// View caches are dropped so later calls look the views up again.
		trackTitleView = null;
		seekBar = null;
		stopRefreshProgress();
	}

	@Override
	public void onDestroy()
	{
		// Cancels any running info lookup and drops the service reference before the activity goes
		// away.
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

		gettingTrackInfo = null;

		audioService = null;

		// Stops the blink timer so it no longer touches the current-time view.
		titleBlinker.stop();
		super.onDestroy();
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;
		final Intent intent;

		switch (item.getItemId())
		{
		case R.id.share:
			{
				// Builds the share text from the service's title and, for a cacheable item, its
				// URI; otherwise from the playlist's current item, falling back to the track
				// label.
				String message = "";
				if (audioService != null && audioService.hasTrack())
				{
					String text = audioService.getTrackTitle();
					// The no_track placeholder is not shared as a title.
					if (text != null && text.length() > 0 && !text.equals(getString(R.string.no_track)))
						message = getString(R.string.listening_to, text);

					AudioItem playingItem = audioService.getCurrentItem();
					// If the track is remote, add the URL to the message.
					if (playingItem != null && playingItem.isCacheable())
					{
						if (message.length() > 0)
							message += " ";
						message += playingItem.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					message = getNowPlayingText(playlist.getCurrentItem());
				}
				if (message.length() == 0)
					message = getString(R.string.listening_to, TrackLabels.getLabel(this, selectedIndex));
				intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, message);
				this.startActivity(intent);
			}
			handled = true;
			break;

		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			// Shuffle choices leave handled false so the base class also sees the item.
			handled = false;
			break;

		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			handled = false;
			break;

		case R.id.repeat_mode_off:
			// Repeat changes are applied only when a playlist exists.
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
			break;

		case R.id.repeat_mode_single:
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;

		case R.id.repeat_mode_all:
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;

		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;

		case R.id.refresh:
			{
				// The scroll position is saved first so setupAdapter restores it after the
				// expansion.
				saveListPosition();
				expandPlaylist();
				getEventName();
				getString(R.string.Audio604173_activity_title);
				Analytics.logEvent("Audio", "Refresh", "Audio604173");
			}
			handled = true;
			break;

		case R.id.stop:
			// Sends the stop action to the playback service when it is connected.
			if (audioService != null)
			{
				Intent stopIntent = new Intent(audioService.getStopAction(),
						null, this, audioService.getClass());
				startService(stopIntent);
			}
			handled = true;
			break;

		default:
			break;
		}

		if (!handled)
			handled = super.onOptionsItemSelected(item);

		return handled;
	}

	/**
	 * Example: title "Song", artist "A", no album, year "1999" gives "Song (A, 1999)"; a cacheable
	 * item appends a space and its URI, an item without title uses its URI, and the result is
	 * wrapped in the listening_to string.
	 */
	private String getNowPlayingText(AudioItem item)
	{
		String title = "";
		if (item != null)
		{
			if (item.title != null && item.title.length() > 0)
			{
				title = item.title;
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean artistOK = artist != null && artist.length() > 0;
				boolean albumOK = album != null && album.length() > 0;
				boolean yearOK = year != null && year.length() > 0;
				if (artistOK || albumOK || yearOK)
				{
					title += " (";
					if (artistOK)
					{
						title += artist;
						if (albumOK)
							title += ", " + album;
						if (yearOK)
							title += ", " + year;
					}
					else if (albumOK)
					{
						title += album;
						if (yearOK)
							title += ", " + year;
					}
					else {
						if (yearOK)
							title += year;
					}
					title += ")";
				}
				// If the track is remote, add the URL to the message.
				if (item.isCacheable())
				{
					if (title.length() > 0)
						title += " ";
					title += item.uri;
				}
			}
			else if (item.uri != null && item.uri.length() > 0)
			{
				title = item.uri;
			}
		}
		return getString(R.string.listening_to, title);
	}

	/**
	 * Moves the playlist cursor, then asks the service to play that index if the adapter has an
	 * item there. An unbound service is bound with the same intent and the controls are refreshed
	 * later in onServiceConnected.
	 */
	private void playTrack(int index)
	{
		if (playlist != null)
		{
			playlist.setCurrentIndex(index);
		}

		AudioItem item = null;
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		if (adapter != null)
		{
			item = (AudioItem)adapter.getItem(index);
		}
		if (item != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.retryCount = 0;
			audioService.setAutoStart(false);

			Intent intent = new Intent(audioService.getPlayAction(),
					null, this, audioService.getClass());
			intent.putExtra("net.mivorio.dev528355.app520497.extra.TRACK_INDEX", index);
			startService(intent);

			// Cleared so the next title update looks the view up again.
			trackTitleView = null;

			if (!serviceBound)
			{
				bindRequested = true;
				bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			updatePlaybackUi();
		}
	}

	/**
	 * max is the largest age in milliseconds that the manager is told to accept for the saved
	 * playlist file.
	 */
	private void loadPlaylist(long max)
	{
		final Intent intent = new Intent("net.mivorio.dev528355.app520497.Audio604173.PlaylistManager.action.LOAD",
				null, this, Audio604173_PlaylistManager.class);
		intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.FILENAME", "Audio604173_playlist.json");
		intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.MAX_AGE_MILLISECS", max);
		startService(intent);
	}

	// Brings the cache state of each playlist item in line with the files on disk and the player state.
	final class CacheSyncTask extends AsyncTask
	{
		/**
		 * Set by the cache connection before execute; the task reads the activity's fields through
		 * it from the background thread.
		 */
		Audio604173 activity;

		/**
		 * Walks the playlist off the main thread and returns a Boolean telling onPostExecute
		 * whether any cache entry changed. The loop stops early once the task is cancelled.
		 */
		@Override
		protected final Object doInBackground(Object[] params)
		{
			Playlist currentPlaylist = activity.playlist;
			AudioService player = activity.audioService;
			boolean changed = false;
			if (currentPlaylist != null && activity.audioCacheService != null)
			{
				// Cache and auto-download settings are read once per run.
				boolean storageReady = CacheSettings.isEnabled();
				boolean downloadAllowed = CacheSettings.isAutoDownloadEnabled();
				if (player != null)
				{
					boolean ourPlaylist = currentPlaylist.matches(player.getPlaylist());
					// When the service plays another playlist, the empty item is used so no row
					// counts as current.
					AudioItem currentItem = ourPlaylist ? player.getCurrentItem() : AudioItem.empty();
					int count = currentPlaylist.size();
					for (int i = 0; i < count && !isCancelled(); i++)
					{
						AudioItem audioItem = currentPlaylist.getItem(i);
						if (audioItem != null)
						{
							String uri = audioItem.uri;
							boolean isCurrent = audioItem.matches(currentItem);
							if (activity.audioCacheService.hasItem(uri))
							{
								CacheItem cacheItem = activity.audioCacheService.getItem(uri);
								// A cached entry whose file is gone, or whose storage is disabled,
								// is marked uncached; a DOWNLOADED entry not yet flagged becomes
								// cached if its file exists, or resets to NONE.
								if (cacheItem.downloaded)
								{
									if (!(storageReady && activity.localFileExists(cacheItem.fileName)))
									{
										activity.audioCacheService.setCached(uri, false);
										changed = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									if (storageReady && activity.localFileExists(cacheItem.fileName))
										activity.audioCacheService.setCached(uri, true);
									else
										activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
									changed = true;
								}

								CacheItem.CacheState state = cacheItem.state;
								// Queued items download when auto-download is allowed and the item
								// is cacheable and not a live stream; a PLAYING or STREAMING mark
								// on a row that is not the service's current track becomes
								// STOPPED.
								if (downloadAllowed && state == CacheItem.CacheState.QUEUED)
								{
									if (audioItem.isCacheable() && !audioItem.type.isLiveStream())
										activity.audioCacheService.downloadFile(audioItem.uri);
								}
								else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
									&& (!ourPlaylist || !isCurrent))
								{
									activity.audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}

							// The current track's entry mirrors the player: STREAMING or PLAYING
							// while playing, PAUSED while paused.
							if (ourPlaylist && isCurrent)
							{
								if (player.isPlaying())
								{
									if (player.isStreaming())
										activity.audioCacheService.setState(uri, CacheItem.CacheState.STREAMING);
									else
										activity.audioCacheService.setState(uri, CacheItem.CacheState.PLAYING);
									changed = true;
								}
								else if (player.isPaused())
								{
									activity.audioCacheService.setState(uri, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				}
				else {
					// Without a player only the downloaded flags are reconciled; unchanged entries
					// are skipped with continue so they do not count as changes.
					int count = currentPlaylist.size();
					for (int i = 0; i < count && !isCancelled(); i++)
					{
						AudioItem audioItem = currentPlaylist.getItem(i);
						if (audioItem != null)
						{
							String uri = audioItem.uri;
							if (activity.audioCacheService.hasItem(uri))
							{
								CacheItem cacheItem = activity.audioCacheService.getItem(uri);
								if (cacheItem.downloaded)
								{
									if (storageReady && activity.localFileExists(cacheItem.fileName))
										continue;
									activity.audioCacheService.setCached(uri, false);
								}
								else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
										continue;
									if (storageReady && activity.localFileExists(cacheItem.fileName))
										activity.audioCacheService.setCached(uri, true);
									else
										activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
								}
								changed = true;
							}
						}
					}
				}
			}
			return changed;
		}

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final void onPostExecute(Object result)
		{
			// The list is repainted only when the run finished uncancelled and changed at least
			// one entry.
			Boolean changed = (Boolean)result;
			if (!isCancelled() && changed && activity.recyclerView != null)
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}
}
