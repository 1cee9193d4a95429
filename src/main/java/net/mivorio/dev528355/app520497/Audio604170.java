/*
 * An Android activity that lists a playlist's tracks in a RecyclerView above a panel of playback
 * controls. Playback runs through a bound AudioService, and per-track download state comes from a
 * bound AudioCacheService. The playlist is either built directly from resource arrays or loaded,
 * expanded and saved by a playlist manager service, which reports back by local broadcast to
 * PlaylistManagerReceiver. The playback service broadcasts state, position, now-playing text and
 * errors to AudioServiceReceiver, which updates the seek bar, time labels, play and pause buttons
 * and the blinking paused clock. Shuffle and repeat choices are kept in shared preferences and
 * applied to both this playlist and the service's playlist.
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

public class Audio604170 extends MivorioActivity implements
        View.OnClickListener,
        PlaylistAdapter.ContextMenuListener,
        PlaylistAdapter.ItemClickListener {
	private static boolean ready = true;
	/**
	 * Static, so every instance of this activity shares one policy; shouldShowAds asks it with the
	 * key "none".
	 */
	private static MivorioActivity.AdPolicy adGate = new MivorioActivity.AdPolicy();

    private TextView trackTitleView;		// shows the track title
	private TextView currentTimeView;		// shows current play time
	private TextView totalTimeView;			// shows total track time
	private SeekBar	seekBar;				// player seek bar
	private ImageButton playButton;			// player play button
	private ImageButton pauseButton;		// player pause button
	private Playlist playlist;				// the playlist
	/**
	 * Both colours start with the same value and are replaced by applyThemeColor. activeColor
	 * tints the main controls and the enabled shuffle and repeat indicators; inactiveColor tints
	 * those indicators when their mode is off.
	 */
	private int activeColor = 0xDFFFFFFF;
	private int inactiveColor = 0xDFFFFFFF;
	/**
	 * Cleared only by onServiceDisconnected and onStop, while audioService itself keeps its
	 * reference until onDestroy.
	 */
	private boolean serviceBound = false;	// true if we're bound to the audio service
	/**
	 * Set before bindService returns its connection, so a second onStart during a pending bind
	 * does not bind again; onStop unbinds when either this or serviceBound is set.
	 */
	private boolean bindRequested = false;	// true if we're waiting for bind complete
 	private AudioService audioService;		// the audio service
	protected RecyclerView recycler;		// the RecyclerView
	protected LinearLayoutManager layoutManager;

	/**
	 * The trackInfo strings are filled by fillTrackInfo, shown by onPrepareDialog for dialog 2,
	 * and saved and restored through the instance state bundle so the dialog can be rebuilt after
	 * recreation.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * True from the moment dialog 2 is shown until its OK button or cancel clears it;
	 * onSaveInstanceState saves it and reads the dialog's scroll offset only while it is set.
	 */
	boolean showingTrackInfo;
	/**
	 * Inflated in onCreateDialog and kept so onPrepareDialog and onSaveInstanceState can reach its
	 * child views.
	 */
	private View trackInfoView;
	int trackInfoScrollY;
	/**
	 * Compared with a live stream's uri by differsFromLastBad; when they are equal, the track info
	 * lookup is skipped and an empty result is shown instead.
	 */
	volatile String lastBadHtml;
	/**
	 * The item whose info is being looked up while progress dialog 3 is up; restoring a non-null
	 * value in onCreate counts as showing track info.
	 */
	AudioItem trackItem;
	/**
	 * The running lookup task, cancelled by onDestroy and by cancelling dialog 3, and cleared once
	 * results are shown.
	 */
	TrackInfoTask trackInfoTask;

	private MenuItem refreshItem;			// refresh action: used to start and stop the animated reload icon
	private boolean refreshing;				// true if we're doing something that requires a refresh icon
	private boolean refreshNeeded;			// true if the refresh icon is needed
	private boolean playlistExpandable;		// true if the playlist is from resources and needs expanding
	private boolean autoPlayPending;        // true if the first track should start once the playlist is ready
    private int controlsBackground;         // background color for playback controls
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
     */
    private boolean retaining;              // if saving state for configuration change
    /**
     * The last text passed to setTrackTitle, even when the title view was missing. It is saved
     * across recreation and compared with the no_track string to decide whether a title may be
     * replaced.
     */
    private String statusText;
    private AdManager adLoader;
    /**
     * Started by cacheConnection once the cache service is bound, and cancelled in onStop.
     */
    private CacheSyncTask cacheSyncTask;

	/**
	 * Not assigned anywhere in this class; when a share text comes out empty, it is passed to
	 * TrackLabels.getLabel to build one.
	 */
	int selectedTrack = -1;
    // these next 2 are to handle Android M permission manifest request result
    private int pendingType = -1;
    /**
     * pendingType holds the sound kind (1 ringtone, 2 notification, 3 alarm), which doubles as the
     * permission request code, and pendingTrack holds the playlist index. Both return to -1 when
     * the flow finishes or is declined.
     */
    private int pendingTrack = -1;
    /**
     * Re-read from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Created once by showMessage and reused, so a new message replaces the text of the visible
     * toast.
     */
    private Toast messageToast = null;
    /**
     * The allow flags gate both adding the context menu entries and acting on them; all start true
     * and are not changed in this class.
     */
    private boolean allowRingtone = true;
    private boolean allowNotification = true;
    private boolean allowAlarm = true;
    private boolean allowShare = true;
    private boolean showShareAction = true;
    /**
     * Toggled on each blinkTimer tick to alternate the current time label between visible and
     * invisible.
     */
    private boolean blinkVisible = false;
    /**
     * Built while the activity is constructed, so runnables posted to it run on that thread's
     * looper, where the dialog methods are called.
     */
    private final Handler handler = new Handler();
    /**
     * Holds the display rotation read at the end of onCreate.
     */
    private int lastRotation = -1;
	/**
	 * Track index from the launching intent's AutoPlayTrack extra, -1 meaning none. It is consumed
	 * once, by whichever of the playback connection or refreshPlaylistView sees both a playlist
	 * and the service first.
	 */
	private int autoPlayTrack = -1;

    // Bound to the audio cache service
    private AudioCacheService cacheService;
    /**
     * Set to true in onStart right after bindService, before the connection arrives, so onStop
     * unbinds even a bind that has not completed.
     */
    private boolean cacheBound;
    private ServiceConnection cacheConnection = new ServiceConnection() {
        // callback for after binding
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder is expected to be a ServiceBinder wrapping a reference to the service;
            // any other binder type fails this cast.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            // The data file is chosen and the per-activity file merged in before the sync task
            // starts, because doInBackground reads the cache service's state for every item.
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.mergeAndDelete("Audio604170_cache.dat");
            // The task reads playlist, audioService and cacheService through the activity field,
            // so that field must be set before execute.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio604170.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // Only the bound flag and adLoader are cleared; cacheService keeps its reference.
            adLoader = null;
        }
    };

	/**
	 * Resolution order: saved preference, then the local playlist, then the service's playlist,
	 * then OFF. Because getSavedRepeatMode supplies OFF as the default whenever preferences exist,
	 * the later fallbacks only apply if getPrefs returned null.
	 */
	private Playlist.RepeatMode getRepeatMode() {
	    Playlist.RepeatMode repeat = getSavedRepeatMode();

	    if (repeat == null) {
	        if (playlist != null) {
	            repeat = playlist.repeatMode;
            }
            else if (audioService != null) {
                repeat = audioService.getRepeatMode();
            }
            else {
                repeat = Playlist.RepeatMode.OFF;
            }
        }

	    return repeat;
    }

	/**
	 * Same resolution order as getRepeatMode: saved preference, local playlist, service, then
	 * SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
	    Playlist.ShuffleMode shuffle = getSavedShuffleMode();

	    if (shuffle == null) {
	        if (playlist != null) {
	            shuffle = playlist.shuffleMode;
            }
            else if (audioService != null) {
                shuffle = audioService.getShuffleMode();
            }
            else {
                shuffle = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

	    return shuffle;
    }

	private Playlist.RepeatMode getSavedRepeatMode() {
	    Playlist.RepeatMode repeat = null;
	    SharedPreferences prefs = getPrefs();

	    if (prefs != null) {
            String repeatMode = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            // valueOf throws IllegalArgumentException if the stored string is not the name of a
            // RepeatMode constant.
            repeat = Playlist.RepeatMode.valueOf(repeatMode);
        }

		return repeat;
	}

	private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode shuffle = null;
        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            String shuffleMode = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            // valueOf throws IllegalArgumentException if the stored string is not the name of a
            // ShuffleMode constant.
            shuffle = Playlist.ShuffleMode.valueOf(shuffleMode);
        }

		return shuffle;
	}

	/**
	 * A fixed, private preferences file holding REPEAT_MODE and PLAYLIST_MODE; it is separate from
	 * the per-activity preferences used for the scroll position.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("net.mivorio.dev528355.app520497.AudioActivity", Context.MODE_PRIVATE);
	}

    @Override
    public void refreshAds() {
		super.refreshAds();
        // Reloads the banner into the content ad container after the superclass refresh.
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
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
        return getString(R.string.Audio604170_activity_title);
    }

    @Override
    protected boolean shouldShowAds() {
        // Delegates to the shared static policy with the fixed key "none".
        return adGate.isAllowed(this, "none");
    }

	/**
	 * Builds the controls and list, restores saved state, then chooses one of three ways to get
	 * the playlist: ask the manager to load or expand it, build it directly from resources, or,
	 * while the manager is busy, take whatever it currently holds.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		Intent intent;
		// This local shadows the field. The field receives the saved flag, while the local is also
		// set when a lookup item was restored; both feed the cache-age decision below.
		boolean showingTrackInfo = false;

		super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setActivityTitle(R.string.Audio604170_activity_title);

        // The control panel comes from a ViewStub that exists only in the first layout pass; after
        // inflation the stub is gone and findViewById returns null.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated root keeps its own id, so applyColors can find it as
            // R.id.music_controls.
            stub.setInflatedId(View.NO_ID);     // keep the inflated layout's own id
            View inflated = stub.inflate();

            if (inflated == null)
                stub.setVisibility(View.GONE);
        }

        // The fields are null on a fresh create; the checks also tolerate layouts that lack these
        // buttons.
        if (playButton == null)
		    playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
		    pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
		ImageButton button = (ImageButton) findViewById(R.id.prev);
		if (button != null)
			button.setOnClickListener(this);
		button = (ImageButton) findViewById(R.id.next);
		if (button != null)
			button.setOnClickListener(this);
        button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_repeat);
		if (button != null) {
            button.setOnClickListener(this);
        }

		// The list is required here: the calls below assume R.id.recycler exists in the content
		// layout.
		recycler = (RecyclerView)findViewById(R.id.recycler);

		// optimizations for static content
        recycler.setHasFixedSize(true);

        // use linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recycler.setLayoutManager(layoutManager);

		// Each key read here must match the key written in onSaveInstanceState, including the
		// exact spelling of LastBad7Html.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			this.showingTrackInfo = showingTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			trackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (trackItem != null)
				showingTrackInfo = true;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
            // Pushes the restored title back into the view so it survives rotation.
            if (statusText != null)
                setTrackTitle(statusText);
            // A pending refresh animation is carried over so onCreateOptionsMenu can start it once
            // the menu item exists.
            refreshing = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		intent = getIntent();
        if (intent != null) {
            // Read once here; -1 means no track should start automatically.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        // The manager's state decides the path: only when it is neither loading nor expanding does
        // the activity decide how to get the playlist.
        autoPlayPending = false;
        if (!Audio604170_PlaylistManager.isLoadingOrExpanding(this)) {
			// Expandability depends on the track types and files in the two resource arrays;
			// expandable playlists go through the manager service, which answers by broadcast.
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio604170_track_types, R.array.Audio604170_track_files);
			if (playlistExpandable) {
				refreshNeeded = true;
    			// if not coming back from track info, then it's okay to use a 1-day-old cached playlist
    			boolean loadImmediate = !this.showingTrackInfo && !showingTrackInfo;
                // Example: on a fresh start both flags are false, so maxAge is 24 * 60 * 60 * 1000
                // = 86,400,000 ms and a saved playlist up to one day old is used. Returning from
                // track info gives 0, which makes the manager treat any saved copy as too old.
                long maxAge = loadImmediate ? 24 * 60 * 60 * 1000 : 0;		// zero age forces expanding
                requestPlaylistLoad(maxAge);
			}
			else {
            	// copy tracks into playlist
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                // The id, files, titles, descriptions and types are fixed at build time; the modes
                // come from preferences so the user's last choice carries over.
                builder.id = "Audio604170/playlist_77";
                Playlist.PlaylistExpander resourceBuilder = builder.fromResources(this,
                        R.array.Audio604170_track_files,
                        R.array.Audio604170_track_titles,
                        R.array.Audio604170_track_descriptions,
                        R.array.Audio604170_track_types);
                resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                playlist = resourceBuilder.build();

                // Creates or updates the adapter and handles any pending auto-play.
                refreshPlaylistView();
			}
		}
		else {
            // After recreation the bundle has already restored these flags, so they are computed
            // only on a fresh start.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio604170_track_types, R.array.Audio604170_track_files);
                refreshNeeded = playlistExpandable;
            }
			// May be null while loading; the PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcast fills
			// it in later.
			playlist = Audio604170_PlaylistManager.getCurrentPlaylist();
			if (playlist != null)
				refreshPlaylistView();
			// The menu usually does not exist yet at this point, so startRefresh just leaves
			// refreshing set for onCreateOptionsMenu to act on.
			if (Audio604170_PlaylistManager.isExpanding(this))
				startRefresh();
		}

		// Makes the hardware volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            lastRotation = display.getRotation();
        // -1 tells applyThemeColor to take the colours from the toolbar theme attribute.
        applyThemeColor(-1);
    }

	// Bound to the audio service
	private ServiceConnection playbackConnection = new ServiceConnection() {
		// callback for after binding
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// From here playback calls can go straight to the service object, while commands are
			// still sent as intents.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;
            refreshPlaybackUi();
            // blink time if paused
            if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                // A service already paused on this playlist gets the blinking clock at once,
                // without waiting for a state broadcast.
                startBlinking();
            }

            // Reconciles the two playlists. An empty service receives ours; a service holding the
            // same list keeps its instance, and this activity and its adapter switch to that
            // instance so both share the current index and state.
            if (playlist != null && audioService != null) {
                Playlist activePlaylist = audioService.getPlaylist();

                if (activePlaylist == null || activePlaylist.size() == 0) {
                    // service has no playlist, so set it to ours
                    audioService.setPlaylist(playlist);
                    // Resets the service's retry counter and turns auto-play off whenever its
                    // playlist is set or shared here.
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.isSameAs(activePlaylist)) {
                    // service has the same playlist, so set our playlist to it
                    playlist = activePlaylist;
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();

                    if (adapter != null)
                        adapter.setPlaylist(activePlaylist);
                }

                // && binds tighter than ||, so the track starts when the service is stopped, or
                // when it is paused on another playlist. Example: paused on this very playlist,
                // wasActive is true and the pause is left alone.
                if (autoPlayTrack >= 0) {
                    boolean wasActive = playlist.isSameAs(audioService.getPlaylist());
                    if (audioService.isStopped() || audioService.isPaused() && !wasActive) {
                        playTrack(autoPlayTrack);
                    }
                    // Cleared even when nothing was started, so the intent's request is honoured
                    // at most once.
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // Icons are refreshed last because the mode fallbacks may now read the service's
            // playlist.
            updateModeIcons();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the flag changes; audioService keeps its reference, so later calls still reach
			// the old object.
			serviceBound = false;
		}
	};

	@Override
	public void onItemClick(int position) {
		// A negative position is reported for a click outside any row.
		if (position < 0)
			return;		// clicked blank spot
		playTrack(position);
        eventName();
        getString(R.string.Audio604170_activity_title);
        // Records the play under the Audio category with this activity's name as the label.
        Analytics.logEvent("Audio", "Play", "Audio604170");
	}

	/**
	 * Returns "audio_event" for the "Audio" type.
	 */
	private static String eventName() {
		return "Audio".toLowerCase() + "_event";
	}

    @Override
    protected void applyColors(int primary, int dark) {
        // -1 means no primary colour was given, so the controls keep their current background.
        if (primary != -1) {
            controlsBackground = primary;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);

            if (layout != null)
                layout.setBackgroundColor(controlsBackground);
        }

        applyThemeColor(dark);
    }

    private void applyThemeColor(int actionBarColor) {
        // With -1 the contrast colour of the toolbar theme is used; if that attribute does not
        // resolve (id 0), activeColor keeps its previous value.
        if (actionBarColor == -1) {
            int resId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

            if (resId != 0x0) {
                activeColor = ThemeUtils.getContrastColor(ThemeUtils.resolveStyle(this, resId));
            }
        }
        else
            activeColor = actionBarColor;

        // start inactive color with activeColor, and then apply the theme's inactive color
        inactiveColor = activeColor;
        // inactiveColor starts equal to activeColor and is replaced only when the theme attribute
        // resolves, so both can end up the same.
        int inactiveResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (inactiveResId != 0x0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.resolveStyle(this, inactiveResId), activeColor);
        }
        // Transport buttons and time labels take the active colour; shuffle and repeat indicators
        // start inactive until updateShuffleIcon and updateRepeatIcon recolour them.
        ImageView view = (ImageView)findViewById(R.id.play);
        if (view != null)
            view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        view = (ImageView)findViewById(R.id.pause);
        if (view != null)
            view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        TextView text = (TextView)findViewById(R.id.track_title);
        if (text != null)
            text.setTextColor(activeColor);
        text = (TextView)findViewById(R.id.time_current);
        if (text != null)
            text.setTextColor(activeColor);
        view = (ImageView)findViewById(R.id.prev);
        if (view != null)
            view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        view = (ImageView)findViewById(R.id.next);
        if (view != null)
            view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        view = (ImageView)findViewById(R.id.indicator_shuffle);
        if (view != null)
            view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        view = (ImageView)findViewById(R.id.indicator_repeat);
        if (view != null)
            view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        text = (TextView)findViewById(R.id.time_total);
        if (text != null)
            text.setTextColor(activeColor);
	}

    @Override
    public void onStart() {
        super.onStart();
        // Read on every start so a changed preference applies after returning to the activity.
        playerType = PodcastPreferences.getPlayerType(this);

        // Binds with BIND_AUTO_CREATE, so the service is created if needed; results arrive in
        // playbackConnection.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent service = new Intent("net.mivorio.dev528355.app520497.audio.action.START", null, this, AudioService.class);
            // The player type extra sent here is the constant 0, not the playerType field.
            service.putExtra("net.mivorio.dev528355.app520497.extra.PLAYER_TYPE", 0);
            bindService(service, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        // The flag is set immediately rather than in the callback, so a repeated onStart cannot
        // bind twice before the connection arrives.
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
            cacheBound = true;
        }

        // Each receiver is created and registered only when its field is null; onStop unregisters
        // it and nulls the field, keeping registrations paired.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev528355.app520497.broadcast.STATE_CHANGED");
            filter.addAction("net.mivorio.dev528355.app520497.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("net.mivorio.dev528355.app520497.broadcast.POSITION_CHANGED");
            filter.addAction("net.mivorio.dev528355.app520497.broadcast.TRACK_CHANGED");
            filter.addAction("net.mivorio.dev528355.app520497.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
                broadcastManager.registerReceiver(audioReceiver, filter);
        }
        // Listens for the ringtone service's done and error broadcasts.
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev528355.app520497.SetRingtoneService.RINGTONE_SET");
            filter.addAction("net.mivorio.dev528355.app520497.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
        }
        // Receives the manager's load, save, expand and error broadcasts for this activity's
        // playlist.
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev528355.app520497.Audio604170.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("net.mivorio.dev528355.app520497.Audio604170.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("net.mivorio.dev528355.app520497.Audio604170.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("net.mivorio.dev528355.app520497.Audio604170.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("net.mivorio.dev528355.app520497.Audio604170.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                broadcastManager.registerReceiver(playlistReceiver, filter);
        }
        // Runs before the new binding completes; since audioService survives onStop, it can show
        // the old service's state in the meantime.
        refreshPlaybackUi();
    }

	@Override
	public void onStop() {
        super.onStop();
        // write out the playlist
		if (playlistExpandable && !Audio604170_PlaylistManager.isSavingOrExpanding(this)) {
			// Skipped while the manager is saving or expanding, so the manager does not receive a
			// second job for the same file.
			savePlaylistToFile();
		}

        // Cancelled before unbinding, because the task reads cacheService in the background.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        // Also unbinds a bind that is still pending, since bindRequested is set before the
        // connection arrives.
        if (bindRequested || serviceBound) {
            unbindService(playbackConnection);
            serviceBound = false;
            bindRequested = false;
        }
        // Receivers stop here and are re-registered by the next onStart, so no broadcasts reach
        // this activity while it is stopped.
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

        // Clearing seekBar stops progressUpdater, which checks it before updating and re-posting;
        // trackTitleView is looked up again on the next setTrackTitle.
        trackTitleView = null;
        seekBar = null;
        // Collapses the refresh action and clears the pending flag.
        stopRefresh();
    }

    @Override
    protected void onRestart() {
		super.onRestart();
		// Only manager-backed playlists are rechecked on restart.
		if (playlistExpandable) {
			AdManager.refresh();
			// EXPANDED asks for a new expansion; SAVED loads the saved file if it is at most
			// 86,400,000 ms (one day) old; any other status does nothing.
			PlaylistStatus status = Audio604170_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED) {
				requestPlaylistLoad(24 * 60 * 60 * 1000);
			}
		}
	}

    /**
     * Each tick shows or hides the current time label according to blinkVisible and then flips it.
     * Since the flag starts false, the first tick hides the label.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
        	if (currentTimeView != null) {
        		currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
        		blinkVisible = !blinkVisible;
        	}
        }
    });

    /**
     * Updates the seek bar and current time once a second while the service is playing, and stops
     * re-posting itself once playback stops.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
        	int position;

			if (audioService != null && seekBar != null) {
				position = audioService.getPosition();
                // -1 means the service has no position; the label then falls back to "0:00".
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
                else {
                    seekBar.setProgress(position);
                    setCurrentTime("0:00");
                }

                // Re-posting only while playing keeps the loop from outliving playback; seekBar is
                // used as the poster because it is non-null here.
                if (audioService.isPlaying())
                	seekBar.postDelayed(progressUpdater, 1000);
            }
        }

	};

	/**
	 * Looks the view up lazily and caches it; a layout without the label is tolerated.
	 */
	private void setCurrentTime(String time) {
		if (currentTimeView == null)
			currentTimeView = (TextView) findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(time);
	}

	private void setTotalTime(String time) {
		if (totalTimeView == null)
			totalTimeView = (TextView) findViewById(R.id.time_total);
		if (totalTimeView != null)
			totalTimeView.setText(time);
	}

	private void setTrackTitle(String title) {
        // Recorded before the view check, so the text is remembered even when the title view is
        // missing.
        statusText = title;
 		if (trackTitleView == null)
			trackTitleView = (TextView) findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(title);
	}

	// updates the player UI
	private void refreshPlaybackUi() {
		// Looked up on every call, because onStop clears the field.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // if the seekbar is in the layout and the service doesn't exist,
            // or it is for a different playlist, then show the empty state
            if (audioService == null || !isPlayingThisPlaylist()) {
                // Empty state for when no service is bound or the service is playing a different
                // playlist: disabled bar, zero times, the no_track title and no blinking.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();

                // Redraws the rows so they reflect that this playlist is not the one playing.
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
                return;
            }

            // The bar is enabled whenever the service is on this playlist, even if it has no track
            // yet, in which case progress is reset to 0.
            seekBar.setEnabled(true);
            if (audioService.hasTrack()) {
                seekBar.setMax(audioService.getDuration());
                // Keeps a title already on screen, such as now-playing text or an error; only a
                // missing view, a null title or the no_track placeholder is replaced with the
                // service's track title.
                if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                    setTrackTitle(audioService.getTrackTitle());

                // -1 from the service means no known position; "0:00" is shown instead.
                int position = audioService.getPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }

                int duration = audioService.getDuration();
                if (duration != -1) {
                    setTotalTime(TimeFormatter.format(duration));
                } else {
                    setTotalTime("0:00");
                }
                // Starts the one-second progress loop if the service is already playing.
                if (audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000);
            }
            else {
                seekBar.setProgress(0);
            }
            // A new listener replaces the previous one each time this method runs.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }
                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
                @Override
                public void onProgressChanged(SeekBar seek, int progress, boolean pressed) {
                    // pressed is false for programmatic setProgress calls, so only user drags seek
                    // the service.
                    if (!pressed || audioService == null) {
                        return;
                    }

                    // The time label follows the drag even when the service is on another
                    // playlist, but only a service on this playlist is asked to seek.
                    if (isPlayingThisPlaylist())
                        audioService.seekTo(progress);
                    setCurrentTime(TimeFormatter.format(progress));
                }

            });
            // Only reached with a seek bar in the layout; a layout without one leaves the buttons
            // as they were.
            updatePlayButtons(audioService.isPlaying());
        }
	}

    private void updatePlayButtons(boolean isPlaying) {
        // Playing counts only when the service is on this playlist, so another list's playback
        // shows the play button here. Exactly one of play and pause is made visible.
        isPlaying = isPlaying && isPlayingThisPlaylist();

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (isPlaying)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (isPlaying)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

	private boolean differsFromLastBad(String link) {
		// False for a null link, and false when the link equals lastBadHtml.
		return link != null && !link.equals(lastBadHtml);
	}

    // takes over the service's playback position for the new playlist and hands it to the service
    private void adoptPlaylist(Playlist newPlaylist) {
        // Nothing happens without both a service and a new playlist.
        if (audioService != null && newPlaylist != null) {
            Playlist activePlaylist = audioService.getPlaylist();

            if (activePlaylist != null) {

                // if we're not already the active playlist, then look for active track in
                // active playlist and set same index in ours
                if (!activePlaylist.isEqualTo(playlist)) {
                    // When the service holds neither our current list nor something equivalent to
                    // the new one, the method returns without handing the new list to the service.
                    if (!activePlaylist.isSameAs(newPlaylist))
                        return;
                    // Prefer the active list's own current index, but only while both lists are in
                    // the same order and it still points at the item the service is actually
                    // playing.
                    int index = activePlaylist.getCurrentIndex();		// get active index of active playlist
                    // if active index of active playlist was tracking the current item in the same order, then use it
                    if (index == -1 || !activePlaylist.matches(newPlaylist) || !AudioItem.areSame(activePlaylist.getItem(index), audioService.getCurrentItem())) {
                        // The active list's index is used only when it is valid, both lists have
                        // the same order, and it points at the item the service is playing.
                        // Otherwise the playing item is searched for in the new list, first as an
                        // item and then by uri. Example: a stale active index of 3 in a
                        // differently ordered list, with the playing item found at 7, sets index
                        // 7.
                        AudioItem playingItem = audioService.getCurrentItem();
                        if (playingItem != null) {
                            index = newPlaylist.indexOf(playingItem);
                            if (index == -1)
                                index = newPlaylist.indexOfUri(playingItem.uri);
                        }
                        else
                            index = -1;
                    }
                    // An index that is still -1 or out of range leaves the new list's current
                    // index as it was.
                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);     // update the new playlist so we match the active playlist position
                }
                // The new list takes over the service's playback state so its rows and saved state
                // match what is playing.
                newPlaylist.playerState = audioService.getState();
            }
            // Also reached when the service had no playlist, in which case the new list is handed
            // over without index matching.
            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

    /**
     * Handles broadcasts from the playlist manager and swaps the activity's playlist for the
     * manager's current one, keeping the user's repeat and shuffle modes.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean wasActive;
            Playlist newPlaylist;

            // wasActive is computed before the playlist is replaced: it is true when the service
            // has no list or holds the list being replaced. It stays false without a bound
            // service, so the setPlaylist call below cannot run with a null service.
            if ("net.mivorio.dev528355.app520497.Audio604170.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                wasActive = false;
                if (audioService != null) {
                    Playlist validActivePlaylist = audioService.getPlaylist();

                    wasActive = validActivePlaylist == null || validActivePlaylist.isSameAs(playlist);
                }
                // Captured before the playlist is replaced, because the mode fallbacks read the
                // current playlist.
                Playlist.RepeatMode saveRepeatMode = getRepeatMode();
                Playlist.ShuffleMode saveShuffleMode = getShuffleMode();

                newPlaylist = Audio604170_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    // don't overwrite repeat and shuffle when loading
                    playlist = newPlaylist;
                    // The loaded file's own modes are overwritten with the user's current choice.
                    playlist.repeatMode = saveRepeatMode;
                    playlist.shuffleMode = saveShuffleMode;
                    // Hands the new list to the service with the playing position carried over,
                    // then redraws the list and the mode icons.
                    adoptPlaylist(playlist);

                    refreshPlaylistView();
                    updateModeIcons();

                    // Writes the loaded list, now carrying the current modes, back through the
                    // manager.
                    savePlaylistToFile();

                    // A service that was on the old list, or had none, is switched to the new one,
                    // even if adoptPlaylist returned early.
                    if (wasActive) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }

                    refreshPlaybackUi();
                    // blink time if paused
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            }
            else if ("net.mivorio.dev528355.app520497.Audio604170.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved playlist, so it is rebuilt from the resource arrays.
                expandPlaylist();
            }
            else if ("net.mivorio.dev528355.app520497.Audio604170.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same swap as PLAYLIST_LOADED, without a save here: expandPlaylist asks the
                // manager to save after expanding.
                wasActive = false;
                if (audioService != null) {
                    Playlist validActivePlaylist = audioService.getPlaylist();

                    wasActive = validActivePlaylist == null || validActivePlaylist.isSameAs(playlist);
                }
                Playlist.RepeatMode saveRepeatMode = getRepeatMode();
                Playlist.ShuffleMode saveShuffleMode = getShuffleMode();
                newPlaylist = Audio604170_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    // don't overwrite repeat and shuffle when loading
                    playlist = newPlaylist;
                    playlist.repeatMode = saveRepeatMode;
                    playlist.shuffleMode = saveShuffleMode;
                    adoptPlaylist(playlist);

                    refreshPlaylistView();
                    updateModeIcons();

                    if (wasActive) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }

                // The refresh animation stops even when the manager has no playlist to offer.
                stopRefresh();
            }
            else if ("net.mivorio.dev528355.app520497.Audio604170.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra must be the name of a PlaylistStatus constant, or valueOf
                // throws.
                String statusString = intent.getStringExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.STATUS");
                PlaylistStatus status;

                if (statusString != null) {
                    // Only ERROR_EXPANDING has an effect here: it ends the refresh animation;
                    // other statuses are ignored.
                    status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING :
                            stopRefresh();
                            break;
                        default :
                            break;
                    }
                }
            }
        }
    }

    /**
     * Turns playback service broadcasts into updates of the controls, but only while the service
     * is playing this activity's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Broadcasts about another playlist are dropped entirely, so they cannot overwrite
            // these controls.
            if (!isPlayingThisPlaylist())
                return;
            if ("net.mivorio.dev528355.app520497.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("net.mivorio.dev528355.app520497.extra.STATE");
                intent.getIntExtra("net.mivorio.dev528355.app520497.extra.PLAYER_TYPE", 0);
                // The state extra must hold a PlaybackState constant name, or valueOf throws.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
                switch (playbackState) {
                    // While preparing, the title is fetched fresh, the pause button is shown ahead
                    // of playback and the clock is reset to "0:00".
                    case Preparing :
                        if (audioService != null)
                            setTrackTitle(audioService.getTrackTitle());
                        updatePlayButtons(true);
                        stopBlinking();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        break;
                    // Stopping resets the position and clears the title, unless the no_track
                    // placeholder is showing, which is kept.
                    case Stopped :
                        resetPosition();
                        updatePlayButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;
                    case Playing :
                        // refreshPlaybackUi re-reads duration and position and restarts the
                        // one-second progress loop.
                        refreshPlaybackUi();
                        updatePlayButtons(true);
                        stopBlinking();
                        break;
                    // A pause keeps the position on screen and blinks it.
                    case Paused :
                        updatePlayButtons(false);
                        startBlinking();
                        break;
                    default :
                        break;
                }
                // Every state change redraws the rows, since each row may show a play state.
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("net.mivorio.dev528355.app520497.broadcast.POSITION_CHANGED".equals(action)) {
                // Applies a position pushed by the service, for example after a seek.
                if (seekBar != null) {
                    int position = intent.getIntExtra("net.mivorio.dev528355.app520497.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            }
            else if ("net.mivorio.dev528355.app520497.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty or missing text shows the no_track placeholder. Non-empty text is replaced
                // by an empty title while the service is stopped and a real title is on screen, so
                // a stopped player shows no stale now-playing text.
                String text = intent.getStringExtra("net.mivorio.dev528355.app520497.extra.NOW_PLAYING_TEXT");

                if (text != null && text.length() != 0) {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track)))
                        text = "";
                }
                else
                    text = getString(R.string.no_track);
                setTrackTitle(text);
            }
            else if ("net.mivorio.dev528355.app520497.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("net.mivorio.dev528355.app520497.extra.ERROR_MESSAGE");

                // A missing message leaves the current title in place.
                if (errorMessage != null)
                    setTrackTitle(errorMessage);
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Receives RINGTONE_SET and ERROR from the ringtone service; neither changes any state
            // here.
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
     * The body is empty and the superclass is not called.
     */
    @Override
    protected void onUserLeaveHint() {
    }

	// Starts playback of the given track
    private void playTrack(int trackIndex) {

        // The index is set before anything else, so even when the method returns early below, the
        // local playlist already points at the chosen track.
        if (playlist != null)
            playlist.setCurrentIndex(trackIndex);

        PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
        // Asking the adapter for the item doubles as a bounds check; a missing adapter or item
        // ends the call.
        AudioItem item = adapter != null ? (AudioItem)adapter.getItem(trackIndex) : null;
        if (item == null)
            return;

        // Without a bound service nothing plays; the index set above stays in place.
        if (audioService == null)
            return;

        // The service must hold this playlist before the play intent arrives, because the intent
        // carries only an index into it.
        audioService.setPlaylist(playlist);         // need this to set the current track
        audioService.retryCount = 0;
        audioService.setAutoPlay(false);

        // The action string comes from the service class, so the activity sends whatever play
        // action the service expects.
        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        intent.putExtra("net.mivorio.dev528355.app520497.extra.TRACK_INDEX", trackIndex);
        startService(intent);

        // Cleared so the next setTrackTitle looks the view up again.
        trackTitleView = null;

        // If the service is not bound yet, the same play intent is used to bind, and
        // playbackConnection updates the UI once it connects.
        if (!serviceBound) {
            bindRequested = true;
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        else {
            refreshPlaybackUi();
        }
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        MenuItem shareItem = null;
        // showShareAction decides whether the share item is kept; a menu resource without
        // R.id.share falls back to removing it.
        boolean showShare = showShareAction;

        if (showShare) {
            shareItem = menu.findItem(R.id.share);
            if (shareItem == null) {
                showShare = false;
            }
        }
        if (showShare) {
            shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // The refresh action is kept only for playlists that need a refresh. A refresh requested
        // before the menu existed (refreshing still true) is started now.
        if (refreshNeeded) {
			refreshItem = menu.findItem(R.id.refresh);
			if (refreshing)
				startRefresh();
		}
		else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

        // Menu creation finishes through the superclass helper, which is given the same inflater.
        return super.createOptionsMenu(inflater, menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Checks the submenu entry matching the current shuffle mode: SEQUENTIAL checks "off", any
		// other mode checks "on".
		MenuItem modeItem = menu.findItem(R.id.shuffle_mode);
		if (modeItem != null) {
			SubMenu sub = modeItem.getSubMenu();
			if (sub != null) {
				MenuItem item = sub.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (item != null)
					item.setChecked(true);
			}
		}
		modeItem = menu.findItem(R.id.repeat_mode);
		if (modeItem != null) {
			SubMenu sub = modeItem.getSubMenu();
			if (sub != null) {
                // ONE_TRACK and ALL_TRACKS map to their own entries; every other mode checks
                // "off".
                Playlist.RepeatMode mode = getRepeatMode();
                int id;

                switch (mode) {
                    case ONE_TRACK : id = R.id.repeat_mode_single; break;
                    case ALL_TRACKS : id = R.id.repeat_mode_all; break;
                    default : id = R.id.repeat_mode_off; break;
                }
                MenuItem item = sub.findItem(id);
                if (item != null)
                    item.setChecked(true);
            }
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The shuffle items leave this false, so the superclass also receives them after the mode
		// is changed.
		boolean result = false;		// true if the item was handled here

		switch (item.getItemId()) {
			case R.id.shuffle_mode_on :
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;

			case R.id.shuffle_mode_off :
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;

			// The repeat choices apply only when a playlist exists; without one they pass through
			// to the superclass.
			case R.id.repeat_mode_off :
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					result = true;
				}
				break;

			case R.id.repeat_mode_all :
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					result = true;
				}
				break;

			case R.id.repeat_mode_single :
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					result = true;
				}
				break;

			// Sends the service's stop action as an intent; the item counts as handled even
			// without a service.
			case R.id.stop : {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}

				result = true;
				break;
            }

			// This item only shows the no_current_track toast.
			case R.id.goto_current_track : {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				result = true;
				break;
            }

			// The scroll position is saved first, so the list returns to the same place when the
			// expanded playlist arrives.
			case R.id.refresh :
				saveScrollPosition();
				expandPlaylist();
                eventName();
                getString(R.string.Audio604170_activity_title);
                Analytics.logEvent("Audio", "Refresh", "Audio604170");
				result = true;
				break;
            case R.id.share: {
                // Text priority: the service's track title and URL, then the local current item
                // described by describeTrack, then a label for selectedTrack. Example: title "X"
                // with a URL gives the listening_to text for "X" followed by a space and the uri.
                String title = "";
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getTrackTitle();
                    // The no_track placeholder is not shared as a title.
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track)))
                        title = getString(R.string.listening_to, trackTitle);
                    // The URL is appended only for items that report one, separated by a space
                    // from any title.
                    AudioItem current = audioService.getCurrentItem();
                    if (current != null && current.hasUrl()) {
                        if (title.length() > 0)
                            title += " ";
                        title += current.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // With no track in the service, the local playlist's current item is described
                    // instead.
                    title = describeTrack(playlist.getCurrentItem());
                }
                if (title.length() == 0)
                    title = getString(R.string.listening_to, TrackLabels.getLabel(this, selectedTrack));
                // Sent as plain text through ACTION_SEND, so any app that accepts shared text can
                // receive it.
                Intent sendIntent = new Intent();

                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, title);
                startActivity(sendIntent);

                result = true;
                break;
            }
            default :
                break;
		}

		// Items not handled here go to the superclass.
		return result || super.onOptionsItemSelected(item);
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
	public void onPause() {
		super.onPause();
        // Saves the scroll position and current track whenever the activity leaves the foreground.
        saveScrollPosition();
        // clear this at the end of configuration change
        retaining = false;
    }

	@Override
	public void onDestroy() {
		// The lookup task is cancelled so it cannot deliver results to a destroyed activity.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackItem = null;
		audioService = null;
		// Stops the blink ticks that would otherwise keep touching the time label.
		blinkTimer.stop();
		super.onDestroy();
	}

	@Override
	protected void setContentLayout() {
		// this creates the activity with the list of tracks at the top and the control panel at the bottom
		setContentView(R.layout.audio_main);
	}

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated for a configuration change; onPause clears
        // it.
        retaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The item being looked up is saved so onCreate can tell a lookup was in progress.
        if (trackItem != null)
            outState.putParcelable("GettingTrackInfo", trackItem);
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the dialog's scroll view only while the info dialog is
        // showing; otherwise the last stored value is written with the other fields.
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
        // Each key here must match the key read back in onCreate.
        outState.putBoolean("StartProgressWhenActionReady", refreshing);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * show the context menu for item longclick
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {

        // The menu item id is the row position, and the group id picks the action (6 info, 1
        // ringtone, 2 notification, 3 alarm, 4 share), so onContextItemSelected recovers both from
        // the chosen item.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);

            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Track info is offered only when the row has an item; without one, a generic
                // header is used.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            // Ringtone is offered only on devices with phone service.
            if (allowRingtone && hasPhoneService()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (allowNotification) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (allowAlarm) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (allowShare) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // The position travels in the item id; NO_ID means the item did not come from a track row.
        int position = menuItem.getItemId();

        if (position == View.NO_ID)
            return super.onContextItemSelected(menuItem);

        int group = menuItem.getGroupId();
        switch (group) {
            // Sound assignment takes two steps: the write-settings permission first
            // (requestWriteSettings), then storage permission (ensureStoragePermission), which
            // finally calls setRingtone.
            case 1 : {		// ringtone
            	if (allowRingtone) {
	                if (canWriteSettings())
	                    ensureStoragePermission(1, position);
	                else
	                    requestWriteSettings(1, position);
            	}
                break;
            }
            case 2 : {		// notification
            	if (allowNotification) {
	                if (canWriteSettings())
	                    ensureStoragePermission(2, position);
	                else
	                    requestWriteSettings(2, position);
            	}
                break;
            }
            case 3 : {		// alarm
            	if (allowAlarm) {
	                if (canWriteSettings())
	                    ensureStoragePermission(3, position);
	                else
	                    requestWriteSettings(3, position);
            	}
                break;
            }
            case 4 : {		// share
            	if (allowShare)
            		shareTrack(position);
                break;
            }
            case 6 : {		// show track info
            	if (playlist != null) {
            		AudioItem item = playlist.getItem(position);
            		if (item != null) {
            			// The item is stored before showing progress dialog 3, whose
            			// onPrepareDialog starts the lookup for it.
            			trackItem = item;
            			showDialog(3);
            		}
            	}
                break;
            }
            case 11 : {		// cache and play
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);

                    // Only cacheable items that are not live streams are downloaded.
                    if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
                        // Each pending intent gets a fresh request code. PendingIntent matching
                        // ignores extras, so a reused code would bring back an earlier intent with
                        // another track's extras.
                        int requestCode = RequestCodes.next();
                        Playlist saveList = playlist;
                        String title = item.title;
                        Intent audioIntent = new Intent("net.mivorio.dev528355.app520497.audio.action.PLAY", null, this, AudioService.class);
                        audioIntent.putExtra("net.mivorio.dev528355.app520497.extra.TRACK_INDEX", position);
                        audioIntent.putExtra("net.mivorio.dev528355.app520497.extra.PLAYER_TYPE", 0);
                        if (saveList != null) {
                            audioIntent.putExtra("net.mivorio.dev528355.app520497.extra.PLAYLIST_ID", saveList.id);
                        }
                        audioIntent.putExtra("net.mivorio.dev528355.app520497.extra.PLAYLIST_MANAGER_PREFIX", Audio604170_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            audioIntent.putExtra("net.mivorio.dev528355.app520497.extra.TITLE", title);
                        }

                        // When playback starts later from the pending intent, this load intent
                        // lets the service reload this activity's saved playlist.
                        Intent playlistIntent = Audio604170_PlaylistManager.createLoadIntent(this, "Audio604170_playlist.json");

                        // reload the playlist when playback is started from the pending intent
                        audioIntent.putExtra("net.mivorio.dev528355.app520497.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), playlistIntent, 0));
                        // The cache service fires this after the download, starting playback of
                        // the same index in this playlist.
                        PendingIntent audioPlayIntent = PendingIntent.getService(this, requestCode, audioIntent, 0);
                        if (audioPlayIntent != null) {
                            // A bound cache service is called directly; otherwise the same
                            // download with auto-play is requested through a service intent.
                            if (cacheService != null)
                                cacheService.download(item.uri, false, true, audioPlayIntent);
                            else {
                                Intent downloadIntent = new Intent("net.mivorio.dev528355.app520497.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("net.mivorio.dev528355.app520497.extra.FROM_URI", item.uri);
                                downloadIntent.putExtra("net.mivorio.dev528355.app520497.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("net.mivorio.dev528355.app520497.extra.AUTOPLAY_INTENT", audioPlayIntent);
                                startService(downloadIntent);
                            }
                            eventName();
                            getString(R.string.Audio604170_activity_title);
                            Analytics.logEvent("Audio", "Play", "Audio604170");
                        }
                        else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            case 12 : {		// cache
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);

                    // Same filter as cache-and-play, but the download has no auto-play.
                    if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
                        if (cacheService != null)
                            cacheService.downloadFile(item.uri);
                        else {
                            Intent downloadIntent = new Intent("net.mivorio.dev528355.app520497.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("net.mivorio.dev528355.app520497.extra.FROM_URI", item.uri);
                            downloadIntent.putExtra("net.mivorio.dev528355.app520497.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                break;
            }
            case 13 : {		// cancel download
            	// Cancelling needs the bound cache service; without it, nothing happens.
            	if (playlist != null && cacheService != null) {
            		AudioItem item = playlist.getItem(position);

            		if (item != null) {
            			cacheService.cancelDownload(item.uri);
            		}
            	}
                break;
            }
            // Groups 14 and 15 both start playback of the row.
            case 14 :
            case 15 : {		// play
    			playTrack(position);
                eventName();
                getString(R.string.Audio604170_activity_title);
                Analytics.logEvent("Audio", "Play", "Audio604170");
                break;
            }
            case 16 : {		// pause
                if (audioService != null && playlist != null) {
                    // Pause is sent only when the service holds this playlist and the row is its
                    // current track.
                    boolean sameAndCurrent = playlist.isSameAs(audioService.getPlaylist());

                    sameAndCurrent = sameAndCurrent && playlist.isCurrentIndex(position);
                    if (sameAndCurrent) {
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            }
            // Stop uses the same check as pause: this playlist and the current row.
            case 17 : {		// stop
                if (audioService != null && playlist != null) {
                    boolean sameAndCurrent = playlist.isSameAs(audioService.getPlaylist());

                    sameAndCurrent = sameAndCurrent && playlist.isCurrentIndex(position);
                    if (sameAndCurrent) {
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            }
            case 18 : {		// play from beginning
                if (audioService != null && playlist != null) {
                    boolean reset = false;
                    // For the current track the service seeks to 0 and the stored progress is
                    // reset; for other rows only the cache service's stored progress is reset.
                    // Without a cache service, only the current track is reset.
                    boolean sameAndCurrent = playlist.isSameAs(audioService.getPlaylist());

                    sameAndCurrent = sameAndCurrent && playlist.isCurrentIndex(position);
                    if (sameAndCurrent) {
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null)
                            cacheService.setProgress2(playlist.getUri(position), 0);
                        reset = true;
                    }
                    else if (cacheService != null) {
                        cacheService.setProgress2(playlist.getUri(position), 0);
                        reset = true;
                    }
                    // The rows are redrawn only when something was reset.
                    if (reset) {
                        RecyclerView.Adapter adapter = recycler.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;
            }
            // Deletes the row's cached file, directly when the cache service is bound, otherwise
            // through a DELETE intent.
            case 19 : {		// delete cached file
            	if (playlist != null) {
	                AudioItem item = playlist.getItem(position);
	                if (item != null) {
	                    if (cacheService != null) {
	                        cacheService.deleteFile(item.uri);
	                    }
                        else {
	                        Intent delete = new Intent("net.mivorio.dev528355.app520497.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
	                        delete.putExtra("net.mivorio.dev528355.app520497.extra.FROM_URI", item.uri);
	                        startService(delete);
	                    }
	                }
            	}
                break;
            }
            default :
                // Groups not handled here go to the superclass.
                return super.onContextItemSelected(menuItem);
        }
        return true;
    }

	private void shareTrack(int trackIndex) {
        // Each failure shows a toast and stops before sharing.
        if (playlist == null) {
        	Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        	return;
        }
        AudioItem item = playlist.getItem(trackIndex);
        if (item == null) {
        	Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        	return;
        }
        // The text comes from describeTrack; an empty result falls back to the selectedTrack
        // label.
        String title = describeTrack(item);
        if (title.length() == 0)
            title = getString(R.string.listening_to, TrackLabels.getLabel(this, selectedTrack));
        Intent sendIntent = new Intent();

        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_TEXT, title);
        startActivity(sendIntent);
	}

    private String describeTrack(AudioItem item) {
        // Builds "title (artist, album, year)" from whichever parts are non-empty, adds the uri
        // when the item has one, and wraps the result in the listening_to string. Example: title
        // "Song", artist "A", no album, year "1999" gives "Song (A, 1999)".
        String desc = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                boolean singerExists = item.artist != null && item.artist.length() > 0;
                boolean albumExists = item.album != null && item.album.length() > 0;
                boolean yearExists = item.year != null && item.year.length() > 0;
                // The parenthesis is added only when at least one part exists; each following part
                // is joined with ", ".
                if (singerExists || albumExists || yearExists) {
                    title += " (";
                    if (singerExists) {
                        title += item.artist;
                        if (albumExists)
                            title += ", " + item.album;
                        if (yearExists)
                            title += ", " + item.year;
                    }
                    else if (albumExists) {
                        title += item.album;
                        if (yearExists)
                            title += ", " + item.year;
                    }
                    else if (yearExists) {
                        title += item.year;
                    }
                    title += ")";
                }
                // The uri follows the title after one space.
                desc = item.hasUrl() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            }
            else {
                // Without a title, the uri alone is described; with neither, an empty description
                // is passed to listening_to.
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    desc = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, desc);
    }

	private void setShuffleMode(Playlist.ShuffleMode shuffle, String message) {
		// Turning shuffle on reorders the local playlist at once; turning it off only records the
		// mode.
		if (playlist != null) {
			playlist.shuffleMode = shuffle;
			if (shuffle == Playlist.ShuffleMode.SHUFFLE)
				playlist.shuffle();
		}
		Playlist activePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (activePlaylist != null) {
			activePlaylist.shuffleMode = shuffle;
			// The service's list is shuffled only when its order differs from the local one, or
			// when there is no local list. When both fields refer to the same object, it is
			// shuffled only once.
			if (shuffle == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !activePlaylist.hasSameOrder(playlist) : true))
				activePlaylist.shuffle();
		}
		updateShuffleIcon(shuffle);

	    // commit writes the preference synchronously, so getShuffleMode sees the new mode right
	    // away.
	    SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffle.name());
                editor.commit();
            }
        }

		// The menu passes null here, so only the indicator button shows a toast.
		if (message != null && message.length() > 0) {
	        showMessage(message);
		}
	}

	private void updateShuffleIcon(Playlist.ShuffleMode shuffle) {
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {

            // SHUFFLE only recolours the indicator and keeps its drawable; every other mode
            // restores the plain shuffle icon in the inactive colour.
            switch (shuffle) {
                case SEQUENTIAL :
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE :
                    indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default :
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

	private void setRepeatMode(Playlist.RepeatMode repeat, String message) {
		// The service gets the mode first, then the local list, then the icon and the preference.
		if (audioService != null)
			audioService.setRepeatMode(repeat);
		if (playlist != null)
			playlist.repeatMode = repeat;
		updateRepeatIcon(repeat);

	    SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("REPEAT_MODE", repeat.name());
                editor.commit();
            }
        }

		if (message != null && message.length() > 0) {
	        showMessage(message);
		}
	}

	private void updateRepeatIcon(Playlist.RepeatMode repeat) {
       // update repeat button icon
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            // ONE_TRACK switches to the repeat-one icon. ALL_TRACKS uses the plain icon, and its
            // second setColorFilter replaces the first, so it ends up in activeColor.
            switch (repeat) {
                case OFF :
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK :
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS :
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default :
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Resolves both modes through the preference-first chain and redraws both indicators.
     */
    private void updateModeIcons() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    // shows a short message, reusing one toast so messages replace each other
    private void showMessage(String message) {
        if (message != null && message.length() > 0) {
            // Created once with empty text; later calls only change the text and show it again.
            if (messageToast == null)
                messageToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (messageToast != null) {
                messageToast.setText(message);
                messageToast.show();
            }
        }
    }

	private void startRefresh() {
		// If the menu item does not exist yet, the flag stays true so onCreateOptionsMenu starts
		// the animation later; once started, the flag is cleared.
		refreshing = true;
		if (refreshItem != null) {
			MenuItemCompat.expandActionView(refreshItem);
			refreshing = false;
		}
	}

	private void stopRefresh() {
		// Collapses the action view if the item exists and clears the pending flag either way.
		if (refreshItem != null)
			MenuItemCompat.collapseActionView(refreshItem);
		refreshing = false;
	}

	private void requestWriteSettings(int which, int position) {
            // The sound kind and track are stored before the dialog, so they survive the trip to
            // the system settings screen.
            pendingType = which;
            pendingTrack = position;
            showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int choice) {
                        // OK opens the system write-settings screen for this package with request
                        // code 50, which onActivityResult picks up; any other button clears the
                        // pending request.
                        switch (choice) {
                            case DialogInterface.BUTTON_POSITIVE :
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:net.mivorio.dev528355.app520497"));
                                startActivityForResult(intent, 50);
                                break;
                            default :
                                pendingType = -1;
                                pendingTrack = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingTrack = -1;
                    }
                }
            );
	}

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request code is the sound kind (1, 2 or 3) passed to requestPermissions. A grant
        // runs setRingtone for pendingTrack; other codes go to the superclass.
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default :
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The pending request is cleared after any result, granted or not.
        pendingType = -1;
        pendingTrack = -1;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // Code 50 returns from the write-settings screen. If writing is now allowed and a
            // request is pending, it continues with the storage permission; otherwise the request
            // is dropped.
            case 50: {
                if (canWriteSettings()) {
                    if (pendingType != -1 && pendingTrack != -1)
                        ensureStoragePermission(pendingType, pendingTrack);
                } else {
                    pendingType = -1;
                    pendingTrack = -1;
                }
                break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

	private boolean canWriteSettings() {
        // Before Android M this permission is granted at install, so the check passes.
        boolean canWrite = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?
            Settings.System.canWrite(this) : true;
        return canWrite;
	}

	private void ensureStoragePermission(final int which, final int position) {
            // Stored again so the request survives the permission dialog.
            pendingType = which;
            pendingTrack = position;
            // Without storage permission, a rationale dialog is shown first when the system
            // suggests one; otherwise permission is requested directly. The request code is the
            // sound kind in both cases.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                    PackageManager.PERMISSION_GRANTED) {
                // Should we show an explanation?
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int choice) {
                                switch (choice) {
                                    case DialogInterface.BUTTON_POSITIVE :
                                        // pendingType is read when OK is pressed; it still holds
                                        // which unless another request replaced it in the
                                        // meantime.
                                        ActivityCompat.requestPermissions(Audio604170.this,
                                            new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            pendingType);
                                        break;
                                    default :
                                        pendingType = -1;
                                        pendingTrack = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingType = -1;
                                pendingTrack = -1;
                            }
                        }
                    );
                } else {
                    // No explanation needed, we can request the permission.
                    ActivityCompat.requestPermissions(this,
                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        which);
                }
            }
            else {	// permission already granted by user
                // With permission already granted, the sound is set at once and the pending
                // request cleared.
                switch (which) {
                    case 1 :
                        setRingtone(position, RingtoneManager.TYPE_RINGTONE);
                        break;
                    case 2 :
                        setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                        break;
                    case 3 :
                        setRingtone(position, RingtoneManager.TYPE_ALARM);
                        break;
                    default :
                        break;
                }
                pendingType = -1;
                pendingTrack = -1;
            }
	}

    // asks the ringtone service to use the given track as ringtone, notification or alarm sound
    private void setRingtone(int trackIndex, int type) {
        // Checks run in order: storage mounted, playlist present, valid index, not a live stream,
        // and phone service for the ringtone type. The first one that fails shows a toast and
        // stops.
        if (!isExternalStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeLabel(type)), Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }
        if (item.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeLabel(type)), Toast.LENGTH_LONG).show();
            return;
        }
        // Only the ringtone type needs phone service; notification and alarm sounds can still be
        // set on devices without it.
        if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }
        // The item, the playlist folder and the sound type go to SetRingtoneService, which answers
        // with the broadcasts SetRingtoneReceiver listens for.
        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("net.mivorio.dev528355.app520497.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("net.mivorio.dev528355.app520497.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("net.mivorio.dev528355.app520497.SetRingtoneService.RINGTONE_TYPE", type);
        startService(intent);
    }

    private String ringtoneTypeLabel(int type) {
        int resId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE :
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION :
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM :
                resId = R.string.alarm_sound;
                break;
            default :
                // Only the three RingtoneManager types used here are valid; any other throws.
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    private boolean hasPhoneService() {
        TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing telephony manager counts as having phone service; only PHONE_TYPE_NONE counts
        // as none.
        return telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * True only when external storage is mounted read-write.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

	private void savePlaylistToFile() {
		Intent saveIntent = new Intent("net.mivorio.dev528355.app520497.Audio604170.PlaylistManager.action.SAVE", null, this, Audio604170_PlaylistManager.class);
		saveIntent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.FILENAME", "Audio604170_playlist.json");
		// The manager takes the playlist from its static current-playlist slot, so it is stored
		// there before the save intent is sent.
		Audio604170_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}

    private void expandPlaylist() {
		Intent intent = new Intent("net.mivorio.dev528355.app520497.Audio604170.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio604170_PlaylistManager.class);
        // The manager starts from an empty playlist that carries the fixed id and the current
        // modes, and fills it from the four resource arrays named in the extras.
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.id = "Audio604170/playlist_77";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();

		Audio604170_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.FILES_RES_ID", R.array.Audio604170_track_files);
        intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio604170_track_titles);
        intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio604170_track_descriptions);
        intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio604170_track_types);
        intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.FILENAME", "Audio604170_playlist.json");
        // The manager saves to the same JSON file after expanding, which is why the
        // PLAYLIST_EXPANDED handler does not save.
        intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // The refresh animation runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status stops
        // it.
        startRefresh();
	}

	private void requestPlaylistLoad(long ageMillis) {
        Intent intent = new Intent("net.mivorio.dev528355.app520497.Audio604170.PlaylistManager.action.LOAD", null, this, Audio604170_PlaylistManager.class);
		intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.FILENAME", "Audio604170_playlist.json");
		// A saved file older than ageMillis is treated as unusable, which leads to
		// PLAYLIST_NOT_LOADED and an expansion.
		intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.MAX_AGE_MILLISECS", ageMillis);
		startService(intent);
	}

    private void refreshPlaylistView() {
        PlaylistAdapter adapter;

		if (recycler == null)
			return;

        // The adapter is created once with this activity as its three listeners; later calls only
        // give it the new playlist.
        if (recycler.getAdapter() == null) {
            adapter = new PlaylistAdapter(
				this,
				this,
				this,
				playlist,
				R.layout.audio_list_row_audio604170);
			recycler.setAdapter(adapter);
		}
        else {
            adapter = (PlaylistAdapter) recycler.getAdapter();
            if (adapter != null)
            	adapter.setPlaylist(playlist);
        }

		// Returns the list to the position saved by saveScrollPosition.
		restoreScrollPosition();

        // if playing, then play specific track
        if (playlist != null && audioService != null) {
            boolean wasActive;
            Playlist validActivePlaylist;

            // Same auto-play rule as the playback connection: start when the service is stopped,
            // or paused on another playlist. The request is consumed either way.
            if (autoPlayTrack >= 0) {
                validActivePlaylist = audioService.getPlaylist();
                wasActive = playlist.isSameAs(validActivePlaylist);
                if (audioService.isStopped() || audioService.isPaused() && !wasActive) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            }
            else if (autoPlayPending) {
                // With no explicit track, a pending auto-play starts the first track under the
                // same rule.
                validActivePlaylist = audioService.getPlaylist();
                wasActive = playlist.isSameAs(validActivePlaylist);
                if (audioService.isStopped() || audioService.isPaused() && !wasActive) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
	}

    /**
     * Resets the seek bar and clock to zero, looking up the bar if onStop cleared it.
     */
    private void resetPosition() {
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);
        setCurrentTime("0:00");
    }

    /**
     * Starts the ticks that toggle the current time label.
     */
    private void startBlinking() {
        if (blinkTimer != null)
            blinkTimer.start();
    }

    private void stopBlinking() {
        // Only acts once the time label is known, and leaves the label visible so a stop never
        // lands on a hidden clock.
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Matches by isSameAs, not identity, so an equivalent playlist instance held by the service
     * also counts.
     */
    private boolean isPlayingThisPlaylist() {
        // check if we're playing this playlist
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    private boolean cacheFileExists(String localPath) {
        // Asks the cache service for the local path of the name and checks that the file exists on
        // disk; a null or empty name, or an unbound service, gives false.
        return cacheService != null && localPath != null && localPath.length() > 0 && new File(cacheService.getLocalPath(localPath)).exists();
    }

    private void saveScrollPosition() {
		if (layoutManager != null) {
			// Stores the first fully visible row, or 0 when none is fully visible, in the
			// activity's own preferences, together with the playlist's player state and current
			// index.
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == -1)
				index = 0;
			SharedPreferences prefs = getPreferences(0);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", index);
					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}

		}
	}

    private void restoreScrollPosition() {
		SharedPreferences prefs = getPreferences(0);
		if (prefs != null) {
			int index = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				// Scrolls to the saved row, or to the top if none was saved.
				layoutManager.scrollToPosition(index);
			}

		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
	    Dialog dialog;

	    // Dialog 2 shows track info and dialog 3 is the progress dialog shown while info is
	    // fetched; other ids go to the superclass.
	    switch (id) {
	    	case 2 :		// track info
	    		// The view is inflated without a parent because the dialog attaches it.
	    		trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
	    		dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.audio_context_menu_track_info)
					.setView(trackInfoView)
	    	        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
	    	            @Override
	    	            public void onClick(DialogInterface ignored, int which) {
	    	                showingTrackInfo = false;
	    	            }
	    	        })
	    	        .setOnCancelListener(new DialogInterface.OnCancelListener() {
	    	        	@Override
	    	        	public void onCancel(DialogInterface ignored) {
	    	        		showingTrackInfo = false;
	    	        	}
				})
		        .create();
	    		break;
	    	case 3 :		// getting track info
	    		ProgressDialog progressDialog = new ProgressDialog(this);
	    		dialog = progressDialog;
	    		progressDialog.setMessage(getString(R.string.getting_track_info));
	    		progressDialog.setIndeterminate(true);
	    		// Cancelling the progress dialog cancels the lookup, forgets the item and removes
	    		// the dialog, so the next showDialog(3) builds a fresh one.
	    		progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface ignored) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							trackItem = null;
							removeDialog(3);
						}
					}
				});
	    		break;
	    	default :
	    		dialog = super.onCreateDialog(id);
	    		break;
	    }

	    return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		// Dialog 2 is refilled from the trackInfo fields every time it is shown, and dialog 3
		// starts a new lookup each time.
		switch (id) {
			case 2 : {		// track info
				// Nothing is filled when the dialog is no longer marked as showing or its view is
				// gone.
				if (!showingTrackInfo || trackInfoView == null)
					break;

				TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleText != null)
					titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));

				View artistSubhead = trackInfoView.findViewById(R.id.artist_heading);
				View artistSeparator = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
				// Each field shows its heading, separator line and text only when the value is
				// non-empty; otherwise all three are hidden.
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistSubhead != null)
						artistSubhead.setVisibility(View.VISIBLE);
					if (artistSeparator != null)
						artistSeparator.setVisibility(View.VISIBLE);
					if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
				}
				else {
					if (artistSubhead != null)
						artistSubhead.setVisibility(View.GONE);
					if (artistSeparator != null)
						artistSeparator.setVisibility(View.GONE);
					if (artistText != null)
						artistText.setVisibility(View.GONE);
				}

				View albumSubhead = trackInfoView.findViewById(R.id.album_heading);
				View albumSeparator = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumSubhead != null)
						albumSubhead.setVisibility(View.VISIBLE);
					if (albumSeparator != null)
						albumSeparator.setVisibility(View.VISIBLE);
					if (albumText != null) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (albumSubhead != null)
						albumSubhead.setVisibility(View.GONE);
					if (albumSeparator != null)
						albumSeparator.setVisibility(View.GONE);
					if (albumText != null)
						albumText.setVisibility(View.GONE);
				}

				View yearSubhead = trackInfoView.findViewById(R.id.year_heading);
				View yearSeparator = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearSubhead != null)
						yearSubhead.setVisibility(View.VISIBLE);
					if (yearSeparator != null)
						yearSeparator.setVisibility(View.VISIBLE);
					if (yearText != null) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (yearSubhead != null)
						yearSubhead.setVisibility(View.GONE);
					if (yearSeparator != null)
						yearSeparator.setVisibility(View.GONE);
					if (yearText != null)
						yearText.setVisibility(View.GONE);
				}

				View shoutcastSubhead = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastSeparator = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastSubhead != null)
						shoutcastSubhead.setVisibility(View.VISIBLE);
					if (shoutcastSeparator != null)
						shoutcastSeparator.setVisibility(View.VISIBLE);
					if (shoutcastText != null) {
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (shoutcastSubhead != null)
						shoutcastSubhead.setVisibility(View.GONE);
					if (shoutcastSeparator != null)
						shoutcastSeparator.setVisibility(View.GONE);
					if (shoutcastText != null)
						shoutcastText.setVisibility(View.GONE);
				}

				View descriptionSubhead = trackInfoView.findViewById(R.id.description_heading);
				View descriptionSeparator = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionSubhead != null)
						descriptionSubhead.setVisibility(View.VISIBLE);
					if (descriptionSeparator != null)
						descriptionSeparator.setVisibility(View.VISIBLE);
					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);

						// Posted so the saved scroll offset is applied after layout, when the
						// scroll view knows its content height.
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
				}
				else {
					if (descriptionSubhead != null)
						descriptionSubhead.setVisibility(View.GONE);
					if (descriptionSeparator != null)
						descriptionSeparator.setVisibility(View.GONE);
					if (descriptionText != null)
						descriptionText.setVisibility(View.GONE);
				}
				break;
			}
			case 3 : {		// getting track info
				// Three lookup paths: live streams use StreamInfoTask, assets use AssetInfoTask
				// with a file descriptor, and everything else uses RemoteInfoTask with the uri.
				final AudioItem item = trackItem;
				if (item != null) {
					if (item.type.isLiveStream()) {
						// A stream whose uri equals lastBadHtml is not queried again; its info is
						// shown with an empty result.
						if (!differsFromLastBad(item.uri)) {
							// the stream's status page failed before, so show what we have
							showTrackInfo(item, LoadResult.empty());
							break;
						}

						trackItem = item;
						// The callback is given this activity and the item, and delivers the
						// result back for display.
						StreamInfoTask.ResultListener resultHandler = new Audio604170_TrackLoadCallback(this, item);

						StreamInfoTask task = new StreamInfoTask(resultHandler);
						trackInfoTask = task;
						task.execute(item.uri);
						break;
					}

					trackItem = item;
					TrackInfoListener infoHandler = new Audio604170_TrackInfoCallback(this, item);

					if (item.isAsset()) {
						AssetInfoTask task = new AssetInfoTask(infoHandler);
						trackInfoTask = task;
						try {
							String folder = playlist != null ? playlist.folder : null;
							// Example: folder "audio" and uri "a.mp3" give "audio/a.mp3"; a null
							// or empty folder uses the uri as is.
							String path = folder != null && !"".equals(folder) ? folder + "/" + item.uri : item.uri;
							task.execute(getAssets().openFd(path));
						} catch (IOException e) {
							// When the asset cannot be opened, the lookup is dropped and the
							// item's basic info is shown through a posted call.
							e.printStackTrace();
							trackInfoTask = null;
							trackItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										showTrackInfo(item, LoadResult.empty());
									}
								});
							}
						}
						break;
					}

					// Anything that is neither a live stream nor an asset is looked up from its
					// uri.
					RemoteInfoTask task = new RemoteInfoTask(infoHandler);
					trackInfoTask = task;
					task.execute(item.uri);
				}
				else if (handler != null) {
					// With no item to look up, the progress dialog is removed in a posted
					// runnable, after the current showDialog call returns.
					handler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(3);
						}
					});
				}
				break;
			}
		}
	}

	/** Forgets the running track info lookup and the item it was for. */
	void clearTrackInfoTask() {
		trackInfoTask = null;
		trackItem = null;
	}

	/** A new info dialog opens scrolled to the top. */
	void resetTrackInfoScroll() {
		trackInfoScrollY = 0;
	}

	/** Drops the built track info dialog so the next showDialog builds it for the new item. */
	void discardTrackInfoDialog() {
		removeDialog(2);
	}

	void showTrackInfo(final AudioItem item, final LoadResult result) {
		// The task and item are cleared at once, and the dialog work is posted to the handler, so
		// this can be called from a lookup callback.
		trackInfoTask = null;
		trackItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					// The progress dialog is removed before dialog 2 is filled and shown, so the
					// two do not overlap.
					removeDialog(3);
					fillTrackInfo(item, result);
					// A fresh result opens scrolled to the top.
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					differsFromLastBad(item.uri);
				}
			});
		}
	}

	private void fillTrackInfo(AudioItem item, LoadResult result) {
		// Listener figures appear only for a real result. LoadResult.empty() is compared by
		// identity.
		if (result != null && result != LoadResult.empty()) {
			// Example: item title "Station" and song title "Live" give "Station", a blank line,
			// then "Live". The listener text has five lines: online status, current and unique
			// listeners, peak, maximum and bitrate.
			String newline = System.getProperty("line.separator");

			trackInfoTitle = result.getSongTitle().length() > 0 ? item.title + newline + newline + result.getSongTitle() : item.title;
			trackInfoShoutcast =
				getString(result.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
				+ newline +
				getString(R.string.metadata_current_listeners, Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners))
				+ newline +
				getString(R.string.metadata_peak_listeners, Integer.valueOf(result.peakListeners))
				+ newline +
				getString(R.string.metadata_max_listeners, Integer.valueOf(result.maxListeners))
				+ newline +
				getString(R.string.metadata_bitrate, Integer.valueOf(result.bitrate));
		}
		else {
			// Without a real result, only the item title and description appear.
			trackInfoTitle = item.title;
			trackInfoShoutcast = "";
		}
		// Artist, album and year are cleared on every fill, so their sections are hidden in the
		// dialog.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * One click listener handles both buttons and tells them apart by the choice argument; the
	 * cancel listener covers back-press and outside touches.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, clickListener)
			.setNegativeButton(android.R.string.cancel, clickListener)
			.setOnCancelListener(cancelListener)
			.create()
			.show();
	}

    @Override
    public void onClick(View view) {
        if (view != null) {
            // Handles the buttons in the control panel, which onCreate registers with this
            // activity as their listener.
            int clicked = view.getId();
            if (clicked == R.id.play) {
                if (audioService != null) {
					// Handing the playlist over first makes the play intent's index refer to this
					// list.
					audioService.setPlaylist(playlist);		// need this to ensure service has correct playlist
					audioService.retryCount = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
	                // Plays the local current index, or 0 when there is no playlist.
	                intent.putExtra("net.mivorio.dev528355.app520497.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("net.mivorio.dev528355.app520497.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    eventName();
                    getString(R.string.Audio604170_activity_title);
                    Analytics.logEvent("Audio", "Play", "Audio604170");
                }
            }
            else if (clicked == R.id.pause) {
                // Pause and stop are sent to the service whichever playlist it holds.
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (clicked == R.id.stop) {
                if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
                }
            }
            else if (clicked == R.id.prev) {
                // When the service is on this playlist it changes track itself; otherwise only the
                // local cursor moves and the rows are redrawn.
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else {
                    if (playlist != null) {
                        playlist.previous();

                        RecyclerView.Adapter adapter = recycler.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (clicked == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else {
                    if (playlist != null) {
                        // Manual advance on the local list only, reported with the MANUAL reason.
                        playlist.next(Playlist.AdvanceReason.MANUAL);

                        RecyclerView.Adapter adapter = recycler.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (clicked == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE and shows a toast for the new mode.
                Playlist.ShuffleMode mode = getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (clicked == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each
                // change.
                Playlist.RepeatMode mode = getRepeatMode();

                switch (mode) {
                    case OFF :
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK :
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS :
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default :
                        break;
                }
            }
        }
    }

    // brings the cache states of the playlist's items in line with the files and the player
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set before execute; doInBackground reads the playlist and both services through
         * it.
         */
        Audio604170 activity;

        @Override
        protected Object doInBackground(Object[] params) {
            // Runs on a background thread and reads the activity's fields directly; it does
            // nothing unless both a playlist and a bound cache service exist.
            Playlist currentPlaylist = activity.playlist;
            AudioService player = activity.audioService;
            boolean changed = false;

            if (currentPlaylist != null && activity.cacheService != null) {
                // Auto-cache decides whether a downloaded file may stay, and auto-download decides
                // whether queued items start downloading.
                boolean autoCache = CacheSettings.isEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

                if (player != null) {
                    // isCurrent holds when the player is on this playlist; the player's item is
                    // compared only in that case.
                    boolean isCurrent = currentPlaylist.isSameAs(player.getPlaylist());
                    // AudioItem.empty() stands in for the player item when the service is on
                    // another list, so no item matches it.
                    AudioItem playerItem = isCurrent ? player.getCurrentItem() : AudioItem.empty();

                    int size = currentPlaylist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = currentPlaylist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean isPlayer = item.matches(playerItem);

                            // For each downloaded entry, the downloaded flag is checked against
                            // the file on disk. The flag stays only when auto-cache is on and the
                            // file still exists; otherwise it is cleared.
                            if (activity.cacheService.isDownloaded(url)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(url);
                                if (cacheItem.downloaded) {
                                    // if auto-cache, and file still exists, don't remove
                                    if (!(autoCache && activity.cacheFileExists(cacheItem.fileName))) {
                                        activity.cacheService.setDownloaded(url, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // An entry in the DOWNLOADED state without the flag is
                                    // re-flagged when auto-cache is on and the file exists;
                                    // otherwise its state returns to NONE.
                                    if (autoCache && activity.cacheFileExists(cacheItem.fileName))
                                        activity.cacheService.setDownloaded(url, true);
                                    else
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued entries start downloading only with auto-download on, and
                                // only if the item is cacheable and not a live stream.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream())
                                        activity.cacheService.downloadFile(item.uri);
                                }
                                else if ((state == CacheItem.CacheState.PLAYING ||
                                    state == CacheItem.CacheState.STREAMING) &&
                                    (!isCurrent || !isPlayer)) {
                                    // An entry marked playing or streaming that the player is not
                                    // currently on is set to STOPPED.
                                    activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The player's own item gets STREAMING, PLAYING or PAUSED from the
                            // live player. In any other player state, continue skips it without
                            // marking a change.
                            if (isCurrent && isPlayer) {
                                if (player.isPlaying()) {
                                    if (player.isStreaming())
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                    else
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                }
                                else if (player.isPaused())
                                    activity.cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                else
                                    continue;
                                changed = true;
                            }
                        }
                    }
                }
                else {
                    // Without a player, only the downloaded reconciliation runs; entries not in
                    // the DOWNLOADED state are skipped.
                    int size = currentPlaylist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = currentPlaylist.getItem(i);
                        if (item != null) {
                            String url = item.uri;

                            if (activity.cacheService.isDownloaded(url)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(url);
                                if (cacheItem.downloaded) {
                                    // if auto-cache, and file still exists, don't remove
                                    if (autoCache && activity.cacheFileExists(cacheItem.fileName))
                                        continue;
                                    activity.cacheService.setDownloaded(url, false);
                                }
                                else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                        continue;
                                    if (autoCache && activity.cacheFileExists(cacheItem.fileName))
                                        activity.cacheService.setDownloaded(url, true);
                                    else
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }

            // The result is a boxed Boolean that onPostExecute unboxes.
            return changed;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;

            // Rows are redrawn only when the task was not cancelled, something changed and the
            // list still exists.
            if (!isCancelled() && changed && activity.recycler != null) {
                RecyclerView.Adapter adapter = activity.recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
