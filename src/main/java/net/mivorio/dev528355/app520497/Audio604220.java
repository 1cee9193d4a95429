/*
 * Shows a playlist of audio tracks in a RecyclerView and drives playback through a bound
 * AudioService, while a bound AudioCacheService downloads, verifies and deletes per-track files.
 * onStart binds both services and registers three local broadcast receivers, and onStop undoes
 * those binds and registrations and may ask the playlist manager service to save the list. The
 * playlist is built from resource arrays, or it is loaded, expanded and saved by
 * Audio604220_PlaylistManager, whose broadcasts swap currentPlaylist and push it into the player
 * service. Buttons, the options menu and the per-row context menu turn user actions into intents
 * sent with startService, and the receivers turn service broadcasts back into button, seek bar,
 * title and blink updates. Shuffle and repeat modes persist in a private SharedPreferences file
 * and are copied onto both the screen's and the service's playlist.
 */
package net.mivorio.dev528355.app520497;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Acts as the click listener for the music control buttons and as both playlist adapter callbacks,
 * so the adapter reports row taps to onItemClick and context menu creation to
 * onCreateItemContextMenu, each time with the row's playlist index.
 */
public class Audio604220 extends MivorioActivity implements View.OnClickListener,
         PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {
   /**
    * Dialog ids for the managed showDialog/onCreateDialog/onPrepareDialog calls; showing
    * DIALOG_GETTING_TRACK_INFO is what starts a lookup, because onPrepareDialog launches the info
    * task, and DIALOG_TRACK_INFO then shows the fetched fields.
    */
   private static final int DIALOG_TRACK_INFO = 2;
   private static final int DIALOG_GETTING_TRACK_INFO = 3;
   /**
    * Request code handed to startActivityForResult when opening the system write-settings screen,
    * and matched again in onActivityResult to resume the pending ringtone request.
    */
   private static final int WRITE_SETTINGS_REQUEST_CODE = 50;
   /**
    * Maximum playlist file age in milliseconds: 86,400,000 ms is 24 × 60 × 60 × 1000, one day.
    * onCreate and onRestart pass it to loadPlaylist; onCreate passes 0 instead when restoring an
    * open or pending track-info dialog.
    */
   private static final long PLAYLIST_MAX_AGE = 86400000L;

   private static boolean enabled = true;

   /**
    * Index given to TrackLabels.getLabel to build a fallback share message when the track itself
    * yields an empty label.
    */
   int trackIndex = -1;

   private LocalBroadcastManager broadcastManager;

   /**
    * Background color applied to the music controls bar, taken from the toolbar color whenever
    * applyColors receives one other than -1.
    */
   private int controlsColor;

   /**
    * Refresh item from the options menu, whose action view is expanded while the playlist is being
    * expanded; stays null when the menu drops the refresh action, so beginProgress and endProgress
    * skip the view.
    */
   private MenuItem refreshItem;
   /**
    * Views are looked up lazily and cached; onStop sets titleView and seekBar to null, and
    * playTrack clears titleView, so the next lookup fetches them again and updateControls rewrites
    * the title.
    */
   private SeekBar seekBar;
   private View infoView;
   private TextView titleView;
   private TextView currentTimeView;
   private TextView totalTimeView;
   private ImageButton playButton;
   private ImageButton pauseButton;

   /**
    * Player service reached through the binder in onServiceConnected and set to null in onDestroy;
    * every use checks for null because clicks and broadcasts can arrive before the bind completes.
    */
   private AudioService service;
   /**
    * Cache service set when cacheConnection connects and cleared on disconnect; while it is null,
    * download, delete and sync work is sent as intents to AudioCacheService, or skipped.
    */
   private AudioCacheService cacheService;
   /**
    * Playlist the list shows; it is replaced by the manager's broadcasts, by the service's own
    * instance on connect, or by a list built from resources.
    */
   private Playlist currentPlaylist;

   /**
    * True when beginProgress ran before the refresh menu item existed; onCreateOptionsMenu picks
    * it up and starts the spinner once the item is created. It is also saved across recreation.
    */
   private boolean progressPending;
   /**
    * Whether the options menu keeps the refresh action; set for expandable playlists and restored
    * from saved state.
    */
   private boolean needRefresh;
   /**
    * Whether the playlist is expanded from the track arrays by the playlist manager (load, save
    * and refresh paths) rather than built once in onCreate.
    */
   private boolean playlistExpandable;
   /**
    * One-shot request to play index 0 once both the playlist and the service are present;
    * refreshList and onServiceConnected clear it after acting.
    */
   private boolean playFirstTrack;
   /**
    * Phase of the paused-state blink: each blink tick applies the current value to the time label
    * and then flips it.
    */
   private boolean blinkVisible = false;

   /**
    * Icon and text tints; the 0xDF alpha byte is 223/255, about 87% opacity. applyColor overwrites
    * both from the theme or from the toolbar text color.
    */
   private int activeColor = 0xDFFFFFFF;
   private int inactiveColor = 0xDFFFFFFF;

   /**
    * Track index from the launching intent's "AutoPlayTrack" extra, -1 meaning none; read only on
    * a first launch and reset to -1 after one attempt in refreshList or onServiceConnected, so a
    * recreated screen does not start it again.
    */
   private int autoPlayTrack = -1;

   // Permission pending requests
   private int pendingType = -1;
   /**
    * With pendingType (1 ringtone, 2 notification, 3 alarm, matching the context menu group ids)
    * this holds the playlist index that waits on the write-settings or storage permission answer;
    * both return to -1 once the answer is handled or refused.
    */
   private int pendingTrack = -1;

   /**
    * Local broadcast receivers; a non-null field means it is registered, which keeps onStart from
    * registering twice and tells onStop what to unregister.
    */
   private AudioServiceReceiver serviceReceiver;
   private SetRingtoneReceiver ringtoneReceiver;
   private PlaylistManagerReceiver playlistReceiver;

   /**
    * Static, so one ad policy instance is shared by every instance of this screen.
    */
   private static MivorioActivity.AdPolicy adPolicy = new MivorioActivity.AdPolicy();

   /**
    * Last text put in the title row, kept even while the view is missing; it is saved as
    * "StatusText" and compared with the no_track string to decide whether a new title may replace
    * it.
    */
   private String currentTitle;
   private PlayerType playerType = PlayerType.STREAM;
   /**
    * Single reused Toast, so a rapid second shuffle or repeat message replaces the first instead
    * of queueing behind it.
    */
   private Toast toast = null;

   /**
    * Feature switches for the share action, the share menu item and the ringtone, notification and
    * alarm menu entries; each gates both the menu entry and its handler.
    */
   private boolean shareAllowed = true;
   private boolean shareMenuAllowed = true;
   private boolean ringtoneAllowed = true;
   private boolean notificationAllowed = true;
   private boolean alarmAllowed = true;

   /**
    * True from the moment showTrackInfo opens the info dialog until OK or cancel clears it; saved
    * across recreation so the restored dialog is refilled and its scroll position captured.
    */
   boolean showingTrackInfo;
   /**
    * Set when the platform asks for a non-configuration instance and cleared on the next onPause.
    */
   private boolean retained;

   // Track info dialog state
   int infoScrollY;
   /**
    * The info strings are the rows of the track info dialog, filled by setTrackInfo and saved in
    * onSaveInstanceState so a recreated dialog shows the same text; infoScrollY restores the
    * description's scroll offset.
    */
   String infoTitle;
   String infoAlbum;
   String infoArtist;
   String infoYear;
   String infoShoutcast;
   String infoDescription;
   String infoGenre;
   String infoComment;
   /**
    * Item whose info is being fetched; non-null while the progress dialog is up, and saved as a
    * Parcelable so a recreated screen can restart the lookup.
    */
   AudioItem pendingItem;
   /**
    * Running info lookup; cancelled when the progress dialog is cancelled or the screen is
    * destroyed, and cleared when a result arrives or opening an asset fails.
    */
   TrackInfoTask infoTask;
   /**
    * Compared by differsFromLast against a live stream uri and saved across recreation; volatile
    * so a write made on another thread is visible to the main thread.
    */
   volatile String lastBadHtml;

   protected LinearLayoutManager layoutManager;
   protected RecyclerView recyclerView;

   /**
    * Display rotation recorded in onCreate.
    */
   private int rotation = -1;

   /**
    * serviceBound turns true in onServiceConnected; bindPending turns true when bindService is
    * called. Together they stop onStart from binding twice and tell onStop that unbindService is
    * needed even if the connection has not completed yet.
    */
   private boolean serviceBound = false;
   private boolean cacheBound;
   private boolean bindPending = false;

   /**
    * Background cache check started on each cache connection and cancelled in onStop.
    */
   private CacheSyncTask cacheSyncTask;

   /**
    * Created while the activity is constructed on the main thread, so posted runnables run there;
    * task callbacks use it to change dialogs.
    */
   private final Handler handler = new Handler();

   /**
    * Reloads the content banner into contentAdLayout after the base class has refreshed its own
    * ads.
    */
   @Override
   public final void refreshAds() {
      super.refreshAds();
      AdManager.loadBanner(this,
            (LinearLayout) findViewById(R.id.contentAdLayout));
   }

   @Override
   public final String[] getActivityClasses() {
      return getResources().getStringArray(R.array.activity_000_classes);
   }

   /**
    * A toolbar color of -1 means none was supplied, so the controls bar keeps its color; the title
    * color is applied in every case.
    */
   @Override
   protected final void applyColors(int toolbarColor, int titleColor) {
      // Use given toolbar color
      if (toolbarColor != -1) {
         // Kept in a field as well as applied to the bar.
         controlsColor = toolbarColor;

         // update background color of music controls
         LinearLayout ll =
               (LinearLayout) findViewById(R.id.music_controls);
         if (ll != null) {
            ll.setBackgroundColor(controlsColor);
         }
      }

      applyColor(titleColor);
   }

   @Override
   protected final String getActivityType() {
      return "Audio";
   }

   @Override
   protected final String getActivityTitle() {
      return getString(R.string.Audio604220_activity_title);
   }

   /**
    * Ad display is decided by the shared static policy under the key "none".
    */
   @Override
   protected final boolean shouldShowAds() {
      return adPolicy.isAllowed(this, "none");
   }

   @Override
   protected final void setContentLayout() {
      setContentView(R.layout.audio_main);
   }

   /**
    * Returns from the system write-settings screen. If writing is now allowed and a request was
    * saved, the flow moves on to the storage permission check with the saved type and track;
    * otherwise the saved request is dropped. super runs for every request code.
    */
   @Override
   public void onActivityResult(int requestCode, int resultCode, Intent data) {
      if (requestCode == WRITE_SETTINGS_REQUEST_CODE) {
         if (canWriteSettings()) {
            // Both values must be set; a request cleared by a dialog cancel leaves nothing to
            // resume.
            if ((pendingType != -1) && (pendingTrack != -1)) {
               // Check for storage permission
               requestStoragePermission(pendingType, pendingTrack);
            }
         } else {
            pendingType = -1;
            pendingTrack = -1;
         }
      }

      super.onActivityResult(requestCode, resultCode, data);
   }

   @Override
   public void onBackPressed() {
      super.onBackPressed();
   }

   /**
    * Dispatches the music control buttons by view id; play, pause and stop need the bound service
    * and return quietly without it.
    */
   @Override
   public void onClick(View view) {
      if (view == null) return;

      int id = view.getId();
      // The service is given this screen's playlist first, so the PLAY intent's TRACK_INDEX (the
      // playlist's current index, or 0 without a playlist) refers to this list.
      if (id == R.id.play) {
         if (service == null) return;

         // Start playing the selected track
         service.setPlaylist(currentPlaylist);
         // Each user-started play begins with a cleared retry counter.
         service.retryCount = 0;

         Intent intent =
               new Intent(service.getPlayAction(), null, this, service.getClass());
         intent.putExtra("net.mivorio.dev528355.app520497.extra.TRACK_INDEX",
               currentPlaylist != null ? currentPlaylist.getCurrentIndex() : 0);
         // Player type 0 is the same value onStart sends when binding.
         intent.putExtra("net.mivorio.dev528355.app520497.extra.PLAYER_TYPE", 0);
         startService(intent);

         eventName();
         getString(R.string.Audio604220_activity_title);

         Analytics.logEvent("Audio", "Play", "Audio604220");
      } else if (id == R.id.pause) {
         if (service == null) return;

         Intent intent =
               new Intent(service.getPauseAction(), null, this, service.getClass());
         startService(intent);
      } else if (id == R.id.stop) {
         if (service == null) return;

         Intent intent =
               new Intent(service.getStopAction(), null, this, service.getClass());
         startService(intent);
      } else if (id == R.id.prev) {
         if (isServiceCurrentPlaylist()) {
            Intent intent =
                  new Intent(service.getPreviousAction(), null, this, service.getClass());
            startService(intent);
         } else {
            // Without a playlist there is nothing to step through, so a toast explains why.
            if (currentPlaylist != null) {
               currentPlaylist.previous();

               RecyclerView.Adapter adapter = recyclerView.getAdapter();
               if (adapter != null) adapter.notifyDataSetChanged();
            } else {
               Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
         }
      } else if (id == R.id.next) {
         if (isServiceCurrentPlaylist()) {
            Intent intent =
                  new Intent(service.getNextAction(), null, this, service.getClass());
            startService(intent);
         } else {
            if (currentPlaylist != null) {
               currentPlaylist.next(Playlist.AdvanceReason.MANUAL);

               RecyclerView.Adapter adapter = recyclerView.getAdapter();
               if (adapter != null) adapter.notifyDataSetChanged();
            } else {
               Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
         }
      } else if (id == R.id.indicator_shuffle) {
         // Toggles between two states: SEQUENTIAL becomes SHUFFLE, and any other mode becomes
         // SEQUENTIAL; the new mode is stored and a toast shown by setShuffleMode.
         if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
         } else {
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
         }
      } else if (id == R.id.indicator_repeat) {
         // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, showing a toast for each new
         // mode; the mode comes from preferences first, see getRepeatMode.
         Playlist.RepeatMode repeatMode = getRepeatMode();
         switch (repeatMode) {
            case OFF:
               setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                     getString(R.string.repeating_current_song));
               break;
            case ONE_TRACK:
               setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                     getString(R.string.repeating_all_songs));
               break;
            case ALL_TRACKS:
               setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
               break;
            default:
               break;
         }
      }
   }

   /**
    * Context menu items carry the playlist index as the item id and the action as the group id, as
    * onCreateItemContextMenu adds them. Groups 1 to 3 set a sound, 4 shares, 6 shows info, 11 to
    * 19 drive caching and playback; other groups and an id of -1 go to super.
    */
   @Override
   public boolean onContextItemSelected(MenuItem item) {
      int itemId = item.getItemId();

      Intent intent;

      // An item id of -1 is never a playlist index, so those items go to the base class.
      if (itemId != -1) {
         AudioItem audioItem;

         switch (item.getGroupId()) {
            // Ringtone, notification and alarm all need two grants in order: write access to
            // system settings, then storage permission; a missing write grant first opens the
            // explanation dialog.
            case 1:
               if (!ringtoneAllowed) break;

               if (canWriteSettings()) {
                  requestStoragePermission(1, itemId);
               } else {
                  requestWriteSettings(1, itemId);
               }
               break;

            case 2:
               if (!notificationAllowed) break;

               if (canWriteSettings()) {
                  requestStoragePermission(2, itemId);
               } else {
                  requestWriteSettings(2, itemId);
               }
               break;

            // The alarm request keeps type 3 here; requestStoragePermission and
            // onRequestPermissionsResult translate it to ringtone type 4 when calling setRingtone.
            case 3:
               if (!alarmAllowed) break;

               if (canWriteSettings()) {
                  requestStoragePermission(3, itemId);
               } else {
                  requestWriteSettings(3, itemId);
               }
               break;

            // Shares the chosen row as plain text through an ACTION_SEND chooser; a missing
            // playlist or item shows a toast and no intent is started.
            case 4:
               if (shareAllowed) {
                  intent = null;
                  if (currentPlaylist != null) {
                     audioItem = currentPlaylist.getItem(itemId);
                     if (audioItem != null) {
                        String msg = buildTrackLabel(audioItem);
                        if (msg.length() == 0) {
                           msg = getString(R.string.listening_to,
                                 TrackLabels.getLabel(this, trackIndex));
                        }

                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, msg);
                     } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                     }
                  } else {
                     Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                  }

                  if (intent != null) {
                     startActivity(intent);
                  }
               }

               break;

            // Only records the item and shows the progress dialog; the lookup itself starts in
            // onPrepareDialog when that dialog is prepared.
            case 6:
               // Get track info
               if (currentPlaylist != null) {
                  audioItem = currentPlaylist.getItem(itemId);
                  if (audioItem != null) {
                     pendingItem = audioItem;

                     // Show dialog to indicate we are getting track info
                     showDialog(DIALOG_GETTING_TRACK_INFO);
                  }
               }
               break;

            // Play-after-download: builds a PLAY intent for AudioService aimed at this row and
            // this playlist, wraps it in a PendingIntent and gives it to the cache service, which
            // receives the uri, the flags and that PendingIntent. Live streams and non-cacheable
            // items are skipped.
            case 11:
               if (currentPlaylist != null) {
                  AudioItem trackItem = currentPlaylist.getItem(itemId);
                  if ((trackItem != null) && trackItem.isCacheable() && !trackItem.type.isLiveStream()) {
                     // PendingIntents that differ only in extras are treated as the same one by
                     // the platform, so a fresh request code keeps this play intent from reusing
                     // an earlier one with another track index.
                     int requestCode = RequestCodes.next();
                     Playlist playlist = currentPlaylist;
                     String title = trackItem.title;

                     // The play intent carries the playlist id, the manager's action prefix and a
                     // second PendingIntent that loads the saved playlist file.
                     Intent playIntent =
                           new Intent("net.mivorio.dev528355.app520497.audio.action.PLAY",
                                 null, this, AudioService.class);
                     playIntent.putExtra("net.mivorio.dev528355.app520497.extra.TRACK_INDEX",
                           itemId);
                     playIntent.putExtra("net.mivorio.dev528355.app520497.extra.PLAYER_TYPE",
                           0);
                     if (playlist != null) {
                        playIntent.putExtra("net.mivorio.dev528355.app520497.extra.PLAYLIST_ID",
                              playlist.id);
                     }
                     playIntent.putExtra(
                           "net.mivorio.dev528355.app520497.extra.PLAYLIST_MANAGER_PREFIX",
                           Audio604220_PlaylistManager.getActionPrefix());
                     if (title != null && !title.isEmpty()) {
                        playIntent.putExtra("net.mivorio.dev528355.app520497.extra.TITLE", title);
                     }
                     // Load intent for the same playlist file that savePlaylist and loadPlaylist
                     // use.
                     Intent loadIntent = Audio604220_PlaylistManager.
                           createLoadIntent(this, "Audio604220_playlist.json");
                     playIntent.putExtra(
                           "net.mivorio.dev528355.app520497.extra.PLAYLIST_LOAD_INTENT",
                           PendingIntent.getService(this,
                                 RequestCodes.next(), loadIntent, 0));
                     PendingIntent pending =
                           PendingIntent.getService(this,
                                 requestCode, playIntent, 0);
                     // With the cache service bound the download is requested directly; otherwise
                     // a DOWNLOAD intent carries the uri, autoplay true and the same
                     // PendingIntent.
                     if (pending != null) {
                        if (cacheService != null) {
                           cacheService.download(trackItem.uri, false, true,
                                 pending);
                        } else {
                           intent =
                                 new Intent("net.mivorio.dev528355.app520497.AudioCache.action.DOWNLOAD",
                                       null, getApplicationContext(),
                                       AudioCacheService.class);
                           intent.putExtra("net.mivorio.dev528355.app520497.extra.FROM_URI",
                                 trackItem.uri);
                           intent.putExtra("net.mivorio.dev528355.app520497.extra.AUTOPLAY",
                                 true);
                           intent.
                                 putExtra("net.mivorio.dev528355.app520497.extra.AUTOPLAY_INTENT",
                                       pending);
                           startService(intent);
                        }

                        eventName();
                        getString(R.string.Audio604220_activity_title);
                        Analytics.logEvent("Audio", "Play", "Audio604220");
                     } else {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                              Toast.LENGTH_LONG).show();
                     }
                  }
               }
               break;

            // Download only, with autoplay false, for cacheable non-live items, either directly or
            // through a DOWNLOAD intent when the cache service is not bound.
            case 12:
               if (currentPlaylist != null) {
                  AudioItem trackItem = currentPlaylist.getItem(itemId);
                  if ((trackItem != null) && trackItem.isCacheable() && !trackItem.type.isLiveStream()) {
                     if (cacheService == null) {
                        intent = new Intent("net.mivorio.dev528355.app520497.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(),
                                    AudioCacheService.class);
                        intent.putExtra("net.mivorio.dev528355.app520497.extra.FROM_URI",
                              trackItem.uri);
                        intent.putExtra("net.mivorio.dev528355.app520497.extra.AUTOPLAY", false);
                        startService(intent);
                     } else {
                        cacheService.downloadFile(trackItem.uri);
                     }
                  }
               }
               break;

            // Cancelling needs the bound cache service; without it the selection does nothing.
            case 13:
               if ((currentPlaylist != null) && (cacheService != null)) {
                  AudioItem trackItem = currentPlaylist.getItem(itemId);
                  if (trackItem != null) {
                     cacheService.cancelDownload(trackItem.uri);
                  }
               }
               break;

            // Both groups just play the row, the same path as a row tap.
            case 14:
            case 15:
               playTrack(itemId);
               eventName();
               getString(R.string.Audio604220_activity_title);
               Analytics.logEvent("Audio", "Play", "Audio604220");
               break;

            // Pause applies only when the row is the current track of the playlist the service is
            // playing; autoplay is turned off before the intent is sent.
            case 16:
               if ((service != null) && (currentPlaylist != null) &&
                           currentPlaylist.matches(service.getPlaylist()) &&
                           currentPlaylist.isCurrentIndex(itemId)) {
                  service.retryCount = 0;
                  service.setAutoPlay(false);

                  intent =
                        new Intent(service.getPauseAction(), null,
                              this, service.getClass());
                  startService(intent);
               }
               break;

            // Stop has the same guard as pause: the row must be the service's current track of
            // this playlist.
            case 17:
               if ((service != null) && (currentPlaylist != null) &&
                           currentPlaylist.matches(service.getPlaylist()) &&
                           currentPlaylist.isCurrentIndex(itemId)) {
                  service.retryCount = 0;
                  service.setAutoPlay(false);

                  intent =
                        new Intent(service.getStopAction(), null,
                              this, service.getClass());
                  startService(intent);
               }
               break;

            // Restart from the beginning. For the service's current track it seeks to 0 and also
            // zeroes the cache's stored progress; for any other row only the stored progress is
            // zeroed, which needs the cache service. The list redraws only when something changed.
            case 18:
               if ((service != null) && (currentPlaylist != null)) {
                  boolean updated = false;
                  if (currentPlaylist.matches(service.getPlaylist()) &&
                            currentPlaylist.isCurrentIndex(itemId)) {
                     service.retryCount = 0;
                     service.setAutoPlay(false);
                     service.seekTo(0);
                     if (cacheService != null) {
                        cacheService.setProgress2(
                              currentPlaylist.getUri(itemId), 0);
                     }
                     updated = true;
                  } else if (cacheService != null) {
                     cacheService.setProgress2(
                           currentPlaylist.getUri(itemId), 0);
                     updated = true;
                  }

                  // updated stays false when neither branch could act, such as with no cache
                  // service and a row that is not playing.
                  if (updated) {
                     RecyclerView.Adapter adapter = recyclerView.getAdapter();
                     if (adapter != null) adapter.notifyDataSetChanged();
                  }
               }
               break;

            // Deletes the cached file for the row, directly or through a DELETE intent when the
            // cache service is not bound.
            case 19:
               if (currentPlaylist != null) {
                  AudioItem trackItem = currentPlaylist.getItem(itemId);
                  if (trackItem != null) {
                     if (cacheService == null) {
                        intent = new Intent("net.mivorio.dev528355.app520497.AudioCache.action.DELETE",
                              null, getApplicationContext(),
                              AudioCacheService.class);
                        intent.putExtra("net.mivorio.dev528355.app520497.extra.FROM_URI", trackItem.uri);
                        startService(intent);
                     } else {
                        cacheService.deleteFile(trackItem.uri);
                     }
                  }
               }
               break;

            default:
               return super.onContextItemSelected(item);
         }
      } else {
         return super.onContextItemSelected(item);
      }
      // Every handled group reports the selection as consumed, even when a guard made it do
      // nothing.
      return true;
   }

   /**
    * Builds the controls and list, restores dialog and title state, then obtains the playlist in
    * one of three ways: adopt the manager's list while it is loading or expanding, ask the manager
    * to load the saved file for expandable lists, or build the list once from the track arrays.
    */
   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);

      // Get broadcast manager
      broadcastManager = LocalBroadcastManager.getInstance(this);

      setActivityTitle(R.string.Audio604220_activity_title);

      // If no music controls, then remove layout
      ViewStub musicControls_viewStub =
            (ViewStub) findViewById(R.id.music_controls);
      // Inflating replaces the stub with the music_controls layout; NO_ID leaves the inflated root
      // with whatever id its own layout gives it.
      if (musicControls_viewStub != null) {
         musicControls_viewStub.setLayoutResource(R.layout.music_controls);
         musicControls_viewStub.setInflatedId(View.NO_ID);

         View inflated = musicControls_viewStub.inflate();
         if (inflated == null) {
            musicControls_viewStub.setVisibility(View.GONE);
         }
      }

      // Wire up music control buttons
      if (playButton == null) {
         playButton = (ImageButton) findViewById(R.id.play);
      }
      // Buttons that the layout lacks are left without listeners instead of failing; the same null
      // checks cover each control below.
      if (playButton != null) {
         playButton.setOnClickListener(this);
      }

      if (pauseButton == null) {
         pauseButton = (ImageButton) findViewById(R.id.pause);
      }
      if (pauseButton != null) {
         pauseButton.setOnClickListener(this);
      }

      ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
      if (prevButton != null) {
         prevButton.setOnClickListener(this);
      }

      ImageButton nextButton = (ImageButton) findViewById(R.id.next);
      if (nextButton != null) {
         nextButton.setOnClickListener(this);
      }

      ImageButton shuffleIndicator =
            (ImageButton) findViewById(R.id.indicator_shuffle);
      if (shuffleIndicator != null) {
         shuffleIndicator.setOnClickListener(this);
      }

      ImageButton repeatIndicator =
            (ImageButton) findViewById(R.id.indicator_repeat);
      if (repeatIndicator != null) {
         repeatIndicator.setOnClickListener(this);
      }

      // True when the screen is recreated with an info dialog open or a lookup pending;
      // loadPlaylist then gets a max age of 0 instead of one day.
      boolean sameState = false;

      // Set up items list
      recyclerView = (RecyclerView) findViewById(R.id.recycler);
      // Row content changes do not change the RecyclerView's own size, which lets it skip relayout
      // of itself on adapter updates.
      recyclerView.setHasFixedSize(true);

      layoutManager = new LinearLayoutManager(this);
      recyclerView.setLayoutManager(layoutManager);

      // Restores the dialog and progress state written by onSaveInstanceState; the keys must match
      // exactly.
      if (savedInstanceState != null) {
         showingTrackInfo =
               savedInstanceState.getBoolean("ShowingTrackInfo");
         sameState = showingTrackInfo;

         lastBadHtml = savedInstanceState.getString("LastBad7Html");

         pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
         // A pending lookup also counts as restored dialog state.
         if (pendingItem != null) sameState = true;

         infoTitle = savedInstanceState.getString("TrackInfoTitle");
         infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
         infoArtist = savedInstanceState.getString("TrackInfoArtist");
         infoYear = savedInstanceState.getString("TrackInfoYear");
         infoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
         infoDescription =
               savedInstanceState.getString("TrackInfoDescription");
         infoScrollY =
               savedInstanceState.getInt("TrackInfoScrollY", 0);

         currentTitle = savedInstanceState.getString("StatusText");
         // Also looks up and fills the title view.
         if (currentTitle != null) setTrackTitle(currentTitle);

         // progressPending is resumed once the options menu is built; needRefresh and
         // playlistExpandable decide which playlist path runs next.
         progressPending =
               savedInstanceState.getBoolean("StartProgressWhenActionReady");
         needRefresh =
               savedInstanceState.getBoolean("NeedRefreshAction");
         playlistExpandable =
               savedInstanceState.getBoolean("PlaylistIsExpandable");
      }

      Intent intent = getIntent();
      // The launch extras are read only on a first creation, so a rotation does not autoplay the
      // same track again.
      if (intent != null && savedInstanceState == null) {
         autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
         intent.getBooleanExtra("fromNotification", false);
      }
      // Cleared on every creation, so only code later in this screen's life can request playing
      // index 0.
      playFirstTrack = false;

      // if playlist is being loaded or expanded, use it
      if (Audio604220_PlaylistManager.isLoadingOrExpanding(this)) {
         // On a first creation while the manager is busy, the refresh flag and the expandable flag
         // both take whether the track arrays describe an expandable list; on recreation the saved
         // flags stand.
         if (savedInstanceState == null) {
            playlistExpandable =
                  needRefresh = Playlist.isExpandable(this,
                        R.array.Audio604220_track_types, R.array.Audio604220_track_files);
         }

         // Adopts the manager's in-progress list so the rows appear before the work completes.
         currentPlaylist = Audio604220_PlaylistManager.getCurrentPlaylist();
         if (currentPlaylist != null) {
            refreshList();
         }

         // If expanding, wait for completion
         if (Audio604220_PlaylistManager.isExpanding(this)) {
            // The progress indicator stays until the PLAYLIST_EXPANDED or ERROR_EXPANDING
            // broadcast ends it.
            beginProgress();
         }
      } else {
         // Not busy: expandable lists are loaded from the saved file through the manager, other
         // lists are built here from the four track arrays.
         playlistExpandable = Playlist.isExpandable(this,
               R.array.Audio604220_track_types, R.array.Audio604220_track_files);
         if (playlistExpandable) {
            needRefresh = true;
            // Returns through the PLAYLIST_LOADED broadcast, or PLAYLIST_NOT_LOADED, which
            // triggers a full expand.
            loadPlaylist(!showingTrackInfo && !sameState ? PLAYLIST_MAX_AGE : 0L);
         } else {
            // Create player state from built-in playlist
            Playlist.PlaylistExpander expander =
                  new Playlist.PlaylistExpander(this);
            // Same id that expandPlaylist uses, so a list built here and one expanded by the
            // manager are tagged alike.
            expander.id = "Audio604220/playlist_126";
            expander = expander.fromResources(this, R.array.Audio604220_track_files,
                  R.array.Audio604220_track_titles, R.array.Audio604220_track_descriptions,
                  R.array.Audio604220_track_types);
            // Modes come from saved preferences first, so a rebuilt list keeps the user's shuffle
            // and repeat choices.
            expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
            expander.shuffleMode = getShuffleMode();
            expander.repeatMode = getRepeatMode();
            expander.name = getClass().getName();

            // Built synchronously, so the list can be shown at once.
            currentPlaylist = expander.build();

            refreshList();
         }
      }

      // Makes the hardware volume keys adjust music volume while this screen is in front.
      setVolumeControlStream(AudioManager.STREAM_MUSIC);

      AdManager.loadBanner(this,
            (LinearLayout) findViewById(R.id.contentAdLayout));

      // Save rotation
      Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
      // getDefaultDisplay can return null, so the recorded rotation keeps -1 in that case.
      if (display != null) {
         rotation = display.getRotation();
      }

      // Attempt to update colors
      applyColor(-1);
   }

   /**
    * Managed dialogs are created once per id and reused until removeDialog; the info layout is
    * inflated here and kept in infoView for onPrepareDialog to fill each time the dialog is shown.
    */
   @Override
   protected Dialog onCreateDialog(int which) {
      Dialog dialogBox = null;

      switch (which) {
         case DIALOG_TRACK_INFO:
            infoView = LayoutInflater.from(this).
                  inflate(R.layout.audio_track_info, null);
            dialogBox = new AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(infoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                           // Clearing the flag keeps a later recreation from restoring a dialog
                           // the user closed.
                           @Override
                           public void onClick(DialogInterface dialogInterface, int i) {
                              showingTrackInfo = false;
                           }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                           @Override
                           public void onCancel(DialogInterface dialogInterface) {
                              showingTrackInfo = false;
                           }
                        })
                        .create();
            break;

         case DIALOG_GETTING_TRACK_INFO:
            // Indeterminate spinner shown while the info task runs; cancelling it aborts the task.
            ProgressDialog progress = new ProgressDialog(this);
            dialogBox = progress;

            progress.setMessage(getString(R.string.getting_track_info));
            progress.setIndeterminate(true);
            progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
               @Override
               public void onCancel(DialogInterface dialog) {
                  // The reset and removal only happen when a task exists; removeDialog discards
                  // the dialog so the next request creates a fresh one.
                  if (infoTask != null) {
                     infoTask.cancel(true);
                     infoTask = null;

                     pendingItem = null;
                     removeDialog(DIALOG_GETTING_TRACK_INFO);
                  }
               }
            });
            break;

         default:
            dialogBox = super.onCreateDialog(which);
            break;
      }

      return dialogBox;
   }

   /**
    * Adds or removes the share and refresh actions from the flags, then keeps refreshItem for the
    * progress calls; a beginProgress that ran before the menu existed is replayed here.
    */
   @Override
   public boolean onCreateOptionsMenu(Menu menu) {
      MenuInflater menuInflater = getMenuInflater();
      menuInflater.inflate(R.menu.audio_list_options_menu, menu);

      if (shareMenuAllowed) {
         MenuItem shareMenuItem = menu.findItem(R.id.share);

         if (shareMenuItem != null) {
            shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

            if (shareMenuItem != null) {
               shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
               shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
            }
         }
      } else {
         menu.removeItem(R.id.share);
      }

      // The refresh action exists only for lists that can be refreshed; removing it also sets
      // refreshItem to null so progress calls become no-ops.
      if (needRefresh) {
         refreshItem = menu.findItem(R.id.refresh);

         if (progressPending) {
            beginProgress();
         }
      } else {
         refreshItem = null;

         menu.removeItem(R.id.refresh);
      }

      return super.createOptionsMenu(menuInflater, menu);
   }

   /**
    * Cancels a running info lookup, stops the blink timer and drops the player reference, so late
    * callbacks find no service to act on.
    */
   @Override
   public void onDestroy() {
      if (infoTask != null) {
         infoTask.cancel(true);
         infoTask = null;
      }
      pendingItem = null;

      service = null;

      if (blinkTimer != null) {
         blinkTimer.stop();
      }
      super.onDestroy();
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      boolean handled = false;
      Intent intent;

      // Handle item selection
      int id = item.getItemId();

      // The menu passes no message, so changing shuffle from the menu shows no toast, unlike the
      // indicator button.
      if (id == R.id.shuffle_mode_on) {
         setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
      } else if (id == R.id.shuffle_mode_off) {
         setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
      } else if (id == R.id.refresh) {
         saveListPosition();

         // Force refresh of playlist and progress indicator
         expandPlaylist();

         eventName();
         getString(R.string.Audio604220_activity_title);

         Analytics.logEvent("Audio", "Refresh", "Audio604220");

         handled = true;
      } else if (id == R.id.share) {
         String msg = "";
         String title;
         AudioItem track;

         // Check media service state to provide proper sharing info
         if ((service != null) && service.hasTrack()) {
            // Get track title
            title = service.getTitle();
            // A title equal to the no_track placeholder is treated as no title.
            if ((title != null) && (title.length() > 0) &&
                      !title.equals(getString(R.string.no_track))) {
               msg = getString(R.string.listening_to, title);
            }

            // The track url is appended after a space, or used alone when no title qualified.
            track = service.getCurrentItem();
            if ((track != null) && track.hasUrl()) {
               if (msg.length() > 0) {
                  msg += " ";
               }

               msg += track.uri;
            }
         } else if ((currentPlaylist != null) && (currentPlaylist.getCurrentIndex() != -1)) {
            // buildTrackLabel formats title, album, artist, year and url for the current row.
            msg = buildTrackLabel(currentPlaylist.getCurrentItem());
         }

         // Last resort when neither the service nor the list gave any text.
         if (msg.length() == 0) {
            msg = getString(R.string.listening_to,
                  TrackLabels.getLabel(this, trackIndex));
         }

         Intent shareIntent = new Intent(Intent.ACTION_SEND);
         shareIntent.setType("text/plain");
         shareIntent.putExtra(Intent.EXTRA_TEXT, msg);
         startActivity(shareIntent);

         handled = true;
      } else if (id == R.id.stop) {
         if (service != null) {
            // Stop playback
            intent = new Intent(service.getStopAction(), null,
                  this, service.getClass());
            startService(intent);
         }

         handled = true;
      } else if (id == R.id.goto_current_track) {
         Toast.makeText(this, R.string.no_current_track,
               Toast.LENGTH_LONG).show();

         handled = true;
      } else if (id == R.id.repeat_mode_off) {
         // Repeat changes from the menu need a playlist; otherwise the item falls through to
         // super.
         if (currentPlaylist != null) {
            setRepeatMode(Playlist.RepeatMode.OFF, null);
            handled = true;
         }
      } else if (id == R.id.repeat_mode_all) {
         if (currentPlaylist != null) {
            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            handled = true;
         }
      } else if (id == R.id.repeat_mode_single) {
         if (currentPlaylist != null) {
            // Loop current track
            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            handled = true;
         }
      }

      // Items not handled here go to the base class.
      return handled || super.onOptionsItemSelected(item);
   }

   /**
    * Saves the list scroll position and current track for the next start.
    */
   @Override
   public void onPause() {
      super.onPause();

      saveListPosition();

      retained = false;
   }

   /**
    * Runs each time a managed dialog is shown. For the info dialog it fills every row from the
    * info fields; for the progress dialog it picks a lookup by item kind and starts it, storing
    * the task in infoTask.
    */
   @Override
   protected void onPrepareDialog(int which, Dialog dialog) {
      super.onPrepareDialog(which, dialog);

      TextView textView;
      View line, heading;
      ScrollView scrollView;

      switch (which) {
         case DIALOG_TRACK_INFO:
            // A restored flag can be true before the view exists, so filling is skipped until
            // onCreateDialog has inflated infoView.
            if (!showingTrackInfo || (infoView == null)) break;

            // An empty title shows the no-title string rather than a blank row.
            textView = (TextView) infoView.findViewById(R.id.title_text);
            if (textView != null) {
               if ((infoTitle != null) && (infoTitle.length() > 0)) {
                  textView.setText(infoTitle);
               } else {
                  textView.setText(getString(R.string.track_has_no_title));
               }
            }

            // Each optional row is a heading, a divider line and a text view that are shown
            // together when the field is non-empty and hidden together when it is null or empty;
            // artist, album, year, status and description all follow this rule.
            heading = infoView.findViewById(R.id.artist_heading);
            line = infoView.findViewById(R.id.artist_line);
            textView = (TextView) infoView.findViewById(R.id.artist_text);
            if ((infoArtist != null) && (infoArtist.length() > 0)) {
               if (heading != null) {
                  heading.setVisibility(View.VISIBLE);
               }
               if (line != null) {
                  line.setVisibility(View.VISIBLE);
               }
               if (textView != null) {
                  textView.setText(infoArtist);
                  textView.setVisibility(View.VISIBLE);
               }
            } else {
               if (heading != null) {
                  heading.setVisibility(View.GONE);
               }
               if (line != null) {
                  line.setVisibility(View.GONE);
               }
               if (textView != null) {
                  textView.setVisibility(View.GONE);
               }
            }

            heading = infoView.findViewById(R.id.album_heading);
            line = infoView.findViewById(R.id.album_line);
            textView = (TextView) infoView.findViewById(R.id.album_text);
            if ((infoAlbum != null) && (infoAlbum.length() > 0)) {
               if (heading != null) {
                  heading.setVisibility(View.VISIBLE);
               }
               if (line != null) {
                  line.setVisibility(View.VISIBLE);
               }
               if (textView != null) {
                  textView.setText(infoAlbum);
                  textView.setVisibility(View.VISIBLE);
               }
            } else {
               if (heading != null) {
                  heading.setVisibility(View.GONE);
               }
               if (line != null) {
                  line.setVisibility(View.GONE);
               }
               if (textView != null) {
                  textView.setVisibility(View.GONE);
               }
            }

            heading = infoView.findViewById(R.id.year_heading);
            line = infoView.findViewById(R.id.year_line);
            textView = (TextView) infoView.findViewById(R.id.year_text);
            if ((infoYear != null) && (infoYear.length() > 0)) {
               if (heading != null) {
                  heading.setVisibility(View.VISIBLE);
               }
               if (line != null) {
                  line.setVisibility(View.VISIBLE);
               }
               if (textView != null) {
                  textView.setText(infoYear);
                  textView.setVisibility(View.VISIBLE);
               }
            } else {
               if (heading != null) {
                  heading.setVisibility(View.GONE);
               }
               if (line != null) {
                  line.setVisibility(View.GONE);
               }
               if (textView != null) {
                  textView.setVisibility(View.GONE);
               }
            }

            heading = infoView.findViewById(R.id.shoutcast_heading);
            line = infoView.findViewById(R.id.shoutcast_line);
            textView = (TextView) infoView.findViewById(R.id.shoutcast_text);
            if (infoShoutcast != null && infoShoutcast.length() > 0) {
               if (heading != null) {
                  heading.setVisibility(View.VISIBLE);
               }
               if (line != null) {
                  line.setVisibility(View.VISIBLE);
               }
               if (textView != null) {
                  textView.setText(infoShoutcast);
                  textView.setVisibility(View.VISIBLE);
               }
            } else {
               if (heading != null) {
                  heading.setVisibility(View.GONE);
               }
               if (line != null) {
                  line.setVisibility(View.GONE);
               }
               if (textView != null) {
                  textView.setVisibility(View.GONE);
               }
            }

            heading = infoView.findViewById(R.id.description_heading);
            line = infoView.findViewById(R.id.description_line);
            textView =
                  (TextView) infoView.findViewById(R.id.description_text);
            if ((infoDescription != null) &&
                      (infoDescription.length() > 0)) {
               if (heading != null) {
                  heading.setVisibility(View.VISIBLE);
               }
               if (line != null) {
                  line.setVisibility(View.VISIBLE);
               }
               if (textView != null) {
                  textView.setText(infoDescription);
                  textView.setVisibility(View.VISIBLE);

                  // The scroll is posted so it runs after the dialog's pending layout pass,
                  // restoring infoScrollY once the ScrollView has content to scroll.
                  scrollView =
                        (ScrollView) infoView.findViewById(R.id.scrollview);
                  if (scrollView != null) {
                     final ScrollView scroll = scrollView;
                     scroll.post(new Runnable() {
                        @Override
                        public void run() {
                           scroll.scrollTo(0, infoScrollY);
                        }
                     });
                  }
               }
            } else {
               if (heading != null) {
                  heading.setVisibility(View.GONE);
               }
               if (line != null) {
                  line.setVisibility(View.GONE);
               }
               if (textView != null) {
                  textView.setVisibility(View.GONE);
               }
            }

            break;

         case DIALOG_GETTING_TRACK_INFO:
            // Copied to a final local so the anonymous listeners and runnables capture it.
            final AudioItem requested = pendingItem;
            if (requested != null) {
               // Live streams query stream metadata, other items read tags from an asset or a
               // remote file.
               if (requested.type.isLiveStream()) {
                  // A null uri, or one equal to lastBadHtml, gets an empty result shown at once
                  // without a network request.
                  if (!differsFromLast(requested.uri)) {
                     // Live stream metadata is not available
                     showTrackInfo(requested, LoadResult.empty());
                  } else {
                     pendingItem = requested;

                     // The listener gets this screen and the item so it can report the result
                     // back.
                     StreamInfoTask.ResultListener listener = new Audio604220_TrackInfoResultListener(this, requested);

                     // Get shoutcast/icecast metadata
                     StreamInfoTask task =
                           new StreamInfoTask(listener);
                     infoTask = task;

                     // execute runs the task off the main thread and delivers results through the
                     // listener.
                     String[] urls = {requested.uri};
                     task.execute(urls);
                  }
               } else {
                  pendingItem = requested;

                  TrackInfoListener remoteListener = new Audio604220_TrackInfoLoadedListener(this, requested);

                  // Assets are opened locally with a file descriptor; other items are fetched by
                  // url through RemoteInfoTask.
                  if (requested.isAsset()) {
                     // Get track info
                     AssetInfoTask task =
                           new AssetInfoTask(remoteListener);
                     infoTask = task;

                     try {
                        // Asset filename is relative to folder
                        String assetName = requested.uri;
                        // Asset uris are relative to the playlist folder, so "a.mp3" in folder
                        // "music" opens "music/a.mp3"; an empty or null folder leaves the name as
                        // is.
                        String folder = currentPlaylist != null ? currentPlaylist.folder : null;
                        if ((folder != null) && !"".equals(folder)) {
                           assetName = folder + "/" + assetName;
                        }

                        // openFd throws IOException for a missing asset or one stored compressed
                        // in the package.
                        AssetFileDescriptor[] args =
                              new AssetFileDescriptor[]{
                                    getAssets().openFd(assetName)};
                        task.execute(args);
                     } catch (IOException ex) {
                        // On failure the lookup state is cleared and the progress dialog removed,
                        // with no info shown.
                        ex.printStackTrace();

                        // Signal error
                        infoTask = null;
                        // Clearing pendingItem keeps onSaveInstanceState from restoring a lookup
                        // that can no longer run.
                        pendingItem = null;

                        // Removal is posted so it happens after showDialog has finished preparing
                        // the dialog.
                        if (handler != null) {
                           handler.post(new Runnable() {
                              @Override
                              public void run() {
                                 removeDialog(DIALOG_GETTING_TRACK_INFO);
                              }
                           });
                        }
                     }
                  } else {
                     RemoteInfoTask task =
                           new RemoteInfoTask(remoteListener);
                     infoTask = task;

                     String[] urls = {requested.uri};
                     task.execute(urls);
                  }
               }
            } else {
               // No item to look up, as when the request was lost; the spinner is removed and a
               // toast shown.
               if (handler != null) {
                  handler.post(new Runnable() {
                     @Override
                     public void run() {
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                        Toast.makeText(Audio604220.this, R.string.error_could_not_get_selected_item,
                              Toast.LENGTH_LONG).show();
                     }
                  });
               }
            }
            break;
      }
   }

   /**
    * Checks the submenu entry that matches the current shuffle mode and repeat mode each time the
    * menu opens.
    */
   @Override
   public boolean onPrepareOptionsMenu(Menu menu) {
      MenuItem subMenuItem;
      SubMenu subMenu;
      int id;

      // Check shuffle mode
      subMenuItem = menu.findItem(R.id.shuffle_mode);
      // Any mode other than SEQUENTIAL checks the shuffle-on entry.
      if (subMenuItem != null) {
         subMenu = subMenuItem.getSubMenu();
         if (subMenu != null) {
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
               id = R.id.shuffle_mode_off;
            } else {
               id = R.id.shuffle_mode_on;
            }

            // See which item should be checked
            subMenuItem = subMenu.findItem(id);
            if (subMenuItem != null) {
               subMenuItem.setChecked(true);
            }
         }
      }

      // Check repeat mode
      subMenuItem = menu.findItem(R.id.repeat_mode);
      if (subMenuItem != null) {
         subMenu = subMenuItem.getSubMenu();
         if (subMenu != null) {
            Playlist.RepeatMode repeatMode = getRepeatMode();
            // Unknown repeat modes fall back to checking the off entry.
            switch (repeatMode) {
               case OFF:
                  id = R.id.repeat_mode_off;
                  break;
               case ALL_TRACKS:
                  id = R.id.repeat_mode_all;
                  break;
               case ONE_TRACK:
                  id = R.id.repeat_mode_single;
                  break;
               default:
                  id = R.id.repeat_mode_off;
                  break;
            }

            // See which item should be checked
            subMenuItem = subMenu.findItem(id);
            if (subMenuItem != null) {
               subMenuItem.setChecked(true);
            }
         }
      }

      return super.onPrepareOptionsMenu(menu);
   }

   /**
    * The request code is pendingType, so 1, 2 and 3 map to ringtone, notification and alarm; alarm
    * becomes ringtone type 4. Only a first result equal to PERMISSION_GRANTED counts. The pending
    * state is cleared afterwards for every request code, including those passed to super.
    */
   @Override
   public void onRequestPermissionsResult(int requestCode,
                                          String permissions[], int[] grantResults) {
      boolean granted;
      switch (requestCode) {
         case 1:
            granted = (grantResults.length > 0) &&
                            (grantResults[0] == PackageManager.PERMISSION_GRANTED);
            if (granted) {
               setRingtone(pendingTrack, 1);
            }
            break;

         case 2:
            granted = (grantResults.length > 0) &&
                            (grantResults[0] == PackageManager.PERMISSION_GRANTED);
            if (granted) {
               setRingtone(pendingTrack, 2);
            }
            break;

         case 3:
            granted = (grantResults.length > 0) &&
                            (grantResults[0] == PackageManager.PERMISSION_GRANTED);
            if (granted) {
               setRingtone(pendingTrack, 4);
            }
            break;

         default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
      }

      pendingType = -1;
      pendingTrack = -1;
   }

   /**
    * Refreshes ads and, for expandable lists, follows the manager's stored status: EXPANDED reruns
    * the expansion, SAVED reloads the file with the one-day age limit; other statuses leave the
    * list as it is.
    */
   @Override
   protected void onRestart() {
      super.onRestart();

      if (playlistExpandable) {
         AdManager.refresh();

         PlaylistStatus status = Audio604220_PlaylistManager.readStatus(this);
         if (status == PlaylistStatus.EXPANDED) {
            expandPlaylist();
         } else if (status == PlaylistStatus.SAVED) {
            loadPlaylist(PLAYLIST_MAX_AGE);
         }
      }
   }

   @Override
   protected void onRestoreInstanceState(Bundle savedInstanceState) {
      super.onRestoreInstanceState(savedInstanceState);
   }

   @Override
   public void onResume() {
      super.onResume();
   }

   /**
    * Marks that the screen is being kept across a configuration change; onPause clears the mark.
    */
   @Override
   public Object onRetainCustomNonConfigurationInstance() {
      retained = true;
      return super.onRetainCustomNonConfigurationInstance();
   }

   /**
    * Writes the dialog, title and progress state that onCreate reads back; the keys must match.
    */
   @Override
   public void onSaveInstanceState(Bundle outState) {
      super.onSaveInstanceState(outState);

      // The pending item is written only when a lookup is running, so a restored null means no
      // lookup.
      if (pendingItem != null) {
         // Save currently selected item
         outState.putParcelable("GettingTrackInfo", pendingItem);
      }

      outState.putString("LastBad7Html", lastBadHtml);
      outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
      // Scroll is read from the live view only while the dialog is showing; otherwise the last
      // stored offset is kept.
      if (showingTrackInfo && (infoView != null)) {
         View scrollView = infoView.findViewById(R.id.scrollview);
         if (scrollView != null) {
            infoScrollY = scrollView.getScrollY();
            outState.putInt("TrackInfoScrollY", infoScrollY);
         }
      }
      outState.putString("TrackInfoTitle", infoTitle);
      outState.putString("TrackInfoAlbum", infoAlbum);
      outState.putString("TrackInfoArtist", infoArtist);
      outState.putString("TrackInfoYear", infoYear);
      outState.putString("TrackInfoShoutcast", infoShoutcast);
      outState.putString("TrackInfoDescription", infoDescription);

      outState.putBoolean("StartProgressWhenActionReady", progressPending);
      outState.putBoolean("NeedRefreshAction", needRefresh);
      outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
      outState.putString("StatusText", currentTitle);
   }

   /**
    * Reads the player type, binds the player and cache services unless already bound, registers
    * the three local receivers and brings the controls up to date; onStop reverses each step.
    */
   @Override
   public void onStart() {
      super.onStart();

      playerType = PodcastPreferences.getPlayerType(this);

      // Bind to Service
      if (!serviceBound && !bindPending) {
         // Set before bindService so a second onStart before the connection arrives does not bind
         // again.
         bindPending = true;
         Intent intent = new Intent("net.mivorio.dev528355.app520497.audio.action.START", null,
               this, AudioService.class);
         // BIND_AUTO_CREATE starts the service if it is not running; the START action and player
         // type 0 travel with the bind intent.
         intent.putExtra("net.mivorio.dev528355.app520497.extra.PLAYER_TYPE", 0);
         bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
      }
      // cacheBound turns true as soon as the bind is requested, so onStop unbinds even if the
      // connection never completed.
      if (!cacheBound) {
         bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
         cacheBound = true;
      }

      // Register for service event notifications
      if (serviceReceiver == null) {
         // Player broadcasts for state, now-playing text, position, track change and errors;
         // adding CATEGORY_DEFAULT lets intents with or without that category match.
         IntentFilter intentFilter = new IntentFilter("net.mivorio.dev528355.app520497.broadcast.STATE_CHANGED");
         intentFilter.addAction("net.mivorio.dev528355.app520497.broadcast.NOW_PLAYING_TEXT_CHANGED");
         intentFilter.addAction("net.mivorio.dev528355.app520497.broadcast.POSITION_CHANGED");
         intentFilter.addAction("net.mivorio.dev528355.app520497.broadcast.TRACK_CHANGED");
         intentFilter.addAction("net.mivorio.dev528355.app520497.broadcast.ERROR");
         intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

         serviceReceiver = new AudioServiceReceiver();
         if (serviceReceiver != null) {
            broadcastManager.registerReceiver(serviceReceiver, intentFilter);
         }
      }

      // Register for receiving ringtone set notifications
      if (ringtoneReceiver == null) {
         // Ringtone service outcomes: set or error.
         IntentFilter intentFilter = new IntentFilter("net.mivorio.dev528355.app520497.SetRingtoneService.RINGTONE_SET");
         intentFilter.addAction("net.mivorio.dev528355.app520497.SetRingtoneService.ERROR");
         intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
         ringtoneReceiver = new SetRingtoneReceiver();
         if (ringtoneReceiver != null) {
            broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
         }
      }

      // Register for receiving playlist manager notifications
      if (playlistReceiver == null) {
         // Playlist manager results: loaded, not loaded, saved, expanded and error.
         IntentFilter intentFilter = new IntentFilter("net.mivorio.dev528355.app520497.Audio604220.PlaylistManager.broadcast.PLAYLIST_LOADED");
         intentFilter.addAction("net.mivorio.dev528355.app520497.Audio604220.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
         intentFilter.addAction("net.mivorio.dev528355.app520497.Audio604220.PlaylistManager.broadcast.PLAYLIST_SAVED");
         intentFilter.addAction("net.mivorio.dev528355.app520497.Audio604220.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
         intentFilter.addAction("net.mivorio.dev528355.app520497.Audio604220.PlaylistManager.broadcast.ERROR");
         intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
         playlistReceiver = new PlaylistManagerReceiver();
         if (playlistReceiver != null) {
            broadcastManager.registerReceiver(playlistReceiver, intentFilter);
         }
      }

      // Initial update of controls
      updateControls();
   }

   /**
    * Saves an expandable list unless the manager is already saving or expanding, cancels the cache
    * check, unbinds both services, unregisters the receivers, forgets cached views and stops the
    * progress indicator.
    */
   @Override
   public void onStop() {
      super.onStop();

      // Skipping the save while the manager is busy keeps a partial list from overwriting its
      // work.
      if (playlistExpandable &&
                !Audio604220_PlaylistManager.isSavingOrExpanding(this)) {
         savePlaylist();
      }

      // Cancelling makes the task skip its list refresh in onPostExecute.
      if (cacheSyncTask != null) {
         cacheSyncTask.cancel(true);
         cacheSyncTask = null;
      }

      if (cacheBound) {
         unbindService(cacheConnection);
         cacheBound = false;
      }

      // bindPending covers a bind requested in onStart or playTrack whose connection has not
      // arrived; it still needs unbindService.
      if (bindPending || serviceBound) {
         unbindService(serviceConnection);
         serviceBound = false;
         bindPending = false;
      }

      // Stop listening for state changes
      if (serviceReceiver != null) {
         broadcastManager.unregisterReceiver(serviceReceiver);
         serviceReceiver = null;
      }

      if (ringtoneReceiver != null) {
         broadcastManager.unregisterReceiver(ringtoneReceiver);
         ringtoneReceiver = null;
      }

      if (playlistReceiver != null) {
         broadcastManager.unregisterReceiver(playlistReceiver);
         playlistReceiver = null;
      }

      // Dropping these views stops progressUpdater at its next run and forces fresh lookups after
      // the next start.
      titleView = null;
      seekBar = null;
      endProgress();
   }

   @Override
   protected void onUserLeaveHint() {
   }

   /**
    * Reflects player broadcasts in the controls, but only while the service's playlist matches
    * this screen's; broadcasts about another playlist are ignored.
    */
   public class AudioServiceReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();

         if (!isServiceCurrentPlaylist()) return;

         if ("net.mivorio.dev528355.app520497.broadcast.STATE_CHANGED".equals(action)) {
            String stateName = intent.getStringExtra("net.mivorio.dev528355.app520497.extra.STATE");
            intent.getIntExtra("net.mivorio.dev528355.app520497.extra.PLAYER_TYPE", 0);
            // The state arrives as an enum name; valueOf throws IllegalArgumentException for an
            // unknown name and NullPointerException for a missing extra.
            AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
            switch (state) {
               // A new track is starting: show its title, show the pause button, stop blinking and
               // reset the position to zero.
               case Preparing:
                  if (service != null) {
                     setTrackTitle(service.getTitle());
                  }
                  updatePlayButtons(true);
                  stopBlink();

                  if (seekBar != null) {
                     seekBar.setProgress(0);
                  }
                  setCurrentTime("0:00");
                  break;

               // updateControls also sets the seek range and schedules the position updater while
               // playing.
               case Playing:
                  updateControls();
                  updatePlayButtons(true);
                  stopBlink();
                  break;

               // The current time blinks while paused, until a state change stops it.
               case Paused:
                  updatePlayButtons(false);
                  if (blinkTimer != null) {
                     blinkTimer.start();
                  }
                  break;

               // Stopped resets the position and clears the title unless it already shows the
               // no-track text.
               case Stopped:
                  resetProgress();
                  updatePlayButtons(false);
                  stopBlink();
                  if (currentTitle != null && !currentTitle.equals(getString(R.string.no_track))) {
                     setTrackTitle("");
                  }
                  break;

               default:
                  break;
            }

            // Update list to show current player icon
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            // Redraws the rows so the playing marker moves with the state.
            if (adapter != null) adapter.notifyDataSetChanged();

         } else if ("net.mivorio.dev528355.app520497.broadcast.POSITION_CHANGED".equals(action)) {
            // The position uses the same units as the seek bar's maximum, which updateControls
            // sets from the service duration.
            if (seekBar != null) {
               int position = intent.getIntExtra("net.mivorio.dev528355.app520497.extra.SEEK_POSITION", 0);
               seekBar.setProgress(position);
               setCurrentTime(TimeFormatter.format(position));
            }
         } else if ("net.mivorio.dev528355.app520497.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            String text = intent.getStringExtra("net.mivorio.dev528355.app520497.extra.NOW_PLAYING_TEXT");
            // An empty text shows the no-track string; a non-empty one is blanked while the player
            // is stopped and a real title is already shown.
            if ((text == null) || (text.length() == 0)) {
               text = getString(R.string.no_track);
            } else {
               if ((service != null) &&
                         (service.getState() == AudioService.PlaybackState.Stopped) &&
                         (currentTitle != null) &&
                         !currentTitle.equals(getString(R.string.no_track))) {
                  text = "";
               }
            }
            setTrackTitle(text);
         } else if ("net.mivorio.dev528355.app520497.broadcast.TRACK_CHANGED".equals(action)) {

         } else if ("net.mivorio.dev528355.app520497.broadcast.ERROR".equals(action)) {
            // Errors replace the title text with the service's message; a missing message changes
            // nothing.
            String msg = intent.getStringExtra("net.mivorio.dev528355.app520497.extra.ERROR_MESSAGE");
            if (msg != null) {
               setTrackTitle(msg);
            }
         }
      }
   }

   public class SetRingtoneReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();

         if ("net.mivorio.dev528355.app520497.SetRingtoneService.RINGTONE_SET".equals(action)) {
         } else if ("net.mivorio.dev528355.app520497.SetRingtoneService.ERROR".equals(action)) {
         }
      }
   }

   public class AudioCacheServiceReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
      }
   }

   /**
    * Applies playlist manager results: a loaded or expanded list replaces the current one and is
    * pushed into the service, a missing file triggers expansion, and an expansion error ends the
    * progress indicator.
    */
   public class PlaylistManagerReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();

         if ("net.mivorio.dev528355.app520497.Audio604220.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            // Only sync if service has no playlist or the same one
            boolean isSame = service != null && (service.getPlaylist() == null ||
                           service.getPlaylist().matches(currentPlaylist));
            // Modes are read from preferences first and copied onto the new list, so the user's
            // shuffle and repeat choices outlive the swap.
            Playlist.RepeatMode repeatMode = getRepeatMode();
            Playlist.ShuffleMode shuffleMode = getShuffleMode();

            Playlist loadedPlaylist = Audio604220_PlaylistManager.getCurrentPlaylist();
            if (loadedPlaylist != null) {
               // Sync any current playlist state
               currentPlaylist = loadedPlaylist;
               currentPlaylist.repeatMode = repeatMode;
               currentPlaylist.shuffleMode = shuffleMode;
               // Carries the service's current track over to the new list and replaces the
               // service's list, unless the service plays a list that does not match.
               syncServicePlaylist(currentPlaylist);

               refreshList();

               // Sync shuffle mode and repeat mode to ui
               updateShuffleIcon(getShuffleMode());
               updateRepeatIcon(getRepeatMode());

               // Writes the loaded list back with the copied modes.
               savePlaylist();

               // isSame was computed against the old list before the swap, so the service gets the
               // new list only if it had none or the old one.
               if (isSame) {
                  service.setPlaylist(currentPlaylist);
                  service.retryCount = 0;
               }

               // Redraws the controls for the new list before the paused-state blink check.
               updateControls();

               // If service is paused, ensure we are blinking
               if ((service != null) && isServiceCurrentPlaylist() &&
                           (service.getState() ==
                                   AudioService.PlaybackState.Paused)) {
                  // A service paused on this list resumes blinking the time label.
                  if (blinkTimer != null) {
                     blinkTimer.start();
                  }
               }
            }
         } else if ("net.mivorio.dev528355.app520497.Audio604220.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            // No usable saved file, so the list is rebuilt from the track arrays.
            expandPlaylist();
         } else if ("net.mivorio.dev528355.app520497.Audio604220.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            // Only sync if service has no playlist or the same one
            boolean isSame = service != null && (service.getPlaylist() == null ||
                        service.getPlaylist().matches(currentPlaylist));
            // Same swap as the loaded case, but the expanded list is not saved here because the
            // expand request already asked for saving.
            Playlist.RepeatMode repeatMode = getRepeatMode();
            Playlist.ShuffleMode shuffleMode = getShuffleMode();

            // replaced by expanded list
            Playlist loadedPlaylist = Audio604220_PlaylistManager.getCurrentPlaylist();
            if (loadedPlaylist != null) {
               // Sync any current playlist state
               currentPlaylist = loadedPlaylist;
               currentPlaylist.repeatMode = repeatMode;
               currentPlaylist.shuffleMode = shuffleMode;
               syncServicePlaylist(currentPlaylist);

               refreshList();

               // Sync shuffle mode and repeat mode to ui
               updateShuffleIcon(getShuffleMode());
               updateRepeatIcon(getRepeatMode());

               if (isSame) {
                  service.setPlaylist(currentPlaylist);
                  service.retryCount = 0;
               }
            }

            // Ends the progress indicator whether or not a list was available.
            endProgress();
         } else if ("net.mivorio.dev528355.app520497.Audio604220.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
         } else if ("net.mivorio.dev528355.app520497.Audio604220.PlaylistManager.broadcast.ERROR".equals(action)) {
            // The status is an enum name parsed with valueOf; only ERROR_EXPANDING has an effect,
            // ending the progress indicator.
            String status = intent.getStringExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.STATUS");
            if (status != null) {
               PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
               switch (playlistStatus) {
                  case ERROR_EXPANDING:
                     endProgress();
                     break;
                  default:
                     break;
               }
            }
         }
      }
   }

   /**
    * Reconciles the cache service's records for every playlist row off the main thread, checking
    * that files marked downloaded exist, and when a player is bound also requeueing queued
    * downloads and marking each row's play state. Returns whether any record changed, which
    * triggers a list redraw.
    */
   final class CacheSyncTask extends AsyncTask<Void, Boolean, Boolean> {
      /**
       * Must be set before execute; the task reads the playlist and both services through this
       * field.
       */
      Audio604220 activity;

      @Override
      protected final Boolean doInBackground(Void... params) {
         // Reads the fields once at the start, so a later swap of the playlist does not affect
         // this run.
         Playlist playlist = activity.currentPlaylist;
         boolean updated = false;
         if ((playlist != null) &&
                   (activity.cacheService != null)) {
            // With caching disabled every downloaded record is reset, because the file check also
            // requires cacheEnabled.
            boolean cacheEnabled = CacheSettings.isEnabled();
            boolean queueEnabled = CacheSettings.isAutoDownloadEnabled();

            // With a player, rows also get queue and play-state handling; without one, only the
            // file check runs.
            AudioService player = activity.service;
            if (player != null) {
               // if our current playlist is our service's playlist, get
               // current item
               boolean isSame = playlist.
                           matches(player.getPlaylist());
               // When the lists differ, every isSame && isCurrent test below is false, so no row
               // is treated as playing.
               AudioItem current = isSame ?
                     player.getCurrentItem() : AudioItem.empty();

               // isCancelled is checked on each row so onStop can end a long pass early.
               int count = playlist.size();
               for (int i = 0; (i < count) && !isCancelled(); ++i) {
                  AudioItem audioItem =
                        playlist.getItem(i);
                  if (audioItem != null) {
                     String url = audioItem.uri;
                     boolean isCurrent = audioItem.matches(current);

                     // Two-way repair: a record marked downloaded whose file is missing, or with
                     // caching disabled, is unmarked; a record in DOWNLOADED state but not marked
                     // is marked when its file exists, otherwise reset to NONE.
                     if (activity.cacheService.isDownloaded(url)) {
                        // Verify file
                        CacheItem item =
                              activity.cacheService.getCacheItem(url);
                        if (item.downloaded) {
                           if (!(cacheEnabled &&
                                         activity.hasLocalFile(item.fileName))) {
                              activity.cacheService.setDownloaded(url, false);
                              updated = true;
                           }
                        } else if (item.state ==
                                           CacheItem.CacheState.DOWNLOADED) {
                           if (cacheEnabled &&
                                     activity.hasLocalFile(item.fileName)) {
                              activity.cacheService.setDownloaded(url, true);
                           } else {
                              activity.cacheService.setStatus(url,
                                    CacheItem.CacheState.NONE);
                           }
                           updated = true;
                        }

                        // The state read here is the one fetched before the repair above.
                        CacheItem.CacheState state = item.state;
                        // Queued rows are handed back to the downloader when auto-download is on;
                        // rows left PLAYING or STREAMING that are not the service's current item
                        // become STOPPED.
                        if (queueEnabled &&
                                  (state == CacheItem.CacheState.QUEUED)) {
                           // Queue the file
                           if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                              activity.cacheService.downloadFile(
                                    audioItem.uri);
                           }
                        } else if (((state == CacheItem.CacheState.PLAYING) ||
                                          (state == CacheItem.CacheState.STREAMING)) &&
                                         !(isSame && isCurrent)) {
                           // Stopping item that is no longer the service's current item
                           activity.cacheService.setStatus(url,
                                 CacheItem.CacheState.STOPPED);
                           updated = true;
                        }
                     }

                     // Reflect the service state on its current item
                     if (isSame && isCurrent) {
                        // The service's current row gets STREAMING or PLAYING while playing and
                        // PAUSED while paused; other player states leave its record alone.
                        if (player.isPlaying()) {
                           CacheItem.CacheState state =
                                 player.isStreaming() ?
                                               CacheItem.CacheState.STREAMING :
                                               CacheItem.CacheState.PLAYING;
                           activity.cacheService.setStatus(url, state);
                           updated = true;
                        } else if (player.isPaused()) {
                           activity.cacheService.setStatus(url,
                                 CacheItem.CacheState.PAUSED);
                           updated = true;
                        }
                     }
                  }
               }
            } else {
               // No player bound: only the file check, so play states are left as they are.
               int count = playlist.size();
               for (int i = 0; (i < count) && !isCancelled(); ++i) {
                  AudioItem audioItem =
                        playlist.getItem(i);
                  if (audioItem != null) {
                     String url = audioItem.uri;
                     if (activity.cacheService.isDownloaded(url)) {
                        // Verify file
                        CacheItem item =
                              activity.cacheService.getCacheItem(url);
                        if (item.downloaded) {
                           if (!(cacheEnabled &&
                                         activity.hasLocalFile(item.fileName))) {
                              activity.cacheService.setDownloaded(url, false);
                              updated = true;
                           }
                        } else if (item.state ==
                                           CacheItem.CacheState.DOWNLOADED) {
                           if (cacheEnabled &&
                                     activity.hasLocalFile(item.fileName)) {
                              activity.cacheService.setDownloaded(url, true);
                           } else {
                              activity.cacheService.setStatus(url,
                                    CacheItem.CacheState.NONE);
                           }
                           updated = true;
                        }
                     }
                  }
               }
            }
         }

         // True if any record was rewritten, which makes onPostExecute redraw the list.
         return updated;
      }

      @Override
      protected final void onCancelled() {
      }

      @Override
      protected final void onPostExecute(Boolean updated) {
         // A cancelled run skips the redraw, since onStop may already have torn the screen down.
         if (!isCancelled()) {
            // Refresh view on update
            if (updated && (activity.recyclerView != null)) {
               RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
               if (adapter != null) {
                  adapter.notifyDataSetChanged();
               }
            }
         }
      }
   }

   /**
    * True only for a non-null uri that differs from lastBadHtml; with lastBadHtml null any
    * non-null uri counts as different.
    */
   private boolean differsFromLast(String newHtml) {
      return (newHtml != null) && !newHtml.equals(lastBadHtml);
   }

   /**
    * Resolves the cached name through the cache service; false without the service or for a null
    * or empty name.
    */
   private boolean hasLocalFile(String path) {
      return (cacheService != null) && (path != null) && (path.length() > 0) &&
                   new File(cacheService.getLocalPath(path)).exists();
   }

   /** Forgets the running track info lookup and the item it was for. */
   void resetTrackInfo() {
      infoTask = null;
      pendingItem = null;
   }

   /** Puts the looked-up fields in the dialog's rows: no year, the comment in the status row. */
   void applyTrackInfoToViews() {
      infoYear = "";
      // The status row shows infoShoutcast, so the comment text lands there; the year row hides
      // because its text is empty.
      infoShoutcast = infoComment;
   }

   /** A new info dialog opens scrolled to the top. */
   void prepareTrackInfoDialog() {
      infoScrollY = 0;
   }

   /**
    * Called by the lookup listeners. Clears the lookup state at once, then on the main thread
    * removes the spinner, fills the fields, resets the scroll, sets the showing flag and opens the
    * info dialog; the fields must be set before showDialog because onPrepareDialog reads them.
    */
   void showTrackInfo(final AudioItem current, final LoadResult result) {
      infoTask = null;
      pendingItem = null;

      // Runs on the main thread whichever thread delivered the result.
      if (handler != null) {
         // Run on UI thread
         handler.post(new Runnable() {
            @Override
            public void run() {
               // Discarding the progress dialog lets a later request create a fresh spinner.
               removeDialog(DIALOG_GETTING_TRACK_INFO);
               setTrackInfo(current, result);
               infoScrollY = 0;
               showingTrackInfo = true;
               showDialog(DIALOG_TRACK_INFO);
               differsFromLast(current.uri);
            }
         });
      }
   }

   /**
    * Turns an item and its lookup result into the dialog fields. With no result only the title and
    * description are set; otherwise the song title is appended and a five-line status block is
    * built. Artist, album and year stay empty here, so their rows hide.
    */
   private void setTrackInfo(AudioItem current, LoadResult result) {
      String artist = "";
      String album = "";
      String year = "";
      String shoutcast = "";
      String title;

      if ((result == null) || (result == LoadResult.empty())) {
         title = current.title;
      } else {
         // Uses the platform line separator, "\n" on Android, so "Morning Show" with song "Tune"
         // becomes "Morning Show\n\nTune".
         String newLine = System.getProperty("line.separator");
         title = current.title;

         if (result.getSongTitle().length() > 0) {
            title += newLine + newLine + result.getSongTitle();
         }

         StringBuilder builder = new StringBuilder();

         // online is an int flag: any non-zero value shows the online string.
         builder.append(getString(result.online != 0 ? R.string.
               metadata_status_online : R.string.
               metadata_status_offline)).
               append(newLine);

         // The status block holds, one per line: online state, current and unique listeners, peak
         // listeners, maximum listeners and bitrate, with no trailing line break after the
         // bitrate.
         builder.append(getString(R.string.metadata_current_listeners,
               result.currentListeners, result.uniqueListeners)).
               append(newLine);

         builder.append(getString(R.string.metadata_peak_listeners,
               result.peakListeners)).
               append(newLine);

         builder.append(getString(R.string.metadata_max_listeners,
               result.maxListeners)).
               append(newLine);

         builder.append(getString(R.string.metadata_bitrate,
               result.bitrate));

         shoutcast = builder.toString();
      }

      // Store any fields that are present
      infoTitle = title;
      infoArtist = artist;
      infoAlbum = album;
      infoYear = year;
      infoShoutcast = shoutcast;
      // The description comes from the item itself, not from the lookup.
      infoDescription = current.description;
   }

   /**
    * Shows currentPlaylist in the list, restores the saved scroll, then acts on a one-shot
    * autoplay request once both playlist and service exist.
    */
   private void refreshList() {
      if (recyclerView == null) return;

      // The first call creates the adapter with this screen as click and menu listener; later
      // calls only swap its playlist.
      if (recyclerView.getAdapter() == null) {
         recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                     currentPlaylist, R.layout.audio_list_row_audio604220));
      } else {
         PlaylistAdapter adapter =
               (PlaylistAdapter) recyclerView.getAdapter();
         if (adapter != null) {
            adapter.setPlaylist(currentPlaylist);
         }
      }

      // Restores the first visible row written by saveListPosition.
      restoreListPosition();

      // Start playing selected track if requested
      if (currentPlaylist != null && (service != null)) {
         // Autoplay runs only when the service is stopped, or paused on a different list, so it
         // does not interrupt playback of this list; the request is used up either way.
         if (autoPlayTrack >= 0) {
            boolean isSame = currentPlaylist.
                  matches(service.getPlaylist());
            if (service.isStopped() ||
                      (service.isPaused() && !isSame)) {
               playTrack(autoPlayTrack);
            }
            autoPlayTrack = -1;
            playFirstTrack = false;
         } else if (playFirstTrack) {
            boolean isSame =
                  currentPlaylist.matches(service.getPlaylist());
            if (service.isStopped() ||
                      (service.isPaused() && !isSame)) {
               playTrack(0);
            }
            playFirstTrack = false;
         }
      }
   }

   /**
    * App-private preferences file holding the PLAYLIST_MODE and REPEAT_MODE keys used by the mode
    * getters and setters.
    */
   private SharedPreferences getPrefs() {
      return getSharedPreferences("net.mivorio.dev528355.app520497.AudioActivity", MODE_PRIVATE);
   }

   /**
    * Order of sources: saved preference, then the current playlist, then the service, then OFF.
    */
   private Playlist.RepeatMode getRepeatMode() {
      Playlist.RepeatMode repeatMode = loadRepeatPref();
      // loadRepeatPref gives OFF when the key is missing, so this fallback only runs if getPrefs
      // returned null.
      if (repeatMode == null) {
         // If not set, get from current playlist
         repeatMode = (currentPlaylist != null) ?
                            currentPlaylist.repeatMode :
                            (service != null) ? service.getRepeatMode() :
                                  Playlist.RepeatMode.OFF;
      }
      return repeatMode;
   }

   private Playlist.ShuffleMode getShuffleMode() {
      Playlist.ShuffleMode shuffleMode = loadShufflePref();
      if (shuffleMode == null) {
         // If not set, get from current playlist
         shuffleMode = (currentPlaylist != null) ?
                             currentPlaylist.shuffleMode :
                             (service != null) ? service.getShuffleMode() :
                                   Playlist.ShuffleMode.SEQUENTIAL;
      }
      return shuffleMode;
   }

   /**
    * Reads the saved shuffle mode, SEQUENTIAL when the key is missing; valueOf throws
    * IllegalArgumentException if the stored name is not a ShuffleMode.
    */
   private Playlist.ShuffleMode loadShufflePref() {
      Playlist.ShuffleMode result = null;
      SharedPreferences prefs = getPrefs();
      if (prefs != null) {
         String modeString = prefs.getString("PLAYLIST_MODE",
               Playlist.ShuffleMode.SEQUENTIAL.name());
         // The stored value is written by setShuffleMode with name(), which keeps the round trip
         // exact.
         result = Playlist.ShuffleMode.valueOf(modeString);
      }
      return result;
   }

   private Playlist.RepeatMode loadRepeatPref() {
      Playlist.RepeatMode result = null;
      SharedPreferences prefs = getPrefs();
      if (prefs != null) {
         String modeString = prefs.getString("REPEAT_MODE",
               Playlist.RepeatMode.OFF.name());
         result = Playlist.RepeatMode.valueOf(modeString);
      }
      return result;
   }

   /**
    * Tints the shuffle indicator: active color for SHUFFLE, inactive color with the shuffle
    * drawable for every other mode.
    */
   private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
      int color;

      ImageButton imageView = (ImageButton) findViewById(R.id.indicator_shuffle);
      if (imageView != null) {
         switch (shuffleMode) {
            case SEQUENTIAL:
               imageView.setImageDrawable(getResources().
                           getDrawable(R.drawable.ic_shuffle_black_24dp));
               color = inactiveColor;
               break;

            // SHUFFLE keeps whatever drawable the button already has and only changes its tint.
            case SHUFFLE:
               color = activeColor;
               break;

            default:
               imageView.setImageDrawable(getResources().
                           getDrawable(R.drawable.ic_shuffle_black_24dp));
               color = inactiveColor;
               break;
         }

         imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
      }
   }

   /**
    * Picks the repeat drawable and tint: ONE_TRACK has its own drawable, while ALL_TRACKS and OFF
    * share one and differ by tint.
    */
   private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
      int color;

      ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
      if (imageView != null) {
         switch (repeatMode) {
            case OFF:
               imageView.setImageDrawable(getResources().
                           getDrawable(R.drawable.ic_repeat_black_24dp));
               color = inactiveColor;
               break;

            case ONE_TRACK:
               imageView.setImageDrawable(getResources().
                           getDrawable(R.drawable.ic_repeat_one_black_24dp));
               color = activeColor;
               break;

            case ALL_TRACKS:
               imageView.setImageDrawable(getResources().
                           getDrawable(R.drawable.ic_repeat_black_24dp));
               int accentColor = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
               imageView.setColorFilter(accentColor);
               color = activeColor;
               break;

            default:
               imageView.setImageDrawable(getResources().
                           getDrawable(R.drawable.ic_repeat_black_24dp));
               color = inactiveColor;
               break;
         }

         imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
      }
   }

   /**
    * Stores the shuffle mode on this list and the service's list, shuffling each when turned on,
    * then updates the icon, saves the mode and shows the optional message.
    */
   private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String msg) {
      if (currentPlaylist != null) {
         currentPlaylist.shuffleMode = shuffleMode;

         if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
            currentPlaylist.shuffle();
         }
      }

      // Checking order keeps a service list that already has this list's order, such as the same
      // instance, from being shuffled a second time.
      Playlist servicePlaylist = (service != null) ?
                                       service.getPlaylist() : null;
      if (servicePlaylist != null) {
         servicePlaylist.shuffleMode = shuffleMode;

         if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
            // Shuffle only if it does not hold the same items as ours
            boolean needShuffle = true;
            if (currentPlaylist != null) {
               needShuffle = !servicePlaylist.hasSameOrder(currentPlaylist);
            }

            if (needShuffle) {
               servicePlaylist.shuffle();
            }
         }
      }

      updateShuffleIcon(shuffleMode);

      SharedPreferences prefs = getPrefs();
      if (prefs != null) {
         SharedPreferences.Editor editor = prefs.edit();
         if (editor != null) {
            String value = shuffleMode.name();
            editor.putString("PLAYLIST_MODE", value);
            // commit writes synchronously, so the mode is on disk before the toast appears.
            editor.commit();
         }
      }

      if ((msg != null) && (msg.length() > 0)) showToast(msg);
   }

   /**
    * Pushes the repeat mode to the service and the current playlist, then updates the icon, saves
    * the name under REPEAT_MODE and shows the optional message.
    */
   private void setRepeatMode(Playlist.RepeatMode repeatMode, String msg) {
      if (service != null) service.setRepeatMode(repeatMode);
      if (currentPlaylist != null) currentPlaylist.repeatMode = repeatMode;

      updateRepeatIcon(repeatMode);

      SharedPreferences prefs = getPrefs();
      if (prefs != null) {
         SharedPreferences.Editor editor = prefs.edit();
         if (editor != null) {
            String value = repeatMode.name();
            editor.putString("REPEAT_MODE", value);
            editor.commit();
         }
      }

      if ((msg != null) && (msg.length() > 0)) showToast(msg);
   }

   /**
    * Puts the seek bar and current time back to zero, looking up the seek bar if onStop cleared
    * it.
    */
   private void resetProgress() {
      if (seekBar == null) {
         seekBar = (SeekBar) findViewById(R.id.seekbar);
      }

      if (seekBar != null) {
         seekBar.setProgress(0);
      }
      setCurrentTime("0:00");
   }

   /**
    * Looks up the total-time view once and caches it; missing views are skipped.
    */
   private void setTotalTime(String totalTime) {
      if (totalTimeView == null) {
         totalTimeView = (TextView) findViewById(R.id.time_total);
      }
      if (totalTimeView != null) {
         totalTimeView.setText(totalTime);
      }
   }

   /**
    * Computes the active color from the toolbar theme's text color when given -1, otherwise uses
    * the given color, derives the inactive color from it, then tints every control.
    */
   private void applyColor(int toolbarTextColor) {
      if (toolbarTextColor == -1) {
         int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
         if (theme != 0) {
            Context themed = ThemeUtils.getThemedContext(this, theme);
            activeColor = ThemeUtils.getTextColor(themed);
         }
      } else {
         activeColor = toolbarTextColor;
      }

      // Inactive equals active unless the theme can derive a dimmer color.
      inactiveColor = activeColor;
      int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
      if (toolbarTheme != 0) {
         Context context = ThemeUtils.getThemedContext(this, toolbarTheme);
         inactiveColor = ThemeUtils.getInactiveColor(context, activeColor);
      }

      // Set appropriate icon tints
      ImageView imageView;
      TextView textView;

      imageView = (ImageView) findViewById(R.id.play);
      if (imageView != null) {
         imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
      }

      imageView = (ImageView) findViewById(R.id.pause);
      if (imageView != null) {
         imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
      }

      textView = (TextView) findViewById(R.id.track_title);
      if (textView != null) {
         textView.setTextColor(activeColor);
      }

      textView = (TextView) findViewById(R.id.time_current);
      if (textView != null) {
         textView.setTextColor(activeColor);
      }

      imageView = (ImageView) findViewById(R.id.prev);
      if (imageView != null) {
         imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
      }

      imageView = (ImageView) findViewById(R.id.next);
      if (imageView != null) {
         imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
      }

      // Shuffle and repeat start inactive here; their update methods later apply the active tint
      // for enabled modes.
      imageView = (ImageView) findViewById(R.id.indicator_shuffle);
      if (imageView != null) {
         imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
      }

      imageView = (ImageView) findViewById(R.id.indicator_repeat);
      if (imageView != null) {
         imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
      }

      textView = (TextView) findViewById(R.id.time_total);
      if (textView != null) {
         textView.setTextColor(activeColor);
      }
   }

   /**
    * Builds a row's menu: each entry's item id is the playlist index and its group id the action,
    * both read back by onContextItemSelected. Group 6 is info, 1 ringtone, 2 notification, 3
    * alarm, 4 share; out-of-range rows get no menu.
    */
   @Override
   public final void onCreateItemContextMenu(ContextMenu menu, int item) {
      if (currentPlaylist != null && currentPlaylist.isValidIndex(item)) {
         AudioItem audioItem = currentPlaylist.getItem(item);
         if (audioItem != null) {
            menu.setHeaderTitle(audioItem.title);
            // The info entry appears only when the row has an item; otherwise the header falls
            // back to a generic title.
            menu.add(6, item, 0, R.string.audio_context_menu_track_info);
         } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
         }

         // Ringtone entries need a phone radio, as reported by hasTelephony.
         if (ringtoneAllowed && hasTelephony()) {
            menu.add(1, item, 0, R.string.audio_context_menu_ringtone);
         }

         if (notificationAllowed) {
            menu.add(2, item, 0, R.string.audio_context_menu_notification_sound);
         }

         if (alarmAllowed) {
            menu.add(3, item, 0, R.string.audio_context_menu_alarm_sound);
         }

         if (shareAllowed) {
            menu.add(4, item, 0, R.string.audio_context_menu_share);
         }
      }
   }

   /**
    * Negative indexes are ignored; any other tap plays the row.
    */
   @Override
   public final void onItemClick(int item) {
      if (item < 0) return;

      playTrack(item);

      eventName();
      getString(R.string.Audio604220_activity_title);

      Analytics.logEvent("Audio", "Play", "Audio604220");
   }

   /**
    * Moves the list's current index, then, if the row exists and the service is bound, hands the
    * service this list and sends a PLAY intent for the index; the index is set even without a
    * service.
    */
   private void playTrack(int item) {
      if (currentPlaylist != null) {
         // Set current index
         currentPlaylist.setCurrentIndex(item);
      }

      // Ensure item is valid
      AudioItem audioItem = null;
      // The item is read through the adapter, so an index outside its rows leaves audioItem null
      // and nothing is played.
      PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
      if (adapter != null) {
         audioItem = adapter.getItem(item);
      }

      // The list is given to the service before the intent, so TRACK_INDEX refers to this list.
      if ((audioItem != null) && (service != null)) {
         service.setPlaylist(currentPlaylist);
         service.retryCount = 0;
         service.setAutoPlay(false);

         Intent intent = new Intent(service.getPlayAction(),
               null, Audio604220.this, service.getClass());
         intent.putExtra("net.mivorio.dev528355.app520497.extra.TRACK_INDEX", item);
         startService(intent);

         // Clear title to avoid sync with new item
         titleView = null;

         // Without a live connection, the same play intent is also used to bind; otherwise the
         // controls update now, and since titleView was cleared the title is rewritten from the
         // service.
         if (!serviceBound) {
            bindPending = true;
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
         } else {
            updateControls();
         }
      }
   }

   /**
    * Synchronizes seek bar, times, title and buttons with the service when it plays this list;
    * otherwise resets them to the idle, no-track state and redraws the rows.
    */
   private void updateControls() {
      seekBar = (SeekBar) findViewById(R.id.seekbar);
      if (seekBar != null) {
         if ((service != null) && isServiceCurrentPlaylist()) {
            seekBar.setEnabled(true);

            if (service.hasTrack()) {
               // The seek range is the service duration, the same units as getPosition; -1 from
               // getPosition shows 0 and "0:00".
               seekBar.setMax(service.getDuration());

               // Set title only if not already set
               if ((titleView == null) || (currentTitle == null) ||
                         currentTitle.equals(getString(R.string.no_track))) {
                  // The title is overwritten only when no view is cached, no title is stored or
                  // the title is the no-track text, so a now-playing text is not replaced.
                  setTrackTitle(service.getTitle());
               }

               String position;
               int playPosition = service.getPosition();
               if (playPosition != -1) {
                  seekBar.setProgress(playPosition);
                  position = TimeFormatter.format(playPosition);
               } else {
                  seekBar.setProgress(0);
                  position = "0:00";
               }
               setCurrentTime(position);
               int total = service.getDuration();
               position = (total != -1) ? TimeFormatter.format(total) : "0:00";
               setTotalTime(position);

               // The updater reschedules itself every 1000 ms while playing.
               if (service.isPlaying()) {
                  seekBar.postDelayed(progressUpdater, 1000);
               }
            } else {
               seekBar.setProgress(0);
            }
            // A user drag seeks the service only while it plays this list; the time label follows
            // the drag either way.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
               @Override
               public void onStartTrackingTouch(SeekBar seekBar) {
               }

               @Override
               public void onStopTrackingTouch(SeekBar seekBar) {
               }

               @Override
               public void onProgressChanged(SeekBar seekBar, int progress,
                                             boolean fromUser) {
                  if (fromUser && (service != null)) {
                     if (isServiceCurrentPlaylist()) {
                        service.seekTo(progress);
                     }
                     setCurrentTime(TimeFormatter.format(progress));
                  }
               }
            });

            boolean isPlaying = service.isPlaying();
            updatePlayButtons(isPlaying);
         } else {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));

            stopBlink();

            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) adapter.notifyDataSetChanged();
         }
      }
   }

   /**
    * Shows exactly one of play and pause: pause only while playing this screen's list.
    */
   private void updatePlayButtons(boolean isPlaying) {
      boolean showPause = isPlaying && isServiceCurrentPlaylist();

      if (playButton == null) {
         playButton = (ImageButton) findViewById(R.id.play);
      }
      if (playButton != null) {
         if (showPause) {
            playButton.setVisibility(View.GONE);
         } else {
            playButton.setVisibility(View.VISIBLE);
         }
      }

      if (pauseButton == null) {
         pauseButton = (ImageButton) findViewById(R.id.pause);
      }
      if (pauseButton != null) {
         if (showPause) {
            pauseButton.setVisibility(View.VISIBLE);
         } else {
            pauseButton.setVisibility(View.GONE);
         }
      }
   }

   /**
    * Updates the seek bar and time once per second while the service plays; it stops rescheduling
    * when the service or the seek bar is gone or playback has stopped.
    */
   private Runnable progressUpdater = new Runnable() {
      @Override
      public void run() {
         if (service == null) {
            return;
         }

         if (seekBar == null) {
            return;
         }

         String position;
         int playPosition = service.getPosition();
         if (playPosition != -1) {
            seekBar.setProgress(playPosition);
            position = TimeFormatter.format(playPosition);
         } else {
            seekBar.setProgress(playPosition);
            position = "0:00";
         }
         setCurrentTime(position);

         // postDelayed on the seek bar ties each tick to that view's message queue.
         if (service.isPlaying()) {
            seekBar.postDelayed(progressUpdater, 1000);
         }
      }
   };

   /**
    * Looks up the current-time view once and caches it.
    */
   private void setCurrentTime(String time) {
      if (currentTimeView == null) {
         currentTimeView = (TextView) findViewById(R.id.time_current);
      }
      if (currentTimeView != null) {
         currentTimeView.setText(time);
      }
   }

   /**
    * Stopping the blink restores visibility, since the timer may have left the label hidden.
    */
   private void stopBlink() {
      if ((blinkTimer != null) && (currentTimeView != null)) {
         blinkTimer.stop();

         currentTimeView.setVisibility(View.VISIBLE);
      }
   }

   /**
    * Each tick shows or hides the current-time label from blinkVisible and flips it, so the label
    * blinks while paused.
    */
   private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
      @Override
      public void run() {
         if (currentTimeView != null) {
            int visible = blinkVisible ? View.VISIBLE : View.INVISIBLE;
            currentTimeView.setVisibility(visible);

            blinkVisible = !blinkVisible;
         }
      }
   });

   /**
    * Stores the text even when the view cannot be found, so onSaveInstanceState still saves it.
    */
   private void setTrackTitle(String text) {
      currentTitle = text;
      if (titleView == null) {
         titleView = (TextView) findViewById(R.id.track_title);
      }
      if (titleView != null) {
         titleView.setText(text);
      }
   }

   /**
    * True when the service is bound, a playlist exists and the service's playlist matches it; most
    * controls act on the service only in that case.
    */
   private boolean isServiceCurrentPlaylist() {
      return (service != null) &&
                   (currentPlaylist != null) &&
                   currentPlaylist.matches(service.getPlaylist());
   }

   /**
    * Writing system settings needs a separate grant only from API 23 (M); older versions report
    * true.
    */
   private boolean canWriteSettings() {
      boolean result = true;
      if (Build.VERSION.SDK_INT >=
                     Build.VERSION_CODES.M) {
         result = Settings.System.canWrite(this);
      }

      return result;
   }

   /**
    * Saves the request, then explains why write access is needed; OK opens the system screen for
    * this package and its result arrives in onActivityResult, while cancel or back drops the
    * request.
    */
   private void requestWriteSettings(final int requestType,
                                     final int playlistItem) {
      // Save arguments
      pendingType = requestType;
      pendingTrack = playlistItem;

      String message = getString(R.string.write_settings_permission_request);

      DialogInterface.OnClickListener clickListener =
            new DialogInterface.OnClickListener() {
               @Override
               public void onClick(DialogInterface dialog, int which) {
                  switch (which) {
                     case DialogInterface.BUTTON_POSITIVE:
                        Intent intent =
                              new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package uri opens the settings page for this app directly.
                        intent.setData(Uri.parse("package:net.mivorio.dev528355.app520497"));
                        startActivityForResult(intent, WRITE_SETTINGS_REQUEST_CODE);
                        break;

                     // Cancel and any other button both drop the saved request.
                     case DialogInterface.BUTTON_NEGATIVE:
                        // fall through
                     default:
                        // Reset pending status
                        pendingType = -1;
                        pendingTrack = -1;
                        break;
                  }
               }
            };

      DialogInterface.OnCancelListener cancelListener =
            new DialogInterface.OnCancelListener() {
               @Override
               public void onCancel(DialogInterface dialog) {
                  // Reset pending status
                  pendingType = -1;
                  pendingTrack = -1;
               }
            };

      showConfirmDialog(message, clickListener, cancelListener);
   }

   /**
    * Treats a missing TelephonyManager as having telephony; PHONE_TYPE_NONE means the device has
    * no voice radio.
    */
   private boolean hasTelephony() {
      TelephonyManager telephonyManager =
            (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
      return (telephonyManager == null) ||
                     (telephonyManager.getPhoneType() !=
                             TelephonyManager.PHONE_TYPE_NONE);
   }

   /**
    * Shows a message with OK and Cancel; one listener gets both buttons and tells them apart by
    * the which argument.
    */
   private void showConfirmDialog(String message,
                                  DialogInterface.OnClickListener clickListener,
                                  DialogInterface.OnCancelListener cancelListener) {
      // Create and show the Dialog
      new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, clickListener)
            .setNegativeButton(android.R.string.cancel, clickListener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
   }

   /**
    * Stores the first fully visible row, or 0 when none is, plus the player state and current
    * track, in this activity's own preferences, separate from the getPrefs file.
    */
   private void saveListPosition() {
      if (layoutManager != null) {
         int position =
               layoutManager.findFirstCompletelyVisibleItemPosition();
         if (position == RecyclerView.NO_POSITION) {
            position = 0;
         }

         SharedPreferences prefs = getPreferences(MODE_PRIVATE);
         if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
               editor.putInt("listIndex", position);

               if (currentPlaylist != null) {
                  editor.putString("playerState",
                        currentPlaylist.playerState.name());
                  editor.putInt("currentTrack",
                        currentPlaylist.getCurrentIndex());
               }

               editor.commit();
            }
         }
      }
   }

   private void restoreListPosition() {
      SharedPreferences prefs = getPreferences(MODE_PRIVATE);
      if (prefs != null) {
         int position = prefs.getInt("listIndex", 0);

         if (layoutManager != null) {
            // The position is restored without checking it against the current list size.
            layoutManager.scrollToPosition(position);
         }
      }
   }

   /**
    * Shows the refresh spinner if the menu item exists; otherwise leaves progressPending true so
    * onCreateOptionsMenu starts it later.
    */
   private void beginProgress() {
      // Progress stays pending until the refresh item exists
      boolean pending = true;

      if (refreshItem != null) {
         MenuItemCompat.expandActionView(refreshItem);
         pending = false;
      }

      progressPending = pending;
   }

   /**
    * Collapses the spinner when present and clears the pending flag either way.
    */
   private void endProgress() {
      if (refreshItem != null) {
         MenuItemCompat.collapseActionView(refreshItem);
      }
      progressPending = false;
   }

   /**
    * Installs an empty playlist with the fixed id in the manager, then asks it to fill that list
    * from the four track arrays and save it to the playlist file; the result arrives as
    * PLAYLIST_EXPANDED in PlaylistManagerReceiver, which swaps it in and ends the progress.
    */
   private void expandPlaylist() {
      Intent intent = new Intent(
            "net.mivorio.dev528355.app520497.Audio604220.PlaylistManager.action.EXPAND",
            null, getApplicationContext(),
            Audio604220_PlaylistManager.class);

      // Create empty playlist
      Playlist.PlaylistExpander expander =
            new Playlist.PlaylistExpander(this);
      expander.id = "Audio604220/playlist_126";
      expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
      expander.shuffleMode = getShuffleMode();
      expander.repeatMode = getRepeatMode();
      expander.name = getClass().getName();

      // The empty list is set before the intent starts, so the manager has a target when it
      // handles EXPAND.
      Audio604220_PlaylistManager.setCurrentPlaylist(expander.build());

      // Expand from resources into empty playlist
      intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.FILES_RES_ID",
            R.array.Audio604220_track_files);
      intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Audio604220_track_titles);
      intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Audio604220_track_descriptions);
      intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Audio604220_track_types);

      // Save to per-audio playlist file
      intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.FILENAME",
            "Audio604220_playlist.json");
      // Asks the manager to write the expanded list to the playlist file, so the next load finds
      // it.
      intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
      startService(intent);

      beginProgress();
   }

   /**
    * The intent carries only the file name; the list itself goes through the manager's static
    * setter, which must happen before startService.
    */
   private void savePlaylist() {
      // Save playlist to disk for loading
      Intent intent = new Intent(
            "net.mivorio.dev528355.app520497.Audio604220.PlaylistManager.action.SAVE", null, this,
            Audio604220_PlaylistManager.class);
      intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.FILENAME",
            "Audio604220_playlist.json");
      Audio604220_PlaylistManager.setCurrentPlaylist(currentPlaylist);
      startService(intent);
   }

   /**
    * Asks the manager to read the playlist file, passing the age limit; a 0 is passed instead of
    * the one-day limit when restoring dialog state.
    */
   private void loadPlaylist(long maxAgeMillis) {
      // Load from per-audio playlist file
      Intent intent = new Intent(
            "net.mivorio.dev528355.app520497.Audio604220.PlaylistManager.action.LOAD", null,
            this, Audio604220_PlaylistManager.class);
      intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.FILENAME",
            "Audio604220_playlist.json");
      intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.MAX_AGE_MILLISECS",
            maxAgeMillis);
      startService(intent);
   }

   /**
    * Replaces the service's playlist with the given one. If the service holds a different but
    * matching list, its current track is carried over: kept by index when that index still holds
    * the service's current item, else found by item, then by uri. A non-matching service list is
    * left alone.
    */
   private void syncServicePlaylist(Playlist playlist) {
      if ((service != null) && (playlist != null)) {
         Playlist servicePlaylist = service.getPlaylist();
         if (servicePlaylist != null) {
            if (!servicePlaylist.isEqualTo(currentPlaylist)) {
               // Not our playlist, do nothing
               if (!servicePlaylist.matches(playlist)) {
                  return;
               }

               // Try to set current track by item first
               int currentIndex = servicePlaylist.getCurrentIndex();
               // Example: the service is on index 3 and its list's index 3 holds that item, so the
               // new list gets index 3; if index 3 no longer holds it and the item sits at 5 in
               // the new list, 5 is used.
               if ((currentIndex == -1) ||
                           !AudioItem.areSame(servicePlaylist.getItem(currentIndex),
                                 service.getCurrentItem())) {
                  AudioItem serviceItem = service.getCurrentItem();
                  if (serviceItem != null) {
                     currentIndex = playlist.indexOf(serviceItem);
                     // Try again by url
                     if (currentIndex == -1) {
                        currentIndex = playlist.indexOfUri(serviceItem.uri);
                     }
                  } else {
                     currentIndex = -1;
                  }
               }
               // An index that fails isValidIndex, including -1, leaves the new list's current
               // index unchanged.
               if (playlist.isValidIndex(currentIndex)) {
                  playlist.setCurrentIndex(currentIndex);
               }
            }

            // The new list takes the service's playback state whenever the service already had a
            // list.
            playlist.playerState = service.getState();
         }

         // Replace service playlist
         service.setPlaylist(playlist);
         service.retryCount = 0;
      }
   }

   /**
    * Maps a sound type to its label: 1 ringtone, 2 notification, 4 alarm; the alarm menu group 3
    * is translated to 4 before reaching here.
    */
   private String getTypeLabel(int reason) {
      int resId;
      switch (reason) {
         case 1:
            resId = R.string.ringtone;
            break;

         case 2:
            resId = R.string.notification_sound;
            break;

         case 4:
            resId = R.string.alarm_sound;
            break;

         default:
            // Any other type throws IllegalArgumentException.
            throw new IllegalArgumentException("Invalid type: " + reason);
      }

      return getString(resId);
   }

   /**
    * Saves the request, then checks storage permission: if missing, it shows a rationale dialog or
    * asks directly, with pendingType as request code, and the answer arrives in
    * onRequestPermissionsResult; if already granted, it sets the sound now and clears the request.
    */
   private void requestStoragePermission(final int requestType,
                                         final int playlistItem) {
      // Save arguments
      pendingType = requestType;
      pendingTrack = playlistItem;

      if (ContextCompat.checkSelfPermission(Audio604220.this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
         // When a rationale is due, the permission is requested only after the user confirms.
         if (ActivityCompat.shouldShowRequestPermissionRationale(Audio604220.this,
               Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            String message =
                  getString(R.string.file_save_permission_request);

            DialogInterface.OnClickListener clickListener =
                  new DialogInterface.OnClickListener() {
                     @Override
                     public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                           case DialogInterface.BUTTON_POSITIVE:
                              // pendingType is read when OK is pressed, so it must still hold the
                              // saved type.
                              ActivityCompat.requestPermissions(Audio604220.this,
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    pendingType);
                              break;

                           case DialogInterface.BUTTON_NEGATIVE:
                              // fall through
                           default:
                              // Reset pending status
                              pendingType = -1;
                              pendingTrack = -1;
                              break;
                        }
                     }
                  };

            DialogInterface.OnCancelListener cancelListener =
                  new DialogInterface.OnCancelListener() {
                     @Override
                     public void onCancel(DialogInterface dialog) {
                        // Reset pending status
                        pendingType = -1;
                        pendingTrack = -1;
                     }
                  };

            showConfirmDialog(message, clickListener, cancelListener);
         } else {
            // No explanation needed, we can request the permission.
            ActivityCompat.requestPermissions(Audio604220.this,
                  new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                  pendingType);
         }
      } else {
         // Type 3 is the alarm menu group and becomes sound type 4 here.
         switch (pendingType) {
            case 1:
               setRingtone(pendingTrack, 1);
               break;

            case 2:
               setRingtone(pendingTrack, 2);
               break;

            case 3:
               setRingtone(pendingTrack, 4);
               break;

            default:
               break;
         }

         // Reset pending status
         pendingType = -1;
         // Cleared after handling so a later permission answer cannot replay this request.
         pendingTrack = -1;
      }
   }

   /**
    * True only when external storage is mounted read-write.
    */
   private static boolean isExternalStorageMounted() {
      return Environment.MEDIA_MOUNTED.equals(Environment.
            getExternalStorageState());
   }

   /**
    * Checks, in order, mounted storage, a playlist, a valid row and a non-live item; a ringtone
    * additionally needs telephony. It then sends the item, folder and type to SetRingtoneService.
    * Each failed check shows its own toast.
    */
   private void setRingtone(int item, final int reason) {
      if (isExternalStorageMounted()) {
         if (currentPlaylist != null) {
            // Ensure item is valid
            AudioItem audioItem = null;
            if (currentPlaylist.isValidIndex(item)) {
               audioItem = currentPlaylist.getItem(item);
            }

            if (audioItem != null) {
               if (audioItem.type.isLiveStream()) {
                  Toast.makeText(Audio604220.this, getString(R.
                        string.unable_to_set_live_stream, getTypeLabel(reason)),
                        Toast.LENGTH_LONG).show();
               } else {
                  // Notification and alarm sounds work without a phone radio; only a ringtone
                  // needs one.
                  if (hasTelephony() || (reason != 1)) {
                     Intent intent = new Intent(this, SetRingtoneService.class);

                     // Set audio item
                     intent.putExtra("net.mivorio.dev528355.app520497.SetRingtoneService.AUDIO_ITEM",
                           audioItem);

                     // Set playlist folder
                     intent.putExtra("net.mivorio.dev528355.app520497.SetRingtoneService.AUDIO_FOLDER",
                           currentPlaylist.folder);

                     // Set ringtone type
                     intent.putExtra("net.mivorio.dev528355.app520497.SetRingtoneService.RINGTONE_TYPE",
                           reason);

                     startService(intent);
                  } else {
                     Toast.makeText(Audio604220.this,
                           R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                  }
               }
            } else {
               Toast.makeText(Audio604220.this, R.string.error_could_not_get_selected_item,
                     Toast.LENGTH_LONG).show();
            }
         } else {
            Toast.makeText(Audio604220.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
         }
      } else {
         Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
               getTypeLabel(reason)), Toast.LENGTH_LONG).show();
      }
   }

   private static String eventName() {
      return "Audio".toLowerCase() + "_event";
   }

   /**
    * Reuses one Toast so a new message replaces the one showing; null or empty text shows nothing.
    */
   private void showToast(String text) {
      if ((text != null) && (text.length() > 0)) {
         if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
         }
         if (toast != null) {
            toast.setText(text);
            toast.show();
         }
      }
   }

   /**
    * Formats an item as title, an optional parenthesized part and an optional url, wrapped in the
    * listening_to string. Example: title "Song", no album, artist "Band", year "1999" and a url
    * gives "Song (Band, 1999)" plus a space and the url. Without a title only the url is used; a
    * null item gives an empty label.
    */
   private String buildTrackLabel(AudioItem audioItem) {
      String msg = "";

      if (audioItem != null) {
         String title = audioItem.title;
         if ((title != null) && (title.length() > 0)) {
            String album = audioItem.album;
            String artist = audioItem.artist;
            String year = audioItem.year;
            boolean showAlbum = (album != null) && (album.length() > 0);
            boolean showArtist = (artist != null) &&
                                        (artist.length() > 0);
            boolean showYear = (year != null) &&
                                     (year.length() > 0);
            // The parentheses appear only when at least one of album, artist or year is non-empty;
            // a missing album makes the artist the first entry.
            if (showAlbum || showArtist || showYear) {
               title += " (";
               if (showAlbum) {
                  title += album;
                  if (showArtist) {
                     title += ", " + artist;
                  }
                  if (showYear) {
                     title += ", " + year;
                  }
               } else if (showArtist) {
                  title += artist;
                  if (showYear) {
                     title += ", " + year;
                  }
               } else if (showYear) {
                  title += year;
               }
               title += ")";
            }

            if (audioItem.hasUrl()) {
               if (title.length() > 0) {
                  title += " ";
               }
               title += audioItem.uri;
            }

            msg = title;
         } else {
            // With no title, a non-empty uri alone becomes the label; otherwise the label stays
            // empty.
            String url = audioItem.uri;
            if ((url != null) && (url.length() > 0)) {
               msg = audioItem.uri;
            }
         }
      }

      // Add prefix
      return getString(R.string.listening_to, msg);
   }

   /**
    * On connect, takes the service from the binder, updates the controls, resumes blinking if
    * paused on this list, reconciles playlists and acts on one-shot autoplay requests; disconnect
    * only clears the bound flag.
    */
   private ServiceConnection serviceConnection =
         new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName className,
                                           IBinder iBinder) {
               ServiceBinder binderWrapper =
                     (ServiceBinder) iBinder;
               // The binder wraps a reference to the service object, unwrapped with get().
               service = (AudioService) binderWrapper.serviceRef.get();
               serviceBound = true;

               // Runs right after the service is set, so the controls reflect it before the
               // playlist reconciliation.
               updateControls();

               if (service != null) {
                  if (isServiceCurrentPlaylist() &&
                              (service.getState() ==
                                      AudioService.PlaybackState.Paused)) {
                     if (blinkTimer != null) {
                        blinkTimer.start();
                     }
                  }
               }

               if ((currentPlaylist != null) && (service != null)) {
                  Playlist playlist = service.getPlaylist();
                  if ((playlist != null) && (playlist.size() != 0)) {
                     // A matching non-empty service list replaces this screen's list instance, so
                     // both share one object; a non-matching one leaves each with its own list.
                     if (currentPlaylist.matches(playlist)) {
                        // Replace with service's playlist
                        currentPlaylist = playlist;

                        service.retryCount = 0;
                        service.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter)
                              recyclerView.getAdapter();
                        if (adapter != null) adapter.setPlaylist(playlist);
                     }
                  } else {
                     // Give service our playlist
                     service.setPlaylist(currentPlaylist);
                     // The service had no list or an empty one, so it takes this screen's list
                     // with retries cleared and autoplay off.
                     service.retryCount = 0;
                     service.setAutoPlay(false);
                  }

                  // Same one-shot rule as refreshList: play only when stopped, or paused on
                  // another list, and use up the request.
                  if (autoPlayTrack >= 0) {
                     boolean isSame = currentPlaylist.matches(service.getPlaylist());
                     if (service.isStopped() || (service.isPaused() && !isSame)) {
                        playTrack(autoPlayTrack);
                     }
                     autoPlayTrack = -1;
                     playFirstTrack = false;
                  } else if (playFirstTrack) {
                     // Unlike the autoplay branch, this does not look at the service's state
                     // first.
                     playTrack(0);
                     playFirstTrack = false;
                  }
               }

               // Refresh icons
               updateShuffleIcon(getShuffleMode());
               updateRepeatIcon(getRepeatMode());
            }

            @Override
            public void onServiceDisconnected(ComponentName componentName) {
               serviceBound = false;
            }
      };

   /**
    * On connect, points the cache service at the shared cache file, merges this screen's own cache
    * file into it, then starts the background cache check.
    */
   private ServiceConnection cacheConnection =
         new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName className,
                                           IBinder iBinder) {
               ServiceBinder binderWrapper =
                     (ServiceBinder) iBinder;
               cacheService = (AudioCacheService)
                     binderWrapper.serviceRef.get();
               cacheBound = true;

               // The current file is set before the merge so merged entries go into it.
               cacheService.setCurrentFile("audio_cache.dat");
               cacheService.mergeAndDelete("Audio604220_cache.dat");
               cacheSyncTask = new CacheSyncTask();
               cacheSyncTask.activity = Audio604220.this;
               // Runs after the merge so the check sees the merged records.
               cacheSyncTask.execute();
            }

            @Override
            public void onServiceDisconnected(ComponentName componentName) {
               cacheBound = false;
               // Losing the cache service also drops the reference to it.
               cacheService = null;
            }
         };
}
