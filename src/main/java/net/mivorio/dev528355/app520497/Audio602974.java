/*
 * Runs an audio playlist screen. It builds the playlist from resources or gets it from a playlist
 * manager service, shows it in a RecyclerView, and sends play, pause, stop, seek and skip commands
 * to a bound AudioService as explicit service intents. The service reports back through local
 * broadcasts, and the inner receivers turn those into seek bar, time, title and play/pause button
 * updates. A second bound service holds per-track cache state, which a background task checks
 * against files on disk and the player's state. onStart binds both services and registers the
 * receivers, and onStop saves the playlist, unbinds the services and unregisters the receivers.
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
import android.text.format.DateUtils;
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
 * The activity is the click listener for every control button, and the adapter's listener for item
 * clicks and context menus. Most commands go to the service only when isPlaylistActive is true.
 * Otherwise they act on the local playlist or are dropped.
 */
public class Audio602974 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener
{
	private static boolean featureEnabled = true;
	/**
	 * Used only by shouldShowAds, which passes it this activity and the key "none".
	 */
	private static MivorioActivity.AdPolicy accessChecker = new MivorioActivity.AdPolicy();

	/**
	 * Set by applyColors only when it gets a primary color other than -1, and then used as the
	 * music controls' background.
	 */
	private int musicControlsColor;
	/**
	 * The last text given to setTrackTitle. It is saved across recreation. Several handlers
	 * compare it with the no_track string to decide whether a stop or a late text update should
	 * blank the title.
	 */
	private String statusText;

	// Audio service
	private LocalBroadcastManager broadcastManager;
	/**
	 * Filled in by onServiceConnected from the binder's serviceReference. It is never cleared on
	 * unbind, only in onDestroy, so a non-null value does not prove the service is still bound.
	 */
	private AudioService audioService;
	/**
	 * Set when the cache service connects. Context-menu actions call it directly when it is set
	 * and fall back to starting AudioCacheService with an intent when it is null.
	 */
	private AudioCacheService cacheService;
	/**
	 * onStart sets this to true right after calling bindService, before the connection callback
	 * runs. So it marks a binding that was requested rather than a live one, and onStop relies on
	 * that to decide whether to unbind.
	 */
	private boolean cacheBound;
	// Receives messages from the audio service
	private AudioServiceReceiver audioServiceReceiver;
	// Receives messages from the ringtone service
	private SetRingtoneReceiver ringtoneReceiver;
	// Receives messages from the playlist manager service
	private PlaylistManagerReceiver playlistReceiver;
	// Long running task used to synchronize the items in the playlist adapter with the cache
	private CacheSyncTask cacheSyncTask;

	// Strings used to save state during configuration changes
	String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
	/**
	 * Scroll offset of the description in the track info dialog. onSaveInstanceState captures it
	 * while the dialog is showing, and onPrepareDialog scrolls back to it.
	 */
	int trackInfoScrollY;
	AudioItem trackInfoItem; // Non-null while track info is being retrieved, also used to save/restore state
	TrackInfoTask trackInfoTask; // Used to get audio information about the currently selected track, set to null when the task completes
	View trackInfoView;	boolean showingTrackInfo;		

	/**
	 * Compared by isNotLastBadUrl to skip a live-stream lookup for a uri equal to it. It survives
	 * recreation through the saved state bundle.
	 */
	volatile String lastBadUrl;
	/**
	 * Stays at -1 in this code. It is passed to TrackLabels.getLabel for the generic share text
	 * used when nothing is playing.
	 */
	int lastTrackIndex = -1;

	/**
	 * True when the track resources call for expansion through the playlist manager. It decides
	 * whether onRestart reloads and whether onStop saves the playlist.
	 */
	private boolean playlistExpandable;
	/**
	 * onPause resets retainingInstance to false. startPlaybackPending is set to false in onCreate
	 * and cleared after each autoplay attempt.
	 */
	private boolean retainingInstance, startPlaybackPending; // retainingInstance is true if onRetainCustomNonConfigurationInstance was called
	protected RecyclerView recyclerView; // Displays the items in the playlist
	protected LinearLayoutManager layoutManager; // Positions items in the recycler view

	/**
	 * The refresh action item from the options menu. It is null until the menu is created, and
	 * also null when the menu has no refresh action.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Records that a refresh started before the menu existed. onCreateOptionsMenu checks it and
	 * expands the action view once the item is available.
	 */
	private boolean refreshProgressPending;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item. It is set before loading starts
	 * so that it is ready when the menu is built.
	 */
	private boolean needsRefreshAction;

	/**
	 * Both stay at -1 when nothing is pending. They hold the menu group (1 ringtone, 2
	 * notification, 3 alarm) and the track index across the write-settings activity and the
	 * runtime permission request, and every outcome resets them to -1.
	 */
	private int pendingRequestCode = -1, pendingTrackIndex = -1; // Used to keep track of pending requests for which our app requires new permissions

	// Music control buttons
	private Playlist playlist;
	/**
	 * Only ever cleared, when the cache service disconnects.
	 */
	private PendingTask cacheTask;
	private SeekBar seekBar;
	private TextView currentTimeView, totalTimeView, trackTitleView;
	private ImageButton playButton, pauseButton;
	/**
	 * Read from PodcastPreferences in onStart. Every play intent shown here still sends player
	 * type 0.
	 */
	private PlayerType streamType = PlayerType.STREAM;
	private Toast toast = null;
	/**
	 * Both start as the same translucent white and are overwritten by applyThemeColors.
	 * activeColor tints the live controls, inactiveColor the indicators that are off.
	 */
	private int activeColor = 0xdfffffff;
	private int inactiveColor = 0xdfffffff;

	/**
	 * serviceBindingStarted is set before bindService returns. This keeps onStart and playTrack
	 * from binding twice while the connection callback is pending, and lets onStop unbind a
	 * binding that has not connected yet.
	 */
	private boolean serviceBound = false, serviceBindingStarted = false; // Set to true after binding to the audio service
	/**
	 * These flags decide which context and options menu entries are added and which selections
	 * take effect. None of them is changed in this class.
	 */
	private boolean ringtoneEnabled = true, notificationEnabled = true, alarmEnabled = true, shareItemEnabled = true, shareMenuEnabled = true;

	/**
	 * Flipped by the blink timer on each tick, so the current-time label alternates between
	 * visible and invisible while playback is paused.
	 */
	private boolean timeBlinkVisible = false;
	/**
	 * Created on the thread that builds the activity. Posted runnables therefore run on the UI
	 * thread even when the caller is a lookup callback.
	 */
	private final Handler handler = new Handler();
	/**
	 * Display rotation recorded in onCreate.
	 */
	private int initialRotation = -1;
	/**
	 * Track index from the start intent's AutoPlayTrack extra, or -1 for none. It is reset to -1
	 * after the first autoplay attempt, whether or not that attempt plays.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Binding callbacks for AudioService. On connect it updates the UI from the live service,
	 * reconciles the activity's playlist with the service's, and carries out any pending autoplay
	 * request.
	 */
	private ServiceConnection audioConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			// The service must return a ServiceBinder from onBind, or this cast throws
			// ClassCastException.
			ServiceBinder binder = (ServiceBinder)service;
	        audioService = (AudioService)binder.serviceReference.get();
	        serviceBound = true;

			// The UI is refreshed before the playlists are reconciled, so the seek bar and buttons
			// reflect the service immediately, even if the playlist branch below returns nothing
			// to play.
			refreshPlayerUi();
			// Blink the time display while paused
			if (audioService != null)
				if (isPlaylistActive())
					if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
						if (blinkTimer != null)
							blinkTimer.start();

	        // If we have a playlist restore the runtime version, in case user changed options while screen was off
	        if (playlist != null)
	        {
	        	if (audioService != null)
	        	{
	        		// An empty service playlist is treated like a missing one: the service adopts
	        		// the activity's playlist without starting playback.
	        		Playlist backgroundPlaylist = audioService.getPlaylist();
	        		if (backgroundPlaylist == null || backgroundPlaylist.size() == 0)
	        		{
	        			// The audio service has no playlist
	        			// Initialize service with our playlist
	        			audioService.setPlaylist(playlist);
	        			// The retry counter is reset whenever a playlist is handed over, so
	        			// earlier failed attempts do not count against the new one.
	        			audioService.retryCount = 0;
	        			audioService.setAutoPlay(false);
	        		}
	        		else if (playlist.matches(backgroundPlaylist))
	        		{
	        			// Activity and service have the same playlist
	        			// Save service's playlist to activity
	        			playlist = backgroundPlaylist;
	        			// The service keeps its own playlist object, and the activity and adapter
	        			// switch to that object so that both sides see the same current index and
	        			// modes.
	        			audioService.retryCount = 0;
	        			audioService.setAutoPlay(false);
	        			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
	        			if (adapter != null)
	        				adapter.setPlaylist(backgroundPlaylist);
	        		}
					// This is reached whenever both playlists exist, even when they differ. As in
					// updatePlaylistAdapter, the track starts only when the service is stopped, or
					// paused on another playlist; playTrack then switches it to this playlist.
					if (autoPlayTrack >= 0)
					{
						// Start at a specific track which might be different from where we were last playing
						boolean serviceOnSamePlaylist = playlist.matches(audioService.getPlaylist());
						// && binds tighter than ||, so playback starts when the service is
						// stopped, or when it is paused on a different playlist. Example: paused
						// on this playlist gives false || (true && false), so the pause is kept.
						if (audioService.isStopped() || audioService.isPaused() && (serviceOnSamePlaylist == false))
							playTrack(autoPlayTrack);
						// Cleared even when nothing was played, so a later reconnect does not
						// start the track again.
						autoPlayTrack = -1;
						startPlaybackPending = false;
					}
					else if (startPlaybackPending)
					{
						// Start at the beginning of the playlist which might be different from where we were last playing
						playTrack(0);
						startPlaybackPending = false;
					}
	        	}
	        }

	        // Update the indicators to the current settings
	        updateShuffleIndicator(getShuffleMode());
        	// The indicators are redrawn after the reconciliation, because adopting the service's
        	// playlist can change which modes getShuffleMode and getRepeatMode fall back to.
        	updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0)
		{
			// Only the flag is cleared. audioService keeps its reference, so callers that test
			// audioService alone can still reach a disconnected service.
			serviceBound = false;
		}
	};

	/**
	 * Binding callbacks for AudioCacheService. Each connect sets the cache and playlist file
	 * names, then starts a fresh CacheSyncTask against the current playlist.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			ServiceBinder binder = (ServiceBinder)service;
			cacheService = (AudioCacheService)binder.serviceReference.get();
			cacheBound = true;
        	// The index and playlist cache file names are set before the sync task runs, because
        	// the task queries cache entries right away.
        	cacheService.setCacheIndexFile("audio_cache.dat");
        	cacheService.setPlaylistCacheFile("Audio602974_cache.dat");
			// The task reads fields of this activity directly, so its activity field is set before
			// execute. onStop cancels it.
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = Audio602974.this;
			cacheSyncTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0)
		{
			// Cached work is forgotten on disconnect. cacheService itself keeps its reference.
			cacheBound = false;
			cacheTask = null;
		}
	};

	/**
	 * Runs on each BlinkTimer tick while paused. It only flips the label's visibility, and
	 * stopTimeBlink forces the label back to VISIBLE.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
	{
		@Override
		public void run()
		{
			if (currentTimeView != null)
			{
				currentTimeView.setVisibility(timeBlinkVisible ? View.VISIBLE : View.INVISIBLE);
				timeBlinkVisible = !timeBlinkVisible;
			}
		}
	});

	/**
	 * Updates the seek bar and current-time label from the service once a second. It reposts
	 * itself only while the service reports playing, so a pause or stop ends the cycle after one
	 * more update.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					String currentTimeFormatted;
					int trackPosition = audioService.getCurrentPosition();
			        // A position of -1 means the service has none, and the label then shows 0:00.
			        if (trackPosition != -1)
			        {
						seekBar.setProgress(trackPosition);
						currentTimeFormatted = TimeFormatter.format(trackPosition);
			        }
			        else
			        {
						seekBar.setProgress(trackPosition);
						currentTimeFormatted = "0:00";
			        }
					setCurrentTimeText(currentTimeFormatted);
		        	// The next tick is posted on the seek bar itself, so it is tied to that view.
		        	if (audioService.isPlaying())
			        	seekBar.postDelayed(this, 1000);
				}
			}
		}
	};

	/**
	 * Handles the service's local broadcasts: state changes, position changes, now-playing text
	 * and errors. Nothing is done while the service is on another playlist, so those broadcasts
	 * cannot overwrite this screen.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context c, Intent intent)
		{
			String action = intent.getAction();
			if (isPlaylistActive() == false)
				// Playlist changed
				return;
			if ("net.mivorio.dev528355.app520497.broadcast.STATE_CHANGED".equals(action))
			{
				String stateString = intent.getStringExtra("net.mivorio.dev528355.app520497.extra.STATE");
				intent.getIntExtra("net.mivorio.dev528355.app520497.extra.PLAYER_TYPE", 0);

				// Enum.valueOf throws for a null or unknown state extra, so the service must
				// always send one of the PlaybackState names.
				switch (AudioService.PlaybackState.valueOf(stateString))
				{
					// Preparing shows the pause button and resets the time to 0:00 straight away,
					// before the player reports a position.
					case Preparing:
						if (audioService != null)
							setTrackTitle(audioService.getNowPlayingText());
						updatePlayPauseButtons(true);
						stopTimeBlink();
						if (seekBar != null)
							seekBar.setProgress(0);
		        		setCurrentTimeText("0:00");
		        		break;
					case Playing:
						refreshPlayerUi();
						updatePlayPauseButtons(true);
						stopTimeBlink();
		        		break;
					// Paused starts the blink. The blink is stopped again by Preparing, Playing
					// and Stopped.
					case Paused:
						updatePlayPauseButtons(false);
						if (blinkTimer != null)
							blinkTimer.start();
		        		break;
					case Stopped:
						// onStop nulls seekBar, so it is looked up again in case a stop arrives
						// before refreshPlayerUi has run.
						if (seekBar == null)
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						if (seekBar != null)
							seekBar.setProgress(0);
		        		setCurrentTimeText("0:00");
		        		updatePlayPauseButtons(false);
		        		stopTimeBlink();
		        		// The title is blanked on stop unless it already shows the no-track text,
		        		// which is kept.
		        		if (statusText != null && statusText.equals(getString(R.string.no_track)) == false)
		        			setTrackTitle("");
		        		break;
					default:
						break;
				}
				// Update color in listview
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				// Rows are coloured by playback state, so every state change redraws the list.
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else if ("net.mivorio.dev528355.app520497.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					// The service's reported position moves the bar and label directly, without
					// waiting for the next progress tick.
					int seekPosition = intent.getIntExtra("net.mivorio.dev528355.app520497.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					String currentTimeFormatted = TimeFormatter.format(seekPosition);
					setCurrentTimeText(currentTimeFormatted);
				}
			}
			else if ("net.mivorio.dev528355.app520497.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String trackTitle = intent.getStringExtra("net.mivorio.dev528355.app520497.extra.NOW_PLAYING_TEXT");
				// An empty or missing text shows the no-track string. A non-empty text that
				// arrives after a stop is replaced by an empty title, unless the title already
				// reads no-track.
				if (trackTitle == null || trackTitle.length() == 0)
					trackTitle = Audio602974.this.getString(R.string.no_track);
				else
				{
					// A text update may arrive after playback has stopped, ignore it in that case
					if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && statusText != null && statusText.equals(getString(R.string.no_track)) == false)
					trackTitle = "";
				}
				setTrackTitle(trackTitle);
			}
			else if ("net.mivorio.dev528355.app520497.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("net.mivorio.dev528355.app520497.broadcast.ERROR".equals(action))
			{
				// Errors replace the title with the service's message. A null message leaves the
				// title as it was.
				String reason = intent.getStringExtra("net.mivorio.dev528355.app520497.extra.ERROR_MESSAGE");
				if (reason != null)
					setTrackTitle(reason);
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context c, Intent intent)
		{

		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context c, Intent intent)
		{
			String action = intent.getAction();
			if ("net.mivorio.dev528355.app520497.SetRingtoneService.RINGTONE_SET".equals(action))
			{

			}
			else if ("net.mivorio.dev528355.app520497.SetRingtoneService.ERROR".equals(action))
			{

			}
		}
	}

	/**
	 * Reacts to the playlist manager: a loaded or expanded playlist replaces the activity's
	 * playlist, keeps the user's shuffle and repeat modes, and is passed on to the service. A
	 * failed load triggers an expansion.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context c, Intent intent)
		{
			String action = intent.getAction();
			if ("net.mivorio.dev528355.app520497.Audio602974.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Make sure the service keeps playing through all changes to the playlist if it should be playing
				boolean shouldPlay = false;
				// shouldPlay is worked out before the playlist field is replaced. It is true when
				// the service has no playlist, or when the service's playlist matches the
				// activity's old playlist, so the service follows this screen through a reload.
				if (audioService != null)
				{
					Playlist backgroundPlaylist = audioService.getPlaylist();
					if (backgroundPlaylist != null)
						shouldPlay = backgroundPlaylist.matches(playlist);
					else
						shouldPlay = true;
				}
                // Save current cycle modes before updating playlist
                Playlist.RepeatMode oldRepeatMode = getRepeatMode();
                // The modes are read before replacing the playlist because getRepeatMode and
                // getShuffleMode may fall back to fields of the current playlist.
                Playlist.ShuffleMode oldShuffleMode = getShuffleMode();

				Playlist pl = Audio602974_PlaylistManager.getLoadedPlaylist();
		        if (pl != null)
		        {
		        	// From here on, playlist is the new object. syncServicePlaylist therefore
		        	// compares the service's playlist with it through both its argument and the
		        	// field.
		        	playlist = pl;
		        	// Restore cycle modes
        			playlist.repeatMode = oldRepeatMode;
        			playlist.shuffleMode = oldShuffleMode;
					// Update the running playlist if necessary
		        	syncServicePlaylist(playlist);
		        	// The adapter update can also start a pending autoplay, so it runs after the
		        	// service has been given the new playlist.
		        	updatePlaylistAdapter();
		        	updateShuffleIndicator(getShuffleMode());
		        	updateRepeatIndicator(getRepeatMode());
		        	// Only the load path saves here. The expand path asks the manager to save
		        	// afterwards through SAVE_AFTER_EXPANDING.
		        	savePlaylist();

		        	// shouldPlay can only be true when audioService was non-null above, so the
		        	// dereference below is guarded.
		        	if (shouldPlay)
		        	{
			        	audioService.setPlaylist(playlist);
			        	audioService.retryCount = 0;
		        	}
		        	refreshPlayerUi();
					// Blink the time display while paused
					if (audioService != null)
						if (isPlaylistActive())
							if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
								if (blinkTimer != null)
									blinkTimer.start();
		        }
			}
			else if ("net.mivorio.dev528355.app520497.Audio602974.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// With no saved playlist to load, the playlist is rebuilt from resources by
				// expanding it.
				expandPlaylist();
			}
			else if ("net.mivorio.dev528355.app520497.Audio602974.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Make sure the service keeps playing through all changes to the playlist if it should be playing
				boolean shouldPlay = false;
				if (audioService != null)
				{
					Playlist backgroundPlaylist = audioService.getPlaylist();
					if (backgroundPlaylist != null)
						shouldPlay = backgroundPlaylist.matches(playlist);
					else
						shouldPlay = true;
				}

                // Save current cycle modes before updating playlist
                Playlist.RepeatMode oldRepeatMode = getRepeatMode();
                Playlist.ShuffleMode oldShuffleMode = getShuffleMode();

				Playlist pl = Audio602974_PlaylistManager.getLoadedPlaylist();
		        if (pl != null)
		        {
		        	playlist = pl;
		        	// Restore cycle modes
        			playlist.repeatMode = oldRepeatMode;
        			playlist.shuffleMode = oldShuffleMode;
					// Update the running playlist if necessary
		        	syncServicePlaylist(playlist);
		        	updatePlaylistAdapter();
		        	updateShuffleIndicator(getShuffleMode());
		        	updateRepeatIndicator(getRepeatMode());

					if (shouldPlay)
		        	{
			        	audioService.setPlaylist(playlist);
			        	audioService.retryCount = 0;
		        	}
		        }
				// The refresh spinner stops after an expansion result, even when no playlist was
				// available.
				stopRefreshProgress();
			}
			else if ("net.mivorio.dev528355.app520497.Audio602974.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("net.mivorio.dev528355.app520497.Audio602974.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String status = intent.getStringExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.STATUS");
				if (status != null)
				{
					// The status extra must be a PlaylistStatus name, or valueOf throws. Only
					// ERROR_EXPANDING changes the UI, by stopping the refresh spinner.
					PlaylistStatus code = PlaylistStatus.valueOf(status);
					switch (code)
					{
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

	/**
	 * Expands the refresh item's action view when the menu exists. Otherwise it sets
	 * refreshProgressPending so that onCreateOptionsMenu starts it later.
	 */
	private void startRefreshProgress()
	{
		boolean needsStarting = true;
		if (refreshMenuItem != null)
		{
			MenuItemCompat.expandActionView(refreshMenuItem);
			needsStarting = false;
		}
		refreshProgressPending = needsStarting;
	}

	/**
	 * Collapses the spinner if present and always clears the pending flag, so the menu will not
	 * restart it after rebuilding.
	 */
	private void stopRefreshProgress()
	{
		if (refreshMenuItem != null)
			MenuItemCompat.collapseActionView(refreshMenuItem);
		refreshProgressPending = false;
	}

    /**
     * Rebuilds the whole control bar from the service. With a prepared service on this playlist it
     * sets duration, position, times and title and restarts the progress ticks. Otherwise it
     * disables the bar and shows 0:00 and the no-track title.
     */
    private void refreshPlayerUi()
	{
		String currentTimeFormatted;
		int trackDuration, trackPosition;

        // The seek bar is looked up on every call because onStop nulls the cached field.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null)
        {
        	if (audioService != null && isPlaylistActive())
        	{
        		seekBar.setEnabled(true);
	        	if (audioService.isPrepared())
	        	{
					trackDuration = audioService.getDuration();
					seekBar.setMax(trackDuration);
					// The service's text replaces the title only when no title view is cached, or
					// the title is empty or no-track. An error message shown there is kept.
					if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
						setTrackTitle(audioService.getNowPlayingText());
					trackPosition = audioService.getCurrentPosition();
			        if (trackPosition != -1)
			        {
						seekBar.setProgress(trackPosition);
						currentTimeFormatted = TimeFormatter.format(trackPosition);
			        }
			        else
			        {
						seekBar.setProgress(0);
						currentTimeFormatted = "0:00";
			        }
					setCurrentTimeText(currentTimeFormatted);
			        // The total time comes from a second getDuration call. -1 shows 0:00, any
			        // other value is formatted by TimeFormatter.
			        trackDuration = audioService.getDuration();
					currentTimeFormatted = "0:00";
			        if (trackDuration != -1)
						currentTimeFormatted = TimeFormatter.format(trackDuration);
					setTotalTimeText(currentTimeFormatted);
		        	// Progress ticks start only while playing. A paused track shows a fixed
		        	// position.
		        	if (audioService.isPlaying())
			        	seekBar.postDelayed(progressUpdater, 1000);
	        	}
	        	else
	        		seekBar.setProgress(0);
		        // The listener is installed again on each refresh. The new one replaces the old,
		        // and it captures no state of its own.
		        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
		        {
		        	@Override
		        	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch)
		    	    {
		        		// Only user drags seek, so the service's own progress updates cannot feed
		        		// back into seekTo.
		        		if (fromTouch && audioService != null)
		        		{
		        			// The label follows the drag even when the service is on another
		        			// playlist, but the seek itself is only sent for this playlist.
		        			if (isPlaylistActive())
		        				audioService.seekTo(progress);
		        			String currentTimeFormatted = TimeFormatter.format(progress);
		        			setCurrentTimeText(currentTimeFormatted);
		        		}
		    	    }
		        	@Override
		        	public void onStartTrackingTouch(SeekBar seekBar)
		    	    {

		    	    }
		        	@Override
		        	public void onStopTrackingTouch(SeekBar seekBar)
		    	    {

		    	    }
		        });
				updatePlayPauseButtons(audioService.isPlaying());
        	}
    		else
    		{
		        // No active service playlist: the controls are reset, and rows are redrawn so that
		        // no track keeps its playing colour.
		        seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
	    		setTrackTitle(getString(R.string.no_track));
	    		stopTimeBlink();
	    		RecyclerView.Adapter adapter = recyclerView.getAdapter();
	    		if (adapter != null)
	    			adapter.notifyDataSetChanged();
    		}
        }
    }

	/**
	 * The playlist is placed with Audio602974_PlaylistManager.setLoadedPlaylist first, and the
	 * SAVE intent carries only the file name. Calling the setter afterwards would start the save
	 * without the playlist in place.
	 */
	private void savePlaylist()
	{
		Intent intent;

		intent = new Intent("net.mivorio.dev528355.app520497.Audio602974.PlaylistManager.action.SAVE", null, this, Audio602974_PlaylistManager.class);
		intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.FILENAME", "Audio602974_playlist.json");
		Audio602974_PlaylistManager.setLoadedPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Stops the blink only when the time label exists, and leaves it visible so that a pause
	 * ending mid-blink does not hide the time.
	 */
	private void stopTimeBlink()
	{
		if (blinkTimer != null)
		{
	    	if (currentTimeView != null)
	    	{
	    		blinkTimer.stop();
	    		currentTimeView.setVisibility(View.VISIBLE);
	    	}
		}
	}

	/**
	 * Builds the listening_to text as the title, then artist, album and year in parentheses, then
	 * the uri when hasUrl. Example: title Song, artist A, year 1999, no album, hasUrl false gives
	 * "Song (A, 1999)". An item with no title uses its uri alone.
	 */
	private String buildNowPlayingText(AudioItem item)
	{
		String trackTitle = "";
		if (item != null)
		{
			String title = item.title;
			if (title != null && title.length() > 0)
			{
				String trackArtist = item.artist, trackAlbum = item.album, trackYear = item.year;
				boolean artistExists = trackArtist != null && trackArtist.length() > 0;
				boolean albumExists = trackAlbum != null && trackAlbum.length() > 0;
				boolean yearExists = trackYear != null && trackYear.length() > 0;

				if (artistExists || albumExists || yearExists)
				{
					// Only the fields that exist are joined with ", ", so no empty slot or stray
					// comma appears.
					title += " (";
					if (artistExists)
					{
						title += trackArtist;
						if (albumExists)
							title += ", " + trackAlbum;
						if (yearExists)
							title += ", " + trackYear;
					}
					else if (albumExists)
					{
						title += trackAlbum;
						if (yearExists)
							title += ", " + trackYear;
					}
					else if (yearExists)
						title += trackYear;
					title += ")";
				}
				// The uri is appended after a space only when hasUrl reports one.
				if (item.hasUrl())
				{
					if (title.length() > 0)
						title += " ";
					title += item.uri;
				}
				trackTitle = title;
			}
			else
			{
				String url = item.uri;
				if (url != null && url.length() > 0)
					trackTitle = item.uri;
			}
		}
		return getString(R.string.listening_to, trackTitle);
	}

	/**
	 * Asks the playlist manager to load the saved JSON playlist. onCreate passes 0 when the track
	 * info dialog or a lookup was active, and DAY_IN_MILLIS otherwise. onRestart always passes
	 * DAY_IN_MILLIS.
	 */
	private void loadPlaylist(long maxAgeMillisecs)
	{
		Intent intent;

		intent = new Intent("net.mivorio.dev528355.app520497.Audio602974.PlaylistManager.action.LOAD", null, this, Audio602974_PlaylistManager.class);
		intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.FILENAME", "Audio602974_playlist.json");
		intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
		startService(intent);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// 50 is the request code used by requestWriteSettingsPermission when it opens the system
		// write-settings screen.
		if (requestCode == 50)
		{
			if (canWriteSettings())
			{
				// With permission now granted, the saved group and track go on to the storage
				// permission check. If the user declined, both pending values are cleared.
				if (pendingRequestCode != -1)
				{
					if (pendingTrackIndex != -1)
					{
						checkStoragePermissionAndSetSound(pendingRequestCode, pendingTrackIndex);
					}
				}
			}
			else
			{
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Dispatches the control buttons by view id. Play, pause and stop go to the service as
	 * intents. Previous and next go to the service when it is on this playlist, and otherwise only
	 * move the local cursor.
	 */
	@Override
    public void onClick(View v)
    {
    	Intent intent;

    	if (v != null)
    	{
	    	int viewId = v.getId();

	    	if (viewId == R.id.play)
	    	{
	    		if (audioService != null)
	    		{
	    			// Play always puts the activity's playlist on the service first and starts at
	    			// its current index, or 0 when there is no playlist.
	    			audioService.setPlaylist(playlist);
	    			audioService.retryCount = 0;
					intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
		    		intent.putExtra("net.mivorio.dev528355.app520497.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
		    		intent.putExtra("net.mivorio.dev528355.app520497.extra.PLAYER_TYPE", 0);
					startService(intent);
					getEventName();
					String category = "Audio";
					String action = getString(R.string.Audio602974_activity_title);
					String label = "Audio602974";

					Analytics.logEvent(category, "Play", label);
	    		}
	    	}
	    	else if (viewId == R.id.pause)
	    	{
	    		if (audioService != null)
	    		{
					intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
	    		}
	    	}
	    	else if (viewId == R.id.stop)
	    	{
	    		if (audioService != null)
	    		{
					intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
	    		}
	    	}
	    	else if (viewId == R.id.prev)
	    	{
	    		// Skipping without an active service playlist moves only the local current index
	    		// and redraws the rows. Nothing is sent to the service.
	    		if (isPlaylistActive())
				{
					intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else if (playlist != null)
	    		{
	    			playlist.previous();
	    			// Update color in listview
	    			RecyclerView.Adapter adapter = recyclerView.getAdapter();
	    			if (adapter != null)
	    				adapter.notifyDataSetChanged();
	    		}
	    		else
		    		Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	    	}
	    	else if (viewId == R.id.next)
	    	{
	    		if (isPlaylistActive())
				{
					intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				}
	    		else if (playlist != null)
	    		{
	    			playlist.next(Playlist.AdvanceReason.MANUAL);
	    			// Update color in listview
	    			RecyclerView.Adapter adapter = recyclerView.getAdapter();
	    			if (adapter != null)
	    				adapter.notifyDataSetChanged();
	    		}
	    		else
		    		Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	    	}
	    	else if (viewId == R.id.indicator_shuffle)
	    	{
	    		// The shuffle button toggles between SEQUENTIAL and SHUFFLE and shows a toast for
	    		// the new state.
	    		Playlist.ShuffleMode shuffleMode = getShuffleMode();
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				else
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
	    	}
	    	else if (viewId == R.id.indicator_repeat)
	    	{
	    		// The repeat button cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF.
	    		Playlist.RepeatMode repeatMode = getRepeatMode();				
				switch (repeatMode)
				{
			    	case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
			    		break;
			    	case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
			    		break;
			    	case ALL_TRACKS:
			    		setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
			    		break;
			    	default:
			    		break;
				}
	    	}
    	}
    }

	/**
	 * The menu item id carries the track index, and the group id picks the action that
	 * onContextItemSelected runs.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int cmi)
	{
		if (playlist != null && playlist.isValidIndex(cmi))
		{
			AudioItem item = playlist.getItem(cmi);
			if (item != null)
			{
				menu.setHeaderTitle(item.title);
				// Group 6: track info
				menu.add(6, cmi, Menu.NONE, R.string.audio_context_menu_track_info);
			}
			else
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			// Groups 1 to 4: ringtone, notification sound, alarm sound, share
			if (ringtoneEnabled && isPhoneDevice())
				menu.add(1, cmi, Menu.NONE, R.string.audio_context_menu_ringtone);
			// The ringtone entry above also requires isPhoneDevice. Notification, alarm and share
			// entries depend only on their flags.
			if (notificationEnabled)
				menu.add(2, cmi, Menu.NONE, R.string.audio_context_menu_notification_sound);
			if (alarmEnabled)
				menu.add(3, cmi, Menu.NONE, R.string.audio_context_menu_alarm_sound);
			if (shareItemEnabled)
				menu.add(4, cmi, Menu.NONE, R.string.audio_context_menu_share);
		}
	}

    /**
     * Group ids choose the action and item ids carry the track index. Groups 11 to 19 are handled
     * here as well, even though onCreateItemContextMenu adds only groups 1 to 4 and 6.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int cmi = item.getItemId();
        // A -1 id carries no track and goes straight to the superclass.
        if (cmi != -1)
        {
        	int group = item.getGroupId();
        	Intent intent = null;
        	switch (group)
        	{
        		case 1: // Ringtone
        			if (ringtoneEnabled)
        			{
        				// Setting a system sound needs write-settings permission first. Without it
        				// the request is remembered and the user is sent to the settings screen.
        				// With it, the flow goes on to the storage permission check.
        				if (canWriteSettings())
        					checkStoragePermissionAndSetSound(1, cmi);
        				else
        					requestWriteSettingsPermission(1, cmi);
        			}
        			break;
        		// The else pairs with the inner canWriteSettings test, and break runs either way.
        		// A disabled notification option does nothing and does not ask for permission.
        		case 2: // Notification sound
        			if (notificationEnabled)
            			if (canWriteSettings())
        					checkStoragePermissionAndSetSound(2, cmi);
        				else
        					requestWriteSettingsPermission(2, cmi);        			break;
        		case 3: // Alarm sound
        			if (alarmEnabled)
            			if (canWriteSettings())
        					checkStoragePermissionAndSetSound(3, cmi);
        				else
        					requestWriteSettingsPermission(3, cmi);        			break;
        		case 4: // Share
        			if (shareItemEnabled)
        			{
        				if (playlist != null)
        				{
	        				AudioItem audioItem = playlist.getItem(cmi);
	        				if (audioItem != null)
	        				{
	        					String trackTitle = buildNowPlayingText(audioItem);
	        					// The share text is replaced by a generic label only if
	        					// buildNowPlayingText returns an empty string.
	        					if (trackTitle.length() == 0)
	        						trackTitle = getString(R.string.listening_to, TrackLabels.getLabel(this, lastTrackIndex));
	        					intent = new Intent(android.content.Intent.ACTION_SEND);
	        					intent.setType("text/plain");
	        					intent.putExtra(Intent.EXTRA_TEXT, trackTitle);
	        				}
	        				else
	        					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        				}
        				else
        					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        				if (intent != null)
        					startActivity(intent);
        			}
        			break;
        		// Dialog 3 is the progress dialog. Preparing it in onPrepareDialog starts the
        		// lookup for trackInfoItem, which is why that field is set first.
        		case 6: // Track info
    				if (playlist != null)
        			{
        				AudioItem audioItem = playlist.getItem(cmi);
        				if (audioItem != null)
        				{
        					trackInfoItem = audioItem;
        					showDialog(3);
        				}
        			}
        			break;
        		case 11: // Download and play
        			{
	    				if (playlist != null)
	    				{
	    					AudioItem audioItem = playlist.getItem(cmi);
	    					// Download-and-play is refused for items that are not cacheable and
	    					// for live streams.
	    					if (audioItem != null && audioItem.isCacheable() && audioItem.type.isLiveStream() == false)
	        				{
	        					// Each PendingIntent gets its own request code, so two queued
	        					// downloads do not share one play intent.
	        					int uniqueId = RequestCodes.next();
	        					// This local copy shadows the field within this case.
	        					Playlist playlist = this.playlist;
	        					String streamTitle = audioItem.title;
				        		Intent playIntent = new Intent("net.mivorio.dev528355.app520497.audio.action.PLAY", null, this, AudioService.class);
				        		playIntent.putExtra("net.mivorio.dev528355.app520497.extra.TRACK_INDEX", cmi);
				        		playIntent.putExtra("net.mivorio.dev528355.app520497.extra.PLAYER_TYPE", 0);
				        		if (playlist != null)
				        			playIntent.putExtra("net.mivorio.dev528355.app520497.extra.PLAYLIST_ID", playlist.id);
				        		playIntent.putExtra("net.mivorio.dev528355.app520497.extra.PLAYLIST_MANAGER_PREFIX", Audio602974_PlaylistManager.getActionPrefix());
			        			if (streamTitle != null && streamTitle.isEmpty() == false)
			        				playIntent.putExtra("net.mivorio.dev528355.app520497.extra.TITLE", streamTitle);
				        		Intent loadIntent = Audio602974_PlaylistManager.createLoadIntent(this, "Audio602974_playlist.json");
				        		// The load intent travels as a PendingIntent too, and gets a
				        		// separate request code.
				        		playIntent.putExtra("net.mivorio.dev528355.app520497.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
	        					PendingIntent pi = PendingIntent.getService(this, uniqueId, playIntent, 0);
	        					if (pi != null)
	        					{
	        						// The cache service is called directly when bound. Otherwise
	        						// the same request is sent as a DOWNLOAD intent with autoplay
	        						// set and the play PendingIntent attached.
	        						if (cacheService != null)
	        							cacheService.download(audioItem.uri, false, true, pi);
	        						else
	           						{
	        							String fromUrl = audioItem.uri;
	        							intent = new Intent("net.mivorio.dev528355.app520497.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
	        							intent.putExtra("net.mivorio.dev528355.app520497.extra.FROM_URI", fromUrl);
	        							intent.putExtra("net.mivorio.dev528355.app520497.extra.AUTOPLAY", true);
	        							intent.putExtra("net.mivorio.dev528355.app520497.extra.AUTOPLAY_INTENT", pi);
	        							startService(intent);
	        						}
	        	   	    			getEventName();
	        	   	    			getString(R.string.Audio602974_activity_title);
	        	   					Analytics.logEvent("Audio", "Play", "Audio602974");
	        					}
	    						else
		                			Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
	        				}
	    				}
        			}
        			break;
        		case 12: // Download
        			{
	    				if (playlist != null)
	    				{
	    					AudioItem audioItem = playlist.getItem(cmi);
	    					// As with group 11, only cacheable items that are not live streams are
	    					// queued. A plain download has no autoplay intent.
	    					if (audioItem != null && audioItem.isCacheable() && audioItem.type.isLiveStream() == false)
	    						if (cacheService != null)
	    							cacheService.queueDownload(audioItem.uri);
	    						else
	    						{
	    							String fromUrl = audioItem.uri;
	    							intent = new Intent("net.mivorio.dev528355.app520497.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
	    							intent.putExtra("net.mivorio.dev528355.app520497.extra.FROM_URI", fromUrl);
	    							intent.putExtra("net.mivorio.dev528355.app520497.extra.AUTOPLAY", false);
	    							startService(intent);
	    						}
	    				}
        			}
        			break;
        		case 13: // Update cached track
        			{
	    				// Refreshing a cached track needs the bound cache service. Unlike download
	    				// and delete, it has no intent fallback.
	    				if (playlist != null && cacheService != null)
	    				{
	    					AudioItem audioItem = playlist.getItem(cmi);
	    					if (audioItem != null)
	    						cacheService.downloadFile(audioItem.uri);
	    				}
        			}
    				break;
        		// Groups 14 and 15 both play the chosen track and log a Play event.
        		case 14:
        		case 15: // Play track
   					playTrack(cmi);
   	    			getEventName();
   	    			getString(R.string.Audio602974_activity_title);
   					Analytics.logEvent("Audio", "Play", "Audio602974");
   					break;
        		// Pause is sent only when the service is on this playlist and the chosen row is
        		// its current track. Autoplay and retries are reset first so that playback does
        		// not resume by itself.
        		case 16: // Pause stream
    				if (audioService != null && playlist != null)
    				{
    					if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(cmi))
    	    			{
    		    			audioService.retryCount = 0;
    		    			audioService.setAutoPlay(false);
    						intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
    						startService(intent);
    	    			}
    				}
    				break;
        		case 17: // Stop stream
    				if (audioService != null && playlist != null)
    				{
    					if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(cmi))
    	    			{
    		    			audioService.retryCount = 0;
    		    			audioService.setAutoPlay(false);
    						intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
    						startService(intent);
    	    			}
    				}
    				break;
        		// On the current track, force-stop rewinds the player to 0 and resets that uri's
        		// download progress. On any other track only the progress is reset, and only if
        		// the cache service is bound. The rows are redrawn whenever something changed.
        		case 18: // Force stop stream
        			{
        				boolean updateNeeded = false;
        				if (audioService != null && playlist != null)
        				{
        					if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(cmi))
        	    			{
        		    			audioService.retryCount = 0;
        		    			audioService.setAutoPlay(false);
        		    			audioService.seekTo(0);
        		    			if (cacheService != null)
        		    				cacheService.setDownloadProgress(playlist.getUri(cmi), 0);
        		    			updateNeeded = true;
        	    			}
        					else if (cacheService != null)
        					{
        		    			cacheService.setDownloadProgress(playlist.getUri(cmi), 0);
        		    			updateNeeded = true;
        					}
        					if (updateNeeded)
        					{
        		    			RecyclerView.Adapter adapter = recyclerView.getAdapter();
        		    			if (adapter != null)
        		    				adapter.notifyDataSetChanged();
        					}
        				}
        			}
    				break;
        		case 19: // Delete cached track
        			{
	    				if (playlist != null)
	    				{
	    					AudioItem audioItem = playlist.getItem(cmi);
	    					if (audioItem != null)
	    						if (cacheService != null)
	    	            			cacheService.delete(audioItem.uri);
	    	            		else
		            			{
		        					String fromUrl = audioItem.uri;
		        					intent = new Intent("net.mivorio.dev528355.app520497.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
		        					intent.putExtra("net.mivorio.dev528355.app520497.extra.FROM_URI", fromUrl);
		        					startService(intent);
		            			}
	    				}
        			}
    				break;
        		// Unknown groups go to the superclass, whose result is returned instead of true.
        		default:
        			return super.onContextItemSelected(item);
        	}
        	return true;
        }
        return super.onContextItemSelected(item);
    }

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The broadcast manager must exist before onStart registers the receivers with it.
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setActivityTitle(R.string.Audio602974_activity_title);

		// Inflate the music controls
        ViewStub contentAdStub = (ViewStub)findViewById(R.id.music_controls);
        // The stub is replaced by the music controls layout. NO_ID keeps the stub's id out of the
        // inflated view, and a failed inflate hides the stub.
        if (contentAdStub != null)
        {
            contentAdStub.setLayoutResource(R.layout.music_controls);
            contentAdStub.setInflatedId(View.NO_ID);
        	if (contentAdStub.inflate() == null)
        		contentAdStub.setVisibility(View.GONE);
        }

        // Each button is found once, and this activity handles clicks for all of them in onClick.
        if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);

		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);

		ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
		if (prevButton != null)
			prevButton.setOnClickListener(this);

		ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		if (nextButton != null)
			nextButton.setOnClickListener(this);

		ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null)
			shuffleButton.setOnClickListener(this);

		ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
		if (repeatButton != null)
			repeatButton.setOnClickListener(this);

		// recyclerView is used without null checks in several methods, so the content layout must
		// contain R.id.recycler.
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Becomes true when a track info lookup was in progress during recreation. The saved
        // playlist is then reloaded with a max age of 0.
        boolean updateAutomatically = false;
        // Restore common state
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadUrl = savedInstanceState.getString("LastBad7Html");

			// A non-null item here means the lookup was cut off by recreation. onPrepareDialog
			// uses it to start the lookup again.
			trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			updateAutomatically = trackInfoItem != null;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			// The saved title is shown right away, so the bar does not flash the no-track text
			// before the service reconnects.
			if (statusText != null)
				setTrackTitle(statusText);
			refreshProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needsRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// Restore state from intent
		Intent startIntent = getIntent();
		if (startIntent != null)
		{
			// -1 when the extra is missing. Otherwise the track starts once both the playlist and
			// the service are available.
			autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
			startIntent.getBooleanExtra("fromNotification", false);
		}
		startPlaybackPending = false;

		// If the manager is idle, the playlist comes from a load (expandable tracks) or is built
		// at once from resources. If the manager is busy, whatever playlist it holds is shown, and
		// its broadcast finishes the job.
		if (Audio602974_PlaylistManager.isLoadingOrExpanding(this) == false)
		{
			// Neither loading nor expanding so set the expandable flag based on current track types then either expand or restore
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio602974_track_types, R.array.Audio602974_track_files);
			if (playlistExpandable)
			{
				// Set needsRefreshAction flag before loading so that the flag is ready to use when loading completes
				needsRefreshAction = true;
				// A max age of 0 is passed when track info was showing or being fetched. Otherwise
				// DAY_IN_MILLIS, 86,400,000 ms, is passed.
				loadPlaylist(showingTrackInfo || updateAutomatically ? 0 : DateUtils.DAY_IN_MILLIS);
			}
			else
			{
				// Non-expandable tracks are built here, from the files, titles, descriptions and
				// types arrays, with the stored shuffle and repeat modes. No broadcast is awaited.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.id = "Audio602974/playlist_51";
				expander = expander.fromResources(this, R.array.Audio602974_track_files, R.array.Audio602974_track_titles, R.array.Audio602974_track_descriptions, R.array.Audio602974_track_types);
				expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				expander.shuffleMode = shuffleMode;
				expander.repeatMode = repeatMode;
				expander.name = getClass().getName();
				playlist = expander.build();
				updatePlaylistAdapter();
			}
		}
		else
		{
			// Already loading or expanding; on a fresh start check if playlist is expandable and set initial needsRefreshAction flag
			if (savedInstanceState == null)
			{
				// A fresh start with the manager already busy still needs the flags, so the
				// refresh item appears when the menu is built.
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio602974_track_types, R.array.Audio602974_track_files);
				needsRefreshAction = playlistExpandable;
			}
			playlist = Audio602974_PlaylistManager.getLoadedPlaylist();
			if (playlist != null)
				updatePlaylistAdapter();
			// If the manager is expanding, the refresh spinner is shown. When the menu does not
			// exist yet, startRefreshProgress records it as pending.
			if (Audio602974_PlaylistManager.isExpanding(this))
				startRefreshProgress();
		}

		// Allow the volume keys to control this activity's current stream
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Request a ContentAd to fill the space above the ad layout
        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            initialRotation = display.getRotation();

		// -1 tells applyThemeColors to take the active colour from the toolbar theme's contrast
		// colour.
		applyThemeColors(-1);
	}

	/**
	 * Dialog 2 shows the gathered track info, and dialog 3 is the spinner shown during the lookup.
	 * showTrackInfoDialog removes 3 and shows 2.
	 */
	@Override
	protected Dialog onCreateDialog(int which)
	{
		Dialog dialog;
		switch (which)
		{
			case 2: // Track info
				{
					// The info view is kept in a field so that onPrepareDialog can fill it and
					// onSaveInstanceState can read its scroll position.
					trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
					dialog = new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							// Dismissing or cancelling the info dialog clears showingTrackInfo, so
							// it is not shown again after recreation.
							showingTrackInfo = false;
						}
					}).setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							showingTrackInfo = false;
						}
					}).create();
				}
				break;
			case 3: // Waiting for track info
				{
					ProgressDialog pd = new ProgressDialog(this);
					dialog = pd;
					pd.setMessage(getString(R.string.getting_track_info));
					pd.setIndeterminate(true);
					pd.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							// Cancelling the spinner cancels the lookup and forgets its item.
							// removeDialog makes the next lookup build a new spinner.
							if (trackInfoTask != null)
							{
								trackInfoTask.cancel(true);
								trackInfoTask = null;
								trackInfoItem = null;
		            			removeDialog(3);
							}
						}
					});
				}
				break;
			default:
				dialog = super.onCreateDialog(which);
				break;
		}
		return dialog;
	}

    /**
     * Inflates the options menu. The share action is shown or removed according to
     * shareMenuEnabled, and the refresh item is kept only when needsRefreshAction is set.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
    	MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareMenuEnabled)
		{
			// Show share action if the share menu option is enabled
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null)
				{
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
			menu.removeItem(R.id.share);
		// The refresh item is kept in a field for the spinner calls. A refresh started before the
		// menu existed is started again here.
		if (needsRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshProgressPending)
				startRefreshProgress();
		}
		else
		{
			// With no refresh action the field is cleared, so the spinner calls do nothing.
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.createOptionsMenu(inflater, menu);
    }

    @Override
    public void onDestroy()
    {
        // The lookup is cancelled and its item cleared, so a late result cannot act on a destroyed
        // activity.
        if (trackInfoTask != null)
        {
        	trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
    	trackInfoItem = null;
		audioService = null;
		if (blinkTimer != null)
		{
			blinkTimer.stop();
		}
		super.onDestroy();
    }

    /**
     * Handles the options menu. Share, stop, repeat, refresh and current-track report themselves
     * as handled. The shuffle entries leave consumed false, so the superclass also receives them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
    	boolean consumed = false;

    	Intent intent = null;
    	Playlist.RepeatMode repeatMode;
    	Playlist.ShuffleMode shuffleMode;
        switch (item.getItemId())
        {
        	case R.id.share:
                // Share text priority: the prepared service's now-playing text plus the current
                // item's uri. Then the text built for the playlist's current item. Then a generic
                // listening_to label when both give nothing.
                String nowPlaying = "";
                if (audioService != null && audioService.isPrepared())
                {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && trackTitle.equals(getString(R.string.no_track)) == false)
                    	nowPlaying = getString(R.string.listening_to, trackTitle);
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.hasUrl())
                    {
                    	if (nowPlaying.length() > 0)
                    		nowPlaying += " ";
                    	nowPlaying += audioItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
					nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
                // If nothing is playing, give a general recommendataion
                if (nowPlaying.length() == 0)
					nowPlaying = getString(R.string.listening_to, TrackLabels.getLabel(this, lastTrackIndex));
				intent = new Intent(android.content.Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
				startActivity(intent);
				consumed = true;
				break;
        	case R.id.stop:
	    		if (audioService != null)
	    		{
					intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
	    		}
    			consumed = true;
        		break;
        	case R.id.shuffle_mode_off:
        		shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        		setShuffleMode(shuffleMode, null);
        		break;
         	case R.id.shuffle_mode_on:
        		shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        		setShuffleMode(shuffleMode, null);
        		break;
         	case R.id.repeat_mode_off:
        		// Repeat changes made from the menu need a playlist. Without one the event falls
        		// through to the superclass.
        		if (playlist != null)
        		{
        			repeatMode = Playlist.RepeatMode.OFF;
            		setRepeatMode(repeatMode, null);
            		consumed = true;
        		}
        		break;
        	case R.id.repeat_mode_single:
        		if (playlist != null)
        		{
        			repeatMode = Playlist.RepeatMode.ONE_TRACK;
            		setRepeatMode(repeatMode, null);
            		consumed = true;
        		}
        		break;
        	case R.id.repeat_mode_all:
        		if (playlist != null)
        		{
        			repeatMode = Playlist.RepeatMode.ALL_TRACKS;
            		setRepeatMode(repeatMode, null);
            		consumed = true;
        		}
        		break;
        	case R.id.goto_current_track:
        		Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        		consumed = true;
        		break;
        	case R.id.refresh:
        		// The list position is saved before expanding, so restoreListPosition can return
        		// to it when the adapter gets the new playlist.
        		saveListPosition();
        		expandPlaylist();
				getEventName();
				String category = "Audio";
				String action = getString(R.string.Audio602974_activity_title);
				String label = "Audio602974";

				Analytics.logEvent(category, "Refresh", label);
        		consumed = true;
        		break;
        	default:
        		break;
        }
        if (consumed)
        	return consumed;

        return super.onOptionsItemSelected(item);
    }

	@Override
	public void onPause()
	{
        super.onPause();
        // The list position and playlist state are saved on every pause, so they survive however
        // the activity is stopped.
        saveListPosition();
        retainingInstance = false;
	}

    /**
     * For dialog 2, fills the info view from the trackInfo fields and hides each section whose
     * value is empty. For dialog 3, starts the lookup that fits the item: stream, asset or remote.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		switch (id)
		{
			case 2: // Track info
				// The info view is filled only while showingTrackInfo is true, so a dialog
				// restored after being dismissed keeps its old contents.
				if (showingTrackInfo)
				if (trackInfoView != null)
				{
					TextView trackTitleView = (TextView)trackInfoView.findViewById(R.id.title_text);
					if (trackTitleView != null)
					{
						// An empty or missing title shows the track_has_no_title string rather
						// than a blank line.
						trackTitleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
					}

					// Each section's heading, divider and text change visibility together, so an
					// empty value leaves no orphaned heading.
					View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
					View artistLineView = trackInfoView.findViewById(R.id.artist_line);
					TextView artistTitleView = (TextView)trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0)
					{
						if (artistHeadingView != null)
							artistHeadingView.setVisibility(View.VISIBLE);
						if (artistLineView != null)
							artistLineView.setVisibility(View.VISIBLE);
						if (artistTitleView != null)
						{
							artistTitleView.setText(trackInfoArtist);
							artistTitleView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (artistHeadingView != null)
							artistHeadingView.setVisibility(View.GONE);
						if (artistLineView != null)
							artistLineView.setVisibility(View.GONE);
						if (artistTitleView != null)
							artistTitleView.setVisibility(View.GONE);
					}

					View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
					View albumLineView = trackInfoView.findViewById(R.id.album_line);
					TextView albumTitleView = (TextView)trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
					{
						if (albumHeadingView != null)
							albumHeadingView.setVisibility(View.VISIBLE);
						if (albumLineView != null)
							albumLineView.setVisibility(View.VISIBLE);
						if (albumTitleView != null)
						{
							albumTitleView.setText(trackInfoAlbum);
							albumTitleView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (albumHeadingView != null)
							albumHeadingView.setVisibility(View.GONE);
						if (albumLineView != null)
							albumLineView.setVisibility(View.GONE);
						if (albumTitleView != null)
							albumTitleView.setVisibility(View.GONE);
					}

					View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
					View yearLineView = trackInfoView.findViewById(R.id.year_line);
					TextView yearTitleView = (TextView)trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0)
					{
						if (yearHeadingView != null)
							yearHeadingView.setVisibility(View.VISIBLE);
						if (yearLineView != null)
							yearLineView.setVisibility(View.VISIBLE);
						if (yearTitleView != null)
						{
							yearTitleView.setText(trackInfoYear);
							yearTitleView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (yearHeadingView != null)
							yearHeadingView.setVisibility(View.GONE);
						if (yearLineView != null)
							yearLineView.setVisibility(View.GONE);
						if (yearTitleView != null)
							yearTitleView.setVisibility(View.GONE);
					}

					View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastTitleView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
					{
						if (shoutcastHeadingView != null)
							shoutcastHeadingView.setVisibility(View.VISIBLE);
						if (shoutcastLineView != null)
							shoutcastLineView.setVisibility(View.VISIBLE);
						if (shoutcastTitleView != null)
						{
							shoutcastTitleView.setText(trackInfoShoutcast);
							shoutcastTitleView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (shoutcastHeadingView != null)
							shoutcastHeadingView.setVisibility(View.GONE);
						if (shoutcastLineView != null)
							shoutcastLineView.setVisibility(View.GONE);
						if (shoutcastTitleView != null)
							shoutcastTitleView.setVisibility(View.GONE);
					}

					View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionTitleView = (TextView)trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0)
					{
						if (descriptionHeadingView != null)
							descriptionHeadingView.setVisibility(View.VISIBLE);
						if (descriptionLineView != null)
							descriptionLineView.setVisibility(View.VISIBLE);
						if (descriptionTitleView != null)
						{
							descriptionTitleView.setText(trackInfoDescription);
							descriptionTitleView.setVisibility(View.VISIBLE);
							// If we have a description scroll back to the previous position
							final ScrollView a = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
							if (a != null)
							{
					            // The scroll is posted so that it runs after layout. Before layout
					            // the ScrollView has no height and scrollTo would be clamped to 0.
					            a.post(new Runnable()
				                {
				                    @Override
				                    public void run()
				                    {
				                        a.scrollTo(0, trackInfoScrollY);
				                    }
				                });
							}
						}
					}
					else
					{
						if (descriptionHeadingView != null)
							descriptionHeadingView.setVisibility(View.GONE);
						if (descriptionLineView != null)
							descriptionLineView.setVisibility(View.GONE);
						if (descriptionTitleView != null)
							descriptionTitleView.setVisibility(View.GONE);
					}
				}
				break;
			case 3: // Waiting for track info
				{
					// The lookup uses the item saved by the context menu or the restored state. A
					// null item means nothing is pending and the spinner is removed.
					final AudioItem item = trackInfoItem;
					if (item != null)
					{
						if (item.type.isLiveStream())
						{
							// A stream whose uri matches lastBadUrl, or whose uri is null, is not
							// queried. Its dialog opens at once with an empty result.
							if (isNotLastBadUrl(item.uri))
							{
								trackInfoItem = item;
								StreamInfoTask streamTask = new StreamInfoTask(new Audio602974_TrackInfoResultListener(this, item));
								trackInfoTask = streamTask;
								streamTask.execute(item.uri);
							}
							else
								showTrackInfoDialog(item, LoadResult.empty());
							// A live stream always leaves here, so the asset and remote paths
							// below handle only non-stream items.
							break;
						}
						trackInfoItem = item;
						TrackInfoListener listener = new Audio602974_TrackInfoCallback(this, item);
						// Asset items are opened from the APK. The path is prefixed with the
						// playlist's folder when that folder is set and not empty.
						if (item.isAsset())
						{
							AssetInfoTask assetTask = new AssetInfoTask(listener);
							trackInfoTask = assetTask;
							try
							{
								String assetPath = item.uri;
								String assetFolderPath = playlist != null ? playlist.folder : null;
								if (assetFolderPath != null && "".equals(assetFolderPath) == false)
									assetPath = assetFolderPath + "/" + assetPath;
								// openFd throws IOException when the asset cannot be opened. The
								// catch below clears the lookup and shows an empty result instead.
								AssetFileDescriptor descriptor = getAssets().openFd(assetPath);
								assetTask.execute(new AssetFileDescriptor[]{descriptor});
							}
							catch (IOException e)
							{
								e.printStackTrace();
								trackInfoTask = null;
								trackInfoItem = null;
			        			// The fallback dialog is posted rather than shown here, because
			        			// this runs inside onPrepareDialog of the spinner.
			        			if (handler != null)
				        			handler.post(new Runnable()
				        			{
				        				@Override
				        				public void run()
				        				{
				        					showTrackInfoDialog(item, LoadResult.empty());
				        				}
				        			});
							}
							break;
						}
						// Any other item is looked up remotely by its uri, with the same callback
						// as the asset path.
						RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
						trackInfoTask = remoteTask;
						remoteTask.execute(item.uri);
					}
					else
					{
	        			// Removing the dialog is posted, since dialog 3 is still being prepared at
	        			// this point.
	        			if (handler != null)
		        			handler.post(new Runnable()
		        			{
		        				@Override
		        				public void run()
		        				{
			    					removeDialog(3);
		        				}
		        			});
					}
				}
				break;
			default:
				break;
		}
	}

    /**
     * Ticks the shuffle and repeat entries that match the current modes each time the menu opens.
     * ONE_TRACK maps to repeat_mode_single and ALL_TRACKS to repeat_mode_all, and any other mode
     * ticks repeat_mode_off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null)
		{
			SubMenu submenu = item.getSubMenu();
			if (submenu != null)
			{
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				MenuItem subitem = submenu.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (subitem != null)
					subitem.setChecked(true);
			}
		}
		item = menu.findItem(R.id.repeat_mode);
		if (item != null)
		{
			SubMenu submenu = item.getSubMenu();
			if (submenu != null)
			{
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int id = R.id.repeat_mode_off;
				switch (repeatMode)
				{
					case ONE_TRACK:
						id = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						id = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				MenuItem subitem = submenu.findItem(id);
				if (subitem != null)
					subitem.setChecked(true);
			}
		}
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// Request codes 1 to 3 come from checkStoragePermissionAndSetSound and match the ringtone,
		// notification and alarm groups. The track index comes from pendingTrackIndex.
		switch (requestCode)
		{
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		pendingRequestCode = -1;
		// The pending values are cleared after every result, granted or not, and for any request
		// code.
		pendingTrackIndex = -1;
	}

    @Override
    protected void onRestart()
    {
		super.onRestart();
    	// Only expandable playlists are refreshed on restart. An expanded status expands again, a
    	// saved status reloads with a one-day max age, and any other status does nothing.
    	if (playlistExpandable)
		{
			AdManager.refresh();
			PlaylistStatus status = Audio602974_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
				expandPlaylist();
			else if (status == PlaylistStatus.SAVED)
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
		}
    }

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		// Restore UI state
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume()
	{
        super.onResume();
	}

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
    	// Flag this activity as retaining
    	retainingInstance = true;
		// onPause resets this flag again.
		return super.onRetainCustomNonConfigurationInstance();
    }

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		// The item is saved only while a lookup is pending. Its presence on restore is what
		// triggers a new lookup.
		if (trackInfoItem != null)
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		outState.putString("LastBad7Html", lastBadUrl);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll position is read only while the info dialog is shown. Otherwise the last
		// stored value is saved.
		if (showingTrackInfo)
			if (trackInfoView != null)
			{
				View scrollView = trackInfoView.findViewById(R.id.scrollview);
				if (scrollView != null)
				{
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
		outState.putBoolean("StartProgressWhenActionReady", refreshProgressPending);
		outState.putBoolean("NeedRefreshAction", needsRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	public void onStart()
	{
		super.onStart();

		// Player type is read from PodcastPreferences on every start.
		streamType = PodcastPreferences.getPlayerType(this);
		// Binds only if neither bound nor waiting for a bind, so repeated starts do not stack
		// bindings. The START action is sent along with the bind intent.
		if (serviceBound == false && serviceBindingStarted == false)
		{
			serviceBindingStarted = true;
			final Intent intent = new Intent("net.mivorio.dev528355.app520497.audio.action.START", null, this, AudioService.class);
			intent.putExtra("net.mivorio.dev528355.app520497.extra.PLAYER_TYPE", 0);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		// cacheBound is set right after the bind request, so onStop unbinds even if the connection
		// never completed.
		if (!cacheBound)
		{
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
			cacheBound = true;
		}

		// Each receiver is registered only when its field is null. onStop unregisters it and nulls
		// the field, so each start/stop cycle registers each receiver once.
		if (audioServiceReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("net.mivorio.dev528355.app520497.broadcast.STATE_CHANGED");
			intentFilter.addAction("net.mivorio.dev528355.app520497.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("net.mivorio.dev528355.app520497.broadcast.POSITION_CHANGED");
			intentFilter.addAction("net.mivorio.dev528355.app520497.broadcast.TRACK_CHANGED");
			intentFilter.addAction("net.mivorio.dev528355.app520497.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
		}

		if (ringtoneReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("net.mivorio.dev528355.app520497.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("net.mivorio.dev528355.app520497.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
				broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
		}

		if (playlistReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("net.mivorio.dev528355.app520497.Audio602974.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("net.mivorio.dev528355.app520497.Audio602974.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("net.mivorio.dev528355.app520497.Audio602974.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("net.mivorio.dev528355.app520497.Audio602974.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("net.mivorio.dev528355.app520497.Audio602974.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
				broadcastManager.registerReceiver(playlistReceiver, intentFilter);
		}

		// The bar is drawn from whatever service is still referenced before the new binding
		// connects. The connection callback refreshes it again.
		refreshPlayerUi();
	}

	@Override
	public void onStop()
	{
		super.onStop();

		// An expandable playlist is saved on stop unless the manager is already saving or
		// expanding it.
		if (playlistExpandable)
			if (Audio602974_PlaylistManager.isSavingOrExpanding(this) == false)
				savePlaylist();

		// The sync task is cancelled before the cache service is unbound, because the task calls
		// into that service.
		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if (cacheBound)
		{
			unbindService(cacheConnection);
			cacheBound = false;
		}

		// Unbinds if the binding connected or was merely requested, and clears both flags so that
		// onStart binds again.
		if (serviceBindingStarted || serviceBound)
		{
			// Unbind from the audio service
			unbindService(audioConnection);
			serviceBound = false;
			serviceBindingStarted = false;
		}

		if (audioServiceReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (ringtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Forget view references set during onStart()
		trackTitleView = null;
		// The cached title and seek bar views are dropped here. Their setters and refreshPlayerUi
		// look them up again.
		seekBar = null;

		// Collapses any refresh spinner and clears the pending flag before the activity is hidden.
		stopRefreshProgress();
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	public final void onItemClick(int position)
	{
		// Negative positions are ignored. Any other position is played and logged.
		if (position < 0)
			return;
		playTrack(position);

		getEventName();
		String category = "Audio";
		String action = getString(R.string.Audio602974_activity_title);
		String label = "Audio602974";

		Analytics.logEvent(category, "Play", label);
	}

	/**
	 * Gives the manager a playlist that holds only the id, name and current modes, then sends the
	 * resource array ids for it to expand. SAVE_AFTER_EXPANDING asks for the result to be saved,
	 * and the spinner runs until PLAYLIST_EXPANDED or ERROR_EXPANDING.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent("net.mivorio.dev528355.app520497.Audio602974.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio602974_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.id = "Audio602974/playlist_51";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		Playlist.RepeatMode repeatMode = getRepeatMode();
		Playlist.ShuffleMode shuffleMode = getShuffleMode();
		expander.shuffleMode = shuffleMode;
		expander.repeatMode = repeatMode;
		expander.name = getClass().getName();
		Audio602974_PlaylistManager.setLoadedPlaylist(expander.build());

		intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.FILES_RES_ID", R.array.Audio602974_track_files);
		intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio602974_track_titles);
		intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio602974_track_descriptions);
		intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio602974_track_types);
		intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.FILENAME", "Audio602974_playlist.json");
		intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshProgress();
	}

	/**
	 * Creates the adapter on first use and otherwise swaps in the new playlist, then restores the
	 * scroll position. With a service present it also handles a pending autoplay.
	 */
	private void updatePlaylistAdapter()
	{
		if (recyclerView == null)
			return;
		if (recyclerView.getAdapter() == null)
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio602974));
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(playlist);
		}
		// The saved scroll index is restored every time the adapter gets a playlist, including
		// after a refresh.
		restoreListPosition();

		if (playlist != null && audioService != null)
		{
			if (autoPlayTrack >= 0)
			{
				// If audio service is already on this playlist, don't start playback, otherwise start playing at the specified track
				boolean serviceOnSamePlaylist = playlist.matches(audioService.getPlaylist());
				// Same rule as in onServiceConnected: play when stopped, or when paused on another
				// playlist. Example: stopped service and autoPlayTrack 4 plays track 4.
				if (audioService.isStopped() || audioService.isPaused() && (serviceOnSamePlaylist == false))
					playTrack(autoPlayTrack);
				autoPlayTrack = -1;
			}
			else if (startPlaybackPending)
			{
				// If audio service is already on this playlist, don't start playback, otherwise start at the beginning of the playlist
				boolean serviceOnSamePlaylist = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && (serviceOnSamePlaylist == false))
					playTrack(0);
			}
			else
				return;
			// Reached only when one of the autoplay branches ran.
			startPlaybackPending = false;
		}
	}

	/**
	 * Hands a freshly loaded or expanded playlist to the service while keeping the service on the
	 * track it is already playing. If the service's playlist has different content and a different
	 * identity, the method returns without touching the service.
	 */
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		// Hand the new playlist to the service, keeping its current track where possible
		if (audioService != null && newPlaylist != null)
		{
			// The service's own playlist decides where its current track sits in the new one.
			Playlist backgroundPlaylist = audioService.getPlaylist();
			if (backgroundPlaylist != null)
			{
				Playlist.prepare();
				// With a matching playlist, the current track is mapped into the new one. With a
				// different order and no match, the method returns. With the same order but no
				// match, the block is skipped and the new playlist is handed over as it is.
				if (backgroundPlaylist.hasSameOrder(playlist) == false || backgroundPlaylist.matches(newPlaylist))
				{
					if (backgroundPlaylist.matches(newPlaylist) == false)
						return;
					// The service's index is trusted only if the item there is still the service's
					// current item. Otherwise the track is looked up in the new playlist by item,
					// then by uri.
					int oldCurrentTrack = backgroundPlaylist.getCurrentIndex();
					if (oldCurrentTrack == -1 || AudioItem.areSame(backgroundPlaylist.getItem(oldCurrentTrack), audioService.getCurrentItem()) == false)
					{
						// Old playlist had no current track or the current track doesn't match
						AudioItem currentTrack = audioService.getCurrentItem();
						if (currentTrack != null)
						{
							oldCurrentTrack = newPlaylist.indexOf(currentTrack);
							if (oldCurrentTrack == -1)
								oldCurrentTrack = newPlaylist.indexOfUri(currentTrack.uri);
						}
						else
							oldCurrentTrack = -1;
					}
	        		if (newPlaylist.isValidIndex(oldCurrentTrack))
	        			newPlaylist.setCurrentIndex(oldCurrentTrack);
				}
				// The new playlist takes the service's playback state, so a reload does not mark a
				// playing track as stopped.
				newPlaylist.playerState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.retryCount = 0;
		}
	}

	private SharedPreferences getAppPreferences()
	{
		// These app-wide preferences hold the shuffle and repeat modes. The list position is kept
		// separately in getPreferences.
		return getSharedPreferences("net.mivorio.dev528355.app520497.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * loadRepeatMode returns OFF when nothing is stored, so the playlist, service and OFF
	 * fallbacks apply only if the preferences object is null.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode repeatMode = loadRepeatMode();
		if (repeatMode == null)
		{
			if (playlist != null)
				repeatMode = playlist.repeatMode;
			else if (audioService != null)
				repeatMode = audioService.getRepeatMode();
			else
				repeatMode = Playlist.RepeatMode.OFF;
		}
		return repeatMode;
	}

	private Playlist.ShuffleMode getShuffleMode()
	{
		// Same as getRepeatMode: the stored mode wins, and SEQUENTIAL is the stored default.
		Playlist.ShuffleMode shuffleMode = loadShuffleMode();
		if (shuffleMode == null)
		{
			if (playlist != null)
				shuffleMode = playlist.shuffleMode;
			else if (audioService != null)
				shuffleMode = audioService.getShuffleMode();
			else
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return shuffleMode;
	}

	/**
	 * valueOf throws if the stored text is not a RepeatMode name, so only setRepeatMode writes
	 * this key, and only with name().
	 */
	private Playlist.RepeatMode loadRepeatMode()
	{
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences prefs = getAppPreferences();
		if (prefs != null)
			repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		return repeatMode;
	}

	private Playlist.ShuffleMode loadShuffleMode()
	{
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences prefs = getAppPreferences();
		if (prefs != null)
			shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		return shuffleMode;
	}

	/**
	 * False for a null uri or one equal to lastBadUrl. True for any other uri.
	 */
	private boolean isNotLastBadUrl(String thisBadUrl)
	{
		if (thisBadUrl != null && thisBadUrl.equals(lastBadUrl) == false)
			return true;
		return false;
	}

	private static String getEventName()
	{
		// Always returns "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

    private void restoreListPosition()
	{
    	// Activity-private preferences hold the list position. The default index 0 scrolls to the
    	// top.
    	SharedPreferences prefs = getPreferences(MODE_PRIVATE);
    	if (prefs != null)
		{
			int index = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(index);
		}
	}

    private void saveListPosition()
	{
		if (layoutManager != null)
	    {
			// NO_POSITION, when no row is fully visible, is stored as 0.
			int firstPos = layoutManager.findFirstCompletelyVisibleItemPosition();
	    	if (firstPos == RecyclerView.NO_POSITION)
	    		firstPos = 0;
	    	SharedPreferences prefs = getPreferences(MODE_PRIVATE);
	    	if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", firstPos);
					if (playlist != null)
					{
						// The playlist's playerState must be non-null, because name() is called on
						// it.
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
	    }
	}

	@Override
	public final String[] getActivityClasses()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected final String getActivityTitle()
	{
		return getString(R.string.Audio602974_activity_title);
	}

	@Override
	protected final String getActivityType()
	{
		return "Audio";
	}

	@Override
	protected final boolean shouldShowAds()
	{
		// Asks the static policy, under the key "none", whether ads may be shown.
		return accessChecker.isAllowed(this, "none");
	}

	@Override
	protected final void setContentLayout()
	{
		setContentView(R.layout.audio_main);
	}

	@Override
	public final void refreshAds()
	{
		super.refreshAds();
		AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	private void applyThemeColors(int primaryColor)
	{
		// -1 means take the contrast colour of the toolbar theme's background. If the theme
		// attribute is missing, the previous activeColor stays.
		if (primaryColor == -1)
		{
			int themeMode = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (themeMode != 0)
			{
				int background = ThemeUtils.obtainTheme(this, themeMode);
				primaryColor = ThemeUtils.getContrastColor(background);
				activeColor = primaryColor;
			}
		}
		else
			activeColor = primaryColor;
		// inactiveColor starts equal to activeColor and is blended toward the toolbar background
		// only when the theme resolves.
		inactiveColor = activeColor;

		int themeMode = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (themeMode != 0)
			inactiveColor = ThemeUtils.blendColor(ThemeUtils.obtainTheme(this, themeMode), activeColor);

		// Play, pause, skip buttons and time labels get the active colour. The shuffle and repeat
		// indicators start with the inactive colour until their updaters run.
		ImageView playView = (ImageView)findViewById(R.id.play);
		if (playView != null)
			playView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

		ImageView pauseView = (ImageView)findViewById(R.id.pause);
		if (pauseView != null)
			pauseView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

		TextView titleView = (TextView)findViewById(R.id.track_title);
		if (titleView != null)
			titleView.setTextColor(activeColor);

		TextView currentView = (TextView)findViewById(R.id.time_current);
		if (currentView != null)
			currentView.setTextColor(activeColor);

		ImageView prevView = (ImageView)findViewById(R.id.prev);
		if (prevView != null)
			prevView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

		ImageView nextView = (ImageView)findViewById(R.id.next);
		if (nextView != null)
			nextView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

		ImageView shuffleView = (ImageView)findViewById(R.id.indicator_shuffle);
		if (shuffleView != null)
			shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

		ImageView repeatView = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatView != null)
			repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

		TextView totalView = (TextView)findViewById(R.id.time_total);
		if (totalView != null)
			totalView.setTextColor(activeColor);
	}

	@Override
	protected final void applyColors(int primaryColor, int accentColor)
	{
		// A primary colour of -1 leaves the control bar background unchanged. The accent colour
		// always goes to applyThemeColors, where -1 again means derive it from the theme.
		if (primaryColor != -1)
		{
			musicControlsColor = primaryColor;
			LinearLayout musicControlsLayout = (LinearLayout)findViewById(R.id.music_controls);
			if (musicControlsLayout != null)
				musicControlsLayout.setBackgroundColor(musicControlsColor);
		}
		applyThemeColors(accentColor);
	}

	/**
	 * Puts the new mode on both the activity's playlist and the service's, reshuffling where
	 * needed, then redraws the indicator and stores the mode. A null or empty toast message shows
	 * nothing.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
				playlist.shuffle();
		}

		Playlist backgroundPlayer = audioService == null ? null : audioService.getPlaylist();
		if (backgroundPlayer != null)
		{
			backgroundPlayer.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
			{
				// When the service holds the same order, possibly the same object just shuffled
				// above, it is not shuffled again. This keeps both lists in the same order.
				boolean playlistsSame = playlist != null ? backgroundPlayer.hasSameOrder(playlist) : false;
				if (playlistsSame == false)
					backgroundPlayer.shuffle();
			}
		}

		updateShuffleIndicator(shuffleMode);

		// Save option
		SharedPreferences prefs = getAppPreferences();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}

		if (toastMessage != null)
			if (toastMessage.length() > 0)
				showToast(toastMessage);
	}

	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage)
	{
		// The service gets the mode through its setter, the local playlist through its field. Both
		// change so that the next track follows the new rule wherever it is chosen.
		if (audioService != null)
			audioService.setRepeatMode(repeatMode);
		if (playlist != null)
			playlist.repeatMode = repeatMode;
		updateRepeatIndicator(repeatMode);

		// Save option
		SharedPreferences prefs = getAppPreferences();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if (toastMessage != null)
			if (toastMessage.length() > 0)
				showToast(toastMessage);
	}


	/**
	 * The pause button shows only while playing this screen's playlist. Example: the service plays
	 * another playlist, so playing is true but isPlaylistActive is false, and play is shown.
	 */
	private void updatePlayPauseButtons(boolean playing)
	{
		boolean playPauseVisible = playing;
		if (playing && isPlaylistActive() == false)
			// Audio service is playing a different playlist
			playPauseVisible = false;
		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
		{
			if (playPauseVisible)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}

		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
		{
			if (playPauseVisible)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	/**
	 * SHUFFLE changes only the tint to the active colour. SEQUENTIAL and any other mode reset the
	 * icon and use the inactive tint.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
	{
		ImageButton shuffleView = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleView != null)
			switch (shuffleMode)
			{
				case SEQUENTIAL:
					shuffleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					shuffleView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					shuffleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
	}

	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
	{
		ImageView repeatView = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatView != null)
			switch (repeatMode)
			{
				case OFF:
					repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					repeatView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					// ONE_TRACK switches to the repeat-one icon. OFF and ALL_TRACKS use the plain
					// repeat icon with different tints.
					repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
	}

	/**
	 * One Toast is reused and its text replaced, so quick mode changes replace the message instead
	 * of queueing more toasts.
	 */
	private void showToast(String message)
	{
		if (message != null)
			if (message.length() > 0)
			{
				if (toast == null)
				{
					toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
				}
				if (toast != null)
				{
					toast.setText(message);
					toast.show();
				}
			}
	}

	/** Forgets the finished track info lookup and the item it was for. */
	void cancelTrackInfoRequest()
	{
		trackInfoTask = null;
		trackInfoItem = null;
	}

	/** A new info dialog opens scrolled to the top. */
	void updateTrackInfoDescription()
	{
		trackInfoScrollY = 0;
	}

	/** Drops the built track info dialog so that showDialog builds it for the new item. */
	void resetTrackInfoDisplay()
	{
		removeDialog(2);
	}

	/**
	 * Clears the lookup fields at once, then posts the dialog work to the UI handler. The callers
	 * include lookup listeners and the asset error path.
	 */
	void showTrackInfoDialog(AudioItem audioItem, LoadResult result)
	{
		final AudioItem a = audioItem;
		final LoadResult b = result;

		trackInfoTask = null;
		trackInfoItem = null;
        if (handler != null)
        	handler.post(new Runnable()
        	{
        		@Override
				public void run()
				{
		            removeDialog(3);
					// The result is compared by identity with LoadResult.empty(). An empty result
					// shows the item's own title and no stream statistics.
					if (b == null || b == LoadResult.empty())
					{
						// We didn't get a result
						trackInfoTitle = a.title;
						trackInfoShoutcast = "";
					}
					else
					{
						String lineSeparator = System.getProperty("line.separator");
						String shoutcastFormatter = getString(R.string.metadata_status_offline);
						// A non-zero online value picks the online wording. Any other value keeps
						// the offline wording.
						if (b.online != 0)
							shoutcastFormatter = getString(R.string.metadata_status_online);
						// A song title from the result goes under the item title after a blank
						// line. Example: item Station and song X give "Station", an empty line,
						// then "X".
						String trackTitle = b.getSongTitle();
						if (trackTitle.length() > 0)
							trackTitle = a.title + lineSeparator + lineSeparator + trackTitle;
						else
							trackTitle = a.title;
						trackInfoTitle = trackTitle;
						String shoutcast =
							shoutcastFormatter + lineSeparator +
							getString(R.string.metadata_current_listeners, b.currentListeners, b.uniqueListeners) + lineSeparator +
							getString(R.string.metadata_peak_listeners, b.peakListeners) + lineSeparator +
							getString(R.string.metadata_max_listeners, b.maxListeners) + lineSeparator +
							getString(R.string.metadata_bitrate, b.bitrate);
						trackInfoShoutcast = shoutcast;
					}

					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = a.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNotLastBadUrl(a.uri);
        		}
        	});
	}

	/**
	 * Sets the local current index, then fetches the item through the adapter and stops if there
	 * is none. It then hands the playlist to the service and sends a play intent for that
	 * position.
	 */
	private void playTrack(int position)
	{
		if (playlist != null)
			playlist.setCurrentIndex(position);
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem audioItem = adapter != null ? adapter.getItem(position) : null;
		if (audioItem == null)
			return;
		if (audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.retryCount = 0;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("net.mivorio.dev528355.app520497.extra.TRACK_INDEX", position);
			startService(intent);
			// The title view is dropped so that setTrackTitle looks it up again after playback
			// starts.
			trackTitleView = null;
			// If the service is not bound, the play intent is also used to bind. The connection
			// callback then refreshes the UI instead of this call.
			if (serviceBound == false)
			{
				serviceBindingStarted = true;
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			}
			else
				refreshPlayerUi();
		}
	}

	private void setTrackTitle(String title)
	{
		// The text is stored even when no title view exists, so it can be saved and compared
		// later.
		statusText = title;
		if (trackTitleView == null)
			trackTitleView = (TextView)findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(title);
	}

	private void setCurrentTimeText(String text)
	{
		if (currentTimeView == null)
			currentTimeView = (TextView)findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(text);
	}

	private void setTotalTimeText(String html)
	{
		if (totalTimeView == null)
			totalTimeView = (TextView)findViewById(R.id.time_total);
		if (totalTimeView != null)
			totalTimeView.setText(html);
	}


	private boolean isPhoneDevice()
	{
		// A missing TelephonyManager counts as a phone. Only PHONE_TYPE_NONE counts as a device
		// without telephony.
		TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		if (tm == null)
			return true;
		return tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private static boolean isExternalStorageMounted()
	{
	    String state = Environment.getExternalStorageState();
	    return Environment.MEDIA_MOUNTED.equals(state);
	}

	private boolean isPlaylistActive()
	{
		// True only when a service is referenced, a playlist exists, and the service's playlist
		// matches it.
		return (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()));
	}

	private boolean canWriteSettings()
    {
        // Before Android M, writing system settings needs no runtime grant, so true is returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        	return Settings.System.canWrite(this);
        else
        	return true;
    }

	/**
	 * Remembers the request, then asks the user. OK opens this app's write-settings screen with
	 * request code 50, and onActivityResult continues from there. Cancel, any other button or
	 * dismissal clears the pending values.
	 */
	private void requestWriteSettingsPermission(final int requestCode, final int trackIndex)
    {
    	pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
					case DialogInterface.BUTTON_POSITIVE:
						{
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:net.mivorio.dev528355.app520497"));
							startActivityForResult(intent, 50);
						}
						break;
					case DialogInterface.BUTTON_NEGATIVE:
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
						break;
					default:
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener()
		{
		    @Override
		    public void onCancel(DialogInterface dialogInterface)
		    {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
		    }
		});
    }

	private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener)
	{
		// One listener handles both buttons and tells them apart by the which argument. Cancelling
		// goes to the separate cancel listener.
		new AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, onClickListener)
		    .setNegativeButton(android.R.string.cancel, onClickListener)
		    .setOnCancelListener(onCancelListener)
			.create()
			.show();
	}

	private String getSoundTypeName(int type)
	{
		// Maps a RingtoneManager type to its display name. Any other type throws
		// IllegalArgumentException.
		int id = R.string.ringtone;
	    switch (type)
	    {
	    	case RingtoneManager.TYPE_RINGTONE:
	    		id = R.string.ringtone;
	    		break;
	    	case RingtoneManager.TYPE_NOTIFICATION:
	    		id = R.string.notification_sound;
	    		break;
	    	case RingtoneManager.TYPE_ALARM:
	    		id = R.string.alarm_sound;
	    		break;
	    	default:
	    		throw new IllegalArgumentException("Invalid type: " + type);
	    }
	    return getString(id);
	}

	private void checkStoragePermissionAndSetSound(int requestCode, int cmi)
	{
		// Request codes: 1 ringtone, 2 notification sound, 3 alarm sound
		pendingRequestCode = requestCode;
		pendingTrackIndex = cmi;
		// Without storage permission, the request goes through the system dialog, sometimes after
		// an explanation, and onRequestPermissionsResult finishes it. With permission, the sound
		// is set here and the pending values are cleared.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				// Show an explanation and request the permission if the user agrees
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
								// The stored pending code is used here, because the dialog
								// callback runs after this method has returned.
								ActivityCompat.requestPermissions(Audio602974.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
							default:
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener()
				{
				    @Override
				    public void onCancel(DialogInterface dialogInterface)
				    {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
				    }
				});
			}
			else
			{
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			}
		}
		else
		{
			// Codes 1 to 3 pick the ringtone, notification or alarm type. Any other code sets
			// nothing.
			switch (requestCode)
		    {
		    	case 1:
		    		setAsSound(cmi, RingtoneManager.TYPE_RINGTONE);
		    		break;
		    	case 2:
		    		setAsSound(cmi, RingtoneManager.TYPE_NOTIFICATION);
		    		break;
		    	case 3:
		    		setAsSound(cmi, RingtoneManager.TYPE_ALARM);
		    		break;
		    	default:
		    		break;
		    }
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Checks external storage, then the playlist, then the item, then refuses live streams and
	 * refuses ringtones on non-phone devices. If every check passes, it sends the item, folder and
	 * type to SetRingtoneService.
	 */
	private void setAsSound(int trackIndex, int type)
	{
		// Sets a track from the playlist as a ringtone, notification or alarm sound
		if (isExternalStorageMounted())
		{
	        if (playlist != null)
	        {
	    		AudioItem audioItem = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
	    		if (audioItem != null)
	        	{
	        		if (audioItem.type.isLiveStream())
	        		{
	    	            String message = getString(R.string.unable_to_set_live_stream, getSoundTypeName(type));
	    	            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
	        		}
	        		else if (isPhoneDevice() == false && type == RingtoneManager.TYPE_RINGTONE)
	        		{
	    	            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
	        		}
	        		else
	        		{
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("net.mivorio.dev528355.app520497.SetRingtoneService.AUDIO_ITEM", audioItem);
						intent.putExtra("net.mivorio.dev528355.app520497.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("net.mivorio.dev528355.app520497.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
	        		}
	        	}
	        	else
	            	Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
	        }
	        else
	            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		else
		{
            String message = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Goes through every track of the activity's playlist in the background and corrects cache
	 * entries whose flags disagree with the files on disk or with what the player is actually
	 * playing. If anything changed, the list is redrawn on completion.
	 */
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean>
	{
		Audio602974 activity;

		@Override
		protected void onCancelled()
		{
			// Nothing to clean up
		}

		@Override
		protected Boolean doInBackground(Void... params)
		{
			Playlist currentPlaylist = activity.playlist;
			AudioService player = activity.audioService;
			boolean updatedCacheItem = false;
			// Nothing is checked without a playlist and a bound cache service. The result then
			// stays false and nothing is redrawn.
			if (currentPlaylist != null && activity.cacheService != null)
			{
				boolean cacheEnabled = CacheSettings.isEnabled();
				boolean autoDownloadEnabled = CacheSettings.isAutoDownloadEnabled();
				if (player != null)
				{
					boolean playerOnSamePlaylist = currentPlaylist.matches(player.getPlaylist());
					// When the player is on another playlist, a placeholder item stands in for the
					// current track. thisTrackIsCurrent is only acted on together with
					// playerOnSamePlaylist.
					AudioItem currentTrack = playerOnSamePlaylist ? player.getCurrentItem() : AudioItem.empty();
					int trackCount = currentPlaylist.size();
					// Cancellation is checked before each track, so onStop can end a long scan
					// between items.
					for (int t = 0; t < trackCount && isCancelled() == false; t++)
					{
						AudioItem item = currentPlaylist.getItem(t);
						if (item == null)
							continue;
						String url = item.uri;
						boolean thisTrackIsCurrent = item.matches(currentTrack);
						if (activity.cacheService.hasCacheItem(url))
						{
							// The track has a cache entry so check to see if the file is actually cached, and sync the state
							CacheItem cacheItem = activity.cacheService.getCacheItem(url);
							// A downloaded entry is unpinned when its file is gone. With caching
							// disabled, exists stays false, so every downloaded entry is unpinned.
							if (cacheItem.downloaded)
							{
								// Unpin the item if its file is not in the cache
								boolean exists = false;
								if (cacheEnabled && cacheItem.fileName != null && cacheItem.fileName.length() > 0)
								{
									File cacheFile = new File(activity.cacheService.getCacheFilePath(cacheItem.fileName));
									exists = cacheFile.exists();
								}
								if (exists == false)
								{
									activity.cacheService.setPinned(url, false);
									updatedCacheItem = true;
								}
							}
							else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
							{
								// Update the cache state of the downloaded item
								boolean exists = false;
								// A DOWNLOADED state with its file present becomes pinned. Without
								// the file it drops to NONE. Either way the entry counts as
								// changed.
								if (cacheEnabled)
									if (cacheItem.fileName != null && cacheItem.fileName.length() > 0)
									{
										File cacheFile = new File(activity.cacheService.getCacheFilePath(cacheItem.fileName));
										exists = cacheFile.exists();
									}
								if (exists)
									activity.cacheService.setPinned(url, true);
								else
									activity.cacheService.setState(url, CacheItem.CacheState.NONE);
								updatedCacheItem = true;
							}

							CacheItem.CacheState state = cacheItem.state;
							// With auto-download enabled, queued entries for cacheable, non-live
							// items are queued again. PLAYING or STREAMING entries that are not
							// the player's current track become STOPPED.
							if (autoDownloadEnabled && state == CacheItem.CacheState.QUEUED)
							{
								// Restart queued downloads
								if (item.isCacheable() && item.type.isLiveStream() == false)
									activity.cacheService.queueDownload(item.uri);							}
							// If the item thinks it's active but it's not really the active track, update the cache state to stopped
							else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (playerOnSamePlaylist == false || thisTrackIsCurrent == false))
							{
								activity.cacheService.setState(url, CacheItem.CacheState.STOPPED);
								updatedCacheItem = true;
							}
						}

						// Reflect the player state on the current track
						if (playerOnSamePlaylist && thisTrackIsCurrent)
						{
							// The current track's entry follows the player: STREAMING or PLAYING
							// while playing, PAUSED while paused. A stopped player changes
							// nothing, and the continue skips the changed flag.
							if (player.isPlaying())
								if (player.isStreaming())
									activity.cacheService.setState(url, CacheItem.CacheState.STREAMING);
								else
									activity.cacheService.setState(url, CacheItem.CacheState.PLAYING);
							else if (player.isPaused())
								activity.cacheService.setState(url, CacheItem.CacheState.PAUSED);
							else
								continue;
							updatedCacheItem = true;
						}
					}
				}
				else
				{
					// No audio player so only sync the pinned and downloaded states
					int trackCount = currentPlaylist.size();
					// Without a player, only the pinned and downloaded flags are checked, with the
					// same file-existence rules as above.
					for (int t = 0; t < trackCount && isCancelled() == false; t++)
					{
						AudioItem item = currentPlaylist.getItem(t);
						if (item == null)
							continue;
						String url = item.uri;
						if (activity.cacheService.hasCacheItem(url))
						{
							// The track has a cache entry so check to see if the file is actually cached, and sync the state
							CacheItem cacheItem = activity.cacheService.getCacheItem(url);
							if (cacheItem.downloaded)
							{
								// Unpin the item if its file is not in the cache
								boolean exists = false;
								if (cacheEnabled)
									if (cacheItem.fileName != null && cacheItem.fileName.length() > 0)
									{
										File cacheFile = new File(activity.cacheService.getCacheFilePath(cacheItem.fileName));
										exists = cacheFile.exists();
									}
								if (exists == false)
								{
									activity.cacheService.setPinned(url, false);
									updatedCacheItem = true;
								}
							}
							else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
							{
								// Update the cache state of the downloaded item
								boolean exists = false;
								if (cacheEnabled)
									if (cacheItem.fileName != null && cacheItem.fileName.length() > 0)
									{
										File cacheFile = new File(activity.cacheService.getCacheFilePath(cacheItem.fileName));
										exists = cacheFile.exists();
									}
								if (exists)
									activity.cacheService.setPinned(url, true);
								else
									activity.cacheService.setState(url, CacheItem.CacheState.NONE);
								updatedCacheItem = true;
							}
						}
					}
				}
			}
			return updatedCacheItem;
		}

		@Override
		protected void onPostExecute(Boolean signal)
		{
			// A cancelled task does not touch the list. Otherwise the rows are redrawn only if
			// some cache entry changed and the RecyclerView exists.
			if (isCancelled() == false)
			{
				if (signal && activity.recyclerView != null)
				{
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
			}
		}
	}

}
