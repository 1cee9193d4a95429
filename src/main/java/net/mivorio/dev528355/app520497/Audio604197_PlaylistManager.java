/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through local broadcasts. onHandleIntent branches on the intent action.
 * Load reads a file through a Playlist.PlaylistLoader and checks its age, expand rebuilds the
 * current playlist from four string-array resources, and save writes the current playlist to a
 * file. Every status change goes through setStatus, which updates both the volatile field and a
 * SharedPreferences entry, so the static helpers can read progress from other components. The
 * static currentPlaylist carries the result from one request to the next, so expand and save work
 * only after a load or setCurrentPlaylist has set it.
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

public class Audio604197_PlaylistManager extends IntentService {
	/**
	 * 86,400,000 ms. A load intent that lacks EXTRA_MAX_AGE_MILLISECS uses this as its age limit.
	 */
	public static final long MILLISECS_PER_DAY = 24 * 60 * 60 * 1000;
	private static final String ACTION_PREFIX = "net.mivorio.dev528355.app520497.Audio604197.PlaylistManager.";
	private static final String EXTRA_PREFIX = "net.mivorio.dev528355.app520497.PlaylistManager.";
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	public static final String ACTION_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String ACTION_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	public static final String ACTION_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";

    private static final String PREFERENCES = "net.mivorio.dev528355.app520497.Audio604197.PlaylistManager";
	private static final String STATUS_PREF = "STATUS";

    /**
     * Volatile because onStartCommand and onDestroy touch these on the main thread while
     * onHandleIntent uses them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

	private LocalBroadcastManager broadcastManager;

	/**
	 * Static, so the playlist outlives each service instance, which the IntentService stops once
	 * its queue is empty. It lasts as long as the process does.
	 */
	private static Playlist currentPlaylist = null;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a cancel intent in onStartCommand, and read by the load and expand branches.
	 */
	private volatile boolean cancelled;

	public Audio604197_PlaylistManager() {
		super("Audio604197_PlaylistManager");
	}

	/**
	 * A max age of 0 makes loadPlaylist skip the age check, so any file that loads without failure
	 * or cancellation is accepted.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent i = new Intent(ACTION_LOAD, null, context, Audio604197_PlaylistManager.class);
		i.putExtra(EXTRA_FILENAME, filename);
		i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return i;
	}

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Returns a playlist only when the loader neither failed nor was cancelled and the file's
     * timestamp lies within the age limit; otherwise it returns null and the status tells why. For
     * example, with a limit of 86,400,000 and a file written two days earlier, the age is
     * 172,800,000, which is over the limit, so the result is STALE and null. A timestamp in the
     * future gives a negative age and is also STALE.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		loader = new Playlist.PlaylistLoader();
		if (loader == null) {
			return null;
		}

        Playlist result = null;

        try {
            // Taken before load, so the age is measured from the start of the request rather than
            // from when reading finished.
            long now = System.currentTimeMillis();
    		loader.load(this, filename);
            if (!(loader.isCancelled() || loader.hasFailed())) {
                long age = now - loader.timestamp;
                if (maxAgeMillis <= 0 || !(age < 0 || age > maxAgeMillis)) {
                    result = loader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(result);
                } else {
					setStatus(PlaylistStatus.STALE);
                }
            } else if (loader.hasFailed()) {
				setStatus(PlaylistStatus.ERROR_LOADING);
            }
        } catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return result;
	}


	/**
	 * Returns UNKNOWN when nothing has been stored yet. Enum.valueOf throws if the stored string
	 * is not a PlaylistStatus name.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;

  		SharedPreferences sp = context.getSharedPreferences(PREFERENCES, android.content.Context.MODE_PRIVATE);

   		if ((sp != null) && sp.contains(STATUS_PREF)) {
			String stringStatus = sp.getString(STATUS_PREF, PlaylistStatus.UNKNOWN.name());
			result = PlaylistStatus.valueOf(stringStatus);
		}

		return result;
	}


	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Sends the current status name so that receivers can tell the kinds of failure apart;
	 * filename and playlist id are added only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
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
	 * commit writes synchronously, so once this returns, readStatus in any component sees the new
	 * value; blocking here is acceptable on the worker thread.
	 */
	private void putStatusPref(String prefKey, PlaylistStatus status) {
		SharedPreferences sp = getSharedPreferences(PREFERENCES, android.content.Context.MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor spe = sp.edit();
			if (spe != null) {
				spe.putString(prefKey, status.name());
				spe.commit();
			}
		}
	}


	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist or a null or empty filename fails at once with ERROR_SAVING before any write
	 * is attempted. The playlist is wrapped in a new loader, which also replaces the loader field.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if ((playlist == null) || (filename == null) || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);

		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) {
			return;
		}

		try {
    		loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Keeps the in-memory status, which the broadcasts use, and the stored status, which the
	 * static helpers read, in step.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		putStatusPref(STATUS_PREF, status);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}


	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader that is saving is not marked cancelled, so a save in progress is left to finish
		// while the service is destroyed.
		if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if ((expander != null) && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
    protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {	
				setStatus(PlaylistStatus.LOADING);
				Playlist playlist = null;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The fallback of one day applies only to intents built without the extra;
				// createLoadIntent always puts 0.
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MILLISECS_PER_DAY);

                if ((filename == null) || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
                }


				playlist = loadPlaylist(filename, maxAgeMillis);
				// Checked after loading returns, because a cancel intent can arrive on the main
				// thread while load runs; it also catches a cancelled expander left over from an
				// earlier request.
				if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}

                if (playlist != null) {
					if (playlist != null) {
						Intent i = new Intent();          
        				i.setAction(ACTION_PLAYLIST_LOADED);
        				i.addCategory(Intent.CATEGORY_DEFAULT);
               		    // Assigned before the broadcast goes out, so a receiver that calls
               		    // getCurrentPlaylist gets the new playlist.
               		    currentPlaylist = playlist;
        				i.putExtra(EXTRA_FILENAME, filename);
        				i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(i);
					}
                } else {
					Intent i = new Intent();          
        			i.setAction(ACTION_PLAYLIST_NOT_LOADED);
        			i.addCategory(Intent.CATEGORY_DEFAULT);
					// At this point the status is STALE, NOT_FOUND or ERROR_LOADING, as set by
					// loadPlaylist.
					i.putExtra(EXTRA_STATUS, status.name());
        			i.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(i);
                }
            
				return;
			}

			if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Resources resources = null;
				// Expansion starts from whatever the last load, expand or setCurrentPlaylist left
				// here; when it is null, the else branch reports ERROR_EXPANDING with no id.
				Playlist inputPlaylist = currentPlaylist;
				Playlist expandedPlaylist = null;

				if (inputPlaylist != null) {
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            		String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Only an empty string blocks saving here; a null filename passes this test,
					// and savePlaylist then reports ERROR_SAVING.
					boolean save = (!("".equals(filename))) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, inputPlaylist.id);
						return;
					} else if (inputPlaylist != null){
						resources = getResources();
						if (resources != null) {
							expander = new Playlist.PlaylistExpander(inputPlaylist.id, inputPlaylist.name);
							if (expander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								// The expander's constructor takes only the id and name, so the
								// remaining metadata is copied across by hand.
								expander.description = inputPlaylist.description;
								expander.author = inputPlaylist.author;
								expander.category = inputPlaylist.category;
								expander.imageUrl = inputPlaylist.imageUrl;
								expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();		
							}
						}
					}

					// A cancel that arrives during expand is seen only once expand returns, and
					// the result is then discarded.
					if (((expander != null) && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, inputPlaylist.id);
						return;
					}
			            
		            if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(expandedPlaylist);
						if (expandedPlaylist != null) {
							Intent i = new Intent();          
			        		i.setAction(ACTION_PLAYLIST_EXPANDED);
			        		i.addCategory(Intent.CATEGORY_DEFAULT);
	    	    			// Replaced before the optional save, so the save below writes the
	    	    			// expanded playlist, and later save intents do too.
	    	    			currentPlaylist = expandedPlaylist;
							i.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcastManager.sendBroadcast(i);
						}
						
						if (save) {
			        		savePlaylist(expandedPlaylist, filename);					
						}

 	    	        } else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, inputPlaylist.id);
        	    	}
 		        } else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				
				return;

			}

			// Saves currentPlaylist; savePlaylist sets SAVING again on its own, but sets
			// ERROR_SAVING instead for a null playlist or an empty filename.
			if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
        		savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
				return;
			}

			if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand.
			}
		}
	}

	/**
	 * Runs on the main thread as each intent arrives, before the intent is queued, so a cancel can
	 * reach a job already running in onHandleIntent. The cancel intent is still passed to super
	 * and queued, where onHandleIntent does nothing with it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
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

	// Names the screen calls these helpers by.
	static String getPrefix() { return getActionPrefix(); }
	/**
	 * Counts only LOADING and EXPANDING as busy; a save in progress does not count.
	 */
	static boolean isBusy(ContextWrapper context) { return isLoadingOrExpanding(context); }
}
