/*
 * Runs a playlist screen for one set of audio tracks. It builds or loads a Playlist, shows it in a
 * RecyclerView, and drives playback by sending action intents to a bound AudioService, while
 * mirroring that service's state in the seek bar, time labels, title and play/pause buttons.
 * Playlists that need expanding are loaded, expanded and saved by Audio604160_PlaylistManager,
 * which hands lists over through static getPlaylist/setPendingPlaylist slots and reports back
 * through local broadcasts handled by PlaylistManagerReceiver. A second bound service,
 * AudioCacheService, backs the download, cache and rewind actions, and BackgroundCacheSyncTask
 * reconciles its records with files on disk and the player's current track each time that service
 * connects. Row context menus encode the action as the menu group id and the row as the item id;
 * the ringtone-style actions then pass a WRITE_SETTINGS check and a storage permission request
 * before SetRingtoneService is started.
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

import net.mivorio.dev528355.app520497.AudioService.PlaybackState;
import net.mivorio.dev528355.app520497.CacheItem.CacheState;
import net.mivorio.dev528355.app520497.Playlist.AdvanceReason;
import net.mivorio.dev528355.app520497.Playlist.ExpandMode;
import net.mivorio.dev528355.app520497.Playlist.PlaylistExpander;
import net.mivorio.dev528355.app520497.Playlist.RepeatMode;
import net.mivorio.dev528355.app520497.Playlist.ShuffleMode;

/**
 * Acts as the click listener for the transport buttons and as the row-click and row-context-menu
 * listener that PlaylistAdapter calls back into.
 */
public class Audio604160 extends MivorioActivity
	implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {
	private static boolean enabled = true;
	/**
	 * Shared by every instance of this activity; shouldShowAds asks it whether banners are
	 * allowed, passing the fixed key "none".
	 */
	private static AdPolicy adPolicy = new AdPolicy();

	/**
	 * Set only by applyColors(int, int) when it receives a text color other than -1, and painted
	 * onto the music controls bar.
	 */
	private int backgroundColor;
	/**
	 * Last text put in the track title view, kept even when that view is missing; it is saved
	 * across recreation and compared with the no_track string to decide whether a new title may
	 * replace it.
	 */
	private String statusText;
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * Set as soon as bindService is called in onStart, not when the connection arrives, so onStop
	 * unbinds even if the cache service never connected.
	 */
	private boolean cacheBound;
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver setRingtoneReceiver;
	/**
	 * Index passed to TrackLabels.getLabel to build fallback share text when a track description
	 * comes out empty.
	 */
	int trackIndex = -1;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager localBroadcastManager;
	private BackgroundCacheSyncTask cacheSyncTask;
	private View trackInfoView;
	/**
	 * Vertical scroll offset of the track info dialog. onSaveInstanceState reads it from the live
	 * ScrollView and onPrepareDialog posts it back after layout.
	 */
	int trackInfoScrollY;
	/**
	 * The six trackInfo strings feed the sections of dialog 2; a null or empty value hides that
	 * section's heading, rule and text.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose details are being fetched for dialog 3; it is set by the track info menu entry,
	 * saved across recreation, and cleared when the lookup ends or is cancelled.
	 */
	AudioItem pendingInfoItem;
	/**
	 * Running lookup behind the progress dialog; it is cancelled when that dialog is cancelled and
	 * in onDestroy.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * URL checked by isNewUrl; a live stream whose URL equals this value skips the stream info
	 * lookup and shows its dialog with an empty result.
	 */
	volatile String lastBadHtml;
	/**
	 * True when the track resources must be expanded by the playlist manager; it gates saving in
	 * onStop and reloading in onRestart, and it survives recreation through the saved state.
	 */
	private boolean playlistExpandable;
	/**
	 * When set, the next refreshList or service connection starts playback at track 0 and then
	 * clears the flag.
	 */
	private boolean loadTrackPending;
	private boolean retainedForConfig;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	/**
	 * Remembers a spin request made before the options menu exists; onCreateOptionsMenu starts the
	 * spin once the refresh item can be found.
	 */
	private boolean refreshPendingStart;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; it is true only for expandable
	 * playlists.
	 */
	private boolean needRefreshAction;
	/**
	 * True while the track info dialog is meant to be visible; onPrepareDialog fills dialog 2 only
	 * when it is set.
	 */
	boolean showingTrackInfo;

	private Playlist currentPlaylist;
	private PendingTask pendingTask;
	/**
	 * The pending ringtone request: type 1 is ringtone, 2 is notification and 3 is alarm, plus the
	 * row it came from. Both are held across the system settings screen and the permission prompt,
	 * and -1 in either means nothing is pending.
	 */
	private int pendingType = -1;
	private int pendingIndex = -1;
	private PlayerType playerType = PlayerType.STREAM;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private Toast toast = null;
	/**
	 * Defaults used until applyColors replaces them; primaryColor tints the main controls and
	 * secondaryColor dims the inactive shuffle and repeat icons.
	 */
	private int primaryColor = 0xdfffffff;
	private int secondaryColor = 0xdfffffff;
	/**
	 * serviceBound becomes true only in onServiceConnected. bindRequested is set before
	 * bindService, so onStart never binds twice and onStop still unbinds a binding that has not
	 * connected yet.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	/**
	 * Feature switches that decide which entries the row context menu and the options menu offer;
	 * the handlers check them again before acting.
	 */
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareContextEnabled = true;
	private boolean shareOptionEnabled = true;
	/**
	 * Next visibility the blink timer applies to the current time label; it flips on every tick.
	 */
	private boolean blinkVisible = false;
	/**
	 * Built when the activity is constructed, so it posts to that thread's looper; dialog changes
	 * after info lookups go through it.
	 */
	private final Handler handler = new Handler();
	private int lastRotation = -1;
	/**
	 * Track index from the launch intent's AutoPlayTrack extra, or -1. It is consumed once by
	 * refreshList or onServiceConnected and then reset to -1.
	 */
	private int autoPlayTrack = -1;

	@Override
	public final String[] getActivityClasses() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected final void setContentLayout() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected final String getActivityType() {
		return "Audio";
	}

	@Override
	protected final String getActivityTitle() {
		return getString(R.string.Audio604160_activity_title);
	}

	@Override
	public final void refreshAds() {
		super.refreshAds();
		AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	protected final boolean shouldShowAds() {
		// Asks the shared AdPolicy whether ads may show for this activity.
		return adPolicy.isAllowed(this, "none");
	}

	@Override
	protected final void applyColors(int textColor, int contentColor) {
		// A textColor of -1 leaves the controls background unchanged; contentColor is forwarded to
		// the private overload, where -1 means the toolbar theme's text color.
		if (textColor != -1) {
			backgroundColor = textColor;
			LinearLayout musicControls
				= (LinearLayout)findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(backgroundColor);
			}
		}
		applyColors(contentColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		boolean showingInfo = false;

		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setActivityTitle(R.string.Audio604160_activity_title);
		// The music controls are inflated from a ViewStub into this layout; the stub's id is
		// looked up because it is still the stub at this point.
		ViewStub musicControlsStub = (ViewStub)findViewById(R.id.music_controls);
		if (musicControlsStub != null) {
			musicControlsStub.setLayoutResource(R.layout.music_controls);
			// With the inflated id set to NO_ID, the inflated root keeps the id from its own
			// layout, which applyColors later finds as a LinearLayout.
			musicControlsStub.setInflatedId(View.NO_ID);
			View inflatedMusicControls = musicControlsStub.inflate();
			if (inflatedMusicControls == null) {
				musicControlsStub.setVisibility(View.GONE);
			}
		}
		// Play and pause are cached in fields because updatePlayButtons swaps their visibility;
		// every control routes to onClick.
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
		ImageButton button = (ImageButton)findViewById(R.id.prev);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton)findViewById(R.id.next);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton)findViewById(R.id.indicator_repeat);
		if (button != null) {
			button.setOnClickListener(this);
		}

		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		// The list rows are laid out one per line by a LinearLayoutManager, and the list is marked
		// as having a fixed size.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Restores the track info fields, the title text and the refresh flags written by
		// onSaveInstanceState.
		if (savedInstanceState != null) {
			showingInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = showingInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingInfoItem =
				(AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			// A pending lookup counts as showing info here; showingInfo is used only to pick the
			// playlist max age below.
			showingInfo = showingInfo || (pendingInfoItem != null);
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast =
				savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription =
				savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY =
				savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// Reapplies the saved title so it survives rotation before the service reconnects.
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			refreshPendingStart =
				savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		if (intent != null) {
			// The launch intent can ask for a track to start automatically once the list and the
			// service are both ready.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		loadTrackPending = false;
		// The manager holds no playlist in memory, so this is a fresh start of the list rather
		// than a recreation.
		if (!Audio604160_PlaylistManager.isPlaylistAvailable(this)) {
			// Playlist is not available
			playlistExpandable =
				Playlist.isExpandable(this, R.array.Audio604160_track_types,
							R.array.Audio604160_track_files);
			if (playlistExpandable) {
				// this is a local playlist that can be expanded
				needRefreshAction = true;
				// Loads the saved expanded list through the manager. The max age is 0 while a
				// track info dialog is showing or pending, and one day otherwise (24 * 60 * 60 *
				// 1000 = 86,400,000 ms).
				loadPlaylist(showingTrackInfo || showingInfo ? 0 : 24 * 60 * 60 * 1000);
			}
			else {
				// This is a regular playlist, all items included at compile time
				PlaylistExpander expander = new PlaylistExpander(this);
				// Uses the same id that expandPlaylist gives its expander, so both kinds of list
				// can be matched to the service's copy.
				expander.id = "Audio604160/playlist_69";
				PlaylistExpander withTracks =
					expander.fromResources(this, R.array.Audio604160_track_files, R.array.Audio604160_track_titles,
							R.array.Audio604160_track_descriptions, R.array.Audio604160_track_types);
				withTracks.expandMode = ExpandMode.AUTOMATIC;
				withTracks.shuffleMode = getShuffleMode();
				withTracks.repeatMode = getRepeatMode();
				withTracks.name = getClass().getName();
				currentPlaylist = withTracks.build();
				refreshList();
			}
		}
		else {
			// On a fresh start expandability is worked out from the resources; after recreation
			// the saved flags are kept.
			if (savedInstanceState == null) {
				playlistExpandable = 
					Playlist.isExpandable(this, R.array.Audio604160_track_types,
								R.array.Audio604160_track_files);
				needRefreshAction = playlistExpandable;
			}
			// If the manager is still expanding or saving, the refresh spinner is shown; the spin
			// may be deferred until the menu exists.
			boolean busy = Audio604160_PlaylistManager.isExpandingOrSaving(this);
			if (busy) {
				startRefreshSpin();
			}
			// Reuses the manager's in-memory list, for example after a configuration change.
			currentPlaylist = Audio604160_PlaylistManager.getPlaylist();
			if (currentPlaylist != null) {
				refreshList();
			}
		}
		// Makes the hardware volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
		Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}
		// -1 makes the private overload take its colors from the toolbar theme.
		applyColors(-1);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		// Request 50 comes back from the WRITE_SETTINGS screen opened by checkWriteSettings. If
		// the permission is now granted and a request is pending, it moves on to the storage
		// permission step; otherwise the pending request is dropped.
		case 50: {
			if (canWriteSettings()) {
				if (pendingType != -1 && pendingIndex != -1) {
					checkStoragePermission(pendingType, pendingIndex);
				}
			}
			else {
				pendingType = -1;
				pendingIndex = -1;
			}
			break;
		}
		}
		super.onActivityResult(requestCode, resultCode, data);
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
				// Nothing happens until the service is bound. The service is given the current
				// list, retries are reset, and play is requested at the list's current index, or
				// at 0 when there is no list.
				if (audioService != null) {
					audioService.setPlaylist(currentPlaylist);
					audioService.retryCount = 0;
					Intent intent =
						new Intent(audioService.getPlayAction(), null, this,
									audioService.getClass());
					intent.putExtra("net.mivorio.dev528355.app520497.extra.TRACK_INDEX",
									currentPlaylist != null ? currentPlaylist.getCurrentIndex() : 0);
					intent.putExtra("net.mivorio.dev528355.app520497.extra.PLAYER_TYPE", 0);
					startService(intent);
					trackEventName();
					getString(R.string.Audio604160_activity_title);
					Analytics.logEvent("Audio", "Play", "Audio604160");
				}
			}
			else if (id == R.id.pause) {
				if (audioService != null) {
					Intent intent =
						new Intent(audioService.getPauseAction(), null, this,
									audioService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.stop) {
				if (audioService != null) {
					Intent intent =
						new Intent(audioService.getStopAction(), null, this,
									audioService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.prev) {
				// If the service is playing this list, it moves the track. Otherwise only the
				// local cursor moves, and the rows are redrawn so the highlight follows it.
				if (isPlayingCurrent()) {
					Intent intent =
						new Intent(audioService.getPreviousAction(), null, this,
									audioService.getClass());
					startService(intent);
				}
				else if (currentPlaylist != null) {
					currentPlaylist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.next) {
				// Same split as previous: the service advances when it plays this list, otherwise
				// the local list advances with the MANUAL reason.
				if (isPlayingCurrent()) {
					Intent intent =
						new Intent(audioService.getNextAction(), null, this,
									audioService.getClass());
					startService(intent);
				}
				else if (currentPlaylist != null) {
					currentPlaylist.next(AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.indicator_shuffle) {
				// Toggles between SEQUENTIAL and SHUFFLE and shows a toast; the choice is written
				// to preferences by setShuffleMode.
				if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
					setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else {
					setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (id == R.id.indicator_repeat) {
				// Cycles the mode OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, showing
				// a toast for each step.
				RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
				case OFF : {
					setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				}
				case ONE_TRACK : {
					setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				}
				case ALL_TRACKS : {
					setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				}
				default : {
					break;
				}
				}
			}
		}
	}

	@Override
	public final void onItemClick(int position) {
		// Negative positions, such as a row that no longer has an adapter position, are ignored.
		if (position < 0) {
			return;
		}
		playTrack(position);
		trackEventName();
		getString(R.string.Audio604160_activity_title);
		Analytics.logEvent("Audio", "Play", "Audio604160");
	}

	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		// The group id encodes the action (1 ringtone, 2 notification, 3 alarm, 4 share, 6 info)
		// and the item id carries the row position; onContextItemSelected decodes both.
		if (currentPlaylist != null && currentPlaylist.isValidIndex(position)) {
			AudioItem audioItem = currentPlaylist.getItem(position);
			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.title);
				menu.add(6, position, 0,
							R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone entry appears only on devices with telephony.
			if (ringtoneMenuEnabled && hasTelephony()) {
				menu.add(1, position, 0,
							R.string.audio_context_menu_ringtone); 
			}
			if (notificationMenuEnabled) {
				menu.add(2, position, 0,
						R.string.audio_context_menu_notification_sound);
			}
			if (alarmMenuEnabled) {
				menu.add(3, position, 0,
							R.string.audio_context_menu_alarm_sound);
			}
			if (shareContextEnabled) {
				menu.add(4, position, 0,
							R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id is the row position; -1 means the item did not come from the row menu, so
		// the base class handles it.
		int index = item.getItemId();
		if (index == -1) {
			return super.onContextItemSelected(item);
		}
		int group = item.getGroupId();
		switch (group) {
		case 1: { // set ringtone
			// Setting a system sound needs WRITE_SETTINGS first. When it is missing,
			// checkWriteSettings asks for it and resumes through onActivityResult; the group
			// number becomes pendingType.
			if (ringtoneMenuEnabled) {
				if (canWriteSettings()) {
					checkStoragePermission(1, index);
				}
				else {
					checkWriteSettings(1, index);
				}
			}
			break;
		}
		case 2: { // set notification sound
			if (notificationMenuEnabled) {
				if (canWriteSettings()) {
					checkStoragePermission(2, index);
				}
				else {
					checkWriteSettings(2, index);
				}
			}
			break;
		}
		case 3: { // set alarm sound
			if (alarmMenuEnabled) {
				if (canWriteSettings()) {
					checkStoragePermission(3, index);
				}
				else {
					checkWriteSettings(3, index);
				}
			}
			break;
		}
		case 4: { // share <item>
			if (shareContextEnabled) {
				// Builds a plain-text send intent from describeTrack. A missing item or a missing
				// list produces an error toast instead.
				Intent sendIntent = null;
				int errorMessage = -1;
				if (currentPlaylist != null) {
					AudioItem audioItem = currentPlaylist.getItem(index);
					if (audioItem != null) {
						String description = describeTrack(audioItem);
						if (description.length() == 0) {
							description =
								getString(R.string.listening_to,
											TrackLabels.getLabel(this, trackIndex));
						}
						sendIntent = new Intent();
						sendIntent.setAction(Intent.ACTION_SEND);
						sendIntent.setType("text/plain");
						sendIntent.putExtra(Intent.EXTRA_TEXT, description);
					}
					else {
						errorMessage =
							R.string.error_could_not_get_selected_item;
					}
				}
				else {
					errorMessage = R.string.error_no_playlist;
				}
				if (sendIntent != null) {
					startActivity(sendIntent);
				}
				else if (errorMessage != -1) {
					Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
				}
			}
			break;
		}
		case 6: { // show track details
			// Opens progress dialog 3; its onPrepareDialog starts the lookup for pendingInfoItem.
			if (currentPlaylist != null) {
				AudioItem audioItem = currentPlaylist.getItem(index);
				if (audioItem != null) {
					pendingInfoItem = audioItem;
					showDialog(3);
				}
			}
			break;
		}
		case 11: { // download and play
			if (currentPlaylist != null) {
				AudioItem audioItem = currentPlaylist.getItem(index);
				if (audioItem != null) {
					// Items that cannot be cached, and live streams, are left alone.
					if (!audioItem.isCacheable()) {
						break;
					}
					else if (audioItem.type.isLiveStream()) {
						// live streams cannot be downloaded
						break;
					}
					// Two separate request codes from RequestCodes.next keep the play and load
					// PendingIntents distinct, so one does not replace the other.
					int requestCode = RequestCodes.next();
					Playlist playlist = currentPlaylist;
					String title = audioItem.title;
					// The cache service fires this play intent once the download finishes. It
					// carries the row, the playlist id, the manager prefix and the title, so
					// AudioService can find the track.
					Intent playIntent =
						new Intent("net.mivorio.dev528355.app520497.audio.action.PLAY", null, this,
									AudioService.class);
					playIntent.putExtra("net.mivorio.dev528355.app520497.extra.TRACK_INDEX", index);
					playIntent.putExtra("net.mivorio.dev528355.app520497.extra.PLAYER_TYPE", 0);
					if (playlist != null) {
						playIntent.putExtra("net.mivorio.dev528355.app520497.extra.PLAYLIST_ID",
											playlist.id);
					}
					playIntent.putExtra("net.mivorio.dev528355.app520497.extra.PLAYLIST_MANAGER_PREFIX",
										Audio604160_PlaylistManager.getPrefix());
					if (title != null && !title.isEmpty()) {
						playIntent.putExtra("net.mivorio.dev528355.app520497.extra.TITLE", title);
					}
					// A PendingIntent that reloads the saved playlist file, attached so the
					// service can rebuild the list if it is needed.
					Intent loadIntent =
						Audio604160_PlaylistManager.createLoadIntent(this, "Audio604160_playlist.json");
					playIntent.putExtra("net.mivorio.dev528355.app520497.extra.PLAYLIST_LOAD_INTENT",
										PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
					PendingIntent autoPlayIntent =
						PendingIntent.getService(this, requestCode, playIntent, 0);
					if (autoPlayIntent != null) {
						// Calls the bound cache service directly; otherwise the same download with
						// autoplay is requested by starting the service with a DOWNLOAD intent.
						if (audioCacheService != null) {
							audioCacheService.downloadAndPlay(audioItem.uri,
												false,
												true,
												autoPlayIntent);
						}
						else {
							Intent intent =
								new Intent("net.mivorio.dev528355.app520497.AudioCache.action.DOWNLOAD", null,
											getApplicationContext(),
											AudioCacheService.class);
							intent.putExtra("net.mivorio.dev528355.app520497.extra.FROM_URI", audioItem.uri);
							intent.putExtra("net.mivorio.dev528355.app520497.extra.AUTOPLAY", true);
							intent.putExtra("net.mivorio.dev528355.app520497.extra.AUTOPLAY_INTENT", autoPlayIntent);
							startService(intent);
						}
						trackEventName();
						getString(R.string.Audio604160_activity_title);
						Analytics.logEvent("Audio", "Play", "Audio604160");
					}
					else {
						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
					}
				}
			}
			break;
		}
		case 12: { // download
			if (currentPlaylist != null) {
				AudioItem audioItem = currentPlaylist.getItem(index);
				if (audioItem != null) {
					if (!audioItem.isCacheable()) {
						break;
					}
					else if (audioItem.type.isLiveStream()) {
						// live streams cannot be downloaded
						break;
					}
					// Plain download without autoplay, using the bound service or else a DOWNLOAD
					// intent with AUTOPLAY false.
					if (audioCacheService != null) {
						audioCacheService.download(audioItem.uri);
					}
					else {
						Intent intent =
							new Intent("net.mivorio.dev528355.app520497.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(),
										AudioCacheService.class);
						intent.putExtra("net.mivorio.dev528355.app520497.extra.FROM_URI", audioItem.uri);
						intent.putExtra("net.mivorio.dev528355.app520497.extra.AUTOPLAY", false);
						startService(intent);
					}
				}
			}
			break;
		}
		case 13: { // cancel download
			// Cancelling a download works only while the cache service is bound.
			if (currentPlaylist != null && audioCacheService != null) {
				AudioItem audioItem = currentPlaylist.getItem(index);
				if (audioItem != null) {
					audioCacheService.cancelDownload(audioItem.uri);
				}
			}
			break;
		}
		case 14: { // play
			playTrack(index);
			trackEventName();
			getString(R.string.Audio604160_activity_title);
			Analytics.logEvent("Audio", "Play", "Audio604160");
			break;
		}
		case 15: { // play
			playTrack(index);
			trackEventName();
			getString(R.string.Audio604160_activity_title);
			Analytics.logEvent("Audio", "Play", "Audio604160");
			break;
		}
		case 16: { // pause
			// Pause applies only when the service plays this list and the row is its current row;
			// auto start is turned off first.
			if (audioService != null && currentPlaylist != null) {
				Playlist serviceList = audioService.getPlaylist();
				boolean serviceListCurrent =
					currentPlaylist.matches(serviceList) &&
					currentPlaylist.isCurrentIndex(index);
				if (serviceListCurrent) {
					audioService.retryCount = 0;
					audioService.setAutoStart(false);
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			break;
		}
		case 17: { // stop
			if (audioService != null && currentPlaylist != null) {
				Playlist serviceList = audioService.getPlaylist();
				boolean serviceListCurrent =
					currentPlaylist.matches(serviceList) &&
					currentPlaylist.isCurrentIndex(index);
				if (serviceListCurrent) {
					audioService.retryCount = 0;
					audioService.setAutoStart(false);
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			break;
		}
		case 18: { // rewind to the start
			boolean didRewind = false;
			// If the service is playing this row, it seeks to 0 and the saved position is reset.
			// For any other row only the cache service's saved position is reset, which needs that
			// service to be bound.
			if (audioService != null && currentPlaylist != null) {
				Playlist serviceList = audioService.getPlaylist();
				boolean serviceListCurrent =
					currentPlaylist.matches(serviceList) &&
					currentPlaylist.isCurrentIndex(index);
				if (serviceListCurrent) {
					audioService.retryCount = 0;
					audioService.setAutoStart(false);
					audioService.seekTo(0);
					if (audioCacheService != null) {
						audioCacheService.savePosition(currentPlaylist.getUri(index), 0);
					}
					didRewind = true;
				}
				else if (audioCacheService != null) {
					// Resets the stored resume point for a row that is not playing, so it starts
					// from the beginning next time.
					audioCacheService.savePosition(currentPlaylist.getUri(index), 0);
					didRewind = true;
				}
				if (didRewind) {
					// Redrawn so the rows show the new positions.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
			break;
		}
		case 19: { // delete cached
			// Deletes the cached copy through the bound service, or else with a DELETE intent.
			if (currentPlaylist != null) {
				AudioItem audioItem = currentPlaylist.getItem(index);
				if (audioItem != null) {
					if (audioCacheService != null) {
						audioCacheService.deleteCached(audioItem.uri);
					}
					else {
						Intent intent =
							new Intent("net.mivorio.dev528355.app520497.AudioCache.action.DELETE", null,
										getApplicationContext(),
										AudioCacheService.class);
						intent.putExtra("net.mivorio.dev528355.app520497.extra.FROM_URI", audioItem.uri);
						startService(intent);
					}
				}
			}
			break;
		}
		default: {
			return super.onContextItemSelected(item);
		}
		}
		// Every handled group reports the selection as consumed.
		return true;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		// When sharing is enabled the share item is pinned to the action bar with its icon;
		// otherwise it is removed from the menu.
		if (shareOptionEnabled) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}
		// The refresh item is kept only for expandable lists and is remembered for the spinner. A
		// spin requested before the menu existed starts here.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshPendingStart) {
				startRefreshSpin();
			}
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		// Passes the inflater on to the base class method, which completes the menu.
		return super.createOptionsMenu(inflater, menu);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		// Dialog 2 shows track details. Its view is inflated once and kept in trackInfoView so
		// onPrepareDialog can fill it each time; OK or cancel clears showingTrackInfo.
		case 2: {
			LayoutInflater inflater = LayoutInflater.from(this);
			trackInfoView =
				inflater.inflate(R.layout.audio_track_info, null);

			AlertDialog.Builder dialogBuilder =
				new AlertDialog.Builder(this)
					.setTitle(R.string.audio_context_menu_track_info)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
								@Override
								public void onCancel(DialogInterface dialog) {
									showingTrackInfo = false;
								}
							});

			dialog = dialogBuilder.create();
			break;
		}
		case 3: {
			// Dialog 3 is an indeterminate progress dialog. Cancelling it stops the lookup and
			// removes the dialog, so the next showDialog(3) builds a fresh one.
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingInfoItem = null; 
							Audio604160.this.removeDialog(3);
						}
					}
				});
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
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean done = false;
		switch (item.getItemId()) {
		case R.id.stop: {
			if (audioService != null) {
				Intent intent =
					new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
			done = true;
			break;
		}
		case R.id.refresh:  {
			saveScroll();
			expandPlaylist();
			trackEventName();
			getString(R.string.Audio604160_activity_title);
			Analytics.logEvent("Audio", "Refresh", "Audio604160");
			done = true;
			break;
		}
		case R.id.share:  {
			String description = "";
			String trackTitle;
			// Prefers the service's now-playing text, skipping the no_track placeholder, and
			// appends the playing item's URI when it has one.
			if (audioService != null && audioService.isPrepared()) {
				trackTitle = audioService.getNowPlayingText();
				if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
					description = getString(R.string.listening_to, trackTitle);
				}
				AudioItem playingItem = audioService.getCurrentItem();
				if (playingItem != null && playingItem.hasUrl()) {
					if (description.length() > 0) {
						description += " ";
					}
					description += playingItem.uri;
				}
			}
			else if (currentPlaylist != null && currentPlaylist.getCurrentIndex() != -1) {
				// With no prepared service, the list's current track is described instead.
				description = describeTrack(currentPlaylist.getCurrentItem());
			}
			// An empty description falls back to the listening_to text with the track label.
			if (description.length() == 0) {
				description = getString(R.string.listening_to, TrackLabels.getLabel(this, trackIndex));
			}
			Intent intent = new Intent();
			intent.setAction(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, description);
			startActivity(intent);
			done = true;
			break;
		}
		case R.id.shuffle_mode_off: {
			setShuffleMode(ShuffleMode.SEQUENTIAL, null);
			break;
		}
		case R.id.shuffle_mode_on: {
			setShuffleMode(ShuffleMode.SHUFFLE, null);
			break;
		}
		case R.id.repeat_mode_off: {
			if (currentPlaylist != null) {
				setRepeatMode(RepeatMode.OFF, null);
				done = true;
			}
			break;
		}
		case R.id.repeat_mode_single: {
			if (currentPlaylist != null) {
				setRepeatMode(RepeatMode.ONE_TRACK, null);
				done = true;
			}
			break;
		}
		case R.id.repeat_mode_all: {
			if (currentPlaylist != null) {
				setRepeatMode(RepeatMode.ALL_TRACKS, null);
				done = true;
			}
			break;
		}
		// Always answers with the no_current_track toast.
		case R.id.goto_current_track : {
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			done = true;
			break;
		}
		default: {
			break;
		}
		}
		// Items not marked done here, including the shuffle choices, also reach the base class.
		return done || super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
		case 2: {
			// Fills dialog 2 only when it is meant to be visible and its view exists. Each section
			// is hidden when its value is null or empty; for example, an empty album hides the
			// album heading, rule and text.
			if (!showingTrackInfo || trackInfoView == null) {
				return;
			}
			TextView textView =
				(TextView)trackInfoView.findViewById(R.id.title_text);
			if (textView != null) {
				String title =
					(trackInfoTitle == null || trackInfoTitle.length() == 0)
						? getString(R.string.track_has_no_title)
						: trackInfoTitle;
				textView.setText(title);
			}
			View heading = trackInfoView.findViewById(R.id.artist_heading);
			View line = trackInfoView.findViewById(R.id.artist_line);
			textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
			if (trackInfoArtist == null || trackInfoArtist.length() == 0) {
				if (heading != null) { heading.setVisibility(View.GONE); }
				if (line != null) { line.setVisibility(View.GONE); }
				if (textView != null) { textView.setVisibility(View.GONE); }
			}
			else {
				if (heading != null) { heading.setVisibility(View.VISIBLE); }
				if (line != null) { line.setVisibility(View.VISIBLE); }
				if (textView != null) {
					textView.setText(trackInfoArtist);
					textView.setVisibility(View.VISIBLE);
				}
			}
			heading = trackInfoView.findViewById(R.id.album_heading);
			line = trackInfoView.findViewById(R.id.album_line);
			textView = (TextView)trackInfoView.findViewById(R.id.album_text);
			if (trackInfoAlbum == null || trackInfoAlbum.length() == 0) {
				if (heading != null) { heading.setVisibility(View.GONE); }
				if (line != null) { line.setVisibility(View.GONE); }
				if (textView != null) { textView.setVisibility(View.GONE); }
			}
			else {
				if (heading != null) { heading.setVisibility(View.VISIBLE); }
				if (line != null) { line.setVisibility(View.VISIBLE); }
				if (textView != null) {
					textView.setText(trackInfoAlbum);
					textView.setVisibility(View.VISIBLE);
				}
			}
			heading = trackInfoView.findViewById(R.id.year_heading);
			line = trackInfoView.findViewById(R.id.year_line);
			textView = (TextView)trackInfoView.findViewById(R.id.year_text);
			if (trackInfoYear == null || trackInfoYear.length() == 0) {
				if (heading != null) { heading.setVisibility(View.GONE); }
				if (line != null) { line.setVisibility(View.GONE); }
				if (textView != null) { textView.setVisibility(View.GONE); }
			}
			else {
				if (heading != null) { heading.setVisibility(View.VISIBLE); }
				if (line != null) { line.setVisibility(View.VISIBLE); }
				if (textView != null) {
					textView.setText(trackInfoYear);
					textView.setVisibility(View.VISIBLE);
				}
			}
			heading = trackInfoView.findViewById(R.id.shoutcast_heading);
			line = trackInfoView.findViewById(R.id.shoutcast_line);
			textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
			if (trackInfoShoutcast == null || trackInfoShoutcast.length() == 0) {
				if (heading != null) { heading.setVisibility(View.GONE); }
				if (line != null) { line.setVisibility(View.GONE); }
				if (textView != null) { textView.setVisibility(View.GONE); }
			}
			else {
				if (heading != null) { heading.setVisibility(View.VISIBLE); }
				if (line != null) { line.setVisibility(View.VISIBLE); }
				if (textView != null) {
					textView.setText(trackInfoShoutcast);
					textView.setVisibility(View.VISIBLE);
				}
			}
			heading = trackInfoView.findViewById(R.id.description_heading);
			line = trackInfoView.findViewById(R.id.description_line);
			textView = (TextView)trackInfoView.findViewById(R.id.description_text);
			if (trackInfoDescription == null || trackInfoDescription.length() == 0) {
				if (heading != null) { heading.setVisibility(View.GONE); }
				if (line != null) { line.setVisibility(View.GONE); }
				if (textView != null) { textView.setVisibility(View.GONE); }
			}
			else {
				if (heading != null) { heading.setVisibility(View.VISIBLE); }
				if (line != null) { line.setVisibility(View.VISIBLE); }
				if (textView != null) {
					textView.setText(trackInfoDescription);
					textView.setVisibility(View.VISIBLE);
					// The saved scroll offset is applied in a posted runnable, so it runs after
					// the dialog has laid out its text.
					final ScrollView scrollView =
						(ScrollView)trackInfoView.findViewById(R.id.scrollview);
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
			break;
		}
		case 3: {
			// Starts the lookup for the item that dialog 3 was opened for. Each branch returns
			// once a task is running or a result has been queued.
			final AudioItem audioItem = pendingInfoItem;
			if (audioItem != null) {
				// Live streams use StreamInfoTask unless their URL equals lastBadHtml, in which
				// case the dialog is shown at once with an empty result.
				if (audioItem.type.isLiveStream()) {
					if (isNewUrl(audioItem.uri)) {
						pendingInfoItem = audioItem;
						StreamInfoTask.ResultListener callbacks =
							new Audio604160_TrackInfoResultListener(this, audioItem);
						StreamInfoTask task = new StreamInfoTask(callbacks);
						trackInfoTask = task;
						task.execute(audioItem.uri);
						return;
					}
					showTrackInfo(audioItem,
									LoadResult.empty());
					return;
				}
				pendingInfoItem = audioItem;
				TrackInfoListener callbacks =
					new Audio604160_TrackInfoLoadedListener(this, audioItem);
				// Bundled assets are read through an AssetFileDescriptor; every other item is
				// looked up remotely by its URI.
				if (audioItem.isAsset()) {
					AssetInfoTask assetInfoTask = new AssetInfoTask(callbacks);
					trackInfoTask = assetInfoTask;
					try {
						String assetName = audioItem.uri;
						String assetsFolder = currentPlaylist != null ? currentPlaylist.folder : null;
						// Joins the playlist folder and the asset name. Folder "music" with name
						// "a.mp3" gives "music/a.mp3"; a null or empty folder gives "a.mp3".
						String fullName =
							(assetsFolder == null || "".equals(assetsFolder))
								? assetName : (assetsFolder + "/" + assetName);
						assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(fullName)});
						return;
					}
					catch (IOException e) {
						// If the asset cannot be opened, the lookup state is cleared and the
						// dialog is shown with an empty result. The removal is posted, so it runs
						// after this prepare call returns.
						e.printStackTrace();
						trackInfoTask = null;
						pendingInfoItem = null; 
						if (handler != null) {
							handler.post(new Runnable() {
									@Override
									public void run() {
										Audio604160.this.removeDialog(3);
										showTrackInfo(audioItem, LoadResult.empty());
									}
								});
						}
						return;
					}
				}
				RemoteInfoTask remoteInfoTask = new RemoteInfoTask(callbacks);
				trackInfoTask = remoteInfoTask;
				remoteInfoTask.execute(audioItem.uri);
				return;
			}
			else if (handler != null) {
				// With no item to look up, the progress dialog is removed through a posted
				// runnable.
				handler.post(new Runnable() {
						@Override
						public void run() {
							Audio604160.this.removeDialog(3);
						}
					});
			}
			break;
		}
		default: {
			break;
		}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Checks the shuffle submenu entry that matches the stored mode; any mode other than
		// SEQUENTIAL checks "on".
		MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
		if (menuItem != null) {
			SubMenu subMenu = menuItem.getSubMenu();
			if (subMenu != null) {
				int subMenuItemID = R.id.shuffle_mode_off;
				if (getShuffleMode() != ShuffleMode.SEQUENTIAL) {
					subMenuItemID = R.id.shuffle_mode_on;
				}
				MenuItem subMenuItem = subMenu.findItem(subMenuItemID);
				if (subMenuItem != null) {
					subMenuItem.setChecked(true);
				}
			}
		}
		// Checks the repeat submenu entry for the current mode, falling back to the "off" entry.
		menuItem = menu.findItem(R.id.repeat_mode);
		if (menuItem != null) {
			SubMenu subMenu = menuItem.getSubMenu();
			if (subMenu != null) {
				RepeatMode repeatMode = getRepeatMode();
				int menuId = R.id.repeat_mode_off;
				switch (repeatMode) {
				case OFF: {
					menuId = R.id.repeat_mode_off;
					break;
				}
				case ONE_TRACK: {
					menuId = R.id.repeat_mode_single;
					break;
				}
				case ALL_TRACKS: {
					menuId = R.id.repeat_mode_all;
					break;
				}
				}
				MenuItem subMenuItem = subMenu.findItem(menuId);
				if (subMenuItem != null) {
					subMenuItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, final String[] permissions, int[] grantResults) {
		/*
		 * if request is cancelled, permissions and grantResults are empty
		 */
		switch (requestCode) {
		case 1: {
			// The request codes are the pendingType values 1 to 3 from checkStoragePermission. A
			// grant goes straight on to setRingtone with the remembered row; an empty result means
			// the prompt was cancelled.
			if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
				setRingtone(pendingIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		}
		case 2: {
			if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
				setRingtone(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		}
		case 3: {
			if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
				setRingtone(pendingIndex,
							RingtoneManager.TYPE_ALARM);
			}
			break;
		}
		default: {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		}
		// The pending request is cleared after every result, whether granted or not.
		pendingType = -1;
		pendingIndex = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Only expandable lists refresh on restart: an EXPANDED status is expanded again, and a
		// SAVED status is reloaded with a one-day max age. Other statuses do nothing.
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus playlistStatus = Audio604160_PlaylistManager.getStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (playlistStatus == PlaylistStatus.SAVED) {
				loadPlaylist(24 * 60 * 60 * 1000); // refresh after one day
			}
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		// Binds the player with its START action. bindRequested blocks a second bind while the
		// first connection is still on its way.
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			Intent intent =
				new Intent("net.mivorio.dev528355.app520497.audio.action.START", null, this, AudioService.class);
			intent.putExtra("net.mivorio.dev528355.app520497.extra.PLAYER_TYPE", 0);
			bindService(intent, serviceConnection, BIND_AUTO_CREATE);
		}
		// The cache binding is marked at once; its connection callback starts the cache sync task.
		if (!cacheBound) {
			bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, BIND_AUTO_CREATE);
			cacheBound = true;
		}
		// Each receiver is registered once per start. onStop unregisters it and sets it to null,
		// so the next onStart registers a new one.
		if (audioServiceReceiver == null) {
			IntentFilter intentFilter =
				new IntentFilter("net.mivorio.dev528355.app520497.broadcast.STATE_CHANGED");
			intentFilter.addAction("net.mivorio.dev528355.app520497.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("net.mivorio.dev528355.app520497.broadcast.POSITION_CHANGED");
			intentFilter.addAction("net.mivorio.dev528355.app520497.broadcast.TRACK_CHANGED");
			intentFilter.addAction("net.mivorio.dev528355.app520497.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
			}
		}
		if (setRingtoneReceiver == null) {
			IntentFilter intentFilter =
				new IntentFilter("net.mivorio.dev528355.app520497.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("net.mivorio.dev528355.app520497.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
			}
		}
		if (playlistManagerReceiver == null) {
			IntentFilter intentFilter =
				new IntentFilter("net.mivorio.dev528355.app520497.Audio604160.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("net.mivorio.dev528355.app520497.Audio604160.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("net.mivorio.dev528355.app520497.Audio604160.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("net.mivorio.dev528355.app520497.Audio604160.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("net.mivorio.dev528355.app520497.Audio604160.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
			}
		}
		// With no bound service this shows the stopped state; onServiceConnected calls it again
		// once the service arrives.
		updateControls();
	}

	@Override
	protected void onRestoreInstanceState(Bundle state) {
		super.onRestoreInstanceState(state);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainedForConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle state) {
		super.onSaveInstanceState(state);
		// The info item is saved only while its lookup is pending; onCreate treats its presence as
		// an open info dialog.
		if (pendingInfoItem != null) {
			state.putParcelable("GettingTrackInfo", pendingInfoItem);
		}
		state.putString("LastBad7Html", lastBadHtml);
		state.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live view only while the dialog is showing; otherwise
		// the last value is saved.
		if (showingTrackInfo && trackInfoView != null) {
			View view = trackInfoView.findViewById(R.id.scrollview);
			if (view != null) {
				trackInfoScrollY = view.getScrollY();
				state.putInt("TrackInfoScrollY", trackInfoScrollY); 
			}
		}
		state.putString("TrackInfoTitle", trackInfoTitle);
		state.putString("TrackInfoAlbum", trackInfoAlbum);
		state.putString("TrackInfoArtist", trackInfoArtist);
		state.putString("TrackInfoYear", trackInfoYear);
		state.putString("TrackInfoShoutcast", trackInfoShoutcast);
		state.putString("TrackInfoDescription", trackInfoDescription);
		state.putBoolean("StartProgressWhenActionReady", refreshPendingStart);
		state.putBoolean("NeedRefreshAction", needRefreshAction);
		state.putBoolean("PlaylistIsExpandable", playlistExpandable);
		state.putString("StatusText", statusText);
	}

	@Override
	public void onStop() {
		super.onStop();
		// Expandable lists are saved on stop unless the manager is still busy loading, expanding
		// or saving.
		if (playlistExpandable && !Audio604160_PlaylistManager.isBusy(this)) {
			savePlaylist();
		}
		// Stops the cache sync walk; doInBackground checks isCancelled at every row.
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		if (cacheBound) {
			unbindService(cacheServiceConnection);
			cacheBound = false;
		}
		// Unbinds even if the connection never arrived. audioService itself stays set until
		// onDestroy.
		if (bindRequested || serviceBound) {
			unbindService(serviceConnection);
			serviceBound = false;
			bindRequested = false;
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
		// The cached views are dropped, so the next update looks them up again.
		trackTitleView = null;
		seekBar = null;
		stopRefreshSpin();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Saves the first fully visible row so restoreScroll can return to it.
		saveScroll();
		retainedForConfig = false;
	}

	@Override
	public void onDestroy() {
		// Cancels any info lookup and stops the blink timer before the activity is destroyed.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingInfoItem = null;
		audioService = null;
		if (blinkTimer != null) {
			blinkTimer.stop();
		}
		super.onDestroy();
	}

	private String getTypeName(int type) {
		// Maps a RingtoneManager type to its display label for toasts; any other value throws
		// IllegalArgumentException.
		int descriptor;
		switch (type) {
		case RingtoneManager.TYPE_RINGTONE:
			descriptor = R.string.ringtone;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			descriptor = R.string.notification_sound;
			break;
		case RingtoneManager.TYPE_ALARM:
			descriptor = R.string.alarm_sound;
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(descriptor);
	}

	private void setCurrentTime(String text) {
		// The label is looked up lazily; if the layout lacks it, the call does nothing.
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	private void setTotalTime(String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	private void setTrackTitle(String text) {
		// The text is stored even when the view is missing, so saved state and the no_track
		// comparisons stay correct.
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	private void applyColors(int titleColor) {
		// -1 means the toolbar theme's text color. If the theme attribute does not resolve (0),
		// primaryColor keeps its previous value.
		if (titleColor == -1) {
			int toolbarTheme =
				ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				titleColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
				primaryColor = titleColor;
			}
		}
		else {
			primaryColor = titleColor;
		}
		// The secondary color defaults to the primary and is derived from the toolbar theme when
		// that theme resolves.
		secondaryColor = primaryColor;
		int toolbarTheme =
			ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			secondaryColor = ThemeUtils.getSecondaryTextColor(
				ThemeUtils.getThemedContext(this, toolbarTheme), primaryColor);
		}
		// Play, pause, previous, next, the title and both time labels take the primary color; the
		// shuffle and repeat indicators take the secondary one.
		ImageView imageView = (ImageView)findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView)findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView)findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(primaryColor);
		}
		textView = (TextView)findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(primaryColor);
		}
		imageView = (ImageView)findViewById(R.id.prev);
		if (imageView != null) {
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView)findViewById(R.id.next);
		if (imageView != null) {
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView)findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView)findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		textView = (TextView)findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(primaryColor);
		}
	}

	private void updatePlayButtons(boolean isPlaying) {
		// Pause shows only when the service is playing and its list matches this one; in every
		// other case play shows.
		boolean playing = 
			isPlaying && isPlayingCurrent(); 

		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (playing) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (playing) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private void updateControls() {
		// The seek bar is looked up again on each call because onStop sets it to null.
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null) {
			// The controls are live only when the service holds this activity's list; otherwise
			// everything is reset to the stopped state.
			if (audioService != null && isPlayingCurrent()) {
				seekBar.setEnabled(true);
				// Until the track is prepared, only the progress is zeroed; duration and position
				// are not yet available.
				if (audioService.isPrepared()) {
					seekBar.setMax(audioService.getDuration());
					// The service's title replaces the current one only when no title view is
					// cached (as after playTrack), no text is stored, or the placeholder is
					// showing.
					if ((trackTitleView == null) ||
						(statusText == null) ||
						statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int position = audioService.getPosition();
					// A position of -1 is shown as progress 0 and "0:00".
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					}
					else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					int duration = audioService.getDuration();
					String totalTime = (duration != -1)
								? TimeFormatter.format(duration)
								: "0:00";
					setTotalTime(totalTime);
					// While playing, progressUpdater refreshes the bar and the time label every
					// 1000 ms.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else {
					seekBar.setProgress(0);
				}
				// A drag by the user seeks the service when it plays this list; the time label
				// follows the drag either way.
				seekBar.setOnSeekBarChangeListener(
					new SeekBar.OnSeekBarChangeListener() {

							@Override
							public void onProgressChanged(SeekBar seekBar, int progress, boolean changedByUser) {
								if (changedByUser && audioService != null) {
									if (isPlayingCurrent()) {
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
			}
			else {
				// The stopped state: bar disabled and zeroed, play button shown, times "0:00",
				// placeholder title, blink stopped and rows redrawn.
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayButtons(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				resetBlink();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	private void resetProgress() {
		// Zeroes the bar and the current time but leaves the total time as it is.
		if (seekBar == null) {
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	/** Forgets the finished track info lookup and the item it was for. */
	void clearTrackInfoTask() {
		trackInfoTask = null;
		pendingInfoItem = null;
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
	 * Clears the lookup state at once, then posts the UI work to the handler: the progress dialog
	 * is removed, the fields are filled, the scroll is reset and dialog 2 is shown.
	 */
	void showTrackInfo(final AudioItem audioItem, final LoadResult result) {
		trackInfoTask = null;
		pendingInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					Audio604160.this.removeDialog(3);
					fillTrackInfo(audioItem, result);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					Audio604160.this.showDialog(2);
					isNewUrl(audioItem.uri);
				}
			});
		}
	}

	private void fillTrackInfo(AudioItem audioItem, LoadResult result) {
		String shoutcastText;
		// A non-empty result adds the stream's song title and a block of listener statistics; an
		// empty or null result leaves only the item's title.
		if (result != null && result != LoadResult.empty()) {
			String lineSeparator = System.getProperty("line.separator");
			// The song title follows the item title after a blank line; "Radio" with song "Tune"
			// gives "Radio", an empty line, then "Tune".
			trackInfoTitle = result.getSongTitle().length() > 0
				? audioItem.title + lineSeparator + lineSeparator + result.getSongTitle()
				: audioItem.title;
			// Five lines built from string resources: online or offline status, current and unique
			// listeners, peak listeners, maximum listeners and bitrate.
			shoutcastText = new StringBuilder()
				.append(getString(result.online != 0
					? R.string.metadata_status_online
					: R.string.metadata_status_offline)).append(lineSeparator)
				.append(getString(R.string.metadata_current_listeners,
					Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners))).append(lineSeparator)
				.append(getString(R.string.metadata_peak_listeners,
					Integer.valueOf(result.peakListeners))).append(lineSeparator)
				.append(getString(R.string.metadata_max_listeners,
					Integer.valueOf(result.maxListeners))).append(lineSeparator)
				.append(getString(R.string.metadata_bitrate,
					Integer.valueOf(result.bitrate))).toString();
		}
		else {
			trackInfoTitle = audioItem.title;
			shoutcastText = "";
		}
		trackInfoShoutcast = shoutcastText;
		// Artist, album and year are always cleared here, so onPrepareDialog hides those sections.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = audioItem.description;
	}

	/**
	 * Hands a freshly loaded or expanded list to the service, keeping the service's position when
	 * it was playing an equivalent list.
	 */
	private void syncWithServicePlaylist(Playlist newPlaylist) {
		// Does nothing without a bound service or a new list. If the service has no list, the new
		// list is handed over as it is.
		if (audioService != null && newPlaylist != null) {
			Playlist serviceList = audioService.getPlaylist();
			if (serviceList != null) {
				Playlist.prepare();
				// If the service's list differs from the current one and does not match the new
				// one either, the method returns without handing anything over.
				if (!serviceList.isEqualTo(currentPlaylist)) {
					if (!serviceList.matches(newPlaylist)) {
						return;
					}
					// these two are different instances of the same list;
					// carry over the service list's current track
					int index = serviceList.getCurrentIndex();
					// The service's index is trusted only if it still points at the service's
					// current item. Otherwise that item is looked up in the new list by identity,
					// then by URI; for example, if the playing item sits at row 5 of the new list,
					// row 5 becomes current.
					if (index == -1 || !AudioItem.areSame(serviceList.getItem(index),
								audioService.getCurrentItem())) {
						AudioItem audioItem = audioService.getCurrentItem();
						if (audioItem != null) {
							index = newPlaylist.indexOf(audioItem);
							if (index == -1) {
								index = newPlaylist.indexOfUri(audioItem.uri);
							}
						}
						else {
							index = -1;
						}
					}
					// The index is applied only when the new list accepts it; an item that was not
					// found (-1) leaves the new list's index alone.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The new list takes over the service's playback state, which saveScroll later
				// records by name.
				newPlaylist.playerState = audioService.getState();
			}
			// From here on the service and the activity share the new list instance.
			audioService.setPlaylist(newPlaylist);
			audioService.retryCount = 0;
		}
	}

	/**
	 * The list travels through the manager's static pending slot, which must be filled before the
	 * SAVE service starts.
	 */
	private void savePlaylist() {
		Intent intent =
			new Intent("net.mivorio.dev528355.app520497.Audio604160.PlaylistManager.action.SAVE", null,
						this, Audio604160_PlaylistManager.class);
		intent.putExtra(
				"net.mivorio.dev528355.app520497.PlaylistManager.extra.FILENAME", "Audio604160_playlist.json");
		Audio604160_PlaylistManager.setPendingPlaylist(currentPlaylist);
		startService(intent);
	}

	/**
	 * The manager decides from the max age whether the saved file is recent enough to use.
	 */
	private void loadPlaylist(long maxAgeInMillis) {
		Intent intent =
			new Intent("net.mivorio.dev528355.app520497.Audio604160.PlaylistManager.action.LOAD", null,
						this, Audio604160_PlaylistManager.class);
		intent.putExtra(
				"net.mivorio.dev528355.app520497.PlaylistManager.extra.FILENAME", "Audio604160_playlist.json");
		intent.putExtra(
				"net.mivorio.dev528355.app520497.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMillis);
		startService(intent);
	}

	/**
	 * Runs once after each cache service connection and walks every row off the UI thread,
	 * correcting cache records against files on disk and the player's current item. It returns
	 * whether anything changed, so the rows are redrawn only when needed.
	 */
	final class BackgroundCacheSyncTask extends AsyncTask<Void, Void, Boolean> {
		/**
		 * Must be set before execute; cacheServiceConnection sets it right after creating the
		 * task.
		 */
		Audio604160 activity;

		@Override
		protected final Boolean doInBackground(Void ... params) {
			Playlist playlist = activity.currentPlaylist;
			AudioService player = activity.audioService;
			boolean didChange = false;

			if (playlist != null && activity.audioCacheService != null) {
				boolean userWantsCaching = CacheSettings.isEnabled();
				boolean userWantsDownloading = CacheSettings.isAutoDownloadEnabled();
				// With a bound player the walk also queues auto downloads and marks playing state;
				// without one it only reconciles the downloaded flags.
				if (player != null) {
					boolean activityIsPlayingCurrent =
						playlist.matches(player.getPlaylist());
					// When the service plays a different list, the empty item is used so that no
					// row counts as playing.
					AudioItem playingItem = activityIsPlayingCurrent
						? player.getCurrentItem()
						: AudioItem.empty();
					// The cancel check at every row lets onStop end a long walk early.
					for (int index = 0,
								count = playlist.size();
								index < count && !isCancelled(); ++index) {
						AudioItem audioItem =
							playlist.getItem(index);
						if (audioItem != null) {
							String streamUrl = audioItem.uri;
							boolean currentIsTheItem =
								audioItem.matches(playingItem);
							if (activity.audioCacheService.contains(streamUrl)) {
								CacheItem cacheItem =
									activity.audioCacheService.getItem(streamUrl);
								// A record flagged as downloaded loses the flag when caching is
								// off, its file name is missing or empty, or the file is gone from
								// disk.
								if (cacheItem.downloaded) {
									if (!userWantsCaching || activity.audioCacheService == null ||
										cacheItem.fileName == null ||
										cacheItem.fileName.length() == 0 ||
										!(new File(
											activity.audioCacheService.getFilePath(cacheItem.fileName))).exists()) {
										activity.audioCacheService.setCached(streamUrl, false);
										didChange = true;
									}
								}
								else if (cacheItem.state == CacheState.DOWNLOADED) {
									// A DOWNLOADED state without the flag gets the flag when the
									// file exists, and falls back to NONE otherwise.
									if (userWantsCaching && activity.audioCacheService != null &&
										cacheItem.fileName != null &&
										cacheItem.fileName.length() > 0 &&
										(new File(
											activity.audioCacheService.getFilePath(cacheItem.fileName))).exists()) {
										activity.audioCacheService.setCached(streamUrl, true);
									}
									else {
										activity.audioCacheService.setState(streamUrl, CacheState.NONE);
									}
									didChange = true;
								}
								CacheState cacheState = cacheItem.state;
								// Queued rows are downloaded when auto download is on, except rows
								// that cannot be cached and live streams.
								if (userWantsDownloading && cacheState == CacheState.QUEUED) {
									if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
										activity.audioCacheService.download(audioItem.uri);
									}
								}
								else if (cacheState == CacheState.PLAYING || cacheState == CacheState.STREAMING) {
									// A row marked PLAYING or STREAMING that the service is not
									// playing right now is set to STOPPED.
									if (!activityIsPlayingCurrent || !currentIsTheItem) {
										// item is marked playing but the service is not playing it
										activity.audioCacheService.setState(streamUrl, CacheState.STOPPED);
										didChange = true;
									}
								}
							}
							// The service's current row is marked STREAMING or PLAYING while audio
							// runs, or PAUSED when paused; in any other player state it is left
							// unchanged.
							if (activityIsPlayingCurrent && currentIsTheItem) {
								// the service is playing this item, mark it as such
								if (player.isPlaying()) {
									if (player.isStreaming()) {
										activity.audioCacheService.setState(streamUrl, CacheState.STREAMING);
									}
									else {
										activity.audioCacheService.setState(streamUrl, CacheState.PLAYING);
									}
									didChange = true;
								}
								else if (player.isPaused()) {
									activity.audioCacheService.setState(streamUrl, CacheState.PAUSED);
									didChange = true;
								}
							}
						}
					}
				}
				else {
					// The same download-flag reconciliation, used when no player is bound.
					for (int index = 0,
								count = playlist.size();
								index < count && !isCancelled(); ++index) {
						AudioItem audioItem =
							playlist.getItem(index);
						if (audioItem != null) {
							String streamUrl = audioItem.uri;
							if (activity.audioCacheService.contains(streamUrl)) {
								CacheItem cacheItem =
									activity.audioCacheService.getItem(streamUrl);
								if (cacheItem.downloaded) {
									if (!userWantsCaching || activity.audioCacheService == null ||
										cacheItem.fileName == null ||
										cacheItem.fileName.length() == 0 ||
										!(new File(
											activity.audioCacheService.getFilePath(cacheItem.fileName))).exists()) {
										activity.audioCacheService.setCached(streamUrl, false);
										didChange = true;
									}
								}
								else if (cacheItem.state == CacheState.DOWNLOADED) {
									if (userWantsCaching && activity.audioCacheService != null &&
										cacheItem.fileName != null &&
										cacheItem.fileName.length() > 0 &&
										(new File(
											activity.audioCacheService.getFilePath(cacheItem.fileName))).exists()) {
										activity.audioCacheService.setCached(streamUrl, true);
									}
									else {
										activity.audioCacheService.setState(streamUrl, CacheState.NONE);
									}
									didChange = true;
								}
							}
						}
					}
				}
			}
			else if (activity.currentPlaylist != null) {
				AudioCacheService service = activity.audioCacheService;
			}
			// True tells onPostExecute to redraw the rows.
			return didChange;
		}

		@Override
		protected final void onPostExecute(Boolean result) {
			// Redraws only if the walk was not cancelled and changed something.
			if (!isCancelled() && result.booleanValue()) {
				if (activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}

		@Override
		protected final void onCancelled() {
		}
	}

	/**
	 * Builds "title (album, year, artist) uri" from the parts that are present, wrapped in the
	 * listening_to string. The local variable genre holds the item's year.
	 */
	private String describeTrack(AudioItem audioItem) {
		String description = "";
		if (audioItem != null) {
			String title = audioItem.title;
			if (title != null && title.length() > 0) {
				String album = audioItem.album;
				String genre = audioItem.year;
				String artist = audioItem.artist;
				boolean haveAlbum = album != null && album.length() > 0;
				boolean haveGenre = genre != null && genre.length() > 0;
				boolean haveArtist = artist != null && artist.length() > 0;
				description = title;
				// The parenthesis appears only if at least one part exists. Title "Song", album
				// "LP", no year and artist "Band" gives "Song (LP, Band)".
				if (haveAlbum || haveGenre || haveArtist) {
					description += " (";
					if (haveAlbum) {
						description += album;
						if (haveGenre) {
							description += ", " + genre;
						}
						if (haveArtist) {
							description += ", " + artist;
						}
					}
					else if (haveGenre) {
						description += genre;
						if (haveArtist) {
							description += ", " + artist;
						}
					}
					else if (haveArtist) {
						description += artist;
					}
					description += ")";
				}
				// The URI is appended after a space when the item has a URL.
				if (audioItem.hasUrl()) {
					if (description.length() > 0) {
						description += " ";
					}
					description += audioItem.uri;
				}
			}
			else {
				// Without a title, the URI alone is used; with no URI either, the description
				// stays empty.
				String url = audioItem.uri;
				if (url != null && url.length() > 0) {
					description = audioItem.uri;
				}
			}
		}
		return getString(R.string.listening_to, description);
	}

	/**
	 * Asks the manager to rebuild the list from the four track resource arrays and save the
	 * result, and shows the spinner while it works.
	 */
	private void expandPlaylist() {
		Intent intent =
			new Intent("net.mivorio.dev528355.app520497.Audio604160.PlaylistManager.action.EXPAND",
						null, getApplicationContext(),
						Audio604160_PlaylistManager.class);
		// A template with the same id as in onCreate and the stored modes is handed over through
		// the pending slot before the service starts.
		PlaylistExpander expander = new PlaylistExpander(this);
		expander.id = "Audio604160/playlist_69";
		expander.expandMode = ExpandMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.name = getClass().getName();
		Audio604160_PlaylistManager.setPendingPlaylist(expander.build());
		intent.putExtra(
				"net.mivorio.dev528355.app520497.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio604160_track_files);
		intent.putExtra(
				"net.mivorio.dev528355.app520497.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio604160_track_titles);
		intent.putExtra(
				"net.mivorio.dev528355.app520497.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio604160_track_descriptions);
		intent.putExtra(
				"net.mivorio.dev528355.app520497.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio604160_track_types);
		intent.putExtra(
				"net.mivorio.dev528355.app520497.PlaylistManager.extra.FILENAME", "Audio604160_playlist.json");
		// The manager saves after expanding, so the EXPANDED broadcast handler does not save
		// again.
		intent.putExtra(
				"net.mivorio.dev528355.app520497.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshSpin();
	}

	/**
	 * The spinner is the refresh item's action view. Before the menu exists the request is only
	 * remembered in refreshPendingStart.
	 */
	private void startRefreshSpin() {
		if (refreshMenuItem == null) {
			refreshPendingStart = true;
		}
		else {
			MenuItemCompat.expandActionView(refreshMenuItem);
			refreshPendingStart = false;
		}
	}

	/**
	 * The pending flag is cleared as well, so a menu built later does not start a spin.
	 */
	private void stopRefreshSpin() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		refreshPendingStart = false;
	}

	/**
	 * The first call creates the adapter, with this activity as all three listeners; later calls
	 * only swap its list.
	 */
	private void refreshList() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(
				new PlaylistAdapter(this, this, this,
									currentPlaylist,
									R.layout.audio_list_row_audio604160));
		}
		else {
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(currentPlaylist);
			}
		}
		// Returns to the saved row after the list has been set.
		restoreScroll();
		if (currentPlaylist != null && audioService != null) {
			// The launch track plays only when the service is stopped, or paused on a different
			// list; autoPlayTrack is consumed either way. For example, with autoPlayTrack 2 and
			// the service paused on this same list, nothing plays and the value returns to -1.
			if (autoPlayTrack >= 0) {
				boolean playlistsCompatible =
					currentPlaylist.matches(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !playlistsCompatible)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
				loadTrackPending = false;
			}
			else if (loadTrackPending) {
				// A pending first-track load follows the same stopped-or-paused-elsewhere rule,
				// starting at row 0.
				loadTrackPending = false;
				boolean playlistsCompatible =
					currentPlaylist.matches(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !playlistsCompatible)) {
					playTrack(0);
				}
			}
		}
	}

	private void restoreScroll() {
		SharedPreferences statePrefs = getPreferences(MODE_PRIVATE);
		if (statePrefs != null) {
			// Reads the row saved by saveScroll from this activity's own preferences, defaulting
			// to row 0.
			final int listIndex = statePrefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	private void saveScroll() {
		if (layoutManager != null) {
			int listIndex =
				layoutManager.findFirstCompletelyVisibleItemPosition();
			// -1 means no row is fully visible, and is stored as row 0.
			if (listIndex == -1) {
				listIndex = 0;
			}
			SharedPreferences statePrefs = getPreferences(MODE_PRIVATE);
			if (statePrefs != null) {
				SharedPreferences.Editor editor = statePrefs.edit(); 
				if (editor != null) {
					editor.putInt("listIndex", listIndex);
					if (currentPlaylist != null) {
						// The player state name and current track are stored next to the scroll
						// row.
						editor.putString("playerState",
							currentPlaylist.playerState.name());
						editor.putInt("currentTrack", currentPlaylist.getCurrentIndex());
					}
					// commit writes synchronously, so the value is stored before the activity goes
					// on pausing.
					editor.commit();
				}
			}
		}
	}

	/**
	 * Reports whether the bound service holds a list that matches this one, not whether audio is
	 * actually playing.
	 */
	private boolean isPlayingCurrent() {
		boolean playingCurrent = false;

		if (audioService != null &&
			currentPlaylist != null &&
			currentPlaylist.matches(audioService.getPlaylist())) {
			playingCurrent = true;
		}
		return playingCurrent;
	}

	/**
	 * Acts only once the time label has been looked up; the label is made visible again so the
	 * blink does not leave it hidden.
	 */
	private void resetBlink() {
		if (blinkTimer != null && currentTimeView != null) {
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Before API 23 (M) writing system settings needs no runtime grant, so this returns true.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);    
		}
		return true;
	}

	/**
	 * Stores the request, then asks for confirmation. OK opens the system WRITE_SETTINGS screen
	 * for this package with request code 50; cancel or the negative button drops the request.
	 */
	private void checkWriteSettings(final int type, int position) {
		pendingType = type;
		pendingIndex = position;
		DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_NEGATIVE: {
					pendingType = -1;
					pendingIndex = -1;
					break;
				}
				case DialogInterface.BUTTON_POSITIVE: {
					Intent intent =
						new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					intent.setData(Uri.parse("package:net.mivorio.dev528355.app520497"));
					startActivityForResult(intent, 50);
					break;
				}
				default : {
					pendingType = -1;
					pendingIndex = -1;
					break;
				}
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingType = -1;
				pendingIndex = -1;
			}
		};
		showConfirm(getString(R.string.write_settings_permission_request), clickListener, cancelListener);
	}

	/**
	 * The same click listener serves both buttons and tells them apart by the which argument.
	 */
	private void showConfirm(final String msg,
								DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
		AlertDialog.Builder builder =
			new AlertDialog.Builder(this)
				.setMessage(msg)
				.setPositiveButton(android.R.string.ok, clickListener)
				.setNegativeButton(android.R.string.cancel, clickListener)
				.setOnCancelListener(cancelListener);
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	private boolean hasTelephony() {
		TelephonyManager tm =
			(TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE counts as
		// none.
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * True only when the external storage state is MEDIA_MOUNTED.
	 */
	private static boolean isStorageMounted() {
		String storageState = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(storageState)) {
			return true;
		}
		return false;
	}

	/**
	 * The second step for ringtone-style requests. The request type doubles as the permission
	 * request code, so onRequestPermissionsResult can map it back.
	 */
	private void checkStoragePermission(final int type, int position) {
		pendingType = type;
		pendingIndex = position;
		int status = ContextCompat.checkSelfPermission(this, 
								Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (status != PackageManager.PERMISSION_GRANTED) {
			// If Android suggests a rationale, a confirmation explains the request first, and OK
			// then asks for the permission.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, 
										Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				DialogInterface.OnClickListener clickListener =
					new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_NEGATIVE: {
							pendingType = -1;
							pendingIndex = -1;
							break;
						}
						case DialogInterface.BUTTON_POSITIVE: {
							ActivityCompat.requestPermissions(Audio604160.this,
									new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
									pendingType);
							break;
						}
						default : {
							pendingType = -1;
							pendingIndex = -1;
							break;
						}
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener =
					new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingType = -1;
						pendingIndex = -1;
					}
				};
				showConfirm(getString(R.string.file_save_permission_request), clickListener, cancelListener);
				return;
			}
			else {
				// While a permission request is outstanding the pending values stay set;
				// onRequestPermissionsResult clears them.
				ActivityCompat.requestPermissions(this, 
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 
						pendingType);
			}
		}
		else {
			// The permission is already granted, so the sound is set right away and the request is
			// cleared.
			switch (pendingType) {
			case 1:
				setRingtone(pendingIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setRingtone(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setRingtone(pendingIndex, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
			}
			pendingType = -1;
			pendingIndex = -1;
		}
	}

	/**
	 * A null URL never counts as new.
	 */
	private boolean isNewUrl(String url) {
		return url != null && !url.equals(lastBadHtml);
	}

	/**
	 * The list's current index is moved first, so the service starts at the chosen row. Nothing
	 * else happens if the adapter yields no item or the service is not bound.
	 */
	private void playTrack(int position) {
		if (currentPlaylist != null) {
			currentPlaylist.setCurrentIndex(position);
		}
		AudioItem audioItem = null;
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		if (adapter != null) {
			audioItem = (AudioItem)adapter.getItem(position);
		}
		if (audioItem != null) {
			if (audioService != null) {
				audioService.setPlaylist(currentPlaylist);
				audioService.retryCount = 0;
				audioService.setAutoStart(false);
				Intent intent =
					new Intent(audioService.getPlayAction(), null, this,
								audioService.getClass());
				intent.putExtra("net.mivorio.dev528355.app520497.extra.TRACK_INDEX", position);
				startService(intent);

				// Setting the cached title view to null makes updateControls look it up again and
				// take the service's title.
				trackTitleView = null;

				// If the connection has not arrived yet, the same play intent is used to bind;
				// onServiceConnected then refreshes the controls.
				if (!serviceBound) {
					// service has not actually been bound yet
					bindRequested = true;
					bindService(intent, serviceConnection, BIND_AUTO_CREATE);
				}
				else {
					updateControls();
				}
			}
		}
	}

	/**
	 * Returns "audio_event".
	 */
	private static String trackEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * The stored preference wins, and it defaults to SEQUENTIAL when absent. The list, the service
	 * and then SEQUENTIAL are consulted only if no preferences object is returned.
	 */
	private ShuffleMode getShuffleMode() {
		ShuffleMode shuffleMode = readShuffleMode();
		if (shuffleMode == null) {
			if (currentPlaylist != null) {
				shuffleMode = currentPlaylist.shuffleMode;
			}
			else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			}
			else {
				shuffleMode = ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	private RepeatMode getRepeatMode() {
		RepeatMode repeatMode = readRepeatMode();
		if (repeatMode == null) {
			if (currentPlaylist != null) {
				repeatMode = currentPlaylist.repeatMode;
			}
			else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			}
			else {
				repeatMode = RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	/**
	 * Reads the REPEAT_MODE name, defaulting to OFF. Enum valueOf throws IllegalArgumentException
	 * for a stored name that is not a constant.
	 */
	private RepeatMode readRepeatMode() {
		RepeatMode repeatMode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String repeat =
				prefs.getString("REPEAT_MODE", RepeatMode.OFF.name());
			repeatMode = RepeatMode.valueOf(repeat);
		}
		return repeatMode;
	}

	/**
	 * Reads the PLAYLIST_MODE name, defaulting to SEQUENTIAL.
	 */
	private ShuffleMode readShuffleMode() {
		ShuffleMode shuffleMode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String shuffle =
				prefs.getString("PLAYLIST_MODE",
								ShuffleMode.SEQUENTIAL.name());
			shuffleMode = ShuffleMode.valueOf(shuffle);
		}
		return shuffleMode;
	}

	/**
	 * OFF and any unlisted mode show the plain icon in the dimmer secondary color; ONE_TRACK shows
	 * the repeat-one icon and ALL_TRACKS the plain icon, both in the primary color.
	 */
	private void updateRepeatIcon(RepeatMode repeatMode) {
		ImageView imageView = (ImageView)findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			switch (repeatMode) {
			case OFF: {
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
				break;
			}
			case ONE_TRACK: {
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
				break;
			}
			case ALL_TRACKS: {
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
				imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
				break;
			}
			default : {
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
				break;
			}
			}
		}
	}

	/**
	 * Applies the mode to the service, the current list, the icon and preferences in turn, then
	 * shows the toast if one was given.
	 */
	private void setRepeatMode(RepeatMode newMode, String toastMessage) {
		if (audioService != null) {
			audioService.setRepeatMode(newMode);
		}
		if (currentPlaylist != null) {
			currentPlaylist.repeatMode = newMode;
		}
		updateRepeatIcon(newMode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String name = newMode.name();
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", name);
				editor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * One Toast is reused, so each new message replaces the text of the previous one.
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
	 * SHUFFLE only recolors the indicator and keeps its current drawable.
	 */
	private void updateShuffleIcon(ShuffleMode shuffleMode) {
		ImageButton imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (imageButton != null) {
			switch (shuffleMode) {
			case SEQUENTIAL: {
				imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				imageButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
				break;
			}
			case SHUFFLE: {
				imageButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
				break;
			}
			default : {
				imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				imageButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
				break;
			}
			}
		}
	}

	/**
	 * Shuffling the local list reorders it immediately; switching back to SEQUENTIAL only changes
	 * the mode field.
	 */
	private void setShuffleMode(ShuffleMode newMode, String toastMessage) {
		if (currentPlaylist != null) {
			currentPlaylist.shuffleMode = newMode;
			if (newMode == ShuffleMode.SHUFFLE) {
				currentPlaylist.shuffle();
			}
		}
		Playlist svcPlaylist = null;
		if (audioService != null) {
			svcPlaylist = audioService.getPlaylist();
		}
		if (svcPlaylist != null) {
			svcPlaylist.shuffleMode = newMode;
			if (newMode == ShuffleMode.SHUFFLE) {
				// The service's list is shuffled only when hasSameOrder says its order differs
				// from the local list, or when there is no local list.
				boolean updateList = (currentPlaylist != null) ?
										!svcPlaylist.hasSameOrder(currentPlaylist) : true;
				if (updateList) {
					svcPlaylist.shuffle();
				}
			}
		}
		updateShuffleIcon(newMode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String name = newMode.name();
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", name);
				editor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * A named preferences file that holds the REPEAT_MODE and PLAYLIST_MODE choices.
	 */
	private SharedPreferences getPrefs() {
		return
			getSharedPreferences(
				"net.mivorio.dev528355.app520497.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * Checks run in order: external storage mounted, list present, row valid, not a live stream,
	 * and telephony present for ringtones. Each failure shows its own toast.
	 */
	private void setRingtone(int position, int type) {
		if (isStorageMounted()) {
			if (currentPlaylist != null) {
				AudioItem audioItem = null;
				if (currentPlaylist.isValidIndex(position)) {
					audioItem = currentPlaylist.getItem(position);
				}
				if (audioItem != null) {
					if (audioItem.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeName(type)), Toast.LENGTH_LONG).show();
					}
					else if (!hasTelephony() && (type == RingtoneManager.TYPE_RINGTONE)) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
					else {
						// SetRingtoneService gets the item, the playlist folder and the
						// RingtoneManager type.
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("net.mivorio.dev528355.app520497.SetRingtoneService.AUDIO_ITEM", audioItem);
						intent.putExtra("net.mivorio.dev528355.app520497.SetRingtoneService.AUDIO_FOLDER", currentPlaylist.folder);
						intent.putExtra("net.mivorio.dev528355.app520497.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
					}
				}
				else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Handles the manager's results: loaded and expanded lists replace the current one, a missing
	 * saved list triggers an expansion, and an expansion error stops the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("net.mivorio.dev528355.app520497.Audio604160.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the list is replaced, so it compares the service with the old
				// list. A bound service with no list counts as a match, and an unbound service
				// never does.
				boolean playlistsMatch =
					(audioService == null) ? false :
											(audioService.getPlaylist() == null) ? true :
															audioService.getPlaylist().matches(currentPlaylist);
				boolean restartPlayback = playlistsMatch;
				RepeatMode repeatMode = getRepeatMode();
				ShuffleMode shuffleMode = getShuffleMode();
				// The stored repeat and shuffle modes are applied to the manager's list before it
				// is synced and shown.
				Playlist newPlaylist = Audio604160_PlaylistManager.getPlaylist();
				if (newPlaylist != null) {
					currentPlaylist = newPlaylist;
					currentPlaylist.repeatMode = repeatMode;
					currentPlaylist.shuffleMode = shuffleMode;
					syncWithServicePlaylist(currentPlaylist);
					refreshList();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					// A loaded list is saved again; the expanded branch below skips this because
					// the expansion already saves.
					savePlaylist();
					// A true value here implies a bound service, since the match above is false
					// without one.
					if (restartPlayback) {
						audioService.setPlaylist(currentPlaylist);
						audioService.retryCount = 0;
					}
					updateControls();
					if (audioService != null) {
						// Service is bound
						if (isPlayingCurrent() && audioService.getState() == PlaybackState.Paused) {
							// service is paused so restart the blink timer
							if (blinkTimer != null) {
								blinkTimer.start();
							}
						}
					}
				}
			}
			else if ("net.mivorio.dev528355.app520497.Audio604160.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No usable saved list exists, so it is rebuilt from the resources.
				expandPlaylist();
			}
			else if ("net.mivorio.dev528355.app520497.Audio604160.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean playlistsMatch =
					(audioService == null) ? false :
						(audioService.getPlaylist() == null) ? true :
									audioService.getPlaylist().matches(currentPlaylist);
				boolean restartPlayback = playlistsMatch;
				RepeatMode repeatMode = getRepeatMode();
				ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Audio604160_PlaylistManager.getPlaylist();
				if (newPlaylist != null) {
					currentPlaylist = newPlaylist;
					currentPlaylist.repeatMode = repeatMode;
					currentPlaylist.shuffleMode = shuffleMode;
					syncWithServicePlaylist(currentPlaylist);
					refreshList();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					if (restartPlayback) {
						audioService.setPlaylist(currentPlaylist);
						audioService.retryCount = 0;
					}
				}
				// The spinner stops after an expansion, even if the manager returned no list.
				stopRefreshSpin();
			}
			else if ("net.mivorio.dev528355.app520497.Audio604160.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			}
			else if ("net.mivorio.dev528355.app520497.Audio604160.PlaylistManager.broadcast.ERROR".equals(action)) {
				// Only an ERROR_EXPANDING status needs handling here: it stops the spinner.
				String statusAsString =
					intent.getStringExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.STATUS");
				if (statusAsString != null) {
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusAsString);
					switch (playlistStatus) {
					case ERROR_EXPANDING: {
						stopRefreshSpin();
						break;
					}
					default:
						break;
					}
				}
			}
		}
		
	}

	/**
	 * Mirrors player broadcasts in the controls, but only while the service is playing this
	 * activity's list.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isPlayingCurrent()) {
				return;
			}
			if ("net.mivorio.dev528355.app520497.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("net.mivorio.dev528355.app520497.extra.STATE");
				intent.getIntExtra("net.mivorio.dev528355.app520497.extra.PLAYER_TYPE", 0);
				PlaybackState state = PlaybackState.valueOf(stateName);
				switch (state) {
				// Stopped clears the progress and the blink; the title is blanked unless the
				// placeholder is already showing.
				case Stopped: {
					resetProgress();
					updatePlayButtons(false);
					resetBlink();
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}
					break;
				}
				// Preparing shows the new title, the pause button and a zeroed bar.
				case Preparing: {
					if (audioService != null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					updatePlayButtons(true);
					resetBlink();
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTime("0:00");
					break;
				}
				case Playing: {
					updateControls();
					updatePlayButtons(true);
					resetBlink();
					break;
				}
				// Paused brings back the play button and starts blinking the current time.
				case Paused: {
					updatePlayButtons(false);
					if (blinkTimer != null) {
						blinkTimer.start();
					}
					break;
				}
				default: {
					break;
				}
				}
				// The rows are redrawn after every state change, so the row indicators follow the
				// player.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("net.mivorio.dev528355.app520497.broadcast.POSITION_CHANGED".equals(action)) {
				// Positions are pushed only while a seek bar is cached, that is, between
				// updateControls and onStop.
				if (seekBar != null) {
					int currentPosition =
						intent.getIntExtra("net.mivorio.dev528355.app520497.extra.SEEK_POSITION", 0);
					seekBar.setProgress(currentPosition);
					setCurrentTime(TimeFormatter.format(currentPosition));
				}
			}
			else if ("net.mivorio.dev528355.app520497.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String newTitle =
					intent.getStringExtra("net.mivorio.dev528355.app520497.extra.NOW_PLAYING_TEXT");
				// An empty title shows the placeholder. A new title that arrives while the player
				// is stopped and a title is showing is blanked instead.
				if (newTitle == null || newTitle.length() == 0) {
					newTitle = getString(R.string.no_track);
				}
				else if (audioService != null &&
						audioService.getState() == PlaybackState.Stopped &&
						statusText != null &&
						!statusText.equals(getString(R.string.no_track))) {
					newTitle = "";
				}
				setTrackTitle(newTitle);
			}
			else if ("net.mivorio.dev528355.app520497.broadcast.TRACK_CHANGED".equals(action)) {
			}
			else if ("net.mivorio.dev528355.app520497.broadcast.ERROR".equals(action)) {
				// A player error message replaces the title.
				String message =
					intent.getStringExtra("net.mivorio.dev528355.app520497.extra.ERROR_MESSAGE");
				if (message != null) {
					setTrackTitle(message);
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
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
	 * Wires the bound player into the activity and reconciles the two copies of the playlist.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// The player instance comes from the binder's service field.
			audioService =
				(AudioService)((ServiceBinder)binder).service.get();
			serviceBound = true;
			updateControls();
			if (audioService != null) {
				// Service is bound
				if (isPlayingCurrent() && audioService.getState() == PlaybackState.Paused) {
					// service is paused so restart the blink timer
					if (blinkTimer != null) {
						blinkTimer.start();
					}
				}
			}
			// A non-empty, matching service list replaces the local one, so both share a single
			// instance and the adapter shows it. A different service list is left alone, and an
			// empty or missing one receives the local list.
			if (currentPlaylist != null && audioService != null) {
				Playlist svcPlaylist = audioService.getPlaylist();
				if (svcPlaylist != null && svcPlaylist.size() != 0) {
					// service has a copy of the list
					if (currentPlaylist.matches(svcPlaylist)) {
						// the two are equivalent
						currentPlaylist = svcPlaylist;
						audioService.retryCount = 0;
						audioService.setAutoStart(false);
						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(svcPlaylist);
						}
					}
				}
				else {
					audioService.setPlaylist(currentPlaylist);
					audioService.retryCount = 0;
					audioService.setAutoStart(false);
				}
				// As in refreshList, the launch track starts only when the service is stopped,
				// or paused on a different playlist.
				if (autoPlayTrack >= 0) {
					boolean playlistsCompatible =
						currentPlaylist.matches(audioService.getPlaylist());
					if (audioService.isStopped() || (audioService.isPaused() && !playlistsCompatible)) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					loadTrackPending = false;
				}
				else if (loadTrackPending) {
					// A pending first-track load plays row 0 without the stopped-or-paused check
					// used for the launch track.
					playTrack(0);
					loadTrackPending = false;
				}
			}
			// The indicators are refreshed now that the service can supply modes.
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; audioService stays set until onDestroy.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			audioCacheService =
				(AudioCacheService)((ServiceBinder)service).service.get();
			cacheBound = true;
			// The shared cache file becomes current and the old per-activity cache file is merged
			// into it, before the sync task walks the list.
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.mergeAndDelete("Audio604160_cache.dat");
			cacheSyncTask = new BackgroundCacheSyncTask();
			cacheSyncTask.activity = Audio604160.this;
			cacheSyncTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Marks the cache binding as gone and clears pendingTask.
			cacheBound = false;
			pendingTask = null;
		}
	};

	// blinks the current time while playback is paused
	private BlinkTimer blinkTimer =
		new BlinkTimer(new Runnable() {
			@Override
			public void run() {
				// Each tick flips the current time label between visible and invisible.
				if (currentTimeView != null) {
					currentTimeView.setVisibility((blinkVisible
													? View.VISIBLE
													: View.INVISIBLE));
					blinkVisible = !blinkVisible;
				}
			}
		});

	private Runnable progressUpdater = new Runnable() {
		
		@Override
		public void run() {
			// Stops rescheduling once the service is gone or onStop has cleared the seek bar.
			if (audioService == null || seekBar == null) {
				return;
			}
			int position = audioService.getPosition();
			if (position != -1) {
				seekBar.setProgress(position);
				setCurrentTime(TimeFormatter.format(position));
			}
			else {
				seekBar.setProgress(position);
				setCurrentTime("0:00");
			}
			// Reschedules itself every 1000 ms only while audio is playing, so pausing ends the
			// loop.
			if (audioService.isPlaying()) {
				seekBar.postDelayed(progressUpdater, 1000);
			}
		}
	};
}
