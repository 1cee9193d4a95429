/*
 * Runs an audio playlist screen: it shows the tracks in a RecyclerView, plays them through a bound
 * AudioService and tracks their cache state through a bound AudioCacheService. The playlist is
 * either built directly from resource arrays or loaded, expanded and saved by
 * Audio604188_PlaylistManager, which reports back through local broadcasts handled by
 * PlaylistManagerReceiver. Playback changes come back from the service through
 * AudioServiceReceiver broadcasts and a once-per-second progressRunnable, and these drive the seek
 * bar, time labels, title and play/pause buttons. Shuffle and repeat modes are kept in shared
 * preferences and pushed to both the local playlist and the service's playlist. Row context menus
 * can set a track as ringtone, notification or alarm sound after write-settings and storage
 * permission checks, share it, download it, or open a track-info dialog. onStart binds the
 * services and registers the receivers, and onStop unbinds and unregisters them in the same pairs.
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

public class Audio604188 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {
	/**
	 * Context menu group ids. Each menu entry uses one of these as its group and the track
	 * position as its item id, so onContextItemSelected switches on the group to pick the action
	 * and reads the track from the item id.
	 */
	private static final int CONTEXT_MENU_SET_RINGTONE = 1;
	private static final int CONTEXT_MENU_SET_NOTIFICATION = 2;
	private static final int CONTEXT_MENU_SET_ALARM = 3;
	private static final int CONTEXT_MENU_SHARE = 4;
	private static final int CONTEXT_MENU_ADD_TO_CACHE = 11;
	private static final int CONTEXT_MENU_DOWNLOAD = 12;
	private static final int CONTEXT_MENU_CANCEL_DOWNLOAD = 13;
	private static final int CONTEXT_MENU_PLAY = 14;
	private static final int CONTEXT_MENU_PLAY_STREAM = 15;
	private static final int CONTEXT_MENU_PAUSE = 16;
	private static final int CONTEXT_MENU_STOP = 17;
	private static final int CONTEXT_MENU_RESTART = 18;
	private static final int CONTEXT_MENU_DELETE = 19;

	/**
	 * Group id of the track-info entry; onContextItemSelected checks it before the action switch
	 * and opens the info lookup for that row.
	 */
	private static final int TRACK_INFO_GROUP = 6;

	/**
	 * Dialog ids for showDialog, onCreateDialog and onPrepareDialog. DIALOG_ASSET_INFO is the
	 * progress dialog shown while a lookup runs, and DIALOG_TRACK_INFO shows the result.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_ASSET_INFO = 3;

	/**
	 * Permission request codes. They are stored in pendingRequestCode, passed as the request code
	 * to requestPermissions, and mapped one-to-one to the RINGTONE_TYPE values in
	 * setAudioWithPermission and onRequestPermissionsResult.
	 */
	private static final int PERMISSION_SET_RINGTONE = 1;
	private static final int PERMISSION_SET_NOTIFICATION = 2;
	private static final int PERMISSION_SET_ALARM = 3;

	/**
	 * Sound types sent to SetRingtoneService; audioTypeName maps each one to a label and throws
	 * for any other value.
	 */
	private static final int RINGTONE_TYPE_RINGTONE = 1;
	private static final int RINGTONE_TYPE_NOTIFICATION = 2;
	private static final int RINGTONE_TYPE_ALARM = 4;

	/**
	 * Request code for the system write-settings screen; onActivityResult matches it to resume the
	 * pending ringtone request.
	 */
	private static final int REQUEST_WRITE_SETTINGS = 50;

	private static boolean active = true;

	/**
	 * Shared by every instance; shouldShowAds asks it whether ads are allowed for this screen.
	 */
	private static MivorioActivity.AdPolicy adPolicy = new MivorioActivity.AdPolicy();

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	private LocalBroadcastManager localBroadcastManager;

	private PlaylistManagerReceiver playlistReceiver;

	/**
	 * Item whose info lookup is running or about to run. onPrepareDialog reads it for
	 * DIALOG_ASSET_INFO, and onSaveInstanceState keeps it so a recreated activity knows track info
	 * was being fetched.
	 */
	AudioItem pendingItem;

	/**
	 * Vertical scroll offset of the track-info dialog's scroll view. It is captured in
	 * onSaveInstanceState, restored in onCreate and applied again in onPrepareDialog; it is reset
	 * to 0 for each new item.
	 */
	int scrollY;
	/**
	 * Texts of the track-info dialog, filled by showTrackInfo and read by onPrepareDialog; a null
	 * or empty value hides that section of the dialog.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * Last text passed to setTrackTitle, kept even when the title view is missing. Several paths
	 * compare it with the no_track string to decide whether the title may be overwritten or
	 * blanked.
	 */
	private String statusText;

	/**
	 * Uri compared by hasNewBadHtml: a live stream whose uri equals it skips the stream lookup and
	 * shows empty info. It is written from several threads' view, hence volatile, and survives
	 * recreation through the saved state.
	 */
	volatile String lastBadHtml;

	/**
	 * Refresh action item, kept only while the menu shows it. startProgressWhenReady records a
	 * spinner request made before the menu exists, and needRefresh decides whether the refresh
	 * item stays in the menu at all.
	 */
	private MenuItem refreshItem;
	private boolean startProgressWhenReady;
	private boolean needRefresh;

	/**
	 * True while the track-info dialog should be on screen; its OK and cancel handlers clear it,
	 * and onCreate uses it to pick the playlist load age.
	 */
	boolean showingTrackInfo;

	private Playlist playlist;
	private PendingTask pendingTask;
	private boolean retaining;

	private AudioService audioService;
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;

	private CacheSyncTask syncTask;

	private AudioCacheService cacheService;
	private boolean cacheBound;

	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	private View trackInfoView;

	/**
	 * Running info lookup. onDestroy and the progress dialog's cancel handler cancel it;
	 * showTrackInfo clears it when a result arrives.
	 */
	TrackInfoTask infoTask;

	/**
	 * If the menu is already built, the spinner starts now; otherwise the request is remembered
	 * and onCreateOptionsMenu starts it once refreshItem exists.
	 */
	private void startRefreshAnimation() {
		if (refreshItem != null) {
			MenuItemCompat.expandActionView(refreshItem);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	/**
	 * The pending flag is cleared even without a menu item, so a later onCreateOptionsMenu does
	 * not restart a spinner that was already stopped.
	 */
	private void stopRefreshAnimation() {
		if (refreshItem != null) {
			MenuItemCompat.collapseActionView(refreshItem);
		}
		startProgressWhenReady = false;
	}

	/**
	 * On connect it takes the service from the binder, refreshes the controls, and reconciles
	 * playlists: if the service already has a non-empty playlist that matches this one, the
	 * activity adopts the service's instance so both share one object; if the service has no
	 * tracks, it is given this playlist. A pending auto-play track from the launch intent is then
	 * played, or track 0 if playFirstOnConnect is set.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			// The reference may yield null, which is why later steps check audioService again
			// before using it.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;
			updateControls();
			// A paused playlist is shown by blinking the current time, so the blink restarts after
			// every reconnect.
			if (audioService != null && isPlaylistPlaying()
					&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				if (blinkTimer != null) blinkTimer.start();
			}
			if (playlist != null && audioService != null) {
				Playlist currentlyPlaying = audioService.getPlaylist();
				if (currentlyPlaying != null && currentlyPlaying.size() != 0) {
					// Adopting the service's instance keeps the current index and modes in one
					// object, so the list rows and the player agree without copying.
					if (playlist.matches(currentlyPlaying)) {
						playlist = currentlyPlaying;
						audioService.retryCount = 0;
						audioService.setAutoPlay(false);
						RecyclerView rv = Audio604188.this.recyclerView;
						PlaylistAdapter adapter = (PlaylistAdapter) rv.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(currentlyPlaying);
						}
					}
				} else {
					// The service has nothing to play, so it gets this playlist with retries reset
					// and auto-play off; nothing starts until a track is chosen.
					audioService.setPlaylist(playlist);
					audioService.retryCount = 0;
					audioService.setAutoPlay(false);
				}
				// Example: the intent asked for track 3. If the service is stopped, or paused on
				// another list, track 3 plays; if it is already playing this list, nothing
				// changes. Either way the request is reset to -1 so it fires only once.
				if (Audio604188.this.autoPlayTrack >= 0) {
					boolean playlistsMatch = playlist.matches(audioService.getPlaylist());
					if (audioService.isStopped() || (audioService.isPaused() && !playlistsMatch)) {
						playTrack(Audio604188.this.autoPlayTrack);
					}
					Audio604188.this.autoPlayTrack = -1;
					playFirstOnConnect = false;
				} else if (playFirstOnConnect) {
					playTrack(0);
					playFirstOnConnect = false;
				}
			}
			updateModeIcons();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; audioService keeps its reference, so code that checks
			// audioService != null still sees it.
			serviceBound = false;
		}
	};

	/**
	 * On connect it points the cache at the shared cache file, calls mergeAndDelete with the
	 * activity's own cache file name, and then starts CacheSyncTask to bring each track's cache
	 * entry in line with the files and the player.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
			cacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceRef.get();
			cacheBound = true;
			cacheService.setCurrentFile("audio_cache.dat");
			cacheService.mergeAndDelete("Audio604188_cache.dat");
			// The task reads the playlist, player and cache service through this field in the
			// background, so it must be set before execute.
			syncTask = new CacheSyncTask();
			syncTask.activity = Audio604188.this;
			syncTask.execute();
		}

		@Override
		public final void onServiceDisconnected(ComponentName componentName) {
			cacheBound = false;
			pendingTask = null;
		}
	};

	// Toggles the current time view on each tick while playback is paused
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			// Each tick flips the label's visibility; stopBlinking puts it back to VISIBLE so
			// playback never resumes with the time hidden.
			TextView timeView = Audio604188.this.currentTimeView;
			if (timeView != null) {
				timeView.setVisibility(Audio604188.this.blinkVisible ? View.VISIBLE : View.INVISIBLE);
				Audio604188.this.blinkVisible = !Audio604188.this.blinkVisible;
			}
		}
	});
	private int backgroundColor;
	/**
	 * Polls the service once per second while it plays. It reposts itself only when isPlaying is
	 * true, so pausing or stopping ends the loop until updateControls posts it again. A position
	 * of -1 means none is known, and the label then shows 0:00.
	 */
	private Runnable progressRunnable = new Runnable() {
		@Override
		public final void run() {
			AudioService status = audioService;
			if (status == null) return;
			SeekBar seekBar = Audio604188.this.seekBar;
			if (seekBar != null) {
				int pos = audioService.getCurrentPosition();
				if (pos != -1) {
					seekBar.setProgress(pos);
					updateCurrentTime(TimeFormatter.format(pos));
				} else {
					seekBar.setProgress(pos);
					updateCurrentTime("0:00");
				}
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressRunnable, 1000L);
				}
			}
		}
	};

	/**
	 * Rebuilds the player controls from the service's state. The seek bar is looked up again on
	 * every call because onStop clears the field. If there is no service or it plays another
	 * playlist, the controls are reset to an idle state and the method returns early.
	 */
	private void updateControls() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService == null || !isPlaylistPlaying()) {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayButtons(false);
				updateCurrentTime("0:00");
				updateTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlinking();
				// Rows mark the playing track, so the list is redrawn when playback no longer
				// belongs to this playlist.
				RecyclerView.Adapter dataAdapter = recyclerView.getAdapter();
				if (dataAdapter != null) {
					dataAdapter.notifyDataSetChanged();
				}
				return;
			}
			seekBar.setEnabled(true);
			// Duration and position are only read once the player is prepared; before that the bar
			// stays at 0.
			if (audioService.isPrepared()) {
				seekBar.setMax(audioService.getDuration());
				// The title is rewritten when the view was reset (playTrack clears titleView to
				// force this), when nothing has been shown yet, or when the title still reads
				// no_track; otherwise a title set by a broadcast is kept.
				if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				int pos = audioService.getCurrentPosition();
				if (pos != -1) {
					seekBar.setProgress(pos);
					updateCurrentTime(TimeFormatter.format(pos));
				} else {
					seekBar.setProgress(0);
					updateCurrentTime("0:00");
				}
				int duration = audioService.getDuration();
				updateTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");
				// Starts the once-per-second polling loop in progressRunnable.
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressRunnable, 1000L);
				}
			} else {
				seekBar.setProgress(0);
			}
			// Only changes made by the user seek; progress set by code (the fromUser flag is
			// false) only moves the bar. Seeking happens only when this playlist is the one in the
			// service, but the time label follows the thumb whenever a service exists.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public final void onProgressChanged(SeekBar seekBar, int value, boolean b) {
					if (b) {
						if (audioService != null) {
							if (isPlaylistPlaying()) {
								audioService.seekTo(value);
							}
							updateCurrentTime(TimeFormatter.format(value));
						}
					}
				}

				@Override
				public final void onStartTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public final void onStopTrackingTouch(SeekBar seekBar) {
				}
			});
			boolean playing = audioService.isPlaying();
			updatePlayButtons(playing);
		}
	}

	/**
	 * Passed to TrackLabels.getLabel when the share text would otherwise be empty.
	 */
	int lastIndex = -1;

	/**
	 * The intent carries only the action and the file name; the playlist itself is handed to the
	 * manager through setCurrentPlaylist before the service starts.
	 */
	private void requestPlaylistSave() {
		Intent managerIntent = new Intent("net.mivorio.dev528355.app520497.Audio604188.PlaylistManager.action.SAVE", null, Audio604188.this, Audio604188_PlaylistManager.class);
		managerIntent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.FILENAME", "Audio604188_playlist.json");
		Audio604188_PlaylistManager.setCurrentPlaylist(playlist);
		startService(managerIntent);
	}

	private boolean blinkVisible = false;

	/**
	 * Needed after a pause, because the blink may have left the time label invisible.
	 */
	private void stopBlinking() {
		if (blinkTimer != null && currentTimeView != null) {
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Builds the share text for one item. Example: title "Song", empty album, artist "Band", year
	 * "1999" gives "Song (Band, 1999)"; if the item has a URL, a space and the uri follow. With no
	 * title the uri alone is used, and a null item gives an empty name. The name is always wrapped
	 * in the listening_to string.
	 */
	private String describeNowPlaying(AudioItem item) {
		String name = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasAlbum || hasArtist || hasYear) {
					String texts = title + " (";
					if (hasAlbum) {
						texts += album;
						if (hasArtist) {
							texts += ", " + artist;
						}
						if (hasYear) texts += ", " + year;
					} else if (hasArtist) {
						texts += artist;
						if (hasYear) texts += ", " + year;
					} else if (hasYear) texts += year;
					title = texts + ")";
				}
				if (item.hasUrl()) {
					name = (title.length() > 0 ? title + " " : title) + item.uri;
				} else {
					name = title;
				}
			} else {
				String uri = item.uri;
				if (uri != null && uri.length() > 0) {
					name = item.uri;
				}
			}
		}
		return getString(R.string.listening_to, name);
	}

	/**
	 * The max age tells the manager how old a saved playlist may be; 86400000 ms is 24 × 60 × 60 ×
	 * 1000, one day, and callers pass 0 when restoring track info.
	 */
	private void requestPlaylistLoad(long maxAgeMilliseconds) {
		Intent managerIntent = new Intent("net.mivorio.dev528355.app520497.Audio604188.PlaylistManager.action.LOAD", null, Audio604188.this, Audio604188_PlaylistManager.class);
		managerIntent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.FILENAME", "Audio604188_playlist.json");
		managerIntent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
		startService(managerIntent);
	}

	/**
	 * The same listener serves both buttons, so callers switch on the button id; back or an
	 * outside tap goes to cancelListener instead.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	/**
	 * Reacts to playback broadcasts from the audio service. Every broadcast is ignored unless this
	 * playlist is the one in the service, so another screen's playback cannot change these
	 * controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isPlaylistPlaying()) return;
			if ("net.mivorio.dev528355.app520497.broadcast.STATE_CHANGED".equals(action)) {
				String stateText = intent.getStringExtra("net.mivorio.dev528355.app520497.extra.STATE");
				intent.getIntExtra("net.mivorio.dev528355.app520497.extra.PLAYER_TYPE", 0);
				// Enum.valueOf throws if the extra is missing or names no state, so the service
				// must always send a valid state name.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateText);
				switch (state) {
					case Preparing:
						// Preparing shows the new title right away and resets the position, with
						// the pause button shown ahead of playback.
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayButtons(true);
						stopBlinking();
						if (seekBar != null) seekBar.setProgress(0);
						updateCurrentTime("0:00");
						break;

					case Stopped:
						// onStop clears the seek bar field, so it is looked up again here before
						// being reset.
						if (Audio604188.this.seekBar == null) {
							Audio604188.this.seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (Audio604188.this.seekBar != null) {
							Audio604188.this.seekBar.setProgress(0);
						}
						updateCurrentTime("0:00");
						updatePlayButtons(false);
						stopBlinking();
						// The title is blanked only when it shows a track; a no_track title is
						// left as it is.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;

					case Playing:
						// updateControls reads duration and position and starts the progress loop
						// for the new track.
						updateControls();
						updatePlayButtons(true);
						stopBlinking();
						break;

					case Paused:
						updatePlayButtons(false);
						if (blinkTimer != null) blinkTimer.start();
						break;

					default:
						break;
				}
				// Row states depend on the playback state, so the list is redrawn after every
				// state change.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}

			} else if ("net.mivorio.dev528355.app520497.broadcast.POSITION_CHANGED".equals(action)) {
				SeekBar seekBar = Audio604188.this.seekBar;
				if (seekBar != null) {
					// A missing extra moves the bar to 0.
					int seekPosition = intent.getIntExtra("net.mivorio.dev528355.app520497.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					updateCurrentTime(TimeFormatter.format(seekPosition));
				}
			} else if ("net.mivorio.dev528355.app520497.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String npText = intent.getStringExtra("net.mivorio.dev528355.app520497.extra.NOW_PLAYING_TEXT");
				// An empty text falls back to no_track. While the player is stopped and the title
				// shows a track, the text is blanked, matching the Stopped case so a late
				// broadcast cannot bring an old title back.
				if (npText == null || npText.length() == 0) {
					npText = getString(R.string.no_track);
				} else if (audioService != null) {
					AudioService.PlaybackState state = audioService.getPlaybackState();
					if (state == AudioService.PlaybackState.Stopped &&
							statusText != null && !statusText.equals(getString(R.string.no_track))) {
						npText = "";
					}
				}
				setTrackTitle(npText);
			} else if (!"net.mivorio.dev528355.app520497.broadcast.TRACK_CHANGED".equals(action)
					&& "net.mivorio.dev528355.app520497.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("net.mivorio.dev528355.app520497.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"net.mivorio.dev528355.app520497.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"net.mivorio.dev528355.app520497.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Receives the playlist manager's results and swaps the new playlist in while keeping the
	 * current shuffle and repeat modes. A loaded list is also saved back and the controls
	 * refreshed; a list that could not be loaded is rebuilt with expandPlaylist, whose result
	 * comes back as PLAYLIST_EXPANDED.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("net.mivorio.dev528355.app520497.Audio604188.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the playlist is replaced. It is false without a service or when
				// the service plays another list, and true when the service has no list or plays
				// this one; only then is the loaded list handed to the service.
				boolean playerWasActive = !(audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist));
				Playlist.RepeatMode repeatMode = currentRepeatMode();
				Playlist.ShuffleMode shuffleMode = currentShuffleMode();
				Playlist loadedPlaylist = Audio604188_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					// The loaded list's own modes are replaced by the current ones, which come
					// from the saved preferences first.
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					updateModeIcons();
					requestPlaylistSave();
					if (playerWasActive) {
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}
					updateControls();
					if (audioService != null && isPlaylistPlaying()
							&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						if (blinkTimer != null) blinkTimer.start();
					}
				}
			} else if ("net.mivorio.dev528355.app520497.Audio604188.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			} else if ("net.mivorio.dev528355.app520497.Audio604188.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same swap as for a loaded list, without the save or the control refresh; the
				// manager was asked to save after expanding.
				boolean playerWasActive = !(audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist));
				Playlist.RepeatMode repeatMode = currentRepeatMode();
				Playlist.ShuffleMode shuffleMode = currentShuffleMode();
				Playlist loadedPlaylist = Audio604188_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					updateModeIcons();
					if (playerWasActive) {
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}
				}
				// The refresh spinner stops even when no playlist came back.
				stopRefreshAnimation();
			} else if (!"net.mivorio.dev528355.app520497.Audio604188.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "net.mivorio.dev528355.app520497.Audio604188.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusName = intent.getStringExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					// Only ERROR_EXPANDING needs handling here: it ends the refresh spinner that
					// expandPlaylist started.
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status) {
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * When set, the first track plays once the service connects or the list is refreshed; onCreate
	 * clears it.
	 */
	private boolean playFirstOnConnect;

	/**
	 * True when the tracks come through the playlist manager rather than straight from resources;
	 * it controls saving in onStop and reloading in onRestart and survives recreation.
	 */
	private boolean playlistExpandable;

	private Toast toast = null;

	/**
	 * Colors for the controls; applyColors overwrites both, and the shuffle and repeat icons read
	 * them for their mode colors.
	 */
	private int primaryColor = -536870913;
	private int secondaryColor = -536870913;

	/**
	 * An accent of -1 means the primary color is derived as a contrast color to the toolbar
	 * theme's background; any other value is used as is. The secondary color is an inactive
	 * variant of the primary against that background, or the primary itself when the toolbar theme
	 * does not resolve.
	 */
	private void applyColors(int accentColor) {
		if (accentColor == -1) {
			int toolbarStyle = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (toolbarStyle != 0) {
				int toolbarBackgroundColor = ThemeUtils.obtainTheme(this, toolbarStyle);
				primaryColor = ThemeUtils.getContrastColor(toolbarBackgroundColor);
			}
		} else {
			primaryColor = accentColor;
		}
		secondaryColor = primaryColor;
		int toolbarStyle = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (toolbarStyle != 0) {
			int toolbarBackgroundColor = ThemeUtils.obtainTheme(this, toolbarStyle);
			secondaryColor = ThemeUtils.getInactiveColor(toolbarBackgroundColor, primaryColor);
		}
		// Primary color goes on the transport buttons and time and title texts; the shuffle and
		// repeat indicators get the secondary color here, and updateShuffleIcon and
		// updateRepeatIcon later set it per mode.
		ImageView button = (ImageView) findViewById(R.id.play);
		if (button != null) {
			button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		button = (ImageView) findViewById(R.id.pause);
		if (button != null) {
			button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		TextView titleView = (TextView) findViewById(R.id.track_title);
		if (titleView != null) {
			titleView.setTextColor(primaryColor);
		}
		TextView timeView = (TextView) findViewById(R.id.time_current);
		if (timeView != null) {
			timeView.setTextColor(primaryColor);
		}
		button = (ImageView) findViewById(R.id.prev);
		if (button != null) {
			button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		button = (ImageView) findViewById(R.id.next);
		if (button != null) {
			button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		button = (ImageView) findViewById(R.id.indicator_shuffle);
		if (button != null) {
			button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		button = (ImageView) findViewById(R.id.indicator_repeat);
		if (button != null) {
			button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		timeView = (TextView) findViewById(R.id.time_total);
		if (timeView != null) {
			timeView.setTextColor(primaryColor);
		}
	}

	/**
	 * Remembers the request, then checks storage write permission. If it is missing, the runtime
	 * request is made, after an explanation dialog when the platform asks for one, and the result
	 * arrives in onRequestPermissionsResult with type as the request code. If it is granted, the
	 * sound is set at once and the pending values are cleared.
	 */
	private void setAudioWithPermission(int type, int whichTrack) {
		pendingRequestCode = type;
		pendingTrackIndex = whichTrack;
		boolean needed = (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
				PackageManager.PERMISSION_GRANTED);
		if (needed) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Show an explanation first; the request is made when the user confirms
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_NEGATIVE:
										// Declining drops the pending request so a later
										// permission result cannot act on it.
										pendingRequestCode = -1;
										pendingTrackIndex = -1;
										break;
									case DialogInterface.BUTTON_POSITIVE:
										// pendingRequestCode still holds the type, so
										// onRequestPermissionsResult can tell which sound to set.
										ActivityCompat.requestPermissions(Audio604188.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
										break;
									default:
										pendingRequestCode = -1;
										pendingTrackIndex = -1;
										break;
								}
							}
						}, new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialogInterface) {
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
							}
						});
			} else {
				String[] permissionList = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
				ActivityCompat.requestPermissions(Audio604188.this, permissionList, type);
			}
		} else {
			switch (type) {
				case PERMISSION_SET_RINGTONE:
					setAudioAs(whichTrack, RINGTONE_TYPE_RINGTONE);
					break;
				case PERMISSION_SET_NOTIFICATION:
					setAudioAs(whichTrack, RINGTONE_TYPE_NOTIFICATION);
					break;
				case PERMISSION_SET_ALARM:
					setAudioAs(whichTrack, RINGTONE_TYPE_ALARM);
					break;
				default:
					break;
			}
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * One Toast is reused, so quick taps on the mode buttons replace its text instead of queueing
	 * several toasts.
	 */
	private void showToast(String text) {
		if (text != null && text.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	/**
	 * Remembers the request and, after confirmation, opens the system write-settings screen for
	 * this package; onActivityResult checks the permission again and resumes with the stored type
	 * and track.
	 */
	private void requestWriteSettings(int type, int whichTrack) {
		pendingRequestCode = type;
		pendingTrackIndex = whichTrack;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_NEGATIVE:
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
							case DialogInterface.BUTTON_POSITIVE:
								Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								settingsIntent.setData(Uri.parse("package:net.mivorio.dev528355.app520497"));
								startActivityForResult(settingsIntent, REQUEST_WRITE_SETTINGS);
								break;
							default:
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialogInterface) {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				});
	}

	/**
	 * The view is looked up lazily and cached, since onCreate may run before it is first needed.
	 */
	private void updateTotalTime(String totalTimeText) {
		TextView totalTimeView = this.totalTimeView;
		if (totalTimeView == null) {
			this.totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		totalTimeView = this.totalTimeView;
		if (totalTimeView != null) {
			totalTimeView.setText(totalTimeText);
		}
	}

	private void updateCurrentTime(String currentTimeText) {
		TextView currentTimeView = this.currentTimeView;
		if (currentTimeView == null) {
			this.currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		currentTimeView = this.currentTimeView;
		if (currentTimeView != null) {
			currentTimeView.setText(currentTimeText);
		}
	}

	/**
	 * Marks the track as current in the local playlist first, so the service receives a list
	 * already pointing at it. Nothing is started without an adapter item or a service, though the
	 * index change stays. The play intent is sent as a started-service command with the track
	 * index; titleView is cleared so the next updateControls rewrites the title, and the service
	 * is bound if it is not already.
	 */
	private void playTrack(int trackIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}
		RecyclerView rv = Audio604188.this.recyclerView;
		PlaylistAdapter adapter = (PlaylistAdapter) rv.getAdapter();
		AudioItem item = null;
		if (adapter != null) {
			item = (AudioItem) adapter.getItem(trackIndex);
		}
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.retryCount = 0;
			audioService.setAutoPlay(false);
			Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			playIntent.putExtra("net.mivorio.dev528355.app520497.extra.TRACK_INDEX", trackIndex);
			startService(playIntent);
			titleView = null;
			if (!serviceBound) {
				bindRequested = true;
				bindService(playIntent, serviceConnection, Context.BIND_AUTO_CREATE);
			} else {
				updateControls();
			}
		}
	}

	/**
	 * statusText is stored before the view lookup, so comparisons and onSaveInstanceState see the
	 * text even when the view is missing.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		TextView titleView = this.titleView;
		if (titleView == null) {
			this.titleView = (TextView) findViewById(R.id.track_title);
		}
		titleView = this.titleView;
		if (titleView != null) {
			titleView.setText(title);
		}
	}

	/**
	 * Maps a sound type to its label; any other value throws IllegalArgumentException.
	 */
	private String audioTypeName(int type) {
		int id;
		switch (type) {
			case RINGTONE_TYPE_RINGTONE:
				id = R.string.ringtone;
				break;
			case RINGTONE_TYPE_ALARM:
				id = R.string.alarm_sound;
				break;
			case RINGTONE_TYPE_NOTIFICATION:
				id = R.string.notification_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(type)));
		}
		return getString(id);
	}

	/**
	 * The pause button is shown only when playing is true and this playlist is the one in the
	 * service; otherwise the play button is shown. Exactly one of the two is visible after each
	 * call.
	 */
	private void updatePlayButtons(boolean playing) {
		boolean playingNow = playing && isPlaylistPlaying();
		ImageButton playButton = this.playButton;
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
			this.playButton = playButton;
		}
		if (playButton != null) {
			if (playingNow) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		ImageButton pauseButton = this.pauseButton;
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
			this.pauseButton = pauseButton;
		}
		if (pauseButton != null) {
			if (playingNow) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Returns "audio_event".
	 */
	private static String eventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Asks the manager to rebuild the playlist from the resource arrays. A Playlist with the fixed
	 * id and the current modes is published through setCurrentPlaylist, and the intent carries the
	 * four array resource ids and the file name, with saving after expansion. The spinner starts
	 * here and stops on PLAYLIST_EXPANDED or ERROR_EXPANDING.
	 */
	private void expandPlaylist() {
		Intent managerIntent = new Intent("net.mivorio.dev528355.app520497.Audio604188.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio604188_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.id = "Audio604188/playlist_95";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = currentShuffleMode();
		expander.repeatMode = currentRepeatMode();
		Playlist newPlaylist = expander.build();
		Audio604188_PlaylistManager.setCurrentPlaylist(newPlaylist);
		managerIntent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.FILES_RES_ID", R.array.Audio604188_track_files);
		managerIntent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio604188_track_titles);
		managerIntent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio604188_track_descriptions);
		managerIntent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio604188_track_types);
		managerIntent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.FILENAME", "Audio604188_playlist.json");
		managerIntent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(managerIntent);
		startRefreshAnimation();
	}

	/**
	 * Creates the adapter on first use, with this activity as context-menu and click listener, or
	 * gives the new list to the existing one, then restores the saved scroll row. With a service
	 * present it applies a pending auto-play track or playFirstOnConnect, using the same
	 * stopped-or-paused-on-another-list rule as the service connection.
	 */
	private void refreshPlaylistView() {
		if (recyclerView == null) return;
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio604188));
		} else {
			RecyclerView rv = Audio604188.this.recyclerView;
			PlaylistAdapter adapter = (PlaylistAdapter) rv.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		restoreScrollPosition();
		if (playlist != null && audioService != null) {
			if (Audio604188.this.autoPlayTrack >= 0) {
				Playlist currentlyPlaying = audioService.getPlaylist();
				boolean playlistsMatch = playlist.matches(currentlyPlaying);
				if (audioService.isStopped() || (audioService.isPaused() && !playlistsMatch)) {
					playTrack(Audio604188.this.autoPlayTrack);
				}
				Audio604188.this.autoPlayTrack = -1;
			} else if (playFirstOnConnect) {
				Playlist currentlyPlaying = audioService.getPlaylist();
				boolean playlistsMatch = playlist.matches(currentlyPlaying);
				if (audioService.isStopped() || (audioService.isPaused() && !playlistsMatch)) {
					playTrack(0);
				}
			} else return;
			// The flag is cleared even when nothing played, so the request is not retried on the
			// next refresh.
			playFirstOnConnect = false;
		}
	}

	// Hands the new playlist to the service, keeping its current track when it plays the same list
	private void syncServicePlaylist(Playlist newPlaylist) {
		// Without a service or a list there is nothing to sync. When the service's list is a
		// different list that does not match the new one, it returns without touching the service,
		// so another screen's playback keeps its list.
		if (audioService != null && newPlaylist != null) {
			Playlist currentlyPlaying = audioService.getPlaylist();
			if (currentlyPlaying != null) {
				if (!currentlyPlaying.isEqualTo(playlist)) {
					if (!currentlyPlaying.matches(newPlaylist)) {
						return;
					}
					// The service list's index is trusted only when its item is the service's
					// current item; otherwise the current item is searched in the new list, first
					// as an item and then by uri. Example: the service plays the item at index 4
					// and the new list holds it at 2, so the new list's index becomes 2.
					int trackIndex = currentlyPlaying.getCurrentIndex();
					if (trackIndex == -1 || !AudioItem.areSame(currentlyPlaying.getItem(trackIndex), audioService.getCurrentItem())) {
						AudioItem trackInfo = audioService.getCurrentItem();
						if (trackInfo != null) {
							trackIndex = newPlaylist.indexOf(trackInfo);
							if (trackIndex == -1) {
								trackIndex = newPlaylist.indexOfUri(trackInfo.uri);
							}
						} else trackIndex = -1;
					}
					if (newPlaylist.isValidIndex(trackIndex)) {
						newPlaylist.setCurrentIndex(trackIndex);
					}
				}
				// The new list takes over the player's state, so the rows show play or pause
				// correctly after the swap.
				newPlaylist.playerState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.retryCount = 0;
		}
	}

	private void updateModeIcons() {
		updateShuffleIcon(currentShuffleMode());
		updateRepeatIcon(currentRepeatMode());
	}

	/**
	 * Resolves the cache path through the cache service and checks that the file exists; it is
	 * false with no cache service or an empty path.
	 */
	private boolean isCachedFilePresent(String path) {
		return cacheService != null && path != null && path.length() > 0
				&& new File(cacheService.getLocalPath(path)).exists();
	}

	/**
	 * A negative index, such as -1 for a row no longer in the list, is ignored.
	 */
	@Override
	public final void onItemClick(int trackIndex) {
		if (trackIndex < 0) return;
		playTrack(trackIndex);
		eventName();
		getString(R.string.Audio604188_activity_title);
		Analytics.logEvent("Audio", "Play", "Audio604188");
	}

	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;

	/**
	 * Handles the player buttons. Play resumes at the playlist's current index, or 0 without a
	 * playlist. Prev and next go through the service only when this list is playing; otherwise
	 * they just move the local cursor and redraw the rows without starting playback. The shuffle
	 * button toggles, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.retryCount = 0;
					Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
					playIntent.putExtra("net.mivorio.dev528355.app520497.extra.TRACK_INDEX", trackIndex);
					playIntent.putExtra("net.mivorio.dev528355.app520497.extra.PLAYER_TYPE", 0);
					startService(playIntent);

					eventName();
					getString(R.string.Audio604188_activity_title);
					Analytics.logEvent("Audio", "Play", "Audio604188");
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent playIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(playIntent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent playIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(playIntent);
				}
			} else if (id == R.id.prev) {
				if (isPlaylistPlaying()) {
					Intent playIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(playIntent);
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (isPlaylistPlaying()) {
					Intent playIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(playIntent);
				} else if (playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) {
				Playlist.ShuffleMode shuffleMode = currentShuffleMode();
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				Playlist.RepeatMode repeatMode = currentRepeatMode();
				switch (repeatMode) {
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
	}

	/**
	 * The header shows the track title, or a generic title for a null item. The ringtone entry
	 * appears only on devices with telephony, and each sound or share entry only when its show
	 * flag is on.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem selectedItem = playlist.getItem(position);
			if (selectedItem != null) {
				menu.setHeaderTitle(selectedItem.title);
				menu.add(TRACK_INFO_GROUP, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (showRingtone && hasPhone()) {
				menu.add(CONTEXT_MENU_SET_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (showNotification) {
				menu.add(CONTEXT_MENU_SET_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (showAlarm) {
				menu.add(CONTEXT_MENU_SET_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (showShare) {
				menu.add(CONTEXT_MENU_SHARE, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * The item id carries the track position, so -1 goes to the superclass. The sound entries
	 * first need permission to write system settings and then storage permission; each step may
	 * leave for a dialog or the system screen and resume later with the stored request.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		int index = menuItem.getItemId();
		if (index != -1) {
			int groupId = menuItem.getGroupId();
			if (groupId == TRACK_INFO_GROUP) {
				if (playlist != null) {
					AudioItem item = playlist.getItem(index);
					if (item != null) {
						pendingItem = item;
						showDialog(DIALOG_ASSET_INFO);
					}
				}
				return true;
			}
			switch (groupId) {
				case CONTEXT_MENU_SET_RINGTONE:
					if (showRingtone) {
						if (canWriteSettings()) {
							setAudioWithPermission(PERMISSION_SET_RINGTONE, index);
						} else {
							requestWriteSettings(PERMISSION_SET_RINGTONE, index);
						}
					}
					break;
				case CONTEXT_MENU_SET_NOTIFICATION:
					if (showNotification) {
						if (canWriteSettings()) {
							setAudioWithPermission(PERMISSION_SET_NOTIFICATION, index);
						} else {
							requestWriteSettings(PERMISSION_SET_NOTIFICATION, index);
						}
					}
					break;
				case CONTEXT_MENU_SET_ALARM:
					if (showAlarm) {
						if (canWriteSettings()) {
							setAudioWithPermission(PERMISSION_SET_ALARM, index);
						} else {
							requestWriteSettings(PERMISSION_SET_ALARM, index);
						}
					}
					break;
				case CONTEXT_MENU_SHARE:
					if (showShare) {
						Intent shareIntent = null;
						if (playlist != null) {
							AudioItem item = playlist.getItem(index);
							if (item != null) {
								String desc = describeNowPlaying(item);
								// The fallback label replaces an empty description.
								if (desc.length() == 0) {
									desc = getString(R.string.listening_to, TrackLabels.getLabel(this, lastIndex));
								}
								shareIntent = new Intent(Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(Intent.EXTRA_TEXT, desc);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (shareIntent != null) startActivity(shareIntent);
					}
					break;
				// Downloads the track and plays it when the download finishes. The play intent
				// carries the track index, playlist id, manager prefix, title and a pending load
				// intent for the saved playlist. Each PendingIntent gets a new request code from
				// RequestCodes.next() so one does not replace another. Without a bound cache
				// service, the same download is sent to the service as a started command.
				case CONTEXT_MENU_ADD_TO_CACHE:
					if (playlist != null) {
						AudioItem item = playlist.getItem(index);
						if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
							int downloadCode = RequestCodes.next();
							Playlist nowPlaying = playlist;
							String itemTitle = item.title;
							Intent playIntent = new Intent("net.mivorio.dev528355.app520497.audio.action.PLAY", null, this, AudioService.class);
							playIntent.putExtra("net.mivorio.dev528355.app520497.extra.TRACK_INDEX", index);
							playIntent.putExtra("net.mivorio.dev528355.app520497.extra.PLAYER_TYPE", 0);
							if (nowPlaying != null) {
								playIntent.putExtra("net.mivorio.dev528355.app520497.extra.PLAYLIST_ID", nowPlaying.id);
							}
							playIntent.putExtra("net.mivorio.dev528355.app520497.extra.PLAYLIST_MANAGER_PREFIX", Audio604188_PlaylistManager.getActionPrefix());
							if (itemTitle != null && !itemTitle.isEmpty()) {
								playIntent.putExtra("net.mivorio.dev528355.app520497.extra.TITLE", itemTitle);
							}
							Intent loadIntent = Audio604188_PlaylistManager.createLoadIntent(this, "Audio604188_playlist.json");
							playIntent.putExtra("net.mivorio.dev528355.app520497.extra.PLAYLIST_LOAD_INTENT",
									PendingIntent.getService(Audio604188.this, RequestCodes.next(), loadIntent, 0));
							PendingIntent autoPlayIntent = PendingIntent.getService(this, downloadCode, playIntent, 0);
							if (autoPlayIntent != null) {
								if (cacheService != null) {
									cacheService.download(item.uri, false, true, autoPlayIntent);
								} else {
									Intent downloadIntent = new Intent("net.mivorio.dev528355.app520497.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									downloadIntent.putExtra("net.mivorio.dev528355.app520497.extra.FROM_URI", item.uri);
									downloadIntent.putExtra("net.mivorio.dev528355.app520497.extra.AUTOPLAY", true);
									downloadIntent.putExtra("net.mivorio.dev528355.app520497.extra.AUTOPLAY_INTENT", autoPlayIntent);
									startService(downloadIntent);
								}
								eventName();
								getString(R.string.Audio604188_activity_title);
								Analytics.logEvent("Audio", "Play", "Audio604188");
							} else {
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							}
						}
					}
					break;
				case CONTEXT_MENU_DOWNLOAD:
					if (playlist != null) {
						AudioItem item = playlist.getItem(index);
						if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
							// When the cache service is not bound, the download is sent to it as a
							// started command, with auto-play off.
							if (cacheService == null) {
								Intent downloadIntent = new Intent("net.mivorio.dev528355.app520497.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("net.mivorio.dev528355.app520497.extra.FROM_URI", item.uri);
								downloadIntent.putExtra("net.mivorio.dev528355.app520497.extra.AUTOPLAY", false);
								startService(downloadIntent);
							} else {
								cacheService.downloadFile(item.uri);
							}
						}
					}
					break;
				case CONTEXT_MENU_CANCEL_DOWNLOAD:
					// Cancelling needs a bound cache service; otherwise nothing happens.
					if (playlist != null && cacheService != null) {
						AudioItem item = playlist.getItem(index);
						if (item != null) {
							cacheService.cancelDownload(item.uri);
						}
					}
					break;
				case CONTEXT_MENU_PLAY:
				case CONTEXT_MENU_PLAY_STREAM:
					playTrack(index);
					eventName();
					getString(R.string.Audio604188_activity_title);
					Analytics.logEvent("Audio", "Play", "Audio604188");
					break;
				case CONTEXT_MENU_PAUSE:
					// Pause and stop apply only to the row that is the current track of the list
					// the service is playing.
					if (audioService != null && playlist != null
							&& playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
						audioService.retryCount = 0;
						audioService.setAutoPlay(false);
						startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
					}
					break;
				case CONTEXT_MENU_STOP:
					if (audioService != null && playlist != null
							&& playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
						audioService.retryCount = 0;
						audioService.setAutoPlay(false);
						startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
					}
					break;
				case CONTEXT_MENU_RESTART:
					// For the playing track it seeks to 0 and resets the saved position; for any
					// other track only the saved position is reset, which needs the cache service.
					// The rows are redrawn only when something changed.
					if (audioService != null && playlist != null) {
						boolean changed = false;
						if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
							audioService.retryCount = 0;
							audioService.setAutoPlay(false);
							audioService.seekTo(0);
							if (cacheService != null) {
								cacheService.savePosition(playlist.getUri(index), 0);
							}
							changed = true;
						} else if (cacheService != null) {
							cacheService.savePosition(playlist.getUri(index), 0);
							changed = true;
						}
						if (changed) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				case CONTEXT_MENU_DELETE:
					if (playlist != null) {
						AudioItem item = playlist.getItem(index);
						if (item != null) {
							// Deletion goes through the cache service, as a started command when
							// it is not bound.
							if (cacheService == null) {
								Intent deleteIntent = new Intent("net.mivorio.dev528355.app520497.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								deleteIntent.putExtra("net.mivorio.dev528355.app520497.extra.FROM_URI", item.uri);
								startService(deleteIntent);
							} else {
								cacheService.deleteFile(item.uri);
							}
						}
					}
					break;
				default:
					return super.onContextItemSelected(menuItem);
			}
			return true;
		}
		return super.onContextItemSelected(menuItem);
	}

	@Override
	public final String[] getActivityClasses() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected final String getActivityTitle() {
		return getString(R.string.Audio604188_activity_title);
	}

	@Override
	protected final String getActivityType() {
		return "Audio";
	}

	/**
	 * Named preference file for the shuffle and repeat modes, separate from getPreferences, which
	 * holds this activity's scroll row and player state.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("net.mivorio.dev528355.app520497.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * Defaults to OFF when nothing is stored; Enum.valueOf throws if the stored name is not a
	 * RepeatMode constant.
	 */
	private Playlist.RepeatMode savedRepeatMode() {
		SharedPreferences prefs = getPrefs();
		return prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()))
				: null;
	}

	/**
	 * Defaults to SEQUENTIAL when nothing is stored; the key PLAYLIST_MODE holds the shuffle mode.
	 */
	private Playlist.ShuffleMode savedShuffleMode() {
		SharedPreferences prefs = getPrefs();
		return prefs != null
				? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
	}

	/**
	 * Scrolls to the row stored by saveScrollPosition, or to the top when none was stored.
	 */
	private void restoreScrollPosition() {
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int position = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(position);
			}
		}
	}

	/**
	 * Stores the first fully visible row (RecyclerView reports -1 when none is fully visible,
	 * stored as 0) together with the playlist's player state and current track. commit writes
	 * synchronously, so the values are on disk before the activity goes on.
	 */
	private void saveScrollPosition() {
		if (layoutManager != null) {
			int position = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (position == -1) {
				position = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", position);
					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	@Override
	protected final boolean shouldShowAds() {
		return adPolicy.isAllowed(this, "none");
	}

	@Override
	protected final void setContentLayout() {
		setContentView(R.layout.audio_main);
	}

	@Override
	public final void refreshAds() {
		super.refreshAds();

		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	private PlayerType playerType = PlayerType.STREAM;

	private boolean serviceBound = false;
	private boolean bindRequested = false;

	private int autoPlayTrack = -1;

	private int displayRotation = -1;

	/**
	 * Back from the write-settings screen: with permission now granted and a complete pending
	 * request, the ringtone flow resumes at the storage permission step; otherwise the request is
	 * dropped.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_WRITE_SETTINGS) {
			boolean canWrite = canWriteSettings();
			if (canWrite) {
				if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
					setAudioWithPermission(pendingRequestCode, pendingTrackIndex);
				}
			} else {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * The running lookup is cancelled so it cannot post a dialog to a finished activity, and the
	 * blink timer stops so its runnable no longer changes the view.
	 */
	@Override
	public void onDestroy() {
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingItem = null;
		audioService = null;
		if (blinkTimer != null)
			blinkTimer.stop();
		super.onDestroy();
	}

	/**
	 * Handles the options menu. The shuffle entries leave handled false, so after changing the
	 * mode the superclass's result is returned. The repeat entries act only when a playlist
	 * exists.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		boolean handled = false;
		switch (menuItem.getItemId()) {
			case R.id.goto_current_track: {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			}
			case R.id.shuffle_mode_on: {
				Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				setShuffleMode(shuffleMode, null);
				break;
			}
			case R.id.shuffle_mode_off: {
				Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				setShuffleMode(shuffleMode, null);
				break;
			}
			case R.id.repeat_mode_off:
				if (playlist != null) {
					Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
					setRepeatMode(repeatMode, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(repeatMode, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(repeatMode, null);
					handled = true;
				}
				break;
			case R.id.refresh: {
				// The scroll row is saved before the rebuild so refreshPlaylistView can restore it
				// afterwards.
				saveScrollPosition();
				expandPlaylist();
				eventName();
				getString(R.string.Audio604188_activity_title);
				Analytics.logEvent("Audio", "Refresh", "Audio604188");
				handled = true;
				break;
			}
			case R.id.share: {
				String desc = "";
				// The share text prefers the service's now-playing text and the current item's
				// URL; when the player is not prepared, it describes the playlist's current item,
				// and an empty result falls back to the track label.
				if (audioService != null && audioService.isPrepared()) {
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
						desc = getString(R.string.listening_to, title);
					}
					AudioItem item = audioService.getCurrentItem();
					if (item != null && item.hasUrl()) {
						if (desc.length() > 0) desc += " ";
						desc += item.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					AudioItem item = playlist.getCurrentItem();
					desc = describeNowPlaying(item);
				}
				if (desc.length() == 0) {
					desc = getString(R.string.listening_to, TrackLabels.getLabel(this, lastIndex));
				}
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, desc);
				startActivity(intent);
				handled = true;
				break;
			}
			case R.id.stop: {
				if (audioService != null) {
					Intent playIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(playIntent);
				}
				handled = true;
				break;
			}
			default:
				break;
		}
		if (handled) return true;
		return super.onOptionsItemSelected(menuItem);
	}

	/**
	 * Saving here keeps the scroll row when the activity is left or recreated.
	 */
	@Override
	public void onPause() {
		super.onPause();
		saveScrollPosition();
		this.retaining = false;
	}

	/**
	 * For DIALOG_TRACK_INFO, each optional section (heading, divider line and text) is shown only
	 * when its string is non-empty and hidden otherwise, and the description's scroll offset is
	 * applied after layout through post. For DIALOG_ASSET_INFO, each preparation starts the lookup
	 * for pendingItem.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case DIALOG_TRACK_INFO: {
				// The dialog view exists only after onCreateDialog and is filled only while
				// showingTrackInfo is set.
				if (!showingTrackInfo || trackInfoView == null) return;
				View infoView = trackInfoView;
				TextView titleView = (TextView) infoView.findViewById(R.id.title_text);
				if (titleView != null) {
					String titleText = trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title);
					titleView.setText(titleText);
				}
				View artistHeadingView = infoView.findViewById(R.id.artist_heading);
				View artistLineView = infoView.findViewById(R.id.artist_line);
				TextView artistView = (TextView) infoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeadingView != null) artistHeadingView.setVisibility(View.VISIBLE);
					if (artistLineView != null) artistLineView.setVisibility(View.VISIBLE);
					if (artistView != null) {
						artistView.setText(trackInfoArtist);
						artistView.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeadingView != null) artistHeadingView.setVisibility(View.GONE);
					if (artistLineView != null) artistLineView.setVisibility(View.GONE);
					if (artistView != null) artistView.setVisibility(View.GONE);
				}
				View albumHeadingView = infoView.findViewById(R.id.album_heading);
				View albumLineView = infoView.findViewById(R.id.album_line);
				TextView albumView = (TextView) infoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeadingView != null) albumHeadingView.setVisibility(View.VISIBLE);
					if (albumLineView != null) albumLineView.setVisibility(View.VISIBLE);
					if (albumView != null) {
						albumView.setText(trackInfoAlbum);
						albumView.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeadingView != null) albumHeadingView.setVisibility(View.GONE);
					if (albumLineView != null) albumLineView.setVisibility(View.GONE);
					if (albumView != null) albumView.setVisibility(View.GONE);
				}
				View yearHeadingView = infoView.findViewById(R.id.year_heading);
				View yearLineView = infoView.findViewById(R.id.year_line);
				TextView yearView = (TextView) infoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeadingView != null) yearHeadingView.setVisibility(View.VISIBLE);
					if (yearLineView != null) yearLineView.setVisibility(View.VISIBLE);
					if (yearView != null) {
						yearView.setText(trackInfoYear);
						yearView.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeadingView != null) yearHeadingView.setVisibility(View.GONE);
					if (yearLineView != null) yearLineView.setVisibility(View.GONE);
					if (yearView != null) yearView.setVisibility(View.GONE);
				}
				View shoutcastHeadingView = infoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLineView = infoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastView = (TextView) infoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeadingView != null) shoutcastHeadingView.setVisibility(View.VISIBLE);
					if (shoutcastLineView != null) shoutcastLineView.setVisibility(View.VISIBLE);
					if (shoutcastView != null) {
						shoutcastView.setText(trackInfoShoutcast);
						shoutcastView.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeadingView != null) shoutcastHeadingView.setVisibility(View.GONE);
					if (shoutcastLineView != null) shoutcastLineView.setVisibility(View.GONE);
					if (shoutcastView != null) shoutcastView.setVisibility(View.GONE);
				}
				View descriptionHeadingView = infoView.findViewById(R.id.description_heading);
				View descriptionLineView = infoView.findViewById(R.id.description_line);
				TextView descriptionView = (TextView) infoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeadingView != null)
						descriptionHeadingView.setVisibility(View.VISIBLE);
					if (descriptionLineView != null) descriptionLineView.setVisibility(View.VISIBLE);
					if (descriptionView != null) {
						descriptionView.setText(trackInfoDescription);
						descriptionView.setVisibility(View.VISIBLE);
						final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scroll != null) {
							scroll.post(new Runnable() {
								@Override
								public final void run() {
									scroll.scrollTo(0, scrollY);
								}
							});
						}
					}
				} else {
					if (descriptionHeadingView != null) descriptionHeadingView.setVisibility(View.GONE);
					if (descriptionLineView != null) descriptionLineView.setVisibility(View.GONE);
					if (descriptionView != null) descriptionView.setVisibility(View.GONE);
				}
				break;
			}
			case DIALOG_ASSET_INFO: {
				final AudioItem item = pendingItem;
				if (item == null) {
					// With no item to look up, the progress dialog is removed in a later message,
					// after this preparation and the show that follows it.
					if (handler != null) {
						handler.post(new Runnable() {
							@Override
							public final void run() {
								removeDialog(DIALOG_ASSET_INFO);
							}
						});
					}
					return;
				}
				// For a live stream whose uri equals lastBadHtml, the stream lookup is skipped and
				// empty info is shown.
				if (item.type.isLiveStream()) {
					if (hasNewBadHtml(item.uri)) {
						pendingItem = item;
						StreamInfoTask.ResultListener listener = new Audio604188_TrackInfoResultListener(this, item);
						StreamInfoTask streamTask = new StreamInfoTask(listener);
						infoTask = streamTask;
						streamTask.execute(new String[]{item.uri});
					} else {
						showTrackInfo(item, LoadResult.empty());
					}
				} else {
					pendingItem = item;
					TrackInfoListener listener = new Audio604188_TrackInfoLoadedListener(this, item);
					// An asset is opened from the playlist's folder when one is set. Example:
					// folder "music" and uri "a.mp3" open "music/a.mp3". If the asset cannot be
					// opened, the dialog shows the item with empty info.
					if (item.isAsset()) {
						AssetInfoTask assetTask = new AssetInfoTask(listener);
						infoTask = assetTask;
						try {
							String fileName = item.uri;
							String folder = playlist != null ? playlist.folder : null;
							if (folder != null && !"".equals(folder)) {
								fileName = folder + "/" + fileName;
							}
							assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(fileName)});
						} catch (IOException e) {
							e.printStackTrace();
							infoTask = null;
							pendingItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public final void run() {
										showTrackInfo(item, LoadResult.empty());
									}
								});
							}
						}
					} else {
						// Any other track is looked up from its uri.
						RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
						infoTask = remoteTask;
						remoteTask.execute(new String[]{item.uri});
					}
				}
				break;
			}
			default:
				break;
		}
	}

	/**
	 * Checks the submenu entries that match the current shuffle and repeat modes each time the
	 * menu is shown.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem optionMenuItem = menu.findItem(R.id.shuffle_mode);
		if (optionMenuItem != null) {
			SubMenu subMenu = optionMenuItem.getSubMenu();
			if (subMenu != null) {
				optionMenuItem = subMenu.findItem(currentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (optionMenuItem != null) {
					optionMenuItem.setChecked(true);
				}
			}
		}
		optionMenuItem = menu.findItem(R.id.repeat_mode);
		if (optionMenuItem != null) {
			SubMenu subMenu = optionMenuItem.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode repeatMode = currentRepeatMode();
				int itemId = R.id.repeat_mode_off;
				switch (repeatMode) {
					case ONE_TRACK:
						itemId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						itemId = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				MenuItem menuItem = subMenu.findItem(itemId);
				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * grantResults can be empty when the request is interrupted, which counts as a denial. The
	 * pending request is cleared in every case, including codes passed to the superclass.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		boolean permitted;
		switch (requestCode) {
			case PERMISSION_SET_RINGTONE:
				permitted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
				if (permitted) {
					setAudioAs(pendingTrackIndex, RINGTONE_TYPE_RINGTONE);
				}
				break;
			case PERMISSION_SET_NOTIFICATION:
				permitted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
				if (permitted) {
					setAudioAs(pendingTrackIndex, RINGTONE_TYPE_NOTIFICATION);
				}
				break;
			case PERMISSION_SET_ALARM:
				permitted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
				if (permitted) {
					setAudioAs(pendingTrackIndex, RINGTONE_TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * When the playlist comes through the manager, it is rebuilt if the manager reports EXPANDED,
	 * or reloaded if it reports SAVED, reusing a saved list up to one day old.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Audio604188_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				requestPlaylistLoad(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * Marks a configuration change in progress; onPause clears the flag.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		this.retaining = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Flags for the ringtone, notification, alarm and share context entries and the share action;
	 * all start enabled.
	 */
	private boolean showRingtone = true;
	private boolean showNotification = true;
	private boolean showAlarm = true;
	private boolean showShare = true;
	private boolean showShareMenu = true;

	/**
	 * Saves the track-info dialog state, the lookup in progress, the spinner flags and the title
	 * so onCreate can rebuild them. The scroll offset is read from the live dialog only while it
	 * is shown.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		if (pendingItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
		}
		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scroll = trackInfoView.findViewById(R.id.scrollview);
			if (scroll != null) {
				scrollY = scroll.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", scrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefresh);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	/**
	 * True for a non-null uri that differs from lastBadHtml.
	 */
	private boolean hasNewBadHtml(String videoUri) {
		return videoUri != null && !videoUri.equals(lastBadHtml);
	}

	/**
	 * Binds the audio service unless a bind is already bound or requested, and binds the cache
	 * service, marking it bound at once so a second start does not bind it twice. The three
	 * receivers are registered with LocalBroadcastManager, so they receive only this app's
	 * broadcasts, and each is created once per start-stop cycle. updateControls then shows
	 * whatever state the service already has.
	 */
	@Override
	public void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			Intent playIntent = new Intent("net.mivorio.dev528355.app520497.audio.action.START", null, this, AudioService.class);
			playIntent.putExtra("net.mivorio.dev528355.app520497.extra.PLAYER_TYPE", 0);
			bindService(playIntent, serviceConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound) {
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
			cacheBound = true;
		}
		if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter("net.mivorio.dev528355.app520497.broadcast.STATE_CHANGED");
			filter.addAction("net.mivorio.dev528355.app520497.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("net.mivorio.dev528355.app520497.broadcast.POSITION_CHANGED");
			filter.addAction("net.mivorio.dev528355.app520497.broadcast.TRACK_CHANGED");
			filter.addAction("net.mivorio.dev528355.app520497.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				localBroadcastManager.registerReceiver(audioReceiver, filter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("net.mivorio.dev528355.app520497.SetRingtoneService.RINGTONE_SET");
			filter.addAction("net.mivorio.dev528355.app520497.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("net.mivorio.dev528355.app520497.Audio604188.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("net.mivorio.dev528355.app520497.Audio604188.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("net.mivorio.dev528355.app520497.Audio604188.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("net.mivorio.dev528355.app520497.Audio604188.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("net.mivorio.dev528355.app520497.Audio604188.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				localBroadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

		updateControls();
	}

	@Override
	public void onStop() {
		super.onStop();

		// A save is skipped while the manager is still saving or expanding.
		if (playlistExpandable && !Audio604188_PlaylistManager.isSavingOrExpanding(this)) {
			requestPlaylistSave();
		}

		// The sync task touches the cache service, so it is cancelled before the unbind.
		if (syncTask != null) {
			syncTask.cancel(true);
			syncTask = null;
		}

		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}
		// bindRequested is checked too, so a bind that has not connected yet is still undone.
		if (bindRequested || serviceBound) {
			unbindService(serviceConnection);
			serviceBound = false;
			bindRequested = false;
		}
		if (audioReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		if (ringtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// The cached views are cleared so the next start looks them up again.
		titleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * A primary color of -1 keeps the current background of the controls; the secondary color is
	 * passed to the one-argument applyColors, where -1 means it is derived from the toolbar theme.
	 */
	@Override
	protected final void applyColors(int primaryColor, int secondaryColor) {
		if (primaryColor != -1) {
			backgroundColor = primaryColor;
			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(backgroundColor);
			}
		}
		applyColors(secondaryColor);
	}

	/**
	 * Sets up the screen in order: the broadcast manager first, because onStart registers
	 * receivers with it; then the control bar from its ViewStub and the button listeners; then the
	 * list, the saved state, the launch intent and the playlist source. Colors are applied last,
	 * after every control exists.
	 */
	@Override
	public void onCreate(Bundle savedState) {
		super.onCreate(savedState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setActivityTitle(R.string.Audio604188_activity_title);

		// The stub's inflated id is set to NO_ID; if inflation returns nothing, the stub is
		// hidden.
		ViewStub musicControlsView = (ViewStub) findViewById(R.id.music_controls);
		if (musicControlsView != null) {
			musicControlsView.setLayoutResource(R.layout.music_controls);
			musicControlsView.setInflatedId(View.NO_ID);
			View inflatedLayout = musicControlsView.inflate();
			if (inflatedLayout == null) {
				musicControlsView.setVisibility(View.GONE);
			}
		}
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton button = (ImageButton) findViewById(R.id.prev);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton) findViewById(R.id.next);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton) findViewById(R.id.indicator_repeat);
		if (button != null) {
			button.setOnClickListener(this);
		}

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		boolean restoringTrackInfo;
		// Restores the track-info dialog state, the title and the menu flags. A saved lookup item
		// alone also counts as restoring track info.
		if (savedState != null) {
			restoringTrackInfo = savedState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = restoringTrackInfo;
			lastBadHtml = savedState.getString("LastBad7Html");
			pendingItem = (AudioItem) savedState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				restoringTrackInfo = true;
			}
			trackInfoTitle = savedState.getString("TrackInfoTitle");
			trackInfoAlbum = savedState.getString("TrackInfoAlbum");
			trackInfoArtist = savedState.getString("TrackInfoArtist");
			trackInfoYear = savedState.getString("TrackInfoYear");
			trackInfoShoutcast = savedState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedState.getString("TrackInfoDescription");
			scrollY = savedState.getInt("TrackInfoScrollY", 0);
			statusText = savedState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedState.getBoolean("PlaylistIsExpandable");
		} else {
			restoringTrackInfo = false;
		}

		Intent intent = getIntent();
		// Auto-play is read only on a fresh launch, so recreating the activity does not start the
		// track again.
		if (intent != null && savedState == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		playFirstOnConnect = false;

		// If the manager is idle, the source is chosen: an expandable list is loaded through the
		// manager, and any other list is built at once from the resource arrays. If the manager is
		// busy, the activity takes its current playlist and resumes the spinner during an
		// expansion.
		if (!Audio604188_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio604188_track_types, R.array.Audio604188_track_files);
			if (playlistExpandable) {
				needRefresh = true;
				// A saved playlist up to a day old may be reused unless track info is being shown
				requestPlaylistLoad(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
			} else {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.id = "Audio604188/playlist_95";
				expander = expander.fromResources(this, R.array.Audio604188_track_files,
						R.array.Audio604188_track_titles, R.array.Audio604188_track_descriptions, R.array.Audio604188_track_types);
				expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				expander.shuffleMode = currentShuffleMode();
				expander.repeatMode = currentRepeatMode();
				playlist = expander.build();
				refreshPlaylistView();
			}
		} else {
			if (savedState == null) {
				needRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Audio604188_track_types, R.array.Audio604188_track_files);
			}
			playlist = Audio604188_PlaylistManager.getCurrentPlaylist();
			if (playlist != null) {
				refreshPlaylistView();
			}
			if (Audio604188_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		// The hardware volume keys control the music stream while this screen is shown.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// Records the display rotation at creation.
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		applyColors(-1);
	}

	/**
	 * The track-info view is inflated once and kept in trackInfoView for onPrepareDialog; OK and
	 * cancel clear showingTrackInfo. Cancelling the progress dialog cancels the lookup and removes
	 * the dialog, so the next showDialog builds a new one.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case DIALOG_TRACK_INFO:
				LayoutInflater factory = LayoutInflater.from(this);
				trackInfoView = factory.inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialogInterface, int i) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialogInterface) {
								showingTrackInfo = false;
							}
						})
						.create();
				break;
			case DIALOG_ASSET_INFO:
				ProgressDialog progress = new ProgressDialog(this);
				dialog = progress;
				progress.setMessage(getString(R.string.getting_track_info));
				progress.setIndeterminate(true);
				progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						if (infoTask != null) {
							infoTask.cancel(true);
							infoTask = null;
							pendingItem = null;
							removeDialog(DIALOG_ASSET_INFO);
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

	/**
	 * The share action is always shown as an icon when enabled, or removed when disabled. The
	 * refresh item is kept only when needRefresh is set, and a spinner requested before the menu
	 * existed starts now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (showShareMenu) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (needRefresh) {
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				startRefreshAnimation();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		// The superclass's createOptionsMenu supplies the result.
		return super.createOptionsMenu(inflater, menu);
	}

	/**
	 * True only when both the service and a local playlist exist and the service's playlist
	 * matches this one.
	 */
	private boolean isPlaylistPlaying() {
		if (audioService == null) return false;
		if (playlist == null) return false;
		Playlist currentlyPlaying = audioService.getPlaylist();
		return playlist.matches(currentlyPlaying);
	}

	private static boolean isStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Before API 23 (M) the write-settings check does not exist, so it counts as granted.
	 */
	private boolean canWriteSettings() {
		boolean permitted = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (!Settings.System.canWrite(this)) permitted = false;
		}
		return permitted;
	}

	/**
	 * A missing TelephonyManager counts as having a phone; only an explicit PHONE_TYPE_NONE counts
	 * as not having one.
	 */
	private boolean hasPhone() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Checks in order that external storage is mounted, a playlist exists, the index is valid and
	 * the item is not a live stream, and that a ringtone has a phone to ring. Any failure shows a
	 * toast. Otherwise SetRingtoneService receives the item, the playlist folder and the sound
	 * type.
	 */
	private void setAudioAs(int trackIndex, int audioType) {
		AudioItem item = null;
		if (Audio604188.isStorageMounted()) {
			if (playlist != null) {
				if (playlist.isValidIndex(trackIndex)) {
					item = playlist.getItem(trackIndex);
				}
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, audioTypeName(audioType)), Toast.LENGTH_LONG).show();
					} else if (!hasPhone() && audioType == RINGTONE_TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("net.mivorio.dev528355.app520497.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("net.mivorio.dev528355.app520497.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("net.mivorio.dev528355.app520497.SetRingtoneService.RINGTONE_TYPE", audioType);
						startService(intent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			String audioTypeName = audioTypeName(audioType);
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, audioTypeName), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Created with the activity, so it posts to the main thread; lookups that finish elsewhere
	 * show their dialogs through it.
	 */
	private final Handler handler = new Handler();

	/** Forgets the running track info lookup and the item it was for. */
	void clearTrackInfoTask() {
		infoTask = null;
		pendingItem = null;
	}

	/** A new info dialog opens scrolled to the top. */
	void resetTrackInfoScroll() {
		scrollY = 0;
	}

	/** Drops the built track info dialog so the next showDialog builds it for the new item. */
	void discardTrackInfoDialog() {
		removeDialog(DIALOG_TRACK_INFO);
	}

	/**
	 * Clears the lookup state at once and posts the dialog work to the main thread, so a listener
	 * may call it from another thread. Example with a stream result: item "Radio" and song "Tune"
	 * give the title "Radio", a blank line, then "Tune". The description lists online status,
	 * listeners, peak, maximum and bitrate, one per line. An empty result gives the item title
	 * only. Artist, album and year are blanked, so those sections hide.
	 */
	void showTrackInfo(final AudioItem item, final LoadResult result) {
		infoTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(DIALOG_ASSET_INFO);
					String descriptionText;
					if (result != null && result != LoadResult.empty()) {
						String div = System.getProperty("line.separator");
						trackInfoTitle = result.getSongTitle().length() > 0 ? item.title + div + div + result.getSongTitle() : item.title;
						descriptionText = getString(result.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + div +
								getString(R.string.metadata_current_listeners, Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners)) + div +
								getString(R.string.metadata_peak_listeners, Integer.valueOf(result.peakListeners)) + div +
								getString(R.string.metadata_max_listeners, Integer.valueOf(result.maxListeners)) + div +
								getString(R.string.metadata_bitrate, Integer.valueOf(result.bitrate));
					} else {
						trackInfoTitle = item.title;
						descriptionText = "";
					}
					trackInfoShoutcast = descriptionText;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					scrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					hasNewBadHtml(item.uri);
				}
			});
		}
	}

	/**
	 * SEQUENTIAL resets the drawable and uses the secondary color; SHUFFLE keeps the current
	 * drawable and uses the primary color.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode mode) {
		ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null) {
			int color;
			switch (mode) {
				case SEQUENTIAL:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = secondaryColor;
					break;
				case SHUFFLE:
					color = primaryColor;
					break;
				default:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Sets the mode on the local list and on the service's list, reshuffling on SHUFFLE. The
	 * service's list is reshuffled only when it does not already share the local order, so one
	 * shared instance is not shuffled twice. The mode is saved under PLAYLIST_MODE and the
	 * optional status text is shown as a toast.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String status) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist currentlyPlaying = null;
		if (audioService != null) {
			currentlyPlaying = audioService.getPlaylist();
		}
		if (currentlyPlaying != null) {
			currentlyPlaying.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				boolean usePlaylist = playlist == null || !currentlyPlaying.hasSameOrder(playlist);
				if (usePlaylist) {
					currentlyPlaying.shuffle();
				}
			}
		}
		updateShuffleIcon(shuffleMode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		if (status != null && status.length() > 0) {
			showToast(status);
		}
	}

	/**
	 * The stored preference comes first; the playlist, the service and SEQUENTIAL are used only
	 * when it yields null.
	 */
	private Playlist.ShuffleMode currentShuffleMode() {
		Playlist.ShuffleMode shuffleMode = savedShuffleMode();
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	/**
	 * Sets the repeat icon for the mode: ONE_TRACK shows the repeat-one drawable. ALL_TRACKS and
	 * ONE_TRACK end with the primary color, since the last setColorFilter call wins, and OFF uses
	 * the secondary color.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode mode) {
		ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			int color;
			switch (mode) {
				case OFF:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = secondaryColor;
					break;
				case ONE_TRACK:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = primaryColor;
					break;
				case ALL_TRACKS:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					color = primaryColor;
					break;
				default:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Sets the mode on the service and on the local list, updates the icon, saves it under
	 * REPEAT_MODE and shows the optional status text.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String status) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIcon(repeatMode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (status != null && status.length() > 0) {
			showToast(status);
		}
	}

	/**
	 * The stored preference comes first; the playlist, the service and OFF are used only when it
	 * yields null.
	 */
	private Playlist.RepeatMode currentRepeatMode() {
		Playlist.RepeatMode repeatMode = savedRepeatMode();
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	/**
	 * Brings each track's cache entry in line with the files on disk and the player, on a
	 * background thread. It reads the playlist, player and cache service through activity, returns
	 * whether any entry changed, and onPostExecute then redraws the list. The loop stops early
	 * once the task is cancelled.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio604188 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			Playlist currentPlaylist = activity.playlist;
			AudioService player = activity.audioService;
			boolean changed = false;
			if (currentPlaylist != null && activity.cacheService != null) {
				boolean saveFiles = CacheSettings.isEnabled();
				boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
				if (player != null) {
					boolean playlistPlaying = currentPlaylist.matches(player.getPlaylist());
					// When another list is playing, an empty item stands in for the current one,
					// so item.matches compares each track against it.
					AudioItem nowPlaying = playlistPlaying ? player.getCurrentItem() : AudioItem.empty();
					int trackCount = currentPlaylist.size();
					for (int index = 0; index < trackCount && !isCancelled(); index++) {
						AudioItem item = currentPlaylist.getItem(index);
						if (item == null) continue;
						String key = item.uri;
						boolean itemPlaying = item.matches(nowPlaying);
						if (activity.cacheService.hasItem(key)) {
							CacheItem cacheItem = activity.cacheService.getItem(key);
							// An entry marked as saved loses that mark when saving is turned off
							// or its file no longer exists.
							if (cacheItem.downloaded) {
								// A saved copy is dropped when saving is off or the file is gone
								if (!(saveFiles && activity.isCachedFilePresent(cacheItem.fileName))) {
									activity.cacheService.setSaved(key, false);
									changed = true;
								}
							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								if (saveFiles && activity.isCachedFilePresent(cacheItem.fileName)) {
									activity.cacheService.setSaved(key, true);
								} else {
									activity.cacheService.setState(key, CacheItem.CacheState.NONE);
								}
								changed = true;
							}
							CacheItem.CacheState state = cacheItem.state;
							// Queued entries are downloaded only when auto-download is on and the
							// track can be cached and is not a live stream.
							if (autoDownload && state == CacheItem.CacheState.QUEUED) {
								if (item.isCacheable() && !item.type.isLiveStream()) {
									activity.cacheService.downloadFile(item.uri);
								}
							} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
									&& (!playlistPlaying || !itemPlaying)) {
								activity.cacheService.setState(key, CacheItem.CacheState.STOPPED);
								changed = true;
							}
						}
						// The current track gets STREAMING or PLAYING while sound plays, or PAUSED
						// when paused; in any other player state it is left unchanged.
						if (playlistPlaying && itemPlaying) {
							CacheItem.CacheState playState;
							if (player.isPlaying()) {
								if (player.isStreaming()) {
									playState = CacheItem.CacheState.STREAMING;
								} else {
									playState = CacheItem.CacheState.PLAYING;
								}
							} else {
								if (!player.isPaused()) {
									continue;
								}
								playState = CacheItem.CacheState.PAUSED;
							}
							activity.cacheService.setState(key, playState);
							changed = true;
						}
					}
				} else {
					// Without a player only the saved marks are checked, using the same rules as
					// above; play states are left alone.
					int trackCount = currentPlaylist.size();
					for (int index = 0; index < trackCount && !isCancelled(); index++) {
						AudioItem item = currentPlaylist.getItem(index);
						if (item == null) continue;
						String key = item.uri;
						if (activity.cacheService.hasItem(key)) {
							CacheItem cacheItem = activity.cacheService.getItem(key);
							if (cacheItem.downloaded) {
								if (saveFiles && activity.isCachedFilePresent(cacheItem.fileName)) {
									continue;
								}
								activity.cacheService.setSaved(key, false);
							} else {
								if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
									continue;
								}
								if (saveFiles && activity.isCachedFilePresent(cacheItem.fileName)) {
									activity.cacheService.setSaved(key, true);
								} else {
									activity.cacheService.setState(key, CacheItem.CacheState.NONE);
								}
							}
							changed = true;
						}
					}
				}
			}
			return changed;
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			// A cancelled task, as after onStop, does not redraw; the list is redrawn only when an
			// entry changed.
			Boolean changed = (Boolean) result;
			if (!isCancelled() && changed && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
