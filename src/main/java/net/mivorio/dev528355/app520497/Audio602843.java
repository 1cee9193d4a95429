/*
 * Drives an audio playlist screen: a list of tracks with play, pause, previous, next, seek,
 * shuffle and repeat controls, and per-track menus for ringtones, sharing, caching and track info.
 * Playback runs in AudioService and downloads in AudioCacheService, both bound in onStart and
 * released in onStop; the activity hands them its Playlist and follows their state, position and
 * title through local broadcasts. Audio602843_PlaylistManager loads, expands and saves the
 * playlist, taking it through a static slot and answering with broadcasts that
 * PlaylistManagerReceiver turns into a new playlist. Shuffle and repeat modes persist in shared
 * preferences and dialog state in the saved Bundle.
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
 * Serves as its own listener for the control buttons and for the playlist adapter's row clicks and
 * row context menus, so refreshPlaylistView passes this activity for the adapter's listener
 * arguments and every row action comes back to onItemClick or onCreateItemContextMenu here.
 */
public class Audio602843 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.ContextMenuListener,
        PlaylistAdapter.ItemClickListener {

    /**
     * Third argument of every Analytics.logEvent call in this class, next to SCREEN_NAME and one
     * of the two event names below.
     */
    private static final String ACTIVITY_NAME = "Audio602843";
    /**
     * Returned by getActivityType and passed as the first argument of each Analytics.logEvent
     * call.
     */
    private static final String SCREEN_NAME = "Audio";

    /**
     * Logged when a track is started from a row click, the play button, a select menu item or a
     * download-and-play request.
     */
    private static final String EVENT_PLAY = "Play";
    /**
     * Logged only when the refresh menu item starts a playlist expansion.
     */
    private static final String EVENT_REFRESH = "Refresh";

    // This is both the ad policy and the name
    private static final String AD_NAME = "none";

    /**
     * Dialog ids for showDialog, removeDialog, onCreateDialog and onPrepareDialog; the track info
     * dialog shows the result of the lookup that the getting-info progress dialog starts.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Request code for the system write-settings screen opened by saveAudioAsSound;
     * onActivityResult checks for it to resume the pending sound request.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * These three codes serve as the pendingRequestCode value, the runtime permission request code
     * and the switch key in requestWriteSettings and onRequestPermissionsResult, which maps each
     * to a RingtoneManager type.
     */
    private static final int REQUEST_RINGTONE = 1;
    private static final int REQUEST_NOTIFICATION = 2;
    private static final int REQUEST_ALARM = 3;

    /**
     * Context menu group ids; every menu item's id is the playlist index of its row, so
     * onContextItemSelected reads the action from the group and the track from the item id.
     */
    private static final int GROUP_RINGTONE = 1;
    private static final int GROUP_NOTIFICATION = 2;
    private static final int GROUP_ALARM = 3;
    private static final int GROUP_SHARE = 4;
    private static final int GROUP_TRACK_INFO = 6;
    /**
     * Group ids from here on are handled by onContextItemSelected but are not added by
     * onCreateItemContextMenu, which adds only the info, ringtone, notification, alarm and share
     * groups.
     */
    private static final int GROUP_DOWNLOAD_AND_PLAY_ITEM = 11;
    private static final int GROUP_DOWNLOAD_ITEM = 12;
    private static final int GROUP_CANCEL_DOWNLOAD_ITEM = 13;
    private static final int GROUP_SELECT_ITEM = 14;
    private static final int GROUP_SELECT_ITEM_CHECBOX_ONLY = 15;
    private static final int GROUP_PAUSE_ITEM = 16;
    private static final int GROUP_STOP_ITEM = 17;
    private static final int GROUP_RESET_PROGRESS_ITEM = 18;
    private static final int GROUP_DELETE_ITEM = 19;

    /**
     * Keys in the activity's own preferences file (getPreferences), written together by
     * saveListScroll; only LIST_INDEX_KEY is read back, by restoreListScroll.
     */
    private static final String PLAYER_STATE_KEY = "playerState";
    private static final String CURRENT_TRACK_KEY = "currentTrack";
    private static final String LIST_INDEX_KEY = "listIndex";

    /**
     * Keys in the PREFERENCES_KEY file holding an enum name() string, read back with valueOf, so
     * renaming an enum constant makes a stored value fail to parse.
     */
    private static final String PLAYLIST_MODE_KEY = "PLAYLIST_MODE";
    private static final String REPEAT_MODE_KEY = "REPEAT_MODE";

    /**
     * Name of the shared preferences file returned by getPrefs, separate from the per-activity
     * file used for the list scroll position.
     */
    private static final String PREFERENCES_KEY = "net.mivorio.dev528355.app520497.AudioActivity";

    /**
     * Id given to every Playlist built here, both from resources in onCreate and as the empty
     * shell handed to the manager in expandPlaylist.
     */
    private static final String PLAYLIST_NAME = "Audio602843/playlist_16";
    /**
     * Playlist file name sent with every load, save and expand request, and used to build the load
     * intent embedded in download-and-play requests.
     */
    private static final String PLAYLIST_FILENAME = "Audio602843_playlist.json";

    /**
     * On cache service connection the service is switched to CACHE_FILENAME and the entries stored
     * under OLD_CACHE_FILENAME are merged in and that file deleted.
     */
    private static final String CACHE_FILENAME = "audio_cache.dat";
    private static final String OLD_CACHE_FILENAME = "Audio602843_cache.dat";

    /**
     * 86,400,000 ms, that is 24 hours; sent as the load request's max age in onCreate and
     * onRestart, while onCreate sends 0 instead when a track info dialog is being restored.
     */
    private static final long MAX_PLAYLIST_AGE_MILLISECS = 86400000L;

    /**
     * Bundle keys written by onSaveInstanceState and read back in onCreate to rebuild the track
     * info dialog, the title text, the refresh menu state and the expandable flag.
     */
    private static final String SHOWING_TRACK_INFO_KEY = "ShowingTrackInfo";
    private static final String LAST_BAD_HTML_KEY = "LastBad7Html";
    private static final String GETTING_TRACK_INFO_KEY = "GettingTrackInfo";
    private static final String TRACK_INFO_SCROLL_Y_KEY = "TrackInfoScrollY";
    private static final String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR_KEY = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";
    private static final String STATUS_TEXT_KEY = "StatusText";
    private static final String START_PROGRESS_WHEN_ACTION_READY_KEY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION_KEY = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE_KEY = "PlaylistIsExpandable";

    /**
     * Intent actions sent to Audio602843_PlaylistManager and local broadcast actions that
     * PlaylistManagerReceiver filters for are all built from this prefix.
     */
    private static final String PLAYLIST_MANAGER_PREFIX = "net.mivorio.dev528355.app520497.Audio602843.PlaylistManager";

    private static final String PLAYLIST_ACTION_LOAD = PLAYLIST_MANAGER_PREFIX + ".action.LOAD";
    private static final String PLAYLIST_ACTION_SAVE = PLAYLIST_MANAGER_PREFIX + ".action.SAVE";
    private static final String PLAYLIST_ACTION_EXPAND = PLAYLIST_MANAGER_PREFIX + ".action.EXPAND";

    private static final String PLAYLIST_LOADED_BROADCAST = PLAYLIST_MANAGER_PREFIX + ".broadcast.PLAYLIST_LOADED";
    private static final String PLAYLIST_NOT_LOADED_BROADCAST = PLAYLIST_MANAGER_PREFIX + ".broadcast.PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_SAVED_BROADCAST = PLAYLIST_MANAGER_PREFIX + ".broadcast.PLAYLIST_SAVED";
    private static final String PLAYLIST_EXPANDED_BROADCAST = PLAYLIST_MANAGER_PREFIX + ".broadcast.PLAYLIST_EXPANDED";
    private static final String PLAYLIST_ERROR_BROADCAST = PLAYLIST_MANAGER_PREFIX + ".broadcast.ERROR";

    /**
     * Extra names for playlist manager intents; the *_RES_ID extras carry resource ids of the
     * track arrays, not the arrays themselves.
     */
    private static final String PLAYLIST_EXTRA_PREFIX = "net.mivorio.dev528355.app520497.PlaylistManager.extra.";
    private static final String PLAYLIST_EXTRA_FILENAME = PLAYLIST_EXTRA_PREFIX + "FILENAME";
    private static final String PLAYLIST_EXTRA_MAX_AGE_MILLISECS = PLAYLIST_EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String PLAYLIST_EXTRA_FILES_RES_ID = PLAYLIST_EXTRA_PREFIX + "FILES_RES_ID";
    private static final String PLAYLIST_EXTRA_TITLES_RES_ID = PLAYLIST_EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String PLAYLIST_EXTRA_DESCRIPTIONS_RES_ID = PLAYLIST_EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String PLAYLIST_EXTRA_TRACK_TYPES_RES_ID = PLAYLIST_EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String PLAYLIST_EXTRA_SAVE_AFTER_EXPANDING = PLAYLIST_EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    private static final String PLAYLIST_EXTRA_STATUS = PLAYLIST_EXTRA_PREFIX + "STATUS";

    private static final String APP_PREFIX = "net.mivorio.dev528355.app520497";

    /**
     * START is used only to bind AudioService in onStart; PLAY is the action of the PendingIntent
     * that plays a track once its download completes.
     */
    private static final String AUDIO_ACTION_START = APP_PREFIX + ".audio.action.START";
    private static final String AUDIO_ACTION_PLAY = APP_PREFIX + ".audio.action.PLAY";

    /**
     * Extras on intents sent to AudioService; EXTRA_TRACK_INDEX carries the playlist position to
     * play, and EXTRA_PLAYER_TYPE is sent as 0 everywhere in this class.
     */
    private static final String EXTRA_TRACK_INDEX = APP_PREFIX + ".extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = APP_PREFIX + ".extra.PLAYER_TYPE";
    private static final String EXTRA_PLAYLIST_ID = APP_PREFIX + ".extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_MANAGER_PREFIX = APP_PREFIX + ".extra.PLAYLIST_MANAGER_PREFIX";
    private static final String EXTRA_TITLE = APP_PREFIX + ".extra.TITLE";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = APP_PREFIX + ".extra.PLAYLIST_LOAD_INTENT";
    private static final String EXTRA_FROM_URI = APP_PREFIX + ".extra.FROM_URI";
    private static final String EXTRA_AUTOPLAY = APP_PREFIX + ".extra.AUTOPLAY";
    private static final String EXTRA_AUTOPLAY_INTENT = APP_PREFIX + ".extra.AUTOPLAY_INTENT";
    private static final String EXTRA_STATE = APP_PREFIX + ".extra.STATE";
    private static final String EXTRA_SEEK_POSITION = APP_PREFIX + ".extra.SEEK_POSITION";
    private static final String EXTRA_NOW_PLAYING_TEXT = APP_PREFIX + ".extra.NOW_PLAYING_TEXT";
    private static final String EXTRA_ERROR_MESSAGE = APP_PREFIX + ".extra.ERROR_MESSAGE";

    /**
     * Local broadcasts from the player that AudioServiceReceiver listens for; it registers them
     * with CATEGORY_DEFAULT in onStart.
     */
    private static final String STATE_CHANGED_BROADCAST = APP_PREFIX + ".broadcast.STATE_CHANGED";
    private static final String NOW_PLAYING_TEXT_CHANGED_BROADCAST = APP_PREFIX + ".broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String POSITION_CHANGED_BROADCAST = APP_PREFIX + ".broadcast.POSITION_CHANGED";
    private static final String TRACK_CHANGED_BROADCAST = APP_PREFIX + ".broadcast.TRACK_CHANGED";
    private static final String ERROR_BROADCAST = APP_PREFIX + ".broadcast.ERROR";

    /**
     * Used only when audioCacheService is not bound, to ask the cache service by intent to
     * download or delete the file for a track URI.
     */
    private static final String CACHE_ACTION_DOWNLOAD = APP_PREFIX + ".AudioCache.action.DOWNLOAD";
    private static final String CACHE_ACTION_DELETE = APP_PREFIX + ".AudioCache.action.DELETE";

    /**
     * Ringtone broadcasts and extras; setAsSound fills the three extras for SetRingtoneService and
     * SetRingtoneReceiver filters on the two broadcasts.
     */
    private static final String RINGTONE_PREFIX = APP_PREFIX + ".SetRingtoneService";
    private static final String RINGTONE_SET_BROADCAST = RINGTONE_PREFIX + ".RINGTONE_SET";
    private static final String RINGTONE_ERROR_BROADCAST = RINGTONE_PREFIX + ".ERROR";
    private static final String RINGTONE_EXTRA_AUDIO_ITEM = RINGTONE_PREFIX + ".AUDIO_ITEM";
    private static final String RINGTONE_EXTRA_AUDIO_FOLDER = RINGTONE_PREFIX + ".AUDIO_FOLDER";
    private static final String RINGTONE_EXTRA_RINGTONE_TYPE = RINGTONE_PREFIX + ".RINGTONE_TYPE";

    private static boolean enabled = true;
    /**
     * Consulted by shouldShowAds with AD_NAME; being static, one policy object is shared by every
     * instance of this activity.
     */
    private static MivorioActivity.AdPolicy adPolicy = new MivorioActivity.AdPolicy();

    /**
     * Kept by applyColors when it receives anything other than -1 and painted onto the
     * music_controls layout.
     */
    private int backgroundColor;
    /**
     * Last text passed to setTrackTitleText, even when the title view is missing; several paths
     * compare it with the no_track string to decide whether the title may be overwritten, and it
     * is saved in the Bundle.
     */
    private String statusText;

    /**
     * Obtained from the binder in onServiceConnected and cleared in onDestroy; serviceRef.get()
     * can yield null, so every use checks it first.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Set true in onStart right after bindService is called, not when the connection completes, so
     * onStop unbinds even if the service never connected.
     */
    private boolean cacheBound;
    /**
     * Set from the binder in cacheConnection; null means downloads and deletes are sent to
     * AudioCacheService by intent instead of by direct call.
     */
    private AudioCacheService audioCacheService;

    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * All three receivers register and unregister through this LocalBroadcastManager, so they only
     * see broadcasts sent within the app process.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Started each time the cache service connects and cancelled in onStop; onPostExecute skips
     * the list refresh after cancellation.
     */
    private Audio602843.CacheSyncTask cacheSyncTask;

    /**
     * Inflated by onCreateDialog for the track info dialog, filled in onPrepareDialog and read in
     * onSaveInstanceState for the scroll position.
     */
    private View trackInfoView;

    /* package */ int trackInfoScrollY;
    /* package */ String trackInfoTitle;
    /* package */ String trackInfoAlbum;
    /* package */ String trackInfoArtist;
    /* package */ String trackInfoYear;
    /* package */ String trackInfoShoutcast;
    /* package */ String trackInfoDescription;
    /* package */ AudioItem pendingTrackItem;
    /* package */ TrackInfoTask metadataTask;
    /* package */ volatile String lastBadHtml;

    /**
     * True when the track resource arrays hold expandable entries; then the playlist comes from
     * the manager's saved file instead of being built from resources, and onStop and onRestart
     * save or reload it.
     */
    private boolean playlistExpandable;
    private boolean autoPlayPending;
    private boolean retainedInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Non-null only while the options menu keeps the refresh item; startRefreshAnimation sets
     * progressPending instead when this is still null, and onCreateOptionsMenu replays it.
     */
    private MenuItem refreshMenuItem;
    private boolean progressPending;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; set for expandable playlists in
     * onCreate and restored from the Bundle.
     */
    private boolean refreshPending;
    /* package */ boolean showingTrackInfo;

    /**
     * The playlist this screen shows. When onServiceConnected finds a matching playlist in the
     * service it replaces this with the service's own instance, so index and mode changes made
     * here then act on the object the player uses.
     */
    private Playlist playlist;

    /**
     * Cached views looked up lazily with findViewById; onStop clears trackTitleView and seekBar so
     * they are found again after restart.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /* package */ int trackIndex = -1;
    /**
     * Sound request waiting for a permission or settings result; -1 in both means none, and each
     * outcome (grant, refusal, cancel, result) resets both to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Refreshed from PodcastPreferences in every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, so a new message replaces the text of the one still showing
     * instead of queuing another.
     */
    private Toast toast = null;

    /**
     * Overwritten by applyThemeColors, which onCreate calls with -1; playColor marks active
     * controls and accentColor inactive mode icons.
     */
    private int playColor = -536870913;
    private int accentColor = -536870913;

    /**
     * serviceBinding becomes true when bindService is called and serviceBound when the connection
     * arrives; onStart and playTrackAt check them to avoid binding twice, and onStop unbinds if
     * either is set and clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * Flags gating which context menu entries and options menu items appear; onContextItemSelected
     * checks the same flag again before acting.
     */
    private boolean showRingtoneOption = true;
    private boolean showNotificationOption = true;
    private boolean showAlarmOption = true;
    private boolean showShareContextOption = true;
    private boolean showShareMenuItem = true;

    /**
     * Flipped on every BlinkTimer tick so the current time view alternates between visible and
     * invisible while paused.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the constructing thread's looper, the main thread for an activity, so runnables
     * posted from task callbacks can safely touch dialogs.
     */
    private final Handler handler = new Handler();

    private int displayRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, -1 for none; consumed once by
     * whichever of onServiceConnected or refreshPlaylistView first sees both a playlist and the
     * service, then reset to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * Runs when AudioService connects: stores the service, refreshes the controls, resumes the
     * paused blink, reconciles playlists and handles any pending autoplay.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;

            updatePlaybackUi();

            if(audioService != null && isCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            // If the service already plays a non-empty playlist that matches ours, the service's
            // instance is adopted so both sides share one object; a non-matching playlist in the
            // service is left untouched, and an empty or missing one is replaced by ours.
            if(playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.matches(servicePlaylist)) {
                        playlist = servicePlaylist;

                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                }

                // Starts the requested track only when the service is stopped, or paused on a
                // different playlist, so a track of this playlist that the user paused is not
                // restarted from the launching intent.
                if (autoPlayTrack >= 0) {
                    boolean playlistIsBeingPlayed = playlist.matches(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !playlistIsBeingPlayed)) {
                        playTrackAt(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrackAt(0);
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
     * When the cache service connects, points it at CACHE_FILENAME, merges and deletes the entries
     * under the old file name, and starts a CacheSyncTask that reconciles cache entries with this
     * playlist in the background.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            audioCacheService.setCurrentFile(CACHE_FILENAME);
            audioCacheService.mergeAndDelete(OLD_CACHE_FILENAME);
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio602843.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
        }
    };

    /**
     * Each tick toggles the current time view; startBlinking runs it while playback is paused and
     * stopBlinking stops it and leaves the view visible.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if(currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Moves the seek bar and time label to the service's position once a second; it reposts itself
     * only while the service is playing, so pausing or stopping ends the loop on its own.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if(audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // -1 is the service's value for no known position; the label then shows 0:00.
                    if(position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000L);
                    }
                }
            }
        }
    };

    /**
     * If the options menu is not created yet there is no refresh item to expand, so the request is
     * remembered in progressPending and replayed by onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        if(refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    private void stopRefreshAnimation() {
        if(refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        progressPending = false;
    }

    /**
     * Rebuilds the control bar from the service's state: with the service on this playlist it
     * enables seeking, sets max and progress from duration and position and starts the progress
     * loop; otherwise it disables the bar, zeroes the times, shows the no-track title and redraws
     * the list.
     */
    private void updatePlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if(seekBar != null) {
            if (audioService != null && isCurrentPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());

                    // Overwrites the title only when no title view is cached yet, no status is
                    // set, or the status is the no-track text, so an error caption from the
                    // service stays visible.
                    if (trackTitleView == null
                            || statusText == null
                            || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitleText(audioService.getNowPlayingText());
                    }

                    String currentTimeText;

                    int currentPosition = audioService.getPosition();
                    if(currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        currentTimeText = TimeFormatter.format(currentPosition);
                    } else {
                        seekBar.setProgress(0);
                        currentTimeText = "0:00";
                    }

                    setCurrentTimeText(currentTimeText);

                    int totalTime = audioService.getDuration();
                    setTotalTimeText(totalTime != -1 ? TimeFormatter.format(totalTime) : "0:00");

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // Installed on each call; a drag moves playback only when the service is on this
                // playlist, while the time label follows the thumb either way. Changes made in
                // code (fromUser false) are ignored.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if(isCurrentPlaylist()) audioService.seekTo(progress);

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
                return;
            }

            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitleText(getString(R.string.no_track));
            stopBlinking();

            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if(adapter != null) adapter.notifyDataSetChanged();
        }
    }

    /**
     * The playlist object itself travels through the manager's static setCurrentPlaylist before
     * the service is started, so the intent only names the file to write.
     */
    private void savePlaylistFile() {
        Intent intent = new Intent(PLAYLIST_ACTION_SAVE, null, this, Audio602843_PlaylistManager.class);
        intent.putExtra(PLAYLIST_EXTRA_FILENAME, PLAYLIST_FILENAME);
        Audio602843_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void stopBlinking() {
        if(blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Builds the share text for a track. With title "Song", artist "A", no album and year "1999"
     * it gives "Song (A, 1999)"; if the item has a URL, " " and the URI follow. With no title the
     * URI alone is used, and with a null item an empty string is passed to the listening_to
     * format.
     */
    private String describeNowPlaying(AudioItem item) {
        String nowPlaying = "";

        if(item != null) {
            String itemTitle = item.title;
            if (itemTitle != null && itemTitle.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if(hasArtist || hasAlbum || hasYear) {
                    String details = itemTitle + " (";
                    if(hasArtist) {
                        details += artist;
                        if(hasAlbum) {
                            details += ", " + album;
                        }
                        if(hasYear) {
                            details += ", " + year;
                        }
                    } else if(hasAlbum) {
                        details += album;
                        if(hasYear) {
                            details += ", " + year;
                        }
                    } else if(hasYear) {
                        details += year;
                    }
                    itemTitle = details + ")";
                }

                if (item.hasUrl()) {
                    nowPlaying = (itemTitle.length() > 0 ? itemTitle + " " : itemTitle) + item.uri;
                } else {
                    nowPlaying = itemTitle;
                }
            } else if (item.uri != null && item.uri.length() > 0) {
                nowPlaying = item.uri;
            }
        }

        return getString(R.string.listening_to, nowPlaying);
    }

    /**
     * maxAgeMillis travels as an extra to the manager; the outcome comes back as a LOADED or
     * NOT_LOADED broadcast, and NOT_LOADED makes PlaylistManagerReceiver expand the playlist from
     * resources.
     */
    private void loadPlaylistFile(long maxAgeMillis) {
        Intent intent = new Intent(PLAYLIST_ACTION_LOAD, null, this, Audio602843_PlaylistManager.class);
        intent.putExtra(PLAYLIST_EXTRA_FILENAME, PLAYLIST_FILENAME);
        intent.putExtra(PLAYLIST_EXTRA_MAX_AGE_MILLISECS, maxAgeMillis);
        startService(intent);
    }

    /**
     * Both buttons share one listener, which tells OK from Cancel by the which argument; the
     * cancel listener covers dismissal by back press or outside touch.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * Fills the track info fields for a live stream. With a song title "Now" and item title
     * "Radio" the title becomes "Radio", two line separators, then "Now"; the stream block lists
     * status, listeners, peak, max and bitrate one per line. Artist, album and year are cleared,
     * so onPrepareDialog hides those rows.
     */
    private void setStreamTrackInfo(AudioItem item, LoadResult metadata) {
        String shoutcast;
        // LoadResult.empty() is compared by reference and treated like null: title only, no
        // stream details.
        if(metadata != null && metadata != LoadResult.empty()) {
            String newline = System.getProperty("line.separator");

            if(metadata.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + newline + newline + metadata.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }

            shoutcast = getString(metadata.online != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline) + newline +
                    getString(R.string.metadata_current_listeners, metadata.currentListeners,
                            metadata.uniqueListeners) + newline +
                    getString(R.string.metadata_peak_listeners, metadata.peakListeners) + newline +
                    getString(R.string.metadata_max_listeners, metadata.maxListeners) + newline +
                    getString(R.string.metadata_bitrate, metadata.bitrate);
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

    /** Forgets the running track info lookup and the item it was for. */
    void stopTrackInfoLookup() {
        metadataTask = null;
        pendingTrackItem = null;
    }

    /** A new info dialog opens scrolled to the top. */
    void updateTrackInfoDialog() {
        trackInfoScrollY = 0;
    }

    /** Drops the built track info dialog so the next showDialog builds it for the new item. */
    void resetTrackInfoDialog() {
        removeDialog(DIALOG_TRACK_INFO);
    }

    /**
     * Clears the lookup state at once, then posts the dialog switch through handler, which runs on
     * the main thread, so the method can be called from a background task callback.
     */
    void showStreamInfo(final AudioItem trackItem, final LoadResult metadata) {
        metadataTask = null;
        pendingTrackItem = null;

        if(handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    setStreamTrackInfo(trackItem, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(trackItem.uri);
                }
            });
        }
    }

    /**
     * SEQUENTIAL and unknown modes get the inactive accent tint; SHUFFLE keeps the current
     * drawable and gets playColor.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if(shuffleIndicator != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(playColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    /**
     * Applies the mode to both this playlist and the service's playlist. When both are the same
     * object, the first shuffle already reorders it and hasSameOrder then returns true, so the
     * list is not shuffled a second time; a separate service list is shuffled only when its order
     * differs.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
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

            boolean playlistChanged = playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && playlistChanged) {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIcon(shuffleMode);

        // Save mode for next time
        {
            SharedPreferences prefs = getPrefs();
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    // Stored as the enum name and read back by readSavedShuffleMode, which takes
                    // precedence over the playlist's own mode in getShuffleMode.
                    editor.putString(PLAYLIST_MODE_KEY, shuffleMode.name());
                    editor.commit();
                }
            }
        }

        if(message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OFF and unknown modes show the plain repeat icon in accentColor, ONE_TRACK shows the
     * repeat-one icon and ALL_TRACKS the plain icon, both in playColor.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if(repeatIndicator != null) {
            switch (repeatMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(playColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(playColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    /**
     * The service receives the mode through its setter while this playlist's field is set
     * directly, then the choice is saved so getRepeatMode returns it next time.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIcon(repeatMode);

        // Save mode for next time
        {
            SharedPreferences prefs = getPrefs();
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putString(REPEAT_MODE_KEY, repeatMode.name());
                    editor.commit();
                }
            }
        }

        if(message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Exactly one of the two buttons is visible; playing counts only when the service is on this
     * playlist, so playback of another playlist shows the play button here.
     */
    private void updatePlayPauseButtons(boolean playing) {
        final boolean isPlaying = playing && isCurrentPlaylist();

        if(playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if(playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if(pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if(pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True for any non-null URL other than lastBadHtml; onPrepareDialog uses it to skip the stream
     * lookup for a URL recorded there.
     */
    private boolean isNewHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Called from CacheSyncTask's background thread; false whenever the cache service is not bound
     * or the file name is null or empty.
     */
    private boolean isLocalFileAvailable(String localFile) {
        return audioCacheService != null && localFile != null && localFile.length() > 0
                && new File(audioCacheService.getLocalPath(localFile)).exists();
    }

    /**
     * Three outcomes: if storage permission is missing and a rationale should be shown, a confirm
     * dialog asks first; if missing otherwise, the system prompt is shown and
     * onRequestPermissionsResult finishes the job; if already granted, the sound is set now and
     * the pending request cleared.
     */
    private void requestWriteSettings(int requestCode, int index) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = index;

        if(ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pendingRequestCode still holds the requestCode stored
                                        // above, so onRequestPermissionsResult can map the result
                                        // back to the sound type.
                                        ActivityCompat.requestPermissions(
                                                Audio602843.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;

                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
                return;
            }

            // No explanation needed, we can request the permission.
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    requestCode);
            return;
        }

        // Codes other than the three sound requests fall through without action and only clear the
        // pending state.
        switch (requestCode) {
            case REQUEST_RINGTONE:
                setAsSound(index, RingtoneManager.TYPE_RINGTONE);
                break;
            case REQUEST_NOTIFICATION:
                setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case REQUEST_ALARM:
                setAsSound(index, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    private void showToast(String message) {
        if(message != null && message.length() > 0) {
            if(toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if(toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Hands newPlaylist to the service while keeping the service's position. If the service holds
     * another object for the same list, its current index is carried over, or re-found by item and
     * then by URI when the index no longer points at the playing item; e.g. an item moved from
     * index 3 to 5 by a reload gives index 5. A service list that does not match returns without
     * any change.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                if(!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }

                    int newIndex = servicePlaylist.getCurrentIndex();
                    if (newIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(newIndex), audioService.getCurrentItem())) {
                        AudioItem trackItem = audioService.getCurrentItem();
                        if (trackItem != null) {
                            newIndex = newPlaylist.indexOf(trackItem);
                            if (newIndex == -1) {
                                newIndex = newPlaylist.indexOfUri(trackItem.uri);
                            }
                        } else {
                            newIndex = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(newIndex)) {
                        newPlaylist.setCurrentIndex(newIndex);
                    }
                }

                // Keep the service player state
                newPlaylist.playerState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

    /**
     * Used on Android 6 and later when the app may not change system settings: asks first, then
     * opens the system write-settings screen for this package; onActivityResult continues with
     * requestWriteSettings if permission was granted.
     */
    private void saveAudioAsSound(int requestCode, int index) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = index;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Open the settings
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:net.mivorio.dev528355.app520497"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                break;

                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    private void setTotalTimeText(String totalTime){
        if(totalTimeView == null) totalTimeView = (TextView) findViewById(R.id.time_total);
        if(totalTimeView != null) totalTimeView.setText(totalTime);
    }

    /**
     * With -1 the play color is taken from the toolbar theme's foreground; otherwise the given
     * color is used. accentColor is derived as the theme's inactive version of playColor and used
     * only for the two mode indicators.
     */
    private void applyThemeColors(int mainColor) {
        if(mainColor == -1) {
            int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if(theme != 0) {
                mainColor = ThemeUtils.getForegroundColor(ThemeUtils.getThemedContext(this, theme));
                playColor = mainColor;
            }
        } else {
            playColor = mainColor;
        }

        accentColor = playColor;
        int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if(theme != 0) {
            accentColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, theme), playColor);
        }

        ImageView play = (ImageView) findViewById(R.id.play);
        if(play != null) {
            play.setColorFilter(playColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pause = (ImageView) findViewById(R.id.pause);
        if(pause != null) {
            pause.setColorFilter(playColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if(trackTitle != null) {
            trackTitle.setTextColor(playColor);
        }

        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if(currentTime != null) {
            currentTime.setTextColor(playColor);
        }

        ImageView prev = (ImageView) findViewById(R.id.prev);
        if(prev != null) {
            prev.setColorFilter(playColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView next = (ImageView) findViewById(R.id.next);
        if(next != null) {
            next.setColorFilter(playColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if(shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if(repeatIndicator != null) {
            repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if(totalTime != null) {
            totalTime.setTextColor(playColor);
        }
    }

    /**
     * Checks in order: external storage mounted, playlist present, index valid, item not a live
     * stream, and ringtone only on a device with telephony. On a device without a phone radio,
     * choosing ringtone shows a toast, while notification and alarm still go to
     * SetRingtoneService.
     */
    private void setAsSound(int index, int type) {
        if(isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem trackItem = null;
                if (playlist.isValidIndex(index)) {
                    trackItem = playlist.getItem(index);
                }

                if (trackItem != null) {
                    if(trackItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, soundTypeLabel(type)), Toast.LENGTH_LONG).show();
                    } else if (hasTelephony() || type != RingtoneManager.TYPE_RINGTONE) {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra(RINGTONE_EXTRA_AUDIO_ITEM, trackItem);
                        intent.putExtra(RINGTONE_EXTRA_AUDIO_FOLDER, playlist.folder);
                        intent.putExtra(RINGTONE_EXTRA_RINGTONE_TYPE, type);
                        startService(intent);
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, soundTypeLabel(type)), Toast.LENGTH_LONG).show();
        }
    }

    private void setCurrentTimeText(String currentTime){
        if(currentTimeView == null) currentTimeView = (TextView) findViewById(R.id.time_current);
        if(currentTimeView != null) currentTimeView.setText(currentTime);
    }

    /**
     * Moves this playlist's current index, hands the playlist to the service and starts the play
     * action with the index. Nothing is sent if the adapter has no item there or the service is
     * not bound yet; the index change stays on the playlist.
     */
    private void playTrackAt(int index) {
        if(playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if(item == null || audioService == null) return;

        audioService.setPlaylist(playlist);
        audioService.retryCount = 0;
        audioService.setAutoPlay(false);

        Intent playerIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        playerIntent.putExtra(EXTRA_TRACK_INDEX, index);
        startService(playerIntent);

        // Cleared so the next setTrackTitleText looks the title view up again.
        trackTitleView = null;

        // The play intent doubles as the bind intent when no binding exists yet; with a binding,
        // only the controls are refreshed.
        if (!serviceBound) {
            serviceBinding = true;
            bindService(playerIntent, audioConnection, Context.BIND_AUTO_CREATE);
        } else {
            updatePlaybackUi();
        }
    }

    private void setTrackTitleText(String text){
        statusText = text;

        if(trackTitleView == null) trackTitleView = (TextView) findViewById(R.id.track_title);
        if(trackTitleView != null) trackTitleView.setText(text);
    }

    /**
     * Maps a RingtoneManager type to its label; any type other than ringtone, notification or
     * alarm throws IllegalArgumentException.
     */
    private String soundTypeLabel(int ringtoneType) {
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
                throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(ringtoneType)));
        }

        return getString(resId);
    }

    private static String eventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Builds an empty playlist shell with the saved modes, gives it to the manager and asks it to
     * fill the shell from the four track arrays and save the result; the refresh animation runs
     * until an EXPANDED or ERROR_EXPANDING broadcast stops it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(PLAYLIST_ACTION_EXPAND, null,
                getApplicationContext(), Audio602843_PlaylistManager.class);

        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.id = PLAYLIST_NAME;
        playlistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        playlistExpander.shuffleMode = getShuffleMode();
        playlistExpander.repeatMode = getRepeatMode();
        playlistExpander.name = getClass().getName();

        Audio602843_PlaylistManager.setCurrentPlaylist(playlistExpander.build());

        intent.putExtra(PLAYLIST_EXTRA_FILES_RES_ID, R.array.Audio602843_track_files);
        intent.putExtra(PLAYLIST_EXTRA_TITLES_RES_ID, R.array.Audio602843_track_titles);
        intent.putExtra(PLAYLIST_EXTRA_DESCRIPTIONS_RES_ID, R.array.Audio602843_track_descriptions);
        intent.putExtra(PLAYLIST_EXTRA_TRACK_TYPES_RES_ID, R.array.Audio602843_track_types);

        intent.putExtra(PLAYLIST_EXTRA_FILENAME, PLAYLIST_FILENAME);
        intent.putExtra(PLAYLIST_EXTRA_SAVE_AFTER_EXPANDING, true);
        startService(intent);

        startRefreshAnimation();
    }

    /**
     * Creates the adapter on first use and otherwise swaps in the current playlist, then restores
     * the saved scroll position. With the service bound it handles a pending autoplay request the
     * same way onServiceConnected does.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) return;

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(
                    this, this, this, playlist, R.layout.audio_list_row_audio602843));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListScroll();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean playlistIsBeingPlayed = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playlistIsBeingPlayed)) {
                    playTrackAt(autoPlayTrack);
                }

                autoPlayTrack = -1;
            } else {
                // Without an autoplay track or pending flag the method returns here, leaving
                // autoPlayPending untouched.
                if (!autoPlayPending) {
                    return;
                }

                boolean playlistIsBeingPlayed = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playlistIsBeingPlayed)) {
                    playTrackAt(0);
                }
            }

            autoPlayPending = false;
        }
    }

    private void resetProgress() {
        if(seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
        if(seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    private SharedPreferences getPrefs() {
        return getSharedPreferences(PREFERENCES_KEY, Context.MODE_PRIVATE);
    }

    /**
     * readSavedRepeatMode supplies OFF when nothing is stored and returns null only if getPrefs
     * does, so in practice the stored or default mode wins over the playlist's and service's. An
     * unknown stored name makes valueOf throw IllegalArgumentException.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = readSavedRepeatMode();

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
     * Same lookup as getRepeatMode with SEQUENTIAL as the default; the playlist and service
     * fallbacks are reached only when getPrefs returns null.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = readSavedShuffleMode();

        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if(audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    private void startBlinking() {
        if(blinkTimer != null) {
            blinkTimer.start();
        }
    }

    private Playlist.RepeatMode readSavedRepeatMode() {
        SharedPreferences prefs = getPrefs();
        return prefs != null
                ? Playlist.RepeatMode.valueOf(prefs.getString(REPEAT_MODE_KEY, Playlist.RepeatMode.OFF.name()))
                : null;
    }

    private Playlist.ShuffleMode readSavedShuffleMode() {
        SharedPreferences prefs = getPrefs();
        return prefs != null
                ? Playlist.ShuffleMode.valueOf(prefs.getString(PLAYLIST_MODE_KEY, Playlist.ShuffleMode.SEQUENTIAL.name()))
                : null;
    }

    /**
     * Reads the activity's own preferences file, not getPrefs, because saveListScroll writes the
     * index there.
     */
    private void restoreListScroll() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if(prefs != null) {
            int index = prefs.getInt(LIST_INDEX_KEY, 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Save list scroll position and current track
     */
    private void saveListScroll() {
        // findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, which is
        // stored as 0.
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) index = 0;

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if(prefs != null) {
                SharedPreferences.Editor ed = prefs.edit();
                if (ed != null) {
                    ed.putInt(LIST_INDEX_KEY, index);
                    if (playlist != null) {
                        ed.putString(PLAYER_STATE_KEY, playlist.playerState.name());
                        ed.putInt(CURRENT_TRACK_KEY, playlist.getCurrentIndex());
                    }

                    ed.commit();
                }
            }
        }
    }

    private void updateModeIcons() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    /**
     * Matching uses Playlist.matches, so a separate instance of the same list also counts as
     * current.
     */
    private boolean isCurrentPlaylist() {
        return audioService != null && playlist != null &&
                playlist.matches(audioService.getPlaylist());
    }

    /**
     * Before Android 6 there is no separate write-settings grant, so the answer is always true.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE reports false.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * A background color of -1 leaves the control bar's background as it is; the apply color goes
     * to applyThemeColors, where -1 means derive from the theme.
     */
    @Override
    protected final void applyColors(int backgroundColor, int applyColor) {
        if(backgroundColor != -1) {
            this.backgroundColor = backgroundColor;
            LinearLayout bottomLayout = (LinearLayout) findViewById(R.id.music_controls);
            if(bottomLayout != null) {
                bottomLayout.setBackgroundColor(this.backgroundColor);
            }
        }

        applyThemeColors(applyColor);
    }

    /**
     * Adds entries only for a valid index; each entry carries the index as its item id so
     * onContextItemSelected can find the track again.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int menuItemIndex) {
        if(playlist != null && playlist.isValidIndex(menuItemIndex)) {
            AudioItem trackItem = playlist.getItem(menuItemIndex);
            if(trackItem != null) {
                menu.setHeaderTitle(trackItem.title);
                menu.add(GROUP_TRACK_INFO, menuItemIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (showRingtoneOption && hasTelephony()) {
                menu.add(GROUP_RINGTONE, menuItemIndex, 0, R.string.audio_context_menu_ringtone);
            }

            if (showNotificationOption) {
                menu.add(GROUP_NOTIFICATION, menuItemIndex, 0, R.string.audio_context_menu_notification_sound);
            }

            if (showAlarmOption) {
                menu.add(GROUP_ALARM, menuItemIndex, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (showShareContextOption) {
                menu.add(GROUP_SHARE, menuItemIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityType() {
        return SCREEN_NAME;
    }

    /**
     * Negative positions are ignored; otherwise the row's track is played through playTrackAt.
     */
    @Override
    public final void onItemClick(int position) {
        if(position < 0) return;

        playTrackAt(position);

        eventName();
        getString(R.string.Audio602843_activity_title);
        Analytics.logEvent(SCREEN_NAME, EVENT_PLAY, ACTIVITY_NAME);
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio602843_activity_title);
    }

    @Override
    protected final boolean shouldShowAds() {
        return adPolicy.isAllowed(this, AD_NAME);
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
     * Only the write-settings result is handled here; if the grant was given, the stored request
     * is replayed through requestWriteSettings, which may still ask for storage permission.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(requestCode == REQUEST_WRITE_SETTINGS) {
            if(canWriteSettings()) {
                if(pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    requestWriteSettings(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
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
     * Dispatches the control bar buttons by view id. Play sends the playlist's current index (0
     * without a playlist) to the service. Previous and next go through the service when it is on
     * this playlist; otherwise they only move this playlist's index and redraw the list.
     */
    @Override
    public void onClick(View view) {
        if(view == null) return;

        int id = view.getId();
        if(id == R.id.play) {
            if(audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;

                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                playIntent.putExtra(EXTRA_TRACK_INDEX, playlist != null ? playlist.getCurrentIndex() : 0);
                playIntent.putExtra(EXTRA_PLAYER_TYPE, 0);
                startService(playIntent);

                eventName();
                getString(R.string.Audio602843_activity_title);
                Analytics.logEvent(SCREEN_NAME, EVENT_PLAY, ACTIVITY_NAME);
            }
        } else if(id == R.id.pause) {
            if(audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        } else if(id == R.id.stop) {
            if(audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        } else if(id == R.id.prev) {
            if(isCurrentPlaylist()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            } else if(playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null) adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if(id == R.id.next) {
            if(isCurrentPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            } else if(playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null) adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if(id == R.id.indicator_shuffle) {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE; repeat cycles OFF, ONE_TRACK,
            // ALL_TRACKS and back to OFF. Each change shows a toast.
            if(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if(id == R.id.indicator_repeat) {
            switch (getRepeatMode()) {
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

    /**
     * Routes context menu choices by group, with the item id as the playlist index; an item id of
     * -1 is passed to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        final int itemId = item.getItemId();
        if(itemId == -1) {
            return super.onContextItemSelected(item);
        }

        final int groupId = item.getGroupId();
        // Only records the item and shows the progress dialog; the metadata lookup itself starts
        // in onPrepareDialog.
        if(groupId == GROUP_TRACK_INFO) {
            if(playlist != null) {
                AudioItem trackItem = playlist.getItem(itemId);
                if(trackItem != null) {
                    pendingTrackItem = trackItem;
                    showDialog(DIALOG_GETTING_TRACK_INFO);
                }
            }

            return true;
        }

        // For each sound type: if the app can write system settings, go on to the storage
        // permission check; otherwise ask the user to grant settings access first.
        switch (groupId) {
            case GROUP_RINGTONE:
                if(showRingtoneOption) {
                    if(canWriteSettings()) {
                        requestWriteSettings(REQUEST_RINGTONE, itemId);
                    } else {
                        saveAudioAsSound(REQUEST_RINGTONE, itemId);
                    }
                }
                break;

            case GROUP_NOTIFICATION:
                if(showNotificationOption) {
                    if(canWriteSettings()) {
                        requestWriteSettings(REQUEST_NOTIFICATION, itemId);
                    } else {
                        saveAudioAsSound(REQUEST_NOTIFICATION, itemId);
                    }
                }
                break;

            case GROUP_ALARM:
                if(showAlarmOption) {
                    if(canWriteSettings()) {
                        requestWriteSettings(REQUEST_ALARM, itemId);
                    } else {
                        saveAudioAsSound(REQUEST_ALARM, itemId);
                    }
                }
                break;

            case GROUP_SHARE:
                if(showShareContextOption) {
                    Intent shareIntent = null;

                    if(playlist != null) {
                        AudioItem trackItem = playlist.getItem(itemId);
                        if (trackItem != null) {
                            String nowPlayingText = describeNowPlaying(trackItem);
                            if(nowPlayingText.length() == 0) {
                                nowPlayingText = getString(R.string.listening_to, TrackLabels.getLabel(this, trackIndex));
                            }

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if(shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;

            // Downloads a cacheable, non-live track and plays it afterwards. The play request is
            // wrapped in a PendingIntent with its own request code, and a second code keeps the
            // embedded load PendingIntent distinct, since PendingIntents with equal intents and
            // codes would otherwise be shared.
            case GROUP_DOWNLOAD_AND_PLAY_ITEM:
                if(playlist != null) {
                    AudioItem trackItem = playlist.getItem(itemId);
                    if (trackItem != null && trackItem.isCacheable() && !trackItem.type.isLiveStream()) {
                        int requestCode = RequestCodes.next();

                        Playlist currentPlaylist = playlist;
                        String title = trackItem.title;
                        Intent actionIntent = new Intent(AUDIO_ACTION_PLAY, null, this, AudioService.class);
                        actionIntent.putExtra(EXTRA_TRACK_INDEX, itemId);
                        actionIntent.putExtra(EXTRA_PLAYER_TYPE, 0);
                        if(currentPlaylist != null) {
                            actionIntent.putExtra(EXTRA_PLAYLIST_ID, currentPlaylist.id);
                        }
                        actionIntent.putExtra(EXTRA_PLAYLIST_MANAGER_PREFIX, Audio602843_PlaylistManager.getActionPrefix());
                        if(title != null && !title.isEmpty()) {
                            actionIntent.putExtra(EXTRA_TITLE, title);
                        }

                        // Get AudioService to load the playlist first
                        Intent loadIntent = Audio602843_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                        actionIntent.putExtra(EXTRA_PLAYLIST_LOAD_INTENT,
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                        PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, actionIntent, 0);
                        if (autoPlayIntent != null) {
                            // With the cache service bound, the download and autoplay intent go to
                            // it directly; otherwise the same request is sent as an intent.
                            if (audioCacheService != null) {
                                audioCacheService.download(trackItem.uri, false, true, autoPlayIntent);
                            } else {
                                Intent downloadIntent = new Intent(CACHE_ACTION_DOWNLOAD, null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra(EXTRA_FROM_URI, trackItem.uri);
                                downloadIntent.putExtra(EXTRA_AUTOPLAY, true);
                                downloadIntent.putExtra(EXTRA_AUTOPLAY_INTENT, autoPlayIntent);
                                startService(downloadIntent);
                            }

                            eventName();
                            getString(R.string.Audio602843_activity_title);
                            Analytics.logEvent(SCREEN_NAME, EVENT_PLAY, ACTIVITY_NAME);
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            case GROUP_DOWNLOAD_ITEM:
                if(playlist != null) {
                    AudioItem trackItem = playlist.getItem(itemId);
                    if (trackItem != null && trackItem.isCacheable() && !trackItem.type.isLiveStream()) {
                        if(audioCacheService == null) {
                            Intent downloadIntent = new Intent(CACHE_ACTION_DOWNLOAD, null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra(EXTRA_FROM_URI, trackItem.uri);
                            downloadIntent.putExtra(EXTRA_AUTOPLAY, false);
                            startService(downloadIntent);
                        } else {
                            audioCacheService.downloadFile(trackItem.uri);
                        }
                    }
                }
                break;

            case GROUP_CANCEL_DOWNLOAD_ITEM:
                if(playlist != null && audioCacheService != null) {
                    AudioItem trackItem = playlist.getItem(itemId);
                    if(trackItem != null) {
                        audioCacheService.cancelDownload(trackItem.uri);
                    }
                }
                break;

            case GROUP_SELECT_ITEM:
            case GROUP_SELECT_ITEM_CHECBOX_ONLY:
                playTrackAt(itemId);

                eventName();
                getString(R.string.Audio602843_activity_title);
                Analytics.logEvent(SCREEN_NAME, EVENT_PLAY, ACTIVITY_NAME);
                break;

            // Pause and stop act only when the service plays this playlist and the row is its
            // current item, so choosing them on any other row does nothing.
            case GROUP_PAUSE_ITEM:
                if(audioService != null && playlist != null
                        && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;

            case GROUP_STOP_ITEM:
                if(audioService != null && playlist != null
                        && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;

            // For the current track the service seeks to 0 and the cached progress is cleared; for
            // other tracks only the cached progress is cleared, which needs the cache service
            // bound. The list redraws only when something was changed.
            case GROUP_RESET_PROGRESS_ITEM:
                if(audioService != null && playlist != null) {
                    boolean updateList = false;
                    if(playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if(audioCacheService != null) {
                            audioCacheService.setProgress2(playlist.getUri(itemId), 0);
                        }
                        updateList = true;
                    } else if(audioCacheService != null) {
                        audioCacheService.setProgress2(playlist.getUri(itemId), 0);
                        updateList = true;
                    }

                    if(updateList) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    }
                }
                break;

            case GROUP_DELETE_ITEM:
                if(playlist != null) {
                    AudioItem trackItem = playlist.getItem(itemId);
                    if(trackItem != null) {
                        if(audioCacheService == null) {
                            Intent deleteIntent = new Intent(CACHE_ACTION_DELETE, null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra(EXTRA_FROM_URI, trackItem.uri);
                            startService(deleteIntent);
                        } else {
                            audioCacheService.deleteFile(trackItem.uri);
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
     * Sets up the control bar and list, restores dialog and title state from the Bundle, then
     * picks the playlist source: a file load or a resource build when the manager is idle, or the
     * manager's current playlist while it is loading or expanding.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Receives track changed, etc. updates from playing player
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Audio602843_activity_title);

        // Inflates the control bar from a ViewStub; a null inflate result hides the stub.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if(stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the inflated layout's own id instead of assigning one.
            stub.setInflatedId(View.NO_ID);
            if(stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if(playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if(playButton != null) {
            playButton.setOnClickListener(this);
        }
        if(pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if(pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prev = (ImageButton) findViewById(R.id.prev);
        if(prev != null) prev.setOnClickListener(this);

        ImageButton next = (ImageButton) findViewById(R.id.next);
        if(next != null) next.setOnClickListener(this);

        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if(shuffleIndicator != null) shuffleIndicator.setOnClickListener(this);
        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if(repeatIndicator != null) repeatIndicator.setOnClickListener(this);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean trackInfoRequested;
        if(savedInstanceState != null) {
            // A pending lookup item in the Bundle counts as a track info request even when the
            // dialog itself was not showing.
            trackInfoRequested = savedInstanceState.getBoolean(SHOWING_TRACK_INFO_KEY);
            showingTrackInfo = trackInfoRequested;
            lastBadHtml = savedInstanceState.getString(LAST_BAD_HTML_KEY);

            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO_KEY);
            if(pendingTrackItem != null) {
                trackInfoRequested = true;
            }

            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_KEY);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_KEY);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_KEY);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR_KEY);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_KEY);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_KEY);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y_KEY, 0);

            statusText = savedInstanceState.getString(STATUS_TEXT_KEY);
            if(statusText != null) {
                setTrackTitleText(statusText);
            }

            progressPending = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY_KEY);
            refreshPending = savedInstanceState.getBoolean(NEED_REFRESH_ACTION_KEY);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE_KEY);
        } else {
            trackInfoRequested = false;
        }

        Intent intent = getIntent();
        if(intent != null) {
            // Read once per creation; a value of 0 or more is the track to play when the playlist
            // and service are both ready.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        if(!Audio602843_PlaylistManager.isLoadingOrExpanding(this)) {
            // Check if this playlist supports expansion
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio602843_track_types, R.array.Audio602843_track_files);
            if(playlistExpandable) {
                refreshPending = true;
                // A restored or requested track info dialog loads with max age 0 instead of 24
                // hours.
                loadPlaylistFile(!showingTrackInfo && !trackInfoRequested ? MAX_PLAYLIST_AGE_MILLISECS : 0L);
            } else {
                // Load predefined playlist
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.id = PLAYLIST_NAME;
                Playlist.PlaylistExpander playlistExpander = builder.fromResources(this,
                        R.array.Audio602843_track_files, R.array.Audio602843_track_titles,
                        R.array.Audio602843_track_descriptions, R.array.Audio602843_track_types);

                playlistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                playlistExpander.shuffleMode = getShuffleMode();
                playlistExpander.repeatMode = getRepeatMode();
                playlistExpander.name = getClass().getName();

                playlist = playlistExpander.build();

                refreshPlaylistView();
            }
        } else {
            // On a restore the expandable and refresh flags came from the Bundle, so they are
            // recomputed only on a fresh start.
            if(savedInstanceState == null) {
                refreshPending = playlistExpandable = Playlist.isExpandable(this, R.array.Audio602843_track_types, R.array.Audio602843_track_files);
            }

            playlist = Audio602843_PlaylistManager.getCurrentPlaylist();
            if(playlist != null) {
                refreshPlaylistView();
            }

            if(Audio602843_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if(display != null) displayRotation = display.getRotation();

        applyThemeColors(-1);
    }

    /**
     * The track info dialog inflates a fresh view each time it is created, and
     * resetTrackInfoDialog forces that by removing it. Both of its buttons clear showingTrackInfo
     * so it is not restored later.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch(id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).
                    setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialogInterface, int which) {
                            showingTrackInfo = false;
                        }
                    }).
                    setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialogInterface) {
                            showingTrackInfo = false;
                        }
                    }).
                    create();
                break;

            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog pd = new ProgressDialog(this);
                dialog = pd;
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        // Cancelling the progress dialog cancels the running lookup and forgets
                        // its item.
                        if(metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingTrackItem = null;

                            removeDialog(DIALOG_GETTING_TRACK_INFO);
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
     * Keeps the share item only when enabled and the refresh item only when refreshPending is set;
     * a refresh animation requested before the menu existed is started here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if(showShareMenuItem) {
            MenuItem item = menu.findItem(R.id.share);
            if(item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if(item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if(refreshPending) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if(progressPending) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.createOptionsMenu(inflater, menu);
    }

    /**
     * Cancels any running lookup and drops the service reference; unbinding and receiver removal
     * happen in onStop.
     */
    @Override
    public void onDestroy() {
        if(metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingTrackItem = null;
        audioService = null;

        if (blinkTimer != null) blinkTimer.stop();
        super.onDestroy();
    }

    /**
     * Handles the options menu: refresh saves the scroll position and starts an expansion, the
     * repeat items need a playlist, and share builds a text from the service or the playlist.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handledIt;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handledIt = true;
                break;

            case R.id.refresh:
                saveListScroll();
                expandPlaylist();
                eventName();
                getString(R.string.Audio602843_activity_title);
                Analytics.logEvent(SCREEN_NAME, EVENT_REFRESH, ACTIVITY_NAME);
                handledIt = true;
                break;

            case R.id.repeat_mode_all:
                if(playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handledIt = true;
                } else {
                    handledIt = false;
                }
                break;

            case R.id.repeat_mode_off:
                if(playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handledIt = true;
                } else {
                    handledIt = false;
                }
                break;

            case R.id.repeat_mode_single:
                if(playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handledIt = true;
                } else {
                    handledIt = false;
                }
                break;

            case R.id.share:
                String nowPlayingText = "";
                // With a prepared player the text is "listening to" plus the service's now-playing
                // text, then a space and the URL if the item has one. Otherwise the playlist's
                // current item is described, and with neither a label built from trackIndex is
                // used.
                if(audioService != null && audioService.isPrepared()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 &&
                            !nowPlaying.equals(getString(R.string.no_track))) {
                        nowPlayingText = getString(R.string.listening_to, nowPlaying);
                    }

                    AudioItem trackItem = audioService.getCurrentItem();
                    if (trackItem != null && trackItem.hasUrl()) {
                        if (nowPlayingText.length() > 0) {
                            nowPlayingText += " ";
                        }
                        nowPlayingText += trackItem.uri;
                    }
                } else if(playlist != null && playlist.getCurrentIndex() != -1) {
                    nowPlayingText = describeNowPlaying(playlist.getCurrentItem());
                }

                if(nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.listening_to, TrackLabels.getLabel(this, trackIndex));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(shareIntent);

                handledIt = true;
                break;

            // Both shuffle items report unhandled, so the superclass also sees them after the mode
            // has been set.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handledIt = false;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handledIt = false;
                break;

            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handledIt = true;
                break;

            default:
                handledIt = false;
                break;
        }

        return handledIt || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the list scroll position and current track each time the activity leaves the
     * foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListScroll();
        retainedInstance = false;
    }

    /**
     * For the info dialog, fills each section and shows its heading, separator and text only when
     * that field has text, hiding all three otherwise. The scroll position is applied in a posted
     * runnable because the ScrollView has no content height until layout has run.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch(id) {
            case DIALOG_TRACK_INFO:
                if(showingTrackInfo && trackInfoView != null) {
                    TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if(titleView != null) {
                        titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                                ? trackInfoTitle
                                : getString(R.string.track_has_no_title));
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if(artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                        if(artistLine != null) artistLine.setVisibility(View.VISIBLE);
                        if(artistView != null) {
                            artistView.setText(trackInfoArtist);
                            artistView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if(artistHeading != null) artistHeading.setVisibility(View.GONE);
                        if(artistLine != null) artistLine.setVisibility(View.GONE);
                        if(artistView != null) artistView.setVisibility(View.GONE);
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if(albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                        if(albumLine != null) albumLine.setVisibility(View.VISIBLE);
                        if(albumView != null) {
                            albumView.setText(trackInfoAlbum);
                            albumView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if(albumHeading != null) albumHeading.setVisibility(View.GONE);
                        if(albumLine != null) albumLine.setVisibility(View.GONE);
                        if(albumView != null) albumView.setVisibility(View.GONE);
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if(yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                        if(yearLine != null) yearLine.setVisibility(View.VISIBLE);
                        if(yearView != null) {
                            yearView.setText(trackInfoYear);
                            yearView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if(yearHeading != null) yearHeading.setVisibility(View.GONE);
                        if(yearLine != null) yearLine.setVisibility(View.GONE);
                        if(yearView != null) yearView.setVisibility(View.GONE);
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if(shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                        if(shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                        if(shoutcastView != null) {
                            shoutcastView.setText(trackInfoShoutcast);
                            shoutcastView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if(shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                        if(shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                        if(shoutcastView != null) shoutcastView.setVisibility(View.GONE);
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if(descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                        if(descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                        if(descriptionView != null) {
                            descriptionView.setText(trackInfoDescription);
                            descriptionView.setVisibility(View.VISIBLE);

                            // Restore the scroll position once the layout is done
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if(scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if(descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                        if(descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                        if(descriptionView != null) descriptionView.setVisibility(View.GONE);
                    }
                }
                break;

            // Starts the metadata fetch for pendingTrackItem. Live streams use StreamInfoTask
            // unless the URL equals lastBadHtml, in which case the info dialog opens at once with
            // empty stream data. Assets are read from the APK and everything else is fetched by
            // URL. With no pending item, the progress dialog is simply removed.
            case DIALOG_GETTING_TRACK_INFO: {
                final AudioItem targetTrackItem = pendingTrackItem;
                if(targetTrackItem != null) {
                    if(targetTrackItem.type.isLiveStream()) {
                        if(isNewHtml(targetTrackItem.uri)) {
                            pendingTrackItem = targetTrackItem;
                            StreamInfoTask streamTask = new StreamInfoTask(new Audio602843_TrackInfoLoadCallback(this, targetTrackItem));
                            metadataTask = streamTask;
                            streamTask.execute(new String[]{targetTrackItem.uri});
                        } else {
                            showStreamInfo(targetTrackItem, LoadResult.empty());
                        }
                        break;
                    }

                    // Non-stream items get a listener from Audio602843_TrackInfoReadyListener;
                    // assets are read from the app package and every other item is fetched by its
                    // URI.
                    pendingTrackItem = targetTrackItem;
                    TrackInfoListener listener = new Audio602843_TrackInfoReadyListener(this, targetTrackItem);

                    if(targetTrackItem.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(listener);
                        metadataTask = assetTask;
                        try {
                            String url = targetTrackItem.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // With playlist folder "sounds" and uri "a.mp3" the asset path is
                            // "sounds/a.mp3"; a null or empty folder leaves the uri unchanged.
                            String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            metadataTask = null;
                            pendingTrackItem = null;

                            if(handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                    }
                                });
                            }
                        }
                        break;
                    }

                    // Fetch data from URL
                    RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
                    metadataTask = remoteTask;
                    remoteTask.execute(new String[]{targetTrackItem.uri});
                    break;
                }

                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    });
                }
                break;
            }
        }
    }

    /**
     * Checks the submenu items that match the current shuffle and repeat modes, read through
     * getShuffleMode and getRepeatMode.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        if(shuffleModeItem != null) {
            SubMenu shuffleMode = shuffleModeItem.getSubMenu();
            if(shuffleMode != null) {
                int menuItemId = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem shuffleModeChecked = shuffleMode.findItem(menuItemId);
                if(shuffleModeChecked != null) {
                    shuffleModeChecked.setChecked(true);
                }
            }
        }

        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if(repeatModeItem != null) {
            SubMenu repeatMode = repeatModeItem.getSubMenu();
            if(repeatMode != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int menuItemId = R.id.repeat_mode_off;

                switch(mode) {
                    case ONE_TRACK:
                        menuItemId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        menuItemId = R.id.repeat_mode_all;
                        break;

                    default:
                        break;
                }
                MenuItem repeatModeChecked = repeatMode.findItem(menuItemId);
                if(repeatModeChecked != null) {
                    repeatModeChecked.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Finishes a sound request with pendingTrackIndex, which was stored before the prompt
     * appeared; only a grant of the first permission acts, and the pending state is cleared for
     * every request code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case REQUEST_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case REQUEST_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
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
     * For expandable playlists, an EXPANDED status from the manager starts a new expansion, and a
     * SAVED status reloads the saved file with the 24-hour age limit.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if(playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio602843_PlaylistManager.getStatus(this);
            if(status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }

            if(status == PlaylistStatus.SAVED) {
                loadPlaylistFile(MAX_PLAYLIST_AGE_MILLISECS);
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
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The info dialog's scroll position is taken from the live ScrollView only while the dialog is
     * showing; otherwise the key is not written and onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);

        if(pendingTrackItem != null) {
            bundle.putParcelable(GETTING_TRACK_INFO_KEY, pendingTrackItem);
        }

        bundle.putString(LAST_BAD_HTML_KEY, lastBadHtml);
        bundle.putBoolean(SHOWING_TRACK_INFO_KEY, showingTrackInfo);
        if(showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if(scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt(TRACK_INFO_SCROLL_Y_KEY, trackInfoScrollY);
            }
        }

        bundle.putString(TRACK_INFO_TITLE_KEY, trackInfoTitle);
        bundle.putString(TRACK_INFO_ALBUM_KEY, trackInfoAlbum);
        bundle.putString(TRACK_INFO_ARTIST_KEY, trackInfoArtist);
        bundle.putString(TRACK_INFO_YEAR_KEY, trackInfoYear);
        bundle.putString(TRACK_INFO_SHOUTCAST_KEY, trackInfoShoutcast);
        bundle.putString(TRACK_INFO_DESCRIPTION_KEY, trackInfoDescription);

        // Save the refresh button state so it can be restored when the menu is created
        bundle.putBoolean(START_PROGRESS_WHEN_ACTION_READY_KEY, progressPending);
        bundle.putBoolean(NEED_REFRESH_ACTION_KEY, refreshPending);

        bundle.putBoolean(PLAYLIST_IS_EXPANDABLE_KEY, playlistExpandable);

        bundle.putString(STATUS_TEXT_KEY, statusText);
    }

    /**
     * Binds AudioService with the START action and AudioCacheService, each only if not bound
     * already, and registers the three receivers. Each receiver field is nulled in onStop, so
     * registration happens once per start.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if(!serviceBound && !serviceBinding) {
            serviceBinding = true;

            Intent serviceIntent = new Intent(AUDIO_ACTION_START, null, this, AudioService.class);
            serviceIntent.putExtra(EXTRA_PLAYER_TYPE, 0);
            bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if(!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
            cacheBound = true;
        }

        if(audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter(STATE_CHANGED_BROADCAST);
            filter.addAction(NOW_PLAYING_TEXT_CHANGED_BROADCAST);
            filter.addAction(POSITION_CHANGED_BROADCAST);
            filter.addAction(TRACK_CHANGED_BROADCAST);
            filter.addAction(ERROR_BROADCAST);
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if(ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(RINGTONE_SET_BROADCAST);
            filter.addAction(RINGTONE_ERROR_BROADCAST);
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(PLAYLIST_LOADED_BROADCAST);
            filter.addAction(PLAYLIST_NOT_LOADED_BROADCAST);
            filter.addAction(PLAYLIST_SAVED_BROADCAST);
            filter.addAction(PLAYLIST_EXPANDED_BROADCAST);
            filter.addAction(PLAYLIST_ERROR_BROADCAST);
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        updatePlaybackUi();
    }

    /**
     * Reverses onStart: saves an expandable playlist unless the manager is busy with it, cancels
     * the cache sync, unbinds both services, unregisters the receivers and clears cached views.
     */
    @Override
    public void onStop() {
        super.onStop();

        if(playlistExpandable && !Audio602843_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistFile();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (serviceBinding || serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if(audioServiceReceiver != null) {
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

        stopRefreshAnimation();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (RINGTONE_SET_BROADCAST.equals(action)) {
            } else if (RINGTONE_ERROR_BROADCAST.equals(action)) {
            }
        }
    }

    /**
     * Applies the manager's results. On LOADED and EXPANDED the manager's playlist replaces this
     * one, keeping the current shuffle and repeat modes, and is pushed to the service; LOADED also
     * saves it at once. NOT_LOADED starts an expansion, and an ERROR_EXPANDING status stops the
     * refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (PLAYLIST_LOADED_BROADCAST.equals(action)) {
                // Computed before the playlist is replaced: true when the service is bound and has
                // no playlist or one matching the old playlist. With no service bound it is false.
                boolean playlistIsBeingPlayed = !(audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist));

                // Modes are read before the swap so the new playlist inherits the saved modes, or
                // the old playlist's.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio602843_PlaylistManager.getCurrentPlaylist();
                if(loadedPlaylist != null) {
                    playlist = loadedPlaylist;

                    // Set repeat and shuffle modes right after setting the playlist
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();

                    updateModeIcons();

                    // Save the reloaded playlist, right away
                    savePlaylistFile();

                    if(playlistIsBeingPlayed) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }

                    updatePlaybackUi();

                    if (audioService != null && isCurrentPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
                return;
            }

            if (PLAYLIST_NOT_LOADED_BROADCAST.equals(action)) {
                expandPlaylist();
                return;
            }

            if (PLAYLIST_EXPANDED_BROADCAST.equals(action)) {
                boolean playlistIsBeingPlayed = !(audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio602843_PlaylistManager.getCurrentPlaylist();
                if(loadedPlaylist != null) {
                    playlist = loadedPlaylist;

                    // Set repeat and shuffle modes right after setting the playlist
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();

                    updateModeIcons();

                    if(playlistIsBeingPlayed) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }

                stopRefreshAnimation();
                return;
            }

            if (!PLAYLIST_SAVED_BROADCAST.equals(action) && PLAYLIST_ERROR_BROADCAST.equals(action)) {
                String status = intent.getStringExtra(PLAYLIST_EXTRA_STATUS);

                if(status != null) {
                    // The status extra is an enum name, so an unknown name makes valueOf throw
                    // IllegalArgumentException.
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Applies player broadcasts to the control bar, ignoring every broadcast while the service is
     * not on this playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if(!isCurrentPlaylist()) return;

            if (STATE_CHANGED_BROADCAST.equals(action)) {
                String stateName = intent.getStringExtra(EXTRA_STATE);
                intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
                // STATE_CHANGED must carry EXTRA_STATE; a missing name makes valueOf throw.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    case Preparing:
                        if(audioService != null) {
                            setTrackTitleText(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if(seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // On stop the title is blanked unless it already shows the no-track text.
                        if(statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitleText("");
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

                // Redrawn after every state change so row indicators follow the player.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null) adapter.notifyDataSetChanged();
            } else if (POSITION_CHANGED_BROADCAST.equals(action)) {
                if(seekBar != null) {
                    int pos = intent.getIntExtra(EXTRA_SEEK_POSITION, 0);
                    seekBar.setProgress(pos);
                    setCurrentTimeText(TimeFormatter.format(pos));
                }
            } else if(NOW_PLAYING_TEXT_CHANGED_BROADCAST.equals(action)) {
                String nowPlayingText = intent.getStringExtra(EXTRA_NOW_PLAYING_TEXT);

                // An empty text shows the no-track string; while the player is stopped and a title
                // is set, a new text blanks the title instead.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if(audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
                        statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    nowPlayingText = "";
                }

                setTrackTitleText(nowPlayingText);
            } else if(!TRACK_CHANGED_BROADCAST.equals(action) && ERROR_BROADCAST.equals(action)) {
                String caption = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                if(caption != null) {
                    setTrackTitleText(caption);
                }
            }
        }
    }

    /**
     * Reconciles cache entries with the playlist off the main thread, reading the activity's
     * fields directly. A downloaded flag is cleared when caching is off or the file is missing; a
     * DOWNLOADED entry without the flag gets it back or falls to NONE. With the service bound it
     * also queues downloads and corrects playing states.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Boolean> {
        Audio602843 activity;

        @Override
        protected final Boolean doInBackground(Object... objects) {
            Playlist tmpPlaylist = activity.playlist;
            boolean somethingChanged = false;

            if(tmpPlaylist != null && activity.audioCacheService != null) {
                boolean cacheMedia = CacheSettings.isEnabled();
                boolean downloadQueued = CacheSettings.isAutoDownloadEnabled();

                final AudioService tmpService = activity.audioService;
                if(tmpService != null) {
                    // Only the service's current item, and only when the service plays this
                    // playlist, counts as now playing; it is then marked STREAMING, PLAYING or
                    // PAUSED, and any other entry still marked PLAYING or STREAMING becomes
                    // STOPPED.
                    boolean playingPlaylist = tmpPlaylist.matches(tmpService.getPlaylist());
                    AudioItem nowPlayingTrack = playingPlaylist ? tmpService.getCurrentItem() : AudioItem.empty();

                    int n = tmpPlaylist.size();
                    for (int i = 0; i < n && !isCancelled(); i++) {
                        AudioItem track = tmpPlaylist.getItem(i);
                        if (track == null) continue;

                        String url = track.uri;
                        boolean nowPlaying = track.matches(nowPlayingTrack);

                        if (activity.audioCacheService.isDownloaded(url)) {
                            // Check to see if media has been deleted
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                            if (cacheItem.downloaded) {
                                if (!(cacheMedia && activity.isLocalFileAvailable(cacheItem.fileName))) {
                                    activity.audioCacheService.setDownloaded(url, false);
                                    somethingChanged = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (cacheMedia && activity.isLocalFileAvailable(cacheItem.fileName)) {
                                    activity.audioCacheService.setDownloaded(url, true);
                                } else {
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                }

                                somethingChanged = true;
                            }

                            CacheItem.CacheState status = cacheItem.state;

                            // QUEUED entries start downloading only when auto-download is enabled
                            // and the track is cacheable and not a live stream.
                            if (downloadQueued && status == CacheItem.CacheState.QUEUED) {
                                if (track.isCacheable() && !track.type.isLiveStream()) {
                                    activity.audioCacheService.downloadFile(track.uri);
                                }
                            } else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
                                    && (!playingPlaylist || !nowPlaying)) {
                                // Marked as playing although it is not
                                activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                somethingChanged = true;
                            }
                        }

                        if (playingPlaylist && nowPlaying) {
                            if(tmpService.isPlaying()) {
                                if (tmpService.isStreaming()) {
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                }
                                somethingChanged = true;
                            } else if (tmpService.isPaused()) {
                                activity.audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                somethingChanged = true;
                            }
                        }
                    }
                } else {
                    // Without a bound player only the downloaded flags are reconciled; queued and
                    // playing states are left as they are.
                    int n = tmpPlaylist.size();
                    for (int i = 0; i < n && !isCancelled(); i++) {
                        AudioItem track = tmpPlaylist.getItem(i);
                        if (track == null) continue;

                        String url = track.uri;

                        if (activity.audioCacheService.isDownloaded(url)) {
                            // Check to see if media has been deleted
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                            if (cacheItem.downloaded) {
                                if (cacheMedia && activity.isLocalFileAvailable(cacheItem.fileName)) {
                                    continue;
                                }
                                activity.audioCacheService.setDownloaded(url, false);
                            } else {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (cacheMedia && activity.isLocalFileAvailable(cacheItem.fileName)) {
                                    activity.audioCacheService.setDownloaded(url, true);
                                } else {
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                }
                            }

                            somethingChanged = true;
                        }
                    }
                }
            }

            return somethingChanged;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Boolean somethingChanged) {
            // The list redraws only when the pass changed something and the task was not
            // cancelled.
            if(!isCancelled() && somethingChanged && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }
    }
}
