/*
 * Shows a fixed audio playlist in a RecyclerView and drives its playback through a bound
 * AudioService, while a bound AudioCacheService tracks which tracks have been downloaded. The
 * playlist is either built directly from string-array resources or, when it is expandable, loaded
 * or expanded by Audio604152_PlaylistManager, which hands the result back through its shared
 * static playlist and local broadcasts. Service state comes back as broadcasts that update the
 * seek bar, times, title and play/pause buttons, but only while the service holds a playlist
 * matching this one. onStart binds both services and registers three receivers, and onStop saves,
 * cancels the cache sync and undoes those binds and registrations. Context menu actions lead to
 * setting a ringtone (behind write-settings and storage permission steps), sharing, caching and a
 * track-info dialog filled by background lookup tasks.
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
 * The activity is its own click listener for the player buttons and the adapter's context-menu and
 * item-click listener, which is why setupRecycler passes this three times when it builds the
 * PlaylistAdapter.
 */
public class Audio604152 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {
    private static final String CATEGORY = "Audio";
    private static final String ACTIVITY_NAME = "Audio604152";
    /**
     * Named preference file read and written through getPrefs; it holds only the shuffle and
     * repeat mode names, while list position and player state go to the activity-private file
     * returned by getPreferences.
     */
    protected static final String PREFS_NAME = "net.mivorio.dev528355.app520497.AudioActivity";
    /**
     * Stored playlist file name; the load, save and expand requests and the reload intent built
     * for buffered streaming all pass this same name, so they all refer to one saved playlist.
     */
    private static final String FILENAME = "Audio604152_playlist.json";
    /**
     * On every cache service connection this becomes the cache's current file and the temporary
     * file below is merged into it and deleted, before the cache sync task starts.
     */
    private static final String CACHE_FILENAME = "audio_cache.dat";
    private static final String CACHE_FILENAME_TEMP = "Audio604152_cache.dat";
    /**
     * Used as the id of every playlist this activity builds, both from resources in onCreate and
     * as the seed playlist in startPlaylistExpand.
     */
    private static final String INDEX_FILENAME = "Audio604152/playlist_62";
    /**
     * Keys in the activity-private preference file written by saveListPosition;
     * restoreScrollPosition reads LIST_INDEX back with a default of 0.
     */
    private static final String LIST_INDEX = "listIndex";
    private static final String PLAYER_STATE = "playerState";
    private static final String CURRENT_TRACK = "currentTrack";
    /**
     * Keys in the PREFS_NAME file; the stored values are enum constant names, and loadShuffleMode
     * and loadRepeatMode pass them to valueOf, so anything else stored there throws.
     */
    private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String REPEAT_MODE = "REPEAT_MODE";
    /**
     * Keys for the instance-state Bundle, written in onSaveInstanceState and read back in onCreate
     * when the activity is recreated.
     */
    private static final String LAST_BAD_HTML = "LastBad7Html";
    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String PROGRESS_PENDING = "StartProgressWhenActionReady";
    private static final String REFRESH_NEEDED = "NeedRefreshAction";
    private static final String PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
    private static final String STATUS_TEXT = "StatusText";
    /**
     * Intent extra naming a track to play once both the playlist and the audio service are
     * available; onCreate reads it with -1 meaning none.
     */
    private static final String AUTO_PLAY_TRACK = "AutoPlayTrack";
    private static final String FROM_NOTIFICATION = "fromNotification";
    /**
     * Period of the progressUpdater loop and of the first post from updateControls while a track
     * is playing.
     */
    private static final long REFRESH_DELAY = 1000L;                                // 1 second.
    /**
     * Maximum age of a saved playlist accepted by a load request from onCreate or onRestart; a
     * younger file is loaded, otherwise the manager reports it as not loaded and the receiver
     * starts an expansion.
     */
    private static final long PLAYLIST_MAX_AGE = 86400000L;                         // 1 day.
    protected static final String EVENT_PLAYED = "Play";
    protected static final String EVENT_REFRESHED = "Refresh";
    /**
     * Ids for the legacy showDialog mechanism; onCreateDialog builds each dialog once and
     * onPrepareDialog refills it every time it is shown.
     */
    protected static final int DIALOG_TRACK_INFO = 2;
    protected static final int DIALOG_GETTING_TRACK_INFO = 3;
    private static final int DEFAULT_CONTROL_COLOR = -536870913;

    /**
     * Static, so one ad policy is shared by every instance of this activity; shouldShowAds only
     * asks it.
     */
    private static MivorioActivity.AdPolicy adHelper = new MivorioActivity.AdPolicy();
    private static boolean enabled = true;

    private Playlist playlist;
    /**
     * Passed to TrackLabels.getLabel to build fallback share text when no other text is available;
     * starts at -1.
     */
    int currentIndex = -1;
    /**
     * Last text given to setTrackTitle, kept even when the title view cannot be found; several
     * branches compare it with the no_track string to decide whether to restore or blank the
     * title, and it survives recreation through the Bundle.
     */
    private String statusText;
    private LocalBroadcastManager broadcastManager;
    /**
     * A permission flow for a sound type spans a dialog, the system settings screen or the
     * permission prompt, so the request code and track index wait here; -1 means no flow is
     * pending, and each outcome resets both.
     */
    private int pendingRequestType = -1;
    private int pendingTrackIndex = -1;
    /**
     * Set from the binder's service reference when the connection arrives and cleared in
     * onDestroy; most methods check it for null because the binding is asynchronous and starts
     * only in onStart.
     */
    private AudioService audioService;
    private AudioCacheService cacheService;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    private boolean retainingInstance;
    /**
     * Accent tints the main controls and active mode icons, indicator tints the shuffle and repeat
     * icons when their mode is off; applyThemeColors recomputes both.
     */
    private int accentColor = DEFAULT_CONTROL_COLOR;
    private int indicatorColor = DEFAULT_CONTROL_COLOR;
    private int backgroundColor;
    /**
     * serviceBound is true once the connection is reported, bindRequested from the bindService
     * call until onStop; onStart checks both to avoid binding twice, and onStop unbinds when
     * either is set.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Set true right after bindService in onStart, before the connection arrives, so onStop
     * unbinds the cache service even if it never connected.
     */
    private boolean cacheBound;
    /**
     * When set, track 0 is played at the next point where both the playlist and the service exist;
     * onServiceConnected and setupRecycler clear it after that check.
     */
    private boolean autoPlayPending;
    private View trackInfoLayout;
    /**
     * Records that the refresh spinner was requested before the options menu existed;
     * onCreateOptionsMenu shows the spinner once it has found the refresh item.
     */
    private boolean progressPending;
    /**
     * Decides whether the options menu keeps its refresh item; onCreate sets it for expandable
     * playlists and it survives recreation.
     */
    private boolean refreshNeeded;
    /**
     * Flags checked when the context and options menus are built and again when an item is chosen,
     * so a disabled action can neither appear nor run.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * Flipped on every blink tick to alternate the current-time view between visible and
     * invisible.
     */
    private boolean blinkOn = false;
    /**
     * The refresh menu item whose action view is expanded as a progress indicator while the
     * playlist expands; null when the menu has no refresh item.
     */
    private MenuItem refreshMenuItem;
    private PendingTask pendingAd;
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Created on the main thread with the activity, so runnables posted to it from the lookup
     * callbacks touch dialogs on the UI thread.
     */
    private final Handler handler = new Handler();
    private int lastRotation = -1;
    /**
     * Sync task started on each cache service connection and cancelled in onStop, whose loop
     * checks isCancelled to stop early.
     */
    private SyncCacheTask cacheTask;
    /**
     * One-shot request from the launch intent; each consumer resets it to -1 whether or not it
     * actually started playback.
     */
    private int autoPlayTrack = -1;
    /**
     * True when the playlist must come through the playlist manager instead of being built
     * directly; onRestart and onStop act only when it is set.
     */
    private boolean playlistExpandable;

    /**
     * On connection the service's playlist is reconciled with this screen's: an empty service
     * playlist is replaced by ours, and a matching one is adopted so both share one object and the
     * adapter shows it. A service playing a different playlist is left alone, and this screen's
     * controls then stay idle.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

        public final void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;
            // Runs before the playlist reconciliation below, so it reflects whichever playlist the
            // service held at the moment of connection.
            updateControls();

            // If audio service is paused, start blinking the current time.
            if (audioService != null) {
                if (isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                    startBlink();
                }
            }

            if (playlist != null) {
                if (audioService != null) {
                    Playlist playbackPlaylist = audioService.getPlaylist();
                    if (playbackPlaylist == null || playbackPlaylist.size() == 0) {
                        // Empty playlist. Initialize it from our own.
                        audioService.setPlaylist(playlist);
                        // Every place that hands the service a playlist also resets its retry
                        // counter and turns off its auto play, so a new start begins from a clean
                        // retry state.
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                    } else if (playlist.matches(playbackPlaylist)) {
                        // Go with audio service list and update the list adapter.
                        playlist = playbackPlaylist;
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        // The adapter still holds our old playlist object; it is switched to the
                        // service's instance so row states follow the object the service updates.
                        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(playbackPlaylist);
                        }
                    }

                    // Now that we presumably have a playlist, start playback.
                    if (autoPlayTrack >= 0) {
                        boolean playlistIsThisOne = playlist.matches(audioService.getPlaylist());
                        if (audioService.isStopped() || (audioService.isPaused() && !playlistIsThisOne)) {
                            playTrack(autoPlayTrack);
                        }
                        autoPlayTrack = -1;
                        autoPlayPending = false;
                    } else if (autoPlayPending) {
                        playTrack(0);
                        autoPlayPending = false;
                    }
                }
            }

            // Refreshed after the possible playlist swap so the icons show the stored modes for
            // whatever playlist is now in use.
            updateModeIcons();
        }

        public final void onServiceDisconnected(ComponentName className) {
            // Only the bound flag is cleared here; bindRequested stays set, so onStop still calls
            // unbindService for this connection.
            serviceBound = false;
        }
    };
    /**
     * On connection the cache's current file is set and the temporary cache file is merged into it
     * before a new SyncCacheTask starts, so the sync pass sees the merged records.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        public final void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;
            cacheService.setCurrentFile(CACHE_FILENAME);
            cacheService.mergeAndDelete(CACHE_FILENAME_TEMP);
            cacheTask = new SyncCacheTask();
            cacheTask.activity = Audio604152.this;
            cacheTask.execute();
        }

        public final void onServiceDisconnected(ComponentName className) {
            // Clears the bound flag so onStop does not unbind a connection the system has already
            // dropped.
            cacheBound = false;
            pendingAd = null;
        }
    };

    /**
     * Handles playback broadcasts from the audio service, but returns at once unless the service's
     * playlist matches this screen's, so playback started elsewhere does not change these
     * controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean playlistIsThisOne = isPlayingThisPlaylist();
            if (!playlistIsThisOne) return; // Nothing to update.

            if (BROADCAST_STATE_CHANGED.equals(action)) {
                String stateName = intent.getStringExtra(EXTRA_STATE);
                intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
                // valueOf throws if the state extra is missing or not a PlaybackState name, so the
                // service must always send a valid name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

                switch (state) {
                    // While preparing, the pause button shows, blinking stops and progress is
                    // zeroed because the new track's position is not known yet.
                    case Preparing:
                        if (audioService != null) setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        resetBlink();
                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;
                    // The title is blanked on stop unless it already shows the no_track
                    // placeholder, which is kept; with a null statusText nothing is changed.
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        resetBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        updateControls();
                        updatePlayPauseButtons(true);
                        resetBlink();
                        break;
                    // A paused track is shown by blinking the current time instead of changing the
                    // seek position.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlink();
                        break;
                    default:
                }

                // Update playlist list.
                RecyclerView.Adapter playlistAdapter = recyclerView.getAdapter();
                if (playlistAdapter != null) {
                    playlistAdapter.notifyDataSetChanged();
                }
            } else if (BROADCAST_POSITION_CHANGED.equals(action)) {
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra(EXTRA_SEEK_POSITION, 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            } else if (BROADCAST_NOW_PLAYING_TEXT_CHANGED.equals(action)) {
                String nowPlaying = intent.getStringExtra(EXTRA_NOW_PLAYING_TEXT);
                // An empty now-playing text becomes the no_track placeholder, while a real text is
                // blanked when the service is stopped and the title is not the placeholder,
                // matching the Stopped case; for example, stopped with statusText "Song A" gives
                // an empty title.
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                } else {
                    if (audioService != null &&
                            audioService.getState() == AudioService.PlaybackState.Stopped &&
                            statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                }
                setTrackTitle(nowPlaying);
            } else if (BROADCAST_TRACK_CHANGED.equals(action)) {
            } else if (BROADCAST_ERROR.equals(action)) {
                String errorMessage = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                // Error text from the service takes the title slot and stays until the next state
                // or text change.
                if (errorMessage != null) setTrackTitle(errorMessage);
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
            if (ACTION_RINGTONE_SET.equals(action)) {
            } else if (ACTION_RINGTONE_ERROR.equals(action)) {
            }
        }
    }

    /**
     * Consumes the results of load and expand requests. A loaded or expanded playlist replaces
     * ours with the user's current modes and is pushed to the service and the list; a playlist
     * that could not be loaded triggers an expansion, and an expansion error hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BROADCAST_PLAYLIST_LOADED.equals(action)) {
                // Computed before the playlist is replaced: a service with no playlist counts as
                // showing this one, so it receives the newly loaded playlist below.
                boolean playlistIsThisOne = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                // Modes are read before the swap so the user's stored modes override whatever the
                // loaded file carried.
                Playlist.RepeatMode currentRepeatMode = getRepeatMode();
                Playlist.ShuffleMode currentShuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio604152_PlaylistManager.getSharedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = currentRepeatMode;
                    playlist.shuffleMode = currentShuffleMode;

                    // If audio service is active, update audio service playlist.
                    updateServicePlaylist(playlist);

                    // Update playlist list.
                    setupRecycler();

                    // Update player controls.
                    updateModeIcons();

                    // The loaded playlist, now carrying the current modes, is written back;
                    // savePlaylist also makes it the manager's shared playlist.
                    savePlaylist();

                    if (playlistIsThisOne && audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }

                    updateControls();
                    // If audio service is paused, start blinking the current time.
                    if (audioService != null) {
                        if (isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                            startBlink();
                        }
                    }
                }
            } else if (BROADCAST_PLAYLIST_NOT_LOADED.equals(action)) {
                // No usable saved playlist exists, so it is rebuilt from the resource arrays by
                // expanding.
                startPlaylistExpand();
            } else if (BROADCAST_PLAYLIST_EXPANDED.equals(action)) {
                // Same reconciliation as the loaded case, except that no explicit save follows,
                // because startPlaylistExpand already asked the manager to save after expanding.
                boolean playlistIsThisOne = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode currentRepeatMode = getRepeatMode();
                Playlist.ShuffleMode currentShuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio604152_PlaylistManager.getSharedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = currentRepeatMode;
                    playlist.shuffleMode = currentShuffleMode;

                    // If audio service is active, update audio service playlist.
                    updateServicePlaylist(playlist);

                    // Update playlist list.
                    setupRecycler();

                    // Update player controls.
                    updateModeIcons();

                    if (playlistIsThisOne && audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }
                // The spinner is hidden whenever an expansion finishes, even if no playlist came
                // with it.
                hideRefreshProgress();
            } else if (BROADCAST_PLAYLIST_SAVED.equals(action)) {
            } else if (BROADCAST_PLAYLIST_ERROR.equals(action)) {
                String statusName = intent.getStringExtra(EXTRA_STATUS);
                if (statusName != null) {
                    // valueOf throws on an unknown status name; only ERROR_EXPANDING is acted on,
                    // by hiding the refresh spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                    }
                }
            }
        }
    }

    /**
     * Background pass over the playlist that reconciles each item's cache record with files in
     * storage and with what the player is doing, returning a Boolean telling whether any record
     * changed. It reads the activity's fields from its worker thread, and the activity field must
     * be set before execute.
     */
    final class SyncCacheTask extends AsyncTask {
        Audio604152 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            AudioService player = activity.audioService;
            // Background task to check file cache status and return whether anything has changed.
            if (currentPlaylist == null || activity.cacheService == null) {
                if (activity.playlist != null) {
                    AudioCacheService service = activity.cacheService;
                }
                return false;
            }

            // Both cache settings are read once per pass and applied to every item.
            boolean keepDownloads = CacheSettings.isEnabled();
            boolean autoQueue = CacheSettings.isAutoDownloadEnabled();

            if (player != null) {
                // Audio service available. Check playing, streaming, and paused states too.
                boolean playlistIsThisOne = currentPlaylist.matches(player.getPlaylist());
                boolean changed = false;
                // When the service is on another playlist an empty item is used, so no row of this
                // list counts as playing.
                AudioItem nowPlayingItem = playlistIsThisOne ? player.getCurrentItem() : AudioItem.empty();
                int size = currentPlaylist.size();
                // The loop checks cancellation on each item, so onStop's cancel ends a long pass
                // early.
                for (int i = 0; (i < size) && !isCancelled(); i++) {
                    AudioItem item = currentPlaylist.getItem(i);
                    if (item == null) continue;
                    String source = item.uri;
                    boolean currentlyPlaying = item.matches(nowPlayingItem);

                    // First, check to see if any cached items are no longer in local storage.
                    boolean cacheFound = activity.cacheService.contains(source);
                    if (cacheFound) {
                        CacheItem cacheItem = activity.cacheService.getItem(source);
                        // A record flagged as downloaded whose file is gone loses the flag; with
                        // keeping downloads turned off the file check is skipped, so every flagged
                        // item is unflagged.
                        if (cacheItem.downloaded) {
                            // Item is marked as downloaded. Make sure the cached file still exists.
                            boolean cachedFileFound = keepDownloads && activity.cachedFileExists(cacheItem.fileName);
                            if (!cachedFileFound) {
                                activity.cacheService.setDownloaded(source, false);
                                changed = true;
                            }
                        } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                            // Item was previously downloaded. Make sure it still is.
                            boolean cachedFileFound = keepDownloads && activity.cachedFileExists(cacheItem.fileName);
                            if (!cachedFileFound) {
                                activity.cacheService.setStatus(source, CacheItem.CacheState.NONE);
                            } else {
                                activity.cacheService.setDownloaded(source, true);
                            }
                            changed = true;
                        }
                        CacheItem.CacheState status = cacheItem.state;
                        // With auto-download on, queued items start downloading, but only
                        // cacheable items that are not live streams.
                        if (autoQueue && status == CacheItem.CacheState.QUEUED) {
                            if (item.isCacheable()) {
                                if (!item.type.isLiveStream()) {
                                    activity.cacheService.startDownload(item.uri);
                                }
                            }
                        } else if (status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) {
                            if (!playlistIsThisOne || !currentlyPlaying) {
                                // Playlist is now inactive or different track playing. Mark as STOPPED.
                                activity.cacheService.setStatus(source, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }
                    }
                    // The current item of this playlist gets its state from the player; when the
                    // player is neither playing nor paused, continue skips the change flag and its
                    // record stays as it is.
                    if (playlistIsThisOne) {
                        // Playlist active. If this is the current track, mark it as PLAYING, STREAMING, or PAUSED.
                        if (currentlyPlaying) {
                            if (player.isPlaying()) {
                                if (player.isStreaming()) {
                                    activity.cacheService.setStatus(source, CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.cacheService.setStatus(source, CacheItem.CacheState.PLAYING);
                                }
                            } else if (player.isPaused()) {
                                activity.cacheService.setStatus(source, CacheItem.CacheState.PAUSED);
                            } else {
                                continue;
                            }
                            changed = true;
                        }
                    }
                }
                return changed;
            } else {
                // Audio service unavailable. Only check downloaded items.
                boolean changed = false;
                int size = currentPlaylist.size();
                for (int i = 0; (i < size) && !isCancelled(); i++) {
                    AudioItem item = currentPlaylist.getItem(i);
                    if (item == null) continue;
                    String source = item.uri;

                    // First, check to see if any cached items are no longer in local storage.
                    boolean cacheFound = activity.cacheService.contains(source);
                    if (cacheFound) {
                        CacheItem cacheItem = activity.cacheService.getItem(source);
                        boolean cachedFileFound;
                        if (cacheItem.downloaded) {
                            cachedFileFound = keepDownloads && activity.cachedFileExists(cacheItem.fileName);
                            if (!cachedFileFound) {
                                activity.cacheService.setDownloaded(source, false);
                            } else {
                                continue;
                            }
                        } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                            // Item was previously downloaded. Make sure it still is.
                            cachedFileFound = keepDownloads && activity.cachedFileExists(cacheItem.fileName);
                            if (!cachedFileFound) {
                                // Cache lost. Set state to NONE.
                                activity.cacheService.setStatus(source, CacheItem.CacheState.NONE);
                            } else {
                                activity.cacheService.setDownloaded(source, true);
                            }
                        } else {
                            continue;
                        }
                        changed = true;
                    }
                }
                return changed;
            }
        }

        /**
         * Runs on the main thread; a cancelled task skips the redraw, and the list is redrawn only
         * when doInBackground reported a change.
         */
        @Override
        protected final void onPostExecute(Object changed) {
            // Notify adapter to update display.
            if (!isCancelled()) {
                if ((Boolean) changed) {
                    if (activity.recyclerView != null) {
                        RecyclerView.Adapter playlistAdapter = activity.recyclerView.getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }

    @Override
    public final void refreshAds() {
        super.refreshAds();
        LinearLayout contentLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, contentLayout);
    }

    @Override
    protected final void applyColors(int backgroundColor, int toolbarColor) {
        if (backgroundColor != -1) {
            this.backgroundColor = backgroundColor;
            LinearLayout controlsView = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsView != null) controlsView.setBackgroundColor(this.backgroundColor);
        }
        applyThemeColors(toolbarColor);
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected final boolean shouldShowAds() {
        return adHelper.isAllowed(this, "none");
    }

    @Override
    protected final String getActivityType() {
        return CATEGORY;
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio604152_activity_title);
    }

    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument; the cancel
     * listener covers back presses and taps outside the dialog.
     */
    private void showConfirmDialog(final String message, final DialogInterface.OnClickListener clickListener, final DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * The accent is the given toolbar color, or with -1 the text color of the toolbar theme; the
     * indicator is that theme's secondary text color computed from the accent, or the accent
     * itself without a theme. With -1 and no toolbar theme, accentColor keeps its previous value.
     */
    private void applyThemeColors(int toolbarColor) {
        if (toolbarColor == -1) {
            int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                toolbarColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
                accentColor = toolbarColor;
            }
        } else {
            accentColor = toolbarColor;
        }
        indicatorColor = accentColor;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            indicatorColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme), accentColor);
        }
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) playView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) pauseView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) trackTitle.setTextColor(accentColor);
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) currentTime.setTextColor(accentColor);
        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null) prevView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null) nextView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) shuffleView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) repeatView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) totalTime.setTextColor(accentColor);
    }

    /**
     * One Toast is reused, so quick repeated taps replace the message instead of queueing several
     * toasts; null or empty messages are ignored.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * The title view is looked up lazily and cached; playTrack and onStop reset the cache so the
     * view is found again after the layout may have changed.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void setCurrentTimeText(String currentTime) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    private void setTotalTimeText(String totalTime) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }

    /**
     * The pause button shows only when asked for and the service is on this playlist; for example
     * showPauseButton true while another playlist plays still shows the play button.
     */
    private void updatePlayPauseButtons(boolean showPauseButton) {
        boolean playingThisPlaylist = (showPauseButton && isPlayingThisPlaylist());

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playingThisPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playingThisPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Fetches the seek bar again on each call. With the service on this playlist it enables
     * seeking, sets the maximum, position, times and title from a prepared player and starts the
     * progress loop while playing; otherwise every control returns to its idle state.
     */
    private void updateControls() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // If track title is missing, restore it.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int currentPosition = audioService.getCurrentPosition();
                    String currentTime;
                    // A position of -1 means the player cannot report one, so progress and time
                    // show zero instead.
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        currentTime = TimeFormatter.format(currentPosition);
                    } else {
                        seekBar.setProgress(0);
                        currentTime = "0:00";
                    }
                    setCurrentTimeText(currentTime);

                    String totalTime;
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        totalTime = TimeFormatter.format(duration);
                    } else {
                        totalTime = "0:00";
                    }
                    setTotalTimeText(totalTime);
                    if (audioService.isPlaying()) {
                        // Starts the one-second progress loop; progressUpdater keeps reposting
                        // itself while the service stays playing.
                        seekBar.postDelayed(progressUpdater, REFRESH_DELAY);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    // Only user drags are handled, and the service seeks only when it plays this
                    // playlist; the time label follows the drag either way.
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingThisPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTimeText(TimeFormatter.format(progress));
                            }
                        }
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                resetBlink();
                // In the idle branch the list is redrawn so no row still shows playback state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * The request is stored first; a positive answer opens the system screen for changing system
     * settings for this package, and onActivityResult later resumes with the stored request. A
     * negative answer or cancel clears it.
     */
    private void requestWriteSettingsPermission(final int requestCode, int index) {
        pendingRequestType = requestCode;
        pendingTrackIndex = index;
        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message, new DialogInterface.OnClickListener() {

            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // Yes button clicked.
                        // Open Android editor to allow user to enable setting.
                        Intent manageWriteSettingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        manageWriteSettingsIntent.setData(Uri.parse("package:net.mivorio.dev528355.app520497"));
                        startActivityForResult(manageWriteSettingsIntent, REQUEST_MANAGE_WRITE_SETTINGS);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        // No button clicked
                    default:
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                pendingRequestType = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Before API 23 the manifest permission suffices, so the answer is true; from API 23 the
     * user-granted setting decides.
     */
    private boolean canWriteSettings() {
        boolean canWriteSettings = true;
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            canWriteSettings = Settings.System.canWrite(this);
        }
        return canWriteSettings;
    }

    /**
     * Each tick shows the view when blinkOn is set and hides it otherwise, then flips the flag, so
     * the first tick after start hides the time; nothing happens until the time view has been
     * looked up.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        public final void run() {
            if (currentTimeView != null) {
                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * The timer is stopped and the time made visible only when the view is known, so blinking
     * never ends on a hidden label.
     */
    private void resetBlink() {
        if (blinkTimer != null) {
            if (currentTimeView != null) {
                blinkTimer.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    private void startBlink() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * Reads the service position on each run and reposts itself only while the service is playing,
     * so the loop ends on its own when playback pauses or stops.
     */
    private Runnable progressUpdater = new Runnable() {

        public final void run() {
            int currentPosition;
            if (audioService != null) {
                if (seekBar != null) {
                    currentPosition = audioService.getCurrentPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, REFRESH_DELAY);
                    }
                }
            }
        }
    };

    /**
     * Builds the share text: the title, then artist, album and year in parentheses where present,
     * then the item's uri when it has a URL, all inside the listening_to format. For example title
     * "Song", artist "Ann" and year "1999" give "Song (Ann, 1999)" followed by the uri; an item
     * without a title gives only its uri.
     */
    private String getNowPlayingText(AudioItem item) {
        String nowPlaying = "";
        if (item != null) {
            String title = item.title;
            if (title == null || title.length() <= 0) {
                // Show source.
                String source = item.uri;
                if (source != null && source.length() > 0) {
                    nowPlaying = item.uri;
                }
            } else {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean artistExists = artist != null && artist.length() > 0;
                boolean albumExists = album != null && album.length() > 0;
                boolean yearExists = year != null && year.length() > 0;
                if (artistExists || albumExists || yearExists) {
                    String metadata = "";
                    if (artistExists) {
                        metadata += artist;
                        if (albumExists) {
                            metadata += ", " + album;
                        }
                        if (yearExists) {
                            metadata += ", " + year;
                        }
                    } else {
                        // There is no artist.
                        if (albumExists) {
                            // There is album and possibly year.
                            metadata += album;
                            if (yearExists) {
                                metadata += ", " + year;
                            }
                        } else {
                            // The only tag is the year.
                            if (yearExists) {
                                metadata += year;
                            }
                        }
                    }

                    title += " (" + metadata + ")";
                }
                if (item.hasUrl()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    // Show source.
                    title += item.uri;
                }
                nowPlaying = title;
            }
        }
        return getString(R.string.listening_to, nowPlaying);
    }

    /**
     * Named file shared by every instance of this activity class, used for the shuffle and repeat
     * modes.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    }

    /**
     * Reads the row saved by saveListPosition, defaulting to 0, and scrolls there once the layout
     * manager exists.
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt(LIST_INDEX, 0);
            // Restore list scroll position.
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Saves the first fully visible row; NO_POSITION, for example with an empty list or a row
     * taller than the screen, is stored as 0. commit writes synchronously before onPause returns.
     */
    private void saveListPosition() {
        // Save list state, scroll position, current track.
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) listIndex = 0;
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor prefsEditor = prefs.edit();
                if (prefsEditor != null) {
                    prefsEditor.putInt(LIST_INDEX, listIndex);
                    if (playlist != null) {
                        prefsEditor.putString(PLAYER_STATE, playlist.playerState.name());
                        prefsEditor.putInt(CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    prefsEditor.commit();
                }
            }
        }
    }

    /**
     * SHUFFLE only changes the tint to the accent and keeps the current drawable; any other mode
     * resets the drawable and uses the indicator tint.
     */
    private void applyShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleView = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    shuffleView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    shuffleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    /**
     * Turning shuffle on reorders our playlist, while the service's playlist is shuffled only when
     * its order differs from ours or we have none, so a shared or equally ordered list is not
     * shuffled twice. The mode is then shown, saved and announced.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        // Update the current playlist.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        // Tell the service about the change.
        Playlist audioPlaylist = null;
        if (audioService != null) {
            audioPlaylist = audioService.getPlaylist();
        }
        if (audioPlaylist != null) {
            audioPlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist == null || !audioPlaylist.hasSameOrder(playlist)) {
                    audioPlaylist.shuffle();
                }
            }
        }
        applyShuffleIcon(shuffleMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(PLAYLIST_MODE, shuffleMode.name());
                prefsEditor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * The stored preference wins; since it defaults to SEQUENTIAL, the playlist, service and
     * SEQUENTIAL fallbacks apply only when no preferences object is returned.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = loadShuffleMode();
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

    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String modeName = prefs.getString(PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(modeName);
        }
        return shuffleMode;
    }

    /**
     * ONE_TRACK uses the repeat-one drawable with the accent, ALL_TRACKS the plain repeat drawable
     * with the accent, and OFF or anything else the plain drawable with the indicator tint.
     */
    private void applyRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            switch (repeatMode) {
                case OFF:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    int selectedTint = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
                    repeatView.setColorFilter(selectedTint);
                    repeatView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    /**
     * The service is told first, then our playlist, the icon and the stored preference are
     * updated, and a message is shown only when one is given.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        // Tell the service about the change.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        // Update the current playlist.
        if (playlist != null) playlist.repeatMode = repeatMode;
        applyRepeatIcon(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(REPEAT_MODE, repeatMode.name());
                prefsEditor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Resolved the same way as the shuffle mode: the stored name, defaulting to OFF, wins over the
     * playlist and service values.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = loadRepeatMode();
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

    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String modeName = prefs.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(modeName);
        }
        return repeatMode;
    }

    /**
     * Both icons are redrawn from the resolved modes, not from the playlist's own fields.
     */
    private void updateModeIcons() {
        applyShuffleIcon(getShuffleMode());
        applyRepeatIcon(getRepeatMode());
    }

    /**
     * Sets our current index, then plays the adapter's item at that index through the service with
     * a started-service intent, so playback can outlive the binding. Without the service or an
     * item only the index changes. When not yet bound, the same intent also binds, and the
     * connection callback refreshes the controls later.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;
                audioService.setAutoPlay(false);
                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                playIntent.putExtra(EXTRA_TRACK_INDEX, index);
                startService(playIntent);
                trackTitleView = null;
                if (!serviceBound) {
                    bindRequested = true;
                    bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateControls();
                }
            }
        }
    }

    /**
     * For expandable playlists, coming back re-reads the manager's status: EXPANDED starts a new
     * expansion, SAVED loads the saved file if it is younger than a day, and other statuses do
     * nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Audio604152_PlaylistManager.readStatus(Audio604152.this);
            if (status == PlaylistStatus.EXPANDED) {
                startPlaylistExpand();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(PLAYLIST_MAX_AGE);
            }
        }
    }

    /**
     * The manager answers this request asynchronously with a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast, handled by PlaylistManagerReceiver.
     */
    private void loadPlaylist(long playlistAgeAllowed) {
        Intent loadIntent = new Intent(ACTION_LOAD, null, this, Audio604152_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, FILENAME);
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, playlistAgeAllowed);
        startService(loadIntent);
    }

    /**
     * Seeds the manager's shared playlist with an empty playlist carrying this screen's id, modes
     * and class name, then asks the manager to expand the resource arrays and save the result. The
     * application context keeps the intent from holding this activity; the spinner shows until the
     * EXPANDED or error broadcast arrives.
     */
    private void startPlaylistExpand() {
        Intent expandIntent = new Intent(ACTION_EXPAND, null, getApplicationContext(), Audio604152_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.id = INDEX_FILENAME;
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.name = getClass().getName();
        Audio604152_PlaylistManager.setSharedPlaylist(builder.build());
        expandIntent.putExtra(EXTRA_FILES_RES_ID, R.array.Audio604152_track_files);
        expandIntent.putExtra(EXTRA_TITLES_RES_ID, R.array.Audio604152_track_titles);
        expandIntent.putExtra(EXTRA_DESCRIPTIONS_RES_ID, R.array.Audio604152_track_descriptions);
        expandIntent.putExtra(EXTRA_TRACK_TYPES_RES_ID, R.array.Audio604152_track_types);
        expandIntent.putExtra(EXTRA_FILENAME, FILENAME);
        expandIntent.putExtra(EXTRA_SAVE_AFTER_EXPANDING, true);
        startService(expandIntent);

        showRefreshProgress();
    }

    /**
     * The save intent carries only the file name; the playlist itself is placed in the manager's
     * shared slot before the service is started.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent(ACTION_SAVE, null, this, Audio604152_PlaylistManager.class);
        saveIntent.putExtra(EXTRA_FILENAME, FILENAME);
        Audio604152_PlaylistManager.setSharedPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Before the options menu exists the request is only recorded, and onCreateOptionsMenu shows
     * the spinner once the refresh item is known.
     */
    private void showRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressPending = false;
    }

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Builds the adapter on the first call and afterwards only swaps its playlist, then restores
     * the scroll position and runs any pending auto play. Either this method or
     * onServiceConnected, whichever runs when both the playlist and the service exist, starts the
     * requested track.
     */
    private void setupRecycler() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio604152));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreScrollPosition();

        // Now that we presumably have a playlist, start playback.
        if (playlist != null) {
            if (audioService != null) {
                if (autoPlayTrack >= 0) {
                    boolean playlistIsThisOne = playlist.matches(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !playlistIsThisOne)) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    // Unlike the same branch in onServiceConnected, track 0 is played here only
                    // when the service is stopped or paused on another playlist.
                    boolean playlistIsThisOne = playlist.matches(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !playlistIsThisOne)) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        }
    }

    // Updates the audio service playlist from a newly loaded playlist, keeping the current track.
    private void updateServicePlaylist(Playlist newPlaylist) {
        // When the service's playlist differs from ours and also does not match the new one, the
        // method returns without touching the service. When it matches the new one, the playing
        // track keeps its position: for example an item playing at index 4 that now sits at index
        // 2 makes 2 the new current index.
        if (audioService != null && newPlaylist != null) {
            Playlist currentPlaylist = audioService.getPlaylist();
            if (currentPlaylist != null) {
                Playlist.prepare();
                if (!currentPlaylist.isEqualTo(playlist)) {
                    if (!currentPlaylist.matches(newPlaylist)) {
                        return;
                    }
                    int trackIndex = currentPlaylist.getCurrentIndex();
                    // The stored index is trusted only while it still names the item the service
                    // is playing; otherwise the item is searched first by identity and then by
                    // uri, and -1 leaves the new playlist's index unchanged.
                    if (trackIndex == -1 || !AudioItem.areSame(currentPlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        // Current track has changed. Find its index, first by item, then by source.
                        AudioItem playbackItem = audioService.getCurrentItem();
                        if (playbackItem != null) {
                            trackIndex = newPlaylist.indexOf(playbackItem);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUri(playbackItem.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // The new playlist takes over the service's current state so row indicators stay
                // right after the swap.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

    /**
     * Looks the seek bar up if onStop cleared it, then zeroes progress and time without touching
     * the title or buttons.
     */
    private void resetProgress() {
        if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * A null or empty name, or an unbound cache service, counts as no file; otherwise the cache
     * service supplies the full path checked on disk.
     */
    private boolean cachedFileExists(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0 && new File(cacheService.getCachedFilePath(fileName)).exists();
    }

    /**
     * External storage must be mounted before a track can be saved as a system sound.
     */
    private static boolean isExternalStorageMounted() {
        boolean mounted = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
        return mounted;
    }

    /**
     * Cancels any running track-info lookup so it cannot call back into this activity, drops the
     * service reference and stops the blink timer before the superclass finishes.
     */
    @Override
    public void onDestroy() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;

        audioService = null;
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
        super.onDestroy();
    }

    private static String getEventName() {
        return CATEGORY.toLowerCase() + "_event";
    }

    /**
     * Compares playlists with matches, not playback state, so it is true even while the service is
     * stopped; receivers and controls use it as the guard for every update.
     */
    private boolean isPlayingThisPlaylist() {
        boolean playlistIsThisOne = audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
        return playlistIsThisOne;
    }

    /**
     * A live stream whose uri equals this value skips the stream lookup and shows empty stream
     * info; it is volatile and survives recreation through the Bundle.
     */
    volatile String lastBadHtml;
    /**
     * Item whose info is being fetched; it is saved as a Parcelable so a recreated activity
     * restarts the lookup when the progress dialog is shown again.
     */
    AudioItem pendingItem;
    /**
     * The running lookup, cancelled from the progress dialog's cancel listener and in onDestroy.
     */
    TrackInfoTask pendingTask;
    /**
     * Contents of the track info dialog, filled by applyTrackInfo and saved in the Bundle so a
     * recreated dialog shows the same text and scroll position.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * A missing TelephonyManager counts as having phone service; only a reported phone type of
     * NONE, as on Wi-Fi-only devices, returns false.
     */
    private boolean hasPhoneService() {
        TelephonyManager telephonyService = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyService == null || telephonyService.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Each entry stores the row position as its item id and the action as its group id, which is
     * how onContextItemSelected recovers both; the track info entry appears only when the row has
     * an item.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist == null) return;
        if (!playlist.isValidIndex(position)) return;
        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(MENU_ID_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (ringtoneMenuEnabled) {
            if (hasPhoneService()) {
                menu.add(MENU_ID_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
        }
        if (notificationMenuEnabled) {
            menu.add(MENU_ID_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmMenuEnabled) {
            menu.add(MENU_ID_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareMenuEnabled) {
            menu.add(MENU_ID_SHARE, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * For expandable playlists the list is saved unless the manager is already saving or
     * expanding. Then the cache sync is cancelled, both services are unbound, the three receivers
     * are unregistered and view caches are dropped, reversing what onStart set up.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (!Audio604152_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (bindRequested || serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }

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

        trackTitleView = null;
        seekBar = null;
        hideRefreshProgress();
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the row holds an item,
     * the item is not a live stream and, for a ringtone, the device has phone service; each
     * failure shows its own message. The SetRingtoneService then gets the item, the playlist
     * folder and the sound type.
     */
    private void setAsSound(int trackIndex, final int ringtoneType) {

        if (!isExternalStorageMounted()) {
            // External media not mounted
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem item = null;
        if (playlist.isValidIndex(trackIndex)) {
            item = playlist.getItem(trackIndex);
        }
        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        if (item.type.isLiveStream()) {
            // Live streams don't work for this.
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }

        if ((!hasPhoneService()) && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
            // No ringtones on WiFi-only devices.
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
        ringtoneIntent.putExtra(EXTRA_AUDIO_ITEM, item);
        ringtoneIntent.putExtra(EXTRA_AUDIO_FOLDER, playlist.folder);
        ringtoneIntent.putExtra(EXTRA_RINGTONE_TYPE, ringtoneType);
        startService(ringtoneIntent);
    }

    /**
     * Maps a RingtoneManager type to its display name; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int ringtoneType) {
        int nameResId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                nameResId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                nameResId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                nameResId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(ringtoneType)));
        }
        return getString(nameResId);
    }

    /**
     * With the storage permission missing, the system prompt is shown, after an explanation dialog
     * when the platform asks for one, and the answer arrives in onRequestPermissionsResult. With
     * the permission granted, the request code selects the sound type and the track is set at
     * once, then the pending request is cleared.
     */
    private void setRingtoneWithPermission(final int requestCode, int index) {
        pendingRequestType = requestCode;
        pendingTrackIndex = index;

        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user asynchronously. After the user
                // sees the explanation, try again to request the permission.
                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message, new DialogInterface.OnClickListener() {
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Yes button clicked
                                ActivityCompat.requestPermissions(Audio604152.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestType);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                // No button clicked
                            default:
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // We already have permission to save audio files.
            switch (requestCode) {
                case MY_PERMISSIONS_REQUEST_CALL_PHONE_RINGTONE:
                    setAsSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;

                case MY_PERMISSIONS_REQUEST_CALL_PHONE_NOTIFICATION_SOUND:
                    setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case MY_PERMISSIONS_REQUEST_CALL_PHONE_ALARM_SOUND:
                    setAsSound(index, RingtoneManager.TYPE_ALARM);
                    break;

            }
            pendingRequestType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * An item id of -1 is not a row and goes to the superclass. Otherwise the group id picks the
     * action for the row in the item id; the track info group opens the progress dialog, whose
     * onPrepareDialog starts the lookup.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        if (position != -1) {
            // Process event according to menu group.
            if (item.getGroupId() != MENU_ID_TRACK_INFO) {
                switch (item.getGroupId()) {
                    case MENU_ID_RINGTONE:
                        // Each sound action first needs the system-settings write permission (API
                        // 23 and later) and then the storage permission, so both request paths are
                        // resumed with the same request code and row.
                        if (ringtoneMenuEnabled) {
                            if (canWriteSettings()) {
                                setRingtoneWithPermission(MY_PERMISSIONS_REQUEST_CALL_PHONE_RINGTONE, position);
                            } else {
                                requestWriteSettingsPermission(MY_PERMISSIONS_REQUEST_CALL_PHONE_RINGTONE, position);
                            }
                        }
                        break;

                    case MENU_ID_NOTIFICATION_SOUND:
                        if (notificationMenuEnabled) {
                            if (canWriteSettings()) {
                                setRingtoneWithPermission(MY_PERMISSIONS_REQUEST_CALL_PHONE_NOTIFICATION_SOUND, position);
                            } else {
                                requestWriteSettingsPermission(MY_PERMISSIONS_REQUEST_CALL_PHONE_NOTIFICATION_SOUND, position);
                            }
                        }
                        break;

                    case MENU_ID_ALARM_SOUND:
                        if (alarmMenuEnabled) {
                            if (canWriteSettings()) {
                                setRingtoneWithPermission(MY_PERMISSIONS_REQUEST_CALL_PHONE_ALARM_SOUND, position);
                            } else {
                                requestWriteSettingsPermission(MY_PERMISSIONS_REQUEST_CALL_PHONE_ALARM_SOUND, position);
                            }
                        }
                        break;

                    // Shares the chosen row's text; getNowPlayingText wraps it in the listening_to
                    // format, and the TrackLabels text is used only when that comes back empty.
                    case MENU_ID_SHARE:
                        if (shareMenuEnabled) {
                            // Get text to be shared.
                            Intent shareIntent = null;
                            if (playlist != null) {
                                AudioItem shareItem = playlist.getItem(position);
                                if (shareItem != null) {
                                    String nowPlayingText = getNowPlayingText(shareItem);
                                    if (nowPlayingText.length() == 0) {
                                        nowPlayingText = getString(R.string.listening_to, TrackLabels.getLabel(this, currentIndex));
                                    }
                                    String shareText = nowPlayingText;

                                    // Build intent.
                                    shareIntent = new Intent();
                                    shareIntent.setAction(Intent.ACTION_SEND);
                                    shareIntent.setType("text/plain");
                                    shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                                } else {
                                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            }
                            if (shareIntent != null) {
                                startActivity(shareIntent);
                            }
                        }
                        break;

                    // Plays after download: a play intent for the row, carrying the playlist id,
                    // the manager prefix and a PendingIntent that reloads the saved playlist, is
                    // wrapped into a PendingIntent the cache fires once the file is ready. A bound
                    // cache service gets it directly; otherwise the cache service is started with
                    // it as the auto-play intent.
                    case MENU_ID_STREAM_BUFFERED_FILE:
                        if (playlist != null) {
                            AudioItem streamingItem = playlist.getItem(position);
                            if (streamingItem != null && streamingItem.isCacheable() && !streamingItem.type.isLiveStream()) {
                                // Download the file, then play it when done.
                                int requestCode = RequestCodes.next();
                                final Playlist currentPlaylist = playlist;
                                final String streamingItemTitle = streamingItem.title;
                                Intent playEvent = new Intent(ACTION_PLAY, null, this, AudioService.class);
                                playEvent.putExtra(EXTRA_TRACK_INDEX, position);
                                playEvent.putExtra(EXTRA_PLAYER_TYPE, 0);
                                if (currentPlaylist != null) playEvent.putExtra(EXTRA_PLAYLIST_ID, currentPlaylist.id);
                                playEvent.putExtra(EXTRA_PLAYLIST_MANAGER_PREFIX, Audio604152_PlaylistManager.getActionPrefix());
                                if (streamingItemTitle != null && !streamingItemTitle.isEmpty()) {
                                    playEvent.putExtra(EXTRA_TITLE, streamingItemTitle);
                                }
                                Intent loadIntent = Audio604152_PlaylistManager.createLoadIntent(this, FILENAME);
                                playEvent.putExtra(EXTRA_PLAYLIST_LOAD_INTENT, PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                                PendingIntent onCachedIntent = PendingIntent.getService(this, requestCode, playEvent, 0);
                                if (onCachedIntent != null) {
                                    if (cacheService != null) {
                                        cacheService.download(streamingItem.uri, false, true, onCachedIntent);
                                    } else {
                                        // Cache service not bound. Start it with an intent to download and play when done.
                                        Intent streamBufferedIntent = new Intent(ACTION_CACHE_DOWNLOAD, null, getApplicationContext(), AudioCacheService.class);
                                        streamBufferedIntent.putExtra(EXTRA_FROM_URI, streamingItem.uri);
                                        streamBufferedIntent.putExtra(EXTRA_AUTOPLAY, true);
                                        streamBufferedIntent.putExtra(EXTRA_AUTOPLAY_INTENT, onCachedIntent);
                                        startService(streamBufferedIntent);
                                    }
                                    getEventName();
                                    getString(R.string.Audio604152_activity_title);
                                    Analytics.logEvent(CATEGORY, EVENT_PLAYED, ACTIVITY_NAME);
                                } else {
                                    // Error creating intent for auto play.
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                        break;

                    case MENU_ID_CACHE:
                        if (playlist != null) {
                            AudioItem cacheItem = playlist.getItem(position);
                            if (cacheItem != null && cacheItem.isCacheable() && !cacheItem.type.isLiveStream()) {
                                // Without a bound cache service the download is started through an
                                // intent with auto play off, so the file is only stored.
                                if (cacheService == null) {
                                    Intent downloadIntent = new Intent(ACTION_CACHE_DOWNLOAD, null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra(EXTRA_FROM_URI, cacheItem.uri);
                                    downloadIntent.putExtra(EXTRA_AUTOPLAY, false);
                                    startService(downloadIntent);
                                } else {
                                    cacheService.startDownload(cacheItem.uri);
                                }
                            }
                        }
                        break;

                    case MENU_ID_CANCEL_CACHE:
                        if (playlist != null && cacheService != null) {
                            AudioItem cacheItem = playlist.getItem(position);
                            if (cacheItem != null) {
                                cacheService.cancelDownload(cacheItem.uri);
                            }
                        }
                        break;

                    // Both entries play the row in the normal way through playTrack.
                    case MENU_ID_PLAY:
                    case MENU_ID_STREAM:
                        playTrack(position);
                        getEventName();
                        getString(R.string.Audio604152_activity_title);
                        Analytics.logEvent(CATEGORY, EVENT_PLAYED, ACTIVITY_NAME);
                        break;

                    // Pause and stop act only when the row is the current track of the playlist
                    // the service holds, so choosing them on another row does nothing.
                    case MENU_ID_PAUSE:
                        if (audioService != null && playlist != null) {
                            Playlist currentPlaylist = audioService.getPlaylist();
                            boolean playlistIsPlaying = playlist.matches(currentPlaylist) && playlist.isCurrentIndex(position);
                            if (playlistIsPlaying) {
                                audioService.retryCount = 0;
                                audioService.setAutoPlay(false);
                                Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                                startService(pauseIntent);
                            }
                        }
                        break;

                    case MENU_ID_STOP:
                        if (audioService != null && playlist != null) {
                            Playlist currentPlaylist = audioService.getPlaylist();
                            boolean playlistIsPlaying = playlist.matches(currentPlaylist) && playlist.isCurrentIndex(position);
                            if (playlistIsPlaying) {
                                audioService.retryCount = 0;
                                audioService.setAutoPlay(false);
                                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                                startService(stopIntent);
                            }
                        }
                        break;

                    // For the playing row playback seeks to the start, and for any row the stored
                    // playback progress of its uri is reset when the cache service is bound; the
                    // list is redrawn only when something changed.
                    case MENU_ID_RESTART:
                        if (audioService != null && playlist != null) {
                            Playlist currentPlaylist = audioService.getPlaylist();
                            boolean playlistIsPlaying = playlist.matches(currentPlaylist) && playlist.isCurrentIndex(position);
                            boolean needsUpdate = false;
                            if (playlistIsPlaying) {
                                audioService.retryCount = 0;
                                audioService.setAutoPlay(false);
                                audioService.seekTo(0);
                                if (cacheService != null) {
                                    cacheService.setPlaybackProgress(playlist.getUri(position), 0);
                                }
                                needsUpdate = true;
                            } else {
                                if (cacheService != null) {
                                    cacheService.setPlaybackProgress(playlist.getUri(position), 0);
                                    needsUpdate = true;
                                }
                            }
                            if (needsUpdate) {
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                        break;

                    // A bound cache service deletes the file directly; otherwise the service is
                    // started with a delete intent for the row's uri.
                    case MENU_ID_DELETE_CACHE_FILE:
                        if (playlist != null) {
                            AudioItem cacheItem = playlist.getItem(position);
                            if (cacheItem != null) {
                                if (cacheService == null) {
                                    // Cache service not bound. Start it with an intent to delete the file.
                                    Intent deleteIntent = new Intent(ACTION_CACHE_DELETE, null, getApplicationContext(), AudioCacheService.class);
                                    deleteIntent.putExtra(EXTRA_FROM_URI, cacheItem.uri);
                                    startService(deleteIntent);
                                } else {
                                    cacheService.deleteCachedFile(cacheItem.uri);
                                }
                            }
                        }
                        break;

                    default:
                        return super.onContextItemSelected(item);
                }
            } else {
                if (playlist != null) {
                    AudioItem contextItem = playlist.getItem(position);
                    if (contextItem != null) {
                        pendingItem = contextItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Negative indexes, such as a NO_POSITION click, are ignored before the track is played.
     */
    @Override
    public final void onItemClick(int index) {
        if (index < 0) {
            return;
        }
        playTrack(index);
        getEventName();
        getString(R.string.Audio604152_activity_title);
        Analytics.logEvent(CATEGORY, EVENT_PLAYED, ACTIVITY_NAME);
    }


    /**
     * Inflates the control bar, wires every button to onClick, sets up the list and restores saved
     * state. The playlist then comes one of three ways: taken from the manager when it is already
     * loading or expanding, requested from it when expandable, or built from the resource arrays
     * right here.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        boolean showingInfo;

        setActivityTitle(R.string.Audio604152_activity_title);

        ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated view keeps the id from its own layout instead of taking the
            // stub's.
            musicControlsStub.setInflatedId(ViewStub.NO_ID);
            View inflated = musicControlsStub.inflate();
            if (inflated == null) {
                musicControlsStub.setVisibility(View.GONE);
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

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (savedInstanceState != null) {
            showingInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            showingTrackInfo = showingInfo;
            lastBadHtml = savedInstanceState.getString(LAST_BAD_HTML);
            // A saved pending item means the progress dialog was open, so the playlist is then
            // accepted at any age below.
            pendingItem = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO);
            if (pendingItem != null) {
                // Track info is requested again in onPrepareDialog.
                showingInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressPending = savedInstanceState.getBoolean(PROGRESS_PENDING);
            refreshNeeded = savedInstanceState.getBoolean(REFRESH_NEEDED);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_EXPANDABLE);
        } else {
            showingInfo = false;
        }

        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra(AUTO_PLAY_TRACK, -1);
            intent.getBooleanExtra(FROM_NOTIFICATION, false);
        }
        autoPlayPending = false;

        // Another instance may already be loading or expanding; its result then arrives through
        // the shared playlist and the receiver instead of a new request.
        boolean expandingByOther = Audio604152_PlaylistManager.isLoadingOrExpanding(this);
        if (!expandingByOther) {
            // Playlist not already loading. We must load or build it ourselves.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio604152_track_types, R.array.Audio604152_track_files);

            if (playlistExpandable) {
                refreshNeeded = true;
                // With track info showing or pending, a max age of 0 is passed so the saved
                // playlist is not replaced while the dialog refers to it.
                boolean allowAnySavedPlaylist = showingTrackInfo || showingInfo;
                // While track info is showing, accept a saved playlist of any age.
                if (!allowAnySavedPlaylist) {
                    loadPlaylist(PLAYLIST_MAX_AGE);
                } else {
                    loadPlaylist(0L);
                }
            } else {

                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.id = INDEX_FILENAME;
                // Non-expandable playlists are built synchronously from the four resource arrays,
                // so the list can be shown at once without a broadcast.
                builder = builder.fromResources(this, R.array.Audio604152_track_files, R.array.Audio604152_track_titles, R.array.Audio604152_track_descriptions, R.array.Audio604152_track_types);
                builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.name = getClass().getName();

                playlist = builder.build();
                setupRecycler();
            }
        } else {
            // Playlist already loading.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio604152_track_types, R.array.Audio604152_track_files);
                refreshNeeded = playlistExpandable;
            }

            // The shared playlist may still be null mid-load; the list is then filled when the
            // loaded or expanded broadcast arrives.
            playlist = Audio604152_PlaylistManager.getSharedPlaylist();
            if (playlist != null) {
                setupRecycler();
            }

            if (Audio604152_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // Volume buttons should control the media sound, not ring volume.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, contentLayout);

        // The display rotation at creation is recorded in lastRotation.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 makes applyThemeColors take the accent from the toolbar theme.
        applyThemeColors(-1);

    }

    /**
     * Binds the audio service with the START action unless already bound or requested, binds the
     * cache service, and registers each receiver only when none is registered, so a second onStart
     * without onStop adds nothing. updateControls shows the idle state until the connection
     * arrives.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound) {
            if (!bindRequested) {
                // Bind to the audio service now.
                bindRequested = true;
                Intent audioServiceIntent = new Intent(ACTION_START, null, this, AudioService.class);
                audioServiceIntent.putExtra(EXTRA_PLAYER_TYPE, 0);
                bindService(audioServiceIntent, audioConnection, Context.BIND_AUTO_CREATE);
            }
        }
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
            cacheBound = true;
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter(BROADCAST_STATE_CHANGED);
            filter.addAction(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
            filter.addAction(BROADCAST_POSITION_CHANGED);
            filter.addAction(BROADCAST_TRACK_CHANGED);
            filter.addAction(BROADCAST_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(ACTION_RINGTONE_SET);
            filter.addAction(ACTION_RINGTONE_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(BROADCAST_PLAYLIST_LOADED);
            filter.addAction(BROADCAST_PLAYLIST_NOT_LOADED);
            filter.addAction(BROADCAST_PLAYLIST_SAVED);
            filter.addAction(BROADCAST_PLAYLIST_EXPANDED);
            filter.addAction(BROADCAST_PLAYLIST_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        updateControls();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Saving here lets restoreScrollPosition return to the first visible row, and the retaining
     * flag is cleared until the next configuration change sets it.
     */
    @Override
    public void onPause() {
        super.onPause();

        // Remember the first visible item.
        saveListPosition();

        retainingInstance = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Each dialog is built once until removeDialog drops it; OK and cancel on the info dialog
     * clear showingTrackInfo so it is not restored after recreation, and cancelling the progress
     * dialog cancels the lookup.
     */
    @Override
    protected Dialog onCreateDialog(int dialogId) {
        ProgressDialog progressDialog = null;
        Dialog dialog;
        switch (dialogId) {
            case DIALOG_TRACK_INFO:
                LayoutInflater layoutInflator = LayoutInflater.from(this);
                trackInfoLayout = layoutInflator.inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoLayout)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            case DIALOG_GETTING_TRACK_INFO:
                progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Pressing back cancels thread and removes dialog.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;

            default:
                dialog = super.onCreateDialog(dialogId);
        }
        return dialog;
    }

    /**
     * The info dialog hides the heading, divider line and text of every empty section and restores
     * the saved scroll after layout. Preparing the progress dialog starts the lookup, so it
     * restarts whenever the dialog is shown again, for example after recreation.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO:
                if (showingTrackInfo) {
                    if (trackInfoLayout != null) {
                        TextView titleView = (TextView) trackInfoLayout.findViewById(R.id.title_text);
                        if (titleView != null) {
                            titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                        }
                        View artistHeading = trackInfoLayout.findViewById(R.id.artist_heading);
                        View artistLine = trackInfoLayout.findViewById(R.id.artist_line);
                        TextView artistView = (TextView) trackInfoLayout.findViewById(R.id.artist_text);
                        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                            if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                            if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                            if (artistView != null) {
                                artistView.setText(trackInfoArtist);
                                artistView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                            if (artistLine != null) artistLine.setVisibility(View.GONE);
                            if (artistView != null) artistView.setVisibility(View.GONE);
                        }

                        View albumHeading = trackInfoLayout.findViewById(R.id.album_heading);
                        View albumLine = trackInfoLayout.findViewById(R.id.album_line);
                        TextView albumView = (TextView) trackInfoLayout.findViewById(R.id.album_text);
                        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                            if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                            if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                            if (albumView != null) {
                                albumView.setText(trackInfoAlbum);
                                albumView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                            if (albumLine != null) albumLine.setVisibility(View.GONE);
                            if (albumView != null) albumView.setVisibility(View.GONE);
                        }

                        View yearHeading = trackInfoLayout.findViewById(R.id.year_heading);
                        View yearLine = trackInfoLayout.findViewById(R.id.year_line);
                        TextView yearView = (TextView) trackInfoLayout.findViewById(R.id.year_text);
                        if (trackInfoYear != null && trackInfoYear.length() > 0) {
                            if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                            if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                            if (yearView != null) {
                                yearView.setText(trackInfoYear);
                                yearView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                            if (yearLine != null) yearLine.setVisibility(View.GONE);
                            if (yearView != null) yearView.setVisibility(View.GONE);
                        }

                        View shoutcastHeading = trackInfoLayout.findViewById(R.id.shoutcast_heading);
                        View shoutcastLine = trackInfoLayout.findViewById(R.id.shoutcast_line);
                        TextView shoutcastView = (TextView) trackInfoLayout.findViewById(R.id.shoutcast_text);
                        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                            if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                            if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                            if (shoutcastView != null) {
                                shoutcastView.setText(trackInfoShoutcast);
                                shoutcastView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                            if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                            if (shoutcastView != null) shoutcastView.setVisibility(View.GONE);
                        }

                        View descriptionHeading = trackInfoLayout.findViewById(R.id.description_heading);
                        View descriptionLine = trackInfoLayout.findViewById(R.id.description_line);
                        TextView descriptionView = (TextView) trackInfoLayout.findViewById(R.id.description_text);
                        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                            if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                            if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                            if (descriptionView != null) {
                                descriptionView.setText(trackInfoDescription);
                                descriptionView.setVisibility(View.VISIBLE);
                                final ScrollView scroll = (ScrollView) trackInfoLayout.findViewById(R.id.scrollview);
                                if (scroll != null) {
                                    // Posted so the scroll runs after the text has been laid out;
                                    // scrolling at once would be limited by the old content
                                    // height.
                                    scroll.post(new Runnable() {
                                        public void run() {
                                            scroll.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                                }
                            }
                        } else {
                            if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                            if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                            if (descriptionView != null) descriptionView.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            case DIALOG_GETTING_TRACK_INFO: {
                final AudioItem audioItem = pendingItem;
                // Request track information.
                if (audioItem != null) {
                    // Live streams use the stream info task unless their uri equals lastBadHtml,
                    // in which case the dialog opens at once with an empty result.
                    if (audioItem.type.isLiveStream()) {
                        if (isDifferentFromLastHtml(audioItem.uri)) {
                            pendingItem = audioItem;

                            StreamInfoTask updateTask = new StreamInfoTask(new StreamInfoTask.Listener() {
                                @Override
                                public void onStreamInfoLoaded(LoadResult newResult) {
                                    showTrackInfo(audioItem, newResult);
                                }
                            });
                            pendingTask = updateTask;
                            updateTask.execute(audioItem.uri);
                        } else {
                            showTrackInfo(audioItem, LoadResult.empty());
                        }
                    } else {
                        pendingItem = audioItem;

                        // One listener serves both the asset and the remote lookup for this item.
                        TrackInfoListener trackInfoListener = new Audio604152_TrackInfoLoadedListener(this, audioItem);

                        if (audioItem.isAsset()) {
                            AssetInfoTask updateTask = new AssetInfoTask(trackInfoListener);
                            pendingTask = updateTask;
                            try {
                                String source = audioItem.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                // Assets sit under the playlist folder when one is set, e.g.
                                // folder "audio" and source "a.mp3" open "audio/a.mp3". Before
                                // the playlist has loaded, no folder is known.
                                String assetFilePath = folder != null && !"".equals(folder) ? folder + "/" + source : source;
                                AssetFileDescriptor fd = getAssets().openFd(assetFilePath);
                                updateTask.execute(fd);
                            }
                            catch (IOException e) {
                                e.printStackTrace();
                                pendingTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        public final void run() {
                                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        }
                                    });
                                }
                            }
                        } else {
                            RemoteInfoTask updateTask = new RemoteInfoTask(trackInfoListener);
                            pendingTask = updateTask;
                            updateTask.execute(audioItem.uri);
                        }
                    }
                } else {
                    // Without an item there is nothing to look up, so the progress dialog is
                    // removed after the current call returns.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            public final void run() {
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        });
                    }
                }
                break;
            }
        }
    }

    /** Forgets the finished track info lookup and the item it was for. */
    void clearTrackInfoTask() {
        pendingTask = null;
        pendingItem = null;
    }

    /** A new info dialog opens scrolled to the top. */
    void resetTrackInfoScroll() {
        trackInfoScrollY = 0;
    }

    /** Drops the built track info dialog so that showDialog builds it for the new item. */
    void discardTrackInfoDialog() {
        removeDialog(DIALOG_TRACK_INFO);
    }

    /**
     * Called by the lookup callbacks; the pending lookup is forgotten at once, then on the main
     * thread the progress dialog is swapped for the info dialog with fresh text scrolled to the
     * top.
     */
    void showTrackInfo(final AudioItem item, final LoadResult result) {
        pendingTask = null;
        pendingItem = null;
        // Post to the end of the queue to remove the progress dialog and show the track info.
        if (handler != null) {
            handler.post(new Runnable() {
                public final void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    applyTrackInfo(item, result);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(Audio604152.DIALOG_TRACK_INFO);
                    isDifferentFromLastHtml(item.uri);
                }
            });
        }
    }

    /**
     * With a stream result, the title gets the current song after a blank line, for example
     * "Radio", a blank line and "Tune", and the stream info lists online status, current and
     * unique listeners, peak, maximum and bitrate on separate lines. Artist, album and year are
     * cleared, so those sections are hidden.
     */
    private void applyTrackInfo(AudioItem item, LoadResult result) {
        String shoutcastInfo;
        if (result != null && result != LoadResult.empty()) {
            final String LINE_SEPARATOR = System.getProperty("line.separator");
            trackInfoTitle = result.getSongTitle().length() > 0 ? item.title + LINE_SEPARATOR + LINE_SEPARATOR + result.getSongTitle() : item.title;
            String statusFormat;
            if (result.online != 0) {
                statusFormat = getString(R.string.metadata_status_online);
            } else {
                statusFormat = getString(R.string.metadata_status_offline);
            }
            String currentFormat = getString(R.string.metadata_current_listeners, Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners));
            String peakFormat = getString(R.string.metadata_peak_listeners, Integer.valueOf(result.peakListeners));
            String maxFormat = getString(R.string.metadata_max_listeners, Integer.valueOf(result.maxListeners));
            String bitrateFormat = getString(R.string.metadata_bitrate, Integer.valueOf(result.bitrate));
            shoutcastInfo = statusFormat + LINE_SEPARATOR + currentFormat + LINE_SEPARATOR + peakFormat + LINE_SEPARATOR + maxFormat + LINE_SEPARATOR + bitrateFormat;
        } else {
            trackInfoTitle = item.title;
            shoutcastInfo = "";
        }
        trackInfoShoutcast = shoutcastInfo;
        // Track info tags.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";

        trackInfoDescription = item.description;
    }

    /**
     * A null uri never counts as different, so a stream without a uri is not looked up.
     */
    private boolean isDifferentFromLastHtml(String newHtml) {
        return newHtml != null && !newHtml.equals(lastBadHtml);
    }

    /**
     * Play hands our playlist to the service and plays its current index, or 0 without a playlist.
     * Previous and next go to the service only while it plays this playlist; otherwise they move
     * only our current index and redraw the list. Shuffle toggles, and repeat cycles OFF,
     * ONE_TRACK, ALL_TRACKS and back to OFF.
     */
    @Override
    public void onClick(View v) {
        int viewId;
        if (v != null) {
            viewId = v.getId();
            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    playIntent.putExtra(EXTRA_TRACK_INDEX, playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra(EXTRA_PLAYER_TYPE, 0);
                    startService(playIntent);
                    getEventName();
                    getString(R.string.Audio604152_activity_title);
                    Analytics.logEvent(CATEGORY, EVENT_PLAYED, ACTIVITY_NAME);
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
            } else if (viewId == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(prevIntent);
                } else {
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
            } else if (viewId == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(nextIntent);
                } else {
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
            } else if (viewId == R.id.indicator_shuffle) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // Toggle shuffle mode.
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    String message = getString(R.string.audio_shuffle_is_on);
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, message);
                } else {
                    String message = getString(R.string.audio_shuffle_is_off);
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, message);
                }
            } else if (viewId == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        String message;
                        message = getString(R.string.repeating_current_song);
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, message);
                        break;

                    case ONE_TRACK:
                        message = getString(R.string.repeating_all_songs);
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, message);
                        break;

                    case ALL_TRACKS:
                        message = getString(R.string.repeat_is_off);
                        setRepeatMode(Playlist.RepeatMode.OFF, message);
                        break;
                }
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * The scroll of the info dialog is read live, and only while it shows; otherwise the last
     * stored offset is kept in the field.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (pendingItem != null) {
            savedInstanceState.putParcelable(GETTING_TRACK_INFO, pendingItem);
        }
        savedInstanceState.putString(LAST_BAD_HTML, lastBadHtml);
        savedInstanceState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && trackInfoLayout != null) {
            View scrollView = trackInfoLayout.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        savedInstanceState.putString(TRACK_INFO_TITLE, trackInfoTitle);
        savedInstanceState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        savedInstanceState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        savedInstanceState.putString(TRACK_INFO_YEAR, trackInfoYear);
        savedInstanceState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        savedInstanceState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
        savedInstanceState.putBoolean(PROGRESS_PENDING, progressPending);
        savedInstanceState.putBoolean(REFRESH_NEEDED, refreshNeeded);
        savedInstanceState.putBoolean(PLAYLIST_EXPANDABLE, playlistExpandable);
        savedInstanceState.putString(STATUS_TEXT, statusText);
    }

    /**
     * Group ids of context menu entries; the entry's item id carries the row position.
     */
    private static final int MENU_ID_RINGTONE = 1;
    private static final int MENU_ID_NOTIFICATION_SOUND = 2;
    private static final int MENU_ID_ALARM_SOUND = 3;
    private static final int MENU_ID_SHARE = 4;
    private static final int MENU_ID_TRACK_INFO = 6;
    private static final int MENU_ID_STREAM_BUFFERED_FILE = 11;
    private static final int MENU_ID_CACHE = 12;
    private static final int MENU_ID_CANCEL_CACHE = 13;
    private static final int MENU_ID_PLAY = 14;
    private static final int MENU_ID_STREAM = 15;
    private static final int MENU_ID_PAUSE = 16;
    private static final int MENU_ID_STOP = 17;
    private static final int MENU_ID_RESTART = 18;
    private static final int MENU_ID_DELETE_CACHE_FILE = 19;

    /**
     * Request code for the system settings screen; the three codes below also serve as permission
     * request codes that map back to a sound type.
     */
    private static final int REQUEST_MANAGE_WRITE_SETTINGS = 50;
    private static final int MY_PERMISSIONS_REQUEST_CALL_PHONE_RINGTONE = 1;
    private static final int MY_PERMISSIONS_REQUEST_CALL_PHONE_NOTIFICATION_SOUND = 2;
    private static final int MY_PERMISSIONS_REQUEST_CALL_PHONE_ALARM_SOUND = 3;
    /**
     * Intent actions and extras exchanged with the services and the playlist manager; the
     * broadcast actions are matched exactly by the IntentFilters registered in onStart.
     */
    private static final String ACTION_START = "net.mivorio.dev528355.app520497.audio.action.START";
    private static final String ACTION_PLAY = "net.mivorio.dev528355.app520497.audio.action.PLAY";
    private static final String ACTION_RINGTONE_SET = "net.mivorio.dev528355.app520497.SetRingtoneService.RINGTONE_SET";
    private static final String ACTION_RINGTONE_ERROR = "net.mivorio.dev528355.app520497.SetRingtoneService.ERROR";
    private static final String EXTRA_AUDIO_ITEM = "net.mivorio.dev528355.app520497.SetRingtoneService.AUDIO_ITEM";
    private static final String EXTRA_AUDIO_FOLDER = "net.mivorio.dev528355.app520497.SetRingtoneService.AUDIO_FOLDER";
    private static final String EXTRA_RINGTONE_TYPE = "net.mivorio.dev528355.app520497.SetRingtoneService.RINGTONE_TYPE";
    private static final String BROADCAST_STATE_CHANGED = "net.mivorio.dev528355.app520497.broadcast.STATE_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = "net.mivorio.dev528355.app520497.broadcast.POSITION_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = "net.mivorio.dev528355.app520497.broadcast.TRACK_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "net.mivorio.dev528355.app520497.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_ERROR = "net.mivorio.dev528355.app520497.broadcast.ERROR";
    private static final String EXTRA_STATE = "net.mivorio.dev528355.app520497.extra.STATE";
    private static final String EXTRA_PLAYER_TYPE = "net.mivorio.dev528355.app520497.extra.PLAYER_TYPE";
    private static final String EXTRA_SEEK_POSITION = "net.mivorio.dev528355.app520497.extra.SEEK_POSITION";
    private static final String EXTRA_TRACK_INDEX = "net.mivorio.dev528355.app520497.extra.TRACK_INDEX";
    private static final String EXTRA_NOW_PLAYING_TEXT = "net.mivorio.dev528355.app520497.extra.NOW_PLAYING_TEXT";
    private static final String EXTRA_ERROR_MESSAGE = "net.mivorio.dev528355.app520497.extra.ERROR_MESSAGE";
    private static final String EXTRA_PLAYLIST_ID = "net.mivorio.dev528355.app520497.extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_MANAGER_PREFIX = "net.mivorio.dev528355.app520497.extra.PLAYLIST_MANAGER_PREFIX";
    private static final String EXTRA_TITLE = "net.mivorio.dev528355.app520497.extra.TITLE";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = "net.mivorio.dev528355.app520497.extra.PLAYLIST_LOAD_INTENT";
    private static final String EXTRA_FROM_URI = "net.mivorio.dev528355.app520497.extra.FROM_URI";
    private static final String EXTRA_AUTOPLAY = "net.mivorio.dev528355.app520497.extra.AUTOPLAY";
    private static final String EXTRA_AUTOPLAY_INTENT = "net.mivorio.dev528355.app520497.extra.AUTOPLAY_INTENT";
    private static final String ACTION_CACHE_DOWNLOAD = "net.mivorio.dev528355.app520497.AudioCache.action.DOWNLOAD";
    private static final String ACTION_CACHE_DELETE = "net.mivorio.dev528355.app520497.AudioCache.action.DELETE";
    private static final String ACTION_LOAD = "net.mivorio.dev528355.app520497.Audio604152.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = "net.mivorio.dev528355.app520497.Audio604152.PlaylistManager.action.SAVE";
    private static final String ACTION_EXPAND = "net.mivorio.dev528355.app520497.Audio604152.PlaylistManager.action.EXPAND";
    private static final String EXTRA_FILENAME = "net.mivorio.dev528355.app520497.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "net.mivorio.dev528355.app520497.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "net.mivorio.dev528355.app520497.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "net.mivorio.dev528355.app520497.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "net.mivorio.dev528355.app520497.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "net.mivorio.dev528355.app520497.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "net.mivorio.dev528355.app520497.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = "net.mivorio.dev528355.app520497.PlaylistManager.extra.STATUS";
    private static final String BROADCAST_PLAYLIST_LOADED = "net.mivorio.dev528355.app520497.Audio604152.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "net.mivorio.dev528355.app520497.Audio604152.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = "net.mivorio.dev528355.app520497.Audio604152.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "net.mivorio.dev528355.app520497.Audio604152.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_ERROR = "net.mivorio.dev528355.app520497.Audio604152.PlaylistManager.broadcast.ERROR";

    /**
     * On return from the settings screen, a granted permission continues to the storage permission
     * step with the stored request; a refusal clears it.
     */
    @Override
    public void onActivityResult(final int requestCode, int resultCode, Intent data) {
        // Changing system settings requires the ACTION_MANAGE_WRITE_SETTINGS permission.
        if (requestCode == REQUEST_MANAGE_WRITE_SETTINGS) {
            if (canWriteSettings()) {

                // We have permission. Set ringtone as requested.
                if (pendingRequestType != -1 && pendingTrackIndex != -1) {
                    setRingtoneWithPermission(pendingRequestType, pendingTrackIndex);
                }
            } else {
                pendingRequestType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The stored row is used because the callback carries only the request code; an empty grant
     * array means the prompt was cancelled, and the pending request is cleared after every
     * outcome.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_CALL_PHONE_RINGTONE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case MY_PERMISSIONS_REQUEST_CALL_PHONE_NOTIFICATION_SOUND: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case MY_PERMISSIONS_REQUEST_CALL_PHONE_ALARM_SOUND: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingRequestType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Checks the submenu entries matching the resolved modes each time the menu opens, so the
     * options menu agrees with the icon toggles.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleModeMenu = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeMenu != null) {
            SubMenu shuffleModeSubMenu = shuffleModeMenu.getSubMenu();
            if (shuffleModeSubMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                MenuItem item = null;
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    item = shuffleModeSubMenu.findItem(R.id.shuffle_mode_off);
                } else {
                    item = shuffleModeSubMenu.findItem(R.id.shuffle_mode_on);
                }
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        MenuItem playbackSubMenuItem = menu.findItem(R.id.repeat_mode);
        if (playbackSubMenuItem != null) {
            SubMenu playbackSubMenu = playbackSubMenuItem.getSubMenu();
            if (playbackSubMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int id = R.id.repeat_mode_off;
                MenuItem selectedItem = null;
                switch (repeatMode) {
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                }
                selectedItem = playbackSubMenu.findItem(id);
                if (selectedItem != null) {
                    selectedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Share is forced into the action bar when enabled, and the refresh item stays only for
     * expandable playlists; a spinner requested earlier is shown now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        int showAsAction;

        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareActionEnabled) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                showAsAction = MenuItem.SHOW_AS_ACTION_ALWAYS;
                shareMenuItem.setShowAsAction(showAsAction);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(showAsAction);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.createOptionsMenu(menuInflater, menu);
    }

    /**
     * Shuffle entries change the mode but leave consumed false, so they also reach the superclass;
     * repeat entries act only when a playlist exists. Refresh saves the list position and
     * re-expands the playlist.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean consumed = false;
        switch (menuItem.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                consumed = true;
                break;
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

            case R.id.refresh:

                saveListPosition();
                startPlaylistExpand();
                getEventName();
                getString(R.string.Audio604152_activity_title);
                Analytics.logEvent(CATEGORY, EVENT_REFRESHED, ACTIVITY_NAME);

                consumed = true;
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    consumed = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    consumed = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    consumed = true;
                }
                break;

            case R.id.share:
                // Get text to be shared.
                String shareText = "";
                // A prepared service supplies the now-playing title, ignoring the placeholder,
                // plus the item's uri when it has a URL; otherwise our playlist's current item is
                // used, and the TrackLabels text fills in when both give nothing.
                if (audioService != null && audioService.isPrepared()) {
                    String nowPlayingTitle = audioService.getNowPlayingText();
                    if (nowPlayingTitle != null && nowPlayingTitle.length() > 0 && !nowPlayingTitle.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, nowPlayingTitle);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null) {
                        if (audioItem.hasUrl()) {
                            String audioItemSource = audioItem.uri;
                            if (shareText.length() > 0) shareText = shareText + " ";
                            shareText = shareText + audioItemSource;
                        }
                    }
                } else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        shareText = getNowPlayingText(playlist.getCurrentItem());
                    }
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, TrackLabels.getLabel(this, currentIndex));
                }

                // Build intent.
                Intent shareIntent = new Intent();
                shareIntent.setAction(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);

                consumed = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                consumed = true;
                break;
        }

        return consumed || super.onOptionsItemSelected(menuItem);
    }

}
