/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread. It
 * reports each outcome with a local broadcast and writes every status change to shared
 * preferences, so other components can poll progress through readStatus and the isXxx helpers
 * without binding. A load reads a file through a PlaylistLoader and checks its age before storing
 * it in the static currentPlaylist. An expand builds a new playlist from that playlist's metadata
 * and four string-array resources, then may save it. A cancel is handled in onStartCommand on the
 * main thread, which sets the volatile flags and loader/expander state that running work checks.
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
 * A background service that performs tasks associated with playlists in the
 * background. Tasks include loading and saving of playlists, and "expanding" custom
 * placeholder tokens in the playlist.
 */
public class Audio604191_PlaylistManager extends IntentService {
  /* Actions, broadcasts and intent "extras" */
  private static final String ACTION_PREFIX = "net.mivorio.dev528355.app520497.Audio604191.PlaylistManager.";
  /**
   * Actions are matched in onHandleIntent; ACTION_CANCEL is also checked in onStartCommand, so it
   * can act while other work is still queued.
   */
  private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
  private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
  private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
  private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

  /**
   * Sent through LocalBroadcastManager, so only receivers in this process get them; each one
   * carries CATEGORY_DEFAULT.
   */
  private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
  private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
  private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
  private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
  private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

  /**
   * One day in milliseconds (24*60*60*1000 = 86,400,000), used when a load intent has no
   * EXTRA_MAX_AGE extra.
   */
  private static final long DEFAULT_MAX_AGE = 24 * 60 * 60 * 1000L;
  private static final String EXTRA_FILENAME = "net.mivorio.dev528355.app520497.PlaylistManager.extra.FILENAME";
  private static final String EXTRA_MAX_AGE = "net.mivorio.dev528355.app520497.PlaylistManager.extra.MAX_AGE_MILLISECS";
  private static final String EXTRA_STATUS = "net.mivorio.dev528355.app520497.PlaylistManager.extra.STATUS";
  private static final String EXTRA_PLAYLIST_ID = "net.mivorio.dev528355.app520497.PlaylistManager.extra.PLAYLIST_ID";
  /**
   * Resource ids of the string arrays passed to the expander; an absent extra reads as 0.
   */
  private static final String EXTRA_FILES_RES_ID = "net.mivorio.dev528355.app520497.PlaylistManager.extra.FILES_RES_ID";
  private static final String EXTRA_TITLES_RES_ID = "net.mivorio.dev528355.app520497.PlaylistManager.extra.TITLES_RES_ID";
  private static final String EXTRA_DESCRIPTIONS_RES_ID = "net.mivorio.dev528355.app520497.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  private static final String EXTRA_TRACK_TYPES_RES_ID = "net.mivorio.dev528355.app520497.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  /**
   * Honoured only when the filename extra is not the empty string; savePlaylist still rejects a
   * null filename.
   */
  private static final String EXTRA_SAVE_AFTER_EXPANDING = "net.mivorio.dev528355.app520497.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

  /** Location of our shared preferences */
  private static final String PREFERENCES_FILE = "net.mivorio.dev528355.app520497.Audio604191.PlaylistManager";

  /** Preference key used for {@link #status} */
  private static final String PREFKEY_STATUS = "STATUS";
  /**
   * Default for getString in readStatus; it must equal a PlaylistStatus constant name for valueOf
   * to accept it.
   */
  private static final String PREFVALUE_UNKNOWN = "UNKNOWN";

  /** Holds reference to current playlist (could have been loaded or expanded) */
  private static Playlist currentPlaylist;
  /** Used to load or save the playlist */
  private volatile Playlist.PlaylistLoader loader;
  /**
   * Mirrors the last value persisted by setStatus; volatile because onDestroy and onStartCommand
   * read it on the main thread while onHandleIntent writes it on the worker thread.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /** Used to expand placeholders in the playlist */
  private volatile Playlist.PlaylistExpander expander;
  /**
   * Set only by onStartCommand and never cleared, so once set, every later load or expand handled
   * by this instance reports as cancelled.
   */
  private volatile boolean cancelled;

  /** Used for sending event broadcasts. */
  private LocalBroadcastManager broadcastManager;

  /** Common constructor for this background service. */
  public Audio604191_PlaylistManager() {
    // The name is given to the worker thread that runs onHandleIntent.
    super("Audio604191_PlaylistManager");
  }

  /** Creates an Intent for loading a playlist. */
  static Intent createLoadIntent(Context ctx, final String filename) {
    final Intent intent = new Intent(ACTION_LOAD, null, ctx, Audio604191_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, filename);
    // a maximum age of 0 disables the staleness check
    intent.putExtra(EXTRA_MAX_AGE, 0L);
    return(intent);
  }

  /** @return the prefix used for all broadcast event names and actions. */
  public static String getActionPrefix() {
    return(ACTION_PREFIX);
  }

  /**
   * Returns a playlist only when the load is neither cancelled nor failed and passes the age
   * check; otherwise it returns null and leaves STALE, ERROR_LOADING or NOT_FOUND as the status,
   * or leaves LOADING if cancelled. The loader is kept in a field so a cancel can reach it.
   */
  private Playlist loadPlaylist(final String filename, final long maxAgeParam) {
    Playlist playlist = null;
    loader = new Playlist.PlaylistLoader();
    if(loader != null) {
      try {
        // The time is taken before loading, so age is measured from when the load started.
        // Example: maxAge 86,400,000 and a timestamp two days earlier give age 172,800,000, which
        // is STALE; a future timestamp gives a negative age, which is also STALE.
        long now = System.currentTimeMillis();
        loader.load(this, filename);
        // ignore if cancelled or if empty playlist
        if(!loader.isCancelled() && !loader.hasFailed()) {
          long age = now - loader.timestamp;
          if(maxAgeParam > 0 && (age < 0 || age > maxAgeParam)) {
            // stale; don't process playlist
            setStatus(PlaylistStatus.STALE);
          } else {
            playlist = loader.getPlaylist(this);
            // success!
            setStatus(PlaylistStatus.FRESH);
            // AudioService is told before onHandleIntent sends the loaded broadcast.
            AudioService.onPlaylistLoaded(playlist);
          }
        } else if(loader.hasFailed()) {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
      } catch(FileNotFoundException e) {
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch(IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return(playlist);
  }

  /** 
   * Reads the last playlist manager status (load, expand or save) stored in
   * shared preferences.
   */
  static PlaylistStatus readStatus(final ContextWrapper ctx) {
    // Returns UNKNOWN when no status has been stored yet; it is static so it can be called from
    // any component.
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = ctx.getSharedPreferences(PREFERENCES_FILE, MODE_PRIVATE);
    if(prefs != null && prefs.contains(PREFKEY_STATUS)) {
      status = PlaylistStatus.valueOf(prefs.getString(PREFKEY_STATUS, PREFVALUE_UNKNOWN));
    }
    return(status);
  }

  private void broadcastPlaylistSaved(final String filename) {
      // broadcast event
      final Intent is = new Intent();
      is.setAction(BROADCAST_PLAYLIST_SAVED);
      is.addCategory(Intent.CATEGORY_DEFAULT);
      is.putExtra(EXTRA_FILENAME, filename);
      broadcastManager.sendBroadcast(is);
  }

  /**
   * Reports the current status field, so callers set the status before calling; filename and id
   * are added only when they are non-null.
   */
  private void broadcastError(final String filename, final String playlistId) {
      // broadcast event
      final Intent is = new Intent();
      is.setAction(BROADCAST_ERROR);
      is.addCategory(Intent.CATEGORY_DEFAULT);
      is.putExtra(EXTRA_STATUS, status.name());
      if(filename != null) is.putExtra(EXTRA_FILENAME, filename);
      if(playlistId != null) is.putExtra(EXTRA_PLAYLIST_ID, playlistId);
      broadcastManager.sendBroadcast(is);
  }

  /** Saves playlist status in shared preferences */
  private void saveStatusPreference(final String key, final PlaylistStatus status) {
    SharedPreferences prefs = getSharedPreferences(PREFERENCES_FILE, MODE_PRIVATE);
    if(prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if(editor != null) {
        editor.putString(key, status.name());
        // commit writes synchronously, so the status is stored before setStatus returns.
        editor.commit();
      }
    }
  }

  /** Sets current playlist (e.g., when playlist loaded by main activity). */
  static void setCurrentPlaylist(final Playlist playlist) {
    // Replaces the playlist that ACTION_EXPAND and ACTION_SAVE read.
    Audio604191_PlaylistManager.currentPlaylist = playlist;
  }

  /** Saves playlist to file. */
  private void savePlaylist(final Playlist playlist, final String filename) {
    // A null playlist or a null or empty filename goes straight to ERROR_SAVING without touching
    // the loader.
    if(playlist != null && filename != null && !"".equals(filename)) {
      // save
      setStatus(PlaylistStatus.SAVING);
      // While status is SAVING, onDestroy leaves this loader running.
      loader = new Playlist.PlaylistLoader(playlist);
      if(loader != null) {
        try {
          loader.save(this, filename);
          setStatus(PlaylistStatus.SAVED);
          broadcastPlaylistSaved(filename);
        } catch(IOException e) {
          e.printStackTrace();
          setStatus(PlaylistStatus.ERROR_SAVING);
        }
      }
    } else {
      setStatus(PlaylistStatus.ERROR_SAVING);
    }
    // Any result other than SAVED, including invalid arguments, sends an error broadcast with the
    // filename.
    if(status != PlaylistStatus.SAVED) {
      broadcastError(filename, null);
    }
  }

  /**
   * Every status change goes through here, so the field and the persisted value stay in step for
   * pollers.
   */
  private void setStatus(final PlaylistStatus newStatus) {
    status = newStatus;
    saveStatusPreference(PREFKEY_STATUS, status);
  }

  /** Getter for {@link #currentPlaylist} */
  static Playlist getCurrentPlaylist() {
    return(currentPlaylist);
  }

  /** @return true if expansion is pending (hasn't started or hasn't finished). */
  static boolean isExpanding(final ContextWrapper ctx) {
    // Reads the persisted value rather than the field, so it works from components that hold no
    // service instance.
    return(readStatus(ctx) == PlaylistStatus.EXPANDING);
  }

  /** @return true if loading playlist from file or expanding placeholders. */
  static boolean isLoadingOrExpanding(final ContextWrapper ctx) {
    PlaylistStatus status = readStatus(ctx);
    return(status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
  }

  /** @return true if saving playlist to file or expanding placeholders. */
  static boolean isSavingOrExpanding(final ContextWrapper ctx) {
    PlaylistStatus status = readStatus(ctx);
    return(status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // Created before any intent is handled, because every broadcast helper uses it.
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // let a running save finish; otherwise cancel loading
    if(status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
      loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    }
    // cancel expansion
    if(expander != null && (expander.isRunning() || expander.isPending())) {
      expander.cancel();
    }
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if(intent != null) {
      final String action = intent.getAction();
      if(ACTION_LOAD.equals(action)) {
        // LOADING is persisted before validation, so isLoadingOrExpanding reports the load while
        // it runs.
        setStatus(PlaylistStatus.LOADING);
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        // A missing extra falls back to one day; createLoadIntent passes 0, which turns the age
        // check off.
        final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, DEFAULT_MAX_AGE);
        
        if(filename == null || "".equals(filename)) {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        } else {
          Playlist pl = loadPlaylist(filename, maxAge);
          // A cancel takes priority over any result; expander is whichever expansion ran last, if
          // any.
          if(cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          } else if(pl != null) {
            // broadcast event
            if(pl != null) {
              final Intent is = new Intent();
              is.setAction(BROADCAST_PLAYLIST_LOADED);
              is.addCategory(Intent.CATEGORY_DEFAULT);
              // Stored before sending, so receivers that call getCurrentPlaylist see the new
              // playlist.
              currentPlaylist = pl;
              is.putExtra(EXTRA_FILENAME, filename);
              is.putExtra(EXTRA_PLAYLIST_ID, pl.id);
              broadcastManager.sendBroadcast(is);
            }
          } else {
            // broadcast event
            final Intent is = new Intent();
            is.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
            is.addCategory(Intent.CATEGORY_DEFAULT);
            // The status tells receivers why nothing was loaded, for example STALE or NOT_FOUND.
            is.putExtra(EXTRA_STATUS, status.name());
            is.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(is);
          }
        }
      } else if(ACTION_EXPAND.equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        // expand custom playlist place holders
        final Playlist current = currentPlaylist;
        if(current == null) {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        } else {
          Playlist playlist;
          final String playlistId = current.id;
          final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          final int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
          final String filename = intent.getStringExtra(EXTRA_FILENAME);
          // An empty filename turns off save-after-expand; a null filename passes here, and
          // savePlaylist then reports ERROR_SAVING.
          final boolean saveAfterExpanding =
            !"".equals(filename) &&
            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
          // start expanding
          if(cancelled) {
            // cancelled
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            // Covers a cancel that arrived while this intent was still queued.
            broadcastError(null, current.id);
            return;
          } else {
            Resources res = getResources();
            if(res != null) {
              expander = new Playlist.PlaylistExpander(current.id, current.name);
              if(expander != null) {
                String files[] = res.getStringArray(filesResId);
                String titles[] = res.getStringArray(titlesResId);
                String descriptions[] = res.getStringArray(descriptionsResId);
                String types[] = res.getStringArray(typesResId);
                expander.description = current.description;
                expander.imageUrl = current.imageUrl;
                expander.author = current.author;
                expander.copyright = current.copyright;
                playlist = expander.expand(files, titles, descriptions, types).build();
              } else {
                playlist = null;
              }
            } else {
              playlist = null;
            }
          }
          // A cancel during expand is detected after it returns, and any built playlist is
          // discarded.
          if(expander != null && expander.isCancelled()) {
            // cancelled
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
          } else if(playlist != null) {
            setStatus(PlaylistStatus.EXPANDED);
            AudioService.onPlaylistExpanded(playlist);
            // broadcast event
            if(playlist != null) {
              final Intent is = new Intent();
              is.setAction(BROADCAST_PLAYLIST_EXPANDED);
              is.addCategory(Intent.CATEGORY_DEFAULT);
              // The expanded playlist replaces the shared one before the broadcast is delivered.
              currentPlaylist = playlist;
              is.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
              broadcastManager.sendBroadcast(is);
            }
            // save, if necessary (and if possible)
            if(saveAfterExpanding) {
              // Runs synchronously on the same thread, so its SAVING, SAVED or ERROR_SAVING status
              // overwrites EXPANDED.
              savePlaylist(playlist, filename);
            }
          } else {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          }
        }
      } else if(ACTION_SAVE.equals(action)) {
        // saving initiated by an action, rather than by save-after-expand
        setStatus(PlaylistStatus.SAVING);
        // savePlaylist sets SAVING again when its arguments are valid.
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        // Saves whatever the static field holds, whether it was loaded, expanded or set from
        // outside; null leads to ERROR_SAVING.
        savePlaylist(currentPlaylist, filename);
      } else if(ACTION_CANCEL.equals(action)) {
        // cancelled from onStartCommand
      }
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // cancel current playlist manager operation
    if(intent != null && ACTION_CANCEL.equals(intent.getAction())) {
      cancelled = true;
      if(loader != null) {
        loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
      if(expander != null) {
        expander.cancel();
      }
      // Stopping the service leads to onDestroy, which cancels any loader or expander still
      // pending or running.
      stopSelf();
    }
    return(super.onStartCommand(intent, flags, startId));
  }
}
