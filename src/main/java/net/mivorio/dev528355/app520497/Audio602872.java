/*
 * Shows one audio playlist in a RecyclerView with transport controls. Playback goes to a bound
 * AudioService and downloads to a bound AudioCacheService, and the activity listens for their
 * local broadcasts and those of Audio602872_PlaylistManager. In onCreate the playlist is either
 * built straight from resource arrays or requested from the playlist manager, whose
 * PLAYLIST_LOADED and PLAYLIST_EXPANDED broadcasts later replace currentPlaylist and push it into
 * the service. onStart binds both services and registers the receivers, and onStop saves an
 * expandable playlist, unbinds and unregisters, so the pair must stay balanced. Row context menus
 * play, cache, share, inspect or set a track as a system sound, and shuffle and repeat modes
 * persist in shared preferences and are mirrored onto both the activity's and the service's
 * playlist objects.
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

public class Audio602872 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {

	private static boolean enabled = true;

	/**
	 * One policy object is shared by every instance of this activity because the field is static.
	 */
	private static AdPolicy adPolicy = new AdPolicy();

	// Return false to prevent content ads from being created.

	@Override
	protected final boolean shouldShowAds() {
		// The ad decision is delegated to the shared AdPolicy, passing this activity and the fixed
		// argument "none".
		return adPolicy.isAllowed(this, "none");
	}

	/**
	 * Written only by applyColors(int, int) when it is given a background other than -1, and
	 * painted onto the music controls layout.
	 */
	private int backgroundColor;

	/**
	 * Holds the last text passed to setTrackTitle, even when no title view exists. It survives
	 * recreation through the instance state, and updatePlaybackUi and the receivers compare it
	 * with the no_track string to decide whether a title may be replaced.
	 */
	private String statusText;

	/**
	 * Set when audioServiceConnection connects and cleared in onDestroy; onStop leaves it in
	 * place. Almost every control checks it for null first, because commands are sent as intents
	 * aimed at the service's own class.
	 */
	private AudioService audioService;

	@Override
	public final void refreshAds() {
		super.refreshAds();
		// The banner is reloaded into the same contentAdLayout that onCreate fills, after the
		// superclass has refreshed.
		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Started anew on every cache service connection and cancelled in onStop; the previous
	 * reference is simply replaced.
	 */
	private CacheSyncTask cacheSyncTask;

	/**
	 * Inflated each time dialog 2 is created. onPrepareDialog fills its fields and
	 * onSaveInstanceState reads the scroll offset from it.
	 */
	private View trackInfoView;

	/**
	 * Scroll offset of the track info dialog's scroll view. It is saved across recreation, applied
	 * after the description is filled in, and reset to 0 whenever new info is assigned.
	 */
	int trackInfoScrollY;
	/**
	 * These six text fields feed dialog 2; a null or empty value hides that section's heading,
	 * line and text.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * Non-null while a lookup for this item is pending. It is saved as a parcelable so that
	 * onCreate treats its presence as the dialog still being shown.
	 */
	AudioItem trackInfoItem;
	/**
	 * The running lookup task. It is cancelled when the progress dialog is cancelled and in
	 * onDestroy.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Compared by isDifferentHtml against a live stream's uri; when they are equal,
	 * onPrepareDialog skips the stream lookup. It is saved under "LastBad7Html".
	 */
	volatile String lastBadHtml;

	/**
	 * True when the playlist is loaded, expanded and saved through Audio602872_PlaylistManager
	 * rather than built directly from resources. It decides the refresh action, the save in onStop
	 * and the reload in onRestart.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, the next service connection or updateList plays track 0 and then clears the flag;
	 * onCreate starts it at false.
	 */
	private boolean autoPlayPending;
	/**
	 * Set true when a configuration change retains state, and reset in onPause.
	 */
	private boolean retaining;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Null until the options menu exists, or when the menu has no refresh action;
	 * startRefreshIndicator and stopRefreshIndicator animate it.
	 */
	private MenuItem refreshItem;
	/**
	 * Remembers a refresh indicator request made before refreshItem existed, so
	 * onCreateOptionsMenu can start the indicator once the item appears.
	 */
	private boolean progressPending;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; it is saved across recreation as
	 * "NeedRefreshAction".
	 */
	private boolean refreshActionNeeded;
	/**
	 * True while dialog 2 is on screen. The OK and cancel listeners clear it, and it is saved so
	 * the dialog state survives recreation.
	 */
	boolean showingTrackInfo;

	/**
	 * May be replaced by the service's own Playlist object when isSameAs matches, after which the
	 * activity and the service share one instance and its current index.
	 */
	private Playlist currentPlaylist;
	/**
	 * Cleared when the cache service disconnects.
	 */
	private PendingTask pendingTask;

	/**
	 * Looked up again in updatePlaybackUi and nulled in onStop, which stops progressUpdater at its
	 * next tick.
	 */
	private SeekBar seekBar;

	private TextView currentTimeView;
	private TextView totalTimeView;

	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * Default -1; only used as the label index for fallback share text. onClick declares a local
	 * of the same name.
	 */
	int trackIndex = -1;

	/**
	 * Context menu group awaiting permission: 1 is ringtone, 2 notification, 3 alarm. Together
	 * with the index below it survives the trip through the permission and settings screens; -1
	 * means nothing is pending.
	 */
	private int pendingPermissionType = -1;

	/**
	 * Playlist index of the track awaiting permission, or -1.
	 */
	private int pendingPermissionIndex = -1;

	/**
	 * Re-read from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * One Toast is reused by showToast, so a new message replaces the text of the previous one
	 * instead of queuing another toast.
	 */
	private Toast toast = null;

	/**
	 * Defaults used until applyColors resolves the toolbar theme colours. Primary tints active
	 * controls; secondary tints inactive shuffle and repeat indicators.
	 */
	private int primaryColor = 0xdfffffff;
	private int secondaryColor = 0xdfffffff;

	/**
	 * bindRequested is set when bindService is called and serviceBound when the connection
	 * arrives. onStart binds only when both are false, and onStop unbinds when either is true, so
	 * a bind still in flight is also undone.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	/**
	 * Null until the cache service connects. Without it, cache actions fall back to starting
	 * AudioCacheService with intents.
	 */
	private AudioCacheService cacheService;

	/**
	 * Set true right after bindService, before the connection arrives, so onStop unbinds even a
	 * connection that is still pending.
	 */
	private boolean cacheBound;

	/**
	 * These flags gate both the context menu entries and their handlers in onContextItemSelected.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;
	/**
	 * Flipped by each blinkTimer tick to alternate the current time label's visibility while
	 * playback is paused.
	 */
	private boolean blinkOn = false;
	/**
	 * Created with the no-argument constructor during activity construction, so it is tied to the
	 * main looper and its posted runnables run on the UI thread.
	 */
	private final Handler handler = new Handler();

	/**
	 * Display rotation captured in onCreate, or -1 if no display was returned.
	 */
	private int rotation = -1;
	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra. It is consumed once by the
	 * service connection or updateList and then reset to -1.
	 */
	private int autoPlayTrack = -1;

	@Override
	protected final String getActivityType() {
		return "Audio";
	}

	// Return class names of activities that are to be smart downloaded
	@Override
	public final String[] getActivityClasses() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected final String getActivityTitle() {
		return getString(R.string.Audio602872_activity_title);
	}

	@Override
	protected final void setContentLayout() {
		// The layout must contain the recycler view, because onCreate uses it without a null
		// check.
		setContentView(R.layout.audio_main);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Kept for onStart and onStop, which register and unregister the receivers through it.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setActivityTitle(R.string.Audio602872_activity_title);

		// Inflate music_controls layout if it hasn't already been included by activity layout

		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		// When the layout still has the stub, the controls are inflated here. NO_ID keeps the
		// inflated root's own id instead of assigning the stub's id to it.
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			if (stub.inflate() == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// The buttons are looked up only if not already cached; every control routes its clicks to
		// onClick.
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

		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}

		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}

		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}

		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// The fixed-size hint tells the recycler that adapter changes do not alter its own size.
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// This local is separate from the field: it also becomes true when a lookup was pending
		// (trackInfoItem restored). Both values feed the max age chosen below.
		boolean showingTrackInfo = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			this.showingTrackInfo = showingTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");

			if (trackInfoItem != null) {
				showingTrackInfo = true;
			}

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				// Showing the saved status at once keeps the title visible across rotation before
				// the service reconnects.
				setTrackTitle(statusText);
			}

			progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshActionNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		if (intent != null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		autoPlayPending = false;

		// When the playlist manager is not running, the playlist is either requested from it or
		// built directly.
		if (!Audio602872_PlaylistManager.isRunning(this)) {
			// Whether the playlist can be expanded is derived from the track types and files
			// resource arrays.
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio602872_track_types, R.array.Audio602872_track_files);
			if (playlistExpandable) {
				refreshActionNeeded = true;
				// 86,400,000 ms is 24 hours. It is used when no track info dialog was showing or
				// pending before recreation; otherwise 0 is passed as the manager's max age.
				long maxAgeMillis = !this.showingTrackInfo && !showingTrackInfo ? 86400000L : 0L;
				loadPlaylist(maxAgeMillis);
			} else {
				// The non-expandable path builds the playlist synchronously from the four resource
				// arrays and shows it immediately.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

				// expandPlaylist uses the same id and settings when it builds its playlist.
				expander.id = "Audio602872/playlist_25";

				// fromResources returns an expander, which replaces the local before the remaining
				// settings are applied.
				expander = expander.fromResources(this,
					R.array.Audio602872_track_files, R.array.Audio602872_track_titles,
					R.array.Audio602872_track_descriptions, R.array.Audio602872_track_types);

				expander.expandMode = Playlist.ExpandMode.AUTOMATIC;

				// Shuffle and repeat come from the saved preferences, via getShuffleMode and
				// getRepeatMode.
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = getRepeatMode();
				expander.name = this.getClass().getName();
				currentPlaylist = expander.build();
				updateList();
			}
		} else {

			// See if the playlist can be refreshed

			if (savedInstanceState == null) {
				// On first creation the flags are recomputed; after recreation the values restored
				// from the bundle are kept.
				refreshActionNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Audio602872_track_types, R.array.Audio602872_track_files);
			}

			// May be null while a load is under way. PlaylistManagerReceiver then fills the list
			// when PLAYLIST_LOADED or PLAYLIST_EXPANDED arrives.
			currentPlaylist = Audio602872_PlaylistManager.getPlaylist();
			if (currentPlaylist != null) {
				updateList();
			}

			if (Audio602872_PlaylistManager.isExpanding(this)) {
				// If the menu does not exist yet, startRefreshIndicator only sets progressPending,
				// and onCreateOptionsMenu starts the indicator later.
				startRefreshIndicator();
			}
		}

		// Hardware volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		WindowManager wm = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();

		if (display != null) {
			rotation = display.getRotation();
		}

		// -1 makes applyColors take the foreground colour from the toolbar theme.
		applyColors(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			// Track info
			case 2: {
				// A new view is inflated for each dialog creation and kept in trackInfoView for
				// onPrepareDialog to fill.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

				dialog = new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Clearing the flag keeps onSaveInstanceState from recording a
								// dismissed dialog as still shown.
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
			}

			// Getting track info
			case 3: {
				// This indeterminate dialog only shows progress; onPrepareDialog starts the lookup
				// task for trackInfoItem.
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;

				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);

				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Cancelling aborts the task and clears the pending item so a recreation
						// does not restart the lookup. removeDialog makes the next showDialog(3)
						// build a fresh dialog and prepare it again.
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							trackInfoItem = null;
							removeDialog(3);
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
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// The share item is pinned to the action bar with its icon when sharing is enabled, and
		// removed otherwise.
		if (shareMenuEnabled) {
			MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null) {
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareMenuItem != null) {
					shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// The refresh item is kept only when needed. If an indicator was requested before the item
		// existed, it is started now.
		if (refreshActionNeeded) {
			refreshItem = menu.findItem(R.id.refresh);

			if (progressPending) {
				startRefreshIndicator();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		// The result comes from the superclass helper createOptionsMenu, given the same inflater
		// and menu.
		return super.createOptionsMenu(inflater, menu);
	}

	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int id) {
		// The group id of each entry encodes the action (6 info, 1 ringtone, 2 notification, 3
		// alarm, 4 share), and the item id carries the track index, which onContextItemSelected
		// reads back. No entries are added for an invalid index.
		if (currentPlaylist != null && currentPlaylist.isValidIndex(id)) {
			AudioItem item = currentPlaylist.getItem(id);

			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, id, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// The ringtone entry also needs a phone service, because setAs refuses ringtones
			// without one.
			if (ringtoneEnabled && hasPhoneService()) {
				menu.add(1, id, 0, R.string.audio_context_menu_ringtone);
			}

			if (notificationEnabled) {
				menu.add(2, id, 0, R.string.audio_context_menu_notification_sound);
			}

			if (alarmEnabled) {
				menu.add(3, id, 0, R.string.audio_context_menu_alarm_sound);
			}

			if (shareEnabled) {
				menu.add(4, id, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public final void onItemClick(int position) {
		// Negative positions are ignored; any other position plays that track and logs a Play
		// event.
		if (position < 0) {
			return;
		}
		playTrack(position);
		getEventName();
		getString(R.string.Audio602872_activity_title);
		Analytics.logEvent("Audio", "Play", "Audio602872");
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request 50 is the one requestWriteSettingsThenSet uses to open the write settings
		// screen. The grant is rechecked with canWriteSettings rather than read from resultCode.
		// If granted and a request is pending, the flow continues to the storage permission step;
		// otherwise the pending request is dropped.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingPermissionType != -1 && pendingPermissionIndex != -1) {
					requestStorageThenSet(pendingPermissionType, pendingPermissionIndex);
				}
			} else {
				pendingPermissionType = -1;
				pendingPermissionIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onDestroy() {
		// The lookup is cancelled so its listener does not show dialogs on a destroyed activity;
		// the service reference and the blink timer are released as well.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

		trackInfoItem = null;
		audioService = null;

		if (blinkTimer != null) blinkTimer.stop();
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		// Stays true when this method handled the item; false passes the item on to the
		// superclass.
		boolean overridden = true;

		if (id == R.id.goto_current_track) {
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
		} else if (id == R.id.refresh) {
			// The scroll position is saved first, so the list comes back to the same row when
			// updateList restores it after expansion.
			saveScrollPosition();
			expandPlaylist();
			getEventName();
			getString(R.string.Audio602872_activity_title);
			Analytics.logEvent("Audio", "Refresh", "Audio602872");
		} else if (id == R.id.repeat_mode_all) {
			// The repeat choices are handled here only when a playlist exists; otherwise the
			// superclass receives them.
			if (currentPlaylist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
			} else {
				overridden = false;
			}
		} else if (id == R.id.repeat_mode_off) {
			if (currentPlaylist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
			} else {
				overridden = false;
			}
		} else if (id == R.id.repeat_mode_single) {
			if (currentPlaylist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
			} else {
				overridden = false;
			}
		} else if (id == R.id.shuffle_mode_off) {
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			// The selection is passed on to the superclass as well
			overridden = false;
		} else if (id == R.id.shuffle_mode_on) {
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			overridden = false;
		} else if (id == R.id.stop) {
			// Stop is sent as an intent whose action and class come from the bound service.
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null,
					this, audioService.getClass());

				startService(intent);
			}
		} else if (id == R.id.share) {
			// The share text prefers the service's now-playing title (unless it is the no_track
			// text) followed by a space and the current item's uri. Otherwise it uses
			// getListeningToText for the playlist's current item. For a title "Song" and uri "u",
			// listening_to is formatted with "Song" and then " u" is appended.
			String trackText = "";
			if (audioService != null && audioService.hasTrack()) {
				String title = audioService.getNowPlayingText();
				if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
					trackText = getString(R.string.listening_to, title);
				}

				AudioItem audioItem = audioService.getCurrentItem();
				if (audioItem != null && audioItem.hasUrl()) {
					if (trackText.length() > 0) {
						trackText += " ";
					}

					trackText += audioItem.uri;
				}
			} else if (currentPlaylist != null && currentPlaylist.getCurrentIndex() != -1) {
				AudioItem audioItem = currentPlaylist.getCurrentItem();
				trackText = getListeningToText(audioItem);
			}

			if (trackText.length() == 0) {
				// Falls back to the label for trackIndex when no text could be built.
				trackText = getString(R.string.listening_to, TrackLabels.getLabel(this, trackIndex));
			}

			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, trackText);
			startActivity(intent);

		} else {
			overridden = false;
		}

		if (overridden) {
			return true;
		} else {
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// The scroll position, player state and current track are stored at every pause.
		saveScrollPosition();
		retaining = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		// Dialog 2 is filled from the trackInfo fields. Each optional section (artist, album,
		// year, stream statistics, description) shows its heading, line and text only when its
		// value is non-empty.
		if (id == 2) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (tv != null) {
					// An empty or null title is replaced with the track_has_no_title string.
					String title = trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title);
					tv.setText(title);
				}

				View heading = trackInfoView.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);
				tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}

					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}

					if (tv != null) {
						tv.setText(trackInfoArtist);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}

					if (line != null) {
						line.setVisibility(View.GONE);
					}

					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				tv = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}

					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}

					if (tv != null) {
						tv.setText(trackInfoAlbum);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}

					if (line != null) {
						line.setVisibility(View.GONE);
					}

					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				tv = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}

					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}

					if (tv != null) {
						tv.setText(trackInfoYear);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}

					if (line != null) {
						line.setVisibility(View.GONE);
					}

					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}

					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}

					if (tv != null) {
						tv.setText(trackInfoShoutcast);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}

					if (line != null) {
						line.setVisibility(View.GONE);
					}

					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				tv = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}

					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}

					if (tv != null) {
						tv.setText(trackInfoDescription);
						tv.setVisibility(View.VISIBLE);

						// The scroll is posted so it runs after the new text has been laid out;
						// ScrollView clamps scrollTo to its child's size, so scrolling earlier
						// could land short. The offset is only restored when there is a
						// description.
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
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}

					if (line != null) {
						line.setVisibility(View.GONE);
					}

					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == 3) {
			// The item is copied into a final local because the runnables posted below read it
			// after the field has been cleared.
			final AudioItem item = trackInfoItem;
			if (item != null) {
				// For a live stream whose uri differs from lastBadHtml, a StreamInfoTask is
				// started; otherwise the dialog shows at once with LoadResult.empty(), which
				// leaves only the title and description.
				if (item.type.isLiveStream()) {
					if (isDifferentHtml(item.uri)) {
						trackInfoItem = item;
						StreamInfoTask task = new StreamInfoTask(new Audio602872_TrackInfoResultListener(this, item));
						trackInfoTask = task;
						task.execute(new String[]{item.uri});
						return;
					}
					showTrackInfo(item, LoadResult.empty());
					return;
				}

				trackInfoItem = item;
				// For an asset item the file is opened from the assets, under the playlist folder
				// when one is set. For example, folder "audio" and uri "a.mp3" open "audio/a.mp3".
				if (item.isAsset()) {
					AssetInfoTask task = new AssetInfoTask(new Audio602872_TrackInfoLoadedListener(this, item));
					trackInfoTask = task;
					try {
						String itemPath = item.uri;
						String folderPath = currentPlaylist != null ? currentPlaylist.folder : null;
						String assetPath = folderPath != null && !"".equals(folderPath) ? folderPath + "/" + itemPath : itemPath;

						task.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
						return;
					} catch (IOException e) {
						e.printStackTrace();
						trackInfoTask = null;
						trackInfoItem = null;
						if (handler != null) {
							handler.post(new Runnable() {
								@Override
								public void run() {
									removeDialog(3);
									trackInfoTitle = item.title;
									trackInfoAlbum = "";
									trackInfoArtist = "";
									trackInfoYear = "";
									trackInfoShoutcast = "";
									trackInfoDescription = item.description;
									trackInfoScrollY = 0;
									showingTrackInfo = true;
									showDialog(2);
								}
							});
						}
						return;
					}
				}

				// Items that are neither live streams nor assets are looked up remotely by their
				// uri.
				RemoteInfoTask task = new RemoteInfoTask(new Audio602872_TrackInfoLoadedListener(this, item));
				trackInfoTask = task;
				task.execute(new String[]{item.uri});
				return;
			}

			// With no pending item, for example a progress dialog restored after its lookup ended,
			// the empty dialog is removed. The removal is posted so it runs after the preparation
			// finishes.
			if (handler != null) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						removeDialog(3);
					}
				});
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item;
		SubMenu subMenu;

		item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			subMenu = item.getSubMenu();
			if (subMenu != null) {
				// Any shuffle mode other than SEQUENTIAL checks the "on" entry.
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				int id = R.id.shuffle_mode_on;
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					id = R.id.shuffle_mode_off;
				}

				item = subMenu.findItem(id);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			subMenu = item.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				// OFF, and any mode not listed below, checks the "off" entry.
				int id = R.id.repeat_mode_off;
				switch (repeatMode) {
					case ONE_TRACK: {
						id = R.id.repeat_mode_single;
						break;
					}
					case ALL_TRACKS: {
						id = R.id.repeat_mode_all;
						break;
					}
					default:
						break;
				}
				item = subMenu.findItem(id);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that state is being kept through a configuration change; onPause clears the mark.
		retaining = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// The item is stored only while a lookup is pending; onCreate reads its presence as the
		// dialog being shown.
		if (trackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is taken from the live view only while the dialog shows. Otherwise the
		// key is not written, and onCreate reads its default of 0.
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
		outState.putBoolean("StartProgressWhenActionReady", progressPending);
		outState.putBoolean("NeedRefreshAction", refreshActionNeeded);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
	}

	@Override
	public void onStart() {
		super.onStart();

		// The player type is refreshed on every start, so a change made elsewhere applies on
		// return.
		playerType = PodcastPreferences.getPlayerType(this);

		// bindRequested is set before bindService, so onStop unbinds even if the connection never
		// arrives.
		if (!serviceBound && !bindRequested) {
			bindRequested = true;

			// The audio service is bound with its START action and a player type extra of 0.
			Intent intent = new Intent("net.mivorio.dev528355.app520497.audio.action.START", null, this, AudioService.class);
			intent.putExtra("net.mivorio.dev528355.app520497.extra.PLAYER_TYPE", 0);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		// cacheBound is set at bind time; the connection callback sets it again once connected.
		if (!cacheBound) {
			bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
			cacheBound = true;
		}

		// Each receiver is created and registered only if onStop has not left one registered.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("net.mivorio.dev528355.app520497.broadcast.STATE_CHANGED");
			filter.addAction("net.mivorio.dev528355.app520497.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("net.mivorio.dev528355.app520497.broadcast.POSITION_CHANGED");
			filter.addAction("net.mivorio.dev528355.app520497.broadcast.TRACK_CHANGED");
			filter.addAction("net.mivorio.dev528355.app520497.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("net.mivorio.dev528355.app520497.SetRingtoneService.RINGTONE_SET");
			filter.addAction("net.mivorio.dev528355.app520497.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("net.mivorio.dev528355.app520497.Audio602872.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("net.mivorio.dev528355.app520497.Audio602872.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("net.mivorio.dev528355.app520497.Audio602872.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("net.mivorio.dev528355.app520497.Audio602872.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("net.mivorio.dev528355.app520497.Audio602872.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				localBroadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

		// The playback UI is refreshed with whatever service reference is currently held; the
		// connection callback refreshes it again once bound.
		updatePlaybackUi();
	}

	@Override
	public void onStop() {
		super.onStop();

		// An expandable playlist is saved on stop unless the manager is already saving.
		if (playlistExpandable) {
			if (!Audio602872_PlaylistManager.isSaving(this)) {
				savePlaylist();
			}
		}

		// The sync task is cancelled before unbinding the cache service it reads from.
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if (cacheBound) {
			unbindService(cacheServiceConnection);
			cacheBound = false;
		}

		// The audio connection is unbound even if the bind is still pending.
		if (bindRequested || serviceBound) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			bindRequested = false;
		}

		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (ringtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Dropping these views forces setTrackTitle to look its view up again, makes
		// updatePlaybackUi refresh the title from the service, and stops progressUpdater at its
		// next tick.
		trackTitleView = null;
		seekBar = null;

		stopRefreshIndicator();
	}

	@Override
	public void onClick(View v) {
		if (v != null) {
			Intent intent = null;
			int id = v.getId();
			// Play hands the current playlist to the service, resets its retry count and sends
			// PLAY with the playlist's current index, or 0 when there is no playlist.
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(currentPlaylist);
					audioService.retryCount = 0;

					intent = new Intent(audioService.getPlayAction(), null,
						this, audioService.getClass());

					int trackIndex = 0;
					if (currentPlaylist != null) {
						trackIndex = currentPlaylist.getCurrentIndex();
					}
					intent.putExtra("net.mivorio.dev528355.app520497.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("net.mivorio.dev528355.app520497.extra.PLAYER_TYPE", 0);
					startService(intent);

					getEventName();
					getString(R.string.Audio602872_activity_title);
					Analytics.logEvent("Audio", "Play", "Audio602872");
				}
			} else
			if (id == R.id.pause) {
				if (audioService != null) {
					intent = new Intent(audioService.getPauseAction(), null,
						this, audioService.getClass());

					startService(intent);
				}
			} else
			if (id == R.id.stop) {
				if (audioService != null) {
					intent = new Intent(audioService.getStopAction(), null,
						this, audioService.getClass());

					startService(intent);
				}
			} else
			if (id == R.id.prev) {
				// If the service holds this playlist, it changes tracks itself. Otherwise only the
				// playlist's cursor moves and the list redraws its highlighted row; nothing starts
				// playing.
				if (isCurrentPlaylistPlaying()) {
					intent = new Intent(audioService.getPreviousAction(), null,
						this, audioService.getClass());

					startService(intent);
				} else {
					if (currentPlaylist != null) {
						currentPlaylist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else
			if (id == R.id.next) {
				if (isCurrentPlaylistPlaying()) {
					intent = new Intent(audioService.getNextAction(), null,
						this, audioService.getClass());

					startService(intent);
				} else {
					if (currentPlaylist != null) {
						currentPlaylist.next(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else
			if (id == R.id.indicator_shuffle) {
				// Each tap toggles between SEQUENTIAL and SHUFFLE and shows a toast naming the new
				// state.
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else
			if (id == R.id.indicator_repeat) {
				Playlist.RepeatMode repeatMode = getRepeatMode();

				// Each tap cycles the repeat mode OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with
				// a toast for each step.
				switch (repeatMode) {
					case OFF: {
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					}
					case ONE_TRACK: {
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					}
					case ALL_TRACKS: {
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					}
					default:
						break;
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id is the track index set when the menu was built; -1 goes to the superclass.
		int id = item.getItemId();

		if (id != -1) {
			Intent intent;

			switch (item.getGroupId()) {
				// Groups 1 to 3 need the write settings permission first. Without it, the user is
				// sent to the settings screen, and onActivityResult resumes with the storage step.
				// Both paths record the type and index.
				case 1: {
					if (ringtoneEnabled) {
						if (canWriteSettings()) {
							requestStorageThenSet(1, id);
						} else {
							requestWriteSettingsThenSet(1, id);
						}
					}
					break;
				}

				case 2: {
					if (notificationEnabled) {
						if (canWriteSettings()) {
							requestStorageThenSet(2, id);
						} else {
							requestWriteSettingsThenSet(2, id);
						}
					}
					break;
				}

				case 3: {
					if (alarmEnabled) {
						if (canWriteSettings()) {
							requestStorageThenSet(3, id);
						} else {
							requestWriteSettingsThenSet(3, id);
						}
					}
					break;
				}

				// The chosen row's text is shared through an ACTION_SEND chooser; a missing item
				// or playlist shows a toast instead.
				case 4: {
					if (shareEnabled) {
						intent = null;
						if (currentPlaylist != null) {
							AudioItem audioItem = currentPlaylist.getItem(id);
							if (audioItem != null) {
								String trackText = getListeningToText(audioItem);

								if (trackText.length() == 0) {
									trackText = getString(R.string.listening_to, TrackLabels.getLabel(this, trackIndex));
								}

								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, trackText);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (intent != null) {
							startActivity(intent);
						}
					}
					break;
				}

				// Setting trackInfoItem before showDialog(3) lets onPrepareDialog start the lookup
				// for this item.
				case 6: {
					if (currentPlaylist != null) {
						AudioItem audioItem = currentPlaylist.getItem(id);

						if (audioItem != null) {
							trackInfoItem = audioItem;
							showDialog(3);
						}
					}
					break;
				}

				// Download and play applies only to cacheable items that are not live streams. A
				// PLAY intent carrying the index, playlist id, manager prefix, title and a
				// PendingIntent for reloading the playlist is wrapped in a PendingIntent and
				// passed to the cache service, either directly or as the AUTOPLAY_INTENT extra.
				case 11: {
					if (currentPlaylist != null) {
						AudioItem audioItem = currentPlaylist.getItem(id);

						if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
							// Each PendingIntent takes its own RequestCodes.next() value.
							// PendingIntent matching ignores extras, so reusing a request code
							// would return an existing intent with stale extras.
							int requestCode = RequestCodes.next();
							Playlist playlist = currentPlaylist;
							String trackTitle = audioItem.title;

							intent = new Intent("net.mivorio.dev528355.app520497.audio.action.PLAY",
								null, this, AudioService.class);
							intent.putExtra("net.mivorio.dev528355.app520497.extra.TRACK_INDEX", id);
							intent.putExtra("net.mivorio.dev528355.app520497.extra.PLAYER_TYPE", 0);

							if (playlist != null) {
								intent.putExtra("net.mivorio.dev528355.app520497.extra.PLAYLIST_ID", playlist.id);
							}
							intent.putExtra("net.mivorio.dev528355.app520497.extra.PLAYLIST_MANAGER_PREFIX", Audio602872_PlaylistManager.getPrefix());

							if (trackTitle != null && !trackTitle.isEmpty()) {
								intent.putExtra("net.mivorio.dev528355.app520497.extra.TITLE", trackTitle);
							}

							Intent loadIntent = Audio602872_PlaylistManager.getLoadIntent(this,
									"Audio602872_playlist.json");
							intent.putExtra("net.mivorio.dev528355.app520497.extra.PLAYLIST_LOAD_INTENT",
									PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

							PendingIntent pendingPlayIntent = PendingIntent.getService(
									this, requestCode, intent, 0);

							if (pendingPlayIntent != null) {
								if (cacheService != null) {
									cacheService.downloadAndPlay(audioItem.uri, false, true, pendingPlayIntent);
								} else {
									Intent cacheIntent = new Intent("net.mivorio.dev528355.app520497.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(), AudioCacheService.class);
									cacheIntent.putExtra("net.mivorio.dev528355.app520497.extra.FROM_URI", audioItem.uri);
									cacheIntent.putExtra("net.mivorio.dev528355.app520497.extra.AUTOPLAY", true);
									cacheIntent.putExtra("net.mivorio.dev528355.app520497.extra.AUTOPLAY_INTENT", pendingPlayIntent);
									startService(cacheIntent);
								}

								getEventName();
								getString(R.string.Audio602872_activity_title);
								Analytics.logEvent("Audio", "Play", "Audio602872");
							} else {
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							}
						}
					}
					break;
				}

				// Download only: the same cache request is made, but without autoplay.
				case 12: {
					if (currentPlaylist != null) {
						AudioItem audioEpisode = currentPlaylist.getItem(id);

						if (audioEpisode != null && audioEpisode.isCacheable() && !audioEpisode.type.isLiveStream()) {
							Intent cacheIntent;
							if (cacheService == null) {
								cacheIntent = new Intent("net.mivorio.dev528355.app520497.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(), AudioCacheService.class);
								cacheIntent.putExtra("net.mivorio.dev528355.app520497.extra.FROM_URI", audioEpisode.uri);
								cacheIntent.putExtra("net.mivorio.dev528355.app520497.extra.AUTOPLAY", false);
								startService(cacheIntent);
							} else {
								cacheService.startDownload(audioEpisode.uri);
							}
						}
					}
					break;
				}

				case 13: {
					// Cancelling needs the bound cache service; without it, nothing happens.
					if (currentPlaylist != null && cacheService != null) {
						AudioItem audioEpisode = currentPlaylist.getItem(id);
						if (audioEpisode != null) {
							cacheService.cancelDownload(audioEpisode.uri);
						}
					}
					break;
				}

				case 14:
				case 15: {
					playTrack(id);
					getEventName();
					getString(R.string.Audio602872_activity_title);
					Analytics.logEvent("Audio", "Play", "Audio602872");
					break;
				}

				// Pause, and stop below, apply only when the row is the current track of the
				// playlist the service holds; autoplay is turned off first.
				case 16: {
					if (audioService != null && currentPlaylist != null
							&& currentPlaylist.isSameAs(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(id)) {
						audioService.retryCount = 0;
						audioService.setAutoPlay(false);
						intent = new Intent(audioService.getPauseAction(), null,
							this, audioService.getClass());

						startService(intent);
					}
					break;
				}

				case 17: {
					if (audioService != null && currentPlaylist != null
							&& currentPlaylist.isSameAs(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(id)) {
						audioService.retryCount = 0;
						audioService.setAutoPlay(false);
						intent = new Intent(audioService.getStopAction(), null,
							this, audioService.getClass());

						startService(intent);
					}
					break;
				}

				// Restart from the beginning: for the service's current track, it seeks to 0 and
				// saves position 0; for any other track, it only saves position 0 in the cache.
				// The list redraws whenever either happened.
				case 18: {
					boolean unstop = false;

					if (audioService != null && currentPlaylist != null) {
						if (currentPlaylist.isSameAs(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(id)) {
							audioService.retryCount = 0;
							audioService.setAutoPlay(false);
							audioService.seekTo(0);
							if (cacheService != null) {
								cacheService.savePosition(currentPlaylist.getUri(id), 0);
							}
							unstop = true;
						} else if (cacheService != null) {
							cacheService.savePosition(currentPlaylist.getUri(id), 0);
							unstop = true;
						}

						if (unstop) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}

					break;
				}

				// Deletes the cached file, directly through the bound service or through a DELETE
				// intent.
				case 19: {
					if (currentPlaylist != null) {
						AudioItem audioEpisode = currentPlaylist.getItem(id);
						if (audioEpisode != null) {
							if (cacheService == null) {
								Intent cacheIntent = new Intent("net.mivorio.dev528355.app520497.AudioCache.action.DELETE", null,
										getApplicationContext(), AudioCacheService.class);
								cacheIntent.putExtra("net.mivorio.dev528355.app520497.extra.FROM_URI", audioEpisode.uri);
								startService(cacheIntent);
							} else {
								cacheService.delete(audioEpisode.uri);
							}
						}
					}
					break;
				}

				default: {
					return super.onContextItemSelected(item);
				}
			}
		} else {
			return super.onContextItemSelected(item);
		}

		// All handled groups report the selection as consumed.
		return true;
	}

	private void startRefreshIndicator() {
		// Without a menu item yet, the request is kept in progressPending for onCreateOptionsMenu
		// to act on.
		if (refreshItem != null) {
			MenuItemCompat.expandActionView(refreshItem);
			progressPending = false;
		} else {
			progressPending = true;
		}
	}

	private void stopRefreshIndicator() {
		if (refreshItem != null) {
			MenuItemCompat.collapseActionView(refreshItem);
		}

		progressPending = false;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// For expandable playlists, returning to the activity refreshes ads and then follows the
		// manager's status. EXPANDED expands again, and SAVED reloads with the 24 hour max age;
		// any other status leaves the playlist alone.
		if (playlistExpandable) {
			AdManager.refresh();

			PlaylistStatus status = Audio602872_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	private void applyColors(int color) {
		// -1 means the colour comes from the toolbar theme; if the theme attribute is not found,
		// primaryColor keeps its previous value.
		if (color == -1) {
			int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (theme != 0) {
				color = ThemeUtils.getForegroundColor(ThemeUtils.obtainTheme(this, theme));
				this.primaryColor = color;
			}
		} else {
			this.primaryColor = color;
		}

		// The secondary colour equals the primary unless the theme supplies an inactive variant
		// derived from it.
		secondaryColor = primaryColor;
		int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (theme != 0) {
			secondaryColor = ThemeUtils.getInactiveColor(ThemeUtils.obtainTheme(this, theme), primaryColor);
		}

		ImageView iv;

		iv = (ImageView) findViewById(R.id.play);
		if (iv != null) {
			iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		iv = (ImageView) findViewById(R.id.pause);
		if (iv != null) {
			iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		TextView tv = (TextView) findViewById(R.id.track_title);
		if (tv != null) {
			tv.setTextColor(primaryColor);
		}

		tv = (TextView) findViewById(R.id.time_current);
		if (tv != null) {
			tv.setTextColor(primaryColor);
		}

		iv = (ImageView) findViewById(R.id.prev);
		if (iv != null) {
			iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		iv = (ImageView) findViewById(R.id.next);
		if (iv != null) {
			iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		// The shuffle and repeat indicators start in the inactive colour; the update methods for
		// each indicator recolour them by mode.
		iv = (ImageView) findViewById(R.id.indicator_shuffle);
		if (iv != null) {
			iv.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}

		iv = (ImageView) findViewById(R.id.indicator_repeat);
		if (iv != null) {
			iv.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}

		tv = (TextView) findViewById(R.id.time_total);
		if (tv != null) {
			tv.setTextColor(primaryColor);
		}
	}

	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// The binder exposes the service through a reference. The cache file names are set
			// before the sync task reads the cache.
			ServiceBinder binder = (ServiceBinder) service;
			cacheService = (AudioCacheService) binder.service.get();
			cacheBound = true;
			cacheService.setCacheIndexFile("audio_cache.dat");
			cacheService.setActivityCacheFile("Audio602872_cache.dat");
			// Each connection starts a fresh reconciliation of the cache table against this
			// playlist.
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = Audio602872.this;
			cacheSyncTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// Only the flag and the pending task are cleared; the cacheService reference stays.
			cacheBound = false;
			pendingTask = null;
		}
	};

	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			// On connection the UI is refreshed first. The activity then adopts the service's
			// playlist when both are the same source, or gives its own playlist to a service that
			// has none. Finally any requested autoplay is handled and the mode indicators are
			// updated.
			audioService = (AudioService) binder.service.get();
			serviceBound = true;

			updatePlaybackUi();
			// A paused service already holding this playlist makes the time label blink.
			if (audioService != null && isCurrentPlaylistPlaying()
					&& audioService.getState() == AudioService.PlaybackState.Paused) {
				startBlinking();
			}

			if (currentPlaylist != null && audioService != null) {
				Playlist audioServicePlaylist = audioService.getPlaylist();
				if (audioServicePlaylist != null && audioServicePlaylist.size() != 0) {
					// Adopting the service's object means the activity and the service share one
					// playlist, so the current index and state follow playback.
					if (currentPlaylist.isSameAs(audioServicePlaylist)) {
						currentPlaylist = audioServicePlaylist;

						audioService.retryCount = 0;
						audioService.setAutoPlay(false);

						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(audioServicePlaylist);
						}
					}
				} else {
					// A service with no playlist, or an empty one, receives the activity's
					// playlist without starting playback.
					audioService.setPlaylist(currentPlaylist);
					audioService.retryCount = 0;
					audioService.setAutoPlay(false);
				}

				// The requested track plays only if the service is stopped, or is paused on a
				// different source. For example, autoPlayTrack 3 with the service paused on this
				// same playlist does not restart; the request is cleared to -1 either way.
				if (autoPlayTrack >= 0) {
					boolean sameSource = currentPlaylist.isSameAs(audioService.getPlaylist());
					if (audioService.isStopped() || (audioService.isPaused() && !sameSource)) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}

			updateModeIndicators();
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			serviceBound = false;
		}
	};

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

	private void playTrack(int trackIndex) {
		// The index is set on the playlist even when no adapter item exists for it.
		if (currentPlaylist != null) {
			currentPlaylist.setCurrentIndex(trackIndex);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = null;

		if (adapter != null) {
			item = (AudioItem) adapter.getItem(trackIndex);
		}

		// The play command is sent only when the adapter has an item at that index and a service
		// reference is held.
		if (item != null && audioService != null) {
			audioService.setPlaylist(currentPlaylist);
			audioService.retryCount = 0;
			audioService.setAutoPlay(false);

			Intent intent = new Intent(audioService.getPlayAction(), null,
				this, audioService.getClass());

			intent.putExtra("net.mivorio.dev528355.app520497.extra.TRACK_INDEX", trackIndex);
			startService(intent);

			// Nulling the title view makes updatePlaybackUi fetch the new now-playing text.
			trackTitleView = null;

			// If not yet bound, the same play intent is bound so the connection callback updates
			// the UI; otherwise the UI is updated now.
			if (!serviceBound) {
				bindRequested = true;
				bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			} else {
				updatePlaybackUi();
			}
		}
	}

	private void setTotalTime(String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}

		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	/**
	 * Each tick shows the label when blinkOn is true and hides it otherwise, then flips the flag.
	 * Since blinkOn starts false, the first tick hides the time.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {

				currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
				blinkOn = !blinkOn;
			}
		}
	});

	/**
	 * Polls the service position once a second and reposts itself while the service is playing.
	 * The chain ends when playback stops, the service is gone, or onStop has nulled seekBar.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int seekPosition = audioService.getPosition();
					// A position of -1 shows "0:00" as the time.
					if (seekPosition != -1) {
						seekBar.setProgress(seekPosition);
						setCurrentTime(TimeFormatter.format(seekPosition));
					} else {
						seekBar.setProgress(seekPosition);
						setCurrentTime("0:00");
					}

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};

	private void updatePlaybackUi() {
		// The seek bar is looked up again each time because onStop nulls it.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			// The active state applies only when the service holds this activity's playlist;
			// otherwise the controls show the idle state.
			if (audioService != null && isCurrentPlaylistPlaying()) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					// The bar's range is the track duration, so progress values are the same time
					// units the service reports.
					seekBar.setMax(audioService.getDuration());

					// The title is taken from the service only when the view was dropped, no
					// status exists yet, or the status is the no_track text. Any other title, such
					// as one set by a broadcast, stays.
					if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}

					String currentTime;
					int seekPosition = audioService.getPosition();
					if (seekPosition != -1) {
						seekBar.setProgress(seekPosition);
						currentTime = TimeFormatter.format(seekPosition);
					} else {
						seekBar.setProgress(0);
						currentTime = "0:00";
					}

					setCurrentTime(currentTime);

					int duration = audioService.getDuration();
					// A duration of -1 shows as "0:00".
					setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				} else {
					seekBar.setProgress(0);
				}

				// A new listener is set on each call. User drags seek the service only while it
				// still holds this playlist, and the time label follows the drag either way.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser && audioService != null) {
							if (isCurrentPlaylistPlaying()) {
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
				stopBlinking();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	private void setCurrentTime(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}

		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	private void resetProgress() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener) {
		// Both buttons share one listener, which tells them apart by the which argument.
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	private void clearPendingPermission() {
		pendingPermissionType = -1;
		pendingPermissionIndex = -1;
	}

	/**
	 * The type and index are recorded first so the asynchronous permission result can finish the
	 * job.
	 */
	private void requestStorageThenSet(int type, int index) {
		pendingPermissionType = type;
		pendingPermissionIndex = index;

		// When storage permission is missing, the app shows a rationale dialog first if the system
		// asks for one, and otherwise requests the permission directly. The request code is the
		// type (1, 2 or 3), which onRequestPermissionsResult maps back to a sound.
		if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
				showPermissionDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Audio602872.this,
										new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingPermissionType);
								break;
							default:
								clearPendingPermission();
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						clearPendingPermission();
					}
				});
				return;
			}
			ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, type);
			return;
		}

		// Sound types: 1 = ringtone, 2 = notification sound, 4 = alarm sound
		switch (type) {
			case 1:
				setAs(index, 1);
				break;
			case 2:
				setAs(index, 2);
				break;
			case 3:
				setAs(index, 4);
				break;
			default:
				break;
		}
		// The pending request is cleared once the sound has been set directly.
		pendingPermissionType = -1;
		pendingPermissionIndex = -1;
	}

	/**
	 * The positive button opens the system write settings screen for this package with request
	 * code 50, and onActivityResult continues from there. The negative button and cancelling both
	 * clear the pending request.
	 */
	private void requestWriteSettingsThenSet(int type, int index) {
		pendingPermissionType = type;
		pendingPermissionIndex = index;
		showPermissionDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE: {
						Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
						intent.setData(Uri.parse("package:net.mivorio.dev528355.app520497"));
						startActivityForResult(intent, 50);
						break;
					}
					default:
						clearPendingPermission();
						break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				clearPendingPermission();
			}
		});
	}

	private void showToast(String message) {
		// Null or empty messages are ignored.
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
	 * Checks run in order: external storage mounted, playlist present, index valid, not a live
	 * stream, and phone service for ringtones. Only when all pass is SetRingtoneService started
	 * with the item, the playlist folder and the sound type; each failure shows a toast instead.
	 */
	private void setAs(int index, int soundType) {
		if (isExternalStorageMounted()) {
			if (currentPlaylist != null) {
				AudioItem item = null;
				if (currentPlaylist.isValidIndex(index)) {
					item = currentPlaylist.getItem(index);
				}

				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
								getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
					} else {

						// No ringtones on devices without phone service

						if (!hasPhoneService() && soundType == 1) {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						} else {
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("net.mivorio.dev528355.app520497.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("net.mivorio.dev528355.app520497.SetRingtoneService.AUDIO_FOLDER", currentPlaylist.folder);
							intent.putExtra("net.mivorio.dev528355.app520497.SetRingtoneService.RINGTONE_TYPE", soundType);
							startService(intent);
						}
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
					getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Accepts only sound types 1, 2 and 4, so callers must map context group 3 to 4 first. For
	 * example, getSoundTypeName(3) throws IllegalArgumentException("Invalid type: 3").
	 */
	private String getSoundTypeName(int soundType) {
		int resId;
		if (soundType != 4) {
			switch (soundType) {
				case 1:
					resId = R.string.ringtone;
					break;
				case 2:
					resId = R.string.notification_sound;
					break;
				default:
					throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(soundType)));
			}
		} else {
			resId = R.string.alarm_sound;
		}
		return getString(resId);
	}

	private static String getEventName() {
		// Always returns "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Each receiver is non-null only while registered: onStart creates and registers it, and
	 * onStop unregisters it and sets it to null.
	 */
	private PlaylistManagerReceiver playlistReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private AudioServiceReceiver audioServiceReceiver;

	/**
	 * Reconciles the cache service's records for this playlist with the files on disk and with the
	 * service's playback state, on a background thread. It returns whether anything changed, so
	 * that onPostExecute redraws the list only then.
	 */
	final class CacheSyncTask extends AsyncTask {
		/**
		 * Assigned before execute; the background work reads the activity's playlist and services
		 * through it.
		 */
		Audio602872 activity;

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final Object doInBackground(Object[] params) {
			Playlist playlist = activity.currentPlaylist;
			boolean updateList = false;

			if (playlist != null && activity.cacheService != null) {

				// Sync the cache table with the files on disk

				boolean cachingEnabled = CacheSettings.isEnabled();
				boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

				// The service reference is read once into a local, so the whole loop uses the same
				// service.
				final AudioService tmpService = activity.audioService;
				if (tmpService != null) {
					boolean isCurrentItem = playlist.isSameAs(tmpService.getPlaylist());
					// When the service holds another playlist, AudioItem.empty() is the comparison
					// target, so no row counts as the current track.
					AudioItem currentItem = isCurrentItem ? tmpService.getCurrentItem() : AudioItem.empty();

					int trackCount = playlist.size();
					for (int index = 0; index < trackCount && !isCancelled(); index++) {
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null) {
							String currentUri = audioItem.uri;
							boolean isCurrentTrack = audioItem.matches(currentItem);

							if (activity.cacheService.hasItem(currentUri)) {
								CacheItem cacheItem = activity.cacheService.getItem(currentUri);

								// A record marked downloaded whose file is gone, or for which
								// caching is disabled, is marked not cached.
								if (cacheItem.downloaded) {
									if (!(cachingEnabled && activity.isCachedFilePresent(cacheItem.fileName))) {
										activity.cacheService.setCached(currentUri, false);
										updateList = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (cachingEnabled && activity.isCachedFilePresent(cacheItem.fileName)) {
										activity.cacheService.setCached(currentUri, true);
									} else {
										activity.cacheService.setState(currentUri, CacheItem.CacheState.NONE);
									}

									updateList = true;
								}

								CacheItem.CacheState cacheState = cacheItem.state;

								// With auto download on, queued items that are cacheable and not
								// live streams start downloading. Otherwise, rows still marked
								// PLAYING or STREAMING that are not the service's current track
								// are set to STOPPED.
								if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
									if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
										activity.cacheService.startDownload(audioItem.uri);
									}
								} else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
										&& (!isCurrentItem || !isCurrentTrack)) {
									activity.cacheService.setState(currentUri, CacheItem.CacheState.STOPPED);
									updateList = true;
								}
							}

							// Update the state of the item being played

							if (isCurrentItem && isCurrentTrack) {
								// The current track's cache state mirrors the service: STREAMING
								// or PLAYING while playing, PAUSED while paused.
								if (tmpService.isPlaying()) {
									if (tmpService.isStreaming()) {
										activity.cacheService.setState(currentUri, CacheItem.CacheState.STREAMING);
									} else {
										activity.cacheService.setState(currentUri, CacheItem.CacheState.PLAYING);
									}

									updateList = true;
								} else if (tmpService.isPaused()) {
									activity.cacheService.setState(currentUri, CacheItem.CacheState.PAUSED);
									updateList = true;
								}
							}
						}
					}
				} else {
					// Without a service only the file reconciliation runs; playback states are
					// left untouched.
					int trackCount = playlist.size();
					for (int index = 0; index < trackCount && !isCancelled(); index++) {
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null) {
							String currentUri = audioItem.uri;
							if (activity.cacheService.hasItem(currentUri)) {
								CacheItem cacheItem = activity.cacheService.getItem(currentUri);
								if (cacheItem.downloaded) {
									if (!(cachingEnabled && activity.isCachedFilePresent(cacheItem.fileName))) {
										activity.cacheService.setCached(currentUri, false);
										updateList = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (cachingEnabled && activity.isCachedFilePresent(cacheItem.fileName)) {
										activity.cacheService.setCached(currentUri, true);
									} else {
										activity.cacheService.setState(currentUri, CacheItem.CacheState.NONE);
									}
									updateList = true;
								}
							}
						}
					}
				}
			}

			return updateList;
		}

		@Override
		protected final void onPostExecute(Object o) {
			Boolean updateList = (Boolean) o;
			// The list redraws only if the task was not cancelled and something changed.
			if (!isCancelled() && updateList && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	private Playlist.ShuffleMode getShuffleMode() {
		// The saved preference wins. getSavedShuffleMode returns SEQUENTIAL when no value is
		// stored and null only without a preferences object, so the playlist and service values
		// are used only in that last case.
		Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();

		if (shuffleMode == null) {
			if (currentPlaylist != null) {
				shuffleMode = currentPlaylist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		int color = 0;
		boolean valid = true;

		ImageButton iv = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (iv != null) {
			switch (shuffleMode) {
				// SEQUENTIAL resets the shuffle icon and tints it inactive; SHUFFLE keeps the
				// current drawable and tints it with the primary colour.
				case SEQUENTIAL: {
					iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = secondaryColor;
					break;
				}

				case SHUFFLE: {
					color = primaryColor;
					break;
				}

				default: {
					iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					iv.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					valid = false;
					break;
				}
			}
			if (valid) {
				iv.setColorFilter(color, PorterDuff.Mode.SRC_IN);
			}
		}
	}

	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = getSavedRepeatMode();

		if (repeatMode == null) {
			if (currentPlaylist != null) {
				repeatMode = currentPlaylist.repeatMode;
			} else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		int color = 0;
		boolean valid = true;

		ImageView iv = (ImageView) findViewById(R.id.indicator_repeat);
		if (iv != null) {
			switch (repeatMode) {
				// OFF uses the plain repeat icon in the inactive colour, ONE_TRACK the repeat-one
				// icon and ALL_TRACKS the plain icon, both in the primary colour.
				case OFF: {
					iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = secondaryColor;
					break;
				}

				case ONE_TRACK: {
					iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = primaryColor;
					break;
				}

				case ALL_TRACKS: {
					iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					iv.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					color = primaryColor;
					break;
				}

				default: {
					iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					iv.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					valid = false;
					break;
				}
			}

			// The final tint is applied after the mode switch, replacing any filter set inside it.
			if (valid) {
				iv.setColorFilter(color, PorterDuff.Mode.SRC_IN);
			}
		}
	}

	private void updateModeIndicators() {
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}

	private void savePlaylist() {
		// The playlist is handed to the manager through its static setter; the SAVE intent then
		// names the JSON file to write.
		Intent intent = new Intent("net.mivorio.dev528355.app520497.Audio602872.PlaylistManager.action.SAVE", null,
			this, Audio602872_PlaylistManager.class);

		intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.FILENAME", "Audio602872_playlist.json");

		Audio602872_PlaylistManager.setPlaylist(currentPlaylist);
		startService(intent);
	}

	private void loadPlaylist(long maxAgeMillis) {
		// The max age travels with the LOAD request. PlaylistManagerReceiver handles the
		// PLAYLIST_LOADED or PLAYLIST_NOT_LOADED reply.
		Intent intent = new Intent("net.mivorio.dev528355.app520497.Audio602872.PlaylistManager.action.LOAD", null,
			this, Audio602872_PlaylistManager.class);
		intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.FILENAME", "Audio602872_playlist.json");
		intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * Builds "title (artist, album, year) uri", leaving out any missing part and the parentheses
	 * when all three are missing. For example, title "Song", artist "A", year "1999" and uri "u"
	 * give "Song (A, 1999) u". Without a title the uri alone is used; the result is formatted into
	 * listening_to.
	 */
	private String getListeningToText(AudioItem audioItem) {
		String currentTrack = "";

		if (audioItem != null) {
			String title = audioItem.title;

			if (title != null && title.length() > 0) {
				String artist = audioItem.artist;
				String album = audioItem.album;
				String year = audioItem.year;

				boolean showArtist = artist != null && artist.length() > 0;
				boolean showAlbum = album != null && album.length() > 0;
				boolean showYear = year != null && year.length() > 0;
				if (showArtist || showAlbum || showYear) {
					title += " (";

					if (showArtist) {
						title = title + artist;

						if (showAlbum) {
							title = title + ", " + album;
						}

						if (showYear) {
							title = title + ", " + year;
						}
					} else if (showAlbum) {
						title = title + album;

						if (showYear) {
							title = title + ", " + year;
						}
					} else if (showYear) {
						title = title + year;
					}

					title = title + ")";
				}

				if (audioItem.hasUrl()) {
					if (title.length() > 0) {
						title += " ";
					}

					title += audioItem.uri;
				}

				currentTrack = title;
			} else {
				String uri = audioItem.uri;

				if (uri != null && uri.length() > 0) {
					currentTrack = audioItem.uri;
				}
			}
		}
		return getString(R.string.listening_to, currentTrack);
	}

	void showTrackInfo(final AudioItem item, final LoadResult result) {
		// The pending lookup is cleared at once; the dialog switch is posted to the UI thread.
		trackInfoTask = null;
		trackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					// The progress dialog is removed, the fields are filled from the result, the
					// scroll is reset to the top and dialog 2 is shown.
					removeDialog(3);
					setTrackInfo(item, result);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isDifferentHtml(item.uri);
				}
			});
		}
	}

	private void setTrackInfo(AudioItem item, LoadResult result) {
		String shoutcastText;
		// The result is compared by reference with LoadResult.empty(); only a real result adds the
		// song title and the statistics block.
		if (result != null && result != LoadResult.empty()) {
			String lineSeparator = System.getProperty("line.separator");
			// A non-empty song title is placed below the item title after two line separators.
			trackInfoTitle = result.getSongTitle().length() > 0
					? item.title + lineSeparator + lineSeparator + result.getSongTitle() : item.title;
			// The statistics block has five lines: online or offline, current and unique
			// listeners, peak listeners, max listeners, and bitrate.
			shoutcastText = new StringBuilder()
					.append(getString(result.online != 0 ? R.string.metadata_status_online
					: R.string.metadata_status_offline)).append(lineSeparator)
					.append(getString(R.string.metadata_current_listeners,
					Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners))).append(lineSeparator)
					.append(getString(R.string.metadata_peak_listeners,
					Integer.valueOf(result.peakListeners))).append(lineSeparator)
					.append(getString(R.string.metadata_max_listeners,
					Integer.valueOf(result.maxListeners))).append(lineSeparator)
					.append(getString(R.string.metadata_bitrate,
					Integer.valueOf(result.bitrate))).toString();
		} else {
			trackInfoTitle = item.title;
			shoutcastText = "";
		}
		trackInfoShoutcast = shoutcastText;
		// Artist, album and year are always cleared here; only the description comes from the
		// item.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Aligns the new playlist's current index with what the service is playing, copies the
	 * service's player state, and then gives the playlist to the service.
	 */
	private void syncServicePlaylist(Playlist playlist) {
		if (audioService != null && playlist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				// A service playlist that differs in content from currentPlaylist and is not the
				// same source makes the method return without handing the new playlist over.
				if (!servicePlaylist.isEqualTo(currentPlaylist)) {
					if (!servicePlaylist.isSameAs(playlist)) {
						return;
					}
					int index = servicePlaylist.getCurrentIndex();
					// The service's index is kept only if it is set, the two playlists match, and
					// the item at that index is the service's current item. Otherwise the current
					// item is searched for in the new playlist, first as an item and then by uri.
					if (index == -1 || !servicePlaylist.matches(playlist) || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							index = playlist.indexOf(item);
							if (index == -1) {
								index = playlist.indexOfUri(item.uri);
							}
						} else {
							index = -1;
						}
					}
					// An index of -1, or one outside the new playlist, leaves its current index
					// unchanged.
					if (playlist.isValidIndex(index)) {
						playlist.setCurrentIndex(index);
					}
				}
				playlist.playerState = audioService.getState();
			}
			// A service with no playlist simply receives this one.
			audioService.setPlaylist(playlist);
			audioService.retryCount = 0;
		}
	}

	private void updatePlayButtons(boolean playing) {
		View play = null;
		View pause = null;

		// The pause button shows only while the service holds this playlist and is playing; in all
		// other cases play shows.
		playing = playing && isCurrentPlaylistPlaying();

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		play = playButton;

		if (play != null) {
			if (playing) {
				play.setVisibility(View.GONE);
			} else {
				play.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		pause = pauseButton;

		if (pause != null) {
			if (playing) {
				pause.setVisibility(View.VISIBLE);
			} else {
				pause.setVisibility(View.GONE);
			}
		}
	}

	private void startBlinking() {
		if (blinkTimer != null) {
			blinkTimer.start();
		}
	}

	private void stopBlinking() {
		// The label is made visible again so a stop between ticks does not leave the time hidden.
		if (blinkTimer != null && currentTimeView != null) {
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void updateList() {
		if (recyclerView != null) {

			// The adapter is created once with this activity as its context, click and context
			// menu listener; later calls only swap in the playlist.
			if (recyclerView.getAdapter() == null) {
				recyclerView.setAdapter(new PlaylistAdapter(this, this,
					this, currentPlaylist, R.layout.audio_list_row_audio602872));
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(currentPlaylist);
				}
			}

			restoreScrollPosition();

			// Autoplay follows the same rule as on service connection. The requested track, or
			// track 0 when autoplay is pending, plays only if the service is stopped or paused on
			// another source. Without a bound service, the request waits for the connection.
			if (currentPlaylist != null && audioService != null) {
				if (autoPlayTrack >= 0) {
					boolean sameSource = currentPlaylist.isSameAs(audioService.getPlaylist());

					if (audioService.isStopped() || (audioService.isPaused() && !sameSource)) {
						playTrack(autoPlayTrack);
					}

					autoPlayTrack = -1;
				} else {
					if (!autoPlayPending) return;

					boolean sameSource = currentPlaylist.isSameAs(audioService.getPlaylist());
					if (audioService.isStopped() || (audioService.isPaused() && !sameSource)) {
						playTrack(0);
					}
				}

				autoPlayPending = false;
			}
		}
	}

	private void expandPlaylist() {
		// The intent targets the manager through the application context.
		Intent intent = new Intent("net.mivorio.dev528355.app520497.Audio602872.PlaylistManager.action.EXPAND", null,
			this.getApplicationContext(), Audio602872_PlaylistManager.class);
		// A fresh playlist with the same id and settings as in onCreate is handed to the manager
		// before expanding.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.id = "Audio602872/playlist_25";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.name = getClass().getName();
		Audio602872_PlaylistManager.setPlaylist(expander.build());

		intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio602872_track_files);
		intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio602872_track_titles);
		intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio602872_track_descriptions);
		intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio602872_track_types);

		intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.FILENAME",
				"Audio602872_playlist.json");
		// The manager is asked to save after expanding, so the EXPANDED handler does not save
		// again.
		intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);
		// The indicator runs until PLAYLIST_EXPANDED arrives or an ERROR_EXPANDING status is
		// received.
		startRefreshIndicator();
	}

	private Playlist.RepeatMode getSavedRepeatMode() {
		SharedPreferences prefs = getPlayerPrefs();
		// An unset value reads as OFF; null is returned only without a preferences object.
		Playlist.RepeatMode repeatMode = prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
			Playlist.RepeatMode.OFF.name())) : null;
		return repeatMode;
	}

	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		// The mode is applied to the service, the playlist and the indicator. It is then stored
		// with commit, which writes synchronously before returning.
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (currentPlaylist != null) {
			currentPlaylist.repeatMode = repeatMode;
		}
		updateRepeatIndicator(repeatMode);

		SharedPreferences prefs = getPlayerPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	private Playlist.ShuffleMode getSavedShuffleMode() {
		SharedPreferences prefs = getPlayerPrefs();
		Playlist.ShuffleMode shuffleMode = prefs != null ? Playlist.ShuffleMode.valueOf(prefs.getString(
			"PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
		return shuffleMode;
	}

	private SharedPreferences getPlayerPrefs() {
		// A fixed preferences file name, so every instance of this activity reads and writes the
		// same modes.
		return getSharedPreferences("net.mivorio.dev528355.app520497.AudioActivity", MODE_PRIVATE);
	}

	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
		if (currentPlaylist != null) {
			currentPlaylist.shuffleMode = shuffleMode;

			// Turning shuffle on reshuffles the activity's playlist.
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				currentPlaylist.shuffle();
			}
		}

		Playlist audioServicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (audioServicePlaylist != null) {
			audioServicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				// The service's playlist is shuffled too unless its order already matches
				// currentPlaylist, as it does when the service holds the very object just
				// shuffled.
				if (currentPlaylist == null || !audioServicePlaylist.hasSameOrder(currentPlaylist)) {
					audioServicePlaylist.shuffle();
				}
			}
		}
		updateShuffleIndicator(shuffleMode);

		SharedPreferences prefs = getPlayerPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	boolean isDifferentHtml(String html) {
		boolean different;
		// Null counts as not different, as does a value equal to lastBadHtml.
		different = html != null && !html.equals(lastBadHtml);
		return different;
	}

	// The lookup is over: no task or pending item is left to restart after a recreation.
	void cancelTrackInfoLookup() {
		trackInfoTask = null;
		trackInfoItem = null;
	}

	// The track info dialog shows newly assigned contents from the top.
	void updateTrackInfo() {
		trackInfoScrollY = 0;
	}

	// Drops the track info dialog, so the next showDialog creates it and fills it anew.
	void prepareTrackInfoDialog() {
		removeDialog(2);
	}

	private boolean isCurrentPlaylistPlaying() {
		// Despite its name, this checks only that the service holds the same playlist source, not
		// that audio is playing.
		return audioService != null && currentPlaylist != null && currentPlaylist.isSameAs(audioService.getPlaylist());
	}

	private boolean canWriteSettings() {
		// Before API 23 there is no runtime write settings check, so the answer is always true.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
	}

	private boolean hasPhoneService() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as having phone service.
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// If request is cancelled, the result arrays are empty.
		switch (requestCode) {
			// The request code is the context group, so group 3 maps to sound type 4, as in
			// requestStorageThenSet.
			case 1: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAs(pendingPermissionIndex, 1);
				}
				break;
			}
			case 2: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAs(pendingPermissionIndex, 2);
				}
				break;
			}
			case 3: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAs(pendingPermissionIndex, 4);
				}
				break;
			}

			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}

		// The pending request is cleared whatever the result, including for codes passed to the
		// superclass.
		pendingPermissionType = -1;
		pendingPermissionIndex = -1;
	}

	private void setTrackTitle(String text) {
		// The status is stored even when no title view is found, so it is still saved and compared
		// later.
		statusText = text;

		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}

		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	private void restoreScrollPosition() {
		// getPreferences uses this activity's own preferences file; without a saved value the list
		// scrolls to 0.
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);

			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	private void saveScrollPosition() {
		if (layoutManager != null) {
			// -1 means no row is fully visible, and is stored as 0.
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1) {
				listIndex = 0;
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);
					// The player state and current track are saved alongside the scroll position
					// when a playlist exists.
					if (currentPlaylist != null) {
						editor.putString("playerState", currentPlaylist.playerState.name());
						editor.putInt("currentTrack", currentPlaylist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	private boolean isCachedFilePresent(String fileName) {
		// False without a cache service or a file name; otherwise the cache path for the name is
		// checked on disk.
		return cacheService != null && fileName != null && fileName.length() > 0
				&& new File(cacheService.getCachePath(fileName)).exists();
	}

	@Override
	protected final void applyColors(int background, int foreground) {
		// A background of -1 leaves the controls' background unchanged; a foreground of -1 makes
		// applyColors resolve the colour from the theme.
		if (background != -1) {
			backgroundColor = background;
			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(backgroundColor);
			}
		}

		applyColors(foreground);
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// LOADED and EXPANDED both adopt the manager's playlist with the saved modes, sync it
			// with the service and redraw. NOT_LOADED triggers an expansion, and ERROR stops the
			// indicator only for ERROR_EXPANDING.
			String action = intent.getAction();

			if ("net.mivorio.dev528355.app520497.Audio602872.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// This is computed before currentPlaylist is replaced, so it compares the
				// service's playlist with the playlist the activity had until now.
				boolean sameAudioService = audioService != null &&
						(audioService.getPlaylist() == null ||
								audioService.getPlaylist().isSameAs(currentPlaylist));

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio602872_PlaylistManager.getPlaylist();

				if (loadedPlaylist != null) {
					currentPlaylist = loadedPlaylist;
					currentPlaylist.repeatMode = repeatMode;
					currentPlaylist.shuffleMode = shuffleMode;

					syncServicePlaylist(currentPlaylist);

					updateList();
					updateModeIndicators();
					// After loading, the adopted playlist is saved again through the manager.
					savePlaylist();

					// The service receives the new playlist only if it had none or held the
					// previous one.
					if (sameAudioService) {
						audioService.setPlaylist(currentPlaylist);
						audioService.retryCount = 0;
					}
					updatePlaybackUi();

					// Blinking resumes when the service, now holding this playlist, is paused.
					if (audioService != null && isCurrentPlaylistPlaying()
							&& audioService.getState() == AudioService.PlaybackState.Paused) {
						startBlinking();
					}
				}
			} else if ("net.mivorio.dev528355.app520497.Audio602872.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			} else if ("net.mivorio.dev528355.app520497.Audio602872.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean sameAudioService = audioService != null &&
						(audioService.getPlaylist() == null ||
								audioService.getPlaylist().isSameAs(currentPlaylist));

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio602872_PlaylistManager.getPlaylist();

				if (loadedPlaylist != null) {
					currentPlaylist = loadedPlaylist;
					currentPlaylist.repeatMode = repeatMode;
					currentPlaylist.shuffleMode = shuffleMode;

					syncServicePlaylist(currentPlaylist);

					updateList();
					updateModeIndicators();

					if (sameAudioService) {
						audioService.setPlaylist(currentPlaylist);
						audioService.retryCount = 0;
					}
				}
				// The indicator stops even when the manager returned no playlist.
				stopRefreshIndicator();
			} else if (!"net.mivorio.dev528355.app520497.Audio602872.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "net.mivorio.dev528355.app520497.Audio602872.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.STATUS");
				if (status != null) {
					// The status extra must name a PlaylistStatus constant for valueOf to succeed.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);

					switch (playlistStatus) {
						case ERROR_EXPANDING: {
							stopRefreshIndicator();
							break;
						}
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

	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Broadcasts are ignored unless the service holds this activity's playlist.
			if (!isCurrentPlaylistPlaying()) {
				return;
			}

			if ("net.mivorio.dev528355.app520497.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("net.mivorio.dev528355.app520497.extra.STATE");
				intent.getIntExtra("net.mivorio.dev528355.app520497.extra.PLAYER_TYPE", 0);

				// Preparing shows the pause button and zeroes the progress, Stopped resets the
				// controls, Playing refreshes the whole UI, and Paused starts blinking. The list
				// redraws after any state change.
				switch (AudioService.PlaybackState.valueOf(state)) {
					case Preparing: {
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayButtons(true);
						stopBlinking();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;
					}

					case Stopped: {
						resetProgress();
						updatePlayButtons(false);
						stopBlinking();

						// A real title is blanked on stop, but an existing no_track text is kept.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					}

					case Playing: {
						updatePlaybackUi();
						updatePlayButtons(true);
						stopBlinking();
						break;
					}

					case Paused: {
						updatePlayButtons(false);
						startBlinking();
						break;
					}

					default:
						break;
				}

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("net.mivorio.dev528355.app520497.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int seekPosition = intent.getIntExtra("net.mivorio.dev528355.app520497.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTime(TimeFormatter.format(seekPosition));
				}
			} else if ("net.mivorio.dev528355.app520497.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String trackTitle = intent.getStringExtra("net.mivorio.dev528355.app520497.extra.NOW_PLAYING_TEXT");
				// Empty text shows no_track. Non-empty text is blanked while the service is
				// stopped and a real title is already shown.
				if (trackTitle != null && trackTitle.length() != 0) {
					if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
							&& statusText != null && !statusText.equals(getString(R.string.no_track))) {
						trackTitle = "";
					}
				} else {
					trackTitle = getString(R.string.no_track);
				}
				setTrackTitle(trackTitle);

			} else if (!"net.mivorio.dev528355.app520497.broadcast.TRACK_CHANGED".equals(action)
					&& "net.mivorio.dev528355.app520497.broadcast.ERROR".equals(action)) {
				// An error message replaces the track title; a missing message leaves the title as
				// it was.
				String errorMessage = intent.getStringExtra("net.mivorio.dev528355.app520497.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}
}
