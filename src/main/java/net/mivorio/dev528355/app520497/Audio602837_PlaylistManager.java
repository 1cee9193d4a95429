/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each result as a local broadcast. A loaded or expanded playlist is kept in a static
 * slot that later expand and save requests read from. Every step records a PlaylistStatus in this
 * instance and in private SharedPreferences, so the static helpers can report progress from other
 * components. A cancel intent sets flags on the main thread that the worker checks after loading
 * or expanding.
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

public class Audio602837_PlaylistManager extends IntentService {

	/**
	 * Volatile because the worker thread assigns these while onStartCommand and onDestroy read
	 * them on the main thread.
	 */
	private volatile Playlist.PlaylistLoader _loader;
	private volatile Playlist.PlaylistExpander _expander;
	private volatile boolean _cancelled;
	private volatile PlaylistStatus _status = PlaylistStatus.UNKNOWN;

	private LocalBroadcastManager _bcast;
	/**
	 * Static, so it is shared across service instances in the process and survives the service
	 * stopping, but it is not persisted; setSavedPlaylist can also replace it from outside.
	 */
	private static Playlist _savedPlaylist;

	private static final String PREFS_NAME = "net.mivorio.dev528355.app520497.Audio602837.PlaylistManager";

	static final String ACTION_LOAD_PLAYLIST = "net.mivorio.dev528355.app520497.Audio602837.PlaylistManager.action.LOAD";
	static final String ACTION_CANCEL = "net.mivorio.dev528355.app520497.Audio602837.PlaylistManager.action.CANCEL";
	public static final String ACTION_EXPAND_PLAYLIST = "net.mivorio.dev528355.app520497.Audio602837.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE_PLAYLIST = "net.mivorio.dev528355.app520497.Audio602837.PlaylistManager.action.SAVE";

	public static final String ERRORCATEGORY = "android.intent.category.DEFAULT";
	public static final String ACTION_BCAST_NOTLOADED = "net.mivorio.dev528355.app520497.Audio602837.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String ACTION_BCAST_ERROR = "net.mivorio.dev528355.app520497.Audio602837.PlaylistManager.broadcast.ERROR";
	public static final String ACTION_BCAST_PLAYLISTSAVED = "net.mivorio.dev528355.app520497.Audio602837.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String ACTION_BCAST_PLAYLISTLOADED = "net.mivorio.dev528355.app520497.Audio602837.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String ACTION_BCAST_PLAYLISTEXPANDED = "net.mivorio.dev528355.app520497.Audio602837.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

	static final String EXTRA_PLAYLIST_FILENAME = "net.mivorio.dev528355.app520497.PlaylistManager.extra.FILENAME";
	static final String EXTRA_PLAYLIST_MAX_AGE_MS = "net.mivorio.dev528355.app520497.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_PLAYLIST_STATUS = "net.mivorio.dev528355.app520497.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = "net.mivorio.dev528355.app520497.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_FILES_RES_ID = "net.mivorio.dev528355.app520497.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "net.mivorio.dev528355.app520497.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "net.mivorio.dev528355.app520497.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "net.mivorio.dev528355.app520497.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "net.mivorio.dev528355.app520497.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * 24 h in ms (86,400,000); used only when a load intent carries no max-age extra.
	 */
	static final long DEFAULT_MAX_AGE = 24 * 3600 * 1000;

	static Intent createLoadIntent(Context c, String filename) {
		Intent i = new Intent(ACTION_LOAD_PLAYLIST, null, c, Audio602837_PlaylistManager.class);
		i.putExtra(EXTRA_PLAYLIST_FILENAME, filename);
		// A max age of 0 turns off the staleness check in loadPlaylist, because that check needs
		// maxAge > 0.
		i.putExtra(EXTRA_PLAYLIST_MAX_AGE_MS, 0L);
		return i;
	}


	public Audio602837_PlaylistManager() {
		super("Audio602837_PlaylistManager");
	}

	public static String getActionPrefix() {
		return "net.mivorio.dev528355.app520497.Audio602837.PlaylistManager.";
	}

	static Playlist getSavedPlaylist() {
		return _savedPlaylist;
	}

	static void setSavedPlaylist(Playlist p) {
		_savedPlaylist = p;
	}

	/**
	 * Returns UNKNOWN until setStatus has written the key. Stored strings come from
	 * PlaylistStatus.name(), so valueOf maps them back.
	 */
	static PlaylistStatus getStatus(ContextWrapper cw) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = cw.getSharedPreferences(PREFS_NAME,
                Context.MODE_PRIVATE);
		if(prefs != null) {
			if(prefs.contains("STATUS")) {
				status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	static boolean isExpanding(ContextWrapper cw) {
		return getStatus(cw) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = getStatus(cw);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = getStatus(cw);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}

    @Override
    public void onCreate() {
        super.onCreate();
        _bcast = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // stop any unfinished work unless a save is in progress
        if(_status != PlaylistStatus.SAVING && _loader != null && (_loader.isPending() || _loader.isRunning())) {
            _loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if(_expander != null && (_expander.isPending() || _expander.isRunning())) {
            _expander.cancel();
        }
        super.onDestroy();
    }

	/**
	 * Returns null on cancel, failure, staleness or a missing file. The status set here tells the
	 * caller which case happened.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		_loader = new Playlist.PlaylistLoader();

		Playlist p = null;
		if(_loader != null) {
			try {
				// Captured before load, so time spent loading does not count toward the age.
				long now = System.currentTimeMillis();

				_loader.load(this, filename);
				if(_loader.isCancelled()) {
					return null;
				}
				if(_loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					return null;
				}

				long age = now - _loader.timestamp;
				// A timestamp in the future gives a negative age and is also treated as stale.
				// Example: maxAge 86,400,000 and a file saved 25 h ago gives age 90,000,000, so
				// STALE.
				if((maxAge > 0) && (age < 0 || age > maxAge)) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				p = _loader.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(p);
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return p;

	}

	/**
	 * Runs on the main thread before the intent is queued, so a cancel reaches work already
	 * running on the worker thread. super then queues the cancel intent, which onHandleIntent
	 * ignores.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags,
			int startId) {
		if( intent != null) {
			String action = intent.getAction();
			if(ACTION_CANCEL.equals(action)) {
				_cancelled = true;
				if(_loader != null) {
					_loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if(_expander != null) {
					_expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

    @Override
    protected void onHandleIntent(Intent intent) {
    	if(intent != null) {
    		final String action = intent.getAction();
    		if(ACTION_LOAD_PLAYLIST.equals(action)) {
    			// Set before validation so isLoadingOrExpanding reports true while the request is
    			// in progress.
    			setStatus(PlaylistStatus.LOADING);
    			final String filename = intent.getStringExtra(EXTRA_PLAYLIST_FILENAME);
    			long maxAge = intent.getLongExtra(EXTRA_PLAYLIST_MAX_AGE_MS, DEFAULT_MAX_AGE);
    			if(filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
    				return;
    			}
    			Playlist p = loadPlaylist(filename, maxAge);
    			// The expander is checked as well, so a cancel from an earlier expand in this
    			// instance also ends the load.
    			if(_cancelled || (_loader != null && _loader.isCancelled()) ||
    					(_expander != null && _expander.isCancelled())) {
    				setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
    				return;
    			}
    			if(p != null) {
    				if(p != null) {
    					Intent broadcastIntent = new Intent();
    					broadcastIntent.setAction(ACTION_BCAST_PLAYLISTLOADED);
    					broadcastIntent.addCategory(ERRORCATEGORY);
						// Stored so that later EXPAND and SAVE requests work on this playlist.
						_savedPlaylist = p;
    					broadcastIntent.putExtra(EXTRA_PLAYLIST_FILENAME, filename);
    					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, p.id);
    					_bcast.sendBroadcast(broadcastIntent);
    				}
    			} else {
					Intent broadcastIntent = new Intent();
        			broadcastIntent.setAction(ACTION_BCAST_NOTLOADED);
        			broadcastIntent.addCategory(ERRORCATEGORY);
					// The status name (for example STALE, NOT_FOUND or ERROR_LOADING) tells
					// receivers why no playlist came back.
					broadcastIntent.putExtra(EXTRA_PLAYLIST_STATUS, _status.name());
					broadcastIntent.putExtra(EXTRA_PLAYLIST_FILENAME, filename);
					_bcast.sendBroadcast(broadcastIntent);
    			}
    		} else if(ACTION_EXPAND_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expanding needs a playlist from an earlier load or expand, or one set through
				// setSavedPlaylist.
				Playlist source = _savedPlaylist;
				if(source == null) {
    				setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
    				return;
				}
				Playlist expanded = null;
				String playlistId = source.id;
				// Each of these four ids must name a string array resource, because they are
				// passed straight to getStringArray.
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_PLAYLIST_FILENAME);
				// An empty filename disables saving. A null filename still reads the flag, and
				// savePlaylist then fails with ERROR_SAVING.
				boolean saveAfterExpanding = "".equals(filename) ? false :
						intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
    			if(_cancelled) {
    				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, source.id);
    				return;
    			} else if(source != null) {
    				Resources res = getResources();
            		if(res != null) {
            			_expander = new Playlist.PlaylistExpander(source.id, source.name);
            			if(_expander != null) {
	            			String[] files = res.getStringArray(filesResId);
	            			String[] titles = res.getStringArray(titlesResId);
	            			String[] descriptions = res.getStringArray(descriptionsResId);
	            			String[] trackTypes = res.getStringArray(trackTypesResId);
	            			// Copies the source's location and metadata so the expanded playlist
	            			// keeps them.
	            			_expander.baseDir = source.baseDir;
	            			_expander.listingUrl = source.listingUrl;
	            			_expander.extras = source.extras;
	            			_expander.flags = source.flags;
	            			expanded = _expander.expand(files, titles, descriptions, trackTypes).build();
            			}
            		}
    			}
    			if(_expander != null && _expander.isCancelled()) {
    				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
    				return;
    			}
    			if(expanded != null) {
    				setStatus(PlaylistStatus.EXPANDED);
    				AudioService.onPlaylistExpanded(expanded);
    				Playlist expandPlaylist = expanded;
    				
    				if(expandPlaylist != null) {
    					Intent broadcastIntent = new Intent();
    					broadcastIntent.setAction(ACTION_BCAST_PLAYLISTEXPANDED);
    					broadcastIntent.addCategory(ERRORCATEGORY);
						// Replaces the stored playlist with the expanded one, so a later SAVE
						// writes the expanded version.
						_savedPlaylist = expandPlaylist;
    					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandPlaylist.id);
    					_bcast.sendBroadcast(broadcastIntent);
    				}
    				if(saveAfterExpanding) {
    					// The status moves from EXPANDED to SAVING, then to SAVED or ERROR_SAVING.
    					savePlaylist(expandPlaylist, filename);
    				}
    			} else {
    				setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
    	    		return;
    			}
    		} else if(ACTION_SAVE_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever playlist the last load or expand stored.
				final Playlist savedPlaylist = _savedPlaylist;
				String filename = intent.getStringExtra(EXTRA_PLAYLIST_FILENAME);
				savePlaylist(savedPlaylist, filename);
			} else if(ACTION_CANCEL.equals(action)) {
    			// handled in onStartCommand
    		}
    	}
    	
    }
    
    private void savePlaylist(final Playlist p, String filename) {
    	if(p == null || filename == null || "".equals(filename)) {
    		setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
    		return;
    	}
    	setStatus(PlaylistStatus.SAVING);
		// Assigned to _loader so onDestroy sees it and, because the status is SAVING, leaves it
		// running.
		_loader = new Playlist.PlaylistLoader(p);
    	if(_loader == null) {
    		return;
    	}
		try {
			_loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
			return;
		} catch (IOException e) {
			e.printStackTrace();
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
    }
    
    /**
     * The field serves this instance's broadcasts. The preference lets the static helpers read the
     * status without a service instance.
     */
    private void setStatus(PlaylistStatus status) {
        _status = status;
        savePreference("STATUS",status);
    }
    
    private void savePreference(String key,PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME,
                Context.MODE_PRIVATE);
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString(key,status.name());
                // commit writes synchronously, so a static getStatus call sees the new value as
                // soon as this returns.
                editor.commit();
            }
       }
    }

    /**
     * The status is always attached. The filename and id are attached only when known.
     */
    private void broadcastError(String filename, String playlistId) {
    	Intent broadcastIntent = new Intent();
    	broadcastIntent.setAction(ACTION_BCAST_ERROR);
    	broadcastIntent.addCategory(ERRORCATEGORY);
		broadcastIntent.putExtra(EXTRA_PLAYLIST_STATUS, _status.name());
		if(filename != null) {
    		broadcastIntent.putExtra(EXTRA_PLAYLIST_FILENAME, filename);
		}
		if(playlistId != null) {
    		broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		_bcast.sendBroadcast(broadcastIntent);
    }

    private void broadcastPlaylistSaved(String filename) {
    	Intent broadcastIntent = new Intent();
    	broadcastIntent.setAction(ACTION_BCAST_PLAYLISTSAVED);
    	broadcastIntent.addCategory(ERRORCATEGORY);
		broadcastIntent.putExtra(EXTRA_PLAYLIST_FILENAME, filename);
		_bcast.sendBroadcast(broadcastIntent);
    }

	// Names the screen calls these helpers by.
	static void setPending(Playlist p) { setSavedPlaylist(p); }
	static Playlist takePending() { return getSavedPlaylist(); }
	static Intent buildLoadIntent(Context c, String filename) { return createLoadIntent(c, filename); }
	static String getPrefix() { return getActionPrefix(); }
	/**
	 * Checks only the static slot and ignores its argument.
	 */
	static boolean isPlaylistReady(ContextWrapper cw) { return getSavedPlaylist() != null; }
	/**
	 * Returns true while the status is SAVING or EXPANDING, not after SAVED.
	 */
	static boolean isSavedAlready(ContextWrapper cw) { return isSavingOrExpanding(cw); }
}
