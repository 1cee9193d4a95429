/*
 * Drives a music player screen: it shows a playlist in a RecyclerView, binds to AudioService for
 * playback and to AudioCacheService for downloads, and keeps its controls in step through local
 * broadcasts. The playlist is built directly from resource arrays, or, when the track resources
 * are expandable, comes from Audio602902_PlaylistManager. That manager is asked to load a saved
 * copy and, failing that, to expand the list; PlaylistManagerReceiver handles its broadcasts.
 * onStart binds both services and registers the receivers, and onStop undoes each step after
 * saving the list. The shared fields playlist and audioService meet in isPlayingPlaylist, so the
 * controls follow the service only while it plays this list. Tone actions pass through a chain of
 * settings and storage permission requests that carries its target in pendingRequestCode and
 * pendingTrackIndex.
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
import net.mivorio.dev528355.app520497.Playlist.RepeatMode;
import net.mivorio.dev528355.app520497.Playlist.ShuffleMode;

public class Audio602902 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {
	private static boolean firstRun = true;
	/**
	 * Shared by all instances; shouldShowAds asks it whether ads may show for this activity, using
	 * the policy key "none".
	 */
	private static MivorioActivity.AdPolicy licenseChecker = new MivorioActivity.AdPolicy();

	// Makes the current time blink while playback is paused
	private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			// Each tick applies blinkVisible and then flips it, so the view alternates between
			// shown and hidden; nothing happens until the time view has been looked up.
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
	 * Last text given to setTrackTitle. It is compared with the no_track string to decide whether
	 * a title may be replaced, and it is kept across recreation under "StatusText".
	 */
	private String statusText;
	private SeekBar seekBar;
	private TextView trackTitleView;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private AudioService audioService;
	private boolean serviceConnected = false;
	/**
	 * Passed to TrackLabels.getLabel when a share message would otherwise be empty.
	 */
	int currentIndex = -1;
	private Playlist playlist;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Background reconciliation of cache state, started when the cache service connects and
	 * cancelled in onStop.
	 */
	private CacheSyncTask cacheTask;
	/**
	 * Tone action waiting for a permission: 1 ringtone, 2 notification, 3 alarm, or -1 for none.
	 * pendingTrackIndex holds the playlist index it applies to, also -1 when nothing waits.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;
	private PlayerType playerType = PlayerType.STREAM;
	private AudioServiceReceiver audioReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private Toast toast = null;
	/**
	 * Tint for play, pause, prev, next, the title and the time views; applyThemeColors sets it
	 * before any of those views is tinted.
	 */
	private int accentColor = -536870913;
	/**
	 * Tint for the shuffle and repeat indicators when off, derived from accentColor by
	 * ThemeUtils.getInactiveColor when a toolbar theme resolves.
	 */
	private int secondaryColor = -536870913;
	private int controlsBackgroundColor;
	/**
	 * True from the moment bindService is called until onStop unbinds; together with
	 * serviceConnected it keeps onStart from binding twice.
	 */
	private boolean bindingService = false;
	/**
	 * Switches deciding which context menu entries are offered; each matching action in
	 * onContextItemSelected checks its switch again before running.
	 */
	private boolean showRingtoneOption = true;
	private boolean showNotificationOption = true;	
	private boolean showAlarmOption = true;
	private boolean showShareOption = true;
	private boolean showShareMenuItem = true;
	private boolean blinkVisible = false;
	
	/**
	 * Created with the activity, so posted work runs on the thread that built it; used to move
	 * dialog changes out of onPrepareDialog and info callbacks.
	 */
	private final Handler handler = new Handler();
	private LocalBroadcastManager broadcastManager;
	/**
	 * Set as soon as bindService is called in onStart, not only on connection, so onStop unbinds
	 * even before the connection arrives.
	 */
	private boolean cacheBound;
	private AudioCacheService cacheService;
	private PendingTask pendingRequest;
	private int initialRotation = -1;
	/**
	 * Scroll offset of the track info dialog, saved from the dialog's scroll view in
	 * onSaveInstanceState and applied after layout in onPrepareDialog.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	private View trackInfoView;
	/**
	 * Item whose info is being fetched while the progress dialog shows. It is kept across
	 * recreation, and its presence makes onCreate load the playlist with a maximum age of 0
	 * instead of a day.
	 */
	AudioItem pendingTrackInfoItem;
	TrackInfoTask trackInfoTask;
	/**
	 * True while the track info dialog is open; cleared by its OK button or by cancelling it.
	 */
	boolean showingTrackInfo;
	/**
	 * Url checked by hasNewTrack: a live stream whose url equals it gets an empty result instead
	 * of a new StreamInfoTask. Saved and restored with the instance state.
	 */
	volatile String lastTrackUrl;

	/**
	 * Lowercases "Audio" and appends a suffix, giving "audio_event".
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * True only when external storage reports MEDIA_MOUNTED; setAsRingtone refuses every tone type
	 * otherwise.
	 */
	private static boolean isStorageMounted() {
		String mounted = Environment.MEDIA_MOUNTED;
		String state = Environment.getExternalStorageState();
		return mounted.equals(state);
	}
	
	/**
	 * Refreshes the seek bar, times, title and buttons from the service. While this list plays and
	 * the service is prepared, the bar's maximum is the duration and its progress the position, so
	 * both share the units of getDuration and getPosition; a value of -1 shows as 0:00. While
	 * playing it starts the one-second progress loop. When the service is absent or plays another
	 * list, every control resets to the no-track state.
	 */
	private void updatePlayerUi() {
		// Looked up on each call because onStop drops the cached reference.
		seekBar = (SeekBar)findViewById(R.id.seekbar);

		if (seekBar != null) {
			if (audioService != null && isPlayingPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.isPrepared()) {
					seekBar.setMax(audioService.getDuration());
					// The service title is applied only when no title view is cached yet or no
					// title or the no-track text is shown, so a message set by a receiver stays in
					// place.
					if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int position = audioService.getPosition();				
					final String currentTime;
					if (position != -1) {
						seekBar.setProgress(position);
						currentTime = TimeFormatter.format(position);
					} else {
						seekBar.setProgress(0);
						currentTime = "0:00";
					}
					setCurrentTime(currentTime);					
					final String totalTime;
					int seconds = audioService.getDuration();
					if (seconds != -1) {
						totalTime = TimeFormatter.format(seconds);
					} else {
						totalTime = "0:00";
					}
					setTotalTime(totalTime);
					// Starts the one-second refresh loop; progressUpdater keeps reposting itself
					// while isPlaying stays true.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				} else {
					seekBar.setProgress(0);
				}				
				// A new listener replaces the old one on each call. Only user drags seek, and only
				// while this list is the one playing; the time label follows the thumb either way.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser && audioService != null) {
							if (isPlayingPlaylist()) {
								audioService.seekTo(progress);
							}
							String text = TimeFormatter.format(progress);
							setCurrentTime(text);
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
	 * Moves the bar and current time once a second. It stops rescheduling as soon as the service
	 * stops playing, and only updatePlayerUi, reached also through a Playing broadcast, starts it
	 * again.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					final String currentTime;
					if (position != -1) {
						seekBar.setProgress(position);
						currentTime = TimeFormatter.format(position);
					} else {
						seekBar.setProgress(position);
						currentTime = "0:00";
					}
					setCurrentTime(currentTime);
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};	
	
	/**
	 * Time views are looked up lazily and cached; when the view cannot be found the setter does
	 * nothing.
	 */
	private void setTotalTime(String totalTime) {
		if (totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(totalTime);
		}
	}
	
	private void setCurrentTime(String currentTime) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(currentTime);
		}
	}	
	
	/**
	 * statusText is recorded even when the view cannot be found, so later checks against no_track
	 * still see the latest title.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}
	
	/**
	 * Leaves the time view visible when blinking stops, since the last tick may have hidden it.
	 */
	private void stopBlinking() {
		if (blinkTask != null && currentTimeView != null) {
			blinkTask.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void startBlinking() {
		if (blinkTask != null) {
			blinkTask.start();
		}
	}
	
	/**
	 * The list is handed to the manager through its static setter, not the intent, and that
	 * happens before startService so it is in place when the SAVE action runs.
	 */
	private void savePlaylist() {
	    final Intent intent = new Intent("net.mivorio.dev528355.app520497.Audio602902.PlaylistManager.action.SAVE");
	    intent.setClass(this, Audio602902_PlaylistManager.class);
		intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.FILENAME", "Audio602902_playlist.json");
		Audio602902_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}
	
	/**
	 * Starts the manager's LOAD action on the JSON file with a maximum age in milliseconds;
	 * PlaylistManagerReceiver reacts to its PLAYLIST_LOADED and PLAYLIST_NOT_LOADED broadcasts.
	 */
	private void loadPlaylist(long maxAgeMilliseconds) {
	    final Intent intent = new Intent("net.mivorio.dev528355.app520497.Audio602902.PlaylistManager.action.LOAD");
	    intent.setClass(this, Audio602902_PlaylistManager.class);
		intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.FILENAME", "Audio602902_playlist.json");
		intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
		startService(intent);
	}
	
	/**
	 * Mirrors playback broadcasts into the controls. Every broadcast is dropped while the service
	 * is unbound or plays another list, so playback of another list never changes this screen.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isPlayingPlaylist()) {
				return;
			}
			if ("net.mivorio.dev528355.app520497.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("net.mivorio.dev528355.app520497.extra.STATE");
				intent.getIntExtra("net.mivorio.dev528355.app520497.extra.PLAYER_TYPE", 0);
				// The state extra must hold the name of a PlaybackState constant; valueOf throws
				// for any other value.
				PlaybackState state = PlaybackState.valueOf(stateName);
				switch (state) {
				case Stopped:
					if (seekBar == null) {
						seekBar = (SeekBar)findViewById(R.id.seekbar);
					}
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTime("0:00");
					
					updatePlayPauseButtons(false);
					stopBlinking();
					
					// A stop blanks the title but keeps the no-track text, so the empty-state
					// message is not replaced by an empty string.
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}
					break;
				case Playing:
					// updatePlayerUi reads the new duration and restarts the one-second progress
					// loop.
					updatePlayerUi();
					updatePlayPauseButtons(true);
					stopBlinking();
					break;
				case Paused:
					updatePlayPauseButtons(false);
					startBlinking();
					break;
				// While preparing, the pause button already shows and the time resets, ahead of
				// the Playing broadcast.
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
				// Every state change redraws the rows so the adapter can reflect the new state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("net.mivorio.dev528355.app520497.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int seekPosition = intent.getIntExtra("net.mivorio.dev528355.app520497.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					final String currentTime = TimeFormatter.format(seekPosition);
					setCurrentTime(currentTime);
				}
			} else if ("net.mivorio.dev528355.app520497.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("net.mivorio.dev528355.app520497.extra.NOW_PLAYING_TEXT");
				// Empty text shows the no-track string. While the service is stopped, a non-empty
				// text becomes blank unless no_track is showing, matching the Stopped case above.
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);					
				} else if (audioService != null && audioService.getPlaybackState() == PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
					text = "";
				}
				setTrackTitle(text);
			} else if ("net.mivorio.dev528355.app520497.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra("net.mivorio.dev528355.app520497.extra.ERROR_MESSAGE");
				if (message != null) {
					setTrackTitle(message);			
				}
			}
		}
	}
	
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}
	
	/**
	 * Reacts to the playlist manager. LOADED and EXPANDED both adopt the manager's current
	 * playlist, reapply the stored shuffle and repeat modes, hand the list to the service and
	 * redraw. Only LOADED saves the list again and refreshes the controls, while EXPANDED ends the
	 * refresh animation. NOT_LOADED falls back to expanding the list.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("net.mivorio.dev528355.app520497.Audio602902.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Worked out before playlist is replaced: the service list is updated when it has
				// none, or when it matches the list this activity showed until now.
				boolean updateAudioService;
				if (audioService != null) {
					Playlist servicePlaylist = audioService.getPlaylist();
					if (servicePlaylist == null) {
						updateAudioService = true;
					} else {
						updateAudioService = servicePlaylist.matches(playlist);
					}
				} else {
					updateAudioService = false;
				}
				// Modes are read before the swap because getRepeatMode and getShuffleMode can fall
				// back to the values of playlist.
				RepeatMode repeatMode = getRepeatMode();
				ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio602902_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;					
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					// Right after loading, a SAVE of the same file starts with the modes just
					// reapplied.
					savePlaylist();
					if (updateAudioService) {
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}
					updatePlayerUi();
					if (audioService != null) {
						if (isPlayingPlaylist()) {
							if (audioService.getPlaybackState() == PlaybackState.Paused) {
								startBlinking();
							}
						}
					}
				}
			} else if ("net.mivorio.dev528355.app520497.Audio602902.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {		
				// Nothing saved could be loaded, so the list is built afresh; expandPlaylist also
				// starts the refresh animation.
				expandPlaylist();
			} else if ("net.mivorio.dev528355.app520497.Audio602902.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean updateAudioService;
				if (audioService != null) {
					Playlist servicePlaylist = audioService.getPlaylist();
					if (servicePlaylist == null) {
						updateAudioService = true;
					} else {
						updateAudioService = servicePlaylist.matches(playlist);
					}
				} else {
					updateAudioService = false;
				}
				RepeatMode repeatMode = getRepeatMode();
				ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio602902_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;					
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					if (updateAudioService) {
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}
				}
				// Runs whether or not a list came back, so the refresh animation ends once the
				// expansion reply arrives.
				stopRefreshAnimation();
			} else if ("net.mivorio.dev528355.app520497.Audio602902.PlaylistManager.broadcast.ERROR".equals(action)) {
				// Only ERROR_EXPANDING is acted on, by ending the refresh animation; a status name
				// that is not a PlaylistStatus constant makes valueOf throw.
				String name = intent.getStringExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.STATUS");
				if (name != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(name);
		            switch (status) {
		            case ERROR_EXPANDING:
		            	stopRefreshAnimation();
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

	// Hands the loaded playlist to the audio service, keeping the service's current track when possible
	private void syncServicePlaylist(Playlist loadedPlaylist) {
		if (audioService != null && loadedPlaylist != null) {
			// With no service list yet, the loaded list is handed over unchanged.
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				// When the service holds a different list that does not match the loaded one, the
				// method returns before setPlaylist, so the service keeps its own list.
				if (!servicePlaylist.isEqualTo(playlist)) {
					if (!servicePlaylist.matches(loadedPlaylist)) {
						return;
					}
					// Finds the service's current track in the loaded list. The service's index is
					// kept while its item is still the service's current item; otherwise the item
					// is searched by equality, then by uri. Example: the service is at 4, but the
					// item there differs from getCurrentItem, and that item sits at 2 in the
					// loaded list, so the loaded list's index becomes 2. No match leaves -1, which
					// isValidIndex rejects.
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							index = loadedPlaylist.indexOf(item);
							if (index == -1) {
								index = loadedPlaylist.indexOfUri(item.uri);
							}
						} else {
							index = -1;
						}
					}
					if (loadedPlaylist.isValidIndex(index)) {
						loadedPlaylist.setCurrentIndex(index);
					}
				}
				// Copies the service's playback state so the loaded list reports what the service
				// is doing.
				loadedPlaylist.playerState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(loadedPlaylist);
			// retryCount is reset after every setPlaylist call in this class.
			audioService.retryCount = 0;
		}
	}
	
	/**
	 * Checks in order external storage, a playlist, a valid index and the item. Live streams are
	 * refused, and a ringtone needs a phone while notification and alarm sounds do not. When all
	 * checks pass, SetRingtoneService gets the item, the playlist folder and the RingtoneManager
	 * type; each failure shows a long toast instead.
	 */
	private void setAsRingtone(int index, int ringtoneType) {
		if (isStorageMounted()) {
			if (playlist != null) {
				AudioItem item;
				if (playlist.isValidIndex(index)) {
					item = playlist.getItem(index);
				} else {
					item = null;
				}
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast toast = Toast.makeText(this, getString(R.string.unable_to_set_live_stream, 
								getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG);
						toast.show();
					} else if (hasPhone() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("net.mivorio.dev528355.app520497.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("net.mivorio.dev528355.app520497.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("net.mivorio.dev528355.app520497.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(intent);
					} else {
						Toast toast = Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG);
						toast.show();
					}
				} else {
					Toast toast = Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
					toast.show();
				}
			} else {
				Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
				toast.show();
			}
		} else {
			Toast toast = Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, 
					getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG);
			toast.show();
		}
	}

	/**
	 * Maps the three RingtoneManager types to display names; any other value throws
	 * IllegalArgumentException, so callers pass only TYPE_ALARM, TYPE_RINGTONE or
	 * TYPE_NOTIFICATION.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		int resId;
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
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int index = item.getItemId();
		if (index != -1) {
			switch (item.getGroupId()) {
			// Group 6 opens the progress dialog; onPrepareDialog then starts the info task for
			// pendingTrackInfoItem.
			case 6: {
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null) {
						pendingTrackInfoItem = audioItem;
						showDialog(DIALOG_GETTING_TRACK_INFO);						
					}
				}
				break;
			}
			// Groups 1, 2 and 3 set a ringtone, notification sound or alarm. A missing
			// WRITE_SETTINGS grant is asked for first, and onActivityResult continues to
			// requestStoragePermission.
			case 1:
				if (showRingtoneOption) {
					if (canWriteSettings()) {
						requestStoragePermission(1, index);					
					} else {
						requestWriteSettings(1, index);
					}
				}
				break;
			case 2:
				if (showNotificationOption) {
					if (canWriteSettings()) {
						requestStoragePermission(2, index);					
					} else {
						requestWriteSettings(2, index);
					}
				}
				break;
			case 3:
				if (showAlarmOption) {
					if (canWriteSettings()) {
						requestStoragePermission(3, index);
					} else {
						requestWriteSettings(3, index);
					}
				}
				break;
			// Group 4 shares the track as plain text through ACTION_SEND.
			case 4: {
				if (showShareOption) {
					Intent intent = null;
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null) {
							String message = buildNowPlayingText(audioItem);
							if (message.length() == 0) {
								String trackTitle = TrackLabels.getLabel(this, currentIndex);
								message = getString(R.string.listening_to, trackTitle);
							}
							intent = new Intent(android.content.Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, message);										
						} else {
							Toast toast = Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
							toast.show();
						}
					} else {			         
						Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
						toast.show();
					}
					if (intent != null) {
						startActivity(intent);
					}
				}
				break;
			}
			// Groups 14 and 15 both play the track at the index.
			case 14:
			case 15:
				playTrackAt(index);
				getEventName();
				getString(R.string.Audio602902_activity_title);
				Analytics.logEvent("Audio", "Play", "Audio602902");
				break;
			// Group 12 downloads a cacheable, non-live item; with no bound cache service the
			// download goes out as a DOWNLOAD intent with AUTOPLAY false.
			case 12: {
				if (playlist != null) {							
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null) {
						if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
							if (cacheService == null) {
		    					Intent intent = new Intent("net.mivorio.dev528355.app520497.AudioCache.action.DOWNLOAD");
		    					intent.setClass(getApplicationContext(), AudioCacheService.class);
								intent.putExtra("net.mivorio.dev528355.app520497.extra.FROM_URI", audioItem.uri);
		    					intent.putExtra("net.mivorio.dev528355.app520497.extra.AUTOPLAY", false);
		    					startService(intent);
							} else {
								cacheService.downloadFile(audioItem.uri);
							}
						}
					}
				}
				break;
			}
			// Group 13 cancels a download, which needs the bound cache service.
			case 13: {
				if (playlist != null && cacheService != null) {							
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null) {
						cacheService.cancelDownload(audioItem.uri);
					}
				}
				break;
			}
			// Group 11 downloads and then plays: a play request for AudioService is wrapped in a
			// PendingIntent and handed to the cache, either bound or through a DOWNLOAD intent
			// with AUTOPLAY true.
			case 11: {
				if (playlist != null) {							
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null) {
						if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
					    	// Each PendingIntent takes its own request code from
					    	// RequestCodes.next(). PendingIntents whose intents differ only in
					    	// extras are otherwise matched and reused, so separate codes keep each
					    	// track's extras apart.
					    	int requestCode = RequestCodes.next();
							PendingIntent playTrackIntent = null;
					    	Intent playIntent = new Intent("net.mivorio.dev528355.app520497.audio.action.PLAY");		    
					        playIntent.setClass(this, AudioService.class);
					        playIntent.putExtra("net.mivorio.dev528355.app520497.extra.TRACK_INDEX", index);
							playIntent.putExtra("net.mivorio.dev528355.app520497.extra.PLAYER_TYPE", 0);
							if (playlist != null) {
								playIntent.putExtra("net.mivorio.dev528355.app520497.extra.PLAYLIST_ID", playlist.id);
							}
							playIntent.putExtra("net.mivorio.dev528355.app520497.extra.PLAYLIST_MANAGER_PREFIX", Audio602902_PlaylistManager.getActionPrefix());
							String trackTitle = audioItem.title;
							if (trackTitle != null && !trackTitle.isEmpty()) {
								playIntent.putExtra("net.mivorio.dev528355.app520497.extra.TITLE", trackTitle);
							}					
					        // The play request also carries a PendingIntent for loading the saved
					        // playlist file.
					        Intent loadIntent = Audio602902_PlaylistManager.createLoadIntent(this, "Audio602902_playlist.json");
			                PendingIntent loadPendingIntent = PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0);
			                playIntent.putExtra("net.mivorio.dev528355.app520497.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
					        playTrackIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
					        if (playTrackIntent != null) {
								if (cacheService != null) {
									cacheService.download(audioItem.uri, false, true, playTrackIntent);
								} else {
			    					Intent intent = new Intent("net.mivorio.dev528355.app520497.AudioCache.action.DOWNLOAD");
			    					intent.setClass(getApplicationContext(), AudioCacheService.class);
									intent.putExtra("net.mivorio.dev528355.app520497.extra.FROM_URI", audioItem.uri);
			    					intent.putExtra("net.mivorio.dev528355.app520497.extra.AUTOPLAY", true);
			    					intent.putExtra("net.mivorio.dev528355.app520497.extra.AUTOPLAY_INTENT", playTrackIntent);
			    					startService(intent);
								}
								getEventName();
								getString(R.string.Audio602902_activity_title);
								Analytics.logEvent("Audio", "Play", "Audio602902");
					        } else {
								Toast toast = Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG);
								toast.show();
					        }
						}
					}
				}
				break;
			}
			// Groups 16 and 17 pause or stop, but only when this list is the service's and the
			// index is its current track; autoplay is switched off first.
			case 16: {
				if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist())
						&& playlist.isCurrentIndex(index)) {
					audioService.retryCount = 0;
					audioService.setAutoPlay(false);
					Intent intent = new Intent(audioService.getPauseAction());		    
					intent.setClass(this, audioService.getClass());
					startService(intent);
				}
				break;
			}
			case 17: {
				if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist())
						&& playlist.isCurrentIndex(index)) {
					audioService.retryCount = 0;
					audioService.setAutoPlay(false);
					Intent intent = new Intent(audioService.getStopAction());		    
					intent.setClass(this, audioService.getClass());
					startService(intent);
				}
				break;
			}
			// Group 18 rewinds. The playing track seeks to 0 and its stored cache progress resets;
			// for any other track only the stored progress resets, which needs the cache service.
			// The rows redraw only when something changed.
			case 18: {
				if (audioService != null && playlist != null) {
					boolean redraw = false;
					if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
						audioService.retryCount = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						redraw = true;
						if (cacheService != null) {
							cacheService.setProgress2(playlist.getUri(index), 0);
						}
					} else {
						if (cacheService != null) {
							cacheService.setProgress2(playlist.getUri(index), 0);
							redraw = true;
						}
					}
					if (redraw) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			}
			// Group 19 deletes the cached file, through the bound service or a DELETE intent.
			case 19: {
				if (playlist != null) {							
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null) {
						if (cacheService == null) {
	    					Intent intent = new Intent("net.mivorio.dev528355.app520497.AudioCache.action.DELETE");
	    					intent.setClass(getApplicationContext(), AudioCacheService.class);
							intent.putExtra("net.mivorio.dev528355.app520497.extra.FROM_URI", audioItem.uri);
	    					startService(intent);
						} else {
							cacheService.deleteFile(audioItem.uri);
						}
					}
				}
				break;
			}
			default:
				return super.onContextItemSelected(item);
			}
			return true;
		}
        return super.onContextItemSelected(item);
	}
    
    /**
     * Builds a list with the fixed id, automatic expand mode and the current modes, and publishes
     * it through the manager. It then starts the EXPAND action with the four track resource arrays
     * and SAVE_AFTER_EXPANDING set. PlaylistManagerReceiver handles the PLAYLIST_EXPANDED or ERROR
     * reply, and the refresh animation runs until then.
     */
    private void expandPlaylist() {
	    final Intent intent = new Intent("net.mivorio.dev528355.app520497.Audio602902.PlaylistManager.action.EXPAND");
	    intent.setClass(getApplicationContext(), Audio602902_PlaylistManager.class);
	    
    	Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);    	
    	expander.id = "Audio602902/playlist_35";
    	expander.expandMode = ExpandMode.AUTOMATIC;
    	expander.shuffleMode = getShuffleMode();
    	expander.repeatMode = getRepeatMode();
    	expander.name = getClass().getName();
    	Playlist playlist = expander.build();
    	
		Audio602902_PlaylistManager.setCurrentPlaylist(playlist);				
	    intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.FILES_RES_ID", R.array.Audio602902_track_files);
	    intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio602902_track_titles);
	    intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio602902_track_descriptions);
	    intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio602902_track_types);
    	intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.FILENAME", "Audio602902_playlist.json");
		intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshAnimation();
    }

	/**
	 * Attaches or updates the adapter, restores the saved scroll position, then serves a pending
	 * autoplay request once both list and service exist. A track from the launch intent's
	 * AutoPlayTrack extra wins over autoPlayPending, which starts track 0. Precedence reads
	 * isStopped() || (isPaused() && !isSamePlaylist), so a service paused on this same list is
	 * left alone. Both requests are cleared even when nothing plays.
	 */
	private void refreshPlaylistView() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio602902));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);						
			}
		}
		restoreListPosition();
		if (playlist != null && audioService != null) {				
			if (autoPlayTrack >= 0) {
				boolean isSamePlaylist = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !isSamePlaylist) {
					playTrackAt(autoPlayTrack);
				}
				autoPlayTrack = -1;
				autoPlayPending = false;
			} else if (autoPlayPending) {								
				boolean isSamePlaylist = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !isSamePlaylist) {
					playTrackAt(0);
				}
				autoPlayPending = false;
			}
		}
	}	

	/**
	 * needRefreshAction keeps the refresh item in the menu, and playlistExpandable says the list
	 * comes from the playlist manager; both are kept across recreation.
	 */
	private boolean needRefreshAction;
	private boolean playlistExpandable;
	private MenuItem refreshMenuItem;
	/**
	 * Set when an animation is requested before the menu item exists; onCreateOptionsMenu starts
	 * the animation then.
	 */
	private boolean refreshAnimating;
	private boolean autoPlayPending;
	/**
	 * Index from the launch intent's AutoPlayTrack extra, or -1 for none; consumed by
	 * refreshPlaylistView or onServiceConnected.
	 */
	private int autoPlayTrack = -1;
	
	/**
	 * Scrolls to the index saved under "listIndex", defaulting to 0.
	 */
	private void restoreListPosition() {
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int index = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}
	}

	/**
	 * Stores the first fully visible row, or 0 when none is; with a playlist it also stores
	 * playerState and the current index. commit writes synchronously.
	 */
	private void saveListPosition() {
		if (layoutManager != null) {
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == RecyclerView.NO_POSITION) {
				index = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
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
	
	/**
	 * Expands the refresh item's action view when the menu exists; otherwise it records the
	 * request in refreshAnimating for onCreateOptionsMenu.
	 */
	private void startRefreshAnimation() {		
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			refreshAnimating = false;
		} else {
			refreshAnimating = true;
		}
    }

	private void stopRefreshAnimation() {			
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		refreshAnimating = false;
    }
    
	/**
	 * Moves the playlist's current index, then asks the service to play it. The item comes from
	 * the adapter, and nothing is sent without an item or a service. The service gets this list
	 * before the PLAY intent, and trackTitleView is dropped so the next title update looks the
	 * view up again. When unbound it binds with the same intent; when bound it refreshes the
	 * controls at once.
	 */
	private void playTrackAt(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = adapter != null ? adapter.getItem(index) : null;
		if (item != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.retryCount = 0;
				audioService.setAutoPlay(false);
				Intent intent = new Intent(audioService.getPlayAction());		    
				intent.setClass(this, audioService.getClass());
				intent.putExtra("net.mivorio.dev528355.app520497.extra.TRACK_INDEX", index);
				
				startService(intent);
				trackTitleView = null;
				if (!serviceConnected) {
					bindingService = true;
					bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
				} else {
					updatePlayerUi();					
				}
			}
		}
	}
	
	/**
	 * On connect it sets the cache service's current file to audio_cache.dat, calls mergeAndDelete
	 * with this activity's own cache file name, and starts a CacheSyncTask. On disconnect only the
	 * flags are cleared.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			cacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
			cacheBound = true;
			cacheService.setCurrentFile("audio_cache.dat");
			cacheService.mergeAndDelete("Audio602902_cache.dat");
			cacheTask = new CacheSyncTask();
			cacheTask.activity = Audio602902.this;
			cacheTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			pendingRequest = null;
		}
	};

	/**
	 * True when the cache entry names a file and the cache service maps it to a local path that
	 * exists; a null or empty name counts as not ready.
	 */
	private boolean isCachedFileReady(String localPath) {
		return cacheService != null && localPath != null && localPath.length() > 0
				&& new File(cacheService.getLocalPath(localPath)).exists();
	}
	
	/**
	 * Walks the playlist on a background thread and brings each cached entry in line with the
	 * files on disk and with the player. The activity field must be set before execute. It returns
	 * whether any entry changed, and onPostExecute then redraws the rows unless the task was
	 * cancelled.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Object, Boolean> {
		Audio602902 activity;
		
		@Override
		protected final Boolean doInBackground(Object... params) {
			Playlist currentPlaylist = activity.playlist;
			boolean changed = false;
			if (currentPlaylist != null && activity.cacheService != null) {
				int count;
				
				// With caching turned off no file counts as present, so every entry flagged
				// downloaded loses its flag below.
				boolean keepCached = CacheSettings.isEnabled();
				boolean autoDownload = CacheSettings.isAutoDownloadEnabled();				
				
				AudioService player = activity.audioService;
				if (player != null) {
					boolean isSamePlaylist = currentPlaylist.matches(player.getPlaylist());					
					// When the service plays another list, rows are compared against
					// AudioItem.empty() rather than the service's item.
					AudioItem currentItem = isSamePlaylist ? player.getCurrentItem() : AudioItem.empty();
					count = currentPlaylist.size();
					// isCancelled is checked on each pass, so the cancel in onStop stops the walk
					// between items.
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = currentPlaylist.getItem(i);
						if (item != null) {
							String url = item.uri;
							boolean samePlayingTrack = item.matches(currentItem);				
							if (activity.cacheService.isDownloaded(url)) {
								CacheItem cacheItem = activity.cacheService.getCacheItem(url);
								// An entry flagged downloaded loses the flag when its file is
								// gone. An entry in state DOWNLOADED without the flag gets the
								// flag when the file exists, and falls back to NONE otherwise.
								if (cacheItem.downloaded) {
									boolean cacheFileExists = keepCached && activity.isCachedFileReady(cacheItem.fileName);
									if (!cacheFileExists) {
										activity.cacheService.setDownloaded(url, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheState.DOWNLOADED) {								
									boolean cacheFileExists = keepCached && activity.isCachedFileReady(cacheItem.fileName);
									if (cacheFileExists) {
										activity.cacheService.setDownloaded(url, true);
									} else {								
										activity.cacheService.setStatus(url, CacheState.NONE);
									}								
									changed = true;
								}						
								CacheState state = cacheItem.state;
								// Queued entries are restarted when auto download is on; PLAYING
								// or STREAMING marks on any track other than the service's current
								// one become STOPPED.
								if (autoDownload && state == CacheState.QUEUED) {
									if (item.isCacheable() && !item.type.isLiveStream()) {
										activity.cacheService.downloadFile(item.uri);
									}
								} else if (state == CacheState.PLAYING || state == CacheState.STREAMING) {
									if (!isSamePlaylist || !samePlayingTrack) {
										activity.cacheService.setStatus(url, CacheState.STOPPED);
										changed = true;									
									}											
								}
							}
							// The playing track's entry is then set from the player: STREAMING or
							// PLAYING while it plays, PAUSED while paused; a stopped player leaves
							// it unchanged.
							if (isSamePlaylist && samePlayingTrack) {
								if (player.isPlaying()) {
									if (player.isStreaming()) {
										activity.cacheService.setStatus(url, CacheState.STREAMING);
									} else {
										activity.cacheService.setStatus(url, CacheState.PLAYING);
									}
									changed = true;
								} else if (player.isPaused()) {
									activity.cacheService.setStatus(url, CacheState.PAUSED);
									changed = true;									
								}
							}
						}
					}
				} else {
					// With no bound player only the file checks run, and play states are left
					// untouched.
					count = currentPlaylist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = currentPlaylist.getItem(i);
						if (item != null) {
							String url = item.uri;
							if (activity.cacheService.isDownloaded(url)) {
								CacheItem cacheItem = activity.cacheService.getCacheItem(url);
								if (cacheItem.downloaded) {
									boolean cacheFileExists = keepCached && activity.isCachedFileReady(cacheItem.fileName);
									if (!cacheFileExists) {
										activity.cacheService.setDownloaded(url, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheState.DOWNLOADED) {								
									boolean cacheFileExists = keepCached && activity.isCachedFileReady(cacheItem.fileName);
									if (cacheFileExists) {
										activity.cacheService.setDownloaded(url, true);
									} else {								
										activity.cacheService.setStatus(url, CacheState.NONE);
									}								
									changed = true;
								}						 
							}
						}
					}
				}
			}
			return changed;
		}

		@Override
		protected final void onCancelled() {
		}		
	
		@Override
		protected final void onPostExecute(Boolean result) {
			// A cancelled task redraws nothing, even if it changed entries.
			if (!isCancelled()) {
				if (result) {
					RecyclerView recyclerView = activity.recyclerView;
					if (recyclerView != null) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
		}
	}
	
	/**
	 * On connect it stores the service, refreshes the controls and restarts blinking if this list
	 * is paused. The service receives this list when it has none or an empty one. When the lists
	 * match, the activity takes over the service's own instance and points the adapter at it, so
	 * both read one object. Pending autoplay requests are then served and the mode icons redrawn.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
			serviceConnected = true;
			
	        updatePlayerUi();
        	if (audioService != null) {
        		if (isPlayingPlaylist()) {
		        	if (audioService.getPlaybackState() == PlaybackState.Paused) {
		        		startBlinking();
		        	}
        		}
        	}
            if (playlist != null) {
                if (audioService != null) {
            		Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    	audioService.setPlaylist(playlist);
    					audioService.retryCount = 0;
    					audioService.setAutoPlay(false);
                    } else if (playlist.matches(servicePlaylist)) {
                    	playlist = servicePlaylist;
        				audioService.retryCount = 0;
        				audioService.setAutoPlay(false);
	                    PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
	                    if (playlistAdapter != null) {
	                        playlistAdapter.setPlaylist(servicePlaylist);
	                    }
                    }
               		// As in refreshPlaylistView, a requested track starts only when the service is
               		// finished or paused on another list.
               		if (autoPlayTrack >= 0) {
               			if (audioService.isStopped() || audioService.isPaused() && !playlist.matches(audioService.getPlaylist())) {
               				playTrackAt(autoPlayTrack);
               			}
               			autoPlayTrack = -1;
               			autoPlayPending = false;
               		} else if (autoPlayPending) {						
               			// Unlike the autoPlayTrack branch, autoPlayPending starts track 0 whatever
               			// the service's state.
               			playTrackAt(0);
               			autoPlayPending = false;
               		}
                }
            }
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());			
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; audioService keeps its reference until onDestroy.
			serviceConnected = false;
		}
	};

	/**
	 * Remembers the pending tone action and asks before opening the system WRITE_SETTINGS screen
	 * with request code 50, where onActivityResult resumes. The negative button, cancelling or
	 * dismissing the dialog clears the pending values.
	 */
	private void requestWriteSettings(int requestCode, int index) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = index;
		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					// The package URI opens the settings page for this app's package.
					intent.setData(Uri.parse("package:net.mivorio.dev528355.app520497"));
					startActivityForResult(intent, 50);
					break;
				case DialogInterface.BUTTON_NEGATIVE:
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
					break;
				default:
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface arg0) {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		});
	}
	
	/**
	 * Both buttons share one handler, which tells them apart by the which argument.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener confirmHandler, 
			DialogInterface.OnCancelListener cancelListener) {			
		AlertDialog dialog = new AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, confirmHandler)
			.setNegativeButton(android.R.string.cancel, confirmHandler)
			.setOnCancelListener(cancelListener)
			.create();
		dialog.show();
	}
	
	/**
	 * Before Android 6.0 (API 23) writing system settings needs no runtime grant, so it counts as
	 * allowed.
	 */
	private boolean canWriteSettings() {
		boolean canWriteSettings = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWriteSettings = Settings.System.canWrite(this);
		}
		return canWriteSettings;
	}
	
	/**
	 * Final step before a tone is set. With WRITE_EXTERNAL_STORAGE granted it runs setAsRingtone
	 * at once with the RingtoneManager type for the request code, then clears the pending values.
	 * Otherwise it requests the permission under the same code, 1 to 3, first explaining why when
	 * the system says a rationale should show; onRequestPermissionsResult finishes the job.
	 */
	private void requestStoragePermission(int requestCode, int index) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = index;

		int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                	@Override
    				public void onClick(DialogInterface dialog, int which) {
    					switch (which) {
    					case DialogInterface.BUTTON_POSITIVE:
    				        // Reads pendingRequestCode because the listener runs later; the field
    				        // still holds the code passed in.
    				        ActivityCompat.requestPermissions(Audio602902.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
    						break;
    					case DialogInterface.BUTTON_NEGATIVE:
    						pendingRequestCode = -1;
    						pendingTrackIndex = -1;
    						break;
    					default:
    						pendingRequestCode = -1;
    						pendingTrackIndex = -1;
    					}
    				}
    			}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface arg0) {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
    			});
            } else {
            	ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
			switch (requestCode) {
			case 1:
	            setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
	            setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
		        setAsRingtone(index, RingtoneManager.TYPE_ALARM);		
		        break;
			default:
				break;
			}
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
        }
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 50 is the return from the WRITE_SETTINGS screen; the grant is checked
		// directly with canWriteSettings rather than through resultCode. When granted, the
		// remembered action moves on to the storage permission; when refused, it is dropped.
		if (requestCode == 50) {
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
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
		            setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
		            setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			        setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);		
				}
			    break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);
		
		setActivityTitle(R.string.Audio602902_activity_title);
		
		ViewStub stubView = (ViewStub)findViewById(R.id.music_controls);
		if (stubView != null) {
			stubView.setLayoutResource(R.layout.music_controls);
			// With NO_ID the inflated view keeps the id from its own layout instead of taking the
			// stub's id.
			stubView.setInflatedId(View.NO_ID);	
			View layoutView = stubView.inflate();
			if (layoutView == null) {
				stubView.setVisibility(View.GONE);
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
		
		boolean havePendingRequest = false;
				
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Restores the track info dialog contents, the pending info request, the status title and
		// the menu flags written by onSaveInstanceState.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastTrackUrl = savedInstanceState.getString("LastBad7Html");
			pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			// A saved pending info request counts as in progress and later forces a playlist load
			// with age 0.
			havePendingRequest = pendingTrackInfoItem != null;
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
			
            refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady", false);		
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction", false);
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable", false);
		}
		
		Intent intent = getIntent();
		// Only a fresh launch reads AutoPlayTrack, so recreation does not start playback again.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

        autoPlayPending = false;
        
		// A load or expansion that is already running is not started a second time.
		if (!Audio602902_PlaylistManager.isLoadingOrExpanding(this)) {		
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio602902_track_types, R.array.Audio602902_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;			
				// Age 0 while the track info dialog or request is being restored; otherwise
				// 86,400,000 ms, which is one day.
				loadPlaylist(showingTrackInfo || havePendingRequest ? 0L : 86400000L);
			} else {
		    	// Fixed tracks: the list is built here from the four resource arrays and shown
		    	// without the manager.
		    	Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);    	
		    	expander.id = "Audio602902/playlist_35";
		    	Playlist.PlaylistExpander trackExpander = expander.fromResources(this, R.array.Audio602902_track_files, 
		    			R.array.Audio602902_track_titles, R.array.Audio602902_track_descriptions, R.array.Audio602902_track_types);
		    	trackExpander.expandMode = ExpandMode.AUTOMATIC;
		    	trackExpander.shuffleMode = getShuffleMode();
		    	trackExpander.repeatMode = getRepeatMode();
		    	trackExpander.name = getClass().getName();
		    	playlist = trackExpander.build();	    	
	            refreshPlaylistView();
			}
		} else {
			// Only a fresh launch recomputes the flags; after recreation they come from the
			// bundle.
			if (savedInstanceState == null) {			
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio602902_track_types, R.array.Audio602902_track_files);
				needRefreshAction = playlistExpandable;
			}						
			playlist = Audio602902_PlaylistManager.getCurrentPlaylist();
			if (playlist != null) {
				refreshPlaylistView();
			}
			if (Audio602902_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}			
		}			
		
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		final LinearLayout adContainer = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.loadBanner(this, adContainer);

		Display defaultDisplay = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (defaultDisplay != null) {
			initialRotation = defaultDisplay.getRotation();
		}
		// Passing -1 makes applyThemeColors take its accent from the toolbar theme.
		applyThemeColors(-1);
	}
	
	/**
	 * Sets accentColor from the toolbar theme's foreground when color is -1, or from color
	 * otherwise. secondaryColor is the theme's inactive variant of the accent, or the accent
	 * itself when no theme resolves. Play, pause, prev, next, the title and both times get the
	 * accent tint; the shuffle and repeat indicators get the secondary color.
	 */
	private void applyThemeColors(int color) {
		if (color == -1) {
			int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (themeResId != 0) {				
				int contrastColor = ThemeUtils.getForegroundColor(ThemeUtils.getThemedContext(this, themeResId));
				accentColor = contrastColor;
			}
		} else {
			accentColor = color;				
		}
		secondaryColor = accentColor;
		int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (themeResId != 0) {				
			int contrastColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, themeResId), accentColor);
			secondaryColor = contrastColor;
		}
		ImageView pButton = (ImageView)findViewById(R.id.play);
		if (pButton != null) {
			pButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView psButton = (ImageView)findViewById(R.id.pause);
		if (psButton != null) {
			psButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		TextView title = (TextView)findViewById(R.id.track_title);
		if (title != null) {
			title.setTextColor(accentColor);
		}
		TextView curTime = (TextView)findViewById(R.id.time_current);
		if (curTime != null) {
			curTime.setTextColor(accentColor);
		}
		ImageView prev = (ImageView)findViewById(R.id.prev);
		if (prev != null) {
			prev.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView next = (ImageView)findViewById(R.id.next);
		if (next != null) {
			next.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffle = (ImageView)findViewById(R.id.indicator_shuffle);
		if (shuffle != null) {
			shuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeat = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeat != null) {
			repeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		TextView totalTime = (TextView)findViewById(R.id.time_total);
		if (totalTime != null) {
			totalTime.setTextColor(accentColor);
		}
	}

	@Override
	protected final void applyColors(int primaryColor, int accentColor) {
		if (primaryColor != -1) {
			controlsBackgroundColor = primaryColor;
			LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(controlsBackgroundColor);
			}
		}
		applyThemeColors(accentColor);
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
	public final void onItemClick(int index) {
		if (index < 0) {
			return;
		}
		playTrackAt(index);
		getEventName();
		getString(R.string.Audio602902_activity_title);
		Analytics.logEvent("Audio", "Play", "Audio602902");
	}

	@Override
	protected final String getActivityTitle() {
		return getString(R.string.Audio602902_activity_title);
	}

	@Override
	protected final boolean shouldShowAds() {
		return licenseChecker.isAllowed(this, "none");
	}

	@Override
	protected final void setContentLayout() {
		setContentView(R.layout.audio_main);
	}

	@Override
	public final void refreshAds() {
		super.refreshAds();
		AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
		if (shuffleMenu != null) {
			SubMenu subMenu = shuffleMenu.getSubMenu();
			if (subMenu != null) {
				int resId = getShuffleMode() == ShuffleMode.SEQUENTIAL 
						? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem menuItem = subMenu.findItem(resId);
				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}
		MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
		if (repeatMenu != null) {
			SubMenu subMenu = repeatMenu.getSubMenu();
			if (subMenu != null) {
				RepeatMode repeatMode = getRepeatMode();
				final int defaultMenuItemId;
				switch (repeatMode) {
				case ALL_TRACKS:
					defaultMenuItemId = R.id.repeat_mode_all;
					break;
				case ONE_TRACK:
					defaultMenuItemId = R.id.repeat_mode_single;
					break;
				default:
					defaultMenuItemId = R.id.repeat_mode_off;
					break;
				}
				MenuItem menuItem = subMenu.findItem(defaultMenuItemId);
				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = this.getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (showShareMenuItem) {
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
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshAnimating) {
				startRefreshAnimation();
			}
		} else {		
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.createOptionsMenu(inflater, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		boolean handled;
		switch (menuItem.getItemId()) {
        case R.id.goto_current_track: {
			Toast toast = Toast.makeText(this, getString(R.string.no_current_track), Toast.LENGTH_LONG);
			toast.show();
			handled = true;
        	break;
        }
        case R.id.refresh:
        	// The scroll position is saved first, so refreshPlaylistView can return to it when the
        	// expanded list arrives.
        	saveListPosition();
        	expandPlaylist();
        	getEventName();
        	getString(R.string.Audio602902_activity_title);
        	Analytics.logEvent("Audio", "Refresh", "Audio602902");
			handled = true;
        	break;
		case R.id.share: {
			// The share text comes from the service's title and url while it is prepared, and
			// otherwise from the playlist's current item; if that leaves nothing, the label for
			// currentIndex is used.
			String message = "";
			if (audioService != null && audioService.isPrepared()) {
				String trackName = audioService.getNowPlayingText();
				if (trackName != null && trackName.length() > 0 && !trackName.equals(getString(R.string.no_track))) {
					message = getString(R.string.listening_to, trackName);			
				}
				AudioItem item = audioService.getCurrentItem();
				if (item != null && item.hasUrl()) {
					if (message.length() > 0) {
						message += " ";
					}
					message += item.uri;
				}
			} else {
				if (playlist != null && playlist.getCurrentIndex() != -1) {
					message = buildNowPlayingText(playlist.getCurrentItem());								
				}
			}
			if (message.length() == 0) {
				String trackTitle = TrackLabels.getLabel(this, currentIndex);
				message = getString(R.string.listening_to, trackTitle);
			}
			Intent intent = new Intent(android.content.Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, message);
			startActivity(intent);
			handled = true;
			break;
		}
		case R.id.stop: {
            if (audioService != null) {
            	Intent intent = new Intent(audioService.getStopAction());		    
            	intent.setClass(this, audioService.getClass());
            	startService(intent);
            }
            handled = true;
			break;
		}
		case R.id.shuffle_mode_off:
			setShuffleMode(ShuffleMode.SEQUENTIAL, null);
			handled = false;
			break;
		case R.id.shuffle_mode_on:
			setShuffleMode(ShuffleMode.SHUFFLE, null);
			handled = false;
			break;
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(RepeatMode.OFF, null);
				handled = true;
			} else {
				handled = false;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ONE_TRACK, null);
				handled = true;
			} else {
				handled = false;
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ALL_TRACKS, null);
				handled = true;
			} else {
				handled = false;
			}
			break;
		default:
			handled = false;
			break;
		}
		return handled || super.onOptionsItemSelected(menuItem);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Saves the list position each time the activity leaves the foreground.
		saveListPosition();
		retainingInstance = false;
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}
	
	private boolean retainingInstance;
	
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	@Override
	protected void onUserLeaveHint() {
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (pendingTrackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		}
		outState.putString("LastBad7Html", lastTrackUrl);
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

		outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);		
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		
		outState.putString("StatusText", statusText);
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
    	if (playlistExpandable) {
			AdManager.refresh();
    		PlaylistStatus status = Audio602902_PlaylistManager.readStatus(this);
    		if (status == PlaylistStatus.EXPANDED) {
    			expandPlaylist();
    		} else if (status == PlaylistStatus.SAVED) {
    			loadPlaylist(86400000L);
    		}
    	}
	}	
	
    /**
     * Ids of the managed dialogs: the filled-in track info view and the progress dialog shown
     * while the info loads.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
	
	@Override
    protected void onPrepareDialog (int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {		
		case DIALOG_TRACK_INFO:
			if (showingTrackInfo && trackInfoView != null) {
				TextView itemTitleText = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (itemTitleText != null) {
					// A missing or empty title shows the track_has_no_title text.
					itemTitleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
				}
				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
				if	(trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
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
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if	(trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null) {
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				}
				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
				if	(trackInfoYear != null && trackInfoYear.length() > 0) {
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
				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if	(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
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
				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
				if	(trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Posted so the scroll is applied after the new text has been laid
							// out.
							scrollView.post(new Runnable() {
							    @Override
							    public void run() {
							    	scrollView.scrollTo(0, trackInfoScrollY);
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
		case DIALOG_GETTING_TRACK_INFO: {
			final AudioItem item = pendingTrackInfoItem;
			if (item != null) {
				// A live stream gets a StreamInfoTask only when its url differs from lastTrackUrl;
				// the same url shows the empty result at once.
				if (item.type.isLiveStream()) {				
				    if (hasNewTrack(item.uri)) {
				    	pendingTrackInfoItem = item;
				    	StreamInfoTask streamTask = new StreamInfoTask(new Audio602902_TrackInfoResultListener(this, item));
				    	trackInfoTask = streamTask;
				    	streamTask.execute(new String[] {item.uri});				    	
			        } else {
			        	showTrackInfo(item, LoadResult.empty());
			        }
				} else {
			        pendingTrackInfoItem = item;
			        TrackInfoListener localListener = new Audio602902_TrackInfoLoadedListener(this, item);
			        // Assets are opened relative to the playlist folder when that is non-empty;
			        // for example folder "music" and uri "a.mp3" give "music/a.mp3".
			        if (item.isAsset()) {
						AssetInfoTask assetInfoTask = new AssetInfoTask(localListener);
						trackInfoTask = assetInfoTask;
						try {
							String url = item.uri;
							String folder = playlist != null ? playlist.folder : null;
							String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
							assetInfoTask.execute(new AssetFileDescriptor[] {getAssets().openFd(path)});
						} catch (IOException ex) {
							ex.printStackTrace();
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(DIALOG_GETTING_TRACK_INFO);
										showTrackInfo(item, null);
									}
								});
							}
						}
			        } else {
		        		// Any other item is fetched by its uri with RemoteInfoTask.
		        		RemoteInfoTask localInfoTask = new RemoteInfoTask(localListener);
			        	trackInfoTask = localInfoTask;
			        	localInfoTask.execute(new String[] {item.uri});
			        }
				}
			} else if (handler != null) {
				handler.post(new Runnable() {
					@Override
					public void run() {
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
	
	/**
	 * Completes an info request. It clears the task and item at once, then, on the handler, closes
	 * the progress dialog, fills the fields and shows the info dialog. With metadata, the song
	 * title follows the item title after a blank line, and the stream section lists online status,
	 * current and unique listeners, peak, maximum and bitrate. Artist, album and year are emptied
	 * and the scroll resets to the top.
	 */
	void showTrackInfo(final AudioItem item, final LoadResult result) {
		trackInfoTask = null;
		pendingTrackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					final String trackInfoShoutcastLabel;
					final String trackInfoTrackTitle;
					// A null result and LoadResult.empty() both mean no metadata.
					if (result == null || result == LoadResult.empty()) {
						trackInfoTrackTitle = item.title;
						trackInfoShoutcastLabel = "";
					} else {
						String trackInfoBad7Label = result.getSongTitle();
						String lineBreak = System.getProperty("line.separator");
						// Example: item title "Radio" and song title "Tune" give "Radio", two line
						// breaks, then "Tune"; an empty song title leaves just "Radio".
						if (trackInfoBad7Label.length() > 0) {
							trackInfoTrackTitle = item.title + lineBreak + lineBreak + trackInfoBad7Label;
						} else {
							trackInfoTrackTitle = item.title;
						}
						String status = result.online != 0 ? getString(R.string.metadata_status_online) 
								: getString(R.string.metadata_status_offline);
						trackInfoShoutcastLabel = status + lineBreak
								+ getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + lineBreak
								+ getString(R.string.metadata_peak_listeners, result.peakListeners) + lineBreak
								+ getString(R.string.metadata_max_listeners, result.maxListeners) + lineBreak
								+ getString(R.string.metadata_bitrate, result.bitrate);
					}
					trackInfoTitle = trackInfoTrackTitle;
					trackInfoShoutcast = trackInfoShoutcastLabel;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					hasNewTrack(item.uri);
				}
			});
		}
	}
	
	/**
	 * A null url is never new; any other url is new unless it equals lastTrackUrl.
	 */
	private boolean hasNewTrack(String url) {
		return url != null && !url.equals(lastTrackUrl);
	}

	// Empties the track info dialog contents, so a new track keeps no values of the last one.
	void clearTrackInfo() {
		trackInfoTitle = "";
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoShoutcast = "";
		trackInfoDescription = "";
	}

	// The track info dialog shows newly assigned contents from the top.
	void updateTrackInfoFields() {
		trackInfoScrollY = 0;
	}

	// Drops the track info dialog, so the next showDialog creates it and fills it anew.
	void refreshTrackInfoDialog() {
		removeDialog(DIALOG_TRACK_INFO);
	}
	
	@Override
	protected Dialog onCreateDialog(int dialogId) {
		Dialog dialog;
		switch (dialogId) {
		case DIALOG_GETTING_TRACK_INFO:
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;			
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
			        // With no task running, nothing is cleared or removed.
			        if (trackInfoTask != null) {
			            trackInfoTask.cancel(true);
			            trackInfoTask = null;
			            pendingTrackInfoItem = null;
			    		removeDialog(DIALOG_GETTING_TRACK_INFO);
			        }
				}
			});
			break;
		case DIALOG_TRACK_INFO:
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			dialog = new AlertDialog.Builder(this)
				.setTitle(R.string.audio_context_menu_track_info)
				.setView(trackInfoView)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Both OK and cancel clear showingTrackInfo, so later saves record the
						// dialog as closed.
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
		default:
			dialog = super.onCreateDialog(dialogId);
			break;
		}
		return dialog;
	}	

	@Override
	public void onStart() {
		super.onStart();
		
		playerType = PodcastPreferences.getPlayerType(this);
		
		if (!serviceConnected && !bindingService) {
			bindingService = true;
		    Intent intent = new Intent("net.mivorio.dev528355.app520497.audio.action.START");	    
		    intent.setClass(this, AudioService.class);
		    intent.putExtra("net.mivorio.dev528355.app520497.extra.PLAYER_TYPE", 0);
		    bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound) {
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
			cacheBound = true;
		}
		
		if (audioReceiver == null) {
	        IntentFilter intentFilter = new IntentFilter("net.mivorio.dev528355.app520497.broadcast.STATE_CHANGED");
	        intentFilter.addAction("net.mivorio.dev528355.app520497.broadcast.NOW_PLAYING_TEXT_CHANGED");
	        intentFilter.addAction("net.mivorio.dev528355.app520497.broadcast.POSITION_CHANGED");
	        intentFilter.addAction("net.mivorio.dev528355.app520497.broadcast.TRACK_CHANGED");
	        intentFilter.addAction("net.mivorio.dev528355.app520497.broadcast.ERROR");
	        intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
	        audioReceiver = new AudioServiceReceiver();
	        if (audioReceiver != null) {
	        	broadcastManager.registerReceiver(audioReceiver, intentFilter);
	        }
		}
		
		if (ringtoneReceiver == null) {
	        IntentFilter ringtoneFilter = new IntentFilter("net.mivorio.dev528355.app520497.SetRingtoneService.RINGTONE_SET");
	        ringtoneFilter.addAction("net.mivorio.dev528355.app520497.SetRingtoneService.ERROR");
	        ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
	        ringtoneReceiver = new SetRingtoneReceiver();
	        if (ringtoneReceiver != null) {
	        	broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
	        }
		}

		if (playlistReceiver == null) {
	        IntentFilter activityFilter = new IntentFilter("net.mivorio.dev528355.app520497.Audio602902.PlaylistManager.broadcast.PLAYLIST_LOADED");
	        activityFilter.addAction("net.mivorio.dev528355.app520497.Audio602902.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
	        activityFilter.addAction("net.mivorio.dev528355.app520497.Audio602902.PlaylistManager.broadcast.PLAYLIST_SAVED");
	        activityFilter.addAction("net.mivorio.dev528355.app520497.Audio602902.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
	        activityFilter.addAction("net.mivorio.dev528355.app520497.Audio602902.PlaylistManager.broadcast.ERROR");
	        activityFilter.addCategory(Intent.CATEGORY_DEFAULT);
	        playlistReceiver = new PlaylistManagerReceiver();
	        if (playlistReceiver != null) {
	        	broadcastManager.registerReceiver(playlistReceiver, activityFilter);
	        }
		}

		// Refreshed here as well because the receivers were unregistered while stopped and missed
		// any broadcasts sent then.
		updatePlayerUi();
	}

	@Override
	public void onStop() {
		super.onStop();

        if (playlistExpandable) {
        	if (!Audio602902_PlaylistManager.isSavingOrExpanding(this)) {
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
		
		// The service is unbound when connected or still binding. bindingService is reset with it so
		// the next onStart binds again.
		if (bindingService || serviceConnected) {
			unbindService(playerConnection);
			serviceConnected = false;
			bindingService = false;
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
		
		trackTitleView = null;
		seekBar = null;
		
		stopRefreshAnimation();		
	}
	
	@Override
	public void onDestroy() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;
		
		audioService = null;
		if (blinkTask != null) {
			blinkTask.stop();
		}
		
		super.onDestroy();
	}
	
	@Override
	public void onClick(View view) {
		if (view != null) {
			switch (view.getId()) {
			case R.id.play:
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.retryCount = 0;
					Intent intent = new Intent(audioService.getPlayAction());
					intent.setClass(this, audioService.getClass());
					// Index 0 is sent only when there is no playlist; otherwise the list's current
					// index is sent as it stands.
					int index = 0;
					if (playlist != null) {
						index = playlist.getCurrentIndex();
					}
					intent.putExtra("net.mivorio.dev528355.app520497.extra.TRACK_INDEX", index);
					intent.putExtra("net.mivorio.dev528355.app520497.extra.PLAYER_TYPE", 0);
					startService(intent);
					
					getEventName();
					getString(R.string.Audio602902_activity_title);
					Analytics.logEvent("Audio", "Play", "Audio602902");
				}
				break;
			case R.id.pause:
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction());
					intent.setClass(this, audioService.getClass());
					startService(intent);
				}
				break;
			case R.id.stop:
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction());
					intent.setClass(this, audioService.getClass());
					startService(intent);
				}
				break;
			case R.id.prev:
				if (isPlayingPlaylist()) {
					Intent intent = new Intent(audioService.getPreviousAction());
					intent.setClass(this, audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
						toast.show();
					}
				}
				break;
			case R.id.next:
				if (isPlayingPlaylist()) {
					Intent intent = new Intent(audioService.getNextAction());
					intent.setClass(this, audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.next(AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
						toast.show();
					}
				}
				break;
			case R.id.indicator_shuffle:
				ShuffleMode shuffleMode = getShuffleMode();
				if (shuffleMode == ShuffleMode.SEQUENTIAL) {
					setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
				break;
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
				default:
					break;
				}
				break;
			default:
				break;
			}
		}
	}

    /**
     * Gate for most UI updates: true only when the service is bound and its list matches this
     * activity's list.
     */
    private boolean isPlayingPlaylist() {
		return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
	}
	
	/**
	 * Repeat and shuffle modes live in this named preferences file, separate from the
	 * getPreferences file that holds the list position.
	 */
	private SharedPreferences getPrefs() {
        return getSharedPreferences("net.mivorio.dev528355.app520497.AudioActivity", Context.MODE_PRIVATE);
	}
	
	/**
	 * The stored mode wins. The playlist, the service and OFF are fallbacks only for a null result
	 * from loadRepeatMode, which happens only when the preferences are null. An unknown stored
	 * name makes valueOf throw.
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

	private RepeatMode loadRepeatMode() {
		RepeatMode repeatMode;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String modeName = prefs.getString("REPEAT_MODE", RepeatMode.OFF.name());
			repeatMode = RepeatMode.valueOf(modeName);
		} else {
			repeatMode = null;
		}
		return repeatMode;
	}
	
	/**
	 * Same order as getRepeatMode, with the mode stored under PLAYLIST_MODE and SEQUENTIAL as the
	 * last fallback.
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

	private ShuffleMode loadShuffleMode() {
		ShuffleMode shuffleMode;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String modeName = prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name());
			shuffleMode = ShuffleMode.valueOf(modeName);
		} else {
			shuffleMode = null;
		}
		return shuffleMode;
	}
    
	/**
	 * Without a TelephonyManager the device counts as having a phone; otherwise only
	 * PHONE_TYPE_NONE means it lacks one.
	 */
	private boolean hasPhone() {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int index) {
		if (playlist != null && playlist.isValidIndex(index)) {
			AudioItem item = playlist.getItem(index);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				String title = getString(R.string.audio_context_menu_track_info);
				menu.add(6, index, 0, title);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);				
			}
			if (showRingtoneOption && hasPhone()) {
				String title = getString(R.string.audio_context_menu_ringtone);
				menu.add(1, index, 0, title);		
			}
			if (showNotificationOption) {
				String title = getString(R.string.audio_context_menu_notification_sound);
				menu.add(2, index, 0, title);			
			}		
			if (showAlarmOption) {
				String title = getString(R.string.audio_context_menu_alarm_sound);
				menu.add(3, index, 0, title);			
			}
			if (showShareOption) {
				String title = getString(R.string.audio_context_menu_share);
				menu.add(4, index, 0, title);			
			}
		}
	}

	/**
	 * Shows pause while this list plays and play otherwise; a true argument is ignored when the
	 * service plays another list.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		boolean playing = isPlaying && isPlayingPlaylist();
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
		}
	}
	
	/**
	 * Shuffle on takes the accent tint and off the secondary color; only the off case resets the
	 * drawable.
	 */
	private void updateShuffleIcon(ShuffleMode shuffleMode) {
		ImageButton shuffleView = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleView != null) {
			int color;
			switch (shuffleMode) {
			case SEQUENTIAL:
				shuffleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				color = secondaryColor;
				break;
			case SHUFFLE:
				color = accentColor;
				break;
			default:
				shuffleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
				return;
			}
			shuffleView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}
	
	/**
	 * ONE_TRACK swaps in its own icon, while OFF and ALL_TRACKS share the plain repeat icon.
	 * ALL_TRACKS and ONE_TRACK end with the accent tint, OFF with the secondary color.
	 */
	private void updateRepeatIcon(RepeatMode repeatMode) {
		ImageView repeatView = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatView != null) {
			int color;
			switch (repeatMode) {
			case OFF:
				repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				color = secondaryColor;
				break;
			case ONE_TRACK:
				repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				color = accentColor;
				break;
			case ALL_TRACKS:
				repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
				color = accentColor;
				break;
			default:
				repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
				return;
			}
			repeatView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}
	
	/**
	 * Applies the mode to the service and this list, updates the icon and stores the mode under
	 * REPEAT_MODE; a null or empty message skips the toast.
	 */
	private void setRepeatMode(RepeatMode repeatMode, String more) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIcon(repeatMode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (more != null && more.length() > 0) {
			showToast(more);
		}
	}
	
	/**
	 * Shuffles this list and, unless isSameAs reports it as this same list, the service's list
	 * too, so a shared list is not shuffled twice. The mode is stored under PLAYLIST_MODE.
	 */
	private void setShuffleMode(ShuffleMode mode, String more) {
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
			if (mode == ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.isSameAs(playlist))) {
				servicePlaylist.shuffle();
			}
		}
		updateShuffleIcon(mode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (more != null && more.length() > 0) {
			showToast(more);
		}
	}
	
	/**
	 * One Toast is created and reused, with its text replaced on each call.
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
	 * Formats the share line: the title, then artist, album and year in brackets with the present
	 * parts joined by commas, then the url when the item has one. Example: title "Song", artist
	 * "Ann", no album, year "1999" and uri "u" give "Song (Ann, 1999) u". Without a title only the
	 * uri is used. The result is always wrapped in the listening_to string, even when it is empty.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String message = "";
		if (item != null) {
			String itemTitle = item.title;
			if (itemTitle != null && itemTitle.length() > 0) {
				String albumName = item.album;
				String artistName = item.artist;
				String year = item.year;
				boolean hasArtistName = artistName != null && artistName.length() > 0;
				boolean hasAlbumName = albumName != null && albumName.length() > 0;
				boolean hasAlbumYear = year != null && year.length() > 0;
				if (hasArtistName || hasAlbumName || hasAlbumYear) {
					message = itemTitle + " (";
					if (hasArtistName) {
						message += artistName;
						if (hasAlbumName) {
							message += ", " + albumName;
						}
						if (hasAlbumYear) {
							message += ", " + year;
						}
					} else if (hasAlbumName) {
						message += albumName;
						if (hasAlbumYear) {
							message += ", " + year;
						}
					} else if (hasAlbumYear) {
						message += year;
					}
					itemTitle = message + ")";
				}
				message = itemTitle;
				if (item.hasUrl()) {
					if (message.length() > 0) {
						message += " ";
					}
					message += item.uri;
				}
			} else {
				String url = item.uri;
				if (url != null && url.length() > 0) {
					message = item.uri;
				}
			} 
		}
		message = getString(R.string.listening_to, message);
		return message;
	}
}
