/*
 * An Android screen that shows a playlist of audio tracks with play, pause, seek, previous, next,
 * shuffle and repeat controls. Playback runs in a bound AudioService, and a bound
 * AudioCacheService tracks which tracks have been downloaded. The playlist is either built from
 * resource arrays or loaded, expanded and saved by Audio604183_PlaylistManager through start
 * intents, with the results coming back as local broadcasts. Broadcasts from the player update the
 * seek bar, times, title and buttons, but only while the service plays a playlist matching this
 * one. Binding and receiver registration happen in onStart and are undone in onStop; a track
 * context menu offers track info, sharing, caching and setting a ringtone.
 */
package net.mivorio.dev528355.app520497;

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

public class Audio604183 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener
{
    private static boolean sessionFlag = true;
    /**
     * Static, so every instance of this screen shares one ad policy; shouldShowAds asks it with
     * the key "none".
     */
    private static MivorioActivity.AdPolicy adHelper = new MivorioActivity.AdPolicy();
    /**
     * Last controls-bar colour applied by applyColors; a -1 argument leaves both this field and
     * the bar unchanged.
     */
    private int controlsColor;
    /**
     * Last text passed to setTrackTitle. It is compared with the no_track string to decide whether
     * a new title may replace it, and it is saved as "StatusText" so the title survives
     * recreation.
     */
    private String statusText;
    /**
     * Taken from the binder's serviceRef in onServiceConnected and set to null in onDestroy;
     * callers test it for null before sending intents to the service.
     */
    private AudioService audioService;
    /**
     * Non-null only while registered with the LocalBroadcastManager; onStart registers it once and
     * onStop unregisters it and sets it back to null.
     */
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set to true in onStart right after bindService, before the connection arrives, so it means
     * "bind requested or bound"; onStop relies on it to decide whether to unbind.
     */
    private boolean cacheBound;
    /**
     * The bound cache service; while it is null, cache actions are sent as start intents instead
     * of direct calls.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * One sync task is started for each cache-service connection; onStop cancels it so its loop
     * stops early and its result is ignored.
     */
    private CacheSyncTask cacheTask;
    /**
     * View inflated for dialog 2 in onCreateDialog; onPrepareDialog fills it, and
     * onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the info dialog's scroll view. It is saved and restored across recreation
     * and reset to 0 whenever new info is shown.
     */
    int trackInfoScrollY;
    /**
     * Values shown in the track info dialog; a null or empty value hides that section's heading,
     * divider and text.
     */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    /**
     * Item whose info is being fetched; it is non-null while a fetch is pending, and is saved as
     * "GettingTrackInfo" so a recreated screen knows a fetch was running.
     */
    AudioItem trackInfoItem;
    /**
     * The running info fetch; it is cancelled when the progress dialog is cancelled or the
     * activity is destroyed.
     */
    TrackInfoTask infoTask;
    /**
     * Volatile because it may be read and written on different threads. A live stream whose uri
     * equals this value is not fetched again; an empty result is shown instead.
     */
    volatile String lastBadHtml;
    /**
     * True when the resource track lists can be expanded; it enables saving in onStop and
     * reloading or re-expanding in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Request to play track 0 once both the playlist and the service are available; it is cleared
     * in onCreate and again once it has been acted on.
     */
    private boolean autoPlayFirst;
    /**
     * Set to true when a configuration-change instance is retained and back to false in onPause.
     */
    private boolean configChanging;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh action item, or null when the menu has not been built yet or refresh is not
     * offered.
     */
    private MenuItem refreshItem;
    /**
     * Remembers a refresh-progress request made before the menu item existed; onCreateOptionsMenu
     * starts the progress once the item is found.
     */
    private boolean progressWhenReady;
    /**
     * Whether the options menu keeps the refresh item; it is saved across recreation as
     * "NeedRefreshAction".
     */
    private boolean refreshNeeded;
    /**
     * True while the info dialog is open; it is cleared by that dialog's OK button and by
     * cancelling it.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private PendingTask pendingLoad;
    private SeekBar seekBar;
    private TextView currentTimeView, totalTimeView, trackTitleView;
    private ImageButton playButton, pauseButton;
    /**
     * Index passed to TrackLabels.getLabel to build a share message when no other description is
     * available.
     */
    int trackIndex = -1;
    /**
     * Sound type (1 ringtone, 2 notification, 3 alarm) and track index held across permission
     * dialogs and the system settings screen; -1 means no request is pending, and every outcome
     * resets both to -1.
     */
    private int pendingType = -1, pendingPosition = -1;
    /**
     * Refreshed from PodcastPreferences each time the screen starts.
     */
    private PlayerType playerPrefs = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, so a new message replaces the text of the one on screen
     * instead of queuing behind it.
     */
    private Toast toast = null;
    /**
     * Start values are replaced by applyThemeColors during onCreate; the accent colour marks
     * active controls and the secondary colour dims inactive indicators.
     */
    private int accentColor = 0xdfffffff, secondaryColor = 0xdfffffff;
    /**
     * bindRequested stops onStart from binding a second time while a bind is pending; onStop
     * unbinds when either flag is set and then clears both.
     */
    private boolean serviceBound = false, bindRequested = false;
    /**
     * These flags gate both the context menu entries and the handling of the matching menu
     * choices.
     */
    private boolean ringtoneEnabled = true, notificationEnabled = true,
    alarmEnabled = true, shareContextEnabled = true, shareMenuEnabled = true;
    /**
     * Toggled on every blink tick; false means the next tick hides the time.
     */
    private boolean blinkOn = false;
    /**
     * Created with the activity, so runnables posted from fetch callbacks run on the activity's
     * thread and can touch views and dialogs.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded at creation.
     */
    private int lastRotation = -1;
    /**
     * Track index from the "AutoPlayTrack" intent extra, or -1 for none. Whichever of
     * onServiceConnected and refreshPlaylistView first finds both playlist and service consumes it
     * and resets it to -1, so it plays at most once.
     */
    private int autoPlayTrack = -1;

    /**
     * Runs when the playback service binds: it refreshes the controls, resumes blinking if paused,
     * reconciles this playlist with the service's, consumes any pending auto-play, and syncs the
     * mode indicators.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder must be a ServiceBinder; the service reference comes from its serviceRef.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            // The controls are refreshed before reconciliation, so they reflect whatever the
            // service was already playing.
            updatePlaybackUi();

            // If this playlist is paused, start blinking the time.
            if (audioService != null && isPlayingThisPlaylist()) {
                if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    if (blinkTimer != null)
                        blinkTimer.start();
                }
            }

            // Reconciliation has three cases: a non-empty service playlist that matches ours
            // replaces ours, so both sides share one instance and its current index; a
            // non-matching one is left alone; and a null or empty one receives ours.
            if (playlist != null && audioService != null) {
                Playlist replacementPlaylist = audioService.getPlaylist();
                if (replacementPlaylist != null && replacementPlaylist.size() != 0) {
                    // Adopt the service's playlist when it matches ours.
                    if (playlist.matches(replacementPlaylist)) {
                        playlist = replacementPlaylist;
                        // As everywhere a playlist is handed over, retries are reset and auto-play
                        // is turned off so the service does not start by itself.
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(replacementPlaylist);
                    }
                } else {
                    // The service has no playlist yet, so hand ours over.
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                }
                // The requested track plays only if the service is stopped, or paused on a
                // different playlist. For example, a service paused on this same playlist is not
                // restarted. Either way the request is consumed.
                if (autoPlayTrack >= 0) {
                    boolean playingThisPlaylist = playlist.matches(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !playingThisPlaylist)) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                } else if (autoPlayFirst) {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }
            // The indicators are set from getPlaylistMode and getRepeatMode, which prefer the
            // stored preferences.
            updateShuffleIndicator(getPlaylistMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag changes; audioService keeps its last reference, and onStart will not
            // rebind while bindRequested is still true.
            serviceBound = false;
        }
    };

    /**
     * Runs when the cache service binds: it names its cache files and starts a CacheSyncTask that
     * reconciles cache records with storage and with the player.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            // The cache file names are set before the sync task starts reading cache items.
            audioCacheService.setSharedCacheFile("audio_cache.dat");
            audioCacheService.setActivityCacheFile("Audio604183_cache.dat");
            // A new task is needed for each connection because an AsyncTask instance can be
            // executed only once.
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Audio604183.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // pendingLoad is dropped together with the connection.
            pendingLoad = null;
        }
    };

    /**
     * Has an empty onReceive, so receiving a broadcast here does nothing.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Turns player broadcasts into UI updates. The guard at the top drops every event while the
     * service plays another screen's playlist, so this screen's controls keep their own state.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Events are ignored unless the active playlist came
            // from this activity.
            if (!isPlayingThisPlaylist())
                return;
            // The state extra must name an AudioService.PlaybackState constant;
            // PlaybackState.valueOf throws on null or on an unknown name.
            if ("net.mivorio.dev528355.app520497.broadcast.STATE_CHANGED".equals(action)) {
                String playerState = intent.getStringExtra("net.mivorio.dev528355.app520497.extra.STATE");
                intent.getIntExtra("net.mivorio.dev528355.app520497.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(playerState);
                switch (state) {
                    // Preparing: the service's now-playing text becomes the title, the pause
                    // button is shown, blinking stops, and the position resets to 0:00.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;
                    // Stopped: onStop sets seekBar to null, so it is looked up again here before
                    // being reset.
                    case Stopped:
                        // Reset seek bar and time caption
                        if (seekBar == null)
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // The title is cleared unless it already reads no_track. For example,
                        // "Song A" becomes empty, while "no track" stays as it is.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Playing: a full refresh sets the duration and restarts the one-second
                    // progress updates.
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        // Keep the time displayed but blink it.
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null)
                            blinkTimer.start();
                        break;
                    default:
                        break;
                }
                // Let the playlist view show the new state of its tracks.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                // Whatever the new state, the list is redrawn so each row can show its track's
                // state.
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("net.mivorio.dev528355.app520497.broadcast.POSITION_CHANGED".equals(action)) {
                // The position is used both as seek bar progress and for the time label. The event
                // is ignored while seekBar is null, for example after onStop.
                if (seekBar != null) {
                    int position = intent.getIntExtra("net.mivorio.dev528355.app520497.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("net.mivorio.dev528355.app520497.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // A missing or empty text shows no_track. Otherwise, while the player is stopped,
                // the text is blanked unless the title already reads no_track.
                String nowPlayingText = intent.getStringExtra("net.mivorio.dev528355.app520497.extra.NOW_PLAYING_TEXT");
                if (nowPlayingText == null || nowPlayingText.length() == 0)
                    nowPlayingText = getString(R.string.no_track);
                else {
                    // While stopped, the text is cleared unless the title shows "no track".
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            nowPlayingText = "";
                    }
                }
                // The result is stored in statusText as well as shown.
                setTrackTitle(nowPlayingText);
            } else if ("net.mivorio.dev528355.app520497.broadcast.TRACK_CHANGED".equals(action)) {
                // Not used.
            } else if ("net.mivorio.dev528355.app520497.broadcast.ERROR".equals(action)) {
                // Error message, if any, is displayed in place of the track title
                String error = intent.getStringExtra("net.mivorio.dev528355.app520497.extra.ERROR_MESSAGE");
                // A broadcast without a message leaves the current title unchanged.
                if (error != null)
                    setTrackTitle(error);
            }
        }
    }

    /**
     * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR actions.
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
     * Handles replies from Audio604183_PlaylistManager to the load, expand and save requests this
     * screen starts.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("net.mivorio.dev528355.app520497.Audio604183.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced because it compares the service's
                // playlist with the old one: the service is resynced only if it had no playlist or
                // was playing the one being replaced.
                boolean syncPlayer = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                // The current modes are captured before the swap and written onto the loaded
                // playlist, so the user's shuffle and repeat choices carry over to it.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode mode = getPlaylistMode();
                Playlist loadedPlaylist = Audio604183_PlaylistManager.getPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = mode;
                    // handOffPlaylist moves the service to the new playlist and keeps its current
                    // track when the service was playing a matching one.
                    handOffPlaylist(playlist);
                    // Update playlist view to reflect changes
                    refreshPlaylistView();
                    updateShuffleIndicator(getPlaylistMode());
                    updateRepeatIndicator(getRepeatMode());
                    // A loaded playlist is saved back to the same file; the expanded path below
                    // does not save, because expansion was started with SAVE_AFTER_EXPANDING.
                    savePlaylist();
                    // The playlist is handed to the service a second time, with a reset retry
                    // count, when the service was idle or on the old playlist.
                    if (syncPlayer) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                    updatePlaybackUi();
                    // If the service was paused on this playlist, the paused time starts blinking
                    // again.
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null)
                            blinkTimer.start();
                    }
                }
            } else if ("net.mivorio.dev528355.app520497.Audio604183.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When no saved playlist could be loaded, the playlist is built by expanding the
                // resource lists instead.
                expandPlaylist();
            } else if ("net.mivorio.dev528355.app520497.Audio604183.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same order as the load case: capture the sync decision and the modes first, then
                // swap in the expanded playlist.
                boolean syncPlayer = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                // Retrieve current repeat/shuffle settings
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist expandedPlaylist = Audio604183_PlaylistManager.getPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    handOffPlaylist(playlist);
                    // Update playlist view to reflect changes
                    refreshPlaylistView();
                    updateShuffleIndicator(getPlaylistMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (syncPlayer) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }
                // The refresh progress stops whether or not an expanded playlist was available.
                stopRefreshProgress();
            } else if ("net.mivorio.dev528355.app520497.Audio604183.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do.
            } else if ("net.mivorio.dev528355.app520497.Audio604183.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra must name a PlaylistStatus constant, because valueOf throws
                // otherwise; only ERROR_EXPANDING changes the UI, by stopping the refresh
                // progress.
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
     * Background reconciliation of the cache service's item records with the files on storage and,
     * when bound, with the player's state. It returns a Boolean telling onPostExecute whether the
     * list must be redrawn. The activity field must be set before execute.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio604183 activity;

        @Override
        protected Object doInBackground(Object[] params) {
            // The playlist and the player are read once into locals, so the loop works on the same
            // instances even if the activity's fields change meanwhile.
            Playlist currentPlaylist = activity.playlist;
            AudioService player = activity.audioService;
            boolean refresh = false;
            // Without a cache service or a playlist nothing is checked and the task returns false.
            if (currentPlaylist != null && activity.audioCacheService != null) {
                // With caching disabled, every downloaded record counts as missing its file and is
                // reset below.
                boolean cacheEnabled = CacheSettings.isEnabled();
                boolean queueEnabled = CacheSettings.isAutoDownloadEnabled();
                if (player != null) {
                    // Cache item states are updated from the files on storage
                    // and from the state of the service.
                    boolean usingServicePlaylist = currentPlaylist.matches(player.getPlaylist());
                    // When the service plays another playlist, an empty item stands in, so no
                    // track in this list matches the service's track.
                    AudioItem serviceTrack = (usingServicePlaylist ? player.getCurrentItem() : AudioItem.empty());
                    // The loop checks isCancelled on every pass, so onStop's cancel ends it early.
                    for (int j = 0, size = currentPlaylist.size(); j < size && !isCancelled(); j++) {
                        AudioItem currentTrack = currentPlaylist.getItem(j);
                        if (currentTrack != null) {
                            String file = currentTrack.uri;
                            boolean currentTrackIsServiceTrack = currentTrack.matches(serviceTrack);
                            if (activity.audioCacheService.hasItem(file)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(file);
                                // A record marked downloaded whose file is gone, or whose caching
                                // is disabled, loses its downloaded flag.
                                if (cacheItem.downloaded) {
                                    // Clear the downloaded flag when the cached file is gone.
                                    if (!(cacheEnabled && activity.cachedFileExists(cacheItem.fileName))) {
                                        activity.audioCacheService.setDownloaded(file, false);
                                        refresh = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setDownloaded(file, true);
                                    } else {
                                        activity.audioCacheService.setState(file, CacheItem.CacheState.NONE);
                                    }
                                    refresh = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued items are queued again when auto-download is enabled, but
                                // only if they are cacheable and not live streams.
                                if (queueEnabled && state == CacheItem.CacheState.QUEUED) {
                                    if (currentTrack.isCacheable() && !currentTrack.type.isLiveStream()) {
                                        activity.audioCacheService.queueDownload(currentTrack.uri);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!usingServicePlaylist || !currentTrackIsServiceTrack)) {
                                    // Only the service's current track may stay playing or streaming.
                                    activity.audioCacheService.setState(file, CacheItem.CacheState.STOPPED);
                                    // Only the service's current track may stay PLAYING or
                                    // STREAMING; any other track in those states is set to
                                    // STOPPED.
                                    refresh = true;
                                }
                            }
                            // The service's current track takes its live state: STREAMING or
                            // PLAYING while playing, PAUSED while paused; a stopped player leaves
                            // the record as it is.
                            if (usingServicePlaylist && currentTrackIsServiceTrack) {
                                if (player.isPlaying()) {
                                    if (player.isStreaming())
                                        activity.audioCacheService.setState(file, CacheItem.CacheState.STREAMING);
                                    else
                                        activity.audioCacheService.setState(file, CacheItem.CacheState.PLAYING);
                                    refresh = true;
                                } else if (player.isPaused()) {
                                    activity.audioCacheService.setState(file, CacheItem.CacheState.PAUSED);
                                    refresh = true;
                                }
                            }
                        }
                    }
                } else {
                    // Cache item states are updated to reflect the files on storage.
                    for (int j = 0, size = currentPlaylist.size(); j < size && !isCancelled(); j++) {
                        // With no player bound, only storage is checked: a record whose flag
                        // already agrees with its file is skipped without triggering a redraw.
                        AudioItem currentTrack = currentPlaylist.getItem(j);
                        if (currentTrack != null) {
                            String file = currentTrack.uri;
                            if (activity.audioCacheService.hasItem(file)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(file);
                                if (cacheItem.downloaded) {
                                    if (cacheEnabled && activity.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setDownloaded(file, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheEnabled && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setDownloaded(file, true);
                                    } else {
                                        activity.audioCacheService.setState(file, CacheItem.CacheState.NONE);
                                    }
                                }
                                // Reached only when a record was changed above.
                                refresh = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            // The flag is autoboxed to a Boolean, which onPostExecute unboxes.
            return refresh;
        }

        @Override
        protected void onPostExecute(Object result) {
            // doInBackground returns a Boolean in both its paths, so this cast holds.
            Boolean refresh = (Boolean)result;
            // A cancelled task or a screen without a list view skips the redraw.
            if (!isCancelled() && refresh && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        /**
         * Empty, so a cancelled run never touches the list.
         */
        @Override
        protected void onCancelled() {
        }
    }

    /**
     * Blinks the current time while paused. blinkOn starts false, so the first tick hides the time
     * and the second shows it again, and so on until stopBlinking.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkOn)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Self-rescheduling progress loop: each run copies the service position into the seek bar and
     * label, then posts itself again after 1000 ms while the service is still playing.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    // Set the new progress for the slider
                    int progress = audioService.getCurrentPosition();
                    // A position of -1 means it is unknown; the label then reads 0:00.
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        setCurrentTimeText(TimeFormatter.format(progress));
                    }
                    else {
                        seekBar.setProgress(progress);
                        setCurrentTimeText("0:00");
                    }
                    // Update again in one second if still playing
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * The title comes from a string resource.
     */
    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio604183_activity_title);
    }

    @Override
    protected final String getActivityType() {
        return "Audio";
    }

    /**
     * Asks the shared ad policy under the key "none".
     */
    @Override
    protected final boolean shouldShowAds() {
        return adHelper.isAllowed(this, "none");
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    /**
     * After the base refresh, a banner is loaded into the contentAdLayout container.
     */
    @Override
    public final void refreshAds() {
        super.refreshAds();
        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Updates the seek bar, times, title and buttons from the state of the
     * service for the current track of this playlist.
     */
    private void updatePlaybackUi() {
        // Looked up again on every call because onStop sets seekBar to null.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            // When no service is bound or it plays another playlist, the controls show the idle
            // state: disabled seek bar, 0:00 times, no_track title and no blinking.
            if (audioService == null || !isPlayingThisPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);

                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");

                String msg = getString(R.string.no_track);
                setTrackTitle(msg);

                stopBlinking();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else {
                seekBar.setEnabled(true);

                // The seek bar's max is set to the track duration, so positions from
                // getCurrentPosition map directly onto progress.
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());

                    // Show the name of the current track only if no
                    // track title is set yet.
                    if (trackTitleView == null || (statusText == null || statusText.equals(getString(R.string.no_track)))) {
                        // trackTitleView is null after playTrack, so a newly chosen track always
                        // replaces the title with the service's text.
                        String mediaTitle = audioService.getNowPlayingText();
                        setTrackTitle(mediaTitle);
                    }

                    // A position of -1 shows as 0:00, as in progressUpdater.
                    int progress = audioService.getCurrentPosition();
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        setCurrentTimeText(TimeFormatter.format(progress));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    progress = audioService.getDuration();
                    if (progress != -1) {
                        setTotalTimeText(TimeFormatter.format(progress));
                    }
                    else {
                        setTotalTimeText("0:00");
                    }

                    // Update the progress bar every second.
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                }
                else {
                    // A service that is not prepared leaves the bar enabled at 0, with no duration
                    // set.
                    seekBar.setProgress(0);
                }
                // Replaced on every refresh. User drags seek the service only while it plays this
                // playlist, but the time label follows the drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar bar) {
                    }
                });

                // Passing isPlaying shows the pause button while playing and the play button
                // otherwise.
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Gates most of the UI: true only when both the service and a playlist exist and the service's
     * playlist matches this one.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    /**
     * The time is made visible after stopping, so it never stays hidden from an invisible tick;
     * nothing happens while currentTimeView is still null.
     */
    private void stopBlinking() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Progress is shown by expanding the refresh item's action view; before the menu exists, the
     * request is stored for onCreateOptionsMenu.
     */
    private void startRefreshProgress() {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            progressWhenReady = false;
        }
        else {
            // Start the progress once the menu item exists.
            progressWhenReady = true;
        }
    }

    /**
     * Clearing progressWhenReady also drops any deferred request.
     */
    private void stopRefreshProgress() {
        if (refreshItem != null)
            MenuItemCompat.collapseActionView(refreshItem);
        progressWhenReady = false;
    }

    // Hands a new playlist to the service, keeping the current track when the
    // service plays a matching playlist.
    private void handOffPlaylist(Playlist newPlaylist) {
        // Nothing happens without a service or a new playlist. A null service playlist skips
        // straight to the hand-over.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // If the service's playlist equals the current one, the new playlist's index is
                // kept as is. Otherwise the new playlist must match the service's, or the method
                // returns without handing it over.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // The service's index is trusted only if it points at the item actually
                    // playing; otherwise that item is looked up in the new playlist, first as an
                    // item and then by uri. For example, playing item X at old index 3 and found
                    // at index 5 gives index 5.
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    if (currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            currentIndex = newPlaylist.indexOf(audioItem);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(audioItem.uri);
                            }
                        } else
                            currentIndex = -1;
                    }
                    // An unfound item (-1) or an out-of-range index leaves the new playlist's
                    // current index unchanged.
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // The new playlist carries the service's playback state, so saved state and list
                // rows stay consistent.
                newPlaylist.playerState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

    /**
     * Asks the playlist manager to rebuild the playlist from resource arrays and show refresh
     * progress; the PLAYLIST_EXPANDED or ERROR broadcast ends it.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("net.mivorio.dev528355.app520497.Audio604183.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio604183_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        // Uses the same id as the playlist built directly in onCreate.
        expander.id = "Audio604183/playlist_90";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = getRepeatMode();
        expander.name = getClass().getName();
        // The skeleton playlist is stored in the manager's static slot before the service is
        // started, so the expand action finds it.
        Audio604183_PlaylistManager.setPlaylist(expander.build());
        expandIntent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.FILES_RES_ID", R.array.Audio604183_track_files);
        expandIntent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio604183_track_titles);
        expandIntent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio604183_track_descriptions);
        expandIntent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio604183_track_types);
        expandIntent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.FILENAME", "Audio604183_playlist.json");
        // Expansion also writes the result to the JSON file, which is why the PLAYLIST_EXPANDED
        // handler does not save.
        expandIntent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        startRefreshProgress();
    }

    /**
     * Scrolls to the saved first-visible row, or row 0 when none was saved.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int savedIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(savedIndex);
        }
    }

    /**
     * Stores the first fully visible row and, when there is a playlist, its playback state name
     * and current index; playerState must be non-null for name().
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            // -1 means no row is fully visible, and is stored as 0.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1)
                index = 0;
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);

                    // Save the playback state and current track of the playlist.
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    // commit writes synchronously, so the values are on disk before onPause
                    // returns.
                    editor.commit();
                }
            }
        }
    }

    /**
     * Creates the list adapter on first use and otherwise swaps the playlist into it, then
     * restores the scroll position and consumes any pending auto-play once a service is bound.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null)
            return;

        // The adapter receives this activity as context, as context-menu listener and as
        // item-click listener.
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio604183);
            recyclerView.setAdapter(adapter);
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }
        // The scroll position is restored before auto-play starts.
        restoreListPosition();
        // Same rule as in onServiceConnected: play only if the service is stopped, or paused on
        // another playlist.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean playingThisPlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playingThisPlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else if (autoPlayFirst) {
                boolean playingThisPlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playingThisPlaylist)) {
                    playTrack(0);
                }
            }
            else {
                // With nothing requested, the method returns before autoPlayFirst is touched.
                return;
            }
            autoPlayFirst = false;
        }
    }

    /**
     * A separate named preferences file for shuffle and repeat modes, apart from getPreferences,
     * which holds the list position.
     */
    private SharedPreferences getActivityPrefs() {
        return getSharedPreferences("net.mivorio.dev528355.app520497.AudioActivity", MODE_PRIVATE);
    }

    /**
     * loadRepeatMode defaults to OFF when the key is missing, so the fallbacks below apply only
     * when the preferences object is null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = loadRepeatMode();
        if (mode == null) {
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
     * Same scheme as getRepeatMode, with SEQUENTIAL as the stored default.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode mode = loadPlaylistMode();
        if (mode == null) {
            if (playlist != null)
                mode = playlist.shuffleMode;
            else if (audioService != null)
                mode = audioService.getShuffleMode();
            else
                mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getActivityPrefs();
        if (prefs != null) {
            // A stored name that matches no RepeatMode constant makes valueOf throw.
            String mode = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(mode);
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode loadPlaylistMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getActivityPrefs();
        if (prefs != null) {
            String mode = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(mode);
        }
        return shuffleMode;
    }

    /**
     * Saves this playlist to the shared JSON file; the manager's static slot must hold the
     * playlist before the service starts.
     */
    private void savePlaylist() {
        Intent moveIntent = new Intent("net.mivorio.dev528355.app520497.Audio604183.PlaylistManager.action.SAVE", null, this, Audio604183_PlaylistManager.class);
        moveIntent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.FILENAME", "Audio604183_playlist.json");
        // The playlist is handed to the manager before the save is started.
        Audio604183_PlaylistManager.setPlaylist(playlist);
        // The manager picks up the playlist from its static slot when it handles the SAVE action.
        startService(moveIntent);
    }

    /**
     * Plays one track: it marks the index on the playlist, hands the playlist to the service, and
     * sends the service's play action with the index.
     */
    void playTrack(int index)
    {
        // The current index is set before the hand-over, so the service receives the playlist
        // already pointing at the chosen track.
        if (playlist != null)
            playlist.setCurrentIndex(index);
        // The adapter's item at this index must be non-null, and a service must be bound, or
        // nothing is played.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem selectedItem = adapter != null ? (AudioItem)adapter.getItem(index) : null;
        if (selectedItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setAutoPlay(false);
            // The play action comes from the service itself, so the intent matches whichever
            // service class is bound.
            Intent playItemIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playItemIntent.putExtra("net.mivorio.dev528355.app520497.extra.TRACK_INDEX", index);
            startService(playItemIntent);
            // Setting trackTitleView to null makes updatePlaybackUi replace the title with the new
            // track's text.
            trackTitleView = null;
            // Without a binding, the same play intent also binds, and the connection callback then
            // refreshes the UI.
            if (!serviceBound) {
                bindRequested = true;
                bindService(playItemIntent, audioConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                updatePlaybackUi();
            }
        }
    }

    // Sets the track title and remembers it as the status text.
    private void setTrackTitle(String title) {
        // statusText is updated even when the title view cannot be found.
        statusText = title;
        if (trackTitleView == null)
            trackTitleView = (TextView)findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(title);
    }

    /**
     * The view is found lazily and cached; a missing view is ignored.
     */
    private void setCurrentTimeText(String elapsedTimeText) {
        if (currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(elapsedTimeText);
    }

    /**
     * Same lazy lookup as for the current time.
     */
    private void setTotalTimeText(String totalTimeText) {
        if (totalTimeView == null)
            totalTimeView = (TextView)findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(totalTimeText);
    }

    /**
     * -1 in either argument keeps the current value; the accent colour is passed on to
     * applyThemeColors.
     */
    @Override
    protected final void applyColors(int controlsColor, int accentColor) {
        // Only the controls bar background uses this colour.
        if (controlsColor != -1) {
            this.controlsColor = controlsColor;
            LinearLayout v = (LinearLayout)findViewById(R.id.music_controls);
            if (v != null)
                v.setBackgroundColor(this.controlsColor);
        }
        applyThemeColors(accentColor);
    }

    /**
     * Derives the accent and secondary colours and applies them to the player controls.
     */
    private void applyThemeColors(int accentColor) {
        // -1 takes the text colour of the toolbar theme; if that theme attribute is not found, the
        // accent keeps its previous value.
        if (accentColor == -1) {
            int secondaryTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (secondaryTheme != 0) {
                this.accentColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, secondaryTheme));
            }
        }
        else {
            this.accentColor = accentColor;
        }
        // Secondary starts as the accent and is replaced by a colour derived from the theme and
        // the accent when the theme resolves.
        secondaryColor = this.accentColor;
        int secondaryTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (secondaryTheme != 0) {
            secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, secondaryTheme), this.accentColor);
        }
        // Play, pause, previous, next, the title and both times use the accent; the shuffle and
        // repeat indicators start with the dimmed secondary colour.
        ImageView v = (ImageView)findViewById(R.id.play);
        if (v != null) {
            v.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        v = (ImageView)findViewById(R.id.pause);
        if (v != null) {
            v.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView tv = (TextView)findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(this.accentColor);
        }
        tv = (TextView)findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(this.accentColor);
        }
        v = (ImageView)findViewById(R.id.prev);
        if (v != null) {
            v.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        v = (ImageView)findViewById(R.id.next);
        if (v != null) {
            v.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        v = (ImageView)findViewById(R.id.indicator_shuffle);
        if (v != null) {
            v.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        v = (ImageView)findViewById(R.id.indicator_repeat);
        if (v != null) {
            v.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        tv = (TextView)findViewById(R.id.time_total);
        if (tv != null) {
            tv.setTextColor(this.accentColor);
        }
    }

    /** The fetch is over: no task runs and no item waits for its info. */
    void clearLoadingState() {
        infoTask = null;
        trackInfoItem = null;
    }

    /** A new info dialog opens scrolled to the top. */
    void updateTrackDisplay() {
        trackInfoScrollY = 0;
    }

    /** The info dialog is built afresh for the new values. */
    void updateTrackLabels() {
        removeDialog(2);
    }

    /**
     * Shows the fetched info for an item. Task state is cleared at once, while the dialog work is
     * posted to the handler so it runs on the activity's thread.
     */
    void showTrackInfo(final AudioItem item, final LoadResult result) {
        // Clearing these first ends the loading state before the dialogs change.
        infoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            // The progress dialog is removed before the info dialog is shown.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    String shoutcast = "";
                    // A null result or the LoadResult.empty() instance shows only the item title
                    // and no stream section.
                    if (result != null && result != LoadResult.empty()) {
                        String newLine = System.getProperty("line.separator");
                        if (result.getSongTitle().length() > 0)
                            trackInfoTitle = item.title + newLine + newLine + result.getSongTitle();
                        else
                            trackInfoTitle = item.title;
                        // The stream section lists online status, current and unique listeners,
                        // peak and maximum listeners, and bitrate, one per line; online != 0
                        // selects the online text.
                        shoutcast = getString(result.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                                + newLine + getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners)
                                + newLine + getString(R.string.metadata_peak_listeners, result.peakListeners)
                                + newLine + getString(R.string.metadata_max_listeners, result.maxListeners)
                                + newLine + getString(R.string.metadata_bitrate, result.bitrate);
                    }
                    else
                        trackInfoTitle = item.title;
                    // Artist, album and year are always cleared here, so their sections stay
                    // hidden for this dialog.
                    trackInfoShoutcast = shoutcast;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isDifferentFromLastBad(item.uri);
                }
            });
        }
    }

    /**
     * A null uri counts as not different, so it is never fetched.
     */
    private boolean isDifferentFromLastBad(String item) {
        return item != null && !item.equals(lastBadHtml);
    }

    /**
     * True only when a cache service is bound and the non-empty file name, resolved through
     * getLocalPath, exists on storage.
     */
    private boolean cachedFileExists(String path) {
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getLocalPath(path)).exists();
    }

    /**
     * Sets the shuffle mode on this playlist, on the service's playlist and in preferences so all
     * three agree, then updates the indicator.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        // The mode is set on this playlist, the service playlist and the
        // preferences so that all of them agree.
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }
        // The service's playlist is shuffled only when there is no local playlist or hasSameOrder
        // reports a different order from ours.
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE &&
                    (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true))
                servicePlaylist.shuffle();
        }
        // The indicator is updated even when neither playlist exists.
        updateShuffleIndicator(mode);
        // Write to preferences
        SharedPreferences prefs = getActivityPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        // Menu choices pass null, so only the on-screen button shows a toast.
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Sets the repeat mode on the service, on this playlist and in preferences, then updates the
     * indicator.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        // The mode is set on the service, this playlist and the
        // preferences so that all of them agree.
        if (audioService != null)
            audioService.setRepeatMode(mode);
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        // The indicator follows the requested mode even without a playlist or service.
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getActivityPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * SHUFFLE keeps the current drawable and tints it with the accent; SEQUENTIAL and any other
     * mode reset the icon and dim it.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton indicatorView = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicatorView != null) {
            switch (mode) {
                case SEQUENTIAL:
                    // When in sequential mode we dim the icon to indicate it's off.
                    indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicatorView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    indicatorView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicatorView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one icon; OFF and ALL_TRACKS use the plain repeat icon,
     * dimmed for OFF and accented for ALL_TRACKS.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView indicatorView = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicatorView != null) {
            switch (mode) {
                case OFF:
                    // When not repeating we dim the icon to indicate it's off.
                    indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicatorView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    // The accent filter set on the next line replaces this one.
                    indicatorView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    indicatorView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Accepts the RingtoneManager constants TYPE_RINGTONE (1), TYPE_NOTIFICATION (2) and
     * TYPE_ALARM (4); any other value throws IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        int res = 0;
        switch (type) {
            case 1:
                res = R.string.ringtone;
                break;
            case 2:
                res = R.string.notification_sound;
                break;
            case 4:
                res = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
        return getString(res);
    }

    /**
     * Only MEDIA_MOUNTED counts; read-only or absent storage does not.
     */
    private static boolean isExternalStorageReady() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Checks in order: storage mounted, playlist present, valid index, not a live stream, and
     * telephony for a ringtone. Then it starts SetRingtoneService with the item, the folder and
     * the RingtoneManager type; each failure shows a toast.
     */
    private void startSetRingtone(int index, int type)
    {
        // The error text names the sound type, so type must be one that getSoundTypeName accepts.
        if (!isExternalStorageReady()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist != null) {
            AudioItem item = null;
            if (playlist.isValidIndex(index)) {
                item = playlist.getItem(index);
            }
            if (item != null) {
                if (item.type.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    return;
                }
                else if (!hasTelephony() && type == 1 /* ringtone */) {
                    // A ringtone needs phone hardware; notification and alarm sounds do not.
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }
                // The item goes into the intent as an extra together with the playlist's folder.
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("net.mivorio.dev528355.app520497.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("net.mivorio.dev528355.app520497.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("net.mivorio.dev528355.app520497.SetRingtoneService.RINGTONE_TYPE", type);
                startService(intent);
            }
            else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Before API 23 there is no runtime write-settings check, so the answer is true.
     */
    private boolean canWriteSettings() {
        boolean ok = true;
        if (Build.VERSION.SDK_INT >= 23)
            ok = Settings.System.canWrite(this);
        return ok;
    }

    /**
     * Stores the request, then asks the user to grant write-settings access; OK opens the system
     * screen for this package, and onActivityResult resumes with request code 50.
     */
    private void requestWriteSettings(final int type, final int position) {
        pendingType = type;
        pendingPosition = position;
        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingType = pendingPosition = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                // The result comes back in onActivityResult with request code 50.
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:net.mivorio.dev528355.app520497"));
                                startActivityForResult(intent, 50);
                                break;
                            default:
                                pendingType = pendingPosition = -1;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingType = pendingPosition = -1;
                    }
                });
    }

    /**
     * Needs external-storage write permission before setting a sound. type is the menu numbering
     * 1–3, which doubles as the permission request code so onRequestPermissionsResult can tell the
     * sounds apart.
     */
    private void requestSoundWithPermission(int type, final int position) {
        pendingType = type;
        pendingPosition = position;
        // Without the permission, the request goes to the system, first through an explanation
        // dialog when Android advises one.
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
            PackageManager.PERMISSION_GRANTED) {
            // When a rationale is due, the system request is sent only after the user confirms.
            boolean shouldShowRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (shouldShowRationale) {
                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingType = pendingPosition = -1;
                                        break;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio604183.this, new String[]
                                                        {android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingType);
                                        break;
                                    default:
                                        pendingType = pendingPosition = -1;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingType = pendingPosition = -1;
                            }
                        });
            }
            else {
                // Request code equals type, which onRequestPermissionsResult switches on.
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        }
        else {
            // Maps menu types to RingtoneManager constants: 1 to TYPE_RINGTONE, 2 to
            // TYPE_NOTIFICATION and 3 to TYPE_ALARM, whose value is 4. For example, type 3 becomes
            // 4 before startSetRingtone.
            switch (type) {
                case 1:
                    startSetRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    startSetRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    startSetRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingType = pendingPosition = -1;
        }
    }

    /**
     * Reads the activity class list from a string-array resource.
     */
    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * The request code is the sound type from requestSoundWithPermission; the stored track index
     * is used when the first result is granted.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Pending values are cleared after every result, including denial and codes passed to the
        // superclass.
        pendingType = pendingPosition = -1;
    }

    /**
     * Inflates the options menu, then keeps or removes the share and refresh items by their flags.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // When enabled, share always sits in the action bar with a share icon.
        if (shareMenuEnabled) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only when refresh is needed, and a deferred progress request
        // starts now that the item exists.
        if (refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                startRefreshProgress();
            }
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        // The inflater is passed on so the superclass can add its own items.
        return super.createOptionsMenu(inflater, menu);
    }

    /**
     * Builds the controls and the list, restores dialog and title state, then gets a playlist by
     * one of three paths: loading a saved file, building from resources, or taking the manager's.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must be set before onStart, which registers receivers with it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setActivityTitle(R.string.Audio604183_activity_title);
        // The controls are inflated from a ViewStub with the music_controls id; if inflation
        // yields nothing, the stub is hidden.
        ViewStub inflater = (ViewStub)findViewById(R.id.music_controls);
        if (inflater != null) {
            inflater.setLayoutResource(R.layout.music_controls);
            // -1 is View.NO_ID, so the inflated layout keeps its own root id instead of taking one
            // from the stub.
            inflater.setInflatedId(-1);
            View inflated = inflater.inflate();
            if  (inflated == null) {
                inflater.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton button = (ImageButton)findViewById(R.id.prev);
        if (button != null)
            button.setOnClickListener(this);
        button = (ImageButton)findViewById(R.id.next);
        if (button != null)
            button.setOnClickListener(this);
        button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null)
            button.setOnClickListener(this);
        button = (ImageButton)findViewById(R.id.indicator_repeat);
        if (button != null)
            button.setOnClickListener(this);
        // The recycler view is used without a null check, so the layout must contain it.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean active = false;
        // Restores the info dialog state; a saved trackInfoItem means a fetch was running, which
        // also counts as active.
        if (savedInstanceState != null) {
            active = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = active;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null)
                active = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Only a non-null saved title is shown, and it goes through setTrackTitle so
            // statusText matches it.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // These flags are restored here, so the fresh-start branch below does not recompute
            // them.
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the intent has no auto-play request.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayFirst = false;
        // Three paths. The manager has no playlist and the lists are expandable: offer refresh and
        // load the saved file. The manager has no playlist and the lists are not expandable: build
        // the playlist from resources now. The manager has a playlist: reuse it.
        if (!Audio604183_PlaylistManager.hasPlaylist(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio604183_track_types, R.array.Audio604183_track_files);
            if (playlistExpandable) {
                // Load the saved playlist and show the refresh action item.
                refreshNeeded = true;
                // A saved playlist is valid for a day unless track info is shown or being fetched.
                long maxAge = !showingTrackInfo && !active ? 86400000L : 0L;
                // The saved file may be a day old, 24 × 60 × 60 × 1000 = 86400000 ms, unless track
                // info is showing or being fetched, in which case the maximum age is 0.
                loadPlaylist(maxAge);
            }
            else {
                // Builds the playlist directly from the resource arrays, with the stored modes and
                // the same id used for expansion.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio604183/playlist_90";
                expander = expander.fromResources(this, R.array.Audio604183_track_files, R.array.Audio604183_track_titles,
                        R.array.Audio604183_track_descriptions, R.array.Audio604183_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getPlaylistMode();
                expander.repeatMode = getRepeatMode();
                expander.name = getClass().getName();
                playlist = expander.build();
                refreshPlaylistView();
            }
        }
        else {
            // On a fresh start, expandability is computed from resources; on recreation, the
            // restored flags are kept.
            if (savedInstanceState == null)
                refreshNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Audio604183_track_types, R.array.Audio604183_track_files);
            // The manager's playlist is shown only when it is non-null.
            playlist = Audio604183_PlaylistManager.getPlaylist();
            if (playlist != null)
                refreshPlaylistView();
            // If the manager is still expanding, the refresh progress is shown again.
            if (Audio604183_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }
        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        // The current display rotation is recorded.
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            lastRotation = display.getRotation();
        // -1 derives the accent from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Dialog 2 shows track info and dialog 3 is the progress dialog shown while info is fetched;
     * other ids go to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case 2: {
                // The view is kept in a field so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll position.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }
            // Cancelling the progress dialog cancels the fetch with interruption, clears the
            // pending item and removes the dialog, so the next showDialog(3) builds a new one.
            case 3: {
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Does nothing when no fetch is running.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progress;
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Runs each time one of these dialogs is shown. For dialog 2 it fills the info sections; for
     * dialog 3, preparing the dialog is what starts the fetch.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                // Filled only while info is marked as showing and the view exists.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        String title;
                        // An empty title shows the track_has_no_title text instead.
                        if (trackInfoTitle == null || trackInfoTitle.length() == 0)
                            title = getString(R.string.track_has_no_title);
                        else
                            title = trackInfoTitle;
                        textView.setText(title);
                    }
                    // Each section (artist, album, year, stream, description) shows its heading,
                    // divider and text only when its value is non-empty, and hides all three
                    // otherwise.
                    View header = trackInfoView.findViewById(R.id.artist_heading);
                    View headerDivider = trackInfoView.findViewById(R.id.artist_line);
                    TextView textView1 = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist == null || trackInfoArtist.length() == 0) {
                        if (header != null)
                            header.setVisibility(View.GONE);
                        if (headerDivider != null)
                            headerDivider.setVisibility(View.GONE);
                        if (textView1 != null)
                            textView1.setVisibility(View.GONE);
                    }
                    else {
                        if (header != null)
                            header.setVisibility(View.VISIBLE);
                        if (headerDivider != null)
                            headerDivider.setVisibility(View.VISIBLE);
                        if (textView1 != null) {
                            textView1.setText(trackInfoArtist);
                            textView1.setVisibility(View.VISIBLE);
                        }
                    }
                    header = trackInfoView.findViewById(R.id.album_heading);
                    headerDivider = trackInfoView.findViewById(R.id.album_line);
                    textView1 = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum == null || trackInfoAlbum.length() == 0) {
                        if (header != null)
                            header.setVisibility(View.GONE);
                        if (headerDivider != null)
                            headerDivider.setVisibility(View.GONE);
                        if (textView1 != null)
                            textView1.setVisibility(View.GONE);
                    }
                    else {
                        if (header != null)
                            header.setVisibility(View.VISIBLE);
                        if (headerDivider != null)
                            headerDivider.setVisibility(View.VISIBLE);
                        if (textView1 != null) {
                            textView1.setText(trackInfoAlbum);
                            textView1.setVisibility(View.VISIBLE);
                        }
                    }
                    header = trackInfoView.findViewById(R.id.year_heading);
                    headerDivider = trackInfoView.findViewById(R.id.year_line);
                    textView1 = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear == null || trackInfoYear.length() == 0) {
                        if (header != null)
                            header.setVisibility(View.GONE);
                        if (headerDivider != null)
                            headerDivider.setVisibility(View.GONE);
                        if (textView1 != null)
                            textView1.setVisibility(View.GONE);
                    }
                    else {
                        if (header != null)
                            header.setVisibility(View.VISIBLE);
                        if (headerDivider != null)
                            headerDivider.setVisibility(View.VISIBLE);
                        if (textView1 != null) {
                            textView1.setText(trackInfoYear);
                            textView1.setVisibility(View.VISIBLE);
                        }
                    }
                    header = trackInfoView.findViewById(R.id.shoutcast_heading);
                    headerDivider = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView1 = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast == null || trackInfoShoutcast.length() == 0) {
                        if (header != null)
                            header.setVisibility(View.GONE);
                        if (headerDivider != null)
                            headerDivider.setVisibility(View.GONE);
                        if (textView1 != null)
                            textView1.setVisibility(View.GONE);
                    }
                    else {
                        if (header != null)
                            header.setVisibility(View.VISIBLE);
                        if (headerDivider != null)
                            headerDivider.setVisibility(View.VISIBLE);
                        if (textView1 != null) {
                            textView1.setText(trackInfoShoutcast);
                            textView1.setVisibility(View.VISIBLE);
                        }
                    }
                    header = trackInfoView.findViewById(R.id.description_heading);
                    headerDivider = trackInfoView.findViewById(R.id.description_line);
                    textView1 = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription == null || trackInfoDescription.length() == 0) {
                        if (header != null)
                            header.setVisibility(View.GONE);
                        if (headerDivider != null)
                            headerDivider.setVisibility(View.GONE);
                        if (textView1 != null)
                            textView1.setVisibility(View.GONE);
                    }
                    else {
                        if (header != null)
                            header.setVisibility(View.VISIBLE);
                        if (headerDivider != null)
                            headerDivider.setVisibility(View.VISIBLE);
                        if (textView1 != null) {
                            textView1.setText(trackInfoDescription);
                            textView1.setVisibility(View.VISIBLE);
                            // The scroll is posted so it runs after layout, when the description
                            // height is known and the saved offset can be reached.
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                }
                break;
            // Starts the info fetch for trackInfoItem, picking the task by kind of item: stream
            // info, asset file info or remote file info.
            case 3:
                if (trackInfoItem != null) {
                    final AudioItem item = trackInfoItem;
                    // A live stream whose uri equals lastBadHtml is not fetched; an empty result
                    // is shown at once.
                    if (item.type.isLiveStream()) {
                        // The uri must be non-null for a fetch to start.
                        if (isDifferentFromLastBad(item.uri)) {
                            trackInfoItem = item;
                            Audio604183_AudioLoadCallback callback = new Audio604183_AudioLoadCallback(this, item);
                            StreamInfoTask task = new StreamInfoTask(callback);
                            infoTask = task;
                            task.execute(item.uri);
                        }
                        else {
                            showTrackInfo(item, LoadResult.empty());
                        }
                    }
                    else {
                        // Asset and remote files share the AudioInfoCallback; only the task
                        // differs.
                        trackInfoItem = item;
                        AudioInfoCallback callback = new AudioInfoCallback(this, item);
                        if (item.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(callback);
                            infoTask = task;
                            try {
                                String fileName = item.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                // Asset path is folder/uri when the playlist names a folder. For
                                // example, folder "audio" and uri "a.mp3" give "audio/a.mp3"; an
                                // empty folder gives "a.mp3".
                                String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                                task.execute(getAssets().openFd(path));
                            } catch (IOException e) {
                                // If the asset cannot be opened, the fetch state is cleared and a
                                // reset task for the item is posted.
                                e.printStackTrace();
                                infoTask = null;
                                trackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new AudioResetTask(this, item));
                                }
                            }
                        }
                        else {
                            RemoteInfoTask task = new RemoteInfoTask(callback);
                            infoTask = task;
                            task.execute(item.uri);
                        }
                    }
                }
                else {
                    // With no item to fetch, an error task is posted instead.
                    if (handler != null) {
                        handler.post(new Audio604183_TrackInfoErrorTask(this));
                    }
                }
                break;
        }
    }

    /**
     * Saves the fetch and dialog state plus the menu and title flags that onCreate restores under
     * the same keys.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Saved only while a fetch is pending, which onCreate reads as "active".
        AudioItem item = trackInfoItem;
        if (item != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", item);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        boolean showing = showingTrackInfo;
        savedInstanceState.putBoolean("ShowingTrackInfo", showing);
        // The scroll offset is read from the live view only while the dialog is showing; otherwise
        // the saved value is the field's last value.
        if (showing && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", refreshNeeded);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Shuffle choices leave handled false, so the superclass also sees them; repeat choices are
     * handled only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            // No toast for menu choices, because the message is null.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            // Without a playlist the repeat choice falls through to the superclass.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            // Only shows a toast; no track is selected.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // The list position is saved first, so the list can return to the same row when the
            // expanded playlist arrives.
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                getEventName();
                getString(R.string.Audio604183_activity_title);
                Analytics.logEvent("Audio", "Refresh", "Audio604183");
                handled = true;
                break;
            case R.id.share:
            {
                String message = "";

                // Describe what the service plays, or else the current track of this playlist.
                if (audioService != null && audioService.isPrepared()) {
                    // The service text is used unless it is empty or equals no_track; a track with
                    // a URL then appends its uri after a space.
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 &&
                            !title.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, title);
                    }
                    // The uri is added only when hasUrl is true.
                    AudioItem track = audioService.getCurrentItem();
                    if (track != null && track.hasUrl()) {
                        if (message.length() > 0)
                            message += " ";
                        message += track.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Without a prepared service, the playlist's current item is described
                    // instead.
                    message = describeItem(playlist.getCurrentItem());
                }
                // When every source gave nothing, the share text uses the label for trackIndex.
                if (message.length() == 0) {
                    message = getString(R.string.listening_to,
                            TrackLabels.getLabel(this, trackIndex));
                }
                // A plain-text send intent, so the user picks the app to share with.
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(intent);
                handled = true;
                break;
            }
            // Sends the service its own stop action; without a service nothing is sent, but the
            // item still counts as handled.
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            default:
                break;
        }
        if (!handled)
            return super.onOptionsItemSelected(item);
        return true;
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
     * opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem subMenuItem = menu.findItem(R.id.shuffle_mode);
        if (subMenuItem != null) {
            SubMenu subMenu = subMenuItem.getSubMenu();
            if (subMenu != null) {
                // Any mode other than SEQUENTIAL checks the "on" entry.
                int itemId = (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                MenuItem item = subMenu.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        subMenuItem = menu.findItem(R.id.repeat_mode);
        if (subMenuItem != null) {
            SubMenu subMenu = subMenuItem.getSubMenu();
            if (subMenu != null) {
                // Modes without a case keep the "off" entry.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int repeatModeMenuId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        repeatModeMenuId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatModeMenuId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem item = subMenu.findItem(repeatModeMenuId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Each time the screen pauses, the list position is saved.
     */
    @Override
    public void onPause() {
        super.onPause();
        // Saving happens before configChanging is cleared.
        saveListPosition();
        configChanging = false;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Applies only to expandable playlists: an EXPANDED status expands again, and a SAVED status
     * reloads the file if it is at most a day old.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            // Other statuses leave the current playlist as it is.
            PlaylistStatus status = Audio604183_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    /**
     * Asks the manager to load the saved JSON file; the outcome arrives as PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAge) {
        Intent loadIntent = new Intent("net.mivorio.dev528355.app520497.Audio604183.PlaylistManager.action.LOAD", null, this, Audio604183_PlaylistManager.class);
        loadIntent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.FILENAME", "Audio604183_playlist.json");
        // Maximum age in milliseconds, as passed by onCreate and onRestart.
        loadIntent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(loadIntent);
    }

    /**
     * Request code 50 is the write-settings screen from requestWriteSettings.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // If access is now granted, the whole request runs again through the storage permission
        // step; otherwise the pending values are dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // Try again.
                if (pendingType != -1 && pendingPosition != -1) {
                    // This path re-runs the storage permission check before the sound is set.
                    requestSoundWithPermission(pendingType, pendingPosition);
                }
            }
            else {
                pendingType = pendingPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Binds both services once, registers each receiver once, and refreshes the controls; onStop
     * undoes all of this.
     */
    @Override
    public void onStart() {
        super.onStart();

        // The player type is re-read on every start, so a preference change takes effect on
        // return.
        playerPrefs = PodcastPreferences.getPlayerType(this);

        // Binding with the START action; the connection then reconciles the playlists.
        if (!serviceBound) {
            if (!bindRequested) {
                bindRequested = true;
                Intent serviceIntent = new Intent("net.mivorio.dev528355.app520497.audio.action.START", null, this, AudioService.class);
                serviceIntent.putExtra("net.mivorio.dev528355.app520497.extra.PLAYER_TYPE", 0);
                bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
            }
        }
        // The flag is set immediately, before the connection arrives, so a second start does not
        // bind twice.
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
            cacheBound = true;
        }

        // Each receiver is created and registered only when its field is null, so repeated starts
        // do not double-register.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev528355.app520497.broadcast.STATE_CHANGED");
            filter.addAction("net.mivorio.dev528355.app520497.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("net.mivorio.dev528355.app520497.broadcast.POSITION_CHANGED");
            filter.addAction("net.mivorio.dev528355.app520497.broadcast.TRACK_CHANGED");
            filter.addAction("net.mivorio.dev528355.app520497.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev528355.app520497.SetRingtoneService.RINGTONE_SET");
            filter.addAction("net.mivorio.dev528355.app520497.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev528355.app520497.Audio604183.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("net.mivorio.dev528355.app520497.Audio604183.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("net.mivorio.dev528355.app520497.Audio604183.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("net.mivorio.dev528355.app520497.Audio604183.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("net.mivorio.dev528355.app520497.Audio604183.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        // Before the service connects this shows the idle, no-track state.
        updatePlaybackUi();
    }

    /**
     * Saves the playlist if needed, stops the cache sync, unbinds both services, unregisters
     * receivers and drops cached views.
     */
    @Override
    public void onStop() {
        super.onStop();

        // A save is started only if the manager is not already saving.
        if (playlistExpandable) {
            if (!Audio604183_PlaylistManager.isSaving(this))
                savePlaylist();
        }

        // The sync task is cancelled before the cache service it uses is unbound.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinding is tied to the flags, so each service is unbound at most once per start.
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        // Both flags are cleared together, so the next onStart binds again.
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
        // These views are found again on next use.
        trackTitleView = null;
        seekBar = null;
        stopRefreshProgress();
    }

    /**
     * Cancels a running info fetch and stops the blink timer before the superclass tears the
     * activity down.
     */
    @Override
    public void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        // blinkTimer is created with the activity, so it can be stopped without a null check.
        blinkTimer.stop();
        super.onDestroy();
    }

    /**
     * Marks that a configuration change is in progress before the superclass builds the retained
     * object.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    // Returns the name of the event for tracking purposes
    private static String getEventName() {
        // Gives "audio_event".
        String className = "Audio";
        return className.toLowerCase() + "_event";
    }

    /**
     * The menu item id carries the track index and the group id selects the action; any group
     * without a case goes to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // -1 is treated as no track and goes to the superclass.
        int index = item.getItemId();
        if (index != -1) {
            // Groups 6 and 1–4 match those added in onCreateItemContextMenu.
            int groupId = item.getGroupId();
            switch (groupId) {
                // Showing dialog 3 makes onPrepareDialog start the fetch for this item.
                case 6: // track info
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(index);
                        if (trackItem != null) {
                            trackInfoItem = trackItem;
                            showDialog(3);
                        }
                    }
                    break;
                // Write-settings access comes first, then storage permission, then the sound is
                // set.
                case 1: // ringtone
                    if (!ringtoneEnabled)
                        break;
                    // Groups 1–3 share the same permission flow and differ only by sound type.
                    if (canWriteSettings()) {
                        requestSoundWithPermission(1, index);
                    }
                    else {
                        requestWriteSettings(1, index);
                    }
                    break;
                case 2: // notification sound
                    if (!notificationEnabled)
                        break;
                    if (canWriteSettings()) {
                        requestSoundWithPermission(2, index);
                    }
                    else {
                        requestWriteSettings(2, index);
                    }
                    break;
                case 3: // alarm sound
                    if (!alarmEnabled)
                        break;
                    if (canWriteSettings()) {
                        requestSoundWithPermission(3, index);
                    }
                    else {
                        requestWriteSettings(3, index);
                    }
                    break;
                // The block runs only when sharing is enabled; it builds the same kind of text as
                // the share menu item.
                case 4: // share
                    if (!shareContextEnabled)
                        break;
                {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(index);
                        if (trackItem != null) {
                            String message = describeItem(trackItem);
                            if (message.length() == 0) {
                                message = getString(R.string.listening_to,
                                        TrackLabels.getLabel(this, trackIndex));
                            }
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
                // Plays a track while it downloads: a play PendingIntent, plus one that reloads
                // this playlist, is handed to the cache service, which starts playback when its
                // download allows.
                case 11: // play while caching
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(index);
                        if (trackItem != null && trackItem.isCacheable() && !trackItem.type.isLiveStream()) {
                            // Each pending intent gets a fresh request code, so earlier ones with
                            // other extras are not reused.
                            int requestCode = RequestCodes.next();
                            Playlist localPlaylist = playlist;
                            String title = trackItem.title;
                            Intent playIntent = new Intent("net.mivorio.dev528355.app520497.audio.action.PLAY", null, this,
                                    AudioService.class);
                            playIntent.putExtra("net.mivorio.dev528355.app520497.extra.TRACK_INDEX", index);
                            playIntent.putExtra("net.mivorio.dev528355.app520497.extra.PLAYER_TYPE", 0);
                            // The playlist id and manager prefix let the service find which
                            // playlist the index refers to.
                            if (localPlaylist != null) {
                                playIntent.putExtra("net.mivorio.dev528355.app520497.extra.PLAYLIST_ID", localPlaylist.id);
                            }
                            playIntent.putExtra("net.mivorio.dev528355.app520497.extra.PLAYLIST_MANAGER_PREFIX", Audio604183_PlaylistManager.getPrefix());
                            if (title != null && !title.isEmpty())
                                playIntent.putExtra("net.mivorio.dev528355.app520497.extra.TITLE", title);
                            // Add a pending intent that will load the current playlist again.
                            Intent playlistIntent = Audio604183_PlaylistManager.createLoadIntent(this, "Audio604183_playlist.json");
                            // Lets the service reload this screen's saved playlist.
                            playIntent.putExtra("net.mivorio.dev528355.app520497.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodes.next(), playlistIntent, 0));
                            // Flags 0 create or reuse the PendingIntent under this request code.
                            PendingIntent playPending = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (playPending != null) {
                                // A bound cache service takes the download directly; otherwise a
                                // DOWNLOAD start intent carries the same request.
                                if (audioCacheService != null) {
                                    audioCacheService.download(trackItem.uri, false, true, playPending);
                                } else {
                                    // Download through the cache service, which starts playback when done.
                                    Intent sendIntent = new Intent("net.mivorio.dev528355.app520497.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    sendIntent.putExtra("net.mivorio.dev528355.app520497.extra.FROM_URI", trackItem.uri);
                                    sendIntent.putExtra("net.mivorio.dev528355.app520497.extra.AUTOPLAY", true);
                                    sendIntent.putExtra("net.mivorio.dev528355.app520497.extra.AUTOPLAY_INTENT", playPending);
                                    startService(sendIntent);
                                }
                                getEventName();
                                getString(R.string.Audio604183_activity_title);
                                Analytics.logEvent("Audio", "Play", "Audio604183");
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                // Cacheable, non-live tracks are queued through the bound service, or started with
                // auto-play off through an intent.
                case 12: // cache
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(index);
                        if (trackItem != null && trackItem.isCacheable() && !trackItem.type.isLiveStream()) {
                            // Without a bound service the download goes through a start intent.
                            if (audioCacheService == null) {
                                Intent intent = new Intent("net.mivorio.dev528355.app520497.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("net.mivorio.dev528355.app520497.extra.FROM_URI", trackItem.uri);
                                intent.putExtra("net.mivorio.dev528355.app520497.extra.AUTOPLAY", false);
                                startService(intent);
                            } else {
                                audioCacheService.queueDownload(trackItem.uri);
                            }
                        }
                    }
                    break;
                // Cancelling needs the bound cache service; without it nothing happens.
                case 13: // cancel caching
                    if (playlist != null && audioCacheService != null) {
                        AudioItem trackItem = playlist.getItem(index);
                        if (trackItem != null)
                            audioCacheService.cancelDownload(trackItem.uri);
                    }
                    break;
                // Groups 14 and 15 both play the track.
                case 14:
                case 15: // play
                    playTrack(index);
                    getEventName();
                    getString(R.string.Audio604183_activity_title);
                    Analytics.logEvent("Audio", "Play", "Audio604183");
                    break;
                // Pause and stop act only on the service's current track of this same playlist.
                case 16: // pause
                    if (audioService != null && playlist != null
                            && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case 17: // stop
                    if (audioService != null && playlist != null
                            && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                // Rewinds the current track by seeking to 0 and clears its saved cache position.
                // For any other track only the cache position is cleared, and the list is redrawn
                // when something changed.
                case 18: // back to the start of the track
                    if (audioService != null && playlist != null) {
                        boolean changed = false;
                        if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            audioService.retryCount = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setPosition(playlist.getUri(index), 0);
                            }
                            changed = true;
                        } else if (audioCacheService != null) {
                            // The cache position is reset even when the track is not playing.
                            audioCacheService.setPosition(playlist.getUri(index), 0);
                            changed = true;
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    }
                    break;
                // Deletion goes through the bound service, or through a DELETE start intent when
                // none is bound.
                case 19: // delete cached file
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(index);
                        if (trackItem != null) {
                            if (audioCacheService == null) {
                                Intent intent = new Intent("net.mivorio.dev528355.app520497.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("net.mivorio.dev528355.app520497.extra.FROM_URI", trackItem.uri);
                                startService(intent);
                            } else {
                                audioCacheService.deleteCachedFile(trackItem.uri);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        }
        else {
            return super.onContextItemSelected(item);
        }
    }

    /**
     * Fills the context menu of a track in the playlist.
     * @param menu a context menu for the track
     * @param item the index of the track the context menu applies to
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int item) {
        // Adds entries only for a valid index. Each entry's item id is the track index and its
        // group id selects the action in onContextItemSelected: 6 info, 1 ringtone, 2
        // notification, 3 alarm, 4 share.
        if (playlist != null && playlist.isValidIndex(item)) {
            AudioItem audioItem = playlist.getItem(item);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, item, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Only enable ringtone context menu item if we have telephony available as well.
            if (ringtoneEnabled && hasTelephony())
                menu.add(1, item, 0, R.string.audio_context_menu_ringtone);
            // Notification, alarm and share entries depend only on their flags.
            if (notificationEnabled)
                menu.add(2, item, 0, R.string.audio_context_menu_notification_sound);
            if (alarmEnabled)
                menu.add(3, item, 0, R.string.audio_context_menu_alarm_sound);
            if (shareContextEnabled)
                menu.add(4, item, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Builds the share text for an item. For example, title "T", artist "A", no album, year "Y"
     * gives "T (A, Y)", followed by a space and the uri when hasUrl is true; without a title, the
     * uri alone is used.
     */
    private String describeItem(AudioItem item) {
        String message = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                boolean hasArtist = (item.artist != null && item.artist.length() > 0);
                boolean hasAlbum = (item.album != null && item.album.length() > 0);
                boolean hasYear = (item.year != null && item.year.length() > 0);
                // Artist, album and year are added in that order, separated by commas; the
                // parentheses appear only when at least one exists.
                if (hasArtist || hasAlbum || hasYear) {
                    String description = title + " (";
                    if (hasArtist) {
                        description += item.artist;
                        if (hasAlbum)
                            description += ", " + item.album;
                        if (hasYear)
                            description += ", " + item.year;
                    }
                    else if (hasAlbum) {
                        description += item.album;
                        if (hasYear)
                            description += ", " + item.year;
                    }
                    else if (hasYear) {
                        description += item.year;
                    }
                    title = description + ")";
                }
                // The uri is appended only when the item reports a URL.
                if (item.hasUrl())
                    message = (title.length() > 0 ? title + " " : title) + item.uri;
                else
                    message = title;
            }
            else if (item.uri != null && item.uri.length() > 0)
                message = item.uri;
        }
        // The result is always wrapped in the listening_to string, even when the description is
        // empty.
        return getString(R.string.listening_to, message);
    }

    /**
     * Negative indexes are ignored; otherwise the tap plays the track and logs a Play event.
     */
    @Override
    public final void onItemClick(int index) {
        if (index < 0)
            return;
        playTrack(index);
        getEventName();
        getString(R.string.Audio604183_activity_title);
        Analytics.logEvent("Audio", "Play", "Audio604183");
    }

    /**
     * Both buttons use the same listener, which tells them apart by the which argument; dismissing
     * the dialog calls the cancel listener.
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
     * Empty or null text shows nothing.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Without a TelephonyManager the device is assumed to have telephony; otherwise it needs a
     * phone type other than PHONE_TYPE_NONE.
     */
    private boolean hasTelephony() {
        boolean hasTelephony = true;
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // A null manager leaves the answer true.
        if (telephonyManager != null)
            hasTelephony = (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        return hasTelephony;
    }

    /**
     * Handles the control buttons. Play, pause and stop go to the service; previous and next go to
     * the service only while it plays this playlist, and otherwise just move the local playlist's
     * index.
     */
    @Override
    public void onClick(View v) {
        if (v == null)
            return;
        int id = v.getId();
        // Play hands this playlist to the service and starts it at the current index, or at 0
        // without a playlist.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // A playlist with no current index sends its -1 as the index.
                intent.putExtra("net.mivorio.dev528355.app520497.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("net.mivorio.dev528355.app520497.extra.PLAYER_TYPE", 0);
                startService(intent);
                getEventName();
                getString(R.string.Audio604183_activity_title);
                Analytics.logEvent("Audio", "Play", "Audio604183");
            }
        }
        else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.prev) {
            // While another playlist plays, previous moves only this list's index and redraws the
            // rows.
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else {
                // With no playlist, a toast reports it.
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (id == R.id.next) {
            // Next works like previous, advancing locally for a MANUAL reason.
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else {
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (id == R.id.indicator_shuffle) {
            // The button toggles between SEQUENTIAL and SHUFFLE and shows a toast naming the new
            // state.
            if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            else
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
        else if (id == R.id.indicator_repeat) {
            // Each press cycles the repeat mode: OFF to ONE_TRACK, ONE_TRACK to ALL_TRACKS,
            // ALL_TRACKS back to OFF.
            Playlist.RepeatMode mode = getRepeatMode();
            switch (mode) {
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

    /**
     * true means playing: pause is visible and play hidden. false shows play and hides pause.
     */
    private void updatePlayPauseButtons(boolean show) {
        // Playback of another playlist never shows the pause button here.
        show = (show && isPlayingThisPlaylist());
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) {
            if (show)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) {
            if (show)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

}
