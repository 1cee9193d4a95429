/*
 * Shows one playlist built from this activity's resource track arrays and plays it through a bound
 * AudioService. A bound AudioCacheService keeps track of downloaded copies. The list comes from
 * Audio602977_PlaylistManager, which is started with LOAD, EXPAND or SAVE intents. The list itself
 * is passed through the manager's static shared slot, and the result comes back as a local
 * broadcast that PlaylistManagerReceiver turns into currentPlaylist and pushes to the service.
 * AudioService reports state, position and now-playing text through broadcasts, and this screen
 * acts on them only while it shows the list the service holds. Binding and receiver registration
 * happen in onStart and are undone in onStop. Long-press menu entries lead to setting a system
 * sound after two permission steps, to track info dialogs backed by background lookup tasks, or to
 * cache downloads and playback actions.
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
 * Listens for clicks on the control strip buttons, and also serves as the PlaylistAdapter's
 * context-menu and item-click listener, so both list rows and buttons call back into this
 * activity.
 */
public class Audio602977 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {
    /**
     * Last text passed to setTrackTitle, kept even when the title view cannot be found. Several
     * branches compare it with the no_track string to decide whether to blank or replace the
     * title, and it is saved and restored across recreation as StatusText.
     */
    private String statusText;

    /**
     * Receives the AudioService local broadcasts registered in onStart. Every action is dropped at
     * the top unless this screen shows the playlist the service holds, so events about another
     * playlist, errors included, never change these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            AudioService.PlaybackState playbackState;

            if (!isCurrentPlaying()) {
                return;
            }

            if ("net.mivorio.dev528355.app520497.broadcast.STATE_CHANGED".equals(action)) {
                String extra = intent.getStringExtra("net.mivorio.dev528355.app520497.extra.STATE");
                intent.getIntExtra("net.mivorio.dev528355.app520497.extra.PLAYER_TYPE", 0);

                // The STATE extra must name a PlaybackState constant. Enum valueOf throws
                // IllegalArgumentException for any other string and NullPointerException when the
                // extra is missing.
                playbackState = AudioService.PlaybackState.valueOf(extra);

                switch (playbackState) {
                    case Stopped:
                        // onStop clears the cached seek bar, so it is looked up again before the
                        // position is reset to 0.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");

                        // On Stopped the play button returns, the time shows 0:00 and any blinking
                        // left from a pause ends with the time visible.
                        updatePlayControls(false);
                        stopBlink();

                        // After a stop the title is blanked, unless it already reads no_track, in
                        // which case it keeps that text.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }

                        break;
                    case Preparing:
                        // Preparing shows the new track's text and the pause button right away,
                        // with the bar and time reset to zero until playback reports a position.
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayControls(true);
                        stopBlink();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");

                        break;
                    case Playing:
                        // Playing redraws everything through updateControls, which also sets the
                        // duration and restarts the once-a-second progress polling.
                        updateControls();
                        updatePlayControls(true);
                        stopBlink();
                        break;
                    case Paused:
                        // Paused keeps the last position on screen and starts the blink timer,
                        // which toggles the current-time label until stopBlink makes it visible
                        // again.
                        updatePlayControls(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    default:
                        break;
                }

                // Every state change ends by redrawing all list rows.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
                return;
            }

            // The seek bar moves to the SEEK_POSITION extra (0 when absent), and the same value is
            // formatted for the time label. Nothing happens while the seek bar has not been looked
            // up.
            if ("net.mivorio.dev528355.app520497.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("net.mivorio.dev528355.app520497.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
                return;
            }

            if ("net.mivorio.dev528355.app520497.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String extra = intent.getStringExtra("net.mivorio.dev528355.app520497.extra.NOW_PLAYING_TEXT");

                // An empty or missing text shows no_track. A non-empty text while the service is
                // stopped blanks the title, unless the title already reads no_track. E.g. text
                // "Song" after a stop with title "Song" gives "", but with title no_track it shows
                // "Song".
                if (extra == null || extra.length() == 0) {
                    extra = getString(R.string.no_track);

                } else if (audioService != null
                        && audioService.getState() ==
                        AudioService.PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        extra = "";
                    }
                }

                setTrackTitle(extra);

            } else if ("net.mivorio.dev528355.app520497.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("net.mivorio.dev528355.app520497.broadcast.ERROR".equals(action)) {
                // An error replaces the title with the ERROR_MESSAGE extra. A missing message
                // leaves the title as it was.
                String error = intent.getStringExtra("net.mivorio.dev528355.app520497.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitle(error);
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

            if ("net.mivorio.dev528355.app520497.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("net.mivorio.dev528355.app520497.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    /**
     * Handles replies from Audio602977_PlaylistManager. The manager hands the playlist over
     * through its static shared slot rather than in the intent, so each branch reads
     * getSharedPlaylist, and a null slot leaves the screen unchanged.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean playlistsEqual;

            if ("net.mivorio.dev528355.app520497.Audio602977.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // This is computed before currentPlaylist is replaced. It is true when the service
                // has no playlist or holds the old shown list, meaning the service should follow
                // the new one. It is always false while the service is not connected.
                playlistsEqual = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSameAs(currentPlaylist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio602977_PlaylistManager.getSharedPlaylist();
                if (loadedPlaylist != null) {
                    currentPlaylist = loadedPlaylist;
                    // The loaded list's own modes are overwritten with the ones read just before
                    // the swap, so the user's current repeat and shuffle choices win over whatever
                    // was saved with the list.
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;

                    syncServicePlaylist(currentPlaylist);

                    refreshList();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // Only the loaded branch saves, since the expand request already asks the
                    // manager to save after expanding.
                    savePlaylistState();

                    if (playlistsEqual) {
                        // The service switches to the new instance, and its retry counter restarts
                        // at 0.
                        audioService.setPlaylist(currentPlaylist);
                        audioService.retryCount = 0;
                    }

                    updateControls();

                    // If the service was paused on this list, the time keeps blinking after the
                    // swap.
                    if (audioService != null &&
                            isCurrentPlaying() &&
                            audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null)
                            blinkTimer.start();
                    }
                }

            } else if ("net.mivorio.dev528355.app520497.Audio602977.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When nothing could be loaded, the list is rebuilt from the resource arrays
                // through an expand request, which also starts the refresh spinner.
                startPlaylistExpand();

            } else if ("net.mivorio.dev528355.app520497.Audio602977.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                playlistsEqual = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSameAs(currentPlaylist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio602977_PlaylistManager.getSharedPlaylist();
                if (loadedPlaylist != null) {
                    currentPlaylist = loadedPlaylist;
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;

                    syncServicePlaylist(currentPlaylist);

                    refreshList();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (playlistsEqual) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.retryCount = 0;
                    }
                }

                // The refresh spinner started by startPlaylistExpand stops whether or not a list
                // came back in the shared slot.
                stopRefreshAnimation();

            } else if (!"net.mivorio.dev528355.app520497.Audio602977.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "net.mivorio.dev528355.app520497.Audio602977.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // STATUS must name a PlaylistStatus constant or valueOf throws. Only
                    // ERROR_EXPANDING has an effect, which is to stop the spinner; other statuses
                    // leave the screen unchanged.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    private static boolean enabled = true;
    /**
     * One policy is shared by every instance; shouldShowAds asks it with the key "none".
     */
    private static MivorioActivity.AdPolicy adPolicy = new MivorioActivity.AdPolicy();

    @Override
    protected final boolean shouldShowAds() {
        return adPolicy.isAllowed(this, "none");
    }

    @Override
    public final void refreshAds() {
        // After the base refresh, the banner is loaded again into contentAdLayout, the same way
        // onCreate does.
        super.refreshAds();

        LinearLayout adLayout;
        adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, adLayout);
    }

    /**
     * Lower-cases "Audio" and appends "_event", so the result is always "audio_event".
     */
    private static String eventName() {
        String name = "Audio";
        name = name.toLowerCase();
        return name + "_event";
    }

    /**
     * Builds share text for an item: the title, then a parenthesised list of the non-empty artist,
     * album and year, then the uri when the item is cacheable, all wrapped in the listening_to
     * string. E.g. title "Song", empty artist, album "LP" and year "1999" give "Song (LP, 1999)".
     * An item without a title uses its uri alone, and a null item wraps an empty string.
     */
    private String describeTrack(AudioItem item) {
        String track = "";

        if (item != null) {
            if (item.title != null && item.title.length() > 0) {
                String title = item.title;
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";

                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) title += ", " + album;
                        if (hasYear) title += ", " + year;

                    } else if (hasAlbum) {
                        title += album;
                        if (hasYear) title += ", " + year;

                    } else if (hasYear) {
                        title += year;
                    }

                    title += ")";
                }

                // The title is non-empty at this point, so the single space before the uri is
                // always added.
                if (item.isCacheable()) {
                    if (title.length() > 0) title += " ";
                    title += item.uri;
                }

                track = title;

            } else {
                if (item.uri != null && item.uri.length() > 0) {
                    track = item.uri;
                }
            }
        }

        track = getString(R.string.listening_to, track);

        return track;
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio602977_activity_title);
    }

    @Override
    protected final String getActivityType() {
        return "Audio";
    }

    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * True while the track info dialog should be on screen. It is saved across recreation, and the
     * dialog's OK and cancel handlers clear it.
     */
    boolean showingTrackInfo;
    /**
     * The item whose info lookup is running, or null. A non-null value restored in onCreate makes
     * the playlist load with a max age of 0.
     */
    AudioItem gettingTrackInfo;
    /**
     * The running lookup task. It is cancelled by the progress dialog's cancel handler and in
     * onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * A live stream whose uri equals this value skips the stream lookup and shows only the item's
     * own info. Being volatile, a write from another thread is visible to the UI thread.
     */
    volatile String lastBadHtml;

    /**
     * The list this screen shows. The service may hold the same playlist or another one, and
     * isCurrentPlaying tells the two apart.
     */
    private Playlist currentPlaylist;

    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;

    /**
     * These are the context menu group ids. They also serve as storage permission request codes
     * and as pendingRequestType values. Share uses group SET_ALARM_SOUND_ID + 1, which is 4.
     */
    private static final int SET_RINGTONE_ID = 1;
    private static final int SET_NOTIFICATION_SOUND_ID = 2;
    private static final int SET_ALARM_SOUND_ID = 3;

    /**
     * Passed to TrackLabels.getLabel when no other share text is found. It starts at -1.
     */
    int trackIndex = -1;

    private MenuItem refreshItem;
    /**
     * When set, track 0 is played once both the list and the service are present, and the flag is
     * then cleared. onCreate resets it to false.
     */
    private boolean startFirstTrack;
    /**
     * Decides whether the options menu keeps the refresh item. It is set when the resource list is
     * expandable.
     */
    private boolean needRefreshAction;
    /**
     * Records a spinner that was requested while the refresh menu item did not exist yet, so
     * onCreateOptionsMenu can start it. It is saved as StartProgressWhenActionReady.
     */
    private boolean refreshAnimating;

    private PendingTask pendingTask;
    /**
     * The sound type and playlist index waiting on a permission dialog or the settings screen,
     * with -1 meaning none. Both request methods set them, and they are cleared when the request
     * ends, is declined or is cancelled.
     */
    private int pendingRequestType = -1;
    private int pendingItemIndex = -1;

    private boolean retainingInstance;
    private CacheSyncTask cacheSyncTask;
    /**
     * These flags gate both the context menu entries and their handlers.
     */
    private boolean allowRingtone = true;
    private boolean allowNotification = true;
    private boolean allowAlarm = true;
    private boolean allowShare = true;
    private boolean showShareAction = true;
    /**
     * Chooses between loading or expanding the list through the playlist manager and building it
     * directly from resources in onCreate. It also decides whether onStop saves the list and
     * whether onRestart reloads it.
     */
    private boolean playlistExpandable;
    /**
     * Track info dialog contents are kept in fields so that onPrepareDialog can fill the view and
     * onSaveInstanceState can save them across recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The inflated content of the track info dialog. onSaveInstanceState reads its scroll position
     * from here.
     */
    private View trackInfoView;

    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    private int controlsColor;
    /**
     * Tints for active and inactive icons. applyThemeColors replaces both and derives the inactive
     * one from the active one when a toolbar theme exists.
     */
    private int onColor = 0xdfffffff;
    private int offColor = 0xdfffffff;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Created with the activity, so it is bound to that thread's looper and posted runnables run
     * there.
     */
    private final Handler handler = new Handler();

    /**
     * Set in onServiceConnected from the binder's serviceReference, whose get may return null. The
     * code checks it for null before use.
     */
    private AudioService audioService;
    /**
     * serviceBound turns true once the connection arrives. bindRequested marks a bind still in
     * flight so onStart does not bind twice. onStop unbinds when either flag is set.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private ServiceConnection serviceConnection = new ServiceConnection() {

        public void onServiceConnected(ComponentName className, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            updateControls();

            if (audioService != null &&
                    isCurrentPlaying() &&
                    audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null)
                    blinkTimer.start();
            }

            // There are three cases. If the service has no list or an empty one, it gets ours with
            // autoplay off. If it holds the same playlist, its instance replaces ours here and in
            // the adapter, so both share one object. Otherwise the service keeps its different
            // list.
            if (currentPlaylist != null) {
                if (audioService != null) {
                    Playlist audioServicePlaylist = audioService.getPlaylist();
                    if (audioServicePlaylist == null ||
                            audioServicePlaylist.size() == 0) {
                        // Service doesn't have any playlist yet.
                        audioService.setPlaylist(currentPlaylist);
                        // retryCount is reset to 0 each time the service is given a list in this
                        // class, and also when its list is adopted.
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);

                    } else if (currentPlaylist.isSameAs(audioServicePlaylist)) {
                        currentPlaylist = audioServicePlaylist;

                        // Set add item index to 0
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(audioServicePlaylist);
                        }
                    }

                    // The AutoPlayTrack index starts playback only when the service is stopped, or
                    // paused on a different playlist, so a paused track of this list is not
                    // restarted. The index is consumed either way.
                    if (autoPlayTrack >= 0) {
                        // There was a track index in the intent.
                        boolean playlistsEqual = currentPlaylist.isSameAs(audioService.getPlaylist());
                        if (audioService.isStopped() || (audioService.isPaused() && !playlistsEqual)) {
                            playTrack(autoPlayTrack);
                        }
                        autoPlayTrack = -1;
                        startFirstTrack = false;

                    } else if (startFirstTrack) {
                        playTrack(0);
                        startFirstTrack = false;
                    }
                }
            }

            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        // Only the flag is reset here. audioService is not cleared until onDestroy.
        public void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };

    private AudioCacheService cacheService;
    private boolean cacheBound;
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            cacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceReference.get();
            // mergeAndDelete is called with the per-activity cache file name after the current
            // file is set, so the sync task started next sees the state those calls leave.
            cacheBound = true;

            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.mergeAndDelete("Audio602977_cache.dat");
            // The sync task starts only after the connection, because it reads cacheService.
            // onStop cancels it.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio602977.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            cacheBound = false;
            pendingTask = null;
        }
    };

    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    private LocalBroadcastManager localBroadcastManager;

    /**
     * Dialog ids for showDialog. DIALOG_TRACK_INFO has the value 2, like
     * SET_NOTIFICATION_SOUND_ID, but dialog ids and menu groups are separate id spaces.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Request code for the system write-settings screen, matched in onActivityResult.
     */
    private static final int REQUEST_CODE_FOR_WRITE_ACCESS = 50;

    /**
     * Keys in the named preferences file from getPrefs. The stored values are enum constant names.
     */
    private static final String PREF_KEY_REPEAT_MODE = "REPEAT_MODE";
    private static final String PREF_KEY_SHUFFLE_MODE = "PLAYLIST_MODE";
    private static final String LAST_BAD_7_HTML = "LastBad7Html";

    private boolean blinkVisible = false;

    /**
     * Toggles the current-time label on each tick of the timer while paused. blinkVisible holds
     * the visibility to apply next.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(
                        blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the service for the position and reposts itself every 1000 ms while the service is
     * playing, so polling stops by itself after a pause or stop. A position of -1 shows 0:00 while
     * the bar is set to -1.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService == null || seekBar == null)
                return;

            int position = audioService.getCurrentPosition();

            if (position != -1) {
                seekBar.setProgress(position);
                setCurrentTime(TimeFormatter.format(position));
            } else {
                seekBar.setProgress(position);
                setCurrentTime("0:00");
            }
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressRunnable, 1000);
            }
        }
    };

    /**
     * Redraws the whole control strip from the service. It looks up the seek bar on every call
     * because onStop clears it, and does nothing when the bar is missing. When the service holds
     * our list, the bar is enabled and, once the service is prepared, takes the duration as its
     * max and the current position as its progress. Otherwise everything resets to 0:00 and
     * no_track.
     */
    private void updateControls() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null)
            return;

        if (audioService != null && isCurrentPlaying()) {
            seekBar.setEnabled(true);

            if (audioService.isPrepared()) {
                seekBar.setMax(audioService.getDuration());

                // The service's text replaces the title only when no title view is cached yet, no
                // title was recorded, or the title reads no_track, so a blank or error title is
                // kept.
                if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int position = audioService.getCurrentPosition();

                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }

                int duration = audioService.getDuration();
                // A duration of -1 shows 0:00.
                setTotalTime(duration != -1 ? TimeFormatter.format(duration): "0:00");

                // Starts the polling runnable only while the service is playing.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressRunnable, 1000);
                }

            } else {
                seekBar.setProgress(0);
            }

            // A new listener is installed on every call. A user drag seeks the service only while
            // it holds our list, and the time label follows the thumb either way.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser && audioService != null) {
                        if (isCurrentPlaying()) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTime(TimeFormatter.format(progress));
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {

                }
            });

            updatePlayControls(audioService.isPlaying());

        } else {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayControls(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlink();

            // When the service does not hold our list, all rows are redrawn as well.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
                adapter.notifyDataSetChanged();
        }
    }

    /**
     * Puts currentPlaylist into the manager's shared slot before startService, so it is in place
     * when the manager handles SAVE to Audio602977_playlist.json.
     */
    private void savePlaylistState() {
        Intent svc = new Intent("net.mivorio.dev528355.app520497.Audio602977.PlaylistManager.action.SAVE", null,
                Audio602977.this, Audio602977_PlaylistManager.class);
        svc.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.FILENAME", "Audio602977_playlist.json");
        Audio602977_PlaylistManager.setSharedPlaylist(currentPlaylist);
        startService(svc);
    }

    /**
     * Asks the manager to LOAD the saved json, passing the max age in milliseconds. The answer
     * arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void startPlaylistLoad(long maxAgeMillis) {
        Intent svc = new Intent("net.mivorio.dev528355.app520497.Audio602977.PlaylistManager.action.LOAD", null,
                this, Audio602977_PlaylistManager.class);
        svc.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.FILENAME", "Audio602977_playlist.json");
        svc.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(svc);
    }

    /**
     * Stops the blink and leaves the time visible. It does nothing before the time view has been
     * looked up.
     */
    private void stopBlink() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The title is recorded in statusText even when the view cannot be found yet, so later
     * comparisons and saved state still see it.
     */
    private void setTrackTitle(String title) {
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
            trackTitleView.setText(title);
    }

    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
            currentTimeView.setText(time);
    }

    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null)
            totalTimeView.setText(time);
    }

    /**
     * A named preferences file for the repeat and shuffle modes. It is separate from the
     * activity's own getPreferences file, which keeps the list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("net.mivorio.dev528355.app520497.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Applies a repeat mode to the service and the shown list, updates the icon, stores the mode
     * name, and shows the message when it is non-empty.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);

        if (currentPlaylist != null) {
            currentPlaylist.repeatMode = repeatMode;
        }

        updateRepeatIcon(repeatMode);

        // Save state
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_KEY_REPEAT_MODE, repeatMode.name());
                // commit writes synchronously, so the mode is stored before the toast appears.
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * Reads the stored name, defaulting to OFF. valueOf throws IllegalArgumentException if the
     * stored string is not a RepeatMode constant.
     */
    private Playlist.RepeatMode readRepeatMode() {
        SharedPreferences prefs = getPrefs();
        if (prefs == null)
            return null;

        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(
                prefs.getString(
                        PREF_KEY_REPEAT_MODE,
                        Playlist.RepeatMode.OFF.name()));

        return repeatMode;
    }

    /**
     * The stored preference wins whenever getPrefs returns a non-null object, so the playlist and
     * service fallbacks apply only without one.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = readRepeatMode();

        if (repeatMode != null)
            return repeatMode;

        if (currentPlaylist != null)
            return currentPlaylist.repeatMode;

        if (audioService != null) {
            return audioService.getRepeatMode();
        }

        return Playlist.RepeatMode.OFF;
    }

    /**
     * SHUFFLE reshuffles the shown list on every call. It reshuffles the service list too, unless
     * hasSameOrder reports that it already matches the shown list. SEQUENTIAL only sets the field
     * and reorders nothing here.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (currentPlaylist != null) {
            currentPlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
                currentPlaylist.shuffle();
        }

        Playlist audioPlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (audioPlaylist != null) {
            audioPlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if (currentPlaylist == null ||
                        !audioPlaylist.hasSameOrder(currentPlaylist))
                    audioPlaylist.shuffle();
            }
        }

        updateShuffleIcon(shuffleMode);

        // Save state
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_KEY_SHUFFLE_MODE, shuffleMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private Playlist.ShuffleMode readShuffleMode() {
        SharedPreferences prefs = getPrefs();
        if (prefs == null)
            return null;

        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.valueOf(
                prefs.getString(
                        PREF_KEY_SHUFFLE_MODE,
                        Playlist.ShuffleMode.SEQUENTIAL.name()));

        return shuffleMode;
    }

    /**
     * As with repeat, the stored preference wins whenever a preferences object exists.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = readShuffleMode();

        if (shuffleMode != null)
            return shuffleMode;

        if (currentPlaylist != null)
            return currentPlaylist.shuffleMode;

        if (audioService != null) {
            return audioService.getShuffleMode();
        }

        return Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * SEQUENTIAL sets the plain shuffle icon and tints it with offColor. SHUFFLE keeps whatever
     * drawable is set and tints it with onColor.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            int color = offColor;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    color = offColor;
                    break;
                case SHUFFLE:
                    color = onColor;
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(offColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * OFF and ALL_TRACKS use the plain repeat icon and ONE_TRACK the repeat-one icon. OFF ends
     * tinted with offColor, while ONE_TRACK and ALL_TRACKS end with onColor.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            int color = offColor;
            switch (repeatMode) {
                case OFF:
                    repeatButton.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = offColor;
                    break;
                case ONE_TRACK:
                    repeatButton.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = onColor;
                    break;
                case ALL_TRACKS:
                    repeatButton.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
                    // This filter uses the theme's primary colour, but the SRC_IN filter set after
                    // the switch replaces it with onColor.
                    repeatButton.setColorFilter(color);
                    color = onColor;
                    break;
                default:
                    repeatButton.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(offColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Shows an OK/Cancel dialog. Both buttons call onConfirm, which tells them apart by its which
     * argument. Dismissing the dialog by back press or an outside tap calls onCancel.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener onConfirm,
                                   DialogInterface.OnCancelListener onCancel) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onConfirm)
                .setNegativeButton(android.R.string.cancel, onConfirm)
                .setOnCancelListener(onCancel)
                .create()
                .show();
    }

    @Override
    public final void onItemClick(int index) {
        // A negative index means no row, and the click is ignored.
        if (index < 0)
            return;

        playTrack(index);

        String eventName = eventName();
        getString(R.string.Audio602977_activity_title);
        Analytics.logEvent("Audio", "Play", "Audio602977");
    }

    /**
     * Builds a placeholder playlist with the same id and modes and puts it in the manager's shared
     * slot. It then asks the manager to EXPAND from the four track resource arrays and save the
     * result. The reply is PLAYLIST_EXPANDED, or an ERROR with ERROR_EXPANDING, and both stop the
     * spinner started here.
     */
    private void startPlaylistExpand() {
        Intent svc = new Intent("net.mivorio.dev528355.app520497.Audio602977.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio602977_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio602977/playlist_52";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.name = getClass().getName();
        Playlist playlist = expander.build();

        Audio602977_PlaylistManager.setSharedPlaylist(playlist);

        svc.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.FILES_RES_ID", R.array.Audio602977_track_files);
        svc.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio602977_track_titles);
        svc.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio602977_track_descriptions);
        svc.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio602977_track_types);

        svc.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.FILENAME", "Audio602977_playlist.json");
        svc.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(svc);

        startRefreshAnimation();
    }

    /** Forgets the finished track info lookup and the item it was for. */
    static void clearTrackInfoFields(Audio602977 activity) {
        activity.trackInfoTask = null;
        activity.gettingTrackInfo = null;
    }

    /** A new info dialog opens scrolled to the top. */
    static void updateTrackInfoFields(Audio602977 activity) {
        activity.trackInfoScrollY = 0;
    }

    /** Drops the built track info dialog so that showDialog builds it for the new item. */
    static void refreshTrackInfoFields(Audio602977 activity) {
        activity.removeDialog(DIALOG_TRACK_INFO);
    }

    /**
     * Fills the track info fields from a lookup result and shows the info dialog. The task fields
     * are cleared first so a new lookup can start. The dialog work is posted to the handler, so it
     * runs on the handler's thread whatever thread calls this.
     */
    void showTrackInfo(final AudioItem item, final LoadResult result) {
        trackInfoTask = null;
        gettingTrackInfo = null;

        if (handler != null) handler.post(new Runnable() {
            @Override
            public void run() {

                removeDialog(DIALOG_GETTING_TRACK_INFO);
                String shoutcast = "";

                // A result counts only when it is non-null and not the same object as
                // LoadResult.empty(). A song title is appended after two line separators, e.g.
                // "Radio" and "Tune" become "Radio", a blank line, then "Tune".
                if (result != null && result != LoadResult.empty()) {
                    String cr = System.getProperty("line.separator");
                    trackInfoTitle = (result.getSongTitle().length() <= 0)
                            ? item.title
                            : item.title + cr + cr + result.getSongTitle();

                    // Stream statistics become one line each: online status, current and unique
                    // listeners, peak listeners, max listeners and bitrate.
                    shoutcast = getString(
                            (result.online != 0)
                            ? R.string.metadata_status_online
                            : R.string.metadata_status_offline) + cr +
                            getString(
                                    R.string.metadata_current_listeners,
                                    result.currentListeners, result.uniqueListeners) + cr +
                            getString(
                                    R.string.metadata_peak_listeners,
                                    result.peakListeners) + cr +
                            getString(
                                    R.string.metadata_max_listeners,
                                    result.maxListeners) + cr +
                            getString(
                                    R.string.metadata_bitrate,
                                    result.bitrate);
                } else {
                    trackInfoTitle = item.title;
                }

                // Artist, album and year are always cleared here, so those sections are hidden
                // when the dialog is prepared.
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
                trackInfoShoutcast = shoutcast;
                trackInfoDescription = item.description;
                trackInfoScrollY = 0;

                // showingTrackInfo must be set before showDialog, because onPrepareDialog fills
                // the view only while it is true.
                showingTrackInfo = true;
                showDialog(DIALOG_TRACK_INFO);
                differsFromLastBadHtml(item.uri);

            }
        });
    }

    /**
     * One Toast is created lazily and reused for every message. Null or empty text shows nothing.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Hands a playlist to the service while keeping the service's place in it. With no service
     * list, the new list is set directly. With one, the service's playback state is copied onto
     * the new list before the swap. The retry counter is reset after every swap.
     */
    private void syncServicePlaylist(Playlist playlist) {
        if (audioService == null || playlist == null)
            return;

        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null) {
            Playlist.prepare();
            // A service list that is a different playlist and does not match currentPlaylist makes
            // the method return, and the service keeps its own list. A same playlist gets its
            // position carried over below. A different playlist that does match currentPlaylist
            // skips the carry-over and is replaced.
            if (!servicePlaylist.matches(currentPlaylist) || servicePlaylist.isSameAs(playlist)) {
                if (!servicePlaylist.isSameAs(playlist))
                    return;

                // The service's own index is trusted only when both lists are in the same order and
                // the item at that index is the item the service reports as current. Otherwise the
                // item is looked up in the new playlist, first by item and then by uri. With no
                // current item the index becomes -1, and an index of -1 is never applied.
                int index = servicePlaylist.getCurrentIndex();
                if (index == -1 || !servicePlaylist.matches(playlist) ||
                        !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        index = playlist.indexOf(currentItem);
                        if (index == -1)
                            index = playlist.indexOfUri(currentItem.uri);
                    } else {
                        index = -1;
                    }
                }

                if (playlist.isValidIndex(index))
                    playlist.setCurrentIndex(index);
            }
            // The service's playback state is written into the new list before it is handed over.
            playlist.playerState = audioService.getState();
        }

        audioService.setPlaylist(playlist);
        audioService.retryCount = 0;
    }

    /**
     * Creates the adapter on first use and otherwise points it at currentPlaylist, then restores
     * the saved scroll row. With both a list and a service, a pending AutoPlayTrack or
     * startFirstTrack plays only when the service is stopped, or paused on another playlist. Both
     * are cleared afterwards.
     */
    private void refreshList() {
        if (recyclerView == null)
            return;

        PlaylistAdapter adapter = null;

        if (recyclerView.getAdapter() == null) {
            adapter = new PlaylistAdapter(this, this, this,
                    currentPlaylist,
                    R.layout.audio_list_row_audio602977);
            recyclerView.setAdapter(adapter);

        } else {
            adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(currentPlaylist);
        }

        restoreListPosition();

        if (currentPlaylist == null || audioService == null) {
            return;
        }

        if (autoPlayTrack >= 0) {
            boolean playlistsEqual =
                    currentPlaylist.isSameAs(audioService.getPlaylist());
            if (audioService.isStopped() // Not currently playing
                    || (audioService.isPaused()  // Paused
                    && !playlistsEqual)) // and different playlists.
            {
                playTrack(autoPlayTrack);
            }
            autoPlayTrack = -1;
            startFirstTrack = false;

        } else if (startFirstTrack) {
            boolean playlistsEqual =
                    currentPlaylist.isSameAs(audioService.getPlaylist());
            if (audioService.isStopped() // Not currently playing
                    || (audioService.isPaused()  // Paused
                    && !playlistsEqual)) // and different playlists.
            {
                playTrack(0);
            }
            startFirstTrack = false;

        }
    }

    private void updatePlayControls(boolean playing) {
        // A service playing another playlist counts as not playing here, so exactly one of play
        // and pause is visible.
        playing = playing && isCurrentPlaying();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    @Override
    protected final void applyColors(int backgroundColor, int color) {
        // A background of -1 leaves the control strip unchanged. The foreground colour always goes
        // on to applyThemeColors.
        if (backgroundColor != -1) {
            controlsColor = backgroundColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(controlsColor);
            }
        }
        applyThemeColors(color);
    }

    /**
     * A colour of -1 asks for the toolbar theme's foreground colour; without a toolbar theme,
     * onColor keeps its previous value. offColor equals onColor unless a toolbar theme supplies an
     * inactive variant. Buttons and labels get onColor. Shuffle and repeat get offColor until
     * their update methods run again.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                color = ThemeUtils.getForegroundColor(ThemeUtils.getThemedContext(this, themeId));
                onColor = color;
            }
        } else {
            onColor = color;
        }

        offColor = onColor;
        int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            offColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, themeId), onColor);
        }

        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null)
            play.setColorFilter(onColor, PorterDuff.Mode.SRC_IN);

        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null)
            pause.setColorFilter(onColor, PorterDuff.Mode.SRC_IN);

        TextView title = (TextView) findViewById(R.id.track_title);
        if (title != null)
            title.setTextColor(onColor);

        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null)
            currentTime.setTextColor(onColor);

        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null)
            prev.setColorFilter(onColor, PorterDuff.Mode.SRC_IN);

        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null)
            next.setColorFilter(onColor, PorterDuff.Mode.SRC_IN);

        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null)
            shuffle.setColorFilter(offColor, PorterDuff.Mode.SRC_IN);

        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null)
            repeat.setColorFilter(offColor, PorterDuff.Mode.SRC_IN);

        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null)
            totalTime.setTextColor(onColor);
    }

    /**
     * Scrolls to the row saved by saveListPosition, or to row 0 when none was saved.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);

            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible, together with the
     * list's player state name and current index.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION)
                listIndex = 0;

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (currentPlaylist != null) {
                        editor.putString("playerState",
                                currentPlaylist.playerState.name());
                        editor.putInt("currentTrack",
                                currentPlaylist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only for a non-null uri that differs from lastBadHtml.
     */
    private boolean differsFromLastBadHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Maps a RingtoneManager type to its display name. Any other type throws
     * IllegalArgumentException, and the callers here pass only the three handled types.
     */
    private String soundTypeName(int type) {
        int typeNameId;

        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                typeNameId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                typeNameId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                typeNameId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }

        return getString(typeNameId);
    }

    /**
     * True when the service exists and its playlist isSameAs the shown one. Receiver handling,
     * control state, and prev/next routing all depend on this.
     */
    private boolean isCurrentPlaying() {
        return audioService != null &&
                currentPlaylist != null &&
                currentPlaylist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Settings.System.canWrite exists from API 23. Before that, writing settings is treated as
     * allowed.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }

        return true;
    }

    private boolean hasTelephony() {
        // Gets the current TelephonyManager
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        // A missing TelephonyManager counts as telephony present. Only PHONE_TYPE_NONE reports a
        // device without a phone.
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private int rotation = -1;
    /**
     * The track index from the AutoPlayTrack intent extra, with -1 for none. It is consumed once
     * by onServiceConnected or refreshList, whichever first has both a list and a service.
     */
    private int autoPlayTrack = -1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Audio602977_activity_title);

        // The control strip comes from a ViewStub inflated with music_controls. NO_ID keeps the
        // inflated layout's own id, and the stub is hidden if inflation yields no view.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) playButton.setOnClickListener(this);

        pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setOnClickListener(this);

        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) button.setOnClickListener(this);

        button = (ImageButton) findViewById(R.id.next);
        if (button != null) button.setOnClickListener(this);

        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) button.setOnClickListener(this);

        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) button.setOnClickListener(this);

        // The recycler view must exist in audio_main, because it is used without a null check here
        // and elsewhere.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean hasTrackInfoTask = false;

        // Restores the dialog, title and refresh state written by onSaveInstanceState after a
        // recreation.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString(LAST_BAD_7_HTML);

            gettingTrackInfo = savedInstanceState.getParcelable("GettingTrackInfo");
            hasTrackInfoTask = gettingTrackInfo != null;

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

            // A spinner that was running before recreation is started again once the menu is
            // built.
            refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");

        }

        Intent intent = getIntent();
        if (intent != null) {
            // The AutoPlayTrack extra defaults to -1, meaning no track to start.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        startFirstTrack = false;
        // When the manager is idle, an expandable list is loaded from its saved json. Otherwise
        // the list is built from the resource arrays right here and shown at once.
        if (!Audio602977_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(
                    this,
                    R.array.Audio602977_track_types,
                    R.array.Audio602977_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;

                if (hasTrackInfoTask || showingTrackInfo) {
                    // A pending or visible track info dialog forces a max age of 0; otherwise
                    // 86,400,000 ms is passed.
                    startPlaylistLoad(0L);

                } else {
                    startPlaylistLoad(24 * 60 * 60 * 1000L); // 24 hours
                }

            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio602977/playlist_52";
                expander = expander.fromResources(this,
                        R.array.Audio602977_track_files,
                        R.array.Audio602977_track_titles,
                        R.array.Audio602977_track_descriptions,
                        R.array.Audio602977_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.name = getClass().getName();
                Playlist playlist = expander.build();
                currentPlaylist = playlist;
                refreshList();
            }

        } else {
            // While the manager is still loading or expanding, the expandable flag is recomputed
            // only on a fresh start, the shared list is shown if present, and the spinner resumes
            // for an expand. The result arrives through PlaylistManagerReceiver once onStart
            // registers it.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(
                        this,
                        R.array.Audio602977_track_types,
                        R.array.Audio602977_track_files);
                needRefreshAction = playlistExpandable;
            }
            // The shared slot may still be empty, and then the list stays empty until a broadcast
            // arrives.
            currentPlaylist = Audio602977_PlaylistManager.getSharedPlaylist();
            if (currentPlaylist != null) {
                refreshList();
            }
            if (Audio602977_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // The volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout;
        adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, adLayout);

        final Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 makes applyThemeColors take its colours from the toolbar theme.
        applyThemeColors(-1);
    }

    @Override
    protected void onUserLeaveHint() {

    }

    @Override
    public void onPause() {
        super.onPause();

        // The scroll row and player state are saved each time the screen leaves the foreground.
        saveListPosition();

        retainingInstance = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being kept across a configuration change. onPause sets the
        // flag back to false.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Binding and receiver registration happen here and are undone in onStop, so broadcasts reach
     * this screen only while it is started.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound &&
                !bindRequested) {
            bindRequested = true;

            Intent intent = new Intent("net.mivorio.dev528355.app520497.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("net.mivorio.dev528355.app520497.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
            // cacheBound is set right after bindService, before onServiceConnected runs, so it
            // marks a requested bind and lets onStop unbind.
            cacheBound = true;
        }

        if (audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("net.mivorio.dev528355.app520497.broadcast.STATE_CHANGED");
            intentFilter.addAction("net.mivorio.dev528355.app520497.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("net.mivorio.dev528355.app520497.broadcast.POSITION_CHANGED");
            intentFilter.addAction("net.mivorio.dev528355.app520497.broadcast.TRACK_CHANGED");
            intentFilter.addAction("net.mivorio.dev528355.app520497.broadcast.ERROR");

            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcastManager.registerReceiver(audioReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter setRingtoneFilter = new IntentFilter("net.mivorio.dev528355.app520497.SetRingtoneService.RINGTONE_SET");
            setRingtoneFilter.addAction("net.mivorio.dev528355.app520497.SetRingtoneService.ERROR");

            setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, setRingtoneFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter playlistLoadFilter = new IntentFilter("net.mivorio.dev528355.app520497.Audio602977.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistLoadFilter.addAction("net.mivorio.dev528355.app520497.Audio602977.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");

            playlistLoadFilter.addAction("net.mivorio.dev528355.app520497.Audio602977.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistLoadFilter.addAction("net.mivorio.dev528355.app520497.Audio602977.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistLoadFilter.addAction("net.mivorio.dev528355.app520497.Audio602977.PlaylistManager.broadcast.ERROR");

            playlistLoadFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                localBroadcastManager.registerReceiver(playlistReceiver, playlistLoadFilter);
        }

        // Draws the controls from whatever service state is known now. onServiceConnected redraws
        // them once the service arrives.
        updateControls();
    }

    @Override
    public void onStop() {
        super.onStop();

        // An expandable list is saved on stop, unless the manager is already saving or expanding
        // it.
        if (playlistExpandable &&
                !Audio602977_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistState();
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

        // Cached views are dropped so that the next start looks them up again.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * Handles the control strip buttons. Play gives the service our list and starts the current
     * index, or 0 without a list. Prev and next go to the service while it holds our list;
     * otherwise they only move the shown list's cursor and redraw the rows.
     */
    @Override
    public void onClick(View view) {
        if (view == null)
            return;

        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(currentPlaylist);
                audioService.retryCount = 0;
                Intent svc = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                svc.putExtra("net.mivorio.dev528355.app520497.extra.TRACK_INDEX",
                        currentPlaylist != null ? currentPlaylist.getCurrentIndex() : 0);
                svc.putExtra("net.mivorio.dev528355.app520497.extra.PLAYER_TYPE", 0);
                // TRACK_INDEX is the shown list's current index, or 0 when there is no list.
                startService(svc);

                String eventName = eventName();
                getString(R.string.Audio602977_activity_title);
                Analytics.logEvent("Audio", "Play", "Audio602977");
            }

        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent svc = new Intent(audioService.getPauseAction(),
                        null, this, audioService.getClass());
                startService(svc);
            }

        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent svc = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());
                startService(svc);
            }

        } else if (id == R.id.prev) {
            if (isCurrentPlaying()) {
                Intent svc = new Intent(audioService.getPreviousAction(),
                        null, this, audioService.getClass());
                startService(svc);

            } else {
                if (currentPlaylist != null) {
                    // The service is not playing our list, so only the cursor moves and nothing is
                    // played.
                    currentPlaylist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter == null)
                        return;

                    adapter.notifyDataSetChanged();

                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }

        } else if (id == R.id.next) {
            if (isCurrentPlaying()) {
                Intent svc = new Intent(audioService.getNextAction(),
                        null, this, audioService.getClass());
                startService(svc);

            } else {
                if (currentPlaylist != null) {
                    currentPlaylist.next(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter == null)
                        return;

                    adapter.notifyDataSetChanged();

                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }

        } else if (id == R.id.indicator_shuffle) {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE. Repeat cycles OFF, ONE_TRACK,
            // ALL_TRACKS, and back to OFF, with a toast for each step.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }

        } else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode repeatMode = getRepeatMode();

            switch (repeatMode) {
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

    /**
     * Keeps the share action always visible or removes it. Keeps the refresh item only when
     * needRefreshAction is set. A spinner requested earlier starts now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareAction) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }

        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);

            if (refreshAnimating) {
                startRefreshAnimation();
            }

        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.createOptionsMenu(inflater, menu);
    }

    /**
     * Expands the refresh item's action view when the item exists. Otherwise refreshAnimating
     * stays true, so onCreateOptionsMenu starts the spinner later.
     */
    private void startRefreshAnimation() {
        refreshAnimating = true;

        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            refreshAnimating = false;
        }
    }

    private void stopRefreshAnimation() {
        if (refreshItem != null)
            MenuItemCompat.collapseActionView(refreshItem);

        refreshAnimating = false;
    }

    /**
     * Each time the menu opens, checks the submenu entries that match the current shuffle and
     * repeat modes.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleMode = shuffleItem.getSubMenu();
            if (shuffleMode != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                int id = (mode == Playlist.ShuffleMode.SEQUENTIAL)
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on;
                MenuItem item = shuffleMode.findItem(id);
                if (item != null)
                    item.setChecked(true);
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatMode = repeatItem.getSubMenu();
            if (repeatMode != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int id = R.id.repeat_mode_off;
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
                MenuItem item = repeatMode.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Repeat items need a list. Shuffle items apply even without one but leave handled false, so
     * the base class also receives them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.repeat_mode_off:
                if (currentPlaylist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                break;
            case R.id.repeat_mode_single:
                if (currentPlaylist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                break;
            case R.id.repeat_mode_all:
                if (currentPlaylist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.goto_current_track:
                handled = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.refresh:
                handled = true;
                saveListPosition();
                startPlaylistExpand();

                String eventName = eventName();
                getString(R.string.Audio602977_activity_title);
                Analytics.logEvent("Audio", "Refresh", "Audio602977");
                break;
            // With a prepared service, the share text is listening_to with its now-playing text
            // (unless that reads no_track), plus the current item's uri when cacheable. Otherwise
            // it is describeTrack of the shown list's current item. An empty result falls back to
            // a label for trackIndex.
            case R.id.share:
                handled = true;
                String url = "";

                if (audioService != null && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0
                            && !title.equals(getString(R.string.no_track))) {
                        url += getString(R.string.listening_to, title);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isCacheable()) {
                        if (url.length() > 0)
                            url += " ";
                        url += currentItem.uri;
                    }

                } else {
                    if (currentPlaylist != null
                            && currentPlaylist.getCurrentIndex() != -1) {
                        AudioItem currentItem = currentPlaylist.getCurrentItem();

                        url = describeTrack(currentItem);

                    }
                }

                if (url.length() == 0) {
                    url = getString(R.string.listening_to,
                            TrackLabels.getLabel(this, trackIndex));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, url);
                startActivity(intent);
                break;

            case R.id.stop:
                handled = true;
                if (audioService != null) {
                    Intent svc = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(svc);
                }
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the track info dialog state, the lookup item, the scroll offset, the status text and
     * the refresh flags, which onCreate reads back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (gettingTrackInfo != null)
            outState.putParcelable("GettingTrackInfo", gettingTrackInfo);

        outState.putString(LAST_BAD_7_HTML, lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                // The offset is read only while the dialog is showing and its view exists.
                // Otherwise the key is absent, and onCreate falls back to 0.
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

        outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    /**
     * Second permission step for setting a sound: storage write access. If access is already
     * granted, the sound is set at once and the pending values are cleared. Otherwise the request
     * code is the sound type (1, 2 or 3), and the pending values stay set for
     * onRequestPermissionsResult or the dialog handlers.
     */
    private void requestSoundPermission(int type, int index) {
        final Audio602977 thisActivity = Audio602977.this;
        final int requestType = type;
        final int itemIndex = index;

        pendingRequestType = requestType;
        pendingItemIndex = itemIndex;

        // Check if we have write permission
        int permissionCheck = ContextCompat.checkSelfPermission(
                this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // When a rationale is needed, the request is made only after the user confirms the
            // explanation dialog.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Yes button clicked
                                        ActivityCompat.requestPermissions(thisActivity,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestType);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                        // No button clicked
                                        pendingRequestType = -1;
                                        pendingItemIndex = -1;
                                        break;

                                    default:
                                        pendingRequestType = -1;
                                        pendingItemIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface arg0) {
                                pendingRequestType = -1;
                                pendingItemIndex = -1;
                            }
                        });

            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestType);
            }

            return;
        }

        // Permission is granted

        switch (requestType) {
            case SET_RINGTONE_ID:
                setSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
                break;

            case SET_NOTIFICATION_SOUND_ID:
                setSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case SET_ALARM_SOUND_ID:
                setSound(itemIndex, RingtoneManager.TYPE_ALARM);
                break;
        }

        pendingRequestType = -1;
        pendingItemIndex = -1;
    }

    /**
     * Callback received when a permissions request has been completed.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        // The request code is the sound type, and the item comes from pendingItemIndex. A denied
        // or empty result sets nothing, and the pending values are cleared in every case.
        switch (requestCode) {
            case SET_RINGTONE_ID:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case SET_NOTIFICATION_SOUND_ID:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case SET_ALARM_SOUND_ID:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestType = -1;
        pendingItemIndex = -1;
    }

    /**
     * First permission step. It explains the need, then opens the system write-settings screen for
     * this package with REQUEST_CODE_FOR_WRITE_ACCESS. The type and index wait in the pending
     * fields for onActivityResult.
     */
    private void requestWriteSettingsPermission(final int type, final int index) {
        final int requestType = type;
        final int itemIndex = index;

        pendingRequestType = requestType;
        pendingItemIndex = itemIndex;

        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Yes button clicked
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:net.mivorio.dev528355.app520497"));
                                startActivityForResult(intent, REQUEST_CODE_FOR_WRITE_ACCESS);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                // No button clicked
                                pendingRequestType = -1;
                                pendingItemIndex = -1;
                                break;

                            default:
                                pendingRequestType = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface arg0) {
                        pendingRequestType = -1;
                        pendingItemIndex = -1;
                    }
                });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data){
        // On return from the settings screen, a missing grant drops the pending request. A grant
        // continues to the storage step with the kept type and index.
        switch(requestCode) {
            case REQUEST_CODE_FOR_WRITE_ACCESS:
                if (!canWriteSettings()) {
                    pendingRequestType = -1;
                    pendingItemIndex = -1;

                } else if (pendingRequestType != -1 &&
                        pendingItemIndex != -1) {
                    // Try getting permission again.
                    requestSoundPermission(pendingRequestType, pendingItemIndex);
                }
                break;

            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The group id picks the action and the item id carries the playlist index, as added by
        // onCreateItemContextMenu. An item id of -1 and unknown groups go to the base class.
        // Handled groups return true even when nothing was done.
        int groupId = item.getGroupId();
        int itemId = item.getItemId();
        if (itemId == -1)
            return super.onContextItemSelected(item);

        switch (groupId) {
            // Each sound type needs write-settings access first and storage access after that.
            case SET_RINGTONE_ID:
                if (allowRingtone) {
                    if (!canWriteSettings()) {
                        requestWriteSettingsPermission(groupId, itemId);
                    } else {
                        requestSoundPermission(groupId, itemId);
                    }
                }
                break;

            case SET_NOTIFICATION_SOUND_ID:
                if (allowNotification) {
                    if (!canWriteSettings()) {
                        requestWriteSettingsPermission(groupId, itemId);
                    } else {
                        requestSoundPermission(groupId, itemId);
                    }
                }
                break;

            case SET_ALARM_SOUND_ID:
                if (allowAlarm) {
                    if (!canWriteSettings()) {
                        requestWriteSettingsPermission(groupId, itemId);
                    } else {
                        requestSoundPermission(groupId, itemId);
                    }
                }
                break;

            case 4: // share
                if (allowShare) {
                    Intent shareIntent = null;
                    if (currentPlaylist != null) {
                        AudioItem audioItem = currentPlaylist.getItem(itemId);
                        if (audioItem != null) {
                            String text = describeTrack(audioItem);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to,
                                        TrackLabels.getLabel(this, trackIndex));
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

            // Remembers the item and shows the progress dialog, whose onPrepareDialog starts the
            // lookup.
            case 6: // track info
                if (currentPlaylist != null) {
                    AudioItem audioItem = currentPlaylist.getItem(itemId);
                    if (audioItem != null) {
                        gettingTrackInfo = audioItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;

            // For cacheable, non-live items only. A PLAY intent for this index and playlist is
            // wrapped in a PendingIntent, together with a pending LOAD intent for the saved json,
            // and handed to the cache service to fire after the download. Without a connected
            // cache service, the same data goes out as a DOWNLOAD intent with AUTOPLAY true.
            case 11: // download and play
                if (currentPlaylist != null) {
                    AudioItem audioItem = currentPlaylist.getItem(itemId);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        int requestCode = RequestCodes.next();
                        Playlist playlist = currentPlaylist;
                        String trackTitle = audioItem.title;

                        Intent playIntent = new Intent("net.mivorio.dev528355.app520497.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("net.mivorio.dev528355.app520497.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("net.mivorio.dev528355.app520497.extra.PLAYER_TYPE", 0);
                        if (playlist != null) {
                            playIntent.putExtra("net.mivorio.dev528355.app520497.extra.PLAYLIST_ID", playlist.id);
                        }
                        playIntent.putExtra("net.mivorio.dev528355.app520497.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio602977_PlaylistManager.getPrefix());
                        if (trackTitle != null && !trackTitle.isEmpty()) {
                            playIntent.putExtra("net.mivorio.dev528355.app520497.extra.TITLE", trackTitle);
                        }
                        Intent loadIntent = Audio602977_PlaylistManager.createLoadIntent(this,
                                "Audio602977_playlist.json");
                        // Each PendingIntent gets its own code from RequestCodes.next(). With
                        // flags 0, Android returns an existing PendingIntent, old extras included,
                        // when the request code and the intent match apart from extras.
                        playIntent.putExtra("net.mivorio.dev528355.app520497.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

                        if (pendingIntent != null) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri,
                                        false,
                                        true,
                                        pendingIntent);

                            } else {
                                Intent cacheServiceIntent = new Intent(
                                        "net.mivorio.dev528355.app520497.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                cacheServiceIntent.putExtra(
                                        "net.mivorio.dev528355.app520497.extra.FROM_URI",
                                        audioItem.uri);
                                cacheServiceIntent.putExtra(
                                        "net.mivorio.dev528355.app520497.extra.AUTOPLAY",
                                        true);
                                cacheServiceIntent.putExtra(
                                        "net.mivorio.dev528355.app520497.extra.AUTOPLAY_INTENT",
                                        pendingIntent);
                                startService(cacheServiceIntent);
                            }

                            String eventName = eventName();
                            getString(R.string.Audio602977_activity_title);
                            Analytics.logEvent("Audio", "Play", "Audio602977");

                        } else {
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            // Downloads a cacheable, non-live item without playing it, either directly or through
            // a DOWNLOAD intent with AUTOPLAY false.
            case 12: // download
                if (currentPlaylist != null) {
                    AudioItem audioItem = currentPlaylist.getItem(itemId);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        if (cacheService == null) {
                            Intent cacheServiceIntent = new Intent(
                                    "net.mivorio.dev528355.app520497.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            cacheServiceIntent.putExtra(
                                    "net.mivorio.dev528355.app520497.extra.FROM_URI",
                                    audioItem.uri);
                            cacheServiceIntent.putExtra(
                                    "net.mivorio.dev528355.app520497.extra.AUTOPLAY",
                                    false);
                            startService(cacheServiceIntent);

                        } else {
                            cacheService.downloadFile(audioItem.uri);
                        }
                    }
                }
                break;

            case 13: // cancel download
                // Cancelling needs a connected cache service; otherwise nothing happens.
                if (currentPlaylist != null && cacheService != null) {
                    AudioItem audioItem = currentPlaylist.getItem(itemId);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;

            // Groups 14 and 15 both play the item at this index.
            case 14: // play
            case 15:
                playTrack(itemId);

                String eventName = eventName();
                getString(R.string.Audio602977_activity_title);
                Analytics.logEvent("Audio", "Play", "Audio602977");
                break;

            case 16: // pause
                // Pause and stop act only on the current item of the list the service holds, with
                // retries reset and autoplay off.
                if (audioService != null && currentPlaylist != null) {
                    boolean playlistsEqual =
                            currentPlaylist.isSameAs(audioService.getPlaylist());
                    if ((playlistsEqual &&
                            currentPlaylist.isCurrentIndex(itemId))) {
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);

                        Intent svc = new Intent(audioService.getPauseAction(),
                                null, this, audioService.getClass());
                        startService(svc);
                    }
                }
                break;

            case 17: // stop
                if (audioService != null && currentPlaylist != null) {
                    boolean playlistsEqual = currentPlaylist.isSameAs(audioService.getPlaylist());
                    if (playlistsEqual &&
                            currentPlaylist.isCurrentIndex(itemId)) {
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);

                        Intent svc = new Intent(audioService.getStopAction(),
                                null, this, audioService.getClass());
                        startService(svc);
                    }
                }
                break;

            // For the playing item, the service seeks to 0 and the stored progress is zeroed. For
            // any other item, only the stored progress is zeroed, and only with a connected cache
            // service. Rows redraw only when something changed.
            case 18: // reset position
                if (audioService != null && currentPlaylist != null) {
                    boolean changed = false;
                    boolean playlistsEqual = currentPlaylist.isSameAs(audioService.getPlaylist());
                    if (playlistsEqual &&
                            currentPlaylist.isCurrentIndex(itemId)) {
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);

                        if (cacheService != null) {
                            String feedUrl = currentPlaylist.getUri(itemId);
                            cacheService.setProgress(feedUrl, 0);
                        }
                        changed = true;

                    } else if (cacheService != null) {
                        String feedUrl = currentPlaylist.getUri(itemId);
                        cacheService.setProgress(feedUrl, 0);
                        changed = true;
                    }

                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;

            case 19: // delete
                // Deletes the item's cached file, directly or through a DELETE intent when the
                // cache service is not connected.
                if (currentPlaylist != null) {
                    AudioItem audioItem = currentPlaylist.getItem(itemId);
                    if (audioItem != null) {
                        if (cacheService == null) {
                            Intent cacheServiceIntent = new Intent(
                                    "net.mivorio.dev528355.app520497.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            cacheServiceIntent.putExtra("net.mivorio.dev528355.app520497.extra.FROM_URI", audioItem.uri);
                            startService(cacheServiceIntent);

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
     * Builds the long-press menu for a valid row: track info when the item exists, then ringtone
     * (only with telephony), notification, alarm and share entries as allowed. The row index is
     * the item id of every entry.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        if (currentPlaylist == null || !currentPlaylist.isValidIndex(index))
            return;

        AudioItem item = currentPlaylist.getItem(index);

        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, index, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (allowRingtone &&
                hasTelephony()) {
            menu.add(SET_RINGTONE_ID, index, 0, R.string.audio_context_menu_ringtone);
        }

        if (allowNotification) {
            menu.add(SET_NOTIFICATION_SOUND_ID, index, 0, R.string.audio_context_menu_notification_sound);
        }

        if (allowAlarm) {
            menu.add(SET_ALARM_SOUND_ID, index, 0, R.string.audio_context_menu_alarm_sound);
        }

        if (allowShare) {
            // Group 4, which onContextItemSelected handles as share.
            menu.add(SET_ALARM_SOUND_ID + 1, index, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Returning to an expandable list repeats the step named by the manager's stored status:
     * EXPANDED expands again, and SAVED reloads with a 24-hour max age.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio602977_PlaylistManager.readStatus(Audio602977.this);
            if (status == PlaylistStatus.EXPANDED) {
                startPlaylistExpand();

            } else if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(24 * 60 * 60 * 1000L); // 24 hours
            }
        }
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Builds the two track info dialogs. Cancelling the progress dialog stops a running lookup,
     * and the info dialog clears showingTrackInfo on OK or cancel.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog gettingTrackInfoDialog = new ProgressDialog(this);
                dialog = gettingTrackInfoDialog;
                gettingTrackInfoDialog.setMessage(
                        getString(R.string.getting_track_info));
                gettingTrackInfoDialog.setIndeterminate(true);
                gettingTrackInfoDialog.setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                if (trackInfoTask != null) {
                                    trackInfoTask.cancel(true);
                                    trackInfoTask = null;
                                    gettingTrackInfo = null;
                                    // removeDialog discards the progress dialog, so the next
                                    // showDialog builds a fresh one.
                                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                                }
                            }
                        });
                break;

            case DIALOG_TRACK_INFO:
                // The inflated view is kept in trackInfoView so that onPrepareDialog and
                // onSaveInstanceState can reach it.
                trackInfoView = LayoutInflater.from(this).
                        inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info)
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

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Managed dialogs call this on every showDialog. A new lookup therefore starts each time the
     * progress dialog is shown, and the info view is refilled from the fields.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id)
        {
            case DIALOG_GETTING_TRACK_INFO:
                AudioItem item = gettingTrackInfo;
                // With no item to look up, the error runnable is posted instead.
                if (item == null) {
                    if (handler != null)
                        handler.post(new Audio602977_TrackInfoErrorRunnable(this));
                    break;
                }

                TrackInfoListener listener;

                // Live streams use StreamInfoTask unless their uri equals lastBadHtml. In that
                // case the item's own info is shown with an empty result.
                if (item.type.isLiveStream()) {
                    // Shoutcast stream.
                    if (differsFromLastBadHtml(item.uri)) {
                        gettingTrackInfo = item;

                        Audio602977_TrackInfoResultListener streamListener = new Audio602977_TrackInfoResultListener(this, item);
                        StreamInfoTask streamInfoTask = new StreamInfoTask(streamListener);
                        trackInfoTask = streamInfoTask;
                        streamInfoTask.execute(new String[]{item.uri});

                    } else {
                        // Bad html
                        showTrackInfo(item, LoadResult.empty());
                    }

                    break;
                }

                gettingTrackInfo = item;
                listener = new Audio602977_TrackInfoLoadedListener(this, item);

                // Local asset
                if (item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(listener);
                    trackInfoTask = assetTask;

                    try {
                        String path = item.uri;
                        // Asset paths are relative to the playlist folder, e.g. folder "music" and
                        // uri "a.mp3" open "music/a.mp3". Without a playlist the uri is used as is.
                        String plPath = (currentPlaylist != null) ? currentPlaylist.folder : null;
                        if (plPath != null && !"".equals(plPath))
                            path = plPath + "/" + path;

                        AssetFileDescriptor info =
                                getAssets().openFd(path);
                        assetTask.execute(new AssetFileDescriptor[]{info});
                    } catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        gettingTrackInfo = null;
                        if (handler != null)
                            handler.post(new Audio602977_TrackInfoFallbackRunnable(this, item));
                    }

                } else {
                    // All other items are looked up by uri with RemoteInfoTask.
                    RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
                    trackInfoTask = remoteTask;
                    remoteTask.execute(new String[]{item.uri});
                }
                break;

            case DIALOG_TRACK_INFO:
                // The info view is filled only while showingTrackInfo is set and the view exists.
                if (!showingTrackInfo || trackInfoView == null)
                    break;

                TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText(
                        (trackInfoTitle == null || trackInfoTitle.length() <= 0)
                            ? getString(R.string.track_has_no_title)
                            : trackInfoTitle);
                }

                // Each section (artist, album, year, shoutcast, description) shows its heading,
                // divider and text only when its value is non-empty, and hides all three
                // otherwise.
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                TextView text = (TextView)trackInfoView.findViewById(R.id.artist_text);

                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (text != null) {
                        text.setText(trackInfoArtist);
                        text.setVisibility(View.VISIBLE);
                    }

                } else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (text != null)
                        text.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                text = (TextView)trackInfoView.findViewById(R.id.album_text);

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (text != null) {
                        text.setText(trackInfoAlbum);
                        text.setVisibility(View.VISIBLE);
                    }

                } else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (text != null)
                        text.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                text = (TextView)trackInfoView.findViewById(R.id.year_text);

                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (text != null) {
                        text.setText(trackInfoYear);
                        text.setVisibility(View.VISIBLE);
                    }

                } else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (text != null)
                        text.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                text = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (text != null) {
                        text.setText(trackInfoShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }

                } else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (text != null)
                        text.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                text = (TextView)trackInfoView.findViewById(R.id.description_text);

                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (text != null) {
                        text.setText(trackInfoDescription);
                        text.setVisibility(View.VISIBLE);

                        // The scroll is posted so that it runs after layout. The saved offset is
                        // restored only when a description exists.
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

                } else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (text != null)
                        text.setVisibility(View.GONE);
                }

            break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy()
    {
        // Cancels a running lookup and stops the blink timer. Services and receivers were already
        // released in onStop.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        gettingTrackInfo = null;

        audioService = null;

        if (blinkTimer != null) {
            blinkTimer.stop();
        }
        super.onDestroy();
    }

    /**
     * Runs in the background after the cache service connects and brings cache entries in line
     * with the files on disk and with playback. It returns whether any entry changed, and
     * onPostExecute then redraws the rows unless the task was cancelled.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio602977 activity;

        @Override
        protected final Object doInBackground(Object[] p1) {
            Playlist playlist = activity.currentPlaylist;
            AudioService player = activity.audioService;
            boolean cacheEnabled;
            boolean downloadEnabled;
            boolean isInCache;
            String feedUrl;
            CacheItem.CacheState cacheState;
            AudioItem audioItem;

            boolean changed = false;
            // Without a list and a cache service nothing is checked, and the task returns false.
            if (playlist != null && activity.cacheService != null) {
                cacheEnabled = CacheSettings.isEnabled();
                downloadEnabled = CacheSettings.isAutoDownloadEnabled();

                if (player != null) {
                    boolean playlistsEqual = playlist.isSameAs(
                            player.getPlaylist());
                    // When the service holds another list, the PLAYING or STREAMING check below
                    // marks every such entry STOPPED, and no item gets a playback status.
                    AudioItem serviceAudioItem = playlistsEqual
                        ? player.getCurrentItem()
                        : AudioItem.empty();

                    int audioCount = playlist.size();
                    for (int i = 0; i < audioCount && !isCancelled(); ++i) {
                        audioItem = playlist.getItem(i);
                        if (audioItem == null)
                            continue;

                        feedUrl = audioItem.uri;
                        boolean isCurrent = audioItem.matches(serviceAudioItem);

                        // Entries not reported as downloaded skip the file checks but can still
                        // receive a playback status below.
                        isInCache = activity.cacheService.isDownloaded(feedUrl);
                        if (isInCache) {
                            CacheItem cacheItem = activity.cacheService.getCacheItem(feedUrl);

                            // A downloaded entry stays valid only when caching is on and its file
                            // exists at getLocalPath; otherwise it is marked not downloaded. E.g.
                            // with caching off, every downloaded entry is reset.
                            if (cacheItem.downloaded) {
                                boolean valid = false;

                                if (cacheEnabled) {
                                    if (activity.cacheService != null &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0) {
                                        String path =
                                                activity.cacheService.getLocalPath(
                                                        cacheItem.fileName);

                                        File file = new File(path);
                                        if (file.exists()) {
                                            valid = true;
                                        }
                                    }
                                }

                                if (!valid) {
                                    changed = true;
                                    activity.cacheService.setDownloaded(feedUrl, false);
                                }

                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean valid = false;

                                if (cacheEnabled) {
                                    if (activity.cacheService != null &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0) {
                                        String path =
                                                activity.cacheService.getLocalPath(
                                                        cacheItem.fileName);

                                        File file = new File(path);
                                        if (file.exists()) {
                                            valid = true;
                                        }
                                    }
                                }

                                changed = true;
                                if (valid) {
                                    activity.cacheService.setDownloaded(feedUrl, true);
                                } else {
                                    activity.cacheService.setStatus(feedUrl,
                                            CacheItem.CacheState.NONE);
                                }
                            }

                            cacheState = cacheItem.state;

                            // QUEUED entries start downloading when auto download is on and the
                            // item is cacheable and not live.
                            if (downloadEnabled &&
                                    cacheState == CacheItem.CacheState.QUEUED) {
                                // Start download
                                if (audioItem.isCacheable() && !audioItem.type.isLiveStream())
                                    activity.cacheService.downloadFile(audioItem.uri);

                            } else if (cacheState == CacheItem.CacheState.PLAYING ||
                                    cacheState == CacheItem.CacheState.STREAMING) {
                                if (!playlistsEqual || !isCurrent)
                                {
                                    activity.cacheService.setStatus(feedUrl, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }

                            }
                        }

                        // The service's current item then gets STREAMING, PLAYING or PAUSED from
                        // the player. A stopped service leaves its status alone.
                        if (playlistsEqual && isCurrent) {
                            if (player.isPlaying()) {
                                if (player.isStreaming()) {
                                    // Streaming
                                    activity.cacheService.setStatus(feedUrl, CacheItem.CacheState.STREAMING);
                                    changed = true;
                                } else {
                                    activity.cacheService.setStatus(feedUrl, CacheItem.CacheState.PLAYING);
                                    changed = true;
                                }

                            } else if (player.isPaused()) {
                                activity.cacheService.setStatus(feedUrl, CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }

                } else {
                    // Without a service only the file checks run. Valid downloaded entries are
                    // skipped and do not count as a change.
                    int audioCount = playlist.size();
                    for (int i = 0; i < audioCount && !isCancelled(); ++i) {
                        audioItem = playlist.getItem(i);
                        if (audioItem == null)
                            continue;

                        feedUrl = audioItem.uri;
                        isInCache = activity.cacheService.isDownloaded(feedUrl);
                        if (!isInCache)
                            continue;

                        CacheItem cacheItem = activity.cacheService.getCacheItem(feedUrl);

                        if (cacheItem.downloaded) {
                            boolean valid = false;

                            if (cacheEnabled) {
                                if (activity.cacheService != null &&
                                        cacheItem.fileName != null &&
                                        cacheItem.fileName.length() > 0) {
                                    String path =
                                            activity.cacheService.getLocalPath(
                                                    cacheItem.fileName);

                                    File file = new File(path);
                                    if (file.exists()) {
                                        valid = true;
                                    }
                                }
                            }

                            if (!valid) {
                                activity.cacheService.setDownloaded(feedUrl, false);
                            } else {
                                continue;
                            }
                            changed = true;

                        } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                            boolean valid = false;

                            if (cacheEnabled) {
                                if (activity.cacheService != null &&
                                        cacheItem.fileName != null &&
                                        cacheItem.fileName.length() > 0) {
                                    String path =
                                            activity.cacheService.getLocalPath(
                                                    cacheItem.fileName);

                                    File file = new File(path);
                                    if (file.exists()) {
                                        valid = true;
                                    }
                                }
                            }

                            if (valid) {
                                activity.cacheService.setDownloaded(feedUrl, true);
                            } else {
                                activity.cacheService.setStatus(feedUrl, CacheItem.CacheState.NONE);
                            }

                            changed = true;
                        }
                    }
                }

            } else if (activity.currentPlaylist != null) {
                AudioCacheService service = activity.cacheService;
            }

            return changed;
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The result is the boolean from doInBackground, boxed as Object.
            boolean changed = (Boolean) result;

            if (!isCancelled()) {
                if (changed && activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {

        }
    }

    /**
     * Moves the shown list's cursor to the index, then plays that index through the service with
     * autoplay off. If the adapter has no item at the index, the method stops after moving the
     * cursor. Without a connection, the play intent is also used to bind; otherwise the controls
     * redraw at once.
     */
    private void playTrack(int index) {
        if (currentPlaylist != null) {
            currentPlaylist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? adapter.getItem(index) : null;
        if (item == null)
            return;

        if (audioService != null) {
            audioService.setPlaylist(currentPlaylist);
            audioService.retryCount = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            intent.putExtra("net.mivorio.dev528355.app520497.extra.TRACK_INDEX", index);
            startService(intent);

            // Dropped so that the title view is looked up again.
            trackTitleView = null;

            // Bind to the service.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);

            } else {
                updateControls();
            }
        }
    }

    /**
     * Checks in order for mounted storage, a list, a valid index, a non-live item and, for
     * ringtones, telephony, showing a toast and stopping at the first failure. Then
     * SetRingtoneService receives the item, the list's folder and the type.
     */
    private void setSound(int index, int type) {
        if (!isStorageMounted()) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            soundTypeName(type)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem audioItem = null;

        if (currentPlaylist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        if (currentPlaylist.isValidIndex(index)) {
            audioItem = currentPlaylist.getItem(index);
        }

        if (audioItem == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        if (audioItem.type.isLiveStream()) {
            Toast.makeText(this,
                    getString(
                            R.string.unable_to_set_live_stream,
                            soundTypeName(type)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        if (!hasTelephony() &&
                (type == RingtoneManager.TYPE_RINGTONE)) {
            Toast.makeText(this,
                    R.string.unable_to_set_ringtone_on_wifi,
                    Toast.LENGTH_LONG).show();
            return;
        }

        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("net.mivorio.dev528355.app520497.SetRingtoneService.AUDIO_ITEM", audioItem);
        intent.putExtra("net.mivorio.dev528355.app520497.SetRingtoneService.AUDIO_FOLDER", currentPlaylist.folder);
        intent.putExtra("net.mivorio.dev528355.app520497.SetRingtoneService.RINGTONE_TYPE", type);
        startService(intent);
    }
}
