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

import net.mivorio.dev528355.app520497.Playlist.PlaylistExpander;
import net.mivorio.dev528355.app520497.Playlist.PlaylistLoader;
import net.mivorio.dev528355.app520497.Playlist.PlaylistLoader.LoaderState;

/**
 * An IntentService that loads, expands and saves playlists on its worker thread
 * and reports the results with local broadcasts.
 * The current status is also kept in shared preferences.
 * 
 * The actions are 
 * <ul>
 * <li> LOAD, which loads and parses the playlist
 * <li> EXPAND, which instantiates parameterized items
 * and broadcasts the PLAYLIST_EXPANDED broadcast
 * <li> SAVE, which saves an already-loaded playlist
 * <li> CANCEL, which cancels expanding or loading
 * </ul>
 * <p/>
 * The extras are 
 * 	<ul>
 * 	<li>FILENAME
 *  <li>PLAYLIST_ID, which arrives with broadcasts  
 *  <li>MAX_AGE_MILLISECS, which is the maximum age of a loaded playlist
 *  <li>FILES_RES_ID, which is the parameterized fileNames resource id
 *  <li>TITLES_RES_ID, which is the parameterized titles resource id
 *  <li>DESCRIPTIONS_RES_ID, which is the parameterized descriptions resource id
 *  <li>TRACK_TYPES_RES_ID, which is the parameterized streamTypes resource id
 *  <li>SAVE_AFTER_EXPANDING, which performs a save after expanding, if set to true
 * </ul>
 * <p/>
 * The broadcasts are 
 * 	<ul>
 * 	<li>PLAYLIST_LOADED, which sets FILENAME and PLAYLIST_ID extras
 * 	<li>PLAYLIST_NOT_LOADED, which sets STATUS and FILENAME extras
 *  <li>PLAYLIST_EXPANDED, which sets PLAYLIST_ID extra
 *  <li>PLAYLIST_SAVED, which sets FILENAME extra
 *  <li>ERROR, which sets the STATUS extra and, where known, FILENAME and PLAYLIST_ID extras
 * </ul>
 */
public class Audio602834_PlaylistManager extends IntentService {
	/**
	 * These fields are volatile because CANCEL writes them from the main thread in onStartCommand
	 * while onHandleIntent reads them on the worker thread.
	 */
	private volatile PlaylistLoader loader;
	private volatile PlaylistExpander expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;
	
	/*
	 * The last loaded or expanded playlist, shared across service instances.
	 */
	private static Playlist sharedPlaylist;
	/**
	 * Once CANCEL sets this flag it stays set for the rest of this service instance's life.
	 */
	private volatile boolean cancelled;
	
	public static String getActionPrefix() {
		return "net.mivorio.dev528355.app520497.Audio602834.PlaylistManager.";
	}
	
	/**
	 * Creates an Intent that loads the given playlist file.
	 */
	static Intent createLoadIntent(Context context, 
			String fileName) {
		// A max age of 0 makes this load skip the staleness check in loadPlaylist.
		Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, context, Audio602834_PlaylistManager.class);
		intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.FILENAME", fileName);
		// A max age of 0 disables the staleness check
		intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.MAX_AGE_MILLISECS", 0l);
		return intent;
	}
	
	public Audio602834_PlaylistManager() {
		super("Audio602834_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	/**
	 * Runs on the worker thread and handles the LOAD, EXPAND and SAVE actions.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String name = intent.getAction();
			if ((getActionPrefix() + "action.LOAD").equals(name)) {
				setStatus(PlaylistStatus.LOADING);
				String 		fileName = 						intent.getStringExtra(
										"net.mivorio.dev528355.app520497.PlaylistManager.extra.FILENAME");
				// If the extra is absent, the max age defaults to 86400000 ms, which is 24 hours.
				long expirationIntervalMs = (long) intent.getLongExtra(
										"net.mivorio.dev528355.app520497.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				if (fileName == null || "".equals(fileName)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
					return;
				}
				
				// The cancel check comes after loading, so a CANCEL that arrives mid-load wins
				// over a good result, and the playlist is never made current.
				Playlist playlist = loadPlaylist(fileName, expirationIntervalMs);
				
				// Check still not cancelled, either before or while loading.
				if ((cancelled) || 
					(loader != null && loader.isCancelled()) ||
					(expander != null && expander.isCancelled())
				) { 
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(fileName, null);
					return; 
				}
				// The STATUS extra is whatever loadPlaylist left: STALE, NOT_FOUND or
				// ERROR_LOADING.
				if (playlist == null) {
					Intent localIntent = new Intent(); 
					localIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
					localIntent.addCategory(Intent.CATEGORY_DEFAULT);
					localIntent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.STATUS", status.name());
					localIntent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.FILENAME", fileName);
					broadcastManager.sendBroadcast(localIntent);
					return; 
				}
				if (playlist != null) {
					Intent localIntent = new Intent(); 
					localIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
					localIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The playlist is made current before the broadcast, so receivers that call
					// getCurrentPlaylist see the new playlist.
					setCurrentPlaylist(playlist);
					localIntent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.FILENAME", fileName);
					localIntent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
					broadcastManager.sendBroadcast(localIntent);
				}
			}
			else if ((getActionPrefix() + "action.EXPAND").equals(name)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				Playlist sourcePlaylist = getCurrentPlaylist();
				
				/*
				 * Without a loaded base playlist there is nothing to expand.
				 */
				if (sourcePlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return; 
				}
				
				String sourcePlaylistId = sourcePlaylist.id;
				// Missing resource id extras default to 0, and getStringArray throws
				// Resources.NotFoundException for id 0, so all four extras must be supplied.
				int fileNamesResId = (int) intent.getIntExtra(
						"net.mivorio.dev528355.app520497.PlaylistManager.extra.FILES_RES_ID", 0);
				int titlesResId = (int) intent.getIntExtra(
						"net.mivorio.dev528355.app520497.PlaylistManager.extra.TITLES_RES_ID", 0);
				int descriptionsResId = (int) intent.getIntExtra(
						"net.mivorio.dev528355.app520497.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				int trackTypesResId = (int) intent.getIntExtra(
						"net.mivorio.dev528355.app520497.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				String 	saveAsFileName = 						intent.getStringExtra(
						"net.mivorio.dev528355.app520497.PlaylistManager.extra.FILENAME");
				// An empty file name turns saving off whatever SAVE_AFTER_EXPANDING says; a null
				// name does not, and savePlaylist then reports ERROR_SAVING.
				boolean saveAfterExpansion = ("".equals(saveAsFileName)) ? 
						false :
						intent.getBooleanExtra(
								"net.mivorio.dev528355.app520497.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
				
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, sourcePlaylist.id);
					return;
				}
				else if (sourcePlaylist != null) {

					Resources currentResources = getResources();
					if (currentResources != null) {
						expander = new PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);
						if (expander != null) {

							String[] fileNames = currentResources
								.getStringArray(fileNamesResId);
							String[] titles = currentResources
								.getStringArray(titlesResId);
							String[] descriptions = currentResources
								.getStringArray(descriptionsResId);
							String[] streamTypes = currentResources
								.getStringArray(trackTypesResId);
							// Default objects for parameterized tracks
							
							expander.artist 	= sourcePlaylist.artist;
							expander.genre = sourcePlaylist.genre;
							expander.album= sourcePlaylist.album;
							expander.coverArt = sourcePlaylist.coverArt;	
							
							playlist = expander.expand(fileNames, titles, descriptions,
								streamTypes)
								.build();	
						}

					}
				}

				// Check still not cancelled, either before or while expanding.
				if ((this.expander != null && this.expander.isCancelled())) { 
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, sourcePlaylistId);
					return; 
				}
				if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);

					// Notify AudioService
					AudioService.onPlaylistExpanded(playlist);

					if (playlist != null) {
						Intent localIntent = new Intent();
						localIntent.setAction(getActionPrefix()
								+ "broadcast.PLAYLIST_EXPANDED");
						localIntent.addCategory(Intent.CATEGORY_DEFAULT);
						setCurrentPlaylist(playlist);
						// Sets the playlist Id to the id of the new playlist,
						// not the id of the base playlist.
						localIntent.putExtra(
								"net.mivorio.dev528355.app520497.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
						broadcastManager.sendBroadcast(localIntent);
					}
					// Saving runs after PLAYLIST_EXPANDED is sent, so the final persisted status
					// is SAVED or ERROR_SAVING rather than EXPANDED.
					if (saveAfterExpansion) {
						savePlaylist(playlist, saveAsFileName);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, sourcePlaylistId);
				}
			}
			else if ((getActionPrefix() + "action.SAVE").equals(name)) {
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = getCurrentPlaylist();
				
				String 	fileName = 						intent.getStringExtra(
						"net.mivorio.dev528355.app520497.PlaylistManager.extra.FILENAME");
				
				// With no current playlist or no FILENAME extra, savePlaylist reports
				// ERROR_SAVING.
				savePlaylist(playlist, fileName);
			}
			else if ((getActionPrefix() + "action.CANCEL").equals(name)) {
				// Cancelling is handled in onStartCommand
				;
			}
		}
	}

	/**
	 * Handles CANCEL right away, before it is queued for the worker thread.
	 */
	@Override
	public int onStartCommand(Intent cancelIntent, int flags, int startId) {
		if (cancelIntent != null) {
			String name = cancelIntent.getAction();
			// This runs on the main thread, so a CANCEL takes effect while the worker is still
			// busy with an earlier intent.
			if ((getActionPrefix() + "action.CANCEL").equals(name)) {
				cancelled = true;
				if (loader != null) 	loader.state = LoaderState.CANCELLED;
				if (expander != null) 	expander.cancel();
				// stopSelf() without a start id ends the service, so intents still queued are not
				// handled.
				stopSelf();
			}
		}
		// CANCEL is still queued by the superclass and reaches onHandleIntent, where it does
		// nothing.
		return super.onStartCommand(cancelIntent, flags, startId);
	}
	
	// Reads class state
	static Playlist getCurrentPlaylist() {
		return sharedPlaylist;
	}
	
	// Changes class state
	static void setCurrentPlaylist(Playlist sharedPlaylist) {
		Audio602834_PlaylistManager.sharedPlaylist = sharedPlaylist;
	}
	private void savePlaylist(Playlist playlist, String fileName) {
		
		// Every early return still persists a status and broadcasts ERROR, so callers always get a
		// reply.
		if (playlist == null || fileName == null || "".equals(fileName)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
			return;
		}
		
		setStatus(PlaylistStatus.SAVING);
		// Wraps the playlist in a loader to use its save method
		loader = new PlaylistLoader(playlist);
		if (loader == null)
			return;
		try {
			loader.save(this, fileName);
			setStatus(PlaylistStatus.SAVED);
			broadcastSaved(fileName);
			return;
		} catch (IOException e) {
			e.printStackTrace();
			// Ignores the error and sets the status below
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);
	}
	private Playlist loadPlaylist(String fileName, long expirationIntervalMs) {
		
		loader = new PlaylistLoader();
		if (loader != null)
			try {
				
				// Age is measured from the time before loading starts. For example, with a max of
				// 86400000 ms and a file written 25 hours ago, the age is 90000000 ms and the file
				// is STALE.
				long currentMs = System.currentTimeMillis();
				
				loader.load(this, fileName);
				// A cancelled or failed load returns null; only a failed one changes the status.
				if (loader.hasFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);
				if (loader.isCancelled() || (loader.hasFailed())) 
					return null; 
				
				long age = currentMs - loader.timestamp;
				// A negative age, meaning a timestamp in the future, also counts as stale.
				if  ((expirationIntervalMs > 0) && (age < 0 || age > expirationIntervalMs)) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				
				Playlist playlist = loader.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				
				// Notify AudioService
				AudioService.onPlaylistLoaded(playlist);
				
				return playlist;
			} catch (FileNotFoundException e) {
				// FileNotFoundException is caught before IOException because it is a subclass and
				// must map to NOT_FOUND.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}

		return null;
	}
	
	// Changes the status and persists it
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus("STATUS", status);
	}
	
	/**
	 * Status persisted in shared preferences
	 */

	// Reads class state
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context.
				getSharedPreferences("net.mivorio.dev528355.app520497.Audio602834.PlaylistManager", Context.MODE_PRIVATE);
		
		if (preferences != null &&  preferences.contains("STATUS")) {
			String statusName = preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			// valueOf throws IllegalArgumentException if the stored name is no longer a
			// PlaylistStatus constant, so renaming a constant breaks stored values.
			status = PlaylistStatus.valueOf(statusName);
		}
		return status;
	}
	
	// Changes class state
	private void saveStatus(String name, PlaylistStatus status) {
		SharedPreferences preferences = getSharedPreferences("net.mivorio.dev528355.app520497.Audio602834.PlaylistManager", Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(name, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * These read the persisted status, so they reflect the last value written by any service
	 * instance.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = Audio602834_PlaylistManager.readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING) ? true : false;
	}
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = Audio602834_PlaylistManager.readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING) ? true : false;
	}
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = Audio602834_PlaylistManager.readStatus(context);
		return (status == PlaylistStatus.EXPANDING) ? true : false;
	}
	
	/**
	 * Local broadcasts reporting results.
	 */
	private void broadcastSaved(String fileName) {
		Intent localIntent = new Intent(); 
		localIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		localIntent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.FILENAME", fileName);
		broadcastManager.sendBroadcast(localIntent);
	}
	private void broadcastError(String fileName, String playlistId) {
		Intent localIntent = new Intent(); 
		localIntent.setAction(getActionPrefix() + "broadcast.ERROR");
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// STATUS is read from the field when the broadcast is built, so setStatus must be called
		// before broadcastError.
		localIntent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.STATUS", status.name());
		if (fileName != null) localIntent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.FILENAME", fileName);
		if (playlistId != null) localIntent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		broadcastManager.sendBroadcast(localIntent);
	}
	
	/**
	 * Cancels a load or expansion that is still running when the service is destroyed.
	 */
	@Override
	public void onDestroy() {
		// A loader in use for saving is left running so a save in progress can finish.
		if (this.status != PlaylistStatus.SAVING) {
			PlaylistLoader loader = this.loader;
			if (loader != null) 
				if (loader.isPending() || loader.isRunning())
					loader.state = LoaderState.CANCELLED;
		}
		PlaylistExpander expander = this.expander;
		if (expander != null) 
			if (expander.isPending() || expander.isRunning())
				expander.cancel();
		super.onDestroy();
	}
}
