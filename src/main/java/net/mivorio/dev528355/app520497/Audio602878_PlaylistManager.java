/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * and reports each outcome to in-app receivers through local broadcasts. Each step records a
 * PlaylistStatus in a volatile field and also in a private SharedPreferences file, so the static
 * isLoading, isExpanding and isSaving helpers can check progress from any ContextWrapper without a
 * reference to the service. A loaded or expanded playlist is kept in a static field that EXPAND
 * and SAVE later read, so both report an error unless a LOAD or setLastPlaylist has supplied one.
 * CANCEL intents are caught in onStartCommand on the main thread, which flags the service and
 * cancels the current loader or expander while the worker may still be busy.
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

public class Audio602878_PlaylistManager extends IntentService {

	// the playlist loader/builder
	private volatile Playlist.PlaylistLoader loader ;

	// the playlist track expander
	private volatile Playlist.PlaylistExpander expander;

	// the most recently loaded or expanded playlist
	private static Playlist lastPlaylist;

	// the most recent status of the playlist manager
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	// true if the manager has been cancelled
	private volatile boolean cancelled;

	// sends the local broadcasts
	private LocalBroadcastManager broadcaster;

	public Audio602878_PlaylistManager() {
		super("Audio602878_PlaylistManager");
	}

	/**
	 * Builds an explicit LOAD intent for this service; a max age of 0 makes loadPlaylist accept
	 * the file whatever its timestamp, while a LOAD intent without this extra gets a one day limit
	 * in onHandleIntent.
	 */
	static Intent createLoadIntent(final Context context, final String filename) {
		final Intent res = new Intent("net.mivorio.dev528355.app520497.Audio602878.PlaylistManager.action.LOAD", null, context, Audio602878_PlaylistManager.class);
		res.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.FILENAME", filename);
		res.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L); // infinite
		return res;
	}

	/**
	 * Returns the action prefix required for actions used to communicate with this Service.
	 */
	public static String getActionPrefix() {
		return "net.mivorio.dev528355.app520497.Audio602878.PlaylistManager.";
	}

	/**
	 * Returns null when the loader is cancelled, fails, finds the file stale or missing, or
	 * throws. The status field says which, except that a cancel without an exception leaves the
	 * status as the caller set it.
	 */
	private Playlist loadPlaylist(final String file, final long maxAgeMillis) {
		Playlist res = null;
		this.loader = new Playlist.PlaylistLoader();
		if (this.loader != null) {
			try {
				// The time is taken before loading, so the age is measured from the start of the
				// load.
				final long now = System.currentTimeMillis();
				this.loader.load(this, file);
				if (!this.loader.isCancelled() && !this.loader.hasFailed()) { // tested in case cancelled
					final long age = now - this.loader.timestamp;
					// Example: with a max age of 86400000 and a timestamp two days old, age is
					// 172800000, past the limit, so the status is STALE and null is returned; a
					// timestamp later than now gives a negative age and is also STALE unless the
					// max age is 0 or less.
					if (maxAgeMillis <= 0L || (age >= 0 && age <= maxAgeMillis)) {
						res = this.loader.getPlaylist(this);
						this.setStatus(PlaylistStatus.FRESH);
						// AudioService is told before onHandleIntent stores lastPlaylist and
						// broadcasts.
						AudioService.onPlaylistLoaded(res);
					} else {
						this.setStatus(PlaylistStatus.STALE);
					}
				} else if (!this.loader.isCancelled()) {
					this.setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (final FileNotFoundException e) {
				this.setStatus(PlaylistStatus.NOT_FOUND);
			} catch (final IOException e) {
				e.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return res;
	}

	static PlaylistStatus readStatus(ContextWrapper c) {
	    PlaylistStatus res = PlaylistStatus.UNKNOWN;
	    SharedPreferences p = c.getSharedPreferences("net.mivorio.dev528355.app520497.Audio602878.PlaylistManager", Context.MODE_PRIVATE);
        if (p != null && p.contains("STATUS")) {
            // A missing key leaves UNKNOWN; valueOf throws IllegalArgumentException if the stored
            // text is not a constant name.
            res = PlaylistStatus.valueOf(p.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return res;
	}
	
	static void setLastPlaylist(final Playlist playlist) {
		Audio602878_PlaylistManager.lastPlaylist = playlist;
	}
	
	/**
	 * Broadcasts an intent indicating a playlist has been saved.
	 */
	private void broadcastPlaylistSaved(final String filename) {
        // broadcast the "playlist saved" event
        final Intent bc = new Intent(); 
        bc.setAction("net.mivorio.dev528355.app520497.Audio602878.PlaylistManager.broadcast.PLAYLIST_SAVED"); 
        bc.addCategory(Intent.CATEGORY_DEFAULT);
        bc.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.FILENAME", filename);
        this.broadcaster.sendBroadcast(bc);
	}
	
	/**
	 * Broadcasts an intent indicating an error has occurred.
	 */
	private void broadcastError(final String filename, final String playlistId) {
        final Intent bc = new Intent(); 
        bc.setAction("net.mivorio.dev528355.app520497.Audio602878.PlaylistManager.broadcast.ERROR"); 
        bc.addCategory(Intent.CATEGORY_DEFAULT);
        // The status name lets receivers tell which failure occurred.
        bc.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.STATUS", this.status.name());
        if (filename != null) {
        	bc.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
        	bc.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        this.broadcaster.sendBroadcast(bc);
	}
	
	private void savePlaylist(final Playlist inputPlaylist, final String filename) {
        // A null playlist, or a null or empty filename, skips saving and falls through to
        // ERROR_SAVING and an error broadcast carrying the given filename.
        if (inputPlaylist != null && filename != null && !"".equals(filename)) {
            this.setStatus(PlaylistStatus.SAVING);
            // The field is replaced so onDestroy and a CANCEL act on the loader that is saving.
            this.loader = new Playlist.PlaylistLoader(inputPlaylist);
            if (this.loader == null) {
                return;
            }
            try {
                this.loader.save(this, filename);
                this.setStatus(PlaylistStatus.SAVED);
                this.broadcastPlaylistSaved(filename);
                // Returning skips the error reporting below; an IOException falls through to it.
                return;
            } catch (final IOException e) {
                e.printStackTrace();
            }
        }
        this.setStatus(PlaylistStatus.ERROR_SAVING);
        this.broadcastError(filename, null);
	}
	
    private void setStatus(final PlaylistStatus status_) {
    	this.status = status_;
    	// Each change is written with commit, which is synchronous, so readStatus in another
    	// component sees it once setStatus returns.
    	this.writeStatusPreference("STATUS", status_);
    }
	
    private void writeStatusPreference(final String key, final PlaylistStatus status_) {
        SharedPreferences p = this.getSharedPreferences(
        		"net.mivorio.dev528355.app520497.Audio602878.PlaylistManager", 
        		Context.MODE_PRIVATE);
        if (p != null) {
            SharedPreferences.Editor e = p.edit();
            if (e != null) {
            	e.putString(key, status_.name());
                e.commit();
            }
        }
    }
    
	/**
	 * Returns the last playlist loaded or expanded by this service, or null if there was no such.
	 */
	static Playlist getLastPlaylist() {
		return Audio602878_PlaylistManager.lastPlaylist;
	}
	
	static boolean isExpanding(final ContextWrapper c) {
		return readStatus(c) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoading(final ContextWrapper c) {
        PlaylistStatus status = readStatus(c);
        // EXPANDING also counts as loading here.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSaving(final ContextWrapper c) {
        PlaylistStatus status = readStatus(c);
        // EXPANDING also counts as saving here.
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
        this.broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A loader is left alone while the status is SAVING; otherwise a pending or running loader
		// is marked cancelled, and the expander is cancelled in either case.
		if (this.status != PlaylistStatus.SAVING) {
	        if (this.loader != null && (this.loader.isPending() || this.loader.isRunning())) {
	        	this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	        }
		}
        if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
        	this.expander.cancel();
        }
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			Intent bc;
			Playlist pl;
			String filename;
			if ("net.mivorio.dev528355.app520497.Audio602878.PlaylistManager.action.LOAD".equals(action)) {
				// LOADING is recorded before the filename is checked, so a missing filename moves
				// straight on to ERROR_LOADING.
				this.setStatus(PlaylistStatus.LOADING);
				filename = intent.getStringExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.FILENAME");
				// A LOAD intent without this extra gets a one day limit.
				final long maxAgeMillis = intent.getLongExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L); // default 1 day
		        if (filename != null && !"".equals(filename)) {
					pl = this.loadPlaylist(filename, maxAgeMillis);
			        // Cancellation is tested first because loadPlaylist returns null on cancel
			        // without setting a status; the service flag, the loader and any earlier
			        // expander all count.
			        if (this.cancelled || (this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
			        	this.setStatus(PlaylistStatus.CANCELLED_LOADING);
			            this.broadcastError(filename, null);
			        } else if (pl != null) {
	                	if (pl != null) {
		                	// broadcast the "playlist loaded" event
	    					bc = new Intent(); 
	    					bc.setAction("net.mivorio.dev528355.app520497.Audio602878.PlaylistManager.broadcast.PLAYLIST_LOADED"); 
	    					bc.addCategory(Intent.CATEGORY_DEFAULT);
	                		// Stored so later EXPAND and SAVE requests work on this playlist.
	                		Audio602878_PlaylistManager.lastPlaylist = pl;
		                	bc.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.FILENAME", filename);
		                	bc.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.PLAYLIST_ID", pl.id);
		                	this.broadcaster.sendBroadcast(bc);
	                	}
			        } else {
		                // broadcast the "playlist not loaded" event
						bc = new Intent(); 
						bc.setAction("net.mivorio.dev528355.app520497.Audio602878.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"); 
						bc.addCategory(Intent.CATEGORY_DEFAULT);
		            	// Carries the status loadPlaylist left, such as STALE or NOT_FOUND, so
		            	// receivers can tell why nothing loaded.
		            	bc.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.STATUS", this.status.name());
		            	bc.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.FILENAME", filename);
		                this.broadcaster.sendBroadcast(bc);
			        }
				} else {
		        	this.setStatus(PlaylistStatus.ERROR_LOADING);
		            this.broadcastError(filename, null);
				}
			} else if ("net.mivorio.dev528355.app520497.Audio602878.PlaylistManager.action.EXPAND".equals(action)) {
				this.setStatus(PlaylistStatus.EXPANDING);
				pl = null;
				// Expansion starts from the last loaded or expanded playlist; without one the
				// status becomes ERROR_EXPANDING and an error is broadcast with no id.
				Playlist oldPlaylist = Audio602878_PlaylistManager.getLastPlaylist();
				if (oldPlaylist != null) {
					final String id = oldPlaylist.id;

					// normal configuration properties
					final int oldFilesResId = intent.getIntExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.FILES_RES_ID", 0);
					final int oldTitlesResId = intent.getIntExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int oldDescrsResId = intent.getIntExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int oldTypesResId = intent.getIntExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String file = intent.getStringExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.FILENAME");
					// Saving happens only when the flag is true and the filename is not empty; a
					// null filename passes this test, but savePlaylist then reports ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(file) && intent.getBooleanExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

				    // A CANCEL received earlier stops here before any expander is built.
				    if (this.cancelled) {
			        	this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			            this.broadcastError(null, oldPlaylist.id);
			        	return;
				    } else if (oldPlaylist != null) {
				    	final Resources r = this.getResources();
				    	if (r != null) {
				    		// create the expander and run it
				            this.expander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.name);
					    	if (this.expander != null) {
					            final String[] oldFilesArray = r.getStringArray(oldFilesResId);
					            final String[] oldTitlesArray = r.getStringArray(oldTitlesResId);
					            final String[] oldDescrsArray = r.getStringArray(oldDescrsResId);
					            final String[] oldTypesArray = r.getStringArray(oldTypesResId);
						    	// The expander starts from the old playlist's current files,
						    	// titles, descriptions and types.
						    	this.expander.files = oldPlaylist.files;
						    	this.expander.titles = oldPlaylist.titles;
						    	this.expander.descriptions = oldPlaylist.descriptions;
						    	this.expander.types = oldPlaylist.types;
					    		pl = this.expander.expand(oldFilesArray, oldTitlesArray, oldDescrsArray, oldTypesArray).build();
					    	}
				    	}
				    }
				    // Checked after expand returns, since a CANCEL can arrive while the expansion
				    // runs.
				    if (this.expander != null && this.expander.isCancelled()) {
		            	this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		                this.broadcastError(null, id);
				    } else if (pl != null) {
				    	this.setStatus(PlaylistStatus.EXPANDED);
				    	
	                	// AudioService receives the expanded playlist object, before
	                	// lastPlaylist is replaced.
	                	AudioService.onPlaylistExpanded(pl);
	                	
	                	if (pl != null) {
		        	    	// broadcast the "playlist expanded" event
		    				bc = new Intent(); 
		    				bc.setAction("net.mivorio.dev528355.app520497.Audio602878.PlaylistManager.broadcast.PLAYLIST_EXPANDED"); 
		    				bc.addCategory(Intent.CATEGORY_DEFAULT);
		            		// Replacing lastPlaylist means a later SAVE writes the expanded
		            		// playlist.
		            		Audio602878_PlaylistManager.lastPlaylist = pl;
		                	bc.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.PLAYLIST_ID", pl.id);
		                	this.broadcaster.sendBroadcast(bc);
	                	}
				        if (saveAfterExpanding) {
		            		// savePlaylist sets SAVING and then SAVED or ERROR_SAVING, replacing
		            		// EXPANDED.
		            		this.savePlaylist(pl, file);
				        }
				    } else {
				        // broadcast the "playlist load error"
				    	this.setStatus(PlaylistStatus.ERROR_EXPANDING);
		                this.broadcastError(null, id);
				    }
				} else {
			    	this.setStatus(PlaylistStatus.ERROR_EXPANDING);
	                this.broadcastError(null, null);
				}
			} else if ("net.mivorio.dev528355.app520497.Audio602878.PlaylistManager.action.SAVE".equals(action)) {
				// savePlaylist sets SAVING again; with no last playlist or no filename it reports
				// ERROR_SAVING.
				this.setStatus(PlaylistStatus.SAVING);
        		this.savePlaylist(Audio602878_PlaylistManager.lastPlaylist, intent.getStringExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.FILENAME"));
			} else if ("net.mivorio.dev528355.app520497.Audio602878.PlaylistManager.action.CANCEL".equals(action)) {
				// handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
	        if ("net.mivorio.dev528355.app520497.Audio602878.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
	        	// This runs on the main thread before the intent is queued, so the flag reaches a
	        	// worker still busy with an earlier intent; the CANCEL intent itself later reaches
	        	// onHandleIntent, which does nothing with it.
	        	this.cancelled = true;
	        	if (this.loader != null) {
	        		this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	        	}
	        	if (this.expander != null) {
	        		this.expander.cancel();
	        	}
			    this.stopSelf();
	        }
		}
		// The superclass still queues the intent for onHandleIntent, CANCEL included.
		return super.onStartCommand(intent, flags, startId);
	}
}
