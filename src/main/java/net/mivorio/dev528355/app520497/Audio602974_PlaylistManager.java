/*
 * Runs playlist jobs one at a time on an IntentService worker thread: LOAD reads a playlist file
 * and checks its age, EXPAND fills the loaded playlist from string-array resources, and SAVE
 * writes it back to a file. The static loadedPlaylist links the steps, so EXPAND and SAVE need a
 * LOAD (or setLoadedPlaylist) first. A CANCEL intent is handled in onStartCommand on the main
 * thread and stops a running job through volatile flags. Each status change goes to
 * SharedPreferences, so other components can read it through the static helpers. Results go out as
 * local broadcasts.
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

public class Audio602974_PlaylistManager extends IntentService {
	// Actions, extras and preference keys
	private static final String ACTION_PREFIX = "net.mivorio.dev528355.app520497.Audio602974.PlaylistManager.";
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	private static final String EXTRA_FILENAME = "net.mivorio.dev528355.app520497.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "net.mivorio.dev528355.app520497.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "net.mivorio.dev528355.app520497.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "net.mivorio.dev528355.app520497.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "net.mivorio.dev528355.app520497.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "net.mivorio.dev528355.app520497.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "net.mivorio.dev528355.app520497.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "net.mivorio.dev528355.app520497.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "net.mivorio.dev528355.app520497.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Name of the SharedPreferences file that holds the single STATUS key written by setStatus and
	 * read by readStatus.
	 */
	private static final String PREFS = "net.mivorio.dev528355.app520497.Audio602974.PlaylistManager";
	private static final String PLAYLIST_STATUS_PREFERENCE_ID = "STATUS";

	// Declared variables	
	private volatile Playlist.PlaylistLoader playlistLoader;
	/**
	 * Both workers are kept in volatile fields so onStartCommand and onDestroy on the main thread
	 * can cancel the one the worker thread is running.
	 */
	private volatile Playlist.PlaylistExpander playlistExpander;

	/**
	 * Set only by a CANCEL intent and never reset, so it stays true for the rest of this service
	 * instance's life.
	 */
	private volatile boolean cancelled;

	private LocalBroadcastManager broadcastManager;
	
	/**
	 * In-memory copy of the last status; broadcastError and broadcastPlaylistNotLoaded read it, so
	 * setStatus must run before they do.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Static so it outlives a single service instance and the intent that set it: LOAD and EXPAND
	 * store into it, and EXPAND and SAVE read from it.
	 */
	private static Playlist loadedPlaylist;

	
	/**
	 * Builds a LOAD intent with an explicit zero max age, so the service's one-day default is
	 * never used for these loads.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio602974_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		
		long maxAgeMillisecs = 0l; // 0 disables the age check when loading

		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, maxAgeMillisecs);

		return intent;
	}
	
		
	
	public Audio602974_PlaylistManager() {
		super("Audio602974_PlaylistManager");
	}

	
	// Called when PlaylistManager is first created
	@Override
	public void onCreate() {
		super.onCreate();
		
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	
	// Called when PlaylistManager finishes
	@Override
	public void onDestroy() {
		// A loader that is still pending or running is marked cancelled, except while status is
		// SAVING, so a save that is in progress is left to finish.
		if (this.status != PlaylistStatus.SAVING
				&& this.playlistLoader != null
				&& (this.playlistLoader.isPending() || this.playlistLoader.isRunning())) {
			this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		
		if (this.playlistExpander != null
				&& (this.playlistExpander.isRunning() || this.playlistExpander.isPending())) {
			this.playlistExpander.cancel();
		}
		
		super.onDestroy();
	}

	
	// Called when PlaylistManager receives an intent and executes actions based on the action specified in the intent 
	@Override
	protected void onHandleIntent(Intent workIntent) {
		String action = null;
		String filename = null;
		int filesXmlResId = 0;
		int titlesXmlResId = 0;
		int descriptionsXmlResId = 0;
		int trackTypesXmlResId = 0;
		long maxAgeMillisecs = 0;		

		Playlist playlist = null;

		
		// Gets the action from the incoming intent
		if (workIntent != null) {
			action = workIntent.getAction();
		}
		
		
		//////////////////////////////////////
		// Load a playlist from a local file
		//////////////////////////////////////
		if (ACTION_LOAD.equals(action)) {
			// LOADING is written first, so isLoadingOrExpanding reports true for the whole load.
			this.setStatus(PlaylistStatus.LOADING);

			filename = workIntent.getStringExtra(EXTRA_FILENAME);
			
			// The default applies only when the extra is absent: 1*24*60*60*1000 = 86,400,000 ms.
			maxAgeMillisecs = workIntent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1*24*60*60*1000l); // cache for maximum 1 day
			
			// A null or empty name ends the job with ERROR_LOADING and no loader is created.
			if (filename == null || "".equals(filename)) {
				this.setStatus(PlaylistStatus.ERROR_LOADING);
				
				this.broadcastError(filename, null);
				
				return;
			}

			////////////////////////////
			// Load playlist from a file
			////////////////////////////
			playlist = this.loadPlaylist(filename, maxAgeMillisecs);


			////////////////////////////////////////////////////////////////
			// If not cancelled, broadcast loaded or not loaded message
			////////////////////////////////////////////////////////////////
			if (!this.cancelled
					&& (this.playlistLoader == null || !this.playlistLoader.isCancelled())
					&& (this.playlistExpander == null || !this.playlistExpander.isCancelled())) {
				// Reached only when none of the three cancel flags is set; a null result means
				// loadPlaylist has already set NOT_FOUND, STALE or ERROR_LOADING.
				if (playlist != null) {
					broadcastPlaylistLoaded(playlist, filename);
				} else {
					this.broadcastPlaylistNotLoaded(filename);
					
				} 
			} else {
				// Any cancel flag overrides the result, so even a playlist that loaded is reported
				// as an error with CANCELLED_LOADING.
				this.setStatus(PlaylistStatus.CANCELLED_LOADING);
				
				this.broadcastError(filename, null);
			}
			
		//////////////////////////
		// Expand a loaded playlist
		//////////////////////////
		} else if (ACTION_EXPAND.equals(action)) {
			this.setStatus(PlaylistStatus.EXPANDING);
			
			// Expansion works on whatever the last LOAD or EXPAND stored; with nothing stored, the
			// job ends below with ERROR_EXPANDING and an error broadcast that carries neither a
			// filename nor an ID.
			Playlist sourcePlaylist = Audio602974_PlaylistManager.loadedPlaylist;
			if (sourcePlaylist != null) {
				playlist = sourcePlaylist;
				String playlistId = playlist.id;
			
				filesXmlResId = workIntent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				titlesXmlResId = workIntent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				descriptionsXmlResId = workIntent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				trackTypesXmlResId = workIntent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				
				filename = workIntent.getStringExtra(EXTRA_FILENAME);
				
				// An empty filename disables the follow-up save whatever the extra says; a null
				// filename does not, and savePlaylist then rejects it with ERROR_SAVING.
				boolean secondTimeOven = "".equals(filename) ? false : workIntent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			
				// When cancelled, report it and stop without an expanded playlist
				if (this.cancelled) {
					this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					
					this.broadcastError(null, playlist.id);
					
					playlist = null;

					return;
				} else if (playlist != null) {
				
					/////////////////////////////////////////////////////////
					// Read files, titles and descriptions from XML resources
					/////////////////////////////////////////////////////////
					Resources resources = this.getResources();
					if (resources != null) {
			
						// prepare PlaylistManager for expanding
						this.playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
						if (this.playlistExpander == null) {
							this.setStatus(PlaylistStatus.ERROR_EXPANDING);
							
							this.broadcastError(null, playlist.id);

							return;
						}
									
						// Each ID must name a string-array resource; a missing extra leaves it at
						// 0, which is not a valid resource ID, so getStringArray throws
						// Resources.NotFoundException.
						String[] files = resources.getStringArray(filesXmlResId);
						String[] titles = resources.getStringArray(titlesXmlResId);
						String[] descriptions = resources.getStringArray(descriptionsXmlResId);
						String[] trackTypes = resources.getStringArray(trackTypesXmlResId);
						
						// The expanded playlist is built by a new expander, so the URL prefixes of
						// the source playlist are copied over before expanding.
						this.playlistExpander.audioDataUrlPrefix = playlist.audioDataUrlPrefix;
						this.playlistExpander.imageDataUrlPrefix = playlist.imageDataUrlPrefix;
						this.playlistExpander.imageUrlPrefix = playlist.imageUrlPrefix;
						this.playlistExpander.videoDataUrlPrefix = playlist.videoDataUrlPrefix;
						
						// Replaces the local reference with the newly built playlist;
						// loadedPlaylist still holds the source until the success path below.
						playlist = this.playlistExpander.expand(files, titles, descriptions, trackTypes).build();
						
					} else {
						playlist = null;					
					}
				}
				
				// This checks the expander's own flag, set by onStartCommand or onDestroy while
				// expand was running; it uses the ID taken from the source playlist.
				if (this.playlistExpander != null && this.playlistExpander.isCancelled()) {
					this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					
					this.broadcastError(null, playlistId);
	
					return;					
				}
				
				if (playlist != null) {
					this.setStatus(PlaylistStatus.EXPANDED);

					// AudioService receives the expanded playlist.
					AudioService.onPlaylistExpanded(playlist);
					
					if (playlist != null) {							
						// Broadcast PLAYLIST_EXPANDED intent
						Intent localIntent = new Intent();
						localIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED");
						localIntent.addCategory(Intent.CATEGORY_DEFAULT);

						// Stored before the broadcast, so a receiver that calls getLoadedPlaylist
						// gets the expanded playlist, and a later SAVE writes it.
						Audio602974_PlaylistManager.loadedPlaylist = playlist;

						localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						this.broadcastManager.sendBroadcast(localIntent);
					}
					
					// The save runs in this same job, so status moves from EXPANDED straight to
					// SAVING and then to SAVED or ERROR_SAVING.
					if (secondTimeOven) {
						this.savePlaylist(playlist, filename); // will set this.status to PlaylistStatus.SAVING and then either PlaylistStatus.SAVED or PlaylistStatus.ERROR_SAVING
					}							
				} else {
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);

					this.broadcastError(null, playlistId);
				}
				
			} else {
				this.setStatus(PlaylistStatus.ERROR_EXPANDING);
				
				this.broadcastError(null, null);
			} 
			
		//////////////////////////////////
		// Save a loaded and expanded playlist
		//////////////////////////////////
		} else if (ACTION_SAVE.equals(action)) {
			// SAVE writes whatever loadedPlaylist holds at this point, expanded or not.
			this.setStatus(PlaylistStatus.SAVING);
			
			playlist = Audio602974_PlaylistManager.loadedPlaylist;
			
			filename = workIntent.getStringExtra(EXTRA_FILENAME);
			
			this.savePlaylist(playlist, filename); // will set this.status either to PlaylistStatus.SAVED or PlaylistStatus.ERROR_SAVING
		} else if (ACTION_CANCEL.equals(action)) {
			// Cancelling is handled in onStartCommand(), nothing is left to do here
			return;
		} 
	}

	
	/**
	 * Wraps the playlist in a new loader and writes it to the named file, setting SAVED and
	 * broadcasting the filename on success, or setting ERROR_SAVING and broadcasting an error on a
	 * null playlist, empty name or IOException.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			this.setStatus(PlaylistStatus.ERROR_SAVING);
			
			this.broadcastError(filename, null);
			
			return;
		}

		this.setStatus(PlaylistStatus.SAVING);
		
		// Create a loader holding the playlist and write it to the file
		this.playlistLoader = new Playlist.PlaylistLoader(playlist);

		// Storing the loader in the field lets onStartCommand mark it cancelled; onDestroy skips
		// it because status is SAVING here.
		if (this.playlistLoader == null) {
			return;
		}
		
		try {
			this.playlistLoader.save(this, filename);

			this.setStatus(PlaylistStatus.SAVED);
			
			this.broadcastPlaylistSaved(filename);
		} catch (IOException e) {
			e.printStackTrace();

			this.setStatus(PlaylistStatus.ERROR_SAVING);
			
			this.broadcastError(filename, null);
		}

	}

	
	private void broadcastPlaylistSaved(String filename) {
		// Broadcast PLAYLIST_SAVED intent
		Intent localIntent = new Intent();
		localIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_SAVED");
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);

		localIntent.putExtra(EXTRA_FILENAME, filename);
		this.broadcastManager.sendBroadcast(localIntent);
	}
	
	
	/**
	 * Sends the current status name, plus whichever of filename and playlist ID is not null, so
	 * receivers tell failures apart by status.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent localIntent = new Intent();

		localIntent.setAction(ACTION_PREFIX + "broadcast.ERROR");
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
			
		localIntent.putExtra(EXTRA_STATUS, this.status.name());
		if (filename != null) localIntent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null) localIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

		this.broadcastManager.sendBroadcast(localIntent);
	}
	
	
	private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
		if (playlist != null) {
			Intent localIntent = new Intent();

			localIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_LOADED");
			localIntent.addCategory(Intent.CATEGORY_DEFAULT);

			// The playlist is stored before sending, so it is already in place when a receiver
			// reacts to PLAYLIST_LOADED.
			Audio602974_PlaylistManager.loadedPlaylist = playlist;

			localIntent.putExtra(EXTRA_FILENAME, filename);
			localIntent.putExtra(Audio602974_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);

			this.broadcastManager.sendBroadcast(localIntent);
		}
	}
	
	
	/**
	 * The status extra holds whatever loadPlaylist left: NOT_FOUND, STALE or ERROR_LOADING.
	 */
	private void broadcastPlaylistNotLoaded(String filename) {
		Intent localIntent = new Intent();

		localIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
			
		localIntent.putExtra(EXTRA_STATUS, this.status.name());

		localIntent.putExtra(EXTRA_FILENAME, filename);
		this.broadcastManager.sendBroadcast(localIntent);
	}
	
	
	// Loads a playlist from a local file; returns null when the file is missing, stale,
	// unreadable or loading was cancelled
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		
		this.playlistLoader = new Playlist.PlaylistLoader();
		
		if (this.playlistLoader == null) {
			return playlist;
		}
		
		try {
			// The current time is read before load, so the time spent reading the file does not
			// count toward its age.
			long fileTimeMillisecs = System.currentTimeMillis();

			this.playlistLoader.load(this, filename);
			
			// If cancelled, return null
			if (this.playlistLoader.isCancelled() || this.playlistLoader.hasFailed()) {
				// A failure gives ERROR_LOADING. On cancel the status stays LOADING here;
				// onHandleIntent then reports it as cancelled.
				if (this.playlistLoader.hasFailed()) {
					this.setStatus(PlaylistStatus.ERROR_LOADING);
				}
				return playlist;
			}
			
			// For example, with a one-day limit of 86,400,000 ms and a file timestamp 90,000,000
			// ms earlier, the age is 90,000,000, above the limit, so the result is STALE.
			long fileAgeMillisecs = fileTimeMillisecs - this.playlistLoader.timestamp;

			// A zero or negative limit skips the check; a negative age, from a timestamp later
			// than now, also counts as stale.
			if (maxAgeMillisecs > 0 && (fileAgeMillisecs < 0 || fileAgeMillisecs > maxAgeMillisecs)) {
				this.setStatus(PlaylistStatus.STALE);
				
				return playlist;
			}
				
			playlist = this.playlistLoader.getPlaylist(this);
			
			this.setStatus(PlaylistStatus.FRESH);
			
			AudioService.onPlaylistLoaded(playlist);
		} catch (FileNotFoundException e) {
			this.setStatus(PlaylistStatus.NOT_FOUND);
			
			return playlist;
		} catch (IOException e) {
			e.printStackTrace();
			
			this.setStatus(PlaylistStatus.ERROR_LOADING);
		} 
		
		return playlist;
	}
	
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread before the intent is queued, so a CANCEL reaches
		// a job that onHandleIntent is still running instead of waiting behind it.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			this.cancelled = true;
			
			if (this.playlistLoader != null) {
				this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			
			if (this.playlistExpander != null) {
				this.playlistExpander.cancel();
			}
			
			// The CANCEL intent is still passed to super below and queued, and onHandleIntent just
			// returns for it.
			this.stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	
	/**
	 * Reads the stored status without a service instance; a missing key gives UNKNOWN, and the
	 * stored name is converted back with valueOf.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		// Stored Preferences
		SharedPreferences prefs = context.getSharedPreferences(Audio602974_PlaylistManager.PREFS, Context.MODE_PRIVATE);

		if (prefs != null) {		
			if (prefs.contains(PLAYLIST_STATUS_PREFERENCE_ID)) {
				String statusName = prefs.getString(PLAYLIST_STATUS_PREFERENCE_ID, PlaylistStatus.UNKNOWN.name());
				status = PlaylistStatus.valueOf(statusName);
			}
		}
		
		return status;			
	}
	
	
	private void writeStatusPref(String key, PlaylistStatus status) {
		SharedPreferences prefs = this.getSharedPreferences(Audio602974_PlaylistManager.PREFS, MODE_PRIVATE);

		if (prefs != null) {		
			SharedPreferences.Editor prefsEditor = prefs.edit();
			
			if (prefsEditor != null) {
				prefsEditor.putString(key, status.name());
				
				// commit writes synchronously, so the status is stored before the next step of the
				// job runs.
				prefsEditor.commit();
			}
		}
	}
	
	
	/**
	 * Every status change goes through here, so the field and the stored preference change
	 * together.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		
		this.writeStatusPref(PLAYLIST_STATUS_PREFERENCE_ID, status);
	}

	
	public static String getActionPrefix() {
    	return ACTION_PREFIX;
    }


	static Playlist getLoadedPlaylist() {
		return Audio602974_PlaylistManager.loadedPlaylist;
	}
	
	
	static void setLoadedPlaylist(Playlist playlist) {
		Audio602974_PlaylistManager.loadedPlaylist = playlist;
	}
	
	
	/**
	 * These helpers read the stored status rather than the field, so they answer from any
	 * component, even when no service instance exists.
	 */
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
}
