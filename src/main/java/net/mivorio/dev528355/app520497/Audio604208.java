/*
 * Shows a fixed audio playlist, drives playback through a bound AudioService and keeps a bound
 * AudioCacheService's per-track download states in step with the list. onCreate either builds the
 * playlist straight from resource arrays or asks the playlist manager service to load or expand
 * it. The manager's answers arrive as local broadcasts that replace s_currentPlaylist and hand it
 * to the audio service. onStart binds both services and registers three receivers, and onStop
 * undoes all of it; playback broadcasts then drive the seek bar, time labels, play and pause
 * buttons and the blinking paused indicator. Row context menus open a track info dialog fetched in
 * the background, set a track as a ringtone, notification or alarm sound after permission checks,
 * share it, or manage its cached download.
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

public class Audio604208 extends MivorioActivity
						 implements View.OnClickListener,
									PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {

	//===========================================================================================================
	// Fields
	//===========================================================================================================
	private static boolean defaultFlag = true;

	/**
	 * Static, so every instance of this activity shares one policy object; shouldShowAds asks it
	 * whether ads may appear here.
	 */
	private static MivorioActivity.AdPolicy adHelper = new MivorioActivity.AdPolicy();

	/**
	 * Set by applyColors only when it is given a color other than -1, and painted onto the music
	 * controls panel at once.
	 */
	private int backgroundColor;
	/**
	 * Last text passed to setTrackTitle, kept even when the title view is missing. It is saved in
	 * the instance state, and other methods compare it with the no_track string to decide whether
	 * the title may be replaced or blanked.
	 */
	private String statusText;

	/**
	 * Set from the binder in audioConn and cleared in onDestroy. Binding is asynchronous, so
	 * nearly every playback path checks it for null before use.
	 */
	private AudioService audioService;
	/**
	 * Registered in onStart only while null, and unregistered and nulled again in onStop, so null
	 * always means "not registered".
	 */
	private AudioServiceReceiver s_audioReceiver;
	/**
	 * onStart sets this true right after calling bindService, before the connection callback
	 * arrives, so onStop unbinds even when the connection never completed.
	 */
	private boolean cacheBound;
	private AudioCacheService cacheService;
	private SetRingtoneReceiver s_ringtoneReceiver;
	private PlaylistManagerReceiver s_playlistReceiver;
	private LocalBroadcastManager broadcastManager;

	/**
	 * Started each time the cache service connects and cancelled in onStop, so at most one sync
	 * runs per start.
	 */
	private CacheSyncTask cacheTask;

	private View trackInfoView;
	/**
	 * Vertical scroll offset of the track info dialog's scroll view. It is saved in
	 * onSaveInstanceState and reapplied after the description text is set.
	 */
	int m_trackInfoScrollY;
	String m_trackInfoTitle;
	String m_trackInfoAlbum;
	String m_trackInfoArtist;
	String m_trackInfoYear;
	/**
	 * Multi-line stream status text built by fillTrackInfo; when empty, the dialog hides that
	 * whole section.
	 */
	String m_trackInfoShoutcast;
	String m_trackInfoDescription;
	/**
	 * Item whose info is being looked up. It is saved as a Parcelable, so after rotation onCreate
	 * treats a lookup as still pending.
	 */
	AudioItem m_trackInfoItem;
	/**
	 * The running lookup, cancelled when the progress dialog is cancelled or the activity is
	 * destroyed.
	 */
	TrackInfoTask m_trackInfoTask;
	/**
	 * Uri of the last live stream whose lookup brought back no data. A stream with this same uri
	 * is not queried again, and basic info is shown instead.
	 */
	volatile String lastBadHtml;

	/**
	 * True when the resource arrays describe a playlist the manager has to expand. It gates
	 * loading in onCreate, saving in onStop and reloading in onRestart, and survives rotation
	 * through the saved state.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, track 0 is played as soon as both the playlist and the service are available;
	 * refreshPlaylistView and the service connection each clear it once acted on.
	 */
	private boolean autoPlayPending;
	/**
	 * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
	 */
	private boolean retaining;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * Refresh menu item whose expanded action view shows progress. It is null until the options
	 * menu is created, and stays null when the refresh item is removed.
	 */
	private MenuItem refreshItem;
	/**
	 * Records a progress request made before refreshItem existed; onCreateOptionsMenu replays it.
	 * It is saved in the instance state so a rotation during expansion keeps the spinner.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Whether the options menu keeps the refresh item. It is set when the playlist is expandable
	 * and saved across rotation.
	 */
	private boolean needRefreshAction;

	/**
	 * True while the track info dialog is on screen. It is saved so the dialog is refilled after
	 * rotation, and the dialog's OK and cancel handlers clear it.
	 */
	boolean m_showingTrackInfo;

	/**
	 * The playlist this screen shows. On connect it may be swapped for the service's own instance
	 * when their identities match, and a manager load or expansion replaces it.
	 */
	private Playlist s_currentPlaylist;

	private PendingTask pendingTask;

	/**
	 * Looked up by updatePlaybackUi and resetProgress and nulled in onStop, so it is fetched again
	 * after a restart.
	 */
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * Passed only to TrackLabels.getLabel to build a fallback share text; stays -1 unless assigned
	 * elsewhere.
	 */
	int currentIndex = -1;

	/**
	 * Ringtone kind awaiting a permission: 1 ringtone, 2 notification, 3 alarm, -1 none. The same
	 * number is the permission request code, which is how onRequestPermissionsResult knows which
	 * kind to apply.
	 */
	private int pendingRequestCode = -1;
	/**
	 * Playlist row waiting for the pending ringtone kind; -1 when nothing is pending. Every
	 * outcome of a permission request resets both fields to -1.
	 */
	private int pendingTrackIndex = -1;

	/**
	 * Read from preferences in onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * Created once by showToast and reused, so a new message replaces the text of the same toast
	 * rather than making a new one.
	 */
	private Toast toast = null;

	/**
	 * Color for the controls and for indicators that are on; applyThemeColor recomputes both
	 * colors from the theme or from a given color.
	 */
	private int activeColor = 0xdfffffff;
	/**
	 * Color for indicators that are off; applyThemeColor derives it from the toolbar theme's
	 * secondary text color.
	 */
	private int inactiveColor = 0xdfffffff;

	/**
	 * serviceBound is set by the connection callback; bindingPending is set as soon as bindService
	 * is called. onStart binds only when both are false, and onStop unbinds when either is true,
	 * so a bind still in progress is undone as well.
	 */
	private boolean serviceBound = false;
	private boolean bindingPending = false;

	/**
	 * Each of these four flags gates adding its context menu entry and acting on that entry when
	 * it is chosen.
	 */
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean contextShareEnabled = true;

	private boolean shareOptionEnabled = true;

	/**
	 * Flipped on every blink tick; its value before the tick decides whether that tick shows or
	 * hides the current time.
	 */
	private boolean blinkVisible = false;

	/**
	 * Created while the activity is being constructed on the main thread, so runnables posted from
	 * lookup callbacks run on the main thread where dialogs may be changed.
	 */
	private final Handler handler = new Handler();

	/**
	 * Display rotation captured in onCreate.
	 */
	private int lastRotation = -1;
	/**
	 * Row requested through the "AutoPlayTrack" extra on a fresh start. It is played once when
	 * both the playlist and the service are ready, then reset to -1.
	 */
	private int autoPlayTrack = -1;

	//-----------------------------------------------------------------------------------------------------------
	// Audio Service Connection
	//-----------------------------------------------------------------------------------------------------------
	private ServiceConnection audioConn = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName className, IBinder iservice) {
			// The binder exposes the service object through serviceReference; once it is stored,
			// updatePlaybackUi can read the service's state.
			ServiceBinder binder = (ServiceBinder)iservice;
			audioService = (AudioService)binder.serviceReference.get();
			serviceBound = true;
			updatePlaybackUi();

			// Our blinking time indicator might need to be updated if the current track is paused.
			if (audioService != null && isPlayingCurrentPlaylist()
					&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				startBlink();
			}

			// Sync the service's playlist with ours.
			if (s_currentPlaylist != null && audioService != null) {
				Playlist p = audioService.getPlaylist();
				if (p != null && p.size() != 0) {
					// The service has a playlist. If it has the same id as ours, use the one known by the service.
					if (s_currentPlaylist.isSameAs(p)) {
						// Adopting the service's object means later index changes and shuffles
						// made by this screen act on the very list the service plays.
						s_currentPlaylist = p;
						audioService.retryCount = 0;
						audioService.setAutoResume(false);
						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(p);
						}
					}
				} else {
					// If the service has no playlist or one that is empty,
					// give the current one that we know about to the service.
					audioService.setPlaylist(s_currentPlaylist);
					audioService.retryCount = 0;
					audioService.setAutoResume(false);
				}
				// A requested track starts only when the service is stopped, or paused on a
				// playlist of another identity. Example: the service had an empty list, so ours
				// was just handed over and sameService is true; paused it leaves the track alone,
				// stopped it plays autoPlayTrack. The request is used up either way.
				if (autoPlayTrack >= 0) {
					boolean sameService = s_currentPlaylist.isSameAs(audioService.getPlaylist());
					if (audioService.isStopped() || ((audioService.isPaused() && !sameService))) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}
			// Runs even without a playlist, so the indicators always show the saved modes.
			updateIndicators();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// Only the bound flag is cleared here; the service reference itself is cleared in
			// onDestroy.
			serviceBound = false;
		}
	};

	//-----------------------------------------------------------------------------------------------------------
	// Cache Service Connection
	//-----------------------------------------------------------------------------------------------------------
	private ServiceConnection cacheConn = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName className, IBinder iservice) {
			ServiceBinder binder = (ServiceBinder)iservice;
			// The activity's own cache file is merged into the shared audio_cache.dat and deleted
			// first. Then CacheSyncTask reconciles every playlist row with the cache in the
			// background; it reads cacheService through the activity, so the field must be set
			// before the task runs.
			cacheService = (AudioCacheService)binder.serviceReference.get();
			cacheBound = true;

			cacheService.setCurrentFile("audio_cache.dat");

			// Merge the cache data of this activity.
			cacheService.mergeAndDelete("Audio604208_cache.dat");
			cacheTask = new CacheSyncTask();
			cacheTask.activity = Audio604208.this;
			cacheTask.execute();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// Clearing the flag lets the next onStart bind again.
			cacheBound = false;
			pendingTask = null;
		}
	};

	// Toggles the visibility of the current time while playback is paused.
	private BlinkTimer blinkHelper = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			// Each tick shows the time when blinkVisible is true and hides it otherwise, then
			// flips the flag, so two ticks make one on and off cycle.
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

	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			// Updates the bar and time label once, then reposts itself one second later while the
			// service is playing. When playback stops the chain ends, and updatePlaybackUi starts
			// a new one on the next refresh. A position of -1 means none, and the label falls back
			// to 0:00.
			if (audioService != null) {
				if (seekBar != null) {
					int pos = audioService.getCurrentPosition();
					if (pos != -1) {
						seekBar.setProgress(pos);
						setCurrentTimeText(TimeFormatter.format(pos));
					} else {
						seekBar.setProgress(pos);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	//-----------------------------------------------------------------------------------------------------------
	// updateRefreshProgress
	//-----------------------------------------------------------------------------------------------------------
	private void updateRefreshProgress() {

		// Expanding the item's action view shows the progress. Before the options menu exists the
		// request is stored instead, and onCreateOptionsMenu replays it.
		if (refreshItem != null) {
			MenuItemCompat.expandActionView(refreshItem);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	//-----------------------------------------------------------------------------------------------------------
	// stopRefreshProgress
	//-----------------------------------------------------------------------------------------------------------
	private void stopRefreshProgress() {

		if (refreshItem != null) {
			MenuItemCompat.collapseActionView(refreshItem);
		}
		// The stored request is dropped too, so a later menu creation doesn't start the spinner
		// again.
		startProgressWhenReady = false;
	}

	//-----------------------------------------------------------------------------------------------------------
	// updatePlaybackUi
	//-----------------------------------------------------------------------------------------------------------
	private void updatePlaybackUi() {

		// Fetched again on every call because onStop nulls the field. A layout without a seek bar
		// leaves the whole playback area untouched.
		seekBar = (SeekBar)findViewById(R.id.seekbar);

		if (seekBar == null)
			return;

		// When the service is unbound or plays another playlist, the controls show an idle state
		// for this screen: disabled bar, play button, 0:00 times, the no_track title and no
		// blinking. The adapter rebinds its rows so they stop reflecting the other list's track.
		if (audioService == null || !isPlayingCurrentPlaylist()) {

			seekBar.setEnabled(false);
			seekBar.setProgress(0);

			updatePlayPauseButtons(false);

			setCurrentTimeText("0:00");
			setTotalTimeText("0:00");
			setTrackTitle(getString(R.string.no_track));

			stopBlink();

			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}

			return;
		}

		seekBar.setEnabled(true);

		// Duration and position are read only once the player is prepared; before that, progress
		// goes to 0 and the bar's max keeps its old value.
		if (audioService.isPrepared()) {
			int max = audioService.getDuration();
			seekBar.setMax(max);
			// The title comes from the service only when the view isn't cached, no text is set, or
			// the no_track placeholder is showing. playTrack and onStop null the cached view to
			// force a reload, so otherwise an error or status text set by a broadcast stays on
			// screen.
			if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
				setTrackTitle(audioService.getNowPlayingText());
			}
			int pos = audioService.getCurrentPosition();
			if (pos != -1) {
				seekBar.setProgress(pos);
				setCurrentTimeText(TimeFormatter.format(pos));
			} else {
				seekBar.setProgress(0);
				setCurrentTimeText("0:00");
			}
			max = audioService.getDuration();
			if (max != -1) {
				setTotalTimeText(TimeFormatter.format(max));
			} else {
				setTotalTimeText("0:00");
			}
			// Starts the one-second progress chain only while the service is actually playing.
			if (audioService.isPlaying()) {
				seekBar.postDelayed(progressUpdater, 1000);
			}
		} else {
			seekBar.setProgress(0);
		}

		// Replaced on every call. Only user drags seek, and only when the service plays this
		// playlist; otherwise the label still follows the thumb without moving playback.
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				if (fromUser && audioService != null) {
					if (isPlayingCurrentPlaylist()) {
						audioService.seekTo(progress);
					}
					setCurrentTimeText(TimeFormatter.format(progress));
				}
			}
			@Override
			public final void onStartTrackingTouch(SeekBar seekBar) {
			}
			@Override
			public final void onStopTrackingTouch(SeekBar seekBar) {
			}
		});

		updatePlayPauseButtons(audioService.isPlaying());
	}

	//-----------------------------------------------------------------------------------------------------------
	// savePlaylist
	//-----------------------------------------------------------------------------------------------------------
	private void savePlaylist() {

		// The static setter must run before startService so the manager finds the current list
		// when it handles SAVE; it writes the list to PLAYLIST_FILENAME and broadcasts
		// PLAYLIST_SAVED.
		Intent intent = new Intent("net.mivorio.dev528355.app520497.Audio604208.PlaylistManager.action.SAVE", null, this, Audio604208_PlaylistManager.class);
		intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		Audio604208_PlaylistManager.setCurrentPlaylist(s_currentPlaylist);
		startService(intent);
	}

	//-----------------------------------------------------------------------------------------------------------
	// stopBlink
	//-----------------------------------------------------------------------------------------------------------
	private void stopBlink() {

		// Stopping in either blink phase leaves the time visible.
		if (blinkHelper != null && currentTimeView != null) {
			blinkHelper.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	//-----------------------------------------------------------------------------------------------------------
	// startBlink
	//-----------------------------------------------------------------------------------------------------------
	private void startBlink() {

		if (blinkHelper != null) {
			blinkHelper.start();
		}
	}

	//-----------------------------------------------------------------------------------------------------------
	// describeTrack
	//-----------------------------------------------------------------------------------------------------------
	private String describeTrack(AudioItem item) {

		// Builds "title (artist, album, year)" and leaves out empty parts, then appends the uri
		// when the item has a url. Example: title "Song", no artist, album "LP", year "1999", no
		// url gives "Song (LP, 1999)". An item without a title falls back to its uri alone, and a
		// null item to an empty name.
		String trackName = "";

		if (null == item) {

			trackName = "";

		} else if ((item.title != null) && (item.title.length() > 0)) {

			String trackTitle = item.title;

			if (trackTitle != null && ( item.artist != null && item.artist.length() > 0
					|| item.album != null && item.album.length() > 0
					|| item.year != null && item.year.length() > 0 )) {

				boolean artist = (item.artist != null) && (item.artist.length() > 0);
				boolean album = (item.album != null) && (item.album.length() > 0);
				boolean published = (item.year != null) && (item.year.length() > 0);

				trackTitle = trackTitle + " (";

				if (artist) {
					trackTitle = trackTitle + item.artist;
					if (album) {
						trackTitle = trackTitle + ", " + item.album;
						if (published) {
							trackTitle = trackTitle + ", " + item.year;
						}
					} else {
						if (published) {
							trackTitle = trackTitle + ", " + item.year;
						}
					}
				} else if (album) {
					trackTitle = trackTitle + item.album;
					if (published) {
						trackTitle = trackTitle + ", " + item.year;
					}
				} else if (published) {
					trackTitle = trackTitle + item.year;
				}
				trackTitle = trackTitle + ")";
			}

			// Separated by one space from whatever title text came before.
			if (item.hasUrl()) {
				if (trackTitle.length() > 0) {
					trackTitle = trackTitle + " ";
				}
				trackTitle = trackTitle + item.uri;
			}

			trackName = trackTitle;
		} else if (item.uri != null && item.uri.length() > 0) {

			trackName = item.uri;
		}

		// The name is always wrapped in the listening_to string, so the result still carries that
		// string's text even when the name is empty.
		return getString(R.string.listening_to, trackName);
	}

	//-----------------------------------------------------------------------------------------------------------
	// loadPlaylist
	//-----------------------------------------------------------------------------------------------------------
	private void loadPlaylist(long maxAgeInMilliseconds) {

		// Try to load the saved playlist...
		Intent intent = new Intent("net.mivorio.dev528355.app520497.Audio604208.PlaylistManager.action.LOAD", null, this, Audio604208_PlaylistManager.class);
		// onCreate passes 0 when a track info dialog is pending and one day otherwise; onRestart
		// passes one day. The manager's answer arrives as a broadcast: PLAYLIST_LOADED installs
		// the list, and PLAYLIST_NOT_LOADED starts an expansion.
		intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMilliseconds);
		startService(intent);
	}

	//-----------------------------------------------------------------------------------------------------------
	// showConfirmDialog
	//-----------------------------------------------------------------------------------------------------------
	private void showConfirmDialog(String msg, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {

		// Both buttons share one listener, which tells them apart by its which argument. Back or a
		// touch outside the dialog goes to cancelListener instead.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setMessage(msg).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener);

		AlertDialog dialog = builder.create();

		dialog.show();
	}

	/**
	 * Fills the track info fields from the given item and its stream metadata.
	 */
	private void fillTrackInfo(AudioItem item, LoadResult results) {

		// Only null, or the very object LoadResult.empty() returns, counts as "no metadata".
		// Example: item title "Radio" and song title "Tune" give "Radio", a blank line, then
		// "Tune". A status of 0 reads as offline, and each listener and bitrate line follows on
		// its own line.
		if (results != null && results != LoadResult.empty()) {
			String lineSeparator = System.getProperty("line.separator");
			m_trackInfoTitle = results.getSongTitle().length() > 0 ? item.title + lineSeparator + lineSeparator + results.getSongTitle() : item.title;
			m_trackInfoShoutcast = "";
			m_trackInfoShoutcast += getString(results.online == 0 ? R.string.metadata_status_offline : R.string.metadata_status_online) + lineSeparator;
			m_trackInfoShoutcast += getString(R.string.metadata_current_listeners, results.currentListeners, results.uniqueListeners) + lineSeparator;
			m_trackInfoShoutcast += getString(R.string.metadata_peak_listeners, results.peakListeners) + lineSeparator;
			m_trackInfoShoutcast += getString(R.string.metadata_max_listeners, results.maxListeners) + lineSeparator;
			m_trackInfoShoutcast += getString(R.string.metadata_bitrate, results.bitrate);
		} else {
			m_trackInfoTitle = item.title;
			m_trackInfoShoutcast = "";
		}
		// These three are always cleared, so their dialog sections stay hidden; the description
		// comes from the item itself.
		m_trackInfoArtist = "";
		m_trackInfoAlbum = "";
		m_trackInfoYear = "";
		m_trackInfoDescription = item.description;
	}

	/** Forgets the running track info lookup and the item it was for. */
	void clearTrackInfo() {
		m_trackInfoTask = null;
		m_trackInfoItem = null;
	}

	/** A new info dialog opens scrolled to the top. */
	void resetTrackInfoScroll() {
		m_trackInfoScrollY = 0;
	}

	/** Drops the built track info dialog so the next showDialog builds it for the new item. */
	void prepareTrackInfoDialog() {
		removeDialog(DIALOG_TRACK_INFO);
	}

	/**
	 * Called from lookup listeners. The task state is cleared at once, and the dialog swap is
	 * posted to the main thread's handler, because dialogs must be changed on the main thread.
	 */
	void showTrackInfo(final AudioItem item, final LoadResult results) {

		m_trackInfoTask = null;
		m_trackInfoItem = null;

		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {

					removeDialog(DIALOG_GETTING_TRACK_INFO);

					// The fields are filled before showDialog so that onPrepareDialog, which
					// showDialog triggers, finds them set.
					fillTrackInfo(item, results);
					m_trackInfoScrollY = 0;
					m_showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);

					hasNewBadHtml(item.uri);
				}
			});
		}
	}

	// Sets the shuffle indicator's icon and color for the given mode.
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {

		ImageButton shuffleImageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleImageButton != null) {
			// SHUFFLE only recolors the current drawable; the other modes also put back the plain
			// shuffle icon.
			switch (shuffleMode) {
			case SHUFFLE:
				shuffleImageButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;
			case SEQUENTIAL:
			default:
				shuffleImageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleImageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {

		// Turning shuffle on reorders our own list at once. The service's list is shuffled only
		// when hasSameOrder says its order differs from ours, so a list that matches ours, such as
		// the same object just shuffled, isn't shuffled twice.
		Playlist playlist = s_currentPlaylist;

		Playlist servicePlaylist = null;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}

		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			// Only shuffle the service's playlist if it isn't the same as ours.
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				boolean shouldShuffle = false;
				if (playlist != null) {
					shouldShuffle = (servicePlaylist.hasSameOrder(playlist) == false);
				} else {
					shouldShuffle = true;
				}
				if (shouldShuffle) {
					servicePlaylist.shuffle();
				}
			}
		}
		updateShuffleIndicator(shuffleMode);
		// Stored by enum name. getShuffleMode reads this value first, so the stored mode wins over
		// the playlist's own field from then on; commit writes it synchronously.
		SharedPreferences settings = getSharedPreferencesForPlaylist();
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(PREF_KEY_SAVED_SHUFFLE_MODE, shuffleMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	// Sets the repeat indicator's icon and color for the given mode.
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {

		ImageView repeatImageView = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatImageView != null) {
			switch (repeatMode) {
			case ALL_TRACKS:
				repeatImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatImageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
				repeatImageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;
			case ONE_TRACK:
				repeatImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				repeatImageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;
			case OFF:
			default:
				repeatImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatImageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {

		// Unlike shuffle, the service is told through its own setter instead of through its
		// playlist object, and our playlist's field is set directly.
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		Playlist playlist = s_currentPlaylist;
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIndicator(repeatMode);

		SharedPreferences settings = getSharedPreferencesForPlaylist();
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(PREF_KEY_SAVED_PLAYMODE, repeatMode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	private void updatePlayPauseButtons(boolean isPlaying) {

		// A playing service counts as playing for this screen only when its playlist is ours;
		// otherwise the play button shows. Both buttons are looked up lazily and cached.
		isPlaying = isPlaying && isPlayingCurrentPlaylist();

		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isPlaying) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (isPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Returns true if the given string is set and differs from the last recorded bad one.
	 */
	private boolean hasNewBadHtml(String html) {

		// With no bad uri recorded yet, every non-null uri counts as new, so the first lookup of
		// any stream is always tried.
		return (html != null) && !html.equals(lastBadHtml);
	}

	// Returns true if the cache service knows a local file for the given path and that file exists.
	private boolean hasCachedFile(String path) {

		// Maps the cache entry's name to a path through the cache service and checks that the file
		// is on disk. Returns false when the cache service is unbound or the name is null or
		// empty.
		return cacheService != null && path != null && path.length() > 0 && new File(cacheService.getFilePath(path)).exists();
	}

	private void requestStoragePermissionAndSet(final int ringtoneType, int index) {

		// The kind doubles as the permission request code, and the row is kept in
		// pendingTrackIndex, so onRequestPermissionsResult can finish the job after the system
		// dialog.
		pendingRequestCode = ringtoneType;
		pendingTrackIndex = index;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// When the system asks for a rationale, our dialog goes first: OK sends the real
			// request, and any other button or a cancel drops the pending pair.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialogInterface, int i) {
						switch (i) {
						case DialogInterface.BUTTON_POSITIVE: {
							ActivityCompat.requestPermissions(Audio604208.this,
									new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
									pendingRequestCode);
							break;
						}
						default:
							pendingRequestCode = -1;
							pendingTrackIndex = -1;
							break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialogInterface) {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				});
				return;
			}
			// No rationale needed: request directly and let onRequestPermissionsResult finish with
			// the stored pair.
			ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringtoneType);
			return;
		}
		// Permission already held: apply the kind now. 1, 2 and 3 are translated here into
		// RingtoneManager types, and any other kind does nothing.
		switch (ringtoneType) {
		case 1:
			setRingtoneFromTrack(index, RingtoneManager.TYPE_RINGTONE);
			break;
		case 2:
			setRingtoneFromTrack(index, RingtoneManager.TYPE_NOTIFICATION);
			break;
		case 3:
			setRingtoneFromTrack(index, RingtoneManager.TYPE_ALARM);
			break;
		default:
			break;
		}
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	private void showToast(String message) {

		if (message != null && message.length() > 0) {

			// Made once with empty text; each later message replaces the text on this same toast.
			if (toast == null) {

				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	// Hands the given playlist to the audio service, keeping the service's current track if it is in the playlist.
	private void syncServicePlaylist(Playlist playlist) {

		// Nothing happens without a bound service or a list. When the service has no playlist, the
		// new one is simply handed over.
		if (audioService != null && playlist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				// If the service's list differs from ours but has the same identity, our new list
				// takes over the position of the service's current track. A list of another
				// identity returns early, leaving the service alone.
				if (!servicePlaylist.isEqualTo(s_currentPlaylist)) {
					if (!servicePlaylist.isSameAs(playlist)) {
						return;
					}
					// If the lists differ in order or the service's own index no longer points at
					// the item it is playing, the item is looked up in the new playlist. It is
					// matched by item first, then by uri. With no current item the index becomes -1
					// and the playlist's index is left unchanged.
					int audioId = servicePlaylist.getCurrentIndex();
					// Example: the service plays item X, which sat at index 3 of the old order; in
					// the new list X is at 5, so indexOf gives 5 and the new list's index becomes
					// 5. If the item isn't found, its uri is tried; an index still invalid leaves
					// the list's own index unchanged.
					if (audioId == -1 || !servicePlaylist.matches(playlist) || !AudioItem.areSame(servicePlaylist.getItem(audioId), audioService.getCurrentItem())) {
						AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							// Try finding via audio item...
							audioId = playlist.indexOf(item);
							if (audioId == -1) {
								// ...then via its uri.
								audioId = playlist.indexOfUri(item.uri);
							}
						} else {
							audioId = -1;
						}
					}
					if (playlist.isValidIndex(audioId)) {
						playlist.setCurrentIndex(audioId);
					}
				}
				// Copies the service's playback state, so the new list reports the same state as
				// the one it replaces.
				playlist.playerState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(playlist);
			audioService.retryCount = 0;
		}
	}

	private void requestWriteSettingsPermission(final int ringtoneType, int index) {

		pendingRequestCode = ringtoneType;
		pendingTrackIndex = index;
		// OK opens the system write-settings screen for this package. Its return reaches
		// onActivityResult under REQUEST_CODE_WRITE_SETTINGS_PERMISSION, which then goes on to the
		// storage permission with the stored pair.
		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialogInterface, int i) {
				switch (i) {
				case DialogInterface.BUTTON_POSITIVE: {
					Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					intent.setData(Uri.parse("package:net.mivorio.dev528355.app520497"));
					startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS_PERMISSION);
					break;
				}
				default:
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
					break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialogInterface) {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		});
	}

	private void setTotalTimeText(String text) {

		if (totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	/*-----------------------------------------------------------------------------------------------------------
	 * applyThemeColor
	 *-----------------------------------------------------------------------------------------------------------*/
	private void applyThemeColor(int color) {

		// -1 means take the text color of the toolbar theme; with no toolbar theme the previous
		// activeColor is kept. The inactive color is that theme's secondary text color derived
		// from the active one, and otherwise equals it.
		if (color == -1) {
			int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
			}
		} else {
			activeColor = color;
		}
		inactiveColor = activeColor;

		int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme), activeColor);
		}

		ImageView playImageView = (ImageView)findViewById(R.id.play);
		if (playImageView != null) {
			playImageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseImageView = (ImageView)findViewById(R.id.pause);
		if (pauseImageView != null) {
			pauseImageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitleTextView = (TextView)findViewById(R.id.track_title);
		if (trackTitleTextView != null) {
			trackTitleTextView.setTextColor(activeColor);
		}
		TextView timeCurrentTextView = (TextView)findViewById(R.id.time_current);
		if (timeCurrentTextView != null) {
			timeCurrentTextView.setTextColor(activeColor);
		}
		ImageView prevImageView = (ImageView)findViewById(R.id.prev);
		if (prevImageView != null) {
			prevImageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextImageView = (ImageView)findViewById(R.id.next);
		if (nextImageView != null) {
			nextImageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		// Both indicators start in the inactive color here; updateShuffleIndicator and
		// updateRepeatIndicator recolor the ones that are on.
		ImageView shuffleIndicator = (ImageView)findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		TextView timeTotalTextView = (TextView)findViewById(R.id.time_total);
		if (timeTotalTextView != null) {
			timeTotalTextView.setTextColor(activeColor);
		}
	}

	private void setRingtoneFromTrack(int index, int ringtoneType) {

		// Checks in order: external storage mounted, a playlist, a valid row, not a live stream,
		// and a phone for the ringtone type only. Each failure shows its own long toast, and only
		// when all pass is SetRingtoneService started with the item, folder and type.
		if (isExternalStorageMounted()) {

			AudioItem item = null;
			Playlist playlist = s_currentPlaylist;
			if (playlist != null) {
				if (playlist.isValidIndex(index)) {
					item = playlist.getItem(index);
				}
				if (item != null) {
					if (!item.type.isLiveStream()) {
						// Notification and alarm sounds are allowed on devices without a phone;
						// only the call ringtone needs telephony.
						if (hasTelephony() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("net.mivorio.dev528355.app520497.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("net.mivorio.dev528355.app520497.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("net.mivorio.dev528355.app520497.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
							startService(intent);
						} else {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	private void setCurrentTimeText(String text) {

		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	/**
	 * Hands the playlist to the audio service and starts playback of the track at the given index.
	 * Binds to the service first if it isn't bound yet.
	 */
	private void playTrack(int index) {

		// The index is set on our list before the list goes to the service, so the service starts
		// at that track. The adapter lookup guards the call: with no adapter or no item at that
		// index nothing is sent, though the list's index has already changed.
		Playlist playlist = s_currentPlaylist;
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = adapter != null ? adapter.getItem(index) : null;

		if (item != null && audioService != null) {
			audioService.setPlaylist(s_currentPlaylist);
			audioService.retryCount = 0;
			audioService.setAutoResume(false);
			Intent intent = new Intent(audioService.getPlayAction(), null,
					this, audioService.getClass());
			intent.putExtra("net.mivorio.dev528355.app520497.extra.TRACK_INDEX", index);
			startService(intent);
			// Nulling the cached title view makes the next updatePlaybackUi read the title from
			// the service again.
			trackTitleView = null;
			// When not bound yet, binds with the same intent and returns; the connection callback
			// then refreshes the controls.
			if (!serviceBound) {
				bindingPending = true;
				bindService(intent, audioConn,
						Context.BIND_AUTO_CREATE);
				return;
			}
			updatePlaybackUi();
		}
	}

	/*-----------------------------------------------------------------------------------------------------------
	 * setTrackTitle
	 *-----------------------------------------------------------------------------------------------------------*/
	private void setTrackTitle(String trackName) {

		// Recorded even when the view is missing, so it can be saved and compared with the
		// placeholder later.
		statusText = trackName;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(statusText);
		}
	}

	private String getRingtoneTypeName(int ringtoneType) {

		int resId;
		// Accepts only the three RingtoneManager type constants and throws
		// IllegalArgumentException for anything else. The menu kinds 1 to 3 are therefore
		// translated before they reach here.
		switch (ringtoneType) {
		case RingtoneManager.TYPE_ALARM:
			resId = R.string.alarm_sound;
			break;
		case RingtoneManager.TYPE_RINGTONE:
			resId = R.string.ringtone;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			resId = R.string.notification_sound;
			break;
		default:
			throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(ringtoneType)));
		}
		return getString(resId);
	}

	//-----------------------------------------------------------------------------------------------------------
	// getEventCategory
	//-----------------------------------------------------------------------------------------------------------
	private static String getEventCategory() {

		// Always yields "audio_event".
		return ("Audio").toLowerCase() + "_event";
	}

	private void startPlaylistExpand() {

		// A bare playlist carrying only id, modes and name is published first. The manager fills
		// it from the four resource arrays, saves it to PLAYLIST_FILENAME, and reports
		// PLAYLIST_EXPANDED or an ERROR status, either of which stops the spinner started below.
		Intent intent = new Intent("net.mivorio.dev528355.app520497.Audio604208.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio604208_PlaylistManager.class);
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);

		// Set the playlist's id
		builder.id = PLAYLIST_ID;

		builder.expandMode = Playlist.ExpandMode.AUTOMATIC;

		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();

		builder.name = getClass().getName();

		Audio604208_PlaylistManager.setCurrentPlaylist(builder.build());

		intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.FILES_RES_ID", R.array.Audio604208_track_files);
		intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio604208_track_titles);
		intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio604208_track_descriptions);
		intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio604208_track_types);
		intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		updateRefreshProgress();
	}

	/*------------------------------------------------------------------------
	 * refreshPlaylistView
	 *------------------------------------------------------------------------*/
	private void refreshPlaylistView() {

		// Makes the adapter on the first call and later just swaps its playlist, then restores the
		// saved scroll row.
		if (recyclerView == null) {
			return;
		}

		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, s_currentPlaylist, R.layout.audio_list_row_audio604208));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(s_currentPlaylist);
			}
		}
		restoreListIndex();

		// Same auto-play rule as the service connection, so whichever of the playlist and the
		// service arrives second triggers it. Without a requested track or pending auto-play, the
		// method returns here.
		if (s_currentPlaylist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean sameService = s_currentPlaylist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || ((audioService.isPaused() && !sameService))) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else {
				if (!autoPlayPending) {
					return;
				}
				boolean sameService = s_currentPlaylist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || ((audioService.isPaused() && !sameService))) {
					playTrack(0);
				}
			}
			autoPlayPending = false;
		}
	}

	private void resetProgress() {

		if (seekBar == null) {
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	/* ---------------------------------------------------------------------------------------------
	 * getSharedPreferencesForPlaylist
	 * ---------------------------------------------------------------------------------------------*/
	private SharedPreferences getSharedPreferencesForPlaylist() {
		// A named private file shared by every screen that uses PREFS_NAME, unlike the
		// per-activity file used for the scroll position.
		return getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
	}

	private Playlist.RepeatMode getRepeatMode() {
		// loadSavedRepeatMode returns OFF when nothing is stored, so the playlist and service
		// fallbacks apply only when no preferences object is available.
		Playlist.RepeatMode mode = loadSavedRepeatMode();
		if (mode == null) {
			Playlist playlist = s_currentPlaylist;
			if (playlist != null) {
				mode = playlist.repeatMode;
			} else if (audioService != null) {
				mode = audioService.getRepeatMode();
			} else {
				mode = Playlist.RepeatMode.OFF;
			}
		}
		return mode;
	}

	/* ---------------------------------------------------------------------------------------------
	 * getShuffleMode
	 * ---------------------------------------------------------------------------------------------*/
	private Playlist.ShuffleMode getShuffleMode() {

		// Same precedence as getRepeatMode: stored value, then playlist, then service, then
		// SEQUENTIAL.
		Playlist.ShuffleMode mode = loadSavedShuffleMode();
		if (mode == null) {
			Playlist playlist = s_currentPlaylist;
			if (playlist != null) {
				mode = playlist.shuffleMode;
			} else if (audioService != null) {
				mode = audioService.getShuffleMode();
			} else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	private Playlist.RepeatMode loadSavedRepeatMode() {

		Playlist.RepeatMode mode = null;
		SharedPreferences settings = getSharedPreferencesForPlaylist();
		if (settings != null) {
			// valueOf throws IllegalArgumentException if the stored text names no constant, so
			// only enum names may ever be written under this key.
			mode = Playlist.RepeatMode.valueOf(settings.getString(PREF_KEY_SAVED_PLAYMODE, Playlist.RepeatMode.OFF.name()));
		}
		return mode;
	}

	/* ---------------------------------------------------------------------------------------------
	 * loadSavedShuffleMode
	 * ---------------------------------------------------------------------------------------------*/
	private Playlist.ShuffleMode loadSavedShuffleMode() {

		Playlist.ShuffleMode mode = null;
		SharedPreferences settings = getSharedPreferencesForPlaylist();
		if (settings != null) {
			mode = Playlist.ShuffleMode.valueOf(settings.getString(PREF_KEY_SAVED_SHUFFLE_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		return mode;
	}

	private void restoreListIndex() {
		// Activity-private preferences; the "listIndex" key holds the first row that was fully
		// visible, and 0 means the top.
		final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	private void saveListState() {
		if (layoutManager != null) {
			// findFirstCompletelyVisibleItemPosition gives -1 when no row is fully visible, for
			// example with an empty list, and that is stored as 0.
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1) {
				listIndex = 0;
			}
			final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);
					Playlist playlist = s_currentPlaylist;
					if (playlist != null) {
						// The playback state is stored by enum name next to the current index;
						// commit writes all three keys together.
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	private void updateIndicators() {

		// Both use the same precedence as the getters, so the indicators show the saved modes.
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}

	private boolean isPlayingCurrentPlaylist() {

		// Compares identity through isSameAs, not object equality, so a reloaded copy of the same
		// list still counts as the current playlist.
		return audioService != null && s_currentPlaylist != null && s_currentPlaylist.isSameAs(audioService.getPlaylist());
	}

	private boolean canWriteSettings() {

		// From API 23 writing system settings is a separate permission checked at run time; older
		// versions grant it at install.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		} else {
			return true;
		}
	}

	private boolean hasTelephony() {

		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		// A missing telephony service counts as a phone being present; only PHONE_TYPE_NONE counts
		// as none.
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private static boolean isExternalStorageMounted() {

		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/*-----------------------------------------------------------------------------------------------------------
	 * applyBackgroundColor
	 *-----------------------------------------------------------------------------------------------------------*/
	@Override
	protected final void applyColors(int colorId, int toolbarThemeId) {

		// -1 keeps the current background; the toolbar theme id is always passed on so the control
		// colors follow it.
		if (colorId != -1) {
			backgroundColor = colorId;
			LinearLayout contentPanel = (LinearLayout)findViewById(R.id.music_controls);
			if (contentPanel != null) {
				contentPanel.setBackgroundColor(backgroundColor);
			}
		}
		applyThemeColor(toolbarThemeId);
	}

	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int pos) {

		// The group id picks the action and the item id carries the row position;
		// onContextItemSelected decodes both. The track info entry is added only for a real item,
		// and the ringtone entry only on devices with telephony.
		Playlist playlist = s_currentPlaylist;
		if (playlist != null && playlist.isValidIndex(pos)) {

			AudioItem item = playlist.getItem(pos);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, pos, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (ringtoneMenuEnabled && hasTelephony()) {
				menu.add(1, pos, 0, R.string.audio_context_menu_ringtone);
			}

			if (notificationMenuEnabled) {
				menu.add(2, pos, 0, R.string.audio_context_menu_notification_sound);
			}

			if (alarmMenuEnabled) {
				menu.add(3, pos, 0, R.string.audio_context_menu_alarm_sound);
			}

			if (contextShareEnabled) {
				menu.add(4, pos, 0, R.string.audio_context_menu_share);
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
	public final void onItemClick(final int pos) {

		// Negative positions are ignored.
		if (pos < 0) {
			return;
		}
		playTrack(pos);
		// Log the play event...
		final String CATEGORY = getEventCategory();
		final String label = getString(R.string.Audio604208_activity_title);
		Analytics.logEvent("Audio", "Play", "Audio604208");
	}

	@Override
	protected final String getActivityTitle() {

		return getString(R.string.Audio604208_activity_title);
	}

	// ---------------------------------------------------------------------------------------------
	// checkLicense
	// ---------------------------------------------------------------------------------------------
	@Override
	protected final boolean shouldShowAds() {

		// The policy is asked with the fixed key "none".
		return adHelper.isAllowed(this, "none");
	}

	// ---------------------------------------------------------------------------------------------
	// setMainLayout
	// ---------------------------------------------------------------------------------------------
	@Override
	protected final void setContentLayout() {

	    setContentView(R.layout.audio_main);
	}

	// ---------------------------------------------------------------------------------------------
	// initAds
	// ---------------------------------------------------------------------------------------------
	@Override
	public final void refreshAds() {

		super.refreshAds();

		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
	    AdManager.loadBanner(this, adLayout);
	}

	//-----------------------------------------------------------------------------------------------------------
	// onActivityResult
	//-----------------------------------------------------------------------------------------------------------
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// On return from the settings screen the grant is checked again directly instead of being
		// read from resultCode. When granted, the stored kind and row continue to the storage
		// permission step; otherwise the pending pair is dropped.
		if (requestCode == REQUEST_CODE_WRITE_SETTINGS_PERMISSION) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
					requestStoragePermissionAndSet(pendingRequestCode, pendingTrackIndex);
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

	@Override
	public void onClick(View view) {

		if (view != null) {

			final int id = view.getId();

			// Play hands our list to the service and starts its current index, or 0 without a
			// list. It goes through startService only and doesn't bind.
			if (id == R.id.play) {

				if (audioService != null) {
					audioService.setPlaylist(s_currentPlaylist);
					audioService.retryCount = 0;
					Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					Playlist playlist = s_currentPlaylist;
					int index = playlist != null ? playlist.getCurrentIndex() : 0;
					serviceIntent.putExtra("net.mivorio.dev528355.app520497.extra.TRACK_INDEX", index);
					serviceIntent.putExtra("net.mivorio.dev528355.app520497.extra.PLAYER_TYPE", 0);
					startService(serviceIntent);
					// Log the play event...
					final String CATEGORY = getEventCategory();
					final String label = getString(R.string.Audio604208_activity_title);
					Analytics.logEvent("Audio", "Play", "Audio604208");
				}
			} else if (id == R.id.pause) {

				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.stop) {

				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.prev) {
				// While the service plays another list, previous and next only move our own list's
				// cursor and redraw the rows.
				if (isPlayingCurrentPlaylist()) {
					Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
				} else {
					Playlist playlist = s_currentPlaylist;
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.next) {
				if (isPlayingCurrentPlaylist()) {
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				} else {
					Playlist playlist = s_currentPlaylist;
					if (playlist != null) {
						playlist.next(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.indicator_shuffle) {
				// A toggle: SEQUENTIAL turns into SHUFFLE, and any other mode turns into
				// SEQUENTIAL.
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					shuffleMode = Playlist.ShuffleMode.SHUFFLE;
					setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_on));
				} else {
					shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
					setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				// Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF again, with a toast for
				// each step.
				Playlist.RepeatMode mode = getRepeatMode();
				switch (mode) {
				case OFF:
					mode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(mode, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					mode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(mode, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					mode = Playlist.RepeatMode.OFF;
					setRepeatMode(mode, getString(R.string.repeat_is_off));
					break;
				default:
					break;
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {

		// The item id is the row position set in onCreateItemContextMenu; -1 means the item wasn't
		// one of ours.
		int itemId = item.getItemId();
		if (itemId == -1) {
			return super.onContextItemSelected(item);
		}

		int groupId = item.getGroupId();
		// Stores the item and opens the progress dialog; onPrepareDialog starts the actual lookup
		// for m_trackInfoItem.
		if (groupId == 6) {
			// Track info
			if (s_currentPlaylist != null) {
				AudioItem selectedItem = s_currentPlaylist.getItem(itemId);
				if (selectedItem != null) {
					m_trackInfoItem = selectedItem;
					showDialog(DIALOG_GETTING_TRACK_INFO);
				}
			}
			return true;
		}

		// Kinds 1 to 3 first need write-settings access. Without it, the settings screen runs
		// first and onActivityResult resumes with the storage permission.
		switch (groupId) {
			case 1:
				if (ringtoneMenuEnabled) {
					if (canWriteSettings()) {
						requestStoragePermissionAndSet(1, itemId);
					} else {
						requestWriteSettingsPermission(1, itemId);
					}
				}
				break;
			case 2:
				if (notificationMenuEnabled) {
					if (canWriteSettings()) {
						requestStoragePermissionAndSet(2, itemId);
					} else {
						requestWriteSettingsPermission(2, itemId);
					}
				}
				break;
			case 3:
				if (alarmMenuEnabled) {
					if (canWriteSettings()) {
						requestStoragePermissionAndSet(3, itemId);
					} else {
						requestWriteSettingsPermission(3, itemId);
					}
				}
				break;
			case 4:
				if (contextShareEnabled) {
					Intent shareIntent = null;
					if (s_currentPlaylist != null) {
						AudioItem selectedItem = s_currentPlaylist.getItem(itemId);
						if (selectedItem != null) {
							String trackMessage = describeTrack(selectedItem);
							if (trackMessage.length() == 0) {
								trackMessage = getString(R.string.listening_to, TrackLabels.getLabel(this, currentIndex));
							}
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, trackMessage);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (shareIntent != null) {
						startActivity(shareIntent);
					}
				}
				break;
			// Groups 11 to 19 are row actions for caching and playback; each one checks the list
			// and the item before acting.
			case 11:
				// Download the track and play it when done
				if (s_currentPlaylist != null) {
					AudioItem selectedItem = s_currentPlaylist.getItem(itemId);
					if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.type.isLiveStream()) {
						// Two separate request codes keep the play and load PendingIntents from
						// matching each other. The play intent carries the row, playlist id,
						// manager prefix, title and a pending load intent, so it holds everything
						// needed to start that track.
						int requestCode = RequestCodes.next();
						Playlist playlist = s_currentPlaylist;
						String title = selectedItem.title;
						Intent playIntent = new Intent("net.mivorio.dev528355.app520497.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("net.mivorio.dev528355.app520497.extra.TRACK_INDEX", itemId);
						playIntent.putExtra("net.mivorio.dev528355.app520497.extra.PLAYER_TYPE", 0);
						if (playlist != null) {
							playIntent.putExtra("net.mivorio.dev528355.app520497.extra.PLAYLIST_ID", playlist.id);
						}
						playIntent.putExtra("net.mivorio.dev528355.app520497.extra.PLAYLIST_MANAGER_PREFIX", Audio604208_PlaylistManager.getPrefix());
						if (title != null && !title.isEmpty()) {
							playIntent.putExtra("net.mivorio.dev528355.app520497.extra.TITLE", title);
						}
						Intent loadIntent = Audio604208_PlaylistManager.getLoadIntent(this, PLAYLIST_FILENAME);
						playIntent.putExtra("net.mivorio.dev528355.app520497.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
						// Handed to the bound cache service directly, or packed into a DOWNLOAD
						// intent with AUTOPLAY set when the cache service isn't bound.
						PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
						if (autoplayIntent != null) {
							if (cacheService != null) {
								cacheService.downloadAndPlay(selectedItem.uri, false, true, autoplayIntent);
							} else {
								Intent downloadIntent = new Intent("net.mivorio.dev528355.app520497.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("net.mivorio.dev528355.app520497.extra.FROM_URI", selectedItem.uri);
								downloadIntent.putExtra("net.mivorio.dev528355.app520497.extra.AUTOPLAY", true);
								downloadIntent.putExtra("net.mivorio.dev528355.app520497.extra.AUTOPLAY_INTENT", autoplayIntent);
								startService(downloadIntent);
							}
							// Log the play event...
							getEventCategory();
							getString(R.string.Audio604208_activity_title);
							Analytics.logEvent("Audio", "Play", "Audio604208");
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			case 12:
				// Download the track
				if (s_currentPlaylist != null) {
					AudioItem selectedItem = s_currentPlaylist.getItem(itemId);
					if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.type.isLiveStream()) {
						// Unbound, the download is requested through an intent to the cache
						// service; bound, it is requested by a direct call.
						if (cacheService == null) {
							Intent downloadIntent = new Intent("net.mivorio.dev528355.app520497.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("net.mivorio.dev528355.app520497.extra.FROM_URI", selectedItem.uri);
							downloadIntent.putExtra("net.mivorio.dev528355.app520497.extra.AUTOPLAY", false);
							startService(downloadIntent);
						} else {
							cacheService.download(selectedItem.uri);
						}
					}
				}
				break;
			case 13:
				// Cancel the download
				if (s_currentPlaylist != null && cacheService != null) {
					AudioItem selectedItem = s_currentPlaylist.getItem(itemId);
					if (selectedItem != null) {
						cacheService.cancelDownload(selectedItem.uri);
					}
				}
				break;
			case 14:
			case 15:
				playTrack(itemId);
				// Log the play event...
				getEventCategory();
				getString(R.string.Audio604208_activity_title);
				Analytics.logEvent("Audio", "Play", "Audio604208");
				break;
			// Pause and stop act only when the row is the current track of the list the service is
			// playing.
			case 16:
				// Pause the current track
				if (audioService != null && s_currentPlaylist != null
						&& s_currentPlaylist.isSameAs(audioService.getPlaylist()) && s_currentPlaylist.isCurrentIndex(itemId)) {
					audioService.retryCount = 0;
					audioService.setAutoResume(false);
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
				break;
			case 17:
				// Stop the current track
				if (audioService != null && s_currentPlaylist != null
						&& s_currentPlaylist.isSameAs(audioService.getPlaylist()) && s_currentPlaylist.isCurrentIndex(itemId)) {
					audioService.retryCount = 0;
					audioService.setAutoResume(false);
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				break;
			case 18:
				// Rewind the track
				if (audioService != null && s_currentPlaylist != null) {
					boolean updated = false;
					if (s_currentPlaylist.isSameAs(audioService.getPlaylist()) && s_currentPlaylist.isCurrentIndex(itemId)) {
						audioService.retryCount = 0;
						audioService.setAutoResume(false);
						audioService.seekTo(0);
						if (cacheService != null) {
							cacheService.setPosition(s_currentPlaylist.getUri(itemId), 0);
						}
						updated = true;
					} else if (cacheService != null) {
						cacheService.setPosition(s_currentPlaylist.getUri(itemId), 0);
						updated = true;
					}
					if (updated) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			case 19:
				// Delete the downloaded track
				if (s_currentPlaylist != null) {
					AudioItem selectedItem = s_currentPlaylist.getItem(itemId);
					if (selectedItem != null) {
						if (cacheService == null) {
							Intent deleteIntent = new Intent("net.mivorio.dev528355.app520497.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("net.mivorio.dev528355.app520497.extra.FROM_URI", selectedItem.uri);
							startService(deleteIntent);
						} else {
							cacheService.delete(selectedItem.uri);
						}
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
		}
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// Fetched before onStart, which registers every receiver through it.
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setActivityTitle(R.string.Audio604208_activity_title);

		// Inflate the music controls...
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// A ViewStub given View.NO_ID as its inflated id leaves the inflated root with
			// the id from its own layout. Later lookups such as applyBackgroundColor's
			// R.id.music_controls therefore depend on that layout's id, not on the stub's.
			stub.setInflatedId(View.NO_ID);

			View someView = stub.inflate();
			if (someView == null) {
				stub.setVisibility(View.GONE);
			}
		}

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

		// The layout must contain this view; the rest of the class uses recyclerView without null
		// checks.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Set if track info was being shown or fetched
		boolean trackInfoPending;
		// trackInfoPending becomes true if the info dialog was showing or a lookup was running.
		// onCreate then passes an age of 0 to loadPlaylist instead of one day.
		if (savedInstanceState != null) {
			trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
			m_showingTrackInfo = trackInfoPending;
			// The key must match the one written in onSaveInstanceState.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			m_trackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			if (m_trackInfoItem != null) {
				trackInfoPending = true;
			}
			m_trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			m_trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			m_trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			m_trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			m_trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			m_trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			m_trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			trackInfoPending = false;
		}

		Intent intent = getIntent();
		// Read only on a fresh start, so a rotation doesn't replay the requested track.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;

		// When the manager isn't busy, an expandable list is loaded from its saved file, and a
		// fixed list is built right away from the four resource arrays. When it is busy, its
		// current list is reused and its answer arrives later through the receiver.
		if (Audio604208_PlaylistManager.isLoadingOrExpanding(this) == false) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio604208_track_types, R.array.Audio604208_track_files);
			if (playlistExpandable) {

				needRefreshAction = true;
				boolean forceFetch = m_showingTrackInfo == false && trackInfoPending == false;
				// 86400000 ms is 24 × 60 × 60 × 1000, one day.
				loadPlaylist(forceFetch ? 86400000L : 0L);

			} else {

				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);

				// Set the playlist's id
				builder.id = PLAYLIST_ID;

				Playlist.PlaylistExpander resourceBuilder = builder.fromResources(this, R.array.Audio604208_track_files, R.array.Audio604208_track_titles, R.array.Audio604208_track_descriptions, R.array.Audio604208_track_types);

				resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;

				resourceBuilder.shuffleMode = getShuffleMode();
				resourceBuilder.repeatMode = getRepeatMode();

				resourceBuilder.name = getClass().getName();

				// Set the playlist
				s_currentPlaylist = resourceBuilder.build();

				refreshPlaylistView();
			}
		} else {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio604208_track_types, R.array.Audio604208_track_files);
				// Without saved state the flags are recomputed; with it, the restored values are
				// kept.
				needRefreshAction = playlistExpandable;
			}
			s_currentPlaylist = Audio604208_PlaylistManager.getCurrentPlaylist();
			if (s_currentPlaylist != null) {
				refreshPlaylistView();
			}
			if (Audio604208_PlaylistManager.isExpanding(this)) {
				updateRefreshProgress();
			}
		}

		// Makes the volume keys adjust music volume while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

	    LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
	    AdManager.loadBanner(this, adLayout);

		// Remember the current display rotation.
		Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}

		// -1 derives the control colors from the toolbar theme.
		applyThemeColor(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id) {

	    Dialog dialog = null;

	    switch(id) {

	    	// Managed dialogs are built once and reused until removeDialog. trackInfoView is kept
	    	// so onPrepareDialog can fill it and onSaveInstanceState can read its scroll offset.
	    	case DIALOG_TRACK_INFO:

		        // Instantiate the custom layout...
		        LayoutInflater inflater = LayoutInflater.from(this);
		        trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

		        // Build the dialog...
		        dialog = new AlertDialog.Builder(this)
		        	.setTitle(R.string.audio_context_menu_track_info)
		            .setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public final void onClick(DialogInterface dialog, int which) {
							m_showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel(DialogInterface dialog) {
							m_showingTrackInfo = false;
						}
					})
		            .create();
	            break;

	    	// Cancelling the progress dialog cancels the lookup and forgets its item, so the info
	    	// dialog isn't shown later.
	    	case DIALOG_GETTING_TRACK_INFO:
	    		dialog = new ProgressDialog(this);
	            ((ProgressDialog)dialog).setMessage(getString(R.string.getting_track_info));
	            ((ProgressDialog)dialog).setIndeterminate(true);
	            ((ProgressDialog)dialog).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						if (m_trackInfoTask != null) {
							m_trackInfoTask.cancel(true);
							m_trackInfoTask = null;
							m_trackInfoItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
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
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		// The share action is forced into the action bar with its icon, or removed entirely when
		// sharing is turned off.
		if (shareOptionEnabled) {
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
		// The refresh item shows progress while the playlist is being expanded.
		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				updateRefreshProgress();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.createOptionsMenu(inflater, menu);
	}

	@Override
	public void onDestroy() {

		// The lookup is cancelled so its listener won't touch dialogs after the activity is
		// destroyed, and blinking stops for the same reason.
		if (m_trackInfoTask != null) {
			m_trackInfoTask.cancel(true);
			m_trackInfoTask = null;
		}
		m_trackInfoItem = null;
		audioService = null;
		if (blinkHelper != null) {
			blinkHelper.stop();
		}
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		boolean handled = false;
		switch (item.getItemId()) {
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case R.id.refresh: {
				// The scroll position is saved before the expansion replaces the list, so
				// restoreListIndex can bring it back.
				saveListState();
				startPlaylistExpand();
				// Log the refresh event...
				final String CATEGORY = getEventCategory();
				final String label = getString(R.string.Audio604208_activity_title);
				Analytics.logEvent("Audio", "Refresh", "Audio604208");
				handled = true;
				break;
			}
			// Repeat menu entries count as handled only when a playlist exists; otherwise the item
			// falls through to super.
			case R.id.repeat_mode_all:
				if (s_currentPlaylist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_off:
				if (s_currentPlaylist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (s_currentPlaylist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			case R.id.share: {
				// With a prepared service, the text is its now-playing line plus the current
				// item's url when it has one; otherwise the current row of our list is described.
				// An empty result falls back to the label for currentIndex.
				String trackMessage = "";
				if (audioService != null && audioService.isPrepared()) {
					String nowPlaying = audioService.getNowPlayingText();
					if (nowPlaying != null && nowPlaying.length() > 0) {
						if (!nowPlaying.equals(getString(R.string.no_track))) {
							trackMessage = getString(R.string.listening_to, nowPlaying);
						}
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.hasUrl()) {
						if (trackMessage.length() > 0) {
							trackMessage += " ";
						}
						trackMessage += currentItem.uri;
					}
				} else {
					if (s_currentPlaylist != null) {
						if (s_currentPlaylist.getCurrentIndex() != -1) {
							trackMessage = describeTrack(s_currentPlaylist.getCurrentItem());
						}
					}
				}
				if (trackMessage.length() == 0) {
					trackMessage = getString(R.string.listening_to, TrackLabels.getLabel(this, currentIndex));
				}
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, trackMessage);
				startActivity(intent);
				handled = true;
				break;
			}
			// These two cases leave handled false, so super also sees the item after the mode has
			// been set.
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.stop:
				if (audioService != null) {
					Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(serviceIntent);
				}
				handled = true;
				break;
			default:
				break;
		}
		if (handled) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {

		super.onPause();
		// Saving on every pause keeps the scroll row for the next restoreListIndex.
		saveListState();
		retaining = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {

		super.onPrepareDialog(id, dialog);

		switch (id) {

			case DIALOG_TRACK_INFO:

				// Each section (heading, divider line and text) is shown only when its field is
				// non-empty; the title falls back to track_has_no_title.
				if (m_showingTrackInfo && trackInfoView != null) {

					TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
					if (textView != null) {
						textView.setText(m_trackInfoTitle != null && m_trackInfoTitle.length() > 0 ? m_trackInfoTitle : getString(R.string.track_has_no_title));
					}

					View vh = trackInfoView.findViewById(R.id.artist_heading);
					View vl = trackInfoView.findViewById(R.id.artist_line);
					textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
					if (m_trackInfoArtist != null && m_trackInfoArtist.length() > 0) {
						if (vh != null) {
							vh.setVisibility(View.VISIBLE);
						}
						if (vl != null) {
							vl.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(m_trackInfoArtist);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (vh != null) {
							vh.setVisibility(View.GONE);
						}
						if (vl != null) {
							vl.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

					vh = trackInfoView.findViewById(R.id.album_heading);
					vl = trackInfoView.findViewById(R.id.album_line);
					textView = (TextView)trackInfoView.findViewById(R.id.album_text);
					if (m_trackInfoAlbum != null && m_trackInfoAlbum.length() > 0) {
						if (vh != null) {
							vh.setVisibility(View.VISIBLE);
						}
						if (vl != null) {
							vl.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(m_trackInfoAlbum);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (vh != null) {
							vh.setVisibility(View.GONE);
						}
						if (vl != null) {
							vl.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

					vh = trackInfoView.findViewById(R.id.year_heading);
					vl = trackInfoView.findViewById(R.id.year_line);
					textView = (TextView)trackInfoView.findViewById(R.id.year_text);
					if (m_trackInfoYear != null && m_trackInfoYear.length() > 0) {
						if (vh != null) {
							vh.setVisibility(View.VISIBLE);
						}
						if (vl != null) {
							vl.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(m_trackInfoYear);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (vh != null) {
							vh.setVisibility(View.GONE);
						}
						if (vl != null) {
							vl.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

					vh = trackInfoView.findViewById(R.id.shoutcast_heading);
					vl = trackInfoView.findViewById(R.id.shoutcast_line);
					textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					if (m_trackInfoShoutcast != null && m_trackInfoShoutcast.length() > 0) {
						if (vh != null) {
							vh.setVisibility(View.VISIBLE);
						}
						if (vl != null) {
							vl.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(m_trackInfoShoutcast);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (vh != null) {
							vh.setVisibility(View.GONE);
						}
						if (vl != null) {
							vl.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

					vh = trackInfoView.findViewById(R.id.description_heading);
					vl = trackInfoView.findViewById(R.id.description_line);
					textView = (TextView)trackInfoView.findViewById(R.id.description_text);
					if (m_trackInfoDescription != null && m_trackInfoDescription.length() > 0) {
						if (vh != null) {
							vh.setVisibility(View.VISIBLE);
						}
						if (vl != null) {
							vl.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(m_trackInfoDescription);
							textView.setVisibility(View.VISIBLE);
							// We have to wait for the TextView to be set before scrolling it to the latest position
							final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								scrollView.post(new Runnable() {
									@Override
									public final void run() {
										scrollView.scrollTo(0, m_trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (vh != null) {
							vh.setVisibility(View.GONE);
						}
						if (vl != null) {
							vl.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
				}
				break;

			case DIALOG_GETTING_TRACK_INFO: {

				// The lookup starts each time the progress dialog is prepared. Live streams use
				// StreamInfoTask unless the last failure was this same uri, assets read the file
				// through AssetInfoTask, and anything else uses RemoteInfoTask.
				final AudioItem item = m_trackInfoItem;
				if (item != null) {
					if (item.type.isLiveStream()) {
						// Live stream: query the stream info unless it failed for this url last time.
						if (hasNewBadHtml(item.uri)) {
							m_trackInfoItem = item;
							final String url = item.uri;
							TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
								@Override
								public void onTrackInfoLoaded(LoadResult results) {
									if (results == null || results == LoadResult.empty()) {
										// An empty answer records the url, so the next request for
										// this stream skips the network and shows basic info.
										lastBadHtml = url;
									}
									showTrackInfo(item, results);
								}
								public void onTaskCancelled() {
									m_trackInfoTask = null;
									m_trackInfoItem = null;
									removeDialog(DIALOG_GETTING_TRACK_INFO);
								}
							};
							StreamInfoTask streamTask = new StreamInfoTask(listener);
							m_trackInfoTask = streamTask;
							streamTask.execute(new String[]{item.uri});
							return;
						}
						// We can't establish any stream info. Show just basic track info.
						showTrackInfo(item, LoadResult.empty());
						return;
					}
					m_trackInfoItem = item;
					TrackInfoListener listener = new Audio604208_TrackInfoLoadedListener(this, item);
					if (item.isAsset()) {
						AssetInfoTask assetTask = new AssetInfoTask(listener);
						m_trackInfoTask = assetTask;
						try {
							String uri = item.uri;
							String assetFolder = s_currentPlaylist != null ? s_currentPlaylist.folder : null;
							// Example: folder "audio" and uri "a.mp3" open "audio/a.mp3"; a null
							// or empty folder opens the uri as it stands.
							String path = assetFolder != null && !("").equals(assetFolder) ? assetFolder + "/" + uri : uri;
							assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
							return;
						} catch (IOException e) {
							e.printStackTrace();
							m_trackInfoTask = null;
							m_trackInfoItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public final void run() {
										removeDialog(DIALOG_GETTING_TRACK_INFO);
										// Show at least the basic track info.
										showTrackInfo(item, null);
									}
								});
							}
							return;
						}
					}
					RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
					m_trackInfoTask = remoteTask;
					remoteTask.execute(new String[]{item.uri});
					return;
				}
				// No item to look up: the progress dialog is removed on the main thread.
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public final void run() {
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					});
				}
				break;
			}

			default:
				break;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Checks the submenu entries that match the current shuffle and repeat modes before the
		// menu is shown.
		MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
		if (menuItem != null) {
			SubMenu submenu = menuItem.getSubMenu();
			if (submenu != null) {
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				int id = R.id.shuffle_mode_on;
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					id = R.id.shuffle_mode_off;
				}
				MenuItem subMenuItem = submenu.findItem(id);
				if (subMenuItem != null) {
					subMenuItem.setChecked(true);
				}
			}
		}
		menuItem = menu.findItem(R.id.repeat_mode);
		if (menuItem != null) {
			SubMenu submenu = menuItem.getSubMenu();
			if (submenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int id = R.id.repeat_mode_off;
				switch (repeatMode) {
					case ALL_TRACKS:	id = R.id.repeat_mode_all;		break;
					case ONE_TRACK:		id = R.id.repeat_mode_single;	break;
					default:											break;
				}
				MenuItem subMenuItem = submenu.findItem(id);
				if (subMenuItem != null) {
					subMenuItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

		// Request codes 1 to 3 are the ringtone kinds set by requestStoragePermissionAndSet.
		// Whatever the outcome, the pending pair is cleared afterwards.
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneFromTrack(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneFromTrack(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneFromTrack(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onRestart() {

		super.onRestart();

	    // Only expandable lists are refreshed. A stored EXPANDED status starts a new expansion,
	    // and SAVED reloads the file with a one-day age limit.
	    if (playlistExpandable) {
	    	AdManager.refresh();
	    	PlaylistStatus playlistStatus = Audio604208_PlaylistManager.getStoredStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				startPlaylistExpand();
				return;
			}
			if (playlistStatus == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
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

	@Override
	public Object onRetainCustomNonConfigurationInstance() {

		// Records that the instance is kept for a configuration change; onPause clears it again.
		retaining = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {

		super.onSaveInstanceState(savedInstanceState);

		// A running lookup's item is saved so onCreate can treat the lookup as pending after
		// rotation.
		if (m_trackInfoItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", m_trackInfoItem);
		}
		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", m_showingTrackInfo);
		// The live scroll offset is read from the dialog's view; only a showing dialog stores it.
		if (m_showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				m_trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", m_trackInfoScrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle", m_trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", m_trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", m_trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", m_trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", m_trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", m_trackInfoDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	@Override
	public void onStart() {

		super.onStart();

		// Read fresh on each start.
		playerType = PodcastPreferences.getPlayerType(this);

		// The START action brings up the service; binding is skipped while a bind is pending or
		// done.
		if (!serviceBound && !bindingPending) {
			bindingPending = true;
			Intent intent = new Intent("net.mivorio.dev528355.app520497.audio.action.START", null, this, AudioService.class);
			intent.putExtra("net.mivorio.dev528355.app520497.extra.PLAYER_TYPE", 0);
			bindService(intent, audioConn, Context.BIND_AUTO_CREATE);
		}
		// Marked bound at once, before the connection arrives, so onStop always unbinds what
		// onStart bound.
		if (!cacheBound) {
			bindService(new Intent(this, AudioCacheService.class), cacheConn, Context.BIND_AUTO_CREATE);
			cacheBound = true;
		}

        // Each receiver is registered only while its field is null; onStop unregisters it and
        // nulls the field again.
        if (null == s_audioReceiver) {
            IntentFilter audioFilter = new IntentFilter("net.mivorio.dev528355.app520497.broadcast.STATE_CHANGED");
            audioFilter.addAction("net.mivorio.dev528355.app520497.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("net.mivorio.dev528355.app520497.broadcast.POSITION_CHANGED");
            audioFilter.addAction("net.mivorio.dev528355.app520497.broadcast.TRACK_CHANGED");
            audioFilter.addAction("net.mivorio.dev528355.app520497.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);

            s_audioReceiver = new AudioServiceReceiver();
            if (null != s_audioReceiver) {
        		broadcastManager.registerReceiver(s_audioReceiver, audioFilter);
        	}
        }

        if (null == s_ringtoneReceiver) {
            IntentFilter ringtoneFilter = new IntentFilter("net.mivorio.dev528355.app520497.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("net.mivorio.dev528355.app520497.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

            s_ringtoneReceiver = new SetRingtoneReceiver();
            if (null != s_ringtoneReceiver) {
        		broadcastManager.registerReceiver(s_ringtoneReceiver, ringtoneFilter);
        	}
        }

		// Register for playlist manager service events
        if (null == s_playlistReceiver) {
            IntentFilter playlistFilter = new IntentFilter("net.mivorio.dev528355.app520497.Audio604208.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("net.mivorio.dev528355.app520497.Audio604208.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("net.mivorio.dev528355.app520497.Audio604208.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("net.mivorio.dev528355.app520497.Audio604208.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("net.mivorio.dev528355.app520497.Audio604208.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);

            s_playlistReceiver = new PlaylistManagerReceiver();
            if (null != s_playlistReceiver) {
        		broadcastManager.registerReceiver(s_playlistReceiver, playlistFilter);
        	}
        }

    	// Refresh track name
    	updatePlaybackUi();
	}

	@Override
	public void onStop() {

		super.onStop();

	    // An expandable list is saved on stop unless the manager is already saving or expanding.
	    if (playlistExpandable && Audio604208_PlaylistManager.isSavingOrExpanding(this) == false) {
	    	savePlaylist();
	    }

		// The sync task is cancelled before unbinding, since it reaches the cache service through
		// the activity.
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		if (cacheBound) {
			unbindService(cacheConn);
			cacheBound = false;
		}
		// Unbinds when bound or when a bind was requested but not yet connected.
		if (bindingPending || serviceBound) {
			unbindService(audioConn);
			serviceBound = false;
			bindingPending = false;
		}

        if (null != s_audioReceiver) {
    		broadcastManager.unregisterReceiver(s_audioReceiver);
        	s_audioReceiver = null;
        }

        if (null != s_ringtoneReceiver) {
    		broadcastManager.unregisterReceiver(s_ringtoneReceiver);
    		s_ringtoneReceiver = null;
        }

        if (null != s_playlistReceiver) {
    		broadcastManager.unregisterReceiver(s_playlistReceiver);
    		s_playlistReceiver = null;
        }

        // Nulled so the next updatePlaybackUi and setTrackTitle look the views up again.
        trackTitleView = null;
        seekBar = null;

		stopRefreshProgress();
    }

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR broadcasts.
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

	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();
			// wasPlaying is computed against the old list before it is replaced: true when the
			// service has no list or one of the same identity.
			if ("net.mivorio.dev528355.app520497.Audio604208.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				boolean wasPlaying = false;
				if (audioService != null) {
					// Is the audio service currently playing our playlist?
					wasPlaying = (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(s_currentPlaylist));
				}
				Playlist.RepeatMode playMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist playlist = Audio604208_PlaylistManager.getCurrentPlaylist();
				if (playlist != null) {
					s_currentPlaylist = playlist;
					// The modes read from preferences override whatever the loaded list carried,
					// so user settings win over saved file contents.
					s_currentPlaylist.repeatMode = playMode;
					s_currentPlaylist.shuffleMode = shuffleMode;
					syncServicePlaylist(s_currentPlaylist);
					refreshPlaylistView();
					updateIndicators();

					// The freshly loaded list is written back through the manager.
					savePlaylist();

					if (wasPlaying) {
						audioService.setPlaylist(s_currentPlaylist);
						audioService.retryCount = 0;
					}
					updatePlaybackUi();

					// Our blinking time indicator might need to be updated if the current track is paused.
					if (audioService != null && isPlayingCurrentPlaylist()
							&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						startBlink();
					}
				}
			} else if ("net.mivorio.dev528355.app520497.Audio604208.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No usable saved list: expand it from resources instead.
				startPlaylistExpand();
			} else if ("net.mivorio.dev528355.app520497.Audio604208.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean wasPlaying = false;
				if (audioService != null) {
					// Is the audio service currently playing our playlist?
					wasPlaying = (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(s_currentPlaylist));
				}
				Playlist.RepeatMode playMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist playlist = Audio604208_PlaylistManager.getCurrentPlaylist();
				if (playlist != null) {
					s_currentPlaylist = playlist;
					s_currentPlaylist.repeatMode = playMode;
					s_currentPlaylist.shuffleMode = shuffleMode;
					syncServicePlaylist(s_currentPlaylist);
					refreshPlaylistView();
					updateIndicators();
					if (wasPlaying) {
						audioService.setPlaylist(s_currentPlaylist);
						audioService.retryCount = 0;
					}
				}
				// Progress stops after any expansion result, even when the manager had no list to
				// hand back.
				stopRefreshProgress();
			} else if ("net.mivorio.dev528355.app520497.Audio604208.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

			} else if ("net.mivorio.dev528355.app520497.Audio604208.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusString = intent.getStringExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					// valueOf throws IllegalArgumentException if the status text names no
					// PlaylistStatus constant.
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status) {
					case ERROR_EXPANDING:
						stopRefreshProgress();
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

	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Events are ignored while the service plays another playlist, so this screen's
			// controls don't follow a foreign list.
			if (!isPlayingCurrentPlaylist()) {
				return;
			}
			if ("net.mivorio.dev528355.app520497.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("net.mivorio.dev528355.app520497.extra.STATE");
				int playerType = intent.getIntExtra("net.mivorio.dev528355.app520497.extra.PLAYER_TYPE", 0);
				// The state travels as an enum name and is turned back with valueOf.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

				switch (state) {
					// Preparing shows the pause button and resets the time, because playback is
					// about to start from the beginning.
					case Preparing: {
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopBlink();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					}
					case Stopped: {
						resetProgress();
						updatePlayPauseButtons(false);
						stopBlink();
						// A stopped track blanks the title unless the no_track placeholder is
						// showing.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					}
					case Playing: {
						updatePlaybackUi();
						updatePlayPauseButtons(true);
						stopBlink();
						break;
					}
					case Paused: {
						updatePlayPauseButtons(false);
						startBlink();
						break;
					}
					default:
						break;
				}
				// Notify the adapter so that quick-actions can be updated appropriately
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("net.mivorio.dev528355.app520497.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int pos = intent.getIntExtra("net.mivorio.dev528355.app520497.extra.SEEK_POSITION", 0);
					seekBar.setProgress(pos);
					setCurrentTimeText(TimeFormatter.format(pos));
				}
			} else if ("net.mivorio.dev528355.app520497.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra("net.mivorio.dev528355.app520497.extra.NOW_PLAYING_TEXT");
				// An empty text shows the placeholder. A real text arriving while stopped, with a
				// non-placeholder title on screen, is blanked instead.
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.no_track);
				} else if (audioService != null &&
						audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
						statusText != null &&
						!statusText.equals(getString(R.string.no_track))) {
					nowPlayingText = "";
				}
				setTrackTitle(nowPlayingText);
			} else if ("net.mivorio.dev528355.app520497.broadcast.TRACK_CHANGED".equals(action)) {

			} else if ("net.mivorio.dev528355.app520497.broadcast.ERROR".equals(action)) {
				// An error message replaces the title until the next now-playing update.
				String errorMessage = intent.getStringExtra("net.mivorio.dev528355.app520497.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	//-----------------------------------------------------------------------------------------------------------
	// class CacheSyncTask
	//-----------------------------------------------------------------------------------------------------------
	final class CacheSyncTask extends AsyncTask<Object, Object, Object> {

		/**
		 * Assigned before execute; the task reads the playlist, services and view through it.
		 */
		Audio604208 activity;

		@Override
		protected final Object doInBackground(Object[] params) {

			Playlist playlist = activity.s_currentPlaylist;
			boolean anyUpdates = false;

			// Two passes: with a bound player, the cache states also follow playback; without one,
			// only the cache flags are reconciled with the files on disk.
			if (playlist != null && activity.cacheService != null) {

				boolean useLocalFiles = CacheSettings.isEnabled();
				boolean preemptive = CacheSettings.isAutoDownloadEnabled();

				AudioService player = activity.audioService;
				if (player != null) {
					boolean audioPlaylist = playlist.isSameAs(player.getPlaylist());
					// For a foreign list the current item is the empty item, so no row matches as
					// playing.
					AudioItem currentItem = audioPlaylist ? player.getCurrentItem() : AudioItem.empty();
					int count = playlist.size();
					anyUpdates = false;
					for (int p = 0; p < count && !isCancelled(); ++p) {
						AudioItem pi = playlist.getItem(p);
						if (pi != null) {
							String remoteFileName = pi.uri;
							boolean playing = pi.matches(currentItem);
							if (activity.cacheService.contains(remoteFileName)) {
								CacheItem ci = activity.cacheService.getItem(remoteFileName);
								if (ci.downloaded) {
									// A row marked downloaded loses the mark when local files are
									// off or its file is gone. A row in the DOWNLOADED state
									// without the mark gains it if the file exists, and otherwise
									// falls back to NONE.
									if (!(useLocalFiles && activity.hasCachedFile(ci.fileName))) {
										activity.cacheService.setCached(remoteFileName, false);
										anyUpdates = true;
									}
								} else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
									if (useLocalFiles && activity.hasCachedFile(ci.fileName)) {
										activity.cacheService.setCached(remoteFileName, true);
									} else {
										activity.cacheService.setState(remoteFileName, CacheItem.CacheState.NONE);
									}
									anyUpdates = true;
								}
								CacheItem.CacheState state = ci.state;
								// With auto-download on, queued cacheable non-stream rows start
								// downloading. Rows still marked PLAYING or STREAMING that aren't
								// the current track of this list become STOPPED.
								if (preemptive && state == CacheItem.CacheState.QUEUED) {
									if (pi.isCacheable() && !pi.type.isLiveStream()) {
										activity.cacheService.download(pi.uri);
									}
								} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
										&& (!audioPlaylist || !playing)) {
									activity.cacheService.setState(remoteFileName, CacheItem.CacheState.STOPPED);
									anyUpdates = true;
								}
							}
							// The current row takes the live state: STREAMING or PLAYING while
							// playing, PAUSED while paused, and no change when the player is
							// neither.
							if (audioPlaylist && playing) {
								CacheItem.CacheState newState;
								if (player.isPlaying()) {
									if (player.isStreaming()) {
										newState = CacheItem.CacheState.STREAMING;
									} else {
										newState = CacheItem.CacheState.PLAYING;
									}
								} else {
									if (!player.isPaused()) {
										continue;
									}
									newState = CacheItem.CacheState.PAUSED;
								}
								activity.cacheService.setState(remoteFileName, newState);
								anyUpdates = true;
							}
						}
					}
				} else {
					int count = playlist.size();
					anyUpdates = false;
					for (int p = 0; p < count && !isCancelled(); ++p) {
						AudioItem pi = playlist.getItem(p);
						if (pi != null) {
							String remoteFileName = pi.uri;
							if (activity.cacheService.contains(remoteFileName)) {
								CacheItem ci = activity.cacheService.getItem(remoteFileName);
								if (ci.downloaded) {
									if (useLocalFiles && activity.hasCachedFile(ci.fileName)) {
										continue;
									}
									activity.cacheService.setCached(remoteFileName, false);
								} else {
									if (ci.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (useLocalFiles && activity.hasCachedFile(ci.fileName)) {
										activity.cacheService.setCached(remoteFileName, true);
									} else {
										activity.cacheService.setState(remoteFileName, CacheItem.CacheState.NONE);
									}
								}
								anyUpdates = true;
							}
						}
					}
				}
			}

			// Returned as a Boolean; onPostExecute casts it back.
			return anyUpdates;
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object object) {

			Boolean updated = (Boolean)object;
			// Runs on the main thread and redraws the rows only when an entry changed and the task
			// wasn't cancelled.
			if (!isCancelled() && updated && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Ids for the two managed dialogs handled in onCreateDialog and onPrepareDialog.
	 */
	private static final int DIALOG_TRACK_INFO 				= 0x02;
	private static final int DIALOG_GETTING_TRACK_INFO		= 0x03;

	/**
	 * Request code for the write-settings screen, matched in onActivityResult.
	 */
	private static final int REQUEST_CODE_WRITE_SETTINGS_PERMISSION = 50;

	/**
	 * Preference keys holding enum names, read back by the loadSaved methods.
	 */
	private static final String PREF_KEY_SAVED_PLAYMODE 					= "REPEAT_MODE";
	private static final String PREF_KEY_SAVED_SHUFFLE_MODE					= "PLAYLIST_MODE";

	/**
	 * Identity given to every playlist this activity builds, and file name the manager loads from
	 * and saves to.
	 */
	private static final String PLAYLIST_ID 								= "Audio604208/playlist_115";
	private static final String PLAYLIST_FILENAME 							= "Audio604208_playlist.json";

	/**
	 * Name of the shared preferences file that holds the repeat and shuffle modes.
	 */
	private static final String PREFS_NAME 									= "net.mivorio.dev528355.app520497.AudioActivity";

}
