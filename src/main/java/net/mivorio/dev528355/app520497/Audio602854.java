/*
 * An Android screen that plays a list of audio tracks through a bound playback service and offers
 * per-track actions: play, pause or stop, setting a track as ringtone, notification or alarm
 * sound, sharing, caching and showing track info. onCreate either builds the playlist from
 * resource arrays right away or asks a playlist manager service to load or expand it, and the
 * result comes back as a local broadcast. onStart binds the audio and cache services and registers
 * three local receivers, and onStop undoes all of this. The playlist field is handed to the audio
 * service, and isPlayingPlaylist compares the two playlists to decide whether the controls reflect
 * playback. Shuffle and repeat modes are stored in shared preferences and pushed to both
 * playlists. Track info is fetched by a background task while a progress dialog shows, then
 * displayed in a second dialog whose contents survive recreation through the saved state.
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
import android.graphics.Color;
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

public class Audio602854 extends MivorioActivity implements PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener, View.OnClickListener {

    /**
     * Dialog ids for showDialog, onCreateDialog and onPrepareDialog: DIALOG_TRACK_INFO shows
     * fetched info, and DIALOG_LOAD_TRACK_INFO is the progress dialog shown while the lookup runs.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_LOAD_TRACK_INFO = 3;
    /**
     * Request code for the system write-settings screen, started by requestWriteSettingsPermission
     * and matched again in onActivityResult.
     */
    private static final int REQUEST_CODE_CAN_WRITE_SETTINGS_OBJECT = 50;
    /**
     * Sentinel that applyColors and applyThemeColors read as "no colour given". Because -1 is the
     * int value of opaque white (0xFFFFFFFF), that colour cannot be passed as a real colour
     * through these parameters.
     */
    private static final int NULL_COLOR = -1;

    private static boolean initialized = true;

    /**
     * Static, so every instance of this screen asks the same ad policy object in shouldShowAds.
     */
    private static MivorioActivity.AdPolicy accessChecker = new MivorioActivity.AdPolicy();

    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Set when the binder connects. It is read on the main thread and also from CacheSyncTask's
     * background thread.
     */
    private AudioService audioService;
    int currentIndex = -1;
    private Playlist playlist;
    private String statusText;
    /**
     * serviceBinding is set as soon as bindService is called and serviceBound once the connection
     * arrives. onStop unbinds when either flag is set, so a bind that has not connected yet is
     * released too.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * Gate the context-menu entries and the matching handlers in onContextItemSelected, which
     * check the same flags again before acting.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    /**
     * Decides in onCreateOptionsMenu whether the share item stays in the action bar or is removed.
     */
    private boolean shareButtonEnabled = true;

    /**
     * Refresh menu item used as a progress indicator. It is null before the menu exists or when
     * needRefreshAction is false.
     */
    private MenuItem refreshItem;
    /**
     * Set when a refresh spinner is asked for before the options menu exists; onCreateOptionsMenu
     * starts the spinner once the item can be found. It is saved in the instance state.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the refresh menu item is kept. onCreate sets it for expandable playlists, and it is
     * saved across recreation.
     */
    private boolean needRefreshAction;
    /**
     * True when the playlist comes from the playlist manager service (load, expand, save) rather
     * than being built in place from resource arrays.
     */
    private boolean playlistExpandable;
    /**
     * Checked by the service connection and by refreshPlaylistView; when true, they start the
     * first track and clear it.
     */
    private boolean autoExpandPending;

    private Toast toast = null;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Background colour given to the controls bar by applyColors.
     */
    private int controlsColor;
    /**
     * White with its alpha reduced to 0xDF (223 of 255, about 87% opaque). It is the starting tint
     * until applyThemeColors finds a theme colour.
     */
    private int primaryColor = Color.WHITE & 0xDFFFFFFF;
    private int indicatorColor = Color.WHITE & 0xDFFFFFFF;

    private ImageButton playButton;
    private ImageButton pauseButton;

    private TextView trackTitleView;

    /**
     * The sound type (1 ringtone, 2 notification, 3 alarm) and track index waiting on a permission
     * answer. -1 in either means nothing is pending, and every exit path of the permission flow
     * resets both.
     */
    private int pendingSoundType = -1;
    private int pendingTrackIndex = -1;

    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Flipped on every blink tick; it decides whether the next tick shows or hides the
     * current-time text.
     */
    private boolean titleBlinkOn = false;

    /**
     * Main-thread handler used to post dialog changes from track-info callbacks and from inside
     * onPrepareDialog.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;

    /**
     * Track to start once both the playlist and the audio service are ready, taken from the
     * launching intent's "AutoPlayTrack" extra. It is cleared after the first use, so it acts at
     * most once.
     */
    private int autoPlayTrackIndex = -1;

    private AudioCacheService audioCacheService;
    /**
     * Background pass that reconciles cache entries with the files on disk and the playback state.
     * It starts when the cache service connects and is cancelled in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Set right after bindService is called rather than when the connection arrives, so onStop
     * unbinds even if the connection never came.
     */
    private boolean cacheBound;

    private PendingTask cacheLoader;

    private View trackInfoView;
    /**
     * True while the info dialog is meant to be visible. It is saved, and on restore it makes
     * onCreate skip the cached-playlist age limit.
     */
    boolean showingTrackInfo;
    /**
     * Text shown by the info dialog. It is filled by showTrackInfo and saved and restored through
     * the instance state so a recreated dialog shows the same text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched. A non-null value means a lookup is in flight; it is
     * saved as a Parcelable, and onPrepareDialog reads it to start the lookup.
     */
    AudioItem gettingTrackInfoItem;
    /**
     * A live-stream URI for which isNewHtml returns false, so onPrepareDialog shows empty info
     * instead of starting a stream lookup. It is volatile because it is shared across threads.
     */
    volatile String lastBadHtml;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Vertical scroll of the info dialog. It is saved in onSaveInstanceState and reapplied after
     * layout in onPrepareDialog.
     */
    int trackInfoScrollY;
    TrackInfoTask trackInfoTask;

    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainingInstance;
    /**
     * Cached by updateControls and nulled in onStop; progressUpdater and the receivers skip their
     * seek-bar work while it is null.
     */
    private SeekBar seekBar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Audio602854_activity_title);

        // Inflate the music controls into the view stub
        ViewStub controlsView = (ViewStub) findViewById(R.id.music_controls);
        // The stub is optional; without it the controls keep whatever views the base layout has,
        // and every lookup below checks for null.
        if (controlsView != null) {
            controlsView.setLayoutResource(R.layout.music_controls);
            // The inflated root keeps the id from its own layout.
            // applyBackgroundColor later looks up R.id.music_controls to colour it.
            controlsView.setInflatedId(View.NO_ID);
            View controls = controlsView.inflate();
            if (controls == null) controlsView.setVisibility(View.GONE);
        }
        // The buttons are looked up lazily here and again in updatePlayPauseButtons, so whichever
        // runs first fills the fields.
        if (playButton == null) {
            playButton = ((ImageButton) findViewById(R.id.play));
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = ((ImageButton) findViewById(R.id.pause));
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        // Every control routes to onClick, which dispatches on the view id.
        ImageButton prev = ((ImageButton) findViewById(R.id.prev));
        if (prev != null) {
            prev.setOnClickListener(this);
        }
        ImageButton next = ((ImageButton) findViewById(R.id.next));
        if (next != null) {
            next.setOnClickListener(this);
        }
        ImageButton shuffleIndicator = ((ImageButton) findViewById(R.id.indicator_shuffle));
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }
        ImageButton repeatIndicator = ((ImageButton) findViewById(R.id.indicator_repeat));
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Lets the RecyclerView skip measuring itself again when adapter contents change, since
        // its size does not depend on them.
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // True if the info dialog was showing or a lookup was running at save time. It makes the
        // load below pass a max age of 0.
        boolean restoringTrackInfo = false;
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            // The key "LastBad7Html" must match the one written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // An unfinished lookup counts as restoring track info too, so the playlist is loaded
            // the same way as when the dialog was open.
            if (gettingTrackInfoItem != null) restoringTrackInfo = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Shows the saved title at once, before the service connects and updateControls can
            // supply one.
            if (statusText != null) setTrackTitleText(statusText);
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent incomingIntent = getIntent();
        if (incomingIntent != null) {
            // -1 when the extra is missing, which disables auto-play.
            autoPlayTrackIndex = incomingIntent.getIntExtra("AutoPlayTrack", -1);
            incomingIntent.getBooleanExtra("fromNotification", false);
        }
        autoExpandPending = false;
        // If the manager service is not busy, decide how to build the playlist here. Otherwise
        // keep its current playlist and wait for the broadcast it sends when it finishes.
        if (!Audio602854_PlaylistManager.isLoadingOrExpanding(this)) {
            // Expandable playlists are loaded from the saved JSON file by the manager service; the
            // others are built right away below.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio602854_track_types, R.array.Audio602854_track_files);
            if (playlistExpandable) {
                // The max age is 60*60*24*1000 = 86,400,000 ms, a day, on a plain start, and 0
                // when track info is being restored. It is sent as the MAX_AGE_MILLISECS extra.
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 60 * 60 * 24 * 1000L : 0L);
                // Keeps the refresh menu item so the user can ask for a new expansion.
                needRefreshAction = true;
            }
            else {
                // A playlist that cannot be expanded is built here from the four resource arrays,
                // with the saved shuffle and repeat modes. It uses the same id that expandPlaylist
                // uses.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.id = "Audio602854/playlist_19";
                Playlist.PlaylistExpander resourceBuilder = builder.fromResources(this, R.array.Audio602854_track_files, R.array.Audio602854_track_titles, R.array.Audio602854_track_descriptions, R.array.Audio602854_track_types);
                resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getPlaylistMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.name = getClass().getName();
                playlist = resourceBuilder.build();
                refreshPlaylistView();
            }
        }
        else {
            if (savedInstanceState == null) {
                // Only a fresh start recomputes these flags; on recreation the saved values set
                // above are kept.
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio602854_track_types, R.array.Audio602854_track_files);
                needRefreshAction = playlistExpandable;
            }
            // This may be null while loading; PLAYLIST_LOADED or PLAYLIST_EXPANDED in
            // PlaylistManagerReceiver fills it later.
            playlist = Audio602854_PlaylistManager.getCurrentPlaylist();
            if (playlist != null) {
                refreshPlaylistView();
            }
            // An expansion already running shows the spinner now, or once the menu exists.
            if (Audio602854_PlaylistManager.isExpanding(this)) {
                startRefreshAction();
            }
        }

        // While this screen is in front, the volume keys adjust the music stream rather than the
        // ringer.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, layout);

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) displayRotation = display.getRotation();

        // NULL_COLOR makes applyThemeColors take the primary colour from the toolbar theme.
        applyThemeColors(NULL_COLOR);
    }

    /**
     * Asks the playlist manager service to read the playlist from its JSON file. The answer comes
     * back as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which makes the receiver expand the
     * playlist from resources.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent
                = new Intent("net.mivorio.dev528355.app520497.Audio602854.PlaylistManager.action.LOAD",
                null,
                this,
                Audio602854_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.FILENAME", "Audio602854_playlist.json");
        intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
        // The stored player type is read on every start.
        playerType = PodcastPreferences.getPlayerType(this);
        // Skips binding when a connection exists or is still pending, so repeated starts do not
        // bind twice. BIND_AUTO_CREATE creates the service if needed.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("net.mivorio.dev528355.app520497.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("net.mivorio.dev528355.app520497.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            // cacheBound is set right after the call, before the connection arrives, and onStop
            // relies on it to unbind.
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
            cacheBound = true;
        }
        // Each receiver is registered once per start; onStop unregisters it and sets the field to
        // null so the next start registers a new one.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev528355.app520497.broadcast.STATE_CHANGED");
            filter.addAction("net.mivorio.dev528355.app520497.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("net.mivorio.dev528355.app520497.broadcast.POSITION_CHANGED");
            filter.addAction("net.mivorio.dev528355.app520497.broadcast.TRACK_CHANGED");
            filter.addAction("net.mivorio.dev528355.app520497.broadcast.ERROR");
            // The DEFAULT category is added to every filter; broadcasts are delivered only when
            // they carry the categories the filter lists.
            filter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev528355.app520497.SetRingtoneService.RINGTONE_SET");
            filter.addAction("net.mivorio.dev528355.app520497.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev528355.app520497.Audio602854.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("net.mivorio.dev528355.app520497.Audio602854.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("net.mivorio.dev528355.app520497.Audio602854.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("net.mivorio.dev528355.app520497.Audio602854.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("net.mivorio.dev528355.app520497.Audio602854.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        // Before the service connects this shows the idle state; onServiceConnected calls it again
        // with real values.
        updateControls();
    }

    @Override
    public void onStop() {
        super.onStop();
        // An expandable playlist is saved on every stop unless the manager is already saving or
        // expanding it.
        if (playlistExpandable && !Audio602854_PlaylistManager.isSavingOrExpanding(this)) savePlaylist();
        // The sync task reads activity fields on a background thread, so it is cancelled before
        // the services it uses are unbound.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (cacheBound) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
        }
        // Both flags are cleared after unbinding so onStart binds again.
        if (serviceBinding || serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Cached views are dropped so later lookups find them again; progressUpdater stops when
        // seekBar is null.
        trackTitleView = null;
        seekBar = null;
        // Collapses the spinner and clears startProgressWhenReady.
        stopRefreshAction();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Records the first visible row and the playlist's current track in the activity's
        // preferences; refreshPlaylistView scrolls back there.
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    public void onDestroy() {
        // A running lookup is cancelled; its callback would otherwise post dialog work to a
        // destroyed activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfoItem = null;
        audioService = null;
        // Stops the blink timer, whose runnable refers to this activity's views.
        if (titleBlinker != null) titleBlinker.stop();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that an instance is being retained; onPause clears the flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Written only when a lookup is in flight; onCreate treats its presence as a sign that
        // track info is being restored.
        if (gettingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll is read from the live view only while the dialog shows; otherwise no scroll
        // value is written and getInt restores 0.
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
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio602854_activity_title);
    }

    @Override
    protected final String getActivityType() { return "Audio"; }

    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Ads depend on the shared policy object, asked with the key "none".
     */
    @Override
    protected final boolean shouldShowAds() { return accessChecker.isAllowed(this, "none"); }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public final void refreshAds() {
        super.refreshAds();
        // The banner is loaded again into the same container onCreate used.
        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, layout);
    }

    @Override
    protected final void applyColors(
            final int backColor,
            final int toolbarThemeId) {
        // backColor -1 leaves the controls background alone. Any other value is stored and applied
        // to the music_controls layout.
        if (backColor != NULL_COLOR) {
            controlsColor = backColor;
            LinearLayout controlsLayout = ((LinearLayout) findViewById(R.id.music_controls));
            if (controlsLayout != null) controlsLayout.setBackgroundColor(controlsColor);
        }
        // toolbarThemeId goes through as the colour argument: NULL_COLOR makes applyThemeColors
        // read the theme, and any other value becomes the primary colour directly.
        applyThemeColors(toolbarThemeId);
    }

    private void applyThemeColors(int color) {
        // With NULL_COLOR and no toolbar theme attribute (id 0), primaryColor keeps its previous
        // value, which starts as the translucent white.
        if (color == NULL_COLOR) {
            int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeId));
                primaryColor = color;
            }
        }
        else primaryColor = color;
        // Shuffle and repeat use the theme's secondary text colour when a toolbar theme exists, so
        // their "off" state looks muted beside the primary-tinted buttons.
        indicatorColor = primaryColor;
        int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            indicatorColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarThemeId), primaryColor);
        }
        ImageView play = (ImageView) findViewById(R.id.play);
        // SRC_IN paints the colour only where the icon has pixels, keeping the icon's shape and
        // alpha.
        if (play != null) play.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) pause.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) trackTitle.setTextColor(primaryColor);
        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) timeCurrent.setTextColor(primaryColor);
        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) prev.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) next.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) shuffleIndicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) repeatIndicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        TextView timeTotal = (TextView) findViewById(R.id.time_total);
        if (timeTotal != null) timeTotal.setTextColor(primaryColor);
    }

    private void updateControls() {
        // The seek bar is fetched again each time because onStop nulls the field.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // The controls show live values only when the service is playing this screen's
            // playlist; otherwise the else branch resets them to an idle state.
            if (audioService != null && isPlayingPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    // The bar's range is the track duration, and positions from getPosition are in
                    // the same units.
                    seekBar.setMax(audioService.getDuration());

                    // The title is replaced only if no title view is cached, no text is set or the
                    // placeholder is showing. This keeps an error or status text set by a
                    // receiver.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitleText(audioService.getNowPlayingText());
                    }

                    int position = audioService.getPosition();
                    // -1 means the position is unknown, so the bar and time show 0.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    int duration = audioService.getDuration();
                    setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");

                    boolean isPlaying = audioService.isPlaying();
                    if (isPlaying) {
                        // The first progress tick is scheduled after 1000 ms; progressUpdater
                        // reschedules itself while playback continues.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else seekBar.setProgress(0);
                // The listener is replaced on each call. Only user drags have fromUser true, so
                // the setProgress calls in this class do not feed back into seekTo.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            // Seeking is sent only when the service plays this playlist; the time
                            // text follows the drag in either case.
                            if (isPlayingPlaylist()) audioService.seekTo(progress);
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

                updatePlayPauseButtons(audioService.isPlaying());
            }
            else {
                // Idle state: bar disabled at 0, play button shown, times "0:00" and placeholder
                // title. The adapter is notified so rows drop any playing marker.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitleText(getString(R.string.no_track));
                stopTitleBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Moves the seek bar and time once a second while playing. It stops rescheduling when the
     * service is gone, the seek bar has been nulled by onStop, or playback has stopped.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) return;
            if (seekBar != null) {
                int position = audioService.getPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
                else {
                    // A -1 position is clamped by the SeekBar to 0.
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };

    private ServiceConnection audioServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder iBinder) {
            // The service is obtained through the binder's reference, and the following code
            // checks the result for null.
            ServiceBinder binder = (ServiceBinder) iBinder;
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;

            updateControls();

            // A paused track of this playlist makes the time text blink straight away.
            if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (titleBlinker != null) titleBlinker.start();
            }
            if (playlist != null && audioService != null) {
                Playlist audioPlaylist = audioService.getPlaylist();
                // If the service already holds a non-empty playlist from the same source, this
                // screen adopts the service's object, so both share one instance and current
                // index. A different non-empty playlist is left in the service.
                if (audioPlaylist != null && audioPlaylist.size() != 0) {
                    if (playlist.isSameAs(audioPlaylist)) {
                        playlist = audioPlaylist;
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (playlistAdapter != null) playlistAdapter.setPlaylist(audioPlaylist);
                    }
                }
                else {
                    // An empty or missing service playlist is replaced with this screen's
                    // playlist, without starting playback.
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                }

                // Auto-play starts only if the service is stopped, or paused on another playlist
                // (&& binds before ||). For example, paused on this same playlist means no
                // restart. The index is cleared either way, so it is used once.
                if (autoPlayTrackIndex >= 0) {
                    boolean isPlaying = playlist.isSameAs(audioService.getPlaylist());
                    if (audioService.isStopped() || audioService.isPaused() && !isPlaying) {
                        playTrack(autoPlayTrackIndex);
                    }
                    autoPlayTrackIndex = -1;
                    autoExpandPending = false;
                }
                else if (autoExpandPending){
                    playTrack(0);
                    autoExpandPending = false;
                }
            }

            // The icons are refreshed from the stored modes, which take priority over both
            // playlists' own values.
            updateShuffleIcon(getPlaylistMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the bound flag is cleared; audioService keeps its last value.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder iBinder) {
            ServiceBinder binder = (ServiceBinder) iBinder;
            // The cache service comes from the binder's reference in the same way as the audio
            // service.
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;
            // Both file calls come before the sync task starts, so the task's hasItem and getItem
            // lookups run against the service as set up here.
            audioCacheService.mergeAndDelete("audio_cache.dat");
            audioCacheService.setCurrentFile("Audio602854_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            // The activity must be set before execute, since doInBackground reads all of its data
            // through this field.
            cacheSyncTask.activity = Audio602854.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheLoader = null;
        }
    };

    // Blinks the current time while playback is paused
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(titleBlinkOn ? View.VISIBLE : View.INVISIBLE);
                titleBlinkOn = !titleBlinkOn;
            }
        }
    });

    /**
     * Stopping also forces the text visible, so it does not stay hidden if the blink ended on the
     * invisible half.
     */
    private void stopTitleBlink() {
        if (titleBlinker != null && currentTimeView != null) {
            titleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * If the menu item exists the spinner starts now. Otherwise the request is remembered and
     * onCreateOptionsMenu starts it.
     */
    private void startRefreshAction() {
        boolean startWhenReady;
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            startWhenReady = false;
        }
        else {
            startWhenReady = true;
        }
        startProgressWhenReady = startWhenReady;
    }

    /**
     * Also cancels any spinner request still waiting for the menu.
     */
    private void stopRefreshAction() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Each entry's item id is the track position and its group id is the action: 6 info, 1
        // ringtone, 2 notification, 3 alarm, 4 share. onContextItemSelected decodes both.
        if (playlist == null || !playlist.isValidIndex(position)) return;
        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
        }
        else menu.setHeaderTitle(R.string.audio_context_menu_title);
        // Ringtone is offered only where hasPhoneRadio is true; startSetRingtoneService checks
        // this again.
        if (ringtoneAllowed && hasPhoneRadio()) menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
        if (notificationAllowed) menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
        if (alarmAllowed) menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
        if (shareAllowed) menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the track position; -1 means the item is not a per-track entry and
        // goes to the base class.
        int trackIndex = item.getItemId();
        if (trackIndex == -1) return super.onContextItemSelected(item);

        int groupId = item.getGroupId();
        Intent intent = null;
        boolean startedPlaying = false;

        switch (groupId) {
            case 1:
                // The permission flags are checked again here. Missing write-settings access sends
                // the user to the system screen, and onActivityResult resumes the same action
                // there.
                if (!ringtoneAllowed) break;
                if (canWriteSettings())
                    setAsSoundWithPermission(1, trackIndex);
                else requestWriteSettingsPermission(1, trackIndex);
                break;
            case 2:
                if (!notificationAllowed) break;
                if (canWriteSettings())
                    setAsSoundWithPermission(2, trackIndex);
                else
                    requestWriteSettingsPermission(2, trackIndex);
                break;
            case 3:
                if (!alarmAllowed) break;
                if (canWriteSettings())
                    setAsSoundWithPermission(3, trackIndex);
                else requestWriteSettingsPermission(3, trackIndex);
                break;
            case 4: {
                if (!shareAllowed) break;
                Intent shareIntent = null;
                String listeningText = "";
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(trackIndex);
                    if (selectedItem != null) {
                        // Builds the share text from the item's metadata; if it comes back empty,
                        // a generic label is used.
                        listeningText = buildListeningText(selectedItem);
                        if (listeningText.length() == 0) listeningText = getString(R.string.listening_to, TrackLabels.getLabel(this, currentIndex));
                        shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, listeningText);
                    }
                    else Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
                else Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

                if (shareIntent != null) startActivity(shareIntent);
            }
            break;
            case 6:
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(trackIndex);
                    if (selectedItem != null) {
                        // The item is stored first because onPrepareDialog for
                        // DIALOG_LOAD_TRACK_INFO reads it to start the lookup.
                        gettingTrackInfoItem = selectedItem;
                        showDialog(DIALOG_LOAD_TRACK_INFO);
                    }
                }
                break;
            case 11: {
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(trackIndex);
                    // Live streams and items that cannot be cached are skipped.
                    if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.type.isLiveStream()) {
                        // Each PendingIntent gets a fresh request code from RequestCodes.next();
                        // with flags 0, an equal intent and code would return the existing
                        // PendingIntent instead of a new one.
                        int requestCode = RequestCodes.next();
                        Intent playIntent = new Intent("net.mivorio.dev528355.app520497.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("net.mivorio.dev528355.app520497.extra.TRACK_INDEX", trackIndex);
                        playIntent.putExtra("net.mivorio.dev528355.app520497.extra.PLAYER_TYPE", 0);
                        if (playlist != null) {
                            playIntent.putExtra("net.mivorio.dev528355.app520497.extra.PLAYLIST_ID", playlist.id);
                        }
                        playIntent.putExtra("net.mivorio.dev528355.app520497.extra.PLAYLIST_MANAGER_PREFIX", Audio602854_PlaylistManager.getActionPrefix());
                        String title = selectedItem.title;
                        if (title != null && !title.isEmpty()) playIntent.putExtra("net.mivorio.dev528355.app520497.extra.TITLE", title);
                        // The service-side PendingIntent reloads the saved playlist file, and it
                        // travels inside the play intent.
                        Intent loadIntent = Audio602854_PlaylistManager.createLoadIntent(this, "Audio602854_playlist.json");
                        PendingIntent loadPendingIntent = PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0);
                        playIntent.putExtra("net.mivorio.dev528355.app520497.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);

                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (pendingIntent != null) {
                            // With the cache service bound, the download is queued directly;
                            // otherwise the service is started with the same URI and autoplay
                            // intent as extras.
                            if (audioCacheService != null) {
                                audioCacheService.download(selectedItem.uri,
                                        false,
                                        true,
                                        pendingIntent);
                            }
                            else {
                                Intent cacheIntent = new Intent("net.mivorio.dev528355.app520497.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("net.mivorio.dev528355.app520497.extra.FROM_URI", selectedItem.uri);
                                cacheIntent.putExtra("net.mivorio.dev528355.app520497.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("net.mivorio.dev528355.app520497.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(cacheIntent);
                            }
                            // Marks the action as a play so the analytics event is logged after
                            // the switch.
                            startedPlaying = true;
                        }
                        else Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                }
            }
            break;
            case 12: {
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(trackIndex);
                    if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.type.isLiveStream()) {
                        // Queues a download without autoplay, either directly or through a started
                        // service when not bound.
                        if (audioCacheService != null) {
                            audioCacheService.queueDownload(selectedItem.uri);
                        }
                        else {
                            Intent cacheIntent = new Intent("net.mivorio.dev528355.app520497.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            cacheIntent.putExtra("net.mivorio.dev528355.app520497.extra.FROM_URI", selectedItem.uri);
                            cacheIntent.putExtra("net.mivorio.dev528355.app520497.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        }
                    }
                }
            }
            break;
            case 13: {
                // Cancelling needs the bound cache service; without it the choice does nothing.
                if (playlist != null && audioCacheService != null) {
                    AudioItem selectedItem = playlist.getItem(trackIndex);
                    if (selectedItem != null) audioCacheService.cancelDownload(selectedItem.uri);
                }
            }
            break;
            case 14:
            case 15:
                playTrack(trackIndex);
                startedPlaying = true;
                break;
            case 16: {
                // Pause only if this item is the one playing
                if (audioService != null && playlist != null) {
                    // Pause is sent only when the service plays this playlist and this track is
                    // its current one.
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        // The intent is started after the switch.
                        intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    }
                }
            }
            break;
            case 17: {
                // Stop only if this item is the one playing
                if (audioService != null && playlist != null) {
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    }
                }
            }
            break;
            // Resets a track's saved progress to 0. For the track now playing, the service also
            // seeks to 0. The list is redrawn whenever something changed.
            case 18: {
                if (audioService != null && playlist != null) {
                    boolean doNotify = false;

                    // Reset seek position here only if this item is playing
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
                        }
                        doNotify = true;
                    }
                    else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
                        doNotify = true;
                    }

                    if (doNotify) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    }
                }
            }
            break;
            case 19: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        // Deletion goes through a started service when the cache service is not
                        // bound.
                        if (audioCacheService == null) {
                            Intent cacheIntent = new Intent("net.mivorio.dev528355.app520497.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            cacheIntent.putExtra("net.mivorio.dev528355.app520497.extra.FROM_URI", audioItem.uri);
                            startService(cacheIntent);
                        }
                        else audioCacheService.delete(audioItem.uri);
                    }
                }
            }
            break;
            default:
                return super.onContextItemSelected(item);
        }

        // The pause and stop intents chosen above are sent here.
        if (intent != null) startService(intent);
        // Any play started from the menu is counted as one Play event.
        if (startedPlaying) {
            getEventName();
            getString(R.string.Audio602854_activity_title);
            Analytics.logEvent("Audio", "Play", "Audio602854");
        }

        // Any group handled above consumes the selection, even if its checks found nothing to do.
        return true;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only playlists managed by the manager service are synced again on restart.
        if (!playlistExpandable) return;
        AdManager.refresh();
        // The manager's stored status picks the step: EXPANDED runs a new expansion, SAVED reloads
        // the file with a one-day max age (86,400,000 ms), and any other status does nothing.
        PlaylistStatus status = Audio602854_PlaylistManager.readStatus(this);
        if (status == PlaylistStatus.EXPANDED) {
            expandPlaylist();
            return;
        }
        if (status == PlaylistStatus.SAVED) loadPlaylist(24 * 60 * 60 * 1000L);
    }

    @Override
    public void onClick(View v) {
        if (v == null) return;
        Intent intent = null;
        int resId = v.getId();
        if (resId == R.id.play) {
            if (audioService != null) {
                // Play gives the service this screen's playlist and asks for its current index, or
                // 0 without a playlist.
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;

                intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("net.mivorio.dev528355.app520497.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("net.mivorio.dev528355.app520497.extra.PLAYER_TYPE", 0);

                startService(intent);
                getEventName();
                getString(R.string.Audio602854_activity_title);
                Analytics.logEvent("Audio", "Play", "Audio602854");
                // Returns early since the intent is already started; the shared startService at
                // the end is skipped.
                return;
            }
        }
        else if (resId == R.id.pause) {
            if (audioService != null) {
                intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
            }
        }
        else if (resId == R.id.stop) {
            if (audioService != null) {
                intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            }
        }
        else if (resId == R.id.prev) {
            // While the service plays this playlist, the service moves tracks. Otherwise only the
            // local cursor moves and the list is redrawn, without starting playback.
            if (isPlayingPlaylist()) intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
            else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
                return;
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            }
        }
        else if (resId == R.id.next) {
            if (isPlayingPlaylist()) intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
            else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
                return;
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            }
        }
        else if (resId == R.id.indicator_shuffle) {
            // Toggles between SEQUENTIAL and SHUFFLE; any mode other than SEQUENTIAL counts as on
            // and turns it off.
            Playlist.ShuffleMode shuffleMode = getPlaylistMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                String message = getString(R.string.audio_shuffle_is_on);
                setShuffleMode(
                        Playlist.ShuffleMode.SHUFFLE,
                        message);
            }
            else {
                String message = getString(R.string.audio_shuffle_is_off);
                setShuffleMode(
                        Playlist.ShuffleMode.SEQUENTIAL,
                        message);
            }
        }
        else if (resId == R.id.indicator_repeat) {
            String message;
            Playlist.RepeatMode repeatMode = getRepeatMode();
            // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, showing a toast
            // for each new mode.
            switch (repeatMode) {
                case OFF:
                    message = getString(R.string.repeating_current_song);
                    setRepeatMode(
                            Playlist.RepeatMode.ONE_TRACK,
                            message);
                    break;
                case ONE_TRACK:
                    message = getString(R.string.repeating_all_songs);
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            message);
                    break;
                case ALL_TRACKS:
                    message = getString(R.string.repeat_is_off);
                    setRepeatMode(Playlist.RepeatMode.OFF,
                            message);
                    break;
                default:
                    break;
            }
        }
        // Sends pause, stop, previous or next when one of those was chosen.
        if (intent != null) startService(intent);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        // Keeps the share item always in the action bar or removes it entirely.
        if (shareButtonEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only when needed, and a spinner request made before the menu
        // existed is carried out now.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) startRefreshAction();
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        // The base class finishes building the menu and provides the return value.
        return super.createOptionsMenu(menuInflater, menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Runs each time the menu opens, so the checked radio items follow the stored modes.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (checkedItem != null) checkedItem.setChecked(true);
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int checkedId = R.id.repeat_mode_off;
                // Any repeat mode other than ONE_TRACK and ALL_TRACKS marks the "off" item.
                switch (repeatMode) {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null) checkedItem.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // The list position is saved before the playlist is rebuilt; expandPlaylist starts the
            // spinner.
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                getEventName();
                getString(R.string.Audio602854_activity_title);
                Analytics.logEvent("Audio", "Refresh", "Audio602854");
                handled = true;
                break;
            case R.id.repeat_mode_all:
                // Repeat choices need a playlist; without one, the item falls through to the base
                // class.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                else handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                else handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                else handled = false;
                break;
            case R.id.share: {
                String listeningText = "";
                // With a track loaded, the share text is the now-playing text followed by the
                // track URL. Otherwise it comes from the playlist's current item, and a generic
                // label is used when both are empty.
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0
                            && !nowPlaying.equals(getString(R.string.no_track))) {
                        listeningText = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasUrl()) {
                        if (listeningText.length() > 0) listeningText = listeningText + " ";
                        listeningText = listeningText + currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    listeningText = buildListeningText(playlist.getCurrentItem());
                }
                String shareText = listeningText.length() == 0
                        ? getString(R.string.listening_to, TrackLabels.getLabel(this, currentIndex)) : listeningText;
                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                handled = true;
                break;
            }
            // Shuffle choices return false, so the base class also receives the item after the
            // mode is changed.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (audioService != null) {
                    // Stop is only possible once the service is bound; the item counts as handled
                    // either way.
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // Exactly one button shows: pause only when playing this screen's playlist. For example,
        // isPlaying true while the service plays another playlist still shows play.
        boolean showAsPlaying = isPlaying && isPlayingPlaylist();
        if (playButton == null) playButton = ((ImageButton) findViewById(R.id.play));
        if (playButton != null) {
            if (showAsPlaying) playButton.setVisibility(View.GONE);
            else playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null) pauseButton = ((ImageButton) findViewById(R.id.pause));
        if (pauseButton != null) {
            if (showAsPlaying) pauseButton.setVisibility(View.VISIBLE);
            else pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Compares by source with isSameAs, not by identity, so a reloaded playlist from the same
     * source still counts.
     */
    private boolean isPlayingPlaylist() {
        if (audioService == null) return false;
        if (playlist == null) return false;
        return playlist.isSameAs(audioService.getPlaylist());
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        // The mode goes to the service, the local playlist, the icon and the stored preference;
        // commit writes synchronously so the next read sees it.
        if (audioService != null) audioService.setRepeatMode(repeatMode);
        if (playlist != null) playlist.repeatMode = repeatMode;

        updateRepeatIcon(repeatMode);
        SharedPreferences preferences = getPlayerPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) showToast(message);
    }

    /**
     * The stored preference wins. The playlist and service values are used only when
     * getSavedRepeatMode returns null, which happens only without a preferences object.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = getSavedRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) repeatMode = playlist.repeatMode;
            else if (audioService != null) repeatMode = audioService.getRepeatMode();
            else repeatMode = Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator == null) return;
        // OFF uses the muted indicator colour; ONE_TRACK and ALL_TRACKS use the primary colour,
        // with ONE_TRACK also switching to the repeat-one icon.
        int color = primaryColor;
        switch (repeatMode) {
            case OFF:
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                color = indicatorColor;
                break;
            case ONE_TRACK:
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                color = primaryColor;
                break;
            case ALL_TRACKS:
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                color = primaryColor;
                break;
            default:
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                indicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                return;
        }

        indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            // Shuffling this screen's playlist reorders it right away.
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) playlist.shuffle();
        }
        Playlist audioPlaylist = null;
        if (audioService != null) {
            audioPlaylist = audioService.getPlaylist();
        }
        if (audioPlaylist != null) {
            audioPlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // The service's playlist is shuffled separately only when its order differs from
                // this screen's, so a playlist already in the same order is not shuffled a second
                // time.
                boolean isSharingPlaylist = playlist != null ? audioPlaylist.hasSameOrder(playlist) : false;
                if (!isSharingPlaylist) audioPlaylist.shuffle();
            }
        }
        updateShuffleIcon(shuffleMode);
        SharedPreferences preferences = getPlayerPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        // Menu choices pass a null message, so only the indicator button shows a toast.
        if (message != null && message.length() > 0) showToast(message);
    }

    /**
     * The stored mode wins; the fallbacks are reached only when the preferences object is missing.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode shuffleMode = getSavedPlaylistMode();
        if (shuffleMode == null) {
            if (playlist != null) shuffleMode = playlist.shuffleMode;
            else if (audioService != null) shuffleMode = audioService.getShuffleMode();
            else shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator == null) return;

        switch (shuffleMode) {
            case SEQUENTIAL:
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                indicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                break;
            // SHUFFLE keeps the current drawable and only changes its tint to the primary colour.
            case SHUFFLE:
                indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                indicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                break;
        }
    }

    /**
     * The playlist is placed in the manager's static slot before the SAVE request, which carries
     * only the file name.
     */
    private void savePlaylist() {
        Intent intent
                = new Intent("net.mivorio.dev528355.app520497.Audio602854.PlaylistManager.action.SAVE",
                null,
                this,
                Audio602854_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.FILENAME", "Audio602854_playlist.json");
        Audio602854_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Shuffle and repeat modes live in this fixed-name private file, separate from the activity's
     * own preferences used for list position.
     */
    private SharedPreferences getPlayerPreferences() {
        return getSharedPreferences("net.mivorio.dev528355.app520497.AudioActivity", MODE_PRIVATE);
    }

    private Playlist.ShuffleMode getSavedPlaylistMode() {
        SharedPreferences preferences = getPlayerPreferences();
        // The default is SEQUENTIAL. valueOf throws IllegalArgumentException if the stored text is
        // not a ShuffleMode name.
        return preferences != null ? Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
    }

    private Playlist.RepeatMode getSavedRepeatMode() {
        SharedPreferences preferences = getPlayerPreferences();
        // The default is OFF, and unknown stored text throws as above.
        return preferences != null ? Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
    }

    private void restoreListPosition() {
        // Uses the activity-private preferences written by saveListPosition; the default row is 0.
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int index = preferences.getInt("listIndex", 0);
            if (layoutManager != null) layoutManager.scrollToPosition(index);
        }
    }

    private void saveListPosition() {
        // Remember where we are in the list
        if (layoutManager != null) {
            // NO_POSITION, returned when no row is fully visible (for example an empty list), is
            // stored as 0.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) index = 0;

            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        // The player state and current track are stored alongside the row when a
                        // playlist exists.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private void showToast(String message) {
        if (message == null || message.length() == 0) return;
        // One Toast is reused, so quick messages replace each other's text instead of queueing.
        if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        if (toast != null) {
            toast.setText(message);
            toast.show();
        }
    }

    private void showAlertDialog(String message,
                                 DialogInterface.OnClickListener clickListener,
                                 DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share one click listener, which tells them apart by the which argument;
        // back or outside taps go to the cancel listener.
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    // =-=-=-= Ringtone =-=-=-=

    // soundChoice: 1 = ringtone, 2 = notification sound, 3 = alarm sound
    private void setAsSoundWithPermission(int soundChoice, int index) {
        // Stored so the rationale dialog and the permission callback can finish the job later.
        pendingSoundType = soundChoice;
        pendingTrackIndex = index;
        // Copying a track as a sound needs external storage write access; the permission request
        // uses the sound type (1–3) as its request code.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showAlertDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request code is pendingSoundType, so
                                        // onRequestPermissionsResult maps the answer back to the
                                        // sound type.
                                        ActivityCompat.requestPermissions(Audio602854.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingSoundType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // Declining or cancelling the rationale drops the pending
                                        // request.
                                        pendingSoundType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingSoundType = -1;
                                pendingTrackIndex = -1;
                            }
                        });
                return;
            } else {
                // The request code again carries the sound choice; the method returns and
                // onRequestPermissionsResult continues.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, soundChoice);
                return;
            }
        }
        // Maps 1, 2 and 3 to RingtoneManager types; any other value does nothing.
        switch (soundChoice) {
            case 1:
                startSetRingtoneService(index, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                startSetRingtoneService(index, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                startSetRingtoneService(index, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        // Permission was already held, so the pending pair is cleared at once.
        pendingSoundType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                // grantResults is empty when the request was interrupted; only a granted first
                // result starts the service with the stored index.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending pair is cleared for every request code, including those passed to the base
        // class.
        pendingSoundType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The settings screen's result code is ignored; the check is repeated with
        // canWriteSettings instead.
        if (requestCode == REQUEST_CODE_CAN_WRITE_SETTINGS_OBJECT) {
            if (canWriteSettings()) {
                // With access granted, the flow continues to the storage permission step with the
                // stored type and index.
                if (pendingSoundType != -1 && pendingTrackIndex != -1)
                    setAsSoundWithPermission(pendingSoundType, pendingTrackIndex);
            }
            else {
                pendingSoundType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void requestWriteSettingsPermission(int soundChoice, int pos) {
        pendingSoundType = soundChoice;
        pendingTrackIndex = pos;
        showAlertDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent writeSettingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI opens the write-settings page for this app
                                // rather than the general list.
                                writeSettingsIntent.setData(Uri.parse("package:net.mivorio.dev528355.app520497"));
                                startActivityForResult(writeSettingsIntent, REQUEST_CODE_CAN_WRITE_SETTINGS_OBJECT);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingSoundType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingSoundType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Turns a RingtoneManager type into its display name; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int soundType) {
        int resId = R.string.ringtone;
        switch(soundType) {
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
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }

        return getString(resId);
    }

    private boolean canWriteSettings() {
        // Before Android 6.0 (API 23) write-settings access was granted at install; from then on
        // it is checked at runtime.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
    }

    private boolean hasPhoneRadio() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // A missing TelephonyManager is treated as having a phone radio.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private void startSetRingtoneService(int pos, int soundType) {
        // Checks in order: storage mounted, playlist present, valid index, not a live stream, and
        // a phone radio for ringtones. Each failure shows its own toast.
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem audioItem = playlist.isValidIndex(pos) ? playlist.getItem(pos) : null;
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasPhoneRadio() && soundType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Item, playlist folder and sound type go to SetRingtoneService; its
                    // RINGTONE_SET and ERROR broadcasts reach SetRingtoneReceiver.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("net.mivorio.dev528355.app520497.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("net.mivorio.dev528355.app520497.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("net.mivorio.dev528355.app520497.SetRingtoneService.RINGTONE_TYPE", soundType);
                    startService(intent);
                }
                else
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            } else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
    }

    private void setTrackTitleText(String newText) {
        // statusText is stored even when no title view is found; it is saved in the instance state
        // and compared with the placeholder elsewhere.
        statusText = newText;
        if (trackTitleView == null) trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null) trackTitleView.setText(newText);
    }

    private void setTotalTimeText(String newText) {
        if (totalTimeView == null) totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null) totalTimeView.setText(newText);
    }

    private void setCurrentTimeText(String newText) {
        if (currentTimeView == null) currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) currentTimeView.setText(newText);
    }

    private void resetSeekPosition() {
        // Called from a receiver, so the seek bar may need to be looked up again after onStop
        // nulled it.
        if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) seekBar.setProgress(0);
        setCurrentTimeText("0:00");
    }

    private boolean cacheFileExists(String fileName) {
        // False without a bound cache service or with an empty name; otherwise the service's path
        // for the file is checked on disk.
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCachedFilePath(fileName)).exists();
    }

    // Brings the service's playlist in line with a newly loaded playlist
    private void updateServicePlaylist(Playlist newPlaylist) {
        if (audioService == null || newPlaylist == null) return;
        Playlist audioPlaylist = audioService.getPlaylist();
        if (audioPlaylist != null) {
            // If the service still holds a playlist equal to this screen's current one, its
            // current index is kept as is and only the state is copied.
            if (!audioPlaylist.isEqualTo(playlist)) {
                // Only continue if the service playlist shares source tracks with the new one
                if (!audioPlaylist.isSameAs(newPlaylist)) return;
                // Move to the track the service is playing
                int serviceTrackIndex = audioPlaylist.getCurrentIndex();
                // The service playlist's own current index is trusted only if both lists are in the
                // same order and it still points at the item the service is playing. Otherwise the
                // item is looked up in the new list, first by identity and then by URI.
                if (serviceTrackIndex == -1 || !audioPlaylist.matches(newPlaylist) || !AudioItem.areSame(audioPlaylist.getItem(serviceTrackIndex),
                        audioService.getCurrentItem())) {
                    AudioItem serviceTrack = audioService.getCurrentItem();
                    if (serviceTrack != null) {
                        // Looks the item up by identity first, then by URI. For example, if the
                        // service plays item 3 of a shuffled list and the new list is sequential,
                        // matches is false and the index is found by lookup.
                        serviceTrackIndex = newPlaylist.indexOf(serviceTrack);
                        if (serviceTrackIndex == -1) {
                            serviceTrackIndex = newPlaylist.indexOfUri(serviceTrack.uri);
                        }
                    }
                    else serviceTrackIndex = -1;
                }
                // An index not found leaves the new playlist's own current index unchanged.
                if (newPlaylist.isValidIndex(serviceTrackIndex)) newPlaylist.setCurrentIndex(serviceTrackIndex);
            }
            // Copying the player state keeps the rows' playing markers correct after the swap.
            newPlaylist.playerState = audioService.getState();
        }
        // The service gets the new playlist even when it had none.
        audioService.setPlaylist(newPlaylist);
        audioService.retryCount = 0;
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts are ignored while the service plays a different playlist, so another
            // screen's playback does not change these controls.
            if (!isPlayingPlaylist()) return;

            if ("net.mivorio.dev528355.app520497.broadcast.STATE_CHANGED".equals(action)) {
                String stateValue = intent.getStringExtra("net.mivorio.dev528355.app520497.extra.STATE");
                intent.getIntExtra("net.mivorio.dev528355.app520497.extra.PLAYER_TYPE", 0);
                // valueOf throws if the STATE extra is missing or is not a PlaybackState name.
                AudioService.PlaybackState newState = AudioService.PlaybackState.valueOf(stateValue);
                switch(newState) {
                    case Preparing:
                        // Preparing shows the new track's text and the pause button, and resets
                        // the time to 0 while loading.
                        if (audioService != null) setTrackTitleText(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        resetSeekPosition();
                        updatePlayPauseButtons(false);
                        stopTitleBlink();
                        // On stop, a real title is cleared to an empty string, but the placeholder
                        // is left in place.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) setTrackTitleText("");
                        break;
                    case Playing:
                        // Playing refreshes all controls, which also starts the once-a-second
                        // progress updates.
                        updateControls();
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (titleBlinker != null) titleBlinker.start();
                        break;
                    default:
                        break;
                }

                // Every state change redraws the list so each row's state follows playback.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
            else if ("net.mivorio.dev528355.app520497.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // Position updates pushed by the service move the bar and time text even
                    // between progressUpdater ticks.
                    int newSeekPos = intent.getIntExtra("net.mivorio.dev528355.app520497.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(newSeekPos);
                    setCurrentTimeText(TimeFormatter.format(newSeekPos));
                }
            }
            else if ("net.mivorio.dev528355.app520497.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String newNowPlaying = intent.getStringExtra("net.mivorio.dev528355.app520497.extra.NOW_PLAYING_TEXT");
                // An empty text shows the placeholder. While stopped, a real title is blanked
                // instead of replaced, matching the Stopped case above.
                if (newNowPlaying == null || newNowPlaying.length() == 0) newNowPlaying = getString(R.string.no_track);
                else if (audioService != null
                        && audioService.getState() == AudioService.PlaybackState.Stopped
                        && statusText != null && !statusText.equals(getString(R.string.no_track)))
                    newNowPlaying = "";
                setTrackTitleText(newNowPlaying);
            }
            else if ("net.mivorio.dev528355.app520497.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("net.mivorio.dev528355.app520497.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("net.mivorio.dev528355.app520497.extra.ERROR_MESSAGE");
                // Errors are shown in the title line; a missing message leaves the title
                // unchanged.
                if (errorMessage != null) setTrackTitleText(errorMessage);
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
            if (!"net.mivorio.dev528355.app520497.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "net.mivorio.dev528355.app520497.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean isPlaylistLoaded = "net.mivorio.dev528355.app520497.Audio602854.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action);
            if (isPlaylistLoaded) {
                // Worked out before the playlist is replaced: true when the service has no
                // playlist or plays the old one, meaning the service should receive the new one.
                boolean isAlreadyPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                // The modes are read before the swap, and since stored preferences win, the loaded
                // playlist takes the stored values rather than those saved in its file.
                Playlist.RepeatMode savedRepeatMode = getRepeatMode();
                Playlist.ShuffleMode savedShuffleMode = getPlaylistMode();
                Playlist loadedPlaylist = Audio602854_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;
                    updateServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getPlaylistMode());
                    updateRepeatIcon(getRepeatMode());
                    // The loaded playlist is written back right away through the manager.
                    savePlaylist();
                    if (isAlreadyPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }

                    updateControls();
                    // Paused playback of this playlist restarts the blink, as in
                    // onServiceConnected.
                    if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (titleBlinker != null) titleBlinker.start();
                    }
                }
                return;
            }
            if ("net.mivorio.dev528355.app520497.Audio602854.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Nothing could be loaded, so the playlist is rebuilt from the resource arrays.
                expandPlaylist();
                return;
            }
            if ("net.mivorio.dev528355.app520497.Audio602854.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handover as after a load, but nothing is saved here; the expand request set
                // SAVE_AFTER_EXPANDING.
                boolean isPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode savedRepeatMode = getRepeatMode();
                Playlist.ShuffleMode savedShuffleMode = getPlaylistMode();
                Playlist loadedPlaylist = Audio602854_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;
                    updateServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getPlaylistMode());
                    updateRepeatIcon(getRepeatMode());

                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }
                // The spinner stops even if the manager had no playlist to give.
                stopRefreshAction();
                return;
            }
            // Only ERROR passes this test. Its STATUS extra is parsed with valueOf, which throws
            // on an unknown name, and ERROR_EXPANDING stops the spinner.
            if (!"net.mivorio.dev528355.app520497.Audio602854.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "net.mivorio.dev528355.app520497.Audio602854.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    @Override
    public void onItemClick(int pos) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (pos < 0) return;
        playTrack(pos);
        getEventName();
        getString(R.string.Audio602854_activity_title);
        Analytics.logEvent("Audio", "Play", "Audio602854");
    }

    private void playTrack(int pos) {
        // The current index is set before the handover, so the service sees the chosen track as
        // current.
        if (playlist != null) playlist.setCurrentIndex(pos);
        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The item comes from the adapter; without one or without a bound service nothing is
        // played.
        AudioItem audioItem = playlistAdapter != null ? (AudioItem) playlistAdapter.getItem(pos) : null;
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setAutoPlay(false);

            // The play intent carries the track index; the service receives the playlist by direct
            // call just above.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("net.mivorio.dev528355.app520497.extra.TRACK_INDEX", pos);
            startService(intent);
            // Dropping the cached title view lets updateControls replace the title with the new
            // track's text.
            trackTitleView = null;
            // If the service is not bound, it is bound with the same intent and onServiceConnected
            // refreshes the controls; otherwise they are refreshed now.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
            }
            else updateControls();
        }
    }

    // =-=-=-= Logging =-=-=-=

    private static String getEventName() {
        // Produces "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    private void expandPlaylist() {
        // Uses the application context, so the request does not keep a reference to this activity.
        Intent intent
                = new Intent("net.mivorio.dev528355.app520497.Audio602854.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio602854_PlaylistManager.class);
        // An empty playlist with this screen's id and modes is put in the manager's static slot
        // before the request, which carries only resource ids, the file name and the save flag.
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.id = "Audio602854/playlist_19";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = getRepeatMode();
        builder.name = getClass().getName();
        Audio602854_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.FILES_RES_ID", R.array.Audio602854_track_files);
        intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio602854_track_titles);
        intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio602854_track_descriptions);
        intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio602854_track_types);
        intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.FILENAME", "Audio602854_playlist.json");
        intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
        startRefreshAction();
    }

    private void refreshPlaylistView() {
        if (recyclerView == null) return;
        if (recyclerView.getAdapter() == null) {
            // The adapter is created once with this activity as both click and context-menu
            // listener; later calls only swap its playlist.
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio602854));
        }
        else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (playlistAdapter != null) playlistAdapter.setPlaylist(playlist);
        }
        // Scrolls back to the row recorded by saveListPosition.
        restoreListPosition();
        if (playlist != null && audioService != null) {
            if (autoPlayTrackIndex >= 0) {
                boolean isPlaying = playlist.isSameAs(audioService.getPlaylist());
                // Same rule as in onServiceConnected: start only if stopped, or paused on another
                // playlist.
                if (audioService.isStopped() || audioService.isPaused() && !isPlaying) {
                    playTrack(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
            }
            else if (autoExpandPending){
                boolean isPlaying = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isPlaying) {
                    playTrack(0);
                }
            }
            else return;
            autoExpandPending = false;
        }
    }

    private String buildListeningText(AudioItem selectedItem) {
        AudioItem item = selectedItem;
        String listeningText = "";
        String title, artist, album, year;
        if (item != null) {
            title = item.title;
            // With a title, metadata is added in brackets. For example, artist "Ann" and album
            // "Live" give "Song (Ann, Live)", and an album alone gives "Song (Live)". The URL
            // follows after a space when the item has one.
            if (title != null && title.length() > 0) {
                artist = item.artist;
                album = item.album;
                year = item.year;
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
                        title = title + album;
                        if (hasYear) title += ", " + year;
                    } else if (hasYear) title = title + year;
                    title += ")";
                }
                if (item.hasUrl()) {
                    if (title.length() > 0) title += " ";
                    title += item.uri;
                }
                listeningText = title;
            } else {
                // Without a title, the URI is used if it is not empty; otherwise the text stays
                // empty.
                title = item.uri;
                if (title != null && title.length() > 0) {
                    listeningText = item.uri;
                }
            }
        }
        // The result is always wrapped in the listening_to string.
        return getString(R.string.listening_to, listeningText);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_TRACK_INFO: {
                LayoutInflater layoutInflater = LayoutInflater.from(this);
                // The inflated view is kept in a field so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll.
                trackInfoView = layoutInflater.inflate(R.layout.audio_track_info, null);

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                return builder.setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // OK and cancel both clear the flag so a recreated activity does
                                // not reopen the dialog.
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
            case DIALOG_LOAD_TRACK_INFO: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling stops the lookup and removes the dialog, so the next
                        // showDialog builds a new one; this happens only while a task is recorded.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;
                            removeDialog(DIALOG_LOAD_TRACK_INFO);
                        }
                    }
                });
                return progressDialog;
            }
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            // The info dialog is filled from the trackInfo fields each time it shows. Each of the
            // five optional sections is hidden when its text is empty.
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));

                View user1Line = trackInfoView.findViewById(R.id.artist_heading);
                View user1LineSeparator = trackInfoView.findViewById(R.id.artist_line);
                TextView user1TextView = (TextView) trackInfoView.findViewById(R.id.artist_text);

                if (trackInfoArtist == null || trackInfoArtist.length() == 0) {
                    if (user1Line != null) user1Line.setVisibility(View.GONE);
                    if (user1LineSeparator != null) user1LineSeparator.setVisibility(View.GONE);
                    if (user1TextView != null) user1TextView.setVisibility(View.GONE);
                }
                else {
                    if (user1Line != null) user1Line.setVisibility(View.VISIBLE);
                    if (user1LineSeparator != null) user1LineSeparator.setVisibility(View.VISIBLE);
                    if (user1TextView != null) {
                        user1TextView.setText(trackInfoArtist);
                        user1TextView.setVisibility(View.VISIBLE);
                    }
                }

                View user2Line = trackInfoView.findViewById(R.id.album_heading);
                View user2LineSeparator = trackInfoView.findViewById(R.id.album_line);
                TextView user2TextView = (TextView) trackInfoView.findViewById(R.id.album_text);

                if (trackInfoAlbum == null || trackInfoAlbum.length() == 0) {
                    if (user2Line != null) user2Line.setVisibility(View.GONE);
                    if (user2LineSeparator != null) user2LineSeparator.setVisibility(View.GONE);
                    if (user2TextView != null) user2TextView.setVisibility(View.GONE);
                }
                else {
                    if (user2Line != null) user2Line.setVisibility(View.VISIBLE);
                    if (user2LineSeparator != null) user2LineSeparator.setVisibility(View.VISIBLE);
                    if (user2TextView != null) {
                        user2TextView.setText(trackInfoAlbum);
                        user2TextView.setVisibility(View.VISIBLE);
                    }
                }
                View user3Line = trackInfoView.findViewById(R.id.year_heading);
                View user3LineSeparator = trackInfoView.findViewById(R.id.year_line);
                TextView user3TextView = (TextView) trackInfoView.findViewById(R.id.year_text);

                if (trackInfoYear == null || trackInfoYear.length() == 0) {
                    if (user3Line != null) user3Line.setVisibility(View.GONE);
                    if (user3LineSeparator != null) user3LineSeparator.setVisibility(View.GONE);
                    if (user3TextView != null) user3TextView.setVisibility(View.GONE);
                }
                else {
                    if (user3Line != null) user3Line.setVisibility(View.VISIBLE);
                    if (user3LineSeparator != null) user3LineSeparator.setVisibility(View.VISIBLE);
                    if (user3TextView != null) {
                        user3TextView.setText(trackInfoYear);
                        user3TextView.setVisibility(View.VISIBLE);
                    }
                }

                View user4Line = trackInfoView.findViewById(R.id.shoutcast_heading);
                View user4LineSeparator = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView user4TextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                if (trackInfoShoutcast == null || trackInfoShoutcast.length() == 0) {
                    if (user4Line != null) user4Line.setVisibility(View.GONE);
                    if (user4LineSeparator != null) user4LineSeparator.setVisibility(View.GONE);
                    if (user4TextView != null) user4TextView.setVisibility(View.GONE);
                }
                else {
                    if (user4Line != null) user4Line.setVisibility(View.VISIBLE);
                    if (user4LineSeparator != null) user4LineSeparator.setVisibility(View.VISIBLE);
                    if (user4TextView != null) {
                        user4TextView.setText(trackInfoShoutcast);
                        user4TextView.setVisibility(View.VISIBLE);
                    }
                }

                View user5Line = trackInfoView.findViewById(R.id.description_heading);
                View user5LineSeparator = trackInfoView.findViewById(R.id.description_line);
                TextView user5TextView = (TextView) trackInfoView.findViewById(R.id.description_text);

                if (trackInfoDescription == null || trackInfoDescription.length() == 0) {
                    if (user5Line != null) user5Line.setVisibility(View.GONE);
                    if (user5LineSeparator != null) user5LineSeparator.setVisibility(View.GONE);
                    if (user5TextView != null) user5TextView.setVisibility(View.GONE);
                }
                else {
                    if (user5Line != null) user5Line.setVisibility(View.VISIBLE);
                    if (user5LineSeparator != null) user5LineSeparator.setVisibility(View.VISIBLE);
                    if (user5TextView != null) {
                        user5TextView.setText(trackInfoDescription);
                        user5TextView.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after layout, when the content height is
                        // known; it is restored only when a description is shown.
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
                }
            }
        }
        else if (id == DIALOG_LOAD_TRACK_INFO) {
            final AudioItem selectedItem = gettingTrackInfoItem;
            if (selectedItem != null) {
                // Live streams run a stream lookup unless the URI equals lastBadHtml, in which
                // case empty info is shown.
                if (selectedItem.type.isLiveStream()) {
                    if (isNewHtml(selectedItem.uri)) {
                        gettingTrackInfoItem = selectedItem;
                        StreamInfoTask.ResultListener listener = new Audio602854_TrackInfoLoadCallback(this, selectedItem);
                        StreamInfoTask streamInfoTask = new StreamInfoTask(listener);
                        trackInfoTask = streamInfoTask;
                        streamInfoTask.execute(new String[]{selectedItem.uri});
                        return;
                    }
                    showTrackInfo(selectedItem, LoadResult.empty());
                    return;
                }
                gettingTrackInfoItem = selectedItem;
                TrackInfoListener listener = new Audio602854_TrackInfoReadyListener(this, selectedItem);
                // Bundled tracks are read through an asset file descriptor; other tracks are
                // fetched from their URI.
                if (selectedItem.isAsset()) {
                    AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
                    trackInfoTask = assetInfoTask;
                    try {
                        String trackURI = selectedItem.uri;
                        if (playlist != null) {
                            String folder = playlist.folder;
                            // A playlist folder is placed before the file name: folder "tracks"
                            // and URI "a.mp3" open "tracks/a.mp3".
                            if (folder != null && !"".equals(folder)) {
                                trackURI = folder + "/" + trackURI;
                            }
                        }
                        // openFd throws IOException for a missing asset, and also for one stored
                        // compressed in the package.
                        AssetFileDescriptor afd = getAssets().openFd(trackURI);
                        assetInfoTask.execute(new AssetFileDescriptor[]{afd});
                    }
                    catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        gettingTrackInfoItem = null;
                        // The lookup state is cleared and the progress dialog removal is posted so
                        // it runs after the current prepare call finishes.
                        if (handler != null) handler.post(new Runnable() {
                            @Override
                            public void run() {
                                Audio602854.this.removeDialog(DIALOG_LOAD_TRACK_INFO);
                            }
                        });
                    }
                    return;
                }
                RemoteInfoTask remoteInfoTask = new RemoteInfoTask(listener);
                trackInfoTask = remoteInfoTask;
                remoteInfoTask.execute(new String[]{selectedItem.uri});
            }
            else {
                // With no item to look up, the progress dialog is removed once this prepare call
                // has returned.
                if (handler != null) handler.post(new Runnable() {
                    @Override
                    public void run() {
                        Audio602854.this.removeDialog(DIALOG_LOAD_TRACK_INFO);
                    }
                });
            }
        }
    }

    private boolean isNewHtml(String path) {
        // True for any non-null URI other than the one stored in lastBadHtml.
        return path != null && !path.equals(lastBadHtml);
    }

    /** Forgets the running track info lookup and the item it was for. */
    void resetTrackInfo() {
        trackInfoTask = null;
        gettingTrackInfoItem = null;
    }

    /** A new info dialog opens scrolled to the top. */
    void populateTrackInfo() {
        trackInfoScrollY = 0;
    }


    /**
     * Clears the lookup state, then on the main thread replaces the progress dialog with the info
     * dialog.
     */
    void showTrackInfo(final AudioItem item, final LoadResult result) {
        trackInfoTask = null;
        gettingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Audio602854.this.removeDialog(DIALOG_LOAD_TRACK_INFO);
                    String description;
                    // The empty result is recognised by reference against LoadResult.empty().
                    if (result != null && result != LoadResult.empty()) {
                        String separatorText = System.getProperty("line.separator");
                        // When the stream reports a song title, the dialog title becomes the item
                        // title, a blank line, then the song title.
                        Audio602854.this.trackInfoTitle = (result.getSongTitle().length() > 0) ? item.title + separatorText + separatorText + result.getSongTitle() : item.title;
                        boolean isOnline = result.online != 0;
                        String statusMessage = getString(!isOnline ? R.string.metadata_status_offline : R.string.metadata_status_online);
                        String currentListenersMessage = getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners);
                        String peakListenersMessage = getString(R.string.metadata_peak_listeners, result.peakListeners);
                        String maxListenersMessage = getString(R.string.metadata_max_listeners, result.maxListeners);
                        String bitratesMessage = getString(R.string.metadata_bitrate, result.bitrate);
                        // The stream details become five lines: online status, current and unique
                        // listeners, peak, max, and bitrate.
                        description = statusMessage + separatorText + currentListenersMessage + separatorText + peakListenersMessage + separatorText +
                                maxListenersMessage + separatorText + bitratesMessage;
                    } else {
                        Audio602854.this.trackInfoTitle = item.title;
                        description = "";
                    }
                    // The stream details go into the shoutcast section. Artist, album and year are
                    // set empty so those sections are hidden, and the description comes from the
                    // item.
                    Audio602854.this.trackInfoShoutcast = description;
                    Audio602854.this.trackInfoArtist = "";
                    Audio602854.this.trackInfoAlbum = "";
                    Audio602854.this.trackInfoYear = "";
                    Audio602854.this.trackInfoDescription = item.description;
                    // Every newly fetched dialog opens scrolled to the top.
                    trackInfoScrollY = 0;
                    Audio602854.this.showingTrackInfo = true;
                    Audio602854.this.showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    // Brings the cache state of the playlist's items in line with the cache files and playback
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set before execute; every read in doInBackground goes through this activity's fields
         * from a background thread.
         */
        Audio602854 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && activity.audioCacheService != null) {
                // storageAvailable decides whether cached files may count as present, and
                // downloadAllowed decides whether queued items are passed on again.
                boolean storageAvailable = CacheSettings.isEnabled();
                boolean downloadAllowed = CacheSettings.isAutoDownloadEnabled();
                final AudioService tmpService = activity.audioService;
                if (tmpService != null) {
                    boolean isPlayingPlaylist = currentPlaylist.isSameAs(tmpService.getPlaylist());
                    // When the service plays another playlist, a placeholder item is used for the
                    // comparison.
                    AudioItem playingItem = isPlayingPlaylist ? tmpService.getCurrentItem() : AudioItem.empty();
                    int count = currentPlaylist.size();
                    changed = false;
                    // The loop checks isCancelled on each pass, so cancelling in onStop ends it
                    // between items.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = currentPlaylist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean isPlayingItem = audioItem.matches(playingItem);
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    // An entry marked downloaded whose file is missing, or whose
                                    // storage is turned off, is marked incomplete.
                                    if (!(storageAvailable && activity.cacheFileExists(cacheItem.fileName))) {
                                        activity.audioCacheService.setComplete(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && activity.cacheFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setComplete(uri, true);
                                    } else {
                                        activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued items are passed to the cache service again only when
                                // auto-download is allowed and the item can be cached.
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                                        activity.audioCacheService.queueDownload(audioItem.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!isPlayingPlaylist || !isPlayingItem)) {
                                    activity.audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The playing track's entry is set to STREAMING, PLAYING or PAUSED to
                            // match the service. A stopped service skips this item without marking
                            // a change.
                            if (isPlayingPlaylist && isPlayingItem) {
                                AudioCacheService service;
                                CacheItem.CacheState newState;
                                if (tmpService.isPlaying()) {
                                    if (tmpService.isStreaming()) {
                                        service = activity.audioCacheService;
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        service = activity.audioCacheService;
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!tmpService.isPaused()) {
                                        continue;
                                    }
                                    service = activity.audioCacheService;
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                service.setState(uri, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a bound audio service, only the file checks above run; the playback
                    // states are left as they are.
                    int count = currentPlaylist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = currentPlaylist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    if (storageAvailable && activity.cacheFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setComplete(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && activity.cacheFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setComplete(uri, true);
                                    } else {
                                        activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            // Reports whether any entry changed; onPostExecute redraws the list only in that case.
            return changed;
        }

        @Override
        protected final void onCancelled() {}

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // After cancel(true) in onStop, AsyncTask calls onCancelled instead of this method, so
            // the isCancelled check is a second guard.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
