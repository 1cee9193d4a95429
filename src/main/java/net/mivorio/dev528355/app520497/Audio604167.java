/*
 * Shows a playlist of audio tracks in a RecyclerView with play, pause, previous, next, seek,
 * shuffle and repeat controls, and drives playback by binding to AudioService and sending it
 * action intents. Loading, expanding and saving the playlist run in Audio604167_PlaylistManager,
 * which is started as a service and reports back through local broadcasts; PlaylistManagerReceiver
 * turns those into a new playlist and hands it to the player. AudioServiceReceiver keeps the
 * controls in step with the player, but only while the service holds a playlist matching this
 * screen's. Both services are bound and the receivers registered in onStart, and onStop undoes all
 * of it; when the cache service connects, CacheSyncTask reconciles each track's cache state with
 * the player. The context menu adds track info lookups run by background tasks, sharing, and
 * setting a track as ringtone, notification or alarm sound after a write-settings and storage
 * permission chain.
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
 * Acts as click listener for the control buttons and as the PlaylistAdapter's item-click and
 * context-menu listener, so row taps and long presses both land in this class.
 */
public class Audio604167 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {

	/**
	 * Codes 1 to 3 serve both as the pending request type and as the permission request code:
	 * setSystemSoundWithPermission passes the type straight to requestPermissions, and
	 * onRequestPermissionsResult switches on the returned code to choose the RingtoneManager type.
	 */
	private static final int REQUEST_CODE_PERMISSION_RINGTONE = 1;
	private static final int REQUEST_CODE_PERMISSION_NOTIFICATION_SOUND = 2;
	private static final int REQUEST_CODE_PERMISSION_ALARM_SOUND = 3;
	/**
	 * Request code for the system write-settings screen opened by requestWriteSettingsPermission,
	 * checked in onActivityResult when the user comes back from that screen.
	 */
	private static final int REQUEST_CODE_PERMISSION_WRITE_SETTINGS = 50;
	/**
	 * Private preferences file for the shuffle and repeat modes; the scroll position and player
	 * state go to the activity's own getPreferences file instead.
	 */
	private static final String PREFS_NAME = "net.mivorio.dev528355.app520497.AudioActivity";

	/**
	 * Keys in PREFS_NAME that store an enum's name(); getStoredShuffleMode and getStoredRepeatMode
	 * read them back with valueOf, so a stored name that no longer matches a constant makes
	 * valueOf throw IllegalArgumentException.
	 */
	private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
	private static final String REPEAT_MODE = "REPEAT_MODE";
	/**
	 * Written by saveScrollPosition into getPreferences; of these three only the scroll index is
	 * read back, by restoreScrollPosition.
	 */
	private static final String STATE_CURRENT_TRACK = "currentTrack";
	private static final String STATE_SCROLL_POSITION = "listIndex";
    private static final String STATE_PLAYER = "playerState";
	/**
	 * Bundle keys written by onSaveInstanceState and read back in onCreate; GettingTrackInfo holds
	 * the AudioItem whose info lookup was still running, and its presence makes onCreate treat the
	 * info dialog as showing.
	 */
	private static final String STATE_GETTING_TRACK_INFO = "GettingTrackInfo";
	private static final String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String STATE_TRACK_INFO_SCROLLY = "TrackInfoScrollY";
	/**
	 * Holds refreshInProgress, which means a refresh spinner is owed to the action bar once the
	 * refresh menu item exists.
	 */
	private static final String STATE_ACTION_BAR_REFRESHING = "StartProgressWhenActionReady";
	private static final String STATE_NEED_REFRESH_ACTION = "NeedRefreshAction";
	private static final String STATE_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
	private static final String STATE_STATUS_TEXT = "StatusText";
	/**
	 * Keeps lastBadHtml across recreation, so a live stream whose uri equals it still opens the
	 * empty info dialog instead of starting a new StreamInfoTask.
	 */
	private static final String STATE_BAD_HTML7 = "LastBad7Html";
	/**
	 * Launch intent extras; AutoPlayTrack carries a track index to start once both the playlist
	 * and the service are ready, with -1 meaning none.
	 */
	private static final String EXTRA_AUTOPLAY_TRACK = "AutoPlayTrack";
	private static final String EXTRA_FROM_NOTIFICATION = "fromNotification";

    /**
     * showDialog ids: DIALOG_UPDATE_TRACK_INFO is the indeterminate progress dialog whose
     * onPrepareDialog starts the info lookup, and DIALOG_TRACK_INFO shows the collected fields
     * once showTrackInfo has them.
     */
    private static final int DIALOG_UPDATE_TRACK_INFO = 3;
    private static final int DIALOG_TRACK_INFO = 2;

    /**
     * Context menu group ids; each entry's item id is the track position, so onContextItemSelected
     * takes the action from the group and the track from the item id.
     */
    private static final int MENU_GROUP_RINGTONE = 1;
    private static final int MENU_GROUP_NOTIFICATION = 2;
    private static final int MENU_GROUP_ALARM = 3;
    private static final int MENU_GROUP_SHARE = 4;
    private static final int MENU_GROUP_INFO = 6;
    private static final int MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int MENU_GROUP_DOWNLOAD = 12;
    private static final int MENU_GROUP_CANCEL_DOWNLOAD = 13;
    private static final int MENU_GROUP_START_STREAM = 14;
    private static final int MENU_GROUP_START_DOWNLOAD = 15;
    private static final int MENU_GROUP_PAUSE = 16;
    private static final int MENU_GROUP_STOP = 17;
    private static final int MENU_GROUP_RESET = 18;
    private static final int MENU_GROUP_DELETE_DOWNLOAD = 19;

	private static boolean firstRun = true;
    /**
     * Shared by every instance of this activity because it is static; shouldShowAds asks it with
     * the "none" key.
     */
    private static MivorioActivity.AdPolicy appGate = new MivorioActivity.AdPolicy();

	/**
	 * Registered for the set-ringtone result actions in onStart and unregistered in onStop.
	 */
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
	 * Receives AudioService broadcasts registered in onStart; every action is ignored unless the
	 * service holds a playlist matching this screen's, so playback of another list never changes
	 * these controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

            if (!isCurrentPlaylistPlaying()) {
                return;
            }

			if ("net.mivorio.dev528355.app520497.broadcast.STATE_CHANGED".equals(action)) {
				String stateString = intent.getStringExtra("net.mivorio.dev528355.app520497.extra.STATE");
				intent.getIntExtra("net.mivorio.dev528355.app520497.extra.PLAYER_TYPE", 0);
                // valueOf throws if the STATE extra is missing or names no PlaybackState constant,
                // so the sender must always include a valid state name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
				switch (state) {
                    case Stopped:
                        // onStop nulls seekBar, so a Stopped broadcast that arrives before
                        // updatePlaybackControls runs again looks the view up afresh.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // The title is blanked only when it is not already the no-track
                        // placeholder, so a Stopped state keeps that placeholder instead of
                        // replacing it with an empty string.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Preparing shows the pause button at once, before any audio plays, and resets
                    // position and time to zero for the new track.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    // Playing rereads duration, position and title through updatePlaybackControls,
                    // which also restarts the one-second progress polling.
                    case Playing:
                        updatePlaybackControls();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    // Paused keeps the play button and starts the blinker, which toggles the
                    // current time text until stopBlinking runs on the next Stopped, Preparing or
                    // Playing state.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    default:
                        break;
                }
                // Rows show per-track playback state, so the whole list is redrawn after every
                // state change; recyclerView is set in onCreate and is used here without a null
                // check.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
			}
			else if ("net.mivorio.dev528355.app520497.broadcast.POSITION_CHANGED".equals(action)) {
                // The extra is applied directly as seek bar progress, in the same units as the
                // duration that updatePlaybackControls sets as the seek bar's maximum.
                if (seekBar != null) {
                    int pos = intent.getIntExtra("net.mivorio.dev528355.app520497.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setCurrentTimeText(TimeFormatter.format(pos));
                }
			}
			else if ("net.mivorio.dev528355.app520497.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("net.mivorio.dev528355.app520497.extra.NOW_PLAYING_TEXT");
                // An empty text falls back to the no-track placeholder; a non-empty one is blanked
                // when the service is Stopped and the title shows something other than the
                // placeholder, matching the Stopped branch above.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                }
                else if (audioService != null) {
                    AudioService.PlaybackState state = audioService.getState();
                    if (state == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }
				setTrackTitle(text);
			}
			else if ("net.mivorio.dev528355.app520497.broadcast.TRACK_CHANGED".equals(action)) {
			}
			else if ("net.mivorio.dev528355.app520497.broadcast.ERROR".equals(action)) {
				// Errors replace the title, and since setTrackTitle also updates statusText the
				// message survives a configuration change through the saved bundle.
				String error = intent.getStringExtra("net.mivorio.dev528355.app520497.extra.ERROR_MESSAGE");
				if (error != null) {
                    setTrackTitle(error);
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Receives Audio604167_PlaylistManager broadcasts; the manager keeps the resulting playlist in
	 * a static slot read through getPlaylist, and the broadcast only says which outcome occurred.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("net.mivorio.dev528355.app520497.Audio604167.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced, because it compares the service's list
                // with the old one; a service holding no playlist also counts, so it will be given
                // the new list.
                boolean serviceIsPlayingOldPlaylist = (audioService != null && ((audioService.getPlaylist() == null) || audioService.getPlaylist().matches(playlist)));
				// getRepeatMode and getShuffleMode read the stored preferences first, so the
				// values carried over are normally the persisted choices rather than the old
				// list's own fields.
				Playlist.RepeatMode oldRepeatMode = getRepeatMode();
				Playlist.ShuffleMode oldShuffleMode = getShuffleMode();
				Playlist p = Audio604167_PlaylistManager.getPlaylist();
				if (p != null) {
					playlist = p;

					// keep previous modes for playlist that was not just expanded
                    playlist.repeatMode = oldRepeatMode;
                    playlist.shuffleMode = oldShuffleMode;
                    // syncServicePlaylist moves the service's current track index onto the new
                    // list when the lists match; the explicit setPlaylist below also covers a
                    // service that held the old list or none.
                    syncServicePlaylist(playlist);
					updateAdapter();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// Writes the freshly loaded list back through the manager right away.
					savePlaylist();
                    if (serviceIsPlayingOldPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
					updatePlaybackControls();
                    // If the service is paused on this playlist, the blinking time display resumes
                    // for the new list.
                    if (audioService != null && isCurrentPlaylistPlaying()) {
                        AudioService.PlaybackState newState = audioService.getState();
                        if (newState == AudioService.PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
				}
			}
			else if ("net.mivorio.dev528355.app520497.Audio604167.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No saved playlist could be loaded, so the list is built again from the resource
				// arrays.
				expandPlaylist();
			}
			else if ("net.mivorio.dev528355.app520497.Audio604167.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same swap as PLAYLIST_LOADED but without savePlaylist, since expandPlaylist
                // already asks the manager to save after expanding; this branch also ends the
                // refresh spinner.
                boolean serviceIsPlayingOldPlaylist = (audioService != null && ((audioService.getPlaylist() == null) || audioService.getPlaylist().matches(playlist)));
				Playlist.RepeatMode oldRepeatMode = getRepeatMode();
				Playlist.ShuffleMode oldShuffleMode = getShuffleMode();
				Playlist p = Audio604167_PlaylistManager.getPlaylist();
				if (p != null) {
					playlist = p;

					// keep previous modes for playlist that was expanded
					playlist.repeatMode = oldRepeatMode;
					playlist.shuffleMode = oldShuffleMode;
					syncServicePlaylist(playlist);
					updateAdapter();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
                    if (serviceIsPlayingOldPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
				}
				// Runs even when the manager has no playlist, so a finished expansion never leaves
				// the spinner running.
				stopRefreshProgress();
            }
            else if ("net.mivorio.dev528355.app520497.Audio604167.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            	// do nothing
            }
            else if ("net.mivorio.dev528355.app520497.Audio604167.PlaylistManager.broadcast.ERROR".equals(action)) {
            	// The status extra is a PlaylistStatus name; only ERROR_EXPANDING has an effect,
            	// ending the spinner started by expandPlaylist.
            	String status = intent.getStringExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.STATUS");
            	if (status != null) {
            		PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
            		switch (playlistStatus) {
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
	 * Reconciles the cache service's per-track state with the playlist and player on a background
	 * thread; cacheConnection sets activity before execute, onStop cancels the task, and
	 * onPostExecute redraws the list on the main thread.
	 */
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {

		Audio604167 activity;

		@Override
        protected Boolean doInBackground(Void... voids) {
			// The playlist and player references are taken once at the start; reassigning those
			// fields on the main thread does not affect a pass already running.
			Playlist currentPlaylist = activity.playlist;
			AudioService player = activity.audioService;
			boolean someItemsChanged = false;

			// Without a bound cache service nothing is changed and the task reports false.
			if (currentPlaylist != null && activity.audioCacheService != null) {
				// A downloaded file counts as kept only when this setting is on and the file still
				// exists in the cache directory; autoDownloadQueuedTracks decides whether queued
				// items start downloading.
				boolean keepUneditedDownloads = CacheSettings.isEnabled();
				boolean autoDownloadQueuedTracks = CacheSettings.isAutoDownloadEnabled();
				if (player != null) {
					boolean serviceIsPlayingThisPlaylist = currentPlaylist.matches(player.getPlaylist());
					// activeTrack is AudioItem.empty() when the service plays another playlist; in
					// that case serviceIsPlayingThisPlaylist is false and the player-state updates
					// further down never run.
					AudioItem activeTrack = serviceIsPlayingThisPlaylist ? player.getCurrentItem() : AudioItem.empty();
                    final int playlistSize = currentPlaylist.size();
                    // The loop checks isCancelled on every step so the cancel from onStop ends it
                    // early.
                    for (int i = 0; i < playlistSize && !isCancelled(); i++) {
                        AudioItem track = currentPlaylist.getItem(i);
                        if (track != null) {
                            String trackUri = track.uri;
                            boolean trackIsCurrentItem = track.matches(activeTrack);
                            if (activity.audioCacheService.hasItem(trackUri)) {
                                CacheItem item = activity.audioCacheService.getItem(trackUri);
                                // For an item already marked downloaded, the kept flag is cleared
                                // when the setting is off or its file is gone; a file that is
                                // still kept changes nothing.
                                if (item.downloaded) {
                                    boolean keepCacheItem = keepUneditedDownloads && activity.isCachedFileExisting(item.fileName);
                                    if (!keepCacheItem) {
                                        activity.audioCacheService.setKept(trackUri, false);
                                        someItemsChanged = true;
                                    }
                                }
                                else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                    // An item in DOWNLOADED state but not flagged downloaded is
                                    // either marked kept or reset to NONE, and is reported as a
                                    // change in both cases.
                                    boolean keepCacheItem = keepUneditedDownloads && activity.isCachedFileExisting(item.fileName);
                                    if (keepCacheItem) {
                                        activity.audioCacheService.setKept(trackUri, true);
                                    }
                                    else {
                                        activity.audioCacheService.setState(trackUri, CacheItem.CacheState.NONE);
                                    }
                                    someItemsChanged = true;
                                }
                                CacheItem.CacheState cacheState = item.state;
                                // Queued items start downloading only when automatic download is
                                // on and the track is cacheable and not a live stream.
                                if (autoDownloadQueuedTracks && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (track.isCacheable() && !track.type.isLiveStream()) {
                                        activity.audioCacheService.startDownload(track.uri);
                                    }
                                }
                                else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                                    // A PLAYING or STREAMING state left on any track other than
                                    // the service's current track of this playlist is turned into
                                    // STOPPED.
                                    if (!serviceIsPlayingThisPlaylist || !trackIsCurrentItem) {
                                        activity.audioCacheService.setState(trackUri, CacheItem.CacheState.STOPPED);
                                        someItemsChanged = true;
                                    }
                                }
                            }
                            // The current track's cache state mirrors the player: STREAMING or
                            // PLAYING while playing, PAUSED while paused; other player states
                            // leave it unchanged.
                            if (serviceIsPlayingThisPlaylist && trackIsCurrentItem) {
                                if (player.isPlaying()) {
                                    CacheItem.CacheState newState = player.isStreaming()
                                            ? CacheItem.CacheState.STREAMING
                                            : CacheItem.CacheState.PLAYING;
                                    activity.audioCacheService.setState(trackUri, newState);
                                    someItemsChanged = true;
                                }
                                else if (player.isPaused()) {
                                    activity.audioCacheService.setState(trackUri, CacheItem.CacheState.PAUSED);
                                    someItemsChanged = true;
                                }
                            }
                        }
                    }
				}
				else {
                    // Without a bound player only the kept and DOWNLOADED reconciliation runs;
                    // playback states are left as they are.
                    final int playlistSize = currentPlaylist.size();
                    for (int i = 0; i < playlistSize && !isCancelled(); i++) {
                        AudioItem track = currentPlaylist.getItem(i);
                        if (track != null) {
                            String trackUri = track.uri;
                            if (activity.audioCacheService.hasItem(trackUri)) {
                                CacheItem item = activity.audioCacheService.getItem(trackUri);
                                if (item.downloaded) {
                                    boolean keepCacheItem = keepUneditedDownloads && activity.isCachedFileExisting(item.fileName);
                                    // continue skips the change flag, so a kept file does not
                                    // trigger a list refresh.
                                    if (keepCacheItem) {
                                        continue;
                                    }
                                    activity.audioCacheService.setKept(trackUri, false);
                                }
                                else {
                                    // Items neither downloaded nor in DOWNLOADED state are left
                                    // alone.
                                    if (item.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    boolean keepCacheItem = keepUneditedDownloads && activity.isCachedFileExisting(item.fileName);
                                    if (keepCacheItem) {
                                        activity.audioCacheService.setKept(trackUri, true);
                                    }
                                    else {
                                        activity.audioCacheService.setState(trackUri, CacheItem.CacheState.NONE);
                                    }
                                }
                                someItemsChanged = true;
                            }
                        }
                    }
				}
            }
			else if (activity.playlist != null) {
				AudioCacheService audioService = activity.audioCacheService;
			}
            // True when any item was updated; onPostExecute uses it to decide whether to redraw
            // the list.
            return someItemsChanged;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Boolean someItemsChanged) {
			// A cancelled task, or one that changed nothing, leaves the list untouched.
			if (!isCancelled() && someItemsChanged) {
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
	 * Views are cached lazily; onStop nulls seekBar and trackTitleView so the next use looks them
	 * up again.
	 */
	private SeekBar seekBar;
	private TextView trackTitleView;
	private TextView currentTimeView;
	private TextView totalTimeView;
	int currentIndex = -1;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Remember which system sound was requested and for which track across the write-settings
	 * screen and the permission dialog; -1 in either means no request is pending, and every
	 * outcome resets both.
	 */
	private int pendingRequestType = -1;
    private int pendingTrackIndex = -1;
    /**
     * Last text passed to setTrackTitle; saved in the bundle and compared with the no-track
     * placeholder to decide whether the title may be replaced.
     */
    private String statusText;

	/**
	 * Read from PodcastPreferences in onStart.
	 */
	private PlayerType playbackMode = PlayerType.STREAM;
	private LocalBroadcastManager broadcastManager;
	private Toast toast = null;

	/**
	 * Initial colors; applyThemeColors replaces accentColor from the toolbar theme when that
	 * attribute resolves, and tintColor is then derived from the accent.
	 */
	private int accentColor = 0xDFFFFFFF;
	private int tintColor = 0xDFFFFFFF;

	/**
	 * serviceBinding is true from bindService until onStop, serviceBound from onServiceConnected;
	 * together they keep onStart and playTrack from binding a second time.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;

    /**
     * The ringtone, notification, alarm and context-share flags are checked both when the context
     * menu is built and when an entry is chosen; shareActionEnabled only decides whether the
     * action bar share item is kept.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean contextShareEnabled = true;
    private boolean shareActionEnabled = true;

	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;

	/**
	 * Next visibility the blinker will apply to the current time view.
	 */
	private boolean blinkVisible = false;
	private final Handler handler = new Handler();
	private int musicControlsColor;
	/**
	 * Display rotation recorded in onCreate.
	 */
	private int lastRotation = -1;

	/**
	 * This screen's playlist; after audioConnection finds a matching queue in the service, this
	 * field points at the service's own object, so changes through either reference act on the
	 * same list.
	 */
	private Playlist playlist;
    /**
     * autoPlayIndex comes from the launch intent and is consumed by whichever of updateAdapter or
     * audioConnection first sees both playlist and service; autoPlayPending asks for track 0
     * instead.
     */
    private int autoPlayIndex = -1;
    private boolean autoPlayPending;
	/**
	 * True when the resource arrays describe a playlist that must be expanded through the manager;
	 * it decides how onCreate loads, whether onRestart refreshes and whether onStop saves.
	 */
	private boolean playlistIsExpandable;

	private AudioService audioService;
	private AudioCacheService audioCacheService;
	private boolean cacheServiceBound;

    /**
     * refreshItem is the action bar refresh entry, null before the menu is built or when refresh
     * is not offered; refreshInProgress records a spinner owed to it; refreshNeeded decides
     * whether the entry is offered at all.
     */
    private MenuItem refreshItem;
	private boolean refreshInProgress;
    private boolean refreshNeeded;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Current cache sync task, cancelled and cleared in onStop.
	 */
	private CacheSyncTask cacheTask;
	/**
	 * Set when a configuration change retains an instance and cleared in the next onPause.
	 */
	private boolean retainingInstance;

	// track info dialog state
	private View trackInfoView;
	/**
	 * Track info dialog content, kept in fields so onPrepareDialog can fill the dialog and
	 * onSaveInstanceState can restore it after recreation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	boolean showingTrackInfo;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched; set before showDialog(DIALOG_UPDATE_TRACK_INFO) and
	 * cleared when the lookup ends or is cancelled.
	 */
	AudioItem pendingInfoItem;
    /**
     * Running info lookup task; the progress dialog's cancel listener and onDestroy cancel it.
     */
    TrackInfoTask infoTask;
    /**
     * volatile, so a write from any thread is visible to isNewHtml on the main thread.
     */
    volatile String lastBadHtml;
	private PendingTask pendingAd;

	// toggles the current time view on and off while playback is paused
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			// Each tick applies blinkVisible and then flips it, so the view alternates between
			// visible and invisible; nothing happens while the view has not been looked up.
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

    /**
     * Polls the service position every 1000 ms; it reposts itself only while isPlaying, so pausing
     * or stopping ends the chain until updatePlaybackControls starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int pos = audioService.getPosition();
                    // A position of -1 means the service has none, and the time shows 0:00.
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    }
                    else {
                        seekBar.setProgress(pos);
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
	 * Collapsing the refresh action view ends the spinner, and clearing the flag drops any
	 * deferred start.
	 */
	private void stopRefreshProgress() {
		if (refreshItem != null) {
			MenuItemCompat.collapseActionView(refreshItem);
		}
		refreshInProgress = false;
	}

	/**
	 * When the menu item exists the spinner starts now; otherwise refreshInProgress is set and
	 * onCreateOptionsMenu starts it once the item is created.
	 */
	private void startRefreshProgress() {
		if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            refreshInProgress = false;
        } else {
            refreshInProgress = true;
        }
	}

	/**
	 * Builds the controls and restores saved dialog and title state, then gets a playlist: built
	 * directly from the resource arrays when it needs no expansion, taken from a manager that is
	 * already running, or requested through loadPlaylist.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Audio604167_activity_title);

		// The music controls are a ViewStub inflated here with the music_controls layout; if
		// inflation yields nothing the stub is hidden.
		ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            // NO_ID lets the inflated view keep the id from its own layout rather than take the
            // stub's.
            musicControls.setInflatedId(View.NO_ID);
            View inflatedView = musicControls.inflate();
            if (inflatedView == null) {
                musicControls.setVisibility(View.GONE);
            }
        }

		// The play and pause buttons are cached for updatePlayPauseButtons; the other controls
		// only need the click listener.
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
		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}

        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }
        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        // recyclerView is dereferenced without null checks here and in several later methods, so
        // the layout must contain R.id.recycler.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

        // The local flag is also true when a lookup was still pending, while the field keeps only
        // whether the info dialog itself was showing.
        boolean showingTrackInfo = false;
		if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(STATE_SHOWING_TRACK_INFO);
            this.showingTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString(STATE_BAD_HTML7);
            pendingInfoItem = (AudioItem) savedInstanceState.getParcelable(STATE_GETTING_TRACK_INFO);
            if (pendingInfoItem != null) {
                showingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString(STATE_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(STATE_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(STATE_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(STATE_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(STATE_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(STATE_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(STATE_TRACK_INFO_SCROLLY, 0);
            statusText = savedInstanceState.getString(STATE_STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshInProgress = savedInstanceState.getBoolean(STATE_ACTION_BAR_REFRESHING);
            refreshNeeded = savedInstanceState.getBoolean(STATE_NEED_REFRESH_ACTION);
            playlistIsExpandable = savedInstanceState.getBoolean(STATE_PLAYLIST_EXPANDABLE);
		}

        Intent intent = getIntent();
        if (intent != null) {
            autoPlayIndex = intent.getIntExtra(EXTRA_AUTOPLAY_TRACK, -1);
            intent.getBooleanExtra(EXTRA_FROM_NOTIFICATION, false);
        }

        autoPlayPending = false;
		if (!Audio604167_PlaylistManager.isRunning(this)) {
			playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio604167_track_types, R.array.Audio604167_track_files);
            if (playlistIsExpandable) {
                refreshNeeded = true;
                // A maximum age of 0 is passed when the info dialog or its lookup is being
                // restored, otherwise 86,400,000 ms (24 hours); for example a rotation during a
                // lookup passes 0.
                long maxAge = !this.showingTrackInfo && !showingTrackInfo ? 86400000L : 0L;
                loadPlaylist(maxAge);
            }
            else {
                // A playlist that needs no expansion is built synchronously from the resource
                // arrays with the stored modes and shown at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio604167/playlist_74";
                Playlist.PlaylistExpander tracksExpander = expander.fromResources(this, R.array.Audio604167_track_files, R.array.Audio604167_track_titles,
                        R.array.Audio604167_track_descriptions, R.array.Audio604167_track_types);
                tracksExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                tracksExpander.shuffleMode = getShuffleMode();
                tracksExpander.repeatMode = getRepeatMode();
                playlist = tracksExpander.build();
                updateAdapter();
            }
		}
        else {
            // The manager is already running, so its current playlist is reused; expandability is
            // recomputed only on a fresh start, since a restored bundle already holds it.
            if (savedInstanceState == null) {
                playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio604167_track_types, R.array.Audio604167_track_files);
                refreshNeeded = playlistIsExpandable;
            }
            playlist = Audio604167_PlaylistManager.getPlaylist();
            if (playlist != null) {
                updateAdapter();
            }
            // An expansion still in progress gets the refresh spinner back.
            if (Audio604167_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
		}

		// Hardware volume keys control the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}

		// -1 asks applyThemeColors to derive the accent from the toolbar theme.
		applyThemeColors(-1);
	}

	/**
	 * Theme callback: -1 for appThemeColor leaves the control bar background as it is, while the
	 * accent is reapplied in every case.
	 */
	@Override
	protected final void applyColors(int appThemeColor, int accentColor) {
		if (appThemeColor != -1) {
			musicControlsColor = appThemeColor;
			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(musicControlsColor);
			}
		}
		applyThemeColors(accentColor);
	}

	/**
	 * Returns "audio_event".
	 */
	private static String eventName() {
		return "Audio".toLowerCase() + "_event";
	}

	@Override
	public void onPause() {
		super.onPause();

		// The scroll position and current index are stored on every pause, so the list reopens at
		// the same row.
		saveScrollPosition();

		retainingInstance = false;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// On return to a stopped activity an expandable playlist is refreshed from the manager's
		// status: EXPANDED starts a new expansion, SAVED a load with a maximum age of 86,400,000
		// ms, and any other status does nothing.
		if (playlistIsExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Audio604167_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}

    /**
     * With themeColor -1 the accent is the toolbar theme's text color; if that theme attribute
     * resolves to 0 the previous accentColor is kept. tintColor is then the theme's secondary text
     * color derived from the accent, or the accent itself when there is no toolbar theme.
     */
    private void applyThemeColors(int themeColor) {
        if (themeColor == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                themeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                accentColor = themeColor;
            }
        }
        else {
            accentColor = themeColor;
        }
        tintColor = accentColor;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            tintColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme), accentColor);
        }

        // Buttons, title and times get the accent; the shuffle and repeat indicators get the tint,
        // which updateShuffleIndicator and updateRepeatIndicator later set per mode.
        ImageView playIcon = (ImageView) findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(accentColor);
        }
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(accentColor);
        }
        ImageView prevIcon = (ImageView) findViewById(R.id.prev);
        if (prevIcon != null) {
            prevIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextIcon = (ImageView) findViewById(R.id.next);
        if (nextIcon != null) {
            nextIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(accentColor);
        }
    }

	/**
	 * Ads are shown only when the shared static policy allows them for the "none" key.
	 */
	@Override
	protected final boolean shouldShowAds() {
		return appGate.isAllowed(this, "none");
	}

	@Override
	public final void refreshAds() {
		super.refreshAds();
		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	protected final void setContentLayout() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected final String getActivityType() {
		return "Audio";
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Set here and cleared again in the next onPause.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Saves the info dialog, lookup and title state that onCreate reads back; the scroll offset is
	 * taken from the live dialog only while it is showing, otherwise no offset is saved and
	 * onCreate falls back to 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
        if (pendingInfoItem != null) {
            outState.putParcelable(STATE_GETTING_TRACK_INFO, pendingInfoItem);
        }
        outState.putString(STATE_BAD_HTML7, lastBadHtml);
		outState.putBoolean(STATE_SHOWING_TRACK_INFO, showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt(STATE_TRACK_INFO_SCROLLY, trackInfoScrollY);
			}
		}
        outState.putString(STATE_TRACK_INFO_TITLE, trackInfoTitle);
		outState.putString(STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
		outState.putString(STATE_TRACK_INFO_ARTIST, trackInfoArtist);
		outState.putString(STATE_TRACK_INFO_YEAR, trackInfoYear);
		outState.putString(STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		outState.putString(STATE_TRACK_INFO_DESCRIPTION, trackInfoDescription);
		outState.putBoolean(STATE_ACTION_BAR_REFRESHING, refreshInProgress);
        outState.putBoolean(STATE_NEED_REFRESH_ACTION, refreshNeeded);
		outState.putBoolean(STATE_PLAYLIST_EXPANDABLE, playlistIsExpandable);
        outState.putString(STATE_STATUS_TEXT, statusText);
	}

	/**
	 * The refresh entry is kept only when refresh is needed; a spinner owed from before the menu
	 * existed starts here.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareActionEnabled) {
            MenuItem shareAction = menu.findItem(R.id.share);
            if (shareAction != null) {
                shareAction.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareAction.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        if (refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshInProgress) {
                startRefreshProgress();
            }
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        // Finishes through the base class's createOptionsMenu with the same inflater.
        return super.createOptionsMenu(inflater, menu);
	}

	/**
	 * Checks the shuffle and repeat radio entries that match the current modes before the menu
	 * opens.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            SubMenu shuffleSubMenu = shuffleMenuItem.getSubMenu();
            if (shuffleSubMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // Any mode other than SEQUENTIAL checks the "on" entry.
                MenuItem shuffleItem = shuffleSubMenu.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (shuffleItem != null) {
                    shuffleItem.setChecked(true);
                }
            }
        }
        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu repeatSubMenu = repeatMenuItem.getSubMenu();
            if (repeatSubMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // OFF and any mode not listed keep the "off" entry.
                int repeatId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        repeatId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem repeatItem = repeatSubMenu.findItem(repeatId);
                if (repeatItem != null) {
                    repeatItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

	/**
	 * Builds the long-press menu for one row; every entry uses the row position as its item id,
	 * and entries appear only for a valid index.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Track info is offered only when the row has an item; otherwise the header falls
                // back to a generic title.
                menu.add(MENU_GROUP_INFO, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
			// Ringtone is offered only on devices with telephony.
			if (ringtoneMenuEnabled && hasCellularPhone()) {
                menu.add(MENU_GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
			if (notificationMenuEnabled) {
                menu.add(MENU_GROUP_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
            }
			if (alarmMenuEnabled) {
                menu.add(MENU_GROUP_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
            }
			if (contextShareEnabled) {
                menu.add(MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
	}

	/**
	 * Dispatches the context actions: the group id picks the action and the item id is the track
	 * position.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int position = item.getItemId();
		// -1 is not a track position, so such items go to the superclass.
		if (position == -1) {
			return super.onContextItemSelected(item);
		}

		int group = item.getGroupId();
		switch (group) {
			case MENU_GROUP_RINGTONE:
                if (ringtoneMenuEnabled) {
                    // When the app may not yet write system settings, the settings screen opens
                    // first and onActivityResult resumes the request with the stored type and
                    // index.
                    if (canWriteSettings()) {
                        setSystemSoundWithPermission(REQUEST_CODE_PERMISSION_RINGTONE, position);
                    } else {
                        requestWriteSettingsPermission(REQUEST_CODE_PERMISSION_RINGTONE, position);
                    }
                }
				break;
			case MENU_GROUP_NOTIFICATION:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        setSystemSoundWithPermission(REQUEST_CODE_PERMISSION_NOTIFICATION_SOUND, position);
                    } else {
                        requestWriteSettingsPermission(REQUEST_CODE_PERMISSION_NOTIFICATION_SOUND, position);
                    }
                }
				break;
			case MENU_GROUP_ALARM:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        setSystemSoundWithPermission(REQUEST_CODE_PERMISSION_ALARM_SOUND, position);
                    } else {
                        requestWriteSettingsPermission(REQUEST_CODE_PERMISSION_ALARM_SOUND, position);
                    }
                }
				break;
			case MENU_GROUP_SHARE:
                if (contextShareEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem ai = playlist.getItem(position);
                        if (ai != null) {
                            // buildNowPlayingText gives the listening-to text for the item; the
                            // label from TrackLabels is used only if that comes back empty.
                            String text = buildNowPlayingText(ai);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, TrackLabels.getLabel(this, currentIndex));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
				break;
            case MENU_GROUP_INFO:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        // Showing the progress dialog triggers onPrepareDialog, which starts the
                        // lookup for pendingInfoItem.
                        pendingInfoItem = audioItem;
                        showDialog(DIALOG_UPDATE_TRACK_INFO);
                    }
                }
                break;
			// Downloads a cacheable, non-live track and plays it afterwards: a PendingIntent
			// carries the PLAY action with the track index, playlist id, manager prefix and title,
			// plus a nested PendingIntent that reloads the playlist file, and is given to the
			// cache service as the autoplay intent.
			case MENU_GROUP_DOWNLOAD_AND_PLAY:
                if (playlist != null) {
                    AudioItem ai = playlist.getItem(position);
                    if (ai != null && ai.isCacheable() && !ai.type.isLiveStream()) {
                        // RequestCodes.next supplies a distinct request code for each
                        // PendingIntent, so separate requests are not merged into one
                        // PendingIntent by the system.
                        int requestCode = RequestCodes.next();
                        Playlist localPlaylist = playlist;
                        String title = ai.title;
                        Intent startServiceIntent = new Intent("net.mivorio.dev528355.app520497.audio.action.PLAY", null, this, AudioService.class);
                        startServiceIntent.putExtra("net.mivorio.dev528355.app520497.extra.TRACK_INDEX", position);
                        startServiceIntent.putExtra("net.mivorio.dev528355.app520497.extra.PLAYER_TYPE", 0);
                        if (localPlaylist != null) {
                            startServiceIntent.putExtra("net.mivorio.dev528355.app520497.extra.PLAYLIST_ID", localPlaylist.id);
                        }
                        startServiceIntent.putExtra("net.mivorio.dev528355.app520497.extra.PLAYLIST_MANAGER_PREFIX", Audio604167_PlaylistManager.getPrefix());
                        if (title != null && !title.isEmpty()) {
                            startServiceIntent.putExtra("net.mivorio.dev528355.app520497.extra.TITLE", title);
                        }
                        Intent playlistLoadIntent = Audio604167_PlaylistManager.getLoadIntent(this, "Audio604167_playlist.json");
                        startServiceIntent.putExtra("net.mivorio.dev528355.app520497.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), playlistLoadIntent, 0));
                        PendingIntent pitd = PendingIntent.getService(this, requestCode, startServiceIntent, 0);
                        if (pitd != null) {
                            // A bound cache service is called directly; otherwise the same request
                            // is sent as a DOWNLOAD action that starts the cache service.
                            if (audioCacheService != null) {
                                audioCacheService.downloadAndPlay(ai.uri, false, true, pitd);
                            } else {
                                Intent serviceIntent = new Intent("net.mivorio.dev528355.app520497.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("net.mivorio.dev528355.app520497.extra.FROM_URI", ai.uri);
                                serviceIntent.putExtra("net.mivorio.dev528355.app520497.extra.AUTOPLAY", true);
                                serviceIntent.putExtra("net.mivorio.dev528355.app520497.extra.AUTOPLAY_INTENT", pitd);
                                startService(serviceIntent);
                            }
                            eventName();
                            getString(R.string.Audio604167_activity_title);
                            Analytics.logEvent("Audio", "Play", "Audio604167");
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
			// Download only; the unbound path sends AUTOPLAY false instead of calling
			// startDownload.
			case MENU_GROUP_DOWNLOAD:
				if (playlist != null) {
                    AudioItem ai = playlist.getItem(position);
                    if (ai != null && ai.isCacheable() && !ai.type.isLiveStream()) {
                        if (audioCacheService == null) {
                            Intent serviceIntent = new Intent("net.mivorio.dev528355.app520497.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("net.mivorio.dev528355.app520497.extra.FROM_URI", ai.uri);
                            serviceIntent.putExtra("net.mivorio.dev528355.app520497.extra.AUTOPLAY", false);
                            startService(serviceIntent);
                        }
                        else {
                            audioCacheService.startDownload(ai.uri);
                        }
                    }
                }
				break;
			// Cancelling needs a bound cache service; without one nothing happens.
			case MENU_GROUP_CANCEL_DOWNLOAD:
                if (playlist != null && audioCacheService != null) {
                    AudioItem ai = playlist.getItem(position);
                    if (ai != null) {
                        audioCacheService.cancelDownload(ai.uri);
                    }
                }
                break;
			// Both start actions play the track through playTrack.
			case MENU_GROUP_START_STREAM:
            case MENU_GROUP_START_DOWNLOAD: {
				playTrack(position);
				eventName();
                getString(R.string.Audio604167_activity_title);
				Analytics.logEvent("Audio", "Play", "Audio604167");
                break;
            }
            // Pause and stop act only when the service holds this playlist and the row is its
            // current track; autoplay is turned off before the intent is sent.
            case MENU_GROUP_PAUSE: {
                if (audioService != null && playlist != null
                        && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                    Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                break;
            }
            case MENU_GROUP_STOP: {
                if (audioService != null && playlist != null
                        && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                break;
            }
            // Reset rewinds the current track with seekTo(0) and clears its saved progress in the
            // cache; for any other track only the saved progress is cleared, which needs the cache
            // service.
            case MENU_GROUP_RESET: {
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(position), 0);
                        }
                        changed = true;
                    }
                    else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(position), 0);
                        changed = true;
                    }
                    // The list is redrawn only if something was reset.
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
				break;
            }
            // Deletion goes through the bound cache service, or starts it with a DELETE action
            // when it is not bound.
            case MENU_GROUP_DELETE_DOWNLOAD: {
                if (playlist != null) {
                    AudioItem ai = playlist.getItem(position);
                    if (ai != null) {
                        if (audioCacheService == null) {
                            Intent serviceIntent = new Intent("net.mivorio.dev528355.app520497.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("net.mivorio.dev528355.app520497.extra.FROM_URI", ai.uri);
                            startService(serviceIntent);
                        } else {
                            audioCacheService.deleteDownload(ai.uri);
                        }
                    }
                }
				break;
            }
            default:
                return super.onContextItemSelected(item);
		}

		// Every handled group reports the item as consumed.
		return true;
	}

	@Override
	public final String[] getActivityClasses() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected final String getActivityTitle() {
		return getString(R.string.Audio604167_activity_title);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
    public void onBackPressed() {
		super.onBackPressed();
    }

	/**
	 * The pending info lookup is cancelled and dropped, the service reference released and the
	 * blinker stopped before the superclass tears down the activity.
	 */
	@Override
	public void onDestroy() {
		if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingInfoItem = null;
        audioService = null;
		blinker.stop();
		super.onDestroy();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Returning from the write-settings screen: if writing is now allowed, the pending request
		// continues to the storage permission step; otherwise it is dropped.
		if (requestCode == REQUEST_CODE_PERMISSION_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				if (pendingRequestType != -1 && pendingTrackIndex != -1) {
					setSystemSoundWithPermission(pendingRequestType, pendingTrackIndex);
				}
			} else {
				pendingRequestType = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Binds both services and registers the three local receivers each time the activity becomes
	 * visible.
	 */
	@Override
	public void onStart() {
		super.onStart();

		playbackMode = PodcastPreferences.getPlayerType(this);

		// serviceBinding stops a second bindService while the first connection is pending; onStop
		// resets both flags
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent startServiceIntent = new Intent("net.mivorio.dev528355.app520497.audio.action.START", null, this, AudioService.class);
			startServiceIntent.putExtra("net.mivorio.dev528355.app520497.extra.PLAYER_TYPE", 0);
			bindService(startServiceIntent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		// The flag is set straight away rather than on connection, so onStop unbinds even if the
		// connection has not completed.
		if (!cacheServiceBound) {
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
			cacheServiceBound = true;
		}

		// Each receiver is created and registered only while its field is null, and onStop nulls
		// it after unregistering, so a receiver is not registered twice.
		if (audioServiceReceiver == null) {
			IntentFilter audioServiceFilter = new IntentFilter("net.mivorio.dev528355.app520497.broadcast.STATE_CHANGED");
			audioServiceFilter.addAction("net.mivorio.dev528355.app520497.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioServiceFilter.addAction("net.mivorio.dev528355.app520497.broadcast.POSITION_CHANGED");
			audioServiceFilter.addAction("net.mivorio.dev528355.app520497.broadcast.TRACK_CHANGED");
			audioServiceFilter.addAction("net.mivorio.dev528355.app520497.broadcast.ERROR");
			audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, audioServiceFilter);
			}
		}
		if (setRingtoneReceiver == null) {
			IntentFilter setRingtoneFilter = new IntentFilter("net.mivorio.dev528355.app520497.SetRingtoneService.RINGTONE_SET");
			setRingtoneFilter.addAction("net.mivorio.dev528355.app520497.SetRingtoneService.ERROR");
			setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				broadcastManager.registerReceiver(setRingtoneReceiver, setRingtoneFilter);
			}
		}
		if (playlistManagerReceiver == null) {
			IntentFilter playlistManagerFilter = new IntentFilter("net.mivorio.dev528355.app520497.Audio604167.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistManagerFilter.addAction("net.mivorio.dev528355.app520497.Audio604167.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistManagerFilter.addAction("net.mivorio.dev528355.app520497.Audio604167.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistManagerFilter.addAction("net.mivorio.dev528355.app520497.Audio604167.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistManagerFilter.addAction("net.mivorio.dev528355.app520497.Audio604167.PlaylistManager.broadcast.ERROR");
			playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				broadcastManager.registerReceiver(playlistManagerReceiver, playlistManagerFilter);
			}
		}

		// Uses whatever service reference is held now; audioConnection calls it again once binding
		// completes.
		updatePlaybackControls();
	}

	/**
	 * Saves an expandable playlist unless a save is already running, then cancels the sync task,
	 * unbinds both services, unregisters the receivers and drops cached views.
	 */
	@Override
	public void onStop() {
		super.onStop();
		if (playlistIsExpandable && !Audio604167_PlaylistManager.isSaving(this)) {
            savePlaylist();
		}

		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		if (cacheServiceBound) {
			unbindService(cacheConnection);
			cacheServiceBound = false;
		}

		// Unbinds even while the bind is still pending, since bindService was called either way.
		if (serviceBinding || serviceBound) {
			unbindService(audioConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		// Forces the next use to look the views up again.
		trackTitleView = null;
		seekBar = null;

		stopRefreshProgress();
	}

	/**
	 * Handles action bar and overflow items; anything not consumed here falls through to the
	 * superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
		int key = item.getItemId();
        Intent intent;
		// Refresh saves the scroll position first, since the expanded list arrives later and
		// updateAdapter restores it.
		if (key == R.id.refresh) {
			saveScrollPosition();
			expandPlaylist();
			eventName();
            getString(R.string.Audio604167_activity_title);
			Analytics.logEvent("Audio", "Refresh", "Audio604167");
            result = true;
		}
        else if (key == R.id.goto_current_track) {
			// This entry only shows a toast.
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            result = true;
        }
        else if (key == R.id.shuffle_mode_on) {
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        }
        else if (key == R.id.shuffle_mode_off) {
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        }
        else if (key == R.id.repeat_mode_all) {
            // Repeat entries need a playlist; without one they are not consumed.
            if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                result = true;
            }
        }
        else if (key == R.id.repeat_mode_single) {
            if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                result = true;
            }
        }
        else if (key == R.id.repeat_mode_off) {
            if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
                result = true;
            }
        }
        else if (key == R.id.share) {
            // Share text prefers the service's now-playing text and the current item's URL when
            // the service is prepared, otherwise the playlist's current item, and if both give
            // nothing the label for currentIndex.
            String text = "";
            if (audioService != null && audioService.isPrepared()) {
                String statusText = audioService.getNowPlayingText();
                if (statusText != null && statusText.length() > 0 && !statusText.equals(getString(R.string.no_track))) {
                    text = getString(R.string.listening_to, statusText);
                }
                AudioItem audioItem = audioService.getCurrentItem();
                if (audioItem != null && audioItem.hasUrl()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += audioItem.uri;
                }
            }
            else if (playlist != null && playlist.getCurrentIndex() != -1) {
                text = buildNowPlayingText(playlist.getCurrentItem());
            }
            if (text.length() == 0) {
                text = getString(R.string.listening_to, TrackLabels.getLabel(this, currentIndex));
            }
            intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, text);
            startActivity(intent);
            result = true;
        }
        else if (key == R.id.stop) {
            if (audioService != null) {
                intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
            result = true;
        }
		return result || super.onOptionsItemSelected(item);
	}

	/**
	 * Handles the control bar buttons by view id.
	 */
	@Override
	public void onClick(View v) {
		if (v == null) {
			return;
		}
        Intent intent;
        String text;
        switch (v.getId()) {
            case R.id.play:
                if (audioService != null) {
                    // The service gets this screen's playlist first, then a PLAY intent for its
                    // current index, or index 0 when there is no playlist.
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("net.mivorio.dev528355.app520497.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("net.mivorio.dev528355.app520497.extra.PLAYER_TYPE", 0);
                    startService(intent);
				    eventName();
                    getString(R.string.Audio604167_activity_title);
                    Analytics.logEvent("Audio", "Play", "Audio604167");
                }
                break;
            case R.id.pause:
                if (audioService != null) {
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.prev:
                // When the service holds this playlist it moves to the previous track itself;
                // otherwise only the local playlist's cursor moves and the list is redrawn. Next
                // works the same way.
                if (isCurrentPlaylistPlaying()) {
                    intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else {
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
                break;
            case R.id.next:
                if (isCurrentPlaylistPlaying()) {
                    intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else {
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
                break;
            // Toggles between sequential and shuffled order and confirms the new mode with a
            // toast.
            case R.id.indicator_shuffle:
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    text = getString(R.string.audio_shuffle_is_on);
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, text);
                } else {
                    text = getString(R.string.audio_shuffle_is_off);
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, text);
                }
                break;
            case R.id.indicator_repeat:
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
                switch (repeatMode) {
                    case OFF:
                        text = getString(R.string.repeating_current_song);
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, text);
                        break;
                    case ONE_TRACK:
                        text = getString(R.string.repeating_all_songs);
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, text);
                        break;
					case ALL_TRACKS:
                        text = getString(R.string.repeat_is_off);
                        setRepeatMode(Playlist.RepeatMode.OFF, text);
                        break;
                    default:
                        break;
                }
                break;
        }
	}

	/**
	 * Creates the adapter on first use or gives the existing one the current playlist, restores
	 * the scroll position, then handles any pending autoplay.
	 */
	private void updateAdapter() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio604167));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		restoreScrollPosition();

        if (playlist != null && audioService != null) {
            // The autoplay index is consumed once; it plays only if the service is stopped or
            // paused on another playlist. For example, with the service paused on this same
            // playlist the index is dropped and playback stays paused.
            if (autoPlayIndex >= 0) {
                boolean serviceHasThisPlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !serviceHasThisPlaylist)) {
                    playTrack(autoPlayIndex);
                }
                autoPlayIndex = -1;
            }
            else {
                // Nothing more to do unless autoplay of the first track was requested.
                if (!autoPlayPending) {
                    return;
                }
                boolean serviceHasThisPlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !serviceHasThisPlaylist)) {
                    playTrack(0);
                }
            }
            // Reached only when a playlist and a service both exist; without them the pending
            // request waits for audioConnection.
            autoPlayPending = false;
        }
	}

	// hands the given playlist to the service, carrying over the service's current track when both playlists match
	private void syncServicePlaylist(Playlist newPlaylist) {
		// does nothing without a bound service or a new list; retryCount is reset only when the
		// list is actually handed over below
		if (audioService != null && newPlaylist != null) {
			// The service's own queue decides whether its current track carries over to the new
			// list.
			Playlist serviceQueue = audioService.getPlaylist();
			if (serviceQueue != null) {
				// When the service queue equals the activity's current playlist, the new list's
				// index is left as is and only the player state is copied below.
				if (!serviceQueue.isEqualTo(playlist)) {
					// A service queue that matches neither list belongs to another playlist; it is
					// left untouched and nothing is handed over.
					if (!serviceQueue.matches(newPlaylist)) {
						return;
					}
					// The queue's index is trusted only if it still points at the service's
					// current item; otherwise the item is searched in the new list with indexOf,
					// then by uri. For example, if the current item now sits at 3 in the new list,
					// 3 becomes the new index.
					int serviceCurrentTrackIndex = serviceQueue.getCurrentIndex();
					if (serviceCurrentTrackIndex == -1 || !AudioItem.areSame(serviceQueue.getItem(serviceCurrentTrackIndex), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							serviceCurrentTrackIndex = newPlaylist.indexOf(currentItem);
							if (serviceCurrentTrackIndex == -1) {
								serviceCurrentTrackIndex = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							serviceCurrentTrackIndex = -1;
						}
					}
					// -1 or any out-of-range index leaves the new list's own current index.
					if (newPlaylist.isValidIndex(serviceCurrentTrackIndex)) {
						newPlaylist.setCurrentIndex(serviceCurrentTrackIndex);
					}
				}
				// The new list takes on the player's current state.
				newPlaylist.playerState = audioService.getState();
			}
			// Reached when the service had no queue, when its queue equalled the old list, or when
			// it matched the new one; the list is handed over and the retry count reset.
			audioService.setPlaylist(newPlaylist);
			audioService.retryCount = 0;
		}
	}

	private SharedPreferences getPlayerPreferences() {
		return getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
	}

	/**
	 * Defaults to SEQUENTIAL when nothing is stored, so the result is null only when the
	 * preferences object itself is null.
	 */
	private Playlist.ShuffleMode getStoredShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences prefs = getPlayerPreferences();
		if (prefs != null) {
			shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString(PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		return shuffleMode;
	}

	/**
	 * Stored preference first; the playlist, then the service, then SEQUENTIAL are used only if no
	 * stored value could be read.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = getStoredShuffleMode();
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			}
			else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			}
			else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	private Playlist.RepeatMode getStoredRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences prefs = getPlayerPreferences();
		if (prefs != null) {
			repeatMode = Playlist.RepeatMode.valueOf(prefs.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
		}
		return repeatMode;
	}

	/**
	 * Same order as getShuffleMode: stored value, playlist, service, then OFF.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = getStoredRepeatMode();
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			}
			else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			}
			else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	/**
	 * Reads the activity-scoped preferences; with nothing stored the list scrolls to row 0.
	 */
	private void restoreScrollPosition() {
		SharedPreferences settings = getPreferences(MODE_PRIVATE);
		if (settings != null) {
			int lastIndex = settings.getInt(STATE_SCROLL_POSITION, 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(lastIndex);
			}
		}
	}

	/**
	 * Stores the first fully visible row, with -1 (no fully visible row) stored as 0, together
	 * with the playlist's player state and current index; commit writes synchronously.
	 */
	private void saveScrollPosition() {
        if (layoutManager != null) {
            int visiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (visiblePosition == -1) {
				visiblePosition = 0;
			}
			SharedPreferences settings = getPreferences(MODE_PRIVATE);
			if (settings != null) {
				SharedPreferences.Editor editor = settings.edit();
				if (editor != null) {
					editor.putInt(STATE_SCROLL_POSITION, visiblePosition);
					if (playlist != null) {
						editor.putString(STATE_PLAYER, playlist.playerState.name());
						editor.putInt(STATE_CURRENT_TRACK, playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Looks the seek bar up again on each call and updates nothing without it; the controls are
	 * enabled only while the service holds this playlist.
	 */
	private void updatePlaybackControls() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isCurrentPlaylistPlaying()) {
				seekBar.setEnabled(true);
				if (audioService.isPrepared()) {
					// The seek bar range is the track duration, so POSITION_CHANGED values and
					// user drags share its units.
					seekBar.setMax(audioService.getDuration());
                    // The service's now-playing text replaces the title only when no title view or
                    // status exists yet or the title shows the placeholder, so an error message
                    // already shown stays.
                    if (trackTitleView == null || statusText == null ||  statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
					int pos = audioService.getPosition();
					if (pos != -1) {
						seekBar.setProgress(pos);
						setCurrentTimeText(TimeFormatter.format(pos));
					}
					else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					// A duration of -1 is shown as 0:00.
					int total = audioService.getDuration();
					if (total != -1) {
						setTotalTimeText(TimeFormatter.format(total));
					}
					else {
						setTotalTimeText("0:00");
					}
					// Polling starts only while playing; progressUpdater then keeps itself going.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else {
					seekBar.setProgress(0);
				}
				// A fresh listener is set on every call.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						// Only drags by the user seek, and only while the service still holds this
						// playlist; the time text follows the thumb either way.
						if (fromUser && audioService != null) {
                            if (isCurrentPlaylistPlaying()) {
                                audioService.seekTo(progress);
                            }
							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}
				});
				updatePlayPauseButtons(audioService.isPlaying());
			}
			else {
				// No matching session: everything resets to zero, the title shows the placeholder,
				// blinking stops and the list is redrawn.
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
			}
		}
	}

	private void updatePlayPauseButtons(boolean playing) {
		// Pause appears only when playing and the service holds this playlist; for example playing
		// true while the service plays another list still shows play.
		boolean showPause = playing && isCurrentPlaylistPlaying();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Records the request, then makes sure storage write permission is granted; with permission
	 * the sound is set at once and the request cleared, otherwise the result arrives in
	 * onRequestPermissionsResult under the same request code.
	 */
	private void setSystemSoundWithPermission(int requestType, final int index) {
        pendingRequestType = requestType;
        pendingTrackIndex = index;
		if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When the system says a rationale should be shown, a confirmation dialog explains the
            // need before the permission is requested.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The same listener serves both buttons; default falls through to
                                // the negative case, so any button other than positive drops the
                                // request.
                                switch (which) {
                                    default:
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingRequestType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio604167.this,
                                                new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                pendingRequestType);
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            // Dismissing the dialog without a button also drops the request.
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                );
            }
			else {
                // request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        requestType);
            }
		}
		else {
            // The request type maps to the RingtoneManager type; other values set nothing.
            switch (requestType) {
                case REQUEST_CODE_PERMISSION_RINGTONE:
                    setSystemSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_CODE_PERMISSION_NOTIFICATION_SOUND:
                    setSystemSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_CODE_PERMISSION_ALARM_SOUND:
                    setSystemSound(index, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestType = -1;
            pendingTrackIndex = -1;
		}
	}

	/**
	 * Builds the share text: "title (artist, album, year)" with only the parts present, then the
	 * URL if the item has one, all wrapped in the listening_to string. For example title "Song"
	 * and artist "Band" with no album or year give "Song (Band)"; without a title only the uri is
	 * used.
	 */
	private String buildNowPlayingText(AudioItem item) {
		StringBuilder infoString = new StringBuilder();
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean haveArtist = (artist != null && artist.length() > 0);
				boolean haveAlbum = (album != null && album.length() > 0);
				boolean haveYear = (year != null && year.length() > 0);
				// The parenthesis is added only when at least one of artist, album or year is
				// present.
				if (haveArtist || haveAlbum || haveYear) {
					infoString.append(title).append(" (");
					if (haveArtist) {
						infoString.append(artist);
						if (haveAlbum) {
							infoString.append(", ").append(album);
						}
						if (haveYear) {
							infoString.append(", ").append(year);
						}
					}
					else if (haveAlbum) {
						infoString.append(album);
						if (haveYear) {
							infoString.append(", ").append(year);
						}
					}
					else if (haveYear) {
						infoString.append(year);
					}
					infoString.append(")");
				}
				else {
					infoString.append(title);
				}
				if (item.hasUrl()) {
					if (infoString.length() > 0) {
						infoString.append(" ");
					}
					infoString.append(item.uri);
				}
			}
			else {
				String uri = item.uri;
				if (uri != null && uri.length() > 0) {
					infoString.append(item.uri);
				}
			}
		}
        // A null item, or one with neither title nor uri, still yields the listening_to string
        // with an empty argument.
        return getString(R.string.listening_to, infoString.toString());
	}

	/**
	 * True whenever the service holds a playlist that matches this one, whether it is playing,
	 * paused or stopped.
	 */
	private boolean isCurrentPlaylistPlaying() {
        return (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()));
    }

	/**
	 * False without a bound cache service or with a null or empty name; otherwise checks for the
	 * file at the cache service's path.
	 */
	private boolean isCachedFileExisting(String fileName) {
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(audioCacheService.getCachePath(fileName)).exists();
	}

	/**
	 * Asks the manager service to load the playlist file, passing maxAgeMillis as the maximum age;
	 * the outcome comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent startServiceIntent = new Intent("net.mivorio.dev528355.app520497.Audio604167.PlaylistManager.action.LOAD", null, this, Audio604167_PlaylistManager.class);
		startServiceIntent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.FILENAME", "Audio604167_playlist.json");
        startServiceIntent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(startServiceIntent);
	}

	/**
	 * The manager takes the playlist from its static slot, so it is set before the SAVE intent is
	 * started.
	 */
	private void savePlaylist() {
		Intent startServiceIntent = new Intent("net.mivorio.dev528355.app520497.Audio604167.PlaylistManager.action.SAVE", null, this, Audio604167_PlaylistManager.class);
		startServiceIntent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.FILENAME", "Audio604167_playlist.json");
        Audio604167_PlaylistManager.setPlaylist(playlist);
        startService(startServiceIntent);
	}

    /**
     * Shows an OK/Cancel dialog; both buttons go to okListener, which tells them apart by the
     * which argument, and cancelListener handles back presses or outside taps.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener okListener, DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, okListener)
                .setNegativeButton(android.R.string.cancel, okListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
	}

    /**
     * Stores the request, then asks the user to confirm before opening the system screen where
     * this app can be allowed to modify settings; the answer returns in onActivityResult.
     */
    private void requestWriteSettingsPermission(final int requestType, final int trackIndex) {
        pendingRequestType = requestType;
        pendingTrackIndex = trackIndex;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							default:
							case DialogInterface.BUTTON_NEGATIVE:
								pendingRequestType = -1;
								pendingTrackIndex = -1;
								break;
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:net.mivorio.dev528355.app520497"));
								startActivityForResult(intent, REQUEST_CODE_PERMISSION_WRITE_SETTINGS);
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
			@Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestType = -1;
                pendingTrackIndex = -1;
			}
		}
		);
	}

    /**
     * Validates in order: external storage mounted, playlist present, valid index, not a live
     * stream, and ringtones only with telephony; each failure shows a toast and stops. The item,
     * the playlist folder and the sound type then go to SetRingtoneService.
     */
    private void setSystemSound(int trackIndex, int type) {
		if (!isExternalStorageMounted()) {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }

		if (playlist == null) {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
        }
        AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;

        if (item == null) {
			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			return;
        }

        if (item.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }

        if (!hasCellularPhone() && type == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
		}

        Intent startServiceIntent = new Intent(this, SetRingtoneService.class);
        startServiceIntent.putExtra("net.mivorio.dev528355.app520497.SetRingtoneService.AUDIO_ITEM", item);
        startServiceIntent.putExtra("net.mivorio.dev528355.app520497.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        startServiceIntent.putExtra("net.mivorio.dev528355.app520497.SetRingtoneService.RINGTONE_TYPE", type);
        startService(startServiceIntent);
    }

	/**
	 * True only when external storage is mounted with read and write access.
	 */
	private static boolean isExternalStorageMounted() {
		String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state);
	}

	/**
	 * Leaves the time visible, since the blinker may stop while it is hidden; does nothing until
	 * the time view has been looked up.
	 */
	private void stopBlinking() {
		if (blinker != null && currentTimeView != null) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Accepts only the three RingtoneManager types used by setSystemSound and throws for any
	 * other.
	 */
	private String getSoundTypeName(int type) {
		int resId;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
		}
		return getString(resId);
	}

    /**
     * Time views are looked up on first use, so calls before the views exist simply do nothing.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

	private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
	}

	/**
	 * statusText is updated even when the view cannot be found, so the saved state still holds the
	 * latest text.
	 */
	private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

    /**
     * Before Android M no special permission is needed to write system settings.
     */
    private boolean canWriteSettings() {
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.M
				|| Settings.System.canWrite(this);
    }

	/**
	 * A missing telephony service is treated as a phone; only PHONE_TYPE_NONE counts as no phone.
	 */
	private boolean hasCellularPhone() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null
				|| telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Fills the info dialog from the trackInfo fields, or starts the lookup when the progress
	 * dialog is shown.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO: {
                // Each optional section (artist, album, year, stream info, description) shows its
                // heading, divider and text only when the value is non-empty; otherwise all three
                // are hidden.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        // A null or empty title shows the no-title text.
                        titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                                ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }
                    View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeadingView != null) {
                            artistHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (artistLineView != null) {
                            artistLineView.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeadingView != null) {
                            artistHeadingView.setVisibility(View.GONE);
                        }
                        if (artistLineView != null) {
                            artistLineView.setVisibility(View.GONE);
                        }
                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }
                    View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                    View albumLineView = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeadingView != null) {
                            albumHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (albumLineView != null) {
                            albumLineView.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeadingView != null) {
                            albumHeadingView.setVisibility(View.GONE);
                        }
                        if (albumLineView != null) {
                            albumLineView.setVisibility(View.GONE);
                        }
                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }
                    View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                    View yearLineView = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeadingView != null) {
                            yearHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (yearLineView != null) {
                            yearLineView.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeadingView != null) {
                            yearHeadingView.setVisibility(View.GONE);
                        }
                        if (yearLineView != null) {
                            yearLineView.setVisibility(View.GONE);
                        }
                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }
                    View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeadingView != null) {
                            shoutcastHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLineView != null) {
                            shoutcastLineView.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeadingView != null) {
                            shoutcastHeadingView.setVisibility(View.GONE);
                        }
                        if (shoutcastLineView != null) {
                            shoutcastLineView.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }
                    View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeadingView != null) {
                            descriptionHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLineView != null) {
                            descriptionLineView.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            // The saved scroll offset is applied in a posted runnable so the
                            // scroll view has laid out its new content first.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeadingView != null) {
                            descriptionHeadingView.setVisibility(View.GONE);
                        }
                        if (descriptionLineView != null) {
                            descriptionLineView.setVisibility(View.GONE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }
            // Starts the info lookup for pendingInfoItem each time the progress dialog is shown;
            // results reach this activity through the listener objects created here.
            case DIALOG_UPDATE_TRACK_INFO: {
                AudioItem ai = pendingInfoItem;
                if (ai != null) {
                    final AudioItem item = ai;
                    // Live streams are queried with StreamInfoTask unless their uri equals
                    // lastBadHtml, in which case the dialog opens with an empty result and no task
                    // runs.
                    if (ai.type.isLiveStream()) {
                        if (isNewHtml(ai.uri)) {
                            this.pendingInfoItem = ai;
                            StreamInfoTask.ResultListener resultListener = new Audio604167_TrackInfoResultListener(this, item);
                            StreamInfoTask streamTask = new StreamInfoTask(resultListener);
                            infoTask = streamTask;
                            streamTask.execute(new String[] { ai.uri });
                        } else {
                            showTrackInfo(ai, LoadResult.empty());
                        }
                    } else {
                        this.pendingInfoItem = ai;
                        TrackInfoListener resultListener = new Audio604167_TrackInfoLoadedListener(this, item);
                        // Assets are opened from the playlist folder, if any, joined with the item
                        // uri; for example folder "audio" and uri "a.mp3" give "audio/a.mp3".
                        if (item.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(resultListener);
                            infoTask = assetTask;
                            try {
                                String assetFolder = playlist != null ? playlist.folder : null;
                                String path = item.uri;
                                if (assetFolder != null && !"".equals(assetFolder)) {
                                    path = assetFolder + "/" + path;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(path);
                                assetTask.execute(new AssetFileDescriptor[] { afd });
                            } catch (IOException e) {
                                // openFd throws an IOException for a missing or compressed asset;
                                // the lookup then ends and the dialog opens with only the item's
                                // own fields.
                                e.printStackTrace();
                                infoTask = null;
                                pendingInfoItem = null;
                                if (handler != null) {
                                    // Posted so the progress dialog is removed after showDialog
                                    // has finished with it.
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_UPDATE_TRACK_INFO);
                                            showTrackInfo(item, LoadResult.empty());
                                        }
                                    });
                                }
                            }
                        } else {
                            // Any other track is looked up remotely by its uri.
                            RemoteInfoTask remoteTask = new RemoteInfoTask(resultListener);
                            infoTask = remoteTask;
                            remoteTask.execute(new String[] { item.uri });
                        }
                    }
                } else if (handler != null) {
                    // Without an item there is nothing to look up, so the progress dialog is
                    // removed on a later pass of the message loop.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_UPDATE_TRACK_INFO);
                        }
                    });
                }
                break;
            }
            default:
                break;
        }
    }

    /** the lookup is over: no task runs and no item waits for its info */
    void clearTrackInfoState() {
        this.infoTask = null;
        this.pendingInfoItem = null;
    }

    /** new info opens at the top of the dialog */
    void resetTrackInfoScroll() {
        trackInfoScrollY = 0;
    }

    /** the info dialog is built afresh for the new values */
    void prepareTrackInfoDialog() {
        removeDialog(DIALOG_TRACK_INFO);
    }

    /**
     * Ends the lookup and fills the dialog fields; the work is posted to the handler, which was
     * created on the main thread, so callers on other threads can use this method.
     */
    void showTrackInfo(final AudioItem item, final LoadResult result) {
        this.infoTask = null;
        this.pendingInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_UPDATE_TRACK_INFO);
                    String shoutcastInfo = "";
                    // A real stream result puts the song title under the item title after two line
                    // separators and builds the stream block of online status, current and unique
                    // listeners, peak, maximum and bitrate; the empty result gives just the item
                    // title.
                    if (result != null && result != LoadResult.empty()) {
                        String newLine = System.getProperty("line.separator");
                        if (result.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + newLine + newLine + result.getSongTitle();
                        }
                        else {
                            trackInfoTitle = item.title;
                        }
                        // online 0 reads as offline, any other value as online.
                        shoutcastInfo = getString((result.online == 0) ? R.string.metadata_status_offline : R.string.metadata_status_online) + newLine +
                                getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + newLine +
                                getString(R.string.metadata_peak_listeners, result.peakListeners) + newLine +
                                getString(R.string.metadata_max_listeners, result.maxListeners) + newLine +
                                getString(R.string.metadata_bitrate, result.bitrate);
                    }
                    else {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = shoutcastInfo;
                    // Artist, album and year are always cleared here, so those sections stay
                    // hidden; the description comes from the item.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // New info opens scrolled to the top.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Row tap; negative positions are ignored, others play that track.
     */
    @Override
    public final void onItemClick(int index) {
        if (index < 0) {
            return;
        }
        playTrack(index);
        eventName();
        getString(R.string.Audio604167_activity_title);
        Analytics.logEvent("Audio", "Play", "Audio604167");
    }

    /**
     * Creates the two info dialogs; the activity keeps a created dialog until removeDialog, which
     * is why the lookup paths remove them so they are rebuilt.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                // The inflated view is kept so onPrepareDialog and onSaveInstanceState can reach
                // its fields and scroll view.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // OK and cancel both mark the info dialog as closed, so it is not
                                // restored after recreation.
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;
            case DIALOG_UPDATE_TRACK_INFO:
                ProgressDialog loadingDialog = new ProgressDialog(this);
                dialog = loadingDialog;
                loadingDialog.setMessage(getString(R.string.getting_track_info));
                loadingDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the task and clears the lookup; with no
                // task running the dialog is just dismissed.
                loadingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingInfoItem = null;
                            removeDialog(DIALOG_UPDATE_TRACK_INFO);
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
     * Compares the given string, an item uri at every call here, with lastBadHtml; null counts as
     * not new.
     */
    private boolean isNewHtml(String html) {
        return (html != null && !html.equals(lastBadHtml));
    }

    /**
     * requestCode is the pending request type passed by setSystemSoundWithPermission; the sound is
     * set only when the first permission was granted, and the pending request is cleared in every
     * case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] grantPermissions, int[] grantResults) {

        switch (requestCode) {
            case REQUEST_CODE_PERMISSION_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSystemSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_CODE_PERMISSION_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSystemSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_CODE_PERMISSION_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSystemSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, grantPermissions, grantResults);
                break;
        }
        pendingRequestType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Makes the track current, then starts it only if the adapter has an item at that index and
     * the service reference is set.
     */
    private void playTrack(int trackIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}
		PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem selectedItem = (playlistAdapter != null) ? (AudioItem) playlistAdapter.getItem(trackIndex) : null;
		if (selectedItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.retryCount = 0;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("net.mivorio.dev528355.app520497.extra.TRACK_INDEX", trackIndex);
			startService(intent);
			// Forces the title view to be looked up again by the next setTrackTitle.
			trackTitleView = null;
			// If the service is not bound the intent is also used to bind, and audioConnection
			// refreshes the controls; otherwise they refresh now.
			if (!serviceBound) {
				serviceBinding = true;
				bindService(intent, audioConnection, BIND_AUTO_CREATE);
			} else {
                updatePlaybackControls();
            }
		}
	}

    /**
     * Seeds the manager with a playlist built with this id, automatic expansion and the current
     * modes, then asks it to expand from the resource arrays and save the result;
     * PLAYLIST_EXPANDED or an ERROR broadcast reports back.
     */
    private void expandPlaylist() {
		Intent startServiceIntent = new Intent("net.mivorio.dev528355.app520497.Audio604167.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio604167_PlaylistManager.class);
		Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
		playlistExpander.id = "Audio604167/playlist_74";
		playlistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		playlistExpander.shuffleMode = getShuffleMode();
		playlistExpander.repeatMode = getRepeatMode();
        Audio604167_PlaylistManager.setPlaylist(playlistExpander.build());
		startServiceIntent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.FILES_RES_ID", R.array.Audio604167_track_files);
		startServiceIntent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio604167_track_titles);
		startServiceIntent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio604167_track_descriptions);
		startServiceIntent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio604167_track_types);
		startServiceIntent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.FILENAME", "Audio604167_playlist.json");
        startServiceIntent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(startServiceIntent);
        // The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
        startRefreshProgress();
	}

    /**
     * SEQUENTIAL uses the tint color, SHUFFLE the accent color; any other value resets to the
     * plain icon with the tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            int color;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = tintColor;
                    break;
                case SHUFFLE:
                    color = accentColor;
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * OFF uses the plain repeat icon with the tint; ONE_TRACK the repeat-one icon and ALL_TRACKS
     * the plain icon, both ending with the accent.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            int color;
            switch (repeatMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = tintColor;
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = accentColor;
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = accentColor;
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Reorders the local list when shuffling and updates the service's list too; the mode is
     * persisted in PREFS_NAME, which getShuffleMode reads first.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            // The service's list is shuffled only when it does not already have the same order as
            // the freshly shuffled local one, so it is not reordered twice.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.hasSameOrder(playlist))) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE, shuffleMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Applies the repeat mode to the service, the local playlist and the indicator, and persists
     * it in PREFS_NAME.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * One Toast is created lazily and reused, so a new message replaces the text of the same
     * toast.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

	/**
	 * On connection the cache service is told which shared and per-activity cache files to use,
	 * then a new CacheSyncTask reconciles its states with the playlist.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName cn, IBinder service) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheServiceBound = true;
            // Set before the sync task starts, since the task queries items from the service.
            audioCacheService.setSharedCacheFile("audio_cache.dat");
            audioCacheService.setActivityCacheFile("Audio604167_cache.dat");
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Audio604167.this;
            cacheTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName cn) {
			// Only the bound flag and pendingAd are cleared; audioCacheService keeps its last
			// reference.
			cacheServiceBound = false;
			pendingAd = null;
		}
	};

	/**
	 * On connection the controls refresh, a paused session of this playlist resumes blinking, and
	 * the two playlists are reconciled before any pending autoplay.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName cn, IBinder service) {
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;
            updatePlaybackControls();
            if (audioService != null && isCurrentPlaylistPlaying()) {
                AudioService.PlaybackState playerState = audioService.getState();
                if (playerState == AudioService.PlaybackState.Paused) {
                    if (blinker != null) {
                        blinker.start();
                    }
                }
            }
            if (playlist != null && audioService != null) {
                Playlist queue = audioService.getPlaylist();
                // A matching non-empty queue replaces the local playlist, so the screen adopts the
                // service's current index and state; a non-empty queue for another playlist is
                // left alone.
                if (queue != null && queue.size() != 0) {
					if (playlist.matches(queue)) {
						playlist = queue;
						audioService.retryCount = 0;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(queue);
						}
					}
				} else {
					// An empty or missing queue is given the local playlist.
					audioService.setPlaylist(playlist);
					audioService.retryCount = 0;
					audioService.setAutoPlay(false);
				}
                // as in updateAdapter, autoplay here only plays over a stopped or foreign session
                if (autoPlayIndex >= 0) {
                    boolean serviceHasThisPlaylist = playlist.matches(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !serviceHasThisPlaylist)) {
                        playTrack(autoPlayIndex);
                    }
                    autoPlayIndex = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
			}
			// Indicators are refreshed after reconciliation, since the modes may come from the
			// service when no preference can be read.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName cn) {
            serviceBound = false;
        }
    };

}
