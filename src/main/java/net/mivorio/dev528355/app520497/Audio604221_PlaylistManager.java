/*
 * Runs playlist jobs one at a time on a background service thread: it loads a playlist from a
 * file, expands the shared playlist with tracks from string-array resources, and saves it back to
 * a file. Jobs hand results to each other through the static sharedPlaylist, so a load (or
 * setSharedPlaylist) must come before an expand or save, and the expanded playlist replaces the
 * loaded one. Each status change is also written to private SharedPreferences, which lets the
 * static is* queries answer from any context. Outcomes go out as local broadcasts, and a cancel
 * request flags the running loader or expander from onStartCommand.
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

public class Audio604221_PlaylistManager extends IntentService {

	/**
	 * Handled only in onStartCommand; onHandleIntent does nothing for it.
	 */
	private static final String ACTION_CANCEL = "net.mivorio.dev528355.app520497.Audio604221.PlaylistManager.action.CANCEL";

	private static final String ACTION_EXPAND = "net.mivorio.dev528355.app520497.Audio604221.PlaylistManager.action.EXPAND";
	private static final String ACTION_LOAD = "net.mivorio.dev528355.app520497.Audio604221.PlaylistManager.action.LOAD";
	private static final String ACTION_SAVE = "net.mivorio.dev528355.app520497.Audio604221.PlaylistManager.action.SAVE";

	private static final String EXTRA_FILENAME = "net.mivorio.dev528355.app520497.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "net.mivorio.dev528355.app520497.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = "net.mivorio.dev528355.app520497.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "net.mivorio.dev528355.app520497.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "net.mivorio.dev528355.app520497.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "net.mivorio.dev528355.app520497.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "net.mivorio.dev528355.app520497.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = "net.mivorio.dev528355.app520497.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "net.mivorio.dev528355.app520497.PlaylistManager.extra.PLAYLIST_ID";

	/**
	 * Local broadcast actions sent back to the app; receivers read the filename, playlist id and
	 * status from the extras declared above.
	 */
	private static final String BROADCAST_PLAYLIST_LOADED = "net.mivorio.dev528355.app520497.Audio604221.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "net.mivorio.dev528355.app520497.Audio604221.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = "net.mivorio.dev528355.app520497.Audio604221.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "net.mivorio.dev528355.app520497.Audio604221.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_ERROR = "net.mivorio.dev528355.app520497.Audio604221.PlaylistManager.broadcast.ERROR";

	/**
	 * Volatile because the worker thread in onHandleIntent creates these while onStartCommand and
	 * onDestroy read and cancel them on the main thread. The loader field holds either a reader or
	 * a writer, depending on the last job.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * In-memory copy of the status; setStatus keeps it in step with the stored one.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;

	/**
	 * Set by a cancel request and checked by the load and expand jobs.
	 */
	private volatile boolean cancelled = false;

	private static final String PREFS = "net.mivorio.dev528355.app520497.Audio604221.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";

	/**
	 * Static hand-off between jobs: LOAD and EXPAND store their result here, and EXPAND and SAVE
	 * take their input from it.
	 */
	private static Playlist sharedPlaylist;

	public Audio604221_PlaylistManager() {
		super("Audio604221_PlaylistManager");
	}

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, so any file the loader reads
	 * without failing or being cancelled comes back FRESH.
	 */
	static Intent createLoadIntent(final Context context, final String filename) {
		final Intent intent = new Intent(ACTION_LOAD, null, context,
				Audio604221_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	public static String getActionPrefix() {
		return "net.mivorio.dev528355.app520497.Audio604221.PlaylistManager.";
	}

	/**
	 * Sends the current status along with the given filename and playlist id; null arguments are
	 * left out of the extras, so receivers see them as absent.
	 */
	private void broadcastError(final String filename,
			final String playlistId) {
		final Intent local = new Intent();
		local.setAction(BROADCAST_ERROR);
		local.addCategory(Intent.CATEGORY_DEFAULT);

		local.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			local.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			local.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(local);
	}

	private void broadcastPlaylistSaved(final String filename) {
		final Intent local = new Intent();
		local.setAction(BROADCAST_PLAYLIST_SAVED);
		local.addCategory(Intent.CATEGORY_DEFAULT);

		local.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(local);
	}

	/**
	 * Reads the persisted status rather than the field, so it works without a service instance,
	 * and gives UNKNOWN when nothing has been stored. If the stored string names no PlaylistStatus
	 * constant, valueOf throws IllegalArgumentException.
	 */
	static PlaylistStatus getStoredStatus(
			final ContextWrapper context) {

		PlaylistStatus storedStatus = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = context.getSharedPreferences(
				PREFS, MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREF_STATUS)) {
			storedStatus = PlaylistStatus.valueOf(prefs.getString(
					PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return storedStatus;
	}

	static Playlist getSharedPlaylist() {
		return sharedPlaylist;
	}

	static boolean isExpanding(final ContextWrapper context) {
		return getStoredStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING counts as both loading and saving, since an expand job may end with a save.
	 */
	static boolean isLoading(final ContextWrapper context) {

		final PlaylistStatus storedStatus = getStoredStatus(context);
		return storedStatus == PlaylistStatus.LOADING
				|| storedStatus == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(final ContextWrapper context) {

		final PlaylistStatus storedStatus = getStoredStatus(context);
		return storedStatus == PlaylistStatus.SAVING
				|| storedStatus == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns null unless the file is read and fresh. Status ends as FRESH, STALE, NOT_FOUND or
	 * ERROR_LOADING, or stays LOADING if the loader ended cancelled without throwing.
	 */
	private Playlist loadPlaylist(final String filename,
			final long millis) {

		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The clock is read before the file is read, so the time spent loading does not
				// add to the measured age.
				final long previousLoadTime = System.currentTimeMillis();
				loader.load(this, filename);

				if (!loader.isCancelled() && !loader.hasFailed()) {

					// Example: with millis 86,400,000 (one day) and a timestamp 90,000,000 ms
					// before the load began, delta is 90,000,000, which is above the limit, so the
					// status becomes STALE and null is returned. A timestamp later than the start
					// time gives a negative delta and is also STALE.
					final long delta = previousLoadTime
							- loader.timestamp;

					if (millis > 0
							&& (delta < 0 || delta > millis)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						// AudioService is told about the playlist before onHandleIntent broadcasts
						// it.
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (final FileNotFoundException e) {
				// A missing file is reported as NOT_FOUND, apart from other I/O errors.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (final IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * A null playlist, a null or empty filename and an IOException from the writer all end as
	 * ERROR_SAVING with an error broadcast. Only a completed write reaches SAVED and the saved
	 * broadcast.
	 */
	private void savePlaylist(final Playlist playlist,
			final String filename) {

		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// The loader field is reused for writing, and onDestroy skips cancelling it while the
			// status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
					// Returns early so the error path below runs only on failure.
					return;
				} catch (final IOException e) {
					e.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * commit writes synchronously, so the static queries see the new status as soon as setStatus
	 * returns.
	 */
	private void saveStatus(final String name, final PlaylistStatus status) {
		final SharedPreferences prefs = getSharedPreferences(PREFS,
				MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString(name, status.name());
				edit.commit();
			}
		}
	}

	static void setSharedPlaylist(final Playlist playlist) {
		sharedPlaylist = playlist;
	}

	/**
	 * Every status change goes through here, so the field and the stored copy agree.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		saveStatus(PREF_STATUS, status);
	}

	/*
	 * Overrides
	 */

	@Override
	public void onCreate() {

		super.onCreate();
		// LocalBroadcastManager delivers broadcasts only to receivers registered within this app's
		// process.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {

		// Cancel current activities
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
			// Reached only when the status is not SAVING. savePlaylist also uses this field, so a
			// write in progress is left to finish, while a pending or running read is marked
			// cancelled by setting its state directly.
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		// IntentService calls this on its worker thread, one queued intent at a time, so jobs
		// never overlap. A null intent is ignored.
		if (intent != null) {

			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {

				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra the limit is one day: 24 * 60 * 60 * 1000 = 86,400,000 ms.
				final long maxAgeMillis = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);

				if (filename != null && !"".equals(filename)) {
					final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// Cancellation is checked after the read, so a cancel during loading discards
					// any playlist and reports CANCELLED_LOADING instead.
					if (cancelled
							|| (loader != null && loader.isCancelled())
							|| (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							final Intent local = new Intent();
							local.setAction(BROADCAST_PLAYLIST_LOADED);
							local.addCategory(Intent.CATEGORY_DEFAULT);

							// The loaded playlist becomes the input for a later EXPAND or SAVE.
							sharedPlaylist = playlist;
							local.putExtra(EXTRA_FILENAME, filename);
							local.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(local);
						}
					} else {
						final Intent local = new Intent();
						local.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						local.addCategory(Intent.CATEGORY_DEFAULT);

						// Here status is whatever loadPlaylist left: STALE, NOT_FOUND or
						// ERROR_LOADING.
						local.putExtra(EXTRA_STATUS, status.name());
						local.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(local);
					}
				} else {
					// A null or empty filename never reaches the loader.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {

				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;

				// Expansion needs a playlist that is already loaded or set; without one the job
				// ends as ERROR_EXPANDING.
				final Playlist unexpandedPlaylist = sharedPlaylist;
				String playlistId = null;

				if (unexpandedPlaylist != null) {
					playlistId = unexpandedPlaylist.id;

					// Each id names a string-array resource, and the four arrays are passed to
					// expand in this order: files, titles, descriptions, track types. A missing
					// extra defaults to 0.
					final int filesResId = intent.getIntExtra(
							EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(
							EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(
							EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(
							EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent
							.getStringExtra(EXTRA_FILENAME);
					boolean saveAfterExpand = false;
					// Only an empty filename blocks the flag. A missing filename leaves the flag
					// as sent, and savePlaylist then ends in ERROR_SAVING.
					if (!"".equals(filename)) {
						saveAfterExpand = intent.getBooleanExtra(
								EXTRA_SAVE_AFTER_EXPANDING, false);
					}

					// A cancel that arrived before expansion started ends the job here without
					// building anything.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, unexpandedPlaylist.id);
						return;
					} else if (unexpandedPlaylist != null) {

						final Resources resources = getResources();
						if (resources != null) {

							// The expander takes its id and name from the source playlist, and
							// author, artwork, description and genre are copied onto it before the
							// tracks are added.
							expander = new Playlist.PlaylistExpander(unexpandedPlaylist.id,
									unexpandedPlaylist.name);
							if (expander != null) {

								final String[] files = resources
										.getStringArray(filesResId);
								final String[] titles = resources
										.getStringArray(titlesResId);
								final String[] descriptions = resources
										.getStringArray(descriptionsResId);
								final String[] trackTypes = resources
										.getStringArray(trackTypesResId);

								expander.author = unexpandedPlaylist.author;
								expander.artwork = unexpandedPlaylist.artwork;
								expander.description = unexpandedPlaylist.description;
								expander.genre = unexpandedPlaylist.genre;
								playlist = expander.
								expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}

					// A cancel during expansion takes precedence over any playlist that was built.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService gets the expanded playlist before it replaces
						// sharedPlaylist and is broadcast.
						AudioService.onPlaylistExpanded(playlist);

						if (playlist != null) {
							final Intent local = new Intent();
							local.setAction(BROADCAST_PLAYLIST_EXPANDED);
							local.addCategory(Intent.CATEGORY_DEFAULT);

							sharedPlaylist = playlist;
							local.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

							broadcastManager.sendBroadcast(local);
						}

						// Saving comes after the expanded broadcast, so receivers hear of the
						// expansion first. The status then moves from EXPANDED to SAVING, and on
						// to SAVED or ERROR_SAVING.
						if (saveAfterExpand) {
							savePlaylist(playlist, filename);
						}

					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if (ACTION_SAVE.equals(action)) {

				// savePlaylist sets SAVING again itself, and reports ERROR_SAVING if no playlist
				// has been shared yet.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(sharedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {

				// handled in onStartCommand
			}
		}
	}

	/**
	 * Runs on the main thread as each start request arrives, before the intent is queued for the
	 * worker, so a cancel reaches the job in progress instead of waiting behind it.
	 */
	@Override
	public int onStartCommand(final Intent intent, final int flags,
			final int startId) {
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null)
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			if (expander != null)
				expander.cancel();
			// After flagging, the service asks to stop. The cancel intent still goes to super,
			// which queues it, and onHandleIntent does nothing for it.
			stopSelf();
		}

		return super.onStartCommand(intent, flags, startId);
	}
}
