/*
 * Shows one fixed playlist of audio tracks in a RecyclerView, with play, pause, previous, next,
 * seek, shuffle and repeat controls. Playback runs through a bound AudioService and downloads
 * through a bound AudioCacheService; both are bound in onStart and released in onStop, together
 * with three local broadcast receivers. The playlist is either built straight from resource arrays
 * or loaded or expanded by Audio604169_PlaylistManager, which hands the result back through a
 * static slot plus a PLAYLIST_* broadcast. Controls follow the service only while
 * isPlayingPlaylist reports that the service holds this activity's list. Context menus open
 * track-info dialogs, run permission flows for ringtone, notification and alarm sounds, and share
 * tracks; shuffle and repeat modes persist in SharedPreferences.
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
import android.text.format.DateUtils;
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
 * onClick serves the player buttons, onCreateItemContextMenu builds the long-press menu for a row,
 * and onItemClick starts playback of a tapped row; PlaylistAdapter calls the latter two with the
 * row position.
 */
public class Audio604169 extends MivorioActivity
                                    implements View.OnClickListener,
                                               PlaylistAdapter.ContextMenuListener,
                                               PlaylistAdapter.ItemClickListener
{
    private static boolean firstLaunch = true;
    /**
     * Static, so every instance of this activity shares one policy object; shouldShowAds asks it
     * with the key "none".
     */
    private static MivorioActivity.AdPolicy adPolicy = new MivorioActivity.AdPolicy();

    /**
     * Set only by applyColors when it is given a background other than -1; it is then painted onto
     * the music_controls layout.
     */
    private int backgroundColor;

    /* Remote player interface */
    private AudioService audioService;
    /**
     * Receivers stay null while unregistered. onStart creates and registers each one only when it
     * is null, and onStop unregisters it and nulls it again, so repeated start/stop cycles never
     * register one twice.
     */
    private AudioServiceReceiver audioReceiver;
    /**
     * Set when cacheConnection connects. Where it is null, download and delete actions fall back
     * to sending an intent to AudioCacheService through startService.
     */
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Obtained in onCreate; all three receivers are registered on it, so they only hear broadcasts
     * sent inside this app process.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * A new task is created on each cache-service connection and cancelled and dropped in onStop.
     */
    private CacheSyncTask cacheSyncTask;

    /* Modal dialogs */
    private View trackInfoView;
    /**
     * Scroll offset of the track-info dialog's ScrollView. onSaveInstanceState captures it,
     * onCreate restores it, onPrepareDialog(2) scrolls back to it, and showTrackInfo resets it to
     * 0 so a new track starts at the top.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo* strings are filled by applyTrackInfo and read by onPrepareDialog(2); each
     * section of the dialog is hidden while its string is null or empty. All six survive
     * recreation through onSaveInstanceState and onCreate.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details are being fetched. Set before showDialog(3) so onPrepareDialog(3) knows
     * what to look up; cleared when results arrive, when the lookup is cancelled or fails, and in
     * onDestroy. It is saved as a Parcelable so a recreated activity restarts the lookup.
     */
    AudioItem pendingTrack;
    /**
     * The lookup task for pendingTrack; the progress dialog's cancel listener and onDestroy cancel
     * it with interruption.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Compared against a live stream's uri by isNewTrack; when they are equal, onPrepareDialog(3)
     * skips the stream query and shows the dialog with an empty result. Restored from the
     * "LastBad7Html" key in onCreate.
     */
    volatile String lastBadHtml;

    /* Playlist */
    private Playlist playlist;
    /**
     * Result of Playlist.isExpandable over the track type and file arrays. When true, the list
     * goes through the playlist manager: onStop saves it, onRestart may reload or re-expand it,
     * and onCreate keeps the refresh menu item.
     */
    private boolean playlistExpandable;
    /**
     * When true and no specific track was requested, the first track (index 0) is played once both
     * the service and the playlist exist; onServiceConnected and refreshPlaylistView clear it
     * after checking.
     */
    private boolean autoPlayPending;

    /* States */
    private boolean retaining;
    /**
     * Set to true in onStart right after bindService, before the connection arrives, so onStop
     * unbinds even if the service never connected.
     */
    private boolean cacheBound;
    
    /* Recycler view */
    protected RecyclerView recyclerView;
    /**
     * Used by saveListPosition to read the first fully visible row and by restoreListPosition to
     * scroll back to it.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh menu item, non-null only when needRefresh kept it in onCreateOptionsMenu;
     * expanding its action view is how the spinner is shown.
     */
    private MenuItem refreshItem;
    /**
     * True when a spinner was requested before the options menu existed; onCreateOptionsMenu then
     * calls startRefresh to show it. Saved as "StartProgressWhenActionReady".
     */
    private boolean refreshing;
    /**
     * Decides whether the refresh menu item survives onCreateOptionsMenu; set from
     * playlistExpandable and saved as "NeedRefreshAction".
     */
    private boolean needRefresh;
    /**
     * True while the track-info dialog (id 2) is shown; its OK and cancel handlers reset it. In
     * onCreate a restored true value makes loadPlaylist accept a saved list of any age.
     */
    boolean showingTrackInfo;

    private PendingTask pendingTask;
    /**
     * Passed to TrackLabels.getLabel when share text would otherwise be empty.
     */
    int currentIndex = -1;

    /* Pending permission request */
    private int pendingRequestCode = -1;
    /**
     * Together with pendingRequestCode, records which sound action (1 ringtone, 2 notification, 3
     * alarm) and which row wait for a permission. -1 in either means nothing is pending; every
     * accept, refuse or cancel path sets both back to -1.
     */
    private int pendingPosition = -1;

    /* Player type */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Created once and reused, so a new message replaces the text of the toast already showing
     * instead of queueing another.
     */
    private Toast toast = null;
    
    /* Tint */
    private int tintColor = -536870913;
    /**
     * tintColor colours the active controls and inactiveTint the shuffle and repeat indicators
     * when they are off; both start from the same constant until applyTint replaces them.
     */
    private int inactiveTint = -536870913;
    
    /* Service flags */
    private boolean serviceBound = false;
    /**
     * serviceBinding is set when bindService is issued and serviceBound when the connection
     * arrives. onStart binds only when both are false, so no second bind is made while the first
     * is pending, and onStop unbinds when either is set.
     */
    private boolean serviceBinding = false;

    /* Context menu enablers */
    private boolean showRingtone = true;
    /**
     * The show* flags gate both the context-menu entries added in onCreateItemContextMenu and the
     * matching branches of onContextItemSelected.
     */
    private boolean showNotification = true;
    private boolean showAlarm = true;
    private boolean showShare = true;

    /* Action bar */
    private boolean showShareMenu = true;

    /* Playlist status */
    private String statusText;

    /* Player controls */
    private TextView currentTimeView;
    /**
     * Control views are looked up lazily by id and null-checked at each use; onStop clears
     * trackTitleView and seekBar so they are looked up again after the next start.
     */
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    /**
     * Flipped on every blink tick, so the current-time label alternates between visible and
     * invisible.
     */
    private boolean blinkVisible = false;

    /* Event handlers */
    private final Handler handler = new Handler();

    /* Blink Timer */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        // Runs on each BlinkTimer tick while playback is paused; showCurrentTime stops the timer
        // and forces the label visible again, so the time is never left hidden after resuming.
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE
                        : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    
    private int rotation = -1;

    /* This value is queried when AudioService is bound */
    private int autoPlayTrack = -1;

    /*==========================================================
    Service connection
    ==========================================================*/
    private ServiceConnection serviceConnection = new ServiceConnection() {
        // Takes the service from its binder, then reconciles playlists. If the service has no list
        // or an empty one, it receives this activity's list; if its list isSameAs ours, the
        // activity adopts the service's instance so both share one current index and state. After
        // that a requested track is started and the shuffle and repeat icons are redrawn.
        @Override
        public void onServiceConnected(ComponentName className,
                IBinder serviceBinder) {
            // serviceReference is read with get(), and the result is checked for null before any
            // service call below.
            ServiceBinder binder = (ServiceBinder) serviceBinder;
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;
            updateControls();

            // A service already paused on this list when the activity binds gets the blinking time
            // label at once, without waiting for a STATE_CHANGED broadcast.
            if (audioService != null
                    && isPlayingPlaylist()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    // Enable blink timer
                    if (blinkTimer != null) {
                        blinkTimer.start();
                    }
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // Auto-play is switched off and the retry count reset whenever the list is handed
                // over, so setting the list alone never starts audio.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSameAs(servicePlaylist)) {
                    /* Whatever the service was playing is already on our list. */
                    playlist = servicePlaylist;
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                    // The adapter is pointed at the adopted instance so row highlights follow the
                    // service's current track.
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // autoPlayTrack comes from the launching intent's "AutoPlayTrack" extra, with -1
                // meaning none. The track plays only if the service is stopped, or paused on a
                // different list; for example, a request for 3 while the service plays is dropped.
                // Either way it is reset so it fires at most once.
                if (autoPlayTrack >= 0) {
                    /* Start playing the requested track */
                    boolean sameList = playlist.isSameAs(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    /* Start playing at the beginning */
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // getShuffleMode and getRepeatMode can fall back to service values, so the icons are
            // redrawn once the service is known.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder serviceBinder) {
            // Points the cache service at "audio_cache.dat", merges the older per-activity file
            // into it and deletes that file, then starts a CacheSyncTask to reconcile cached state
            // with the current list. The task needs cacheService, so it can only start after this
            // assignment.
            ServiceBinder binder = (ServiceBinder) serviceBinder;
            cacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.mergeAndDelete("Audio604169_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio604169.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // pendingTask is also dropped whenever the cache service goes away.
            cacheBound = false;
            pendingTask = null;
        }
    };

    /*==========================================================
    Inner classes
    ==========================================================*/
    final class CacheSyncTask extends AsyncTask<Object, Object, Object>
    {
        /**
         * Background pass that reconciles each row's cache record with the files on disk and, when
         * the player is known, with what is playing. It returns a Boolean telling whether any
         * record changed, and onPostExecute redraws the list only then. The activity field must be
         * set before execute().
         */
        Audio604169 activity;

        /**
         * Returns false at once when there is no playlist or no cache service. Otherwise every
         * item the cache service reports as downloaded is checked against its local file, and the
         * item the player is on gets its playback status. isCancelled is checked on every loop
         * pass so the cancel in onStop ends the walk early.
         */
        @Override
        protected Object doInBackground(Object[] params)
        {
            // The playlist and player are read once into locals, so the whole pass works on the
            // same objects even if the activity replaces its fields meanwhile.
            Playlist currentPlaylist = activity.playlist;
            AudioService player = activity.audioService;
            boolean changed = false;

            if (currentPlaylist != null && activity.cacheService != null) {
                boolean cacheEnabled = CacheSettings.isEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

                if (player != null) {
                    /* Check playing status */
                    boolean isPlaying = currentPlaylist.isSameAs(
                            player.getPlaylist());
                    // isPlaying means only that the service's list is ours; when it is not,
                    // playingItem is AudioItem.empty() and isCurrent is checked against that.
                    AudioItem playingItem = isPlaying ?
                            player.getCurrentItem() : AudioItem.empty();

                    int n = currentPlaylist.size();
                    // n is read once; items are fetched by index and null items are skipped.
                    for (int i = 0; i < n && !isCancelled(); ++i) {
                        AudioItem item = currentPlaylist.getItem(i);
                        if (item != null) {
                            String fileName = item.uri;
                            boolean isCurrent = item.matches(playingItem);
                            // Only rows the cache service already knows as downloaded have their
                            // download flag and status reconciled; other rows still reach the
                            // playback-status step below.
                            if (activity.cacheService.isDownloaded(fileName)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(fileName);
                                // A row flagged downloaded whose file is gone, or whose caching is
                                // disabled, loses the flag; for example, a file deleted outside
                                // the app turns the row back into a plain remote track.
                                if (cacheItem.downloaded) {
                                    boolean isCached = (cacheEnabled && activity.isCached(cacheItem.fileName));
                                    if (!isCached) {
                                        activity.cacheService.setDownloaded(fileName, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A DOWNLOADED state without the flag is resolved both ways:
                                    // the flag is set if the file exists, otherwise the state
                                    // drops to NONE. Both count as a change.
                                    boolean isCached = (cacheEnabled && activity.isCached(cacheItem.fileName));
                                    if (isCached) {
                                        activity.cacheService.setDownloaded(fileName, true);
                                    } else {
                                        activity.cacheService.setStatus(fileName, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                /* Initiate download */
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued rows start downloading only with auto-download on, and
                                // only when cacheable and not a live stream.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && ! item.type.isLiveStream()) {
                                        activity.cacheService.downloadFile(item.uri);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING ||
                                        state == CacheItem.CacheState.STREAMING) {
                                    // A row left marked PLAYING or STREAMING that is not the
                                    // current track of our list in the service is marked STOPPED,
                                    // so stale play icons disappear.
                                    if (! isPlaying || ! isCurrent) {
                                        activity.cacheService.setStatus(fileName, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The current track gets STREAMING or PLAYING while audio runs and
                            // PAUSED while paused; for example, our list with item 2 streaming
                            // marks item 2 STREAMING and reports a change. A stopped player leaves
                            // the status untouched.
                            if (isPlaying && isCurrent) {
                                /* If not playing or paused, then there is no playback */
                                if (player.isPlaying()) {
                                    if (player.isStreaming()) {
                                        activity.cacheService.setStatus(fileName, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setStatus(fileName, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (player.isPaused()) {
                                    activity.cacheService.setStatus(fileName, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Service not bound: only sync the download states
                    int n = currentPlaylist.size();
                    // Without a player only the download flags are reconciled; no playback status
                    // is written.
                    for (int i = 0; i < n && !isCancelled(); ++i) {
                        AudioItem item = currentPlaylist.getItem(i);
                        if (item != null) {
                            String fileName = item.uri;
                            if (activity.cacheService.isDownloaded(fileName)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(fileName);
                                if (cacheItem.downloaded) {
                                    boolean isCached = (cacheEnabled && activity.isCached(cacheItem.fileName));
                                    if (!isCached) {
                                        activity.cacheService.setDownloaded(fileName, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean isCached = (cacheEnabled && activity.isCached(cacheItem.fileName));
                                    if (isCached) {
                                        activity.cacheService.setDownloaded(fileName, true);
                                    } else {
                                        activity.cacheService.setStatus(fileName, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.cacheService;
            }

            // Autoboxed to Boolean; onPostExecute casts it back.
            return changed;
        }

        @Override
        protected void onPostExecute(Object result)
        {
            // Redraws the list only when something changed and the task was not cancelled, which
            // keeps an activity stopped mid-pass from being touched.
            Boolean changed = (Boolean) result;
            if (! isCancelled()) {
                if (changed && activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected void onCancelled()
        {
            /* Do nothing */
        }
    }

    /**
     * Turns AudioService broadcasts into control updates. Everything is ignored unless the service
     * is on this activity's list, since another screen may have put its own list into the shared
     * service.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // This page could be shared with another having a different
            // playlist, in which case, we have to ignore our activity's event
            // notifications!
            if (isPlayingPlaylist()) {
                // Each playback state sets the play/pause buttons, the progress and the title,
                // then the list is redrawn so row icons follow the new state.
                if ("net.mivorio.dev528355.app520497.broadcast.STATE_CHANGED".equals(action)) {
                    String stateString = intent.getStringExtra("net.mivorio.dev528355.app520497.extra.STATE");
                    intent.getIntExtra("net.mivorio.dev528355.app520497.extra.PLAYER_TYPE", 0);

                    // Handle button options
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                    // valueOf throws on a null or unknown state name, so the sender must always
                    // put a valid PlaybackState name in the STATE extra.
                    switch (state) {
                        case Playing:
                            // updateControls reads the new duration, position and title from the
                            // service and restarts the once-per-second progress updates.
                            updateControls();
                            updatePlayButtons(true);
                            showCurrentTime();
                            break;

                        case Paused:
                            // While paused the current-time label blinks until showCurrentTime is
                            // called on the next play, stop or prepare.
                            updatePlayButtons(false);
                            // Enable blink timer
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                            break;

                        case Stopped:
                            // Progress goes to 0:00 and the title is blanked, unless it already
                            // shows the no_track text, which stays.
                            resetProgress();
                            updatePlayButtons(false);
                            showCurrentTime();
                            if (statusText != null && !statusText.equals(
                                    getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;

                        case Preparing:
                            // The title is taken from the service before audio starts, and
                            // progress is reset to 0 so the previous track's position does not
                            // linger.
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayButtons(true);
                            showCurrentTime();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            break;

                        default:
                            break;
                    }

                    // Refresh the playlist views
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    // Done for every state change, including ones the switch ignores.
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("net.mivorio.dev528355.app520497.broadcast.POSITION_CHANGED".equals(action)) {
                    // The extra carries the playback position in the same units as the seek bar
                    // maximum set from getDuration; 0 is used if it is missing.
                    if (seekBar != null) {
                        int position = intent.getIntExtra("net.mivorio.dev528355.app520497.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                } else if ("net.mivorio.dev528355.app520497.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // An empty text shows no_track. A non-empty text while the service is stopped
                    // is shown as blank unless the title already reads no_track; for example, a
                    // late title broadcast after stop leaves the title empty.
                    String text = intent.getStringExtra("net.mivorio.dev528355.app520497.extra.NOW_PLAYING_TEXT");
                    if (text == null || text.length() == 0) {
                        text = getString(R.string.no_track);
                    } else if (audioService != null &&
                            audioService.getState() == AudioService.PlaybackState.Stopped &&
                            statusText != null &&
                            ! statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                    setTrackTitle(text);
                } else if ("net.mivorio.dev528355.app520497.broadcast.TRACK_CHANGED".equals(action)) {
                    // Nothing to do on a track change
                } else if ("net.mivorio.dev528355.app520497.broadcast.ERROR".equals(action)) {
                    // The error message replaces the title; a broadcast without a message changes
                    // nothing.
                    String msg = intent.getStringExtra("net.mivorio.dev528355.app520497.extra.ERROR_MESSAGE");
                    if (msg != null) {
                        setTrackTitle(msg);
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!"net.mivorio.dev528355.app520497.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "net.mivorio.dev528355.app520497.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Applies the playlist manager's results: a loaded or expanded list replaces the activity's
     * list with the user's shuffle and repeat modes kept, a failed load triggers an expansion, and
     * expansion end or failure stops the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("net.mivorio.dev528355.app520497.Audio604169.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(
                    action)) {
                // Computed against the old list before it is replaced: true when a service is
                // bound and its list is null or isSameAs ours. A service playing another screen's
                // list gives false and is left alone.
                boolean isPlayerPlaying = !(audioService == null ||
                        (audioService.getPlaylist() != null &&
                                !audioService.getPlaylist().isSameAs(playlist)));

                // Preserve the user's shuffleMode and repeatMode
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Read before replacing the list and copied onto the new one, so a stored file
                // cannot change the user's choice.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The manager passes the list through this static slot; a null means nothing
                // usable, and the current list is kept.
                Playlist newList = Audio604169_PlaylistManager.getLastPlaylist();
                if (newList != null) {
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // mergePlaylist keeps the service's current track and player state aligned
                    // with the new list before the view is rebuilt from it.
                    mergePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // Only a loaded list is saved here; an expanded one is already saved by the
                    // manager because expandPlaylist sets SAVE_AFTER_EXPANDING.
                    savePlaylist();

                    // A service that was on the old list is repointed to the new one so next and
                    // previous use the fresh rows.
                    if (isPlayerPlaying) {
                        // Changing the current list while playing!
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                    updateControls();

                    // Same paused-blink rule as on service connection, applied to the freshly
                    // loaded list.
                    if (audioService != null && isPlayingPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            // Enable blink timer
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                        }
                    }
                }
            } else if ("net.mivorio.dev528355.app520497.Audio604169.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(
                    action)) {
                // Perform a default expansion
                expandPlaylist();
            } else if ("net.mivorio.dev528355.app520497.Audio604169.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(
                    action)) {
                // Same replacement as for PLAYLIST_LOADED, without the save. The
                // PLAYLIST_NOT_LOADED branch above starts expandPlaylist, which in turn ends with
                // this broadcast or an ERROR.
                boolean isPlayerPlaying = !(audioService == null ||
                        (audioService.getPlaylist() != null &&
                                !audioService.getPlaylist().isSameAs(playlist)));

                // Preserve the user's shuffleMode and repeatMode
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newList = Audio604169_PlaylistManager.getLastPlaylist();
                if (newList != null) {
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    mergePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (isPlayerPlaying) {
                        // Changing the current list while playing!
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }
                // Runs even when no list came back, so the spinner never stays on.
                stopRefresh();
            } else if ("net.mivorio.dev528355.app520497.Audio604169.PlaylistManager.broadcast.ERROR".equals(action)) {
                String text = intent.getStringExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.STATUS");
                if (text != null) {
                    // valueOf throws on an unknown status name; only ERROR_EXPANDING stops the
                    // spinner here.
                    PlaylistStatus status = PlaylistStatus.valueOf(text);
                    switch (status) {
                    case ERROR_EXPANDING:
                        // Stop spinner
                        stopRefresh();
                        break;

                    default:
                        break;
                    }
                }
            }
        }
    }

    /*==========================================================
    Utilities
    ==========================================================*/
    private boolean canWriteSettings() {
        // Before API 23 (M) the app needs no runtime grant to write system settings, so the check
        // only applies from M on.
        boolean result = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(Audio604169.this);
        }
        return result;
    }

    /**
     * Devices whose phone type is not NONE count as phones; a missing TelephonyManager is also
     * treated as a phone, so the ringtone option stays available then.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Holds PLAYLIST_MODE and REPEAT_MODE; list position uses the activity's own getPreferences
     * file instead.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("net.mivorio.dev528355.app520497.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Defaults to SEQUENTIAL when nothing is stored; valueOf throws if the stored name is not a
     * ShuffleMode.
     */
    private Playlist.ShuffleMode getStoredShuffleMode() {
        SharedPreferences prefs = getPrefs();
        return prefs != null ?
                Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
    }

    private Playlist.RepeatMode getStoredRepeatMode() {
        SharedPreferences prefs = getPrefs();
        return prefs != null ?
                Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
                        Playlist.RepeatMode.OFF.name())) : null;
    }

    /**
     * The stored preference wins; only when no preferences are available does it fall back to the
     * playlist, then the service, then SEQUENTIAL. For example, a stored SHUFFLE beats a playlist
     * loaded as SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode stored = getStoredShuffleMode();
        if (stored == null) {
            // Has playlist been created yet?
            if (playlist != null) {
                stored = playlist.shuffleMode;
            } else if (audioService != null) {
                stored = audioService.getShuffleMode();
            } else {
                stored = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return stored;
    }

    /**
     * Same order as getShuffleMode: stored preference, then playlist, then service, then OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode stored = getStoredRepeatMode();
        if (stored == null) {
            // Has playlist been created yet?
            if (playlist != null) {
                stored = playlist.repeatMode;
            } else if (audioService != null) {
                stored = audioService.getRepeatMode();
            } else {
                stored = Playlist.RepeatMode.OFF;
            }
        }
        return stored;
    }

    /**
     * Scrolls to the row stored by saveListPosition, or to row 0 if none was stored.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row, plus the playlist's player state and current track, in
     * the activity's private preferences; nothing is written while there is no layout manager.
     */
    private void saveListPosition() {
        int listIndex;

        if (layoutManager != null) {
            int currentPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            // findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, as
            // with an empty list, and that is stored as 0.
            listIndex = currentPosition == -1 ? 0 : currentPosition;

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the position is on disk before onPause
                    // returns.
                    editor.commit();
                }
            }
        }
    }

    /**
     * True when both the service and the playlist exist and the service holds this list; it says
     * nothing about whether audio is playing.
     */
    private boolean isPlayingPlaylist() {
        /* Our command is playing if the service is playing and our lists
         * match.
         */
        return (audioService != null && playlist != null &&
                playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * Builds the share text for a track. With a title, any album, artist and year follow in
     * brackets, and cacheable items add their uri. For example, title "Song", album "A", year
     * "1999", no artist and uri "x.mp3" give "Song (A, 1999) x.mp3". Without a title only the uri
     * is used, and with neither the inner text is empty.
     */
    private String describeTrack(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            String album = item.album;
            String artist = item.artist;
            String year = item.year;
            if (title != null && title.length() > 0) {
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += ", " + artist;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasArtist) {
                        title += artist;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }

                // Only cacheable items carry their uri into the shared text.
                if (item.isCacheable()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
                text = title;
            } else {
                String file = item.uri;
                if (file != null && file.length() > 0) {
                    text = item.uri;
                }
            }
        }
        // The result is always wrapped in the listening_to string, even when the inner text is
        // empty.
        return getString(R.string.listening_to, text);
    }
    
    /**
     * Asks the playlist manager to load the saved list file, accepting it only if it is no older
     * than maxAgeMillis; a 0 age accepts any age. The outcome arrives later as a PLAYLIST_LOADED
     * or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxAgeMillis) {
        // Load the playlist from a file, if any
        Intent intent = new Intent("net.mivorio.dev528355.app520497.Audio604169.PlaylistManager.action.LOAD", null,
                Audio604169.this, Audio604169_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.FILENAME",
                "Audio604169_playlist.json");
        intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);
        startService(intent);
    }

    /**
     * Ringtone setting needs shared external storage mounted; setAsRingtone checks this first.
     */
    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Maps the RingtoneManager type constants (TYPE_RINGTONE 1, TYPE_NOTIFICATION 2, TYPE_ALARM 4)
     * to display names for toasts; any other value throws IllegalArgumentException.
     */
    private String getTypeName(int type) {
        int stringId = 0;
        switch (type) {
        case 1:
            stringId = R.string.ringtone;
            break;

        case 2:
            stringId = R.string.notification_sound;
            break;

        case 4:
            stringId = R.string.alarm_sound;
            break;

        default:
            throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(stringId);
    }

    /**
     * False for a null uri or one equal to lastBadHtml.
     */
    private boolean isNewTrack(String url)
    {
        return url != null && ! url.equals(lastBadHtml);
    }

    /**
     * True only when the cache service is bound and a file exists at its local path for the given
     * non-empty name.
     */
    private boolean isCached(String fileName)
    {
        return (cacheService != null && fileName != null && fileName.length() > 0) &&
                new File(cacheService.getLocalPath(fileName)).exists();
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument; the cancel
     * listener covers back-press and outside touches.
     */
    private void showAlert(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
    {
        new AlertDialog.Builder(
                Audio604169.this).setMessage(message).setPositiveButton(android.R.string.ok, 
                        listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(
                                cancelListener).create().show();
    }

    /**
     * A tint of -1 means the text colour of the toolbar theme; any other value is used as given.
     * inactiveTint is the theme's secondary text colour derived from it. Playback buttons and time
     * labels get tintColor, while shuffle and repeat start inactive until their update methods
     * recolour them for the current mode.
     */
    private void applyTint(int tint)
    {
        // Set default colors
        if (tint == -1) {
            int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                tintColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theme));
            }
        } else {
            tintColor = tint;
        }
        // If the theme attribute does not resolve, inactiveTint stays equal to tintColor.
        inactiveTint = tintColor;
        {
            int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                inactiveTint = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, theme), tintColor);
            }
        }
        // Colorize buttons with the tint
        ImageView img = (ImageView) findViewById(R.id.play);
        if (img != null) {
            img.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        img = (ImageView) findViewById(R.id.pause);
        if (img != null) {
            img.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        TextView label = (TextView) findViewById(R.id.track_title);
        if (label != null) {
            label.setTextColor(tintColor);
        }
        label = (TextView) findViewById(R.id.time_current);
        if (label != null) {
            label.setTextColor(tintColor);
        }
        img = (ImageView) findViewById(R.id.prev);
        if (img != null) {
            img.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        img = (ImageView) findViewById(R.id.next);
        if (img != null) {
            img.setColorFilter(tintColor,
                    PorterDuff.Mode.SRC_IN);
        }
        img = (ImageView) findViewById(R.id.indicator_shuffle);
        if (img != null) {
            img.setColorFilter(inactiveTint,
                    PorterDuff.Mode.SRC_IN);
        }
        img = (ImageView) findViewById(R.id.indicator_repeat);
        if (img != null) {
            img.setColorFilter(inactiveTint,
                    PorterDuff.Mode.SRC_IN);
        }
        label = (TextView) findViewById(R.id.time_total);
        if (label != null) {
            label.setTextColor(tintColor);
        }
    }

    /**
     * A background of -1 leaves the control bar colour as it is; the tint is applied either way.
     */
    @Override
    // MivorioActivity
    protected final void applyColors(int background, int tint) 
    {
        if (background != -1) {
            backgroundColor = background;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(backgroundColor);
            }
        }

        applyTint(tint);
    }
    
    /**
     * Fills the trackInfo* fields for dialog 2. A non-empty LoadResult adds the stream's song
     * title and a multi-line listener and bitrate summary, and blanks artist, album and year;
     * otherwise only title and description are kept.
     */
    private void applyTrackInfo(AudioItem item, LoadResult result)
    {
        if (result != null && result != LoadResult.empty()) {
            String newLine = System.getProperty("line.separator");
            // For example, item title "Radio" and song title "Tune" give "Radio", a blank line,
            // then "Tune".
            if (result.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + newLine + newLine + result.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }
            // Each getString call fills one line of the summary, joined with the platform line
            // separator.
            trackInfoShoutcast = getString(result.online != 0 ?
                    R.string.metadata_status_online :
                    R.string.metadata_status_offline) + newLine +
                    getString(R.string.metadata_current_listeners,
                            result.currentListeners,
                            result.uniqueListeners) + newLine +
                    getString(R.string.metadata_peak_listeners,
                            result.peakListeners) + newLine +
                    getString(R.string.metadata_max_listeners,
                            result.maxListeners) + newLine +
                    getString(R.string.metadata_bitrate,
                            result.bitrate);
            trackInfoArtist = "";
            trackInfoAlbum = "";
            trackInfoYear = "";
            trackInfoDescription = item.description;
        } else {
            trackInfoTitle = item.title;
            trackInfoAlbum = "";
            trackInfoArtist = "";
            trackInfoYear = "";
            trackInfoShoutcast = "";
            trackInfoDescription = item.description;
        }
    }
    
    /** The lookup is over: no task runs and no track waits for its info. */
    void clearTrackInfo()
    {
        trackInfoTask = null;
        pendingTrack = null;
    }

    /** New info opens at the top of the dialog. */
    void resetTrackInfoScroll()
    {
        trackInfoScrollY = 0;
    }

    /** The info dialog is built afresh for the new values. */
    void discardTrackInfoDialog()
    {
        removeDialog(2);
    }

    /**
     * Called with a lookup result; the dialog work is posted to the handler so it runs on the main
     * thread whatever thread calls this. The task and pending track are cleared first so cancel no
     * longer applies.
     */
    void showTrackInfo(final AudioItem item, final LoadResult result)
    {
        trackInfoTask = null;
        pendingTrack = null;
        if (handler != null) {
            handler.post(new Runnable() {
                public void run()
                {
                    // The progress dialog is removed before the info dialog is shown, so they
                    // never overlap.
                    removeDialog(3);
                    applyTrackInfo(item, result);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewTrack(item.uri);
                }
            });
        }
    }

    /**
     * SHUFFLE keeps the current drawable and gives it the active tint; every other mode resets the
     * shuffle drawable with the inactive tint.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode)
    {
        ImageButton shuffleButton = (ImageButton) findViewById(
                R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (mode) {
            case SHUFFLE:
                // Colorize the button's image
                shuffleButton.setColorFilter(tintColor,
                        PorterDuff.Mode.SRC_IN);
                break;

            case SEQUENTIAL:
                shuffleButton.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_shuffle_black_24dp));
                shuffleButton.setColorFilter(inactiveTint,
                        PorterDuff.Mode.SRC_IN);
                break;

            default:
                shuffleButton.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_shuffle_black_24dp));
                shuffleButton.setColorFilter(inactiveTint,
                        PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    /**
     * Applies the mode to the local list and to the service's list, redraws the icon, persists it
     * as PLAYLIST_MODE, and shows the message if one is given. Menu calls pass null, so only the
     * indicator button shows a toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        // Update playlist if present
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        // Update audioService's copy as well
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        // The service list is shuffled only when its order differs from ours. When it is the very
        // instance adopted in onServiceConnected, the shuffle above already reordered it and a
        // second shuffle is skipped.
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // Shuffle unless the service list already has the local
                // playlist's order
                boolean shuffle = (playlist == null) ||
                        (!servicePlaylist.hasSameOrder(playlist));
                if (shuffle) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(mode);

        // Stored so getShuffleMode returns this mode from now on, even across launches.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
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
     * ONE_TRACK shows the single-repeat icon; ALL_TRACKS and OFF share the repeat icon and differ
     * only in tint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode)
    {
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null)
        {
            switch (mode) {
            case ONE_TRACK:
                repeatView.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_repeat_one_black_24dp));
                repeatView.setColorFilter(tintColor,
                        PorterDuff.Mode.SRC_IN);
                break;

            case ALL_TRACKS:
                repeatView.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_repeat_black_24dp));
                repeatView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                repeatView.setColorFilter(tintColor,
                        PorterDuff.Mode.SRC_IN);
                break;

            case OFF:
                repeatView.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_repeat_black_24dp));
                repeatView.setColorFilter(inactiveTint,
                        PorterDuff.Mode.SRC_IN);
                break;

            default:
                repeatView.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_repeat_black_24dp));
                repeatView.setColorFilter(inactiveTint,
                        PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    /**
     * Updates the service first, then the local list, the icon and the REPEAT_MODE preference; the
     * message shows only when non-empty.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        // Update service's copy
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        // Update playlist if present
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIcon(mode);

        SharedPreferences prefs = getPrefs();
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
     * The pause button shows only while playing and the service is on our list; otherwise play
     * shows. For example, the service playing another screen's list leaves play visible here.
     */
    private void updatePlayButtons(boolean playing) {
        boolean ourTrack = playing && isPlayingPlaylist();
        // Calculate visibilities
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(ourTrack ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(ourTrack ? View.VISIBLE : View.GONE);
        }
    }
    
    /**
     * Copies the service's position to the seek bar and time label, then reposts itself every 1000
     * ms while the service reports playing; once playback stops it is not reposted.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPos = audioService.getCurrentPosition();
                    if (seekPos != -1) {
                        seekBar.setProgress(seekPos);
                        setCurrentTime(TimeFormatter.format(seekPos));
                    } else {
                        seekBar.setProgress(seekPos);
                        setCurrentTime("0:00");
                    }
                    // The repost is tied to the seek bar's message queue.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(Audio604169.this.progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Ends blinking and leaves the time label visible; both the timer and the label must exist.
     */
    private void showCurrentTime() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);            
        }
    }

    /**
     * Looks up the seek bar if needed, then sets it and the time label to zero.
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
     * Null or empty messages are ignored.
     */
    private void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(Audio604169.this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();                
            }
        }
    }
    
    /**
     * Asks the manager to save the current list to the same file loadPlaylist reads. The list
     * itself travels through the static setLastPlaylist slot, which must be filled before
     * startService.
     */
    private void savePlaylist() {
        // Save playlist
        Intent intent = new Intent("net.mivorio.dev528355.app520497.Audio604169.PlaylistManager.action.SAVE", null,
                Audio604169.this, Audio604169_PlaylistManager.class);
        // MUST be the same file
        intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.FILENAME", 
                "Audio604169_playlist.json");
        // The manager reads this slot when it handles SAVE.
        Audio604169_PlaylistManager.setLastPlaylist(playlist);
        startService(intent);
    }

    /**
     * Remembers the action and row, then asks whether to open the system write-settings screen for
     * this package. OK starts it for result 50, which onActivityResult picks up; refusing or
     * cancelling clears the pending values.
     */
    private void requestWriteSettings(final int requestCode, final int position)
    {
        pendingRequestCode = requestCode;
        pendingPosition = position;

        showAlert(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    Intent intent = new Intent(
                            Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    intent.setData(
                            Uri.parse("package:net.mivorio.dev528355.app520497"));
                    // onActivityResult looks for request code 50.
                    startActivityForResult(intent, 50);
                    break;

                case DialogInterface.BUTTON_NEGATIVE:
                default:
                    /* Do nothing */
                    pendingRequestCode = -1;
                    pendingPosition = -1;
                    break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog)
            {
                pendingRequestCode = -1;
                pendingPosition = -1;
            }
        });
    }

    /**
     * Second step of the sound flow: needs external storage write access. Without it, a rationale
     * dialog or a direct request goes out with the action code as the request code, answered in
     * onRequestPermissionsResult. With it, the action runs at once and the pending values are
     * cleared.
     */
    private void saveWithPermission(int requestCode, int position) {
        pendingRequestCode = requestCode;
        pendingPosition = position;

        if(ContextCompat.checkSelfPermission(Audio604169.this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                    PackageManager.PERMISSION_GRANTED) {
            // The rationale dialog appears only when the system reports that it should; its OK
            // requests the permission with pendingRequestCode.
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    Audio604169.this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showAlert(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Audio604169.this,
                                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            pendingRequestCode);
                                    break;

                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    /* Do nothing */
                                    pendingRequestCode = -1;
                                    pendingPosition = -1;
                                    break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingPosition = -1;
                            }
                        });
            } else {
                // The same code (1, 2 or 3) comes back in onRequestPermissionsResult, which maps
                // it to the ringtone type.
                ActivityCompat.requestPermissions(Audio604169.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Permission is granted;
            switch (requestCode) {
            // Action codes 1, 2 and 3 map to TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM;
            // other codes do nothing.
            case 1:
                setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
                break;

            case 2:
                setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case 3:
                setAsRingtone(position, RingtoneManager.TYPE_ALARM);
                break;

            default:
                break;
            }
            // Cleared only on this granted path; the request paths clear them when the result
            // comes back.
            pendingRequestCode = -1;
            pendingPosition = -1;
        }
    }

    /**
     * Checks storage, playlist, a valid row, that the item is not a live stream, and that a phone
     * is present for ringtones, with a toast for each refusal. It then hands the item, the
     * playlist folder and the type to SetRingtoneService, which does the work.
     */
    private void setAsRingtone(int position, int type)
    {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(position)
                        ? playlist.getItem(position) : null;
                if (item != null) {
                    // Live streams have no file that can be turned into a sound.
                    if (item.type.isLiveStream()) {
                        // Toast streams not supported
                        Toast.makeText(Audio604169.this,
                                getString(R.string.unable_to_set_live_stream,
                                        getTypeName(type)), Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && type ==
                            RingtoneManager.TYPE_RINGTONE) {
                        // No ringtone on a device without telephony
                        Toast.makeText(Audio604169.this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        // The service reports back with RINGTONE_SET or ERROR broadcasts, which
                        // SetRingtoneReceiver listens for.
                        Intent intent = new Intent(
                                Audio604169.this, SetRingtoneService.class);
                        intent.putExtra("net.mivorio.dev528355.app520497.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("net.mivorio.dev528355.app520497.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        intent.putExtra("net.mivorio.dev528355.app520497.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(Audio604169.this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Audio604169.this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(Audio604169.this, getString(
                    R.string.unable_to_set_no_external_storage,
                    getTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /*==========================================================
    Playlist view methods
    ==========================================================*/
    private void startRefresh()
    {
        /* We are actually expanding the view */
        if (refreshItem == null) {
            // In startRefresh, a missing menu item only records the request; onCreateOptionsMenu
            // replays it once the item exists. Otherwise the action view is expanded as the
            // spinner and the request is marked done.
            refreshing = true;
        } else {
            MenuItemCompat.expandActionView(refreshItem);
            refreshing = false;
        }
    }

    /**
     * Safe to call with no menu item; it always clears the pending request.
     */
    private void stopRefresh()
    {
        /* Stop spinner */
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshing = false;
    }

    /**
     * Starts a rebuild of the list from the resource arrays in the playlist manager and shows the
     * spinner. A PLAYLIST_EXPANDED broadcast delivers the result, or an ERROR with ERROR_EXPANDING
     * stops the spinner.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("net.mivorio.dev528355.app520497.Audio604169.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio604169_PlaylistManager.class);
        // The id, name and current shuffle and repeat modes are set on the expander so the rebuilt
        // list keeps the user's settings.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(Audio604169.this);
        expander.id = "Audio604169/playlist_76";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        // Preserve the user's shuffleMode and repeatMode
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.name = getClass().getName();
        Playlist list = expander.build();
        // The built list is placed in the manager's static slot before the service starts, so the
        // EXPAND action finds it there.
        Audio604169_PlaylistManager.setLastPlaylist(list);
        intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio604169_track_files);
        intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio604169_track_titles);
        intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio604169_track_descriptions);
        intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio604169_track_types);
        // MUST be the same file
        intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.FILENAME",
                "Audio604169_playlist.json");
        // With this flag the manager writes the expanded list to the same file, so the next
        // loadPlaylist finds it.
        intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // Start spinner and wait for result
        startRefresh();
    }
    
    /**
     * Installs or updates the adapter for the current list, scrolls to the saved row, and, with
     * the service bound, plays a requested track. Unlike onServiceConnected, a pending start at
     * index 0 also waits for the service to be stopped or paused on another list.
     */
    private void refreshPlaylistView()
    {
        if (recyclerView != null) {
            // The adapter is created only once; later calls just swap its playlist.
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(Audio604169.this,
                        Audio604169.this,
                        Audio604169.this,
                        playlist,
                        R.layout.audio_list_row_audio604169));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            // Reset position
            restoreListPosition();

            // Without a bound service these requests stay pending for onServiceConnected.
            if (playlist != null && audioService != null) {
                if (autoPlayTrack >= 0) {
                    boolean sameList = playlist.isSameAs(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                } else if (autoPlayPending) {
                    boolean sameList = playlist.isSameAs(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
                        playTrack(0);
                    }
                }
                autoPlayPending = false;
            }
        }
    }
    
    /**
     * Hands newList to the service while keeping its current track. A service on another screen's
     * list is left untouched. Otherwise the service's current track is found in newList and
     * becomes newList's current index, and the service's player state is copied over. A service
     * with no list at all just receives newList.
     */
    private void mergePlaylist(Playlist newList) {
        if (audioService != null && newList != null) {
            Playlist list = audioService.getPlaylist();
            if (list != null) {
                // When the service list isEqualTo the activity's current list, the index search is
                // skipped and only the player state is copied.
                if (!list.isEqualTo(playlist)) {
                    // Not our list and not the same list as newList: the service belongs to
                    // another screen and is not changed.
                    if (!list.isSameAs(newList)) {
                        return;
                    }
                    // Find the service's current track in the new list
                    int index = list.getCurrentIndex();
                    // The service's own index is reused only if it is set, the two lists match and
                    // the item there is the one playing; otherwise the item is searched by
                    // identity, then by uri. For example, a track moved from row 5 to row 2 ends
                    // with newList current index 2.
                    if (index == -1 || !list.matches(newList) || !AudioItem.areSame(list.getItem(index),
                            audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = newList.indexOf(item);
                            if (index == -1) {
                                index = newList.indexOfUri(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index not found in newList leaves newList's current index unchanged.
                    if (newList.isValidIndex(index)) {
                        newList.setCurrentIndex(index);
                    }
                }
                // Copied so newList reports the service's playback state.
                newList.playerState = audioService.getState();
            }
            audioService.setPlaylist(newList);
            audioService.retryCount = 0;
        }
    }

    /**
     * Makes position current, hands the list to the service with auto-play off, and sends the play
     * action for that track index. A missing adapter row or an unbound service means nothing is
     * sent, though the local current index still moves.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        // Requires the adapter set by refreshPlaylistView; the row is read from the adapter, not
        // from the playlist.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(position) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;

            // Force immediate reset
            audioService.setAutoPlay(false);

            // The action name and class come from the service object so the intent reaches the
            // running service.
            Intent intent = new Intent(audioService.getPlayAction(), null,
                    Audio604169.this, audioService.getClass());
            intent.putExtra("net.mivorio.dev528355.app520497.extra.TRACK_INDEX", position);
            startService(intent);

            // Force a reset next time
            trackTitleView = null;

            // If the service is not bound yet, the same intent is used to bind so controls update
            // on connection; otherwise controls update now.
            if (! serviceBound) {
                serviceBinding = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateControls();
            }
        }
    }

    /*==========================================================
    RecyclerView.ItemClickListener methods
    ==========================================================*/
    // This is called when a track is clicked: start playing it
    @Override
    public final void onItemClick(int index) {
        // Negative indexes, as for a click outside a row, are ignored.
        if (index < 0) {
            return;
        }

        playTrack(index);

        getEventName();
        getString(R.string.Audio604169_activity_title);
        // Logs a Play event under category "Audio" for this screen.
        Analytics.logEvent("Audio", "Play", "Audio604169");
    }

    /*==========================================================
    Menu methods
    ==========================================================*/
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflates the options menu, forces the share item onto the action bar when enabled, and
        // keeps the refresh item only for expandable lists. A spinner requested before the menu
        // existed is started now.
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
        
        // refreshItem is kept only while the item exists, which is what startRefresh and
        // stopRefresh check.
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshing) {
                /* Start the spinner that was requested before the menu existed */
                startRefresh();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.createOptionsMenu(inflater, menu);
    }

    /**
     * Checks the submenu entries that match the current modes each time the menu opens; any
     * shuffle mode other than SEQUENTIAL checks the on entry, and an unknown repeat mode checks
     * off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Show current shuffle and repeat modes
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                int id = R.id.shuffle_mode_off;
                Playlist.ShuffleMode mode = getShuffleMode();
                if (mode != Playlist.ShuffleMode.SEQUENTIAL) {
                    id = R.id.shuffle_mode_on;
                }
                item = subMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                int id = R.id.repeat_mode_off;

                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                case ONE_TRACK:
                    id = R.id.repeat_mode_single;
                    break;

                case ALL_TRACKS:
                    id = R.id.repeat_mode_all;
                    break;

                default:
                    break;
                }
                item = subMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles stop, current-track, shuffle, repeat, share and refresh items. A false result passes
     * the item on to super.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        switch (item.getItemId()) {
        case R.id.stop:
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null,
                        Audio604169.this, audioService.getClass());
                startService(intent);
            }
            result = true;
            break;

        case R.id.goto_current_track:
            Toast.makeText(Audio604169.this, R.string.no_current_track,
                    Toast.LENGTH_LONG).show();
            result = true;
            break;

        // The shuffle items leave result false, so super.onOptionsItemSelected also receives them.
        case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;

        case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;

        // Repeat items take effect only once a playlist exists; without one the selection goes on
        // to super.
        case R.id.repeat_mode_off:
            if (playlist != null)
            {
                result = true;
                Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
                setRepeatMode(mode, null);
            }
            break;

        case R.id.repeat_mode_all:
            if (playlist != null)
            {
                result = true;
                Playlist.RepeatMode mode = Playlist.RepeatMode.ALL_TRACKS;
                setRepeatMode(mode, null);
            }
            break;

        case R.id.repeat_mode_single:
            if (playlist != null)
            {
                result = true;
                Playlist.RepeatMode mode = Playlist.RepeatMode.ONE_TRACK;
                setRepeatMode(mode, null);
            }
            break;

        // Share text comes from the service's now-playing text when it is prepared, else from the
        // playlist's current item, and falls back to a label for currentIndex when empty. For
        // example, a prepared service with title "X" and a cacheable track shares the listening_to
        // text for "X", a space, then the uri.
        case R.id.share:
        {
            String text = null;
            if (audioService != null && audioService.isPrepared()) {
                String title = audioService.getNowPlayingText();
                if (title != null && title.length() > 0 && ! title.equals(getString(R.string.no_track))) {
                    text = getString(R.string.listening_to, title);
                } else {
                    text = "";
                }
                AudioItem track = audioService.getCurrentItem();
                if (track != null && track.isCacheable()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += track.uri;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                AudioItem audioItem = playlist.getCurrentItem();
                text = describeTrack(audioItem);
            } else {
                text = "";
            }
            // Covers the unprepared case with no current index and a now-playing text that is
            // empty or no_track on a non-cacheable track.
            if (text.length() == 0) {
                /* Describe the current index */
                text = getString(R.string.listening_to,
                        TrackLabels.getLabel(Audio604169.this, currentIndex));
            }

            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, text);
            startActivity(intent);
            result = true;
            break;
        }

        // The list position is saved first so restoreListPosition can return to it after the
        // rebuilt list arrives.
        case R.id.refresh:
            saveListPosition();
            expandPlaylist();
            getEventName();
            getString(R.string.Audio604169_activity_title);
            Analytics.logEvent("Audio", "Refresh", "Audio604169");
            result = true;
            break;
        }

        // Items this method does not handle go to super.
        return result || super.onOptionsItemSelected(item);
    }

    /**
     * Context-menu items carry the row position as the item id and the action as the group id. Ids
     * of -1 and unknown groups go to super; every handled group returns true even when its
     * preconditions fail.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // -1 is the id used when no row is attached; such items go to super.
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
        // Only records the item and shows the progress dialog; onPrepareDialog(3) starts the
        // actual lookup.
        case 6: // Track information
            if (playlist != null) {
                AudioItem trackItem = playlist.getItem(position);
                if (trackItem != null) {
                    pendingTrack = trackItem;
                    showDialog(3);
                }
            }
            break;

        // Two permission steps: write-settings first, then storage through saveWithPermission;
        // groups 2 and 3 follow the same path.
        case 1: // Ringtone
            if (showRingtone) {
                if (canWriteSettings()) {
                    saveWithPermission(1, position);
                } else {
                    requestWriteSettings(1, position);
                }
            }
            break;

        case 2: // Notification
            if (showNotification) {
                // Request android.permission.WRITE_SETTINGS
                if (canWriteSettings()) {
                    saveWithPermission(2, position);
                } else {
                    requestWriteSettings(2, position);
                }
            }
            break;

        case 3: // Alarm sound
            if (showAlarm) {
                // Request android.permission.WRITE_SETTINGS
                if (canWriteSettings()) {
                    saveWithPermission(3, position);
                } else {
                    requestWriteSettings(3, position);
                }
            }
            break;

        // Uses describeTrack for the chosen row, with the currentIndex label as a fallback when
        // the text is empty.
        case 4: // Share
            if (showShare) {
                Intent intent = null;
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        String text = describeTrack(audioItem);
                        if (text.length() == 0) {
                            text = getString(R.string.listening_to,
                                    TrackLabels.getLabel(Audio604169.this, currentIndex));
                        }

                        // Put up share dialog
                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, text);
                    } else {
                        Toast.makeText(Audio604169.this,
                                R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(Audio604169.this,
                            R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

                if (intent != null) {
                    startActivity(intent);
                }
            }
            break;

        // Downloads a cacheable, non-live track and plays it once the download completes. The play
        // request is wrapped in a PendingIntent holding the track index, playlist id, manager
        // prefix, title, and a nested PendingIntent that reloads the list file, so the service can
        // play even if this activity is gone.
        case 11: // Play and cache
            if (playlist != null) {
                AudioItem trackItem = playlist.getItem(position);
                if (trackItem != null && trackItem.isCacheable() &&
                        !trackItem.type.isLiveStream()) {
                    // Each PendingIntent gets its own request code from RequestCodes.next(), so
                    // the play and load intents are never merged with each other.
                    int requestCode = RequestCodes.next();

                    Playlist queue = playlist;
                    String title = trackItem.title;

                    Intent playIntent = new Intent("net.mivorio.dev528355.app520497.audio.action.PLAY", null,
                            Audio604169.this, AudioService.class);
                    playIntent.putExtra("net.mivorio.dev528355.app520497.extra.TRACK_INDEX",
                            position);
                    playIntent.putExtra("net.mivorio.dev528355.app520497.extra.PLAYER_TYPE",
                            0);
                    if (queue != null) {
                        playIntent.putExtra("net.mivorio.dev528355.app520497.extra.PLAYLIST_ID",
                                queue.id);
                    }
                    playIntent.putExtra("net.mivorio.dev528355.app520497.extra.PLAYLIST_MANAGER_PREFIX",
                            Audio604169_PlaylistManager.getActionPrefix());
                    if (title != null && !title.isEmpty()) {
                        playIntent.putExtra("net.mivorio.dev528355.app520497.extra.TITLE", title);
                    }
                    // The nested intent loads "Audio604169_playlist.json", the same file
                    // savePlaylist writes.
                    Intent loadIntent = Audio604169_PlaylistManager.createLoadIntent(
                            Audio604169.this, "Audio604169_playlist.json");
                    playIntent.putExtra("net.mivorio.dev528355.app520497.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(Audio604169.this, RequestCodes.next(),
                                    loadIntent, 0));

                    PendingIntent autoPlayIntent = PendingIntent.getService(Audio604169.this, requestCode,
                            playIntent, 0);

                    if (autoPlayIntent == null) {
                        Toast.makeText(Audio604169.this,
                                R.string.error_unable_to_start_audio_service,
                                Toast.LENGTH_LONG).show();
                    } else {
                        // Goes through the bound cache service when there is one, otherwise
                        // through a DOWNLOAD intent carrying the same autoplay PendingIntent.
                        if (cacheService != null) {
                            // Start download and play when it completes
                            cacheService.download(trackItem.uri, false, true, autoPlayIntent);
                        } else {
                            Intent intent = new Intent("net.mivorio.dev528355.app520497.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("net.mivorio.dev528355.app520497.extra.FROM_URI",
                                    trackItem.uri);
                            intent.putExtra("net.mivorio.dev528355.app520497.extra.AUTOPLAY", true);
                            intent.putExtra("net.mivorio.dev528355.app520497.extra.AUTOPLAY_INTENT", autoPlayIntent);
                            startService(intent);
                        }

                        getEventName();
                        getString(R.string.Audio604169_activity_title);
                        Analytics.logEvent("Audio", "Play", "Audio604169");
                    }
                }
            }
            break;

        // Downloads without playing; live streams and non-cacheable items are skipped silently.
        case 12: // Cache
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(position);
                if (audioItem != null && audioItem.isCacheable() &&
                        !audioItem.type.isLiveStream()) {
                    if (cacheService == null) {
                        Intent intent = new Intent("net.mivorio.dev528355.app520497.AudioCache.action.DOWNLOAD", null,
                                getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("net.mivorio.dev528355.app520497.extra.FROM_URI",
                                audioItem.uri);
                        intent.putExtra("net.mivorio.dev528355.app520497.extra.AUTOPLAY", false);
                        startService(intent);
                    } else {
                        cacheService.downloadFile(audioItem.uri);
                    }
                }
            }
            break;

        // Needs the bound cache service; without it nothing happens.
        case 13: // Delete from cache
            if (playlist != null && cacheService != null) {
                AudioItem audioItem = playlist.getItem(position);
                if (audioItem != null) {
                    cacheService.removeFromCache(audioItem.uri);
                }
            }
            break;

        // Groups 14 and 15 both start the row, like a tap.
        case 14:
        case 15: // Start
            playTrack(position);

            getEventName();
            getString(R.string.Audio604169_activity_title);
            Analytics.logEvent("Audio", "Play", "Audio604169");
            break;

        // Only pauses when the row is the current track of our list in the service; a pause on any
        // other row does nothing.
        case 16: // Pause
            if (audioService != null && playlist != null &&
                    playlist.isSameAs(audioService.getPlaylist()) &&
                    playlist.isCurrentIndex(position)) {
                audioService.retryCount = 0;
                audioService.setAutoPlay(false);
                startService(new Intent(audioService.getPauseAction(), null, Audio604169.this,
                        audioService.getClass()));
            }
            break;

        // Same current-row check as pause, then the service's stop action.
        case 17: // Stop and reset
            if (audioService != null && playlist != null &&
                    playlist.isSameAs(audioService.getPlaylist()) &&
                    playlist.isCurrentIndex(position)) {
                audioService.retryCount = 0;
                audioService.setAutoPlay(false);
                startService(new Intent(audioService.getStopAction(),
                        null, Audio604169.this, audioService.getClass()));
            }
            break;

        // Progress is keyed by playlist.getUri(position), not by the raw row position. The
        // current track is also sought back to 0 in the service, with resume disabled.
        case 18: // Reset cached progress
            // With no cache service and a row that is not current, nothing changes and the list is
            // not redrawn.
            if (audioService != null && playlist != null) {
                boolean notify = false;
                if (playlist.isSameAs(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(position)) {
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                    audioService.seekTo(0);
                    if (cacheService != null) {
                        cacheService.setProgress2(playlist.getUri(position), 0);
                    }
                    notify = true;
                } else if (cacheService != null) {
                    cacheService.setProgress2(playlist.getUri(position), 0);
                    notify = true;
                }
                if (notify) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
            break;

        // Uses the bound cache service if present, otherwise a DELETE intent to AudioCacheService
        // with the item's uri.
        case 19: // Delete
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(position);
                if (audioItem != null) {
                    if (cacheService == null) {
                        Intent intent = new Intent("net.mivorio.dev528355.app520497.AudioCache.action.DELETE", null,
                                getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("net.mivorio.dev528355.app520497.extra.FROM_URI",
                                audioItem.uri);
                        startService(intent);
                    } else {
                        cacheService.deleteFile(audioItem.uri);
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
     * Builds the long-press menu for a valid row: track info when the row has an item, then
     * ringtone (only on phones), notification, alarm and share as each is enabled. The row
     * position goes in as the item id and the group encodes the action read back in
     * onContextItemSelected.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu contextMenu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (showRingtone && hasTelephony()) {
                contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (showNotification) {
                contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (showAlarm) {
                contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (showShare) {
                contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /*==========================================================
    Other methods
    ==========================================================*/
    private void setTrackTitle(String title) {
        // Cache the title provided
        statusText = title;
        // statusText is updated even when the view is missing, so onSaveInstanceState and the
        // title checks always see the latest text.
        if (trackTitleView == null)
        {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
        {
            trackTitleView.setText(title);
        }
    }

    /**
     * Looks up the view once and caches it; does nothing if the layout has none.
     */
    private void setTotalTime(String formatted) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(formatted);
        }
    }

    private void setCurrentTime(String formatted) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(formatted);
        }
    }

    /**
     * Resyncs the controls with the service. On our list the seek bar is enabled, its max set to
     * the duration, the position and total time shown and progress updates started while playing.
     * Otherwise everything resets to zero, no_track is shown and the list is redrawn.
     */
    private void updateControls()
    {
        // Looked up on every call because onStop clears the cached seek bar.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // Update track title
            if (audioService != null && isPlayingPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    int duration = audioService.getDuration();
                    seekBar.setMax(duration);
                    // The service's title replaces the current one only when none is shown yet or
                    // it reads no_track, so an error message set by a broadcast stays.
                    if (trackTitleView == null || statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int seekPos = audioService.getCurrentPosition();
                    if (seekPos != -1) {
                        seekBar.setProgress(seekPos);
                        setCurrentTime(TimeFormatter.format(seekPos));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    duration = audioService.getDuration();
                    setTotalTime(duration != -1
                            ? TimeFormatter.format(duration) : "0:00");

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // Only drags by the user seek, and only while the service is on our list; the time
                // label follows the drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onProgressChanged(SeekBar seekBar,
                            int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            // Seek to that position
                            if (isPlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }

                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                        // Do nothing
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        // Do nothing
                    }
                });
                updatePlayButtons(audioService.isPlaying());
            } else {
                // Reached when the service is unbound or on another list.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));

                showCurrentTime();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();                    		
                }
            }
        }
    }

    /**
     * Always returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    // MivorioActivity
    public final String[] getActivityClasses()
    {
        // Returns the activity_000_classes string array from resources.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    // MivorioActivity
    protected final String getActivityType()
    {
        return "Audio";
    }

    @Override
    // MivorioActivity
    protected final String getActivityTitle()
    {
        return getString(R.string.Audio604169_activity_title);
    }

    @Override
    // MivorioActivity
    protected final boolean shouldShowAds()
    {
        // Delegates to the shared static AdPolicy with key "none".
        return adPolicy.isAllowed(this, "none");
    }

    @Override
    // MivorioActivity
    protected final void setContentLayout()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Loads a banner into contentAdLayout after the base refresh.
     */
    @Override
    public final void refreshAds()
    {
        super.refreshAds();

        LinearLayout adLayout =
                (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, adLayout);
    }

    /**
     * Request code 50 returns from the write-settings screen. The grant is checked again because
     * the result code does not report it; with it, the pending action moves on to the storage
     * step, and without it the pending values are cleared.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // Save without asking for permission
                if (pendingRequestCode != -1 && pendingPosition != -1) {
                    saveWithPermission(pendingRequestCode, pendingPosition);
                }
            } else {
                /* No permission */
                pendingRequestCode = -1;
                pendingPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Dispatches the control-bar buttons. Play, pause and stop need a bound service. Previous and
     * next go to the service while it is on our list; otherwise they only move the local list's
     * current index and redraw.
     */
    @Override
    public void onClick(View v)
    {
        if (v != null) {
            switch (v.getId()) {
            case R.id.play:
            {
                // Play current song
                if (audioService != null) {
                    // The list is handed over first so the play action works on this screen's
                    // tracks, starting at the current index, or 0 with no list.
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null,
                            Audio604169.this, audioService.getClass());
                    // The start method defaults to the first song
                    intent.putExtra("net.mivorio.dev528355.app520497.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("net.mivorio.dev528355.app520497.extra.PLAYER_TYPE",
                            0);
                    startService(intent);

                    getEventName();
                    getString(R.string.Audio604169_activity_title);
                    Analytics.logEvent("Audio", "Play", "Audio604169");
                }
                break;
            }
            case R.id.pause:
            {
                // Pause current song
                if (audioService != null) {
                    Intent intent = new Intent(
                            audioService.getPauseAction(), null,
                            Audio604169.this, audioService.getClass());
                    startService(intent);
                }
                break;
            }
            case R.id.stop:
            {
                // Stop current song
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, Audio604169.this, audioService.getClass());
                    startService(intent);
                }
                break;
            }
            case R.id.prev:
            {
                // Without our list in the service, previous only moves the highlight; no audio
                // starts.
                if (isPlayingPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(),
                            null, Audio604169.this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Audio604169.this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
                break;
            }
            case R.id.next:
            {
                // Next passes MANUAL as the advance reason to the local list.
                if (isPlayingPlaylist()) {
                    startService(new Intent(audioService.getNextAction(),
                            null, Audio604169.this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Audio604169.this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
                break;
            }
            case R.id.indicator_shuffle:
            {
                // Toggle shuffle or sequential mode, updating the list and service's
                // copy
                Playlist.ShuffleMode mode = getShuffleMode();
                // Toggles between SEQUENTIAL and SHUFFLE; any mode other than SEQUENTIAL counts as
                // on.
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
                break;
            }
            case R.id.indicator_repeat:
            {
                // Move to next repeat value
                Playlist.RepeatMode mode = getRepeatMode();
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each
                // step.
                switch (mode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                    break;

                default:
                    break;
                }
                break;
            }
            }
        }
    }

    /**
     * Id 2 is the track-info dialog and id 3 the indeterminate "getting track info" progress
     * dialog; other ids go to super. The dialogs are created once and reused until removeDialog
     * discards them.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;

        switch (id) {
        case 2: // Track information
            // The inflated view is kept in trackInfoView because onPrepareDialog and
            // onSaveInstanceState reach into it.
            trackInfoView = LayoutInflater.from(this).inflate(
                    R.layout.audio_track_info, null);
            dialog = new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, 
                    new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
            break;

        case 3: // Getting track information
        {
            // The progress dialog only waits; onPrepareDialog(3) starts the lookup it waits for.
            ProgressDialog progressDialog = new ProgressDialog(this);
            dialog = progressDialog;
            progressDialog.setMessage(getString(
                    R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(
                    new DialogInterface.OnCancelListener() {
                        public void onCancel(DialogInterface dialog2)
                        {
                            // Cancelling interrupts the lookup and removes this dialog, so the
                            // next showDialog(3) builds a fresh one.
                            if (trackInfoTask != null) {
                                trackInfoTask.cancel(true);
                                trackInfoTask = null;
                                pendingTrack = null;
                                removeDialog(3);
                            }
                        }
                    });
            break;
        }

        default:
            dialog = super.onCreateDialog(id);
            break;
        }

        return dialog;
    }

    /**
     * Runs on every show. Id 2 copies the trackInfo* fields into the dialog. Id 3 starts the
     * lookup for pendingTrack: a stream query for live streams, an asset query for bundled files,
     * and a remote query otherwise.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch (id) {
        case 2:
            // Skipped while the flag is off, as when the dialog is rebuilt without data.
            if (showingTrackInfo && trackInfoView != null) {
                // Update view data
                TextView textView = (TextView)
                        trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    String text = trackInfoTitle != null &&
                            trackInfoTitle.length() > 0 ?
                            trackInfoTitle :
                            getString(R.string.track_has_no_title);
                    textView.setText(text);
                }

                View heading1 = trackInfoView.findViewById(
                        R.id.artist_heading);
                View line1 = trackInfoView.findViewById(
                        R.id.artist_line);
                TextView text1 = (TextView)
                        trackInfoView.findViewById(R.id.artist_text);
                String artist = trackInfoArtist;
                // Each section hides its heading, divider and text together when its value is
                // empty, so no blank sections remain.
                if (artist != null && artist.length() > 0) {
                    if (heading1 != null) {
                        heading1.setVisibility(View.VISIBLE);
                    }
                    if (line1 != null) {
                        line1.setVisibility(View.VISIBLE);
                    }
                    if (text1 != null) {
                        text1.setText(artist);
                        text1.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading1 != null) {
                        heading1.setVisibility(View.GONE);
                    }
                    if (line1 != null) {
                        line1.setVisibility(View.GONE);
                    }
                    if (text1 != null) {
                        text1.setVisibility(View.GONE);
                    }
                }

                View heading2 = trackInfoView.findViewById(
                        R.id.album_heading);
                View line2 = trackInfoView.findViewById(
                        R.id.album_line);
                TextView text2 = (TextView)
                        trackInfoView.findViewById(R.id.album_text);
                String album = trackInfoAlbum;
                if (album != null && album.length() > 0) {
                    if (heading2 != null) {
                        heading2.setVisibility(View.VISIBLE);
                    }
                    if (line2 != null) {
                        line2.setVisibility(View.VISIBLE);
                    }
                    if (text2 != null) {
                        text2.setText(album);
                        text2.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading2 != null) {
                        heading2.setVisibility(View.GONE);
                    }
                    if (line2 != null) {
                        line2.setVisibility(View.GONE);
                    }
                    if (text2 != null) {
                        text2.setVisibility(View.GONE);
                    }
                }

                View heading3 = trackInfoView.findViewById(
                        R.id.year_heading);
                View line3 = trackInfoView.findViewById(
                        R.id.year_line);
                TextView text3 = (TextView)
                        trackInfoView.findViewById(R.id.year_text);
                String year = trackInfoYear;
                if (year != null && year.length() > 0) {
                    if (heading3 != null) {
                        heading3.setVisibility(View.VISIBLE);
                    }
                    if (line3 != null) {
                        line3.setVisibility(View.VISIBLE);
                    }
                    if (text3 != null) {
                        text3.setText(year);
                        text3.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading3 != null) {
                        heading3.setVisibility(View.GONE);
                    }
                    if (line3 != null) {
                        line3.setVisibility(View.GONE);
                    }
                    if (text3 != null) {
                        text3.setVisibility(View.GONE);
                    }
                }

                View heading5 = trackInfoView.findViewById(
                        R.id.shoutcast_heading);
                View line5 = trackInfoView.findViewById(
                        R.id.shoutcast_line);
                TextView text5 = (TextView)
                        trackInfoView.findViewById(R.id.shoutcast_text);
                String shoutcastInfo = trackInfoShoutcast;
                if (shoutcastInfo != null && shoutcastInfo.length() > 0) {
                    if (heading5 != null) {
                        heading5.setVisibility(View.VISIBLE);
                    }
                    if (line5 != null) {
                        line5.setVisibility(View.VISIBLE);
                    }
                    if (text5 != null) {
                        text5.setText(shoutcastInfo);
                        text5.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading5 != null) {
                        heading5.setVisibility(View.GONE);
                    }
                    if (line5 != null) {
                        line5.setVisibility(View.GONE);
                    }
                    if (text5 != null) {
                        text5.setVisibility(View.GONE);
                    }
                }

                View heading4 = trackInfoView.findViewById(
                        R.id.description_heading);
                View line4 = trackInfoView.findViewById(
                        R.id.description_line);
                TextView text4 = (TextView)
                        trackInfoView.findViewById(R.id.description_text);
                String desc = trackInfoDescription;
                if (desc != null && desc.length() > 0) {
                    if (heading4 != null) {
                        heading4.setVisibility(View.VISIBLE);
                    }
                    if (line4 != null) {
                        line4.setVisibility(View.VISIBLE);
                    }
                    if (text4 != null) {
                        text4.setText(desc);
                        text4.setVisibility(View.VISIBLE);

                        // Scroll to saved position
                        final ScrollView scrollView = (ScrollView)
                                trackInfoView.findViewById(R.id.scrollview);

                        // The scroll is posted because the ScrollView has no measured content yet
                        // during preparation.
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                public void run()
                                {
                                    scrollView.scrollTo(0,
                                        trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading4 != null) {
                        heading4.setVisibility(View.GONE);
                    }
                    if (line4 != null) {
                        line4.setVisibility(View.GONE);
                    }
                    if (text4 != null) {
                        text4.setVisibility(View.GONE);
                    }
                }
            }
            break;

        case 3:
        {
            // The local copy keeps the item for the error runnable even though pendingTrack may be
            // cleared before it runs.
            final AudioItem pending = pendingTrack;
            if (pending != null) {
                // A live stream whose uri equals lastBadHtml is not queried again; the dialog
                // shows with an empty result instead.
                if (pending.type.isLiveStream()) {
                    if (isNewTrack(pending.uri)) {
                        pendingTrack = pending;
                        StreamInfoTask task = new StreamInfoTask(
                                new Audio604169_TrackInfoResultListener(this, pending));
                        trackInfoTask = task;
                        task.execute(pending.uri);
                    } else {
                        showTrackInfo(pending, LoadResult.empty());
                    }

                } else {
                    pendingTrack = pending;
                    // Bundled assets are opened as a file descriptor; the path is "folder/uri"
                    // when the playlist has a non-empty folder, else the bare uri.
                    if (pending.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(
                                new Audio604169_TrackInfoLoadedListener(this, pending));
                        trackInfoTask = task;
                        try {
                            String from = pending.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            String path = folder == null || "".equals(folder) ?
                                    from : folder + "/" + from;
                            AssetFileDescriptor afd = getAssets().openFd(path);
                            task.execute(afd);
                        } catch (IOException exc) {
                            // If the asset cannot be opened, the lookup is abandoned and the
                            // progress dialog is removed on the handler, with the uri shown in a
                            // toast.
                            exc.printStackTrace();
                            trackInfoTask = null;
                            pendingTrack = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    public void run()
                                    {
                                        removeDialog(3);
                                        showToast(pending.uri);
                                    }
                                });
                            }
                        }
                    } else {
                        // Items that are neither live streams nor assets are queried by uri.
                        RemoteInfoTask task = new RemoteInfoTask(
                                new Audio604169_TrackInfoLoadedListener(this, pending));
                        trackInfoTask = task;
                        task.execute(pending.uri);
                    }
                }
            } else if (handler != null) {
                // Just clear the dialog
                handler.post(new Runnable() {
                    // With no pending track, as after a recreation with nothing to look up, the
                    // progress dialog is discarded without starting anything.
                    public void run()
                    {
                        removeDialog(3);
                    }
                });
            }
            break;
        }

        default:
            break;
        }
    }

    /**
     * Codes 1, 2 and 3 are the sound requests from saveWithPermission and run setAsRingtone for
     * pendingPosition when granted; other codes go to super. The pending values are cleared in
     * every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode) {
        case 1:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsRingtone(pendingPosition, RingtoneManager.TYPE_RINGTONE);
            }
            break;

        case 2:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsRingtone(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;

        case 3:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsRingtone(pendingPosition, RingtoneManager.TYPE_ALARM);
            }
            break;

        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }
        // Cleared even on denial, so a later grant from system settings does not replay an old
        // action.
        pendingRequestCode = -1;
        pendingPosition = -1;
    }

    /**
     * Inflates the control bar, wires the buttons and the list, and restores dialog, title and
     * refresh state. It then gets the playlist in one of three ways: load the saved file through
     * the manager, build it directly from resources, or reuse the manager's last list while it is
     * still loading. Tint defaults are applied last.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Must exist before onStart, which registers the receivers on it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Audio604169_activity_title);

        // With NO_ID as the inflated id the inflated layout keeps its own ids, so R.id lookups for
        // the controls still work.
        ViewStub child = (ViewStub) findViewById(R.id.music_controls);
        if (child != null) {
            child.setLayoutResource(R.layout.music_controls);
            child.setInflatedId(View.NO_ID);

            View view = child.inflate();

            if (view == null) {
                child.setVisibility(View.GONE);
            }
        }

        // Each button is optional in the layout and gets this activity as its click listener only
        // if present.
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

        // Must run before any code that calls recyclerView.getAdapter().
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
             
        boolean reloadTrackInfo = false;
        // A restored pendingTrack forces reloadTrackInfo, so the playlist load below accepts a
        // file of any age.
        if (savedInstanceState != null) {
            reloadTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = reloadTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrack = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrack != null) {
                reloadTrackInfo = true;
            }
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
            refreshing = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // -1 means no track requested; the value is consumed in onServiceConnected or
            // refreshPlaylistView.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // The pending start at index 0 is cleared on every creation.
        autoPlayPending = false;

        // Load the playlist from a file, if any
        if (! Audio604169_PlaylistManager.isLoading(this)) {
            // With the manager idle, an expandable list is loaded from file; the result arrives
            // via PlaylistManagerReceiver, and a missing or stale file leads to expansion.
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio604169_track_types,
                    R.array.Audio604169_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // A day's age limit normally; 0 when a track-info dialog is being restored, so any
                // saved list is accepted.
                loadPlaylist(!showingTrackInfo && !reloadTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                // Lists that cannot be expanded are built synchronously from the four resource
                // arrays and shown at once.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(
                        Audio604169.this);
                builder.id = "Audio604169/playlist_76";
                Playlist.PlaylistExpander expander = builder.fromResources(Audio604169.this,
                                R.array.Audio604169_track_files,
                                R.array.Audio604169_track_titles,
                                R.array.Audio604169_track_descriptions,
                                R.array.Audio604169_track_types);
                expander.expandMode =
                        Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.name = getClass().getName();
                playlist = expander.build();

                refreshPlaylistView();
            }
        } else {
            // Only a fresh start re-checks expandability; after recreation the saved flags are
            // kept.
            if (savedInstanceState == null) {
                /* Re-check if the playlist is still expandable, since nothing
                 * will be loaded or saved as a result of the service. The
                 * status can still change...
                 */
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio604169_track_types,
                        R.array.Audio604169_track_files);
                needRefresh = playlistExpandable;
            }

            // The manager's last list is shown right away if one exists; its pending broadcast
            // will update it later.
            playlist = Audio604169_PlaylistManager.getLastPlaylist();
            if (playlist != null) {
                refreshPlaylistView();
            }

            // Reconnects the spinner to an expansion that started before this instance existed.
            if (Audio604169_PlaylistManager.isExpanding(this)) {
                /* An expansion is in progress...hook up the spinner */
                startRefresh();
            }
        }

        // Volume control
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load the ads
        LinearLayout adLayout =
                (LinearLayout) findViewById(R.id.contentAdLayout);
        // Loads the banner once the layout is in place.
        AdManager.loadBanner(this, adLayout);
        
        // The display rotation is recorded once per creation.
        WindowManager wmgr = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wmgr.getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 makes applyTint read the colours from the toolbar theme.
        applyTint(-1);
    }
    
    /**
     * Cancels any track lookup so it cannot report to a destroyed activity, drops the service
     * reference and stops blinking before the base teardown.
     */
    @Override
    public void onDestroy()
    {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrack = null;
        audioService = null;
        blinkTimer.stop();
        super.onDestroy();
    }

    /**
     * The list position is saved on every pause so restoreListPosition finds it later.
     */
    @Override
    public void onPause() {
        super.onPause();

        saveListPosition();

        retaining = false;
    }

    /**
     * Marks that the activity is being kept across a configuration change; onPause sets it back to
     * false.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onUserLeaveHint() {

    }

    /**
     * For expandable lists on a return to this screen, an EXPANDED status triggers a fresh
     * expansion and a SAVED status reloads the file if it is at most a day old.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Audio604169_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                /* Refresh playlist if it was saved recently */
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    /**
     * Saves the dialog, title and refresh state that onCreate reads back, under the same keys.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if (pendingTrack != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrack);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read only while the info dialog is showing; otherwise the last
        // stored value is saved.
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
        outState.putBoolean("StartProgressWhenActionReady", refreshing);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }
    
    /**
     * Reads the player type, binds the audio and cache services if not already bound, registers
     * the three receivers, and syncs the controls. All of it is undone in onStop, so start and
     * stop must stay paired.
     */
    @Override
    public void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(
                Audio604169.this);

        // The START action with player type 0 goes in the bind intent; BIND_AUTO_CREATE creates
        // the service if it is not running.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("net.mivorio.dev528355.app520497.audio.action.START", null,
                    Audio604169.this, AudioService.class);
            intent.putExtra("net.mivorio.dev528355.app520497.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, BIND_AUTO_CREATE);
        }
        // The flag is set right away so a second onStart before the connection does not bind
        // again.
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
            cacheBound = true;
        }

        // Audio, ringtone and playlist-manager receivers are each registered only if not already
        // held.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "net.mivorio.dev528355.app520497.broadcast.STATE_CHANGED");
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
            IntentFilter filter = new IntentFilter(
                    "net.mivorio.dev528355.app520497.SetRingtoneService.RINGTONE_SET");
            filter.addAction("net.mivorio.dev528355.app520497.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "net.mivorio.dev528355.app520497.Audio604169.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("net.mivorio.dev528355.app520497.Audio604169.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("net.mivorio.dev528355.app520497.Audio604169.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("net.mivorio.dev528355.app520497.Audio604169.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("net.mivorio.dev528355.app520497.Audio604169.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Shows service state right away, before any broadcast arrives.
        updateControls();
    }

    /**
     * Saves the list when needed, cancels the cache sync, unbinds both services, unregisters all
     * receivers, drops cached views and stops the spinner.
     */
    @Override
    public void onStop()
    {
        super.onStop();
        // Expandable lists are saved unless the manager is already saving one.
        if (playlistExpandable &&
                ! Audio604169_PlaylistManager.isSaving(this)) {
            /* Save playlist */
            savePlaylist();
        }

        // The sync is cancelled before the cache service is unbound.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        // Unbinds also when the connection is still pending, then resets both flags so the next
        // onStart binds again.
        if (serviceBinding || serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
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
        
        // Cleared so the next start looks up fresh views.
        trackTitleView = null;
        seekBar = null;
        
        // Any spinner is collapsed and its pending request dropped while the screen is hidden.
        stopRefresh();
    }
}
