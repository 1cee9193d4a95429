/*
 * Loads, expands and saves a playlist on the IntentService worker thread, one queued intent at a
 * time, and reports each outcome through local broadcasts. Every step records a PlaylistStatus
 * twice: in the volatile status field, and in private shared preferences under the key "STATUS".
 * The preferences copy lets the static helpers such as readStatus, isLoading and isSaving query
 * progress from any ContextWrapper. A loaded or expanded playlist goes into a static field that
 * callers read through getCurrentPlaylist, and expand and save both act on that field, so a load
 * or setCurrentPlaylist must come before them. Cancel intents are caught in onStartCommand, which
 * flags the running loader or expander.
 */
package net.mivorio.dev528355.app520497;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio602840_PlaylistManager extends IntentService
{

   private final static String ACTION_PREFIX = "net.mivorio.dev528355.app520497.Audio602840.PlaylistManager.";
   /**
    * Extras use a different prefix from actions, so receivers must read extras with these EXTRA_
    * constants rather than by adding keys to getActionPrefix().
    */
   private final static String EXTRA_PREFIX = "net.mivorio.dev528355.app520497.PlaylistManager.";
   private final static String PREFS_NAME = "net.mivorio.dev528355.app520497.Audio602840.PlaylistManager";

   /**
    * Public broadcast actions that receivers filter on; getActionPrefix exposes the part they
    * share.
    */
   public final static String ACTION_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
   public final static String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
   public final static String ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
   public final static String ACTION_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
   public final static String ACTION_LOAD_ERROR = ACTION_PREFIX + "broadcast.ERROR";

   /**
    * Command actions handled by onHandleIntent and onStartCommand; createLoadIntent builds only
    * the load command.
    */
   private final static String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
   private final static String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
   private final static String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
   private final static String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

   private final static String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
   private final static String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
   private final static String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
   private final static String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
   private final static String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
   private final static String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
   private final static String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
   private final static String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
   private final static String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

   /**
    * Static so the playlist outlives a single service instance, because an IntentService stops
    * once its queue is empty and later expand or save intents still need it.
    */
   private static Playlist currentPlaylist = null;

   /**
    * Written by onStartCommand and read by the worker in onHandleIntent, so it is volatile to make
    * the write visible across threads.
    */
   private volatile boolean cancelled;
   private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
   /**
    * Kept in fields so onStartCommand and onDestroy can cancel whichever loader or expander is in
    * use; savePlaylist also replaces this loader with a save-mode one.
    */
   private volatile Playlist.PlaylistLoader loader;
   private volatile Playlist.PlaylistExpander expander;
   private LocalBroadcastManager broadcaster;


   /**
    * A max age of 0 turns off the staleness check in loadPlaylist, which only runs when maxAgeMS >
    * 0; without this extra, onHandleIntent would use a one-day default.
    */
   static Intent createLoadIntent(Context context, String filename)
   {
      final Intent intent = new Intent(ACTION_LOAD, null, context, Audio602840_PlaylistManager.class);
      intent.putExtra(EXTRA_FILENAME, filename);
      intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
      return intent;
   }


   public Audio602840_PlaylistManager()
   {
      // IntentService needs a name for its worker thread.
      super("Audio602840_PlaylistManager");
   }


   public static String getActionPrefix()
   {
      return ACTION_PREFIX;
   }


   /**
    * Returns null when the file is missing, unreadable, stale, cancelled or failed. The status set
    * here tells these cases apart; a cancelled loader leaves it unchanged.
    */
   private Playlist loadPlaylist(String filename, long maxAgeMS)
   {
      Playlist playlist = null;
      PlaylistStatus status;
      loader = new Playlist.PlaylistLoader();
      if (loader != null)
      {
         try
         {
            // The time is taken before load starts, so the age is measured from the start of the
            // load.
            long now = System.currentTimeMillis();
            loader.load(this, filename);
            if (!(loader.isCancelled() || loader.hasFailed()))
            {
               // For example, with maxAgeMS 86,400,000 (one day) and a timestamp 90,000,000 ms
               // old, ageMS exceeds the limit, the status becomes STALE and the method returns
               // null. A negative age, meaning a timestamp in the future, is treated as stale too.
               long ageMS = now - loader.timestamp;
               if ((maxAgeMS > 0) && ((ageMS < 0) || (ageMS > maxAgeMS)))
               {
                  setStatus(PlaylistStatus.STALE);
               }
               else
               {
                  playlist = loader.getPlaylist(this);
                  setStatus(PlaylistStatus.FRESH);
                  // AudioService is told before onHandleIntent sends the loaded broadcast.
                  AudioService.onPlaylistLoaded(playlist);
               }
            }
            else if (loader.hasFailed())
            {
               setStatus(PlaylistStatus.ERROR_LOADING);
            }
         }
         catch (FileNotFoundException e)
         {
            // This catch must come before the IOException one because FileNotFoundException is a
            // subclass; reversed, the code would not compile.
            status = PlaylistStatus.NOT_FOUND;
            setStatus(status);
         }
         catch (IOException e)
         {
            e.printStackTrace();
            status = PlaylistStatus.ERROR_LOADING;
            setStatus(status);
         }
      }
      return playlist;
   }


   /**
    * Returns UNKNOWN when no status has ever been written. valueOf throws IllegalArgumentException
    * if the stored string is no longer a constant name, for example after an enum constant is
    * renamed.
    */
   static PlaylistStatus readStatus(ContextWrapper contextWrapper)
   {
      PlaylistStatus status = PlaylistStatus.UNKNOWN;
      SharedPreferences prefs =
               contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
      if ((prefs != null) && prefs.contains("STATUS"))
      {
         status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
      }
      return status;
   }


   private void broadcastPlaylistSaved(String filename)
   {
      Intent intent = new Intent();
      intent.setAction(ACTION_PLAYLIST_SAVED);
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra(EXTRA_FILENAME, filename);
      broadcaster.sendBroadcast(intent);
   }


   /**
    * Sends the current status field, so callers call setStatus first. A null filename or
    * playlistId leaves that extra out entirely.
    */
   private void broadcastError(String filename, String playlistId)
   {
      Intent intent = new Intent();
      intent.setAction(ACTION_LOAD_ERROR);
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra(EXTRA_STATUS, status.name());
      if (filename != null)
         intent.putExtra(EXTRA_FILENAME, filename);
      if (playlistId != null)
         intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
      broadcaster.sendBroadcast(intent);
   }


   /**
    * commit() writes synchronously, so readStatus in another component sees the new status as soon
    * as this returns.
    */
   private void saveStatus(String key, PlaylistStatus status)
   {
      SharedPreferences prefs =
               getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
      if (prefs != null)
      {
         SharedPreferences.Editor edit = prefs.edit();
         if (edit != null)
         {
            edit.putString(key, status.name());
            edit.commit();
         }
      }
   }


   static void setCurrentPlaylist(Playlist playlist)
   {
      currentPlaylist = playlist;
   }


   /**
    * A null playlist or a null or empty filename skips straight to ERROR_SAVING with an error
    * broadcast. Success returns early after the SAVED broadcast, while an IOException falls
    * through to the same error path.
    */
   private void savePlaylist(Playlist playlist, String filename)
   {
      if ((playlist != null) && (filename != null) && (!"".equals(filename)))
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
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
            return;
         }
         catch (IOException e)
         {
            e.printStackTrace();
         }
      }
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
   }


   /**
    * The field feeds broadcastError and onDestroy; the preferences copy feeds the static queries.
    */
   private void setStatus(PlaylistStatus status)
   {
      this.status = status;
      saveStatus("STATUS", status);
   }


   static Playlist getCurrentPlaylist()
   {
      return currentPlaylist;
   }


   static boolean isExpanding(ContextWrapper contextWrapper)
   {
      // Only EXPANDING counts; LOADING does not.
      return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
   }


   static boolean isLoading(ContextWrapper contextWrapper)
   {
      final PlaylistStatus status = readStatus(contextWrapper);
      // EXPANDING counts as loading here and also as saving in isSaving.
      return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
   }


   static boolean isSaving(ContextWrapper contextWrapper)
   {
      final PlaylistStatus status = readStatus(contextWrapper);
      return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
   }


   @Override
   public void onCreate()
   {
      super.onCreate();
      // Every broadcast goes through this instance, which exists before onHandleIntent first runs.
      broadcaster = LocalBroadcastManager.getInstance(this);
   }


   @Override
   public void onDestroy()
   {
      // A loader is left alone while the status is SAVING so that a save in progress is not cut
      // off. Otherwise a pending or running loader is cancelled by setting its state directly.
      if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isPending() || (loader.isRunning())))
      {
         loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
      if ((expander != null) && (expander.isPending() || (expander.isRunning())))
      {
         expander.cancel();
      }
      super.onDestroy();
   }


   @Override
   protected void onHandleIntent(Intent intent)
   {
      Playlist playlist;
      if (intent != null)
      {
         final String action = intent.getAction();
         if (ACTION_LOAD.equals(action))
         {
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // If the extra is absent, the default is one day; createLoadIntent always sets 0.
            final long l = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
            if ((filename != null) && (!"".equals(filename)))
            {
               playlist = loadPlaylist(filename, l);
               // Cancellation wins over a successful load, so a returned playlist is dropped and
               // CANCELLED_LOADING is reported. The expander check also catches an expander left
               // over from an earlier expand on this instance.
               if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled()))
               {
                  setStatus(PlaylistStatus.CANCELLED_LOADING);
                  broadcastError(filename, null);
               }
               else if (playlist != null)
               {
                  if (playlist != null)
                  {
                     Intent broadcastIntent = new Intent();
                     broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
                     broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                     // The static field is set before the broadcast, so receivers that call
                     // getCurrentPlaylist see the new playlist.
                     currentPlaylist = playlist;
                     broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                     broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                     broadcaster.sendBroadcast(broadcastIntent);
                  }
               }
               else
               {
                  Intent broadcastIntent = new Intent();
                  broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                  broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                  // Carries NOT_FOUND, STALE or ERROR_LOADING.
                  broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                  broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                  broadcaster.sendBroadcast(broadcastIntent);
               }
            }
            else
            {
               // A null or empty filename is reported as a load error without touching the loader.
               setStatus(PlaylistStatus.ERROR_LOADING);
               broadcastError(filename, null);
            }
         }
         else if (ACTION_EXPAND.equals(action))
         {
            setStatus(PlaylistStatus.EXPANDING);
            String playlistId = null;
            // This local shadows the static field of the same name.
            final Playlist currentPlaylist = getCurrentPlaylist();
            if (currentPlaylist != null)
            {
               playlistId = currentPlaylist.id;
               playlist = null;
               // An absent extra gives 0, which is not a valid resource ID for getStringArray
               // below.
               final int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
               final int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
               final int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
               final int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
               final String filename = intent.getStringExtra(EXTRA_FILENAME);
               // Saving needs the flag to be true and the filename to be non-empty; savePlaylist
               // checks the filename again.
               final boolean saveAfterExpanding =
                  (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
               // This checks for a cancel that arrived before any expansion work starts.
               if (cancelled)
               {
                  setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  broadcastError(null, currentPlaylist.id);
                  return;
               }
               else if (currentPlaylist != null)
               {
                  Resources resources = getResources();
                  if (resources != null)
                  {
                     // The new expander takes the id and name of the current playlist, and its
                     // artist, album, image and track type are copied from it below.
                     expander =
                              new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
                     if (expander != null)
                     {
                        final String[] files = resources.getStringArray(filesResID);
                        final String[] titles = resources.getStringArray(titlesResID);
                        final String[] descriptions = resources.getStringArray(descriptionsResID);
                        final String[] trackTypes = resources.getStringArray(trackTypesResID);
                        expander.artist = currentPlaylist.artist;
                        expander.album = currentPlaylist.album;
                        expander.image = currentPlaylist.image;
                        expander.trackType = currentPlaylist.trackType;
                        // The expansion runs synchronously on the worker thread, so a cancel from
                        // onStartCommand shows up afterwards through isCancelled.
                        playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                     }
                  }
               }
               if ((expander != null) && expander.isCancelled())
               {
                  setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  broadcastError(null, playlistId);
               }
               else if (playlist != null)
               {
                  setStatus(PlaylistStatus.EXPANDED);
                  // This passes the expanded playlist; the static field is replaced with it just
                  // below.
                  AudioService.onPlaylistExpanded(playlist);
                  if (playlist != null)
                  {
                     Intent broadcastIntent = new Intent();
                     broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                     broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                     // The static field is replaced before the broadcast so that receivers read
                     // the expanded playlist.
                     Audio602840_PlaylistManager.currentPlaylist = playlist;
                     broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                     broadcaster.sendBroadcast(broadcastIntent);
                  }
                  // Saving in the same intent moves the status from EXPANDED to SAVING, then to
                  // SAVED or ERROR_SAVING.
                  if (saveAfterExpanding)
                  {
                     savePlaylist(playlist, filename);
                  }
               }
               else
               {
                  setStatus(PlaylistStatus.ERROR_EXPANDING);
                  broadcastError(null, playlistId);
               }
            }
            else
            {
               // With no current playlist, playlistId stays null, so the error broadcast carries
               // only the status.
               setStatus(PlaylistStatus.ERROR_EXPANDING);
               broadcastError(null, playlistId);
            }
         }
         else if (ACTION_SAVE.equals(action))
         {
            setStatus(PlaylistStatus.SAVING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // A null current playlist ends in ERROR_SAVING inside savePlaylist.
            savePlaylist(currentPlaylist, filename);
         }
         else if (ACTION_CANCEL.equals(action))
         {
            // Cancellation is handled in onStartCommand.
         }
      }
   }


   @Override
   public int onStartCommand(Intent intent, int flags, int startId)
   {
      // This runs on the main thread before the intent is queued, so a cancel reaches a load or
      // expand that is already running. The cancel intent is still passed to super and queued, but
      // onHandleIntent ignores it.
      if ((intent != null) && ACTION_CANCEL.equals(intent.getAction()))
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
         // stopSelf ends the service, which then runs onDestroy.
         stopSelf();
      }
      return super.onStartCommand(intent, flags, startId);
   }

    // Names the screen calls these helpers by.
    static void setPendingPlaylist(Playlist playlist) { setCurrentPlaylist(playlist); }
    /**
     * Returns the static playlist without clearing it.
     */
    static Playlist takePendingPlaylist() { return getCurrentPlaylist(); }
    static Intent buildLoadIntent(Context context, String filename) { return createLoadIntent(context, filename); }
    static String getPrefix() { return getActionPrefix(); }
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) { return readStatus(contextWrapper); }
    /**
     * True for LOADING or EXPANDING.
     */
    static boolean isBusy(ContextWrapper contextWrapper) { return isLoading(contextWrapper); }
    /**
     * True while SAVING or EXPANDING, and false once the status reaches SAVED.
     */
    static boolean isSaved(ContextWrapper contextWrapper) { return isSaving(contextWrapper); }
}
