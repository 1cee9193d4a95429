/*
 * Runs playlist work on the IntentService worker thread: loading a playlist from a file, expanding
 * the current playlist from four string-array resources, and saving it to a file, with results
 * reported as app-local broadcasts. A successful load or expansion is stored in the static
 * currentPlaylist, and the expand and save actions read it from there, so a load has to come
 * first. Every status change goes through setStatus, which updates the instance field and also
 * writes the value to shared preferences, so the static is...() helpers can query progress without
 * a service instance. A cancel intent is handled in onStartCommand on the main thread: it sets a
 * flag and cancels the loader or expander, and the worker checks these after its work returns.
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

/**
  Loads, expands, and saves playlists.
**/
public class Audio604158_PlaylistManager extends IntentService
{
  /**
   * The name passed to the superclass is used to name the worker thread that runs onHandleIntent.
   */
  public Audio604158_PlaylistManager()
  {
    super("Audio604158_PlaylistManager");
  }   
  
  /*
    Constants
  */
  private static final String ACTION_PREFIX = getActionPrefix();
  // Public actions for starting the manager to load, expand, or save a playlist.
  private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";  
  /**
   * Each action's string is ACTION_PREFIX plus a suffix, and onHandleIntent and onStartCommand
   * dispatch by comparing against these exact strings.
   */
  private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";  
  private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
  private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";  
  // Extras use a prefix without the "Audio604158." part.
  private static final String EXTRA_PREFIX = "net.mivorio.dev528355.app520497.PlaylistManager.extra.";
  /**
   * Package-visible, unlike the other extras, so other classes in the package can read the
   * filename from these intents and broadcasts.
   */
  static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";       
  private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";     
  private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
  private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID"; 
  private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID"; 
  private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
  private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";   
  private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";      
  private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
  // Broadcasts messages that notify the caller when a playlist is loaded, saved, or unable to load, expand, or save.
  private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
  private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";  
  private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";   
  private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";    
  private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";  
  private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";    

  /*
    Fields
  */
  private static Playlist currentPlaylist = null; // the currently loaded (and possibly expanded) playlist
  /**
   * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;    
  private LocalBroadcastManager broadcastManager;
  /**
   * Kept as fields rather than locals so onStartCommand and onDestroy, on the main thread, can
   * cancel whichever one the worker is running.
   */
  private volatile Playlist.PlaylistLoader loader;  
  private volatile Playlist.PlaylistExpander expander;
  /**
   * Set only by a cancel intent, and only for this instance, so a newly created service starts
   * with false.
   */
  private volatile boolean cancelled;  

  /*
    Public methods
  */
  static Intent createLoadIntent(Context context, String filename)
  {
    Intent intent = new Intent(ACTION_LOAD, null, context, Audio604158_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, filename);
    // A max age of 0 turns off the staleness check in loadPlaylist, which applies it only when the
    // age is above 0; the one-day default in onHandleIntent applies only when this extra is
    // missing.
    long maxAgeMillisecs = 0L;
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, maxAgeMillisecs); // if existing playlist is this old, don't use it
    return intent;
  }

  public static String getActionPrefix()
  {
    return "net.mivorio.dev528355.app520497.Audio604158.PlaylistManager.";
  }

  /**
   * Returns null on a stale, failed, missing or cancelled load; the status it set (STALE,
   * ERROR_LOADING, NOT_FOUND) tells which, while a cancelled load leaves LOADING for
   * onHandleIntent to replace.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
  {
    Playlist playlist = null;
    // Stored before load starts so a cancel arriving during the load can reach it.
    loader = new Playlist.PlaylistLoader();
    if (loader != null)
    {
      try
      {
        // Taken before the load so the time spent loading does not count toward the age.
        long now = System.currentTimeMillis();
        loader.load(this, filename);
        if (!loader.isCancelled() && !loader.hasFailed())
        { 
          long ageMillisecs = now - loader.timestamp;
          // A negative age (timestamp after now) also counts as stale. Example: with max age
          // 86400000 and a timestamp 90000000 ms before now, the age exceeds the limit, so STALE
          // is set and null is returned.
          if  (maxAgeMillisecs > 0 && (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs))
          {
            setStatus(PlaylistStatus.STALE);
          }
          else
          {
            playlist = loader.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            // AudioService is told only about a fresh load, not about stale or failed ones.
            AudioService.onPlaylistLoaded(playlist);
          }
        }
        else if (loader.hasFailed())
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
      }

      catch (FileNotFoundException ex)
      {
        // This catch must stay before the IOException catch, since FileNotFoundException is a
        // subclass and would otherwise be unreachable.
        setStatus(PlaylistStatus.NOT_FOUND);
      }

      catch (IOException ex)
      {
        ex.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return playlist;
  }    
    
  /**
    Reads the playlist status from preferences.
  */
  static PlaylistStatus readStatus(ContextWrapper contextWrapper)
  {
    PlaylistStatus status = PlaylistStatus.UNKNOWN; // default
    // The preferences file name is ACTION_PREFIX without its trailing dot; saveStatus must use the
    // same name for this read to find the stored status.
    SharedPreferences prefs = contextWrapper.getSharedPreferences(ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1), Context.MODE_PRIVATE);
    if (prefs != null)
    {
      if (prefs.contains("STATUS"))
      {
        // valueOf needs the stored string to be the name of a PlaylistStatus constant, as written
        // by saveStatus, or it throws IllegalArgumentException.
        status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
      }
    }  
    return status; 
  }
  
  private void broadcastPlaylistSaved(String filename)
  {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_PLAYLIST_SAVED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_FILENAME, filename); // the filename the playlist was saved to
    broadcastManager.sendBroadcast(intent);    
  }
  
  private void broadcastError(String filename, String alternatePlaylistId)
  {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_ERROR);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    // Sends the status already set by the caller, so callers must call setStatus before this to
    // report the right failure.
    intent.putExtra(EXTRA_STATUS, status.name());
    if (filename != null)
    {
      intent.putExtra(EXTRA_FILENAME, filename); // filename tried to load or being saved to
    }
    if (alternatePlaylistId != null)
    {
      intent.putExtra(EXTRA_PLAYLIST_ID, alternatePlaylistId); // alternate id if no filename  
    }
    broadcastManager.sendBroadcast(intent);    
  }  
    
  /**
    Persists the specified status value.
  */
  private void saveStatus(String key, PlaylistStatus status)
  {
    SharedPreferences prefs = getSharedPreferences(ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1), Context.MODE_PRIVATE);
    if (prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null)
      {
        editor.putString(key, status.name());    
        // commit writes synchronously, so the status is stored before any broadcast that follows
        // it.
        editor.commit();
      }
    }  
  }

  static void setCurrentPlaylist(Playlist playlist)
  {
    // Static, so the value is shared by every service instance in the process and outlives a
    // single onHandleIntent call.
    currentPlaylist = playlist;
  }

  private void savePlaylist(Playlist playlist, String filename)
  {
    boolean result = false;
    // A null playlist, or a null or empty filename, skips saving and falls through to the
    // ERROR_SAVING branch below.
    if (playlist != null && filename != null && !"".equals(filename))
    {
      setStatus(PlaylistStatus.SAVING);
      loader = new Playlist.PlaylistLoader(playlist);
      if (loader == null)
      {
        return;
      }
      try
      {
        loader.save(this, filename);
        // Set only if save returns without throwing, so any IOException leads to ERROR_SAVING and
        // an error broadcast.
        result = true;
      }
      catch (IOException e)
      {
        e.printStackTrace();
      }
      if (result)
      {
        setStatus(PlaylistStatus.SAVED);
        broadcastPlaylistSaved(filename); 
      }
    }
    if (!result)
    {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    }
  }    

  private void setStatus(PlaylistStatus status)
  {
    this.status = status; // member variable for this instance only
    saveStatus("STATUS", status); // persisted between states of the application
  }
  
  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }
  
  static boolean isExpanding(ContextWrapper contextWrapper)
  {
    // These helpers read the persisted status, not an instance field, so any component can call
    // them without a reference to the service.
    return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
  }  

  static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
  {
    PlaylistStatus status = readStatus(contextWrapper);
    return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
  }
  
  static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
  {
    PlaylistStatus status = readStatus(contextWrapper);
    return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
  }  

  /*
    Member methods
  */
  @Override
  public void onCreate()
  {
    super.onCreate();
    // Created here, before any intent is handled, because every broadcast in this class goes
    // through it.
    broadcastManager = LocalBroadcastManager.getInstance(this); // App-local broadcasts
  }  
  
  @Override
  public void onDestroy()
  {
    // A loader running a save is left alone, so destroying the service does not cancel a save in
    // progress; an expander is cancelled in every case.
    if (status != PlaylistStatus.SAVING)
    {
      if (loader != null)
      {
        if (loader.isPending() || loader.isRunning())
        {
          loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
      }
    }
    if (expander != null)
    {
      if (expander.isPending() || expander.isRunning())
      {
        expander.cancel();
      }
    }    
    super.onDestroy();
  }  

  @Override
  protected void onHandleIntent(Intent intent)
  {    
    if (intent != null)
    {
      String action = intent.getAction();
      if (ACTION_LOAD.equals(action)) 
      {
        setStatus(PlaylistStatus.LOADING);
        String filename = intent.getStringExtra(EXTRA_FILENAME);  
        // The default of 86400000 ms (24 hours) applies only when the intent has no max-age extra.
        long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
        if (filename == null || "".equals(filename))
        {
          setStatus(PlaylistStatus.ERROR_LOADING); 
          broadcastError(filename, null);
        }
        else
        {
          Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
          // Cancellation is checked first, so a cancelled load reports CANCELLED_LOADING even if a
          // playlist came back. An expander left in the field by an earlier expand is checked too.
          if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
          {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null); 
          }
          else if (playlist == null)
          {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // Carries the status loadPlaylist set, so receivers can tell a stale file from a
            // missing or unreadable one.
            broadcastIntent.putExtra(EXTRA_STATUS, status.name());            
            broadcastIntent.putExtra(EXTRA_FILENAME, filename); 
            broadcastManager.sendBroadcast(broadcastIntent);    
          } 
          else if (playlist != null)
          {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // Assigned before the broadcast so receivers calling getCurrentPlaylist get the new
            // playlist.
            currentPlaylist = playlist;
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);   
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(broadcastIntent);          
          }
        }
      }
      else if (ACTION_EXPAND.equals(action)) 
      {
        setStatus(PlaylistStatus.EXPANDING);
        // Read once so the expansion works on a single playlist even if another thread replaces
        // the static field meanwhile.
        Playlist existingPlaylist = currentPlaylist;  // save to use now for expanding
        String playlistId = null;
        Playlist playlist = null;
        int filesResId = 0;
        int titlesResId = 0;
        int descriptionsResId = 0;
        int trackTypesResId = 0;
        String filename = "";
        boolean saveAfterExpanding = false;            
        if (existingPlaylist != null)
        {
          playlistId = existingPlaylist.id;
          // filesResId, titlesResId, descriptionsResId, trackTypesResId required for expanding
          filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          // These four ids must name real string-array resources, because getStringArray throws
          // Resources.NotFoundException for an unknown id such as the default 0.
          trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
          // optional filename for saving expanded playlist
          filename = intent.getStringExtra(EXTRA_FILENAME);
          // A missing filename extra gives null, which fails this test, so the boolean extra
          // decides; savePlaylist then rejects the null name with ERROR_SAVING.
          if ("".equals(filename))
          {
            saveAfterExpanding = false;
          }
          else
          {
            saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
          }
          // This checks only the flag set by a cancel intent that came before expansion begins; a
          // cancel during expansion is caught by the expander check after it.
          if (cancelled)
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, existingPlaylist.id);
            return;
          }
          else
          {
            if (existingPlaylist != null)
            {
              Resources res = getResources();
              if (res != null)
              {
                // Stored in the field before expand runs so a cancel intent or onDestroy can
                // cancel it.
                expander = new Playlist.PlaylistExpander(existingPlaylist.id, existingPlaylist.name);
                if (expander != null)
                {
                  String[] files = res.getStringArray(filesResId);
                  String[] titles = res.getStringArray(titlesResId);
                  String[] descriptions = res.getStringArray(descriptionsResId);
                  String[] trackTypes = res.getStringArray(trackTypesResId);
                  // The expander copies the metadata from the existing playlist; only the track
                  // arrays come from resources.
                  expander.description = existingPlaylist.description;
                  expander.author = existingPlaylist.author;
                  expander.imageUrl = existingPlaylist.imageUrl;
                  expander.copyright = existingPlaylist.copyright;
                  playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                }
              }
            }
          }
        }
        else
        {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
          return;
        }
        
        // Checked before the result, so a cancelled expansion reports CANCELLED_EXPANDING even if
        // build returned a playlist.
        if (expander != null && expander.isCancelled())
        {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, playlistId); 
        } 
        else
        {
          if (playlist != null)
          {
            setStatus(PlaylistStatus.EXPANDED);
            // AudioService is notified with the expanded playlist, not the one from before
            // expansion.
            AudioService.onPlaylistExpanded(playlist); // notify the music service, using the *expanded* playlist
            if (playlist != null)
            {
              Intent broadcastIntent = new Intent();
              broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
              broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
              currentPlaylist = playlist; // replace the existing playlist in the static field with the expanded instance
              broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id); 
              broadcastManager.sendBroadcast(broadcastIntent);
            }
            // Saving runs after the expanded broadcast, so the status moves EXPANDED, SAVING, then
            // SAVED or ERROR_SAVING.
            if (saveAfterExpanding)
            {
              savePlaylist(playlist, filename); // setSaving state, save, and broadcast state           
            }
          }
          else
          {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId); 
          }
        }         
      } 
      else if (ACTION_SAVE.equals(action)) 
      {
        // savePlaylist sets SAVING again; if no playlist has been loaded, currentPlaylist is null
        // and this ends in ERROR_SAVING with an error broadcast.
        setStatus(PlaylistStatus.SAVING);        
        savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
      }       
      else if (ACTION_CANCEL.equals(action)) 
      {
        // handled in onStartCommand
      } 
    }
  }
  
  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    if (intent != null)
    {
      // A cancel is handled here because onStartCommand runs on the main thread as soon as the
      // intent arrives, while onHandleIntent would run it only after the current work finishes.
      if (ACTION_CANCEL.equals(intent.getAction()))
      {
        cancelled = true;
        if (loader != null)
        {
          loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }  
        if (expander != null)
        {
          expander.cancel();
        }  
        // Stopping the service leads to onDestroy, which also cancels the loader unless a save is
        // in progress.
        stopSelf();
      }
    }
    
    // The superclass queues every intent for the worker, so a cancel intent still reaches
    // onHandleIntent, where it does nothing.
    return super.onStartCommand(intent, flags, startId);
  }
}
