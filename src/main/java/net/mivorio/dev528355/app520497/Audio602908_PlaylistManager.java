/*
 * An IntentService that loads, expands or saves playlists, handling one queued intent at a time on
 * its worker thread and reporting each outcome through local broadcasts. Every step is recorded as
 * a PlaylistStatus, both in memory and in private shared preferences, where other components read
 * it through readStatus and the is* helpers. A successful load or expand stores the playlist in a
 * static field as the current playlist, and the expand and save actions read that field. So a
 * load, or a call to setCurrentPlaylist, must come before expand or save. Cancellation is handled
 * in onStartCommand on the main thread, which flags the loader or expander that the worker thread
 * is using.
 */
package net.mivorio.dev528355.app520497;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

import net.mivorio.dev528355.app520497.Playlist.PlaylistExpander;
import net.mivorio.dev528355.app520497.Playlist.PlaylistLoader;
import net.mivorio.dev528355.app520497.Playlist.PlaylistLoader.LoaderState;

/** Load, expand or save a playlist file. */
public class Audio602908_PlaylistManager extends IntentService {
	/**
	 * Preferences file that holds the persisted status under STATUS_PREF.
	 */
	public static final String PREFS_NAME = "net.mivorio.dev528355.app520497.Audio602908.PlaylistManager";

	public static final String BROADCAST_PLAYLIST_LOADED = "net.mivorio.dev528355.app520497.Audio602908.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "net.mivorio.dev528355.app520497.Audio602908.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = "net.mivorio.dev528355.app520497.Audio602908.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "net.mivorio.dev528355.app520497.Audio602908.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_ERROR = "net.mivorio.dev528355.app520497.Audio602908.PlaylistManager.broadcast.ERROR";

	public static final String ACTION_LOAD = "net.mivorio.dev528355.app520497.Audio602908.PlaylistManager.action.LOAD";
	public static final String ACTION_SAVE = "net.mivorio.dev528355.app520497.Audio602908.PlaylistManager.action.SAVE";
	public static final String ACTION_EXPAND = "net.mivorio.dev528355.app520497.Audio602908.PlaylistManager.action.EXPAND";
	public static final String ACTION_CANCEL = "net.mivorio.dev528355.app520497.Audio602908.PlaylistManager.action.CANCEL";

	public static final String EXTRA_FILENAME = "net.mivorio.dev528355.app520497.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "net.mivorio.dev528355.app520497.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_MAX_AGE_MILLISECS = "net.mivorio.dev528355.app520497.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_PLAYLIST_ID = "net.mivorio.dev528355.app520497.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_FILES_RES_ID = "net.mivorio.dev528355.app520497.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "net.mivorio.dev528355.app520497.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "net.mivorio.dev528355.app520497.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "net.mivorio.dev528355.app520497.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_STATUS = "net.mivorio.dev528355.app520497.PlaylistManager.extra.STATUS";
	
	/**
	 * Set in onCreate; every broadcast from this service goes through it, so receivers must
	 * register with LocalBroadcastManager.
	 */
	private LocalBroadcastManager broadcastManager;

	private static final String STATUS_PREF = "STATUS";
	/**
	 * Volatile because onStartCommand and onDestroy change the state of these objects from the
	 * main thread while onHandleIntent uses them on the worker thread. Each load, save or expand
	 * job replaces them.
	 */
	private volatile PlaylistLoader loader;
	private volatile PlaylistExpander expander;
	/**
	 * Broadcasts read this in-memory copy, while other components read the copy persisted by
	 * setStatus.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Only ACTION_CANCEL sets this, and nothing shown clears it, so it stays true for the rest of
	 * this service instance.
	 */
	private volatile boolean cancelled = false;
	/**
	 * Static, so the current playlist outlives any single service instance and stays shared with
	 * callers of getCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;

	public Audio602908_PlaylistManager() {
		super("Audio602908_PlaylistManager");
	}
	
	public static String getPrefsName() {
		return PREFS_NAME + ".";
	}
	
	/** 
	 * Create an intent for loading a playlist, without a maximum age.
	 * When loading succeeds the current playlist will be set.
	 * Broadcasts PLAYLIST_LOADED or PLAYLIST_NOT_LOADED when done.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio602908_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of zero turns off the age check in loadPlaylist, so a saved playlist of any
		// age is accepted.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/** Read the playlist loader/expander status from the manager prefs. */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(STATUS_PREF)) {
			// The stored string must be the name of a PlaylistStatus constant, or valueOf throws
			// IllegalArgumentException. UNKNOWN is returned only when the key is absent.
			status = PlaylistStatus.valueOf(prefs.getString(STATUS_PREF, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	/** Save the playlist to the filename. */
	private void savePlaylist(Playlist playlist, String filename) {
		// Stays false for a null playlist, a null or empty filename, or an IOException. All of
		// these fall through to ERROR_SAVING and an error broadcast.
		boolean saved = false;
		if (null != playlist && null != filename && ! "".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Stored in the field so that onDestroy can see it; onDestroy leaves the loader alone
			// while the status is SAVING.
			loader = new PlaylistLoader(playlist); /* give the playlist to a loader for saving */
			if (null != loader) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastSaved(filename);
					saved = true;
				} catch (IOException ex) {
					ex.printStackTrace();
				}
			} else {
				return;
			}
		}
		if (! saved) {
			// setStatus must run before broadcastError, because the broadcast reports this.status.
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/** Load the playlist from the filename; a max age of zero or less accepts any age. */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		loader = new PlaylistLoader();
		if (null != loader) {
			try {
				// The age is measured from when loading began. For example, a start of 1,000,000
				// and a loader timestamp of 900,000 give an age of 100,000 ms, which passes a max
				// age of 86,400,000.
				long startTime = System.currentTimeMillis();
				loader.load(this, filename);
				// If the loader reports cancellation, no status is set here and null is returned.
				// The status then stays as the caller left it.
				if (! loader.isCancelled() && ! loader.hasFailed()) {
					long ageMillis = startTime - loader.timestamp;
					// A negative age, where the timestamp is later than the start, is treated as
					// stale unless the age check is turned off.
					if (maxAgeMillis <= 0L || (ageMillis >= 0L && ageMillis <= maxAgeMillis)) {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told before the caller broadcasts and sets the current
						// playlist.
						AudioService.onPlaylistLoaded(playlist);
					} else {
						/* The playlist is too old. */
						setStatus(PlaylistStatus.STALE);
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// Caught before IOException because FileNotFoundException is a subclass of it.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// Persisted on every change so that readStatus in other components sees the progress.
		saveStatusPref(STATUS_PREF, status);
	}
	
	private void saveStatusPref(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (null != editor) {
				editor.putString(key, status.name());
				// commit writes synchronously, so the next readStatus sees the value.
				editor.commit();
			}
		}
	}
	
	/** Set the playlist to be the "current" playlist. */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/** Return the current playlist. */
	static Playlist getCurrentPlaylist() {
	    return currentPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper context) {
	    return PlaylistStatus.EXPANDING == Audio602908_PlaylistManager.readStatus(context);
	}
	
	static boolean isLoading(ContextWrapper context) {
	    PlaylistStatus status = Audio602908_PlaylistManager.readStatus(context);
	    // EXPANDING also counts as loading here.
	    return (PlaylistStatus.LOADING == status || PlaylistStatus.EXPANDING == status );
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
	    PlaylistStatus status = Audio602908_PlaylistManager.readStatus(context);
	    return (PlaylistStatus.SAVING == status || PlaylistStatus.EXPANDING == status );
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * A CANCEL intent queued behind a running job would not reach onHandleIntent until that job
	 * ended, so it is handled here on the main thread instead.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		/* If the service receives the ACTION_CANCEL command then cancel the playlist loader or expander. */
		if (null != intent) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (null != loader) {
					loader.state = LoaderState.CANCELLED;
				}
				if (null != expander) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		// The intent is still passed to the superclass, so CANCEL is also queued and reaches
		// onHandleIntent, where it does nothing.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (null != intent) {
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is persisted before the filename is checked, so readers see it for the
				// whole job.
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra, the max age defaults to one day in milliseconds.
				// createLoadIntent passes 0 instead.
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if (null == filename || "".equals(filename)) {
					/* No file name given. */
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				Playlist playlist = loadPlaylist(filename, maxAgeMillis);

				// Any of the three cancellation signals counts. An expander left from an earlier
				// expand job in the same instance can also count.
				if (! cancelled && (null == loader || ! loader.isCancelled()) && (null == expander || ! expander.isCancelled())) {
					if (null != playlist) {
						broadcastPlaylistLoadedEvent(filename, playlist);
					} else {
						/* Loading failed: the playlist is null. */
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Carries the status set by loadPlaylist, such as STALE, NOT_FOUND or
						// ERROR_LOADING, so receivers can tell why no playlist was returned.
						broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				} else {
					// This replaces any status set by loadPlaylist, even FRESH, and the loaded
					// playlist is not made current, though AudioService was already told about it.
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion works on the playlist left current by an earlier load or
				// setCurrentPlaylist call.
				Playlist playlist = currentPlaylist;
				String playlistId = null;
				if (null == playlist) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				} else {
					playlistId = playlist.id;

					// The four resource ids default to 0. getStringArray throws
					// Resources.NotFoundException for an invalid id, so callers must supply all
					// four.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					boolean saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename turns off saving. A null filename does not, but
					// savePlaylist then reports ERROR_SAVING.
					if ("".equals(filename)) {
						saveAfterExpanding = false;
					}
					Playlist expanded = null;
					
					// This catches a cancel that arrived before any expander existed to be
					// cancelled.
					if (cancelled) {
						/* Loading was cancelled */
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if (null != playlist) {
						Resources res = getResources();
						if (null != res) {
							expander = new PlaylistExpander(playlist.id, playlist.name);
							if (null != expander) {
								// Read the resource arrays.
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);
								
								// Copies the metadata that the expander constructor does not take.
								expander.description = playlist.description;
								expander.artwork = playlist.artwork;
								expander.creator = playlist.creator;
								expander.options = playlist.options;
								
								expanded = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}							
					}
					
					// Checked before the result, so a cancelled expansion is never made current
					// even if build returned a playlist.
					if (null != expander && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					} else if (null != expanded) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is told before the broadcast, which then makes the expanded
						// playlist current.
						AudioService.onPlaylistExpanded(expanded);
						broadcastPlaylistExpandedEvent(playlistId, expanded);
						if (saveAfterExpanding) {
							// The save changes the status after EXPANDED and sends its own SAVED
							// or ERROR broadcast.
							savePlaylist(expanded, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
				}
			} else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again itself; this line covers the gap while the extras
				// are read.
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = currentPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand.
			}
		}
	}

	/** Make the expanded playlist current and broadcast its id. */
	private void broadcastPlaylistExpandedEvent(String playlistId, Playlist expandedPlaylist) {
		if (null != expandedPlaylist) {
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			// Made current before the broadcast is sent, so receivers that call getCurrentPlaylist
			// see the new playlist. The id sent comes from the expanded playlist, not from
			// playlistId.
			setCurrentPlaylist(expandedPlaylist);
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
			broadcastManager.sendBroadcast(broadcastIntent);
		}
	}
	
	private void broadcastSaved(String filename) {
		Intent saveIntent = new Intent();
		saveIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		saveIntent.addCategory(Intent.CATEGORY_DEFAULT);
		saveIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(saveIntent);
	}
	
	/** Make the loaded playlist current and broadcast its filename and id. */
	private void broadcastPlaylistLoadedEvent(String filename, Playlist loadedPlaylist) {
		if (null != loadedPlaylist) {
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			// Set before sending, for the same reason as in broadcastPlaylistExpandedEvent.
			setCurrentPlaylist(loadedPlaylist);
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
			broadcastManager.sendBroadcast(broadcastIntent);
		}
	}
	
	/** Broadcast an error with the current status. */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status name tells receivers which step failed or was cancelled.
		broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
		if (null != filename) broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		if (null != playlistId) broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	@Override
	public void onDestroy() {
		// A loader is not cancelled while a save is in progress, only while loading is pending or
		// running.
		if (PlaylistStatus.SAVING != status && null != loader && (loader.isPending() || loader.isRunning())) {
			loader.state = LoaderState.CANCELLED;
		}
		// An expander that is still pending or running is cancelled so it stops when the service
		// is destroyed.
		if (null != expander && (null != expander && expander.isPending() || null != expander && expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}
}
