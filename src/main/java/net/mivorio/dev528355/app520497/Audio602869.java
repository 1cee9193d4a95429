/*
 * Shows one playlist of audio tracks with playback controls and drives playback through a bound
 * AudioService, with download state kept by a bound AudioCacheService. The playlist comes from
 * Audio602869_PlaylistManager, which is started with LOAD, EXPAND and SAVE intents and answers
 * through local broadcasts to PlaylistManagerReceiver, or it is built directly from resource
 * arrays. The activity hands that playlist to the service and sends play, pause, stop and skip
 * commands as service intents, and AudioServiceReceiver turns the service's broadcasts back into
 * seek bar, time, title and button updates. onStart binds both services and registers the
 * receivers, and onStop unbinds and unregisters them, so service references and broadcasts are
 * live only between those calls. Context menu actions open a track info dialog filled by
 * background tasks, set ringtones after a storage and write-settings permission flow, share text
 * and manage cached downloads.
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
 * Activity that is its own click listener for the control buttons and the PlaylistAdapter's
 * listener for row clicks and row context menus; the adapter is created with this instance in
 * refreshPlaylistView.
 */
@SuppressWarnings("deprecation")
public class Audio602869 extends MivorioActivity  implements View.OnClickListener,
                                                             PlaylistAdapter.ContextMenuListener,
                                                             PlaylistAdapter.ItemClickListener {
    /**
     * Managed dialog ids for showDialog, onCreateDialog and onPrepareDialog. The "getting"
     * progress dialog is shown while a task fetches details, and showTrackInfo then removes it and
     * shows the info dialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Context menu group ids. onCreateItemContextMenu adds each entry with one of these as its
     * group and the row position as its item id, and onContextItemSelected switches on the group
     * and reads the position back from the item id.
     */
    private static final int GROUP_SET_RINGTONE = 1;
    private static final int GROUP_SET_NOTIFICATION_SOUND = 2;
    private static final int GROUP_SET_ALARM_SOUND = 3;
    private static final int GROUP_SHARE = 4;
    private static final int GROUP_TRACK_INFO = 6;
    private static final int GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int GROUP_DOWNLOAD = 12;
    private static final int GROUP_CANCEL_DOWNLOAD = 13;
    private static final int GROUP_PLAY = 14;
    private static final int GROUP_PLAY_TRACK = 15;
    private static final int GROUP_PAUSE = 16;
    private static final int GROUP_STOP = 17;
    private static final int GROUP_RESET_PROGRESS = 18;
    private static final int GROUP_DELETE_DOWNLOAD = 19;

    /**
     * Ringtone action codes, stored in pendingPermissionType and also passed as the request code
     * to ActivityCompat.requestPermissions, so onRequestPermissionsResult can tell which action a
     * grant belongs to. setRingtoneWithPermission maps them to the RingtoneManager type constants.
     */
    private static final int SET_RINGTONE = 1;
    private static final int SET_NOTIFICATION_SOUND = 2;
    private static final int SET_ALARM_SOUND = 3;

    /**
     * Request code for the system write-settings screen opened by requestWriteSettings;
     * onActivityResult matches it. It differs from the codes 1 to 3 above, which go to the
     * permission request.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * 24 × 60 × 60 × 1000 = 86400000. It is passed to loadPlaylist as the maximum age of the saved
     * playlist file.
     */
    private static final long MILLISECS_PER_DAY = 86400000L;

    /**
     * Keys in the getAudioPrefs file; each value is an enum constant name written with name() and
     * read back with valueOf.
     */
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";

    /**
     * Placeholder for iconColor and indicatorColor until applyThemeColors assigns real colours.
     */
    private static final int INVALID_COLOR = -536870913;

    /**
     * Static, so every instance of this activity asks the same object in shouldShowAds.
     */
    private static MivorioActivity.AdPolicy adHelper = new MivorioActivity.AdPolicy();

    private int controlsBackgroundColor;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing. Several places
     * compare it with the no_track string to decide whether to overwrite the title, and it is
     * saved and restored with the instance state.
     */
    private String statusText;
    /**
     * Set from the binder in audioConnection and cleared in onDestroy; every use checks it for
     * null because commands can arrive before the connection completes.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set true as soon as the bind is requested in onStart and again on connection, so it means
     * "bind requested or connected" and guards the unbind in onStop.
     */
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Background pass that reconciles cache entries; created on each cache service connection and
     * cancelled in onStop.
     */
    private CacheRefreshTask cacheTask;
    /**
     * Root of the inflated track info layout, kept from onCreateDialog so onPrepareDialog can fill
     * it and onSaveInstanceState can read its scroll position.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the info dialog's ScrollView. It is saved on rotation, restored in onCreate
     * and applied by a posted scrollTo in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * Texts shown in the info dialog's sections. An empty or null value hides that section
     * together with its heading and divider line, and all of them survive recreation through the
     * instance state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose details are being fetched. It is non-null while the progress dialog is up, is
     * saved as a parcelable, and on recreation counts as the info dialog being active.
     */
    AudioItem pendingItem;
    TrackInfoTask trackInfoTask;
    /**
     * URI compared by isNewBadHtml; a live stream whose URI equals it skips the stream info fetch
     * and shows an empty result. Declared volatile so that a write from another thread is seen by
     * the main thread.
     */
    volatile String lastBadHtml;
    /**
     * True when the track resource arrays describe a playlist that Playlist.isExpandable reports
     * as expandable. It gates the reload in onRestart and the save in onStop, and it is kept
     * across recreation.
     */
    private boolean playlistExpandable;
    /**
     * Request to play track 0 once both the playlist and the service are available;
     * onServiceConnected and refreshPlaylistView consume it.
     */
    private boolean autoPlayPending;
    /**
     * Set in onRetainCustomNonConfigurationInstance, which runs during a configuration change, and
     * cleared again in onPause.
     */
    private boolean retainingInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Refresh entry of the options menu, or null when the menu has none; startRefreshProgress and
     * stopRefreshProgress expand and collapse its action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records that a refresh progress was asked for while no menu item existed yet.
     * onCreateOptionsMenu replays it, and it is saved so a recreated activity shows the progress
     * again.
     */
    private boolean progressRunning;
    /**
     * Whether the options menu keeps its refresh entry; onCreateOptionsMenu removes the entry when
     * this is false.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog should be showing. onPrepareDialog fills the dialog only
     * when it is set, and its OK button and cancel clear it.
     */
    boolean showingTrackInfo;

    /**
     * Playlist shown in the list. After onServiceConnected it can be the very object the service
     * holds, so changes to its index or modes are then seen by the service as well.
     */
    private Playlist playlist;
    private PendingTask interstitialAd;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Index passed to TrackLabels.getLabel to build fallback share text when no other text is
     * available.
     */
    int selectedIndex = -1;

    /**
     * Ringtone action and row waiting for a permission answer; -1 means nothing is pending. Every
     * outcome, whether grant, denial, cancel or a completed request, resets both to -1.
     */
    private int pendingPermissionType = -1;
    private int pendingTrackPosition = -1;

    /**
     * Player type read from PodcastPreferences on each onStart.
     */
    private PlayerType playerMode = PlayerType.STREAM;
    /**
     * One toast reused by showToast, so each call replaces the text of the same toast instead of
     * creating a new one.
     */
    private Toast toast = null;
    private int iconColor = INVALID_COLOR;
    private int indicatorColor = INVALID_COLOR;
    /**
     * serviceBound becomes true on connection and bindRequested when bindService is called.
     * onStart binds only when both are false, and onStop unbinds when either is true, so a bind
     * still in flight is released as well.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Switches for the context menu entries. They are checked both when the menu is built and
     * again when an entry is selected.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareContextMenuEnabled = true;
    private boolean shareMenuVisible = true;
    /**
     * Visibility the blink runnable applies next; it flips on each tick.
     */
    private boolean timeBlinkVisible = false;
    /**
     * Handler built when the activity object is created, used to post dialog changes from task
     * callbacks to the main thread.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation read in onCreate.
     */
    private int lastRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra; -1 means none. It is consumed
     * once, by whichever of onServiceConnected and refreshPlaylistView first has both playlist and
     * service.
     */
    private int autoPlayIndex = -1;

    /**
     * Connection callbacks for AudioService. On connection this takes the service reference,
     * refreshes the controls, aligns this activity's playlist with the service's and performs any
     * pending autoplay.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The binder carries a reference to the service; the code after this allows for the
            // reference yielding null.
            audioService = (AudioService) ((ServiceBinder) iBinder).serviceRef.get();
            serviceBound = true;
            // Runs after audioService is set, because updatePlaybackControls reads the service to
            // decide between the live controls and the reset state.
            updatePlaybackControls();

            // A paused track on this playlist starts the time label blinking straight after
            // binding, as the Paused broadcast would have done.
            if ((audioService != null) && isCurrentPlaylistPlaying()
                    && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                startBlinking();
            }

            // When the service already holds a non-empty playlist that matches this one, the
            // activity adopts the service's object so both share one current index and state; when
            // the service holds no tracks, this playlist is handed to it. A non-empty service
            // playlist that does not match is left alone.
            if ((playlist != null) && (audioService != null)) {
                Playlist audioServicePlaylist = audioService.getPlaylist();
                if ((audioServicePlaylist != null) && (audioServicePlaylist.size() != 0)) {
                    if (playlist.matches(audioServicePlaylist)) {
                        playlist = audioServicePlaylist;
                        // Each time the service takes a playlist from here, its retry count is
                        // reset and its autoplay is turned off, as playTrack does too.
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(audioServicePlaylist);
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                }

                // Autoplay from the launching intent only starts when the service is stopped, or
                // paused on a different playlist, so a track already playing is not interrupted.
                // The index is cleared in either case. Example: AutoPlayTrack=3 with the service
                // stopped gives playTrack(3) and then autoPlayIndex=-1.
                if (autoPlayIndex >= 0) {
                    boolean isCurrentPlaylist = playlist.matches(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist))
                        playTrack(autoPlayIndex);
                    autoPlayIndex = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // Indicators are refreshed last so they reflect any playlist the service supplied
            // above.
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // bindRequested stays true here, so onStop still unbinds the connection.
            serviceBound = false;
        }
    };

    /**
     * Connection callbacks for AudioCacheService. On connection the cache file names are set and a
     * CacheRefreshTask is started against the current playlist.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceRef.get();
            cacheServiceBound = true;
            // File names are set before the refresh task starts, because the task reads cache
            // entries straight away.
            audioCacheService.setCacheIndexFile("audio_cache.dat");
            audioCacheService.setActivityCacheFile("Audio602869_cache.dat");
            // A fresh task on every connection, as an AsyncTask instance can only be executed
            // once; onStop cancels it.
            cacheTask = new CacheRefreshTask();
            cacheTask.activity = Audio602869.this;
            cacheTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // Marks the cache service as gone, so the next onStart binds it again.
            cacheServiceBound = false;
            interstitialAd = null;
        }
    };

    // Toggles the current time label so that it blinks while playback is paused
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Each tick shows or hides the current time label and flips the flag, so the label
            // alternates every tick until stopBlinking forces it visible.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(timeBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                timeBlinkVisible = !timeBlinkVisible;
            }
        }
    });

    /**
     * Polls the service position into the seek bar and time label, and reposts itself one second
     * later for as long as the service reports playing; the chain ends on the first tick after
     * playback stops.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPosition = audioService.getCurrentPosition();
                    String currentPositionText;
                    // A position of -1 means the service has none, and the label then shows
                    // "0:00".
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        currentPositionText = TimeFormatter.format(currentPosition);
                    } else {
                        seekBar.setProgress(currentPosition);
                        currentPositionText = "0:00";
                    }

                    setCurrentTimeText(currentPositionText);

                    // Posting through the seek bar ties the next tick to that view's message
                    // queue.
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * With the refresh item present, its action view is expanded as a progress indicator and no
     * replay is needed. Without it, progressRunning is set so onCreateOptionsMenu can start the
     * progress once the item exists.
     */
    private void startRefreshProgress() {
        boolean animating = false;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            animating = true;
        }
        progressRunning = !animating;
    }

    /**
     * Collapses the indicator if the item exists and drops any pending replay.
     */
    private void stopRefreshProgress() {
        if (refreshMenuItem != null)
            MenuItemCompat.collapseActionView(refreshMenuItem);
        progressRunning = false;
    }

    /**
     * Brings the seek bar, times, title and play/pause buttons in line with the service. When this
     * playlist is the service's, they show live values; otherwise everything is reset to "0:00"
     * and no_track.
     */
    private void updatePlaybackControls() {
        // The seek bar is looked up again on every call, because onStop clears the cached
        // reference.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ((audioService != null) && isCurrentPlaylistPlaying()) {
                seekBar.setEnabled(true);

                // Duration and position are only read once the service reports the track prepared;
                // before that the bar just shows 0.
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service's now-playing text is used only when no title view is cached, no
                    // status exists, or the status still reads no_track; otherwise the text set by
                    // broadcasts stays.
                    if ((trackTitleView == null) || (statusText == null) ||
                            statusText.equals(getString(R.string.no_track)))
                        setTrackTitle(audioService.getNowPlayingText());
                    final int currentPosition = audioService.getCurrentPosition();
                    String currentPositionText;
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        currentPositionText = TimeFormatter.format(currentPosition);
                    } else {
                        seekBar.setProgress(0);
                        currentPositionText = "0:00";
                    }
                    setCurrentTimeText(currentPositionText);

                    int duration = audioService.getDuration();
                    String durationText = (duration != -1) ? TimeFormatter.format(duration) : "0:00";
                    setTotalTimeText(durationText);

                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000L);
                } else {
                    seekBar.setProgress(0);
                }

                // A new listener replaces the old one on each call. Only user drags (fromUser)
                // act: they seek the service when this playlist is the one playing, and they
                // update the time label either way, so programmatic setProgress calls from the
                // updater cause no seek.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isCurrentPlaylistPlaying())
                                audioService.seekTo(progress);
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

                // Play/pause visibility follows the service's playing flag, filtered again in
                // updatePlayPauseButtons by whether this playlist is current.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // Reset state used when there is no service or the service holds another playlist;
                // it also stops the blinking and redraws the rows so none is shown as active.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Saves the playlist to the JSON file through the manager service. The playlist travels
     * through the static setPlaylist call rather than the intent, so it is set before
     * startService.
     */
    private void savePlaylist() {
        Intent intent = new Intent("net.mivorio.dev528355.app520497.Audio602869.PlaylistManager.action.SAVE", null,
                                   this, Audio602869_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.FILENAME", "Audio602869_playlist.json");
        Audio602869_PlaylistManager.setPlaylist(playlist);
        startService(intent);
    }

    /**
     * The label is forced visible because the timer may have stopped during an invisible phase.
     */
    private void stopBlinking() {
        if ((blinkTimer != null) && (currentTimeView != null)) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Builds "title (album, artist, year)" from whichever parts are non-empty, appends the URI
     * when the item has one, and formats the result with listening_to. Example: title "Intro",
     * album "Live", artist "Band", no year gives "Intro (Live, Band)". An item without a title
     * falls back to its URI, and a null item gives listening_to with an empty string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlayingText = "";
        if (item != null) {
            String title = item.title;
            if ((title != null) && (title.length() > 0)) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);

                // Parts are joined with ", " in the order album, artist, year, with no leading
                // comma whichever part comes first.
                if (hasAlbum || hasArtist || hasYear) {
                    String albumArtistYear = title + " (";
                    if (hasAlbum) {
                        albumArtistYear += album;
                        if (hasArtist)
                            albumArtistYear += ", " + artist;
                        if (hasYear)
                            albumArtistYear += ", " + year;
                    } else if (hasArtist) {
                        albumArtistYear += artist;
                        if (hasYear)
                            albumArtistYear += ", " + year;
                    } else if (hasYear) {
                        albumArtistYear += year;
                    }
                    albumArtistYear += ")";
                    title = albumArtistYear;
                }

                // Items with a URL get it appended after a space, so shared text carries a link.
                if (item.hasUrl()) {
                    if (title.length() > 0)
                        title += " ";
                    title += item.uri;
                }
                nowPlayingText = title;
            } else {
                String internetAddress = item.uri;
                if ((internetAddress != null) && (internetAddress.length() > 0))
                    nowPlayingText = item.uri;
            }
        }

        return getString(R.string.listening_to, nowPlayingText);
    }

    /**
     * Asks the manager to load the saved JSON playlist, with maxAgeMillis as the maximum age of
     * the saved file. The answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and
     * PlaylistManagerReceiver expands the playlist afresh on the latter.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("net.mivorio.dev528355.app520497.Audio602869.PlaylistManager.action.LOAD", null,
                                   this, Audio602869_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.FILENAME", "Audio602869_playlist.json");
        intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * OK and Cancel share one listener, so callers switch on the button id; back or a tap outside
     * goes to cancelListener instead.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener listener,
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
     * Fills the track info fields from the item and an optional stream metadata result, then swaps
     * the progress dialog for the info dialog. The UI work is posted to handler so it runs on the
     * main thread whichever thread calls this.
     */
    void showTrackInfo(AudioItem item, LoadResult loadResult) {
        // The task and pending item are cleared first, so onSaveInstanceState no longer records a
        // fetch in progress.
        trackInfoTask = null;
        pendingItem = null;

        if (handler != null) {
            final AudioItem finalItem = item;
            final LoadResult finalLoadResult = loadResult;
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    String shoutcastInfo = "";
                    // No result, or one that is the object returned by LoadResult.empty(), shows
                    // just the item title with no stream section.
                    if ((finalLoadResult == null) || (finalLoadResult == LoadResult.empty())) {
                        trackInfoTitle = finalItem.title;
                    } else {
                        String lineSeparator = System.getProperty("line.separator");
                        // A non-empty song title is placed two line separators below the item
                        // title. Example: title "Radio" and song "Tune" give "Radio", a blank
                        // line, then "Tune".
                        if (finalLoadResult.getSongTitle().length() > 0)
                            trackInfoTitle = finalItem.title + lineSeparator + lineSeparator + finalLoadResult.getSongTitle();
                        else
                            trackInfoTitle = finalItem.title;

                        // Builds five lines: online or offline status, current and unique
                        // listeners, peak listeners, maximum listeners and bitrate.
                        shoutcastInfo = getString(finalLoadResult.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator;
                        shoutcastInfo += getString(R.string.metadata_current_listeners,
                                                   finalLoadResult.currentListeners,
                                                   finalLoadResult.uniqueListeners) + lineSeparator;
                        shoutcastInfo += getString(R.string.metadata_peak_listeners, finalLoadResult.peakListeners) + lineSeparator;
                        shoutcastInfo += getString(R.string.metadata_max_listeners, finalLoadResult.maxListeners) + lineSeparator;
                        shoutcastInfo += getString(R.string.metadata_bitrate, finalLoadResult.bitrate);
                    }

                    trackInfoShoutcast = shoutcastInfo;
                    // Artist, album and year are emptied so their sections stay hidden, while the
                    // description comes from the item.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = finalItem.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    isNewBadHtml(finalItem.uri);
                }
            });
        }
    }

    /**
     * SHUFFLE keeps the current drawable and tints it with the full iconColor. SEQUENTIAL and any
     * other value reset the shuffle drawable and use the dimmer indicatorColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton imageButton = ((ImageButton) findViewById(R.id.indicator_shuffle));
        if (imageButton != null) {
            switch (mode) {
            case SEQUENTIAL: {
                imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                imageButton.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                break;
            }
            case SHUFFLE: {
                imageButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                break;
            }
            default: {
                imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                imageButton.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                break;
            }
            }
        }
    }

    /**
     * Applies the mode to the activity's playlist and to the service's, updates the indicator,
     * stores the mode name in the preferences and shows the optional toast. Callers from the
     * options menu pass null and get no toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }

        // When the service holds the same object as the activity, the first shuffle already
        // reordered it; hasSameOrder is then true, so it is not shuffled a second time. A service
        // playlist in another order is shuffled by itself.
        final Playlist m = (audioService != null) ? audioService.getPlaylist() : null;
        if (m != null) {
            m.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                boolean shuffleCurrentPlaylist = (playlist != null) ? !m.hasSameOrder(playlist) : true;
                if (shuffleCurrentPlaylist)
                    m.shuffle();
            }
        }

        updateShuffleIndicator(mode);
        // commit writes synchronously, so the next getShuffleMode call reads the new value.
        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_PLAYLIST_MODE, mode.name());
                editor.commit();
            }
        }
        if ((toastText != null) && (toastText.length() > 0))
            showToast(toastText);
    }

    /**
     * ONE_TRACK shows the repeat-one drawable, ALL_TRACKS the plain repeat drawable, both in
     * iconColor; OFF and any other value show the plain drawable in the dimmer indicatorColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (mode) {
            case OFF: {
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIndicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                break;
            }
            case ONE_TRACK: {
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                repeatIndicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                break;
            }
            case ALL_TRACKS: {
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                int color = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
                repeatIndicator.setColorFilter(color);
                repeatIndicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                break;
            }
            default: {
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIndicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                break;
            }
            }
        }
    }

    /**
     * Sets the mode on the service and the playlist, redraws the indicator, persists the name with
     * a synchronous commit and shows the toast when text is given.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
        if (audioService != null)
            audioService.setRepeatMode(mode);
        if (playlist != null)
            playlist.repeatMode = mode;
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_REPEAT_MODE, mode.name());
                editor.commit();
            }
        }
        if ((toastText != null) && (toastText.length() > 0))
            showToast(toastText);
    }

    /**
     * Shows pause only when playback is reported and this playlist is the service's, so a track
     * playing from another playlist leaves play visible here. Buttons are looked up lazily, so the
     * method also works after the cached references were never set.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPlay = !playing || !isCurrentPlaylistPlaying();
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setVisibility(showPlay ? View.VISIBLE : View.GONE);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setVisibility(showPlay ? View.GONE : View.VISIBLE);
    }

    /**
     * True for a non-null URI that differs from lastBadHtml; a null URI gives false.
     */
    private boolean isNewBadHtml(String uri) {
        return (uri != null) && !uri.equals(lastBadHtml);
    }

    // Empties the track info dialog contents, so a new track keeps no values of the last one.
    void clearTrackInfoState() {
        trackInfoTitle = "";
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoShoutcast = "";
        trackInfoDescription = "";
    }

    // The track info dialog shows newly assigned contents from the top.
    void refreshTrackInfoViews() {
        trackInfoScrollY = 0;
    }

    // Drops the track info dialog, so the next showDialog creates it and fills it anew.
    void prepareTrackInfoDialog() {
        removeDialog(DIALOG_TRACK_INFO);
    }

    /**
     * False when the cache service is not bound or the name is empty; otherwise the path comes
     * from the cache service and the file's existence is checked.
     */
    private boolean isCachedFileOnDisk(String fileName) {
        return (audioCacheService != null) && (fileName != null) && (fileName.length() > 0)
                && new File(audioCacheService.getLocalPath(fileName)).exists();
    }

    /**
     * Storage permission gate for setting a ringtone. The action and row are stored first because
     * the answer arrives later in onRequestPermissionsResult. With permission missing, either a
     * rationale dialog or the system request is shown; with it granted, the ringtone is set right
     * away and the pending values are cleared.
     */
    private void setRingtoneWithPermission(int permissionType, final int trackPosition) {
        pendingPermissionType = permissionType;
        pendingTrackPosition = trackPosition;

        int readWritePermission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (readWritePermission != PackageManager.PERMISSION_GRANTED) {
            // The rationale dialog asks the system for permission only when the user presses OK;
            // any other answer or a cancel discards the pending action.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                                                                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            // The stored action code becomes the request code, so the result maps
                            // back to the same action.
                            ActivityCompat.requestPermissions(Audio602869.this,
                                                              new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                              pendingPermissionType);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingPermissionType = -1;
                            pendingTrackPosition = -1;
                            break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingTrackPosition = -1;
                    }
                });
            } else {
                // The action code doubles as the request code here too.
                ActivityCompat.requestPermissions(this,
                                                  new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                  permissionType);
            }
        } else {
            // Maps the action code to a RingtoneManager type; an unknown code does nothing, but
            // the pending values are still cleared below.
            switch (permissionType) {
            case SET_RINGTONE: {
                startSetRingtone(trackPosition, RingtoneManager.TYPE_RINGTONE);
                break;
            }
            case SET_NOTIFICATION_SOUND: {
                startSetRingtone(trackPosition, RingtoneManager.TYPE_NOTIFICATION);
                break;
            }
            case SET_ALARM_SOUND: {
                startSetRingtone(trackPosition, RingtoneManager.TYPE_ALARM);
                break;
            }
            }
            pendingPermissionType = -1;
            pendingTrackPosition = -1;
        }
    }

    private void showToast(String text) {
        if ((text == null) || text.length() <= 0)
            return;

        // The toast is created once with empty text and reused afterwards.
        if (toast == null)
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        if (toast != null) {
            toast.setText(text);
            toast.show();
        }
    }

    // Hands the freshly loaded playlist to the audio service, keeping the service's current track when possible
    private void loadInto(Playlist m) {
        if ((audioService == null) || (m == null))
            return;

        Playlist audioServicePlaylist = audioService.getPlaylist();
        if (audioServicePlaylist != null) {
            Playlist.prepare();
            // The current track carries over when m is the activity's own playlist, or when the
            // service is not on the activity's playlist; in that case a service playlist that does
            // not match m returns early and leaves the service untouched. When the service is on
            // the activity's playlist and m is a different object, this block is skipped and m is
            // handed over directly.
            if ((playlist == m) || !audioServicePlaylist.matches(playlist)) {
                if (!audioServicePlaylist.matches(m)) {
                    return;
                }

                // The service's index is trusted only if the item at it is the item the service
                // reports as current. Otherwise the current item is looked up in m by identity and
                // then by URI. Example: the service plays an item at index 4 of its list that sits
                // at index 2 in m, so indexOf gives 2.
                int oldTrackIndex = audioServicePlaylist.getCurrentIndex();
                boolean trackIdMatches = (oldTrackIndex != -1) &&
                                         AudioItem.areSame(audioServicePlaylist.getItem(oldTrackIndex),
                                                        audioService.getCurrentItem());
                if (!trackIdMatches) {
                    AudioItem currentTrackItem = audioService.getCurrentItem();
                    if (currentTrackItem != null) {
                        oldTrackIndex = m.indexOf(currentTrackItem);
                        if (oldTrackIndex == -1)
                            oldTrackIndex = m.indexOfUri(currentTrackItem.uri);
                    } else {
                        oldTrackIndex = -1;
                    }
                }
                // An index of -1 or out of range leaves m's own current index as it is.
                if (m.isValidIndex(oldTrackIndex))
                    m.setCurrentIndex(oldTrackIndex);
            }
            // m takes over the service's playback state so the list shows the right state after
            // the swap.
            m.playerState = audioService.getState();
        }
        // Reached whenever m was not rejected above, including when the service had no playlist
        // yet.
        audioService.setPlaylist(m);
        audioService.retryCount = 0;
    }

    /**
     * Asks the user to allow system settings changes. OK opens the system screen for this package,
     * and onActivityResult resumes the pending action from there; any other answer or a cancel
     * drops it.
     */
    private void requestWriteSettings(int permissionType, final int trackPosition) {
        pendingPermissionType = permissionType;
        pendingTrackPosition = trackPosition;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    // ACTION_MANAGE_WRITE_SETTINGS with a package: URI opens the per-app toggle,
                    // and its result comes back with REQUEST_WRITE_SETTINGS.
                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    intent.setData(Uri.parse("package:net.mivorio.dev528355.app520497"));
                    startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                    break;
                case DialogInterface.BUTTON_NEGATIVE:
                default:
                    pendingPermissionType = -1;
                    pendingTrackPosition = -1;
                    break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingPermissionType = -1;
                pendingTrackPosition = -1;
            }
        });
    }

    /**
     * The view is looked up on first use and cached afterwards.
     */
    private void setTotalTimeText(String text) {
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(text);
    }

    /**
     * Computes iconColor and the dimmer indicatorColor and tints the control views with them. A
     * themeColor of -1 means taking the contrast colour of the toolbar theme; if the theme
     * attribute does not resolve, iconColor keeps its previous value, which starts as
     * INVALID_COLOR.
     */
    private void applyThemeColors(int themeColor) {
        if (themeColor == -1) {
            int attrResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (attrResId != 0) {
                themeColor = ThemeUtils.obtainTheme(this, attrResId);
                themeColor = ThemeUtils.getContrastColor(themeColor);
                iconColor = themeColor;
            }
        } else {
            iconColor = themeColor;
        }

        // indicatorColor equals iconColor unless the toolbar theme attribute resolves, in which
        // case ThemeUtils.blendColor mixes the theme value with iconColor.
        indicatorColor = iconColor;
        int attrResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (attrResId != 0) {
            attrResId = ThemeUtils.obtainTheme(this, attrResId);
            indicatorColor = ThemeUtils.blendColor(attrResId, iconColor);
        }

        // Transport buttons, the title and both time labels get iconColor, the shuffle and repeat
        // indicators get indicatorColor, and views missing from the layout are skipped.
        ImageView p = (ImageView) findViewById(R.id.play);
        if (p != null)
            p.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);

        p = (ImageView) findViewById(R.id.pause);
        if (p != null)
            p.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);

        TextView t = (TextView) findViewById(R.id.track_title);
        if (t != null)
            t.setTextColor(iconColor);

        t = (TextView) findViewById(R.id.time_current);
        if (t != null)
            t.setTextColor(iconColor);

        p = (ImageView) findViewById(R.id.prev);
        if (p != null)
            p.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);

        p = (ImageView) findViewById(R.id.next);
        if (p != null)
            p.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);

        p = (ImageView) findViewById(R.id.indicator_shuffle);
        if (p != null)
            p.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);

        p = (ImageView) findViewById(R.id.indicator_repeat);
        if (p != null)
            p.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);

        t = (TextView) findViewById(R.id.time_total);
        if (t != null)
            t.setTextColor(iconColor);
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the row holds an item,
     * the item is not a live stream, and, for ringtones, that the device has telephony. Each
     * failed check shows a toast; passing all of them starts SetRingtoneService with the item, the
     * playlist folder and the type.
     */
    private void startSetRingtone(int trackPosition, int ringtoneType) {
        if (isStorageMounted()) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(trackPosition) ? playlist.getItem(trackPosition) : null;
                if (item != null) {
                    // A live stream has no file to install, so it is refused with the type name in
                    // the message.
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                       getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                                       Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Only the ringtone type needs telephony; notification and alarm sounds are
                    // allowed on devices without it.
                    if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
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
        Toast.makeText(this,
                       getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                       Toast.LENGTH_LONG).show();
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(text);
    }

    /**
     * Makes the row current, hands the playlist to the service and sends a PLAY intent with the
     * row index. An adapter or item that is missing does nothing. If the service is not bound yet,
     * the same intent binds it and onServiceConnected refreshes the controls.
     */
    private void playTrack(int currentTrackPosition) {
        if (playlist != null)
            playlist.setCurrentIndex(currentTrackPosition);

        // The item is taken from the adapter only to confirm the row exists before anything is
        // sent.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(currentTrackPosition) : null;
        if ((item != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("net.mivorio.dev528355.app520497.extra.TRACK_INDEX", currentTrackPosition);
            startService(intent);
            // The cached title view is dropped so the next setTrackTitle looks it up again.
            trackTitleView = null;

            // The bind is marked as requested before bindService, so onStart does not bind a
            // second time and onStop unbinds it.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, audioConnection, BIND_AUTO_CREATE);
                return;
            }
            updatePlaybackControls();
        }
    }

    /**
     * statusText is updated even when the view cannot be found, so later comparisons and the saved
     * state see the text.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(text);
    }

    /**
     * Localised name of a RingtoneManager type, used in toast messages; any other type throws, and
     * callers in this class pass only the three handled types.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int nameResId;
        switch (ringtoneType) {
        case RingtoneManager.TYPE_RINGTONE: {
            nameResId = R.string.ringtone;
            break;
        }
        case RingtoneManager.TYPE_NOTIFICATION: {
            nameResId = R.string.notification_sound;
            break;
        }
        case RingtoneManager.TYPE_ALARM: {
            nameResId = R.string.alarm_sound;
            break;
        }
        default: {
            throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        }
        return getString(nameResId);
    }

    /**
     * Gives "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Asks the manager to rebuild the playlist from the resource arrays and save it afterwards. An
     * expander playlist carrying id, modes and class name goes through the static setPlaylist, and
     * the array ids go in the intent. The PLAYLIST_EXPANDED broadcast later swaps the playlist in
     * and stops the progress started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("net.mivorio.dev528355.app520497.Audio602869.PlaylistManager.action.EXPAND", null,
                                   getApplicationContext(), Audio602869_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio602869/playlist_24";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.name = getClass().getName();
        Audio602869_PlaylistManager.setPlaylist(expander.build());
        intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.FILES_RES_ID",
                        R.array.Audio602869_track_files);
        intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.TITLES_RES_ID",
                        R.array.Audio602869_track_titles);
        intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                        R.array.Audio602869_track_descriptions);
        intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                        R.array.Audio602869_track_types);
        intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.FILENAME", "Audio602869_playlist.json");
        intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshProgress();
    }

    private void refreshPlaylistView() {
        if (recyclerView == null)
            return;

        // The adapter is created on the first call with this activity as context and as both
        // listeners; later calls only swap the playlist into it.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this,
                                                        this,
                                                        this,
                                                        playlist,
                                                        R.layout.audio_list_row_audio602869));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        // Scrolls to the row stored by saveListPosition, so a refresh returns to where the user
        // was.
        restoreListPosition();

        // Both autoplay paths start only when the service is stopped, or paused on another
        // playlist. autoPlayIndex is consumed here; autoPlayPending is cleared after either path
        // runs, and neither flag changes when playlist or service is null.
        if (playlist != null && audioService != null) {
            if (autoPlayIndex >= 0) {
                boolean isCurrentPlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist))
                    playTrack(autoPlayIndex);
                autoPlayIndex = -1;
            } else if (autoPlayPending) {
                boolean isCurrentPlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist))
                    playTrack(0);
            } else {
                return;
            }

            autoPlayPending = false;
        }
    }

    /**
     * Puts the seek bar and time label back to zero, looking the bar up again if onStop cleared
     * it.
     */
    private void resetSeekBar() {
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);
        setCurrentTimeText("0:00");
    }

    /**
     * The mode preferences live in a file with a fixed name, while the list position uses
     * getPreferences, which is per activity.
     */
    private SharedPreferences getAudioPrefs() {
        return getSharedPreferences("net.mivorio.dev528355.app520497.AudioActivity", MODE_PRIVATE);
    }

    /**
     * loadRepeatMode already defaults to OFF when nothing is stored, so the playlist, service and
     * OFF fallbacks here apply only when it returns null, that is when getAudioPrefs gives null.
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
     * Same order as getRepeatMode: the stored mode first (SEQUENTIAL when unset), and the playlist
     * or service only when the preferences object is null.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = loadShuffleMode();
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

    private void startBlinking() {
        if (blinkTimer != null)
            blinkTimer.start();
    }

    /**
     * valueOf throws IllegalArgumentException if the stored string is not a RepeatMode constant
     * name.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        SharedPreferences prefs = getAudioPrefs();
        return (prefs != null) ? Playlist.RepeatMode.valueOf(prefs.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name())) : null;
    }

    private Playlist.ShuffleMode loadShuffleMode() {
        SharedPreferences prefs = getAudioPrefs();
        return (prefs != null) ? Playlist.ShuffleMode.valueOf(prefs.getString(PREF_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
    }

    /**
     * Scrolls to the saved "listIndex", or to row 0 when none was saved.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int first = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(first);
        }
    }

    /**
     * Stores the first fully visible row, using 0 when no row is fully visible, and, with a
     * playlist present, its player state name and current index, all in one synchronous commit.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int first = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (first == -1)
                first = 0;
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", first);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * True whenever this activity's playlist matches the service's, whether the service is
     * playing, paused or stopped.
     */
    private boolean isCurrentPlaylistPlaying() {
        return (audioService != null) && (playlist != null) && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Before Android M no runtime grant is needed, so the check passes.
     */
    private boolean canWriteSettings() {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? Settings.System.canWrite(this) : true;
    }

    /**
     * A device without a TelephonyManager counts as having phone service; one reporting
     * PHONE_TYPE_NONE does not.
     */
    private boolean hasPhoneService() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private static boolean isStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * A background of -1 leaves the controls background unchanged; color is passed on, where -1
     * means deriving it from the theme.
     */
    @Override
    protected final void applyColors(int backgroundColor, int color) {
        if (backgroundColor != -1) {
            controlsBackgroundColor = backgroundColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null)
                musicControls.setBackgroundColor(controlsBackgroundColor);
        }

        applyThemeColors(color);
    }

    /**
     * Builds a row's menu with the action as the group id and the row position as the item id. A
     * row without an item gets a generic header and no track info entry; the ringtone entry also
     * needs telephony.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if ((playlist != null) && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(GROUP_TRACK_INFO, position, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneMenuEnabled && hasPhoneService())
                menu.add(GROUP_SET_RINGTONE, position, Menu.NONE, R.string.audio_context_menu_ringtone);

            if (notificationMenuEnabled)
                menu.add(GROUP_SET_NOTIFICATION_SOUND, position, Menu.NONE, R.string.audio_context_menu_notification_sound);

            if (alarmMenuEnabled)
                menu.add(GROUP_SET_ALARM_SOUND, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);

            if (shareContextMenuEnabled)
                menu.add(GROUP_SHARE, position, Menu.NONE, R.string.audio_context_menu_share);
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
     * Negative positions are ignored; a valid tap plays the row and logs a play event.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }

        playTrack(position);
        getEventName();
        getString(R.string.Audio602869_activity_title);
        Analytics.logEvent("Audio", "Play", "Audio602869");
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio602869_activity_title);
    }

    @Override
    protected final boolean shouldShowAds() {
        return adHelper.isAllowed(this, "none");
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
     * On return from the write-settings screen, a still-pending ringtone action resumes only if
     * writing is now allowed, and it then goes through the storage permission step; otherwise the
     * pending action is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if ((pendingPermissionType != -1) && (pendingTrackPosition != -1))
                    setRingtoneWithPermission(pendingPermissionType, pendingTrackPosition);
            } else {
                pendingPermissionType = -1;
                pendingTrackPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play resends the playlist and plays its current index (0 without a playlist); pause and stop
     * send the service action. Previous and next move the service when this playlist is the
     * current one, and otherwise only move the local selection and redraw the rows. The shuffle
     * indicator toggles between the two modes, and the repeat indicator cycles OFF, ONE_TRACK,
     * ALL_TRACKS and back to OFF.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            Intent intent;
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    intent = new Intent(audioService.getPlayAction(),
                                        null,
                                        this,
                                        audioService.getClass());
                    // Without a playlist the index sent is 0.
                    intent.putExtra("net.mivorio.dev528355.app520497.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("net.mivorio.dev528355.app520497.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getEventName();
                    getString(R.string.Audio602869_activity_title);
                    Analytics.logEvent("Audio", "Play", "Audio602869");
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    intent = new Intent(audioService.getPauseAction(),
                                        null,
                                        this,
                                        audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(),
                                        null,
                                        this,
                                        audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // With the service on this playlist, the service changes track and reports back
                // through broadcasts.
                if (isCurrentPlaylistPlaying()) {
                    Intent prevIntent = new Intent(audioService.getPreviousAction(),
                                                   null,
                                                   this,
                                                   audioService.getClass());
                    startService(prevIntent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isCurrentPlaylistPlaying()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(),
                                                   null,
                                                   this,
                                                   audioService.getClass());
                    startService(nextIntent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                Playlist.ShuffleMode current = getShuffleMode();
                if (current == Playlist.ShuffleMode.SEQUENTIAL)
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                else
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode current = getRepeatMode();
                switch (current) {
                case OFF: {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                }
                case ONE_TRACK: {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                }
                case ALL_TRACKS: {
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                }
                default:
                    break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        // An item id of -1 is not one of this activity's row entries, since those carry the row
        // position, so it goes to the base class.
        if (position == -1)
            return super.onContextItemSelected(item);

        int groupId = item.getGroupId();
        // The track info fetch starts in onPrepareDialog of the progress dialog, which reads
        // pendingItem set here.
        if (groupId == GROUP_TRACK_INFO) {
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(position);
                if (audioItem != null) {
                    pendingItem = audioItem;
                    showDialog(DIALOG_GETTING_TRACK_INFO);
                }
            }
            return true;
        }

        Intent intent;
        switch (groupId) {
        // Each ringtone entry first makes sure system settings may be written and then goes
        // through the storage permission in setRingtoneWithPermission.
        case GROUP_SET_RINGTONE: {
            if (ringtoneMenuEnabled) {
                if (canWriteSettings())
                    setRingtoneWithPermission(SET_RINGTONE, position);
                else
                    requestWriteSettings(SET_RINGTONE, position);
            }
            break;
        }
        case GROUP_SET_NOTIFICATION_SOUND: {
            if (notificationMenuEnabled) {
                if (canWriteSettings())
                    setRingtoneWithPermission(SET_NOTIFICATION_SOUND, position);
                else
                    requestWriteSettings(SET_NOTIFICATION_SOUND, position);
            }
            break;
        }
        case GROUP_SET_ALARM_SOUND: {
            if (alarmMenuEnabled) {
                if (canWriteSettings())
                    setRingtoneWithPermission(SET_ALARM_SOUND, position);
                else
                    requestWriteSettings(SET_ALARM_SOUND, position);
            }
            break;
        }
        // Shares the row's now-playing text as plain text, falling back to TrackLabels.getLabel
        // when it is empty; a missing playlist or item gives a toast instead.
        case GROUP_SHARE: {
            intent = null;
            if (shareContextMenuEnabled) {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        String nowPlayingText = buildNowPlayingText(audioItem);
                        if (nowPlayingText.length() == 0)
                            nowPlayingText = getString(R.string.listening_to,
                                                       TrackLabels.getLabel(this, selectedIndex));
                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                    } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                       Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

                if (intent != null)
                    startActivity(intent);
            }
            break;
        }
        // For a cacheable, non-live row, a PLAY intent for AudioService (track index, playlist id,
        // manager prefix, title and a PendingIntent that reloads the playlist file) is wrapped in
        // a PendingIntent and given to the download. It goes to the bound cache service directly,
        // or as the AUTOPLAY_INTENT extra of a DOWNLOAD intent when the service is not bound.
        case GROUP_DOWNLOAD_AND_PLAY: {
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(position);
                if ((audioItem != null) && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                    // Each PendingIntent gets its own request code from RequestCodes.next(),
                    // because PendingIntents with equal intents and request codes would otherwise
                    // be the same object.
                    int requestCode = RequestCodes.next();

                    Playlist mPlaylist = playlist;
                    String mTitle = audioItem.title;
                    Intent mIntent = new Intent("net.mivorio.dev528355.app520497.audio.action.PLAY",
                                                null,
                                                this,
                                                AudioService.class);
                    mIntent.putExtra("net.mivorio.dev528355.app520497.extra.TRACK_INDEX", position);
                    mIntent.putExtra("net.mivorio.dev528355.app520497.extra.PLAYER_TYPE", 0);
                    if (mPlaylist != null)
                        mIntent.putExtra("net.mivorio.dev528355.app520497.extra.PLAYLIST_ID", mPlaylist.id);
                    mIntent.putExtra("net.mivorio.dev528355.app520497.extra.PLAYLIST_MANAGER_PREFIX",
                                     Audio602869_PlaylistManager.getPrefix());
                    if (mTitle != null && !mTitle.isEmpty())
                        mIntent.putExtra("net.mivorio.dev528355.app520497.extra.TITLE", mTitle);
                    Intent loadIntent = Audio602869_PlaylistManager.createLoadIntent(this, "Audio602869_playlist.json");
                    mIntent.putExtra("net.mivorio.dev528355.app520497.extra.PLAYLIST_LOAD_INTENT",
                                     PendingIntent.getService(this,
                                                              RequestCodes.next(),
                                                              loadIntent,
                                                              0));

                    // With flags 0, a PendingIntent already existing for the same intent and
                    // request code would be returned as is.
                    PendingIntent mTrackReadyIntent = PendingIntent.getService(this,
                                                                               requestCode,
                                                                               mIntent,
                                                                               0);
                    if (mTrackReadyIntent != null) {
                        if (audioCacheService != null) {
                            audioCacheService.download(audioItem.uri, false, true, mTrackReadyIntent);
                        } else {
                            Intent downloadIntent = new Intent("net.mivorio.dev528355.app520497.AudioCache.action.DOWNLOAD",
                                                               null,
                                                               getApplicationContext(),
                                                               AudioCacheService.class);
                            downloadIntent.putExtra("net.mivorio.dev528355.app520497.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("net.mivorio.dev528355.app520497.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("net.mivorio.dev528355.app520497.extra.AUTOPLAY_INTENT", mTrackReadyIntent);
                            startService(downloadIntent);
                        }

                        getEventName();
                        getString(R.string.Audio602869_activity_title);
                        Analytics.logEvent("Audio", "Play", "Audio602869");
                    } else {
                        Toast.makeText(this,
                                       R.string.error_unable_to_start_audio_service,
                                       Toast.LENGTH_LONG).show();
                    }
                }
            }
            break;
        }
        // Queues a cacheable, non-live row for download, either through the bound service or with
        // a DOWNLOAD intent whose AUTOPLAY is false.
        case GROUP_DOWNLOAD: {
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(position);
                if ((audioItem != null) && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                    if (audioCacheService == null) {
                        intent = new Intent("net.mivorio.dev528355.app520497.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("net.mivorio.dev528355.app520497.extra.FROM_URI", audioItem.uri);
                        intent.putExtra("net.mivorio.dev528355.app520497.extra.AUTOPLAY", false);
                        startService(intent);
                    } else {
                        audioCacheService.queueDownload(audioItem.uri);
                    }
                }
            }
            break;
        }
        // Cancelling needs the bound cache service; without it nothing happens.
        case GROUP_CANCEL_DOWNLOAD: {
            if ((playlist != null) && (audioCacheService != null)) {
                AudioItem audioItem = playlist.getItem(position);
                if (audioItem != null)
                    audioCacheService.cancelDownload(audioItem.uri);
            }
            break;
        }
        case GROUP_PLAY:
        case GROUP_PLAY_TRACK: {
            playTrack(position);
            getEventName();
            getString(R.string.Audio602869_activity_title);
            Analytics.logEvent("Audio", "Play", "Audio602869");
            break;
        }
        // Pause and stop act only when the row is the current track of the playlist the service
        // holds.
        case GROUP_PAUSE: {
            if ((audioService != null) && (playlist != null)
                    && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                audioService.retryCount = 0;
                audioService.setAutoPlay(false);
                intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
            break;
        }
        case GROUP_STOP: {
            if ((audioService != null) && (playlist != null)
                    && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                audioService.retryCount = 0;
                audioService.setAutoPlay(false);
                intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
            break;
        }
        // For the current track of the service's playlist, the service seeks to 0 and any cached
        // position is reset; for another row only the cached position is reset, which needs the
        // bound cache service. The rows are redrawn only when something was changed.
        case GROUP_RESET_PROGRESS: {
            if ((audioService != null) && (playlist != null)) {
                boolean changedPlaylistProgress = false;
                if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                    audioService.seekTo(0);
                    if (audioCacheService != null)
                        audioCacheService.setPosition(playlist.getUri(position), 0);
                    changedPlaylistProgress = true;
                } else if (audioCacheService != null) {
                    audioCacheService.setPosition(playlist.getUri(position), 0);
                    changedPlaylistProgress = true;
                }

                if (changedPlaylistProgress) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
            break;
        }
        // Deletes the row's downloaded file, through the bound service or with a DELETE intent
        // when it is not bound.
        case GROUP_DELETE_DOWNLOAD: {
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(position);
                if (audioItem != null) {
                    if (audioCacheService == null) {
                        intent = new Intent("net.mivorio.dev528355.app520497.AudioCache.action.DELETE", null,
                                            getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("net.mivorio.dev528355.app520497.extra.FROM_URI", audioItem.uri);
                        startService(intent);
                    } else {
                        audioCacheService.deleteDownload(audioItem.uri);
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
     * Builds the controls, restores the instance state and chooses where the playlist comes from:
     * a saved playlist loaded asynchronously when the arrays are expandable, one built directly
     * from the resource arrays otherwise, or the one the manager already holds. Service binding
     * waits for onStart.
     */
    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Audio602869_activity_title);

        // The controls come from a ViewStub; an inflation that returns null hides the stub.
        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            // NO_ID leaves the inflated root with the id its layout declares instead of
            // replacing it.
            musicControls.setInflatedId(View.NO_ID);
            if (musicControls.inflate() == null)
                musicControls.setVisibility(View.GONE);
        }

        // Buttons are wired to onClick; any missing from the layout are skipped.
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null)
            button.setOnClickListener(this);

        button = (ImageButton) findViewById(R.id.next);
        if (button != null)
            button.setOnClickListener(this);

        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null)
            button.setOnClickListener(this);

        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null)
            button.setOnClickListener(this);

        // A fixed size lets the RecyclerView skip relayout when the adapter content changes.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // True when track info was being shown or fetched before the activity was recreated
        boolean trackInfoActive;
        // Keys match those written in onSaveInstanceState.
        if (state != null) {
            trackInfoActive = state.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = trackInfoActive;
            this.lastBadHtml = state.getString("LastBad7Html");
            // A fetch in progress at recreation counts as track info being active.
            this.pendingItem = (AudioItem) state.getParcelable("GettingTrackInfo");
            if (this.pendingItem != null)
                trackInfoActive = true;
            trackInfoTitle = state.getString("TrackInfoTitle");
            trackInfoAlbum = state.getString("TrackInfoAlbum");
            trackInfoArtist = state.getString("TrackInfoArtist");
            trackInfoYear = state.getString("TrackInfoYear");
            trackInfoShoutcast = state.getString("TrackInfoShoutcast");
            trackInfoDescription = state.getString("TrackInfoDescription");
            trackInfoScrollY = state.getInt("TrackInfoScrollY", 0);

            statusText = state.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);

            // Restoring progressRunning lets onCreateOptionsMenu restart the refresh indicator.
            progressRunning = state.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = state.getBoolean("NeedRefreshAction");
            playlistExpandable = state.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoActive = false;
        }

        // The launching intent may name a track to play once the service binds.
        Intent audioActivityIntent = getIntent();
        if (audioActivityIntent != null) {
            autoPlayIndex = audioActivityIntent.getIntExtra("AutoPlayTrack", -1);
            audioActivityIntent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // With no playlist held by the manager, an expandable set of resource arrays is loaded
        // asynchronously, and any other set is built here in one step.
        if (!Audio602869_PlaylistManager.hasPlaylist(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio602869_track_types, R.array.Audio602869_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                // The maximum age is one day normally and 0 when track info was active before
                // recreation.
                loadPlaylist(!this.showingTrackInfo && !trackInfoActive ? MILLISECS_PER_DAY : 0L);
            } else {
                // Non-expandable arrays give the final playlist directly, so it is shown at once
                // without a manager round trip.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio602869/playlist_24";
                expander = expander.fromResources(this,
                                               R.array.Audio602869_track_files,
                                               R.array.Audio602869_track_titles,
                                               R.array.Audio602869_track_descriptions,
                                               R.array.Audio602869_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.name = getClass().getName();

                this.playlist = expander.build();
                refreshPlaylistView();
            }
        } else {
            // Expandability is recomputed only on a fresh start; on recreation the restored values
            // stand.
            if (state == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio602869_track_types, R.array.Audio602869_track_files);
                needRefreshAction = playlistExpandable;
            }
            this.playlist = Audio602869_PlaylistManager.getPlaylist();
            if (this.playlist != null)
                refreshPlaylistView();
            // An expansion still running in the manager shows the refresh progress again.
            if (Audio602869_PlaylistManager.isExpanding(this))
                this.startRefreshProgress();
        }

        // Volume keys adjust the music stream while this activity is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            lastRotation = display.getRotation();

        // -1 derives the control colours from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Managed dialogs are created once and reused until removeDialog drops them. The info dialog
     * keeps its inflated view for onPrepareDialog, and the progress dialog cancels the running
     * fetch when dismissed with back.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
        case DIALOG_TRACK_INFO:
            // The view reference is replaced each time the dialog is rebuilt, so onPrepareDialog
            // fills the current one.
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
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
        case DIALOG_GETTING_TRACK_INFO: {
            ProgressDialog progressDialog = new ProgressDialog(this);
            dialog = progressDialog;
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                    // Cancelling stops the task and removes the dialog, so a later request builds
                    // it anew and starts a new fetch.
                    if (trackInfoTask != null) {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        pendingItem = null;
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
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

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share entry is forced into the action bar with its icon when enabled, and removed
        // from the menu otherwise.
        if (shareMenuVisible) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh entry exists only when needRefreshAction is set; a progress requested
        // earlier starts now that the item exists.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressRunning)
                startRefreshProgress();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.createOptionsMenu(inflater, menu);
    }

    /**
     * Stops the info fetch, drops the service reference and stops the blinking; unbinding and
     * unregistering already happened in onStop.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;

        audioService = null;
        if (blinkTimer != null) blinkTimer.stop();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        Playlist.RepeatMode repeatMode;
        Playlist.ShuffleMode shuffleMode;
        switch (item.getItemId()) {
        case R.id.goto_current_track: {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;
        }
        // The list position is saved before expanding, so refreshPlaylistView scrolls back to it
        // when the expanded playlist arrives.
        case R.id.refresh: {
            saveListPosition();
            expandPlaylist();
            getEventName();
            getString(R.string.Audio602869_activity_title);
            Analytics.logEvent("Audio", "Refresh", "Audio602869");
            handled = true;
            break;
        }
        // Repeat entries need a playlist; without one, the item falls through to the base class.
        case R.id.repeat_mode_all: {
            handled = false;
            if (playlist != null) {
                repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                setRepeatMode(repeatMode, null);
                handled = true;
            }
            break;
        }
        case R.id.repeat_mode_off: {
            handled = false;
            if (playlist != null) {
                repeatMode = Playlist.RepeatMode.OFF;
                setRepeatMode(repeatMode, null);
                handled = true;
            }
            break;
        }
        case R.id.repeat_mode_single: {
            handled = false;
            if (playlist != null) {
                repeatMode = Playlist.RepeatMode.ONE_TRACK;
                setRepeatMode(repeatMode, null);
                handled = true;
            }
            break;
        }
        // Shares what the service is playing when it is prepared (title unless it reads no_track,
        // plus the item URL), otherwise the playlist's current track, and finally a TrackLabels
        // fallback.
        case R.id.share: {
            String nowPlayingText = "";

            if ((audioService != null) && audioService.isPrepared()) {
                String title = audioService.getNowPlayingText();
                if ((title != null) && (title.length() > 0) && !title.equals(getString(R.string.no_track)))
                    nowPlayingText = getString(R.string.listening_to, title);

                AudioItem current = audioService.getCurrentItem();
                if ((current != null) && current.hasUrl()) {
                    if (nowPlayingText.length() > 0)
                        nowPlayingText += " ";
                    nowPlayingText += current.uri;
                }
            } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                // Used only when the service is not prepared and the playlist has a current index.
                nowPlayingText = buildNowPlayingText(playlist.getCurrentItem());
            }
            if (nowPlayingText.length() == 0)
                nowPlayingText = getString(R.string.listening_to, TrackLabels.getLabel(this, selectedIndex));

            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
            startActivity(intent);

            handled = true;
            break;
        }
        // handled stays false for the shuffle entries, so the base class also receives them after
        // the mode is set.
        case R.id.shuffle_mode_off: {
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            setShuffleMode(shuffleMode, null);
            handled = false;
            break;
        }
        case R.id.shuffle_mode_on: {
            shuffleMode = Playlist.ShuffleMode.SHUFFLE;
            setShuffleMode(shuffleMode, null);
            handled = false;
            break;
        }
        // Stop is reported handled even without a bound service.
        case R.id.stop: {
            if (audioService != null) {
                Intent lastIntent = new Intent(audioService.getStopAction(),
                                               null,
                                               this,
                                               audioService.getClass());
                startService(lastIntent);
            }
            handled = true;
            break;
        }
        default:
            handled = false;
            break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the list position each time the activity leaves the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        retainingInstance = false;
    }

    /**
     * Runs before each showDialog. For the info dialog it fills each section and hides empty ones
     * with their headings. For the progress dialog it starts the fetch that suits the item: stream
     * metadata for live streams, asset metadata for bundled files, remote metadata otherwise.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            // Nothing is filled unless the dialog is meant to show and its view exists.
            if ((!showingTrackInfo) || (trackInfoView == null))
                return;

            TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (titleText != null) {
                titleText.setText(((trackInfoTitle != null) && (trackInfoTitle.length() > 0))
                                  ? trackInfoTitle : getString(R.string.track_has_no_title));
            }

            // Each section below follows one rule: a non-empty value shows heading, divider and
            // text, and an empty or null value hides all three.
            View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = trackInfoView.findViewById(R.id.artist_line);
            TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
            if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                if (artistHeading != null)
                    artistHeading.setVisibility(View.VISIBLE);
                if (artistLine != null)
                    artistLine.setVisibility(View.VISIBLE);
                if (artistText != null) {
                    artistText.setText(trackInfoArtist);
                    artistText.setVisibility(View.VISIBLE);
                }
            } else {
                if (artistHeading != null)
                    artistHeading.setVisibility(View.GONE);
                if (artistLine != null)
                    artistLine.setVisibility(View.GONE);
                if (artistText != null)
                    artistText.setVisibility(View.GONE);
            }

            View albumHeading = trackInfoView.findViewById(R.id.album_heading);
            View albumLine = trackInfoView.findViewById(R.id.album_line);
            TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
            if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                if (albumHeading != null)
                    albumHeading.setVisibility(View.VISIBLE);
                if (albumLine != null)
                    albumLine.setVisibility(View.VISIBLE);
                if (albumText != null) {
                    albumText.setText(trackInfoAlbum);
                    albumText.setVisibility(View.VISIBLE);
                }
            } else {
                if (albumHeading != null)
                    albumHeading.setVisibility(View.GONE);
                if (albumLine != null)
                    albumLine.setVisibility(View.GONE);
                if (albumText != null)
                    albumText.setVisibility(View.GONE);
            }

            View yearHeading = trackInfoView.findViewById(R.id.year_heading);
            View yearLine = trackInfoView.findViewById(R.id.year_line);
            TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
            if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                if (yearHeading != null)
                    yearHeading.setVisibility(View.VISIBLE);
                if (yearLine != null)
                    yearLine.setVisibility(View.VISIBLE);
                if (yearText != null) {
                    yearText.setText(trackInfoYear);
                    yearText.setVisibility(View.VISIBLE);
                }
            } else {
                if (yearHeading != null)
                    yearHeading.setVisibility(View.GONE);
                if (yearLine != null)
                    yearLine.setVisibility(View.GONE);
                if (yearText != null)
                    yearText.setVisibility(View.GONE);
            }

            View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                if (shoutcastHeading != null)
                    shoutcastHeading.setVisibility(View.VISIBLE);
                if (shoutcastLine != null)
                    shoutcastLine.setVisibility(View.VISIBLE);
                if (shoutcastText != null) {
                    shoutcastText.setText(trackInfoShoutcast);
                    shoutcastText.setVisibility(View.VISIBLE);
                }
            } else {
                if (shoutcastHeading != null)
                    shoutcastHeading.setVisibility(View.GONE);
                if (shoutcastLine != null)
                    shoutcastLine.setVisibility(View.GONE);
                if (shoutcastText != null)
                    shoutcastText.setVisibility(View.GONE);
            }

            View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = trackInfoView.findViewById(R.id.description_line);
            TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
            if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                if (descriptionHeading != null)
                    descriptionHeading.setVisibility(View.VISIBLE);
                if (descriptionLine != null)
                    descriptionLine.setVisibility(View.VISIBLE);
                if (descriptionText != null) {
                    descriptionText.setText(trackInfoDescription);
                    descriptionText.setVisibility(View.VISIBLE);

                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        // The scroll is posted so it applies after the new text has been laid out;
                        // an immediate scrollTo would be limited by the old content height.
                        scrollView.post(new Runnable() {
                            @Override
                            public final void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if (descriptionHeading != null)
                    descriptionHeading.setVisibility(View.GONE);
                if (descriptionLine != null)
                    descriptionLine.setVisibility(View.GONE);
                if (descriptionText != null)
                    descriptionText.setVisibility(View.GONE);
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // With no pending item the dialog is removed by the post at the end of this method.
            final AudioItem item = pendingItem;
            if (item != null) {
                // A live stream whose URI equals lastBadHtml skips the network fetch and shows the
                // info dialog without stream metadata.
                if (item.type.isLiveStream()) {
                    if (isNewBadHtml(item.uri)) {
                        pendingItem = item;
                        StreamInfoTask.ResultListener listener = new Audio602869_TrackInfoResultListener(this, item);
                        StreamInfoTask task = new StreamInfoTask(listener);
                        trackInfoTask = task;
                        task.execute(new String[] {item.uri});
                        return;
                    }
                    showTrackInfo(item, LoadResult.empty());
                    return;
                }

                // Asset and remote fetches share one callback that receives the activity and the
                // item.
                pendingItem = item;
                TrackInfoListener listener = new Audio602869_TrackInfoCallback(this, item);
                if (item.isAsset()) {
                    AssetInfoTask task = new AssetInfoTask(listener);
                    trackInfoTask = task;
                    try {
                        String uri = item.uri;
                        // Assets are opened under the playlist folder when it is set. Example:
                        // folder "audio" and URI "a.mp3" open "audio/a.mp3".
                        String folder = (playlist != null) ? playlist.folder : null;
                        String fileUri;
                        if ((folder != null) && !"".equals(folder))
                            fileUri = folder + "/" + uri;
                        else
                            fileUri = uri;

                        task.execute(new AssetFileDescriptor[] {getAssets().openFd(fileUri)});
                        return;
                    } catch (IOException ex) {
                        // A failed asset open falls back to an info dialog with just the title and
                        // description.
                        ex.printStackTrace();
                        trackInfoTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            // Posted so the dialog swap happens after onPrepareDialog returns
                            // rather than inside showDialog.
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                                    trackInfoTitle = item.title;
                                    trackInfoShoutcast = "";
                                    trackInfoArtist = "";
                                    trackInfoAlbum = "";
                                    trackInfoYear = "";
                                    trackInfoDescription = item.description;
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(DIALOG_TRACK_INFO);
                                }
                            });
                        }
                        return;
                    }
                }
                // Any item that is neither a live stream nor an asset is fetched by URI.
                RemoteInfoTask task = new RemoteInfoTask(listener);
                trackInfoTask = task;
                task.execute(new String[] {item.uri});
                return;
            }
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                });
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                // SEQUENTIAL checks the "off" entry, and any other mode the "on" entry.
                int ref = mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem modeItem = subMenu.findItem(ref);
                if (modeItem != null)
                    modeItem.setChecked(true);
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                int ref;
                Playlist.RepeatMode mode = getRepeatMode();
                // ONE_TRACK and ALL_TRACKS check their entries, and anything else checks "off".
                switch (mode) {
                case ONE_TRACK:
                    ref = R.id.repeat_mode_single;
                    break;
                case ALL_TRACKS:
                    ref = R.id.repeat_mode_all;
                    break;
                default:
                    ref = R.id.repeat_mode_off;
                    break;
                }
                MenuItem modeItem = subMenu.findItem(ref);
                if (modeItem != null)
                    modeItem.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes are the SET_* action codes; a grant starts the matching ringtone type with the
     * stored row, and other codes go to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
        case SET_RINGTONE: {
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                startSetRingtone(pendingTrackPosition, RingtoneManager.TYPE_RINGTONE);
            break;
        }
        case SET_NOTIFICATION_SOUND: {
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                startSetRingtone(pendingTrackPosition, RingtoneManager.TYPE_NOTIFICATION);
            break;
        }
        case SET_ALARM_SOUND: {
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                startSetRingtone(pendingTrackPosition, RingtoneManager.TYPE_ALARM);
            break;
        }
        default: {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }
        }

        // Pending values are cleared after every result, granted or not.
        pendingPermissionType = -1;
        pendingTrackPosition = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists are refreshed on return: an EXPANDED status triggers a new
        // expansion, SAVED reloads the file, and any other status does nothing.
        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Audio602869_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED)
                loadPlaylist(MILLISECS_PER_DAY);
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
     * Marks that the instance is being retained across a configuration change.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the fetch in progress, dialog contents, scroll offset, menu flags and title text that
     * onCreate reads back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null)
            outState.putParcelable("GettingTrackInfo", pendingItem);
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read from the live view, so a rotation restores the same spot.
        if ((showingTrackInfo) && (trackInfoView != null)) {
            View mScrollView = trackInfoView.findViewById(R.id.scrollview);
            if (mScrollView != null) {
                trackInfoScrollY = mScrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressRunning);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the audio service with a START intent and the cache service, registers the three local
     * receivers and refreshes the controls. The null and flag checks keep a repeated onStart from
     * binding or registering twice.
     */
    @Override
    public void onStart() {
        super.onStart();

        // The player type is read again on each start.
        playerMode = PodcastPreferences.getPlayerType(this);

        // The START intent with player type 0 both creates the service, through BIND_AUTO_CREATE,
        // and tells it which player to use.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("net.mivorio.dev528355.app520497.audio.action.START", null, this, AudioService.class);
            intent.putExtra("net.mivorio.dev528355.app520497.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, BIND_AUTO_CREATE);
        }
        // The flag is set right after the bind call, before any connection arrives.
        if (!cacheServiceBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
            cacheServiceBound = true;
        }

        // Local broadcasts from the audio service: state, now-playing text, position, track change
        // and error.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev528355.app520497.broadcast.STATE_CHANGED");
            filter.addAction("net.mivorio.dev528355.app520497.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("net.mivorio.dev528355.app520497.broadcast.POSITION_CHANGED");
            filter.addAction("net.mivorio.dev528355.app520497.broadcast.TRACK_CHANGED");
            filter.addAction("net.mivorio.dev528355.app520497.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        // Local broadcasts from SetRingtoneService about a finished or failed ringtone change.
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev528355.app520497.SetRingtoneService.RINGTONE_SET");
            filter.addAction("net.mivorio.dev528355.app520497.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
        }

        // Local broadcasts from the playlist manager; PlaylistManagerReceiver handles load, expand
        // and error results.
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev528355.app520497.Audio602869.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("net.mivorio.dev528355.app520497.Audio602869.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("net.mivorio.dev528355.app520497.Audio602869.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("net.mivorio.dev528355.app520497.Audio602869.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("net.mivorio.dev528355.app520497.Audio602869.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                broadcastManager.registerReceiver(playlistReceiver, filter);
        }

        // Called before the service connects, so the controls first show the reset state and
        // update again in onServiceConnected.
        updatePlaybackControls();
    }

    /**
     * Saves an expandable playlist that is not yet saved, cancels the cache task, unbinds both
     * services, unregisters the receivers and drops cached views. onStart reverses each of these
     * steps.
     */
    @Override
    public void onStop() {
        super.onStop();

        // Non-expandable playlists come straight from resources and are not saved.
        if (playlistExpandable && !Audio602869_PlaylistManager.isSaved(this)) {
            savePlaylist();
        }

        // Cancelling sets the task's cancelled flag, which its loops check, and stops
        // onPostExecute from redrawing.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }

        // A bind that was requested but never connected is unbound too.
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

        // Cached views are cleared so they are looked up again next time, and the refresh progress
        // collapses.
        trackTitleView = null;
        seekBar = null;
        stopRefreshProgress();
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
     * Handles playlist manager results. A loaded or expanded playlist replaces the current one
     * with the stored modes, goes to the service through loadInto, and is shown. A NOT_LOADED
     * result starts an expansion, and an ERROR with status ERROR_EXPANDING stops the refresh
     * progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("net.mivorio.dev528355.app520497.Audio602869.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced, so it asks whether the service had no
                // playlist or was on the previous one.
                boolean serviceInControl = (audioService != null) && ((audioService.getPlaylist() == null) ||
                                            audioService.getPlaylist().matches(playlist));
                // Modes are read before the swap and applied to the new playlist, so the user's
                // choices survive a reload.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist m = Audio602869_PlaylistManager.getPlaylist();
                if (m != null) {
                    playlist = m;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    loadInto(playlist);
                    refreshPlaylistView();
                    updateModeIndicators();
                    savePlaylist();
                    if (serviceInControl) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }

                    updatePlaybackControls();
                    if ((audioService != null) && isCurrentPlaylistPlaying()
                            && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                        startBlinking();
                    }
                }
            } else if ("net.mivorio.dev528355.app520497.Audio602869.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be used, so it is rebuilt from the resource arrays.
                expandPlaylist();
            } else if ("net.mivorio.dev528355.app520497.Audio602869.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean serviceInControl = (audioService != null) && ((audioService.getPlaylist() == null) ||
                                            audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist m = Audio602869_PlaylistManager.getPlaylist();
                if (m != null) {
                    playlist = m;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    loadInto(playlist);
                    refreshPlaylistView();
                    updateModeIndicators();
                    if (serviceInControl) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }

                // Expansion has finished, so the progress started by expandPlaylist ends.
                stopRefreshProgress();
            } else if (!"net.mivorio.dev528355.app520497.Audio602869.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "net.mivorio.dev528355.app520497.Audio602869.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf throws IllegalArgumentException for a name that is not a
                    // PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                    case ERROR_EXPANDING: {
                        stopRefreshProgress();
                        break;
                    }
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
     * Reflects audio service broadcasts in the controls. Every broadcast is ignored unless this
     * activity's playlist is the service's.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isCurrentPlaylistPlaying()) {
                return;
            }

            if ("net.mivorio.dev528355.app520497.broadcast.STATE_CHANGED".equals(action)) {
                String name = intent.getStringExtra("net.mivorio.dev528355.app520497.extra.STATE");
                intent.getIntExtra("net.mivorio.dev528355.app520497.extra.PLAYER_TYPE", 0);
                // The STATE extra must be a PlaybackState constant name; a null or unknown name
                // makes valueOf throw.
                switch (AudioService.PlaybackState.valueOf(name)) {
                // Preparing shows pause, stops the blink and resets the position to zero while
                // taking the service's now-playing text.
                case Preparing: {
                    if (audioService != null)
                        setTrackTitle(audioService.getNowPlayingText());
                    updatePlayPauseButtons(true);
                    stopBlinking();
                    if (seekBar != null)
                        seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                    break;
                }
                // Stopped resets bar and time, shows play and clears a real title; a title that
                // already reads no_track stays.
                case Stopped: {
                    resetSeekBar();
                    updatePlayPauseButtons(false);
                    stopBlinking();
                    if ((statusText != null) && !statusText.equals(getString(R.string.no_track)))
                        setTrackTitle("");
                    break;
                }
                // Playing re-reads duration and position and restarts the progress polling through
                // updatePlaybackControls.
                case Playing: {
                    updatePlaybackControls();
                    updatePlayPauseButtons(true);
                    stopBlinking();
                    break;
                }
                // Paused shows play and makes the time label blink.
                case Paused: {
                    updatePlayPauseButtons(false);
                    startBlinking();
                    break;
                }
                default:
                    break;
                }

                // Rows are redrawn after every state change so the list shows the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if ("net.mivorio.dev528355.app520497.broadcast.POSITION_CHANGED".equals(action)) {
                // Reported seeks move the bar and label directly.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("net.mivorio.dev528355.app520497.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("net.mivorio.dev528355.app520497.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("net.mivorio.dev528355.app520497.extra.NOW_PLAYING_TEXT");
                // An empty text becomes no_track; a real text arriving while the service is
                // stopped and the title is not no_track clears the title instead.
                if ((text == null) || (text.length() == 0)) {
                    text = getString(R.string.no_track);
                } else if ((audioService != null)
                        && (audioService.getState() == AudioService.PlaybackState.Stopped)
                        && (statusText != null)
                        && !statusText.equals(getString(R.string.no_track))) {
                    text = "";
                }

                setTrackTitle(text);
            } else if (!"net.mivorio.dev528355.app520497.broadcast.TRACK_CHANGED".equals(action)
                    && "net.mivorio.dev528355.app520497.broadcast.ERROR".equals(action)) {
                // An error message replaces the title text; a missing message leaves the title as
                // it is.
                String errorMessage = intent.getStringExtra("net.mivorio.dev528355.app520497.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                    setTrackTitle(errorMessage);
            }
        }
    }

    // Brings the cache entries of the playlist's tracks in line with the files on disk and the player state
    final class CacheRefreshTask extends AsyncTask {
        /**
         * Set by the creator before execute; the background work reads the activity's playlist and
         * services through it.
         */
        Audio602869 activity;

        /**
         * Runs on a worker thread. With a bound audio service it syncs the downloaded flags with
         * the files on disk and mirrors the current track's playback state into its cache entry;
         * without one it only syncs the flags. Returns whether any entry was changed.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            boolean updated = false;
            Playlist playlist = activity.playlist;
            if ((playlist != null) && (activity.audioCacheService != null)) {
                // With caching disabled, every downloaded flag is cleared in the checks below.
                boolean cacheEnabled = CacheSettings.isEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                final AudioService tmpService = activity.audioService;
                if (tmpService != null) {
                    boolean playlistMatchesCurrent = playlist.matches(tmpService.getPlaylist());
                    // For a different playlist the comparison target is AudioItem.empty(), so no
                    // row is taken as the current track.
                    AudioItem currentAudioItem = playlistMatchesCurrent ? tmpService.getCurrentItem() : AudioItem.empty();

                    int count = playlist.size();
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentTrack = item.matches(currentAudioItem);
                            // Rows without a cache entry skip the sync and go straight to the
                            // current-track check.
                            if (activity.audioCacheService.hasCacheItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                // A downloaded flag stays only when caching is on and the file
                                // exists. Example: a file deleted from disk gets its flag set to
                                // false.
                                if (cacheItem.downloaded) {
                                    if (!(cacheEnabled && activity.isCachedFileOnDisk(cacheItem.fileName))) {
                                        activity.audioCacheService.setDownloaded(uri, false);
                                        updated = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && activity.isCachedFileOnDisk(cacheItem.fileName)) {
                                        activity.audioCacheService.setDownloaded(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    updated = true;
                                }

                                // The state is read from the entry fetched above, before the
                                // updates made in this iteration.
                                CacheItem.CacheState state = cacheItem.state;
                                // With auto-download on, QUEUED cacheable non-live items are
                                // queued again.
                                if (autoDownload && (state == CacheItem.CacheState.QUEUED)) {
                                    if (item.isCacheable() && !item.type.isLiveStream())
                                        activity.audioCacheService.queueDownload(item.uri);
                                } else if (((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING))
                                        && (!playlistMatchesCurrent || !isCurrentTrack)) {
                                    // PLAYING or STREAMING entries that are no longer the current
                                    // track become STOPPED.
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    updated = true;
                                }
                            }

                            // The current track's entry mirrors the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused, and any other state leaves the
                            // entry as it is.
                            if (playlistMatchesCurrent && isCurrentTrack) {
                                CacheItem.CacheState state;
                                if (tmpService.isPlaying()) {
                                    if (tmpService.isStreaming())
                                        state = CacheItem.CacheState.STREAMING;
                                    else
                                        state = CacheItem.CacheState.PLAYING;
                                } else {
                                    if (!tmpService.isPaused())
                                        continue;
                                    state = CacheItem.CacheState.PAUSED;
                                }
                                activity.audioCacheService.setStatus(uri, state);
                                updated = true;
                            }
                        }
                    }
                } else {
                    // Without the audio service only file presence is reconciled, and playback
                    // states are left as they are.
                    int count = playlist.size();
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.hasCacheItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                // Consistent entries skip the update through continue, so updated
                                // is only set when something changed.
                                if (cacheItem.downloaded) {
                                    if (cacheEnabled && activity.isCachedFileOnDisk(cacheItem.fileName))
                                        continue;
                                    activity.audioCacheService.setDownloaded(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                        continue;
                                    if (cacheEnabled && activity.isCachedFileOnDisk(cacheItem.fileName)) {
                                        activity.audioCacheService.setDownloaded(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                // Reached only after one of the set calls above.
                                updated = true;
                            }
                        }
                    }
                }
            }

            return updated;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs on the main thread and redraws the rows only when the pass changed something and
         * was not cancelled.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean updated = (Boolean) result;
            if (!isCancelled() && updated && (activity.recyclerView != null)) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }
}
