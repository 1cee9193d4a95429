/*
 * Shows a playlist of audio tracks in a RecyclerView and controls playback through a bound
 * AudioService, with a bound AudioCacheService for downloads and cached positions. onCreate either
 * builds the playlist directly from resource arrays or asks Audio604168_PlaylistManager to load or
 * expand it, and the manager's answers arrive as local broadcasts handled by
 * PlaylistManagerReceiver. onStart binds both services and registers three receivers; onStop
 * saves, cancels, unbinds and unregisters them, so the activity holds these links only while it is
 * started. The playlist field, audioService and cacheService are the shared state: the seek bar,
 * buttons, title and list rows are redrawn from the service state and from its broadcasts, and the
 * ringtone, notification and alarm actions go through a write-settings step, then a
 * storage-permission step, carried by the pending request fields. Shuffle and repeat modes are
 * kept in SharedPreferences and pushed to both the local and the service playlist.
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

public class Audio604168 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {
    /**
     * KEY_PREVIOUS_INDEX, KEY_STATUS and KEY_INDEX are keys in the activity's own preferences
     * (getPreferences), not in PLAYER_PREFS; saveListPosition writes all three, and
     * restoreListPosition reads KEY_INDEX back to scroll the list.
     */
    private static final String KEY_PREVIOUS_INDEX = "currentTrack";
    private static final String KEY_STATUS = "playerState";
    private static final String KEY_INDEX = "listIndex";
    /**
     * File name the playlist manager loads from and saves to; loadPlaylist, savePlaylist and
     * expandPlaylist all pass it under the FILENAME extra, so the three must agree.
     */
    private static final String SAVED_PLAYLIST_FILE_NAME = "Audio604168_playlist.json";
    /**
     * Name of the SharedPreferences file that getPrefs opens, holding the repeat and shuffle modes
     * under the two keys below as enum names.
     */
    private static final String PLAYER_PREFS = "net.mivorio.dev528355.app520497.AudioActivity";
    private static final String KEY_REPEAT_MODE = "REPEAT_MODE";
    /**
     * Holds Playlist.ShuffleMode.name(), written by setShuffleMode and read by savedShuffleMode.
     */
    private static final String KEY_PLAYLIST_MODE = "PLAYLIST_MODE";
    /**
     * Dialog ids for the managed-dialog API: showDialog builds through onCreateDialog once, then
     * onPrepareDialog runs on every show until removeDialog drops the instance.
     */
    private static final int GET_TRACK_INFO_DIALOG = 3;
    private static final int TRACK_INFO_DIALOG = 2;
    /**
     * Runtime-permission request codes; they are also the type argument of
     * requestStoragePermissionAndSet, and codes 1, 2 and 3 map to sound types 1, 2 and 4 for
     * setAsRingtoneOrSound.
     */
    private static final int PERMISSION_RINGTONE_REQUEST = 1;
    private static final int PERMISSION_NOTIFICATION_REQUEST = 2;
    private static final int PERMISSION_ALARM_REQUEST = 3;
    /**
     * Request code for the system write-settings screen, matched in onActivityResult to resume the
     * pending ringtone request.
     */
    private static final int CHANGE_WRITE_SETTINGS_REQUEST = 50;
    /**
     * Context menu group ids; each menu item's own id is the playlist position it acts on, which
     * onContextItemSelected reads back with getItemId and dispatches by group.
     */
    private static final int MENU_GROUP_SET_RINGTONE = 1;
    private static final int MENU_GROUP_SET_NOTIFICATION = 2;
    private static final int MENU_GROUP_SET_ALARM = 3;
    private static final int MENU_GROUP_SHARE = 4;
    private static final int MENU_GROUP_TRACK_INFO = 6;
    /**
     * The three download groups act only on items that are cacheable and are not live streams;
     * other items are passed over silently.
     */
    private static final int MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int MENU_GROUP_DOWNLOAD = 12;
    private static final int MENU_GROUP_CANCEL_DOWNLOAD = 13;
    private static final int MENU_GROUP_PLAY = 14;
    private static final int MENU_GROUP_PODCAST_ACTIONS = 15;
    private static final int MENU_GROUP_PAUSE = 16;
    private static final int MENU_GROUP_STOP = 17;
    private static final int MENU_GROUP_RESET_POSITION = 18;
    private static final int MENU_GROUP_DELETE_DOWNLOAD = 19;
    /**
     * Static, so one AdPolicy instance is shared by every instance of this activity; shouldShowAds
     * asks it with the placement name "none".
     */
    private static AdPolicy adHelper = new AdPolicy();
    private static boolean firstLaunch = true;
    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it
     * (track info results, error toasts) run on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * trackInfoScrollY and the trackInfo strings below hold what the track info dialog shows;
     * showTrackInfo fills them, onPrepareDialog copies them into the views, and
     * onSaveInstanceState/onCreate carry them across recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being looked up; non-null means a lookup is due or running. It is
     * parcelled on save, and in onCreate a restored value counts as the info dialog being shown.
     */
    AudioItem pendingItem;
    /**
     * Running info lookup task; cancelled when the progress dialog is cancelled and in onDestroy,
     * and cleared by showTrackInfo and resetTrackInfo when a result arrives.
     */
    TrackInfoTask infoTask;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Passed to TrackLabels.getLabel to build the fallback share text when no track text could be
     * made.
     */
    int currentIndex = -1;
    /**
     * Gate for filling the track info dialog; set just before showDialog(TRACK_INFO_DIALOG) and
     * cleared by the dialog's OK and cancel handlers.
     */
    boolean showingTrackInfo;
    /**
     * Live-stream URL compared by hasNewBadHtml: a stream whose URI equals it skips the
     * StreamInfoTask and shows an empty result. Saved under the "LastBad7Html" key.
     */
    volatile String lastBadHtml;
    /**
     * Result of Playlist.isExpandable for this activity's track arrays; when true the playlist
     * goes through the manager service, onStop saves it if unsaved, and onRestart re-expands or
     * reloads it.
     */
    private boolean playlistExpandable;
    private int controlsColor;
    /**
     * When set and no autoPlayTrack is pending, the first track is played once the service
     * connects or the list is refreshed; onCreate clears it.
     */
    private boolean autoPlayPending;
    /**
     * Last text put in the title view, written by setTrackTitle even when the view is missing, so
     * it can be saved and restored.
     */
    private String statusText;
    /**
     * Set when the activity hands over a non-configuration instance (a configuration change) and
     * cleared in onPause.
     */
    private boolean retainedInstance;
    /**
     * The refresh menu item, or null before the menu exists or when needRefresh removed it;
     * toggleRefreshSpinner and stopRefreshSpinner expand or collapse its action view.
     */
    private MenuItem refreshItem;
    /**
     * Records that the refresh spinner was asked for before the menu existed; onCreateOptionsMenu
     * starts it then. Saved and restored with the instance state.
     */
    private boolean progressWhenReady;
    /**
     * Whether the options menu keeps its refresh item; true only for an expandable playlist.
     */
    private boolean needRefresh;
    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private PendingTask infoLoader;
    /**
     * Read from PodcastPreferences on every onStart.
     */
    private PlayerType playbackMode = PlayerType.STREAM;
    private LocalBroadcastManager broadcastManager;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View trackInfoView;
    /**
     * Created lazily by showToast and reused for every mode message.
     */
    private Toast toast = null;
    /**
     * -1 in both fields means nothing is pending. pendingRequestCode holds the request code 1 to
     * 3, and pendingTrackIndex holds the list position of the track. Both are kept across the
     * settings screen and the permission dialog.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Start value for both tints until applyThemeColors replaces them: white with alpha 0xDF, read
     * as ARGB by setColorFilter and setTextColor.
     */
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;
    /**
     * serviceBound is set by the connection callback, bindRequested when bindService is called;
     * onStart binds only when both are false, and onStop unbinds if either is true, then clears
     * both.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Feature switches, all on: each gates one context menu entry or the toolbar share action, and
     * onContextItemSelected checks them again before acting.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareActionEnabled = true;
    private AudioServiceReceiver audioReceiver;
    private AudioCacheService cacheService;
    /**
     * Set true as soon as bindService is called in onStart, not only on connection, so a repeat
     * onStart does not bind twice and onStop unbinds a pending binding.
     */
    private boolean cacheBound;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Created afresh each time the cache service connects; onStop cancels it so it stops walking
     * the playlist.
     */
    private CacheSyncTask cacheTask;
    private AudioService audioService;
    /**
     * Phase of the blink: each timer tick shows currentTimeView when true and hides it when false,
     * then flips the flag. From false the ticks go hidden, shown, hidden, and so on.
     */
    private boolean titleBlinkOn = false;
    /**
     * Drives the blinking elapsed-time text while playback of this playlist is paused; started
     * from the connection, the Paused broadcast and a loaded playlist, and stopped by
     * stopTitleBlink and onDestroy.
     */
    private BlinkTimer blinkTimer =
            new BlinkTimer(new Runnable() {
                @Override
                public final void run() {
                    if (currentTimeView != null) {
                        if (titleBlinkOn) {
                            currentTimeView.setVisibility(View.VISIBLE);
                        } else
                            currentTimeView.setVisibility(View.INVISIBLE);

                        titleBlinkOn = !titleBlinkOn;
                    }
                }
            });
    /**
     * Polls the service position once a second to move the seek bar and elapsed text, rescheduling
     * itself only while the service reports it is playing, so a pause or stop ends the loop.
     */
    private Runnable progressRunnable =
            new Runnable() {
                @Override
                public final void run() {
                    // Either reference can be gone by the time the delayed run fires: onStop drops
                    // seekBar, onDestroy drops audioService.
                    if (audioService == null) {
                        return;
                    }
                    if (seekBar == null) {
                        return;
                    }

                    int currentPosition = audioService.getCurrentPosition();
                    // A position of -1 means the service has no position yet; the elapsed text
                    // then shows "0:00".
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }

                }
            };
    /**
     * On connection, takes the service reference, redraws the controls, starts the pause blink if
     * this playlist is paused, reconciles the service's playlist with ours, then runs any one-shot
     * auto-play and redraws the shuffle and repeat icons.
     */
    private ServiceConnection audioConnection =
            new ServiceConnection() {
                @Override
                public final void onServiceConnected(ComponentName className, IBinder service) {
                    ServiceBinder binder = (ServiceBinder) service;
                    // The binder carries a reference to the service, and the result can be null,
                    // which is why every later step checks audioService.
                    audioService = (AudioService) binder.serviceRef.get();

                    serviceBound = true;

                    // Runs before the playlist is reconciled, so it reflects whatever playlist the
                    // service already holds.
                    refreshPlaybackUi();

                    if (audioService != null) {
                        if (isPlayingThisPlaylist()) {
                            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                                if (blinkTimer != null) {
                                    blinkTimer.start();
                                }
                            }
                        }
                    }
                    if (playlist != null && audioService != null) {
                        Playlist playlist = audioService.getPlaylist();
                        // A service with a non-empty playlist keeps it; if isSameAs matches ours
                        // we adopt the service's instance so index and state are shared. A service
                        // with no or an empty playlist is handed ours.
                        if (playlist != null && playlist.size() != 0) {
                            if (Audio604168.this.playlist.isSameAs(playlist)) {
                                Audio604168.this.playlist = playlist;
                                audioService.retryCount = 0;
                                audioService.setAutoResume(false);
                                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                                // The adapter is null when refreshList has not run yet, as while
                                // the playlist is still loading through the manager.
                                if (adapter != null) {
                                    adapter.setPlaylist(playlist);
                                }
                            }
                        } else {
                            audioService.setPlaylist(Audio604168.this.playlist);

                            audioService.retryCount = 0;
                            audioService.setAutoResume(false);
                        }
                        // autoPlayTrack comes from the launching intent. Playback starts when the
                        // service is stopped, or when it is paused and isSameAs does not match our
                        // playlist; the request is cleared either way so it fires at most once.
                        if (autoPlayTrack >= 0) {
                            boolean playlistChanged = Audio604168.this.playlist.isSameAs(audioService.getPlaylist());
                            if (audioService.isStopped() || (audioService.isPaused() && !playlistChanged)) {
                                playTrackAt(autoPlayTrack);
                            }
                            autoPlayTrack = -1;
                            autoPlayPending = false;
                        } else if (autoPlayPending) {
                            playTrackAt(0);
                            autoPlayPending = false;
                        }
                    }
                    updateShuffleIcon(currentShuffleMode());
                    updateRepeatIcon(savedRepeatMode());
                }

                @Override
                public final void onServiceDisconnected(ComponentName name) {
                    serviceBound = false;
                }
            };
    /**
     * On connection, names the shared cache file and this activity's cache file, then starts a
     * CacheSyncTask to bring row states in line with disk and player; disconnection clears the
     * bound flag.
     */
    private ServiceConnection cacheConnection =
            new ServiceConnection() {
                @Override
                public final void onServiceConnected(ComponentName className,
                                                     IBinder service) {
                    ServiceBinder binder = (ServiceBinder) service;
                    cacheService = (AudioCacheService) binder.serviceRef.get();

                    cacheBound = true;

                    cacheService.setSharedCacheFile("audio_cache.dat");
                    cacheService.setActivityCacheFile("Audio604168_cache.dat");
                    cacheTask = new CacheSyncTask();
                    // The task reads the playlist, audio service and cache service through this
                    // back reference from its background thread.
                    cacheTask.activity = Audio604168.this;
                    cacheTask.execute();
                }

                @Override
                public final void onServiceDisconnected(ComponentName name) {
                    cacheBound = false;
                    infoLoader = null;
                }
            };
    /**
     * Rotation of the default display, recorded in onCreate; -1 until then.
     */
    private int displayRotation = -1;
    /**
     * Track index from the "AutoPlayTrack" intent extra, -1 when absent; consumed by the first of
     * onServiceConnected or refreshList that finds both the service and the playlist.
     */
    private int autoPlayTrack = -1;

    @Override
    protected final void applyColors(int background, int accentColor) {
        if (background != -1) {
            controlsColor = background;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(controlsColor);
            }
        }
        applyThemeColors(accentColor);
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                AudioItem playlistItem = playlist.getItem(position);
                if (playlistItem != null) {
                    menu.setHeaderTitle(playlistItem.title);
                    menu.add(MENU_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                if (ringtoneEnabled && hasTelephony()) {
                    menu.add(MENU_GROUP_SET_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
                }
                if (notificationEnabled) {
                    menu.add(MENU_GROUP_SET_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
                }
                if (alarmEnabled) {
                    menu.add(MENU_GROUP_SET_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (shareEnabled) {
                    menu.add(MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
                }
            } else {
                return;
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

    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrackAt(position);
        String event = getEventName();
        String value = getString(R.string.Audio604168_activity_title);
        Analytics.logEvent("Audio", "Play", "Audio604168");
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio604168_activity_title);
    }

    @Override
    protected final boolean shouldShowAds() {
        // Asks the shared AdPolicy whether ads may show here.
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

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == CHANGE_WRITE_SETTINGS_REQUEST) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    requestStoragePermissionAndSet(pendingRequestCode, pendingTrackIndex);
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

    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // The playlist is handed over before the intent so the TRACK_INDEX extra
                    // refers to this playlist; a null playlist sends index 0.
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("net.mivorio.dev528355.app520497.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("net.mivorio.dev528355.app520497.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    String event = getEventName();
                    String value = getString(R.string.Audio604168_activity_title);
                    Analytics.logEvent("Audio", "Play", "Audio604168");
                } else {
                    return;
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    return;
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    return;
                }
            } else if (id == R.id.prev) {
                // isPlayingThisPlaylist is true only with a non-null service, so the service calls
                // below cannot see null.
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    return;
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    return;
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles between sequential and shuffle; the mode is saved and a toast reports
                // the new state.
                if (currentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Each tap moves one step along the cycle OFF, ONE_TRACK, ALL_TRACKS and back to
                // OFF, e.g. OFF becomes ONE_TRACK with the "repeating current song" toast.
                Playlist.RepeatMode repeatMode = savedRepeatMode();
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

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position;
        switch (position = item.getItemId()) {
            case -1:
                return super.onContextItemSelected(item);
            default: {
                boolean trackPlayed = false;
                switch (item.getGroupId()) {
                    // Setting a sound first needs write-settings access (a no-op check below API
                    // 23); with it the flow goes straight to the storage permission, without it
                    // the settings screen is offered first. Types 1 to 3 match the permission
                    // request codes.
                    case MENU_GROUP_SET_RINGTONE:
                        if (ringtoneEnabled) {
                            if (canWriteSettings()) {
                                requestStoragePermissionAndSet(1, position);
                            } else {
                                requestSettingsPermission(1, position);
                            }
                        }
                        break;
                    case MENU_GROUP_SET_NOTIFICATION:
                        if (notificationEnabled) {
                            if (canWriteSettings()) {
                                requestStoragePermissionAndSet(2, position);
                            } else {
                                requestSettingsPermission(2, position);
                            }
                        }
                        break;
                    case MENU_GROUP_SET_ALARM:
                        if (alarmEnabled) {
                            if (canWriteSettings()) {
                                requestStoragePermissionAndSet(3, position);
                            } else {
                                requestSettingsPermission(3, position);
                            }
                        }
                        break;
                    case MENU_GROUP_SHARE:
                        // Shares the chosen row's text, not the playing track; a missing playlist
                        // or item shows an error toast and no chooser.
                        if (shareEnabled) {
                            Intent sendIntent = null;
                            if (playlist != null) {
                                AudioItem audioItem = playlist.getItem(position);
                                if (audioItem != null) {
                                    String trackText = buildNowPlayingText(audioItem);
                                    // If the built text is empty, the fallback label from
                                    // TrackLabels is shared instead.
                                    if (trackText.length() == 0) {
                                        trackText = getString(R.string.listening_to, TrackLabels.getLabel(this, currentIndex));
                                    }
                                    sendIntent = new Intent("android.intent.action.SEND");
                                    sendIntent.setType("text/plain");
                                    sendIntent.putExtra("android.intent.extra.TEXT", trackText);
                                } else {
                                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            }

                            if (sendIntent != null) {
                                startActivity(sendIntent);
                            }
                        }
                        break;
                    case MENU_GROUP_TRACK_INFO:
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                pendingItem = audioItem;
                                // The item is kept in pendingItem for onPrepareDialog and across a
                                // restart.
                                showDialog(GET_TRACK_INFO_DIALOG);
                            } else {
                                return true;
                            }
                        } else {
                            return true;
                        }
                        break;
                    case MENU_GROUP_DOWNLOAD_AND_PLAY:
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            // Download-and-play builds a PendingIntent that starts playback of
                            // this position once the download finishes, and hands it to the cache
                            // service.
                            if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                                // Each PendingIntent gets its own request code from RequestCodes
                                // so separate downloads don't resolve to one shared PendingIntent.
                                int requestCode = RequestCodes.next();
                                Playlist currentPlaylist = playlist;
                                String title = audioItem.title;
                                Intent playIntent = new Intent("net.mivorio.dev528355.app520497.audio.action.PLAY", null, this, AudioService.class);
                                playIntent.putExtra("net.mivorio.dev528355.app520497.extra.TRACK_INDEX", position);
                                playIntent.putExtra("net.mivorio.dev528355.app520497.extra.PLAYER_TYPE", 0);
                                if (currentPlaylist != null) {
                                    playIntent.putExtra("net.mivorio.dev528355.app520497.extra.PLAYLIST_ID", currentPlaylist.id);
                                }
                                // The manager prefix and a PendingIntent for the manager's load
                                // action travel with the play intent, so the service can reload
                                // this playlist from its saved file when it fires.
                                playIntent.putExtra("net.mivorio.dev528355.app520497.extra.PLAYLIST_MANAGER_PREFIX", Audio604168_PlaylistManager.getPrefix());
                                if (title != null && !title.isEmpty()) {
                                    playIntent.putExtra("net.mivorio.dev528355.app520497.extra.TITLE", title);
                                }
                                Intent loadIntent = Audio604168_PlaylistManager.createLoadIntent(this, "Audio604168_playlist.json");
                                playIntent.putExtra("net.mivorio.dev528355.app520497.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                                PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                                if (autoplayIntent != null) {
                                    // With the cache service bound the download is requested
                                    // directly; otherwise the service is started with a DOWNLOAD
                                    // intent carrying the same URI and autoplay intent.
                                    if (cacheService != null) {
                                        cacheService.download(audioItem.uri, false, true, autoplayIntent);
                                    } else {
                                        Intent intent = new Intent("net.mivorio.dev528355.app520497.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra("net.mivorio.dev528355.app520497.extra.FROM_URI", audioItem.uri);
                                        intent.putExtra("net.mivorio.dev528355.app520497.extra.AUTOPLAY", true);
                                        intent.putExtra("net.mivorio.dev528355.app520497.extra.AUTOPLAY_INTENT", autoplayIntent);
                                        startService(intent);
                                    }
                                    // Logged as a play when the download is queued, although
                                    // playback waits for it to finish.
                                    trackPlayed = true;
                                } else {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                        break;
                    case MENU_GROUP_DOWNLOAD:
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                                // A plain download with no autoplay, direct when bound and by
                                // intent when not.
                                if (cacheService == null) {
                                    Intent intent = new Intent("net.mivorio.dev528355.app520497.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("net.mivorio.dev528355.app520497.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("net.mivorio.dev528355.app520497.extra.AUTOPLAY", false);
                                    startService(intent);
                                } else {
                                    cacheService.startDownload(audioItem.uri);
                                }
                            }
                        }
                        break;
                    case MENU_GROUP_CANCEL_DOWNLOAD:
                        // Cancelling needs the bound cache service; there is no intent fallback
                        // here.
                        if (playlist != null && cacheService != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                cacheService.cancelDownload(audioItem.uri);
                            }
                        }
                        break;
                    case MENU_GROUP_PLAY:
                    // Podcast actions and play both just play the chosen position.
                    case MENU_GROUP_PODCAST_ACTIONS:
                        playTrackAt(position);
                        trackPlayed = true;
                        break;
                    case MENU_GROUP_PAUSE:
                        // Pause and stop act only when the service holds this playlist and the
                        // chosen row is its current track, so another row's menu cannot pause the
                        // playing one.
                        if (audioService != null && playlist != null
                                && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.retryCount = 0;
                            audioService.setAutoResume(false);
                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                        break;
                    case MENU_GROUP_STOP:
                        if (audioService != null && playlist != null
                                && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.retryCount = 0;
                            audioService.setAutoResume(false);
                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                        break;
                    // Resetting the position: for the track now playing in the service the player
                    // seeks to 0 and the cached position is cleared; for any other row only the
                    // cached position is cleared, which needs the bound cache service.
                    case MENU_GROUP_RESET_POSITION:
                        if (audioService != null && playlist != null) {
                            boolean positionReset = false;
                            if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                                audioService.retryCount = 0;
                                audioService.setAutoResume(false);
                                audioService.seekTo(0);
                                if (cacheService != null) {
                                    cacheService.setPlaybackPosition(playlist.getUri(position), 0);
                                }
                                positionReset = true;
                            } else if (cacheService != null) {
                                cacheService.setPlaybackPosition(playlist.getUri(position), 0);
                                positionReset = true;
                            }
                            // The list is redrawn only when a position was actually reset, since
                            // rows show the saved position.
                            if (positionReset) {
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                        break;
                    case MENU_GROUP_DELETE_DOWNLOAD:
                        // Deleting a download works with or without a bound cache service; the
                        // unbound path starts the service with a DELETE intent for the URI.
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                if (cacheService == null) {
                                    Intent intent = new Intent("net.mivorio.dev528355.app520497.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("net.mivorio.dev528355.app520497.extra.FROM_URI", audioItem.uri);
                                    startService(intent);
                                } else {
                                    cacheService.deleteDownload(audioItem.uri);
                                }
                            }
                        }
                        break;
                    default:
                        return super.onContextItemSelected(item);
                }
                // One analytics event covers every path that started or queued playback.
                if (trackPlayed) {
                    String event = getEventName();
                    String value = getString(R.string.Audio604168_activity_title);
                    Analytics.logEvent("Audio", "Play", "Audio604168");
                }
                return true;
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Fetched here because onStart registers the receivers with it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Audio604168_activity_title);

        // The player controls are inflated from a ViewStub into this activity's layout; if
        // inflation returns null the stub is hidden.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // The inflated controls keep the id given in their own layout.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Each button may be missing from the inflated layout, so listeners are set only on those
        // found.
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
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Row changes never change the RecyclerView's own size, so it can skip re-measuring
        // itself.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean wasShowingTrackInfo = false;
        // Restores the dialog state, track info strings, status title and menu flags saved by
        // onSaveInstanceState.
        if (savedInstanceState != null) {
            wasShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = wasShowingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A lookup in progress counts as showing info, which sets the playlist load below to a
            // max age of 0.
            if (pendingItem != null)
                wasShowingTrackInfo = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // A restored status title goes straight back into the title view.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // A missing extra gives -1, meaning no auto-play track.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            boolean fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // The manager already holds a loaded playlist (from an earlier instance), so it is reused
        // without a new load.
        if (Audio604168_PlaylistManager.isLoaded(this)) {
            if (savedInstanceState == null) {
                // Expandability and the refresh menu flag are recomputed only on a fresh start;
                // after recreation they came from the saved state.
                needRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Audio604168_track_types, R.array.Audio604168_track_files);
            }

            // A manager still expanding means a refresh is in flight, so the spinner is requested
            // again.
            if (Audio604168_PlaylistManager.isExpanding(this)) {
                toggleRefreshSpinner();
            }

            // The playlist the manager already holds is shown at once.
            Playlist loadedPlaylist = Audio604168_PlaylistManager.getPlaylist();
            if (loadedPlaylist != null) {
                playlist = loadedPlaylist;
                refreshList();
            }
        } else {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio604168_track_types, R.array.Audio604168_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                long maxAgeMillies = (showingTrackInfo || wasShowingTrackInfo) ? 0 : 86400000;
                loadPlaylist(maxAgeMillies);
            } else {
                // A non-expandable playlist is built right here from four parallel resource arrays
                // (files, titles, descriptions, types), using the same id as expandPlaylist.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio604168/playlist_75";
                expander = expander.fromResources(this, R.array.Audio604168_track_files, R.array.Audio604168_track_titles, R.array.Audio604168_track_descriptions, R.array.Audio604168_track_types);
                // initializer and expander name the same object, so the modes set next apply to
                // the playlist that build() returns.
                Playlist.PlaylistExpander initializer = expander;
                initializer.expandMode = Playlist.ExpandMode.AUTOMATIC;
                initializer.shuffleMode = currentShuffleMode();
                initializer.repeatMode = savedRepeatMode();
                playlist = expander.build();
                refreshList();
            }
        }
        // Hardware volume keys change the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, contentAdLayout);

        // "window" is the window service name, used to read the rotation of the default display.
        WindowManager windowManager = (WindowManager) getSystemService("window");
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 takes the active color from the toolbar theme.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case GET_TRACK_INFO_DIALOG: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                // Cancelling stops the lookup and removes the dialog so the next
                                // lookup builds a fresh one; with no task running, the cancel just
                                // dismisses it.
                                if (infoTask != null) {
                                    infoTask.cancel(true);
                                    infoTask = null;
                                    pendingItem = null;
                                    removeDialog(GET_TRACK_INFO_DIALOG);
                                }
                            }
                        });
                break;
            }
            case TRACK_INFO_DIALOG: {
                // Kept in a field because onPrepareDialog and onSaveInstanceState look up child
                // views in it after the dialog is created.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, 
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public final void onClick(DialogInterface dialog, int which) {
                                        // Clearing the flag on OK or cancel stops a restored
                                        // activity from bringing the dialog back.
                                        showingTrackInfo = false;
                                    }
                                })
                        .setOnCancelListener(
                                new DialogInterface.OnCancelListener() {
                                    @Override
                                    public final void onCancel(DialogInterface dialog) {
                                        showingTrackInfo = false;
                                    }
                                })
                        .create();
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }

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

        if (needRefresh) {
            // Kept so the spinner can be expanded later on the refresh item.
            refreshItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                toggleRefreshSpinner();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Finishes through the superclass's createOptionsMenu, which receives the inflater and the
        // menu.
        return super.createOptionsMenu(inflater, menu);
    }

    @Override
    public void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;

        audioService = null;

        blinkTimer.stop();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean processed = false;
        Playlist.ShuffleMode shuffleMode = null;

        switch (item.getItemId()) {
            case R.id.goto_current_track: {
                // This item only shows a "no current track" toast and does not scroll the list.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                processed = true;
                break;
            }
            case R.id.shuffle_mode_off:
            case R.id.shuffle_mode_on: {
                if (item.getItemId() == R.id.shuffle_mode_off) {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                } else {
                    shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                }
                setShuffleMode(shuffleMode, null);
                break;
            }
            case R.id.repeat_mode_off: {
                // The repeat options need a playlist; without one the item falls through to super.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    processed = true;
                    break;
                } else
                    break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    processed = true;
                    break;
                } else
                    break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    processed = true;
                    break;
                } else
                    break;
            }
            case R.id.refresh: {
                // The scroll position is saved first, since the expanded playlist replaces the
                // list contents and refreshList restores it.
                saveListPosition();
                expandPlaylist();
                String event = getEventName();
                String value = getString(R.string.Audio604168_activity_title);
                Analytics.logEvent("Audio", "Refresh", "Audio604168");
                processed = true;
                break;
            }
            case R.id.share: {
                // Share text: while the service is missing or unprepared it describes the
                // playlist's current item; otherwise it uses the service's now-playing text plus
                // the playing item's URI, e.g. "listening to X" followed by a space and the URI.
                String trackText = "";
                boolean lookingUpPlaylist = audioService == null || !audioService.isPrepared();
                if (lookingUpPlaylist) {
                    if (playlist == null || playlist.getCurrentIndex() == -1) {
                        lookingUpPlaylist = false;
                    } else {
                        trackText = buildNowPlayingText(playlist.getCurrentItem());
                    }
                } else {
                    String serviceTitle = audioService.getNowPlayingText();
                    // Text equal to the "no track" string is not shared as a title.
                    if (serviceTitle != null && serviceTitle.length() > 0 && !serviceTitle.equals(getString(R.string.no_track))) {
                        trackText = getString(R.string.listening_to, serviceTitle);
                    }
                    AudioItem playingItem = audioService.getCurrentItem();
                    if (playingItem != null && playingItem.hasUrl()) {
                        if (trackText.length() > 0) {
                            trackText = trackText + " ";
                        }
                        trackText = trackText + playingItem.uri;
                    }
                }

                // When nothing could be described, the share falls back to TrackLabels' label for
                // currentIndex.
                if (trackText.length() == 0) {
                    trackText = getString(R.string.listening_to, TrackLabels.getLabel(this, currentIndex));
                }

                Intent sendIntent = new Intent("android.intent.action.SEND");
                sendIntent.setType("text/plain");
                sendIntent.putExtra("android.intent.extra.TEXT", trackText);
                startActivity(sendIntent);
                processed = true;
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    // Without a service the stop item is consumed here and not passed to super.
                    return true;
                }
                processed = true;
                break;
            }
        }

        return processed || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Saved on every pause so the scroll position survives leaving the screen.
        saveListPosition();

        retainedInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == TRACK_INFO_DIALOG) {
            // A dialog shown again after its flag was cleared keeps its old contents.
            if (!showingTrackInfo) {
                return;
            }

            if (trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty or missing title shows the "no title" string; every other section
                    // is hidden entirely when its value is empty.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                        titleText.setText(trackInfoTitle);
                    else
                        titleText.setText(getString(R.string.track_has_no_title));
                }

                View trackInfoHeader = trackInfoView.findViewById(R.id.artist_heading);
                View trackInfoLine = trackInfoView.findViewById(R.id.artist_line);
                TextView trackInfoText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (trackInfoHeader != null) {
                        trackInfoHeader.setVisibility(View.VISIBLE);
                    }
                    if (trackInfoLine != null) {
                        trackInfoLine.setVisibility(View.VISIBLE);
                    }
                    if (trackInfoText != null) {
                        trackInfoText.setText(trackInfoArtist);
                        trackInfoText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (trackInfoHeader != null) {
                        trackInfoHeader.setVisibility(View.GONE);
                    }
                    if (trackInfoLine != null) {
                        trackInfoLine.setVisibility(View.GONE);
                    }
                    if (trackInfoText != null) {
                        trackInfoText.setVisibility(View.GONE);
                    }
                }
                trackInfoHeader = trackInfoView.findViewById(R.id.album_heading);
                trackInfoLine = trackInfoView.findViewById(R.id.album_line);
                trackInfoText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (trackInfoHeader != null) {
                        trackInfoHeader.setVisibility(View.VISIBLE);
                    }
                    if (trackInfoLine != null) {
                        trackInfoLine.setVisibility(View.VISIBLE);
                    }
                    if (trackInfoText != null) {
                        trackInfoText.setText(trackInfoAlbum);
                        trackInfoText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (trackInfoHeader != null) {
                        trackInfoHeader.setVisibility(View.GONE);
                    }
                    if (trackInfoLine != null) {
                        trackInfoLine.setVisibility(View.GONE);
                    }
                    if (trackInfoText != null) {
                        trackInfoText.setVisibility(View.GONE);
                    }
                }
                trackInfoHeader = trackInfoView.findViewById(R.id.year_heading);
                trackInfoLine = trackInfoView.findViewById(R.id.year_line);
                trackInfoText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (trackInfoHeader != null) {
                        trackInfoHeader.setVisibility(View.VISIBLE);
                    }
                    if (trackInfoLine != null) {
                        trackInfoLine.setVisibility(View.VISIBLE);
                    }
                    if (trackInfoText != null) {
                        trackInfoText.setText(trackInfoYear);
                        trackInfoText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (trackInfoHeader != null) {
                        trackInfoHeader.setVisibility(View.GONE);
                    }
                    if (trackInfoLine != null) {
                        trackInfoLine.setVisibility(View.GONE);
                    }
                    if (trackInfoText != null) {
                        trackInfoText.setVisibility(View.GONE);
                    }
                }
                trackInfoHeader = trackInfoView.findViewById(R.id.shoutcast_heading);
                trackInfoLine = trackInfoView.findViewById(R.id.shoutcast_line);
                trackInfoText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (trackInfoHeader != null) {
                        trackInfoHeader.setVisibility(View.VISIBLE);
                    }
                    if (trackInfoLine != null) {
                        trackInfoLine.setVisibility(View.VISIBLE);
                    }
                    if (trackInfoText != null) {
                        trackInfoText.setText(trackInfoShoutcast);
                        trackInfoText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (trackInfoHeader != null) {
                        trackInfoHeader.setVisibility(View.GONE);
                    }
                    if (trackInfoLine != null) {
                        trackInfoLine.setVisibility(View.GONE);
                    }
                    if (trackInfoText != null) {
                        trackInfoText.setVisibility(View.GONE);
                    }
                }
                trackInfoHeader = trackInfoView.findViewById(R.id.description_heading);
                trackInfoLine = trackInfoView.findViewById(R.id.description_line);
                TextView descText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (trackInfoHeader != null) {
                        trackInfoHeader.setVisibility(View.VISIBLE);
                    }
                    if (trackInfoLine != null) {
                        trackInfoLine.setVisibility(View.VISIBLE);
                    }
                    if (descText != null) {
                        descText.setText(trackInfoDescription);
                        descText.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll is applied after the dialog has laid out the
                            // new text; before layout there is nothing to scroll.
                            scrollView.post(
                                    new Runnable() {
                                        @Override
                                        public final void run() {
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                        }
                    }
                } else {
                    if (trackInfoHeader != null) {
                        trackInfoHeader.setVisibility(View.GONE);
                    }
                    if (trackInfoLine != null) {
                        trackInfoLine.setVisibility(View.GONE);
                    }
                    if (descText != null) {
                        descText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == GET_TRACK_INFO_DIALOG) {
            // Read once; a null item means there is nothing to look up, and an error toast is
            // posted instead.
            final AudioItem audioItem = pendingItem;
            if (audioItem != null) {
                String url = null;
                String folderName = null;
                Audio604168_TrackInfoCallback callback = null;
                if (audioItem.type.isLiveStream()) {
                    // Live streams are queried only when their URI differs from lastBadHtml; a
                    // match shows an empty result at once.
                    if (hasNewBadHtml(audioItem.uri)) {
                        pendingItem = audioItem;
                        TrackSearchCallback searchCallback = new TrackSearchCallback(this, audioItem);
                        StreamInfoTask streamInfoTask = new StreamInfoTask(searchCallback);
                        // Stored so cancelling the progress dialog or onDestroy can cancel it.
                        infoTask = streamInfoTask;
                        String[] strArray = new String[1];
                        strArray[0] = audioItem.uri;
                        streamInfoTask.execute(strArray);
                    } else {
                        showTrackInfo(audioItem, LoadResult.empty());
                    }
                } else {
                    pendingItem = audioItem;
                    callback = new Audio604168_TrackInfoCallback(this, audioItem);
                    if (audioItem.isAsset()) {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
                        infoTask = assetInfoTask;
                        url = audioItem.uri;
                        // Asset paths are relative to the playlist's folder, e.g. folder "music"
                        // and uri "a.mp3" open "music/a.mp3"; a null or empty folder uses the uri
                        // as is.
                        folderName = this.playlist != null ? this.playlist.folder : null;
                        if (folderName != null && !"".equals(folderName)) {
                            url = folderName + "/" + url;
                        }
                        try {
                            AssetFileDescriptor[] descriptors = new AssetFileDescriptor[1];
                            // openFd throws IOException when the asset cannot be opened as a
                            // descriptor; the catch then clears the lookup state.
                            descriptors[0] = getAssets().openFd(url);
                            assetInfoTask.execute(descriptors);
                        } catch (IOException ioException) {
                            ioException.printStackTrace();
                            infoTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                // Posted so the info is shown after onPrepareDialog returns, not
                                // from inside it.
                                handler.post(new Audio604168_ShowTrackRunnable(this, audioItem));
                            }
                        }
                    } else {
                        RemoteInfoTask remoteInfoTask = new RemoteInfoTask(callback);
                        infoTask = remoteInfoTask;
                        url = audioItem.uri;
                        remoteInfoTask.execute(new String[]{url});
                    }
                }
            } else if (handler != null) {
                handler.post(new ToastErrorRunnable(this));
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeItem != null) {
            SubMenu shuffleModeMenu = shuffleModeItem.getSubMenu();
            if (shuffleModeMenu != null) {
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();
                int shuffleResId = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem selectedModeItem = shuffleModeMenu.findItem(shuffleResId);
                if (selectedModeItem != null) {
                    selectedModeItem.setChecked(true);
                }
            }
        }
        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null) {
            SubMenu repeatModeMenu = repeatModeItem.getSubMenu();
            if (repeatModeMenu != null) {
                Playlist.RepeatMode repeatMode = savedRepeatMode();
                int repeatResId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        repeatResId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatResId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem selectedModeItem = repeatModeMenu.findItem(repeatResId);
                if (selectedModeItem != null) {
                    selectedModeItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Only the first result is checked because each request asks for a single permission.
     * pendingTrackIndex holds the track position, and request code 3 maps to sound type 4. The
     * pending state is cleared afterwards whatever the outcome, including for codes passed to the
     * superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_RINGTONE_REQUEST: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrSound(pendingTrackIndex, 1);
                }
                break;
            }
            case PERMISSION_NOTIFICATION_REQUEST: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrSound(pendingTrackIndex, 2);
                }
                break;
            }
            case PERMISSION_ALARM_REQUEST: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrSound(pendingTrackIndex, 4);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus initialStatus = Audio604168_PlaylistManager.getStatus(this);
            if (initialStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (initialStatus == PlaylistStatus.SAVED) {
                loadPlaylist(86400000);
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

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        AudioItem pendingItem_ = pendingItem;
        if (pendingItem_ != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem_);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View v = trackInfoView.findViewById(R.id.scrollview);
            if (v != null) {
                trackInfoScrollY = v.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();

        playbackMode = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            // The binding intent carries the START action and player type 0.
            Intent intent = new Intent("net.mivorio.dev528355.app520497.audio.action.START", null, this, AudioService.class);
            intent.putExtra("net.mivorio.dev528355.app520497.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
            cacheBound = true;
        }

        // Each receiver field is null after onStop, so registration happens once per start.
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
            IntentFilter filter = new IntentFilter("net.mivorio.dev528355.app520497.Audio604168.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("net.mivorio.dev528355.app520497.Audio604168.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("net.mivorio.dev528355.app520497.Audio604168.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("net.mivorio.dev528355.app520497.Audio604168.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("net.mivorio.dev528355.app520497.Audio604168.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        // May run before the connection arrives; with no service the controls show the empty "no
        // track" state.
        refreshPlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio604168_PlaylistManager.isSaved(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Only one unbind per bind: the flags are cleared right after unbinding.
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        // Also unbinds when the bind was only requested and the connection has not arrived yet.
        if (bindRequested || serviceBound) {
            unbindService(audioConnection);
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
        // With seekBar null the pending progress poll returns without touching the bar;
        // refreshPlaybackUi looks both views up again.
        trackTitleView = null;
        seekBar = null;

        stopRefreshSpinner();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Starts the refresh spinner if the menu item exists; otherwise it records the request in
     * progressWhenReady for onCreateOptionsMenu.
     */
    private void toggleRefreshSpinner() {
        boolean updateNeeded = (refreshItem == null);
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            updateNeeded = false;
        }
        progressWhenReady = updateNeeded;
    }

    /**
     * Collapses the spinner and clears any deferred request.
     */
    private void stopRefreshSpinner() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        progressWhenReady = false;
    }

    /**
     * Redraws the seek bar, times, title and play/pause buttons from the service when it holds
     * this playlist; otherwise resets them to the disabled "no track" state and redraws the list.
     * Does nothing if the layout has no seek bar.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }

        int position = -1;
        if (audioService != null && isPlayingThisPlaylist()) {
            seekBar.setEnabled(true);
            // An unprepared player only resets the bar; duration and position are read once it is
            // prepared.
            if (audioService.isPrepared()) {
                seekBar.setMax(audioService.getDuration());
                // The service's text replaces the title only when no title view is cached yet or
                // the shown text is missing or the "no track" string.
                if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                    String serviceName = audioService.getNowPlayingText();
                    setTrackTitle(serviceName);
                }

                position = audioService.getCurrentPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }

                position = audioService.getDuration();
                if (position != -1) {
                    setTotalTimeText(TimeFormatter.format(position));
                } else {
                    setTotalTimeText("0:00");
                }

                // Starts the once-a-second poll; progressRunnable keeps rescheduling itself while
                // playback lasts.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressRunnable, 1000L);
                }
            } else {
                seekBar.setProgress(0);
            }
            seekBar.setOnSeekBarChangeListener(
                    new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                            // Only user drags seek; the progress set by the poll and by broadcasts
                            // arrives with fromUser false and is ignored.
                            if (fromUser && audioService != null) {
                                if (isPlayingThisPlaylist()) {
                                    audioService.seekTo(progress);
                                }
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

            updatePlayPauseButtons(audioService.isPlaying());
        } else {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopTitleBlink();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Builds "title (artist, album, year) uri" from the non-empty parts, then wraps it in the
     * listening_to string. Example: title "Song", artist "Ann", no album, year "1999" gives "Song
     * (Ann, 1999)" plus a space and the URI if the item has a URL.
     */
    private String buildNowPlayingText(AudioItem item) {
        String trackText = "";
        if (item != null) {
            String title = item.title;
            boolean hasTitle = (title != null && title.length() > 0);
            if (hasTitle) {
                trackText = title;
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = (artist != null && artist.length() > 0);

                boolean hasAlbum = (album != null && album.length() > 0);

                boolean hasYear = (year != null && year.length() > 0);
                if (hasArtist || hasAlbum || hasYear) {
                    trackText = trackText + " (";
                    if (hasArtist) {
                        trackText = trackText + artist;
                        if (hasAlbum) {
                            trackText = trackText + ", " + album;
                            if (hasYear) {
                                trackText = trackText + ", " + year;
                            }
                        } else if (hasYear) {
                            trackText = trackText + ", " + year;
                        }
                    } else if (hasAlbum) {
                        trackText = trackText + album;
                        if (hasYear) {
                            trackText = trackText + ", " + year;
                        }
                    } else if (hasYear) {
                        trackText = trackText + year;
                    }

                    trackText = trackText + ")";
                }
                if (item.hasUrl()) {
                    if (trackText.length() > 0) {
                        trackText = trackText + " ";
                    }
                    trackText = trackText + item.uri;
                }
            } else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    trackText = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, trackText);
    }

    /**
     * Stops the blink and leaves the elapsed time visible, so it cannot stay hidden mid-blink; it
     * does nothing before the time view has been looked up.
     */
    private void stopTitleBlink() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Exactly one of play and pause is visible: pause only while playing and the service holds
     * this playlist.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean playActive = playing && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playActive) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playActive) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The time and title views are looked up on first use and cached; onStop drops the title view
     * so it is looked up again.
     */
    private void setTotalTimeText(String timeText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }

    private void setCurrentTimeText(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    private void setTrackTitle(String title) {
        // Stored first so the title survives even when the view is not in the layout.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * True whenever the service's playlist matches ours by isSameAs, whether it is playing, paused
     * or stopped.
     */
    private boolean isPlayingThisPlaylist() {
        boolean playing = false;
        if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist())) {
            playing = true;
        }
        return playing;
    }

    /**
     * Applies a repeat mode to the service, the local playlist and the icon, stores it
     * synchronously with commit, and shows the message if one is given; the options menu passes
     * null so no toast appears.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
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
                editor.putString(KEY_REPEAT_MODE, mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Applies a shuffle mode: the local playlist is reshuffled each time SHUFFLE is chosen, the
     * service's playlist gets the mode too, and the choice is stored and reported like the repeat
     * mode.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        Playlist audioServicePlaylist;
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        if (audioService != null) {
            audioServicePlaylist = audioService.getPlaylist();
        } else {
            audioServicePlaylist = null;
        }
        if (audioServicePlaylist != null) {
            audioServicePlaylist.shuffleMode = mode;
            // The service's copy is only reshuffled if it does not already share this playlist's order
            if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !audioServicePlaylist.hasSameOrder(playlist))) {
                audioServicePlaylist.shuffle();
            }
        }
        updateShuffleIcon(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(KEY_PLAYLIST_MODE, mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OFF uses the plain repeat icon in the inactive color; ONE_TRACK uses the repeat-one icon in
     * the active color; ALL_TRACKS uses the plain icon and ends with the active color in SRC_IN,
     * set after the switch.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            int color;
            switch (mode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * SHUFFLE keeps the current drawable and only changes its tint to the active color; SEQUENTIAL
     * resets the drawable and uses the inactive color.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton recyclerViewFindViewById = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (recyclerViewFindViewById != null) {
            int color;
            switch (mode) {
                case SEQUENTIAL: {
                    recyclerViewFindViewById.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;
                }
                case SHUFFLE: {
                    color = activeColor;
                    break;
                }
                default: {
                    recyclerViewFindViewById.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    recyclerViewFindViewById.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            recyclerViewFindViewById.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * True for a non-null URL that differs from lastBadHtml; a null URL gives false.
     */
    private boolean hasNewBadHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Picks the active color (the argument, or the toolbar theme's contrast color when it is -1)
     * and derives the inactive color from the theme, falling back to the active color without a
     * theme attribute. Play, pause, prev, next and time texts get the active color, the mode
     * indicators the inactive one.
     */
    private void applyThemeColors(int playlistTextColor) {
        if (playlistTextColor != -1) {
            activeColor = playlistTextColor;
        } else {
            int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                activeColor = ThemeUtils.getContrastColor(ThemeUtils.obtainTheme(this, themeId));
            }
        }
        inactiveColor = activeColor;
        int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.obtainTheme(this, themeId), activeColor);
        }

        ImageView controlView = (ImageView) findViewById(R.id.play);
        if (controlView != null) {
            controlView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        controlView = (ImageView) findViewById(R.id.pause);
        if (controlView != null) {
            controlView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView viewF = (TextView) findViewById(R.id.track_title);
        if (viewF != null) {
            viewF.setTextColor(activeColor);
        }
        viewF = (TextView) findViewById(R.id.time_current);
        if (viewF != null) {
            viewF.setTextColor(activeColor);
        }
        controlView = (ImageView) findViewById(R.id.prev);
        if (controlView != null) {
            controlView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        controlView = (ImageView) findViewById(R.id.next);
        if (controlView != null) {
            controlView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        controlView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (controlView != null) {
            controlView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        controlView = (ImageView) findViewById(R.id.indicator_repeat);
        if (controlView != null) {
            controlView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        viewF = (TextView) findViewById(R.id.time_total);
        if (viewF != null) {
            viewF.setTextColor(activeColor);
        }
    }

    /**
     * Maps sound types 1, 2 and 4 to their display names for error messages; any other type
     * throws. Request code 3 is translated to type 4 before it gets here.
     */
    private String getSoundTypeName(int soundType) {
        int resId = 0;
        switch (soundType) {
            case 1:
                resId = R.string.ringtone;
                break;
            case 2:
                resId = R.string.notification_sound;
                break;
            case 4:
                resId = R.string.alarm_sound;
                break;
            default:
                IllegalArgumentException formattedEx = new IllegalArgumentException("Invalid type: ".concat(String.valueOf(soundType)));
                throw formattedEx;
        }
        return getString(resId);
    }

    /**
     * Sets the index in the local playlist, hands the playlist to the service and sends a play
     * intent for that index. Nothing is sent when the adapter has no item there or no service
     * reference is held.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = null;
        if (adapter != null) {
            audioItem = (AudioItem) adapter.getItem(index);
        }

        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setAutoResume(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("net.mivorio.dev528355.app520497.extra.TRACK_INDEX", index);
            startService(intent);

            // Dropped so the next setTrackTitle looks the view up again.
            trackTitleView = null;

            // A reference kept from before onStop but with no live binding: it binds again with
            // the same intent and lets the connection redraw; otherwise the controls are redrawn
            // at once.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * Checks, in order, mounted external storage, a playlist, a valid position, a non-live item,
     * and telephony for type 1; any failure shows a toast. On success SetRingtoneService gets the
     * item, the playlist folder and the type.
     */
    private void setAsRingtoneOrSound(int position, int type) {
        AudioItem item;
        String typeName;

        boolean audioStorageMounted = isExternalStorageMounted();
        if (audioStorageMounted) {
            if (playlist != null) {
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                } else {
                    item = null;
                }

                if (item != null) {
                    if (!item.type.isLiveStream()) {
                        if (hasTelephony() || type != 1) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("net.mivorio.dev528355.app520497.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("net.mivorio.dev528355.app520497.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("net.mivorio.dev528355.app520497.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                            return;
                        }
                    } else {
                        typeName = getSoundTypeName(type);
                        String messageText = getString(R.string.unable_to_set_live_stream, typeName);

                        Toast.makeText(this, messageText, Toast.LENGTH_LONG).show();
                        return;
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    return;
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            }
        } else {
            typeName = getSoundTypeName(type);
            String messageText = getString(R.string.unable_to_set_no_external_storage, typeName);

            Toast.makeText(this, messageText, Toast.LENGTH_LONG).show();
        }
    }

    /** The lookup is over: no task runs and no item waits for its info. */
    void resetTrackInfo() {
        infoTask = null;
        pendingItem = null;
    }

    /** New info opens at the top of the dialog. */
    void resetTrackInfoScroll() {
        trackInfoScrollY = 0;
    }

    /** The info dialog is built afresh for the new values. */
    void clearTrackInfoState() {
        removeDialog(TRACK_INFO_DIALOG);
    }

    /**
     * Clears the lookup state at once, then on the UI thread removes the progress dialog, turns
     * the result into the info strings and shows the info dialog. A null result, or the
     * LoadResult.empty() instance, shows only the item's title and description.
     */
    void showTrackInfo(final AudioItem item, final LoadResult result) {
        infoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(
                    new Runnable() {
                        @Override
                        public final void run() {
                            // Removing it rather than dismissing it means the next lookup builds a
                            // fresh progress dialog.
                            removeDialog(GET_TRACK_INFO_DIALOG);
                            String trackInfo = "";
                            if (result != null && result != LoadResult.empty()) {
                                String nl = System.getProperty("line.separator");
                                // A stream's song title goes below the item title after a blank
                                // line, e.g. "Radio", a blank line, then "Song".
                                if (result.getSongTitle().length() > 0) {
                                    trackInfoTitle = item.title + nl + nl + result.getSongTitle();
                                } else {
                                    trackInfoTitle = item.title;
                                }

                                // Any non-zero online value counts as online; the stats lines are
                                // joined with the platform line separator, bitrate last with no
                                // separator after it.
                                int status = result.online;
                                String statusText_;
                                if (status != 0) {
                                    statusText_ = getString(R.string.metadata_status_online);
                                } else {
                                    statusText_ = getString(R.string.metadata_status_offline);
                                }
                                trackInfo = statusText_ + nl;

                                String format = getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners);
                                trackInfo = trackInfo + format + nl;

                                format = getString(R.string.metadata_peak_listeners, result.peakListeners);
                                trackInfo = trackInfo + format + nl;

                                format = getString(R.string.metadata_max_listeners, result.maxListeners);
                                trackInfo = trackInfo + format + nl;

                                format = getString(R.string.metadata_bitrate, result.bitrate);
                                trackInfo = trackInfo + format;
                            } else {
                                trackInfoTitle = item.title;
                            }

                            trackInfoShoutcast = trackInfo;
                            // Artist, album and year are cleared, so those sections are hidden for
                            // any item shown this way.
                            trackInfoArtist = "";
                            trackInfoAlbum = "";
                            trackInfoYear = "";
                            trackInfoDescription = item.description;
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            // showingTrackInfo has to be true first, or onPrepareDialog leaves the
                            // fields unfilled.
                            showDialog(TRACK_INFO_DIALOG);

                            hasNewBadHtml(item.uri);
                        }
                    });
        }
    }

    /**
     * One Toast is reused so rapid changes update a single message.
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
     * Both buttons share one click listener, which tells them apart by the which argument; the
     * cancel listener covers back presses and touches outside.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener okListener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, okListener).setNegativeButton(android.R.string.cancel, okListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Records the pending request, then: without the storage permission, shows a rationale dialog
     * when the system advises one or asks right away; with it, sets the sound at once and clears
     * the pending state. A permission answer arrives in onRequestPermissionsResult.
     */
    private void requestStoragePermissionAndSet(final int type, final int trackIndex) {
        pendingRequestCode = type;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                String requestMessage = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            // BUTTON_NEGATIVE and any other button drop the pending request.
                            case DialogInterface.BUTTON_POSITIVE: {
                                // pendingRequestCode is read at click time; it doubles as the
                                // permission request code, so the result is routed by the sound
                                // type.
                                ActivityCompat.requestPermissions(Audio604168.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRequestCode);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE: {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                            default: {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };

                showConfirmDialog(requestMessage, okListener, cancelListener);
            } else {
                // The type doubles as the request code, matching the cases in
                // onRequestPermissionsResult.
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, type);
            }
        } else {
            // Request code 3 becomes sound type 4, the same mapping as in
            // onRequestPermissionsResult.
            switch (type) {
                case PERMISSION_RINGTONE_REQUEST: {
                    setAsRingtoneOrSound(trackIndex, 1);
                    break;
                }
                case PERMISSION_NOTIFICATION_REQUEST: {
                    setAsRingtoneOrSound(trackIndex, 2);
                    break;
                }
                case PERMISSION_ALARM_REQUEST: {
                    setAsRingtoneOrSound(trackIndex, 4);
                    break;
                }
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Records the pending request and asks the user to open the system write-settings page; the
     * outcome comes back in onActivityResult under CHANGE_WRITE_SETTINGS_REQUEST, and declining or
     * cancelling drops the request.
     */
    private void requestSettingsPermission(final int type, final int trackIndex) {
        pendingRequestCode = type;
        pendingTrackIndex = trackIndex;
        String requestMessage = getString(R.string.write_settings_permission_request);

        DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        // The page is opened for this app's own package, given as a package URI.
                        intent.setData(Uri.parse("package:net.mivorio.dev528355.app520497"));
                        startActivityForResult(intent, CHANGE_WRITE_SETTINGS_REQUEST);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE: {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                    }
                    default: {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                    }
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };

        showConfirmDialog(requestMessage, okListener, cancelListener);
    }

    /**
     * Lower-cases "Audio" and appends "_event", giving "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Puts an empty playlist built with this activity's id and saved modes into the manager, then
     * starts the EXPAND action with the resource array ids and file name; the manager answers with
     * PLAYLIST_EXPANDED or ERROR, and the spinner runs until then.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("net.mivorio.dev528355.app520497.Audio604168.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio604168_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio604168/playlist_75";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        Playlist.ShuffleMode shuffleMode = currentShuffleMode();
        expander.shuffleMode = shuffleMode;
        Playlist.RepeatMode repeatMode = savedRepeatMode();
        expander.repeatMode = repeatMode;

        Playlist playlistToExpand = expander.build();
        Audio604168_PlaylistManager.setPlaylist(playlistToExpand);

        expandIntent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.FILES_RES_ID", R.array.Audio604168_track_files);
        expandIntent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio604168_track_titles);
        expandIntent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio604168_track_descriptions);
        expandIntent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio604168_track_types);
        expandIntent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.FILENAME", SAVED_PLAYLIST_FILE_NAME);
        // Asks the manager to save the expanded playlist to SAVED_PLAYLIST_FILE_NAME once it is
        // done.
        expandIntent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(expandIntent);

        toggleRefreshSpinner();
    }

    /**
     * Asks the manager to load the saved file if it is no older than the given age; the answer is
     * PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which triggers an expand.
     */
    private void loadPlaylist(long maxAgeMillies) {
        Intent loadIntent = new Intent("net.mivorio.dev528355.app520497.Audio604168.PlaylistManager.action.LOAD", null, this, Audio604168_PlaylistManager.class);
        loadIntent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.FILENAME", SAVED_PLAYLIST_FILE_NAME);
        loadIntent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillies);

        startService(loadIntent);
    }

    private void savePlaylist() {
        Intent saveIntent = new Intent("net.mivorio.dev528355.app520497.Audio604168.PlaylistManager.action.SAVE", null, this, Audio604168_PlaylistManager.class);
        saveIntent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.FILENAME", SAVED_PLAYLIST_FILE_NAME);

        // The manager saves the playlist it holds, so ours is handed over before the SAVE intent.
        Audio604168_PlaylistManager.setPlaylist(playlist);

        startService(saveIntent);
    }

    // Hands a freshly loaded playlist to the service, keeping its current track where possible
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist currentPlaylist = audioService.getPlaylist();
            if (currentPlaylist != null) {
                // When the service's playlist is not our own object, it is replaced only if it is
                // the same playlist as the new one. A service holding another playlist is left
                // untouched.
                if (!currentPlaylist.isEqualTo(playlist)) {
                    if (!currentPlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's own index is trusted only if both lists are in the same order
                    // and the item at that index is still the one the service reports as current.
                    // Otherwise the current item is looked up in the new playlist, first as an item
                    // and then by URI, giving -1 when the service has no current item.
                    int oldCurrentIndex = currentPlaylist.getCurrentIndex();
                    if (oldCurrentIndex == -1 || !currentPlaylist.matches(newPlaylist) || !AudioItem.areSame(currentPlaylist.getItem(oldCurrentIndex), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            oldCurrentIndex = newPlaylist.indexOf(item);
                            if (oldCurrentIndex == -1) {
                                oldCurrentIndex = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            oldCurrentIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(oldCurrentIndex)) {
                        newPlaylist.setCurrentIndex(oldCurrentIndex);
                    }
                }
                // The new playlist takes the service's playback state so the rows show what is
                // playing.
                newPlaylist.playerState = audioService.getState();
            }
            // Reached also when the service had no playlist; it then simply receives the new one.
            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

    /**
     * Creates the adapter on first use or swaps the playlist into the existing one, restores the
     * saved scroll position, then runs a pending auto-play when both playlist and service exist.
     */
    private void refreshList() {
        if (recyclerView != null) {
            RecyclerView.Adapter recyclerViewAdapter = recyclerView.getAdapter();
            if (recyclerViewAdapter == null) {
                // The activity is passed in three roles: context and both PlaylistAdapter listener
                // interfaces it implements.
                recyclerViewAdapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio604168);

                recyclerView.setAdapter(recyclerViewAdapter);
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerViewAdapter;
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            restoreListPosition();

            if (playlist != null && audioService != null) {
                // Same rule as on connection: play when stopped, or when paused and isSameAs does
                // not match; here the default first-track auto-play is held to that rule too.
                if (autoPlayTrack >= 0) {
                    boolean playlistChanged = playlist.isSameAs(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !playlistChanged)) {
                        playTrackAt(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                } else if (autoPlayPending) {
                    boolean playlistChanged = playlist.isSameAs(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !playlistChanged)) {
                        playTrackAt(0);
                    }
                } else {
                    return;
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * Uses the PLAYER_PREFS file, separate from the activity's own preferences used for the list
     * position.
     */
    private SharedPreferences getPrefs() {
        SharedPreferences prefs = getSharedPreferences(PLAYER_PREFS, Context.MODE_PRIVATE);
        return prefs;
    }

    /**
     * The stored value wins; the playlist, then the service, then OFF are used only if no
     * preferences object came back. An unknown stored name makes valueOf throw.
     */
    private Playlist.RepeatMode savedRepeatMode() {
        Playlist.RepeatMode mode = savedRepeatModeValue();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Same fallback order as savedRepeatMode: stored value, playlist, service, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode currentShuffleMode() {
        Playlist.ShuffleMode mode = savedShuffleMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    private Playlist.RepeatMode savedRepeatModeValue() {
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode mode = null;
        if (prefs != null) {
            // With nothing stored the default is "OFF", so a stored mode is always found when
            // preferences exist.
            String repeatName = prefs.getString(KEY_REPEAT_MODE, Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(repeatName);
        }
        return mode;
    }

    /**
     * Scrolls to the saved first row, or row 0 when none was saved.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt(KEY_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Stores the first fully visible row, using 0 when none is fully visible (an empty list or a
     * row taller than the screen), together with the playlist's state name and current index.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(KEY_INDEX, index);

                    if (playlist != null) {
                        editor.putString(KEY_STATUS, playlist.playerState.name());
                        editor.putInt(KEY_PREVIOUS_INDEX, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private Playlist.ShuffleMode savedShuffleMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.ShuffleMode mode = null;
        if (prefs != null) {
            String shuffleName = prefs.getString(KEY_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(shuffleName);
        }
        return mode;
    }

    /**
     * Below API 23 (M) apps need no runtime grant to write system settings, so it is true there.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * A missing TelephonyManager counts as telephony being present.
     */
    private boolean hasTelephony() {
        TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // PHONE_TYPE_NONE means the device has no phone radio, as on Wi-Fi-only tablets.
        boolean hasTelephony = (telephony == null) || (telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        return hasTelephony;
    }

    /**
     * "mounted" is the MEDIA_MOUNTED state of external storage.
     */
    private static boolean isExternalStorageMounted() {
        boolean mounted = false;
        String state = Environment.getExternalStorageState();
        if ("mounted".equals(state)) {
            mounted = true;
        }
        return mounted;
    }

    // Brings the cache states of the playlist's items in line with the files on disk and the player
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set by the cache connection before execute; the task reads this activity's fields from
         * its background thread.
         */
        Audio604168 activity;

        @Override
        protected final Object doInBackground(Object... params) {
            // Playlist and player are read once, so a later change to either field does not affect
            // this run.
            Playlist currentPlaylist = activity.playlist;
            AudioService player = activity.audioService;
            boolean listChanged = false;
            if (currentPlaylist != null && activity.cacheService != null) {
                // This holds CacheSettings.isEnabled(). With caching off, every downloaded
                // item fails the file checks below and is reset.
                boolean cacheMaxSize = CacheSettings.isEnabled();
                // With auto-download on, items still queued in the cache have their downloads
                // started.
                boolean queuing = CacheSettings.isAutoDownloadEnabled();
                boolean playlistPlaying = false;
                // A non-null placeholder, so matches() has an argument when this playlist is not
                // the one playing.
                AudioItem currentItem = AudioItem.empty();
                String url;
                boolean currentTrack;
                CacheItem item;
                if (player != null) {
                    playlistPlaying = currentPlaylist.isSameAs(player.getPlaylist());
                    if (playlistPlaying) {
                        currentItem = player.getCurrentItem();
                    }

                    int count = currentPlaylist.size();
                    listChanged = false;
                    // The loop checks isCancelled each step, so onStop's cancel ends it early.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = currentPlaylist.getItem(i);
                        if (audioItem != null) {
                            url = audioItem.uri;
                            currentTrack = audioItem.matches(currentItem);
                            if (activity.cacheService.contains(url)) {
                                item = activity.cacheService.getItem(url);
                                // An item marked downloaded whose file is missing (or with caching
                                // off) loses the flag.
                                if (item.downloaded) {
                                    boolean dataExists = cacheMaxSize && (activity.cacheService != null && item.fileName != null && item.fileName.length() > 0 && (new File(activity.cacheService.getCachePath(item.fileName)).exists()));
                                    if (!dataExists) {
                                        activity.cacheService.setDownloaded(url, false);
                                        listChanged = true;
                                    }
                                } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean dataExists = cacheMaxSize && (activity.cacheService != null && item.fileName != null && item.fileName.length() > 0 && (new File(activity.cacheService.getCachePath(item.fileName)).exists()));
                                    if (dataExists) {

                                        activity.cacheService.setDownloaded(url, true);
                                    } else {
                                        activity.cacheService.setState(url, CacheItem.CacheState.NONE);
                                    }
                                    listChanged = true;
                                }
                                CacheItem.CacheState cacheState = item.state;
                                if (queuing && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isCacheable()) {
                                        if (!audioItem.type.isLiveStream()) {
                                            activity.cacheService.startDownload(audioItem.uri);
                                        }
                                    }
                                } else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                                    boolean trackIsPlaying = playlistPlaying && currentTrack;
                                    if (!trackIsPlaying) {
                                        activity.cacheService.setState(url, CacheItem.CacheState.STOPPED);
                                        listChanged = true;
                                    }
                                }
                            }

                            // The current track's row takes STREAMING, PLAYING or PAUSED from the
                            // player, so the list matches actual playback.
                            if (playlistPlaying) {
                                if (currentTrack) {
                                    if (player.isPlaying()) {
                                        if (player.isStreaming()) {
                                            activity.cacheService.setState(url, CacheItem.CacheState.STREAMING);
                                        } else {
                                            activity.cacheService.setState(url, CacheItem.CacheState.PLAYING);
                                        }
                                        listChanged = true;
                                    } else if (player.isPaused()) {
                                        activity.cacheService.setState(url, CacheItem.CacheState.PAUSED);
                                        listChanged = true;
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // Without a player only the download file checks run.
                    int count = currentPlaylist.size();
                    listChanged = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = currentPlaylist.getItem(i);
                        if (audioItem != null) {
                            url = audioItem.uri;

                            if (activity.cacheService.contains(url)) {
                                item = activity.cacheService.getItem(url);
                                if (item.downloaded) {
                                    boolean dataExists = cacheMaxSize && (activity.cacheService != null && item.fileName != null && item.fileName.length() > 0 && (new File(activity.cacheService.getCachePath(item.fileName)).exists()));

                                    if (!dataExists) {
                                        activity.cacheService.setDownloaded(url, false);
                                        listChanged = true;
                                    }
                                } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean dataExists = cacheMaxSize && (activity.cacheService != null && item.fileName != null && item.fileName.length() > 0 && (new File(activity.cacheService.getCachePath(item.fileName)).exists()));
                                    if (dataExists) {

                                        activity.cacheService.setDownloaded(url, true);
                                    } else {
                                        activity.cacheService.setState(url, CacheItem.CacheState.NONE);
                                    }
                                    listChanged = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.cacheService;
            }

            return (listChanged);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            boolean listChanged = ((Boolean) result).booleanValue();
            if (!isCancelled()) {
                if (listChanged) {
                    RecyclerView recyclerView = activity.recyclerView;
                    if (recyclerView != null) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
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
     * Handles the manager's answers: LOADED and EXPANDED install the manager's playlist,
     * NOT_LOADED starts an expand, and ERROR during an expand stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            boolean hadPlaylist;
            Playlist.RepeatMode repeatMode;
            Playlist.ShuffleMode shuffleMode;
            if ("net.mivorio.dev528355.app520497.Audio604168.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the field is replaced: true when the service has no playlist or
                // holds our old one, so it should follow us to the new one.
                hadPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                repeatMode = savedRepeatMode();
                // Modes are read before the swap so the saved choices carry over to the new
                // playlist.
                shuffleMode = currentShuffleMode();
                Playlist loadedPlaylist = Audio604168_PlaylistManager.getPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    Playlist playlist = Audio604168.this.playlist;
                    playlist.repeatMode = repeatMode;
                    Playlist playlist2 = Audio604168.this.playlist;
                    playlist2.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIcon(currentShuffleMode());
                    updateRepeatIcon(savedRepeatMode());
                    // Saved again so the file reflects the modes and state just applied.
                    savePlaylist();

                    // Such a service gets the new playlist even when syncServicePlaylist left it
                    // alone.
                    if (hadPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                    // A loaded playlist may be the one already playing, so the controls and pause
                    // blink are refreshed too.
                    refreshPlaybackUi();
                    if (audioService != null) {
                        if (isPlayingThisPlaylist()) {
                            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                                if (blinkTimer != null) {
                                    blinkTimer.start();
                                }
                            }
                        }
                    }
                }
            } else if ("net.mivorio.dev528355.app520497.Audio604168.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("net.mivorio.dev528355.app520497.Audio604168.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                hadPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                repeatMode = savedRepeatMode();
                shuffleMode = currentShuffleMode();
                Playlist loadedPlaylist = Audio604168_PlaylistManager.getPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    Playlist playlist = Audio604168.this.playlist;
                    playlist.repeatMode = repeatMode;
                    Playlist playlist2 = Audio604168.this.playlist;
                    playlist2.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshList();
                    updateShuffleIcon(currentShuffleMode());
                    updateRepeatIcon(savedRepeatMode());

                    if (hadPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }

                // An expand finishes the refresh, so the spinner stops whether or not a playlist
                // came back.
                stopRefreshSpinner();
            } else if ("net.mivorio.dev528355.app520497.Audio604168.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("net.mivorio.dev528355.app520497.Audio604168.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status_ = intent.getStringExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.STATUS");
                PlaylistStatus status__;
                if (status_ != null) {
                    // An unknown status name makes valueOf throw; a missing one ends handling.
                    status__ = PlaylistStatus.valueOf(status_);
                } else {
                    return;
                }
                switch (status__) {
                    case ERROR_EXPANDING: {
                        stopRefreshSpinner();
                        break;
                    }
                    default: {
                        break;
                    }
                }
            }
        }
    }

    /**
     * Turns the service's state, position, now-playing text and error broadcasts into UI updates,
     * ignoring all of them while the service holds another playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("net.mivorio.dev528355.app520497.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("net.mivorio.dev528355.app520497.extra.STATE");
                int podcastType = intent.getIntExtra("net.mivorio.dev528355.app520497.extra.PLAYER_TYPE", 0);

                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    // Preparing shows pause right away and zeroes the bar, so a new track does not
                    // show the old one's time.
                    case Preparing: {
                        if (audioService != null) {
                            String serviceName = audioService.getNowPlayingText();
                            setTrackTitle(serviceName);
                        }

                        updatePlayPauseButtons(true);
                        stopTitleBlink();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    }
                    case Stopped: {
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopTitleBlink();
                        // A stopped player clears the title, unless it already shows "no track".
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                    case Playing: {
                        // Playing does a full redraw, which also reads the duration and restarts
                        // the position poll.
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        break;
                    }
                    case Paused: {
                        // Paused shows play and blinks the elapsed time until playback resumes or
                        // stops.
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    }
                    default:
                        break;
                }

                // Every state change redraws the rows, which show per-track state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("net.mivorio.dev528355.app520497.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The bar and elapsed text follow the position pushed by the service; 0 is
                    // used when the extra is missing.
                    int audioPosition = intent.getIntExtra("net.mivorio.dev528355.app520497.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(audioPosition);
                    setCurrentTimeText(TimeFormatter.format(audioPosition));
                }
            } else if ("net.mivorio.dev528355.app520497.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("net.mivorio.dev528355.app520497.extra.NOW_PLAYING_TEXT");
                // An empty text shows "no track"; when the player is stopped and a title is shown,
                // the title is cleared instead.
                boolean noMetadata = ((nowPlayingText == null) || (nowPlayingText.length() == 0));
                if (noMetadata) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                    boolean hasStatusText = (statusText != null && !statusText.equals(getString(R.string.no_track)));
                    if (hasStatusText) {
                        nowPlayingText = "";
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if ("net.mivorio.dev528355.app520497.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("net.mivorio.dev528355.app520497.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("net.mivorio.dev528355.app520497.extra.ERROR_MESSAGE");
                // The service's error message replaces the title when present.
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"net.mivorio.dev528355.app520497.SetRingtoneService.RINGTONE_SET".equals(action)) {
                if ("net.mivorio.dev528355.app520497.SetRingtoneService.ERROR".equals(action)) {
                }
            }
        }
    }
}
