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
 * IntentService handles one intent at a time on a worker thread. Status is also written to shared
 * preferences so other components can read it through readStatus without a service instance.
 */
public class Audio604171_PlaylistManager extends IntentService {
  /** Intent action: load a playlist */
  private static final String ACTION_LOAD = "net.mivorio.dev528355.app520497.Audio604171.PlaylistManager.action.LOAD";
  /** Intent action: expand a playlist */
  private static final String ACTION_EXPAND = "net.mivorio.dev528355.app520497.Audio604171.PlaylistManager.action.EXPAND";
  /** Intent action: save a playlist */
  private static final String ACTION_SAVE = "net.mivorio.dev528355.app520497.Audio604171.PlaylistManager.action.SAVE";
  /** Intent action: cancel the current load or expand operation */
  private static final String ACTION_CANCEL = "net.mivorio.dev528355.app520497.Audio604171.PlaylistManager.action.CANCEL";

  /** Broadcast sent when the playlist is loaded */
  private static final String BROADCAST_PLAYLIST_LOADED = "net.mivorio.dev528355.app520497.Audio604171.PlaylistManager.broadcast.PLAYLIST_LOADED";
  /** Broadcast sent when the playlist couldn't be loaded */
  private static final String BROADCAST_PLAYLIST_NOT_LOADED = "net.mivorio.dev528355.app520497.Audio604171.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
  /** Broadcast sent when the playlist is saved */
  private static final String BROADCAST_PLAYLIST_SAVED = "net.mivorio.dev528355.app520497.Audio604171.PlaylistManager.broadcast.PLAYLIST_SAVED";
  /** Broadcast sent when the playlist is expanded */
  private static final String BROADCAST_PLAYLIST_EXPANDED = "net.mivorio.dev528355.app520497.Audio604171.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
  /** Broadcast sent when load/save/expand fails or is cancelled */
  private static final String BROADCAST_ERROR = "net.mivorio.dev528355.app520497.Audio604171.PlaylistManager.broadcast.ERROR";
  /** Broadcast extra holding the status */
  private static final String EXTRA_STATUS = "net.mivorio.dev528355.app520497.PlaylistManager.extra.STATUS";
  /** Broadcast and Intent extra with a file name. */
  private static final String EXTRA_FILENAME = "net.mivorio.dev528355.app520497.PlaylistManager.extra.FILENAME";
  /** Broadcast and Intent extra with a playlist id */
  private static final String EXTRA_PLAYLIST_ID = "net.mivorio.dev528355.app520497.PlaylistManager.extra.PLAYLIST_ID";
  /** Intent extra with the maximum age of the stored playlist in milliseconds */
  private static final String EXTRA_MAX_AGE_MILLISECS = "net.mivorio.dev528355.app520497.PlaylistManager.extra.MAX_AGE_MILLISECS";
  /** Intent extra with the resource id of the playlist track files. */
  private static final String EXTRA_FILES_RES_ID = "net.mivorio.dev528355.app520497.PlaylistManager.extra.FILES_RES_ID";
  /** Intent extra with the resource id of the playlist titles. */
  private static final String EXTRA_TITLES_RES_ID = "net.mivorio.dev528355.app520497.PlaylistManager.extra.TITLES_RES_ID";
  /** Intent extra with the resource id of the playlist track descriptions. */
  private static final String EXTRA_DESCRIPTIONS_RES_ID = "net.mivorio.dev528355.app520497.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  /** Intent extra with the resource id of the playlist track types. */
  private static final String EXTRA_TRACK_TYPES_RES_ID = "net.mivorio.dev528355.app520497.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  /** Intent extra boolean for whether to save the playlist after expanding. */
  private static final String EXTRA_SAVE_AFTER_EXPANDING = "net.mivorio.dev528355.app520497.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

  /**
   * Static, so it outlives this service instance. Only a successful load or expand, or
   * setCurrentPlaylist, replaces it.
   */
  private static Playlist s_current;

  private LocalBroadcastManager broadcastManager;
  /**
   * Volatile because the worker thread writes these fields while onStartCommand and onDestroy read
   * them on the main thread.
   */
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistExpander expander;
  private volatile boolean cancelled;
  // current status, also written to the shared preferences
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  
  public Audio604171_PlaylistManager() {
    super("Audio604171_PlaylistManager");
  }
  
  /*
   * Other classes can use this to create an intent that loads a playlist file.
   */
  static Intent createLoadIntent(Context ctx, String fileName) {
    Intent ret = new Intent(ACTION_LOAD, null, ctx, Audio604171_PlaylistManager.class);
    ret.putExtra(EXTRA_FILENAME, fileName);
    // A max age of 0 turns off the age check in loadPlaylist, so any stored playlist is accepted.
    // The one-day default applies only when this extra is absent.
    ret.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);
    return ret;
  }
  
  public static String getActionPrefix() {
    return "net.mivorio.dev528355.app520497.Audio604171.PlaylistManager.";
  }
  
  /*
   * Try to load the playlist
   * @param fileName File the playlist is stored in
   * @return loaded playlist or null
   */
  private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
    Playlist ret = null;
    loader = new Playlist.PlaylistLoader();
    if (loader != null) {
      try {
        // Age is measured from when loading started. A negative age (stored time later than now)
        // also counts as stale. Example: max age 86,400,000 ms with loadedAt 90,000,000 ms before
        // start gives STALE.
        long startedAt = System.currentTimeMillis();
        loader.load(this, fileName);
        // On cancel without an exception, ret stays null and the status stays as the caller set
        // it; a failure sets ERROR_LOADING.
        if (!loader.isCancelled() && !loader.hasFailed()) {
          long age = startedAt - loader.timestamp;
          if (maxAgeMillis > 0 && 
              (age < 0 || age > maxAgeMillis)) {
            // stored playlist is too old
            setStatus(PlaylistStatus.STALE);
          }
          else {
            // populate real playlist
            ret = loader.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(ret);
          }
        }
        else if (loader.hasFailed()) {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
      }
      catch (FileNotFoundException e) {
        // Must stay above the IOException catch, since FileNotFoundException is a subclass of it.
        setStatus(PlaylistStatus.NOT_FOUND);
      }
      catch (IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return ret;
  }
  
  /*
   * Read the stored status
   * @param rc context to read the preferences from
   */
  static PlaylistStatus readStatus(ContextWrapper rc) {
    PlaylistStatus ret = PlaylistStatus.UNKNOWN;
    // The file name must match writeStatusPreference.
    SharedPreferences pr = rc.getSharedPreferences("net.mivorio.dev528355.app520497.Audio604171.PlaylistManager", Context.MODE_PRIVATE);
    if (pr != null && pr.contains("STATUS")) {
      // valueOf throws IllegalArgumentException for a name that is not a constant, so renaming a
      // PlaylistStatus constant breaks previously stored values.
      ret = PlaylistStatus.valueOf(pr.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }
    return ret;
  }
  
  private void broadcastPlaylistSaved(String fileName) {
    Intent res = new Intent();
    res.setAction(BROADCAST_PLAYLIST_SAVED);
    res.addCategory(Intent.CATEGORY_DEFAULT);
    res.putExtra(EXTRA_FILENAME, fileName);
    broadcastManager.sendBroadcast(res);
  }
  

  private void broadcastError(String fileName, String playlistId) {
    Intent res = new Intent();
    res.setAction(BROADCAST_ERROR);
    res.addCategory(Intent.CATEGORY_DEFAULT);
    // Reads the status field at send time, so callers must call setStatus before broadcastError.
    res.putExtra(EXTRA_STATUS, status.name());
    if (fileName != null) {
      res.putExtra(EXTRA_FILENAME, fileName);
    }
    if (playlistId != null) {
      res.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }
    broadcastManager.sendBroadcast(res);
    }
  

  private void writeStatusPreference(String key, PlaylistStatus status) {
    SharedPreferences pr = getSharedPreferences("net.mivorio.dev528355.app520497.Audio604171.PlaylistManager", Context.MODE_PRIVATE);
    if (pr != null) {
      SharedPreferences.Editor editor = pr.edit();
      if (editor != null) {
        editor.putString(key, status.name());
        // commit writes synchronously, so readStatus elsewhere sees the new value once setStatus
        // returns.
        editor.commit();
      }
    }
  }
  
  static void setCurrentPlaylist(Playlist p) {
    s_current = p;
  }
  
  private void savePlaylist(Playlist pl, String fileName) {
    // A null or empty file name, or a null playlist, is reported as ERROR_SAVING. A null name is
    // left out of the broadcast.
    if (pl == null || fileName == null || "".equals(fileName)) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(fileName, null);
    }
    else {
      setStatus(PlaylistStatus.SAVING);

      // Replaces the loader field, so a cancel arriving during a save targets this loader.
      loader = new Playlist.PlaylistLoader(pl);
      if (loader == null) {
        return;
      }
      try {
        loader.save(this, fileName);
        setStatus(PlaylistStatus.SAVED);
        broadcastPlaylistSaved(fileName);
      }
      catch (IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
      }
    }
  }
  
  /**
   * Keeps the field and the stored preference in step. The field feeds the broadcasts, the
   * preference feeds readStatus.
   */
  private void setStatus(PlaylistStatus status) {
    this.status = status;
    writeStatusPreference("STATUS", status);
  }

    /**
     * @return the current playlist
     */
    static Playlist getCurrentPlaylist() {
      return s_current;
    }

    /**
     * @return true if the service is currently expanding the playlist
     */
    static boolean isExpanding(ContextWrapper rc) {
      // Reads the stored status, which persists across process restarts: it is the last status
      // written, not proof an operation is running.
      return readStatus(rc) == PlaylistStatus.EXPANDING;
    }

    /**
     * @return true if the service is currently loading or expanding the playlist
     */
    static boolean isLoadingOrExpanding(ContextWrapper rc) {
      PlaylistStatus status = readStatus(rc);
      return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * @return true if the service is currently saving or expanding the playlist
     */
    static boolean isSavingOrExpanding(ContextWrapper rc) {
      PlaylistStatus status = readStatus(rc);
      return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

  @Override
  public void onCreate() {
    super.onCreate();

    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // A save in progress is not cancelled on destroy. The expander is cancelled regardless.
    if (status != PlaylistStatus.SAVING) {
      if (loader != null && (loader.isPending() || loader.isRunning())) {
        // cancel the loader
        loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
    }
    
    if (expander != null && (expander.isPending() || expander.isRunning())) {
      // cancel the expander
      expander.cancel();
    }
    super.onDestroy();
  }
  
  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_LOAD.equals(action)) {
        // try to load the playlist
        setStatus(PlaylistStatus.LOADING);
        String fileName = intent.getStringExtra(EXTRA_FILENAME);
        // 24 * 3600 * 1000 = 86,400,000 ms, which fits in an int before widening to long.
        long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 3600 * 1000); // default is 1 day
        if (fileName == null || "".equals(fileName)) {
          // no file name given
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(fileName, null);
        }
        else {
          // try to load playlist from the stored file
          Playlist pl = loadPlaylist(fileName, maxAge);
          boolean isCancelled = cancelled;
          // Once set, cancelled stays true for this service instance, so any later intent it
          // handles also reports cancellation.
          if (isCancelled || (loader != null && loader.isCancelled()) || 
              (expander != null && expander.isCancelled())) {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(fileName, null);
          }
          else if (pl == null) {
            // report that no playlist was loaded
            Intent res = new Intent();
            res.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
            res.addCategory(Intent.CATEGORY_DEFAULT);
            // Here status is STALE, NOT_FOUND or ERROR_LOADING.
            res.putExtra(EXTRA_STATUS, status.name());
            res.putExtra(EXTRA_FILENAME, fileName);
            broadcastManager.sendBroadcast(res);
          }
          else {
            // playlist is loaded, report success
            if (pl != null) {
              Intent res = new Intent();
              res.setAction(BROADCAST_PLAYLIST_LOADED);
              res.addCategory(Intent.CATEGORY_DEFAULT);
              // Set before the broadcast so receivers calling getCurrentPlaylist see the new
              // playlist.
              s_current = pl;
              res.putExtra(EXTRA_FILENAME, fileName);
              res.putExtra(EXTRA_PLAYLIST_ID, pl.id);
              broadcastManager.sendBroadcast(res);
            }
          }
        }
      }
      else if (ACTION_EXPAND.equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        
        Playlist pl = null;
        Playlist current = s_current;
        if (current != null) {
          String logicalId = current.id;
          // Callers must supply all four array ids. 0 is not a valid resource id, and
          // getStringArray throws Resources.NotFoundException for it, which is not caught here.
          int tracksId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
          String filePath = intent.getStringExtra(EXTRA_FILENAME);
          // A null path passes this check; savePlaylist then reports ERROR_SAVING.
          boolean saveAfterExpanding = !"".equals(filePath) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
          if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, current.id);
            return;
          }
          else if (current != null) {
            final Resources resources = this.getResources();
            if (resources != null) {
              expander = new Playlist.PlaylistExpander(current.id, current.name);
              if (expander != null) {
                String[] tracks = resources.getStringArray(tracksId);
                String[] titles = resources.getStringArray(titlesId);
                String[] descriptions = resources.getStringArray(descriptionsId);
                String[] trackTypes = resources.getStringArray(trackTypesId);
                // Copies the bases from the current playlist into the expander.
                expander.fileBase = current.fileBase;
                expander.descriptionBase = current.descriptionBase;
                expander.titleBase = current.titleBase;
                expander.trackTypeBase = current.trackTypeBase;
                pl = expander.expand(tracks, titles, descriptions, trackTypes).build();
              }
            }
          }
          
          // Cancellation wins over a built result.
          if (expander != null && expander.isCancelled()) {
            // cancelled
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, logicalId);
          }
          else if (pl != null) {
            // success
            setStatus(PlaylistStatus.EXPANDED);
            // hand the playlist to the audio service
            AudioService.onPlaylistExpanded(pl);
            // tell the activity we've done this
            if (pl != null) {
              Intent res = new Intent();
              res.setAction(BROADCAST_PLAYLIST_EXPANDED);
              res.addCategory(Intent.CATEGORY_DEFAULT);
              s_current = pl;
              res.putExtra(EXTRA_PLAYLIST_ID, pl.id);
              broadcastManager.sendBroadcast(res);
            }

            // check if we're going to save the data afterwards
            if (saveAfterExpanding) {
              // Saving moves the status on from EXPANDED to SAVING, then SAVED or ERROR_SAVING.
              savePlaylist(pl, filePath);
            }
          }
          else {
            // error
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, logicalId);
          }
        }
        else {
          // error
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          // Expanding requires a playlist loaded first.
          broadcastError(null, null);
        }
      }
      else if (ACTION_SAVE.equals(action)) {
        // try to save the playlist
        setStatus(PlaylistStatus.SAVING);
        // Saves whatever s_current holds. A null playlist ends as ERROR_SAVING.
        savePlaylist(s_current, intent.getStringExtra(EXTRA_FILENAME));
      }
      else if (ACTION_CANCEL.equals(action)) {
        // handled in onStartCommand
      }
    }
  }
  

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_CANCEL.equals(action)) {
        // onStartCommand runs on the main thread even while onHandleIntent is busy. A queued
        // CANCEL would only reach onHandleIntent after earlier work, so cancelling happens here.
        cancelled = true;
        if (loader != null) {
          loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null) {
          expander.cancel();
        }
        // Destroying the service runs onDestroy, which repeats the cancellation.
        stopSelf();
      }
    }
    // The CANCEL intent is still queued here, and onHandleIntent ignores it.
    return super.onStartCommand(intent, flags, startId);
  }
}
