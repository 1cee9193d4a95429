/*
 * An IntentService that loads, expands and saves one playlist on its worker thread. It records
 * each step as a PlaylistStatus, both in a volatile field and in shared preferences, and reports
 * outcomes through local broadcasts. LOAD reads a file through a Playlist.PlaylistLoader, rejects
 * stale results and stores the result in the static currentPlaylist. EXPAND builds a new playlist
 * from four string-array resources on top of currentPlaylist, replaces it and can then save it.
 * SAVE writes currentPlaylist to a file. Cancel requests reach onStartCommand while onHandleIntent
 * may still be running, so the loader, expander and cancelled fields they share are volatile.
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

public class Audio602913_PlaylistManager extends IntentService {

	private static final String ACTION_BASE = "net.mivorio.dev528355.app520497.Audio602913.";
	private static final String ACTION_LOAD = ACTION_BASE + "PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = ACTION_BASE + "PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = ACTION_BASE + "PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = ACTION_BASE + "PlaylistManager.action.CANCEL";

	/**
	 * Unlike ACTION_BASE, this base has no Audio602913 segment, so extra keys do not start with
	 * the prefix that getActionPrefix returns.
	 */
	private static final String EXTRA_BASE = "net.mivorio.dev528355.app520497.PlaylistManager.extra.";
	private static final String EXTRA_FILENAME = EXTRA_BASE + "FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_BASE + "MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = EXTRA_BASE + "STATUS";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_BASE + "PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = EXTRA_BASE + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_BASE + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_BASE + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_BASE + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_BASE + "SAVE_AFTER_EXPANDING";

	// One day
	private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

	private static final String PREFS_CLASS = "net.mivorio.dev528355.app520497.Audio602913.PlaylistManager";

	/**
	 * broadcastError and the NOT_LOADED broadcast copy this field into EXTRA_STATUS, so callers
	 * set the status before broadcasting.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Static, so it outlives a single service instance and is shared with getCurrentPlaylist
	 * callers; EXPAND reads it as its base and SAVE writes it out.
	 */
	private static Playlist currentPlaylist;

	private LocalBroadcastManager broadcastManager;

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, so the file is used whatever
	 * its timestamp. The one-day default applies only when the extra is absent.
	 */
	static Intent createLoadIntent(Context ctx, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, ctx, Audio602913_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Equals ACTION_BASE + "PlaylistManager.", which is the start of every action and broadcast
	 * action built in this class.
	 */
	public static String getActionPrefix() {
		return "net.mivorio.dev528355.app520497.Audio602913.PlaylistManager.";
	}

	public Audio602913_PlaylistManager() {
		super("Audio602913_PlaylistManager");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);

			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// First check if there's an intent extra for max age.
			long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

			// The error broadcast here carries no filename extra when the filename is null,
			// because broadcastError skips null values.
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}

			Playlist pl = loadPlaylist(filename, maxAge);
			// The cancelled flag and the loader and expander states can be set from onStartCommand
			// during the load. The expander checked here may be one left over from an earlier
			// EXPAND handled by this instance.
			if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}

			// The status extra tells receivers why: loadPlaylist leaves STALE, NOT_FOUND or
			// ERROR_LOADING.
			if (pl == null) {
				Intent bcIntent = new Intent();
				bcIntent.setAction(ACTION_BASE + "PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
				bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
				bcIntent.putExtra(EXTRA_STATUS, status.name());
				bcIntent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(bcIntent);
				return;
			}

			if (pl != null) {
				Intent bcIntent = new Intent();
				bcIntent.setAction(ACTION_BASE + "PlaylistManager.broadcast.PLAYLIST_LOADED");
				bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
				setCurrentPlaylist(pl);
				bcIntent.putExtra(EXTRA_FILENAME, filename);
				bcIntent.putExtra(EXTRA_PLAYLIST_ID, pl.id);
				broadcastManager.sendBroadcast(bcIntent);
			}

		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			// Keeps a local copy so that later changes to the static field do not affect the base
			// used below.
			Playlist basePlaylist = currentPlaylist;
			Playlist pl = null;
			if (basePlaylist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			String baseItemId = basePlaylist.id;
			int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// A null filename passes this test when the flag is set; savePlaylist then reports
			// ERROR_SAVING for it.
			boolean doSave = (!"".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, basePlaylist.id);
				return;
			} else if (basePlaylist != null) {
				Resources res = getResources();

				if (res != null) {
					expander = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.name);

					if (expander != null) {
						String[] filesArr = res.getStringArray(filesResId);
						String[] titlesArr = res.getStringArray(titlesResId);
						String[] descriptionsArr = res.getStringArray(descriptionsResId);
						String[] trackTypesArr = res.getStringArray(trackTypesResId);

						// Copies the base playlist's shared metadata onto the expander so the
						// built playlist keeps it.
						expander.artist = basePlaylist.artist;
						expander.artwork = basePlaylist.artwork;
						expander.album = basePlaylist.album;
						expander.genre = basePlaylist.genre;

						pl = expander.expand(filesArr, titlesArr, descriptionsArr, trackTypesArr).build();
					}
				}
			}

			// The expander may have been cancelled from onStartCommand meanwhile
			if (expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, baseItemId);
				return;
			}

			if (pl == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, baseItemId);
				return;
			}
			setStatus(PlaylistStatus.EXPANDED);
			// This is called with the expanded playlist, before currentPlaylist is replaced below.
			AudioService.onPlaylistExpanded(pl);

			if (pl != null) {
				Intent bcIntent = new Intent();
				bcIntent.setAction(ACTION_BASE + "PlaylistManager.broadcast.PLAYLIST_EXPANDED");
				bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// Replaces the base, so a later SAVE intent writes the expanded playlist.
				setCurrentPlaylist(pl);
				bcIntent.putExtra(EXTRA_PLAYLIST_ID, pl.id);
				broadcastManager.sendBroadcast(bcIntent);
			}

			// savePlaylist moves the status on from EXPANDED to SAVING, then to SAVED or
			// ERROR_SAVING, and sends its own broadcast.
			if (doSave) {
				savePlaylist(pl, filename);
			}

		} else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			// Saves whatever is current at the time this intent is handled; if that is null,
			// savePlaylist sets ERROR_SAVING.
			Playlist playListToSave = currentPlaylist;
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(playListToSave, filename);
		} else if (ACTION_CANCEL.equals((action))) {
			// Cancellation is handled in onStartCommand.
		}
	}

	/**
	 * Returns null on cancellation, failure, staleness, a missing file or an I/O error. Each of
	 * these except cancellation leaves its own status; cancellation leaves LOADING for the caller
	 * to replace. The new loader is stored in the field so that onStartCommand can cancel it.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist pl = null;
		loader = new Playlist.PlaylistLoader();

		if (loader == null) {
			return null;
		}

		try {
			long startTime = System.currentTimeMillis();
			loader.load(this, filename);
			if (loader.isCancelled() || loader.hasFailed()) {
				if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				return null;
			}
			// Age is now minus the file's timestamp. With a start time of 1,000,000 and a
			// timestamp of 900,000, delta is 100,000 ms, which is within the one-day default. A
			// timestamp later than now gives a negative delta, which is also treated as STALE.
			long delta = startTime - loader.timestamp;
			if (maxAge > 0 && (delta < 0L || delta > maxAge)) {
				setStatus(PlaylistStatus.STALE);
				return null;
			}
			pl = loader.getPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
			AudioService.onPlaylistLoaded(pl);
			return pl;
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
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
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Returns UNKNOWN when nothing has been written. Enum.valueOf throws for a stored name that is
	 * not a PlaylistStatus.
	 */
	static PlaylistStatus readStatus(ContextWrapper ctx) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = ctx.getSharedPreferences(PREFS_CLASS, Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				String statusName = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
				status = PlaylistStatus.valueOf(statusName);
			}
		}
		return status;
	}

	/**
	 * Uses commit() rather than apply(), so the preference is on disk before the next step and
	 * other components calling readStatus see the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		writeStatusPref("STATUS", status);
	}

	private void writeStatusPref(String prefName, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PREFS_CLASS, Context.MODE_PRIVATE);
		if (prefs == null) {
			return;
		}
		SharedPreferences.Editor editor = prefs.edit();
		if (editor != null) {
			editor.putString(prefName, status.name());
			editor.commit();
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While the status is SAVING, the loader field holds the loader created by savePlaylist,
		// and this check leaves it running.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * EXPANDING counts as loading here and also as saving in isSaving, so both helpers return true
	 * during an expand.
	 */
	static boolean isLoading(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper ctx) {
		return readStatus(ctx) == PlaylistStatus.EXPANDING;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist pl) {
		currentPlaylist = pl;
	}

	/**
	 * Replaces the loader field with a loader that wraps pl, so a cancel or onDestroy during the
	 * save acts on this loader.
	 */
	private void savePlaylist(Playlist pl, String filename) {
		if (pl == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);
		loader = new Playlist.PlaylistLoader(pl);

		if (loader == null) {
			return;
		}

		try {
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
			return;
		} catch (IOException e) {
			e.printStackTrace();
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent bcIntent = new Intent();
		bcIntent.setAction(ACTION_BASE + "PlaylistManager.broadcast.PLAYLIST_SAVED");
		bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
		bcIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(bcIntent);
	}

	/**
	 * Both optional extras are added only when they are not null. The status extra is always the
	 * current value of the field.
	 */
	private void broadcastError(String filename, String baseItemId) {
		Intent bcIntent = new Intent();
		bcIntent.setAction(ACTION_BASE + "PlaylistManager.broadcast.ERROR");
		bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
		bcIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			bcIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (baseItemId != null) {
			bcIntent.putExtra(EXTRA_PLAYLIST_ID, baseItemId);
		}
		broadcastManager.sendBroadcast(bcIntent);
	}
}
