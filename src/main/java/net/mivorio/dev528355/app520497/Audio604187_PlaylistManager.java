/*
 * Runs playlist work as a queued background service: it loads a playlist file, expands the current
 * playlist from resource string arrays, or saves it back to a file, one intent at a time. Each
 * step writes its PlaylistStatus both to a field and to shared preferences, so other components
 * can poll progress through the static isLoading, isExpanding and isSaving helpers. Results go out
 * as local broadcasts whose action names start with the action prefix. The loaded or expanded
 * playlist is kept in a static field, so expand and save act on whatever the last load or expand
 * produced. A cancel intent is handled early, in onStartCommand, and it flags the loader and
 * expander that the worker thread is polling.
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

public class Audio604187_PlaylistManager extends IntentService {
	
	/**
	 * Shared by the four action names and the five broadcast names, so receivers can match any of
	 * this service's actions by this prefix.
	 */
	private static final String ACTION_PREFIX = 
			"net.mivorio.dev528355.app520497.Audio604187.PlaylistManager.";
	
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	
	private static final String EXTRA_FILENAME = 
			"net.mivorio.dev528355.app520497.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_FILES_RES_ID = 
			"net.mivorio.dev528355.app520497.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = 
			"net.mivorio.dev528355.app520497.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = 
			"net.mivorio.dev528355.app520497.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = 
			"net.mivorio.dev528355.app520497.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	
	private static final String EXTRA_PLAYLIST_ID = 
			"net.mivorio.dev528355.app520497.PlaylistManager.extra.PLAYLIST_ID";
	
	private static final String EXTRA_MAX_AGE_MILLISECS =
			"net.mivorio.dev528355.app520497.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	private static final String EXTRA_SAVE_AFTER_EXPANDING =
			"net.mivorio.dev528355.app520497.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	private static final String EXTRA_STATUS =
			"net.mivorio.dev528355.app520497.PlaylistManager.extra.STATUS";
	
	/**
	 * Name of the private preferences file that holds the last status, read by readStatus from any
	 * ContextWrapper.
	 */
	private static final String SHARED_PREFS = 
			"net.mivorio.dev528355.app520497.Audio604187.PlaylistManager";
	
	private static final String SHARED_PREF_KEY_STATUS = "STATUS";
	
	/**
	 * Static so that it outlives a single service instance: a later EXPAND or SAVE intent reads
	 * the playlist that an earlier LOAD or EXPAND stored here.
	 */
	private static Playlist currentPlaylist;
	
	private LocalBroadcastManager broadcastManager;
	/**
	 * These fields are volatile because onStartCommand runs on the main thread while
	 * onHandleIntent runs on the IntentService worker thread, and a cancel must be seen by the
	 * running job.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	public Audio604187_PlaylistManager() {
		super("Audio604187_PlaylistManager");
	}
	
	/**
	 * A max age of 0 makes loadPlaylist accept a saved playlist of any age.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null,
									context, Audio604187_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	private void saveStatusPreference(String key, PlaylistStatus status) {
		SharedPreferences prefs = 
			getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so the status is on disk before the next step or
				// broadcast.
				editor.commit();
			}
		}
	}
	
	/**
	 * Without the key, UNKNOWN is returned; otherwise the stored enum name is turned back into a
	 * constant with valueOf.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = 
			context.getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(SHARED_PREF_KEY_STATUS))
			status = PlaylistStatus.valueOf(
					prefs.getString(SHARED_PREF_KEY_STATUS, 
									PlaylistStatus.UNKNOWN.name()));
		return status;
	}
	
	/**
	 * EXPANDING counts as loading here and also as saving in isSaving, since an expand may end by
	 * saving the result.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING ||
			   status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING ||
			   status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Keep the field and the stored preference in step; broadcastError reads the field, so callers
	 * set the status before broadcasting.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatusPreference(SHARED_PREF_KEY_STATUS, status);
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	@Override public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * While status is SAVING the loader field holds the saving loader, so it is left alone;
	 * otherwise a running or pending load is marked cancelled, and a running or pending expansion
	 * is always cancelled.
	 */
	@Override public void onDestroy() {
		if (status != PlaylistStatus.SAVING)
			if (loader != null && (loader.isRunning() || loader.isPending()))
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		if (expander != null && (expander.isRunning() || expander.isPending()))
			expander.cancel();
		super.onDestroy();
	}

	/**
	 * Returns null when the file is missing, stale or unreadable, with status set to match. If the
	 * loader reports cancelled after the header, status is left unchanged; failed sets ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				long currentTime = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// The time is taken before load, so the age is measured from when loading
					// began; a negative age, meaning a timestamp in the future, counts as stale
					// unless max age is non-positive.
					long ageMillis = currentTime - loader.timestamp;
					// A non-positive max age accepts a playlist of any age.
					if (maxAgeMillis <= 0 || ageMillis >= 0 && ageMillis <= maxAgeMillis) {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
					else {
						setStatus(PlaylistStatus.STALE);
					}
				}
				else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} 
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		boolean notSaved = false;
		if (playlist != null && filename != null && !"".equals(filename)) {
			// SAVING is written before the write starts so isSaving reports true for its whole
			// length.
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
				} 
				catch (IOException e) {
					notSaved = true;
					e.printStackTrace();
				}
			}
		}
		else notSaved = true;
		if (notSaved) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
		
	@Override protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			final Resources resources = getResources();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = 
					intent.getStringExtra(EXTRA_FILENAME);
				// This default applies only when the extra is absent; intents from
				// createLoadIntent always carry 0.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 0x5265C00L);
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// The cancelled flag, or a loader or expander that reports cancelled, turns
					// the result into CANCELLED_LOADING even if a playlist was read, because
					// loadPlaylist leaves the status unchanged on cancel.
					if (!cancelled && (loader == null || !loader.isCancelled()) && 
							(expander == null || !expander.isCancelled()) ) {
						if (playlist != null) {
							if (playlist != null) {
								Intent notifyIntent 
									= new Intent();
								notifyIntent.setAction(
								 ACTION_PREFIX + 
								 "broadcast.PLAYLIST_LOADED");
								notifyIntent.addCategory(
									Intent.CATEGORY_DEFAULT);
								// The static current playlist is replaced only on a successful,
								// uncancelled load, so EXPAND and SAVE see it from then on.
								currentPlaylist = playlist;
								notifyIntent.putExtra(
									EXTRA_FILENAME,
									filename);
								notifyIntent.putExtra(
									EXTRA_PLAYLIST_ID,
									playlist.id);
								broadcastManager.sendBroadcast(notifyIntent);
							}
						}
						else {
							Intent notifyIntent 
								= new Intent();
							 notifyIntent.setAction(
								 ACTION_PREFIX + 
								 "broadcast.PLAYLIST_NOT_LOADED");
							 notifyIntent.addCategory(
								Intent.CATEGORY_DEFAULT);
							 // Carries the status loadPlaylist set, such as NOT_FOUND, STALE or
							 // ERROR_LOADING, so receivers can tell why no playlist came back.
							 notifyIntent.putExtra(
								EXTRA_STATUS,
								status.name());
							 notifyIntent.putExtra(
								EXTRA_FILENAME,
								filename);
							 broadcastManager.sendBroadcast(notifyIntent);
						}
					}
					else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion works on the static current playlist, so a LOAD must have succeeded
				// first; with none, ERROR_EXPANDING is broadcast.
				final Playlist playlist = currentPlaylist;
				Playlist expandedPlaylist = null;
				String playlistId = null;
				if (playlist != null) {
					playlistId = playlist.id;
					// Each id defaults to 0, which is not a valid resource id, so callers must
					// supply all four arrays.
					int filesResId =
						intent.getIntExtra(
							EXTRA_FILES_RES_ID, 0);
					int titlesResId =
						intent.getIntExtra(
							EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId =
						intent.getIntExtra(
							EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId =
						intent.getIntExtra(
							EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = 
						intent.getStringExtra(EXTRA_FILENAME);
					// A missing filename is null, not empty, so save can still be true;
					// savePlaylist then reports ERROR_SAVING.
					boolean save = 
							(!"".equals(filename) &&
							 intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					// A cancel that arrived before expansion begins stops here, before any
					// resources are read.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					}
					else if (playlist != null && resources != null) {
						expander = 
							new Playlist.PlaylistExpander(playlist.id, playlist.name);
						if (expander != null) {
							String[] files =
								resources.getStringArray(filesResId);
							String[] titles =
								resources.getStringArray(titlesResId);
							String[] descriptions =
								resources.getStringArray(descriptionsResId);
							String[] trackTypes =
								resources.getStringArray(trackTypesResId);
							// The expander gets the source playlist's artist, artwork, album and
							// genre so the expanded playlist keeps them.
							expander.artist = playlist.artist;
							expander.artwork = playlist.artwork;
							expander.album = playlist.album;
							expander.genre = playlist.genre;
							expandedPlaylist =
								expander
								.expand(files, titles, descriptions, trackTypes)
								.build();
						}
					}
					// A cancel during expansion is detected through the expander, since expand may
					// return a partial result.
					if ((expander == null || !expander.isCancelled())) {
						if (expandedPlaylist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							// The audio service is told before the broadcast and before the static
							// playlist is replaced.
							AudioService.onPlaylistExpanded(expandedPlaylist);
							if (expandedPlaylist != null) {
								Intent notifyIntent 
									= new Intent();
								notifyIntent.setAction(
								 ACTION_PREFIX + 
								 "broadcast.PLAYLIST_EXPANDED");
								notifyIntent.addCategory(
									Intent.CATEGORY_DEFAULT);
								currentPlaylist = expandedPlaylist;
								notifyIntent.putExtra(
									EXTRA_PLAYLIST_ID,
									expandedPlaylist.id);
								broadcastManager.sendBroadcast(notifyIntent);
							}
							// Saving runs on the same worker thread after the expand broadcast,
							// and moves status on from EXPANDED to SAVING.
							if (save)
								savePlaylist(expandedPlaylist, filename);
						}
						else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
					else {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final Playlist playlist = currentPlaylist;
				final String filename = 
					intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			}
			else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand.
			}
		}
	}
	
	/**
	 * IntentService queues intents one at a time, so a cancel waiting in the queue would only run
	 * after the current job; acting here lets it interrupt that job.
	 */
	@Override public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null)
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (expander != null)
					expander.cancel();
				// Stops the service once queued intents are handled; onDestroy then cancels any
				// loader or expander still running.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Sends the current status and whichever identifiers are known; load errors pass a filename,
	 * expand errors a playlist id.
	 */
	private void broadcastError(String filename, String playlistId) {
		 Intent notifyIntent = new Intent();
		 notifyIntent.setAction(ACTION_PREFIX + "broadcast.ERROR");
		 notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
		 notifyIntent.putExtra(EXTRA_STATUS, status.name());
		 if (filename != null)
			 notifyIntent.putExtra(EXTRA_FILENAME, filename);
		 if (playlistId != null)
			 notifyIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		 broadcastManager.sendBroadcast(notifyIntent);
	}
	
	private void broadcastPlaylistSaved(String filename) {
		 Intent notifyIntent 
			= new Intent();
		 notifyIntent.setAction(
			 ACTION_PREFIX + 
			 "broadcast.PLAYLIST_SAVED");
		 notifyIntent.addCategory(
			Intent.CATEGORY_DEFAULT);
		 notifyIntent.putExtra(
			EXTRA_FILENAME,
			filename);
		 broadcastManager.sendBroadcast(notifyIntent);
	}
}
