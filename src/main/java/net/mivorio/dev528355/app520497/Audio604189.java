/*
 * Shows a playlist of audio tracks in a RecyclerView with a play, pause, seek and time bar, and
 * passes the actual playback to a bound AudioService and the caching to a bound AudioCacheService.
 * Loading, expanding and saving the playlist go to Audio604189_PlaylistManager as started-service
 * intents, and the results come back as local broadcasts. onStart binds both services and
 * registers three local receivers, and onStop saves the playlist, unbinds and unregisters them
 * again. The activity's playlist and the service's playlist are kept in step through `matches`,
 * and isPlaylistActive decides whether service broadcasts and controls touch this screen at all.
 * Shuffle and repeat modes persist in a shared preferences file and are reapplied to every
 * playlist that is built, loaded or expanded.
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
 * Implements the adapter's two listener interfaces, so row taps arrive in onItemClick and long
 * presses in onCreateItemContextMenu, both with the row position. The button bar uses this same
 * object as its click listener, so onClick tells the buttons apart by view id.
 */
public class Audio604189 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {

    private static boolean initialized = true;
    /**
     * Static, so every instance of this activity shares one policy object; shouldShowAds asks it
     * with the key "none".
     */
    private static MivorioActivity.AdPolicy accessChecker = new MivorioActivity.AdPolicy();
    /**
     * Holds the last toolbar color given to applyColors. It changes only when that color is not
     * -1, and it is painted onto the music controls bar.
     */
    private int musicControlsColor;
    /**
     * Mirrors the text most recently passed to setTrackTitle, even when the title view could not
     * be found. Several paths compare it with the no_track string to decide whether a real title
     * is showing. It is saved and restored under "StatusText".
     */
    private String statusText;
    /**
     * Taken from the binder in onServiceConnected and set to null in onDestroy. Nearly every
     * method null-checks it, because it stays null until the first connection arrives.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set to true in onStart right after bindService and before the connection callback runs, so
     * it means "bind requested" as well as "connected". onStop relies on it to decide whether to
     * unbind.
     */
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * A fresh task starts each time the cache service connects, and onStop cancels it before
     * unbinding that service.
     */
    private CacheSyncTask cacheTask;
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track info dialog's scroll view. onSaveInstanceState captures
     * it, new info resets it to 0, and onPrepareDialog scrolls back to it.
     */
    int trackInfoScrollY;
    /**
     * The five strings from trackInfoTitle to trackInfoDescription fill the track info dialog (id
     * 2). A null or empty string hides that section's heading, divider and text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being looked up while the progress dialog (id 3) is showing. It is
     * parcelled into the saved state so the lookup can restart after recreation, and cleared when
     * the lookup ends or is cancelled.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The lookup currently running for pendingTrackInfoItem. Cancelling the progress dialog or
     * destroying the activity cancels it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Compared by isNewStatus with a live stream's URI; when they are equal, the stream lookup is
     * skipped and empty info is shown. It is volatile, so writes from any thread are visible, and
     * it is saved under the key "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * True when the track resources must be expanded by the playlist manager, not built inline. It
     * selects the load, save, restart and refresh paths, and it survives recreation.
     */
    private boolean playlistExpandable;
    /**
     * A request to start track 0 once both a playlist and a service exist. onServiceConnected and
     * refreshPlaylistView each consume it.
     */
    private boolean autoPlayPending;
    private boolean retainingConfig;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh menu item. It is null before the options menu is built and when the refresh
     * entry has been removed.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a request to show the refresh progress action made before the menu existed.
     * onCreateOptionsMenu honours it, and it is saved as "StartProgressWhenActionReady".
     */
    private boolean refreshSpinning;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is set when the playlist is
     * expandable.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is meant to be visible. The dialog's OK and cancel handlers
     * clear it, and onPrepareDialog fills the dialog only while it is set.
     */
    boolean showingTrackInfo;
    /**
     * This screen's playlist. When the service connects with a matching playlist, the field is
     * swapped for the service's own object, and it is replaced again by each playlist the manager
     * loads or expands.
     */
    private Playlist playlist;
    private PendingTask pendingCallback;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Index handed to TrackLabels.getLabel when the share text would otherwise be empty; it starts
     * at -1.
     */
    int currentIndex = -1;
    /**
     * pendingPermissionType and pendingTrackIndex carry the chosen action (1 ringtone, 2
     * notification, 3 alarm) and the row through the asynchronous permission dialogs. -1 means
     * nothing is pending, and the type also serves as the permission request code.
     */
    private int pendingPermissionType = -1;
    private int pendingTrackIndex = -1;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Created once and then reused, so repeated shuffle or repeat toggles replace the visible text
     * instead of queueing more toasts.
     */
    private Toast statusToast = null;
    /**
     * applyThemeColors overwrites primaryColor and secondaryColor during onCreate. The primary
     * color marks active controls and the secondary color marks inactive shuffle and repeat
     * states.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * serviceBound is true between onServiceConnected and onServiceDisconnected or onStop.
     * serviceBinding covers the gap between bindService and the callback, so onStart and
     * playTrackAt do not bind twice.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * These show flags gate the context menu actions and the share action in the options menu.
     * Each starts as true.
     */
    private boolean showRingtoneAction = true;
    private boolean showNotificationAction = true;
    private boolean showAlarmAction = true;
    private boolean showShareAction = true;
    private boolean showShareMenu = true;
    /**
     * Current phase of the blink: each tick applies it to the time view and then flips it.
     */
    private boolean currentTimeVisible = false;
    /**
     * Created with the activity on the main thread, so the runnables posted to it from the dialog
     * and lookup paths touch views on that thread.
     */
    private final Handler uiHandler = new Handler();
    /**
     * Display rotation read once in onCreate.
     */
    private int displayRotation = -1;
    /**
     * Track index from the launch intent's "AutoPlayTrack" extra, read only on a fresh start. -1
     * means none, and it is reset to -1 after its first use.
     */
    private int autoPlayTrack = -1;
    /**
     * Connection for the playback service: on connect it decides which playlist object both sides
     * share and whether to start auto-play.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder must be a ServiceBinder whose serviceRef holds the AudioService; any
            // other binder type fails this cast.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            // Runs before the playlist merge, so the seek bar and buttons first show whatever the
            // service already has.
            updatePlaybackUi();
            // Blink the elapsed time while our track is paused
            if (audioService != null && isPlaylistActive()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            // When the service already holds a non-empty playlist that matches ours, its object is
            // adopted, so current index and player state are shared. A non-empty service playlist
            // that does not match is left alone, and this screen then shows as inactive.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.matches(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter rvAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (rvAdapter != null) {
                            rvAdapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // Hook up the service's playlist
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                }

                // Auto-play starts only if the service is stopped, or paused on a different
                // playlist; a playing service is not interrupted. Example: launching with
                // AutoPlayTrack=3 while the service plays another list leaves it playing, and the
                // request is still cleared to -1.
                if (autoPlayTrack >= 0) {
                    boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                        playTrackAt(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }

            // Runs at the end, after the playlist merge, so the shuffle and repeat icons reflect
            // the modes now in effect.
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService still points at the old service until
            // onDestroy.
            serviceBound = false;
        }
    };
    /**
     * Connection for the cache service. Each connect names the cache files and starts a sync pass
     * over the playlist.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheServiceBound = true;
            // Tell the service what our audio cache filenames are
            audioCacheService.setSharedCacheFile("audio_cache.dat");
            audioCacheService.setActivityCacheFile("Audio604189_cache.dat");
            // The task reads the playlist, both services and isCachedFileAvailable through this
            // activity reference, so it must be set before execute.
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Audio604189.this;
            cacheTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            // The pending callback is dropped together with the cache connection.
            pendingCallback = null;
        }
    };
    /**
     * Toggles the elapsed time view between visible and invisible on each tick. It runs between
     * startBlinking and stopBlinking, which is while our track is paused.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(currentTimeVisible ? View.VISIBLE : View.INVISIBLE);
                currentTimeVisible = !currentTimeVisible;
            }
        }
    });
    /**
     * Reads the service position into the seek bar and time text, then posts itself again after
     * 1000 ms, but only while the service reports playing. The loop therefore stops by itself on
     * pause or stop, and updatePlaybackUi or a Playing broadcast restarts it. A position of -1
     * means the position is unknown, and the text then shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Collapses the refresh action view and drops any deferred request. It is called when
     * expansion finishes or fails, and on stop.
     */
    private void stopRefreshSpinner() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshSpinning = false;
    }

    /**
     * Expands the refresh item's action view as a busy indicator; refreshSpinning records the
     * request when there is no menu item yet.
     */
    private void startRefreshSpinner() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            refreshSpinning = false;
        } else {
            // Start it once the menu item exists
            refreshSpinning = true;
        }
    }

    /**
     * Builds "title (album, artist, year)", leaving out empty parts, and then appends " " and the
     * URI when the item has a URL. Example: title "Song", no album, artist "Band", year "1999"
     * gives "Song (Band, 1999)". With no title, only the URI is used. The result always goes
     * through the listening_to format, so a null item still returns that format with an empty
     * argument.
     */
    private String buildNowPlayingText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                boolean hasAlbum = false;
                boolean hasArtist = false;
                boolean hasYear = false;
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                if (album != null && album.length() > 0) {
                    hasAlbum = true;
                }
                if (artist != null && artist.length() > 0) {
                    hasArtist = true;
                }
                if (year != null && year.length() > 0) {
                    hasYear = true;
                }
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
                    } else {
                        if (hasArtist) {
                            title += artist;
                            if (hasYear) {
                                title += ", " + year;
                            }
                        } else {
                            if (hasYear) {
                                title += year;
                            }
                        }
                    }
                    title += ")";
                }
                if (item.hasUrl()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
                text = title;
            } else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    text = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Looks the view up lazily and caches it; if the layout has no time_current view, the call
     * does nothing.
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
     * The intent carries only the file name; the playlist object itself reaches the manager
     * through the static setCurrentPlaylist call made before startService.
     */
    private void savePlaylist() {
        Intent msg = new Intent("net.mivorio.dev528355.app520497.Audio604189.PlaylistManager.action.SAVE", null,
                this, Audio604189_PlaylistManager.class);
        msg.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.FILENAME", "Audio604189_playlist.json");
        Audio604189_PlaylistManager.setCurrentPlaylist(playlist);
        startService(msg);
    }

    /**
     * The manager receives the file name and a maximum age in milliseconds. onCreate passes 0
     * while track info is involved and 86400000 (24 hours) otherwise, and onRestart passes
     * 86400000. The outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent msg = new Intent("net.mivorio.dev528355.app520497.Audio604189.PlaylistManager.action.LOAD", null,
                this, Audio604189_PlaylistManager.class);
        msg.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.FILENAME", "Audio604189_playlist.json");
        msg.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(msg);
    }

    /**
     * Both buttons share one listener, which tells them apart by the button id. The separate
     * cancel listener covers back presses and outside taps, so callers can clear their pending
     * state in every way the dialog is dismissed.
     */
    private void showConfirmDialog(String msg, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(msg)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the four resource arrays and save the
     * result. It is seeded with an expander-built playlist that carries the fixed id and the
     * current shuffle and repeat modes. The result arrives as PLAYLIST_EXPANDED or ERROR, and
     * either one stops the refresh spinner started here.
     */
    private void expandPlaylist() {
        Intent msg = new Intent("net.mivorio.dev528355.app520497.Audio604189.PlaylistManager.action.EXPAND", null,
                this.getApplicationContext(), Audio604189_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio604189/playlist_96";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        Audio604189_PlaylistManager.setCurrentPlaylist(expander.build());
        msg.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio604189_track_files);
        msg.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio604189_track_titles);
        msg.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio604189_track_descriptions);
        msg.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio604189_track_types);
        msg.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.FILENAME", "Audio604189_playlist.json");
        msg.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(msg);
        startRefreshSpinner();
    }

    /**
     * Creates the adapter on the first call and afterwards only swaps in the playlist, then
     * restores the saved scroll row. It repeats the auto-play check from onServiceConnected, so
     * whichever of playlist-ready and service-connected happens second starts the requested track.
     * It returns early when either one is still missing.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio604189));
        } else {
            PlaylistAdapter rvAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (rvAdapter != null) {
                rvAdapter.setPlaylist(playlist);
            }
        }
        // Runs before the early return, so the list scrolls to the saved row even when the service
        // is not connected yet.
        restoreListPosition();
        if (playlist == null || audioService == null) {
            return;
        }
        if (autoPlayTrack >= 0) {
            boolean samePlaylist = playlist.matches(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                playTrackAt(autoPlayTrack);
            }
            autoPlayTrack = -1;
        } else {
            // With no explicit track, playback starts at track 0 only if autoPlayPending was set;
            // otherwise nothing else happens.
            if (!autoPlayPending) {
                return;
            }
            boolean samePlaylist = playlist.matches(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                playTrackAt(0);
            }
        }
        autoPlayPending = false;
    }

    /**
     * Looks up the seek bar again on every call, because onStop clears the field. When the service
     * plays our playlist, this sets max, progress and both time labels, starts the progress loop
     * if playing, and installs the drag listener. Otherwise the controls go back to idle and the
     * list is redrawn. If the layout has no seek bar, nothing at all is updated, including the
     * play and pause buttons.
     */
    private void updatePlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlaylistActive()) {
                seekBar.setEnabled(true);
                String timeText;
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is copied from the service only when none has been set yet or the
                    // no_track placeholder is showing, so a title set by a broadcast is not
                    // overwritten.
                    if (trackTitleView == null || statusText == null
                            || statusText.equals(getString(R.string.no_track))) {
                        // Sync the now playing text with the audio service's now playing text.
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        timeText = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        timeText = "0:00";
                    }
                    setCurrentTimeText(timeText);
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        timeText = TimeFormatter.format(duration);
                    } else {
                        timeText = "0:00";
                    }
                    setTotalTimeText(timeText);
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // Reinstalled on every call. A drag seeks only while our playlist is still the
                // service's playlist, but the time label follows the thumb in any case; changes
                // made by code, with fromUser false, are ignored.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlaylistActive()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // Not a part of our playlist
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                // Redraws the rows so no row keeps showing a playing or paused state for a track
                // that is no longer ours.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Forces the time view back to visible after stopping, so it is never left hidden in the
     * middle of a blink.
     */
    private void stopBlinking() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * Fills the dialog fields from the lookup result. LoadResult.empty() is compared by reference,
     * so only that shared instance counts as "no result". Example: a song title "Live set" gives
     * the item title, two line separators and then "Live set"; the statistics block lists online
     * or offline, current and unique listeners, peak, maximum and bitrate, one per line. Artist,
     * album and year are always cleared, so those sections stay hidden.
     */
    private void setTrackInfo(AudioItem item, LoadResult info) {
        String shoutcast;
        if (info != null && info != LoadResult.empty()) {
            String separator = System.getProperty("line.separator");
            trackInfoTitle = info.getSongTitle().length() > 0
                    ? item.title + separator + separator + info.getSongTitle() : item.title;
            shoutcast = getString(info.online != 0 ? R.string.metadata_status_online
                    : R.string.metadata_status_offline);
            shoutcast += separator;
            shoutcast += getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
            shoutcast += separator;
            shoutcast += getString(R.string.metadata_peak_listeners, info.peakListeners);
            shoutcast += separator;
            shoutcast += getString(R.string.metadata_max_listeners, info.maxListeners);
            shoutcast += separator;
            shoutcast += getString(R.string.metadata_bitrate, info.bitrate);
        } else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /** The lookup is over: no task runs and no item waits for its info. */
    void clearTrackInfoTask() {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
    }

    /** A new track opens scrolled to the top. */
    void resetTrackInfoScroll() {
        trackInfoScrollY = 0;
    }

    /** The info dialog is built afresh for the new values. */
    void discardTrackInfoDialog() {
        removeDialog(2);
    }

    /**
     * Clears the lookup state at once, then posts the dialog work to uiHandler so it runs on the
     * main thread whatever thread calls this. The progress dialog (3) is removed before the info
     * dialog (2) is shown, and the scroll offset starts at the top.
     */
    void showTrackInfo(final AudioItem item, final LoadResult info) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    setTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewStatus(item.uri);
                }
            });
        }
    }

    /**
     * Applies the mode to both our playlist and the service's playlist. The service's playlist is
     * shuffled only if its order differs from ours after ours was shuffled, so when both fields
     * refer to the same object it is not shuffled a second time. The mode is stored under
     * PLAYLIST_MODE with a synchronous commit. The options menu passes a null notification, so no
     * toast appears from there.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String notification) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean needsShuffle = (playlist != null) ? !servicePlaylist.hasSameOrder(playlist) : true;
                if (needsShuffle) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (notification != null && notification.length() > 0) {
            showStatusToast(notification);
        }
    }

    /**
     * "Active" means the service exists and its playlist matches ours; controls and service
     * broadcasts act on this screen only in that case.
     */
    private boolean isPlaylistActive() {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    /**
     * From API 23 writing system settings needs a runtime grant that Settings.System.canWrite
     * reports; on earlier versions the manifest permission is enough, so this returns true.
     */
    private boolean canWriteSettings() {
        boolean canWrite;
        if (Build.VERSION.SDK_INT >= 23) {
            canWrite = Settings.System.canWrite(this);
        } else {
            canWrite = true;
        }
        return canWrite;
    }

    /**
     * Exactly one of play or pause is visible. Pause appears only when the service is playing and
     * the playlist is ours, so a service playing another list still shows play here.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean isThisProcess = playing && isPlaylistActive();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(isThisProcess ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(isThisProcess ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * SEQUENTIAL and any other mode show the shuffle icon in the secondary color. SHUFFLE keeps
     * the current drawable and tints it with the primary color.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton indicatorView = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicatorView != null) {
            int color;
            switch (mode) {
                case SEQUENTIAL:
                    indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = secondaryColor;
                    break;
                case SHUFFLE:
                    color = primaryColor;
                    break;
                default:
                    indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicatorView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            indicatorView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the service first, so its next track change uses the new mode, then our playlist and
     * the indicator. The mode is stored under REPEAT_MODE with a synchronous commit.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String notification) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (notification != null && notification.length() > 0) {
            showStatusToast(notification);
        }
    }

    /**
     * OFF shows the repeat icon in the secondary color, ONE_TRACK shows the repeat-one icon in the
     * primary color, and ALL_TRACKS shows the repeat icon in the primary color. Any other value is
     * drawn like OFF.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView indicatorView = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicatorView != null) {
            int color;
            switch (mode) {
                case OFF:
                    indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = secondaryColor;
                    break;
                case ONE_TRACK:
                    indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = primaryColor;
                    break;
                case ALL_TRACKS:
                    indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = primaryColor;
                    break;
                default:
                    indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            indicatorView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * True only with the cache service bound, a non-empty name, and a file that really exists at
     * the path the service gives for that name.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCachedFilePath(fileName)).exists();
    }

    /**
     * Stores the action and row first, because the permission paths continue asynchronously.
     * Without storage permission, it either explains and then requests or requests at once, using
     * the type as the request code so onRequestPermissionsResult can switch on 1, 2 or 3. With the
     * permission, it sets the sound directly: 1 ringtone, 2 notification, 3 alarm, and any other
     * type does nothing.
     */
    private void checkStoragePermissionThenSet(int type, int index) {
        pendingPermissionType = type;
        pendingTrackIndex = index;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int id) {
                        switch (id) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Handle permission response in onRequestPermissionsResult
                                ActivityCompat.requestPermissions(Audio604189.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                // Handle permission response in onRequestPermissionsResult
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        } else {
            switch (type) {
                case 1:
                    setAsSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(index, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingPermissionType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Empty or null messages are ignored. The single toast is reused, so fast repeated calls
     * replace its text.
     */
    private void showStatusToast(String message) {
        if (message != null && message.length() > 0) {
            if (statusToast == null) {
                statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (statusToast != null) {
                statusToast.setText(message);
                statusToast.show();
            }
        }
    }

    /**
     * Hands a freshly loaded or expanded playlist to the service without losing the track it is
     * on. A service playlist that equals our old one is replaced directly. If it matches the new
     * list, the current index is kept when it still points at the playing item, otherwise that
     * item is searched for in the new list by item and then by URI. Example: the service is on
     * index 4, but the playing item now sits at 6, so the new list gets index 6. A service
     * playlist that matches neither is left untouched.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // Carry the service's current track over to the new playlist
                    int current = servicePlaylist.getCurrentIndex();
                    if (current == -1 || !AudioItem.areSame(servicePlaylist.getItem(current),
                            audioService.getCurrentItem())) {
                        AudioItem nowPlaying = audioService.getCurrentItem();
                        if (nowPlaying != null) {
                            current = newPlaylist.indexOf(nowPlaying);
                            if (current == -1) {
                                current = newPlaylist.indexOfUri(nowPlaying.uri);
                            }
                        } else {
                            current = -1;
                        }
                    }
                    // An index of -1, or one that is out of range, is not applied, so the new list
                    // keeps its own current index.
                    if (newPlaylist.isValidIndex(current)) {
                        newPlaylist.setCurrentIndex(current);
                    }
                }
                // Copies the service's state onto the new list so rows draw the right playing or
                // paused state.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

    /**
     * Reads from the activity-private preferences, which are a different file from getPrefs. With
     * nothing saved, it scrolls to row 0.
     */
    private void restoreListPosition() {
        SharedPreferences pref = this.getPreferences(MODE_PRIVATE);
        if (pref != null) {
            int listPos = pref.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listPos);
            }
        }
    }

    /**
     * Saves the first fully visible row; when none is fully visible it saves 0. It also records
     * the playlist's player state and current index. Called from onPause and before a refresh.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int first = layoutManager.findFirstCompletelyVisibleItemPosition();
            first = (first != RecyclerView.NO_POSITION) ? first : 0;
            SharedPreferences pref = this.getPreferences(MODE_PRIVATE);
            if (pref != null) {
                SharedPreferences.Editor ed = pref.edit();
                if (ed != null) {
                    ed.putInt("listIndex", first);
                    if (playlist != null) {
                        ed.putString("playerState", playlist.playerState.name());
                        ed.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    ed.commit();
                }
            }
        }
    }

    /**
     * Explains the need, then opens the system write-settings screen for this package with request
     * code 50. onActivityResult continues with the storage step using the remembered type and row.
     * Declining or cancelling clears them.
     */
    private void requestWriteSettingsPermission(int type, int index) {
        pendingPermissionType = type;
        pendingTrackIndex = index;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int id) {
                switch (id) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:net.mivorio.dev528355.app520497"));
                        // Handle permission response in onActivityResult
                        Audio604189.this.startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Checks in order: external storage mounted, a playlist, a valid row, not a live stream, and
     * phone support when the type is ringtone. Each failure shows its own long toast and stops.
     * Only when all pass does SetRingtoneService get the item, the playlist folder and the
     * RingtoneManager type.
     */
    private void setAsSound(int index, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        String message = getString(R.string.unable_to_set_live_stream, getSoundTypeLabel(type));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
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
            String message = getString(R.string.unable_to_set_no_external_storage, getSoundTypeLabel(type));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * PHONE_TYPE_NONE means the device has no telephony, so the ringtone action is hidden and
     * refused. If no TelephonyManager is returned, a phone is assumed.
     */
    private boolean hasPhoneService() {
        boolean value;
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            value = tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        } else {
            value = true;
        }
        return value;
    }

    /**
     * Shared preferences file for the shuffle and repeat modes; it is separate from the
     * activity-private file used for the list position.
     */
    private SharedPreferences getPrefs() {
        return this.getSharedPreferences("net.mivorio.dev528355.app520497.AudioActivity", MODE_PRIVATE);
    }

    /**
     * A missing key gives SEQUENTIAL; a stored string that is not a constant name makes valueOf
     * throw IllegalArgumentException.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences pref = getPrefs();
        if (pref != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(pref.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return shuffleMode;
    }

    /**
     * The stored preference wins. The playlist, the service and SEQUENTIAL are consulted only when
     * no preferences object is returned.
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

    /**
     * A missing key gives OFF; as with shuffle, an unknown stored name makes valueOf throw.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences pref = getPrefs();
        if (pref != null) {
            repeatMode = Playlist.RepeatMode.valueOf(pref.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        return repeatMode;
    }

    /**
     * Same order of precedence as getShuffleMode, ending in OFF.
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

    /**
     * False for null or for a URI equal to lastBadHtml; onPrepareDialog then shows empty info for
     * that stream without starting a lookup.
     */
    private boolean isNewStatus(String status) {
        return status != null && !(status.equals(lastBadHtml));
    }

    /**
     * statusText is updated before the view lookup, so the saved state and the comparisons see the
     * new text even when the view is missing.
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

    /**
     * Only the current time is reset; max and total time keep their old values.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Moves our playlist's current index even when the service is missing, but only starts
     * playback when the adapter has an item at that row and the service exists. It needs
     * recyclerView to be set, which onCreate does. Playback is started with the play action and
     * TRACK_INDEX; the title view cache is cleared so the next title update looks the view up
     * again. When not bound yet, the same intent is used to bind, and onServiceConnected refreshes
     * the UI.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter rvAdapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = rvAdapter != null ? (AudioItem) rvAdapter.getItem(index) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setAutoPlay(false);

            Intent service = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            service.putExtra("net.mivorio.dev528355.app520497.extra.TRACK_INDEX", index);
            startService(service);
            trackTitleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                bindService(service, serviceConnection, BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Maps a RingtoneManager type to its label for error toasts; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeLabel(int type) {
        String text;
        switch (type) {
            case RingtoneManager.TYPE_ALARM:
                text = getString(R.string.alarm_sound);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                text = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_RINGTONE:
                text = getString(R.string.ringtone);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
        return text;
    }

    /**
     * Lower-cases "Audio", giving "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * A toolbar color of -1 leaves the controls bar as it is. The accent color goes to
     * applyThemeColors, where -1 means "resolve it from the theme".
     */
    @Override
    protected final void applyColors(int toolbarColor, int accentColor) {
        if (toolbarColor != -1) {
            musicControlsColor = toolbarColor;
            LinearLayout controlsBar = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsBar != null) {
                controlsBar.setBackgroundColor(musicControlsColor);
            }
        }
        applyThemeColors(accentColor);
    }

    /**
     * Each entry uses the action as its group id and the row position as its item id, so
     * onContextItemSelected can read back both. Track info is offered only when the row has an
     * item, and ringtone only on devices with telephony. Invalid positions get an empty menu.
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
            if (showRingtoneAction && hasPhoneService()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (showNotificationAction) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (showAlarmAction) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (showShareAction) {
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

    /**
     * Negative positions, such as RecyclerView.NO_POSITION, are ignored before anything is played
     * or logged.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrackAt(position);
        getEventName();
        getString(R.string.Audio604189_activity_title);
        Analytics.logEvent("Audio", "Play", "Audio604189");
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio604189_activity_title);
    }

    @Override
    protected final boolean shouldShowAds() {
        return accessChecker.isAllowed(this, "none");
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

    /**
     * Request code 50 comes from requestWriteSettingsPermission. If the grant now holds and an
     * action is still pending, it goes on to the storage permission step; otherwise the pending
     * action is dropped. super is called in every case.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            // Result of the write settings request
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingTrackIndex != -1) {
                    checkStoragePermissionThenSet(pendingPermissionType, pendingTrackIndex);
                }
            } else {
                pendingPermissionType = -1;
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
     * Play hands our playlist to the service and starts its current index. Pause and stop only
     * send the action to the service. Previous and next go to the service when our playlist is
     * active; otherwise they only move our list's current index and redraw the rows, with nothing
     * playing. Shuffle toggles, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with
     * a toast for each change.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    Intent service = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
                    service.putExtra("net.mivorio.dev528355.app520497.extra.TRACK_INDEX", trackIndex);
                    service.putExtra("net.mivorio.dev528355.app520497.extra.PLAYER_TYPE", 0);
                    startService(service);
                    getEventName();
                    getString(R.string.Audio604189_activity_title);
                    Analytics.logEvent("Audio", "Play", "Audio604189");
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                if (isPlaylistActive()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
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
                if (isPlaylistActive()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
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
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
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
     * The item id is the row position, and -1 means the item did not come from a row menu, so it
     * goes to super. The group id picks the action: 6 track info, 1 to 3 sound types, 4 share, and
     * 11 to 19 cache and playback commands. Unknown groups also go to super; every handled group
     * returns true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            case 6: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        // The item is remembered before showDialog(3), because onPrepareDialog
                        // starts the lookup for exactly this field.
                        pendingTrackInfoItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
            }
            case 1:
                // Groups 1 to 3 first need the write-settings grant and then the storage
                // permission; both flows keep the type and row in the pending fields.
                if (showRingtoneAction) {
                    if (canWriteSettings()) {
                        checkStoragePermissionThenSet(1, index);
                    } else {
                        requestWriteSettingsPermission(1, index);
                    }
                }
                break;
            case 2:
                if (showNotificationAction) {
                    if (canWriteSettings()) {
                        checkStoragePermissionThenSet(2, index);
                    } else {
                        requestWriteSettingsPermission(2, index);
                    }
                }
                break;
            case 3:
                if (showAlarmAction) {
                    if (canWriteSettings()) {
                        checkStoragePermissionThenSet(3, index);
                    } else {
                        requestWriteSettingsPermission(3, index);
                    }
                }
                break;
            case 4: {
                if (showShareAction) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            String text = buildNowPlayingText(audioItem);
                            // Uses a label for currentIndex when the built text comes back empty.
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, TrackLabels.getLabel(this, currentIndex));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, text);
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
            }
            case 11: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        // Play the track once the cache service has downloaded it
                        int key = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;

                        // The callback the cache service fires after the download: it plays this
                        // row with player type 0 and names the playlist id and the manager prefix,
                        // so the service can find the right list.
                        Intent callback = new Intent("net.mivorio.dev528355.app520497.audio.action.PLAY", null, this,
                                AudioService.class);
                        callback.putExtra("net.mivorio.dev528355.app520497.extra.TRACK_INDEX", index);
                        callback.putExtra("net.mivorio.dev528355.app520497.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            callback.putExtra("net.mivorio.dev528355.app520497.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        callback.putExtra("net.mivorio.dev528355.app520497.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio604189_PlaylistManager.getPrefix());
                        if (title != null && !title.isEmpty()) {
                            callback.putExtra("net.mivorio.dev528355.app520497.extra.TITLE", title);
                        }
                        // Lets the service reload the playlist if it was unloaded
                        Intent loadIntent = Audio604189_PlaylistManager.createLoadIntent(this,
                                "Audio604189_playlist.json");
                        callback.putExtra("net.mivorio.dev528355.app520497.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent pending = PendingIntent.getService(this, key, callback, 0);
                        if (pending != null) {
                            // When bound, the cache service is called directly; otherwise the same
                            // request goes as a DOWNLOAD intent with AUTOPLAY true and the
                            // callback attached.
                            if (audioCacheService != null) {
                                audioCacheService.downloadAndPlay(audioItem.uri, false, true, pending);
                            } else {
                                Intent service = new Intent("net.mivorio.dev528355.app520497.AudioCache.action.DOWNLOAD",
                                        null, this.getApplicationContext(), AudioCacheService.class);
                                service.putExtra("net.mivorio.dev528355.app520497.extra.FROM_URI", audioItem.uri);
                                service.putExtra("net.mivorio.dev528355.app520497.extra.AUTOPLAY", true);
                                service.putExtra("net.mivorio.dev528355.app520497.extra.AUTOPLAY_INTENT", pending);
                                startService(service);
                            }
                            getEventName();
                            getString(R.string.Audio604189_activity_title);
                            Analytics.logEvent("Audio", "Play", "Audio604189");
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            // Queues a download with no playback afterwards; live streams and items that are not
            // cacheable are skipped.
            case 12: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService == null) {
                            Intent service = new Intent("net.mivorio.dev528355.app520497.AudioCache.action.DOWNLOAD",
                                    null, this.getApplicationContext(), AudioCacheService.class);
                            service.putExtra("net.mivorio.dev528355.app520497.extra.FROM_URI", audioItem.uri);
                            service.putExtra("net.mivorio.dev528355.app520497.extra.AUTOPLAY", false);
                            startService(service);
                        } else {
                            audioCacheService.queueDownload(audioItem.uri);
                        }
                    }
                }
                break;
            }
            // Cancelling needs a bound cache service; without it, nothing is done.
            case 13: {
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            }
            case 14:
            case 15:
                playTrackAt(index);
                getEventName();
                getString(R.string.Audio604189_activity_title);
                Analytics.logEvent("Audio", "Play", "Audio604189");
                break;
            // Pause acts only when the row is the service's current track on our playlist; a long
            // press on any other row does nothing.
            case 16: {
                if (audioService != null && playlist != null) {
                    boolean isThisProcess = (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index));
                    if (isThisProcess) {
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                }
                break;
            }
            // Stop follows the same rule as pause: only for the current track of our active
            // playlist.
            case 17: {
                if (audioService != null && playlist != null) {
                    boolean isThisProcess = (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index));
                    if (isThisProcess) {
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                }
                break;
            }
            // Rewinds the row: the service seeks to 0 if the row is the current track, and the
            // cache's remembered position for that URI is reset to 0. The list is redrawn only
            // when something was changed.
            case 18: {
                if (audioService != null && playlist != null) {
                    boolean isThisProcess = (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index));
                    boolean updateLists = false;
                    if (isThisProcess) {
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setPosition(playlist.getUri(index), 0);
                        }
                        updateLists = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setPosition(playlist.getUri(index), 0);
                        updateLists = true;
                    }
                    if (updateLists) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            // Deletes the cached copy, directly when the cache service is bound and through a
            // DELETE intent otherwise.
            case 19: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        if (audioCacheService == null) {
                            Intent service = new Intent("net.mivorio.dev528355.app520497.AudioCache.action.DELETE",
                                    null, this.getApplicationContext(), AudioCacheService.class);
                            service.putExtra("net.mivorio.dev528355.app520497.extra.FROM_URI", audioItem.uri);
                            startService(service);
                        } else {
                            audioCacheService.deleteCachedFile(audioItem.uri);
                        }
                    }
                }
                break;
            }
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * The order matters: controls are inflated and wired, the RecyclerView and layout manager
     * exist before any refreshPlaylistView call, and saved state is restored before the playlist
     * path reads showingTrackInfo. Auto-play is read only on a fresh start, so recreating the
     * activity does not play again. If the manager is not loading, an expandable playlist is
     * loaded and a plain one is built from resources at once; otherwise the manager's current
     * playlist is reused.
     */
    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        boolean trackInfoPending;
        Bundle savedInstanceState = icicle;
        setActivityTitle(R.string.Audio604189_activity_title);
        // setInflatedId(NO_ID) lets the inflated root keep its own id, so the child ids such as
        // play and pause are found below. If inflation yields nothing, the stub is hidden.
        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            musicControls.setInflatedId(View.NO_ID);
            View musicControlsView = musicControls.inflate();
            if (musicControlsView == null) {
                musicControls.setVisibility(View.GONE);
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
        ImageButton shuffleIndicatorButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicatorButton != null) {
            shuffleIndicatorButton.setOnClickListener(this);
        }
        ImageButton repeatIndicatorButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicatorButton != null) {
            repeatIndicatorButton.setOnClickListener(this);
        }
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (savedInstanceState != null) {
            // The saved "GettingTrackInfo" item makes trackInfoPending true even when the dialog
            // was not yet showing, which forces an immediate playlist reload.
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                trackInfoPending = true;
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
            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }
        Intent intent = this.getIntent();
        if (intent != null && icicle == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;
        // When the manager is not already busy, the launch chooses between load and direct build.
        if (!Audio604189_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio604189_track_types, R.array.Audio604189_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Reload right away when track info is being shown or fetched
                loadPlaylist(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
            } else {
                // All tracks come from the embedded resources, so build the playlist directly
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio604189/playlist_96";
                Playlist.PlaylistExpander tracksExpander = expander.fromResources(this, R.array.Audio604189_track_files,
                        R.array.Audio604189_track_titles,
                        R.array.Audio604189_track_descriptions,
                        R.array.Audio604189_track_types);
                tracksExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                tracksExpander.shuffleMode = getShuffleMode();
                tracksExpander.repeatMode = getRepeatMode();
                playlist = tracksExpander.build();
                refreshPlaylistView();
            }
        } else {
            // After recreation the saved flags are kept; on a fresh start, expandability is worked
            // out from the resources.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio604189_track_types, R.array.Audio604189_track_files);
            }
            playlist = Audio604189_PlaylistManager.getCurrentPlaylist();
            if (playlist != null) {
                refreshPlaylistView();
            }
            // An expansion still running in the manager shows the refresh spinner again;
            // PLAYLIST_EXPANDED or ERROR stops it.
            if (Audio604189_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        applyThemeColors(-1);
    }

    /**
     * With -1, the primary color becomes the foreground color of the toolbar theme. If that
     * attribute does not resolve (0), the primary color keeps its earlier value. The secondary
     * color is the theme's inactive variant of the primary color, or equal to it without a theme.
     * Play, pause, previous, next, the title and both times get the primary color; shuffle and
     * repeat start in the secondary color.
     */
    private void applyThemeColors(int accentColor) {
        if (accentColor == -1) {
            int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                accentColor = ThemeUtils.getForegroundColor(ThemeUtils.obtainTheme(this, theme));
                primaryColor = accentColor;
            }
        } else {
            primaryColor = accentColor;
        }
        secondaryColor = primaryColor;
        int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            secondaryColor = ThemeUtils.getInactiveColor(ThemeUtils.obtainTheme(this, theme), primaryColor);
        }
        ImageView view = (ImageView) findViewById(R.id.play);
        if (view != null) {
            view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.pause);
        if (view != null) {
            view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView playingTitle = (TextView) findViewById(R.id.track_title);
        if (playingTitle != null) {
            playingTitle.setTextColor(primaryColor);
        }
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(primaryColor);
        }
        view = (ImageView) findViewById(R.id.prev);
        if (view != null) {
            view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.next);
        if (view != null) {
            view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(primaryColor);
        }
    }

    /**
     * Dialogs are managed by id: showDialog builds each once and calls onPrepareDialog before
     * every show, which is why other paths call removeDialog to force a rebuild. Id 2 is the info
     * dialog, whose view is kept in trackInfoView for onPrepareDialog and onSaveInstanceState; id
     * 3 is the lookup progress dialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int whichButton) {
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
            case 3: {
                ProgressDialog pd = new ProgressDialog(this);
                dialog = pd;
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                // Cancelling the progress dialog stops the running lookup and removes the dialog,
                // so the next showDialog(3) rebuilds it and onPrepareDialog starts a new lookup.
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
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
     * The refresh item is kept only when the playlist is expandable. A spinner requested before
     * the menu existed is started here, once the item can be found. Share is forced into the
     * action bar when enabled and removed otherwise.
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

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) {
                startRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.createOptionsMenu(inflater, menu);
    }

    /**
     * The lookup is cancelled and the service reference dropped before super, so late callbacks
     * find no task and no service.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        if (blinkTimer != null)
            blinkTimer.stop();
        super.onDestroy();
    }

    /**
     * Refresh saves the list position and re-expands the playlist. The repeat entries need a
     * playlist. Stop works whenever the service exists. Shuffle entries leave handled false, so
     * after switching they are also passed to super.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                getEventName();
                getString(R.string.Audio604189_activity_title);
                Analytics.logEvent("Audio", "Refresh", "Audio604189");
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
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
            // Share text prefers the service's now-playing text, unless it is the no_track
            // placeholder, plus the current URL. It falls back to our current item's description,
            // and then to a label for currentIndex.
            case R.id.share: {
                String text = "";
                if (audioService != null && audioService.isPrepared()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem nowPlaying = audioService.getCurrentItem();
                    if (nowPlaying != null && nowPlaying.hasUrl()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += nowPlaying.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, TrackLabels.getLabel(this, currentIndex));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(shareIntent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            default:
                break;
        }
        if (handled) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Saves the list position on each pause, so a restart returns to the same row.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        retainingConfig = false;
    }

    /**
     * For id 2, each section's heading, divider and text are visible only when their string is
     * non-empty, and an empty title shows track_has_no_title. For id 3, the lookup starts:
     * StreamInfoTask for live streams, unless isNewStatus rejects the URI, in which case empty
     * info is shown at once. Assets use AssetInfoTask on an opened file descriptor, and everything
     * else uses RemoteInfoTask. With no pending item, the dialog is removed and an error toast is
     * shown.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (title != null) {
                        title.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle
                                : getString(R.string.track_has_no_title));
                    }
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistView != null) {
                            artistView.setText(trackInfoArtist);
                            artistView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistView != null) {
                            artistView.setVisibility(View.GONE);
                        }
                    }
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumView != null) {
                            albumView.setText(trackInfoAlbum);
                            albumView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumView != null) {
                            albumView.setVisibility(View.GONE);
                        }
                    }
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearView != null) {
                            yearView.setText(trackInfoYear);
                            yearView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearView != null) {
                            yearView.setVisibility(View.GONE);
                        }
                    }
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastView != null) {
                            shoutcastView.setText(trackInfoShoutcast);
                            shoutcastView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastView != null) {
                            shoutcastView.setVisibility(View.GONE);
                        }
                    }
                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionView != null) {
                            descriptionView.setText(trackInfoDescription);
                            descriptionView.setVisibility(View.VISIBLE);
                            // The scroll is posted because the description has just been set and
                            // the view is not laid out yet; scrolling earlier would be limited by
                            // the old content height.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Restore the saved scroll position once laid out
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
                        if (descriptionView != null) {
                            descriptionView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case 3:
                final AudioItem item = pendingTrackInfoItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        if (isNewStatus(item.uri)) {
                            pendingTrackInfoItem = item;
                            StreamInfoTask.ResultListener listener = new Audio604189_TrackInfoResultListener(this, item);
                            StreamInfoTask streamTask = new StreamInfoTask(listener);
                            trackInfoTask = streamTask;
                            streamTask.execute(new String[]{item.uri});
                            return;
                        }
                        showTrackInfo(item, LoadResult.empty());
                        return;
                    }
                    pendingTrackInfoItem = item;
                    TrackInfoListener listener = new Audio604189_TrackInfoLoadedListener(this, item);
                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(listener);
                        trackInfoTask = assetTask;
                        try {
                            // The asset path is folder/filename when the playlist has a folder.
                            // Example: folder "audio" and uri "a.mp3" give "audio/a.mp3"; a null
                            // or empty folder gives "a.mp3".
                            String filename = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            String path = folder != null && !"".equals(folder) ? folder + "/" + filename : filename;
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            return;
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (uiHandler != null) {
                                uiHandler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(3);
                                        Toast.makeText(Audio604189.this, R.string.error_could_not_get_selected_item,
                                                Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                            return;
                        }
                    }
                    RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
                    trackInfoTask = remoteTask;
                    remoteTask.execute(new String[]{item.uri});
                    return;
                }
                if (uiHandler != null) {
                    uiHandler.post(new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(3);
                            Toast.makeText(Audio604189.this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    });
                }
                break;
            default:
                break;
        }
    }

    /**
     * Checks the submenu entries that match the stored modes each time the menu opens; ONE_TRACK
     * and ALL_TRACKS get their own entries, and any other value checks "off".
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleModeMenu = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeMenu != null) {
            SubMenu shuffleSubmenu = shuffleModeMenu.getSubMenu();
            if (shuffleSubmenu != null) {
                MenuItem checkedItem = shuffleSubmenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatModeMenu = menu.findItem(R.id.repeat_mode);
        if (repeatModeMenu != null) {
            SubMenu repeatSubmenu = repeatModeMenu.getSubMenu();
            if (repeatSubmenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int repeatModeId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        repeatModeId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatModeId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checkedItem = repeatSubmenu.findItem(repeatModeId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request code equals the action type set in checkStoragePermissionThenSet. A grant runs
     * setAsSound on the remembered row. The pending fields are cleared afterwards in every case,
     * including codes passed to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Only expandable playlists are refreshed on restart. If the manager's status is EXPANDED, the
     * playlist is expanded again; if it is SAVED, it is loaded again with a 24-hour max age.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio604189_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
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

    /**
     * Set here and cleared in onPause.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The info dialog's scroll offset is read live from its scroll view, and only while that
     * dialog is showing. The other fields are written as they are, including nulls.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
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

        outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);

        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    /**
     * Binding uses the START action with player type 0, and serviceBinding stops a second bind
     * before the callback arrives. Each receiver is registered only when its field is null; onStop
     * unregisters it and nulls the field. updatePlaybackUi runs last, so the screen at first
     * reflects the state it had before the service connects.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent service = new Intent("net.mivorio.dev528355.app520497.audio.action.START", null, this,
                    AudioService.class);
            service.putExtra("net.mivorio.dev528355.app520497.extra.PLAYER_TYPE", 0);
            bindService(service, serviceConnection, BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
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
            IntentFilter filter = new IntentFilter("net.mivorio.dev528355.app520497.Audio604189.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("net.mivorio.dev528355.app520497.Audio604189.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("net.mivorio.dev528355.app520497.Audio604189.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("net.mivorio.dev528355.app520497.Audio604189.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("net.mivorio.dev528355.app520497.Audio604189.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        updatePlaybackUi();
    }

    /**
     * The playlist is saved only when expandable and the manager is not already saving. The sync
     * task is cancelled before the cache service it uses is unbound. Cached view references are
     * dropped, so the next start looks them up again.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio604189_PlaylistManager.isSaving(this)) {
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
        // Unbinds when bound, and also when a bind is still pending, so a connection that has not
        // arrived yet is released as well.
        if (serviceBinding || serviceBound) {
            // Detach our existing connection.
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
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
        stopRefreshSpinner();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Reacts to the playlist manager's results.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("net.mivorio.dev528355.app520497.Audio604189.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the playlist field is replaced: the new list is handed to the
                // service when the service exists and has no playlist, or its playlist matches the
                // old one.
                boolean attachPlaylist = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
                    attachPlaylist = false;
                }
                // The modes are read from the stored preferences and forced onto the loaded list,
                // so a saved file cannot bring back old shuffle or repeat settings.
                Playlist.RepeatMode oldRepeatMode = getRepeatMode();
                Playlist.ShuffleMode oldShuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio604189_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = oldRepeatMode;
                    playlist.shuffleMode = oldShuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIndicators();
                    // The loaded list, now with these modes and the synced index, is written back
                    // to the playlist file.
                    savePlaylist();
                    if (attachPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                    updatePlaybackUi();
                    if (audioService != null && isPlaylistActive()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("net.mivorio.dev528355.app520497.Audio604189.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A playlist that could not be loaded is rebuilt from the resources.
                expandPlaylist();
            } else if ("net.mivorio.dev528355.app520497.Audio604189.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean attachPlaylist = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
                    attachPlaylist = false;
                }
                Playlist.RepeatMode oldRepeatMode = getRepeatMode();
                Playlist.ShuffleMode oldShuffleMode = getShuffleMode();
                Playlist expandedPlaylist = Audio604189_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = oldRepeatMode;
                    playlist.shuffleMode = oldShuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIndicators();
                    if (attachPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }
                // The spinner stops even when the manager returned no playlist.
                stopRefreshSpinner();
            } else if ("net.mivorio.dev528355.app520497.Audio604189.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("net.mivorio.dev528355.app520497.Audio604189.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusStr = intent.getStringExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    // The STATUS extra must be the name of a PlaylistStatus constant; only
                    // ERROR_EXPANDING stops the spinner.
                    PlaylistStatus ps = PlaylistStatus.valueOf(statusStr);
                    switch (ps) {
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Updates the controls from the playback service's local broadcasts.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Ignore broadcasts for playlists we aren't playing
            if (!isPlaylistActive()) {
                return;
            }
            if ("net.mivorio.dev528355.app520497.broadcast.STATE_CHANGED".equals(action)) {
                String name = intent.getStringExtra("net.mivorio.dev528355.app520497.extra.STATE");
                intent.getIntExtra("net.mivorio.dev528355.app520497.extra.PLAYER_TYPE", 0);
                // Preparing already shows the pause button, stops blinking and rewinds the time
                // display. Stopped resets the seek bar and blanks a real title. Playing refreshes
                // the whole bar, restarting the progress loop, and Paused starts blinking. After
                // any state, the rows are redrawn.
                switch (AudioService.PlaybackState.valueOf(name)) {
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
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("net.mivorio.dev528355.app520497.broadcast.POSITION_CHANGED".equals(action)) {
                // Ignored while the seek bar reference is null, for example after onStop cleared
                // it.
                if (seekBar != null) {
                    int position = intent.getIntExtra("net.mivorio.dev528355.app520497.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("net.mivorio.dev528355.app520497.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("net.mivorio.dev528355.app520497.extra.NOW_PLAYING_TEXT");
                // An empty text falls back to the no_track string.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    // Make sure this isn't something obsolete
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if ("net.mivorio.dev528355.app520497.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("net.mivorio.dev528355.app520497.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("net.mivorio.dev528355.app520497.extra.ERROR_MESSAGE");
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
     * Runs off the main thread and brings the cache service's records for each playlist URL in
     * line with the files on disk and with the player. A "downloaded" record whose file is gone,
     * or with caching disabled, is marked not cached. A DOWNLOADED state without that flag is
     * either confirmed or reset to NONE. With auto download on, QUEUED items are queued again.
     * Only the service's current item keeps PLAYING, STREAMING or PAUSED. The loop checks
     * isCancelled on each item and returns whether any row needs redrawing.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio604189 activity;

        @Override
        protected final Object doInBackground(Object[] data) {
            Playlist currentPlaylist = activity.playlist;
            AudioService player = activity.audioService;
            boolean requiresUiUpdate = false;
            if (currentPlaylist != null && activity.audioCacheService != null) {
                boolean keepCachedFiles = CacheSettings.isEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (player != null) {
                    boolean isThisProcess = currentPlaylist.matches(player.getPlaylist());
                    // When another playlist is playing, a placeholder item is used, so no row here
                    // counts as the one now playing.
                    AudioItem nowPlayingItem = isThisProcess ? player.getCurrentItem() : AudioItem.empty();
                    int count = currentPlaylist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = currentPlaylist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean isNowPlayingItem = item.matches(nowPlayingItem);
                            if (activity.audioCacheService.contains(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                                if (cacheItem.downloaded) {
                                    if (!(keepCachedFiles && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        activity.audioCacheService.setCached(url, false);
                                        requiresUiUpdate = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (keepCachedFiles && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setCached(url, true);
                                    } else {
                                        activity.audioCacheService.setState(url, CacheItem.CacheState.NONE);
                                    }
                                    requiresUiUpdate = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.queueDownload(item.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING
                                        || cacheState == CacheItem.CacheState.STREAMING)
                                        && (!isThisProcess || !isNowPlayingItem)) {
                                    // Only the now playing item may be shown as playing
                                    activity.audioCacheService.setState(url, CacheItem.CacheState.STOPPED);
                                    requiresUiUpdate = true;
                                }
                            }
                            // The current item gets STREAMING or PLAYING while playing, and PAUSED
                            // while paused.
                            if (isThisProcess && isNowPlayingItem) {
                                if (player.isPlaying()) {
                                    if (player.isStreaming()) {
                                        activity.audioCacheService.setState(url, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setState(url, CacheItem.CacheState.PLAYING);
                                    }
                                    requiresUiUpdate = true;
                                } else if (player.isPaused()) {
                                    activity.audioCacheService.setState(url, CacheItem.CacheState.PAUSED);
                                    requiresUiUpdate = true;
                                }
                            }
                        }
                    }
                } else {
                    // Cache updates are allowed without binding to audio service
                    int count = currentPlaylist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = currentPlaylist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (activity.audioCacheService.contains(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                                if (cacheItem.downloaded) {
                                    if (keepCachedFiles && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setCached(url, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (keepCachedFiles && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setCached(url, true);
                                    } else {
                                        activity.audioCacheService.setState(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                requiresUiUpdate = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            return requiresUiUpdate;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs on the main thread and redraws the list only when the pass changed something and
         * was not cancelled.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean requiresUiUpdate = (Boolean) result;
            if (!isCancelled() && requiresUiUpdate && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
