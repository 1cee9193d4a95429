/*
 * Runs playlist work on the IntentService's single worker thread. A load reads a playlist file
 * through PlaylistLoader and keeps it only when its timestamp is within a maximum age. An expand
 * builds a new playlist from four string-array resources with PlaylistExpander, and a save writes
 * the current playlist back out. The static currentPlaylist links these actions and the static
 * accessors, so an expand or save with no earlier successful load or setCurrentPlaylist finds
 * null. Each status change goes through setStatus, which also stores it in shared preferences for
 * readStatus, and results go out as local broadcasts.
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

import net.mivorio.dev528355.app520497.Playlist.PlaylistExpander;
import net.mivorio.dev528355.app520497.Playlist.PlaylistLoader;

public class Audio602899_PlaylistManager extends IntentService {

   /**
    * These actions are dispatched in onHandleIntent, except ACTION_CANCEL, which onStartCommand
    * acts on before the intent is queued.
    */
   public static final String ACTION_LOAD = "net.mivorio.dev528355.app520497.Audio602899.PlaylistManager.action.LOAD";
   public static final String ACTION_EXPAND = "net.mivorio.dev528355.app520497.Audio602899.PlaylistManager.action.EXPAND";
   public static final String ACTION_SAVE = "net.mivorio.dev528355.app520497.Audio602899.PlaylistManager.action.SAVE";
   public static final String ACTION_CANCEL = "net.mivorio.dev528355.app520497.Audio602899.PlaylistManager.action.CANCEL";

   /**
    * Sent through LocalBroadcastManager, so only receivers registered in this app's process get
    * them.
    */
   public static final String BROADCAST_PLAYLIST_LOADED = "net.mivorio.dev528355.app520497.Audio602899.PlaylistManager.broadcast.PLAYLIST_LOADED";
   public static final String BROADCAST_PLAYLIST_EXPANDED = "net.mivorio.dev528355.app520497.Audio602899.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
   public static final String BROADCAST_PLAYLIST_SAVED = "net.mivorio.dev528355.app520497.Audio602899.PlaylistManager.broadcast.PLAYLIST_SAVED";
   public static final String BROADCAST_ERROR = "net.mivorio.dev528355.app520497.Audio602899.PlaylistManager.broadcast.ERROR";
   public static final String BROADCAST_PLAYLIST_NOT_LOADED = "net.mivorio.dev528355.app520497.Audio602899.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

   /**
    * Extra keys use a shorter prefix than the action and broadcast names, so getActionPrefix does
    * not match them.
    */
   public static final String EXTRA_FILENAME = "net.mivorio.dev528355.app520497.PlaylistManager.extra.FILENAME";
   public static final String EXTRA_FILES_RES_ID = "net.mivorio.dev528355.app520497.PlaylistManager.extra.FILES_RES_ID";
   public static final String EXTRA_TITLES_RES_ID = "net.mivorio.dev528355.app520497.PlaylistManager.extra.TITLES_RES_ID";
   public static final String EXTRA_DESCRIPTIONS_RES_ID = "net.mivorio.dev528355.app520497.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
   public static final String EXTRA_TRACK_TYPES_RES_ID = "net.mivorio.dev528355.app520497.PlaylistManager.extra.TRACK_TYPES_RES_ID";
   public static final String EXTRA_SAVE_AFTER_EXPANDING = "net.mivorio.dev528355.app520497.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
   /**
    * Milliseconds; loadPlaylist accepts a playlist of any age when this is zero or negative.
    */
   public static final String EXTRA_MAX_AGE = "net.mivorio.dev528355.app520497.PlaylistManager.extra.MAX_AGE_MILLISECS";
   public static final String EXTRA_PLAYLIST_ID = "net.mivorio.dev528355.app520497.PlaylistManager.extra.PLAYLIST_ID";

   /**
    * Holds PlaylistStatus.name() in error and not-loaded broadcasts, so receivers can rebuild the
    * enum with valueOf.
    */
   public static final String EXTRA_STATUS = "net.mivorio.dev528355.app520497.PlaylistManager.extra.STATUS";

   /**
    * Null until onCreate runs; every broadcast helper depends on it.
    */
   private LocalBroadcastManager broadcastManager;
   
   /**
    * Volatile because onStartCommand writes cancellation from the main thread while onHandleIntent
    * reads these fields on the worker thread.
    */
   private volatile PlaylistLoader loader;
   private volatile PlaylistExpander expander;
   
   /**
    * In-memory copy of the status; setStatus also persists it so readStatus can see it from other
    * components.
    */
   private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
   
   /**
    * Only a cancel intent sets this, and the load and expand branches check it to report
    * cancellation.
    */
   private volatile boolean cancelled;
   
   /**
    * Static so the playlist stays reachable after the service stops once its queue is empty.
    */
   private static Playlist currentPlaylist;

   /**
    * Names the worker thread that runs onHandleIntent.
    */
   public Audio602899_PlaylistManager() {
      super("Audio602899_PlaylistManager");
   }

   /**
    * A max age of 0 makes loadPlaylist accept the file whatever its timestamp, unlike the one-day
    * default used when the extra is missing.
    */
   static Intent createLoadIntent(Context context, String location) {
      Intent intent = new Intent(ACTION_LOAD, null, context, Audio602899_PlaylistManager.class);
      intent.putExtra(EXTRA_FILENAME, location);
      intent.putExtra(EXTRA_MAX_AGE, 0l);
      return intent;
   }

   /**
    * Common prefix of the ACTION_ and BROADCAST_ names.
    */
   public static String getActionPrefix() {
      return "net.mivorio.dev528355.app520497.Audio602899.PlaylistManager.";
   }

   @Override
   public void onCreate() {
      super.onCreate();
      broadcastManager = LocalBroadcastManager.getInstance(this);
   }

   /*
    * (non-Javadoc)
    * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
    */
   @Override
   public int onStartCommand(Intent intent, int flags, int startId) {
      // A cancel is handled here at once rather than waiting behind the intent being processed.
      // The intent is still passed to super and queued, where onHandleIntent matches none of its
      // branches and does nothing.
      if (intent != null) {
         String action = intent.getAction();
         if (ACTION_CANCEL.equals(action)) {
            cancelled = true;
            // Changes the loader's state field directly instead of calling a method.
            if (loader != null)
               loader.state = PlaylistLoader.LoaderState.CANCELLED;
            if (expander != null)
               expander.cancel();
            // Stopping leads to onDestroy, which also cancels a loader or expander that is still
            // pending or running.
            stopSelf();
         }
      }
      return super.onStartCommand(intent, flags, startId);
   }

   @Override
   protected void onHandleIntent(Intent intent) {
      // Intents arrive here one at a time, so a load, expand and save never overlap.
      if (intent != null) {
         final String action = intent.getAction();
         if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // defaults to one day
            final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, 86400000L);
            // A null or empty filename skips loading and reports ERROR_LOADING.
            if (filename != null && !"".equals(filename)) {
               Playlist p = loadPlaylist(filename, maxAge);
               // Any cancel flag outranks the result, so a playlist that finished loading after a
               // cancel is dropped and currentPlaylist keeps its old value.
               if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                  setStatus(PlaylistStatus.CANCELLED_LOADING);
                  sendErrorBroadcast(filename, null);
               } else if (p != null) {
                     if (p != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // currentPlaylist is replaced only on a fresh, uncancelled load.
                        currentPlaylist = p;
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, p.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                     }
               } else {
                     // p is null here. The status left by loadPlaylist (STALE, NOT_FOUND or
                     // ERROR_LOADING) tells receivers why.
                     Intent broadcastIntent = new Intent();
                     broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                     broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                     broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                     broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                     broadcastManager.sendBroadcast(broadcastIntent);
               }
            } else {
               // The error broadcast carries the filename only when it is not null.
               setStatus(PlaylistStatus.ERROR_LOADING);
               sendErrorBroadcast(filename, null);
            }
         } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // Read once, so the whole expansion works on one playlist even if setCurrentPlaylist
            // runs meanwhile.
            final Playlist original = currentPlaylist;
            String originalId = null;
            Playlist expanded = null;
            if (original != null) {
            	originalId = original.id;
	            // A missing id reads as 0, which is not a valid resource id, so getStringArray
	            // would throw; callers need to pass all four arrays.
	            final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
	            final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
	            final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
	            final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
	            final String filename = intent.getStringExtra(EXTRA_FILENAME);
	            // An empty filename turns saving off. A null filename with the flag set passes
	            // this test, and savePlaylist then rejects it with ERROR_SAVING.
	            final boolean saveAfterExpanding = ("".equals(filename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
	            // A cancel seen here returns before any expander is created.
	            if (cancelled) {
                  setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  sendErrorBroadcast(null, original.id);
                  return;
	            } else if (original != null) {
		            final Resources r = getResources();
		            if (r != null) {
		               // Stored in the field so a cancel from onStartCommand or onDestroy reaches
		               // this expander.
		               expander = new PlaylistExpander(original.id, original.name);
		               if (expander != null) {
			               final String[] files = r.getStringArray(filesResId);
			               final String[] titles = r.getStringArray(titlesResId);
			               final String[] descriptions = r.getStringArray(descriptionsResId);
			               final String[] trackTypeStrings = r.getStringArray(trackTypesResId);
			               // Metadata carried over from the original so the expanded playlist
			               // keeps it.
			               expander.creator = original.creator;
			               expander.album = original.album;
			               expander.artwork = original.artwork;
			               expander.genre = original.genre;
		                  expanded = expander.expand(files, titles, descriptions, trackTypeStrings).build();
		               }
		            }
	            }
	            // Checked after expand returns, so a cancel during expansion discards its result
	            // and currentPlaylist is left alone.
	            if (expander != null && expander.isCancelled()) {
		            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		            sendErrorBroadcast(null, originalId);
	            } else {
                  if (expanded != null) {
                     setStatus(PlaylistStatus.EXPANDED);
                     // Receives the expanded playlist, and does so before currentPlaylist is
                     // replaced.
                     AudioService.onPlaylistExpanded(expanded);
                     if (expanded != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Set only after AudioService has been given the expanded playlist.
                        currentPlaylist = expanded;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                     }
                     // Uses the same filename extra, so a save failure is reported after the
                     // expanded broadcast has already gone out.
                     if (saveAfterExpanding)
		                  savePlaylist(expanded, filename);
		            } else {
		               setStatus(PlaylistStatus.ERROR_EXPANDING);
		               sendErrorBroadcast(null, originalId);
		            }
	            }
            } else {
               // No current playlist, so the error broadcast carries neither filename nor id.
               setStatus(PlaylistStatus.ERROR_EXPANDING);
               sendErrorBroadcast(null, null);
            }
         } else if (ACTION_SAVE.equals(action)) {
            // savePlaylist reports the outcome, including ERROR_SAVING when no playlist is
            // current.
            setStatus(PlaylistStatus.SAVING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(currentPlaylist, filename);
         }
      }
   }

   /**
    * Each status goes both to memory and to preferences; callers set it before any broadcast that
    * reads status.
    */
   private void setStatus(PlaylistStatus aStatus) {
      status = aStatus;
      saveStatus("STATUS", status);
   }

   private void sendSavedBroadcast(String filename) {
      Intent intent = new Intent();
      intent.setAction(BROADCAST_PLAYLIST_SAVED);
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra(EXTRA_FILENAME, filename);
      broadcastManager.sendBroadcast(intent);
   }

   /**
    * Reads the status field, so each caller sets the failure status first.
    */
   private void sendErrorBroadcast(String filename, String playlistId) {
      Intent intent = new Intent();
      intent.setAction(BROADCAST_ERROR);
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra(EXTRA_STATUS, status.name());
      if (filename != null)
         intent.putExtra(EXTRA_FILENAME, filename);
      if (playlistId != null)
         intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
      broadcastManager.sendBroadcast(intent);
   }

   /**
    * Returns a playlist only when loading succeeds and the file is fresh. Otherwise it returns
    * null, leaving STALE, NOT_FOUND or ERROR_LOADING, or leaving LOADING when the loader was
    * cancelled.
    */
   private Playlist loadPlaylist(String filename, long maxAge) {
      Playlist p = null;
      loader = new PlaylistLoader();
      if (loader != null) {
         try {
            // The time is taken before loading, so the time spent loading does not count toward
            // the age.
            final long currentDate = System.currentTimeMillis();
            loader.load(this, filename);
            if (!loader.isCancelled() && !loader.hasFailed()) {
               final long age = currentDate - loader.timestamp;
               // With maxAge 86400000, a timestamp two hours old gives an age of 7200000, which is
               // accepted. At 25 hours the age is 90000000, which is too old, so the status
               // becomes STALE. A timestamp in the future gives a negative age, rejected unless
               // maxAge is 0 or less.
               if (maxAge <= 0l || (age >= 0l && age <= maxAge)) {
                  p = loader.getPlaylist(this);
                  setStatus(PlaylistStatus.FRESH);
                  // AudioService gets the playlist before onHandleIntent broadcasts it.
                  AudioService.onPlaylistLoaded(p);
               } else
                  setStatus(PlaylistStatus.STALE);
            } else if (!loader.isCancelled())
               setStatus(PlaylistStatus.ERROR_LOADING);
         } catch (FileNotFoundException e) {
            // Caught before IOException because FileNotFoundException is its subclass.
            setStatus(PlaylistStatus.NOT_FOUND);
         } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
         }
      }
      return p;
   }

   /**
    * Bad input falls through the empty branch to the ERROR_SAVING lines at the end.
    */
   private void savePlaylist(Playlist playlist, String filename) {
      if (playlist == null || filename == null || "".equals(filename))
         ;
      else {
         setStatus(PlaylistStatus.SAVING);
         // Replaces the loader field with one built around the playlist to save; onDestroy leaves
         // it alone while the status is SAVING.
         loader = new PlaylistLoader(playlist);
         if (loader == null)
            return;
         try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            sendSavedBroadcast(filename);
            // Returning here skips the error status and broadcast below.
            return;
         } catch (IOException e) {
            e.printStackTrace();
         }
      }
      // Reached on null or empty input or after an IOException.
      setStatus(PlaylistStatus.ERROR_SAVING);
      sendErrorBroadcast(filename, null);
   }

   @Override
   public void onDestroy() {
      // During SAVING the loader is not marked cancelled, so stopping the service does not flag an
      // ongoing write.
      if (status != PlaylistStatus.SAVING && (loader != null && (loader.isPending() || loader.isRunning())))
         loader.state = PlaylistLoader.LoaderState.CANCELLED;
      if (expander != null && (expander.isPending() || expander.isRunning()))
         expander.cancel();
      super.onDestroy();
   }

   private void saveStatus(String key, PlaylistStatus status) {
      // This preferences name must match the one in readStatus, or status reads fall back to
      // UNKNOWN.
      SharedPreferences settings = getSharedPreferences("net.mivorio.dev528355.app520497.Audio602899.PlaylistManager", MODE_PRIVATE);
      if (settings != null) {
         SharedPreferences.Editor editor = settings.edit();
         if (editor != null) {
            editor.putString(key, status.name());
            // commit writes synchronously, which here blocks only the worker thread.
            editor.commit();
         }
      }
   }

   /**
    * Returns UNKNOWN when no status was ever stored. A stored name that matches no constant makes
    * valueOf throw IllegalArgumentException.
    */
   static PlaylistStatus readStatus(ContextWrapper wrapper) {
      PlaylistStatus status = PlaylistStatus.UNKNOWN;
      SharedPreferences settings = wrapper.getSharedPreferences("net.mivorio.dev528355.app520497.Audio602899.PlaylistManager", MODE_PRIVATE);
      if (settings != null && settings.contains("STATUS"))
         status = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
      return status;
   }

   static void setCurrentPlaylist(Playlist playlist) {
      currentPlaylist = playlist;
   }

   static Playlist getCurrentPlaylist() {
      return currentPlaylist;
   }

   /**
    * EXPANDING counts as loading here.
    */
   static boolean isLoading(ContextWrapper wrapper) {
      final PlaylistStatus status = readStatus(wrapper);
      return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
   }

   static boolean isExpanding(ContextWrapper wrapper) {
      final PlaylistStatus status = readStatus(wrapper);
      return status == PlaylistStatus.EXPANDING;
   }

   /**
    * Also true during EXPANDING.
    */
   static boolean isBusySaving(ContextWrapper wrapper) {
      final PlaylistStatus status = readStatus(wrapper);
      return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
   }

    // Names the screen calls these helpers by.
    static Playlist getPlaylist() { return getCurrentPlaylist(); }
    static void setPlaylist(Playlist playlist) { setCurrentPlaylist(playlist); }
    static String getPrefix() { return getActionPrefix(); }
    static PlaylistStatus getStatus(ContextWrapper wrapper) { return readStatus(wrapper); }
    /**
     * Ignores its argument and checks only the static playlist, not the stored status.
     */
    static boolean hasPlaylist(ContextWrapper wrapper) { return getCurrentPlaylist() != null; }
    /**
     * Same result as isBusySaving, so it is also true during EXPANDING.
     */
    static boolean isSaving(ContextWrapper wrapper) { return isBusySaving(wrapper); }
}
