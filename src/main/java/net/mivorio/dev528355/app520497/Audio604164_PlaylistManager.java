/*
 * Runs playlist loading, expansion and saving on the IntentService worker thread, one queued
 * intent at a time, and reports each outcome as a local broadcast. Each step records a
 * PlaylistStatus both in a volatile field and in SharedPreferences, so the static getStatus,
 * isLoading, isSaving and isExpanding queries can read it from any component. A successful load or
 * expansion replaces the static currentPlaylist and notifies AudioService. A CANCEL intent is
 * acted on in onStartCommand on the main thread, where it flags the running loader or expander and
 * stops the service while onHandleIntent may still be busy.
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

public class Audio604164_PlaylistManager extends IntentService {
	/**
	 * Name of the preferences file holding the persisted status; getStatus and saveStatus must use
	 * the same name or queries fall back to UNKNOWN.
	 */
	private static final String         SHP_KEY     = "net.mivorio.dev528355.app520497.Audio604164.PlaylistManager";

	//		  Intent actions
	private static final String ACTION_PREFIX       = "net.mivorio.dev528355.app520497.Audio604164.PlaylistManager.action.";

	private static final String ACTION_LOAD         = ACTION_PREFIX + "LOAD";
	private static final String ACTION_EXPAND       = ACTION_PREFIX + "EXPAND";
	private static final String ACTION_SAVE         = ACTION_PREFIX + "SAVE";
	private static final String ACTION_CANCEL       = ACTION_PREFIX + "CANCEL";

	//		  Intent parameters
	private static final String EXTRA_PREFIX        = "net.mivorio.dev528355.app520497.PlaylistManager.extra.";

	public static final String EXTRA_FILENAME       = EXTRA_PREFIX + "FILENAME";
	public static final String EXTRA_PLAYLIST_ID    = EXTRA_PREFIX + "PLAYLIST_ID";

	/**
	 * Read as a long by onHandleIntent; zero or a negative value turns off the age check in
	 * loadPlaylist.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS          = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID               = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID              = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID        = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID         = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

	//		  Broadcasts
	public static final String BROADCAST_PREFIX     = "net.mivorio.dev528355.app520497.Audio604164.PlaylistManager.broadcast.";

	public static final String BROADCAST_PLAYLIST_LOADED        = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED    = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED      = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED         = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR                  = BROADCAST_PREFIX + "ERROR";

	//		  Broadcast parameters
	public static final String EXTRA_STATUS                         = EXTRA_PREFIX + "STATUS";
	/**
	 * Read from an EXPAND request rather than sent in a broadcast; a null filename still passes
	 * the empty check here, and savePlaylist then reports ERROR_SAVING.
	 */
	public static final String EXTRA_SAVE_AFTER_EXPANDING           = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";


	//			Preferences keys
	private static final String PREF_STATUS                         = "STATUS";

	/**
	 * Static so the playlist outlives this service instance, which stops once its queue is empty;
	 * other components read and replace it through getCurrentPlaylist and setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;

	private LocalBroadcastManager broadcastManager;

	/**
	 * Volatile because the worker thread writes these fields while onStartCommand and onDestroy
	 * read them on the main thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Once set by a CANCEL intent it stays true for this instance, so a later LOAD in the same
	 * instance ends as CANCELLED_LOADING.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audio604164_PlaylistManager() {
		super("Audio604164_PlaylistManager");
	}

	// API

	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio604164_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// Zero makes loadPlaylist accept the file whatever its age; without this extra
		// onHandleIntent would use its one-day default.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
		return intent;
	}

	public static String getActionPrefix() {
		// The returned string is a common prefix of both ACTION_PREFIX and BROADCAST_PREFIX, but
		// not of the extra names, which use EXTRA_PREFIX.
		return "net.mivorio.dev528355.app520497.Audio604164.PlaylistManager.";
	}

	// End API

	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;

		// Kept in a field so a CANCEL handled in onStartCommand can mark this loader cancelled
		// during the load.
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before reading, so the age is measured from the start of the
				// load.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				// A cancelled load sets no status here and returns null; onHandleIntent then
				// records CANCELLED_LOADING.
				if (!loader.isCancelled()) {
					if (loader.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					} else if (!loader.isCancelled()) {
						long taco = loader.timestamp;
						long age = now - taco;
						// With a limit of 86400000 and a file written an hour ago, age is 3600000
						// and the playlist is accepted as FRESH; a timestamp in the future gives a
						// negative age and STALE, which leaves playlist null.
						if (maxAgeMillis <= 0l || (age >= 0l && age <= maxAgeMillis)) {
							playlist = loader.getPlaylist(this);
							setStatus(PlaylistStatus.FRESH);
							// AudioService receives the playlist before currentPlaylist is
							// replaced and before the LOADED broadcast goes out.
							AudioService.onPlaylistLoaded(playlist);
						} else {
							setStatus(PlaylistStatus.STALE);
						}
					}
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException, so it must be caught first
				// to report NOT_FOUND instead of ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * Reads the persisted copy rather than the instance field, so it answers even when no service
	 * instance exists; it returns UNKNOWN when nothing was ever saved.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(SHP_KEY, Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			if (sharedPreferences.contains(PREF_STATUS)) {
				String statusString = sharedPreferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
				status = PlaylistStatus.valueOf(statusString);
			}
		}
		return status;
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Sends the status field as it stands at the time of sending, so callers set the failure
	 * status before calling this.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences sharedPreferences = getSharedPreferences(SHP_KEY, Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so a getStatus call made right after this returns
				// sees the new value.
				editor.commit();
			}
		}
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		boolean ok = false;
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replaces the loader field; onDestroy leaves a loader alone while status is SAVING,
			// so a save is not marked cancelled.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					ok = true;
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		// Null or empty arguments and a failed write all end here with ERROR_SAVING and an error
		// broadcast carrying the filename.
		if (!ok) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Every status change goes through here so the field and the stored copy stay in step.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus(PREF_STATUS, this.status);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		// EXPANDING counts as loading here and as saving in isSaving.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Broadcasts go only to receivers registered inside this app's process.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000l);
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// The expander check also covers an expander left from an earlier EXPAND in
					// this instance.
					if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
						if (playlist != null) {
							if (playlist != null) {
								Intent responseIntent = new Intent();
								responseIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = playlist;
								responseIntent.putExtra(EXTRA_FILENAME, filename);
								responseIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcastManager.sendBroadcast(responseIntent);
							}
						} else {
							// The playlist could not be loaded
							Intent responseIntent = new Intent();
							responseIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The status tells receivers why nothing loaded, such as NOT_FOUND,
							// STALE or ERROR_LOADING.
							responseIntent.putExtra(EXTRA_STATUS, status.name());
							responseIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(responseIntent);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion works on the static playlist, so an earlier load or setCurrentPlaylist
				// must have supplied one; otherwise the request ends as ERROR_EXPANDING.
				final Playlist oldPlaylist = currentPlaylist;
				if (oldPlaylist != null) {
					final String playlistId = oldPlaylist.id;
					Playlist newPlaylist = null;
					int filenamesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylist.id);
						return;
					} else {
						if (oldPlaylist != null) {
							Resources r = getResources();
							if (r != null) {
								expander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.name);
								if (expander != null) {
									String [] fns = r.getStringArray(filenamesId);
									String [] ts = r.getStringArray(titlesId);
									String [] ds = r.getStringArray(descriptionsId);
									String [] tts = r.getStringArray(trackTypesId);
									// The expander starts from the old playlist's lists, and
									// expand adds the entries from the four resource arrays to
									// them.
									expander.fileNames = oldPlaylist.fileNames;
									expander.titles = oldPlaylist.titles;
									expander.descriptions = oldPlaylist.descriptions;
									expander.trackTypes = oldPlaylist.trackTypes;
									newPlaylist = expander.expand(fns, ts, ds, tts).build();
								}
							}
						}
					}
					// Checked after expand returns, since a CANCEL can mark the expander while it
					// runs.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else {
						if (newPlaylist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							// AudioService gets the expanded playlist, before currentPlaylist is
							// replaced below.
							AudioService.onPlaylistExpanded(newPlaylist);
							if (newPlaylist != null) {
								Intent responseIntent = new Intent();
								responseIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
								responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = newPlaylist;
								responseIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
								broadcastManager.sendBroadcast(responseIntent);
							}
							if (save) {
								// Status then moves from EXPANDED to SAVING and on to SAVED or
								// ERROR_SAVING.
								savePlaylist(newPlaylist, filename);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever currentPlaylist holds now; when nothing has been loaded,
				// savePlaylist reports ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			// onStartCommand runs on the main thread before the intent is queued, so cancellation
			// reaches a loader or expander that the worker thread is still running.
			if (ACTION_CANCEL.equals(intent.getAction())) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		// The superclass queues the intent for onHandleIntent, CANCEL included, where it does
		// nothing.
		return super.onStartCommand(intent, flags, startId);
	}

	// Names the screen calls these helpers by.
	static String getPrefix() { return getActionPrefix(); }
}
