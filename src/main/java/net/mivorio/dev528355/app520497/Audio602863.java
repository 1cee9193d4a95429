/*
 * Runs an audio playlist screen. It builds or loads a playlist and shows it in a RecyclerView.
 * Playback goes to a bound AudioService, and a bound AudioCacheService keeps track of downloaded
 * copies of tracks. onStart binds both services and registers three local broadcast receivers.
 * onStop saves an expandable playlist, unbinds the services and unregisters the receivers, so
 * callbacks can run while playerService or cacheService is still null. Playlists arrive either
 * built from resource arrays in onCreate or through Audio602863_PlaylistManager broadcasts, and
 * then syncServicePlaylist and refreshPlaylistView bring the service and the list into line.
 * Player broadcasts drive the seek bar, time labels, title and play/pause buttons, but only while
 * isCurrentPlaylist holds.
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
 * Listens to its own control buttons, to row taps and to the adapter's context menu requests, and
 * answers all of them on the main thread.
 */
public class Audio602863 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {
    private static boolean trackingEnabled = true;
    /**
     * Static, so every instance of this screen shares one policy object; shouldShowAds asks it
     * whether ads may be shown.
     */
    private static MivorioActivity.AdPolicy activityHelper = new MivorioActivity.AdPolicy();
    private int controlsColor;
    private String trackTitle;
    /**
     * Null until playerConnection connects and again after onDestroy; onServiceDisconnected clears
     * only serviceBound and leaves this reference in place.
     */
    private AudioService playerService;
    private AudioServiceReceiver audioReceiver;

    /**
     * Marks that a bind to the cache service was requested, not only that it connected: onStart
     * sets it right after bindService, so onStop unbinds even when the connection has not arrived
     * yet.
     */
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * A new task is started on each cache service connection, and onStop cancels it, so at most
     * one runs per start/stop cycle of the activity.
     */
    private CacheSyncTask cacheSyncTask;

    private View trackInfoView;
    /**
     * Vertical scroll of the track info dialog. onSaveInstanceState captures it, onCreate restores
     * it, and onPrepareDialog reapplies it once the dialog is laid out.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings hold the content of the track info dialog (id 2). They live in fields
     * so they survive recreation through the saved bundle and so onPrepareDialog can refill the
     * views each time the dialog shows.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info the progress dialog (id 3) is fetching; onPrepareDialog reads it to
     * choose the lookup, and it is saved as a parcelable across recreation.
     */
    AudioItem pendingItem;
    /**
     * The running lookup. Cancelling the progress dialog or destroying the activity cancels it
     * with interruption.
     */
    TrackInfoTask metadataTask;
    /**
     * isNewStatus compares a stream uri with this value, and an equal uri skips the live-stream
     * lookup. volatile makes a write from any thread visible to the main thread.
     */
    volatile String lastBadHtml;
    /**
     * True when the resource arrays describe a playlist that the playlist manager must expand;
     * then onStop saves the playlist if the manager does not report it as saved, and onRestart
     * reloads or expands it again.
     */
    private boolean playlistExpandable;
    /**
     * When true, track 0 starts once both the playlist and the service are ready; onCreate clears
     * it, and onServiceConnected or refreshPlaylistView clears it after acting on it.
     */
    private boolean pendingRefresh;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainingInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh action item, kept so startRefresh and stopRefresh can expand or collapse its
     * action view; null until onCreateOptionsMenu runs, or when needRefresh is false.
     */
    private MenuItem refreshMenuItem;
    /**
     * True when a refresh started before the menu existed. onCreateOptionsMenu then starts the
     * action view late, and the flag is saved as StartProgressWhenActionReady.
     */
    private boolean refreshRunning;
    /**
     * Whether the options menu keeps its refresh item; set for expandable playlists and restored
     * from the saved bundle.
     */
    private boolean needRefresh;
    /**
     * True while the track info dialog should show filled content; the dialog's OK button and
     * cancel clear it, and showTrackInfo sets it.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private AdManager adHelper;
    private SeekBar seekBar;
    private TextView currentTimeText, totalTimeText, trackTitleText;
    private ImageButton playButton, pauseButton;

    /**
     * Passed to TrackLabels.getLabel when sharing finds no other text.
     */
    int currentIndex = -1;
    /**
     * Holds the sound kind chosen in the context menu (1 ringtone, 2 notification, 3 alarm), which
     * also serves as the storage permission request code; -1 when nothing is pending.
     */
    private int pendingTrackIndex = -1;
    /**
     * Holds the track index of the pending set-as-sound request, paired with pendingTrackIndex; -1
     * when nothing is pending.
     */
    private int pendingRingtoneType = -1;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, so a new message replaces the text of the one on screen.
     */
    private Toast toast = null;
    /**
     * activeColor tints the enabled controls, and inactiveColor tints the shuffle and repeat
     * indicators when their mode is off; applyThemeColors sets both from the theme.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    /**
     * serviceBound turns true only when the connection arrives. bindRequested marks that
     * bindService was called, so onStart does not bind twice and onStop unbinds even before the
     * connection arrives.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * These flags gate the context menu entries twice: once when onCreateItemContextMenu adds them
     * and again when onContextItemSelected acts on them.
     */
    private boolean allowRingtone = true;
    private boolean allowNotification = true;
    private boolean allowAlarm = true;
    private boolean allowShareTrack = true;
    private boolean showShareMenu = true;
    /**
     * Current phase of the blinking time label; each tick of blinkTimer applies it and then flips
     * it.
     */
    private boolean blinkVisible = false;
    /**
     * Built on the thread that constructs the activity, which is the main thread, so runnables
     * posted here run on the UI thread.
     */
    private final Handler mainHandler = new Handler();
    /**
     * Display rotation recorded in onCreate.
     */
    private int rotation = -1;
    /**
     * Track to play taken from the launching intent's AutoPlayTrack extra, -1 for none; whichever
     * of onServiceConnected and refreshPlaylistView first finds both the playlist and the service
     * ready consumes it and resets it to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * Connection to AudioService; binding from onStart or playTrack leads here, where the activity
     * and the service settle which playlist object both use.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder carries a reference to the service; playerService may still come out
            // null, and the checks below guard against that.
            ServiceBinder binder = (ServiceBinder) service;
            playerService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            // Runs before the playlist adoption below, so it compares against the activity's own
            // playlist and fills the seek bar and labels when it is already the service's.
            refreshPlaybackViews();
            // Resumes the blinking time label when the service comes back paused on this playlist.
            if (playerService != null && isCurrentPlaylist() && playerService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            // When the service already holds a non-empty playlist that matches this one, the
            // activity adopts the service's instance, so both share one current index and player
            // state. When the service holds none or an empty one, it takes the activity's
            // playlist. A matching check that fails leaves the service's playlist alone.
            if (playlist != null && playerService != null) {
                Playlist currentPlaylist = playerService.getPlaylist();
                if (currentPlaylist != null && currentPlaylist.size() != 0) {
                    if (playlist.matches(currentPlaylist)) {
                        playlist = currentPlaylist;
                        // Every hand-over here resets the service's retry count and turns auto
                        // resume off before playback is driven from this screen.
                        playerService.retryCount = 0;
                        playerService.setAutoResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(currentPlaylist);
                        }
                    }
                } else {
                    playerService.setPlaylist(playlist);
                    playerService.retryCount = 0;
                    playerService.setAutoResume(false);
                }
                // Plays the launching intent's track only when the service is stopped, or paused
                // on a different playlist, so a track already playing or paused here is not
                // restarted. Example: autoPlayTrack 3 with the service paused on this same
                // playlist plays nothing and only clears the request.
                if (autoPlayTrack >= 0) {
                    boolean samePlaylist = playlist.matches(playerService.getPlaylist());
                    if (playerService.isStopped() || playerService.isPaused() && !samePlaylist) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    pendingRefresh = false;
                } else if (pendingRefresh) {
                    playTrack(0);
                    pendingRefresh = false;
                }
            }
            // Redraws the shuffle and repeat indicators once the service is known, since
            // getShuffleMode and getRepeatMode can fall back to it.
            updateModeIcons();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // Only the flag changes; playerService keeps the old reference.
            serviceBound = false;
        }
    };
    /**
     * Connection to AudioCacheService; each connection configures the cache files and starts a
     * fresh CacheSyncTask.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            // Points the cache service at its shared index file and this screen's own cache file
            // before the sync task reads from it.
            cacheService.setCacheIndexFile("audio_cache.dat");
            cacheService.setActivityCacheFile("Audio602863_cache.dat");
            // The task gets the activity by field assignment before execute, because
            // doInBackground reads the playlist and both services through it.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio602863.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            cacheBound = false;
            adHelper = null;
        }
    };
    // Toggles the current time label while playback is paused
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // currentTimeText is found lazily by setCurrentTime, so ticks before that lookup
            // change nothing.
            if (currentTimeText != null) {
                TextView timeView;
                int visibility;
                // INVISIBLE keeps the label's space, so the controls do not shift on each tick.
                // blinkVisible flips afterwards, so the next tick does the opposite.
                if (blinkVisible) {
                    timeView = currentTimeText;
                    visibility = View.VISIBLE;
                } else {
                    timeView = currentTimeText;
                    visibility = View.INVISIBLE;
                }
                timeView.setVisibility(visibility);
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Polls the service once a second and reposts itself only while the service is playing, so the
     * loop ends on its own after pause or stop; refreshPlaybackViews starts it.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (playerService != null) {
                if (seekBar != null) {
                    // -1 marks an unknown position: the bar is given -1, which ProgressBar clamps
                    // to its minimum, and the label reads 0:00.
                    int pos = playerService.getCurrentPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setCurrentTime("0:00");
                    }

                    if (playerService.isPlaying()) {
                        // Posted on the seek bar, so the next poll runs on the UI thread.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Expands the refresh item's action view when the menu already exists. Otherwise it sets
     * refreshRunning so onCreateOptionsMenu starts the view later. Example: called from onCreate
     * before the menu is built, refreshMenuItem is null and refreshRunning becomes true.
     */
    private void startRefresh() {
        boolean startLater = false;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startLater = false;
        } else {
            startLater = true;
        }

        refreshRunning = startLater;
    }

    /**
     * Collapses the refresh action view if the menu exists; in both cases no late start stays
     * pending.
     */
    private void stopRefresh() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        refreshRunning = false;
    }

    /**
     * Looks the seek bar up again each time because onStop clears the cached one. With the service
     * bound and playing this playlist, it enables the bar and fills duration, position, times and
     * title from the service. Otherwise it disables the bar, resets every label to its idle value
     * and stops the blinking.
     */
    private void refreshPlaybackViews() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (playerService != null && isCurrentPlaylist()) {
                seekBar.setEnabled(true);
                // Before the service has prepared a track, only the bar resets; the labels keep
                // what they show.
                if (playerService.isPrepared()) {
                    seekBar.setMax(playerService.getDuration());
                    // Takes the service's now-playing text only when the title view has not been
                    // looked up yet (playTrack and onStop clear it), no title is known, or the
                    // placeholder shows, so a title restored from saved state or set by a
                    // broadcast is kept.
                    if (trackTitleText == null || trackTitle == null || trackTitle.equals(getString(R.string.no_track))) {
                        setTrackTitle(playerService.getNowPlayingText());
                    }

                    int pos = playerService.getCurrentPosition();
                    String timeLabel;
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        timeLabel = TimeFormatter.format(pos);
                    } else {
                        seekBar.setProgress(0);
                        timeLabel = "0:00";
                    }
                    setCurrentTime(timeLabel);

                    int duration = playerService.getDuration();
                    setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    // Starts the once-a-second polling loop while playback runs.
                    if (playerService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // A new listener replaces the previous one on every refresh. Only user drags seek,
                // and only when this playlist is still the service's at the time of the drag; the
                // time label follows the thumb in both cases.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        if (fromUser && playerService != null) {
                            if (isCurrentPlaylist()) {
                                playerService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {
                    }
                });
                // The buttons follow the service's playing flag, and updatePlayPauseButtons again
                // requires that this playlist is the current one.
                updatePlayPauseButtons(playerService.isPlaying());
                return;
            }
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();
            // Redraws every row after the reset to the idle state.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Parks the playlist with the manager through a static slot, since the intent carries only the
     * file name, then starts the SAVE action; the slot is filled before startService so the
     * service finds it when it runs. PlaylistManagerReceiver listens for PLAYLIST_SAVED and ERROR.
     */
    private void savePlaylist() {
        Intent intent = new Intent("net.mivorio.dev528355.app520497.Audio602863.PlaylistManager.action.SAVE", null, this, Audio602863_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.FILENAME", "Audio602863_playlist.json");
        Audio602863_PlaylistManager.setPendingPlaylist(playlist);
        startService(intent);
    }

    /**
     * Restores VISIBLE, so stopping mid-blink never leaves the time label hidden.
     */
    private void stopBlinking() {
        if (blinkTimer != null && currentTimeText != null) {
            blinkTimer.stop();
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Builds "title (artist, album, year)", leaving out empty parts. For items with a url the uri
     * follows after a space, and an empty title falls back to the bare uri. The result is always
     * wrapped in the listening_to string. Example: title "Song", artist "A", empty album and year
     * "1999" gives "Song (A, 1999)".
     */
    private String formatNowPlaying(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean first = artist != null && artist.length() > 0;
                boolean second = album != null && album.length() > 0;
                boolean third = year != null && year.length() > 0;

                // Parentheses appear only when at least one of artist, album or year is non-empty.
                // Example: only album "B" gives "Song (B)", and only year "1999" gives "Song
                // (1999)".
                if (first || second || third) {
                    String details = title + " (";
                    if (first) {
                        String withArtist = details + artist;
                        details = second ? withArtist + ", " + album : withArtist;
                        if (third) {
                            details = new StringBuilder().append(details).append(", ").append(year).toString();
                        }
                    } else if (!second) {
                        if (third) {
                            details = new StringBuilder().append(details).append(year).toString();
                        }
                    } else {
                        details = details + album;
                        if (third) {
                            details = new StringBuilder().append(details).append(", ").append(year).toString();
                        }
                    }
                    title = details + ")";
                }

                // Example: title "Song (A)" and uri "x" on an item with a url give "Song (A) x";
                // the title is never empty in this branch, so the space is always added.
                text = item.hasUrl() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            } else {
                // With no title, the uri alone is used, and the text stays empty when the uri is
                // null or empty too.
                String streamUri = item.uri;
                if (streamUri != null && streamUri.length() > 0) {
                    text = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, text);
    }

    /**
     * maxAgeMs travels as the MAX_AGE_MILLISECS extra. onCreate and onRestart pass one day
     * (86400000 ms), and onCreate passes 0 while the track info dialog is being restored.
     */
    private void loadPlaylist(long maxAgeMs) {
        Intent intent = new Intent("net.mivorio.dev528355.app520497.Audio602863.PlaylistManager.action.LOAD", null, this, Audio602863_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.FILENAME", "Audio602863_playlist.json");
        intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMs);
        startService(intent);
    }

    /**
     * One listener serves both buttons and tells them apart by its which argument, while
     * canListener handles the dialog being cancelled.
     */
    private void showConfirmDialog(String prompt, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener canListener) {
        new AlertDialog.Builder(this).setMessage(prompt).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(canListener).create().show();
    }

    /**
     * result counts as empty only when it is the LoadResult.empty() instance itself, compared
     * by reference. Example: title "Radio" and server title "Live Set" give "Radio", two line
     * separators, then "Live Set". Status 0 reads as offline and anything else as online. Artist,
     * album and year are blanked, so onPrepareDialog hides those sections.
     */
    private void setStreamTrackInfo(AudioItem item, LoadResult result) {
        String description;
        if (result != null && result != LoadResult.empty()) {
            String lineSep = System.getProperty("line.separator");
            trackInfoTitle = result.getSongTitle().length() > 0 ? item.title + lineSep + lineSep + result.getSongTitle() : item.title;
            description = new StringBuilder()
                    .append(getString(result.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(lineSep)
                    .append(getString(R.string.metadata_current_listeners, Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners))).append(lineSep)
                    .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(result.peakListeners))).append(lineSep)
                    .append(getString(R.string.metadata_max_listeners, Integer.valueOf(result.maxListeners))).append(lineSep)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(result.bitrate))).toString();
        } else {
            trackInfoTitle = item.title;
            description = "";
        }
        trackInfoShoutcast = description;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /** Forgets the running track info lookup and the item it was for. */
    void resetTrackInfoViews() {
        metadataTask = null;
        pendingItem = null;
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
     * May be called from any thread, since the work is posted to the main handler. In order, it
     * removes the progress dialog (id 3), fills the dialog fields, resets the scroll, and shows
     * the info dialog (id 2), whose onPrepareDialog copies the fields into the views.
     */
    void showTrackInfo(final AudioItem item, final LoadResult result) {
        metadataTask = null;
        pendingItem = null;
        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    setStreamTrackInfo(item, result);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewStatus(item.uri);
                }
            });
        }
    }

    /**
     * SEQUENTIAL resets the drawable and uses the inactive tint; SHUFFLE keeps the current
     * drawable and uses the active tint; any other value resets the drawable with the inactive
     * tint.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            int color;
            switch (mode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;
                case SHUFFLE:
                    color = activeColor;
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to the activity's playlist and to the service's, shuffling on SHUFFLE. The
     * mode is then stored in shared preferences, and a toast shows only for a non-empty message,
     * so the menu entries, which pass null, change the mode silently.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String msg) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist svcPlaylist;
        if (playerService != null) {
            svcPlaylist = playerService.getPlaylist();
        } else {
            svcPlaylist = null;
        }

        if (svcPlaylist != null) {
            svcPlaylist.shuffleMode = mode;
            // The service's playlist is shuffled again only when hasSameOrder reports an order
            // different from the activity's freshly shuffled one, or when the activity has no
            // playlist.
            if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !svcPlaylist.hasSameOrder(playlist) : true)) {
                svcPlaylist.shuffle();
            }
        }

        updateShuffleIcon(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Stored by enum name, so loadShuffleMode can read it back with valueOf; commit
                // writes synchronously on the calling thread.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * OFF shows the plain icon in the inactive tint, ONE_TRACK the repeat-one icon in the active
     * tint, and ALL_TRACKS the plain icon in the active tint. Any other value resets to the
     * inactive look.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            int color;
            switch (mode) {
                case OFF:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
                case ONE_TRACK:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;
                case ALL_TRACKS:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    // The colorPrimary filter set here is replaced by the activeColor filter
                    // applied after the switch.
                    repeatButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;
                default:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            repeatButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Unlike shuffle, the service receives the repeat mode through its own setRepeatMode rather
     * than through its playlist. The activity's playlist, the indicator and the stored preference
     * follow.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String msg) {
        if (playerService != null) {
            playerService.setRepeatMode(mode);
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

        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * The pause button shows only when the service is playing and this activity's playlist is the
     * service's. The hidden one is GONE, so exactly one of play or pause takes the space.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isCurrentPlaylist();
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
                return;
            }
            pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * True for any non-null uri other than the last one recorded in lastBadHtml; a null uri counts
     * as not new.
     */
    private boolean isNewStatus(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Needs a connected cache service and a non-empty file name, then checks on disk for the
     * service's local path. The check runs on whatever thread calls it, including the sync task's
     * background thread.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0 && new File(cacheService.getLocalPath(fileName)).exists();
    }

    /**
     * The first argument is the sound kind (1 to 3) and the second the track index; both are
     * stored first. With storage write permission already held, it maps kind 1 to sound type 1,
     * kind 2 to 2 and kind 3 to 4 and calls setAsSound at once. Otherwise it requests the
     * permission with the kind as the request code, showing a rationale dialog first when the
     * system asks for one.
     */
    private void requestRingtonePermission(int ringtoneType, int mediaToFavorite) {
        pendingTrackIndex = ringtoneType;
        pendingRingtoneType = mediaToFavorite;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            // -2 is DialogInterface.BUTTON_NEGATIVE, so declining drops the
                            // pending request.
                            case -2:
                                pendingTrackIndex = -1;
                                pendingRingtoneType = -1;
                                return;
                            // -1 is DialogInterface.BUTTON_POSITIVE; the request code is the
                            // stored kind, which onRequestPermissionsResult maps back to a sound
                            // type.
                            case -1:
                                ActivityCompat.requestPermissions(Audio602863.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingTrackIndex);
                                return;
                            default:
                                pendingTrackIndex = -1;
                                pendingRingtoneType = -1;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingTrackIndex = -1;
                        pendingRingtoneType = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, ringtoneType);
            }
        } else {
            // Example: kind 3 with track 5 calls setAsSound(5, 4), the alarm sound.
            switch (ringtoneType) {
                case 1:
                    setAsSound(mediaToFavorite, 1);
                    break;
                case 2:
                    setAsSound(mediaToFavorite, 2);
                    break;
                case 3:
                    setAsSound(mediaToFavorite, 4);
                    break;
                default:
                    break;
            }

            // The request is finished here, so the pending pair goes back to -1.
            pendingTrackIndex = -1;
            pendingRingtoneType = -1;
        }
    }

    /**
     * A single Toast is reused, so a new message replaces the old one instead of queueing behind
     * it. Null or empty messages are ignored.
     */
    private void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * Hands newPlaylist to the service and first moves its current index onto the track the
     * service is playing, so a reload does not lose the playing position. When the service has no
     * playlist, newPlaylist is set unchanged. Whenever the service had one, its playback state is
     * copied onto newPlaylist.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (playerService != null && newPlaylist != null) {
            Playlist servicePlaylist = playerService.getPlaylist();
            if (servicePlaylist != null) {
                // When the service's playlist matches the activity's, and that is not the new one,
                // the index search is skipped. When it differs and is not the same playlist as the
                // new one either, the service is left alone and keeps what it plays.
                if (playlist == newPlaylist || !servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // The service playlist's own current index is reused as is when its item is
                    // the item the service reports as current. Otherwise the current item is
                    // searched for in newPlaylist, first with indexOf and then by uri. Example:
                    // the item playing has uri "b" and indexOf misses it; indexOfUri("b") returns
                    // 1, so newPlaylist's index becomes 1.
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    if (trackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(trackIndex), playerService.getCurrentItem())) {
                        AudioItem currentTrack = playerService.getCurrentItem();
                        if (currentTrack != null) {
                            trackIndex = newPlaylist.indexOf(currentTrack);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUri(currentTrack.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    // -1 or an out-of-range index leaves newPlaylist's current index unchanged.
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                newPlaylist.playerState = playerService.getPlaybackState();
            }
            playerService.setPlaylist(newPlaylist);
            playerService.retryCount = 0;
        }
    }

    /**
     * Asks the user to allow writing system settings through the system screen. The pending kind
     * and track survive the round trip, and onActivityResult with code 50 carries on at
     * requestRingtonePermission if the grant was given.
     */
    private void requestWriteSettingsPermission(int ringtoneType, int mediaToFavorite) {
        pendingTrackIndex = ringtoneType;
        pendingRingtoneType = mediaToFavorite;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case -2:
                        pendingTrackIndex = -1;
                        pendingRingtoneType = -1;
                        return;
                    case -1:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:net.mivorio.dev528355.app520497"));
                        // Result comes back in onActivityResult with request code 50
                        startActivityForResult(intent, 50);
                        return;
                    default:
                        pendingTrackIndex = -1;
                        pendingRingtoneType = -1;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingTrackIndex = -1;
                pendingRingtoneType = -1;
            }
        });
    }

    /**
     * The label is found lazily and cached; onStart does not clear this one.
     */
    private void setTotalTime(String time) {
        if (totalTimeText == null) {
            totalTimeText = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeText != null) {
            totalTimeText.setText(time);
        }
    }

    /**
     * -1 asks for the toolbar theme's foreground color, and without that theme attribute
     * activeColor keeps its current value. inactiveColor starts equal to activeColor and is
     * derived from the toolbar theme when one exists. Buttons, title and time labels take
     * activeColor. Shuffle and repeat take inactiveColor until updateShuffleIcon or
     * updateRepeatIcon sets their real state.
     */
    private void applyThemeColors(int foregroundColor) {
        if (foregroundColor == -1) {
            int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                foregroundColor = ThemeUtils.getForegroundColor(ThemeUtils.obtainTheme(this, themeId));
                activeColor = foregroundColor;
            }
        } else {
            activeColor = foregroundColor;
        }

        inactiveColor = activeColor;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.obtainTheme(this, toolbarTheme), activeColor);
        }

        ImageView playImage = (ImageView) findViewById(R.id.play);
        if (playImage != null) {
            playImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseImage = (ImageView) findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackText = (TextView) findViewById(R.id.track_title);
        if (trackText != null) {
            trackText.setTextColor(activeColor);
        }

        TextView currentText = (TextView) findViewById(R.id.time_current);
        if (currentText != null) {
            currentText.setTextColor(activeColor);
        }

        ImageView prevImage = (ImageView) findViewById(R.id.prev);
        if (prevImage != null) {
            prevImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextImage = (ImageView) findViewById(R.id.next);
        if (nextImage != null) {
            nextImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleImage = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleImage != null) {
            shuffleImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatImage = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatImage != null) {
            repeatImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalText = (TextView) findViewById(R.id.time_total);
        if (totalText != null) {
            totalText.setTextColor(activeColor);
        }
    }

    /**
     * Checks run in this order: external storage mounted, playlist present, index valid, item not
     * a live stream, and a phone radio for ringtones (type 1). Each failure shows a long toast
     * and stops. Only an item that passes is sent to SetRingtoneService, together
     * with the playlist folder. ringtoneType must be 1, 2 or 4, since the toasts name it through
     * getSoundTypeName.
     */
    private void setAsSound(int trackIndex, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                } else {
                    item = null;
                }

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!isGsmPhone() && ringtoneType == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("net.mivorio.dev528355.app520497.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("net.mivorio.dev528355.app520497.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("net.mivorio.dev528355.app520497.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    }

    /**
     * Looks the label up only once; the blink timer relies on the same cached view.
     */
    private void setCurrentTime(String time) {
        if (currentTimeText == null) {
            currentTimeText = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeText != null) {
            currentTimeText.setText(time);
        }
    }

    /**
     * Moves the playlist to index, then fetches the item through the adapter. With an item and a
     * service reference, the service gets the playlist and a PLAY start command carrying the
     * index. trackTitleText is cleared so the next refresh looks the view up again and takes the
     * service's title.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem track = null;
        if (adapter != null) {
            track = (AudioItem) adapter.getItem(index);
        }
        if (track != null && playerService != null) {
            playerService.setPlaylist(playlist);
            playerService.retryCount = 0;
            playerService.setAutoResume(false);
            Intent intent = new Intent(playerService.getPlayAction(), null, this, playerService.getClass());
            intent.putExtra("net.mivorio.dev528355.app520497.extra.TRACK_INDEX", index);
            startService(intent);
            trackTitleText = null;
            // When the connection is not live, binds again with BIND_AUTO_CREATE (1), and
            // onServiceConnected refreshes the views; otherwise they refresh at once.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, playerConnection, 1);
                return;
            }
            refreshPlaybackViews();
        }
    }

    /**
     * Stores the text even when the view is missing, so onSaveInstanceState can keep it and
     * refreshPlaybackViews can compare against it.
     */
    private void setTrackTitle(String name) {
        trackTitle = name;
        if (trackTitleText == null) {
            trackTitleText = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleText != null) {
            trackTitleText.setText(name);
        }
    }

    /**
     * Maps sound types 1, 2 and 4 to their display names. 3 and any other value throw, so callers
     * must pass the mapped type, not the menu kind.
     */
    private String getSoundTypeName(int type) {
        int stringId;
        switch (type) {
            case 1:
                stringId = R.string.ringtone;
                return getString(stringId);
            case 2:
                stringId = R.string.notification_sound;
                return getString(stringId);
            case 3:
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
            case 4:
                stringId = R.string.alarm_sound;
                return getString(stringId);
        }
    }

    /**
     * Lower-cases "Audio" and appends a suffix, giving "audio_event".
     */
    private static String eventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Builds an expander that describes the playlist (the same id as in onCreate, current modes,
     * activity class name) and parks its result with the manager. It then sends EXPAND with the
     * resource array ids for files, titles, descriptions and types and asks for a save after
     * expanding. The refresh spinner starts here; PLAYLIST_EXPANDED, or an ERROR with status
     * ERROR_EXPANDING, stops it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("net.mivorio.dev528355.app520497.Audio602863.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio602863_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio602863/playlist_22";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.name = getClass().getName();
        Audio602863_PlaylistManager.setPendingPlaylist(expander.build());
        intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.FILES_RES_ID", R.array.Audio602863_track_files);
        intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio602863_track_titles);
        intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio602863_track_descriptions);
        intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio602863_track_types);
        intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.FILENAME", "Audio602863_playlist.json");
        intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefresh();
    }

    /**
     * Creates the adapter once and afterwards only swaps its playlist, then scrolls to the saved
     * position. It consumes autoPlayTrack or pendingRefresh only when the service is already
     * connected; otherwise onServiceConnected handles them.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio602863));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();
        if (playlist != null && playerService != null) {
            // Example: autoPlayTrack 2 with the service stopped plays track 2, then autoPlayTrack
            // becomes -1 and pendingRefresh false.
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.matches(playerService.getPlaylist());
                if (playerService.isStopped() || playerService.isPaused() && !samePlaylist) {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
            } else {
                // Without a pending refresh, nothing else is done, and pendingRefresh stays as it
                // was.
                if (!pendingRefresh) {
                    return;
                }

                boolean samePlaylist = playlist.matches(playerService.getPlaylist());
                if (playerService.isStopped() || playerService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
            }

            pendingRefresh = false;
        }
    }

    /**
     * Used on the Stopped broadcast; the total time label is left unchanged.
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
     * The file name is not specific to this activity, so any code using the same name shares the
     * stored shuffle and repeat modes.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("net.mivorio.dev528355.app520497.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Prefers the stored preference. loadRepeatMode returns null only when getPrefs does, so the
     * playlist and service fallbacks apply only then. Example: with nothing stored yet, the result
     * is OFF from the preference default, not the playlist's own mode.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode loadedMode = loadRepeatMode();
        if (loadedMode == null) {
            if (playlist != null) {
                loadedMode = playlist.repeatMode;
            } else if (playerService != null) {
                loadedMode = playerService.getRepeatMode();
            } else {
                loadedMode = Playlist.RepeatMode.OFF;
            }
        }

        return loadedMode;
    }

    /**
     * Same order as getRepeatMode: the stored preference first, which defaults to SEQUENTIAL, and
     * the playlist, the service, then SEQUENTIAL only when no preferences exist.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode loadedMode = loadShuffleMode();
        if (loadedMode == null) {
            if (playlist != null) {
                loadedMode = playlist.shuffleMode;
            } else if (playerService != null) {
                loadedMode = playerService.getShuffleMode();
            } else {
                loadedMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return loadedMode;
    }

    /**
     * Shows the blinking time label while paused; stopBlinking undoes it and restores visibility.
     */
    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * Enum.valueOf throws IllegalArgumentException when the stored name is not a RepeatMode
     * constant.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        SharedPreferences prefs = getPrefs();
        return prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()))
                : null;
    }

    private Playlist.ShuffleMode loadShuffleMode() {
        SharedPreferences prefs = getPrefs();
        return prefs != null
                ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
    }

    /**
     * Reads the activity's own preferences from getPreferences, which are separate from the shared
     * file behind getPrefs.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(0);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row, or 0 when no row is fully visible (-1), along with the
     * player state and current track; restoreListPosition reads back only listIndex.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }

            SharedPreferences prefs = getPreferences(0);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    private void updateModeIcons() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    /**
     * Decides whether service state belongs to this screen; false when either the service or the
     * playlist is missing, or when matches says they differ.
     */
    private boolean isCurrentPlaylist() {
        return playerService != null && playlist != null && playlist.matches(playerService.getPlaylist());
    }

    /**
     * Below Android M (API 23), writing system settings needs no runtime grant, so it reports
     * true.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }

        return canWrite;
    }

    /**
     * Returns false only when the device reports no phone radio (type 0, PHONE_TYPE_NONE); any
     * other radio type, or no TelephonyManager at all, gives true.
     */
    private boolean isGsmPhone() {
        TelephonyManager telMan = (TelephonyManager) getSystemService("phone");
        boolean isGsm = true;
        if (telMan != null && telMan.getPhoneType() == 0) {
            isGsm = false;
        }

        return isGsm;
    }

    /**
     * "mounted" is the value of Environment.MEDIA_MOUNTED.
     */
    private static boolean isExternalStorageMounted() {
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * argb -1 leaves the controls' background unchanged; foreground passes through to
     * applyThemeColors, where -1 means take it from the theme.
     */
    @Override
    protected final void applyColors(int argb, int foreground) {
        if (argb != -1) {
            controlsColor = argb;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(controlsColor);
            }
        }

        applyThemeColors(foreground);
    }

    /**
     * Adds one entry per allowed action. The group id names the action and the item id carries the
     * track index, which onContextItemSelected reads back. Group 6 is track info, 1 ringtone, 2
     * notification sound, 3 alarm sound and 4 share. The ringtone entry also needs a phone radio,
     * and an invalid index adds nothing.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int trackIndex) {
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            AudioItem track = playlist.getItem(trackIndex);
            if (track != null) {
                menu.setHeaderTitle(track.title);
                menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (allowRingtone && isGsmPhone()) {
                menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
            }

            if (allowNotification) {
                menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
            }

            if (allowAlarm) {
                menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (allowShareTrack) {
                menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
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
     * Negative indexes are ignored; a row tap plays that track and logs a Play event.
     */
    @Override
    public final void onItemClick(int index) {
        if (index >= 0) {
            playTrack(index);
            eventName();
            getString(R.string.Audio602863_activity_title);
            Analytics.logEvent("Audio", "Play", "Audio602863");
        }
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio602863_activity_title);
    }

    @Override
    protected final boolean shouldShowAds() {
        return activityHelper.isAllowed(this, "none");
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
     * Code 50 returns from the system settings screen. The grant is read from canWriteSettings,
     * not from resultCode. When allowed and a request is pending, it goes on to the storage
     * permission step; otherwise the request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingTrackIndex != -1 && pendingRingtoneType != -1) {
                    requestRingtonePermission(pendingTrackIndex, pendingRingtoneType);
                }
            } else {
                pendingTrackIndex = -1;
                pendingRingtoneType = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            // Play hands this screen's playlist to the service and starts at its current index, or
            // 0 without a playlist, so pressing play here takes the service over from any other
            // playlist.
            if (id == R.id.play) {
                if (playerService != null) {
                    playerService.setPlaylist(playlist);
                    playerService.retryCount = 0;
                    Intent intent = new Intent(playerService.getPlayAction(), null, this, playerService.getClass());
                    intent.putExtra("net.mivorio.dev528355.app520497.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("net.mivorio.dev528355.app520497.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    eventName();
                    getString(R.string.Audio602863_activity_title);
                    Analytics.logEvent("Audio", "Play", "Audio602863");
                }
            } else if (id == R.id.pause) {
                if (playerService != null) {
                    startService(new Intent(playerService.getPauseAction(), null, this, playerService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (playerService != null) {
                    startService(new Intent(playerService.getStopAction(), null, this, playerService.getClass()));
                }
            } else if (id == R.id.prev) {
                // When the service is playing another playlist, prev and next only move this
                // playlist's current index and redraw the rows; playback is untouched.
                if (isCurrentPlaylist()) {
                    startService(new Intent(playerService.getPrevAction(), null, this, playerService.getClass()));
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
                if (isCurrentPlaylist()) {
                    startService(new Intent(playerService.getNextAction(), null, this, playerService.getClass()));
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
                // Shuffle toggles between two states, each with its own toast.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF.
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
     * The item id is the track index and the group id the action, as set by
     * onCreateItemContextMenu and in the same way for groups 11 to 19. An item id of -1 goes
     * straight to the superclass. Group 6 opens the progress dialog (id 3), whose onPrepareDialog
     * starts the info lookup for pendingItem.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int trackIndex = item.getItemId();
        if (trackIndex != -1) {
            int groupId = item.getGroupId();
            if (groupId != 6) {
                Intent intent = null;
                boolean startedPlayback = false;
                switch (groupId) {
                    // Sound entries pass two gates in order: permission to write system settings
                    // first, then external storage permission, ending in setAsSound.
                    case 1:
                        if (allowRingtone) {
                            if (canWriteSettings()) {
                                requestRingtonePermission(1, trackIndex);
                                break;
                            }
                            requestWriteSettingsPermission(1, trackIndex);
                        }
                        break;
                    case 2:
                        if (allowNotification) {
                            if (canWriteSettings()) {
                                requestRingtonePermission(2, trackIndex);
                                break;
                            }
                            requestWriteSettingsPermission(2, trackIndex);
                        }
                        break;
                    case 3:
                        if (allowAlarm) {
                            if (canWriteSettings()) {
                                requestRingtonePermission(3, trackIndex);
                                break;
                            }
                            requestWriteSettingsPermission(3, trackIndex);
                        }
                        break;
                    // Shares formatNowPlaying's text, falling back to the track label only when
                    // that text comes back empty.
                    case 4:
                        if (allowShareTrack) {
                            if (playlist != null) {
                                AudioItem track = playlist.getItem(trackIndex);
                                if (track != null) {
                                    String data = formatNowPlaying(track);
                                    String shareText = data.length() == 0
                                            ? getString(R.string.listening_to, TrackLabels.getLabel(this, currentIndex)) : data;
                                    intent = new Intent("android.intent.action.SEND");
                                    intent.setType("text/plain");
                                    intent.putExtra("android.intent.extra.TEXT", shareText);
                                } else {
                                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            }

                            if (intent != null) {
                                startActivity(intent);
                            }
                        }
                        break;
                    // Download with autoplay, only for cacheable items that are not live streams.
                    // A PLAY intent for AudioService carries the index, playlist id, manager
                    // prefix and optional title, plus a PendingIntent for the manager's LOAD of
                    // this screen's playlist file. It is wrapped in a PendingIntent and handed to
                    // the cache service's download, or to a DOWNLOAD start command when that
                    // service is not connected.
                    case 11:
                        if (playlist != null) {
                            AudioItem track = playlist.getItem(trackIndex);
                            if (track != null && track.isCacheable() && !track.type.isLiveStream()) {
                                int requestCode = RequestCodes.next();
                                Playlist currentPlaylist = playlist;
                                String streamTitle = track.title;
                                Intent playIntent = new Intent("net.mivorio.dev528355.app520497.audio.action.PLAY", null, this, AudioService.class);
                                playIntent.putExtra("net.mivorio.dev528355.app520497.extra.TRACK_INDEX", trackIndex);
                                playIntent.putExtra("net.mivorio.dev528355.app520497.extra.PLAYER_TYPE", 0);
                                if (currentPlaylist != null) {
                                    playIntent.putExtra("net.mivorio.dev528355.app520497.extra.PLAYLIST_ID", currentPlaylist.id);
                                }
                                playIntent.putExtra("net.mivorio.dev528355.app520497.extra.PLAYLIST_MANAGER_PREFIX", Audio602863_PlaylistManager.getPrefix());
                                if (streamTitle != null && !streamTitle.isEmpty()) {
                                    playIntent.putExtra("net.mivorio.dev528355.app520497.extra.TITLE", streamTitle);
                                }

                                Intent loadIntent = Audio602863_PlaylistManager.createLoadIntent(this, "Audio602863_playlist.json");
                                playIntent.putExtra("net.mivorio.dev528355.app520497.extra.PLAYLIST_LOAD_INTENT",
                                        PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                                PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                                if (autoplayIntent != null) {
                                    if (cacheService != null) {
                                        cacheService.download(track.uri, false, true, autoplayIntent);
                                    } else {
                                        Intent downloadIntent = new Intent("net.mivorio.dev528355.app520497.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        downloadIntent.putExtra("net.mivorio.dev528355.app520497.extra.FROM_URI", track.uri);
                                        downloadIntent.putExtra("net.mivorio.dev528355.app520497.extra.AUTOPLAY", true);
                                        downloadIntent.putExtra("net.mivorio.dev528355.app520497.extra.AUTOPLAY_INTENT", autoplayIntent);
                                        startService(downloadIntent);
                                    }
                                    startedPlayback = true;
                                } else {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                        break;
                    // Queues a plain download with no autoplay, going through a start command when
                    // the cache service is not connected.
                    case 12:
                        if (playlist != null) {
                            AudioItem track = playlist.getItem(trackIndex);
                            if (track != null && track.isCacheable() && !track.type.isLiveStream()) {
                                if (cacheService == null) {
                                    Intent downloadIntent = new Intent("net.mivorio.dev528355.app520497.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("net.mivorio.dev528355.app520497.extra.FROM_URI", track.uri);
                                    downloadIntent.putExtra("net.mivorio.dev528355.app520497.extra.AUTOPLAY", false);
                                    startService(downloadIntent);
                                } else {
                                    cacheService.queueDownload(track.uri);
                                }
                            }
                        }
                        break;
                    // Cancelling a download needs the connected cache service; without it nothing
                    // happens.
                    case 13:
                        if (playlist != null && cacheService != null) {
                            AudioItem track = playlist.getItem(trackIndex);
                            if (track != null) {
                                cacheService.cancelDownload(track.uri);
                            }
                        }
                        break;
                    case 14:
                    case 15:
                        playTrack(trackIndex);
                        startedPlayback = true;
                        break;
                    // Pause and stop act only when the row is the current track of the playlist
                    // the service is playing.
                    case 16:
                        if (playerService != null && playlist != null
                                && playlist.matches(playerService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                            playerService.retryCount = 0;
                            playerService.setAutoResume(false);
                            startService(new Intent(playerService.getPauseAction(), null, this, playerService.getClass()));
                        }
                        break;
                    case 17:
                        if (playerService != null && playlist != null
                                && playlist.matches(playerService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                            playerService.retryCount = 0;
                            playerService.setAutoResume(false);
                            startService(new Intent(playerService.getStopAction(), null, this, playerService.getClass()));
                        }
                        break;
                    // For the track playing now, seeks the player to 0 and records 0 in the cache.
                    // For any other track only the cache's stored position resets, which needs the
                    // cache service. Rows redraw only when something changed.
                    case 18:
                        if (playerService != null && playlist != null) {
                            boolean changed = false;
                            if (playlist.matches(playerService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                                playerService.retryCount = 0;
                                playerService.setAutoResume(false);
                                playerService.seekTo(0);
                                if (cacheService != null) {
                                    cacheService.setPlaybackPosition(playlist.getUri(trackIndex), 0);
                                }
                                changed = true;
                            } else if (cacheService != null) {
                                cacheService.setPlaybackPosition(playlist.getUri(trackIndex), 0);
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
                    // Deletes the cached copy, through a DELETE start command when the cache
                    // service is not connected.
                    case 19:
                        if (playlist != null) {
                            AudioItem track = playlist.getItem(trackIndex);
                            if (track != null) {
                                if (cacheService == null) {
                                    Intent deleteIntent = new Intent("net.mivorio.dev528355.app520497.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                    deleteIntent.putExtra("net.mivorio.dev528355.app520497.extra.FROM_URI", track.uri);
                                    startService(deleteIntent);
                                } else {
                                    cacheService.deleteCached(track.uri);
                                }
                            }
                        }
                        break;
                    // Groups not listed return the superclass's answer and skip the Play logging
                    // below.
                    default:
                        return super.onContextItemSelected(item);
                }

                // Only playTrack (groups 14 and 15) and a started autoplay download count as a
                // Play event.
                if (startedPlayback) {
                    eventName();
                    getString(R.string.Audio602863_activity_title);
                    Analytics.logEvent("Audio", "Play", "Audio602863");
                }
            } else if (playlist != null) {
                AudioItem track = playlist.getItem(trackIndex);
                if (track != null) {
                    pendingItem = track;
                    showDialog(3);
                }
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Sets up in this order: controls inflated from the stub, click listeners, the list, saved
     * state, the launching intent, then the playlist, volume stream, banner and colors.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setActivityTitle(R.string.Audio602863_activity_title);
        // The music controls sit in a ViewStub and are inflated here with the music_controls
        // layout.
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            // The inflated controls keep the ids from their own layout.
            controlsStub.setInflatedId(View.NO_ID);
            if (controlsStub.inflate() == null) {
                controlsStub.setVisibility(View.GONE);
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
        // Rows never change the RecyclerView's own size, so adapter updates skip a full relayout.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        boolean restoringTrackInfo;
        // restoringTrackInfo is true when the info dialog was open or a lookup was under way,
        // which makes the load below pass a max age of 0.
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            trackTitle = savedInstanceState.getString("StatusText");
            if (trackTitle != null) {
                setTrackTitle(trackTitle);
            }
            refreshRunning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }

        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        pendingRefresh = false;
        // Three paths lead to a playlist. With no saved file and expandable resources, it loads
        // through the manager; a PLAYLIST_NOT_LOADED answer makes the receiver expand instead.
        // With no file and plain resources, the playlist is built here. With a saved file, it
        // takes the manager's loaded playlist if there is one and shows the spinner while an
        // expansion is still running.
        if (!Audio602863_PlaylistManager.hasPlaylistFile(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio602863_track_types, R.array.Audio602863_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // Example: a first launch passes 86400000 (one day); a recreation with the info
                // dialog showing passes 0.
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            } else {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.id = "Audio602863/playlist_22";
                Playlist.PlaylistExpander resourceBuilder = builder.fromResources(this, R.array.Audio602863_track_files,
                        R.array.Audio602863_track_titles,
                        R.array.Audio602863_track_descriptions,
                        R.array.Audio602863_track_types);
                resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.name = getClass().getName();
                playlist = resourceBuilder.build();
                refreshPlaylistView();
            }
        } else {
            // On a fresh start expandability is recomputed from the resources; after recreation it
            // was already restored from the bundle.
            if (savedInstanceState == null) {
                needRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Audio602863_track_types,
                        R.array.Audio602863_track_files);
            }
            playlist = Audio602863_PlaylistManager.getLoadedPlaylist();
            if (playlist != null) {
                refreshPlaylistView();
            }
            if (Audio602863_PlaylistManager.isExpanding(this)) {
                startRefresh();
            }
        }

        // The volume keys control media volume here.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // "window" is Context.WINDOW_SERVICE.
        Display display = ((WindowManager) getSystemService("window")).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }
        // -1 makes applyThemeColors take the foreground color from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Two managed dialogs. Id 2 is the track info dialog built around trackInfoView, and id 3 is
     * an indeterminate progress dialog shown while a lookup runs. The activity keeps each built
     * dialog until removeDialog, so showTrackInfo and prepareTrackInfoDialog remove them to get
     * fresh ones.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                // Kept in a field so onPrepareDialog and onSaveInstanceState can reach the
                // dialog's inner views.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3:
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        // Cancelling the progress dialog cancels the lookup with interruption and
                        // removes the dialog, so the next request builds a new one; with no task
                        // running, the dialog is kept.
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingItem = null;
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

    /**
     * Pins the share action to the bar when sharing is on and removes it otherwise. The refresh
     * item is kept only when needRefresh is set, and a refresh that began before the menu existed
     * is started now.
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

        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshRunning) {
                startRefresh();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.createOptionsMenu(inflater, menu);
    }

    /**
     * Cancels any running lookup and drops the service reference; the bindings themselves were
     * released in onStop.
     */
    @Override
    public void onDestroy() {
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }

        pendingItem = null;
        playerService = null;
        if (blinkTimer != null) blinkTimer.stop();
        super.onDestroy();
    }

    /**
     * Items this class does not consume go to the superclass. The shuffle entries return false
     * after applying the mode, so they also reach it.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;
            // Saves the list position first, because refreshPlaylistView scrolls back to it once
            // the expanded playlist arrives.
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                eventName();
                getString(R.string.Audio602863_activity_title);
                Analytics.logEvent("Audio", "Refresh", "Audio602863");
                result = true;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                    break;
                }
                result = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                    break;
                }
                result = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                    break;
                }
                result = false;
                break;
            // Prefers the service's now-playing text followed by the current item's url. Without a
            // prepared service it uses the playlist's current item, and with neither it uses the
            // track label. Example: now-playing "Song" and an item with a url "u" give
            // listening_to of "Song", then " u".
            case R.id.share:
                String message = "";
                if (playerService != null && playerService.isPrepared()) {
                    String trackInfo = playerService.getNowPlayingText();
                    if (trackInfo != null && trackInfo.length() > 0 && !trackInfo.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, trackInfo);
                    }

                    AudioItem currentItem = playerService.getCurrentItem();
                    if (currentItem != null && currentItem.hasUrl()) {
                        if (message.length() > 0) {
                            message = message + " ";
                        }
                        message = message + currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    message = formatNowPlaying(playlist.getCurrentItem());
                }

                String shareText = message.length() == 0
                        ? getString(R.string.listening_to, TrackLabels.getLabel(this, currentIndex)) : message;
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", shareText);
                startActivity(intent);
                result = true;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                result = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                result = false;
                break;
            case R.id.stop:
                if (playerService != null) {
                    startService(new Intent(playerService.getStopAction(), null, this, playerService.getClass()));
                }
                result = true;
                break;
            default:
                result = false;
                break;
        }

        return result || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the list position on every pause, so restoreListPosition has a recent value.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        retainingInstance = false;
    }

    /**
     * Runs on each showDialog. For id 2 it copies the fields into trackInfoView. For id 3 it
     * starts the lookup that fits the item: StreamInfoTask for a live stream whose uri is not the
     * last bad one, AssetInfoTask on the opened file for an asset, and RemoteInfoTask on the uri
     * for anything else.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Filled only while showingTrackInfo is set and the view exists.
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleTextView != null) {
                    // An empty title shows the track_has_no_title string.
                    titleTextView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Each section (heading, divider line and text) shows only when its text is
                // non-empty. Hidden sections are GONE, so they take no space.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The saved scroll is reapplied only when a description is shown.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Restore the scroll position once the dialog has been laid out
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                        return;
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
                return;
            }
        } else if (id == 3) {
            AudioItem requestItem = pendingItem;
            if (requestItem != null) {
                // A live stream queries its own uri; an already known bad uri skips the network
                // request.
                if (requestItem.type.isLiveStream()) {
                    if (isNewStatus(requestItem.uri)) {
                        pendingItem = requestItem;
                        StreamInfoTask.ResultListener streamCallback = new Audio602863_TrackInfoResultListener(this, requestItem);
                        StreamInfoTask streamTask = new StreamInfoTask(streamCallback);
                        metadataTask = streamTask;
                        streamTask.execute(new String[]{requestItem.uri});
                        return;
                    }
                    // The empty result makes setStreamTrackInfo fill in only the title and
                    // description.
                    showTrackInfo(requestItem, LoadResult.empty());
                    return;
                }
                pendingItem = requestItem;
                TrackInfoListener trackInfoCallback = new Audio602863_TrackInfoLoadedListener(this, requestItem);
                // Example: folder "music" and uri "a.mp3" open "music/a.mp3"; a null or empty
                // folder opens "a.mp3".
                if (requestItem.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(trackInfoCallback);
                    metadataTask = assetTask;
                    try {
                        String fileName = requestItem.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        String assetPath = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                        // openFd throws an IOException when the asset is missing or cannot be
                        // opened as a descriptor. The lookup is then dropped and a fallback
                        // runnable for the item is posted.
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        metadataTask = null;
                        pendingItem = null;
                        if (mainHandler != null) {
                            mainHandler.post(new Audio602863_TrackInfoFallbackRunnable(this, requestItem));
                        }
                        return;
                    }
                }
                RemoteInfoTask remoteTask = new RemoteInfoTask(trackInfoCallback);
                metadataTask = remoteTask;
                remoteTask.execute(new String[]{requestItem.uri});
                return;
            }
            // With no item, the removal is posted, so it happens after the current showDialog call
            // returns.
            if (mainHandler != null) {
                Runnable dismiss = new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(3);
                    }
                };
                mainHandler.post(dismiss);
            }
        }
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
     * is about to show.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if (shuffleMenu != null) {
                MenuItem selection = shuffleMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (selection != null) {
                    selection.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatMenu = repeatItem.getSubMenu();
            if (repeatMenu != null) {
                Playlist.RepeatMode currentMode = getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (currentMode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }

                MenuItem selection = repeatMenu.findItem(id);
                if (selection != null) {
                    selection.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1 to 3 are the sound kinds that were passed to requestPermissions.
        // grantResults is empty when the request was interrupted. The
        // track index comes from pendingRingtoneType, and kind 3 again maps to sound type 4.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRingtoneType, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRingtoneType, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRingtoneType, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The pending pair clears for every request code, the superclass's ones included.
        pendingTrackIndex = -1;
        pendingRingtoneType = -1;
    }

    /**
     * Acts only for expandable playlists. When the manager reports EXPANDED, it expands again;
     * when SAVED, it reloads with a one-day max age. Any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio602863_PlaylistManager.getStatus(this);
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
     * Records that a configuration change is keeping the instance; onPause clears the mark again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Keys must match the ones onCreate reads. The scroll offset is read live from the dialog only
     * while it shows; otherwise no offset is written and onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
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
        outState.putBoolean("StartProgressWhenActionReady", refreshRunning);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", trackTitle);
    }

    /**
     * Binds the player through a START intent and binds the cache service. It registers the three
     * local receivers, each only when not already registered, then refreshes the playback views.
     * Each step has a matching undo in onStop.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        // Both flags guard the bind, so a request that has not connected yet is not repeated.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent startIntent = new Intent("net.mivorio.dev528355.app520497.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("net.mivorio.dev528355.app520497.extra.PLAYER_TYPE", 0);
            bindService(startIntent, playerConnection, 1);
        }
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
            // Set before the connection arrives, so a fast onStop still unbinds.
            cacheBound = true;
        }

        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev528355.app520497.broadcast.STATE_CHANGED");
            filter.addAction("net.mivorio.dev528355.app520497.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("net.mivorio.dev528355.app520497.broadcast.POSITION_CHANGED");
            filter.addAction("net.mivorio.dev528355.app520497.broadcast.TRACK_CHANGED");
            filter.addAction("net.mivorio.dev528355.app520497.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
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
            IntentFilter filter = new IntentFilter("net.mivorio.dev528355.app520497.Audio602863.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("net.mivorio.dev528355.app520497.Audio602863.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("net.mivorio.dev528355.app520497.Audio602863.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("net.mivorio.dev528355.app520497.Audio602863.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("net.mivorio.dev528355.app520497.Audio602863.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Runs before any connection callback, so the first pass usually shows the idle state;
        // onServiceConnected refreshes again.
        refreshPlaybackViews();
    }

    /**
     * Saves an expandable playlist that the manager does not report as saved, cancels the cache
     * sync, unbinds both services and unregisters the receivers. It drops the cached title view
     * and seek bar, which onStart's refresh looks up again, and stops the spinner.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio602863_PlaylistManager.isSaved(this)) {
            savePlaylist();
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
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        trackTitleText = null;
        seekBar = null;
        stopRefresh();
    }

    @Override
    protected void onUserLeaveHint() {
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
     * Applies the manager's results: a loaded or expanded playlist replaces the activity's, a
     * missing file triggers an expansion, and an expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean isLoadedMessage = "net.mivorio.dev528355.app520497.Audio602863.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action);
            boolean isServicePositionValid = true;
            if (isLoadedMessage) {
                // The service's position is trusted unless the service is missing or holds a
                // different playlist; this is decided before the activity's playlist is replaced.
                if (Audio602863.this.playerService == null
                        || Audio602863.this.playerService.getPlaylist() != null && !Audio602863.this.playerService.getPlaylist().matches(Audio602863.this.playlist)) {
                    isServicePositionValid = false;
                }

                // Modes are read before the swap and stamped onto the loaded playlist, so the
                // stored preferences win over what the file held.
                Playlist.RepeatMode savedRepeatMode = Audio602863.this.getRepeatMode();
                Playlist.ShuffleMode savedShuffleMode = Audio602863.this.getShuffleMode();
                Playlist loadedPlaylist = Audio602863_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    Audio602863.this.playlist = loadedPlaylist;
                    Audio602863.this.playlist.repeatMode = savedRepeatMode;
                    Audio602863.this.playlist.shuffleMode = savedShuffleMode;
                    // The service's index is moved first, then the list, the indicators and the
                    // saved file follow; the save writes the playlist back with the current modes.
                    Audio602863.this.syncServicePlaylist(Audio602863.this.playlist);
                    Audio602863.this.refreshPlaylistView();
                    Audio602863.this.updateModeIcons();
                    Audio602863.this.savePlaylist();
                    // isServicePositionValid is false whenever playerService is null, so the
                    // service is dereferenced here only when it exists.
                    if (isServicePositionValid) {
                        Audio602863.this.playerService.setPlaylist(Audio602863.this.playlist);
                        Audio602863.this.playerService.retryCount = 0;
                    }

                    Audio602863.this.refreshPlaybackViews();
                    if (Audio602863.this.playerService != null && Audio602863.this.isCurrentPlaylist()
                            && Audio602863.this.playerService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        Audio602863.this.startBlinking();
                    }
                }

                return;
            }

            // No saved playlist could be loaded, so it is rebuilt from the resource arrays.
            if ("net.mivorio.dev528355.app520497.Audio602863.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Audio602863.this.expandPlaylist();
                return;
            }

            // Handled like a load, but without saving or refreshing playback; the spinner stops
            // even when no playlist came back.
            if ("net.mivorio.dev528355.app520497.Audio602863.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (Audio602863.this.playerService == null
                        || Audio602863.this.playerService.getPlaylist() != null && !Audio602863.this.playerService.getPlaylist().matches(Audio602863.this.playlist)) {
                    isServicePositionValid = false;
                }

                Playlist.RepeatMode savedRepeatMode = Audio602863.this.getRepeatMode();
                Playlist.ShuffleMode savedShuffleMode = Audio602863.this.getShuffleMode();
                Playlist loadedPlaylist = Audio602863_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    Audio602863.this.playlist = loadedPlaylist;
                    Audio602863.this.playlist.repeatMode = savedRepeatMode;
                    Audio602863.this.playlist.shuffleMode = savedShuffleMode;
                    Audio602863.this.syncServicePlaylist(Audio602863.this.playlist);
                    Audio602863.this.refreshPlaylistView();
                    Audio602863.this.updateModeIcons();
                    if (isServicePositionValid) {
                        Audio602863.this.playerService.setPlaylist(Audio602863.this.playlist);
                        Audio602863.this.playerService.retryCount = 0;
                    }
                }

                Audio602863.this.stopRefresh();
                return;
            }

            // Only an ERROR carrying the ERROR_EXPANDING status stops the spinner; valueOf throws
            // on a status name that is not a PlaylistStatus constant.
            if (!"net.mivorio.dev528355.app520497.Audio602863.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "net.mivorio.dev528355.app520497.Audio602863.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusMsg = intent.getStringExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.STATUS");
                if (statusMsg != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusMsg);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            Audio602863.this.stopRefresh();
                            break;
                        default:
                            break;
                    }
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
     * Ignores every broadcast while this playlist is not the service's, so playback from another
     * screen leaves these controls alone.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isCurrentPlaylist()) {
                return;
            }

            if ("net.mivorio.dev528355.app520497.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("net.mivorio.dev528355.app520497.extra.STATE");
                intent.getIntExtra("net.mivorio.dev528355.app520497.extra.PLAYER_TYPE", 0);
                // STATE must carry a PlaybackState name; a missing extra makes valueOf throw.
                switch (AudioService.PlaybackState.valueOf(stateString)) {
                    // Preparing already shows the pause button and resets the bar and time, so the
                    // controls change before sound starts.
                    case Preparing:
                        if (playerService != null) {
                            setTrackTitle(playerService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    // Stopped blanks the title unless the placeholder shows.
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (trackTitle != null && !trackTitle.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Playing runs a full refresh, which also restarts the polling loop.
                    case Playing:
                        refreshPlaybackViews();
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

                // Every state change redraws the rows.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }

            if ("net.mivorio.dev528355.app520497.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing position extra reads as 0.
                    int seekPosition = intent.getIntExtra("net.mivorio.dev528355.app520497.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
                return;
            }

            if ("net.mivorio.dev528355.app520497.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("net.mivorio.dev528355.app520497.extra.NOW_PLAYING_TEXT");
                // An empty text shows the placeholder. A non-empty text is blanked while the
                // service is stopped and a real title shows, matching the Stopped case.
                if (nowPlayingText != null && nowPlayingText.length() != 0) {
                    if (playerService != null && playerService.getPlaybackState() == AudioService.PlaybackState.Stopped
                            && trackTitle != null
                            && !trackTitle.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                } else {
                    nowPlayingText = getString(R.string.no_track);
                }
                setTrackTitle(nowPlayingText);
                return;
            }

            // An ERROR shows its message in the title line; TRACK_CHANGED changes nothing here.
            if (!"net.mivorio.dev528355.app520497.broadcast.TRACK_CHANGED".equals(action)
                    && "net.mivorio.dev528355.app520497.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("net.mivorio.dev528355.app520497.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    // Reconciles the cache states of the playlist's tracks with the files on disk and the player state
    final class CacheSyncTask extends AsyncTask {
        /**
         * Assigned by cacheConnection before execute.
         */
        Audio602863 activity;

        /**
         * Runs off the main thread and reads the activity's fields directly. It returns Boolean
         * true when any cache entry changed, so onPostExecute redraws.
         */
        @Override
        protected final Object doInBackground(Object[] args) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && activity.cacheService != null) {
                boolean cacheEnabled = CacheSettings.isEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                final AudioService tmpService = activity.playerService;
                if (tmpService != null) {
                    boolean isCurrent = currentPlaylist.matches(tmpService.getPlaylist());
                    AudioItem playingItem = isCurrent ? tmpService.getCurrentItem() : AudioItem.empty();
                    int count = currentPlaylist.size();
                    changed = false;
                    // Cancellation is checked before each track, so onStop's cancel ends the loop
                    // early.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = currentPlaylist.getItem(i);
                        if (track != null) {
                            String trackUri = track.uri;
                            boolean isPlayingTrack = track.matches(playingItem);
                            if (activity.cacheService.hasCacheItem(trackUri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(trackUri);
                                // A downloaded entry loses its cached mark when caching is off or
                                // its file is gone. An entry in state DOWNLOADED that is not
                                // marked gains the mark when the file exists, or else falls back
                                // to NONE.
                                if (cacheItem.downloaded) {
                                    if (!(cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        activity.cacheService.setCached(trackUri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.cacheService.setCached(trackUri, true);
                                    } else {
                                        activity.cacheService.setState(trackUri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // With auto download on, queued cacheable tracks that are not live
                                // streams are queued again. PLAYING or STREAMING marks left on
                                // tracks that are not playing now become STOPPED.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (track.isCacheable() && !track.type.isLiveStream()) {
                                        activity.cacheService.queueDownload(track.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isCurrent || !isPlayingTrack)) {
                                    activity.cacheService.setState(trackUri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The track the service is playing becomes STREAMING or PLAYING, or
                            // PAUSED when paused; when stopped, its state is left as is.
                            if (isCurrent && isPlayingTrack) {
                                AudioCacheService service;
                                CacheItem.CacheState newState;
                                if (tmpService.isPlaying()) {
                                    if (tmpService.isStreaming()) {
                                        service = activity.cacheService;
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        service = activity.cacheService;
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!tmpService.isPaused()) {
                                        continue;
                                    }
                                    service = activity.cacheService;
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                service.setState(trackUri, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a service, only the downloaded marks are reconciled; play states
                    // stay untouched.
                    int count = currentPlaylist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = currentPlaylist.getItem(i);
                        if (track != null) {
                            String trackUri = track.uri;
                            if (activity.cacheService.hasCacheItem(trackUri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(trackUri);
                                if (cacheItem.downloaded) {
                                    if (cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.cacheService.setCached(trackUri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.cacheService.setCached(trackUri, true);
                                    } else {
                                        activity.cacheService.setState(trackUri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object data) {
            // Skips the redraw after cancellation, when nothing changed, or when the list is gone.
            Boolean changed = (Boolean) data;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
