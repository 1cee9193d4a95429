/*
 * Runs one audio playlist screen. It gets a playlist from resource arrays, shows it in a
 * RecyclerView, and turns taps into action intents sent to a bound AudioService: play, pause,
 * stop, previous, next, shuffle and repeat. AudioService and AudioCacheService are bound in
 * onStart and unbound in onStop. While they are bound, local broadcasts from the playback service,
 * the ringtone service and the playlist manager keep the seek bar, time labels, title and buttons
 * current. Expandable playlists are loaded, expanded and saved by Audio604200_PlaylistManager in
 * the background. Each manager report replaces the shared playlist field and passes the new list
 * to the service. Long-press menus open track info through dialogs 3 and 2, set a track as a
 * ringtone, notification or alarm sound once permissions allow, share text, or drive the cache
 * service. Shuffle and repeat modes are kept in shared preferences.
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
 * Handles clicks on its own controls, plus row clicks and row context menus from PlaylistAdapter.
 * Each handler reads or changes the shared playlist, service and cacheService fields.
 */
public class Audio604200 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {

    private static boolean firstLaunch = true;
    /**
     * Static, so every instance shares it. shouldShowAds asks it whether ads may appear on this
     * screen.
     */
    private static MivorioActivity.AdPolicy adPolicy = new MivorioActivity.AdPolicy();
    /**
     * One row per playlist item. refreshPlaylistView creates its adapter on first use. Many
     * callbacks call notifyDataSetChanged on that adapter to redraw cache and play state.
     */
    protected RecyclerView trackList;
    /**
     * saveScrollPosition stores the first fully visible row found through this manager under
     * listIndex, and restoreScrollPosition scrolls back to it.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * Name of a cache data file. When the cache service connects, this file is merged into the
     * service's current file and then deleted.
     */
    private static final String CACHE_FILENAME = "Audio604200_cache.dat";
    /**
     * File the playlist manager loads, saves and expands into for this screen. The same name is
     * passed with every load, save and expand intent.
     */
    private static final String PLAYLIST_FILENAME = "Audio604200_playlist.json";
    /**
     * Used both as the permission request code and as the value stored in pendingRingtoneType.
     * That lets onRequestPermissionsResult map a storage grant back to
     * RingtoneManager.TYPE_RINGTONE.
     */
    private static final int PERMISSION_REQUEST_RINGTONE = 1;
    /**
     * Same double role as the ringtone code; it maps to RingtoneManager.TYPE_NOTIFICATION.
     */
    private static final int PERMISSION_REQUEST_NOTIFICATION = 2;
    /**
     * Same double role as the ringtone code; it maps to RingtoneManager.TYPE_ALARM.
     */
    private static final int PERMISSION_REQUEST_ALARM = 3;
    /**
     * Request code for the system write-settings screen. onActivityResult checks it to decide
     * whether to resume the pending ringtone request.
     */
    private static final int WRITE_SETTINGS_RESULT = 50;
    /**
     * Returned as the activity type and used as the analytics event category for Play and Refresh.
     */
    private static final String EVENT = "Audio";
    private static final String SCREEN = "Audio604200";
    /**
     * Id given to every playlist this activity builds, both the fixed one in onCreate and the
     * placeholder in expandPlaylist.
     */
    private static final String FOLDER = "Audio604200/playlist_107";
    /**
     * These four resource arrays always travel together: to the expander in onCreate, to the
     * manager in expandPlaylist, and in part to Playlist.isExpandable.
     */
    private static final int FILES_ARRAY = R.array.Audio604200_track_files;
    private static final int TITLES_ARRAY = R.array.Audio604200_track_titles;
    private static final int DESCRIPTIONS_ARRAY = R.array.Audio604200_track_descriptions;
    private static final int TRACK_TYPES_ARRAY = R.array.Audio604200_track_types;

    /**
     * Content view of dialog 2. onCreateDialog inflates it, onPrepareDialog fills its sections,
     * and onSaveInstanceState reads the scroll offset from its scroll view.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the info dialog. It is saved across recreation, reapplied when the
     * dialog is prepared, and reset to 0 for each new item.
     */
    int trackInfoScrollY;
    /**
     * The info strings are written by showTrackInfo and read by onPrepareDialog. A null or empty
     * value hides that section's heading, divider and text. All of them are saved and restored
     * with the instance state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being looked up. When it is set, onPrepareDialog for dialog 3 starts a
     * lookup. It is parceled across recreation, and if present it forces a fresh playlist load in
     * onCreate.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Lookup currently running. Cancelling dialog 3 or destroying the activity cancels it with
     * interruption and clears it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Declared volatile, so a write from one thread is visible to reads on others. hasNewBadHtml
     * treats any non-null URI that differs from this value as new.
     */
    volatile String lastBadHtml;

    /**
     * Last background colour applied to the music controls. applyColors leaves it alone when
     * passed -1.
     */
    private int backgroundColor;
    /**
     * Set when the activity hands over a non-configuration instance; cleared in onPause.
     */
    private boolean retainingInstance;

    /**
     * Set right after bindService in onStart and again on connection. Cleared on disconnection and
     * in onStop, so onStop unbinds only once.
     */
    private boolean cacheBound;
    /**
     * Filled by cacheConnection. Without it, cache actions fall back to start intents or do
     * nothing, depending on the action.
     */
    private AudioCacheService cacheService;
    /**
     * Background reconciliation of cache records, started on each cache connection and cancelled
     * in onStop.
     */
    private Audio604200.CacheSyncTask cacheTask;
    /**
     * The list this screen shows. It can be swapped for the service's instance when both are the
     * same list, or for the manager's current playlist after a load or expand.
     */
    private Playlist playlist;
    /**
     * Chooses between loading through the manager and building a fixed list from resources. It
     * also makes onRestart and onStop reload or save.
     */
    private boolean playlistExpandable;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Refresh menu item whose action view is expanded to show progress. It is null before the menu
     * is built and when the refresh action has been removed.
     */
    private MenuItem refreshItem;
    /**
     * Records a refresh that began before the menu existed, so onCreateOptionsMenu can start its
     * progress later. It is saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Keeps the refresh item in the options menu. Only expandable playlists set it.
     */
    private boolean needRefreshAction;
    /**
     * Passed to TrackLabels.getLabel to make share text when nothing better is available.
     */
    int currentIndex = -1;
    /**
     * True while dialog 2 is up. Its OK and cancel handlers clear it. It is saved so onCreate can
     * ask for a playlist load with a max age of 0.
     */
    boolean showingTrackInfo;
    /**
     * The seek bar and the title view are cached lazily. onStop clears both so the next refresh
     * finds them again.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    /**
     * Last title shown. It is saved across recreation and compared with the no_track string to
     * decide when the service's now-playing text may replace it.
     */
    private String statusText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * The ringtone type and the track position describe one request that passes through the
     * settings and permission dialogs. -1 in both means no request, and every path that ends the
     * request resets both.
     */
    private int pendingRingtoneType = -1;
    private int pendingTrackPosition = -1;

    /**
     * Reloaded from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Accent and dim colours used to tint the player icons. applyThemeColors overwrites both from
     * the theme or from a colour given to applyColors.
     */
    private int accentColor = -536870913;
    private int dimColor = -536870913;

    /**
     * serviceBound becomes true only in onServiceConnected. bindRequested marks a bindService call
     * still waiting, so onStart does not bind twice and onStop still unbinds before the connection
     * arrives.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private AudioService service;
    /**
     * When set, the first track starts as soon as both a playlist and a service exist. onCreate
     * clears it, and each auto-play path clears it after use.
     */
    private boolean playOnLoad;

    /**
     * These flags gate the context menu entries and their handlers. shareOptionVisible decides
     * whether the share action stays in the options menu.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    private boolean shareOptionVisible = true;

    /**
     * Blink phase for the paused time label. The runnable shows the label when this is true and
     * then flips the phase, so ticks alternate visible and invisible.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity on the main thread, so it uses the main looper. Track-info results
     * and dialog removals are posted through it.
     */
    private final Handler uiHandler = new Handler();
    /**
     * Display rotation read in onCreate. It stays -1 if no default display was returned.
     */
    private int rotation = -1;
    /**
     * Track to start, taken from the launching intent's AutoPlayTrack extra, with -1 meaning none.
     * It is used once, by whichever of the service connection or refreshPlaylistView first sees
     * both a playlist and a service.
     */
    private int autoPlayTrack = -1;
    private AudioServiceReceiver serviceReceiver;
    /**
     * Binding callback for AudioService. On connection it reconciles the service's playlist with
     * this screen's, runs any pending auto-play, and redraws the controls and mode indicators.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder serviceBinder) {
            // Takes the service from the binder's reference. The later code tests the result for
            // null before using it.
            ServiceBinder binder = (ServiceBinder)serviceBinder;
            service = (AudioService)binder.serviceRef.get();
            serviceBound = true;
            // Redraws the seek bar, times, title and buttons now that state can be read from the
            // service.
            refreshPlaybackUi();
            // A track of this playlist that is already paused restarts the blinking time label.
            // Otherwise the blink would start only on the next Paused broadcast.
            if (service != null && isPlayingThisPlaylist()
                    && service.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null)
                    blinker.start();
            }

            // An empty service adopts this playlist. A service already holding the same list lends
            // its instance instead, so the current index and play state are shared by both sides.
            if (playlist != null && service != null) {
                Playlist servicePlaylist = service.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    service.setPlaylist(playlist);
                    service.retryCount = 0;
                    service.setAutoPlay(false);
                } else if (playlist.isSameAs(servicePlaylist)) {
                    playlist = servicePlaylist;
                    service.retryCount = 0;
                    service.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter)trackList.getAdapter();
                    if (adapter != null)
                        adapter.setPlaylist(servicePlaylist);
                }

                // autoPlayTrack takes priority over playOnLoad. The track starts only if the
                // service is stopped, or paused while isSameAs reports a different list. Playback
                // on this list is never interrupted. Both flags are cleared either way, so the
                // request fires at most once.
                if (autoPlayTrack >= 0) {
                    boolean isNewPlaylist = playlist.isSameAs(service.getPlaylist());
                    if (service.isStopped() || (service.isPaused() && !isNewPlaylist))
                        playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    playOnLoad = false;
                } else if (playOnLoad) {
                    playTrack(0);
                    playOnLoad = false;
                }
            }

            // The indicators are redrawn from the resolved modes, which can now fall back to the
            // service's values.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared here. The service field keeps its last value until
            // onDestroy sets it to null.
            serviceBound = false;
        }
    };

    /**
     * Binding callback for AudioCacheService. On connection it merges this screen's cache file
     * into the service's file and starts a background scan of the playlist against the cache.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder serviceBinder) {
            ServiceBinder binder = (ServiceBinder)serviceBinder;
            cacheService = (AudioCacheService)binder.serviceRef.get();
            cacheBound = true;
            // Selects the service's current cache file, then merges CACHE_FILENAME into it and
            // deletes it. The order matters: the merge target must be set first.
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.mergeAndDelete(CACHE_FILENAME);
            // Each connection starts a fresh scan that holds a back reference to this activity.
            // onStop cancels it.
            cacheTask = new CacheSyncTask();
            cacheTask.owner = Audio604200.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // Clears pendingAction together with the cache connection.
            pendingAction = null;
        }
    };

    // Toggles the current time label while playback is paused
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Does nothing until setCurrentTime or another caller has looked up the label.
            if (currentTimeView != null) {
                if (blinkVisible)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    private PendingTask pendingAction;
    private LocalBroadcastManager broadcastManager;
    private SetRingtoneReceiver ringtoneReceiver;

    /**
     * Builds the long-press menu for one row. The group id encodes the action: 6 info, 1 ringtone,
     * 2 notification, 3 alarm, 4 share. The item id carries the track position, which
     * onContextItemSelected reads back.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int track) {
        // An invalid position or a missing playlist gives an empty menu without a header.
        if (playlist != null && playlist.isValidIndex(track)) {
            AudioItem item = playlist.getItem(track);

            // The info entry is offered only when the row has an item. Otherwise a generic header
            // is used.
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, track, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry appears only where hasTelephony reports a phone radio. A missing
            // TelephonyManager also counts as having one.
            if (ringtoneAllowed && hasTelephony())
                menu.add(1, track, 0, R.string.audio_context_menu_ringtone);

            if (notificationAllowed)
                menu.add(2, track, 0, R.string.audio_context_menu_notification_sound);

            if (alarmAllowed)
                menu.add(3, track, 0, R.string.audio_context_menu_alarm_sound);

            if (shareAllowed)
                menu.add(4, track, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Starts the tapped row and logs a Play event under this screen. A negative position is
     * ignored and nothing is logged.
     */
    @Override
    public final void onItemClick(int track) {
        if (track < 0)
            return;
        else
            playTrack(track);

        getEventName();
        getString(R.string.Audio604200_activity_title);
        Analytics.logEvent(EVENT, "Play", SCREEN);
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio604200_activity_title);
    }

    @Override
    protected final String getActivityType() {
        return EVENT;
    }

    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Lower-cases the fixed type and adds a suffix, giving audio_event.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * A background of -1 means keep the current one. The menu item colour is passed on, and -1
     * there makes applyThemeColors read the accent from the toolbar theme.
     */
    @Override
    protected final void applyColors(int backgroundColor, int menuItemColor) {
        if (backgroundColor != -1) {
            this.backgroundColor = backgroundColor;
            // Looks the controls up by id after the stub has been replaced, so the colour lands on
            // whichever inflated view carries this id.
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null)
                musicControls.setBackgroundColor(this.backgroundColor);
        }

        applyThemeColors(menuItemColor);
    }

    /**
     * Reloads the content banner after the superclass refresh.
     */
    @Override
    public final void refreshAds() {
        super.refreshAds();
        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Handles the return from the system write-settings screen. The permission is checked again
     * rather than trusting resultCode. If it is now granted and a request is pending, the flow
     * moves on to the storage permission step; otherwise the pending request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == WRITE_SETTINGS_RESULT) {
            if (canWriteSettings()) {
                if (pendingRingtoneType != -1 && pendingTrackPosition != -1)
                    requestStoragePermission(pendingRingtoneType, pendingTrackPosition);
            } else {
                pendingRingtoneType = -1;
                pendingTrackPosition = -1;
            }
        }

        // Other request codes go to the superclass, and this one does too after it is handled.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Routes control clicks. Play, pause and stop are sent as start intents to the bound service's
     * class. Previous and next go through the service when it holds this list; otherwise they only
     * move the local cursor.
     */
    @Override
    public void onClick(View view) {
        if (view == null)
            return;

        int viewId = view.getId();

        if (viewId==R.id.play) {
            // Play hands the whole playlist to the service and starts at the playlist's current
            // index, or 0 without a playlist. Nothing happens until the service is bound, so early
            // taps are dropped.
            if (service != null) {
                service.setPlaylist(playlist);
                service.retryCount = 0;
                Intent intent = new Intent();
                intent.setComponent(
                        new ComponentName(this, service.getClass()));
                intent.setAction(service.getPlayAction());
                intent.putExtra("net.mivorio.dev528355.app520497.extra.TRACK_INDEX",
                        (playlist != null)
                                ? playlist.getCurrentIndex()
                                : 0);
                intent.putExtra("net.mivorio.dev528355.app520497.extra.PLAYER_TYPE", 0);
                startService(intent);

                getEventName();
                getString(R.string.Audio604200_activity_title);
                Analytics.logEvent(EVENT, "Play", SCREEN);
            }
        } else if (viewId==R.id.pause) {
            // Pause and stop need a bound service, and they act on whatever the service is
            // playing, even another list.
            if (service != null) {
                Intent intent = new Intent();
                intent.setComponent(
                        new ComponentName(this, service.getClass()));
                intent.setAction(service.getPauseAction());
                startService(intent);
            }
        } else if (viewId==R.id.stop) {
            if (service != null) {
                Intent intent = new Intent();
                intent.setComponent(
                        new ComponentName(this, service.getClass()));
                intent.setAction(service.getStopAction());
                startService(intent);
            }
        } else if (viewId==R.id.prev) {
            // Previous and next go through the service only while it holds this list. Otherwise
            // the local cursor moves and the rows are redrawn to show the new selection. With no
            // playlist at all, an error toast is shown.
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent();
                intent.setComponent(
                        new ComponentName(this, service.getClass()));
                intent.setAction(service.getPreviousAction());
                startService(intent);
            }else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (viewId==R.id.next) {
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent();
                intent.setComponent(
                        new ComponentName(this, service.getClass()));
                intent.setAction(service.getNextAction());
                startService(intent);
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (viewId==R.id.indicator_shuffle) {
            // Toggles shuffle: SEQUENTIAL turns it on, and any other mode turns it off.
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            else
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
        } else if (viewId==R.id.indicator_repeat) {
            // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a toast
            // naming each new mode.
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
            }
        }
    }

    /**
     * Dispatches long-press actions. The item id is the track position and the group id picks the
     * action. Groups 1 to 4 and 6 come from onCreateItemContextMenu; groups 11 to 19 download,
     * delete, play, pause, stop or rewind the track. An item id of -1 and unknown groups go to the
     * superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int track = menuItem.getItemId();

        if (track != -1) {
            Intent intent = null;

            switch (menuItem.getGroupId()) {
                // Alarm, notification and ringtone follow the same chain. Without write-settings
                // permission the user is first sent to the settings screen; otherwise the flow
                // goes straight to the storage permission check.
                case 3:
                    if (alarmAllowed) {
                        if (canWriteSettings())
                            requestStoragePermission(PERMISSION_REQUEST_ALARM, track);
                        else
                            requestSettingsPermission(PERMISSION_REQUEST_ALARM, track);
                    }
                    break;
                // Remembers the item and shows progress dialog 3. onPrepareDialog then starts the
                // lookup that ends in dialog 2.
                case 6:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(track);
                        if (item != null) {
                            pendingTrackInfoItem = item;
                            showDialog(3);
                        }
                    }
                    break;
                case 2:
                    if (notificationAllowed) {
                        if (canWriteSettings())
                            requestStoragePermission(PERMISSION_REQUEST_NOTIFICATION, track);
                        else
                            requestSettingsPermission(PERMISSION_REQUEST_NOTIFICATION, track);
                    }
                    break;
                case 1:
                    if (ringtoneAllowed) {
                        if (canWriteSettings())
                            requestStoragePermission(PERMISSION_REQUEST_RINGTONE, track);
                        else
                            requestSettingsPermission(PERMISSION_REQUEST_RINGTONE, track);
                    }
                    break;
                // Share builds text from the row's item, not from what the service is playing, and
                // sends it with ACTION_SEND as plain text.
                case 4:
                    if (shareAllowed) {
                        if (playlist != null) {
                            AudioItem item = playlist.getItem(track);
                            if (item != null) {
                                String postBody = buildNowPlayingText(item);
                                // Falls back to the listening_to string with a label for
                                // currentIndex when the built text is empty.
                                if (postBody.length() == 0) {
                                    postBody = getString(R.string.listening_to,
                                            TrackLabels.getLabel(this, currentIndex));

                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, postBody);
                            } else
                                Toast.makeText(this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                        if (intent != null)
                            startActivity(intent);
                    }
                    break;
                // Only cacheable items that are not live streams can be downloaded. Without a
                // bound cache service the request goes by start intent with autoplay off;
                // otherwise the service is called directly.
                case 12:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(track);
                        if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
                            if (cacheService == null) {
                                intent = new Intent("net.mivorio.dev528355.app520497.AudioCache.action.DOWNLOAD");
                                intent.setClass(getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("net.mivorio.dev528355.app520497.extra.FROM_URI", item.uri);
                                intent.putExtra("net.mivorio.dev528355.app520497.extra.AUTOPLAY", false);
                                startService(intent);
                            } else
                                cacheService.downloadFile(item.uri);
                        }
                    }
                    break;
                // Cancelling needs a bound cache service. Unlike download and delete, it has no
                // intent fallback.
                case 13:
                    if (playlist != null && cacheService != null) {
                        AudioItem item = playlist.getItem(track);
                        if (item != null)
                            cacheService.cancelDownload(item.uri);
                    }
                    break;
                // Delete follows the same pattern as download: a direct call when bound, a start
                // intent otherwise.
                case 19:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(track);
                        if (item != null) {
                            if (cacheService == null) {
                                intent = new Intent("net.mivorio.dev528355.app520497.AudioCache.action.DELETE");
                                intent.setClass(getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("net.mivorio.dev528355.app520497.extra.FROM_URI", item.uri);
                                startService(intent);
                            } else {
                                cacheService.deleteFile(item.uri);
                            }
                        }
                    }
                    break;
                // Groups 14 and 15 both play the track and log a Play event.
                case 14:
                case 15:
                    playTrack(track);

                    getEventName();
                    getString(R.string.Audio604200_activity_title);
                    Analytics.logEvent(EVENT, "Play", SCREEN);
                    break;
                // Download-then-play. A PLAY intent for AudioService carries the track index,
                // playlist id, manager action prefix, the title when it is non-empty, and a
                // pending intent that reloads the playlist file. That PLAY intent is wrapped in a
                // pending intent and handed to the cache service as its autoplay intent, either
                // directly or through a DOWNLOAD start intent.
                case 11:
                    Intent serviceIntent = null;
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(track);
                        if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
                            // Each of the two pending intents gets its own request code from
                            // RequestCodes.next. PendingIntent matching looks at the request code,
                            // not at extras.
                            int PLAYlISTMANAGERPREFIX_REQUESTCODE = RequestCodes.next();
                            // Copies taken here keep the values built into the intent fixed, even
                            // if the fields change later.
                            Playlist plistcopy = playlist;
                            String autoPlayTitle = item.title;
                            int pos = track;
                            serviceIntent = new Intent("net.mivorio.dev528355.app520497.audio.action.PLAY");
                            serviceIntent.setClass( this, AudioService.class);
                            serviceIntent.putExtra("net.mivorio.dev528355.app520497.extra.TRACK_INDEX", pos);
                            serviceIntent.putExtra("net.mivorio.dev528355.app520497.extra.PLAYER_TYPE", 0);
                            if (plistcopy != null)
                                serviceIntent.putExtra("net.mivorio.dev528355.app520497.extra.PLAYLIST_ID", plistcopy.id);
                            serviceIntent.putExtra("net.mivorio.dev528355.app520497.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio604200_PlaylistManager.getActionPrefix());
                            if (autoPlayTitle != null && !autoPlayTitle.isEmpty())
                                serviceIntent.putExtra("net.mivorio.dev528355.app520497.extra.TITLE", autoPlayTitle);
                            intent = Audio604200_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                            PendingIntent intentlist = PendingIntent.getService(this, RequestCodes.next(), intent, 0);
                            serviceIntent.putExtra(
                                    "net.mivorio.dev528355.app520497.extra.PLAYLIST_LOAD_INTENT", intentlist);

                            PendingIntent serviceLaunchIntent = PendingIntent.getService(this,
                                    PLAYlISTMANAGERPREFIX_REQUESTCODE, serviceIntent, 0);
                            // If the pending intent could not be created, a toast reports it and
                            // nothing is downloaded.
                            if (serviceLaunchIntent != null) {
                                if (cacheService != null) {
                                    cacheService.download(item.uri, false, true, serviceLaunchIntent);
                                } else {
                                    intent = new Intent("net.mivorio.dev528355.app520497.AudioCache.action.DOWNLOAD");
                                    intent.setClass(getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("net.mivorio.dev528355.app520497.extra.FROM_URI", item.uri);
                                    intent.putExtra("net.mivorio.dev528355.app520497.extra.AUTOPLAY", true);
                                    intent.putExtra("net.mivorio.dev528355.app520497.extra.AUTOPLAY_INTENT",
                                            serviceLaunchIntent);
                                    startService(intent);
                                }

                                getEventName();
                                getString(R.string.Audio604200_activity_title);
                                Analytics.logEvent(EVENT, "Play", SCREEN);
                            } else
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                        }
                    }

                    break;
                // Pause and stop act only when the tapped row is the current track of the list the
                // service holds. Auto-play and the retry count are reset before the intent is
                // sent.
                case 16:
                    if (service != null && playlist != null &&
                            (playlist.isSameAs(service.getPlaylist()) && playlist.isCurrentIndex(track))) {
                        service.retryCount = 0;
                        service.setAutoPlay(false);
                        Intent pauseIntent = new Intent();
                        pauseIntent.setComponent(
                                new ComponentName(this, service.getClass()));
                        pauseIntent.setAction(service.getPauseAction());
                        startService(pauseIntent);
                    }
                    break;
                case 17:
                    if (service != null && playlist != null &&
                        (playlist.isSameAs(service.getPlaylist()) && playlist.isCurrentIndex(track))) {
                        service.retryCount = 0;
                        service.setAutoPlay(false);
                        Intent stopIntent = new Intent();
                        stopIntent.setComponent(
                                new ComponentName(this, service.getClass()));
                        stopIntent.setAction(service.getStopAction());
                        startService(stopIntent);
                    }
                    break;
                // Rewind. For the service's current track of this list it seeks to 0, and in any
                // case it resets the cache service's saved progress for the track when bound. Rows
                // are redrawn only if something was reset.
                case 18:
                    boolean forceUpdate = false;
                    if (service != null && playlist != null) {
                        boolean playNow = playlist.isSameAs(service.getPlaylist())
                            && playlist.isCurrentIndex(track);
                        if (playNow) {
                            service.retryCount = 0;
                            service.setAutoPlay(false);
                            service.seekTo(0);
                            if (cacheService != null)
                                cacheService.setProgress2(playlist.getUri(track), 0);
                            forceUpdate = true;
                        } else if (cacheService != null) {
                            cacheService.setProgress2(playlist.getUri(track), 0);
                            forceUpdate = true;
                        }
                        if (forceUpdate) {
                            RecyclerView.Adapter adapter = trackList.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    }
                    break;
                    // Groups not listed, including 6's neighbours 5 and 7 to 10, go to the
                    // superclass, and its answer is returned.
                    default:
                        return super.onContextItemSelected(menuItem);
            }

            return true;
        }

        return super.onContextItemSelected(menuItem);
    }

    /**
     * Inflates the controls, wires the buttons and restores saved state. It then gets a playlist
     * in one of three ways: take the manager's list while it is loading or expanding, ask the
     * manager to load the saved file for an expandable list, or build a fixed list from resources
     * on the spot.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Audio604200_activity_title);

        // The stub is replaced by the music_controls layout. With NO_ID the inflated view keeps
        // the id from its own layout. If nothing is inflated, the stub is hidden.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View musicControls = stub.inflate();
            if ( musicControls == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Play and pause are cached in fields because updatePlayPauseButtons switches their
        // visibility often.
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setOnClickListener(this);

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setOnClickListener(this);

        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // setHasFixedSize tells RecyclerView that adapter changes do not alter its own size, so
        // item updates skip a full relayout.
        trackList = (RecyclerView)findViewById(R.id.recycler);
        trackList.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        trackList.setLayoutManager(layoutManager);
        boolean trackInfoPending = false;

        // Restores dialog, title and refresh state saved by onSaveInstanceState. A parceled
        // pendingTrackInfoItem means a lookup was in progress.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null)
                trackInfoPending = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Shows the saved title at once, so the last text stays visible until the service
            // reports again.
            if (statusText != null)
                setTrackTitle(statusText);
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // Launch extras are read only on a first start, so an auto-play track is not started again
        // after rotation.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // Cleared so that only autoPlayTrack or a later assignment can start playback on load.
        playOnLoad = false;
        // If the manager is busy, its current playlist is shown at once, and the progress
        // indicator resumes when it is expanding. The finished list arrives later by broadcast.
        if (Audio604200_PlaylistManager.isLoadingOrExpanding(this)) {
            // The expandable flags are worked out only on a first start. After recreation they
            // come from the saved state.
            if (savedInstanceState == null)
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        TRACK_TYPES_ARRAY, FILES_ARRAY);

            playlist = Audio604200_PlaylistManager.getCurrentPlaylist();
            if (playlist != null)
                refreshPlaylistView();

            if (Audio604200_PlaylistManager.isExpanding(this))
                startRefreshing();
        } else {
            playlistExpandable = Playlist.isExpandable(this, TRACK_TYPES_ARRAY, FILES_ARRAY);
            if (playlistExpandable) {
                needRefreshAction = true;
                // The max age sent to the manager is 0 while a track-info dialog is showing or
                // pending, and 86400000 ms, that is 24 hours, otherwise.
                long maxAge = (showingTrackInfo || trackInfoPending)
                        ? 0L
                        : 86400000L;
                loadPlaylist(maxAge);
            } else {
                // A fixed list is built synchronously from the four resource arrays. It takes the
                // stored shuffle and repeat modes, and the class name as its name.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = FOLDER;
                Playlist.PlaylistExpander tracks = expander.fromResources(this, FILES_ARRAY, TITLES_ARRAY,
                        DESCRIPTIONS_ARRAY, TRACK_TYPES_ARRAY);
                tracks.expandMode = Playlist.ExpandMode.AUTOMATIC;
                tracks.shuffleMode = getShuffleMode();
                tracks.repeatMode = getRepeatMode();
                tracks.name = getClass().getName();
                playlist = tracks.build();
                refreshPlaylistView();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // Records the display rotation at creation. It stays -1 when no display is returned.
        WindowManager window = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = window.getDefaultDisplay();
        if (display != null)
            rotation = display.getRotation();

        // -1 makes applyThemeColors take the accent from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Dialog 2 shows track info and dialog 3 is an indeterminate progress dialog shown while info
     * loads. Each is built once and reused until removeDialog drops it; other ids go to the
     * superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                // Kept in trackInfoView so onPrepareDialog and onSaveInstanceState can reach its
                // child views.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Closing the dialog by either route clears the flag, so
                                // recreation does not reopen it.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create()
                ;
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Cancelling the progress dialog cancels the lookup with interruption,
                        // forgets the item, and removes dialog 3 so the next request builds a
                        // fresh one. With no task running, the dialog simply closes.
                        if (Audio604200.this.trackInfoTask != null) {
                            Audio604200.this.trackInfoTask.cancel(true);
                            Audio604200.this.trackInfoTask = null;
                            Audio604200.this.pendingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    /**
     * Pins share as an action when allowed, and removes it otherwise. The refresh item stays only
     * for expandable playlists, and a refresh requested before the menu existed starts its
     * progress here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareOptionVisible) {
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

        // Finding refreshItem here is what lets startRefreshing expand it. When the action is
        // removed, the field is nulled so refresh calls do nothing.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
                startRefreshing();
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Returns through the superclass's createOptionsMenu helper, passing the same inflater and
        // menu.
        return super.createOptionsMenu(inflater, menu);
    }

    /**
     * Cancels any lookup and stops the blinker so neither acts after destruction. The service
     * reference is dropped here, after onStop has already unbound.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        service = null;
        if (blinker != null)
            blinker.stop();
        super.onDestroy();
    }

    /**
     * Handles options menu items. Share, the repeat items with a playlist, stop, refresh and
     * go-to-current are marked handled. Everything else also reaches the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        Playlist.RepeatMode repeatMode;
        Playlist.ShuffleMode shuffleMode;

        switch (item.getItemId()) {
            // This screen always answers the go-to-current item with a no-current-track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // Share text comes from the service when it is prepared: the now-playing text, unless
            // it is the no_track placeholder, followed by the current item's URL. Otherwise the
            // playlist's current item is used. Text still empty falls back to listening_to with
            // the label for currentIndex.
            case R.id.share:
                String postBody = "";
                if (service != null && service.isPrepared()) {
                    String title = service.getNowPlayingText();
                    if (title != null && title.length() > 0
                            && !title.equals(getString(R.string.no_track)))
                        postBody = getString(R.string.listening_to, title);

                    AudioItem currentItem = service.getCurrentItem();
                    if (currentItem != null && currentItem.hasUrl()) {
                        if (postBody.length() > 0)
                            postBody = postBody + " ";
                        postBody = postBody + currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    postBody = buildNowPlayingText(playlist.getCurrentItem());
                }

                if (postBody.length() == 0)
                    postBody = getString(R.string.listening_to,
                            TrackLabels.getLabel(this, currentIndex));

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, postBody);

                startActivity(shareIntent);
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                break;
            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                break;
            case R.id.repeat_mode_off:
                // Repeat items count as handled only with a playlist present. Without one they
                // reach the superclass and the mode is unchanged.
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            // Stop is marked handled even with no service bound, in which case nothing is sent.
            case R.id.stop:
                if (service != null) {
                    Intent stopItent = new Intent();
                    stopItent.setClass(this, service.getClass());
                    stopItent.setAction(service.getStopAction());
                    startService(stopItent);
                }
                handled = true;
                break;
            // The row position is saved first, so restoreScrollPosition can return to it when the
            // expanded list is shown.
            case R.id.refresh:
                saveScrollPosition();
                expandPlaylist();

                getEventName();
                getString(R.string.Audio604200_activity_title);
                Analytics.logEvent(EVENT, "Refresh", SCREEN);
                handled = true;
                break;
            default:
                handled = false;
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the first visible row, the play state and the current track, then clears the retain
     * flag.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveScrollPosition();
        retainingInstance = false;
    }

    /**
     * Runs before each showing. For dialog 2 it copies the stored info strings into the view. For
     * dialog 3 it starts the right lookup for pendingTrackInfoItem, or removes the dialog when
     * there is no item.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                // Sections are filled only while the flag is set and the view exists. Each of
                // artist, album, year, stream status and description shows its heading, divider
                // and text only when its string is non-empty; missing views are skipped.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (titleView != null)
                        titleView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0)
                                ? trackInfoTitle : getString(R.string.track_has_no_title));

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null)
                            artistHeading.setVisibility(View.VISIBLE);
                        if (artistLine != null)
                            artistLine.setVisibility(View.VISIBLE);
                        if (artistView != null) {
                            artistView.setText(trackInfoArtist);
                            artistView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null)
                            artistHeading.setVisibility(View.GONE);
                        if (artistLine != null)
                            artistLine.setVisibility(View.GONE);
                        if (artistView != null)
                            artistView.setVisibility(View.GONE);
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumView = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null)
                            albumHeading.setVisibility(View.VISIBLE);
                        if (albumLine != null)
                            albumLine.setVisibility(View.VISIBLE);
                        if (albumView != null) {
                            albumView.setText(trackInfoAlbum);
                            albumView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null)
                            albumHeading.setVisibility(View.GONE);
                        if (albumLine != null)
                            albumLine.setVisibility(View.GONE);
                        if (albumView != null)
                            albumView.setVisibility(View.GONE);
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearView = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null)
                            yearHeading.setVisibility(View.VISIBLE);
                        if (yearLine != null)
                            yearLine.setVisibility(View.VISIBLE);
                        if (yearView != null) {
                            yearView.setText(trackInfoYear);
                            yearView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null)
                            yearHeading.setVisibility(View.GONE);
                        if (yearLine != null)
                            yearLine.setVisibility(View.GONE);
                        if (yearView != null)
                            yearView.setVisibility(View.GONE);
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null)
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        if (shoutcastLine != null)
                            shoutcastLine.setVisibility(View.VISIBLE);
                        if (shoutcastView != null) {
                            shoutcastView.setText(trackInfoShoutcast);
                            shoutcastView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null)
                            shoutcastHeading.setVisibility(View.GONE);
                        if (shoutcastLine != null)
                            shoutcastLine.setVisibility(View.GONE);
                        if (shoutcastView != null)
                            shoutcastView.setVisibility(View.GONE);
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionView = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null)
                            descriptionHeading.setVisibility(View.VISIBLE);
                        if (descriptionLine != null)
                            descriptionLine.setVisibility(View.VISIBLE);
                        if (descriptionView != null) {
                            descriptionView.setText(trackInfoDescription);
                            descriptionView.setVisibility(View.VISIBLE);

                            // The scroll is posted so it runs after layout has measured the new
                            // text, restoring the offset saved in onSaveInstanceState.
                            final ScrollView scrollView = (ScrollView)trackInfoView
                                    .findViewById(R.id.scrollview);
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
                        if (descriptionHeading != null)
                            descriptionHeading.setVisibility(View.GONE);
                        if (descriptionLine != null)
                            descriptionLine.setVisibility(View.GONE);
                        if (descriptionView != null)
                            descriptionView.setVisibility(View.GONE);
                    }
                }
                break;
            // Starts the lookup that suits the item. Every path ends in showTrackInfo, which
            // closes this dialog and opens dialog 2.
            case 3:
                if (pendingTrackInfoItem != null) {
                    final AudioItem item  = pendingTrackInfoItem;

                    // For a live stream, stream status is fetched only when hasNewBadHtml reports
                    // the URI as new. Otherwise the dialog shows just the item's own title and
                    // description.
                    if (item.type.isLiveStream()) {
                        if (hasNewBadHtml(item.uri)) {
                            pendingTrackInfoItem = item;
                            StreamInfoTask task =
                                    new StreamInfoTask(new StreamInfoListener(item));
                            Audio604200.this.trackInfoTask = task;
                            task.execute(item.uri);
                        } else {
                            showTrackInfo(item, LoadResult.empty());
                        }
                    } else {
                        pendingTrackInfoItem = item;

                        TrackInfoListener listener =
                                new Audio604200_TrackInfoLoadedListener(Audio604200.this, item);

                        // Asset items are opened from the app's assets, under the playlist's
                        // folder when one is set. For example, folder a and uri b.mp3 open
                        // a/b.mp3. Non-asset items are looked up remotely by URI.
                        if (item.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(listener);
                            this.trackInfoTask = task;
                            try {
                                String url = item.uri;
                                String assetPath = playlist != null ? playlist.folder : null;
                                if (assetPath != null && !"".equals(assetPath))
                                    url = assetPath + "/" + url;
                                AssetFileDescriptor audioFseh = getAssets().openFd(url);
                                task.execute(audioFseh);
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
                                if (uiHandler != null) {
                                    uiHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            showTrackInfo(item, LoadResult.empty());
                                        }
                                    });
                                }
                            }
                        } else {
                            RemoteInfoTask task = new RemoteInfoTask(listener);
                            this.trackInfoTask = task;
                            task.execute(item.uri);
                        }
                    }
                } else {
                    // Without an item, for example after recreation with nothing pending, dialog 3
                    // is removed. The removal is posted so it runs after the current preparation
                    // returns.
                    if (uiHandler != null) {
                        uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                            }
                        });
                    }
                }
        }
    }

    /**
     * Checks the submenu entries that match the current modes. Repeat starts from the off entry,
     * so OFF, or any mode without its own case, checks off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMode = menu.findItem(R.id.shuffle_mode);
        if (shuffleMode != null) {
            SubMenu shuffleSubmenu = shuffleMode.getSubMenu();
            if (shuffleSubmenu != null) {
                Playlist.ShuffleMode myShuffleMode = getShuffleMode();
                MenuItem shuffleItem = shuffleSubmenu.findItem((myShuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (shuffleItem != null)
                    shuffleItem.setChecked(true);
            }
        }

        MenuItem repeatMode = menu.findItem(R.id.repeat_mode);
        if (repeatMode != null) {
            SubMenu repeatSubmenu = repeatMode.getSubMenu();
            if (repeatSubmenu != null) {
                Playlist.RepeatMode myRepeatMode = getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (myRepeatMode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                }
                MenuItem repeatItem = repeatSubmenu.findItem(id);
                if (repeatItem != null)
                    repeatItem.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request codes equal the PERMISSION_REQUEST_* values that requestStoragePermission
     * passes, so each grant maps to its RingtoneManager type and uses the remembered track. A
     * denied or empty result does nothing. The pending pair is cleared in every case, including
     * codes handed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_REQUEST_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    startSetRingtone(pendingTrackPosition, RingtoneManager.TYPE_RINGTONE);
                break;
            case PERMISSION_REQUEST_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    startSetRingtone(pendingTrackPosition, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case PERMISSION_REQUEST_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    startSetRingtone(pendingTrackPosition, RingtoneManager.TYPE_ALARM);
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRingtoneType = -1;
        pendingTrackPosition = -1;
    }

    /**
     * Only expandable playlists act here. An EXPANDED status starts a fresh expand, a SAVED status
     * reloads the file with a 24-hour max age, and any other status leaves the playlist as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();
            // The manager's status is read from storage, so it reflects work done while the
            // activity was stopped.
            PlaylistStatus status = Audio604200_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
                return;
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Marks that a configuration change is handing over state; onPause clears it.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves dialog, info, refresh and title state under the keys onCreate reads back.
     */
    @Override
    public void onSaveInstanceState(Bundle outstate) {
        super.onSaveInstanceState(outstate);
        if (pendingTrackInfoItem != null)
            outstate.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        outstate.putString("LastBad7Html", lastBadHtml);
        outstate.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The info dialog's scroll offset is read from its view only while it is showing.
        // Otherwise the offset key is not written, and onCreate reads 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outstate.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outstate.putString("TrackInfoTitle", trackInfoTitle);
        outstate.putString("TrackInfoAlbum", trackInfoAlbum);
        outstate.putString("TrackInfoArtist", trackInfoArtist);
        outstate.putString("TrackInfoYear", trackInfoYear);
        outstate.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outstate.putString("TrackInfoDescription", trackInfoDescription);
        outstate.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outstate.putBoolean("NeedRefreshAction", needRefreshAction);
        outstate.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outstate.putString("StatusText", statusText);
    }

    /**
     * Binds both services and registers the three local receivers. Each step is guarded so
     * repeated starts do not double up, and onStop undoes each one.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // bindRequested is set before binding, so a second onStart before the connection arrives
        // does not bind again.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("net.mivorio.dev528355.app520497.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("net.mivorio.dev528355.app520497.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        // cacheBound is set at once rather than on connection, so onStop unbinds even if the
        // connection never arrived.
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
            cacheBound = true;
        }

        // Listens for state, now-playing text, position, track and error broadcasts.
        // LocalBroadcastManager delivers only within this process.
        if (serviceReceiver == null) {
            IntentFilter serviceFilter = new IntentFilter("net.mivorio.dev528355.app520497.broadcast.STATE_CHANGED");
            serviceFilter.addAction("net.mivorio.dev528355.app520497.broadcast.NOW_PLAYING_TEXT_CHANGED");
            serviceFilter.addAction("net.mivorio.dev528355.app520497.broadcast.POSITION_CHANGED");
            serviceFilter.addAction("net.mivorio.dev528355.app520497.broadcast.TRACK_CHANGED");
            serviceFilter.addAction("net.mivorio.dev528355.app520497.broadcast.ERROR");
            serviceFilter.addCategory(Intent.CATEGORY_DEFAULT);

            serviceReceiver = new AudioServiceReceiver();
            if (serviceReceiver != null)
                broadcastManager.registerReceiver(serviceReceiver, serviceFilter);
        }

        // Registered for the ringtone service's success and error broadcasts.
        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("net.mivorio.dev528355.app520497.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("net.mivorio.dev528355.app520497.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
        }


        // Registered for the manager's loaded, not-loaded, saved, expanded and error broadcasts
        // for this screen.
        if (playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("net.mivorio.dev528355.app520497.Audio604200.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("net.mivorio.dev528355.app520497.Audio604200.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("net.mivorio.dev528355.app520497.Audio604200.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("net.mivorio.dev528355.app520497.Audio604200.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("net.mivorio.dev528355.app520497.Audio604200.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
        }

        // Draws the controls from whatever state is known, even before the service connects.
        refreshPlaybackUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding. It then
     * cancels the cache scan, unbinds both services, unregisters the receivers, and forgets cached
     * views so onStart finds them again.
     */
    @Override
    public void onStop() {
        super.onStop();

        // Skipping the save while the manager is busy avoids starting a second job on the same
        // file.
        if (playlistExpandable && !Audio604200_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        // Unbinds when only a bind request was made too, matching the bindService call in onStart
        // or playTrack.
        if (bindRequested || serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (serviceReceiver != null) {
            broadcastManager.unregisterReceiver(serviceReceiver);
            serviceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Forgetting these views also stops progressUpdater's loop at its next tick, because it
        // returns when seekBar is null.
        trackTitleView = null;
        seekBar = null;
        stopRefreshing();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Shows refresh progress by expanding the item's action view. Before the menu exists it
     * records the request instead, and onCreateOptionsMenu starts it later.
     */
    private void startRefreshing() {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Collapses the action view if there is one, and always cancels a deferred start.
     */
    private void stopRefreshing() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * The manager receives the playlist through its static current playlist, set before the save
     * intent starts; only the file name rides in the intent.
     */
    private void savePlaylist() {
        Intent intent = new Intent("net.mivorio.dev528355.app520497.Audio604200.PlaylistManager.action.SAVE");
        intent.setClass(this, Audio604200_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio604200_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Rebuilds the player controls from the service. With the service on this playlist it enables
     * seeking, shows duration, position and title, and starts the one-second progress loop while
     * playing. Otherwise it disables the bar and resets times, title and buttons.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            // Nothing is touched when the seek bar cannot be found.
            if (service != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);

                if (service.isPrepared()) {
                    seekBar.setMax(service.getDuration());

                    // The service's now-playing text replaces the title only when the view is not
                    // cached yet, or the title is missing or the no_track placeholder. An error
                    // text set earlier therefore stays.
                    if (trackTitleView == null
                            || statusText == null
                            || statusText.equals(getString(R.string.no_track))) {
                        String title = service.getNowPlayingText();
                        setTrackTitle(title);
                    }

                    String time;
                    int pos = service.getCurrentPosition();
                    // A position or duration of -1 from the service means unknown, and is shown as
                    // 0:00.
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        time = TimeFormatter.format(pos);
                    } else {
                        seekBar.setProgress(0);
                        time = "0:00";
                    }
                    setCurrentTime(time);

                    int duration = service.getDuration();
                    if (duration != -1) {
                        time = TimeFormatter.format(duration);
                    } else {
                        time = "0:00";
                    }
                    setTotalTime(time);

                    // While playing, the loop reschedules itself from progressUpdater every 1000
                    // ms.
                    boolean playing = service.isPlaying();

                    if (playing)
                        seekBar.postDelayed(progressUpdater, 1000L);
                } else {
                    seekBar.setProgress(0);
                }

                // Each refresh installs a new listener in place of the old one. A drag seeks the
                // service only while it holds this list, but the time label follows the thumb
                // either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int pos, boolean fromUser) {
                        if (fromUser && service != null) {
                            if (isPlayingThisPlaylist())
                                service.seekTo(pos);
                            setCurrentTime(TimeFormatter.format(pos));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                boolean playing = service.isPlaying();
                updatePlayPauseButtons(playing);
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayPauseButtons(false);
                setCurrentTime("0:00");

                setTotalTime("0:00");

                setTrackTitle(getString(R.string.no_track));

                stopTitleBlink();
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Stops blinking and leaves the label visible whatever phase the blink was in. It does nothing
     * before the label has been found.
     */
    private void stopTitleBlink() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Polls the service once a second while it plays. The loop ends when playback stops, when the
     * service is gone, or once onStop has cleared seekBar.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (Audio604200.this.service == null)
                return;
            if (seekBar == null)
                return;
            int pos = Audio604200.this.service.getCurrentPosition();

            String currentTime;
            if (pos != -1) {
                seekBar.setProgress(pos);
                currentTime = TimeFormatter.format(pos);
            } else {
                seekBar.setProgress(pos);
                currentTime = "0:00";
            }
            setCurrentTime(currentTime);

            // Reschedules only while playing, so a pause or stop ends the loop after one more
            // update.
            boolean playing = service.isPlaying();
            if (playing) {
                seekBar.postDelayed(progressUpdater, 1000L);
            }
        }
    };

    /**
     * Finds the label once and caches it. If the view is missing, the call does nothing.
     */
    private void setCurrentTime(String time) {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Same lazy lookup as the current time label, for the total time label.
     */
    private void setTotalTime(String time) {
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only while playing and while the
     * service holds this playlist; otherwise play is offered, even when another list is playing.
     */
    private void updatePlayPauseButtons(boolean playing) {
        playing = playing && isPlayingThisPlaylist();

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

    /**
     * SHUFFLE tints the icon with the accent colour. Other modes set the plain shuffle icon and
     * use the dim colour.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int color = dimColor;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    break;
                case SHUFFLE:
                    color = accentColor;
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    break;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * OFF uses the plain repeat icon in the dim colour. ONE_TRACK uses the repeat-one icon in the
     * accent colour. ALL_TRACKS sets its own icon and tint and returns early, and its last SRC_IN
     * filter replaces the colorPrimary filter applied just before it.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView button = (ImageView)findViewById(R.id.indicator_repeat);
        if (button != null) {
            int resId;
            int color = dimColor;
            switch (repeatMode) {
                case OFF:
                    resId = R.drawable.ic_repeat_black_24dp;
                    break;
                case ONE_TRACK:
                    resId = R.drawable.ic_repeat_one_black_24dp;
                    color = accentColor;
                    break;
                case ALL_TRACKS:
                    resId = R.drawable.ic_repeat_black_24dp;
                    button.setImageDrawable(getResources().getDrawable(resId));
                    button.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = accentColor;
                    button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    return;
                default:
                    resId = R.drawable.ic_repeat_black_24dp;
                    break;
            }
            button.setImageDrawable(getResources().getDrawable(resId));
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to the service and the playlist, redraws the indicator, and stores the enum
     * name under REPEAT_MODE so getRepeatMode returns it from now on. The toast appears only for
     * non-empty text, and menu callers pass null.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        if (service != null)
            service.setRepeatMode(repeatMode);
        if (playlist != null)
            playlist.repeatMode = repeatMode;

        updateRepeatIndicator(repeatMode);

        // commit writes synchronously before returning.
        SharedPreferences settings = getAppPreferences();
        if (settings != null) {
            SharedPreferences.Editor prefs = settings.edit();
            if (prefs != null) {
                prefs.putString("REPEAT_MODE", repeatMode.name());
                prefs.commit();
            }
        }

        if (toastText != null && toastText.length() > 0)
            showToast(toastText);
    }

    /**
     * Turning shuffle on reshuffles the local list. The service's list is reshuffled only when
     * there is no local list or hasSameOrder reports different orders, which avoids a second
     * shuffle when both share one order. The mode is stored under PLAYLIST_MODE.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }

        Playlist servicePlaylist = (service != null) ? service.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE
                    && (playlist == null || !servicePlaylist.hasSameOrder(playlist))) {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIndicator(shuffleMode);

        SharedPreferences settings = getAppPreferences();
        if (settings != null) {
            SharedPreferences.Editor prefs = settings.edit();
            if (prefs != null) {
                prefs.putString("PLAYLIST_MODE", shuffleMode.name());
                prefs.commit();
            }
        }

        if (toastText != null && toastText.length() > 0)
            showToast(toastText);
    }

    /**
     * statusText takes the new title even when the view is missing, so it can be saved and
     * restored later.
     */
    private void setTrackTitle(final String title) {
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Moves the cursor, hands the list to the service and asks it to play the position. It does
     * nothing beyond the cursor move without a bound service or an adapter item there. If the
     * service is not bound it binds again with the same intent and leaves the refresh to
     * onServiceConnected.
     */
    private void playTrack(int position) {
        if (playlist != null)
            playlist.setCurrentIndex(position);

        PlaylistAdapter adapter = (PlaylistAdapter)trackList.getAdapter();
        AudioItem item = (adapter != null) ? (AudioItem)adapter.getItem(position) : null;
        if (item != null && service != null) {
            service.setPlaylist(playlist);
            service.retryCount = 0;
            service.setAutoPlay(false);
            Intent intent = new Intent(service.getPlayAction(), null, this, service.getClass());
            intent.putExtra("net.mivorio.dev528355.app520497.extra.TRACK_INDEX", position);
            startService(intent);
            // Clearing the cached view lets refreshPlaybackUi replace the title with the new
            // now-playing text.
            trackTitleView = null;
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            refreshPlaybackUi();
        }
    }

    /**
     * Sends the item, its folder and the RingtoneManager type to SetRingtoneService. It refuses
     * with a toast when external storage is not mounted, there is no playlist or item, the item is
     * a live stream, or a ringtone is requested on a device without telephony.
     */
    private void startSetRingtone(int trackPosition, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(trackPosition))
                    item = playlist.getItem(trackPosition);
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        String message =
                                getString(R.string.unable_to_set_live_stream,
                                        getRingtoneTypeLabel(type));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE)
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("net.mivorio.dev528355.app520497.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("net.mivorio.dev528355.app520497.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("net.mivorio.dev528355.app520497.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
            } else
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
        } else {
            String message =
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(type));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Keeps the item so a stream result can be shown against the right track.
     */
    private class StreamInfoListener implements StreamInfoTask.Listener {
        private final AudioItem item;

        StreamInfoListener(AudioItem item) {
            this.item = item;
        }

        @Override
        public void onStreamInfoLoaded(final LoadResult result) {
            showTrackInfo(item, result);
        }
    }

    /** Forgets the running track info lookup and the item it was for. */
    void clearTrackInfoTask() {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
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
     * Finishes a lookup. It clears the task state at once, then on the main thread closes dialog
     * 3, fills the info strings and opens dialog 2. Stream results add the song title and a status
     * block of online state, listeners, peak, maximum and bitrate; other results keep only the
     * item title. Artist, album and year are always reset to empty here.
     */
    void showTrackInfo(final AudioItem item, final LoadResult result) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;

        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);

                    // result is compared with LoadResult.empty() by reference.
                    if (result != null && result != LoadResult.empty()) {
                        // Two platform line separators put a blank line between the item title and
                        // the song title. For example, Radio and Song show as Radio, a blank line,
                        // then Song.
                        String line = System.getProperty("line.separator");
                        trackInfoTitle = (result.getSongTitle().length() > 0)
                                ? item.title + line + line + result.getSongTitle()
                                : item.title;
                        trackInfoShoutcast = getString((result.online != 0)
                                ? R.string.metadata_status_online
                                : R.string.metadata_status_offline) + line +
                                getString(R.string.metadata_current_listeners,
                                        result.currentListeners, result.uniqueListeners) + line +
                                getString(R.string.metadata_peak_listeners,
                                        result.peakListeners) + line +
                                getString(R.string.metadata_max_listeners,
                                        result.maxListeners) + line +
                                getString(R.string.metadata_bitrate,
                                        result.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // The offset was reset to 0 first, so a new item's dialog opens at the top.
                    showDialog(2);
                    hasNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * True for a non-null URI that differs from lastBadHtml. A null URI is never new, and when
     * lastBadHtml is null every non-null URI is new.
     */
    private boolean hasNewBadHtml(String url) {
        boolean hasNewUrl = false;
        if (url != null && !url.equals(lastBadHtml)) {
            hasNewUrl = true;
        }
        return hasNewUrl;
    }

    /**
     * False without a bound cache service or a non-empty name. Otherwise it asks the file system
     * whether the service's path for that name exists.
     */
    private boolean cachedFileExists(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    // Hands the loaded playlist to the service, keeping the service's current track selected
    private void bindPlaylistToService(Playlist newPlaylist) {
        // Nothing happens without a service or a list. If the service holds no list, it simply
        // takes the new one. If its list isSameAs neither the activity's list nor the new one, the
        // service is left untouched. Otherwise the new list takes the service's player state, and
        // its current track when the lists differ.
        if (service != null && newPlaylist != null) {
            Playlist current = service.getPlaylist();
            if (current != null) {
                Playlist.prepare();
                if (!current.isEqualTo(playlist)) {
                    if (!current.isSameAs(newPlaylist))
                        return;
                    // The service list's own index is reused by position only while both lists are
                    // in the same order and it still points at the item the service reports as
                    // current. Otherwise the item is searched in the new list, first by equality
                    // and then by URI. If the service has no current item, the index is -1.
                    int index = current.getCurrentIndex();
                    if (index == -1 || !current.matches(newPlaylist) || !AudioItem.areSame(current.getItem(index), service.getCurrentItem())) {
                        AudioItem item = service.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOf(item);
                            if (index == -1)
                                index = newPlaylist.indexOfUri(item.uri);
                        } else {
                            index = -1;
                        }
                    }
                    // -1 or an out-of-range index leaves the new list's own current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }
                newPlaylist.playerState = service.getState();
            }
            service.setPlaylist(newPlaylist);
            service.retryCount = 0;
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
     * Applies playback broadcasts to the controls, but only while the service holds this screen's
     * playlist; broadcasts about another list are dropped.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist())
                return;

            if ("net.mivorio.dev528355.app520497.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("net.mivorio.dev528355.app520497.extra.STATE");

                intent.getIntExtra("net.mivorio.dev528355.app520497.extra.PLAYER_TYPE", 0);
                // The STATE extra must be the exact name of a PlaybackState constant for valueOf.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);

                // Playing redraws everything. Preparing shows the new title with the pause button
                // and a zeroed time. Paused starts the blinking time label. Stopped zeroes the
                // time and blanks a real title while keeping the no_track placeholder.
                switch(playbackState) {
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        break;
                    case Preparing: {
                        if (service != null)
                            setTrackTitle(service.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null)
                            blinker.start();
                        break;
                    case Stopped:
                        if (seekBar == null)
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopTitleBlink();
                        if (statusText != null
                                && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;
                }
                // Rows are redrawn after every state change, so each row's mark follows the
                // player.
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
                return;
            } else if ("net.mivorio.dev528355.app520497.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int pos =
                            intent.getIntExtra("net.mivorio.dev528355.app520497.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setCurrentTime(TimeFormatter.format(pos));
                }
                return;
            } else if ("net.mivorio.dev528355.app520497.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty or missing title becomes the no_track placeholder. A title that arrives
                // while the service is stopped and a real title is showing is blanked, matching
                // the Stopped handling above.
                String title = intent.getStringExtra("net.mivorio.dev528355.app520497.extra.NOW_PLAYING_TEXT");
                if (title != null && title.length() != 0) {
                    if (service != null
                            && service.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null
                            && !statusText.equals(getString(R.string.no_track)))
                        title = "" ;
                } else {
                    title = getString(R.string.no_track);
                }
                setTrackTitle(title);
                return;
            } else if ("net.mivorio.dev528355.app520497.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("net.mivorio.dev528355.app520497.broadcast.ERROR".equals(action)) {
                // The service's error message replaces the title until a later title update.
                String err = intent.getStringExtra("net.mivorio.dev528355.app520497.extra.ERROR_MESSAGE");
                if (err != null)
                    setTrackTitle(err);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Reacts to the playlist manager. LOADED and EXPANDED adopt the manager's current playlist
     * with the stored modes and hand it to the service. NOT_LOADED starts an expand. An ERROR
     * carrying ERROR_EXPANDING stops the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("net.mivorio.dev528355.app520497.Audio604200.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the swap: the service takes the new list afterwards only if it
                // had none or held the list being replaced.
                boolean updateService = service != null && (service.getPlaylist() == null
                        || service.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio604200_PlaylistManager.getCurrentPlaylist();
                // A null playlist from the manager leaves the screen as it was.
                if (newPlaylist != null) {
                    playlist = newPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    bindPlaylistToService(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // A freshly loaded list is saved back at once. An expanded list is not, since
                    // expandPlaylist already asks the manager to save after expanding.
                    savePlaylist();

                    if (updateService) {
                        service.setPlaylist(playlist);
                        service.retryCount = 0;
                    }

                    // Redraws the controls and restarts the blink for a track of this list that is
                    // already paused.
                    refreshPlaybackUi();
                    if (service != null && isPlayingThisPlaylist()
                            && service.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null)
                            blinker.start();
                    }
                }
            } else if ("net.mivorio.dev528355.app520497.Audio604200.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A saved file that could not be used falls back to rebuilding the list from
                // resources.
                expandPlaylist();
            } else if ("net.mivorio.dev528355.app520497.Audio604200.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean updateService = service != null && (service.getPlaylist() == null
                        || service.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio604200_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    bindPlaylistToService(playlist);
                    refreshPlaylistView();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (updateService) {
                        service.setPlaylist(playlist);
                        service.retryCount = 0;
                    }
                }

                // Progress stops even when the manager returned no playlist.
                stopRefreshing();
            } else if ("net.mivorio.dev528355.app520497.Audio604200.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("net.mivorio.dev528355.app520497.Audio604200.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf needs the exact constant name. Statuses other than ERROR_EXPANDING
                    // are ignored.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);

                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshing();
                            break;
                    }
                }
            }
        }
    }

    /**
     * In the background, reconciles each playlist item's cache record with the files on disk and
     * with the player's state. It returns whether any record changed, so onPostExecute can redraw
     * the rows once. It reads the owner's fields directly and checks for cancellation before each
     * item.
     */
    final class CacheSyncTask extends AsyncTask {

        /**
         * Set by cacheConnection before execute, since the task is not created as an inner class
         * of the activity instance's methods.
         */
        Audio604200 owner;

        @Override
        protected void onCancelled() {
        }

        @Override
        protected Object doInBackground(Object[] args) {
            Playlist currentPlaylist = owner.playlist;
            AudioService player = owner.service;
            boolean shouldUpdateUI = false;

            // With no playlist or no cache service there is nothing to check, and the result is
            // false.
            if (currentPlaylist != null && owner.cacheService != null) {
                // With caching disabled, every downloaded record counts as missing its file, so
                // each one is unflagged below.
                boolean cacheActive = CacheSettings.isEnabled();
                boolean queueActive = CacheSettings.isAutoDownloadEnabled();

                if (player != null) {
                    boolean playingThisPlaylist = currentPlaylist.isSameAs(player.getPlaylist());
                    // When the service holds another list, currentFile is AudioItem.empty(). The
                    // current-track update below also requires playingThisPlaylist.
                    AudioItem currentFile = playingThisPlaylist ? player.getCurrentItem() : AudioItem.empty();

                    int count = currentPlaylist.size();
                    for (int i = 0; i < count; i++) {
                        if (this.isCancelled())
                            break;

                        AudioItem item = currentPlaylist.getItem(i);
                        if (item == null)
                            continue;

                        String fileUri = item.uri;
                        boolean newCurrentFile =
                                item.matches(currentFile);

                        if (owner.cacheService.hasItem(fileUri)) {

                            CacheItem info =
                                    owner.cacheService.getItem(fileUri);
                            // A record flagged downloaded whose file is gone is unflagged. A
                            // record in DOWNLOADED state without the flag is flagged when the file
                            // exists and reset to NONE when it does not. For example, DOWNLOADED
                            // with the file missing ends as NONE and requests a redraw.
                            if (info.downloaded) {
                                boolean fileExists = cacheActive
                                        && owner.cachedFileExists(info.fileName);

                                if (!fileExists) {
                                    owner.cacheService.setDownloaded(fileUri, false);
                                    shouldUpdateUI = true;
                                }
                            } else if (info.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean fileExists = cacheActive
                                        && owner.cachedFileExists(info.fileName);

                                if (fileExists)
                                    owner.cacheService.setDownloaded(fileUri, true);
                                else
                                    owner.cacheService.setState(fileUri, CacheItem.CacheState.NONE);
                                shouldUpdateUI = true;
                            }

                            CacheItem.CacheState state = info.state;
                            // QUEUED items restart their download when auto-download is on.
                            // Records left PLAYING or STREAMING that are not the service's current
                            // track of this list are set to STOPPED.
                            if (queueActive && state == CacheItem.CacheState.QUEUED) {
                                if (item.isCacheable()
                                        && !item.type.isLiveStream())
                                    owner.cacheService.downloadFile(item.uri);
                            } else if (state == CacheItem.CacheState.PLAYING
                                    || state == CacheItem.CacheState.STREAMING) {
                                if (!playingThisPlaylist || !newCurrentFile) {
                                    owner.cacheService.setState(fileUri, CacheItem.CacheState.STOPPED);
                                    shouldUpdateUI = true;
                                }
                            }
                        }

                        // The current track's record follows the player: STREAMING or PLAYING
                        // while playing, PAUSED while paused, and untouched in any other state.
                        if (playingThisPlaylist && newCurrentFile) {
                            if (player.isPlaying()) {
                                if (player.isStreaming()) {
                                    owner.cacheService.setState(fileUri, CacheItem.CacheState.STREAMING);
                                } else {
                                    owner.cacheService.setState(fileUri, CacheItem.CacheState.PLAYING);
                                }
                                shouldUpdateUI = true;
                            } else if (player.isPaused()) {
                                owner.cacheService.setState(fileUri, CacheItem.CacheState.PAUSED);
                                shouldUpdateUI = true;
                            }
                        }
                    }
                } else {
                    int count = currentPlaylist.size();
                    for (int i = 0; i < count; i++) {
                        if (this.isCancelled())
                            break;

                        AudioItem item = currentPlaylist.getItem(i);
                        if (item == null)
                            continue;

                        String fileUri = item.uri;

                        if (owner.cacheService.hasItem(fileUri)) {
                            CacheItem info =
                                    owner.cacheService.getItem(fileUri);
                            if (info.downloaded) {
                                boolean fileExists = cacheActive
                                        && owner.cachedFileExists(info.fileName);

                                if (!fileExists) {
                                    owner.cacheService.setDownloaded(fileUri, false);
                                    shouldUpdateUI = true;
                                }
                            } else if (info.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean fileExists = cacheActive
                                        && owner.cachedFileExists(info.fileName);

                                if (fileExists)
                                    owner.cacheService.setDownloaded(fileUri, true);
                                else
                                    owner.cacheService.setState(fileUri, CacheItem.CacheState.NONE);

                                shouldUpdateUI = true;
                            }
                        }
                    }
                }
            }
            else if (owner.playlist != null) {
            }

            // Boxed so the untyped AsyncTask can return it.
            return Boolean.valueOf(shouldUpdateUI);
        }

        /**
         * Redraws the rows once, when any record changed and the task was not cancelled.
         */
        @Override
        protected void onPostExecute(Object result) {
            boolean shouldUpdateUI = (Boolean) result;
            if (!this.isCancelled()) {
                if (shouldUpdateUI) {
                    if (owner.trackList != null) {
                        RecyclerView.Adapter adapter = owner.trackList.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Reuses one Toast, so rapid mode changes replace the message instead of queueing more toasts.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Sets the accent from the given colour, or from the toolbar theme's text colour when -1 is
     * passed; if the theme cannot be resolved the previous accent stays. The dim colour is the
     * theme's secondary text colour, with the accent as its fallback.
     */
    private void applyThemeColors(int menuItemColor) {
        if (menuItemColor != -1)
            accentColor = menuItemColor;
        else {
            int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                accentColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
            }
        }

        dimColor = accentColor;
        int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            dimColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, themeId), accentColor);
        }

        // Play, pause, previous, next, title and both time labels get the accent. Shuffle and
        // repeat start dimmed until their indicators retint them.
        ImageView playIcon = (ImageView)findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseIcon = (ImageView)findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView)findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(accentColor);
        }

        TextView trackTime = (TextView)findViewById(R.id.time_current);
        if (trackTime != null) {
            trackTime.setTextColor(accentColor);
        }

        ImageView prevIcon = (ImageView)findViewById(R.id.prev);
        if (prevIcon != null) {
            prevIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextIcon = (ImageView)findViewById(R.id.next);
        if (nextIcon != null) {
            nextIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleIcon = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            shuffleIcon.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatIcon = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            repeatIcon.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTime = (TextView)findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(accentColor);
        }
    }

    /**
     * Maps a RingtoneManager type to its label. Any other value throws IllegalArgumentException,
     * so callers pass only the three types.
     */
    private String getRingtoneTypeLabel(int type) {
        int stringId;
        switch (type) {
            case RingtoneManager.TYPE_ALARM:
                stringId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                stringId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                stringId = R.string.ringtone;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(stringId);
    }

    /**
     * Asks the shared policy whether ads may show for the fixed key none.
     */
    @Override
    protected final boolean shouldShowAds() {
        return adPolicy.isAllowed(this, "none");
    }

    /**
     * Asks the manager to rebuild the playlist from the resource arrays, save it to
     * PLAYLIST_FILENAME afterwards, and show refresh progress. A playlist carrying only this
     * screen's id, modes and name is given to the manager first. The result comes back as a
     * PLAYLIST_EXPANDED broadcast.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("net.mivorio.dev528355.app520497.Audio604200.PlaylistManager.action.EXPAND");
        intent.setClass(getApplicationContext(), Audio604200_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = FOLDER;
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.name = getClass().getName();
        Playlist tempPlaylist = expander.build();
        Audio604200_PlaylistManager.setCurrentPlaylist(tempPlaylist);
        intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.FILES_RES_ID", FILES_ARRAY);
        intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.TITLES_RES_ID", TITLES_ARRAY);
        intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.DESCRIPTIONS_RES_ID", DESCRIPTIONS_ARRAY);
        intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.TRACK_TYPES_RES_ID", TRACK_TYPES_ARRAY);
        intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshing();
    }

    /**
     * Creates the adapter on first use, or points the existing one at the current playlist, and
     * restores the saved row. Any pending auto-play is then used under the same rules as the
     * service connection, once both a playlist and a service exist.
     */
    private void refreshPlaylistView() {
        if (trackList == null)
            return;

        if (trackList.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio604200);
            trackList.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)trackList.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        restoreScrollPosition();

        if (playlist != null && service != null) {
            if (autoPlayTrack >= 0) {
                boolean isNewPlaylist = playlist.isSameAs(service.getPlaylist());
                if (service.isStopped() || (service.isPaused() && !isNewPlaylist))
                    playTrack(autoPlayTrack);
                autoPlayTrack = -1;
            } else if (playOnLoad) {
                boolean isNewPlaylist = playlist.isSameAs(service.getPlaylist());
                if (service.isStopped() || (service.isPaused() && !isNewPlaylist))
                    playTrack(0);
            } else {
                return;
            }
            playOnLoad = false;
        }
    }

    /**
     * Uses a fixed file name, so the stored modes are not tied to this activity class, unlike
     * getPreferences, which is per activity.
     */
    private SharedPreferences getAppPreferences() {
        return getSharedPreferences("net.mivorio.dev528355.app520497.AudioActivity",
                Context.MODE_PRIVATE);
    }

    /**
     * Preferences come first. loadRepeatMode falls back to OFF when the key is missing, so the
     * playlist and service fallbacks are reached only when no preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = loadRepeatMode();
        if (repeatMode == null) {
            if (playlist != null)
                repeatMode = playlist.repeatMode;
            else if (service != null)
                repeatMode = service.getRepeatMode();
            else
                repeatMode = Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    /**
     * Same order as getRepeatMode; a missing key gives SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = loadShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null)
                shuffleMode = playlist.shuffleMode;
            else if (service != null)
                shuffleMode = service.getShuffleMode();
            else
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * valueOf needs the stored text to be an exact constant name, which setRepeatMode writes with
     * name().
     */
    private Playlist.RepeatMode loadRepeatMode() {
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null)
            return Playlist.RepeatMode.valueOf(
                    prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())
            );
        else
            return null;
    }

    private Playlist.ShuffleMode loadShuffleMode() {
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null)
            return Playlist.ShuffleMode.valueOf(
                prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())
            );
        else
            return null;
    }

    /**
     * Scrolls to the row saved under listIndex, or to row 0 when nothing was saved.
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int position = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(position);
        }
    }

    /**
     * Stores the first fully visible row, or 0 when no row is fully visible, together with the
     * playlist's player state and current index.
     */
    private void saveScrollPosition() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION)
                index = 0;
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor prefs = preferences.edit();
                if (prefs != null) {
                    prefs.putInt("listIndex", index);
                    if (playlist != null) {
                        prefs.putString("playerState", playlist.playerState.name());
                        prefs.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    prefs.commit();
                }
            }
        }
    }

    /**
     * True when a service is bound and holds the same list. It says nothing about whether audio is
     * playing.
     */
    private boolean isPlayingThisPlaylist() {
        return (service != null && playlist != null
                && playlist.isSameAs(service.getPlaylist()));
    }

    /**
     * Before Android 6.0 the write-settings permission is granted at install time, so true is
     * returned.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return Settings.System.canWrite(this);
        return true;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Remembers the request, then asks for WRITE_EXTERNAL_STORAGE if it is missing, after a
     * rationale dialog when the system suggests one. The ringtone type is used as the request
     * code. If the permission is already held, the ringtone job starts directly and the pending
     * pair is cleared.
     */
    private void requestStoragePermission(int ringtoneType, int trackPosition) {
        pendingRingtoneType = ringtoneType;
        pendingTrackPosition = trackPosition;

        if (ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int button) {
                                switch (button) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(
                                                Audio604200.this, new String[]{
                                                        Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRingtoneType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRingtoneType = -1;
                                        pendingTrackPosition = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                pendingRingtoneType = -1;
                                pendingTrackPosition = -1;
                            }
                        }
                );
            } else
                ActivityCompat.requestPermissions(
                        Audio604200.this, new String[]{
                                Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        ringtoneType);
            // The request stays pending until onRequestPermissionsResult or a dialog button
            // resolves it.
            return;
        }

        switch (ringtoneType) {
            case PERMISSION_REQUEST_RINGTONE:
                startSetRingtone(trackPosition, RingtoneManager.TYPE_RINGTONE);
                break;
            case PERMISSION_REQUEST_NOTIFICATION:
                startSetRingtone(trackPosition, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case PERMISSION_REQUEST_ALARM:
                startSetRingtone(trackPosition, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        pendingRingtoneType = -1;
        pendingTrackPosition = -1;
    }

    /**
     * Explains why, then opens the system write-settings screen for this package. onActivityResult
     * continues on WRITE_SETTINGS_RESULT. The negative button or a cancel drops the pending
     * request.
     */
    private void requestSettingsPermission(int type, int trackPosition) {
        pendingRingtoneType = type;
        pendingTrackPosition = trackPosition;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int button) {
                        switch (button) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent settingsIntent =
                                        new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                settingsIntent.setData(Uri.parse("package:net.mivorio.dev528355.app520497"));
                                startActivityForResult(settingsIntent, WRITE_SETTINGS_RESULT);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRingtoneType = -1;
                                pendingTrackPosition = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingRingtoneType = -1;
                        pendingTrackPosition = -1;
                    }
                }
        );
    }

    /**
     * A missing TelephonyManager counts as telephony present. Only PHONE_TYPE_NONE reports false.
     */
    private boolean hasTelephony() {
        TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return (manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Both buttons share one listener, which tells them apart by the button constant.
     */
    private void showConfirmDialog(String message,
                                                 DialogInterface.OnClickListener buttonListener,
                                                 DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, buttonListener)
                .setNegativeButton(android.R.string.cancel, buttonListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Formats title (artist, album, year) with only the parts that are present, adds the URL when
     * the item has one, and wraps the result in listening_to. For title T, no artist, album A,
     * year Y and URL U the inner text is T (A, Y) U. Without a title the URI alone is used, and a
     * null item gives empty inner text.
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

                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum)
                            title += ", " + album;
                        if (hasYear)
                            title += ", " + year;
                    } else if (hasAlbum) {
                        title += album;
                        if (hasYear)
                            title += ", " + year;
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }

                if (item.hasUrl()) {
                    text = title;
                    if (text.length() > 0)
                        text += " ";
                    text += item.uri;
                } else {
                    text = title;
                }
            }
            else {
                title = item.uri;
                if (title != null && title.length() > 0)
                    text = item.uri;
            }
        }

        return getString(R.string.listening_to, text);
    }

    /**
     * Asks the manager to load the saved playlist file, passing the max age in milliseconds. The
     * outcome arrives as PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which triggers an expand.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("net.mivorio.dev528355.app520497.Audio604200.PlaylistManager.action.LOAD");
        intent.setClass(this, Audio604200_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }
}
