/*
 * Plays a list of audio tracks through a bound playback service and shows them in a scrolling list
 * with player controls, a seek bar and shuffle and repeat indicators. In onCreate the playlist is
 * either built straight from resource arrays or requested from a playlist manager service. That
 * service's broadcasts, handled by PlaylistManagerReceiver, replace the list and pass it to the
 * playback service through syncServicePlaylist. onStart binds the playback and cache services and
 * registers the local receivers, and onStop saves, cancels, unbinds and unregisters them again.
 * The shared fields playlist, audioService and cacheService may be null at almost any point, so
 * nearly every path checks them before use.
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

import net.mivorio.dev528355.app520497.Playlist.RepeatMode;
import net.mivorio.dev528355.app520497.Playlist.ShuffleMode;

public class Audio602983 extends MivorioActivity
		implements View.OnClickListener, PlaylistAdapter.ContextMenuListener,
		PlaylistAdapter.ItemClickListener {
	private static boolean initialized = true;
	/**
	 * One ad policy shared by every instance; shouldShowAds asks it whether ads are allowed under
	 * the "none" key.
	 */
	private static MivorioActivity.AdPolicy helper = new MivorioActivity.AdPolicy();

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	private ImageButton playButton;
	private ImageButton pauseButton;

	private int controlsBackgroundColor;

	private LocalBroadcastManager broadcastManager;

	private AudioCacheService cacheService = null;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private boolean cacheBound = false;
	private CacheSyncTask cacheTask;

	/**
	 * True when the resource arrays describe a playlist that the manager service must expand. It
	 * decides between loading and building in onCreate, and it gates the reload in onRestart and
	 * the save in onStop. It is kept across instance state.
	 */
	private boolean playlistExpandable;
	/**
	 * Asks for track 0 to start once both the playlist and the service are ready. onCreate sets it
	 * to false, and onServiceConnected or refreshPlaylistView clear it again after acting on it.
	 */
	private boolean autoPlayPending;
	private boolean retainingConfig;

	/**
	 * Remembers that the refresh spinner was requested before the options menu existed, so
	 * onCreateOptionsMenu can start it later. It is saved in instance state so a rotation during
	 * expansion keeps the spinner.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item. It is set only for expandable
	 * playlists, so a fixed resource list shows no refresh action.
	 */
	private boolean needRefreshAction;
	private MenuItem refreshMenuItem;

	/**
	 * The trackInfo strings hold the text shown by dialog 2. showTrackInfo fills them,
	 * onPrepareDialog copies them into the views, and they survive rotation through
	 * onSaveInstanceState.
	 */
	String trackInfoTitle;
	String trackInfoArtist;
	String trackInfoAlbum;
	String trackInfoYear;
	String trackInfoDescription;
	String trackInfoShoutcast;
	int trackInfoScrollY;
	/**
	 * The item whose details are being looked up. It stays non-null from the context-menu choice
	 * until the lookup ends, and a non-null restored value tells onCreate that a lookup was
	 * interrupted by a configuration change.
	 */
	AudioItem gettingTrackInfo;
	TrackInfoTask trackInfoTask;
	boolean showingTrackInfo;
	private View trackInfoView;
	/**
	 * Compared by isNewBadHtml to decide whether a live stream lookup is worth starting. It is
	 * saved and restored under the key "LastBad7Html".
	 */
	volatile String lastBadHtml;

	private Playlist playlist;
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private String statusText;

	/**
	 * pendingType and pendingTrack carry a sound request (type 1, 2 or 3 and a list position)
	 * across permission prompts and the system settings screen. The value -1 in either field means
	 * nothing is pending.
	 */
	private int pendingType = -1;
	private int pendingTrack = -1;

	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;

	/**
	 * Passed to TrackLabels.getLabel for the fallback share text. This class leaves it at -1; the
	 * local variable of the same name in onClick is a separate variable.
	 */
	int trackIndex = -1;
	private PlayerType playerType = PlayerType.STREAM;

	private Toast toast = null;

	/**
	 * Both colours start as the same default until applyThemeColors derives the real active and
	 * inactive colours from the theme.
	 */
	private int activeColor = 0xDFFFFFFF;
	private int inactiveColor = 0xDFFFFFFF;

	/**
	 * serviceBound becomes true only once onServiceConnected runs. bindRequested covers the gap
	 * between bindService and that callback, so onStart and playTrack don't bind twice, and onStop
	 * unbinds when either flag is set.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;

	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareButtonEnabled = true;

	/**
	 * Runs when the playback service connects. It takes the service from the binder, refreshes the
	 * controls, and then reconciles which Playlist instance the activity and the service share
	 * before it handles any pending autoplay.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
			// The binder exposes the service through its service field, read with get(); it may
			// come back null, so later steps check audioService again.
			ServiceBinder serviceBinder = (ServiceBinder) iBinder;
			audioService = (AudioService) serviceBinder.service.get();
			serviceBound = true;
			updatePlayerUi();
			// A paused service that is already playing this list gets the blinking time label
			// right away, because no STATE_CHANGED broadcast will arrive to start it.
			if (audioService != null && isPlayingPlaylist()
					&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				startBlinking();
			}
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				// If the service has no list yet, it is handed this activity's list. If it already
				// holds an equivalent list (isSameAs), the activity adopts the service's instance
				// and gives it to the adapter, so the current index and modes are shared rather
				// than copied. If the service holds some other list, nothing is swapped.
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.retryCount = 0;
					audioService.setAutoPlay(false);
				} else if (playlist.isSameAs(servicePlaylist)) {
					playlist = servicePlaylist;
					audioService.retryCount = 0;
					audioService.setAutoPlay(false);
					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(servicePlaylist);
					}
				}
				// autoPlayTrack comes from the launching intent. The track is started only when
				// the service is stopped or preparing, or is paused on a different list, so a
				// track already playing from this list isn't restarted. The value is reset to -1
				// so the request runs once.
				if (autoPlayTrack >= 0) {
					boolean sameList = playlist.isSameAs(audioService.getPlaylist());
					if (audioService.isStopped() || audioService.isPreparing() || (audioService.isPaused() && !sameList)) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}
			// The indicators read the persisted modes, which may differ from the service's own
			// until the user changes them.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			serviceBound = false;
		}
	};

	/**
	 * Runs when the cache service connects. It points the service at the shared cache file and
	 * merges in the older per-activity file, which the call's name suggests is also deleted. Only
	 * then does it start CacheSyncTask, so the sync sees the merged entries.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
			ServiceBinder binder = (ServiceBinder) iBinder;
			cacheService = (AudioCacheService) binder.service.get();
			cacheBound = true;
			cacheService.setCurrentFile("audio_cache.dat");
			cacheService.mergeAndDelete("Audio602983_cache.dat");
			cacheTask = new CacheSyncTask();
			cacheTask.activity = Audio602983.this;
			cacheTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			// Losing the connection also drops any pending request, so nothing is sent to a
			// service that is gone.
			cacheBound = false;
			pendingRequest = null;
		}
	};

	// Toggles the current time label while playback is paused
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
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
	 * Flipped on every blinker tick. Because it starts false, the first tick hides the time label
	 * and the next one shows it again.
	 */
	private boolean blinkVisible = false;
	private final Handler handler = new Handler();

	/**
	 * Filled with the display rotation in onCreate.
	 */
	private int displayRotation = -1;

	/**
	 * The track index from the launching intent's "AutoPlayTrack" extra, or -1 when there is none.
	 * It is used once by onServiceConnected or refreshPlaylistView, whichever sees both the
	 * playlist and the service first.
	 */
	private int autoPlayTrack = -1;
	private PendingTask pendingRequest;

	/**
	 * Shows progress by expanding the refresh item's action view. If the options menu isn't built
	 * yet, it records the request instead, and onCreateOptionsMenu repeats the call once
	 * refreshMenuItem exists.
	 */
	private void startRefreshSpinner() {
		boolean startWhenReady;
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			startWhenReady = false;
		} else {
			// The menu item is not created yet; start once the options menu exists
			startWhenReady = true;
		}
		startProgressWhenReady = startWhenReady;
	}

	/**
	 * Collapses the refresh action view and clears any deferred start, so a menu created later
	 * won't show a stale spinner.
	 */
	private void stopRefreshSpinner() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}

	/**
	 * Brings the controls in line with the service. The seek bar is looked up again each time
	 * because onStop clears it. Progress, times and title show only when this activity's list is
	 * the one the service holds; otherwise everything resets to the no-track state.
	 */
	private void updatePlayerUi() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					// The title is replaced only when no title view is cached or the current text
					// is the no-track string. playTrack clears trackTitleView exactly so that this
					// branch picks up the new track's title.
					if (trackTitleView == null || statusText == null
							|| statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getTitle());
					}
					int position = audioService.getPosition();
					String current;
					// A position of -1 means the service has no position yet, so the label shows
					// "0:00" and the bar starts at zero. Duration -1 is treated the same way for
					// the total time.
					if (position != -1) {
						seekBar.setProgress(position);
						current = TimeFormatter.format(position);
					} else {
						current = "0:00";
						seekBar.setProgress(0);
					}
					setCurrentTime(current);
					// The same variable is reused for the total-time label, starting again from
					// "0:00".
					current = "0:00";
					int duration = audioService.getDuration();
					if (duration != -1) {
						current = TimeFormatter.format(duration);
					}
					setTotalTime(current);
					// Starts the once-a-second progress loop only while playing. progressUpdater
					// posts itself again for as long as the service keeps playing.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				// A seek is sent to the service only for changes the user makes, and only while
				// this list is the service's. The time label follows the drag in either case.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser && audioService != null) {
							if (isPlayingPlaylist()) {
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
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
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
			}
		}
	}

	/**
	 * Hands the current playlist to the manager through its static setter before starting the SAVE
	 * intent, so the service finds the list already set when it writes the file.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("net.mivorio.dev528355.app520497.Audio602983.PlaylistManager.action.SAVE", null,
				this, Audio602983_PlaylistManager.class);
		intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.FILENAME", "Audio602983_playlist.json");
		Audio602983_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Stops the blinking and leaves the label visible, because the blinker may have stopped on an
	 * invisible tick.
	 */
	private void stopBlinking() {
		if (blinker != null && currentTimeView != null) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void startBlinking() {
		if (blinker != null) {
			blinker.start();
		}
	}

	/**
	 * Builds the share text for an item. Any non-empty artist, album and year go in parentheses,
	 * separated by commas, after the title, and item.uri follows a space when the item has a URL.
	 * For example, title "Song", artist "A" and album "B" give "Song (A, B)". With no title, only
	 * the uri is used; with neither, an empty string is passed to the listening_to format.
	 */
	private String buildListeningText(AudioItem item) {
		String listeningTo = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String listeningToTitle = title;
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasArtist || hasAlbum || hasYear) {
					listeningToTitle += " (";
					if (hasArtist) {
						listeningToTitle += artist;
						if (hasAlbum) {
							listeningToTitle += ", " + album;
						}
						if (hasYear) {
							listeningToTitle += ", " + year;
						}
					} else if (hasAlbum) {
						listeningToTitle += album;
						if (hasYear) {
							listeningToTitle += ", " + year;
						}
					} else if (hasYear) {
						listeningToTitle += year;
					}
					listeningToTitle += ")";
				}
				if (item.hasUrl()) {
					if (listeningToTitle.length() > 0) {
						listeningToTitle += " ";
					}
					listeningToTitle += item.uri;
				}
				listeningTo = listeningToTitle;
			} else {
				String url = item.uri;
				if (url != null && url.length() > 0) {
					listeningTo = item.uri;
				}
			}
		}
		return getString(R.string.listening_to, listeningTo);
	}

	/**
	 * Asks the manager service to load the saved playlist file, passing maxAgeMillis as the
	 * greatest age the manager should accept. The answer arrives later as a PLAYLIST_LOADED or
	 * PLAYLIST_NOT_LOADED broadcast.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent intent = new Intent("net.mivorio.dev528355.app520497.Audio602983.PlaylistManager.action.LOAD", null,
				this, Audio602983_PlaylistManager.class);
		intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.FILENAME", "Audio602983_playlist.json");
		intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * The same listener serves both buttons, so each caller tells OK from Cancel by the button id.
	 * A separate cancel listener handles dismissal with the back key.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
				                          DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this).
				setMessage(message).
				setPositiveButton(android.R.string.ok, listener).
				setNegativeButton(android.R.string.cancel, listener).
				setOnCancelListener(cancelListener).
				create().show();
	}

	/**
	 * Fills the track-info strings for dialog 2. Only a real stream result (not null and not the
	 * LoadResult.empty() instance) adds the song title after two line separators and adds the
	 * status, listener counts and bitrate block. Artist, album and year are always cleared, so
	 * onPrepareDialog hides those sections.
	 */
	private void showTrackInfo(AudioItem item, LoadResult result) {
		if (result != null && result != LoadResult.empty()) {
			final String lineSeparator = System.getProperty("line.separator");
			if (result.getSongTitle().length() > 0) {
				trackInfoTitle = item.title + lineSeparator + lineSeparator + result.getSongTitle();
			} else {
				trackInfoTitle = item.title;
			}
			final int bitrate = result.bitrate;
			final String online = getString(result.online != 0
					? R.string.metadata_status_online
					: R.string.metadata_status_offline);
			final int currentListeners = result.currentListeners;
			final int uniqueListeners = result.uniqueListeners;
			final int peakListeners = result.peakListeners;
			final int maxListeners = result.maxListeners;
			trackInfoShoutcast = online + lineSeparator
					+ getString(R.string.metadata_current_listeners, currentListeners, uniqueListeners) + lineSeparator
					+ getString(R.string.metadata_peak_listeners, peakListeners) + lineSeparator
					+ getString(R.string.metadata_max_listeners, maxListeners) + lineSeparator
					+ getString(R.string.metadata_bitrate, bitrate);
		} else {
			trackInfoTitle = item.title;
			trackInfoShoutcast = "";
		}
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/** Forgets the finished track info lookup and the item it was for. */
	void clearTrackInfoTask() {
		trackInfoTask = null;
		gettingTrackInfo = null;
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
	 * May be called from a lookup task's callback, so the dialog work is posted to the handler,
	 * which was created on the main thread. The order matters: the progress dialog 3 is removed,
	 * the fields are filled, and showingTrackInfo is set before showDialog(2), because
	 * onPrepareDialog fills the view only while that flag is true.
	 */
	void showTrackInfoDialog(final AudioItem item, final LoadResult result) {
		trackInfoTask = null;
		gettingTrackInfo = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);
					showTrackInfo(item, result);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewBadHtml(item.uri);
				}
			});
		}
	}

	/**
	 * SEQUENTIAL restores the plain icon with the inactive colour and SHUFFLE uses the active
	 * colour. Any other mode returns early with the inactive colour.
	 */
	private void updateShuffleIndicator(ShuffleMode mode) {
		ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null) {
			int color;
			switch (mode) {
				case SEQUENTIAL:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = inactiveColor;
					break;
				case SHUFFLE:
					color = activeColor;
					break;
				default:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Applies the mode to the activity's list and to the service's list, then persists it under
	 * PLAYLIST_MODE. When both references point to the same list, isEqualTo guards the second
	 * shuffle so the list is reshuffled only when the service's list differs or no local list
	 * exists. The toast appears only for a non-empty message, and menu choices pass null.
	 */
	private void setShuffleMode(ShuffleMode mode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		} else {
			servicePlaylist = null;
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			if (mode == ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.isEqualTo(playlist) : true)) {
				servicePlaylist.shuffle();
			}
		}
		updateShuffleIndicator(mode);
		SharedPreferences preferences = getAppPreferences();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				// commit writes at once, so getShuffleMode, which reads preferences first, sees
				// the new mode immediately.
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * ONE_TRACK switches to the repeat-one icon, and OFF and ALL_TRACKS use the plain repeat icon.
	 * Every known mode ends by applying either the active or the inactive colour with SRC_IN.
	 */
	private void updateRepeatIndicator(RepeatMode mode) {
		ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
		if (view != null) {
			int color;
			switch (mode) {
				case OFF:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = inactiveColor;
					break;
				case ONE_TRACK:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = activeColor;
					break;
				case ALL_TRACKS:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					color = activeColor;
					break;
				default:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * The service gets the mode first, then the local list, then the indicator and the REPEAT_MODE
	 * preference, so every later getRepeatMode call returns the new value.
	 */
	private void setRepeatMode(RepeatMode mode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIndicator(mode);
		SharedPreferences preferences = getAppPreferences();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * True for a non-null URL different from lastBadHtml; a null URL gives false. onPrepareDialog
	 * uses it to decide whether a live stream lookup starts or an empty result is shown at once.
	 */
	private boolean isNewBadHtml(String url) {
		return url != null && !url.equals(lastBadHtml);
	}

	/**
	 * The cache must be bound, the name non-empty, and the file at the service's cache path must
	 * exist; any missing part gives false.
	 */
	private boolean isCachedFileAvailable(String fileName) {
		return cacheService != null && fileName != null && fileName.length() > 0
				&& new File(cacheService.getCacheFilePath(fileName)).exists();
	}

	// Hands the freshly loaded playlist to the service, keeping its current track where possible
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist serviceList = audioService.getPlaylist();
			if (serviceList != null) {
				Playlist.prepare();
				if (!serviceList.matches(playlist) || serviceList.isSameAs(newPlaylist)) {
					if (!serviceList.isSameAs(newPlaylist)) {
						return;
					}
					// Example: the service is at index 3, but the item there no longer equals its
					// current item because the list was reordered. The item is found at index 5 by
					// indexOf, or else by URI, so the new list's current index becomes 5. If
					// neither search finds it, i stays -1, isValidIndex fails, and the index is
					// left alone.
					int i = serviceList.getCurrentIndex();
					if (i == -1 || !serviceList.matches(newPlaylist) || !AudioItem.areSame(serviceList.getItem(i),
							audioService.getCurrentItem())) {
						AudioItem audioItem = audioService.getCurrentItem();
						if (audioItem != null) {
							i = newPlaylist.indexOf(audioItem);
							if (i == -1) {
								i = newPlaylist.indexOfUri(audioItem.uri);
							}
						} else {
							i = -1;
						}
					}
					if (newPlaylist.isValidIndex(i)) {
						newPlaylist.setCurrentIndex(i);
					}
				}
				// Copying the state keeps the list's record of playing or paused in line with the
				// service before the list is handed over.
				newPlaylist.playerState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.retryCount = 0;
		}
	}

	private void resetSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	/**
	 * The value -1 for normalColor keeps the current controls background. darkColor goes to
	 * applyThemeColors, where -1 means the colour is taken from the toolbar theme instead.
	 */
	@Override
	protected final void applyColors(int normalColor, int darkColor) {
		if (normalColor != -1) {
			controlsBackgroundColor = normalColor;
			LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (controlsLayout != null) {
				controlsLayout.setBackgroundColor(controlsBackgroundColor);
			}
		}
		applyThemeColors(darkColor);
	}

	/**
	 * Works out the active colour from the argument or the toolbar theme's text colour, and
	 * derives the inactive colour from the theme. It then recolours the transport buttons and time
	 * labels, while the shuffle and repeat indicators start inactive until their update methods
	 * recolour them.
	 */
	private void applyThemeColors(int navigationMode) {
		if (navigationMode == -1) {
			final int themeRes = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (themeRes != 0) {
				activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeRes));
			}
		} else {
			activeColor = navigationMode;
		}
		inactiveColor = activeColor;

		final int themeRes = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (themeRes != 0) {
			inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, themeRes),
					activeColor);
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

	/**
	 * One Toast is reused, so quick messages replace each other instead of queuing. Null or empty
	 * messages are ignored.
	 */
	private void showToast(String message) {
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

	/**
	 * Checks in order that external storage is mounted, a playlist exists, the position is valid
	 * and the item isn't a live stream, and that a ringtone is only set on a device with
	 * telephony. Only then does it send the item, the playlist folder and the RingtoneManager type
	 * to SetRingtoneService. Each failed check shows its own long toast.
	 */
	private void setAsSound(int position, int type) {
		if (hasExternalStorage()) {
			if (playlist != null) {
				AudioItem source = playlist.isValidIndex(position)
						? playlist.getItem(position)
						: null;
				if (source != null) {
					if (source.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
								soundTypeName(type)), Toast.LENGTH_LONG).show();
					} else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
					} else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("net.mivorio.dev528355.app520497.SetRingtoneService.AUDIO_ITEM", source);
						intent.putExtra("net.mivorio.dev528355.app520497.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("net.mivorio.dev528355.app520497.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage,
							soundTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Maps the three RingtoneManager types to a readable name and throws for any other value. All
	 * callers here pass one of those three constants.
	 */
	private String soundTypeName(int soundType) {
		int typeString = 0;
		switch (soundType) {
			case RingtoneManager.TYPE_RINGTONE:
				typeString = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				typeString = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				typeString = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + String.valueOf(soundType));
		}
		return getString(typeString);
	}

	/**
	 * Stores the request, then offers the system write-settings screen for this package with
	 * request code 50. onActivityResult resumes the stored request if permission was granted.
	 * Cancel, the negative button and dismissal all clear the pending values.
	 */
	private void requestWriteSettingsPermission(final int type, final int position) {
		pendingType = type;
		pendingTrack = position;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						switch (i) {
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:net.mivorio.dev528355.app520497"));
								startActivityForResult(intent, 50);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingType = -1;
								pendingTrack = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						pendingType = -1;
						pendingTrack = -1;
					}
				});
	}

	/**
	 * Below Android M, writing system settings needs no runtime grant, so the result is true
	 * there.
	 */
	private boolean canWriteSettings() {
		boolean result = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			result = Settings.System.canWrite(this);
		}
		return result;
	}

	/**
	 * A missing telephony manager counts as having telephony, so the ringtone entry is hidden only
	 * when a manager reports PHONE_TYPE_NONE.
	 */
	private boolean hasTelephony() {
		final TelephonyManager telephonyManager = (TelephonyManager)
				getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null
				|| telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private static boolean hasExternalStorage() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Type 1, 2 or 3 (ringtone, notification, alarm) is also used as the permission request code,
	 * so onRequestPermissionsResult maps the code back to the sound type. The rationale dialog
	 * passes pendingType, which holds the same value here.
	 */
	private void setRingtoneWithPermission(final int type, final int position) {
		pendingType = type;
		pendingTrack = position;
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						switch (i) {
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Audio602983.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingType);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingType = -1;
								pendingTrack = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						pendingType = -1;
						pendingTrack = -1;
					}
				});
			} else {
				ActivityCompat.requestPermissions(Audio602983.this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						type);
			}
		} else {
			switch (type) {
				case 1:
					setAsSound(position, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setAsSound(position, RingtoneManager.TYPE_ALARM);
					break;
			}
			// With permission already granted, the request is done at once and the pending fields
			// are cleared.
			pendingType = -1;
			pendingTrack = -1;
		}
	}

	/**
	 * Moves the list's cursor, takes the item from the adapter's list, gives the whole list to the
	 * service and starts the play action with TRACK_INDEX. Nothing is sent if the adapter has no
	 * item there or no service is connected. The service is bound when it isn't yet, so
	 * onServiceConnected refreshes the controls; otherwise they are refreshed here.
	 */
	private void playTrack(int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = null;
		if (adapter != null) {
			item = adapter.getItem(position);
		}
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.retryCount = 0;
			audioService.setAutoPlay(false);
			String action = audioService.getPlayAction();
			Intent intent = new Intent(action, null, this, audioService.getClass());
			intent.putExtra("net.mivorio.dev528355.app520497.extra.TRACK_INDEX", position);
			startService(intent);
			// Clearing the cached title view makes updatePlayerUi treat the title as unset and
			// show the new track's title.
			trackTitleView = null;
			if (!serviceBound) {
				bindRequested = true;
				bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			} else {
				updatePlayerUi();
			}
		}
	}

	/**
	 * statusText remembers the last text shown. It is compared with the no-track string elsewhere
	 * and saved in instance state, so it is updated even when the view can't be found.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	private void setCurrentTime(String time) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}

	private void setTotalTime(String time) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(time);
		}
	}

	/**
	 * Returns "audio_event".
	 */
	private static String buildEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Publishes an empty expander-built playlist carrying the current modes as the manager's list.
	 * It then asks the manager to expand the resource arrays into entries and save the result. The
	 * spinner runs until a PLAYLIST_EXPANDED or expansion-error broadcast stops it.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("net.mivorio.dev528355.app520497.Audio602983.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio602983_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.id = "Audio602983/playlist_54";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.name = getClass().getName();
		Audio602983_PlaylistManager.setCurrentPlaylist(expander.build());

		intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.FILES_RES_ID", R.array.Audio602983_track_files);
		intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio602983_track_titles);
		intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio602983_track_descriptions);
		intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio602983_track_types);
		intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.FILENAME", "Audio602983_playlist.json");
		intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		startRefreshSpinner();
	}

	private SharedPreferences getAppPreferences() {
		return getSharedPreferences("net.mivorio.dev528355.app520497.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * Preferences come first. loadRepeatMode returns OFF when nothing is stored, so the playlist,
	 * service and OFF fallbacks are reached only when getAppPreferences returns null.
	 */
	private RepeatMode getRepeatMode() {
		RepeatMode repeatMode = loadRepeatMode();
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	/**
	 * Follows the same order as getRepeatMode: the stored mode, defaulting to SEQUENTIAL, then the
	 * playlist's, then the service's.
	 */
	private ShuffleMode getShuffleMode() {
		ShuffleMode shuffleMode = loadShuffleMode();
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	/**
	 * valueOf throws IllegalArgumentException if the stored name matches no RepeatMode constant.
	 */
	private RepeatMode loadRepeatMode() {
		RepeatMode repeatMode = null;
		SharedPreferences prefs = getAppPreferences();
		if (prefs != null) {
			String modeValue = prefs.getString("REPEAT_MODE", RepeatMode.OFF.name());
			repeatMode = RepeatMode.valueOf(modeValue);
		}
		return repeatMode;
	}

	private ShuffleMode loadShuffleMode() {
		ShuffleMode shuffleMode = null;
		SharedPreferences prefs = getAppPreferences();
		if (prefs != null) {
			String modeValue = prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name());
			shuffleMode = ShuffleMode.valueOf(modeValue);
		}
		return shuffleMode;
	}

	/**
	 * Creates the adapter the first time and only swaps its list afterwards, then restores the
	 * saved scroll position. If the service is known, any pending autoplay runs: a requested track
	 * plays when the service is stopped or preparing, or is paused on another list. The pending
	 * track-0 start ignores a stopped service and plays only when the service is preparing or
	 * paused on another list.
	 */
	private void refreshPlaylistView() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
					R.layout.audio_list_row_audio602983));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		restoreListPosition();
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean sameList = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPreparing() || (audioService.isPaused() && !sameList)) {
					playTrack(autoPlayTrack);
				}
				// Cleared whether or not the track started, so a later refresh doesn't replay it.
				autoPlayTrack = -1;
			} else {
				if (!autoPlayPending) {
					return;
				}
				boolean sameList = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isPreparing() || (audioService.isPaused() && !sameList)) {
					playTrack(0);
				}
			}
			autoPlayPending = false;
		}
	}

	/**
	 * The gate used across the class: service events and controls act on the service only when the
	 * activity's list isSameAs the service's list.
	 */
	private boolean isPlayingPlaylist() {
		return audioService != null
				&& playlist != null
				&& playlist.isSameAs(audioService.getPlaylist());
	}

	@Override
	protected final String getActivityType() {
		return "Audio";
	}

	@Override
	protected final String getActivityTitle() {
		return getString(R.string.Audio602983_activity_title);
	}

	@Override
	protected final boolean shouldShowAds() {
		return helper.isAllowed(this, "none");
	}

	@Override
	protected final void setContentLayout() {
		setContentView(R.layout.audio_main);
	}

	@Override
	public final void refreshAds() {
		super.refreshAds();
		LinearLayout adContainer = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadBanner(this, adContainer);
	}

	@Override
	public final String[] getActivityClasses() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * Sets up the controls and list, restores saved dialog and menu state, then obtains the
	 * playlist in one of three ways. It may ask the manager to load an expandable list, build a
	 * fixed list from resources at once, or adopt the manager's list while a load or expansion is
	 * already running.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setActivityTitle(R.string.Audio602983_activity_title);

		ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
		if (controlsStub != null) {
			controlsStub.setLayoutResource(R.layout.music_controls);
			// NO_ID keeps whatever id the inflated layout declares. If inflation yields nothing,
			// the stub is hidden instead.
			controlsStub.setInflatedId(View.NO_ID);
			View controls = controlsStub.inflate();
			if (controls == null) {
				controlsStub.setVisibility(View.GONE);
			}
		}
		if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null) playButton.setOnClickListener(this);
		if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) pauseButton.setOnClickListener(this);
		ImageButton imageButton = (ImageButton) findViewById(R.id.prev);
		if (imageButton != null) imageButton.setOnClickListener(this);
		imageButton = (ImageButton) findViewById(R.id.next);
		if (imageButton != null) imageButton.setOnClickListener(this);
		imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (imageButton != null) imageButton.setOnClickListener(this);
		imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (imageButton != null) imageButton.setOnClickListener(this);

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		boolean fromRotation = false;
		// A restored gettingTrackInfo marks a lookup cut off by a configuration change.
		// fromRotation then stops the cached playlist from being used with its normal age limit.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			gettingTrackInfo = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			fromRotation = gettingTrackInfo != null;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		if (intent != null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		autoPlayPending = false;
		// When the manager is idle, this instance starts the work. When it is busy, starting again
		// would duplicate the job, so the activity takes the manager's current list and only shows
		// the spinner during expansion.
		if (!Audio602983_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio602983_track_types, R.array.Audio602983_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// A cached playlist is only reused when not restoring track info
				boolean retryCache = !(showingTrackInfo || fromRotation);
				// A maximum age of 0 is requested when restoring track info, and 86400000
				// milliseconds otherwise.
				long maxAge = retryCache ? 86400000 : 0;
				loadPlaylist(maxAge);
			} else {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.id = "Audio602983/playlist_54";
				Playlist.PlaylistExpander arrayExpander = expander.fromResources(this,
						R.array.Audio602983_track_files, R.array.Audio602983_track_titles,
						R.array.Audio602983_track_descriptions, R.array.Audio602983_track_types);
				arrayExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				arrayExpander.shuffleMode = getShuffleMode();
				arrayExpander.repeatMode = getRepeatMode();
				arrayExpander.name = getClass().getName();
				// A fixed list needs no manager round trip, so it is built and shown at once with
				// the persisted modes.
				playlist = arrayExpander.build();
				refreshPlaylistView();
			}
		} else {
			// After a restore these flags already came from the saved state, so they are worked
			// out again only on a fresh start.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio602983_track_types, R.array.Audio602983_track_files);
				needRefreshAction = playlistExpandable;
			}
			playlist = Audio602983_PlaylistManager.getCurrentPlaylist();
			if (playlist != null) {
				refreshPlaylistView();
			}
			if (Audio602983_PlaylistManager.isExpanding(this)) {
				startRefreshSpinner();
			}
		}

		// Hardware volume keys adjust the music stream while this screen is shown.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout adContainer = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadBanner(this, adContainer);

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		applyThemeColors(-1);
	}

	/**
	 * Returning from the background re-syncs an expandable list with the manager's last stored
	 * status. EXPANDED starts a new expansion, and SAVED reloads the saved file with a maximum age
	 * of 86400000 milliseconds.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Audio602983_PlaylistManager.getStoredStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000);
			}
		}
	}

	/**
	 * Binds the playback service with the START action and player type 0 unless a bind is already
	 * done or pending, and binds the cache service. It registers the three local receivers that
	 * onStop removes, then refreshes the controls.
	 */
	@Override
	public void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		Intent intent = null;
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			intent = new Intent("net.mivorio.dev528355.app520497.audio.action.START", null, this, AudioService.class);
			intent.putExtra("net.mivorio.dev528355.app520497.extra.PLAYER_TYPE", 0);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound) {
			bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
			// cacheBound is set as soon as the bind is requested, not when it connects, so a
			// second onStart doesn't bind again and onStop always unbinds.
			cacheBound = true;
		}

		if (audioServiceReceiver == null) {
			IntentFilter filter;
			filter = new IntentFilter("net.mivorio.dev528355.app520497.broadcast.STATE_CHANGED");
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
			IntentFilter filter = new IntentFilter("net.mivorio.dev528355.app520497.SetRingtoneService.RINGTONE_SET");
			filter.addAction("net.mivorio.dev528355.app520497.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("net.mivorio.dev528355.app520497.Audio602983.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("net.mivorio.dev528355.app520497.Audio602983.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("net.mivorio.dev528355.app520497.Audio602983.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("net.mivorio.dev528355.app520497.Audio602983.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("net.mivorio.dev528355.app520497.Audio602983.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

		updatePlayerUi();
	}

	/**
	 * The group id of each entry names the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4
	 * share) and the item id carries the list position. onContextItemSelected decodes both. The
	 * ringtone entry is offered only on devices with telephony.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (playlist == null || !playlist.isValidIndex(position)) {
			return;
		}
		AudioItem item = playlist.getItem(position);
		if (item != null) {
			menu.setHeaderTitle(item.title);
			menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		if (ringtoneMenuEnabled && hasTelephony()) {
			menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
		}
		if (notificationMenuEnabled) {
			menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
		}
		if (alarmMenuEnabled) {
			menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
		}
		if (shareMenuEnabled) {
			menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
		}
	}

	/**
	 * The item id is the list position and the group id chooses the action. Sound types 1 to 3 go
	 * through the write-settings check and then the storage permission. The higher groups drive
	 * cache downloads, progress resets and playback for one row. Unknown groups and id -1 go to
	 * the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean handled = false;
		if (item.getItemId() != -1) {
			handled = true;
			int groupId = item.getGroupId();
			int position = item.getItemId();
			Intent intent;
			switch (groupId) {
				case 1:
					if (ringtoneMenuEnabled) {
						if (canWriteSettings()) {
							setRingtoneWithPermission(1, position);
						} else {
							requestWriteSettingsPermission(1, position);
						}
					}
					break;
				case 2:
					if (notificationMenuEnabled) {
						if (canWriteSettings()) {
							setRingtoneWithPermission(2, position);
						} else {
							requestWriteSettingsPermission(2, position);
						}
					}
					break;
				case 3:
					if (alarmMenuEnabled) {
						if (canWriteSettings()) {
							setRingtoneWithPermission(3, position);
						} else {
							requestWriteSettingsPermission(3, position);
						}
					}
					break;
				case 4:
					intent = null;
					if (shareMenuEnabled) {
						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(position);
							if (audioItem != null) {
								String listeningTo = buildListeningText(audioItem);
								if (listeningTo.length() == 0) {
									// When the item yields no text, the generic label for
									// trackIndex is shared instead.
									String message = TrackLabels.getLabel(this, trackIndex);
									listeningTo = getString(R.string.listening_to, message);
								}
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, listeningTo);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item,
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
				case 6:
					if (playlist != null) {
						AudioItem active = playlist.getItem(position);
						if (active != null) {
							// Only records the item and shows the progress dialog; onPrepareDialog
							// then starts the matching lookup for gettingTrackInfo.
							gettingTrackInfo = active;
							showDialog(3);
						}
					}
					break;
				case 11:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
							// The play intent is wrapped in a PendingIntent that the cache runs
							// once the download completes. Two separate request codes keep it and
							// the playlist-reload PendingIntent from matching and replacing one
							// another.
							int downloadRequestCode = RequestCodes.next();
							Playlist currentList = playlist;
							String fileName = audioItem.title;
							Intent playIntent = new Intent("net.mivorio.dev528355.app520497.audio.action.PLAY", null, this, AudioService.class);
							playIntent.putExtra("net.mivorio.dev528355.app520497.extra.TRACK_INDEX", position);
							playIntent.putExtra("net.mivorio.dev528355.app520497.extra.PLAYER_TYPE", 0);
							if (currentList != null) {
								playIntent.putExtra("net.mivorio.dev528355.app520497.extra.PLAYLIST_ID", currentList.id);
							}
							playIntent.putExtra("net.mivorio.dev528355.app520497.extra.PLAYLIST_MANAGER_PREFIX", Audio602983_PlaylistManager.getActionPrefix());
							if (fileName != null && !fileName.isEmpty()) {
								playIntent.putExtra("net.mivorio.dev528355.app520497.extra.TITLE", fileName);
							}
							// Attached so that the playlist file is reloaded after the
							// download-then-play sequence.
							Intent postIntent = Audio602983_PlaylistManager.createLoadIntent(this, "Audio602983_playlist.json");
							PendingIntent pendingPostIntent = PendingIntent.getService(this, RequestCodes.next(),
									postIntent, 0);
							playIntent.putExtra("net.mivorio.dev528355.app520497.extra.PLAYLIST_LOAD_INTENT", pendingPostIntent);
							PendingIntent pendingPlayIntent = PendingIntent.getService(this, downloadRequestCode,
									playIntent, 0);
							if (pendingPlayIntent != null) {
								// A bound cache service is called directly; otherwise the cache
								// service is started with a DOWNLOAD intent carrying the same
								// autoplay PendingIntent.
								if (cacheService != null) {
									cacheService.download(audioItem.uri, false, true, pendingPlayIntent);
								} else {
									intent = new Intent("net.mivorio.dev528355.app520497.AudioCache.action.DOWNLOAD", null,
											getApplicationContext(), AudioCacheService.class);
									intent.putExtra("net.mivorio.dev528355.app520497.extra.FROM_URI", audioItem.uri);
									intent.putExtra("net.mivorio.dev528355.app520497.extra.AUTOPLAY", true);
									intent.putExtra("net.mivorio.dev528355.app520497.extra.AUTOPLAY_INTENT", pendingPlayIntent);
									startService(intent);
								}
								buildEventName();
								getString(R.string.Audio602983_activity_title);
								Analytics.logEvent("Audio", "Play", "Audio602983");
							} else {
								Toast.makeText(this, R.string.error_unable_to_start_audio_service,
										Toast.LENGTH_LONG).show();
							}
						}
					}
					break;
				case 12:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						// Downloads without autoplay. Live streams and items that aren't cacheable
						// are skipped.
						if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
							if (cacheService == null) {
								intent = new Intent("net.mivorio.dev528355.app520497.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(), AudioCacheService.class);
								intent.putExtra("net.mivorio.dev528355.app520497.extra.FROM_URI", audioItem.uri);
								intent.putExtra("net.mivorio.dev528355.app520497.extra.AUTOPLAY", false);
								startService(intent);
							} else {
								cacheService.downloadFile(audioItem.uri);
							}
						}
					}
					break;
				case 13:
					if (playlist != null && cacheService != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							cacheService.cancelDownload(audioItem.uri);
						}
					}
					break;
				// Resets the saved progress of a row to 0. If the row is the service's current
				// track, playback also seeks to the start. The list is redrawn only when something
				// was reset.
				case 18:
					if (audioService != null && playlist != null) {
						boolean restUi = false;
						boolean isCurrentList = playlist.isSameAs(audioService.getPlaylist());
						if (isCurrentList && playlist.isCurrentIndex(position)) {
							audioService.retryCount = 0;
							audioService.setAutoPlay(false);
							audioService.seekTo(0);
							if (cacheService != null) {
								cacheService.setProgress2(playlist.getUri(position), 0);
							}
							restUi = true;
						} else if (cacheService != null) {
							cacheService.setProgress2(playlist.getUri(position), 0);
							restUi = true;
						}
						if (restUi) {
							RecyclerView.Adapter recyclerAdapter = recyclerView.getAdapter();
							if (recyclerAdapter != null) {
								recyclerAdapter.notifyDataSetChanged();
							}
						}
					}
					break;
				case 14:
				case 15:
					playTrack(position);
					buildEventName();
					getString(R.string.Audio602983_activity_title);
					Analytics.logEvent("Audio", "Play", "Audio602983");
					break;
				// Pause and stop act only when the row is the current track of the list the
				// service is playing; for any other row they do nothing.
				case 16:
					if (audioService != null && playlist != null) {
						if (playlist.isSameAs(audioService.getPlaylist())
								&& playlist.isCurrentIndex(position)) {
							audioService.retryCount = 0;
							audioService.setAutoPlay(false);
							Intent pauseIntent = new Intent(audioService.getPauseAction(),
									null, this, audioService.getClass());
							startService(pauseIntent);
						}
					}
					break;
				case 17:
					if (audioService != null && playlist != null) {
						if (playlist.isSameAs(audioService.getPlaylist())
								&& playlist.isCurrentIndex(position)) {
							audioService.retryCount = 0;
							audioService.setAutoPlay(false);
							Intent stopIntent = new Intent(audioService.getStopAction(),
									null, this, audioService.getClass());
							startService(stopIntent);
						}
					}
					break;
				// Deletes the cached file, calling the bound service directly or starting it with
				// a DELETE intent.
				case 19:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							if (cacheService == null) {
								intent = new Intent("net.mivorio.dev528355.app520497.AudioCache.action.DELETE", null,
										getApplicationContext(), AudioCacheService.class);
								intent.putExtra("net.mivorio.dev528355.app520497.extra.FROM_URI", audioItem.uri);
								startService(intent);
							} else {
								cacheService.deleteFile(audioItem.uri);
							}
						}
					}
					break;
				default:
					handled = super.onContextItemSelected(item);
					break;
			}
		} else {
			handled = super.onContextItemSelected(item);
		}
		return handled;
	}

	@Override
	public final void onItemClick(int position) {
		// Negative positions, which no row can have, are ignored.
		if (position < 0) {
			return;
		}
		playTrack(position);
		buildEventName();
		getString(R.string.Audio602983_activity_title);
		Analytics.logEvent("Audio", "Play", "Audio602983");
	}

	/**
	 * Receives the playback service's local broadcasts. Each one is ignored unless this activity's
	 * list is the one being played, so playback from another screen never changes these controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isPlayingPlaylist()) {
				return;
			}
			if ("net.mivorio.dev528355.app520497.broadcast.STATE_CHANGED".equals(action)) {
				String stateValue = intent.getStringExtra("net.mivorio.dev528355.app520497.extra.STATE");
				intent.getIntExtra("net.mivorio.dev528355.app520497.extra.PLAYER_TYPE", 0);
				// valueOf throws if the STATE extra is missing or names no PlaybackState, so the
				// service must always send a valid state name.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateValue);
				switch (state) {
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getTitle());
						}
						// Preparing already shows the pause button and resets the time, so the
						// user can cancel before playback starts.
						updatePlayPauseButtons(true);
						stopBlinking();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;
					case Playing:
						updatePlayerUi();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;
					case Paused:
						updatePlayPauseButtons(false);
						startBlinking();
						break;
					case Stopped:
						resetSeekBar();
						updatePlayPauseButtons(false);
						stopBlinking();
						// On stop the title is blanked, unless it already shows the no-track text.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
				}
				// Every state change redraws the list so that row icons follow the playback state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("net.mivorio.dev528355.app520497.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int position = intent.getIntExtra("net.mivorio.dev528355.app520497.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					String timeText = TimeFormatter.format(position);
					setCurrentTime(timeText);
				}
			} else if ("net.mivorio.dev528355.app520497.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// An empty text becomes the no-track string. For a stopped service the text is
				// blanked unless the current title is the no-track string.
				String nowPlaying = intent.getStringExtra("net.mivorio.dev528355.app520497.extra.NOW_PLAYING_TEXT");
				if (nowPlaying == null || nowPlaying.length() == 0) {
					nowPlaying = getString(R.string.no_track);
				} else if (audioService != null
							&& audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						nowPlaying = "";
					}
				}
				setTrackTitle(nowPlaying);
			} else if (!"net.mivorio.dev528355.app520497.broadcast.TRACK_CHANGED".equals(action)
					&& "net.mivorio.dev528355.app520497.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("net.mivorio.dev528355.app520497.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"net.mivorio.dev528355.app520497.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"net.mivorio.dev528355.app520497.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Receives the playlist manager's results and installs each newly loaded or expanded list as
	 * the activity's list.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("net.mivorio.dev528355.app520497.Audio602983.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Worked out before the list is replaced. It is true when the service exists and
				// either holds no list or holds one that isSameAs the old list, so the new list is
				// pushed to the service again below. It is false when there is no service or the
				// service is playing some other list.
				boolean isPlaying = !(audioService == null
						|| (audioService.getPlaylist() != null
						&& !audioService.getPlaylist().isSameAs(playlist)));
				RepeatMode repeatMode = getRepeatMode();
				ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Audio602983_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					// The stored modes are applied to the incoming list, so the modes on file
					// don't override the user's current choice.
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// The loaded list is saved again right away, after syncServicePlaylist may
					// have moved its current index.
					savePlaylist();
					if (isPlaying) {
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}
					updatePlayerUi();
					if (audioService != null && isPlayingPlaylist()
							&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						startBlinking();
					}
				}
			} else if ("net.mivorio.dev528355.app520497.Audio602983.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No usable saved file (missing or older than the requested age), so the list is
				// built from the resources instead.
				expandPlaylist();
			} else if ("net.mivorio.dev528355.app520497.Audio602983.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean isPlaying = !(audioService == null
						|| (audioService.getPlaylist() != null
						&& !audioService.getPlaylist().isSameAs(playlist)));
				RepeatMode repeatMode = getRepeatMode();
				ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Audio602983_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					if (isPlaying) {
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}
				}
				stopRefreshSpinner();
			} else if (!"net.mivorio.dev528355.app520497.Audio602983.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "net.mivorio.dev528355.app520497.Audio602983.PlaylistManager.broadcast.ERROR".equals(action)) {
				// Only an ERROR_EXPANDING status needs handling here, because it stops the spinner
				// started by expandPlaylist. valueOf throws for a status name it doesn't know.
				String status = intent.getStringExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.STATUS");
				if (status != null) {
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus) {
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

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	// Brings the cache states of the playlist items in line with the files and the player
	final class CacheSyncTask extends AsyncTask {
		/**
		 * Must be set before execute, because doInBackground reads the activity's playlist,
		 * services and cache checks from its worker thread.
		 */
		Audio602983 activity;

		@Override
		protected final Object doInBackground(Object... params) {
			Playlist currentPlaylist = activity.playlist;
			AudioService player = activity.audioService;
			boolean listChanged = false;
			if (currentPlaylist != null && activity.cacheService != null) {
				boolean cacheEnabled = CacheSettings.isEnabled();
				boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
				if (player != null) {
					boolean isPlaying = currentPlaylist.isSameAs(player.getPlaylist());
					// When the service plays another list, items are compared against
					// AudioItem.empty() as the current item.
					AudioItem currentItem = isPlaying ? player.getCurrentItem() : AudioItem.empty();
					int count = currentPlaylist.size();
					for (int i = 0; i < count && !isCancelled(); ++i) {
						AudioItem item = currentPlaylist.getItem(i);
						if (item != null) {
							String itemKey = item.uri;
							boolean isCurrent = item.matches(currentItem);
							if (activity.cacheService.isDownloaded(itemKey)) {
								CacheItem cacheItem = activity.cacheService.getCacheItem(itemKey);
								// A record marked downloaded loses the flag when caching is off or
								// its file is gone. A record in state DOWNLOADED without the flag
								// gets the flag if the file exists, and is reset to NONE if not.
								if (cacheItem.downloaded) {
									if (!(cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName))) {
										activity.cacheService.setDownloaded(itemKey, false);
										listChanged = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName)) {
										activity.cacheService.setDownloaded(itemKey, true);
									} else {
										activity.cacheService.setStatus(itemKey, CacheItem.CacheState.NONE);
									}
									listChanged = true;
								}
								CacheItem.CacheState state = cacheItem.state;
								// With auto-download on, queued items are fetched now, except live
								// streams and items that aren't cacheable.
								if (autoDownload && state == CacheItem.CacheState.QUEUED) {
									if (item.isCacheable() && !item.type.isLiveStream()) {
										activity.cacheService.downloadFile(item.uri);
									}
								} else if ((state == CacheItem.CacheState.PLAYING
										|| state == CacheItem.CacheState.STREAMING) && (!isPlaying || !isCurrent)) {
									activity.cacheService.setStatus(itemKey, CacheItem.CacheState.STOPPED);
									listChanged = true;
								}
							}
							// The current track's record follows the player: STREAMING or PLAYING
							// while it plays, PAUSED while paused, and unchanged otherwise.
							if (isPlaying && isCurrent) {
								if (player.isPlaying()) {
									if (player.isStreaming()) {
										activity.cacheService.setStatus(itemKey, CacheItem.CacheState.STREAMING);
									} else {
										activity.cacheService.setStatus(itemKey, CacheItem.CacheState.PLAYING);
									}
									listChanged = true;
								} else if (player.isPaused()) {
									activity.cacheService.setStatus(itemKey, CacheItem.CacheState.PAUSED);
									listChanged = true;
								}
							}
						}
					}
				} else {
					// With no player connected, only the downloaded flags are reconciled. Entries
					// that already agree are skipped by continue and don't count as a change.
					int count = currentPlaylist.size();
					for (int i = 0; i < count && !isCancelled(); ++i) {
						AudioItem item = currentPlaylist.getItem(i);
						if (item != null) {
							String itemKey = item.uri;
							if (activity.cacheService.isDownloaded(itemKey)) {
								CacheItem cacheItem = activity.cacheService.getCacheItem(itemKey);
								if (cacheItem.downloaded) {
									if (cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName)) {
										continue;
									}
									activity.cacheService.setDownloaded(itemKey, false);
								} else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName)) {
										activity.cacheService.setDownloaded(itemKey, true);
									} else {
										activity.cacheService.setStatus(itemKey, CacheItem.CacheState.NONE);
									}
								}
								listChanged = true;
							}
						}
					}
				}
			}
			return listChanged;
		}

		@Override
		protected final void onCancelled() {

		}

		/**
		 * Redraws the list only if the task wasn't cancelled and a record changed.
		 */
		@Override
		protected final void onPostExecute(Object result) {
			Boolean listChanged = (Boolean) result;
			if (!isCancelled() && listChanged && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Records the scroll position and track state each time the screen loses focus, so
	 * restoreListPosition has a current value.
	 */
	@Override
	public void onPause() {
		super.onPause();
		saveListPosition();
		retainingConfig = false;
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Saves an expandable list unless the manager is already saving or expanding it. It then
	 * cancels the cache sync, unbinds both services, unregisters the receivers and drops cached
	 * views so the next onStart finds them again.
	 */
	@Override
	public void onStop() {
		super.onStop();
		if (playlistExpandable && !Audio602983_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		if (cacheBound) {
			unbindService(cacheServiceConnection);
			cacheBound = false;
		}
		// Unbinds even when only bindRequested is set, because a bind request that hasn't
		// connected yet still holds a connection that must be released.
		if (bindRequested || serviceBound) {
			unbindService(audioServiceConnection);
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
		trackTitleView = null;
		seekBar = null;
		stopRefreshSpinner();
	}

	/**
	 * Cancels any running lookup so its callback doesn't show a dialog on a destroyed activity,
	 * and stops the blinker so it no longer posts to the time label.
	 */
	@Override
	public void onDestroy() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		gettingTrackInfo = null;
		audioService = null;
		if (blinker != null) {
			blinker.stop();
		}
		super.onDestroy();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Saves the dialog and menu state that onCreate reads back, and the key names must match there
	 * exactly. The scroll offset is read from the live dialog only while it is showing.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (gettingTrackInfo != null) {
			outState.putParcelable("GettingTrackInfo", gettingTrackInfo);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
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
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Runs every time a managed dialog is shown, including when the system shows it again after a
	 * rotation. For dialog 2 it copies the saved strings into the view and hides each section
	 * whose text is empty. For dialog 3 it starts the lookup for gettingTrackInfo.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case 2:
				if (showingTrackInfo && trackInfoView != null) {
					TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (textView != null) {
						String info = trackInfoTitle;
						if (info == null || info.length() == 0) {
							info = getString(R.string.track_has_no_title);
						}
						textView.setText(info);
					}
					View tv = trackInfoView.findViewById(R.id.artist_heading);
					View bv = trackInfoView.findViewById(R.id.artist_line);
					textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (tv != null) {
							tv.setVisibility(View.VISIBLE);
						}
						if (bv != null) {
							bv.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoArtist);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (tv != null) {
							tv.setVisibility(View.GONE);
						}
						if (bv != null) {
							bv.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
					tv = trackInfoView.findViewById(R.id.album_heading);
					bv = trackInfoView.findViewById(R.id.album_line);
					textView = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (tv != null) {
							tv.setVisibility(View.VISIBLE);
						}
						if (bv != null) {
							bv.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoAlbum);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (tv != null) {
							tv.setVisibility(View.GONE);
						}
						if (bv != null) {
							bv.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
					tv = trackInfoView.findViewById(R.id.year_heading);
					bv = trackInfoView.findViewById(R.id.year_line);
					textView = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (tv != null) {
							tv.setVisibility(View.VISIBLE);
						}
						if (bv != null) {
							bv.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoYear);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (tv != null) {
							tv.setVisibility(View.GONE);
						}
						if (bv != null) {
							bv.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
					tv = trackInfoView.findViewById(R.id.shoutcast_heading);
					bv = trackInfoView.findViewById(R.id.shoutcast_line);
					textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (tv != null) {
							tv.setVisibility(View.VISIBLE);
						}
						if (bv != null) {
							bv.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoShoutcast);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (tv != null) {
							tv.setVisibility(View.GONE);
						}
						if (bv != null) {
							bv.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
					tv = trackInfoView.findViewById(R.id.description_heading);
					bv = trackInfoView.findViewById(R.id.description_line);
					textView = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (tv != null) {
							tv.setVisibility(View.VISIBLE);
						}
						if (bv != null) {
							bv.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoDescription);
							textView.setVisibility(View.VISIBLE);
							// The scroll is posted so it runs after the new text is laid out; an
							// immediate scrollTo would be clamped to the old content height.
							final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scroll != null) {
								scroll.post(new Runnable() {
									@Override
									public void run() {
										scroll.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (tv != null) {
							tv.setVisibility(View.GONE);
						}
						if (bv != null) {
							bv.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
				}
				break;
			case 3:
				final AudioItem item = gettingTrackInfo;
				if (item != null) {
					// Live streams use StreamInfoTask, unless isNewBadHtml says the URL matches
					// lastBadHtml, in which case the empty result is shown at once.
					if (item.type.isLiveStream()) {
						if (isNewBadHtml(item.uri)) {
							gettingTrackInfo = item;
							TrackInfoTask.Listener trackInfoCallback = new TrackInfoTask.Listener() {
								@Override
								public void onTrackInfoLoaded(final LoadResult result) {
									showTrackInfoDialog(item, result);
								}
							};
							StreamInfoTask streamInfoTask = new StreamInfoTask(trackInfoCallback);
							trackInfoTask = streamInfoTask;
							streamInfoTask.execute(item.uri);
						} else {
							showTrackInfoDialog(item, LoadResult.empty());
						}
					} else {
						gettingTrackInfo = item;
						TrackInfoListener trackInfoCallback = new Audio602983_TrackInfoLoadedListener(this, item);
						// Bundled assets are opened from the playlist folder, when the playlist
						// has one. If opening fails, the lookup is abandoned and the progress
						// dialog removed, with the title and description kept for a later display.
						if (item.isAsset()) {
							AssetInfoTask assetInfoTask = new AssetInfoTask(trackInfoCallback);
							trackInfoTask = assetInfoTask;
							try {
								String fileName = item.uri;
								final String path = playlist != null ? playlist.folder : null;
								if (path != null && !"".equals(path)) {
									fileName = path + "/" + fileName;
								}
								final AssetFileDescriptor assetFd = getAssets().openFd(fileName);
								assetInfoTask.execute(assetFd);
							} catch (IOException ex) {
								ex.printStackTrace();
								trackInfoTask = null;
								gettingTrackInfo = null;
								if (handler != null) {
									handler.post(new Runnable() {
										@Override
										public void run() {
											trackInfoTitle = item.title;
											trackInfoDescription = item.description;
											removeDialog(3);
										}
									});
								}
							}
						} else {
							// Items that are neither assets nor live streams are looked up
							// remotely by URI.
							RemoteInfoTask remoteInfoTask = new RemoteInfoTask(trackInfoCallback);
							trackInfoTask = remoteInfoTask;
							remoteInfoTask.execute(item.uri);
						}
					}
				} else if (handler != null) {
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

	/**
	 * Request code 50 returns from the write-settings screen. A now-granted permission resumes the
	 * stored request through setRingtoneWithPermission, which checks storage permission next; a
	 * refusal clears it.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingType != -1 && pendingTrack != -1) {
					setRingtoneWithPermission(pendingType, pendingTrack);
				}
			} else {
				pendingType = -1;
				pendingTrack = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Codes 1 to 3 are the sound types used as permission request codes. A grant sets the stored
	 * track as ringtone, notification or alarm sound. The pending values are cleared whatever the
	 * outcome.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingTrack, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingTrack, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingTrack, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingType = -1;
		pendingTrack = -1;
	}

	/**
	 * Dialog 2 inflates the info layout once and keeps it in trackInfoView for onPrepareDialog and
	 * for saving the scroll position; closing it in either way clears showingTrackInfo. Dialog 3
	 * is an indeterminate progress dialog whose cancel stops the lookup and removes the dialog, so
	 * the next request builds it fresh.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
			case 2:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).
						setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						showingTrackInfo = false;
					}
				}).create();
				break;
			case 3:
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
							gettingTrackInfo = null;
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

	/**
	 * Keeps the refresh item only for expandable playlists. A spinner requested before the menu
	 * existed is started now that refreshMenuItem is set.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareButtonEnabled) {
			MenuItem shareButton = menu.findItem(R.id.share);
			if (shareButton != null) {
				shareButton.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareButton != null) {
					shareButton.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareButton.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				startRefreshSpinner();
			}
		} else  {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.createOptionsMenu(inflater, menu);
	}

	/**
	 * Checks the submenu entries that match the current modes. Any shuffle mode other than
	 * SEQUENTIAL maps to the "on" entry, and any repeat mode other than ONE_TRACK and ALL_TRACKS
	 * maps to "off".
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem modeItem = menu.findItem(R.id.shuffle_mode);
		if (modeItem != null) {
			SubMenu submenu = modeItem.getSubMenu();
			if (submenu != null) {
				ShuffleMode mode = getShuffleMode();
				int modeId = mode == ShuffleMode.SEQUENTIAL
						? R.id.shuffle_mode_off
						: R.id.shuffle_mode_on;
				MenuItem menuItem = submenu.findItem(modeId);
				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}
		modeItem = menu.findItem(R.id.repeat_mode);
		if (modeItem != null) {
			SubMenu submenu = modeItem.getSubMenu();
			if (submenu != null) {
				int modeId = R.id.repeat_mode_off;
				RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
					case ONE_TRACK:
						modeId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						modeId = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				MenuItem menuItem = submenu.findItem(modeId);
				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Shuffle choices report unhandled, so the superclass also sees them. Repeat choices take
	 * effect only when a playlist exists.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;
		switch (item.getItemId()) {
			case R.id.stop:
				handled = true;
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null,
							this, audioService.getClass());
					startService(intent);
				}
				break;
			case R.id.refresh:
				handled = true;
				saveListPosition();
				expandPlaylist();
				buildEventName();
				getString(R.string.Audio602983_activity_title);
				Analytics.logEvent("Audio", "Refresh", "Audio602983");
				break;
			case R.id.goto_current_track:
				handled = true;
				String msg = getString(R.string.no_current_track);
				Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
				break;
			case R.id.shuffle_mode_off:
				handled = false;
				setShuffleMode(ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.shuffle_mode_on:
				handled = false;
				setShuffleMode(ShuffleMode.SHUFFLE, null);
				break;
			case R.id.repeat_mode_off:
				handled = false;
				if (playlist != null) {
					setRepeatMode(RepeatMode.OFF, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				handled = false;
				if (playlist != null) {
					setRepeatMode(RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_all:
				handled = false;
				if (playlist != null) {
					setRepeatMode(RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			// Share text comes first from the service's current title and URI when it has a track,
			// then from the list's current item, and finally from the generic label. For example,
			// title "Song" and a URL give the listening_to text for "Song", then a space and the
			// URI.
			case R.id.share:
				handled = true;
				String listeningTo = "";
				if (audioService != null && audioService.hasTrack()) {
					String currentTitle = audioService.getTitle();
					if (currentTitle != null && currentTitle.length() > 0) {
						if (!currentTitle.equals(getString(R.string.no_track))) {
							listeningTo = getString(R.string.listening_to, currentTitle);
						}
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.hasUrl()) {
						if (listeningTo.length() > 0) {
							listeningTo += ' ';
						}
						listeningTo += currentItem.uri;
					}
				} else if (playlist != null) {
					final int currentIndex = playlist.getCurrentIndex();
					if (currentIndex != -1) {
						final AudioItem shareItem = playlist.getCurrentItem();
						listeningTo = buildListeningText(shareItem);
					}
				}
				if (listeningTo.length() == 0) {
					final String message = TrackLabels.getLabel(this, trackIndex);
					listeningTo = getString(R.string.listening_to, message);
				}

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, listeningTo);
				startActivity(intent);
				break;
			default:
				handled = false;
				break;
		}
		// The superclass handles any item not consumed here.
		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * Prev and next go to the service when this list is playing; otherwise they only move the
	 * list's cursor and redraw, and with no list they report the error. Play hands over the list
	 * and its current index, or index 0 when there is no list.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			switch (view.getId()) {
				case R.id.prev:
					if (isPlayingPlaylist()) {
						Intent intent = new Intent(audioService.getPrevAction(), null,
								this, audioService.getClass());
						startService(intent);
					} else if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
					break;
				case R.id.play:
					if (audioService != null) {
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
						String action = audioService.getPlayAction();
						Intent intent = new Intent(action, null, this, audioService.getClass());
						int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
						intent.putExtra("net.mivorio.dev528355.app520497.extra.TRACK_INDEX", trackIndex);
						intent.putExtra("net.mivorio.dev528355.app520497.extra.PLAYER_TYPE", 0);
						startService(intent);
						buildEventName();
						getString(R.string.Audio602983_activity_title);
						Analytics.logEvent("Audio", "Play", "Audio602983");
					}
					break;
				case R.id.pause:
					if (audioService != null) {
						Intent intent = new Intent(audioService.getPauseAction(), null,
								this, audioService.getClass());
						startService(intent);
					}
					break;
				case R.id.stop:
					if (audioService != null) {
						Intent intent = new Intent(audioService.getStopAction(), null,
								this, audioService.getClass());
						startService(intent);
					}
					break;
				case R.id.next:
					if (isPlayingPlaylist()) {
						Intent intent = new Intent(audioService.getNextAction(), null,
								this, audioService.getClass());
						startService(intent);
					} else if (playlist != null) {
						playlist.next(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
					break;
				case R.id.indicator_shuffle:
					ShuffleMode modeValue = getShuffleMode();
					if (modeValue == ShuffleMode.SEQUENTIAL) {
						setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
					} else {
						setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
					}
					break;
				// Each tap moves repeat through OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a
				// toast naming the new mode.
				case R.id.indicator_repeat:
					RepeatMode repeatMode = getRepeatMode();
					switch (repeatMode) {
						case OFF:
							setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
							break;
						case ONE_TRACK:
							setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
							break;
						case ALL_TRACKS:
							setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
							break;
					}
					break;
			}
		}
	}

	/**
	 * Stores the first fully visible row (0 when none is fully visible) in this activity's own
	 * preferences, with the list's player state and current track. restoreListPosition reads back
	 * only the row.
	 */
	private void saveListPosition() {
		if (layoutManager == null) {
			return;
		}
		int position = layoutManager.findFirstCompletelyVisibleItemPosition();
		if (position == -1) {
			position = 0;
		}
		SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putInt("listIndex", position);
				if (playlist != null) {
					editor.putString("playerState", playlist.playerState.name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}
				editor.commit();
			}
		}
	}

	private void restoreListPosition() {
		SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
		if (preferences != null) {
			int listIndex;
			listIndex = preferences.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	/**
	 * Exactly one of the two buttons is visible. Pause shows only while playing and while this
	 * list is the service's, so another screen's playback still offers Play here.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		boolean showPause = isPlaying && isPlayingPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Refreshes the bar and time label, then posts itself again after 1000 ms while the service
	 * plays. The loop ends when playback stops or when onStop clears seekBar.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null && seekBar != null) {
				int position = audioService.getPosition();
				String timeString;
				if (position != -1) {
					seekBar.setProgress(position);
					timeString = TimeFormatter.format(position);
				} else {
					seekBar.setProgress(position);
					timeString = "0:00";
				}
				setCurrentTime(timeString);
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};
}
