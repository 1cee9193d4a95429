/*
 * Shows a playlist of audio tracks in a RecyclerView and drives a bound AudioService by sending it
 * play, pause, stop, next and previous intents. The control bar (seek bar, elapsed and total time,
 * title, play/pause, shuffle and repeat icons) mirrors the service's state. The playlist is either
 * built directly from resource arrays or obtained from Audio602866_PlaylistManager, which answers
 * LOAD, EXPAND and SAVE intents with local broadcasts handled by PlaylistManagerReceiver. onStart
 * binds the audio and cache services and registers three local receivers, and onStop undoes all of
 * it and saves an expandable playlist. The playlist, audioService and audioCacheService fields are
 * shared by the connection callbacks, the receivers, the background CacheSyncTask and the UI
 * handlers. The track context menu sets ringtones through a two-step permission flow, shares
 * tracks, shows track info dialogs and controls cache downloads.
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
 * Acts as its own click listener for the control-bar buttons and as the PlaylistAdapter's
 * item-click and context-menu listener, so every row action and button press lands in this class.
 */
public class Audio602866 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {

    private static boolean enabled = true;
    /**
     * Consulted only by shouldShowAds, which asks it with the placement key "none".
     */
    private static MivorioActivity.AdPolicy adPolicy = new MivorioActivity.AdPolicy();

    /**
     * Set from the binder in onServiceConnected and cleared in onDestroy. Most methods copy it
     * into a local tmpService first, so the null check and the calls that follow use the same
     * reference.
     */
    private AudioService audioService = null;
    /**
     * Stays at -1 in this class. It is passed to TrackLabels.getLabel when a share message would
     * otherwise be empty.
     */
    int currentIndex = -1;
    /**
     * Inflated by onCreateDialog(2) and filled by onPrepareDialog(2). onSaveInstanceState reads
     * its scroll view to keep the reading position across recreation.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track info dialog. It is saved in and restored from the
     * bundle, reset to 0 whenever new info is shown, and applied by a posted scrollTo in
     * onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings hold the sections of the info dialog. fillTrackInfo writes them, the
     * bundle saves and restores them, and onPrepareDialog hides any section whose string is null
     * or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info lookup is in progress. It is set before showDialog(3) and cleared when a
     * result arrives or the lookup is cancelled. If it is non-null when onCreate runs,
     * loadPlaylist is given 0 instead of the one-day age.
     */
    AudioItem trackInfoItem;
    /**
     * Running info lookup. It is cancelled with interruption when the progress dialog is cancelled
     * and in onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * isNewHtml compares stream URLs against it. A live-stream lookup is skipped when the URL
     * equals this value. It is kept across recreation under the key "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * True when the resource arrays describe a playlist that the manager service must expand. It
     * gates the save in onStop and the reload in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next service connection or list refresh starts track 0. onCreate clears it.
     */
    private boolean autoPlayPending;
    private boolean retainedInstance;
    private AudioCacheService audioCacheService;
    /**
     * Created on each cache service connection and cancelled in onStop, so at most one sync from
     * this activity is tracked at a time.
     */
    private CacheSyncTask cacheSyncTask;
    private PlaylistManagerReceiver playlistManagerReceiver = null;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh action from the options menu. It is null until onCreateOptionsMenu runs, and also
     * when the refresh action is removed.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records that refresh progress was requested before the menu item existed.
     * onCreateOptionsMenu applies it, and it is also saved in the bundle.
     */
    private boolean refreshInProgress;
    /**
     * Keeps the refresh entry in the options menu. It is set only for expandable playlists.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is meant to be visible. Both dismiss paths of dialog 2
     * clear it, and onPrepareDialog fills the dialog only when it is set.
     */
    boolean showingTrackInfo;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private Playlist playlist;
    private SeekBar seekBar;
    /**
     * Also set to true right after bindService in onStart, before the connection arrives, so
     * onStart does not bind twice and onStop always unbinds.
     */
    private boolean cacheBound;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing. Several checks
     * compare it with the no_track placeholder to decide whether a real title is shown.
     */
    private String statusText;
    /**
     * Ringtone type code of a permission flow in progress (1 ringtone, 2 notification, 3 alarm),
     * or -1 when none is pending. The same code serves as the runtime permission request code.
     */
    private int pendingPermissionRequest = -1;
    /**
     * Playlist index of the track waiting for a permission result, or -1.
     */
    private int pendingPermissionTrack = -1;
    /**
     * Reloaded from PodcastPreferences in every onStart.
     */
    private PlayerType podcastPrefs = PlayerType.STREAM;
    /**
     * A single Toast is reused, so repeated mode toggles replace the visible text instead of
     * queueing new toasts.
     */
    private Toast toast = null;
    /**
     * Despite its name, this is the main foreground tint for the play/pause buttons, title, times
     * and active mode indicators. The initial constant applies only until applyColorTheme runs.
     */
    private int shuffleColor = -536870913;
    /**
     * Secondary tint used for inactive shuffle and repeat indicators. applyColorTheme derives it
     * from the toolbar theme, falling back to shuffleColor.
     */
    private int repeatColor = -536870913;
    /**
     * Background color of the control bar, stored when applyColors receives a color other than -1.
     */
    private int controlColor;
    /**
     * True between onServiceConnected and onStop, or until the system reports a disconnect.
     */
    private boolean serviceBound = false;
    /**
     * Set when bindService is issued and cleared only in onStop. Together with serviceBound it
     * prevents a second bind while one is pending.
     */
    private boolean serviceBinding = false;
    /**
     * These flags decide which entries the track context menu offers and whether share is shown as
     * a toolbar action. They are all true here.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareShowAsAction = true;
    /**
     * Visibility to apply on the next blink tick. It flips after each tick.
     */
    private boolean timeVisible = false;
    /**
     * Drives the paused-time blink. Each time BlinkTimer runs the runnable, the elapsed-time view
     * switches between visible and invisible. showCurrentTime stops it and forces the view
     * visible.
     */
    private BlinkTimer blinkHandler = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // The view is looked up lazily by setCurrentTime. Until that has happened a tick does
            // nothing, so timeVisible stays unchanged.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
                timeVisible = !timeVisible;
            }
        }
    });
    /**
     * Created during activity construction, so posted work runs on the main thread. The track info
     * callbacks use it to reach the UI.
     */
    private final Handler handler = new Handler();
    /**
     * Self-rescheduling progress tick. It re-posts itself through the seek bar every 1000 ms only
     * while the service reports playing. It stops once playback stops or onStop has cleared
     * seekBar.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            final AudioService tmpService = audioService;
            // If we are still playing, show the elapsed time and keep tick'n
            if (tmpService != null) {
                if (seekBar != null) {
                    final int position = tmpService.getCurrentPosition();
                    // A position of -1 means the service has no position to report, so the time
                    // shows 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    // Checked after updating, so the last tick after a pause still shows the final
                    // position.
                    if (tmpService.isPlaying()) {
                        if (seekBar != null) {
                            // Still playing, so update again in a second
                            seekBar.postDelayed(progressUpdater, 1000);
                        }
                    }
                }
            }
        }
    };
    /**
     * Rotation of the default display, captured once in onCreate.
     */
    private int displayRotation = -1;
    /**
     * Track index requested by the launching intent's "AutoPlayTrack" extra, or -1. The first
     * service connection or list refresh that can act on it consumes it and resets it to -1, so it
     * plays at most once.
     */
    private int autoPlayTrack = -1;

    /**
     * Handles the bind made in onStart or playTrack. It takes the service from
     * ServiceBinder.serviceRef, refreshes the controls, reconciles the displayed playlist with the
     * service's, and runs any pending autoplay. Icons are updated last because the modes may fall
     * back to the service.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The reference obtained here can be null. Every later use of audioService in this
            // callback is guarded.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            // Runs before the playlist reconciliation below, so the controls reflect whichever
            // playlist the service held when it connected.
            refreshPlaybackUi();
            if (audioService != null && isServicePlayingThisPlaylist()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startTimeBlink();
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // If the service already holds a non-empty playlist that matches this one, the
                // activity adopts the service's instance so the list shows its current index and
                // state. If the service holds no playlist or an empty one, this activity's
                // playlist is handed to it.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // Show the service's copy when it holds this playlist
                    if (playlist.matches(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        // The adapter may be absent if refreshList has not run yet, for example
                        // while an expandable playlist is still loading.
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // retryCount is cleared and autoplay disabled wherever this activity installs
                    // a playlist on the service, so the service starts from a clean state.
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                }
                // An explicit autoplay track starts only when the service is stopped, or when it
                // is paused on a different playlist. A paused track of this same playlist is left
                // alone. Example: AutoPlayTrack=3 with the service stopped calls playTrack(3).
                // Afterwards the request is cleared either way.
                if (autoPlayTrack >= 0) {
                    boolean isCurrentPlaylist = playlist.matches(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist)) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            updateModeIcons();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };
    /**
     * Each connection points the cache service at its index and playlist cache files, then starts
     * a new CacheSyncTask to reconcile the cache states with the playlist and the audio service.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            audioCacheService.setCacheIndexFile("audio_cache.dat");
            audioCacheService.setPlaylistCacheFile("Audio602866_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            // The task reads the activity's fields from its worker thread, so the back reference
            // must be set before execute.
            cacheSyncTask.activity = Audio602866.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
        }
    };

    @Override
    protected final void applyColors(final int backgroundColor, int foregroundColor) {
        // Apply the background color to the control bar if one has been set
        if (backgroundColor != -1) {
            this.controlColor = backgroundColor;
            final LinearLayout controlBar = (LinearLayout) findViewById(R.id.music_controls);
            if (controlBar != null) {
                controlBar.setBackgroundColor(this.controlColor);
            }
        }
        // Now color the controls
        applyColorTheme(foregroundColor);
    }

    /**
     * Scrolls to the index that saveListPosition stored in this activity's private preferences, or
     * to 0 when none was saved.
     */
    private void restoreListPosition() {

        // Get the list position and scroll to that item
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            final int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, for example
     * when one row is taller than the screen, so 0 is stored instead. The playlist's player state
     * and current track are written along with the index, and commit writes them synchronously.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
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
     * Both buttons report to the same listener with their own `which` value. Callers act only on
     * BUTTON_POSITIVE and treat any other value, like a cancel, as declining.
     */
    private void showConfirmDialog(String message, final DialogInterface.OnClickListener confirmed,
                                   DialogInterface.OnCancelListener canceled) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, confirmed).setNegativeButton(android.R.string.cancel, confirmed).setOnCancelListener(canceled).create().show();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Asks the manager service to rebuild the playlist from the four resource arrays. A fresh
     * descriptor with the same id and the current shuffle and repeat modes is placed in the
     * manager first, then the EXPAND intent names the arrays and the JSON file to save to
     * afterwards. The result arrives as a PLAYLIST_EXPANDED or ERROR broadcast, and progress is
     * shown until then.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("net.mivorio.dev528355.app520497.Audio602866.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio602866_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.id = "Audio602866/playlist_23";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.name = getClass().getName();
        // The descriptor is placed in the manager's static slot before startService is called.
        Audio602866_PlaylistManager.setPlaylist(builder.build());
        intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio602866_track_files);
        intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio602866_track_titles);
        intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio602866_track_descriptions);
        intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio602866_track_types);
        intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.FILENAME", "Audio602866_playlist.json");
        intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshProgress();
    }

    /**
     * Asks the manager to read the saved JSON playlist if it is not older than maxAgeMillis.
     * PlaylistManagerReceiver handles PLAYLIST_LOADED by showing it, and PLAYLIST_NOT_LOADED by
     * starting an expansion.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("net.mivorio.dev528355.app520497.Audio602866.PlaylistManager.action.LOAD", null,
                this, Audio602866_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.FILENAME", "Audio602866_playlist.json");
        intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Expands the refresh item's action view as a progress indicator. If the options menu has not
     * been created yet, it only sets refreshInProgress, and onCreateOptionsMenu calls back here
     * once the item exists.
     */
    private void startRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            refreshInProgress = false;
        } else {
            // Start the progress once the menu item exists
            refreshInProgress = true;
        }
    }

    private void stopRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshInProgress = false;
    }

    /**
     * The current playlist is handed to the manager before the SAVE intent, mirroring
     * expandPlaylist.
     */
    private void savePlaylist() {
        Intent intent = new Intent("net.mivorio.dev528355.app520497.Audio602866.PlaylistManager.action.SAVE", null,
                this, Audio602866_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.FILENAME", "Audio602866_playlist.json");
        Audio602866_PlaylistManager.setPlaylist(playlist);
        startService(intent);
    }

    /**
     * Re-finds the seek bar on every call because onStop clears the cached reference. The bar is
     * enabled only when the service holds this playlist. Otherwise every control is reset to the
     * idle state, and the list is redrawn so no row shows as playing.
     */
    private void refreshPlaybackUi() {

        // Get the seekbar and set up the change listener
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            final AudioService tmpService = audioService;
            if (tmpService != null && isServicePlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (tmpService.hasTrack()) {
                    seekBar.setMax(tmpService.getDuration());

                    // The now-playing text replaces the title only when the title view is not
                    // cached, nothing has been shown, or the placeholder is shown. playTrack and
                    // onStop clear trackTitleView to force the replacement, while error or
                    // broadcast text otherwise stays.
                    if ((trackTitleView == null) || (statusText == null) || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(tmpService.getNowPlayingText());
                    }

                    final int position = tmpService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    final int trackTotal = tmpService.getDuration();
                    // A duration of -1 means none is known, so 0:00 is shown instead.
                    setTotalTime(trackTotal != -1 ? TimeFormatter.format(trackTotal) : "0:00");
                    if (tmpService.isPlaying()) {
                        // Start showing the elapsed time
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only drags by the user seek. Progress set by the tick or by broadcasts
                        // reports fromUser as false, which keeps the player from seeking into its
                        // own position.
                        if (fromUser) {
                            final AudioService tmpService = audioService;
                            if (tmpService != null) {
                                // The service is running, make sure the playlist is the same
                                if (isServicePlayingThisPlaylist()) {
                                    // Update the current playback position
                                    tmpService.seekTo(progress);
                                }

                                // Update the displayed time
                                setCurrentTime(TimeFormatter.format(progress));
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                // Pause shows only if the service is actually playing. updatePlayPauseButtons
                // repeats the playlist check.
                updatePlayPauseButtons(tmpService.isPlaying());
            } else {
                // The seek bar doesn't represent anything, set it to inactive
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                // Update the buttons (this will force the play button to be visible)
                updatePlayPauseButtons(false);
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
     * Despite the name, this only checks that the service's playlist matches the displayed one. It
     * is also true while that playlist is paused or stopped, and false when either side is null.
     */
    private boolean isServicePlayingThisPlaylist() {
        AudioService tmpService = audioService;
        Playlist tmpPlaylist = playlist;
        boolean result = false;
        if (tmpService != null && tmpPlaylist != null) {
            result = tmpPlaylist.matches(tmpService.getPlaylist());
        }
        return result;
    }

    /**
     * Creates the adapter on first use and afterwards only swaps its playlist, so the RecyclerView
     * keeps its adapter. The saved scroll position is reapplied, then a pending autoplay runs if
     * the service is already bound. Otherwise onServiceConnected runs it later.
     */
    private void refreshList() {

        if (recyclerView == null) {
            return;
        }

        // Wire the playlist data to the list items
        if (recyclerView.getAdapter() == null) {
            // We're starting from scratch, instantiate a new adapter and hook it up
            PlaylistAdapter listAdapter = new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio602866);
            recyclerView.setAdapter(listAdapter);
        } else {
            // Just refresh the current adapter
            final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Restore the previous scroll position
        restoreListPosition();

        // If an item in the list needs to start playing and we have a service
        // then start playing that item now
        final AudioService tmpService = audioService;
        final Playlist tmpPlaylist = playlist;
        if ((tmpPlaylist != null) && (tmpService != null)) {
            // An explicit autoplay track starts only when the service is stopped, or paused on
            // another playlist. The pending start from track 0 uses the same test here. Both
            // requests are cleared even when nothing was started.
            if (autoPlayTrack >= 0) {
                boolean isCurrentPlaylist = tmpPlaylist.matches(tmpService.getPlaylist());
                if (tmpService.isStopped() || (tmpService.isPaused() && !isCurrentPlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                boolean isCurrentPlaylist = tmpPlaylist.matches(tmpService.getPlaylist());
                if (tmpService.isStopped() || (tmpService.isPaused() && !isCurrentPlaylist)) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * Moves the playlist's current index first, so the list highlights the choice even when
     * nothing can be played. A start requires an adapter item at the index and a connected
     * service. After sending the PLAY intent, an unbound activity binds and lets
     * onServiceConnected refresh the controls. A bound one refreshes them at once.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("net.mivorio.dev528355.app520497.extra.TRACK_INDEX", index);
            startService(intent);
            // Clearing the cached title view lets refreshPlaybackUi write the new track's
            // now-playing text over the old title.
            trackTitleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            refreshPlaybackUi();
        }
    }

    /**
     * The saved preference always takes priority. loadShuffleMode returns null only when the
     * preferences cannot be opened, and only then are the playlist and the service consulted, with
     * SEQUENTIAL as the last default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode result = Playlist.ShuffleMode.SEQUENTIAL;
        Playlist.ShuffleMode mode = loadShuffleMode();
        if (mode != null) {
            result = mode;
        } else {
            if (playlist != null) {
                result = playlist.shuffleMode;
            } else if (audioService != null) {
                result = audioService.getShuffleMode();
            }
        }
        return result;
    }

    /**
     * Applies the mode to the displayed playlist and to the service's copy, updates the icon,
     * persists the mode, and shows the toast only for a non-empty message. The options menu passes
     * null so no toast appears.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, final String toast) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        final AudioService tmpService = audioService;
        Playlist servicePlaylist = null;
        if (tmpService != null) {
            servicePlaylist = tmpService.getPlaylist();
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // If the service's playlist already has the same order as the displayed one, for
                // example because it is the same instance shuffled just above, it is not shuffled
                // a second time.
                boolean samePlaylist = playlist != null && servicePlaylist.hasSameOrder(playlist);
                if (!samePlaylist) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    /**
     * Same priority as getShuffleMode: the saved preference first, then the playlist, then the
     * service, and OFF when none of them is available.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode result;
        Playlist.RepeatMode mode = loadRepeatMode();
        if (mode != null) {
            result = mode;
        } else {
            if (playlist != null) {
                result = playlist.repeatMode;
            } else if (audioService != null) {
                result = audioService.getRepeatMode();
            } else {
                result = Playlist.RepeatMode.OFF;
            }
        }
        return result;
    }

    /**
     * The service is updated before the local playlist and the preference, so playback follows the
     * new mode even if the activity holds no playlist.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, final String toast) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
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

        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    private void updateModeIcons() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    /**
     * Exactly one of play and pause is visible. Pause needs both a request for it and a service
     * holding this playlist. The buttons are looked up lazily and cached.
     */
    private void updatePlayPauseButtons(boolean showPause) {
        showPause = (showPause && isServicePlayingThisPlaylist());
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

    /**
     * SHUFFLE keeps the current drawable and applies the active tint. Every other mode resets the
     * plain shuffle drawable and applies the secondary tint.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton mButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (mButton != null) {
            switch (mode) {
                case SEQUENTIAL:
                    mButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    mButton.setColorFilter(repeatColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    mButton.setColorFilter(shuffleColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    mButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    mButton.setColorFilter(repeatColor, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    /**
     * ALL_TRACKS and ONE_TRACK use the active tint, and ONE_TRACK switches to the repeat-one
     * drawable. OFF and any other value use the plain drawable with the secondary tint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView mButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (mButton != null) {
            switch (mode) {
                case OFF:
                    mButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    mButton.setColorFilter(repeatColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    mButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    mButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    mButton.setColorFilter(shuffleColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    mButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    mButton.setColorFilter(shuffleColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    mButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    mButton.setColorFilter(repeatColor, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    private Playlist.ShuffleMode loadShuffleMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.ShuffleMode result = null;
        if (prefs != null) {
            // With no stored value the default is SEQUENTIAL. A stored string that is not a
            // ShuffleMode constant name makes valueOf throw IllegalArgumentException.
            String mode = prefs.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name());
            result = Playlist.ShuffleMode.valueOf(mode);
        }
        return result;
    }

    private Playlist.RepeatMode loadRepeatMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode result = null;
        if (prefs != null) {
            // With no stored value the default is OFF. A stored string that is not a RepeatMode
            // name makes valueOf throw IllegalArgumentException.
            String mode = prefs.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name());
            result = Playlist.RepeatMode.valueOf(mode);
        }
        return result;
    }

    private void setTrackTitle(String title) {
        // Stored before the view lookup, so the text is remembered even when the control bar has
        // no title view.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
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

    /**
     * Used for the Stopped state. The seek bar is re-found if onStop cleared it.
     */
    private void resetPosition() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Does nothing until the elapsed-time view has been looked up, because blink ticks cannot have
     * hidden it before then.
     */
    private void showCurrentTime() {
        if (blinkHandler != null && currentTimeView != null) {
            blinkHandler.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    // Blinks the elapsed time while playback is paused
    private void startTimeBlink() {
        if (blinkHandler != null) {
            blinkHandler.start();
        }
    }

    /**
     * Null and empty messages are ignored. The shared toast is created lazily with empty text and
     * then retargeted.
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
     * A style of -1 takes the text color of the themed toolbar context and keeps the current tint
     * if the theme attribute does not resolve. The secondary tint comes from the same theme, with
     * the primary as its fallback. Both are then applied to every control present in the control
     * bar.
     */
    private void applyColorTheme(int style) {
        if (style == -1) {
            final int nav = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (nav != 0) {
                shuffleColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, nav));
            }
        } else {
            shuffleColor = style;
        }
        repeatColor = shuffleColor;
        final int nav = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (nav != 0) {
            repeatColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, nav), shuffleColor);
        }

        // Style the music play controls
        ImageView mImageView = (ImageView) findViewById(R.id.play);
        if (mImageView != null) {
            mImageView.setColorFilter(shuffleColor, PorterDuff.Mode.SRC_IN);
        }
        mImageView = (ImageView) findViewById(R.id.pause);
        if (mImageView != null) {
            mImageView.setColorFilter(shuffleColor, PorterDuff.Mode.SRC_IN);
        }
        TextView mTextView = (TextView) findViewById(R.id.track_title);
        if (mTextView != null) {
            mTextView.setTextColor(shuffleColor);
        }
        mTextView = (TextView) findViewById(R.id.time_current);
        if (mTextView != null) {
            mTextView.setTextColor(shuffleColor);
        }
        mImageView = (ImageView) findViewById(R.id.prev);
        if (mImageView != null) {
            mImageView.setColorFilter(shuffleColor, PorterDuff.Mode.SRC_IN);
        }
        mImageView = (ImageView) findViewById(R.id.next);
        if (mImageView != null) {
            mImageView.setColorFilter(shuffleColor, PorterDuff.Mode.SRC_IN);
        }
        mImageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (mImageView != null) {
            mImageView.setColorFilter(repeatColor, PorterDuff.Mode.SRC_IN);
        }
        mImageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (mImageView != null) {
            mImageView.setColorFilter(repeatColor, PorterDuff.Mode.SRC_IN);
        }
        mTextView = (TextView) findViewById(R.id.time_total);
        if (mTextView != null) {
            mTextView.setTextColor(shuffleColor);
        }
    }

    /**
     * Maps a RingtoneManager type to its display name. Any other type throws
     * IllegalArgumentException, so callers pass only the three constants.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        final int resId;
        switch (ringtoneType) {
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
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
        }
        return getString(resId);
    }

    /**
     * Dispatches the control-bar buttons by view id. Play installs this playlist on the service
     * and starts the playlist's current index, or 0 with no playlist. Pause and stop go straight
     * to the service. Previous and next go through the service when it holds this playlist.
     * Otherwise they only move the playlist's current index and redraw the list.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        final int viewId = view.getId();
        AudioService tmpService = audioService;
        Intent intent;
        if (viewId == R.id.play) {
            // Play is sent only to a connected service. Before the bind completes, a tap does
            // nothing.
            if (tmpService != null) {
                // Start playing
                tmpService.setPlaylist(playlist);
                tmpService.retryCount = 0;
                intent = new Intent(tmpService.getPlayAction(), null, this, tmpService.getClass());
                int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
                intent.putExtra("net.mivorio.dev528355.app520497.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("net.mivorio.dev528355.app520497.extra.PLAYER_TYPE", 0);
                startService(intent);

                // Track the play event
                String event = getEventName();
                String activity = getString(R.string.Audio602866_activity_title);
                Analytics.logEvent("Audio", "Play", "Audio602866");
            }
        } else if (viewId == R.id.pause) {
            if (tmpService != null) {
                // Just pause, we don't need to check the playlist match
                intent = new Intent(tmpService.getPauseAction(), null, this, tmpService.getClass());
                startService(intent);
            }
        } else if (viewId == R.id.stop) {
            if (tmpService != null) {
                // Stop the player
                intent = new Intent(tmpService.getStopAction(), null, this, tmpService.getClass());
                startService(intent);
            }
        } else if (viewId == R.id.prev) {
            // Go to the previous track in the queue
            if (isServicePlayingThisPlaylist()) {
                intent = new Intent(tmpService.getPreviousAction(), null, this, tmpService.getClass());
                startService(intent);
            } else {
                // Update the playlist's current track
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                            .show();
                }
            }
        } else if (viewId == R.id.next) {
            // Advance to the next track in the queue
            if (isServicePlayingThisPlaylist()) {
                intent = new Intent(tmpService.getNextAction(), null, this, tmpService.getClass());
                startService(intent);
            } else {
                // Update the playlist's current track
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                            .show();
                }
            }
        } else if (viewId == R.id.indicator_shuffle) {
            // Any mode other than SEQUENTIAL switches back to SEQUENTIAL, so the button toggles
            // between the two.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (viewId == R.id.indicator_repeat) {
            // The button cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, with a toast naming the new
            // mode.
            final Playlist.RepeatMode mode = getRepeatMode();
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
            }
        }
    }

    /**
     * Before Android M no runtime grant existed for system settings, so writing is assumed to be
     * allowed.
     */
    private boolean canWriteSettings() {
        boolean result;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            result = true;
        } else {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * A null TelephonyManager counts as cellular. PHONE_TYPE_NONE means the device has no voice
     * radio.
     */
    private boolean isCellular() {
        TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return (manager == null) || (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Checks in order: mounted external storage, a playlist, a valid index, a non-live item. A
     * ringtone additionally needs telephony, while notification and alarm sounds do not. The item,
     * its folder and the type are then handed to SetRingtoneService, whose broadcasts
     * SetRingtoneReceiver consumes.
     */
    private void setAsRingtone(int itemIndex, int ringtoneType) {
        if (isExternalStorageMounted()) {
            // Get the item at the index
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(itemIndex)) {
                    item = playlist.getItem(itemIndex);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if (isCellular() || (ringtoneType != RingtoneManager.TYPE_RINGTONE)) {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("net.mivorio.dev528355.app520497.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("net.mivorio.dev528355.app520497.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("net.mivorio.dev528355.app520497.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                        .show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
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
        // Negative positions, such as RecyclerView's NO_POSITION of -1, are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);

        // Track the play event
        getEventName();
        getString(R.string.Audio602866_activity_title);
        Analytics.logEvent("Audio", "Play", "Audio602866");
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio602866_activity_title);
    }

    @Override
    protected final boolean shouldShowAds() {
        return adPolicy.isAllowed(this, "none");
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
    public void onCreate(Bundle savedInstanceState) {

        // Let the superclass do its thing
        super.onCreate(savedInstanceState);

        // Initialize the local broadcast manager
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Audio602866_activity_title);

        // Replaces the stub with the music_controls layout. NO_ID leaves the inflated root's own
        // id in place, and the stub is hidden if inflation yields nothing.
        ViewStub mStub = (ViewStub) findViewById(R.id.music_controls);
        if (mStub != null) {
            mStub.setLayoutResource(R.layout.music_controls);
            mStub.setInflatedId(View.NO_ID);
            final View mInflated = mStub.inflate();
            if (mInflated == null) {
                mStub.setVisibility(View.GONE);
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

        // Initialize the list with a linear layout manager
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Changes in adapter content will not resize the RecyclerView, so it skips relayout of
        // itself on updates.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // If we have a bundle with data, read the values from it
        if (savedInstanceState != null) {
            // These keys mirror onSaveInstanceState exactly. A renamed key on either side silently
            // drops that piece of state.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The title is restored at once so recreation does not flash the placeholder.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Check whether the intent asks for a track to be played
        final Intent intent = getIntent();
        if (intent != null) {
            // -1 when the extra is absent, which means no autoplay.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;
        // There are three starting paths. If the manager has no playlist and the resources
        // describe an expandable one, it is loaded from file and a broadcast is awaited. If the
        // playlist is not expandable, it is built directly from the resource arrays. If the
        // manager already holds a playlist, it is shown and the flags are restored.
        if (!Audio602866_PlaylistManager.hasPlaylist(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio602866_track_types,
                    R.array.Audio602866_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // 24 × 60 × 60 × 1000 = 86,400,000 ms, one day. When the track info dialog state
                // was restored, 0 is passed instead.
                final long maxAge = 24 * 60 * 60 * 1000;
                loadPlaylist((showingTrackInfo || (trackInfoItem != null)) ? 0 : maxAge);
            } else {
                // The non-expandable playlist is built synchronously from the four arrays. Its
                // modes come from getShuffleMode and getRepeatMode before playlist is assigned, so
                // only saved preferences or the defaults apply.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.id = "Audio602866/playlist_23";
                Playlist.PlaylistExpander resourceBuilder = builder.fromResources(this, R.array.Audio602866_track_files,
                        R.array.Audio602866_track_titles,
                        R.array.Audio602866_track_descriptions,
                        R.array.Audio602866_track_types);
                resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.name = getClass().getName();
                playlist = resourceBuilder.build();
                refreshList();
            }
        } else {
            // On a fresh start the flags are recomputed from the resources. After recreation the
            // values restored from the bundle are kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio602866_track_types,
                        R.array.Audio602866_track_files);
                needRefreshAction = playlistExpandable;
            }
            playlist = Audio602866_PlaylistManager.getPlaylist();
            if (playlist != null) {
                refreshList();
            }
            // If the manager is still expanding from an earlier instance, the progress indicator
            // resumes.
            if (Audio602866_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }

        // This will route the volume buttons to work on the music stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load any ads configured for this screen
        AdManager.loadBanner(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));
        // Save the display rotation we're starting with
        final WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            // Rotation of the default display at creation.
            displayRotation = display.getRotation();
        }

        // -1 selects the toolbar theme colors.
        applyColorTheme(-1);
    }

    /**
     * Request code 50 returns from the write-settings screen opened by
     * requestWriteSettingsPermission. The result code is not used. canWriteSettings is checked
     * again, and on success the flow continues to the storage permission step with the saved type
     * and index.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Check which request we're responding to
        if (requestCode == 50) {
            // Make sure the request was successful
            if (canWriteSettings()) {
                // Check to see if we have a pending request
                if (pendingPermissionRequest != -1 && pendingPermissionTrack != -1) {
                    setAsRingtoneWithPermission(pendingPermissionRequest, pendingPermissionTrack);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingPermissionTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1, 2 and 3 are the ringtone type codes that setAsRingtoneWithPermission
        // used for the storage permission request. An empty result array means the request was
        // cancelled. The pending state is cleared after every result, including codes passed to
        // the superclass.
        switch (requestCode) {
            case 1:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingPermissionRequest = -1;
        pendingPermissionTrack = -1;
    }

    /**
     * Second step of the ringtone flow, after write-settings access. It records the pending type
     * and track, then asks for WRITE_EXTERNAL_STORAGE with a rationale dialog when the platform
     * advises one. If the permission is already granted, it sets the sound at once and clears the
     * pending state.
     */
    private void setAsRingtoneWithPermission(int type, int itemIndex) {
        pendingPermissionRequest = type;
        pendingPermissionTrack = itemIndex;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Ask for permission
                                        ActivityCompat.requestPermissions(Audio602866.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionRequest);
                                        break;
                                    default:
                                        pendingPermissionRequest = -1;
                                        pendingPermissionTrack = -1;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionRequest = -1;
                                pendingPermissionTrack = -1;
                            }
                        });
            } else {
                // No explanation needed; request the permission
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // Permission has already been granted
            switch (type) {
                case 1:
                    setAsRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermissionRequest = -1;
            pendingPermissionTrack = -1;
        }
    }

    /**
     * First step of the ringtone flow when the app may not write system settings. After
     * confirmation it opens the system screen for this package, and onActivityResult(50) resumes
     * the flow. Declining or cancelling clears the pending type and track.
     */
    private void requestWriteSettingsPermission(int type, int itemIndex) {
        pendingPermissionRequest = type;
        pendingPermissionTrack = itemIndex;
        // Explain that to set a ringtone, you must allow Write Settings rights
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Ask for permission to write settings
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The URI names this app's package, so the system screen opens on
                                // its own entry.
                                intent.setData(Uri.parse("package:net.mivorio.dev528355.app520497"));
                                startActivityForResult(intent, 50);
                                break;
                            default:
                                pendingPermissionRequest = -1;
                                pendingPermissionTrack = -1;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingPermissionTrack = -1;
                    }
                });
    }

    /**
     * The group id carries the action (1 ringtone, 2 notification, 3 alarm, 4 share, 6 track info)
     * and the item id carries the playlist index, and onContextItemSelected decodes both. An
     * invalid index produces an empty menu. The ringtone entry appears only on devices with
     * telephony.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu contextMenu, int itemIndex) {

        // Add some default items to the menu
        Playlist tmpPlaylist = playlist;
        if ((tmpPlaylist != null) && tmpPlaylist.isValidIndex(itemIndex)) {
            AudioItem audioItem = tmpPlaylist.getItem(itemIndex);
            if (audioItem != null) {
                contextMenu.setHeaderTitle(audioItem.title);
                contextMenu.add(6, itemIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && isCellular()) {
                contextMenu.add(1, itemIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                contextMenu.add(2, itemIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                contextMenu.add(3, itemIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                contextMenu.add(4, itemIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {

        // Let the superclass do its stuff
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Decodes the group id as the action and the item id as the playlist index. An item id of -1
     * goes to the superclass. Each handled group returns true, and a play event is logged once if
     * a group started playback.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean result = false;
        final int itemIndex = item.getItemId();
        if (itemIndex != -1) {
            result = true;
            final int groupId = item.getGroupId();
            Intent intent = null;
            AudioService tmpService = audioService;
            boolean playStarted = false;
            switch (groupId) {
                case 1:
                    if (ringtoneEnabled) {
                        // Without write-settings access the flow starts at the settings screen.
                        // Otherwise it goes straight to the storage permission step. Groups 2 and
                        // 3 repeat this with their own type code.
                        if (canWriteSettings()) {
                            setAsRingtoneWithPermission(1, itemIndex);
                        } else {
                            requestWriteSettingsPermission(1, itemIndex);
                        }
                    }
                    break;
                case 2:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            setAsRingtoneWithPermission(2, itemIndex);
                        } else {
                            requestWriteSettingsPermission(2, itemIndex);
                        }
                    }
                    break;
                case 3:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            setAsRingtoneWithPermission(3, itemIndex);
                        } else {
                            requestWriteSettingsPermission(3, itemIndex);
                        }
                    }
                    break;
                case 4:
                    if (shareEnabled) {
                        int messageId = 0;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(itemIndex);
                            if (audioItem != null) {
                                // describeTrack builds the text from the item's title, artist,
                                // album, year and URL. The label fallback applies only to an empty
                                // result.
                                String message = describeTrack(audioItem);
                                if (message.length() == 0) {
                                    message = getString(R.string.listening_to, TrackLabels.getLabel(this, currentIndex));
                                }
                                intent = new Intent("android.intent.action.SEND");
                                intent.setType("text/plain");
                                intent.putExtra(android.content.Intent.EXTRA_TEXT, message);
                            } else {
                                messageId = R.string.error_could_not_get_selected_item;
                            }
                        } else {
                            messageId = R.string.error_no_playlist;
                        }
                        if (messageId != 0) {
                            Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                case 6:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemIndex);
                        if (audioItem != null) {
                            // The item is stored first, and showDialog(3) then shows the progress
                            // dialog. onPrepareDialog(3) reads the item and starts the lookup.
                            trackInfoItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                // Download-then-play: a PLAY intent for AudioService carries the track index,
                // playlist id, manager prefix, optional title, and a PendingIntent that reloads
                // the saved playlist. The cache service fires it when the download completes.
                // Without a bound cache service, the same PendingIntent travels in a DOWNLOAD
                // intent.
                case 11: { // Download and play
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(itemIndex);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                            // Set up a pending intent that starts playing the item
                            // when the download completes
                            int requestCode = RequestCodes.next();
                            Playlist inPlaylist = playlist;
                            final String itemTitle = audioItem.title;
                            Intent delegateIntent = new Intent("net.mivorio.dev528355.app520497.audio.action.PLAY",
                                    null, this, AudioService.class);
                            delegateIntent.putExtra("net.mivorio.dev528355.app520497.extra.TRACK_INDEX", itemIndex);
                            delegateIntent.putExtra("net.mivorio.dev528355.app520497.extra.PLAYER_TYPE", 0);
                            if (inPlaylist != null) {
                                delegateIntent.putExtra("net.mivorio.dev528355.app520497.extra.PLAYLIST_ID", inPlaylist.id);
                            }
                            delegateIntent.putExtra("net.mivorio.dev528355.app520497.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio602866_PlaylistManager.getPrefix());
                            if (itemTitle != null && !itemTitle.isEmpty()) {
                                delegateIntent.putExtra("net.mivorio.dev528355.app520497.extra.TITLE", itemTitle);
                            }
                            Intent loadIntent = Audio602866_PlaylistManager.createLoadIntent(this, "Audio602866_playlist.json");
                            PendingIntent pendingDownloadLoadIntent = PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0);
                            delegateIntent.putExtra("net.mivorio.dev528355.app520497.extra.PLAYLIST_LOAD_INTENT",
                                    pendingDownloadLoadIntent);
                            // Deliver the item when the download is complete
                            PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, delegateIntent, 0);
                            // Playback counts as started once the download is handed over, so the
                            // play event is logged even though playback begins later.
                            if (pendingIntent != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(audioItem.uri, false, true, pendingIntent);
                                } else {
                                    intent = new Intent("net.mivorio.dev528355.app520497.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("net.mivorio.dev528355.app520497.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("net.mivorio.dev528355.app520497.extra.AUTOPLAY", true);
                                    intent.putExtra("net.mivorio.dev528355.app520497.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(intent);
                                }
                                playStarted = true;
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
                break;
                case 12:  // Download
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemIndex);
                        // Only cacheable items that are not live streams can be queued. Without
                        // the bound service, the request goes through a DOWNLOAD intent with
                        // AUTOPLAY false.
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.queueDownload(audioItem.uri);
                            } else {
                                intent = new Intent("net.mivorio.dev528355.app520497.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("net.mivorio.dev528355.app520497.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("net.mivorio.dev528355.app520497.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                case 13:  // Cancel download
                    // Cancelling needs the bound cache service. There is no intent fallback here.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(itemIndex);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                case 14:  // Play
                case 15:  // Play downloaded track
                    playTrack(itemIndex);
                    playStarted = true;
                    break;
                case 16:  // Pause
                    // Pause and stop act only when the service holds this playlist and the row is
                    // its current track, so menus on other rows do not control the playing track.
                    if (tmpService != null && playlist != null) {
                        if (playlist.matches(tmpService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
                            tmpService.retryCount = 0;
                            tmpService.setAutoPlay(false);
                            intent = new Intent(tmpService.getPauseAction(), null, this, tmpService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case 17:  // Stop
                    if (tmpService != null && playlist != null) {
                        if (playlist.matches(tmpService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
                            tmpService.retryCount = 0;
                            tmpService.setAutoPlay(false);
                            intent = new Intent(tmpService.getStopAction(), null, this, tmpService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case 18:  // Reset
                    // For the current track of this playlist the service also seeks to 0. For any
                    // other row only the cached position is reset, and only when the cache service
                    // is bound. The list redraws when a cached position changed.
                    boolean cacheChanged = false;
                    if (tmpService != null && playlist != null) {
                        if (playlist.matches(tmpService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
                            tmpService.retryCount = 0;
                            tmpService.setAutoPlay(false);
                            tmpService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setPosition(playlist.getUri(itemIndex), 0);
                            }
                            cacheChanged = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setPosition(playlist.getUri(itemIndex), 0);
                            cacheChanged = true;
                        }
                        if (cacheChanged) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19:  // Delete download
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemIndex);
                        if (audioItem != null) {
                            // Without the bound cache service, deletion goes through a DELETE
                            // intent to the service.
                            if (audioCacheService != null) {
                                audioCacheService.deleteDownload(audioItem.uri);
                            } else {
                                intent = new Intent("net.mivorio.dev528355.app520497.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("net.mivorio.dev528355.app520497.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                default:
                    result = super.onContextItemSelected(item);
                    break;
            }
            if (playStarted) {
                // Track the play event
                getEventName();
                getString(R.string.Audio602866_activity_title);
                Analytics.logEvent("Audio", "Play", "Audio602866");
            }
        } else {
            result = super.onContextItemSelected(item);
        }
        return result;
    }

    /**
     * Dialog 2 is the track info dialog, and its OK and cancel paths both clear showingTrackInfo.
     * Dialog 3 is the indeterminate progress shown while the lookup runs. Cancelling it stops the
     * task, forgets the item and removes the dialog, so the next showDialog(3) builds a new one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog result = null;
        switch (id) {
            case 2: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                result = new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info)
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
            }
            break;

            case 3:
                ProgressDialog mProgressDialog = new ProgressDialog(this);
                result = mProgressDialog;
                mProgressDialog.setMessage(getString(R.string.getting_track_info));
                mProgressDialog.setIndeterminate(true);
                mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // A cancel after the lookup has already delivered finds no task and leaves
                        // the state alone.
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
                result = super.onCreateDialog(id);
        }
        return result;
    }

    /**
     * Share becomes an always-visible action, or is removed. The refresh item is kept only when
     * needRefreshAction is set, and a refresh requested earlier starts its progress now that the
     * item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareShowAsAction) {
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
            if (refreshInProgress) {
                startRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.createOptionsMenu(menuInflater, menu);
    }

    /**
     * Dialog 2 is refilled on every show from the trackInfo fields. Each section with its heading
     * and separator is hidden when its text is null or empty. Dialog 3 starts the lookup matching
     * the item's type: stream metadata, asset file, or remote file.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                // Without showingTrackInfo or an inflated view, the dialog keeps its previous
                // contents.
                if (showingTrackInfo && (trackInfoView != null)) {

                    // Set the title
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        String text;
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            text = trackInfoTitle;
                        } else {
                            // The title section is always shown, with a placeholder when there is
                            // no title.
                            text = getString(R.string.track_has_no_title);
                        }
                        textView.setText(text);
                    }

                    // Set the artist
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View separator = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (separator != null) {
                            separator.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (separator != null) {
                            separator.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    // Set the album
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    separator = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (separator != null) {
                            separator.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (separator != null) {
                            separator.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    // Set the year
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    separator = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (separator != null) {
                            separator.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (separator != null) {
                            separator.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    // Set the Shoutcast text
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    separator = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (separator != null) {
                            separator.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (separator != null) {
                            separator.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    // Set the description
                    heading = trackInfoView.findViewById(R.id.description_heading);
                    separator = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (separator != null) {
                            separator.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            // Restore the saved scroll position
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted so the scroll runs after the new description has been
                                // laid out. Scrolling earlier would be limited by the old content
                                // height.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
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
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case 3: {
                // Start the task that gets the track info
                final AudioItem tmpItem = trackInfoItem;
                if (tmpItem != null) {
                    if (tmpItem.type.isLiveStream()) {
                        // Get the track info from the stream
                        if (isNewHtml(tmpItem.uri)) {
                            trackInfoItem = tmpItem;
                            StreamInfoTask.ResultListener listener = new Audio602866_TrackInfoLoadListener(this, tmpItem);
                            StreamInfoTask task = new StreamInfoTask(listener);
                            trackInfoTask = task;
                            task.execute(new String[]{tmpItem.uri});
                        } else {
                            showTrackInfo(tmpItem, LoadResult.empty());
                        }
                    } else {
                        trackInfoItem = tmpItem;
                        TrackInfoListener listener = new TrackInfoShowListener(this, tmpItem);
                        if (tmpItem.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(listener);
                            trackInfoTask = task;
                            try {
                                // Asset paths are relative to the playlist's folder when one is
                                // set. Example: folder "audio" and uri "a.mp3" open "audio/a.mp3".
                                String filename = tmpItem.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                if (folder != null && !"".equals(folder)) {
                                    filename = folder + "/" + filename;
                                }
                                task.execute(new AssetFileDescriptor[]{getAssets().openFd(filename)});
                            } catch (IOException ioe) {
                                // When the asset cannot be opened, the lookup state is cleared and
                                // an empty result is posted, so the dialog still opens with the
                                // title and description.
                                ioe.printStackTrace();
                                trackInfoTask = null;
                                trackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            showTrackInfo(tmpItem, LoadResult.empty());
                                        }
                                    });
                                }
                            }
                        } else {
                            RemoteInfoTask task = new RemoteInfoTask(listener);
                            trackInfoTask = task;
                            task.execute(new String[]{tmpItem.uri});
                        }
                    }
                } else {
                    // With no item there is nothing to look up, so the progress dialog is removed
                    // in a posted runnable after this prepare call returns.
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
            break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if (shuffleMenu != null) {
                final Playlist.ShuffleMode mode = getShuffleMode();
                int shuffleId = mode == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem selectedItem = shuffleMenu.findItem(shuffleId);
                if (selectedItem != null) {
                    selectedItem.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatMenu = repeatItem.getSubMenu();
            if (repeatMenu != null) {
                final Playlist.RepeatMode mode = getRepeatMode();
                int repeatId = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        repeatId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatId = R.id.repeat_mode_all;
                        break;
                }
                MenuItem selectedItem = repeatMenu.findItem(repeatId);
                if (selectedItem != null) {
                    selectedItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /** Forgets the running track info lookup and the item it was for. */
    void clearLoadingState() {
        trackInfoTask = null;
        trackInfoItem = null;
    }

    /** A new info dialog opens scrolled to the top. */
    void refreshTrackInfoViews() {
        trackInfoScrollY = 0;
    }

    /** Drops the built track info dialog so the next showDialog builds it for the new item. */
    void prepareTrackInfoDialog() {
        removeDialog(2);
    }

    /**
     * Entry point for lookup results. The task and item are cleared at once, and the UI work is
     * posted to the main-thread handler. It removes the progress dialog, fills the fields, resets
     * the scroll and shows dialog 2. Because removeDialog(2) is not called here,
     * prepareTrackInfoDialog is what forces a rebuild.
     */
    void showTrackInfo(final AudioItem item, final LoadResult result) {

        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    fillTrackInfo(item, result);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Fills the dialog fields from the item and an optional stream result. Identity with
     * LoadResult.empty() means no data. A real result appends the song title after a blank line
     * and builds five status lines. Example: title "Morning Show" and song "Song A" give "Morning
     * Show", a blank line, then "Song A". Artist, album and year are always blanked, so those
     * sections stay hidden.
     */
    private void fillTrackInfo(AudioItem item, LoadResult result) {
        String shoutcastText;
        if (result != null && result != LoadResult.empty()) {
            String lineEnding = System.getProperty("line.separator");
            if (result.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + lineEnding + lineEnding + result.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }
            shoutcastText = new StringBuilder()
                    .append(getString(result.online != 0 ? R.string.metadata_status_online :
                            R.string.metadata_status_offline))
                    .append(lineEnding)
                    .append(getString(R.string.metadata_current_listeners,
                            result.currentListeners, result.uniqueListeners))
                    .append(lineEnding)
                    .append(getString(R.string.metadata_peak_listeners,
                            result.peakListeners))
                    .append(lineEnding)
                    .append(getString(R.string.metadata_max_listeners,
                            result.maxListeners))
                    .append(lineEnding)
                    .append(getString(R.string.metadata_bitrate,
                            result.bitrate))
                    .toString();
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

    /**
     * Always returns "audio_event".
     */
    private static String getEventName() {
        String name = "Audio".toLowerCase();
        return name + "_event";
    }

    /**
     * Builds the share text. A titled item gives the title, then artist, album and year in
     * parentheses, skipping absent parts, then a space and the URI when the item has a URL.
     * Example: title "Song", artist "A", no album, year "1999" gives "Song (A, 1999)". An untitled
     * item gives only its URI. The result always goes through the listening_to string.
     */
    private String describeTrack(AudioItem item) {
        String message = "";
        if (item != null) {
            String text = item.title;
            if (text != null && text.length() > 0) {
                String trackInfoArtist = item.artist;
                String trackInfoAlbum = item.album;
                String trackInfoYear = item.year;
                boolean artistSpecified = trackInfoArtist != null && trackInfoArtist.length() > 0;
                boolean albumSpecified = trackInfoAlbum != null && trackInfoAlbum.length() > 0;
                boolean yearSpecified = trackInfoYear != null && trackInfoYear.length() > 0;
                if (artistSpecified || albumSpecified || yearSpecified) {
                    text = text + " (";
                    if (artistSpecified) {
                        text = text + trackInfoArtist;
                        if (albumSpecified) {
                            text = text + ", " + trackInfoAlbum;
                        }
                        if (yearSpecified) {
                            text = text + ", " + trackInfoYear;
                        }
                    } else if (albumSpecified) {
                        text = text + trackInfoAlbum;
                        if (yearSpecified) {
                            text = text + ", " + trackInfoYear;
                        }
                    } else if (yearSpecified) {
                        text = text + trackInfoYear;
                    }
                    text = text + ")";
                }
                if (item.hasUrl()) {
                    // Add the track URL
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += item.uri;
                }
                message = text;
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    message = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, message);
    }

    /**
     * For expandable playlists only: ads refresh, then the manager's status decides the next step.
     * EXPANDED triggers a new expansion, SAVED a load with a one-day age limit (86,400,000 ms),
     * and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio602866_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                final long maxAge = 24 * 60 * 60 * 1000;
                loadPlaylist(maxAge);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // Save the state of the components to a bundle
        if (trackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && (trackInfoView != null)) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY",
                        trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription",
                trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Binds the audio service with the START action and player type 0, binds the cache service,
     * and registers the three local receivers. Each of these happens only when onStop has undone
     * it, which the null fields and flags track. The controls are then refreshed for the service's
     * current state.
     */
    @Override
    public void onStart() {
        super.onStart();

        podcastPrefs = PodcastPreferences.getPlayerType(this);

        // Bind to the audio service
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("net.mivorio.dev528355.app520497.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("net.mivorio.dev528355.app520497.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
            // Set immediately, before the connection arrives, so a quick stop still unbinds and a
            // second onStart does not bind again.
            cacheBound = true;
        }

        // Register a local broadcast receiver for the audio service notifications
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("net.mivorio.dev528355.app520497.broadcast.STATE_CHANGED");
            intentFilter.addAction("net.mivorio.dev528355.app520497.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("net.mivorio.dev528355.app520497.broadcast.POSITION_CHANGED");
            intentFilter.addAction("net.mivorio.dev528355.app520497.broadcast.TRACK_CHANGED");
            intentFilter.addAction("net.mivorio.dev528355.app520497.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            // The null checks on the new receivers cannot fail. Registration happens once per
            // start because onStop clears each field.
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        // Register a local broadcast receiver for the ringtone service
        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("net.mivorio.dev528355.app520497.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("net.mivorio.dev528355.app520497.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        // Register a local broadcast receiver for the playlist manager
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "net.mivorio.dev528355.app520497.Audio602866.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("net.mivorio.dev528355.app520497.Audio602866.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("net.mivorio.dev528355.app520497.Audio602866.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("net.mivorio.dev528355.app520497.Audio602866.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("net.mivorio.dev528355.app520497.Audio602866.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        refreshPlaybackUi();
    }

    /**
     * Undoes onStart. An expandable playlist is saved unless the manager is already saving, the
     * sync task is cancelled, both services are unbound, and the receivers are unregistered.
     * Cached views are cleared so the next refresh finds them again, and the elapsed time is left
     * visible.
     */
    @Override
    public void onStop() {
        super.onStop();

        // Skipped while the manager is saving, which avoids issuing a second SAVE for the same
        // file.
        if (playlistExpandable && !Audio602866_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (cacheBound) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
        }

        if (serviceBinding || serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        trackTitleView = null;
        // Clearing seekBar also ends the progress tick, because the tick re-posts only while
        // seekBar is non-null.
        seekBar = null;
        stopRefreshProgress();
        if (blinkHandler != null) {
            showCurrentTime();
        }
    }

    /**
     * Items that return false here fall through to the superclass, which is why the shuffle items
     * return false. Share prefers the service's now-playing text and URI. Without a playing track
     * it describes the playlist's current item, and with nothing at all it uses a label fallback.
     * Refresh saves the list position, then starts an expansion.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean result = true;
        Intent intent;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                result = false;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                result = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    result = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    result = false;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    result = false;
                }
                break;
            case R.id.share:
                String message = "";
                final AudioService tmpService = audioService;
                if (tmpService != null && tmpService.hasTrack()) {
                    String title = tmpService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem = tmpService.getCurrentItem();
                    if ((audioItem != null) && audioItem.hasUrl()) {
                        if (message.length() > 0) {
                            message += " ";
                        }
                        message += audioItem.uri;
                    }
                } else {
                    Playlist tmpPlaylist = playlist;
                    if (tmpPlaylist != null && tmpPlaylist.getCurrentIndex() != -1) {
                        message = describeTrack(playlist.getCurrentItem());
                    }
                }
                if (message.length() == 0) {
                    message = getString(R.string.listening_to, TrackLabels.getLabel(this, currentIndex));
                }
                intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, message);
                startActivity(intent);
                break;
            case R.id.stop:
                // Stop the player
                final AudioService audioService = this.audioService;
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.refresh:
                // Reload the playlist, remembering the current list position
                saveListPosition();
                expandPlaylist();

                // Track the refresh event
                final String eventName = getEventName();
                final String action = getString(R.string.Audio602866_activity_title);
                Analytics.logEvent("Audio", "Refresh", "Audio602866");
                break;
            default:
                result = false;
        }

        return result || super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {

        // Make sure a running track info task is cancelled so it doesn't leak
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        trackInfoItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    public void onPause() {
        // Save the list position
        super.onPause();
        // Runs on every pause, so the scroll index and player state survive recreation and process
        // death.
        saveListPosition();
        retainedInstance = false;
    }

    /**
     * A fixed-name preferences file holding the shuffle and repeat modes. It is separate from the
     * getPreferences file that holds the list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("net.mivorio.dev528355.app520497.AudioActivity", MODE_PRIVATE);
    }

    /**
     * True when the URL differs from lastBadHtml. A null URL gives false, so no lookup starts.
     */
    private boolean isNewHtml(String url) {

        boolean result = false;
        if (url != null) {
            result = !url.equals(lastBadHtml);
        }
        return result;
    }

    /**
     * True only when the cache service is bound, the name is non-empty, and the file exists at the
     * cache service's path for that name.
     */
    private boolean cachedFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCachedFilePath(fileName)).exists();
    }

    /**
     * Carries the service's state into a freshly loaded playlist and installs it on the service.
     * If the service already holds the displayed playlist, only the player state is copied. If it
     * holds an unrelated playlist, nothing changes. Otherwise the current index is copied, or
     * looked up from the service's current item, first by identity and then by URI.
     */
    private void syncServicePlaylist(Playlist loadedPlaylist) {
        final AudioService tmpService = audioService;
        if (tmpService != null && loadedPlaylist != null) {
            Playlist inServicePlaylist = tmpService.getPlaylist();
            if (inServicePlaylist != null) {
                // Only copy the current track if the service isn't holding the displayed playlist
                if (!inServicePlaylist.isEqualTo(playlist)) {
                    if (!inServicePlaylist.matches(loadedPlaylist)) {
                        return;
                    }
                    int currentTrackIndex = inServicePlaylist.getCurrentIndex();
                    // The service playlist's index is kept only if it points at the service's
                    // current item. Example: index 4 holding item X while X plays copies 4. A
                    // mismatch searches the loaded playlist for X instead, and -1 results when X
                    // is not there.
                    if ((currentTrackIndex == -1)
                            || !AudioItem.areSame(inServicePlaylist.getItem(currentTrackIndex), tmpService.getCurrentItem())) {
                        // Use the service's current track
                        AudioItem item = tmpService.getCurrentItem();
                        if (item != null) {
                            currentTrackIndex = loadedPlaylist.indexOf(item);
                            if (currentTrackIndex == -1) {
                                // Check if the URI matches
                                currentTrackIndex = loadedPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            currentTrackIndex = -1;
                        }
                    }
                    // An index the loaded playlist cannot hold, including -1, leaves that
                    // playlist's own index unchanged.
                    if (loadedPlaylist.isValidIndex(currentTrackIndex)) {
                        loadedPlaylist.setCurrentIndex(currentTrackIndex);
                    }
                }
                loadedPlaylist.playerState = tmpService.getPlaybackState();
            }
            // Reached when the service's playlist was null too, so a service without a playlist
            // receives the loaded one.
            tmpService.setPlaylist(loadedPlaylist);
            tmpService.retryCount = 0;
        }
    }

    /**
     * Only MEDIA_MOUNTED counts. Read-only and every other state return false.
     */
    private static boolean isExternalStorageMounted() {
        boolean result = false;
        final String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            result = true;
        }
        return result;
    }

    /**
     * Scans the playlist and brings the audio cache states in line with the
     * cached files and with the track the audio service is playing.
     */
    final class CacheSyncTask extends AsyncTask {

        /**
         * Must be set before execute, because doInBackground reads the activity's playlist and
         * services on the worker thread.
         */
        Audio602866 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            // The boolean is returned boxed as the task result, and onPostExecute redraws the list
            // only when it is true.
            boolean itemsChanged = false;
            Playlist tmpPlaylist = activity.playlist;
            if (tmpPlaylist != null && (activity.audioCacheService != null)) {
                // isEnabled decides whether downloaded files may count as cached.
                // isAutoDownloadEnabled decides whether queued downloads restart.
                boolean singleItemPlaying = CacheSettings.isEnabled();
                boolean queueFull = CacheSettings.isAutoDownloadEnabled();
                final AudioService tmpService = activity.audioService;
                if (tmpService != null) {

                    final boolean playingPlaylist = tmpPlaylist.matches(tmpService
                            .getPlaylist());
                    // When the service plays another playlist, the empty item stands in for the
                    // current item, so no row matches as current.
                    AudioItem currentItem = playingPlaylist ? tmpService.getCurrentItem() :
                            AudioItem.empty();

                    // Scan the entire playlist for updates
                    int size = tmpPlaylist.size();
                    // The loop checks isCancelled on each pass, so onStop's cancel stops the scan
                    // between items.
                    for (int track = 0; (track < size) && !isCancelled(); track++) {
                        AudioItem item = tmpPlaylist.getItem(track);
                        if (item != null) {
                            String url = item.uri;
                            final boolean current = item.matches(currentItem);

                            // Check the status of any downloads and downloaded items
                            if (activity.audioCacheService.contains(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                                // A cached item loses its flag when caching is disabled or its
                                // file is gone.
                                if (cacheItem.downloaded) {
                                    if (!singleItemPlaying
                                            || !activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setCached(url, false);
                                        itemsChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // Check that the cached files exist
                                    if (singleItemPlaying
                                            && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setCached(url, true);
                                    } else {
                                        activity.audioCacheService.setState(url,
                                                CacheItem.CacheState.NONE);
                                    }
                                    itemsChanged = true;
                                }

                                // Finally check that the status is correct for other states
                                CacheItem.CacheState state = cacheItem.state;

                                // Restart 'queued' downloads
                                if (queueFull && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.queueDownload(item.uri);
                                    }
                                }

                                // If an item is playing, make sure it is still playing
                                else if ((state == CacheItem.CacheState.PLAYING)
                                        || (state == CacheItem.CacheState.STREAMING)) {
                                    if (!playingPlaylist || !current) {
                                        activity.audioCacheService.setState(url,
                                                CacheItem.CacheState.STOPPED);
                                        itemsChanged = true;
                                    }
                                }
                            }

                            if (playingPlaylist && current) {
                                // The AudioService is the authority for the currently playing item.
                                if (tmpService.isPlaying()) {
                                    if (tmpService.isStreaming()) {
                                        activity.audioCacheService.setState(url,
                                                CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setState(url,
                                                CacheItem.CacheState.PLAYING);
                                    }
                                    itemsChanged = true;
                                } else if (tmpService.isPaused()) {
                                    activity.audioCacheService.setState(url, CacheItem.CacheState.PAUSED);
                                    itemsChanged = true;
                                }
                            }
                        }
                    }
                } else {

                    // Scan the entire playlist for updates to downloaded and downloading items
                    int size = tmpPlaylist.size();
                    for (int track = 0; (track < size) && !isCancelled(); track++) {
                        AudioItem item = tmpPlaylist.getItem(track);
                        if (item != null) {
                            String url = item.uri;
                            if (activity.audioCacheService.contains(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                                if (cacheItem.downloaded) {
                                    if (!singleItemPlaying
                                            || !activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setCached(url, false);
                                        itemsChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // Check that the cached files exist
                                    if (singleItemPlaying
                                            && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setCached(url, true);
                                    } else {
                                        activity.audioCacheService.setState(url,
                                                CacheItem.CacheState.NONE);
                                    }
                                    itemsChanged = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            return itemsChanged;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * A cancelled task skips the redraw, so a sync that finishes after onStop does not touch
         * the list.
         */
        @Override
        protected final void onPostExecute(Object result) {
            boolean itemsChanged = (Boolean) result;
            if (!isCancelled()) {
                if (itemsChanged && activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Registered in onStart for the manager's five broadcasts. LOADED and EXPANDED install the new
     * playlist while keeping the user's modes, sync it with the service and redraw. LOADED also
     * saves it again and refreshes the controls. NOT_LOADED starts an expansion. EXPANDED and an
     * ERROR_EXPANDING error both end the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("net.mivorio.dev528355.app520497.Audio602866.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                final AudioService tmpService = audioService;
                // Evaluated before the playlist is replaced, against the old one. A null service
                // gives false, a service with no playlist gives true, and a service holding an
                // unrelated playlist gives false, so another screen's playback is not replaced.
                boolean updateService = !(tmpService == null
                        || (tmpService.getPlaylist() != null && !tmpService.getPlaylist().matches(playlist)));

                // Save the current repeat and shuffle modes before replacing the playlist
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio602866_PlaylistManager.getPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Sync the loaded playlist to the service playlist, if there is one
                    syncServicePlaylist(playlist);

                    refreshList();
                    updateModeIcons();

                    // Resave the playlist
                    savePlaylist();

                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                    refreshPlaybackUi();
                    if (audioService != null && isServicePlayingThisPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startTimeBlink();
                    }
                }
            } else if ("net.mivorio.dev528355.app520497.Audio602866.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // Kick off the playlist expansion
                expandPlaylist();
            } else if ("net.mivorio.dev528355.app520497.Audio602866.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                final AudioService tmpService = audioService;
                boolean updateService = !(tmpService == null
                        || (tmpService.getPlaylist() != null && !tmpService.getPlaylist().matches(playlist)));

                // Save the current repeat and shuffle modes before replacing the playlist
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio602866_PlaylistManager.getPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Sync the expanded playlist to the service playlist, if there is one
                    syncServicePlaylist(playlist);

                    refreshList();
                    updateModeIcons();

                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }

                stopRefreshProgress();
            } else if ("net.mivorio.dev528355.app520497.Audio602866.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
                // Nothing to do when the playlist has been saved
            } else if ("net.mivorio.dev528355.app520497.Audio602866.PlaylistManager.broadcast.ERROR".equals(action)) {
                String extraStatus = intent.getStringExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.STATUS");
                if (extraStatus != null) {
                    // An unknown status string makes valueOf throw IllegalArgumentException.
                    // Statuses other than ERROR_EXPANDING are ignored.
                    PlaylistStatus mStatus = PlaylistStatus.valueOf(extraStatus);
                    switch (mStatus) {
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;
                    }
                }
            }
        }
    }

    /**
     * Registered in onStart for the service's five broadcasts. Every broadcast is dropped unless
     * the service holds this playlist, so playback from another screen does not touch these
     * controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isServicePlayingThisPlaylist()) {
                return;
            }
            if ("net.mivorio.dev528355.app520497.broadcast.STATE_CHANGED".equals(action)) {
                // The service's playback state changed, update the playback UI
                String extraState = intent.getStringExtra("net.mivorio.dev528355.app520497.extra.STATE");

                int playerType = intent.getIntExtra("net.mivorio.dev528355.app520497.extra.PLAYER_TYPE", 0);

                // A missing STATE extra makes valueOf throw NullPointerException, and an unknown
                // name throws IllegalArgumentException.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(extraState);

                switch (state) {
                    // Preparing shows pause, ends any blink and zeroes the time before the
                    // duration is known.
                    case Preparing:

                        // Initialize progress indicators
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        showCurrentTime();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    case Stopped:

                        // Use zeros for the times
                        resetPosition();
                        updatePlayPauseButtons(false);
                        showCurrentTime();
                        // The title is blanked on stop unless it already shows the placeholder.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    case Playing:

                        // A full refresh sets the duration and restarts the progress tick.
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        showCurrentTime();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        // Paused keeps the position and blinks the elapsed time until the next
                        // Playing or Stopped broadcast.
                        startTimeBlink();
                        break;

                    default:
                        break;
                }
                // The list redraws on every state change so the row for the current track shows
                // the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("net.mivorio.dev528355.app520497.broadcast.POSITION_CHANGED".equals(action)) {
                // The playback position changed, update the seek bar and the time
                if (seekBar != null) {
                    // The position defaults to 0 when the extra is missing.
                    int seekPosition = intent.getIntExtra("net.mivorio.dev528355.app520497.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
            } else if ("net.mivorio.dev528355.app520497.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // The service's now-playing text changed
                String nowPlayingText = intent
                        .getStringExtra("net.mivorio.dev528355.app520497.extra.NOW_PLAYING_TEXT");

                // Empty text shows the placeholder. Non-empty text is blanked while the service is
                // stopped and a real title is shown. Example: a stopped service showing "Song"
                // that receives "Song" shows "".
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    AudioService mService = audioService;
                    boolean showingNowPlaying = ((mService != null) && (mService
                            .getPlaybackState() == AudioService.PlaybackState.Stopped)) &&
                            ((statusText != null) && !statusText.equals(getString(R.string
                                    .no_track)));
                    if (showingNowPlaying) {
                        nowPlayingText = "";
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if ("net.mivorio.dev528355.app520497.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do when the track changes
            } else if ("net.mivorio.dev528355.app520497.broadcast.ERROR".equals(action)) {
                // The service received an error getting a track
                String errorMessage = intent
                        .getStringExtra("net.mivorio.dev528355.app520497.extra.ERROR_MESSAGE");
                // The error text replaces the title, and a null message leaves the title
                // unchanged.
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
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
     * Registered in onStart for the ringtone service's two actions. It consumes both without any
     * visible feedback.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("net.mivorio.dev528355.app520497.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Nothing to do when the ringtone has been set
            } else if ("net.mivorio.dev528355.app520497.SetRingtoneService.ERROR".equals(action)) {
                // Errors are not shown
            }
        }
    }
}
