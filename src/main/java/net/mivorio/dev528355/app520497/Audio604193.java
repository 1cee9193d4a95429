/*
 * Shows one playlist of tracks with playback controls, and keeps it in step with a bound
 * AudioService that plays tracks and a bound AudioCacheService that stores downloaded copies. The
 * playlist is built in onCreate in one of two ways: directly from resource arrays, or by intents
 * to Audio604193_PlaylistManager, whose results come back as local broadcasts to
 * PlaylistManagerReceiver. Each result installs a new list in the playlist field, merges it with
 * the service's list and redraws the RecyclerView. The controls follow the service only while
 * isPlayingPlaylist holds, that is, while the service's list is the same as the activity's.
 * onStart binds both services and registers the receivers; onStop unbinds, unregisters and saves,
 * so every service call checks for null. Context menu entries set a track as a system sound
 * through a chain of permission steps, fetch track info through a progress dialog and a background
 * task, or drive the cache service.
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
import android.media.RingtoneManager;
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

public class Audio604193
extends MivorioActivity
implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener
{
   /**
    * Intent actions for savePlaylist, loadPlaylist and expandPlaylist. Each one starts
    * Audio604193_PlaylistManager with the same component and differs only in its last segment.
    */
   private static final String ACTION_SAVE =
      "net.mivorio.dev528355.app520497.Audio604193.PlaylistManager.action.SAVE";
   private static final String ACTION_LOAD =
      "net.mivorio.dev528355.app520497.Audio604193.PlaylistManager.action.LOAD";
   private static final String ACTION_EXPAND =
      "net.mivorio.dev528355.app520497.Audio604193.PlaylistManager.action.EXPAND";

   /**
    * Sent as the FILENAME extra with every save, load and expand intent, so all three work on the
    * same stored playlist.
    */
   private static final String PLAYLIST_FILENAME = "Audio604193_playlist.json";
   /**
    * Joined with "playlist_100" to form the playlist id in both expandPlaylist and onCreate. A
    * list built from resources and a list built by expansion therefore carry the same id.
    */
   private static final String PLAYLIST_PREFIX = "Audio604193/";

   /**
    * Handed to cacheService.setCurrentFile as soon as the cache connection arrives, before the
    * sync task runs.
    */
   private static final String CACHE_FILENAME = "audio_cache.dat";

   /**
    * Broadcast actions that PlaylistManagerReceiver is registered for in onStart. LOADED and
    * EXPANDED install the manager's list, NOT_LOADED starts an expansion, and ERROR may stop the
    * refresh animation. SAVED is registered but takes no action.
    */
   private static final String ERROR_STATUS =
      "net.mivorio.dev528355.app520497.Audio604193.PlaylistManager.broadcast.ERROR";
   private static final String LOADED_STATUS =
      "net.mivorio.dev528355.app520497.Audio604193.PlaylistManager.broadcast.PLAYLIST_LOADED";
   private static final String NOT_LOADED_STATUS =
      "net.mivorio.dev528355.app520497.Audio604193.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
   private static final String SAVED_STATUS =
      "net.mivorio.dev528355.app520497.Audio604193.PlaylistManager.broadcast.PLAYLIST_SAVED";
   private static final String EXPANDED_STATUS =
      "net.mivorio.dev528355.app520497.Audio604193.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
   /**
    * Passed as the second argument to appHelper.isAllowed in shouldShowAds.
    */
   private static final String NOT_USED = "none";

   /**
    * 1000 * 60 * 60 * 24 = 86,400,000, which fits easily in an int. It is used as the max-age
    * extra for loadPlaylist on a fresh create and in onRestart after a save.
    */
   private static final int ONE_DAY_MILLISECS = 1000 * 60 * 60 * 24;

   /**
    * Ids of the two managed dialogs. Showing GETTING_TRACK_INFO makes onPrepareDialog start the
    * lookup, and showTrackInfo later swaps it for TRACK_INFO, which displays the result.
    */
   private static final int TRACK_INFO_DIALOG_ID = 2;
   private static final int GETTING_TRACK_INFO_DIALOG_ID = 3;

   /**
    * These codes are stored in pendingRequestCode and also sent as the runtime permission request
    * code, so onRequestPermissionsResult can tell which sound type to set. The write-settings
    * screen uses a separate code, 50, with startActivityForResult, so its result never matches 1
    * to 3.
    */
   private static final int RINGTONE_REQUEST = 1;
   private static final int NOTIFICATION_REQUEST = 2;
   private static final int ALARM_REQUEST = 3;
   private static final int WRITE_SETTINGS_PERMISSION_REQUEST = 50;

   /**
    * Context menu group ids. onContextItemSelected switches on the group, while the item id
    * carries the track index. onCreateItemContextMenu adds items from groups 1, 2, 3, 4 and 6; the
    * cache groups 11 to 19 are also handled when selected.
    */
   private static final int RINGTONE_MENU_GROUP = 1;
   private static final int NOTIFICATION_MENU_GROUP = 2;
   private static final int ALARM_MENU_GROUP = 3;
   private static final int CONTEXT_SHARE_MENU_GROUP = 4;
   private static final int TRACK_INFO_MENU_GROUP = 6;
   private static final int CACHE_DOWNLOAD_AND_PLAY_MENU_GROUP = 11;
   private static final int CACHE_DOWNLOAD_MENU_GROUP = 12;
   private static final int CACHE_CANCEL_DOWNLOAD_MENU_GROUP = 13;
   private static final int CACHE_PLAY_MENU_GROUP = 14;
   private static final int CACHE_PLAY_NOW_MENU_GROUP = 15;
   private static final int CACHE_PAUSE_MENU_GROUP = 16;
   private static final int CACHE_STOP_MENU_GROUP = 17;
   private static final int CACHE_RESTART_MENU_GROUP = 18;
   private static final int CACHE_DELETE_MENU_GROUP = 19;

   private static boolean enabled = true;
   /**
    * Static, so a single instance is shared by every instance of this activity; shouldShowAds asks
    * it whether ads may be shown.
    */
   private static MivorioActivity.AdPolicy appHelper = new MivorioActivity.AdPolicy();

   /**
    * Set by applyColors only when displayColor is not -1, and used as the background of the
    * music_controls layout.
    */
   private int backgroundColor;
   // -536870913 marks a colour that has not been resolved from the theme yet
   private int accentColor = -536870913;
   /**
    * Starts at the same marker as accentColor; applyThemeColor derives it from the toolbar theme's
    * secondary text colour, or falls back to the accent.
    */
   private int inactiveColor = -536870913;

   /**
    * The last text passed to setTrackTitle, kept even when no view is found. It is saved in
    * instance state and compared with R.string.no_track to decide whether a title may be
    * overwritten or blanked.
    */
   private String statusText;

   /**
    * Package-visible, and in this file only read as the argument to TrackLabels.getLabel when
    * share text has no track description.
    */
   int currentIndex = -1;
   /**
    * These two fields carry which sound type and which track a permission flow is for, across
    * dialogs, the system settings screen and the permission callback. -1 means nothing is pending,
    * and every end of the flow resets both.
    */
   private int pendingRequestCode = -1;
   private int pendingItemIndex = -1;
   /**
    * The activity's own list. onServiceConnected may replace it with the service's object when the
    * two are the same list, after which both share one index and playback state.
    */
   private Playlist playlist;
   protected RecyclerView playlistView;
   protected LinearLayoutManager layoutManager;
   private SeekBar seekBar;
   private TextView currentTimeView;
   private TextView totalTimeView;
   private TextView trackTitleView;
   private ImageButton playButton;
   private ImageButton pauseButton;
   /**
    * Read from PodcastPreferences in each onStart.
    */
   private PlayerType playerType = PlayerType.STREAM;
   /**
    * Menu item whose action view is expanded to show refresh progress. It is null before the
    * options menu exists and when the menu dropped the refresh entry.
    */
   private MenuItem refreshItem;
   private Toast toast = null;
   /**
    * True when a refresh animation was requested before refreshItem existed. onCreateOptionsMenu
    * starts it once the item is found, and the flag survives recreation through the bundle.
    */
   private boolean refreshAnimating;
   /**
    * Decides whether onCreateOptionsMenu keeps the refresh entry; it is set when the playlist can
    * be expanded.
    */
   private boolean needRefresh;
   /**
    * Switches for the context menu entries. Each is true here and is checked both when the menu is
    * built and when an entry is picked.
    */
   private boolean ringtoneEnabled = true;
   private boolean notificationEnabled = true;
   private boolean alarmEnabled = true;
   private boolean contextShareEnabled = true;
   private boolean shareMenuEnabled = true;

   /**
    * True while the track info dialog is open. OK and cancel clear it, and onCreate uses it to
    * load the playlist with a max age of 0 when the dialog is being restored.
    */
   boolean showingTrackInfo;
   private View trackInfoView;
   TrackInfoTask infoTask;
   /**
    * Compared with a live stream's uri by isNewHtml; a match skips the network lookup. Declared
    * volatile so a write from any thread is visible to the UI thread that reads it.
    */
   volatile String lastBadHtml;
   /**
    * Track whose info is being fetched. It is set before the progress dialog is shown, read by
    * onPrepareDialog to choose the lookup task, and cleared when the lookup ends or is cancelled.
    * It is saved as a parcelable so a recreated activity still knows about it.
    */
   AudioItem pendingTrackInfoItem;

   /**
    * Texts shown by the track info dialog. onPrepareDialog hides any section whose text is null or
    * empty.
    */
   String trackInfoTitle;
   String trackInfoAlbum;
   String trackInfoArtist;
   String trackInfoYear;
   String trackInfoShoutcast;
   String trackInfoDescription;

   /**
    * Vertical scroll of the info dialog's description. It is read from the live view in
    * onSaveInstanceState and applied after layout in onPrepareDialog.
    */
   int trackInfoScrollY;

   /**
    * bindPending is set when bindService is called and serviceBound when the connection arrives.
    * onStart binds only when both are false, and onStop unbinds when either is true and then
    * clears both.
    */
   private boolean serviceBound = false;
   private boolean bindPending = false;
   private boolean playlistExpandable;
   private boolean reloadPending;
   private boolean retainingInstance;

   /**
    * Null until playerConnection receives the binder and again after onDestroy; every use in this
    * class checks it first.
    */
   private AudioService playerService;
   private AudioServiceReceiver serviceReceiver;
   private SetRingtoneReceiver ringtoneReceiver;
   private PlaylistManagerReceiver playlistReceiver;
   private AudioCacheService cacheService;
   /**
    * Created each time the cache connection arrives and cancelled in onStop, so a stopped activity
    * does not redraw from a late result.
    */
   private CacheSyncTask cacheSyncTask;
   private LocalBroadcastManager broadcastManager;
   private PendingTask adLoader;
   /**
    * Set as soon as bindService is called in onStart, not when the connection arrives, so onStop
    * unbinds even if the connection never came.
    */
   private boolean cacheBound;
   private boolean blinkVisible = false;
   private int lastRotation = -1;
   /**
    * Track index from the AutoPlayTrack extra on a fresh create. It is used once, when both a
    * playlist and the service are available, and then reset to -1.
    */
   private int autoPlayTrack = -1;

   /**
    * Created in a field initializer while the activity is constructed on the main thread, so
    * posted runnables run there and may touch dialogs and views.
    */
   private final Handler handler = new Handler();

   /**
    * Receives the player binder, adopts or hands over the playlist, and then resolves a pending
    * auto-play or reload.
    */
   private ServiceConnection playerConnection = new ServiceConnection()
   {
      @Override
      public final void onServiceConnected(
         ComponentName name, IBinder service )
      {
         // The binder exposes the service through a reference whose get() may return null, which
         // is why the code below checks playerService again.
         playerService = (AudioService)((ServiceBinder)service).service.get();
         serviceBound = true;

         // Runs before the playlist is reconciled, so the controls first reflect whatever the
         // service is doing now.
         updateControls();

         // A paused service is shown by blinking the elapsed time, but only when it holds this
         // activity's list.
         if (playerService != null && isPlayingPlaylist() &&
            playerService.getPlaybackState() == AudioService.PlaybackState.Paused)
         {
            startBlinking();
         }

         if (playlist != null && playerService != null)
         {
            // If the service holds a non-empty list that isSameAs ours, the activity adopts the
            // service's object. A non-empty list that is not the same is left alone, so the
            // service keeps playing another list.
            final Playlist serviceList = playerService.getPlaylist();

            if (serviceList != null && serviceList.size() != 0)
            {
               if (playlist.isSameAs(serviceList))
               {
                  /*
                  ** Same playlist - use the service's copy
                  */
                  playlist = serviceList;
                  // Every hand-over of a list to the service resets retryCount and turns autoplay
                  // off; the same pair appears wherever this class gives the service a list.
                  playerService.retryCount = 0;
                  playerService.setAutoPlay(false);

                  final PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();

                  if (adapter != null)
                  {
                     adapter.setPlaylist(serviceList);
                  }
               }
            }
            else
            {
               /*
               ** Service playlist is empty or missing; just set it.
               */
               playerService.setPlaylist(playlist);
               // The service had no list or an empty one, so it now holds ours; the difference
               // check below then finds the lists equal.
               playerService.retryCount = 0;
               playerService.setAutoPlay(false);
            }

            // An auto-play track only starts when the service is stopped, or paused on a different
            // list, so playback already in progress is never interrupted. For example, with the
            // service playing another list, neither condition holds and the request is simply
            // dropped.
            if (autoPlayTrack >= 0)
            {
               final boolean playlistsAreDifferent =
                  !playlist.isSameAs(playerService.getPlaylist());
               if (playerService.isStopped() || (playerService.isPaused() && playlistsAreDifferent))
               {
                  playTrack(autoPlayTrack);
               }
               // Both requests are consumed here whether or not a track was started, so a later
               // reconnect does not replay them.
               autoPlayTrack = -1;
               reloadPending = false;
            }
            else if (reloadPending)
            {
               playTrack(0);
               reloadPending = false;
            }
         }
         // Icons come from the stored preferences first, which may differ from the adopted service
         // list's own modes.
         updateShuffleIcon(getShuffleMode());
         updateRepeatIcon(getRepeatMode());
      }

      @Override
      public final void onServiceDisconnected( ComponentName name )
      {
         serviceBound = false;
      }
   };

   /**
    * Receives the cache service, names its data files, and starts a CacheSyncTask that reconciles
    * cache states with the playlist.
    */
   private ServiceConnection cacheConnection = new ServiceConnection()
   {
      @Override
      public final void onServiceConnected(
         ComponentName name, IBinder service )
      {
         cacheService = (AudioCacheService)((ServiceBinder)service).service.get();
         cacheBound = true;

         cacheService.setCurrentFile(CACHE_FILENAME);
         cacheService.setActivityCacheFile("Audio604193_cache.dat");
         // The task reads the activity through its activity field, so that field must be set
         // before execute.
         cacheSyncTask = new CacheSyncTask();
         cacheSyncTask.activity = Audio604193.this;
         cacheSyncTask.execute();
      }

      @Override
      public final void onServiceDisconnected( ComponentName name )
      {
         cacheBound = false;
         adLoader = null;
      }
   };

   /**
    * Each tick flips the elapsed-time view between visible and invisible; blinkVisible holds the
    * state to apply next.
    */
   private BlinkTimer blinker = new BlinkTimer(new Runnable()
   {
      @Override
      public final void run()
      {
         if (currentTimeView != null)
         {
            currentTimeView.setVisibility((blinkVisible) ? View.VISIBLE : View.INVISIBLE);
            blinkVisible = !blinkVisible;
         }
      }
   });

   /**
    * Refreshes the seek bar and elapsed time once and reposts itself after 1000 ms while the
    * service is playing. It stops rescheduling itself when playback stops or pauses, and
    * updateControls or a Playing broadcast restarts it.
    */
   private Runnable progressUpdater = new Runnable()
   {
      @Override
      public final void run()
      {
         if (playerService != null)
         {
            if (seekBar != null)
            {
               int currentTime = playerService.getCurrentPosition();
               String timeString;

               // A position of -1 means the service has none to report; the label then shows 0:00.
               if (currentTime != -1)
               {
                  seekBar.setProgress(currentTime);

                  timeString = TimeFormatter.format(currentTime);
               }
               else
               {
                  seekBar.setProgress(currentTime);
                  timeString = "0:00";
               }
               setCurrentTime(timeString);

               if (playerService.isPlaying())
               {
                  seekBar.postDelayed(progressUpdater,1000);
               }
            }
         }
      }
   };

   /**
    * Expands refreshItem's action view when the menu exists. Otherwise it records the request in
    * refreshAnimating so onCreateOptionsMenu can start it later.
    */
   private void startRefreshAnimation()
   {
      if (refreshItem != null)
      {
         MenuItemCompat.expandActionView( refreshItem );

         refreshAnimating = false;
      }
      else
      {
         refreshAnimating = true;
      }
   }

   /**
    * Always clears refreshAnimating, so a request made before the menu existed is dropped as well.
    */
   private void stopRefreshAnimation()
   {
      if (refreshItem != null)
      {
         MenuItemCompat.collapseActionView( refreshItem );
      }
      refreshAnimating = false;
   }

   /**
    * Rebuilds the transport controls from the service's state. seekBar is looked up each time
    * because onStop drops the cached view.
    */
   private void updateControls()
   {
      seekBar = (SeekBar)findViewById(R.id.seekbar);

      if (seekBar != null)
      {
         // The controls are live only when the service is bound and plays this list; any other
         // case falls to the idle reset below.
         if (playerService != null && isPlayingPlaylist())
         {
            seekBar.setEnabled(true);

            // The duration, position and title are only available once the service has prepared a
            // track; before that the bar just sits at 0.
            if (playerService.isPrepared())
            {
               seekBar.setMax(playerService.getDuration());

               // The title is rewritten from the service only when there is no cached view, when
               // no text is known, or when the text is the no-track placeholder. Error or status
               // text set by a broadcast is left in place otherwise.
               if (trackTitleView == null ||
                  statusText == null || statusText.equals(getString(R.string.no_track)))
               {
                  setTrackTitle(playerService.getNowPlayingText());
               }

               final int currentTime = playerService.getCurrentPosition();

               if (currentTime != -1)
               {
                  seekBar.setProgress(currentTime);
                  setCurrentTime(TimeFormatter.format(currentTime));
               }
               else
               {
                  seekBar.setProgress(0);
                  setCurrentTime("0:00");
               }

               // A duration of -1 shows as 0:00, the same way an unknown position does.
               final int duration = playerService.getDuration();
               setTotalTime((duration != -1) ? TimeFormatter.format(duration) : "0:00");

               if (playerService.isPlaying())
               {
                  seekBar.postDelayed(progressUpdater, 1000);
               }
            }
            else
            {
               seekBar.setProgress(0);
            }

            // A fresh listener is attached on each call. User drags seek only while this list is
            // still the one playing; otherwise only the label moves.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
            {
               @Override
               public void onProgressChanged( SeekBar sb, int progress, boolean fromUser )
               {
                  if (fromUser && playerService != null)
                  {
                     if (isPlayingPlaylist())
                     {
                        playerService.seekTo(progress);
                     }
                     setCurrentTime(TimeFormatter.format(progress));
                  }
               }

               @Override
               public void onStartTrackingTouch( SeekBar sb )
               {
               }

               @Override
               public void onStopTrackingTouch( SeekBar sb )
               {
               }
            });

            // Uses the service's current playing flag so the play and pause buttons match the
            // bar's state.
            updatePlayButtons(playerService.isPlaying());
         }
         else
         {
            // The idle state: disabled bar, zeroed times, the placeholder title and no blinking.
            // The adapter is redrawn so no row still shows as playing.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();

            RecyclerView.Adapter adapter = playlistView.getAdapter();

            if (adapter != null)
            {
               adapter.notifyDataSetChanged();
            }
         }
      }
   }

   /**
    * Stores the playlist through the manager's static setter before starting the service, so the
    * list is in place when the SAVE intent is handled.
    */
   private void savePlaylist()
   {
      final Intent intent = new Intent(
         ACTION_SAVE, null,
         this, Audio604193_PlaylistManager.class );

      intent.putExtra( "net.mivorio.dev528355.app520497.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME );

      Audio604193_PlaylistManager.setPlaylist(playlist);
      startService(intent);
   }

   /**
    * Used when the service pauses on this list; the timer keeps toggling until stopBlinking is
    * called.
    */
   private void startBlinking()
   {
      if (blinker != null)
      {
         blinker.start();
      }
   }

   /**
    * After stopping the timer the view is forced visible, because the last tick may have left it
    * hidden.
    */
   private void stopBlinking()
   {
      if (blinker != null && currentTimeView != null)
      {
         blinker.stop();

         currentTimeView.setVisibility(View.VISIBLE);
      }
   }

   /**
    * Looks the seek bar up again if onStop cleared it, then zeroes it and the elapsed time.
    */
   private void resetProgress()
   {
      if (seekBar == null)
      {
         seekBar = (SeekBar)findViewById(R.id.seekbar);
      }
      if (seekBar != null)
      {
         seekBar.setProgress(0);
      }
      setCurrentTime("0:00");
   }

   /**
    * Builds share text as the title, followed by whichever of artist, album and year are present
    * in parentheses, and then the uri for items with a url. For example, title "Song", no artist,
    * album "A" and year "1999" give "Song (A, 1999)". An item without a title yields just its uri,
    * and a null item yields an empty string inside the listening_to format.
    */
   private String describeTrack( final AudioItem currentTrack )
   {
      String trackToShow = "";
      boolean haveArtist = false;
      boolean haveAlbum = false;
      boolean haveYear = false;

      if (currentTrack != null)
      {
         final String title = currentTrack.title;

         if (title != null && title.length() > 0)
         {
            final String artist = currentTrack.artist;
            final String album = currentTrack.album;
            final String year = currentTrack.year;

            haveArtist = (artist != null && artist.length() > 0);
            haveAlbum = (album != null && album.length() > 0);
            haveYear = (year != null && year.length() > 0);

            trackToShow = title;

            // The separators only join parts that exist, so one present field gives "(x)" and two
            // give "(x, y)".
            if (haveArtist || haveAlbum || haveYear)
            {
               trackToShow += " (";

               if (haveArtist)
               {
                  trackToShow += artist;
                  if (haveAlbum)
                  {
                     trackToShow += (", " + album);
                  }
                  if (haveYear)
                  {
                     trackToShow += (", " + year);
                  }
               }
               else if (haveAlbum)
               {
                  trackToShow += album;
                  if (haveYear)
                  {
                     trackToShow += (", " + year);
                  }
               }
               else if (haveYear)
               {
                  trackToShow += year;
               }
               trackToShow += ")";
            }
            if (currentTrack.hasUrl())
            {
               if (trackToShow.length() > 0)
               {
                  trackToShow += " ";
               }
               trackToShow += currentTrack.uri;
            }
         }
         else
         {
            // Without a title, the uri alone is the description, or nothing when the uri is empty.
            final String filename = currentTrack.uri;

            if (filename != null && filename.length() > 0)
            {
               trackToShow = currentTrack.uri;
            }
         }
      }
      return getString(R.string.listening_to, trackToShow);
   }

   /**
    * Asks the playlist manager to load the stored list. The answer arrives later as a LOADED or
    * NOT_LOADED broadcast, and the latter triggers expandPlaylist.
    */
   private void loadPlaylist( final long maxAgeMilliseconds )
   {
      final Intent intent = new Intent(
         ACTION_LOAD, null,
         this, Audio604193_PlaylistManager.class );

      intent.putExtra( "net.mivorio.dev528355.app520497.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME );
      intent.putExtra( "net.mivorio.dev528355.app520497.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds );
      startService(intent);
   }

   /**
    * The same listener serves both OK and Cancel and tells them apart by button id. Back or
    * touching outside goes to the separate cancel listener, so every way out is handled.
    */
   private void showConfirmDialog(
      final String message,
      final DialogInterface.OnClickListener listener,
      final DialogInterface.OnCancelListener cancelListener )
   {
      new AlertDialog.Builder(this)
         .setMessage(message)
         .setPositiveButton(android.R.string.ok, listener)
         .setNegativeButton(android.R.string.cancel, listener)
         .setOnCancelListener(cancelListener)
         .create()
         .show();
   }

   /**
    * Finishes a track info lookup. It clears the lookup state at once, then posts to the
    * main-thread handler to replace the progress dialog with the info dialog.
    */
   void showTrackInfo( final AudioItem item, final LoadResult result )
   {
      infoTask = null;
      pendingTrackInfoItem = null;

      if (handler != null)
      {
         handler.post(new Runnable() {
            @Override
            public final void run()
            {
               removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
               String message = "";

               // An empty or missing result shows only the item's title. Otherwise the song title
               // is appended after a blank line and the stream statistics fill the shoutcast
               // section.
               if (result == null || result == LoadResult.empty())
               {
                  trackInfoTitle = item.title;
               }
               else
               {
                  final String endl = System.getProperty("line.separator");

                  trackInfoTitle = (result.getSongTitle().length() > 0)
                     ? (item.title + endl + endl + result.getSongTitle())
                     : item.title;
                  message =
                     getString((result.online != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline) +
                     endl +
                     getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) +
                     endl +
                     getString(R.string.metadata_peak_listeners, result.peakListeners) +
                     endl +
                     getString(R.string.metadata_max_listeners, result.maxListeners) +
                     endl +
                     getString(R.string.metadata_bitrate, result.bitrate);
               }
               // Artist, album and year are cleared so sections left from an earlier track are
               // hidden, and the scroll position restarts at the top.
               trackInfoShoutcast = message;
               trackInfoArtist = "";
               trackInfoAlbum = "";
               trackInfoYear = "";
               trackInfoDescription = item.description;
               trackInfoScrollY = 0;
               showingTrackInfo = true;
               showDialog(TRACK_INFO_DIALOG_ID);
               isNewHtml(item.uri);
            }
         });
      }
   }

   /** Forgets the running track info lookup and the item it was for. */
   void clearTrackInfo()
   {
      infoTask = null;
      pendingTrackInfoItem = null;
   }

   /** A new info dialog opens scrolled to the top. */
   void refreshTrackInfoViews()
   {
      trackInfoScrollY = 0;
   }

   /** Drops the built track info dialog so the next showDialog builds it for the new item. */
   void prepareTrackDialog()
   {
      removeDialog(TRACK_INFO_DIALOG_ID);
   }

   /**
    * Applies a shuffle mode to the activity's list and to the service's list, redraws the icon,
    * stores the choice under PLAYLIST_MODE and shows the optional toast.
    */
   private void setShuffleMode( final Playlist.ShuffleMode mode, final String message )
   {
      if (playlist != null)
      {
         playlist.shuffleMode = mode;

         if (mode == Playlist.ShuffleMode.SHUFFLE)
         {
            playlist.shuffle();
         }
      }
      // When the service's list is a different object, it gets its own shuffle. When it is the
      // same object, it already has the order just set, so hasSameOrder is true and it is not
      // shuffled twice.
      final Playlist sharedList = (playerService != null) ? playerService.getPlaylist() : null;

      if (sharedList != null)
      {
         sharedList.shuffleMode = mode;

         if (mode == Playlist.ShuffleMode.SHUFFLE)
         {
            if (playlist != null ? !sharedList.hasSameOrder(playlist) : true)
            {
               sharedList.shuffle();
            }
         }
      }
      updateShuffleIcon(mode);

      final SharedPreferences prefs = getPrefs();

      if (prefs != null)
      {
         final SharedPreferences.Editor editor = prefs.edit();

         if (editor != null)
         {
            // commit writes synchronously, so getShuffleMode reads the new value straight away.
            editor.putString("PLAYLIST_MODE", mode.name());
            editor.commit();
         }
      }

      if (message != null && message.length() > 0)
      {
         showToast(message);
      }
   }

   /**
    * Shuffle is shown in the accent colour. SEQUENTIAL and any other value both show the plain
    * drawable in the inactive colour.
    */
   private void updateShuffleIcon( final Playlist.ShuffleMode mode )
   {
      final ImageButton icon = (ImageButton)findViewById(R.id.indicator_shuffle);

      if (icon != null)
      {
         switch (mode)
         {
            case SEQUENTIAL:
            {
               icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
               icon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
               break;
            }
            case SHUFFLE:
            {
               icon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
               break;
            }
            default:
            {
               icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
               icon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
            }
         }
      }
   }

   /**
    * ONE_TRACK swaps to the repeat-one drawable. Either active mode uses the accent colour, and
    * OFF or any other value uses the inactive colour.
    */
   private void updateRepeatIcon( final Playlist.RepeatMode mode )
   {
      final ImageView icon = (ImageView)findViewById(R.id.indicator_repeat);

      if (icon != null)
      {
         switch (mode)
         {
            case OFF:
            {
               icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               icon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
               break;
            }
            case ONE_TRACK:
            {
               icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
               icon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
               break;
            }
            case ALL_TRACKS:
            {
               icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               icon.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
               icon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
               break;
            }
            default:
            {
               icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               icon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
            }
         }
      }
   }

   /**
    * Sets the repeat mode on the service and the activity's list, redraws the icon, stores it
    * under REPEAT_MODE and shows the optional toast.
    */
   private void setRepeatMode( final Playlist.RepeatMode mode, final String message )
   {
      if (playerService != null)
      {
         playerService.setRepeatMode(mode);
      }
      if (playlist != null)
      {
         playlist.repeatMode = mode;
      }
      updateRepeatIcon(mode);

      final SharedPreferences prefs = getPrefs();

      if (prefs != null)
      {
         final SharedPreferences.Editor editor = prefs.edit();

         if (editor != null)
         {
            editor.putString("REPEAT_MODE", mode.name());
            editor.commit();
         }
      }

      if (message != null && message.length() > 0)
      {
         showToast(message);
      }
   }

   /**
    * Exactly one of play and pause is visible. Pause appears only when the service is playing and
    * holds this list, so playback of another list still shows play.
    */
   private void updatePlayButtons( final boolean isPlaying )
   {
      final boolean showPause = isPlaying && isPlayingPlaylist();

      if (playButton == null)
      {
         playButton = (ImageButton)findViewById(R.id.play);
      }
      if (playButton != null)
      {
         playButton.setVisibility((showPause) ? View.GONE : View.VISIBLE);
      }
      if (pauseButton == null)
      {
         pauseButton = (ImageButton)findViewById(R.id.pause);
      }
      if (pauseButton != null)
      {
         pauseButton.setVisibility((showPause) ? View.VISIBLE : View.GONE);
      }
   }

   /**
    * False for a null uri and for the uri remembered in lastBadHtml; any other uri counts as new.
    */
   private boolean isNewHtml( final String html )
   {
      return html != null && !html.equals(lastBadHtml);
   }

   /**
    * Needs the bound cache service to map a cached file name to a path, so with the service
    * unbound every file counts as missing.
    */
   private boolean cachedFileExists( final String fileName )
   {
      return cacheService != null &&
         fileName != null &&
         fileName.length() > 0 &&
         (new File(cacheService.getFilePath(fileName))).exists();
   }

   /**
    * Second step of setting a sound, after write settings. If storage permission is already
    * granted, it sets the sound at once and clears the pending state. Otherwise it asks, either
    * after a rationale dialog or directly, and the pending fields stay set until
    * onRequestPermissionsResult.
    */
   private void requestStoragePermission( final int requestCode, final int itemIndex )
   {
      pendingRequestCode = requestCode;
      pendingItemIndex = itemIndex;

      if (ContextCompat.checkSelfPermission(this,
         Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
            PackageManager.PERMISSION_GRANTED)
      {
         final boolean shouldShowRequestPermissionRationale =
            ActivityCompat.shouldShowRequestPermissionRationale(this,
               Manifest.permission.WRITE_EXTERNAL_STORAGE);

         if (shouldShowRequestPermissionRationale)
         {
            showConfirmDialog(
               getString(R.string.file_save_permission_request),
               new DialogInterface.OnClickListener() {
                  @Override
                  public final void onClick( DialogInterface iface, int buttonId )
                  {
                     switch (buttonId)
                     {
                        case DialogInterface.BUTTON_POSITIVE:
                           // The request reads pendingRequestCode when OK is pressed, so the code
                           // stored on entry is the one sent.
                           ActivityCompat.requestPermissions(
                              Audio604193.this,
                              new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                              pendingRequestCode );
                           break;
                        case DialogInterface.BUTTON_NEGATIVE:
                           pendingRequestCode = -1;
                           pendingItemIndex = -1;
                           break;
                        default:
                           pendingRequestCode = -1;
                           pendingItemIndex = -1;
                     }
                  }
               },
               new DialogInterface.OnCancelListener() {
                  @Override
                  public final void onCancel( DialogInterface dialog )
                  {
                     pendingRequestCode = -1;
                     pendingItemIndex = -1;
                  }
               }
            );
         }
         else
         {
            // The request result lands in onRequestPermissionsResult, which reads pendingItemIndex
            // for the track.
            ActivityCompat.requestPermissions(
               this,
               new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
               requestCode );
         }
      }
      else
      {
         // Any request code other than the three sound types does nothing here, but still clears
         // the pending state.
         switch (requestCode)
         {
            case RINGTONE_REQUEST:
            {
               setAsSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
               break;
            }
            case NOTIFICATION_REQUEST:
            {
               setAsSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
               break;
            }
            case ALARM_REQUEST:
            {
               setAsSound(itemIndex, RingtoneManager.TYPE_ALARM);
               break;
            }
         }

         pendingRequestCode = -1;
         pendingItemIndex = -1;
      }
   }

   /**
    * Reuses one Toast object, so a new message replaces the one on screen instead of queueing
    * behind it.
    */
   private void showToast( final String message )
   {
      if (message != null && message.length() > 0)
      {
         if (toast == null)
         {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
         }
         if (toast != null)
         {
            toast.setText(message);
            toast.show();
         }
      }
   }

   /**
    * Asks the user, then opens the system write-settings screen for this package. The answer comes
    * back in onActivityResult under request code 50, and the pending fields tell it what to
    * continue with.
    */
   private void requestWriteSettings( final int requestCode, final int itemIndex )
   {
      pendingRequestCode = requestCode;
      pendingItemIndex = itemIndex;

      showConfirmDialog(
         getString(R.string.write_settings_permission_request),
         new DialogInterface.OnClickListener() {
            @Override
            public final void onClick( DialogInterface iface, int buttonId )
            {
               switch (buttonId)
               {
                  case DialogInterface.BUTTON_POSITIVE:
                     final Intent intent = new Intent( Settings.ACTION_MANAGE_WRITE_SETTINGS );
                     intent.setData( Uri.parse("package:net.mivorio.dev528355.app520497") );
                     startActivityForResult( intent, WRITE_SETTINGS_PERMISSION_REQUEST );
                     break;
                  case DialogInterface.BUTTON_NEGATIVE:
                     pendingRequestCode = -1;
                     pendingItemIndex = -1;
                     break;
                  default:
                     pendingRequestCode = -1;
                     pendingItemIndex = -1;
               }
            }
         },
         new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel( DialogInterface dialog )
            {
               pendingRequestCode = -1;
               pendingItemIndex = -1;
            }
         }
      );
   }

   private void setTotalTime( final String timeString )
   {
      if (totalTimeView == null)
      {
         totalTimeView = (TextView)findViewById(R.id.time_total);
      }
      if (totalTimeView != null)
      {
         totalTimeView.setText(timeString);
      }
   }

   /**
    * Sets accentColor and inactiveColor and tints the controls with them. With -1 the accent comes
    * from the toolbar theme's text colour; if there is no toolbar theme, the earlier value stays.
    * The shuffle and repeat icons start inactive and are re-tinted by updateShuffleIcon and
    * updateRepeatIcon.
    */
   private void applyThemeColor( final int appColor )
   {
      if (appColor == -1)
      {
         final int toolbarThemeResId = ThemeUtils.resolveResourceId( this, R.attr.toolbar_theme );

         if (toolbarThemeResId != 0)
         {
            accentColor = ThemeUtils.getTextColor( ThemeUtils.getThemedContext(this, toolbarThemeResId) );
         }
      }
      else
      {
         accentColor = appColor;
      }
      // Inactive defaults to the accent and is then refined to the theme's secondary text colour
      // measured against that accent.
      inactiveColor = accentColor;

      final int toolbarThemeResId = ThemeUtils.resolveResourceId( this, R.attr.toolbar_theme );

      if (toolbarThemeResId != 0)
      {
         inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarThemeResId), accentColor);
      }

      ImageView icon;

      icon = (ImageView)findViewById(R.id.play);

      if (icon != null)
      {
         icon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
      }

      icon = (ImageView)findViewById(R.id.pause);

      if (icon != null)
      {
         icon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
      }

      TextView text;

      text = (TextView)findViewById(R.id.track_title);

      if (text != null)
      {
         text.setTextColor(accentColor);
      }

      text = (TextView)findViewById(R.id.time_current);

      if (text != null)
      {
         text.setTextColor(accentColor);
      }

      icon = (ImageView)findViewById(R.id.prev);

      if (icon != null)
      {
         icon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
      }

      icon = (ImageView)findViewById(R.id.next);

      if (icon != null)
      {
         icon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
      }

      icon = (ImageView)findViewById(R.id.indicator_shuffle);

      if (icon != null)
      {
         icon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
      }

      icon = (ImageView)findViewById(R.id.indicator_repeat);

      if (icon != null)
      {
         icon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
      }
      text = (TextView)findViewById(R.id.time_total);

      if (text != null)
      {
         text.setTextColor(accentColor);
      }
   }

   /**
    * Last step of setting a sound. It needs mounted external storage, a playlist and a valid
    * index; live streams are refused, and ringtones need phone service. When all hold, it starts
    * SetRingtoneService with the item, the playlist folder and the type; each failure shows a long
    * toast.
    */
   private void setAsSound( final int itemIndex, final int type )
   {
      if (isStorageMounted())
      {
         final Playlist sharedList = playlist;

         if (sharedList != null)
         {
            // The index is checked first, so an out-of-range index gives a null item and the
            // could-not-get-item toast rather than an exception.
            final AudioItem audioItem =
               (sharedList.isValidIndex(itemIndex)) ? sharedList.getItem(itemIndex): null;

            if (audioItem != null)
            {
               if (audioItem.type.isLiveStream())
               {
                  final Toast toast = Toast.makeText(Audio604193.this,
                     getString(R.string.unable_to_set_live_stream, soundTypeName(type)),
                     Toast.LENGTH_LONG);

                  toast.show();
               }
               else if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE)
               {
                  final Toast toast = Toast.makeText(Audio604193.this,
                     R.string.unable_to_set_ringtone_on_wifi,
                     Toast.LENGTH_LONG);

                  toast.show();
               }
               else
               {
                  // The folder goes with the item so the service can locate the item relative to
                  // the playlist folder.
                  final Intent intent = new Intent( Audio604193.this, SetRingtoneService.class );

                  intent.putExtra( "net.mivorio.dev528355.app520497.SetRingtoneService.AUDIO_ITEM", audioItem );
                  intent.putExtra( "net.mivorio.dev528355.app520497.SetRingtoneService.AUDIO_FOLDER", sharedList.folder );
                  intent.putExtra( "net.mivorio.dev528355.app520497.SetRingtoneService.RINGTONE_TYPE", type );

                  Audio604193.this.startService(intent);
               }
            }
            else
            {
               final Toast toast = Toast.makeText(Audio604193.this,
                  R.string.error_could_not_get_selected_item,
                  Toast.LENGTH_LONG);

               toast.show();
            }
         }
         else
         {
            final Toast toast = Toast.makeText(Audio604193.this,
               R.string.error_no_playlist,
               Toast.LENGTH_LONG);

            toast.show();
         }
      }
      else
      {
         final Toast toast = Toast.makeText(Audio604193.this,
            getString(R.string.unable_to_set_no_external_storage, soundTypeName(type)),
            Toast.LENGTH_LONG);

         toast.show();
      }
   }

   private void setCurrentTime( final String timeString )
   {
      if (currentTimeView == null)
      {
         currentTimeView = (TextView)findViewById(R.id.time_current);
      }
      if (currentTimeView != null)
      {
         currentTimeView.setText(timeString);
      }
   }

   /**
    * Moves the playlist's cursor, hands the list to the service and sends a play intent with
    * TRACK_INDEX. The cursor moves even when the adapter or service is missing, but nothing is
    * sent in that case.
    */
   private void playTrack( final int index )
   {
      if (playlist != null)
      {
         playlist.setCurrentIndex(index);
      }
      // The adapter's item is looked up by the same index; if the adapter has none, no play intent
      // is sent.
      final PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
      final AudioItem item = (adapter != null) ? (AudioItem)adapter.getItem(index) : null;

      if (item != null && playerService != null)
      {
         playerService.setPlaylist(playlist);
         playerService.retryCount = 0;
         playerService.setAutoPlay(false);

         final Intent intent = new Intent(playerService.getPlayAction(),
            null, Audio604193.this, playerService.getClass() );

         intent.putExtra("net.mivorio.dev528355.app520497.extra.TRACK_INDEX", index);
         startService(intent);
         // Dropping the cached title view makes updateControls treat the title as unknown and
         // write the service's now-playing text.
         trackTitleView = null;

         // Not yet bound: it binds with the same intent and marks bindPending so onStart does not
         // bind a second time. The connection callback then calls updateControls.
         if (!serviceBound)
         {
            bindPending = true;
            bindService( intent, playerConnection, Context.BIND_AUTO_CREATE);
         }
         else
         {
            updateControls();
         }
      }
   }

   /**
    * The text is stored in statusText even when the view is missing, so the title survives until a
    * view exists.
    */
   private void setTrackTitle( final String trackTitle )
   {
      statusText = trackTitle;

      if (trackTitleView == null)
      {
         trackTitleView = (TextView)findViewById(R.id.track_title);
      }
      if (trackTitleView != null)
      {
         trackTitleView.setText(trackTitle);
      }
   }

   /**
    * Maps the three RingtoneManager types to display names; any other type throws
    * IllegalArgumentException.
    */
   private String soundTypeName( final int soundType )
   {
      final int resId;

      switch (soundType)
      {
         case RingtoneManager.TYPE_ALARM: resId = R.string.alarm_sound; break;
         case RingtoneManager.TYPE_NOTIFICATION: resId = R.string.notification_sound; break;
         case RingtoneManager.TYPE_RINGTONE: resId = R.string.ringtone; break;
         default:
            throw new IllegalArgumentException("Invalid type: " + soundType);
      }
      return getString(resId);
   }

   /**
    * Gives a freshly loaded list to the service while keeping the service's current track selected
    * in it. The service is left untouched when its list differs from both the activity's list and
    * the new one.
    */
   private void syncServicePlaylist( final Playlist newList )
   {
      if (playerService != null && newList != null)
      {
         final Playlist sharedList = playerService.getPlaylist();

         if (sharedList != null)
         {
            Playlist.prepare();

            // When the service's list equals the activity's list, no index mapping is needed.
            // Otherwise the new list must be the same list as the service's before its index is
            // adjusted.
            if (!sharedList.isEqualTo((Object)playlist))
            {
               if (!sharedList.isSameAs(newList))
               {
                  return;
               }
               // Start from the service's own index, which the check below may replace with a
               // lookup in the new list.
               int playIndex = sharedList.getCurrentIndex();

               // A stale index (-1, one into a list in another order, or one that no longer matches
               // what the service plays) is replaced by a lookup; when the service has no current
               // item the index stays -1 and newList's own index is kept.
               if (playIndex == -1 || !sharedList.matches(newList) || !AudioItem.areSame(sharedList.getItem(playIndex), playerService.getCurrentItem()))
               {
                  final AudioItem currentItem = playerService.getCurrentItem();

                  if (currentItem != null)
                  {
                     playIndex = newList.indexOf(currentItem);

                     if (playIndex == -1)
                     {
                        playIndex = newList.indexOfUri( currentItem.uri );
                     }
                  }
                  else
                  {
                     playIndex = -1;
                  }
               }
               // An index not found in the new list (-1) leaves the new list's own cursor
               // unchanged.
               if (newList.isValidIndex(playIndex))
               {
                  newList.setCurrentIndex(playIndex);
               }
            }
            // The new list takes over the service's playback state so the rows draw as playing,
            // paused or stopped.
            newList.playerState = playerService.getPlaybackState();
         }
         // Reached whenever the method does not return early; if the service had no list, it
         // simply receives the new one.
         playerService.setPlaylist(newList);
         playerService.retryCount = 0;
      }
   }

   /**
    * Produces "audio_event".
    */
   private static String getEventName()
   {
      return "Audio".toLowerCase() + "_event";
   }

   /**
    * Asks the playlist manager to rebuild the list from the track resource arrays and save it
    * afterwards. A list shell with the shared id and the current modes is stored first, and the
    * refresh animation runs until an EXPANDED broadcast or an ERROR_EXPANDING status arrives.
    */
   private void expandPlaylist()
   {
      final Intent intent = new Intent(
         ACTION_EXPAND, null,
         getApplicationContext(), Audio604193_PlaylistManager.class );

      final Playlist.PlaylistExpander builder =
         new Playlist.PlaylistExpander(this);
      
      builder.id = PLAYLIST_PREFIX + "playlist_100";
      builder.expandMode =
         Playlist.ExpandMode.AUTOMATIC;
      builder.shuffleMode = getShuffleMode();
      builder.repeatMode = getRepeatMode();
      builder.name = getClass().getName();

      // As in savePlaylist, the list is stored through the static setter before the intent starts
      // the service.
      Audio604193_PlaylistManager.setPlaylist(builder.build());

      // Only resource ids are sent; the four arrays must be index-aligned, one entry per track.
      intent.putExtra( "net.mivorio.dev528355.app520497.PlaylistManager.extra.FILES_RES_ID", R.array.Audio604193_track_files );
      intent.putExtra( "net.mivorio.dev528355.app520497.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio604193_track_titles );
      intent.putExtra( "net.mivorio.dev528355.app520497.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio604193_track_descriptions );
      intent.putExtra( "net.mivorio.dev528355.app520497.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio604193_track_types );
      intent.putExtra( "net.mivorio.dev528355.app520497.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME );
      intent.putExtra( "net.mivorio.dev528355.app520497.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true );

      startService(intent);
      startRefreshAnimation();
   }

   /**
    * Puts the playlist into the RecyclerView: it creates the adapter the first time and swaps the
    * list after that. It then restores the saved scroll and resolves a pending auto-play or
    * reload.
    */
   private void refreshPlaylistView()
   {
      if (playlistView == null)
         return;

      if (playlistView.getAdapter() == null)
      {
         playlistView.setAdapter(new PlaylistAdapter(
            this, this, this, playlist, R.layout.audio_list_row_audio604193 ));
      }
      else
      {
         final PlaylistAdapter playlistAdapter = (PlaylistAdapter)playlistView.getAdapter();

         if (playlistAdapter != null)
         {
            playlistAdapter.setPlaylist(playlist);
         }
      }
      restoreScrollPosition();

      // Like onServiceConnected, this starts a track only when the service is stopped, or paused
      // on a different list. When neither autoPlayTrack nor reloadPending is set, it returns
      // before clearing anything.
      if (playlist != null && playerService != null)
      {
         if (autoPlayTrack >= 0)
         {
            final boolean playlistsAreDifferent =
               !playlist.isSameAs(playerService.getPlaylist());

            if (playerService.isStopped() ||
               (playerService.isPaused() && playlistsAreDifferent))
            {
               playTrack(autoPlayTrack);
            }
            autoPlayTrack = -1;
         }
         else if (reloadPending)
         {
            final boolean playlistsAreDifferent =
               !playlist.isSameAs(playerService.getPlaylist());

            if (playerService.isStopped() ||
               (playerService.isPaused() && playlistsAreDifferent))
            {
               playTrack(0);
            }
         }
         else
         {
            return;
         }
         reloadPending = false;
      }
   }

   /**
    * Named preferences that hold the repeat and shuffle modes. They are kept apart from
    * getPreferences, which holds the scroll position.
    */
   private SharedPreferences getPrefs()
   {
      return getSharedPreferences( "net.mivorio.dev528355.app520497.AudioActivity", Context.MODE_PRIVATE );
   }

   /**
    * The stored preference wins. Because getString falls back to OFF, the list, service and hard
    * default are only consulted when no preferences object is returned.
    */
   private Playlist.RepeatMode getRepeatMode()
   {
      // Stored values are written only as mode.name() by setRepeatMode, which valueOf maps back.
      Playlist.RepeatMode mode = readRepeatPref();

      if (mode == null)
      {
         if (playlist != null)
         {
            mode = playlist.repeatMode;
         }
         else if (playerService != null)
         {
            mode = playerService.getRepeatMode();
         }
         else
         {
            mode = Playlist.RepeatMode.OFF;
         }
      }
      return mode;
   }

   /**
    * Same order as getRepeatMode: preference first, then list, then service, then SEQUENTIAL; the
    * fallbacks apply only without preferences.
    */
   private Playlist.ShuffleMode getShuffleMode()
   {
      Playlist.ShuffleMode mode = readShufflePref();

      if (mode == null)
      {
         if (playlist != null)
         {
            mode = playlist.shuffleMode;
         }
         else if (playerService != null)
         {
            mode = playerService.getShuffleMode();
         }
         else
         {
            mode = Playlist.ShuffleMode.SEQUENTIAL;
         }
      }
      return mode;
   }

   private Playlist.RepeatMode readRepeatPref()
   {
      final SharedPreferences prefs = getPrefs();
      Playlist.RepeatMode repeatMode;

      if (prefs != null)
      {
         repeatMode = Playlist.RepeatMode.valueOf(
            prefs.getString(
               "REPEAT_MODE",
               Playlist.RepeatMode.OFF.name()) );
      }
      else
      {
         repeatMode = null;
      }
      return repeatMode;
   }

   private Playlist.ShuffleMode readShufflePref()
   {
      final SharedPreferences prefs = getPrefs();
      Playlist.ShuffleMode shuffleMode;

      if (prefs != null)
      {
         shuffleMode = Playlist.ShuffleMode.valueOf(
            prefs.getString(
               "PLAYLIST_MODE",
               Playlist.ShuffleMode.SEQUENTIAL.name()) );
      }
      else
      {
         shuffleMode = null;
      }
      return shuffleMode;
   }

   /**
    * Scrolls to the row stored under listIndex, or to the top when nothing was saved.
    */
   private void restoreScrollPosition()
   {
      final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

      if (prefs != null)
      {
         final int listPosition = prefs.getInt("listIndex", 0);

         if (layoutManager != null)
         {
            layoutManager.scrollToPosition(listPosition);
         }
      }
   }

   /**
    * Stores the first fully visible row under listIndex, falling back to 0 when RecyclerView
    * reports NO_POSITION, for example on an empty list. The playlist's state and current index are
    * stored alongside it.
    */
   private void saveScrollPosition()
   {
      if (layoutManager != null)
      {
         final int mostVisiblePosition =
            layoutManager.findFirstCompletelyVisibleItemPosition();

         final int currentIndex =
            ( mostVisiblePosition != RecyclerView.NO_POSITION ) ? mostVisiblePosition : 0;

         final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

         if (prefs != null)
         {
            final SharedPreferences.Editor editor = prefs.edit();

            if (editor != null)
            {
               editor.putInt("listIndex", currentIndex);

               if (playlist != null)
               {
                  editor.putString("playerState", playlist.playerState.name());
                  editor.putInt("currentTrack", playlist.getCurrentIndex());
               }
               editor.commit();
            }
         }
      }
   }

   /**
    * The central test for whether the screen reflects playback: the service must be bound and its
    * list must be the same as the activity's list.
    */
   private boolean isPlayingPlaylist()
   {
      return (playerService != null &&
         playlist != null &&
         playlist.isSameAs(playerService.getPlaylist()) );
   }   

   /**
    * Before API 23 this returns true, because Settings.System.canWrite only exists from API 23.
    */
   private boolean canWriteSettings()
   {
      return (Build.VERSION.SDK_INT >= 23)
         ? Settings.System.canWrite(this)
         : true;
   }

   /**
    * Only a device reporting PHONE_TYPE_NONE counts as having no phone; a missing TelephonyManager
    * counts as having one.
    */
   private boolean hasPhoneService()
   {
      final TelephonyManager phoneManager =
         (TelephonyManager)getSystemService(TELEPHONY_SERVICE);

      return (phoneManager == null
         || phoneManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
   }

   private static boolean isStorageMounted()
   {
      return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
   }

   /**
    * A displayColor of -1 leaves the background alone. The accent is passed on as is, where -1
    * makes applyThemeColor derive it from the theme.
    */
   @Override
   protected final void applyColors( int displayColor, int accentColor )
   {
      if (displayColor != -1)
      {
         backgroundColor = displayColor;

         final LinearLayout controlsLayout = (LinearLayout)findViewById(R.id.music_controls);

         if (controlsLayout != null)
         {
            controlsLayout.setBackgroundColor(backgroundColor);
         }
      }
      applyThemeColor(accentColor);
   }

   /**
    * Builds the per-track menu, using the track index as each item's id. An invalid index adds
    * nothing. The info entry needs a non-null item, and the ringtone entry needs phone service.
    */
   @Override
   public final void onCreateItemContextMenu( final ContextMenu menu, final int trackIndex )
   {
      final Playlist sharedList = playlist;

      if (sharedList != null && sharedList.isValidIndex(trackIndex))
      {
         final AudioItem audioItem = sharedList.getItem(trackIndex);

         if (audioItem != null)
         {
            menu.setHeaderTitle(audioItem.title);
            menu.add(TRACK_INFO_MENU_GROUP, trackIndex, Menu.NONE, R.string.audio_context_menu_track_info);
         }
         else
         {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
         }
         if (ringtoneEnabled && hasPhoneService())
         {
            menu.add(RINGTONE_MENU_GROUP, trackIndex, Menu.NONE, R.string.audio_context_menu_ringtone);
         }
         if (notificationEnabled)
         {
            menu.add(NOTIFICATION_MENU_GROUP, trackIndex, Menu.NONE, R.string.audio_context_menu_notification_sound);
         }
         if (alarmEnabled)
         {
            menu.add(ALARM_MENU_GROUP, trackIndex, Menu.NONE, R.string.audio_context_menu_alarm_sound);
         }
         if (contextShareEnabled)
         {
            menu.add(CONTEXT_SHARE_MENU_GROUP, trackIndex, Menu.NONE, R.string.audio_context_menu_share);
         }
      }
   }

   /**
    * Reconciles the cache service's records with the files on disk and with what the player is
    * doing, off the main thread. The result is a Boolean telling onPostExecute whether any record
    * changed.
    */
   final class CacheSyncTask extends AsyncTask
   {
      Audio604193 activity;

      @Override
      final protected Object doInBackground( Object[] args )
      {
         final Playlist sharedList = activity.playlist;
         AudioService player = activity.playerService;
         boolean changedOne = false;

         // Nothing is done without both a playlist and a bound cache service, and the result is
         // then false.
         if (sharedList != null && activity.cacheService != null)
         {
            // With caching disabled, every downloaded file counts as missing, so records are
            // marked unavailable.
            final boolean cachingEnabled = CacheSettings.isEnabled();
            final boolean autoDownloadEnabled = CacheSettings.isAutoDownloadEnabled();

            if (player != null)
            {
               // With the player bound, the loop below also tracks playing states. Without it, the
               // second loop only checks file availability.
               final boolean isPlaylistLoaded = sharedList.isSameAs(
                  player.getPlaylist());
               // When the service plays some other list, AudioItem.empty() is used as the current
               // item, so no row of this playlist is treated as the one playing.
               final AudioItem currentItem =
                  (isPlaylistLoaded) ? player.getCurrentItem() : AudioItem.empty();
               final int count = sharedList.size();

               // isCancelled is checked on every pass, so onStop's cancel ends the loop between
               // items.
               for (int index = 0; index < count && !isCancelled(); ++index)
               {
                  final AudioItem audioItem = sharedList.getItem(index);

                  if (audioItem != null)
                  {
                     final String filename = audioItem.uri;
                     final boolean isCurrentItem = audioItem.matches(currentItem);

                     if (activity.cacheService.contains(filename))
                     {
                        final CacheItem item = activity.cacheService.getItem(filename);

                        // Example: a record marked downloaded whose file was deleted becomes
                        // unavailable. A record not marked downloaded but in state DOWNLOADED
                        // becomes available when its file exists, or drops to NONE when it does
                        // not.
                        if (item.downloaded)
                        {
                           /* The file may have been deleted from the device */
                           if (!(cachingEnabled && activity.cachedFileExists(item.fileName)))
                           {
                              activity.cacheService.setAvailable(filename, false);
                              changedOne = true;
                           }
                        }
                        else if (item.state == CacheItem.CacheState.DOWNLOADED)
                        {
                           if (cachingEnabled && activity.cachedFileExists(item.fileName))
                           {
                              activity.cacheService.setAvailable(filename, true);
                           }
                           else
                           {
                              /*
                              ** The file is gone. Just change the state to NONE.
                              */
                              activity.cacheService.setState(filename, CacheItem.CacheState.NONE);
                           }
                           changedOne = true;
                        }
                        final CacheItem.CacheState cacheState = item.state;

                        // A queued record is queued again only when auto-download is on and the
                        // track is cacheable and not a live stream.
                        if (autoDownloadEnabled && cacheState == CacheItem.CacheState.QUEUED)
                        {
                           if (audioItem.isCacheable() && !audioItem.type.isLiveStream())
                           {
                              activity.cacheService.queueDownload(audioItem.uri);
                           }
                        }
                        else if ((cacheState == CacheItem.CacheState.PLAYING ||
                           cacheState == CacheItem.CacheState.STREAMING) &&
                           (!isPlaylistLoaded || !isCurrentItem))
                        {
                           // A record still marked playing or streaming for a track that is not
                           // the current one in this list is moved to STOPPED.
                           activity.cacheService.setState(filename, CacheItem.CacheState.STOPPED);
                           changedOne = true;
                        }
                     }
                     // The current track of this list gets the live state, STREAMING or PLAYING,
                     // or PAUSED when paused. A stopped player leaves its record alone.
                     if (isPlaylistLoaded && isCurrentItem)
                     {
                        if (player.isPlaying())
                        {
                           final CacheItem.CacheState newState =
                              (player.isStreaming())
                                 ? CacheItem.CacheState.STREAMING
                                 : CacheItem.CacheState.PLAYING;

                           activity.cacheService.setState(filename, newState);
                           changedOne = true;
                        }
                        else if (player.isPaused())
                        {
                           activity.cacheService.setState(filename, CacheItem.CacheState.PAUSED);
                           changedOne = true;
                        }
                     }
                  }
               }
            }
            else
            {
               // Without the player, only availability is reconciled; playing states are left as
               // they are.
               final int count = sharedList.size();

               for (int index = 0; index < count && !isCancelled(); ++index)
               {
                  final AudioItem audioItem = sharedList.getItem(index);

                  if (audioItem != null)
                  {
                     final String filename = audioItem.uri;

                     if (activity.cacheService.contains(filename))
                     {
                        final CacheItem item = activity.cacheService.getItem(filename);

                        if (item.downloaded)
                        {
                           /* The file may have been deleted from the device */
                           if (cachingEnabled && activity.cachedFileExists(item.fileName))
                           {
                              // A downloaded file that is still present needs no change, so the
                              // loop skips it without setting changedOne.
                              continue;
                           }
                           activity.cacheService.setAvailable(filename, false);
                        }
                        else
                        {
                           // Only records in state DOWNLOADED need checking here; the rest are
                           // skipped.
                           if (item.state != CacheItem.CacheState.DOWNLOADED)
                           {
                              continue;
                           }
                           if (cachingEnabled && activity.cachedFileExists(item.fileName))
                           {
                              activity.cacheService.setAvailable(filename, true);
                           }
                           else
                           {
                              /*
                              ** The file is gone. Just change the state to NONE.
                              */
                              activity.cacheService.setState(filename, CacheItem.CacheState.NONE);
                           }
                        }
                        // Reached only after one of the availability or state changes above.
                        changedOne = true;
                     }
                  }
               }
            }
         }
         else if (activity.playlist != null)
         {
            final AudioCacheService service = activity.cacheService;
         }
         return changedOne;
      }

      /**
       * Runs on the main thread and redraws the rows only when the task was not cancelled and
       * something changed.
       */
      @Override
      final protected void onPostExecute( Object result )
      {
         final Boolean itemsChanged = (Boolean)result;

         if (!isCancelled() && itemsChanged && activity.playlistView != null)
         {
            final RecyclerView.Adapter adapter = activity.playlistView.getAdapter();

            if (adapter != null)
            {
               adapter.notifyDataSetChanged();
            }
         }
      }

      @Override
      final protected void onCancelled()
      {
      }
   }

   /**
    * Mirrors AudioService broadcasts in the controls. Every broadcast is ignored unless the
    * service holds this activity's list.
    */
   public class AudioServiceReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive( final Context context, final Intent intent )
      {
         final String broadcast = intent.getAction();

         if (!isPlayingPlaylist())
         {
            return;
         }
         if ("net.mivorio.dev528355.app520497.broadcast.STATE_CHANGED".equals(broadcast))
         {
            final String stateString =
               intent.getStringExtra( "net.mivorio.dev528355.app520497.extra.STATE" );
            intent.getIntExtra( "net.mivorio.dev528355.app520497.extra.PLAYER_TYPE", 0 );

            switch (AudioService.PlaybackState.valueOf(stateString))
            {
               // Preparing shows pause at once and zeroes the progress before the service reports
               // a duration.
               case Preparing:
               {
                  if (playerService != null)
                  {
                     setTrackTitle(playerService.getNowPlayingText());
                  }
                  updatePlayButtons(true);
                  stopBlinking();

                  if (seekBar != null)
                  {
                     seekBar.setProgress(0);
                  }
                  setCurrentTime("0:00");
                  break;
               }
               // A stop blanks the title unless it already shows the no-track placeholder.
               case Stopped:
               {
                  resetProgress();
                  updatePlayButtons(false);
                  stopBlinking();

                  if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                  {
                     setTrackTitle("");
                  }
                  break;
               }
               case Playing:
               {
                  // updateControls reads the new duration and restarts progressUpdater for the new
                  // playback.
                  updateControls();
                  updatePlayButtons(true);
                  stopBlinking();
                  break;
               }
               // Paused keeps the position and signals the pause by blinking the elapsed time.
               case Paused:
               {
                  updatePlayButtons(false);
                  startBlinking();
                  break;
               }
               default:
                  break;
            }

            // After any state change the adapter is redrawn so each row's playing or paused marker
            // matches.
            RecyclerView.Adapter adapter = playlistView.getAdapter();

            if (adapter != null)
            {
               adapter.notifyDataSetChanged();
            }
         }
         else if ("net.mivorio.dev528355.app520497.broadcast.POSITION_CHANGED".equals(broadcast))
         {
            // The seek position is in the same units as the bar's max, which is set from
            // getDuration, and is shown through TimeFormatter.
            if (seekBar != null)
            {
               final int seekPosition =
                  intent.getIntExtra( "net.mivorio.dev528355.app520497.extra.SEEK_POSITION", 0 );

               seekBar.setProgress( seekPosition );
               setCurrentTime( TimeFormatter.format( seekPosition ) );
            }
         }
         else if ("net.mivorio.dev528355.app520497.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(broadcast))
         {
            String trackTitle = intent.getStringExtra("net.mivorio.dev528355.app520497.extra.NOW_PLAYING_TEXT");

            // Empty text shows the placeholder. While the service is stopped, new text is blanked
            // unless the title already shows the placeholder.
            if (trackTitle == null || trackTitle.length() == 0)
            {
               trackTitle = getString(R.string.no_track);
            }
            else if (playerService != null &&
               (playerService.getPlaybackState() == AudioService.PlaybackState.Stopped) &&
               statusText != null && !statusText.equals(getString(R.string.no_track)))
            {
               trackTitle = "";
            }
            setTrackTitle(trackTitle);
         }
         else if (!"net.mivorio.dev528355.app520497.broadcast.TRACK_CHANGED".equals(broadcast) &&
            "net.mivorio.dev528355.app520497.broadcast.ERROR".equals(broadcast))
         {
            // An error message replaces the title; an error without a message leaves the title as
            // it is.
            final String errorMessage =
               intent.getStringExtra( "net.mivorio.dev528355.app520497.extra.ERROR_MESSAGE" );

            if (errorMessage != null)
            {
               setTrackTitle(errorMessage);
            }
         }
      }
   }

   public class SetRingtoneReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive( final Context context, final Intent intent )
      {
         final String broadcast = intent.getAction();

         if (!"net.mivorio.dev528355.app520497.SetRingtoneService.RINGTONE_SET".equals(broadcast))
         {
            "net.mivorio.dev528355.app520497.SetRingtoneService.ERROR".equals(broadcast);
         }
      }
   }

   public class AudioCacheServiceReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive( final Context context, final Intent intent )
      {
      }
   }

   /**
    * Handles results from Audio604193_PlaylistManager: installs loaded or expanded lists, starts
    * an expansion when nothing was loaded, and stops the refresh animation after an expansion
    * error.
    */
   public class PlaylistManagerReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive( final Context context, final Intent intent )
      {
         final String broadcast = intent.getAction();

         if (LOADED_STATUS.equals(broadcast))
         {
            // Computed before playlist is replaced, so it asks whether the service held the old
            // list or no list. In either case the service is switched to the new list below.
            final boolean sharesPlaylist =
               playerService != null &&
                  (playerService.getPlaylist() == null ||
                  playerService.getPlaylist().isSameAs(playlist));

            // The stored modes override whatever the loaded list carries, so the user's last
            // choice survives a reload.
            final Playlist.RepeatMode repeatMode = getRepeatMode();
            final Playlist.ShuffleMode shuffleMode = getShuffleMode();
            final Playlist loadedPlaylist = Audio604193_PlaylistManager.getPlaylist();

            if (loadedPlaylist != null)
            {
               playlist = loadedPlaylist;
               playlist.repeatMode = repeatMode;
               playlist.shuffleMode = shuffleMode;

               // The service's list is merged first, so the new list carries the service's current
               // index and state before the view draws it.
               syncServicePlaylist(playlist);
               refreshPlaylistView();
               updateShuffleIcon(getShuffleMode());
               updateRepeatIcon(getRepeatMode());
               // The loaded list is written back, now with the stored modes applied.
               savePlaylist();

               if (sharesPlaylist)
               {
                  playerService.setPlaylist(playlist);
                  playerService.retryCount = 0;
               }
               updateControls();

               if (playerService != null && isPlayingPlaylist() &&
                  playerService.getPlaybackState() == AudioService.PlaybackState.Paused)
               {
                  startBlinking();
               }
            }
         }
         else if (NOT_LOADED_STATUS.equals(broadcast))
         {
            // With no saved list to load, the list is rebuilt from resources.
            expandPlaylist();
         }
         else if (EXPANDED_STATUS.equals(broadcast))
         {
            final boolean sharesPlaylist =
               playerService != null &&
                  (playerService.getPlaylist() == null ||
                  playerService.getPlaylist().isSameAs(playlist));

            final Playlist.RepeatMode repeatMode = getRepeatMode();
            final Playlist.ShuffleMode shuffleMode = getShuffleMode();
            final Playlist loadedPlaylist = Audio604193_PlaylistManager.getPlaylist();

            if (loadedPlaylist != null)
            {
               playlist = loadedPlaylist;
               playlist.repeatMode = repeatMode;
               playlist.shuffleMode = shuffleMode;

               syncServicePlaylist(playlist);
               refreshPlaylistView();
               updateShuffleIcon(getShuffleMode());
               updateRepeatIcon(getRepeatMode());

               if (sharesPlaylist)
               {
                  playerService.setPlaylist(playlist);
                  playerService.retryCount = 0;
               }
            }
            // The animation stops even when the manager returned no list, so it never keeps
            // spinning.
            stopRefreshAnimation();
         }
         else if (!SAVED_STATUS.equals(broadcast) && ERROR_STATUS.equals(broadcast))
         {
            // Only an ERROR with a STATUS extra is examined, and only ERROR_EXPANDING acts, by
            // ending the animation that expandPlaylist started.
            final String statusValue = intent.getStringExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.STATUS");
            
            if (statusValue != null)
            {
               final PlaylistStatus status = PlaylistStatus.valueOf(statusValue);

               switch (status)
               {
                  case ERROR_EXPANDING:
                  {
                     stopRefreshAnimation();
                     break;
                  }
                  default:
                     break;
               }
            }
         }
      }
   }

   @Override
   public final String[] getActivityClasses()
   {
      return getResources().getStringArray(R.array.activity_000_classes);
   }

   @Override
   protected final String getActivityType()
   {
      return "Audio";
   }

   /**
    * Plays the tapped row and logs a play event. A negative position, given when the row has no
    * position, is ignored.
    */
   @Override
   public final void onItemClick( final int trackNumber )
   {
      if (trackNumber < 0)
      {
         return;
      }
      playTrack(trackNumber);

      getEventName();
      getString(R.string.Audio604193_activity_title);

      Analytics.logEvent("Audio", "Play", "Audio604193");
   }

   @Override
   protected final String getActivityTitle()
   {
      return getString(R.string.Audio604193_activity_title);
   }

   /**
    * Delegates to the shared appHelper, which is static and so common to every instance.
    */
   @Override
   protected final boolean shouldShowAds()
   {
      return appHelper.isAllowed(this, NOT_USED);
   }

   @Override
   protected final void setContentLayout()
   {
      setContentView(R.layout.audio_main);
   }

   @Override
   public final void refreshAds()
   {
      super.refreshAds();
      AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
   }

   /**
    * Return from the system write-settings screen. If writing is now allowed and a sound request
    * is pending, the flow goes on to the storage permission step; otherwise the pending request is
    * dropped.
    */
   @Override
   public void onActivityResult( int requestCode, int resultCode, Intent data )
   {
      if (requestCode == WRITE_SETTINGS_PERMISSION_REQUEST)
      {
         if (canWriteSettings())
         {
            if (pendingRequestCode != -1 && pendingItemIndex != -1)
            {
               requestStoragePermission(pendingRequestCode, pendingItemIndex);
            }
         }
         else
         {
            pendingRequestCode = -1;
            pendingItemIndex = -1;
         }
      }
      super.onActivityResult(requestCode,resultCode,data);
   }

   @Override
   public void onBackPressed()
   {
      super.onBackPressed();
   }

   /**
    * Handles the transport and mode buttons. Play, pause and stop go to the service as intents.
    * Prev and next go to the service when it plays this list; otherwise they only move the
    * activity's list cursor.
    */
   @Override
   public void onClick( final View button )
   {
      if (button != null)
      {
         int buttonID = button.getId();

         if (buttonID == R.id.play)
         {
            if (playerService != null)
            {
               // Play always hands the activity's list to the service first, so it starts this
               // list even when the service held another. The index is the list's cursor, or 0
               // without a list.
               playerService.setPlaylist(playlist);
               playerService.retryCount = 0;

               final Intent intent =
                  new Intent(playerService.getPlayAction(), null, Audio604193.this, playerService.getClass());
               final int playIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;

               intent.putExtra("net.mivorio.dev528355.app520497.extra.TRACK_INDEX", playIndex);
               intent.putExtra("net.mivorio.dev528355.app520497.extra.PLAYER_TYPE", 0);
               startService(intent);

               getEventName();
               getString(R.string.Audio604193_activity_title);

               Analytics.logEvent("Audio", "Play", "Audio604193");
            }
         }
         else if (buttonID == R.id.pause)
         {
            if (playerService != null)
            {
               final Intent intent =
                  new Intent(playerService.getPauseAction(), null, Audio604193.this, playerService.getClass());

               startService(intent);
            }
         }
         else if (buttonID == R.id.stop)
         {
            if (playerService != null)
            {
               final Intent intent =
                  new Intent(playerService.getStopAction(), null, Audio604193.this, playerService.getClass());

               startService(intent);
            }
         }
         else if (buttonID == R.id.prev)
         {
            if (isPlayingPlaylist())
            {
               final Intent intent =
                  new Intent(playerService.getPreviousAction(), null, Audio604193.this, playerService.getClass());

               startService(intent);
            }
            else if (playlist != null)
            {
               // The service is not playing this list, so only the cursor moves and the
               // highlighted row is redrawn.
               playlist.previous();
               final RecyclerView.Adapter adapter = playlistView.getAdapter();

               if (adapter != null)
               {
                  adapter.notifyDataSetChanged();
               }
            }
            else
            {
               Toast.makeText(Audio604193.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
         }
         else if (buttonID == R.id.next)
         {
            if (isPlayingPlaylist())
            {
               final Intent intent =
                  new Intent(playerService.getNextAction(), null, Audio604193.this, playerService.getClass());

               startService(intent);
            }
            else if (playlist != null)
            {
               playlist.next( Playlist.AdvanceReason.MANUAL );
               final RecyclerView.Adapter adapter = playlistView.getAdapter();

               if (adapter != null)
               {
                  adapter.notifyDataSetChanged();
               }
            }
            else
            {
               Toast.makeText(Audio604193.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
         }
         else if (buttonID == R.id.indicator_shuffle)
         {
            // The shuffle button toggles between the two modes and confirms the new one with a
            // toast.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
            {
               setShuffleMode(
                  Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else
            {
               setShuffleMode(
                  Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
         }
         else if (buttonID == R.id.indicator_repeat)
         {
            // The repeat button cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF.
            final Playlist.RepeatMode repeatMode = getRepeatMode();

            switch (repeatMode)
            {
               case OFF:
               {
                  setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                     getString(R.string.repeating_current_song));
                  break;
               }
               case ONE_TRACK:
               {
                  setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                     getString(R.string.repeating_all_songs));
                  break;
               }
               case ALL_TRACKS:
               {
                  setRepeatMode(Playlist.RepeatMode.OFF,
                     getString(R.string.repeat_is_off));
                  break;
               }
               default:
                  break;
            }
         }
      }
   }

   /**
    * Handles the per-track menu. The item id is the track index from onCreateItemContextMenu, and
    * the group picks the action; an id of -1 or an unknown group goes to the superclass.
    */
   @Override
   public boolean onContextItemSelected( MenuItem item )
   {
      final int itemId = item.getItemId();

      if (itemId == -1)
      {
         return super.onContextItemSelected(item);
      }

      final int menuGroup = item.getGroupId();
      Intent intent;

      switch (menuGroup)
      {
         case TRACK_INFO_MENU_GROUP:
         {
            if (playlist != null)
            {
               final AudioItem audioItem = playlist.getItem(itemId);

               if (audioItem != null)
               {
                  // The item is stored before the progress dialog is shown, because
                  // onPrepareDialog reads it to start the lookup.
                  pendingTrackInfoItem = audioItem;

                  showDialog(GETTING_TRACK_INFO_DIALOG_ID);
               }
            }
            break;
         }
         // Setting a sound first needs write-settings access, from API 23, then storage
         // permission, then setAsSound. Each step hands over to the next through the pending
         // fields.
         case RINGTONE_MENU_GROUP:
         {
            if (ringtoneEnabled)
            {
               if (canWriteSettings())
               {
                  requestStoragePermission(RINGTONE_REQUEST, itemId);
               }
               else
               {
                  requestWriteSettings(RINGTONE_REQUEST, itemId);
               }
            }
            break;
         }
         case NOTIFICATION_MENU_GROUP:
         {
            if (notificationEnabled)
            {
               if (canWriteSettings())
               {
                  requestStoragePermission(NOTIFICATION_REQUEST, itemId);
               }
               else
               {
                  requestWriteSettings(NOTIFICATION_REQUEST, itemId);
               }
            }
            break;
         }
         case ALARM_MENU_GROUP:
         {
            if (alarmEnabled)
            {
               if (canWriteSettings())
               {
                  requestStoragePermission(ALARM_REQUEST, itemId);
               }
               else
               {
                  requestWriteSettings(ALARM_REQUEST, itemId);
               }
            }
            break;
         }
         case CONTEXT_SHARE_MENU_GROUP:
         {
            if (contextShareEnabled)
            {
               intent = null;

               if (playlist != null)
               {
                  final AudioItem audioItem = playlist.getItem(itemId);

                  if (audioItem != null)
                  {
                     // The text is built from the selected row's item, not from the track that is
                     // currently playing.
                     final String titleText = describeTrack(audioItem);
                     final String latestTrack = titleText.length() == 0
                        ? getString(R.string.listening_to, TrackLabels.getLabel(this, currentIndex))
                        : titleText;

                     intent = new Intent(Intent.ACTION_SEND);
                     intent.setType("text/plain");
                     intent.putExtra(Intent.EXTRA_TEXT, latestTrack);
                  }
                  else
                  {
                     Toast.makeText(Audio604193.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                  }
               }
               else
               {
                  Toast.makeText(Audio604193.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
               }
               if (intent != null)
               {
                  startActivity(intent);
               }
            }
            break;
         }
         // Downloads a cacheable, non-live track and plays it when the download completes, through
         // a PendingIntent that the cache service fires. The play intent names the track index,
         // playlist id and manager prefix so the playlist can be found again.
         case CACHE_DOWNLOAD_AND_PLAY_MENU_GROUP:
         {
            if (playlist != null)
            {
               final AudioItem audioItem = playlist.getItem(itemId);

               if (audioItem != null &&
                  audioItem.isCacheable() &&
                  !audioItem.type.isLiveStream())
               {
                  // Each PendingIntent gets its own code from RequestCodes.next, so the play and
                  // load PendingIntents are not matched to each other or to earlier ones.
                  final int requestCode = RequestCodes.next();

                  final Playlist activityList = playlist;
                  final String title = audioItem.title;

                  final Intent playIntent = new Intent(
                     "net.mivorio.dev528355.app520497.audio.action.PLAY", null,
                     Audio604193.this, AudioService.class);

                  playIntent.putExtra( "net.mivorio.dev528355.app520497.extra.TRACK_INDEX", itemId );
                  playIntent.putExtra( "net.mivorio.dev528355.app520497.extra.PLAYER_TYPE", 0 );

                  if (activityList != null)
                  {
                     playIntent.putExtra( "net.mivorio.dev528355.app520497.extra.PLAYLIST_ID", activityList.id );
                  }
                  playIntent.putExtra( "net.mivorio.dev528355.app520497.extra.PLAYLIST_MANAGER_PREFIX",
                     Audio604193_PlaylistManager.getPrefix() );

                  if (title != null && !title.isEmpty())
                  {
                     playIntent.putExtra("net.mivorio.dev528355.app520497.extra.TITLE", title);
                  }
                  // A nested PendingIntent lets the receiver reload the saved playlist through the
                  // manager before playing.
                  final Intent loadIntent = Audio604193_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);

                  playIntent.putExtra( "net.mivorio.dev528355.app520497.extra.PLAYLIST_LOAD_INTENT",
                     PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0) );

                  final PendingIntent playPendingIntent = PendingIntent.getService(
                     this, requestCode, playIntent, 0);

                  if (playPendingIntent != null)
                  {
                     // With the cache service bound, the download is requested directly; otherwise
                     // the service is started with the same data packed as extras.
                     if (cacheService != null)
                     {
                        cacheService.download(audioItem.uri,false,true,playPendingIntent);
                     }
                     else
                     {
                        intent = new Intent(
                           "net.mivorio.dev528355.app520497.AudioCache.action.DOWNLOAD", null,
                           getApplicationContext(), AudioCacheService.class);

                        intent.putExtra("net.mivorio.dev528355.app520497.extra.FROM_URI", audioItem.uri);
                        intent.putExtra("net.mivorio.dev528355.app520497.extra.AUTOPLAY", true);
                        intent.putExtra("net.mivorio.dev528355.app520497.extra.AUTOPLAY_INTENT", playPendingIntent);
                        startService(intent);
                     }

                     getEventName();
                     getString(R.string.Audio604193_activity_title);

                     Analytics.logEvent("Audio", "Play", "Audio604193");
                  }
                  else
                  {
                     Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                  }
               }
            }
            break;
         }
         case CACHE_DOWNLOAD_MENU_GROUP:
         {
            if (playlist != null)
            {
               final AudioItem audioItem = playlist.getItem(itemId);

               if (audioItem != null &&
                  audioItem.isCacheable() &&
                  !audioItem.type.isLiveStream())
               {
                  // An unbound cache service is started with a DOWNLOAD intent with autoplay off;
                  // a bound one just queues the uri.
                  if (cacheService == null)
                  {
                     intent = new Intent(
                        "net.mivorio.dev528355.app520497.AudioCache.action.DOWNLOAD", null,
                        getApplicationContext(), AudioCacheService.class);

                     intent.putExtra("net.mivorio.dev528355.app520497.extra.FROM_URI", audioItem.uri);
                     intent.putExtra("net.mivorio.dev528355.app520497.extra.AUTOPLAY", false);
                     startService(intent);
                  }
                  else
                  {
                     cacheService.queueDownload(audioItem.uri);
                  }
               }
            }
            break;
         }
         case CACHE_CANCEL_DOWNLOAD_MENU_GROUP:
         {
            if (playlist != null && cacheService != null)
            {
               final AudioItem audioItem = playlist.getItem(itemId);

               if (audioItem != null)
               {
                  cacheService.cancelDownload(audioItem.uri);
               }
            }
            break;
         }
         // Both play entries start the chosen row through playTrack, the same way a row tap does.
         case CACHE_PLAY_MENU_GROUP:
         case CACHE_PLAY_NOW_MENU_GROUP:
         {
            playTrack(itemId);

            getEventName();
            getString(R.string.Audio604193_activity_title);

            Analytics.logEvent("Audio", "Play", "Audio604193");
            break;
         }
         // Pause and stop act only when the chosen row is the current track of the list the
         // service is playing.
         case CACHE_PAUSE_MENU_GROUP:
         {
            if (playerService != null && playlist != null &&
               playlist.isSameAs(playerService.getPlaylist()) &&
               playlist.isCurrentIndex(itemId))
            {
               playerService.retryCount = 0;
               playerService.setAutoPlay(false);

               intent = new Intent(playerService.getPauseAction(),
                  null, Audio604193.this, playerService.getClass());

               startService(intent);
            }
            break;
         }
         case CACHE_STOP_MENU_GROUP:
         {
            if (playerService != null && playlist != null &&
               playlist.isSameAs(playerService.getPlaylist()) &&
               playlist.isCurrentIndex(itemId))
            {
               playerService.retryCount = 0;
               playerService.setAutoPlay(false);

               intent = new Intent(playerService.getStopAction(),
                  null, Audio604193.this, playerService.getClass());

               startService(intent);
            }
            break;
         }
         // Restart seeks the service back to 0 when the row is the one playing, and in every case
         // resets the stored cache position to 0, which needs the cache service.
         case CACHE_RESTART_MENU_GROUP:
         {
            if (playerService != null && playlist != null)
            {
               boolean mustUpdate = false;

               if (playlist.isSameAs(playerService.getPlaylist()) &&
                  playlist.isCurrentIndex(itemId))
               {
                  playerService.retryCount = 0;
                  playerService.setAutoPlay(false);
                  playerService.seekTo(0);

                  if (cacheService != null)
                  {
                     cacheService.setPosition(playlist.getUri(itemId), 0);
                  }
                  mustUpdate = true;
               }
               else if (cacheService != null)
               {
                  cacheService.setPosition(playlist.getUri(itemId), 0);
                  mustUpdate = true;
               }
               if (mustUpdate)
               {
                  final RecyclerView.Adapter adapter = playlistView.getAdapter();

                  if (adapter != null)
                  {
                     adapter.notifyDataSetChanged();
                  }
               }
            }
            break;
         }
         // Deletion goes straight to a bound cache service, or through a DELETE intent that starts
         // it.
         case CACHE_DELETE_MENU_GROUP:
         {
            if (playlist != null)
            {
               final AudioItem audioItem = playlist.getItem(itemId);

               if (audioItem != null)
               {
                  if (cacheService == null)
                  {
                     intent = new Intent(
                        "net.mivorio.dev528355.app520497.AudioCache.action.DELETE", null,
                        getApplicationContext(), AudioCacheService.class);

                     intent.putExtra("net.mivorio.dev528355.app520497.extra.FROM_URI", audioItem.uri);
                     startService(intent);
                  }
                  else
                  {
                     cacheService.delete(audioItem.uri);
                  }
               }
            }
            break;
         }
         default:
         {
            return super.onContextItemSelected(item);
         }
      }
      return true;
   }

   /**
    * Sets up the views, restores saved state, and either asks the playlist manager for the list or
    * builds the list from resources directly.
    */
   @Override
   public void onCreate( Bundle bundle )
   {
      super.onCreate(bundle);

      broadcastManager = LocalBroadcastManager.getInstance(this);
      setActivityTitle(R.string.Audio604193_activity_title);

      // The stub is replaced by the music_controls layout. NO_ID keeps the inflated layout's own
      // id, which applyColors looks up as R.id.music_controls.
      final ViewStub stub = (ViewStub)findViewById(R.id.music_controls);

      if (stub != null)
      {
         stub.setLayoutResource(R.layout.music_controls);
         stub.setInflatedId(View.NO_ID);

         if (stub.inflate() == null)
         {
            stub.setVisibility(View.GONE);
         }
      }

      if (playButton == null)
      {
         playButton = (ImageButton)findViewById(R.id.play);
      }
      if (playButton != null)
      {
         playButton.setOnClickListener(this);
      }
      if (pauseButton == null)
      {
         pauseButton = (ImageButton)findViewById(R.id.pause);
      }
      if (pauseButton != null)
      {
         pauseButton.setOnClickListener(this);
      }

      ImageButton button;

      button = (ImageButton)findViewById(R.id.prev);

      if (button != null)
      {
         button.setOnClickListener(this);
      }

      button = (ImageButton)findViewById(R.id.next);

      if (button != null)
      {
         button.setOnClickListener(this);
      }

      button = (ImageButton)findViewById(R.id.indicator_shuffle);

      if (button != null)
      {
         button.setOnClickListener(this);
      }

      button = (ImageButton)findViewById(R.id.indicator_repeat);

      if (button != null)
      {
         button.setOnClickListener(this);
      }

      // setHasFixedSize lets RecyclerView skip re-measuring itself when rows change.
      playlistView = (RecyclerView)findViewById(R.id.recycler);
      playlistView.setHasFixedSize(true);
      layoutManager = new LinearLayoutManager(this);
      playlistView.setLayoutManager(layoutManager);

      boolean restoringTrackInfo;

      // The info dialog counts as being restored when it was showing or when a lookup was in
      // progress.
      if (bundle != null)
      {
         restoringTrackInfo = bundle.getBoolean("ShowingTrackInfo");
         showingTrackInfo = restoringTrackInfo;
         lastBadHtml = bundle.getString("LastBad7Html");
         pendingTrackInfoItem = (AudioItem)bundle.getParcelable("GettingTrackInfo");

         if (pendingTrackInfoItem != null)
         {
            restoringTrackInfo = true;
         }
         trackInfoTitle = bundle.getString("TrackInfoTitle");
         trackInfoAlbum = bundle.getString("TrackInfoAlbum");
         trackInfoArtist = bundle.getString("TrackInfoArtist");
         trackInfoYear = bundle.getString("TrackInfoYear");
         trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
         trackInfoDescription = bundle.getString("TrackInfoDescription");
         trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
         statusText = bundle.getString("StatusText");

         // The saved title is shown again before any broadcast arrives.
         if (statusText != null)
         {
            setTrackTitle(statusText);
         }
         refreshAnimating = bundle.getBoolean("StartProgressWhenActionReady");
         needRefresh = bundle.getBoolean("NeedRefreshAction");
         playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
      }
      else
      {
         restoringTrackInfo = false;
      }

      final Intent intent = getIntent();

      // The auto-play extra is read only on a fresh create; a recreated activity keeps
      // autoPlayTrack at -1 so it does not replay the request.
      if (intent != null && bundle == null)
      {
         autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
         intent.getBooleanExtra("fromNotification", false);
      }
      reloadPending = false;

      // When the manager is not active, this activity starts the work itself. When it is active,
      // it reuses the list the manager already holds.
      if (!Audio604193_PlaylistManager.isActive(this))
      {
         playlistExpandable = Playlist.isExpandable(this,
            R.array.Audio604193_track_types, R.array.Audio604193_track_files);

         if (playlistExpandable)
         {
            needRefresh = true;
            // A fresh start passes 86,400,000 as the max age. Restoring the info dialog passes 0,
            // so the loaded list differs from the one the dialog refers to as little as possible.
            loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? ONE_DAY_MILLISECS : 0L);
         }
         else
         {
            // Lists that cannot be expanded are built synchronously from the four resource arrays,
            // with the same id and name that expandPlaylist uses.
            final Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);

            builder.id = PLAYLIST_PREFIX + "playlist_100";

            final Playlist.PlaylistExpander resourceBuilder = builder.fromResources(this,
               R.array.Audio604193_track_files,
               R.array.Audio604193_track_titles,
               R.array.Audio604193_track_descriptions,
               R.array.Audio604193_track_types);

            resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
            resourceBuilder.shuffleMode = getShuffleMode();
            resourceBuilder.repeatMode = getRepeatMode();
            resourceBuilder.name = getClass().getName();
            playlist = resourceBuilder.build();
            refreshPlaylistView();
         }
      }
      else
      {
         // On recreation, needRefresh and playlistExpandable already came from the bundle and are
         // not recomputed.
         if (bundle == null)
         {
            needRefresh = playlistExpandable = Playlist.isExpandable(this,
               R.array.Audio604193_track_types, R.array.Audio604193_track_files);
         }
         playlist = Audio604193_PlaylistManager.getPlaylist();
         if (playlist != null)
         {
            refreshPlaylistView();
         }
         // An expansion still running from before shows the refresh animation at once.
         if (Audio604193_PlaylistManager.isExpanding(this))
         {
            startRefreshAnimation();
         }
      }
      // The volume keys now adjust the music stream while this screen is in front.
      setVolumeControlStream(AudioManager.STREAM_MUSIC);
      AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

      final Display defaultDisplay =
         ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

      if (defaultDisplay != null)
      {
         lastRotation = defaultDisplay.getRotation();
      }
      // -1 derives the accent from the toolbar theme before the first applyColors call.
      applyThemeColor(-1);
   }

   /**
    * Builds the two managed dialogs. The info dialog's view is kept in trackInfoView so
    * onPrepareDialog and onSaveInstanceState can reach its fields.
    */
   @Override
   protected Dialog onCreateDialog(int id)
   {
      Dialog result;

      switch (id)
      {
         case TRACK_INFO_DIALOG_ID:
         {
            final LayoutInflater factory = LayoutInflater.from(this);
            trackInfoView = factory.inflate(R.layout.audio_track_info, null);

            result = new AlertDialog.Builder(this)
               .setTitle(R.string.audio_context_menu_track_info)
               .setView(trackInfoView)
               .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
               {
                  @Override
                  public final void onClick( DialogInterface iface, int buttonId )
                  {
                     // Closing the dialog either way clears showingTrackInfo, so a later
                     // recreation does not restore it.
                     showingTrackInfo = false;
                  }
               })
               .setOnCancelListener(new DialogInterface.OnCancelListener()
               {
                  @Override
                  public final void onCancel( DialogInterface iface )
                  {
                     showingTrackInfo = false;
                  }
               })
               .create();
            break;
         }
         case GETTING_TRACK_INFO_DIALOG_ID:
         {
            final ProgressDialog progDialog = new ProgressDialog(this);

            result = progDialog;

            progDialog.setMessage(getString(R.string.getting_track_info));
            progDialog.setIndeterminate(true);
            progDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
            {
               @Override
               public final void onCancel( DialogInterface iface )
               {
                  // Cancelling the progress dialog cancels the running lookup and forgets its
                  // item, so a result that arrives late finds nothing pending.
                  if (infoTask != null)
                  {
                     infoTask.cancel(true);
                     infoTask = null;
                     pendingTrackInfoItem = null;

                     removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
                  }
               }
            });
            break;
         }
         default:
         {
            result = super.onCreateDialog(id);
         }
      }
      return result;
   }

   /**
    * The share item is pinned to the action bar. The refresh item stays only when needRefresh is
    * set, and a refresh animation requested earlier starts now that the item exists.
    */
   @Override
   public boolean onCreateOptionsMenu( final Menu bar )
   {
      final MenuInflater inflater = getMenuInflater();
      inflater.inflate( R.menu.audio_list_options_menu, bar );

      if (shareMenuEnabled)
      {
         final MenuItem item = bar.findItem(R.id.share);
         if (item != null)
         {
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            if (item != null)
            {
               item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
               item.setIcon(R.drawable.ic_share_black_24dp);
            }
         }
      }
      else
      {
         bar.removeItem(R.id.share);
      }

      if (needRefresh)
      {
         refreshItem = bar.findItem(R.id.refresh);

         if (refreshAnimating)
         {
            startRefreshAnimation();
         }
      }
      else
      {
         refreshItem = null;

         bar.removeItem(R.id.refresh);
      }
      // Ends through the superclass's createOptionsMenu with this inflater rather than
      // onCreateOptionsMenu.
      return super.createOptionsMenu(inflater, bar);
   }

   /**
    * Cancels a running lookup and stops the blinker so neither touches the activity after
    * destruction.
    */
   @Override
   public void onDestroy()
   {
      if (infoTask != null)
      {
         infoTask.cancel(true);
         infoTask = null;
      }
      pendingTrackInfoItem = null;
      playerService = null;
      if (blinker != null)
         blinker.stop();
      super.onDestroy();
   }

   /**
    * Handles the action bar items. The shuffle items return false so the superclass also sees
    * them; the repeat items count as handled only when a playlist exists.
    */
   @Override
   public boolean onOptionsItemSelected( final MenuItem item )
   {
      final int itemId = item.getItemId();
      boolean isHandled = false;

      switch (itemId)
      {
         case R.id.stop:
         { 
            if (playerService != null)
            {
               final Intent intent =
                  new Intent(playerService.getStopAction(), null, Audio604193.this, playerService.getClass());

               startService(intent);
            }
            isHandled = true; 
            break;
         } 
         case R.id.share:
         {
            String trackToShare = "";

            // With a prepared service, the text is its now-playing text, ignoring the placeholder,
            // plus the current item's uri for items with a url. Without one, the activity's
            // current track is described instead.
            if (playerService != null && playerService.isPrepared())
            {
               final String titleText = playerService.getNowPlayingText();

               if (titleText != null && (titleText.length() > 0) &&
                  !titleText.equals(getString(R.string.no_track)))
               {
                  trackToShare = getString(R.string.listening_to, titleText);
               }

               final AudioItem audioItem = playerService.getCurrentItem();

               if (audioItem != null && audioItem.hasUrl())
               {
                  if (trackToShare.length() > 0)
                  {
                     trackToShare += " ";
                  }
                  trackToShare += audioItem.uri;
               }
            }
            else if (playlist != null && playlist.getCurrentIndex() != -1)
            {
               trackToShare = describeTrack(playlist.getCurrentItem());
            }

            // When nothing could be described, the text falls back to a label for currentIndex.
            final String latestTrack = trackToShare.length() == 0
               ? getString(R.string.listening_to, TrackLabels.getLabel(this, currentIndex))
               : trackToShare;

            final Intent intent =
               new Intent(Intent.ACTION_SEND);

            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, latestTrack);
            startActivity(intent);
            isHandled = true; 
            break;
         }  
         case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            isHandled = false;
            break;
         case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            isHandled = false;
            break;
         case R.id.repeat_mode_off:
            if (playlist != null)
            {
               setRepeatMode(Playlist.RepeatMode.OFF, null);
               isHandled = true;
            }
            else isHandled = false;
            break;
         case R.id.repeat_mode_single:
            if (playlist != null)
            {
               setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
               isHandled = true;
            }
            else isHandled = false;
            break;
         case R.id.repeat_mode_all:
            if (playlist != null)
            {
               setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
               isHandled = true;
            }
            else isHandled = false;
            break;
         case R.id.goto_current_track:
            Toast.makeText(Audio604193.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            isHandled = true;
            break;
         // The scroll is saved before expanding, so the rebuilt list reopens at the same row
         // through refreshPlaylistView.
         case R.id.refresh:
            saveScrollPosition();
            expandPlaylist();

            getEventName();
            getString(R.string.Audio604193_activity_title);

            Analytics.logEvent("Audio", "Refresh", "Audio604193");
            isHandled = true;
            break;
         default:
            isHandled = false;
            break;
      }
      // Unhandled items go to the superclass.
      return isHandled || super.onOptionsItemSelected(item);
   }

   @Override
   public void onPause()
   {
      super.onPause();

      // The scroll is saved on every pause, so a later create or list refresh restores it.
      saveScrollPosition();
      retainingInstance = false;
   }

   /**
    * Fills the info dialog from the trackInfo fields each time it is shown. Showing the progress
    * dialog starts the background lookup chosen by the pending item's kind.
    */
   @Override
   protected void onPrepareDialog( int dialogId, Dialog dialogBox )
   {
      super.onPrepareDialog( dialogId, dialogBox );

      switch (dialogId)
      {
         case TRACK_INFO_DIALOG_ID:
            // Fields are filled only while the dialog is meant to be open and its view exists.
            if (showingTrackInfo && trackInfoView != null)
            {
               TextView textView;

               textView = (TextView)trackInfoView.findViewById(R.id.title_text);

               if (textView != null)
               {
                  textView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0)
                     ? trackInfoTitle: getString(R.string.track_has_no_title));
               }

               // Each section is a heading, a divider line and a text, shown together when the
               // value is non-empty and all hidden otherwise.
               final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
               final View artistLine = trackInfoView.findViewById(R.id.artist_line);
               textView = (TextView)trackInfoView.findViewById(R.id.artist_text);

               if (trackInfoArtist != null && trackInfoArtist.length() > 0)
               {
                  if (artistHeading != null)
                  {
                     artistHeading.setVisibility(View.VISIBLE);
                  }
                  if (artistLine != null)
                  {
                     artistLine.setVisibility(View.VISIBLE);
                  }
                  if (textView != null)
                  {
                     textView.setText(trackInfoArtist);
                     textView.setVisibility(View.VISIBLE);
                  }
               }
               else
               {
                  if (artistHeading != null)
                  {
                     artistHeading.setVisibility(View.GONE);
                  }
                  if (artistLine != null)
                  {
                     artistLine.setVisibility(View.GONE);
                  }
                  if (textView != null)
                  {
                     textView.setVisibility(View.GONE);
                  }
               }

               final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
               final View albumLine = trackInfoView.findViewById(R.id.album_line);
               textView = (TextView)trackInfoView.findViewById(R.id.album_text);

               if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
               {
                  if (albumHeading != null)
                  {
                     albumHeading.setVisibility(View.VISIBLE);
                  }
                  if (albumLine != null)
                  {
                     albumLine.setVisibility(View.VISIBLE);
                  }
                  if (textView != null)
                  {
                     textView.setText(trackInfoAlbum);
                     textView.setVisibility(View.VISIBLE);
                  }
               }
               else
               {
                  if (albumHeading != null)
                  {
                     albumHeading.setVisibility(View.GONE);
                  }
                  if (albumLine != null)
                  {
                     albumLine.setVisibility(View.GONE);
                  }
                  if (textView != null)
                  {
                     textView.setVisibility(View.GONE);
                  }
               }
               final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
               final View yearLine = trackInfoView.findViewById(R.id.year_line);
               textView = (TextView)trackInfoView.findViewById(R.id.year_text);

               if (trackInfoYear != null && trackInfoYear.length() > 0)
               {
                  if (yearHeading != null)
                  {
                     yearHeading.setVisibility(View.VISIBLE);
                  }
                  if (yearLine != null)
                  {
                     yearLine.setVisibility(View.VISIBLE);
                  }
                  if (textView != null)
                  {
                     textView.setText(trackInfoYear);
                     textView.setVisibility(View.VISIBLE);
                  }
               }
               else
               {
                  if (yearHeading != null)
                  {
                     yearHeading.setVisibility(View.GONE);
                  }
                  if (yearLine != null)
                  {
                     yearLine.setVisibility(View.GONE);
                  }
                  if (textView != null)
                  {
                     textView.setVisibility(View.GONE);
                  }
               }

               final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
               final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
               textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

               if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
               {
                  if (shoutcastHeading != null)
                  {
                     shoutcastHeading.setVisibility(View.VISIBLE);
                  }
                  if (shoutcastLine != null)
                  {
                     shoutcastLine.setVisibility(View.VISIBLE);
                  }
                  if (textView != null)
                  {
                     textView.setText(trackInfoShoutcast);
                     textView.setVisibility(View.VISIBLE);
                  }
               }
               else
               {
                  if (shoutcastHeading != null)
                  {
                     shoutcastHeading.setVisibility(View.GONE);
                  }
                  if (shoutcastLine != null)
                  {
                     shoutcastLine.setVisibility(View.GONE);
                  }
                  if (textView != null)
                  {
                     textView.setVisibility(View.GONE);
                  }
               }
               final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
               final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
               textView = (TextView)trackInfoView.findViewById(R.id.description_text);

               if (trackInfoDescription != null && trackInfoDescription.length() > 0)
               {
                  if (descriptionHeading != null)
                  {
                     descriptionHeading.setVisibility(View.VISIBLE);
                  }
                  if (descriptionLine != null)
                  {
                     descriptionLine.setVisibility(View.VISIBLE);
                  }
                  if (textView != null)
                  {
                     textView.setText(trackInfoDescription);
                     textView.setVisibility(View.VISIBLE);

                     // The scroll is posted so it runs after the new text has been laid out;
                     // scrolling earlier would be limited by the old content height.
                     final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);

                     if (scrollView != null)
                     {
                        scrollView.post(new Runnable()
                        {
                           @Override
                           public void run()
                           {
                              scrollView.scrollTo(0,trackInfoScrollY);
                           }
                        });
                     }
                  }
               }
               else
               {
                  if (descriptionHeading != null)
                  {
                     descriptionHeading.setVisibility(View.GONE);
                  }
                  if (descriptionLine != null)
                  {
                     descriptionLine.setVisibility(View.GONE);
                  }
                  if (textView != null)
                  {
                     textView.setVisibility(View.GONE);
                  }
               }
            }
            break;
         case GETTING_TRACK_INFO_DIALOG_ID:
            final AudioItem audioItem = pendingTrackInfoItem;

            if (audioItem != null)
            {
               // Live streams use StreamInfoTask, unless the uri matches lastBadHtml, in which
               // case the dialog shows an empty result without a request.
               if (audioItem.type.isLiveStream())
               {
                  if (isNewHtml(audioItem.uri))
                  {
                     pendingTrackInfoItem = audioItem;
                     final StreamInfoTask.ResultListener listener = new Audio604193_TrackInfoResultListener(this, audioItem);
                     final StreamInfoTask streamTask = new StreamInfoTask(listener);

                     infoTask = streamTask;
                     streamTask.execute(new String[]{ audioItem.uri });
                  }
                  else
                  {
                     showTrackInfo(audioItem, LoadResult.empty());
                  }
               }
               else
               {
                  // Other items use AssetInfoTask for bundled assets and RemoteInfoTask otherwise.
                  // Both report back through the loaded-listener created with this activity and
                  // the item.
                  pendingTrackInfoItem = audioItem;
                  final TrackInfoListener listener = new Audio604193_TrackInfoLoadedListener(this, audioItem);
                  if (audioItem.isAsset())
                  {
                     final AssetInfoTask assetTask = new AssetInfoTask(listener);

                     infoTask = assetTask;

                     try
                     {
                        // An asset path is the playlist folder joined to the uri, or the bare uri
                        // when there is no folder.
                        String songUri = audioItem.uri;
                        final String folder = playlist != null ? playlist.folder : null;

                        if (folder != null && !"".equals(folder))
                        {
                           songUri = folder + "/" + songUri;
                        }

                        assetTask.execute(new AssetFileDescriptor[]{ getAssets().openFd(songUri) });
                     }
                     catch (IOException exception)
                     {
                        // An asset that cannot be opened clears the lookup and shows the dialog
                        // with an empty result, so the user still gets an answer.
                        exception.printStackTrace();

                        infoTask = null;
                        pendingTrackInfoItem = null;

                        if (handler != null)
                        {
                           handler.post(new Runnable()
                           {
                              @Override
                              public final void run()
                              {
                                 removeDialog(GETTING_TRACK_INFO_DIALOG_ID);

                                 final LoadResult errorResult = LoadResult.empty();

                                 showTrackInfo(audioItem, errorResult);
                              }
                           });
                        }
                     }
                  }
                  else
                  {
                     final RemoteInfoTask remoteTask = new RemoteInfoTask(listener);

                     infoTask = remoteTask;
                     remoteTask.execute(new String[]{ audioItem.uri });
                  }
               }
            }
            else
            {
               // Without a pending item, nothing can be looked up, so the progress dialog is
               // removed again.
               if (handler != null)
               {
                  handler.post(new Runnable()
                  {
                     @Override
                     public final void run()
                     {
                        removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
                     }
                  });
               }
            }
            break;
      }
   }

   /**
    * Checks the submenu entries for the current shuffle and repeat modes each time the menu is
    * about to show.
    */
   @Override
   public boolean onPrepareOptionsMenu(Menu bar)
   {
      MenuItem item;
      SubMenu submenu;

      item = bar.findItem(R.id.shuffle_mode);

      if (item != null)
      {
         submenu = item.getSubMenu();

         if (submenu != null)
         {
            final Playlist.ShuffleMode shuffleMode = getShuffleMode();
            item = submenu.findItem((shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);

            if (item != null)
            {
               item.setChecked(true);
            }
         }
      }
      item = bar.findItem(R.id.repeat_mode);

      if (item != null)
      {
         submenu = item.getSubMenu();

         if (submenu != null)
         {
            final Playlist.RepeatMode repeatMode = getRepeatMode();
            int repeatModeId;

            switch (repeatMode)
            {
               case ONE_TRACK:
               {
                  repeatModeId = R.id.repeat_mode_single;
                  break;
               }
               case ALL_TRACKS:
               {
                  repeatModeId = R.id.repeat_mode_all;
                  break;
               }
               default:
               {
                  repeatModeId = R.id.repeat_mode_off;
               }
            }
            item = submenu.findItem(repeatModeId);

            if (item != null)
            {
               item.setChecked(true);
            }
         }
      }
      return super.onPrepareOptionsMenu(bar);
   }

   /**
    * Ends the storage permission step. If the first result is a grant, the pending track is set as
    * the matching sound; an empty result array, as on cancellation, does nothing.
    */
   @Override
   public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
   {
      switch (requestCode)
      {
         case RINGTONE_REQUEST:
         {
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
               setAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;
         }
         case NOTIFICATION_REQUEST:
         {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
               setAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
         }
         case ALARM_REQUEST:
         {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
               setAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
            }
            break;
         }
         default:
         {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
         }
      }

      // Pending state is cleared for every request code, granted or not.
      pendingRequestCode = -1;
      pendingItemIndex = -1;
   }

   /**
    * Only for expandable lists: an expanded list is rebuilt, a saved one is reloaded with the
    * one-day max age, and any other status is left as it is.
    */
   @Override
   protected void onRestart()
   {
      super.onRestart();

      if (playlistExpandable)
      {
         AdManager.refresh();
         final PlaylistStatus status = Audio604193_PlaylistManager.getStatus(this);

         if (status == PlaylistStatus.EXPANDED)
         {
            expandPlaylist();
         }
         else if (status == PlaylistStatus.SAVED)
         {
            loadPlaylist(ONE_DAY_MILLISECS);
         }
      }
   }

   @Override
   protected void onRestoreInstanceState(Bundle state)
   {
      super.onRestoreInstanceState(state);
   }

   @Override
   protected void onUserLeaveHint()
   {
   }

   @Override public void onResume()
   {
      super.onResume();
   }

   @Override
   public Object onRetainCustomNonConfigurationInstance()
   {
      // Marks that state is being kept across a configuration change; onPause clears it again.
      retainingInstance = true;
      return super.onRetainCustomNonConfigurationInstance();
   }

   /**
    * Saves the dialog and title state under the same keys onCreate reads, which must stay matched.
    */
   @Override
   public void onSaveInstanceState( Bundle bundle )
   {
      super.onSaveInstanceState( bundle );

      if (pendingTrackInfoItem != null)
      {
         bundle.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
      }

      bundle.putString("LastBad7Html", lastBadHtml);
      bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);

      // The scroll offset is taken from the live view only while the dialog is showing; otherwise
      // the stored value is saved unchanged.
      if (showingTrackInfo && trackInfoView != null)
      {
         final View scrollView = trackInfoView.findViewById(R.id.scrollview);

         if (scrollView != null)
         {
            trackInfoScrollY = scrollView.getScrollY();

            bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
         }
      }
      bundle.putString("TrackInfoTitle", trackInfoTitle);
      bundle.putString("TrackInfoAlbum", trackInfoAlbum);
      bundle.putString("TrackInfoArtist", trackInfoArtist);
      bundle.putString("TrackInfoYear", trackInfoYear);
      bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
      bundle.putString("TrackInfoDescription", trackInfoDescription);
      bundle.putBoolean("StartProgressWhenActionReady", refreshAnimating);
      bundle.putBoolean("NeedRefreshAction", needRefresh);
      bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
      bundle.putString("StatusText", statusText);
   }

   /**
    * Binds both services when they are not already bound, registers the three local receivers, and
    * syncs the controls.
    */
   @Override
   public void onStart()
   {
      super.onStart();

      playerType = PodcastPreferences.getPlayerType(this);

      if (!serviceBound && !bindPending)
      {
         bindPending = true;

         // The bind intent carries a START action. Its connection, not any broadcast, fills
         // playerService.
         final Intent intent = new Intent(
            "net.mivorio.dev528355.app520497.audio.action.START", null,
            Audio604193.this, AudioService.class );

         intent.putExtra("net.mivorio.dev528355.app520497.extra.PLAYER_TYPE", 0);
         bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
      }
      if (!cacheBound)
      {
         bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
         cacheBound = true;
      }

      IntentFilter serviceFilter;

      // Each receiver is registered only while its field is null. onStop unregisters it and clears
      // the field, so every start registers exactly once.
      if (serviceReceiver == null)
      {
         /*
         ** Set up our AudioService receiver.
         */
         serviceFilter = new IntentFilter("net.mivorio.dev528355.app520497.broadcast.STATE_CHANGED");
         serviceFilter.addAction("net.mivorio.dev528355.app520497.broadcast.NOW_PLAYING_TEXT_CHANGED");
         serviceFilter.addAction("net.mivorio.dev528355.app520497.broadcast.POSITION_CHANGED");
         serviceFilter.addAction("net.mivorio.dev528355.app520497.broadcast.TRACK_CHANGED");
         serviceFilter.addAction("net.mivorio.dev528355.app520497.broadcast.ERROR");

         serviceFilter.addCategory(Intent.CATEGORY_DEFAULT);
         serviceReceiver = new AudioServiceReceiver();

         if (serviceReceiver != null)
         {
            broadcastManager.registerReceiver(serviceReceiver, serviceFilter);
         }
      }
      if (ringtoneReceiver == null)
      {
         /*
         ** Set up our SetRingtoneService receiver.
         */
         serviceFilter = new IntentFilter("net.mivorio.dev528355.app520497.SetRingtoneService.RINGTONE_SET");
         serviceFilter.addAction("net.mivorio.dev528355.app520497.SetRingtoneService.ERROR");

         serviceFilter.addCategory(Intent.CATEGORY_DEFAULT);
         ringtoneReceiver = new SetRingtoneReceiver();

         if (ringtoneReceiver != null)
         {
            broadcastManager.registerReceiver(ringtoneReceiver, serviceFilter);
         }
      }
      if (playlistReceiver == null)
      {
         /*
         ** Set up our PlaylistManager receiver.
         */
         serviceFilter = new IntentFilter(LOADED_STATUS);
         serviceFilter.addAction(NOT_LOADED_STATUS);
         serviceFilter.addAction(SAVED_STATUS);
         serviceFilter.addAction(EXPANDED_STATUS);
         serviceFilter.addAction(ERROR_STATUS);

         serviceFilter.addCategory(Intent.CATEGORY_DEFAULT);
         playlistReceiver = new PlaylistManagerReceiver();

         if (playlistReceiver != null)
         {
            broadcastManager.registerReceiver(playlistReceiver, serviceFilter);
         }
      }
      // Brings the controls up to date straight away, even before the service connection arrives.
      updateControls();
   }

   /**
    * Saves an expandable list unless the manager is busy, then cancels the sync task, unbinds both
    * services and unregisters the receivers.
    */
   @Override
   public void onStop()
   {
      super.onStop();

      if (playlistExpandable && !Audio604193_PlaylistManager.isBusy(this))
      {        
         savePlaylist();
      }

      if (cacheSyncTask != null)
      {
         cacheSyncTask.cancel(true);
         cacheSyncTask = null;
      }

      if (cacheBound)
      {
         unbindService(cacheConnection);
         cacheBound = false;
      }

      // Also unbinds a connection still pending, since bindService was already called for it.
      if (bindPending || serviceBound)
      {
         unbindService(playerConnection);

         serviceBound = false;
         bindPending = false;
      }

      if (serviceReceiver != null)
      {
         broadcastManager.unregisterReceiver(serviceReceiver);

         serviceReceiver = null;
      }
      if (ringtoneReceiver != null)
      {
         broadcastManager.unregisterReceiver(ringtoneReceiver);

         ringtoneReceiver = null;
      }
      if (playlistReceiver != null)
      {
         broadcastManager.unregisterReceiver(playlistReceiver);

         playlistReceiver = null;
      }
      // Cached views are dropped so the next start looks them up again.
      trackTitleView = null;
      seekBar = null;

      stopRefreshAnimation();
   }
}
