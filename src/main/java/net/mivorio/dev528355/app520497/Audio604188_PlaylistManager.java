/*
 * Runs playlist loading, expansion and saving one request at a time on the IntentService worker
 * thread, driven by LOAD, EXPAND and SAVE intents, while CANCEL is acted on at once in
 * onStartCommand. Each step records a PlaylistStatus both in a field and in private
 * SharedPreferences, so other components can poll progress through the static readStatus and is*
 * helpers without binding to the service. Results go out as LocalBroadcastManager broadcasts that
 * carry the filename, playlist id or status name. A successful load stores the playlist in a
 * static field, and EXPAND and SAVE then work on that stored playlist, so a load must come before
 * them.
 */
package net.mivorio.dev528355.app520497;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio604188_PlaylistManager extends IntentService {
   private static final String ACTION_PREFIX = "net.mivorio.dev528355.app520497.Audio604188.PlaylistManager.";
   private static final String EXTRA_PREFIX  = "net.mivorio.dev528355.app520497.PlaylistManager.";
   /**
    * Name of the preferences file that setStatus writes and readStatus reads, so the status
    * outlives the service instance.
    */
   private static final String PREFS_NAME    = "net.mivorio.dev528355.app520497.Audio604188.PlaylistManager";
   private static final String STATUS_KEY    = "STATUS";

   private static final String ACTION_LOAD       = ACTION_PREFIX + "action.LOAD";
   private static final String ACTION_CANCEL     = ACTION_PREFIX + "action.CANCEL";
   private static final String ACTION_EXPAND     = ACTION_PREFIX + "action.EXPAND";
   private static final String ACTION_SAVE       = ACTION_PREFIX + "action.SAVE";

   static final String BROADCAST_PLAYLIST_LOADED   = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
   static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
   static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
   static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
   static final String BROADCAST_ERROR      = ACTION_PREFIX + "broadcast.ERROR";

   static final String EXTRA_FILENAME          = EXTRA_PREFIX + "extra.FILENAME";
   static final String EXTRA_PLAYLIST_ID       = EXTRA_PREFIX + "extra.PLAYLIST_ID";
   private static final String EXTRA_FILES_RES_ID   = EXTRA_PREFIX + "extra.FILES_RES_ID";
   private static final String EXTRA_TITLES_RES_ID  = EXTRA_PREFIX + "extra.TITLES_RES_ID";
   private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
   private static final String EXTRA_TRACK_TYPES_RES_ID  = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
   private static final String EXTRA_SAVE_AFTER_EXPANDING  = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
   static final String EXTRA_STATUS            = EXTRA_PREFIX + "extra.STATUS";
   private static final String EXTRA_MAX_AGE_MILLISECS  = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";

   /**
    * Used only when a LOAD intent carries no max-age extra; createLoadIntent always supplies 0,
    * which turns the age check off.
    */
   private static final long DEFAULT_PLAYLIST_MAX_AGE_MILLISEC = DateUtils.DAY_IN_MILLIS;

   /**
    * Static, so it outlives each service instance and is shared with the static getter and setter
    * used by other classes.
    */
   private static Playlist currentPlaylist = null;
   /**
    * Volatile fields are written by onStartCommand on the main thread and read on the worker
    * thread that runs onHandleIntent.
    */
   private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
   private volatile Playlist.PlaylistLoader playlistFile;
   private volatile Playlist.PlaylistExpander playlistExpander;
   /**
    * Set once a CANCEL arrives; the shown code has no path that sets it back to false.
    */
   private volatile boolean cancelled;

   private android.support.v4.content.LocalBroadcastManager broadcastManager;

   public Audio604188_PlaylistManager() {
      super("Audio604188_PlaylistManager");
   }

   static Intent createLoadIntent(Context context, String filename) {
      Intent intent = new Intent(ACTION_LOAD, null, context, Audio604188_PlaylistManager.class);
      intent.putExtra(EXTRA_FILENAME, filename);
      // A max age of 0 makes loadPlaylist skip the staleness test, so any existing file is
      // accepted however old it is.
      intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
      return intent;
   }

   public static String getActionPrefix() {
      return ACTION_PREFIX;
   }

   /**
    * Returns the playlist only when the status ends FRESH. Every other outcome returns null, and
    * the status left behind tells the caller why: STALE, NOT_FOUND or ERROR_LOADING. A cancelled
    * load leaves the status unchanged.
    */
   private Playlist loadPlaylist(String filename, long maxAge) {
      Playlist playlist = null;
      playlistFile = new Playlist.PlaylistLoader();
      if (playlistFile != null) {
         try {
            // Taken before the file is read, so the age is measured from when this load started.
            long now = System.currentTimeMillis();
            playlistFile.load(this, filename);
            // A cancelled open sets no status here and returns null, leaving the status at
            // LOADING. A failed open sets ERROR_LOADING and returns null.
            if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {

               // check file age
               long age = now - playlistFile.timestamp;
               // Example: with maxAge 86,400,000 (one day) and a file timestamp two days old, age
               // is 172,800,000, which is more than maxAge, so the result is STALE. A timestamp in
               // the future gives a negative age and is also STALE.
               if (maxAge > 0 && (age < 0 || age > maxAge)) {
                  setStatus(PlaylistStatus.STALE);
               } else {

                  // load the playlist from the file
                  playlist = playlistFile.getPlaylist(this);
                  setStatus(PlaylistStatus.FRESH);
                  // AudioService is told before onHandleIntent sets currentPlaylist and sends the
                  // loaded broadcast.
                  AudioService.onPlaylistLoaded(playlist);
               }
            } else if (!playlistFile.isCancelled()) {
               setStatus(PlaylistStatus.ERROR_LOADING);
            }
         } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
         } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
         }
      }
      return playlist;
   }

   /**
    * Reads the status persisted by setStatus and returns UNKNOWN if nothing has been stored yet.
    */
   static PlaylistStatus readStatus(ContextWrapper context) {
      PlaylistStatus status = PlaylistStatus.UNKNOWN;
      SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
      if (prefs != null && prefs.contains(STATUS_KEY)) {
         // valueOf needs the stored string to be an exact constant name; saveStatus always writes
         // status.name(), so the two stay in step.
         status = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
      }
      return status;
   }

   private void broadcastSaved(String filename) {
      Intent intent = new Intent();
      intent.setAction(BROADCAST_PLAYLIST_SAVED);
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra(EXTRA_FILENAME, filename);
      broadcastManager.sendBroadcast(intent);
   }

   /**
    * Reports the status held in the field, so callers must call setStatus before this method or
    * the broadcast carries the earlier state.
    */
   private void broadcastError(String filename, String id) {
      Intent intent = new Intent();
      intent.setAction(BROADCAST_ERROR);
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra(EXTRA_STATUS, status.name());
      if (filename != null) {
         intent.putExtra(EXTRA_FILENAME, filename);
      }
      if (id != null) {
         intent.putExtra(EXTRA_PLAYLIST_ID, id);
      }
      broadcastManager.sendBroadcast(intent);
   }


   private void saveStatus(String key, PlaylistStatus status) {
      SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
      if (prefs != null) {
         SharedPreferences.Editor editor = prefs.edit();
         if (editor != null) {
            editor.putString(key, status.name());
            // commit writes synchronously, so a readStatus call made right after setStatus already
            // sees the new value.
            editor.commit();
         }
      }
   }

   static void setCurrentPlaylist(Playlist playlist) {
      currentPlaylist = playlist;
   }

   /**
    * A null playlist, or a null or empty filename, skips the write entirely and is reported as
    * ERROR_SAVING, the same as an IOException.
    */
   private void savePlaylist(Playlist playlist, String filename) {
      boolean saved = false;

      if (playlist != null && filename != null && !"".equals(filename)) {
         setStatus(PlaylistStatus.SAVING);
         // Replaces any loader left from a load; while the status is SAVING, onDestroy leaves this
         // loader alone.
         playlistFile = new Playlist.PlaylistLoader(playlist);
         if (playlistFile != null) {
            try {
               playlistFile.save(this, filename);
               setStatus(PlaylistStatus.SAVED);
               broadcastSaved(filename);
               saved = true;
            } catch (IOException e) {
               e.printStackTrace();
            }
         }
      }

      if (!saved) {
         setStatus(PlaylistStatus.ERROR_SAVING);
         broadcastError(filename, null);
      }
   }

   /**
    * Keeps the in-memory status used by the broadcasts and the persisted status used by the static
    * queries in step.
    */
   private void setStatus(PlaylistStatus status) {
      this.status = status;
      saveStatus(STATUS_KEY, status);
   }

   static Playlist getCurrentPlaylist() {
      return currentPlaylist;
   }

   static boolean isExpanding(ContextWrapper context) {
      return readStatus(context) == PlaylistStatus.EXPANDING;
   }

   /**
    * Read from preferences each time, so the answer holds even when no service instance is alive.
    */
   static boolean isLoadingOrExpanding(ContextWrapper context) {
      PlaylistStatus status = readStatus(context);
      return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
   }

   static boolean isSavingOrExpanding(ContextWrapper context) {
      PlaylistStatus status = readStatus(context);
      return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
   }

   @Override
   public void onCreate() {
      super.onCreate();
      broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
   }

   @Override
   public void onDestroy() {
      // A pending or running loader is cancelled by setting its state directly, but not while a
      // save is in progress.
      if (status != PlaylistStatus.SAVING) {
         // don't cancel while a playlist is being saved
         if (playlistFile != null && (playlistFile.isPending() || playlistFile.isRunning())) {
            playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
         }
      }
      // The expander is cancelled no matter what the status is.
      if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
         playlistExpander.cancel();
      }
      super.onDestroy();
   }

   @Override
   protected void onHandleIntent(Intent intent) {
      if (intent != null) {
         final String ACTION = intent.getAction();

         if (ACTION_LOAD.equals(ACTION)) {

            // Set before the filename is checked, so pollers see LOADING at once, even for a
            // request that then fails validation.
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_PLAYLIST_MAX_AGE_MILLISEC);
            if (filename != null && !"".equals(filename)) {

               // load the playlist
               Playlist playlist = loadPlaylist(filename, maxAge);

               // Cancellation is tested before the null result. A cancelled load leaves the status
               // at LOADING, so it is rewritten here as CANCELLED_LOADING.
               if (cancelled || (playlistFile != null && playlistFile.isCancelled())
                   || (playlistExpander != null && playlistExpander.isCancelled())) {
                  setStatus(PlaylistStatus.CANCELLED_LOADING);
                  broadcastError(filename, null);
               } else if (playlist == null) {
                  Intent i = new Intent();
                  i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                  i.addCategory(Intent.CATEGORY_DEFAULT);
                  // Carries the status that loadPlaylist left, for example STALE or NOT_FOUND, so
                  // receivers can tell why no playlist came back.
                  i.putExtra(EXTRA_STATUS, status.name());
                  i.putExtra(EXTRA_FILENAME, filename);
                  broadcastManager.sendBroadcast(i);
               } else {
                  if (playlist != null) {
                     intent = new Intent();
                     intent.setAction(BROADCAST_PLAYLIST_LOADED);
                     intent.addCategory(Intent.CATEGORY_DEFAULT);
                     // The loaded playlist becomes the one that later EXPAND and SAVE requests
                     // work on.
                     currentPlaylist = playlist;
                     intent.putExtra(EXTRA_FILENAME, filename);
                     intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                     broadcastManager.sendBroadcast(intent);
                  }
               }
            } else {
               setStatus(PlaylistStatus.ERROR_LOADING);
               broadcastError(filename, null);
            }
         } else if (ACTION_EXPAND.equals(ACTION)) {

            String filename = null;
            boolean save = false;
            Playlist playlist = null;

            // Status changes before the currentPlaylist check, so a missing playlist still passes
            // through EXPANDING before it becomes ERROR_EXPANDING.
            setStatus(PlaylistStatus.EXPANDING);

            playlist = currentPlaylist;

            if (playlist != null) {
               String id = playlist.id;

               // get the arguments for expanding
               int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
               int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
               int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
               int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
               filename = intent.getStringExtra(EXTRA_FILENAME);
               // An empty filename turns saving off. A null filename leaves it on, because
               // "".equals(null) is false, and savePlaylist then reports ERROR_SAVING.
               save = (!"".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

               // A CANCEL that arrived before this request started stops it before any resource is
               // read.
               if (cancelled) {
                  setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  broadcastError(null, playlist.id);
                  return;
               } else {

                  if (playlist != null) {

                     // expand the playlist
                     Resources resources = getResources();
                     if (resources != null) {
                        playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                        if (playlistExpander != null) {

                           String[] files = resources.getStringArray(filesResId);
                           String[] titles = resources.getStringArray(titlesResId);
                           String[] descriptions = resources.getStringArray(descriptionsResId);
                           String[] trackTypes = resources.getStringArray(trackTypesResId);

                           // The album-level fields of the loaded playlist are carried over, so
                           // the expanded playlist keeps the same artist, year, album and artwork.
                           playlistExpander.artist = playlist.artist;
                           playlistExpander.year = playlist.year;
                           playlistExpander.album = playlist.album;
                           playlistExpander.artwork = playlist.artwork;
                           // The built result replaces the local playlist; the id captured earlier
                           // is still used in the error broadcasts.
                           playlist =
                                      playlistExpander.expand(files, titles, descriptions, trackTypes)
                                              .build();

                        } else {
                           // failure
                           playlist = null;
                        }
                     } else {
                        // failure
                        playlist = null;
                     }
                  }
               }

               // A cancel that arrives during expansion is checked only after expand returns, and
               // it wins over a successful result.
               if (playlistExpander != null && playlistExpander.isCancelled()) {
                  setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  broadcastError(null, id);
               } else {
                  if (playlist != null) {
                     setStatus(PlaylistStatus.EXPANDED);
                     // AudioService is notified first, then currentPlaylist is replaced and the
                     // expanded broadcast is sent.
                     AudioService.onPlaylistExpanded(playlist);

                     // notify that the playlist was expanded
                     if (playlist != null) {
                        intent = new Intent();
                        intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(intent);
                     }

                     // Saving moves the status on from EXPANDED to SAVING, then to SAVED or
                     // ERROR_SAVING.
                     if (save) {
                        savePlaylist(playlist, filename);
                     }
                  } else {
                     setStatus(PlaylistStatus.ERROR_EXPANDING);
                     broadcastError(null, id);
                  }
               }
            } else {
               // no playlist
               setStatus(PlaylistStatus.ERROR_EXPANDING);
               broadcastError(null, null);
            }

         } else if (ACTION_SAVE.equals(ACTION)) {

            // Set here so pollers see SAVING even when savePlaylist then rejects a null playlist
            // or filename.
            setStatus(PlaylistStatus.SAVING);

            Playlist playlist = currentPlaylist;
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(playlist, filename);

         } else if (ACTION_CANCEL.equals(ACTION)) {
            // handled in onStartCommand
         }
      }
   }

   @Override
   public int onStartCommand(Intent intent, int flags, int startId) {
      if (intent != null) {
         final String ACTION = intent.getAction();
         // Runs on the main thread before the intent is queued, so it can interrupt work that the
         // worker thread is still doing.
         if (ACTION_CANCEL.equals(ACTION)) {

            cancelled = true;

            // cancel the activities
            if (playlistFile != null) {
               playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (playlistExpander != null) {
               playlistExpander.cancel();
            }
            // Stops the service, which leads to onDestroy, where any loader or expander still
            // pending or running is cancelled again.
            stopSelf();
         }
      }
      // The CANCEL intent is still queued, but onHandleIntent does nothing with it.
      return super.onStartCommand(intent, flags, startId);
   }
}
