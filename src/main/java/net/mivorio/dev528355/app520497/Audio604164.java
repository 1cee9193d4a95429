/*
 * Shows one bundled playlist as a track list under a music control bar. It drives a bound
 * AudioService both by direct calls and by start intents, while a bound AudioCacheService keeps
 * each track's cache state. The playlist is either built at once from resource arrays or requested
 * from Audio604164_PlaylistManager, which loads or expands it and answers with local broadcasts;
 * PlaylistManagerReceiver installs the result and hands it on to the service. onStart binds both
 * services and registers the receivers, and onStop saves the list, cancels the cache sync, unbinds
 * and unregisters, so service broadcasts only reach the screen between those two calls. Context
 * menu entries lead to ringtone setting through a two-step permission flow kept in the pending
 * fields, to cache actions, and to a track info dialog whose data is loaded off the main thread
 * and posted back through the handler.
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
 * Receives its own control button clicks through onClick, and the playlist row clicks and row
 * context menus from PlaylistAdapter, to which it passes itself in refreshList.
 */
public class Audio604164 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {
    private static boolean enabled = true;
    /**
     * Shared by every instance; shouldShowAds asks it, with the key "none", whether ads are
     * allowed on this screen.
     */
    private static MivorioActivity.AdPolicy featureGate = new MivorioActivity.AdPolicy();

    /**
     * Managed dialog id. onCreateDialog builds the dialog view once, and onPrepareDialog refills
     * it from the trackInfo fields each time showDialog is called with this id.
     */
    static final int DIALOG_TRACK_INFO = 2;                         // track info dialog
    /**
     * Managed dialog id whose onPrepareDialog starts the lookup for pendingItem, so showing this
     * dialog is what begins loading track info.
     */
    private static final int DIALOG_PROGRESS_TRACK_INFO = 3;        // progress dialog while track info is loading
    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 milliseconds, which still fits an int; it is widened to
     * long when passed to the manager as the maximum playlist age.
     */
    static final int MILLISECS_PER_DAY = 24 * 60 * 60 * 1000;

    /**
     * Created each time the cache service connects, then cancelled and dropped in onStop; only the
     * most recently started task is referenced here.
     */
    private Audio604164.CacheSyncTask cacheTask;
    /**
     * Passed to TrackLabels.getLabel to name the track in share text when no other text could be
     * built.
     */
    int selectedIndex = -1;
    /**
     * Holds the menu group code 1, 2 or 3 (ringtone, notification, alarm), not a RingtoneManager
     * constant; -1 means no request is waiting. The same value doubles as the permission request
     * code.
     */
    private int pendingRingtoneType = -1;            // requested ringtone type while waiting for a permission
    /**
     * Playlist index the waiting ringtone request is for; reset to -1 together with
     * pendingRingtoneType whenever a request finishes, is refused or is cancelled.
     */
    private int pendingTrackIndex = -1;              // track index while waiting for a permission
    /**
     * Saved in the instance state. When true, the list comes from the playlist manager, is saved
     * in onStop, and may be reloaded or re-expanded in onRestart.
     */
    private boolean playlistExpandable;                 // does the playlist need expanding?
    /**
     * Asks refreshList or the audio connection to start track 0 once; onCreate sets it false, and
     * both consumers clear it after use.
     */
    private boolean playOnStart;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;                  // track list
    protected LinearLayoutManager layoutManager;
    private PendingTask activeLoader;
    private Playlist playlist;                          // current playlist
    /**
     * Both colours are replaced in applyToolbarColors. The on colour tints active controls, and
     * the off colour tints the shuffle and repeat buttons while their mode is off.
     */
    private int indicatorColorOn = 0xDFFFFFFF;          // indicator color when active
    private int indicatorColorOff = 0xDFFFFFFF;         // indicator color when inactive
    /**
     * Last background colour other than -1 that was given to applyColors; it is applied to the
     * music control bar.
     */
    private int musicBarColor;                          // music control bar color
    /**
     * Mirrors whatever setTrackTitle last showed, including error text and the no_track
     * placeholder. It is saved as "StatusText" so the title survives recreation.
     */
    private String currentTrackName;
    private TextView trackTitleView;                    // text view which shows the current track title
    private TextView totalTimeView;
    private Toast statusToast = null;
    /**
     * Direct reference taken from the binder. It stays set after onServiceDisconnected and is only
     * dropped in onDestroy, so callers check it for null and use isPlayingThisPlaylist before
     * acting on it.
     */
    private AudioService audioService;                  // audio service, controlled through intents
    private boolean serviceBound = false;               // is the audio service bound?
    /**
     * Set before bindService so that onStart does not bind a second time while the first
     * connection is still pending; onStop clears both flags.
     */
    private boolean serviceBinding = false;             // are we currently binding to the audio service?
    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioServiceReceiver;  // Audio Service broadcast receiver
    private SetRingtoneReceiver setRingtoneReceiver;    // Set Ringtone broadcast receiver
    private PlaylistManagerReceiver playlistManagerReceiver;
    private boolean ringtoneMenuEnabled = true;         // add context menu item to set a ringtone?
    private boolean notificationMenuEnabled = true;     // add context menu item to set a notification sound?
    private boolean alarmMenuEnabled = true;            // add context menu item to set an alarm sound?
    private boolean shareMenuEnabled = true;            // add context menu item to share a track?
    private boolean shareActionEnabled = true;          // show the share action?

    /**
     * Non-null only while the options menu keeps the refresh item, which is when refreshNeeded was
     * true in onCreateOptionsMenu.
     */
    private MenuItem refreshItem;                       // refresh action
    /**
     * Records a spinner request made before the menu existed, so onCreateOptionsMenu can start it
     * later. It is also saved across recreation.
     */
    private boolean progressActive;                     // show spinner when the action is ready?
    private boolean refreshNeeded;                      // do we need the refresh action?

    /**
     * Created along with the activity on the main thread, so runnables posted here from background
     * lookup callbacks run on the UI thread.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, or -1 for none. Whichever of
     * refreshList or the service connection first sees both a playlist and the service uses it
     * once and then resets it.
     */
    private int autoPlayTrack = -1;
    /**
     * Flips on each blinker tick. The view is shown when this was true, so successive ticks
     * alternate the current time, not the title, between visible and invisible.
     */
    private boolean titleVisible = false;   // used for blinking the current time
    /**
     * The tick does nothing until setCurrentTimeText has looked up currentTimeView, because that
     * view is found lazily.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(titleVisible ? View.VISIBLE : View.INVISIBLE);
                titleVisible = !titleVisible;
            }
        }
    });

    private ImageButton playButton;                     // play button
    private ImageButton pauseButton;                    // pause button

    /**
     * Read again from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private SeekBar seekBar;                            // on-screen seekbar
    private TextView currentTimeView;                   // current time text field

    /**
     * Item whose info lookup is in progress. It is saved as "GettingTrackInfo", and its presence
     * after recreation makes onCreate treat track info as being restored.
     */
    AudioItem pendingItem;                              // item we are trying to show track info for
    /**
     * Cancelled by the progress dialog's cancel listener and in onDestroy; every completion path
     * sets it back to null.
     */
    TrackInfoTask infoTask;                             // task performing the load, if active
    /**
     * Compared with a live stream's uri in hasChangedHtml. When the two are equal, onPrepareDialog
     * skips the stream lookup and shows the item with an empty result.
     */
    volatile String lastBadHtml;
    boolean showingTrackInfo;                           // track info dialog is showing
    /**
     * Inflated in onCreateDialog, then read by onPrepareDialog and by onSaveInstanceState, which
     * takes the scroll offset from its scroll view.
     */
    private View trackInfoView;                         // Track info dialog View, if available
    /**
     * These cached strings are what onPrepareDialog displays. A null or empty value hides that row
     * together with its heading and separator line.
     */
    String trackInfoTitle;                              // cached title for info dialog
    String trackInfoArtist;                             // cached artist for track info dialog
    String trackInfoAlbum;                              // cached album for track info dialog
    String trackInfoYear;                               // cached year for track info dialog
    /**
     * Only the live stream path fills this; tag lookups set it empty, which hides the Shoutcast
     * row.
     */
    String trackInfoShoutcast;                          // cached Shoutcast info (for live streams) for track info dialog
    /**
     * Falls back to the playlist item's own description when a lookup returns none.
     */
    String trackInfoDescription;                        // cached description for track info dialog
    /**
     * Written from the live scroll view in onSaveInstanceState, and reset to 0 whenever a new info
     * result is shown.
     */
    int trackInfoScrollY;                               // needed to restore scroll position for track info dialog

    /**
     * Links the activity to AudioService. The callback can arrive after onStart has returned, so
     * it repeats the state sync that onStart's updateControls could not do without a service.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder is expected to be a ServiceBinder whose service field yields the
            // AudioService. serviceBound only becomes true here, not at bindService time.
            audioService = (AudioService) ((ServiceBinder) service).service.get();
            serviceBound = true;
            // Fills the seek bar, times and buttons now that the service can be queried.
            updateControls();

            // If blinker is waiting then start it, if this is the current playlist
            if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlink();
            }

            if (playlist != null && audioService != null) {
                // When the service has no playlist or an empty one, this activity's list is handed
                // over with retries reset and auto play off. When the service already holds the
                // same list, the activity adopts the service's instance, so both share one current
                // index, and the adapter is pointed at that instance.
                Playlist currentServicePlaylist = audioService.getPlaylist();

                // Make sure the service knows about our playlist
                if (currentServicePlaylist == null || currentServicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSameAs(currentServicePlaylist)) {
                    // Use the service's copy of the same list
                    playlist = currentServicePlaylist;
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);

                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(currentServicePlaylist);
                    }
                }

                // Start a requested track, or the first one
                if (autoPlayTrack >= 0) {
                    // Starts the requested track only when the service is stopped, or is paused on
                    // another list. Because && binds before ||, a service paused on this same
                    // list, or any playing service, is left alone. Example: service paused on this
                    // list with autoPlayTrack 2 means nothing is played, but autoPlayTrack is
                    // still cleared.
                    boolean sameList = playlist.isSameAs(audioService.getPlaylist());
                    if (audioService.isStopped() || audioService.isPaused() && !sameList) {
                        playTrackAt(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    playOnStart = false;
                } else if (playOnStart) {
                    // Without a requested track, playOnStart falls back to the first track,
                    // regardless of the service's state.
                    playTrackAt(0);
                    playOnStart = false;
                }
            }

            // Update the appearance of the shuffle and repeat indicators to new settings
            updateModeIndicators();
        }

        // called when the connection with the service disconnects unexpectedly
        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its old reference, and onStart rebinds
            // only when neither this flag nor serviceBinding is set.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // Points the service at "audio_cache.dat" and merges the states stored under
            // "Audio604164_cache.dat" into it before the sync task starts, so the task sees the
            // merged states.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).service.get();
            cacheServiceBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio604164_cache.dat");
            // A fresh task is made for each connection, because an AsyncTask instance can only be
            // executed once.
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Audio604164.this;
            cacheTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Also forgets activeLoader; cacheTask keeps running until onStop cancels it.
            cacheServiceBound = false;
            activeLoader = null;
        }
    };

    /**
     * Registered on the local broadcast manager in onStart and removed in onStop. Every broadcast
     * is ignored while the service plays a list other than this activity's, so another screen's
     * playback does not change these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public AudioServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("net.mivorio.dev528355.app520497.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("net.mivorio.dev528355.app520497.extra.STATE");
                intent.getIntExtra("net.mivorio.dev528355.app520497.extra.PLAYER_TYPE", 0);
                // The STATE extra must hold the exact name of a PlaybackState constant;
                // Enum.valueOf throws for a null or unknown name.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
                switch (playbackState) {
                    // Preparing shows the pause button, takes the title from the service, and
                    // zeros progress and time before the track starts.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getCurrentTitle());
                        }
                        updatePlayPauseButtons(true);
                        stopBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    // Stopped resets progress, shows the play button and stops the blink. The
                    // title is cleared only when it holds real text, so the no_track placeholder
                    // is left as it is.
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlink();
                        if (currentTrackName != null && !currentTrackName.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Playing rereads duration and position through updateControls, which also
                    // starts the one-second progress updater again.
                    case Playing:
                        updateControls();
                        updatePlayPauseButtons(true);
                        stopBlink();
                        break;
                    // Paused shows the play button and makes the current time blink until the next
                    // state change.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlink();
                        break;
                    default:
                        break;
                }
                // Reflect the new state in the list
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                // Rows are redrawn after every state change so each row can reflect the new play
                // state.
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("net.mivorio.dev528355.app520497.broadcast.POSITION_CHANGED".equals(action)) {
                // The position is applied straight to the seek bar, whose maximum was set from
                // getDuration, so both values are in the service's own units.
                if (seekBar != null) {
                    int position = intent.getIntExtra("net.mivorio.dev528355.app520497.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("net.mivorio.dev528355.app520497.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("net.mivorio.dev528355.app520497.extra.NOW_PLAYING_TEXT");
                // Worked cases: null or empty text gives the no_track placeholder; non-empty text
                // while the service is stopped and a real title is showing gives an empty title;
                // otherwise the text is shown as given.
                if (nowPlayingText != null && nowPlayingText.length() != 0) {
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                            && currentTrackName != null && !currentTrackName.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                } else {
                    nowPlayingText = getString(R.string.no_track);
                }

                setTrackTitle(nowPlayingText); // this sets currentTrackName as well
            } else if ("net.mivorio.dev528355.app520497.broadcast.TRACK_CHANGED".equals(action)) {
                // nothing to do
            } else if ("net.mivorio.dev528355.app520497.broadcast.ERROR".equals(action)) {
                // Errors replace the title; a broadcast without a message leaves the title
                // unchanged.
                String errorText = intent.getStringExtra("net.mivorio.dev528355.app520497.extra.ERROR_MESSAGE");
                if (errorText != null) {
                    setTrackTitle(errorText);
                }
            }
        }
    }

    /**
     * Registered in onStart for SetRingtoneService's RINGTONE_SET and ERROR actions, and removed
     * in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        // broadcast receiver for SetRingtoneService

        public SetRingtoneReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"net.mivorio.dev528355.app520497.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "net.mivorio.dev528355.app520497.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles the playlist manager's answers. PLAYLIST_LOADED and PLAYLIST_EXPANDED both install
     * the manager's current playlist, while PLAYLIST_NOT_LOADED falls back to expanding from
     * resources.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public PlaylistManagerReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // needRestartPlaying is true only when the service exists and has either no playlist
            // or the same one. Examples: no service gives false, a service list of null gives
            // true, the same list gives true, another list gives false, so a different list keeps
            // playing untouched.
            if ("net.mivorio.dev528355.app520497.Audio604164.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Only hand the playlist to the service if it doesn't play another list
                boolean needRestartPlaying = !(audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist));

                // Store and restore these settings after
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // The modes are read before playlist is replaced. getShuffleMode and getRepeatMode
                // take the saved preferences first, so the new list carries the user's current
                // modes.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // Get loaded playlist (from the manager singleton)
                Playlist newPlaylist = Audio604164_PlaylistManager.getCurrentPlaylist();
                // A broadcast arriving while the manager holds no list changes nothing.
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // syncServicePlaylist runs before refreshList, so the loaded list already
                    // carries the service's current index and player state when the adapter shows
                    // it.
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateModeIndicators();
                    // Writes the list back through the manager, after the modes above were applied
                    // to it.
                    savePlaylist();

                    // needRestartPlaying being true implies audioService is non-null, so this call
                    // never meets a null service.
                    if (needRestartPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }

                    updateControls();

                    // If blinker is waiting then start it, if this is the current playlist
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlink();
                    }
                }
            } else if ("net.mivorio.dev528355.app520497.Audio604164.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved list could be loaded, so the list is expanded from the resource arrays;
                // the answer comes back as PLAYLIST_EXPANDED or ERROR.
                expandPlaylist();
            } else if ("net.mivorio.dev528355.app520497.Audio604164.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same install steps as PLAYLIST_LOADED, except that no save is requested here,
                // because expandPlaylist asked the manager to save after expanding.
                boolean needRestartPlaying = !(audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // Get expanded playlist (from the manager singleton)
                Playlist newPlaylist = Audio604164_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateModeIndicators();

                    if (needRestartPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }

                // Stops the spinner even when the manager had no playlist to hand over.
                stopRefreshSpin();
            } else if ("net.mivorio.dev528355.app520497.Audio604164.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // nothing to do
            } else if ("net.mivorio.dev528355.app520497.Audio604164.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // The STATUS extra must name a PlaylistStatus constant. Only ERROR_EXPANDING
                    // needs a reaction here: it stops the refresh spinner that expandPlaylist
                    // started.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            stopRefreshSpin();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        // broadcast receiver for AudioCacheService

        public AudioCacheServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Looks the seek bar up again on each call, because onStop drops it. When the service plays
     * this list, the bar, times, title and buttons are filled from the service; otherwise every
     * control is reset to zero and the no_track placeholder.
     */
    private void updateControls() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    // Setting the maximum to the duration makes progress directly comparable with
                    // getPosition. For example, a duration of 180000 and a position of 90000 put
                    // the thumb at the middle.
                    seekBar.setMax(audioService.getDuration());
                    // The service title is used only when no title view was found yet or no real
                    // title is shown, so now-playing or error text set by broadcasts is kept.
                    if (trackTitleView == null || currentTrackName == null || currentTrackName.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getCurrentTitle());
                    }
                    // getPosition returns -1 when the position is unknown, and the bar and time
                    // then show zero.
                    final int currentPosition = audioService.getPosition();
                    String currentTimeText;
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        currentTimeText = TimeFormatter.format(currentPosition);
                    } else {
                        seekBar.setProgress(0);
                        currentTimeText = "0:00";
                    }
                    setCurrentTimeText(currentTimeText);

                    int totalDuration = audioService.getDuration();
                    // A duration of -1 is shown as "0:00".
                    setTotalTimeText(totalDuration != -1 ? TimeFormatter.format(totalDuration) : "0:00");

                    // The repeating progressUpdater is started only while playing; a paused track
                    // keeps a fixed position.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // The listener is replaced on each call. It seeks only for user drags, because the
                // setProgress calls from the updater and from broadcasts arrive with fromUser
                // false.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) // don't adjust if the service is playing another list
                            {
                                audioService.seekTo(progress);
                            }

                            // The time text follows the drag even when no seek is sent.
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
                // updatePlayPauseButtons checks again that this list is the one playing.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // This list is not playing, so seeking is disabled and the rows are redrawn to
                // drop any playing marker.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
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
     * Reposts itself every 1000 ms while the service reports playing. It stops once playback stops
     * or pauses, or when onStop has nulled seekBar or onDestroy has nulled audioService.
     */
    private Runnable progressUpdater = new Runnable() {
        // Updates the media progress view repeatedly while playing.
        @Override
        public final void run() {
            if (audioService == null) return;
            if (seekBar == null) return;
            final int currentPosition = audioService.getPosition();
            if (currentPosition != -1) {
                seekBar.setProgress(currentPosition);
                setCurrentTimeText(TimeFormatter.format(currentPosition));
            } else {
                // On -1 the bar receives -1, which ProgressBar clamps to its minimum of 0.
                seekBar.setProgress(currentPosition);
                setCurrentTimeText("0:00");
            }

            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000L);
            }
        }
    };

    /**
     * Walks the playlist on a background thread and reconciles each track's cache record with the
     * files on disk and with the service's current track. doInBackground returns a Boolean that is
     * true when any record changed, and onPostExecute then redraws the rows on the main thread. It
     * reads the activity's fields directly through the activity reference.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio604164 activity;

        // Synchronizes the audio cache states with the current playlist in a background thread

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] args) {
            // Snapshots the playlist and the service so the loop keeps working on the same objects
            // even if the fields change meanwhile.
            Playlist currentPlaylist = activity.playlist;
            AudioService player = activity.audioService;
            boolean result = false;

            if (currentPlaylist != null && activity.audioCacheService != null) {
                // Both settings are read once per run. With the cache disabled, no file counts as
                // present, so every downloaded record is treated as stale.
                boolean cacheEnabled = CacheSettings.isEnabled();
                boolean prefetchEnabled = CacheSettings.isAutoDownloadEnabled();

                if (player != null) {
                    // The current item is only looked up when the service holds this list;
                    // otherwise the AudioItem.empty() placeholder is what each item is compared
                    // with.
                    boolean isPlaylistMatch = currentPlaylist.isSameAs(player.getPlaylist());
                    AudioItem currentItem = isPlaylistMatch ? player.getCurrentItem() : AudioItem.empty();

                    int itemCount = currentPlaylist.size();
                    // isCancelled is checked on every pass, so cancel(true) from onStop ends the
                    // walk early. Null items are skipped.
                    for (int index = 0; index < itemCount && !isCancelled(); index++) {
                        AudioItem item = currentPlaylist.getItem(index);
                        if (item == null) {
                            continue;
                        }
                        String uri = item.uri;
                        boolean isCurrentItem = item.matches(currentItem);

                        // Only items with a downloaded cache record are reconciled here; the
                        // current item's play state is still set below for every item.
                        if (activity.audioCacheService.isDownloaded(uri)) {
                            // Check whether the cached file actually exists
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);

                            // The flag says downloaded, but the cache is off or the file is gone,
                            // so the flag is cleared. Example: a file deleted outside the app
                            // gives setDownloaded(uri, false).
                            if (cacheItem.downloaded) {
                                if (!(cacheEnabled && activity.isCachedFilePresent(cacheItem.fileName))) {
                                    activity.audioCacheService.setDownloaded(uri, false);
                                    result = true;  // we need to update the view
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                // The state is DOWNLOADED but the flag is not set. The flag is set
                                // when the file exists and the cache is enabled; otherwise the
                                // state drops to NONE.
                                if (cacheEnabled && activity.isCachedFilePresent(cacheItem.fileName)) {
                                    activity.audioCacheService.setDownloaded(uri, true);
                                } else {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                }
                                result = true;  // we need to update the view
                            }
                            // The state is read from the cacheItem fetched before the calls above.
                            CacheItem.CacheState cacheState = cacheItem.state;
                            // If prefetch is on then start the download of a queued item
                            if (prefetchEnabled && cacheState == CacheItem.CacheState.QUEUED) {
                                // Queued items are downloaded only when prefetch is on and the
                                // item is cacheable and not a live stream.
                                if (item.isCacheable() && !item.type.isLiveStream()) {
                                    activity.audioCacheService.downloadFile(item.uri);
                                }
                            } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                                    && (!isPlaylistMatch || !isCurrentItem)) {
                                // Playing and streaming states only belong to the current track
                                activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                result = true;  // we need to update the view
                            }
                        }
                        // The current track gets STREAMING or PLAYING while playing and PAUSED
                        // while paused; a stopped player leaves its state untouched.
                        if (isPlaylistMatch && isCurrentItem) {
                            // This track is the current one, so set its state to PLAYING, STREAMING or PAUSED
                            if (player.isPlaying()) {
                                if (player.isStreaming()) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                }
                                result = true;  // we need to update the view
                            } else if (player.isPaused()) {
                                activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                result = true;  // we need to update the view
                            }
                        }
                    }
                } else {
                    // Without an audio service, only the downloaded flags are reconciled, with the
                    // same rules as above; play states are not touched.
                    int itemCount = currentPlaylist.size();
                    for (int index = 0; index < itemCount && !isCancelled(); index++) {
                        AudioItem item = currentPlaylist.getItem(index);
                        if (item == null) {
                            continue;
                        }
                        String uri = item.uri;
                        if (activity.audioCacheService.isDownloaded(uri)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                            if (cacheItem.downloaded) {
                                if (cacheEnabled && activity.isCachedFilePresent(cacheItem.fileName)) {
                                    continue;
                                }
                                activity.audioCacheService.setDownloaded(uri, false);
                            } else {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (cacheEnabled && activity.isCachedFilePresent(cacheItem.fileName)) {
                                    activity.audioCacheService.setDownloaded(uri, true);
                                } else {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                }
                            }
                            result = true;  // we need to update the view
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }

            return result;
        }

        @Override
        protected final void onPostExecute(Object object) {
            // doInBackground returns a Boolean on every path, so the cast and unboxing here do not
            // meet null.
            Boolean result = (Boolean) object;

            // The rows are redrawn only when a record changed and the activity still has its list
            // view.
            if (!isCancelled() && result && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    public Audio604164() {
        super();
    }

    /**
     * Supplies the base activity with the class names from the activity_000_classes string array.
     */
    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Always yields "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected final String getActivityType() {
        return "Audio";
    }

    /**
     * Ads are shown only if featureGate allows them for the key "none".
     */
    @Override
    protected final boolean shouldShowAds() {
        return featureGate.isAllowed(this, "none");
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio604164_activity_title);
    }

    /**
     * A background of -1 means no colour and leaves the bar as it is. The foreground, including
     * -1, goes to applyToolbarColors, which resolves -1 from the theme.
     */
    @Override
    protected final void applyColors(int bgColor, int fgColor) {
        if (bgColor != -1) {
            musicBarColor = bgColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(musicBarColor);
            }
        }
        applyToolbarColors(fgColor);
    }

    /**
     * With fgColor -1, the toolbar theme's foreground is used when the theme attribute resolves;
     * otherwise the current indicatorColorOn stays. The off colour is the theme's inactive variant
     * of the on colour, or the on colour itself when the attribute does not resolve. Playback
     * controls, title and times take the on colour, while shuffle and repeat start in the off
     * colour until updateModeIndicators recolours them.
     */
    private void applyToolbarColors(int fgColor) {
        if (fgColor == -1) {
            int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                fgColor = ThemeUtils.getForegroundColor(ThemeUtils.obtainTheme(this, themeResId));
                indicatorColorOn = fgColor;
            }
        } else {
            indicatorColorOn = fgColor;
        }
        indicatorColorOff = indicatorColorOn;
        int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            indicatorColorOff = ThemeUtils.getInactiveColor(ThemeUtils.obtainTheme(this, theme), indicatorColorOn);
        }

        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(indicatorColorOn, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(indicatorColorOn, PorterDuff.Mode.SRC_IN);
        }
        TextView title = (TextView) findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(indicatorColorOn);
        }
        TextView time = (TextView) findViewById(R.id.time_current);
        if (time != null) {
            time.setTextColor(indicatorColorOn);
        }
        ImageView left = (ImageView) findViewById(R.id.prev);
        if (left != null) {
            left.setColorFilter(indicatorColorOn, PorterDuff.Mode.SRC_IN);
        }
        ImageView right = (ImageView) findViewById(R.id.next);
        if (right != null) {
            right.setColorFilter(indicatorColorOn, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(indicatorColorOff, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(indicatorColorOff, PorterDuff.Mode.SRC_IN);
        }
        TextView duration = (TextView) findViewById(R.id.time_total);
        if (duration != null) {
            duration.setTextColor(indicatorColorOn);
        }
    }

    /**
     * Each entry's group id selects the action, and its item id carries the row position, which
     * onContextItemSelected reads back as the playlist index. Positions outside the playlist get
     * no entries.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Group 6 opens track info and is offered only for an item that exists.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Ringtone is offered only when hasPhoneService reports telephony, which includes the
            // case where no TelephonyManager is available.
            if (ringtoneMenuEnabled && hasPhoneService()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Negative positions such as RecyclerView.NO_POSITION are ignored. Any other position is
     * played through playTrackAt, which also makes it the list's current index.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrackAt(position);
        getEventName();
        getString(R.string.Audio604164_activity_title);
        Analytics.logEvent("Audio", "Play", "Audio604164");
    }

    /**
     * Builds the controls and the list, restores dialog and title state, and then gets the
     * playlist by one of three paths. An expandable list is loaded from a saved manager file, a
     * fixed list is built directly from resources, and a list the manager is already loading is
     * taken from the manager.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Audio604164_activity_title);

        // The stub is inflated with the music_controls layout. NO_ID as the inflated id leaves the
        // inflated root with the id from its own layout, which applyColors looks up.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View loaded = stub.inflate();
            if (loaded == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Play, pause and the other control buttons all route to onClick, which tells them apart
        // by view id.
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

        // The layout must contain R.id.recycler; later code calls recyclerView without a null
        // check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Is track info being shown or loaded?
        boolean restoringTrackInfo;

        // The keys read here mirror those written in onSaveInstanceState.
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved pendingItem means a lookup was running when the activity went away, so track
            // info counts as being restored even if no dialog was showing.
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

            // The saved title is shown again at once, before the service reconnects.
            currentTrackName = savedInstanceState.getString("StatusText");
            if (currentTrackName != null) {
                setTrackTitle(currentTrackName);
            }
            progressActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }
        Intent startIntent = getIntent();
        if (startIntent != null) {
            // -1 when the extra is absent.
            autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
            startIntent.getBooleanExtra("fromNotification", false);
        }
        playOnStart = false;

        // When the manager is not already loading, expandability decides the path: an expandable
        // list is loaded from the saved file, and a fixed one is built here synchronously.
        if (!Audio604164_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio604164_track_types, R.array.Audio604164_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;

                // Load the saved playlist; reload it if older than one day unless track info is being restored
                long maxAgeMillis = (!showingTrackInfo && !restoringTrackInfo) ? MILLISECS_PER_DAY : 0L;
                // Worked case: a fresh start passes 86,400,000, while a recreation that restores a
                // track info dialog passes 0 instead.
                loadPlaylist(maxAgeMillis);
            } else {
                // The fixed list is built from the parallel files, titles, descriptions and types
                // arrays, takes the saved modes, and is shown at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio604164/playlist_72";
                expander = expander.fromResources
                        (this, R.array.Audio604164_track_files, R.array.Audio604164_track_titles,
                                R.array.Audio604164_track_descriptions, R.array.Audio604164_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.name = this.getClass().getName();

                playlist = expander.build();
                refreshList();
            }
        } else {
            // While the manager is loading, the flags are computed only on a fresh start, because
            // a recreation already restored them. The list shown is the manager's current one,
            // which may still be null, and the spinner resumes if expansion is under way.
            if (savedInstanceState == null) {
                refreshNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Audio604164_track_types, R.array.Audio604164_track_files);
            }
            playlist = Audio604164_PlaylistManager.getCurrentPlaylist();
            if (playlist != null) {
                refreshList();
            }
            if (Audio604164_PlaylistManager.isExpanding(this)) {
                startRefreshSpin();
            }
        }

        // Hardware volume keys then adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Passing -1 makes applyToolbarColors take its colours from the theme.
        applyToolbarColors(-1); // make sure controls have the correct default color
    }

    @Override
    public final void refreshAds() {
        super.refreshAds();
        LinearLayout contentNativeAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, contentNativeAdLayout);
    }

    /**
     * Request code 50 comes back from the write settings screen opened by requestWriteSettings. If
     * the permission is now granted, the waiting request continues to the storage check; otherwise
     * it is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRingtoneType != -1 && pendingTrackIndex != -1) {
                    checkPermissionAndSet(pendingRingtoneType, pendingTrackIndex);
                }
            } else {
                pendingRingtoneType = -1;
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
     * Everything bound and registered here is undone in onStop, so each visible period has one
     * binding per service and one registration per receiver.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to the audio service
        if (!serviceBound && !serviceBinding) {
            // Marks the pending bind, so a second onStart before the connection arrives does not
            // bind again.
            serviceBinding = true;
            // START action with player type 0. BIND_AUTO_CREATE creates the service if it is not
            // running.
            Intent serviceIntent = new Intent("net.mivorio.dev528355.app520497.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("net.mivorio.dev528355.app520497.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
            // The flag is set when the bind is requested, not when it connects, so onStop unbinds
            // even if no connection has arrived yet.
            cacheServiceBound = true;
        }

        // Each receiver is created and registered only while its field is null; onStop unregisters
        // and nulls them, so each start registers exactly once.
        if (audioServiceReceiver == null) {
            IntentFilter audioServiceFilter = new IntentFilter("net.mivorio.dev528355.app520497.broadcast.STATE_CHANGED");
            audioServiceFilter.addAction("net.mivorio.dev528355.app520497.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceFilter.addAction("net.mivorio.dev528355.app520497.broadcast.POSITION_CHANGED");
            audioServiceFilter.addAction("net.mivorio.dev528355.app520497.broadcast.TRACK_CHANGED");
            audioServiceFilter.addAction("net.mivorio.dev528355.app520497.broadcast.ERROR");
            audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, audioServiceFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter setRingtoneFilter = new IntentFilter("net.mivorio.dev528355.app520497.SetRingtoneService.RINGTONE_SET");
            setRingtoneFilter.addAction("net.mivorio.dev528355.app520497.SetRingtoneService.ERROR");
            setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, setRingtoneFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter playlistManagerFilter = new IntentFilter("net.mivorio.dev528355.app520497.Audio604164.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistManagerFilter.addAction("net.mivorio.dev528355.app520497.Audio604164.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistManagerFilter.addAction("net.mivorio.dev528355.app520497.Audio604164.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistManagerFilter.addAction("net.mivorio.dev528355.app520497.Audio604164.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistManagerFilter.addAction("net.mivorio.dev528355.app520497.Audio604164.PlaylistManager.broadcast.ERROR");
            playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, playlistManagerFilter);
            }
        }

        // Shows the current service state at once if a service reference is still held, or resets
        // the controls if not.
        updateControls();
    }

    /**
     * Returns false without a service or a playlist. Otherwise the answer comes from
     * Playlist.isSameAs on the service's list, not from a reference comparison.
     */
    private boolean isPlayingThisPlaylist() {
        if (audioService == null || playlist == null) {
            return false;
        }
        Playlist servicePlaylist = audioService.getPlaylist();
        return playlist.isSameAs(servicePlaylist);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onPause() {
        super.onPause();

        // Stores the scroll position and the player state each time the screen loses focus.
        saveListPosition();

        retainingInstance = false;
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

    /**
     * Writes every key that onCreate reads back. The scroll offset is taken from the live dialog
     * view and written only while the info dialog is showing; otherwise onCreate reads the default
     * 0.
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
        outState.putBoolean("StartProgressWhenActionReady", progressActive);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", currentTrackName);
    }

    /**
     * Saves first, then cancels the cache task before unbinding, so the task stops working with
     * the cache service, and finally unbinds and unregisters. The audio service is only unbound,
     * so it keeps playing.
     */
    @Override
    public void onStop() {
        super.onStop();

        // Save the playlist unless the Playlist Manager is already saving it
        if (playlistExpandable && !Audio604164_PlaylistManager.isSaving(this)) {
            // Skipped while the manager is still busy saving.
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

        // unbind, but do not stop the Audio Service
        if (serviceBinding || serviceBound) {
            // Also called while the bind is still pending, which cancels that connection attempt.
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // The blink is started again when the service reconnects after the activity restarts;
        // the time is left visible meanwhile.
        stopBlink();

        // Dropping these views forces fresh lookups after a restart and makes progressUpdater stop
        // on its next tick.
        trackTitleView = null;
        seekBar = null;

        stopRefreshSpin();  // we don't receive broadcasts when in background
    }

    @Override
    public void onDestroy() {
        // An unfinished info lookup is cancelled, and the item and service references are dropped
        // before the base class tears down.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    private void loadPlaylist(long maxAgeMillis) {
        // The Playlist Manager loads the playlist and broadcasts when done
        Intent playlistIntent = new Intent("net.mivorio.dev528355.app520497.Audio604164.PlaylistManager.action.LOAD", null, this, Audio604164_PlaylistManager.class);
        // The manager reads "Audio604164_playlist.json" and answers with PLAYLIST_LOADED or
        // PLAYLIST_NOT_LOADED, which PlaylistManagerReceiver handles; maxAgeMillis is the age
        // limit passed along.
        playlistIntent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.FILENAME", "Audio604164_playlist.json");
        playlistIntent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(playlistIntent);
    }

    /**
     * Maps a RingtoneManager type to its display string for error toasts. Any other value throws,
     * so callers must pass the RingtoneManager constants, not the menu codes 1 to 3.
     */
    private String getTypeName(int ringtoneType) {
        int resId;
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
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(resId);
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            switch (view.getId()) {
                case R.id.play:
                    if (audioService != null) {
                        // Play first hands this activity's list to the service, replacing any
                        // other list, then starts the list's current index, or 0 when there is no
                        // playlist.
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                        Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        serviceIntent.putExtra("net.mivorio.dev528355.app520497.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                        serviceIntent.putExtra("net.mivorio.dev528355.app520497.extra.PLAYER_TYPE", 0);
                        startService(serviceIntent);

                        String eventName = getEventName();
                        String eventCategory = this.getString(R.string.Audio604164_activity_title);
                        Analytics.logEvent("Audio", "Play", "Audio604164");
                    }
                    break;
                // Pause and stop act on whatever the service is playing, even a list from another
                // screen.
                case R.id.pause:
                    if (audioService != null) {
                        Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(serviceIntent);
                    }
                    break;
                case R.id.stop:
                    if (audioService != null) {
                        Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(serviceIntent);
                    }
                    break;
                case R.id.prev:
                    // Prev and next go through the service only when it plays this list. Otherwise
                    // only the local current index moves and the rows are redrawn, with nothing
                    // played.
                    if (isPlayingThisPlaylist()) {
                        Intent serviceIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                        startService(serviceIntent);
                    } else if (playlist != null) {
                        // If not playing we still want the visible list to update to the previous track
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        // With no playlist there is nothing to move, so only a toast is shown.
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.next:
                    if (isPlayingThisPlaylist()) {
                        Intent serviceIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                        startService(serviceIntent);
                    } else if (playlist != null) {
                        // If not playing we still want the visible list to update to the next track
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.indicator_shuffle:
                    // Toggle shuffle mode
                    if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        // Any mode other than SEQUENTIAL counts as on, so a tap always lands on
                        // SEQUENTIAL or SHUFFLE.
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                case R.id.indicator_repeat:
                    // Cycle through the repeat modes
                    Playlist.RepeatMode repeatMode = getRepeatMode();
                    // Each tap moves OFF to ONE_TRACK, ONE_TRACK to ALL_TRACKS and ALL_TRACKS back
                    // to OFF, with a toast naming the new mode.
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
                    break;
            }
        }
    }

    /**
     * The group id picks the action, and the item id is the playlist index set in
     * onCreateItemContextMenu; an item id of -1 goes to the base class. Groups 11 to 19 act on the
     * cache and the service, and some of them fall back to start intents when the cache service is
     * not bound.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }
        int groupId = menuItem.getGroupId();
        if (groupId == 6) {
            // Track info
            if (playlist != null) {
                AudioItem item = playlist.getItem(itemId);
                if (item != null) {
                    // pendingItem must be set before showDialog, because onPrepareDialog for the
                    // progress dialog reads it to start the lookup.
                    pendingItem = item;
                    showDialog(DIALOG_PROGRESS_TRACK_INFO);
                }
            }
            return true;
        }
        switch (groupId) {
            // Codes 1, 2 and 3 pass two permissions in turn: write settings first, through the
            // system screen if missing, then storage in checkPermissionAndSet.
            case 1:
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        checkPermissionAndSet(1, itemId);
                    } else {
                        requestWriteSettings(1, itemId);
                    }
                }
                break;
            case 2:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        checkPermissionAndSet(2, itemId);
                    } else {
                        requestWriteSettings(2, itemId);
                    }
                }
                break;
            case 3:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        checkPermissionAndSet(3, itemId);
                    } else {
                        requestWriteSettings(3, itemId);
                    }
                }
                break;
            // Shares the row's text built by buildNowPlayingText. The TrackLabels label is used if
            // that text is empty, and a toast is shown when there is no item or no playlist.
            case 4:
                if (shareMenuEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(itemId);
                        if (item != null) {
                            String text = buildNowPlayingText(item);
                            String shareText = text.length() == 0
                                    ? getString(R.string.listening_to, TrackLabels.getLabel(this, selectedIndex)) : text;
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
            // Downloads and then plays. The pending play intent carries the index, player type,
            // playlist id, manager prefix, title and a pending load intent, so the service can
            // reload this playlist and start the track once the cache has finished the download.
            case 11:
                // Download the track and play it when done
                if (playlist != null) {
                    AudioItem item = playlist.getItem(itemId);
                    if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
                        // Each PendingIntent gets its own code from RequestCodes.next().
                        // PendingIntents that differ only in extras would otherwise be matched as
                        // one and share extras.
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String title = item.title;
                        Intent playIntent = new Intent("net.mivorio.dev528355.app520497.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("net.mivorio.dev528355.app520497.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("net.mivorio.dev528355.app520497.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("net.mivorio.dev528355.app520497.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("net.mivorio.dev528355.app520497.extra.PLAYLIST_MANAGER_PREFIX", Audio604164_PlaylistManager.getPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("net.mivorio.dev528355.app520497.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio604164_PlaylistManager.createLoadIntent(this, "Audio604164_playlist.json");
                        playIntent.putExtra("net.mivorio.dev528355.app520497.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (playPendingIntent != null) {
                            // With the cache service bound, the download is requested directly;
                            // otherwise a DOWNLOAD intent carries the uri, the auto play flag and
                            // the pending play intent.
                            if (audioCacheService != null) {
                                audioCacheService.download(item.uri, false, true, playPendingIntent);
                            } else {
                                Intent downloadIntent = new Intent("net.mivorio.dev528355.app520497.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("net.mivorio.dev528355.app520497.extra.FROM_URI", item.uri);
                                downloadIntent.putExtra("net.mivorio.dev528355.app520497.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("net.mivorio.dev528355.app520497.extra.AUTOPLAY_INTENT", playPendingIntent);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getString(R.string.Audio604164_activity_title);
                            Analytics.logEvent("Audio", "Play", "Audio604164");
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case 12:
                // Download the track
                if (playlist != null) {
                    AudioItem item = playlist.getItem(itemId);
                    if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
                        // Same as 11 without playing. Live streams and items that are not
                        // cacheable are ignored.
                        if (audioCacheService == null) {
                            Intent downloadIntent = new Intent("net.mivorio.dev528355.app520497.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("net.mivorio.dev528355.app520497.extra.FROM_URI", item.uri);
                            downloadIntent.putExtra("net.mivorio.dev528355.app520497.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        } else {
                            audioCacheService.downloadFile(item.uri);
                        }
                    }
                }
                break;
            case 13:
                // Cancelling needs the bound cache service; without it nothing happens.
                if (playlist != null && audioCacheService != null) {
                    AudioItem item = playlist.getItem(itemId);
                    if (item != null) {
                        audioCacheService.cancelDownload(item.uri);
                    }
                }
                break;
            // 14 and 15 both play the row and log the same event.
            case 14:
            case 15:
                playTrackAt(itemId);
                getEventName();
                getString(R.string.Audio604164_activity_title);
                Analytics.logEvent("Audio", "Play", "Audio604164");
                break;
            case 16:
                // Pause and stop here act only when the row is the service's current track of this
                // list; retries are reset and auto play switched off first.
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            case 17:
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            case 18:
                // Rewind: the current track of this list is sought to 0 and its stored cache
                // position reset. For any other row only the stored position is reset, which needs
                // the cache service. Rows are redrawn only if something changed.
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setPosition(playlist.getUri(itemId), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setPosition(playlist.getUri(itemId), 0);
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
            // Deletes directly when the cache service is bound, otherwise through a DELETE intent.
            case 19:
                // Delete the downloaded file
                if (playlist != null) {
                    AudioItem item = playlist.getItem(itemId);
                    if (item != null) {
                        if (audioCacheService == null) {
                            Intent deleteIntent = new Intent("net.mivorio.dev528355.app520497.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("net.mivorio.dev528355.app520497.extra.FROM_URI", item.uri);
                            startService(deleteIntent);
                        } else {
                            audioCacheService.deleteFile(item.uri);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(menuItem);
        }
        return true;
    }

    /**
     * The pause button replaces the play button only when asked and the service plays this list,
     * and exactly one of the two is visible afterwards. Example: showPause true while another list
     * plays shows the play button.
     */
    private void updatePlayPauseButtons(boolean showPause) {
        if (showPause && isPlayingThisPlaylist()) {
            showPause = true;
        } else {
            showPause = false;
        }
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
     * SEQUENTIAL resets the drawable and uses the off colour; SHUFFLE keeps the current drawable
     * in the on colour.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            int color;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = indicatorColorOff;
                    break;
                case SHUFFLE:
                    color = indicatorColorOn;
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(indicatorColorOff, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * ONE_TRACK swaps to the repeat-one drawable. OFF and ALL_TRACKS share the plain repeat
     * drawable and differ only by the off versus the on colour.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            int color;
            switch (repeatMode) {
                case OFF:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = indicatorColorOff;
                    break;
                case ONE_TRACK:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = indicatorColorOn;
                    break;
                case ALL_TRACKS:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = indicatorColorOn;
                    break;
                default:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(indicatorColorOff, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Called after every playlist change, so the icons match the modes read from preferences.
     */
    private void updateModeIndicators() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    /**
     * Applies the mode to both the local list and the service's list, saves it under
     * "PLAYLIST_MODE" in getPrefs, and shows a toast only for a non-empty message.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // Shuffling reorders the local list at once.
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
            servicePlaylist.shuffleMode = shuffleMode;
            // The service's list is shuffled only when it is not the same list as this one, so one
            // list is not shuffled twice.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.isSameAs(playlist))) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIcon(shuffleMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes the preference synchronously on the calling thread.
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Same pattern as setShuffleMode: service, local list and icon, then "REPEAT_MODE" in getPrefs
     * and an optional toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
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
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * True for a non-null value that differs from lastBadHtml; null always gives false.
     */
    private boolean hasChangedHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Needs the bound cache service for the local path. A null or empty name, or no service,
     * counts as absent.
     */
    private boolean isCachedFilePresent(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getLocalPath(fileName)).exists();
    }

    /**
     * Builds the info text for a live stream from its LoadResult. Example: song title "Song Y" on
     * item "Radio X" gives "Radio X", two line separators, then "Song Y"; an empty song title
     * gives just "Radio X". The listener figures fill the Shoutcast row, while artist, album and
     * year are cleared so onPrepareDialog hides them.
     */
    private void fillTrackInfo(AudioItem item, LoadResult loadResult) {
        String shoutcastInfo;
        if (loadResult != null && loadResult != LoadResult.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            trackInfoTitle = loadResult.getSongTitle().length() > 0
                    ? item.title + lineSeparator + lineSeparator + loadResult.getSongTitle() : item.title;
            // online != 0 picks the online status string, followed by current and unique
            // listeners, peak, maximum and bitrate, each on its own line.
            shoutcastInfo = getString(loadResult.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator
                    + getString(R.string.metadata_current_listeners, Integer.valueOf(loadResult.currentListeners), Integer.valueOf(loadResult.uniqueListeners)) + lineSeparator
                    + getString(R.string.metadata_peak_listeners, Integer.valueOf(loadResult.peakListeners)) + lineSeparator
                    + getString(R.string.metadata_max_listeners, Integer.valueOf(loadResult.maxListeners)) + lineSeparator
                    + getString(R.string.metadata_bitrate, Integer.valueOf(loadResult.bitrate));
        } else {
            trackInfoTitle = item.title;
            // Without a result the Shoutcast text is empty, and its row is hidden.
            shoutcastInfo = "";
        }
        trackInfoShoutcast = shoutcastInfo;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /** Forgets the finished track info lookup and the item it was for. */
    void clearTrackInfoTask() {
        infoTask = null;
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
     * Can be called from a lookup callback off the main thread. It clears the task fields at once
     * and posts the dialog work, which removes the progress dialog, fills the fields, resets the
     * scroll and shows the info dialog on the UI thread.
     */
    void showTrackInfo(final AudioItem item, final LoadResult loadResult) {
        infoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_PROGRESS_TRACK_INFO);
                    fillTrackInfo(item, loadResult);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    hasChangedHtml(item.uri);
                }
            });
        }
    }

    /**
     * Called on every showDialog, including when the activity re-shows managed dialogs after
     * recreation. For the info dialog it refills every row from the cached fields; for the
     * progress dialog it starts the lookup, so a restored progress dialog restarts the lookup for
     * the restored pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO:
                // Nothing is refilled unless the info dialog is flagged as showing and its view
                // exists.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleView != null) {
                        String title = trackInfoTitle;
                        // A null or empty title shows the track_has_no_title string instead.
                        if (title == null || title.length() <= 0) {
                            title = getString(R.string.track_has_no_title);
                        }
                        titleView.setText(title);
                    }

                    View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    // Each optional row shows its heading, line and text together or hides all
                    // three; album, year, Shoutcast and description follow the same rule.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeadingView != null) {
                            artistHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (artistLineView != null) {
                            artistLineView.setVisibility(View.VISIBLE);
                        }
                        if (artistView != null) {
                            artistView.setText(trackInfoArtist);
                            artistView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeadingView != null) {
                            artistHeadingView.setVisibility(View.GONE);
                        }
                        if (artistLineView != null) {
                            artistLineView.setVisibility(View.GONE);
                        }
                        if (artistView != null) {
                            artistView.setVisibility(View.GONE);
                        }
                    }

                    View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                    View albumLineView = trackInfoView.findViewById(R.id.album_line);
                    TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeadingView != null) {
                            albumHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (albumLineView != null) {
                            albumLineView.setVisibility(View.VISIBLE);
                        }
                        if (albumView != null) {
                            albumView.setText(trackInfoAlbum);
                            albumView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeadingView != null) {
                            albumHeadingView.setVisibility(View.GONE);
                        }
                        if (albumLineView != null) {
                            albumLineView.setVisibility(View.GONE);
                        }
                        if (albumView != null) {
                            albumView.setVisibility(View.GONE);
                        }
                    }

                    View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                    View yearLineView = trackInfoView.findViewById(R.id.year_line);
                    TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeadingView != null) {
                            yearHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (yearLineView != null) {
                            yearLineView.setVisibility(View.VISIBLE);
                        }
                        if (yearView != null) {
                            yearView.setText(trackInfoYear);
                            yearView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeadingView != null) {
                            yearHeadingView.setVisibility(View.GONE);
                        }
                        if (yearLineView != null) {
                            yearLineView.setVisibility(View.GONE);
                        }
                        if (yearView != null) {
                            yearView.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeadingView != null) {
                            shoutcastHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLineView != null) {
                            shoutcastLineView.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastView != null) {
                            shoutcastView.setText(trackInfoShoutcast);
                            shoutcastView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeadingView != null) {
                            shoutcastHeadingView.setVisibility(View.GONE);
                        }
                        if (shoutcastLineView != null) {
                            shoutcastLineView.setVisibility(View.GONE);
                        }
                        if (shoutcastView != null) {
                            shoutcastView.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeadingView != null) {
                            descriptionHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLineView != null) {
                            descriptionLineView.setVisibility(View.VISIBLE);
                        }
                        if (descriptionView != null) {
                            descriptionView.setText(trackInfoDescription);
                            descriptionView.setVisibility(View.VISIBLE);
                            // Restore the scroll position once the layout is done
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            // Posted so the scroll runs after the description has been laid out.
                            // The saved offset is only applied when the description row is shown.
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
                        if (descriptionHeadingView != null) {
                            descriptionHeadingView.setVisibility(View.GONE);
                        }
                        if (descriptionLineView != null) {
                            descriptionLineView.setVisibility(View.GONE);
                        }
                        if (descriptionView != null) {
                            descriptionView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case DIALOG_PROGRESS_TRACK_INFO:
                // Reads pendingItem. A null item, for instance after a cancellation, only leads to
                // removing the progress dialog through a posted task.
                final AudioItem item = pendingItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // A live stream whose uri equals lastBadHtml skips the network lookup and
                        // shows the item with an empty result.
                        if (hasChangedHtml(item.uri)) {
                            pendingItem = item;
                            // The stream task reports through StreamInfoCallback, which shows the
                            // result by way of showTrackInfo.
                            StreamInfoTask streamTask = new StreamInfoTask(new StreamInfoCallback(this, item));
                            infoTask = streamTask;
                            streamTask.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, LoadResult.empty());
                        }
                    } else {
                        pendingItem = item;
                        TrackInfoCallback callback = new TrackInfoCallback(this, item);
                        // Assets are opened here on the main thread and the descriptor is passed
                        // to the task; other files are looked up by uri in RemoteInfoTask.
                        if (item.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(callback);
                            infoTask = assetTask;
                            try {
                                String uri = item.uri;
                                String folderName = playlist != null ? playlist.folder : null;
                                // Example: folder "music" and uri "a.mp3" give "music/a.mp3"; a
                                // null or empty folder uses the uri as it is.
                                String path = folderName != null && !"".equals(folderName) ? folderName + "/" + uri : uri;
                                assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            } catch (IOException ex) {
                                // A failed open clears the lookup state and posts the removal of
                                // the progress dialog, and no info dialog is shown.
                                ex.printStackTrace();
                                infoTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new PendingFailureTask(this, item));
                                }
                            }
                        } else {
                            RemoteInfoTask remoteTask = new RemoteInfoTask(callback);
                            infoTask = remoteTask;
                            remoteTask.execute(new String[]{item.uri});
                        }
                    }
                } else if (handler != null) {
                    handler.post(new PendingClearTask(this));
                }
                break;
        }
    }

    /**
     * Posted to the handler, so the progress dialog is removed after onPrepareDialog has returned
     * rather than during it.
     */
    final class PendingClearTask implements Runnable {
        final Audio604164 activity;

        PendingClearTask(Audio604164 activity) {
            this.activity = activity;
        }

        @Override
        public final void run() {
            activity.removeDialog(DIALOG_PROGRESS_TRACK_INFO);
        }
    }

    /**
     * Posted after an asset could not be opened; it only removes the progress dialog.
     */
    final class PendingFailureTask implements Runnable {
        final Audio604164 activity;
        final AudioItem item;

        PendingFailureTask(Audio604164 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void run() {
            activity.removeDialog(DIALOG_PROGRESS_TRACK_INFO);
        }
    }

    // Receives Shoutcast information for a live stream
    final class StreamInfoCallback implements StreamInfoTask.Listener {
        final Audio604164 activity;
        final AudioItem item;

        StreamInfoCallback(Audio604164 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        /**
         * Forwards the stream lookup result to showTrackInfo, which moves the dialog work onto the
         * UI thread.
         */
        @Override
        public void onStreamInfoLoaded(LoadResult loadResult) {
            activity.showTrackInfo(item, loadResult);
        }
    }

    // Receives the tags of an asset or remote file
    final class TrackInfoCallback implements TrackInfoListener {
        /**
         * Receives tag results for assets and remote files and turns them into the info dialog
         * fields.
         */
        final Audio604164 activity;
        final AudioItem item;

        TrackInfoCallback(Audio604164 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        /** A failed lookup (null) leaves the tags empty. */
        @Override
        public void onTrackInfo(TrackInfo info) {
            if (info == null)
                onTrackInfoLoaded(null, null, null, null, null);
            else
                onTrackInfoLoaded(info.title, info.artist, info.album, info.year, null);
        }

        /**
         * Clears the task fields at once and posts the dialog update. A null or empty title or
         * description falls back to the item's own, a null artist, album or year hides its row,
         * and the Shoutcast row is always hidden for these files.
         */
        public void onTrackInfoLoaded(final String title, final String artist, final String album, final String year, final String description) {
            activity.infoTask = null;
            activity.pendingItem = null;
            if (activity.handler != null) {
                activity.handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        activity.removeDialog(DIALOG_PROGRESS_TRACK_INFO);
                        activity.trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
                        activity.trackInfoArtist = artist;
                        activity.trackInfoAlbum = album;
                        activity.trackInfoYear = year;
                        activity.trackInfoShoutcast = "";
                        activity.trackInfoDescription = description != null && description.length() > 0 ? description : item.description;
                        activity.trackInfoScrollY = 0;
                        activity.showingTrackInfo = true;
                        activity.showDialog(DIALOG_TRACK_INFO);
                    }
                });
            }
        }
    }

    /**
     * Below API 23 this always returns true.
     */
    private boolean canWriteSettings() {
        // From API 23 the app needs permission to write system settings
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * Example: a Wi-Fi only tablet reports PHONE_TYPE_NONE and gets false. A missing
     * TelephonyManager counts as having phone service.
     */
    private boolean hasPhoneService() {
        TelephonyManager telMgr = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        return telMgr == null || telMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Stores the request first, so the asynchronous permission answer can find it. Without storage
     * permission it either explains and then asks, or asks at once; with it, the code is mapped to
     * a RingtoneManager type and the request ends.
     */
    private void checkPermissionAndSet(int ringtoneType, int trackIndex) {
        // Setting a ringtone needs WRITE_EXTERNAL_STORAGE
        pendingRingtoneType = ringtoneType;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request code is the menu code 1 to 3, which
                                        // onRequestPermissionsResult maps back to a ringtone type.
                                        ActivityCompat.requestPermissions(Audio604164.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRingtoneType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingRingtoneType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    default:
                                        pendingRingtoneType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        ringtoneType);
            }
        } else {
            // Codes outside 1 to 3 set nothing, but they still clear the pending request.
            switch (ringtoneType) {
                case 1:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRingtoneType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks before leaving for the system write settings screen of this package. The answer comes
     * back in onActivityResult with code 50, and a refusal or cancellation clears the pending
     * request.
     */
    private void requestWriteSettings(int ringtoneType, int trackIndex) {
        pendingRingtoneType = ringtoneType;
        pendingTrackIndex = trackIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:net.mivorio.dev528355.app520497"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                break;
                            default:
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Both buttons share one listener, which tells them apart by its which argument; the cancel
     * listener covers a dismissal by cancelling.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Request codes 1 to 3 are the ringtone codes from checkPermissionAndSet, and an empty
     * grantResults array counts as refused. The pending request is cleared afterwards in every
     * case, including codes passed on to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * One Toast is reused, so a new message updates the existing toast instead of creating another
     * each time.
     */
    private void showToast(String message) {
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
     * Looked up once and cached; a missing view makes the call do nothing.
     */
    private void setTotalTimeText(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    private void setCurrentTimeText(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * currentTrackName is updated even when no view is found, so the saved "StatusText" and later
     * placeholder checks still see the new title.
     */
    private void setTrackTitle(String title) {
        currentTrackName = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Checks in order that external storage is mounted, that a playlist exists, that the index is
     * valid, that the item is not a live stream, and that telephony exists for TYPE_RINGTONE; each
     * failure ends in a toast. Otherwise SetRingtoneService receives the item, the playlist folder
     * and the type.
     */
    private void setAsRingtone(int trackIndex, int ringtoneType) {
        if (isStorageMounted()) {
            if (playlist == null) {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else {
                AudioItem item = null;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }
                if (item == null) {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                } else {
                    // The toast names the type through getTypeName, so ringtoneType here must be a
                    // RingtoneManager constant.
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else {
                        if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                            serviceIntent.putExtra("net.mivorio.dev528355.app520497.SetRingtoneService.AUDIO_ITEM", item);
                            serviceIntent.putExtra("net.mivorio.dev528355.app520497.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            serviceIntent.putExtra("net.mivorio.dev528355.app520497.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(serviceIntent);
                        }
                    }
                }
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The local current index moves even when nothing can be played. A play intent is sent only
     * when the adapter yields an item and the service is known; if the service is not bound at
     * that moment, the same play intent is used to bind again, and the connection callback then
     * refreshes the controls.
     */
    private void playTrackAt(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setAutoPlay(false);

            Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            serviceIntent.putExtra("net.mivorio.dev528355.app520497.extra.TRACK_INDEX", trackIndex);
            startService(serviceIntent);
            // Forces setTrackTitle to look the title view up afresh.
            trackTitleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateControls();
            }
        }
    }

    /**
     * Hands a freshly loaded list to the service without losing its current track. If the
     * service's list is equal to this activity's list, the loaded list is handed over as it is; if
     * it differs from ours and is not the same list as the loaded one, the method returns without
     * changing anything.
     */
    private void syncServicePlaylist(Playlist loaded) {
        // Keeps the current track of the service when handing it the loaded playlist
        if (audioService != null && loaded != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.prepare();
                // When the service list differs from ours but matches the loaded one, find the
                // service's current item in the loaded list. The service's own index is kept if
                // both lists are in the same order and it still points at that item. Otherwise the
                // item is matched by identity, and then by uri, and -1 means not found.
                if (!serviceList.isEqualTo(playlist)) {
                    if (!serviceList.isSameAs(loaded)) {
                        return;
                    }
                    int serviceIndex = serviceList.getCurrentIndex();
                    // Example: the service is on index 3 of a list ordered differently from the
                    // loaded one, and the loaded list finds the service's item at index 5 by
                    // identity, so 5 becomes its current index. An index still at -1 after both
                    // searches leaves the loaded list's index unchanged.
                    if (serviceIndex == -1 || !serviceList.matches(loaded) || !AudioItem.areSame(serviceList.getItem(serviceIndex), audioService.getCurrentItem())) {
                        AudioItem serviceItem = audioService.getCurrentItem();
                        if (serviceItem != null) {
                            serviceIndex = loaded.indexOf(serviceItem);
                            if (serviceIndex == -1) {
                                serviceIndex = loaded.indexOfUri(serviceItem.uri);
                            }
                        } else {
                            serviceIndex = -1;
                        }
                    }
                    if (loaded.isValidIndex(serviceIndex)) {
                        loaded.setCurrentIndex(serviceIndex);
                    }
                }
                // The loaded list takes the service's playback state, which saveListPosition later
                // stores.
                loaded.playerState = audioService.getPlaybackState();
            }
            // Also reached when the service had no list at all.
            audioService.setPlaylist(loaded);
            audioService.retryCount = 0;
        }
    }

    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    private void startBlink() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Does nothing before the time view has been looked up. Otherwise it also forces the time
     * visible, so a stop during the invisible phase does not leave it hidden.
     */
    private void stopBlink() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Installs a bare expander with id, modes and name as the manager's current playlist and
     * passes the resource array ids in the intent, so the manager builds the tracks and saves them
     * after expanding. PlaylistManagerReceiver handles the answer as PLAYLIST_EXPANDED or ERROR,
     * and the spinner runs until then.
     */
    private void expandPlaylist() {
        Intent managerIntent = new Intent("net.mivorio.dev528355.app520497.Audio604164.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio604164_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio604164/playlist_72";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.name = this.getClass().getName();
        // The id "Audio604164/playlist_72" is the same one onCreate gives the fixed list.
        Audio604164_PlaylistManager.setCurrentPlaylist(expander.build());
        managerIntent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.FILES_RES_ID", R.array.Audio604164_track_files);
        managerIntent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio604164_track_titles);
        managerIntent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio604164_track_descriptions);
        managerIntent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio604164_track_types);
        managerIntent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.FILENAME", "Audio604164_playlist.json");
        managerIntent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(managerIntent);
        startRefreshSpin();
    }

    /**
     * The manager saves its current playlist, so this list is installed there before the SAVE
     * intent is sent.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("net.mivorio.dev528355.app520497.Audio604164.PlaylistManager.action.SAVE", null, this, Audio604164_PlaylistManager.class);
        saveIntent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.FILENAME", "Audio604164_playlist.json");
        Audio604164_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * The first call creates the adapter with this activity as context menu and click listener,
     * and later calls swap the list in. The saved scroll position is then restored, and auto play
     * is handled as in the service connection, but only when the service is already known.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio604164));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean sameList = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !sameList) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if (!playOnStart) {
                    return;
                }
                boolean sameList = playlist.isSameAs(audioService.getPlaylist());
                // Unlike the service connection, playOnStart here starts track 0 only under the
                // same stopped, or paused on another list, test.
                if (audioService.isStopped() || audioService.isPaused() && !sameList) {
                    playTrackAt(0);
                }
            }
            playOnStart = false;
        }
    }

    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            // Row index saved by saveListPosition; 0 when none was saved.
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Stores the first fully visible row, with NO_POSITION (-1, as in an empty list) stored as 0,
     * plus the playlist's player state and current index. These keys live in getPreferences, which
     * is private to this activity class, not in getPrefs.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);

                    // remember player state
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
     * Named preferences file holding the shuffle and repeat modes.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("net.mivorio.dev528355.app520497.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * loadRepeatMode returns a mode whenever preferences are available, defaulting to OFF when
     * nothing was saved. So the stored choice wins, and the playlist and service fallbacks apply
     * only if preferences are missing.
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

    private Playlist.RepeatMode loadRepeatMode() {
        SharedPreferences prefs = getPrefs();
        // Enum.valueOf throws if the stored string is not a RepeatMode name.
        return prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
    }

    /**
     * Same rule as loadRepeatMode, defaulting to SEQUENTIAL; an unknown stored name throws.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        SharedPreferences prefs = getPrefs();
        return prefs != null
                ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
    }

    /**
     * Expands the refresh item's action view as the spinner when the menu exists. Otherwise
     * progressActive remembers the request for onCreateOptionsMenu, so progressActive is true only
     * while a spin waits for the menu.
     */
    private void startRefreshSpin() {
        boolean needSync;
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            needSync = false;
        } else {
            needSync = true;
        }
        progressActive = needSync;
    }

    private void stopRefreshSpin() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        progressActive = false;
    }

    /**
     * Share sits in the bar whenever it is enabled and is removed otherwise. The refresh item
     * stays only when refreshNeeded, and a spin requested earlier starts now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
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

        if (refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressActive) {
                startRefreshSpin();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        // The base class's createOptionsMenu gives the final return value.
        return super.createOptionsMenu(inflater, menu);
    }

    /**
     * Checks the radio items that match the current modes each time the menu opens. Any mode other
     * than SEQUENTIAL checks "on", and repeat modes other than ONE_TRACK and ALL_TRACKS check
     * "off".
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Check the radio items for the current modes
        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeItem != null) {
            SubMenu subMenu = shuffleModeItem.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int resId = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem item = subMenu.findItem(resId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null) {
            SubMenu subMenu = repeatModeItem.getSubMenu();
            if (subMenu != null) {
                int resId;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case ONE_TRACK:
                        resId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        resId = R.id.repeat_mode_all;
                        break;
                    default:
                        resId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem item = subMenu.findItem(resId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled;
        switch (menuItem.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // The position is saved first, because expanding replaces the list and refreshList
                // scrolls back to the saved row.
                saveListPosition();
                expandPlaylist();

                String eventName = getEventName();
                String eventCategory = this.getString(R.string.Audio604164_activity_title);
                Analytics.logEvent("Audio", "Refresh", "Audio604164");
                handled = true;
                break;
            // Repeat items act only with a playlist; without one the base class gets the item.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.share:
                // Share the current track if it can be retrieved
                String text = "";
                // Share prefers the service's current track: the listening_to text with its title
                // unless it is the placeholder, then the item's url. Without a service track, this
                // list's current item is used.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getCurrentTitle();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }
                    AudioItem item = audioService.getCurrentItem();
                    if (item != null && item.hasUrl()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += item.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = buildNowPlayingText(playlist.getCurrentItem());
                }
                // Empty text falls back to the TrackLabels label for selectedIndex.
                String shareText = text.length() == 0
                        ? getString(R.string.listening_to, TrackLabels.getLabel(this, selectedIndex)) : text;
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                // Shuffle items set the mode and still report unhandled, so the base class also
                // sees them.
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        // Anything not handled here goes on to the base class.
        return handled || super.onOptionsItemSelected(menuItem);
    }

    /**
     * Example: title "Song", artist "A", no album, year "1999", with a url gives "Song (A, 1999)",
     * a space, then the uri. With no title only the uri is used. The result is always wrapped in
     * the listening_to format, even when the text is empty.
     */
    private String buildNowPlayingText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                // Append the available details in parentheses
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasAlbum) {
                        title += album;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else {
                        if (hasYear) {
                            title += year;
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
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedState) {
        super.onRestoreInstanceState(savedState);
    }

    /**
     * Applies only to expandable lists. The manager's status picks re-expanding (EXPANDED) or
     * reloading the saved file with a one-day age limit (SAVED); any other status leaves the list
     * as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio604164_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(MILLISECS_PER_DAY);
            }
        }
    }

    /**
     * Runs once per dialog id until removeDialog discards it. The info view is kept in
     * trackInfoView for onPrepareDialog and onSaveInstanceState, and OK or cancel clear
     * showingTrackInfo so a recreation does not show the dialog again.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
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
            case DIALOG_PROGRESS_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the lookup and removes the dialog, so the
                // next request builds a fresh one. If no task is running, the cancel changes
                // nothing here.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_PROGRESS_TRACK_INFO);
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
}
