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
 * The activity is its own click, context-menu and row-click listener, so PlaylistAdapter rows call
 * back into onCreateItemContextMenu and onItemClick, and every control button routes through
 * onClick.
 */
public class Audio604197 extends MivorioActivity implements
        View.OnClickListener,
        PlaylistAdapter.ContextMenuListener,
        PlaylistAdapter.ItemClickListener {

    private static boolean firstRun = true;
    /**
     * Static, so one policy object is shared by all instances of this activity; shouldShowAds asks
     * it whether ads may be shown.
     */
    private static MivorioActivity.AdPolicy licenseChecker = new MivorioActivity.AdPolicy();

    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;

    /**
     * Last text passed to setTrackTitle. It is kept even when the title view is missing, saved as
     * "StatusText", and compared with the no_track string to decide whether a new title may
     * replace it.
     */
    private String statusText;
    private TextView trackTitleView;
    private MenuItem refreshMenuItem;                   // Refresh menu item
    /**
     * Looked up lazily by onCreate or updatePlayButtons; updatePlayButtons makes exactly one of
     * the two visible at a time.
     */
    private ImageButton pauseButton, playButton;
    private Playlist playlist;
    /**
     * Starts at -1 and is passed to TrackLabels.getLabel when a share message would otherwise be
     * empty.
     */
    int selectedIndex = -1;
    private SeekBar seekBar;

    /**
     * Background pass that reconciles cache records with files on disk and with player state;
     * started when the cache service connects and cancelled in onStop.
     */
    private CacheSyncTask cacheTask;

    private TextView currentTimeView;

    private TextView totalTimeView;

    /**
     * Background color for the control bar, stored only when applyColors receives a value other
     * than -1.
     */
    private int listBackgroundColor;
    private Toast toast = null;
    /**
     * True while the track info dialog (id 2) is up. It is saved across restarts, and onCreate
     * uses it to request the playlist with a maximum age of 0 instead of a day.
     */
    boolean showingTrackInfo;
    /**
     * Vertical scroll offset of the info dialog, saved in onSaveInstanceState and reapplied after
     * the description is laid out in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * Set when startRefreshSpinner runs before the refresh menu item exists; onCreateOptionsMenu
     * starts the spinner once the item is created.
     */
    private boolean showProgress;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is true for expandable
     * playlists.
     */
    private boolean refreshPending;
    /**
     * True when the track resources need expanding through the playlist manager; onStop and
     * onRestart only save or reload the playlist when it is set.
     */
    private boolean playlistExpandable;
    /**
     * Set when the framework asks for a non-configuration instance and cleared again in onPause.
     */
    private boolean retainedInstance;
    /**
     * When true, track 0 is started once both a playlist and the service are available; onCreate
     * resets it to false.
     */
    private boolean autoPlayPending;
    private View trackInfoView;
    /**
     * Default tint for controls until applyThemeColors derives a color from the theme or from the
     * color it is given.
     */
    private int accentColor = 0xdfffffff;
    /**
     * Tint for the shuffle and repeat indicators in their off state; applyThemeColors sets it from
     * the toolbar background and accentColor.
     */
    private int secondaryColor = 0xdfffffff;
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * Set from the binder in onServiceConnected and cleared in onDestroy. Most actions check it
     * for null before use and fall back to local playlist changes or service intents.
     */
    private AudioService audioService;
    /**
     * Only set true inside onServiceConnected, so during a pending bind it is still false;
     * bindRequested covers that gap.
     */
    private boolean serviceBound = false;
    /**
     * Marks that bindService was called for audioConnection, so onStart does not bind twice and
     * onStop unbinds even if the connection callback has not arrived yet.
     */
    private boolean bindRequested = false;
    /**
     * Null until the cache connection arrives. Download, delete and rewind actions fall back to
     * starting AudioCacheService with an intent when it is null.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;
    /**
     * URI of the last live stream whose metadata lookup returned no result; hasNewBadHtml compares
     * against it so that stream is not looked up again. Saved as "LastBad7Html". volatile makes a
     * write from any thread visible to the others.
     */
    volatile String lastBadHtml;
    /**
     * Each flag gates both the context menu entry and its action in onContextItemSelected.
     */
    private boolean ringtoneEnabled = true, notificationEnabled = true, alarmEnabled = true;
    private boolean shareContextEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * Cleared when the cache service disconnects.
     */
    private PendingTask pendingAction;
    /**
     * Read from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Toggled on each blink tick and decides whether the next tick shows or hides the elapsed
     * time.
     */
    private boolean blinkVisible = false;
    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it run
     * on the main looper; used to move track info results and error toasts onto that thread.
     */
    private final Handler handler = new Handler();
    /**
     * Item whose info is being fetched. While it is non-null, preparing dialog 3 starts a lookup
     * for it; it is saved as "GettingTrackInfo" so a recreated activity can resume that lookup.
     */
    AudioItem pendingTrackItem;
    /**
     * Running info lookup, cancelled when the progress dialog is cancelled or the activity is
     * destroyed.
     */
    TrackInfoTask infoTask;
    /**
     * Display rotation recorded at the end of onCreate; -1 until then.
     */
    private int lastRotation = -1;
    /**
     * Track index taken from the "AutoPlayTrack" intent extra on a fresh start. It is consumed,
     * and reset to -1, by whichever of onServiceConnected or refreshPlaylistView first has both a
     * playlist and the service.
     */
    private int autoPlayTrack = -1;
    /**
     * Holds the sound kind (1 ringtone, 2 notification, 3 alarm) while a permission request is
     * outstanding, and -1 otherwise.
     */
    private int pendingPermissionIndex = -1;
    /**
     * Holds the playlist row position while a permission request is outstanding, and -1 otherwise;
     * it is the index later passed to setAsSound.
     */
    private int pendingPermissionType = -1;

    /**
     * Each tick flips the elapsed-time view between visible and invisible, making it flash while
     * playback is paused. resetTimeBlink stops the ticker and leaves the view visible.
     */
    private BlinkTimer blinkTicker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE
                        : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Text shown by the info dialog (id 2). A null or empty value hides that section; all six are
     * saved across restarts.
     */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoDescription, trackInfoShoutcast;

    /**
     * The binder exposes the service through serviceRef. On connect the service receives the
     * activity's playlist, or the activity adopts the service's copy when both hold the same list,
     * and any pending autoplay is started.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            // The result is null-checked below before any call on it.
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;

            // Runs before the playlist sync, so the seek bar, title and buttons reflect whatever
            // the service holds at connect time.
            updatePlaybackUi();

            // If the service reference is null, only the shuffle and repeat icons are updated
            // below.
            if (audioService != null) {
                // Blink the elapsed time while this playlist is paused
                if (isPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinkTicker != null)
                        blinkTicker.start();
                }

                // With no activity playlist yet, the service's playlist is left untouched;
                // PlaylistManagerReceiver hands it over later.
                if (playlist != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    // A service with no playlist, or an empty one, receives this activity's list
                    // with its retry count reset and autoplay off.
                    if (servicePlaylist == null || servicePlaylist.size() == 0) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                    }
                    // Adopt the service's copy when it holds the same playlist
                    else if (playlist.matches(servicePlaylist)) {
                        // Sharing one object means a current index or player state changed by the
                        // service is the same one the list rows read; the adapter is repointed to
                        // it.
                        playlist = servicePlaylist;
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(servicePlaylist);
                    }
                    // Example: launched with AutoPlayTrack 3 while the service is idle,
                    // playTrack(3) runs. If the service is paused on this same playlist, nothing
                    // starts, so a paused track from this list is not replaced. Either way the
                    // value is reset to -1 so a reconnect does not replay it.
                    if (autoPlayTrack >= 0) {
                        boolean isPlaylistPlaying = playlist.matches(audioService.getPlaylist());
                        if (audioService.isIdle() || (audioService.isPaused() && !isPlaylistPlaying)) {
                            playTrack(autoPlayTrack);
                        }
                        autoPlayTrack = -1;
                        autoPlayPending = false;
                    } else if (autoPlayPending) {
                        // Reached only when no explicit track was requested; starts from the first
                        // row.
                        playTrack(0);
                        autoPlayPending = false;
                    }
                }
            }

            // Refreshed after the sync because the effective modes fall back to the playlist or
            // service values.
            updateShuffleIcon(getEffectiveShuffleMode());
            updateRepeatIcon(getEffectiveRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * On connect the cache service is pointed at "audio_cache.dat", the per-activity file is
     * merged into it, and a CacheSyncTask is started with a reference back to this activity.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;

            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.mergeAndDelete("Audio604197_cache.dat");
            // Replaces any earlier task reference; onStop cancels the current one.
            cacheTask = new CacheSyncTask();
            cacheTask.audio = Audio604197.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // pendingAction is cleared together with the binding because the service it would act
            // on is gone.
            cacheBound = false;
            pendingAction = null;
        }
    };

    @Override
    public String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean shouldShowAds() {
        // Passes the fixed key "none" to the shared policy object.
        return licenseChecker.isAllowed(this, "none");
    }

    @Override
    protected String getActivityType() {
        return "Audio";
    }

    @Override
    protected String getActivityTitle() {
        return getString(R.string.Audio604197_activity_title);
    }

    @Override
    protected void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * A value of -1 means "not given": the background is applied only when set, and the item color
     * goes to applyThemeColors, which treats -1 as "derive from the theme".
     */
    @Override
    protected void applyColors(int listBackgroundColor, int listItemColor) {
        if (listBackgroundColor != -1) {
            this.listBackgroundColor = listBackgroundColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null)
                controls.setBackgroundColor(this.listBackgroundColor);
        }
        applyThemeColors(listItemColor);
    }

    /**
     * Works out accentColor and secondaryColor and tints the controls. Play, pause, prev, next and
     * the time and title texts get the accent; the shuffle and repeat indicators get the secondary
     * color, which updateShuffleIcon and updateRepeatIcon later adjust per mode.
     */
    private void applyThemeColors(int primaryColor) {
        if (primaryColor == -1) {
            // No color given: derive one from the toolbar theme
            int themeColorResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            // If the theme attribute does not resolve and no color was given, accentColor keeps
            // its previous value, starting with the field default.
            if (themeColorResId != 0) {
                primaryColor = ThemeUtils.getPrimaryColor(this, themeColorResId);
                primaryColor = ThemeUtils.getContrastColor(primaryColor);
                this.accentColor = primaryColor;
            }
        } else {
            this.accentColor = primaryColor;
        }
        // Falls back to the accent when the toolbar theme cannot be resolved, so the indicators
        // are then tinted the same as the other controls.
        this.secondaryColor = accentColor;
        int themeColorResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeColorResId != 0) {
            int backgroundColor = ThemeUtils.getPrimaryColor(this, themeColorResId);
            // getInactiveColor combines the toolbar background with the accent to give the dimmer
            // off-state tint.
            secondaryColor = ThemeUtils.getInactiveColor(backgroundColor, accentColor);
        }

        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null)
            play.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null)
            pause.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        TextView text = (TextView) findViewById(R.id.track_title);
        if (text != null)
            text.setTextColor(accentColor);

        text = (TextView) findViewById(R.id.time_current);
        if (text != null)
            text.setTextColor(accentColor);

        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null)
            prev.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null)
            next.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        // Shuffle and repeat are tinted with the secondary color here; their icons are recolored
        // per mode afterwards.
        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null)
            shuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);

        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null)
            repeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);

        text = (TextView) findViewById(R.id.time_total);
        if (text != null)
            text.setTextColor(accentColor);
    }

    /**
     * The group id encodes the action and the item id carries the row position, which
     * onContextItemSelected reads back. Example: long-pressing row 4 adds Share as group 4 with
     * item id 4.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        AudioItem item = null;

        // An out-of-range position or missing playlist leaves the menu empty.
        if (playlist == null || !playlist.isValidIndex(position))
            return;
        // A null item still gets the sound and share entries under a generic header, but no Track
        // info entry.
        item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // isNotPhoneDevice is true when the device reports a phone type or has no telephony
        // service, so the ringtone entry is offered only in those cases.
        if (ringtoneEnabled && isNotPhoneDevice()) {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled) {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareContextEnabled)
            menu.add(4, position, 0, R.string.audio_context_menu_share);
    }

    /**
     * Sets up the controls and the list, restores saved state, and then either builds the playlist
     * directly or asks the playlist manager for it, depending on whether the tracks need expanding
     * and whether the manager is already busy.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setActivityTitle(R.string.Audio604197_activity_title);

        // The music controls are inflated from a ViewStub; with the inflated id set to NO_ID, the
        // inflated root keeps the id from its own layout.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null)
                stub.setVisibility(View.GONE);
        }

        // Each button is wired only if it exists in the inflated layout, so a layout without some
        // of them still works.
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        ImageButton prev = (ImageButton) findViewById(R.id.prev);
        if (prev != null)
            prev.setOnClickListener(this);
        ImageButton next = (ImageButton) findViewById(R.id.next);
        if (next != null)
            next.setOnClickListener(this);
        ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffle != null)
            shuffle.setOnClickListener(this);
        ImageButton repeat = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeat != null)
            repeat.setOnClickListener(this);

        // The layout must contain the recycler; the calls that follow would throw on a null view.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // True when the info dialog was showing or a lookup was in progress; either case makes the
        // playlist request below use a maximum age of 0.
        boolean trackInfoPending;
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // A restored pending item means a lookup was interrupted, so the info flow still
            // counts as pending.
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null)
                trackInfoPending = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            // Defaults to 0 when nothing was saved, so the dialog opens at the top.
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);
            showProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshPending = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }

        // Only on a fresh start is the autoplay extra read, so recreating after rotation does not
        // start the track again.
        Intent intent = getIntent();
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        // A fresh start never requests playback of track 0 on its own; only autoPlayTrack can
        // trigger playback here.
        autoPlayPending = false;

        // If the manager is idle, the playlist is requested here; if it is busy, the manager's
        // current playlist is shown and its broadcast will deliver the final one.
        if (!Audio604197_PlaylistManager.isBusy(this)) {
            // Expandable means the resource arrays describe tracks that must be expanded by the
            // manager instead of being read directly.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio604197_track_types, R.array.Audio604197_track_files);
            if (playlistExpandable) {
                refreshPending = true;
                // 86400000 ms is one day, the same value onRestart computes as 24 * 60 * 60 *
                // 1000; with track info involved the load uses 0 instead.
                loadPlaylist(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
            } else {
                // The non-expandable path builds the playlist synchronously from the four resource
                // arrays, applying the saved modes and this class's name.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio604197/playlist_104";
                Playlist.PlaylistExpander loaded = expander.fromResources(this, R.array.Audio604197_track_files,
                        R.array.Audio604197_track_titles,
                        R.array.Audio604197_track_descriptions,
                        R.array.Audio604197_track_types);
                loaded.expandMode = Playlist.ExpandMode.AUTOMATIC;
                loaded.shuffleMode = getEffectiveShuffleMode();
                loaded.repeatMode = getEffectiveRepeatMode();
                loaded.name = getClass().getName();
                playlist = loaded.build();
                refreshPlaylistView();
            }
        } else {
            // refreshPending is recomputed only on a fresh start; after a restart the saved value
            // is used.
            if (savedInstanceState == null) {
                refreshPending = playlistExpandable = Playlist.isExpandable(this, R.array.Audio604197_track_types,
                        R.array.Audio604197_track_files);
            }
            // May still be null while the manager is busy; the view is then filled by a later
            // PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcast.
            playlist = Audio604197_PlaylistManager.getCurrentPlaylist();
            if (playlist != null)
                refreshPlaylistView();
            // Shows the refresh spinner, or queues it through showProgress until the menu exists.
            if (Audio604197_PlaylistManager.isExpanding(this))
                startRefreshSpinner();
        }

        // Hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            lastRotation = display.getRotation();
        // -1 asks applyThemeColors to derive the accent from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Keeps the share item only when sharing is enabled and the refresh item only when
     * refreshPending is set; a spinner requested earlier is started now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean result = false;
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareActionEnabled) {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (share != null) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // refreshMenuItem is kept only on this path, so startRefreshSpinner falls back to the
        // showProgress flag when there is no refresh item.
        if (refreshPending) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.showProgress)
                startRefreshSpinner();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        result = super.createOptionsMenu(inflater, menu);
        return result;
    }

    /**
     * Checks the submenu entries matching the effective modes. Example: REPEAT_MODE stored as
     * "ONE_TRACK" checks repeat_mode_single.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                // Any shuffle mode other than SEQUENTIAL checks the "on" entry.
                item = submenu.findItem(getEffectiveShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item != null)
                    item.setChecked(true);
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                // repeat_mode_off is preselected in case the switch matches no case.
                Playlist.RepeatMode mode = getEffectiveRepeatMode();
                int menuId = R.id.repeat_mode_off;
                switch (mode) {
                    case OFF: menuId = R.id.repeat_mode_off; break;
                    case ONE_TRACK: menuId = R.id.repeat_mode_single; break;
                    case ALL_TRACKS: menuId = R.id.repeat_mode_all; break;
                }
                item = submenu.findItem(menuId);
                if (item != null)
                    item.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Shuffle entries apply their mode but return false so the superclass also sees them; repeat
     * entries return true only when a playlist exists. Anything left at false is passed to the
     * superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        switch (item.getItemId()) {
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                result = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                result = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;
            // Stops through a service intent instead of a direct call; nothing happens while the
            // service is unbound.
            case R.id.stop:
                if (audioService != null) {
                    Intent stop = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stop);
                }
                result = true;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;
            // The scroll position is saved first so the rebuilt list can return to it, and the
            // expansion then replaces the playlist through the PLAYLIST_EXPANDED broadcast.
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                buildEventName();
                getString(R.string.Audio604197_activity_title);
                Analytics.logEvent("Audio", "Refresh", "Audio604197");
                result = true;
                break;
            // The share text comes from the service's current track when it has one, otherwise
            // from the playlist's current item, and finally from TrackLabels.
            case R.id.share:
                String shareBody = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getCurrentTitle();
                    // A title equal to the no_track placeholder is not shared.
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        shareBody = getString(R.string.listening_to, title);
                    }
                    // Example: title "T" and a URL item give the listening_to text for "T", a
                    // space and then the URI.
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.hasUrl()) {
                        if (shareBody.length() > 0)
                            shareBody += " ";
                        shareBody += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // describeTrack already wraps its result in listening_to.
                    shareBody = describeTrack(playlist.getCurrentItem());
                }
                // Last resort: the label for selectedIndex.
                if (shareBody.length() == 0)
                    shareBody = getString(R.string.listening_to, TrackLabels.getLabel(this, selectedIndex));
                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, shareBody);
                startActivity(intent);
                result = true;
                break;
        }
        //noinspection SimplifiableIfStatement
        if (!result) {
            // Also receives entries this method did not handle.
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    /**
     * The item id carries the row position (-1 means the entry did not come from a row) and the
     * group id selects the action. Each sound action checks write-settings access first;
     * setRingtoneAfterPermission then handles the storage permission.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean result = false;
        int position = item.getItemId();
        if (position == -1) {
            result = super.onContextItemSelected(item);
        } else {
            AudioItem audioItem = null;
            switch (item.getGroupId()) {
                case 1:     // Ringtone
                    if (ringtoneEnabled) {
                        // Without write-settings access, a dialog leads to the system settings
                        // screen and onActivityResult resumes with the stored kind and row.
                        if (canWriteSettings()) {
                            setRingtoneAfterPermission(1, position);
                        } else {
                            requestWriteSettingsPermission(1, position);
                        }
                    }
                    result = true;
                    break;
                case 2:     // Notification Sound
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneAfterPermission(2, position);
                        } else {
                            requestWriteSettingsPermission(2, position);
                        }
                    }
                    result = true;
                    break;
                case 3:     // Alarm Sound
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneAfterPermission(3, position);
                        } else {
                            requestWriteSettingsPermission(3, position);
                        }
                    }
                    result = true;
                    break;
                case 4:     // Share
                    if (shareContextEnabled) {
                        Intent intent = null;
                        if (playlist != null) {
                            audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                String shareBody = describeTrack(audioItem);
                                if (shareBody.length() == 0)
                                    shareBody = getString(R.string.listening_to, TrackLabels.getLabel(this, selectedIndex));
                                intent = new Intent(android.content.Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(android.content.Intent.EXTRA_TEXT, shareBody);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null)
                            startActivity(intent);
                    }
                    result = true;
                    break;
                // Only records the item and opens the progress dialog; onPrepareDialog for id 3
                // starts the lookup.
                case 6:     // Track info
                    if (playlist != null) {
                        audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            pendingTrackItem = audioItem;
                            showDialog(3);
                        }
                    }
                    result = true;
                    break;
                // Cache and play: a PendingIntent that plays this row is handed to the cache
                // service, which fires it once the download completes. Live streams and items that
                // are not cacheable are skipped.
                case 11:        // Cache and play
                    if (playlist != null) {
                        audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                            // Each PendingIntent gets its own request code from
                            // RequestCodes.next(), so the play and load intents stay separate
                            // PendingIntents.
                            int requestCode = RequestCodes.next();
                            Playlist currentPlaylist = playlist;
                            String trackTitle = audioItem.title;
                            Intent playIntent = new Intent("net.mivorio.dev528355.app520497.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("net.mivorio.dev528355.app520497.extra.TRACK_INDEX", position);
                            playIntent.putExtra("net.mivorio.dev528355.app520497.extra.PLAYER_TYPE", 0);
                            if (currentPlaylist != null)
                                playIntent.putExtra("net.mivorio.dev528355.app520497.extra.PLAYLIST_ID", currentPlaylist.id);
                            // The manager prefix, the playlist id and a load intent let the play
                            // request locate or reload this playlist.
                            playIntent.putExtra("net.mivorio.dev528355.app520497.extra.PLAYLIST_MANAGER_PREFIX", Audio604197_PlaylistManager.getPrefix());
                            if (trackTitle != null && !trackTitle.isEmpty())
                                playIntent.putExtra("net.mivorio.dev528355.app520497.extra.TITLE", trackTitle);
                            Intent loadIntent = Audio604197_PlaylistManager.createLoadIntent(this, "Audio604197_playlist.json");
                            playIntent.putExtra("net.mivorio.dev528355.app520497.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                            // A null PendingIntent leads to the error toast below, and no download
                            // starts.
                            PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (autoPlayIntent != null) {
                                // When the cache service is bound it is called directly; otherwise
                                // a DOWNLOAD intent carries the same URI and autoplay intent.
                                if (cacheService != null) {
                                    cacheService.startDownload(audioItem.uri, false, true, autoPlayIntent);
                                } else {
                                    Intent downloadIntent = new Intent("net.mivorio.dev528355.app520497.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("net.mivorio.dev528355.app520497.extra.FROM_URI", audioItem.uri);
                                    downloadIntent.putExtra("net.mivorio.dev528355.app520497.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("net.mivorio.dev528355.app520497.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                    startService(downloadIntent);
                                }
                                buildEventName();
                                getString(R.string.Audio604197_activity_title);
                                Analytics.logEvent("Audio", "Play", "Audio604197");
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    result = true;
                    break;
                // Same cacheable and non-live checks as above, but with autoplay off.
                case 12:        // Download
                    if (playlist != null) {
                        audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                            if (cacheService == null) {
                                Intent downloadIntent = new Intent("net.mivorio.dev528355.app520497.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("net.mivorio.dev528355.app520497.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("net.mivorio.dev528355.app520497.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            } else {
                                cacheService.downloadFile(audioItem.uri);
                            }
                        }
                    }
                    result = true;
                    break;
                // Needs a bound cache service; without one, cancelling does nothing.
                case 13:        // Cancel download
                    if (playlist != null && cacheService != null) {
                        audioItem = playlist.getItem(position);
                        if (audioItem != null)
                            cacheService.cancelDownload(audioItem.uri);
                    }
                    result = true;
                    break;
                // Resume and Play share one path: playTrack starts the row from whatever position
                // the service uses.
                case 15:        // Resume
                case 14:        // Play
                    playTrack(position);
                    buildEventName();
                    getString(R.string.Audio604197_activity_title);
                    Analytics.logEvent("Audio", "Play", "Audio604197");
                    result = true;
                    break;
                // Acts only when the service is on this playlist and the row is its current track;
                // otherwise the click is a no-op.
                case 16:        // Pause
                    if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                    result = true;
                    break;
                case 17:        // Stop
                    if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                    result = true;
                    break;
                // For the track that is playing, the service seeks to 0 and the cached position is
                // reset; for any other row only the cached position is reset, and only when the
                // cache service is bound.
                case 18:        // Rewind to start
                    if (audioService != null && playlist != null) {
                        boolean changed = false;
                        if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.retryCount = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null)
                                cacheService.setPlayPosition(playlist.getUri(position), 0);
                            changed = true;
                        } else if (cacheService != null) {
                            cacheService.setPlayPosition(playlist.getUri(position), 0);
                            changed = true;
                        }
                        // Rows are redrawn only when something was reset.
                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    }
                    result = true;
                    break;
                // Deletes directly when bound; otherwise a DELETE intent is sent to
                // AudioCacheService.
                case 19:        // Remove from cache
                    if (playlist != null) {
                        audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            if (cacheService == null) {
                                Intent deleteIntent = new Intent("net.mivorio.dev528355.app520497.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("net.mivorio.dev528355.app520497.extra.FROM_URI", audioItem.uri);
                                startService(deleteIntent);
                            } else {
                                cacheService.deleteFromCache(audioItem.uri);
                            }
                        }
                    }
                    result = true;
                    break;
                default:
                    result = super.onContextItemSelected(item);
                    break;
            }
        }
        return result;
    }

    /**
     * Tapping a row plays it; negative positions, such as RecyclerView.NO_POSITION, are ignored.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0)
            return;
        playTrack(position);
        buildEventName();
        getString(R.string.Audio604197_activity_title);
        Analytics.logEvent("Audio", "Play", "Audio604197");
    }

    /**
     * Binds both services and registers the three broadcast receivers if they are not already set,
     * then redraws the playback controls from the current service state.
     */
    @Override
    public void onStart() {
        super.onStart();
        // Re-read on every start, so a change made elsewhere takes effect when the activity
        // returns.
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !bindRequested) {
            // Bind to the audio service
            bindRequested = true;
            // The START action and player type 0 travel with the bind intent.
            Intent startIntent = new Intent("net.mivorio.dev528355.app520497.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("net.mivorio.dev528355.app520497.extra.PLAYER_TYPE", 0);
            bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
            // Marked bound as soon as the bind is requested, so onStop unbinds even if the
            // connection never arrived.
            cacheBound = true;
        }

        // Start listening for audio service broadcast notifications
        if (audioReceiver == null) {
            // Each receiver is created only when its field is null; onStop unregisters it and
            // resets the field, so registration happens once per start.
            IntentFilter filter = new IntentFilter("net.mivorio.dev528355.app520497.broadcast.STATE_CHANGED");
            filter.addAction("net.mivorio.dev528355.app520497.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("net.mivorio.dev528355.app520497.broadcast.POSITION_CHANGED");
            filter.addAction("net.mivorio.dev528355.app520497.broadcast.TRACK_CHANGED");
            filter.addAction("net.mivorio.dev528355.app520497.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        // Start listening for Set Ringtone Service broadcast notifications
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev528355.app520497.SetRingtoneService.RINGTONE_SET");
            filter.addAction("net.mivorio.dev528355.app520497.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
        }

        // Start listening for Playlist Manager broadcast notifications
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev528355.app520497.Audio604197.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("net.mivorio.dev528355.app520497.Audio604197.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("net.mivorio.dev528355.app520497.Audio604197.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("net.mivorio.dev528355.app520497.Audio604197.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("net.mivorio.dev528355.app520497.Audio604197.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Update UI to show service state
        updatePlaybackUi();
    }

    /**
     * Releases everything onStart set up, in the reverse role: save, cancel, unbind, unregister.
     */
    @Override
    public void onStop() {
        super.onStop();
        // The playlist is saved only for expandable playlists, and only when the manager is not
        // already saving or expanding.
        if (this.playlistExpandable && !Audio604197_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        // Cancelling stops the loop at its next check, and onPostExecute skips the redraw.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        // Unbinds even when only a bind request is pending, matching onStart's bindRequested flag.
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
        // Cached views are dropped so the next access looks them up again.
        trackTitleView = null;
        seekBar = null;
        // Also clears showProgress, so a spinner is not replayed when the menu is rebuilt.
        stopRefreshSpinner();
    }

    /**
     * Only records that an instance is being retained; the superclass supplies the value.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the info dialog and status state that onCreate reads back under the same keys.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only stored when a lookup is in flight; onCreate treats its presence as pending track
        // info.
        if (pendingTrackItem != null)
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is showing; otherwise the
        // last stored value is written.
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
        outState.putBoolean("StartProgressWhenActionReady", showProgress);
        outState.putBoolean("NeedRefreshAction", refreshPending);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Control bar clicks. Play, pause and stop go to the service. Prev and next go to the service
     * only when it is on this playlist, and otherwise move the local selection. Shuffle toggles,
     * and repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
     */
    @Override
    public void onClick(View v) {
        Intent intent = null;
        if (v == null) {
            ;
        } else if (v.getId() == R.id.play) {
            // Play needs a service reference; the activity's playlist is handed over first so the
            // index below refers to it.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;
                intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // Without a playlist, index 0 is sent.
                intent.putExtra("net.mivorio.dev528355.app520497.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("net.mivorio.dev528355.app520497.extra.PLAYER_TYPE", 0);
                startService(intent);

                buildEventName();
                getString(R.string.Audio604197_activity_title);
                Analytics.logEvent("Audio", "Play", "Audio604197");
            }
        } else if (v.getId() == R.id.pause) {
            if (audioService != null) {
                intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (v.getId() == R.id.stop) {
            if (audioService != null) {
                intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (v.getId() == R.id.prev) {
            // When the service is on another playlist, or on none, only the highlighted row moves
            // and nothing starts playing.
            if (isPlaylistPlaying()) {
                intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (v.getId() == R.id.next) {
            if (isPlaylistPlaying()) {
                intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (v.getId() == R.id.indicator_shuffle) {
            // Each toggle shows a toast naming the new state.
            if (getEffectiveShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            else
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        } else if (v.getId() == R.id.indicator_repeat) {
            // Example: from OFF one tap selects ONE_TRACK, a second ALL_TRACKS, and a third OFF
            // again.
            Playlist.RepeatMode mode = getEffectiveRepeatMode();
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

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saved on every pause so restoreListPosition can scroll back later.
        saveListPosition();
        this.retainedInstance = false;
    }

    /**
     * Stops the info lookup and the blink ticker and drops the service reference before the
     * superclass tears the activity down.
     */
    @Override
    public void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        if (blinkTicker != null)
            blinkTicker.stop();
        super.onDestroy();
    }

    @Override
    public void refreshAds() {
        super.refreshAds();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }


    /**
     * Mirrors service state on the control bar. Every broadcast is ignored unless the service
     * holds the playlist shown here.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlaylistPlaying()) {
                // Ignore broadcasts that don't refer to the playlist we are currently showing.
                return;
            }
            if ("net.mivorio.dev528355.app520497.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("net.mivorio.dev528355.app520497.extra.STATE");
                intent.getIntExtra("net.mivorio.dev528355.app520497.extra.PLAYER_TYPE", 0);
                // Enum.valueOf throws if the STATE extra is missing or names no PlaybackState.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    // Preparing shows the pause button, stops blinking and resets the position
                    // display to 0:00.
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getCurrentTitle());
                        updatePlayButtons(true);
                        resetTimeBlink();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;
                    case Playing:
                        updatePlaybackUi();
                        updatePlayButtons(true);
                        resetTimeBlink();
                        break;
                    // Paused shows the play button and starts the elapsed-time blink.
                    case Paused:
                        updatePlayButtons(false);
                        if (blinkTicker != null)
                            blinkTicker.start();
                        break;
                    case Stopped:
                        // onStop cleared the cached seek bar, so it is looked up again here.
                        if (seekBar == null)
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        updatePlayButtons(false);
                        resetTimeBlink();
                        // The title is blanked unless it already shows the no_track text.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;
                }
                // Rows are redrawn after every state change so each row reflects the new playback
                // state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if ("net.mivorio.dev528355.app520497.broadcast.POSITION_CHANGED".equals(action)) {
                // Ignored until updatePlaybackUi has cached the seek bar.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("net.mivorio.dev528355.app520497.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    String timeText = TimeFormatter.format(seekPosition);
                    setCurrentTimeText(timeText);
                }
            } else if ("net.mivorio.dev528355.app520497.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty text becomes no_track; a non-empty text is blanked while the service is
                // stopped unless the title already shows no_track.
                String nowPlayingText = intent.getStringExtra("net.mivorio.dev528355.app520497.extra.NOW_PLAYING_TEXT");
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            nowPlayingText = "";
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if ("net.mivorio.dev528355.app520497.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("net.mivorio.dev528355.app520497.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("net.mivorio.dev528355.app520497.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                    setTrackTitle(errorMessage);
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("net.mivorio.dev528355.app520497.SetRingtoneService.RINGTONE_SET".equals(action)) {
                ;
            } else if ("net.mivorio.dev528355.app520497.SetRingtoneService.ERROR".equals(action)) {
                ;
            }
        }
    }

    /**
     * Applies playlist manager results. A loaded or expanded playlist replaces the current one,
     * keeps the effective modes and is handed to the service. PLAYLIST_NOT_LOADED falls back to
     * expanding from resources; errors only stop the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("net.mivorio.dev528355.app520497.Audio604197.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Evaluated before the field is replaced, so it compares the service's playlist
                // with the previous activity playlist.
                boolean updatePlayer = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));

                // Read before the swap so the new playlist takes the modes already in effect
                // instead of its own.
                Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
                Playlist.ShuffleMode shuffleMode = getEffectiveShuffleMode();

                // A null result leaves the current playlist and UI unchanged.
                Playlist loadedPlaylist = Audio604197_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Carries the service's current track over to the new list before it is shown.
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getEffectiveShuffleMode());
                    updateRepeatIcon(getEffectiveRepeatMode());
                    // Written back so the next load can read the playlist from the file.
                    savePlaylist();

                    // Hand the new playlist to the service when it had none or the same one
                    if (updatePlayer) {
                        // Also given to the service here after syncServicePlaylist, resetting the
                        // retry count.
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                    // Redraws playback state against the new list and restarts the blink if that
                    // list is paused.
                    updatePlaybackUi();
                    if (audioService != null && isPlaylistPlaying()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinkTicker != null)
                                blinkTicker.start();
                        }
                    }
                }
            } else if ("net.mivorio.dev528355.app520497.Audio604197.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A failed load falls back to expanding from the resource arrays.
                expandPlaylist();
            } else if ("net.mivorio.dev528355.app520497.Audio604197.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as PLAYLIST_LOADED, except the result is not saved here and the
                // spinner is stopped afterwards.
                boolean updatePlayer = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
                Playlist.ShuffleMode shuffleMode = getEffectiveShuffleMode();
                Playlist loadedPlaylist = Audio604197_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getEffectiveShuffleMode());
                    updateRepeatIcon(getEffectiveRepeatMode());

                    // Hand the new playlist to the service when it had none or the same one
                    if (updatePlayer) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }
                // The spinner stops even when the manager returned no playlist.
                stopRefreshSpinner();
            } else if ("net.mivorio.dev528355.app520497.Audio604197.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("net.mivorio.dev528355.app520497.Audio604197.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws if the STATUS extra names no PlaylistStatus; only
                    // ERROR_EXPANDING changes anything here.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Reconciles each playlist item's cache record with the file on disk and with the player's
     * state on a background thread, returning whether any record changed; onPostExecute then
     * redraws the rows. It reads the activity's fields directly through audio.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio604197 audio;

        @Override
        protected Object doInBackground(Object[] params) {
            // Snapshots taken once, so a playlist or service swapped during the run is not seen.
            Playlist currentPlaylist = audio.playlist;
            AudioService player = audio.audioService;
            boolean changed = false;
            CacheItem cacheItem;
            // Runs only with both a playlist and a bound cache service; otherwise it returns
            // false.
            if (currentPlaylist != null && audio.cacheService != null) {
                // When caching is disabled every file counts as missing, so items marked
                // downloaded are switched back to not downloaded.
                boolean hasCachedTracks = CacheSettings.isEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (player != null) {
                    // Compares against AudioItem.empty() when another playlist is playing, instead
                    // of that playlist's item.
                    boolean isPlaylistPlaying = currentPlaylist.matches(player.getPlaylist());
                    AudioItem currentItem = isPlaylistPlaying ? player.getCurrentItem() : AudioItem.empty();
                    int count = currentPlaylist.size();
                    // The cancellation check is made before each item, so cancelling in onStop
                    // stops the loop within one item.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = currentPlaylist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentItem = item.matches(currentItem);
                            // Only items the cache service reports as downloaded have their file
                            // checked.
                            if (audio.cacheService.isDownloaded(uri)) {
                                cacheItem = audio.cacheService.getCacheItem(uri);
                                // Marked downloaded but with the file gone: the flag is cleared.
                                if (cacheItem.downloaded) {
                                    boolean exists = hasCachedTracks && audio.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(audio.cacheService.getLocalPath(cacheItem.fileName)).exists();
                                    if (!exists) {
                                        audio.cacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                } else {
                                    // Left in the DOWNLOADED state without the flag: the flag is
                                    // set if the file exists, otherwise the state is reset to
                                    // NONE.
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean downloaded = hasCachedTracks && audio.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(audio.cacheService.getLocalPath(cacheItem.fileName)).exists();
                                        if (downloaded) {
                                            audio.cacheService.setDownloaded(uri, true);
                                        } else {
                                            audio.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                        }
                                        changed = true;
                                    }
                                }
                                // This is the state fetched before the updates above, so a reset
                                // made in this pass is not seen until the next run.
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued items start downloading only with auto download enabled,
                                // and only if cacheable and not live.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        audio.cacheService.downloadFile(item.uri);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    // A PLAYING or STREAMING record on anything other than the
                                    // current item of this playlist is left over and becomes
                                    // STOPPED.
                                    if (!isPlaylistPlaying || !isCurrentItem) {
                                        audio.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // Applied to the current item whether or not it is downloaded:
                            // STREAMING or PLAYING while playing, PAUSED while paused; other
                            // player states leave the record as it is.
                            if (isPlaylistPlaying && isCurrentItem) {
                                if (player.isPlaying()) {
                                    CacheItem.CacheState state;
                                    if (player.isStreaming())
                                        state = CacheItem.CacheState.STREAMING;
                                    else
                                        state = CacheItem.CacheState.PLAYING;
                                    audio.cacheService.setStatus(uri, state);
                                    changed = true;
                                } else if (player.isPaused()) {
                                    audio.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a player only the file checks run; no playback states are changed.
                    int count = currentPlaylist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = currentPlaylist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (audio.cacheService.isDownloaded(uri)) {
                                cacheItem = audio.cacheService.getCacheItem(uri);
                                if (cacheItem.downloaded) {
                                    boolean fileExists = hasCachedTracks && audio.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(audio.cacheService.getLocalPath(cacheItem.fileName)).exists();
                                    if (!fileExists) {
                                        audio.cacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = hasCachedTracks && audio.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(audio.cacheService.getLocalPath(cacheItem.fileName)).exists();
                                    if (fileExists) {
                                        audio.cacheService.setDownloaded(uri, true);
                                    } else {
                                        audio.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            } else if (audio.playlist != null) {
                AudioCacheService service = audio.cacheService;
            }
            return changed;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Object result) {
            // doInBackground returns a Boolean, so the cast holds.
            Boolean changed = (Boolean) result;
            // A cancelled task does not redraw, since the activity may already be stopped.
            if (!isCancelled()) {
                if (changed && audio.recyclerView != null) {
                    RecyclerView.Adapter adapter = audio.recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Hands newPlaylist to the service. When the service holds a different object that still
     * matches the new list, its current track is carried over first. A service playlist that
     * matches neither is left untouched.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // By the time receivers call this, the playlist field already refers to
                // newPlaylist, so this compares the service copy with the new list.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    // Leave the service alone when it holds an unrelated playlist
                    if (!servicePlaylist.matches(newPlaylist))
                        return;
                    // Keep the service's current track selected in the new playlist
                    int index = servicePlaylist.getCurrentIndex();
                    // If the service's index no longer points at the item it is playing, the item
                    // is searched for in the new list, first by identity and then by URI. Example:
                    // service index 2 holds a different item, and the playing one is found by URI
                    // at 5, so the new current index becomes 5.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOf(item);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(item.uri);
                            }
                        } else
                            index = -1;
                    }
                    // An index not found (-1) leaves the new list's selection unchanged.
                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }
                // The new list takes on the service's playback state so rows show it at once.
                newPlaylist.playerState = audioService.getState();
            }
            // Runs whether or not the service had a playlist before.
            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

    /**
     * The stored preference comes first. loadSavedRepeatMode defaults to OFF whenever preferences
     * exist, so the playlist, service and OFF fallbacks are reached only when getPrefs returns
     * null.
     */
    private Playlist.RepeatMode getEffectiveRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        repeatMode = loadSavedRepeatMode();
        if (repeatMode == null) {
            if (playlist != null)
                repeatMode = playlist.repeatMode;
            else if (audioService != null)
                repeatMode = audioService.getRepeatMode();
            else
                repeatMode = Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    /**
     * Same order as the repeat mode: the stored preference, then the playlist, then the service,
     * then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getEffectiveShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        shuffleMode = loadSavedShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null)
                shuffleMode = playlist.shuffleMode;
            else if (audioService != null)
                shuffleMode = audioService.getShuffleMode();
            else
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * True when the service holds a playlist matching the one shown here, whether or not audio is
     * currently playing.
     */
    private boolean isPlaylistPlaying() {
        boolean isPlaying = false;

        if (audioService != null && playlist != null)
            isPlaying = playlist.matches(audioService.getPlaylist());
        return isPlaying;
    }

    /**
     * Creates the adapter the first time and afterwards only swaps its playlist. It then restores
     * the scroll position and consumes any pending autoplay once the service is available.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null)
            return;
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio604197));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }
        // Scrolls to the saved first-visible row, 0 when nothing was saved.
        restoreListPosition();

        if (playlist != null && audioService != null) {
            // autoPlayTrack is cleared even when nothing is started, so the request applies only
            // once.
            if (this.autoPlayTrack >= 0) {
                boolean isPlaylistPlaying = playlist.matches(audioService.getPlaylist());
                if (audioService.isIdle() || (audioService.isPaused() && !isPlaylistPlaying)) {
                    playTrack(autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean isPlaylistPlaying = playlist.matches(audioService.getPlaylist());
                if (audioService.isIdle() || (audioService.isPaused() && !isPlaylistPlaying)) {
                    playTrack(0);
                }
            } else {
                return;
            }
            // autoPlayPending is cleared only after one of the two autoplay branches ran; the
            // early return above leaves it unchanged.
            autoPlayPending = false;
        }
    }

    /**
     * Asks the manager to rebuild the playlist from the four resource arrays and save it
     * afterwards. A playlist built from the id, modes and name alone is set on the manager first,
     * and the result arrives as PLAYLIST_EXPANDED.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("net.mivorio.dev528355.app520497.Audio604197.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio604197_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio604197/playlist_104";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getEffectiveShuffleMode();
        expander.repeatMode = getEffectiveRepeatMode();
        expander.name = getClass().getName();
        Playlist newPlaylist = expander.build();
        Audio604197_PlaylistManager.setCurrentPlaylist(newPlaylist);

        intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.FILES_RES_ID", R.array.Audio604197_track_files);
        intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio604197_track_titles);
        intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio604197_track_descriptions);
        intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio604197_track_types);
        intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.FILENAME", "Audio604197_playlist.json");
        // The manager saves the expanded list to the JSON file after expanding, so a later load
        // can use it.
        intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // Shows the spinner, or queues it until the refresh item exists; the EXPANDED and
        // ERROR_EXPANDING broadcasts stop it.
        startRefreshSpinner();
    }

    /**
     * Requests the saved playlist file with the given maximum age. The result arrives as
     * PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which triggers an expansion.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("net.mivorio.dev528355.app520497.Audio604197.PlaylistManager.action.LOAD", null, this, Audio604197_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.FILENAME", "Audio604197_playlist.json");
        intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Selects the row in the playlist, then asks the service to play it. The item is taken from
     * the adapter, and nothing is sent when the adapter has no item at that index or the service
     * is null.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        AudioItem item = null;
        // Assumes the recycler exists; onCreate would already have failed otherwise.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null)
            item = (AudioItem) adapter.getItem(index);
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            int trackIndex = index;
            intent.putExtra("net.mivorio.dev528355.app520497.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // Dropped so the next setTrackTitle looks the title view up again.
            trackTitleView = null;
            // If the service reference survived but the binding was released, the play intent is
            // reused to bind again, and onServiceConnected redraws the UI.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * Re-finds the seek bar on every call and does nothing without one. When the service is on
     * this playlist it fills in duration, position and title and installs the seek listener;
     * otherwise it resets the whole control bar to the idle state.
     */
    private void updatePlaybackUi() {
        if ((seekBar = (SeekBar) findViewById(R.id.seekbar)) != null) {
            if (audioService != null && isPlaylistPlaying()) {
                seekBar.setEnabled(true);
                // A service with no track only zeroes the bar but still installs the listener
                // below.
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service title is used only when the view is not cached yet or no real
                    // title is shown, so an error or status message already shown is kept.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                        setTrackTitle(audioService.getCurrentTitle());
                    int position = audioService.getPosition();
                    // A position of -1 is shown as 0 and 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = audioService.getDuration();
                    setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    // Starts the one-second poll only while playing; progressUpdater keeps
                    // rescheduling itself until playback stops.
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                } else
                    seekBar.setProgress(0);

                // A new listener replaces the old one on every call.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            // Dragging seeks only while the service plays this playlist, but the
                            // time text follows the thumb in every case.
                            if (isPlaylistPlaying()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {

                    }
                });
                // audioService is non-null on this path because the condition above checked it.
                updatePlayButtons(audioService.isPlaying());
            } else {
                // Idle state: bar disabled, times 0:00, title no_track, blink stopped and rows
                // redrawn.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                resetTimeBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Polls the service position once a second while it reports playing; it stops when playback
     * stops or the seek bar reference is cleared by onStop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPosition = audioService.getPosition();
                    // -1 means no position; the bar receives -1, which ProgressBar clamps to its
                    // minimum, and the text shows 0:00.
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        String timeText = TimeFormatter.format(currentPosition);
                        setCurrentTimeText(timeText);
                    } else {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * For expandable playlists the manager's saved status decides the next step: EXPANDED
     * re-expands, SAVED loads with a one-day maximum age (24 * 60 * 60 * 1000 = 86400000 ms), and
     * other statuses change nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio604197_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if (status == PlaylistStatus.SAVED) {
                long maxAgeMilliseconds = 24 * 60 * 60 * 1000;
                loadPlaylist(maxAgeMilliseconds);
            }
        }
    }

    /**
     * The pause button shows only when isPlaying is true and the service is on this playlist; in
     * every other case the play button shows.
     */
    private void updatePlayButtons(boolean isPlaying) {
        boolean isPlaylistPlaying = isPlaying && isPlaylistPlaying();
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (isPlaylistPlaying)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (isPlaylistPlaying)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Reuses one Toast, so a new message replaces the one on screen instead of queuing behind it;
     * null or empty messages are dropped.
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
     * Dialog 2 shows track info from an inflated view that is kept in trackInfoView for
     * onPrepareDialog and onSaveInstanceState; dialog 3 is the indeterminate progress shown while
     * a lookup runs.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                // Kept so onPrepareDialog can fill it and onSaveInstanceState can read its scroll
                // offset.
                this.trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info)
                        .setView(this.trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface di, int id) {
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
            case 3:
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Cancelling aborts the lookup and removes the dialog, so the next showDialog(3)
                // builds a fresh one; with no task running, cancelling only closes it.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingTrackItem = null;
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
     * For dialog 2, fills the title (with a placeholder when empty) and shows each section only
     * when its text is non-empty. For dialog 3, starts the lookup that fits the pending item.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Fields are filled only while showingTrackInfo is set, which showTrackInfo sets right
            // before showDialog(2).
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    // A null or empty title falls back to the track_has_no_title string.
                    titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                }
                TextView text;
                View heading;
                View line;
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    heading = trackInfoView.findViewById(R.id.artist_heading);
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    line = trackInfoView.findViewById(R.id.artist_line);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    text = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (text != null) {
                        text.setText(trackInfoArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    heading = trackInfoView.findViewById(R.id.artist_heading);
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    line = trackInfoView.findViewById(R.id.artist_line);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    text = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (text != null)
                        text.setVisibility(View.GONE);
                }
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    line = trackInfoView.findViewById(R.id.album_line);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    text = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (text != null) {
                        text.setText(trackInfoAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    line = trackInfoView.findViewById(R.id.album_line);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    text = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (text != null)
                        text.setVisibility(View.GONE);
                }
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    line = trackInfoView.findViewById(R.id.year_line);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    text = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (text != null) {
                        text.setText(trackInfoYear);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    line = trackInfoView.findViewById(R.id.year_line);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    text = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (text != null)
                        text.setVisibility(View.GONE);
                }
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (text != null) {
                        text.setText(trackInfoShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (text != null)
                        text.setVisibility(View.GONE);
                }
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    heading = trackInfoView.findViewById(R.id.description_heading);
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    line = trackInfoView.findViewById(R.id.description_line);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    text = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (text != null) {
                        text.setText(trackInfoDescription);
                        text.setVisibility(View.VISIBLE);
                        // The saved scroll offset is applied by a posted runnable, so it runs
                        // after the scroll view has laid out the new text.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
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
                    heading = trackInfoView.findViewById(R.id.description_heading);
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    line = trackInfoView.findViewById(R.id.description_line);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    text = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (text != null)
                        text.setVisibility(View.GONE);
                }
            }
        } else if (id == 3) {
            // No pending item, for example after a restart without a saved lookup, posts the
            // dismissal and an error toast instead.
            if (pendingTrackItem != null) {
                AudioItem audioItem = pendingTrackItem;
                if (audioItem.type.isLiveStream()) {
                    // A live stream whose URI equals lastBadHtml is not queried again and is shown
                    // with an empty result.
                    boolean newHtml = hasNewBadHtml(audioItem.uri);
                    if (newHtml) {
                        pendingTrackItem = audioItem;
                        StreamResultListener listener = new StreamResultListener(this, audioItem);
                        StreamInfoTask task = new StreamInfoTask(listener);
                        infoTask = task;
                        task.execute(new String[]{audioItem.uri});
                    } else {
                        LoadResult result = LoadResult.empty();
                        showTrackInfo(audioItem, result);
                    }
                } else {
                    pendingTrackItem = audioItem;
                    TrackInfoListener listener = new Audio604197_TrackInfoLoadedListener(this, audioItem);
                    // Assets are opened by name, prefixed with the playlist folder when one is
                    // set. Example: folder "tracks" and URI "a.mp3" open "tracks/a.mp3".
                    if (audioItem.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(listener);
                        infoTask = task;
                        try {
                            String assetName = audioItem.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder))
                                assetName = folder + "/" + assetName;
                            AssetFileDescriptor afd = getAssets().openFd(assetName);
                            task.execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException e) {
                            e.printStackTrace();
                            infoTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                PendingItemRunnable runnable = new PendingItemRunnable(this, audioItem);
                                handler.post(runnable);
                            }
                        }
                    } else {
                        // Any non-asset, non-live item is fetched from its URI by a
                        // RemoteInfoTask.
                        RemoteInfoTask task = new RemoteInfoTask(listener);
                        infoTask = task;
                        task.execute(new String[]{audioItem.uri});
                    }
                }
            } else {
                if (handler != null) {
                    EmptyPendingRunnable runnable = new EmptyPendingRunnable(this);
                    handler.post(runnable);
                }
            }
        }
    }

    /** Forgets the running track info lookup and the item it was for. */
    void clearTrackInfo() {
        infoTask = null;
        pendingTrackItem = null;
    }

    /** A new info dialog opens scrolled to the top. */
    void updateTrackInfoText() {
        trackInfoScrollY = 0;
    }

    /** Drops the built track info dialog so the next showDialog builds it for the new item. */
    void discardTrackInfoDialog() {
        removeDialog(2);
    }

    /**
     * True when there is no TelephonyManager or the phone type is anything other than
     * PHONE_TYPE_NONE; false only for devices that report PHONE_TYPE_NONE.
     */
    private boolean isNotPhoneDevice() {
        TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Stores the sound kind in pendingPermissionIndex and the row in pendingPermissionType. With
     * storage permission held, the sound is set at once and both are cleared; otherwise a request
     * goes out with the kind (1 to 3) as its request code, and both are kept until the result.
     */
    private void setRingtoneAfterPermission(int ringtoneType, int itemIndex) {
        boolean needRationale = false;
        pendingPermissionIndex = ringtoneType;
        pendingPermissionType = itemIndex;
        // Only WRITE_EXTERNAL_STORAGE is checked here; write-settings access was checked by the
        // caller.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When the system asks for a rationale, a confirm dialog comes first; OK requests the
            // permission, while Cancel or dismissal clears the pending fields.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio604197.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionIndex);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionIndex = -1;
                                pendingPermissionType = -1;
                                break;
                            case DialogInterface.BUTTON_NEUTRAL:
                            default:
                                pendingPermissionIndex = -1;
                                pendingPermissionType = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionIndex = -1;
                        pendingPermissionType = -1;
                    }
                });
                needRationale = true;
            } else {
                // Requested directly without a rationale; needRationale is also set here so the
                // sound is not set before the result arrives.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringtoneType);
                needRationale = true;
            }
        }
        if (!needRationale) {
            switch (ringtoneType) {
                case 1: setAsSound(itemIndex, RingtoneManager.TYPE_RINGTONE); break;
                case 2: setAsSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION); break;
                case 3: setAsSound(itemIndex, RingtoneManager.TYPE_ALARM); break;
            }
            pendingPermissionIndex = -1;
            pendingPermissionType = -1;
        }
    }

    /**
     * The same listener handles both buttons and tells them apart by the which value.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener handler, DialogInterface.OnCancelListener listener) {
        new AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, handler)
                .setNegativeButton(android.R.string.cancel, handler)
                .setOnCancelListener(listener)
                .create()
                .show();
    }

    /**
     * The request code is the sound kind, and pendingPermissionType holds the row to apply it to.
     * Example: code 2 with a granted result sets that row as the notification sound. The pending
     * fields are cleared for every code, including ones passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionType, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionIndex = -1;
        pendingPermissionType = -1;
    }

    /**
     * True only when external storage reports MEDIA_MOUNTED.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Stores the kind and row, then offers to open the system write-settings screen for this
     * package; onActivityResult with code 50 checks the access again and resumes.
     */
    private void requestWriteSettingsPermission(final int ringtoneType, final int itemIndex) {
        pendingPermissionIndex = ringtoneType;
        pendingPermissionType = itemIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface di, int id) {
                switch (id) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // The system screen for this package is started with request code 50,
                        // which onActivityResult matches.
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:net.mivorio.dev528355.app520497"));
                        Audio604197.this.startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingPermissionIndex = -1;
                        pendingPermissionType = -1;
                        break;
                    case DialogInterface.BUTTON_NEUTRAL:
                    default:
                        pendingPermissionIndex = -1;
                        pendingPermissionType = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionIndex = -1;
                pendingPermissionType = -1;
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50: {
                // The result code is not read; the access is checked again directly, so leaving
                // the settings screen by any route is handled the same way.
                if (canWriteSettings()) {
                    // Resuming goes through setRingtoneAfterPermission, so the storage permission
                    // is checked next.
                    if (pendingPermissionIndex != -1 && pendingPermissionType != -1) {
                        setRingtoneAfterPermission(pendingPermissionIndex, pendingPermissionType);
                    }
                } else {
                    pendingPermissionIndex = -1;
                    pendingPermissionType = -1;
                }
                break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Checks in order: storage mounted, playlist present, valid index, not a live stream, and for
     * ringtones a device that passes isNotPhoneDevice. Only then is SetRingtoneService started
     * with the item, folder and type; each failed check shows its own toast.
     */
    private void setAsSound(int index, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(index)
                        ? playlist.getItem(index)
                        : null;
                if (item != null) {
                    // Live streams cannot be saved as a sound; the toast names the sound type.
                    if (item.type.isLiveStream()) {
                        String soundTypeName = getSoundTypeName(type);
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, soundTypeName), Toast.LENGTH_LONG).show();
                    } else if (!isNotPhoneDevice() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        // The playlist folder lets the service locate the item's file.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("net.mivorio.dev528355.app520497.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("net.mivorio.dev528355.app520497.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("net.mivorio.dev528355.app520497.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String soundTypeName = getSoundTypeName(type);
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, soundTypeName), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to display names; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION: return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM: return getString(R.string.alarm_sound);
            case RingtoneManager.TYPE_RINGTONE: return getString(R.string.ringtone);
        }
        throw new IllegalArgumentException("Invalid type: " + type);
    }

    /**
     * Always returns "audio_event".
     */
    private static String buildEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Builds the "listening to" text: the title plus any artist, album and year in parentheses,
     * followed by the URI when the item has one. Without a title only the URI is used. Example:
     * title "T", artist "X" and album "Y" give "T (X, Y)"; year only gives "T (2)" for a year
     * value of "2".
     */
    private String describeTrack(AudioItem item) {
        String shareBody = "";
        if (item != null) {
            String title = item.title;
            // With neither title nor URI, the body stays empty but is still passed through
            // listening_to.
            if (title == null || title.length() == 0) {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    shareBody = item.uri;
                }
            } else {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Parts are joined with ", " in artist, album, year order, skipping empty ones.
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
                // The space is added only when the title text is non-empty.
                shareBody = item.hasUrl() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            }
        }
        return getString(R.string.listening_to, shareBody);
    }

    /**
     * Expands the refresh item's action view as a spinner; before the menu exists it records the
     * request in showProgress instead.
     */
    private void startRefreshSpinner() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            this.showProgress = false;
        } else
            this.showProgress = true;
    }

    /**
     * Clears the queued request as well, so a later onCreateOptionsMenu does not start the
     * spinner.
     */
    private void stopRefreshSpinner() {
        if (refreshMenuItem != null)
            MenuItemCompat.collapseActionView(refreshMenuItem);
        this.showProgress = false;
    }

    /**
     * The view is looked up once and cached; calls before it exists do nothing.
     */
    private void setTotalTimeText(String value) {
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(value);
    }

    private void setCurrentTimeText(String value) {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(value);
    }

    /**
     * Does nothing until currentTimeView has been cached by setCurrentTimeText.
     */
    private void resetTimeBlink() {
        if (blinkTicker != null && currentTimeView != null) {
            blinkTicker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * statusText is updated even when the view is missing, so the saved state and the no_track
     * comparisons still see the latest text.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(title);
    }

    /**
     * A named preferences file for the modes, separate from the activity's own getPreferences file
     * used for list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("net.mivorio.dev528355.app520497.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Returns OFF when nothing is stored; a stored value that names no RepeatMode makes valueOf
     * throw.
     */
    private Playlist.RepeatMode loadSavedRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        repeatMode = prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()))
                : null;
        return repeatMode;
    }

    private Playlist.ShuffleMode loadSavedShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        shuffleMode = prefs != null ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()))
                : null;
        return shuffleMode;
    }

    /**
     * Sets the playlist on the manager, then starts the SAVE action with the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("net.mivorio.dev528355.app520497.Audio604197.PlaylistManager.action.SAVE", null, this, Audio604197_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.FILENAME", "Audio604197_playlist.json");
        Audio604197_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Scrolls to the stored row, using 0 when none was saved.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = -1;
            listIndex = prefs.getInt("listIndex", 0);
            if (this.layoutManager != null)
                this.layoutManager.scrollToPosition(listIndex);
        }
    }

    /**
     * Stores the first fully visible row (0 when none is fully visible) and, with a playlist, its
     * player state name and current index.
     */
    private void saveListPosition() {
        if (this.layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1)
                firstVisible = 0;
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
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
     * True for a non-null URI that differs from the last stream that returned no metadata.
     * Example: lastBadHtml "u1" and URI "u2" give true; "u1" gives false.
     */
    private boolean hasNewBadHtml(String uri) {
        boolean newHtml = uri != null && !uri.equals(lastBadHtml);
        return newHtml;
    }

    /**
     * Clears the lookup state and posts the UI work to the main thread: the progress dialog is
     * removed, the info fields are filled and dialog 2 is shown.
     */
    void showTrackInfo(final AudioItem item, final LoadResult result) {
        infoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    // A real stream result is shown as the item title, a blank line and the song
                    // title, plus status, listener and bitrate lines; an empty result shows only
                    // the item title.
                    if (result != null && result != LoadResult.empty()) {
                        String line = System.getProperty("line.separator");
                        String title = "";
                        if (result.getSongTitle().length() > 0) {
                            title = item.title + line + line + result.getSongTitle();
                        } else
                            title = item.title;
                        trackInfoTitle = title;
                        // A non-zero online value selects the online status text.
                        String status = getString(result.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        String info = status + line + getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + line + getString(R.string.metadata_peak_listeners, result.peakListeners) + line + getString(R.string.metadata_max_listeners, result.maxListeners) + line + getString(R.string.metadata_bitrate, result.bitrate);
                        trackInfoShoutcast = info;
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    // Artist, album and year are blanked for every result; the description comes
                    // from the item itself.
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showingTrackInfo is set first because onPrepareDialog fills the fields only
                    // while it is true.
                    showDialog(2);
                    hasNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Applies the mode to the service and the playlist, updates the icon, stores it under
     * REPEAT_MODE, and shows the message if one is given.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);
        if (playlist != null)
            playlist.repeatMode = repeatMode;
        updateRepeatIcon(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * OFF uses the plain repeat icon in the secondary color, ONE_TRACK the repeat-one icon in the
     * accent, and ALL_TRACKS the plain icon in the accent.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView mode = (ImageView) findViewById(R.id.indicator_repeat);
        if (mode != null) {
            int color;
            switch (repeatMode) {
                case OFF:
                    mode.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = secondaryColor;
                    break;
                case ONE_TRACK:
                    mode.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = accentColor;
                    break;
                case ALL_TRACKS:
                    mode.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    mode.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = accentColor;
                    break;
                default:
                    mode.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    mode.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            mode.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the mode on the activity's playlist and on the service's, shuffling when turning it on,
     * then updates the icon, stores PLAYLIST_MODE and shows the optional message.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // The service's copy is reshuffled only when there is no activity playlist or
                // hasSameOrder reports that its order differs.
                if (playlist == null || !servicePlaylist.hasSameOrder(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(shuffleMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * SHUFFLE is tinted with the accent and SEQUENTIAL with the secondary color.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton mode = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (mode != null) {
            int color;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    mode.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = secondaryColor;
                    break;
                case SHUFFLE:
                    color = accentColor;
                    break;
                default:
                    mode.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    mode.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            mode.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * From API 23 the app needs Settings.System.canWrite to change system sounds; on earlier
     * versions the check always passes.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * Callback for live stream lookups that carries the activity and item through to
     * showTrackInfo.
     */
    static final class StreamResultListener implements StreamInfoTask.Listener {
        AudioItem item;
        Audio604197 parent;

        StreamResultListener(Audio604197 activity, AudioItem item) {
            this.parent = activity;
            this.item = item;
        }

        public void onStreamInfoLoaded(LoadResult result) {
            // Remember streams that gave no metadata so they are not queried again
            if (result == null || result == LoadResult.empty())
                parent.lastBadHtml = item.uri;
            // showTrackInfo posts to the activity's handler, so it may be called from any thread.
            parent.showTrackInfo(item, result);
        }
    }

    /**
     * Posted after an asset fails to open: removes the progress dialog and shows the track info
     * error.
     */
    static final class PendingItemRunnable implements Runnable {
        AudioItem item;
        Audio604197 parent;

        PendingItemRunnable(Audio604197 activity, AudioItem item) {
            this.parent = activity;
            this.item = item;
        }

        @Override
        public void run() {
            parent.removeDialog(3);
            Toast.makeText(parent, R.string.error_unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Posted when dialog 3 is prepared without a pending item: removes the dialog and shows the
     * same error.
     */
    static final class EmptyPendingRunnable implements Runnable {
        Audio604197 parent;

        EmptyPendingRunnable(Audio604197 activity) {
            this.parent = activity;
        }

        @Override
        public void run() {
            parent.removeDialog(3);
            Toast.makeText(parent, R.string.error_unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }

}
