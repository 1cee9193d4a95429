/*
 * Shows a fixed audio playlist in a RecyclerView and drives playback through a bound AudioService,
 * while a bound AudioCacheService tracks downloaded copies of the tracks. onCreate either builds
 * the playlist straight from resource arrays or asks the Audio602971_PlaylistManager service to
 * load or expand it, and PlaylistManagerReceiver adopts the result and hands it to the audio
 * service. onStart binds both services and registers three local broadcast receivers, and onStop
 * unbinds them, unregisters the receivers and saves the playlist. Playback broadcasts drive the
 * seek bar, the time labels and the play and pause buttons, and the current time blinks while
 * paused. Context menu groups set a track as a ringtone, notification or alarm sound after a
 * settings and storage permission sequence, share it, show its info through dialogs 2 and 3, and
 * control its cached download.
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
import android.content.res.Resources;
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

import net.mivorio.dev528355.app520497.Playlist.RepeatMode;
import net.mivorio.dev528355.app520497.Playlist.ShuffleMode;

public class Audio602971 extends MivorioActivity implements
		View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {
	/**
	 * SharedPreferences file holding the shuffle and repeat modes. The list scroll position goes
	 * to getPreferences instead, which is a separate file.
	 */
	private static final String STORAGE_PREFS_NAME = "net.mivorio.dev528355.app520497.AudioActivity";
	/**
	 * Keys under which the mode enums are stored by name(), so renaming an enum constant makes
	 * valueOf throw when the stored value is read back.
	 */
	private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
	private static final String REPEAT_MODE = "REPEAT_MODE";
	/**
	 * File name sent to the playlist manager for every save, load and expand request, and used in
	 * the reload intent built for download-then-play.
	 */
	private static final String PLAYLIST_FILENAME = "Audio602971_playlist.json";
	/**
	 * Older cache record file. Once the cache service connects it is merged into the shared cache
	 * file and deleted.
	 */
	private static final String CACHE_FILENAME = "Audio602971_cache.dat";
	/**
	 * Context menu group id for "track info". onContextItemSelected dispatches on the group id,
	 * and the item id carries the playlist index.
	 */
	private static final int CONTEXT_ITEM_TRACK_INFO = 6;

	/**
	 * Set in onServiceConnected and cleared in onDestroy. Every caller null-checks it, because it
	 * stays null until the asynchronous bind completes.
	 */
	private AudioService audioService;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Playlist the adapter shows. It is replaced when the manager broadcasts a loaded or expanded
	 * list, and by the service's own matching instance on connect, so that both share one object.
	 */
	private Playlist playlist;

	private TextView trackTitleView;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private SeekBar seekBar;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private AudioCacheService cacheService;
	/**
	 * Flips currentTimeView visibility on each tick while playback is paused. stopBlinking stops
	 * it and leaves the time visible.
	 */
	private BlinkTimer blinker;

	private int activeColor = -536870913;
	private int inactiveColor = -536870913;
	private PlayerType preferenceMode = PlayerType.STREAM;
	/**
	 * cacheBound is set to true in onStart as soon as the bind is requested, so onStart does not
	 * bind a second time before the connection arrives.
	 */
	private boolean cacheBound;
	private boolean serviceBound = false;
	/**
	 * Marks a bind to the audio service that has been requested but has not yet connected. onStart
	 * skips rebinding while it is set, and onStop unbinds when it or serviceBound is set.
	 */
	private boolean bindPending = false;
	/**
	 * Asks bindPlaylistAdapter or onServiceConnected to start track 0. onCreate always resets it
	 * to false.
	 */
	private boolean startPlayPending;
	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra, with -1 meaning none.
	 * Whichever of bindPlaylistAdapter or onServiceConnected runs with both playlist and service
	 * present consumes it and resets it to -1.
	 */
	private int autoPlayTrack = -1;
	/**
	 * Index passed to TrackLabels.getLabel to build fallback share text when no track text could
	 * be built.
	 */
	int lastShareIndex = -1;
	private int controlsBackground;
	private int rotation = -1;

    private static boolean firstLaunch = true;

    /**
     * Static, so one instance is shared by every instance of this activity across recreations.
     */
    private static MivorioActivity.AdPolicy adGate = new MivorioActivity.AdPolicy();

	/**
	 * Last text passed to setTrackTitle. It is saved in instance state and compared with the
	 * no_track string to decide whether a service text may overwrite it.
	 */
	private String statusText;

	@Override
	protected final boolean shouldShowAds() {
		return adGate.isAllowed(this, "none");
	}

	@Override
	protected final void setContentLayout() {
		setContentView(R.layout.audio_main);
	}

	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private boolean configChanging;
	/**
	 * True when the resource track types make the playlist expandable. It then goes through the
	 * playlist manager for loading, saving on stop and refreshing on restart.
	 */
	private boolean playlistExpandable;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item at all.
	 */
	private boolean needRefreshAction;
	/**
	 * Records a request to expand the refresh action view made before the options menu existed.
	 * onCreateOptionsMenu honours it once refreshItem is found.
	 */
	private boolean startProgressWhenReady;
	private MenuItem refreshItem;
	private PendingTask refreshTimer;

	/**
	 * Brings the cache state of the playlist items in line with the cached
	 * files and the current playback state.
	 */
	final class PlaylistCacheTask extends AsyncTask {
		Audio602971 activity;

		/**
		 * Walks every playlist item on a background thread and reconciles the cache service's
		 * record with the files on disk: it clears or sets the downloaded flag, starts queued
		 * downloads and marks the now-playing item's state from the player. It returns a Boolean
		 * that is true when any record changed, and the loop stops early once onStop cancels the
		 * task.
		 */
		@Override
		protected final Object doInBackground(Object[] objParams) {
			Playlist currentPlaylist = activity.playlist;
			AudioService player = activity.audioService;
			boolean needUpdate = false;
			if ((currentPlaylist != null) && (activity.cacheService != null)) {
				// When this is false, each fileExists below is false without touching the disk, so
				// every item recorded as downloaded is marked as not downloaded.
				final boolean autoDelete = CacheSettings.isEnabled();
				final boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

				if (player != null) {
					// The player's current item counts only when the service holds this same
					// playlist. Otherwise `now` is AudioItem.empty(), and the item.matches(now)
					// check below is made against it.
					boolean nowPlayingLoaded = currentPlaylist.matches(player.getPlaylist());
					AudioItem now = nowPlayingLoaded ? player
							.getCurrentItem() : AudioItem.empty();
					for (int i = 0, n = currentPlaylist.size(); i < n
							&& !isCancelled(); i++) {
						AudioItem item = currentPlaylist.getItem(i);
						if (item == null) {
							continue;
						}
						String uri = item.uri;
						boolean nowPlaying = item.matches(now);
						if (activity.cacheService.isTracked(uri)) {
							CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
							// A record still flagged downloaded whose file is gone, or
							// zero-length-named or null-named, loses the flag.
							if (cacheItem.downloaded) {
								boolean fileExists = (autoDelete
										&& (activity.cacheService != null)
										&& (cacheItem != null)
										&& (cacheItem.fileName != null)
										&& (cacheItem.fileName.length() > 0) && new File(
										activity.cacheService
												.getCachePath(cacheItem.fileName)).exists());
								if (!fileExists) {
									activity.cacheService.setDownloaded(uri, false);
									needUpdate = true;
								}
							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								boolean fileExists = (autoDelete
										&& (activity.cacheService != null)
										&& (cacheItem != null)
										&& (cacheItem.fileName != null)
										&& (cacheItem.fileName.length() > 0) && new File(
										activity.cacheService
												.getCachePath(cacheItem.fileName)).exists());
								if (fileExists) {
									activity.cacheService.setDownloaded(uri, true);
								} else {
									activity.cacheService.setStatus(uri,
											CacheItem.CacheState.NONE);
								}
								needUpdate = true;
							}
							final CacheItem.CacheState cacheState = cacheItem.state;
							// Queued items start downloading here only with auto-download on, and
							// only when cacheable and not a live stream, because a live stream has
							// no finite file.
							if (autoDownload
									&& (cacheState == CacheItem.CacheState.QUEUED)) {
								if (item.isCacheable() && (!item.type.isLiveStream())) {
									activity.cacheService.downloadFile(item.uri);
								}
							} else if ((cacheState == CacheItem.CacheState.PLAYING)
									|| (cacheState == CacheItem.CacheState.STREAMING)) {
								if ((!nowPlayingLoaded) || (!nowPlaying)) {
									activity.cacheService
											.setStatus(
													uri,
													CacheItem.CacheState.STOPPED);
									needUpdate = true;
								}
							}
						}
						// The current item's state is then overwritten from the live player:
						// STREAMING or PLAYING while playing, depending on isStreaming, and PAUSED
						// when paused. Other player states leave the record as set above.
						if (nowPlayingLoaded && nowPlaying) {
							if (player.isPlaying()) {
								if (player.isStreaming()) {
									activity.cacheService
											.setStatus(
													uri,
													CacheItem.CacheState.STREAMING);
									needUpdate = true;
								} else {
									activity.cacheService
											.setStatus(
													uri,
													CacheItem.CacheState.PLAYING);
									needUpdate = true;
								}
							} else if (player.isPaused()) {
								activity.cacheService
										.setStatus(uri,
												CacheItem.CacheState.PAUSED);
								needUpdate = true;
							}
						}
					}
				} else {
					for (int id = 0, count = currentPlaylist.size(); (id < count)
							&& (!isCancelled()); id++) {
						AudioItem item = currentPlaylist.getItem(id);
						if (item == null) {
							continue;
						}
						String uri = item.uri;
						if (activity.cacheService.isTracked(uri)) {
							CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
							if (cacheItem.downloaded) {
								boolean fileExists = (autoDelete
										&& (activity.cacheService != null)
										&& (cacheItem != null)
										&& (cacheItem.fileName != null)
										&& (cacheItem.fileName.length() > 0) && new File(
										activity.cacheService
												.getCachePath(cacheItem.fileName)).exists());
								if (!fileExists) {
									activity.cacheService.setDownloaded(uri, false);
									needUpdate = true;
								}
							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								boolean fileExists = (autoDelete
										&& (activity.cacheService != null)
										&& (cacheItem != null)
										&& (cacheItem.fileName != null)
										&& (cacheItem.fileName.length() > 0) && new File(
										activity.cacheService
												.getCachePath(cacheItem.fileName)).exists());
								if (fileExists) {
									activity.cacheService.setDownloaded(uri, true);
								} else {
									activity.cacheService.setStatus(uri,
											CacheItem.CacheState.NONE);
								}
								needUpdate = true;
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService service = activity.cacheService;
			}
			return needUpdate;
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			boolean needUpdate = (Boolean) result;
			if (!isCancelled()) {
				if (needUpdate) {
					if (activity.recyclerView != null) {
						RecyclerView.Adapter adapter = activity.recyclerView
								.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
		}
	}

	/**
	 * Created each time the cache service connects and cancelled in onStop.
	 */
	private PlaylistCacheTask cacheTask;

	/**
	 * Running track info lookup. It is cancelled from the progress dialog or in onDestroy and
	 * cleared by showTrackInfo.
	 */
	TrackInfoTask infoTask;
	/**
	 * Item whose info was requested through dialog 3. It is saved as a Parcelable under
	 * "GettingTrackInfo", so a recreated activity knows a lookup was in progress.
	 */
	AudioItem pendingItem;
	/**
	 * True while dialog 2 shows track info. The OK button and cancel clear it, and it is saved in
	 * instance state.
	 */
	boolean showingTrackInfo;
	String trackInfoTitle;
	String trackInfoArtist;
	String trackInfoAlbum;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Scroll offset of the info dialog's ScrollView. It is saved in onSaveInstanceState and
	 * reapplied after layout in onPrepareDialog.
	 */
	int trackInfoScrollY;
	private View trackInfoView;
	/**
	 * Compared with an item's URI by isNewInfoUrl to decide whether a live stream needs a fresh
	 * lookup. volatile so that threads see the latest value.
	 */
	volatile String lastInfoUrl;

	/**
	 * Sound type waiting on permission steps: 1 ringtone, 2 notification, 3 alarm, and -1 none. It
	 * doubles as the runtime permission request code, with pendingPosition holding the playlist
	 * index.
	 */
	private int pendingPermissionType = -1;
	private int pendingPosition = -1;

	/**
	 * A single Toast reused so that rapid mode changes replace the text instead of queueing
	 * several toasts.
	 */
	private Toast toast = null;
	private ServiceConnection serviceConnection;
	private ServiceConnection cacheConnection;
	private LocalBroadcastManager broadcastManager;
	private AudioServiceReceiver audioServiceReceiver;
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareActionEnabled = true;
	private boolean titleVisible = false;
	/**
	 * Built in onCreate. It reposts itself every 1000 ms on the seek bar while the service reports
	 * playing.
	 */
	private Runnable progressUpdater;
	/**
	 * Created on the thread that constructs the activity, so posted runnables run there; the
	 * dialog work in showTrackInfo and onPrepareDialog relies on this.
	 */
	private final Handler handler = new Handler();

	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int selectedIndex) {
		if (playlist != null) {
			if (playlist.isValidIndex(selectedIndex)) {
				AudioItem item = playlist.getItem(selectedIndex);
				if (item != null) {
					menu.setHeaderTitle(item.title);
					menu.add(CONTEXT_ITEM_TRACK_INFO, selectedIndex, 0,
							R.string.audio_context_menu_track_info);
				} else {
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}
				if (ringtoneMenuEnabled && hasTelephony()) {
					menu.add(1, selectedIndex, 0,
							R.string.audio_context_menu_ringtone);
				}
				if (notificationMenuEnabled) {
					menu.add(2, selectedIndex, 0,
							R.string.audio_context_menu_notification_sound);
				}
				if (alarmMenuEnabled) {
					menu.add(3, selectedIndex, 0,
							R.string.audio_context_menu_alarm_sound);
				}
				if (shareMenuEnabled) {
					menu.add(4, selectedIndex, 0,
							R.string.audio_context_menu_share);
				}
			}
		}
	}

	@Override
	public final void onItemClick(int position) {
		if (position < 0) {
			return;
		}
		playTrack(position);
		getEventKey();
		getString(R.string.Audio602971_activity_title);
		Analytics.logEvent("Audio", "Play", "Audio602971");
	}

	private void expandRefreshAction() {
		// The flag stays set when the menu has not been inflated yet, so onCreateOptionsMenu
		// expands the action view later. It is cleared only when the expansion actually happens
		// here.
		startProgressWhenReady = true;
		if (refreshItem != null) {
			MenuItemCompat.expandActionView(refreshItem);
			startProgressWhenReady = false;
		}
	}

	private void collapseRefreshAction() {
		// Clearing the flag first keeps a later menu creation from re-expanding the progress view.
		startProgressWhenReady = false;
		if (refreshItem != null) {
			MenuItemCompat.collapseActionView(refreshItem);
		}
	}

	private void refreshPlaybackUi() {
		// The seek bar is looked up again on each call, because onStop sets the field to null.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar == null) {
			return;
		}

		// With no service, or with the service playing another playlist, the controls show an idle
		// "no track" state and the list is refreshed so that no row stays highlighted as playing.
		if ((audioService == null) || (!isPlayingThisPlaylist())) {
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			updatePlayPauseButtons(false);
			setCurrentTime("0:00");
			setTotalTime("0:00");
			setTrackTitle(getString(R.string.no_track));
			stopBlinking();
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
			return;
		}

		seekBar.setEnabled(true);
		if (audioService.isPrepared()) {
			seekBar.setMax(audioService.getDuration());
			// The service's now-playing text replaces the title only when no title view is cached
			// (playTrack and onStop clear it) or the current text is empty or no_track. This keeps
			// a broadcast title from being overwritten.
			if ((trackTitleView == null) || (statusText == null)
					|| statusText.equals(getString(R.string.no_track))) {
				setTrackTitle(audioService.getNowPlayingText());
			}
			int currentPosition = audioService.getCurrentPosition();
			// The service reports -1 for an unknown position or duration, which is shown as 0:00.
			// For example, a position of 65000 ms would be formatted by TimeFormatter for the
			// label and used as raw progress, since the max is the duration in the same unit.
			if (currentPosition != -1) {
				seekBar.setProgress(currentPosition);
				setCurrentTime(TimeFormatter.format(currentPosition));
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

			if (audioService.isPlaying()) {
				// Starts the one-second progress loop. progressUpdater keeps reposting itself
				// while the service plays.
				seekBar.postDelayed(progressUpdater, 1000);
			}
		} else {
			seekBar.setProgress(0);
		}
		// Only user drags seek, and only when the service plays this playlist. The time label
		// follows the drag in either case.
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				if (fromUser) {
					if (audioService != null) {
						if (isPlayingThisPlaylist()) {
							audioService.seekTo(progress);
						}
						setCurrentTime(TimeFormatter.format(progress));
					}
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

	@Override
	protected final String getActivityType() {
		return "Audio";
	}

	private void savePlaylist() {
		// The playlist object goes to the manager through setPendingPlaylist, while the intent
		// carries only the action and file name. Completion arrives as a PLAYLIST_SAVED broadcast.
		Intent svc = new Intent("net.mivorio.dev528355.app520497.Audio602971.PlaylistManager.action.SAVE",
				null, this, Audio602971_PlaylistManager.class);
		svc.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.FILENAME",
				PLAYLIST_FILENAME);

		Audio602971_PlaylistManager.setPendingPlaylist(playlist);
		startService(svc);
	}

	private void stopBlinking() {
		// Forces the time label visible, because the blinker may stop while the label is hidden.
		if ((blinker != null) && (currentTimeView != null)) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private String buildNowPlayingText(AudioItem item) {
		// Builds "title (artist, album, year)" with empty parts skipped, then appends the URI for
		// cacheable items. For example, title "Song", artist "Band", album "Live" gives "Song
		// (Band, Live)", and only album "Live" gives "Song (Live)". Without a title the URI alone
		// is used, and a null item gives "". The result is always wrapped in the listening_to
		// format.
		String statusText = "";
		if (item != null) {
			String title = item.title;
			if ((title != null) && (title.length() > 0)) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = (artist != null) && (artist.length() > 0);
				boolean hasAlbum = (album != null) && (album.length() > 0);
				boolean hasYear = (year != null) && (year.length() > 0);
				if (hasArtist || hasAlbum || hasYear) {
					statusText = title + " (";
					if (hasArtist) {
						statusText += artist;
						if (hasAlbum) {
							statusText += ", " + album;
						}
						if (hasYear) {
							statusText += ", " + year;
						}
					} else if (hasAlbum) {
						statusText += album;
						if (hasYear) {
							statusText += ", " + year;
						}
					} else if (hasYear) {
						statusText += year;
					}
					statusText += ")";
				} else {
					statusText = title;
				}
				if (item.isCacheable()) {
					if (statusText.length() > 0) {
						statusText += " ";
					}
					statusText += item.uri;
				}
			} else {
				String uri = item.uri;
				if ((uri != null) && (uri.length() > 0)) {
					statusText = item.uri;
				}
			}
		}
		statusText = getString(R.string.listening_to,
				statusText);
		return statusText;
	}

	private void loadPlaylist(long maxAge) {
		// maxAge is in milliseconds and is passed on for the manager to apply. The answer arrives
		// as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which triggers expandPlaylist.
		Intent svc = new Intent("net.mivorio.dev528355.app520497.Audio602971.PlaylistManager.action.LOAD",
				null, this, Audio602971_PlaylistManager.class);
		svc.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.FILENAME",
				PLAYLIST_FILENAME);
		svc.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAge);
		startService(svc);
	}

	private void showConfirmDialog(String message,
			DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener) {
		AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
		// Both buttons share one listener, which tells them apart by the `which` argument. Back or
		// an outside tap goes to cancelListener instead.
		alertBuilder
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create().show();

	}

	void showTrackInfo(final AudioItem item, final LoadResult result) {
		// Clearing these first means a recreation after this point will not restart the lookup.
		infoTask = null;
		pendingItem = null;
		if (handler != null) {
			// The dialog work is posted to the handler, so it runs on the handler's thread even
			// when this is called from a lookup callback.
			final Runnable showDialog = new Runnable() {
				@Override
				public void run() {
					removeDialog(3);
					String shoutcastInfo;
					// With a real result, the stream's song title is appended after a blank line.
					// For example "Radio" and "Now Song" give "Radio", a blank line, then "Now
					// Song". The listener, peak, max and bitrate lines are joined with the
					// platform line separator. A result whose `online` is non-zero is reported as
					// online.
					if ((result != null) && (result != LoadResult.empty())) {
						String eol = System.getProperty("line.separator");

						String trackTitle = null;
						if (result.getSongTitle().length() > 0) {
							trackTitle = item.title + eol + eol
									+ result.getSongTitle();
						} else {
							trackTitle = item.title;
						}
						trackInfoTitle = trackTitle;

						int statusId;
						if (result.online != 0) {
							statusId = R.string.metadata_status_online;
						} else {
							statusId = R.string.metadata_status_offline;
						}

						String statusText = getString(statusId);

						String currentListenersText = getString(
								R.string.metadata_current_listeners,
								result.currentListeners, result.uniqueListeners);
						String peakListenersText = getString(
								R.string.metadata_peak_listeners,
								result.peakListeners);
						String maxListenersText = getString(
								R.string.metadata_max_listeners,
								result.maxListeners);
						String bitrateText = getString(
								R.string.metadata_bitrate, result.bitrate);

						shoutcastInfo = statusText + eol
								+ currentListenersText + eol
								+ peakListenersText + eol + maxListenersText
								+ eol + bitrateText;
					} else {
						String trackTitle = item.title;
						trackInfoTitle = trackTitle;
						shoutcastInfo = "";
					}
					trackInfoShoutcast = shoutcastInfo;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;

					// Set before showDialog(2) because onPrepareDialog fills the views only while
					// this flag is true.
					showingTrackInfo = true;
					showDialog(2);

					isNewInfoUrl(item.uri);
				}

			};
			handler.post(showDialog);
		}
	}

	private void setPlaylistFromService(Playlist newPlaylist) {
		// When the service's list differs from both the current playlist and newPlaylist, this
		// returns early and the service keeps its own list. When it equals newPlaylist, the
		// service's current track is carried over into newPlaylist. When it equals only the
		// current playlist, the indices are left alone, but the player state is still copied and
		// the service gets newPlaylist.
		if ((audioService != null) && (newPlaylist != null)) {
			Playlist serviceList = audioService.getPlaylist();
			if (serviceList != null) {
				Playlist.prepare();
				if (!serviceList.matches(playlist) || serviceList.matches(newPlaylist)) {
					if (!serviceList.matches(newPlaylist)) {
						return;
					}
					int index = serviceList.getCurrentIndex();
					// The service's index is trusted only if it points at the item the service is
					// actually playing. Otherwise the item is looked up in newPlaylist by
					// equality, then by URI. For example, a current item found only by URI at
					// position 4 sets index 4.
					if ((index == -1)
							|| !AudioItem.areSame(serviceList.getItem(index),
									audioService.getCurrentItem())) {
						AudioItem current = audioService.getCurrentItem();
						if (current != null) {
							index = newPlaylist.indexOf(current);
							if (index == -1) {
								index = newPlaylist.indexOfUri(current.uri);
							}
						} else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// Copies the service's playback state so the adapter can render the current row
				// correctly.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.retryCount = 0;
		}
	}

	private void setShuffleMode(ShuffleMode mode, String message) {
		// The activity's list is reshuffled on every switch to SHUFFLE. The service's list is
		// reshuffled only when hasSameOrder reports that it does not already follow the activity's
		// order, or when there is no activity list.
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		if (audioService != null) {
			Playlist serviceList = audioService.getPlaylist();
			if (serviceList != null) {
				serviceList.shuffleMode = mode;
				if (mode == ShuffleMode.SHUFFLE) {
					if ((playlist == null) || (!serviceList.hasSameOrder(playlist))) {
						serviceList.shuffle();
					}
				}
			}
		}
		updateShuffleIndicator(mode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				// commit() writes synchronously, so getShuffleMode reads the new value immediately
				// afterwards.
				editor.putString(PLAYLIST_MODE, mode.name());
				editor.commit();
			}
		}

		// Menu selections pass null and show no toast. The indicator button passes a message.
		if ((message != null) && (message.length() > 0)) {
			showToast(message);
		}
	}

	private void updateShuffleIndicator(ShuffleMode mode) {
		// SHUFFLE only changes the tint and keeps the current drawable. Every other mode restores
		// the shuffle drawable and uses the inactive tint.
		ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			switch (mode) {
			case SEQUENTIAL:
				shuffleIndicator
						.setImageDrawable(getResources()
								.getDrawable(
										R.drawable.ic_shuffle_black_24dp));
				shuffleIndicator.setColorFilter(inactiveColor,
						PorterDuff.Mode.SRC_IN);
				break;
			case SHUFFLE:
				shuffleIndicator.setColorFilter(activeColor,
						PorterDuff.Mode.SRC_IN);
				break;
			default:
				shuffleIndicator
						.setImageDrawable(getResources()
								.getDrawable(
										R.drawable.ic_shuffle_black_24dp));
				shuffleIndicator.setColorFilter(inactiveColor,
						PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		// The service and the activity's playlist are both updated, so a later getRepeatMode
		// fallback and the service's track advancing agree.
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}

		updateRepeatIndicator(mode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(REPEAT_MODE, mode.name());
				editor.commit();
			}
		}

		if ((message != null) && (message.length() > 0)) {
			showToast(message);
		}
	}

	private void updateRepeatIndicator(final Playlist.RepeatMode mode) {
		// ONE_TRACK switches to the repeat-one drawable. ALL_TRACKS and OFF share the plain repeat
		// drawable and differ only in tint.
		ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			switch (mode) {
			case ALL_TRACKS:
				repeatIndicator
						.setImageDrawable(getResources()
								.getDrawable(
										R.drawable.ic_repeat_black_24dp));
				repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this,
						R.attr.colorPrimary));
				repeatIndicator.setColorFilter(activeColor,
						PorterDuff.Mode.SRC_IN);
				break;
			case ONE_TRACK:
				repeatIndicator
						.setImageDrawable(getResources()
								.getDrawable(
										R.drawable.ic_repeat_one_black_24dp));
				repeatIndicator.setColorFilter(activeColor,
						PorterDuff.Mode.SRC_IN);
				break;
			case OFF:
				repeatIndicator
						.setImageDrawable(getResources()
								.getDrawable(
										R.drawable.ic_repeat_black_24dp));
				repeatIndicator.setColorFilter(inactiveColor,
						PorterDuff.Mode.SRC_IN);
				break;
			default:
				repeatIndicator
						.setImageDrawable(getResources()
								.getDrawable(
										R.drawable.ic_repeat_black_24dp));
				repeatIndicator.setColorFilter(inactiveColor,
						PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	private void updatePlayPauseButtons(boolean isPlaying) {

		// The pause button replaces play only when the service is playing this playlist, so
		// playback of another playlist still shows play here.
		boolean playButtonNeeded = isPlaying && isPlayingThisPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (playButtonNeeded) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (playButtonNeeded) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private boolean isNewInfoUrl(String url) {
		// A null URL never counts as new. Any other URL is new unless it equals lastInfoUrl.
		return (url != null) && (!url.equals(lastInfoUrl));
	}

	// The lookup is over: no task or pending item is left to restart after a recreation.
	void dismissLoadingState() {
		infoTask = null;
		pendingItem = null;
	}

	// The track info dialog shows newly assigned contents from the top.
	void refreshTrackInfoViews() {
		trackInfoScrollY = 0;
	}

	// Drops the track info dialog, so the next showDialog creates it and fills it anew.
	void prepareTrackInfoDisplay() {
		removeDialog(2);
	}

	private void ensureStoragePermission(int type, int position) {
		// Stored before any asynchronous step, because onRequestPermissionsResult and the dialog
		// listeners read these fields later. The type is also the request code (1 to 3) sent with
		// requestPermissions.
		pendingPermissionType = type;
		pendingPosition = position;

		int hasPermission = ContextCompat.checkSelfPermission(
				this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (hasPermission != PackageManager.PERMISSION_GRANTED) {
			// When the rationale should be shown, the user confirms first, and only OK sends the
			// request. Cancel, back or an outside tap drops the pending request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(
						getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								switch (which) {
								case Dialog.BUTTON_POSITIVE:
									ActivityCompat.requestPermissions(
											Audio602971.this,
											new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
											pendingPermissionType);
									break;
								case Dialog.BUTTON_NEGATIVE:
								default:
									pendingPermissionType = -1;
									pendingPosition = -1;
									break;
								}
							}
						}, new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingPermissionType = -1;
								pendingPosition = -1;
							}
						});
			} else {
				ActivityCompat
						.requestPermissions(
								Audio602971.this,
								new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
								type);
			}
		} else {
			// The permission is already held, so the stored request is carried out at once: 1
			// ringtone, 2 notification, 3 alarm. Other values do nothing.
			switch (pendingPermissionType) {
			case 1:
				setAsSound(pendingPosition, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setAsSound(pendingPosition,
						RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setAsSound(pendingPosition, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
			}
			pendingPermissionType = -1;
			pendingPosition = -1;
		}
	}

	private void showToast(String message) {
		// Empty or null messages are ignored. The same Toast object is updated and shown again.
		if ((message != null) && (message.length() > 0)) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	private void requestWriteSettingsPermission(final int type,
			final int position) {
		pendingPermissionType = type;
		pendingPosition = position;

		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case Dialog.BUTTON_POSITIVE:
							Intent intent = new Intent(
									Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri
									.parse("package:net.mivorio.dev528355.app520497"));
							startActivityForResult(intent, 50);
							break;
						case Dialog.BUTTON_NEGATIVE:
						default:
							pendingPermissionType = -1;
							pendingPosition = -1;
							break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingPermissionType = -1;
						pendingPosition = -1;
					}
				});
	}

	private void setTotalTime(String current) {
		// The view is found lazily and cached. onStop does not clear this field.
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(current);
		}
	}

	private void applyThemeColors(int color) {
		// Color.WHITE means "derive from the theme": the active color becomes the contrast color
		// of the toolbar theme's color. If no toolbar theme attribute resolves, the active color
		// keeps its previous value.
		if (color == Color.WHITE) {
			int themeId = ThemeUtils
					.resolveResourceId(this, R.attr.toolbar_theme);
			if (themeId != 0) {
				int toolbarColor = ThemeUtils.obtainTheme(this, themeId);
				activeColor = ThemeUtils.getContrastColor(toolbarColor);
			}
		} else {
			activeColor = color;
		}
		// Inactive starts equal to active and becomes a blend of the toolbar theme color with the
		// active color when that theme resolves. It tints the shuffle and repeat indicators until
		// their update methods retint them by mode.
		inactiveColor = activeColor;
		int dialogTheme = ThemeUtils.resolveResourceId(this,
				R.attr.toolbar_theme);
		if (dialogTheme != 0) {
			int dialogColor = ThemeUtils.obtainTheme(this, dialogTheme);
			inactiveColor = ThemeUtils.blendColor(dialogColor, activeColor);
		}

		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}

		imageView = (ImageView) findViewById(R.id.prev);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.next);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}
	}

	@Override
	protected final void applyColors(int primary, int toolbarTextColor) {
		// White leaves the controls' background unchanged. Any other primary color becomes the
		// controls background, and the toolbar text color then drives the icon and text tints.
		if (primary != Color.WHITE) {
			controlsBackground = primary;
			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(controlsBackground);
			}
		}
		applyThemeColors(toolbarTextColor);
	}

	private static String getEventKey() {
		return "Audio".toLowerCase() + "_event";
	}

	private void setAsSound(int position, final int type) {
		// Throws IllegalArgumentException for anything but the three RingtoneManager types, so
		// callers must pass one of those.
		final String sound = soundTypeLabel(type);
		// The checks run in order: storage mounted, playlist present, valid index, not a live
		// stream, and telephony present for ringtones. Each failure shows its own long toast.
		boolean canReadExternal = isExternalStorageMounted();
		if (canReadExternal) {

			if (playlist != null) {
				AudioItem item;
				if (playlist.isValidIndex(position)) {
					item = playlist.getItem(position);
				} else {
					item = null;
				}
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(
								this,
								getString(R.string.unable_to_set_live_stream,
										sound), Toast.LENGTH_LONG).show();
					} else if ((!hasTelephony())
							&& (type == RingtoneManager.TYPE_RINGTONE)) {
						Toast.makeText(
								this,
								getString(R.string.unable_to_set_ringtone_on_wifi),
								Toast.LENGTH_LONG).show();
					} else {
						// SetRingtoneService receives the item, the playlist folder and the sound
						// type, and reports back through RINGTONE_SET or ERROR broadcasts.
						Intent svc = new Intent(this,
								SetRingtoneService.class);
						svc.putExtra(
								"net.mivorio.dev528355.app520497.SetRingtoneService.AUDIO_ITEM",
								item);
						svc.putExtra(
								"net.mivorio.dev528355.app520497.SetRingtoneService.AUDIO_FOLDER",
								playlist.folder);
						svc.putExtra(
								"net.mivorio.dev528355.app520497.SetRingtoneService.RINGTONE_TYPE",
								type);
						startService(svc);
					}
				} else {
					Toast.makeText(
							this,
							getString(R.string.error_could_not_get_selected_item),
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this,
						getString(R.string.error_no_playlist),
						Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(
					this,
					getString(R.string.unable_to_set_no_external_storage, sound),
                    Toast.LENGTH_LONG).show();
        }
    }

	private void setCurrentTime(String current) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(current);
		}
	}

	private void playTrack(final int position) {
		// The index is set on the activity's playlist first, because the whole playlist is then
		// handed to the service and the start intent only names the position.
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		// The item comes from the adapter. Nothing is played when the adapter or the item is
		// missing, or when the service is not yet connected.
		PlaylistAdapter listAdapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = listAdapter != null ? listAdapter
				.getItem(position) : null;
		if (item != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.retryCount = 0;
				audioService.setAutoPlay(false);
				Intent svc = new Intent(audioService.getPlayAction(), null, this,
						audioService.getClass());
				svc.putExtra(
						"net.mivorio.dev528355.app520497.extra.TRACK_INDEX",
						position);
				// startService keeps the service running beyond the binding, so playback survives
				// this activity unbinding in onStop.
				startService(svc);

				// Clearing the cached view makes refreshPlaybackUi treat the title as stale and
				// replace it with the service's text.
				trackTitleView = null;
				// If not yet bound, the same intent is used to bind, and onServiceConnected
				// refreshes the UI once the connection arrives.
				if (!serviceBound) {
					bindPending = true;
					bindService(svc, serviceConnection, BIND_AUTO_CREATE);
				} else {
					refreshPlaybackUi();
				}
			}
		}
	}

	private void setTrackTitle(String label) {
		// Recorded even when the view is missing, so the text is saved in instance state and
		// restored in onCreate.
		statusText = label;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(label);
		}
	}

	private String soundTypeLabel(int type) {
		int stringId = 0;
		switch (type) {
		case RingtoneManager.TYPE_ALARM:
			stringId = R.string.alarm_sound;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			stringId = R.string.notification_sound;
			break;
		case RingtoneManager.TYPE_RINGTONE:
			stringId = R.string.ringtone;
			break;
		default:
			throw new IllegalArgumentException("Invalid type: "
					+ String.valueOf(type));
		}
		return getString(stringId);
	}

    private void expandPlaylist() {
        // A bare playlist with the current modes is handed over as pending. The manager fills it
        // from the four resource arrays and saves it afterwards (SAVE_AFTER_EXPANDING), and the
        // refresh progress runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast collapses
        // it.
        final Intent svc = new Intent("net.mivorio.dev528355.app520497.Audio602971.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio602971_PlaylistManager.class);
        final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio602971/playlist_50";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.name = getClass().getName();
        Audio602971_PlaylistManager.setPendingPlaylist(expander.build());
        svc.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio602971_track_files);
        svc.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio602971_track_titles);
        svc.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio602971_track_descriptions);
        svc.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio602971_track_types);
        svc.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.FILENAME",
                PLAYLIST_FILENAME);
        svc.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(svc);
        expandRefreshAction();
    }

	private void bindPlaylistAdapter() {
		// The adapter is created once, and later calls just swap its playlist, which keeps the
		// RecyclerView's adapter instance stable.
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			PlaylistAdapter adapter = new PlaylistAdapter(Audio602971.this,
					Audio602971.this, Audio602971.this,
					playlist, R.layout.audio_list_row_audio602971);
			recyclerView.setAdapter(adapter);
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
					.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		// Scrolls to the first fully visible row saved by saveListPosition, or to row 0.
		restoreListPosition();
		if (playlist != null) {
			if (audioService != null) {
				// A requested track starts only when the service is stopped, or is paused on a
				// different playlist. For example, with autoPlayTrack 3 and the service paused on
				// this same playlist, nothing starts and the request is still cleared. Without a
				// service the request stays pending for onServiceConnected.
				if (autoPlayTrack >= 0) {
					boolean nowPlaying = playlist.matches(audioService.getPlaylist());
					if (audioService.isStopped()
							|| (audioService.isPaused() && !nowPlaying)) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
				} else if (startPlayPending) {
					boolean nowPlaying = playlist.matches(audioService.getPlaylist());
					if (audioService.isStopped()
							|| (audioService.isPaused() && !nowPlaying)) {
						playTrack(0);
					}
				} else {
					// Nothing was pending, so startPlayPending is left unchanged.
					return;
				}
				startPlayPending = false;
			}
		}
	}

	private ShuffleMode getShuffleMode() {
		// The stored preference wins. getSavedShuffleMode returns null only when no preferences
		// object is available, since a missing key defaults to SEQUENTIAL, so the fallbacks below
		// apply only then.
		ShuffleMode mode = getSavedShuffleMode();
		if (mode == null) {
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

	private Playlist.RepeatMode getRepeatMode() {
		// Same order as getShuffleMode: the stored value, which defaults to OFF, then the
		// playlist, then the service, then OFF.
		Playlist.RepeatMode mode = getSavedRepeatMode();
		if (mode == null) {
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

	private SharedPreferences getPrefs() {
		return getSharedPreferences(STORAGE_PREFS_NAME,
				MODE_PRIVATE);
	}

	private Playlist.ShuffleMode getSavedShuffleMode() {
		Playlist.ShuffleMode mode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String modeString = prefs.getString(PLAYLIST_MODE,
					Playlist.ShuffleMode.SEQUENTIAL.name());
			// valueOf throws IllegalArgumentException if the stored string names no constant.
			mode = Playlist.ShuffleMode.valueOf(modeString);
		}
		return mode;
	}

	private Playlist.RepeatMode getSavedRepeatMode() {
		Playlist.RepeatMode mode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String modeString = prefs.getString(REPEAT_MODE,
					Playlist.RepeatMode.OFF.name());
			mode = Playlist.RepeatMode.valueOf(modeString);
		}
		return mode;
	}

	private void restoreListPosition() {
		// Uses the activity's own preferences file, not STORAGE_PREFS_NAME. A missing "listIndex"
		// key gives row 0.
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int firstTrack = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(firstTrack);
			}
		}
	}

	private void saveListPosition() {
		if (layoutManager != null) {
			// Saves the first fully visible row, with NO_POSITION stored as 0, together with the
			// playlist's player state and current index.
			int firstTrack = layoutManager
					.findFirstCompletelyVisibleItemPosition();
			if (firstTrack == RecyclerView.NO_POSITION) {
				firstTrack = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstTrack);
					if (playlist != null) {
						editor.putString("playerState",
								playlist.playerState.name());
						editor.putInt("currentTrack",
								playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	private boolean isPlayingThisPlaylist() {
		// False when either the service or the playlist is missing. Otherwise it depends on
		// Playlist.matches against the service's list.
		boolean playlistLoaded = false;
		if ((audioService != null) && (playlist != null)) {
			playlistLoaded = playlist.matches(audioService.getPlaylist());
		}
		return playlistLoaded;
	}

	@Override
	public final String[] getActivityClasses() {
		Resources resources = getResources();
		return resources
				.getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected final String getActivityTitle() {
		return getString(R.string.Audio602971_activity_title);
	}

	@Override
	public final void refreshAds() {
		super.refreshAds();
		AdManager.loadBanner(this,
				((LinearLayout) findViewById(R.id.contentAdLayout)));
	}

	private boolean canWriteSettings() {
		// Before Android M, WRITE_SETTINGS has no runtime grant and is treated as held.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return android.provider.Settings.System.canWrite(this);
		} else {
			return true;
		}
	}

	private boolean hasTelephony() {
		// A missing TelephonyManager counts as telephony present. A device whose phone type is
		// PHONE_TYPE_NONE reports false, which hides the ringtone entry and blocks ringtone
		// requests.
		TelephonyManager telMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return (telMgr == null)
				|| (telMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED
				.equals(Environment.getExternalStorageState());
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		// Request code 50 comes from requestWriteSettingsPermission. The grant is read by
		// re-checking canWriteSettings rather than from resultCode. The storage step continues
		// only when both pending values are still set, and a refusal clears them.
		case 50:
			boolean hasSettingsPermission = canWriteSettings();
			if (hasSettingsPermission) {
				if ((pendingPermissionType != -1) && (pendingPosition != -1)) {
					ensureStoragePermission(pendingPermissionType,
							pendingPosition);
				}
			} else {
				pendingPermissionType = -1;
				pendingPosition = -1;
			}
			break;
		default:
			break;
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
			int viewId = view.getId();
			if (viewId == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.retryCount = 0;
					Intent svc = new Intent(audioService.getPlayAction(), null, this,
							audioService.getClass());
					int trackNumber = (playlist != null) ? playlist.getCurrentIndex()
							: 0;
					svc.putExtra(
							"net.mivorio.dev528355.app520497.extra.TRACK_INDEX",
							trackNumber);
					svc.putExtra(
							"net.mivorio.dev528355.app520497.extra.PLAYER_TYPE",
							0);
					startService(svc);
					getEventKey();
					getString(R.string.Audio602971_activity_title);
					Analytics.logEvent("Audio", "Play", "Audio602971");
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
				if (isPlayingThisPlaylist()) {
					startService(new Intent(audioService.getPreviousAction(),
							null, this, audioService.getClass()));
				} else {
					if (playlist != null) {
						// The selection moves locally, and the adapter refresh redraws which row
						// is current. The next Play starts from there.
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this,
								getString(R.string.error_no_playlist),
								Toast.LENGTH_LONG).show();
					}
				}
			} else if (viewId == R.id.next) {
				if (isPlayingThisPlaylist()) {
					startService(new Intent(audioService.getNextAction(),
							null, this, audioService.getClass()));
				} else {
					if (playlist != null) {
						playlist.next(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this,
								getString(R.string.error_no_playlist),
								Toast.LENGTH_LONG).show();
					}
				}
			} else if (viewId == R.id.indicator_shuffle) {
				ShuffleMode currentMode = getShuffleMode();
				if (currentMode == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
							getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
							getString(R.string.audio_shuffle_is_off));
				}
			} else if (viewId == R.id.indicator_repeat) {
				Playlist.RepeatMode current = getRepeatMode();
				switch (current) {
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF,
							getString(R.string.repeat_is_off));
					break;
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
							getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
							getString(R.string.repeating_all_songs));
					break;
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean result;
		int itemId = item.getItemId();
		if (itemId != -1) {
			int position = item.getGroupId();
			switch (position) {
			case 1:
				if (ringtoneMenuEnabled) {
					// Groups 1 to 3 take the write-settings step first when needed, then the
					// storage permission step, and end in setAsSound.
					if (canWriteSettings()) {
						ensureStoragePermission(1, itemId);
					} else {
						requestWriteSettingsPermission(1, itemId);
					}
				}
				break;
			case 2:
				if (notificationMenuEnabled) {
					boolean hasSettingsPermission = canWriteSettings();
					if (hasSettingsPermission) {
						ensureStoragePermission(2, itemId);
					} else {
						requestWriteSettingsPermission(2, itemId);
					}
				}
				break;
			case 3:
				if (alarmMenuEnabled) {
					if (canWriteSettings()) {
						ensureStoragePermission(3, itemId);
					} else {
						requestWriteSettingsPermission(3, itemId);
					}
				}
				break;
			case 4:
				if (shareMenuEnabled) {
					Intent shareIntent = null;
					if (playlist != null) {
						AudioItem track = playlist.getItem(itemId);
						if (track != null) {
							String text = buildNowPlayingText(track);

							// Falls back to a label text from TrackLabels when the built text is
							// empty.
							if (text.length() == 0) {
								text = getString(
										R.string.listening_to,
										TrackLabels.getLabel(this, lastShareIndex));
							}
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, text);
						} else {
							Toast.makeText(
									this,
									getString(R.string.error_could_not_get_selected_item),
									Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this,
								getString(R.string.error_no_playlist),
								Toast.LENGTH_LONG).show();
					}
					if (shareIntent != null) {
						startActivity(shareIntent);
					}
				}
				break;
			case CONTEXT_ITEM_TRACK_INFO:
				if (playlist != null) {
					AudioItem track = playlist.getItem(itemId);
					if (track != null) {
						// Stored for onPrepareDialog(3), which starts the lookup as the progress
						// dialog is shown.
						pendingItem = track;
						showDialog(3);
					}
				}
				break;
			case 14:
			case 15:
				playTrack(itemId);
				getEventKey();
				getString(R.string.Audio602971_activity_title);
				Analytics.logEvent("Audio", "Play", "Audio602971");
				break;
			case 11: {
				if (playlist != null) {
					AudioItem track = playlist.getItem(itemId);
					if (track != null) {
						if (track.isCacheable()) {
							if (!track.type.isLiveStream()) {
								// Download-then-play: the cache service fires pendingIntent after
								// downloading. That intent plays this track on AudioService and
								// carries the playlist id, the manager prefix, an optional title
								// and a nested PendingIntent that reloads the playlist file. Each
								// PendingIntent gets its own request code from
								// RequestCodes.next().
								final int requestCode = RequestCodes
										.next();
								Playlist sourcePlaylist = playlist;
								String title = track.title;
								Intent intent = new Intent(
										"net.mivorio.dev528355.app520497.audio.action.PLAY",
										null, this, AudioService.class);
								intent.putExtra(
										"net.mivorio.dev528355.app520497.extra.TRACK_INDEX",
										itemId);
								intent.putExtra(
										"net.mivorio.dev528355.app520497.extra.PLAYER_TYPE",
										0);
								if (sourcePlaylist != null) {
									intent.putExtra(
											"net.mivorio.dev528355.app520497.extra.PLAYLIST_ID",
											sourcePlaylist.id);
								}
								intent.putExtra(
										"net.mivorio.dev528355.app520497.extra.PLAYLIST_MANAGER_PREFIX",
										Audio602971_PlaylistManager.getPrefix());
								if ((title != null) && (!title.isEmpty())) {
									intent.putExtra("net.mivorio.dev528355.app520497.extra.TITLE",
											title);
								}
								Intent loadIntent = Audio602971_PlaylistManager
										.createLoadIntent(this, PLAYLIST_FILENAME);
								intent.putExtra(
										"net.mivorio.dev528355.app520497.extra.PLAYLIST_LOAD_INTENT",
										PendingIntent.getService(this,
												RequestCodes.next(),
												loadIntent, 0));
								PendingIntent pendingIntent = PendingIntent
										.getService(this, requestCode,
												intent, 0);
								if (pendingIntent != null) {
									// With the cache service bound, the download is requested
									// directly. Otherwise the service is started with a DOWNLOAD
									// intent carrying the same URI and autoplay intent.
									if (cacheService != null) {
										cacheService.download(track.uri,
												false, true, pendingIntent);
									} else {
										Intent svc = new Intent(
												"net.mivorio.dev528355.app520497.AudioCache.action.DOWNLOAD",
												null, getApplicationContext(),
												AudioCacheService.class);
										svc.putExtra(
												"net.mivorio.dev528355.app520497.extra.FROM_URI",
												track.uri);
										svc.putExtra(
												"net.mivorio.dev528355.app520497.extra.AUTOPLAY",
												true);
										svc.putExtra(
												"net.mivorio.dev528355.app520497.extra.AUTOPLAY_INTENT",
												pendingIntent);
										startService(svc);
									}
									getEventKey();
									getString(R.string.Audio602971_activity_title);
									Analytics.logEvent("Audio", "Play", "Audio602971");
                                } else {
									Toast.makeText(
											this,
											getString(R.string.error_unable_to_start_audio_service),
											Toast.LENGTH_LONG).show();
								}
							}
						}
					}
				}
			}
				break;
			case 12:
				if (playlist != null) {
					AudioItem track = playlist.getItem(itemId);
					if (track != null) {
						if (track.isCacheable()) {
							if (!track.type.isLiveStream()) {
								// Download without autoplay. Only cacheable, non-live items
								// qualify, and the bound service is used when present.
								if (cacheService == null) {
									Intent svc = new Intent(
											"net.mivorio.dev528355.app520497.AudioCache.action.DOWNLOAD",
											null, getApplicationContext(),
											AudioCacheService.class);
									svc.putExtra(
											"net.mivorio.dev528355.app520497.extra.FROM_URI",
											track.uri);
									svc.putExtra(
											"net.mivorio.dev528355.app520497.extra.AUTOPLAY",
											false);
									startService(svc);
								} else {
									cacheService.downloadFile(track.uri);
								}
							}
						}
					}
				}
				break;
			case 13:
				if (playlist != null) {
					if (cacheService != null) {
						AudioItem track = playlist.getItem(itemId);
						if (track != null) {
							cacheService.cancelDownload(track.uri);
						}
					}
				}
				break;
			case 16:
				// Pause (16) and stop (17) act only when the chosen row is the service's current
				// track in this playlist, and they also switch off autoplay and reset the retry
				// count.
				if (audioService != null) {
					if ((playlist != null)
							&& playlist.matches(audioService.getPlaylist())
							&& playlist.isCurrentIndex(itemId)) {
						audioService.retryCount = 0;
						audioService.setAutoPlay(false);
						Intent svc = new Intent(audioService.getPauseAction(),
								null, this, audioService.getClass());
						startService(svc);
					}
				}
				break;
			case 17:
				if (audioService != null) {
					if ((playlist != null) && playlist.matches(audioService.getPlaylist())
							&& playlist.isCurrentIndex(itemId)) {
						audioService.retryCount = 0;
						audioService.setAutoPlay(false);
						Intent svc = new Intent(
								audioService.getStopAction(), null, this,
								audioService.getClass());
						startService(svc);
					}
				}
				break;
			case 18:
				// Resets a track's saved position to 0. The current track is also sought to 0. For
				// other tracks this needs the cache service, and the list redraws only when a
				// position was actually cleared.
				boolean clearedPosition = false;
				if ((audioService != null) && (playlist != null)) {
					if (playlist.matches(audioService.getPlaylist())
							&& playlist.isCurrentIndex(itemId)) {
						audioService.retryCount = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if (cacheService != null) {
							cacheService.savePosition(
									playlist.getUri(itemId), 0);
						}
						clearedPosition = true;
					} else if (cacheService != null) {
						cacheService.savePosition(playlist
								.getUri(itemId), 0);
						clearedPosition = true;
					}
					if (clearedPosition) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			case 19:
				if (playlist != null) {
					AudioItem track = playlist.getItem(itemId);
					if (track != null) {
						// Deletion goes through the bound cache service, or through a started
						// DELETE intent when it is not bound.
						if (cacheService == null) {
							Intent svc = new Intent(
									"net.mivorio.dev528355.app520497.AudioCache.action.DELETE",
									null, getApplicationContext(),
									AudioCacheService.class);
							svc.putExtra(
									"net.mivorio.dev528355.app520497.extra.FROM_URI",
									track.uri);
							startService(svc);
						} else {
							cacheService.deleteCachedFile(track.uri);
						}
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
			}
			result = true;
		} else {
			result = super.onContextItemSelected(item);
		}
		return result;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
		setActivityTitle(R.string.Audio602971_activity_title);
		blinker = new BlinkTimer(new Runnable() {
			// Toggles the time label on each blinker tick. titleVisible records which state to
			// apply next.
			@Override
			public void run() {
				if (currentTimeView != null) {
					if (titleVisible) {
						currentTimeView.setVisibility(View.VISIBLE);
					} else {
						currentTimeView.setVisibility(View.INVISIBLE);
					}
					titleVisible = !titleVisible;
				}
			}
		});

		// The stub is replaced by the music controls layout. View.NO_ID leaves the inflated root
		// with the id from its own layout, which applyColors later looks up.
		ViewStub controlStub = (ViewStub) findViewById(R.id.music_controls);
		if (controlStub != null) {
			controlStub.setLayoutResource(R.layout.music_controls);
			controlStub.setInflatedId(View.NO_ID);
			View view = controlStub.inflate();
			if (view == null) {
				controlStub.setVisibility(View.GONE);
			}
		}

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
		ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			shuffleIndicator.setOnClickListener(this);
		}
		ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			repeatIndicator.setOnClickListener(this);
		}

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// True when a track info lookup was in progress before recreation. Like an open info
		// dialog, it makes the load request pass maxAge 0.
		boolean completed = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState
					.getBoolean("ShowingTrackInfo");
			lastInfoUrl = savedInstanceState.getString("LastBad7Html");
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				completed = true;
			}
			trackInfoTitle = savedInstanceState
					.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState
					.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState
					.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState
					.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState
					.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState
					.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState
					.getInt("TrackInfoScrollY",
							0);
			// A restored status text is shown at once, before any service connects.
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState
					.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState
					.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState
					.getBoolean("PlaylistIsExpandable");
		}

		Intent startIntent = getIntent();
		if (startIntent != null) {
			autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
			startIntent.getBooleanExtra("fromNotification", false);
		}

		startPlayPending = false;
		// When the manager is idle: an expandable playlist is loaded from the saved file, with
		// 86400000 ms (24 h) as the maximum age, or 0 in the cases above. A non-expandable one is
		// built from the resource arrays right away and bound.
		if (!Audio602971_PlaylistManager.isRunning(this)) {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio602971_track_types,
					R.array.Audio602971_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				long maxAge = 86400000;
				if (showingTrackInfo || completed) {
					maxAge = 0;
				}
				loadPlaylist(maxAge);
			} else {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(
						this);
				expander.id = "Audio602971/playlist_50";
				Playlist.PlaylistExpander loaded = expander.fromResources(this,
						R.array.Audio602971_track_files,
						R.array.Audio602971_track_titles,
						R.array.Audio602971_track_descriptions,
						R.array.Audio602971_track_types);
				loaded.expandMode = Playlist.ExpandMode.AUTOMATIC;
				loaded.shuffleMode = getShuffleMode();
				loaded.repeatMode = getRepeatMode();
				loaded.name = getClass().getName();
				playlist = loaded.build();
				bindPlaylistAdapter();
			}
		} else {
			// When the manager is already running, its loaded playlist is taken if any. On a fresh
			// start the expandable state is derived again, and a running expansion shows the
			// refresh progress.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio602971_track_types,
						R.array.Audio602971_track_files);
				needRefreshAction = playlistExpandable;
			}
			playlist = Audio602971_PlaylistManager.getLoadedPlaylist();
			if (playlist != null) {
				bindPlaylistAdapter();
			}
			if (Audio602971_PlaylistManager.isExpanding(this)) {
				expandRefreshAction();
			}
		}
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this,
                ((LinearLayout) findViewById(R.id.contentAdLayout)));

		serviceConnection = new ServiceConnection() {
			// On connect the UI is synced and the time blinks when this playlist is paused. An
			// empty service list receives this playlist. A matching service list replaces ours, so
			// the activity and the service share one object and the adapter shows the service's
			// current index.
			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {

				audioService = (AudioService) ((ServiceBinder) service).serviceReference
						.get();
				serviceBound = true;
				refreshPlaybackUi();
				if ((audioService != null) && isPlayingThisPlaylist()) {
					if (audioService.getState() == AudioService.PlaybackState.Paused) {
						if (blinker != null) {
							blinker.start();
						}
					}
				}

				if ((playlist != null) && (audioService != null)) {
					Playlist serviceList = audioService.getPlaylist();
					if ((serviceList == null) || (serviceList.size() == 0)) {
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
						audioService.setAutoPlay(false);
					} else if (playlist.matches(serviceList)) {
						playlist = serviceList;
						audioService.retryCount = 0;
						audioService.setAutoPlay(false);
						Playlist currentPlaylist = playlist;
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
								.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(currentPlaylist);
						}
					}
					// As in bindPlaylistAdapter, the requested track starts only when the service
					// is stopped, or paused on a different playlist.
					if (autoPlayTrack >= 0) {
						boolean nowPlaying = playlist.matches(audioService.getPlaylist());
						if (audioService.isStopped() || (audioService.isPaused() && !nowPlaying)) {
							playTrack(autoPlayTrack);
						}
						autoPlayTrack = -1;
						startPlayPending = false;
					} else if (startPlayPending) {
						playTrack(0);
						startPlayPending = false;
					}
				}

				updateShuffleIndicator(getShuffleMode());
				updateRepeatIndicator(getRepeatMode());
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
				// Only the bound flag changes here, so audioService keeps its reference until
				// onDestroy.
				serviceBound = false;
			}
		};

		cacheConnection = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference
						.get();
				cacheBound = true;
				cacheService.setCurrentFile("audio_cache.dat");
				cacheService.mergeAndDelete(CACHE_FILENAME);
				cacheTask = new PlaylistCacheTask();
				cacheTask.activity = Audio602971.this;
				cacheTask.execute();
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
				cacheBound = false;
				refreshTimer = null;
			}
		};

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			// Stores the display rotation at creation.
			rotation = display.getRotation();
		}

		progressUpdater = new Runnable() {
			@Override
			public void run() {
				// Reads the position once a second and reposts only while playing, so the loop
				// ends by itself on pause or stop. An unknown position (-1) is shown as 0:00.
				if (audioService != null)	 {
					if (seekBar != null) {
						int position = audioService.getCurrentPosition();
						if (position != -1) {
							seekBar.setProgress(position);
							setCurrentTime(TimeFormatter.format(position));
						} else {
							seekBar.setProgress(position);
							setCurrentTime("0:00");
						}
						if (audioService.isPlaying()) {
							seekBar.postDelayed(progressUpdater, 1000);
						}
					}
				}
			}
		};

		// White asks applyThemeColors to derive the tints from the toolbar theme.
		applyThemeColors(Color.WHITE);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case 2:
			LayoutInflater inflater = LayoutInflater.from(this);
			trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
			dialog = new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							showingTrackInfo = false;
						}
					}).setOnCancelListener(new DialogInterface.OnCancelListener() {
						public void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					}).create();
			break;
		case 3:
			ProgressDialog progress = new ProgressDialog(this);
			dialog = progress;
			progress.setMessage(getString(R.string.getting_track_info));
			progress.setIndeterminate(true);
			progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					if (infoTask != null) {
						infoTask.cancel(true);
						infoTask = null;
						pendingItem = null;
						removeDialog(3);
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
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareActionEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(2);
				if (shareItem != null) {
					shareItem.setShowAsAction(2);
					shareItem
							.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				expandRefreshAction();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.createOptionsMenu(inflater, menu);
	}

	@Override
	public void onDestroy() {
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingItem = null;
		audioService = null;
		if (blinker != null) {
			blinker.stop();
		}
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
		switch (item.getItemId()) {
		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
					null);
			break;
		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				result = true;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
						null);
				result = true;
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
						null);
				result = true;
			}
			break;
		case R.id.stop:
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null,
						this, audioService.getClass()));
			}
			result = true;
			break;
		case R.id.refresh:
			saveListPosition();
			expandPlaylist();
			getEventKey();
			getString(R.string.Audio602971_activity_title);
			Analytics.logEvent("Audio", "Refresh", "Audio602971");
			result = true;
			break;
		case R.id.goto_current_track:

			// Shows the no_current_track toast and marks the item handled.
			Toast.makeText(this, getString(R.string.no_current_track), Toast.LENGTH_LONG).show();
			result = true;
			break;
		case R.id.share:
			String text = "";
			if ((audioService != null) && (audioService.isPrepared())) {
				String title = audioService.getNowPlayingText();
				if ((title != null) && (title.length() > 0)
						&& (!title.equals(getString(R.string.no_track)))) {
					text = getString(R.string.listening_to, title);
				}
				AudioItem current = audioService.getCurrentItem();
				if (current != null) {
					if (current.isCacheable()) {
						if (text.length() > 0) {
							text += " ";
						}
						text += current.uri;
					}
				}
			} else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
				text = buildNowPlayingText(playlist.getCurrentItem());
			}
			if (text.length() == 0) {
				text = getString(R.string.listening_to,
						TrackLabels.getLabel(this, lastShareIndex));
			}
			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT, text);
			startActivity(shareIntent);
			result = true;
			break;
		default:
			break;
		}
		return result || super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Saves the scroll position so that restoreListPosition can return to it.
		saveListPosition();
		configChanging = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
		case 2:
			if (showingTrackInfo && (trackInfoView != null)) {
				TextView title = (TextView) trackInfoView
						.findViewById(R.id.title_text);
				String infoText;
				if ((title != null)) {
					if (((trackInfoTitle != null) && (trackInfoTitle.length() > 0))) {
						infoText = trackInfoTitle;
					} else {
						infoText = getString(R.string.track_has_no_title);
					}
					title.setText(infoText);
				}

				View artistHeading = trackInfoView
						.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView
						.findViewById(R.id.artist_line);
				TextView artistTextView = (TextView) trackInfoView
						.findViewById(R.id.artist_text);
				if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistTextView != null) {
						artistTextView.setText(trackInfoArtist);
						artistTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artistTextView != null) {
						artistTextView.setVisibility(View.GONE);
					}
				}

				View albumHeading = trackInfoView
						.findViewById(R.id.album_heading);
				View albumLine = trackInfoView
						.findViewById(R.id.album_line);
				TextView albumText = (TextView) trackInfoView
						.findViewById(R.id.album_text);
				if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumText != null) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				} else {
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

				View yearHeading = trackInfoView
						.findViewById(R.id.year_heading);
				View yearLine = trackInfoView
						.findViewById(R.id.year_line);
				TextView yearText = (TextView) trackInfoView
						.findViewById(R.id.year_text);
				if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearText != null) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				} else {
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

				View shoutcastHeading = trackInfoView
						.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView
						.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView) trackInfoView
						.findViewById(R.id.shoutcast_text);
				if ((trackInfoShoutcast != null)
						&& (trackInfoShoutcast.length() > 0)) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastText != null) {
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				} else {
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

				View descriptionHeading = trackInfoView
						.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView
						.findViewById(R.id.description_line);
				TextView descriptionText = (TextView) trackInfoView
						.findViewById(R.id.description_text);
				if ((trackInfoDescription != null)
						&& (trackInfoDescription.length() > 0)) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						final ScrollView scroll = (ScrollView) trackInfoView
								.findViewById(R.id.scrollview);
						if (scroll != null) {
							// Posted so the scroll runs after the new text is laid out. An earlier
							// scrollTo would be clamped to the old content height.
							scroll.post(new Runnable() {
								@Override
								public void run() {
									scroll.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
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
			break;
		case 3:
			final AudioItem item = pendingItem;
			if (item != null) {
				// A live stream is queried again only when its URL is new. Otherwise the info
				// dialog opens at once with an empty result.
				if (item.type.isLiveStream()) {
					if (isNewInfoUrl(item.uri)) {
						pendingItem = item;
						StreamInfoTask streamTask = new StreamInfoTask(new Audio602971_TrackInfoResultListener(this, item));
						infoTask = streamTask;
						streamTask.execute(new String[] { item.uri });
						return;
					}
					showTrackInfo(item, LoadResult.empty());
					return;
				}
				pendingItem = item;
				TrackInfoListener listener = new Audio602971_TrackInfoLoadedListener(this, item);
				// For an asset, the path is the playlist folder joined with the URI. For example
				// folder "music" and URI "a.mp3" give "music/a.mp3", and a null or empty folder
				// uses the URI alone. If opening fails, the lookup state is cleared and the
				// progress dialog removed.
				if (item.isAsset()) {
					AssetInfoTask assetTask = new AssetInfoTask(listener);
					infoTask = assetTask;
					try {
						String uri = item.uri;
						String folder = playlist != null ? playlist.folder : null;
						String path = (folder != null) && !"".equals(folder) ? folder
								+ "/" + uri : uri;
						assetTask.execute(new AssetFileDescriptor[] { getAssets()
								.openFd(path) });
						return;
					} catch (IOException e) {
						e.printStackTrace();
						infoTask = null;
						pendingItem = null;
						if (handler != null) {
							// The removal is posted to the handler, so it runs after this prepare
							// step and the show call that triggered it have returned.
							handler.post(new Runnable() {
								@Override
								public void run() {
									removeDialog(3);
								}
							});
						}
						return;
					}
				}
				// Neither a live stream nor an asset, so the URI is read remotely.
				RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
				infoTask = remoteTask;
				remoteTask.execute(new String[] { item.uri });
				return;
			}
			// No pending item means there is nothing to look up, so the progress dialog is removed
			// again.
			if (handler != null) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						removeDialog(3);
					}
				});
			}
			break;
		default:
			break;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleModeItem != null) {
			SubMenu modeSubmenu = shuffleModeItem.getSubMenu();
			if (modeSubmenu != null) {
				ShuffleMode currentMode = getShuffleMode();
				MenuItem item;
				if (currentMode == Playlist.ShuffleMode.SEQUENTIAL) {
					item = modeSubmenu
							.findItem(R.id.shuffle_mode_off);
				} else {
					item = modeSubmenu
							.findItem(R.id.shuffle_mode_on);
				}
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
		if (repeatModeItem != null) {
			SubMenu repeatModeSubmenu = repeatModeItem.getSubMenu();
			if (repeatModeSubmenu != null) {
				RepeatMode currentMode = getRepeatMode();
				int itemId = R.id.repeat_mode_off;
				switch (currentMode) {
				case ALL_TRACKS:
					itemId = R.id.repeat_mode_all;
					break;
				case OFF:
					itemId = R.id.repeat_mode_off;
					break;
				case ONE_TRACK:
					itemId = R.id.repeat_mode_single;
					break;
				}
				MenuItem item = repeatModeSubmenu.findItem(itemId);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
			String permissions[], int[] grantResults) {
		switch (requestCode) {
		case 1:
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(pendingPosition, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case 2:
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(pendingPosition,
						RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case 3:
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(pendingPosition, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions,
					grantResults);
			break;
		}
		pendingPermissionType = -1;
		pendingPosition = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio602971_PlaylistManager.getStatus(this);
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
	public void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks a configuration change in progress. onPause resets it.
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		if (pendingItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo",
					pendingItem);
		}
		savedInstanceState.putString("LastBad7Html", lastInfoUrl);
		savedInstanceState.putBoolean("ShowingTrackInfo",
				showingTrackInfo);
		if (showingTrackInfo && (trackInfoView != null)) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY",
						trackInfoScrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle",
				trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum",
				trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist",
				trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast",
				trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription",
				trackInfoDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady",
				startProgressWhenReady);
		savedInstanceState.putBoolean("NeedRefreshAction",
				needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable",
				playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	@Override
	public void onStart() {
		super.onStart();
		preferenceMode = PodcastPreferences.getPlayerType(this);
		if ((!serviceBound) && (!bindPending)) {
			bindPending = true;
			Intent svc = new Intent("net.mivorio.dev528355.app520497.audio.action.START", null,
					this, AudioService.class);
			svc.putExtra("net.mivorio.dev528355.app520497.extra.PLAYER_TYPE",
					0);
			bindService(svc, serviceConnection, BIND_AUTO_CREATE);
		}
		if (!cacheBound) {
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
			cacheBound = true;
		}

		// Each receiver is registered only when its field is null. onStop unregisters it and
		// clears the field, so the pair stays balanced across start and stop.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("net.mivorio.dev528355.app520497.broadcast.STATE_CHANGED");
			filter.addAction("net.mivorio.dev528355.app520497.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("net.mivorio.dev528355.app520497.broadcast.POSITION_CHANGED");
			filter.addAction("net.mivorio.dev528355.app520497.broadcast.TRACK_CHANGED");
			filter.addAction("net.mivorio.dev528355.app520497.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
		}
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"net.mivorio.dev528355.app520497.SetRingtoneService.RINGTONE_SET");
			filter.addAction("net.mivorio.dev528355.app520497.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"net.mivorio.dev528355.app520497.Audio602971.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("net.mivorio.dev528355.app520497.Audio602971.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("net.mivorio.dev528355.app520497.Audio602971.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("net.mivorio.dev528355.app520497.Audio602971.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("net.mivorio.dev528355.app520497.Audio602971.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}
		// Runs before the service may be connected, so the controls can show the idle state until
		// onServiceConnected refreshes them.
		refreshPlaybackUi();
	}

	@Override
	public void onStop() {
		super.onStop();

		if (playlistExpandable) {
			if (!Audio602971_PlaylistManager.isSaving(this)) {
				savePlaylist();
			}
		}
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}

		if (bindPending || serviceBound) {
			unbindService(serviceConnection);
			serviceBound = false;
			bindPending = false;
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

		trackTitleView = null;
		seekBar = null;
		collapseRefreshAction();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver {
		/**
		 * Broadcasts are ignored unless the service plays this playlist. STATE_CHANGED maps each
		 * playback state onto the controls and then redraws the list; valueOf throws on a missing
		 * or unknown state string.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (isPlayingThisPlaylist()) {
				String stateString;
				if ("net.mivorio.dev528355.app520497.broadcast.STATE_CHANGED".equals(action)) {
					stateString = intent.getStringExtra("net.mivorio.dev528355.app520497.extra.STATE");
					intent.getIntExtra("net.mivorio.dev528355.app520497.extra.PLAYER_TYPE", 0);
					AudioService.PlaybackState state = AudioService.PlaybackState
							.valueOf(stateString);
					switch (state) {
					case Stopped:
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						updatePlayPauseButtons(false);
						stopBlinking();
						// On stop a real title is blanked, but an existing no_track text is left
						// as is.
						if ((statusText != null)
								&& (!statusText.equals(getString(R.string.no_track)))) {
							setTrackTitle("");
						}
						break;
					case Playing:
						refreshPlaybackUi();
						updatePlayPauseButtons(true);
						stopBlinking();

						break;
					case Paused:
						updatePlayPauseButtons(false);
						if (blinker != null) {
							blinker.start();
						}
						break;
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopBlinking();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;
					default:
						break;
					}
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if ("net.mivorio.dev528355.app520497.broadcast.POSITION_CHANGED".equals(action)) {
					// The seek bar may be null after onStop, in which case position updates are
					// skipped.
					if (seekBar != null) {
						int position = intent.getIntExtra("net.mivorio.dev528355.app520497.extra.SEEK_POSITION", 0);
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					}
				} else if ("net.mivorio.dev528355.app520497.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					String text = intent.getStringExtra("net.mivorio.dev528355.app520497.extra.NOW_PLAYING_TEXT");
					// An empty text becomes no_track. While the service is stopped and a real
					// title is shown, the incoming text is blanked instead.
					if ((text != null) && (text.length() != 0)) {
						if (audioService != null) {
							if (audioService.getState() == AudioService.PlaybackState.Stopped) {
								if ((statusText != null)
										&& (!statusText.equals(getString(R.string.no_track)))) {
									text = "";
								}
							}
						}
					} else {
						text = getString(R.string.no_track);
					}
					setTrackTitle(text);
				} else if ("net.mivorio.dev528355.app520497.broadcast.TRACK_CHANGED".equals(action)) {
				} else if ("net.mivorio.dev528355.app520497.broadcast.ERROR".equals(action)) {
					stateString = intent
							.getStringExtra("net.mivorio.dev528355.app520497.extra.ERROR_MESSAGE");
					if (stateString != null) {
						setTrackTitle(stateString);
					}
				}
			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// On LOADED, wasPlaying is true when a service exists and its playlist is null or
			// matches the old list. The new list takes the stored modes, is synced with the
			// service, bound to the adapter and saved back, and is given to the service when
			// wasPlaying holds.
			if ("net.mivorio.dev528355.app520497.Audio602971.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				boolean wasPlaying = false;
				if (audioService != null) {
					wasPlaying = true;
					if (audioService.getPlaylist() != null) {
						wasPlaying = audioService
								.getPlaylist().matches(playlist);
					}
				}
				RepeatMode repeatMode = getRepeatMode();
				ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Audio602971_PlaylistManager
						.getLoadedPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					Playlist currentPlaylist = playlist;

					setPlaylistFromService(currentPlaylist);
					bindPlaylistAdapter();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					savePlaylist();
					if (wasPlaying) {
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}
					refreshPlaybackUi();
					if ((audioService != null) && isPlayingThisPlaylist()) {
						if (audioService.getState() == AudioService.PlaybackState.Paused) {
							if (blinker != null) {
								blinker.start();
							}
						}
					}

				}
			} else if ("net.mivorio.dev528355.app520497.Audio602971.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No saved playlist could be loaded, so it is rebuilt from the resource arrays.
				expandPlaylist();
			} else if ("net.mivorio.dev528355.app520497.Audio602971.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same adoption as for LOADED but without saving here, since the expand request
				// already asked the manager to save. The refresh progress collapses even when no
				// playlist is available.
				boolean wasPlaying = false;
				if (audioService != null) {
					wasPlaying = true;
					if (audioService.getPlaylist() != null) {
						wasPlaying = audioService.getPlaylist()
								.matches(playlist);
					}
				}
				RepeatMode repeatMode = getRepeatMode();
				ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Audio602971_PlaylistManager
						.getLoadedPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					Playlist currentPlaylist = playlist;
					setPlaylistFromService(currentPlaylist);
					bindPlaylistAdapter();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					if (wasPlaying) {
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}
				}
				collapseRefreshAction();
			} else if ("net.mivorio.dev528355.app520497.Audio602971.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("net.mivorio.dev528355.app520497.Audio602971.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.STATUS");
				if (status != null) {
					// valueOf throws if the status names no constant. Only ERROR_EXPANDING has an
					// effect, which is to stop the refresh progress.
					PlaylistStatus errorStatus = PlaylistStatus.valueOf(status);
					switch (errorStatus) {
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

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();
			if ("net.mivorio.dev528355.app520497.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("net.mivorio.dev528355.app520497.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}
}
