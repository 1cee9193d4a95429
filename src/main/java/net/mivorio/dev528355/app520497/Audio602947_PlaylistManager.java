/*
 * An IntentService that loads, expands and saves a playlist on its worker thread, one request at a
 * time, and reports each outcome as a local broadcast. A load reads a file through
 * Playlist.PlaylistLoader and keeps the result in the static currentPlaylist. An expand builds a
 * new playlist from that current one plus string-array resources, and may then save it. A save
 * writes currentPlaylist. Each step records a PlaylistStatus both in a volatile field and in
 * shared preferences, so the static status checks can read it without an instance. A cancel
 * request is handled in onStartCommand on the main thread, which marks the running loader or
 * expander cancelled before the queued work checks it.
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

public class Audio602947_PlaylistManager extends IntentService {
	private static final String PREFS_NAME = "net.mivorio.dev528355.app520497.Audio602947.PlaylistManager";
	
	private static final String ACTION_PREFIX = "net.mivorio.dev528355.app520497.Audio602947.PlaylistManager.";
	
	private static final String ACTION_LOAD_PLAYLIST = ACTION_PREFIX +
			"action.LOAD";

	private static final String ACTION_EXPAND_PLAYLIST = ACTION_PREFIX +
			"action.EXPAND";

	private static final String ACTION_SAVE_PLAYLIST = ACTION_PREFIX +
			"action.SAVE";

	private static final String ACTION_CANCEL = ACTION_PREFIX +
	"action.CANCEL";

	private static final String STATUS_PREF = "STATUS";

	private static final String ACTION_BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX +
		"broadcast.PLAYLIST_LOADED";

	private static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX +
		"broadcast.PLAYLIST_EXPANDED";

	private static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX +
		"broadcast.PLAYLIST_NOT_LOADED";

	private static final String ACTION_BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX +
		"broadcast.PLAYLIST_SAVED";

	private static final String ACTION_BROADCAST_ERROR = ACTION_PREFIX +
		"broadcast.ERROR";

	private static final String EXTRA_FILENAME = "net.mivorio.dev528355.app520497.PlaylistManager.extra.FILENAME";

	private static final String EXTRA_MAX_AGE_MILLISECS = "net.mivorio.dev528355.app520497.PlaylistManager.extra.MAX_AGE_MILLISECS";

	private static final String EXTRA_TRACK_TYPES_RES_ID = "net.mivorio.dev528355.app520497.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	private static final String EXTRA_DESCRIPTIONS_RES_ID = "net.mivorio.dev528355.app520497.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	private static final String EXTRA_TITLES_RES_ID = "net.mivorio.dev528355.app520497.PlaylistManager.extra.TITLES_RES_ID";

	private static final String EXTRA_FILES_RES_ID = "net.mivorio.dev528355.app520497.PlaylistManager.extra.FILES_RES_ID";

	private static final String EXTRA_SAVE_AFTER_EXPANDING = "net.mivorio.dev528355.app520497.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	private static final String EXTRA_PLAYLIST_ID = "net.mivorio.dev528355.app520497.PlaylistManager.extra.PLAYLIST_ID";

	private static final String EXTRA_STATUS = "net.mivorio.dev528355.app520497.PlaylistManager.extra.STATUS";

	/**
	 * Builds the intent that asks this service to load fileName. A max age of 0 makes loadPlaylist
	 * accept the file whatever its timestamp, whereas an intent without the extra falls back to
	 * one day (86400000 ms) in onHandleIntent.
	 */
	static Intent createLoadIntent(Context context, String fileName) {
		Intent ret = new Intent(ACTION_LOAD_PLAYLIST,
				null, context, Audio602947_PlaylistManager.class);
		ret.putExtra(EXTRA_FILENAME, fileName);
		// maxAge == 0 -> Load any existing file.
		ret.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return ret;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	/**
	 * Static, so it is shared by every instance and caller in the process. Successful loads and
	 * expands replace it, and expands and saves read it.
	 */
	static private Playlist currentPlaylist = null;

	private LocalBroadcastManager broadcastManager;

	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread, while onHandleIntent
	 * creates and runs these on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Set by a cancel request, then checked after a load and before an expand.
	 */
	private volatile boolean cancelled = false;

	public Audio602947_PlaylistManager() {
		super("Audio602947_PlaylistManager");
	}

	/**
	 * Returns UNKNOWN when no status has been stored yet.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus ret = PlaylistStatus.UNKNOWN;

		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (null != settings && settings.contains(STATUS_PREF)) {
			ret =
				PlaylistStatus.valueOf(
						settings.getString(STATUS_PREF,
								PlaylistStatus.UNKNOWN.name()));
		}
		return ret;
	}

	private void putStatusPref(String key, PlaylistStatus value) {
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (null != settings) {
			SharedPreferences.Editor editor = settings.edit();
			if (null != editor) {
				editor.putString(key, value.name());
				// commit() writes synchronously, so the new status is stored before the next step
				// or broadcast runs.
				editor.commit();
			}
		}
	}

	/**
	 * Every status change goes through here, so the in-memory field and the stored preference stay
	 * in step.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;

		putStatusPref(STATUS_PREF, this.status);
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * These checks read the stored status rather than the field, so they can be called statically
	 * with any ContextWrapper.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status.equals(PlaylistStatus.LOADING) ||
				status.equals(PlaylistStatus.EXPANDING));
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status.equals(PlaylistStatus.SAVING) ||
				status.equals(PlaylistStatus.EXPANDING));
	}

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status.equals(PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// SAVING should not be cancelled:
		if (!this.status.equals(PlaylistStatus.SAVING)) {
			if (null != loader) {
				if (loader.isRunning() ||
						loader.isPending()) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		if (null != expander) {
			if (expander.isRunning() ||
					expander.isPending()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (null != intent) {
			String action = intent.getAction();
			// Cancel is acted on here rather than queued, since onHandleIntent handles intents one
			// at a time and would reach it only after the current work ended. The intent is still
			// passed to super and queued, but onHandleIntent matches no branch for it.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (null != loader) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (null != expander) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Does only what has been requested and no more.
	 * For example, a save request just saves the playlist
	 * and does not first expand it.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (null != intent) {
			final String action = intent.getAction();
			if (ACTION_LOAD_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMillisecs = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS, 86400000L);
				// A missing or empty file name gives ERROR_LOADING without creating a loader.
				if (null != fileName && !"".equals(fileName)) {
					Playlist playlist = loadPlaylist(fileName,
							maxAgeMillisecs);
					// The result is dropped and CANCELLED_LOADING reported if the cancel flag is
					// set, or if the loader or any expander still held by this instance was
					// cancelled.
					if (!cancelled &&
							(null == loader || !loader.isCancelled()) &&
							(null == expander || !expander.isCancelled())) {
						if (playlist != null) {
							Intent resultIntent = null;
							if (null != playlist) {
								resultIntent = new Intent();
								resultIntent.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
								resultIntent.addCategory(Intent.CATEGORY_DEFAULT);

								// Only a successful, uncancelled load replaces the shared current
								// playlist.
								currentPlaylist = playlist;

								resultIntent.putExtra(EXTRA_FILENAME,
										fileName);
								resultIntent.putExtra(EXTRA_PLAYLIST_ID,
										playlist.id);
								broadcastManager.sendBroadcast(resultIntent);
							}
						}
						else {
							Intent resultIntent = new Intent();
							resultIntent.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
							resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Whatever loadPlaylist left: STALE, NOT_FOUND, ERROR_LOADING or FRESH.
							resultIntent.putExtra(EXTRA_STATUS, status.name());
							resultIntent.putExtra(EXTRA_FILENAME,
									fileName);
							broadcastManager.sendBroadcast(resultIntent);
						}
					}
					else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						sendErrorBroadcast(fileName, null);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					sendErrorBroadcast(fileName, null);
				}
			}
			else
			if (ACTION_EXPAND_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlistToExpand = currentPlaylist;
				if (null != playlistToExpand) {
					Playlist playlist = null;
					final String id = playlistToExpand.id;
					// A missing resource id defaults to 0, which getStringArray rejects with
					// Resources.NotFoundException.
					final int filesId =
							intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesId =
							intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsId =
							intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesId =
							intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String fileName =
							intent.getStringExtra(EXTRA_FILENAME);
					// An empty file name turns saving off, while a null one keeps the extra's
					// value. In that case savePlaylist later reports ERROR_SAVING.
					final boolean saveAfterExpanding =
						"".equals(fileName) ? false :
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendErrorBroadcast(null, playlistToExpand.id);
						return;
					}
					else {
						if (null != playlistToExpand) {
							Resources resources = getResources();
							if (null != resources) {
								// The expander copies the id and name, and below the metadata
								// fields, from the current playlist, so the built playlist keeps
								// them.
								expander = new Playlist.PlaylistExpander(playlistToExpand.id, 
										playlistToExpand.name);
								if (null != expander) {
									String[] files = resources.getStringArray(filesId);
									String[] titles = resources.getStringArray(titlesId);
									String[] descriptions = resources.getStringArray(descriptionsId);
									String[] trackTypes = resources.getStringArray(trackTypesId);

									expander.title = playlistToExpand.title;
									expander.author = playlistToExpand.author;
									expander.description = playlistToExpand.description;
									expander.imageUrl = playlistToExpand.imageUrl;

									playlist = expander.expand(
											files, titles, descriptions, trackTypes).build();
								}
							}
						}
					}

					// Checked after the build, since a cancel from the main thread can arrive
					// while expand runs.
					if (null != expander && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendErrorBroadcast(null, id);
					}
					else {
						if (null != playlist) {
							setStatus(PlaylistStatus.EXPANDED);
							
							// Receives the expanded playlist.
							AudioService.onPlaylistExpanded(playlist);

							Intent resultIntent = null;
							if (null != playlist) {
								resultIntent = new Intent();
								resultIntent.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
								resultIntent.addCategory(Intent.CATEGORY_DEFAULT);

								currentPlaylist = playlist;

								resultIntent.putExtra(EXTRA_PLAYLIST_ID,
										playlist.id);
								broadcastManager.sendBroadcast(resultIntent);
							}
							
							// The save runs after the expanded broadcast and writes the newly
							// expanded playlist.
							if (saveAfterExpanding) {
								savePlaylist(playlist, fileName);
							}
						}
						else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							sendErrorBroadcast(null, id);
						}
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendErrorBroadcast(null, null);
				}
			}
			else
			if (ACTION_SAVE_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever currentPlaylist holds, without expanding it first. A null
				// playlist leads to ERROR_SAVING.
				savePlaylist(currentPlaylist, fileName);
			}
		}
	}

	/**
	 * Returns a playlist only when the file loads and is fresh enough; every other outcome returns
	 * null and leaves the reason in status. If the loader was cancelled, status stays LOADING and
	 * the caller reports CANCELLED_LOADING.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMillisecs) {
		Playlist ret = null;

		loader = new Playlist.PlaylistLoader();
		if (null != loader) {
			try {
				// Taken before load, so time spent loading does not count toward the file's age.
				long now = System.currentTimeMillis();

				loader.load(this, fileName);
				if (!loader.isCancelled()) {
					if (!loader.hasFailed()) {
						long fileTimestamp = loader.timestamp;
						long timeSinceModified = now - fileTimestamp;
						// Example: with a max age of 86400000 and a file stamped 7200000 ms ago,
						// the age is within range, so the playlist is FRESH. A timestamp in the
						// future gives a negative age and STALE, unless the max age is 0 or less.
						if (maxAgeMillisecs <= 0 ||
								(timeSinceModified >= 0 &&
										timeSinceModified <= maxAgeMillisecs)) {
							ret = loader.getPlaylist(this);
							setStatus(PlaylistStatus.FRESH);
							AudioService.onPlaylistLoaded(ret);
						}
						else {
							setStatus(PlaylistStatus.STALE);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				}
			}
			catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ex) {
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return ret;
	}

	private void savePlaylist(Playlist playlist, String fileName) {
		boolean ok = false;

		if (null != playlist) {
			if (null != fileName && !"".equals(fileName)) {
				setStatus(PlaylistStatus.SAVING);

				// Replacing the field lets a cancel reach this loader, but onDestroy leaves it
				// alone because the status is SAVING.
				loader = new Playlist.PlaylistLoader(playlist);
				if (null != loader) {
					try {
						loader.save(this, fileName);
						// SAVED and its broadcast happen only when save returns without throwing.
						setStatus(PlaylistStatus.SAVED);
						ok = true;
						sendSavedBroadcast(fileName);
					}
					catch (IOException ex) {
						ex.printStackTrace();
					}
				}
			}
		}

		// A null playlist, a missing or empty name, or an IOException all end here with
		// ERROR_SAVING.
		if (!ok) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			sendErrorBroadcast(fileName, null);
		}
	}

	private void sendErrorBroadcast(String fileName, String id) {
		Intent intent = new Intent();
		intent.setAction(ACTION_BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the status current at sending time, so receivers can tell which step failed. The
		// file name and id are added only when non-null.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (null != fileName) {
			intent.putExtra(EXTRA_FILENAME, fileName);
		}
		if (null != id) {
			intent.putExtra(EXTRA_PLAYLIST_ID, id);
		}
		broadcastManager.sendBroadcast(intent);
	}

	private void sendSavedBroadcast(String fileName) {
		Intent intent = new Intent();
		intent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, fileName);
		broadcastManager.sendBroadcast(intent);
	}

}
