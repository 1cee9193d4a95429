/*
 * Shows a track list and player controls, and drives a bound AudioService by sending it play,
 * pause, stop, previous and next intents while mirroring its state in the seek bar, time labels,
 * title and play/pause buttons. The playlist is built straight from resource arrays, or, when
 * Playlist.isExpandable says so, loaded, expanded and saved through Audio602881_PlaylistManager,
 * whose local broadcasts PlaylistManagerReceiver turns back into UI updates. onStart binds the
 * player and cache services and registers three receivers; onStop saves the playlist, cancels the
 * cache sync and undoes those bindings and registrations. A per-track context menu sets ringtone,
 * notification or alarm sounds after write-settings and storage permission checks, shares text,
 * opens track info dialogs and manages cache downloads. Shuffle and repeat modes are persisted in
 * shared preferences, and getShuffleMode and getRepeatMode read those stored values first.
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

/**
 * One instance serves as the button click listener, the playlist adapter's context menu listener
 * and its item click listener; refreshPlaylistView passes this activity to the adapter in all
 * three roles.
 */
public class Audio602881 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ContextMenuListener,
        PlaylistAdapter.ItemClickListener {

    private static boolean firstRun = true;
    /**
     * Static, so every instance of this activity shares one policy; shouldShowAds asks it with the
     * key "none".
     */
    private static MivorioActivity.AdPolicy adPolicy = new MivorioActivity.AdPolicy();

    /**
     * Set by applyColors only when it receives a status bar color other than -1, and used there as
     * the controls' background.
     */
    private int backgroundColor;
    /**
     * Inflated in onCreateDialog for the track info dialog; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll offset, so both skip their work while it is null.
     */
    private View trackInfoView;
    private static final int TRACK_INFO_DIALOG_ID = 2;
    private static final int WAIT_DIALOG_ID = 3;
    /**
     * Last text given to setTrackTitle. It is saved and restored with the instance state, and
     * several paths compare it with the no_track string to decide whether the title may be
     * overwritten or blanked.
     */
    private String statusText;

    /**
     * Stays -1 in the shown code and is read only as this.trackIndex for TrackLabels.getLabel in
     * the share fallbacks; the explicit this. is needed because onClick, onContextItemSelected and
     * syncServicePlaylist declare locals of the same name.
     */
    int trackIndex = -1;

    /**
     * Set from the binder in onServiceConnected and cleared only in onDestroy, so it can outlive a
     * disconnect; nearly every caller checks it for null first.
     */
    private AudioService audioService;
    /**
     * Set to true in onStart right after bindService, before any connection arrives, so onStop
     * unbinds even when onServiceConnected never ran.
     */
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    /**
     * Started once the cache service connects and cancelled in onStop; the task reads this
     * activity's playlist and services from its worker thread.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Context action (1, 2 or 3) and track index waiting for a permission grant; -1 in both means
     * nothing is pending, and every path that ends the permission flow resets them.
     */
    private int pendingType = -1;
    private int pendingTrack = -1;

    /**
     * Each receiver field is non-null exactly while it is registered: onStart registers only when
     * null and onStop unregisters and nulls it.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;

    /**
     * Contents of the track info dialog; they are written to and read back from the saved instance
     * state so the dialog survives a configuration change.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Item whose information is being fetched: context action 6 sets it before opening the wait
     * dialog, onPrepareDialog starts the fetch for it, and showTrackInfo or cancelling the wait
     * dialog clears it.
     */
    AudioItem pendingItem;
    boolean showingTrackInfo;
    TrackInfoTask infoTask;
    /**
     * Compared with a stream URI in hasNewHtml; only a value restored from the saved state is
     * assigned to it in the shown code.
     */
    volatile String lastBadHtml;

    /**
     * True when the playlist goes through Audio602881_PlaylistManager; it decides whether
     * onRestart reloads or re-expands and whether onStop saves.
     */
    private boolean playlistExpandable;
    /**
     * Requests playing track 0 once the service and playlist are both ready; onCreate sets it
     * false, and the connection callback and refreshPlaylistView clear it after use.
     */
    private boolean autoPlayPending;
    private boolean retainingInstance;
    /**
     * Either the playlist built in onCreate, the one from Audio602881_PlaylistManager, or the
     * service's own instance when onServiceConnected finds that it matches.
     */
    private Playlist playlist;
    private PendingTask pendingLoad;

    /**
     * Non-null only after onCreateOptionsMenu kept the refresh item, and startRefreshing and
     * stopRefreshing expand or collapse its action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a refresh spinner requested before the options menu existed, so
     * onCreateOptionsMenu can start it later; it is also saved with the instance state.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides in onCreateOptionsMenu whether the refresh item is kept or removed; it is true only
     * for expandable playlists.
     */
    private boolean needRefreshAction;

    /**
     * View references are looked up lazily and cached; onStop nulls trackTitleView and seekBar so
     * they are fetched again next time.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    private TextView totalTimeView;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * One Toast reused by showToast, so a new message replaces the text of the visible one instead
     * of queueing another toast.
     */
    private Toast toast = null;

    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Primary marks active controls and accent inactive indicators; applyThemeColors recomputes
     * both from the toolbar theme or from a given color.
     */
    private int primaryColor = 0xdfffffff;
    private int accentColor = 0xdfffffff;
    /**
     * serviceBinding is set before bindService and serviceBound when the connection arrives, so
     * onStart does not bind a second time in between; onStop clears both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * All start true; they gate both the context menu entries and the matching branches of
     * onContextItemSelected, and showShareMenu decides whether the share item stays in the options
     * menu.
     */
    private boolean showRingtoneOption = true;
    private boolean showNotificationOption = true;
    private boolean showAlarmOption = true;
    private boolean showShareOption = true;
    private boolean showShareMenu = true;

    /**
     * Toggled by the blink runnable each time it runs, alternating the current time label between
     * visible and invisible.
     */
    private boolean blinkOn = false;
    /**
     * Created with the constructing thread's looper, the main thread for an activity, so runnables
     * posted to it can touch views.
     */
    private final Handler handler = new Handler();

    private int initialRotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 when absent; whichever of
     * the connection callback or refreshPlaylistView sees both service and playlist first consumes
     * it and resets it to -1.
     */
    private int autoPlayTrack = -1;

    @Override
    public void refreshAds() {
        super.refreshAds();
        LinearLayout content = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, content);
    }

    @Override
    public String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityType() {
        return "Audio";
    }

    @Override
    protected String getActivityTitle() {
        return getString(R.string.Audio602881_activity_title);
    }

    @Override
    protected boolean shouldShowAds() {
        // Delegates to the shared static policy with the "none" key.
        return adPolicy.isAllowed(this, "none");
    }

    @Override
    protected void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Audio602881_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
            serviceBound = true;
            updatePlayerUi();

            // After reconnecting to a service paused on this playlist, the time label starts
            // blinking again, as it does when a Paused state broadcast arrives.
            if (audioService != null && isPlayingCurrentPlaylist()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null)
                    blinkTimer.start();
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // The service has no usable playlist, so it takes this one; retries are reset and
                // auto-resume is disabled before any playback is started.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                } else if (playlist.matches(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                    RecyclerView recyclers = recyclerView;
                    PlaylistAdapter adapter = (PlaylistAdapter)recyclers.getAdapter();
                    if (adapter != null)
                        adapter.setPlaylist(servicePlaylist);
                }

                // An explicit AutoPlayTrack index from the launching intent takes priority over
                // autoPlayPending, which means track 0. Both are cleared so autoplay happens once.
                // With no playlist yet, refreshPlaylistView handles it later. As there, the track
                // starts only when the player is stopped, or paused on another playlist.
                if (autoPlayTrack >= 0) {
                    if (audioService.isStopped()
                            || (audioService.isPaused() && !playlist.matches(audioService.getPlaylist())))
                        playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // Indicators are redrawn with the modes now in effect once the service is known.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        // Points the cache service at audio_cache.dat, calls mergeAndDelete with this activity's
        // older cache file name, and then starts a CacheSyncTask that reconciles cache states with
        // the playlist.
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio602881_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio602881.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            pendingLoad = null;
        }
    };

    // Toggles the current time display while playback is paused
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkOn ?  View.VISIBLE :  View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);
        setActivityTitle(R.string.Audio602881_activity_title);

        // Inflates the player controls into the stub; with View.NO_ID the inflated root keeps the
        // id from its layout file, and the stub is hidden if nothing was inflated.
        ViewStub controls = (ViewStub) findViewById(R.id.music_controls);
        if (controls != null) {
            controls.setLayoutResource(R.layout.music_controls);
            controls.setInflatedId(View.NO_ID);
            View inflated = controls.inflate();
            if (inflated == null)
                controls.setVisibility(View.GONE);
        }

        // Buttons are fetched only when not already cached, and every listener is attached only to
        // views the layout actually has.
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

        // Not null-checked; playTrack, the receivers and the click handlers call
        // recyclerView.getAdapter() directly, so the layout must contain this view.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // True when a track info dialog was visible or a fetch was in flight; it forces a playlist
        // load with no age limit further down.
        boolean restoringTrackInfo = false;

        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            // The key, including its spelling, must match the one written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null)
                restoringTrackInfo = true;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // Puts the last title back into the view; setTrackTitle also stores it back into
            // statusText.
            if (statusText != null)
                setTrackTitle(statusText);

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Extras are read only on a fresh start, so a recreated activity does not replay its
        // autoplay request.
        Intent startIntent = getIntent();
        if (startIntent != null && savedInstanceState == null) {
            autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
            startIntent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // While the manager is busy its playlist is reused instead of starting another load; the
        // expandable flag is recomputed only on a fresh start because otherwise it came back from
        // the bundle.
        if (Audio602881_PlaylistManager.isBusy(this)) {
            if (savedInstanceState == null)
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio602881_track_types, R.array.Audio602881_track_files);
            playlist = Audio602881_PlaylistManager.getPlaylist();
            if (playlist != null)
                refreshPlaylistView();
            // If the manager is still expanding, the refresh spinner is started or deferred until
            // the menu exists.
            if (Audio602881_PlaylistManager.isExpanding(this))
                startRefreshing();
        } else {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio602881_track_types, R.array.Audio602881_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // A saved playlist is accepted if at most 86400000 ms (24 hours) old, but any age
                // is rejected with 0 when a track info dialog is showing or being fetched.
                long maxAge = 86400000L;
                if (showingTrackInfo || restoringTrackInfo)
                    maxAge = 0;
                loadPlaylist(maxAge);
            } else {
                // A fixed playlist is built directly from the resource arrays with the same id,
                // expand mode and current modes as expandPlaylist uses, and shown at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio602881/playlist_28";
                expander = expander.fromResources(this, R.array.Audio602881_track_files,
                        R.array.Audio602881_track_titles,
                        R.array.Audio602881_track_descriptions,
                        R.array.Audio602881_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.name = getClass().getName();
                playlist = expander.build();
                refreshPlaylistView();
            }
        }

        // Hardware volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, adLayout);

        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null)
            initialRotation = display.getRotation();

        // -1 asks applyThemeColors to derive the primary color from the toolbar theme.
        applyThemeColors(-1);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (pendingItem != null)
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);

        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle instanceState) {
        super.onRestoreInstanceState(instanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        // Stores the first fully visible row so restoreScrollPosition can return to it when the
        // list is shown again.
        super.onPause();

        saveListPosition();
        retainingInstance = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent playIntent = new Intent(
                    "net.mivorio.dev528355.app520497.audio.action.START", null,
                    Audio602881.this, AudioService.class);
            playIntent.putExtra("net.mivorio.dev528355.app520497.extra.PLAYER_TYPE", 0);
            bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
            cacheServiceBound = true;
        }

        if (audioServiceReceiver == null) {
            // Player service broadcasts for state, now-playing text, position, track change and
            // errors; going through LocalBroadcastManager keeps them inside this process.
            IntentFilter intentFilter = new IntentFilter("net.mivorio.dev528355.app520497.broadcast.STATE_CHANGED");
            intentFilter.addAction("net.mivorio.dev528355.app520497.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("net.mivorio.dev528355.app520497.broadcast.POSITION_CHANGED");
            intentFilter.addAction("net.mivorio.dev528355.app520497.broadcast.TRACK_CHANGED");
            intentFilter.addAction("net.mivorio.dev528355.app520497.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            // Results from SetRingtoneService.
            IntentFilter intentFilter = new IntentFilter("net.mivorio.dev528355.app520497.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("net.mivorio.dev528355.app520497.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            // Load, not-loaded, saved, expanded and error notices from
            // Audio602881_PlaylistManager, handled by PlaylistManagerReceiver.
            IntentFilter intentFilter = new IntentFilter("net.mivorio.dev528355.app520497.Audio602881.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("net.mivorio.dev528355.app520497.Audio602881.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("net.mivorio.dev528355.app520497.Audio602881.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("net.mivorio.dev528355.app520497.Audio602881.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("net.mivorio.dev528355.app520497.Audio602881.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // Runs before any connection callback, so with no audioService the controls show the idle
        // state.
        updatePlayerUi();
    }

    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio602881_PlaylistManager.isSaving(this))
            savePlaylist();

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }

        if (serviceBinding || serviceBound) {
            unbindService(playerConnection);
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

        // Forgetting these views makes setTrackTitle and updatePlayerUi look them up again, and a
        // null seekBar ends the progressUpdater loop.
        trackTitleView = null;
        seekBar = null;

        stopRefreshing();
    }

    @Override
    public void onDestroy() {
        // The info task is cancelled and pendingItem dropped so no result arrives for a destroyed
        // activity; the blink timer is stopped for the same reason.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;

        audioService = null;
        if (blinkTimer != null)
            blinkTimer.stop();

        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    Intent playIntent = new Intent(
                            audioService.getPlayAction(), null,
                            Audio602881.this, audioService.getClass());
                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    playIntent.putExtra("net.mivorio.dev528355.app520497.extra.TRACK_INDEX", trackIndex);
                    playIntent.putExtra("net.mivorio.dev528355.app520497.extra.PLAYER_TYPE", 0);
                    startService(playIntent);

                    String pref = getEventName();
                    String label = getString(R.string.Audio602881_activity_title);
                    Analytics.logEvent("Audio", "Play", "Audio602881");
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(
                            audioService.getPauseAction(), null,
                            Audio602881.this, audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(
                            audioService.getStopAction(), null,
                            Audio602881.this, audioService.getClass());
                    startService(stopIntent);
                }
            } else if (id == R.id.prev) {
                // When the service plays this playlist it moves to the previous track itself;
                // otherwise only the local playlist's current index moves and the list is redrawn,
                // with nothing playing.
                if (isPlayingCurrentPlaylist()) {
                    Intent prevIntent = new Intent(
                            audioService.getPrevAction(), null,
                            Audio602881.this, audioService.getClass());
                    startService(prevIntent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView recyclers = recyclerView;
                    RecyclerView.Adapter adapter = recyclers.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                // Same split as previous: the service advances when it plays this playlist;
                // otherwise the local playlist advances with reason MANUAL.
                if (isPlayingCurrentPlaylist()) {
                    Intent nextIntent = new Intent(
                            audioService.getNextAction(), null,
                            Audio602881.this, audioService.getClass());
                    startService(nextIntent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView recyclers = recyclerView;
                    RecyclerView.Adapter adapter = recyclers.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles between the two modes; any mode other than SEQUENTIAL switches to
                // SEQUENTIAL.
                Playlist.ShuffleMode mode = getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, showing a toast for each
                // step.
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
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
    }

    @Override
    public void onItemClick(int index) {
        if (index < 0)
            return;

        playTrack(index);

        String pref = getEventName();
        String label = getString(R.string.Audio602881_activity_title);
        Analytics.logEvent("Audio", "Play", "Audio602881");
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int groupId) {
        if (playlist != null) {
            if (playlist.isValidIndex(groupId)) {
                AudioItem item = playlist.getItem(groupId);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    menu.add(6, groupId, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                if (showRingtoneOption && hasTelephony())
                    menu.add(1, groupId, 0, R.string.audio_context_menu_ringtone);
                if (showNotificationOption)
                    menu.add(2, groupId, 0, R.string.audio_context_menu_notification_sound);
                if (showAlarmOption)
                    menu.add(3, groupId, 0, R.string.audio_context_menu_alarm_sound);
                if (showShareOption)
                    menu.add(4, groupId, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int trackIndex = item.getItemId();
        if (trackIndex != -1) {
            switch (item.getGroupId()) {
                case 1:
                    // Setting a sound runs in two steps: write-settings access first, then storage
                    // permission; both paths end in checkStoragePermission with the same type and
                    // track.
                    if (showRingtoneOption) {
                        if (canWriteSettings()) {
                            checkStoragePermission(1, trackIndex);
                        } else {
                            checkWriteSettingsPermission(1, trackIndex);
                        }
                    }
                    break;
                case 2:
                    if (showNotificationOption) {
                        if (canWriteSettings()) {
                            checkStoragePermission(2, trackIndex);
                        } else {
                            checkWriteSettingsPermission(2, trackIndex);
                        }
                    }
                    break;
                case 3:
                    if (showAlarmOption) {
                        if (canWriteSettings()) {
                            checkStoragePermission(3, trackIndex);
                        } else {
                            checkWriteSettingsPermission(3, trackIndex);
                        }
                    }
                    break;
                case 4:
                    // Shares the formatted track text as plain text, or shows a toast when the
                    // item or playlist is missing; no chooser is started without an intent.
                    if (showShareOption) {
                        Intent sendIntent = null;
                        if (playlist != null) {
                            AudioItem track = playlist.getItem(trackIndex);
                            if (track != null) {
                                String text = formatTrackText(track);
                                if (text.length() == 0) {
                                    String trackName = TrackLabels.getLabel(this, this.trackIndex);
                                    text = getString(R.string.listening_to, trackName);
                                }
                                sendIntent = new Intent(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                            } else {
                                int message = R.string.error_could_not_get_selected_item;
                                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (sendIntent != null)
                            startActivity(sendIntent);
                    }
                    break;
                case 6:
                    // The wait dialog is opened after pendingItem is set, because onPrepareDialog
                    // reads it to pick and start the info task.
                    if (playlist != null) {
                        AudioItem showItem = playlist.getItem(trackIndex);
                        if (showItem != null) {
                            pendingItem = showItem;
                            showDialog(WAIT_DIALOG_ID);
                        }
                    }
                    break;
                case 11:
                    // Download-then-play for cacheable, non-live tracks: a PLAY intent for
                    // AudioService carries the track index, playlist id, manager prefix and title,
                    // plus a PendingIntent for loading the playlist file, and is itself wrapped in
                    // a PendingIntent given to the download. Each PendingIntent gets its own
                    // request code from RequestCodes.next(), so the two stay distinct.
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(trackIndex);
                        if (track != null && track.isCacheable() && !track.type.isLiveStream()) {
                            int requestCode = RequestCodes.next();
                            PendingIntent pendingPlayIntent = null;
                            Playlist pl = playlist;
                            String trackTitle = track.title;

                            Intent playIntent = new Intent(
                                    "net.mivorio.dev528355.app520497.audio.action.PLAY", null,
                                    Audio602881.this, AudioService.class);
                            playIntent.putExtra("net.mivorio.dev528355.app520497.extra.TRACK_INDEX", trackIndex);
                            playIntent.putExtra("net.mivorio.dev528355.app520497.extra.PLAYER_TYPE", 0);
                            if (pl != null)
                                playIntent.putExtra("net.mivorio.dev528355.app520497.extra.PLAYLIST_ID", pl.id);
                            playIntent.putExtra("net.mivorio.dev528355.app520497.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio602881_PlaylistManager.getPrefix());
                            if (trackTitle != null && !trackTitle.isEmpty())
                                playIntent.putExtra("net.mivorio.dev528355.app520497.extra.TITLE", trackTitle);

                            Intent loadPlaylist = Audio602881_PlaylistManager.createLoadIntent(
                                    this, "Audio602881_playlist.json");
                            PendingIntent loadPendingIntent = PendingIntent.getService(
                                    this,
                                    RequestCodes.next(),
                                    loadPlaylist,
                                    0);
                            playIntent.putExtra("net.mivorio.dev528355.app520497.extra.PLAYLIST_LOAD_INTENT",
                                    loadPendingIntent);
                            pendingPlayIntent = PendingIntent.getService(this, requestCode,
                                    playIntent, 0);

                            // With the cache service bound the download is requested directly;
                            // otherwise a DOWNLOAD intent with AUTOPLAY true and the play
                            // PendingIntent starts the service.
                            if (pendingPlayIntent != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(track.uri, false, true,
                                            pendingPlayIntent);
                                } else {
                                    Intent intent = new Intent("net.mivorio.dev528355.app520497.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(),
                                            AudioCacheService.class);
                                    intent.putExtra("net.mivorio.dev528355.app520497.extra.FROM_URI",
                                            track.uri);
                                    intent.putExtra("net.mivorio.dev528355.app520497.extra.AUTOPLAY", true);
                                    intent.putExtra("net.mivorio.dev528355.app520497.extra.AUTOPLAY_INTENT",
                                            pendingPlayIntent);
                                    startService(intent);
                                }

                                String pref = getEventName();
                                String label = getString(R.string.Audio602881_activity_title);
                                Analytics.logEvent("Audio", "Play", "Audio602881");
                            } else {
                                int message = R.string.error_unable_to_start_audio_service;
                                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                case 12:
                    // Download only, with AUTOPLAY false, for cacheable, non-live tracks; without
                    // a bound cache service it goes through a DOWNLOAD intent.
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(trackIndex);
                        if (track != null && track.isCacheable() && !track.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(track.uri);
                            } else {
                                Intent intent = new Intent("net.mivorio.dev528355.app520497.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("net.mivorio.dev528355.app520497.extra.FROM_URI",
                                        track.uri);
                                intent.putExtra("net.mivorio.dev528355.app520497.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;

                case 13:
                    // Cancelling needs the bound cache service; there is no intent fallback here.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem track = playlist.getItem(trackIndex);
                        if (track != null)
                            audioCacheService.cancelDownload(track.uri);
                    }
                    break;

                case 14:
                case 15: {
                    playTrack(trackIndex);

                    String pref = getEventName();
                    String label = getString(R.string.Audio602881_activity_title);
                    Analytics.logEvent("Audio", "Play", "Audio602881");
                    break;
                }

                case 16:
                    // Pause and stop act only when the service plays a matching playlist and this
                    // track is its current one; retries are reset and auto-resume turned off
                    // first.
                    if (audioService != null && playlist != null) {
                        Playlist svcList = audioService.getPlaylist();
                        if (playlist.matches(svcList) && playlist.isCurrentIndex(trackIndex)) {
                            audioService.retryCount = 0;
                            audioService.setAutoResume(false);

                            Intent pauseIntent = new Intent(
                                    audioService.getPauseAction(), null,
                                    Audio602881.this, audioService.getClass());
                            startService(pauseIntent);
                        }
                    }
                    break;

                case 17:
                    if (audioService != null && playlist != null) {
                        Playlist svcList = audioService.getPlaylist();
                        if (playlist.matches(svcList) && playlist.isCurrentIndex(trackIndex)) {
                            audioService.retryCount = 0;
                            audioService.setAutoResume(false);

                            Intent stopIntent = new Intent(
                                    audioService.getStopAction(), null,
                                    Audio602881.this, audioService.getClass());
                            startService(stopIntent);
                        }
                    }
                    break;

                case 18:
                    // Rewind: the current track is sought to 0 in the service and its stored cache
                    // position reset; any other track only gets its cache position reset. The list
                    // is redrawn only if one of these happened.
                    if (audioService != null && playlist != null) {
                        boolean changed = false;
                        Playlist svcList = audioService.getPlaylist();
                        if (playlist.matches(svcList) && playlist.isCurrentIndex(trackIndex)) {
                            audioService.retryCount = 0;
                            audioService.setAutoResume(false);

                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setPlaybackPosition(playlist.getUri(trackIndex), 0);
                            }
                            changed = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setPlaybackPosition(playlist.getUri(trackIndex), 0);
                            changed = true;
                        }

                        if (changed) {
                            RecyclerView recyclers = recyclerView;
                            RecyclerView.Adapter adapter = recyclers.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    }
                    break;

                case 19:
                    // Removes the track from the cache, directly or through a DELETE intent when
                    // the cache service is not bound.
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(trackIndex);
                        if (track != null) {
                            if (audioCacheService != null) {
                                audioCacheService.delete(track.uri);
                            } else {
                                Intent intent = new Intent("net.mivorio.dev528355.app520497.AudioCache.action.DELETE",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("net.mivorio.dev528355.app520497.extra.FROM_URI",
                                        track.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected(item);
            }
        } else {
            return super.onContextItemSelected(item);
        }

        return true;
    }

    private boolean canWriteSettings() {
        // Runtime write-settings access exists from Android M on; earlier versions always report
        // true.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                ? Settings.System.canWrite(this)
                : true;
    }

    private void checkWriteSettingsPermission(int type, int trackIndex) {
        // Remembers the pending action and asks for confirmation; OK opens the system's
        // write-settings screen for this package with request code 50, and any other button or
        // cancel clears the pending values.
        pendingType = type;
        pendingTrack = trackIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface di, int response) {
                        switch (response) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(
                                        Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse(
                                        "package:net.mivorio.dev528355.app520497"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingType = -1;
                                pendingTrack = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel (DialogInterface di) {
                        pendingType = -1;
                        pendingTrack = -1;
                    }
                }
        );
    }

    @Override
    @SuppressWarnings("deprecation")
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingType != -1 && pendingTrack != -1)
                    checkStoragePermission(pendingType, pendingTrack);
            } else {
                pendingType = -1;
                pendingTrack = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    private void checkStoragePermission(int type, int trackIndex) {
        // The request code given to requestPermissions is the action type 1 to 3, so
        // onRequestPermissionsResult can map the answer back. When already granted, types 1, 2 and
        // 3 become ringtone types 1, 2 and 4, the values getRingtoneTypeName accepts.
        pendingType = type;
        pendingTrack = trackIndex;

        int permissionCheck = ContextCompat.checkSelfPermission(this,
                "android.permission.WRITE_EXTERNAL_STORAGE");

        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    "android.permission.WRITE_EXTERNAL_STORAGE")) {

                // Explain why the permission is needed; the request is made
                // only if the user accepts.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface di, int response) {
                                switch (response) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pendingType equals the type passed in, since it was
                                        // assigned at the top of this method.
                                        ActivityCompat.requestPermissions(Audio602881.this,
                                                new String[]{
                                                        "android.permission.WRITE_EXTERNAL_STORAGE"},
                                                pendingType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingType = -1;
                                        pendingTrack = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel (DialogInterface di) {
                                pendingType = -1;
                                pendingTrack = -1;
                            }
                        }
                );

            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, type);
            }
        } else {
            // Permission has already been granted.
            switch (type) {
                case 1: {
                    setRingtone(trackIndex, 1);
                    break;
                }
                case 2: {
                    setRingtone(trackIndex, 2);
                    break;
                }
                case 3: {
                    setRingtone(trackIndex, 4);
                    break;
                }
            }
            pendingType = -1;
            pendingTrack = -1;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrack, 1);
                }
                break;
            }

            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrack, 2);
                }
                break;
            }

            case 3: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrack, 4);
                }
                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingType = -1;
        pendingTrack = -1;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater mif = getMenuInflater();
        mif.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareMenu) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
                startRefreshing();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.createOptionsMenu(mif, menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenu != null) {
            SubMenu shuffleSubMenu = shuffleMenu.getSubMenu();
            if (shuffleSubMenu != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                int id = mode == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem shuffleItem = shuffleSubMenu.findItem(id);
                if (shuffleItem != null)
                    shuffleItem.setChecked(true);
            }
        }
        MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
        if (repeatMenu != null) {
            SubMenu repeatSubMenu = repeatMenu.getSubMenu();
            if (repeatSubMenu != null) {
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
                MenuItem repeatItem = repeatSubMenu.findItem(id);
                if (repeatItem != null)
                    repeatItem.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean rc = false;
        switch (item.getItemId()) {
            case R.id.share: {
                String trackText = "";

                String trackName = null;
                if (audioService != null && audioService.hasTrack()) {
                    trackName = audioService.getTrackTitle();
                    if (trackName != null && trackName.length() > 0
                            && !trackName.equals(getString(R.string.no_track))) {
                        trackText = getString(R.string.listening_to, trackName);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasUrl()) {
                        if (trackText.length() > 0)
                            trackText += " ";
                        trackText += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    trackText = formatTrackText(playlist.getCurrentItem());
                }
                if (trackText.length() == 0) {
                    trackName = TrackLabels.getLabel(this, this.trackIndex);
                    trackText = getString(R.string.listening_to, trackName);
                }

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, trackText);
                startActivity(sendIntent);

                rc = true;
                break;
            }

            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                rc = true;
                break;
            }

            case R.id.stop: {
                if (audioService != null) {
                    Intent stopIntent = new Intent(
                            audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                rc = true;
                break;
            }

            case R.id.refresh: {
                // The list position is saved before expanding so the rebuilt list can scroll back
                // to it.
                saveListPosition();
                expandPlaylist();

                String pref = getEventName();
                String label = getString(R.string.Audio602881_activity_title);
                Analytics.logEvent("Audio", "Refresh",
                        "Audio602881");

                rc = true;
                break;
            }

            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }

            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }

            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    rc = true;
                }
                break;
            }

            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    rc = true;
                }
                break;
            }

            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    rc = true;
                }
                break;
            }

            default:
                break;
        }

        // Items not marked handled are passed to the base class.
        return rc ? rc : super.onOptionsItemSelected(item);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch(id) {
            case TRACK_INFO_DIALOG_ID:
                trackInfoView = LayoutInflater.from(this)
                        .inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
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

            case WAIT_DIALOG_ID: {
                ProgressDialog dlg = new ProgressDialog(this);
                dialog = dlg;
                dlg.setMessage(getString(R.string.getting_track_info));
                dlg.setIndeterminate(true);
                dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(WAIT_DIALOG_ID);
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
    protected void onPrepareDialog(int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch(id){
            case TRACK_INFO_DIALOG_ID:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView;
                    View heading;
                    boolean hasData;

                    textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                                ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    TextView valueText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    hasData = trackInfoArtist != null && trackInfoArtist.length() > 0;
                    if (hasData) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (valueText != null) {
                            valueText.setText(trackInfoArtist);
                            valueText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (valueText != null)
                            valueText.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    valueText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    hasData = trackInfoAlbum != null && trackInfoAlbum.length() > 0;
                    if (hasData) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (valueText != null) {
                            valueText.setText(trackInfoAlbum);
                            valueText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (valueText != null)
                            valueText.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    valueText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    hasData = trackInfoYear != null && trackInfoYear.length() > 0;
                    if (hasData) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (valueText != null) {
                            valueText.setText(trackInfoYear);
                            valueText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (valueText != null)
                            valueText.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    valueText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    hasData = trackInfoShoutcast != null && trackInfoShoutcast.length() > 0;
                    if (hasData) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (valueText != null) {
                            valueText.setText(trackInfoShoutcast);
                            valueText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (valueText != null)
                            valueText.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    valueText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    hasData = trackInfoDescription != null && trackInfoDescription.length() > 0;
                    if (hasData) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (valueText != null) {
                            valueText.setText(trackInfoDescription);
                            valueText.setVisibility(View.VISIBLE);

                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted rather than called directly, so the scroll to
                                // trackInfoScrollY runs after the newly set text has been laid
                                // out.
                                scrollView.post(new Runnable() {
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
                        if (valueText != null)
                            valueText.setVisibility(View.GONE);
                    }
                }
                break;

            case WAIT_DIALOG_ID:
                if (pendingItem != null) {
                    // Live streams get a StreamInfoTask unless their URI equals lastBadHtml, in
                    // which case the dialog opens with LoadResult.empty() and no network request.
                    if (pendingItem.type.isLiveStream()) {
                        if (hasNewHtml(pendingItem.uri)) {
                            final AudioItem item = pendingItem;
                            pendingItem = item;
                            StreamInfoTask.ResultListener task_callback = new Audio602881_TrackInfoResultListener(this, item);
                            infoTask = new StreamInfoTask(task_callback);
                            infoTask.execute(item.uri);
                        } else {
                            showTrackInfo(pendingItem, LoadResult.empty());
                        }
                    } else {
                        final AudioItem item = pendingItem;
                        pendingItem = item;
                        TrackInfoListener task_callback = new Audio602881_TrackInfoLoadedListener(this, item);
                        // Assets are opened by file descriptor, under the playlist's folder when
                        // it is set; an IOException clears the task and item, and the posted
                        // runnable closes the wait dialog and shows the info with a null result.
                        if (item.isAsset()) {
                            infoTask = new AssetInfoTask(task_callback);
                            try {
                                String assetFileName = item.uri;
                                if (playlist != null && playlist.folder != null && !playlist.folder.equals(""))
                                    assetFileName = playlist.folder + "/" + assetFileName;
                                AssetFileDescriptor afd = getAssets().openFd(assetFileName);
                                infoTask.execute(afd);
                            } catch (IOException e) {
                                e.printStackTrace();
                                infoTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    final AudioItem failedItem = item;
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(WAIT_DIALOG_ID);
                                            showTrackInfo(failedItem, null);
                                        }
                                    });
                                }
                            }
                        } else {
                            infoTask = new RemoteInfoTask(task_callback);
                            infoTask.execute(item.uri);
                        }
                    }
                } else {
                    // Reached when the dialog is prepared with no item, for example after its
                    // fetch was cancelled; the posted runnable closes it and tells the user.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(WAIT_DIALOG_ID);
                                Toast.makeText(Audio602881.this,
                                        R.string.getting_track_info_cancelled,
                                        Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                }
                break;
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * With -1 the primary color comes from the contrast of the toolbar theme; otherwise the given
     * color is used. The accent is the theme's inactive color for that primary. Example: with no
     * toolbar theme and -1, the earlier primary (initially 0xdfffffff) is kept and the accent
     * equals it.
     */
    private void applyThemeColors(int primaryColor) {
        if (primaryColor == -1) {
            int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                primaryColor = ThemeUtils.obtainTheme(this, themeId);
                primaryColor = ThemeUtils.getContrastColor(primaryColor);
                this.primaryColor = primaryColor;
            }
        }
        else {
            this.primaryColor = primaryColor;
        }
        accentColor = this.primaryColor;

        int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            themeId = ThemeUtils.obtainTheme(this, themeId);
            accentColor = ThemeUtils.getInactiveColor(themeId, this.primaryColor);
        }

        ImageView playButton = (ImageView)findViewById(R.id.play);
        if (playButton != null)
            playButton.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        ImageView pauseButton = (ImageView)findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        TextView titleView = (TextView)findViewById(R.id.track_title);
        if (titleView != null)
            titleView.setTextColor(this.primaryColor);
        TextView currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setTextColor(this.primaryColor);
        ImageView prev = (ImageView)findViewById(R.id.prev);
        if (prev != null)
            prev.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        ImageView next = (ImageView)findViewById(R.id.next);
        if (next != null)
            next.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        ImageView shuffle = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffle != null)
            shuffle.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        ImageView repeat = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeat != null)
            repeat.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        TextView totalTimeView = (TextView)findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setTextColor(this.primaryColor);
    }

    @Override
    protected void applyColors(int statusBarColor, int toolbarColor) {
        if (statusBarColor != -1) {
            backgroundColor = statusBarColor;
            LinearLayout playerUi = (LinearLayout)findViewById(R.id.music_controls);
            if (playerUi != null)
                playerUi.setBackgroundColor(backgroundColor);
        }
        applyThemeColors(toolbarColor);
    }

    /**
     * Expands the refresh item's action view if the menu exists; otherwise startProgressWhenReady
     * makes onCreateOptionsMenu do it later. stopRefreshing clears the deferred flag in either
     * case.
     */
    private void startRefreshing() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void stopRefreshing() {
        if (refreshMenuItem != null)
            MenuItemCompat.collapseActionView(refreshMenuItem);
        startProgressWhenReady = false;
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Every broadcast is ignored unless the service's playlist matches this one. Now-playing
         * text falls back to no_track when empty, and is blanked while stopped if the title shows
         * something else. State changes update buttons, seek bar, time and blinking, then redraw
         * the list.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingCurrentPlaylist())
                return;

            if ("net.mivorio.dev528355.app520497.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String trackText = intent.getStringExtra("net.mivorio.dev528355.app520497.extra.NOW_PLAYING_TEXT");
                if (trackText == null || trackText.length() == 0)
                    trackText = getString(R.string.no_track);
                else if (audioService != null
                        && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                        && statusText != null
                        && !statusText.equals(getString(R.string.no_track))) {
                    trackText = "";
                }
                setTrackTitle(trackText);
            } else if ("net.mivorio.dev528355.app520497.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("net.mivorio.dev528355.app520497.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position extra defaults to 0 and is shown both on the seek bar and,
                    // formatted, in the time label.
                    int pos = intent.getIntExtra("net.mivorio.dev528355.app520497.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    if (currentTimeView == null)
                        currentTimeView = (TextView)findViewById(R.id.time_current);
                    if (currentTimeView != null)
                        currentTimeView.setText(TimeFormatter.format(pos));
                }
            } else if ("net.mivorio.dev528355.app520497.broadcast.STATE_CHANGED".equals(action)) {
                String stateText = intent.getStringExtra("net.mivorio.dev528355.app520497.extra.STATE");
                intent.getIntExtra("net.mivorio.dev528355.app520497.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateText);
                switch (state) {
                    // Preparing resets the seek bar and time to zero and shows the service's
                    // title; Paused starts the blink; Stopped resets and blanks any title other
                    // than no_track.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getTrackTitle());
                        }
                        updatePlayPauseButtons(true);
                        resetBlink();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        break;
                    case Playing:
                        updatePlayerUi();
                        updatePlayPauseButtons(true);
                        resetBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null)
                            blinkTimer.start();
                        break;
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        resetBlink();
                        if (statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                }

                RecyclerView recyclers = recyclerView;
                RecyclerView.Adapter adapter = recyclers.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if ("net.mivorio.dev528355.app520497.broadcast.ERROR".equals(action)) {
                String errorText = intent.getStringExtra("net.mivorio.dev528355.app520497.extra.ERROR_MESSAGE");
                if (errorText != null)
                    setTrackTitle(errorText);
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
                if ("net.mivorio.dev528355.app520497.SetRingtoneService.ERROR".equals(action)) {
                }
            }
        }
    }

    private static String getEventName() {
        // Yields "audio_event" by lowercasing "Audio" and appending "_event".
        return "Audio".toLowerCase() + "_event";
    }

    // Hands a newly loaded playlist to the service, keeping the service's
    // current track when it is playing another copy of the same playlist.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist svcList = audioService.getPlaylist();
            if (svcList != null) {
                Playlist.prepare();
                // When the service holds a different playlist that still matches the new one, the
                // current track is carried over: the service's index if its item is still the
                // service's current item, otherwise the new list's index of that item, then of its
                // URI. Example: index 3 no longer holds the playing item, which sits at 5 in the
                // new list, so index 5 is used.
                if (!svcList.isEqualTo(playlist)) {
                    // A service playlist that is neither equal to the old one nor matches the new
                    // one is left untouched, and the service is not given the new list.
                    if (!svcList.matches(newPlaylist))
                        return;
                    int trackIndex = svcList.getCurrentIndex();
                    if (trackIndex == -1
                            || !AudioItem.areSame(svcList.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            trackIndex = newPlaylist.indexOf(currentItem);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(trackIndex))
                        newPlaylist.setCurrentIndex(trackIndex);
                }
                // The new list takes over the service's playback state before being handed over;
                // with no service playlist it is handed over unchanged.
                newPlaylist.playerState = audioService.getPlaybackState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * On LOADED or EXPANDED the manager's playlist replaces the local one, gets the current
         * modes, is synced with the service and shown. LOADED also saves it and restarts blinking
         * when paused; NOT_LOADED triggers an expansion; an ERROR_EXPANDING status stops the
         * spinner.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("net.mivorio.dev528355.app520497.Audio602881.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced, because afterwards matches would
                // compare against the new list; a service without any playlist counts as playing
                // this one.
                boolean playingCurrent = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().matches(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loaded = Audio602881_PlaylistManager.getPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    savePlaylist();

                    if (playingCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }

                    updatePlayerUi();

                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null)
                            blinkTimer.start();
                    }
                }
            } else if ("net.mivorio.dev528355.app520497.Audio602881.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("net.mivorio.dev528355.app520497.Audio602881.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same capture as for LOADED; no save follows here because expandPlaylist asks the
                // manager to save after expanding.
                boolean playingCurrent = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().matches(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loaded = Audio602881_PlaylistManager.getPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (playingCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }

                stopRefreshing();
            } else if ("net.mivorio.dev528355.app520497.Audio602881.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("net.mivorio.dev528355.app520497.Audio602881.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusText = intent
                    .getStringExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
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
     * Clears the task and item at once, and posts the dialog work to the main-thread handler. With
     * a non-empty result the title gains a blank line and the song title, and a stream block lists
     * online state, current and unique listeners, peak, maximum and bitrate, one per line. Other
     * fields are blanked and the description comes from the item.
     */
    void showTrackInfo(final AudioItem item, final LoadResult info) {
        infoTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(WAIT_DIALOG_ID);
                    String shoutcast = "";
                    if (info != null && info != LoadResult.empty()) {
                        String separator = System.getProperty("line.separator");
                        trackInfoTitle = (info.getSongTitle().length() > 0
                                ? item.title + separator + separator + info.getSongTitle()
                                : item.title);
                        shoutcast = getString(
                                info.online != 0
                                        ? R.string.metadata_status_online
                                        : R.string.metadata_status_offline)
                                + separator;
                        shoutcast += getString(R.string.metadata_current_listeners,
                                info.currentListeners, info.uniqueListeners) + separator;
                        shoutcast += getString(R.string.metadata_peak_listeners,
                                info.peakListeners) + separator;
                        shoutcast += getString(R.string.metadata_max_listeners,
                                info.maxListeners) + separator;
                        shoutcast += getString(R.string.metadata_bitrate,
                                info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = shoutcast;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // The new contents open scrolled to the top.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    showDialog(TRACK_INFO_DIALOG_ID);

                    hasNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Both time setters look the label up only while it is not cached and do nothing if the layout
     * lacks it.
     */
    private void setCurrentTime(String currentTime) {
        if (currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(currentTime);
    }

    private void setTotalTime(String totalTime) {
        if (totalTimeView == null)
            totalTimeView = (TextView)findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(totalTime);
    }

    /**
     * Needs mounted external storage, a playlist and a valid index. Live streams are refused with
     * the sound type's name, and ringtone type 1 is refused on devices without telephony;
     * otherwise SetRingtoneService gets the item, the playlist folder and the type.
     */
    private void setRingtone(int trackIndex, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        int message =
                            R.string.unable_to_set_live_stream;
                        Toast.makeText(this,
                            getString(message, getRingtoneTypeName(type)),
                            Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && type == 1) {
                        int message =
                            R.string.unable_to_set_ringtone_on_wifi;
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("net.mivorio.dev528355.app520497.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("net.mivorio.dev528355.app520497.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("net.mivorio.dev528355.app520497.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    int message =
                        R.string.error_could_not_get_selected_item;
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            int message =
                    R.string.unable_to_set_no_external_storage;
            Toast.makeText(this,
                getString(message, getRingtoneTypeName(type)),
                Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Accepts 1, 2 and 4, the values checkStoragePermission and onRequestPermissionsResult pass,
     * and throws IllegalArgumentException for anything else.
     */
    private String getRingtoneTypeName(int type) {
        int id;
        switch (type) {
            case 1:
                id = R.string.ringtone;
                break;
            case 2:
                id = R.string.notification_sound;
                break;
            case 4:
                id = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(id);
    }

    private void setTrackTitle(String trackTitle) {
        // Stored even when the view is missing, so it still reaches the saved instance state.
        statusText = trackTitle;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(trackTitle);
        }
    }

    /**
     * Sets the mode on the local playlist, shuffling it when SHUFFLE, and on the service's
     * playlist, which is shuffled only when there is no local playlist or hasSameOrder reports a
     * different order. The mode is committed under PLAYLIST_MODE, the key loadShuffleMode reads.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }

        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE
                    && (playlist == null || !servicePlaylist.hasSameOrder(playlist))) {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIndicator(shuffleMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("PLAYLIST_MODE", shuffleMode.name());
                ed.commit();
            }
        }

        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * SHUFFLE tints the icon with the primary color and SEQUENTIAL with the accent color.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            int color;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffle.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    color = accentColor;
                    break;
                case SHUFFLE:
                    color = primaryColor;
                    break;
                default:
                    shuffle.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    shuffle.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffle.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to the service and the local playlist, redraws the indicator and commits it
     * under REPEAT_MODE, the key loadRepeatMode reads; the toast appears only for a non-empty
     * message.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);
        if (playlist != null)
            playlist.repeatMode = repeatMode;
        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("REPEAT_MODE", repeatMode.name());
                ed.commit();
            }
        }

        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * ONE_TRACK gets its own icon; ONE_TRACK and ALL_TRACKS end with the primary tint and OFF with
     * the accent tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            int color;
            switch (repeatMode) {
                case OFF:
                    repeat.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    color = accentColor;
                    break;
                case ONE_TRACK:
                    repeat.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_one_black_24dp));
                    color = primaryColor;
                    break;
                case ALL_TRACKS:
                    repeat.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(
                            ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = primaryColor;
                    break;
                default:
                    repeat.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeat.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Builds title plus a parenthesised list of the non-empty artist, album and year, then a space
     * and the URI when the item has a URL; without a title the URI alone is used. Example: title
     * A, artist B, no album, year C, no URL gives listening_to("A (B, C)").
     */
    private String formatTrackText(AudioItem track) {
        String text = "";

        if (track != null) {
            String title = track.title;
            if (title != null && title.length() > 0) {
                boolean hasArtist = false;
                String artist = track.artist;
                if (artist != null && artist.length() > 0)
                    hasArtist = true;

                boolean hasAlbum = false;
                String album = track.album;
                if (album != null && album.length() > 0)
                    hasAlbum = true;

                boolean hasYear = false;
                String year = track.year;
                if (year != null && year.length() > 0)
                    hasYear = true;

                if (hasArtist || hasAlbum || hasYear) {
                    text = title + " (";
                    if (hasArtist) {
                        text += artist;
                        if (hasAlbum)
                            text += ", " + album;
                        if (hasYear)
                            text += ", " + year;
                    } else if (hasAlbum) {
                        text += album;
                        if (hasYear)
                            text += ", " + year;
                    } else if (hasYear) {
                        text += year;
                    }
                    text += ")";
                } else {
                    text = track.title;
                }
                if (track.hasUrl()) {
                    if (text.length() > 0)
                        text += " ";
                    text += track.uri;
                }
            } else {
                String displayName = track.uri;
                if (displayName != null && displayName.length() > 0) {
                    text = track.uri;
                }
            }
        }

        return getString(R.string.listening_to, text);
    }

    /**
     * Empty or null text shows nothing.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * True only with a service, a local playlist and a match between the two.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null
                && playlist.matches(audioService.getPlaylist());
    }

    /**
     * A missing TelephonyManager is treated as having telephony; otherwise any phone type other
     * than NONE counts.
     */
    private boolean hasTelephony() {
        TelephonyManager tman = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        return tman == null || tman.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Pause is shown only while playing this playlist and play otherwise, so exactly one of the
     * two buttons is visible when both exist.
     */
    private void updatePlayPauseButtons(boolean playing) {
        playing = playing && isPlayingCurrentPlaylist();

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Runs on a worker thread and reports whether any cache entry changed. For each playlist item
     * with a cache entry, completed downloads are checked against their file, DOWNLOADED entries
     * become complete or NONE, queued items start when auto-download is on, and PLAYING or
     * STREAMING marks of non-current tracks become STOPPED; the current track then gets STREAMING,
     * PLAYING or PAUSED from the player.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Boolean> {
        Audio602881 activity;

        @Override
        protected Boolean doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            boolean playingCurrent = false;
            AudioItem current = null;

            if (currentPlaylist != null && activity.audioCacheService != null) {
                boolean keepCompleted = CacheSettings.isEnabled();
                boolean downloadQueued = CacheSettings.isAutoDownloadEnabled();

                AudioService player = activity.audioService;
                if (player != null) {
                    playingCurrent = currentPlaylist.matches(player.getPlaylist());
                    // When the service plays another playlist, current becomes AudioItem.empty();
                    // currentItem then only matters together with playingCurrent, which is false.
                    if (playingCurrent)
                        current = player.getCurrentItem();
                    else
                        current = AudioItem.empty();
                    int n = currentPlaylist.size();
                    // isCancelled is checked before each item, so cancelling in onStop ends the
                    // loop after the current item.
                    for (int i = 0; !isCancelled() && i < n; i++) {
                        AudioItem item = currentPlaylist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean currentItem = item.matches(current);

                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.downloaded) {
                                    // With caching disabled, cached stays false and the download
                                    // is marked incomplete; with it enabled, the entry stays
                                    // complete only if its file exists at the local path.
                                    boolean cached = keepCompleted;
                                    if (cached) {
                                        String fileName = cacheItem.fileName;
                                        if (activity.audioCacheService != null
                                                && fileName != null && fileName.length() > 0) {
                                            File f = new File(activity.audioCacheService.getLocalPath(
                                                    fileName));
                                            if (f.exists()) {
                                                cached = true;
                                            } else {
                                                cached = false;
                                            }
                                        } else {
                                            cached = false;
                                        }
                                    }
                                    if (!cached) {
                                        activity.audioCacheService.setComplete(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A DOWNLOADED state always counts as a change: it becomes
                                    // complete if the file exists, and otherwise, or with caching
                                    // disabled, is reset to NONE.
                                    boolean cached = keepCompleted;
                                    if (cached) {
                                        String fileName = cacheItem.fileName;
                                        if (activity.audioCacheService != null
                                                && fileName != null && fileName.length() > 0) {
                                            File f = new File(activity.audioCacheService.getLocalPath(
                                                    fileName));
                                            if (f.exists()) {
                                                cached = true;
                                            } else {
                                                cached = false;
                                            }
                                        } else {
                                            cached = false;
                                        }
                                    }
                                    if (cached) {
                                        activity.audioCacheService.setComplete(uri, true);
                                    } else {
                                        activity.audioCacheService.setState(uri,
                                                CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued entries are only started when auto-download is enabled
                                // and the item is cacheable and not a live stream.
                                if (downloadQueued && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.startDownload(item.uri);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING
                                        || state == CacheItem.CacheState.STREAMING) {
                                    if (!playingCurrent || !currentItem) {
                                        activity.audioCacheService.setState(
                                                uri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            if (playingCurrent && currentItem) {
                                if (player.isPlaying()) {
                                    if (player.isStreaming()) {
                                        activity.audioCacheService.setState(
                                                uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setState(
                                                uri, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (player.isPaused()) {
                                    activity.audioCacheService.setState(
                                            uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a player there is no current track, so only the two completion
                    // checks run.
                    int n = currentPlaylist.size();
                    for (int i = 0; !isCancelled() && i < n; i++) {
                        AudioItem item = currentPlaylist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.downloaded) {
                                    boolean cached = keepCompleted;
                                    if (cached) {
                                        String fileName = cacheItem.fileName;
                                        if (activity.audioCacheService != null
                                                && fileName != null && fileName.length() > 0) {
                                            File f = new File(activity.audioCacheService.getLocalPath(
                                                    fileName));
                                            if (f.exists()) {
                                                cached = true;
                                            } else {
                                                cached = false;
                                            }
                                        } else {
                                            cached = false;
                                        }
                                    }
                                    if (!cached) {
                                        activity.audioCacheService.setComplete(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {

                                    boolean cached = keepCompleted;
                                    if (cached) {
                                        String fileName = cacheItem.fileName;
                                        if (activity.audioCacheService != null
                                                && fileName != null && fileName.length() > 0) {
                                            File f = new File(activity.audioCacheService.getLocalPath(
                                                    fileName));
                                            if (f.exists()) {
                                                cached = true;
                                            } else {
                                                cached = false;
                                            }
                                        } else {
                                            cached = false;
                                        }
                                    }
                                    if (cached) {
                                        activity.audioCacheService.setComplete(uri, true);
                                    } else {
                                        activity.audioCacheService.setState(uri,
                                                CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }

            return changed;
        }

        @Override
        protected void onPostExecute(Boolean changed) {
            if (!isCancelled()) {
                if (changed && activity.recyclerView != null) {
                    RecyclerView recyclers = activity.recyclerView;
                    RecyclerView.Adapter adapter = recyclers.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {

        }
    }

    /**
     * Does nothing until the time label has been looked up, since both the timer stop and the
     * visibility reset depend on it.
     */
    private void resetBlink() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Creates the adapter once, with this activity as its three listeners, and afterwards only
     * swaps its playlist. Autoplay runs once: the track starts only when the service is stopped,
     * or paused on another playlist. Example: AutoPlayTrack 2 with the service paused on this
     * playlist starts nothing, but the request is still cleared.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_audio602881));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        restoreScrollPosition();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean playingCurrent = playlist.matches(servicePlaylist);
                if (audioService.isStopped() || (audioService.isPaused() && !playingCurrent))
                    playTrack(autoPlayTrack);
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean playingCurrent = playlist.matches(servicePlaylist);
                if (audioService.isStopped() || (audioService.isPaused() && !playingCurrent))
                    playTrack(0);
                autoPlayPending = false;
            }
        }
    }

    /**
     * Named preferences for shuffle and repeat modes, separate from the activity preferences that
     * hold the list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("net.mivorio.dev528355.app520497.AudioActivity",
                Context.MODE_PRIVATE);
    }

    /**
     * loadRepeatMode falls back to OFF as the stored default, so the playlist and service values
     * are consulted only when getSharedPreferences returns null; getShuffleMode works the same way
     * with SEQUENTIAL.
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
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String value = prefs.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(value);
        }

        return mode;
    }

    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String value = prefs.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(value);
        }

        return mode;
    }

    /**
     * Asks the manager to load the playlist file if it is no older than maxAgeMillis; a NOT_LOADED
     * reply makes PlaylistManagerReceiver expand instead.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent loadIntent = new Intent("net.mivorio.dev528355.app520497.Audio602881.PlaylistManager.action.LOAD", null,
                this, Audio602881_PlaylistManager.class);
        loadIntent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.FILENAME",
                "Audio602881_playlist.json");
        loadIntent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);
        startService(loadIntent);
    }

    /**
     * Seeds the manager with a playlist built from an expander carrying the fixed id, the current
     * modes and this class name, then sends the resource array ids and file name with
     * save-after-expanding set, and starts the spinner until EXPANDED or ERROR_EXPANDING arrives.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("net.mivorio.dev528355.app520497.Audio602881.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio602881_PlaylistManager.class);
        Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
        pe.id = "Audio602881/playlist_28";
        pe.expandMode = Playlist.ExpandMode.AUTOMATIC;
        pe.shuffleMode = getShuffleMode();
        pe.repeatMode = getRepeatMode();
        pe.name = getClass().getName();
        Audio602881_PlaylistManager.setPlaylist(pe.build());
        expandIntent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio602881_track_files);
        expandIntent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio602881_track_titles);
        expandIntent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio602881_track_descriptions);
        expandIntent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio602881_track_types);
        expandIntent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.FILENAME",
                "Audio602881_playlist.json");
        expandIntent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(expandIntent);

        startRefreshing();
    }

    /**
     * The playlist is placed in Audio602881_PlaylistManager before the SAVE intent is sent.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("net.mivorio.dev528355.app520497.Audio602881.PlaylistManager.action.SAVE", null,
                this, Audio602881_PlaylistManager.class);
        saveIntent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.FILENAME",
                "Audio602881_playlist.json");
        Audio602881_PlaylistManager.setPlaylist(playlist);
        startService(saveIntent);
    }

    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // Defaults to row 0 when nothing was saved.
            int savedListIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(savedListIndex);
        }
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            // -1 means no row is completely visible, so 0 is stored instead; the playlist's player
            // state and current index are written alongside.
            int firstItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstItem == -1)
                firstItem = 0;

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor ed = prefs.edit();
                if (ed != null) {
                    ed.putInt("listIndex", firstItem);
                    if (playlist != null) {
                        ed.putString("playerState", playlist.playerState.name());
                        ed.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    ed.commit();
                }
            }
        }
    }

    /**
     * Moves the playlist to the track, then starts playback only when the adapter has an item at
     * that index and a service exists; recyclerView must be non-null here. A missing binding is
     * re-created with the same play intent, otherwise the controls are redrawn at once.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null)
            playlist.setCurrentIndex(trackIndex);
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem)adapter.getItem(trackIndex) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setAutoResume(false);
            Intent playIntent = new Intent(
                    audioService.getPlayAction(), null,
                    Audio602881.this, audioService.getClass());
            int pendingTrack = trackIndex;
            playIntent.putExtra("net.mivorio.dev528355.app520497.extra.TRACK_INDEX", pendingTrack);
            startService(playIntent);

            // Forgetting the title view lets updatePlayerUi replace the title with the new
            // track's.
            trackTitleView = null;

            if (!serviceBound) {
                serviceBinding = true;
                bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlayerUi();
            }
        }
    }

    /**
     * Controls are enabled only while the service plays this playlist. With a track, the seek bar
     * range is the duration, positions of -1 show 0:00, the title is replaced only when no view is
     * cached or it shows no_track, and while playing progressUpdater is scheduled one second
     * later. Disabled controls reset to zero and no_track.
     */
    private void updatePlayerUi() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            boolean enabled = audioService != null
                    && isPlayingCurrentPlaylist();
            seekBar.setEnabled(enabled);

            if (enabled) {
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    if (trackTitleView == null || statusText == null
                            || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getTrackTitle());
                    }
                    int seekPos;
                    String s;
                    seekPos = audioService.getPosition();
                    if (seekPos != -1) {
                        seekBar.setProgress(seekPos);
                        s = TimeFormatter.format(seekPos);
                    } else {
                        seekBar.setProgress(0);
                        s = "0:00";
                    }
                    setCurrentTime(s);

                    s = "0:00";
                    int duration = audioService.getDuration();
                    if (duration != -1)
                        s = TimeFormatter.format(duration);
                    setTotalTime(s);

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(
                        new SeekBar.OnSeekBarChangeListener() {
                            public void onProgressChanged(SeekBar seekbar, int progress, boolean byUser) {
                                // Only user drags seek, and only while this playlist is playing;
                                // the time label follows the drag either way.
                                if (byUser) {
                                    if (audioService != null) {
                                        if (isPlayingCurrentPlaylist()) {
                                            audioService.seekTo(progress);
                                        }
                                        setCurrentTime(TimeFormatter.format(progress));
                                    }
                                }
                            }

                            public void onStartTrackingTouch(SeekBar seekbar) {
                            }

                            public void onStopTrackingTouch(SeekBar seekbar) {
                            }
                        }
                );

                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                resetBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Refreshes position and time and reposts itself every 1000 ms while the service plays; it
     * stops once playback ends, the service is gone or onStop has nulled seekBar.
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            if (audioService != null) {
                SeekBar seekBar = Audio602881.this.seekBar;
                if (seekBar != null) {
                    int seekPos;
                    seekPos = audioService.getPosition();
                    if (seekPos != -1) {
                        seekBar.setProgress(seekPos);
                        setCurrentTime(TimeFormatter.format(seekPos));
                    } else {
                        seekBar.setProgress(seekPos);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * True only for a non-null URI that differs from lastBadHtml. Example: with lastBadHtml null,
     * any non-null URI gives true.
     */
    private boolean hasNewHtml(String html) {
        if (html != null)
            return !html.equals(lastBadHtml);
        else
            return false;
    }

    // Empties the track info dialog contents, so a new track keeps no values of the last one.
    void resetTrackInfo() {
        trackInfoTitle = "";
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoShoutcast = "";
        trackInfoDescription = "";
    }

    // The track info dialog shows newly assigned contents from the top.
    void updateTrackInfoViews() {
        trackInfoScrollY = 0;
    }

    // Drops the track info dialog, so the next showDialog creates it and fills it anew.
    void prepareTrackInfo() {
        removeDialog(TRACK_INFO_DIALOG_ID);
    }
}
