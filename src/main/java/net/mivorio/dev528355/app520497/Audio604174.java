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
 * The activity is passed as the first three arguments of every PlaylistAdapter created in
 * refreshList; rows report taps through onItemClick and build their context menus through
 * onCreateItemContextMenu.
 */
public class Audio604174 extends MivorioActivity implements View.OnClickListener,
		PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {

	/**
	 * Ids for the managed dialogs: showDialog(DIALOG_TRACK_INFO_PROGRESS) starts a lookup in
	 * onPrepareDialog, and showTrackInfo later removes it and shows DIALOG_TRACK_INFO, which
	 * onPrepareDialog fills from the trackInfo fields.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_TRACK_INFO_PROGRESS = 3;

	private static boolean sDefaultFlag = true;
	/**
	 * Static, so one ad policy object is shared by every instance; shouldShowAds asks it with the
	 * key "none".
	 */
	private static MivorioActivity.AdPolicy adHelper = new MivorioActivity.AdPolicy();

	/**
	 * Background colour last applied by applyColors; only written when that call passes something
	 * other than -1.
	 */
	private int accentColor;
	private String statusText;
	/**
	 * Assigned from the binder in onServiceConnected and cleared in onDestroy; binding is
	 * asynchronous, so each use checks it for null first.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * Set true in onStart right after bindService, before any connection arrives, so onStop
	 * unbinds even when onServiceConnected never ran.
	 */
	private boolean cacheBound;
	/**
	 * Null until the cache connection arrives; while null, download, queue and delete requests in
	 * onContextItemSelected fall back to startService intents.
	 */
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Created and started by the cache connection, cancelled and dropped in onStop.
	 */
	private Audio604174.CacheSyncTask cacheTask;
	/**
	 * Root view inflated for DIALOG_TRACK_INFO in onCreateDialog; onPrepareDialog fills its
	 * children and onSaveInstanceState reads its scroll view.
	 */
	private View trackInfoView;
	/**
	 * Vertical scroll of the info dialog, saved in onSaveInstanceState while the dialog shows and
	 * reapplied by a posted scrollTo in onPrepareDialog; showTrackInfo sets it to 0 for each new
	 * item.
	 */
	int trackInfoScrollY;
	/**
	 * Text sections of the info dialog. showTrackInfo writes them (artist, album and year always
	 * as empty), onCreate restores them from the saved bundle, and onPrepareDialog hides the
	 * heading, divider and text of each section whose value is null or empty.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info lookup is running or about to run; the track info menu entry sets it before
	 * showDialog, onPrepareDialog reads it, and it is saved as "GettingTrackInfo" so a recreated
	 * activity runs the lookup again.
	 */
	AudioItem pendingTrackInfoItem;
	/**
	 * Running stream, asset or remote info task; cancelled when the progress dialog is cancelled
	 * or the activity is destroyed.
	 */
	TrackInfoTask trackInfoTaskRunner;
	/**
	 * Compared with a live stream's uri by isNewHtml to decide whether a stream lookup runs; saved
	 * and restored under "LastBad7Html".
	 */
	volatile String lastHtml;
	/**
	 * True when the resource arrays describe a playlist the manager must load or expand; gates the
	 * save in onStop and the reload in onRestart, and survives recreation in the saved bundle.
	 */
	private boolean playlistExpandable;
	/**
	 * Request to start track 0 once playlist and service both exist; consumed by refreshList or
	 * onServiceConnected, whichever sees both first.
	 */
	private boolean autoPlayPending;
	/**
	 * True from onRetainCustomNonConfigurationInstance until the next onPause, marking a
	 * configuration change in progress.
	 */
	private boolean configChanging;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Options menu refresh item whose action view is expanded while an expansion runs; null before
	 * the menu exists or when the refresh action was removed.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Remembers an expansion started while refreshMenuItem was still null, so onCreateOptionsMenu
	 * can expand the action view later; saved as "StartProgressWhenActionReady".
	 */
	private boolean refreshInProgress;
	/**
	 * Keeps the refresh item in the options menu; set for expandable playlists and saved as
	 * "NeedRefreshAction".
	 */
	private boolean needRefreshAction;
	/**
	 * True while the info dialog is up; the dialog's OK button and cancel clear it, and onCreate
	 * uses it to choose the playlist load age.
	 */
	boolean showingTrackInfo;
	private Playlist playlist;
	private PendingTask pendingLoader;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Passed to TrackLabels.getLabel to build the fallback share text; starts at -1.
	 */
	int selectedIndex;
	/**
	 * Sound type waiting for a permission (1 ringtone, 2 notification, 3 alarm) and the track it
	 * is for; -1 in both means nothing waits. The permission helpers set them, and they are reset
	 * once the action runs, is refused or its dialog is cancelled.
	 */
	private int pendingRequestCode;
	private int pendingTrackIndex;
	/**
	 * Reread from PodcastPreferences in every onStart.
	 */
	private PlayerType playerType;
	/**
	 * A single Toast created lazily by showToast; each call puts new text on it and shows it
	 * again.
	 */
	private Toast toast;
	/**
	 * Colour for enabled controls and active mode icons; inactiveColor is its dimmer partner for
	 * inactive icons. Both start at the same value until applyThemeColor replaces them.
	 */
	private int activeColor;
	private int inactiveColor;
	/**
	 * serviceBound turns true only in onServiceConnected, while bindRequested marks a bindService
	 * call already made so onStart and selectTrack do not bind twice; onStop clears both.
	 */
	private boolean serviceBound;
	private boolean bindRequested;
	/**
	 * Switches for context and options menu entries; the constructor turns all of them on.
	 */
	private boolean ringtoneEnabled;
	private boolean notificationEnabled;
	private boolean alarmEnabled;
	private boolean contextShareEnabled;
	private boolean shareMenuEnabled;
	/**
	 * Visibility the blink runnable applies next to the current time label; flipped on every run.
	 */
	private boolean blinkVisible;
	/**
	 * Created in the constructor, so it posts to the thread that built the activity; showTrackInfo
	 * and onPrepareDialog use it to change dialogs from task callbacks and to defer removals.
	 */
	private final Handler handler;
	/**
	 * Rotation of the default display captured in onCreate; -1 until then.
	 */
	private int displayRotation;
	/**
	 * Track index from the launch intent's "AutoPlayTrack" extra, -1 for none; used and cleared by
	 * the first of refreshList and onServiceConnected that has both playlist and service.
	 */
	private int autoPlayTrack;

	/**
	 * Field defaults: -1 marks no selection, no pending permission request, unknown rotation and
	 * no autoplay, and playback type starts as PlayerType.STREAM until onStart reads the
	 * preference.
	 */
	public Audio604174() {
		selectedIndex = -1;
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
		playerType = PlayerType.STREAM;
		toast = null;
		activeColor = -536870913;
		inactiveColor = -536870913;
		serviceBound = false;
		bindRequested = false;
		ringtoneEnabled = true;
		notificationEnabled = true;
		alarmEnabled = true;
		contextShareEnabled = true;
		shareMenuEnabled = true;
		blinkVisible = false;
		handler = new Handler();
		displayRotation = -1;
		autoPlayTrack = -1;
	}

	/**
	 * Connection for AudioService, bound from onStart and, when needed, from selectTrack.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(final ComponentName name,
				final IBinder binder) {

			// The binder is a ServiceBinder whose service.get() yields the running service, cast
			// to AudioService.
			audioService = (AudioService) ((ServiceBinder) binder).service.get();
			serviceBound = true;

			// in case the service was already running
			refreshPlaybackUi();

			// A pause may have happened before this connection, so the blink restarts here when
			// the service is already paused on this playlist.
			if (audioService != null && isCurrentPlaylistPlaying()
					&& audioService.getState() == AudioService.PlaybackState.Paused) {
				if (blinkHelper != null) {
					blinkHelper.start();
				}
			}

			// make sure the audioService playlist matches what we just
			// loaded.
			if (playlist != null && audioService != null) {
				final Playlist servicePlaylist = audioService.getPlaylist();

				// A non-empty service playlist that matches ours replaces the activity's and the
				// adapter's object, so both sides share one current index and state; a null or
				// empty service playlist receives ours, and a non-empty one that does not match is
				// left untouched.
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.matches(servicePlaylist)) {

						// use the service's playlist object
						playlist = servicePlaylist;
						// Each place that hands a playlist to the service also resets retryCount
						// to 0; here service autoplay is also switched off.
						audioService.retryCount = 0;
						audioService.setAutoPlay(false);

						final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
								.getAdapter();

						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.retryCount = 0;
					audioService.setAutoPlay(false);
				}

				// The autoplay request is cleared whether or not the state check lets it start, so
				// it fires at most once.
				if (autoPlayTrack >= 0) {
					final boolean isServicePlaylist = playlist.matches(audioService.getPlaylist());
					if (audioService.isPreparing() || audioService.isStopped()
							|| (audioService.isPaused() && !isServicePlaylist)) {
						selectTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					selectTrack(0);
					autoPlayPending = false;
				}
			}

			// Icons come from the preference-first mode getters, so they are right even before a
			// playlist exists.
			updateModeIcons();
		}

		@Override
		public final void onServiceDisconnected(final ComponentName name) {
			serviceBound = false;
		}
	};

	/**
	 * Connection for AudioCacheService, bound in onStart and unbound in onStop.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(final ComponentName name,
				final IBinder binder) {

			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).service.get();
			cacheBound = true;

			// The shared cache file is set before the per-activity file is passed to
			// mergeAndDelete, and the sync task starts only now because it needs the connected
			// service.
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.mergeAndDelete("Audio604174_cache.dat");
			cacheTask = new CacheSyncTask();
			// owner must be set before execute, since doInBackground reads the playlist,
			// audioService and audioCacheService through it.
			cacheTask.owner = Audio604174.this;
			cacheTask.execute();
		}

		@Override
		public final void onServiceDisconnected(final ComponentName name) {
			cacheBound = false;
			pendingLoader = null;
		}
	};

	// makes the current time blink while paused
	private BlinkTimer blinkHelper = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			// Does nothing until setCurrentTimeText or refreshPlaybackUi has looked up the time
			// label. A run with blinkVisible false hides the label and sets the flag, so the next
			// run shows it again; successive runs alternate.
			if (currentTimeView != null) {
				if (blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}

				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Each run copies the service position into the seek bar and time label, then posts itself
	 * again 1000 ms later while the service reports playing; the chain ends when playback stops,
	 * the service is gone or onStop has nulled seekBar.
	 */
	private Runnable progressUpdater = new Runnable() {

		@Override
		public final void run() {

			if (audioService == null) {
				return;
			}

			// Local copy, because onStop can set the field to null.
			SeekBar seekBar1 = seekBar;

			if (seekBar1 != null) {

				final int currentPosition = audioService.getPosition();

				// -1 means the service has no position; the label then shows "0:00".
				if (currentPosition != -1) {
					seekBar1.setProgress(currentPosition);
					setCurrentTimeText(TimeFormatter.format(currentPosition));
				} else {
					seekBar1.setProgress(currentPosition);
					setCurrentTimeText("0:00");
				}

				if (audioService.isPlaying()) {
					seekBar1.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	/**
	 * Stores the list position for restoreListScroll, plus the playlist's player state and current
	 * index, in this activity's private preferences; commit writes synchronously, which matters
	 * because it runs from onPause and just before a refresh.
	 */
	private void saveListScroll() {

		if (layoutManager != null) {

			int firstItem = layoutManager.findFirstCompletelyVisibleItemPosition();

			// NO_POSITION (-1) comes back when no row is fully visible, such as in an empty list;
			// 0 is stored instead so scrollToPosition later gets a valid index.
			if (firstItem == RecyclerView.NO_POSITION) {
				firstItem = 0;
			}

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {

				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstItem);

					if (playlist != null) {
						editor.putString("playerState", playlist.playerState
								.name());
						editor.putInt("currentTrack", playlist
								.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	/**
	 * Shows refresh progress by expanding the refresh item's action view; if that item does not
	 * exist yet the request is deferred.
	 */
	private void expandRefreshAction() {

		if (refreshMenuItem != null) {
			MenuItemCompat
					.expandActionView(refreshMenuItem);
			refreshInProgress = false;
		} else {
			// start when the menu item becomes available
			refreshInProgress = true;
		}
	}

	/**
	 * Also clears any deferred expansion, so a menu created later stays collapsed.
	 */
	private void collapseRefreshAction() {

		if (refreshMenuItem != null) {
			MenuItemCompat
					.collapseActionView(refreshMenuItem);
		}

		refreshInProgress = false;
	}

	/**
	 * Asks the playlist manager service to write the current playlist to
	 * "Audio604174_playlist.json".
	 */
	private void savePlaylistState() {
		Intent intent = new Intent(
				"net.mivorio.dev528355.app520497.Audio604174.PlaylistManager.action.SAVE", null,
				this, Audio604174_PlaylistManager.class);
		intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.FILENAME",
				"Audio604174_playlist.json");

		// update playlist state in PlaylistManager
		Audio604174_PlaylistManager.setCurrentPlaylist(playlist);

		// The static playlist is set before startService so it is in place when the service
		// handles the SAVE intent.
		startService(intent);
	}

	/**
	 * Binds the playlist to the list, restores the scroll, and carries out a pending autoplay
	 * request once both playlist and service exist; without a service it ends without clearing
	 * autoplay, which leaves the request to onServiceConnected.
	 */
	private void refreshList() {

		if (recyclerView == null) {
			return;
		}

		// The first call creates the adapter with this activity as its listeners; later calls swap
		// the playlist into the existing adapter.
		if (recyclerView.getAdapter() == null) {
			PlaylistAdapter adapter = new PlaylistAdapter(
					this, this,
					this, playlist, R.layout.audio_list_row_audio604174);

			recyclerView.setAdapter(adapter);
		} else {
			PlaylistAdapter adapter = ((PlaylistAdapter) recyclerView
					.getAdapter());

			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		restoreListScroll();

		if (playlist != null && audioService != null) {

			if (autoPlayTrack >= 0) {

				final boolean isServicePlaylist = playlist.matches(audioService
						.getPlaylist());

				// Autoplay happens only while the service is preparing or stopped, or paused on
				// some other playlist. If the service is playing, or paused on this same playlist,
				// the request is dropped.
				if (audioService.isPreparing() || audioService.isStopped()
						|| (audioService.isPaused() && !isServicePlaylist)) {
					selectTrack(autoPlayTrack);
				}

				// Cleared even when the state check drops the request, so an old index cannot
				// start later.
				autoPlayTrack = -1;
			} else {
				if (!autoPlayPending) {
					return;
				}

				final boolean isServicePlaylist = playlist.matches(audioService
						.getPlaylist());

				if (audioService.isPreparing() || audioService.isStopped()
						|| (audioService.isPaused() && !isServicePlaylist)) {
					selectTrack(0);
				}
			}

			autoPlayPending = false;
		}
	}

	/**
	 * Despite the name, true whenever the service holds a playlist matching this one, paused or
	 * stopped included; the controls use it to decide whether service state belongs to this
	 * screen.
	 */
	private boolean isCurrentPlaylistPlaying() {
		return audioService != null && playlist != null
				&& playlist.matches(audioService.getPlaylist());
	}

	/**
	 * Negative indexes, such as RecyclerView.NO_POSITION, are ignored.
	 */
	@Override
	public final void onItemClick(final int index) {

		if (index < 0) {
			return;
		}

		selectTrack(index);

		buildEventName();
		getString(R.string.Audio604174_activity_title);
		Analytics.logEvent("Audio", "Play", "Audio604174");
	}

	/**
	 * Both buttons share one listener that tells them apart by its which argument; cancelListener
	 * handles dismissal without a button.
	 */
	private void showConfirmDialog(final String message,
			final DialogInterface.OnClickListener clickListener,
			final DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener)
				.setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
	}

	/** Forgets the running track info lookup and the item it was for. */
	void clearTrackInfoTask() {
		trackInfoTaskRunner = null;
		pendingTrackInfoItem = null;
	}

	/** A new info dialog opens scrolled to the top. */
	void resetTrackInfoScroll() {
		trackInfoScrollY = 0;
	}

	/** Drops the built track info dialog so the next showDialog builds it for the new item. */
	void discardTrackInfoDialog() {
		removeDialog(DIALOG_TRACK_INFO);
	}

	/**
	 * Called by the info task listeners with the lookup result. The task fields are cleared at
	 * once, and the dialog work is posted to the handler so it runs on the handler's thread after
	 * the caller returns.
	 */
	void showTrackInfo(final AudioItem item, final LoadResult result) {

		// always remove the pending track info items
		trackInfoTaskRunner = null;
		pendingTrackInfoItem = null;

		if (handler != null) {

			handler.post(new Runnable() {
				@Override
				public final void run() {

					removeDialog(DIALOG_TRACK_INFO_PROGRESS);
					String tiShoutcast;

					// LoadResult.empty() is compared by reference; onPrepareDialog passes it when
					// no stream lookup runs, and it leads to the plain branch below.
					if (result != null && result != LoadResult.empty()) {
						final String EOL = System.getProperty("line.separator");

						// A stream result with a song title stacks it under the item title, e.g.
						// "Radio" and "Tune" give "Radio", a blank line, then "Tune"; an empty
						// song title leaves the item title alone.
						trackInfoTitle = result.getSongTitle().length() > 0 ? item.title
								+ EOL + EOL + result.getSongTitle()
								: item.title;

						// online != 0 selects the online string; listener counts, peak, maximum
						// and bitrate follow on separate lines.
						tiShoutcast = getString(result.online != 0 ? R.string.metadata_status_online
								: R.string.metadata_status_offline)
								+ EOL
								+ getString(
										R.string.metadata_current_listeners,
										result.currentListeners,
										result.uniqueListeners)
								+ EOL
								+ getString(R.string.metadata_peak_listeners,
										result.peakListeners)
								+ EOL
								+ getString(R.string.metadata_max_listeners,
										result.maxListeners)
								+ EOL
								+ getString(R.string.metadata_bitrate,
										result.bitrate);

					} else { // plain old track item -- no metadata
						trackInfoTitle = item.title;
						tiShoutcast = "";
					}

					trackInfoShoutcast = tiShoutcast;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					// Reset so the new item opens at the top; showDialog then calls
					// onPrepareDialog, which fills the dialog from these fields.
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);

					isNewHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Builds share text: present artist, album and year are joined by ", " inside parentheses,
	 * e.g. title "Song", artist "Band", year "1999" gives "Song (Band, 1999)". Items with a URL
	 * get a space and their uri appended, an item without a title uses its uri, and a null item
	 * leaves the title empty inside the listening_to string.
	 */
	private String buildNowPlayingText(final AudioItem item) {

		String title = "";

		if (item != null) {
			String fullTitle = item.title;

			if (fullTitle != null && fullTitle.length() > 0) {
				final String artist = item.artist;
				final String album = item.album;
				final String year = item.year;

				final boolean hasArtist = artist != null && artist.length() > 0;
				final boolean hasAlbum = album != null && album.length() > 0;
				final boolean hasYear = year != null && year.length() > 0;

				if (hasArtist || hasAlbum || hasYear) {
					String details = fullTitle + " (";

					if (hasArtist) {

						details += artist;

						if (hasAlbum) {
							details += ", " + album;
						}

						if (hasYear) {
							details += ", " + year;
						}
					} else if (hasAlbum) {
						details += album;

						if (hasYear) {
							details += ", " + year;
						}
					} else if (hasYear) {
						details += year;
					}

					fullTitle = details + ")";
				}

				if (item.hasUrl()) {
					title = (fullTitle.length() > 0 ? fullTitle + " " : fullTitle) + item.uri;
				} else {
					title = fullTitle;
				}

			} else if (item.uri != null && item.uri.length() > 0) {
				title = item.uri;
			}
		}

		return getString(R.string.listening_to, title);
	}

	/**
	 * The stored preference wins: loadShufflePref returns SEQUENTIAL when nothing is stored and
	 * null only when preferences are unavailable, so the playlist, service and SEQUENTIAL
	 * fallbacks apply only then.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = loadShufflePref();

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

	/**
	 * Same order as getShuffleMode: stored REPEAT_MODE first, then the playlist, then the service,
	 * then OFF.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = loadRepeatPref();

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

	/**
	 * Named preferences file holding PLAYLIST_MODE and REPEAT_MODE, kept apart from the
	 * getPreferences file that holds the list scroll and player state.
	 */
	private SharedPreferences getAppPreferences() {
		return getSharedPreferences(
				"net.mivorio.dev528355.app520497.AudioActivity", MODE_PRIVATE);
	}

	private Playlist.ShuffleMode loadShufflePref() {
		SharedPreferences prefs = getAppPreferences();
		Playlist.ShuffleMode shuffleMode = null;

		if (prefs != null) {
			// valueOf throws IllegalArgumentException when the stored text is not a ShuffleMode
			// name.
			shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString(
					"PLAYLIST_MODE",
					Playlist.ShuffleMode.SEQUENTIAL.name()));
		}

		return shuffleMode;
	}

	private Playlist.RepeatMode loadRepeatPref() {
		SharedPreferences prefs = getAppPreferences();
		Playlist.RepeatMode repeatMode = null;

		if (prefs != null) {
			repeatMode = Playlist.RepeatMode.valueOf(prefs.getString(
					"REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}

		return repeatMode;
	}

	/**
	 * SEQUENTIAL restores the plain shuffle icon tinted inactive, SHUFFLE tints the current icon
	 * with activeColor, and any other mode falls back to the plain inactive icon.
	 */
	private void updateShuffleIcon(final Playlist.ShuffleMode shuffleMode) {

		ImageButton indicatorButton = (ImageButton) findViewById(R.id.indicator_shuffle);

		if (indicatorButton == null) {
			return;
		}

		int color;

		switch (shuffleMode) {
		case SEQUENTIAL:
			indicatorButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
			color = inactiveColor;
			break;

		case SHUFFLE:
			color = activeColor;
			break;

		default:
			indicatorButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
			indicatorButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
			return;
		}

		indicatorButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
	}

	/**
	 * OFF shows the plain repeat icon inactive, ONE_TRACK the repeat-one icon active and
	 * ALL_TRACKS the plain icon active; other values fall back to the plain inactive icon.
	 */
	private void updateRepeatIcon(final Playlist.RepeatMode repeatMode) {

		ImageView indicatorButton = (ImageView) findViewById(R.id.indicator_repeat);

		if (indicatorButton == null) {
			return;
		}

		int color;

		switch (repeatMode) {

		case OFF:
			indicatorButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
			color = inactiveColor;
			break;

		case ONE_TRACK:
			indicatorButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
			color = activeColor;
			break;

		case ALL_TRACKS:
			indicatorButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
			indicatorButton.setColorFilter(ThemeUtils.resolveColor(
					this, R.attr.colorPrimary));
			color = activeColor;
			break;

		default:
			indicatorButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
			indicatorButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
			return;
		}

		indicatorButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
	}

	/**
	 * Both modes come from the preference-first getters.
	 */
	private void updateModeIcons() {
		updateShuffleIcon(getShuffleMode());
		updateRepeatIcon(getRepeatMode());
	}

	/**
	 * Applies the mode to the activity playlist and the service playlist, stores it and optionally
	 * toasts. Switching to SHUFFLE reorders the activity playlist; the service playlist is
	 * shuffled on its own only when it is not the same object (isSameAs), so a shared playlist is
	 * shuffled once.
	 */
	private void setShuffleMode(final Playlist.ShuffleMode shuffleMode,
			final String toastMessage) {

		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;

			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist servicePlaylist = (audioService != null) ? audioService
				.getPlaylist() : null;

		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;

			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				if (playlist == null || !servicePlaylist.isSameAs(playlist)) {
					servicePlaylist.shuffle();
				}
			}
		}

		updateShuffleIcon(shuffleMode);

		final SharedPreferences prefs = getAppPreferences();

		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();

			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}

		// Options menu callers pass null and get no toast; the shuffle button passes a message.
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * Repeat reaches the service through setRepeatMode and the playlist through its field, then is
	 * stored as REPEAT_MODE.
	 */
	private void setRepeatMode(final Playlist.RepeatMode repeatMode,
			final String toastMessage) {

		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}

		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		updateRepeatIcon(repeatMode);

		final SharedPreferences prefs = getAppPreferences();

		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();

			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * Exactly one of play and pause is visible: pause only when playing is true and the service
	 * holds this playlist, so playback of another playlist still shows play here. Both buttons are
	 * looked up lazily and cached.
	 */
	private void updatePlayPauseButtons(final boolean playing) {

		final boolean useMainPageControls = playing && isCurrentPlaylistPlaying();

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}

		if (playButton != null) {
			playButton.setVisibility(useMainPageControls ? View.GONE
					: View.VISIBLE);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}

		if (pauseButton != null) {
			pauseButton.setVisibility(useMainPageControls ? View.VISIBLE
					: View.GONE);
		}
	}

	/**
	 * True for a non-null url that differs from lastHtml; a null url is never new, so its item
	 * gets the empty result.
	 */
	private boolean isNewHtml(final String url) {
		return url != null && !url.equals(lastHtml);
	}

	/**
	 * Called from CacheSyncTask's background thread; the cache service turns the stored file name
	 * into a local path, which must exist on disk. A null or empty name counts as unavailable.
	 */
	private boolean isCachedFileAvailable(final String localPath) {
		return audioCacheService != null && localPath != null && localPath.length() > 0
				&& new File(audioCacheService.getLocalPath(localPath)).exists();
	}

	/**
	 * Applies a sound type to a track once WRITE_EXTERNAL_STORAGE is granted. requestCode is 1
	 * ringtone, 2 notification or 3 alarm, and the same code is used for the permission request so
	 * onRequestPermissionsResult can pick the type. Without the permission it shows a rationale
	 * dialog or requests directly, then returns with the pending fields kept for the result.
	 */
	private void setRingtoneWithPermission(final int requestCode,
			final int trackIndex) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;

		if (ContextCompat.checkSelfPermission(this,
				android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
							android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

				final DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {

					@Override
					public final void onClick(final DialogInterface dialog,
							final int which) {

						switch (which) {

						case DialogInterface.BUTTON_NEGATIVE:
							pendingRequestCode = -1;
							pendingTrackIndex = -1;
							break;

						case DialogInterface.BUTTON_POSITIVE:

							ActivityCompat.requestPermissions(Audio604174.this,
									new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
									pendingRequestCode);

							break;

						default:
							pendingRequestCode = -1;
							pendingTrackIndex = -1;
							break;
						}
					}
				};

				final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

					@Override
					public final void onCancel(final DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				};

				showConfirmDialog(
						getString(R.string.file_save_permission_request),
						clickListener, cancelListener);
			} else {

				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this, new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
						requestCode);
			}

			return;
		}

		// With the permission already granted the action runs now; codes other than 1 to 3 do
		// nothing, and the pending fields are cleared either way.
		switch (requestCode) {
		case 1:
			setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
			break;

		case 2:
			setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
			break;

		case 3:
			setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
			break;

		default:
			break;
		}

		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Empty or null messages are ignored; otherwise the shared toast is updated and shown.
	 */
	private void showToast(final String message) {

		if (message == null || message.length() == 0) {
			return;
		}

		if (toast == null) {
			toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		}

		if (toast != null) {
			toast.setText(message);
			toast.show();
		}
	}

	// hands the loaded playlist to the service, keeping its current track
	private void syncServicePlaylist(final Playlist loaded) {
		// Does nothing without a service or a loaded playlist.
		if (audioService == null || loaded == null) {
			return;
		}

		final Playlist servicePlaylist = audioService.getPlaylist();

		// When the service's playlist is not equal to the activity's but matches the loaded one,
		// the service's current track is carried into the loaded list; if it matches neither, the
		// method returns and the service keeps its own list.
		if (servicePlaylist != null) {

			if (!servicePlaylist.isEqualTo(playlist)) {

				if (!servicePlaylist.matches(loaded)) {
					return;
				}

				// The service's index is kept when its item is the service's current item;
				// otherwise the current item is searched in the loaded list, first by item and
				// then by uri. Example: index 4 no longer holds the playing item, which sits at 7
				// in the loaded list, so 7 becomes current. An invalid result leaves the loaded
				// index unchanged.
				int index = servicePlaylist.getCurrentIndex();

				if (index == -1
						|| !AudioItem.areSame(servicePlaylist.getItem(index),
								audioService.getCurrentItem())) {
					final AudioItem currentItem = audioService.getCurrentItem();

					if (currentItem != null) {
						index = loaded.indexOf(currentItem);

						// try finding by uri
						if (index == -1) {
							index = loaded.indexOfUri(currentItem.uri);
						}
					} else {
						index = -1;
					}
				}

				if (loaded.isValidIndex(index)) {
					loaded.setCurrentIndex(index);
				}
			}

			// The loaded list also takes the service's playback state, so saveListScroll and later
			// saves record the real state.
			loaded.playerState = audioService.getState();
		}

		audioService.setPlaylist(loaded);
		audioService.retryCount = 0;
	}

	/**
	 * Used on API 23 and later when canWriteSettings is false. OK opens the system write-settings
	 * screen for this package with request code 50, and onActivityResult resumes from there; the
	 * negative button or cancel clears the pending fields.
	 */
	private void requestWriteSettingsPermission(final int requestCode,
			final int trackIndex) {

		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;

		final DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {

			@Override
			public final void onClick(final DialogInterface dialog,
					final int which) {

				switch (which) {

				case DialogInterface.BUTTON_NEGATIVE:
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
					break;

				case DialogInterface.BUTTON_POSITIVE:
					final Intent intent = new Intent(
							"android.settings.action.MANAGE_WRITE_SETTINGS");
					intent.setData(Uri
							.parse("package:net.mivorio.dev528355.app520497"));
					startActivityForResult(intent, 50);
					break;

				default:
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
					break;
				}
			}
		};

		final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

			@Override
			public final void onCancel(final DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		};

		showConfirmDialog(
				getString(R.string.write_settings_permission_request),
				clickListener, cancelListener);
	}

	/**
	 * Looks up the total time label on first use and caches it.
	 */
	private void setTotalTimeText(final String totalTime) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}

		if (totalTimeView != null) {
			totalTimeView.setText(totalTime);
		}
	}

	/**
	 * overrideColor -1 takes the active colour from the toolbar theme's text colour, any other
	 * value is used as is. The inactive colour becomes the theme's secondary text colour derived
	 * from it, or stays equal to it when no toolbar theme is set; both are then applied to
	 * controls, labels and mode icons.
	 */
	private void applyThemeColor(final int overrideColor) {
		if (overrideColor == -1) {
			final int toolbarTheme = ThemeUtils.resolveResourceId(this,
					R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this,
						toolbarTheme));
			}
		} else {
			activeColor = overrideColor;
		}

		inactiveColor = activeColor;

		final int toolbarTheme = ThemeUtils.resolveResourceId(this,
				R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this,
					toolbarTheme), activeColor);
		}

		// play/pause buttons
		final ImageView play = (ImageView) findViewById(R.id.play);
		if (play != null) {
			play.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		final ImageView pause = (ImageView) findViewById(R.id.pause);
		if (pause != null) {
			pause.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		// current track name
		final TextView trackTitle = (TextView) findViewById(R.id.track_title);
		if (trackTitle != null) {
			trackTitle.setTextColor(activeColor);
		}

		// current track position
		final TextView trackTime = (TextView) findViewById(R.id.time_current);
		if (trackTime != null) {
			trackTime.setTextColor(activeColor);
		}

		// previous track
		final ImageView prev = (ImageView) findViewById(R.id.prev);
		if (prev != null) {
			prev.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		// next track
		final ImageView next = (ImageView) findViewById(R.id.next);
		if (next != null) {
			next.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		// shuffle indicator
		ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffle != null) {
			shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeat != null) {
			repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		TextView trackLength = (TextView) findViewById(R.id.time_total);
		if (trackLength != null) {
			trackLength.setTextColor(activeColor);
		}
	}

	/**
	 * Checks in order: external storage mounted, playlist present, index valid, item not a live
	 * stream, and telephony for ringtones; each failure shows a long toast and stops. On success
	 * SetRingtoneService receives the item, the playlist folder and the RingtoneManager type.
	 */
	private void setAsSound(final int menuItemIndex, final int ringtoneType) {

		if (!isExternalStorageMounted()) {

			final String unableMessage = getString(
					R.string.unable_to_set_no_external_storage,
					getSoundTypeName(ringtoneType));

			Toast.makeText(this, unableMessage, Toast.LENGTH_LONG).show();

			return;
		}

		if (playlist == null) {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
					.show();
			return;
		}

		final AudioItem item = (playlist.isValidIndex(menuItemIndex) ? playlist
				.getItem(menuItemIndex) : null);

		if (item == null) {
			Toast.makeText(this, R.string.error_could_not_get_selected_item,
					Toast.LENGTH_LONG).show();
			return;
		}

		if (item.type.isLiveStream()) {
			final String unableMessage = getString(
					R.string.unable_to_set_live_stream,
					getSoundTypeName(ringtoneType));

			Toast.makeText(this, unableMessage, Toast.LENGTH_LONG).show();
			return;
		}

		// only allow ringtone on devices with telephony
		if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {

			Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
					Toast.LENGTH_LONG).show();
			return;
		}

		final Intent intent = new Intent(this, SetRingtoneService.class);
		intent.putExtra("net.mivorio.dev528355.app520497.SetRingtoneService.AUDIO_ITEM", item);
		intent.putExtra("net.mivorio.dev528355.app520497.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
		intent.putExtra("net.mivorio.dev528355.app520497.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

		startService(intent);
	}

	private void setCurrentTimeText(final String currentTime) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}

		if (currentTimeView != null) {
			currentTimeView.setText(currentTime);
		}
	}

	/**
	 * Makes index current and asks the service to play it. The playlist index changes regardless,
	 * but playback is requested only when the adapter has an item at index and the service is
	 * connected. If the service is not bound, the play intent is reused to bind and the controls
	 * refresh waits for onServiceConnected.
	 */
	private void selectTrack(final int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}

		final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

		if ((adapter != null ? (AudioItem) adapter.getItem(index) : null) != null
				&& audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.retryCount = 0;
			audioService.setAutoPlay(false);

			final Intent intent = new Intent(audioService.getPlayAction(), null,
					this, audioService.getClass());
			intent.putExtra("net.mivorio.dev528355.app520497.extra.TRACK_INDEX", index);
			startService(intent);

			// Dropped so the next setTrackTitle looks the view up again.
			trackTitleView = null;

			if (!serviceBound) {
				bindRequested = true;
				bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
				return;
			}

			refreshPlaybackUi();
		}
	}

	/**
	 * statusText keeps the latest title for onSaveInstanceState and for the no_track checks in
	 * refreshPlaybackUi and the receivers.
	 */
	private void setTrackTitle(final String trackTitle) {
		statusText = trackTitle;

		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}

		if (trackTitleView != null) {
			trackTitleView.setText(trackTitle);
		}
	}

	/**
	 * Maps RingtoneManager types to display names for toasts; any other type throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName(final int ringtoneType) {
		switch (ringtoneType) {
		case RingtoneManager.TYPE_ALARM:
			return getString(R.string.alarm_sound);

		case RingtoneManager.TYPE_RINGTONE:
			return getString(R.string.ringtone);

		case RingtoneManager.TYPE_NOTIFICATION:
			return getString(R.string.notification_sound);

		default:
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
	}

	/**
	 * Returns "audio_event".
	 */
	private static String buildEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Starts a playlist expansion in Audio604174_PlaylistManager. A playlist shell with this
	 * activity's id, AUTOMATIC expansion and the current modes is set as the manager's playlist
	 * before the EXPAND intent, which names the four resource arrays, the file name and
	 * SAVE_AFTER_EXPANDING. PlaylistManagerReceiver gets PLAYLIST_EXPANDED or ERROR, and the
	 * refresh action shows progress meanwhile.
	 */
	private void expandPlaylist() {

		final Intent intent = new Intent(
				"net.mivorio.dev528355.app520497.Audio604174.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio604174_PlaylistManager.class);

		// update playlist state in PlaylistManager
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(
				this);
		expander.id = "Audio604174/playlist_81";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		Audio604174_PlaylistManager.setCurrentPlaylist(expander.build());

		intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio604174_track_files);
		intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio604174_track_titles);
		intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio604174_track_descriptions);
		intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio604174_track_types);
		intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.FILENAME",
				"Audio604174_playlist.json");
		intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);

		expandRefreshAction();
	}

	/**
	 * Asks the manager to load "Audio604174_playlist.json", passing maxAge as MAX_AGE_MILLISECS;
	 * PlaylistManagerReceiver handles PLAYLIST_LOADED and answers PLAYLIST_NOT_LOADED by expanding
	 * instead.
	 */
	private void startPlaylistLoad(final long maxAge) {
		final Intent intent = new Intent(
				"net.mivorio.dev528355.app520497.Audio604174.PlaylistManager.action.LOAD", null,
				this, Audio604174_PlaylistManager.class);
		intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.FILENAME",
				"Audio604174_playlist.json");
		intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

		startService(intent);
	}

	/**
	 * Scrolls to the position saved by saveListScroll, or to 0 when none was saved.
	 */
	private void restoreListScroll() {
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {

			final int firstItem = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(firstItem);
			}
		}
	}

	/**
	 * A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE reports none.
	 */
	private boolean hasTelephony() {
		final TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null
				|| telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Before API 23 there is no runtime write-settings grant, so it reports true.
	 */
	private boolean canWriteSettings() {

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}

		return true;
	}

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment
				.getExternalStorageState());
	}

	/**
	 * A background of -1 leaves the controls bar colour alone; controlsColor goes to
	 * applyThemeColor, where -1 means theme colours.
	 */
	@Override
	protected final void applyColors(final int backgroundColor, final int controlsColor) {

		if (backgroundColor != -1) {

			accentColor = backgroundColor;

			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(accentColor);
			}
		}

		applyThemeColor(controlsColor);
	}

	/**
	 * The group id encodes the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4 share) and
	 * the item id carries the track index, which onContextItemSelected reads back. The ringtone
	 * entry needs telephony as well as its switch, and invalid indexes get no entries.
	 */
	@Override
	public final void onCreateItemContextMenu(final ContextMenu menu, final int index) {

		if (playlist != null && playlist.isValidIndex(index)) {
			final AudioItem item = playlist.getItem(index);

			if (item != null) {
				menu.setHeaderTitle(item.title);

				menu.add(6, index, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (ringtoneEnabled && hasTelephony()) {
				menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
			}

			if (notificationEnabled) {
				menu.add(2, index, 0,
						R.string.audio_context_menu_notification_sound);
			}

			if (alarmEnabled) {
				menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
			}

			if (contextShareEnabled) {
				menu.add(4, index, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public final String[] getActivityClasses() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected final String getActivityType() {
		return "Audio";
	}

	@Override
	protected final String getActivityTitle() {
		return getString(R.string.Audio604174_activity_title);
	}

	@Override
	protected final boolean shouldShowAds() {
		return adHelper.isAllowed(this, "none");
	}

	@Override
	protected final void setContentLayout() {
		setContentView(R.layout.audio_main);
	}

	@Override
	public final void refreshAds() {
		super.refreshAds();

		// load ad layout
		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * 50 is the request code of the write-settings screen. If the grant now exists and a sound
	 * request is pending, setRingtoneWithPermission runs it through the storage check; without the
	 * grant the pending request is dropped.
	 */
	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		// returning from the write settings screen
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
					setRingtoneWithPermission(pendingRequestCode, pendingTrackIndex);
				}
			} else {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Play hands the activity playlist to the service and plays its current index, or 0 without a
	 * playlist. Previous and next go through the service only when it holds this playlist;
	 * otherwise they just move this playlist's current index and redraw the rows. Shuffle toggles,
	 * and repeat cycles OFF, ONE_TRACK, ALL_TRACKS, OFF.
	 */
	@Override
	public void onClick(final View v) {
		if (v == null) {
			return;
		}

		final int viewId = v.getId();
		if (viewId == R.id.play) {
			if (audioService != null) {

				audioService.setPlaylist(playlist);
				audioService.retryCount = 0;

				final Intent intent = new Intent(audioService.getPlayAction(),
						null, this, audioService.getClass());
				intent.putExtra("net.mivorio.dev528355.app520497.extra.TRACK_INDEX",
						playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("net.mivorio.dev528355.app520497.extra.PLAYER_TYPE", 0);

				startService(intent);

				buildEventName();
				getString(R.string.Audio604174_activity_title);
				Analytics.logEvent("Audio", "Play", "Audio604174");
			}
		} else if (viewId == R.id.pause) {
			if (audioService != null) {
				startService(new Intent(audioService.getPauseAction(),
						null, this, audioService.getClass()));
			}
		} else if (viewId == R.id.stop) {
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(),
						null, this, audioService.getClass()));
			}
		} else if (viewId == R.id.prev) {

			if (isCurrentPlaylistPlaying()) {
				startService(new Intent(audioService.getPreviousAction(),
						null, this, audioService.getClass()));
			} else if (playlist != null) {

				playlist.previous();

				final RecyclerView.Adapter adapter = recyclerView.getAdapter();

				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}

			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}

		} else if (viewId == R.id.next) {

			if (isCurrentPlaylistPlaying()) {
				startService(new Intent(audioService.getNextAction(),
						null, this, audioService.getClass()));
			} else if (playlist != null) {

				playlist.next(Playlist.AdvanceReason.MANUAL);

				final RecyclerView.Adapter adapter = recyclerView.getAdapter();

				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}

			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}

		} else if (viewId == R.id.indicator_shuffle) {

			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}

		} else if (viewId == R.id.indicator_repeat) {

			switch (getRepeatMode()) {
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
		}
	}

	/**
	 * Group ids pick the action and the item id is the track index. Id -1 and unknown groups go to
	 * the superclass; every known group returns true, even when its checks let nothing happen.
	 */
	@Override
	public boolean onContextItemSelected(final MenuItem item) {

		final int id = item.getItemId();

		if (id == -1) {
			return super.onContextItemSelected(item);
		}

		Intent intent = null;

		switch (item.getGroupId()) {

		// Only the item is stored here; onPrepareDialog for the progress dialog starts the lookup.
		case 6: // track info
			if (playlist != null) {
				final AudioItem audioItem = playlist.getItem(id);
				if (audioItem != null) {
					pendingTrackInfoItem = audioItem;
					showDialog(DIALOG_TRACK_INFO_PROGRESS);
				}
			}
			break;

		// On API 23 and later the write-settings grant comes first, and
		// requestWriteSettingsPermission returns through onActivityResult; groups 2 and 3 follow
		// the same path.
		case 1: // ringtone
			if (ringtoneEnabled) {
				if (canWriteSettings()) {
					setRingtoneWithPermission(1, id);
				} else {
					requestWriteSettingsPermission(1, id);
				}
			}
			break;

		case 2: // notification
			if (notificationEnabled) {
				if (canWriteSettings()) {
					setRingtoneWithPermission(2, id);
				} else {
					requestWriteSettingsPermission(2, id);
				}
			}
			break;

		case 3: // alarm
			if (alarmEnabled) {
				if (canWriteSettings()) {
					setRingtoneWithPermission(3, id);
				} else {
					requestWriteSettingsPermission(3, id);
				}
			}
			break;

		case 4: // share
			if (contextShareEnabled) {
				if (playlist != null) {
					final AudioItem audioItem = playlist.getItem(id);
					if (audioItem != null) {
						String shareMessage = buildNowPlayingText(audioItem);

						if (shareMessage.length() == 0) {
							shareMessage = getString(R.string.listening_to,
									TrackLabels.getLabel(this, selectedIndex));
						}

						intent = new Intent(Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(Intent.EXTRA_TEXT, shareMessage);
					} else {
						Toast.makeText(this,
								R.string.error_could_not_get_selected_item,
								Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}

				if (intent != null) {
					startActivity(intent);
				}
			}
			break;

		// Download and play, skipped for live streams and non-cacheable items. A PendingIntent for
		// AudioService's play action on this track is handed to the download as its autoplay
		// intent; it carries the playlist id, the manager's action prefix, the title and a second
		// PendingIntent that reloads the playlist file. Each PendingIntent takes a fresh code from
		// RequestCodes.next().
		case 11: // download and play
			if (playlist != null) {
				final AudioItem audioItem = playlist.getItem(id);

				if (audioItem != null && audioItem.isCacheable()
						&& !audioItem.type.isLiveStream()) {
					final int requestCode = RequestCodes.next();

					final Playlist currentPlaylist = playlist;
					final String title = audioItem.title;

					intent = new Intent(
							"net.mivorio.dev528355.app520497.audio.action.PLAY", null, this,
							AudioService.class);
					intent.putExtra("net.mivorio.dev528355.app520497.extra.TRACK_INDEX", id);
					intent.putExtra("net.mivorio.dev528355.app520497.extra.PLAYER_TYPE", 0);

					if (currentPlaylist != null) {
						intent.putExtra("net.mivorio.dev528355.app520497.extra.PLAYLIST_ID",
								currentPlaylist.id);
					}

					intent.putExtra(
							"net.mivorio.dev528355.app520497.extra.PLAYLIST_MANAGER_PREFIX",
							Audio604174_PlaylistManager.getActionPrefix());

					if (title != null && !title.isEmpty()) {
						intent.putExtra("net.mivorio.dev528355.app520497.extra.TITLE", title);
					}

					final Intent loadIntent = Audio604174_PlaylistManager
							.createLoadIntent(this, "Audio604174_playlist.json");

					intent.putExtra(
							"net.mivorio.dev528355.app520497.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(this,
									RequestCodes.next(), loadIntent, 0));

					final PendingIntent playIntent = PendingIntent
							.getService(this, requestCode, intent, 0);

					if (playIntent != null) {
						// A bound cache service gets the call directly; otherwise the cache
						// service is started with a DOWNLOAD intent carrying the uri and the
						// autoplay intent.
						if (audioCacheService != null) {
							audioCacheService.download(audioItem.uri, false, true, playIntent);
						} else {
							intent = new Intent(
									"net.mivorio.dev528355.app520497.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(),
									AudioCacheService.class);
							intent.putExtra("net.mivorio.dev528355.app520497.extra.FROM_URI",
									audioItem.uri);
							intent.putExtra("net.mivorio.dev528355.app520497.extra.AUTOPLAY",
									true);
							intent.putExtra(
									"net.mivorio.dev528355.app520497.extra.AUTOPLAY_INTENT",
									playIntent);
							startService(intent);
						}

						buildEventName();
						getString(R.string.Audio604174_activity_title);
						Analytics.logEvent("Audio", "Play", "Audio604174");
					} else {
						Toast.makeText(this,
								R.string.error_unable_to_start_audio_service,
								Toast.LENGTH_LONG).show();
					}
				}
			}
			break;

		case 12: // queue for download
			if (playlist != null) {
				final AudioItem audioItem = playlist.getItem(id);

				if (audioItem != null && audioItem.isCacheable()
						&& !audioItem.type.isLiveStream()) {
					// Without a bound cache service the request travels as a DOWNLOAD intent with
					// AUTOPLAY false.
					if (audioCacheService == null) {
						intent = new Intent(
								"net.mivorio.dev528355.app520497.AudioCache.action.DOWNLOAD", null,
								getApplicationContext(), AudioCacheService.class);
						intent.putExtra("net.mivorio.dev528355.app520497.extra.FROM_URI",
								audioItem.uri);
						intent.putExtra("net.mivorio.dev528355.app520497.extra.AUTOPLAY", false);
						startService(intent);
					} else {
						audioCacheService.downloadFile(audioItem.uri);
					}
				}
			}
			break;

		case 13: // cancel download
			// Cancelling needs a bound cache service; otherwise nothing happens.
			if (playlist != null && audioCacheService != null) {
				final AudioItem audioItem = playlist.getItem(id);

				if (audioItem != null) {
					audioCacheService.cancelDownload(audioItem.uri);
				}
			}
			break;

		// Both groups play the chosen track, as a row tap does.
		case 14:
		case 15:
			selectTrack(id);

			buildEventName();
			getString(R.string.Audio604174_activity_title);
			Analytics.logEvent("Audio", "Play", "Audio604174");
			break;

		case 16: // pause
			// Pause and stop act only when the service holds this playlist and the id is its
			// current track; entries for other tracks do nothing.
			if (audioService != null && playlist != null
					&& playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
				audioService.retryCount = 0;
				audioService.setAutoPlay(false);
				startService(new Intent(audioService.getPauseAction(), null,
						this, audioService.getClass()));
			}
			break;

		case 17: // stop
			if (audioService != null && playlist != null
					&& playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
				audioService.retryCount = 0;
				audioService.setAutoPlay(false);
				startService(new Intent(audioService.getStopAction(), null,
						this, audioService.getClass()));
			}
			break;

		// For the current track the service seeks to 0 and, with a bound cache service, the stored
		// progress is zeroed; for other tracks only the stored progress is zeroed, which needs the
		// cache service. Rows redraw only when something changed.
		case 18: // reset position
			if (audioService != null && playlist != null) {
				boolean shouldRefresh = false;

				if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
					audioService.retryCount = 0;
					audioService.setAutoPlay(false);
					audioService.seekTo(0);

					if (audioCacheService != null) {
						audioCacheService.setProgress(playlist.getUri(id), 0);
					}

					shouldRefresh = true;
				} else if (audioCacheService != null) {
					audioCacheService.setProgress(playlist.getUri(id), 0);
					shouldRefresh = true;
				}

				if (shouldRefresh) {
					final RecyclerView.Adapter adapter = recyclerView.getAdapter();

					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
			break;

		case 19: // delete download
			if (playlist != null) {
				final AudioItem audioItem = playlist.getItem(id);

				if (audioItem != null) {
					if (audioCacheService == null) {
						intent = new Intent(
								"net.mivorio.dev528355.app520497.AudioCache.action.DELETE", null,
								getApplicationContext(), AudioCacheService.class);
						intent.putExtra("net.mivorio.dev528355.app520497.extra.FROM_URI",
								audioItem.uri);
						startService(intent);
					} else {
						audioCacheService.deleteFile(audioItem.uri);
					}
				}
			}
			break;

		default:
			return super.onContextItemSelected(item);
		}

		return true;
	}

	/**
	 * Builds the controls, restores saved state and obtains the playlist either synchronously from
	 * resources or through the manager.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setActivityTitle(R.string.Audio604174_activity_title);

		// inflate the music controls into the empty view (if they exist)
		final ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
		if (musicControls != null) {
			musicControls.setLayoutResource(R.layout.music_controls);
			// The inflated root keeps the id from its own layout.
			musicControls.setInflatedId(View.NO_ID);

			if (musicControls.inflate() == null) {
				musicControls.setVisibility(View.GONE);
			}
		}

		// setup click listeners for the controls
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

		// recyclerView is used without null checks by selectTrack, onClick, refreshPlaybackUi and
		// the receivers, so the layout must provide R.id.recycler.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// True when the info dialog was showing or a lookup was running before recreation; it
		// makes the playlist load pass a max age of 0.
		boolean gettingTrackInfo = false;

		if (savedInstanceState != null) {

			showingTrackInfo = savedInstanceState
					.getBoolean("ShowingTrackInfo");
			gettingTrackInfo = showingTrackInfo;

			lastHtml = savedInstanceState.getString("LastBad7Html");

			// see if we need to re-fetch metadata
			pendingTrackInfoItem = (AudioItem) savedInstanceState
					.getParcelable("GettingTrackInfo");
			if (pendingTrackInfoItem != null) {
				gettingTrackInfo = true;
			}

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState
					.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState
					.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			refreshInProgress = savedInstanceState
					.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState
					.getBoolean("NeedRefreshAction");

			playlistExpandable = savedInstanceState
					.getBoolean("PlaylistIsExpandable");
		}

		final Intent intent = getIntent();

		if (intent != null) {
			// -1 when the extra is absent.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		autoPlayPending = false;

		// When the manager is not already loading, an expandable playlist is loaded through it and
		// any other is built from the resource arrays and shown at once. When it is loading, such
		// as after recreation mid-load, the manager's current playlist is shown and the receiver
		// takes the result.
		if (!Audio604174_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio604174_track_types,
					R.array.Audio604174_track_files);

			if (playlistExpandable) {
				// need to setup the refresh button
				needRefreshAction = true;

				// 86400000 ms is 24 hours; while track info is involved 0 is passed instead.
				startPlaylistLoad(!showingTrackInfo && !gettingTrackInfo ? 86400000L : 0L);
			} else {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(
						this);
				expander.id = "Audio604174/playlist_81";

				// create a playlist from the resource arrays & configure it
				Playlist.PlaylistExpander tracks = expander.fromResources(this,
						R.array.Audio604174_track_files,
						R.array.Audio604174_track_titles,
						R.array.Audio604174_track_descriptions,
						R.array.Audio604174_track_types);

				tracks.expandMode = Playlist.ExpandMode.AUTOMATIC;
				tracks.shuffleMode = getShuffleMode();
				tracks.repeatMode = getRepeatMode();

				playlist = tracks.build();

				// display the playlist
				refreshList();
			}
		} else {

			// After recreation these flags come from the saved bundle; only a fresh start computes
			// them.
			if (savedInstanceState == null) {
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio604174_track_types,
						R.array.Audio604174_track_files);
			}

			playlist = Audio604174_PlaylistManager.getCurrentPlaylist();
			if (playlist != null) {
				refreshList();
			}

			// An expansion still running shows progress in the new instance too.
			if (Audio604174_PlaylistManager.isExpanding(this)) {
				expandRefreshAction();
			}
		}

		// Volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// load the ad
		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE))
				.getDefaultDisplay();

		if (display != null) {
			displayRotation = display.getRotation();
		}

		// -1 takes the colours from the toolbar theme.
		applyThemeColor(-1);
	}

	/**
	 * Builds each managed dialog once per id, with content filled later in onPrepareDialog. The
	 * info dialog clears showingTrackInfo on OK or cancel; cancelling the progress dialog cancels
	 * a running lookup and removes the dialog so the next show builds it anew.
	 */
	@Override
	protected Dialog onCreateDialog(final int id) {
		Dialog result;

		switch (id) {
		case DIALOG_TRACK_INFO: {
			trackInfoView = LayoutInflater.from(this).inflate(
					R.layout.audio_track_info, null);
			result = new AlertDialog.Builder(this)
					.setTitle(R.string.audio_context_menu_track_info)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public final void onClick(final DialogInterface dialog,
								final int which) {
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel(final DialogInterface dialog) {
							showingTrackInfo = false;
						}
					}).create();
		}
			break;

		case DIALOG_TRACK_INFO_PROGRESS: {
			final ProgressDialog dialog = new ProgressDialog(this);
			result = dialog;
			dialog.setMessage(getString(R.string.getting_track_info));
			dialog.setIndeterminate(true);

			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(final DialogInterface dialog) {
					if (trackInfoTaskRunner != null) {
						trackInfoTaskRunner.cancel(true);
						trackInfoTaskRunner = null;
						pendingTrackInfoItem = null;

						removeDialog(DIALOG_TRACK_INFO_PROGRESS);
					}
				}
			});
		}
			break;

		default: {
			result = super.onCreateDialog(id);
		}
			break;
		}

		return result;
	}

	/**
	 * Share becomes an always-visible action when enabled. The refresh item stays only for
	 * expandable playlists, and a deferred progress request is replayed now that the item exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareMenuEnabled) {
			final MenuItem item = menu.findItem(R.id.share);

			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				item.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction) {

			refreshMenuItem = menu.findItem(R.id.refresh);

			if (refreshInProgress) {
				expandRefreshAction();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.createOptionsMenu(inflater, menu);
	}

	/**
	 * Cancels a running info lookup, drops the service reference and stops the blink timer before
	 * the superclass tears down.
	 */
	@Override
	public void onDestroy() {

		if (trackInfoTaskRunner != null) {
			trackInfoTaskRunner.cancel(true);
			trackInfoTaskRunner = null;
		}

		pendingTrackInfoItem = null;
		audioService = null;

		blinkHelper.stop();
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;

		switch (item.getItemId()) {

		// Always answers with the no_current_track toast.
		case R.id.goto_current_track: {

			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG)
					.show();

			handled = true;
		}
			break;

		// Refresh stores the list position first, then re-expands the playlist from the resource
		// arrays.
		case R.id.refresh: {
			saveListScroll();
			expandPlaylist();

			buildEventName();
			getString(R.string.Audio604174_activity_title);
			Analytics.logEvent("Audio", "Refresh", "Audio604174");

			handled = true;
		}
			break;

		// Repeat entries need a playlist; without one the item goes on to the superclass.
		case R.id.repeat_mode_all: {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
		}
			break;

		case R.id.repeat_mode_off: {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
		}
			break;

		case R.id.repeat_mode_single: {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}
		}
			break;

		// Share prefers the service's now-playing text when it has a track, skipping the no_track
		// placeholder, and appends the playing item's url; otherwise it describes the activity
		// playlist's current item, and an empty result falls back to the label for selectedIndex.
		case R.id.share: {

			String shareMessage = "";

			if (audioService != null && audioService.hasTrack()) {

				final String playingStr = audioService.getNowPlayingText();

				if (playingStr != null && playingStr.length() > 0
						&& !playingStr.equals(getString(R.string.no_track))) {
					shareMessage = getString(R.string.listening_to, playingStr);
				}

				final AudioItem playingItem = audioService.getCurrentItem();

				if (playingItem != null && playingItem.hasUrl()) {

					if (shareMessage.length() > 0) {
						shareMessage += " ";
					}

					shareMessage += playingItem.uri;
				}
			} else if (playlist != null
					&& playlist.getCurrentIndex() != -1) {

				shareMessage = buildNowPlayingText(playlist.getCurrentItem());
			}

			if (shareMessage.length() == 0) {
				shareMessage = getString(R.string.listening_to,
						TrackLabels.getLabel(this, selectedIndex));
			}

			final Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
			startActivity(shareIntent);

			handled = true;
		}
			break;

		case R.id.shuffle_mode_off: {
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
		}
			break;

		case R.id.shuffle_mode_on: {
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
		}
			break;

		case R.id.stop: {
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(),
						null, this, audioService.getClass()));
			}

			handled = true;
		}
			break;

		default:
			break;
		}

		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * Stores the list position each time the activity leaves the foreground and ends the
	 * configuration-change window.
	 */
	@Override
	public void onPause() {
		super.onPause();

		saveListScroll();

		configChanging = false;
	}

	/**
	 * Runs on every showDialog, including redisplay after recreation, so content and lookups are
	 * set up here rather than in onCreateDialog.
	 */
	@Override
	protected void onPrepareDialog(final int id, final Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) {

		case DIALOG_TRACK_INFO: {
			// Nothing is filled unless the info flag is set and the view exists.
			if (!showingTrackInfo || trackInfoView == null) {
				return;
			}

			TextView textView = (TextView) trackInfoView
					.findViewById(R.id.title_text);
			if (textView != null) {
				final String title = trackInfoTitle;
				textView.setText(title != null && title.length() > 0 ? title
						: getString(R.string.track_has_no_title));
			}

			View heading;
			View divider;

			// Each section (artist, album, year, stream, description) shows heading, divider and
			// text only when its value is non-empty; otherwise all three are GONE.
			heading = trackInfoView.findViewById(R.id.artist_heading);
			divider = trackInfoView.findViewById(R.id.artist_line);
			textView = (TextView) trackInfoView
					.findViewById(R.id.artist_text);

			if (trackInfoArtist == null || trackInfoArtist.length() == 0) {
				if (heading != null) {
					heading.setVisibility(View.GONE);
				}
				if (divider != null) {
					divider.setVisibility(View.GONE);
				}
				if (textView != null) {
					textView.setVisibility(View.GONE);
				}

			} else {
				if (heading != null) {
					heading.setVisibility(View.VISIBLE);
				}
				if (divider != null) {
					divider.setVisibility(View.VISIBLE);
				}
				if (textView != null) {
					textView.setText(trackInfoArtist);
					textView.setVisibility(View.VISIBLE);
				}
			}

			heading = trackInfoView.findViewById(R.id.album_heading);
			divider = trackInfoView.findViewById(R.id.album_line);
			textView = (TextView) trackInfoView
					.findViewById(R.id.album_text);

			if (trackInfoAlbum == null || trackInfoAlbum.length() == 0) {
				if (heading != null) {
					heading.setVisibility(View.GONE);
				}
				if (divider != null) {
					divider.setVisibility(View.GONE);
				}
				if (textView != null) {
					textView.setVisibility(View.GONE);
				}

			} else {
				if (heading != null) {
					heading.setVisibility(View.VISIBLE);
				}
				if (divider != null) {
					divider.setVisibility(View.VISIBLE);
				}
				if (textView != null) {
					textView.setText(trackInfoAlbum);
					textView.setVisibility(View.VISIBLE);
				}
			}

			heading = trackInfoView.findViewById(R.id.year_heading);
			divider = trackInfoView.findViewById(R.id.year_line);
			textView = (TextView) trackInfoView
					.findViewById(R.id.year_text);

			if (trackInfoYear == null || trackInfoYear.length() == 0) {
				if (heading != null) {
					heading.setVisibility(View.GONE);
				}
				if (divider != null) {
					divider.setVisibility(View.GONE);
				}
				if (textView != null) {
					textView.setVisibility(View.GONE);
				}

			} else {
				if (heading != null) {
					heading.setVisibility(View.VISIBLE);
				}
				if (divider != null) {
					divider.setVisibility(View.VISIBLE);
				}
				if (textView != null) {
					textView.setText(trackInfoYear);
					textView.setVisibility(View.VISIBLE);
				}
			}

			heading = trackInfoView.findViewById(R.id.shoutcast_heading);
			divider = trackInfoView.findViewById(R.id.shoutcast_line);
			textView = (TextView) trackInfoView
					.findViewById(R.id.shoutcast_text);

			if (trackInfoShoutcast == null || trackInfoShoutcast.length() == 0) {
				if (heading != null) {
					heading.setVisibility(View.GONE);
				}
				if (divider != null) {
					divider.setVisibility(View.GONE);
				}
				if (textView != null) {
					textView.setVisibility(View.GONE);
				}

			} else {
				if (heading != null) {
					heading.setVisibility(View.VISIBLE);
				}
				if (divider != null) {
					divider.setVisibility(View.VISIBLE);
				}
				if (textView != null) {
					textView.setText(trackInfoShoutcast);
					textView.setVisibility(View.VISIBLE);
				}
			}

			heading = trackInfoView.findViewById(R.id.description_heading);
			divider = trackInfoView.findViewById(R.id.description_line);
			textView = (TextView) trackInfoView
					.findViewById(R.id.description_text);

			if (trackInfoDescription == null
					|| trackInfoDescription.length() == 0) {
				if (heading != null) {
					heading.setVisibility(View.GONE);
				}
				if (divider != null) {
					divider.setVisibility(View.GONE);
				}
				if (textView != null) {
					textView.setVisibility(View.GONE);
				}

			} else {
				if (heading != null) {
					heading.setVisibility(View.VISIBLE);
				}
				if (divider != null) {
					divider.setVisibility(View.VISIBLE);
				}
				if (textView != null) {
					textView.setText(trackInfoDescription);
					textView.setVisibility(View.VISIBLE);

					// restore the saved scroll position
					final ScrollView scrollView = (ScrollView) trackInfoView
							.findViewById(R.id.scrollview);

					if (scrollView != null) {
						// Posted so the scroll happens after the new text has been laid out.
						scrollView.post(new Runnable() {
							@Override
							public final void run() {
								scrollView.scrollTo(0, trackInfoScrollY);
							}
						});
					}
				}
			}
		} // DIALOG_TRACK_INFO
			break;

		case DIALOG_TRACK_INFO_PROGRESS: {
			// Chooses a lookup for the pending item; without one the progress dialog is removed.
			final AudioItem item = pendingTrackInfoItem;

			if (item != null) {

				// Live streams run a StreamInfoTask only when isNewHtml finds the uri different
				// from lastHtml; otherwise the info dialog opens at once with the empty result.
				if (item.type.isLiveStream()) {
					if (isNewHtml(item.uri)) {

						pendingTrackInfoItem = item;

						final StreamInfoTask.ResultListener listener = new Audio604174_TrackInfoResultListener(this, item);

						final StreamInfoTask task = new StreamInfoTask(listener);
						trackInfoTaskRunner = task;
						task.execute(item.uri);

					} else {
						showTrackInfo(item, LoadResult.empty());
					}
				} else { // item not live

					pendingTrackInfoItem = item;

					final TrackInfoListener listener = new Audio604174_TrackInfoLoadedListener(this, item);

					// Assets are opened from the app's assets as a file descriptor: folder "music"
					// and uri "a.mp3" give "music/a.mp3", while a null or empty folder uses the
					// uri alone. Other items go to RemoteInfoTask with their uri.
					if (item.isAsset()) {

						final AssetInfoTask task = new AssetInfoTask(listener);
						trackInfoTaskRunner = task;

						try {
							final String folder = playlist != null ? playlist.folder : null;
							final String assetPath = folder != null && !"".equals(folder)
									? folder + "/" + item.uri : item.uri;

							task.execute(getAssets().openFd(assetPath));

						} catch (final IOException e) {
							// If the asset cannot be opened the lookup is abandoned, and the
							// progress dialog's removal is posted so it runs after the current
							// show call.
							e.printStackTrace();

							trackInfoTaskRunner = null;
							pendingTrackInfoItem = null;

							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(DIALOG_TRACK_INFO_PROGRESS);
									}
								});
							}
						}

					} else {

						final RemoteInfoTask task = new RemoteInfoTask(listener);
						trackInfoTaskRunner = task;
						task.execute(item.uri);
					}
				}
			} else {
				// The removal is posted so it runs after the current show call returns.
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(DIALOG_TRACK_INFO_PROGRESS);
						}
					});
				}
			}
		} // DIALOG_TRACK_INFO_PROGRESS
			break;

		default:
			break;
		}
	}

	/**
	 * Checks the submenu entries matching the current modes; repeat modes other than ONE_TRACK and
	 * ALL_TRACKS check the off entry.
	 */
	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {

		int menuId = 0;

		final MenuItem shuffleParent = menu.findItem(R.id.shuffle_mode);

		if (shuffleParent != null) {

			final SubMenu shuffleMenu = shuffleParent.getSubMenu();

			if (shuffleMenu != null) {

				// get corresponding shuffle_mode_XXX id.
				menuId = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off
						: R.id.shuffle_mode_on;

				// now find the item to 'check'.
				final MenuItem selectedItem = shuffleMenu.findItem(menuId);

				if (selectedItem != null) {
					selectedItem.setChecked(true);
				}
			}
		}

		// set up the repeat mode.
		final MenuItem repeatParent = menu.findItem(R.id.repeat_mode);

		if (repeatParent != null) {

			final SubMenu repeatMenu = repeatParent.getSubMenu();

			if (repeatMenu != null) {

				final Playlist.RepeatMode repeatMode = getRepeatMode();

				// get corresponding repeat_mode_XXX id.
				switch (repeatMode) {
				case ONE_TRACK:
					menuId = R.id.repeat_mode_single;
					break;

				case ALL_TRACKS:
					menuId = R.id.repeat_mode_all;
					break;

				default:
					menuId = R.id.repeat_mode_off;
					break;
				}

				// now find the item to 'check'.
				final MenuItem selectedItem = repeatMenu.findItem(menuId);
				if (selectedItem != null) {
					selectedItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Codes 1 to 3 match those passed by setRingtoneWithPermission, and a grant applies the type
	 * to pendingTrackIndex. The pending fields are cleared for every code, granted or not.
	 */
	@Override
	public void onRequestPermissionsResult(final int requestCode, final String[] permissions,
			final int[] grantResults) {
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
			break;
		}

		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * For expandable playlists the manager's status decides: EXPANDED starts a new expansion,
	 * SAVED reloads the file with a 24-hour age limit, and other statuses do nothing here.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdManager.refresh();

			final PlaylistStatus status = Audio604174_PlaylistManager
					.readStatus(this);

			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}

			if (status == PlaylistStatus.SAVED) {
				startPlaylistLoad(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * Called during a configuration change; the flag is cleared in the next onPause.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		configChanging = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Keys match those read in onCreate. The info dialog's scroll is captured only while it shows;
	 * otherwise the key is left out and onCreate reads 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {

		super.onSaveInstanceState(savedInstanceState);

		if (pendingTrackInfoItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo",
					pendingTrackInfoItem);
		}

		savedInstanceState.putString("LastBad7Html", lastHtml);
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
		savedInstanceState
				.putString("TrackInfoDescription", trackInfoDescription);

		savedInstanceState.putBoolean("StartProgressWhenActionReady",
				refreshInProgress);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable",
				playlistExpandable);

		savedInstanceState.putString("StatusText", statusText);
	}

	/**
	 * Binds both services, registers the three receivers and refreshes the controls; onStop
	 * reverses each step.
	 */
	@Override
	public void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		// make sure we are bound to the service
		if (!serviceBound && !bindRequested) {

			// Set before binding, so a selectTrack before the connection arrives does not bind a
			// second time.
			bindRequested = true;

			Intent intent = new Intent("net.mivorio.dev528355.app520497.audio.action.START", null,
					this, AudioService.class);
			intent.putExtra("net.mivorio.dev528355.app520497.extra.PLAYER_TYPE", 0);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		// cacheBound is set right after bindService, ahead of onServiceConnected, so onStop
		// unbinds a bind still in flight.
		if (!cacheBound) {
			bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
			cacheBound = true;
		}

		// Receivers are created only when null and nulled in onStop, so each onStart/onStop pair
		// registers and unregisters them once with the local broadcast manager.
		if (audioServiceReceiver == null) {

			final IntentFilter filter = new IntentFilter(
					"net.mivorio.dev528355.app520497.broadcast.STATE_CHANGED");
			filter.addAction("net.mivorio.dev528355.app520497.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("net.mivorio.dev528355.app520497.broadcast.POSITION_CHANGED");
			filter.addAction("net.mivorio.dev528355.app520497.broadcast.TRACK_CHANGED");
			filter.addAction("net.mivorio.dev528355.app520497.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();

			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver,
						filter);
			}
		}

		if (ringtoneReceiver == null) {

			final IntentFilter filter = new IntentFilter(
					"net.mivorio.dev528355.app520497.SetRingtoneService.RINGTONE_SET");
			filter.addAction("net.mivorio.dev528355.app520497.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();

			if (ringtoneReceiver != null) {
				localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistReceiver == null) {

			final IntentFilter filter = new IntentFilter(
					"net.mivorio.dev528355.app520497.Audio604174.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("net.mivorio.dev528355.app520497.Audio604174.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("net.mivorio.dev528355.app520497.Audio604174.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("net.mivorio.dev528355.app520497.Audio604174.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("net.mivorio.dev528355.app520497.Audio604174.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();

			if (playlistReceiver != null) {
				localBroadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

		// update ui after bindings & receivers registered.
		refreshPlaybackUi();
	}

	/**
	 * Rebuilds the controls from the service: full state when it holds this playlist, idle state
	 * otherwise.
	 */
	private void refreshPlaybackUi() {

		// Looked up on every call because onStop clears the field.
		seekBar = (SeekBar) findViewById(R.id.seekbar);

		if (seekBar != null) {
			if (audioService != null && isCurrentPlaylistPlaying()) {

				seekBar.setEnabled(true);

				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());

					// Update the current track text.
					if (trackTitleView == null
							|| statusText == null
							|| statusText.equals(getString(R.string.no_track))) {
						// The title is replaced only when none is shown yet or it is the no_track
						// placeholder, so text set by a broadcast is kept.
						setTrackTitle(audioService.getNowPlayingText());
					}
					final int currentPosition = audioService.getPosition();

					if (currentPosition != -1) {
						seekBar.setProgress(currentPosition);
						setCurrentTimeText(TimeFormatter
								.format(currentPosition));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}

					final int duration = audioService.getDuration();

					if (duration != -1) {
						setTotalTimeText(TimeFormatter.format(duration));
					} else {
						setTotalTimeText("0:00");
					}

					// Queue a refresh for playing tracks.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}

				} else {
					seekBar.setProgress(0);
				}

				// User drags seek the service only while it still holds this playlist; the time
				// label follows the thumb either way.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged(final SeekBar bar,
							final int progress, final boolean fromUser) {
						if (fromUser && audioService != null) {

							if (isCurrentPlaylistPlaying()) {
								audioService.seekTo(progress);
							}

							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}

					@Override
					public final void onStartTrackingTouch(final SeekBar bar) {
					}

					@Override
					public final void onStopTrackingTouch(final SeekBar bar) {
					}
				});

				// update the play-pause buttons
				updatePlayPauseButtons(audioService.isPlaying());
				return;
			}

			// Idle state: seek bar disabled at 0, play button, 0:00 labels, the no_track title,
			// blinking stopped and rows redrawn.
			seekBar.setEnabled(false);
			seekBar.setProgress(0);

			updatePlayPauseButtons(false);

			setCurrentTimeText("0:00");
			setTotalTimeText("0:00");

			setTrackTitle(getString(R.string.no_track));

			resetBlink();

			final RecyclerView.Adapter adapter = recyclerView.getAdapter();

			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Stops blinking and leaves the time visible; does nothing before the time label has been
	 * looked up.
	 */
	private void resetBlink() {
		if (blinkHelper != null && currentTimeView != null) {
			blinkHelper.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Saves an expandable playlist, cancels the cache sync, unbinds both services, unregisters the
	 * receivers and collapses refresh progress.
	 */
	@Override
	public void onStop() {
		super.onStop();

		// Skipped while the manager is busy, so a running load or expansion is not overwritten.
		if (playlistExpandable && !Audio604174_PlaylistManager.isBusy(this)) {
			savePlaylistState();
		}

		// dispose of cache task
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		if (cacheBound) {
			unbindService(cacheServiceConnection);
			cacheBound = false;
		}

		// A bind still in flight is undone too, and bindRequested is cleared, so the next onStart
		// binds again.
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

		// View references are dropped; later calls look them up again.
		trackTitleView = null;
		seekBar = null;

		collapseRefreshAction();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR broadcasts.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context,
				final Intent intent) {

			final String action = intent.getAction();

			if (!"net.mivorio.dev528355.app520497.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"net.mivorio.dev528355.app520497.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Applies playlist manager results: loaded and expanded playlists replace the current one, a
	 * missing file triggers an expansion, and an expansion error ends refresh progress.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context,
				final Intent intent) {

			final String action = intent.getAction();

			if ("net.mivorio.dev528355.app520497.Audio604174.PlaylistManager.broadcast.PLAYLIST_LOADED"
					.equals(action)) {

				// Computed before the playlist field is replaced, so it compares the service's
				// list with the previous one: true when the service has none or holds the earlier
				// version of this playlist.
				final boolean updateService = audioService != null
						&& (audioService.getPlaylist() == null
						|| audioService.getPlaylist().matches(playlist));

				// Modes are read before the new playlist replaces the field, then written onto it.
				final Playlist.RepeatMode repeatMode = getRepeatMode();
				final Playlist.ShuffleMode shuffleMode = getShuffleMode();

				final Playlist pl = Audio604174_PlaylistManager
						.getCurrentPlaylist();

				if (pl != null) {

					playlist = pl;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// syncServicePlaylist carries the current track over and hands the list to the
					// service when allowed; setPlaylist below repeats the handover when
					// updateService is true.
					syncServicePlaylist(playlist);

					refreshList();

					updateModeIcons();

					// The loaded list is written back right away.
					savePlaylistState();

					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}

					refreshPlaybackUi();

					// As in onServiceConnected, a service paused on this playlist restarts the
					// blink.
					if (audioService != null && isCurrentPlaylistPlaying()
							&& audioService.getState() == AudioService.PlaybackState.Paused) {
						if (blinkHelper != null) {
							blinkHelper.start();
						}
					}
				}

			} else if ("net.mivorio.dev528355.app520497.Audio604174.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {

				// there is no cached playlist
				expandPlaylist();

			} else if ("net.mivorio.dev528355.app520497.Audio604174.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {

				// Expansion takes the same steps as loading, without the immediate save, and ends
				// the refresh progress.
				final boolean updateService = audioService != null
						&& (audioService.getPlaylist() == null
						|| audioService.getPlaylist().matches(playlist));

				final Playlist.RepeatMode repeatMode = getRepeatMode();
				final Playlist.ShuffleMode shuffleMode = getShuffleMode();

				final Playlist pl = Audio604174_PlaylistManager
						.getCurrentPlaylist();

				if (pl != null) {
					playlist = pl;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					refreshList();

					updateModeIcons();

					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}
				}

				collapseRefreshAction();
			} else if (!"net.mivorio.dev528355.app520497.Audio604174.PlaylistManager.broadcast.PLAYLIST_SAVED"
					.equals(action)
					&& "net.mivorio.dev528355.app520497.Audio604174.PlaylistManager.broadcast.ERROR"
					.equals(action)) {
				// Only the ERROR broadcast reaches here, while PLAYLIST_SAVED falls through; the
				// STATUS extra is parsed with valueOf, and only ERROR_EXPANDING stops the refresh
				// progress.
				final String statusStr = intent
						.getStringExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.STATUS");
				if (statusStr != null) {
					final PlaylistStatus status = PlaylistStatus
							.valueOf(statusStr);

					switch (status) {
					case ERROR_EXPANDING:
						collapseRefreshAction();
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
		public void onReceive(final Context context,
				final Intent intent) {
		}
	}

	/**
	 * Mirrors AudioService broadcasts into the controls, ignoring every one while the service
	 * holds another playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context,
				final Intent intent) {

			final String action = intent.getAction();

			if (!isCurrentPlaylistPlaying()) {
				// not our playlist
				return;
			}

			if ("net.mivorio.dev528355.app520497.broadcast.STATE_CHANGED".equals(action)) {

				final String stateStr = intent
						.getStringExtra("net.mivorio.dev528355.app520497.extra.STATE");
				intent.getIntExtra("net.mivorio.dev528355.app520497.extra.PLAYER_TYPE", 0);

				switch (AudioService.PlaybackState.valueOf(stateStr)) {

				// Preparing already shows the pause button, stops blinking and resets the time to
				// 0:00.
				case Preparing:
					if (audioService != null) {
						setTrackTitle(audioService.getNowPlayingText());
					}

					updatePlayPauseButtons(true);
					resetBlink();

					// reset seekbar to time zero.
					if (seekBar != null) {
						seekBar.setProgress(0);
					}

					setCurrentTimeText("0:00");
					break;

				case Stopped:
					// The seek bar is looked up again when the field is null.
					if (seekBar == null) {
						seekBar = (SeekBar) findViewById(R.id.seekbar);
					}

					// reset seekbar to time zero.
					if (seekBar != null) {
						seekBar.setProgress(0);
					}

					setCurrentTimeText("0:00");

					updatePlayPauseButtons(false);

					resetBlink();

					// A real title is cleared to empty; the no_track placeholder is left.
					if (statusText != null
							&& !statusText.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}
					break;

				case Playing:
					// Playing rebuilds the whole control state, which also restarts
					// progressUpdater.
					refreshPlaybackUi();

					updatePlayPauseButtons(true);

					resetBlink();
					break;

				// Paused keeps the position and makes it blink.
				case Paused:
					updatePlayPauseButtons(false);

					if (blinkHelper != null) {
						blinkHelper.start();
					}
					break;

				default:
					break;
				}

				// Rows redraw after any state broadcast so they reflect the new state.
				final RecyclerView.Adapter adapter = recyclerView.getAdapter();

				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}

			} else if ("net.mivorio.dev528355.app520497.broadcast.POSITION_CHANGED".equals(action)) {

				if (seekBar != null) {

					final int position = intent.getIntExtra(
							"net.mivorio.dev528355.app520497.extra.SEEK_POSITION", 0);

					seekBar.setProgress(position);

					setCurrentTimeText(TimeFormatter.format(position));
				}

			} else if ("net.mivorio.dev528355.app520497.broadcast.NOW_PLAYING_TEXT_CHANGED"
					.equals(action)) {

				String titleText = intent
						.getStringExtra("net.mivorio.dev528355.app520497.extra.NOW_PLAYING_TEXT");

				// Empty text shows no_track; while the service is stopped and a real title is
				// shown, the new text is replaced by empty so the cleared title stays.
				if (titleText == null || titleText.length() == 0) {
					titleText = getString(R.string.no_track);
				} else if (audioService != null
						&& audioService.getState() == AudioService.PlaybackState.Stopped
						&& statusText != null
						&& !statusText.equals(getString(R.string.no_track))) {
					titleText = "";
				}

				setTrackTitle(titleText);

			} else if (!"net.mivorio.dev528355.app520497.broadcast.TRACK_CHANGED".equals(action)
					&& "net.mivorio.dev528355.app520497.broadcast.ERROR".equals(action)) {
				// ERROR shows the service's message in the title line; TRACK_CHANGED is not acted
				// on here.
				final String errorMessage = intent
						.getStringExtra("net.mivorio.dev528355.app520497.extra.ERROR_MESSAGE");

				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	// brings the cache states of the playlist items in line with the files and the player
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
		/**
		 * Set by the cache connection before execute; doInBackground reads its playlist,
		 * audioService and audioCacheService on the background thread.
		 */
		Audio604174 owner;

		@Override
		protected final Boolean doInBackground(final Void... params) {
			Playlist currentPlaylist = owner.playlist;
			AudioService player = owner.audioService;

			boolean changed = false;

			// Without a playlist and a connected cache service nothing runs and the result is
			// false.
			if (currentPlaylist != null && owner.audioCacheService != null) {

				final boolean cacheOnDeviceStorage = CacheSettings.isEnabled();
				final boolean autoDownloadCache = CacheSettings.isAutoDownloadEnabled();

				// With a player the current item is known, so playback states are synced as well
				// as files.
				if (player != null) {
					final boolean isCurrentPlaylist = currentPlaylist
							.matches(player.getPlaylist());
					// AudioItem.empty() represents no current item when the service holds another
					// playlist, so matches is never called with null.
					final AudioItem currentItem = isCurrentPlaylist ? player
							.getCurrentItem() : AudioItem.empty();

					final int playlistSize = currentPlaylist.size();

					for (int i = 0; i < playlistSize && !isCancelled(); i++) {

						final AudioItem item = currentPlaylist.getItem(i);

						if (item == null) {
							continue;
						}

						final String uri = item.uri;
						final boolean itemIsCurrentItem = item.matches(currentItem);

						// Only items the cache reports through isDownloaded are reconciled against
						// disk.
						if (owner.audioCacheService.isDownloaded(uri)) {

							final CacheItem cacheItem = owner.audioCacheService
									.getCacheItem(uri);

							// A downloaded flag survives only when device-storage caching is on
							// and the file exists; otherwise it is cleared.
							if (cacheItem.downloaded) {

								if (!(cacheOnDeviceStorage
										&& owner.isCachedFileAvailable(cacheItem.fileName))) {
									owner.audioCacheService.setDownloaded(uri,
											false);
									changed = true;
								}

							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {

								// A DOWNLOADED state without the flag gets the flag when the file
								// exists, and returns to NONE otherwise.
								if (cacheOnDeviceStorage
										&& owner.isCachedFileAvailable(cacheItem.fileName)) {
									owner.audioCacheService.setDownloaded(uri,
											true);
								} else {
									owner.audioCacheService.setStatus(uri,
											CacheItem.CacheState.NONE);
								}

								changed = true;
							}

							final CacheItem.CacheState cacheState = cacheItem.state;

							// QUEUED items start downloading when auto download is on; PLAYING or
							// STREAMING left on any item other than the service's current one
							// becomes STOPPED.
							if (autoDownloadCache
									&& cacheState == CacheItem.CacheState.QUEUED) {
								if (item.isCacheable()
										&& !item.type.isLiveStream()) {
									owner.audioCacheService.downloadFile(item.uri);
								}
							} else if ((cacheState == CacheItem.CacheState.PLAYING
									|| cacheState == CacheItem.CacheState.STREAMING)
									&& (!isCurrentPlaylist || !itemIsCurrentItem)) {
								owner.audioCacheService.setStatus(uri,
										CacheItem.CacheState.STOPPED);
								changed = true;
							}
						}

						// update cache state based on audioService
						if (isCurrentPlaylist && itemIsCurrentItem) {

							// The current item's state follows the player: STREAMING or PLAYING
							// while playing, PAUSED while paused; a stopped player leaves it
							// unchanged.
							if (player.isPlaying()) {

								if (player.isStreaming()) {
									owner.audioCacheService.setStatus(uri,
											CacheItem.CacheState.STREAMING);
								} else {
									owner.audioCacheService.setStatus(uri,
											CacheItem.CacheState.PLAYING);
								}

								changed = true;
							} else if (player.isPaused()) {
								owner.audioCacheService.setStatus(uri,
										CacheItem.CacheState.PAUSED);
								changed = true;
							}
						}
					}
				} else {

					// Without a player only the file checks run; items whose state already agrees
					// are skipped by continue, and each other downloaded item counts as a change.
					final int playlistSize = currentPlaylist.size();

					for (int i = 0; i < playlistSize && !isCancelled(); i++) {

						final AudioItem item = currentPlaylist.getItem(i);

						if (item == null) {
							continue;
						}

						final String uri = item.uri;

						if (owner.audioCacheService.isDownloaded(uri)) {
							final CacheItem cacheItem = owner.audioCacheService
									.getCacheItem(uri);

							if (cacheItem.downloaded) {

								if (cacheOnDeviceStorage
										&& owner.isCachedFileAvailable(cacheItem.fileName)) {
									continue;
								}

								owner.audioCacheService.setDownloaded(uri,
										false);
							} else {
								if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
									continue;
								}

								if (cacheOnDeviceStorage
										&& owner.isCachedFileAvailable(cacheItem.fileName)) {
									owner.audioCacheService.setDownloaded(uri,
											true);
								} else {
									owner.audioCacheService.setStatus(uri,
											CacheItem.CacheState.NONE);
								}
							}

							changed = true;
						}
					}
				}
			}

			// True when any state was written, telling onPostExecute to redraw.
			return changed;
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(final Boolean result) {

			// Runs on the main thread; rows redraw only when the task finished uncancelled and
			// changed something.
			if (!isCancelled() && result && owner.recyclerView != null) {
				final RecyclerView.Adapter adapter = owner.recyclerView
						.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
