/*
 * An IntentService that runs load, expand and save requests one at a time on its worker thread,
 * records each step's status both in memory and in shared preferences, and reports results with
 * local broadcasts. A load reads a playlist file, rejects it as stale when a positive maximum age
 * is exceeded, and on success keeps it as the static last playlist. An expand builds a new
 * playlist from that last playlist and four string-array resources, replaces the last playlist and
 * can then save it. A save writes the last playlist to a file. A cancel intent is handled in
 * onStartCommand before it is queued: it flags the current loader and expander and stops the
 * service. Static helpers read the stored status so other components can ask whether work is under
 * way.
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

// Loads, expands and saves playlists in the background and reports the results through local broadcasts
public class Audio604182_PlaylistManager extends IntentService {
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread and mark these objects
	 * cancelled while onHandleIntent uses them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by a cancel intent and never cleared here, so later load and expand requests on the
	 * same instance report cancellation.
	 */
	private volatile boolean cancelled;

	private LocalBroadcastManager broadcastManager;
	/**
	 * Holds the value last passed to setStatus; the error and not-loaded broadcasts send its name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static so it outlives each service instance, carrying a loaded playlist over to a later
	 * expand or save request.
	 */
	private static Playlist lastPlaylist;

	/**
	 * 24 h × 60 min × 60 s × 1000 ms = 86,400,000 ms.
	 */
	private static final long MILLISECS_IN_DAY = 86400000L;

	private static final String ACTION_LOAD = "net.mivorio.dev528355.app520497.Audio604182.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "net.mivorio.dev528355.app520497.Audio604182.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "net.mivorio.dev528355.app520497.Audio604182.PlaylistManager.action.SAVE";
 	private static final String ACTION_CANCEL = "net.mivorio.dev528355.app520497.Audio604182.PlaylistManager.action.CANCEL";
	private static final String EXTRA_FILENAME = "net.mivorio.dev528355.app520497.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "net.mivorio.dev528355.app520497.PlaylistManager.extra.MAX_AGE_MILLISECS"; 
	private static final String EXTRA_TITLES_RES_ID = "net.mivorio.dev528355.app520497.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_FILES_RES_ID = "net.mivorio.dev528355.app520497.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "net.mivorio.dev528355.app520497.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "net.mivorio.dev528355.app520497.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "net.mivorio.dev528355.app520497.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_PLAYLIST_ID = "net.mivorio.dev528355.app520497.PlaylistManager.extra.PLAYLIST_ID";

	private static final String EXTRA_STATUS = "net.mivorio.dev528355.app520497.PlaylistManager.extra.STATUS";

	private static final String BROADCAST_PREFIX = "net.mivorio.dev528355.app520497.Audio604182.PlaylistManager.broadcast.";
	private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	private static final String PREFS_NAME = "net.mivorio.dev528355.app520497.Audio604182.PlaylistManager";

	public Audio604182_PlaylistManager() {
		super("Audio604182_PlaylistManager");
	}

	/**
	 * Builds an explicit intent for this service with a maximum age of 0, which makes loadPlaylist
	 * skip the staleness check.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		long maxAgeMillisecs = 0;
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio604182_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, maxAgeMillisecs);  // No age limit
		return intent;
	}

	public static String getActionPrefix() {
		return "net.mivorio.dev528355.app520497.Audio604182" + ".PlaylistManager.";
	}
	/**
	 * The clock is read before the load and the age is now minus loader.timestamp. For example,
	 * with a timestamp of 1,000, now at 90,000,000 and a max age of 86,400,000, the age is
	 * 89,999,000, so the status becomes STALE and null is returned. A negative age also counts as
	 * stale, and a max age of 0 or less skips the check.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				long now = System.currentTimeMillis();
				// FileNotFoundException extends IOException, so its catch must come first to yield
				// NOT_FOUND rather than ERROR_LOADING.
				loader.load(this, filename);
				// A cancelled load leaves the result null and does not change the status. A
				// failed load leaves the result null and sets ERROR_LOADING.
				if (loader.isCancelled()) {
					// Cancelled
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				} else {
					long age = now - loader.timestamp;
					if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
						// Stale
						setStatus(PlaylistStatus.STALE);
					} else {
						// Fresh
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService hears about the playlist only in the fresh case; stale,
						// failed and cancelled loads do not reach it.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException ex) {
				// Not found
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ex) {
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * A missing STATUS key gives UNKNOWN. valueOf throws IllegalArgumentException if the stored
	 * string is not a constant name.
	 */
	static PlaylistStatus loadStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			String statusString = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			result = PlaylistStatus.valueOf(statusString);
		}
		return result;
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * The current status name lets receivers tell which step failed. The filename and the playlist
	 * id are added only when they are non-null.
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

	/**
	 * commit writes synchronously, so loadStatus sees the new value as soon as setStatus returns.
	 */
	private void writeStatusPref(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}

	static void setLastPlaylist(Playlist lastPlaylist) {
		Audio604182_PlaylistManager.lastPlaylist = lastPlaylist;
	}

	/**
	 * A null playlist, a null or empty filename, or an IOException all end as ERROR_SAVING with an
	 * error broadcast. Success sets SAVED and sends the saved broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean saved = false;

		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Assigned to the field so that onStartCommand can reach the saving loader; onDestroy
			// leaves it alone while the status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
					saved = true;
				} catch (IOException ex) {
					ex.printStackTrace();
				}
			}
		}
		if (!saved) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Every status change goes through here, which keeps the in-memory copy and the stored copy
	 * read by loadStatus in step.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		writeStatusPref("STATUS", status);
	}

	static Playlist getLastPlaylist() {
		return lastPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		return loadStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING counts as loading here and as saving in isSaving, because an expand can end in a
	 * save.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus loadStatus = loadStatus(context);
		return loadStatus == PlaylistStatus.LOADING || loadStatus == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus saveStatus = loadStatus(context);
		return saveStatus == PlaylistStatus.SAVING || saveStatus == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * While saving, the loader is not marked cancelled; otherwise a pending or running loader and
	 * expander are cancelled before the service goes away.
	 */
	@Override
	public void onDestroy() {
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && ( loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null && ( expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Each branch sets a starting status first, so the stored status shows the work in progress.
	 * Intents with an unknown action, including a queued cancel, fall through and do nothing.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
				// The one-day default applies only when the extra is absent; createLoadIntent
				// always sets 0.
				final long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MILLISECS_IN_DAY);
				if (playlistFilename != null && !"".equals(playlistFilename)) {
					Playlist playlist = loadPlaylist(playlistFilename, maxAgeMilliseconds);
					// Cancellation is checked after the load returns and wins over any result. It
					// also catches a cancelled expander left over from an earlier expand request.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(playlistFilename, null);
						return;
					} else if (playlist != null) {

						// Broadcast success
						if (playlist != null) {
							Intent i = new Intent();
							i.setAction(BROADCAST_PLAYLIST_LOADED);
							i.addCategory(Intent.CATEGORY_DEFAULT);
							setLastPlaylist(playlist);
							i.putExtra(EXTRA_FILENAME, playlistFilename);
							i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(i);
						}
						return;
					} else {
						//Broadcast not found / stale
						Intent i = new Intent();
						i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						i.addCategory(Intent.CATEGORY_DEFAULT);
						i.putExtra(EXTRA_STATUS, status.name());
						i.putExtra(EXTRA_FILENAME, playlistFilename);
						broadcastManager.sendBroadcast(i);
						return;
					}
				} else {
					// A missing or empty filename never reaches the loader.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(playlistFilename, null);
					return;
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				boolean expanded = false;
				Playlist playlist = null;
				Playlist lastPlaylist = getLastPlaylist();
				if (lastPlaylist != null) {
					String inputPlaylistId = lastPlaylist.id;
					// Callers must pass all four ids, because getStringArray throws
					// Resources.NotFoundException for the default of 0.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String exportFilename = intent.getStringExtra(EXTRA_FILENAME);
					// Both a true flag and a non-empty name are needed. A null name still passes
					// this test and then ends in savePlaylist as ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(exportFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, lastPlaylist.id);
						return;
					} else if (lastPlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
							expander = new Playlist.PlaylistExpander(lastPlaylist.id, lastPlaylist.name);
							if (expander != null) {
								String filesArray[] = resources.getStringArray(filesResId);
								String titlesArray[] = resources.getStringArray(titlesResId);
								String descriptionsArray[] = resources.getStringArray(descriptionsResId);
								String trackTypesArray[] = resources.getStringArray(trackTypesResId);
								// The source playlist's metadata, properties, attributes and
								// extras are carried over onto the expanded result.
								expander.metadata = lastPlaylist.metadata;
								expander.properties = lastPlaylist.properties;
								expander.attributes = lastPlaylist.attributes;
								expander.extras = lastPlaylist.extras;
								playlist = expander.expand(filesArray, titlesArray, descriptionsArray, trackTypesArray).build();
								if (playlist != null) {
									expanded = true;
								}
							}
						}
					}

					// A cancel that arrives during expand() wins over a built playlist.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, lastPlaylist.id);
						return;
					} else if (expanded) {

						// Broadcast success
						setStatus(PlaylistStatus.EXPANDED);
						// Notified with the expanded playlist, before lastPlaylist is replaced by
						// it.
						AudioService.onPlaylistExpanded(playlist);
						if (playlist != null) {
							Intent i = new Intent();
							i.setAction(BROADCAST_PLAYLIST_EXPANDED);
							i.addCategory(Intent.CATEGORY_DEFAULT);
							// Replacing the last playlist means later SAVE or EXPAND requests work
							// on the expanded one.
							setLastPlaylist(playlist);
							i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(i);
						}
						if (saveAfterExpanding) {
							savePlaylist(playlist, exportFilename);
						}
					} else {
						//Broadcast failure
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, inputPlaylistId);
					}
					return;
				}
				// Reached only when there is no last playlist, so there is no id to report.
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String exportFilename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever a previous load or expand left as the last playlist; if there is
				// none, the result is ERROR_SAVING.
				savePlaylist(getLastPlaylist(), exportFilename);
				return;
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			// Stopping leads to onDestroy, which repeats the cancellation checks there.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
