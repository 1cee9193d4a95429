/*
 * An IntentService that loads a playlist file, expands the loaded playlist from four resource
 * string arrays, and saves it. It reports each outcome to the app through local broadcasts and
 * persists a status string to SharedPreferences, so other components can query progress through
 * the static helpers. The playlist is kept in a static field that outlives any single service
 * instance, and EXPAND and SAVE work on it, so a successful LOAD (or setLoadedPlaylist) has to
 * happen before either of them. CANCEL is handled in onStartCommand on the main thread: it flags
 * the active loader or expander and stops the service while the worker thread is busy.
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
 * IntentService runs onHandleIntent for one intent at a time on a single worker thread, while
 * onStartCommand and onDestroy run on the main thread; the volatile fields below are shared
 * between the two.
 */
public class Audio604180_PlaylistManager extends IntentService {
  private static final String PACKAGE = "net.mivorio.dev528355.app520497";
  private static final String SERVICE = "Audio604180.PlaylistManager";
  /**
   * Maximum accepted playlist age when a LOAD intent carries no max-age extra: 86400000 ms is 24
   * hours.
   */
  private static final long MAX_AGE_MILLISECS_DEFAULT = 86400000L;
  /**
   * Zero disables the age check, because loadPlaylist accepts any age when maxAge <= 0.
   */
  private static final long MAX_AGE_MILLISECS_ALWAYS = 0L;

  // Intent Actions
  private static final String ACTION_PREFIX = PACKAGE + "." + SERVICE + ".";
  public static final String ACTION_LOAD =
      ACTION_PREFIX + "action.LOAD";
  public static final String ACTION_EXPAND =
      ACTION_PREFIX + "action.EXPAND";
  public static final String ACTION_SAVE =
      ACTION_PREFIX + "action.SAVE";
  public static final String ACTION_CANCEL =
      ACTION_PREFIX + "action.CANCEL";
  public static final String BROADCAST_PLAYLIST_LOADED =
      ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
  public static final String BROADCAST_PLAYLIST_EXPANDED =
      ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
  public static final String BROADCAST_PLAYLIST_SAVED =
      ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
  public static final String BROADCAST_PLAYLIST_NOT_LOADED =
      ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
  public static final String BROADCAST_ERROR =
      ACTION_PREFIX + "broadcast.ERROR";

  // Intent Extras
  public static final String EXTRA_FILENAME =
      PACKAGE + ".PlaylistManager.extra.FILENAME";
  public static final String EXTRA_MAX_AGE_MILLISECS =
      PACKAGE + ".PlaylistManager.extra.MAX_AGE_MILLISECS";
  public static final String EXTRA_PLAYLIST_ID =
      PACKAGE + ".PlaylistManager.extra.PLAYLIST_ID";
  public static final String EXTRA_FILES_RES_ID =
      PACKAGE + ".PlaylistManager.extra.FILES_RES_ID";
  public static final String EXTRA_TITLES_RES_ID =
      PACKAGE + ".PlaylistManager.extra.TITLES_RES_ID";
  public static final String EXTRA_DESCRIPTIONS_RES_ID =
      PACKAGE + ".PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  public static final String EXTRA_TRACK_TYPES_RES_ID =
      PACKAGE + ".PlaylistManager.extra.TRACK_TYPES_RES_ID";
  public static final String EXTRA_SAVE_AFTER_EXPANDING =
      PACKAGE + ".PlaylistManager.extra.SAVE_AFTER_EXPANDING";
  public static final String EXTRA_STATUS =
      PACKAGE + ".PlaylistManager.extra.STATUS";

  // Preferences stored for service status
  private static final String PREFS_NAME =
      PACKAGE + "." + SERVICE;
  private static final String PREF_KEY_STATUS = "STATUS";

  /**
   * Assigned in onCreate; every broadcast method depends on it, and broadcasts stay inside the app
   * process.
   */
  private LocalBroadcastManager broadcastManager;
  /**
   * Static so it survives between service instances. It is written by a successful LOAD, EXPAND or
   * setLoadedPlaylist, and read by EXPAND and SAVE.
   */
  private static Playlist loadedPlaylist;
  /**
   * Set to true only in onStartCommand and never reset, so once set it marks every later LOAD or
   * EXPAND handled by this instance as cancelled.
   */
  private volatile boolean cancelled;
  /**
   * In-memory copy of the persisted status; broadcastError reads it, so setStatus must run before
   * broadcastError is called.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Replaced on every load and save and kept in a field so that onStartCommand and onDestroy can
   * mark it cancelled from the main thread.
   */
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistExpander expander;

  /**
   * Uses the zero max age, so the file is accepted however old its loader timestamp is.
   */
  static Intent createLoadIntent(Context context, String filename) {
    Intent intent = new Intent(ACTION_LOAD, null, context,
        Audio604180_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, filename);
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, MAX_AGE_MILLISECS_ALWAYS);
    return intent;
  }

  public Audio604180_PlaylistManager() {
    super("Audio604180_PlaylistManager");
  }

  public static String getActionPrefix() {
    return ACTION_PREFIX;
  }

  /**
   * Returns null when the load was cancelled or stopped, stale, not found or unreadable. Status
   * tells these apart, except that cancelled leaves it at LOADING.
   */
  private Playlist loadPlaylist(String filename, long maxAge) {
    Playlist playlist = null;
    PlaylistStatus status;
    // Assigned before load() starts so that a concurrent CANCEL can reach this loader.
    loader = new Playlist.PlaylistLoader();
    if (loader != null) {
      try {
        // Captured before loading, so time spent loading does not count toward the age.
        long ts = System.currentTimeMillis();
        loader.load(this, filename);
        if (loader.isCancelled() || loader.hasFailed()) {
          if (loader.hasFailed()) {
            setStatus(PlaylistStatus.ERROR_LOADING);
          }
          return null; // not completed
        }
        // For example, ts = 1000 and loader.timestamp = 400 give age 600; with maxAge 500 the
        // playlist is stale. A negative age, a timestamp later than ts, is also stale unless
        // maxAge <= 0.
        long age = ts - loader.timestamp;
        if ((maxAge <= 0) || ((age >= 0) && (age <= maxAge))) {
          playlist = loader.getPlaylist(this);
          setStatus(PlaylistStatus.FRESH);
          // AudioService is told before onHandleIntent broadcasts the result.
          AudioService.onPlaylistLoaded(playlist);
        } else {
          setStatus(PlaylistStatus.STALE);
          return null; // stale
        }
      } catch (FileNotFoundException fnfe) {
        status = PlaylistStatus.NOT_FOUND;
        setStatus(status);
      } catch (IOException ioe) {
        ioe.printStackTrace();
        status = PlaylistStatus.ERROR_LOADING;
        setStatus(status);
      }
    }
    return playlist;
  }

  /**
   * Reads the persisted status so callers need no service instance; returns UNKNOWN when nothing
   * has been stored yet. Mode 0 is MODE_PRIVATE.
   */
  static PlaylistStatus readStatus(ContextWrapper context) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, 0);
    if ((prefs != null) && prefs.contains(PREF_KEY_STATUS)) {
      status = PlaylistStatus
          .valueOf(prefs.getString(PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
    }
    return status;
  }

  private void broadcastPlaylistSaved(String filename) {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_PLAYLIST_SAVED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_FILENAME, filename);
    broadcastManager.sendBroadcast(intent);
  }

  /**
   * Carries the current status name so receivers can tell the cause; the filename and id extras
   * are added only when non-null.
   */
  private void broadcastError(String filename, String playlistId) {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_ERROR);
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
   * commit() writes synchronously, so the status is on disk before this method returns.
   */
  private void persistValue(String key, PlaylistStatus value) {
    SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString(key, value.name());
        editor.commit();
      }
    }
  }

  static void setLoadedPlaylist(Playlist playlist) {
    loadedPlaylist = playlist;
  }

  /**
   * Reports ERROR_SAVING for a null playlist or a null or empty filename. Otherwise it wraps the
   * playlist in a fresh loader held in the shared field; onDestroy leaves that loader alone while
   * status is SAVING.
   */
  private void savePlaylist(Playlist expandedPlaylist, String filename) {
    if ((expandedPlaylist == null) || (filename == null) ||
        "".equals(filename)) {
      status = PlaylistStatus.ERROR_SAVING;
      setStatus(status);
      broadcastError(filename, (String) null);
      return;
    }
    setStatus(PlaylistStatus.SAVING);
    loader = new Playlist.PlaylistLoader(expandedPlaylist);
    if (loader == null) {
      return;
    }
    try {
      loader.save(this, filename);
      setStatus(PlaylistStatus.SAVED);
      broadcastPlaylistSaved(filename);
    } catch (IOException ioe) {
      ioe.printStackTrace();
      status = PlaylistStatus.ERROR_SAVING;
      setStatus(status);
      broadcastError(filename, (String) null);
    }
  }

  /**
   * Single path that updates both the in-memory status and its persisted copy.
   */
  private void setStatus(PlaylistStatus value) {
    status = value;
    persistValue(PREF_KEY_STATUS, status);
  }

  static Playlist getLoadedPlaylist() {
    return loadedPlaylist;
  }

  /**
   * These helpers show the last persisted status, not whether the service is actually running.
   */
  static boolean isExpanding(ContextWrapper context) {
    return (readStatus(context) == PlaylistStatus.EXPANDING);
  }

  static boolean isLoadingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = readStatus(context);
    return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
  }

  static boolean isSavingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = readStatus(context);
    return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
  }

  @Override
  public void onCreate() {
    super.onCreate();
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // A save in progress is not interrupted; loading is cancelled by setting the loader state
    // directly.
    if ((status != PlaylistStatus.SAVING) && (loader != null) &&
        (loader.isPending() || loader.isRunning())) {
      // Cancel playlist loading
      loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    }
    if ((expander != null) && (expander.isPending() || expander.isRunning())) {
      // Cancel playlist expanding
      expander.cancel();
    }
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    // Guards against a null intent.
    if (intent == null) {
      return;
    }
    final String action = intent.getAction();
    if (ACTION_LOAD.equals(action)) {
      // Persisted first so that isLoadingOrExpanding reports true while the load runs.
      setStatus(PlaylistStatus.LOADING);
      final String filename = intent.getStringExtra(EXTRA_FILENAME);
      final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
          MAX_AGE_MILLISECS_DEFAULT);
      // A missing or empty filename fails with ERROR_LOADING before any loader is created.
      if ((filename == null) || "".equals(filename)) {
        status = PlaylistStatus.ERROR_LOADING;
        setStatus(status);
        broadcastError(filename, (String) null);
        return;
      }
      final Playlist playlist = loadPlaylist(filename, maxAge);
      // Cancellation wins over the load result: even a finished load reports CANCELLED_LOADING and
      // no LOADED broadcast, although loadPlaylist may already have called
      // AudioService.onPlaylistLoaded.
      if (cancelled ||
          ((loader != null) && loader.isCancelled()) ||
          ((expander != null) && expander.isCancelled())) {
        status = PlaylistStatus.CANCELLED_LOADING;
        setStatus(status);
        broadcastError(filename, (String) null);
        return;
      }
      // status holds the reason loadPlaylist recorded, such as STALE or NOT_FOUND, and receivers
      // get it in EXTRA_STATUS.
      if (playlist == null) {
        // Broadcast notification that playlist has not been loaded
        final Intent expiredIntent = new Intent();
        expiredIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        expiredIntent.addCategory(Intent.CATEGORY_DEFAULT);
        expiredIntent.putExtra(EXTRA_STATUS, status.name());
        expiredIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(expiredIntent);
        return;
      }
      if (playlist != null) {
        // Broadcast notification that playlist has been loaded
        Intent loadedIntent = new Intent();
        loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Stored before broadcasting, so receivers calling getLoadedPlaylist see the new playlist.
        loadedPlaylist = playlist;
        loadedIntent.putExtra(EXTRA_FILENAME, filename);
        loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(loadedIntent);
      }
    } else if (ACTION_EXPAND.equals(action)) {
      setStatus(PlaylistStatus.EXPANDING);
      Playlist expandedPlaylist = null;
      // Snapshot of the static field, so a concurrent setLoadedPlaylist cannot swap the playlist
      // mid-expansion.
      final Playlist playlist = loadedPlaylist;
      if (playlist == null) {
        status = PlaylistStatus.ERROR_EXPANDING;
        setStatus(status);
        broadcastError((String) null, (String) null);
        return;
      }
      final String playlistId = playlist.id;
      final Resources resources = getResources();
      // Each id defaults to 0 when absent; all four ids are passed to getStringArray below.
      final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
      final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
      final int descriptionsResId = intent
          .getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
      final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
      final String filename = intent.getStringExtra(EXTRA_FILENAME);
      // An empty filename disables saving; a null filename does not, and savePlaylist then reports
      // ERROR_SAVING.
      final boolean saveAfterExpanding = "".equals(filename) ? false : intent
          .getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
      // Checked before any expander exists, so a CANCEL that arrived earlier skips the work.
      if (cancelled) {
        status = PlaylistStatus.CANCELLED_EXPANDING;
        setStatus(status);
        broadcastError((String) null, playlist.id);
        return;
      } else if ((playlist != null) && (resources != null)) {
        expander = new Playlist.PlaylistExpander(playlist.id,
            playlist.name);
        if (expander != null) {
          final String[] files = resources.getStringArray(filesResId);
          final String[] titles = resources.getStringArray(titlesResId);
          final String[] descriptions = resources.getStringArray(descriptionsResId);
          final String[] trackTypes = resources.getStringArray(trackTypesResId);
          // Copies metadata from the source playlist so the expanded playlist keeps it.
          expander.description = playlist.description;
          expander.imageUrl = playlist.imageUrl;
          expander.author = playlist.author;
          expander.link = playlist.link;
          expandedPlaylist = expander
              .expand(files, titles, descriptions, trackTypes).build();
        }
      }
      // Catches a cancel that arrived from onStartCommand while expand() was running.
      if ((expander != null) && expander.isCancelled()) {
        status = PlaylistStatus.CANCELLED_EXPANDING;
        setStatus(status);
        broadcastError((String) null, playlistId);
        return;
      }
      // Order on success: persist EXPANDED, notify AudioService, replace the static playlist,
      // broadcast, then optionally save. After a save the persisted status ends as SAVED or
      // ERROR_SAVING.
      if (expandedPlaylist != null) {
        status = PlaylistStatus.EXPANDED;
        setStatus(status);
        AudioService.onPlaylistExpanded(expandedPlaylist);
        // Broadcast notification that playlist has been expanded
        if (expandedPlaylist != null) {
          Intent expandedIntent = new Intent();
          expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
          expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
          loadedPlaylist = expandedPlaylist;
          expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
          broadcastManager.sendBroadcast(expandedIntent);
        }
        if (saveAfterExpanding) {
          savePlaylist(expandedPlaylist, filename);
        }
      } else {
        status = PlaylistStatus.ERROR_EXPANDING;
        setStatus(status);
        broadcastError((String) null, playlistId);
      }
    } else if (ACTION_SAVE.equals(action)) {
      // savePlaylist sets SAVING again or replaces it with ERROR_SAVING for bad input.
      setStatus(PlaylistStatus.SAVING);
      savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
    } else if (ACTION_CANCEL.equals(action)) {
      // already handled in onStartCommand()
    }

  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_CANCEL.equals(action)) {
        cancelled = true;
        if (loader != null) {
          // Cancel downloading or parsing of playlist
          loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null) {
          // Cancel expanding of playlist
          expander.cancel();
        }
        // Stops the service, which leads to onDestroy and its own cancellation checks.
        this.stopSelf();
      }
    }
    return super.onStartCommand(intent, flags, startId);
  }

}
