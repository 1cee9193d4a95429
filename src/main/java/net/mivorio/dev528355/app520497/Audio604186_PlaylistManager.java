/*
 * Runs playlist loading, expanding and saving on an IntentService worker thread, records each
 * step's status in shared preferences and reports results through local broadcasts. A load reads a
 * file through Playlist.PlaylistLoader, can reject it by age, and keeps the result in the static
 * currentPlaylist. An expand builds a new playlist from currentPlaylist plus four string-array
 * resources, so a load or setCurrentPlaylist must come first; it can then save the result. A save
 * writes currentPlaylist to a file. Cancel requests are caught in onStartCommand on the main
 * thread, which lets them reach the loader or expander while onHandleIntent is still busy.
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

public class Audio604186_PlaylistManager extends IntentService {
	
	private static final String ACTION_PREFIX = "net.mivorio.dev528355.app520497.Audio604186.PlaylistManager.";
	
	private static final String EXTRA_PREFIX = "net.mivorio.dev528355.app520497.PlaylistManager.extra.";
	
	/**
	 * 1000*60*60*24 = 86,400,000 ms, computed in int without overflow and then widened. It is used
	 * only when a load intent carries no EXTRA_MAX_AGE.
	 */
	private static final long DEFAULT_MAX_AGE = 1000*60*60*24; // 1 day
	
	public static final String ACTION_LOAD =
		ACTION_PREFIX+"action.LOAD"; 
	public static final String ACTION_SAVE =
		ACTION_PREFIX+"action.SAVE";
	public static final String ACTION_EXPAND =
		ACTION_PREFIX+"action.EXPAND";
	public static final String ACTION_CANCEL =
		ACTION_PREFIX+"action.CANCEL";
	
	public static final String EXTRA_FILENAME =
		EXTRA_PREFIX+"FILENAME";
	public static final String EXTRA_STATUS =
		EXTRA_PREFIX+"STATUS";
	public static final String EXTRA_MAX_AGE =
		EXTRA_PREFIX+"MAX_AGE_MILLISECS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING =
		EXTRA_PREFIX+"SAVE_AFTER_EXPANDING";
	
	public static final String EXTRA_FILES_RES_ID =
		EXTRA_PREFIX+"FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID =
		EXTRA_PREFIX+"TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID =
		EXTRA_PREFIX+"DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID =
		EXTRA_PREFIX+"TRACK_TYPES_RES_ID";
	
	public static final String EXTRA_PLAYLIST_ID =
		EXTRA_PREFIX+"PLAYLIST_ID";
	
	public static final String BROADCAST_PREFIX =
		ACTION_PREFIX+"broadcast.";
	public static final String BROADCAST_PLAYLIST_LOADED =
		BROADCAST_PREFIX+"PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED =
		BROADCAST_PREFIX+"PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED =
		BROADCAST_PREFIX+"PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED =
		BROADCAST_PREFIX+"PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR =
		BROADCAST_PREFIX+"ERROR";
	
	/**
	 * The action prefix with its trailing dot removed names the preferences file that holds the
	 * persisted status.
	 */
	public static final String PREFS_NAME =
		ACTION_PREFIX.substring(0, ACTION_PREFIX.length()-1);
	private static final String PREFKEY_STATUS = "STATUS";
	
	/**
	 * A max age of 0 turns off the staleness test in loadPlaylist, because that test runs only
	 * when maxAge > 0. A file of any age is therefore accepted.
	 */
	static Intent createLoadIntent(Context context, String playlistFilename) {
		Intent i = new Intent(ACTION_LOAD, null, context,
			Audio604186_PlaylistManager.class);
		i.putExtra(EXTRA_FILENAME, playlistFilename);
		i.putExtra(EXTRA_MAX_AGE, 0L);
		return i;
	}
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	private LocalBroadcastManager broadcaster;
	
	/**
	 * These fields are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent uses them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader playlistIo;
	
	private volatile Playlist.PlaylistExpander expander;
	
	/**
	 * Set only by a cancel intent. It is checked after a load returns and before an expand starts.
	 */
	private volatile boolean cancelled;
	
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Static, so the playlist outlives each service instance within the process and can be shared
	 * through getCurrentPlaylist and setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	
	public Audio604186_PlaylistManager() {
		super("Audio604186_PlaylistManager");
	}
	
	/**
	 * Returns null when the file is stale, missing, unreadable, or when open reports cancelled or
	 * failed. A cancelled open leaves status as the caller set it; a failed one sets ERROR_LOADING.
	 */
	private Playlist
	loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		try {
			playlistIo = new Playlist.PlaylistLoader();
			if (playlistIo != null) {
				// The time is taken before load, so age is measured from the start of the request.
				long now = System.currentTimeMillis();
				playlistIo.load(this, filename);
				if (!playlistIo.isCancelled() && !playlistIo.hasFailed()) {
				long modifTime = playlistIo.timestamp;
				long age = now - modifTime;
				// Example: with maxAge 86,400,000 and a file written two days earlier, age is
				// 172,800,000 > maxAge, so the status is STALE and null is returned. A timestamp
				// in the future gives a negative age and is also treated as stale.
				if (maxAge > 0 && (age < 0 || age > maxAge)) {
					setStatus(PlaylistStatus.STALE);
				}
				else {
					playlist = playlistIo.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService is told about the playlist here, before onHandleIntent sends
					// BROADCAST_PLAYLIST_LOADED.
					AudioService.onPlaylistLoaded(playlist);
				}
				} else if (playlistIo.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
		}
		catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		}
		
		catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		
		return playlist;
	}

	/**
	 * Returns UNKNOWN when no status has been stored yet. A stored string that is not a
	 * PlaylistStatus name makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.
			getSharedPreferences(PREFS_NAME, 0);
		if (prefs != null && prefs.contains(PREFKEY_STATUS)) {
			status = PlaylistStatus.valueOf(prefs.getString(PREFKEY_STATUS,
				PlaylistStatus.UNKNOWN.name()));
		}
		
		return status;
	}

	private void
	broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(intent);
	}
	
	private void
	broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status field is sent as it stands, so every caller sets the status before calling
		// this.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(intent);
	}

	private void
	putStatusPref(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, 0);
		if (prefs != null) {
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null) {
				ed.putString(key, status.name());
				// commit writes synchronously on the worker thread, so the stored status is in
				// place once setStatus returns.
				ed.commit();
			}
		}
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	private void
	savePlaylist(Playlist playlist, String filename) {
		// A null or empty filename, or a null playlist, ends the save with ERROR_SAVING and an
		// error broadcast before any I/O.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		// playlistIo is replaced by a saving loader. onDestroy checks the SAVING status so that it
		// does not mark this loader cancelled.
		setStatus(PlaylistStatus.SAVING);
		
		playlistIo = new Playlist.PlaylistLoader(playlist);
		if (playlistIo == null) {
			return;
		}
		
		try {
			playlistIo.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
		}
	
		catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * Keeps two copies in step. The field feeds broadcasts and onDestroy, and the preference feeds
	 * the static is* queries.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		putStatusPref(PREFKEY_STATUS, status);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * These helpers read the persisted status rather than an instance field, so callers need only
	 * a context, not a service instance.
	 */
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING ||
			status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING ||
			status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		
		// The loader is left alone while a save is in progress. Pending or running loads, and any
		// pending or running expand, are cancelled when the service is destroyed.
		if (status != PlaylistStatus.SAVING) {
			if (playlistIo != null &&
			(playlistIo.isPending() || playlistIo.isRunning())) {
				playlistIo.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		
		if (expander != null &&
		(expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
			
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				// LOADING is stored before the filename is checked, so an empty request still
				// passes through LOADING to ERROR_LOADING.
				setStatus(PlaylistStatus.LOADING);
				
				final String filename =
					intent.getStringExtra(EXTRA_FILENAME);
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE,
					DEFAULT_MAX_AGE);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				Playlist playlist = loadPlaylist(filename, maxAge);
				
				// A cancelled load leaves the status as LOADING inside loadPlaylist, and this
				// branch replaces it with CANCELLED_LOADING.
				if (cancelled || (playlistIo != null && playlistIo.isCancelled()) ||
				(expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
				
				else if (playlist != null) {
					if (playlist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// currentPlaylist changes only when a load succeeds. Stale, missing or
						// failed loads keep the previous playlist.
						currentPlaylist = playlist;
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
							playlist.id);
						broadcaster.sendBroadcast(broadcastIntent);
					}
				}
				
				else {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Receivers learn the reason from the status: STALE, NOT_FOUND or ERROR_LOADING.
					broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcaster.sendBroadcast(broadcastIntent);
				}
			}
			
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				// Expanding needs an earlier load or setCurrentPlaylist. Without one the request
				// ends with ERROR_EXPANDING.
				final Playlist source2 =
					Audio604186_PlaylistManager.currentPlaylist;
				if (source2 == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				
				final String sourcePlaylistId = source2.id;
				
				final int filesResId = intent.
					getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.
					getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.
					getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.
					getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.
					getStringExtra(EXTRA_FILENAME);
				// An empty filename disables the later save. A null filename passes this test, so
				// savePlaylist rejects it with ERROR_SAVING.
				final boolean saveAfterExpanding = !"".equals(filename)
					&& intent.getBooleanExtra(
					EXTRA_SAVE_AFTER_EXPANDING, false);
				
				Playlist playlist = null;
				
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, source2.id);
					return;
				}
				else if (source2 != null) {
					Resources resources = getResources();
					if (resources != null) {
						expander = new Playlist.PlaylistExpander(
							source2.id, source2.name);
						if (expander != null) {
							String[] filenames =
								resources.getStringArray(filesResId);
							String[] titles =
								resources.getStringArray(titlesResId);
							String[] descriptions =
								resources.getStringArray(
								descriptionsResId);
							String[] trackTypes =
								resources.getStringArray(
								trackTypesResId);
							// The expander's constructor takes only id and name, so the other
							// source metadata is copied onto it here before expanding.
							expander.description = source2.description;
							expander.imageUrl = source2.imageUrl;
							expander.author = source2.author;
							expander.link = source2.link;
							playlist = expander.expand(
								filenames, titles,
								descriptions, trackTypes).build();
						}
					}
				}
				
				// A cancel that arrives through onStartCommand during expand() is detected here,
				// and the partial result is dropped.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, sourcePlaylistId);
					return;
				}
				
				if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(playlist);
					if (playlist != null) {
						Intent expandedIntent = new Intent();
						expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;
						expandedIntent.putExtra(EXTRA_PLAYLIST_ID,
							playlist.id);
						broadcaster.sendBroadcast(expandedIntent);
					}
					// The save runs after the expanded broadcast, so receivers see
					// PLAYLIST_EXPANDED first and then PLAYLIST_SAVED or ERROR.
					if (saveAfterExpanding) {
						savePlaylist(playlist, filename);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, sourcePlaylistId);
				}
			}
			
			else if (ACTION_SAVE.equals(action)) {
				// SAVING is stored before validation. savePlaylist may then overwrite it with
				// ERROR_SAVING when there is no current playlist or filename.
				setStatus(PlaylistStatus.SAVING);
				
				final String filename =
					intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, filename);
			}
			
			else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * This runs on the main thread as soon as the intent arrives, which lets a cancel reach work
	 * in progress on the worker thread. The cancel intent is still queued and later reaches
	 * onHandleIntent, where it does nothing.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null &&
		ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (playlistIo != null) {
				playlistIo.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
