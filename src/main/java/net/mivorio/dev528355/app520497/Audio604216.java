/*
 * Runs one screen that lists a playlist of audio tracks and controls playback through a bound
 * player service, while a second bound service keeps records of downloaded track copies. onStart
 * binds both services and registers three local broadcast receivers. The player connection either
 * hands this playlist to the player or adopts the player's matching one, and may start an
 * automatic play. The receivers then keep the seek bar, times, title and buttons in step with
 * player state and with playlists delivered by a separate playlist manager. Context menu entries
 * show track information, share a track, set it as a system sound after permission checks, or
 * manage its download.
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
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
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
 * Acts as its own click listener for the player buttons and as the playlist adapter's item-click
 * and context-menu listener, so row taps reach onItemClick and long presses reach
 * onCreateItemContextMenu through this same object.
 */
public class Audio604216 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.ContextMenuListener,
        PlaylistAdapter.ItemClickListener {
    /**
     * Ids for the showDialog mechanism. onCreateDialog builds a dialog once for each id and keeps
     * it until removeDialog drops it, while onPrepareDialog runs before every showing and fills in
     * the current values.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Request code for the system write-settings screen opened by requestWriteSettingsPermission.
     * onActivityResult matches on it to continue a pending sound assignment.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * True when Playlist.isExpandable reports that the track arrays must be expanded by the
     * playlist manager. It then selects loading in onCreate, reloading or re-expanding in
     * onRestart and saving in onStop, and it survives recreation through the saved state.
     */
    private boolean playlistExpandable;
    /**
     * Requests that track 0 be played once both a player and a playlist are present. onCreate sets
     * it false, and the connection callback and refreshList clear it again after acting on it.
     */
    private boolean autoPlayPending;
    /**
     * Set when the framework asks for a retained instance during a configuration change, and reset
     * on the next onPause.
     */
    private boolean retainingInstance;

    /**
     * Created in onCreate. Many handlers call recyclerView.getAdapter() without checking
     * recyclerView itself, so the view must be found before any receiver or callback runs.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * In-process broadcast manager that registers and unregisters all three receivers. It is
     * obtained in onCreate, which runs before onStart registers them.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Cache reconciliation task, created anew each time the cache service connects and cancelled
     * in onStop.
     */
    private CacheSyncTask cacheTask;

    /**
     * Content view of the track info dialog. onCreateDialog inflates it, and onPrepareDialog and
     * onSaveInstanceState search it for the text fields and the scroll view.
     */
    private View trackInfoView;
    /**
     * Refresh menu item whose action view is expanded to show progress. It is null until
     * onCreateOptionsMenu finds it, and it stays null when refreshing is not allowed.
     */
    private MenuItem refAction;
    /**
     * Remembers a request to show refresh progress that arrived before the menu existed, so
     * onCreateOptionsMenu can expand refAction once it is found. It is saved across recreation.
     */
    private boolean syncAction;
    /**
     * Decides whether the options menu keeps its refresh item. It is set true only on the
     * expandable-playlist paths in onCreate, or restored from saved state.
     */
    private boolean canRefresh;
    /**
     * isNewHtml compares a live stream's uri against this value, and an equal uri skips the
     * network lookup and shows empty info. The volatile modifier makes writes from any thread
     * visible to reads on the main thread.
     */
    volatile String lastBadHtml;
    /**
     * True while the info dialog is meant to be visible. The dialog's OK and cancel handlers clear
     * it. A saved true value makes the recreated activity load its playlist with a maximum age of
     * 0.
     */
    boolean showingTrackInfo;
    /**
     * Item whose info is being fetched. It is saved as a parcelable, and a non-null value restored
     * in onCreate counts as a fetch that was under way.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Running info lookup. It is cancelled with interruption when the progress dialog is cancelled
     * or the activity is destroyed.
     */
    TrackInfoTask infoTask;
    /**
     * These six strings are the text of the info dialog. fillTrackInfo sets them, onPrepareDialog
     * shows each non-empty one, and onSaveInstanceState persists them so a recreated dialog shows
     * the same values.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Vertical scroll offset of the info dialog. It is saved while the dialog is open, reapplied
     * after layout in onPrepareDialog, and reset to 0 whenever a new result is shown.
     */
    int trackInfoScrollY;

    /**
     * Index passed to TrackLabels.getLabel when no share text could be built. It starts at -1.
     */
    int currentIndex = -1;
    /**
     * A sound assignment waiting on a permission. The request type is 1 for ringtone, 2 for
     * notification and 3 for alarm, and pendingTrackIndex holds the track index. Both return to -1
     * when the request completes, is refused or is cancelled.
     */
    private int pendingPermissionRequest = -1;
    private int pendingTrackIndex = -1;

    /**
     * Read again from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Playlist shown in the list. When it matches the player's playlist, the player's object can
     * replace it, and after that the screen and the player share one object, including its current
     * index and modes.
     */
    private Playlist playlist;
    /**
     * One toast reused by showToast, so a quick series of mode changes replaces the visible
     * message instead of queueing several toasts.
     */
    private Toast toast = null;
    /**
     * primaryColor tints the active controls and secondaryColor tints inactive indicators.
     * applyThemeColors recomputes both, starting from onCreate.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;

    /**
     * bindingService is set when bindService is called and serviceBound when the connection
     * arrives. onStart skips binding while either one is true, and onStop unbinds when either is
     * true and then clears both.
     */
    private boolean serviceBound = false;
    private boolean bindingService = false;
    /**
     * Player read from the binder's service reference. It is null before the first connection and
     * after onDestroy.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Switches for the context menu entries and the share action. All of them start enabled, and
     * nothing in this class changes them.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean contextShareEnabled = true;
    private boolean shareActionEnabled = true;

    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private static boolean sDefaultFlag = true;
    /**
     * Visibility that the blink runnable applies on its next tick. The runnable flips it after
     * each use.
     */
    private boolean timeVisible = false;
    /**
     * Built while the activity is constructed, on the main thread, so the runnables posted to it
     * may touch dialogs and views.
     */
    private final Handler handler = new Handler();
    private int backgroundColor;
    /**
     * Display rotation read at the end of onCreate. It stays -1 when getDefaultDisplay returns
     * null.
     */
    private int initialRotation = -1;
    /**
     * Track index taken from the launching intent's AutoPlayTrack extra. Whichever of the
     * connection callback and refreshList first sees both a player and a playlist acts on it and
     * resets it to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * Static, so every instance of this screen asks the same policy object in shouldShowAds.
     */
    private static AdPolicy adGate = new AdPolicy();
    /**
     * Views cached on first lookup. onStop nulls trackTitleView and seekBar so that they are found
     * again after a restart.
     */
    private ImageButton playButton, pauseButton;
    private TextView trackTitleView, currentTimeView, totalTimeView;
    /**
     * Last text given to setTrackTitle. It is saved across recreation and compared with the
     * no_track string to decide whether a title may be overwritten.
     */
    private String statusText;
    private SeekBar seekBar;

    /**
     * Cache service read from its binder. onServiceDisconnected sets it to null, and CacheSyncTask
     * reads it from its background thread.
     */
    private AudioCacheService audioCacheService;
    /**
     * Set true in onStart as soon as the cache bind is requested, not when it connects, so onStop
     * unbinds even when no connection has arrived yet.
     */
    private boolean cacheBound;

    /**
     * Player connection. On connect it redraws the controls, restarts blinking if paused,
     * reconciles the screen's playlist with the player's, and may start an automatic play.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder rawBinder) {
            // The binder is cast to ServiceBinder, and the service object is taken from its
            // serviceReference.
            audioService = (AudioService) ((ServiceBinder) rawBinder).serviceReference.get();
            serviceBound = true;

            // Called before the playlists are reconciled, so it compares the screen's playlist
            // with whatever the player held on arrival.
            refreshPlaybackUi();

            // Resume blinking the time display while paused
            if (audioService != null && isPlayingCurrentPlaylist() &&
                    audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }

            // Reconciliation: a player with no playlist, or an empty one, takes this screen's
            // playlist. A player holding a matching playlist gives the screen its object, so both
            // share one index and state. A player on some other playlist is left alone.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    // Every hand-over of a playlist in this class resets retryCount to 0, and most
                    // of them also turn automatic resume off.
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                } else if (playlist.matches(servicePlaylist)) {
                    // The player's object is adopted instead of copying its fields, so the list
                    // reflects the player's live current index. The adapter is pointed at the same
                    // object.
                    playlist = servicePlaylist;
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // An explicit track from the intent takes precedence over autoPlayPending. It
                // plays only when the player is stopped, or paused on a non-matching playlist.
                // Example: autoPlayTrack 3 while the player is paused on this same playlist leaves
                // the player paused and only clears the request.
                if (autoPlayTrack >= 0) {
                    boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                        playTrack(autoPlayTrack);
                    }
                    // Cleared whether or not playback started, so the intent's request acts at
                    // most once.
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            // Both getters read the stored preference first, so the indicators show the saved
            // modes whatever playlist the player holds.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared. audioService keeps its old reference until onDestroy nulls
            // it.
            serviceBound = false;
        }
    };

    /**
     * Cache connection. On connect it prepares the cache data file and starts a fresh
     * CacheSyncTask. On disconnect it drops the service.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder rawBinder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) rawBinder).serviceReference.get();
            cacheBound = true;
            // The cache file is set and the per-screen file passed to mergeAndDelete before the
            // sync task starts, so the task's lookups run after the file choice.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio604216_cache.dat");
            // The activity field must be set before execute, because doInBackground reads it as
            // its first step.
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Audio604216.this;
            cacheTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Clearing both fields makes CacheSyncTask and the context menu actions fall back to
            // their no-service paths.
            cacheBound = false;
            audioCacheService = null;
        }
    };

    // Toggles the current time display while playback is paused
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Each tick applies timeVisible and then flips it. Example: with timeVisible false the
            // view is hidden on this tick and shown again on the next.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
                timeVisible = !timeVisible;
            }
        }
    });

    /**
     * Polls the player's position once a second while it is playing. When playback is no longer
     * playing, the run updates once more and does not reschedule itself.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService == null) {
                return;
            }
            if (seekBar != null) {
                int currentPosition = audioService.getCurrentPosition();
                String currentTimeText;
                // A position of -1 means the player has none. The bar then gets -1, which the
                // progress bar raises to its minimum of 0, and the label reads 0:00.
                if (currentPosition != -1) {
                    seekBar.setProgress(currentPosition);
                    currentTimeText = TimeFormatter.format(currentPosition);
                } else {
                    currentTimeText = "0:00";
                    seekBar.setProgress(currentPosition);
                }
                setCurrentTimeText(currentTimeText);
                // Rescheduled through the seek bar's own handler, so the poll runs on the main
                // thread.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(this, 1000L);
                }
            }
        }
    };

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Applies player broadcasts to the controls, but only while the player holds a playlist
     * matching this screen's. Broadcasts that arrive while another playlist is playing are ignored
     * entirely.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            if ("net.mivorio.dev528355.app520497.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("net.mivorio.dev528355.app520497.extra.STATE");
                intent.getIntExtra("net.mivorio.dev528355.app520497.extra.PLAYER_TYPE", 0);
                // valueOf throws IllegalArgumentException for an unknown name and
                // NullPointerException when the STATE extra is missing, so the service must always
                // include a valid state name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                switch (state) {
                    // Stopped resets the bar and time, shows the play button and ends blinking. It
                    // blanks the title unless the title already reads no_track.
                    case Stopped:
                        if (seekBar == null) {
                            // onStop may have dropped the cached bar, so it is looked up again
                            // before use.
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        showStatusText();
                        // Example: the last title was a track name, so it becomes empty. If it was
                        // no_track, it stays no_track.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Preparing shows the player's now-playing text and the pause button, and
                    // starts position and time from zero.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        showStatusText();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    // Playing lets refreshPlaybackUi set the range, times and title and start the
                    // once-a-second poll.
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        showStatusText();
                        break;
                    // Paused shows the play button and starts the blinking of the current time.
                    // The next non-paused state ends the blinking through showStatusText.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    default:
                        break;
                }
                // Every state change redraws all rows, so each row can reflect the new player
                // state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("net.mivorio.dev528355.app520497.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates are skipped while no seek bar is cached, for example after
                // onStop.
                if (seekBar != null) {
                    int position = intent.getIntExtra("net.mivorio.dev528355.app520497.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("net.mivorio.dev528355.app520497.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("net.mivorio.dev528355.app520497.extra.NOW_PLAYING_TEXT");
                // An empty or missing text becomes no_track. While the player is stopped, a
                // non-empty text is replaced by an empty title unless the title already reads
                // no_track. Example: stopped, title showing an old track name, text Song arrives,
                // and the title becomes empty.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }
                setTrackTitle(text);
            } else if ("net.mivorio.dev528355.app520497.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("net.mivorio.dev528355.app520497.broadcast.ERROR".equals(action)) {
                // A missing error message leaves the title unchanged.
                String errorMsg = intent.getStringExtra("net.mivorio.dev528355.app520497.extra.ERROR_MESSAGE");
                if (errorMsg != null) {
                    setTrackTitle(errorMsg);
                }
            }
        }
    }

    /**
     * Receives the playlist manager's results. A loaded or expanded playlist replaces the
     * screen's, keeps the current modes and may go to the player. A failed load starts an
     * expansion, and an expansion error ends the refresh indicator.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("net.mivorio.dev528355.app520497.Audio604216.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the playlist is replaced. The player takes the new playlist only
                // if it has none, or if its playlist matches the one about to be replaced, so a
                // player busy with another playlist is not disturbed.
                boolean replaceService = (audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().matches(playlist)));
                // The modes are read before the swap and written onto the new playlist, so a load
                // never changes the user's shuffle or repeat choice.
                Playlist.RepeatMode currentRepeat = getRepeatMode();
                Playlist.ShuffleMode currentShuffle = getShuffleMode();
                Playlist newPlaylist = Audio604216_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = currentRepeat;
                    playlist.shuffleMode = currentShuffle;
                    // Moves the player's current track position into the new playlist and hands it
                    // to the player, unless the player holds a non-matching playlist.
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The loaded playlist is sent back through the manager's SAVE action, which
                    // also publishes it as the manager's loaded playlist.
                    savePlaylist();
                    // Hands the playlist over a second time with the decision made before the
                    // swap. When the player already took it in syncServicePlaylist, this repeats
                    // the same object.
                    if (replaceService) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                    // Redraws the controls against the new playlist, and restarts blinking when
                    // the player is paused on it.
                    refreshPlaybackUi();
                    if (audioService != null && isPlayingCurrentPlaylist() &&
                            audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            } else if ("net.mivorio.dev528355.app520497.Audio604216.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No stored playlist could be loaded, so it is rebuilt from the track resources
                // through an expansion.
                expandPlaylist();
            } else if ("net.mivorio.dev528355.app520497.Audio604216.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same hand-over as a load, without the save: expandPlaylist already asks the
                // manager to save after expanding.
                boolean replaceService = (audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().matches(playlist)));
                Playlist.RepeatMode currentRepeat = getRepeatMode();
                Playlist.ShuffleMode currentShuffle = getShuffleMode();
                Playlist newPlaylist = Audio604216_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = currentRepeat;
                    playlist.shuffleMode = currentShuffle;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (replaceService) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }
                // Ends the refresh indicator whether or not a playlist arrived.
                stopRefreshProgress();
            } else if ("net.mivorio.dev528355.app520497.Audio604216.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("net.mivorio.dev528355.app520497.Audio604216.PlaylistManager.broadcast.ERROR".equals(action)) {
                String stateString = intent.getStringExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.STATUS");
                // A missing status is ignored. A name that is not a PlaylistStatus constant makes
                // valueOf throw.
                if (stateString == null) {
                    return;
                }
                PlaylistStatus status = PlaylistStatus.valueOf(stateString);
                // Only ERROR_EXPANDING has an effect: it ends the refresh indicator that
                // expandPlaylist started.
                switch (status) {
                    case ERROR_EXPANDING:
                        stopRefreshProgress();
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Registered for the sound-setting service's result and error broadcasts. Neither branch
     * changes the screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("net.mivorio.dev528355.app520497.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("net.mivorio.dev528355.app520497.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    // Brings the cache state of every playlist item in line with the files and the player
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set by the cache connection before execute. Every read of the playlist, the player and
         * the cache service goes through this reference.
         */
        Audio604216 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            // Runs off the main thread. It returns true when any cache record or playback mark was
            // changed, so that onPostExecute can redraw the list.
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && activity.audioCacheService != null) {
                // keepCachedFiles decides whether a downloaded file can count as present.
                // cachePlaylist allows queued items to start downloading during the pass.
                boolean keepCachedFiles = CacheSettings.isEnabled();
                boolean cachePlaylist = CacheSettings.isAutoDownloadEnabled();
                AudioService player = activity.audioService;
                if (player != null) {
                    // When the player is on another playlist, AudioItem.empty() is used as the
                    // current item, and playback marks are only written when
                    // playerHasCurrentPlaylist is true.
                    boolean playerHasCurrentPlaylist = currentPlaylist.matches(player.getPlaylist());
                    AudioItem currentItem = playerHasCurrentPlaylist ? player.getCurrentItem() : AudioItem.empty();
                    int count = currentPlaylist.size();
                    for (int i = 0; i < count; ++i) {
                        // Checked for each item, so cancel(true) from onStop ends the pass early.
                        // Changes already made to the service stay.
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = currentPlaylist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String uri = item.uri;
                        boolean currentTrack = item.matches(currentItem);
                        // Reconciliation only touches items the service reports as downloaded. The
                        // current-track marking below applies to every item.
                        if (activity.audioCacheService.isDownloaded(uri)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                            CacheItem.CacheState state;
                            // A record flagged downloaded is cleared when caching is off, its file
                            // name is empty or its file is missing. Example: with keepCachedFiles
                            // false, every downloaded record is cleared on this pass.
                            if (cacheItem.downloaded) {
                                boolean fileExists = (keepCachedFiles && activity.audioCacheService != null)
                                        && (cacheItem.fileName != null && cacheItem.fileName.length() > 0)
                                        && (new File(activity.audioCacheService.getLocalPath(cacheItem.fileName)).exists());
                                if (!fileExists) {
                                    activity.audioCacheService.setDownloaded(uri, false);
                                    changed = true;
                                }
                            } else if ((state = cacheItem.state) == CacheItem.CacheState.DOWNLOADED) {
                                boolean fileExists = (keepCachedFiles && activity.audioCacheService != null)
                                        && (cacheItem.fileName != null && cacheItem.fileName.length() > 0)
                                        && (new File(activity.audioCacheService.getLocalPath(cacheItem.fileName)).exists());
                                if (fileExists) {
                                    activity.audioCacheService.setDownloaded(uri, true);
                                } else {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                            // Read again because the assignment inside the else-if runs only when
                            // the first branch is not taken.
                            state = cacheItem.state;
                            // A queued item starts downloading only with auto-download on, and
                            // only when it is cacheable and not a live stream.
                            if (cachePlaylist && state == CacheItem.CacheState.QUEUED) {
                                if (item.isCacheable() && !item.type.isLiveStream()) {
                                    activity.audioCacheService.download(item.uri);
                                }
                            } else if (state == CacheItem.CacheState.PLAYING ||
                                    state == CacheItem.CacheState.STREAMING) {
                                // A PLAYING or STREAMING mark on anything other than the player's
                                // current track is out of date, so it becomes STOPPED.
                                if (!playerHasCurrentPlaylist || !currentTrack) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                        }
                        // Marks the current track from the player's live state. A player that is
                        // neither playing nor paused leaves the mark as it is.
                        if (playerHasCurrentPlaylist && currentTrack) {
                            if (player.isPlaying()) {
                                if (player.isStreaming()) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                }
                                changed = true;
                            } else if (player.isPaused()) {
                                activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a player, only the downloaded flags are reconciled. Playback marks
                    // and queued downloads are left untouched.
                    int count = currentPlaylist.size();
                    for (int i = 0; i < count; ++i) {
                        AudioItem item;
                        if (isCancelled()) {
                            break;
                        }
                        item = currentPlaylist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String uri = item.uri;
                        if (activity.audioCacheService.isDownloaded(uri)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                            CacheItem.CacheState state;
                            if (cacheItem.downloaded) {
                                boolean fileExists = (keepCachedFiles && activity.audioCacheService != null)
                                        && (cacheItem.fileName != null && cacheItem.fileName.length() > 0)
                                        && (new File(activity.audioCacheService.getLocalPath(cacheItem.fileName)).exists());
                                if (!fileExists) {
                                    activity.audioCacheService.setDownloaded(uri, false);
                                    changed = true;
                                }
                            } else if ((state = cacheItem.state) == CacheItem.CacheState.DOWNLOADED) {
                                boolean fileExists = (keepCachedFiles && activity.audioCacheService != null)
                                        && (cacheItem.fileName != null && cacheItem.fileName.length() > 0)
                                        && (new File(activity.audioCacheService.getLocalPath(cacheItem.fileName)).exists());
                                if (fileExists) {
                                    activity.audioCacheService.setDownloaded(uri, true);
                                } else {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }
            // Autoboxed to Boolean as the AsyncTask result, which onPostExecute unboxes.
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // A cancelled AsyncTask gets onCancelled instead of onPostExecute, so the isCancelled
            // check is a second guard. The list is only redrawn when something changed.
            boolean changed = (Boolean) result;
            if (!isCancelled() && changed) {
                if (activity.recyclerView == null) {
                    return;
                }
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    @Override
    protected final String getActivityType() {
        return "Audio";
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio604216_activity_title);
    }

    @Override
    protected final boolean shouldShowAds() {
        // The tag passed to the policy is the fixed string none.
        return adGate.isAllowed(this, "none");
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public final void refreshAds() {
        // After the base refresh, the banner is loaded into this screen's contentAdLayout, the
        // same container onCreate fills.
        super.refreshAds();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onActivityResult(int req, int resultCode, Intent data) {
        if (req == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                // Both values must be set. A request cancelled from the confirmation dialog has
                // already reset them to -1, and then nothing continues.
                if (pendingPermissionRequest != -1 && pendingTrackIndex != -1) {
                    checkPermissionAndSetSound(pendingPermissionRequest, pendingTrackIndex);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingTrackIndex = -1;
            }
        }

        // Always forwarded, so the base class also sees every result.
        super.onActivityResult(req, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Builds the screen: it inflates the controls, wires the buttons, restores saved state, reads
     * a launch track, then either starts a playlist load, builds the playlist directly, or shows
     * the manager's playlist while it is busy.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        Intent intent;
        // Becomes true when the saved state held an info fetch in progress. It then forces a
        // maximum age of 0 on the playlist load.
        boolean fetchingInfo = false;

        super.onCreate(savedInstanceState);

        // Obtained here because onStart, which registers the receivers, always runs after
        // onCreate.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setActivityTitle(R.string.Audio604216_activity_title);

        // Inflates the shared player controls into the stub. With NO_ID the inflated root keeps
        // the id from its own layout, which applyColors later finds as R.id.music_controls.
        ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            musicControlsStub.setInflatedId(View.NO_ID);
            if (musicControlsStub.inflate() == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }

        // Play and pause are cached in fields for updatePlayPauseButtons. The other buttons are
        // only wired here and found again wherever they are needed.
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
        ImageButton previousButton = (ImageButton) findViewById(R.id.prev);
        if (previousButton != null) {
            previousButton.setOnClickListener(this);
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

        // setHasFixedSize tells the list that adapter changes do not alter its own size, so it can
        // skip relayout.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // A non-null parcelable means an info fetch was under way when the state was saved.
            fetchingInfo = null != (pendingTrackInfoItem =
                    (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo"));
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                // Shows the restored title at once. setTrackTitle writes the same text back into
                // statusText.
                setTrackTitle(statusText);
            }
            syncAction = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            canRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        intent = getIntent();
        // The launch extras are read only on first creation, so a recreated activity does not
        // replay the automatic play.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;
        // When the manager is not already loading, this screen starts a load or builds the list
        // itself. Otherwise it shows the playlist the manager holds and waits for its broadcast.
        if (!Audio604216_PlaylistManager.isLoading(this)) {
            // Decides from the track type and file arrays whether the manager must expand the
            // playlist.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio604216_track_types, R.array.Audio604216_track_files);
            if (playlistExpandable) {
                canRefresh = true;
                // 86400000 milliseconds is 24 hours, passed as the load's maximum age. When the
                // info dialog was open or its fetch was pending, the age becomes 0.
                long minAge = 86400000;
                if (showingTrackInfo || fetchingInfo) {
                    minAge = 0;
                }
                loadPlaylist(minAge);
            } else {
                // Playlists that do not expand are built directly from the four resource arrays
                // with the current modes and shown at once, with no round trip through the
                // manager.
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                // The same id that expandPlaylist uses.
                playlistExpander.id = "Audio604216/playlist_123";
                Playlist.PlaylistExpander tracksExpander = playlistExpander
                        .fromResources(this, R.array.Audio604216_track_files, R.array.Audio604216_track_titles, R.array.Audio604216_track_descriptions, R.array.Audio604216_track_types);
                tracksExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                tracksExpander.shuffleMode = getShuffleMode();
                tracksExpander.repeatMode = getRepeatMode();
                tracksExpander.name = getClass().getName();
                playlist = tracksExpander.build();
                refreshList();
            }
        } else {
            // Expandability is recomputed only on first creation. A recreated activity keeps the
            // restored flags.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio604216_track_types, R.array.Audio604216_track_files);
                canRefresh = playlistExpandable;
            }
            // Shows whatever the manager holds while it keeps working. The PLAYLIST_LOADED or
            // PLAYLIST_EXPANDED broadcast replaces it later.
            playlist = Audio604216_PlaylistManager.getLoadedPlaylist();
            if (playlist != null) {
                refreshList();
            }
            // A running expansion shows refresh progress, or leaves syncAction set until the menu
            // is built.
            if (Audio604216_PlaylistManager.isExpanding(this)) {
                updateRefreshProgress();
            }
        }
        // The volume keys adjust media volume on this screen.
        setVolumeControlStream(android.media.AudioManager.STREAM_MUSIC);
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // "window" is the WINDOW_SERVICE name. The rotation is read only when a display is
        // returned.
        Display display = ((WindowManager) getSystemService("window")).getDefaultDisplay();
        if (display != null) {
            initialRotation = display.getRotation();
        }

        // -1 asks applyThemeColors to take the primary colour from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Builds the info dialog or the indeterminate progress dialog shown while info is fetched.
     * Other ids go to the base class.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case DIALOG_TRACK_INFO:
                // Inflated once for each built dialog. onPrepareDialog fills its fields before
                // every showing.
                trackInfoView = LayoutInflater.from(this)
                        .inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // Clearing the flag makes onPrepareDialog skip filling the fields,
                                // and makes the saved state record the dialog as closed.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog interrupts the lookup, forgets the item and
                // removes the dialog. Nothing happens when no task is recorded.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            default:
                // Ids other than the two above are left to the base class.
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Keeps or removes the share and refresh items according to the screen's flags, and applies a
     * refresh progress request that arrived before the menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // With sharing enabled, the share item is always placed on the app bar with the share
        // icon. Otherwise it is removed from the menu.
        if (shareActionEnabled) {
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
        // With refreshing allowed, the item is kept and a deferred progress request in syncAction
        // is shown now. Without it, the item is removed and refAction stays null.
        if (canRefresh) {
            refAction = menu.findItem(R.id.refresh);
            if (syncAction) {
                updateRefreshProgress();
            }
        } else {
            refAction = null;
            menu.removeItem(R.id.refresh);
        }
        // The base class receives the same inflater and the already-filled menu.
        return super.createOptionsMenu(inflater, menu);
    }

    @Override
    public void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
        super.onDestroy();
    }

    /**
     * Handles mode, refresh, share and stop items. Unhandled items fall through to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // The shuffle items leave handled false, so after the mode is set the event still
            // reaches super.onOptionsItemSelected.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            // The repeat items act only when a playlist exists. Without one they fall through to
            // the base class.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.refresh:
                // The scroll position is saved before the expansion replaces the list contents, so
                // refreshList can restore it.
                saveListPosition();
                expandPlaylist();
                getEventName();
                getString(R.string.Audio604216_activity_title);
                Analytics.logEvent("Audio", "Refresh", "Audio604216");
                handled = true;
                break;
            case R.id.share:
                String shareText = "";
                // Share text. Without a prepared player it describes the playlist's current item.
                // With one it uses the now-playing text, ignoring no_track, followed by a space
                // and the item's uri when it has a URL.
                if (audioService == null || !audioService.isPrepared()) {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        shareText = buildTrackLabel(currentItem);
                    }
                } else {
                    String trackLabel = audioService.getNowPlayingText();
                    if ((trackLabel != null) && (trackLabel.length() > 0)
                            && !trackLabel.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, trackLabel);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasUrl()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += currentItem.uri;
                    }
                }
                // Used only when nothing above produced text.
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, TrackLabels.getLabel(this, currentIndex));
                }
                // Plain-text send intent started directly, without a chooser.
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                handled = true;
                break;
            case R.id.stop:
                // Counted as handled even without a player, so the base class never receives the
                // stop item.
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            default:
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO:
                // Nothing is filled unless a result is meant to be shown and the view exists.
                if (!showingTrackInfo || trackInfoView == null) {
                    return;
                }
                TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                // An empty or missing title shows track_has_no_title.
                if (titleTextView != null) {
                    titleTextView.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0)
                            ? trackInfoTitle : getString(R.string.track_has_no_title));
                }
                // Each optional field shows its heading, divider and text only when the text is
                // non-empty. Otherwise all three are GONE, so no empty section remains.
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistDivider = trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistDivider != null) {
                        artistDivider.setVisibility(View.VISIBLE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setText(trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistDivider != null) {
                        artistDivider.setVisibility(View.GONE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setVisibility(View.GONE);
                    }
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumDivider = trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumDivider != null) {
                        albumDivider.setVisibility(View.VISIBLE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setText(trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumDivider != null) {
                        albumDivider.setVisibility(View.GONE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setVisibility(View.GONE);
                    }
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearDivider = trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearDivider != null) {
                        yearDivider.setVisibility(View.VISIBLE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setText(trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearDivider != null) {
                        yearDivider.setVisibility(View.GONE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastDivider = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastDivider != null) {
                        shoutcastDivider.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setText(trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastDivider != null) {
                        shoutcastDivider.setVisibility(View.GONE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionDiv = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionDiv != null) {
                        descriptionDiv.setVisibility(View.VISIBLE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setText(trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);
                        // The scroll is posted so that it runs after layout has measured the new
                        // text. A scroll applied at once would be limited by the old content
                        // height.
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
                    if (descriptionDiv != null) {
                        descriptionDiv.setVisibility(View.GONE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setVisibility(View.GONE);
                    }
                }
                return;
            case DIALOG_GETTING_TRACK_INFO:
                // Chooses a lookup for the pending item. A live stream gets a stream-statistics
                // task unless its uri equals lastBadHtml, an asset gets a descriptor-based task,
                // and anything else a remote task. Each result returns through a listener that
                // holds this activity and the item.
                final AudioItem item = pendingTrackInfoItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // A uri equal to lastBadHtml shows empty info at once instead of fetching.
                        if (!isNewHtml(item.uri)) {
                            showTrackInfo(item, LoadResult.empty());
                        } else {
                            pendingTrackInfoItem = item;
                            StreamInfoTask.ResultListener listener = new Audio604216_TrackInfoResultListener(this, item);
                            StreamInfoTask streamTask = new StreamInfoTask(listener);
                            infoTask = streamTask;
                            streamTask.execute(new String[]{item.uri});
                        }
                    } else {
                        pendingTrackInfoItem = item;
                        TrackInfoListener listener = new Audio604216_TrackInfoLoadedListener(this, item);
                        if (item.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(listener);
                            infoTask = assetTask;
                            try {
                                String fileName = item.uri;
                                // The asset path is the playlist folder, a slash and the uri when
                                // the folder is non-empty. Example: folder audio and uri a.mp3
                                // open audio/a.mp3, while no folder opens a.mp3.
                                String assetPath = playlist != null ? playlist.folder : null;
                                String path = (assetPath != null) && !"".equals(assetPath)
                                        ? assetPath + "/" + fileName : fileName;
                                // openFd throws IOException when the asset cannot be opened as a
                                // descriptor, for example when it is missing.
                                assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                                // Returns so that the remote lookup below is not started as well.
                                return;
                            } catch (IOException ex) {
                                // On failure the info dialog still opens, showing only the item's
                                // title and description. The swap is posted so that it runs after
                                // the progress dialog's own preparation.
                                ex.printStackTrace();
                                infoTask = null;
                                pendingTrackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                                            fillTrackInfo(item, LoadResult.empty());
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(DIALOG_TRACK_INFO);
                                        }
                                    });
                                }
                                return;
                            }
                        }
                        // Non-asset files are looked up by their uri.
                        RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
                        infoTask = remoteTask;
                        remoteTask.execute(new String[]{item.uri});
                    }
                } else if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    });
                }
                return;
            default:
                break;
        }
    }

    /**
     * Before each display, checks the submenu entries that match the current modes. SEQUENTIAL
     * checks shuffle off and any other shuffle mode checks shuffle on. Repeat OFF and unknown
     * values check repeat off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem mainShuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (mainShuffleMenuItem != null) {
            SubMenu shuffleSubMenu = mainShuffleMenuItem.getSubMenu();
            if (shuffleSubMenu != null) {
                Playlist.ShuffleMode currentMode = getShuffleMode();
                int checkedItemId = currentMode ==
                        Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off :
                        R.id.shuffle_mode_on;
                MenuItem checkedMenuItem = shuffleSubMenu.findItem(checkedItemId);
                if (checkedMenuItem != null) {
                    checkedMenuItem.setChecked(true);
                }
            }
        }
        MenuItem mainRepeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (mainRepeatMenuItem != null) {
            SubMenu repeatSubMenu = mainRepeatMenuItem.getSubMenu();
            if (repeatSubMenu != null) {
                Playlist.RepeatMode currentMode = getRepeatMode();
                int checkedItemId = R.id.repeat_mode_off;
                switch (currentMode) {
                    case ONE_TRACK:
                        checkedItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedItemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checkedMenuItem = repeatSubMenu.findItem(checkedItemId);
                if (checkedMenuItem != null) {
                    checkedMenuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1, 2 and 3 are the sound choices from the context menu. Code 3, alarm,
        // becomes type 4, so the types are 1, 2 and 4, the same values as RingtoneManager's
        // TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM.
        switch (requestCode) {
            case 1:
                // An empty result array means the request was interrupted. Only a first result of
                // granted sets the sound.
                if ((grantResults.length > 0) && (grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED)) {
                    setSoundFromTrack(pendingTrackIndex, 1);
                }
                break;
            case 2:
                if ((grantResults.length > 0) && (grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED)) {
                    setSoundFromTrack(pendingTrackIndex, 2);
                }
                break;
            case 3:
                if ((grantResults.length > 0) && (grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED)) {
                    setSoundFromTrack(pendingTrackIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Cleared for every request code, including those passed to the base class.
        pendingPermissionRequest = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus playlistStatus = Audio604216_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                long maxAge = 86400000;
                loadPlaylist(maxAge);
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
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stored only while a fetch is pending. onCreate treats its presence as a fetch that was
        // under way.
        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The live scroll offset is stored only while the dialog is open with its view. Otherwise
        // no offset is written, and onCreate's default of 0 applies.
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
        // A deferred refresh progress request survives recreation, together with the refresh and
        // expandable flags.
        outState.putBoolean("StartProgressWhenActionReady", syncAction);
        outState.putBoolean("NeedRefreshAction", canRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        // BIND_AUTO_CREATE creates the player if needed. The START action and player type 0 travel
        // in the bind intent. bindingService blocks a second bind before the connection callback
        // arrives.
        if (!serviceBound && !bindingService) {
            Intent intent;
            bindingService = true;
            intent = new Intent("net.mivorio.dev528355.app520497.audio.action.START", null, this, AudioService.class);
            intent.putExtra("net.mivorio.dev528355.app520497.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache bind is issued at most once until onStop clears the flag.
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
            cacheBound = true;
        }
        // Each receiver is registered only while its field is null. onStop unregisters and nulls
        // all three, so the next start registers fresh ones.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev528355.app520497.broadcast.STATE_CHANGED");
            filter.addAction("net.mivorio.dev528355.app520497.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("net.mivorio.dev528355.app520497.broadcast.POSITION_CHANGED");
            filter.addAction("net.mivorio.dev528355.app520497.broadcast.TRACK_CHANGED");
            filter.addAction("net.mivorio.dev528355.app520497.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev528355.app520497.SetRingtoneService.RINGTONE_SET");
            filter.addAction("net.mivorio.dev528355.app520497.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev528355.app520497.Audio604216.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("net.mivorio.dev528355.app520497.Audio604216.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("net.mivorio.dev528355.app520497.Audio604216.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("net.mivorio.dev528355.app520497.Audio604216.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("net.mivorio.dev528355.app520497.Audio604216.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        // Redraws at once. Before the player connects, this shows the disabled no_track state.
        refreshPlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Skipped while the manager is already saving, so two saves are not queued.
        if (playlistExpandable && !Audio604216_PlaylistManager.isSaving(this)) {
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
        // Also unbinds a bind still in progress, so a connection that would arrive after the stop
        // is not left bound.
        if (bindingService || serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            bindingService = false;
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
        // Dropped so the next lookups find the views again.
        trackTitleView = null;
        seekBar = null;
        stopRefreshProgress();
    }

    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final void applyColors(int backgroundColor, int primaryColor) {
        if (backgroundColor != -1) {
            this.backgroundColor = backgroundColor;
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(this.backgroundColor);
            }
        }
        applyThemeColors(primaryColor);
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                // Play always hands this playlist to the player and asks it to play the playlist's
                // current index, or 0 without a playlist. Without a connected player the tap does
                // nothing.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("net.mivorio.dev528355.app520497.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("net.mivorio.dev528355.app520497.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getString(R.string.Audio604216_activity_title);
                    Analytics.logEvent("Audio", "Play", "Audio604216");
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // Prev and next go to the player only when it holds this playlist. Otherwise only
                // the local playlist's position moves and the list is redrawn.
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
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
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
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
            } else if (id == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE and shows a toast for the new state.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, showing a toast for each
                // step.
                Playlist.RepeatMode currentMode = getRepeatMode();
                switch (currentMode) {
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
     * SHUFFLE keeps the current drawable and tints it with the primary colour. SEQUENTIAL and any
     * other value show the plain shuffle icon tinted with the secondary colour.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator == null) {
            return;
        }
        int color;
        switch (mode) {
            case SEQUENTIAL:
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                color = secondaryColor;
                break;
            case SHUFFLE:
                color = primaryColor;
                break;
            default:
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                return;
        }
        indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    /**
     * ONE_TRACK shows the repeat-one icon, and every other value shows the repeat icon. OFF and
     * unknown values are tinted with the secondary colour, the two repeating modes with the
     * primary colour.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator == null) {
            return;
        }
        int color;
        switch (mode) {
            case OFF:
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                color = secondaryColor;
                break;
            case ONE_TRACK:
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                color = primaryColor;
                break;
            case ALL_TRACKS:
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                color = primaryColor;
                break;
            default:
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                return;
        }
        indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Applies the mode to the local playlist and to the player's. The player's playlist is
     * reshuffled only when its order differs from the local one, or when there is no local
     * playlist, so a shared object is not shuffled a second time.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences prefs = getModePreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Written synchronously with commit. getShuffleMode reads this preference before
                // any playlist, so the stored value wins from now on.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The player gets the mode through setRepeatMode and the local playlist through its field. The
     * mode is stored under REPEAT_MODE and read back by getRepeatMode.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getModePreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Finds the seek bar again on every call, since onStop nulls it. With the player on this
     * playlist it enables the bar and fills it from the player once prepared. Otherwise it shows
     * the idle state.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (!audioService.isPrepared()) {
                    seekBar.setProgress(0);
                } else {
                    seekBar.setMax(audioService.getDuration());
                    // The title is overwritten only when no title view is cached yet, or the
                    // status is missing or no_track, so a text set by a broadcast is kept.
                    if (trackTitleView == null || (statusText == null) ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int position = audioService.getCurrentPosition();
                    String timeText;
                    // A position or duration of -1 is shown as 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        timeText = TimeFormatter.format(position);
                    } else {
                        timeText = "0:00";
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText(timeText);
                    position = audioService.getDuration();
                    if (position != -1) {
                        timeText = TimeFormatter.format(position);
                    } else {
                        timeText = "0:00";
                    }
                    setTotalTimeText(timeText);
                    if (audioService.isPlaying()) {
                        // Starts the once-a-second poll, which reschedules itself while the player
                        // keeps playing.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
                // A new listener replaces the old one on each refresh. Only user drags seek, and
                // only while the player holds this playlist, but the time label follows the drag
                // either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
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
                showStatusText();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * A true argument counts only when the player holds this playlist, so playback of another
     * playlist never shows the pause button here. Exactly one of play and pause ends up visible.
     */
    private void updatePlayPauseButtons(boolean playing) {
        if (playing) {
            playing = isPlayingCurrentPlaylist();
        } else {
            playing = false;
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * -1 takes the primary colour from the toolbar theme's foreground when that theme attribute
     * resolves. Any other value is used as given. The secondary colour starts equal to the primary
     * and, with a toolbar theme, becomes that theme's secondary text colour for the primary.
     */
    private void applyThemeColors(int primaryColor) {
        if (primaryColor == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                this.primaryColor = ThemeUtils.getForegroundColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        } else {
            this.primaryColor = primaryColor;
        }
        secondaryColor = this.primaryColor;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme), this.primaryColor);
        }
        // Buttons, title and times get the primary colour. The shuffle and repeat indicators get
        // the secondary colour until their update methods tint them again.
        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(this.primaryColor);
        }
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(this.primaryColor);
        }
        ImageView prevButton = (ImageView) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextButton = (ImageView) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleButton = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(this.primaryColor);
        }
    }

    private void setCurrentTimeText(String currentTimeText) {
        // The view is looked up once and cached. onStop does not clear this cache.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTimeText);
        }
    }

    private void setTotalTimeText(String totalTimeText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTimeText);
        }
    }

    private void setTrackTitle(String trackTitle) {
        // statusText is updated even without a view, so the saved state and later comparisons see
        // the latest text.
        statusText = trackTitle;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(trackTitle);
        }
    }

    // Stops the blinking and leaves the current time visible
    private void showStatusText() {
        // Without a cached current time view nothing is stopped, so blinking can continue until a
        // view is found.
        if (blinkTimer == null || currentTimeView == null) {
            return;
        }
        blinkTimer.stop();
        currentTimeView.setVisibility(View.VISIBLE);
    }

    /**
     * Builds the "listening to" text for a track, with artist, album and year when known.
     */
    private String buildTrackLabel(AudioItem item) {
        // Returns listening_to around the label. Example: title T with artist A and year Y gives T
        // (A, Y). Title T with only album B gives T (B). An item with a URL then adds a space and
        // its uri.
        String trackLabel = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    String info = title + " (";
                    if (hasArtist) {
                        info += artist;
                        if (hasAlbum) {
                            info += (", " + album);
                        }
                        if (hasYear) {
                            info += (", " + year);
                        }
                    } else if (hasAlbum) {
                        info += album;
                        if (hasYear) {
                            info += (", " + year);
                        }
                    } else if (hasYear) {
                        info += year;
                    }
                    info += ")";
                    title = info;
                }
                if (item.hasUrl()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title = title + item.uri;
                }
                trackLabel = title;
            } else {
                // Without a title the uri alone is used. With neither, listening_to wraps an empty
                // label.
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    trackLabel = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, trackLabel);
    }

    /**
     * Sets the local index first, then reads the item through the adapter. With no adapter, no
     * item or no player nothing is sent. Otherwise the player gets this playlist and a play intent
     * for the index.
     */
    private void playTrack(int index) {
        AudioItem item = null;
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            item = adapter.getItem(index);
        }
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setAutoResume(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("net.mivorio.dev528355.app520497.extra.TRACK_INDEX", index);
            startService(intent);
            // Dropped so that the next setTrackTitle finds the view again.
            trackTitleView = null;
            // When the player is not bound, the play intent itself is used to bind, and the
            // connection callback redraws. When it is bound, the controls are redrawn now.
            if (!serviceBound) {
                bindingService = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    @Override
    public final void onItemClick(int index) {
        if (index < 0) {
            return;
        }
        playTrack(index);
        getEventName();
        getString(R.string.Audio604216_activity_title);
        Analytics.logEvent("Audio", "Play", "Audio604216");
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        AudioItem item;
        if ((playlist != null) && playlist.isValidIndex(index)) {
            item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry is offered only when hasTelephony reports a phone, or when no
            // TelephonyManager can be obtained.
            if (ringtoneMenuEnabled && hasTelephony()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (contextShareEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            case 6:
                if (playlist != null) {
                    AudioItem trackInfoItem = playlist.getItem(index);
                    if (trackInfoItem != null) {
                        // Stored before showDialog, because the progress dialog's onPrepareDialog
                        // reads it to start the lookup.
                        pendingTrackInfoItem = trackInfoItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            case 1:
                if (ringtoneMenuEnabled) {
                    // The write-settings permission comes first. Without it, a confirmation leads
                    // to the system screen, and onActivityResult continues the request.
                    if (canWriteSettings()) {
                        checkPermissionAndSetSound(1, index);
                    } else {
                        requestWriteSettingsPermission(1, index);
                    }
                }
                break;
            case 2:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        checkPermissionAndSetSound(2, index);
                    } else {
                        requestWriteSettingsPermission(2, index);
                    }
                }
                break;
            case 3:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        checkPermissionAndSetSound(3, index);
                    } else {
                        requestWriteSettingsPermission(3, index);
                    }
                }
                break;
            case 4:
                if (contextShareEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem shareItem = playlist.getItem(index);
                        if (shareItem != null) {
                            String shareText = buildTrackLabel(shareItem);
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to, TrackLabels.getLabel(this, currentIndex));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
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
            case 11:
                // Download the track and play it once it is cached
                if (playlist != null) {
                    AudioItem cacheItem = playlist.getItem(index);
                    if ((cacheItem != null) && cacheItem.isCacheable() && !cacheItem.type.isLiveStream()) {
                        // Distinct request codes from RequestCodes.next keep the play and load
                        // PendingIntents from being matched to an existing PendingIntent.
                        int requestCode = RequestCodes.next();
                        Playlist cachePlaylist = this.playlist;
                        String title = cacheItem.title;
                        Intent playIntent = new Intent("net.mivorio.dev528355.app520497.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("net.mivorio.dev528355.app520497.extra.TRACK_INDEX", index);
                        playIntent.putExtra("net.mivorio.dev528355.app520497.extra.PLAYER_TYPE", 0);
                        if (cachePlaylist != null) {
                            playIntent.putExtra("net.mivorio.dev528355.app520497.extra.PLAYLIST_ID", cachePlaylist.id);
                        }
                        playIntent.putExtra("net.mivorio.dev528355.app520497.extra.PLAYLIST_MANAGER_PREFIX", Audio604216_PlaylistManager.getActionPrefix());
                        if ((title != null) && !title.isEmpty()) {
                            playIntent.putExtra("net.mivorio.dev528355.app520497.extra.TITLE", title);
                        }
                        // A PendingIntent for loading the saved playlist is attached to the play
                        // intent as an extra.
                        Intent loadIntent = Audio604216_PlaylistManager.buildLoadIntent(this, "Audio604216_playlist.json");
                        playIntent.putExtra("net.mivorio.dev528355.app520497.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent pi = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (pi != null) {
                            // With the cache service bound the call is direct. Otherwise a
                            // DOWNLOAD intent with AUTOPLAY true and the play PendingIntent starts
                            // the service.
                            if (audioCacheService != null) {
                                audioCacheService.downloadAndPlay(cacheItem.uri, false, true, pi);
                            } else {
                                Intent intent = new Intent("net.mivorio.dev528355.app520497.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("net.mivorio.dev528355.app520497.extra.FROM_URI", cacheItem.uri);
                                intent.putExtra("net.mivorio.dev528355.app520497.extra.AUTOPLAY", true);
                                intent.putExtra("net.mivorio.dev528355.app520497.extra.AUTOPLAY_INTENT", pi);
                                startService(intent);
                            }
                            getEventName();
                            getString(R.string.Audio604216_activity_title);
                            Analytics.logEvent("Audio", "Play", "Audio604216");
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case 12:
                // Downloads without playing. It calls the bound service directly or starts it with
                // AUTOPLAY false, and only for cacheable items that are not live streams.
                if (playlist != null) {
                    AudioItem cacheItem = playlist.getItem(index);
                    if ((cacheItem != null) && cacheItem.isCacheable() && !cacheItem.type.isLiveStream()) {
                        if (audioCacheService == null) {
                            Intent intent = new Intent("net.mivorio.dev528355.app520497.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("net.mivorio.dev528355.app520497.extra.FROM_URI", cacheItem.uri);
                            intent.putExtra("net.mivorio.dev528355.app520497.extra.AUTOPLAY", false);
                            startService(intent);
                        } else {
                            audioCacheService.download(cacheItem.uri);
                        }
                    }
                }
                break;
            case 13:
                // Cancelling a download needs the bound cache service. Without it the entry does
                // nothing.
                if ((playlist != null) && (audioCacheService != null)) {
                    AudioItem cacheItem = playlist.getItem(index);
                    if (cacheItem != null) {
                        audioCacheService.cancelDownload(cacheItem.uri);
                    }
                }
                break;
            // Both groups play the row's track just like a tap.
            case 14:
            case 15:
                playTrack(index);
                getEventName();
                getString(R.string.Audio604216_activity_title);
                Analytics.logEvent("Audio", "Play", "Audio604216");
                break;
            case 16:
                // Pausing applies only when the player holds a matching playlist and this row is
                // its current track.
                if ((audioService != null) && (playlist != null)
                        && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case 17:
                // Stopping has the same precondition as pausing: a matching player playlist and
                // this row as its current track.
                if ((audioService != null) && (playlist != null)
                        && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case 18:
                // Start the track over from the beginning
                if ((audioService != null) && (playlist != null)) {
                    // For the player's current track it seeks to 0 and clears the stored position.
                    // For other rows only the stored position is cleared, which needs the cache
                    // service. The list is redrawn only if something changed.
                    boolean changed = false;
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setPlaybackPosition(playlist.getUri(index), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setPlaybackPosition(playlist.getUri(index), 0);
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
            case 19:
                // Deletes the row's cached copy, directly through the bound service or through a
                // DELETE intent that starts it.
                if (playlist != null) {
                    AudioItem cacheItem = playlist.getItem(index);
                    if (cacheItem != null) {
                        if (audioCacheService == null) {
                            Intent intent = new Intent("net.mivorio.dev528355.app520497.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("net.mivorio.dev528355.app520497.extra.FROM_URI", cacheItem.uri);
                            startService(intent);
                        } else {
                            audioCacheService.delete(cacheItem.uri);
                        }
                    }
                }
                break;
            default:
                // Returns true for every handled group, even when its preconditions stopped the
                // action.
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Maps sound types 1, 2 and 4 to display names. Any other value throws, so callers must map
     * alarm request 3 to 4 first.
     */
    private String getSoundTypeName(int type) {
        int strId;
        switch (type) {
            case 1:
                strId = R.string.ringtone;
                break;
            case 2:
                strId = R.string.notification_sound;
                break;
            case 4:
                strId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(strId);
    }

    /**
     * "phone" is the TELEPHONY_SERVICE name. A missing manager counts as telephony present, and
     * only PHONE_TYPE_NONE counts as absent.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService("phone");
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * True only in the MEDIA_MOUNTED state. A read-only mount does not count.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Checks in order: external storage mounted, a playlist, a valid item, not a live stream, and
     * telephony for ringtones. It then passes the item, the playlist folder and the sound type to
     * SetRingtoneService. Each failed check shows its own toast.
     */
    private void setSoundFromTrack(int index, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(index)) {
                    audioItem = playlist.getItem(index);
                }
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && (ringtoneType == 1)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("net.mivorio.dev528355.app520497.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("net.mivorio.dev528355.app520497.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("net.mivorio.dev528355.app520497.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Always returns audio_event.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Places a playlist built without the resource arrays, carrying the current modes, in the
     * manager's slot. It then starts EXPAND with the four array ids and the file name and asks for
     * a save afterwards. PLAYLIST_EXPANDED brings the result back.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("net.mivorio.dev528355.app520497.Audio604216.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio604216_PlaylistManager.class);
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.id = "Audio604216/playlist_123";
        playlistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        playlistExpander.shuffleMode = getShuffleMode();
        playlistExpander.repeatMode = getRepeatMode();
        playlistExpander.name = getClass().getName();
        Audio604216_PlaylistManager.setLoadedPlaylist(playlistExpander.build());
        intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.FILES_RES_ID", R.array.Audio604216_track_files);
        intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio604216_track_titles);
        intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio604216_track_descriptions);
        intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio604216_track_types);
        intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.FILENAME", "Audio604216_playlist.json");
        intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // Shows refresh progress now, or defers it through syncAction until the menu exists.
        updateRefreshProgress();
    }

    /**
     * Creates the adapter on the first call and otherwise points it at the current playlist. It
     * then restores the scroll position and, once a player is connected, runs any pending
     * automatic play.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio604216);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        if (playlist != null && audioService != null) {
            // Same rule as the connection callback: the requested track plays only if the player
            // is stopped, or paused on a non-matching playlist. The request is then cleared.
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // Without a requested track, nothing more happens unless autoPlayPending is set.
                if (!autoPlayPending) {
                    return;
                }
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
            }
            // Reached only with a player and a playlist, so a pending automatic play is never
            // cleared before it could run.
            autoPlayPending = false;
        }
    }

    // Hands the loaded playlist to the player, keeping the track it is on
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // Callers assign playlist = newPlaylist before calling, so playlist and
                // newPlaylist are the same object here. The index is only reworked when the
                // player does not already hold that very object.
                if (servicePlaylist != newPlaylist) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // If the player's index is -1 or does not point at its current item, the item
                    // is searched in the new playlist, first with indexOf and then by uri.
                    // Example: the player is on uri U, which the new list holds at 2, so the index
                    // becomes 2.
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    if (trackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            trackIndex = newPlaylist.indexOf(currentItem);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    // An index of -1, or one out of range, leaves the new playlist's index
                    // unchanged.
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // The player's state is copied so that saveListPosition stores it with the list
                // position.
                newPlaylist.playerState = audioService.getState();
            }
            // Reached unless the player held a non-matching playlist, so a matching or empty
            // player always takes the new playlist.
            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

    private SharedPreferences getModePreferences() {
        // The preferences name is fixed, so any screen using the same name shares these modes.
        return getSharedPreferences("net.mivorio.dev528355.app520497.AudioActivity", Context.MODE_PRIVATE);
    }

    private Playlist.ShuffleMode readSavedShuffleMode() {
        SharedPreferences prefs = getModePreferences();
        // The default makes a first run SEQUENTIAL. A stored name that is not a constant makes
        // valueOf throw.
        return prefs != null ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
    }

    private Playlist.RepeatMode readSavedRepeatMode() {
        SharedPreferences prefs = getModePreferences();
        // The default makes a first run OFF. A stored name that is not a constant makes valueOf
        // throw.
        return prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // readSavedShuffleMode returns null only when getSharedPreferences does, so the playlist
        // and player fallbacks apply only in that case.
        Playlist.ShuffleMode mode = readSavedShuffleMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    private Playlist.RepeatMode getRepeatMode() {
        // As with shuffle, the playlist and player fallbacks apply only when no preferences object
        // is returned.
        Playlist.RepeatMode mode = readSavedRepeatMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    private void savePlaylist() {
        // The playlist goes into the manager's static slot before the SAVE intent starts, since
        // the intent itself carries only the file name.
        Intent intent = new Intent("net.mivorio.dev528355.app520497.Audio604216.PlaylistManager.action.SAVE", null, this, Audio604216_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.FILENAME", "Audio604216_playlist.json");
        Audio604216_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    private void loadPlaylist(long maxAgeMillis) {
        // Asks the manager to load the json file, accepting it only within the given maximum age.
        // The answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
        Intent intent = new Intent("net.mivorio.dev528355.app520497.Audio604216.PlaylistManager.action.LOAD", null, this, Audio604216_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.FILENAME", "Audio604216_playlist.json");
        intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    private void restoreListPosition() {
        int index;
        // Reads this activity's own preferences and scrolls to the saved first row, or to 0 when
        // none is stored.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    private void saveListPosition() {
        LinearLayoutManager linearLayoutManager = layoutManager;
        if (linearLayoutManager != null) {
            // -1, meaning no row is fully visible, is stored as 0. The player state name and the
            // current index are stored alongside it.
            int listIndex = linearLayoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor prefsEditor = prefs.edit();
                if (prefsEditor != null) {
                    prefsEditor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        prefsEditor.putString("playerState", playlist.playerState.name());
                        prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    prefsEditor.commit();
                }
            }
        }
    }

    private boolean isPlayingCurrentPlaylist() {
        // True whenever the player holds a playlist matching this one, whether it is playing,
        // paused or stopped.
        return (audioService != null && playlist != null
                && playlist.matches(audioService.getPlaylist()));
    }

    private void updateRefreshProgress() {
        // With the menu item present, the progress view is expanded now. Otherwise syncAction
        // defers it to onCreateOptionsMenu.
        if (refAction != null) {
            MenuItemCompat.expandActionView(refAction);
            syncAction = false;
        } else {
            syncAction = true;
        }
    }

    private void stopRefreshProgress() {
        // Collapses the progress view if the item exists, and always drops a deferred request.
        if (refAction != null) {
            MenuItemCompat.collapseActionView(refAction);
        }
        syncAction = false;
    }

    // ========== Ringtone Permission Methods ==========

    private boolean canWriteSettings() {
        // Before API 23 (M) the permission is granted at install, so the check returns true there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Records the pending request and asks for confirmation. OK opens the system write-settings
     * screen for this package. Cancel, a negative answer or dismissal clears the pending values.
     */
    private void requestWriteSettingsPermission(int requestType, int index) {
        pendingPermissionRequest = requestType;
        pendingTrackIndex = index;
        DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingPermissionRequest = -1;
                pendingTrackIndex = -1;
            }
        };
        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package uri must name this app, so the screen opens on its own
                        // setting.
                        intent.setData(Uri.parse("package:net.mivorio.dev528355.app520497"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                }
            }
        };
        showConfirmDialog(getString(R.string.write_settings_permission_request), onClickListener, onCancelListener);
    }

    /**
     * With storage permission granted it sets the sound directly, mapping type 3 to 4, and clears
     * the pending values. Otherwise it explains first when the system says a rationale is due, or
     * requests the permission at once, using the request type as request code.
     */
    private void checkPermissionAndSetSound(int requestType, int index) {
        pendingPermissionRequest = requestType;
        pendingTrackIndex = index;
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != android.content.pm.PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                    }
                };
                DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio604216.this,
                                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionRequest);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                        }
                    }
                };
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        onClickListener, onCancelListener);
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestType);
            }
        } else {
            switch (requestType) {
                case 1:
                    setSoundFromTrack(index, 1);
                    break;
                case 2:
                    setSoundFromTrack(index, 2);
                    break;
                case 3:
                    setSoundFromTrack(index, 4);
                    break;
                default:
                    break;
            }
            pendingPermissionRequest = -1;
            pendingTrackIndex = -1;
        }
    }

    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener onClickListener,
                                   DialogInterface.OnCancelListener onCancelListener) {
        // OK and Cancel share one click listener, which tells them apart through its which
        // argument.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    private void showToast(String message) {
        // Empty or null messages are ignored. The single toast is created lazily and its text is
        // replaced for each message.
        if ((message != null) && (message.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    // ========== Track Info Methods ==========

    private boolean isNewHtml(String html) {
        // False for null, and for a value equal to lastBadHtml.
        return (html != null && !html.equals(lastBadHtml));
    }

    /**
     * With a non-empty result, the title gains the song title after two line separators, and the
     * statistics are formatted line by line. Example: item Radio with song Hit gives Radio, a
     * blank line, Hit. Artist, album and year are always cleared, and the description comes from
     * the item.
     */
    private void fillTrackInfo(AudioItem item, LoadResult result) {
        String shoutcastInfo;
        // Compared by reference with LoadResult.empty().
        if (result != null && result != LoadResult.empty()) {
            String newLine = System.getProperty("line.separator");
            trackInfoTitle = (result.getSongTitle().length() > 0)
                    ? (item.title + newLine + newLine + result.getSongTitle()) : item.title;
            // An online value of 0 shows the offline status line.
            shoutcastInfo = getString(result.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newLine
                    + getString(R.string.metadata_current_listeners, Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners)) + newLine
                    + getString(R.string.metadata_peak_listeners, Integer.valueOf(result.peakListeners)) + newLine
                    + getString(R.string.metadata_max_listeners, Integer.valueOf(result.maxListeners)) + newLine
                    + getString(R.string.metadata_bitrate, Integer.valueOf(result.bitrate));
        } else {
            trackInfoTitle = item.title;
            shoutcastInfo = "";
        }
        trackInfoShoutcast = shoutcastInfo;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /** Forgets the running track info lookup and the item it was for. */
    static void resetTrackInfo(Audio604216 activity) {
        activity.infoTask = null;
        activity.pendingTrackInfoItem = null;
    }

    /** Drops a built info dialog, so that showDialog(DIALOG_TRACK_INFO) builds it with the new fields. */
    static void discardTrackInfoDialog(Audio604216 activity) {
        activity.removeDialog(DIALOG_TRACK_INFO);
    }

    /** A new info dialog opens scrolled to the top. */
    static void prepareTrackInfoDialog(Audio604216 activity) {
        activity.trackInfoScrollY = 0;
    }

    /**
     * Clears the task fields at once and posts the dialog swap to the main thread: remove
     * progress, fill the fields, scroll to the top, mark as showing, and show.
     */
    void showTrackInfo(final AudioItem item, final LoadResult result) {
        infoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    fillTrackInfo(item, result);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(item.uri);
                }
            });
        }
    }
}
