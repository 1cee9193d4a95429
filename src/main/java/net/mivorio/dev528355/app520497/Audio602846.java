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
 * Acts as the click listener for the transport buttons and as both PlaylistAdapter callbacks, so
 * the adapter hands row taps to onItemClick and long-press menus to onCreateItemContextMenu with
 * the row's track index.
 */
public class Audio602846 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {
    /**
     * Yields "audio_event": the literal "Audio" is lowercased to "audio" and the suffix appended.
     */
    static private String eventName() {
        return "Audio".toLowerCase() + "_event";
    }

    static private   boolean sEnabled = true;
    /**
     * Static, so one gate instance is shared by every instance of this activity; shouldShowAds
     * consults it.
     */
    static private MivorioActivity.AdPolicy sFeatureGate = new MivorioActivity.AdPolicy();
    /**
     * Local broadcast manager through which all receivers of this activity are registered in
     * onStart and unregistered in onStop.
     */
    private LocalBroadcastManager broadcastManager;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private TextView trackTitleView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private MenuItem refreshItem;
    private Playlist playlist;
    private boolean autoPlayPending;
    /**
     * Track index taken from the launching intent's AutoPlayTrack extra, or -1 for none. It is
     * consumed once, either in onServiceConnected or in refreshAdapter, whichever first has both a
     * playlist and a service, and then reset to -1.
     */
    private int autoPlayTrack = -1;
    private boolean playlistExpandable;
    /**
     * Set to true in onRetainCustomNonConfigurationInstance and back to false in onPause.
     */
    private boolean retainingConfig;
    private AudioService audioService;
    private boolean serviceBound;
    private AudioCacheService cacheService;
    private boolean cacheBound;
    /**
     * Marks a bindService call issued for the player whose connection may not have arrived yet, so
     * onStart does not bind twice and onStop still unbinds a pending bind.
     */
    private boolean bindRequested;
    /**
     * Remembers a spinner request made before the options menu existed; onCreateOptionsMenu
     * replays it once the refresh item is found. It is also carried across recreation in the saved
     * state.
     */
    private boolean progressWhenReady;
    /**
     * Whether the refresh action stays in the options menu; it follows playlistExpandable, so only
     * expandable playlists offer a refresh.
     */
    private boolean needRefreshAction;
    private PlayerType playerType = PlayerType.STREAM;
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareContextEnabled = true;
    private boolean shareActionEnabled = true;
    private CacheSyncTask cacheSyncTask;
    /**
     * Player binding. On connect it reconciles the activity's playlist with the one the service
     * already holds and then starts any track requested by the launching intent.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The binder carries a reference to the service; the steps below check audioService
            // for null before using it.
            ServiceBinder binder = (ServiceBinder) iBinder;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            // Controls are refreshed before the playlists are reconciled, so the seek bar and
            // buttons first reflect whatever the service is doing.
            refreshControls();

            // A paused track of this activity's list starts the blinking time display, the same
            // signal AudioServiceReceiver gives on a Paused broadcast.
            if (audioService != null && hasCurrentTrack() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (titleBlinker != null)
                    titleBlinker.start();
            }
            // Synchronize the player and activity playlists, if needed.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // An empty or missing service list is replaced by the activity's list, with the
                // retry count reset and automatic advancing turned off.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.isSameAs(servicePlaylist)) {
                    // Make the activity use the service's Playlist instance.
                    playlist = servicePlaylist;
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                    // The adapter is switched to the service's instance too, so rows and service
                    // share one current index.
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.setPlaylist(servicePlaylist);
                }
                // Start playing, if the activity was requesting that a particular
                //  track start playing.
                if (autoPlayTrack >= 0) {
                    // playTrackAt needs audioService, so an intent's AutoPlayTrack waits until
                    // here. It is cleared so that a rebind after onStop and onStart does not play
                    // it again. As in refreshPlaylistView, a track of this list that is already
                    // playing or paused is not restarted.
                    boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                    // Example: service stopped, any list: the track plays; paused on another list:
                    // the track plays; paused on this list or already playing: nothing is
                    // restarted.
                    if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
                        playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    // With no specific track requested but a pending auto play, playback starts
                    // from the first track.
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }
            // Icons follow getShuffleMode and getRepeatMode, which read the stored preferences
            // before looking at either playlist.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            serviceBound = false;
        }
    };
    /**
     * Cache binding. On connect it points the service at its index file, folds in the older
     * per-activity index file, then starts a CacheSyncTask to reconcile cached state with files on
     * disk.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            ServiceBinder binder = (ServiceBinder) iBinder;
            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            // The cache index is kept in this file name; the next line merges entries from the
            // second file into it and deletes that file.
            cacheService.setCacheIndexFile("audio_cache.dat");
            cacheService.mergeAndDelete("Audio602846_cache.dat");
            // A new task replaces any reference held before; onStop cancels the one stored here.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio602846.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            cacheBound = false;
            // Any pending cache request is dropped once the service connection is lost.
            cacheRequest = null;
        }
    };
    /**
     * Pending cache request; cleared to null when the cache service disconnects.
     */
    private PendingTask cacheRequest;
    private int musicControlsColor;
    /**
     * Each tick flips the current time view between visible and invisible, giving the blinking
     * time shown while a track is paused; stopTitleBlink restores it to visible.
     */
    private BlinkTimer titleBlinker = new BlinkTimer( new Runnable() {
        @Override
        public void run() {
            if (currentTimeView == null)
                return;
            currentTimeView.setVisibility((titleVisible ? View.VISIBLE : View.INVISIBLE));
            titleVisible = !titleVisible;
        }
    });
    /**
     * Text last shown as the track title, kept even while the view is absent so it can be saved in
     * instance state and restored in onCreate.
     */
    private String statusText;
    /**
     * Polls the service position once a second. It reschedules itself only while the service
     * reports playing, so the polling ends on its own after a pause or stop. A position of -1
     * means no position is known and the text falls back to 0:00.
     */
    private Runnable progressUpdater = new Runnable(){
        public void run() {
            if (audioService == null)
                return;

            if (seekBar != null) {
                int progress = audioService.getPosition();
                if (progress != -1) {
                    seekBar.setProgress(progress);
                    setCurrentTimeText(TimeFormatter.format(progress));
                } else {
                    seekBar.setProgress(progress);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater,1000);
            }
        }
    };

    /**
     * True only when the service is bound and its playlist counts as the same list as the
     * activity's, so transport buttons, receivers and the seek bar act only on this activity's
     * tracks.
     */
    private boolean hasCurrentTrack() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * The stored preference wins. A missing key yields OFF, so the fallbacks to the playlist and
     * the service are reached only when getPrefs returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = loadRepeatMode();
        if (mode != null)
            return mode;

        if (playlist != null)
            mode = playlist.repeatMode;
        else if (audioService != null)
            mode = audioService.getRepeatMode();
        else
            mode = Playlist.RepeatMode.OFF;
        return mode;
    }

    /**
     * Same order as getRepeatMode: a missing key yields SEQUENTIAL, so the playlist and service
     * are consulted only when getPrefs returns null.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = loadShuffleMode();
        if (mode != null)
            return mode;

        if (playlist != null)
            mode = playlist.shuffleMode;
        else if (audioService != null)
            mode = audioService.getShuffleMode();
        else
            mode = Playlist.ShuffleMode.SEQUENTIAL;
        return mode;
    }

    /**
     * Before the menu is built refreshItem is null, so the request is deferred through
     * progressWhenReady instead of being lost.
     */
    private void startRefreshSpinner() {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            progressWhenReady = false;
        } else
            progressWhenReady = true;
    }

    /**
     * Also clears a deferred request, so a spinner that was asked for and then cancelled before
     * the menu existed does not start later.
     */
    private void stopRefreshSpinner() {
        if (refreshItem != null)
            MenuItemCompat.collapseActionView(refreshItem);
        progressWhenReady = false;
    }

    /**
     * State of the track info dialog, saved in onSaveInstanceState and restored in onCreate so the
     * dialog can be rebuilt with the same texts and scroll position after recreation.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    /**
     * Item whose info lookup is running behind progress dialog 3; non-null only between the lookup
     * request and showTrackInfo or a cancel.
     */
    AudioItem gettingTrackItem;
    /**
     * Background lookup feeding the track info dialog; cancelled from the progress dialog's cancel
     * listener and in onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Compared with an item's URI by isNewHtml to decide whether a live stream lookup runs;
     * volatile so a value written on another thread is seen here.
     */
    volatile String lastBadHtml;

    /**
     * Created with the activity, on the thread running it, and used to post dialog changes from
     * lookup callbacks back onto that thread.
     */
    private final Handler handler = new Handler();
    private View trackInfoView;
    /**
     * Display rotation captured in onCreate, -1 if the display could not be read.
     */
    private int lastRotation = -1;
    /**
     * Tint colours for active and inactive controls; applyThemeColors replaces these defaults when
     * the toolbar theme resolves.
     */
    private int activeIconColor = 0xDFFFFFFF;
    private int inactiveIconColor = 0xDFFFFFFF;
    /**
     * Index passed to TrackLabels.getLabel for share text when nothing better is available; -1
     * unless set elsewhere.
     */
    int trackIndex = -1;
    /**
     * Carry a ringtone, notification or alarm request (types 1 to 3) and its track across
     * permission dialogs and the system settings screen; -1 in both means nothing is pending.
     */
    private int pendingRequestType = -1;
    private int pendingTrackIndex = -1;
    /**
     * Visibility the next blink tick applies to the current time view.
     */
    private boolean titleVisible = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The base class runs first, so the content layout is set before any findViewById below.
        super.onCreate(savedInstanceState);

        // Kept for the receiver registrations in onStart and onStop.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Audio602846_activity_title);
        // The control bar is a ViewStub in the layout; it is inflated here so the button lookups
        // below can find the play, pause and seek views.
        ViewStub audioControls = (ViewStub) findViewById(R.id.music_controls);
        if (audioControls != null) {
            audioControls.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated view keeps the id given in its own layout instead of taking
            // the stub's id.
            audioControls.setInflatedId(View.NO_ID);
            View inflated = audioControls.inflate();
            if (inflated == null) {
                audioControls.setVisibility(View.GONE);
            }
        }

        // Fields are null on a fresh instance; the lookups are guarded so a missing button in a
        // layout variant just goes without a listener.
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
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
            shuffleButton.setOnClickListener(this);
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
            repeatButton.setOnClickListener(this);

        // The layout must contain R.id.recycler, since it is used without a null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // True when a track info dialog was showing or a lookup was running before recreation; the
        // playlist is then loaded with a maximum age of zero.
        boolean restoringTrackInfo = false;
        if (savedInstanceState != null) {
            // Restored dialog and title state mirrors the keys written in onSaveInstanceState.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            restoringTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (gettingTrackItem != null)
                restoringTrackInfo = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The restored title is pushed to the view at once, before any service state arrives.
            if (statusText != null)
                setTrackTitle(statusText);
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent startIntent = getIntent();
        if (startIntent != null) {
            // Stored for onServiceConnected or refreshAdapter; nothing plays here because the
            // service is not bound yet.
            autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
            startIntent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;
        // While the playlist manager is busy, no load is started here; the list it holds is shown
        // and the new one arrives through PlaylistManagerReceiver. playlistExpandable is recomputed
        // only on a fresh start, since a restored state already carries it.
        if (Audio602846_PlaylistManager.isRunning(this)) {
            // A restored state already carries playlistExpandable and needRefreshAction, so they
            // are recomputed only on a fresh start.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio602846_track_types, R.array.Audio602846_track_files);
                needRefreshAction = playlistExpandable;
            }
            // The manager's list may still be null; PlaylistManagerReceiver then fills the adapter
            // when the broadcast arrives.
            playlist = Audio602846_PlaylistManager.getPlaylist();
            if (playlist != null)
                refreshAdapter();
            // Resumes the refresh spinner for an expansion already underway, deferred until the
            // menu exists if needed.
            if (Audio602846_PlaylistManager.isExpanding(this))
                startRefreshSpinner();
        } else {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio602846_track_types, R.array.Audio602846_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Example: a fresh start passes 1000 * 60 * 60 * 24 = 86,400,000 ms, one day;
                // restoring a track info dialog passes 0.
                long maxAgeMilliSecs = ((showingTrackInfo || restoringTrackInfo) ? 0 : (1000 * 60 * 60 * 24));
                loadPlaylist(maxAgeMilliSecs);
            } else {
                // A non-expandable playlist is built synchronously from the four resource arrays,
                // carrying the stored shuffle and repeat modes.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio602846/playlist_17";
                expander = expander.fromResources(this, R.array.Audio602846_track_files, R.array.Audio602846_track_titles, R.array.Audio602846_track_descriptions, R.array.Audio602846_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.name = getClass().getName();
                playlist = expander.build();
                refreshAdapter();
            }
        }

        // Volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Loads the banner into the content ad container.
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 asks applyThemeColors to derive the icon colours from the toolbar theme.
        applyThemeColors(-1);
    }

    @Override
    public void onStart() {
        super.onStart();

        // The preferred player type is re-read on every start.
        playerType = PodcastPreferences.getPlayerType(this);

        // Binding is requested once per start; bindRequested stays set until onStop unbinds.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent bindIntent = new Intent("net.mivorio.dev528355.app520497.audio.action.START", null, this, AudioService.class);
            // The bind intent carries a start action and player type 0; BIND_AUTO_CREATE creates
            // the service if it is not running.
            bindIntent.putExtra("net.mivorio.dev528355.app520497.extra.PLAYER_TYPE", 0);
            bindService(bindIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // cacheBound is set at request time, not on connect, so onStop unbinds a bind that has not
        // connected yet; cacheConnection sets it again when it connects.
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
            cacheBound = true;
        }

        // Each receiver is created and registered only when its field is null; onStop unregisters
        // it and nulls the field so the next start registers a fresh one.
        if (audioServiceReceiver == null) {
            // Player broadcasts: state, now playing text, position, track change and error.
            IntentFilter filter = new IntentFilter("net.mivorio.dev528355.app520497.broadcast.STATE_CHANGED");
            filter.addAction("net.mivorio.dev528355.app520497.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("net.mivorio.dev528355.app520497.broadcast.POSITION_CHANGED");
            filter.addAction("net.mivorio.dev528355.app520497.broadcast.TRACK_CHANGED");
            filter.addAction("net.mivorio.dev528355.app520497.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
        }
        if (ringtoneReceiver == null) {
            // Results of SetRingtoneService, sent after setAsSound starts it.
            IntentFilter filter = new IntentFilter("net.mivorio.dev528355.app520497.SetRingtoneService.RINGTONE_SET");
            filter.addAction("net.mivorio.dev528355.app520497.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
        }
        if (playlistReceiver == null) {
            // Results of the playlist manager's load, save and expand actions.
            IntentFilter filter = new IntentFilter("net.mivorio.dev528355.app520497.Audio602846.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("net.mivorio.dev528355.app520497.Audio602846.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("net.mivorio.dev528355.app520497.Audio602846.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("net.mivorio.dev528355.app520497.Audio602846.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("net.mivorio.dev528355.app520497.Audio602846.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                broadcastManager.registerReceiver(playlistReceiver, filter);
        }

        // Brings controls up to date with whatever the service already reports before any
        // broadcast arrives.
        refreshControls();
    }

    @Override
    public void onResume() {
        super.onResume();

    }

    @Override
    public void onPause() {
        super.onPause();
        // The list scroll position is stored on every pause so restoreListPosition can bring it
        // back after the next adapter refresh.
        saveListPosition();
        retainingConfig = false;
    }

    @Override
    public void onStop() {
        super.onStop();
        // An expandable playlist is written back on stop unless the manager is already saving.
        if (playlistExpandable && !Audio602846_PlaylistManager.isSaving(this))
            savePlaylist();
        // The sync task reads activity fields on a worker thread, so it is cancelled before the
        // cache binding goes away.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        // Unbinds even a bind that is still pending, which is why bindRequested counts here as
        // well as serviceBound.
        if (bindRequested || serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (audioServiceReceiver != null) {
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
        // View references are dropped; setTrackTitle and refreshControls look the views up again
        // when they are next used.
        trackTitleView = null;
        seekBar = null;
        // Collapses the spinner and clears any deferred spinner request.
        stopRefreshSpinner();
    }

    /**
     * This named file holds the repeat and shuffle modes; the list position is kept in
     * getPreferences instead.
     */
    private SharedPreferences getPrefs() {
        // Private mode keeps the file to this app.
        return getSharedPreferences("net.mivorio.dev528355.app520497.AudioActivity", Context.MODE_PRIVATE);
    }

    private Playlist.RepeatMode loadRepeatMode() {
        SharedPreferences prefs = getPrefs();
        // Enum.valueOf throws IllegalArgumentException if the stored string is not a RepeatMode
        // constant name; a missing key yields OFF.
        return prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
    }

    private Playlist.ShuffleMode loadShuffleMode() {
        SharedPreferences prefs = getPrefs();
        // Same as loadRepeatMode: a missing key yields SEQUENTIAL and an unknown stored name
        // throws.
        return prefs != null ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
    }

    /**
     * Scrolls to the first fully visible row saved by saveListPosition; with no saved value it
     * scrolls to position 0.
     */
    private void restoreListPosition() {
        // Restore the first visible item position
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int lastIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(lastIndex);
        }
    }

    /**
     * Saves the first completely visible row; NO_POSITION, for instance with an empty list or no
     * row fully shown, is stored as 0. Playlist player state and current index go into the same
     * activity preferences.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int lastIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (lastIndex == RecyclerView.NO_POSITION)
                lastIndex = 0;

            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", lastIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously before returning.
                    editor.commit();
                }
            }
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a configuration change is retaining an instance; onPause resets the flag.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onUserLeaveHint(){
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The base state is saved first, then the dialog, title and menu flags read back in
        // onCreate.
        super.onSaveInstanceState(outState);

        // A lookup in flight is saved so onCreate treats the restart as restoring track info.
        if (gettingTrackItem != null)
            outState.putParcelable("GettingTrackInfo", gettingTrackItem);
        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // Scroll position is read from the live dialog view only while it is showing; otherwise
        // the last stored value is saved.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = (View) trackInfoView.findViewById(R.id.scrollview);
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

        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        // Share and refresh are adjusted after inflation depending on the flags, so a disabled
        // action is removed from the menu rather than hidden.
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareActionEnabled) {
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

        // refreshItem is captured so startRefreshSpinner can expand it later; a deferred spinner
        // request is replayed now that the item exists.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressWhenReady)
                startRefreshSpinner();
        } else {
            // Clearing refreshItem makes later spinner requests defer instead of touching a
            // removed item.
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Hands the inflater and menu to the base activity's createOptionsMenu, whose result
        // becomes this method's result.
        return super.createOptionsMenu(inflater, menu);
    }

    /**
     * Runs each time the menu opens, so the checked entries in the shuffle and repeat submenus
     * follow the current modes.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                // SEQUENTIAL checks the off entry; any other shuffle mode checks the on entry.
                int resId = (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                item = subMenu.findItem(resId);
                if (item != null)
                    item.setChecked(true);
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                // Starts at the off entry so a mode without a case still checks something.
                int resId = R.id.repeat_mode_off;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        resId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        resId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        resId = R.id.repeat_mode_all;
                        break;
                }
                item = subMenu.findItem(resId);
                if (item != null)
                    item.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onClick(View view) {
        // Clicks are dispatched by view id; each action that needs the service does nothing while
        // it is not bound.
        if (view == null)
            return;

        int viewId = view.getId();
        if (viewId == R.id.play) {
            if (audioService != null) {
                // Play hands the activity's list to the service and starts it at the list's
                // current index, or index 0 when there is no list.
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("net.mivorio.dev528355.app520497.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
                intent.putExtra("net.mivorio.dev528355.app520497.extra.PLAYER_TYPE", 0);
                startService(intent);
                eventName();
                getString(R.string.Audio602846_activity_title);
                // Records a play event for this activity.
                Analytics.logEvent("Audio", "Play", "Audio602846");
            }
        } else if (viewId == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (viewId == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (viewId == R.id.prev) {
            // When the service is on this list it moves to the previous track itself; otherwise
            // only the activity's selection moves and the rows are redrawn without playing.
            if (hasCurrentTrack()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (viewId == R.id.next) {
            // Same split as previous: the service advances if it is on this list, else the
            // selection advances locally as a manual advance.
            if (hasCurrentTrack()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (viewId == R.id.indicator_shuffle) {
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            // The button toggles between two states: SEQUENTIAL turns shuffle on, any other mode
            // turns it off.
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            else
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        } else if (viewId == R.id.indicator_repeat) {
            Playlist.RepeatMode repeatMode = getRepeatMode();
            // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, showing a
            // toast for each step.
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
            }
        }
    }

    /**
     * Applies the mode to both the activity's and the service's lists, persists it and tints the
     * button. The message is shown only when non-empty; the menu passes null.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            // Switching to SHUFFLE reorders the activity's list at once.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }
        Playlist servicePlaylist = (audioService != null ? audioService.getPlaylist() : null);
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            // The service list is reshuffled only when its order differs from the activity's.
            // Example: when both fields hold the same instance, it was just shuffled above,
            // hasSameOrder is true and it is not shuffled a second time.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.hasSameOrder(playlist)))
                servicePlaylist.shuffle();
        }
        updateShuffleIcon(shuffleMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Stored under the key loadShuffleMode reads, so the choice outlasts this
                // activity.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * Sets the mode on the service and the activity's list, tints the icon and persists it under
     * REPEAT_MODE; a null or empty message shows no toast.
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
     * SEQUENTIAL shows the plain shuffle icon tinted inactive; SHUFFLE keeps the current drawable
     * and tints it active; any other value falls back to the inactive look.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton == null)
            return;
        int color;
        switch (shuffleMode) {
            case SEQUENTIAL:
                shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                color = inactiveIconColor;
                break;
            case SHUFFLE:
                color = activeIconColor;
                break;
            default:
                shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleButton.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                return;
        }
        shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    /**
     * OFF and ALL_TRACKS use the plain repeat icon and ONE_TRACK the single-track icon; only OFF
     * and unknown modes get the inactive tint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatImage = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatImage == null)
            return;
        int color;
        switch (repeatMode) {
            case OFF:
                repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                color = inactiveIconColor;
                break;
            case ONE_TRACK:
                repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                color = activeIconColor;
                break;
            case ALL_TRACKS:
                repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatImage.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                color = activeIconColor;
                break;
            default:
                repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatImage.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                return;
        }
        repeatImage.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Rebuilds every control from the service. With no service or a service on another list it
     * resets to an empty state; otherwise it sets range, position, times and title, and wires the
     * seek listener.
     */
    private void refreshControls() {
        // Looked up again on each call because onStop nulls the field.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null)
            return;

        // Adapter rows are redrawn too, since row state depends on whether the service is on this
        // list.
        if (audioService == null || !hasCurrentTrack()) {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopTitleBlink();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
                adapter.notifyDataSetChanged();
            return;
        }

        seekBar.setEnabled(true);

        // Duration and position are read only from a prepared player; before that the bar stays
        // enabled at 0.
        if (audioService.isPrepared()) {
            seekBar.setMax(audioService.getDuration());
            // The service's text replaces the title only when no view is cached, nothing is shown
            // yet or the no-track text is showing, so a newer title from a broadcast is kept.
            if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                setTrackTitle(audioService.getNowPlayingText());
            int progress = audioService.getPosition();
            if (progress != -1) {
                seekBar.setProgress(progress);
                setCurrentTimeText(TimeFormatter.format(progress));
            } else {
                seekBar.setProgress(0);
                setCurrentTimeText("0:00");
            }
            // A duration of -1 means unknown and shows 0:00.
            int totalDuration = audioService.getDuration();
            if (totalDuration != -1) {
                setTotalTimeText(TimeFormatter.format(totalDuration));
            } else {
                setTotalTimeText("0:00");
            }
            // Restarts the once-a-second polling while the service is playing.
            if (audioService.isPlaying())
                seekBar.postDelayed(progressUpdater,1000);
        } else {
            seekBar.setProgress(0);
        }
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Programmatic updates from the poller or broadcasts are ignored; only user drags
                // reach the service.
                if (!fromUser || audioService == null)
                    return;
                // Seeking is sent only when the service is on this list, but the time text follows
                // the drag either way.
                if (hasCurrentTrack())
                    audioService.seekTo(progress);
                setCurrentTimeText(TimeFormatter.format(progress));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        // Buttons are set last, after the bar reflects the service state.
        updatePlayPauseButtons(audioService.isPlaying());
    }

    /**
     * Stopping the blinker leaves the time view in whichever phase it was, so it is forced back to
     * visible.
     */
    private void stopTitleBlink() {
        if (titleBlinker != null && currentTimeView != null) {
            titleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Exactly one of play and pause is visible: pause only when playing and the service is on this
     * list.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && hasCurrentTrack();
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
    }

    /**
     * statusText is updated even when the view is missing, so a title set while the controls are
     * gone still reaches the saved state.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(title);
    }

    private void setTotalTimeText(String totalTime) {
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(totalTime);
    }

    private void setCurrentTimeText(String currentTime) {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(currentTime);
    }

    /**
     * Selects the index in the activity's list and, if the adapter has an item there and the
     * service exists, makes the service play that index from this list.
     */
    private void playTrackAt(int index) {
        if (playlist != null)
            playlist.setCurrentIndex(index);
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // A null adapter item, for instance at an index past the end, stops here without changing
        // playback.
        AudioItem newItem = (adapter != null ? (AudioItem)adapter.getItem(index) : null);
        if (newItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;
                // Automatic advancing is turned off and the retry count reset before the explicit
                // play request.
                audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("net.mivorio.dev528355.app520497.extra.TRACK_INDEX", index);
                startService(intent);
                // Dropping the cached title view makes the next setTrackTitle look it up again.
                trackTitleView = null;
                // If the service object is still held but the binding was lost, the play intent is
                // reused to bind again; onServiceConnected then refreshes the controls.
                if (!serviceBound) {
                    bindRequested = true;
                    bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                } else
                    refreshControls();
            }
        }
    }

    /**
     * Asks the playlist manager to load the saved JSON file; the manager applies the maximum age
     * and answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMilliSecs) {
        Intent intent = new Intent("net.mivorio.dev528355.app520497.Audio602846.PlaylistManager.action.LOAD", null, this, Audio602846_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.FILENAME", "Audio602846_playlist.json");
        intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);
        startService(intent);
    }

    /**
     * The list is handed to the manager before the save intent so the service writes this instance
     * to the JSON file.
     */
    private void savePlaylist() {
        Intent intent = new Intent("net.mivorio.dev528355.app520497.Audio602846.PlaylistManager.action.SAVE", null, this, Audio602846_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.FILENAME", "Audio602846_playlist.json");
        Audio602846_PlaylistManager.setPlaylist(playlist);
        startService(intent);
    }

    /**
     * False with no cache service or an empty name; otherwise checks the cache path the service
     * gives for the name.
     */
    private boolean cachedFileExists(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0 && new File(cacheService.getCachePath(fileName)).exists();
    }

    /**
     * Reconciles the cache service's records for each track of the playlist with files on disk and
     * with what the player is doing. The activity field must be set before execute; doInBackground
     * reads activity fields on a worker thread.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio602846 activity;

        @Override
        protected Object doInBackground(Object[] objects) {
            Playlist tmpPlaylist = activity.playlist;
            boolean playlistUpdated = false;
            // With no player service only downloaded flags are corrected; with one the task also
            // queues automatic downloads, stops stale playing marks and marks the current track.
            if (tmpPlaylist != null && activity.cacheService != null) {
                // With caching disabled keepCache is false, so every fileExists below is false and
                // every downloaded record is cleared.
                boolean keepCache = CacheSettings.isEnabled();
                boolean perhapsAutoDownload = CacheSettings.isAutoDownloadEnabled();
                final AudioService tmpService = activity.audioService;
                if (tmpService == null) {
                    int count = tmpPlaylist.size();
                    // The loop checks isCancelled on each track so cancel in onStop ends it early.
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem otherTrack = tmpPlaylist.getItem(i);
                        if (otherTrack != null) {
                            String uri = otherTrack.uri;
                            if (activity.cacheService.contains(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                // A record flagged downloaded whose file is gone is unflagged; one
                                // whose file exists is skipped without counting as a change.
                                if (cacheItem.downloaded) {
                                    boolean fileExists = (keepCache && activity.cachedFileExists(cacheItem.fileName));
                                    if (fileExists)
                                        continue;
                                    activity.cacheService.setCached(uri, false);
                                } else {
                                    // Only records in DOWNLOADED state are examined: with the file
                                    // present the downloaded flag is set, otherwise the state
                                    // falls back to NONE.
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                        continue;
                                    boolean fileExists = (keepCache && activity.cachedFileExists(cacheItem.fileName));
                                    if (fileExists)
                                        activity.cacheService.setCached(uri, true);
                                    else
                                        activity.cacheService.setState(uri, CacheItem.CacheState.NONE);
                                }
                                // Any record reaching here changed, so the rows are redrawn after
                                // the task.
                                playlistUpdated = true;
                            }
                        }
                    }
                } else {
                    // The service's current item is matched only when it plays this same list;
                    // otherwise a placeholder item stands in for it.
                    boolean activePlaylist = tmpPlaylist.isSameAs(tmpService.getPlaylist());
                    AudioItem currentTrack = (activePlaylist ? tmpService.getCurrentItem() : AudioItem.empty());
                    int count = tmpPlaylist.size();
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem otherTrack = tmpPlaylist.getItem(i);
                        if (otherTrack != null) {
                            String uri = otherTrack.uri;
                            boolean isCurrentTrack = otherTrack.matches(currentTrack);
                            if (activity.cacheService.contains(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                // Same file checks as above, but a change is counted only when
                                // something is actually updated.
                                if (cacheItem.downloaded) {
                                    boolean fileExists = (keepCache && activity.cachedFileExists(cacheItem.fileName));
                                    if (!fileExists) {
                                        activity.cacheService.setCached(uri, false);
                                        playlistUpdated = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = (keepCache && activity.cachedFileExists(cacheItem.fileName));
                                    if (fileExists)
                                        activity.cacheService.setCached(uri, true);
                                    else
                                        activity.cacheService.setState(uri, CacheItem.CacheState.NONE);
                                    playlistUpdated = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // With automatic downloads enabled, a queued track is handed to
                                // the download queue if it is cacheable and not a live stream.
                                if (perhapsAutoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (otherTrack.isCacheable() && !otherTrack.type.isLiveStream())
                                        activity.cacheService.queueDownload(otherTrack.uri);
                                } else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                                    // A PLAYING or STREAMING mark on any track other than the
                                    // service's current one of this list is reset to STOPPED.
                                    if (!activePlaylist || !isCurrentTrack) {
                                        activity.cacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                        playlistUpdated = true;
                                    }
                                }
                            }
                            // Only the service's current track of the active list goes on to the
                            // player state step.
                            if (!activePlaylist || !isCurrentTrack)
                                continue;
                            // Example: the current track playing from a stream becomes STREAMING,
                            // playing from a file becomes PLAYING, paused becomes PAUSED; other
                            // player states leave the record as it is.
                            if (tmpService.isPlaying()) {
                                if (tmpService.isStreaming())
                                    activity.cacheService.setState(uri, CacheItem.CacheState.STREAMING);
                                else
                                    activity.cacheService.setState(uri, CacheItem.CacheState.PLAYING);
                                playlistUpdated = true;
                            } else if (tmpService.isPaused()) {
                                activity.cacheService.setState(uri, CacheItem.CacheState.PAUSED);
                                playlistUpdated = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }

            // Returned as a Boolean for onPostExecute.
            return playlistUpdated;
        }

        @Override
        protected void onCancelled() {

        }

        @Override
        protected void onPostExecute(Object result) {
            // A cancelled task does not touch the views.
            if (isCancelled())
                return;
            // Rows are redrawn only when at least one record changed.
            if (((Boolean) result) && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * One Toast is reused, so a new message replaces the text of the toast already created instead
     * of building another.
     */
    private void showToast(String message) {
        if (message == null || message.length() == 0)
            return;
        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (toast != null) {
            toast.setText(message);
            toast.show();
        }
    }
    private Toast toast = null;

    /**
     * OK and Cancel share one listener, which tells them apart by the button constant it receives;
     * back or outside taps go to the cancel listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Asks the manager to rebuild the playlist from the resource arrays and save it afterwards.
     * The manager is first given an expander-built list carrying the same id, name and stored
     * modes; PLAYLIST_EXPANDED or ERROR later stops the spinner.
     */
    private void expandPlaylist () {
        Intent intent = new Intent("net.mivorio.dev528355.app520497.Audio602846.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio602846_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio602846/playlist_17";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.name = getClass().getName();
        // The seed list is set before the intent starts so the manager sees the id and modes when
        // expanding.
        Audio602846_PlaylistManager.setPlaylist(expander.build());
        intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.FILES_RES_ID", R.array.Audio602846_track_files);
        intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio602846_track_titles);
        intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio602846_track_descriptions);
        intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio602846_track_types);
        intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.FILENAME", "Audio602846_playlist.json");
        intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The spinner is started or deferred until the menu exists.
        startRefreshSpinner();
    }

    /**
     * Attaches an adapter for the current list, or points the existing one at it, restores the
     * scroll position, then handles any pending auto play once the service is bound.
     */
    private void refreshAdapter () {
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio602846));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }
        restoreListPosition();

        // Without a list or a bound service any autoplay request stays pending for
        // onServiceConnected.
        if (playlist == null || audioService == null)
            return;

        boolean playNow;
        if (autoPlayTrack >= 0) {
            boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
            // Same rule as onServiceConnected: a stopped service, or one paused on another list,
            // starts the track; a service playing or paused on this list is left alone.
            playNow = (audioService.isStopped() || (audioService.isPaused() && !samePlaylist));
            if (playNow)
                playTrackAt(autoPlayTrack);
            // The request is consumed even when nothing was started, so a later refresh does not
            // play it.
            autoPlayTrack = -1;
        } else if (!autoPlayPending)
            return;
        else {
            boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
                playTrackAt(0);
        }
        autoPlayPending = false;
    }

    // Hands the given playlist to the audio service, keeping the service's current track selected.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService == null || newPlaylist == null)
            return;
        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null) {
            // From the receivers playlist is already newPlaylist, so this test holds and only the
            // identity check with the service's list decides. A service list that is not the same
            // list returns here and keeps its own list.
            if (playlist == newPlaylist || !servicePlaylist.matches(playlist)) {
                if (!servicePlaylist.isSameAs(newPlaylist))
                    return;
                // Find the track the service is really playing. Its index is trusted only while both
                // lists are in the same order and it still points at the service's current item.
                // Otherwise the new list is searched by item, then by URI, and -1 is used if
                // neither is found.
                int currentIndex = servicePlaylist.getCurrentIndex();
                // Example: the service's index is 3 but the new list was shuffled into another
                // order, so matches fails; the service's current item is then looked up and, if
                // found at 7, the new list is set to index 7.
                if (currentIndex == -1 || !servicePlaylist.matches(newPlaylist) || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        currentIndex = newPlaylist.indexOf(currentItem);
                        if (currentIndex == -1)
                            currentIndex = newPlaylist.indexOfUri(currentItem.uri);
                    } else
                        currentIndex = -1;
                }
                // An index of -1 or one out of range leaves the new list's current index
                // unchanged.
                if (newPlaylist.isValidIndex(currentIndex))
                    newPlaylist.setCurrentIndex(currentIndex);
            }
            // The new list takes over the service's playback state before it replaces the
            // service's list.
            newPlaylist.playerState = audioService.getState();
        }
        audioService.setPlaylist(newPlaylist);
        audioService.retryCount = 0;
    }

    @Override
    public void onDestroy() {
        // A running lookup is cancelled so it cannot open dialogs on a destroyed activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackItem = null;
        // The reference is cleared; the binding itself was released in onStop.
        audioService = null;
        if (titleBlinker != null) titleBlinker.stop();
        super.onDestroy();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are reloaded on restart: an EXPANDED status triggers a fresh
        // expansion, a SAVED status a load accepting files up to one day old.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus playlistStatus = Audio602846_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if (playlistStatus == PlaylistStatus.SAVED) {
                long maxAgeMilliSecs = 1000 * 60 * 60 * 24;
                loadPlaylist(maxAgeMilliSecs);
            }
        }
    }

    /**
     * Builds the share text for an item: the title with any artist, album and year in parentheses,
     * followed by the URI when the item has one, or the URI alone when there is no title, inside
     * the listening_to string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Example: title "Song", artist "A", no album, year "1999" gives "Song (A, 1999)".
                if (hasArtist || hasAlbum || hasYear) {
                    // Append the known details as "title (artist, album, year)"
                    StringBuilder details = new StringBuilder();
                    if (hasArtist)
                        details.append(artist);
                    if (hasAlbum) {
                        if (details.length() > 0)
                            details.append(", ");
                        details.append(album);
                    }
                    if (hasYear) {
                        if (details.length() > 0)
                            details.append(", ");
                        details.append(year);
                    }
                    title = title + " (" + details + ")";
                }
                // Items with a URL get it appended after a space, giving for instance "Song (A,
                // 1999) " followed by the URI.
                text = item.hasUrl() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            } else if (item.uri != null && item.uri.length() > 0) {
                text = item.uri;
            }
        }
        // An item that is null or has neither title nor URI gives an empty text inside the format.
        return getString(R.string.listening_to, text);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // True marks the item as handled here, skipping the base class; the shuffle items leave it
        // false, so the base class also receives them.
        boolean isShuffling = false;
        int itemId = item.getItemId();
        if (itemId == R.id.refresh) {
            // The scroll position is saved before expansion replaces the list.
            saveListPosition();
            expandPlaylist();
            isShuffling = true;
            eventName();
            getString(R.string.Audio602846_activity_title);
            // Records a refresh event for this activity.
            Analytics.logEvent("Audio", "Refresh", "Audio602846");
        } else if (itemId == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
            isShuffling = true;
        } else if (itemId == R.id.share) {
            // Share text prefers the service's now-playing text and current URL, then the activity
            // list's current item, then a label looked up by trackIndex.
            String nowPlaying = "";
            if (audioService != null && audioService.isPrepared()) {
                String nowPlayingText = audioService.getNowPlayingText();
                // The no-track placeholder is not shared as a title.
                if (nowPlayingText != null && nowPlayingText.length() > 0 && !nowPlayingText.equals(getString(R.string.no_track)))
                    nowPlaying = getString(R.string.listening_to, nowPlayingText);

                AudioItem currentItem = audioService.getCurrentItem();
                if (currentItem != null && currentItem.hasUrl()) {
                    if (nowPlaying.length() > 0)
                        nowPlaying += " ";
                    nowPlaying += currentItem.uri;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                AudioItem currentItem = playlist.getCurrentItem();
                nowPlaying = buildNowPlayingText(currentItem);
            }
            if (nowPlaying.length() == 0)
                nowPlaying = getString(R.string.listening_to, TrackLabels.getLabel(this, trackIndex));
            Intent i = new Intent(android.content.Intent.ACTION_SEND);
            i.setType("text/plain");
            i.putExtra(Intent.EXTRA_TEXT, nowPlaying);
            startActivity(i);
            isShuffling = true;
        } else if (itemId == R.id.shuffle_mode_off) {
            Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            setShuffleMode(shuffleMode, null);
        } else if (itemId == R.id.shuffle_mode_on) {
            Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
            setShuffleMode(shuffleMode, null);
        } else if (itemId == R.id.repeat_mode_off) {
            // Repeat items act and count as handled only when a playlist exists; with none they
            // fall through to the base class.
            if (playlist != null) {
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                setRepeatMode(repeatMode, null);
                isShuffling = true;
            }
        } else if (itemId == R.id.repeat_mode_single) {
            if (playlist != null) {
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
                setRepeatMode(repeatMode, null);
                isShuffling = true;
            }
        } else if (itemId == R.id.repeat_mode_all) {
            if (playlist != null) {
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                setRepeatMode(repeatMode, null);
                isShuffling = true;
            }
        }
        else if (itemId == R.id.goto_current_track)
        {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            isShuffling = true;
        }
        return (isShuffling || super.onOptionsItemSelected(item));
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // Item id -1 carries no track, so it goes to the base class.
        if (itemId == -1)
            return super.onContextItemSelected(item);

        boolean handled = true;
        // The group id picks the action and the item id carries the track index, as set by
        // onCreateItemContextMenu.
        int groupId = item.getGroupId();
        switch (groupId) {
            case 1: // Ringtone
                if (ringtoneMenuEnabled) {
                    // Write-settings access is checked first; without it the user is sent to the
                    // system screen, and the storage step continues from onActivityResult.
                    if (canWriteSettings())
                        requestFileAccess(1, itemId);
                    else
                        requestSettingsAccess(1, itemId);
                }
                break;
            case 2: // Notification sound
                if (notificationMenuEnabled) {
                    if (canWriteSettings())
                        requestFileAccess(2, itemId);
                    else
                        requestSettingsAccess(2, itemId);
                }
                break;
            case 3: // Alarm sound
                if (alarmMenuEnabled) {
                    if (canWriteSettings())
                        requestFileAccess(3, itemId);
                    else
                        requestSettingsAccess(3, itemId);
                }
                break;
            case 4: // Share
                if (shareContextEnabled) {
                    Intent i = null;
                    if (playlist != null) {
                        // The selected item, not the current one, is turned into share text.
                        AudioItem selectedItem = playlist.getItem(itemId);
                        if (selectedItem != null) {
                            String shareText = buildNowPlayingText(selectedItem);
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to, TrackLabels.getLabel(this, trackIndex));
                            }
                            i = new Intent(Intent.ACTION_SEND);
                            i.setType("text/plain");
                            i.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (i != null) {
                        startActivity(i);
                    }
                }
                break;
            case 6: // Show track info
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(itemId);
                    if (selectedItem != null) {
                        // The item is stored before showDialog(3), whose onPrepareDialog starts
                        // the matching lookup.
                        gettingTrackItem = selectedItem;
                        showDialog(3);
                    }
                }
                break;
            case 11: // Download and autoplay
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(itemId);
                    // Only cacheable, non-live items can be downloaded.
                    if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.type.isLiveStream()) {
                        // Build the intent
                        int requestCode = RequestCodes.next();
                        Playlist recipient = this.playlist;
                        String trackTitle = selectedItem.title;
                        Intent startIntent = new Intent("net.mivorio.dev528355.app520497.audio.action.PLAY", null,
                                this, AudioService.class);
                        startIntent.putExtra("net.mivorio.dev528355.app520497.extra.TRACK_INDEX", itemId);
                        startIntent.putExtra("net.mivorio.dev528355.app520497.extra.PLAYER_TYPE", 0);
                        if (recipient != null)
                            startIntent.putExtra("net.mivorio.dev528355.app520497.extra.PLAYLIST_ID",
                                    recipient.id);
                        // The playlist id and manager prefix let the service find this list when
                        // the download completes.
                        startIntent.putExtra("net.mivorio.dev528355.app520497.extra.PLAYLIST_MANAGER_PREFIX", Audio602846_PlaylistManager.getPrefix());
                        if (trackTitle != null && !trackTitle.isEmpty())
                            startIntent.putExtra("net.mivorio.dev528355.app520497.extra.TITLE", trackTitle);
                        // Wrapped in a PendingIntent so the service can reload the saved playlist
                        // file when it needs it.
                        Intent loadIntent = Audio602846_PlaylistManager.createLoadIntent(this, "Audio602846_playlist.json");
                        startIntent.putExtra("net.mivorio.dev528355.app520497.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(
                                        this, RequestCodes.next(), loadIntent, 0));
                        // The cache service fires this PendingIntent to start playback once the
                        // download completes.
                        PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, startIntent, 0);
                        if (autoPlayIntent != null) {
                            // A bound cache service is called directly; otherwise the download is
                            // requested by intent with the same autoplay data.
                            if (cacheService != null) {
                                cacheService.download(selectedItem.uri, false, true,
                                        autoPlayIntent);
                            } else {
                                Intent downloadIntent = new Intent("net.mivorio.dev528355.app520497.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("net.mivorio.dev528355.app520497.extra.FROM_URI", selectedItem.uri);
                                downloadIntent.putExtra("net.mivorio.dev528355.app520497.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("net.mivorio.dev528355.app520497.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                startService(downloadIntent);
                            }
                            eventName();
                            getString(R.string.Audio602846_activity_title);
                            Analytics.logEvent("Audio", "Play", "Audio602846");
                        } else
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();

                    }
                }
                break;
            case 12: // Download
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(itemId);
                    if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.type.isLiveStream()) {
                        // Plain download: queued directly if bound, otherwise requested by intent
                        // with autoplay off.
                        if (cacheService != null)
                            cacheService.queueDownload(selectedItem.uri);
                        else {
                            Intent downloadIntent = new Intent("net.mivorio.dev528355.app520497.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("net.mivorio.dev528355.app520497.extra.FROM_URI", selectedItem.uri);
                            downloadIntent.putExtra("net.mivorio.dev528355.app520497.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                break;
            case 13: // Cancel download
                // Cancelling needs the bound cache service; without it nothing is sent.
                if (playlist != null && cacheService != null) {
                    AudioItem selectedItem = playlist.getItem(itemId);
                    if (selectedItem != null)
                        cacheService.cancelDownload(selectedItem.uri);
                }
                break;
            case 14:
            case 15: // Play track
                // Groups 14 and 15 both start the selected track and record a play event.
                playTrackAt(itemId);
                eventName();
                getString(R.string.Audio602846_activity_title);
                Analytics.logEvent("Audio", "Play", "Audio602846");
                break;
            case 16: // Pause
                if (audioService != null && playlist != null) {
                    // Pause and stop act only when the service plays this list and the selected
                    // row is its current track.
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case 17: // Stop
                if (audioService != null && playlist != null) {
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case 18: // Restart
                if (audioService != null && playlist != null) {
                    boolean handledLocally = false;
                    // On the current track the player seeks to 0 and the stored resume position is
                    // reset; on any other track only the resume position is reset, which needs the
                    // cache service.
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null)
                            cacheService.setResumePosition(playlist.getUri(itemId), 0);
                        handledLocally = true;
                    } else if (cacheService != null) {
                        cacheService.setResumePosition(playlist.getUri(itemId), 0);
                        handledLocally = true;
                    }
                    // Rows are redrawn only if a reset happened.
                    if (handledLocally) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;
            case 19: // Delete from device
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(itemId);
                    if (selectedItem != null) {
                        // A bound cache service deletes the file directly; otherwise a delete
                        // intent is sent.
                        if (cacheService != null)
                            cacheService.deleteCached(selectedItem.uri);
                        else {
                            Intent downloadIntent = new Intent("net.mivorio.dev528355.app520497.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("net.mivorio.dev528355.app520497.extra.FROM_URI", selectedItem.uri);
                            startService(downloadIntent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }

        return handled;
    }

    // ----------------------- Context Menu ----------------------------

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int trackIndex) {
        // Builds the long-press menu for a row; the track index becomes each entry's item id so
        // onContextItemSelected can find the track.
        if (playlist == null || !playlist.isValidIndex(trackIndex))
            return;

        AudioItem selectedItem = playlist.getItem(trackIndex);
        if (selectedItem != null) {
            // The info entry is offered only when the track's item exists; the header falls back
            // to a generic title otherwise.
            menu.setHeaderTitle(selectedItem.title);
            menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
        } else
            menu.setHeaderTitle(R.string.audio_context_menu_title);

        // The ringtone entry is offered only on devices with telephony.
        if (ringtoneMenuEnabled && hasTelephony())
            menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
        if (notificationMenuEnabled)
            menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
        if (alarmMenuEnabled)
            menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
        if (shareContextEnabled)
            menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
    }

    /**
     * Second permission step for setting a sound. The pending fields are stored first because the
     * permission callback and rationale dialog finish the request later; the request code equals
     * the request type, 1 to 3, so onRequestPermissionsResult maps it back.
     */
    private void requestFileAccess(int requestType, int trackIndex) {
        pendingRequestType = requestType;
        pendingTrackIndex = trackIndex;

        // First, make certain we have permission to write
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // If a rationale is due, the dialog asks first; OK requests the permission, Cancel,
            // other buttons or dismissing clear the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        switch (i) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio602846.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                                break;
                            default:
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                    }
                });
                return;
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestType);
                return;
            }
        }

        // With permission already held the sound is set at once and the pending request cleared.
        switch (requestType) {
            case 1:
                setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
        }
        pendingRequestType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Before API 23 write-settings permission is granted at install time, so it counts as held.
     */
    private boolean canWriteSettings () {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            return true;
        else {
            // We need permission to write system settings in order to save the audio.
            return Settings.System.canWrite(this);
        }
    }

    /**
     * Stores the pending request and asks to open the system screen that grants this app
     * write-settings access; onActivityResult with code 50 continues from there.
     */
    private void requestSettingsAccess(final int requestType, int trackIndex) {
        pendingRequestType = requestType;
        pendingTrackIndex = trackIndex;
        // Take the user to the settings UI
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                switch (i) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI opens the settings page for this app directly.
                        settingsIntent.setData(Uri.parse("package:net.mivorio.dev528355.app520497"));
                        startActivityForResult(settingsIntent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                        break;
                    default:
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialogInterface) {
                pendingRequestType = -1;
                pendingTrackIndex = -1;
                return;
            }
        });
    }

    /**
     * Checks, in order, mounted external storage, a playlist, a valid index, a non-live item and
     * telephony for ringtones, with a toast for each failure, then hands the item, the playlist
     * folder and the sound type to SetRingtoneService.
     */
    private void setAsSound (int trackIndex, int ringtoneType) {
        if (!isStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem selectedItem = null;
        if (playlist != null) {
            selectedItem = (playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null);
            if (selectedItem != null) {
                if (selectedItem.type.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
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
        // A ringtone on a device without telephony is refused, while notification and alarm sounds
        // go ahead.
        if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, (R.string.unable_to_set_ringtone_on_wifi), Toast.LENGTH_LONG).show();
            return;
        }
        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("net.mivorio.dev528355.app520497.SetRingtoneService.AUDIO_ITEM", selectedItem);
        intent.putExtra("net.mivorio.dev528355.app520497.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("net.mivorio.dev528355.app520497.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        startService(intent);
    }

    private boolean hasTelephony() {
        TelephonyManager manager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE, as on
        // devices without a phone radio, counts as absent.
        return (manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private static boolean isStorageMounted() {
        // True only in the MEDIA_MOUNTED state, which excludes read-only mounts.
        return (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()));
    }

    /**
     * Maps the RingtoneManager types used by setAsSound to display names; any other type throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int soundType) {
        int stringResId = 0;
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                stringResId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                stringResId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                stringResId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(soundType));
        }

        return getString(stringResId);
    }

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR broadcasts of SetRingtoneService.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"net.mivorio.dev528355.app520497.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "net.mivorio.dev528355.app520497.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Handles player broadcasts only while the service is on this activity's list; all others are
     * ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!hasCurrentTrack())
                return;

            if ("net.mivorio.dev528355.app520497.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("net.mivorio.dev528355.app520497.extra.STATE");
                intent.getIntExtra("net.mivorio.dev528355.app520497.extra.PLAYER_TYPE", 0);
                // The STATE extra must name a PlaybackState constant; Enum.valueOf throws
                // otherwise, including on null.
                AudioService.PlaybackState playerState = AudioService.PlaybackState.valueOf(stateName);
                switch (playerState) {
                    // Preparing shows the pause button and a zeroed position before playback
                    // really starts.
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;
                    case Playing:
                        // refreshControls reads the now-prepared player and restarts the position
                        // polling.
                        refreshControls();
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        // A pause starts the blinking time display; Playing, Preparing and Stopped
                        // stop it.
                        if (titleBlinker != null)
                            titleBlinker.start();
                        break;
                    case Stopped:
                        // The seek bar is looked up again if onStop cleared the field.
                        if (seekBar == null)
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopTitleBlink();
                        // A stopped player clears a real title but leaves the no-track placeholder
                        // in place.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;
                }
                // Row states depend on the player state, so every state change redraws the list.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if ("net.mivorio.dev528355.app520497.broadcast.POSITION_CHANGED".equals(action)) {
                // Position broadcasts update the bar only while the seek bar reference is set.
                if (seekBar != null) {
                    int position = intent.getIntExtra("net.mivorio.dev528355.app520497.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("net.mivorio.dev528355.app520497.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String titleText = intent.getStringExtra("net.mivorio.dev528355.app520497.extra.NOW_PLAYING_TEXT");
                // An empty text shows the placeholder; a stopped player clears a real title,
                // matching the Stopped case above.
                if (titleText == null || titleText.length() == 0)
                    titleText = getString(R.string.no_track);
                else if (audioService != null) {
                    if (audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track)))
                        titleText = "";
                }
                setTrackTitle(titleText);
            } else if (!"net.mivorio.dev528355.app520497.broadcast.TRACK_CHANGED".equals(action)
                    && "net.mivorio.dev528355.app520497.broadcast.ERROR".equals(action)) {
                // Error broadcasts show their message in the title; TRACK_CHANGED causes no change
                // here.
                String errorMessage = intent.getStringExtra("net.mivorio.dev528355.app520497.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                    setTrackTitle(errorMessage);
            }
        }
    }
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Applies playlist manager results. A loaded or expanded list replaces the activity's list
     * with the stored modes, is synced to the service and redrawn; a failed load triggers an
     * expansion; an expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("net.mivorio.dev528355.app520497.Audio602846.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the list is replaced: the service has no list or plays the list
                // the activity held until now.
                boolean sameTrack = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));
                // Apply the saved repeat and shuffle modes to the loaded playlist
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist savedPlaylist = Audio602846_PlaylistManager.getPlaylist();
                if (savedPlaylist != null) {
                    playlist = savedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // The loaded list is written back so it carries the stored modes.
                    savePlaylist();
                    // When the service was on the old list it is switched to the new one even if
                    // syncServicePlaylist kept its own list.
                    if (sameTrack) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                    refreshControls();
                    if (audioService != null && hasCurrentTrack() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (titleBlinker != null)
                            titleBlinker.start();
                    }
                }
            } else if ("net.mivorio.dev528355.app520497.Audio602846.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved list, so it is rebuilt from resources; expandPlaylist asks the
                // manager to save the result.
                expandPlaylist();
            } else if ("net.mivorio.dev528355.app520497.Audio602846.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean sameTrack = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));
                // Apply the saved repeat and shuffle modes to the expanded playlist
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expandedPlaylist = Audio602846_PlaylistManager.getPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // Same handover as after a load, without an extra save because expandPlaylist
                    // already requested saving after expanding.
                    if (sameTrack) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }
                // The spinner stops even if the manager returned no list.
                stopRefreshSpinner();
            } else if (!"net.mivorio.dev528355.app520497.Audio602846.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "net.mivorio.dev528355.app520497.Audio602846.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // Enum.valueOf throws if the status string is not a PlaylistStatus name; only
                    // ERROR_EXPANDING has an effect.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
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

    @Override
    protected boolean shouldShowAds() {
        // Delegates to the shared gate with this activity and the key "none".
        return sFeatureGate.isAllowed(this, "none");
    }

    @Override
    protected String getActivityType() { return "Audio"; }

    @Override
    protected String getActivityTitle() {
        return getString(R.string.Audio602846_activity_title);
    }

    @Override
    protected void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public String[] getActivityClasses() {
        // The activity class names come from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Sets the active and inactive tints and applies them to the controls. -1 derives the active
     * colour as the contrast colour of the toolbar theme's primary; any other value is used as
     * given. The inactive colour is derived from the primary and the active colour, or equals the
     * active colour when the theme does not resolve.
     */
    private void applyThemeColors(int colorScheme) {
        // Example: with -1 and no toolbar theme, activeIconColor keeps its current value, starting
        // at the 0xDFFFFFFF default.
        if (colorScheme == -1) {
            int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                int primaryColor = ThemeUtils.getPrimaryColor(this, theme);
                activeIconColor = ThemeUtils.getContrastColor(primaryColor);
            }
        } else
            activeIconColor = colorScheme;

        inactiveIconColor = activeIconColor;
        int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            int primaryColor = ThemeUtils.getPrimaryColor(this, theme);
            inactiveIconColor = ThemeUtils.getInactiveColor(primaryColor, activeIconColor);
        }

        // Play, pause, previous, next and the texts take the active colour; shuffle and repeat
        // start inactive until updateShuffleIcon and updateRepeatIcon tint them by mode.
        ImageView playImage = (ImageView) findViewById(R.id.play);
        if (playImage != null)
            playImage.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        ImageView pauseImage = (ImageView) findViewById(R.id.pause);
        if (pauseImage != null)
            pauseImage.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        TextView titleText = (TextView) findViewById(R.id.track_title);
        if (titleText != null)
            titleText.setTextColor(activeIconColor);
        TextView curentTimeText = (TextView) findViewById(R.id.time_current);
        if (curentTimeText != null)
            curentTimeText.setTextColor(activeIconColor);

        ImageView prevImage = (ImageView) findViewById(R.id.prev);
        if (prevImage != null)
            prevImage.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        ImageView nextImage = (ImageView) findViewById(R.id.next);
        if (nextImage != null)
            nextImage.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        ImageView shuffleImage = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleImage != null)
            shuffleImage.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
        ImageView repeatImage = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatImage != null)
            repeatImage.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);

        TextView totalTimeText = (TextView) findViewById(R.id.time_total);
        if (totalTimeText != null)
            totalTimeText.setTextColor(activeIconColor);
    }

    @Override
    protected void applyColors(int backgroundColor, int iconColor) {
        // -1 keeps the current background; the icon colour is passed on, so -1 there means derive
        // from the theme.
        if (backgroundColor != -1) {
            this.musicControlsColor = backgroundColor;
            LinearLayout controlsContainer = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsContainer != null) {
                controlsContainer.setBackgroundColor(musicControlsColor);
            }
        }
        applyThemeColors(iconColor);
    }

    @Override
    public void refreshAds()
    {
        super.refreshAds();
        // Reloads the banner after the base class refresh.
        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Return from the write-settings screen. If access is still missing the pending request is
        // dropped; if granted, the storage permission step runs for it.
        if (requestCode == 50) {
            if (!canWriteSettings()) {
                pendingRequestType = -1;
                pendingTrackIndex = -1;
            } else {
                if (pendingRequestType != -1 && pendingTrackIndex != -1)
                    requestFileAccess(pendingRequestType, pendingTrackIndex);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            // Dialog 2 shows track info. The view is kept in trackInfoView so onPrepareDialog and
            // onSaveInstanceState can reach its fields and scroll position.
            case 2: {
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);

                return new AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // Closing the dialog by OK or cancel clears the flag, so it is not
                                // restored after recreation.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            }
            // Dialog 3 is the indeterminate wait shown while a lookup runs; cancelling it cancels
            // the task and removes the dialog so the next showDialog(3) creates and prepares it
            // anew.
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface iface) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            }
        }
        return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // For dialog 2, each field group of heading, divider and text is shown only when its value
        // is non-empty and hidden otherwise; the title falls back to a no-title string.
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null)
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                View artistHeading = (View) trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = (View) trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.VISIBLE);
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.GONE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.GONE);
                    if (artistText != null)
                        artistText.setVisibility(View.GONE);
                }
                View albumHeading = (View) trackInfoView.findViewById(R.id.album_heading);
                View albumLine = (View) trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.VISIBLE);
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.GONE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.GONE);
                    if (albumText != null)
                        albumText.setVisibility(View.GONE);
                }
                View yearHeading = (View) trackInfoView.findViewById(R.id.year_heading);
                View yearLine = (View) trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.VISIBLE);
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.GONE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.GONE);
                    if (yearText != null)
                        yearText.setVisibility(View.GONE);
                }
                View shoutcastHeading = (View) trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = (View) trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastText != null)
                        shoutcastText.setVisibility(View.GONE);
                }
                View descriptionHeading = (View) trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = (View) trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.VISIBLE);
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll runs after the dialog has laid out the text;
                            // the saved offset restores the position held before recreation.
                            scrollView.post(new Runnable() {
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
                    if (descriptionText != null)
                        descriptionText.setVisibility(View.GONE);
                }
            }
        } else if (id == 3) {
            // Preparing dialog 3 starts the lookup for gettingTrackItem, so each showDialog(3)
            // begins a new task.
            final AudioItem selectedItem = gettingTrackItem;
            if ( selectedItem != null ) {
                if ( selectedItem.type.isLiveStream() ) {
                    // A live stream is queried only when its URI differs from lastBadHtml;
                    // otherwise the info dialog opens at once with an empty result.
                    if ( isNewHtml(selectedItem.uri) ) {
                        gettingTrackItem = selectedItem;
                        StreamInfoTask.ResultListener listener = new Audio602846_TrackInfoResultListener(this, selectedItem);
                        StreamInfoTask streamTask = new StreamInfoTask(listener);
                        trackInfoTask = streamTask;
                        streamTask.execute(new String[] { selectedItem.uri });
                    } else
                        showTrackInfo(selectedItem, LoadResult.empty());
                } else {
                    gettingTrackItem = selectedItem;
                    TrackInfoListener listener = new Audio602846_TrackInfoLoadedListener(this, selectedItem);

                    // Bundled assets are read through a file descriptor; other items are fetched
                    // by RemoteInfoTask from their URI.
                    if ( selectedItem.isAsset() ) {
                        AssetInfoTask assetTask = new AssetInfoTask(listener);
                        trackInfoTask = assetTask;
                        try {
                            String fileName = selectedItem.uri;
                            String assetDirectory = playlist != null ? playlist.folder : null;
                            // Example: folder "sounds" and URI "a.mp3" open "sounds/a.mp3"; a null
                            // or empty folder opens the URI as given.
                            String assetFile = (assetDirectory == null || "".equals(assetDirectory) ? fileName : assetDirectory + "/" + fileName);
                            AssetFileDescriptor afd = getAssets().openFd(assetFile);
                            assetTask.execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException e) {
                            // A failed open clears the lookup and posts showTrackInfo with no
                            // result, so the dialog shows the item's own title and description.
                            e.printStackTrace();
                            trackInfoTask = null;
                            gettingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    public void run() {
                                        showTrackInfo(selectedItem, null);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
                        trackInfoTask = remoteTask;
                        remoteTask.execute(new String[]{selectedItem.uri});
                    }
                }
            } else {
                // With no item to look up the dialog is removed, posted so it runs after the
                // current callback returns.
                if (handler != null) {
                    handler.post(new Runnable() {
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }
            }
        }
    }

    /** Forgets the running track info lookup and the item it was for. */
    void clearTrackInfoTask() {
        trackInfoTask = null;
        gettingTrackItem = null;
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
     * Ends a lookup and shows its result. The task state is cleared at once, and the dialog work
     * is posted to the handler so it runs on the activity's thread.
     */
    void showTrackInfo(final AudioItem selectedItem, final LoadResult result) {
        trackInfoTask = null;
        gettingTrackItem = null;
        if (handler != null) {
            handler.post( new Runnable() {
                public void run() {
                    removeDialog(3);
                    String statusString;
                    // A null or empty result shows just the item's title and an empty status.
                    if (result != null && result != LoadResult.empty()) {
                        String newline = System.getProperty("line.separator");
                        // Example: item title "Radio" with song title "Tune" gives "Radio", a
                        // blank line, then "Tune".
                        trackInfoTitle = (result.getSongTitle().length() > 0 ? selectedItem.title + newline + newline + result.getSongTitle() : selectedItem.title);
                        // The status text stacks online or offline, current and unique listeners,
                        // peak, maximum and bitrate on separate lines.
                        statusString = (result.online != 0 ?
                                getString(R.string.metadata_status_online) :
                                getString(R.string.metadata_status_offline))
                                + newline + getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) +
                                newline + getString(R.string.metadata_peak_listeners, result.peakListeners) +
                                newline + getString(R.string.metadata_max_listeners, result.maxListeners) +
                                newline + getString(R.string.metadata_bitrate, result.bitrate);
                    } else {
                        trackInfoTitle = selectedItem.title;
                        statusString = "";
                    }
                    trackInfoAlbum = "";
                    trackInfoArtist = "";
                    trackInfoYear = "";
                    // The status text is shown in the shoutcast field, while album, artist and
                    // year are cleared.
                    trackInfoShoutcast = statusString;
                    trackInfoDescription = selectedItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // The info dialog opens scrolled to the top, since trackInfoScrollY was just
                    // reset.
                    showDialog(2);
                    isNewHtml(selectedItem.uri);
                }
            } );
        }
    }

    /**
     * True for any non-null URI that differs from lastBadHtml; with lastBadHtml null every
     * non-null URI counts as new.
     */
    private boolean isNewHtml(final String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, final String[] permissions, final int[] grantResults) {
        // Request codes 1 to 3 are the request types from requestFileAccess; a denied or
        // interrupted request, with empty results, does nothing.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        // The pending request is cleared whatever the outcome, so a later grant cannot replay it.
        pendingRequestType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    public void onItemClick(final int trackIndex) {
        // Negative indexes, such as a row with no adapter position, are ignored; otherwise the
        // tapped track plays and a play event is recorded.
        if (trackIndex >= 0) {
            playTrackAt(trackIndex);
            eventName();
            getString(R.string.Audio602846_activity_title);
            Analytics.logEvent("Audio", "Play", "Audio602846");
        }
    }
}
