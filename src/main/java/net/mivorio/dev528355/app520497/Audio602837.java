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
import android.media.RingtoneManager;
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

public class Audio602837 extends MivorioActivity
		implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {

	private static boolean trackingEnabled = true;
	/**
	 * Shared by all instances; shouldShowAds asks it whether ads may be shown.
	 */
	private static MivorioActivity.AdPolicy adManager = new MivorioActivity.AdPolicy();

	/**
	 * Set by applyColors only when it receives a background color other than -1, and then painted
	 * onto the music controls bar.
	 */
	private int layoutBackgroundColor;
	private String statusText;  // 'Now Playing' / 'Now Preparing' / 'Listening To' text
	
	// Broadcast receivers for communication with services.
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;

	private LocalBroadcastManager broadcastManager;

	// Service for playing audio items
	private AudioService audioService;
	private AudioCacheService cacheService;

	// Playlist appearing in the activity
	private Playlist playlist;
	
	/**
	 * Null until onCreateOptionsMenu finds the refresh item, and null again whenever the refresh
	 * action is not needed; toggleRefreshAnimation and stopRefreshAnimation check it before
	 * expanding or collapsing the action view.
	 */
	private MenuItem refreshMenuItem;

	// True if the refresh animation should start once the refresh menu item is ready.
	private boolean refreshInProgress;

	// True if the refresh action is needed on the options menu.
	private boolean needRefreshAction;

	// True if the playlist is expanded from the bundled track resources.
	private boolean playlistExpandable;

	// True if non-configuration instance is handed off to a new instance of this activity
	private boolean retainingConfig;

	// True if the first track should be played once the playlist is ready
	private boolean autoPlayPending;
	/**
	 * Saved and restored with the instance state, and read by onPrepareDialog to decide whether to
	 * fill the info dialog; the dialog's OK button and its cancel listener clear it.
	 */
	boolean showingTrackInfo;  // true while showing track info dialog

	// Shortcuts to views in the track info dialog
	private View trackInfoView;
	/**
	 * Vertical scroll offset of the info dialog's ScrollView. onSaveInstanceState captures it, and
	 * onPrepareDialog applies it again after the description is set, so a recreated dialog reopens
	 * at the same place.
	 */
	int trackInfoScrollY;
	/**
	 * These text fields are copied into the info dialog by onPrepareDialog; a null or empty field
	 * hides that section's heading, divider line and text. showTrackInfo sets artist, album and
	 * year to empty strings, so those sections stay hidden for its results.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	// Current audio item for getting track info
	AudioItem pendingItem;

	// Async task to get track info
	TrackInfoTask infoTask;

	/**
	 * Compared with an item's uri by isDifferentFromLastHtml; a live stream whose uri equals it
	 * skips the lookup task and shows only its title. It is saved and restored with the instance
	 * state, and being volatile, a write from any thread is visible to the main thread.
	 */
	volatile String lastBadHtml;

	/**
	 * Created each time the cache service connects and cancelled in onStop; until then it holds a
	 * strong reference to this activity.
	 */
	private CacheSyncTask cacheTask;
	
	// Handles connection to the service, recovering the service reference
	private ServiceConnection audioConnection = new ServiceConnection() {
		
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			// The service is read through the binder's serviceRef; audioService can still end up
			// null, which is why each step below checks it.
			ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService) binder.serviceRef.get();
			serviceBound = true;
			
			// Update the media controls for the service state.
			updatePlaybackControls();

			// Start the blink timer if service just connected and player is paused.
			if (audioService != null && isServicePlayingThisPlaylist()
					&& audioService.getState() == AudioService.PlaybackState.Paused) {
				startTrackBlink();
			}

			// If the service already holds a non-empty playlist that isSameAs ours, the service's
			// instance is adopted so both sides share one object and the adapter shows its current
			// index and state. An empty or missing service playlist is replaced by ours instead,
			// while a different non-empty one is left alone.
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.isSameAs(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.retryCount = 0;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.retryCount = 0;
					audioService.setAutoPlay(false);
				}
				// If playTrack() was called before onServiceConnected(), wait until
				// the playlist is set then play track.
				if (autoPlayTrack >= 0) {
					boolean useActivityPlaylist = playlist.isSameAs(audioService.getPlaylist());
					// Autoplay interrupts the service only when it is stopped or preparing, or
					// paused on another playlist; a service that is playing, or paused on this
					// same playlist, keeps going. Example: service paused on this playlist with
					// autoPlayTrack 3 means nothing is played and the request is dropped.
					if (audioService.isStopped() || audioService.isPreparing() || (audioService.isPaused() && !useActivityPlaylist)) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else
				if (autoPlayPending) {
					// Here the pending flag starts track 0 without checking the service state,
					// unlike the matching branch in refreshPlaylistView.
					playTrack(0);
					autoPlayPending = false;
				}
			}

			// Redrawn last, so that when no saved mode exists the icons show the modes of the
			// playlist adopted above.
			updateModeIcons();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// Only the flag changes; audioService keeps its last value, so calls made before the
			// next connection still reach that object.
			serviceBound = false;
		}

	};

	/**
	 * True from onServiceConnected until onServiceDisconnected or onStop; playTrack binds again
	 * when it is false. bindRequested records separately that bindService was called, so onStop
	 * unbinds even when the connection never arrived.
	 */
	private boolean serviceBound;

	/**
	 * Set true in onStart right after bindService, before the connection arrives, so it means a
	 * bind was requested as much as completed; onStop uses it to decide whether to unbind.
	 */
	private boolean cacheBound;
	private PendingTask pendingCacheTask;
	private ServiceConnection cacheConnection = new ServiceConnection() {
		
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			cacheService = (AudioCacheService) binder.serviceRef.get();
			cacheBound = true;

			// The file setup calls come before the sync task is created, because that task reads
			// cache state through this same service.
			cacheService.setCurrentFile("audio_cache.dat");
			cacheService.mergeAndDelete("Audio602837_cache.dat");
			cacheTask = new CacheSyncTask(Audio602837.this);
			cacheTask.execute();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			pendingCacheTask = null;
		}
		
	};

	/**
	 * Control views are looked up lazily with findViewById by the setters below; onStop clears
	 * trackTitleView and seekBar, so they are found again after the next start.
	 */
	private ImageButton playButton;
	private ImageButton pauseButton;
	private TextView trackTitleView;
	private TextView timeCurrentView;
	private TextView timeTotalView;
	private SeekBar seekBar;
	
	/**
	 * One Toast is reused, so quick successive messages replace each other's text instead of
	 * stacking.
	 */
	private Toast toast;

	/**
	 * The storage request codes also serve as pendingPermissionType values;
	 * requestStoragePermissionAndSet and onRequestPermissionsResult map each back to a
	 * RingtoneManager sound type. 50 is used only for the result of the write-settings screen.
	 */
	private static final int REQUEST_WRITE_STORAGE_PERMISSION_FOR_RINGTONE = 1;
	private static final int REQUEST_WRITE_STORAGE_PERMISSION_FOR_NOTIFICATION = 2;
	private static final int REQUEST_WRITE_STORAGE_PERMISSION_FOR_ALARM = 3;
	private static final int REQUEST_WRITE_SETTINGS_PERMISSION_FOR_SET_SOUND = 50;

	/**
	 * Ids passed to showDialog and dispatched in onCreateDialog and onPrepareDialog.
	 */
	private static final int TRACK_INFO_DIALOG = 2;
	private static final int TRACK_INFO_PROGRESS_DIALOG = 3;

	/**
	 * Each context menu entry is tagged with one of these group ids, and its item id carries the
	 * playlist index; onContextItemSelected switches on the group. onCreateItemContextMenu adds
	 * the info, ringtone, notification, alarm and share groups.
	 */
	private static final int RINGTONE_CONTEXT_GROUP = 1;
	private static final int NOTIFICATION_SOUND_CONTEXT_GROUP = 2;
	private static final int ALARM_SOUND_CONTEXT_GROUP = 3;
	private static final int SHARE_CONTEXT_GROUP = 4;
	private static final int TRACK_INFO_CONTEXT_GROUP = 6;
	private static final int DOWNLOAD_AND_PLAY_CONTEXT_GROUP = 11;
	private static final int DOWNLOAD_CONTEXT_GROUP = 12;
	private static final int CANCEL_DOWNLOAD_CONTEXT_GROUP = 13;
	private static final int PLAY_CONTEXT_GROUP = 14;
	private static final int PAUSE_CONTEXT_GROUP = 16;
	private static final int STOP_CONTEXT_GROUP = 17;
	private static final int RESTART_CONTEXT_GROUP = 18;
	private static final int DELETE_CONTEXT_GROUP = 19;

	/**
	 * applyThemeColors reassigns both colors and derives inactiveColor from activeColor.
	 */
	private int activeColor = -536870913;
	private int inactiveColor = -536870913;
	private boolean bindRequested = false;

	/**
	 * These flags decide which context menu entries appear and whether their handlers act; they
	 * start true and this class never changes them.
	 */
	private boolean ringtoneAllowed = true;
	private boolean notificationAllowed = true;
	private boolean alarmAllowed = true;
	private boolean shareAllowed = true;
	private boolean shareMenuEnabled = true;

	protected LinearLayoutManager layoutManager;
	protected RecyclerView recyclerView;

	/**
	 * Actions that SetRingtoneReceiver is registered for in onStart.
	 */
	private static final String RINGTONE_SET = "net.mivorio.dev528355.app520497.SetRingtoneService.RINGTONE_SET";
	private static final String SET_SOUND_ERROR = "net.mivorio.dev528355.app520497.SetRingtoneService.ERROR";

	/*
	 * Needed when handling permissions for writing to files. 
	 */
	private int pendingPermissionType = -1;
	/**
	 * Together with pendingPermissionType, records which track and sound type to apply while the
	 * user answers a permission dialog or the settings screen. -1 in either means nothing is
	 * pending, and the two are reset together.
	 */
	private int pendingItemIndex = -1;
  
	/**
	 * Read again from PodcastPreferences on each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * Passed to TrackLabels.getLabel to build share text when no other text is available; this
	 * class never changes it from -1.
	 */
	int playingIndex = -1;

	/**
	 * Reads the stored mode name and converts it with valueOf, defaulting to SEQUENTIAL when
	 * nothing is stored; a stored name that matches no constant makes valueOf throw
	 * IllegalArgumentException. It returns null only when the preferences object is null.
	 */
	private Playlist.ShuffleMode getSavedShuffleMode() {
		SharedPreferences preferences = getPlayerPreferences();
		if (preferences != null) {
			return (Playlist.ShuffleMode.valueOf(
					preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())));
		}
		return null;
	}

	/**
	 * Same pattern as the shuffle reader, defaulting to OFF when nothing is stored.
	 */
	private Playlist.RepeatMode getSavedRepeatMode() {
		SharedPreferences preferences = getPlayerPreferences();
		if (preferences != null) {
			return (Playlist.RepeatMode.valueOf(
					preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())));
		}
		return null;
	}

	/**
	 * Resolution order is saved preference, then the activity playlist's mode, then the service's
	 * mode, then SEQUENTIAL. Because getSavedShuffleMode already falls back to SEQUENTIAL when
	 * nothing is stored, the later steps run only when the preferences object is unavailable.
	 */
	private Playlist.ShuffleMode getEffectiveShuffleMode() {
		Playlist.ShuffleMode mode = getSavedShuffleMode();
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			} else
			if (audioService != null) {
				mode = audioService.getShuffleMode();
			} else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	/**
	 * Same order as the shuffle lookup, ending with OFF.
	 */
	private Playlist.RepeatMode getEffectiveRepeatMode() {
		Playlist.RepeatMode mode = getSavedRepeatMode();
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.repeatMode;
			} else
			if (audioService != null) {
				mode = audioService.getRepeatMode();
			} else {
				mode = Playlist.RepeatMode.OFF;
			}
		}
		return mode;
	}
	
	/**
	 * Both mode keys live in this named private file, which is separate from the
	 * getPreferences(MODE_PRIVATE) file used for the list position.
	 */
	private SharedPreferences getPlayerPreferences() {
		return (getSharedPreferences
				("net.mivorio.dev528355.app520497.AudioActivity", Context.MODE_PRIVATE));
	}

	/**
	 * Polls the service once a second while it plays: each run copies the position to the seek bar
	 * and time label, then reposts itself only if the service is still playing, so the loop ends
	 * on its own after pause or stop. A position of -1 means no position is known; the label then
	 * shows 0:00 while the bar is set to -1.
	 */
	private Runnable progressUpdater = new Runnable() {

		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format
								(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}

	};

	/**
	 * Each tick toggles the current-time label between visible and invisible, which makes it blink
	 * while paused; stopTrackBlink forces the label visible again.
	 */
	private BlinkTimer blinkHelper = new BlinkTimer(new Runnable() {

		@Override
		public final void run() {
			if (timeCurrentView != null) {
				timeCurrentView.setVisibility((blinkVisible) ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}

	});

	/**
	 * Handler for posting dialog updates to the main thread.
	 */
	private final Handler mainHandler = new Handler();

	private boolean blinkVisible = false;

	private int lastRotation = -1;

	/**
	 * Track index from the launching intent's AutoPlayTrack extra, or -1. Whichever of
	 * onServiceConnected and refreshPlaylistView first sees both a playlist and a service uses it,
	 * then resets it to -1.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Copies service broadcasts onto the controls, but only while the service plays this
	 * activity's playlist; broadcasts for any other playlist are ignored, and the controls keep
	 * their state.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			if (isServicePlayingThisPlaylist()) {
				if ("net.mivorio.dev528355.app520497.broadcast.STATE_CHANGED".equals(action)) {
					String stateName = intent.getStringExtra("net.mivorio.dev528355.app520497.extra.STATE");
					intent.getIntExtra("net.mivorio.dev528355.app520497.extra.PLAYER_TYPE", 0);
					// The state extra must name a PlaybackState constant; valueOf throws if it is
					// absent or names no constant.
					AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
					switch (state) {
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getTrackTitle());
						}
						updatePlayPauseButtons(true);
						stopTrackBlink();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					// The title is blanked unless it already shows the no-track text, so a stopped
					// player shows either an empty title or the no-track message.
					case Stopped:
						resetSeekBar();
						updatePlayPauseButtons(false);
						stopTrackBlink();
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					case Playing:
						updatePlaybackControls();
						updatePlayPauseButtons(true);
						stopTrackBlink();
						break;
					// A pause is shown by blinking the elapsed time; every other state handled
					// above stops the blink.
					case Paused:
						updatePlayPauseButtons(false);
						startTrackBlink();
						break;
					default:
						break;
					}
					// Update any rows with "now playing"
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else
				if ("net.mivorio.dev528355.app520497.broadcast.POSITION_CHANGED".equals(action)) {
					if (seekBar != null) {
						// A missing extra counts as position 0.
						int position = intent.getIntExtra("net.mivorio.dev528355.app520497.extra.SEEK_POSITION", 0);
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format
								(position));
					}
				} else
				if ("net.mivorio.dev528355.app520497.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					// An empty text falls back to the no-track string. Otherwise, while the
					// service is stopped and the title is not already the no-track text, the title
					// is blanked instead, matching the Stopped case above.
					String nowPlaying = intent.getStringExtra("net.mivorio.dev528355.app520497.extra.NOW_PLAYING_TEXT"); 
					if (nowPlaying == null || nowPlaying.length() == 0) {
						nowPlaying = getString(R.string.no_track);
					} else
					if (audioService != null) {
						if (audioService.getState() == AudioService.PlaybackState.Stopped &&
								statusText != null && !statusText.equals(getString(R.string.no_track))) {
							nowPlaying = "";
						}
					}
					setTrackTitle(nowPlaying);
				} else
				if (!"net.mivorio.dev528355.app520497.broadcast.TRACK_CHANGED".equals(action)
						&& "net.mivorio.dev528355.app520497.broadcast.ERROR".equals(action)) {
					// TRACK_CHANGED is registered but takes no branch; only ERROR reaches this
					// block, and a null message leaves the title unchanged.
					String errorMessage = intent.getStringExtra("net.mivorio.dev528355.app520497.extra.ERROR_MESSAGE");
					if (errorMessage != null) {
						setTrackTitle(errorMessage);
					}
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
			if (!RINGTONE_SET.equals(action)) {
				SET_SOUND_ERROR.equals(action);
			}
		}
	}

	/**
	 * Completes the load and expand handshake: the manager stores a playlist with setPending and
	 * broadcasts, and this receiver takes it, applies the effective modes, aligns it with the
	 * service and redraws. A NOT_LOADED broadcast starts an expansion from the bundled resources
	 * instead.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("net.mivorio.dev528355.app520497.Audio602837.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before takePending replaces playlist, so the service is compared with
				// the old playlist: the new one is handed over explicitly below only if the
				// service has no playlist or was already on this one. Example: the service playing
				// another screen's playlist gives false, and the explicit hand-off is skipped.
				boolean useActivityPlaylist = true;
				if (audioService == null || (audioService.getPlaylist() != null
						&& !audioService.getPlaylist().isSameAs(playlist))) {
					useActivityPlaylist = false;
				}
				Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
				Playlist.ShuffleMode shuffleMode = getEffectiveShuffleMode();
				// If no pending playlist is available, this broadcast changes nothing.
				Playlist pl = Audio602837_PlaylistManager.takePending();
				if (pl != null) {
					playlist = pl;
					// Effective modes (saved ones when available) override those stored with the
					// loaded playlist.
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncWithServicePlaylist(playlist);

					refreshPlaylistView();
					updateModeIcons();

					// Only the loaded branch saves here; the expand request already carries
					// SAVE_AFTER_EXPANDING.
					savePlaylist();

					if (useActivityPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}
					updatePlaybackControls();
					
					// Start the blink timer if the player is paused.
					if (audioService != null && isServicePlayingThisPlaylist()
							&& audioService.getState() == AudioService.PlaybackState.Paused) {
						startTrackBlink();
					}
				}
			} else
			if ("net.mivorio.dev528355.app520497.Audio602837.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// Expand playlist from bundled resources
				expandPlaylist();
			} else
			if ("net.mivorio.dev528355.app520497.Audio602837.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean useActivityPlaylist = true;
				if (audioService == null || (audioService.getPlaylist() != null
						&& !audioService.getPlaylist().isSameAs(playlist))) {
					useActivityPlaylist = false;
				}
				Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
				Playlist.ShuffleMode shuffleMode = getEffectiveShuffleMode();
				Playlist pl = Audio602837_PlaylistManager.takePending();
				if (pl != null) {
					playlist = pl;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncWithServicePlaylist(playlist);
	
					refreshPlaylistView();
					updateModeIcons();
	
					if (useActivityPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}
				}
				// Runs even when no playlist was pending, so the spinner started by expandPlaylist
				// ends on every expanded broadcast.
				stopRefreshAnimation();
			} else 
			if (!"net.mivorio.dev528355.app520497.Audio602837.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "net.mivorio.dev528355.app520497.Audio602837.PlaylistManager.broadcast.ERROR".equals(action)) {
				// Only ERROR_EXPANDING stops the refresh animation; a status string that names no
				// PlaylistStatus constant makes valueOf throw.
				String status = intent.getStringExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.STATUS");
				if (status != null) {
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus) {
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
	 * Brings cache records into line with the files on disk and with the service's playback state
	 * on a background thread. The Boolean returned by doInBackground decides whether onPostExecute
	 * redraws the list once.
	 */
	final class CacheSyncTask extends AsyncTask<Object,Object,Object> {

		Audio602837 activity;
		
		private CacheSyncTask(Audio602837 activity) {
			this.activity = activity;
		}
		
		@Override
		protected final Object doInBackground(Object ... params) {
			Playlist currentPlaylist = activity.playlist;
			boolean needRefresh = false;
			if (currentPlaylist != null && activity.cacheService != null) {
				// With caching disabled, the file check below short-circuits to false, so every
				// downloaded flag is cleared and every DOWNLOADED state is reset to NONE.
				boolean checkAutoCache = CacheSettings.isEnabled();
				boolean checkPrefetch = CacheSettings.isAutoDownloadEnabled();
				
				final AudioService tmpService = activity.audioService;
				if (tmpService != null) {
					boolean samePlaylist = currentPlaylist.isSameAs(tmpService.getPlaylist());
					// When the service is on another playlist, an empty item is used so that no
					// row matches as the playing one.
					AudioItem nowPlaying = (samePlaylist) ? tmpService.getCurrentItem() : AudioItem.empty();
					
					int count = currentPlaylist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = currentPlaylist.getItem(i);
						if (item == null) {
							continue;
						}

						String audioUrl = item.uri;
						boolean isPlaying = item.matches(nowPlaying);
						// Bring the cached flag and state in line with the files actually present.
						if (activity.cacheService.isDownloaded(audioUrl)) {
							CacheItem cacheItem = activity.cacheService.getCacheItem(audioUrl);
							// Example: a record flagged downloaded whose file is gone gets its
							// flag cleared and requests a redraw. A record not flagged but in
							// DOWNLOADED state gets the flag set if its file exists, and otherwise
							// its state reset to NONE.
							if (cacheItem.downloaded) {
								if (!(checkAutoCache && activity.cachedFileExists(cacheItem.fileName))) {
									activity.cacheService.setDownloaded(audioUrl, false);
									needRefresh = true;
								}
							} else
							if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								if (checkAutoCache && activity.cachedFileExists(cacheItem.fileName)) {
									activity.cacheService.setDownloaded(audioUrl, true);
								} else {
									activity.cacheService.setStatus(audioUrl, CacheItem.CacheState.NONE);
								}
								needRefresh = true;
							}
							
							CacheItem.CacheState currentState = cacheItem.state;
							// With auto-download on, queued entries are started now, except items
							// that cannot be cached and live streams.
							if (checkPrefetch && currentState == CacheItem.CacheState.QUEUED) {
								if (item.isCacheable() && !item.type.isLiveStream()) {
									activity.cacheService.downloadFile(item.uri);
								}
							} else
							if ((currentState == CacheItem.CacheState.PLAYING || currentState == CacheItem.CacheState.STREAMING) &&
									(!samePlaylist || !isPlaying)) {
								// Mark previously playing track(s) as stopped
								activity.cacheService.setStatus(audioUrl, CacheItem.CacheState.STOPPED);
								needRefresh = true;
							}
						}

						// The now-playing row takes its state from the live service: STREAMING or
						// PLAYING while playing, PAUSED when paused. In any other service state
						// the record is left as it is and the loop moves on.
						if (samePlaylist && isPlaying) {
							CacheItem.CacheState playingState;
							if (tmpService.isPlaying()) {
								if (tmpService.isStreaming()) {
									playingState = CacheItem.CacheState.STREAMING;
								} else {
									playingState = CacheItem.CacheState.PLAYING;
								}
							} else {
								if (!tmpService.isPaused()) {
									continue;
								}
								playingState = CacheItem.CacheState.PAUSED;
							}
							activity.cacheService.setStatus(audioUrl, playingState);
							needRefresh = true;
						}
					}
				} else {
					// Without a service there is no now-playing item, so only the downloaded flag
					// and state are reconciled, by the same rules as above.
					int count = currentPlaylist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = currentPlaylist.getItem(i);
						if (item == null) {
							continue;
						}
						String audioUrl = item.uri;
						if (activity.cacheService.isDownloaded(audioUrl)) {
							CacheItem cacheItem = activity.cacheService.getCacheItem(audioUrl);
							if (cacheItem.downloaded) {
								if (checkAutoCache && activity.cachedFileExists(cacheItem.fileName)) {
									continue;
								}
								activity.cacheService.setDownloaded(audioUrl, false);
							} else {
								if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
									continue;
								}
								if (checkAutoCache && activity.cachedFileExists(cacheItem.fileName)) {
									activity.cacheService.setDownloaded(audioUrl, true);
								} else {
									activity.cacheService.setStatus(audioUrl, CacheItem.CacheState.NONE);
								}
							}
							needRefresh = true;
						}
					}
				}
			} else
			if (activity.playlist != null) {
				AudioCacheService service = activity.cacheService;
			}
			// Boxed to Boolean; onPostExecute casts it back.
			return needRefresh;
		}

		@Override
		protected final void onCancelled() {
		}
		
		@Override
		protected final void onPostExecute(Object result) {
			Boolean refreshList = (Boolean) result;
			// A cancelled task skips the redraw even if records were changed.
			if (!isCancelled() && refreshList) {
				if (activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	/**
	 * Expands the refresh action view at once when the menu item exists and clears the deferred
	 * flag. Otherwise it sets refreshInProgress, so onCreateOptionsMenu starts the animation once
	 * the item is created.
	 */
	private void toggleRefreshAnimation() {
		boolean startWhenReady;
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			startWhenReady = false;
		} else {
			startWhenReady = true;
		}
		refreshInProgress = startWhenReady;
	}

	/**
	 * Also clears the deferred request, so a menu created later does not restart the animation.
	 */
	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		refreshInProgress = false;
	}
	
	/**
	 * Refreshes the whole control bar from the service. With the service on this playlist, the
	 * seek bar is enabled and scaled to the track duration, the position and times are copied,
	 * polling starts if playing, and the seek listener is attached; otherwise every control
	 * returns to its idle look with the no-track title. The seek bar is looked up on each call
	 * because onStop clears it.
	 */
	final private void updatePlaybackControls() {
		seekBar = (SeekBar) findViewById(net.mivorio.dev528355.app520497.R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isServicePlayingThisPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					// The title is overwritten only when it is unset or shows no-track, so an
					// error or now-playing text set by a broadcast is kept.
					if (trackTitleView == null || statusText == null ||
							statusText.equals(getString(net.mivorio.dev528355.app520497.R.string.no_track))) {
						setTrackTitle(audioService.getTrackTitle());
					}
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format
								(position));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					int duration = audioService.getDuration();
					setTotalTimeText
						((duration != -1) ? TimeFormatter.format(duration) : "0:00");
		
					if (audioService.isPlaying()) {
						// Starts the one-second polling loop; it ends by itself once the service
						// stops playing.
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener
					(new SeekBar.OnSeekBarChangeListener() {
		
					@Override
					public void onProgressChanged(SeekBar bar, int progress,
							boolean fromUser) {
						// Only user drags seek; setProgress calls from the polling loop also
						// arrive here but have fromUser false. If the service is on another
						// playlist the label still moves, but nothing seeks.
						if (fromUser && audioService != null) {
							if (isServicePlayingThisPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormatter.format
									(progress));
						}
					}
		
					@Override
					public void onStartTrackingTouch(SeekBar bar) {
					}
		
					@Override
					public void onStopTrackingTouch(SeekBar bar) {
					}
				});
				// updatePlayPauseButtons checks again that the service is on this playlist before
				// it shows pause.
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				// Disable controls
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(net.mivorio.dev528355.app520497.R.string.no_track));
				stopTrackBlink();
				// Rows are redrawn so that none keeps a now-playing marker.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Call background service to save changes to playlist.
	 */
	private void savePlaylist() {
		// The playlist reaches the manager through setPending, not through the intent, so it is
		// set before startService; the intent carries only the target file name.
		final Intent intent = new Intent("net.mivorio.dev528355.app520497.Audio602837.PlaylistManager.action.SAVE", null, this,
				Audio602837_PlaylistManager.class);
		intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.FILENAME", "Audio602837_playlist.json");
		Audio602837_PlaylistManager.setPending(playlist);
		startService(intent);
	}
	
	/**
	 * Forcing the label visible keeps a stop during the hidden half of a blink from leaving the
	 * time invisible.
	 */
	private void stopTrackBlink() {
		if (blinkHelper != null && timeCurrentView != null) {
			blinkHelper.stop();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	private void startTrackBlink() {
		if (blinkHelper != null) {
			blinkHelper.start();
		}
	}

	private void updateModeIcons() {
		updateShuffleIcon(getEffectiveShuffleMode());
		updateRepeatIcon(getEffectiveRepeatMode());
	}

	private void resetSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(net.mivorio.dev528355.app520497.R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	/**
	 * False when no cache service is bound or the name is null or empty; otherwise checks for a
	 * file at the path the service gives for that name.
	 */
	private boolean cachedFileExists(String fileName) {
		return cacheService != null && fileName != null && fileName.length() > 0
				&& new File(cacheService.getLocalPath(fileName)).exists();
	}

	/**
	 * Aligns the given playlist with the one held by the audio service, then hands it to the service.
	 */
	private void syncWithServicePlaylist(Playlist activityPlaylist) {
		// Does nothing without a service. If the service playlist is not equal to the activity's,
		// an unrelated playlist makes it return without any hand-off, while the same playlist gets
		// its current index recomputed. The player state is then copied and the playlist handed to
		// the service; with no service playlist, it is handed over directly.
		if (audioService != null && activityPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				if (!servicePlaylist.isEqualTo(playlist)) {
					if (!servicePlaylist.isSameAs(activityPlaylist)) {
						return;
					}
					// Playlists are same, but possibly not in the same order.
					int serviceIndex = servicePlaylist.getCurrentIndex();
					// The service's own index is kept only if it is set, the playlists match, and
					// the item at that index is the service's current item. Otherwise the current
					// item is looked up in the activity playlist, first as an item and then by
					// uri. Example: the service at index 2 while the activity's order places that
					// item at 5 means indexOf returns 5.
					if (serviceIndex == -1 || !servicePlaylist.matches(activityPlaylist) || !AudioItem.areSame
							(servicePlaylist.getItem(serviceIndex),
								audioService.getCurrentItem())) {
						AudioItem nowPlaying = audioService.getCurrentItem();
						if (nowPlaying != null) {
							serviceIndex = activityPlaylist.indexOf(nowPlaying);
							if (serviceIndex == -1) {
								serviceIndex = activityPlaylist.indexOfUri(nowPlaying.uri);
							}
						} else {
							serviceIndex = -1;
						}
					}
					// An index that is not valid, such as -1 when the item was not found, leaves
					// the activity's current index unchanged.
					if (activityPlaylist.isValidIndex(serviceIndex)) {
						activityPlaylist.setCurrentIndex(serviceIndex);
					}
				}
				activityPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(activityPlaylist);
			audioService.retryCount = 0;
		}
	}

	/**
	 * Builds "title (artist, album, year)" with absent parts left out, adds a space and the uri
	 * when the item has one, and formats the result into the listening_to string. Example: title
	 * "Song", artist "A", year "1999" and no album give "Song (A, 1999)". An item with no title
	 * uses its uri alone, and a null item formats an empty argument.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String nowPlayable = "";

		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);
				if (hasArtist || hasAlbum || hasYear) {
					title += " (";
					if (hasArtist) {
						title += artist;
						if (hasAlbum) {
							title += ", " + album;
						}
						if (hasYear) {
							title += ", " + year;
						}
					} else if (hasAlbum) {
						title += album;						
						if (hasYear) {
							title += ", " + year;
						}
					} else if (hasYear) {
						title += year;
					}
					title += ")";
				}
				nowPlayable = item.hasUrl()
						? ((title.length() > 0) ? title + " " : title) + item.uri : title;
			} else {
				nowPlayable = (item.uri != null && item.uri.length()
						> 0) ? item.uri : "";
			}
		}
		return getString(R.string.listening_to, nowPlayable);
	}


	/**
	 * Call background service to load playlist.
	 */
	private void loadPlaylist(long maxAgeMilliseconds) {
		// The manager reads the stored file and applies maxAgeMilliseconds; the outcome comes back
		// as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
		final Intent intent = new Intent("net.mivorio.dev528355.app520497.Audio602837.PlaylistManager.action.LOAD", null, this,
				Audio602837_PlaylistManager.class);
		intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.FILENAME", "Audio602837_playlist.json");
		intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
		startService(intent);
	}

	private void showConfirmDialog(String message,
			DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener) {
		// Both buttons share one listener, which tells them apart by the which argument;
		// dismissing with back or an outside touch calls the cancel listener instead.
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, 
				listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	/** Forgets the running track info lookup and the item it was for. */
	void clearTrackInfoTask()
	{
		infoTask = null;
		pendingItem = null;
	}

	/** A new info dialog opens scrolled to the top. */
	void resetTrackInfoScroll()
		{ trackInfoScrollY = 0; }

	/** Drops the built track info dialog so the next showDialog builds it for the new item. */
	void discardTrackInfoDialog()
		{ removeDialog(TRACK_INFO_DIALOG); }

	/**
	 * Posting to mainHandler, which was created with the activity, runs the dialog work on that
	 * thread even when a lookup callback calls from elsewhere. The task references are cleared
	 * first; then the progress dialog is replaced by the info dialog. When a current song is
	 * reported it is added two lines below the title, and a five-line block of status, listeners,
	 * peak, maximum and bitrate fills the stream section.
	 */
	void showTrackInfo(final AudioItem item, final LoadResult loadResult) {
		infoTask = null;
		pendingItem = null;

		if (mainHandler != null) {
			mainHandler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(TRACK_INFO_PROGRESS_DIALOG);

					// Build Shoutcast content
					String shoutcastInfo = "";

					// LoadResult.empty() is compared by reference, so only null or that same
					// instance counts as no information.
					if (loadResult == null || loadResult == LoadResult.empty()) {
						// If no track info, show title given.
						trackInfoTitle = item.title;
					} else {
						String newline = System.getProperty("line.separator");
						if (loadResult.getSongTitle().length() > 0) {
							trackInfoTitle = item.title + newline + newline +
								loadResult.getSongTitle();
						} else {
							trackInfoTitle = item.title;
						}
						shoutcastInfo =
							getString(loadResult.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline +
							getString(R.string.metadata_current_listeners, loadResult.currentListeners, loadResult.uniqueListeners) + newline +
							getString(R.string.metadata_peak_listeners, loadResult.peakListeners) + newline +
							getString(R.string.metadata_max_listeners, loadResult.maxListeners) + newline +
							getString(R.string.metadata_bitrate, loadResult.bitrate);
					}
					
					trackInfoShoutcast = shoutcastInfo;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;	
					
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(TRACK_INFO_DIALOG);

					isDifferentFromLastHtml(item.uri);
				}
			});
		}
	}

	/**
	 * SHUFFLE only applies the active tint and keeps the current drawable; every other mode sets
	 * the shuffle drawable and the inactive tint.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode mode) {
		final ImageButton shuffleIndicator = (ImageButton) findViewById(
				net.mivorio.dev528355.app520497.R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			switch (mode) {
				case SEQUENTIAL:
					shuffleIndicator.setImageDrawable
						(getResources().getDrawable(net.mivorio.dev528355.app520497.R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					shuffleIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					shuffleIndicator.setImageDrawable
						(getResources().getDrawable(net.mivorio.dev528355.app520497.R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Sets the mode on both the activity and the service playlists, reshuffling each when turned
	 * on. The service list is reshuffled only when its order differs from the freshly shuffled
	 * activity list, so a shared instance is not shuffled twice. The mode name is then stored and
	 * a non-empty message shown.
	 */
	private void applyShuffleMode(Playlist.ShuffleMode mode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE &&
					((playlist != null) ? !servicePlaylist.hasSameOrder(playlist) : true)) {
				servicePlaylist.shuffle();
			}
		}
		updateShuffleIcon(mode);
		SharedPreferences preferences = getPlayerPreferences();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * @param mode may be RepeatMode.OFF, ONE_TRACK, or ALL_TRACKS.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode mode) {
		// ONE_TRACK uses the repeat-one drawable; OFF and ALL_TRACKS share the plain drawable and
		// differ only in tint.
		final ImageView repeatIndicator = (ImageView) findViewById(net.mivorio.dev528355.app520497.R.id.indicator_repeat);
		if (repeatIndicator != null) {
			switch (mode) {
			case OFF:
				repeatIndicator.setImageDrawable(getResources().getDrawable(net.mivorio.dev528355.app520497.R.drawable.ic_repeat_black_24dp));
				repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			case ONE_TRACK:
				repeatIndicator.setImageDrawable(getResources().getDrawable(net.mivorio.dev528355.app520497.R.drawable.ic_repeat_one_black_24dp));
				repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;
			case ALL_TRACKS:
				repeatIndicator.setImageDrawable(getResources().getDrawable(net.mivorio.dev528355.app520497.R.drawable.ic_repeat_black_24dp));
				repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
				repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				repeatIndicator.setImageDrawable(getResources().getDrawable(net.mivorio.dev528355.app520497.R.drawable.ic_repeat_black_24dp));
				repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * @param mode may be RepeatMode.OFF, ONE_TRACK, or ALL_TRACKS.
	 */
	private void applyRepeatMode(Playlist.RepeatMode mode, String message) {
		// Unlike shuffle, repeat is passed to the service through setRepeatMode instead of on its
		// playlist object; the activity playlist and the preferences are updated as well.
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIcon(mode);
		SharedPreferences preferences = getPlayerPreferences();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	private void updatePlayPauseButtons(boolean playing) {
		// Pause shows only while playing with the service on this playlist, and play shows
		// otherwise, so exactly one of the two is visible when both views exist.
		boolean showPause = playing;
		if (showPause) {
			showPause = isServicePlayingThisPlaylist();
		}

		if (playButton == null) {
			playButton = (ImageButton) findViewById(net.mivorio.dev528355.app520497.R.id.play);
		}
		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(net.mivorio.dev528355.app520497.R.id.pause);
		}
		if (pauseButton != null) {
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private boolean isDifferentFromLastHtml(String html) {
		// True for any non-null uri other than the one last recorded in lastBadHtml; while
		// lastBadHtml is null every non-null uri counts as different.
		return (html != null && !html.equals(lastBadHtml));
	}

	/**
	 * Scrolls to the row stored by saveListPosition, or to the top when none is stored.
	 */
	private void restoreListPosition() {
		int listIndex = 0;
		final SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		if (preferences != null) {
			listIndex = preferences.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}
	private void saveListPosition() {
		int listIndex = 0;
		if (layoutManager != null) {
			// NO_POSITION, returned when no row is fully visible (for example an empty list), is
			// stored as 0. Nothing is saved when no layout manager exists.
			listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == RecyclerView.NO_POSITION) {
				listIndex = 0;
			}
			final SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);
					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	private boolean isServicePlayingThisPlaylist() {
		// The common guard: true only when a service is known and its playlist isSameAs ours. It
		// gates the receivers, seeking and the routing of next and previous.
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	private boolean canWriteSettings() {
		// Before API 23 (M) there is no runtime grant for writing system settings, so writing
		// counts as allowed.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return (Settings.System.canWrite(this));
		}
		return true;
	}

	private void requestWriteSettingsPermission(final int pendingType, final int itemIndex) {
		// Stores the pending request, then asks the user before opening the system screen for this
		// package's write-settings access; onActivityResult continues from the stored values.
		// Cancelling or dismissing clears them.
		pendingPermissionType = pendingType;
		pendingItemIndex = itemIndex;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {

			@Override
			public final void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case Dialog.BUTTON_POSITIVE:
						Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						settingsIntent.setData(Uri.parse("package:net.mivorio.dev528355.app520497"));
						startActivityForResult(settingsIntent, REQUEST_WRITE_SETTINGS_PERMISSION_FOR_SET_SOUND);
						break;
					default:
						pendingPermissionType = -1;
						pendingItemIndex = -1;
						break;
				}
			}

		}, new DialogInterface.OnCancelListener() {

			@Override
			public final void onCancel(DialogInterface dialog) {
				pendingPermissionType = -1;
				pendingItemIndex = -1;
			}

		});		
	}

	private void requestStoragePermissionAndSet(final int pendingType, final int itemIndex) {
		// With storage access already granted, the sound is applied at once and the pending pair
		// cleared. Otherwise the access is requested, with a rationale dialog first when the
		// platform asks for one, and the method returns; the answer arrives in
		// onRequestPermissionsResult under request code pendingType. An unknown pendingType
		// applies nothing.
		pendingPermissionType = pendingType;
		pendingItemIndex = itemIndex;
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(
					this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {

					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case Dialog.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Audio602837.this,
										new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingPermissionType);
								break;
							default:
								pendingPermissionType = -1;
								pendingItemIndex = -1;
								break;
						}
					}

				}, new DialogInterface.OnCancelListener() {

					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingPermissionType = -1;
						pendingItemIndex = -1;
					}

				});		
			} else {
				ActivityCompat.requestPermissions(Audio602837.this,
						new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
						pendingType);
			}
			return;
		}
		switch (pendingType) {
			case REQUEST_WRITE_STORAGE_PERMISSION_FOR_RINGTONE:
				setAsSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case REQUEST_WRITE_STORAGE_PERMISSION_FOR_NOTIFICATION:
				setAsSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case REQUEST_WRITE_STORAGE_PERMISSION_FOR_ALARM:
				setAsSound(itemIndex, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
		}
		pendingPermissionType = -1;
		pendingItemIndex = -1;
	}

	private String getSoundTypeName(int soundType) {
		// Throws IllegalArgumentException for any type other than ringtone, notification or alarm.
		int stringId;
		switch (soundType) {
			case RingtoneManager.TYPE_RINGTONE:
				stringId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				stringId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				stringId = R.string.alarm_sound;
				break;
			default:
				throw (new IllegalArgumentException
						("Invalid type: " + soundType));
		}
		return (getString(stringId));
	}

	private void showToast(String text) {
		// Null or empty text shows nothing.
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

	private void setAsSound(int itemIndex, int soundType) {

		AudioItem item = null;
		// Checks in order: external storage mounted, a playlist present, a valid index with a
		// non-null item, not a live stream, and a phone radio for ringtones. The first failed
		// check shows a long toast; only when all pass is SetRingtoneService started with the
		// item, the playlist folder and the sound type.
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				if (playlist.isValidIndex(itemIndex)) {
					item = playlist.getItem(itemIndex);
				}
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this, getString
								(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)),
								Toast.LENGTH_LONG).show();
					} else
					if (!hasCellularRadio() && (soundType == RingtoneManager.TYPE_RINGTONE)) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
					} else {
						// Start the worker that sets the sound
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("net.mivorio.dev528355.app520497.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("net.mivorio.dev528355.app520497.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("net.mivorio.dev528355.app520497.SetRingtoneService.RINGTONE_TYPE", soundType);
						startService(intent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString
					(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)),
					Toast.LENGTH_LONG).show();
		}
	}

	/*
	 * Set text strings in total time view
	 */
	private void setTotalTimeText(String text) {
		if (timeTotalView == null) {
			timeTotalView = (TextView) findViewById(R.id.time_total);
		}
		if (timeTotalView != null) {
			timeTotalView.setText(text);
		}
	}

	private void setTrackTitle(String text) {
		// statusText is kept even when the view is missing, because other code compares against it
		// and onSaveInstanceState saves it.
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(net.mivorio.dev528355.app520497.R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	private static boolean isExternalStorageMounted() {
		return (Environment.MEDIA_MOUNTED.equals
				(Environment.getExternalStorageState()));
	}

	private void applyThemeColors(int iconColor) {
		// -1 means the colors come from the toolbar theme
		if (iconColor == -1) {
			int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				iconColor = ThemeUtils.getContrastColor(ThemeUtils.obtainTheme(this, toolbarTheme));
				activeColor = iconColor;
			}
		} else {
			activeColor = iconColor;
		}
		inactiveColor = activeColor;
		int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (themeResId != 0) {
			inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.obtainTheme(this, themeResId), activeColor);
		}

		// Play Button
		ImageView imageView = (ImageView) findViewById(net.mivorio.dev528355.app520497.R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		// Pause Button
		imageView = (ImageView) findViewById(net.mivorio.dev528355.app520497.R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		// Track Title
		TextView textView = (TextView) findViewById(net.mivorio.dev528355.app520497.R.id.track_title);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}
		// Current Time
		textView = (TextView) findViewById(net.mivorio.dev528355.app520497.R.id.time_current);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}
		// Previous Button
		imageView = (ImageView) findViewById(net.mivorio.dev528355.app520497.R.id.prev);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		// Next Button
		imageView = (ImageView) findViewById(R.id.next);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		// Shuffle Indicator
		imageView = (ImageView) findViewById(net.mivorio.dev528355.app520497.R.id.indicator_shuffle);
		if (imageView != null) {
			imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		// Repeat Indicator
		imageView = (ImageView) findViewById(net.mivorio.dev528355.app520497.R.id.indicator_repeat);
		if (imageView != null) {
			imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		// Total Time
		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}
	}

	/*
	 * Set text strings in current time view
	 */
	private void setCurrentTimeText(String text) {
		if (timeCurrentView == null) {
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(text);
		}
	}
	
	private void playTrack(int trackOffset) {
		// Moves the playlist cursor, then asks the service to play that index through a start
		// intent, handing it the playlist first. Nothing is sent without an adapter, an item at
		// that offset and a known service. trackTitleView is reset so the next title write finds
		// the view again. When not bound, a bind is requested and onServiceConnected refreshes the
		// controls; otherwise they are refreshed now.
		if (playlist != null) {
			playlist.setCurrentIndex(trackOffset);
		}
		AudioItem itemToPlay = null;
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if (adapter != null) {
			itemToPlay = (AudioItem) adapter.getItem(trackOffset);
			if (itemToPlay != null && audioService != null) {
				// Get playlist and queue offset from activity
				audioService.setPlaylist(playlist);
				audioService.retryCount = 0;
				audioService.setAutoPlay(false);
				Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				startIntent.putExtra("net.mivorio.dev528355.app520497.extra.TRACK_INDEX", trackOffset);
				startService(startIntent);
				trackTitleView = null;

				if (!serviceBound) {
					bindRequested = true;
					bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
				} else {
					updatePlaybackControls();
				}
			}
		}
	}

	private void expandPlaylist() {
		// Rebuilds the playlist from the bundled resource arrays in the manager: an expander
		// holding only id, modes and name is stored with setPending, and the intent names the
		// arrays to read. The result returns as PLAYLIST_EXPANDED and is saved by the manager. The
		// refresh animation starts here and stops in the receiver.
		final Intent intent = new Intent("net.mivorio.dev528355.app520497.Audio602837.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio602837_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.id = "Audio602837/playlist_14";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = getEffectiveShuffleMode();
		expander.repeatMode = getEffectiveRepeatMode();
		expander.name = getClass().getName();
		Audio602837_PlaylistManager.setPending(expander.build());
		intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.FILES_RES_ID", R.array.Audio602837_track_files);
		intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio602837_track_titles);
		intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio602837_track_descriptions);
		intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio602837_track_types);
		intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.FILENAME", "Audio602837_playlist.json");
		intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		toggleRefreshAnimation();
	}
	
	/**
	 * Creates the adapter on first use and rebinds it afterwards. Autoplay fires here only when
	 * the service is stopped or preparing, or is paused on another playlist. Otherwise the request is
	 * dropped, and both flags are cleared either way so it never fires twice.
	 */
	private void refreshPlaylistView() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this,
					this, this, playlist, R.layout.audio_list_row_audio602837));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		restoreListPosition();

		// Start playing auto-play item if it was requested in the intent
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean useActivityPlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPreparing() || (audioService.isPaused() && !useActivityPlaylist)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
				autoPlayPending = false;
			} else
			if (autoPlayPending) {
				boolean useActivityPlaylist = playlist.isSameAs(audioService.getPlaylist());
				// The pending flag needs the service to be preparing, or paused on another
				// playlist; unlike the track branch above, a stopped service does not start track
				// 0 here.
				if (audioService.isPreparing() || (audioService.isPaused() && !useActivityPlaylist)) {
					playTrack(0);
				}
				autoPlayPending = false;
			}
		}
	}
	
	private final void onPlayClicked() {
		// Resumes at the playlist's current index, or 0 without a playlist; the playlist is handed
		// to the service first so that the index refers to it.
		if (audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.retryCount = 0;
			Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			startIntent.putExtra("net.mivorio.dev528355.app520497.extra.TRACK_INDEX",
					(playlist != null) ? playlist.getCurrentIndex() : 0);
			startIntent.putExtra("net.mivorio.dev528355.app520497.extra.PLAYER_TYPE", 0);
			startService(startIntent);
			buildEventName();
			getString(R.string.Audio602837_activity_title);
			Analytics.logEvent("Audio", "Play", "Audio602837");
		}
	}
	
	private final void onPauseClicked() {
		if (audioService != null) {
			Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
			startService(intent);
		}
	}

	private final void onStopClicked() {
		if (audioService != null) {
			Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
			startService(intent);
		}
	}
	
	private final void onPreviousClicked() {
		// Routes to the service while it plays this playlist; otherwise only the local cursor
		// moves and the list redraws, so the next play starts from there.
		if (isServicePlayingThisPlaylist()) {
			Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
			startService(intent);
		} else 
		if (playlist != null) {
			playlist.previous();
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		} else {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
	}

	private final void onNextClicked() {
		if (isServicePlayingThisPlaylist()) {
			Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
			startService(intent);
		} else 
		if (playlist != null) {
			playlist.next(Playlist.AdvanceReason.MANUAL);
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		} else {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
	}

	private void onShuffleClick() {
		Playlist.ShuffleMode mode = getEffectiveShuffleMode();
		// Any mode other than SEQUENTIAL turns shuffle off.
		switch (mode) {
			case SEQUENTIAL:
				applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(net.mivorio.dev528355.app520497.R.string.audio_shuffle_is_on));
				break; 
			default:
				applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(net.mivorio.dev528355.app520497.R.string.audio_shuffle_is_off));
				break;
		}
	}

	private void onRepeatClick() {
		Playlist.RepeatMode mode = getEffectiveRepeatMode();
		// Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each with a confirming toast.
		switch (mode) {
		case OFF:
			applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
			break;
		case ONE_TRACK:
			applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
			break;
		case ALL_TRACKS:
			applyRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
			break;
		default:
			break;
		}
	}

	static private String buildEventName() {
		return ("Audio".toLowerCase() + "_event");
	}

	@Override
	public void onClick(View v) {
		if (v == null) {
			return;
		}
		final int id = v.getId();
		if (id == net.mivorio.dev528355.app520497.R.id.play) {	
			onPlayClicked();
		} else if (id == net.mivorio.dev528355.app520497.R.id.pause) {	
			onPauseClicked();
		} else if (id == net.mivorio.dev528355.app520497.R.id.stop) {	
			onStopClicked();
		} else if (id == net.mivorio.dev528355.app520497.R.id.prev) {	
			onPreviousClicked();
		} else if (id == net.mivorio.dev528355.app520497.R.id.next) {
			onNextClicked();
		} else if (id == net.mivorio.dev528355.app520497.R.id.indicator_shuffle) {
			onShuffleClick();
		} else if (id == net.mivorio.dev528355.app520497.R.id.indicator_repeat) {
			onRepeatClick();
		}
	}

	/** Called when an item in the list is clicked. */
	@Override
	public final void onItemClick(final int listIndex) {
		// Negative indexes, such as RecyclerView.NO_POSITION, are ignored.
		if (listIndex < 0) {
			return;
		}
		playTrack(listIndex);
		buildEventName();
		getString(R.string.Audio602837_activity_title);
		Analytics.logEvent("Audio", "Play", "Audio602837");
	}

	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, final int itemIndex) {
		// Each entry's item id is the playlist index, which onContextItemSelected reads back with
		// getItemId.
		if (playlist == null || !playlist.isValidIndex(itemIndex)) {
			return;
		}
		final AudioItem contextItem = playlist.getItem(itemIndex);
		if (contextItem != null) {
			menu.setHeaderTitle(contextItem.title);
			menu.add(TRACK_INFO_CONTEXT_GROUP, itemIndex,
					0, R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		// The ringtone entry is offered only on devices with a phone radio, the same condition
		// setAsSound checks.
		if (ringtoneAllowed && hasCellularRadio()) {
			menu.add(RINGTONE_CONTEXT_GROUP, itemIndex,
					0, R.string.audio_context_menu_ringtone);
		}
		if (notificationAllowed) {
			menu.add(NOTIFICATION_SOUND_CONTEXT_GROUP, itemIndex,
					0, R.string.audio_context_menu_notification_sound);
		}
		if (alarmAllowed) {
			menu.add(ALARM_SOUND_CONTEXT_GROUP, itemIndex,
					0, R.string.audio_context_menu_alarm_sound);
		}
		if (shareAllowed) {
			menu.add(SHARE_CONTEXT_GROUP, itemIndex,
					0, R.string.audio_context_menu_share);
		}
	}

	private boolean hasCellularRadio() {
		// Assumes a radio when no TelephonyManager is available; otherwise true unless the phone
		// type is PHONE_TYPE_NONE.
		boolean hasCellularRadio = true;
		final TelephonyManager telephonyManager = (TelephonyManager)
			getSystemService(Context.TELEPHONY_SERVICE);
		if (telephonyManager != null) {
			int phoneType = telephonyManager.getPhoneType();
			hasCellularRadio = (phoneType != TelephonyManager.PHONE_TYPE_NONE);
		}
		return hasCellularRadio;
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int index = item.getItemId();
		// -1 is not a playlist index, so such items are left to the superclass.
		if (index == -1) {
			return super.onContextItemSelected(item);
		}
		int groupId = item.getGroupId();
		switch (groupId) {
		case TRACK_INFO_CONTEXT_GROUP:
			if (playlist != null) {
				AudioItem contextItem = playlist.getItem(index);
				if (contextItem != null) {
					pendingItem = contextItem;
					showDialog(TRACK_INFO_PROGRESS_DIALOG);
				}
			}
			break;
		case RINGTONE_CONTEXT_GROUP:
			if (ringtoneAllowed) {
				// Write-settings access comes first; only once it is granted is storage permission
				// requested, by way of onActivityResult.
				if (canWriteSettings()) {
					requestStoragePermissionAndSet
							(REQUEST_WRITE_STORAGE_PERMISSION_FOR_RINGTONE, index);
				} else {
					requestWriteSettingsPermission
							(REQUEST_WRITE_STORAGE_PERMISSION_FOR_RINGTONE, index);
				}
			}
			break;
		case NOTIFICATION_SOUND_CONTEXT_GROUP:
			if (notificationAllowed) {
				if (canWriteSettings()) {
					requestStoragePermissionAndSet
							(REQUEST_WRITE_STORAGE_PERMISSION_FOR_NOTIFICATION, index);
				} else {
					requestWriteSettingsPermission
							(REQUEST_WRITE_STORAGE_PERMISSION_FOR_NOTIFICATION, index);
				}
			}
			break;
		case ALARM_SOUND_CONTEXT_GROUP:
			if (alarmAllowed) {
				if (canWriteSettings()) {
					requestStoragePermissionAndSet
							(REQUEST_WRITE_STORAGE_PERMISSION_FOR_ALARM, index);
				} else {
					requestWriteSettingsPermission
							(REQUEST_WRITE_STORAGE_PERMISSION_FOR_ALARM, index);
				}
			}
			break;
		case SHARE_CONTEXT_GROUP: {
			Intent intent = null;
			if (shareAllowed) {
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(index);
					if (selectedItem != null) {
						String shareMessage = buildNowPlayingText(selectedItem);
						// When the built text is empty, falls back to a label for playingIndex.
						shareMessage = (shareMessage.length() == 0) ?
								getString(R.string.listening_to, TrackLabels.getLabel
										(this, playingIndex)) : shareMessage;
						intent = new Intent(Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(Intent.EXTRA_TEXT, shareMessage);
					} else {
						Toast.makeText(this, R.string.error_could_not_get_selected_item,
										   Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist,
									   Toast.LENGTH_LONG).show();
				}
				if (intent != null) {
					startActivity(intent);
				}
			}
			break;
		}
		case DOWNLOAD_AND_PLAY_CONTEXT_GROUP:
			if (playlist != null) {
				AudioItem selectedItem = playlist.getItem(index);
				if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.type.isLiveStream()) {
					// Download-and-play builds a play intent for this index and playlist, attaches
					// a PendingIntent that reloads the playlist, and wraps it all in a
					// PendingIntent handed to the cache service with the download request; with no
					// bound cache service, the same request goes through a DOWNLOAD start intent.
					// Each PendingIntent gets its own request code from RequestCodes.next(), so it
					// is not matched to an earlier one built from an equal intent.
					int contextPlayRequestCode = RequestCodes.next();
					Playlist contextPlaylistSnapshot = playlist;
					String contextAudioTitle = selectedItem.title;

					Intent contextStartIntent = new Intent
							("net.mivorio.dev528355.app520497.audio.action.PLAY", null, this, AudioService.class);
					contextStartIntent.putExtra("net.mivorio.dev528355.app520497.extra.TRACK_INDEX", index);
					contextStartIntent.putExtra("net.mivorio.dev528355.app520497.extra.PLAYER_TYPE", 0);
					if (contextPlaylistSnapshot != null) {
						contextStartIntent.putExtra("net.mivorio.dev528355.app520497.extra.PLAYLIST_ID",
								contextPlaylistSnapshot.id);
					}
					contextStartIntent.putExtra("net.mivorio.dev528355.app520497.extra.PLAYLIST_MANAGER_PREFIX",
							Audio602837_PlaylistManager.getPrefix());
					if (contextAudioTitle != null && !contextAudioTitle.isEmpty()) {
						contextStartIntent.putExtra("net.mivorio.dev528355.app520497.extra.TITLE", contextAudioTitle);
					}

					final Intent loadIntent = Audio602837_PlaylistManager.buildLoadIntent(this, "Audio602837_playlist.json");
					contextStartIntent.putExtra("net.mivorio.dev528355.app520497.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

					PendingIntent pendingIntent = PendingIntent.getService
							(this, contextPlayRequestCode, contextStartIntent, 0);

					if (pendingIntent != null) {
						if (cacheService != null) {
							cacheService.download(selectedItem.uri, false, true, pendingIntent);
						} else {
							Intent cacheIntent = new Intent("net.mivorio.dev528355.app520497.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							cacheIntent.putExtra("net.mivorio.dev528355.app520497.extra.FROM_URI", selectedItem.uri);
							cacheIntent.putExtra("net.mivorio.dev528355.app520497.extra.AUTOPLAY", true);
							cacheIntent.putExtra("net.mivorio.dev528355.app520497.extra.AUTOPLAY_INTENT", pendingIntent);
							startService(cacheIntent);
						}
						buildEventName();
						getString(R.string.Audio602837_activity_title);
						Analytics.logEvent("Audio", "Play", "Audio602837");
					} else {
						Toast.makeText(this, R.string.error_unable_to_start_audio_service,
								Toast.LENGTH_LONG).show();
					}
				}
			}
			break;
		case DOWNLOAD_CONTEXT_GROUP:
			if (playlist != null) {
				AudioItem selectedItem = playlist.getItem(index);
				if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.type.isLiveStream()) {
					if (cacheService == null) {
						Intent intent = new Intent("net.mivorio.dev528355.app520497.AudioCache.action.DOWNLOAD", null, 
								getApplicationContext(), AudioCacheService.class);
						intent.putExtra("net.mivorio.dev528355.app520497.extra.FROM_URI", selectedItem.uri);
						intent.putExtra("net.mivorio.dev528355.app520497.extra.AUTOPLAY", false);
						startService(intent);
					} else {
						cacheService.downloadFile(selectedItem.uri);
					}
				}
			}
			break;
		case CANCEL_DOWNLOAD_CONTEXT_GROUP:
			if (playlist != null && cacheService != null) {
				AudioItem selectedItem = playlist.getItem(index);
				if (selectedItem != null) {
					cacheService.cancelDownload(selectedItem.uri);
				}
			}
			break;
		case PLAY_CONTEXT_GROUP:
		case 15:
			playTrack(index);
			buildEventName();
			getString(R.string.Audio602837_activity_title);
			Analytics.logEvent("Audio", "Play", "Audio602837");
			break;
		case PAUSE_CONTEXT_GROUP:
			// Pause acts only on the row that is the current item of the playlist the service is
			// playing.
			if (audioService != null && playlist != null
					&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
				audioService.retryCount = 0;
				audioService.setAutoPlay(false);
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
			break;
		case STOP_CONTEXT_GROUP:
			// Stop has the same condition as pause: the row must be the current item of the
			// service's playlist.
			if (audioService != null && playlist != null
					&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
				audioService.retryCount = 0;
				audioService.setAutoPlay(false);
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
			break;
		case RESTART_CONTEXT_GROUP:
			if (audioService != null && playlist != null) {
				boolean notifyDataSetChanged = false;
				// Restart seeks the live track to 0 when this row is playing; for any other row
				// only the stored progress in the cache service is reset.
				if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
					audioService.retryCount = 0;
					audioService.setAutoPlay(false);
					audioService.seekTo(0);
					if (cacheService != null) {
						cacheService.setProgress2(playlist.getUri(index), 0);
					}
					notifyDataSetChanged = true;
				} else if (cacheService != null) {
					cacheService.setProgress2(playlist.getUri(index), 0);
					notifyDataSetChanged = true;
				}
				if (notifyDataSetChanged) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
			break;
		case DELETE_CONTEXT_GROUP:
			if (playlist != null) {
				AudioItem selectedItem = playlist.getItem(index);
				if (selectedItem != null) {
					// Goes through a DELETE start intent when no cache service is bound.
					if (cacheService == null) {
						Intent intent = new Intent
								("net.mivorio.dev528355.app520497.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("net.mivorio.dev528355.app520497.extra.FROM_URI", selectedItem.uri);
						startService(intent);
					} else {
						cacheService.deleteFile(selectedItem.uri);
					}
				}
			}
			break;
		default:
			return super.onContextItemSelected(item);
		}

		return (true);
	}

	@Override
	public final String[] getActivityClasses() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected final String getActivityType() {
		return "Audio";
	}

	@Override
	protected final String getActivityTitle() {
		return getString(R.string.Audio602837_activity_title);
	}

	@Override
	protected final void setContentLayout() {
		setContentView(R.layout.audio_main);
	}
	
	@Override
	protected final void applyColors(int bgColor, int fgColor) {
		// -1 leaves the background unchanged; the foreground value is always passed on, and there
		// -1 means the theme-derived color.
		if (bgColor != -1) {
			layoutBackgroundColor = bgColor;
	
			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(layoutBackgroundColor);
			}
		}

		applyThemeColors(fgColor);
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Builds the controls and list and restores dialog and refresh state, then gets the
		// playlist one of three ways. It is built at once from resources when the manager has none
		// and expansion is not needed, requested with loadPlaylist when expansion is needed, or
		// taken from the manager when one is ready. Binding to the services waits for onStart.
		super.onCreate(savedInstanceState);
		
		broadcastManager = LocalBroadcastManager.getInstance(this);
		
		setActivityTitle(R.string.Audio602837_activity_title);
		
		// Init music player controls
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(net.mivorio.dev528355.app520497.R.layout.music_controls);
			// NO_ID lets the inflated layout keep its own id, so the views inside remain reachable
			// by their ids.
			stub.setInflatedId(View.NO_ID);
			if (stub.inflate() == null) {
				stub.setVisibility(View.GONE);
			}
		}

		if (playButton == null) {
			playButton = (ImageButton) findViewById(net.mivorio.dev528355.app520497.R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(net.mivorio.dev528355.app520497.R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton button = (ImageButton) findViewById(net.mivorio.dev528355.app520497.R.id.prev);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton) findViewById(R.id.next);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton) findViewById(net.mivorio.dev528355.app520497.R.id.indicator_shuffle);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton) findViewById(net.mivorio.dev528355.app520497.R.id.indicator_repeat);
		if (button != null) {
			button.setOnClickListener(this);
		}

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// recyclerView is used elsewhere without null checks, so the layout must contain
		// R.id.recycler.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		boolean savedShowingTrackInfo = false;
		if (savedInstanceState != null) {
			savedShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = savedShowingTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = (AudioItem)
				savedInstanceState.getParcelable("GettingTrackInfo");
			// A lookup in progress at save time counts as a showing dialog, which makes the load
			// below use a max age of 0.
			if (pendingItem != null) {
				savedShowingTrackInfo = true;
			}
			// Retain dialog fields
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");	
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			
			// Restored so that onCreateOptionsMenu can restart the refresh spinner if it was
			// running.
			refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");

			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// Read 'AutoPlayTrack' setting from intent, to autoplay item requested when activity is started externally.
		Intent intent = getIntent();
		if (intent != null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;
		if (!Audio602837_PlaylistManager.isPlaylistReady(this)) {
			playlistExpandable = Playlist.isExpandable(
					Audio602837.this, R.array.Audio602837_track_types, R.array.Audio602837_track_files);

			if (playlistExpandable) {
				needRefreshAction = true;
				// The max age is 0 while an info dialog is showing or being fetched, and otherwise
				// 86400000 milliseconds (24 hours).
				loadPlaylist(!showingTrackInfo && !savedShowingTrackInfo ? 86400000L : 0L);
			} else {
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(Audio602837.this);
				builder.id = "Audio602837/playlist_14";
				Playlist.PlaylistExpander withTracks = builder
					.fromResources(Audio602837.this,
							R.array.Audio602837_track_files,
							R.array.Audio602837_track_titles,
							R.array.Audio602837_track_descriptions,
							R.array.Audio602837_track_types);
				withTracks.expandMode = Playlist.ExpandMode.AUTOMATIC;
				withTracks.shuffleMode = getEffectiveShuffleMode();
				withTracks.repeatMode = getEffectiveRepeatMode();
				withTracks.name = getClass().getName();
				playlist = withTracks.build();

				refreshPlaylistView();
			}
		} else {
			// Expandability is computed again only on a fresh start; after recreation the saved
			// flags are kept.
			if (savedInstanceState == null) {
				needRefreshAction = (playlistExpandable = Playlist
						.isExpandable(Audio602837.this, R.array.Audio602837_track_types, R.array.Audio602837_track_files));
			}
			playlist = Audio602837_PlaylistManager.takePending();
			if (playlist != null) {
				refreshPlaylistView();
			}
			// If the manager is still expanding, the spinner restarts; the PLAYLIST_EXPANDED
			// broadcast stops it.
			if (Audio602837_PlaylistManager.isExpanding(this)) {
				toggleRefreshAnimation();
			}
		}

		// Set stream volume control
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Init ads
		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		
		Display display = ((WindowManager)
				getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}

		// -1 makes the colors come from the toolbar theme.
		applyThemeColors(-1);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected final boolean shouldShowAds() {
		return (adManager.isAllowed(this, "none"));
	}

	@Override
	public final void refreshAds() {
		super.refreshAds();
		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Bind to the audio service and register for service broadcasts.
	 */
	@Override
	public void onStart() {
		super.onStart();

		// Binding and receiver registration are redone on each start and undone in onStop; each
		// step is guarded so that a second onStart without an onStop does not repeat it.
		playerType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			Intent serviceIntent = new Intent
						("net.mivorio.dev528355.app520497.audio.action.START", null, this, AudioService.class);
			serviceIntent.putExtra("net.mivorio.dev528355.app520497.extra.PLAYER_TYPE", 0);
			// BIND_AUTO_CREATE creates the service if it does not exist; the connection callback
			// then sets audioService.
			bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound) {
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
			cacheBound = true;
		}

		// Register for audio service broadcasts
		if (audioReceiver == null) {
			// Registered with LocalBroadcastManager, so these receivers get only broadcasts sent
			// inside this app process.
			IntentFilter serviceFilter = new IntentFilter("net.mivorio.dev528355.app520497.broadcast.STATE_CHANGED");
			serviceFilter.addAction("net.mivorio.dev528355.app520497.broadcast.NOW_PLAYING_TEXT_CHANGED");
			serviceFilter.addAction("net.mivorio.dev528355.app520497.broadcast.POSITION_CHANGED");
			serviceFilter.addAction("net.mivorio.dev528355.app520497.broadcast.TRACK_CHANGED");
			serviceFilter.addAction("net.mivorio.dev528355.app520497.broadcast.ERROR");
			serviceFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				broadcastManager.registerReceiver(audioReceiver, serviceFilter);
			}
		}

		// Register for set-sound broadcasts
		if (ringtoneReceiver == null) {
			IntentFilter serviceFilter = new IntentFilter(RINGTONE_SET);
			serviceFilter.addAction(SET_SOUND_ERROR);
			serviceFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, serviceFilter);
			}
		}

		// Register for playlist-manager broadcasts
		if (playlistReceiver == null) {
			IntentFilter serviceFilter = new IntentFilter("net.mivorio.dev528355.app520497.Audio602837.PlaylistManager.broadcast.PLAYLIST_LOADED");
			serviceFilter.addAction("net.mivorio.dev528355.app520497.Audio602837.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			serviceFilter.addAction("net.mivorio.dev528355.app520497.Audio602837.PlaylistManager.broadcast.PLAYLIST_SAVED");
			serviceFilter.addAction("net.mivorio.dev528355.app520497.Audio602837.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			serviceFilter.addAction("net.mivorio.dev528355.app520497.Audio602837.PlaylistManager.broadcast.ERROR");
			serviceFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, serviceFilter);
			}
		}

		// Update the media controls for the service state.
		updatePlaybackControls();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
        switch (id) {
			case TRACK_INFO_DIALOG:
				// Inflate view.  Will be filled in the prepare callback.
				trackInfoView = LayoutInflater.from(this).inflate(
						net.mivorio.dev528355.app520497.R.layout.audio_track_info, null);

				dialog = new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

						@Override
						public final void onClick(DialogInterface dialog, int which) {
							showingTrackInfo = false;
						}

					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {

						@Override
						public final void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}

					})
					.create();
				break;

			case TRACK_INFO_PROGRESS_DIALOG:
				final ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

					@Override
					public final void onCancel(DialogInterface dialog) {
						// Cancelling the spinner cancels the lookup and drops the item, so its
						// result has nothing to show. With no task, the listener does nothing more
						// and the dialog closes through the normal cancel.
						if (infoTask != null) {
							// Removing references to the task
							infoTask.cancel(true);
							infoTask = null;
							pendingItem = null;
							removeDialog(TRACK_INFO_PROGRESS_DIALOG);
						}
					}

				});
				break;
				
			default:
				dialog = super.onCreateDialog(id);
				break;
        }

        return (dialog);
    }
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) {
			case TRACK_INFO_DIALOG:
				// Runs on each showDialog and fills every section from the trackInfo fields,
				// hiding any whose text is null or empty. The scroll is restored by posting to the
				// ScrollView, so it runs after the new text has been laid out.
				if (showingTrackInfo && trackInfoView != null) {
					// Set track title
					TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (textView != null) {
						textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? 
								trackInfoTitle : getString(R.string.track_has_no_title));
					}
					View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(R.id.artist_line);
					TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.VISIBLE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.VISIBLE);
						}
						if (artistText != null) {
							artistText.setText(trackInfoArtist);
							artistText.setVisibility(View.VISIBLE);
						}
					} else {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.GONE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.GONE);
						}
						if (artistText != null) {
							artistText.setVisibility(View.GONE);
						}
					}

					View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					View albumLine = trackInfoView.findViewById(R.id.album_line);
					TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.VISIBLE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.VISIBLE);
						}
						if (albumText != null) {
							albumText.setText(trackInfoAlbum);
							albumText.setVisibility(View.VISIBLE);
						}
					} else {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.GONE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.GONE);
						}
						if (albumText != null) {
							albumText.setVisibility(View.GONE);
						}
					}

					View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					View yearLine = trackInfoView.findViewById(R.id.year_line);
					TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.VISIBLE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.VISIBLE);
						}
						if (yearText != null) {
							yearText.setText(trackInfoYear);
							yearText.setVisibility(View.VISIBLE);
						}
					} else {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.GONE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.GONE);
						}
						if (yearText != null) {
							yearText.setVisibility(View.GONE);
						}
					}

					View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.VISIBLE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.VISIBLE);
						}
						if (shoutcastText != null) {
							shoutcastText.setText(trackInfoShoutcast);
							shoutcastText.setVisibility(View.VISIBLE);
						}
					} else {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.GONE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.GONE);
						}
						if (shoutcastText != null) {
							shoutcastText.setVisibility(View.GONE);
						}
					}

					View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLine = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.VISIBLE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.VISIBLE);
						}
						if (descriptionText != null) {
							descriptionText.setText(trackInfoDescription);
							descriptionText.setVisibility(View.VISIBLE);
							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								scrollView.post(new Runnable() {

									@Override
									public final void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}

								});
							}
						}
					} else {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.GONE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.GONE);
						}
						if (descriptionText != null) {
							descriptionText.setVisibility(View.GONE);
						}
					}
				}
				break;

			case TRACK_INFO_PROGRESS_DIALOG:
				// Preparing the progress dialog starts the lookup: live streams use StreamInfoTask
				// unless the uri equals lastBadHtml, assets are opened under the playlist folder,
				// and other items use RemoteInfoTask. showTrackInfo closes the dialog later; when
				// there is no item, the dialog is closed by posting removeDialog.
				final AudioItem item = pendingItem;
				if (item != null) {
					if (item.type.isLiveStream()) {
						if (isDifferentFromLastHtml(item.uri)) {
							pendingItem = item;
							StreamInfoTask task = new StreamInfoTask(new TrackLoadListener(this, item));
							infoTask = task;
							task.execute(new String[] {item.uri});
						} else {
							showTrackInfo(item, LoadResult.empty());
						}
					} else {
						// Start task
						pendingItem = item;
						TrackInfoListener resultListener = new Audio602837_TrackInfoCallback(this, item);
						if (item.isAsset()) {
							AssetInfoTask task = new AssetInfoTask(resultListener);
							infoTask = task;
							try {
								String folder = playlist != null ? playlist.folder : null;
								// Example: folder "music" and uri "a.mp3" give "music/a.mp3"; a
								// null or empty folder uses the uri alone.
								String assetPath = (folder != null && !"".equals(folder))
										? (folder + "/" + item.uri) : item.uri;
								task.execute(new AssetFileDescriptor[] {getAssets().openFd(assetPath)});
							} catch (IOException e) {
								// An asset that cannot be opened still leads to the info dialog,
								// without metadata, rather than leaving the spinner up.
								e.printStackTrace();
								infoTask = null;
								pendingItem = null;
								if (mainHandler != null) {
									mainHandler.post(new Runnable() {
										@Override
										public final void run() {
											removeDialog(TRACK_INFO_PROGRESS_DIALOG);
											showTrackInfo(item, LoadResult.empty());
										}
									});
								}
							}
						} else {
							RemoteInfoTask task = new RemoteInfoTask(resultListener);
							infoTask = task;
							task.execute(new String[] {item.uri});
						}
					}
				} else {
					// Nothing else needs to be done except closing the dialog.
					if (mainHandler != null) {
						mainHandler.post(new Runnable() {
							@Override
							public final void run() {
								removeDialog(TRACK_INFO_PROGRESS_DIALOG);
							}
						});
					}
				}
				break;

			default:
				break;
		}
	}

	// Save button states
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	
		// Saving pendingItem lets onCreate treat a lookup in progress as a showing dialog after
		// recreation. The scroll offset is read from the live view only while the dialog shows.
		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);

		outState.putBoolean("NeedRefreshAction", needRefreshAction);

		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	// Unbind from the music player on exit
	@Override
	public void onStop() {
		super.onStop();

		// Saves an expandable playlist unless the manager reports it already saved, cancels the
		// sync task, then unbinds both services and unregisters every receiver, so no callbacks
		// reach the stopped activity. The task is cancelled before unbinding, so its loop, which
		// checks isCancelled, ends early.
		if (playlistExpandable && !Audio602837_PlaylistManager.isSavedAlready(this)) {
			savePlaylist();
		}

		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}

		// bindRequested covers a bind whose connection never arrived; unbindService is still
		// needed to release it.
		if (bindRequested || serviceBound) {
			unbindService(audioConnection);
			serviceBound = false;
			bindRequested = false;
		}
		
		if (audioReceiver != null) {
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Clear references to views
		trackTitleView = null;
		// These views are found again lazily after the next start.
		seekBar = null;

		stopRefreshAnimation();
	}

	@Override
	public void onPause() {
		super.onPause();
		
		// The row position is saved on every pause.
		saveListPosition();

		retainingConfig = false;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// On return, an expandable playlist is synced with the manager again: EXPANDED status
		// expands once more and SAVED reloads with a 24-hour max age; other statuses do nothing.
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus playlistStatus = Audio602837_PlaylistManager.getStatus(
					this);
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (playlistStatus == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/** Called when activity is going to be destroyed */
	@Override
	public void onDestroy() {
		// Cancels the info lookup so its callback does not open dialogs for a destroyed activity,
		// and stops the blink timer.
		if (infoTask != null) {
			// Remove references to the task.
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingItem = null;

		audioService = null;
		if (blinkHelper != null) blinkHelper.stop();
		super.onDestroy();
	}

	// For Options Menu or Action Bar
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(net.mivorio.dev528355.app520497.R.menu.audio_list_options_menu, menu);
		// The share item is pinned to the action bar when enabled and removed otherwise.
		if (shareMenuEnabled) {
			MenuItem shareItem = menu.findItem(net.mivorio.dev528355.app520497.R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			// Remove the share menu item
			menu.removeItem(net.mivorio.dev528355.app520497.R.id.share);
		}
		// The refresh item exists only while the refresh action is needed; a deferred spinner
		// request starts as soon as the item is found.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(net.mivorio.dev528355.app520497.R.id.refresh);
			if (refreshInProgress) {
				toggleRefreshAnimation();
			}
		} else {
			refreshMenuItem = null;
			// Remove the refresh menu item
			menu.removeItem(net.mivorio.dev528355.app520497.R.id.refresh);
		}
		return super.createOptionsMenu(inflater, menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Check shuffle mode
		Playlist.ShuffleMode shuffleMode = getEffectiveShuffleMode();
		MenuItem menuItem = menu.findItem(net.mivorio.dev528355.app520497.R.id.shuffle_mode);
		if (menuItem != null) {
			SubMenu submenu = menuItem.getSubMenu();
			if (submenu != null) {
				// Submenu checkmarks come from the effective modes each time the menu opens, so
				// they follow changes made through the icons.
				int checkId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? 
						net.mivorio.dev528355.app520497.R.id.shuffle_mode_off : net.mivorio.dev528355.app520497.R.id.shuffle_mode_on;
				MenuItem checkedItem = submenu.findItem(checkId);
				if (checkedItem != null) {
					checkedItem.setChecked(true);
				}
			}
		}

		menuItem = menu.findItem(net.mivorio.dev528355.app520497.R.id.repeat_mode);
		if (menuItem != null) {
			SubMenu submenu = menuItem.getSubMenu();
			if (submenu != null) {
				Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
				int checkId;
				switch (repeatMode) {
				case ONE_TRACK:
					checkId = net.mivorio.dev528355.app520497.R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					checkId = net.mivorio.dev528355.app520497.R.id.repeat_mode_all;
					break;
				case OFF:
				default:
					checkId = net.mivorio.dev528355.app520497.R.id.repeat_mode_off;
					break;
				}
				MenuItem checkedItem = submenu.findItem(checkId);
				if (checkedItem != null) {
					checkedItem.setChecked(true);
				}
			}
		}
		return (super.onPrepareOptionsMenu(menu));
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean retval = false;
		switch (item.getItemId()) {
		case net.mivorio.dev528355.app520497.R.id.share:
			Intent shareIntent;
			String sharingText = "";
			// Share text prefers the service's current track title followed by the current item's
			// uri. Without a service track it uses the playlist's current item, and failing both,
			// the label for playingIndex.
			if (audioService != null && audioService.hasTrack()) {
				String trackText = audioService.getTrackTitle();
				if (trackText != null && trackText.length() > 0 &&
						!trackText.equals(getString(R.string.no_track))) {
					sharingText = getString(R.string.listening_to, trackText);
				}
				AudioItem current = audioService.getCurrentItem();
				if (current != null) {
					if (current.hasUrl()) {
						sharingText = (sharingText.length() > 0) ?
								sharingText + " " : sharingText;
						sharingText = sharingText + current.uri;
					}
				}
			} else
			if (playlist != null) {
				int currentIndex = playlist.getCurrentIndex();
				if (currentIndex != -1) {
					sharingText = buildNowPlayingText(playlist.getCurrentItem());
				}
			}
			String shareMessage = (sharingText.length() == 0) ?
					getString(R.string.listening_to, TrackLabels.getLabel
							(this, playingIndex)) : sharingText;
			shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
			startActivity(shareIntent);
			retval = true;
			break;

		case net.mivorio.dev528355.app520497.R.id.refresh:
			saveListPosition();
			// Display playlist after it is updated.
			expandPlaylist();
			buildEventName();
			getString(R.string.Audio602837_activity_title);
			Analytics.logEvent("Audio", "Refresh", "Audio602837");
			retval = true;
			break;

		case net.mivorio.dev528355.app520497.R.id.stop:
			if (audioService != null) {
				Intent stopIntent = new Intent
						(audioService.getStopAction(), null, this, audioService.getClass());
				startService(stopIntent);
			}
			retval = true;
			break;

		case net.mivorio.dev528355.app520497.R.id.shuffle_mode_on:
			// The shuffle cases leave retval false, so the superclass also receives these
			// selections.
			applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;

		case net.mivorio.dev528355.app520497.R.id.shuffle_mode_off:
			applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;

		case net.mivorio.dev528355.app520497.R.id.repeat_mode_single:
			// Repeat choices are ignored without a playlist and then passed on to the superclass.
			if (playlist != null) {
				applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				retval = true;
			}
			break;

		case net.mivorio.dev528355.app520497.R.id.repeat_mode_all:
			if (playlist != null) {
				applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				retval = true;
			}
			break;

		case net.mivorio.dev528355.app520497.R.id.repeat_mode_off:
			if (playlist != null) {
				applyRepeatMode(Playlist.RepeatMode.OFF, null);
				retval = true;
			}
			break;

		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			retval = true;
			break;

		default:
			break;
		}
		
		if (!retval) {
			retval = super.onOptionsItemSelected(item);
		}
		return (retval);
	}

	// Handle the result of the write-settings screen.
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case REQUEST_WRITE_SETTINGS_PERMISSION_FOR_SET_SOUND:
				// Access is checked again directly instead of relying on resultCode; if it is
				// granted, the stored request moves on to the storage permission step.
				if (canWriteSettings()) {
					if (pendingPermissionType != -1 && pendingItemIndex != -1) {
						requestStoragePermissionAndSet(pendingPermissionType, pendingItemIndex);
					}
				} else {
					pendingPermissionType = -1;
					pendingItemIndex = -1;
				}
				break;
			default:
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] results) {
		switch (requestCode) {
			case REQUEST_WRITE_STORAGE_PERMISSION_FOR_RINGTONE:
				// The index comes from the stored pending value, not from the result; the pending
				// pair is cleared after every result, granted or not.
				if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case REQUEST_WRITE_STORAGE_PERMISSION_FOR_NOTIFICATION:
				if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case REQUEST_WRITE_STORAGE_PERMISSION_FOR_ALARM:
				if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, results);
				break;
		}
		pendingPermissionType = -1;
		pendingItemIndex = -1;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

}
