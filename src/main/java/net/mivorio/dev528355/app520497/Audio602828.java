/*
 * Runs one audio playlist screen. It lists the tracks in a RecyclerView, mirrors a bound
 * AudioService in the seek bar, time labels, title and play/pause buttons, and forwards user
 * actions to that service as start intents. The playlist comes from Audio602828_PlaylistManager,
 * which is started with LOAD, EXPAND or SAVE intents and answers with local broadcasts handled by
 * PlaylistManagerReceiver; each answer replaces the playlist field and reconciles it with the list
 * the service holds. A second bound AudioCacheService keeps per-track cache records, which
 * CacheSyncTask reconciles in the background once that service connects. Context menu entries lead
 * to sound setting through settings and storage permission steps, to sharing, and to a track info
 * flow built on managed dialog 3 (progress) and dialog 2 (details), while bindings and receivers
 * live between onStart and onStop.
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
 * Serves as the adapter's row click and context menu listener and as the click handler for the
 * transport buttons wired in onCreate, so row taps, menu choices and button presses all end in
 * methods of this activity.
 */
public class Audio602828 extends MivorioActivity implements PlaylistAdapter.ContextMenuListener,
    PlaylistAdapter.ItemClickListener, View.OnClickListener {

    /**
     * Both colors hold this starting value until applyColors, the last step of onCreate, replaces
     * them; primaryColor tints the active controls and secondaryColor the inactive shuffle and
     * repeat indicators.
     */
    private int primaryColor = 0xdfffffff;
    private int secondaryColor = 0xdfffffff;
    /**
     * Background color of the music controls bar, stored only when the two-argument applyColors
     * receives a value other than 0xffffffff.
     */
    private int controlsColor;

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("net.mivorio.dev528355.app520497.SetRingtoneService.RINGTONE_SET".equals(action)) {
                return;
            } else if ("net.mivorio.dev528355.app520497.SetRingtoneService.ERROR".equals(action)) {
                return;
            }
        }
    }

    /**
     * Handles the broadcasts the manager sends after LOAD, EXPAND and SAVE requests. A load that
     * finds no usable list triggers an expand, so the usual chain is LOAD, then
     * PLAYLIST_NOT_LOADED, then EXPAND, then PLAYLIST_EXPANDED; both success branches read the
     * manager's current playlist and hand it to the service through applyPlaylist.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("net.mivorio.dev528355.app520497.Audio602828.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced: true when the service is bound
                // and either holds no list or holds the one this screen showed until now, so the
                // new list may take over playback without disturbing a list that another screen
                // started.
                boolean play = (audioService != null
                    && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));

                // Modes are read before the field changes so the loaded list receives the modes
                // this screen currently reports, which come from preferences, rather than the
                // values it arrived with.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // A null current playlist leaves the screen as it was; the broadcast itself
                // carries no list, only the signal to read the manager's static one.
                Playlist p = Audio602828_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyPlaylist(playlist);
                    refreshList();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // Writes the loaded list back through the SAVE action, which also makes this
                    // instance the manager's current playlist.
                    savePlaylist();

                    if (play) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }

                    updateControls();

                    // Same check as on service connection: when the service is paused on this
                    // screen's list, the time label starts blinking.
                    if (audioService != null && isPlaylistActive()) {
                        if (audioService.getState() ==
                                AudioService.PlaybackState.Paused) {
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                        }
                    }
                }
            } else if ("net.mivorio.dev528355.app520497.Audio602828.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No stored list could be used, so the resource track arrays are expanded instead;
                // requestPlaylistExpand also shows the refresh progress.
                requestPlaylistExpand();
            } else if ("net.mivorio.dev528355.app520497.Audio602828.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same reconciliation as for PLAYLIST_LOADED, except that no save is started here,
                // because the EXPAND request already asked the manager to save after expanding.
                boolean play = (audioService != null
                    && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist p = Audio602828_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyPlaylist(playlist);
                    refreshList();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (play) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }

                // The refresh progress stops whether or not the manager produced a playlist, so a
                // null list still ends the spinner.
                endRefresh();
            } else if ("net.mivorio.dev528355.app520497.Audio602828.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("net.mivorio.dev528355.app520497.Audio602828.PlaylistManager.broadcast.ERROR".equals(action)) {
                // valueOf throws for a status text that is not a PlaylistStatus constant. Only
                // ERROR_EXPANDING is acted on, by stopping the refresh progress that
                // requestPlaylistExpand started, so it does not stay shown after a failed expand.
                String statusString = intent.getStringExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                    case ERROR_EXPANDING:
                        endRefresh();
                        break;
                    default:
                        break;
                    }
                }
            }
        }

        // Hands the new playlist to the service, keeping its current track where possible.
        private void applyPlaylist(Playlist newPlaylist) {
            // Nothing happens without a bound service or a new list. When the service holds no
            // list, the index carry-over and the player state copy are skipped, and the new list
            // is handed over as it is.
            if (audioService != null) {
                if (newPlaylist != null) {
                    Playlist current = audioService.getPlaylist();
                    if (current != null) {
                        // `playlist` already refers to `newPlaylist` here, so the index is carried
                        // over even when the service's list matches it.
                        if (playlist == newPlaylist || !current.matches(playlist)) {
                            // If the service holds a different list, the method returns before
                            // setPlaylist, so playback of another list is left alone and the new
                            // list is not given to the service here.
                            if (!current.isSameAs(newPlaylist)) {
                                return;
                            }
                            int track = current.getCurrentIndex();
                            // The service's index is trusted only while both lists are in the same
                            // order and it still points at the item being played. Otherwise the
                            // item is looked up in the new list, first by identity and then by URI.
                            if (track == -1 || !current.matches(newPlaylist) || !AudioItem.areSame(current.getItem(track), audioService.getCurrentItem())) {
                                // Example: the service list's index 3 no longer points at the item
                                // being played; if indexOf finds that item at position 5 of
                                // newPlaylist, track becomes 5; if identity finds nothing,
                                // indexOfUri tries the item's uri. With no current item, track is
                                // -1.
                                AudioItem item = audioService.getCurrentItem();
                                if (item != null) {
                                    track = newPlaylist.indexOf(item);
                                    if (track == -1) {
                                        track = newPlaylist.indexOfUri(item.uri);
                                    }
                                } else {
                                    track = -1;
                                }
                            }
                            // An index of -1, or one outside the new list, is not applied, so
                            // newPlaylist keeps the current index it already had.
                            if (newPlaylist.isValidIndex(track)) {
                                newPlaylist.setCurrentIndex(track);
                            }
                        }
                        // Copies the service's playback state onto the list, which saveState later
                        // writes to preferences together with the current index.
                        newPlaylist.playerState = audioService.getState();
                    }

                    // Each hand-over of a list in this file resets retryCount to 0 right after
                    // setPlaylist.
                    audioService.setPlaylist(newPlaylist);
                    audioService.retryCount = 0;
                }
            }
        }
    }

    /**
     * Background pass that brings the cache service's per-track records in line with the files on
     * disk, the cache settings and the service's playback. The activity field must be set before
     * execute, as cacheConnection does, and the result is a Boolean that says whether any record
     * changed.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio602828 activity;

        @Override
        protected final Object doInBackground(Object[] array) {
            // The list and the audio service are captured once; if the activity's playlist is
            // replaced while the loop runs, this pass still walks the captured list, although the
            // cache service is read from the activity on every use.
            Playlist tmpPlaylist = activity.playlist;
            boolean dirty = false;

            if (tmpPlaylist != null && activity.cacheService != null) {
                // The second flag, read from isAutoDownloadEnabled, decides whether QUEUED records
                // start downloading during this pass.
                boolean cachingAllowed = CacheSettings.isEnabled();
                boolean autoDeleteAllowed = CacheSettings.isAutoDownloadEnabled();
                final AudioService tmpService = activity.audioService;
                if (tmpService != null) {
                    // Playback states are written only when the service holds this same list.
                    // Otherwise currentItem is AudioItem.empty(), and although isCurrent is still
                    // computed, the state writes below require playlistActive as well.
                    boolean playlistActive = tmpPlaylist.isSameAs(tmpService.getPlaylist());
                    AudioItem currentItem = (playlistActive) ? tmpService.getCurrentItem() : AudioItem.empty();
                    int count = tmpPlaylist.size();
                    // isCancelled is checked before each item, so the cancel(true) from onStop
                    // ends the loop between tracks instead of finishing the whole list.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = tmpPlaylist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String file = item.uri;
                        boolean isCurrent = item.matches(currentItem);

                        if (activity.cacheService.contains(file)) {
                            CacheItem cacheItem = activity.cacheService.getCacheItem(file);
                            // A record marked downloaded is demoted when caching is off or when
                            // its file is no longer found through the cache service's path.
                            if (cacheItem.downloaded) {
                                if (!cachingAllowed || !activity.cachedFileExists(cacheItem.fileName)) {
                                    activity.cacheService.setComplete(file, false);
                                    dirty = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (cachingAllowed && activity.cachedFileExists(cacheItem.fileName)) {
                                    activity.cacheService.setComplete(file, true);
                                } else {
                                    activity.cacheService.setState(file, CacheItem.CacheState.NONE);
                                }
                                dirty = true;
                            }
                            CacheItem.CacheState cacheItemState = cacheItem.state;
                            // Queued records start downloading only with the auto-download flag
                            // on, and only for cacheable items that are not live streams.
                            if (autoDeleteAllowed && cacheItemState == CacheItem.CacheState.QUEUED) {
                                if (item.isCacheable() && !item.type.isLiveStream()) {
                                    activity.cacheService.download(item.uri);
                                }
                            } else if (cacheItemState == CacheItem.CacheState.PLAYING ||
                                    cacheItemState == CacheItem.CacheState.STREAMING) {
                                if (!playlistActive || !isCurrent) {
                                    activity.cacheService.setState(file, CacheItem.CacheState.STOPPED);
                                    dirty = true;
                                }
                            }
                        }
                        // The current track's state is written even when the cache held no record
                        // for it: STREAMING or PLAYING while the service plays, PAUSED while it is
                        // paused; any other service state leaves the record unchanged.
                        if (playlistActive && isCurrent) {
                            if (tmpService.isPlaying()) {
                                if (tmpService.isStreaming()) {
                                    activity.cacheService.setState(file, CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.cacheService.setState(file, CacheItem.CacheState.PLAYING);
                                }
                                dirty = true;
                            } else if (tmpService.isPaused()) {
                                activity.cacheService.setState(file, CacheItem.CacheState.PAUSED);
                                dirty = true;
                            }
                        }
                    }
                } else {
                    // Without a bound audio service only the file and setting checks run; playback
                    // marks are neither set nor cleared in this branch.
                    int count = tmpPlaylist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = tmpPlaylist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String file = item.uri;
                        if (activity.cacheService.contains(file)) {
                            CacheItem cacheItem = activity.cacheService.getCacheItem(file);
                            if (cacheItem.downloaded) {
                                if (!cachingAllowed || !activity.cachedFileExists(cacheItem.fileName)) {
                                    activity.cacheService.setComplete(file, false);
                                    dirty = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (cachingAllowed && activity.cachedFileExists(cacheItem.fileName)) {
                                    activity.cacheService.setComplete(file, true);
                                } else {
                                    activity.cacheService.setState(file, CacheItem.CacheState.NONE);
                                }
                                dirty = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }

            return dirty;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            boolean dirty = (Boolean) result;

            if (!this.isCancelled()) {
                if (dirty && activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    private static boolean enabled = true;
    private static MivorioActivity.AdPolicy adPolicy = new MivorioActivity.AdPolicy();
    /**
     * Last text put into the title view. updateControls and the service receiver compare it with
     * the no_track string to decide whether a real title is already on screen.
     */
    private String statusText;
    private LocalBroadcastManager localBroadcastManager;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * True when the resource track list needs expanding by the manager; it decides whether onStop
     * saves and onRestart reloads the list, and it survives recreation through the saved state.
     */
    private boolean playlistExpandable;
    /**
     * Request to start track 0 once both a list and the service exist; onCreate sets it false, and
     * refreshList and the connection handler clear it when they run with both present.
     */
    private boolean pendingAutoPlay;
    /**
     * Keeps the refresh item in the options menu; onCreate sets it for lists that the manager
     * loads or expands, and it survives recreation.
     */
    private boolean needRefreshAction;
    private boolean retainingInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshItem;
    /**
     * The menu may not exist yet when a refresh starts; this flag records that the refresh item's
     * action view must be expanded once onCreateOptionsMenu finds that item.
     */
    private boolean startProgressWhenReady;

    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private CacheSyncTask cacheSyncTask;

    /**
     * True while details dialog 2 is meant to be shown; its OK button and cancel clear it, and it
     * is saved with the text fields below so a recreated screen can rebuild the dialog.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    /**
     * Scroll offset of the description inside dialog 2, read from the live view in
     * onSaveInstanceState and reapplied after layout in onPrepareDialog.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose information is being fetched. It is non-null while dialog 3 is up and is saved as
     * a Parcelable, so onCreate can tell that a lookup was under way.
     */
    AudioItem pendingTrack;
    /**
     * Lookup task in progress, kept so cancelling dialog 3 or destroying the activity can cancel
     * it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Compared with a live stream's uri in isNewHtml; when they are equal the network lookup is
     * skipped and the details open with an empty result.
     */
    volatile String lastBadHtml;

    /**
     * Passed to TrackLabels.getLabel when building fallback share text, used when no description
     * of the track is available.
     */
    int trackIndex = -1;

    /**
     * Sound request carried across the permission dialogs: type 1, 2 or 3 selects ringtone,
     * notification or alarm, and index is the playlist row; -1 in both means nothing is pending.
     */
    private int pendingType = -1;
    private int pendingIndex = -1;

    /**
     * List this screen shows. The connection handler may replace it with the very instance the
     * service holds, in which case changes to its index and modes are made on the service's object
     * too.
     */
    private Playlist playlist;
    private PendingTask pendingTask;
    /**
     * Set from the binder's reference when the connection arrives and nulled in onDestroy; bind is
     * asynchronous, so most uses check it for null first.
     */
    private AudioService audioService;
    private AudioCacheService cacheService;

    private PlayerType playerType = PlayerType.STREAM;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    private Toast toast = null;

    /**
     * serviceBound becomes true only when the connection arrives, while bindRequested is set as
     * soon as bindService is called; onStop unbinds when either is set, so a bind still in flight
     * is undone too, and onStart does not bind twice.
     */
    private boolean serviceBound = false;
    /**
     * Set true right after bindService in onStart rather than on connection, so a second onStart
     * does not bind again and onStop unbinds a pending bind.
     */
    private boolean cacheBound;

    private boolean bindRequested = false;

    /**
     * Switches for the context menu entries and the toolbar share item; each entry's switch is
     * checked again when the entry is chosen.
     */
    private boolean showRingtone = true;
    private boolean showNotification = true;
    private boolean showAlarm = true;
    private boolean showShare = true;
    private boolean showShareMenu = true;

    /**
     * Visibility the next blink tick applies to the current time label; flipped on every tick so
     * the label alternates.
     */
    private boolean blinkVisible = false;

    /**
     * Created with the activity on the main thread, so runnables posted from lookup callbacks run
     * on that thread and may touch dialogs and views.
     */
    private final Handler handler = new Handler();

    private int lastRotation = -1;

    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 when absent; consumed by
     * whichever of the connection handler or refreshList first finds both list and service ready.
     */
    private int autoPlayTrack = -1;

    /**
     * Completes the audio service bind: it stores the service, redraws the controls and
     * indicators, settles which playlist instance both sides use, and only then serves any pending
     * auto-play request.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;

            updateControls();

            // Starts the blinking time label when the service is paused on this screen's list, so
            // a paused state is visible right after binding.
            if (audioService != null && isPlaylistActive()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinkTimer != null) {
                        blinkTimer.start();
                    }
                }
            }

            if (playlist != null && audioService != null) {
                Playlist currentPlaylist = audioService.getPlaylist();
                // An empty or missing service list is replaced by this screen's list, with retry
                // count reset and auto-resume switched off on the service.
                if (currentPlaylist == null ||
                        currentPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                } else {
                    // When the service already holds the same list, the activity switches to the
                    // service's instance, so both share one current index and state, and the
                    // adapter is pointed at it as well; a different list is left untouched.
                    boolean sameList = playlist.isSameAs(currentPlaylist);
                    if (sameList) {
                        playlist = currentPlaylist;
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);

                        PlaylistAdapter adapter =
                                (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(currentPlaylist);
                        }
                    }
                }
                // Auto-play starts the requested track only when the service is stopped, or paused
                // on another list, so playback running or paused on this list is not restarted.
                // The request is consumed either way, while pendingAutoPlay alone starts track 0
                // without that check.
                if (autoPlayTrack >= 0) {
                    boolean playlistActive = playlist.isSameAs(audioService.getPlaylist());
                    if (audioService.isStopped() ||
                        (audioService.isPaused() && !playlistActive)) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                } else if (pendingAutoPlay) {
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }

            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * The sync task needs cacheService, so it is created and started here when the connection
     * arrives rather than in onStart; onStop cancels it.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            // The cache service is given its record file name and asked to merge and delete the
            // file named after this screen before the sync pass reads any records.
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.mergeAndDelete("Audio602828_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio602828.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            pendingTask = null;
        }
    };

    /**
     * Each tick toggles the current time label between visible and invisible while the service is
     * paused; stopBlink stops the timer and leaves the label visible. Ticks before the label has
     * been found do nothing.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility((blinkVisible) ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Copies the service position into the seek bar and time label, then schedules itself again
     * one second later for as long as the service reports playing, so the chain ends by itself
     * once playback stops. A position of -1 shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.format(seekPosition));
                    } else {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * True only when the service is bound and holds a list that isSameAs this screen's; it guards
     * seeking, prev and next, the play/pause buttons and the service receiver, so playback of
     * another list does not drive this screen.
     */
    private boolean isPlaylistActive() {
        return (audioService != null && playlist != null &&
                playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * Null or empty names count as missing, as does any name while the cache service is unbound;
     * otherwise the name is resolved through the cache service's file path and checked on disk.
     */
    private boolean cachedFileExists(String path) {
        return cacheService != null && path != null && path.length() > 0
                && new File(cacheService.getFilePath(path)).exists();
    }

    /**
     * Rebuilds the transport area: an active list gets an enabled seek bar, times, title and
     * play/pause state from the service, anything else gets the reset state. The seek bar is
     * looked up again on every call because onStop drops the cached reference.
     */
    private void updateControls() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlaylistActive()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service's now-playing text replaces the title only when no title view is
                    // cached, nothing was shown yet, or the no_track placeholder is shown, so an
                    // error message or a blank title set by the receiver is kept.
                    if (titleView == null || statusText == null ||
                                statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int progress = audioService.getPosition();
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        setCurrentTime(TimeFormatter.format(progress));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    int duration = audioService.getDuration();
                    setTotalTime((duration != -1) ? TimeFormatter.format(duration) : "0:00");

                    // Starts the one-second progress loop; progressUpdater then keeps rescheduling
                    // itself while the service plays.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A drag by the user seeks the service only while this list is active, but the
                // time label follows the thumb either way; setProgress calls from code report
                // fromUser false and do not seek.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar,
                                                        int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlaylistActive()) {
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

                updatePlayButtons(audioService.isPlaying());
            } else {
                // Inactive list: the seek bar is disabled, everything resets to 0:00 and no_track,
                // blinking stops, and the rows are redrawn against the new state.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayButtons(false);

                setCurrentTime("0:00");
                setTotalTime("0:00");

                setTrackTitle(getString(R.string.no_track));

                stopBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * The manager reads the list to save from its static current playlist, so that is set before
     * the SAVE intent is started.
     */
    private void savePlaylist() {
        Intent intent = new Intent(this, Audio602828_PlaylistManager.class);
        intent.setAction("net.mivorio.dev528355.app520497.Audio602828.PlaylistManager.action.SAVE");
        intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.FILENAME", "Audio602828_playlist.json");

        Audio602828_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * The label is made visible after stopping because the timer may have stopped on an invisible
     * tick.
     */
    private void stopBlink() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Builds share text for one item: the title, then album, year and artist in parentheses for
     * those present, then the uri when hasUrl, all wrapped in the listening_to string. Example:
     * title Song, album Best, year 1999, no artist and a url give Song (Best, 1999), a space and
     * the uri. Without a title only the uri is used, and with neither the format receives an empty
     * string.
     */
    private String describeItem(AudioItem item) {
        String description = "";
            if (item != null) {
                String title = item.title;
                if (title != null && title.length() > 0) {
                    String album = item.album;
                    String year = item.year;
                    String shoutcast = item.artist;

                    boolean hasAlbum = (album != null && album.length() > 0);
                    boolean hasYear = (year != null && year.length() > 0);
                    boolean hasShoutcast = (shoutcast != null && shoutcast.length() > 0);

                    if (hasAlbum || hasYear || hasShoutcast) {
                        title += " (";
                        if (hasAlbum) {
                            title += album;
                            if (hasYear) {
                                title += ", " + year;
                            }
                            if (hasShoutcast) {
                                title += ", " + shoutcast;
                            }
                        } else if (hasYear) {
                            title += year;
                            if (hasShoutcast) {
                                title += ", " + shoutcast;
                            }
                        } else if (hasShoutcast) {
                            title += shoutcast;
                        }
                        title += ")";
                    }
                    description = title;
                    if (item.hasUrl()) {
                        if (description.length() > 0) {
                            description += " ";
                        }
                        description += item.uri;
                    }
                } else {
                    String url = item.uri;
                    if (url != null && url.length() > 0) {
                        description = item.uri;
                    }
                }
            }

            description = getString(R.string.listening_to, description);

            return description;
        }

    /**
     * Asks the manager to load the stored playlist file, passing expiryMillis as the maximum age;
     * onCreate and onRestart pass 86400000 ms, which is 24 hours. The answer arrives as
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED in PlaylistManagerReceiver.
     */
    private void loadPlaylist(long expiryMillis) {
        Intent intent = new Intent(this, Audio602828_PlaylistManager.class);
        intent.setAction("net.mivorio.dev528355.app520497.Audio602828.PlaylistManager.action.LOAD");
        intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.FILENAME", "Audio602828_playlist.json");
        intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.MAX_AGE_MILLISECS", expiryMillis);
        startService(intent);
    }

    /**
     * OK and Cancel share one listener, which tells them apart by its which argument; dismissing
     * with back goes to cancelListener instead.
     */
    private void showAlertDialog(String message, DialogInterface.OnClickListener clickListener,
                                 DialogInterface.OnCancelListener cancelListener) {

        new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, clickListener)
            .setNegativeButton(android.R.string.cancel, clickListener)
            .setOnCancelListener(cancelListener)
            .create().show();
    }

    /** Forgets the running track info lookup and the item it was for. */
    void clearTrackInfoTask() {
        trackInfoTask = null;
        pendingTrack = null;
    }

    /** A new info dialog opens scrolled to the top. */
    void resetTrackInfoScroll() {
        trackInfoScrollY = 0;
    }

    /** Drops the built track info dialog so the next showDialog builds it for the new item. */
    void discardTrackInfoDialog() {
        removeDialog(2);
    }

    /**
     * End point of the lookup started in onPrepareDialog(3): it clears the task, then on the main
     * thread closes the progress dialog, fills the detail fields from the item and the optional
     * result, and opens dialog 2. Artist, album and year are set empty here, so those sections
     * stay hidden in the details.
     */
    void showTrackInfo(final AudioItem item, final LoadResult result) {
        pendingTrack = null;
        trackInfoTask = null;
        if (handler != null) {
            final Runnable runnable = new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    trackInfoTitle = null;
                    trackInfoShoutcast = "";

                    // With a result, the song title is placed two line breaks below the item
                    // title, and the status, listener counts and bitrate are joined one per line
                    // into trackInfoShoutcast. Example: online 1, 5 of 100 listeners, peak 12 and
                    // bitrate 128 give five lines built from the online string and the four
                    // metadata strings with those numbers.
                    if (result != null && result != LoadResult.empty()) {
                        String lineSeparator = System.getProperty("line.separator");
                        String heading = result.getSongTitle();
                        if (heading.length() > 0) {
                            trackInfoTitle = item.title + lineSeparator + lineSeparator + heading;
                        } else {
                            trackInfoTitle = item.title;
                        }
                        int stringId = (result.online != 0) ? R.string.metadata_status_online
                                : R.string.metadata_status_offline;
                        trackInfoShoutcast = getString(stringId) + lineSeparator +
                                    getString(R.string.metadata_current_listeners,
                                                result.currentListeners, result.maxListeners) + lineSeparator +
                                    getString(R.string.metadata_peak_listeners, result.peakListeners) + lineSeparator +
                                    getString(R.string.metadata_max_listeners, result.maxListeners) + lineSeparator +
                                    getString(R.string.metadata_bitrate, result.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }

                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    // Reset so dialog 2 opens at the top of its description.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);

                    isNewHtml(item.uri);
                }
            };
            handler.post(runnable);
        }
    }

    /**
     * Shows refresh progress by expanding the refresh item's action view; if the menu does not
     * exist yet the request is stored and onCreateOptionsMenu calls this again.
     */
    private void beginRefresh() {
        boolean shouldStart = true;
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            shouldStart = false;
        }
        startProgressWhenReady = shouldStart;
    }

    /**
     * Collapses the progress view and drops any stored request, so a menu built later does not
     * start progress.
     */
    private void endRefresh() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * SHUFFLE tints the icon with primaryColor and SEQUENTIAL with secondaryColor; any other mode
     * takes the default branch, which sets the shuffle icon in secondaryColor and returns early.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleButton =
                (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            int color = secondaryColor;
            switch (shuffleMode) {
            default:
                shuffleButton.setImageDrawable(getResources()
                    .getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                return;
            case SEQUENTIAL:
                shuffleButton.setImageDrawable(getResources()
                        .getDrawable(R.drawable.ic_shuffle_black_24dp));
                break;
            case SHUFFLE:
                color = primaryColor;
                break;
            }
            shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to this screen's list and to the service's list, stores it under
     * PLAYLIST_MODE and shows the toast. getShuffleMode reads that preference first, so the stored
     * value is what later calls see.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist currentPlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (currentPlaylist != null) {
            currentPlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // The service list is shuffled only when its order differs from the screen list
                // that was just shuffled, so a service list that already has this order, such as
                // the same instance, is not shuffled a second time.
                boolean old = (playlist != null && currentPlaylist.hasSameOrder(playlist));
                if (!old) {
                    currentPlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(shuffleMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit stores the value before returning, so the next getShuffleMode call
                // already sees it.
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * OFF shows the repeat icon in secondaryColor, ONE_TRACK the repeat-one icon in primaryColor
     * and ALL_TRACKS the repeat icon in primaryColor; the SRC_IN filter applied after the switch
     * decides the tint that is shown.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatImageView =
                (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatImageView != null) {
            int color = secondaryColor;
            switch (repeatMode) {
            default:
                repeatImageView.setImageDrawable(getResources()
                    .getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatImageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                return;
            case OFF:
                repeatImageView.setImageDrawable(getResources()
                    .getDrawable(R.drawable.ic_repeat_black_24dp));
                break;
            case ONE_TRACK:
                color = primaryColor;
                repeatImageView.setImageDrawable(getResources()
                    .getDrawable(R.drawable.ic_repeat_one_black_24dp));
                break;
            case ALL_TRACKS:
                repeatImageView.setImageDrawable(getResources()
                    .getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatImageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                color = primaryColor;
                break;
            }

            repeatImageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sends the mode to the service and to this screen's list, then stores it under REPEAT_MODE,
     * which getRepeatMode reads first.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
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

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Exactly one of play and pause is visible: pause only when the caller says playing and the
     * service holds this list, so playback of another list shows the play button here. Both views
     * are looked up lazily.
     */
    private void updatePlayButtons(boolean playing) {
        boolean showPauseButton = (playing && isPlaylistActive());
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (showPauseButton) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (showPauseButton) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * One Toast object is reused and only its text changes, instead of creating a new toast for
     * each message; empty or null messages show nothing.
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
     * Second step of setting a sound. It records the request, then asks for external storage write
     * permission if missing, using the type as request code so onRequestPermissionsResult knows
     * which sound to set. When the permission is already granted the sound is set at once and the
     * pending fields are cleared.
     */
    private void checkStoragePermission(int type, int index) {
        pendingType = type;
        pendingIndex = index;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE")
                != PackageManager.PERMISSION_GRANTED) {
            // When the system says an explanation is due, the request is made only after the user
            // accepts the dialog; declining or cancelling clears the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showAlertDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio602828.this,
                                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingType);
                                return;
                            default:
                                pendingType = -1;
                                pendingIndex = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingIndex = -1;
                    }
                });
                return;
            }
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, type);
            return;
        }
        switch (type) {
            case 1:
                setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setAsRingtone(index, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        pendingType = -1;
        pendingIndex = -1;
    }

    /**
     * First step when the app may not write system settings: once the user agrees, the settings
     * screen for this package opens with request code 50, and onActivityResult continues with the
     * storage check.
     */
    private void checkSettingsPermission(int type, int index) {
        pendingType = type;
        pendingIndex = index;
        showAlertDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:net.mivorio.dev528355.app520497"));
                        startActivityForResult(intent, 50);
                        return;
                    default:
                        pendingType = -1;
                        pendingIndex = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingType = -1;
                pendingIndex = -1;
            }
        });
    }

    /**
     * Before API 23 writing settings needs no runtime grant, so the answer there is true.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * Named preferences file for the shuffle and repeat modes, separate from the activity
     * preferences that saveState and restoreScroll use.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences(
                "net.mivorio.dev528355.app520497.AudioActivity", 0);
    }

    /**
     * readRepeatPref returns a value whenever preferences exist, defaulting to OFF, so the stored
     * choice wins; the playlist, service and OFF fallbacks apply only when getPrefs returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = readRepeatPref();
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
     * Same order as getRepeatMode: stored choice first, with SEQUENTIAL as the preference default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = readShufflePref();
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
     * valueOf throws IllegalArgumentException if the stored text is not the name of a RepeatMode
     * constant.
     */
    private Playlist.RepeatMode readRepeatPref() {
        SharedPreferences prefs = getPrefs();
        return (prefs != null) ?
                (Playlist.RepeatMode.valueOf(
                    prefs.getString(
                        "REPEAT_MODE",
                        Playlist.RepeatMode.OFF.name()))) : null;
    }

    private Playlist.ShuffleMode readShufflePref() {
        SharedPreferences prefs = getPrefs();
        return (prefs != null) ?
                (Playlist.ShuffleMode.valueOf(
                    prefs.getString(
                        "PLAYLIST_MODE",
                        Playlist.ShuffleMode.SEQUENTIAL.name()))) : null;
    }

    /**
     * Last step of setting a sound. It checks that external storage is mounted, the index is
     * valid, the item is not a live stream and, for the ringtone type, that the device has phone
     * service, showing the reason on each failure; then it hands item, folder and type to
     * SetRingtoneService.
     */
    private void setAsRingtone(int selectedItemIndex, int type) {
        if (isStorageMounted()) {
            if (playlist != null) {
                AudioItem item = (playlist.isValidIndex(selectedItemIndex)) ?
                        (playlist.getItem(selectedItemIndex)) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                            soundTypeName(type)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("net.mivorio.dev528355.app520497.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("net.mivorio.dev528355.app520497.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("net.mivorio.dev528355.app520497.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                soundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Scrolls to the row saved by saveState, or to the top when none was saved.
     */
    private void restoreScroll() {
        SharedPreferences prefs = getPreferences(0);
        if (prefs != null) {
            int lastVisible = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(lastVisible);
            }
        }
    }

    /**
     * Stores the first fully visible row, 0 when none is fully visible, plus the list's player
     * state and current index in the activity's preferences. Nothing is saved before layoutManager
     * exists.
     */
    private void saveState() {
        if (layoutManager != null) {
            int listPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listPosition == -1) {
                listPosition = 0;
            }

            SharedPreferences prefs = getPreferences(0);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listPosition);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Makes the manager's current playlist one built from an expander carrying only id, modes and
     * name, then asks it to fill that list from the resource arrays and save the result.
     * PLAYLIST_EXPANDED or ERROR comes back to PlaylistManagerReceiver, which ends the refresh
     * progress started here.
     */
    private void requestPlaylistExpand() {
        Intent intent = new Intent(getApplicationContext(), Audio602828_PlaylistManager.class);
        intent.setAction("net.mivorio.dev528355.app520497.Audio602828.PlaylistManager.action.EXPAND");

        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.id = "Audio602828/playlist_11";
        playlistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        playlistExpander.shuffleMode = getShuffleMode();
        playlistExpander.repeatMode = getRepeatMode();
        playlistExpander.name = getClass().getName();

        Audio602828_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
        intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.FILES_RES_ID", R.array.Audio602828_track_files);
        intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio602828_track_titles);
        intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio602828_track_descriptions);
        intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio602828_track_types);
        intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.FILENAME", "Audio602828_playlist.json");
        intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        beginRefresh();
    }

    /**
     * Creates the adapter on first use and later only swaps its playlist, then restores the scroll
     * position and serves a pending auto-play once a list and the service are both present.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this,
                this, this.playlist, R.layout.audio_list_row_audio602828);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreScroll();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean playlistActive = playlist.isSameAs(audioService.getPlaylist());

                // Same rule as in the connection handler: play only when the service is stopped,
                // or paused on another list.
                if (audioService.isStopped() ||
                    (audioService.isPaused() && !playlistActive)) {

                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (pendingAutoPlay) {
                boolean playlistActive = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped() ||
                        (audioService.isPaused() && !playlistActive)) {
                    playTrack(0);
                }
            }
            // pendingAutoPlay is dropped even when the play condition failed, so it fires at most
            // once.
            pendingAutoPlay = false;
        }
    }

    /**
     * statusText is updated even when the view is missing, so later no_track comparisons see the
     * intended title.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (titleView == null) {
            titleView = (TextView)
                findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * The time view is looked up lazily and reused; a missing view makes the call do nothing.
     */
    private void setCurrentTime(String currentTime) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    private void setTotalTime(String totalTime) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }

    private static String getEventName() {
        String contentType = "Audio".toLowerCase();
        return contentType + "_event";
    }

    /**
     * Moves the list to the track, gives the list to the service and starts playback with the
     * track index. The track must be a valid adapter position; an unknown item or an unbound
     * service leaves only the index change. titleView is cleared so the next title update looks
     * the view up again.
     */
    private void playTrack(int track) {
        if (playlist != null) {
            playlist.setCurrentIndex(track);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? (AudioItem) adapter.getItem(track) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setAutoResume(false);

            Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this,
                    audioService.getClass());
            serviceIntent.putExtra("net.mivorio.dev528355.app520497.extra.TRACK_INDEX", track);

            startService(serviceIntent);

            titleView = null;
            // If the service is not bound yet, it is bound with the same play intent and the
            // connection handler redraws the controls; otherwise they are redrawn now.
            if (!serviceBound) {
                bindRequested = true;
                bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateControls();
            }
        }
    }

    /**
     * True only when external storage reports MEDIA_MOUNTED.
     */
    private static boolean isStorageMounted() {
        String state = Environment.getExternalStorageState();
        return (Environment.MEDIA_MOUNTED.equals(state));
    }

    /**
     * Maps a RingtoneManager type to its display string; any other type throws
     * IllegalArgumentException.
     */
    private String soundTypeName(int type) {
        int resourceId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                resourceId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resourceId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resourceId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resourceId);
    }

    /**
     * Assumes phone service when no TelephonyManager is available; otherwise PHONE_TYPE_NONE means
     * no phone service, which hides the ringtone entry and refuses a ringtone request.
     */
    private boolean hasPhoneService() {
        boolean hasService = true;
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (manager != null) {
            hasService = (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        }
        return hasService;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Intent intent;
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setActivityTitle(R.string.Audio602828_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the id set in the inflated layout instead of assigning a new one.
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
        ImageButton prev = (ImageButton) findViewById(R.id.prev);
        if (prev != null) {
            prev.setOnClickListener(this);
        }
        ImageButton next = (ImageButton)findViewById(R.id.next);
        if (next != null) {
            next.setOnClickListener(this);
        }
        ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setOnClickListener(this);
        }
        ImageButton repeat = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setOnClickListener(this);
        }

        boolean someFlag = false;
        // playTrack, onClick and the receivers use recyclerView without checking it, so the layout
        // must contain R.id.recycler.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Restored fields mirror the keys written in onSaveInstanceState; someFlag records that a
        // track info lookup was under way.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrack = savedInstanceState.getParcelable("GettingTrackInfo");
            someFlag = (pendingTrack != null);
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

        intent = getIntent();
        if (intent != null) {
            // AutoPlayTrack defaults to -1, which means no track starts by itself.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        pendingAutoPlay = false;
        // With the manager idle, a list whose resource tracks need no expansion is built directly
        // and shown; otherwise the refresh action is enabled and the saved file is loaded.
        if (!Audio602828_PlaylistManager.isLoading(this)) {
            playlistExpandable =
                Playlist.isExpandable(this, R.array.Audio602828_track_types, R.array.Audio602828_track_files);
            if (!playlistExpandable) {
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.id = "Audio602828/playlist_11";
                Playlist.PlaylistExpander expander =
                    playlistExpander.fromResources(this,
                        R.array.Audio602828_track_files,
                        R.array.Audio602828_track_titles,
                        R.array.Audio602828_track_descriptions,
                        R.array.Audio602828_track_types);

                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.name = getClass().getName();
                playlist = expander.build();

                refreshList();
            } else {
                needRefreshAction = true;
                // Normally a saved list up to 86400000 ms (24 hours) old is accepted; while
                // restoring a shown or pending track info dialog the age passed is 0.
                long expiryMills = (!showingTrackInfo && !someFlag) ?
                    86400000L : 0L;

                loadPlaylist(expiryMills);
            }
        } else {
            // The manager is busy: its current list is reused if present, expandability is
            // computed only on a fresh start because a restored state already carries it, and
            // refresh progress is shown while the manager expands.
            if (savedInstanceState == null) {
                playlistExpandable =
                    Playlist.isExpandable(this,
                        R.array.Audio602828_track_types,
                        R.array.Audio602828_track_files);
                needRefreshAction = playlistExpandable;
            }
            playlist = Audio602828_PlaylistManager.getCurrentPlaylist();
            if (playlist != null) {
                refreshList();
            }
            if (Audio602828_PlaylistManager.isExpanding(this)) {
                beginRefresh();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // 0xffffffff asks applyColors to take its colors from the toolbar theme.
        applyColors(0xffffffff);
    }

    /**
     * 0xffffffff means no explicit color: primaryColor then comes from the toolbar theme and stays
     * unchanged when that theme attribute does not resolve. secondaryColor starts as primaryColor
     * and, with a toolbar theme, becomes that theme's secondary text color for it. Play, pause,
     * prev, next, title and times take primaryColor; shuffle and repeat take secondaryColor.
     */
    private void applyColors(int color) {
        if (color == 0xffffffff) {
            int toolbarTheme =
                ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                primaryColor = color;
            }
        } else {
            primaryColor = color;
        }
        secondaryColor = primaryColor;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme), primaryColor);
        }

        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView title = (TextView) findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(primaryColor);
        }
        TextView time = (TextView) findViewById(R.id.time_current);
        if (time != null) {
            time.setTextColor(primaryColor);
        }
        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(primaryColor);
        }
    }

    /**
     * Adds entries for the long-pressed row, with the group id naming the action and the row
     * position as item id, which onContextItemSelected decodes. Invalid positions get no entries;
     * the ringtone entry also needs phone service.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (showRingtone && hasPhoneService()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (showNotification) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (showAlarm) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (showShare) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Negative positions are ignored; any other position goes to playTrack and is logged as a play
     * event.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getString(R.string.Audio602828_activity_title);
        Analytics.logEvent("Audio", "Play", "Audio602828");
    }

@Override
public final String[] getActivityClasses() {
        String[] classNames = getResources().getStringArray(R.array.activity_000_classes);

        return classNames;
}

@Override
protected final String getActivityType() {
        return "Audio";
}

@Override
protected final String getActivityTitle() {
        return getString(R.string.Audio602828_activity_title);
}

@Override
protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
}

@Override
protected final boolean shouldShowAds() {
        return adPolicy.isAllowed(this, "none");
}

@Override
public final void refreshAds() {
        super.refreshAds();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
}

    /**
     * A controlsColor of 0xffffffff leaves the controls background unchanged; the title and arrows
     * color always goes on to the one-argument applyColors.
     */
    @Override
    protected final void applyColors(int controlsColor, int titleAndArrowsColor) {
        if (controlsColor != 0xffffffff) {
            this.controlsColor = controlsColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.controlsColor);
            }
        }

        applyColors(titleAndArrowsColor);
    }

    /**
     * Request 50 returns from the settings screen: if writing settings is now allowed, a pending
     * request continues with the storage check, otherwise it is dropped. The case falls through,
     * so super.onActivityResult runs for it as well.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        boolean canWriteSettings = true;

        switch (requestCode) {
            case 50:
                canWriteSettings = canWriteSettings();
                if (canWriteSettings) {
                    if (pendingType != -1 && pendingIndex != -1) {
                        checkStoragePermission(pendingType, pendingIndex);
                    }
                } else {
                    pendingType = -1;
                    pendingIndex = -1;
                }
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play starts the list's current index, or 0 without a list, through the service; prev and
     * next go through the service when this list is active and otherwise only move the list's own
     * cursor and redraw the rows. Shuffle toggles SEQUENTIAL and SHUFFLE; repeat steps OFF,
     * ONE_TRACK, ALL_TRACKS, then OFF.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this,
                        audioService.getClass());
                    int track = (playlist != null) ? playlist.getCurrentIndex() : 0;
                    serviceIntent.putExtra("net.mivorio.dev528355.app520497.extra.TRACK_INDEX", track);
                    serviceIntent.putExtra("net.mivorio.dev528355.app520497.extra.PLAYER_TYPE", 0);
                    startService(serviceIntent);
                    getEventName();
                    getString(R.string.Audio602828_activity_title);
                    Analytics.logEvent("Audio", "Play", "Audio602828");
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass());
                    startService(serviceIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(serviceIntent);
                }
            } else if (id == R.id.prev) {
                if (isPlaylistActive()) {
                    Intent serviceIntent = new Intent(audioService.getPreviousAction(), null, this,
                        audioService.getClass());
                    startService(serviceIntent);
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
                if (isPlaylistActive()) {
                    Intent serviceIntent = new Intent(audioService.getNextAction(), null, this,
                        audioService.getClass());
                    startService(serviceIntent);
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
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode mode = getRepeatMode();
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
            }
        }
    }

    /**
     * The item id is the row position and the group id the action; -1 or an unknown group goes to
     * the superclass. Groups 14 and 15 play, 16 pauses, 17 stops, 18 rewinds, 11 and 12 download
     * with or without later play, 19 deletes, 13 cancels a download, 1 to 3 set sounds, 4 shares
     * and 6 opens track info.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        final int position = menuItem.getItemId();

        if (position == -1) {
            return super.onContextItemSelected(menuItem);
        }
        switch (menuItem.getGroupId()) {
        case 14:
        case 15:
            playTrack(position);
            getEventName();
            getString(R.string.Audio602828_activity_title);
            Analytics.logEvent("Audio", "Play", "Audio602828");
            break;
        case 16:
            if (audioService != null && playlist != null) {
                // Pause and stop act only on the row the service is currently playing from this
                // list; other rows are ignored.
                boolean playlistActive = (playlist.isSameAs(audioService.getPlaylist()) &&
                    playlist.isCurrentIndex(position));
                if (playlistActive) {
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);

                    Intent intent = new Intent(audioService.getPauseAction(), null, this,
                        audioService.getClass());

                    startService(intent);
                }
            }
            break;
        case 17:
            if (audioService != null && playlist != null) {
                boolean playlistActive = (playlist.isSameAs(audioService.getPlaylist()) &&
                    playlist.isCurrentIndex(position));
                if (playlistActive) {
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                    Intent intent = new Intent(audioService.getStopAction(), null, this,
                        audioService.getClass());
                    startService(intent);
                }
            }
            break;
        case 18:
            // Rewinding the playing row seeks the service to 0 and also clears its saved cache
            // position; any other row only has its saved position reset, which needs the cache
            // service.
            if (audioService != null && playlist != null) {
                boolean dataChanged = false;
                boolean playlistActive = (playlist.isSameAs(audioService.getPlaylist()) &&
                    playlist.isCurrentIndex(position));
                if (playlistActive) {
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                    audioService.seekTo(0);
                    dataChanged = true;
                    if (cacheService != null) {
                        cacheService.setPosition(playlist.getUri(position), 0);
                    }
                } else if (cacheService != null) {
                    cacheService.setPosition(playlist.getUri(position), 0);
                    dataChanged = true;
                }
                if (dataChanged) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
            break;
        // Builds the play intent ahead of time and wraps it in a PendingIntent that the download
        // later fires. It carries the playlist id, the manager's action prefix and a PendingIntent
        // for loading the saved list; each PendingIntent gets a fresh request code from
        // RequestCodes.next().
        case 11:
            if (playlist != null) {
                AudioItem item = playlist.getItem(position);
                if (item != null && item.isCacheable()) {
                    if (!item.type.isLiveStream()) {
                        int code = RequestCodes.next();
                        Playlist p = playlist;
                        String uri = item.uri;
                        String title = item.title;
                        Intent serviceIntent = new Intent(
                                "net.mivorio.dev528355.app520497.audio.action.PLAY",
                                null, this, AudioService.class);
                        serviceIntent.putExtra("net.mivorio.dev528355.app520497.extra.TRACK_INDEX",
                            position);
                        serviceIntent.putExtra("net.mivorio.dev528355.app520497.extra.PLAYER_TYPE",
                                0);
                        if (p != null) {
                            serviceIntent.putExtra("net.mivorio.dev528355.app520497.extra.PLAYLIST_ID",
                                    p.id);
                        }
                        serviceIntent.putExtra("net.mivorio.dev528355.app520497.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio602828_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            serviceIntent.putExtra("net.mivorio.dev528355.app520497.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio602828_PlaylistManager
                                .createLoadIntent(this,
                                        "Audio602828_playlist.json");
                        serviceIntent.putExtra("net.mivorio.dev528355.app520497.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent playIntent = PendingIntent.getService(this, code, serviceIntent, 0);
                        if (playIntent != null) {
                            // With the cache service bound it is called directly; otherwise a
                            // DOWNLOAD intent with AUTOPLAY true and the play PendingIntent starts
                            // the service.
                            if (cacheService != null) {
                                cacheService.startDownload(uri, false, true, playIntent);
                            } else {
                                serviceIntent = new Intent("net.mivorio.dev528355.app520497.AudioCache.action.DOWNLOAD",
                                        null, this.getApplicationContext(),
                                        AudioCacheService.class);
                                serviceIntent.putExtra("net.mivorio.dev528355.app520497.extra.FROM_URI", uri);
                                serviceIntent.putExtra("net.mivorio.dev528355.app520497.extra.AUTOPLAY", true);
                                serviceIntent.putExtra("net.mivorio.dev528355.app520497.extra.AUTOPLAY_INTENT", playIntent);
                                startService(serviceIntent);
                            }
                            getEventName();
                            getString(R.string.Audio602828_activity_title);
                            Analytics.logEvent("Audio", "Play", "Audio602828");
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
            break;
        case 12:
            if (playlist != null) {
                AudioItem item = playlist.getItem(position);
                if (item != null && item.isCacheable()) {
                    if (!item.type.isLiveStream()) {
                        // Same split between a bound cache service and a DOWNLOAD intent, but with
                        // AUTOPLAY false and no play intent.
                        if (cacheService == null) {
                            Intent serviceIntent = new Intent("net.mivorio.dev528355.app520497.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(),
                                    AudioCacheService.class);

                            serviceIntent.putExtra("net.mivorio.dev528355.app520497.extra.FROM_URI", item.uri);
                            serviceIntent.putExtra("net.mivorio.dev528355.app520497.extra.AUTOPLAY", false);
                            startService(serviceIntent);
                        } else {
                            cacheService.download(item.uri);
                        }
                    }
                }
            }
            break;
        case 19:
            if (playlist != null) {
                AudioItem item = playlist.getItem(position);
                if (item != null) {
                    if (cacheService == null) {
                        Intent serviceIntent = new Intent("net.mivorio.dev528355.app520497.AudioCache.action.DELETE",
                                null, getApplicationContext(),
                                AudioCacheService.class);
                        serviceIntent.putExtra("net.mivorio.dev528355.app520497.extra.FROM_URI", item.uri);
                        startService(serviceIntent);
                    } else {
                        cacheService.delete(item.uri);
                    }
                }
            }
            break;
        case 13:
            if (playlist != null && cacheService != null) {
                AudioItem item = playlist.getItem(position);
                if (item != null) {
                    cacheService.cancelDownload(item.uri);
                }
            }
            break;
        // A sound request goes through the settings step first when the app cannot write settings,
        // otherwise straight to the storage permission check.
        case 1:
            if (showRingtone) {
                if (canWriteSettings()) {
                    checkStoragePermission(1, position);
                } else {
                    checkSettingsPermission(1, position);
                }
            }
            break;
        case 2:
            if (showNotification) {
                if (canWriteSettings()) {
                    checkStoragePermission(2, position);
                } else {
                    checkSettingsPermission(2, position);
                }
            }
            break;
        case 3:
            if (showAlarm) {
                if (canWriteSettings()) {
                    checkStoragePermission(3, position);
                } else {
                    checkSettingsPermission(3, position);
                }
            }
            break;
        // Shares a text/plain description of the row; the TrackLabels text is used when
        // describeItem gives an empty string.
        case 4:
            if (showShare) {
                Intent shareIntent = null;
                if (playlist != null) {
                    String description = "";
                    AudioItem item = playlist.getItem(position);
                    if (item != null) {
                        description = describeItem(item);

                        if (description.length() == 0) {
                            description = getString(R.string.listening_to,
                                TrackLabels.getLabel(this, trackIndex));
                        }

                        shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra(Intent.EXTRA_TEXT, description);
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
        // Starts the track info flow: showDialog(3) builds the progress dialog, and
        // onPrepareDialog(3) reads pendingTrack to start the matching lookup.
        case 6:
            if (playlist != null) {
                AudioItem item = playlist.getItem(position);
                if (item != null) {
                    pendingTrack = item;
                    showDialog(3);
                }
            }
            break;

        default:
            return super.onContextItemSelected(menuItem);
        }
        return true;
    }

    /**
     * Dialog 2 holds the details view, inflated on each creation and kept in trackInfoView for
     * onPrepareDialog. Dialog 3 is an indeterminate progress dialog whose cancel stops the lookup
     * and removes it, so the next request builds it afresh.
     */
    @Override
    protected Dialog onCreateDialog(int dialogId) {
        Dialog dialog = null;
        switch (dialogId) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(
                    R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.audio_context_menu_track_info)
                    .setView(this.trackInfoView)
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
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrack = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            default:
                dialog = super.onCreateDialog(dialogId);
                break;
        }

        return dialog;
    }

    /**
     * Keeps the share item as an always-shown action or removes it, and keeps the refresh item
     * only when needRefreshAction is set, starting its progress now if a refresh began before the
     * menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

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
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                beginRefresh();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.createOptionsMenu(menuInflater, menu);
    }

    /**
     * Cancels a running lookup and stops blinking so no callback or tick outlives the activity;
     * audioService is dropped as well.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrack = null;
        audioService = null;

        if (blinkTimer != null) blinkTimer.stop();
        super.onDestroy();
    }

    /**
     * Share prefers the service's now-playing text and current uri when the service is prepared,
     * otherwise describes the list's current item, and falls back to the TrackLabels text when
     * both give nothing.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG)
                .show();
            handled = true;
            break;
        case R.id.share:
        {
            String message = "";
            if (audioService != null && audioService.isPrepared()) {
                String track = audioService.getNowPlayingText();
                if (track != null && track.length() > 0 &&
                    !track.equals(getString(R.string.no_track))) {
                    message = getString(R.string.listening_to, track);
                }

                AudioItem current = audioService.getCurrentItem();
                if (current != null && current.hasUrl()) {
                    if (message.length() > 0) {
                        message += " ";
                    }
                    message += current.uri;
                }
            } else {
                if (playlist != null && playlist.getCurrentIndex() != -1) {
                    message = describeItem(playlist.getCurrentItem());
                }
            }

            if (message.length() == 0) {
                message = getString(R.string.listening_to,
                    TrackLabels.getLabel(this, trackIndex));
            }

            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, message);
            startActivity(shareIntent);

            handled = true;
            break;
        }
        case R.id.refresh:
        {
            // The scroll position is saved first so the expanded list reopens at the same row
            // through refreshList and restoreScroll.
            saveState();
            requestPlaylistExpand();
            getEventName();
            getString(R.string.Audio602828_activity_title);
            Analytics.logEvent("Audio", "Refresh", "Audio602828");
            handled = true;
            break;
        }
        // Repeat choices count as handled only with a loaded list; shuffle choices are applied
        // even without one but stay unhandled, so the superclass also receives them.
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
        case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;
        case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;
        case R.id.stop:
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass());
                startService(intent);
            }
            handled = true;
            break;
        }

        if (!handled) {
            return super.onOptionsItemSelected(item);
        }

        return true;
    }

    @Override
    public void onPause() {
        super.onPause();

        // Saving here keeps the list position and player state even when the activity is not
        // resumed again.
        saveState();

        retainingInstance = false;
    }

    /**
     * Runs on each showDialog. For dialog 2 it copies the detail fields into the view, showing a
     * section's heading, line and text only when its field is non-empty. For dialog 3 it starts
     * the lookup for pendingTrack, choosing a stream, asset or remote task by the item's type.
     */
    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);
        if (dialogId == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    String title = trackInfoTitle;
                    // An empty or missing title shows the track_has_no_title string instead.
                    if (title == null || title.length() == 0) {
                        title = getString(R.string.track_has_no_title);
                    }
                    titleText.setText(title);
                }
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View separator = trackInfoView.findViewById(R.id.artist_line);
                TextView text = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (separator != null) {
                        separator.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (separator != null) {
                        separator.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.album_heading);
                separator = trackInfoView.findViewById(R.id.album_line);
                text = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (separator != null) {
                        separator.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (separator != null) {
                        separator.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.year_heading);
                separator = trackInfoView.findViewById(R.id.year_line);
                text = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (separator != null) {
                        separator.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoYear);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (separator != null) {
                        separator.setVisibility(View.GONE);
                    }
                    if (text != null) {

                        text.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                separator = trackInfoView.findViewById(R.id.shoutcast_line);
                text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (separator != null) {
                        separator.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (separator != null) {
                        separator.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.description_heading);
                separator = trackInfoView.findViewById(R.id.description_line);
                text = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (separator != null) {
                        separator.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoDescription);
                        text.setVisibility(View.VISIBLE);
                        final ScrollView scroll = (ScrollView)
                                trackInfoView.findViewById(R.id.scrollview);
                        if (scroll != null) {
                            // The scroll is posted so it runs after the new description text has
                            // been laid out.
                            scroll.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scroll.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (separator != null) {
                        separator.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
            }
        } else if (dialogId == 3) {
            final AudioItem item = pendingTrack;
            if (item != null) {
                pendingTrack = item;
                final StreamInfoTask.Listener listener = new StreamInfoTask.Listener() {
                    public final void onStreamInfoLoaded(LoadResult result) {
                        showTrackInfo(item, result);
                    }
                    public final void onLoadCanceled() {
                        trackInfoTask = null;
                        pendingTrack = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    removeDialog(3);
                                }
                            });
                        }
                    }
                };
                // Live streams whose uri equals lastBadHtml skip the network and show the details
                // with an empty result.
                if (item.type.isLiveStream()) {
                    boolean isNew = isNewHtml(item.uri);
                    if (isNew) {
                        pendingTrack = item;
                        StreamInfoTask streamInfoTask = new StreamInfoTask(listener);
                        trackInfoTask = streamInfoTask;
                        streamInfoTask.execute(item.uri);
                    } else {
                        showTrackInfo(item, LoadResult.empty());
                    }
                } else {
                    if (item.isAsset()) {
                        AssetFileDescriptor fd = null;
                        AssetInfoTask assetInfoTask = new AssetInfoTask(new Audio602828_TrackInfoLoadedListener(this, item));
                        trackInfoTask = assetInfoTask;
                        try {
                            String file = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // Example: folder audio and uri a.mp3 open audio/a.mp3; a null or
                            // empty folder opens a.mp3 at the asset root.
                            final String path = (folder != null && !"".equals(folder)) ? (folder + "/" + file) : file;
                            fd = getAssets().openFd(path);
                            assetInfoTask.execute(fd);
                        } catch (IOException e) {
                            // A missing asset clears the lookup, closes the progress dialog and
                            // shows a toast naming the uri.
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrack = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(3);
                                        String message = item.uri + " " + getString(R.string.track_file_does_not_exist);
                                        Toast.makeText(Audio602828.this, message, Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        }
                    } else {
                        RemoteInfoTask remoteInfoTask = new RemoteInfoTask(new Audio602828_TrackInfoLoadedListener(this, item));
                        trackInfoTask = remoteInfoTask;
                        remoteInfoTask.execute(item.uri);
                    }
                }
            } else if (handler != null) {
                // Without a pending item the progress dialog closes with a failure toast.
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(3);
                        Toast.makeText(Audio602828.this, R.string.failed_to_get_track_info, Toast.LENGTH_LONG).show();
                    }
                });
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entries that match the current shuffle and repeat modes; any repeat
        // mode other than ONE_TRACK and ALL_TRACKS checks the off entry.
        MenuItem shuffleService = menu.findItem(R.id.shuffle_mode);
        if (shuffleService != null) {
            SubMenu shuffleMenu = shuffleService.getSubMenu();
            if (shuffleMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int shuffleId = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem menuItem = shuffleMenu.findItem(shuffleId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        MenuItem repeatService = menu.findItem(R.id.repeat_mode);
        if (repeatService != null) {
            SubMenu repeatMenu = repeatService.getSubMenu();
            if (repeatMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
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
                MenuItem menuItem = repeatMenu.findItem(repeatId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1, 2 and 3 are the sound types from checkStoragePermission; the sound is
        // set only when the first result is granted, and the pending request is cleared for every
        // code.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingType = -1;
        pendingIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // For expandable lists the screen follows the manager's last status: EXPANDED expands
        // again, SAVED reloads the file with the 24-hour limit, and other statuses do nothing.
        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Audio602828_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                requestPlaylistExpand();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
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
        // Marks that the instance is being retained across a configuration change; onPause clears
        // the mark.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Saves the dialog, refresh and title state that onCreate reads back; the details scroll
        // offset is taken from the live view only while dialog 2 is shown.
        super.onSaveInstanceState(savedInstanceState);
        if (pendingTrack != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrack);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);

        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View v = trackInfoView.findViewById(R.id.scrollview);
            if (v != null) {
                trackInfoScrollY = v.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        // Binds the audio service, unless a bind is already under way, with a START intent and
        // player type 0, binds the cache service, registers the three local receivers and redraws
        // the controls; onStop undoes each of these steps.
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent(
                    "net.mivorio.dev528355.app520497.audio.action.START", null,
                    this, AudioService.class);
            intent.putExtra("net.mivorio.dev528355.app520497.extra.PLAYER_TYPE",
                    0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
            cacheBound = true;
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
            IntentFilter ringtoneFilter = new IntentFilter(
                "net.mivorio.dev528355.app520497.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("net.mivorio.dev528355.app520497.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter(
                "net.mivorio.dev528355.app520497.Audio602828.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("net.mivorio.dev528355.app520497.Audio602828.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("net.mivorio.dev528355.app520497.Audio602828.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("net.mivorio.dev528355.app520497.Audio602828.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("net.mivorio.dev528355.app520497.Audio602828.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, playlistFilter);
            }
        }

        updateControls();
    }

    @Override
    public void onStop() {
        // Saves an expandable list unless the manager is already saving, cancels the cache sync,
        // unbinds both services, unregisters the receivers and drops cached views, since onStart
        // looks them up and binds again.
        super.onStop();

        if (playlistExpandable) {
            if (!Audio602828_PlaylistManager.isSaving(this)) {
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

        titleView = null;
        seekBar = null;

        endRefresh();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * True for a non-null uri that differs from lastBadHtml.
     */
    private boolean isNewHtml(String html) {
        return (html != null && !html.equals(lastBadHtml));
    }

    /**
     * Applies service broadcasts to the controls only while the service holds this screen's list;
     * the STATE extra must name a PlaybackState constant, since valueOf throws otherwise.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            AudioService.PlaybackState state;
            int playerType;

            if (!isPlaylistActive()) {
                return;
            }

            if ("net.mivorio.dev528355.app520497.broadcast.STATE_CHANGED".equals(action)) {
                String stateString =
                        intent.getStringExtra("net.mivorio.dev528355.app520497.extra.STATE");
                playerType =
                    intent.getIntExtra("net.mivorio.dev528355.app520497.extra.PLAYER_TYPE", 0);
                state =
                    AudioService.PlaybackState.valueOf(stateString);
                switch (state) {
                case Playing:
                    // updateControls also restarts the one-second progress loop for the new
                    // playback.
                    updateControls();
                    updatePlayButtons(true);
                    stopBlink();
                    break;
                case Preparing:
                    if (audioService != null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    updatePlayButtons(true);
                    stopBlink();
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTime("0:00");
                    break;
                case Stopped:
                    // A stopped service resets seek bar and time, shows play, stops blinking and
                    // blanks the title unless the no_track placeholder is shown.
                    if (seekBar == null) {
                        seekBar = (SeekBar) findViewById(R.id.seekbar);
                    }
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTime("0:00");

                    updatePlayButtons(false);
                    stopBlink();

                    if (statusText != null &&
                        !statusText.equals(getString(R.string.no_track))) {

                        setTrackTitle("");
                    }
                    break;
                case Paused:
                    // Paused shows the play button and starts the blinking time label.
                    updatePlayButtons(false);
                    if (blinkTimer != null) {
                        blinkTimer.start();
                    }
                    break;
                default:
                    break;
                }

                // Rows are redrawn after every state change.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("net.mivorio.dev528355.app520497.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra(
                        "net.mivorio.dev528355.app520497.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
            } else if ("net.mivorio.dev528355.app520497.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra(
                    "net.mivorio.dev528355.app520497.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track; real text is blanked while the service is stopped and
                // a title other than no_track is shown, matching the Stopped handling.
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                } else {
                    if (audioService != null &&
                        audioService.getState() == AudioService.PlaybackState.Stopped &&
                        statusText != null &&
                        !statusText.equals(getString(R.string.no_track))) {

                        nowPlaying = "";
                    }
                }
                setTrackTitle(nowPlaying);
            } else if ("net.mivorio.dev528355.app520497.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("net.mivorio.dev528355.app520497.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra(
                    "net.mivorio.dev528355.app520497.extra.ERROR_MESSAGE");
                // A service error message replaces the title until the next title update.
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }
}
