/*
 * Shows a playlist of audio tracks with play, pause, seek, previous, next, shuffle and repeat
 * controls, and drives playback by sending action intents to AudioService while reading its state
 * through a binding. onStart binds AudioService and AudioCacheService and registers local
 * receivers for playback, ringtone and playlist-manager broadcasts; onStop saves the playlist and
 * undoes all of it. The playlist is either built directly from resource arrays or loaded and
 * expanded by Audio604196_PlaylistManager, which hands it back through its shared playlist slot
 * followed by a broadcast. A background CacheSyncTask reconciles cache records with files on disk
 * and with the player's state. Track details appear in a progress dialog (id 3) while an async
 * lookup runs, then in an info dialog (id 2); setting a track as a ringtone passes through
 * write-settings and storage permission steps first.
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

public class Audio604196 
	extends MivorioActivity
	implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener
{
	private static boolean firstLaunch = true;
	/**
	 * Static, so one policy object is shared by every instance of this activity; shouldShowAds
	 * asks it with the key "none".
	 */
	private static MivorioActivity.AdPolicy adPolicy = new MivorioActivity.AdPolicy();

	/**
	 * Background color of the music controls bar, stored only when applyColors receives a color
	 * other than -1.
	 */
	private int musicControlsColor;

	/**
	 * Set when the binding connects and cleared in onDestroy; many paths check it for null because
	 * clicks and broadcasts can arrive before the connection or after teardown.
	 */
	private AudioService audioService;
	/**
	 * Set by cacheConnection once bound; context-menu actions fall back to starting
	 * AudioCacheService with an intent while this is null.
	 */
	private AudioCacheService cacheService;

	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager localBroadcastManager;

	/**
	 * The list shown and played; it can be replaced by the service's own instance when the two
	 * match (onServiceConnected) or by the manager's shared playlist after a load or expand
	 * broadcast.
	 */
	private Playlist playlist;
	/**
	 * Started from cacheConnection after the cache service is set up, and cancelled in onStop.
	 */
	private CacheSyncTask cacheSyncTask;

	/**
	 * Content view of dialog 2, inflated in onCreateDialog; onPrepareDialog fills it and
	 * onSaveInstanceState reads its scroll offset.
	 */
	private View trackInfoView;
	/**
	 * Vertical scroll of the info dialog's scroll view, saved across recreation and reapplied by a
	 * posted scrollTo once the description is laid out.
	 */
	int trackInfoScrollY;
	/**
	 * The trackInfo strings are filled by setTrackInfo or setItemTrackInfo, read by
	 * onPrepareDialog for dialog 2, and round-tripped through the saved-state bundle; an empty or
	 * null value hides that section.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The item whose details are being fetched; it is saved as the "GettingTrackInfo" parcelable,
	 * and finding it on restore makes onCreate treat the launch as restoring track info.
	 */
	AudioItem trackInfoItem;

	/**
	 * The lookup task currently running for dialog 3; it is cancelled when the progress dialog is
	 * cancelled or the activity is destroyed.
	 */
	TrackInfoTask trackInfoTask;

	/**
	 * URI of the last live stream whose info lookup came back empty, so the next request for it
	 * skips the network and shows empty info; volatile so a write from any thread is seen by the
	 * next read on another.
	 */
	volatile String lastBadHtml;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Null until onCreateOptionsMenu keeps the refresh item; startRefreshAnimation records a
	 * pending spinner while it is null.
	 */
	private MenuItem refreshMenuItem;
	private boolean retainingInstance;

	/**
	 * True when the resource arrays name tracks that need expanding; it then routes the playlist
	 * through the manager's load, expand and save actions.
	 */
	private boolean playlistExpandable;
	/**
	 * Marks that the refresh spinner was requested before the menu item existed;
	 * onCreateOptionsMenu starts it and the flag survives recreation through the bundle.
	 */
	private boolean progressPending;
	/**
	 * Requests playback of the first track once both the playlist and the service are available;
	 * onCreate resets it and the autoplay paths clear it after acting.
	 */
	private boolean autoPlayPending;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; it is set only for expandable
	 * playlists.
	 */
	private boolean needRefreshAction;
	/**
	 * True while dialog 2 is meant to be on screen; cleared by its OK button or by cancelling it.
	 */
	boolean showingTrackInfo;
	/**
	 * Used only as the index passed to TrackLabels.getLabel when share text comes out empty.
	 */
	int trackIndex = -1;

	/**
	 * With pendingTrackIndex, carries a ringtone request through the permission prompt or the
	 * system settings screen; -1 means no request is in flight, and both are reset after every
	 * outcome.
	 */
	private int pendingPermissionType = -1;
	private int pendingTrackIndex = -1;

	/**
	 * Read from PodcastPreferences on each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * A single Toast reused by showToast, so quick repeated mode changes replace the shown text
	 * instead of queueing messages.
	 */
	private Toast toast = null;

	/**
	 * activeColor and inactiveColor are overwritten by applyTheme and used to tint the control
	 * icons; the shuffle and repeat indicators use inactiveColor for their off state.
	 */
	private int activeColor = -536870913;
	private int inactiveColor = -536870913;

	/**
	 * serviceBound is true after onServiceConnected; serviceBinding is true from the bindService
	 * call; onStop unbinds when either is set so a binding still in progress is also released.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;

	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;


	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * Last text passed to setTrackTitle; it is saved in the bundle and compared with the no_track
	 * string to decide whether a title is showing.
	 */
	private String statusText;
	/**
	 * Visibility state of the current-time label toggled by the blink timer while playback is
	 * paused.
	 */
	private boolean blinkOn = false;

	/**
	 * Created with the activity, so it posts to the thread that built it; used to defer dialog
	 * swaps out of onPrepareDialog and task callbacks.
	 */
	private final Handler handler = new Handler();

	/**
	 * Display rotation captured in onCreate.
	 */
	private int lastRotation = -1;

	/**
	 * Track index from the launch intent's "AutoPlayTrack" extra, -1 for none; it is consumed by
	 * whichever of onServiceConnected or refreshPlaylistView first runs with both the playlist and
	 * the service present.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Set right after bindService rather than on connection, so onStop unbinds even if the
	 * connection never completed.
	 */
	private boolean cacheServiceBound;

	/**
	 * Cleared when the cache service disconnects.
	 */
	private PendingTask pendingTask;

	/**
	 * Connection to AudioService; on connect it adopts or seeds the service's playlist, refreshes
	 * the controls and carries out any pending autoplay.
	 */
	private ServiceConnection audioConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName componentName, IBinder iBinder)
		{
			ServiceBinder sb = (ServiceBinder)iBinder;
			// serviceRef.get() may return null; updateControls and every later step in this method
			// check audioService before use.
			audioService = (AudioService)sb.serviceRef.get();
			serviceBound = true;
			updateControls();
			// A paused track of this playlist resumes the blinking time display that showed before
			// the activity was recreated.
			if (null != audioService && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
			{
				if (blinkTimer != null) { blinkTimer.start(); }
			}

			// Reconciles playlists: a service with no tracks is given ours without starting
			// playback, while a service already holding an equivalent playlist has its instance
			// adopted here so both sides share one current index and state.
			if (null != playlist && null != audioService)
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				if (null == servicePlaylist || 0 == servicePlaylist.size())
				{
					audioService.setPlaylist(playlist);
					audioService.retryCount = 0;
					audioService.setAutoStart(false);
				}
				else if (playlist.matches(servicePlaylist))
				{
					playlist = servicePlaylist;
					audioService.retryCount = 0;
					audioService.setAutoStart(false);

					// The adapter is repointed so the list draws from the adopted service instance
					// rather than the old local copy.
					PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
					if (null != adapter)
					{
						adapter.setPlaylist(servicePlaylist);
					}
				}

				// Autoplay of a requested track happens only if the service is stopped, or paused
				// on some other playlist; a paused track from this same playlist is left alone.
				// Example: autoPlayTrack 4 with the service stopped plays track 4, then the
				// request is cleared either way.
				if (autoPlayTrack >= 0)
				{
					boolean remainingPlaying = playlist.matches(audioService.getPlaylist());
					if (audioService.isStopped() || (audioService.isPaused() && !remainingPlaying)) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending)
				{
					playTrack(0);
					autoPlayPending = false;
				}
			}

			// The indicators are redrawn here because getShuffleMode and getRepeatMode can fall
			// back to the service's modes once it is connected.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName)
		{
			serviceBound = false;
		}
	};

	/**
	 * Connection to AudioCacheService; the current cache file and mergeAndDelete are set up before
	 * CacheSyncTask starts, so the sync sees cache records as they stand after that call.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder iBinder)
		{
			ServiceBinder sb = (ServiceBinder)iBinder;
			cacheService = (AudioCacheService)sb.serviceRef.get();
			cacheServiceBound = true;
			String currentFile = "audio_cache.dat";
			cacheService.setCurrentFile(currentFile);
			cacheService.mergeAndDelete("Audio604196_cache.dat");
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = Audio604196.this;
			cacheSyncTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			cacheServiceBound = false;
			pendingTask = null;
		}
	};

	/**
	 * Each tick flips the current-time label between visible and invisible; stopBlink stops the
	 * timer and makes the label visible again so it is not left hidden.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
	{
		@Override
		public void run()
		{
			if (null != currentTimeView)
			{
				currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
				blinkOn = !blinkOn;
			}
		}
	});

	/**
	 * Refreshes the seek bar and elapsed time, then reposts itself every 1000 ms only while the
	 * service reports playing, so the loop ends on pause, stop, or once onStop nulls seekBar.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if (null == audioService)
			{
				return;
			}

			if (null == seekBar)
			{
				return;
			}

			int pos = audioService.getPosition();
			// A position of -1 means the service has none to report; the label then reads 0:00.
			if (pos != -1)
			{
				seekBar.setProgress(pos);
				setCurrentTime(TimeFormatter.format(pos));
			}
			else
			{
				seekBar.setProgress(pos);
				setCurrentTime("0:00");
			}

			if (audioService.isPlaying())
			{
				seekBar.postDelayed(progressUpdater, 1000L);
			}
		}
	};

	/**
	 * Handles the transport buttons and mode indicators; transport buttons act through intents to
	 * the service, while prev and next only move the local selection when the service is on
	 * another playlist.
	 */
	@Override
	public void onClick(View v)
	{
		if (null == v)
		{
			return;
		}

		int id = v.getId();

		if (id == R.id.play)
		{
			if (null != audioService)
			{
				// The service is handed this playlist before every play press, so pressing play
				// switches it over from whatever playlist it held.
				audioService.setPlaylist(playlist);
				audioService.retryCount = 0;
				// Without a playlist the index sent is 0; with one it is the playlist's current
				// index.
				int trackIndex = null != playlist ? playlist.getCurrentIndex() : 0;
				Intent startIntent = new Intent(
					audioService.getPlayAction(),
					null,
					this,
					audioService.getClass()
				);
				startIntent.putExtra("net.mivorio.dev528355.app520497.extra.TRACK_INDEX", trackIndex);
				startIntent.putExtra("net.mivorio.dev528355.app520497.extra.PLAYER_TYPE", 0);
				startService(startIntent);

				// Report "Play Audio" event to Mivorio Analytics
				getEventName();
				getString(R.string.Audio604196_activity_title);
				Analytics.logEvent("Audio", "Play", "Audio604196");
			}
		}
		else if (id == R.id.pause)
		{
			if (null != audioService)
			{
				Intent pauseIntent = new Intent(
					audioService.getPauseAction(),
					null,
					this,
					audioService.getClass()
				);
				startService(pauseIntent);
			}
		}
		else if (id == R.id.stop)
		{
			if (null != audioService)
			{
				Intent stopIntent = new Intent(
					audioService.getStopAction(),
					null,
					this,
					audioService.getClass()
				);
				startService(stopIntent);
			}
		}
		else if (id == R.id.prev)
		{
			// Previous and next go to the service only when it holds a matching playlist;
			// otherwise the local current index moves and the list is redrawn to show the new
			// selection.
			if (isPlayingThisPlaylist())
			{
				Intent prevIntent = new Intent(
					audioService.getPreviousAction(),
					null,
					this,
					audioService.getClass()
				);
				startService(prevIntent);
			}
			else
			{
				if (null != playlist)
				{
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (null != adapter)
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
			if (isPlayingThisPlaylist())
			{
				Intent nextIntent = new Intent(
					audioService.getNextAction(),
					null,
					this,
					audioService.getClass()
				);
				startService(nextIntent);
			}
			else
			{
				if (null != playlist)
				{
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (null != adapter)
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
			Playlist.ShuffleMode mode = getShuffleMode();
			// Toggles between SEQUENTIAL and SHUFFLE; any other mode counts as on and is switched
			// to SEQUENTIAL.
			if (mode == Playlist.ShuffleMode.SEQUENTIAL)
			{
				// Turn shuffle on
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			}
			else
			{
				// Turn shuffle off
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} 
		else if (id == R.id.indicator_repeat)
		{
			Playlist.RepeatMode mode = getRepeatMode();
			// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast naming
			// each new mode.
			switch (mode)
			{
				case OFF:
					setRepeatMode(
						Playlist.RepeatMode.ONE_TRACK,
						getString(R.string.repeating_current_song)
					);
					break;
				case ONE_TRACK:
					setRepeatMode(
						Playlist.RepeatMode.ALL_TRACKS,
						getString(R.string.repeating_all_songs)
					);
					break;
				case ALL_TRACKS:
					setRepeatMode(
						Playlist.RepeatMode.OFF,
						getString(R.string.repeat_is_off)
					);
					break;
				default:
					break;
			}
		} 
	}


	// **************** BEGIN Context menu

	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int itemIndex)
	{
		// Builds the long-press menu for one row; each entry's group id selects the action and its
		// item id carries the row index, which onContextItemSelected reads back through getItemId.
		if (null != playlist && playlist.isValidIndex(itemIndex))
		{
			AudioItem item = playlist.getItem(itemIndex);
			if (null != item)
			{
				menu.setHeaderTitle(item.title);
				menu.add(6, itemIndex, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// The ringtone entry appears only when hasPhoneService reports a phone; notification,
			// alarm and share entries depend on their enable flags only.
			if (ringtoneEnabled && hasPhoneService())
			{
				menu.add(1, itemIndex, 0, R.string.audio_context_menu_ringtone);  // group 1 = ringtone
			}
			if (notificationEnabled)
			{
				menu.add(2, itemIndex, 0, R.string.audio_context_menu_notification_sound);  // group 2 = notification
			}
			if (alarmEnabled)
			{
				menu.add(3, itemIndex, 0, R.string.audio_context_menu_alarm_sound);  // group 3 = alarm
			}
			if (shareEnabled)
			{
				menu.add(4, itemIndex, 0, R.string.audio_context_menu_share);  // group 4 = share
			}
		}
	}

	/**
	 * Dispatches on the menu group set when the entry was added and uses the item id as the
	 * playlist index; this handler also accepts groups 11 to 19, which onCreateItemContextMenu
	 * does not add.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem menuItem)
	{
		int itemIndex = menuItem.getItemId();
		// An item id of -1 carries no track index, so the base class handles it.
		if (itemIndex == -1)
		{
			return super.onContextItemSelected(menuItem);
		}

		int groupId = menuItem.getGroupId();
		Intent serviceIntent;
		Intent shareIntent;
		switch (groupId)
		{
			case 1:  // ringtone
			{
				// Groups 1 to 3 first need permission to write system settings; without it
				// requestWriteSettings records the request and asks, and onActivityResult resumes
				// it. checkAndSetRingtone then handles the storage permission.
				if (ringtoneEnabled)
				{
					if (canWriteSettings())
					{
						checkAndSetRingtone(1, itemIndex);
					}
					else
					{
						requestWriteSettings(1, itemIndex);
					}
				}
				break;
			}
			case 2:  // notification
			{
				if (notificationEnabled)
				{
					if (canWriteSettings())
					{
						checkAndSetRingtone(2, itemIndex);
					}
					else
					{
						requestWriteSettings(2, itemIndex);
					}
				}
				break;
			}
			case 3:  // alarm
			{
				if (alarmEnabled)
				{
					if (canWriteSettings())
					{
						checkAndSetRingtone(3, itemIndex);
					}
					else
					{
						requestWriteSettings(3, itemIndex);
					}
				}
				break;
			}
			case 4:  // share
			{
				if (shareEnabled)
				{
					shareIntent = null;
					if (null != playlist)
					{
						AudioItem item = playlist.getItem(itemIndex);
						if (null != item)
						{
							// The share text is built from the item's tags and URI; an empty
							// result falls back to a label for trackIndex.
							String nowPlaying = getNowPlayingText(item);
							if (nowPlaying.length() == 0)
							{
								// Fall back to track label
								nowPlaying = getString(R.string.listening_to, TrackLabels.getLabel(this, trackIndex));
							}

							shareIntent = new Intent("android.intent.action.SEND");
							shareIntent.setType("text/plain");
							shareIntent.putExtra("android.intent.extra.TEXT", nowPlaying);
						}
						else
						{
							Toast.makeText(
								this,
								R.string.error_could_not_get_selected_item,
								Toast.LENGTH_LONG
							).show();
						}
					}
					else
					{
						Toast.makeText(
							this,
							R.string.error_no_playlist,
							Toast.LENGTH_LONG
						).show();
					}

					if (null != shareIntent)
					{
						startActivity(shareIntent);
					}
				}
				break;
			}
			case 6:  // Track Info
			{
				if (null != playlist)
				{
					AudioItem trackItem = playlist.getItem(itemIndex);
					if (null != trackItem)
					{
						// Records which item to look up, then shows progress dialog 3;
						// onPrepareDialog for id 3 starts the lookup from trackInfoItem.
						trackInfoItem = trackItem;
						showDialog(3);
					}
				}
				break;
			}
			case 11:  // download to cache, then play
			{
				if (null != playlist)
				{
					AudioItem item = playlist.getItem(itemIndex);
					// Live streams and non-cacheable items are skipped silently.
					if (null != item && item.isCacheable() && !item.type.isLiveStream())
					{
						// Two fresh request codes keep the autoplay and playlist-load
						// PendingIntents distinct, since PendingIntents that differ only in extras
						// would otherwise resolve to the same one.
						int requestCode = RequestCodes.next();
						Playlist currentPlaylist = playlist;
						String title = item.title;

						// The play request is prepared now but fired later by the cache service
						// through the autoPlay PendingIntent, carrying the playlist id, manager
						// prefix and a PendingIntent that reloads the saved playlist JSON.
						Intent playIntent = new Intent("net.mivorio.dev528355.app520497.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("net.mivorio.dev528355.app520497.extra.TRACK_INDEX", itemIndex);
						playIntent.putExtra("net.mivorio.dev528355.app520497.extra.PLAYER_TYPE", 0);
						if (null != currentPlaylist)
						{
							playIntent.putExtra("net.mivorio.dev528355.app520497.extra.PLAYLIST_ID", currentPlaylist.id);
						}
						playIntent.putExtra("net.mivorio.dev528355.app520497.extra.PLAYLIST_MANAGER_PREFIX", Audio604196_PlaylistManager.getActionPrefix());
						if (null != title && !title.isEmpty())
						{
							playIntent.putExtra("net.mivorio.dev528355.app520497.extra.TITLE", title);
						}
						Intent playlistLoadIntent = Audio604196_PlaylistManager.createLoadIntent(this, "Audio604196_playlist.json");
						PendingIntent playlistLoad = PendingIntent.getService(
							this,
							RequestCodes.next(),
							playlistLoadIntent,
							0);
						playIntent.putExtra(
							"net.mivorio.dev528355.app520497.extra.PLAYLIST_LOAD_INTENT",
							playlistLoad
						);

						PendingIntent autoPlay = PendingIntent.getService(this, requestCode, playIntent, 0);
						if (null != autoPlay)
						{
							// With the cache service bound the download is requested directly;
							// otherwise the same request goes out as an intent that starts
							// AudioCacheService.
							if (null != cacheService)
							{
								cacheService.download(item.uri, false, true, autoPlay);
							}
							else
							{
								Intent clientIntent = new Intent(
									"net.mivorio.dev528355.app520497.AudioCache.action.DOWNLOAD",
									null,
									getApplicationContext(),
									AudioCacheService.class
								);
								clientIntent.putExtra("net.mivorio.dev528355.app520497.extra.FROM_URI", item.uri);
								clientIntent.putExtra("net.mivorio.dev528355.app520497.extra.AUTOPLAY", true);
								clientIntent.putExtra("net.mivorio.dev528355.app520497.extra.AUTOPLAY_INTENT", autoPlay);
								startService(clientIntent);
							}

							// Report "Play Audio" event to Mivorio Analytics
							getEventName();
							getString(R.string.Audio604196_activity_title);
							Analytics.logEvent("Audio", "Play", "Audio604196");
						}
						else
						{
							Toast.makeText(
								this,
								R.string.error_unable_to_start_audio_service,
								Toast.LENGTH_LONG
							).show();
						}
					}
				}
				break;
			}
			case 12:  // download to cache
			{
				if (null != playlist)
				{
					AudioItem item = playlist.getItem(itemIndex);
					if (null != item && item.isCacheable() && !item.type.isLiveStream())
					{
						// Same download as above without the autoplay PendingIntent, so the file
						// is only cached.
						if (null != cacheService)
						{
							cacheService.downloadFile(item.uri);
						}
						else
						{
							serviceIntent = new Intent(
								"net.mivorio.dev528355.app520497.AudioCache.action.DOWNLOAD",
								null,
								getApplicationContext(),
								AudioCacheService.class
							);
							serviceIntent.putExtra("net.mivorio.dev528355.app520497.extra.FROM_URI", item.uri);
							serviceIntent.putExtra("net.mivorio.dev528355.app520497.extra.AUTOPLAY", false);
							startService(serviceIntent);
						}
					}
				}
				break;
			}
			case 13:  // cancel download
			{
				// Cancelling needs the bound cache service; without it the request is dropped.
				if (null != playlist && null != cacheService)
				{
					AudioItem item = playlist.getItem(itemIndex);
					if (null != item)
					{
						cacheService.cancelDownload(item.uri);
					}
				}
				break;
			}
			case 14:  // play
			case 15:
			{
				playTrack(itemIndex);

				// Report "Play Audio" event to Mivorio Analytics
				getEventName();
				getString(R.string.Audio604196_activity_title);
				Analytics.logEvent("Audio", "Play", "Audio604196");
				break;
			}
			case 16:  // pause
			{
				if (null != audioService)
				{
					// Pause acts only when the row is the current item of a playlist the service
					// is playing, so pausing another row does nothing.
					boolean matchingItem = (
						null != playlist &&
						playlist.matches(audioService.getPlaylist()) &&
						playlist.isCurrentIndex(itemIndex)
					);
					if (matchingItem)
					{
						audioService.retryCount = 0;
						audioService.setAutoStart(false);
						Intent pauseIntent = new Intent(
							audioService.getPauseAction(),
							null,
							Audio604196.this,
							audioService.getClass()
						);
						startService(pauseIntent);
					}
				}
				break;
			}
			case 17:  // stop
			{
				if (null != audioService)
				{
					// Stop uses the same guard as pause: only the current item of the service's
					// matching playlist is affected.
					boolean matchingItem = (
						null != playlist &&
						playlist.matches(audioService.getPlaylist()) &&
						playlist.isCurrentIndex(itemIndex)
					);
					if (matchingItem)
					{
						audioService.retryCount = 0;
						audioService.setAutoStart(false);
						Intent stopIntent = new Intent(
							audioService.getStopAction(),
							null,
							Audio604196.this,
							audioService.getClass()
						);
						startService(stopIntent);
					}
				}
				break;
			}
			case 18:  // rewind
			{
				if (null != audioService && null != playlist)
				{
					boolean changed = false;
					// For the item the service is on, rewind seeks to 0 and resets its stored
					// progress; for any other item only the stored progress in the cache service
					// is reset, which needs the cache service bound.
					boolean affectedItem = (
						playlist.matches(audioService.getPlaylist()) &&
						playlist.isCurrentIndex(itemIndex)
					);
					if (affectedItem)
					{
						audioService.retryCount = 0;
						audioService.setAutoStart(false);
						audioService.seekTo(0);
						if (null != cacheService)
						{
							cacheService.setProgress2(playlist.getUri(itemIndex), 0);
						}
						changed = true;
					}
					else if (null != cacheService)
					{
						cacheService.setProgress2(playlist.getUri(itemIndex), 0);
						changed = true;
					}

					if (changed)
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (null != adapter)
						{
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			}
			case 19:  // delete from cache
			{
				if (null != playlist)
				{
					AudioItem item = playlist.getItem(itemIndex);
					if (null != item)
					{
						// Deletion goes straight to the bound cache service or, while unbound, is
						// sent as a DELETE intent that starts it.
						if (null != cacheService)
						{
							cacheService.deleteFile(item.uri);
						}
						else
						{
							serviceIntent = new Intent(
								"net.mivorio.dev528355.app520497.AudioCache.action.DELETE",
								null,
								getApplicationContext(),
								AudioCacheService.class
							);
							serviceIntent.putExtra("net.mivorio.dev528355.app520497.extra.FROM_URI", item.uri);
							startService(serviceIntent);
						}
					}
				}
				break;
			}
			default: 
				return super.onContextItemSelected(menuItem);
		}

		// Every group handled above reports the selection consumed, even when a guard skipped the
		// action.
		return true;
	}

	// **************** END Context menu

	@Override
	protected void applyColors(int backgroundColor, int foregroundColor)
	{
		// A background of -1 leaves the controls bar color unchanged; the foreground goes to
		// applyTheme, where -1 means the toolbar theme's text color.
		if (backgroundColor != -1)
		{
			musicControlsColor = backgroundColor;
			LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
			if (null != musicControls)
			{
				musicControls.setBackgroundColor(musicControlsColor);
			}
		}

		applyTheme(foregroundColor);
	}

	@Override
	public String[] getActivityClasses()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}


	@Override
	protected String getActivityType()
	{
		return "Audio";
	}

	@Override
	protected String getActivityTitle()
	{
		return getString(R.string.Audio604196_activity_title);
	}

	@Override
	protected boolean shouldShowAds()
	{
		// Ads are allowed or refused by the shared static policy.
		return adPolicy.isAllowed(this, "none");
	}

	@Override
	protected void setContentLayout()
	{
		setContentView(R.layout.audio_main);
	}

	@Override
	public void refreshAds()
	{
		super.refreshAds();
		// Reloads the banner into the content ad container after the base refresh.
		LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.loadBanner(this, adLayout);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public void onItemClick(int position)
	{
		// Negative positions, such as the -1 RecyclerView uses for no position, are ignored.
		if (position < 0) { return; }

		playTrack(position);

		// Report "Play Audio" event to Mivorio Analytics
		getEventName();
		getString(R.string.Audio604196_activity_title);
		Analytics.logEvent("Audio", "Play", "Audio604196");
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// Sets up the controls and list, restores saved state, then gets the playlist either by
		// building it from resources or through the playlist manager.
		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setActivityTitle(R.string.Audio604196_activity_title);
		// The controls are inflated from a stub; setInflatedId(-1) lets the inflated view keep its
		// own layout id instead of taking the stub's id.
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (null != stub)
		{
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(-1);
			View musicControls = stub.inflate();
			if (null == musicControls)  // hide missing controls
			{
				stub.setVisibility(View.GONE);
			}
		}
		// Buttons are looked up only if not already cached, and listeners are attached only to
		// buttons present in the inflated layout.
		if (null == playButton)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (null != playButton)
		{
			playButton.setOnClickListener(this);
		}
		if (null == pauseButton)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (null != pauseButton)
		{
			pauseButton.setOnClickListener(this);
		}
		ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
		if (null != prevButton)
		{
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		if (null != nextButton)
		{
			nextButton.setOnClickListener(this);
		}

		ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (null != shuffleButton)
		{
			shuffleButton.setOnClickListener(this);
		}
		ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
		if (null != repeatButton)
		{
			repeatButton.setOnClickListener(this);
		}

		// The list view is assumed present in the layout; it and layoutManager are used without
		// null checks below.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		boolean restoringTrackInfo;
		// Restoring track info is signalled either by the saved showing flag or by a saved
		// in-flight lookup item.
		if (null != savedInstanceState)
		{
			restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = restoringTrackInfo;
			// The bundle keys read here must match those written in onSaveInstanceState.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");

			trackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			if (null != trackInfoItem)
			{
				restoringTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (null != statusText)
			{
				setTrackTitle(statusText);
			}

			progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else
		{
			restoringTrackInfo = false;
		}

		Intent launchIntent = getIntent();
		// Autoplay is read only on a fresh launch, not on recreation, so rotating the screen does
		// not restart playback.
		if (null != launchIntent && null == savedInstanceState)
		{
			autoPlayTrack = launchIntent.getIntExtra("AutoPlayTrack", -1);
			launchIntent.getBooleanExtra("fromNotification", false);
		}

		autoPlayPending = false;
		// When the manager is not already loading, an expandable playlist is requested from it and
		// arrives by broadcast, while a fixed playlist is built synchronously from the resource
		// arrays.
		if (!Audio604196_PlaylistManager.isLoading(this))
		{
			playlistExpandable = Playlist.isExpandable(
				this,
				R.array.Audio604196_track_types,
				R.array.Audio604196_track_files
			);
			if (playlistExpandable)
			{
				needRefreshAction = true;

				// Reuse a saved playlist up to one day old, unless track info is being restored
				long maxStale = 0L;
				if (!showingTrackInfo && !restoringTrackInfo)
				{
					maxStale = 86400000L;
				}
				loadPlaylist(maxStale);
			}
			else
			{
				// The id and name set here identify the playlist when compared with the one the
				// service holds.
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.id = "Audio604196/playlist_103";
				Playlist.PlaylistExpander tracksBuilder = builder.fromResources(
					this,
					R.array.Audio604196_track_files,
					R.array.Audio604196_track_titles,
					R.array.Audio604196_track_descriptions,
					R.array.Audio604196_track_types
				);
				tracksBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
				tracksBuilder.shuffleMode = getShuffleMode();
				tracksBuilder.repeatMode = getRepeatMode();
				tracksBuilder.name = getClass().getName();
				playlist = tracksBuilder.build();
				refreshPlaylistView();
			}
		}
		else
		{
			// A load already in progress, as after recreation, is not restarted; whatever playlist
			// the manager already shares is shown, and the spinner resumes if it is expanding.
			if (null == savedInstanceState)
			{
				playlistExpandable = Playlist.isExpandable(
					this,
					R.array.Audio604196_track_types,
					R.array.Audio604196_track_files
				);
				needRefreshAction = playlistExpandable;
			}
			playlist = Audio604196_PlaylistManager.getSharedPlaylist();
			if (playlist != null)
			{
				refreshPlaylistView();
			}
			if (Audio604196_PlaylistManager.isExpanding(this))  // may start show spinner before action bar created
			{
				startRefreshAnimation();
			}
		}
		
		// Allow changing volume with hardware keys even when there isn't an active Service.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.loadBanner(this, adLayout);

		WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		Display dm = wm.getDefaultDisplay();
		if (null != dm)
		{
			lastRotation = dm.getRotation();
		}

		// -1 asks applyTheme for the toolbar theme's text color.
		applyTheme(-1);
	}

	/**
	 * Builds dialog 2 (track details) and dialog 3 (lookup progress); the managed-dialog framework
	 * caches each until removeDialog drops it.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;
		switch (id)
		{
			case 2:
				LayoutInflater inflater = LayoutInflater.from(this);
				// The view is inflated each time dialog 2 is built, so trackInfoView always refers
				// to the current dialog's content.
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(final DialogInterface dialog, final int which)
						{
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(final DialogInterface dialog)
						{
							showingTrackInfo = false;
						}
					})
					.create();
				break;
			case 3:
			{
				final ProgressDialog progress = new ProgressDialog(this);
				dialog = progress;
				progress.setMessage(getString(R.string.getting_track_info));
				progress.setIndeterminate(true);
				progress.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(final DialogInterface dialog)
					{
						// Cancelling the progress dialog cancels the lookup, forgets the item, and
						// removes the dialog so the next request builds a fresh one.
						if (null != trackInfoTask)
						{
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
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// If shareMenuEnabled is true, turn on the share button.
		if (shareMenuEnabled)
		{
			MenuItem shareItem = menu.findItem(R.id.share);
			// Always show the Share icon as an action button.
			if (null != shareItem)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (null != shareItem)
				{
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			// A spinner requested before the menu existed is started now that the refresh item is
			// available.
			if (progressPending)
			{
				startRefreshAnimation();
			}
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.createOptionsMenu(inflater, menu);
	}

	@Override
	public void onDestroy()
	{
		// The lookup is cancelled so its result does not arrive after teardown; the item is
		// cleared either way.
		if (null != trackInfoTask)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;

		audioService = null;

		if (null != blinkTimer)
			blinkTimer.stop();
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;
		int id = item.getItemId();
		Intent intent;
		if (id == R.id.refresh)
		{
			// The scroll position is saved before expanding so refreshPlaylistView can restore it
			// when the new list arrives.
			saveListPosition();

			startPlaylistExpand();

			// Report "Refresh Audio List" event to Mivorio Analytics
			getEventName();
			getString(R.string.Audio604196_activity_title);
			Analytics.logEvent("Audio", "Refresh", "Audio604196");

			handled = true;
		} 
		else if (id == R.id.shuffle_mode_off)
		{
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
		} 
		else if (id == R.id.shuffle_mode_on)
		{
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
		} 
		else if (id == R.id.repeat_mode_off)
		{
			if (null != playlist)
			{
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
		} 
		else if (id == R.id.repeat_mode_all)
		{
			if (null != playlist)
			{
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
		}
		else if (id == R.id.repeat_mode_single)
		{
			if (null != playlist)
			{
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}
		} 
		else if (R.id.share == id)
		{
			String nowPlaying = "";

			// Share text prefers the service's title and current URI, skipping the placeholder
			// no_track title; if the service has no track, the playlist's current item is used.
			// Example: title "Song" with URL u gives listening_to("Song") followed by a space and
			// u.
			if (null != audioService && audioService.hasTrack())
			{
				String title = audioService.getTitle();
				if (null != title && title.length() > 0 && !title.equals(getString(R.string.no_track)))
				{
					nowPlaying = getString(R.string.listening_to, title);
				}

				AudioItem currentItem = audioService.getCurrentItem();
				if (null != currentItem && currentItem.hasUrl())
				{
					if (nowPlaying.length() > 0)
					{
						nowPlaying += " ";
					}
					nowPlaying += currentItem.uri;
				}
			}
			else if (null != playlist && playlist.getCurrentIndex() != -1)
			{
				nowPlaying = getNowPlayingText(playlist.getCurrentItem());
			}

			if (nowPlaying.length() == 0)
			{
				// Fall back to track label
				nowPlaying = getString(R.string.listening_to, TrackLabels.getLabel(this, trackIndex));
			}
			intent = new Intent("android.intent.action.SEND");
			intent.setType("text/plain");
			intent.putExtra("android.intent.extra.TEXT", nowPlaying);
			startActivity(intent);
			handled = true;
		}
		else if (R.id.goto_current_track == id)
		{
			Toast.makeText(
				Audio604196.this,
				R.string.no_current_track,
				Toast.LENGTH_LONG
			).show();

			handled = true;
		}
		else if (R.id.stop == id)
		{
			if (null != audioService)
			{
				Intent stopIntent = new Intent(
					audioService.getStopAction(),
					null,
					this,
					audioService.getClass()
				);
				startService(stopIntent);
			}
			handled = true;
		}

		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause()
	{
		super.onPause();

		saveListPosition();

		retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(final int id, final Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		switch (id)
		{
		case 2:
			// Each section below follows one rule: a non-empty value shows its heading, divider
			// and text, while an empty or null one hides all three.
			if (showingTrackInfo && null != this.trackInfoView)
			{
				TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (null != titleText)
				{
					if (null != trackInfoTitle && trackInfoTitle.length() > 0)
					{
						titleText.setText(trackInfoTitle);
					}
					else
					{
						titleText.setText(getString(R.string.track_has_no_title));
					}
				}

				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if (null != trackInfoArtist && trackInfoArtist.length() > 0)
				{
					if (null != artistHeading)
					{
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (null != artistLine)
					{
						artistLine.setVisibility(View.VISIBLE);
					}
					if (null != artistText)
					{
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (null != artistHeading)
					{
						artistHeading.setVisibility(View.GONE);
					}
					if (null != artistLine)
					{
						artistLine.setVisibility(View.GONE);
					}
					if (null != artistText)
					{
						artistText.setVisibility(View.GONE);
					}
				}

				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (null != trackInfoAlbum && trackInfoAlbum.length() > 0)
				{
					if (null != albumHeading)
					{
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (null != albumLine)
					{
						albumLine.setVisibility(View.VISIBLE);
					}
					if (null != albumText)
					{
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (null != albumHeading)
					{
						albumHeading.setVisibility(View.GONE);
					}
					if (null != albumLine)
					{
						albumLine.setVisibility(View.GONE);
					}
					if (null != albumText)
					{
						albumText.setVisibility(View.GONE);
					}
				}

				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (null != trackInfoYear && trackInfoYear.length() > 0)
				{
					if (null != yearHeading)
					{
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (null != yearLine)
					{
						yearLine.setVisibility(View.VISIBLE);
					}
					if (null != yearText)
					{
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (null != yearHeading)
					{
						yearHeading.setVisibility(View.GONE);
					}
					if (null != yearLine)
					{
						yearLine.setVisibility(View.GONE);
					}
					if (null != yearText)
					{
						yearText.setVisibility(View.GONE);
					}
				}

				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (null != trackInfoShoutcast && trackInfoShoutcast.length() > 0)
				{
					if (null != shoutcastHeading)
					{
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (null != shoutcastLine)
					{
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (null != shoutcastText)
					{
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (null != shoutcastHeading)
					{
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (null != shoutcastLine)
					{
						shoutcastLine.setVisibility(View.GONE);
					}
					if (null != shoutcastText)
					{
						shoutcastText.setVisibility(View.GONE);
					}
				}

				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				final TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (null != trackInfoDescription && trackInfoDescription.length() > 0)
				{
					if (null != descriptionHeading)
					{
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (null != descriptionLine)
					{
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (null != descriptionText)
					{
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);

						// Restore the saved scroll position once the layout is done
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (null != scrollView)
						{
							// Posted so the scroll runs after the description has been laid out;
							// scrolling earlier would clamp to the unmeasured height.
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
					if (null != descriptionHeading)
					{
						descriptionHeading.setVisibility(View.GONE);
					}
					if (null != descriptionLine)
					{
						descriptionLine.setVisibility(View.GONE);
					}
					if (null != descriptionText)
					{
						descriptionText.setVisibility(View.GONE);
					}
				}
			}
			break;
		case 3:
			final AudioItem item = trackInfoItem;
			if (null != item)
			{
				// Live streams are queried with StreamInfoTask unless their URI is the one that
				// last came back empty, in which case empty info is shown at once without a
				// request.
				if (item.type.isLiveStream())
				{
					if (isNotLastBad(item.uri))
					{
						trackInfoItem = item;

						StreamInfoTask task = new StreamInfoTask(new StreamInfoTask.Listener()
						{
							@Override
							public void onStreamInfoLoaded(LoadResult result)
							{
								// A null or empty result records this URI in lastBadHtml so the
								// next request for it skips the network.
								if (null == result || result == LoadResult.empty())
								{
									lastBadHtml = item.uri;
								}
								showTrackInfo(item, result);
							}
						});
						trackInfoTask = task;

						task.execute(new String[]{item.uri});
					}
					else
					{
						showTrackInfo(item, LoadResult.empty());
					}
				}
				else
				{
					trackInfoItem = item;

					TrackInfoListener callback = new Audio604196_TrackInfoLoadedListener(this, item);
					// Asset tracks are read from an AssetFileDescriptor opened at folder/uri;
					// other tracks are fetched by RemoteInfoTask. Both report to the same
					// listener.
					if (item.isAsset())
					{
						AssetInfoTask task = new AssetInfoTask(callback);
						trackInfoTask = task;

						try
						{
							String url = item.uri;
							String prefix = playlist != null ? playlist.folder : null;
							// Example: folder "music" and uri "a.mp3" open "music/a.mp3"; a null
							// or empty folder opens "a.mp3".
							String path = null != prefix && !"".equals(prefix) ? prefix + "/" + url : url;
							task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
						}
						catch (IOException e)
						{
							e.printStackTrace();
							trackInfoTask = null;
							trackInfoItem = null;
							// On failure the dialog swap is posted instead of run inline, since
							// this runs inside onPrepareDialog; the details then come from the
							// item's own fields.
							if (null != handler)
							{
								handler.post(new Runnable()
								{
									@Override
									public void run()
									{
										removeDialog(3);
										setItemTrackInfo(item, item);
										showingTrackInfo = true;
										showDialog(2);
									}
								});
							}
						}
					}
					else
					{
						RemoteInfoTask task = new RemoteInfoTask(callback);
						trackInfoTask = task;

						task.execute(new String[]{item.uri});
					}
				}
			}
			else
			{
				// With no item to look up, the progress dialog is removed on the next message loop
				// pass.
				if (null != handler)
				{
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

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem shuffleMode = menu.findItem(R.id.shuffle_mode);
		if (null != shuffleMode)
		{
			SubMenu subMenu = shuffleMode.getSubMenu();
			if (null != subMenu)
			{
				Playlist.ShuffleMode mode = getShuffleMode();
				int itemId = mode == Playlist.ShuffleMode.SEQUENTIAL
					? R.id.shuffle_mode_off
					: R.id.shuffle_mode_on;
	
				MenuItem current = subMenu.findItem(itemId);
				if (null != current)
				{
					current.setChecked(true);
				}
			}
		}

		MenuItem repeatMode = menu.findItem(R.id.repeat_mode);
		if (null != repeatMode)
		{
			SubMenu subMenu = repeatMode.getSubMenu();
			if (null != subMenu)
			{
				Playlist.RepeatMode mode = getRepeatMode();
				int itemId = R.id.repeat_mode_off;
				switch (mode)
				{
					case ONE_TRACK:
						itemId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						itemId = R.id.repeat_mode_all;
						break;
					default:
						break;
				}

				MenuItem current = subMenu.findItem(itemId);
				if (null != current)
				{
					current.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(
		int requestCode,
		String permissions[],
		int[] grantResults
	) {
		switch (requestCode)
		{
			case 1:  // RINGTONE
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtone(pendingTrackIndex, 1);
				}
				break;
			case 2:  // NOTIFICATION_SOUND
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtone(pendingTrackIndex, 2);
				}
				break;
			case 3:  // ALARM_SOUND
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtone(pendingTrackIndex, 4);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		pendingPermissionType = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onRestart()
	{
		// For expandable playlists, a saved EXPANDED status triggers a fresh expand, and a SAVED
		// status reloads the file if it is no older than one day (86,400,000 ms).
		super.onRestart();

		if (playlistExpandable)
		{
			AdManager.refresh();

			PlaylistStatus status = Audio604196_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				startPlaylistExpand();
				return;
			}
			if (status == PlaylistStatus.SAVED)
			{
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);

		// Restore happens in onCreate
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		if (null != trackInfoItem)
		{
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && null != trackInfoView)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (null != scrollView)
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

		outState.putBoolean("StartProgressWhenActionReady", progressPending);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
	}

	@Override
	public void onStart()
	{
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		// Bind service.
		if (!serviceBound && !serviceBinding)
		{
			serviceBinding = true;
			final Intent serviceIntent = new Intent(
				"net.mivorio.dev528355.app520497.audio.action.START",
				null,  // data
				this,
				AudioService.class
			);
			serviceIntent.putExtra("net.mivorio.dev528355.app520497.extra.PLAYER_TYPE", 0);
			bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheServiceBound)
		{
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
			cacheServiceBound = true;
		}

		if (null == audioServiceReceiver)
		{
			IntentFilter stateFilter = new IntentFilter("net.mivorio.dev528355.app520497.broadcast.STATE_CHANGED");
			stateFilter.addAction("net.mivorio.dev528355.app520497.broadcast.NOW_PLAYING_TEXT_CHANGED");
			stateFilter.addAction("net.mivorio.dev528355.app520497.broadcast.POSITION_CHANGED");
			stateFilter.addAction("net.mivorio.dev528355.app520497.broadcast.TRACK_CHANGED");
			stateFilter.addAction("net.mivorio.dev528355.app520497.broadcast.ERROR");
			stateFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (null != audioServiceReceiver)
			{
				localBroadcastManager.registerReceiver(audioServiceReceiver, stateFilter);
			}
		}

		if (null == setRingtoneReceiver)
		{
			IntentFilter stateFilter = new IntentFilter("net.mivorio.dev528355.app520497.SetRingtoneService.RINGTONE_SET");
			stateFilter.addAction("net.mivorio.dev528355.app520497.SetRingtoneService.ERROR");
			stateFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (null != setRingtoneReceiver)
			{
				localBroadcastManager.registerReceiver(setRingtoneReceiver, stateFilter);
			}
		}

		if (null == playlistManagerReceiver)
		{
			IntentFilter stateFilter = new IntentFilter("net.mivorio.dev528355.app520497.Audio604196.PlaylistManager.broadcast.PLAYLIST_LOADED");
			stateFilter.addAction("net.mivorio.dev528355.app520497.Audio604196.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			stateFilter.addAction("net.mivorio.dev528355.app520497.Audio604196.PlaylistManager.broadcast.PLAYLIST_SAVED");
			stateFilter.addAction("net.mivorio.dev528355.app520497.Audio604196.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			stateFilter.addAction("net.mivorio.dev528355.app520497.Audio604196.PlaylistManager.broadcast.ERROR");
			stateFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (null != playlistManagerReceiver)
			{
				localBroadcastManager.registerReceiver(playlistManagerReceiver, stateFilter);
			}
		}

		updateControls();
	}

	@Override
	public void onStop()
	{
		super.onStop();

		if (playlistExpandable && !Audio604196_PlaylistManager.isSaving(this))
		{
			savePlaylist();
		}

		if (null != cacheSyncTask)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if (cacheServiceBound)
		{
			unbindService(cacheConnection);
			cacheServiceBound = false;
		}

		if (serviceBinding || serviceBound)
		{
			unbindService(audioConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		if (null != audioServiceReceiver)
		{
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (null != setRingtoneReceiver)
		{
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (null != playlistManagerReceiver)
		{
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Null view references
		trackTitleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	private boolean isPlayingThisPlaylist()
	{
		return (
			null != audioService && 
			null != playlist && 
			playlist.matches(audioService.getPlaylist())
		);
	}

	private boolean canWriteSettings()
	{
		return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
	}

	/**
	 * Runs off the main thread, reading the activity's playlist, service and cache fields, and
	 * reconciles each playlist item's cache record with the files on disk and the player's state;
	 * it returns whether any record changed so onPostExecute can redraw the list.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Object, Object> 
	{
		Audio604196 activity;

		@Override
		protected Object doInBackground(final Object[] params)
		{
			Playlist currentPlaylist = activity.playlist;
			AudioService player = activity.audioService;
			boolean changed = false;

			if (null != currentPlaylist && null != activity.cacheService)
			{
				// With keepDownloads off, every downloaded record is treated as invalid and
				// cleared.
				final boolean keepDownloads = CacheSettings.isEnabled();
				final boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

				if (null != player)
				{
					boolean playingPlaylist = currentPlaylist.matches(player.getPlaylist());
					// An empty item stands in when the service is on another playlist, so no row
					// here counts as the one playing.
					AudioItem currentItem = playingPlaylist
						? player.getCurrentItem()
						: AudioItem.empty();

					int itemCount = currentPlaylist.size();
					for (int itemIndex = 0; itemIndex < itemCount && !isCancelled(); itemIndex++)
					{
						AudioItem item = currentPlaylist.getItem(itemIndex);
						if (null == item) { continue; }

						String url = item.uri;
						boolean playingItem = item.matches(currentItem);

						// Bring the cache database in line with the files on the device
						if (activity.cacheService.isDownloaded(url))
						{
							CacheItem cacheItem = activity.cacheService.getCacheItem(url);

							// A record flagged downloaded loses the flag if its file is missing or
							// keeping is off; a record in state DOWNLOADED without the flag gains
							// it if the file is valid, or drops to NONE otherwise.
							if (cacheItem.downloaded)
							{
								boolean keepFile = keepDownloads && activity.isValidDownload(cacheItem.fileName);
								if (!keepFile)
								{
									// Reset the database
									activity.cacheService.setDownloaded(url, false);
									changed = true;
								}
							}
							else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
							{
								boolean keepFile = keepDownloads && activity.isValidDownload(cacheItem.fileName);
								if (keepFile)
								{
									activity.cacheService.setDownloaded(url, true);
								}
								else
								{
									activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
								}
								changed = true;
							}

							CacheItem.CacheState state = cacheItem.state;
							// Items queued while auto-download is on start downloading now; a
							// record still marked PLAYING or STREAMING for an item that is not
							// playing is set to STOPPED.
							if (autoDownload && state == CacheItem.CacheState.QUEUED)
							{
								// File was queued for caching
								if (item.isCacheable() && !item.type.isLiveStream())
								{
									activity.cacheService.downloadFile(item.uri);
								}
							}
							else if (
								(state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) &&
								(!playingPlaylist || !playingItem)
							) {
								// Synchronize cache db with player state
								activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
								changed = true;
							}
						}

						// The playing item's record gets STREAMING or PLAYING while playing and
						// PAUSED while paused; any other player state leaves it untouched.
						if (playingPlaylist && playingItem)
						{
							CacheItem.CacheState cmd;
							if (player.isPlaying())
							{
								cmd = player.isStreaming()
									? CacheItem.CacheState.STREAMING
									: CacheItem.CacheState.PLAYING;
							}
							else
							{
								if (!player.isPaused())
								{
									continue;
								}
								cmd = CacheItem.CacheState.PAUSED;
							}

							activity.cacheService.setStatus(url, cmd);
							changed = true;
						}
					} // end loop scanning all playlist items
				}
				else
				{
					// Without a bound player, only the download flags are reconciled, using the
					// same rules as above.
					int itemCount = currentPlaylist.size();
					for (int itemIndex = 0; itemIndex < itemCount && !isCancelled(); itemIndex++)
					{
						AudioItem item = currentPlaylist.getItem(itemIndex);
						if (null == item) { continue; }

						String url = item.uri;

						if (activity.cacheService.isDownloaded(url))
						{
							CacheItem cacheItem = activity.cacheService.getCacheItem(url);
							if (cacheItem.downloaded)
							{
								boolean keepFile = keepDownloads && activity.isValidDownload(cacheItem.fileName);
								if (keepFile)
								{
									continue;
								}

								// Reset the database
								activity.cacheService.setDownloaded(url, false);
							}
							else
							{
								if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
								{
									continue;
								}

								boolean keepFile = keepDownloads && activity.isValidDownload(cacheItem.fileName);
								if (keepFile)
								{
									activity.cacheService.setDownloaded(url, true);
								}
								else
								{
									activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
								}
							}
							changed = true;
						}
					} // end loop scanning all playlist items
				}
			}
			else if (null != activity.playlist)
			{
				AudioCacheService service = activity.cacheService;
			}

			return changed;
		}

		@Override
		protected void onCancelled()
		{
		}

		@Override
		protected void onPostExecute(final Object result)
		{
			// The Boolean returned by doInBackground; the list is redrawn only if something
			// changed and the task was not cancelled.
			Boolean changed = (Boolean)result;
			if (!isCancelled() && changed && null != activity.recyclerView)
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (null != adapter)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	private void updateControls()
	{
		seekBar = (SeekBar)findViewById(R.id.seekbar);

		if (null != seekBar)
		{
			if (null != audioService && isPlayingThisPlaylist())
			{
				seekBar.setEnabled(true);
				if (audioService.hasTrack())
				{
					seekBar.setMax(audioService.getDuration());
					// The service title is shown only when no title is showing yet, so an error or
					// status text already shown is not overwritten.
					if (null == trackTitleView || null == statusText || statusText.equals(getString(R.string.no_track)))
					{
						setTrackTitle(audioService.getTitle());
					}
					int pos = audioService.getPosition();
					String posText;
					if (pos != -1)
					{
						seekBar.setProgress(pos);
						posText = TimeFormatter.format(pos);
					}
					else
					{
						seekBar.setProgress(0);
						posText = "0:00";
					}
					setCurrentTime(posText);

					int total = audioService.getDuration();
					setTotalTime(total != -1 ? TimeFormatter.format(total) : "0:00");

					// Starts the one-second progress loop; progressUpdater keeps reposting itself
					// while playback continues.
					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
				else
				{
					seekBar.setProgress(0);
				}

				// Setup listener so user can change position.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public void onProgressChanged(SeekBar seekBar, int newPosition, boolean fromUser)
					{
						// Only drags by the user seek, and only when the service is on this
						// playlist; otherwise just the time label follows the thumb.
						if (fromUser && null != audioService)
						{
							if (isPlayingThisPlaylist())
							{
								audioService.seekTo(newPosition);
							}
							setCurrentTime(TimeFormatter.format(newPosition));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar)
					{
						// nothing to do
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar)
					{
						// nothing to do
					}
				});

				updatePlayButtons(audioService.isPlaying());
			}
			else
			{
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayButtons(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlink();

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (null != adapter)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Updates the controls from playback broadcasts, ignoring every one while the service is on a
	 * different playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (!isPlayingThisPlaylist())
			{
				// ignore messages from the service that don't apply to our playlist
				return;
			}

			if ("net.mivorio.dev528355.app520497.broadcast.STATE_CHANGED".equals(action))
			{
				String stateText = intent.getStringExtra("net.mivorio.dev528355.app520497.extra.STATE");
				intent.getIntExtra("net.mivorio.dev528355.app520497.extra.PLAYER_TYPE", 0);
				// The extra must name a PlaybackState constant; Enum.valueOf throws for a null or
				// unknown name.
				AudioService.PlaybackState state =
					AudioService.PlaybackState.valueOf(stateText);

				switch (state)
				{
					case Preparing:
						if (null != audioService)
						{
							setTrackTitle(audioService.getTitle());
						}

						updatePlayButtons(true);
						stopBlink();

						if (null != seekBar)
						{
							seekBar.setProgress(0);
						}

						setCurrentTime("0:00");
						break;
					case Stopped:
						// seekBar may have been nulled by onStop, so it is looked up again before
						// resetting.
						if (null == seekBar)
						{
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						}
					
						if (null != seekBar)
						{
							seekBar.setProgress(0);
						}

						setCurrentTime("0:00");
						updatePlayButtons(false);
						stopBlink();
						// A stopped player blanks the title unless it already shows the no_track
						// text.
						if (null != statusText && !statusText.equals(getString(R.string.no_track)))
						{
							setTrackTitle("");
						}
						break;
					case Playing:
						// updateControls reloads duration and position and restarts the progress
						// loop for the new playback.
						updateControls();
						updatePlayButtons(true);
						stopBlink();
						break;
					case Paused:
						updatePlayButtons(false);
						if (null != blinkTimer)
						{
							blinkTimer.start();
						}
						break;
					default:
						break;
				}

				// The list is redrawn after every state change so row indicators follow playback.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (null != adapter)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if ("net.mivorio.dev528355.app520497.broadcast.POSITION_CHANGED".equals(action))
			{
				if (null != seekBar)
				{
					int pos = intent.getIntExtra("net.mivorio.dev528355.app520497.extra.SEEK_POSITION", 0);
					seekBar.setProgress(pos);
					setCurrentTime(TimeFormatter.format(pos));
				}
			}
			else if ("net.mivorio.dev528355.app520497.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String text = intent.getStringExtra(
					"net.mivorio.dev528355.app520497.extra.NOW_PLAYING_TEXT");

				// Empty text shows no_track; text arriving while the player is stopped and a real
				// title is showing blanks the title instead.
				if (null == text || text.length() == 0)
				{
					text = getString(R.string.no_track);
				}
				else if (
					null != audioService &&
					audioService.getState() == AudioService.PlaybackState.Stopped &&
					null != statusText && !statusText.equals(getString(R.string.no_track))
				) {
					text = "";
				}
				setTrackTitle(text);
			}
			else if (
				!"net.mivorio.dev528355.app520497.broadcast.TRACK_CHANGED".equals(action) &&
				"net.mivorio.dev528355.app520497.broadcast.ERROR".equals(action)
			) {
				// Retrieve and show error message.
				String text = intent.getStringExtra("net.mivorio.dev528355.app520497.extra.ERROR_MESSAGE");
				if (null != text)
				{
					setTrackTitle(text);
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

	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("net.mivorio.dev528355.app520497.Audio604196.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Service is playing this playlist, or none at all
				boolean remainingPlaying = (
					null != audioService &&
					(
						null == audioService.getPlaylist() ||
						audioService.getPlaylist().matches(playlist)
					)
				);
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist pendingPlaylist = Audio604196_PlaylistManager.getSharedPlaylist();
				if (null != pendingPlaylist)
				{
					// The stored shuffle and repeat modes are reapplied because the loaded
					// playlist carries the ones it was saved with.
					playlist = pendingPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);

					refreshPlaylistView();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// A freshly loaded playlist is saved straight back through the manager.
					savePlaylist();
					if (remainingPlaying)
					{
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}
					updateControls();
					if (null != audioService && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
					{
						if (null != blinkTimer)
						{
							blinkTimer.start();
						}
					}
				}
			}
			else if ("net.mivorio.dev528355.app520497.Audio604196.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// No saved playlist could be loaded, so a fresh expand is started.
				startPlaylistExpand();
			}
			else if ("net.mivorio.dev528355.app520497.Audio604196.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Service is playing this playlist, or none at all
				boolean remainingPlaying = (
					null != audioService &&
					(
						null == audioService.getPlaylist() ||
						audioService.getPlaylist().matches(playlist)
					)
				);
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist pendingPlaylist = Audio604196_PlaylistManager.getSharedPlaylist();
				if (null != pendingPlaylist)
				{
					playlist = pendingPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);

					refreshPlaylistView();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					if (remainingPlaying)
					{
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}
				}
				// Expansion is finished, so the spinner stops even if no shared playlist was
				// available.
				stopRefreshAnimation();
			}
			else if (
				!"net.mivorio.dev528355.app520497.Audio604196.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) &&
				"net.mivorio.dev528355.app520497.Audio604196.PlaylistManager.broadcast.ERROR".equals(action)
			) {
				String statusName = intent.getStringExtra(
					"net.mivorio.dev528355.app520497.PlaylistManager.extra.STATUS"
				);
				if (null != statusName)
				{
					// The STATUS extra must name a PlaylistStatus constant; only ERROR_EXPANDING
					// needs handling, to stop the spinner.
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status)
					{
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

	// Hands the loaded playlist to the service, keeping the track the service is on
	private void syncServicePlaylist(Playlist playlist)
	{
		// The parameter shadows the playlist field, which this.playlist names explicitly. A
		// service playlist that differs from the field and does not match the parameter is left as
		// is; if the service has no playlist, the parameter is handed over directly.
		if (null != audioService && null != playlist)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (null != servicePlaylist)
			{
				Playlist.prepare();

				if (!servicePlaylist.isEqualTo(this.playlist))
				{
					if (!servicePlaylist.matches(playlist))
					{
						return;
					}

					// The service's index is kept if it still points at the item the service is
					// playing; otherwise the playing item is searched for in the new list, first
					// as an item and then by URI. Example: a playing item now at position 5 of the
					// new list sets index 5.
					int queueIndex = servicePlaylist.getCurrentIndex();
					if (
						queueIndex == -1 ||
						!AudioItem.areSame(
							servicePlaylist.getItem(queueIndex),
							audioService.getCurrentItem()
						)
					) {
						AudioItem item = audioService.getCurrentItem();
						if (null != item)
						{
							queueIndex = playlist.indexOf(item);
							if (queueIndex == -1)
							{
								queueIndex = playlist.indexOfUri(item.uri);
							}
						}
						else
						{
							queueIndex = -1;
						}
					}
					if (playlist.isValidIndex(queueIndex))
					{
						playlist.setCurrentIndex(queueIndex);
					}
				}

				// The new list takes the service's playback state before replacing the service's
				// playlist, so rows render the current state.
				playlist.playerState = audioService.getState();
			}

			audioService.setPlaylist(playlist);
			audioService.retryCount = 0;
		}
	}

	private static String getEventName()
	{
		return "Audio".toLowerCase() + "_event";
	}

	private void startPlaylistExpand()
	{
		Intent intent = new Intent(
			"net.mivorio.dev528355.app520497.Audio604196.PlaylistManager.action.EXPAND",
			null,  // data
			getApplicationContext(),
			Audio604196_PlaylistManager.class
		);
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(
			this
		);
		builder.id = "Audio604196/playlist_103";
		builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.name = getClass().getName();
		Audio604196_PlaylistManager.setSharedPlaylist(builder.build());
		intent.putExtra(
			"net.mivorio.dev528355.app520497.PlaylistManager.extra.FILES_RES_ID",
			R.array.Audio604196_track_files
		);
		intent.putExtra(
			"net.mivorio.dev528355.app520497.PlaylistManager.extra.TITLES_RES_ID",
			R.array.Audio604196_track_titles
		);
		intent.putExtra(
			"net.mivorio.dev528355.app520497.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
			R.array.Audio604196_track_descriptions
		);
		intent.putExtra(
			"net.mivorio.dev528355.app520497.PlaylistManager.extra.TRACK_TYPES_RES_ID",
			R.array.Audio604196_track_types
		);
		intent.putExtra(
			"net.mivorio.dev528355.app520497.PlaylistManager.extra.FILENAME",
			"Audio604196_playlist.json"
		);
		intent.putExtra(
			"net.mivorio.dev528355.app520497.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
			true
		);
		startService(intent);

		startRefreshAnimation();
	}

	private void loadPlaylist(long maxStalePlaylist)
	{
		Intent loadIntent = new Intent(
			"net.mivorio.dev528355.app520497.Audio604196.PlaylistManager.action.LOAD",
			null,  // data
			Audio604196.this,
			Audio604196_PlaylistManager.class
		);
		loadIntent.putExtra(
			"net.mivorio.dev528355.app520497.PlaylistManager.extra.FILENAME",
			"Audio604196_playlist.json"
		);
		loadIntent.putExtra(
			"net.mivorio.dev528355.app520497.PlaylistManager.extra.MAX_AGE_MILLISECS",
			maxStalePlaylist
		);

		startService(loadIntent);
	}

	private void savePlaylist()
	{
		Intent saveIntent = new Intent(
			"net.mivorio.dev528355.app520497.Audio604196.PlaylistManager.action.SAVE",
			null,
			this,
			Audio604196_PlaylistManager.class
		);
		saveIntent.putExtra(
			"net.mivorio.dev528355.app520497.PlaylistManager.extra.FILENAME",
			"Audio604196_playlist.json"
		);
		// The shared slot must hold the playlist before the SAVE intent is sent, since that intent
		// names only the file.
		Audio604196_PlaylistManager.setSharedPlaylist(playlist);
		startService(saveIntent);
	}

	private void startRefreshAnimation()
	{
		progressPending = true;
		if (null != refreshMenuItem)
		{
			progressPending = false;
			MenuItemCompat.expandActionView(refreshMenuItem);
		}
	}

	private void stopRefreshAnimation()
	{
		if (null != refreshMenuItem)
		{
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressPending = false;
	}

	private void refreshPlaylistView()
	{
		if (null == recyclerView)
		{
			return;
		}
	
		if (null == recyclerView.getAdapter())
		{
			recyclerView.setAdapter(
				new PlaylistAdapter(
					this,
					this,
					this,
					playlist,
					R.layout.audio_list_row_audio604196
				)
			);
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (null != adapter)
			{
				adapter.setPlaylist(playlist);
			}
		}

		restoreListPosition();

		if (null != playlist)
		{
			if (null == audioService)
			{
				return;
			}

			if (autoPlayTrack >= 0)
			{
				// Autoplay follows the same rule as in onServiceConnected: it plays only when the
				// service is stopped, or paused on another playlist.
				boolean remainingPlaying = playlist.matches(audioService.getPlaylist());
				if (
					audioService.isStopped() || 
					(audioService.isPaused() && !remainingPlaying)
				) {
					playTrack(autoPlayTrack);
				}

				autoPlayTrack = -1;
			}
			else
			{
				if (!autoPlayPending)
				{
					return;
				}

				boolean remainingPlaying = playlist.matches(audioService.getPlaylist());
				if (
					audioService.isStopped() || 
					(audioService.isPaused() && !remainingPlaying)
				) {
					playTrack(0);
				}
			}

			autoPlayPending = false;
		}
	}

	private void playTrack(int pos)
	{
		if (null != playlist)
		{
			playlist.setCurrentIndex(pos);
		}

		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem trackItem = null != adapter ? (AudioItem)adapter.getItem(pos) : null;
		if (null != trackItem && null != audioService)
		{
			audioService.setPlaylist(playlist);
			audioService.retryCount = 0;
			audioService.setAutoStart(false);

			Intent playIntent = new Intent(
				audioService.getPlayAction(),
				null,  // data
				this,
				audioService.getClass()
			);
			playIntent.putExtra("net.mivorio.dev528355.app520497.extra.TRACK_INDEX", pos);
			startService(playIntent);
			// Dropped so the next setTrackTitle looks the title view up again.
			trackTitleView = null;

			// When not yet bound, the play intent also starts a binding and controls are refreshed
			// from onServiceConnected instead.
			if (!serviceBound)
			{
				serviceBinding = true;
				bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
				return;
			}

			updateControls();
		}
	}

	private String getNowPlayingText(AudioItem item)
	{
		String text = "";
		if (null != item)
		{
			String title = item.title;
			if (null != title && title.length() > 0)
			{
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean haveAlbum = null != album && album.length() > 0;
				boolean haveArtist = null != artist && artist.length() > 0;
				boolean haveYear = null != year && year.length() > 0;
				if (haveAlbum || haveArtist || haveYear)
				{
					String details = title + " (";
					if (haveAlbum)
					{
						details += album;
						if (haveArtist)
						{
							details += ", " + artist;
						}
						if (haveYear)
						{
							details += ", " + year;
						}
					}
					else
					{
						if (haveArtist)
						{
							details += artist;
							if (haveYear)
							{
								details += ", " + year;
							}
						}
						else if (haveYear)
						{
							details += year;
						}
					}

					title = details + ")";
				}

				if (item.hasUrl())
				{
					text = (title.length() > 0 ? title + " " : title) + item.uri;
				}
				else
				{
					text = title;
				}
			}
			else
			{
				String url = item.uri;
				if (null != url && url.length() > 0)
				{
					text = item.uri;
				}
			}
		}

		// Message like "Listening to x"
		return getString(R.string.listening_to, text);
	}

	private void setCurrentTime(String text)
	{
		// The view is looked up once and cached; it stays null if the layout lacks it.
		if (null == currentTimeView)
		{
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (null != currentTimeView)
		{
			currentTimeView.setText(text);
		}
	}

	private void stopBlink()
	{
		// If the time view was never looked up there is nothing to make visible, and the timer is
		// left untouched.
		if (null == blinkTimer || null == currentTimeView)
		{
			return;
		}

		blinkTimer.stop();
		currentTimeView.setVisibility(View.VISIBLE);
	}

	private void setTotalTime(String text)
	{
		if (null == totalTimeView)
		{
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (null != totalTimeView)
		{
			totalTimeView.setText(text);
		}
	}

	private String getTypeName(int audioType)
	{
		int resourceId;
		switch (audioType)
		{
			case 1:  // ringtone
				resourceId = R.string.ringtone;
				break;
			case 2:  // notification_sound
				resourceId = R.string.notification_sound;
				break;
			case 4:  // alarm_sound
				resourceId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + audioType);
		}

		return getString(resourceId);
	}

	private boolean hasPhoneService()
	{
		// A null TelephonyManager counts as having a phone; the result hides the ringtone menu
		// entry and blocks type 1 in setRingtone.
		TelephonyManager telephony = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		// If telephony service is unavailable, then a phone ringtone cannot be set.
		return null == telephony || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private static boolean isExternalStorageMounted()
	{
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	private void checkAndSetRingtone(int audioType, int itemIndex)
	{
		pendingPermissionType = audioType;
		pendingTrackIndex = itemIndex;
		if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED)
		{
			// When the system says a rationale is due, a confirm dialog explains the need first;
			// OK requests the permission and cancel clears the pending request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
			{
				// We need to explain why the app needs the permission before actually prompting the user.
				showConfirmDialog(
					getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(
							DialogInterface dialog,
							int choice
						) {
							switch (choice)
							{
								case DialogInterface.BUTTON_POSITIVE:
									ActivityCompat.requestPermissions(
										Audio604196.this,
										new String[]{
											"android.permission.WRITE_EXTERNAL_STORAGE"
										},
										pendingPermissionType
									);
									break;
								default:  // cancel
									pendingPermissionType = -1;
									pendingTrackIndex = -1;
									break;
							}
						}
					},
					new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(
							DialogInterface dialog
						) {
							pendingPermissionType = -1;
							pendingTrackIndex = -1;
						}
					}
				);
				return;
			}

			// No explanation needed, we can request the permission.
			ActivityCompat.requestPermissions(
				this,
				new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
				audioType
			);
			return;
		}

		switch (audioType)
		{
			case 1:  // RINGTONE
				setRingtone(itemIndex, 1);
				break;
			case 2:  // NOTIFICATION_SOUND
				setRingtone(itemIndex, 2);
				break;
			case 3:  // ALARM_SOUND
				setRingtone(itemIndex, 4);
				break;
			default:
				break;
		}

		pendingPermissionType = -1;
		pendingTrackIndex = -1;
	}

	private void showConfirmDialog(
		String message,
		DialogInterface.OnClickListener onButton,
		DialogInterface.OnCancelListener onCancel
	) {
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onButton).setNegativeButton(android.R.string.cancel, onButton).setOnCancelListener(onCancel).create().show();
	}

	@Override
	public void onActivityResult(
		int requestCode,
		int resultCode,
		Intent intent
	) {
		if (requestCode == 50)  // write settings screen
		{
			if (canWriteSettings())
			{
				// On returning, reuse pending track type and index to continue.
				if (pendingPermissionType != -1 && pendingTrackIndex != -1)
				{
					checkAndSetRingtone(pendingPermissionType, pendingTrackIndex);
				}
			}
			else
			{
				pendingPermissionType = -1;
				pendingTrackIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, intent);
	}

	private void requestWriteSettings(int audioType, int itemIndex)
	{
		pendingPermissionType = audioType;
		pendingTrackIndex = itemIndex;

		showConfirmDialog(
			getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(
					DialogInterface dialog,
					int choice
				) {
					switch (choice)
					{
						case DialogInterface.BUTTON_POSITIVE:
						{
							Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
							intent.setData(Uri.parse("package:net.mivorio.dev528355.app520497"));
							startActivityForResult(intent, 50);
							break;
						}
						default:  // cancel
							pendingPermissionType = -1;
							pendingTrackIndex = -1;
							break;
					}
				}
			},
			new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(
					DialogInterface dialog
				) {
					pendingPermissionType = -1;
					pendingTrackIndex = -1;
				}
			}
		);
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

	private boolean isValidDownload(String path)
	{
		return (
			null != cacheService &&
			null != path &&
			path.length() > 0 &&
			new File(cacheService.getFilePath(path)).exists()
		);
	}

	private void setRingtone(int trackIndex, int audioType)
	{
		if (isExternalStorageMounted())
		{
			AudioItem item = null;
			if (null != playlist)
			{
				if (playlist.isValidIndex(trackIndex))
				{
					item = playlist.getItem(trackIndex);
				}
				if (null != item)
				{
					if (!item.type.isLiveStream())
					{
						// A phone ringtone (type 1) needs a phone; notification and alarm sounds
						// do not.
						if (hasPhoneService() || audioType != 1)
						{
							Intent serviceIntent = new Intent(this, SetRingtoneService.class);
							serviceIntent.putExtra("net.mivorio.dev528355.app520497.SetRingtoneService.AUDIO_ITEM", item);
							serviceIntent.putExtra("net.mivorio.dev528355.app520497.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							serviceIntent.putExtra("net.mivorio.dev528355.app520497.SetRingtoneService.RINGTONE_TYPE", audioType);
							startService(serviceIntent);
						}
						else
						{
							Toast.makeText(
								this,
								R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG
							).show();
						}
					}
					else
					{
						String typeName = getTypeName(audioType);
						Toast.makeText(
							this,
							getString(R.string.unable_to_set_live_stream, typeName),
							Toast.LENGTH_LONG
						).show();
					}
				}
				else
				{
					Toast.makeText(
						this,
						R.string.error_could_not_get_selected_item,
						Toast.LENGTH_LONG
					).show();
				}
			}
			else
			{
				Toast.makeText(
					this,
					R.string.error_no_playlist,
					Toast.LENGTH_LONG
				).show();
			}
		}
		else
		{
			String typeName = getTypeName(audioType);
			Toast.makeText(
				this,
				getString(R.string.unable_to_set_no_external_storage, typeName),
				Toast.LENGTH_LONG
			).show();
		}
	}

	private void showToast(final String message)
	{
		if (null != message && message.length() > 0)
		{
			if (null == toast)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (null != toast)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	void showTrackInfo(final AudioItem item, final LoadResult result)
	{
		trackInfoTask = null;
		trackInfoItem = null;
		if (null != handler)
		{
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog(3);
					setTrackInfo(item, result);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNotLastBad(item.uri);
				}
			});
		}
	}

	/** Forgets the running track info lookup and the item it was for. */
	void setNoTrackInfoDialogs()
	{
		trackInfoTask = null;
		trackInfoItem = null;
	}

	/** A new info dialog opens scrolled to the top. */
	void setTrackInfo()
	{
		trackInfoScrollY = 0;
	}

	/** Drops the built track info dialog so the next showDialog builds it for the new item. */
	void setNotificationInfo()
	{
		removeDialog(2);
	}

	// Fills the track info dialog fields from stream metadata
	private void setTrackInfo(AudioItem item, LoadResult result)
	{
		// Builds dialog fields for a live stream; with a non-empty result the song title is
		// appended after two line separators and the shoutcast section lists status, listeners,
		// peak, maximum and bitrate on separate lines. Artist, album and year are blanked, so
		// their sections hide.
		String shoutcast;
		if (null != result && result != LoadResult.empty())
		{
			String separator = System.getProperty("line.separator");
			trackInfoTitle = result.getSongTitle().length() > 0
				? item.title + separator + separator + result.getSongTitle()
				: item.title;
			shoutcast = getString(0 != result.online ? R.string.metadata_status_online : R.string.metadata_status_offline)
				+ separator
				+ getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners)
				+ separator
				+ getString(R.string.metadata_peak_listeners, result.peakListeners)
				+ separator
				+ getString(R.string.metadata_max_listeners, result.maxListeners)
				+ separator
				+ getString(R.string.metadata_bitrate, result.bitrate);
		}
		else
		{
			trackInfoTitle = item.title;
			shoutcast = "";
		}
		trackInfoShoutcast = shoutcast;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	// Fills the track info dialog fields from file tags
	private void setItemTrackInfo(AudioItem info, AudioItem item)
	{
		// Takes tags from info and the description from item; the asset-failure path passes the
		// same item for both.
		trackInfoTitle = info.title;
		trackInfoAlbum = info.album;
		trackInfoArtist = info.artist;
		trackInfoYear = info.year;
		trackInfoShoutcast = "";
		trackInfoDescription = item.description;
		trackInfoScrollY = 0;
	}

	private boolean isNotLastBad(String url)
	{
		// A null URL also yields false, so a null stream URI shows empty info without a request.
		return null != url && !url.equals(lastBadHtml);
	}

	private void applyTheme(int color)
	{
		if (color == -1)
		{
			int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (0 != themeId)
			{
				color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
				activeColor = color;
			}
		}
		else
		{
			activeColor = color;
		}
		inactiveColor = activeColor;

		int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (0 != themeId)
		{
			inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, themeId), activeColor);
		}

		ImageView play = (ImageView)findViewById(R.id.play);
		if (null != play)
		{
			play.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pause = (ImageView)findViewById(R.id.pause);
		if (null != pause)
		{
			pause.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitle = (TextView)findViewById(R.id.track_title);
		if (null != trackTitle)
		{
			trackTitle.setTextColor(activeColor);
		}
		TextView currentTime = (TextView)findViewById(R.id.time_current);
		if (null != currentTime)
		{
			currentTime.setTextColor(activeColor);
		}
		ImageView prev = (ImageView)findViewById(R.id.prev);
		if (null != prev)
		{
			prev.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView next = (ImageView)findViewById(R.id.next);
		if (null != next)
		{
			next.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffle = (ImageView)findViewById(R.id.indicator_shuffle);
		if (null != shuffle)
		{
			shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeat = (ImageView)findViewById(R.id.indicator_repeat);
		if (null != repeat)
		{
			repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		TextView totalTime = (TextView)findViewById(R.id.time_total);
		if (null != totalTime)
		{
			totalTime.setTextColor(activeColor);
		}
	}

	private void setTrackTitle(final String text)
	{
		// statusText is updated even when the title view is missing, so it can still be saved and
		// compared.
		statusText = text;
		if (null == trackTitleView)
		{
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (null != trackTitleView)
		{
			trackTitleView.setText(text);
		}
	}

	private void updatePlayButtons(boolean playing)
	{
		// The pause button shows only while playing this playlist; exactly one of play and pause
		// is visible whenever both buttons exist.
		boolean showPause = playing && isPlayingThisPlaylist();

		if (null == playButton)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (null != playButton)
		{
			if (showPause)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (null == pauseButton)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (null != pauseButton)
		{
			if (showPause)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private void updateShuffleIndicator(Playlist.ShuffleMode mode)
	{
		int modeColor;

		ImageButton shuffleIcon = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (null != shuffleIcon)
		{
			switch (mode)
			{
				case SEQUENTIAL:
				{
					shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					modeColor = inactiveColor;
					break;
				}
				case SHUFFLE:
				{
					modeColor = activeColor;
					break;
				}
				default:
				{
					shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
				}
			}

			shuffleIcon.setColorFilter(modeColor, PorterDuff.Mode.SRC_IN);
		}
	}

	private void setShuffleMode(
		Playlist.ShuffleMode mode,
		String toast
	) {
		if (null != playlist)
		{
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE)
			{
				playlist.shuffle();
			}
		}

		Playlist audioPlaylist = null;
		if (null != audioService)
		{
			audioPlaylist = audioService.getPlaylist();
		}
		if (null != audioPlaylist)
		{
			audioPlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE)
			{
				if (null != playlist)
				{
					// The service's list is reshuffled only when hasSameOrder reports an order
					// different from the local list, so a list already shuffled to the same order
					// is not shuffled twice.
					if (!audioPlaylist.hasSameOrder(playlist))
					{
						audioPlaylist.shuffle();
					}
				}
				else
				{
					audioPlaylist.shuffle();
				}
			}
		}

		updateShuffleIndicator(mode);
		SharedPreferences prefs = getPrefs();
		if (null != prefs)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (null != editor)
			{
				editor.putString("PLAYLIST_MODE", mode.name());
				// commit writes synchronously, so a later getShuffleMode reads the new value.
				editor.commit();
			}
		}

		if (null != toast && toast.length() > 0)
		{
			showToast(toast);
		}
	}

	private void setRepeatMode(
		Playlist.RepeatMode mode,
		String toast
	) {
		if (null != audioService)
		{
			audioService.setRepeatMode(mode);
		}

		if (null != playlist)
		{
			playlist.repeatMode = mode;
		}

		updateRepeatIndicator(mode);
		SharedPreferences prefs = getPrefs();
		if (null != prefs)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (null != editor)
			{
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (null != toast && toast.length() > 0)
		{
			showToast(toast);
		}
	}

	private void updateRepeatIndicator(Playlist.RepeatMode mode)
	{
		ImageView repeatIcon = (ImageView)findViewById(R.id.indicator_repeat);
		if (null != repeatIcon)
		{
			int modeColor;
			switch (mode)
			{
				case OFF:
				{
					repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					modeColor = inactiveColor;
					break;
				}
				case ONE_TRACK:
				{
					repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					modeColor = activeColor;
					break;
				}
				case ALL_TRACKS:
				{
					repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					int primaryColor = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
					repeatIcon.setColorFilter(primaryColor);
					modeColor = activeColor;
					break;
				}
				default:
				{
					repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
				}
			}

			repeatIcon.setColorFilter(modeColor, PorterDuff.Mode.SRC_IN);
		}
	}

	private SharedPreferences getPrefs()
	{
		// One preferences file holds the shuffle and repeat modes; mode 0 is MODE_PRIVATE.
		return getSharedPreferences("net.mivorio.dev528355.app520497.AudioActivity", 0);
	}

	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode mode = loadRepeatMode();
		if (null == mode)
		{
			if (null != playlist)
			{
				mode = playlist.repeatMode;
			}
			else if (null != audioService)
			{
				mode = audioService.getRepeatMode();
			}
			else
			{
				mode = Playlist.RepeatMode.OFF;
			}
		}
		return mode;
	}

	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode mode = loadShuffleMode();
		if (null == mode)
		{
			if (null != playlist)
			{
				mode = playlist.shuffleMode;
			}
			else if (null != audioService)
			{
				mode = audioService.getShuffleMode();
			}
			else
			{
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	private Playlist.RepeatMode loadRepeatMode()
	{
		SharedPreferences prefs = getPrefs();
		// A stored name that is not a RepeatMode constant makes valueOf throw; an absent key
		// yields OFF.
		return null != prefs
			? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()))
			: null;
	}

	private Playlist.ShuffleMode loadShuffleMode()
	{
		SharedPreferences prefs = getPrefs();
		// An absent key yields SEQUENTIAL; a stored name that is not a ShuffleMode constant makes
		// valueOf throw.
		return null != prefs
			? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()))
			: null;
	}

	private void restoreListPosition()
	{
		// Reads the activity-private preferences written by saveListPosition, defaulting to the
		// top row.
		SharedPreferences prefs = getPreferences(0);
		if (null != prefs)
		{
			int position = prefs.getInt("listIndex", 0);
			if (null != layoutManager)
			{
				layoutManager.scrollToPosition(position);
			}
		}
	}

	private void saveListPosition()
	{
		if (null != layoutManager)
		{
			// Saves the first fully visible row, or 0 when none is fully visible, along with the
			// playlist's player state and current index.
			int position = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (position == -1)
			{
				position = 0;
			}
			SharedPreferences prefs = getPreferences(0);
			if (null != prefs)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (null != editor)
				{
					editor.putInt("listIndex", position);
					if (null != playlist)
					{
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}
}
