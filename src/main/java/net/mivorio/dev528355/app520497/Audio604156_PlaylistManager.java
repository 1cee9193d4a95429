/*
 * Runs playlist load, expand and save jobs one at a time on the IntentService worker thread and
 * reports each outcome as a local broadcast. A load reads a named file through a PlaylistLoader,
 * rejects it if it is older than the allowed age, and stores the result in the static
 * sharedPlaylist. An expand takes that shared playlist, adds tracks from four resource string
 * arrays through a PlaylistExpander, replaces sharedPlaylist with the result and can then save it,
 * while a save writes sharedPlaylist to a file. Each step records a PlaylistStatus both in a field
 * and in SharedPreferences, so the static helpers can read the current phase from any context. A
 * cancel intent is acted on in onStartCommand on the main thread, before it reaches the queue, and
 * flags the running loader or expander.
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

public class Audio604156_PlaylistManager extends IntentService {

	private static final String ACTION_LOAD = "net.mivorio.dev528355.app520497.Audio604156.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "net.mivorio.dev528355.app520497.Audio604156.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "net.mivorio.dev528355.app520497.Audio604156.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "net.mivorio.dev528355.app520497.Audio604156.PlaylistManager.action.CANCEL";
	private static final String BROADCAST_PLAYLIST_LOADED = "net.mivorio.dev528355.app520497.Audio604156.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "net.mivorio.dev528355.app520497.Audio604156.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "net.mivorio.dev528355.app520497.Audio604156.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "net.mivorio.dev528355.app520497.Audio604156.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = "net.mivorio.dev528355.app520497.Audio604156.PlaylistManager.broadcast.ERROR";
	private static final String EXTRA_STATUS = "net.mivorio.dev528355.app520497.PlaylistManager.extra.STATUS";
	private static final String EXTRA_FILENAME = "net.mivorio.dev528355.app520497.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_FILES_RES_ID = "net.mivorio.dev528355.app520497.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "net.mivorio.dev528355.app520497.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "net.mivorio.dev528355.app520497.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "net.mivorio.dev528355.app520497.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_PLAYLIST_ID = "net.mivorio.dev528355.app520497.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = "net.mivorio.dev528355.app520497.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "net.mivorio.dev528355.app520497.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	private static final String PREFS = "net.mivorio.dev528355.app520497.Audio604156.PlaylistManager";
	private static final String KEY_STATUS = "STATUS";

	/**
	 * Written on the main thread by onStartCommand and read on the worker thread, hence volatile;
	 * nothing in this class sets it back to false, so it stays true for every later intent this
	 * instance handles.
	 */
	private volatile boolean cancelled;
	/**
	 * Mirrors the value last stored in SharedPreferences by setStatus; onDestroy reads it on the
	 * main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Kept in fields so the main thread can reach the current job to cancel it; savePlaylist also
	 * assigns loader, so during a save it holds the saving loader rather than a loading one.
	 */
	private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
	/**
	 * Static so the playlist outlives this service instance between intents: a load writes it, an
	 * expand reads and replaces it, and a save reads it.
	 */
	private static Playlist sharedPlaylist;
	private LocalBroadcastManager broadcastManager;

	public Audio604156_PlaylistManager() {
		// IntentService uses this name for its worker thread.
		super("Audio604156_PlaylistManager");
	}

    /**
     * Matches the start of every ACTION_ and BROADCAST_ string above, but not the EXTRA_ keys,
     * which use a shorter prefix.
     */
    public static String getActionPrefix() {
        return "net.mivorio.dev528355.app520497.Audio604156.PlaylistManager.";
    }

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast from this service goes through this manager, so only receivers
		// registered in the same app process get them.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Unless we are saving, cancel any loading in progress
		if (status != PlaylistStatus.SAVING) {
			// During a save the loader field holds the saving loader, which is why the SAVING
			// check leaves it untouched.
			if (loader != null) {
				if (loader.isPending() || loader.isRunning()) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		// Always cancel any expanding in progress
		if (expander != null) {
			if (expander.isRunning() || expander.isPending()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread even while onHandleIntent is busy with an earlier intent,
		// so a cancel takes effect at once instead of waiting its turn in the queue.
		if (intent != null) {
			// If user is cancelling the load, set flags to request cancellation
			if (ACTION_CANCEL.equals(intent.getAction())) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null){
                    expander.cancel();
                }
                // stopSelf without a start id stops the service even if other intents are still
                // queued, and onDestroy then runs its own cancellation checks.
                stopSelf();
			}
		}
		// The cancel intent is still passed on and queued, which is why onHandleIntent has an
		// empty ACTION_CANCEL branch.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				// Get filename and max age parameters
				final String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
				// The default of 1000 * 60 * 60 * 24 is 86,400,000 ms, one day; createLoadIntent
				// sends 0, which loadPlaylist treats as no age limit.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);
				// A null filename goes into the error broadcast as null, so broadcastError adds no
				// EXTRA_FILENAME; an empty string is added as is.
				if (playlistFilename == null || "".equals(playlistFilename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(playlistFilename, null);
					return;
				}
				final Playlist playlist = loadPlaylist(playlistFilename, maxAgeMillis);
				// An expander left cancelled by an earlier expand in this same instance also makes
				// this load report CANCELLED_LOADING.
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
					// If manually cancelled via the ACTION_CANCEL intent or the
					// loader
					// has cancelled itself, assume that the playlist was not
					// loaded
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(playlistFilename, null);
					return;
				} else if (playlist == null) {
					// The playlist could not be loaded and it wasn't cancelled
					// so broadcast to inform listeners of load error
					Intent broadcastIntent4 = new Intent();
					// The status is STALE, NOT_FOUND or ERROR_LOADING.
					broadcastIntent4.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcastIntent4.addCategory(Intent.CATEGORY_DEFAULT);
					// The status sent is whatever loadPlaylist last set.
					broadcastIntent4.putExtra(EXTRA_STATUS, status.name());
					broadcastIntent4.putExtra(EXTRA_FILENAME, playlistFilename);
					broadcastManager.sendBroadcast(broadcastIntent4);
					return;
				}

				// If we get to here the playlist was loaded successfully
				if (playlist != null) {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Assigned before sending so a receiver can fetch the playlist through
					// getSharedPlaylist as soon as the broadcast arrives.
					sharedPlaylist = playlist;
					broadcastIntent.putExtra(EXTRA_FILENAME, playlistFilename);
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
			} else if (ACTION_EXPAND.equals(action)) {
                Playlist expandedPlaylist = null;
                setStatus(PlaylistStatus.EXPANDING);
				// Read once into a local so a change to the static field during expansion does not
				// affect this run.
				final Playlist basePlaylist = sharedPlaylist;
                if (basePlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
				final String basePlaylistId = basePlaylist.id;
				// All four ids must be supplied: with the 0 default, getStringArray throws
				// Resources.NotFoundException, which is not caught here.
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// An empty filename turns saving off, but a null one passes this test (for
				// example, filename null with the flag true gives saveNeeded true), and
				// savePlaylist then reports ERROR_SAVING.
				final boolean saveNeeded = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                // A cancel that arrived before this point stops the job before any resources are
                // read.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, basePlaylist.id);
                    return;
                } else if (basePlaylist != null) {
                    final Resources resources = getResources();
                    if (resources != null) {
                        // Stored in the field before expand runs so a cancel from the main thread
                        // can reach it; zipUrl, trackTypeDefault, handler and htmlDescription are
                        // copied over from the base playlist.
                        this.expander = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.name);
                        if (this.expander != null) {
                            String[] filenames = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] description = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            this.expander.zipUrl = basePlaylist.zipUrl;
                            this.expander.trackTypeDefault = basePlaylist.trackTypeDefault;
                            this.expander.handler = basePlaylist.handler;
                            this.expander.htmlDescription = basePlaylist.htmlDescription;
                            Playlist.PlaylistExpander result = expander.expand(filenames, titles, description, trackTypes);
                            expandedPlaylist = result.build();
                        }
                    }
                }

				// Cancellation is checked only after expand returns, so a cancel during expansion
				// discards a playlist that may already be built.
				if (this.expander != null && this.expander.isCancelled()) {
					// Expanding was cancelled, so no results are wanted
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, basePlaylistId);
					return;
				} else if (expandedPlaylist != null){
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is told before sharedPlaylist is replaced and before the
                    // broadcast goes out.
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, basePlaylistId);
                    return;
				}

				if (expandedPlaylist != null) {
					Intent broadcastIntent1 = new Intent();
					broadcastIntent1.setAction(BROADCAST_PLAYLIST_EXPANDED);
					broadcastIntent1.addCategory(Intent.CATEGORY_DEFAULT);
					// Replacing the shared playlist means a later ACTION_SAVE or ACTION_EXPAND
					// works on the expanded version.
					sharedPlaylist = expandedPlaylist;
					broadcastIntent1.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
					broadcastManager.sendBroadcast(broadcastIntent1);
				}

				if (saveNeeded) {
					// The save runs within the same intent, so status moves on from EXPANDED to
					// SAVING and then SAVED or ERROR_SAVING.
					savePlaylist(expandedPlaylist, filename);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// If no playlist has been loaded, sharedPlaylist is null and savePlaylist sets
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				final String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(sharedPlaylist, playlistFilename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Currently do nothing because the action should be received in
				// onStartCommand
			}
		}
	}

	/**
	 * Returns a playlist only when the file loads and is fresh enough; otherwise it returns null
	 * and leaves STALE, NOT_FOUND or ERROR_LOADING in status, or leaves LOADING if the loader was
	 * cancelled, for the caller to sort out.
	 */
	private Playlist loadPlaylist(String playlistFilename, long maxAgeMillis) {
		Playlist playlist = null;

		loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                long startTimeMillis = System.currentTimeMillis();
                loader.load(this, playlistFilename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // Example: startTimeMillis 10,000 and timestamp 4,000 give an age of 6,000,
                    // which counts as stale when maxAgeMillis is 5,000; a negative age, meaning
                    // the file time is after the start time, is stale too, and a maxAgeMillis of 0
                    // or less skips the check entirely.
                    long ageOfPlaylistFile = startTimeMillis - loader.timestamp;
                    if (maxAgeMillis > 0
                            && (ageOfPlaylistFile < 0L || ageOfPlaylistFile > maxAgeMillis)) {
                        // Playlist file is older than the allowed age
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // The file is recent enough, so build the playlist from it
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService gets the playlist here, before onHandleIntent stores it and
                        // sends the loaded broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to map to NOT_FOUND instead of ERROR_LOADING.
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
		return playlist;
	}

	/**
	 * Writes the playlist through a new loader and ends with exactly one broadcast: saved on
	 * success, error on bad arguments or an IOException.
	 */
	private void savePlaylist(Playlist playlist, String playlistFilename) {
		if (playlist == null || playlistFilename == null || "".equals(playlistFilename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(playlistFilename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);
		// Replaces any loading loader in the field, so a later cancel or onDestroy sees this
		// saving loader instead.
		loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) {
            return;
        }
		try {
			loader.save(this, playlistFilename);
			setStatus(PlaylistStatus.SAVED);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(playlistFilename, null);
			return;
		}

		broadcastPlaylistSaved(playlistFilename);
	}

	/** Builds an intent that loads the given playlist file without an age limit */
	static Intent createLoadIntent(Context context, String filename) {
		// The explicit class makes this intent start this service rather than being resolved by
		// the action alone.
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio604156_PlaylistManager.class);
		intent.putExtra(Audio604156_PlaylistManager.EXTRA_FILENAME, filename);
		intent.putExtra(Audio604156_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	private void broadcastPlaylistSaved(String playlistFilename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, playlistFilename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * Sends the current status field, so callers set the failure status before calling this.
	 */
	private void broadcastError(String playlistFilename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (playlistFilename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, playlistFilename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * commit writes synchronously on the worker thread, so a readStatus that follows in any
	 * component sees the new value.
	 */
	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences settings = getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * The field serves this instance, and the stored copy serves the static readers, which have no
	 * reference to the service.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus(KEY_STATUS, status);
	}

	/**
	 * Returns UNKNOWN if no status was ever stored; the stored value outlives the service, so
	 * after a job ends it reports that job's final status; valueOf throws IllegalArgumentException
	 * if the stored name is not a PlaylistStatus constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus res = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		if (sp != null && sp.contains(KEY_STATUS)) {
			res = PlaylistStatus.valueOf(sp.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return res;
	}

	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Lets other code supply the playlist that ACTION_EXPAND and ACTION_SAVE will use, without
	 * running a load.
	 */
	static void setSharedPlaylist(Playlist playlist) {
		sharedPlaylist = playlist;
	}

	static Playlist getSharedPlaylist() {
		return sharedPlaylist;
	}

	// Names the screen calls these helpers by.
	static boolean isSaving(ContextWrapper context) { return isSavingOrExpanding(context); }
}
