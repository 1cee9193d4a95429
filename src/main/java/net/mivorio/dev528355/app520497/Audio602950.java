/*
 * Drives a playlist screen: it builds a Playlist straight from resource arrays, or asks
 * Audio602950_PlaylistManager to expand, load or save one in the background, which reports back by
 * local broadcast. The list is shown in a RecyclerView, and play, pause, stop, previous, next and
 * seek go to a bound AudioService, mostly as action intents sent with startService. Service
 * broadcasts and a one-second poll keep the seek bar, time labels, title and play/pause buttons in
 * step, but only while the service plays this same playlist. Shuffle and repeat modes live in
 * shared preferences and are pushed to both the local playlist and the service's copy. onStart
 * binds both services and registers the receivers, and onStop undoes each of them.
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
 * Implements the click listener for the control buttons and both PlaylistAdapter listener
 * interfaces, and is passed to the adapter in refreshTrackList, so row taps arrive in onItemClick
 * and row menus are built in onCreateItemContextMenu.
 */
public class Audio602950 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener
{
	@Override
	protected final String getActivityType()
	{
		return "Audio";
	}
	
	@Override
	protected final String getActivityTitle()
	{
		return getString(R.string.Audio602950_activity_title);
	}
	
	@Override
	public final String[] getActivityClasses()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	@Override
	protected final boolean shouldShowAds()
	{
		return checker.isAllowed(this, "none");
	}
	
	private static boolean initialized = true;
	
	private static MivorioActivity.AdPolicy checker = new MivorioActivity.AdPolicy();
	
	/**
	 * Background color last applied to the music controls bar by applyColors; it keeps its old
	 * value when applyColors receives -1.
	 */
	private int musicControlsColor;
	
	/**
	 * Last text passed to setTrackTitle, kept even when the title view is missing. Several
	 * branches compare it with the no_track string to decide whether the title may be overwritten
	 * or blanked, and it is saved as "StatusText" across recreation.
	 */
	private String statusText;
	
	/**
	 * Stream URI compared by isDifferentBadHtml: a live stream whose URI equals this value gets no
	 * network query, and the info dialog shows it with an empty result. It is saved and restored
	 * under "LastBad7Html".
	 */
	volatile String lastBadHtml;
	
	protected RecyclerView mTrackList;
	
	protected LinearLayoutManager mLayoutManager;
	
	/**
	 * True when the resource arrays describe a playlist that must be expanded by the playlist
	 * manager. It decides whether onCreate loads through the manager, whether onRestart reloads
	 * and whether onStop saves.
	 */
	private boolean playlistExpandable;
	
	/**
	 * The playlist this screen shows. It is replaced by the manager's playlist after a load or
	 * expand, and by the service's own object when the service already holds the same list.
	 */
	private Playlist playlist;
	
	/**
	 * When set and no explicit autoplay index is pending, track 0 starts once both the service and
	 * the playlist are available, in onServiceConnected or refreshTrackList. Both clear it after
	 * use.
	 */
	private boolean autoPlayPending;
	
	/**
	 * Sound type (1 ringtone, 2 notification, 3 alarm) waiting for a permission step, or -1. It
	 * survives the write-settings screen round trip and the runtime permission dialog.
	 */
	private int pendingPermissionType = -1;
	
	/**
	 * Track index waiting with pendingPermissionType. Every path that ends the request, whether
	 * granted, refused or cancelled, puts both back to -1.
	 */
	private int pendingTrackIndex = -1;
	
	private SeekBar seekBar;
	
	private TextView currentTimeView;
	
	private TextView totalTimeView;
	
	private TextView trackTitleView;
	
	private ImageButton playButton;
	
	private ImageButton pauseButton;
	
	// Index of the track to play automatically once the playlist is ready, -1
	// otherwise.
	private int autoPlayIndex = -1;
	
	/**
	 * Passed to TrackLabels.getLabel to build the fallback share text when nothing better
	 * describes the track.
	 */
	int currentIndex = -1;
	
	/**
	 * Player type read from PodcastPreferences on each onStart.
	 */
	private PlayerType playbackType = PlayerType.STREAM;
	
	/**
	 * One Toast reused by showToast, so a new shuffle or repeat message replaces the text of the
	 * one on screen instead of queueing behind it.
	 */
	private Toast toast = null;
	
	/**
	 * Handles the AudioService broadcasts registered in onStart: state changes, position ticks,
	 * now-playing text and errors.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			
			// Every broadcast is dropped unless the service plays this screen's playlist, so
			// playback started from another screen never moves this seek bar or title.
			if (!isPlayingThisPlaylist())
			{
				return;
			}
			
			if ("net.mivorio.dev528355.app520497.broadcast.STATE_CHANGED".equals(action))
			{
				String stateStr = intent.getStringExtra("net.mivorio.dev528355.app520497.extra.STATE");
				intent.getIntExtra("net.mivorio.dev528355.app520497.extra.PLAYER_TYPE", 0);
				
				// Enum.valueOf throws NullPointerException when the STATE extra is missing and
				// IllegalArgumentException for a name that is not a PlaybackState.
				switch (AudioService.PlaybackState.valueOf(stateStr))
				{
					// A new track is loading: show its title, switch to the pause button
					// (updatePlayPauseButtons(true) shows pause only for this playlist) and reset
					// the position to zero.
					case Preparing:
						if (audioService != null)
						{
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopBlinking();
						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					
					// Stopped: position zero and play button shown. The title is blanked unless it
					// already shows the no_track text, which is then kept.
					case Stopped:
						resetProgress();
						updatePlayPauseButtons(false);
						stopBlinking();
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						{
							setTrackTitle("");
						}
						break;
					
					// refreshPlaybackUi sets the seek bar maximum from the duration and starts the
					// one-second poll.
					case Playing:
						refreshPlaybackUi();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;
					
					// Paused keeps the position and makes the current time blink until playback
					// resumes or stops.
					case Paused:
						updatePlayPauseButtons(false);
						startBlinking();
						break;
					
					default:
						break;
				}
				
				// Every state change redraws all rows, so per-row playback state in the adapter
				// follows the service.
				RecyclerView.Adapter adapter = mTrackList.getAdapter();
				
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if ("net.mivorio.dev528355.app520497.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					// Same units as the duration used for the seek bar maximum in
					// refreshPlaybackUi; a missing extra reads as 0.
					int position = intent.getIntExtra("net.mivorio.dev528355.app520497.extra.SEEK_POSITION", 0);
					
					seekBar.setProgress(position);
					
					setCurrentTimeText(TimeFormatter.format(position));
				}
			}
			else if ("net.mivorio.dev528355.app520497.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String title = intent.getStringExtra("net.mivorio.dev528355.app520497.extra.NOW_PLAYING_TEXT");
				
				// An empty or missing text shows no_track. When the service is stopped and the
				// title shows anything other than no_track, the new text is replaced by an empty
				// one, matching the Stopped case above.
				if (title == null || title.length() == 0)
				{
					title = getString(R.string.no_track);
				}
				else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)
				{
					if (statusText != null && !statusText.equals(getString(R.string.no_track)))
					{
						title = "";
					}
				}
				
				setTrackTitle(title);
			}
			else if ("net.mivorio.dev528355.app520497.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("net.mivorio.dev528355.app520497.broadcast.ERROR".equals(action))
			{
				// An error message replaces the track title; a broadcast without a message changes
				// nothing.
				String msg = intent.getStringExtra("net.mivorio.dev528355.app520497.extra.ERROR_MESSAGE");
				
				if (msg != null)
				{
					setTrackTitle(msg);
				}
			}
		}
	}
	
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}
	
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			
			if (!"net.mivorio.dev528355.app520497.SetRingtoneService.RINGTONE_SET".equals(action))
			{
				"net.mivorio.dev528355.app520497.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Applies Audio602950_PlaylistManager results: a loaded or expanded playlist becomes the
	 * screen's playlist, a failed load starts an expand, and an expand error stops the refresh
	 * spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
    {
		@Override
		public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            
            if ("net.mivorio.dev528355.app520497.Audio602950.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                boolean updateService = true;
                
                // Decided before anything changes: the service gets the new list only if it is
                // bound and holds no playlist or this same playlist. A service playing another
                // screen's list is left alone.
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))
                {
                    updateService = false;
                }
                
                // Read before the playlist field is replaced, so the new list takes the current
                // modes (from preferences, else from the outgoing playlist) rather than those it
                // was saved with.
                Playlist.RepeatMode mode = getRepeatMode();
                Playlist.ShuffleMode shuffle = getShuffleMode();
                Playlist newPlaylist = Audio602950_PlaylistManager.getCurrentPlaylist();
                
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = mode;
                    playlist.shuffleMode = shuffle;
                    
                    // Update current playlist in the audio service.
                    syncServicePlaylist(playlist);
                    
                    // Refresh the track list.
                    refreshTrackList();
                    // Indicators are redrawn from the modes just copied onto the new list.
                    updateModeIndicators();
                    
                    // Save the playlist.
                    savePlaylist();
                    
                    // Uses the flag computed before syncServicePlaylist, because that call may
                    // already have handed the service a new playlist.
                    if (updateService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                    
                    // Redraws the controls from the service state now that the list may match what
                    // the service plays.
                    refreshPlaybackUi();
                    
                    // A paused service playing this list keeps its blinking time after the reload.
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                    {
                        startBlinking();
                    }
                }
            }
            else if ("net.mivorio.dev528355.app520497.Audio602950.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No usable saved playlist was found, so it is built anew from the resource arrays
                // through the manager.
                expandPlaylist();
            }
            else if ("net.mivorio.dev528355.app520497.Audio602950.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same steps as a load, except that the playlist is not saved here, because
                // expandPlaylist asks the manager to save after expanding, and the spinner is
                // stopped whether or not a playlist came back.
                boolean updateService = true;
                
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))
                {
                    updateService = false;
                }
                
                Playlist.RepeatMode mode = getRepeatMode();
                Playlist.ShuffleMode shuffle = getShuffleMode();
                Playlist newPlaylist = Audio602950_PlaylistManager.getCurrentPlaylist();
                
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = mode;
                    playlist.shuffleMode = shuffle;
                    
                    // Update current playlist in the audio service.
                    syncServicePlaylist(playlist);
                    
                    // Refresh the track list.
                    refreshTrackList();
                    updateModeIndicators();
                    
                    if (updateService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }
                
                stopRefreshSpinner();
            }
            else if ("net.mivorio.dev528355.app520497.Audio602950.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("net.mivorio.dev528355.app520497.Audio602950.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // A missing status extra is ignored; an unknown status name makes
                // PlaylistStatus.valueOf throw.
                String statusStr = intent.getStringExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.STATUS");
                
                if (statusStr != null)
                {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                    
                    switch (status)
                    {
                        // Only an expand failure matters here: it ends the spinner that
                        // expandPlaylist started.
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
	
	/**
	 * Polls the service once a second while it plays. It reschedules itself only when isPlaying()
	 * is true, so after pause or stop it ends by itself and refreshPlaybackUi starts it again.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if (audioService != null && seekBar != null)
			{
				int position = audioService.getCurrentPosition();

				// -1 means the service has no position yet; the time label then shows 0:00.
				if (position != -1)
				{
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
				else
				{
					seekBar.setProgress(position);
					setCurrentTimeText("0:00");
				}

				if (audioService.isPlaying())
				{
					seekBar.postDelayed(progressUpdater, 1000L);
				}
			}
		}
	};
	
	/**
	 * Counts a device as having telephony when no TelephonyManager is returned or its phone type
	 * is anything but PHONE_TYPE_NONE. It gates the ringtone menu entry and the ringtone check in
	 * setTrackAsSound.
	 */
	private boolean hasTelephony()
	{
		TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}
	
	private static String getEventName()
	{
		return "Audio".toLowerCase() + "_event";
	}
	
	/**
	 * View inflated for the track info dialog in onCreateDialog. onPrepareDialog fills it and
	 * onSaveInstanceState reads its scroll position.
	 */
	private View trackInfoView;
	
	/**
	 * Scroll offset of the info dialog's scroll view, saved on recreation and applied after the
	 * description is set. Each new info result sets it back to 0.
	 */
	int trackInfoScrollY;
	
	/**
	 * Texts shown by the track info dialog. onPrepareDialog hides each optional section whose text
	 * is null or empty. All are saved and restored across recreation.
	 */
	String trackInfoTitle;
	
	String trackInfoAlbum;
	
	String trackInfoArtist;
	
	String trackInfoYear;
	
	String trackInfoShoutcast;
	
	String trackInfoDescription;
	
	/**
	 * True from showStreamInfo until the info dialog is confirmed or cancelled; onPrepareDialog
	 * fills the dialog only while it is set.
	 */
	boolean showingTrackInfo;
	
	/**
	 * Bound to the looper of the thread that creates the activity, so posted dialog work runs
	 * there.
	 */
	private final Handler handler = new Handler();
	
	/**
	 * The running track info query; it is cancelled in onDestroy or when the progress dialog is
	 * cancelled.
	 */
	TrackInfoTask infoTask;
	
	/**
	 * Item whose info is being fetched. onPrepareDialog of the progress dialog reads it to start
	 * the query. It is parcelled into the saved state, and onCreate reads it back.
	 */
	AudioItem pendingItem;
	
	/**
	 * Set as soon as the bind is requested in onStart, not only on connection, so a later onStart
	 * does not bind twice and onStop unbinds even if the connection never arrived.
	 */
	private boolean cacheBound;
	
	/**
	 * Cache reconciliation task started each time the cache service connects, and cancelled in
	 * onStop.
	 */
	private CacheSyncTask cacheTask;
	
	// Includes alpha component
	private int activeColor = 0xdfffffff;
	
	// Includes alpha component
	private int inactiveColor = 0xdfffffff;
	
	/**
	 * Null until the binder connects and again after onDestroy; nearly every playback path checks
	 * it first.
	 */
	private AudioService audioService;
	
	private AudioCacheService audioCacheService;
	
	/**
	 * serviceBound is set on connection; bindingPending marks a bind request made in onStart or
	 * playTrack. onStart binds only when both are false, and onStop unbinds when either is true,
	 * then clears both.
	 */
	private boolean serviceBound = false;
	
	private boolean bindingPending = false;
	
	private PendingTask cacheConnectionHolder;
	
	/**
	 * Remembers a spinner request made before the menu existed; onCreateOptionsMenu replays it
	 * once the refresh item is found.
	 */
	private boolean refreshSpinning;
	
	/**
	 * Null until the menu is built, or when the refresh action was removed because no refresh is
	 * needed.
	 */
	private MenuItem refreshItem;
	
	/**
	 * Keeps the refresh action in the menu. It is set for expandable playlists and saved across
	 * recreation.
	 */
	private boolean needRefresh;
	
	private LocalBroadcastManager broadcastManager;
	
	private AudioServiceReceiver audioServiceReceiver;

	private SetRingtoneReceiver setRingtoneReceiver;

	private PlaylistManagerReceiver playlistManagerReceiver;
	
	/**
	 * Enable the ringtone, notification, alarm and track share entries of the row menu and the
	 * share action of the options menu.
	 */
	private boolean ringtoneEnabled = true;
	
	private boolean notificationEnabled = true;
	
	private boolean alarmEnabled = true;

	private boolean trackShareEnabled = true;
	
	private boolean shareActionEnabled = true;
	
	/**
	 * Visibility to apply at the next blink tick; each tick applies it and then flips it.
	 */
	private boolean blinkVisible = false;
	
	// Toggles the current time view to blink while playback is paused.
	private BlinkTimer blinkHelper = new BlinkTimer(new Runnable()
	{
		@Override
		public void run() 
		{
			// Ticks do nothing until setCurrentTimeText has looked up the time view.
			if (currentTimeView != null)
			{
				if (blinkVisible)
				{
					currentTimeView.setVisibility(View.VISIBLE);
				}
				else
				{
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				
				blinkVisible = !blinkVisible;
			}
		}
	});
	
	@Override
	protected final void setContentLayout()
	{
		setContentView(R.layout.audio_main);
	}
	
	@Override
	public final void refreshAds()
	{
		super.refreshAds();
		// The banner goes into the same contentAdLayout container that onCreate loads it into.
		AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}
	
	/**
	 * Compares by Playlist.isSameAs, not by reference, so a reloaded copy of the same list still
	 * counts as playing.
	 */
	private boolean isPlayingThisPlaylist()
	{
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}
	
	private int lastRotation = -1;
	
	/**
	 * On connection, reconciles the screen's playlist with the service's and then runs any pending
	 * autoplay.
	 */
	private ServiceConnection audioConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			// The service instance is taken from the ServiceBinder's serviceRef.
			audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
			serviceBound = true;
			// The controls are drawn from the service state before the playlists are reconciled,
			// and the mode indicators after.
			refreshPlaybackUi();
			
			if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
			{
				startBlinking();
			}
			
			if (playlist != null && audioService != null)
			{
				Playlist newPlaylist = audioService.getPlaylist();
				
				// A service without a list, or with an empty one, adopts this screen's playlist.
				// Auto resume is turned off so it does not start by itself.
				if (newPlaylist == null || newPlaylist.size() == 0)
				{
					audioService.setPlaylist(playlist);
					audioService.retryCount = 0;
					audioService.setAutoResume(false);
				}
				else if (playlist.isSameAs(newPlaylist))
				{
					// Use the service's copy, which already has its state set.
					playlist = newPlaylist;
					audioService.retryCount = 0;
					audioService.setAutoResume(false);
					PlaylistAdapter adapter = (PlaylistAdapter)mTrackList.getAdapter();
					if (adapter != null)
					{
						adapter.setPlaylist(newPlaylist);
					}
				}
				
				// An explicit track from the launching intent wins over the pending autoplay of
				// track 0. Both are cleared once used so a later reconnect does not start playback
				// again. As in refreshTrackList, the track starts only when the service is stopped,
				// or paused on another playlist.
				if (autoPlayIndex >= 0)
				{
					if (audioService.isStopped() || audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()))
					{
						playTrack(autoPlayIndex);
					}
					autoPlayIndex = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending)
				{
					playTrack(0);
					autoPlayPending = false;
				}
			}
			
			// The modes may now come from the service's playlist object, so the indicators are
			// redrawn last.
			updateModeIndicators();
		}
		
		@Override
		public void onServiceDisconnected(ComponentName arg0)
		{
			serviceBound = false;
		}
	};
	
	/**
	 * On connection, points the cache service at "audio_cache.dat", has it merge in and delete the
	 * file named for this activity, then starts a CacheSyncTask to reconcile cache entries with
	 * files on disk.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
			cacheBound = true;
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.mergeAndDelete("Audio602950_cache.dat");
			cacheTask = new CacheSyncTask();
			// host must be set before execute, because doInBackground reads the playlist and both
			// services through it.
			cacheTask.host = Audio602950.this;
			cacheTask.execute();
		}
		
		@Override
		public void onServiceDisconnected(ComponentName arg0)
		{
			cacheBound = false;
			// Clears the bound flag, so the next onStart binds the cache service again.
			cacheConnectionHolder = null;
		}
	};
	
	/**
	 * Redraws the seek bar, times, title and buttons from the service. The seek bar is looked up
	 * on every call because onStop sets the field to null.
	 */
	private void refreshPlaybackUi()
	{
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		
		if (seekBar != null)
		{
			// Service missing or playing another list: controls are disabled and reset, and the
			// title shows no_track.
			if (audioService == null || !isPlayingThisPlaylist())
			{
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlinking();
				
				RecyclerView.Adapter adapter = mTrackList.getAdapter();
				
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else
			{
				seekBar.setEnabled(true);
				
				// The maximum is set from the duration before any progress, so the position falls
				// inside the bar's range.
				if (audioService.hasTrack())
				{
					seekBar.setMax(audioService.getDuration());
					
					// The now-playing text is written only when no title is shown or the title is
					// no_track, so any other text already shown, such as an error message, stays.
					if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
					{
						setTrackTitle(audioService.getNowPlayingText());
					}
					
					// -1 means no position is known yet; the bar then starts at 0 and the label at
					// 0:00.
					int position = audioService.getCurrentPosition();
					String timeStr = "0:00";
					
					if (position != -1)
					{
						seekBar.setProgress(position);
						timeStr = TimeFormatter.format(position);
					}
					else
					{
						seekBar.setProgress(0);
					}
					
					setCurrentTimeText(timeStr);
					
					timeStr = "0:00";
					position = audioService.getDuration();
					
					if (position != -1)
					{
						timeStr = TimeFormatter.format(position);
					}
					
					setTotalTimeText(timeStr);
					
					// The poll is started only while playing; each call posts another run of
					// progressUpdater one second later.
					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
				else
				{
					seekBar.setProgress(0);
				}
				
				// Only user drags seek the service. Programmatic setProgress calls from the poll
				// and the broadcasts arrive with fromUser false and are ignored here.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public void onStartTrackingTouch(SeekBar seekBar)
					{
					}
					
					@Override
					public void onStopTrackingTouch(SeekBar seekBar)
					{
					}
					
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
					{
						if (fromUser && audioService != null)
						{
							if (isPlayingThisPlaylist())
							{
								audioService.seekTo(progress);
							}
							
							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}
				});
				
				// The buttons are set from the live playing state, not from any broadcast.
				updatePlayPauseButtons(audioService.isPlaying());
			}
		}
	}
	
	/**
	 * colorScheme -1 takes the foreground color of the toolbar theme; any other value is used as
	 * the active color. The inactive color is then derived from the theme and the active color,
	 * and stays equal to it when the theme attribute is missing.
	 */
	private void applyThemeColors(int colorScheme)
	{
		if (colorScheme == -1)
		{
			int resId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			
			if (resId != 0)
			{
				activeColor = ThemeUtils.getForegroundColor(ThemeUtils.obtainTheme(this, resId));
			}
		}
		else
		{
			activeColor = colorScheme;
		}
		
		inactiveColor = activeColor;
		
		int resId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		
		if (resId != 0)
		{
			inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.obtainTheme(this, resId), activeColor);
		}
		
		ImageView playView = (ImageView)findViewById(R.id.play);
		
		if (playView != null)
		{
			playView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		
		ImageView pauseView = (ImageView)findViewById(R.id.pause);
		
		if (pauseView != null)
		{
			pauseView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		
		TextView titleView = (TextView)findViewById(R.id.track_title);
		
		if (titleView != null)
		{
			titleView.setTextColor(activeColor);
		}
		
		TextView currentView = (TextView)findViewById(R.id.time_current);
		
		if (currentView != null)
		{
			currentView.setTextColor(activeColor);
		}
		
		ImageView prevButton = (ImageView)findViewById(R.id.prev);
		
		if (prevButton != null)
		{
			prevButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		
		ImageView nextButton = (ImageView)findViewById(R.id.next);
		
		if (nextButton != null)
		{
			nextButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		
		ImageView indicator = (ImageView)findViewById(R.id.indicator_shuffle);
		
		if (indicator != null)
		{
			// Both mode indicators start with the inactive tint; updateShuffleIndicator and
			// updateRepeatIndicator switch them to the active tint when their mode is on.
			indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		
		indicator = (ImageView)findViewById(R.id.indicator_repeat);
		
		if (indicator != null)
		{
			indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		
		TextView totalView = (TextView)findViewById(R.id.time_total);
		
		if (totalView != null)
		{
			totalView.setTextColor(activeColor);
		}
	}
	
	/**
	 * bgColor -1 keeps the current controls background; the colors are then reapplied in either
	 * case.
	 */
	@Override
	protected final void applyColors(int bgColor, int colorScheme)
	{
		if (bgColor != -1)
		{
			musicControlsColor = bgColor;
			
			LinearLayout view = (LinearLayout)findViewById(R.id.music_controls);
			
			if (view != null)
			{
				view.setBackgroundColor(musicControlsColor);
			}
		}
		
		applyThemeColors(colorScheme);
	}
	
	/*
	 * Dialog IDs.
	 */
	private static final int TRACK_INFO_DLG = 2;
	
	private static final int GETTING_TRACK_INFO_DLG = 3;
	
	/**
	 * result starts true and is set to false where the item is not consumed. Shuffle items always
	 * set false, and repeat items set false only without a playlist. super.onOptionsItemSelected
	 * runs only when result is false.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean result = true;
		
		switch (item.getItemId())
		{
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				result = false;
				break;
			
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				result = false;
				break;
			
			case R.id.repeat_mode_off:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				}
				else
				{
					result = false;
				}
				
				break;
			
			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				}
				else
				{
					result = false;
				}
				
				break;
			
			case R.id.repeat_mode_all:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				}
				else
				{
					result = false;
				}
				
				break;
			
			// Stop is sent to the service as a start intent with its stop action, not as a direct
			// call.
			case R.id.stop:
				if (audioService != null)
				{
					Intent svcIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(svcIntent);
				}
				break;
			
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
			
			case R.id.refresh:
				// The scroll position is stored first so refreshTrackList can scroll back after
				// the expanded list arrives.
				saveListPosition();
				expandPlaylist();
				getEventName();
				getString(R.string.Audio602950_activity_title);
				Analytics.logEvent("Audio", "Refresh", "Audio602950");
				break;
			
			// Builds the share text. While the service has a track it is "listening to" its
			// now-playing title, plus the URI for a cacheable item. For example, title "Song" and
			// URI "u" give the listening_to text for "Song", then " u". Without a service track it
			// uses describeItem of the playlist's current item.
			case R.id.share:
			{
				String trackInfo = "";
				
				if (audioService != null && audioService.hasTrack())
				{
					String title = audioService.getNowPlayingText();
					
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
					{
						trackInfo = getString(R.string.listening_to, title);
					}
					
					AudioItem currentItem = audioService.getCurrentItem();
					
					if (currentItem != null && currentItem.isCacheable())
					{
						if (trackInfo.length() > 0)
						{
							trackInfo = trackInfo + " ";
						}
						
						trackInfo = trackInfo + currentItem.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					trackInfo = describeItem(playlist.getCurrentItem());
				}
				
				// When nothing else gave text, the label for currentIndex is shared instead.
				if (trackInfo.length() == 0)
				{
					trackInfo = getString(R.string.listening_to, TrackLabels.getLabel(this, currentIndex));
				}
				
				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, trackInfo);
				startActivity(sendIntent);
			}
				break;
			
			default:
				result = false;
				break;
		}
		
		result = result || super.onOptionsItemSelected(item);
		
		return result;
	}
	
	/**
	 * Null or empty messages are ignored; the single Toast is created on first use and its text
	 * replaced later.
	 */
	private void showToast(String msg)
	{
		if (msg != null && msg.length() > 0)
		{
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			
			if (toast != null)
			{
				toast.setText(msg);
				toast.show();
			}
		}
	}
	
	/**
	 * Applies the mode to the local playlist and to the service's playlist, stores it in
	 * preferences and shows status when given. The service's list is shuffled only when its order
	 * differs from the local list, so a list already in the local order is not shuffled a second
	 * time.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String status)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = shuffleMode;
			
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
			{
				playlist.shuffle();
			}
		}
		
		Playlist activePlaylist = null;
		
		if (audioService != null)
		{
			activePlaylist = audioService.getPlaylist();
		}
		
		if (activePlaylist != null)
		{
			activePlaylist.shuffleMode = shuffleMode;
			
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
			{
				if (playlist == null || !activePlaylist.hasSameOrder(playlist))
				{
					activePlaylist.shuffle();
				}
			}
		}
		
		// commit() writes the preference synchronously, so getShuffleMode reads the new mode right
		// away.
		updateShuffleIndicator(shuffleMode);
		
		SharedPreferences prefs = getSettingsPrefs();
		
		if (prefs != null)
		{
			SharedPreferences.Editor edit = prefs.edit();
			
			if (edit != null)
			{
				edit.putString(PLAYLIST_MODE_KEY, shuffleMode.name());
				edit.commit();
			}
		}
		
		// Button presses pass a message; menu items pass null and show no toast.
		if (status != null && status.length() > 0)
		{
			showToast(status);
		}
	}
	
	/**
	 * SEQUENTIAL sets the plain shuffle icon with the inactive tint, and SHUFFLE keeps the current
	 * icon with the active tint.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
	{
		ImageButton indicator = (ImageButton)findViewById(R.id.indicator_shuffle);
		
		if (indicator != null)
		{
			int color;
			
			switch (shuffleMode)
			{
				case SEQUENTIAL:
					indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = inactiveColor;
					break;
				
				case SHUFFLE:
					color = activeColor;
					break;
				
				default:
					indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			
			indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}
	
	/**
	 * The service gets the mode through its setter and the local playlist through its field, then
	 * the choice is stored under REPEAT_MODE_KEY.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String status)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(repeatMode);
		}
		
		if (playlist != null)
		{
			playlist.repeatMode = repeatMode;
		}
		
		updateRepeatIndicator(repeatMode);
		
		SharedPreferences prefs = getSettingsPrefs();
		
		if (prefs != null)
		{
			SharedPreferences.Editor edit = prefs.edit();
			
			if (edit != null)
			{
				edit.putString(REPEAT_MODE_KEY, repeatMode.name());
				edit.commit();
			}
		}
		
		if (status != null && status.length() > 0)
		{
			showToast(status);
		}
	}
	
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
	{
		ImageView indicator = (ImageView)findViewById(R.id.indicator_repeat);
		
		if (indicator != null)
		{
			int color;
			
			switch (repeatMode)
			{
				// OFF and ALL_TRACKS share the plain repeat icon and only ONE_TRACK uses the
				// repeat-one icon; OFF is told apart by the inactive tint.
				case OFF:
					indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = inactiveColor;
					break;
				
				case ONE_TRACK:
					indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = activeColor;
					break;
				
				case ALL_TRACKS:
					indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					color = activeColor;
					break;
				
				default:
					indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			
			indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}
	
	/**
	 * Dispatches the control bar buttons. Play, pause and stop reach the service through action
	 * intents, as do previous and next while it plays this list.
	 */
	@Override
	public void onClick(View view)
	{
		if (view != null)
		{
			int id = view.getId();
			
			if (id == R.id.play)
			{
				if (audioService != null)
				{
					// Play first hands this playlist to the service, then asks it to play from the
					// playlist's current index, or from 0 when there is no playlist.
					audioService.setPlaylist(playlist);
					audioService.retryCount = 0;
					Intent svcIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					
					int startIndex = 0;
					
					if (playlist != null)
					{
						startIndex = playlist.getCurrentIndex();
					}
					
					svcIntent.putExtra("net.mivorio.dev528355.app520497.extra.TRACK_INDEX", startIndex);
					svcIntent.putExtra("net.mivorio.dev528355.app520497.extra.PLAYER_TYPE", 0);
					startService(svcIntent);
					getEventName();
					getString(R.string.Audio602950_activity_title);
					Analytics.logEvent("Audio", "Play", "Audio602950");
				}
			}
			else if (id == R.id.pause)
			{
				if (audioService != null)
				{
					Intent svcIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(svcIntent);
				}
			}
			else if (id == R.id.stop)
			{
				if (audioService != null)
				{
					Intent svcIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(svcIntent);
				}
			}
			else if (id == R.id.prev)
			{
				// While the service plays this list, it moves to the previous track itself.
				// Otherwise only the local selection moves back and the rows are redrawn, and no
				// playback starts.
				if (isPlayingThisPlaylist())
				{
					Intent svcIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
					startService(svcIntent);
				}
				else
				{
					if (playlist != null)
					{
						playlist.previous();
						
						RecyclerView.Adapter adapter = mTrackList.getAdapter();
						
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (id == R.id.next)
			{
				// Same rule as previous: the service advances its own list, otherwise the local
				// selection advances with reason MANUAL.
				if (isPlayingThisPlaylist())
				{
					Intent svcIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(svcIntent);
				}
				else
				{
					if (playlist != null)
					{
						playlist.next(Playlist.AdvanceReason.MANUAL);
						
						RecyclerView.Adapter adapter = mTrackList.getAdapter();
						
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (id == R.id.indicator_shuffle)
			{
				// Toggles between SEQUENTIAL and SHUFFLE and names the new state in a toast.
				Playlist.ShuffleMode shuffle = getShuffleMode();
				
				if (shuffle == Playlist.ShuffleMode.SEQUENTIAL)
				{
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else
				{
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (id == R.id.indicator_repeat)
			{
				Playlist.RepeatMode repeat = getRepeatMode();
				
				// Each press cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
				switch (repeat)
				{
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
	}
	
	/**
	 * The pause button shows only when playing is true and the service plays this playlist; in
	 * every other case the play button shows. Exactly one of the two is visible.
	 */
	private void updatePlayPauseButtons(boolean playing)
	{
		boolean nowPlayingThis = false;
		
		if (playing)
		{
			if (isPlayingThisPlaylist())
			{
				nowPlayingThis = true;
			}
		}
		
		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}
		
		if (playButton != null)
		{
			if (nowPlayingThis)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}
		
		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		
		if (pauseButton != null)
		{
			if (nowPlayingThis)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}
	
	/** Gets the Repeat mode. */
	private Playlist.RepeatMode getRepeatMode()
	{
		// loadRepeatModePref returns null only when no preferences object is returned; otherwise
		// it yields the stored name or OFF. The playlist and service fallbacks below apply only in
		// that null case.
		Playlist.RepeatMode repeat = loadRepeatModePref();
		
		if (repeat == null)
		{
			if (playlist != null)
			{
				repeat = playlist.repeatMode;
			}
			else if (audioService != null)
			{
				repeat = audioService.getRepeatMode();
			}
			else
			{
				repeat = Playlist.RepeatMode.OFF;
			}
		}
		
		return repeat;
	}
	
	/** Gets the Shuffle mode. */
	private Playlist.ShuffleMode getShuffleMode()
	{
		// As with the repeat mode, the fallbacks apply only when no preferences object is
		// available; otherwise the stored name or SEQUENTIAL is used.
		Playlist.ShuffleMode shuffle = loadShuffleModePref();
		
		if (shuffle == null)
		{
			if (playlist != null)
			{
				shuffle = playlist.shuffleMode;
			}
			else if (audioService != null)
			{
				shuffle = audioService.getShuffleMode();
			}
			else
			{
				shuffle = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		
		return shuffle;
	}
	
	/**
	 * One private preferences file holds both mode keys.
	 */
	private SharedPreferences getSettingsPrefs()
	{
		return getSharedPreferences("net.mivorio.dev528355.app520497.AudioActivity", MODE_PRIVATE);
	}
	
	private Playlist.RepeatMode loadRepeatModePref()
	{
		SharedPreferences prefs = getSettingsPrefs();
		// Enum.valueOf throws IllegalArgumentException if the stored name matches no RepeatMode.
		return prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString(REPEAT_MODE_KEY, Playlist.RepeatMode.OFF.name())) : null;
	}
	
	private Playlist.ShuffleMode loadShuffleModePref()
	{
		SharedPreferences prefs = getSettingsPrefs();
		return prefs != null ? Playlist.ShuffleMode.valueOf(prefs.getString(PLAYLIST_MODE_KEY, Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
	}
	
	/**
	 * Reads both modes through the preference-first getters, so the indicators match what the
	 * menus will show checked.
	 */
	private void updateModeIndicators()
	{
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}
	
	private static final String REPEAT_MODE_KEY = "REPEAT_MODE";
	
	private static final String PLAYLIST_MODE_KEY = "PLAYLIST_MODE";
	
	/**
	 * Share is pinned to the action bar with its icon, or removed when disabled. Refresh stays
	 * only while needRefresh is set, and a spinner requested before the menu existed is started
	 * now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		
		if (shareActionEnabled)
		{
			MenuItem item = menu.findItem(R.id.share);
			
			if (item != null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				
				if (item != null)
				{
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}
		
		if (needRefresh)
		{
			refreshItem = menu.findItem(R.id.refresh);
			
			if (refreshSpinning)
			{
				startRefreshSpinner();
			}
		}
		else
		{
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		
		return super.createOptionsMenu(inflater, menu);
	}
	
	/** Called when the options menu is opened. */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Checks the submenu entries that match the current modes each time the menu opens; any
		// repeat mode other than ONE_TRACK and ALL_TRACKS checks the off entry.
		MenuItem listModeItem = menu.findItem(R.id.shuffle_mode);
		
		if (listModeItem != null)
		{
			SubMenu listModeSubMenu = listModeItem.getSubMenu();
			
			if (listModeSubMenu != null)
			{
				Playlist.ShuffleMode shuffle = getShuffleMode();
				int id = shuffle == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem subItem = listModeSubMenu.findItem(id);
				
				if (subItem != null)
				{
					subItem.setChecked(true);
				}
			}
		}
		
		MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
		
		if (repeatModeItem != null)
		{
			SubMenu repeatModeSubMenu = repeatModeItem.getSubMenu();
			
			if (repeatModeSubMenu != null)
			{
				Playlist.RepeatMode repeat = getRepeatMode();
				int id = R.id.repeat_mode_off;
				
				switch (repeat)
				{
					case ONE_TRACK:
						id = R.id.repeat_mode_single;
						break;
					
					case ALL_TRACKS:
						id = R.id.repeat_mode_all;
						break;
					
					default:
						id = R.id.repeat_mode_off;
						break;
				}
				
				MenuItem subItem = repeatModeSubMenu.findItem(id);
				
				if (subItem != null)
				{
					subItem.setChecked(true);
				}
			}
		}
		
		return super.onPrepareOptionsMenu(menu);
	}
	
	/**
	 * Cancels a running info query and stops the blink timer before the activity goes away.
	 */
	@Override
	public void onDestroy()
	{
		if (infoTask != null)
		{
			infoTask.cancel(true);
			infoTask = null;
        }
        
        pendingItem = null;
        audioService = null;
        if (blinkHelper != null)
        {
            blinkHelper.stop();
        }
        
        super.onDestroy();
    }
	
	private boolean retainedInstance;
	
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainedInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	
	/**
	 * The list scroll position is stored on every pause so a later refreshTrackList can restore
	 * it.
	 */
	@Override
	public void onPause()
	{
		super.onPause();
		saveListPosition();
		retainedInstance = false;
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle state)
	{
		super.onRestoreInstanceState(state);
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
	}

	/**
	 * Keys written here are the ones onCreate reads back. The dialog's scroll position is read
	 * from its view only while the info dialog is showing; otherwise the last stored value is
	 * saved.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		
		if (pendingItem != null)
		{
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		
		outState.putString("LastBad7Html", lastBadHtml);
		
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		
		if (showingTrackInfo && trackInfoView != null)
		{
			View view = trackInfoView.findViewById(R.id.scrollview);
			
			if (view != null)
			{
				trackInfoScrollY = view.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		
		// The spinner request is saved so it can be replayed once the recreated menu exists.
		outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
		outState.putBoolean("NeedRefreshAction", needRefresh);
		
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		
		outState.putString("StatusText", statusText);
    }
	
	/**
	 * Publishes the playlist through the manager's static setter, then starts the SAVE action with
	 * the file name; the manager service runs later, after the static has been set.
	 */
	private void savePlaylist()
	{
		Intent svcIntent = new Intent("net.mivorio.dev528355.app520497.Audio602950.PlaylistManager.action.SAVE", null, this, Audio602950_PlaylistManager.class);
		svcIntent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.FILENAME", "Audio602950_playlist.json");
		Audio602950_PlaylistManager.setCurrentPlaylist(playlist);
		startService(svcIntent);
	}
	
	/**
	 * maxAgeMillis is passed as the maximum age of the saved file. Callers use 86400000 (24 hours)
	 * for a normal start and 0 when track info is being shown or fetched.
	 */
	private void loadPlaylist(long maxAgeMillis)
	{
		Intent svcIntent = new Intent("net.mivorio.dev528355.app520497.Audio602950.PlaylistManager.action.LOAD", null, this, Audio602950_PlaylistManager.class);
		svcIntent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.FILENAME", "Audio602950_playlist.json");
		svcIntent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(svcIntent);
	}
	
	/**
	 * OK and Cancel both go to the same listener, which tells them apart by the button id; back or
	 * an outside touch goes to cancelListener.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
	{
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}
	
	/**
	 * Scrolls to the index saved by saveListPosition in the activity's own preferences, or to the
	 * top when none was saved.
	 */
	private void restoreListPosition()
	{
		SharedPreferences prefs = getPreferences(0);
		
		if (prefs != null)
		{
			int index = prefs.getInt("listIndex", 0);
			
			if (mLayoutManager != null)
			{
				mLayoutManager.scrollToPosition(index);
			}
		}
	}
	
	/**
	 * Saves the first fully visible row. When no row is fully visible (-1) it saves 0, and it also
	 * records the playlist's player state and current track.
	 */
	private void saveListPosition()
	{
		if (mLayoutManager != null)
		{
			int index = mLayoutManager.findFirstCompletelyVisibleItemPosition();
			
			if (index == -1)
			{
				index = 0;
			}
			
			SharedPreferences prefs = getPreferences(0);
			
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				
				if (editor != null)
				{
					editor.putInt("listIndex", index);
					
					if (playlist != null)
					{
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					
					editor.commit();
				}
			}
		}
	}
	
	/**
	 * Before Android M there is no runtime write-settings permission, so it counts as granted.
	 */
	private boolean canWriteSettings()
	{
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
	}
	
	/**
	 * Records the pending request, then asks the user. OK opens the system write-settings screen
	 * for this package with request code 50, which onActivityResult handles; Cancel or dismissing
	 * clears the pending request.
	 */
	private void requestWriteSettingsPermission(int sound, int trackIndex)
	{
		pendingPermissionType = sound;
		pendingTrackIndex = trackIndex;
		
		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
					case DialogInterface.BUTTON_NEGATIVE:
						pendingPermissionType = -1;
						pendingTrackIndex = -1;
						break;
					
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:net.mivorio.dev528355.app520497"));
						startActivityForResult(intent, 50);
						break;
					
					default:
						pendingPermissionType = -1;
						pendingTrackIndex = -1;
						break;
				}
			}
			
		}, new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				pendingPermissionType = -1;
				pendingTrackIndex = -1;
			}
		});
	}
	
	/**
	 * The result code is ignored; the permission is checked again. If it is granted and a request
	 * is pending, the storage permission step comes next.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == 50)
		{
			if (canWriteSettings())
			{
				if (pendingPermissionType != -1 && pendingTrackIndex != -1)
				{
					requestFileWritePermission(pendingPermissionType, pendingTrackIndex);
				}
			}
			else
			{
				pendingPermissionType = -1;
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
	 * Only expandable playlists react: with the manager's status EXPANDED the list is expanded
	 * again, and with SAVED the saved file is loaded if it is at most 24 hours old.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();
		
		if (playlistExpandable)
		{
			AdManager.refresh();
			
			PlaylistStatus status = Audio602950_PlaylistManager.readStatus(this);
			
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				loadPlaylist(86400000L);
			}
		}
	}
	
	/**
	 * Publishes the playlist built from the expander (id, modes and class name) as the manager's
	 * current playlist. It then starts the EXPAND action with the four resource arrays and the
	 * save-after-expanding flag, and spins the refresh item. The spinner stops on the
	 * PLAYLIST_EXPANDED or expand error broadcast.
	 */
	private void expandPlaylist()
	{
		Intent svcIntent = new Intent("net.mivorio.dev528355.app520497.Audio602950.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio602950_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.id = "Audio602950/playlist_43";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.name = getClass().getName();
		Audio602950_PlaylistManager.setCurrentPlaylist(expander.build());
		
		svcIntent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.FILES_RES_ID", R.array.Audio602950_track_files);
		svcIntent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio602950_track_titles);
		svcIntent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio602950_track_descriptions);
		svcIntent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio602950_track_types);
		svcIntent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.FILENAME", "Audio602950_playlist.json");
		svcIntent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		
		startService(svcIntent);
		startRefreshSpinner();
	}
	
	/**
	 * Binds the audio service only when neither bound nor pending, so repeated starts do not stack
	 * bindings. Each receiver is registered only if onStop cleared it.
	 */
	@Override
	public void onStart()
	{
		super.onStart();
		
		playbackType = PodcastPreferences.getPlayerType(this);
		
		if (!serviceBound && !bindingPending)
		{
			bindingPending = true;
			Intent serviceIntent = new Intent("net.mivorio.dev528355.app520497.audio.action.START", null, this, AudioService.class);
			serviceIntent.putExtra("net.mivorio.dev528355.app520497.extra.PLAYER_TYPE", 0);
			bindService(serviceIntent, audioConnection, BIND_AUTO_CREATE);
		}
		if (!cacheBound)
		{
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
			cacheBound = true;
		}
		
		// Receivers are created and registered once per start; onStop unregisters them and sets
		// the fields to null so the next start registers fresh ones.
		if (audioServiceReceiver == null)
		{
			IntentFilter filter = new IntentFilter("net.mivorio.dev528355.app520497.broadcast.STATE_CHANGED");
			filter.addAction("net.mivorio.dev528355.app520497.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("net.mivorio.dev528355.app520497.broadcast.POSITION_CHANGED");
			filter.addAction("net.mivorio.dev528355.app520497.broadcast.TRACK_CHANGED");
			filter.addAction("net.mivorio.dev528355.app520497.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
			{
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}
		
		if (setRingtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("net.mivorio.dev528355.app520497.SetRingtoneService.RINGTONE_SET");
			filter.addAction("net.mivorio.dev528355.app520497.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			
			if (setRingtoneReceiver != null)
			{
				broadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}
		
		if (playlistManagerReceiver == null)
		{
			IntentFilter filter = new IntentFilter("net.mivorio.dev528355.app520497.Audio602950.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("net.mivorio.dev528355.app520497.Audio602950.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("net.mivorio.dev528355.app520497.Audio602950.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("net.mivorio.dev528355.app520497.Audio602950.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("net.mivorio.dev528355.app520497.Audio602950.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
			{
				broadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}
		
		// Draws the controls from whatever state is known; the service connection redraws them
		// again when it arrives.
		refreshPlaybackUi();
	}
	
	/**
	 * Saves an expandable playlist unless the manager is still busy, cancels the cache task,
	 * unbinds both services, unregisters every receiver and drops view references that later calls
	 * look up again.
	 */
	@Override
	public void onStop()
	{
		super.onStop();
		
		if (playlistExpandable && !Audio602950_PlaylistManager.isBusy(this))
		{
			savePlaylist();
		}
		
		if (cacheTask != null)
		{
			cacheTask.cancel(true);
			cacheTask = null;
		}
		
		if (cacheBound)
		{
			unbindService(cacheConnection);
			cacheBound = false;
		}
		
		if (bindingPending || serviceBound)
		{
			unbindService(audioConnection);
			serviceBound = false;
			bindingPending = false;
		}
		
		if (audioServiceReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		
		if (setRingtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		
		if (playlistManagerReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		
		trackTitleView = null;
		seekBar = null;
		stopRefreshSpinner();
	}
	
	@Override
	protected void onUserLeaveHint()
	{
    }
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setActivityTitle(R.string.Audio602950_activity_title);
		
		// Inflates the controls layout into the stub. An inflated id of -1 leaves the inflated
		// root with the id from its own layout.
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(-1);
			View view = stub.inflate();
			
			if (view == null)
			{
				stub.setVisibility(View.GONE);
			}
		}
		
		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}
		
		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}
		
		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}
		
		ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
		
		if (prevButton != null)
		{
			prevButton.setOnClickListener(this);
		}
		
		ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		
		if (nextButton != null)
		{
			nextButton.setOnClickListener(this);
		}
		
		ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		
		if (shuffleButton != null)
		{
			shuffleButton.setOnClickListener(this);
		}
		
		ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
		
		if (repeatButton != null)
		{
			repeatButton.setOnClickListener(this);
		}
		
		// The recycler must exist in the content layout; every later adapter access goes through
		// this field.
		mTrackList = (RecyclerView)findViewById(R.id.recycler);
		mTrackList.setHasFixedSize(true);
		mLayoutManager = new LinearLayoutManager(this);
		mTrackList.setLayoutManager(mLayoutManager);
		
		boolean needInfo = false;
		
		// Restores track info, dialog, status and spinner state. A pending info item means its
		// fetch was under way, so it counts as needing info.
		if (savedInstanceState != null)
		{
			needInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = needInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			
			if (pendingItem != null)
			{
				needInfo = true;
			}
			
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			
			if (statusText != null)
			{
				setTrackTitle(statusText);
			}
			
			refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		
		Intent intent = getIntent();
		
		// An explicit autoplay track is taken only on a fresh start, so recreation after rotation
		// does not start it again.
		if (intent != null && savedInstanceState == null)
		{
			autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		
		autoPlayPending = false;
		
		// When the manager is idle, either an expandable playlist is loaded through it, or the
		// playlist is built directly from the resource arrays and shown at once.
		if (!Audio602950_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio602950_track_types, R.array.Audio602950_track_files);
			
			// Results of the load come back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcasts
			// once onStart has registered the receiver.
			if (playlistExpandable)
			{
				needRefresh = true;
				
				// Reload right away while track info is being shown or fetched.
				loadPlaylist(!showingTrackInfo && !needInfo ? 86400000L : 0L);
			}
			else
			{
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.id = "Audio602950/playlist_43";
				Playlist.PlaylistExpander loaded = expander.fromResources(this, R.array.Audio602950_track_files, R.array.Audio602950_track_titles, R.array.Audio602950_track_descriptions, R.array.Audio602950_track_types);
				loaded.expandMode = Playlist.ExpandMode.AUTOMATIC;
				loaded.shuffleMode = getShuffleMode();
				loaded.repeatMode = getRepeatMode();
				loaded.name = getClass().getName();
				playlist = loaded.build();
				refreshTrackList();
			}
		}
		else
		{
			// The manager is still working: on a fresh start the expandable flag is recomputed,
			// the manager's current playlist is shown if there is one, and the spinner runs while
			// it expands.
			if (savedInstanceState == null)
			{
				needRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Audio602950_track_types, R.array.Audio602950_track_files);
			}
			
			playlist = Audio602950_PlaylistManager.getCurrentPlaylist();
			if (playlist != null)
			{
				refreshTrackList();
			}

			if (Audio602950_PlaylistManager.isExpanding(this))
			{
				startRefreshSpinner();
			}
		}
		
		// The volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
		
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		
		if (display != null)
		{
			lastRotation = display.getRotation();
		}
		
		// -1 takes the active color from the toolbar theme.
		applyThemeColors(-1);
	}
	
	/**
	 * Takes the result of a track info query, or LoadResult.empty() when there is none. It clears
	 * the task state at once, then on the handler's thread fills the info fields and replaces the
	 * progress dialog with the info dialog.
	 */
	void showStreamInfo(final AudioItem item, final LoadResult result)
	{
		infoTask = null;
		
		pendingItem = null;
		
		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog(GETTING_TRACK_INFO_DLG);
					
					String info;
					
					// A real result adds the song title under the item title after a blank line,
					// and builds the stream status lines; the shared empty result leaves only the
					// item title.
					if (result != null && result != LoadResult.empty())
					{
						String newLine = System.getProperty("line.separator");
						
						trackInfoTitle = result.getSongTitle().length() > 0 ? item.title + newLine + newLine + result.getSongTitle() : item.title;
						
						// online is treated as a flag: any non-zero value shows the online status.
						info = getString(result.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newLine;
						info += getString(R.string.metadata_current_listeners, Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners)) + newLine;
						info += getString(R.string.metadata_peak_listeners, Integer.valueOf(result.peakListeners)) + newLine;
						info += getString(R.string.metadata_max_listeners, Integer.valueOf(result.maxListeners)) + newLine;
						info += getString(R.string.metadata_bitrate, Integer.valueOf(result.bitrate));
					}
					else
					{
						trackInfoTitle = item.title;
						info = "";
					}
					
					trackInfoShoutcast = info;
					
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					// Each new result is shown from the top.
					trackInfoScrollY = 0;
					
					showingTrackInfo = true;
					
					showDialog(TRACK_INFO_DLG);
					
					isDifferentBadHtml(item.uri);
				}
			});
		}
	}
	
	/**
	 * True only for a non-null URL that differs from lastBadHtml, so a null URL never triggers a
	 * stream query.
	 */
	private boolean isDifferentBadHtml(String url)
	{
		return url != null && !url.equals(lastBadHtml);
	}

	// Empties the track info dialog contents, so a new track keeps no values of the last one.
	void clearTrackInfo()
	{
		trackInfoTitle = "";
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoShoutcast = "";
		trackInfoDescription = "";
	}

	// The track info dialog shows newly assigned contents from the top.
	void updateTrackInfoFields()
	{
		trackInfoScrollY = 0;
	}

	// Drops the track info dialog, so the next showDialog creates it and fills it anew.
	void refreshTrackInfoDialog()
	{
		removeDialog(TRACK_INFO_DLG);
	}
	
	/**
	 * Each dialog is created once per id and reused; onPrepareDialog fills or restarts it on every
	 * showDialog.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dlg;
		
		switch (id)
		{
			case TRACK_INFO_DLG:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dlg = new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int button)
					{
						// Leaving the dialog by OK or cancel ends the showing state that
						// onPrepareDialog and onSaveInstanceState check.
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
				break;
			
			case GETTING_TRACK_INFO_DLG:
				{
					ProgressDialog pd = new ProgressDialog(this);
					dlg = pd;
					pd.setMessage(getString(R.string.getting_track_info));
					pd.setIndeterminate(true);
					// Cancelling the progress dialog stops the query only if one is running, and
					// then removes the dialog so it is rebuilt next time.
					pd.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							if (infoTask != null)
							{
								infoTask.cancel(true);
								infoTask = null;
								pendingItem = null;
								removeDialog(GETTING_TRACK_INFO_DLG);
							}
						}
					});
				}
				break;
			
			default:
				dlg = super.onCreateDialog(id);
				break;
		}
		
		return dlg;
	}
	
	/**
	 * For the info dialog, each optional section (artist, album, year, stream status, description)
	 * shows its heading, divider and text only when its text is non-empty. For the progress
	 * dialog, the query for pendingItem starts here.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		
		if (id == TRACK_INFO_DLG)
		{
			if (showingTrackInfo && trackInfoView != null)
			{
				TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
				
				if (textView != null)
				{
					// A missing or empty title shows the track_has_no_title string.
					textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
				}
				
				View heading = trackInfoView.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
				
				if (trackInfoArtist != null && trackInfoArtist.length() > 0)
				{
					if (heading != null)
					{
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null)
					{
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null)
					{
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null)
					{
						heading.setVisibility(View.GONE);
					}
					if (line != null)
					{
						line.setVisibility(View.GONE);
					}
					if (textView != null)
					{
						textView.setVisibility(View.GONE);
					}
				}
				
				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView)trackInfoView.findViewById(R.id.album_text);
				
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
				{
					if (heading != null)
					{
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null)
					{
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null)
					{
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null)
					{
						heading.setVisibility(View.GONE);
					}
					if (line != null)
					{
						line.setVisibility(View.GONE);
					}
					if (textView != null)
					{
						textView.setVisibility(View.GONE);
					}
				}
				
				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView)trackInfoView.findViewById(R.id.year_text);
				
				if (trackInfoYear != null && trackInfoYear.length() > 0)
				{
					if (heading != null)
					{
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null)
					{
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null)
					{
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null)
					{
						heading.setVisibility(View.GONE);
					}
					if (line != null)
					{
						line.setVisibility(View.GONE);
					}
					if (textView != null)
					{
						textView.setVisibility(View.GONE);
					}
				}
				
				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
				{
					if (heading != null)
					{
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null)
					{
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null)
					{
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null)
					{
						heading.setVisibility(View.GONE);
					}
					if (line != null)
					{
						line.setVisibility(View.GONE);
					}
					if (textView != null)
					{
						textView.setVisibility(View.GONE);
					}
				}
				
				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView)trackInfoView.findViewById(R.id.description_text);
				
				if (trackInfoDescription != null && trackInfoDescription.length() > 0)
				{
					if (heading != null)
					{
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null)
					{
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null)
					{
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);
						
						// The scroll is posted so it runs after the new text has been laid out; it
						// is done only when a description is shown.
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						
						if (scrollView != null)
						{
							scrollView.post(new Runnable()
							{
								@Override
								public void run()
								{
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else
				{
					if (heading != null)
					{
						heading.setVisibility(View.GONE);
					}
					if (line != null)
					{
						line.setVisibility(View.GONE);
					}
					if (textView != null)
					{
						textView.setVisibility(View.GONE);
					}
				}
			}
		}
		else if (id == GETTING_TRACK_INFO_DLG)
		{
			final AudioItem item = pendingItem;
			
			// No pending item: the dialog removal is posted so it runs after this prepare call has
			// returned.
			if (item == null)
			{
				if (handler != null)
				{
					handler.post(new Runnable()
					{
						@Override
						public void run()
						{
							removeDialog(GETTING_TRACK_INFO_DLG);
						}
					});
				}
				
				return;
			}
			
			// Live streams are queried as streams unless their URI matches lastBadHtml, in which
			// case the dialog shows the empty result at once.
			if (item.type.isLiveStream())
			{
				if (isDifferentBadHtml(item.uri))
				{
					pendingItem = item;
					StreamInfoTask task = new StreamInfoTask(new Audio602950_TrackInfoLoadListener(this, item));
					infoTask = task;
					task.execute(new String[] { item.uri });
				}
				else
				{
					showStreamInfo(item, LoadResult.empty());
				}
				
				return;
			}
			
			pendingItem = item;
			
			
			// Asset paths are prefixed with the playlist folder, so folder "songs" and URI "a.mp3"
			// open "songs/a.mp3". If the asset cannot be opened, the task state is cleared and the
			// empty result is shown.
			if (item.isAsset())
			{
				AssetInfoTask task = new AssetInfoTask(new Audio602950_TrackInfoReadyListener(this, item));
				infoTask = task;
				
				try
				{
					String assetName = item.uri;
					String folder = playlist != null ? playlist.folder : null;
					
					if (folder != null && !"".equals(folder))
					{
						assetName = folder + "/" + assetName;
					}
					
					task.execute(new AssetFileDescriptor[] { getAssets().openFd(assetName) });
				}
				catch (IOException e)
				{
					e.printStackTrace();
					infoTask = null;
					pendingItem = null;
					
					if (handler != null)
					{
						handler.post(new Runnable()
						{
							@Override
							public void run()
							{
								showStreamInfo(item, LoadResult.empty());
							}
						});
					}
				}
			}
			else
			{
				// Any other item is queried by its URI with RemoteInfoTask.
				RemoteInfoTask task = new RemoteInfoTask(new Audio602950_TrackInfoReadyListener(this, item));
				infoTask = task;
				task.execute(new String[] { item.uri });
			}
		}
	}
	
	@Override
	public final void onItemClick(int index)
	{
		// Negative indexes, such as taps outside a row, are ignored.
		if (index < 0)
		{
			return;
		}
		
		playTrack(index);
		
		getEventName();
		getString(R.string.Audio602950_activity_title);
		Analytics.logEvent("Audio", "Play", "Audio602950");
	}
	
	/**
	 * Selects the index locally even when playback cannot start, then gives the service this
	 * playlist and a play intent for that index. Without an adapter item or a service nothing is
	 * sent.
	 */
	private void playTrack(int index)
	{
		if (playlist != null)
		{
			playlist.setCurrentIndex(index);
		}

		PlaylistAdapter adapter = (PlaylistAdapter)mTrackList.getAdapter();
		AudioItem item = null;
		
		if (adapter != null)
		{
			item = adapter.getItem(index);
		}
		
		if (item == null || audioService == null)
		{
			return;
		}
		
		audioService.setPlaylist(playlist);
		audioService.retryCount = 0;
		audioService.setAutoResume(false);
		Intent svcIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
		svcIntent.putExtra("net.mivorio.dev528355.app520497.extra.TRACK_INDEX", index);
		startService(svcIntent);
		
		// Dropped so the next setTrackTitle looks the title view up again.
		trackTitleView = null;

		// When not yet bound, the play intent also serves as the bind intent, and the connection
		// callback draws the controls; otherwise they are drawn now.
		if (!serviceBound)
		{
			bindingPending = true;
			bindService(svcIntent, audioConnection, BIND_AUTO_CREATE);
		}
		else
		{
			refreshPlaybackUi();
		}
	}
	
	// Brings the service's playlist in line with a freshly loaded one, keeping
	// the current track selected.
	private void syncServicePlaylist(Playlist srcPlaylist)
	{
		if (audioService != null && srcPlaylist != null)
		{
			Playlist destPlaylist = audioService.getPlaylist();
			
			if (destPlaylist != null)
			{
				Playlist.prepare();
				
				// Lists equal to the current playlist need no remapping. A service list that is
				// not the same playlist as the new one is left untouched, and the method returns
				// without handing it over.
				if (!destPlaylist.isEqualTo(playlist))
				{
					if (!destPlaylist.isSameAs(srcPlaylist))
					{
						return;
					}
					
					// The service's own index is used only while both lists are in the same order
					// and it still points at the item the service reports as current. Otherwise, or
					// when it is -1, the item is looked up in the new list.
					int newTrackIndex = destPlaylist.getCurrentIndex();
					
					if (newTrackIndex == -1 || !destPlaylist.matches(srcPlaylist) || !AudioItem.areSame(destPlaylist.getItem(newTrackIndex), audioService.getCurrentItem()))
					{
						// Example: the service plays item A at its index 3 and the reloaded list
						// has A at 5; indexOf gives 5. If the item changed but kept its URI,
						// indexOfUri finds it.
						AudioItem oldItem = audioService.getCurrentItem();
						
						if (oldItem != null)
						{
							newTrackIndex = srcPlaylist.indexOf(oldItem);
							
							if (newTrackIndex == -1)  // Try again using the URI only.
							{
								newTrackIndex = srcPlaylist.indexOfUri(oldItem.uri);
							}
						}
						else
						{
							newTrackIndex = -1;
						}
					}
					
					// An index not found (-1) leaves the new list's own current index unchanged.
					if (srcPlaylist.isValidIndex(newTrackIndex))
					{
						srcPlaylist.setCurrentIndex(newTrackIndex);
					}
				}
				
				// The new list takes the service's playback state, so the rows show the right
				// state after the swap.
				srcPlaylist.playerState = audioService.getPlaybackState();
			}
			
			audioService.setPlaylist(srcPlaylist);
			audioService.retryCount = 0;
		}
	}
	
	/**
	 * Creates the adapter on first use, otherwise points it at the current playlist, restores the
	 * scroll position, then starts any pending autoplay. As in onServiceConnected, a track starts
	 * only when the service is stopped, or paused on another list.
	 */
	private void refreshTrackList()
	{
		if (mTrackList == null)
		{
			return;
		}
		
		if (mTrackList.getAdapter() == null)
		{
			mTrackList.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio602950));
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter)mTrackList.getAdapter();
			
			if (adapter != null)
			{
				adapter.setPlaylist(playlist);
			}
		}
		
		restoreListPosition();
		
		if (playlist == null || audioService == null)
		{
			return;
		}
		
		if (autoPlayIndex >= 0)
		{
			boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
			
			if (audioService.isStopped() || audioService.isPaused() && !samePlaylist)
			{
				playTrack(autoPlayIndex);
			}
			
			// The explicit index is cleared even when playback was not started, so it never fires
			// later.
			autoPlayIndex = -1;
		}
		else
		{
			if (!autoPlayPending)
			{
				return;
			}
			
			boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
			
			if (audioService.isStopped() || audioService.isPaused() && !samePlaylist)
			{
				playTrack(0);
			}
		}
		
		autoPlayPending = false;
	}
	
	/**
	 * Expanding the refresh item's action view shows the spinner. Without the item yet, only the
	 * request is remembered for onCreateOptionsMenu.
	 */
	private void startRefreshSpinner()
	{
		if (refreshItem != null)
		{
			MenuItemCompat.expandActionView(refreshItem);
			refreshSpinning = false;
		}
		else
		{
			refreshSpinning = true;
		}
	}
	
	/**
	 * Always clears the remembered request, even when there is no menu item to collapse.
	 */
	private void stopRefreshSpinner()
	{
		if (refreshItem != null)
		{
			MenuItemCompat.collapseActionView(refreshItem);
		}
		
		refreshSpinning = false;
	}
	
	/**
	 * The menu item id is the track index and the group id selects the action that
	 * onContextItemSelected runs. Info (6) appears only for an existing item, and ringtone (1)
	 * only on devices with telephony.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int itemId)
	{
		if (playlist == null || !playlist.isValidIndex(itemId))
		{
			return;
		}
		
		AudioItem item = playlist.getItem(itemId);
		
		if (item != null)
		{
			menu.setHeaderTitle(item.title);
			menu.add(6, itemId, 0, R.string.audio_context_menu_track_info);
		}
		else
		{
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		
		if (ringtoneEnabled && hasTelephony())
		{
			menu.add(1, itemId, 0, R.string.audio_context_menu_ringtone);
		}

		if (notificationEnabled)
		{
			menu.add(2, itemId, 0, R.string.audio_context_menu_notification_sound);
		}
		
		if (alarmEnabled)
		{
			menu.add(3, itemId, 0, R.string.audio_context_menu_alarm_sound);
		}

		if (trackShareEnabled)
		{
			menu.add(4, itemId, 0, R.string.audio_context_menu_share);
		}
	}
	
	/**
	 * Dispatches on group id; item id -1 goes straight to the superclass. Groups 1 to 3 are sound
	 * types, and each passes the write-settings check before the storage permission step.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
        int itemId = item.getItemId();
        
        if (itemId == -1)
        {
            return super.onContextItemSelected(item);
        }
        
        switch (item.getGroupId())
        {
            // Without write-settings access the request detours through the system settings
            // screen, and onActivityResult continues it.
            case 1:
                if (ringtoneEnabled)
                {
                    if (canWriteSettings())
                    {
                        requestFileWritePermission(1, itemId);
                    }
                    else
                    {
                        requestWriteSettingsPermission(1, itemId);
                    }
                }
                break;
            
            case 2:
                if (notificationEnabled)
                {
                    if (canWriteSettings())
                    {
                        requestFileWritePermission(2, itemId);
                    }
                    else
                    {
                        requestWriteSettingsPermission(2, itemId);
                    }
                }
                break;
            
            case 3:
                if (alarmEnabled)
                {
                    if (canWriteSettings())
                    {
                        requestFileWritePermission(3, itemId);
                    }
                    else
                    {
                        requestWriteSettingsPermission(3, itemId);
                    }
                }
                break;
            
            // Shares the row's describeItem text as plain text, or shows an error toast when there
            // is no playlist or item.
            case 4:
                if (trackShareEnabled)
                {
                    Intent sendIntent = null;
                    
                    if (playlist != null)
                    {
                        AudioItem plistItem = playlist.getItem(itemId);
                        
                        if (plistItem != null)
                        {
							String trackInfo = describeItem(plistItem);
                            
                            if (trackInfo.length() == 0)
                            {
                                trackInfo = getString(R.string.listening_to, TrackLabels.getLabel(this, currentIndex));
                            }
                            
                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, trackInfo);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    
                    if (sendIntent != null)
                    {
                        startActivity(sendIntent);
                    }
                }
                break;
            
            // Storing the item and showing the progress dialog is enough: its onPrepareDialog
            // starts the matching info query.
            case 6:
                if (playlist != null)
                {
                    AudioItem selectedItem = playlist.getItem(itemId);
                    
                    if (selectedItem != null)
                    {
                        pendingItem = selectedItem;
                        showDialog(GETTING_TRACK_INFO_DLG);
                    }
                }
                
                break;
            
			// Download, then play: a PendingIntent for the play action (track index, playlist id,
			// manager prefix, title and a nested PendingIntent that reloads the saved playlist) is
			// handed to the cache service. Each PendingIntent gets its own RequestCodes value so
			// they do not overwrite each other.
			case 11:
				if (playlist != null)
                {
                    AudioItem plistItem = playlist.getItem(itemId);
                    
                    if (plistItem != null && plistItem.isCacheable() && !plistItem.type.isLiveStream())
                    {
                        int requestCode = RequestCodes.next();
                        Playlist activePlist = playlist;
                        String itemTitle = plistItem.title;
                        Intent playIntent = new Intent("net.mivorio.dev528355.app520497.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("net.mivorio.dev528355.app520497.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("net.mivorio.dev528355.app520497.extra.PLAYER_TYPE", 0);
                        
                        if (activePlist != null)
                        {
                            playIntent.putExtra("net.mivorio.dev528355.app520497.extra.PLAYLIST_ID", activePlist.id);
                        }
                        
                        playIntent.putExtra("net.mivorio.dev528355.app520497.extra.PLAYLIST_MANAGER_PREFIX", Audio602950_PlaylistManager.getActionPrefix());
                        
                        if (itemTitle != null && !itemTitle.isEmpty())
                        {
                            playIntent.putExtra("net.mivorio.dev528355.app520497.extra.TITLE", itemTitle);
                        }
                        
						Intent loadIntent = Audio602950_PlaylistManager.createLoadIntent(this, "Audio602950_playlist.json");
                        
                        playIntent.putExtra("net.mivorio.dev528355.app520497.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        
                        if (pendingIntent != null)
                        {
                            // A bound cache service is called directly; otherwise the same request
                            // goes out as a DOWNLOAD intent carrying the autoplay PendingIntent.
                            if (audioCacheService != null)
                            {
                                audioCacheService.download(plistItem.uri, false, true, pendingIntent);
                            }
                            else
                            {
                                Intent serviceIntent = new Intent("net.mivorio.dev528355.app520497.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("net.mivorio.dev528355.app520497.extra.FROM_URI", plistItem.uri);
                                serviceIntent.putExtra("net.mivorio.dev528355.app520497.extra.AUTOPLAY", true);
                                serviceIntent.putExtra("net.mivorio.dev528355.app520497.extra.AUTOPLAY_INTENT", pendingIntent);
                                this.startService(serviceIntent);
                            }
							
							getEventName();
							getString(R.string.Audio602950_activity_title);
							Analytics.logEvent("Audio", "Play", "Audio602950");
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                
                break;
            
            // Download only; skipped for items that are not cacheable and for live streams.
            case 12:
                if (playlist != null)
                {
                    AudioItem plistItem = playlist.getItem(itemId);
                    
                    if (plistItem != null && plistItem.isCacheable() && !plistItem.type.isLiveStream())
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.downloadFile(plistItem.uri);
                        }
                        else
                        {
                            Intent serviceIntent = new Intent("net.mivorio.dev528355.app520497.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("net.mivorio.dev528355.app520497.extra.FROM_URI", plistItem.uri);
                            serviceIntent.putExtra("net.mivorio.dev528355.app520497.extra.AUTOPLAY", false);
                            this.startService(serviceIntent);
                        }
                    }
                }
                
                break;
            
            // Cancelling needs the bound cache service and does nothing without it.
            case 13:
                if (playlist != null && audioCacheService != null)
                {
                    AudioItem plistItem = playlist.getItem(itemId);
                    
                    if (plistItem != null)
                    {
                        audioCacheService.cancelDownload(plistItem.uri);
                    }
                }
                
                break;
            
            case 14:
            case 15:
                playTrack(itemId);
				
				getEventName();
				getString(R.string.Audio602950_activity_title);
				Analytics.logEvent("Audio", "Play", "Audio602950");
                break;
			
			// Pause and stop apply only when the row is the current track of the playlist the
			// service plays.
			case 16:
				if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
				{
					audioService.retryCount = 0;
					audioService.setAutoResume(false);
					Intent svcIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(svcIntent);
				}
				break;
			
			case 17:
				if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
				{
					audioService.retryCount = 0;
					audioService.setAutoResume(false);
					Intent svcIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(svcIntent);
				}
				break;
            
            // Rewinds: the current track is sought to 0 and its cached progress reset. For other
            // rows only the cached progress is reset, which needs the cache service. Rows redraw
            // when something changed.
            case 18:
                if (audioService != null && playlist != null)
                {
                    boolean changed = false;
                    
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
                    {
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        
                        if (audioCacheService != null)
                        {
                            audioCacheService.setProgress(playlist.getUri(itemId), 0);
                        }
                        
                        changed = true;
                    }
                    else if (audioCacheService != null)
                    {
                        audioCacheService.setProgress(playlist.getUri(itemId), 0);
                        changed = true;
                    }
                    
                    if (changed)
                    {
                        RecyclerView.Adapter adapter = mTrackList.getAdapter();
                        
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                
                break;
            
            // Deletes the cached file directly when the cache service is bound, otherwise through
            // a DELETE intent.
            case 19:
                if (playlist != null)
                {
                    AudioItem plistItem = playlist.getItem(itemId);
                    
                    if (plistItem != null)
                    {
                        if (audioCacheService == null)
                        {
                            Intent serviceIntent = new Intent("net.mivorio.dev528355.app520497.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("net.mivorio.dev528355.app520497.extra.FROM_URI", plistItem.uri);
                            this.startService(serviceIntent);
                        }
                        else
                        {
                            audioCacheService.deleteCached(plistItem.uri);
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
	 * These codes equal the row menu groups 1 to 3 and the pending permission types.
	 * requestFileWritePermission passes the type as the request code, so it comes back here as
	 * requestCode.
	 */
	private static final int RINGTONE_PERMISSION_REQ = 1;
	
	private static final int NOTIF_PERMISSION_REQ = 2;
	
	private static final int ALARM_PERMISSION_REQ = 3;
	
	/**
	 * The track index is not part of the result, so the stored pendingTrackIndex is used. The
	 * pending request is cleared afterwards whatever the outcome.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
	{
		switch (requestCode)
		{
			case RINGTONE_PERMISSION_REQ:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			
			case NOTIF_PERMISSION_REQ:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			
			case ALARM_PERMISSION_REQ:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		
		pendingPermissionType = -1;
		pendingTrackIndex = -1;
	}
	
	/**
	 * Records the request, then either asks for storage permission (with an explanation first when
	 * Android says one is due) and returns, or, when it is already granted, sets the sound at once
	 * and clears the request.
	 */
	private void requestFileWritePermission(final int permissionType, final int audioIndex)
	{
		pendingPermissionType = permissionType;
		pendingTrackIndex = audioIndex;
		
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_NEGATIVE:
								pendingPermissionType = -1;
								pendingTrackIndex = -1;
								break;
							
							case DialogInterface.BUTTON_POSITIVE:
								// The stored type doubles as the request code, matching the
								// constants checked in onRequestPermissionsResult.
								ActivityCompat.requestPermissions(Audio602950.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingPermissionType);
								break;
							
							default:
								pendingPermissionType = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                    }
                });
                return;
            }
            
            ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, permissionType);
            return;
        }
        
        switch (permissionType)
        {
            case RINGTONE_PERMISSION_REQ:
                setTrackAsSound(audioIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            
            case NOTIF_PERMISSION_REQ:
                setTrackAsSound(audioIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            
            case ALARM_PERMISSION_REQ:
                setTrackAsSound(audioIndex, RingtoneManager.TYPE_ALARM);
                break;
            
            default:
                break;
        }
        
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }
	
	/**
	 * Only the three RingtoneManager types are accepted; any other value throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName(int type)
	{
		int id;
		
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
	
	private static boolean isExternalStorageMounted()
	{
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
	
	/**
	 * Checks storage, playlist, item, live stream and telephony in turn, each failure ending with
	 * a toast. Only then is SetRingtoneService started with the item, folder and sound type.
	 */
	private void setTrackAsSound(int audioItemIndex, int type)
	{
		if (!isExternalStorageMounted())
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
			return;
		}
		
		if (playlist == null)
		{
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		
		AudioItem audioItem = null;
		
		if (playlist.isValidIndex(audioItemIndex))
		{
			audioItem = playlist.getItem(audioItemIndex);
		}
		
		if (audioItem == null)
		{
			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			return;
		}
		
		if (audioItem.type.isLiveStream())
		{
			Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
			return;
		}
		
		if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE)
		{
			Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
			return;
		}
		
		Intent intent = new Intent(this, SetRingtoneService.class);
		intent.putExtra("net.mivorio.dev528355.app520497.SetRingtoneService.AUDIO_ITEM", audioItem);
		intent.putExtra("net.mivorio.dev528355.app520497.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
		intent.putExtra("net.mivorio.dev528355.app520497.SetRingtoneService.RINGTONE_TYPE", type);
		startService(intent);
	}
	
	/**
	 * The text is stored even when the view cannot be found, so saved state and the no_track
	 * comparisons still see it.
	 */
	private void setTrackTitle(final String text)
	{
		statusText = text;
		
		if (trackTitleView == null)
		{
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		
		if (trackTitleView != null)
		{
			trackTitleView.setText(text);
		}
	}
	
	private void setCurrentTimeText(final String text)
	{
		if (currentTimeView == null)
		{
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		
		if (currentTimeView != null)
		{
			currentTimeView.setText(text);
		}
	}
	
	private void setTotalTimeText(final String text)
	{
		if (totalTimeView == null)
		{
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		
		if (totalTimeView != null)
		{
			totalTimeView.setText(text);
		}
	}
	
	/**
	 * Looks the seek bar up again if onStop cleared it, then shows position zero.
	 */
	private void resetProgress()
	{
		if (seekBar == null)
		{
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		
		if (seekBar != null)
		{
			seekBar.setProgress(0);
		}
		
		setCurrentTimeText("0:00");
	}
	
	private void startBlinking()
	{
		if (blinkHelper != null)
		{
			blinkHelper.start();
		}
	}
	
	/**
	 * Stops the blinking and leaves the time visible; it does nothing until the time view has been
	 * looked up.
	 */
	private void stopBlinking()
	{
		if (blinkHelper != null && currentTimeView != null)
		{
			blinkHelper.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * False for a null or empty name or without the cache service; otherwise the file at the cache
	 * service's local path must exist on disk.
	 */
	private boolean hasLocalFile(String fileName)
	{
		return audioCacheService != null && fileName != null && fileName.length() > 0 && new File(audioCacheService.getLocalPath(fileName)).exists();
	}
	
	/**
	 * Builds share text: the title, followed by whichever of artist, album and year are present in
	 * parentheses, so "Song" with artist "A" and year "1999" gives "Song (A, 1999)". Cacheable
	 * items add " " and the URI, and an item without a title uses its URI alone. The result is
	 * wrapped in the listening_to string.
	 */
	private String describeItem(AudioItem item)
	{
		String trackInfo = "";
		
		if (item != null)
		{
			String title = item.title;
			
			if (title != null && title.length() > 0)
			{
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				
				if (hasArtist || hasAlbum || hasYear)
				{
					String text = title + " (";
					
					if (hasArtist)
					{
						text += artist;
						
						if (hasAlbum)
						{
							text += ", " + album;
						}
						
						if (hasYear)
						{
							text += ", " + year;
						}
					}
					else if (hasAlbum)
					{
						text += album;
						
						if (hasYear)
						{
							text += ", " + year;
						}
					}
					else if (hasYear)
					{
						text += year;
					}
					
					title = text + ")";
				}
				
				if (item.isCacheable())
				{
					trackInfo = (title.length() > 0 ? title + " " : title) + item.uri;
				}
				else
				{
					trackInfo = title;
				}
			}
			else
			{
				String uri = item.uri;
				
				if (uri != null && uri.length() > 0)
				{
					trackInfo = item.uri;
				}
			}
		}
		
		return getString(R.string.listening_to, trackInfo);
	}
	
	/**
	 * Runs off the main thread and walks the host's playlist, making each cache entry's downloaded
	 * flag and state agree with the files on disk, the cache setting and the current playback. It
	 * returns whether any entry changed, and the rows are redrawn only in that case.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		Audio602950 host;
		
		@Override
		protected final void onCancelled() {}
		
		@Override
		protected final void onPostExecute(Object result)
		{
			Boolean refresh = (Boolean)result;
			
			// A cancelled task, or one whose host has no list view, redraws nothing.
			if (!isCancelled() && refresh && host.mTrackList != null)
			{
				RecyclerView.Adapter adapter = host.mTrackList.getAdapter();
                
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
        
        @Override
        protected final Object doInBackground(Object[] params)
        {
            // The playlist is read once, so a replacement during the walk does not change the list
            // being walked.
            Playlist playlst = host.playlist;
            boolean refresh = false;
            
            if (playlst != null && host.audioCacheService != null)
            {
                boolean enabled = CacheSettings.isEnabled();
                boolean downloadFiles = CacheSettings.isAutoDownloadEnabled();
                
                AudioService player = host.audioService;
                if (player != null)
                {
                    boolean isPlaylst = playlst.isSameAs(player.getPlaylist());
                    // For another playlist the empty item stands in as current, so no row is
                    // marked as the current track.
                    AudioItem currentItem = isPlaylst ? player.getCurrentItem() : AudioItem.empty();
                    int count = playlst.size();
                    
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem item = playlst.getItem(i);
                        
                        if (item != null)
                        {
                            String key = item.uri;
                            boolean forCurrentTrack = item.matches(currentItem);
                            
                            // A downloaded entry whose file is gone, or with caching disabled,
                            // loses its flag. An entry in DOWNLOADED state without the flag gets
                            // the flag when the file exists, or else falls back to NONE.
                            if (host.audioCacheService.isDownloaded(key))
                            {
                                CacheItem cacheItem = host.audioCacheService.getCacheItem(key);
                                
                                if (cacheItem.downloaded)
                                {
                                    if (!(enabled && host.hasLocalFile(cacheItem.fileName)))
                                    {
                                        host.audioCacheService.setDownloaded(key, false);
                                        refresh = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    if (enabled && host.hasLocalFile(cacheItem.fileName))
                                    {
                                        host.audioCacheService.setDownloaded(key, true);
                                    }
                                    else
                                    {
                                        host.audioCacheService.setStatus(key, CacheItem.CacheState.NONE);
                                    }
                                    
                                    refresh = true;
                                }
                                
                                CacheItem.CacheState status = cacheItem.state;
                                
                                // Queued entries are downloaded now when auto-download is on,
                                // skipping items that are not cacheable and live streams.
                                if (downloadFiles && status == CacheItem.CacheState.QUEUED)
                                {
                                    if (item.isCacheable() && !item.type.isLiveStream())
                                    {
                                        host.audioCacheService.downloadFile(item.uri);
                                    }
                                }
                                else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) && (!isPlaylst || !forCurrentTrack))
                                {
                                    host.audioCacheService.setStatus(key, CacheItem.CacheState.STOPPED);
                                    refresh = true;
                                }
                            }
                            
                            // The current track's entry follows the player: streaming, playing or
                            // paused. A stopped player changes nothing and does not count as a
                            // change.
                            if (isPlaylst && forCurrentTrack)
                            {
                                if (player.isPlaying())
                                {
                                    if (player.isStreaming())
                                    {
                                        host.audioCacheService.setStatus(key, CacheItem.CacheState.STREAMING);
                                    }
                                    else
                                    {
                                        host.audioCacheService.setStatus(key, CacheItem.CacheState.PLAYING);
                                    }
                                }
                                else if (player.isPaused())
                                {
                                    host.audioCacheService.setStatus(key, CacheItem.CacheState.PAUSED);
                                }
                                else
                                {
                                    continue;
                                }
                                
                                refresh = true;
                            }
                        }
                    }
                }
                else
                {
                    // Without a player only the downloaded flag and file reconciliation runs; play
                    // states are left as they are.
                    int count = playlst.size();
                    
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem item = playlst.getItem(i);
                        
                        if (item != null)
                        {
                            String key = item.uri;
                            
                            if (host.audioCacheService.isDownloaded(key))
                            {
                                CacheItem cacheItem = host.audioCacheService.getCacheItem(key);
                                
                                if (cacheItem.downloaded)
                                {
                                    if (enabled && host.hasLocalFile(cacheItem.fileName))
                                    {
                                        continue;
                                    }
                                    
                                    host.audioCacheService.setDownloaded(key, false);
                                }
                                else
                                {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                    {
                                        continue;
                                    }
                                    
                                    if (enabled && host.hasLocalFile(cacheItem.fileName))
                                    {
                                        host.audioCacheService.setDownloaded(key, true);
                                    }
                                    else
                                    {
                                        host.audioCacheService.setStatus(key, CacheItem.CacheState.NONE);
                                    }
                                }
                                
                                refresh = true;
                            }
                        }
                    }
                }
            }
            else if (host.playlist != null)
            {
                AudioCacheService service = host.audioCacheService;
            }
            
            return refresh;
        }
    }

}
