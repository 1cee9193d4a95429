/*
 * Screen that lists a fixed set of audio tracks and controls their playback through a bound player
 * service, while a bound cache service tracks downloaded copies. The playlist is either built
 * straight from resource arrays or, when expandable, loaded or expanded by a playlist manager
 * service; its results come back as local broadcasts that replace the playlist field and push it
 * to the player. Player broadcasts drive the seek bar, time labels, title and play/pause buttons.
 * onStart binds both services and registers three receivers, and onStop saves the playlist,
 * unbinds and unregisters them, so the two calls must stay paired.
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

public class Audio602961 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {
    /**
     * Request code for the system write-settings screen. onActivityResult matches on it to resume
     * a sound assignment that was waiting on that grant.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;
    /**
     * Preferences file that holds the shuffle and repeat modes across launches. The list scroll
     * position goes to getPreferences instead, a separate store.
     */
    private static final String PREFS_NAME = "net.mivorio.dev528355.app520497.AudioActivity";
    /**
     * One file name is passed to save, load, expand and the reload intent nested in
     * download-and-play, so all of them refer to the same stored playlist.
     */
    private static final String DEFAULT_PLAYLIST_FILENAME = "Audio602961_playlist.json";
    /**
     * Cache file the cache service is pointed at as soon as it connects, before any merge or sync.
     */
    private static final String DEFAULT_CACHE_FILENAME = "audio_cache.dat";
    /**
     * Context menu group ids. In onContextItemSelected the group picks the action and the item id
     * carries the track index. The ringtone, notification and alarm values also serve as
     * permission request codes, so they must not collide with codes the superclass handles in
     * onRequestPermissionsResult.
     */
    private static final int MENU_GROUP_PAUSE = 16;
    private static final int MENU_GROUP_STOP = 17;
    private static final int MENU_GROUP_REWIND = 18;
    private static final int MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int MENU_GROUP_DOWNLOAD = 12;
    private static final int MENU_GROUP_CANCEL_DOWNLOAD = 13;
    private static final int MENU_GROUP_DELETE_DOWNLOAD = 19;
    private static final int MENU_GROUP_PLAY = 14;
    private static final int MENU_GROUP_PLAY_SELECTED = 15;
    private static final int MENU_GROUP_TRACK_INFO = 6;
    private static final int MENU_GROUP_RINGTONE = 1;
    private static final int MENU_GROUP_NOTIFICATION = 2;
    private static final int MENU_GROUP_ALARM = 3;
    private static final int MENU_GROUP_SHARE = 4;
    /**
     * Ids for showDialog and removeDialog. They form a separate namespace from the menu groups, so
     * sharing a number with a group is harmless.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Playlist id set on every expander built here. Playlists built from resources and expanded
     * ones therefore carry the same id.
     */
    private static final String PLAYLIST_ASSET_PATH = "Audio602961/playlist_47";

    private static boolean enabled = true;
    /**
     * Ad consent check shared by all instances. shouldShowAds asks it with the "none" key.
     */
    private static MivorioActivity.AdPolicy consentChecker = new MivorioActivity.AdPolicy();

    private AudioServiceReceiver playerReceiver;

    /**
     * Taken from the binder on connection and set to null in onDestroy. It stays set after a
     * disconnect, and almost every use checks it for null first.
     */
    private AudioService playerService;
    /**
     * Becomes true on connection and false on disconnect or in onStop.
     */
    private boolean serviceBound = false;
    /**
     * Marks a bindService call whose connection may not have arrived yet. onStart will not bind
     * twice, and onStop unbinds even if onServiceConnected never ran.
     */
    private boolean bindRequested = false;
    private AudioCacheService cacheService;

    /**
     * Index handed to TrackLabels when a share text would otherwise be empty. This class only ever
     * reads it, so it stays -1.
     */
    int currentTrackIndex = -1;

    /**
     * onStart sets this to true right after bindService, before the connection arrives, so it
     * records that a bind was made. onStop uses it to decide whether to unbind.
     */
    private boolean cacheBound;
    private CacheSyncTask cacheSyncTask;
    private Playlist playlist;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView trackTitleView;

    private TextView currentTimeView;
    private TextView totalTimeView;
    private PendingTask adLoader;
    /**
     * Starting value for both tint colors until applyThemeColors replaces them. Primary tints the
     * active controls and labels; secondary tints the idle shuffle and repeat icons.
     */
    private int primaryColor = -0x20000001;
    private int secondaryColor = -0x20000001;
    /**
     * One Toast is reused for every showToast call, so a new message replaces the one on screen
     * instead of queuing behind it.
     */
    private Toast toast = null;
    private final Handler handler = new Handler();
    private int lastRotation = -1;
    /**
     * These flags decide which context menu entries are added and whether onContextItemSelected
     * acts on a picked entry. All four start true.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    private boolean shareMenuEnabled = true;
    /**
     * Decides which way the next blink tick flips the current time label.
     */
    private boolean blinkVisible = false;
    /**
     * Last text given to setTrackTitle, kept even while the view reference is null. It is compared
     * with the no-track string to decide whether a title may be overwritten, and it is saved in
     * the instance state.
     */
    private String trackTitleText;
    private int accentColor;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * The sound type and track index waiting on a permission answer. A value of -1 in either means
     * nothing is pending. Both are set before any prompt and reset to -1 once the prompt resolves
     * or is refused.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    private PlayerType playbackMode = PlayerType.STREAM;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * True when the track arrays need expanding by the manager service. It decides between loading
     * and building in onCreate, saving in onStop, reloading in onRestart, and, through
     * needRefreshAction, whether the refresh menu item exists.
     */
    private boolean playlistExpandable;
    private boolean needRefreshAction;
    private MenuItem refreshMenuItem;
    /**
     * True when a refresh spinner was asked for before the menu item existed. onCreateOptionsMenu
     * replays the request once the item is there.
     */
    private boolean refreshProgressActive;
    /**
     * Track index from the launch intent's "AutoPlayTrack" extra. It is used once, by
     * refreshPlaylistView or onServiceConnected, whichever first has both a playlist and the
     * service, and then reset to -1.
     */
    private int autoPlayTrackIndex = -1;
    private boolean autoPlayOnStart;
    /**
     * Background track-info task, kept so that cancelling the spinner or destroying the activity
     * can stop it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Item whose info is being fetched. It is saved in the instance state, so a recreated activity
     * shows the spinner again and onPrepareDialog restarts the fetch.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Texts for the sections of the track info dialog. fillTrackInfo writes them, onPrepareDialog
     * draws them, and onSaveInstanceState keeps them across recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    private View trackInfoView;
    /**
     * Vertical scroll offset of the info dialog's scroll view. It is captured on save and applied
     * after layout in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * isNewHtml compares a stream uri against this value. It is saved and restored under the
     * "LastBad7Html" key.
     */
    volatile String lastBadHtml;
    /**
     * True while the info dialog should be shown. The OK button and cancel both clear it.
     */
    boolean showingTrackInfo;
    /**
     * Set by onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * On connection this takes the service, refreshes the controls and restarts the blink if this
     * playlist is paused. It then reconciles playlists: an empty service receives this one, a
     * matching service list is adopted by the activity so both hold one object, and an unrelated
     * non-empty list is left alone.
     */
    private final ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder keeps the service in serviceRef, and get() may return null, which the
            // checks below allow for.
            ServiceBinder binder = (ServiceBinder) service;
            playerService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            refreshPlaybackControls();
            // Receivers are unregistered while the activity is stopped, so a pause that happened
            // meanwhile is only noticed here, through getState.
            if (playerService != null && isCurrentPlaylistPlaying()
                    && playerService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }
            if (playlist != null && playerService != null) {
                Playlist servicePlaylist = playerService.getPlaylist();
                if (servicePlaylist == null
                        || servicePlaylist.size() == 0) {
                    playerService.setPlaylist(playlist);
                    // Each hand-over resets the retry count and turns off auto-resume.
                    playerService.retryCount = 0;
                    playerService.setAutoResume(false);
                } else if (playlist.matches(servicePlaylist)) {
                    // Taking the service's instance keeps the current index and player state that
                    // the service tracks. The adapter is pointed at the same object so its rows
                    // agree.
                    playlist = servicePlaylist;
                    playerService.retryCount = 0;
                    playerService.setAutoResume(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
                            .getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // Launch autoplay runs here only if refreshPlaylistView has not consumed it. Both
                // paths reset the fields, so it happens once. As there, the track starts only when
                // the service is stopped, or paused on a different playlist.
                if (autoPlayTrackIndex >= 0) {
                    if (playerService.isStopped()
                            || playerService.isPaused() && !playlist.matches(playerService.getPlaylist())) {
                        playTrack(autoPlayTrackIndex);
                    }
                    autoPlayTrackIndex = -1;
                    autoPlayOnStart = false;
                } else if (autoPlayOnStart) {
                    playTrack(0);
                    autoPlayOnStart = false;
                }
            }
            // The icons follow the saved modes, falling back to the playlist or the service only
            // when preferences are unavailable.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the bound flag drops; playerService keeps its last reference.
            serviceBound = false;
        }
    };

    /**
     * On connection this points the cache at the default file and merges the old file into it. It
     * then starts a CacheSyncTask that brings cache states in line with the playlist and the
     * player. The sync runs after the merge, so it sees the merged entries.
     */
    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            cacheService.setCurrentFile(DEFAULT_CACHE_FILENAME);
            cacheService.mergeAndDelete("Audio602961_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            // The task reads the activity's fields directly, so the outer instance must be set
            // before execute.
            cacheSyncTask.activity = Audio602961.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            // adLoader is also dropped along with the bound flag.
            adLoader = null;
        }
    };

    // Toggles the current time text so that it blinks while playback is paused
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                // The label is shown when the flag is set and hidden otherwise, then the flag
                // flips, so ticks alternate. stopBlinking stops the timer and forces the label
                // visible.
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the service position once a second. It reposts itself only while the service reports
     * playing, so a pause or stop ends the chain, and refreshPlaybackControls starts a new one.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (playerService == null) {
                return;
            }
            if (seekBar == null) {
                return;
            }
            int pos = playerService.getCurrentPosition();
            // A position of -1 means the service has none; the label then shows 0:00.
            if (pos != -1) {
                seekBar.setProgress(pos);
                setCurrentTimeText(TimeFormatter.format(pos));
            } else {
                seekBar.setProgress(pos);
                setCurrentTimeText("0:00");
            }
            if (playerService.isPlaying()) {
                seekBar.postDelayed(this, 1000);
            }
        }
    };

    /**
     * Expands the refresh item's action view as a progress indicator. If the menu has not been
     * built yet, the flag stays true so onCreateOptionsMenu can replay the request.
     */
    private void updateRefreshIndicator() {
        refreshProgressActive = true;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            refreshProgressActive = false;
        }
    }

    /**
     * Collapses the spinner if the item exists and always clears the pending flag, so a later menu
     * build does not restart it.
     */
    private void stopRefreshIndicator() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshProgressActive = false;
    }

    /**
     * Looks the seek bar up again each time, because onStop sets the reference to null. If the
     * service holds this playlist, it copies duration, position and title, starts the poller and
     * attaches the seek listener. Otherwise it resets every control to the idle state and stops
     * the blink.
     */
    private void refreshPlaybackControls() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (playerService != null && isCurrentPlaylistPlaying()) {
                seekBar.setEnabled(true);
                if (playerService.hasTrack()) {
                    seekBar.setMax(playerService.getDuration());
                    // The title is taken from the service only when the view has not been found
                    // yet, nothing is stored, or the no-track placeholder is showing. A stored
                    // title from saved state therefore stays.
                    if (trackTitleView == null || trackTitleText == null
                            || trackTitleText.equals(getString(R.string.no_track))) {
                        setTrackTitle(playerService.getNowPlayingText());
                    }
                    int pos = playerService.getCurrentPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    // Example: a duration of 125000 ms is formatted by TimeFormatter for the total
                    // label; -1 shows 0:00.
                    int total = playerService.getDuration();
                    if (total != -1) {
                        setTotalTimeText(TimeFormatter.format(total));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    if (playerService.isPlaying()) {
                        // The one-second poll is started only while the service reports playing.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // Only drags by the user seek, and only when this playlist is the one loaded in
                // the service. The label still follows the drag, so it shows the target time even
                // without a seek.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && playerService != null) {
                            if (isCurrentPlaylistPlaying()) {
                                playerService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar arg0) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar arg0) {
                    }
                });
                // Passes the service's playing flag; updatePlayPauseButtons checks the playlist
                // match again itself.
                updatePlayPauseButtons(playerService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                this.stopBlinking();
                // The rows are redrawn so they reflect the idle state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Hands the playlist object to the manager through its static holder, then starts a SAVE for
     * the default file. The holder must be set before startService, because the intent carries
     * only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent(
                "net.mivorio.dev528355.app520497.Audio602961.PlaylistManager.action.SAVE", null,
                this, Audio602961_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.FILENAME",
                DEFAULT_PLAYLIST_FILENAME);
        Audio602961_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void stopBlinking() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Builds the share text for one item: the title, then artist, album and year in parentheses,
     * skipping empty parts, then the uri for cacheable items. Example: title "Song", artist "A",
     * no album, year "1999" gives "Song (A, 1999)". An item without a title falls back to its uri,
     * and the result is placed in the listening_to string.
     */
    private String buildTrackDescription(AudioItem trackItem) {
        String desc = "";
        if (trackItem != null) {
            String title = trackItem.title;
            if (title != null && title.length() > 0) {
                desc = title;
                String artist = trackItem.artist;
                String album = trackItem.album;
                String year = trackItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The comma separators depend on which parts exist. With album and year only, the
                // result reads "(Album, 1999)"; with the year alone, "(1999)".
                if (hasArtist || hasAlbum || hasYear) {
                    desc += " (";
                    if (hasArtist) {
                        desc += artist;
                        if (hasAlbum) {
                            desc += ", " + album;
                        }
                        if (hasYear) {
                            desc += ", " + year;
                        }
                    } else if (hasAlbum) {
                        desc += album;
                        if (hasYear) {
                            desc += ", " + year;
                        }
                    } else if (hasYear) {
                        desc += year;
                    }
                    desc += ")";
                }
                // Cacheable items also get their uri appended after a space.
                if (trackItem.isCacheable()) {
                    if (desc.length() > 0) {
                        desc += " ";
                    }
                    desc += trackItem.uri;
                }
            } else if (trackItem.uri != null && trackItem.uri.length() > 0) {
                desc = trackItem.uri;
            }
        }
        return getString(R.string.listening_to, desc);
    }

    /**
     * Asks the manager to load the stored playlist. maxAge, in milliseconds, goes through
     * unchanged; onCreate and onRestart pass 0 or one day, 24*60*60*1000 = 86,400,000 ms. The
     * answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent(
                "net.mivorio.dev528355.app520497.Audio602961.PlaylistManager.action.LOAD", null,
                this, Audio602961_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.FILENAME",
                DEFAULT_PLAYLIST_FILENAME);
        intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAge);
        startService(intent);
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener onOk,
                                   DialogInterface.OnCancelListener onCancel) {
        // Both buttons share onOk, which tells them apart by its which argument. Dismissing the
        // dialog without a button calls onCancel instead.
        new AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, onOk)
                .setNegativeButton(android.R.string.cancel, onOk)
                .setOnCancelListener(onCancel)
                .create().show();
    }

    /**
     * Fills the dialog fields from an item and an optional stream result. A non-empty result
     * appends the stream's song title after a blank line and builds a status block of online
     * state, listeners, peak, maximum and bitrate, one per line. Otherwise only the item title is
     * used and the status block is empty, which hides that section. Artist, album and year are
     * always cleared here.
     */
    private void fillTrackInfo(AudioItem item, LoadResult result) {
        String shoutcast;
        if (result != null && result != LoadResult.empty()) {
            String nl = System.getProperty("line.separator");
            trackInfoTitle = result.getSongTitle().length() > 0 ? item.title
                    + nl + nl + result.getSongTitle() : item.title;
            shoutcast = getString(result.online != 0 ? R.string.metadata_status_online
                    : R.string.metadata_status_offline)
                    + nl
                    + getString(R.string.metadata_current_listeners,
                    result.currentListeners, result.uniqueListeners)
                    + nl
                    + getString(R.string.metadata_peak_listeners,
                    result.peakListeners)
                    + nl
                    + getString(R.string.metadata_max_listeners,
                    result.maxListeners)
                    + nl
                    + getString(R.string.metadata_bitrate,
                    result.bitrate);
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

    /**
     * Result listeners call this with a loaded result. Task fields are cleared at once; the dialog
     * work is posted to the handler, created with the activity, so it runs on that looper's
     * thread. The spinner is removed first, so the info dialog replaces it.
     */
    void showTrackInfo(final AudioItem item, final LoadResult result) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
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

    /**
     * SHUFFLE keeps the current drawable and tints it with the primary color. SEQUENTIAL and any
     * other value show the plain shuffle drawable tinted secondary.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            int color = secondaryColor;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    color = secondaryColor;
                    break;
                case SHUFFLE:
                    color = primaryColor;
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(secondaryColor,
                            PorterDuff.Mode.SRC_IN);
                    return;
            }
            indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to the activity's playlist and to the service's playlist. When both switch
     * to shuffle and already share an order, for example by being one object, the service list is
     * not shuffled a second time, so one reorder serves both. The mode is then shown, stored under
     * PLAYLIST_MODE and announced.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = playerService != null ? playerService
                .getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            // With no activity playlist, the service list is always reshuffled.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE
                    && (playlist != null ? !servicePlaylist
                    .hasSameOrder(playlist) : true))
                servicePlaylist.shuffle();
        }
        updateShuffleIcon(shuffleMode);
        SharedPreferences settings = getPlayerPrefs();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so a following getSavedShuffleMode already sees the
                // new value.
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OFF shows the plain drawable in the secondary color, ONE_TRACK the repeat-one drawable in
     * primary, and ALL_TRACKS the plain drawable in primary. The theme filter set for ALL_TRACKS
     * is replaced by the filter applied after the switch.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            int color = secondaryColor;
            switch (repeatMode) {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    color = secondaryColor;
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_one_black_24dp));
                    color = primaryColor;
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils
                            .resolveColor(this, R.attr.colorPrimary));
                    color = primaryColor;
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(secondaryColor,
                            PorterDuff.Mode.SRC_IN);
                    return;
            }
            indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The service gets the mode first, then the activity's playlist. The mode is persisted under
     * REPEAT_MODE, so getRepeatMode reads it back before consulting either.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (playerService != null) {
            playerService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences settings = getPlayerPrefs();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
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
     * Pause is shown only when playing is true and the service holds this playlist; otherwise Play
     * is shown. Both buttons are looked up lazily, because onStop does not keep them valid across
     * layouts.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean isCurrent = playing && isCurrentPlaylistPlaying();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isCurrent) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isCurrent) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True for a non-null uri that differs from lastBadHtml; a null uri gives false.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    // Removes the spinner shown while the track info is fetched.
    void dismissProgressDialog() {
        removeDialog(DIALOG_GETTING_TRACK_INFO);
    }

    // The screen shows no artwork; the track info it shows starts from the top.
    void setTrackInfoArtwork() {
        trackInfoScrollY = 0;
    }

    // Drops the track info dialog, so the next showDialog creates it and fills it anew.
    void refreshTrackInfo() {
        removeDialog(DIALOG_TRACK_INFO);
    }

    /**
     * The type and track are stored first, because the permission callback only receives the
     * request code; the type itself serves as that code. There are three outcomes: permission
     * already held runs setTrackAsSound now, a needed rationale shows a dialog before asking, and
     * otherwise the system prompt appears directly.
     */
    private void setRingtoneWithPermission(int type, int trackIndex) {
        pendingRequestCode = type;
        pendingTrackIndex = trackIndex;
        String permission = "android.permission.WRITE_EXTERNAL_STORAGE";
        if (ContextCompat.checkSelfPermission(
                this, permission) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    permission)) {
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case Dialog.BUTTON_POSITIVE:
                                        // pendingRequestCode still holds the type, so
                                        // onRequestPermissionsResult can map the answer back to
                                        // it.
                                        ActivityCompat.requestPermissions(
                                                Audio602961.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    case Dialog.BUTTON_NEGATIVE:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface arg0) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{permission}, type);
            }
        } else {
            // A type other than the three constants does nothing, but the pending values are still
            // cleared.
            switch (type) {
                case MENU_GROUP_RINGTONE:
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case MENU_GROUP_NOTIFICATION:
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case MENU_GROUP_ALARM:
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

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

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Sends the user to the system page for this package's write-settings grant. The result comes
     * back through onActivityResult with REQUEST_WRITE_SETTINGS, which replays
     * setRingtoneWithPermission with the stored pending values.
     */
    private void requestWriteSettingsPermission(int type, int trackIndex) {
        pendingRequestCode = type;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case Dialog.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:net.mivorio.dev528355.app520497"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                break;
                            case Dialog.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface arg0) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * -1 means the primary color comes from the toolbar theme's contrast color; any other value is
     * used as given. Secondary equals primary unless the toolbar theme attribute resolves, in
     * which case it is a blend of that theme's color and primary. Transport controls and labels
     * get primary, the shuffle and repeat icons secondary.
     */
    private void applyThemeColors(int actionBarColor) {
        if (actionBarColor == -1) {
            int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                primaryColor = ThemeUtils.getContrastColor(ThemeUtils
                        .obtainTheme(this, themeResId));
            }
        } else {
            primaryColor = actionBarColor;
        }
        secondaryColor = primaryColor;
        // The same toolbar theme attribute is resolved a second time here for the blend.
        int statusBarColor = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (statusBarColor != 0) {
            int statusBarSplashColor = ThemeUtils.obtainTheme(this, statusBarColor);
            int actionBarSplashColor = primaryColor;
            secondaryColor = ThemeUtils
                    .blendColor(statusBarSplashColor, actionBarSplashColor);
        }
        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(primaryColor);
        }
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(primaryColor);
        }
        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(primaryColor,
                    PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(primaryColor,
                    PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(secondaryColor,
                    PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(secondaryColor,
                    PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(primaryColor);
        }
    }

    /**
     * Checks in order: storage mounted, a playlist, a valid index, then the item. Live streams are
     * refused, and a ringtone is refused on a device without telephony. Otherwise the item, the
     * playlist folder and the RingtoneManager type go to SetRingtoneService, whose outcome arrives
     * as a broadcast to SetRingtoneReceiver.
     */
    private void setTrackAsSound(int trackIndex, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        String typeName = getSoundTypeName(type);
                        Toast.makeText(
                                this,
                                getString(R.string.unable_to_set_live_stream,
                                        typeName), Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony()
                            && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra(
                                "net.mivorio.dev528355.app520497.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra(
                                "net.mivorio.dev528355.app520497.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        intent.putExtra(
                                "net.mivorio.dev528355.app520497.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            String typeName = getSoundTypeName(type);
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            typeName), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The text is stored even when the view cannot be found, so later checks and saved state still
     * see it.
     */
    private void setTrackTitle(String text) {
        trackTitleText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Sets the playlist index, then reads the item from the adapter rather than the playlist, so
     * without an adapter nothing plays. The service receives the playlist and a play intent with
     * the index. If it is not bound, the same intent is used to bind, and onServiceConnected
     * refreshes the controls; otherwise they refresh now. Nothing happens while playerService is
     * null.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter == null ? null
                : adapter.getItem(trackIndex);
        if (item != null) {
            if (playerService != null) {
                playerService.setPlaylist(playlist);
                playerService.retryCount = 0;
                playerService.setAutoResume(false);
                Intent intent = new Intent(playerService.getPlayAction(), null,
                        this, playerService.getClass());
                intent.putExtra("net.mivorio.dev528355.app520497.extra.TRACK_INDEX", trackIndex);
                startService(intent);
                // Dropping the cached view makes refreshPlaybackControls take the title from the
                // service, because it replaces the title whenever that reference is null.
                trackTitleView = null;
                if (!serviceBound) {
                    bindRequested = true;
                    bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    refreshPlaybackControls();
                }
            }
        }
    }

    /**
     * Maps a RingtoneManager type to its label and throws for anything else. Callers pass only the
     * three constants.
     */
    private String getSoundTypeName(int type) {
        int resId;
        switch (type) {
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
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    /**
     * When the service holds a playlist different from the current one but matching the new one,
     * its current track is carried over. The service index is trusted if it still points at the
     * playing item; otherwise the item is looked up by equality, then by uri. Example: service
     * index 3, but the playing item sits at 5 in the new list, so the new list's index becomes 5.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (playerService != null && newPlaylist != null) {
            Playlist servicePlaylist = playerService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        // A service list unrelated to the new one is left in place here, and the
                        // new playlist is not handed over.
                        return;
                    }
                    int i = servicePlaylist.getCurrentIndex();
                    if (i == -1
                            || !AudioItem.areSame(servicePlaylist.getItem(i),
                            playerService.getCurrentItem())) {
                        AudioItem item = playerService.getCurrentItem();
                        if (item != null) {
                            i = newPlaylist.indexOf(item);
                            if (i == -1) {
                                i = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            i = -1;
                        }
                    }
                    // A result of -1 or an out-of-range index leaves the new playlist's own index
                    // unchanged.
                    if (newPlaylist.isValidIndex(i)) {
                        newPlaylist.setCurrentIndex(i);
                    }
                }
                // The player state is copied whenever the service has a playlist, including when
                // it equals the current one.
                newPlaylist.playerState = playerService.getState();
            }
            playerService.setPlaylist(newPlaylist);
            playerService.retryCount = 0;
        }
    }

    /**
     * Lower-casing the literal gives "audio_event".
     */
    private static String getEventPrefix() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Builds a seed playlist carrying the id, the modes and the class name, puts it in the
     * manager's static holder, then starts EXPAND with the ids of the four track arrays and asks
     * for a save afterwards. The spinner starts; a PLAYLIST_EXPANDED or ERROR_EXPANDING broadcast
     * stops it.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent(
                "net.mivorio.dev528355.app520497.Audio602961.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio602961_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = PLAYLIST_ASSET_PATH;
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.name = getClass().getName();
        Audio602961_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra(
                "net.mivorio.dev528355.app520497.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio602961_track_files);
        intent.putExtra(
                "net.mivorio.dev528355.app520497.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio602961_track_titles);
        intent.putExtra(
                "net.mivorio.dev528355.app520497.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio602961_track_descriptions);
        intent.putExtra(
                "net.mivorio.dev528355.app520497.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio602961_track_types);
        intent.putExtra(
                "net.mivorio.dev528355.app520497.PlaylistManager.extra.FILENAME",
                DEFAULT_PLAYLIST_FILENAME);
        intent.putExtra(
                "net.mivorio.dev528355.app520497.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        updateRefreshIndicator();
    }

    /**
     * Creates the adapter the first time and rebinds it afterwards, then restores the saved scroll
     * row. Autoplay is then used up: a track plays only when the service is stopped, or paused on
     * another playlist, so playback already under way on this list is not interrupted. Example:
     * the service is paused on this same playlist, so nothing plays, but the index is still reset.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this,
                    this, this, playlist,
                    R.layout.audio_list_row_audio602961));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
                    .getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        if (playlist != null && playerService != null) {
            if (autoPlayTrackIndex >= 0) {
                boolean correctService = playlist.matches(playerService.getPlaylist());
                if (playerService.isStopped()
                        || playerService.isPaused() && !correctService) {
                    playTrack(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
                autoPlayOnStart = false;
            } else if (autoPlayOnStart) {
                boolean correctService = playlist
                        .matches(playerService.getPlaylist());
                if (playerService.isStopped()
                        || playerService.isPaused() && !correctService) {
                    playTrack(0);
                }
                autoPlayOnStart = false;
            }
        }
    }

    private SharedPreferences getPlayerPrefs() {
        return getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    }

    /**
     * The saved mode wins. Because the preference read defaults to OFF, the playlist and service
     * fallbacks apply only when preferences are unavailable.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = getSavedRepeatMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (playerService != null) {
                mode = playerService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = getSavedShuffleMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (playerService != null) {
                mode = playerService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    private Playlist.RepeatMode getSavedRepeatMode() {
        SharedPreferences settings = getPlayerPrefs();
        // Playlist.RepeatMode.valueOf throws for a stored name that is not a constant.
        return settings != null ? Playlist.RepeatMode.valueOf(
                settings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
    }

    private Playlist.ShuffleMode getSavedShuffleMode() {
        SharedPreferences settings = getPlayerPrefs();
        return settings != null ? Playlist.ShuffleMode.valueOf(
                settings.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
    }

    /**
     * Reads the row index from the activity's private getPreferences store, not PREFS_NAME, and
     * scrolls to it; 0 when nothing is stored.
     */
    private void restoreListPosition() {
        SharedPreferences settings = getPreferences(0);
        if (settings != null) {
            int listIndex = settings.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row, with -1 (no such row) saved as 0, along with the
     * playlist's player state and current index.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences settings = getPreferences(0);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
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

    /**
     * Answers only whether the service holds a playlist matching this one, not whether anything is
     * playing. Most controls and the receiver use it as a gate.
     */
    private boolean isCurrentPlaylistPlaying() {
        return playerService != null && playlist != null
                && playlist.matches(playerService.getPlaylist());
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * A primary color of -1 leaves the controls background unchanged. The secondary value goes to
     * applyThemeColors, where -1 means the color is taken from the theme.
     */
    @Override
    protected final void applyColors(int primaryColor, int secondaryColor) {
        if (primaryColor != -1) {
            accentColor = primaryColor;
            LinearLayout ll = (LinearLayout) findViewById(R.id.music_controls);
            if (ll != null) {
                ll.setBackgroundColor(accentColor);
            }
        }
        applyThemeColors(secondaryColor);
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
     * A negative index is ignored; otherwise the track plays and a Play event is logged.
     */
    @Override
    public final void onItemClick(int trackIndex) {
        if (trackIndex < 0) {
            return;
        }
        playTrack(trackIndex);
        getEventPrefix();
        getString(R.string.Audio602961_activity_title);
        Analytics.logEvent("Audio", "Play", "Audio602961");
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio602961_activity_title);
    }

    @Override
    protected final boolean shouldShowAds() {
        return consentChecker.isAllowed(this, "none");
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
     * Only the write-settings request is handled here. On a grant with both pending values set,
     * the request is replayed and goes on to the storage permission step; on refusal the pending
     * values are cleared. The superclass is called either way.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_WRITE_SETTINGS:
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                        setRingtoneWithPermission(pendingRequestCode, pendingTrackIndex);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Before API 23 no runtime grant exists for writing settings, so the answer is true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * Returns true when no TelephonyManager is available; otherwise true for any phone type but
     * NONE.
     */
    private boolean hasTelephony() {
        boolean result = true;
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (tm != null) {
            result = tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
        return result;
    }

    /**
     * Play hands the playlist to the service and starts at the playlist's current index, or 0
     * without a playlist. Prev and next go to the service when it holds this playlist; otherwise
     * they move the selection locally and redraw the list. Shuffle toggles, and repeat cycles OFF,
     * ONE_TRACK, ALL_TRACKS, then OFF again.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (playerService != null) {
                    playerService.setPlaylist(playlist);
                    playerService.retryCount = 0;
                    Intent intent = new Intent(playerService.getPlayAction(), null, this, playerService.getClass());
                    intent.putExtra("net.mivorio.dev528355.app520497.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("net.mivorio.dev528355.app520497.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventPrefix();
                    getString(R.string.Audio602961_activity_title);
                    Analytics.logEvent("Audio", "Play", "Audio602961");
                }
            } else if (id == R.id.pause) {
                if (playerService != null) {
                    Intent intent = new Intent(playerService.getPauseAction(), null, this, playerService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (playerService != null) {
                    Intent intent = new Intent(playerService.getStopAction(), null, this, playerService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                if (isCurrentPlaylistPlaying()) {
                    Intent intent = new Intent(playerService.getPreviousAction(), null, this, playerService.getClass());
                    startService(intent);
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
                if (isCurrentPlaylistPlaying()) {
                    Intent intent = new Intent(playerService.getNextAction(), null, this, playerService.getClass());
                    startService(intent);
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
                // Any mode other than SEQUENTIAL counts as on, so a tap switches it off.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode mode = getRepeatMode();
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
    }

    /**
     * The header shows the item's title, and the info entry appears only for a non-null item.
     * Ringtone also needs telephony. Each entry's item id is the track index, which
     * onContextItemSelected reads back.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int trackIndex) {
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            AudioItem trackItem = playlist.getItem(trackIndex);
            if (trackItem != null) {
                menu.setHeaderTitle(trackItem.title);
                menu.add(MENU_GROUP_TRACK_INFO, trackIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed && hasTelephony()) {
                menu.add(MENU_GROUP_RINGTONE, trackIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(MENU_GROUP_NOTIFICATION, trackIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(MENU_GROUP_ALARM, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(MENU_GROUP_SHARE, trackIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * An item id of -1 goes straight to the superclass. For sound entries the write-settings grant
     * is checked first, on API 23 and later, then the storage permission inside
     * setRingtoneWithPermission. Every group handled here returns true, even when nothing ends up
     * happening.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = false;
        Intent intent = null;
        int itemId = item.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            case MENU_GROUP_RINGTONE:
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(MENU_GROUP_RINGTONE, itemId);
                    } else {
                        requestWriteSettingsPermission(MENU_GROUP_RINGTONE, itemId);
                    }
                }
                break;
            case MENU_GROUP_NOTIFICATION:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(MENU_GROUP_NOTIFICATION, itemId);
                    } else {
                        requestWriteSettingsPermission(MENU_GROUP_NOTIFICATION, itemId);
                    }
                }
                break;
            case MENU_GROUP_ALARM:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(MENU_GROUP_ALARM, itemId);
                    } else {
                        requestWriteSettingsPermission(MENU_GROUP_ALARM, itemId);
                    }
                }
                break;
            case MENU_GROUP_SHARE:
                if (shareAllowed) {
                    int resId = -1;
                    if (playlist == null) {
                        resId = R.string.error_no_playlist;
                    } else {
                        AudioItem item2 = playlist.getItem(itemId);
                        if (item2 == null) {
                            resId = R.string.error_could_not_get_selected_item;
                        } else {
                            String title = buildTrackDescription(item2);
                            if (title.length() == 0) {
                                // Fallback text from TrackLabels for an empty description.
                                title = getString(R.string.listening_to, TrackLabels.getLabel(
                                        this, currentTrackIndex));
                            }
                            intent = new Intent(android.content.Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(android.content.Intent.EXTRA_TEXT, title);
                        }
                    }
                    if (resId != -1) {
                        Toast.makeText(this, resId, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            case MENU_GROUP_TRACK_INFO:
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(itemId);
                    if (trackItem != null) {
                        // The item is stored and the spinner shown. onPrepareDialog for the
                        // spinner starts the fetch, so a spinner restored after recreation
                        // restarts it too.
                        pendingTrackInfoItem = trackItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            // Builds a play intent for AudioService with the index, playlist id, manager prefix
            // and title, plus a nested PendingIntent that reloads the stored playlist. This is
            // wrapped in a PendingIntent that the cache side fires once the download finishes. Two
            // RequestCodes.next() values keep the PendingIntents distinct, since matching intents
            // with equal request codes would share one.
            case MENU_GROUP_DOWNLOAD_AND_PLAY:
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(itemId);
                    if (trackItem != null && trackItem.isCacheable() && !trackItem.type.isLiveStream()) {
                        int requestCode = RequestCodes.next();
                        Playlist playlist = this.playlist;
                        String trackTitle = trackItem.title;
                        Intent playIntent = new Intent("net.mivorio.dev528355.app520497.audio.action.PLAY", null,
                                this, AudioService.class);
                        playIntent.putExtra("net.mivorio.dev528355.app520497.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("net.mivorio.dev528355.app520497.extra.PLAYER_TYPE", 0);
                        if (playlist != null) {
                            playIntent.putExtra("net.mivorio.dev528355.app520497.extra.PLAYLIST_ID", playlist.id);
                        }
                        playIntent.putExtra("net.mivorio.dev528355.app520497.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio602961_PlaylistManager.getActionPrefix());
                        if (trackTitle != null && !trackTitle.isEmpty()) {
                            playIntent.putExtra("net.mivorio.dev528355.app520497.extra.TITLE",
                                    trackTitle);
                        }
                        Intent loadIntent = Audio602961_PlaylistManager
                                .createLoadIntent(this,
                                        DEFAULT_PLAYLIST_FILENAME);
                        playIntent
                                .putExtra(
                                        "net.mivorio.dev528355.app520497.extra.PLAYLIST_LOAD_INTENT",
                                        PendingIntent.getService(this,
                                                RequestCodes.next(),
                                                loadIntent, 0));
                        PendingIntent pendingIntent = PendingIntent
                                .getService(this, requestCode,
                                        playIntent, 0);
                        if (pendingIntent != null) {
                            // When bound, the cache service is called directly; otherwise a
                            // DOWNLOAD intent carries the uri and autoplay extras to a fresh start
                            // of the service.
                            if (cacheService != null) {
                                cacheService.download(trackItem.uri, false,
                                        true, pendingIntent);
                            } else {
                                intent = new Intent("net.mivorio.dev528355.app520497.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("net.mivorio.dev528355.app520497.extra.FROM_URI", trackItem.uri);
                                intent.putExtra("net.mivorio.dev528355.app520497.extra.AUTOPLAY", true);
                                intent.putExtra("net.mivorio.dev528355.app520497.extra.AUTOPLAY_INTENT",
                                        pendingIntent);
                                startService(intent);
                            }
                            getEventPrefix();
                            getString(R.string.Audio602961_activity_title);
                            Analytics.logEvent("Audio", "Play", "Audio602961");
                        } else {
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Same download path without autoplay: started through an intent when unbound, called
            // directly when bound.
            case MENU_GROUP_DOWNLOAD:
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(itemId);
                    if (trackItem != null && trackItem.isCacheable() && !trackItem.type.isLiveStream()) {
                        if (cacheService == null) {
                            intent = new Intent("net.mivorio.dev528355.app520497.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("net.mivorio.dev528355.app520497.extra.FROM_URI", trackItem.uri);
                            intent.putExtra("net.mivorio.dev528355.app520497.extra.AUTOPLAY", false);
                            startService(intent);
                        } else {
                            cacheService.startDownload(trackItem.uri);
                        }
                    }
                }
                break;
            // Cancelling needs the bound cache service; nothing is done through an intent.
            case MENU_GROUP_CANCEL_DOWNLOAD:
                if (playlist != null && cacheService != null) {
                    AudioItem trackItem = playlist.getItem(itemId);
                    if (trackItem != null) {
                        cacheService.cancelDownload(trackItem.uri);
                    }
                }
                break;
            case MENU_GROUP_PLAY:
            case MENU_GROUP_PLAY_SELECTED:
                playTrack(itemId);
                getEventPrefix();
                getString(R.string.Audio602961_activity_title);
                Analytics.logEvent("Audio", "Play", "Audio602961");
                break;
            // Pause, stop and rewind act on the service only when the chosen row is the current
            // track of this playlist and the service holds it.
            case MENU_GROUP_PAUSE:
                if (playerService != null && playlist != null) {
                    final boolean servicePlaying = playlist
                            .matches(playerService.getPlaylist());
                    if (servicePlaying && playlist.isCurrentIndex(itemId)) {
                        playerService.retryCount = 0;
                        playerService.setAutoResume(false);
                        intent = new Intent(playerService.getPauseAction(), null,
                                this, playerService.getClass());
                        startService(intent);
                    }
                }
                break;
            case MENU_GROUP_STOP:
                if (playerService != null && playlist != null) {
                    boolean servicePlaying = playlist
                            .matches(playerService.getPlaylist());
                    if (servicePlaying && playlist.isCurrentIndex(itemId)) {
                        playerService.retryCount = 0;
                        playerService.setAutoResume(false);
                        intent = new Intent(playerService.getStopAction(), null,
                                this, playerService.getClass());
                        startService(intent);
                    }
                }
                break;
            // For the current track, this seeks to the start and resets the stored cache position
            // to 0. Any other row only resets the stored position, and only when the cache is
            // bound. The list is redrawn when either happened.
            case MENU_GROUP_REWIND:
                if (playerService != null && playlist != null) {
                    boolean servicePlaying = playlist
                            .matches(playerService.getPlaylist());
                    if (servicePlaying && playlist.isCurrentIndex(itemId)) {
                        playerService.retryCount = 0;
                        playerService.setAutoResume(false);
                        playerService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setPosition(playlist.getUri(itemId), 0);
                        }
                        handled = true;
                    } else {
                        if (cacheService != null) {
                            cacheService.setPosition(playlist.getUri(itemId), 0);
                            handled = true;
                        }
                    }
                    if (handled) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Deletes the cached copy, directly when bound, otherwise through a DELETE intent.
            case MENU_GROUP_DELETE_DOWNLOAD:
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(itemId);
                    if (trackItem != null) {
                        if (cacheService == null) {
                            intent = new Intent("net.mivorio.dev528355.app520497.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("net.mivorio.dev528355.app520497.extra.FROM_URI", trackItem.uri);
                            startService(intent);
                        } else {
                            cacheService.deleteCached(trackItem.uri);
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
     * Inflates the control stub, wires the button listeners, sets up the list and restores dialog,
     * title and menu state. The autoplay extra is read only on a fresh start. Then one of three
     * paths runs: a busy manager means adopting its current playlist; an expandable list is
     * loaded; otherwise the list is built from resources on the spot.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        boolean showingTrackInfoPreviously = false;
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setActivityTitle(R.string.Audio602961_activity_title);
        ViewStub controls = (ViewStub) findViewById(R.id.music_controls);
        if (controls != null) {
            controls.setLayoutResource(R.layout.music_controls);
            // NO_ID leaves the inflated root with the id from its own layout.
            controls.setInflatedId(View.NO_ID);
            View v = controls.inflate();
            if (v == null) {
                controls.setVisibility(View.GONE);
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
        ImageButton rewind = (ImageButton) findViewById(R.id.prev);
        if (rewind != null) {
            rewind.setOnClickListener(this);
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
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (savedInstanceState != null) {
            showingTrackInfoPreviously = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = showingTrackInfoPreviously;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem) savedInstanceState
                    .getParcelable("GettingTrackInfo");
            // A pending info fetch counts as showing track info, which sets the load age to 0
            // below.
            if (pendingTrackInfoItem != null) {
                showingTrackInfoPreviously = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState
                    .getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState
                    .getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState
                    .getInt("TrackInfoScrollY", 0);
            trackTitleText = savedInstanceState.getString("StatusText");
            if (trackTitleText != null) {
                setTrackTitle(trackTitleText);
            }
            refreshProgressActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        // Skipped on recreation, so a rotation does not replay autoplay.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayOnStart = false;
        // Starting a load or build while the manager is still working would race it, so that case
        // only adopts what it holds.
        if (!Audio602961_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio602961_track_types, R.array.Audio602961_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // 0 when a track info dialog is or was showing, otherwise one day, 86,400,000 ms.
                loadPlaylist(showingTrackInfo || showingTrackInfoPreviously ? 0 : 24 * 60 * 60 * 1000);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = PLAYLIST_ASSET_PATH;
                expander = expander.fromResources(this,
                        R.array.Audio602961_track_files,
                        R.array.Audio602961_track_titles,
                        R.array.Audio602961_track_descriptions,
                        R.array.Audio602961_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.name = this.getClass().getName();
                playlist = expander.build();
                refreshPlaylistView();
            }
        } else {
            // On recreation the restored flags are kept; a fresh start recomputes them.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio602961_track_types, R.array.Audio602961_track_files);
                needRefreshAction = playlistExpandable;
            }
            playlist = Audio602961_PlaylistManager.getCurrentPlaylist();
            if (playlist != null) {
                refreshPlaylistView();
            }
            if (Audio602961_PlaylistManager.isExpanding(this)) {
                updateRefreshIndicator();
            }
        }
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, layout);
        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // -1 takes the primary color from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * The spinner's cancel stops the info task and clears it. The info dialog's view is kept in
     * trackInfoView so onPrepareDialog can fill it and onSaveInstanceState can read its scroll.
     * Both OK and cancel clear showingTrackInfo.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        final int dialogLayout;
        switch (id) {
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            case DIALOG_TRACK_INFO:
                dialogLayout = R.layout.audio_track_info;
                trackInfoView = LayoutInflater.from(this).inflate(dialogLayout, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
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

    /**
     * Share is forced into the action bar with its icon, or removed. The refresh item exists only
     * when needRefreshAction is set, and it is kept so the spinner can expand it; a spinner
     * requested earlier is replayed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu optionsMenu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, optionsMenu);
        if (shareMenuEnabled) {
            MenuItem shareItem = optionsMenu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            optionsMenu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = optionsMenu.findItem(R.id.refresh);
            if (refreshProgressActive) {
                updateRefreshIndicator();
            }
        } else {
            refreshMenuItem = null;
            optionsMenu.removeItem(R.id.refresh);
        }
        return super.createOptionsMenu(menuInflater, optionsMenu);
    }

    /**
     * Cancels the info task and stops the blink timer before the superclass tears the activity
     * down.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        playerService = null;
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
        super.onDestroy();
    }

    /**
     * Share builds its text from the service's now-playing text plus the uri of a cacheable item.
     * Without a service track it uses the playlist's current item, and with nothing at all a
     * TrackLabels fallback.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.share: {
                String description = "";
                if (playerService != null && playerService.hasTrack()) {
                    String currentText = playerService.getNowPlayingText();
                    if (currentText != null && currentText.length() > 0
                            && !currentText.equals(getString(R.string.no_track))) {
                        description = getString(R.string.listening_to, currentText);
                    }
                    AudioItem currentTrack = playerService.getCurrentItem();
                    if (currentTrack != null && currentTrack.isCacheable()) {
                        if (description.length() > 0) {
                            description += " ";
                        }
                        description += currentTrack.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    description = buildTrackDescription(playlist
                            .getCurrentItem());
                }
                if (description.length() == 0) {
                    description = getString(R.string.listening_to, TrackLabels.getLabel(this, currentTrackIndex));
                }
                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, description);
                startActivity(intent);
                handled = true;
                break;
            }
            // The shuffle items leave handled false, so the superclass also receives them.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            // Repeat choices apply only with a playlist; otherwise the superclass gets the item.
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
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // The position is saved before expanding, so when the expanded list arrives
            // refreshPlaylistView scrolls back to the same row.
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                getEventPrefix();
                getString(R.string.Audio602961_activity_title);
                Analytics.logEvent("Audio", "Refresh", "Audio602961");
                handled = true;
                break;
            case R.id.stop: {
                if (playerService != null) {
                    Intent intent = new Intent(playerService.getStopAction(), null, this, playerService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            }
        }
        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    /**
     * Saves the scroll row and the playlist state each time the screen leaves the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        retainingInstance = false;
    }

    /**
     * For the info dialog, each section is shown only when its text is non-empty, and the
     * description scroll is restored after layout. For the spinner, the fetch starts: a live
     * stream with a new uri uses StreamInfoTask and otherwise gets an empty result; assets use
     * AssetInfoTask and other uris RemoteInfoTask. With no pending item, the spinner is removed on
     * the handler.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    String titleText = trackInfoTitle != null
                            && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title);

                    titleView.setText(titleText);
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
                TextView shoutcastView = (TextView) trackInfoView
                        .findViewById(R.id.shoutcast_text);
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
                if (trackInfoDescription != null
                        && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionView != null) {
                        descriptionView.setText(trackInfoDescription);
                        descriptionView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posting delays the scroll until after layout, when the content
                            // height is known.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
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
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            final AudioItem item = pendingTrackInfoItem;
            if (item != null) {
                // A live stream whose uri equals lastBadHtml skips the network and shows the info
                // dialog with an empty result.
                if (item.type.isLiveStream()) {
                    if (isNewHtml(item.uri)) {
                        pendingTrackInfoItem = item;
                        StreamInfoTask listener = new StreamInfoTask(new Audio602961_TrackInfoResultListener(this, item));
                        trackInfoTask = listener;
                        listener.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, LoadResult.empty());
                    }
                } else {
                    pendingTrackInfoItem = item;
                    // The listener posts to the handler, so the dialog work runs on the handler's
                    // thread wherever the listener is called from. It fills artist, album and
                    // year, which stream results leave empty.
                    // Assets are opened relative to the playlist folder when one is set: item "a"
                    // in folder "f" opens "f/a".
                    if (item.isAsset()) {
                        AssetInfoTask spawnTask = new AssetInfoTask(new Audio602961_TrackInfoLoadedListener(this, item));
                        trackInfoTask = spawnTask;
                        try {
                            String path = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                path = folder + "/" + path;
                            }
                            // openFd throws for an asset stored compressed, which lands in the
                            // catch below.
                            AssetFileDescriptor descriptor = getAssets().openFd(path);
                            spawnTask.execute(new AssetFileDescriptor[]{descriptor});
                        } catch (IOException ioe) {
                            // A failed open still shows the dialog, with just the item's title and
                            // description.
                            ioe.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        fillTrackInfo(item, LoadResult.empty());
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(DIALOG_TRACK_INFO);
                                    }
                                });
                            }
                        }
                    } else {
                        RemoteInfoTask remoteTask = new RemoteInfoTask(new Audio602961_TrackInfoLoadedListener(this, item));
                        trackInfoTask = remoteTask;
                        remoteTask.execute(new String[]{item.uri});
                    }
                }
            } else if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                });
            }
        }
    }

    /**
     * Checks the radio items that match the current modes; an unknown repeat mode falls back to
     * the off item.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu childMenu = shuffleItem.getSubMenu();
            if (childMenu != null) {
                MenuItem item = childMenu
                        .findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu childMenu = repeatItem.getSubMenu();
            if (childMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                }
                MenuItem item = childMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes here are menu group ids. A grant runs setTrackAsSound with the stored track
     * index. The pending values are cleared after every answer, including codes passed to the
     * superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case MENU_GROUP_RINGTONE:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case MENU_GROUP_NOTIFICATION:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case MENU_GROUP_ALARM:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Only expandable playlists act here. EXPANDED status triggers a fresh expand; SAVED reloads
     * with a one-day maximum age.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio602961_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 60 * 60 * 1000);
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

    /**
     * The scroll offset is read from the live view only while the info dialog is shown; otherwise
     * the last stored value is saved.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (pendingTrackInfoItem != null) {
            bundle.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        bundle.putString("LastBad7Html", lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", refreshProgressActive);
        bundle.putBoolean("NeedRefreshAction", needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", trackTitleText);
    }

    /**
     * Binds the player with a START intent unless a bind is already pending, and binds the cache.
     * Each receiver is registered only if not already present, so repeated starts do not register
     * twice; onStop releases them all. Controls are refreshed last.
     */
    @Override
    public void onStart() {
        super.onStart();
        playbackMode = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent serviceIntent = new Intent("net.mivorio.dev528355.app520497.audio.action.START",
                    null, this, AudioService.class);
            serviceIntent.putExtra("net.mivorio.dev528355.app520497.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
            // Set before the connection arrives, so onStop unbinds even if onServiceConnected
            // never ran.
            cacheBound = true;
        }
        if (playerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "net.mivorio.dev528355.app520497.broadcast.STATE_CHANGED");
            intentFilter.addAction("net.mivorio.dev528355.app520497.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("net.mivorio.dev528355.app520497.broadcast.POSITION_CHANGED");
            intentFilter.addAction("net.mivorio.dev528355.app520497.broadcast.TRACK_CHANGED");
            intentFilter.addAction("net.mivorio.dev528355.app520497.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playerReceiver = new AudioServiceReceiver();
            if (playerReceiver != null) {
                localBroadcastManager.registerReceiver(playerReceiver, intentFilter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "net.mivorio.dev528355.app520497.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("net.mivorio.dev528355.app520497.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "net.mivorio.dev528355.app520497.Audio602961.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("net.mivorio.dev528355.app520497.Audio602961.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("net.mivorio.dev528355.app520497.Audio602961.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("net.mivorio.dev528355.app520497.Audio602961.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("net.mivorio.dev528355.app520497.Audio602961.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }
        refreshPlaybackControls();
    }

    /**
     * Saves the playlist unless the manager is already saving or expanding, cancels the cache
     * sync, unbinds both services and unregisters the receivers. Views are dropped so the next
     * start finds them again.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable) {
            if (!Audio602961_PlaylistManager.isSavingOrExpanding(this)) {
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
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (playerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playerReceiver);
            playerReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;
        stopRefreshIndicator();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Ignores every broadcast unless the service holds this playlist. State changes set buttons,
     * blink and seek bar, then redraw the list; position changes move the bar; text changes update
     * the title, and errors show their message as the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean ownTrack = isCurrentPlaylistPlaying();
            if (!ownTrack) {
                return;
            } else if ("net.mivorio.dev528355.app520497.broadcast.STATE_CHANGED"
                    .equals(action)) {
                String state = intent
                        .getStringExtra("net.mivorio.dev528355.app520497.extra.STATE");
                intent.getIntExtra("net.mivorio.dev528355.app520497.extra.PLAYER_TYPE", 0);
                // valueOf throws if the state extra is null or not a constant.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Playing:
                        refreshPlaybackControls();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // On stop the title is blanked unless it already shows the no-track
                        // placeholder.
                        if (trackTitleText != null && !trackTitleText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Preparing:
                        if (playerService != null) {
                            setTrackTitle(playerService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("net.mivorio.dev528355.app520497.broadcast.POSITION_CHANGED"
                    .equals(action)) {
                if (seekBar != null) {
                    int pos = intent.getIntExtra("net.mivorio.dev528355.app520497.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setCurrentTimeText(TimeFormatter.format(pos));
                }
            } else if ("net.mivorio.dev528355.app520497.broadcast.NOW_PLAYING_TEXT_CHANGED"
                    .equals(action)) {
                // Empty text becomes the placeholder. While stopped, a non-empty text does not
                // replace a real title and blanks it instead. Example: the title shows "Song", the
                // service is stopped and sends "Song" again, so the title becomes "".
                String track = intent.getStringExtra("net.mivorio.dev528355.app520497.extra.NOW_PLAYING_TEXT");
                if (track == null || track.length() == 0) {
                    track = getString(R.string.no_track);
                } else {
                    if (playerService != null) {
                        if (playerService.getState() == AudioService.PlaybackState.Stopped) {
                            if (trackTitleText != null && !trackTitleText.equals(getString(R.string.no_track))) {
                                track = "";
                            }
                        }
                    }
                }
                setTrackTitle(track);
            } else if ("net.mivorio.dev528355.app520497.broadcast.TRACK_CHANGED"
                    .equals(action)) {

            } else if ("net.mivorio.dev528355.app520497.broadcast.ERROR".equals(action)) {
                final String message = intent.getStringExtra("net.mivorio.dev528355.app520497.extra.ERROR_MESSAGE");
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
            String intentAction = intent.getAction();
            if ("net.mivorio.dev528355.app520497.SetRingtoneService.RINGTONE_SET".equals(intentAction)) {
            } else if ("net.mivorio.dev528355.app520497.SetRingtoneService.ERROR".equals(intentAction)) {
            }
        }
    }

    /**
     * On load, this adopts the manager's playlist but keeps the modes from preferences, syncs the
     * service, redraws, saves, then refreshes controls and the blink. Expansion follows the same
     * path without the save, since the expand intent saves itself, and stops the spinner. A failed
     * load starts an expand.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("net.mivorio.dev528355.app520497.Audio602961.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Evaluated before the playlist is replaced: true when the service has no playlist
                // or holds one matching the old list; false without a service.
                boolean correctService = playerService == null ? false : playerService.getPlaylist() == null ? true : playerService.getPlaylist().matches(playlist);
                Playlist.RepeatMode restoredMode = getRepeatMode();
                Playlist.ShuffleMode restoredShuffle = getShuffleMode();
                Playlist loadedPlaylist = Audio602961_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = restoredMode;
                    playlist.shuffleMode = restoredShuffle;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    savePlaylist();
                    if (correctService) {
                        playerService.setPlaylist(playlist);
                        playerService.retryCount = 0;
                    }
                    refreshPlaybackControls();
                    if (playerService != null) {
                        if (isCurrentPlaylistPlaying()) {
                            if (playerService.getState() == AudioService.PlaybackState.Paused) {
                                if (blinkTimer != null) {
                                    blinkTimer.start();
                                }
                            }
                        }
                    }
                }
            } else if ("net.mivorio.dev528355.app520497.Audio602961.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                expandPlaylist();
            } else if ("net.mivorio.dev528355.app520497.Audio602961.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                boolean correctService = playerService == null ? false : playerService.getPlaylist() == null ? true : playerService.getPlaylist().matches(playlist);
                Playlist.RepeatMode restoredMode = getRepeatMode();
                Playlist.ShuffleMode restoredShuffle = getShuffleMode();
                Playlist loadedPlaylist = Audio602961_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = restoredMode;
                    playlist.shuffleMode = restoredShuffle;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (correctService) {
                        playerService.setPlaylist(playlist);
                        playerService.retryCount = 0;
                    }
                }
                stopRefreshIndicator();
            } else if ("net.mivorio.dev528355.app520497.Audio602961.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
            } else if ("net.mivorio.dev528355.app520497.Audio602961.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                final String statusString = intent.getStringExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws for a status name that is not a constant. Only
                    // ERROR_EXPANDING acts, stopping the spinner.
                    final PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshIndicator();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Runs on a background thread and brings cache states in line with the playlist. A downloaded
     * flag is dropped when caching is off or the file is gone, a DOWNLOADED state is confirmed or
     * reset, and queued items start when auto-download is on. The player's current item is marked
     * STREAMING, PLAYING or PAUSED, and other playing items are set to STOPPED. The result says
     * whether anything changed.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio602961 activity;

        @Override
        protected final void onCancelled() {
        }

        /**
         * True only when the cache is bound, the name is non-empty and the file at the cache's
         * local path exists.
         */
        private boolean isCached(Audio602961 activity, String localUri) {
            return activity.cacheService != null && localUri != null
                    && localUri.length() > 0 && new File(activity.cacheService.getLocalPath(localUri))
                    .exists();
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;
            Playlist playlist = activity.playlist;
            if (playlist != null && activity.cacheService != null) {
                boolean enableCache = CacheSettings.isEnabled();
                boolean offlineEditor = CacheSettings.isAutoDownloadEnabled();
                AudioService player = activity.playerService;
                if (player != null) {
                    boolean trackHit = playlist
                            .matches(player.getPlaylist());
                    // When the service plays another list, an empty item serves as the comparison
                    // target.
                    AudioItem nowPlaying = trackHit ? player
                            .getCurrentItem() : AudioItem.empty();
                    int trackCount = playlist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem track = playlist.getItem(i);
                        if (track != null) {
                            String uri = track.uri;
                            boolean matchesPlaying = track.matches(nowPlaying);
                            if (activity.cacheService.hasCacheItem(uri)) {
                                CacheItem cacheItem = activity.cacheService
                                        .getCacheItem(uri);
                                if (cacheItem.downloaded) {
                                    if (!enableCache
                                            || !isCached(activity,
                                            cacheItem.fileName)) {
                                        activity.cacheService.setCached(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (enableCache
                                            && isCached(activity,
                                            cacheItem.fileName)) {
                                        activity.cacheService
                                                .setCached(uri, true);
                                    } else {
                                        activity.cacheService
                                                .setState(uri,
                                                        CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued items download only if cacheable and not live.
                                if (offlineEditor && state == CacheItem.CacheState.QUEUED) {
                                    if (track.isCacheable() && !track.type.isLiveStream()) {
                                        activity.cacheService
                                                .startDownload(track.uri);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    // A PLAYING or STREAMING entry that is not the service's
                                    // current item of this list is set to STOPPED.
                                    if (!trackHit || !matchesPlaying) {
                                        activity.cacheService
                                                .setState(uri,
                                                        CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // A stopped player leaves the current item's state unchanged.
                            if (trackHit && matchesPlaying) {
                                if (player.isPlaying()) {
                                    if (player.isStreaming()) {
                                        activity.cacheService
                                                .setState(
                                                        uri,
                                                        CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        activity.cacheService
                                                .setState(uri,
                                                        CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (player
                                        .isPaused()) {
                                    activity.cacheService
                                            .setState(uri,
                                                    CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a player only the downloaded flags are checked; playback states are
                    // left alone.
                    int trackCount = playlist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem track = playlist.getItem(i);
                        if (track != null) {
                            String uri = track.uri;
                            if (activity.cacheService.hasCacheItem(uri)) {
                                CacheItem cacheItem = activity.cacheService
                                        .getCacheItem(uri);
                                if (cacheItem.downloaded) {
                                    boolean isCached = enableCache
                                            && isCached(activity,
                                            cacheItem.fileName);
                                    if (!isCached) {
                                        activity.cacheService.setCached(uri, false);
                                        changed = true;
                                    }
                                } else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean isCached = enableCache
                                                && isCached(activity,
                                                cacheItem.fileName);
                                        if (isCached) {
                                            activity.cacheService
                                                    .setCached(uri, true);
                                        } else {
                                            activity.cacheService
                                                    .setState(uri,
                                                            CacheItem.CacheState.NONE);
                                        }
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.cacheService;
            }
            return changed;
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }
}
