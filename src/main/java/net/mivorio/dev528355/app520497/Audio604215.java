/*
 * Runs a playlist screen for audio tracks. It shows the tracks in a RecyclerView, mirrors the
 * state of a bound AudioService in a control panel (seek bar, times, title, play/pause buttons,
 * shuffle and repeat indicators), and sends playback commands to that service as intents. The
 * playlist comes from Audio604215_PlaylistManager: it is loaded from a saved JSON file or expanded
 * from resource arrays, and the result comes back as a local broadcast that
 * PlaylistManagerReceiver applies to this activity and to the service. Shuffle and repeat modes
 * are kept in shared preferences and copied onto every new playlist. Each row's context menu
 * offers track info, sharing, and setting the track as a system sound, which goes through
 * write-settings and storage permission steps that keep the pending choice in fields. Services are
 * bound and receivers registered in onStart and released in onStop, and a background task brings
 * AudioCacheService records in line with cached files and player state.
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

/**
 * The activity is its own click listener for the control buttons, and the PlaylistAdapter calls
 * back into it for row clicks and row context menus. The UI fields below are looked up lazily and
 * may be null until the layout has them.
 */
public class Audio604215 extends MivorioActivity implements 
										PlaylistAdapter.ContextMenuListener,
										PlaylistAdapter.ItemClickListener,
										View.OnClickListener {
	
	private static boolean enabled = true;
	/**
	 * One policy object is shared by every instance of this screen; shouldShowAds asks it with the
	 * placement name "none".
	 */
	private static MivorioActivity.AdPolicy adPolicy = new MivorioActivity.AdPolicy();
	
	/**
	 * Holds the last controls background passed to applyColors. It is only overwritten when the
	 * caller passes a real color, not -1.
	 */
	private int backgroundColor;
	
	/**
	 * Set when playlistServiceConnection connects and cleared only in onDestroy. Every use checks
	 * for null, because broadcasts, clicks and menu actions can arrive before the bind completes.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * Set by cacheServiceConnection. It stays null until that connection arrives, so cache actions
	 * fall back to sending intents to AudioCacheService.
	 */
	private AudioCacheService cacheService;
	private LocalBroadcastManager localBroadcastManager;
	
	/**
	 * Set to true in onStart right after bindService is called, not when the connection arrives.
	 * This lets onStop unbind even if onServiceConnected never ran.
	 */
	private boolean cacheBound;

	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	
	/**
	 * Started once the cache service connects and cancelled in onStop. Its loop checks
	 * isCancelled, so cancelling it ends the scan early.
	 */
	private CacheSyncTask cacheSyncTask;
	
	/**
	 * Inflated in onCreateDialog(2) and reused by onPrepareDialog and onSaveInstanceState to reach
	 * the info dialog's child views.
	 */
	private View trackInfoView;
	/**
	 * True while the info dialog is open. It is cleared by the dialog's OK and cancel handlers and
	 * saved across recreation, so a rotated screen can reopen the dialog with the same text.
	 */
	boolean showingTrackInfo;
	/**
	 * Vertical scroll offset of the info dialog's text. It is saved in onSaveInstanceState and
	 * applied after layout in onPrepareDialog.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The row whose info lookup is in progress. onPrepareDialog(3) reads it to start the lookup,
	 * and it is saved as a Parcelable so a lookup that was running when the activity was recreated
	 * can be detected in onCreate.
	 */
	AudioItem pendingTrackItem;
	TrackInfoTask trackInfoTask;
	/**
	 * A stream URI compared against in isNewBadHtml; when a live stream's URI equals it, the
	 * stream lookup is skipped and an empty result is shown. It is volatile because it is read
	 * from lookup result paths.
	 */
	volatile String lastBadHtml;
	
	/**
	 * True when the track resource arrays describe a playlist that needs expanding. It decides
	 * whether onStop saves and whether onRestart reloads or re-expands.
	 */
	private boolean playlistExpandable;
	/**
	 * Asks refreshList or the service connection to start track 0 once both the playlist and the
	 * service are available. onCreate resets it to false.
	 */
	private boolean autoPlayPending;
	private boolean configurationRetained;
	
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	/**
	 * Records a startProgress request made before the options menu existed. onCreateOptionsMenu
	 * replays it once refreshMenuItem is found.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Decides whether the refresh action stays in the options menu. It is saved across recreation
	 * so the menu does not change after rotation.
	 */
	private boolean needRefreshAction;
		
	/**
	 * The list this screen shows. After the service binds it may be the very same object as the
	 * service's playlist, so index and order changes made here are also seen by the service.
	 */
	private Playlist playlist;
	
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Last text written to the title view. It is compared against the no_track string to decide
	 * whether a new title may replace it, and it is saved across recreation.
	 */
	private String statusText;

	/**
	 * Never assigned in this class after start, so share actions pass -1 to TrackLabels.getLabel
	 * when no other text is available.
	 */
	int trackIndex = -1;

	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * Switches for the row context menu entries and the share action. onContextItemSelected checks
	 * them again before acting.
	 */
	private boolean showRingtoneOption = true;
	private boolean showNotificationOption = true;
	private boolean showAlarmOption = true;
	private boolean showShareContextItem = true;
	private boolean showShareMenuItem = true;
	
	/**
	 * Registered in onStart for SetRingtoneService's success and error broadcasts and unregistered
	 * in onStop; both branches currently take no action.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("net.mivorio.dev528355.app520497.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("net.mivorio.dev528355.app520497.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}
	
	/**
	 * Applies results from Audio604215_PlaylistManager. It adopts a loaded or expanded playlist,
	 * pushes it to the service when the service was on the same list, and stops the refresh
	 * progress when expansion ends or fails.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("net.mivorio.dev528355.app520497.Audio604215.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the playlist field is replaced, so it compares against the old
				// list. It is true only when a service is bound and its list is either absent or
				// matches ours. Example: a service playing another screen's list gives false, and
				// the new list is then not pushed to the service.
				final boolean playingPlaylist = 
						!(audioService == null || (audioService.getPlaylist() != null
								&& !audioService.getPlaylist().matches(playlist))); 
				// Modes are read first so the stored preferences override whatever modes were
				// saved inside the loaded playlist.
				final Playlist.RepeatMode repeatMode = getRepeatMode();
				final Playlist.ShuffleMode shuffleMode = getShuffleMode();
				final Playlist loadedPlaylist = Audio604215_PlaylistManager.getPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					updatePlaylist(playlist);
					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// Saving right after a load writes the list back with the current modes, so
					// the saved file's modes match the preferences.
					savePlaylist();
					if (playingPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}
					updatePlaybackControls();
	    			// A paused track of this list makes the current time blink again after the
	    			// list object is replaced.
	    			if (audioService != null && isCurrentPlaylistPlaying()) {
	    				if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
	    					startBlinking();
	    				}
	    			}
				}
			} else if ("net.mivorio.dev528355.app520497.Audio604215.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// The saved playlist could not be loaded, so expand the playlist again.
				expandPlaylist();
			} else if ("net.mivorio.dev528355.app520497.Audio604215.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same test as for PLAYLIST_LOADED, taken before the field changes. Unlike the
				// load branch, this branch does not save, because expandPlaylist already asks the
				// manager to save after expanding.
				final boolean playingPlaylist = 
						!(audioService == null || (audioService.getPlaylist() != null
								&& !audioService.getPlaylist().matches(playlist))); 
				final Playlist.RepeatMode repeatMode = getRepeatMode();
				final Playlist.ShuffleMode shuffleMode = getShuffleMode();
				final Playlist expandedPlaylist = Audio604215_PlaylistManager.getPlaylist();
				if (expandedPlaylist != null) {
					playlist = expandedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					updatePlaylist(playlist);
					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					if (playingPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}
				}
				// Progress stops even when the manager returned no playlist, so the refresh
				// spinner never stays spinning after an expansion broadcast.
				stopProgress();
			} else if (!"net.mivorio.dev528355.app520497.Audio604215.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "net.mivorio.dev528355.app520497.Audio604215.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The status travels as an enum name; valueOf throws IllegalArgumentException if a
				// name does not belong to PlaylistStatus.
				final String statusString = intent.getStringExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					final PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status) {
					case ERROR_EXPANDING:
						stopProgress();
						break;
					default:
						break;
					}
				}
			}
		}
	}
	
	/**
	 * Hands a new list to the service while keeping the service's current track. When the service
	 * list differs from the playlist field but matches the new list, the current index is carried
	 * over; when the service list belongs to an unrelated playlist, nothing is changed. Example:
	 * the service's index is -1 and its current item has uri "b.mp3", and the new list holds that
	 * uri at 5, so the new list's index becomes 5.
	 */
	private void updatePlaylist(final Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			final Playlist serviceList = audioService.getPlaylist();
			if (serviceList != null) {
				// An identical list needs no index transfer; only the player state below is
				// copied.
				if (!serviceList.isEqualTo(playlist)) {
					if (!serviceList.matches(newPlaylist)) {
						return;
					}
					// The service index is trusted only if it still points at the item the service
					// is actually playing; otherwise the item is searched for in the new list,
					// first as an item and then by URI.
					int currentIndex = serviceList.getCurrentIndex();
					if (currentIndex == -1
							|| !AudioItem.areSame(serviceList.getItem(currentIndex), audioService.getCurrentItem())) {
						final AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							currentIndex = newPlaylist.indexOf(currentItem);
							if (currentIndex == -1) {
								currentIndex = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							currentIndex = -1;
						}
					}
					// An index of -1, or one past the end of the new list, leaves the new list's
					// own current index unchanged.
					if (newPlaylist.isValidIndex(currentIndex)) {
						newPlaylist.setCurrentIndex(currentIndex);
					}
				}
				// The new list takes the service's playback state, so rows can draw the playing or
				// paused state without asking the service.
				newPlaylist.playerState = audioService.getPlaybackState();
			}
			// Reached whenever a service and a new list exist, including when the service had no
			// list. retryCount is reset so retries counted on the old list do not carry over.
			audioService.setPlaylist(newPlaylist);
			audioService.retryCount = 0;
		}
	}
	
	/**
	 * Rebuilds the control panel from the service. When this activity's list is the one the
	 * service holds, it fills the seek bar, times and title and starts the once-a-second progress
	 * loop; otherwise it resets everything to the idle "no track" look. It is called from onStart,
	 * on bind, after a playlist swap and on Playing broadcasts.
	 */
	protected void updatePlaybackControls() {
		// Looked up on each call, because onStop clears the field and the controls come from an
		// inflated stub.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isCurrentPlaylistPlaying()) {
				seekBar.setEnabled(true);
				if (audioService.isPrepared()) {
					seekBar.setMax(audioService.getDuration());
					// An existing title is replaced only when none is shown or it is the no_track
					// placeholder, so an error or status text set by a broadcast stays visible.
					if (trackTitleView == null || statusText == null ||	statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					// The service reports -1 when it has no position; the bar and text then show
					// zero.
					int seekPosition = audioService.getCurrentPosition();
					if (seekPosition != -1) {
						seekBar.setProgress(seekPosition);
						setCurrentTimeText(TimeFormatter.format(seekPosition));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					int totalMilliseconds = audioService.getDuration();
					if (totalMilliseconds != -1) {
						setTotalTimeText(TimeFormatter.format(totalMilliseconds));						
					} else {
						setTotalTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						// Starts the self-repeating progressUpdater. While the service keeps
						// playing, each run posts the next one a second later.
						seekBar.postDelayed(progressUpdater, 1000);
					}

				} else {
					seekBar.setProgress(0);
				}
				// A new listener is attached on every call. It forwards only user drags, and only
				// seeks when this list is still the service's list; otherwise just the time text
				// follows the thumb.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser && audioService != null) {
							if (isCurrentPlaylistPlaying()) {
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}
					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {}
					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {}
				});	
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlinking();
				// Rows redraw so none keeps a playing or paused marker after this list stops being
				// the service's list.
				final RecyclerView.Adapter listAdapter = recyclerView.getAdapter();
				if (listAdapter != null) {
					listAdapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Expands the refresh item's action view as a progress indicator. If the menu is not built
	 * yet, the request is stored in startProgressWhenReady and onCreateOptionsMenu replays it.
	 */
	private void startProgress() {
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}
	
	/**
	 * Also clears any deferred request, so a menu built later will not start a spinner that is no
	 * longer wanted.
	 */
	private void stopProgress() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}
	
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}
	
	/**
	 * Builds a share line from an item's tags. The title is followed by the non-empty artist,
	 * album and year in parentheses, joined by ", ", and then by the URI when the item has one.
	 * Example: title "Song", artist "A", no album, year "1999", no URL gives "Song (A, 1999)".
	 * With an empty title only the URI is used. The result is always passed through the
	 * listening_to format string.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String nowPlaying = "";
		if (item != null) {
			String trackName = item.title;
			if (trackName != null && trackName.length() > 0) {
				String trackArtist = item.artist;
				String trackAlbum = item.album;
				String trackYear = item.year;
				boolean emptyArtist = (trackArtist == null || trackArtist.length() == 0);
				boolean emptyAlbum = (trackAlbum == null || trackAlbum.length() == 0);
				boolean emptyYear = (trackYear == null || trackYear.length() == 0);
				if (!emptyArtist || !emptyAlbum || !emptyYear) {
					trackName += " (";
					if (!emptyArtist) {
						trackName += trackArtist;
						if (!emptyAlbum) {
							trackName += ", " + trackAlbum;
							if (!emptyYear) {
								trackName += ", " + trackYear;
							}
						} else if (!emptyYear) {
							trackName += ", " + trackYear;
						}
					} else if (!emptyAlbum) {
						trackName += trackAlbum;
						if (!emptyYear) {
							trackName += ", " + trackYear;
						}
					} else {
						trackName += trackYear;
					}
					trackName += ")";
				}
				if (item.hasUrl()) {
					if (trackName.length() > 0) {
						trackName += " ";
					}
					trackName += item.uri;
				}
				nowPlaying = trackName;
			} else {
				String uri = item.uri;
				if (uri != null && uri.length() > 0) {
					nowPlaying = item.uri;
				}
			}
		}
		return getString(R.string.listening_to, nowPlaying);
	}

	/**
	 * Receives playback broadcasts from the service through LocalBroadcastManager. It updates the
	 * controls only for this activity's list.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			// Only react while this activity's playlist is the one in the service
			if (!isCurrentPlaylistPlaying()) {
				return;
			}
			if ("net.mivorio.dev528355.app520497.broadcast.STATE_CHANGED".equals(action)) {
				String playbackStateName = intent.getStringExtra("net.mivorio.dev528355.app520497.extra.STATE");
				intent.getIntExtra("net.mivorio.dev528355.app520497.extra.PLAYER_TYPE", 0);
				// valueOf throws if the extra is missing or is not a PlaybackState name.
				final AudioService.PlaybackState playbackState = 
						AudioService.PlaybackState.valueOf(playbackStateName);
				switch (playbackState) {
					// While preparing, the pause button shows and the position resets to zero
					// before any progress is known.
					case Preparing: {
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopBlinking();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					}
					// On Stopped the title is blanked, unless it already shows the no_track
					// placeholder.
					case Stopped: {
						resetProgress();
						updatePlayPauseButtons(false);
						stopBlinking();
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					}
					// updatePlaybackControls runs first because it reads the duration and restarts
					// the progress loop; the buttons and blinking are then set explicitly.
					case Playing: {
						updatePlaybackControls();
			            updatePlayPauseButtons(true);
			            stopBlinking();
						break;
					}
					// The current time blinks while paused; stopBlinking in the other states
					// leaves it visible.
					case Paused: 
						updatePlayPauseButtons(false);
						startBlinking();
						break;
					default:
						break;
				}
				// Every state change redraws the rows so the row markers follow the player.
				final RecyclerView.Adapter listAdapter = recyclerView.getAdapter();
				if (listAdapter != null) {
					listAdapter.notifyDataSetChanged();
				}
			} else if ("net.mivorio.dev528355.app520497.broadcast.POSITION_CHANGED".equals(action)) {		
				if (seekBar != null) {
					int seekPosition = intent.getIntExtra("net.mivorio.dev528355.app520497.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTimeText(TimeFormatter.format(seekPosition));
				}
			} else if ("net.mivorio.dev528355.app520497.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra("net.mivorio.dev528355.app520497.extra.NOW_PLAYING_TEXT");
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.no_track);
				} else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && 
						statusText != null && !statusText.equals(getString(R.string.no_track))) {
					// Don't display the now playing text when stopped
					nowPlayingText = "";
				}
				setTrackTitle(nowPlayingText);
			} else if (!"net.mivorio.dev528355.app520497.broadcast.TRACK_CHANGED".equals(action)
					&& "net.mivorio.dev528355.app520497.broadcast.ERROR".equals(action)) {
				String error = intent.getStringExtra("net.mivorio.dev528355.app520497.extra.ERROR_MESSAGE");
				if (error != null) {
					setTrackTitle(error);
				}
			}
		}	
	}

	/**
	 * Each tick of the timer flips the current time's visibility, so the time blinks while paused.
	 * It does nothing until the time view has been looked up.
	 */
	private BlinkTimer blinkingTask = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(progressBlinkVisible ? View.VISIBLE : View.INVISIBLE);
				progressBlinkVisible = !progressBlinkVisible;
			}
		}
	});

	private boolean progressBlinkVisible = false;
	/**
	 * Created when the activity is constructed, so posted runnables run on the activity's main
	 * thread; showTrackInfo and onPrepareDialog post dialog changes through it.
	 */
	private final Handler handler = new Handler();

	/**
	 * Polls the service once a second and re-posts itself only while the service reports playing,
	 * so the loop ends by itself on pause or stop.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if(audioService != null) {
				if (seekBar != null) {
					int seekPosition = audioService.getCurrentPosition();
					if (seekPosition != -1) {
						seekBar.setProgress(seekPosition);
					    setCurrentTimeText(TimeFormatter.format(seekPosition));
					} else {
						seekBar.setProgress(seekPosition);
					    setCurrentTimeText("0:00");						
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};
	
	@Override
	protected final String getActivityTitle() {
		return getString(R.string.Audio604215_activity_title);
	}

	@Override
	public final String[] getActivityClasses() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected final String getActivityType() {
		return "Audio";
	}
	
	/**
	 * A value of -1 keeps the controls background unchanged; the foreground colors are applied
	 * either way.
	 */
	@Override
	protected final void applyColors(final int controlsBackgroundColor, final int primaryColor) {
		// First, set the background color of the play controls
		if (controlsBackgroundColor != -1) {
			backgroundColor = controlsBackgroundColor;
			final LinearLayout controlLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (controlLayout != null) {
				controlLayout.setBackgroundColor(backgroundColor);
			}
		}
		// Then apply the foreground colors of the controls
		applyThemeColors(primaryColor);
	}

	/**
	 * shuffleColor is the main color of the control icons and marks an active mode; repeatColor is
	 * the secondary shade used for inactive indicators. Both are replaced by applyThemeColors.
	 */
	private int shuffleColor = -536870913;
	private int repeatColor = -536870913;
	
	/**
	 * Works out the two control colors and tints the panel with them. Passing -1 takes the text
	 * color of the toolbar theme, if one is set; the secondary shade is derived from that theme
	 * when present and otherwise equals the main color.
	 */
	private void applyThemeColors(final int primaryColor) {
		if (primaryColor == -1) {
			int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				shuffleColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
			}
		} else {
			shuffleColor = primaryColor;
		}
		repeatColor = shuffleColor;
		int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			repeatColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme), shuffleColor);
		}
		final ImageView playImage = (ImageView) findViewById(R.id.play);
		if (playImage != null) {
			playImage.setColorFilter(shuffleColor, PorterDuff.Mode.SRC_IN);
		}
		final ImageView pauseImage = (ImageView) findViewById(R.id.pause);
		if (pauseImage != null) {
			pauseImage.setColorFilter(shuffleColor, PorterDuff.Mode.SRC_IN);
		}
		final TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(shuffleColor);
		}
		final TextView currentTimeText = (TextView) findViewById(R.id.time_current);
		if (currentTimeText != null) {
			currentTimeText.setTextColor(shuffleColor);
		}
		final ImageView prevImage = (ImageView) findViewById(R.id.prev);
		if (prevImage != null) {
			prevImage.setColorFilter(shuffleColor, PorterDuff.Mode.SRC_IN);
		}
		final ImageView nextImage = (ImageView) findViewById(R.id.next);
		if (nextImage != null) {
			nextImage.setColorFilter(shuffleColor, PorterDuff.Mode.SRC_IN);
		}
		final ImageView shuffleImage = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleImage != null) {
			shuffleImage.setColorFilter(repeatColor, PorterDuff.Mode.SRC_IN);
		}
		final ImageView repeatImage = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatImage != null) {
			repeatImage.setColorFilter(repeatColor, PorterDuff.Mode.SRC_IN);
		}
		final TextView totalTimeText = (TextView) findViewById(R.id.time_total);
		if (totalTimeText != null) {
			totalTimeText.setTextColor(shuffleColor);
		}
	}
	
	@Override
	protected final void setContentLayout() {
		setContentView(R.layout.audio_main);
	}
	
    /**
     * Handles the control panel buttons. Play, pause and stop become intents to the service's own
     * class; previous and next go to the service only when it holds this list, and otherwise just
     * move this list's cursor.
     */
    @Override
    public void onClick(final View view) {
    	if (view == null) {
    		return;
    	}
	    final int id = view.getId();
	    // The service is given this list before the play intent, so the index in the intent refers
	    // to this list. Without a playlist the index defaults to 0.
	    if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.retryCount = 0;
				int trackIndex = 0;
				if (playlist != null) {
					trackIndex = playlist.getCurrentIndex();
				}
	    		Intent playIntent = new Intent(audioService.getPlayAction(), null,
	    				this, audioService.getClass());
	    		playIntent.putExtra("net.mivorio.dev528355.app520497.extra.TRACK_INDEX", trackIndex);
	    		playIntent.putExtra("net.mivorio.dev528355.app520497.extra.PLAYER_TYPE", 0);
	    		startService(playIntent);
		    	getEventName();
				getString(R.string.Audio604215_activity_title);
	            Analytics.logEvent("Audio", "Play", "Audio604215");
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				Intent pauseIntent = new Intent(audioService.getPauseAction(), null, 
						this, audioService.getClass());
				startService(pauseIntent);
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				Intent stopIntent = new Intent(audioService.getStopAction(), null,
						this, audioService.getClass());
				startService(stopIntent);
			}
		} else if (id == R.id.prev) {
        	// When another list (or none) is in the service, the cursor moves locally and the rows
        	// redraw, so a later Play starts from the chosen track.
        	boolean serviceHandled = false;
       		if (isCurrentPlaylistPlaying()) {
       			Intent prevIntent = new Intent(audioService.getPreviousAction(), null,
       					this, audioService.getClass());
       			startService(prevIntent);
       			serviceHandled = true;
       		}
       		if (!serviceHandled) {	
    			if (playlist != null) {
    				playlist.previous();
					RecyclerView.Adapter listAdapter = recyclerView.getAdapter();
					if (listAdapter != null) {
						listAdapter.notifyDataSetChanged();
					}
    			} else {
    				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    			}
       		}
		} else if (id == R.id.next) {
        	boolean serviceHandled = false;
       		if (isCurrentPlaylistPlaying()) {
       			Intent nextIntent = new Intent(audioService.getNextAction(), null,
       					this, audioService.getClass());
       			startService(nextIntent);
       			serviceHandled = true;
       		}  
       		if (!serviceHandled) {
				if (playlist != null) {
					// MANUAL is the advance reason for user-driven moves; the list decides how to
					// advance under the current shuffle and repeat modes.
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter listAdapter = recyclerView.getAdapter();
					if (listAdapter != null) {
						listAdapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
       		}
        } else if (id == R.id.indicator_shuffle) {
        	// Toggles between SEQUENTIAL and SHUFFLE, with a toast naming the new state.
        	if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
        		setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        	} else {
        		setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        	}
        } else if (id == R.id.indicator_repeat) {
        	// Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a toast for each
        	// step.
        	Playlist.RepeatMode newRepeatMode = getRepeatMode();  
        	switch (newRepeatMode) {
        		case OFF:
        			newRepeatMode = Playlist.RepeatMode.ONE_TRACK;
        			setRepeatMode(newRepeatMode, getString(R.string.repeating_current_song));
        			break;
        		case ONE_TRACK:
        			newRepeatMode = Playlist.RepeatMode.ALL_TRACKS; 
        			setRepeatMode(newRepeatMode, getString(R.string.repeating_all_songs));
        			break;
        		case ALL_TRACKS:
        			newRepeatMode = Playlist.RepeatMode.OFF; 
        			setRepeatMode(newRepeatMode, getString(R.string.repeat_is_off));
        			break;
        		default:
        			break;
        	}
        } 
    }

    /**
     * Uses Playlist.matches, not identity, so a reloaded copy of the same list still counts as
     * playing.
     */
    private boolean isCurrentPlaylistPlaying() {
    	return (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()));
    }
    
	/**
	 * The list is passed through a static setter before the service starts, so the manager finds
	 * it when it handles SAVE; reversing the two lines could save an older list.
	 */
	private void savePlaylist() {
		Intent saveIntent = new Intent("net.mivorio.dev528355.app520497.Audio604215.PlaylistManager.action.SAVE", null, 
				this, Audio604215_PlaylistManager.class);
		saveIntent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.FILENAME", 
				"Audio604215_playlist.json");
		Audio604215_PlaylistManager.setPlaylist(playlist);
		startService(saveIntent);
	}
    
	/**
	 * Asks the manager to load the saved JSON file. A file older than millisecondsStale is not
	 * used, and the manager then broadcasts PLAYLIST_NOT_LOADED, which triggers expandPlaylist.
	 */
	private void loadPlaylist(long millisecondsStale) {
		Intent loadIntent = new Intent("net.mivorio.dev528355.app520497.Audio604215.PlaylistManager.action.LOAD", null, 
				this, Audio604215_PlaylistManager.class);
		loadIntent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.FILENAME", 
				"Audio604215_playlist.json");
		loadIntent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.MAX_AGE_MILLISECS", millisecondsStale);
		startService(loadIntent);
	}

	/**
	 * Starts a rebuild of the playlist from the resource arrays. An empty list carrying the id,
	 * modes and name is placed with the manager first; the intent then names the arrays and asks
	 * for a save afterwards. The result arrives as PLAYLIST_EXPANDED, and the refresh spinner runs
	 * until then.
	 */
	private void expandPlaylist() {
		Intent expandIntent = new Intent("net.mivorio.dev528355.app520497.Audio604215.PlaylistManager.action.EXPAND", null, 
				getApplicationContext(), Audio604215_PlaylistManager.class);
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.id = "Audio604215/playlist_122";
		builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.name = getClass().getName();
		Audio604215_PlaylistManager.setPlaylist(builder.build());
		expandIntent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.FILES_RES_ID", 
				R.array.Audio604215_track_files);
		expandIntent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.TITLES_RES_ID", 
				R.array.Audio604215_track_titles);
		expandIntent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 
				R.array.Audio604215_track_descriptions);
		expandIntent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.TRACK_TYPES_RES_ID", 
				R.array.Audio604215_track_types);
		expandIntent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.FILENAME", 
				"Audio604215_playlist.json");
		expandIntent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);
		startProgress();
	}

	@Override
	protected final boolean shouldShowAds() {
		return adPolicy.isAllowed(this, "none");
	}

	@Override
	public final void refreshAds() {
		super.refreshAds();
		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}
	
	/**
	 * Sets a sound after making sure storage can be written. The request code (1 ringtone, 2
	 * notification, 3 alarm) and row are kept in the pending fields, because the grant arrives
	 * later in onRequestPermissionsResult. If a rationale is due, a confirm dialog is shown first;
	 * a refusal or cancel clears the pending fields.
	 */
	private void requestStoragePermissionForSound(int requestCode, int position) {
		pendingRequestCode = requestCode;
		pendingPosition = position;
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request), 
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Audio604215.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingRequestCode);
								// Returning keeps the pending fields filled so the permission
								// result can finish the job.
								return;
							case DialogInterface.BUTTON_NEGATIVE:
							default: 
								pendingRequestCode = -1;
								pendingPosition = -1;
								break;
							}
						}
					}, 
					new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							pendingRequestCode = -1;
							pendingPosition = -1;
						}
				});
			} else {
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode);
			}
		} else {
			// The permission is already held, so the sound is set at once and the pending state is
			// cleared.
			switch (requestCode) {
				case 1: setAsSound(position, RingtoneManager.TYPE_RINGTONE); break;
				case 2: setAsSound(position, RingtoneManager.TYPE_NOTIFICATION); break;
				case 3: setAsSound(position, RingtoneManager.TYPE_ALARM); break;
				default: break;
			}
			pendingRequestCode = -1;
			pendingPosition = -1;
		} 	
	}
	
	/**
	 * One toast is reused, so a quick second mode change replaces the earlier text instead of
	 * queuing behind it.
	 */
	private Toast statusToast = null;
	
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (statusToast == null) {
				statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);		
			}
			if (statusToast != null) {
				statusToast.setText(message);
				statusToast.show();
			}
		}
	}
	
	/**
	 * The mode is stored by enum name, with SEQUENTIAL as the default. valueOf throws if the
	 * stored text is not a mode name. The result is null only when no preferences object is
	 * returned.
	 */
	private Playlist.ShuffleMode readShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences prefs = getAppPreferences();
		if (prefs != null) {
			shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString(
					"PLAYLIST_MODE",
					Playlist.ShuffleMode.SEQUENTIAL.name())); 						
		}
		return shuffleMode;
	}

	private Playlist.RepeatMode readRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences prefs = getAppPreferences();
		if (prefs != null) {
			repeatMode = Playlist.RepeatMode.valueOf(prefs.getString(
					"REPEAT_MODE",
					Playlist.RepeatMode.OFF.name())); 
		}
		return repeatMode;
	}
	
	/**
	 * SHUFFLE is tinted with the main color; SEQUENTIAL and any other mode get the secondary
	 * shade. Only SEQUENTIAL and the default case set the shuffle drawable.
	 */
	private void updateShuffleIndicator(final Playlist.ShuffleMode mode) {
		ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			int shuffleColor;
			switch (mode) {
				case SEQUENTIAL: 
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleColor = this.repeatColor;
					break;
				case SHUFFLE: 
					shuffleColor = this.shuffleColor;
					break;
				default: 
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(this.repeatColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			shuffleIndicator.setColorFilter(shuffleColor, PorterDuff.Mode.SRC_IN);
		}
	}
	
	/**
	 * ONE_TRACK swaps to the repeat-one icon, and ONE_TRACK and ALL_TRACKS are tinted with the
	 * main color, OFF with the secondary shade. In the ALL_TRACKS case the primary-color filter
	 * set here is replaced by the SRC_IN filter applied after the switch.
	 */
	private void updateRepeatIndicator(final Playlist.RepeatMode mode) {
		ImageView repeatImage = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatImage != null) {
			int repeatColor;
			switch (mode) {
				case OFF:
					repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatColor = this.repeatColor;
					break;
				case ONE_TRACK:
					repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));		
					repeatColor = this.shuffleColor;
					break;
				case ALL_TRACKS:
					repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatImage.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					repeatColor = this.shuffleColor;
					break;
				default:
					repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatImage.setColorFilter(this.repeatColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			repeatImage.setColorFilter(repeatColor, PorterDuff.Mode.SRC_IN);
		}
	}
	
	/**
	 * Sets the shuffle mode on this list and on the service's list, reshuffling when turning
	 * shuffle on, then updates the indicator, stores the mode and shows the toast. The service
	 * list is reshuffled only if its order differs from the freshly shuffled local list, so a list
	 * shared by both is shuffled only once.
	 */
	private void setShuffleMode(final Playlist.ShuffleMode mode, final String message) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist serviceList = null;
		if (audioService != null) {
			serviceList = audioService.getPlaylist();
		}
		if (serviceList != null) {
			serviceList.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				if (playlist != null) {
					if (!serviceList.hasSameOrder(playlist)) {
						serviceList.shuffle();					
					}
				} else {
					serviceList.shuffle();					
				}
			}
		}
		updateShuffleIndicator(mode);
		SharedPreferences prefs = getAppPreferences();
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				// commit writes synchronously, so a getShuffleMode call right after sees the new
				// value.
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}
	
	/**
	 * The service gets the new mode through its own setter rather than through its list, so the
	 * player applies it immediately.
	 */
	private void setRepeatMode(final Playlist.RepeatMode mode, final String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIndicator(mode);
		SharedPreferences prefs = getAppPreferences();
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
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
	 * Shuffle and repeat modes live in this named file; the list position uses the activity's own
	 * preferences in saveListPosition.
	 */
	private SharedPreferences getAppPreferences() {
		return getSharedPreferences("net.mivorio.dev528355.app520497.AudioActivity", Context.MODE_PRIVATE);
	}
	
    /**
     * Stores the first fully visible row, 0 when none is fully visible, together with the list's
     * player state and current track.
     */
    private void saveListPosition() {  
    	if (this.layoutManager != null) {	
    		int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
    		if (listIndex == -1) {
    			listIndex = 0;
    		}
    		final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
    		if (prefs != null) {
    			final SharedPreferences.Editor editor = prefs.edit();
    			if (editor != null) {
    				editor.putInt("listIndex", listIndex);
    				if (playlist != null) {
    					editor.putString("playerState", 
        						playlist.playerState.name());
    					editor.putInt("currentTrack", playlist.getCurrentIndex());    					
    				}
    				editor.commit();
    			}
    		}
    	}
	}

    /**
     * Scrolls back to the stored row; refreshList calls it each time the adapter gets a list.
     */
    private void restoreListPosition() {
		final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
        	int listIndex = prefs.getInt("listIndex", 0);
        	if (layoutManager != null) {
        		layoutManager.scrollToPosition(listIndex);
        	}
		}
	}
    
	/**
	 * autoPlayTrack comes from the launching intent's AutoPlayTrack extra, with -1 meaning none.
	 * It is used once by refreshList or the service connection and then reset to -1.
	 */
	private int lastRotation = -1;
	private int autoPlayTrack = -1;
	
    /**
     * Shows share as an action with its icon when enabled and keeps refresh only for expandable
     * playlists. A spinner requested before the menu existed starts here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (showShareMenuItem) {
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
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				startProgress();
			}	
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
    	return super.createOptionsMenu(inflater, menu);
    }        

	/**
	 * The same listener serves both buttons; it tells them apart by the which value.
	 */
	private void showConfirmDialog(final String message, 
			DialogInterface.OnClickListener buttonListener,
			DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, buttonListener)
			.setNegativeButton(android.R.string.cancel, buttonListener)
			.setOnCancelListener(cancelListener)
			.create()
			.show();
	}
	
	/**
	 * Before Android 6.0 apps needed no runtime grant to write system settings, so the check
	 * passes there.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) { 
			return Settings.System.canWrite(this);
		} else {
			return true;
		}
	}
	
	/**
	 * -1 means no sound request is pending. The values outlive the permission dialog and the
	 * system settings screen so the request can resume afterwards.
	 */
	private int pendingRequestCode = -1;
	private int pendingPosition = -1;

	/**
	 * Asks the user to allow writing system settings. OK opens the system screen for this package
	 * with request code 50, and onActivityResult then continues with the storage step; any other
	 * choice or a cancel drops the pending request.
	 */
	private void requestWriteSettingsPermission(int requestCode, int position) {
		pendingRequestCode = requestCode;
		pendingPosition = position;
		showConfirmDialog(getString(R.string.write_settings_permission_request), 
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// Prompt the user to change this setting or cancel
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:net.mivorio.dev528355.app520497"));
								startActivityForResult(intent, 50);
								return;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRequestCode = -1;
								pendingPosition = -1;
								break;
						}
					}
				}, 
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingPosition = -1;
					}
				});
		
	}

	/** Forgets the running track info lookup and the item it was for. */
	void resetTrackInfo() {
		trackInfoTask = null;
		pendingTrackItem = null;
	}

	/** Drops a built info dialog, so that showDialog(2) builds it with the new fields. */
	void discardTrackInfoDialog() {
		// The info dialog is rebuilt on its next show, so a stale view is not reused.
		removeDialog(2);
	}

	/** A new info dialog opens scrolled to the top. */
	void prepareTrackInfoDialog() {
		trackInfoScrollY = 0;
	}

	/**
	 * Called when a live stream lookup finishes, possibly off the main thread, so the dialog work
	 * is posted through the handler. It closes the progress dialog, fills the info fields from the
	 * result and opens the info dialog.
	 */
	void showTrackInfo(final AudioItem item, final LoadResult result) {
		trackInfoTask = null;
		pendingTrackItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				
				@Override
				public void run() {
					removeDialog(3);
					String statusHtml = "";
					String titleHtml = "";
					// A null or empty result shows only the item's title. Otherwise the stream's
					// song title is added after two line separators, and the status text lists
					// online state, listener counts and bitrate, one per line.
					if (result != null && result != LoadResult.empty()) {
						String lineFeed = System.getProperty("line.separator");
						if (result.getSongTitle().length() > 0) {
							titleHtml = item.title + lineFeed + lineFeed + result.getSongTitle();
						} else {
							titleHtml = item.title;
						}
						boolean online = result.online != 0;
						statusHtml = getString(online ? 
								R.string.metadata_status_online : 
								R.string.metadata_status_offline) + lineFeed;
						statusHtml += getString(R.string.metadata_current_listeners, 
								result.currentListeners, result.uniqueListeners) + lineFeed;
						statusHtml += getString(R.string.metadata_peak_listeners, 
								result.peakListeners) + lineFeed;
						statusHtml += getString(R.string.metadata_max_listeners, 
								result.maxListeners) + lineFeed;
						statusHtml += getString(R.string.metadata_bitrate, 
								result.bitrate);
					} else {
						titleHtml = item.title;
					}
					trackInfoTitle = titleHtml;
					trackInfoShoutcast = statusHtml;
					// Streams carry no artist, album or year here, so those sections are emptied
					// and hidden by onPrepareDialog.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					// showDialog builds the dialog on first use and calls onPrepareDialog every
					// time, which copies these fields into the views.
					showDialog(2);
					isNewBadHtml(item.uri);
				}
			});
		}	
	}
	
	/**
	 * True for a non-null URI that differs from lastBadHtml; a null URI gives false.
	 */
	private boolean isNewBadHtml(String item) {
		return item != null && !item.equals(lastBadHtml);
	}

	/**
	 * A path counts only if the cache service is connected, the path is non-empty and the file the
	 * service maps it to exists.
	 */
	private boolean cachedFileExists(String path) {
		return cacheService != null && path != null && path.length() > 0
				&& new File(cacheService.getFilePath(path)).exists();
	}

	/**
	 * Dialog 2 is the track info view, and dialog 3 is an indeterminate progress dialog shown
	 * while a lookup runs. Cancelling dialog 3 cancels the running task and forgets the pending
	 * item.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch(id) {
		case 2:
		    LayoutInflater inflater = LayoutInflater.from(this);
		    // Inflated without a parent because AlertDialog attaches it; the field keeps it for
		    // onPrepareDialog.
		    trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
		    dialog = new AlertDialog.Builder(this)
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
					public void onCancel(DialogInterface dlog) {
						showingTrackInfo = false;
					}
			})
			.create();
			break;
		case 3:			
			String message = getString(R.string.getting_track_info);
			ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(message);
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dlog) {
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						pendingTrackItem = null;
						removeDialog(3);
					}
				}
			});
			dialog = progressDialog;
			break;
		default: 
			dialog = super.onCreateDialog(id);
			break;		
		}
		return dialog;
	}
   
    /**
     * Dialog 2 is refilled from the trackInfo fields on each show. Preparing dialog 3 starts the
     * lookup, so each showDialog(3) starts a task for pendingTrackItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
    	super.onPrepareDialog(id, dialog);
    	switch (id) {
	      case 2: {
	    	  // Nothing is filled unless the info is meant to be showing, which keeps an old
	    	  // dialog shown after recreation from reading blank fields.
	    	  if (showingTrackInfo && trackInfoView != null) {
		    	  TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
		    	  if (titleText != null) {
		    		  titleText.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : 
		      	  		getString(R.string.track_has_no_title));
		      	  }
		    	  // Each optional section hides its heading, divider and text together when its
		    	  // value is empty, so the dialog shows no empty headings.
		    	  final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
		    	  final View artistLine = trackInfoView.findViewById(R.id.artist_line);
		    	  final TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
		    	  if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
		    		  if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
		    		  if (artistLine != null) artistLine.setVisibility(View.VISIBLE);	    			  
		    		  if (artistText != null) {
	    				  artistText.setText(trackInfoArtist);
			    		  artistText.setVisibility(View.VISIBLE);
		    		  }
		    	  } else {
		    		  if (artistHeading != null) artistHeading.setVisibility(View.GONE);
		    		  if (artistLine != null) artistLine.setVisibility(View.GONE);
		    		  if (artistText != null) artistText.setVisibility(View.GONE);
		    	  }
		    	  final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
		    	  final View albumLine = trackInfoView.findViewById(R.id.album_line);
		    	  final TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
		    	  if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
		    		  if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
		    		  if (albumLine != null) albumLine.setVisibility(View.VISIBLE);	    			  
		    		  if (albumText != null) {
	    				  albumText.setText(trackInfoAlbum);
	    				  albumText.setVisibility(View.VISIBLE);
		    		  }
		    	  } else {
		    		  if (albumHeading != null) albumHeading.setVisibility(View.GONE);
		    		  if (albumLine != null) albumLine.setVisibility(View.GONE);
		    		  if (albumText != null) albumText.setVisibility(View.GONE);
		    	  }  
		    	  final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
		    	  final View yearLine = trackInfoView.findViewById(R.id.year_line);
		    	  final TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
		    	  if (trackInfoYear != null && trackInfoYear.length() > 0) {
		    		  if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
		    		  if (yearLine != null) yearLine.setVisibility(View.VISIBLE);	    			  
		    		  if (yearText != null) {
	    				  yearText.setText(trackInfoYear);
	    				  yearText.setVisibility(View.VISIBLE);
		    		  }
		    	  } else {
		    		  if (yearHeading != null) yearHeading.setVisibility(View.GONE);
		    		  if (yearLine != null) yearLine.setVisibility(View.GONE);
		    		  if (yearText != null) yearText.setVisibility(View.GONE);
		    	  }
		    	  final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
		    	  final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
		    	  final TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
		    	  if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
		    		  if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
		    		  if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);	    			  
		    		  if (shoutcastText != null) {
	    				  shoutcastText.setText(trackInfoShoutcast);
	    				  shoutcastText.setVisibility(View.VISIBLE);
		    		  }
		    	  } else {
		    		  if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
		    		  if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
		    		  if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
		    	  }
		    	  final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
		    	  final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
		    	  final TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
		    	  if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
		    		  if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
		    		  if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);	    			  
		    		  if (descriptionText != null) {
	    				  descriptionText.setText(trackInfoDescription);
	    				  descriptionText.setVisibility(View.VISIBLE);
	    				  final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
	    				  if (scrollView != null) {
	    					  // Posted so the scroll happens after the text has been laid out;
	    					  // scrolling earlier would be clamped against a view with no height
	    					  // yet.
	    					  scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
	    					  });					
	    				  }
		    		  }
		    	  } else {
		    		  if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
		    		  if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
		    		  if (descriptionText != null) descriptionText.setVisibility(View.GONE);
		    	  }
	    	  }
	    	  break;
	      }
	      case 3: {
	          if (pendingTrackItem != null) {
	        	  final AudioItem item = pendingTrackItem;
	        	  // A live stream is queried only when its URI is not lastBadHtml; otherwise the
	        	  // info dialog opens at once with just the title.
	        	  if (item.type.isLiveStream()) {
		              if (isNewBadHtml(item.uri)) {
		                  pendingTrackItem = item;
		                  StreamInfoTask streamTask = new StreamInfoTask(new Audio604215_TrackInfoResultListener(this, item));
		            	  trackInfoTask = streamTask;
		            	  streamTask.execute(new String[]{item.uri});
		              } else {
		            	  showTrackInfo(item, LoadResult.empty());
		              }
	        	  } else {
		        	  pendingTrackItem = item;
		        	  final TrackInfoListener infoListener = new Audio604215_TrackInfoLoadedListener(this, item);
		              // Bundled tracks are read from assets under the playlist folder when one is
		              // set. Example: folder "music" and uri "a.mp3" open "music/a.mp3".
		              if (item.isAsset()) {
		            	  AssetInfoTask assetTask = new AssetInfoTask(infoListener);
		            	  trackInfoTask = assetTask;	
		            	  try {
		            		  String path = item.uri;
		            		  final String folder = playlist != null ? playlist.folder : null;
		            		  if (folder != null && !"".equals(folder)) {
		            			  path = folder + "/" + path;
		            		  }
		            		  AssetFileDescriptor afd = getAssets().openFd(path);
		                      assetTask.execute(new AssetFileDescriptor[]{afd});		            			  
		            	  } catch (IOException e) {
		            		  e.printStackTrace();
		            		  trackInfoTask = null;
		            		  pendingTrackItem = null;
		        			  if (handler != null) {
		        				  handler.post(new Runnable() {
									@Override
									public void run() {
										// Dismiss the progress dialog
										removeDialog(3);
									}
		        				  });
		        			  }
		            	  } 
		              } else {
		            	  // Tracks that are neither streams nor assets are fetched from their URI.
		            	  RemoteInfoTask remoteTask = new RemoteInfoTask(infoListener);
		            	  trackInfoTask = remoteTask;
		            	  remoteTask.execute(new String[]{item.uri});
		              }
	        	  }
	          } else {
				  // Dismiss the progress dialog
				  if (handler != null) {
					  // Without a pending item there is nothing to look up, so the progress dialog
					  // is dismissed right after it appears.
					  handler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(3);
						}
					  });
				  }
	          }
	    	  break;
	      }
	      default: {
	    	  break;
	      }
    	}
	}

	/**
	 * Handles the options menu. The shuffle items leave handled false, so super also sees them.
	 * The three repeat items share one block: each case sets the mode only if none is set yet and
	 * falls through, so the mode of the item tapped reaches setRepeatMode. Repeat changes apply
	 * only when a playlist exists.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Playlist.RepeatMode newRepeatMode = null;
		boolean handled = false;
		switch (item.getItemId()) {
			// This item always answers with the no_current_track toast.
			case R.id.goto_current_track: {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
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
				newRepeatMode = Playlist.RepeatMode.OFF;
			}
			case R.id.repeat_mode_single: {
				if (newRepeatMode == null) { 
					newRepeatMode = Playlist.RepeatMode.ONE_TRACK;
				}
			}
			case R.id.repeat_mode_all: {
				if (newRepeatMode == null) {
					newRepeatMode = Playlist.RepeatMode.ALL_TRACKS;
				}
				if (newRepeatMode != null && playlist != null) {
					setRepeatMode(newRepeatMode, null);
					handled = true;
				}
				break;
			}
			case R.id.stop: {
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null,
							this, audioService.getClass());
					startService(stopIntent);
				}
				handled = true;
				break;
			}
			// Share text comes from the service while a track is prepared, followed by the item's
			// URL if it has one. Otherwise it comes from this list's current item. Only if both
			// give nothing is a track label used.
			case R.id.share: {
				String nowPlaying = "";
				if (audioService != null && audioService.isPrepared()) {
					String trackName = audioService.getNowPlayingText();
					if (trackName != null && trackName.length() > 0) {
						if (!trackName.equals(getString(R.string.no_track))) {
							nowPlaying = getString(R.string.listening_to, trackName);
						}
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.hasUrl()) {
						if (nowPlaying.length() > 0) {
							nowPlaying += " ";
						}
						nowPlaying += currentItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					AudioItem currentItem = playlist.getCurrentItem();
					nowPlaying = buildNowPlayingText(currentItem);
				}
				if (nowPlaying.length() == 0) {
					final String trackLabel = TrackLabels.getLabel(this, trackIndex);
					nowPlaying = getString(R.string.listening_to, trackLabel); 
				}
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
				startActivity(shareIntent);
				handled = true;
				break;
			}
			// The scroll position is saved before expansion replaces the list, so refreshList can
			// restore it afterwards.
			case R.id.refresh: {
				saveListPosition();
				expandPlaylist();
		    	getEventName();
				getString(R.string.Audio604215_activity_title);
	            Analytics.logEvent("Audio", "Refresh", "Audio604215");
				handled = true;
				break;
			}
			default:
				break;
		}
		// Items not handled here go to the base class.
		return handled ? handled : super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
        // Check the submenu items that match the current modes
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        // The submenu items are checked from the stored modes, not from the playlist.
        if (shuffleMenuItem != null) {
        	SubMenu shuffleSubmenu = shuffleMenuItem.getSubMenu();
        	if (shuffleSubmenu != null) {
        		int titleId = (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? 
        				R.id.shuffle_mode_off : R.id.shuffle_mode_on);
        		MenuItem shuffleSubmenuItem = shuffleSubmenu.findItem(titleId);
        		if (shuffleSubmenuItem != null) {
        			shuffleSubmenuItem.setChecked(true);
        		}
        	}
        }
        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
        	SubMenu repeatSubmenu = repeatMenuItem.getSubMenu();
        	if (repeatSubmenu != null) {
        		int titleId = R.id.repeat_mode_off;
        		Playlist.RepeatMode repeatMode = getRepeatMode();
        		switch (repeatMode) {
        			case ALL_TRACKS:
        				titleId = R.id.repeat_mode_all;
						break;
        			case ONE_TRACK:
        				titleId = R.id.repeat_mode_single;
						break;
        			case OFF:
        			default:
						break;
        		}
        		MenuItem repeatSubmenuItem = repeatSubmenu.findItem(titleId);
        		if (repeatSubmenuItem != null) {
        			repeatSubmenuItem.setChecked(true);
        		}
        	}
        }
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * The stored preference wins. The playlist, the service and OFF are fallbacks used only when
	 * no preferences object is returned.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = readRepeatMode();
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
	 * Same order as getRepeatMode: preference first, then playlist, service, and SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = readShuffleMode();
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

	@Override
	public void onPause() {
		super.onPause();
		// Saved on every pause so a later refreshList scrolls back to where the user was.
		saveListPosition();
		configurationRetained = false;
	}

    /**
     * The view is looked up on first use because it comes from the inflated control stub.
     */
    private void setCurrentTimeText(String timeText) {
    	if (currentTimeView == null) {
    		currentTimeView = (TextView) findViewById(R.id.time_current);
    	}
		if (currentTimeView != null) {
			currentTimeView.setText(timeText);
		}
    }

    private void setTotalTimeText(String timeText) {
    	if (totalTimeView == null) {
    		totalTimeView = (TextView) findViewById(R.id.time_total);
    	}
		if (totalTimeView != null) {
			totalTimeView.setText(timeText);
		}
    }

    /**
     * statusText is recorded before the view is touched, so it is kept and saved even when the
     * view cannot be found.
     */
    private void setTrackTitle(String trackTitle) {
    	statusText = trackTitle;
    	if (trackTitleView == null) {
    		trackTitleView = (TextView) findViewById(R.id.track_title);
    	}
    	if (trackTitleView != null) {
    		trackTitleView.setText(trackTitle);
    	}
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only while playing and while the
     * service holds this list, so a track from another list never shows a pause button here.
     */
    private void updatePlayPauseButtons(boolean playing) {
    	final boolean showPause = playing && isCurrentPlaylistPlaying();
    	if (playButton == null) {
    		playButton = (ImageButton) findViewById(R.id.play);
    	}
    	if (playButton != null) {
    		playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
    	}
    	if (pauseButton == null) {
    		pauseButton = (ImageButton) findViewById(R.id.pause);
    	}
    	if (pauseButton != null) {
    		pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
    	}
    }

    private void resetProgress() {
    	if (seekBar == null) {
    		seekBar = (SeekBar) findViewById(R.id.seekbar);
    	}
    	if (seekBar != null) {
    		seekBar.setProgress(0);
    	}
    	setCurrentTimeText("0:00");
    }

    private void startBlinking() {
    	if (blinkingTask != null) {
    		blinkingTask.start();
    	}
    }
    
    /**
     * Stops only once the time view exists and leaves it visible, so a stop that falls in the
     * hidden half of a blink does not leave the time invisible.
     */
    private void stopBlinking() {
    	if (blinkingTask != null && currentTimeView != null) {
    		blinkingTask.stop();
            // Leave the current time visible
    		currentTimeView.setVisibility(View.VISIBLE);
    	}
    }
    
	/**
	 * Sets up the controls and list first, then restores saved dialog and status state, then picks
	 * the playlist source. Binding and receiver registration wait for onStart.
	 */
	@Override
	public void onCreate(final Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);  
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		
		setActivityTitle(R.string.Audio604215_activity_title);

		// The controls come from a ViewStub. With NO_ID the inflated root keeps its own id from
		// music_controls, which later findViewById calls rely on.
		ViewStub controlPanelStub = (ViewStub) findViewById(R.id.music_controls);
		if (controlPanelStub != null) {
			controlPanelStub.setLayoutResource(R.layout.music_controls);
		    controlPanelStub.setInflatedId(ViewStub.NO_ID);
		    View inflated = controlPanelStub.inflate();
		    if (inflated == null) {
		    	controlPanelStub.setVisibility(View.GONE);
		    }
		}
		
		boolean trackInfoPendingRestore = false;
		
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
		// These keys must match the ones written in onSaveInstanceState.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			// A saved pending item means a lookup was running, which forces an immediate playlist
			// load below.
			trackInfoPendingRestore = (pendingTrackItem != null);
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
		} else {
			trackInfoPendingRestore = false;
		}
        final Intent intent = getIntent();
		// Autoplay is read only on a fresh launch, so recreating the screen does not restart the
		// track.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);			
		}		
		autoPlayPending = false;
		// When the manager holds no list, an expandable playlist is loaded from the saved file,
		// and a fixed one is built directly from the resource arrays. When the manager already
		// holds a list, it is reused and a running expansion shows the spinner.
		if (!Audio604215_PlaylistManager.hasPlaylist(this)) {
			playlistExpandable = Playlist.isExpandable(this,	R.array.Audio604215_track_types, R.array.Audio604215_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// The max age is 0 while an info lookup or dialog must be restored, which forces a
				// fresh expansion; otherwise the saved file may be up to 86400000 ms, one day,
				// old.
				loadPlaylist(trackInfoPendingRestore || showingTrackInfo ? 0L : 86400000L);
			}
			else {
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.id = "Audio604215/playlist_122";
				Playlist.PlaylistExpander resourceBuilder = builder.fromResources(this, 
						R.array.Audio604215_track_files, R.array.Audio604215_track_titles,
						R.array.Audio604215_track_descriptions, R.array.Audio604215_track_types);
				resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
				resourceBuilder.shuffleMode = getShuffleMode();
				resourceBuilder.repeatMode = getRepeatMode();
				resourceBuilder.name = getClass().getName();
				playlist = resourceBuilder.build();
				refreshList();
			}
		} else {
			if (savedInstanceState == null) {
				// Only a fresh start recomputes these flags; on recreation the saved values are
				// kept.
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio604215_track_types, R.array.Audio604215_track_files);	
				needRefreshAction = playlistExpandable;
			}
			playlist = Audio604215_PlaylistManager.getPlaylist();
			if (playlist != null) {
				refreshList();
			}
			if (Audio604215_PlaylistManager.isExpanding(this)) {
				startProgress();
			}
		}
		// Volume keys control music volume while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		
        final Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
        	lastRotation = display.getRotation();
        }		
		applyThemeColors(-1);
	}
	
	/**
	 * Creates the adapter on first use and otherwise gives it the current list, then scrolls back.
	 * If the service is bound, a pending autoplay starts here: only when the service is stopped,
	 * or paused on another list, so a paused track of this list is not replaced.
	 */
	private void refreshList() {
		if (recyclerView != null) {
			if (recyclerView.getAdapter() == null) {
				PlaylistAdapter playlistAdapter = new PlaylistAdapter(this, this, this, playlist,
						R.layout.audio_list_row_audio604215);
				recyclerView.setAdapter(playlistAdapter);
			} else {
				PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
				if (playlistAdapter != null) {
					playlistAdapter.setPlaylist(playlist);
				}
			}
			restoreListPosition();
			if (playlist != null && audioService != null) {
				if (autoPlayTrack >= 0) {
					final boolean differentPlaylist = 
							!playlist.matches(audioService.getPlaylist());
					if (audioService.isStopped() || 
							(audioService.isPaused() && differentPlaylist)) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					final boolean differentPlaylist = 
							!playlist.matches(audioService.getPlaylist());
					if (audioService.isStopped() || 
							(audioService.isPaused() && differentPlaylist)) {
						playTrack(0);
					}
					autoPlayPending = false;
				}
			}
		}
	}
	
	/**
	 * Starts a row on the service. The row's item is taken from the adapter, and nothing happens
	 * for an index with no item. The list is pushed with service autoplay off, and the play intent
	 * goes out before binding.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = playlistAdapter != null ? playlistAdapter.getItem(index) : null;
		if (item != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.retryCount = 0;
				audioService.setAutoPlay(false);
				
	    		Intent playIntent = new Intent(audioService.getPlayAction(), null, 
	    				this, audioService.getClass());
	    		playIntent.putExtra("net.mivorio.dev528355.app520497.extra.TRACK_INDEX", index);
	    		startService(playIntent);
			    // Forgets the title view so the next title update looks it up again.
			    trackTitleView = null;

				// If the service is not bound yet, the bind delivers the controls update through
				// playlistServiceConnection; otherwise the controls are refreshed at once.
				if(!serviceBound) {
					bindRequested = true;
					bindService(playIntent, playlistServiceConnection, Context.BIND_AUTO_CREATE);
				} else {
					this.updatePlaybackControls();
				}
			}
		}	
	}
	
	/**
	 * On connect, the cache service is pointed at the shared cache file, this screen's old cache
	 * file is merged into it, and the sync task starts.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {	 
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			cacheService = (AudioCacheService) binder.serviceReference.get();
			cacheBound = true;
			cacheService.setCurrentFile("audio_cache.dat");
			cacheService.mergeAndDelete("Audio604215_cache.dat");
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = Audio604215.this;
			cacheSyncTask.execute();
		}
		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			cacheService = null;
		}
	};

	/**
	 * On connect, the controls are refreshed and the activity and service agree on one list. A
	 * matching service list replaces ours, so both share one object; an empty service list gets
	 * ours. A pending autoplay then starts.
	 */
	private ServiceConnection playlistServiceConnection = new ServiceConnection() {
	 
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService) binder.serviceReference.get(); 
	        serviceBound = true;
	        updatePlaybackControls();
			if (audioService != null && isCurrentPlaylistPlaying()) {
				if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				    startBlinking();
				}
			}
			if (playlist != null && audioService != null) {
				final Playlist serviceList = audioService.getPlaylist();
				if (serviceList != null && serviceList.size() != 0) {
					if (playlist.matches(serviceList)) {
						// From here on, index and shuffle changes on this list are seen by the
						// service.
						playlist = serviceList;				
						audioService.retryCount = 0;
						audioService.setAutoPlay(false);
						PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (playlistAdapter != null) {
							playlistAdapter.setPlaylist(serviceList);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.retryCount = 0;
					audioService.setAutoPlay(false);
				}
				if (autoPlayTrack >= 0) {
					final boolean differentPlaylist = !playlist.matches(audioService.getPlaylist());
					if (audioService.isStopped() ||
							(audioService.isPaused() && differentPlaylist)) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}
	        updateShuffleIndicator(getShuffleMode());
	        updateRepeatIndicator(getRepeatMode());
		}
	 
		@Override
		public void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};
	
	/**
	 * bindRequested stops onStart and playTrack from binding twice while a connection is pending.
	 * onStop clears both flags when it unbinds.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;

	@Override
	public void onDestroy() {        
		// The lookup task is cancelled first so a result cannot open a dialog on a destroyed
		// activity.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackItem = null;
    	audioService = null;
		if (blinkingTask != null) {
			blinkingTask.stop();
		}
		super.onDestroy();
	}	
	
	/**
	 * When the screen comes back, an expanded but unsaved list is expanded again, and a saved list
	 * is reloaded with a one-day age limit.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
 		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus saveStatus = Audio604215_PlaylistManager.getStatus(this);
			if (saveStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (saveStatus == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}			
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onUserLeaveHint() {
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
		// Marks that the configuration change keeps this instance's data; onPause clears the mark.
		configurationRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
	}
   
	/**
	 * The info dialog's scroll offset is read from the live view, because the field only holds the
	 * value from the last restore.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		if (pendingTrackItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			final View scrollView = trackInfoView.findViewById(R.id.scrollview);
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


	/**
	 * Binds the playback and cache services and registers the three receivers, each once, then
	 * draws the controls from whatever state the service already has.
	 */
	@Override
	public void onStart() {
		super.onStart();
		this.playerType = PodcastPreferences.getPlayerType(this);
		if(!serviceBound && !bindRequested) {
			bindRequested = true;
			Intent playIntent = new Intent("net.mivorio.dev528355.app520497.audio.action.START", 
					null, this, AudioService.class);
			playIntent.putExtra("net.mivorio.dev528355.app520497.extra.PLAYER_TYPE", 0);
			bindService(playIntent, playlistServiceConnection, Context.BIND_AUTO_CREATE);
		}
		// The flag is set without waiting for the connection, so onStop unbinds even if the
		// connection has not arrived yet.
		if (!cacheBound) {
			bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
			cacheBound = true;
		}
		
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"net.mivorio.dev528355.app520497.broadcast.STATE_CHANGED");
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
		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"net.mivorio.dev528355.app520497.SetRingtoneService.RINGTONE_SET");
			filter.addAction("net.mivorio.dev528355.app520497.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"net.mivorio.dev528355.app520497.Audio604215.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("net.mivorio.dev528355.app520497.Audio604215.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("net.mivorio.dev528355.app520497.Audio604215.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("net.mivorio.dev528355.app520497.Audio604215.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("net.mivorio.dev528355.app520497.Audio604215.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}
		updatePlaybackControls();
	}
	
	@Override
	public void onStop() {
		super.onStop();
		
		// An expandable list that the manager has not saved yet is saved before the screen goes to
		// the background.
		if (playlistExpandable && !Audio604215_PlaylistManager.isSaved(this)) {
			savePlaylist();
		}
		
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		
		// Unbinding comes after the sync task is cancelled, because the task reads cacheService.
		if (cacheBound) {
			unbindService(cacheServiceConnection);
			cacheBound = false;
		}

		if(bindRequested || serviceBound) {
			unbindService(playlistServiceConnection);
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
		// The cached views are dropped so they are looked up again after onStart.
		trackTitleView = null;
		seekBar = null;
		
		stopProgress();
	}

	/**
	 * Always returns "audio_event".
	 */
	private static String getEventName() {	
		return "Audio".toLowerCase() + "_event";
	}

	@Override
	public final void onItemClick(int position) {
		if (position < 0) {
			return;
		} 
		playTrack(position);
    	getEventName();
		getString(R.string.Audio604215_activity_title);
		Analytics.logEvent("Audio", "Play", "Audio604215");
	}

	/**
	 * Builds a row's context menu. The group id names the action and the item id carries the row
	 * position, which onContextItemSelected reads back. Info (group 6) is added only for a real
	 * item, and ringtone (group 1) only on a device with a phone radio.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (playlist == null || !playlist.isValidIndex(position)) {
			return;
		}
		final AudioItem item = playlist.getItem(position);
		if (item != null) {
			menu.setHeaderTitle(item.title);
			menu.add(6, position, 0, R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		if (showRingtoneOption) {
			if (isPhone()) {
	        	menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
		}
		if (showNotificationOption) {
        	menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
		}
		if (showAlarmOption) {
        	menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
		}
		if (showShareContextItem) {
			menu.add(4, position, 0, R.string.audio_context_menu_share);
		}
	}
	
	/**
	 * Dispatches row actions by group id, with the row taken from the item id. Sound actions need
	 * write-settings permission first and then storage permission. Other groups share, look up
	 * info, cache, play, pause, stop, rewind or delete, and unknown groups go to the base class.
	 */
	@Override 
	public boolean onContextItemSelected(MenuItem item) {
		Intent shareIntent = null;
		int position = item.getItemId();
		if (position != -1) {
			switch (item.getGroupId()) {
			// Write-settings is needed first; when it is missing, the storage step runs after the
			// user returns from the system settings screen.
			case 1:  
				if (showRingtoneOption) {
					if (canWriteSettings()) {
						requestStoragePermissionForSound(1, position);
					} else {
						requestWriteSettingsPermission(1, position);						
					}
				}
				break;
			case 2: 
				if (showNotificationOption) {
					if (canWriteSettings()) {
						requestStoragePermissionForSound(2, position);
					} else {
						requestWriteSettingsPermission(2, position);						
					}
				}
	        	break;
			case 3: 
				if (showAlarmOption) {
					if (canWriteSettings()) {
						requestStoragePermissionForSound(3, position);
					} else {
						requestWriteSettingsPermission(3, position);						
					}
				}
	        	break;
			case 4: 
				if (showShareContextItem) {
					if (playlist != null) {
						AudioItem currentItem = playlist.getItem(position);
						if (currentItem != null) {
							String nowPlaying = buildNowPlayingText(currentItem);
							if (nowPlaying.length() == 0) {
								final String trackLabel = TrackLabels.getLabel(this, trackIndex);
								nowPlaying = getString(R.string.listening_to, trackLabel); 
							}
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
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
			// The progress dialog's prepare step starts the lookup for the chosen row.
			case 6: 
				if (playlist != null) {
					final AudioItem trackItem = playlist.getItem(position);
					if (trackItem != null) {
						pendingTrackItem = trackItem;
						showDialog(3);
					}
				}
				break;
			// Download-then-play: a play intent for this row carries the playlist id, manager
			// prefix, title and a pending intent to reload the saved list. The cache service fires
			// it after the download, directly or via a DOWNLOAD intent when unbound. Each
			// PendingIntent gets its own request code from RequestCodes.next, so they are not
			// merged with one another.
			case 11: 
				boolean downloadWillComplete = false;
				if (playlist != null) {
					AudioItem currentItem = playlist.getItem(position);
					if (currentItem != null && currentItem.isCacheable() && 
							!currentItem.type.isLiveStream()) {
						final int playRequestCode = RequestCodes.next();
						Intent playIntent = new Intent(
								"net.mivorio.dev528355.app520497.audio.action.PLAY", null, 
								this, AudioService.class);
						playIntent.putExtra("net.mivorio.dev528355.app520497.extra.TRACK_INDEX", 
								position);
						playIntent.putExtra("net.mivorio.dev528355.app520497.extra.PLAYER_TYPE", 
								0);
						if (playlist != null) {
							playIntent.putExtra("net.mivorio.dev528355.app520497.extra.PLAYLIST_ID", 
									playlist.id);
						}
						playIntent.putExtra("net.mivorio.dev528355.app520497.extra.PLAYLIST_MANAGER_PREFIX", 
								Audio604215_PlaylistManager.getPrefix());
						final String trackLabel = currentItem.title; 
						if (trackLabel != null && !trackLabel.isEmpty()) {
							playIntent.putExtra("net.mivorio.dev528355.app520497.extra.TITLE", trackLabel);
						}
						Intent loadIntent = Audio604215_PlaylistManager.createLoadIntent(this, 
								"Audio604215_playlist.json");
						playIntent.putExtra("net.mivorio.dev528355.app520497.extra.PLAYLIST_LOAD_INTENT", 
								PendingIntent.getService(
										this, RequestCodes.next(), 
										loadIntent, 0));
						PendingIntent autoPlayIntent = PendingIntent.getService(
								this, playRequestCode, 
								playIntent, 0);
						if (autoPlayIntent != null) {
							if (cacheService != null) {
								cacheService.download(currentItem.uri, false, true, autoPlayIntent);
							} else {
								Intent cacheAndPlayIntent = new Intent(
										"net.mivorio.dev528355.app520497.AudioCache.action.DOWNLOAD", null, 
										getApplicationContext(), AudioCacheService.class);
								cacheAndPlayIntent.putExtra(
										"net.mivorio.dev528355.app520497.extra.FROM_URI", currentItem.uri);
								cacheAndPlayIntent.putExtra(
										"net.mivorio.dev528355.app520497.extra.AUTOPLAY", true);
								cacheAndPlayIntent.putExtra(
										"net.mivorio.dev528355.app520497.extra.AUTOPLAY_INTENT", 
										autoPlayIntent);
								startService(cacheAndPlayIntent);
							}
							downloadWillComplete = true;
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, 
									Toast.LENGTH_LONG).show();											 
						}
					}
				}
				if (downloadWillComplete) {
					getEventName();
					getString(R.string.Audio604215_activity_title);
		            Analytics.logEvent("Audio", "Play", "Audio604215");
				}
			    break;  
			// Download only, with no autoplay. Live streams and items that cannot be cached are
			// skipped.
			case 12:  
				if (playlist != null) {
					AudioItem currentItem = playlist.getItem(position);
					if (currentItem != null && currentItem.isCacheable() && 
							!currentItem.type.isLiveStream()) {
						if (cacheService != null) {
							cacheService.downloadFile(currentItem.uri);
						} else {
							Intent cacheIntent = new Intent(
									"net.mivorio.dev528355.app520497.AudioCache.action.DOWNLOAD", null, 
									getApplicationContext(), AudioCacheService.class);
							cacheIntent.putExtra(
									"net.mivorio.dev528355.app520497.extra.FROM_URI", currentItem.uri);
							cacheIntent.putExtra(
									"net.mivorio.dev528355.app520497.extra.AUTOPLAY", false);
							startService(cacheIntent);
						}
					}
				}
			    break;  
			// Cancelling needs the bound cache service; without it nothing happens.
			case 13: 
				if (playlist != null && cacheService != null) {
					AudioItem currentItem = playlist.getItem(position);
					if (currentItem != null) {
						cacheService.cancelDownload(currentItem.uri);
					}
				}
			    break; 
			case 14:
			case 15:
				playTrack(position);
		    	getEventName();
				getString(R.string.Audio604215_activity_title);
	            Analytics.logEvent("Audio", "Play", "Audio604215");
			    break; 
			// Pause and stop act only when the row is the current track of the list the service
			// holds, so another list's track is never paused from here.
			case 16:
				boolean ready = false;
				if (audioService != null && 
					playlist != null &&
					playlist.matches(audioService.getPlaylist()) && 
					playlist.isCurrentIndex(position)) {						
					ready = true;
				}
				if (ready) {
					audioService.retryCount = 0;
					audioService.setAutoPlay(false);
		    		Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
		    				this, audioService.getClass());
		    		startService(pauseIntent);
				}
			    break;   
			case 17:
				ready = false;
				if (audioService != null && 
					playlist != null && 
					playlist.matches(audioService.getPlaylist()) && 
					playlist.isCurrentIndex(position)) {						
					ready = true;
				}
				if (ready) {
					audioService.retryCount = 0;
					audioService.setAutoPlay(false);
		    		Intent stopIntent = new Intent(audioService.getStopAction(), null,
		    				this, audioService.getClass());
		    		startService(stopIntent);
				}
			    break; 
			// Rewind to the start. The current track is also seeked to 0 on the player; any row
			// with a cache service has its stored progress reset to 0. Rows redraw only when
			// something changed.
			case 18:
				if (audioService != null && playlist != null) {
					boolean hasCurrentTrack = false;
					boolean progressChanged = false;
					if (playlist.matches(audioService.getPlaylist()) && 
						playlist.isCurrentIndex(position)) {						
						hasCurrentTrack = true;
					}
					if (hasCurrentTrack) {
						audioService.retryCount = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if (cacheService != null) {
							cacheService.setProgress2(playlist.getUri(position), 0);
						}
						progressChanged = true;
					} else if (cacheService != null) {
						cacheService.setProgress2(playlist.getUri(position), 0);
						progressChanged = true;
					}
					if (progressChanged) {
						RecyclerView.Adapter listAdapter = recyclerView.getAdapter();
						if (listAdapter != null) {
							listAdapter.notifyDataSetChanged();
						}
					}
				}
			    break;
			// Deletes the cached file, through the bound service or through a DELETE intent when
			// unbound.
			case 19:
				if (playlist != null) {
					AudioItem currentItem = playlist.getItem(position);
					if (currentItem != null) {
						if (cacheService != null) {
							cacheService.deleteFile(currentItem.uri);
						} else {
			    			Intent cacheIntent = new Intent(
			    					"net.mivorio.dev528355.app520497.AudioCache.action.DELETE", null, 
			    					getApplicationContext(), AudioCacheService.class);
			    			cacheIntent.putExtra(
			    					"net.mivorio.dev528355.app520497.extra.FROM_URI", currentItem.uri);
			    			startService(cacheIntent);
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
	
	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
	
	/**
	 * Checks, in order, mounted storage, a playlist, a valid row, that the item is not a live
	 * stream, and a phone radio for ringtones. Each failure shows its own toast. Otherwise
	 * SetRingtoneService receives the item, the playlist folder and the sound type.
	 */
	private void setAsSound(final int position, final int soundType) {
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, 
								getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
					} else if (!isPhone() && soundType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("net.mivorio.dev528355.app520497.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("net.mivorio.dev528355.app520497.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("net.mivorio.dev528355.app520497.SetRingtoneService.RINGTONE_TYPE", soundType);
						startService(intent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}	
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();			
		}
	}
	
	/**
	 * Maps RingtoneManager types to labels: 1 ringtone, 2 notification, 4 alarm. Any other value
	 * throws.
	 */
	private String getSoundTypeName(int soundType) {
		switch (soundType) {
			case 1: return getString(R.string.ringtone);
			case 2: return getString(R.string.notification_sound);
			case 4: return getString(R.string.alarm_sound);
			default: throw new IllegalArgumentException("Invalid type: " + String.valueOf(soundType));
		}
	}
		
	/**
	 * Only a device reporting PHONE_TYPE_NONE counts as non-phone; a missing TelephonyManager
	 * counts as a phone.
	 */
	private boolean isPhone() {
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
	    if (tm != null && tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
	        return false;
	    } else {
	        return true;
	    }
	}
	
	/**
	 * An empty result array means the request was cancelled, so nothing is set. The pending fields
	 * are cleared after every result, including codes passed to the base class.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
			int[] grantResults) {
		switch (requestCode) {
			case 1: {
			    // If request is cancelled, the result arrays are empty.
			    if (grantResults.length > 0 && 
			    	grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			    	setAsSound(pendingPosition, RingtoneManager.TYPE_RINGTONE);
			    }
			    break;
			}
			case 2: {
			    if (grantResults.length > 0 && 
			    	grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			    	setAsSound(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
			    }
			    break;
			}
			case 3: {
			    if (grantResults.length > 0 && 
			    	grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			    	setAsSound(pendingPosition, RingtoneManager.TYPE_ALARM);
			    }
			    break;
			}
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			}
		}
		pendingRequestCode = -1;
		pendingPosition = -1;
	}	
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Code 50 is the write-settings screen. If the grant now holds, the stored request
		// continues with the storage step; if not, it is dropped.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingPosition != -1) {
			    	requestStoragePermissionForSound(pendingRequestCode, pendingPosition);
				}
			} else {
				pendingRequestCode = -1;
				pendingPosition = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Brings cache records in line with reality on a background thread, reading the activity's
	 * fields directly. It returns whether any record changed, and onPostExecute then redraws the
	 * rows. When a player is bound, row states also follow the player.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio604215 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			Playlist currentPlaylist = activity.playlist;
			boolean changed = false;
			// Runs only with both a playlist and a connected cache service; otherwise the result
			// is false.
			if (currentPlaylist != null && activity.cacheService != null) {
				boolean cacheEnabled = CacheSettings.isEnabled();
				boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
				AudioService player = activity.audioService;
				if (player != null) {
					boolean playingThisList = currentPlaylist.matches(player.getPlaylist());
					// When another list is playing, an empty item stands in for the current one.
					AudioItem currentItem = playingThisList ? player.getCurrentItem() : AudioItem.empty();
					int count = currentPlaylist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = currentPlaylist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							boolean isCurrent = item.matches(currentItem);
							if (activity.cacheService.hasItem(uri)) {
								CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
								// A record marked downloaded is cleared when caching is off or its
								// file is gone. A record in DOWNLOADED state without the flag gets
								// the flag if the file exists, and is reset to NONE otherwise.
								if (cacheItem.downloaded) {
									if (!(cacheEnabled && activity.cachedFileExists(cacheItem.fileName))) {
										activity.cacheService.setCached(uri, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (cacheEnabled && activity.cachedFileExists(cacheItem.fileName)) {
										activity.cacheService.setCached(uri, true);
									} else {
										activity.cacheService.setState(uri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								CacheItem.CacheState state = cacheItem.state;
								// Queued items start downloading when auto-download is on. A row
								// still marked PLAYING or STREAMING that is no longer the current
								// track is set to STOPPED.
								if (autoDownload && state == CacheItem.CacheState.QUEUED) {
									if (item.isCacheable() && !item.type.isLiveStream()) {
										activity.cacheService.downloadFile(item.uri);
									}
								} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
										&& (!playingThisList || !isCurrent)) {
									activity.cacheService.setState(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// The current row takes STREAMING or PLAYING from the player, or
							// PAUSED. When the player is neither playing nor paused, the row keeps
							// its state.
							if (playingThisList && isCurrent) {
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
								activity.cacheService.setState(uri, newState);
								changed = true;
							}
						}
					}
				} else {
					// With no player bound only the downloaded flag is reconciled. Rows whose
					// records already agree with the disk are skipped and do not count as changes.
					int count = currentPlaylist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = currentPlaylist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							if (activity.cacheService.hasItem(uri)) {
								CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
								if (cacheItem.downloaded) {
									if (cacheEnabled && activity.cachedFileExists(cacheItem.fileName)) {
										continue;
									}
									activity.cacheService.setCached(uri, false);
								} else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (cacheEnabled && activity.cachedFileExists(cacheItem.fileName)) {
										activity.cacheService.setCached(uri, true);
									} else {
										activity.cacheService.setState(uri, CacheItem.CacheState.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService service = activity.cacheService;
			}
			return changed;
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean) result;
			// A cancelled task does not touch the list, since onStop may already have released the
			// screen.
			if (!isCancelled() && changed && activity.recyclerView != null) {
				RecyclerView.Adapter listAdapter = activity.recyclerView.getAdapter();
				if (listAdapter != null) {
					listAdapter.notifyDataSetChanged();
				}
			}
		}
	}
}
