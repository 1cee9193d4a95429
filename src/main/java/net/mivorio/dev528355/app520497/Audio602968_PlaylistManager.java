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

/**
 * Runs each request in turn on a single worker thread. The last status is written to shared
 * preferences, so the static is* checks see it from other components without binding to the
 * service.
 */
public class Audio602968_PlaylistManager extends IntentService
{

	// common prefix of the component's intent and broadcast actions
	static final String COMPONENT_PREFIX = "net.mivorio.dev528355.app520497.Audio602968.PlaylistManager.";

	// intent filter actions
	static final String ACTION_PREFIX = "net.mivorio.dev528355.app520497.Audio602968.PlaylistManager.action.";
	static final String ACTION_LOAD_PLAYLIST = ACTION_PREFIX+"LOAD";
	static final String ACTION_EXPAND_PLAYLIST = ACTION_PREFIX+"EXPAND";
	static final String ACTION_CANCEL_PLAYLIST = ACTION_PREFIX+"CANCEL";
	static final String ACTION_SAVE_PLAYLIST = ACTION_PREFIX+"SAVE";
	
	// broadcast actions
	static final String BROADCAST_ACTION_PREFIX = "net.mivorio.dev528355.app520497.Audio602968.PlaylistManager.broadcast.";
	static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_ACTION_PREFIX+"PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_ACTION_PREFIX+"PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_ACTION_PREFIX+"PLAYLIST_EXPANDED";
	static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_ACTION_PREFIX+"PLAYLIST_SAVED";
	static final String BROADCAST_ERROR = BROADCAST_ACTION_PREFIX+"ERROR";

	// extras
	static final String PREFIX = "net.mivorio.dev528355.app520497.PlaylistManager.";
	static final String EXTRA_FILENAME = PREFIX+"extra.FILENAME";
	static final String EXTRA_FILES_RES_ID = PREFIX+"extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = PREFIX+"extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = PREFIX+"extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = PREFIX+"extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_STATUS = PREFIX+"extra.STATUS";
	static final String EXTRA_PLAYLIST_ID = PREFIX+"extra.PLAYLIST_ID";
	static final String EXTRA_MAX_AGE_MILLISECS = PREFIX+"extra.MAX_AGE_MILLISECS";
	static final String EXTRA_SAVE_AFTER_EXPANDING = PREFIX+"extra.SAVE_AFTER_EXPANDING";
	
	// cache support
	private static final String CACHE_FILE_NAME = "net.mivorio.dev528355.app520497.Audio602968.PlaylistManager";
	private static final String STATUS_KEY = "STATUS";
	
	// the playlist which has been most-recently loaded or expanded
	private static Playlist currentPlaylist;

	/**
	 * Volatile because onStartCommand and onDestroy cancel it on the main thread while
	 * onHandleIntent uses it on the worker thread. The save path also reuses this field.
	 */
	private volatile Playlist.PlaylistLoader loader;
	
	/**
	 * Volatile for the same reason: onStartCommand and onDestroy cancel the expander from the main
	 * thread while expansion runs on the worker.
	 */
	private volatile Playlist.PlaylistExpander expander;

	// flag indicating whether playlist loading/expanding was cancelled
	private volatile boolean cancelled;
	
	// local broadcast manager
	private LocalBroadcastManager broadcastManager;

	// the status of the most recent load/expand, a volatile copy of the status
	// in the cache file 
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	public Audio602968_PlaylistManager()
	{
		// The name is given to the worker thread that runs onHandleIntent.
		super("Audio602968_PlaylistManager");
	}

	/**
	 * Creates an intent for loading a playlist from a file via 
	 * this service.  Results are broadcast
	 * using {@link #BROADCAST_PLAYLIST_LOADED}, 
	 * {@link #BROADCAST_PLAYLIST_NOT_LOADED} or {@link #BROADCAST_ERROR}.
	 * @param context
	 * @param filename filename of the playlist file to load
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent i = new Intent(ACTION_LOAD_PLAYLIST, null, context,
			Audio602968_PlaylistManager.class);
		i.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the staleness check. Without this extra, onHandleIntent would
		// use a one-day limit instead.
		i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return i;
	}
	
	/**
	 * Retrieves the prefix action which should be used for
	 * both broadcast and intent action ids
	 * 
	 * @return
	 */
	public static String getActionPrefix() {
		// Only actions and broadcasts share this prefix. The EXTRA_ keys use a different prefix
		// that lacks the component segment.
		return COMPONENT_PREFIX;
	}

	/**
	 * Loads the playlist from the given file
	 * 
	 * @param filename the name of the playlist file
	 * @param maxAgeMillisecs maximum age, in millisecs, beyond which loading 
	 *        of a playlist will fail.  0 means load regardless of age.
	 * @return a loaded playlist
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		try {
			loader = new Playlist.PlaylistLoader();
			if (loader != null) {
				// Taken before load so the time spent reading the file does not count toward the
				// playlist's age.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				// On cancel this returns null and leaves the status as the caller set it, LOADING
				// for onHandleIntent. On failure it returns null with ERROR_LOADING.
				if (!loader.isCancelled() && !loader.hasFailed() ) {
					// check if playlist is stale
					long ageMillis = now - loader.timestamp;
					// A max age of 0 or less accepts any age. A negative age (creation time after
					// now) counts as stale. Example: max age 86,400,000 and age 90,000,000 gives
					// STALE and a null result.
					if (maxAgeMillisecs <= 0
							|| (ageMillis >= 0 && ageMillis <= maxAgeMillisecs)) {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// The audio service is told before the loaded broadcast is sent, and
						// before currentPlaylist is replaced.
						AudioService.onPlaylistLoaded(playlist);
					} else {
						// age of playlist is greater than maximum age, either
						// older than the maxAge or showing as 'from the future'
						// so we mark it as stale
						setStatus(PlaylistStatus.STALE);
					}
				} else if (!loader.isCancelled()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
		} catch (FileNotFoundException e) {
			// Must be caught before IOException, of which it is a subclass.
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}
	
	/**
	 * Retrieves the status of the most-recently completed playlist load
	 * operation from the cache
	 * @param context
	 * @return
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = null;
		prefs = context.getSharedPreferences(CACHE_FILE_NAME,
				Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(STATUS_KEY)) {
			// The stored string must name a PlaylistStatus constant. If a constant is renamed,
			// valueOf will throw on an older stored value.
			result = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY,
					PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}

	private void sendSavedBroadcast(String filename) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcast);
	}


	private void sendErrorBroadcast(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// Reports the status field as it is now, so callers call setStatus before sending.
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			broadcast.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(broadcast);
	}
	
	/**
	 * Stores a key/value pair related to the status of the 
	 * most recently-completed playlist load operation
	 * 
	 * @param key
	 * @param value
	 */
	private void storeStatus(String key, PlaylistStatus value) {
		SharedPreferences prefs = null;
		SharedPreferences.Editor editor = null;
		prefs = getSharedPreferences(CACHE_FILE_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				// commit writes before returning, so a readStatus call made right after setStatus
				// sees the new value.
				editor.commit();
			}
		}
	}
	

	/**
	 * Static, so the playlist outlives any one service instance for as long as the process lives.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null
				|| "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			sendErrorBroadcast(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// The loader is replaced here. onDestroy relies on the SAVING status to avoid
			// cancelling this save.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					sendSavedBroadcast(filename);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					sendErrorBroadcast(filename, null);
				}
			}
		} 
	}

	/**
	 * Keeps the in-memory status and the stored copy in step. Always set status through here.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		storeStatus(STATUS_KEY, status);
	}
	
	/**
	 * Returns the playlist that was most recently loaded/expanded
	 * 
	 * @return
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Check if a playlist is currently being expanded
	 * @return true if a playlist is currently being expanded
	 */
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Check if a playlist is currently being loaded or expanded
	 * @return true if a playlist is currently being loaded or expanded
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Check if a playlist is currently being saved or expanded
	 * @return true if a playlist is currently being saved or expanded
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}	
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A save reuses the loader field, so it is not cancelled while saving.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isPending() || loader.isRunning())){
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		// Gets data from the incoming Intent
		if (intent != null) {
			final String action = intent.getAction();
			
			if (ACTION_LOAD_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// With no max age extra, the limit defaults to one day: 1000*60*60*24 = 86,400,000
				// ms.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000L*60*60*24);
				if (filename == null || "".equals(filename) ) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					sendErrorBroadcast(filename, null);
				} else {
					Playlist playlist ;
					playlist = loadPlaylist(filename, maxAge);
					
					// check for cancellation
					if (cancelled || (loader!=null && loader.isCancelled()) 
							|| (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						sendErrorBroadcast(filename, null);
					} else {
						if (playlist != null) {
							// loaded and ready to go
							if (playlist != null) {

								Intent broadcast = new Intent();
								broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);

								// store the current playlist
								currentPlaylist = playlist;

								// set the filename
								broadcast.putExtra(EXTRA_FILENAME, filename);
								
								// set the basic data for the playlist
								broadcast.putExtra(EXTRA_PLAYLIST_ID,
										playlist.id);

								broadcastManager.sendBroadcast(broadcast);
							}
	
							
						} else {
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The status here is STALE, NOT_FOUND or ERROR_LOADING.
							broadcast.putExtra(EXTRA_STATUS, status.name());
							broadcast.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(broadcast);
						}
					}
				}
			} else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				// Expanding works from the playlist loaded earlier. With none, the request fails
				// at once.
				Playlist previousPlaylist = currentPlaylist;
				String previousPlaylistId = previousPlaylist != null? previousPlaylist.id : null;
				if (previousPlaylist == null) {
					playlist = null;
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendErrorBroadcast(null, null);
				} else {
					// extract all the different resources we need to expand the files
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0) ;
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0) ;
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0) ;
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0) ;
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test. savePlaylist then reports ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					
					if (cancelled) {
						playlist = null;
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendErrorBroadcast(null, previousPlaylist.id);
						return;
					} else if (previousPlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
							// The expander is created with the previous playlist's id and name,
							// and its other metadata is copied below.
							expander = new Playlist.PlaylistExpander(
									previousPlaylist.id, previousPlaylist.name);
							if (expander != null) {
								String [] files = resources.getStringArray(filesResId);
								String [] titles = resources.getStringArray(titlesResId);
								String [] descriptions = resources.getStringArray(descriptionsResId);
								String [] trackTypes = resources.getStringArray(trackTypesResId);
								
								// assign properties of previous playlist to new playlist
								expander.author = previousPlaylist.author;
								expander.copyright = previousPlaylist.copyright;
								expander.description = previousPlaylist.description;
								expander.artwork = previousPlaylist.artwork;

								playlist = expander.expand(files, titles, descriptions, trackTypes).build();
							} 
						}
					}
					
					// check for cancellation
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendErrorBroadcast(null, previousPlaylist.id);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						
						// Receives the expanded playlist, before currentPlaylist is replaced by
						// it.
						AudioService.onPlaylistExpanded(playlist);
						
						if (playlist != null) {

							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);

							// store the current playlist
							currentPlaylist = playlist;
							
							broadcast.putExtra(EXTRA_PLAYLIST_ID,
									playlist.id);
							broadcastManager.sendBroadcast(broadcast);
						}
						// Runs after the expanded broadcast, so listeners get EXPANDED before
						// SAVED or ERROR.
						if (saveAfterExpanding) {
							savePlaylist(playlist, filename);
						}
						
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						sendErrorBroadcast(null, previousPlaylistId);
					}
				}
			} else if (ACTION_SAVE_PLAYLIST.equals(action)) {
				// Marks the save as started before reading currentPlaylist. savePlaylist sets the
				// status again.
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME) ;
				Playlist savePlaylist = currentPlaylist;
				savePlaylist(savePlaylist, filename);
			} else if (ACTION_CANCEL_PLAYLIST.equals(action)) {
				// no-op
			}
		}
	}	
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread while the worker may be busy, so cancellation has to happen
		// here. The CANCEL intent later reaches onHandleIntent and does nothing there.
		if (intent != null && ACTION_CANCEL_PLAYLIST.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		// Hands the intent to the worker queue, including the cancel intent.
		return super.onStartCommand(intent, flags, startId);
	}
	
}
