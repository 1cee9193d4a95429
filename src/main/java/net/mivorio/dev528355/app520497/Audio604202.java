/*
 * Shows a list of audio tracks with a bar of playback controls, and drives playback through a
 * bound audio service and a bound cache service. onStart binds both services and registers three
 * local broadcast receivers, and onStop unbinds and unregisters them, so the service fields and
 * receivers are only live between those two calls. The playlist is either built directly from
 * string-array resources or, when it is expandable, obtained from a separate playlist manager
 * service. That manager loads, expands and saves the playlist as a JSON file and reports back by
 * broadcast. Shuffle and repeat choices persist in shared preferences and are read back as the
 * effective modes. Context-menu groups and a permission chain route per-track actions such as
 * sharing, caching, track info and setting a system sound.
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

/**
 * Acts as the click listener for the control buttons and as the item-click and context-menu
 * listener for PlaylistAdapter rows. refreshTrackList passes this activity to the adapter three
 * times, once for each of those roles.
 */
public class Audio604202 extends MivorioActivity
		implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Reconciles the cache service's per-URI records with the files on disk and with live player
	 * state, then redraws the list if any record changed. The activity field must be set before
	 * execute(), as cacheConnection does, because every read goes through it. onStop cancels the
	 * task.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio604202 activity;

		@Override
		protected final void onCancelled() { }

		/**
		 * Receives the Boolean that doInBackground returns. Only a pass that changed at least one
		 * record triggers a full list redraw.
		 */
		@Override
		protected final void onPostExecute(Object result) {
			// called on UI thread
			final Boolean updateUI = (Boolean) result;

			if ((!isCancelled()) && updateUI) {
				if (activity.recyclerView != null) {
					final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}

		@Override
		protected final Object doInBackground(Object[] params) {
			// The playlist and service references are read once into locals, so the whole pass
			// works on the same objects even if the activity reassigns its fields on the main
			// thread meanwhile.
			Playlist currentPlaylist = activity.playlist;
			AudioService player = activity.audioService;
			boolean updateUI = false;
			if ((currentPlaylist != null) && (activity.cacheService != null)) {
				// When keeping cached files is disabled, every downloaded record below is treated
				// as unavailable and gets unmarked, whether or not its file still exists.
				final boolean keepCached = CacheSettings.isEnabled();
				final boolean addToQueue = CacheSettings.isAutoDownloadEnabled();
				if (player != null) {
					// We have a playlist AND an audio service
					final boolean isCurrentPlaylist = currentPlaylist
							.matches(player.getPlaylist());
					// When the player holds a different playlist, nowPlaying is AudioItem.empty().
					// In that case no item of this playlist matches it, and every active row is
					// treated as expired.
					final AudioItem nowPlaying = isCurrentPlaylist ? player.getCurrentItem()
							: AudioItem.empty();

					final int n = currentPlaylist.size();
					for (int i = 0; i < n; i++) {
						// Checked on each item so that cancel(true) from onStop ends the pass
						// early. Whatever updateUI has reached so far is still returned.
						if (isCancelled()) {
							break;
						}

						final AudioItem item = currentPlaylist.getItem(i);
						if (item == null) {
							continue;
						}

						final String URI = item.uri;
						final boolean isNowPlaying = item.matches(nowPlaying);
						if (activity.cacheService.contains(URI)) {
							final CacheItem cacheItem = activity.cacheService.getItem(URI);
							// A record flagged downloaded stays cached only if it has a non-empty
							// file name and that file exists under the cache path. For example, a
							// record whose file was deleted from the cache directory is set back
							// to not cached, and the row is redrawn.
							if (cacheItem.downloaded) {
								// Unmark the item if cached files are not kept or the file is gone
								boolean isFileAvailable = keepCached && (activity.cacheService != null)
										&& ((cacheItem.fileName != null) && (cacheItem.fileName.length() > 0))
										&& new File(activity.cacheService.getCachePath(cacheItem.fileName)).exists();
								if (!isFileAvailable) {
									activity.cacheService.setCached(URI, false);
									updateUI = true;
								}
							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								boolean isFileAvailable = keepCached && (activity.cacheService != null)
										&& ((cacheItem.fileName != null) && (cacheItem.fileName.length() > 0))
										&& new File(activity.cacheService.getCachePath(cacheItem.fileName)).exists();
								if (isFileAvailable) {
									activity.cacheService.setCached(URI, true);
								} else {
									activity.cacheService.setState(URI, CacheItem.CacheState.NONE);
								}
								updateUI = true;
							}
							final CacheItem.CacheState itemState = cacheItem.state;
							// Queued items are handed to the downloader only while auto-download
							// is enabled. Non-cacheable items and live streams stay queued and are
							// never enqueued from here.
							boolean isQueued = addToQueue && (itemState == CacheItem.CacheState.QUEUED);
							if (isQueued) {
								if (item.isCacheable() && (!item.type.isLiveStream())) {
									// Download non-live items
									activity.cacheService.enqueue(item.uri);
								}
							} else {
								// A row still marked PLAYING or STREAMING that is not the player's
								// current item on this playlist is downgraded to STOPPED, so that
								// only one row can appear active.
								boolean isActive = (itemState == CacheItem.CacheState.PLAYING)
										|| (itemState == CacheItem.CacheState.STREAMING);
								boolean isExpired = !isCurrentPlaylist || !isNowPlaying;
								if (isActive && isExpired) {
									// Item is active but no longer the current playlist/now playing
									activity.cacheService.setState(URI, CacheItem.CacheState.STOPPED);
									updateUI = true;
								}
							}
						}
						// This runs for every item, including items without a cache record, so the
						// now-playing row takes its state from the live player. If the player is
						// neither playing nor paused, the stored state is left untouched.
						if (isCurrentPlaylist && isNowPlaying) {
							if (player.isPlaying()) {
								final CacheItem.CacheState state = player
										.isStreaming() ? CacheItem.CacheState.STREAMING
												: CacheItem.CacheState.PLAYING;
								activity.cacheService.setState(URI, state);
								updateUI = true;
							} else if (player.isPaused()) {
								activity.cacheService.setState(URI, CacheItem.CacheState.PAUSED);
								updateUI = true;
							}
						}
					}
				} else {
					// We have a playlist but no audio service
					final int n = currentPlaylist.size();
					for (int i = 0; i < n; i++) {
						if (isCancelled()) {
							break;
						}

						final AudioItem item = currentPlaylist.getItem(i);
						if (item == null) {
							continue;
						}

						final String URI = item.uri;
						if (activity.cacheService.contains(URI)) {
							final CacheItem cacheItem = activity.cacheService.getItem(URI);
							if (cacheItem.downloaded) {
								boolean isFileAvailable = keepCached && (activity.cacheService != null)
										&& ((cacheItem.fileName != null) && (cacheItem.fileName.length() > 0))
										&& new File(activity.cacheService.getCachePath(cacheItem.fileName)).exists();
								if (!isFileAvailable) {
									activity.cacheService.setCached(URI, false);
									updateUI = true;
								}
							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								boolean isFileAvailable = keepCached && (activity.cacheService != null)
										&& ((cacheItem.fileName != null) && (cacheItem.fileName.length() > 0))
										&& new File(activity.cacheService.getCachePath(cacheItem.fileName)).exists();
								if (isFileAvailable) {
									activity.cacheService.setCached(URI, true);
								} else {
									activity.cacheService.setState(URI, CacheItem.CacheState.NONE);
								}
								updateUI = true;
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				final AudioCacheService service = activity.cacheService;
			}
			// The primitive is autoboxed to Boolean, and onPostExecute casts it back.
			return updateUI;
		}
	}

	/**
	 * Applies playback broadcasts from the audio service to the controls and the list. Every
	 * broadcast is ignored while the service holds a playlist that does not match this activity's
	 * playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if (!isCurrentPlaylistPlaying()) {
				return;
			}

			if ("net.mivorio.dev528355.app520497.broadcast.STATE_CHANGED".equals(action)) {
				final String stateName = intent.getStringExtra("net.mivorio.dev528355.app520497.extra.STATE");
				intent.getIntExtra("net.mivorio.dev528355.app520497.extra.PLAYER_TYPE", 0);
				// Enum valueOf throws IllegalArgumentException for a name with no matching
				// constant, and NullPointerException when the extra is missing, so the sender must
				// always include a valid state name.
				final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
				switch (state) {
				// Stopped resets the seek bar and the elapsed time. The seek bar is looked up
				// again here because onStop nulls the cached reference.
				case Stopped:
					if (seekBar == null) {
						seekBar = (SeekBar) findViewById(R.id.seekbar);
					}
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTime("0:00");
					updatePlayPauseVisibility(false);
					stopTitleBlink();
					// The title is cleared only when statusText is set and is not already the
					// no-track placeholder, so the placeholder is never replaced by an empty
					// title.
					if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
						setTrackTitle("");
					}
					break;
				case Playing:
					updatePlaybackControls();
					updatePlayPauseVisibility(true);
					stopTitleBlink();
					break;
				case Paused:
					updatePlayPauseVisibility(false);
					// Paused starts the blink timer so the elapsed time flashes. Playing,
					// Preparing and Stopped all end the blink through stopTitleBlink, which also
					// leaves the time visible.
					if (blinkTimer != null) {
						blinkTimer.start();
					}
					break;
				case Preparing:
					if (audioService != null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					updatePlayPauseVisibility(true);
					stopTitleBlink();
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTime("0:00");
					break;
				default:
					break;
				}
				// The list is redrawn after every state change so the row icons follow the player.
				// This relies on recyclerView having been set in onCreate.
				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("net.mivorio.dev528355.app520497.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// The position uses the same units as the seek bar maximum, which
					// updatePlaybackControls sets from the service's getDuration. TimeFormatter
					// turns the same value into the elapsed-time text.
					final int pos = intent.getIntExtra("net.mivorio.dev528355.app520497.extra.SEEK_POSITION", 0);
					seekBar.setProgress(pos);
					setCurrentTime(TimeFormatter.format(pos));
				}
			} else if ("net.mivorio.dev528355.app520497.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra("net.mivorio.dev528355.app520497.extra.NOW_PLAYING_TEXT");
				// A missing or empty text shows the no-track placeholder. A non-empty text is
				// blanked instead when the service is Stopped and the title currently shows
				// something other than the placeholder, so a stopped player does not bring back a
				// track name.
				if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
					nowPlayingText = getString(R.string.no_track);
				} else {
					if ((audioService != null)
							&& (audioService.getState() == AudioService.PlaybackState.Stopped)
							&& ((statusText != null) && (!statusText.equals(getString(R.string.no_track))))) {
						nowPlayingText = "";
					}
				}
				setTrackTitle(nowPlayingText);
			} else if ("net.mivorio.dev528355.app520497.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("net.mivorio.dev528355.app520497.broadcast.ERROR".equals(action)) {
				final String errorMessage = intent.getStringExtra("net.mivorio.dev528355.app520497.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	/**
	 * Handles replies to the load and expand requests sent by loadPlaylist and expandPlaylist. The
	 * resulting playlist is read from the manager's static current playlist, not from the
	 * broadcast intent.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("net.mivorio.dev528355.app520497.Audio604202.PlaylistManager.broadcast.PLAYLIST_LOADED"
					.equals(action)) {
				// This is evaluated before the playlist field is replaced, so it compares the
				// service's playlist with the old one. It is also true when the service has no
				// playlist yet, and false when there is no service.
				final boolean isCurrentPlaylist = (audioService != null)
						&& ((audioService.getPlaylist() == null)
								|| audioService.getPlaylist().matches(playlist));
				// The effective modes are read before the swap, so preferences (or, failing those,
				// the old playlist's modes) carry over onto the newly loaded playlist.
				final Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
				final Playlist.ShuffleMode shuffleMode = getEffectiveShuffleMode();
				final Playlist loadedPlaylist = Audio604202_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// syncServicePlaylist carries the service's current track and player state
					// over to the loaded playlist. savePlaylist then writes that playlist back
					// through the manager.
					syncServicePlaylist(playlist);
					refreshTrackList();
					updateShuffleIcon(getEffectiveShuffleMode());
					updateRepeatIcon(getEffectiveRepeatMode());
					// Now save the new playlist
					savePlaylist();
					if (isCurrentPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}
					updatePlaybackControls();
					// Restarts the blink when the service is on this playlist and paused, because
					// the control refresh above does not start it.
					if ((audioService != null) && isCurrentPlaylistPlaying()) {
						if (audioService.getState() == AudioService.PlaybackState.Paused) {
							if (blinkTimer != null) {
								blinkTimer.start();
							}
						}
					}
				}
			} else if ("net.mivorio.dev528355.app520497.Audio604202.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
				// Expand the playlist
				expandPlaylist();
			} else if ("net.mivorio.dev528355.app520497.Audio604202.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {
				// Same handling as PLAYLIST_LOADED except that nothing is saved here, because
				// expandPlaylist already asks the manager to save after expanding. The refresh
				// spinner stops even when no playlist came back.
				final boolean isCurrentPlaylist = (audioService != null)
						&& ((audioService.getPlaylist() == null)
								|| audioService.getPlaylist().matches(playlist));
				final Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
				final Playlist.ShuffleMode shuffleMode = getEffectiveShuffleMode();
				final Playlist loadedPlaylist = Audio604202_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshTrackList();
					updateShuffleIcon(getEffectiveShuffleMode());
					updateRepeatIcon(getEffectiveRepeatMode());
					if (isCurrentPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}
				}
				stopRefreshing();
			} else if ("net.mivorio.dev528355.app520497.Audio604202.PlaylistManager.broadcast.PLAYLIST_SAVED"
					.equals(action)) {
			} else if ("net.mivorio.dev528355.app520497.Audio604202.PlaylistManager.broadcast.ERROR".equals(action)) {
				final String playlistStatus = intent
						.getStringExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.STATUS");
				if (playlistStatus != null) {
					// Only ERROR_EXPANDING has an effect: it stops the refresh spinner. Other
					// statuses are ignored. A status name with no matching PlaylistStatus constant
					// makes valueOf throw.
					final PlaylistStatus status = PlaylistStatus.valueOf(playlistStatus);
					switch (status) {
					case ERROR_EXPANDING:
						stopRefreshing();
						break;
					default:
						break;
					}
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("net.mivorio.dev528355.app520497.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("net.mivorio.dev528355.app520497.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Dialog ids for showDialog. onCreateDialog builds each dialog and onPrepareDialog fills it on
	 * every show.
	 */
	protected static final int GET_TRACK_INFO_DIALOG = 0x03;

	protected static final int SHOW_TRACK_INFO_DIALOG = 0x02;

	/**
	 * Request code for the system write-settings screen. onActivityResult handles the return from
	 * that screen.
	 */
	private static final int REQUEST_WRITE_SETTINGS = 50;
	/**
	 * Codes 1 to 3 double as runtime permission request codes. They are stored in
	 * permissionRequestIndex to remember which kind of sound is being set.
	 */
	private static final int REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE = 1;
	private static final int REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION = 2;
	private static final int REQUEST_WRITE_EXTERNAL_STORAGE_ALARM = 3;

	/**
	 * Id given to every playlist built here, whether it is built from resources or through the
	 * expander sent to the manager.
	 */
	private static final String PLAYLIST_ID = "Audio604202/playlist_109";

	/**
	 * Keys in the activity's own preferences that saveListPosition writes. Only the list index is
	 * read back, by restoreListPosition.
	 */
	private static final String LIST_INDEX_KEY = "listIndex";

	private static final String PLAYLIST_PLAY_STATE_KEY = "playerState";

	private static final String CURRENT_TRACK_KEY = "currentTrack";

	/**
	 * Launch-intent extra holding a track index to auto-play. It is read only on a fresh start,
	 * not on recreation.
	 */
	private static final String AUTO_PLAY_TRACK_KEY = "AutoPlayTrack";

	/**
	 * Instance-state keys that onSaveInstanceState writes and onCreate reads back.
	 */
	private static final String GETTING_TRACK_INFO_KEY = "GettingTrackInfo";

	private static final String LAST_BAD_HTML_DATA_KEY = "LastBad7Html";

	private static final String SHOW_TRACK_INFO_KEY = "ShowingTrackInfo";

	private static final String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";

	private static final String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";

	private static final String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";

	private static final String TRACK_INFO_YEAR_KEY = "TrackInfoYear";

	private static final String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";

	private static final String TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";

	private static final String TRACK_INFO_SCROLL_KEY_Y = "TrackInfoScrollY";
	private static final String START_PROGRESS_WHEN_ACTION_READY_KEY = "StartProgressWhenActionReady";
	private static final String NEED_REFRESH_ACTION_KEY = "NeedRefreshAction";
	private static final String PLAYLIST_IS_EXPANDABLE_KEY = "PlaylistIsExpandable";
	private static final String STATUS_TEXT_KEY = "StatusText";

	private static boolean blinkEnabled = true;

	private static MivorioActivity.AdPolicy adManager = new MivorioActivity.AdPolicy();

	/**
	 * Passed to TrackLabels.getLabel to build the share text when no better description of the
	 * track is available.
	 */
	int currentIndex = -1;

	private Playlist playlist;

	/**
	 * Holds the pending REQUEST_WRITE_EXTERNAL_STORAGE_* code. Set to -1 when no sound request is
	 * pending.
	 */
	private int permissionRequestIndex = -1;

	/**
	 * Despite its name, this holds the playlist position of the track being set as a sound. Set to
	 * -1 when nothing is pending.
	 */
	private int permissionRequestType = -1;

	private PlayerType playerMode = PlayerType.STREAM;

	private Toast toast = null;

	/**
	 * The last text passed to setTrackTitle. It survives the view being dropped in onStop, is
	 * saved in instance state, and is compared against the no-track placeholder to decide whether
	 * the title may be overwritten.
	 */
	private String statusText;

	private Audio604202.CacheSyncTask cacheSyncTask;

	private int musicControlsColor;

	/**
	 * Starting value only. applyThemeColors, which onCreate calls, replaces both icon colors.
	 */
	private int activeIconColor = -536870913;

	private int inactiveIconColor = -536870913;

	/**
	 * serviceBinding is set once bindService has been called, and serviceConnected once the
	 * connection callback has run. onStop unbinds if either flag is set, so a bind still in flight
	 * is also released.
	 */
	private boolean serviceConnected = false;

	private boolean serviceBinding = false;

	private boolean ringtoneEnabled = true;

	private boolean notificationSoundEnabled = true;

	private boolean alarmSoundEnabled = true;

	private boolean shareContextEnabled = true;

	private boolean showShareAction = true;

	private AudioServiceReceiver audioServiceReceiver;

	private SetRingtoneReceiver ringtoneReceiver;

	private PlaylistManagerReceiver playlistReceiver;

	/**
	 * True when the track resources need expansion by the playlist manager. It decides whether
	 * onRestart and onStop talk to the manager at all.
	 */
	private boolean playlistExpandable;

	/**
	 * When set and no explicit autoPlayTrack is pending, track 0 is played once both the playlist
	 * and the service are available. onCreate always clears it.
	 */
	private boolean autoPlayPending;

	private boolean retainingInstance;

	protected RecyclerView recyclerView;

	protected LinearLayoutManager layoutManager;

	private MenuItem refreshMenuItem;

	/**
	 * Records a spinner request made before the refresh menu item existed. onCreateOptionsMenu
	 * starts the spinner when it sees this flag.
	 */
	private boolean refreshSpinning;

	/**
	 * Decides whether the options menu keeps the refresh item. It is true only for expandable
	 * playlists.
	 */
	private boolean needRefreshAction;

	/**
	 * Set right after bindService in onStart, and again on connection. onStop unbinds only while
	 * it is set.
	 */
	private boolean cacheBound;

	/**
	 * The visibility the next blink tick applies. It starts false, so the first tick hides the
	 * elapsed time, the second shows it, and so on.
	 */
	private boolean blinkVisible = false;

	boolean showingTrackInfo;

	int trackInfoScrollY;

	String trackInfoTitle;

	String trackInfoAlbum;

	String trackInfoArtist;

	String trackInfoYear;

	String trackInfoShoutcast;

	String trackInfoDescription;

	/**
	 * The item whose track info is being fetched. It is saved in instance state so the lookup
	 * restarts after recreation.
	 */
	AudioItem pendingItem;

	TrackInfoTask pendingTask;

	/**
	 * Volatile because it is compared on the main thread but may be written by the info-lookup
	 * listeners. A live stream URI equal to this value skips the metadata fetch.
	 */
	volatile String lastBadHtml;

	private View trackInfoView;

	private SeekBar seekBar;

	private TextView currentTimeView;

	private TextView totalTimeView;

	private TextView trackTitleView;

	private ImageButton playButton;

	private ImageButton pauseButton;

	/**
	 * Created during construction on the main thread, so the runnables posted to it run on the UI
	 * thread.
	 */
	private final Handler handler = new Handler();

	private int displayRotation = -1;

	/**
	 * Index taken from the launch intent. -1 means none. It is consumed by whichever of
	 * onServiceConnected or refreshTrackList first sees both the playlist and the service.
	 */
	private int autoPlayTrack = -1;

	private LocalBroadcastManager broadcastManager;

	private PendingTask pendingRequest;

	private AudioService audioService;

	private AudioCacheService cacheService;

	/**
	 * Runs on the main thread when the audio service binds. It picks up the service, refreshes the
	 * controls, reconciles the two playlists and performs any pending auto-play.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName comp, IBinder binder) {
			// called on main thread
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			serviceConnected = true;
			updatePlaybackControls();

			if ((audioService != null) && isCurrentPlaylistPlaying()
					&& (audioService.getState() == AudioService.PlaybackState.Paused)) {
				if (blinkTimer != null) {
					blinkTimer.start();
				}
			}

			if ((playlist != null) && (audioService != null)) {
				// Get the service's playlist
				final Playlist pl = audioService.getPlaylist();

				// A service with no tracks simply takes this activity's playlist, with autoplay
				// turned off so attaching alone does not start playback.
				if ((pl == null) || (pl.size() == 0)) { // No playlist attached yet
					audioService.setPlaylist(playlist);
					audioService.retryCount = 0;
					audioService.setAutoPlay(false);
				} else {
					// When the two playlists match, the activity adopts the service's instance, so
					// its current index and state come from the service. The adapter is switched
					// to that same instance.
					if ((playlist.matches(pl))) { // If the two are the same playlist
						playlist = pl;
						audioService.retryCount = 0;
						audioService.setAutoPlay(false);
						final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
								.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(pl);
						}
					}
				}

				// An explicit index wins over the pending flag. It plays only when the service is
				// stopped, or paused on another playlist. Because the service may just have been
				// given this playlist, current can already be true: for example, with a paused
				// service and the same playlist, nothing plays and the index is cleared.
				if (autoPlayTrack >= 0) {
					boolean current = playlist.matches(audioService.getPlaylist());
					if (audioService.isStopped() || (audioService.isPaused() && !current)) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}
			updateShuffleIcon(getEffectiveShuffleMode());
			updateRepeatIcon(getEffectiveRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName comp) {
			// Only the flag is cleared. audioService keeps its last value until onDestroy.
			serviceConnected = false;
		}
	};

	/**
	 * Runs on the main thread when the cache service binds. It points the service at its data
	 * file, merges the second named file into it, and starts a reconciliation pass.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName comp, IBinder binder) {
			// called on main thread
			cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheBound = true;
			final String cacheFilename = "audio_cache.dat";
			cacheService.setCurrentFile(cacheFilename);

			final String partnerFilename = "Audio604202_cache.dat";
			cacheService.mergeAndDelete(partnerFilename);
			// A new task is created on each connection, because an AsyncTask can run only once.
			// onStop cancels it.
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = Audio604202.this;
			cacheSyncTask.execute();
		}

		@Override
		public final void onServiceDisconnected(ComponentName comp) {
			cacheBound = false;
			// The pending request is dropped on disconnect so nothing is resumed against a lost
			// service.
			pendingRequest = null;
		}
	};

	/**
	 * Toggles the visibility of the current time display.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				// The flag flips after it is applied, so successive timer ticks alternate between
				// hidden and visible. Nothing happens while the time view has not been looked up
				// yet.
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Updates the player time displays.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			// Reschedules itself every 1000 ms through the seek bar while the service reports
			// playing. It stops once playback ends or the seek bar is nulled in onStop. A position
			// of -1 shows 0:00.
			if ((audioService != null) && (seekBar != null)) {
				final int position = audioService.getPosition();
				if (position != -1) {
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				} else {
					seekBar.setProgress(position);
					setCurrentTime("0:00");
				}
				final boolean isPlaying = audioService.isPlaying();
				if (isPlaying) {
					seekBar.postDelayed(progressUpdater, 1000L);
				}
			}
		}
	};

	/**
	 * A backgroundColor of -1 leaves the controls' background as it is.
	 */
	@Override
	protected final void applyColors(int backgroundColor, int textColor) {
		// Stores the control bar color only for real colors. Text and icon colors are always
		// reapplied through applyThemeColors.
		if (backgroundColor != -1) {
			musicControlsColor = backgroundColor;
			final LinearLayout v = (LinearLayout) findViewById(R.id.music_controls);
			if (v != null) {
				v.setBackgroundColor(musicControlsColor);
			}
		}
		applyThemeColors(textColor);
	}

	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position) {
		// The menu item id carries the row position, so onContextItemSelected can find the track,
		// and the group id selects the action. Nothing is added for positions outside the
		// playlist.
		if ((playlist != null) && (playlist.isValidIndex(position))) {
			final AudioItem audioItem = playlist.getItem(position);
			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.title);
				// Group 6 is the track-info action. It is offered only when the row has an item.
				final int n = 6;
				menu.add(n, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// hasTelephony also counts a device with no TelephonyManager as able to take a
			// ringtone.
			if (ringtoneEnabled && hasTelephony()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}

			if (notificationSoundEnabled) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}

			if (alarmSoundEnabled) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}

			if (shareContextEnabled) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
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
	public final void onItemClick(int position) {
		// Negative positions are ignored. Any other position is played and logged as a play event.
		if (position < 0) {
			return;
		}

		playTrack(position);

		getEventName();
		getString(R.string.Audio604202_activity_title);
		Analytics.logEvent("Audio", "Play", "Audio604202");
	}

	@Override
	protected final String getActivityTitle() {
		return getString(R.string.Audio604202_activity_title);
	}

	@Override
	protected final boolean shouldShowAds() {
		return adManager.isAllowed(this, "none");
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

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Process the result of the write settings permission activity
		switch (requestCode) {
		// Returning from the system write-settings screen. If access was granted, the storage
		// permission step continues with the saved code and position. Otherwise the pending
		// request is dropped.
		case REQUEST_WRITE_SETTINGS:
			if (canWriteSettings()) {
				// Request the real permission to do the operation
				if ((permissionRequestIndex != -1) && (permissionRequestType != -1)) {
					requestStoragePermission(permissionRequestIndex, permissionRequestType);
				}
			} else {
				// abort the change
				permissionRequestIndex = -1;
				permissionRequestType = -1;
			}
			break;
		default:
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View v) {
		if (v == null) {
			return;
		}
		final int id = v.getId();
		// Hands this activity's playlist to the service before starting the play action, so the
		// play button always plays this list from its current index. The index is 0 when there is
		// no playlist.
		if (id == R.id.play) {
			// Play button
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.retryCount = 0;

				final Intent intent = new Intent(audioService.getPlayAction(), null,
						this, audioService.getClass());
				final int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
				intent.putExtra("net.mivorio.dev528355.app520497.extra.TRACK_INDEX", trackIndex);
				intent.putExtra("net.mivorio.dev528355.app520497.extra.PLAYER_TYPE", 0);
				startService(intent);

				getEventName();
				getString(R.string.Audio604202_activity_title);
				Analytics.logEvent("Audio", "Play", "Audio604202");
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				final Intent intent = new Intent(audioService.getPauseAction(), null,
						this, audioService.getClass());
				startService(intent);
			}
		} else if (id == R.id.stop) {
			// Stop button
			if (audioService != null) {
				final Intent intent = new Intent(audioService.getStopAction(), null,
						this, audioService.getClass());
				startService(intent);
			}
		} else if (id == R.id.prev) {
			// Previous (media) button
			if (isCurrentPlaylistPlaying()) {
				final Intent intent = new Intent(audioService.getPreviousAction(), null,
						this, audioService.getClass());
				startService(intent);
			} else if (playlist != null) {
				playlist.previous();
				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
						.show();
			}
		} else if (id == R.id.next) {
			// Next (media) button
			if (isCurrentPlaylistPlaying()) {
				final Intent intent = new Intent(audioService.getNextAction(), null,
						this, audioService.getClass());
				startService(intent);
			} else if (playlist != null) {
				playlist.next(Playlist.AdvanceReason.MANUAL);
				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
						.show();
			}
		} else if (id == R.id.indicator_shuffle) {
			// Indicator: SHUFFLE
			final Playlist.ShuffleMode shuffleMode = getEffectiveShuffleMode();
			// Toggles between SEQUENTIAL and SHUFFLE, with a toast that confirms the new mode.
			if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
			// Indicator: REPEAT
			final Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
			// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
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

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id is the row position stored by onCreateItemContextMenu. -1 marks an item this
		// activity does not own, so it goes to the superclass.
		int position = item.getItemId();
		if (position == -1) {
			return super.onContextItemSelected(item);
		}

		int group = item.getGroupId();
		switch (group) {
		// Setting a system sound on API 23 and later first needs write-settings access. With that
		// access, the flow goes straight to the storage permission. Without it, the user is sent
		// to the settings screen and onActivityResult resumes the chain.
		case 1:
			if (ringtoneEnabled) {
				if (canWriteSettings()) {
					requestStoragePermission(REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE, position);
				} else {
					requestWriteSettingsPermission(REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE, position);
				}
			}
			break;
		case 2:
			if (notificationSoundEnabled) {
				if (canWriteSettings()) {
					requestStoragePermission(REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION, position);
				} else {
					requestWriteSettingsPermission(REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION, position);
				}
			}
			break;
		case 3:
			if (alarmSoundEnabled) {
				if (canWriteSettings()) {
					requestStoragePermission(REQUEST_WRITE_EXTERNAL_STORAGE_ALARM, position);
				} else {
					requestWriteSettingsPermission(REQUEST_WRITE_EXTERNAL_STORAGE_ALARM, position);
				}
			}
			break;
		case 4:
			if (shareContextEnabled) {
				if (playlist != null) {
					final AudioItem track = playlist.getItem(position);
					if (track != null) {
						// Falls back to the label text when formatting yields an empty string.
						String text = formatNowPlaying(track);
						if (text.length() == 0) {
							text = getString(R.string.listening_to, TrackLabels.getLabel(this, currentIndex));
						}
						final Intent sendIntent = new Intent(Intent.ACTION_SEND);
						sendIntent.setType("text/plain");
						sendIntent.putExtra(Intent.EXTRA_TEXT, text);
						startActivity(sendIntent);
					} else {
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
								.show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			break;
		case 6:
			if (playlist != null) {
				final AudioItem audioItem = playlist.getItem(position);
				if (audioItem != null) {
					// Only the item is stored and the progress dialog shown here. onPrepareDialog
					// starts the actual lookup from pendingItem.
					pendingItem = audioItem;
					showDialog(GET_TRACK_INFO_DIALOG);
				}
			}
			break;
		// Download and then play: a PLAY intent for the audio service is wrapped in a
		// PendingIntent and given to the cache service to fire once the download is done.
		// Non-cacheable items and live streams are skipped.
		case 11:
			if (playlist != null) {
				final AudioItem audioItem = playlist
						.getItem(position);
				if (audioItem != null) {
					// Only cacheable items that are not live streams
					if (audioItem.isCacheable() && (!audioItem.type.isLiveStream())) {
						final int requestId = RequestCodes.next();

						final Intent intent = new Intent("net.mivorio.dev528355.app520497.audio.action.PLAY",
								null, this, AudioService.class);
						intent.putExtra("net.mivorio.dev528355.app520497.extra.TRACK_INDEX", position);
						intent.putExtra("net.mivorio.dev528355.app520497.extra.PLAYER_TYPE", 0);
						if (playlist != null) {
							intent.putExtra("net.mivorio.dev528355.app520497.extra.PLAYLIST_ID", playlist.id);
						}
						intent.putExtra("net.mivorio.dev528355.app520497.extra.PLAYLIST_MANAGER_PREFIX",
								Audio604202_PlaylistManager.getActionPrefix());
						String title = audioItem.title;
						if ((title != null) && (!title.isEmpty())) {
							intent.putExtra("net.mivorio.dev528355.app520497.extra.TITLE", title);
						}
						// Also carries a PendingIntent for a manager load of the saved JSON, so
						// the service can reload this playlist by id.
						final Intent loadIntent = Audio604202_PlaylistManager.createLoadIntent(this,
								"Audio604202_playlist.json");
						intent.putExtra("net.mivorio.dev528355.app520497.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, RequestCodes.next(),
										loadIntent, 0));
						final PendingIntent pendingIntent = PendingIntent.getService(this,
								requestId, intent, 0);
						if (pendingIntent != null) {
							if (cacheService != null) {
								final String fromUri = audioItem.uri;
								final boolean autoplay = false;
								final boolean autoplayIfPaused = true;
								cacheService.downloadAndPlay(fromUri, autoplay,
										autoplayIfPaused, pendingIntent);
							} else {
								// When the cache service is not bound, the same request is sent as
								// a DOWNLOAD intent, which the system uses to start the service.
								final Intent downloadIntent = new Intent(
										"net.mivorio.dev528355.app520497.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(),
										AudioCacheService.class);
								downloadIntent.putExtra("net.mivorio.dev528355.app520497.extra.FROM_URI", audioItem.uri);
								downloadIntent.putExtra("net.mivorio.dev528355.app520497.extra.AUTOPLAY", true);
								downloadIntent.putExtra("net.mivorio.dev528355.app520497.extra.AUTOPLAY_INTENT",
										pendingIntent);
								startService(downloadIntent);
							}

							getEventName();
							getString(R.string.Audio604202_activity_title);
							Analytics.logEvent("Audio", "Play", "Audio604202");
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG)
									.show();
						}
					}
				}
			}
			break;
		case 12:
			if (playlist != null) {
				final AudioItem audioItem = playlist.getItem(position);
				if (audioItem != null) {
					// Queues a download without playing. Non-cacheable items and live streams are
					// skipped, as in group 11.
					if (audioItem.isCacheable() && (!audioItem.type.isLiveStream())) {
						if (cacheService != null) {
							cacheService.enqueue(audioItem.uri);
						} else {
							final Intent downloadIntent = new Intent(
									"net.mivorio.dev528355.app520497.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("net.mivorio.dev528355.app520497.extra.FROM_URI", audioItem.uri);
							downloadIntent.putExtra("net.mivorio.dev528355.app520497.extra.AUTOPLAY", false);
							startService(downloadIntent);
						}
					}
				}
			}
			break;
		case 13:
			if ((playlist != null) && (cacheService != null)) {
				final AudioItem audioItem = playlist.getItem(position);
				if (audioItem != null) {
					cacheService.cancelDownload(audioItem.uri);
				}
			}
			break;
		case 14:
		case 15:
			playTrack(position);
			getEventName();
			getString(R.string.Audio604202_activity_title);
			Analytics.logEvent("Audio", "Play", "Audio604202");
			break;
		case 16:
			if ((audioService != null) && (playlist != null)) {
				// Pauses only when the row is the current item of the playlist the service holds.
				// A pause on any other row is ignored.
				boolean currentPlaylist = (playlist.matches(audioService.getPlaylist()))
						&& playlist.isCurrentIndex(position);
				if (currentPlaylist) {
					audioService.retryCount = 0;
					audioService.setAutoPlay(false);
					final Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
							this, audioService.getClass());
					startService(pauseIntent);
				}
			}
			break;
		case 17:
			if ((audioService != null) && (playlist != null)) {
				boolean currentPlaylist = (playlist.matches(audioService.getPlaylist()))
						&& playlist.isCurrentIndex(position);
				if (currentPlaylist) {
					audioService.retryCount = 0;
					audioService.setAutoPlay(false);
					final Intent stopIntent = new Intent(audioService.getStopAction(), null,
							this, audioService.getClass());
					startService(stopIntent);
				}
			}
			break;
		case 18:
			boolean updateUI = false;
			if ((audioService != null) && (playlist != null)) {
				// A row that is the service's current item is rewound in the player. For any row,
				// the cached resume position is reset to 0 when the cache service is bound. The
				// list is redrawn only if something changed.
				final boolean isCurrentPlaylist = (playlist.matches(audioService.getPlaylist()))
						&& playlist.isCurrentIndex(position);
				if (isCurrentPlaylist) {
					audioService.retryCount = 0;
					audioService.setAutoPlay(false);
					audioService.seekTo(0);
					// Notify the cache manager if it's available
					if (cacheService != null) {
						cacheService.setPosition(playlist.getUri(position), 0);
					}
					updateUI = true;
				} else if (cacheService != null) {
					cacheService.setPosition(playlist.getUri(position), 0);
					updateUI = true;
				}
				if (updateUI) {
					final RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
			break;
		case 19:
			if (playlist != null) {
				final AudioItem audioItem = playlist.getItem(position);
				if (audioItem != null) {
					// Deletes the cached copy, directly through the bound service or by a DELETE
					// intent when it is not bound.
					if (cacheService != null) {
						cacheService.delete(audioItem.uri);
					} else {
						final Intent deleteIntent = new Intent(
								"net.mivorio.dev528355.app520497.AudioCache.action.DELETE", null,
								getApplicationContext(), AudioCacheService.class);
						deleteIntent.putExtra("net.mivorio.dev528355.app520497.extra.FROM_URI", audioItem.uri);
						startService(deleteIntent);
					}
				}
			}
			break;
		default:
			return super.onContextItemSelected(item);
		}
		// Returns true for every handled group, even when a precondition skipped the action.
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Order matters: the control stub is inflated before the buttons are looked up, and
		// recyclerView is set up before any playlist work, because refreshTrackList and several
		// callbacks use it without a null check.
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		/* Show the title */
		setActivityTitle(R.string.Audio604202_activity_title);

		/* Playback controls */
		final ViewStub stub = (ViewStub) this.findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(-1); // Keep the inflated layout's root view ID
			final View v = stub.inflate();
			// If inflation yields no view, the stub is hidden so no empty space remains.
			if (v == null) {
				stub.setVisibility(View.GONE);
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

		/* Initialize the list */
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// The layout must provide this view. Later code dereferences recyclerView without checking
		// it.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		boolean getTrackInfoState = false;

		// If restoring from a saved instance
		if (savedInstanceState != null) {
			// Restores the track-info state. A pending lookup item also counts as showing info,
			// which affects the load age below.
			showingTrackInfo = savedInstanceState.getBoolean(SHOW_TRACK_INFO_KEY);
			getTrackInfoState = showingTrackInfo;
			lastBadHtml = savedInstanceState.getString(LAST_BAD_HTML_DATA_KEY);
			pendingItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO_KEY);
			if (pendingItem != null) {
				getTrackInfoState = true;
			}
			trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_KEY);
			trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_KEY);
			trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_KEY);
			trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR_KEY);
			trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_KEY);
			trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_KEY);
			trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_KEY_Y, 0);
			statusText = savedInstanceState.getString(STATUS_TEXT_KEY);
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			refreshSpinning = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY_KEY);
			needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION_KEY);
			playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE_KEY);
		}

		final Intent startedIntent = getIntent();
		// The auto-play index is taken only on a fresh launch, so recreation after rotation does
		// not start the track again.
		if (startedIntent != null && savedInstanceState == null) {
			autoPlayTrack = startedIntent.getIntExtra(AUTO_PLAY_TRACK_KEY, -1);
			startedIntent.getBooleanExtra("fromNotification", false);
		}

		autoPlayPending = false;

		// When the manager is idle: an expandable playlist is requested from the saved JSON with a
		// one-day maximum age (86400000 ms is 24 × 60 × 60 × 1000). The reply comes back as
		// PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which triggers an expansion.
		if (!Audio604202_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio604202_track_types,
					R.array.Audio604202_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;

				long ageLimit = 86400000; // 1 day
				// Accept any saved playlist while showing or getting track info
				if (showingTrackInfo || getTrackInfoState) {
					ageLimit = 0;
				}
				loadPlaylist(ageLimit);
			} else {
				// Playlist is not expandable, so build it directly from the resources
				final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.id = PLAYLIST_ID;
				final Playlist.PlaylistExpander loaded = expander.fromResources(this,
						R.array.Audio604202_track_files, R.array.Audio604202_track_titles,
						R.array.Audio604202_track_descriptions, R.array.Audio604202_track_types);
				loaded.expandMode = Playlist.ExpandMode.AUTOMATIC;
				final Playlist.ShuffleMode systemShuffle = getEffectiveShuffleMode();
				loaded.shuffleMode = systemShuffle;
				final Playlist.RepeatMode systemRepeat = getEffectiveRepeatMode();
				loaded.repeatMode = systemRepeat;
				loaded.name = getClass().getName();
				playlist = loaded.build();
				refreshTrackList();
			}
		} else {
			// Playlist manager is already loading, let's not interfere.
			if (savedInstanceState == null) {
				// While the manager is busy, the expandable flag is recomputed only on a fresh
				// start, because a restored state already carries it. The manager's current
				// playlist is shown if it has one.
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio604202_track_types,
						R.array.Audio604202_track_files);
				needRefreshAction = playlistExpandable;
			}
			playlist = Audio604202_PlaylistManager.getCurrentPlaylist();
			if (playlist != null) {
				refreshTrackList();
			}
			if (Audio604202_PlaylistManager.isExpanding(this)) {
				startRefreshing();
			}
		}

		// Volume
		setVolumeControlStream(android.media.AudioManager.STREAM_MUSIC);

		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// The rotation is recorded once per creation.
		final Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// Apply theme colors now that the controls are initialized
		applyThemeColors(-1);
	}

	@Override
	protected Dialog onCreateDialog(final int id) {
		Dialog dialog = null;
		switch (id) {
		case SHOW_TRACK_INFO_DIALOG:
			// The inflated view is kept in trackInfoView so that onPrepareDialog can fill it and
			// onSaveInstanceState can read its scroll offset. Both OK and cancel clear
			// showingTrackInfo.
			final LayoutInflater inflater = LayoutInflater.from(this);

			trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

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

		case GET_TRACK_INFO_DIALOG:
			final ProgressDialog pd = new ProgressDialog(this);

			dialog = pd;

			pd.setMessage(getString(R.string.getting_track_info));
			pd.setIndeterminate(true);

			pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialog) {
					// Cancelling the progress dialog cancels the lookup and removes the dialog, so
					// the next show builds a fresh one. It acts only while a task is pending.
					if (pendingTask != null) {
						pendingTask.cancel(true);
						pendingTask = null;
						pendingItem = null;
						removeDialog(GET_TRACK_INFO_DIALOG);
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
	public boolean onCreateOptionsMenu(Menu menu) {
		final MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// The share item is pinned to the action bar with its icon. When sharing is off, the item
		// is removed instead.
		if (showShareAction) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// The refresh item is kept only for expandable playlists. A spinner request made before
		// the menu existed starts now.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshSpinning) {
				startRefreshing();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return (super.createOptionsMenu(inflater, menu));
	}

	@Override
	public void onDestroy() {
		// Cancels any track-info lookup and drops the service reference before the activity goes
		// away.
		if (pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingItem = null;
		audioService = null;
		if (blinkTimer != null)
			blinkTimer.stop();
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean isProcessed = false;
		switch (item.getItemId()) {
		case R.id.goto_current_track:
			isProcessed = true;
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			break;
		// Saves the scroll position first, so restoreListPosition can return there after the
		// expanded playlist arrives.
		case R.id.refresh:
			isProcessed = true;
			saveListPosition();
			expandPlaylist();
			getEventName();
			getString(R.string.Audio604202_activity_title);
			Analytics.logEvent("Audio", "Refresh", "Audio604202");
			break;

		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;

		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;

		case R.id.repeat_mode_off:
			if (playlist != null) {
				isProcessed = true;
				setRepeatMode(Playlist.RepeatMode.OFF, null);
			}
			break;

		case R.id.repeat_mode_single:
			if (playlist != null) {
				isProcessed = true;
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
			}
			break;

		case R.id.repeat_mode_all:
			if (playlist != null) {
				isProcessed = true;
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
			}
			break;

		case R.id.stop:
			isProcessed = true;
			if (audioService != null) {
				final Intent stopIntent = new Intent(audioService.getStopAction(), null,
						this, audioService.getClass());
				startService(stopIntent);
			}
			break;

		// The share text is chosen in priority order: the service's now-playing text plus the item
		// URL, then the local playlist's current item, then the label fallback when both are
		// empty.
		case R.id.share:
			String shareText = "";
			if ((audioService != null) && (audioService.hasTrack())) {
				// If the audio service exists and is aware of a current track
				final String currentTrack = audioService.getNowPlayingText();
				if ((currentTrack != null) && (currentTrack.length() > 0)
						&& !currentTrack.equals(getString(R.string.no_track))) {
					shareText = getString(R.string.listening_to, currentTrack);
				}

				final AudioItem audioItem = audioService.getCurrentItem();
				if ((audioItem != null) && (audioItem.hasUrl())) {
					if (shareText.length() > 0) {
						shareText += " ";
					}
					shareText += audioItem.uri;
				}
			} else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
				final AudioItem audioItem = playlist.getCurrentItem();
				shareText = formatNowPlaying(audioItem);
			}

			if (shareText.length() == 0) {
				shareText = getString(R.string.listening_to, TrackLabels.getLabel(this, currentIndex));
			}

			final Intent sendIntent = new Intent(Intent.ACTION_SEND);
			sendIntent.setType("text/plain");
			sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
			startActivity(sendIntent);

			isProcessed = true;

			break;
		}

		// Items not handled here go to the superclass.
		if (isProcessed ? isProcessed : super.onOptionsItemSelected(item)) {
			return true;
		}

		return false;
	}

	@Override
	public void onPause() {
		super.onPause();
		// Save our place.
		saveListPosition();
		retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
		case SHOW_TRACK_INFO_DIALOG:
			// Fills the dialog on every show. Each optional section (artist, album, year, stream
			// status, description) hides its heading, divider line and text when the value is
			// missing or empty.
			if (showingTrackInfo && (trackInfoView != null)) {
				TextView text;
				View heading, line;

				// Prepare track info dialog
				text = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (text != null) {
					text.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ? trackInfoTitle
							: getString(R.string.track_has_no_title));
				}

				// Artist name, if any
				heading = trackInfoView.findViewById(R.id.artist_heading);
				line = trackInfoView.findViewById(R.id.artist_line);
				text = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(trackInfoArtist);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}

				// Album name, if any
				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				text = (TextView) trackInfoView.findViewById(R.id.album_text);
				if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(trackInfoAlbum);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}

				// Album year, if any
				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				text = (TextView) trackInfoView.findViewById(R.id.year_text);
				if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(trackInfoYear);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}

				// Shoutcast status, if any
				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(trackInfoShoutcast);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}

				// Description, if any
				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				text = (TextView) trackInfoView.findViewById(R.id.description_text);
				if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(trackInfoDescription);
						text.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView) trackInfoView
								.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// The scroll is posted so it runs after the dialog's views have been
							// laid out, restoring the saved offset.
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}
			}
			break;

		case GET_TRACK_INFO_DIALOG:
			final AudioItem item = pendingItem;
			// With no item there is nothing to look up, so the progress dialog is removed through
			// a post rather than from inside its own preparation.
			if (item == null) {
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(GET_TRACK_INFO_DIALOG);
						}
					});
				}
				break;
			}

			// A live stream is queried for stream metadata unless its URI equals lastBadHtml. In
			// that case it is shown straight away with an empty result.
			if (item.type.isLiveStream()) {
				final String html = item.uri;
				if (isNewBadHtml(html)) {
					final StreamInfoTask.ResultListener continuation = new Audio604202_TrackInfoResultListener(this, item);
					pendingItem = item;
					final StreamInfoTask streamingTask = new StreamInfoTask(continuation);
					pendingTask = streamingTask;
					streamingTask.execute(html);
				} else {
					loadTrackInfo(item, LoadResult.empty());
				}
			} else {
				final TrackInfoListener continuation = new Audio604202_TrackInfoLoadedListener(this, item);

				pendingItem = item;
				if (item.isAsset()) {
					final AssetInfoTask assetTask = new AssetInfoTask(continuation);
					pendingTask = assetTask;
					try {
						final String filename = item.uri;
						String assetPath;
						// The asset path is prefixed with the playlist folder when there is one.
						// For example, folder "music" and uri "a.mp3" give "music/a.mp3", while a
						// null or empty folder leaves "a.mp3".
						if ((playlist == null || playlist.folder == null)
								|| ("".equals(playlist.folder))) {
							assetPath = filename;
						} else {
							assetPath = playlist.folder + "/" + filename;
						}
						final AssetFileDescriptor afd = getAssets().openFd(assetPath);
						assetTask.execute(afd);
					} catch (final IOException e) {
						// If the asset cannot be opened, the lookup is dropped and the dialog
						// shows the item's own fields with no metadata.
						e.printStackTrace();
						pendingTask = null;
						pendingItem = null;
						if (handler != null) {
							handler.post(new Runnable() {
								@Override
								public void run() {
									loadTrackInfo(item, null);
								}
							});
						}
					}
				} else {
					final RemoteInfoTask remoteTask = new RemoteInfoTask(continuation);
					pendingTask = remoteTask;
					remoteTask.execute(item.uri);
				}
			}
			break;

		default:
			break;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item;
		SubMenu submenu;

		item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			submenu = item.getSubMenu();
			if (submenu != null) {
				// Checks the submenu entries that match the effective shuffle and repeat modes
				// each time the menu opens.
				final Playlist.ShuffleMode shuffleMode = getEffectiveShuffleMode();
				item = submenu
						.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off
								: R.id.shuffle_mode_on);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			submenu = item.getSubMenu();
			if (submenu != null) {
				final Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();

				int repeatItemId = R.id.repeat_mode_off;
				switch (repeatMode) {
				case ONE_TRACK:
					repeatItemId = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					repeatItemId = R.id.repeat_mode_all;
					break;
				case OFF:
				default:
					break;
				}

				item = submenu.findItem(repeatItemId);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		if (super.onPrepareOptionsMenu(menu)) {
			return true;
		}

		return false;
	}

	/**
	 * Reads the row position from permissionRequestType. A denied or cancelled request arrives
	 * with empty results and does nothing. Both pending fields are cleared after any result,
	 * including codes that are passed on.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
			String permissions[], int[] grantResults) {
		switch (requestCode) {
		case REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE: {
			// If request is cancelled, the result arrays are empty.
			if ((grantResults.length > 0)
					&& (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
				final int position = permissionRequestType;
				final int toneType = RingtoneManager.TYPE_RINGTONE;
				setAsSound(position, toneType);
			}
			break;
		}
		case REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION: {
			// If request is cancelled, the result arrays are empty.
			if ((grantResults.length > 0)
					&& (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
				final int position = permissionRequestType;
				final int toneType = RingtoneManager.TYPE_NOTIFICATION;
				setAsSound(position, toneType);
			}
			break;
		}
		case REQUEST_WRITE_EXTERNAL_STORAGE_ALARM: {
			// If request is cancelled, the result arrays are empty.
			if ((grantResults.length > 0)
					&& (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
				final int position = permissionRequestType;
				final int toneType = RingtoneManager.TYPE_ALARM;
				setAsSound(position, toneType);
			}
			break;
		}
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		permissionRequestIndex = -1;
		permissionRequestType = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Re-syncs with the manager after a restart. EXPANDED requests a new expansion, and SAVED
		// reloads the JSON with the one-day limit. Other statuses are left alone.
		if (playlistExpandable) {
			AdManager.refresh();
			final PlaylistStatus status = Audio604202_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				// Load the playlist
				final long deprecatedTime = 86400000; // 1 day
				loadPlaylist(deprecatedTime);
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

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Records that the instance is being kept across a configuration change. onPause clears
		// the flag.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		// Save application-specific state...
		if (pendingItem != null) {
			savedInstanceState.putParcelable(GETTING_TRACK_INFO_KEY, pendingItem);
		}
		savedInstanceState.putString(LAST_BAD_HTML_DATA_KEY, lastBadHtml);
		savedInstanceState.putBoolean(SHOW_TRACK_INFO_KEY, showingTrackInfo);
		// The scroll offset is read live from the dialog, so a rotation reopens the info at the
		// same place.
		if (showingTrackInfo && (trackInfoView != null)) {
			final View view = trackInfoView.findViewById(R.id.scrollview);
			if (view != null) {
				trackInfoScrollY = view.getScrollY();
				savedInstanceState.putInt(TRACK_INFO_SCROLL_KEY_Y, trackInfoScrollY);
			}
		}
		savedInstanceState.putString(TRACK_INFO_TITLE_KEY, trackInfoTitle);
		savedInstanceState.putString(TRACK_INFO_ALBUM_KEY, trackInfoAlbum);
		savedInstanceState.putString(TRACK_INFO_ARTIST_KEY, trackInfoArtist);
		savedInstanceState.putString(TRACK_INFO_YEAR_KEY, trackInfoYear);
		savedInstanceState.putString(TRACK_INFO_SHOUTCAST_KEY, trackInfoShoutcast);
		savedInstanceState.putString(TRACK_INFO_DESCRIPTION_KEY, trackInfoDescription);
		savedInstanceState.putBoolean(START_PROGRESS_WHEN_ACTION_READY_KEY, refreshSpinning);
		savedInstanceState.putBoolean(NEED_REFRESH_ACTION_KEY, needRefreshAction);
		savedInstanceState.putBoolean(PLAYLIST_IS_EXPANDABLE_KEY, playlistExpandable);
		savedInstanceState.putString(STATUS_TEXT_KEY, statusText);
	}

	@Override
	public void onStart() {
		super.onStart();
		final Context context = this;
		playerMode = PodcastPreferences.getPlayerType(context);

		final String errorAction = "net.mivorio.dev528355.app520497.SetRingtoneService.ERROR";

		// Binds at most once per start. The bind intent carries the START action, and
		// BIND_AUTO_CREATE creates the service if it is not running.
		if (!serviceConnected && !serviceBinding) {
			serviceBinding = true;
			Intent intent = null;

			intent = new Intent("net.mivorio.dev528355.app520497.audio.action.START", null, this,
					AudioService.class);
			intent.putExtra("net.mivorio.dev528355.app520497.extra.PLAYER_TYPE", 0);
			// If it was not already created, this will start the service.
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound) {
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
			// The flag is set right after bindService rather than on connection, so a second
			// onStart before the callback does not bind twice.
			cacheBound = true;
		}

		// Filter broadcast announcements from service
		if (audioServiceReceiver == null) {
			final IntentFilter filter = new IntentFilter("net.mivorio.dev528355.app520497.broadcast.STATE_CHANGED");
			filter.addAction("net.mivorio.dev528355.app520497.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("net.mivorio.dev528355.app520497.broadcast.POSITION_CHANGED");
			filter.addAction("net.mivorio.dev528355.app520497.broadcast.TRACK_CHANGED");
			filter.addAction("net.mivorio.dev528355.app520497.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new Audio604202.AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		// Now do the same for the ringtone messages
		if (ringtoneReceiver == null) {
			final IntentFilter filter = new IntentFilter(
					"net.mivorio.dev528355.app520497.SetRingtoneService.RINGTONE_SET");
			filter.addAction(errorAction);
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}
		// ...and for the playlist messages
		if (playlistReceiver == null) {
			final IntentFilter filter = new IntentFilter(
					"net.mivorio.dev528355.app520497.Audio604202.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("net.mivorio.dev528355.app520497.Audio604202.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("net.mivorio.dev528355.app520497.Audio604202.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("net.mivorio.dev528355.app520497.Audio604202.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("net.mivorio.dev528355.app520497.Audio604202.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}
		updatePlaybackControls();
	}

	@Override
	public void onStop() {
		super.onStop();
		if (playlistExpandable) {
			// An expandable playlist is saved on stop unless the manager is already saving.
			if (!Audio604202_PlaylistManager.isSaving(this)) {
				savePlaylist();
			}
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}
		// Unbind from the service
		if (serviceBinding || serviceConnected) {
			unbindService(audioConnection);
			serviceConnected = false;
			serviceBinding = false;
		}

		// Unregister the receivers
		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		// Cached views are dropped so the next update looks them up again. updatePlaybackControls
		// always looks up the seek bar afresh.
		trackTitleView = null;
		seekBar = null;

		stopRefreshing();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	private static String getEventName() {
		// Evaluates to "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * -1 takes the toolbar theme's foreground color. If the theme attribute cannot be resolved,
	 * the active color stays as it was. The inactive color is derived from the theme and used for
	 * the shuffle and repeat indicators, which updateShuffleIcon and updateRepeatIcon recolor
	 * later by mode.
	 */
	private void applyThemeColors(int newColor) {
		if (newColor == -1) {
			int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (themeId != 0) {
				newColor = ThemeUtils.getForegroundColor(ThemeUtils.getThemedContext(this, themeId));
				this.activeIconColor = newColor;
			}
		} else {
			activeIconColor = newColor;
		}
		inactiveIconColor = activeIconColor;
		int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (themeId != 0) {
			inactiveIconColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, themeId),
					activeIconColor);
		}
		ImageView v = (ImageView) findViewById(R.id.play);
		if (v != null) {
			v.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
		}

		v = (ImageView) findViewById(R.id.pause);
		if (v != null) {
			v.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
		}

		TextView tv = (TextView) findViewById(R.id.track_title);
		if (tv != null) {
			tv.setTextColor(activeIconColor);
		}

		tv = (TextView) findViewById(R.id.time_current);
		if (tv != null) {
			tv.setTextColor(activeIconColor);
		}

		v = (ImageView) findViewById(R.id.prev);
		if (v != null) {
			v.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
		}

		v = (ImageView) findViewById(R.id.next);
		if (v != null) {
			v.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
		}

		v = (ImageView) findViewById(R.id.indicator_shuffle);
		if (v != null) {
			v.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
		}

		v = (ImageView) findViewById(R.id.indicator_repeat);
		if (v != null) {
			v.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
		}

		tv = (TextView) findViewById(R.id.time_total);
		if (tv != null) {
			tv.setTextColor(activeIconColor);
		}
	}

	private boolean canWriteSettings() {
		boolean canWrite = true;
		// Below API 23 there is no separate write-settings grant, so the result is always true
		// there.
		if (Build.VERSION.SDK_INT >= 23) { // API 23 is M
			canWrite = Settings.System.canWrite(this);
		}
		return canWrite;
	}

	private void expandPlaylist() {
		final Intent intent = new Intent("net.mivorio.dev528355.app520497.Audio604202.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Audio604202_PlaylistManager.class);

		// An empty playlist with this id and the effective modes becomes the manager's current
		// playlist before the service starts. The manager expands the resource arrays given by id,
		// saves the result to the JSON file, and replies with PLAYLIST_EXPANDED or ERROR.
		final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.id = PLAYLIST_ID;
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		final Playlist.ShuffleMode shuffleMode = getEffectiveShuffleMode();
		expander.shuffleMode = shuffleMode;
		final Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
		expander.repeatMode = repeatMode;
		expander.name = getClass().getName();
		Audio604202_PlaylistManager.setCurrentPlaylist(expander.build());

		intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio604202_track_files);
		intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio604202_track_titles);
		intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio604202_track_descriptions);
		intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio604202_track_types);
		intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.FILENAME", "Audio604202_playlist.json");
		intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		startRefreshing();
	}

	private void playTrack(int trackIndex) {
		if (playlist != null) {
			// The index is set on the local playlist before the adapter lookup. Nothing plays when
			// the adapter has no item at that index or the service is not bound.
			playlist.setCurrentIndex(trackIndex);
		}

		final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		final AudioItem item = (adapter != null) ? (AudioItem) adapter
				.getItem(trackIndex) : null;
		if ((item != null) && (audioService != null)) {
			audioService.setPlaylist(playlist);
			audioService.retryCount = 0;
			audioService.setAutoPlay(false);
			final Intent intent = new Intent(audioService.getPlayAction(), null,
					this, audioService.getClass());
			intent.putExtra("net.mivorio.dev528355.app520497.extra.TRACK_INDEX", trackIndex);
			startService(intent);
			// Forces the next setTrackTitle to look the view up again.
			trackTitleView = null;
			// If the connection callback has not run yet, the play intent is also used to bind, so
			// the connection logic runs once the service is up.
			if (!serviceConnected) {
				serviceBinding = true;
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			} else {
				updatePlaybackControls();
			}
		}
	}

	/**
	 * Applies the repeat mode to the service and the playlist, stores it and shows an optional toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toast) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		updateRepeatIcon(repeatMode);

		final String prefKey = "REPEAT_MODE";
		final String prefValue = repeatMode.name();

		final SharedPreferences prefs = appPrefs();
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(prefKey, prefValue);
				// commit() writes synchronously, so getSavedRepeatMode sees the new value
				// immediately.
				editor.commit();
			}
		}

		if ((toast != null) && (toast.length() > 0)) {
			showToast(toast);
		}
	}

	/**
	 * Our playlist is reshuffled whenever SHUFFLE is chosen. The service's playlist is reshuffled
	 * only if its order differs from ours afterwards. For example, when the service holds the same
	 * instance, adopted in onServiceConnected, it already has the new order and is not shuffled
	 * twice.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String toast) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist pl = (audioService != null) ? audioService.getPlaylist() : null;
		if (pl != null) {
			pl.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				// Shuffle the service's playlist unless it already matches ours
				boolean service_shuffle = (playlist == null) ? true
						: !pl.hasSameOrder(playlist);
				if (service_shuffle) {
					pl.shuffle();
				}
			}
		}

		updateShuffleIcon(mode);

		final String prefKey = "PLAYLIST_MODE";
		final String prefValue = mode.name();

		final SharedPreferences prefs = appPrefs();
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(prefKey, prefValue);
				// commit() is synchronous, so getEffectiveShuffleMode returns the new mode
				// immediately.
				editor.commit();
			}
		}

		if ((toast != null) && (toast.length() > 0)) {
			showToast(toast);
		}
	}

	private void setTrackTitle(String titleText) {
		// statusText is kept even when the view is missing, so the title can be reapplied and
		// saved across recreation.
		this.statusText = titleText;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(titleText);
		}
	}

	private void updatePlayPauseVisibility(boolean playing) {
		// The pause button is shown only when playing is true and the service holds this
		// activity's playlist. In every other case the play button is shown.
		final boolean showPause = playing ? ((isCurrentPlaylistPlaying())) : false;
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private void savePlaylist() {
		final String filename = "Audio604202_playlist.json";
		final Intent intent = new Intent("net.mivorio.dev528355.app520497.Audio604202.PlaylistManager.action.SAVE",
				null, this, Audio604202_PlaylistManager.class);
		intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.FILENAME", filename);
		// Hand the playlist to the manager
		Audio604202_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private void loadPlaylist(long deprecatedTime) {
		final String filename = "Audio604202_playlist.json";
		final Intent intent = new Intent("net.mivorio.dev528355.app520497.Audio604202.PlaylistManager.action.LOAD",
				null, this, Audio604202_PlaylistManager.class);
		intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.FILENAME", filename);
		// The age limit is passed through in milliseconds. The manager decides whether the saved
		// file is recent enough.
		intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.MAX_AGE_MILLISECS", deprecatedTime);
		startService(intent);
	}

	private void showConfirmDialog(String prompt, DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener) {
		// Both buttons share one listener, which tells them apart by the which argument.
		// Dismissing the dialog goes to the cancel listener.
		new AlertDialog.Builder(this)
				.setMessage(prompt)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	/**
	 * Fills the track info fields from the item and the stream metadata, if any.
	 */
	private void fillTrackInfo(AudioItem item, LoadResult result) {
		String shoutcastText;
		// With a real result, the stream's song title is appended after a blank line: "Radio" and
		// "News" give "Radio", two platform line separators, then "News". The stream status block
		// lists online state, listeners, peak, maximum and bitrate. Artist, album and year are
		// always cleared.
		if ((result != null) && (result != LoadResult.empty())) {
			final String separator = System.getProperty("line.separator");
			trackInfoTitle = (result.getSongTitle().length() > 0)
					? item.title + separator + separator + result.getSongTitle()
					: item.title;
			shoutcastText = new StringBuilder()
					.append(getString(result.online != 0 ? R.string.metadata_status_online
							: R.string.metadata_status_offline)).append(separator)
					.append(getString(R.string.metadata_current_listeners,
							Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners)))
					.append(separator)
					.append(getString(R.string.metadata_peak_listeners,
							Integer.valueOf(result.peakListeners))).append(separator)
					.append(getString(R.string.metadata_max_listeners,
							Integer.valueOf(result.maxListeners))).append(separator)
					.append(getString(R.string.metadata_bitrate,
							Integer.valueOf(result.bitrate))).toString();
		} else {
			trackInfoTitle = item.title;
			shoutcastText = "";
		}
		trackInfoShoutcast = shoutcastText;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/** Forgets the running track info lookup and the item it was for. */
	void clearTrackInfoTask() {
		pendingTask = null;
		pendingItem = null;
	}

	/** A new info dialog opens scrolled to the top. */
	void resetTrackInfoScroll() {
		trackInfoScrollY = 0;
	}

	/** Drops the built track info dialog so the next showDialog builds it for the new item. */
	void prepareTrackDialog() {
		removeDialog(SHOW_TRACK_INFO_DIALOG);
	}

	/**
	 * Replaces the progress dialog with the track info dialog for the given item.
	 */
	void loadTrackInfo(final AudioItem item, final LoadResult result) {
		// The pending fields are cleared at once. The dialog swap is posted to the handler so it
		// runs on the UI thread after the current callback returns.
		pendingTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(GET_TRACK_INFO_DIALOG);
					fillTrackInfo(item, result);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(SHOW_TRACK_INFO_DIALOG);
					isNewBadHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Hands the given playlist to the audio service, keeping the service's current track.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		// Applies only when the service already holds a playlist. If that playlist differs from
		// ours and also does not match the new one, the method returns without handing anything
		// over. Otherwise the service's current track is located in the new playlist: by its index
		// if that slot still holds the now-playing item, else by item, else by URI. For example, a
		// now-playing item at index 4 that appears at index 6 in the new list makes index 6
		// current.
		if ((audioService != null) && (newPlaylist != null)) {
			final Playlist audioPlaylist = audioService.getPlaylist();
			if (audioPlaylist != null) {
				Playlist.prepare();
				if (!audioPlaylist.isEqualTo(playlist)) {
					if (!audioPlaylist.matches(newPlaylist)) {
						return;
					}
					int trackIndex = audioPlaylist.getCurrentIndex();
					if ((trackIndex == -1)
							|| !AudioItem.areSame(audioPlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
						final AudioItem nowPlaying = audioService.getCurrentItem();
						if (nowPlaying != null) {
							trackIndex = newPlaylist.indexOf(nowPlaying);
							if (trackIndex == -1) {
								trackIndex = newPlaylist.indexOfUri(nowPlaying.uri);
							}
						} else {
							trackIndex = -1;
						}
					}
					if (newPlaylist.isValidIndex(trackIndex)) {
						newPlaylist.setCurrentIndex(trackIndex);
					}
				}
				// Carries the service's playback state onto the new playlist so the rows show it.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.retryCount = 0;
		}
	}

	private boolean isCurrentPlaylistPlaying() {
		// True whenever the service holds a playlist matching ours, whether or not anything is
		// actually playing.
		final boolean playlistMatches = (audioService != null && playlist != null)
				? playlist.matches(audioService.getPlaylist()) : false;
		return playlistMatches;
	}

	private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
		ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			// ONE_TRACK switches to the repeat-one drawable. OFF and any other mode use the
			// inactive color. For ALL_TRACKS, the last setColorFilter call decides the final tint.
			switch (repeatMode) {
			case OFF:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				imageView.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
				break;
			case ALL_TRACKS:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				imageView.setColorFilter(
						ThemeUtils.resolveColor(this, R.attr.colorPrimary));
				imageView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
				break;
			case ONE_TRACK:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				imageView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				imageView.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
		ImageView imageView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			switch (shuffleMode) {
			// SHUFFLE only recolors the icon and keeps whatever drawable is already set.
			case SHUFFLE:
				imageView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
				break;
			case SEQUENTIAL:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				imageView.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				imageView.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	private static boolean isExternalStorageMounted() {
		final String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state);
	}

	private void setAsSound(final int position, final int ringtoneType) {
		// The checks run in order: storage mounted, playlist present, valid index, not a live
		// stream, and not a ringtone on a device without telephony. Only then is
		// SetRingtoneService started with the item, the playlist folder and the sound type.
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				final AudioItem audioItem = (playlist.isValidIndex(position)) ? playlist
						.getItem(position) : null;
				if (audioItem != null) {
					final Context context = this;
					if (audioItem.type.isLiveStream()) {
						final String message = context.getString(
								R.string.unable_to_set_live_stream,
								getSoundTypeLabel(ringtoneType));
						Toast.makeText(context, message, Toast.LENGTH_LONG).show();
					} else if (!hasTelephony()
							&& ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(context, R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
					} else {
						final Intent i = new Intent(this,
								SetRingtoneService.class);
						i.putExtra("net.mivorio.dev528355.app520497.SetRingtoneService.AUDIO_ITEM", audioItem);
						i.putExtra("net.mivorio.dev528355.app520497.SetRingtoneService.AUDIO_FOLDER",
								playlist.folder);
						i.putExtra("net.mivorio.dev528355.app520497.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(i);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			String msg = getString(R.string.unable_to_set_no_external_storage,
					getSoundTypeLabel(ringtoneType));
			Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
		}
	}

	private void setCurrentTime(String time) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}

	private void setTotalTime(String time) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(time);
		}
	}

	private void showToast(String msg) {
		if ((msg != null) && (msg.length() > 0)) {
			// A single Toast is reused, so a new message replaces the one showing instead of
			// queueing behind it.
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(msg);
				toast.show();
			}
		}
	}

	private String getSoundTypeLabel(final int ringtoneType) {
		int stringId;
		switch (ringtoneType) {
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
			// Only the three RingtoneManager types that setAsSound is called with are valid.
			throw new IllegalArgumentException(
					"Invalid type: " + String.valueOf(ringtoneType));
		}
		return getString(stringId);
	}

	private void requestStoragePermission(final int requestId,
			final int position) {
		// Both pending fields are set first, because the dialog callbacks and
		// onRequestPermissionsResult read them later.
		permissionRequestIndex = requestId;
		permissionRequestType = position;

		final Context context = this;
		if (ContextCompat.checkSelfPermission(context,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				final String messageStr = getString(R.string.file_save_permission_request);
				showConfirmDialog(messageStr,
						new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog,
									int which) {
								switch (which) {
								case android.content.DialogInterface.BUTTON_POSITIVE:
									ActivityCompat
											.requestPermissions(
													Audio604202.this,
													new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
													permissionRequestIndex);
									break;
								default:
									permissionRequestIndex = -1;
									permissionRequestType = -1;
									break;
								}
							}
						}, new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
								permissionRequestIndex = -1;
								permissionRequestType = -1;
							}
						});
			} else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this,
						new String[] {
								Manifest.permission.WRITE_EXTERNAL_STORAGE },
								requestId);
			}
		} else {
			// Permission has already been granted
			final int oldRequestId = permissionRequestIndex;
			switch (oldRequestId) {
			case REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE:
				setAsSound(position, RingtoneManager.TYPE_RINGTONE);
				break;

			case REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION:
				setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
				break;

			case REQUEST_WRITE_EXTERNAL_STORAGE_ALARM:
				setAsSound(position, RingtoneManager.TYPE_ALARM);
				break;

			default:
				break;
			}
			permissionRequestIndex = -1;
			permissionRequestType = -1;
		}
	}

	private void requestWriteSettingsPermission(final int requestId, final int position) {
		permissionRequestIndex = requestId;
		permissionRequestType = position;

		final String messageStr = getString(R.string.write_settings_permission_request);
		showConfirmDialog(
				messageStr,
				new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case android.content.DialogInterface.BUTTON_POSITIVE:
							final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							// Opens the system page that manages write-settings access for this
							// package, returning under REQUEST_WRITE_SETTINGS.
							intent.setData(Uri.parse("package:net.mivorio.dev528355.app520497"));
							startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
							break;
						default:
							permissionRequestIndex = -1;
							permissionRequestType = -1;
							break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						permissionRequestIndex = -1;
						permissionRequestType = -1;
					}
				});
	}

	private boolean hasTelephony() {
		final TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as having telephony. Only PHONE_TYPE_NONE counts as
		// none.
		final boolean hasTelephony = (telephonyManager == null)
				|| (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
		return hasTelephony;
	}

	private void startRefreshing() {
		// Before the menu exists, the request is remembered in refreshSpinning, which
		// onCreateOptionsMenu acts on.
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			refreshSpinning = false;
		} else {
			refreshSpinning = true;
		}
	}

	private void stopRefreshing() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		refreshSpinning = false;
	}

	private boolean isNewBadHtml(String html) {
		// A null URI is never new. Any other URI is new unless it equals lastBadHtml.
		boolean changePending = (html != null) && (!html.equals(lastBadHtml));
		return changePending;
	}

	private void updatePlaybackControls() {
		// The seek bar is looked up on every call because onStop nulls it. With the service on
		// this playlist, the bar is enabled and filled from the service, and seeking follows user
		// drags. Otherwise the controls are reset to an idle, no-track state.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			// Check to see if our playlist is our service's playlist
			if ((audioService != null) && isCurrentPlaylistPlaying()) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					final int duration = audioService.getDuration();
					seekBar.setMax(duration);
					// The title is replaced only when the view has not been fetched yet, or the
					// status is empty or the placeholder, so error messages and broadcast titles
					// are not overwritten.
					if ((trackTitleView == null) || (statusText == null)
							|| (statusText.equals(getString(R.string.no_track)))) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					final int totalLength = audioService.getDuration();
					if (totalLength != -1) {
						setTotalTime(TimeFormatter.format(totalLength));
					} else {
						setTotalTime("0:00");
					}
					final boolean isPlaying = audioService.isPlaying();
					if (isPlaying) {
						// Each call that finds the service playing posts the progress updater
						// again.
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				} else {
					seekBar.setProgress(0);
				}

				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged(SeekBar seekBar,
							int progress, boolean fromUser) {
						// Only drags made by the user seek, and only while the service is on this
						// playlist. Programmatic setProgress calls do not feed back into the
						// service.
						if (fromUser && (audioService != null)) {
							if (isCurrentPlaylistPlaying()) {
								audioService.seekTo(progress);
							}
							setCurrentTime(TimeFormatter.format(progress));
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public final void onStopTrackingTouch(SeekBar seekBar) {
					}
				});
				updatePlayPauseVisibility(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseVisibility(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopTitleBlink();

				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	private void stopTitleBlink() {
		if (blinkTimer != null) {
			// Does nothing until the time view exists. Otherwise the timer stops and the time is
			// left visible, so a blink is never frozen in its hidden phase.
			if (currentTimeView != null) {
				blinkTimer.stop();
				currentTimeView.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Builds the "listening to" text for the item: the title followed by artist,
	 * album and year in parentheses, plus the item's URI where it can be shared.
	 */
	private String formatNowPlaying(AudioItem audioItem) {
		// Traced: title "Song", artist "A", year "1999" and no album give "Song (A, 1999)",
		// followed by a space and the URI when the item has a URL. An untitled item uses its URI
		// alone. The result is always wrapped in listening_to.
		String nowPlayingText = "";
		if (audioItem != null) {
			final String trackName = audioItem.title;
			if ((trackName == null) || (trackName.length() <= 0)) {
				String url = audioItem.uri;
				if ((url != null) && (url.length() > 0)) {
					nowPlayingText = audioItem.uri;
				}
			} else {
				final String artistName = audioItem.artist;
				final String albumName = audioItem.album;
				final String albumYear = audioItem.year;

				final boolean haveArtistName = (artistName != null) && (artistName.length() > 0);
				final boolean haveAlbumName = (albumName != null) && (albumName.length() > 0);
				final boolean haveAlbumYear = (albumYear != null) && (albumYear.length() > 0);

				nowPlayingText = trackName;
				if (haveArtistName || haveAlbumName || haveAlbumYear) {
					nowPlayingText += " (";
					if (haveArtistName) {
						nowPlayingText += artistName;
						if (haveAlbumName) {
							nowPlayingText += ", " + albumName;
						}
						if (haveAlbumYear) {
							nowPlayingText += ", " + albumYear;
						}
					} else if (haveAlbumName) {
						nowPlayingText += albumName;
						if (haveAlbumYear) {
							nowPlayingText += ", " + albumYear;
						}
					} else if (haveAlbumYear) {
						nowPlayingText += albumYear;
					}
					nowPlayingText += ")";
				}
				if (audioItem.hasUrl()) {
					if (nowPlayingText.length() > 0) {
						nowPlayingText += " ";
					}
					final String streamUrl = audioItem.uri;
					nowPlayingText += streamUrl;
				}
			}
		}
		return getString(R.string.listening_to, nowPlayingText);
	}

	private void saveListPosition() {
		if (layoutManager != null) {
			int position = layoutManager.findFirstCompletelyVisibleItemPosition();
			// When no row is fully visible, -1 is saved as 0, so restoreListPosition always gets a
			// valid index.
			if (position == -1) {
				position = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt(LIST_INDEX_KEY, position);
					if (playlist != null) {
						AudioService.PlaybackState state = playlist.playerState;
						editor.putString(PLAYLIST_PLAY_STATE_KEY, state.name());
						int trackIndex = playlist.getCurrentIndex();
						editor.putInt(CURRENT_TRACK_KEY, trackIndex);
					}
					editor.commit();
				}
			}
		}
	}

	private void restoreListPosition() {
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			// Scrolls back to the saved first visible row, or to 0 when nothing was saved.
			int listIndex = prefs.getInt(LIST_INDEX_KEY, 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	private void refreshTrackList() {
		if (recyclerView == null) {
			return;
		}
		// The adapter is created on first use. Later calls only swap its playlist so the
		// RecyclerView keeps the same adapter.
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio604202));
		} else {
			final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
					.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		restoreListPosition();

		// Auto-play if requested, either by an index or the pending flag
		if ((playlist != null) && (audioService != null)) {
			// Mirrors the auto-play logic in onServiceConnected, so whichever of the two runs with
			// both the playlist and the service present performs it once.
			if (autoPlayTrack >= 0) {
				boolean current = playlist.matches(audioService.getPlaylist());
				// Play if the service is stopped, or paused on another playlist
				if (audioService.isStopped() || (audioService.isPaused() && !current)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else {
				if (!autoPlayPending) {
					return;
				}
				boolean current = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !current)) {
					playTrack(0);
				}
			}
			autoPlayPending = false;
		}
	}

	private SharedPreferences appPrefs() {
		// Holds the REPEAT_MODE and PLAYLIST_MODE choices, separately from the activity's own
		// preferences used for the list position.
		return getSharedPreferences("net.mivorio.dev528355.app520497.AudioActivity", MODE_PRIVATE);
	}

	private Playlist.RepeatMode getEffectiveRepeatMode() {
		// The saved preference takes precedence. The playlist, then the service, then OFF are used
		// only when no preferences object is available.
		Playlist.RepeatMode repeatMode = getSavedRepeatMode();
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

	private Playlist.ShuffleMode getEffectiveShuffleMode() {
		// Same precedence as the repeat mode, with SEQUENTIAL as the last fallback.
		Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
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

	private Playlist.RepeatMode getSavedRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		final SharedPreferences prefs = appPrefs();
		if (prefs != null) {
			// Defaults to OFF when nothing is stored. A stored name that matches no constant makes
			// valueOf throw IllegalArgumentException.
			repeatMode = Playlist.RepeatMode
					.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF
							.name()));
		}

		return repeatMode;
	}

	private Playlist.ShuffleMode getSavedShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		final SharedPreferences prefs = appPrefs();
		if (prefs != null) {
			// Defaults to SEQUENTIAL when nothing is stored. A stored name that matches no
			// constant makes valueOf throw.
			shuffleMode = Playlist.ShuffleMode
					.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL
							.name()));
		}

		return shuffleMode;
	}

}
