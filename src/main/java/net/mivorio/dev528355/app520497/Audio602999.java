/*
 * Drives a playlist screen for audio tracks. It builds or loads a Playlist, shows it in a
 * RecyclerView, and controls a bound AudioService through start intents that carry play, pause,
 * stop, previous and next actions. A second bound AudioCacheService downloads tracks and holds
 * their cache state, and CacheSyncTask reconciles that state with the files on disk and with the
 * player in the background. Expandable playlists are loaded, expanded and saved through
 * Audio602999_PlaylistManager, which returns its results in a static pending playlist and
 * announces them by local broadcasts. Local broadcasts from the audio service drive the seek bar,
 * times, title and play/pause buttons, while the shuffle and repeat choices are kept in shared
 * preferences and pushed to both playlists.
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
 * Shows an audio playlist with player controls. Tracks can be played, cached, shared
 * or set as ringtone, notification sound or alarm sound.
 */
public class Audio602999 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {
    private static boolean enabled = true;
    /**
     * Shared by every instance; shouldShowAds asks it whether ads may be shown on this screen.
     */
    private static MivorioActivity.AdPolicy adPolicy = new MivorioActivity.AdPolicy();

    // Context menu groups
    private static final int RINGTONE = 1;
    /**
     * RINGTONE, NOTIFICATION_SOUND and ALARM_SOUND (1, 2, 3) also serve as permission request
     * codes: requestStoragePermission passes pendingRingtoneType to requestPermissions, and
     * onRequestPermissionsResult switches on these same values.
     */
    private static final int NOTIFICATION_SOUND = 2;
    private static final int ALARM_SOUND = 3;
    private static final int SHARE = 4;
    private static final int TRACK_INFO = 6;
    /**
     * The menu built in onCreateItemContextMenu adds only groups 1 to 4 and 6; groups 11 to 19 are
     * handled in onContextItemSelected whenever a menu item carries them.
     */
    private static final int DOWNLOAD_AND_PLAY_TRACK = 11;
    private static final int DOWNLOAD_TRACK = 12;
    private static final int CANCEL_DOWNLOAD = 13;
    private static final int PLAY_TRACK = 14;
    private static final int PLAY_SELECTED_TRACK = 15;
    private static final int PAUSE_TRACK = 16;
    private static final int STOP_TRACK = 17;
    private static final int RESET_TRACK = 18;
    private static final int DELETE_CACHED_TRACK = 19;

    /**
     * Local broadcast hub for the three receivers that onStart registers and onStop unregisters;
     * each receiver field is null while its receiver is not registered.
     */
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;


    /**
     * Sound type (one of the group constants 1 to 3) and track index of a sound request that is
     * waiting for a permission or settings answer. A value of -1 in both means no request is
     * waiting, and each finishing or refusing path resets them to -1.
     */
    private int pendingRingtoneType = -1;
    private int pendingTrackIndex = -1;

    /**
     * The playlist shown in the list. Once the playback service connects, it may be replaced by
     * the service's own instance when the two match, so both sides then share one object and its
     * current index.
     */
    private Playlist playlist;
    int currentTrackIndex = -1;
    private PendingTask cacheListener;

    private TextView trackTitleView;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Refreshed from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    private android.widget.Toast toast = null;
    /**
     * Overwritten by applyThemeColors, which onCreate calls before the service connection recolors
     * the shuffle and repeat icons.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;

    /**
     * Connections and flags for the two bound services. bindRequested is set as soon as
     * bindService is called, and serviceBound only when the connection reports in. This lets
     * onStart avoid a second bind and lets onStop unbind in either case.
     */
    private ServiceConnection playbackConnection;
    private AudioService audioService;
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private boolean allowRingtone = true;
    private boolean allowNotification = true;
    private boolean allowAlarm = true;
    private boolean allowShare = true;
    private boolean showShareAction = true;  // The share item is shown in the AppBar
    /**
     * The last text put into the title view by setTrackTitle. It is saved and restored across
     * recreation and compared with the no_track string to decide whether the service's now-playing
     * text may overwrite it.
     */
    private String statusText;

    private ServiceConnection cacheConnection;
    private AudioCacheService cacheService;
    /**
     * Set to true in onStart right after bindService, before the connection reports, so onStop
     * also unbinds a connection that has not come up yet.
     */
    private boolean cacheBound;
    private CacheSyncTask cacheSyncTask;

    /**
     * Content view of the track info dialog (id 2); onCreateDialog creates it and onPrepareDialog
     * fills it.
     */
    private View trackInfoView;
    /**
     * Fields describing the track info dialog, kept outside it so that onSaveInstanceState can
     * store them and onCreate can put them back. trackInfoScrollY is the scroll offset of the
     * description to restore.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info lookup is running. It is set when Track info is chosen and cleared by
     * showTrackInfo, a failed asset open or a cancel. It is saved as a Parcelable so the lookup
     * starts again after recreation.
     */
    AudioItem pendingItem;
    TrackInfoTask trackInfoTask;
    /**
     * Stream URI checked by isNewBadHtml: a live stream whose URI equals it gets an empty result
     * instead of a new StreamInfoTask. It is volatile and saved with the instance state.
     */
    volatile String lastBad7Html;
    /**
     * True while the track info dialog is meant to be open. The dialog's OK and cancel handlers
     * clear it, and showTrackInfo sets it.
     */
    boolean showingTrackInfo;
    /**
     * Whether the playlist resources call for expansion by the manager service. It decides between
     * loading through Audio602999_PlaylistManager and building the playlist directly from
     * resources.
     */
    private boolean playlistExpandable;
    private boolean autoPlayFirst;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retaining;

    protected RecyclerView recycler;
    protected LinearLayoutManager layoutManager;

    /**
     * Makes the current time blink while playback is paused. A Paused state starts it, and
     * stopBlink stops it and leaves the time visible.
     */
    private BlinkTimer blinkTimer;
    private boolean blinkOn = false;
    /**
     * Polls the service position once a second while it is playing; it is built in onCreate.
     */
    private Runnable progressRunnable;
    /**
     * Created on the thread that constructs the activity, so posted runnables run on that thread's
     * looper. Dialog work that must wait until the current callback returns is posted here.
     */
    private final Handler handler = new Handler();
    /**
     * needRefreshAction keeps the refresh menu entry. refreshItem is that entry once the menu
     * exists. progressActive records a refresh animation requested while refreshItem was still
     * null, and onCreateOptionsMenu starts it.
     */
    private boolean needRefreshAction;
    private MenuItem refreshItem;
    private boolean progressActive;

    /**
     * Background color of the controls bar, kept from the last applyColors call whose color was
     * not -1.
     */
    private int controlsColor;

    /**
     * Display rotation read in onCreate; it stays -1 when no display is available.
     */
    private int rotation = -1;
    /**
     * Track index from the AutoPlayTrack intent extra, or -1 for none. It is reset to -1 after the
     * first attempt to use it.
     */
    private int autoPlayTrack = -1;

    // Action bar color functions
    @Override
    protected final void applyColors(int color, int secondaryColor) {
        // A color of -1 means no new controls color, so the bar keeps its background. The text and
        // icon colors are applied in either case.
        if (color != -1) {
            this.controlsColor = color;
            LinearLayout controlsLayout = (LinearLayout)findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(this.controlsColor);
            }
        }

        this.applyThemeColors(secondaryColor);
    }

    /**
     * Derives two colors. primaryColor comes from the argument or, when that is -1, from the
     * toolbar theme's text color. secondaryColor is the toolbar theme's secondary text color for
     * that primary, or the primary itself when no theme resolves. Buttons, title and times use the
     * primary. The shuffle and repeat indicators use the secondary, which shows them as off until
     * updateShuffleIcon or updateRepeatIcon recolors them.
     */
    private void applyThemeColors(int secondaryColor) {
        // When the argument is -1 and no toolbar theme resolves, primaryColor keeps its earlier
        // value.
        if (secondaryColor == -1){
            int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                this.primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
            }
        }
        else {
            this.primaryColor = secondaryColor;
        }

        this.secondaryColor = this.primaryColor;
        int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            this.secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, themeId), this.primaryColor);
        }

        // SRC_IN paints every opaque pixel of the icon with the given color, so the drawable's own
        // colors do not show.
        ImageView playImage = (ImageView)findViewById(R.id.play);
        if (playImage != null) {
            playImage.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImage = (ImageView)findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitleLabel = (TextView)findViewById(R.id.track_title);
        if (trackTitleLabel != null) {
            trackTitleLabel.setTextColor(this.primaryColor);
        }
        TextView currentTimeLabel = (TextView)findViewById(R.id.time_current);
        if (currentTimeLabel != null) {
            currentTimeLabel.setTextColor(this.primaryColor);
        }
        ImageView prevImage = (ImageView)findViewById(R.id.prev);
        if (prevImage != null) {
            prevImage.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextImage = (ImageView)findViewById(R.id.next);
        if (nextImage != null) {
            nextImage.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleImage = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleImage != null) {
            shuffleImage.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatImage = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatImage != null) {
            repeatImage.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeLabel = (TextView)findViewById(R.id.time_total);
        if (totalTimeLabel != null) {
            totalTimeLabel.setTextColor(this.primaryColor);
        }
    }

    //****************************************************************************************************
    @Override
    public final String[] getActivityClasses() {
        // Names of activity classes, read from the activity_000_classes array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityType() {
        return "Audio";
    }

    @Override
    protected final String getActivityTitle() {
        return this.getString(R.string.Audio602999_activity_title);
    }

    @Override
    protected final boolean shouldShowAds() {
        return adPolicy.isAllowed(this, "none");
    }

    @Override
    protected final void setContentLayout() {
        this.setContentView(R.layout.audio_main);
    }

    @Override
    public final void refreshAds() {
        // After the base refresh, a banner is loaded again into the in-content ad layout, as
        // onCreate does.
        super.refreshAds();

        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, contentAdLayout);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * The empty body does not call super, so the parent class's handling of this callback is
     * skipped on this screen.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Request code 50 is the write-settings screen opened by requestWriteSettings. The result
        // code is not read; canWriteSettings is asked again instead.
        switch (requestCode) {
            case 50: {
                if (canWriteSettings()) {
                    // If the grant is now present, the stored request goes on to the storage
                    // permission step; otherwise it is dropped.
                    if (this.pendingRingtoneType != -1 && this.pendingTrackIndex != -1) {
                        requestStoragePermission(this.pendingRingtoneType, this.pendingTrackIndex);
                    }
                }
                else {
                    this.pendingRingtoneType = -1;
                    this.pendingTrackIndex = -1;
                }
            }
            break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        // On each tick the blink task flips the current time between visible and invisible. It
        // starts with invisible, because blinkOn begins false.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        blinkTimer = new BlinkTimer(new Runnable() {
            public void run() {
                if (currentTimeView != null) {
                    if (blinkOn){
                        currentTimeView.setVisibility(View.VISIBLE);
                    }
                    else {
                        currentTimeView.setVisibility(View.INVISIBLE);
                    }
                    blinkOn = !blinkOn;
                }
            }
        });

        // The service object is read from the binder's serviceRef. It can come back null, and each
        // later step checks for that.
        playbackConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName className, IBinder service) {
                ServiceBinder binder = (ServiceBinder)service;
                audioService = (AudioService) binder.serviceRef.get();
                serviceBound = true;
                refreshControls();

                // A service already paused on this playlist starts the time blinking at once, as a
                // Paused broadcast would.
                if (audioService != null && isCurrentPlaylistActive()) {
                    if (audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }

                // Hands over the playlist. A service with no playlist or an empty one receives
                // this one. A service whose playlist matches this one keeps its own, and the
                // activity and adapter switch to that instance so its current index and state
                // show. A service on an unrelated playlist is left untouched.
                if (playlist != null && audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist == null || servicePlaylist.size() == 0) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                    }
                    else {
                        if (playlist.matches(servicePlaylist)) {
                            playlist = servicePlaylist;
                            audioService.retryCount = 0;
                            audioService.setAutoPlay(false);
                            PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(servicePlaylist);
                            }
                        }
                    }

                    // Auto-play for AutoPlayTrack runs when the service is stopped, or is paused
                    // on some other playlist, because && binds tighter than ||. For example,
                    // paused on this same playlist gives active true, so nothing plays and the
                    // pause is kept. Either way the request is used up.
                    if (Audio602999.this.autoPlayTrack >= 0) {
                        boolean active = playlist.matches(audioService.getPlaylist());
                        if (audioService.isStopped() || audioService.isPaused() && !active) {
                            Audio602999.this.playTrack(autoPlayTrack);
                        }
                        Audio602999.this.autoPlayTrack = -1;
                        Audio602999.this.autoPlayFirst = false;
                    }
                    else if (Audio602999.this.autoPlayFirst) {
                        Audio602999.this.playTrack(0);
                        Audio602999.this.autoPlayFirst = false;
                    }
                }

                // The icons are recolored from the resolved modes now that the service exists.
                updateShuffleIcon(shuffleMode());
                updateRepeatIcon(repeatMode());
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                serviceBound = false;
            }
        };

        // setSharedCacheFile and mergeAndDelete run before the sync task starts, so the sync reads
        // the cache in the state those two calls leave it.
        cacheConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName className, IBinder service) {
                cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
                cacheBound = true;
                cacheService.setSharedCacheFile("audio_cache.dat");
                cacheService.mergeAndDelete("Audio602999_cache.dat");
                cacheSyncTask = new CacheSyncTask();
                // The task reaches every piece of activity state through this field, so the field
                // must be set before execute.
                cacheSyncTask.activity = Audio602999.this;
                cacheSyncTask.execute();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                cacheBound = false;
                cacheListener = null;
            }
        };

        // Reads the position, moves the seek bar and time label, and re-posts itself after 1000 ms
        // only while the service reports playing, so polling ends by itself on pause or stop. A
        // position of -1 shows 0:00.
        progressRunnable = new Runnable() {
            public void run() {
                if (audioService != null) {
                    if (seekBar != null) {
                        int seekPosition = audioService.getCurrentPosition();
                        if (seekPosition != -1) {
                            seekBar.setProgress(seekPosition);
                            setCurrentTime(TimeFormatter.format(seekPosition));
                        }
                        else {
                            seekBar.setProgress(seekPosition);
                            setCurrentTime("0:00");
                        }
                        if (audioService.isPlaying()) {
                            seekBar.postDelayed(progressRunnable, 1000);
                        }
                    }
                }
            }
        };

        this.setActivityTitle(R.string.Audio602999_activity_title);

        // The controls bar comes from a ViewStub. With setInflatedId(View.NO_ID), the inflated
        // root keeps the id from its own layout instead of getting one from the stub.
        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            musicControls.setInflatedId(View.NO_ID);
            View inflatedView = musicControls.inflate();
            if (inflatedView == null) {
                musicControls.setVisibility(View.GONE);
            }
        }

        // The play and pause buttons are cached in fields because updatePlayButtons toggles them.
        // The other buttons only need their click listener, which routes to onClick.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        recycler = (RecyclerView) findViewById(R.id.recycler);
        // setHasFixedSize tells RecyclerView that adapter changes do not alter its own size, so it
        // can skip a relayout of itself.
        recycler.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recycler.setLayoutManager(layoutManager);

        boolean restoringTrackInfo;
        // A pending lookup counts as restoring track info even when the dialog was not yet shown.
        // In that case the load below passes an age limit of 0 instead of one day.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            restoringTrackInfo = showingTrackInfo;
            lastBad7Html = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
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
            statusText = savedInstanceState.getString("StatusText");
            // A saved title is put back at once, so the bar shows it before the service connects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else {
            restoringTrackInfo = false;
        }

        Intent startIntent = this.getIntent();
        if (startIntent != null) {
            autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
            startIntent.getBooleanExtra("fromNotification", false);
        }

        this.autoPlayFirst = false;
        // While the playlist manager is busy, no new load is started; the activity shows the
        // playlist the manager holds and waits for its broadcast. On a fresh start the
        // refresh-action flag is computed here. After recreation it comes from the saved state.
        if (Audio602999_PlaylistManager.isBusy(this)) {
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio602999_track_types, R.array.Audio602999_track_files);
            }
            playlist = Audio602999_PlaylistManager.getPendingPlaylist();
            if (playlist != null) {
                this.setupAdapter();
            }
            // If the manager is in the middle of an expansion, the spinner is requested now; while
            // there is no menu yet, it starts in onCreateOptionsMenu.
            if (Audio602999_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        else {
            // For an expandable playlist, the manager is asked to load the saved playlist file
            // with an age limit of 86400000 ms (one day), or 0 while track info is shown or being
            // restored. The playlist arrives later through PlaylistManagerReceiver.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio602999_track_types, R.array.Audio602999_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                loadPlaylistWithMaxAge(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            }
            else {
                // When the playlist is not expandable, it is built right here from four parallel
                // resource arrays (files, titles, descriptions, types) with the resolved shuffle
                // and repeat modes.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio602999/playlist_59";
                expander = expander.fromResources(this, R.array.Audio602999_track_files, R.array.Audio602999_track_titles,
                        R.array.Audio602999_track_descriptions, R.array.Audio602999_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = shuffleMode();
                expander.repeatMode = repeatMode();
                expander.name = this.getClass().getName();
                playlist = expander.build();

                this.setupAdapter();
            }
        }

        // The hardware volume keys adjust the music stream while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, contentAdLayout);

        WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // Passing -1 makes applyThemeColors take the primary color from the toolbar theme.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog 2 is the track info view, and dialog 3 is the indeterminate progress shown while
        // a lookup runs. onPrepareDialog fills dialog 2 and starts the lookup for dialog 3.
        Dialog dialog;
        switch (id) {
            case 2: {
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info);
                builder.setView(trackInfoView);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Both ways of leaving clear showingTrackInfo, so a later
                        // onSaveInstanceState no longer records the dialog as open.
                        showingTrackInfo = false;
                    }
                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                });
                dialog = builder.create();
            }
            break;
            case 3: {
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Cancelling the progress dialog cancels the running lookup and forgets its item.
                // removeDialog drops the cached dialog instance, so the next showDialog(3) builds
                // it anew.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progress;
            }
            break;
            default: {
                dialog = super.onCreateDialog(id);
            }
            break;
        }

        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // With showShareAction set, the share entry always sits in the app bar with its icon;
        // otherwise it is removed from the menu.
        if (showShareAction) {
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

        // refreshItem is kept only while the menu has the refresh entry. A refresh animation
        // requested earlier, while refreshItem was null, is started here.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressActive) {
                startRefreshAnimation();
            }
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.createOptionsMenu(inflater, menu);
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int itemIndex) {
        // Builds the long-press menu for one track. Each entry's group id is the action and its
        // item id is the track index, which onContextItemSelected reads back. An invalid index
        // gets no entries at all, and a null item still gets the sound and share entries, but no
        // track info entry.
        if (playlist != null && playlist.isValidIndex(itemIndex)) {
            AudioItem item = playlist.getItem(itemIndex);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(TRACK_INFO, itemIndex, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // isWifiOnly returns true when there is no TelephonyManager or when the phone type is
            // anything other than NONE. The ringtone entry appears only in that case, and
            // setAsSound repeats the same check.
            if (allowRingtone && isWifiOnly()) {
                menu.add(RINGTONE, itemIndex, 0, R.string.audio_context_menu_ringtone);
            }

            if (allowNotification) {
                menu.add(NOTIFICATION_SOUND, itemIndex, 0, R.string.audio_context_menu_notification_sound);
            }

            if (allowAlarm) {
                menu.add(ALARM_SOUND, itemIndex, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (allowShare) {
                menu.add(SHARE, itemIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the track index set in onCreateItemContextMenu; an id of -1 goes to the
        // base class.
        int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }

        Intent intent;

        switch (item.getGroupId()) {
            // Each sound choice first needs write-settings access. If it is granted, the flow goes
            // straight to the storage permission step; if not, a settings request is shown and
            // onActivityResult continues the flow.
            case RINGTONE: {
                if (allowRingtone) {
                    if (canWriteSettings()) {
                        requestStoragePermission(RINGTONE, index);
                    }
                    else {
                        requestWriteSettings(RINGTONE, index);
                    }
                }
            }
            break;
            case NOTIFICATION_SOUND: {
                if (allowNotification) {
                    if (canWriteSettings()) {
                        requestStoragePermission(NOTIFICATION_SOUND, index);
                    }
                    else {
                        requestWriteSettings(NOTIFICATION_SOUND, index);
                    }
                }
            }
            break;
            case ALARM_SOUND: {
                if (allowAlarm) {
                    if (canWriteSettings()) {
                        requestStoragePermission(ALARM_SOUND, index);
                    }
                    else {
                        requestWriteSettings(ALARM_SOUND, index);
                    }
                }
            }
            break;
            // The shared text comes from describeItem. If that is empty, a TrackLabels label for
            // currentTrackIndex is used instead.
            case SHARE: {
                if (allowShare) {
                    intent = null;
                    if (this.playlist != null) {
                        AudioItem selectedItem = this.playlist.getItem(index);
                        if (selectedItem != null) {
                            String listening = "";
                            listening = describeItem(selectedItem);
                            if (listening.length() == 0) {
                                listening = this.getString(R.string.listening_to, TrackLabels.getLabel(this, this.currentTrackIndex));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, listening);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
            }
            break;
            case PLAY_TRACK:
            case PLAY_SELECTED_TRACK: {
                playTrack(index);

                eventName();
                getString(R.string.Audio602999_activity_title);
                Analytics.logEvent("Audio", "Play", "Audio602999");
            }
            break;
            case DOWNLOAD_AND_PLAY_TRACK: {
                // Only cacheable items that are not live streams can be downloaded. The play
                // intent is wrapped in a PendingIntent for the cache service to fire after the
                // download. It carries the track index, playlist id, manager prefix, title, and a
                // second PendingIntent that loads Audio602999_playlist.json through the playlist
                // manager.
                if (playlist != null) {
                    AudioItem selectedItem = this.playlist.getItem(index);
                    if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.type.isLiveStream()) {
                        // Each PendingIntent takes a new request code from RequestCodes.next().
                        // PendingIntents with the same action, component and request code count as
                        // one regardless of their extras, so separate codes keep these apart.
                        final int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String displayName = selectedItem.title;
                        Intent playIntent = new Intent("net.mivorio.dev528355.app520497.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("net.mivorio.dev528355.app520497.extra.TRACK_INDEX", index);
                        playIntent.putExtra("net.mivorio.dev528355.app520497.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("net.mivorio.dev528355.app520497.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("net.mivorio.dev528355.app520497.extra.PLAYLIST_MANAGER_PREFIX", Audio602999_PlaylistManager.getPrefix());
                        if (displayName != null && !displayName.isEmpty()){
                            playIntent.putExtra("net.mivorio.dev528355.app520497.extra.TITLE", displayName);
                        }
                        Intent loadIntent = Audio602999_PlaylistManager.createLoadIntent(this, "Audio602999_playlist.json");
                        playIntent.putExtra("net.mivorio.dev528355.app520497.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent pendingIntent = PendingIntent.getService(this,  requestCode, playIntent, 0);
                        if (pendingIntent != null) {
                            // A bound cache service takes the request directly. Otherwise a
                            // DOWNLOAD intent with AUTOPLAY true and the same PendingIntent starts
                            // the cache service.
                            if (cacheService != null) {
                                cacheService.download(selectedItem.uri, false, true, pendingIntent);
                            }
                            else {
                                Intent downloadIntent = new Intent("net.mivorio.dev528355.app520497.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(),
                                        AudioCacheService.class);
                                downloadIntent.putExtra("net.mivorio.dev528355.app520497.extra.FROM_URI", selectedItem.uri);
                                downloadIntent.putExtra("net.mivorio.dev528355.app520497.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("net.mivorio.dev528355.app520497.extra.AUTOPLAY_INTENT", pendingIntent);
                                this.startService(downloadIntent);
                            }

                            eventName();
                            getString(R.string.Audio602999_activity_title);
                            Analytics.logEvent("Audio", "Play", "Audio602999");
                        }
                        else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
            break;
            // A download without playing is queued on the bound cache service, or sent as a
            // DOWNLOAD intent with AUTOPLAY false.
            case DOWNLOAD_TRACK: {
                if (playlist != null) {
                    AudioItem selectedItem = this.playlist.getItem(index);
                    if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.queueDownload(selectedItem.uri);
                        }
                        else {
                            Intent downloadIntent = new Intent("net.mivorio.dev528355.app520497.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(),
                                    AudioCacheService.class);
                            downloadIntent.putExtra("net.mivorio.dev528355.app520497.extra.FROM_URI", selectedItem.uri);
                            downloadIntent.putExtra("net.mivorio.dev528355.app520497.extra.AUTOPLAY", false);
                            this.startService(downloadIntent);
                        }
                    }
                }
            }
            break;
            // Cancelling needs the bound cache service; when none is bound, this choice does
            // nothing.
            case CANCEL_DOWNLOAD: {
                if (playlist != null && cacheService != null) {
                    AudioItem selectedItem = this.playlist.getItem(index);
                    if (selectedItem != null) {
                        cacheService.cancelDownload(selectedItem.uri);
                    }
                }
            }
            break;
            // Pause and stop act only when the service is on this playlist and the chosen index is
            // its current track; otherwise nothing happens. retryCount and auto-play are reset
            // before the action is sent.
            case PAUSE_TRACK: {
                if (audioService != null && playlist != null) {
                    boolean validIndex = false;
                    Playlist currentPlaylist = audioService.getPlaylist();
                    if (playlist.matches(currentPlaylist)) {
                        if (playlist.isCurrentIndex(index)) {
                            validIndex = true;
                        }
                    }
                    if (validIndex) {
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
            }
            break;
            case STOP_TRACK: {
                if (audioService != null && playlist != null) {
                    boolean validIndex = false;
                    Playlist currentPlaylist = audioService.getPlaylist();
                    if (playlist.matches(currentPlaylist)) {
                        if (playlist.isCurrentIndex(index)) {
                            validIndex = true;
                        }
                    }
                    if (validIndex) {
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
            }
            break;
            // Reset rewinds the current track in the service and clears its saved position in the
            // cache. For any other track only the saved position is cleared, which needs the cache
            // service. The list is redrawn when either of these happened.
            case RESET_TRACK: {
                if (audioService != null && playlist != null) {
                    boolean validIndex = false;
                    boolean stopped = false;
                    Playlist currentPlaylist = audioService.getPlaylist();
                    if (playlist.matches(currentPlaylist)) {
                        if (playlist.isCurrentIndex(index)) {
                            validIndex = true;
                        }
                    }
                    if (validIndex) {
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setPosition(playlist.getUri(index), 0);
                        }
                        stopped = true;
                    }
                    else if (this.cacheService != null) {
                        this.cacheService.setPosition(playlist.getUri(index), 0);
                        stopped = true;
                    }

                    if (stopped) {
                        RecyclerView.Adapter recyclerAdapter = recycler.getAdapter();
                        if (recyclerAdapter != null) {
                            recyclerAdapter.notifyDataSetChanged();
                        }
                    }
                }
            }
            break;
            // Deleting goes through the bound cache service, or through a DELETE intent when it is
            // not bound.
            case DELETE_CACHED_TRACK: {
                if (playlist != null) {
                    AudioItem selectedItem = this.playlist.getItem(index);
                    if (selectedItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteCached(selectedItem.uri);
                        }
                        else {
                            Intent deleteIntent = new Intent("net.mivorio.dev528355.app520497.AudioCache.action.DELETE", null, this.getApplicationContext(),
                                    AudioCacheService.class);
                            deleteIntent.putExtra("net.mivorio.dev528355.app520497.extra.FROM_URI", selectedItem.uri);
                            this.startService(deleteIntent);
                        }
                    }
                }
            }
            break;
            // pendingItem is set before showDialog(3) because onPrepareDialog reads it for the
            // progress dialog to start the lookup.
            case TRACK_INFO: {
                if (playlist != null) {
                    AudioItem selectedItem = this.playlist.getItem(index);
                    if (selectedItem != null) {
                        pendingItem = selectedItem;
                        showDialog(3);
                    }
                }
            }
            break;
            default: {
                return super.onContextItemSelected(item);
            }
        }

        return true;
    }

    @Override
    public void onClick(View view) {
        // Each button sends its action to the bound service as a start intent built from the
        // action name the service reports. While the service is not bound, play, pause and stop do
        // nothing.
        if (view != null) {
            switch (view.getId()) {
                case R.id.play: {
                    if (audioService != null) {
                        // Play makes this playlist the service's playlist and starts its current
                        // index, or index 0 when there is no playlist.
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        intent.putExtra("net.mivorio.dev528355.app520497.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                        intent.putExtra("net.mivorio.dev528355.app520497.extra.PLAYER_TYPE", 0);
                        startService(intent);

                        eventName();
                        getString(R.string.Audio602999_activity_title);
                        Analytics.logEvent("Audio", "Play", "Audio602999");
                    }
                }
                break;
                case R.id.pause: {
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
                case R.id.stop: {
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
                case R.id.prev: {
                    // When the service is on this playlist, previous and next go to the service.
                    // Otherwise only the local selection moves and the list is redrawn, without
                    // playing anything.
                    boolean activePlaylist = isCurrentPlaylistActive();
                    if (activePlaylist) {
                        Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    else if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter recyclerAdapter = recycler.getAdapter();
                        if (recyclerAdapter != null) {
                            recyclerAdapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;
                case R.id.next: {
                    boolean activePlaylist = isCurrentPlaylistActive();
                    if (activePlaylist) {
                        Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    else if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter recyclerAdapter = recycler.getAdapter();
                        if (recyclerAdapter != null) {
                            recyclerAdapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;
                // Shuffle toggles between SEQUENTIAL and SHUFFLE. Repeat steps from OFF to
                // ONE_TRACK to ALL_TRACKS and back to OFF. Each choice is applied, saved and
                // announced in a toast.
                case R.id.indicator_shuffle: {
                    Playlist.ShuffleMode shuffleMode = shuffleMode();
                    if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    }
                    else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                }
                break;
                case R.id.indicator_repeat: {
                    Playlist.RepeatMode repeatMode = repeatMode();
                    switch (repeatMode) {
                        case OFF: {
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        }
                        break;
                        case ONE_TRACK: {
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        }
                        break;
                        case ALL_TRACKS: {
                            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        }
                        break;
                    }
                }
                break;
            }
        }
    }


    @Override
    public void onDestroy() {
        // A running lookup is cancelled and forgotten, the service reference is dropped, and the
        // blink timer is stopped before the base class tears down.
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.pendingItem = null;
        this.audioService = null;
        if (this.blinkTimer != null) {
            this.blinkTimer.stop();
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            // This entry only shows the no_current_track toast.
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
            }
            break;
            case R.id.share: {
                // Share text comes from one of three sources. With a prepared track in the
                // service, it is the now-playing text (unless empty or equal to no_track) and the
                // item's URL, joined by a space. Otherwise it is a description of the playlist's
                // current item. When both give nothing, it is a label for currentTrackIndex.
                String playing = "";
                if (audioService != null && audioService.isPrepared()) {
                    String nowPlayingText = audioService.getNowPlayingText();
                    if (nowPlayingText != null && nowPlayingText.length() > 0 && !nowPlayingText.equals(getString(R.string.no_track))) {
                        playing = getString(R.string.listening_to, nowPlayingText);
                    }
                    AudioItem playingItem = audioService.getCurrentItem();
                    if (playingItem != null && playingItem.hasUrl()) {
                        if (playing.length() > 0) {
                            playing += " ";
                        }
                        playing += playingItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem selectedItem = playlist.getCurrentItem();
                    playing = describeItem(selectedItem);
                }
                if (playing.length() == 0) {
                    playing = this.getString(R.string.listening_to, TrackLabels.getLabel(this, this.currentTrackIndex));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, playing);
                startActivity(intent);
                result = true;
            }
            break;
            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                result = true;
            }
            break;
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
                else {
                    result = false;
                }
            }
            break;
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                else {
                    result = false;
                }
            }
            break;
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                else {
                    result = false;
                }
            }
            break;
            // The shuffle entries return false after applying the mode, so the final line also
            // passes them to super.onOptionsItemSelected.
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                result = false;
            }
            break;
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                result = false;
            }
            break;
            case R.id.refresh: {
                // The scroll position is saved before expanding, because the new playlist reaches
                // setupAdapter, which restores it.
                saveListIndex();
                expandPlaylist();

                eventName();
                getString(R.string.Audio602999_activity_title);
                Analytics.logEvent("Audio", "Refresh", "Audio602999");

                result = true;
            }
            break;
            default: {
                result = false;
            }
            break;
        }

        return result || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saves the list position, the playlist's player state and its current index in the
        // activity's private preferences.
        this.saveListIndex();
        this.retaining = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Runs on every showDialog. For dialog 2 it copies the stored track info into the view;
        // for dialog 3 it starts the lookup for pendingItem.
        switch (id) {
            case 2: {
                // Each section (artist, album, year, shoutcast, description) shows its heading,
                // divider and text only when its value is non-empty, and hides all three
                // otherwise.
                if (this.showingTrackInfo && this.trackInfoView != null) {
                    TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        // An empty or missing title shows track_has_no_title instead.
                        titleText.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                    if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(this.trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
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

                    View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                    if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(this.trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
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

                    View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                    if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(this.trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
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

                    View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                    if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(this.trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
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

                    View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                    if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(this.trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);

                            // The scroll is posted so it runs after the new text is laid out,
                            // since ScrollView.scrollTo limits the offset to the current content
                            // height.
                            final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    public void run() {
                                        scrollView.scrollTo(0, Audio602999.this.trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else {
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
                }
            }
            break;
            case 3: {
                if (this.pendingItem != null) {
                    final AudioItem trackInfoItem = this.pendingItem;
                    TrackInfoTask.Listener taskHandler;
                    // For a live stream, a URI that differs from lastBad7Html is queried with
                    // StreamInfoTask, and the result is shown through showTrackInfo. The same URI
                    // gets an empty result at once.
                    if (trackInfoItem.type.isLiveStream()) {
                        if (isNewBadHtml(trackInfoItem.uri)) {
                            this.pendingItem = trackInfoItem;
                            taskHandler = new TrackInfoTask.Listener() {
                                @Override
                                public void onTrackInfoLoaded(LoadResult result) {
                                    Audio602999.this.showTrackInfo(trackInfoItem, result);
                                }
                            };
                            StreamInfoTask streamInfoTask = new StreamInfoTask(taskHandler);
                            // trackInfoTask holds the running task so that cancelling the progress
                            // dialog, or onDestroy, can cancel it.
                            this.trackInfoTask = streamInfoTask;
                            streamInfoTask.execute(new String[]{trackInfoItem.uri});
                        }
                        else {
                            showTrackInfo(trackInfoItem, LoadResult.empty());
                        }
                    }
                    else {
                        // Other items are split by source. Assets are opened from the app's assets
                        // through a file descriptor, with the playlist folder in front when one is
                        // set: for example, folder music and uri a.mp3 give music/a.mp3. Anything
                        // else goes to RemoteInfoTask with its URI.
                        this.pendingItem = trackInfoItem;
                        TrackInfoListener infoListener = new Audio602999_TrackInfoLoadedListener(this, trackInfoItem);

                        if (trackInfoItem.isAsset()) {
                            AssetInfoTask assetInfoTask = new AssetInfoTask(infoListener);
                            this.trackInfoTask = assetInfoTask;
                            String trackInfoPath = null;
                            try {
                                trackInfoPath = trackInfoItem.uri;
                                String folderPath = playlist != null ? playlist.folder : null;
                                if (folderPath != null && !"".equals(folderPath)) {
                                    trackInfoPath = String.format("%s/%s", folderPath, trackInfoPath);
                                }
                                // openFd throws IOException when the asset is missing or stored
                                // compressed. The catch then shows an empty result, so the
                                // progress dialog does not stay up.
                                AssetFileDescriptor afd = getAssets().openFd(trackInfoPath);
                                assetInfoTask.execute(new AssetFileDescriptor[]{afd});
                            }
                            catch (IOException ioe) {
                                ioe.printStackTrace();
                                this.trackInfoTask = null;
                                this.pendingItem = null;
                                if (this.handler != null) {
                                    // Posted so the empty result is shown after onPrepareDialog
                                    // returns.
                                    this.handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            Audio602999.this.showTrackInfo(trackInfoItem, LoadResult.empty());
                                        }
                                    });
                                }
                            }
                        }
                        else {
                            RemoteInfoTask remoteInfoTask = new RemoteInfoTask(infoListener);
                            this.trackInfoTask = remoteInfoTask;
                            remoteInfoTask.execute(new String[]{trackInfoItem.uri});
                        }
                    }
                }
                else {
                    // With no pending item there is nothing to look up, so the progress dialog is
                    // removed on a later pass of the handler's looper.
                    if (this.handler != null) {
                        this.handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                            }
                        });
                    }
                }
            }
            break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entries matching the current shuffle and repeat modes; OFF keeps the
        // default repeat_mode_off entry.
        MenuItem shuffleModeMenu = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeMenu != null) {
            SubMenu shuffleModeSubMenu = shuffleModeMenu.getSubMenu();
            if (shuffleModeSubMenu != null) {
                MenuItem selectedModeItem = shuffleModeSubMenu.findItem(this.shuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (selectedModeItem != null) {
                    selectedModeItem.setChecked(true);
                }
            }
        }

        MenuItem repeatModeMenu = menu.findItem(R.id.repeat_mode);
        if (repeatModeMenu != null) {
            SubMenu repeatModesSubMenu = repeatModeMenu.getSubMenu();
            if (repeatModesSubMenu != null) {
                int repeatModeOptionId = R.id.repeat_mode_off;
                Playlist.RepeatMode repeatMode = this.repeatMode();
                switch (repeatMode) {
                    case OFF: {
                        // Do nothing
                    }
                    break;
                    case ALL_TRACKS: {
                        repeatModeOptionId = R.id.repeat_mode_all;
                    }
                    break;
                    case ONE_TRACK: {
                        repeatModeOptionId = R.id.repeat_mode_single;
                    }
                }
                MenuItem selectedModeItem = repeatModesSubMenu.findItem(repeatModeOptionId);
                if (selectedModeItem != null) {
                    selectedModeItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request code is the sound group constant stored by requestStoragePermission. On a
        // grant it maps to the RingtoneManager type, and setAsSound runs for the stored index.
        // Whether granted or not, the pending request is cleared afterwards.
        switch (requestCode) {
            case RINGTONE: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
            }
            break;
            case NOTIFICATION_SOUND: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
            }
            break;
            case ALARM_SOUND: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
            }
            break;
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
            break;
        }

        this.pendingRingtoneType = -1;
        this.pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are refreshed. An EXPANDED status expands again, and a SAVED
        // status reloads the file with the one-day age limit. Other statuses leave the playlist as
        // it is.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio602999_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylistWithMaxAge(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        // The pending item and the track info fields are saved so that onCreate can show the
        // dialog or restart the lookup after recreation. The scroll offset is read from the live
        // view only while the dialog is showing.
        if (this.pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingItem);
        }
        outState.putString("LastBad7Html", this.lastBad7Html);

        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", this.progressActive);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // The playback service is bound with a START intent. bindRequested prevents a second bind
        // while the first is still connecting.
        if (!this.serviceBound && !this.bindRequested) {
            this.bindRequested = true;
            Intent intent = new Intent("net.mivorio.dev528355.app520497.audio.action.START", null, this, AudioService.class);
            intent.putExtra("net.mivorio.dev528355.app520497.extra.PLAYER_TYPE", 0);
            this.bindService(intent, this.playbackConnection, Context.BIND_AUTO_CREATE);
        }
        if (!this.cacheBound) {
            this.bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
            this.cacheBound = true;
        }

        // Each of the three local receivers is registered only when its field is null, so a
        // repeated onStart does not register it twice; onStop unregisters them and clears the
        // fields.
        if (this.audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev528355.app520497.broadcast.STATE_CHANGED");
            filter.addAction("net.mivorio.dev528355.app520497.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("net.mivorio.dev528355.app520497.broadcast.POSITION_CHANGED");
            filter.addAction("net.mivorio.dev528355.app520497.broadcast.TRACK_CHANGED");
            filter.addAction("net.mivorio.dev528355.app520497.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                broadcastManager.registerReceiver(this.audioServiceReceiver, filter);
            }
        }

        if (this.ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev528355.app520497.SetRingtoneService.RINGTONE_SET");
            filter.addAction("net.mivorio.dev528355.app520497.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                broadcastManager.registerReceiver(this.ringtoneReceiver, filter);
            }
        }

        if (this.playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev528355.app520497.Audio602999.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("net.mivorio.dev528355.app520497.Audio602999.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("net.mivorio.dev528355.app520497.Audio602999.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("net.mivorio.dev528355.app520497.Audio602999.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("net.mivorio.dev528355.app520497.Audio602999.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(this.playlistManagerReceiver, filter);
            }
        }

        // The controls are refreshed now and again when the service connects, since audioService
        // can still be null here.
        this.refreshControls();
    }

    @Override
    public void onStop() {
        super.onStop();

        // An expandable playlist that the manager has not saved yet is handed over for saving
        // before the screen stops.
        if (this.playlistExpandable) {
            if (!Audio602999_PlaylistManager.isSaved(this)) {
                savePlaylist();
            }
        }

        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }

        if (this.cacheBound) {
            this.unbindService(this.cacheConnection);
            this.cacheBound = false;
        }

        // Unbinding also covers a bind still in progress, which bindRequested tracks.
        if (this.bindRequested || this.serviceBound) {
            this.unbindService(this.playbackConnection);
            this.serviceBound = false;
            this.bindRequested = false;
        }

        if (this.audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if (this.ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }

        if (this.playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }

        // The cached title view and seek bar are dropped, so setTrackTitle and refreshControls
        // look them up again. refreshControls takes a null title view as a cue to show the
        // service's now-playing text.
        this.trackTitleView = null;
        this.seekBar = null;

        this.stopRefreshAnimation();
    }

    /**
     * Starts the refresh spinner by expanding the refresh item's action view. While the menu does
     * not exist yet, progressActive records the request for onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        if (this.refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            this.progressActive = false;
        } else {
            this.progressActive = true;
        }
    }

    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        this.progressActive = false;
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the four resource arrays and save it
     * to Audio602999_playlist.json. An empty playlist with this screen's id, name and modes is set
     * as the pending playlist before the service starts. The result returns as a PLAYLIST_EXPANDED
     * broadcast.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("net.mivorio.dev528355.app520497.Audio602999.PlaylistManager.action.EXPAND", null,
                this.getApplicationContext(), Audio602999_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio602999/playlist_59";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = shuffleMode();
        expander.repeatMode = repeatMode();
        expander.name = this.getClass().getName();
        Audio602999_PlaylistManager.setPendingPlaylist(expander.build());

        intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.FILES_RES_ID", R.array.Audio602999_track_files);
        intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio602999_track_titles);
        intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio602999_track_descriptions);
        intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio602999_track_types);
        intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.FILENAME", "Audio602999_playlist.json");
        intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        this.startRefreshAnimation();
    }

    /**
     * Hands a freshly loaded playlist to the service while keeping the track that is playing. If
     * the service has no playlist, the new one is simply set. If the service's playlist matches
     * neither the old one nor the new one, nothing changes. Otherwise the service's current item
     * is located in the new playlist, first by item and then by URI, and the player state is
     * copied over.
     */
    private void syncServicePlaylist(Playlist argPlaylist) {
        if (this.audioService != null && argPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (servicePlaylist.matches(this.playlist) || servicePlaylist.matches(argPlaylist)) {
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's own index is trusted only if it points at the item the service
                    // reports as current. For example, if the index is 3 but the service reports
                    // another item, that item is searched for in argPlaylist; found at 5, it makes
                    // 5 the current index.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem item = this.audioService.getCurrentItem();
                        if (item != null) {
                            index = argPlaylist.indexOf(item);
                            if (index == -1) {
                                index = argPlaylist.indexOfUri(item.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }

                    // An index that was not found (-1) or is out of range leaves argPlaylist's
                    // current index unchanged.
                    if (argPlaylist.isValidIndex(index)) {
                        argPlaylist.setCurrentIndex(index);
                    }
                }
                else {
                    return;
                }
                argPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(argPlaylist);
            audioService.retryCount = 0;
        }
    }

    //***********************Ringtone functions*****************************************
    /**
     * Hands the given track to the SetRingtoneService as ringtone, notification sound or alarm sound.
     */
    private void setAsSound(final int trackIndex, final int ringtoneType) {
        // Checks run in order: external storage mounted, a playlist present, a valid index, not a
        // live stream, and for ringtones the same telephony check as the context menu. Each
        // failure shows a toast and stops.
        if (isStorageMounted()) {
            Playlist playlist = this.playlist;
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }
                if (item != null) {

                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, soundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }

                    if (! isWifiOnly() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    // SetRingtoneService receives the item, the playlist folder and the
                    // RingtoneManager type. Its answer comes back as a local broadcast to
                    // SetRingtoneReceiver.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("net.mivorio.dev528355.app520497.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("net.mivorio.dev528355.app520497.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("net.mivorio.dev528355.app520497.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    this.startService(intent);

                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, soundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a RingtoneManager type to its display name for toasts. Any other value throws
     * IllegalArgumentException; setAsSound, the shown caller, only receives the three types.
     */
    private String soundTypeName(int soundType) {
        int textId;
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE: {
                textId = R.string.ringtone;
            }
            break;
            case RingtoneManager.TYPE_NOTIFICATION: {
                textId = R.string.notification_sound;
            }
            break;
            case RingtoneManager.TYPE_ALARM: {
                textId = R.string.alarm_sound;
            }
            break;
            default: {
                throw new IllegalArgumentException("Invalid type: " + soundType);
            }
        }

        return this.getString(textId);
    }

    /**
     * Second step of a sound request. soundType is a group constant (1 to 3), stored with the
     * index in the pending fields. Without the storage permission, a rationale dialog or the
     * system request follows, and onRequestPermissionsResult finishes the job. With the
     * permission, setAsSound runs at once and the pending fields are cleared.
     */
    private void requestStoragePermission(int soundType, int trackIndex) {
        this.pendingRingtoneType = soundType;
        this.pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // showConfirmDialog uses this one listener for both OK and Cancel, so
                        // which tells them apart; anything other than the positive button drops
                        // the request.
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                ActivityCompat.requestPermissions(Audio602999.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRingtoneType);
                            }
                            break;
                            default: {
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                            }
                            break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                    }
                };

                showConfirmDialog(getString(R.string.file_save_permission_request), listener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, this.pendingRingtoneType);
            }
        } else {
            switch (soundType) {
                case RINGTONE: {
                    setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
                case NOTIFICATION_SOUND: {
                    setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
                case ALARM_SOUND: {
                    setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            this.pendingRingtoneType = -1;
            this.pendingTrackIndex = -1;
        }
    }

    /**
     * Whether this app may modify the system settings, which is needed to set sounds.
     */
    private boolean canWriteSettings() {
        // Below Build.VERSION_CODES.M the method returns true without asking; from M onward
        // Settings.System.canWrite decides.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * Asks the user to open the system screen where this package can be given write-settings
     * access. The result arrives in onActivityResult under request code 50. Declining or
     * cancelling clears the pending request.
     */
    private void requestWriteSettings(int type, int trackIndex) {
        this.pendingRingtoneType = type;
        this.pendingTrackIndex = trackIndex;
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:net.mivorio.dev528355.app520497"));
                        startActivityForResult(intent, 50);
                    }
                    break;
                    default: {
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                    }
                    break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        };
        showConfirmDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
    }

    private boolean isWifiOnly() {
        // True when no TelephonyManager is available, or when the phone type is anything other
        // than PHONE_TYPE_NONE.
        TelephonyManager telMan = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        return telMan == null || telMan.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isStorageMounted() {
        // setAsSound checks this first and shows a toast when external storage is not mounted.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    //********************Toast Functions**********************************************
    private void showToast(String message) {
        // Null or empty messages are ignored. One Toast is created once and reused with new text,
        // so quick successive messages replace one another.
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = android.widget.Toast.makeText(Audio602999.this, "", android.widget.Toast.LENGTH_SHORT);
            }
            if (toast != null) {

                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Brings the seek bar, times, title and play/pause buttons in line with the service.
     * Everything is enabled only while the service is bound and on this playlist. Otherwise the
     * bar is reset to 0:00, no_track is shown, blinking stops and the list is redrawn.
     */
    private void refreshControls() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            boolean activeService = audioService != null;
            boolean activePlaylist = isCurrentPlaylistActive();
            if (activeService && activePlaylist) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    String titleText;
                    seekBar.setMax(audioService.getDuration());
                    // The service's text replaces the title only when the title view was reset,
                    // nothing was shown yet, or the no_track placeholder is up. This keeps an
                    // error or status message in place.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int mediaPosition = audioService.getCurrentPosition();
                    if (mediaPosition != -1) {
                        seekBar.setProgress(mediaPosition);
                        titleText = TimeFormatter.format(mediaPosition);
                    } else {
                        seekBar.setProgress(0);
                        titleText = "0:00";
                    }
                    setCurrentTime(titleText);
                    int mediaDuration = audioService.getDuration();
                    if (mediaDuration != -1) {
                        titleText = TimeFormatter.format(mediaDuration);
                    } else {
                        titleText = "0:00";
                    }
                    setTotalTime(titleText);
                    // Starts the once-a-second polling; progressRunnable keeps itself going while
                    // playback continues.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    // A bound service without a prepared track only rewinds the bar; the max,
                    // times and title stay as they were.
                    seekBar.setProgress(0);
                }
                // The listener is installed again on each refresh. Only user drags seek, and only
                // while this playlist is the service's playlist; the time label follows the thumb
                // in either case.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isCurrentPlaylistActive()) {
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

                updatePlayButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlink();

                RecyclerView.Adapter recyclerAdapter = recycler.getAdapter();
                if (recyclerAdapter != null) {
                    recyclerAdapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * The view is found on first use and cached in the field; a missing view is skipped.
     */
    private void setCurrentTime(String displayText) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(displayText);
        }
    }

    private void setTotalTime(String displayText) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) this.findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(displayText);
        }
    }

    /**
     * Stores the text in statusText before showing it, so the text survives recreation and feeds
     * the checks in refreshControls and the receivers even when the view is missing.
     */
    private void setTrackTitle(String trackTitle){
        this.statusText = trackTitle;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView)this.findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(trackTitle);
        }
    }

    /**
     * Acts only when the time view exists, and leaves it visible, so a stop during the invisible
     * half of a blink does not hide it.
     */
    private void stopBlink() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Resolution order: the saved preference, then the playlist's mode, then the service's mode,
     * then SEQUENTIAL. The later fallbacks apply only when preferences() returns null.
     */
    private Playlist.ShuffleMode shuffleMode() {
        Playlist.ShuffleMode mode = this.savedShuffleMode();
        if (mode == null) {
            if (this.playlist != null) {
                mode = this.playlist.shuffleMode;
            }
            else if (this.audioService != null) {
                mode = this.audioService.getShuffleMode();
            }
            else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    private Playlist.ShuffleMode savedShuffleMode() {
        SharedPreferences prefs = this.preferences();
        // A missing key reads as SEQUENTIAL; a stored string that names no ShuffleMode makes
        // valueOf throw IllegalArgumentException.
        return prefs != null
                ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
    }

    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleImage = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleImage != null) {
            // SHUFFLE tints the current drawable with primaryColor. SEQUENTIAL and any other mode
            // reset the shuffle drawable and tint it with secondaryColor.
            switch (shuffleMode) {
                case SHUFFLE: {
                    shuffleImage.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
                }
                break;
                case SEQUENTIAL: {
                    shuffleImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleImage.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                }
                break;
                default: {
                    shuffleImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleImage.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                }
            }
        }
    }

    /**
     * Applies the mode to the local playlist, shuffling it when SHUFFLE is chosen, and then to the
     * service's playlist. The service's list is reshuffled only when there is no local playlist or
     * hasSameOrder reports that the two orders differ. The mode is saved synchronously with commit
     * and announced when toast text is given.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toast) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (this.playlist == null || ! servicePlaylist.hasSameOrder(this.playlist))) {
                servicePlaylist.shuffle();
            }
        }

        this.updateShuffleIcon(shuffleMode);

        SharedPreferences prefs = this.preferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // The enum name is stored and later read back with valueOf, so renaming a
                // ShuffleMode constant makes the saved value unreadable.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (toast != null && toast.length() > 0) {
            this.showToast(toast);
        }
    }

    /**
     * Same resolution order as shuffleMode: preference, playlist, service, then OFF.
     */
    private Playlist.RepeatMode repeatMode()  {
        Playlist.RepeatMode mode = this.savedRepeatMode();
        if (mode == null) {
            if (this.playlist != null) {
                mode = this.playlist.repeatMode;
            }
            else if (this.audioService != null) {
                mode = this.audioService.getRepeatMode();
            }
            else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    private Playlist.RepeatMode savedRepeatMode() {
        SharedPreferences prefs = this.preferences();
        // A missing key reads as OFF; an unknown stored name makes valueOf throw
        // IllegalArgumentException.
        return prefs != null
                ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
    }

    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatImage = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatImage != null) {
            switch (repeatMode) {
                // The second setColorFilter, with primaryColor and SRC_IN, is the filter that
                // stays, as in the ONE_TRACK case. OFF and unknown modes use secondaryColor.
                case ALL_TRACKS: {
                    repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatImage.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatImage.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
                }
                break;
                case ONE_TRACK: {
                    repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatImage.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
                }
                break;
                case OFF: {
                    repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatImage.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                }
                break;
                default: {
                    repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatImage.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                }
                break;
            }
        }
    }

    /**
     * Sets the mode on the service and on the local playlist, updates the icon and commits the
     * mode to preferences. The toast shows only for non-empty text, so the menu entries pass null.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toast)  {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        this.updateRepeatIcon(repeatMode);

        SharedPreferences prefs = this.preferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (toast != null && toast.length() > 0) {
            this.showToast(toast);
        }
    }

    /**
     * Pause shows only while playing and on this playlist; in every other case play shows. Exactly
     * one of the two buttons is visible once both are found.
     */
    private void updatePlayButtons(boolean isPlaying){
        boolean showPlay;
        if (isPlaying && isCurrentPlaylistActive()) {
            showPlay = false;
        }
        else {
            showPlay = true;
        }

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPlay){
                playButton.setVisibility(View.VISIBLE);
            }
            else{
                playButton.setVisibility(View.GONE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPlay){
                pauseButton.setVisibility(View.GONE);
            }
            else{
                pauseButton.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * True only when the service is bound, a playlist is loaded, and that playlist matches the
     * service's playlist. Control paths use this to choose between driving the service and acting
     * locally.
     */
    private boolean isCurrentPlaylistActive() {
        boolean active = false;

        if (audioService != null && this.playlist != null) {
            active = this.playlist.matches(audioService.getPlaylist());
        }

        return active;
    }

    /**
     * Makes index current in the local playlist. Then, if the adapter has an item there and the
     * service is bound, it hands this playlist to the service and sends a play intent for that
     * index. The title view is reset so that refreshControls shows the new now-playing text. If
     * the connection has not reported yet, the play intent is also used to bind; otherwise the
     * controls refresh at once.
     */
    private void playTrack(int index) {
        AudioItem item = null;

        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) this.recycler.getAdapter();
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(index);
        }
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("net.mivorio.dev528355.app520497.extra.TRACK_INDEX", index);
            this.startService(intent);
            this.trackTitleView = null;
            if (!this.serviceBound) {
                bindRequested = true;
                this.bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                this.refreshControls();
            }
        }
    }

    /**
     * Returns audio_event, the lowercased type joined with the suffix.
     */
    private static String eventName() {
        String eventName = "Audio".toLowerCase() + "_event";

        return eventName;
    }

    /**
     * Both buttons share clickListener, which must check which button was pressed; back or a touch
     * outside goes to cancelListener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    // Track State functions
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            // Broadcasts are ignored unless this playlist is the service's playlist, so playback
            // of another playlist does not move these controls. STATE_CHANGED sets the buttons,
            // seek bar, title and blinking for the new state and then redraws the list for its
            // per-track state.
            String intentAction = intent.getAction();
            boolean activePlaylist = isCurrentPlaylistActive();
            if (!activePlaylist) {
                return;
            }
            if ("net.mivorio.dev528355.app520497.broadcast.STATE_CHANGED".equals(intentAction)) {
                String state = intent.getStringExtra("net.mivorio.dev528355.app520497.extra.STATE");
                intent.getIntExtra("net.mivorio.dev528355.app520497.extra.PLAYER_TYPE", 0);
                // valueOf throws when the state extra is missing or names no PlaybackState.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Stopped: {
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayButtons(false);
                        stopBlink();
                        // Stopped clears a title other than no_track; a null status is left as it
                        // is.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))){
                            setTrackTitle("");
                        }
                    }
                    break;
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        // While preparing, the pause button already shows, since
                        // updatePlayButtons(true) hides play for an active playlist.
                        updatePlayButtons(true);
                        stopBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                    }
                    break;
                    case Playing: {
                        // refreshControls reads the duration and position and restarts polling for
                        // the new track.
                        refreshControls();
                        updatePlayButtons(true);
                        stopBlink();
                    }
                    break;
                    // Paused shows the play button and starts blinking the current time.
                    case Paused:{
                        updatePlayButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                    break;
                }

                RecyclerView.Adapter recyclerAdapter = recycler.getAdapter();
                if (recyclerAdapter != null) {
                    recyclerAdapter.notifyDataSetChanged();
                }
            }
            else if ("net.mivorio.dev528355.app520497.broadcast.POSITION_CHANGED".equals(intentAction)) {
                // Position updates are dropped while the seek bar field is null, as it is after
                // onStop.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("net.mivorio.dev528355.app520497.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
            }
            else if ("net.mivorio.dev528355.app520497.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(intentAction)) {
                // An empty text becomes no_track. While the service is stopped, a non-empty text
                // is blanked when some title other than no_track is already shown, matching what
                // the Stopped case leaves.
                String nowPlayingText = intent.getStringExtra("net.mivorio.dev528355.app520497.extra.NOW_PLAYING_TEXT");
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }
                setTrackTitle(nowPlayingText);
            }
            else if ("net.mivorio.dev528355.app520497.broadcast.ERROR".equals(intentAction)) {
                String errorMessage = intent.getStringExtra("net.mivorio.dev528355.app520497.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }

    // set ringtone functions
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            // Compares against the two actions it is registered for in onStart, and takes no
            // action for either.
            String intentAction = intent.getAction();
            if ("net.mivorio.dev528355.app520497.SetRingtoneService.RINGTONE_SET".equals(intentAction)) {
            }
            else if ("net.mivorio.dev528355.app520497.SetRingtoneService.ERROR".equals(intentAction)) {
            }
        }
    }

    // Playlist functions
    private void setupAdapter() {
        // Creates the adapter on the first call and afterwards swaps its playlist, then restores
        // the scroll position. If the service is bound, it handles a pending AutoPlayTrack or
        // autoPlayFirst with the same stopped-or-paused-elsewhere rule as the service connection.
        // For example, AutoPlayTrack 2 with the service stopped plays track 2 and clears the
        // request.
        if (recycler == null) {
            return;
        }
        if (recycler.getAdapter() == null) {
            recycler.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio602999));
        }
        else {
            PlaylistAdapter recyclerAdapter = (PlaylistAdapter)recycler.getAdapter();
            if (recyclerAdapter != null) {
                recyclerAdapter.setPlaylist(playlist);
            }
        }

        restoreListIndex();

        if (this.playlist == null || audioService == null) {
            return;
        }

        if (this.autoPlayTrack >= 0) {
            boolean active = this.playlist.matches(audioService.getPlaylist());
            if (audioService.isStopped() || audioService.isPaused() && !active) {
                playTrack(this.autoPlayTrack);
            }
            this.autoPlayTrack = -1;
        }
        else if (! this.autoPlayFirst) {
            return;
        }
        else {
            boolean active = this.playlist.matches(audioService.getPlaylist());
            if (audioService.isStopped() || audioService.isPaused() && !active) {
                this.playTrack(0);
            }
        }

        this.autoPlayFirst = false;
    }

    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        eventName();
        getString(R.string.Audio602999_activity_title);
        Analytics.logEvent("Audio", "Play", "Audio602999");
    }

    /**
     * getPreferences opens the activity's own private file, separate from the named file in
     * preferences() that holds the modes. With no saved value the list scrolls to position 0.
     */
    private void restoreListIndex() {
        SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible, together with the
     * playlist's player state and current index. Nothing is saved before the layout manager
     * exists.
     */
    private void saveListIndex() {
        int position = 0;
        if (this.layoutManager != null) {
            position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == RecyclerView.NO_POSITION) {
                position = 0;
            }

            SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);

                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playerState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Named preferences file holding PLAYLIST_MODE and REPEAT_MODE.
     */
    private SharedPreferences preferences() {
        return getSharedPreferences("net.mivorio.dev528355.app520497.AudioActivity", Context.MODE_PRIVATE);
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            // Applies results from Audio602999_PlaylistManager. LOADED and EXPANDED both take the
            // static pending playlist, keep the resolved modes, sync the service and rebuild the
            // list. LOADED also saves and refreshes the controls, while EXPANDED stops the refresh
            // spinner. NOT_LOADED falls back to expanding, and an ERROR_EXPANDING status stops the
            // spinner.
            String intentAction = intent.getAction();
            if ("net.mivorio.dev528355.app520497.Audio602999.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(intentAction)) {
                // Decided before this.playlist is replaced: the service gets the new playlist only
                // if it had none or was on the old one.
                boolean updateServicePlaylist = audioService != null && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().matches(Audio602999.this.playlist));
                Playlist.RepeatMode repeatMode = repeatMode();
                Playlist.ShuffleMode shuffleMode = shuffleMode();
                Playlist playlist = Audio602999_PlaylistManager.getPendingPlaylist();
                if (playlist != null) {
                    Audio602999.this.playlist = playlist;
                    Audio602999.this.playlist.repeatMode = repeatMode;
                    Audio602999.this.playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(Audio602999.this.playlist);
                    setupAdapter();
                    updateShuffleIcon(shuffleMode());
                    updateRepeatIcon(repeatMode());
                    savePlaylist();
                    if (updateServicePlaylist) {
                        audioService.setPlaylist(Audio602999.this.playlist);
                        audioService.retryCount = 0;
                    }
                    refreshControls();
                    if (audioService != null && isCurrentPlaylistActive()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                        }
                    }
                }
            }
            else if ("net.mivorio.dev528355.app520497.Audio602999.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(intentAction)) {
                // A playlist file that could not be loaded leads to a full expansion, which also
                // starts the spinner.
                expandPlaylist();
            } else if ("net.mivorio.dev528355.app520497.Audio602999.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(intentAction)) {
                boolean updateServicePlaylist = audioService != null && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().matches(Audio602999.this.playlist));
                Playlist.RepeatMode repeatMode = repeatMode();
                Playlist.ShuffleMode shuffleMode = shuffleMode();
                Playlist playlist = Audio602999_PlaylistManager.getPendingPlaylist();
                if (playlist != null) {
                    Audio602999.this.playlist = playlist;
                    Audio602999.this.playlist.repeatMode = repeatMode;
                    Audio602999.this.playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(Audio602999.this.playlist);
                    setupAdapter();
                    updateShuffleIcon(shuffleMode());
                    updateRepeatIcon(repeatMode());
                    if (updateServicePlaylist) {
                        audioService.setPlaylist(Audio602999.this.playlist);
                        audioService.retryCount = 0;
                    }
                }
                // The spinner stops whether or not a playlist was pending.
                stopRefreshAnimation();
            } else if ("net.mivorio.dev528355.app520497.Audio602999.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(intentAction)) {
            } else if ("net.mivorio.dev528355.app520497.Audio602999.PlaylistManager.broadcast.ERROR".equals(intentAction)) {
                String status = intent.getStringExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws for a status name PlaylistStatus does not define; statuses
                    // other than ERROR_EXPANDING are ignored.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        // The following statuses represent errors.
                        case ERROR_EXPANDING: {
                            stopRefreshAnimation();
                        }
                        break;
                    }
                }
            }
        }
    }

    /**
     * The playlist goes through the manager's static pending slot, which must be set before the
     * SAVE intent starts the service.
     */
    private void savePlaylist() {
        Intent intent = new Intent("net.mivorio.dev528355.app520497.Audio602999.PlaylistManager.action.SAVE", null, this,
                Audio602999_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.FILENAME", "Audio602999_playlist.json");
        Audio602999_PlaylistManager.setPendingPlaylist(this.playlist);
        startService(intent);
    }

    /**
     * maxAge is in milliseconds, and the manager decides what an older file or a limit of 0 leads
     * to. The outcome comes back through PlaylistManagerReceiver.
     */
    private void loadPlaylistWithMaxAge(long maxAge) {
        Intent intent = new Intent("net.mivorio.dev528355.app520497.Audio602999.PlaylistManager.action.LOAD", null, this,
                Audio602999_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.FILENAME", "Audio602999_playlist.json");
        intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    //Badhtml functions
    private boolean isNewBadHtml(String htmlUri) {
        // True for a non-null URI that differs from lastBad7Html; the check itself does not change
        // lastBad7Html.
        return htmlUri != null && !htmlUri.equals(lastBad7Html);
    }

    /** Forgets the finished track info lookup and the item it was for. */
    void clearTrackInfoTask() {
        trackInfoTask = null;
        pendingItem = null;
    }

    /** A new info dialog opens scrolled to the top. */
    void resetTrackInfoScroll() {
        trackInfoScrollY = 0;
    }

    /** Drops the built track info dialog so that showDialog builds it for the new item. */
    void discardTrackInfoDialog() {
        removeDialog(2);
    }

    /**
     * Clears the lookup state right away and posts the UI part to the handler. The posted code
     * removes the progress dialog, fills the fields, resets the scroll to the top and shows dialog
     * 2, where onPrepareDialog copies the fields into the view.
     */
    void showTrackInfo(AudioItem item, LoadResult result) {
        this.trackInfoTask = null;
        pendingItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    setTrackInfo(item, result);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * With no result (null or the shared empty one), only the title is set and the shoutcast
     * section is blank, so onPrepareDialog hides it. With a result, the song title follows after a
     * blank line, and five lines of status, listeners, peak, maximum and bitrate fill the
     * shoutcast section. Artist, album and year are always cleared.
     */
    private void setTrackInfo(AudioItem item, LoadResult result) {
        String trackLink = "";
        if (result == null || result == LoadResult.empty()) {
            this.trackInfoTitle = item.title;
        }
        else {
            String message = "";
            String lineEnd = System.getProperty("line.separator");
            this.trackInfoTitle = item.title;
            if (result.getSongTitle().length() > 0) {
                this.trackInfoTitle += lineEnd + lineEnd + result.getSongTitle();
            }
            message += getString(result.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineEnd;
            message += getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + lineEnd;
            message += getString(R.string.metadata_peak_listeners, result.peakListeners) + lineEnd;
            message += getString(R.string.metadata_max_listeners, result.maxListeners) + lineEnd;
            message += getString(R.string.metadata_bitrate, result.bitrate);
            trackLink = message;
        }
        this.trackInfoShoutcast = trackLink;

        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = item.description;
    }

    // Audio description functions
    private String describeItem(final AudioItem selectedItem) {
        // Builds the share text: the title with optional details in brackets and then the URL, or
        // only the URI when the item has no title. For example, title T, album A, no artist, year
        // Y and URL u give T (A, Y) u, wrapped in the listening_to string. A null item wraps an
        // empty summary.
        String summary = "";
        if (selectedItem != null) {
            String title = selectedItem.title;
            if (title != null && title.length() > 0) {
                String album = selectedItem.album;
                String artist = selectedItem.artist;
                String year = selectedItem.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    summary = title + " (";
                    if (hasAlbum) {
                        summary += album;
                        if (hasArtist) {
                            summary += ", " + artist;
                        }
                        if (hasYear) {
                            summary += ", " + year;
                        }
                    }
                    else if (hasArtist) {
                        summary += artist;
                        if (hasYear) {
                            summary += ", " + year;
                        }
                    }
                    else if (hasYear) {
                        summary += year;
                    }
                    summary += ")";
                }
                else {
                    summary = title;
                }
                if (selectedItem.hasUrl()) {
                    if (summary.length() > 0) {
                        summary += " ";
                    }
                    summary += selectedItem.uri;
                }
            }
            else {
                String streamUrl = selectedItem.uri;
                if (streamUrl != null && streamUrl.length() > 0) {
                    summary = selectedItem.uri;
                }
            }
        }

        return getString(R.string.listening_to, summary);
    }

    /**
     * True only when the cache service is bound, filename is non-empty, and a file exists at the
     * cache path the service gives for it.
     */
    private boolean canDownload(String filename) {
        boolean result = false;
        if (this.cacheService != null) {
            if (filename != null && filename.length() > 0) {
                String cachedFileName = this.cacheService.getCachePath(filename);
                File file = new File(cachedFileName);
                result = file.exists();
            }
        }

        return result;
    }

    // Caching functions
    final class CacheSyncTask extends AsyncTask {
        /**
         * Background pass that makes the cache service's per-track states agree with the files on
         * disk and with what the player is doing. It returns whether any state changed, so
         * onPostExecute can redraw the list. This activity field must be set before execute.
         */
        Audio602999 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = this.activity.playlist;
            AudioService player = this.activity.audioService;
            boolean dataSetChanged = false;
            if (currentPlaylist != null && this.activity.cacheService != null) {
                // With caching disabled, every cached file counts as missing, so entries marked as
                // downloaded are unmarked.
                boolean cacheDownloadEnabled = CacheSettings.isEnabled();
                boolean autoDownloadEnabled = CacheSettings.isAutoDownloadEnabled();
                if (player != null) {
                    boolean activePlaylist = currentPlaylist.matches(player.getPlaylist());
                    // When activePlaylist is false, the state update below never runs, since it
                    // needs both activePlaylist and isActiveSong.
                    AudioItem activeSongItem = activePlaylist ? player.getCurrentItem() : AudioItem.empty();
                    int trackCount = currentPlaylist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); ++i) {
                        AudioItem item = currentPlaylist.getItem(i);
                        if (item != null) {
                            String key = item.uri;
                            boolean isActiveSong = item.matches(activeSongItem);
                            if (this.activity.cacheService.contains(key)) {
                                CacheItem cacheItem = this.activity.cacheService.getItem(key);
                                // A downloaded entry whose file is gone becomes not cached. An
                                // entry in the DOWNLOADED state becomes cached when its file is
                                // present and NONE when it is not.
                                if (cacheItem.downloaded) {
                                    boolean isCached = false;
                                    if (cacheDownloadEnabled && this.activity.canDownload(cacheItem.fileName)) {
                                        isCached = true;
                                    }
                                    if (!isCached){
                                        this.activity.cacheService.setCached(key, false);
                                        dataSetChanged = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean isAvailable = false;
                                    if (cacheDownloadEnabled && this.activity.canDownload(cacheItem.fileName)) {
                                        isAvailable = true;
                                    }
                                    if (isAvailable){
                                        this.activity.cacheService.setCached(key, true);
                                    }
                                    else {
                                        this.activity.cacheService.setState(key, CacheItem.CacheState.NONE);
                                    }
                                    dataSetChanged = true;
                                }
                                CacheItem.CacheState cacheItemState = cacheItem.state;
                                // Queued entries are queued again when auto-download is on, but
                                // only for cacheable items that are not live streams. PLAYING or
                                // STREAMING marks on any track other than the active one are
                                // changed to STOPPED.
                                if (autoDownloadEnabled && cacheItemState == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()){
                                        this.activity.cacheService.queueDownload(item.uri);
                                    }
                                }
                                else if (cacheItemState == CacheItem.CacheState.PLAYING || cacheItemState == CacheItem.CacheState.STREAMING){
                                    if (! activePlaylist || ! isActiveSong){
                                        this.activity.cacheService.setState(key, CacheItem.CacheState.STOPPED);
                                        dataSetChanged = true;
                                    }
                                }
                            }
                            // The active track's state follows the player: STREAMING or PLAYING
                            // while playing, PAUSED while paused. In any other player state the
                            // loop moves on without counting a change.
                            if (activePlaylist && isActiveSong) {
                                if (player.isPlaying()) {
                                    if (player.isStreaming()) {
                                        this.activity.cacheService.setState(key, CacheItem.CacheState.STREAMING);
                                    }
                                    else {
                                        this.activity.cacheService.setState(key, CacheItem.CacheState.PLAYING);
                                    }
                                }
                                else if (player.isPaused()){
                                    this.activity.cacheService.setState(key, CacheItem.CacheState.PAUSED);
                                }
                                else {
                                    continue;
                                }
                                dataSetChanged = true;
                            }
                        }
                    }
                }
                else {
                    // With no player bound, only the file checks run. An entry already cached with
                    // its file present, or in any other state, counts as no change.
                    int trackCount = currentPlaylist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); ++i) {
                        AudioItem item = currentPlaylist.getItem(i);
                        if (item != null) {
                            String key = item.uri;
                            if (this.activity.cacheService.contains(key)) {
                                CacheItem cacheItem = this.activity.cacheService.getItem(key);
                                if (cacheItem.downloaded) {
                                    boolean isCached = false;
                                    if (cacheDownloadEnabled && this.activity.canDownload(cacheItem.fileName)) {
                                        isCached = true;
                                    }
                                    if (!isCached){
                                        this.activity.cacheService.setCached(key, false);
                                    }
                                    else {
                                        continue;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean isAvailable = false;
                                    if (cacheDownloadEnabled && this.activity.canDownload(cacheItem.fileName)) {
                                        isAvailable = true;
                                    }
                                    if (isAvailable){
                                        this.activity.cacheService.setCached(key, true);
                                    }
                                    else {
                                        this.activity.cacheService.setState(key, CacheItem.CacheState.NONE);
                                    }

                                }
                                else {
                                    continue;
                                }
                                dataSetChanged = true;
                            }
                        }
                    }
                }
            }
            else if (this.activity.playlist != null) {
                AudioCacheService cacheService = this.activity.cacheService;
            }

            return dataSetChanged;
        }

        @Override
        protected final void onPostExecute(Object result) {
            // Redraws the list only when the task finished without being cancelled and changed
            // something.
            boolean dataChanged = (Boolean) result;
            if (!isCancelled() && dataChanged) {
                if (this.activity.recycler != null) {
                    RecyclerView.Adapter recyclerAdapter = this.activity.recycler.getAdapter();
                    if (recyclerAdapter != null) {
                        recyclerAdapter.notifyDataSetChanged();
                    }
                }
            }
        }

    }
}
