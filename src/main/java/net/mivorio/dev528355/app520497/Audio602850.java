/*
 * Drives a playlist screen that lists audio tracks, mirrors a bound audio playback service in a
 * row of music controls, and lets the user play, pause, skip, seek, share, cache and set tracks as
 * ringtone, notification or alarm sounds. onCreate either builds the playlist from resource arrays
 * or asks Audio602850_PlaylistManager to load or expand it, and the manager answers through local
 * broadcasts handled by PlaylistManagerReceiver. onStart binds the audio and cache services and
 * registers three receivers, and onStop undoes each of these, so the service fields can be null
 * between those calls. The playlist field ties the list view, the audio service and the cache sync
 * task together: isPlayingThisPlaylist compares it with the service's playlist to decide whether
 * broadcasts and controls act on this screen. Track info is fetched in the background behind a
 * progress dialog and shown in a second dialog whose text is carried through the saved instance
 * state.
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

public class Audio602850 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {
	private static boolean		enabled			= true;
	/**
	 * Shared by every instance of the screen; shouldShowAds asks it whether ads may be shown,
	 * passing the fixed key "none".
	 */
	private static MivorioActivity.AdPolicy		adGate			= new MivorioActivity.AdPolicy();

	/**
	 * Builds its result from a literal: "Audio".toLowerCase() gives "audio", so the method always
	 * returns "audio_event".
	 */
	private static String getEventName() {
		String name = "Audio";
		return name.toLowerCase() + "_event";
	}

	/**
	 * Set by applyColors only when a real color arrives (anything but -1) and painted as the music
	 * controls' background.
	 */
	private int bgColor;
	/**
	 * True while the track info dialog is open; saved with the instance state so the dialog text
	 * is refilled after recreation, and cleared by the dialog's OK button or cancel.
	 */
	boolean showingTrackInfo;
	/**
	 * Vertical scroll offset of the info dialog's scroll view; captured in onSaveInstanceState,
	 * reapplied when the description is shown, and reset to 0 whenever a new item's info is
	 * displayed.
	 */
	int trackInfoScrollY;
	private String statusText;	// track title text in music controls
	private View trackInfoView;	// track info pop-up
	/**
	 * Set as soon as the bind is requested in onStart, before the connection arrives, so onStop
	 * unbinds exactly once per bind.
	 */
	private boolean cacheBound;
	private AudioCacheService cacheService;
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Created each time the cache service connects and cancelled in onStop, before the cache
	 * service is unbound.
	 */
	private CacheSyncTask cacheTask;
	/**
	 * Set when the framework asks for a retained non-configuration instance and cleared again in
	 * onPause.
	 */
	private boolean retainingInstance;

	// Activity layout elements
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	/**
	 * Records that stopRefreshProgress ran before the refresh menu item existed, so
	 * onCreateOptionsMenu can apply the progress state once the menu is built; saved across
	 * recreation.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Decides whether the refresh item stays in the options menu; it is set only for playlists
	 * that can be expanded.
	 */
	private boolean needRefreshAction;
	/**
	 * When set, track 0 is started once both the playlist and the service are ready; onCreate
	 * clears it and the autoplay paths clear it after use.
	 */
	private boolean pendingAutoPlay;
	/**
	 * Whether the playlist comes from the playlist manager (load, expand, save) rather than being
	 * built statically; it also gates saving in onStop and reloading in onRestart.
	 */
	private boolean playlistExpandable;
	/**
	 * URI compared by isNewBadHtml; a live stream whose URI equals it skips the stream lookup and
	 * shows empty info. Kept volatile and saved with the instance state.
	 */
	volatile String lastBadHtml;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private SeekBar seekBar;

	/**
	 * Item whose info is being fetched; parcelled into the saved state so a lookup in progress
	 * marks hasTrackInfo on recreation.
	 */
	AudioItem gettingTrackInfoItem;
	/**
	 * Running lookup, kept so the progress dialog's cancel and onDestroy can cancel it.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Texts shown in the track info dialog; fillTrackInfo fills them, onPrepareDialog shows them,
	 * and onSaveInstanceState carries them across recreation.
	 */
	String trackInfoTitle;
	String trackInfoArtist;
	String trackInfoAlbum;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * The list shown by this screen; it can be replaced by the playlist manager's loaded list or
	 * by the service's matching list, so other code must not hold on to an older reference.
	 */
	private Playlist playlist;
	/**
	 * Passed to TrackLabels.getLabel for the fallback share text when no label could be built from
	 * a track.
	 */
	int currentIndex = -1;
	private PendingTask cacheLoader;
	/**
	 * Which set-as request (ringtone, notification or alarm code) waits on a permission answer; -1
	 * means none. Cleared after the answer, a denial or a cancelled dialog.
	 */
	private int pendingRequestCode = -1;
	/**
	 * Playlist index paired with pendingRequestCode; -1 means none.
	 */
	private int pendingTrackIndex = -1;
	/**
	 * Track requested through the launching intent's extra; -1 means none. It is played once, when
	 * the service is bound and the playlist exists, and then reset to -1.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * Reused for every status message so quick successive mode changes replace the text instead of
	 * queueing new toasts.
	 */
	private Toast statusToast = null;
	/**
	 * Color.WHITE is 0xFFFFFFFF, so the mask gives 0xDFFFFFFF: white with alpha 0xDF (223 of 255).
	 * It stays the default until a theme or passed color replaces it.
	 */
	private int accentColor = Color.WHITE & 0xdfffffff;
	private int secondaryColor = Color.WHITE & 0xdfffffff;

	/**
	 * serviceBound is set when the connection arrives and bindRequested when bindService is
	 * called; either one makes onStop unbind, and together they stop onStart from binding twice.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	private AudioService audioService;

	/**
	 * Enable the context menu entries and their handlers; each is initialised true and never
	 * reassigned in this class.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareContextEnabled = true;
	private boolean shareMenuVisible = true;

	// Blinks the current time while playback is paused
	private boolean titleBlinkVisible = false;
	/**
	 * Each tick flips the current time view between visible and invisible; it is started on a
	 * Paused state and stopped through stopBlinkingTitle.
	 */
	private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			// The time view is found lazily by setCurrentTimeText, so it can still be null on an
			// early tick.
			if (currentTimeView == null) return;
			currentTimeView.setVisibility(titleBlinkVisible ? View.VISIBLE : View.INVISIBLE);
			// The flag is flipped after being applied, so successive ticks alternate the two
			// states.
			titleBlinkVisible = !titleBlinkVisible;
		}
	});

	/**
	 * Created while the activity is constructed on the main thread, so runnables posted through it
	 * run on the main thread.
	 */
	private final Handler handler = new Handler();
	/**
	 * Reschedules itself every 1000 ms only while the service reports playing, so it ends by
	 * itself once playback pauses or stops.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService == null || seekBar == null) return;
			int position = audioService.getCurrentPosition();
			// getCurrentPosition returns -1 when there is no position; the time text then shows
			// "0:00".
			if (position != -1) {
				seekBar.setProgress(position);
				setCurrentTimeText(TimeFormatter.format(position));
			} else {
				seekBar.setProgress(position);
				setCurrentTimeText("0:00");
			}
			// Posted on the seek bar, so the callback runs on the UI thread with the bar's message
			// queue.
			if (audioService.isPlaying()) seekBar.postDelayed(this, 1000);
		}
	};

	private int lastRotationValue = -1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Obtained before anything else because onStart registers all receivers through it.
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setActivityTitle(R.string.Audio602850_activity_title);

		// The music controls live in a ViewStub; NO_ID as the inflated id keeps the id the
		// inflated layout declares itself.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(net.mivorio.dev528355.app520497.R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			if (stub.inflate() == null) stub.setVisibility(View.GONE);
		}

		// Buttons are looked up once and cached; every null check lets the screen run with a
		// layout that lacks some control.
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) playButton.setOnClickListener(this);

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) pauseButton.setOnClickListener(this);

		ImageButton prev = (ImageButton) findViewById(R.id.prev);
		if (prev != null) prev.setOnClickListener(this);
		ImageButton next = (ImageButton) findViewById(R.id.next);
		if (next != null) next.setOnClickListener(this);

		ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffle != null) shuffle.setOnClickListener(this);
		ImageButton repeat = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeat != null) repeat.setOnClickListener(this);

		// The recycler and its layout manager are required: later code calls them without null
		// checks.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Becomes true when a track info lookup was in progress at save time; it forces a fresh
		// playlist load below.
		boolean hasTrackInfo = false;
		// Restores dialog texts, flags and the title text saved by onSaveInstanceState; absent
		// keys give null, false or 0.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean(trackInfoKey);
			lastBadHtml = savedInstanceState.getString(lastBadHtmlKey);
			gettingTrackInfoItem = savedInstanceState.getParcelable(gettingTrackInfoItemKey);
			if (gettingTrackInfoItem != null) {
				hasTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString(trackInfoTitleKey);
			trackInfoAlbum = savedInstanceState.getString(trackInfoAlbumKey);
			trackInfoArtist = savedInstanceState.getString(trackInfoArtistKey);
			trackInfoYear = savedInstanceState.getString(trackInfoYearKey);
			trackInfoShoutcast = savedInstanceState.getString(trackInfoShoutcastKey);
			trackInfoDescription = savedInstanceState.getString(trackInfoDescriptionKey);
			trackInfoScrollY = savedInstanceState.getInt(trackInfoScrollYKey, 0);
			statusText = savedInstanceState.getString(statusTextKey);
			// The title view is filled straight away so it does not show an empty title until
			// playback state arrives.
			if (statusText != null) setTrackTitle(statusText);
			startProgressWhenReady = savedInstanceState.getBoolean(startProgressWhenActionReadyKey);
			needRefreshAction = savedInstanceState.getBoolean(needRefreshActionKey);
			playlistExpandable = savedInstanceState.getBoolean(playlistIsExpandableKey);
		}

		Intent intent = getIntent();
		if (intent != null) {
			// -1 when the extra is absent, meaning no autoplay request.
			autoPlayTrack = intent.getIntExtra(autoPlayTrackKey, -1);
			intent.getBooleanExtra(fromNotificationKey, false);
		}
		pendingAutoPlay = false;

		// When the playlist manager service is already running, the playlist is taken from it
		// instead of being built or loaded again.
		boolean isInRestore = Audio602850_PlaylistManager.isRunning(this);
		if (!isInRestore) {
			playlistExpandable = Playlist.isExpandable(
					this,
					net.mivorio.dev528355.app520497.R.array.Audio602850_track_types,
					net.mivorio.dev528355.app520497.R.array.Audio602850_track_files);
			// Expandable lists are loaded through the manager; the answer arrives as
			// PLAYLIST_LOADED or PLAYLIST_NOT_LOADED in PlaylistManagerReceiver.
			if (playlistExpandable) {
				needRefreshAction = true;

				// A saved playlist is reused for up to a day, unless track info is being restored
				long maxAgeMillis = (showingTrackInfo || hasTrackInfo ? 0 : 24L * 60L * 60L * 1000L);
				loadPlaylist(maxAgeMillis);
			} else {
				// Start by creating a playlist statically,
				Playlist.PlaylistExpander builder =
						new Playlist.PlaylistExpander(this);
				// The same id is used in expandPlaylist, so playlists built here and by expansion
				// carry one id.
				builder.id = "Audio602850/playlist_18";
				Playlist.PlaylistExpander tracks = builder.fromResources(this,
						net.mivorio.dev528355.app520497.R.array.Audio602850_track_files,
						net.mivorio.dev528355.app520497.R.array.Audio602850_track_titles,
						net.mivorio.dev528355.app520497.R.array.Audio602850_track_descriptions,
						net.mivorio.dev528355.app520497.R.array.Audio602850_track_types);
				tracks.expandMode = Playlist.ExpandMode.AUTOMATIC;
				tracks.shuffleMode = getShuffleMode();
				tracks.repeatMode = getRepeatMode();
				tracks.name = this.getClass().getName();
				// Modes come from getShuffleMode and getRepeatMode, so the saved preferences win
				// over the defaults of a fresh list.
				playlist = tracks.build();
				// A static list is shown at once with no manager round trip.
				refreshPlaylistView();
			}
		} else {
			// Only on first creation; after recreation the saved state already holds these flags.
			if (savedInstanceState==null) {
				playlistExpandable = Playlist.isExpandable(
						this,
						net.mivorio.dev528355.app520497.R.array.Audio602850_track_types,
						net.mivorio.dev528355.app520497.R.array.Audio602850_track_files);
				needRefreshAction = playlistExpandable;
			}
			// The manager's current list, which may still be null while it works; the view is
			// filled only once a list exists.
			playlist = Audio602850_PlaylistManager.getPlaylist();
			if (playlist != null) {
				refreshPlaylistView();
			}
			// stopRefreshProgress expands the refresh item's action view, or marks it to be
			// expanded once the menu exists.
			if (Audio602850_PlaylistManager.isExpanding(this)) {
				stopRefreshProgress();
			}
		}
		// Hardware volume keys then adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		// Stores the rotation of the default display at creation time.
		WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			lastRotationValue = display.getRotation();
		}

		// -1 asks applyThemeColors to take the text color from the toolbar theme.
		applyThemeColors(-1);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public final void refreshAds() {
		super.refreshAds();
		AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	protected final String getActivityType() {
		return "Audio";
	}

	@Override
	protected final boolean shouldShowAds() { return adGate.isAllowed(this, "none"); }

	@Override
	protected final String getActivityTitle() {
		return getString(R.string.Audio602850_activity_title);
	}

	@Override
	public final String[] getActivityClasses() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected final void setContentLayout() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * A color of -1 leaves the background untouched; the text color is always passed on, where -1
	 * again means "resolve from the theme".
	 */
	@Override
	protected final void applyColors(int color, int textColor) {
		if (color != -1) {
			bgColor = color;
			LinearLayout mc = (LinearLayout)findViewById(R.id.music_controls);
			if (mc != null) mc.setBackgroundColor(bgColor);
		}
		applyThemeColors(textColor);
	}

	/**
	 * Derives accentColor and secondaryColor and tints every control. With -1 and no toolbar theme
	 * the accent keeps its previous value (initially 0xDFFFFFFF) and the secondary copies it; with
	 * a theme the secondary is computed from the themed context and the accent.
	 */
	private void applyThemeColors(int primaryColor) {
		if (primaryColor == -1) {
			int themeAttrId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (themeAttrId != 0) {
				primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeAttrId));
				accentColor = primaryColor;
			}
		} else {
			accentColor = primaryColor;
		}
		secondaryColor = accentColor;
		int themeAttrId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (themeAttrId != 0) {
			secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, themeAttrId), accentColor);
		}

		// Play, pause, previous, next, the title and both times get the accent color; the shuffle
		// and repeat indicators get the secondary color until updateShuffleIcon or
		// updateRepeatIcon mark an active mode with the accent.
		ImageView d = (ImageView)findViewById(R.id.play);
		if (d != null) d.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

		d = (ImageView)findViewById(R.id.pause);
		if (d != null) d.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

		TextView title = (TextView)findViewById(R.id.track_title);
		if (title != null) title.setTextColor(accentColor);

		TextView curTime = (TextView)findViewById(R.id.time_current);
		if (curTime != null) curTime.setTextColor(accentColor);

		d = (ImageView)findViewById(R.id.prev);
		if (d != null) d.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

		d = (ImageView)findViewById(R.id.next);
		if (d != null) d.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

		d = (ImageView)findViewById(R.id.indicator_shuffle);
		if (d != null) d.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);

		d = (ImageView)findViewById(R.id.indicator_repeat);
		if (d != null) d.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);

		TextView totalTime = (TextView)findViewById(R.id.time_total);
		if (totalTime != null) totalTime.setTextColor(accentColor);
	}

	/**
	 * Ids passed to showDialog, onCreateDialog and onPrepareDialog.
	 */
	private static final int TRACK_INFO_DIALOG = 2;
	private static final int GETTING_TRACK_INFO_DIALOG = 3;
	/**
	 * Bundle keys written in onSaveInstanceState and read back in onCreate; a key changed in only
	 * one of the two places loses that value.
	 */
	private static final String trackInfoKey = "ShowingTrackInfo";
	private static final String gettingTrackInfoItemKey = "GettingTrackInfo";
	private static final String trackInfoTitleKey = "TrackInfoTitle";
	private static final String trackInfoArtistKey = "TrackInfoArtist";
	private static final String trackInfoAlbumKey = "TrackInfoAlbum";
	private static final String trackInfoYearKey = "TrackInfoYear";
	private static final String trackInfoShoutcastKey = "TrackInfoShoutcast";
	private static final String trackInfoDescriptionKey = "TrackInfoDescription";
	private static final String trackInfoScrollYKey = "TrackInfoScrollY";
	private static final String statusTextKey = "StatusText";
	/**
	 * Keys used with the activity's own preferences in saveListScroll and restoreListScroll, not
	 * with the instance Bundle.
	 */
	private static final String currentTrackKey = "currentTrack";
	private static final String autoPlayTrackKey = "AutoPlayTrack";
	private static final String fromNotificationKey = "fromNotification";
	private static final String listIndexKey = "listIndex";
	private static final String startProgressWhenActionReadyKey = "StartProgressWhenActionReady";
	private static final String needRefreshActionKey = "NeedRefreshAction";
	private static final String lastBadHtmlKey = "LastBad7Html";
	private static final String playlistIsExpandableKey = "PlaylistIsExpandable";

	// region *** AudioServiceReceiver

	public class AudioServiceReceiver extends BroadcastReceiver {
		/**
		 * Updates the music controls from playback broadcasts sent through the local broadcast
		 * manager.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Also false before the service is bound, so broadcasts about another screen's
			// playlist, or any broadcast before binding, change nothing here.
			if (!isPlayingThisPlaylist()) return;

			String stateName;
			AudioService.PlaybackState state;
			if ("net.mivorio.dev528355.app520497.broadcast.STATE_CHANGED".equals(action)) {
				stateName = intent.getStringExtra("net.mivorio.dev528355.app520497.extra.STATE");
				intent.getIntExtra("net.mivorio.dev528355.app520497.extra.PLAYER_TYPE", 0);
				// valueOf needs the extra to name a PlaybackState constant exactly; any other
				// value, null included, throws.
				state = AudioService.PlaybackState.valueOf(stateName);
				switch (state) {
					// Paused shows the play button and blinks the current time.
					case Paused:
						updatePlayPauseButtons(false);
						if (titleBlinker != null) titleBlinker.start();
						break;

					case Playing:
						// updatePlaybackUi resets the bar's maximum and the times and restarts the
						// progress updater before the buttons switch.
						updatePlaybackUi();
						updatePlayPauseButtons(true);
						stopBlinkingTitle();
						break;

					case Stopped:
						// The seek bar is forgotten in onStop, so it is looked up again here.
						if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
						if (seekBar != null) seekBar.setProgress(0);
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						stopBlinkingTitle();
						// A stopped player leaves an empty title, unless the title already shows
						// the no-track text.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;

					case Preparing:
						// While preparing, the title shows the service's now-playing text and the
						// pause button is visible.
						if (audioService != null) setTrackTitle(audioService.getNowPlayingText());
						updatePlayPauseButtons(true);
						stopBlinkingTitle();
						if (seekBar != null) seekBar.setProgress(0);
						setCurrentTimeText("0:00");
						break;

					default:
						break;
				}
				// Every state change redraws the rows so the row marking follows the service.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			} else if ("net.mivorio.dev528355.app520497.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// The broadcast position in milliseconds moves the bar and the time text, e.g.
					// 65000 shows through TimeFormatter.
					int seekPosition = intent.getIntExtra("net.mivorio.dev528355.app520497.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTimeText(TimeFormatter.format(seekPosition));
				}
			} else if ("net.mivorio.dev528355.app520497.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra("net.mivorio.dev528355.app520497.extra.NOW_PLAYING_TEXT");
				// Empty or missing text shows the no-track string; non-empty text while the
				// service is stopped becomes "" unless the title shows the no-track text. Example:
				// stopped, title "Song A", new text "Song B" gives an empty title.
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.no_track);
				} else {
					if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							nowPlayingText = "";
						}
					}
				}
				setTrackTitle(nowPlayingText);
			} else if ("net.mivorio.dev528355.app520497.broadcast.TRACK_CHANGED".equals(action)) {
				// Track changes need no handling here
			} else if ("net.mivorio.dev528355.app520497.broadcast.ERROR".equals(action)) {
				// A missing message leaves the title unchanged.
				String errorMessage = intent.getStringExtra("net.mivorio.dev528355.app520497.extra.ERROR_MESSAGE");
				if (errorMessage != null) setTrackTitle(errorMessage);
			}
		}
	}

	// endregion

	// region *** SetRingtoneReceiver

	public class SetRingtoneReceiver extends BroadcastReceiver {
		/**
		 * Registered in onStart for SetRingtoneService results; both actions are received without
		 * a UI change.
		 */
		public SetRingtoneReceiver() {}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("net.mivorio.dev528355.app520497.SetRingtoneService.RINGTONE_SET".equals(action)) {
				// Nothing to update once the ringtone has been set
			} else if ("net.mivorio.dev528355.app520497.SetRingtoneService.ERROR".equals(action)) {
				// Errors are not reported here
			}
		}
	}

	// endregion

	// region *** PlaylistManagerReceiver

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		public PlaylistManagerReceiver() {}

		/**
		 * Applies the playlist manager's answers: loaded or expanded lists replace the shown one,
		 * a missing saved list triggers expansion, and expansion errors end the refresh progress.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			boolean playlistMatch;
			Playlist.RepeatMode repeatMode;
			Playlist.ShuffleMode shuffleMode;
			Playlist loadedList;

			if ("net.mivorio.dev528355.app520497.Audio602850.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the playlist is replaced: true when the service has no list or
				// its list matches the current one, so the service should receive the new list.
				playlistMatch = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist)));
				// Read before the replacement and copied onto the loaded list, so the saved
				// preference modes win over whatever the file held.
				repeatMode = getRepeatMode();
				shuffleMode = getShuffleMode();

				loadedList = Audio602850_PlaylistManager.getPlaylist();
				if (loadedList != null) {
					playlist = loadedList;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// syncServicePlaylist keeps the service's current track selected in the new
					// list before the view is refreshed.
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					// Saves again so the stored file carries the modes just applied.
					savePlaylist();
					if (playlistMatch) {
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}
					updatePlaybackUi();
					// A paused service playing this list resumes the blinking of the current time.
					if (audioService != null && isPlayingThisPlaylist()) {
						if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
							if (titleBlinker != null) titleBlinker.start();
						}
					}
				}
			} else if ("net.mivorio.dev528355.app520497.Audio602850.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No usable saved list, so it is rebuilt from resources; the result arrives later
				// as PLAYLIST_EXPANDED.
				expandPlaylist();
			} else if ("net.mivorio.dev528355.app520497.Audio602850.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same handover as PLAYLIST_LOADED, without the extra save (expandPlaylist asks
				// the manager to save after expanding) and without restarting the blink.
				playlistMatch = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist)));
				repeatMode = getRepeatMode();
				shuffleMode = getShuffleMode();

				loadedList = Audio602850_PlaylistManager.getPlaylist();
				if (loadedList != null) {
					playlist = loadedList;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					if (playlistMatch) {
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}
				}
				// Runs even when no list was delivered, so the progress indicator never stays up
				// after expansion.
				cancelRefreshProgress();
			} else if ("net.mivorio.dev528355.app520497.Audio602850.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// Nothing to do once the playlist is saved
			} else if ("net.mivorio.dev528355.app520497.Audio602850.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The status extra names a PlaylistStatus constant; a missing extra is ignored,
				// and only ERROR_EXPANDING changes the UI.
				String statusCode = intent.getStringExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.STATUS");
				if (statusCode == null) return;
				PlaylistStatus status = PlaylistStatus.valueOf(statusCode);
				switch (status) {
					case ERROR_EXPANDING:
						cancelRefreshProgress();
						break;

					default:
						break;
				}
			}
		}
	}

	// endregion

	// region *** AudioCacheServiceReceiver

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		public AudioCacheServiceReceiver() {}

		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	// endregion

	// Hands a playlist to the audio service, keeping the service's current track selected
	private void syncServicePlaylist(Playlist newPlaylist) {
		// Without a service or a list there is nothing to hand over.
		if (audioService == null || newPlaylist == null) return;
		Playlist serviceList = audioService.getPlaylist();
		if (serviceList != null) {
			// When the service holds a different list that does not match the new one, the service
			// keeps its own list and nothing is handed over.
			if (!serviceList.isEqualTo(playlist)) {
				if (!serviceList.matches(newPlaylist)) return;
				// The service's own index is trusted only if it still points at the service's
				// current item; otherwise the item is searched in the new list, first by equality
				// and then by URI. Example: index 3 no longer matches, the item sits at 5 in the
				// new list, so 5 becomes current.
				int serviceTrackIndex = serviceList.getCurrentIndex();
				if (serviceTrackIndex == -1 || !AudioItem.areSame(serviceList.getItem(serviceTrackIndex), audioService.getCurrentItem())) {
					AudioItem item = audioService.getCurrentItem();
					if (item != null) {
						serviceTrackIndex = newPlaylist.indexOf(item);
						if (serviceTrackIndex == -1) serviceTrackIndex = newPlaylist.indexOfUri(item.uri);
					} else {
						serviceTrackIndex = -1;
					}
				}
				// Invalid indexes, -1 included, leave the new list's own current index unchanged.
				if (newPlaylist.isValidIndex(serviceTrackIndex)) {
					newPlaylist.setCurrentIndex(serviceTrackIndex);
				}
			}
			// The service's playback state is copied onto the list whenever the service had a
			// list.
			newPlaylist.playerState = audioService.getPlaybackState();
		}
		// The retry counter is reset with every handover.
		audioService.setPlaylist(newPlaylist);
		audioService.retryCount = 0;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);
		MenuItem item;

		// The share item is kept as a permanent action with its share icon; otherwise it is
		// removed from the menu.
		if (shareMenuVisible) {
			item = menu.findItem(R.id.share);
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

		// The refresh item is kept only for expandable lists; it is stored for the progress
		// handling, and a progress start requested earlier is applied now.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) stopRefreshProgress();
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.createOptionsMenu(menuInflater, menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem parent;

		// Called each time the menu opens, so the checked entries follow modes changed from the
		// indicator buttons.
		parent = menu.findItem(R.id.shuffle_mode);
		if (parent != null) {
			SubMenu submenu = parent.getSubMenu();
			if (submenu != null) {
				// Any mode other than SEQUENTIAL checks the "on" entry.
				MenuItem item = submenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (item != null) item.setChecked(true);
			}
		}

		parent = menu.findItem(R.id.repeat_mode);
		if (parent != null) {
			SubMenu submenu = parent.getSubMenu();
			if (submenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				// Defaults to the "off" entry for modes not listed in the switch.
				int itemNumber = R.id.repeat_mode_off;
				switch (repeatMode) {
					case OFF: itemNumber = R.id.repeat_mode_off; break;
					case ONE_TRACK: itemNumber = R.id.repeat_mode_single; break;
					case ALL_TRACKS: itemNumber = R.id.repeat_mode_all; break;
				}
				MenuItem item = submenu.findItem(itemNumber);
				if (item != null) item.setChecked(true);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean done = false;
		switch (item.getItemId()) {
			/* Shuffle mode */

			case R.id.shuffle_mode_off:
				// Shuffle entries leave done false, so the parent also receives the selection.
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;

			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;

			/* Repeat mode */

			case R.id.repeat_mode_off:
				// Repeat entries act only when a playlist exists; otherwise the parent receives
				// them.
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					done = true;
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					done = true;
				}
				break;

			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					done = true;
				}
				break;

			// Refresh

			case R.id.refresh:
				// The scroll position is stored first so refreshPlaylistView can restore it when
				// the expanded list arrives.
				saveListScroll();
				expandPlaylist();
				getEventName();
				getString(R.string.Audio602850_activity_title);
				Analytics.logEvent("Audio", "Refresh", "Audio602850");
				done = true;
				break;

			// Go to current track
			case R.id.goto_current_track:
				// Only shows a toast; no scrolling takes place.
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				done = true;
				break;

			// Share

			case R.id.share:
				String shareText = "";
				Intent shareIntent = null;

				// See if we're playing, or have played something recently.
				if (audioService != null && audioService.hasTrack()) {
					String trackTitle = audioService.getNowPlayingText();
					if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
						// "Listening to ..."
						shareText = getString(R.string.listening_to, trackTitle);
					}
					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null && audioItem.hasUrl()) {
						if (shareText.length() > 0) shareText += " ";
						shareText += audioItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					shareText = buildTrackLabel(playlist.getCurrentItem());
				}

				// Last fallback when neither source produced text.
				if (shareText.length() == 0) {
					shareText = getString(R.string.listening_to, TrackLabels.getLabel(this, currentIndex));
				}
				shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
				// Sent straight to startActivity without a chooser.
				startActivity(shareIntent);
				done = true;
				break;

			// Stop

			case R.id.stop:
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				done = true;
				break;
		}
		return done || super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id carries the playlist index set by onCreateItemContextMenu, and the group id
		// selects the action; -1 is left to the parent.
		int itemIndex = item.getItemId();
		if (itemIndex == -1) return super.onContextItemSelected(item);

		AudioItem audioItem;
		PendingIntent loadPlaylistIntent;
		PendingIntent pendingIntent;

		switch (item.getGroupId()) {
			// Groups 1 to 3 set a track as a sound: when settings can be written the storage
			// permission step follows, otherwise the write-settings screen is offered first. Both
			// steps remember the request code and index in the pending fields.
			case 1:
				if (!ringtoneEnabled) break;
				if (canWriteSettings()) {
					requestStoragePermission(SET_AS_RINGTONE_REQUEST, itemIndex);
				} else {
					requestWriteSettingsPermission(SET_AS_RINGTONE_REQUEST, itemIndex);
				}
				break;

			case 2:
				if (!notificationEnabled) break;
				if (canWriteSettings()) {
					requestStoragePermission(SET_AS_NOTIFICATION_SOUND_REQUEST, itemIndex);
				} else {
					requestWriteSettingsPermission(SET_AS_NOTIFICATION_SOUND_REQUEST, itemIndex);
				}
				break;

			case 3:
				if (!alarmEnabled) break;
				if (canWriteSettings()) {
					requestStoragePermission(SET_AS_ALARM_REQUEST, itemIndex);
				} else {
					requestWriteSettingsPermission(SET_AS_ALARM_REQUEST, itemIndex);
				}
				break;

			// Shares the chosen track's label; missing lists or items show an error toast and send
			// nothing.
			case 4:
				if (!shareContextEnabled) break;
				String text = "";
				Intent intent = null;
				if (playlist != null) {
					audioItem = playlist.getItem(itemIndex);
					if (audioItem != null) {
						text = buildTrackLabel(audioItem);
						if (text.length() == 0) {
							text = getString(R.string.listening_to, TrackLabels.getLabel(this, currentIndex));
						}
						intent = new Intent(Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(Intent.EXTRA_TEXT, text);
					} else {
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				if (intent != null) startActivity(intent);
				break;

			// Remembers the item and opens the progress dialog; onPrepareDialog starts the lookup.
			case 6:
				if (playlist != null) {
					audioItem = playlist.getItem(itemIndex);
					if (audioItem != null) {
						gettingTrackInfoItem = audioItem;
						showDialog(GETTING_TRACK_INFO_DIALOG);
					}
				}
				break;

			// Download-and-play: live streams and items that cannot be cached are skipped, and the
			// play intent is wrapped in a PendingIntent for the cache service to fire after the
			// download.
			case 11:
				if (playlist == null) break;
				audioItem = playlist.getItem(itemIndex);
				if (audioItem == null || !audioItem.isCacheable() || audioItem.type.isLiveStream()) break;

				// Two codes from RequestCodes.next() keep this PendingIntent and the load one
				// distinct, so neither replaces the other.
				int requestCode = RequestCodes.next();
				Intent playIntent = new Intent("net.mivorio.dev528355.app520497.audio.action.PLAY", null, this, AudioService.class);
				playIntent.putExtra("net.mivorio.dev528355.app520497.extra.TRACK_INDEX", itemIndex);
				playIntent.putExtra("net.mivorio.dev528355.app520497.extra.PLAYER_TYPE", 0);
				if (playlist != null) {
					playIntent.putExtra("net.mivorio.dev528355.app520497.extra.PLAYLIST_ID", playlist.id);
				}
				playIntent.putExtra("net.mivorio.dev528355.app520497.extra.PLAYLIST_MANAGER_PREFIX", Audio602850_PlaylistManager.getPrefix());
				String title = audioItem.title;
				if (title != null && !title.isEmpty()) {
					playIntent.putExtra("net.mivorio.dev528355.app520497.extra.TITLE", title);
				}
				// Lets the started service reload this screen's saved playlist file.
				loadPlaylistIntent = PendingIntent.getService(this, RequestCodes.next(), Audio602850_PlaylistManager.createLoadIntent(this, "Audio602850_playlist.json"), 0);
				playIntent.putExtra("net.mivorio.dev528355.app520497.extra.PLAYLIST_LOAD_INTENT", loadPlaylistIntent);

				pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
				if (pendingIntent == null) {
					Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
				} else {
					// A bound cache service is called directly; otherwise a DOWNLOAD intent with
					// the same URI, autoplay flag and play intent starts it.
					if (cacheService != null) {
						cacheService.startDownload(audioItem.uri, false, true, pendingIntent);
					} else {
						Intent cacheServiceIntent = new Intent("net.mivorio.dev528355.app520497.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						cacheServiceIntent.putExtra("net.mivorio.dev528355.app520497.extra.FROM_URI", audioItem.uri);
						cacheServiceIntent.putExtra("net.mivorio.dev528355.app520497.extra.AUTOPLAY", true);
						cacheServiceIntent.putExtra("net.mivorio.dev528355.app520497.extra.AUTOPLAY_INTENT", pendingIntent);
						startService(cacheServiceIntent);
					}
					getEventName();
					getString(R.string.Audio602850_activity_title);
					Analytics.logEvent("Audio", "Play", "Audio602850");
				}
				break;

			// Queues a download without autoplay, with the same skips as the download-and-play
			// entry.
			case 12:
				if (playlist == null) break;
				audioItem = playlist.getItem(itemIndex);
				if (audioItem == null || !audioItem.isCacheable() || audioItem.type.isLiveStream()) break;
				if (cacheService == null) {
					Intent cacheIntent = new Intent("net.mivorio.dev528355.app520497.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					cacheIntent.putExtra("net.mivorio.dev528355.app520497.extra.FROM_URI", audioItem.uri);
					cacheIntent.putExtra("net.mivorio.dev528355.app520497.extra.AUTOPLAY", false);
					startService(cacheIntent);
				} else {
					cacheService.queueDownload(audioItem.uri);
				}
				break;

			// Cancelling needs a bound cache service; otherwise nothing happens.
			case 13:
				if (playlist == null || cacheService == null) break;
				audioItem = playlist.getItem(itemIndex);
				if (audioItem != null) cacheService.cancelDownload(audioItem.uri);
				break;

			// Both groups play the chosen track.
			case 14:
				// Fall through...
			case 15:
				playTrack(itemIndex);
				getEventName();
				getString(R.string.Audio602850_activity_title);
				Analytics.logEvent("Audio", "Play", "Audio602850");
				break;

			// Pause, stop and rewind act on the service only when it plays this list and the
			// chosen index is the list's current one.
			case 16:
				if (audioService == null || playlist == null) {
					break;
				}
				boolean playingThisTrackInThisPlaylist =
						(playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex));
				if (!playingThisTrackInThisPlaylist) break;
				audioService.retryCount = 0;
				audioService.setAutoResume(false);
				intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
				break;

			case 17:
				if (audioService == null || playlist == null) {
					break;
				}
				playingThisTrackInThisPlaylist =
						(playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex));
				if (!playingThisTrackInThisPlaylist) break;
				audioService.retryCount = 0;
				audioService.setAutoResume(false);
				intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
				break;

			// Rewinding seeks the service to 0 when it plays this track and resets the cached
			// saved position to 0 either way when the cache service is bound; rows are redrawn
			// only after such a change.
			case 18:
				if (audioService == null || playlist == null) {
					break;
				}
				playingThisTrackInThisPlaylist =
						(playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex));
				boolean trackCacheChanged = false;
				if (playingThisTrackInThisPlaylist) {
					audioService.retryCount = 0;
					audioService.setAutoResume(false);
					audioService.seekTo(0);
					if (cacheService != null) {
						cacheService.setSavedPosition(playlist.getUri(itemIndex), 0);
					}
					trackCacheChanged = true;
				} else if (cacheService != null) {
					cacheService.setSavedPosition(playlist.getUri(itemIndex), 0);
					trackCacheChanged = true;
				}
				if (trackCacheChanged) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) adapter.notifyDataSetChanged();
				}
				break;

			// Deletes the cached file through the bound service, or through a DELETE intent when
			// it is not bound.
			case 19:
				if (playlist == null) break;
				audioItem = playlist.getItem(itemIndex);
				if (audioItem != null) {
					if (cacheService == null) {
						Intent cacheIntent = new Intent("net.mivorio.dev528355.app520497.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
						cacheIntent.putExtra("net.mivorio.dev528355.app520497.extra.FROM_URI", audioItem.uri);
						startService(cacheIntent);
					} else {
						cacheService.deleteCachedFile(audioItem.uri);
					}
				}
				break;

			default:
				return super.onContextItemSelected(item);
		}
		// Every handled group returns true, even when its action was skipped.
		return true;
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
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Only a non-null item is stored; on restore a missing key reads back as null.
		if (gettingTrackInfoItem != null) {
			outState.putParcelable(gettingTrackInfoItemKey, gettingTrackInfoItem);
		}
		outState.putString(lastBadHtmlKey, lastBadHtml);
		outState.putBoolean(trackInfoKey, showingTrackInfo);
		// The scroll offset is read from the live dialog view only while the dialog is open;
		// otherwise the previous value is not saved.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(net.mivorio.dev528355.app520497.R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt(trackInfoScrollYKey, trackInfoScrollY);
			}
		}
		outState.putString(trackInfoTitleKey, trackInfoTitle);
		outState.putString(trackInfoAlbumKey, trackInfoAlbum);
		outState.putString(trackInfoArtistKey, trackInfoArtist);
		outState.putString(trackInfoYearKey, trackInfoYear);
		outState.putString(trackInfoShoutcastKey, trackInfoShoutcast);
		outState.putString(trackInfoDescriptionKey, trackInfoDescription);
		outState.putBoolean(startProgressWhenActionReadyKey, startProgressWhenReady);
		outState.putBoolean(needRefreshActionKey, needRefreshAction);
		outState.putBoolean(playlistIsExpandableKey, playlistExpandable);
		outState.putString(statusTextKey, statusText);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Flags that the framework is keeping a non-configuration instance for recreation.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onPause() {
		super.onPause();
		// The list position is stored on every pause so returning or recreating restores it.
		saveListScroll();
		retainingInstance = false;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Only expandable lists are refreshed when returning to the screen.
		if (!playlistExpandable) return;
		AdManager.refresh();
		// A list last expanded is expanded again, a saved one is reloaded with the one-day limit;
		// other statuses change nothing.
		PlaylistStatus status = Audio602850_PlaylistManager.getStatus(this);
		if (status == PlaylistStatus.EXPANDED) {
			expandPlaylist();
		} else if (status == PlaylistStatus.SAVED) {
			loadPlaylist(24L * 60L * 60L * 1000L);
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);

		// Bind to the audio service, if necessary, so that we know what's playing.
		if (!serviceBound && !bindRequested) {
			// Set before bindService so onStop unbinds even when the connection has not arrived
			// yet.
			bindRequested = true;
			Intent intent = new Intent("net.mivorio.dev528355.app520497.audio.action.START", null, this, AudioService.class);
			intent.putExtra("net.mivorio.dev528355.app520497.extra.PLAYER_TYPE", 0);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		// The cache service is bound once per start; the connection callback starts the sync task.
		if (!cacheBound) {
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
			cacheBound = true;
		}

		// Receivers are created only when null; onStop unregisters them and sets them to null, so
		// each start registers exactly one set.
		if (audioReceiver == null) {
			final IntentFilter filter = new IntentFilter("net.mivorio.dev528355.app520497.broadcast.STATE_CHANGED");
			filter.addAction("net.mivorio.dev528355.app520497.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("net.mivorio.dev528355.app520497.broadcast.POSITION_CHANGED");
			filter.addAction("net.mivorio.dev528355.app520497.broadcast.TRACK_CHANGED");
			filter.addAction("net.mivorio.dev528355.app520497.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null)
				broadcastManager.registerReceiver(audioReceiver, filter);
		}

		if (ringtoneReceiver == null) {
			final IntentFilter filter = new IntentFilter("net.mivorio.dev528355.app520497.SetRingtoneService.RINGTONE_SET");
			filter.addAction("net.mivorio.dev528355.app520497.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
		}

		if (playlistReceiver == null) {
			final IntentFilter filter = new IntentFilter("net.mivorio.dev528355.app520497.Audio602850.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("net.mivorio.dev528355.app520497.Audio602850.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("net.mivorio.dev528355.app520497.Audio602850.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("net.mivorio.dev528355.app520497.Audio602850.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("net.mivorio.dev528355.app520497.Audio602850.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
				broadcastManager.registerReceiver(playlistReceiver, filter);
		}

		// Shows the idle controls until the service connection calls this again with a service.
		updatePlaybackUi();
	}

	@Override
	public void onStop() {
		super.onStop();

		// Saves an expandable list unless a save is already running.
		if (playlistExpandable && !Audio602850_PlaylistManager.isSaving(this)) {
			savePlaylist();
		}

		// Cancelled before the cache service is unbound, because the task reads the service on a
		// background thread.
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}

		// Unbinds when a bind was requested even if it never connected.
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

		// The views are dropped and looked up again by setTrackTitle and updatePlaybackUi on the
		// next start.
		trackTitleView = null;
		seekBar = null;
		// Collapses any refresh progress left open.
		cancelRefreshProgress();
	}

	@Override
	public void onClick(View v) {
		if (v == null) return;

		switch (v.getId()) {
			case R.id.play:
				if (audioService != null) {
					// Play hands this screen's list to the service, replacing its list, and plays
					// the current index, or index 0 without a list.
					audioService.setPlaylist(playlist);
					audioService.retryCount = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("net.mivorio.dev528355.app520497.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("net.mivorio.dev528355.app520497.extra.PLAYER_TYPE", 0);
					startService(intent);
					getEventName();
					getString(R.string.Audio602850_activity_title);
					Analytics.logEvent("Audio", "Play", "Audio602850");
				}
				break;

			case R.id.pause:
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;

			case R.id.stop:
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;

			case R.id.prev:
				// When the service plays this list the service moves; otherwise only the list's
				// current index moves and the rows are redrawn; without a list an error toast
				// shows.
				if (isPlayingThisPlaylist()) {
					Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) adapter.notifyDataSetChanged();
				} else {
					Context context = this;
					int stringId = R.string.error_no_playlist;
					Toast.makeText(context, stringId, Toast.LENGTH_LONG).show();
				}
				break;

			case R.id.next:
				if (isPlayingThisPlaylist()) {
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					// Same pattern as previous, marking the advance as MANUAL.
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) adapter.notifyDataSetChanged();
				} else {
					Context context = this;
					int stringId = R.string.error_no_playlist;
					Toast.makeText(context, stringId, Toast.LENGTH_LONG).show();
				}
				break;

			case R.id.indicator_shuffle:
				// Toggle shuffle mode
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				// Each mode change also shows a toast with the new state.
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
				break;

			case R.id.indicator_repeat:
				// Advance repeat mode
				Playlist.RepeatMode repeatMode = getRepeatMode();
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
				break;

			default:
				break;
		}
	}

	private SharedPreferences getAudioPrefs() {
		// Private preferences file holding REPEAT_MODE and PLAYLIST_MODE.
		return getSharedPreferences("net.mivorio.dev528355.app520497.AudioActivity", Context.MODE_PRIVATE);
	}

	private Playlist.ShuffleMode getShuffleMode() {
		// The saved preference wins; the playlist, then the service, then SEQUENTIAL are used only
		// when no preferences object is returned.
		Playlist.ShuffleMode shuffle = loadSavedShuffleMode();
		if (shuffle == null) {
			if (playlist != null) {
				shuffle = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffle = audioService.getShuffleMode();
			} else {
				shuffle = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffle;
	}

	private Playlist.RepeatMode getRepeatMode() {
		// Same order as getShuffleMode, with OFF as the last default.
		Playlist.RepeatMode repeat = loadSavedRepeatMode();
		if (repeat == null) {
			if (playlist != null) {
				repeat = playlist.repeatMode;
			} else if (audioService != null) {
				repeat = audioService.getRepeatMode();
			} else {
				repeat = Playlist.RepeatMode.OFF;
			}
		}
		return repeat;
	}

	private Playlist.RepeatMode loadSavedRepeatMode() {
		SharedPreferences prefs = getAudioPrefs();
		// A missing key reads as OFF, so a non-null preferences object always yields a mode; a
		// stored name that is not a constant throws.
		return prefs != null
				? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()))
				: null;
	}

	private Playlist.ShuffleMode loadSavedShuffleMode() {
		SharedPreferences prefs = getAudioPrefs();
		// A missing key reads as SEQUENTIAL, with the same rule for unknown names.
		return prefs != null
				? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()))
				: null;
	}

	private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			// The list is reshuffled immediately when shuffle is switched on.
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist serviceList = (audioService != null ? audioService.getPlaylist() : null);
		if (serviceList != null) {
			serviceList.shuffleMode = mode;
			// The service's list is shuffled only when its order differs from this list's; when
			// both are the same object it was already shuffled above and is not shuffled twice.
			if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !serviceList.hasSameOrder(playlist))) {
				serviceList.shuffle();
			}
		}
		updateShuffleIcon(mode);
		SharedPreferences prefs = getAudioPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				// commit writes synchronously, so a getShuffleMode right after sees the new value.
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		// The service receives the mode through its setter, the screen's list through its field.
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIcon(mode);
		SharedPreferences prefs = getAudioPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			// The toast is created once with an empty text and its text replaced for each message.
			if (statusToast == null) statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (statusToast != null) {
				statusToast.setText(message);
				statusToast.show();
			}
		}
	}

	private String buildTrackLabel(AudioItem item) {
		// "Listening to Title (album, artist, extra)"
		String trackLabel = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String album = item.album;
				String artist = item.artist;
				String extra = item.year;
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasExtra = (extra != null && extra.length() > 0);
				// The parentheses are added only when at least one of the three parts is
				// non-empty; parts are separated by ", ".
				if (hasAlbum || hasArtist || hasExtra) {
					title += " (";
					if (hasAlbum) {
						title += album;
						if (hasArtist) {
							title += ", " + artist;
						}
						if (hasExtra) {
							title += ", " + extra;
						}
					} else if (hasArtist) {
						title += artist;
						if (hasExtra) {
							title += ", " + extra;
						}
					} else if (hasExtra) {
						title += extra;
					}
					title += ")";
				}
				if (item.hasUrl()) {
					if (title.length() > 0) title += " ";
					title += item.uri;
				}
				trackLabel = title;
			} else {
				// Without a title the URI is used alone; without both, listening_to receives an
				// empty label.
				String uri = item.uri;
				if (uri != null && uri.length() > 0) {
					trackLabel = item.uri;
				}
			}
		}
		return getString(R.string.listening_to, trackLabel);
	}

	private void setTrackTitle(String trackTitle) {
		// statusText is recorded even when no view exists, so the text survives into the saved
		// state.
		statusText = trackTitle;
		if (trackTitleView == null) trackTitleView = (TextView) findViewById(net.mivorio.dev528355.app520497.R.id.track_title);
		if (trackTitleView != null) trackTitleView.setText(trackTitle);
	}

	private void stopBlinkingTitle() {
		// Stopping leaves the time visible; without a time view nothing happens.
		if (titleBlinker == null || currentTimeView == null) return;
		titleBlinker.stop();
		currentTimeView.setVisibility(View.VISIBLE);
	}

	private void updatePlaybackUi() {
		// The seek bar is looked up on every call because onStop drops it.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar == null) return;

		// Not playing this list resets the controls to the idle state and redraws the rows.
		if (audioService == null || !isPlayingThisPlaylist()) {
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			updatePlayPauseButtons(false);
			setCurrentTimeText("0:00");
			setTotalTimeText("0:00");
			setTrackTitle(getString(R.string.no_track));
			stopBlinkingTitle();
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null) adapter.notifyDataSetChanged();
			return;
		}

		seekBar.setEnabled(true);
		if (audioService.hasTrack()) {
			// The track duration becomes the bar's maximum so progress values are in milliseconds.
			int duration = audioService.getDuration();
			seekBar.setMax(duration);
			// The title is replaced only when none is shown or it shows the no-track text, so an
			// error message in the title stays.
			if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
				setTrackTitle(audioService.getNowPlayingText());
			}

			int position = audioService.getCurrentPosition();
			String time = "0:00";
			if (position != -1) {
				seekBar.setProgress(position);
				time = TimeFormatter.format(position);
			} else {
				seekBar.setProgress(0);
			}
			setCurrentTimeText(time);

			time = "0:00";
			duration = audioService.getDuration();
			if (duration != -1) {
				time = TimeFormatter.format(duration);
			}
			setTotalTimeText(time);

			// Starts the once-a-second progress updates while playing.
			if (audioService.isPlaying()) seekBar.postDelayed(progressUpdater, 1000);
		} else {
			seekBar.setProgress(0);
		}

		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Only drags by the user seek; the updater's own setProgress calls arrive with
				// fromUser false and are not fed back as seeks.
				if (!fromUser || audioService == null) return;
				if (isPlayingThisPlaylist()) {
					audioService.seekTo(progress);
				}
				setCurrentTimeText(TimeFormatter.format(progress));
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				// Ignored
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// Ignored
			}
		});

		updatePlayPauseButtons(audioService.isPlaying());
	}

	private void setTotalTimeText(String time) {
		// Looked up once and cached in the field.
		if (totalTimeView == null) totalTimeView = (TextView) findViewById(R.id.time_total);
		if (totalTimeView != null) totalTimeView.setText(time);
	}

	private void setCurrentTimeText(String time) {
		if (currentTimeView == null) currentTimeView =  (TextView) findViewById(R.id.time_current);
		if (currentTimeView != null) currentTimeView.setText(time);
	}

	private void updatePlayPauseButtons(boolean isPlaying) {
		// The pause button shows only when playing this list; in every other case the play button
		// shows.
		boolean playing = isPlaying && isPlayingThisPlaylist();
		if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null) {
			if (playing) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) {
			if (playing) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Makes the index current, hands the list to the service and sends a play intent for that
	 * index; nothing happens without a service or an adapter item at that index.
	 */
	private void playTrack(int itemIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(itemIndex);
		}
		PlaylistAdapter adapter = ((PlaylistAdapter)recyclerView.getAdapter());
		AudioItem audioItem = (adapter != null ? (AudioItem) adapter.getItem(itemIndex) : null);
		if (audioItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.retryCount = 0;
			audioService.setAutoResume(false);

			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("net.mivorio.dev528355.app520497.extra.TRACK_INDEX", itemIndex);
			startService(intent);
			// The title view is looked up again on the next update.
			trackTitleView = null;
			// When not yet bound the same play intent is used to bind, and the connection callback
			// refreshes the controls; otherwise they refresh now.
			if (!serviceBound) {
				bindRequested = true;
				bindService(intent, audioConnection, BIND_AUTO_CREATE);
			} else {
				updatePlaybackUi();
			}
		}
	}

	// Connect to the audio service by obtaining its binder
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder iBinder) {
			ServiceBinder binder = (ServiceBinder) iBinder;
			// The binder carries a reference to the service; audioService stays null if that
			// reference is empty.
			audioService = (AudioService) binder.serviceReference.get();
			serviceBound = true;
			updatePlaybackUi();	// refresh fields in music_controls.xml
			// Resumes blinking when the service is paused on this list.
			if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				if (titleBlinker != null) titleBlinker.start();
			}

			// Give the service this activity's playlist, or adopt the service's matching one.
			if (playlist != null && audioService != null) {
				Playlist p = audioService.getPlaylist();
				// An empty or missing service list takes this screen's list; a matching one
				// replaces this screen's list, so both share one object and the adapter shows it.
				if (p == null || p.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.retryCount = 0;
					audioService.setAutoResume(false);
				} else {
					if (playlist.matches(p)) {
						playlist = p;
						audioService.retryCount = 0;
						audioService.setAutoResume(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) adapter.setPlaylist(p);
					}
				}
				// The requested track plays when the service is stopped, or paused on another
				// list; the request is cleared either way so it fires once.
				if (autoPlayTrack >= 0) {
					// This is a specific request to start playing a specific song in the new list.
					boolean samePlaylist = (playlist.matches(audioService.getPlaylist()));
					if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					pendingAutoPlay = false;
				} else if (pendingAutoPlay) {
					playTrack(0);
					pendingAutoPlay = false;
				}
			}
			// Icons are refreshed here because the modes may fall back to the service's values.
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the bound flag is cleared here.
			serviceBound = false;
		}
	};

	// Connect to the cache service by obtaining its binder
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder iBinder) {
			ServiceBinder binder = (ServiceBinder) iBinder;
			// The cache file calls run before the sync task starts, so the task reads the service
			// after both.
			cacheService = (AudioCacheService) binder.serviceReference.get();
			cacheBound = true;
			cacheService.setSharedCacheFile("audio_cache.dat");
			cacheService.mergeAndDelete("Audio602850_cache.dat");
			// The task gets the activity through a field and reads its playlist and services from
			// there.
			cacheTask = new CacheSyncTask();
			cacheTask.activity = Audio602850.this;
			cacheTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			cacheLoader = null;
		}
	};

	// True if the named cache file exists in the cache service's storage
	private boolean cachedFileExists(String fileName) {
		// Null or empty names count as absent; the path comes from the cache service.
		return cacheService != null && fileName != null && fileName.length() > 0
				&& new File(cacheService.getCacheFilePath(fileName)).exists();
	}

	/**
	 * Reconciles each playlist item's cache entry on a background thread with the files on disk
	 * and with the service's playback, returning true when any entry changed so the rows are
	 * redrawn on the main thread.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio602850 activity;

		@Override
		protected final Object doInBackground(Object[] arguments) {
			// The activity's fields are copied into locals once, since they can be replaced on the
			// main thread while this runs.
			Playlist tmpPlaylist = activity.playlist;
			// Bring each playlist item's cache entry in line with the files on disk
			// and with what the audio service is playing.
			boolean changed = false;
			if (tmpPlaylist == null || activity.cacheService == null) {
				return changed;
			}
			boolean cacheEnabled = CacheSettings.isEnabled();
			boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

			final AudioService tmpService = activity.audioService;
			if (tmpService != null) {
				boolean serviceSyncedWithPlaylist = tmpPlaylist.matches(tmpService.getPlaylist());
				// When the service plays another list a placeholder item stands in, so no row is
				// taken as the one being played.
				AudioItem mediaPlayerItem = serviceSyncedWithPlaylist ? tmpService.getCurrentItem() : AudioItem.empty();
				int size = tmpPlaylist.size();
				// The loop ends early once the task is cancelled.
				for (int i = 0; i < size && !isCancelled(); ++i) {
					AudioItem playlistItem = tmpPlaylist.getItem(i);
					if (playlistItem == null) continue;
					String itemUrl = playlistItem.uri;
					boolean isSameUrl = playlistItem.matches(mediaPlayerItem);
					if (activity.cacheService.hasCacheItem(itemUrl)) {
						CacheItem cacheItem = activity.cacheService.getCacheItem(itemUrl);
						// A downloaded entry whose file is missing, or with caching disabled, is
						// marked as not saved.
						if (cacheItem.downloaded) {
							// Is the cached file intact?
							if (!(cacheEnabled && activity.cachedFileExists(cacheItem.fileName))) {
								activity.cacheService.setSaved(itemUrl, false);
								changed = true;
							}
						} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
							// Downloaded file -- is it intact?
							if (cacheEnabled && activity.cachedFileExists(cacheItem.fileName)) {
								activity.cacheService.setSaved(itemUrl, true);
							} else {
								activity.cacheService.setCacheState(itemUrl, CacheItem.CacheState.NONE);
							}
							changed = true;
						}
						CacheItem.CacheState cacheState = cacheItem.state;
						// With auto download on, queued entries for cacheable non-live items are
						// queued again with the service.
						if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
							if (playlistItem.isCacheable() && !playlistItem.type.isLiveStream()) {
								activity.cacheService.queueDownload(playlistItem.uri);
							}
						} else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
								&& (!serviceSyncedWithPlaylist || !isSameUrl)) {
							activity.cacheService.setCacheState(itemUrl, CacheItem.CacheState.STOPPED);
							changed = true;
						}
					}
					// The row the service plays gets STREAMING, PLAYING or PAUSED; a stopped
					// service leaves it alone through the continue.
					if (serviceSyncedWithPlaylist && isSameUrl) {
						CacheItem.CacheState state;
						if (tmpService.isPlaying()) {
							if (tmpService.isStreaming()) {
								state = CacheItem.CacheState.STREAMING;
							} else {
								state = CacheItem.CacheState.PLAYING;
							}
						} else {
							if (!tmpService.isPaused()) continue;
							state = CacheItem.CacheState.PAUSED;
						}
						activity.cacheService.setCacheState(itemUrl, state);
						changed = true;
					}
				}
			} else {
				// Without a service only the file checks run and no playback states are set; each
				// entry that passes the continue checks counts as a change.
				int size = tmpPlaylist.size();
				for (int i = 0; i < size && !isCancelled(); ++i) {
					AudioItem item = tmpPlaylist.getItem(i);
					if (item == null) continue;
					String itemUrl = item.uri;
					if (activity.cacheService.hasCacheItem(itemUrl)) {
						CacheItem cacheItem = activity.cacheService.getCacheItem(itemUrl);
						if (cacheItem.downloaded) {
							// Is the cached file intact?
							if (cacheEnabled && activity.cachedFileExists(cacheItem.fileName)) continue;
							activity.cacheService.setSaved(itemUrl, false);
						} else {
							if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) continue;
							if (cacheEnabled && activity.cachedFileExists(cacheItem.fileName)) {
								activity.cacheService.setSaved(itemUrl, true);
							} else {
								activity.cacheService.setCacheState(itemUrl, CacheItem.CacheState.NONE);
							}
						}
						changed = true;
					}
				}
			}
			return changed;
		}

		@Override
		protected final void onPostExecute(Object anObject) {
			// Runs on the main thread; cancelled or unchanged results redraw nothing.
			Boolean changed = (Boolean)anObject;
			if (isCancelled() || !changed) return;
			if (activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			}
		}

		@Override
		protected final void onCancelled() {}
	}

	private void fillTrackInfo(AudioItem item, LoadResult result) {
		String shoutcast;
		// The check compares with the shared empty result by reference, so only that exact
		// instance counts as empty.
		if (result != null && result != LoadResult.empty()) {
			String lineSeparator = System.getProperty("line.separator");
			// A song title is appended after a blank line, e.g. "Radio", two line separators, then
			// "Tune".
			trackInfoTitle = result.getSongTitle().length() > 0
					? item.title + lineSeparator + lineSeparator + result.getSongTitle()
					: item.title;
			// online 0 gives the offline text and any other value the online text; four more lines
			// follow with listener counts and bitrate.
			shoutcast = getString(result.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
					+ lineSeparator
					+ getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners)
					+ lineSeparator
					+ getString(R.string.metadata_peak_listeners, result.peakListeners)
					+ lineSeparator
					+ getString(R.string.metadata_max_listeners, result.maxListeners)
					+ lineSeparator
					+ getString(R.string.metadata_bitrate, result.bitrate);
		} else {
			trackInfoTitle = item.title;
			shoutcast = "";
		}
		trackInfoShoutcast = shoutcast;
		// Artist, album and year are always cleared, so those sections stay hidden in the dialog.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/** Forgets the running track info lookup and the item it was for. */
	void resetTrackInfo()
	{
		trackInfoTask = null;
		gettingTrackInfoItem = null;
	}

	/** A new info dialog opens scrolled to the top. */
	void populateTrackInfoViews()
		{ trackInfoScrollY = 0; }

	/** Drops the built track info dialog so the next showDialog builds it for the new item. */
	void prepareTrackInfoDialog()
		{ removeDialog(TRACK_INFO_DIALOG); }

	void showTrackInfo(final AudioItem item, final LoadResult result) {
		// Clears the lookup state at once; the dialog work is posted to the main thread through
		// the handler.
		trackInfoTask = null;
		gettingTrackInfoItem = null;
		if (handler != null) handler.post(new Runnable() {
			@Override
			public void run() {
				// The progress dialog is removed before the info dialog opens.
				removeDialog(GETTING_TRACK_INFO_DIALOG);
				fillTrackInfo(item, result);
				trackInfoScrollY = 0;
				showingTrackInfo = true;
				showDialog(TRACK_INFO_DIALOG);

				isNewBadHtml(item.uri);
			}
		});
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		// For the info dialog, fills each section and hides its heading, divider and text when
		// empty; for the progress dialog, starts a lookup each time it is prepared.
		super.onPrepareDialog(id, dialog);
		TextView view;
		// Needs trackInfoView, which onCreateDialog inflates; prepareTrackInfoDialog removes the
		// dialog so it is rebuilt for a new item.
		if (id == TRACK_INFO_DIALOG && showingTrackInfo && trackInfoView != null) {
			view = (TextView) trackInfoView.findViewById(net.mivorio.dev528355.app520497.R.id.title_text);
			if (view != null) {
				// An empty title shows the no-title string instead.
				view.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
						trackInfoTitle : getString(R.string.track_has_no_title));
			}
			View heading = trackInfoView.findViewById(net.mivorio.dev528355.app520497.R.id.artist_heading);
			View line = trackInfoView.findViewById(net.mivorio.dev528355.app520497.R.id.artist_line);
			view = (TextView) trackInfoView.findViewById(net.mivorio.dev528355.app520497.R.id.artist_text);
			if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
				if (heading != null) heading.setVisibility(View.VISIBLE);
				if (line != null) line.setVisibility(View.VISIBLE);
				if (view != null) {
					view.setText(trackInfoArtist);
					view.setVisibility(View.VISIBLE);
				}
			} else {
				if (heading != null) heading.setVisibility(View.GONE);
				if (line != null) line.setVisibility(View.GONE);
				if (view != null) {
					view.setVisibility(View.GONE);
				}
			}

			heading = trackInfoView.findViewById(net.mivorio.dev528355.app520497.R.id.album_heading);
			line = trackInfoView.findViewById(net.mivorio.dev528355.app520497.R.id.album_line);
			view = (TextView) trackInfoView.findViewById(net.mivorio.dev528355.app520497.R.id.album_text);
			if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
				if (heading != null) heading.setVisibility(View.VISIBLE);
				if (line != null) line.setVisibility(View.VISIBLE);
				if (view != null) {
					view.setText(trackInfoAlbum);
					view.setVisibility(View.VISIBLE);
				}
			} else {
				if (heading != null) heading.setVisibility(View.GONE);
				if (line != null) line.setVisibility(View.GONE);
				if (view != null) {
					view.setVisibility(View.GONE);
				}
			}

			heading = trackInfoView.findViewById(net.mivorio.dev528355.app520497.R.id.year_heading);
			line = trackInfoView.findViewById(net.mivorio.dev528355.app520497.R.id.year_line);
			view = (TextView) trackInfoView.findViewById(net.mivorio.dev528355.app520497.R.id.year_text);
			if (trackInfoYear != null && trackInfoYear.length() > 0) {
				if (heading != null) heading.setVisibility(View.VISIBLE);
				if (line != null) line.setVisibility(View.VISIBLE);
				if (view != null) {
					view.setText(trackInfoYear);
					view.setVisibility(View.VISIBLE);
				}
			} else {
				if (heading != null) heading.setVisibility(View.GONE);
				if (line != null) line.setVisibility(View.GONE);
				if (view != null) {
					view.setVisibility(View.GONE);
				}
			}

			heading = trackInfoView.findViewById(net.mivorio.dev528355.app520497.R.id.shoutcast_heading);
			line = trackInfoView.findViewById(net.mivorio.dev528355.app520497.R.id.shoutcast_line);
			view = (TextView) trackInfoView.findViewById(net.mivorio.dev528355.app520497.R.id.shoutcast_text);
			if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
				if (heading != null) heading.setVisibility(View.VISIBLE);
				if (line != null) line.setVisibility(View.VISIBLE);
				if (view != null) {
					view.setText(trackInfoShoutcast);
					view.setVisibility(View.VISIBLE);
				}
			} else {
				if (heading != null) heading.setVisibility(View.GONE);
				if (line != null) line.setVisibility(View.GONE);
				if (view != null) {
					view.setVisibility(View.GONE);
				}
			}

			heading = trackInfoView.findViewById(net.mivorio.dev528355.app520497.R.id.description_heading);
			line = trackInfoView.findViewById(net.mivorio.dev528355.app520497.R.id.description_line);
			view = (TextView) trackInfoView.findViewById(net.mivorio.dev528355.app520497.R.id.description_text);
			if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
				if (heading != null) heading.setVisibility(View.VISIBLE);
				if (line != null) line.setVisibility(View.VISIBLE);
				if (view != null) {
					view.setText(trackInfoDescription);
					view.setVisibility(View.VISIBLE);

					final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(net.mivorio.dev528355.app520497.R.id.scrollview);
					if (scrollView != null) {
						// The scroll is posted so it runs after the description text is laid out.
						scrollView.post(new Runnable() {
							@Override
							public void run() {
								scrollView.scrollTo(0, trackInfoScrollY);
							}
						});
					}
				}
			} else {
				if (heading != null) heading.setVisibility(View.GONE);
				if (line != null) line.setVisibility(View.GONE);
				if (view != null) {
					view.setVisibility(View.GONE);
				}
			}
		} else if (id == GETTING_TRACK_INFO_DIALOG) {
			final AudioItem item = gettingTrackInfoItem;
			if (item != null) {
				// Live streams use StreamInfoTask unless their URI equals lastBadHtml, in which
				// case the empty result is shown directly.
				if (item.type.isLiveStream()) {
					if (isNewBadHtml(item.uri)) {
						gettingTrackInfoItem = item;
						TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
							@Override
							public void onTrackInfoLoaded(LoadResult result) {
								showTrackInfo(item, result);
							}
						};
						StreamInfoTask streamTask = new StreamInfoTask(listener);
						trackInfoTask = streamTask;
						streamTask.execute(new String[] { item.uri });
						return;
					}
					showTrackInfo(item, LoadResult.empty());
					return;
				}
				gettingTrackInfoItem = item;
				// Other items report through Audio602850_TrackInfoLoadedListener.
				TrackInfoListener listener = new Audio602850_TrackInfoLoadedListener(this, item);
				if (item.isAsset()) {
					AssetInfoTask assetTask = new AssetInfoTask(listener);
					trackInfoTask = assetTask;
					try {
						String uri = item.uri;
						String folder = playlist != null ? playlist.folder : null;
						// Asset paths are relative to the playlist folder: folder "tracks" and URI
						// "a.mp3" give "tracks/a.mp3"; a null or empty folder uses the URI alone.
						String path = (folder != null && !"".equals(folder) ? folder + "/" + uri : uri);
						assetTask.execute(new AssetFileDescriptor[]{ getAssets().openFd(path) });
						return;
					} catch (IOException exception) {
						exception.printStackTrace();
						trackInfoTask = null;
						gettingTrackInfoItem = null;
						if (handler != null) handler.post(new Runnable() {
							@Override
							public void run() {
								removeDialog(GETTING_TRACK_INFO_DIALOG);
							}
						});
						return;
					}
				}
				// Any item that is neither a live stream nor an asset is looked up remotely by
				// URI.
				RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
				trackInfoTask = remoteTask;
				remoteTask.execute(new String[] { item.uri });
				return;
			}
			// With no item to look up the progress dialog closes.
			if (handler != null) handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(GETTING_TRACK_INFO_DIALOG);
				}
			});
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
			case TRACK_INFO_DIALOG:
				LayoutInflater factory = LayoutInflater.from(this);
				// The inflated view is kept so onPrepareDialog and onSaveInstanceState can reach
				// its fields.
				trackInfoView = factory.inflate(net.mivorio.dev528355.app520497.R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this)
						.setTitle(R.string.audio_context_menu_track_info)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// OK and cancel both clear the flag so the dialog is not reopened
								// after recreation.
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

			case GETTING_TRACK_INFO_DIALOG:
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				String message = getString(net.mivorio.dev528355.app520497.R.string.getting_track_info);
				progressDialog.setMessage(message);
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						// Cancelling stops the lookup and drops the dialog only when a task
						// exists.
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							gettingTrackInfoItem = null;
							removeDialog(GETTING_TRACK_INFO_DIALOG);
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

	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int itemIndex) {
		// Items are added with the playlist index as their id and the action as their group,
		// matching onContextItemSelected.
		if (playlist != null && playlist.isValidIndex(itemIndex)) {
			AudioItem item = playlist.getItem(itemIndex);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, itemIndex, Menu.NONE, net.mivorio.dev528355.app520497.R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone entry appears only on devices with telephony.
			if (ringtoneEnabled && hasTelephony()) menu.add(1, itemIndex, Menu.NONE, net.mivorio.dev528355.app520497.R.string.audio_context_menu_ringtone);
			if (notificationEnabled) menu.add(2, itemIndex, Menu.NONE, net.mivorio.dev528355.app520497.R.string.audio_context_menu_notification_sound);
			if (alarmEnabled) menu.add(3, itemIndex, Menu.NONE, net.mivorio.dev528355.app520497.R.string.audio_context_menu_alarm_sound);
			if (shareContextEnabled) {
				menu.add(4, itemIndex, Menu.NONE, net.mivorio.dev528355.app520497.R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public final void onItemClick(int itemIndex) {
		// Negative indexes are ignored.
		if (itemIndex < 0) return;
		playTrack(itemIndex);
		getEventName();
		getString(R.string.Audio602850_activity_title);
		Analytics.logEvent("Audio", "Play", "Audio602850");
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Returning from the write-settings screen: when granted, the remembered request continues
		// to the storage step; otherwise it is forgotten.
		if (requestCode == CAN_WRITE_SETTINGS_REQUEST) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
					requestStoragePermission(pendingRequestCode, pendingTrackIndex);
				}
			} else {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	private boolean canWriteSettings() {
		// Write-settings permission exists from API 23; earlier versions always allow it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	// Update icons

	private void updateShuffleIcon(Playlist.ShuffleMode mode) {
		ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null) {
			// SEQUENTIAL shows the plain icon in the secondary color; SHUFFLE keeps the current
			// image and uses the accent color.
			switch (mode) {
				case SEQUENTIAL:
					button.setImageDrawable(getResources().getDrawable(net.mivorio.dev528355.app520497.R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;

				case SHUFFLE:
					button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;

				default:
					button.setImageDrawable(getResources().getDrawable(net.mivorio.dev528355.app520497.R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	private void updateRepeatIcon(Playlist.RepeatMode mode) {
		ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			// OFF uses the plain icon in the secondary color, ONE_TRACK the repeat-one icon and
			// ALL_TRACKS the plain icon, both in the accent color.
			switch (mode) {
				case OFF:
					repeatButton.setImageDrawable(getResources().getDrawable(net.mivorio.dev528355.app520497.R.drawable.ic_repeat_black_24dp));
					repeatButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;

				case ONE_TRACK:
					repeatButton.setImageDrawable(getResources().getDrawable(net.mivorio.dev528355.app520497.R.drawable.ic_repeat_one_black_24dp));
					repeatButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;

				case ALL_TRACKS:
					repeatButton.setImageDrawable(getResources().getDrawable(net.mivorio.dev528355.app520497.R.drawable.ic_repeat_black_24dp));
					repeatButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					repeatButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;

				default:
					repeatButton.setImageDrawable(getResources().getDrawable(net.mivorio.dev528355.app520497.R.drawable.ic_repeat_black_24dp));
					repeatButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	// Playlist management

	private void savePlaylist() {
		// The list is placed in the manager's static slot before the service starts, so the
		// service finds it when handling SAVE.
		Intent intent = new Intent("net.mivorio.dev528355.app520497.Audio602850.PlaylistManager.action.SAVE", null, this, Audio602850_PlaylistManager.class);
		intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.FILENAME", "Audio602850_playlist.json");
		Audio602850_PlaylistManager.setPlaylist(playlist);
		startService(intent);
	}

	private void loadPlaylist(long maxAgeMillis) {
		// The answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; maxAgeMillis limits how
		// old the stored file may be.
		Intent intent = new Intent("net.mivorio.dev528355.app520497.Audio602850.PlaylistManager.action.LOAD", null, this, Audio602850_PlaylistManager.class);
		intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.FILENAME", "Audio602850_playlist.json");
		intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	private void expandPlaylist() {
		Intent intent = new Intent("net.mivorio.dev528355.app520497.Audio602850.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio602850_PlaylistManager.class);
		// The list is built without resource arrays; their ids travel in the intent for the
		// manager to fill the list.
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.id = "Audio602850/playlist_18";
		builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.name = this.getClass().getName();
		Audio602850_PlaylistManager.setPlaylist(builder.build());
		intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.FILES_RES_ID", net.mivorio.dev528355.app520497.R.array.Audio602850_track_files);
		intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.TITLES_RES_ID", net.mivorio.dev528355.app520497.R.array.Audio602850_track_titles);
		intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.DESCRIPTIONS_RES_ID", net.mivorio.dev528355.app520497.R.array.Audio602850_track_descriptions);
		intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.TRACK_TYPES_RES_ID", net.mivorio.dev528355.app520497.R.array.Audio602850_track_types);
		intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.FILENAME", "Audio602850_playlist.json");
		// The manager saves after expanding, so the EXPANDED handler does not save again.
		intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		// Shows the refresh progress until PLAYLIST_EXPANDED, an ERROR_EXPANDING status or onStop
		// collapses it.
		stopRefreshProgress();
	}

	// Permissions

	private static final int SET_AS_RINGTONE_REQUEST = 1;
	private static final int SET_AS_NOTIFICATION_SOUND_REQUEST = 2;
	private static final int SET_AS_ALARM_REQUEST = 3;
	/**
	 * Kept apart from the request codes 1 to 3 so onActivityResult can recognise the
	 * write-settings return.
	 */
	private static final int CAN_WRITE_SETTINGS_REQUEST = 50;

	private void requestStoragePermission(int requestCode, int trackIndex) {
		// The request is remembered before any dialog so the permission callbacks know what to do.
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		// Without the permission either a rationale dialog or the direct request follows, and the
		// answer arrives in onRequestPermissionsResult.
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {

			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

				String message = getString(net.mivorio.dev528355.app520497.R.string.file_save_permission_request);

				showPermissionDialog(message,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Audio602850.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingRequestCode);
										break;

									case DialogInterface.BUTTON_NEGATIVE:
									default:
										pendingRequestCode = -1;
										pendingTrackIndex = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
							}
						});

			} else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						pendingRequestCode);

				// pendingRequestCode is set to -1 in onRequestPermissionsResult
			}
		} else {
			// Already granted: the track is set at once and the pending request cleared.
			switch (pendingRequestCode) {
				case SET_AS_RINGTONE_REQUEST: setTrackAs(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE); break;
				case SET_AS_NOTIFICATION_SOUND_REQUEST: setTrackAs(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION); break;
				case SET_AS_ALARM_REQUEST: setTrackAs(pendingTrackIndex, RingtoneManager.TYPE_ALARM); break;
			}
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Only the first result is checked since a single permission is requested; the pending
		// fields are cleared in every case, the default included.
		switch (requestCode) {
			case SET_AS_RINGTONE_REQUEST:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackAs(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;

			case SET_AS_NOTIFICATION_SOUND_REQUEST:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackAs(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			case SET_AS_ALARM_REQUEST:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackAs(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
		// Stores the request, then offers the system write-settings screen for this package; the
		// return arrives in onActivityResult.
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		String message = getString(net.mivorio.dev528355.app520497.R.string.write_settings_permission_request);
		showPermissionDialog(message,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent intent;
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:net.mivorio.dev528355.app520497"));
								startActivityForResult(intent, CAN_WRITE_SETTINGS_REQUEST);
								break;

							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				});
	}

	private void setTrackAs(int trackIndex, int ringtoneType) {
		// Checks run in order: storage mounted, a playlist, a valid item, not a live stream,
		// telephony for ringtones; each failure shows a toast and stops.
		if (!isExternalStorageMounted()) {
			Context context = this;
			int stringId = R.string.unable_to_set_no_external_storage;
			Toast.makeText(context, getString(stringId, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
			return;
		}
		AudioItem audioItem = null;
		if (playlist == null) {
			Context context = this;
			int stringId = R.string.error_no_playlist;
			Toast.makeText(context, stringId, Toast.LENGTH_LONG).show();
			return;
		}
		if (playlist.isValidIndex(trackIndex)) {
			audioItem = playlist.getItem(trackIndex);
		}
		if (audioItem == null) {
			Context context = this;
			int stringId = R.string.error_could_not_get_selected_item;
			Toast.makeText(context, stringId, Toast.LENGTH_LONG).show();
			return;
		}
		if (audioItem.type.isLiveStream()) {
			Context context = this;
			int stringId = R.string.unable_to_set_live_stream;
			Toast.makeText(context, getString(stringId, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
			return;
		}
		if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
			Context context = this;
			int stringId = R.string.unable_to_set_ringtone_on_wifi;
			Toast.makeText(context, stringId, Toast.LENGTH_LONG).show();
			return;
		}
		// The service gets the item, the playlist folder and the ringtone type; its result
		// broadcasts reach SetRingtoneReceiver.
		Intent intent = new Intent(this, SetRingtoneService.class);
		intent.putExtra("net.mivorio.dev528355.app520497.SetRingtoneService.AUDIO_ITEM", audioItem);
		intent.putExtra("net.mivorio.dev528355.app520497.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
		intent.putExtra("net.mivorio.dev528355.app520497.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
		startService(intent);
	}

	private String getRingtoneTypeName(int type) {
		// Only the three RingtoneManager types have names; any other value throws
		// IllegalArgumentException.
		String name;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				name = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				name = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				name = getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
		}
		return name;
	}

	private boolean hasTelephony() {
		TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A missing telephony manager counts as telephony present; only PHONE_TYPE_NONE counts as
		// absent.
		return telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private static boolean isExternalStorageMounted() {
		// Only MEDIA_MOUNTED counts; read-only or removed storage returns false.
		String state = Environment.getExternalStorageState();
		return (Environment.MEDIA_MOUNTED.equals(state));
	}

	private boolean isNewBadHtml(String uri) {
		// Null URIs return false, as does a URI equal to lastBadHtml.
		return (uri != null && !uri.equals(lastBadHtml));
	}

	@Override
	public void onDestroy() {
		// The lookup is cancelled and the blink stopped before the parent's teardown.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		gettingTrackInfoItem = null;
		if (titleBlinker != null) titleBlinker.stop();
		audioService = null;
		super.onDestroy();
	}

	private boolean isPlayingThisPlaylist() {
		// True only with a bound service, a list, and a service list that matches it.
		return (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()));
	}

	private void refreshPlaylistView() {
		if (recyclerView == null) return;
		// The adapter is created once; later calls only swap its playlist.
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio602850));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) adapter.setPlaylist(playlist);
		}
		// Restores the stored position, then handles autoplay the same way as the service
		// connection, so whichever of list arrival and service connection comes second starts the
		// track.
		restoreListScroll();
		if (playlist == null || audioService == null) return;
		if (autoPlayTrack >= 0) {
			boolean samePlaylist = (playlist.matches(audioService.getPlaylist()));
			// The requested track plays when the service is stopped, or paused on another list;
			// the request is cleared either way.
			if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
				playTrack(autoPlayTrack);
			}
			autoPlayTrack = -1;
		} else {
			if (!pendingAutoPlay) return;
			boolean samePlaylist = (playlist.matches(audioService.getPlaylist()));
			if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
				playTrack(0);
			}
		}
		pendingAutoPlay = false;
	}

	private void restoreListScroll() {
		// A missing stored index gives 0, the top of the list.
		SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		final int NO_INDEX = 0;
		int listIndex = NO_INDEX;
		if (preferences != null) {
			listIndex = preferences.getInt(listIndexKey, NO_INDEX);
			if (layoutManager != null) layoutManager.scrollToPosition(listIndex);
		}
	}

	private void saveListScroll() {
		if (layoutManager == null) return;
		// NO_POSITION, e.g. with no fully visible row, is stored as 0.
		int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
		if (firstVisibleItem == RecyclerView.NO_POSITION) firstVisibleItem = 0;

		SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		if (preferences == null) return;

		SharedPreferences.Editor editor = preferences.edit();
		if (editor == null) return;

		editor.putInt(listIndexKey, firstVisibleItem);
		// The player state name and current index are stored with the scroll position.
		if (playlist != null) {
			editor.putString("playerState", playlist.playerState.name());
			editor.putInt(currentTrackKey, playlist.getCurrentIndex());
		}
		editor.commit();
	}

	private void stopRefreshProgress() {
		// Expands the refresh item's action view; without the item the request is remembered and
		// applied by onCreateOptionsMenu.
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	private void cancelRefreshProgress() {
		// Collapses the action view and drops any remembered start.
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}

	private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		// The same listener serves both buttons and tells them apart by the which value.
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}
}
