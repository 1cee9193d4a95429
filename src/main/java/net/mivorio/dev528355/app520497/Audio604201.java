/*
 * Runs one audio playlist screen: it shows the tracks in a list, sends play, pause, seek and mode
 * commands to a bound AudioService, and keeps the download and playback states in a bound
 * AudioCacheService in step with storage and the player. onCreate builds the playlist straight
 * from resource arrays or asks the Audio604201_PlaylistManager service to load or expand it, and
 * the result comes back as a local broadcast to PlaylistManagerReceiver. onStart binds both
 * services and registers the receivers, and onStop saves, unbinds and unregisters them. The
 * connection callbacks reconcile this screen's playlist with the service's copy and run any
 * autoplay request. AudioServiceReceiver then repaints the controls from playback broadcasts,
 * while track info, pending sound-setting requests and refresh progress live in fields that carry
 * across dialogs, permission prompts and recreation.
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
 * Listens for clicks on its own controls, and the PlaylistAdapter calls it back for row clicks and
 * row context menus; row menu actions are told apart by menu group id, with the row index carried
 * as the item id.
 */
public class Audio604201 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private SeekBar seekBar;
    private TextView currentTimeText;
    private TextView totalTimeText;
    private TextView trackTitleText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private LocalBroadcastManager localBroadcastManager;
    private Playlist playlist;
    /**
     * Passed to TrackLabels.getLabel to build a fallback share text when no track description is
     * available.
     */
    int nowPlayingIndex = -1;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    private PendingTask cacheWatcher;
    /**
     * Holds a set-as-sound request while the write-settings screen or the storage permission
     * prompt is open; -1 means nothing is pending. The value is also reused as the permission
     * request code.
     */
    private int pendingType = -1;
    /**
     * Row index that goes with pendingType; it is reset to -1 together with pendingType on every
     * cancel, denial and completion path.
     */
    private int pendingItemIndex = -1;
    /**
     * These three values act both as pendingType and as permission request codes, and
     * setSoundAfterPermission and onRequestPermissionsResult map each one to a RingtoneManager
     * type.
     */
    private final static int GET_STORAGE_ACCESS_FOR_RINGTONE = 1;
    private final static int GET_STORAGE_ACCESS_FOR_NOTIFICATION = 2;
    private final static int GET_STORAGE_ACCESS_FOR_ALARM = 3;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Last text given to setTrackTitle, kept even when the title view is missing; the code
     * compares it with the no_track string to decide whether to blank the title on stop, and it is
     * saved across recreation.
     */
    private String statusText;
    /**
     * A single Toast is reused by showToast, so repeated mode toggles replace the text on screen
     * instead of queueing separate toasts.
     */
    private Toast toast = null;
    private int backgroundColor;
    private int accentColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * True only between onServiceConnected and a disconnect or onStop; audioService itself is not
     * cleared on disconnect.
     */
    private boolean serviceBound = false;
    /**
     * Set as soon as bindService is called, so onStart does not bind a second time before the
     * connection callback arrives; onStop unbinds when either flag is set.
     */
    private boolean bindRequested = false;
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareContextEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * True when the resource arrays need expanding through the playlist manager, which is the case
     * that uses the refresh action and the save in onStop.
     */
    private boolean playlistExpandable;
    /**
     * Records a refresh-progress request made before the options menu created refreshItem;
     * onCreateOptionsMenu starts the progress once the item exists.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether the refresh menu item is kept or removed when the options menu is built.
     */
    private boolean needRefreshAction;
    private MenuItem refreshItem;

    private boolean retainingInstance;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Request to start from track 0 once both a playlist and the service are available; it is
     * cleared only after the request has been acted on.
     */
    private boolean pendingAutoPlay;
    private boolean titleVisible = false;
    /**
     * Created while the activity is built, so posted runnables run on that thread's looper; it is
     * used to move dialog changes out of task callbacks and out of onPrepareDialog.
     */
    private final Handler handler = new Handler();
    private int lastRotation = -1;
    /**
     * Track index taken from the launch intent's AutoPlayTrack extra, -1 for none. Whichever of
     * onServiceConnected or refreshList first sees both a playlist and the service uses it and
     * resets it.
     */
    private int autoPlayTrack = -1;
    /**
     * The running metadata lookup; it is cancelled in onDestroy and when the progress dialog is
     * cancelled.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Item whose info is being fetched; it is non-null only while a lookup is in progress, and a
     * non-null value saved in the instance state makes onCreate reload the playlist with a zero
     * age limit.
     */
    AudioItem trackInfoItem;
    /**
     * True while the info dialog is meant to be open; the dialog's OK and cancel handlers clear
     * it, and onPrepareDialog fills dialog 2 only when it is set.
     */
    boolean showingTrackInfo;
    /**
     * Text fields shown by dialog 2, filled by setTrackInfo and saved and restored with the
     * instance state, so a recreated dialog shows the same content.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Scroll offset of the info dialog, captured in onSaveInstanceState and reapplied after layout
     * when the description is shown.
     */
    int trackInfoScrollY;
    /**
     * URL that isNewBadHtml compares against; a live stream with this URI skips the network lookup
     * and shows empty stream info. It survives recreation through the saved state.
     */
    volatile String lastBadHtml;
    /**
     * Content view inflated for dialog 2; onPrepareDialog and onSaveInstanceState read its child
     * views.
     */
    private View trackInfoView;

    /**
     * Background cache reconciliation started on each cache-service connection and cancelled in
     * onStop.
     */
    private CacheRefreshTask cacheTask;

    /**
     * Callbacks for the player service binding that onStart and playTrack request.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder exposes the service through serviceReference, and the resulting reference
            // is null-checked below before the playlist logic uses it.
            ServiceBinder binder = (ServiceBinder)service;
            audioService = (AudioService)binder.serviceReference.get();
            serviceBound = true;
            // The controls are refreshed before the playlists are reconciled, so until then they
            // reflect whatever list the service was already playing.
            updatePlaybackControls();

            // Check to see if we need to start blinking the time display.
            if (audioService != null && isPlayingThisPlaylist()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    startTitleBlink();
                }
            }

            // Handle playlist
            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                // A service with no list, or an empty one, takes this screen's list and starts
                // with a zero retry count and autoplay off.
                if (serviceList == null || serviceList.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.hasSameOrder(serviceList)) {
                    // Update our copy with the service's copy if their track lists are the same.
                    playlist = serviceList;
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter pa = (PlaylistAdapter)recyclerView.getAdapter();
                    if (pa != null) {
                        pa.setPlaylist(serviceList);
                    }
                }

                // If we were supposed to play something, do so.
                if (autoPlayTrack >= 0) {
                    boolean playlistAlreadyLoaded = playlist.hasSameOrder(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !playlistAlreadyLoaded)) {
                        playTrack(autoPlayTrack);
                    }
                    // The request is used up whether or not playback started, so a later
                    // connection does not replay it.
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                }
                else if (pendingAutoPlay) {
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }

            // Shuffle and repeat icons are redrawn after the playlist may have changed.
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; a later playTrack sees it false and binds again.
            serviceBound = false;
        }
    };

    /**
     * Callbacks for the cache service binding; on connect the cache records are reconciled in the
     * background.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            audioCacheService = (AudioCacheService)binder.serviceReference.get();
            cacheServiceBound = true;
            // The shared cache file is selected before the old per-activity file is merged into it
            // and deleted.
            audioCacheService.setSharedCacheFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio604201_cache.dat");
            // A new task is created on each connection, since an AsyncTask instance can run only
            // once.
            cacheTask = new CacheRefreshTask();
            cacheTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            // Clears the watcher reference when the cache service connection drops.
            cacheWatcher = null;
        }
    };

    /**
     * Tries the saved preference first, then the playlist, then the service, and finally OFF.
     * Because loadSavedRepeatMode returns OFF when the key is absent, the later steps run only
     * when no preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = loadSavedRepeatMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            }
            else if (audioService != null) {
                mode = audioService.getRepeatMode();
            }
            else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Uses the same precedence as getRepeatMode, so a stored PLAYLIST_MODE, or SEQUENTIAL by
     * default, wins whenever preferences are available.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = loadSavedShuffleMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                mode = audioService.getShuffleMode();
            }
            else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    private Playlist.RepeatMode loadSavedRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            // valueOf throws if the stored string is not a constant name; setRepeatMode stores
            // values with mode.name().
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        return mode;
    }

    private Playlist.ShuffleMode loadSavedShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            // Reads the shuffle mode under the PLAYLIST_MODE key that setShuffleMode writes; an
            // unknown stored name makes valueOf throw.
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return mode;
    }

    private SharedPreferences getPlayerPreferences() {
        // A named preferences file with mode 0 (private), shared with any component that opens the
        // same name.
        return getSharedPreferences("net.mivorio.dev528355.app520497.AudioActivity", 0);
    }

    /**
     * A background of -1 means keep the current background; the accent colour is passed on to
     * applyThemeColors, which also treats -1 as asking for the theme value.
     */
    @Override
    protected final void applyColors(int bColor, int aColor) {
        // Adjust background color of media controls.
        if (bColor != -1) {
            backgroundColor = bColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(backgroundColor);
            }
        }
        applyThemeColors(aColor);
    }

    /**
     * Tints the main controls and time labels with the accent colour, and the shuffle and repeat
     * indicators with a derived inactive colour. If the accent is -1 and the theme attribute does
     * not resolve, accentColor keeps its previous value.
     */
    private void applyThemeColors(int newAccentColor)
    {
        if (newAccentColor == -1) {
            // Use accent color from theme.
            int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                newAccentColor = ThemeUtils.getContrastColor(ThemeUtils.obtainTheme(this, themeId));
                accentColor = newAccentColor;
            }
        }
        else {
            accentColor = newAccentColor;
        }
        // secondaryColor falls back to the accent itself when no toolbar theme resolves, so the
        // indicators then look active in every mode.
        secondaryColor = accentColor;
        int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            secondaryColor = ThemeUtils.getInactiveColor(ThemeUtils.obtainTheme(this, themeId), accentColor);
        }

        ImageView icon = (ImageView)findViewById(R.id.play);
        if (icon != null) {
            icon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        icon = (ImageView)findViewById(R.id.pause);
        if (icon != null) {
            icon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView text = (TextView)findViewById(R.id.track_title);
        if (text != null) {
            text.setTextColor(accentColor);
        }
        text = (TextView)findViewById(R.id.time_current);
        if (text != null) {
            text.setTextColor(accentColor);
        }
        icon = (ImageView)findViewById(R.id.prev);
        if (icon != null) {
            icon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        icon = (ImageView)findViewById(R.id.next);
        if (icon != null) {
            icon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        icon = (ImageView)findViewById(R.id.indicator_shuffle);
        if (icon != null) {
            icon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        icon = (ImageView)findViewById(R.id.indicator_repeat);
        if (icon != null) {
            icon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        text = (TextView)findViewById(R.id.time_total);
        if (text != null) {
            text.setTextColor(accentColor);
        }
    }

    /**
     * Only the read-write mounted state counts; read-only, removed and shared storage all make
     * set-as-sound refuse with a toast.
     */
    private static boolean isExternalStorageMounted()
    {
        String state = Environment.getExternalStorageState();

        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * This is the main gate for the UI: broadcasts, seeking, next and previous, and the play/pause
     * state all check that the service is on a list that hasSameOrder reports equal to this one.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.hasSameOrder(audioService.getPlaylist());
    }

    /**
     * Registered through LocalBroadcastManager in onStart and unregistered in onStop, so it only
     * receives broadcasts while the activity is started.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // We only care about playing tracks from this playlist.
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("net.mivorio.dev528355.app520497.broadcast.STATE_CHANGED".equals(action)) {
                String stateText = intent.getStringExtra("net.mivorio.dev528355.app520497.extra.STATE");
                intent.getIntExtra("net.mivorio.dev528355.app520497.extra.PLAYER_TYPE", 0);
                // The STATE extra must be a PlaybackState constant name; a missing or unknown
                // value makes valueOf throw.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateText);
                switch (state) {
                    // A new track is loading: its title is shown, the pause button appears,
                    // blinking stops and the position resets to 0:00.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Playing:
                        // updatePlaybackControls reads the duration and position and reschedules
                        // progressUpdater, which Preparing did not do.
                        updatePlaybackControls();
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        break;
                    // A paused track shows the play button and starts blinking the current time.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startTitleBlink();
                        break;
                    // The title is blanked unless it already reads no_track, which keeps the "no
                    // track" message in place.
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopTitleBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }
                // The whole list is redrawn so each row can show the new playback state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("net.mivorio.dev528355.app520497.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("net.mivorio.dev528355.app520497.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            }
            else if ("net.mivorio.dev528355.app520497.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("net.mivorio.dev528355.app520497.extra.NOW_PLAYING_TEXT");
                // Missing or empty text becomes the no_track string; while the service is stopped,
                // any other title is blanked, as in the Stopped branch.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }
                setTrackTitle(text);
            }
            else if (!"net.mivorio.dev528355.app520497.broadcast.TRACK_CHANGED".equals(action)
                    && "net.mivorio.dev528355.app520497.broadcast.ERROR".equals(action)) {
                // An error message replaces the title and stays there until the next title update.
                String errorText = intent.getStringExtra("net.mivorio.dev528355.app520497.extra.ERROR_MESSAGE");
                if (errorText != null)
                {
                    setTrackTitle(errorText);
                }
            }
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Receives the results of the LOAD, EXPAND and SAVE requests sent to the playlist manager; the
     * new list itself is read from the manager's static current playlist.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("net.mivorio.dev528355.app520497.Audio604201.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before the playlist field is replaced: the service is moved to the
                // new list only if it exists and has no list, or a list with the same order as
                // ours.
                boolean updateService = true;
                if (audioService == null ||
                        (audioService.getPlaylist() != null && !audioService.getPlaylist().hasSameOrder(playlist))) {
                    updateService = false;
                }
                // The modes are read before the swap, so the user's saved shuffle and repeat
                // choices override whatever the loaded list carries.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio604201_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Because the playlist field already holds the new list, syncServicePlaylist's
                    // isEqualTo check compares the service's list against the new one.
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateModeIndicators();
                    // The freshly loaded list is written back with the current modes applied.
                    savePlaylist();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                    // As in onServiceConnected, the controls are refreshed and a paused track on
                    // this list starts blinking.
                    updatePlaybackControls();

                    // Check to see if we need to start blinking the time display.
                    if (audioService != null && isPlayingThisPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            startTitleBlink();
                        }
                    }
                }
            }
            else if ("net.mivorio.dev528355.app520497.Audio604201.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // try to expand
                expandPlaylist();
            }
            else if ("net.mivorio.dev528355.app520497.Audio604201.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean updateService = true;
                if (audioService == null ||
                        (audioService.getPlaylist() != null && !audioService.getPlaylist().hasSameOrder(playlist))) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio604201_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateModeIndicators();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }
                // done with refresh
                hideRefreshProgress();
            }
            else if ("net.mivorio.dev528355.app520497.Audio604201.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing for us to do.
            }
            else if ("net.mivorio.dev528355.app520497.Audio604201.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra must be a PlaylistStatus constant name; only ERROR_EXPANDING
                // ends the refresh progress.
                String message = intent.getStringExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.STATUS");
                if (message != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(message);
                    switch (status) {
                        case ERROR_EXPANDING:
                            // done with refresh
                            hideRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Publishes a playlist built from the expander settings alone (no fromResources call) as the
     * manager's current list. It then asks the manager service to expand the track resource
     * arrays. The result comes back as PLAYLIST_EXPANDED or ERROR.
     */
    private void expandPlaylist() {
        // Built with the application context and the manager class, so the request goes straight
        // to Audio604201_PlaylistManager.
        Intent serviceIntent = new Intent("net.mivorio.dev528355.app520497.Audio604201.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio604201_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio604201/playlist_108";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.name = getClass().getName();
        Audio604201_PlaylistManager.setCurrentPlaylist(expander.build());
        serviceIntent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.FILES_RES_ID", R.array.Audio604201_track_files);
        serviceIntent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio604201_track_titles);
        serviceIntent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio604201_track_descriptions);
        serviceIntent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio604201_track_types);
        // The same file name is used by LOAD and SAVE, so an expanded and saved list can be loaded
        // on a later start.
        serviceIntent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.FILENAME", "Audio604201_playlist.json");
        serviceIntent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(serviceIntent);
        // If the menu has not been created yet, this only sets startProgressWhenReady.
        showRefreshProgress();
    }

    /**
     * Publishes this list as the manager's current playlist, then asks the manager to SAVE it
     * under the shared file name.
     */
    private void savePlaylist() {
        Intent serviceIntent = new Intent("net.mivorio.dev528355.app520497.Audio604201.PlaylistManager.action.SAVE",
                null, this, Audio604201_PlaylistManager.class);
        serviceIntent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.FILENAME", "Audio604201_playlist.json");
        Audio604201_PlaylistManager.setCurrentPlaylist(playlist);
        startService(serviceIntent);
    }

    /**
     * maxAgeMillis goes to the manager with the request; onCreate passes 0 after a track info
     * lookup and one day otherwise, and onRestart passes one day.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent serviceIntent = new Intent("net.mivorio.dev528355.app520497.Audio604201.PlaylistManager.action.LOAD",
                null, this, Audio604201_PlaylistManager.class);
        serviceIntent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.FILENAME", "Audio604201_playlist.json");
        serviceIntent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(serviceIntent);
    }

    /**
     * Creates the adapter on first use and swaps the list in later, then restores the scroll
     * position and runs any pending autoplay, mirroring onServiceConnected.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            // The activity is passed as the context and as both adapter listeners, so row clicks
            // and row menus come back to onItemClick and onCreateItemContextMenu.
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio604201));
        } else {
            PlaylistAdapter pa = (PlaylistAdapter) recyclerView.getAdapter();
            if (pa != null) {
                pa.setPlaylist(playlist);
            }
        }
        restoreListPosition();

        // Handle any pending playback.
        if (playlist != null && audioService != null) {
            // Nothing plays unless the service exists, because both checks need the service state;
            // from onCreate the request therefore waits for onServiceConnected.
            if (autoPlayTrack >= 0) {
                boolean playlistAlreadyLoaded = playlist.hasSameOrder(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playlistAlreadyLoaded)) {
                    playTrack(autoPlayTrack);
                }
                // A specific-track request is used up whether or not playback started.
                autoPlayTrack = -1;
            }
            else if (pendingAutoPlay) {
                boolean playlistAlreadyLoaded = playlist.hasSameOrder(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playlistAlreadyLoaded)) {
                    playTrack(0);
                }
            }
            else {
                // With no request pending there is nothing to clear, so the method returns early.
                return;
            }
            pendingAutoPlay = false;
        }
    }

    /**
     * getPreferences uses a private file tied to this activity class; a missing key scrolls to row
     * 0.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            // Returns -1 when no row is fully visible (for example an empty list or a row taller
            // than the screen), and that case is stored as 0.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        // Records the list's player state and current index alongside the scroll
                        // row; commit writes synchronously.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Blinking toggles the current-time label, so stopping forces it visible in case the timer
     * stopped in its hidden phase.
     */
    private void stopTitleBlink() {
        if (blinker != null && currentTimeText != null) {
            blinker.stop();
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    private void startTitleBlink() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * The seek bar field is looked up again because onStop clears it.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Redraws both indicators from the same precedence used everywhere else: the saved preference,
     * then the playlist, then the service.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Polls the service once a second while it is playing and stops rescheduling itself when
     * playback stops, when the service is gone, or when onStop has cleared seekBar.
     */
    private final Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) {
                return;
            }
            if (seekBar == null) {
                return;
            }
            int currentTime = audioService.getCurrentPosition();
            String text;
            // getCurrentPosition returns -1 when no position is available; the label then reads
            // 0:00.
            if (currentTime != -1) {
                seekBar.setProgress(currentTime);
                text = TimeFormatter.format(currentTime);
            } else {
                seekBar.setProgress(currentTime);
                text = "0:00";
            }
            setCurrentTime(text);
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };

    /**
     * Looks the seek bar up again and, if the service is missing or playing another list, resets
     * the whole panel to the "no track" state. Otherwise it sets the maximum from the duration
     * before the progress and arms the seek listener.
     */
    private void updatePlaybackControls() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }
        if (audioService == null || !isPlayingThisPlaylist()) {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopTitleBlink();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            return;
        }
        seekBar.setEnabled(true);
        String text;
        if (audioService.isPrepared()) {
            int length = audioService.getDuration();
            // The maximum is set before the progress, so the position is checked against the
            // current track's length.
            seekBar.setMax(length);
            // The title is taken from the service only when nothing meaningful is shown, so an
            // error or status message set by a broadcast is not overwritten.
            if (trackTitleText == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                setTrackTitle(audioService.getNowPlayingText());
            }
            int currentTime = audioService.getCurrentPosition();
            if (currentTime != -1) {
                seekBar.setProgress(currentTime);
                text = TimeFormatter.format(currentTime);
            } else {
                seekBar.setProgress(0);
                text = "0:00";
            }
            setCurrentTime(text);

            length = audioService.getDuration();
            text = length != -1 ? TimeFormatter.format(length) : "0:00";
            setTotalTime(text);
            // Starts the one-second poll when playback is already running.
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000);
            }
        } else {
            seekBar.setProgress(0);
        }

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags seek the player, and only when the service is on this list;
                // programmatic setProgress calls pass fromUser false.
                if (fromUser && audioService != null) {
                    if (isPlayingThisPlaylist()) {
                        audioService.seekTo(progress);
                    }
                    setCurrentTime(TimeFormatter.format(progress));
                }
            }

            // Ignore.
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            // Ignore.
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        // updatePlayPauseButtons applies the isPlayingThisPlaylist check again.
        updatePlayPauseButtons(audioService.isPlaying());
    }

    /**
     * Stores the text before the view lookup, so the status survives even when the view is missing
     * and is saved with the instance state.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleText == null) {
            trackTitleText = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleText != null) {
            trackTitleText.setText(text);
        }
    }

    private void setCurrentTime(String text) {
        if (currentTimeText == null) {
            currentTimeText = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeText != null) {
            currentTimeText.setText(text);
        }
    }

    private void setTotalTime(String text) {
        if (totalTimeText == null) {
            totalTimeText = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeText != null) {
            totalTimeText.setText(text);
        }
    }

    /**
     * The two buttons are exclusive: when both exist exactly one is visible, and play shows unless
     * this list is the one playing.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        isPlaying = isPlaying && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Checks in order that storage is mounted, a playlist exists, the index is valid, the track is
     * not a live stream, and for ringtones that the device has telephony; then SetRingtoneService
     * does the work with the item, folder and type.
     */
    private void setAsSound(int index, int soundType) {
        if (!isExternalStorageMounted())
        {
            // getSoundTypeName accepts only the three RingtoneManager types and throws for any
            // other.
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null) {
            AudioItem item = null;
            if (playlist.isValidIndex(index)) {
                item = playlist.getItem(index);
            }
            if (item != null) {
                if (item.type.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)),
                            Toast.LENGTH_LONG).show();
                    return;
                }
                else if (!isPhoneAvailable() && soundType == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                    return;
                }
                Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                serviceIntent.putExtra("net.mivorio.dev528355.app520497.SetRingtoneService.AUDIO_ITEM", item);
                serviceIntent.putExtra("net.mivorio.dev528355.app520497.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                serviceIntent.putExtra("net.mivorio.dev528355.app520497.SetRingtoneService.RINGTONE_TYPE", soundType);
                startService(serviceIntent);
            }
            else {
                Toast.makeText(this,
                        R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this,
                    R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Null or empty messages are ignored, and the shared Toast is created lazily on first use.
     */
    private void showToast(String message) {
        if (message == null || message.length() <= 0) {
            return;
        }
        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (toast != null) {
            toast.setText(message);
            toast.show();
        }
    }

    /**
     * Moves the list cursor first, then tells the service to play the index, binding again if the
     * connection has dropped. If the adapter has no item at that index, the cursor has still
     * moved.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem)adapter.getItem(index) : null;
        if (item == null) {
            return;
        }
        // Without a service nothing is started; only the list cursor has changed.
        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setAutoPlay(false);
            // Uses the service's own play action and class, so the start intent reaches the
            // instance already bound.
            Intent serviceIntent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            serviceIntent.putExtra("net.mivorio.dev528355.app520497.extra.TRACK_INDEX", index);
            startService(serviceIntent);
            // Cleared so the next setTrackTitle looks the view up again.
            trackTitleText = null;
            if (!serviceBound) {
                bindRequested = true;
                bindService(serviceIntent, serviceConnection, BIND_AUTO_CREATE);
            }
            else {
                // When already bound, the controls are refreshed now; otherwise onServiceConnected
                // does it.
                updatePlaybackControls();
            }
        }
    }

    /**
     * Every shuffle mode other than SEQUENTIAL checks the "on" item, and an unmatched repeat mode
     * leaves the "off" item checked.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Check the radio button for shuffle mode.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if (shuffleMenu != null) {
                int menuItemId;
                Playlist.ShuffleMode mode = getShuffleMode();
                switch (mode) {
                    case SEQUENTIAL:
                        menuItemId = R.id.shuffle_mode_off;
                        break;

                    default:
                        menuItemId = R.id.shuffle_mode_on;
                }
                MenuItem subItem = shuffleMenu.findItem(menuItemId);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }

        // Check the radio button for repeat mode.
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatMenu = repeatItem.getSubMenu();
            if (repeatMenu != null) {
                int menuItemId = R.id.repeat_mode_off;
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF:
                        menuItemId = R.id.repeat_mode_off;
                        break;

                    case ALL_TRACKS:
                        menuItemId = R.id.repeat_mode_all;
                        break;

                    case ONE_TRACK:
                        menuItemId = R.id.repeat_mode_single;
                        break;

                    default:
                        break;
                }
                MenuItem subItem = repeatMenu.findItem(menuItemId);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * SHUFFLE keeps the current drawable and only applies the accent tint; every other mode resets
     * the drawable and uses the inactive colour.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton icon = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (icon != null) {
            int color;
            switch (mode) {
                case SEQUENTIAL:
                    icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = secondaryColor;
                    break;

                case SHUFFLE:
                    color = accentColor;
                    break;

                default:
                    icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    icon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            icon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * OFF shows the plain repeat icon in the inactive colour, ONE_TRACK shows the single-track
     * icon in the accent, and ALL_TRACKS shows the plain icon in the accent.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView icon = (ImageView)findViewById(R.id.indicator_repeat);
        if (icon != null) {
            int color;
            switch (mode) {
                case OFF:
                    icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = secondaryColor;
                    break;

                case ONE_TRACK:
                    icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = accentColor;
                    break;

                case ALL_TRACKS:
                    icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    icon.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = accentColor;
                    break;

                default:
                    icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    icon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            icon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Saves what a recreated activity needs to reopen the info dialog or restart its lookup, plus
     * the refresh and title state.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // trackInfoItem is stored only while a lookup is running; finding it on restore makes
        // onCreate load the playlist with no age limit.
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog is open; otherwise
        // the last stored value is kept.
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
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Wires up the controls, restores the saved state, obtains the playlist, and applies the theme
     * colours; binding to the services waits until onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Audio604201_activity_title);

        // Inflate the controls layout
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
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

        // Many methods use recyclerView without a null check, so the layout must provide
        // R.id.recycler.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // True when a track info lookup was still running when the previous instance was
        // destroyed.
        boolean hadShowingTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            hadShowingTrackInfo = (trackInfoItem != null);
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
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Look for autoplay index.
        Intent startIntent = getIntent();
        // The autoplay index is read only on a fresh start, so recreating the activity (for
        // example on rotation) does not replay the track.
        if (startIntent != null && savedInstanceState == null) {
            autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
            startIntent.getBooleanExtra("fromNotification", false);
        }
        pendingAutoPlay = false;

        // If no manager load is running, the list is either loaded from the saved file (expandable
        // case) or built directly from the resource arrays; if a load is running, the manager's
        // current list is shown and the receiver delivers the result.
        if (!Audio604201_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio604201_track_types, R.array.Audio604201_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // 1000 * 3600 * 24 = 86,400,000 ms, one day; the int product fits below 2^31 and
                // is widened to long for loadPlaylist.
                long maxAge = showingTrackInfo || hadShowingTrackInfo ? 0 : 1000 * 3600 * 24;
                loadPlaylist(maxAge);
            }
            else {
                // The non-expandable list is built from the resource arrays right away;
                // refreshList runs before any service is bound, so autoplay waits for
                // onServiceConnected.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio604201/playlist_108";
                Playlist.PlaylistExpander tracks = expander.fromResources(this, R.array.Audio604201_track_files,
                        R.array.Audio604201_track_titles, R.array.Audio604201_track_descriptions,
                        R.array.Audio604201_track_types);
                tracks.expandMode = Playlist.ExpandMode.AUTOMATIC;
                tracks.shuffleMode = getShuffleMode();
                tracks.repeatMode = getRepeatMode();
                tracks.name = getClass().getName();
                playlist = tracks.build();
                refreshList();
            }
        }
        else {
            // On recreation, the restored playlistExpandable and needRefreshAction values are kept
            // instead of being recomputed.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio604201_track_types, R.array.Audio604201_track_files);
                needRefreshAction = playlistExpandable;
            }
            playlist = Audio604201_PlaylistManager.getCurrentPlaylist();
            if (playlist != null) {
                refreshList();
            }
            // An expansion already in progress shows the spinner again, or defers it until the
            // menu exists.
            if (Audio604201_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // Set up the volume control stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // Remember the current screen rotation.
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        applyThemeColors(-1);
    }

    /**
     * Cancels the info lookup and drops the service reference; unbinding and unregistering are
     * left to onStop.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;

        audioService = null;

        if (blinker != null)
            blinker.stop();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Keeps refreshItem so showRefreshProgress can expand it, and starts a progress request that
     * arrived before the menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu items for use in the action bar
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            // With sharing disabled, the item is removed and never offered.
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshProgress();
            }
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.createOptionsMenu(inflater, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        // The shuffle cases leave handled false, so those items also reach
        // super.onOptionsItemSelected.
        switch (item.getItemId()) {
            case R.id.stop:
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                handled = true;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                break;

            // The share text comes from the service's now-playing text plus the track URL when a
            // track is prepared, otherwise from the list's current item, and otherwise from
            // TrackLabels.
            case R.id.share:
                String trackTitle = "";
                if (audioService != null && audioService.isPrepared()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                        trackTitle = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem trackItem = audioService.getCurrentItem();
                    if (trackItem != null && trackItem.hasUrl()) {
                        if (trackTitle.length() > 0) {
                            trackTitle += " ";
                        }
                        trackTitle += trackItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    trackTitle = describeTrack(playlist.getCurrentItem());
                }
                if (trackTitle.length() == 0) {
                    trackTitle = getString(R.string.listening_to, TrackLabels.getLabel(this, nowPlayingIndex));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, trackTitle);
                startActivity(intent);
                handled = true;
                break;

            case R.id.goto_current_track:
                handled = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            case R.id.refresh:
                // The scroll position is saved first, because the refreshed list restores it
                // through refreshList.
                saveListPosition();
                expandPlaylist();
                getEventName();
                getString(R.string.Audio604201_activity_title);
                Analytics.logEvent("Audio", "Refresh", "Audio604201");
                handled = true;
                break;

            default:
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Returns "audio_event".
     */
    private static String getEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Builds "title (album, artist, year)" using only the parts present, appends the URL when the
     * item has one, and wraps the result in the listening_to string. For example, title "Song",
     * album "A", no artist and year "1999" give "Song (A, 1999)".
     */
    private String describeTrack(AudioItem item)
    {
        String text = "";
        if (item != null && item.title != null && item.title.length() > 0) {
            text = item.title;
            String album = item.album;
            String artist = item.artist;
            String year = item.year;
            boolean haveAlbum = album != null && album.length() > 0;
            boolean haveArtist = artist != null && artist.length() > 0;
            boolean haveYear = year != null && year.length() > 0;
            if (haveAlbum || haveArtist || haveYear) {
                text += " (";
                if (haveAlbum) {
                    text += album;
                    if (haveArtist) {
                        text += ", " + artist;
                    }
                    if (haveYear) {
                        text += ", " + year;
                    }
                }
                else if (haveArtist) {
                    text += artist;
                    if (haveYear) {
                        text += ", " + year;
                    }
                }
                else if (haveYear) {
                    text += year;
                }
                text += ")";
            }
            if (item.hasUrl()) {
                if (text.length() > 0) {
                    text += " ";
                }
                text += item.uri;
            }
        }
        else if (item != null && item.uri != null && item.uri.length() > 0) {
            text = item.uri;
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Request code 50 comes from the write-settings screen opened by requestWriteSettingsThenSet.
     * resultCode is not checked; canWriteSettings is asked again, and if the setting is now
     * allowed the flow moves on to the storage permission step.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingType != -1 && pendingItemIndex != -1) {
                    setSoundAfterPermission(pendingType, pendingItemIndex);
                }
            } else {
                pendingType = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The second stage of setting a sound: it checks the storage permission, showing a rationale
     * dialog first when the platform asks for one, and dispatches to setAsSound once the
     * permission is granted. The request code is the pending type, so onRequestPermissionsResult
     * can map it back.
     */
    private void setSoundAfterPermission(int requestType, int index) {
        pendingType = requestType;
        pendingItemIndex = index;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // should we show a user education flow?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String title = getString(R.string.file_save_permission_request);
                showConfirmDialog(title, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingType was set from requestType on entry, so this is the
                                // same request code the direct request uses.
                                ActivityCompat.requestPermissions(Audio604201.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingType);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingType = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingItemIndex = -1;
                    }
                });
                return;
            }
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    requestType);
            return;
        }
        // Reached only when the permission is already granted; the pending request is used up
        // right here.
        switch (requestType) {
            case GET_STORAGE_ACCESS_FOR_RINGTONE:
                setAsSound(index, RingtoneManager.TYPE_RINGTONE);
                break;
            case GET_STORAGE_ACCESS_FOR_NOTIFICATION:
                setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case GET_STORAGE_ACCESS_FOR_ALARM:
                setAsSound(index, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        pendingType = -1;
        pendingItemIndex = -1;
    }

    /**
     * Only the first grant result is checked, since each request asks for one permission, and the
     * pending request is cleared for every code, including those passed to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case GET_STORAGE_ACCESS_FOR_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case GET_STORAGE_ACCESS_FOR_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case GET_STORAGE_ACCESS_FOR_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingType = -1;
        pendingItemIndex = -1;
    }

    /**
     * Each action is encoded as a menu group id, with the row index as the item id, so
     * onContextItemSelected can decode both. The ringtone entry appears only on devices with
     * telephony.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index)  {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && isPhoneAvailable()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareContextEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Decodes the group id set when the menu was built; an item id of -1 is not a row and goes to
     * super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            // Stores the item and shows the progress dialog; onPrepareDialog then starts the
            // lookup for trackInfoItem.
            case 6:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(index);
                    if (track != null) {
                        trackInfoItem = track;
                        showDialog(3);
                    }
                }
                break;

            // On API 23 and later, writing system settings must be allowed before the storage
            // permission is requested; otherwise the user is sent to the settings screen first.
            case 1:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        setSoundAfterPermission(GET_STORAGE_ACCESS_FOR_RINGTONE, index);
                    }
                    else {
                        requestWriteSettingsThenSet(GET_STORAGE_ACCESS_FOR_RINGTONE, index);
                    }
                }
                break;

            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setSoundAfterPermission(GET_STORAGE_ACCESS_FOR_NOTIFICATION, index);
                    }
                    else {
                        requestWriteSettingsThenSet(GET_STORAGE_ACCESS_FOR_NOTIFICATION, index);
                    }
                }
                break;

            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setSoundAfterPermission(GET_STORAGE_ACCESS_FOR_ALARM, index);
                    }
                    else {
                        requestWriteSettingsThenSet(GET_STORAGE_ACCESS_FOR_ALARM, index);
                    }
                }
                break;

            case 4:
                if (shareContextEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(index);
                        if (track != null) {
                            String text = describeTrack(track);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, TrackLabels.getLabel(this, nowPlayingIndex));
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

            // Both groups start playback of the selected row.
            case 14:
            case 15:
                playTrack(index);
                getEventName();
                getString(R.string.Audio604201_activity_title);
                Analytics.logEvent("Audio", "Play", "Audio604201");
                break;

            // Plays a cacheable, non-live track after it has downloaded: a PLAY intent for
            // AudioService, carrying the index, playlist id, manager prefix, title and a
            // PendingIntent that reloads the saved playlist, is wrapped as a PendingIntent and
            // given to the cache service to fire.
            case 11:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(index);
                    if (track != null && track.isCacheable() && !track.type.isLiveStream()) {
                        // Each PendingIntent gets its own request code from RequestCodes.next,
                        // because PendingIntent matching ignores extras and two intents with the
                        // same code and action would otherwise resolve to one.
                        int requestCode = RequestCodes.next();
                        Playlist currentList = playlist;
                        String trackTitle = track.title;
                        Intent play = new Intent("net.mivorio.dev528355.app520497.audio.action.PLAY",
                                null, this, AudioService.class);
                        play.putExtra("net.mivorio.dev528355.app520497.extra.TRACK_INDEX", index);
                        play.putExtra("net.mivorio.dev528355.app520497.extra.PLAYER_TYPE", 0);
                        if (currentList != null) {
                            play.putExtra("net.mivorio.dev528355.app520497.extra.PLAYLIST_ID", currentList.id);
                        }
                        play.putExtra("net.mivorio.dev528355.app520497.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio604201_PlaylistManager.getActionPrefix());
                        if (trackTitle != null && !trackTitle.isEmpty()) {
                            play.putExtra("net.mivorio.dev528355.app520497.extra.TITLE", trackTitle);
                        }
                        Intent load = Audio604201_PlaylistManager.createLoadIntent(this, "Audio604201_playlist.json");
                        play.putExtra("net.mivorio.dev528355.app520497.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), load, 0));
                        PendingIntent pendingIntent = PendingIntent.getService(this,
                                requestCode, play, 0);
                        if (pendingIntent != null) {
                            // When the cache service is bound, it is called directly; otherwise a
                            // DOWNLOAD intent starts it with the autoplay PendingIntent.
                            if (audioCacheService != null) {
                                // Let cache service start the download.
                                audioCacheService.download(track.uri, false, true, pendingIntent);
                            }
                            else {
                                // Start cache service as well.
                                Intent download = new Intent("net.mivorio.dev528355.app520497.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                download.putExtra("net.mivorio.dev528355.app520497.extra.FROM_URI", track.uri);
                                download.putExtra("net.mivorio.dev528355.app520497.extra.AUTOPLAY", true);
                                download.putExtra("net.mivorio.dev528355.app520497.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(download);
                            }
                            getEventName();
                            getString(R.string.Audio604201_activity_title);
                            Analytics.logEvent("Audio", "Play", "Audio604201");
                        }
                        else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            // Queues a download without autoplay, either through the bound service or by starting
            // it with AUTOPLAY false.
            case 12:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(index);
                    if (track != null && track.isCacheable() && !track.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.queueDownload(track.uri);
                        }
                        else {
                            Intent download = new Intent("net.mivorio.dev528355.app520497.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            download.putExtra("net.mivorio.dev528355.app520497.extra.FROM_URI", track.uri);
                            download.putExtra("net.mivorio.dev528355.app520497.extra.AUTOPLAY", false);
                            startService(download);
                        }
                    }
                }
                break;

            // Removing a cache entry needs the bound service; without it, nothing happens.
            case 13:
                if (playlist != null && audioCacheService != null) {
                    AudioItem track = playlist.getItem(index);
                    if (track != null) {
                        audioCacheService.removeFromCache(track.uri);
                    }
                }
                break;

            // Stop and pause act only when the service is on this list and the row is its current
            // track.
            case 17:
                if (audioService != null && playlist != null && playlist.hasSameOrder(audioService.getPlaylist())) {
                    if (playlist.isCurrentIndex(index)) {
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(serviceIntent);
                    }
                }
                break;

            case 16:
                if (audioService != null && playlist != null && playlist.hasSameOrder(audioService.getPlaylist())) {
                    if (playlist.isCurrentIndex(index)) {
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(serviceIntent);
                    }
                }
                break;

            // For the current track, playback seeks to 0 and the saved progress is reset; for any
            // other row, only the saved progress is reset, which needs the cache service.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.hasSameOrder(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(index), 0);
                        }
                        changed = true;
                    }
                    else {
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(index), 0);
                            changed = true;
                        }
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            // Deletes the downloaded file, through the bound service or by starting it with a
            // DELETE intent.
            case 19:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(index);
                    if (track != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteDownload(track.uri);
                        }
                        else {
                            Intent delete = new Intent("net.mivorio.dev528355.app520497.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            delete.putExtra("net.mivorio.dev528355.app520497.extra.FROM_URI", track.uri);
                            startService(delete);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Settings.System.canWrite exists from API 23; earlier versions grant the write-settings
     * permission at install time, so the check is skipped there.
     */
    private boolean canWriteSettings() {
        boolean can = Build.VERSION.SDK_INT < 23;
        if (!can) {
            can = Settings.System.canWrite(this);
        }
        return can;
    }

    /**
     * Stores the request, then asks for confirmation before opening the system write-settings
     * screen for this package with request code 50, which onActivityResult handles.
     */
    private void requestWriteSettingsThenSet(final int type, int index) {
        pendingType = type;
        pendingItemIndex = index;
        String title = getString(R.string.write_settings_permission_request);
        showConfirmDialog(title, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent writeSettingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        writeSettingsIntent.setData(Uri.parse("package:net.mivorio.dev528355.app520497"));
                        startActivityForResult(writeSettingsIntent, 50);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingType = -1;
                        pendingItemIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingType = -1;
                pendingItemIndex = -1;
            }
        });
    }

    /**
     * A device with no TelephonyManager is treated as having a phone; only PHONE_TYPE_NONE rules
     * it out.
     */
    private boolean isPhoneAvailable() {
        boolean available = true;
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            if (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                available = false;
            }
        }
        return available;
    }

    @Override
    public final void onItemClick(int index) {
        // Negative indexes, such as RecyclerView's NO_POSITION of -1, are ignored.
        if (index < 0) {
            return;
        }
        playTrack(index);
        getEventName();
        getString(R.string.Audio604201_activity_title);
        Analytics.logEvent("Audio", "Play", "Audio604201");
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saves the scroll row and list state every time the activity leaves the foreground.
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Reads the player type, binds the player and cache services, and registers the three
     * receivers; the null checks keep each one from being registered twice.
     */
    @Override
    public void onStart() {
        super.onStart();

        // get player type
        playerType = PodcastPreferences.getPlayerType(this);

        // connect to the service
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            // The START action with player type 0 is the intent used for binding; BIND_AUTO_CREATE
            // creates the service if it is not running.
            Intent startIntent = new Intent("net.mivorio.dev528355.app520497.audio.action.START",
                    null, this, AudioService.class);
            startIntent.putExtra("net.mivorio.dev528355.app520497.extra.PLAYER_TYPE", 0);
            bindService(startIntent, serviceConnection, BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
            // Set when the bind is requested, not on connection, so onStop unbinds even if the
            // connection never arrived.
            cacheServiceBound = true;
        }
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev528355.app520497.broadcast.STATE_CHANGED");
            filter.addAction("net.mivorio.dev528355.app520497.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("net.mivorio.dev528355.app520497.broadcast.POSITION_CHANGED");
            filter.addAction("net.mivorio.dev528355.app520497.broadcast.TRACK_CHANGED");
            filter.addAction("net.mivorio.dev528355.app520497.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("net.mivorio.dev528355.app520497.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("net.mivorio.dev528355.app520497.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("net.mivorio.dev528355.app520497.Audio604201.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("net.mivorio.dev528355.app520497.Audio604201.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("net.mivorio.dev528355.app520497.Audio604201.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("net.mivorio.dev528355.app520497.Audio604201.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("net.mivorio.dev528355.app520497.Audio604201.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        // Reflect the playback state
        updatePlaybackControls();
    }

    /**
     * Saves an expandable list unless the manager is already saving, cancels the cache task,
     * unbinds both services, unregisters the receivers and forgets the cached views.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (!Audio604201_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
        }

        // disconnect from player service
        if (bindRequested || serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Cleared so the next lookup finds the views again after a restart; clearing seekBar also
        // ends the progressUpdater loop.
        trackTitleText = null;
        seekBar = null;

        hideRefreshProgress();
    }

    /**
     * On returning to an expandable list, the manager's status file decides the next step:
     * EXPANDED triggers a new expansion, and SAVED reloads the saved list with a one-day age
     * limit.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus fileStatus = Audio604201_PlaylistManager.readStatus(this);
            if (fileStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (fileStatus == PlaylistStatus.SAVED) {
                loadPlaylist(1000 * 3600 * 24);
            }
        }
    }

    /**
     * Play sends the list's current index, or 0 without a list. Next and previous move the service
     * when it is on this list, and otherwise only move the local cursor and redraw the rows.
     */
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        int id = v.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;
                Intent serviceIntent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                serviceIntent.putExtra("net.mivorio.dev528355.app520497.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                serviceIntent.putExtra("net.mivorio.dev528355.app520497.extra.PLAYER_TYPE", 0);

                startService(serviceIntent);
                // analytics
                getEventName();
                getString(R.string.Audio604201_activity_title);
                Analytics.logEvent("Audio", "Play", "Audio604201");
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent serviceIntent = new Intent(audioService.getPauseAction(),
                        null, this, audioService.getClass());
                startService(serviceIntent);
            }
        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                Intent serviceIntent = new Intent(audioService.getNextAction(),
                        null, this, audioService.getClass());
                startService(serviceIntent);
            }
            else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                // refresh view
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.prev) {
            if (isPlayingThisPlaylist()) {
                Intent serviceIntent = new Intent(audioService.getPreviousAction(),
                        null, this, audioService.getClass());
                startService(serviceIntent);
            }
            else if (playlist != null) {
                playlist.previous();
                // refresh view
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent serviceIntent = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());
                startService(serviceIntent);
            }
        } else if (id == R.id.indicator_shuffle) {
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Each tap moves the repeat mode through OFF, ONE_TRACK, ALL_TRACKS and back to OFF;
            // for example, ONE_TRACK becomes ALL_TRACKS with the "repeating all songs" toast.
            Playlist.RepeatMode mode = getRepeatMode();
            switch (mode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;

                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;

                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;

                default:
                    break;
            }
        }
    }

    @Override
    protected final boolean shouldShowAds() {
        return adGate.isAllowed(this, "none");
    }

    /**
     * Static, so one policy object is shared by every instance of this activity.
     */
    private static MivorioActivity.AdPolicy adGate = new MivorioActivity.AdPolicy();
    private static boolean startupFlag = true;

    @Override
    public final void refreshAds() {
        super.refreshAds();
        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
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
        return getString(R.string.Audio604201_activity_title);
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Both buttons share one listener, which switches on which; a back press or outside tap goes
     * to cancelListener, so every way out either proceeds or clears the pending request.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Expanding the refresh item's action view shows progress; before the menu exists, the request
     * is remembered instead.
     */
    private void showRefreshProgress() {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        } else {
            // Start the progress once the refresh action exists.
            startProgressWhenReady = true;
        }
    }

    private void hideRefreshProgress() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Maps a RingtoneManager type to its display string; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        int resource;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                resource = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resource = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resource = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resource);
    }

    /**
     * On each tick, the current-time label takes the visibility titleVisible holds, and then the
     * flag flips, so the label alternates between shown and hidden.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeText != null) {
                currentTimeText.setVisibility(titleVisible ? View.VISIBLE : View.INVISIBLE);
                titleVisible = !titleVisible;
            }
        }
    });

    /**
     * Managed dialogs: 2 is the track info dialog and 3 is the indeterminate progress dialog shown
     * during a lookup. Once built, each is reused until removeDialog, while onPrepareDialog runs
     * on every show.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case 2:
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Closing the dialog clears the flag, so it is not reopened after
                                // recreation.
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

            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the wait stops the lookup and removes the dialog, so the next
                        // lookup builds a fresh one.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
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
    public Object onRetainCustomNonConfigurationInstance() {
        // Flags that the activity is being recreated with retained state; onPause resets it.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Applies the mode to the service and the local list, redraws the indicator, and stores the
     * name under REPEAT_MODE, which getRepeatMode reads first; commit writes synchronously.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Switching to SHUFFLE reshuffles the local list; the service's list is shuffled separately
     * only when there is no local list or hasSameOrder reports that the two differ, so a shared
     * list is not shuffled twice.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist serviceList = audioService != null ? audioService.getPlaylist() : null;
        if (serviceList != null) {
            serviceList.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !serviceList.hasSameOrder(playlist))) {
                serviceList.shuffle();
            }
        }
        updateShuffleIndicator(mode);
        // Stored under PLAYLIST_MODE, which getShuffleMode reads before any playlist value.
        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Fills dialog 2 from the trackInfo fields each time it is shown, and for dialog 3 starts the
     * lookup that later opens dialog 2.
     */
    @Override
    protected void onPrepareDialog(int id, final Dialog dialog)
    {
        final MivorioActivity activity = this;

        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2:
                // Nothing is filled unless the dialog is meant to be open and its view has been
                // inflated.
                if (!showingTrackInfo || trackInfoView == null) {
                    break;
                }
                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                            trackInfoTitle :
                            activity.getString(R.string.track_has_no_title));
                }
                View artistHeader = trackInfoView.findViewById(R.id.artist_heading);
                View artistDivider = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Each optional section hides its heading, divider and text together when its
                // value is null or empty.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeader != null) {
                        artistHeader.setVisibility(View.VISIBLE);
                    }
                    if (artistDivider != null) {
                        artistDivider.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeader != null) {
                        artistHeader.setVisibility(View.GONE);
                    }
                    if (artistDivider != null) {
                        artistDivider.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                View albumHeader = trackInfoView.findViewById(R.id.album_heading);
                View albumDivider = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeader != null) {
                        albumHeader.setVisibility(View.VISIBLE);
                    }
                    if (albumDivider != null) {
                        albumDivider.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeader != null) {
                        albumHeader.setVisibility(View.GONE);
                    }
                    if (albumDivider != null) {
                        albumDivider.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                View yearHeader = trackInfoView.findViewById(R.id.year_heading);
                View yearDivider = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeader != null) {
                        yearHeader.setVisibility(View.VISIBLE);
                    }
                    if (yearDivider != null) {
                        yearDivider.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeader != null) {
                        yearHeader.setVisibility(View.GONE);
                    }
                    if (yearDivider != null) {
                        yearDivider.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeader = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastDivider = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeader != null) {
                        shoutcastHeader.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastDivider != null) {
                        shoutcastDivider.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeader != null) {
                        shoutcastHeader.setVisibility(View.GONE);
                    }
                    if (shoutcastDivider != null) {
                        shoutcastDivider.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                View descriptionHeader = trackInfoView.findViewById(R.id.description_heading);
                View descriptionDivider = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeader != null) {
                        descriptionHeader.setVisibility(View.VISIBLE);
                    }
                    if (descriptionDivider != null) {
                        descriptionDivider.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the dialog has laid out the
                            // description; an earlier scrollTo would be limited by the unmeasured
                            // content.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                        break;
                    }
                } else {
                    if (descriptionHeader != null) {
                        descriptionHeader.setVisibility(View.GONE);
                    }
                    if (descriptionDivider != null) {
                        descriptionDivider.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                break;

            case 3:
                // Live streams use StreamInfoTask unless their URL equals lastBadHtml, in which
                // case empty info is shown; other tracks use AssetInfoTask for bundled assets or
                // RemoteInfoTask for remote URIs.
                if (trackInfoItem != null) {
                    final AudioItem item = trackInfoItem;
                    if (item.type.isLiveStream()) {
                        if (isNewBadHtml(item.uri)) {
                            trackInfoItem = item;
                            StreamInfoTask.Listener listener = new StreamInfoTask.Listener() {
                                @Override
                                public void onStreamInfoLoaded(LoadResult info) {
                                    showTrackInfo(item, info);
                                }
                            };
                            StreamInfoTask streamTask = new StreamInfoTask(listener);
                            trackInfoTask = streamTask;
                            streamTask.execute(item.uri);
                        }
                        else {
                            showTrackInfo(item, LoadResult.empty());
                        }
                    }
                    else {
                        trackInfoItem = item;
                        TrackInfoListener listener = new Audio604201_TrackInfoLoadedListener(this, item);
                        if (item.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(listener);
                            trackInfoTask = assetTask;
                            try {
                                String soundFile = item.uri;
                                // An asset path is prefixed with the playlist folder when one is
                                // set, for example folder "a" and file "b.mp3" give "a/b.mp3".
                                String folder = playlist != null ? playlist.folder : null;
                                if (folder != null && !"".equals(folder)) {
                                    soundFile = folder + "/" + soundFile;
                                }
                                // AssetManager.openFd works only for assets stored uncompressed; a
                                // compressed or missing asset throws an IOException and ends up in
                                // the catch below.
                                assetTask.execute(getAssets().openFd(soundFile));
                            }
                            catch (IOException e) {
                                // Unable to open file.
                                e.printStackTrace();
                                trackInfoTask = null;
                                trackInfoItem = null;
                                // The removal is posted rather than called directly, so it runs
                                // after the current showDialog(3) has finished.
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);
                                        }
                                    });
                                }
                            }
                        }
                        else {
                            RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
                            trackInfoTask = remoteTask;
                            remoteTask.execute(item.uri);
                        }
                    }
                }
                else {
                    // With no item to look up, the progress dialog is removed once the current
                    // show has completed.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                            }
                        });
                    }
                }
                break;
        }
    }

    /** Forgets the running track info lookup and the item it was for. */
    void clearTrackInfo() {
        trackInfoTask = null;
        trackInfoItem = null;
    }

    /** A new info dialog opens scrolled to the top. */
    void refreshTrackInfoViews() {
        trackInfoScrollY = 0;
    }

    /** Drops the built track info dialog so the next showDialog builds it for the new item. */
    void prepareTrackDialog() {
        removeDialog(2);
    }

    /**
     * True only for a non-null URL that differs from lastBadHtml.
     */
    private boolean isNewBadHtml(String url) {
        boolean newHtml = false;
        if (url != null && !url.equals(lastBadHtml)) {
            newHtml = true;
        }
        return newHtml;
    }

    /**
     * Clears the lookup state at once, then posts the dialog swap to the handler: the progress
     * dialog is removed, the text fields are filled, the scroll resets, and dialog 2 is shown.
     */
    void showTrackInfo(final AudioItem item, final LoadResult info) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    setTrackInfo(item, info);
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Compares with LoadResult.empty() by reference. With metadata, the title becomes the item
     * title, a blank line, then the stream title. Artist, album and year are always cleared, which
     * hides those sections.
     */
    private void setTrackInfo(AudioItem item, LoadResult info) {
        String shoutcast;
        if (info != null && info != LoadResult.empty()) {
            String separator = System.getProperty("line.separator");
            // With a song title, the item title and song title are joined by two line separators,
            // for example "Radio", a blank line, then "Tune"; an empty song title leaves just the
            // item title.
            trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + separator + separator +
                    info.getSongTitle() : item.title;
            // Any nonzero online value counts as online; the listener counts and the bitrate
            // follow, each on its own line.
            String online = getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
            shoutcast = online + separator +
                    getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + separator +
                    getString(R.string.metadata_peak_listeners, info.peakListeners) + separator +
                    getString(R.string.metadata_max_listeners, info.maxListeners) + separator +
                    getString(R.string.metadata_bitrate, info.bitrate);
        }
        else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    // Hands a freshly loaded playlist to the service, keeping the current track if the tracks match.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Nothing happens without a service or a new list; if the service has no list yet, it
        // simply takes the new one.
        if (audioService != null && newPlaylist != null) {
            Playlist oldPlaylist = audioService.getPlaylist();
            if (oldPlaylist != null) {
                Playlist.prepare();
                // If the service is on a different list whose order differs from the new one, the
                // method returns without touching the service.
                if (!oldPlaylist.isEqualTo(playlist)) {
                    if (!oldPlaylist.hasSameOrder(newPlaylist)) {
                        return;
                    }
                    // The service's current track is found in the new list by item first and then
                    // by URI; if neither matches, the index stays -1 and the new list's cursor is
                    // left as it is.
                    int songIndex = oldPlaylist.getCurrentIndex();
                    if (songIndex == -1 || !AudioItem.areSame(oldPlaylist.getItem(songIndex), audioService.getCurrentItem())) {
                        AudioItem currentTrack = audioService.getCurrentItem();
                        if (currentTrack != null) {
                            songIndex = newPlaylist.indexOf(currentTrack);
                            if (songIndex == -1) {
                                songIndex = newPlaylist.indexOfUri(currentTrack.uri);
                            }
                        }
                        else {
                            songIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(songIndex)) {
                        newPlaylist.setCurrentIndex(songIndex);
                    }
                }
                // The new list takes the service's playback state before it is handed over.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

    /**
     * True only when the service is bound, the path is non-empty, and the file at the service's
     * local path exists.
     */
    private boolean cacheFileExists(String path) {
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getLocalPath(path)).exists();
    }

    /**
     * Runs in the background to bring the cache records for this list back in line with storage
     * and playback, and returns whether anything changed so the list can be redrawn. It takes
     * local copies of playlist and audioService when it starts.
     */
    final class CacheRefreshTask extends AsyncTask {

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = playlist;
            AudioService player = audioService;
            boolean changed = false;
            if (currentPlaylist != null && audioCacheService != null) {
                boolean storageAvailable = DeviceState.isStorageAvailable();
                boolean networkAvailable = DeviceState.isNetworkAvailable();
                if (player != null) {
                    boolean playingThisPlaylist = currentPlaylist.hasSameOrder(player.getPlaylist());
                    // When another list is playing, currentItem is AudioItem.empty(), so the rows
                    // are compared against that item instead of a track from the other list.
                    AudioItem currentItem = playingThisPlaylist ? player.getCurrentItem() : AudioItem.empty();
                    int count = currentPlaylist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = currentPlaylist.getItem(i);
                        if (track != null) {
                            String location = track.uri;
                            boolean isCurrent = track.matches(currentItem);
                            if (audioCacheService.contains(location)) {
                                CacheItem cacheItem = audioCacheService.getItem(location);
                                // A record marked downloaded whose file is missing, or whose
                                // storage is unavailable, is marked not available.
                                if (cacheItem.downloaded) {
                                    if (!(storageAvailable && cacheFileExists(cacheItem.fileName))) {
                                        audioCacheService.setAvailable(location, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && cacheFileExists(cacheItem.fileName)) {
                                        audioCacheService.setAvailable(location, true);
                                    } else {
                                        audioCacheService.setState(location, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued downloads are resubmitted when the network is available,
                                // but only for cacheable, non-live tracks.
                                if (networkAvailable && state == CacheItem.CacheState.QUEUED) {
                                    if (track.isCacheable() && !track.type.isLiveStream()) {
                                        audioCacheService.queueDownload(track.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!playingThisPlaylist || !isCurrent)) {
                                    audioCacheService.setState(location, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's record follows the player: STREAMING or PLAYING
                            // while it plays, PAUSED while paused; in any other state the record
                            // is left alone.
                            if (playingThisPlaylist && isCurrent) {
                                CacheItem.CacheState newState;
                                if (player.isPlaying()) {
                                    if (player.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!player.isPaused()) {
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                audioCacheService.setState(location, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a player only file availability is checked; playback states are left
                    // as they are.
                    int count = currentPlaylist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = currentPlaylist.getItem(i);
                        if (track != null) {
                            String location = track.uri;
                            if (audioCacheService.contains(location)) {
                                CacheItem cacheItem = audioCacheService.getItem(location);
                                if (cacheItem.downloaded) {
                                    if (storageAvailable && cacheFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    audioCacheService.setAvailable(location, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && cacheFileExists(cacheItem.fileName)) {
                                        audioCacheService.setAvailable(location, true);
                                    } else {
                                        audioCacheService.setState(location, CacheItem.CacheState.NONE);
                                    }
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
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // doInBackground always returns a Boolean, so the cast holds; the rows are redrawn
            // only when something changed and the task was not cancelled.
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
