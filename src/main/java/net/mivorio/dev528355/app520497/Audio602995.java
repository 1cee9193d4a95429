/*
 * Shows one playlist of audio tracks and controls its playback through a bound AudioService, while
 * a bound AudioCacheService supplies download and cache state for the rows. onCreate takes the
 * playlist from Audio602995_PlaylistManager, builds it from resource arrays, or asks the manager
 * to load or expand it. onStart binds both services and registers three local broadcast receivers,
 * and onStop saves, cancels, unbinds and unregisters in turn. The playlist, audioService and
 * cacheService fields are shared by the connections, the receivers, the click handlers and
 * CacheSyncTask, and most UI updates apply only while isServiceOnPlaylist holds. Shuffle and
 * repeat modes persist in a named SharedPreferences file; list position and track-info dialog
 * state persist separately.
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

/**
 * Handles the transport buttons itself and also serves as PlaylistAdapter's item-click and
 * context-menu listener, which is why refreshList passes this activity to the adapter three times.
 */
public class Audio602995 extends MivorioActivity
    implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {
  private static boolean initialized = true;
  /**
   * One policy object for every instance of this screen; shouldShowAds asks it with the fixed key
   * "none".
   */
  private static MivorioActivity.AdPolicy adPolicy = new MivorioActivity.AdPolicy();
  /**
   * Holds the last background colour that applyColors received, other than the -1 sentinel.
   */
  private int backgroundColor;
  /**
   * Mirrors the text last set on the title line, even when that view could not be found. Checks
   * against the no_track string decide whether a new title may replace it, and onSaveInstanceState
   * stores it.
   */
  private String statusText;

  @Override
  protected final void applyColors(int backgroundColor, int textColor) {
    // A background of -1 keeps the current colour, but the text colour is still applied. Because
    // applyTheme also reads -1 as "take the colour from the toolbar theme", a -1 text colour falls
    // back to the theme.
    if (backgroundColor != -1) {
      this.backgroundColor = backgroundColor;
      LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
      if (musicControls != null) {
        musicControls.setBackgroundColor(this.backgroundColor);
      }
    }
    applyTheme(textColor);
  }

  @Override
  public final String[] getActivityClasses() {
    // The list of activity class names comes from a string-array resource and is not built in
    // code.
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected final String getActivityType() {
    return "Audio";
  }

  @Override
  protected final String getActivityTitle() {
    return getString(R.string.Audio602995_activity_title);
  }

  @Override
  protected final boolean shouldShowAds() {
    return adPolicy.isAllowed(this, "none");
  }

  @Override
  protected final void setContentLayout() {
    setContentView(R.layout.audio_main);
  }

  @Override
  public final void refreshAds() {
    super.refreshAds();
    // The base class refreshes its own ads first, then the banner in this screen's content area is
    // loaded again.
    AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
  }

  /**
   * Set from the binder in onServiceConnected and used for every playback command. It stays set
   * after a disconnect and is dropped only in onDestroy, so most callers still check it for null.
   */
  private AudioService audioService;
  /**
   * onStart sets this to true as soon as bindService is called, before the connection arrives, so
   * onStop unbinds even when the cache service never connected.
   */
  private boolean cacheBound;
  private AudioCacheService cacheService;
  /**
   * The running cache reconciliation. A new task is created on each cache connection, and onStop
   * cancels it.
   */
  private CacheSyncTask cacheSyncTask;
  /**
   * Obtained in onCreate; onStart registers the receivers through it and onStop unregisters them,
   * so it must exist before the first onStart.
   */
  private LocalBroadcastManager broadcastManager;
  private SetRingtoneReceiver ringtoneReceiver;
  private AudioServiceReceiver audioServiceReceiver;
  private PendingTask pendingTask;

  /**
   * Registered in onStart for the ringtone-set and ringtone-error actions and unregistered in
   * onStop.
   */
  public class SetRingtoneReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (!"net.mivorio.dev528355.app520497.SetRingtoneService.RINGTONE_SET".equals(action)) {
        "net.mivorio.dev528355.app520497.SetRingtoneService.ERROR".equals(action);
      }
    }
  }

  /**
   * Passed to TrackLabels.getLabel only when share text comes out empty; nothing here changes it
   * from -1.
   */
  int currentIndex = -1;
  private Playlist playlist;
  /**
   * Together with pendingTrack, this remembers which sound request and which track are waiting on
   * a permission or a settings screen. -1 in either means none; every decline, cancel or
   * completion resets both.
   */
  private int pendingRequest = -1;
  private int pendingTrack = -1;

  /**
   * Checked before a track is handed to SetRingtoneService, which needs shared storage.
   */
  private static boolean isExternalStorageMounted() {
    return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context context, Intent intent) {
    }
  }

  /**
   * Before Android M the write-settings permission is granted at install time, so only M and later
   * ask the system.
   */
  private boolean canWriteSettings() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      return Settings.System.canWrite(this);
    }
    return true;
  }

  /**
   * Stores the request first, because the answer comes back later in onActivityResult, which reads
   * pendingRequest and pendingTrack to carry on with saveTrackAs.
   */
  private void requestWriteSettings(int requestCode, int position) {
    pendingRequest = requestCode;
    pendingTrack = position;
    showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
      @Override public final void onClick(DialogInterface dialog, int which) {
        switch (which) {
          case DialogInterface.BUTTON_POSITIVE: {
            // Opens the system page where the user grants write-settings access for this package;
            // the result comes back tagged with REQUEST_WRITE_SETTINGS.
            Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
            intent.setData(Uri.parse("package:net.mivorio.dev528355.app520497"));
            startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
            break;
          }
          case DialogInterface.BUTTON_NEGATIVE:
          // Cancel and any other button drop the waiting request, as the cancel listener below
          // also does, so a later settings result does not act on it.
          default:
            pendingRequest = -1;
            pendingTrack = -1;
            break;
        }
      }
    }, new DialogInterface.OnCancelListener() {
      @Override public final void onCancel(DialogInterface dialog) {
        pendingRequest = -1;
        pendingTrack = -1;
      }
    });
  }

  /**
   * Read again from the podcast preferences on every onStart.
   */
  private PlayerType playerType = PlayerType.STREAM;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  private Toast toast = null;
  /**
   * Both colours start as the same opaque-ish white and are overwritten by applyTheme from the
   * theme or from applyColors.
   */
  private int activeColor = 0xdfffffff;
  private int inactiveColor = 0xdfffffff;
  /**
   * True only between onServiceConnected and a disconnect or onStop. bindRequested marks a
   * bindService call still in flight, so onStart does not bind twice and onStop still unbinds
   * before the connection has arrived.
   */
  private boolean serviceBound = false;
  private boolean bindRequested = false;
  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView totalTimeView;
  private TextView titleView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  /**
   * Null when the options menu has not been built or the refresh item was removed; startProgress
   * then falls back to the progressVisible flag.
   */
  private MenuItem refreshItem;
  /**
   * Decides whether onCreateOptionsMenu keeps the refresh item. It is set when the playlist is
   * expandable, and kept across recreation through the saved state.
   */
  private boolean refreshNeeded;
  private PlaylistManagerReceiver playlistReceiver;
  /**
   * True when the resource arrays describe a playlist that the manager service must expand.
   * onRestart and onStop act on playlist files only in that case.
   */
  private boolean playlistExpandable;
  /**
   * onCreate always resets this to false; refreshList and onServiceConnected play track 0 when it
   * is set.
   */
  private boolean autoPlayFirst;

  /**
   * Runs off the UI thread after the cache service connects. It walks the playlist and brings each
   * cache record in line with the files on disk and with the player's current item, then returns
   * true when any record changed, so onPostExecute can redraw the list. The activity field must be
   * assigned before execute, because doInBackground reads every input through it.
   */
  final class CacheSyncTask extends AsyncTask {
    Audio602995 activity;

    @Override protected final Object doInBackground(Object[] values) {
      Playlist currentPlaylist = activity.playlist;
      AudioService player = activity.audioService;
      boolean updated = false;
      if (currentPlaylist != null && activity.cacheService != null) {
        // Both flags come from the same setting. When caching is off, hasFile is always false
        // below, so every downloaded entry is marked not downloaded.
        boolean syncCachedFiles = CacheSettings.isEnabled();
        boolean syncQueuedFiles = CacheSettings.isEnabled();
        if (player != null) {
          // When the player holds another playlist, current becomes the empty item, so no row here
          // counts as current and any row still marked playing is stopped.
          boolean playlistMatch = currentPlaylist.isSameAs(player.getPlaylist());
          AudioItem current = playlistMatch ? player.getCurrentItem() : AudioItem.empty();
          int playlistSize = currentPlaylist.size();
          // isCancelled is checked on each pass, so the cancel(true) in onStop ends the walk at
          // the next item.
          for (int index = 0; index < playlistSize && !isCancelled(); ++index) {
            AudioItem item = currentPlaylist.getItem(index);
            if (item != null) {
              String uri = item.uri;
              boolean isCurrent = item.matches(current);
              // Only entries the cache knows about are reconciled. The record's downloaded flag
              // and its DOWNLOADED state are checked separately, because they can disagree.
              if (activity.cacheService.isDownloaded(uri)) {
                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                // Flagged as downloaded but the file is gone or caching is off: the flag is
                // cleared.
                if (cacheItem.downloaded) {
                  boolean hasFile = syncCachedFiles && activity.hasLocalFile(cacheItem.fileName);
                  if (!hasFile) {
                    activity.cacheService.setDownloaded(uri, false);
                    updated = true;
                  }
                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                  boolean hasFile = syncCachedFiles && activity.hasLocalFile(cacheItem.fileName);
                  if (hasFile) {
                    activity.cacheService.setDownloaded(uri, true);
                  } else {
                    activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                  }
                  updated = true;
                }
                CacheItem.CacheState state = cacheItem.state;
                // A queued entry resumes downloading only for cacheable tracks that are not live
                // streams.
                if (syncQueuedFiles && state == CacheItem.CacheState.QUEUED) {
                  if (item.isCacheable() && !item.type.isLiveStream()) {
                    activity.cacheService.downloadFile(item.uri);
                  }
                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                    && (!playlistMatch || !isCurrent)) {
                  activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                  updated = true;
                }
              }
              // The player's current item takes the player's state. For example, a playing,
              // non-streaming player gives PLAYING. A player that is neither playing nor paused
              // leaves the status untouched through continue.
              if (playlistMatch && isCurrent) {
                CacheItem.CacheState newState;
                if (player.isPlaying()) {
                  if (player.isStreaming()) {
                    newState = CacheItem.CacheState.STREAMING;
                  } else {
                    newState = CacheItem.CacheState.PLAYING;
                  }
                } else {
                  if (!player.isPaused()) {
                    continue;
                  }
                  newState = CacheItem.CacheState.PAUSED;
                }
                activity.cacheService.setStatus(uri, newState);
                updated = true;
              }
            }
          }
        } else {
          int playlistSize = currentPlaylist.size();
          for (int index = 0; index < playlistSize && !isCancelled(); ++index) {
            AudioItem item = currentPlaylist.getItem(index);
            if (item != null) {
              String uri = item.uri;
              if (activity.cacheService.isDownloaded(uri)) {
                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                if (cacheItem.downloaded) {
                  // A consistent entry is skipped, so updated stays false for it and the list is
                  // not redrawn for nothing.
                  if (syncCachedFiles && activity.hasLocalFile(cacheItem.fileName)) {
                    continue;
                  }
                  activity.cacheService.setDownloaded(uri, false);
                } else {
                  // Entries in any state other than DOWNLOADED need no repair here.
                  if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                    continue;
                  }
                  if (syncCachedFiles && activity.hasLocalFile(cacheItem.fileName)) {
                    activity.cacheService.setDownloaded(uri, true);
                  } else {
                    activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                  }
                }
                // Reached only after one of the repairs above changed the record.
                updated = true;
              }
            }
          }
        }
      }
      return updated;
    }

    @Override protected final void onCancelled() {
    }

    @Override protected final void onPostExecute(Object result) {
      // A cancelled task does not touch the list, since onStop may already have detached the
      // screen.
      if (!isCancelled() && (Boolean)result && activity.recyclerView != null) {
        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }

  // Toggles the current time label on and off while playback is paused.
  private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
    // Each tick shows or hides the label, then flips the flag. blinkVisible starts false, so the
    // first tick hides the label and the second shows it again.
    @Override public final void run() {
      if (currentTimeView != null) {
        currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
        blinkVisible = !blinkVisible;
      }
    }
  });
  private boolean blinkVisible = false;

  /**
   * Created on the thread that builds the activity, so runnables posted from track-info callbacks
   * run on the UI thread.
   */
  private final Handler handler = new Handler();
  /**
   * Screen rotation read in onCreate from the default display.
   */
  private int lastRotation = -1;
  /**
   * Track index asked for through the "AutoPlayTrack" intent extra; -1 means none. It is consumed
   * once by refreshList or onServiceConnected, whichever finds both the playlist and the service.
   */
  private int autoPlayTrack = -1;

  /**
   * A named preferences file holds the shuffle and repeat modes. It is separate from
   * getPreferences, which keeps the list position for this activity only.
   */
  private SharedPreferences getAppPrefs() {
    return getSharedPreferences("net.mivorio.dev528355.app520497.AudioActivity", MODE_PRIVATE);
  }

  /**
   * Builds share text as "title (artist, album, year)", leaving out empty parts and appending the
   * uri when the item has a URL. For example, title "Song", artist "A" and year "1999" with no URL
   * give "Song (A, 1999)". With no title, the uri alone is used. A null item still yields the
   * listening_to format with empty text.
   */
  private String getListeningText(AudioItem item) {
    String text = "";
    if (item != null) {
      String title = item.title;
      if (title != null && title.length() > 0) {
        String artist = item.artist;
        String album = item.album;
        String year = item.year;
        boolean hasArtist = artist != null && artist.length() > 0;
        boolean hasAlbum = album != null && album.length() > 0;
        boolean hasYear = year != null && year.length() > 0;
        if (hasArtist || hasAlbum || hasYear) {
          String info = title;
          info += " (";
          if (hasArtist) {
            info += artist;
            if (hasAlbum) {
              info += ", ";
              info += album;
            }
            if (hasYear) {
              info += ", ";
              info += year;
            }
          } else if (hasAlbum) {
            info += album;
            if (hasYear) {
              info += ", ";
              info += year;
            }
          } else if (hasYear) {
            info += year;
          }
          info += ")";
          title = info;
        }
        if (item.hasUrl()) {
          String separator = title.length() > 0 ? " " : "";
          text = title + separator + item.uri;
        } else {
          text = title;
        }
      } else {
        if (item.uri != null && item.uri.length() > 0) {
          text = item.uri;
        }
      }
    }
    return getString(R.string.listening_to, text);
  }

  /**
   * The saved preference wins. Because readSavedShuffle defaults to SEQUENTIAL, the playlist,
   * service and SEQUENTIAL fallbacks apply only when no preferences object is returned.
   */
  private Playlist.ShuffleMode getShuffleMode() {
    Playlist.ShuffleMode mode = readSavedShuffle();
    if (mode == null) {
      if (playlist != null) {
        mode = playlist.shuffleMode;
      } else if (audioService != null) {
        mode = audioService.getShuffleMode();
      } else {
        mode = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }
    return mode;
  }

  private Playlist.ShuffleMode readSavedShuffle() {
    Playlist.ShuffleMode mode = null;
    SharedPreferences prefs = getAppPrefs();
    if (prefs != null) {
      String prefix = Playlist.ShuffleMode.SEQUENTIAL.name();
      // valueOf throws IllegalArgumentException if the stored text is not the name of a
      // ShuffleMode constant.
      mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", prefix));
    }
    return mode;
  }

  /**
   * Scrolls to the stored first row, or to row 0 when nothing was stored. refreshList calls it
   * after each adapter change.
   */
  private void restoreListPosition() {
    SharedPreferences settings = getPreferences(MODE_PRIVATE);
    if (settings != null) {
      int index = settings.getInt("listIndex", 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(index);
      }
    }
  }

  private void saveListPosition() {
    if (layoutManager != null) {
      // The layout manager returns -1 when no row is fully visible, for example during layout;
      // position 0 is stored instead.
      int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (firstVisible == -1) {
        firstVisible = 0;
      }
      SharedPreferences settings = getPreferences(MODE_PRIVATE);
      if (settings != null) {
        SharedPreferences.Editor editor = settings.edit();
        if (editor != null) {
          editor.putInt("listIndex", firstVisible);
          if (playlist != null) {
            editor.putString("playerState", playlist.playerState.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
          }
          // commit writes synchronously, so the values are on disk before onPause returns.
          editor.commit();
        }
      }
    }
  }

  /**
   * Hands the manager an empty playlist that carries the current modes, then asks the manager
   * service to fill it from the resource arrays and save the result. The answer comes back as
   * PLAYLIST_EXPANDED or ERROR in PlaylistManagerReceiver, which stops the spinner started here.
   */
  private void expandPlaylist() {
    Intent expand = new Intent("net.mivorio.dev528355.app520497.Audio602995.PlaylistManager.action.EXPAND", null,
        getApplicationContext(), Audio602995_PlaylistManager.class);
    Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
    // Uses the same id string as the playlist built from resources in onCreate.
    builder.id = "Audio602995/playlist_58";
    builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
    builder.shuffleMode = getShuffleMode();
    builder.repeatMode = getRepeatMode();
    builder.name = getClass().getName();
    Audio602995_PlaylistManager.setCurrentPlaylist(builder.build());
    expand.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.FILES_RES_ID", R.array.Audio602995_track_files);
    expand.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio602995_track_titles);
    expand.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio602995_track_descriptions);
    expand.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio602995_track_types);
    expand.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.FILENAME", "Audio602995_playlist.json");
    expand.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(expand);
    startProgress();
  }

  /**
   * Creates the adapter on first use and afterwards only swaps its playlist, then tries any
   * pending autoplay. A track is played only when the service is stopped, or paused on another
   * playlist, so a paused session on this playlist is not restarted.
   */
  private void refreshList() {
    if (recyclerView == null) {
      return;
    }
    if (recyclerView.getAdapter() == null) {
      recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio602995));
    } else {
      PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(playlist);
      }
    }
    restoreListPosition();
    // Without both a playlist and a bound service, autoplay waits; onServiceConnected repeats the
    // same check once the service arrives.
    if (playlist == null || audioService == null) {
      return;
    }
    // autoPlayTrack is consumed whether or not it played. For example, with track 3 requested and
    // the service paused on this same playlist, nothing plays and the request becomes -1.
    if (autoPlayTrack >= 0) {
      boolean serviceInsync = playlist.isSameAs(audioService.getPlaylist());
      if (audioService.isStopped() || (audioService.isPaused() && !serviceInsync)) {
        playTrack(autoPlayTrack);
      }
      autoPlayTrack = -1;
    } else if (autoPlayFirst) {
      boolean serviceInsync = playlist.isSameAs(audioService.getPlaylist());
      if (audioService.isStopped() || (audioService.isPaused() && !serviceInsync)) {
        playTrack(0);
      }
    } else {
      // When nothing was requested, autoPlayFirst is left as it is.
      return;
    }
    autoPlayFirst = false;
  }

  /**
   * Same precedence as getShuffleMode: since readSavedRepeat defaults to OFF, the fallbacks apply
   * only when there is no preferences object.
   */
  private Playlist.RepeatMode getRepeatMode() {
    Playlist.RepeatMode mode = readSavedRepeat();
    if (mode == null) {
      if (playlist != null) {
        mode = playlist.repeatMode;
      } else if (audioService != null) {
        mode = audioService.getRepeatMode();
      } else {
        mode = Playlist.RepeatMode.OFF;
      }
    }
    return mode;
  }

  private Playlist.RepeatMode readSavedRepeat() {
    Playlist.RepeatMode mode = null;
    SharedPreferences prefs = getAppPrefs();
    if (prefs != null) {
      String prefix = Playlist.RepeatMode.OFF.name();
      // Throws IllegalArgumentException if the stored text is not the name of a RepeatMode
      // constant.
      mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", prefix));
    }
    return mode;
  }

  /**
   * Gate for most UI updates and receiver handling: the bound service must be playing a list that
   * isSameAs this screen's playlist.
   */
  private boolean isServiceOnPlaylist() {
    return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
  }

  /**
   * Takes the service from the binder, redraws the controls, then reconciles the two playlists and
   * runs any pending autoplay.
   */
  private ServiceConnection serviceConnection = new ServiceConnection() {
    @Override public final void onServiceConnected(ComponentName className, IBinder service) {
      ServiceBinder binder = (ServiceBinder)service;
      audioService = (AudioService)binder.serviceRef.get();
      serviceBound = true;
      // Runs before the playlist reconciliation below, so a matching playlist shows its position
      // right away.
      refreshPlaybackUi();
      // Paused playback on this playlist resumes the blinking time label that onStop left behind.
      if (audioService != null && isServiceOnPlaylist()
          && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
        if (blinkTimer != null) {
          blinkTimer.start();
        }
      }
      if (playlist != null && audioService != null) {
        Playlist servicePlaylist = audioService.getPlaylist();
        // An empty service adopts this screen's playlist, without starting playback and with the
        // retry count reset.
        if (servicePlaylist == null || servicePlaylist.size() == 0) {
          audioService.setPlaylist(playlist);
          audioService.retryCount = 0;
          audioService.setAutoStart(false);
        } else {
          // When both describe the same playlist, the activity switches to the service's instance,
          // so current index and state are read from the object the service changes.
          if (playlist.isSameAs(servicePlaylist)) {
            playlist = servicePlaylist;
            audioService.retryCount = 0;
            audioService.setAutoStart(false);
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
              adapter.setPlaylist(servicePlaylist);  // Refresh with latest playlist
            }
          }
        }
        // Same stopped-or-paused-elsewhere check as refreshList. The request is consumed and
        // autoPlayFirst is cleared either way.
        if (autoPlayTrack >= 0) {
          boolean serviceInsync = playlist.isSameAs(audioService.getPlaylist());
          if (audioService.isStopped() || (audioService.isPaused() && !serviceInsync)) {
            playTrack(autoPlayTrack);
          }
          autoPlayTrack = -1;
          autoPlayFirst = false;
        } else if (autoPlayFirst) {
          playTrack(0);
          autoPlayFirst = false;
        }
      }
      // Redrawn here because getShuffleMode and getRepeatMode can fall back to the service's
      // modes, which were unknown before the connection.
      updateShuffleIndicator(getShuffleMode());
      updateRepeatIndicator(getRepeatMode());
    }

    // Only the flag is cleared. audioService keeps its reference and bindRequested stays set, so
    // onStop still calls unbindService.
    @Override public final void onServiceDisconnected(ComponentName className) {
      serviceBound = false;
    }
  };

  /**
   * Takes the cache service from the binder, selects and merges its data files, then starts a new
   * CacheSyncTask on this activity.
   */
  private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override public final void onServiceConnected(ComponentName className, IBinder service) {
      ServiceBinder binder = (ServiceBinder)service;
      cacheService = (AudioCacheService)binder.serviceRef.get();
      cacheBound = true;
      // The cache file is selected and merged before the sync task starts, so the task reads the
      // records only after both calls.
      cacheService.setCurrentFile("audio_cache.dat");
      cacheService.mergeAndDelete("Audio602995_cache.dat");
      cacheSyncTask = new CacheSyncTask();
      cacheSyncTask.activity = Audio602995.this;
      cacheSyncTask.execute();
    }

    // cacheService keeps its reference, so code that checks it for null still sees the old
    // service.
    @Override public final void onServiceDisconnected(ComponentName className) {
      cacheBound = false;
      pendingTask = null;
    }
  };
  /**
   * Copies the service position to the seek bar and time label once a second, rescheduling itself
   * only while the service plays, so the chain stops after a pause or stop. A position of -1 shows
   * "0:00".
   */
  private Runnable progressUpdater = new Runnable() {
    @Override public final void run() {
      // onStop sets seekBar to null, so a tick that is still pending returns here and the chain
      // ends.
      if (audioService == null || seekBar == null) {
        return;
      }
      int position = audioService.getPosition();
      if (position != -1) {
        seekBar.setProgress(position);
        setCurrentTime(TimeFormatter.format(position));
      } else {
        seekBar.setProgress(position);
        setCurrentTime("0:00");
      }
      if (audioService.isPlaying()) {
        seekBar.postDelayed(this, 1000L);
      }
    }
  };

  /**
   * With a refresh item, its action view is expanded at once. Without one, progressVisible records
   * the request, and onCreateOptionsMenu starts the spinner when the item exists.
   */
  private void startProgress() {
    boolean visible = true;
    if (refreshItem != null) {
      MenuItemCompat.expandActionView(refreshItem);
      visible = false;
    }
    progressVisible = visible;
  }

  /**
   * Also clears the pending flag, so a menu built later does not start the spinner again.
   */
  private void stopProgress() {
    if (refreshItem != null) {
      MenuItemCompat.collapseActionView(refreshItem);
    }
    progressVisible = false;
  }

  /**
   * Looks up the seek bar again on every call, because onStop clears the cached view. When the
   * service is missing or plays another list, the controls reset to the no-track state; otherwise
   * duration, position, title and buttons are taken from the service and user seeks are forwarded.
   */
  private void refreshPlaybackUi() {
    seekBar = (SeekBar)findViewById(R.id.seekbar);
    if (seekBar == null) {
      return;
    }
    if (audioService == null || !isServiceOnPlaylist()) {
      seekBar.setEnabled(false);
      seekBar.setProgress(0);
      updatePlayPauseButtons(false);
      setCurrentTime("0:00");
      setTotalTime("0:00");
      setTrackTitle(getString(R.string.no_track));
      resetTitleBlink();
      // recyclerView is set in onCreate before any call can reach here; the list is redrawn so row
      // states drop the playing marks.
      RecyclerView.Adapter adapter = recyclerView.getAdapter();
      if (adapter != null) {
        adapter.notifyDataSetChanged();
      }
      return;
    }
    seekBar.setEnabled(true);
    // Set the duration of the current track, if there is one, and the
    // position within the track, and the current title.  If there isn't a
    // track, set the position to 0.
    if (audioService.hasTrack()) {
      seekBar.setMax(audioService.getDuration());
      // The title is replaced only when none is shown or it reads no_track, so now-playing text
      // from broadcasts is kept. playTrack sets titleView to null, which forces this refresh to
      // take the new track's title.
      if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
        setTrackTitle(audioService.getTrackTitle());
      }
      // The service reports -1 when it has no position; the bar and label then show zero.
      int position = audioService.getPosition();
      if (position != -1) {
        seekBar.setProgress(position);
        setCurrentTime(TimeFormatter.format(position));
      } else {
        seekBar.setProgress(0);
        setCurrentTime("0:00");
      }
      // A duration of -1 shows as "0:00"; otherwise TimeFormatter renders it.
      int duration = audioService.getDuration();
      String durationStr = (duration != -1) ?
          TimeFormatter.format(duration) : "0:00";
      String formattedDuration = durationStr;
      setTotalTime(formattedDuration);
      // If it's playing, start the progress bar updater too.
      if (audioService.isPlaying()) {
        seekBar.postDelayed(progressUpdater, 1000L);
      }
    } else {
      // If a track hasn't been loaded yet
      seekBar.setProgress(0);
    }
    // The listener is replaced on each refresh. Only touches by the user seek, and only while the
    // service plays this playlist; the label follows the thumb either way.
    seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
      @Override public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (fromUser && audioService != null) {
          if (isServiceOnPlaylist()) {
            audioService.seekTo(progress);
          }
          setCurrentTime(TimeFormatter.format(progress));
        }
      }

      @Override public final void onStartTrackingTouch(SeekBar seekBar) {
      }

      @Override public final void onStopTrackingTouch(SeekBar seekBar) {
      }
    });
    updatePlayPauseButtons(audioService.isPlaying());
  }

  /**
   * Publishes the activity's playlist to the manager, then asks the manager service to write it to
   * the JSON file. The receiver takes no action on the PLAYLIST_SAVED reply.
   */
  private void savePlaylistToFile() {
    Intent save = new Intent("net.mivorio.dev528355.app520497.Audio602995.PlaylistManager.action.SAVE", null, this,
        Audio602995_PlaylistManager.class);
    save.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.FILENAME", "Audio602995_playlist.json");
    Audio602995_PlaylistManager.setCurrentPlaylist(playlist);
    startService(save);
  }

  /**
   * The blink timer may have left the label invisible, so after stopping it the label is made
   * visible again.
   */
  private void resetTitleBlink() {
    if (blinkTimer == null || currentTimeView == null) {
      return;
    }
    blinkTimer.stop();
    currentTimeView.setVisibility(View.VISIBLE);
  }

  /**
   * Applies playback broadcasts from the service to the controls. A broadcast is ignored unless
   * the service is on this playlist, so playback from another list does not change this screen.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (!isServiceOnPlaylist()) {
        return;
      }
      if ("net.mivorio.dev528355.app520497.broadcast.STATE_CHANGED".equals(action)) {
        String stateString = intent.getStringExtra("net.mivorio.dev528355.app520497.extra.STATE");
        intent.getIntExtra("net.mivorio.dev528355.app520497.extra.PLAYER_TYPE", 0);
        // A missing or unknown state string makes valueOf throw, so the service must always send
        // the extra.
        AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
        switch (state) {
          case Stopped:
            // seekBar is null after onStop until refreshPlaybackUi runs, so it is looked up again
            // here.
            if (seekBar == null) {
              seekBar = (SeekBar)findViewById(R.id.seekbar);
            }
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTime("0:00");
            updatePlayPauseButtons(false);
            resetTitleBlink();
            // A stopped player blanks the title, unless the title already reads no_track.
            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
              setTrackTitle("");
            }
            break;
          // The pause button appears while the track prepares, and any blinking from an earlier
          // pause stops.
          case Preparing:
            if (audioService != null) {
              setTrackTitle(audioService.getTrackTitle());
            }
            updatePlayPauseButtons(true);
            resetTitleBlink();
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTime("0:00");
            break;
          case Playing:
            // A full refresh sets the new duration and starts the once-a-second progress ticks.
            refreshPlaybackUi();
            updatePlayPauseButtons(true);
            resetTitleBlink();
            break;
          case Paused:
            updatePlayPauseButtons(false);
            if (blinkTimer != null) {
              blinkTimer.start();
            }
            break;
          default:
            break;
        }
        // Every state change redraws the list, so row icons follow the player.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else if ("net.mivorio.dev528355.app520497.broadcast.POSITION_CHANGED".equals(action)) {
        if (seekBar != null) {
          int position = intent.getIntExtra("net.mivorio.dev528355.app520497.extra.SEEK_POSITION", 0);
          seekBar.setProgress(position);
          setCurrentTime(TimeFormatter.format(position));
        }
      } else if ("net.mivorio.dev528355.app520497.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        String text = intent.getStringExtra("net.mivorio.dev528355.app520497.extra.NOW_PLAYING_TEXT");
        if (text == null || text.length() == 0) {
          text = getString(R.string.no_track);
        } else {
          if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
              statusText != null && !statusText.equals(getString(R.string.no_track))) {
            text = "";
          }
        }
        setTrackTitle(text);
      } else if (!"net.mivorio.dev528355.app520497.broadcast.TRACK_CHANGED".equals(action)
          && "net.mivorio.dev528355.app520497.broadcast.ERROR".equals(action)) {
        String errorMessage = intent.getStringExtra("net.mivorio.dev528355.app520497.extra.ERROR_MESSAGE");
        if (errorMessage != null) {
          setTrackTitle(errorMessage);
        }
      }
    }
  }

  /**
   * Marks the index as current even when playback cannot start, then hands the playlist to the
   * service and sends a play command for that index. The item comes from the adapter, so
   * refreshList must have set one up. When the service is not bound yet, the same intent is used
   * to bind.
   */
  private void playTrack(int index) {
    if (playlist != null) {
      playlist.setCurrentIndex(index);
    }
    AudioItem audioItem = null;
    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
    if (adapter != null) {
      audioItem = (AudioItem)adapter.getItem(index);
    }
    if (audioItem == null || audioService == null) {
      return;
    }
    audioService.setPlaylist(playlist);
    audioService.retryCount = 0;
    audioService.setAutoStart(false);
    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
    intent.putExtra("net.mivorio.dev528355.app520497.extra.TRACK_INDEX", index);
    startService(intent);
    // Dropping the cached view forces refreshPlaybackUi to replace the title with the new track's.
    titleView = null;
    if (!serviceBound) {
      bindRequested = true;
      bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    } else {
      refreshPlaybackUi();
    }
  }

  @Override protected void onUserLeaveHint() {
  }

  /**
   * Finds the view once and caches it; onStop does not clear this one.
   */
  private void setTotalTime(String time) {
    if (totalTimeView == null) {
      totalTimeView = (TextView)findViewById(R.id.time_total);
    }
    if (totalTimeView != null) {
      totalTimeView.setText(time);
    }
  }

  /**
   * statusText is updated even when the view is missing, so the saved state still holds the latest
   * title.
   */
  private void setTrackTitle(String title) {
    statusText = title;
    if (titleView == null) {
      titleView = (TextView)findViewById(R.id.track_title);
    }
    if (titleView != null) {
      titleView.setText(title);
    }
  }

  /**
   * SEQUENTIAL and any unexpected mode restore the plain shuffle icon and dim it; SHUFFLE keeps
   * the drawable and takes the active colour.
   */
  private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
    int color;
    ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (shuffleIndicator != null) {
      switch (mode) {
        default:
        case SEQUENTIAL:
          shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          color = inactiveColor;
          break;
        case SHUFFLE:
          color = activeColor;
          break;
      }
      shuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * OFF and ALL_TRACKS use the plain repeat icon and ONE_TRACK the repeat-one icon; the closing
   * colour filter dims only OFF.
   */
  private void updateRepeatIndicator(Playlist.RepeatMode mode) {
    ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
    if (repeatIndicator != null) {
      int color;
      switch (mode) {
        default:
        case OFF:
          repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          color = inactiveColor;
          break;
        case ALL_TRACKS:
          repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
          color = activeColor;
          break;
        case ONE_TRACK:
          repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
          color = activeColor;
          break;
      }
      repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * Shuffles this screen's playlist, then the service's. The service list is shuffled only when
   * its order now differs from this one's, so a single instance shared by both is not shuffled
   * twice. The mode is stored with commit and announced only when a message is given.
   */
  private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
    if (playlist != null) {
      playlist.shuffleMode = mode;
      if (mode == Playlist.ShuffleMode.SHUFFLE) {
        playlist.shuffle();
      }
    }
    Playlist servicePlaylist = null;
    if (audioService != null) {
      servicePlaylist = audioService.getPlaylist();
    }
    if (servicePlaylist != null) {
      servicePlaylist.shuffleMode = mode;
      if (mode == Playlist.ShuffleMode.SHUFFLE) {
        if (playlist == null || !servicePlaylist.hasSameOrder(playlist)) {
          servicePlaylist.shuffle();
        }
      }
    }
    updateShuffleIndicator(mode);
    SharedPreferences prefs = getAppPrefs();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("PLAYLIST_MODE", mode.name());
        editor.commit();
      }
    }
    if (message != null && message.length() > 0) {
      showToast(message);
    }
  }

  /**
   * The service is updated before the local playlist, then the indicator and the stored preference
   * follow.
   */
  private void setRepeatMode(Playlist.RepeatMode mode, String message) {
    if (audioService != null) {
      audioService.setRepeatMode(mode);
    }
    if (playlist != null) {
      playlist.repeatMode = mode;
    }
    updateRepeatIndicator(mode);
    SharedPreferences prefs = getAppPrefs();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", mode.name());
        editor.commit();
      }
    }
    if (message != null && message.length() > 0) {
      showToast(message);
    }
  }

  /**
   * The pause button shows only when playback is running and the service is on this playlist. For
   * example, while the service plays another screen's list, the play button shows.
   */
  private void updatePlayPauseButtons(boolean playing) {
    boolean isOnPlaylist = playing && isServiceOnPlaylist();
    if (playButton == null) {
      playButton = (ImageButton)findViewById(R.id.play);
    }
    if (playButton != null) {
      if (isOnPlaylist) {
        playButton.setVisibility(View.GONE);
      } else {
        playButton.setVisibility(View.VISIBLE);
      }
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton)findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      if (isOnPlaylist) {
        pauseButton.setVisibility(View.VISIBLE);
      } else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  /**
   * True when the string is present and differs from the remembered lastHtml value, which onCreate
   * restores from the saved state.
   */
  private boolean isNewHtml(String html) {
    return (html != null && !html.equals(lastHtml));
  }

  /**
   * False while no cache service is bound or the name is empty; otherwise checks whether the file
   * exists under the cache service's path for that name.
   */
  private boolean hasLocalFile(String fileName) {
    return cacheService != null && fileName != null && fileName.length() > 0
        && new File(cacheService.getCachePath(fileName)).exists();
  }

  /**
   * Asks the manager service to read the saved JSON playlist. The reply is PLAYLIST_LOADED, or
   * PLAYLIST_NOT_LOADED, which leads to expandPlaylist. onCreate and onRestart pass 86400000 ms,
   * which is 24 hours, and onCreate passes 0 while a track-info dialog is being restored.
   */
  private void loadPlaylist(long maxAgeMilliseconds) {
    Intent load = new Intent("net.mivorio.dev528355.app520497.Audio602995.PlaylistManager.action.LOAD", null, this,
        Audio602995_PlaylistManager.class);
    load.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.FILENAME", "Audio602995_playlist.json");
    load.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
    startService(load);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Must be set before onStart registers the receivers through it.
    broadcastManager = LocalBroadcastManager.getInstance(this);
    setActivityTitle(R.string.Audio602995_activity_title);
    // The controls are inflated into the stub with no inflated id, so the inflated layout keeps
    // its own view ids. It is hidden if inflation yields nothing.
    ViewStub controlsStub = (ViewStub)findViewById(R.id.music_controls);
    if (controlsStub != null) {
      controlsStub.setLayoutResource(R.layout.music_controls);
      controlsStub.setInflatedId(View.NO_ID);
      if (controlsStub.inflate() == null) {
        controlsStub.setVisibility(View.GONE);
      }
    }
    // Each transport view found here sends its clicks to onClick, which dispatches on the view id.
    if (playButton == null) {
      playButton = (ImageButton)findViewById(R.id.play);
    }
    if (playButton != null) {
      playButton.setOnClickListener(this);
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton)findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      pauseButton.setOnClickListener(this);
    }
    ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
    if (prevButton != null) {
      prevButton.setOnClickListener(this);
    }
    ImageButton nextButton = (ImageButton)findViewById(R.id.next);
    if (nextButton != null) {
      nextButton.setOnClickListener(this);
    }
    ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (shuffleIndicator != null) {
      shuffleIndicator.setOnClickListener(this);
    }
    ImageButton repeatIndicator = (ImageButton)findViewById(R.id.indicator_repeat);
    if (repeatIndicator != null) {
      repeatIndicator.setOnClickListener(this);
    }
    // The layout must contain this RecyclerView; several methods use it without a null check.
    recyclerView = (RecyclerView)findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);
    boolean restoringTrackInfo;
    // Brings back the track-info dialog state. restoringTrackInfo also becomes true when an info
    // lookup was still running, so the playlist reload below does not use a cached file.
    if (savedInstanceState != null) {
      restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      showingTrackInfo = restoringTrackInfo;
      lastHtml = savedInstanceState.getString("LastBad7Html");
      trackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
      if (trackInfoItem != null) {
        restoringTrackInfo = true;
      }
      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      statusText = savedInstanceState.getString("StatusText");
      if (statusText != null) {
        setTrackTitle(statusText);
      }
      // Restores the request to start the refresh spinner once the menu item exists.
      progressVisible = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    } else {
      restoringTrackInfo = false;
    }
    Intent intent = getIntent();
    if (intent != null) {
      // An "AutoPlayTrack" extra requests one track to play when both playlist and service are
      // ready.
      autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    }
    autoPlayFirst = false;
    // When the manager holds no playlist, an expandable one is loaded from its saved file and the
    // refresh action is kept; otherwise the playlist is built directly from the resource arrays
    // and shown at once.
    if (!Audio602995_PlaylistManager.hasPlaylist(this)) {
      playlistExpandable = Playlist.isExpandable(this, R.array.Audio602995_track_types, R.array.Audio602995_track_files);
      if (playlistExpandable) {
        refreshNeeded = true;
        loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
      } else {
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.id = "Audio602995/playlist_58";
        Playlist.PlaylistExpander resourceBuilder = builder.fromResources(this, R.array.Audio602995_track_files,
            R.array.Audio602995_track_titles, R.array.Audio602995_track_descriptions, R.array.Audio602995_track_types);
        resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        resourceBuilder.shuffleMode = getShuffleMode();
        resourceBuilder.repeatMode = getRepeatMode();
        resourceBuilder.name = getClass().getName();
        playlist = resourceBuilder.build();
        refreshList();
      }
    } else {
      // A recreated activity keeps its saved flags; a fresh start works out again whether the
      // playlist is expandable.
      if (savedInstanceState == null) {
        refreshNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Audio602995_track_types,
            R.array.Audio602995_track_files);
      }
      // Reuses the playlist the manager already holds, and shows the spinner if the manager is
      // still expanding it.
      playlist = Audio602995_PlaylistManager.getCurrentPlaylist();
      if (playlist != null) {
        refreshList();
      }
      if (Audio602995_PlaylistManager.isExpanding(this)) {
        startProgress();
      }
    }
    // The volume keys adjust media volume while this screen is shown.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null) {
      lastRotation = display.getRotation();
    }
    // -1 means the control colours are taken from the toolbar theme.
    applyTheme(-1);
  }

  @Override protected void onRestoreInstanceState(Bundle inState) {
    super.onRestoreInstanceState(inState);
  }

  private boolean retaining;

  @Override
  public void onPause() {
    super.onPause();
    // Saves the first visible row so the list reopens at the same place.
    saveListPosition();
    retaining = false;
  }

  @Override
  protected void onRestart() {
    super.onRestart();
    // Only expandable playlists are reloaded. An expanded but unsaved list is expanded again, and
    // a saved one is loaded again with the 24-hour age limit.
    if (playlistExpandable) {
      AdManager.refresh();
      PlaylistStatus status = Audio602995_PlaylistManager.getStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
        return;
      }
      if (status == PlaylistStatus.SAVED) {
        loadPlaylist(86400000L);
      }
    }
  }

  /**
   * Returns "audio_event", the activity type lower-cased with a suffix.
   */
  private static String eventName() {
    return "Audio".toLowerCase() + "_event";
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    // Each key here must match the one onCreate reads back.
    super.onSaveInstanceState(outState);
    if (trackInfoItem != null) {
      outState.putParcelable("GettingTrackInfo", trackInfoItem);
    }
    outState.putString("LastBad7Html", lastHtml);
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    // The scroll offset is taken only while the dialog is showing; otherwise the last stored value
    // is saved.
    if (showingTrackInfo && trackInfoView != null) {
      View scrollView = trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null) {
        trackInfoScrollY = scrollView.getScrollY();
        outState.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }
    outState.putString("TrackInfoTitle", trackInfoTitle);
    outState.putString("TrackInfoAlbum", trackInfoAlbum);
    outState.putString("TrackInfoArtist", trackInfoArtist);
    outState.putString("TrackInfoYear", trackInfoYear);
    outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    outState.putString("TrackInfoDescription", trackInfoDescription);
    outState.putBoolean("StartProgressWhenActionReady", progressVisible);
    outState.putBoolean("NeedRefreshAction", refreshNeeded);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    outState.putString("StatusText", statusText);
  }

  /**
   * Reacts to the manager service's results for this screen's playlist: loaded or expanded lists
   * replace the current one, a missing file leads to expansion, and expansion errors stop the
   * spinner.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("net.mivorio.dev528355.app520497.Audio602995.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // Worked out before the playlist is replaced: the service is updated only when it is bound
        // and holds no list or the same list as before. For example, a service playing another
        // screen's list keeps it.
        boolean syncService = true;
        if (audioService == null
            || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
          syncService = false;
        }
        // The modes are read before the playlist changes, because the fallbacks in getShuffleMode
        // and getRepeatMode read the current playlist.
        Playlist.RepeatMode repeat = getRepeatMode();
        Playlist.ShuffleMode shuffle = getShuffleMode();
        Playlist loadedPlaylist = Audio602995_PlaylistManager.getCurrentPlaylist();
        if (loadedPlaylist != null) {
          playlist = loadedPlaylist;
          playlist.repeatMode = repeat;
          playlist.shuffleMode = shuffle;
          syncPlaylist(playlist);
          refreshList();
          updateShuffleIndicator(getShuffleMode());
          updateRepeatIndicator(getRepeatMode());
          // The loaded list is written back to the file right away.
          savePlaylistToFile();
          if (syncService) {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
          }
          refreshPlaybackUi();
          if (audioService != null && isServiceOnPlaylist()
              && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
            if (blinkTimer != null) {
              blinkTimer.start();
            }
          }
        }
      } else if ("net.mivorio.dev528355.app520497.Audio602995.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
          .equals(action)) {
        // With no usable saved file, the list is rebuilt from resources through the manager.
        expandPlaylist();
      } else if ("net.mivorio.dev528355.app520497.Audio602995.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
          .equals(action)) {
        boolean syncService = true;
        if (audioService == null
            || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
          syncService = false;
        }
        Playlist.RepeatMode repeat = getRepeatMode();
        Playlist.ShuffleMode shuffle = getShuffleMode();
        Playlist expandedPlaylist = Audio602995_PlaylistManager.getCurrentPlaylist();
        if (expandedPlaylist != null) {
          playlist = expandedPlaylist;
          playlist.repeatMode = repeat;
          playlist.shuffleMode = shuffle;
          syncPlaylist(playlist);
          refreshList();
          updateShuffleIndicator(getShuffleMode());
          updateRepeatIndicator(getRepeatMode());
          if (syncService) {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
          }
        }
        // The spinner stops even when the manager returned no playlist.
        stopProgress();
      } else if (!"net.mivorio.dev528355.app520497.Audio602995.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
          && "net.mivorio.dev528355.app520497.Audio602995.PlaylistManager.broadcast.ERROR".equals(action)) {
        String statusString = intent.getStringExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.STATUS");
        if (statusString != null) {
          // An unknown status string makes valueOf throw. Only ERROR_EXPANDING needs the spinner
          // stopped here.
          PlaylistStatus status = PlaylistStatus.valueOf(statusString);
          switch (status) {
            case ERROR_EXPANDING:
              stopProgress();
              break;
            default:
              break;
          }
        }
      }
    }
  }

  /**
   * Hands the new playlist to the service while keeping the service's place in it. If the service
   * plays a different list, nothing changes. Otherwise the new list's current index is taken from
   * the service's index while it still matches, then from the service's current item, then from
   * that item's uri, and the service's playback state is copied before the list is handed over.
   */
  private void syncPlaylist(Playlist newPlaylist) {
    if (audioService == null || newPlaylist == null) {
      return;
    }
    Playlist servicePlaylist = audioService.getPlaylist();
    if (servicePlaylist != null) {
      Playlist.prepare();
      if (!servicePlaylist.isEqualTo(playlist)) {
        // A service on an unrelated playlist keeps its own list untouched.
        if (!servicePlaylist.isSameAs(newPlaylist)) {
          return;
        }
        int index = servicePlaylist.getCurrentIndex();
        // The service's own index is trusted only when both lists are in the same order and it
        // still points at the item the service reports as current.
        if (index == -1 || !servicePlaylist.matches(newPlaylist) || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
          AudioItem item = audioService.getCurrentItem();
          if (item != null) {
            // Looks the item up by identity first and by uri second. For example, a rebuilt list
            // holding the same track under a new object still yields its position through the uri.
            index = newPlaylist.indexOf(item);
            if (index == -1) {
              index = newPlaylist.indexOfUri(item.uri);
            }
          } else {
            index = -1;
          }
        }
        // When no position is found, the index stays -1 and the new list keeps its own current
        // index.
        if (newPlaylist.isValidIndex(index)) {
          newPlaylist.setCurrentIndex(index);
        }
      }
      newPlaylist.playerState = audioService.getPlaybackState();
    }
    audioService.setPlaylist(newPlaylist);
    audioService.retryCount = 0;
  }

  /**
   * Saves an expandable playlist unless a save is already running, cancels the cache sync, unbinds
   * both services, unregisters all three receivers and drops cached views. Each step is guarded,
   * so a partly completed onStart still stops cleanly.
   */
  @Override
  public void onStop() {
    super.onStop();
    if (playlistExpandable) {
      if (!Audio602995_PlaylistManager.isSaving(this)) {
        savePlaylistToFile();
      }
    }
    if (cacheSyncTask != null) {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }
    if (cacheBound) {
      unbindService(cacheConnection);
      cacheBound = false;
    }
    if (bindRequested || serviceBound) {
      unbindService(serviceConnection);
      serviceBound = false;
      bindRequested = false;
    }
    if (audioServiceReceiver != null) {
      broadcastManager.unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }
    if (ringtoneReceiver != null) {
      broadcastManager.unregisterReceiver(ringtoneReceiver);
      ringtoneReceiver = null;
    }
    if (playlistReceiver != null) {
      broadcastManager.unregisterReceiver(playlistReceiver);
      playlistReceiver = null;
    }
    // These views are looked up again after the next start, and clearing seekBar ends any pending
    // progress ticks.
    titleView = null;
    seekBar = null;
    stopProgress();
  }

  /**
   * One Toast is reused, so a new message replaces the one on screen instead of queuing behind it.
   */
  private void showToast(String text) {
    if (text != null && text.length() > 0) {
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
   * Dispatches the control views by id. Play and pause go to the service. Previous and next go to
   * the service only when it plays this list, otherwise they move the local selection. The shuffle
   * indicator toggles, and the repeat indicator cycles OFF, ONE_TRACK, ALL_TRACKS, then back to
   * OFF.
   */
  @Override
  public void onClick(View v) {
    String message;
    if (v == null) {
      return;
    }
    int viewId = v.getId();
    if (viewId == R.id.play) {
      if (audioService != null) {
        // The service is given this playlist before the play command, so play always starts this
        // screen's list at its current index, or at 0 when no playlist exists.
        audioService.setPlaylist(playlist);
        audioService.retryCount = 0;
        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        int index = playlist != null ? playlist.getCurrentIndex() : 0;
        intent.putExtra("net.mivorio.dev528355.app520497.extra.TRACK_INDEX", index);
        intent.putExtra("net.mivorio.dev528355.app520497.extra.PLAYER_TYPE", 0);
        startService(intent);
        eventName();
        getString(R.string.Audio602995_activity_title);
        Analytics.logEvent("Audio", "Play", "Audio602995");
      }
    } else if (viewId == R.id.pause) {
      if (audioService != null) {
        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
        startService(pauseIntent);
      }
    } else if (viewId == R.id.stop) {
      if (audioService != null) {
        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
        startService(stopIntent);
      }
    } else if (viewId == R.id.prev) {
      if (isServiceOnPlaylist()) {
        Intent prevIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
        startService(prevIntent);
      } else {
        // With the service elsewhere, only the highlighted row moves and nothing starts playing.
        if (playlist != null) {
          playlist.previous();
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      }
    } else if (viewId == R.id.next) {
      if (isServiceOnPlaylist()) {
        Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
        startService(nextIntent);
      } else {
        if (playlist != null) {
          playlist.next(Playlist.AdvanceReason.MANUAL);
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      }
    } else if (viewId == R.id.indicator_shuffle) {
      // Any mode other than SEQUENTIAL counts as on, so the toggle switches it off.
      if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
        message = getString(R.string.audio_shuffle_is_on);
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, message);
      } else {
        message = getString(R.string.audio_shuffle_is_off);
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, message);
      }
    } else if (viewId == R.id.indicator_repeat) {
      Playlist.RepeatMode repeatMode = getRepeatMode();
      switch (repeatMode) {
        case OFF:
          message = getString(R.string.repeating_current_song);
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, message);
          break;
        case ONE_TRACK:
          message = getString(R.string.repeating_all_songs);
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, message);
          break;
        case ALL_TRACKS:
          message = getString(R.string.repeat_is_off);
          setRepeatMode(Playlist.RepeatMode.OFF, message);
          break;
        default:
          break;
      }
    }
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  /**
   * Both buttons share one listener, which tells them apart by the button constant; dismissing the
   * dialog goes to the cancel listener.
   */
  private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener,
      DialogInterface.OnCancelListener onCancelListener) {
    new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
  }

  @Override
  public void onResume() {
    super.onResume();
  }

  @Override
  public void onStart() {
    super.onStart();
    playerType = PodcastPreferences.getPlayerType(this);
    // Binds the audio service once with its START action; the same flags that guard this let
    // onStop know it must unbind.
    if (!serviceBound && !bindRequested) {
      bindRequested = true;
      Intent intent = new Intent("net.mivorio.dev528355.app520497.audio.action.START", null, this, AudioService.class);
      intent.putExtra("net.mivorio.dev528355.app520497.extra.PLAYER_TYPE", 0);
      bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    }
    if (!cacheBound) {
      // cacheBound is set as soon as the bind is requested, not when the connection arrives.
      bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
      cacheBound = true;
    }
    // Each receiver is registered only if onStop cleared it, so repeated starts never register
    // twice.
    if (audioServiceReceiver == null) {
      IntentFilter filter = new IntentFilter("net.mivorio.dev528355.app520497.broadcast.STATE_CHANGED");
      filter.addAction("net.mivorio.dev528355.app520497.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("net.mivorio.dev528355.app520497.broadcast.POSITION_CHANGED");
      filter.addAction("net.mivorio.dev528355.app520497.broadcast.TRACK_CHANGED");
      filter.addAction("net.mivorio.dev528355.app520497.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null) {
        broadcastManager.registerReceiver(audioServiceReceiver, filter);
      }
    }
    if (ringtoneReceiver == null) {
      IntentFilter locFilter = new IntentFilter("net.mivorio.dev528355.app520497.SetRingtoneService.RINGTONE_SET");
      locFilter.addAction("net.mivorio.dev528355.app520497.SetRingtoneService.ERROR");
      locFilter.addCategory(Intent.CATEGORY_DEFAULT);
      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null) {
        broadcastManager.registerReceiver(ringtoneReceiver, locFilter);
      }
    }
    if (playlistReceiver == null) {
      IntentFilter playlistFilter = new IntentFilter(
          "net.mivorio.dev528355.app520497.Audio602995.PlaylistManager.broadcast.PLAYLIST_LOADED");
      playlistFilter.addAction("net.mivorio.dev528355.app520497.Audio602995.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      playlistFilter.addAction("net.mivorio.dev528355.app520497.Audio602995.PlaylistManager.broadcast.PLAYLIST_SAVED");
      playlistFilter.addAction("net.mivorio.dev528355.app520497.Audio602995.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      playlistFilter.addAction("net.mivorio.dev528355.app520497.Audio602995.PlaylistManager.broadcast.ERROR");
      playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null) {
        broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
      }
    }
    // Shows the no-track state until the service connection arrives and calls this again.
    refreshPlaybackUi();
  }

  /** Forgets the finished track info lookup and the item it was for. */
  void clearTrackInfoTask() {
    infoTask = null;
    trackInfoItem = null;
  }

  /** A new info dialog opens scrolled to the top. */
  void resetTrackInfoScroll() {
    trackInfoScrollY = 0;
  }

  /** Drops the built track info dialog so that showDialog builds it for the new item. */
  void discardTrackInfoDialog() {
    removeDialog(D_TRACK_INFO);
  }

  /**
   * Called from lookup callbacks. The task fields are cleared at once, and the dialog work is
   * posted to the handler so it runs on the UI thread. The progress dialog is removed, the fields
   * are filled, the scroll is reset and the info dialog is shown, and onPrepareDialog then fills
   * its views.
   */
  void showTrackInfo(final AudioItem item, final LoadResult result) {
    infoTask = null;
    trackInfoItem = null;
    if (handler != null) {
      handler.post(new Runnable() {
        @Override public final void run() {
          removeDialog(D_GETTING_TRACK_INFO);
          setTrackInfo(item, result);
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(D_TRACK_INFO);
          isNewHtml(item.uri);
        }
      });
    }
  }

  /**
   * Builds each dialog once, until removeDialog discards it. The info view is kept in
   * trackInfoView for onPrepareDialog and onSaveInstanceState. Closing the info dialog clears
   * showingTrackInfo so recreation does not reopen it, and cancelling the progress dialog cancels
   * the running lookup.
   */
  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog = null;
    switch (id) {
      case D_TRACK_INFO: {
        trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        dialog = new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
          @Override public final void onClick(DialogInterface dialog, int which) {
            showingTrackInfo = false;
          }
        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override public final void onCancel(DialogInterface dialog) {
            showingTrackInfo = false;
          }
        }).create();
      }
        break;
      case D_GETTING_TRACK_INFO: {
        ProgressDialog pdlg = new ProgressDialog(this);
        dialog = pdlg;
        pdlg.setMessage(getString(R.string.getting_track_info));
        pdlg.setIndeterminate(true);
        pdlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override public final void onCancel(DialogInterface dialog) {
            if (infoTask != null) {
              infoTask.cancel(true);
              infoTask = null;
              trackInfoItem = null;
              removeDialog(D_GETTING_TRACK_INFO);
            }
          }
        });
      }
        break;
      default:
        return super.onCreateDialog(id);
    }
    return dialog;
  }

  private void setCurrentTime(String time) {
    if (currentTimeView == null) {
      currentTimeView = (TextView)findViewById(R.id.time_current);
    }
    if (currentTimeView != null) {
      currentTimeView.setText(time);
    }
  }

  /**
   * Each menu entry carries the track index as its item id and the action as its group id, which
   * onContextItemSelected decodes. Track info is offered only when the row has an item, and the
   * other entries follow the feature switches.
   */
  @Override
  public final void onCreateItemContextMenu(ContextMenu menu, int index) {
    if (playlist == null || !playlist.isValidIndex(index)) {
      return;
    }
    AudioItem audioItem = playlist.getItem(index);
    if (audioItem != null) {
      menu.setHeaderTitle(audioItem.title);
      menu.add(ITEM_INFO, index, 0, R.string.audio_context_menu_track_info);
    } else {
      menu.setHeaderTitle(R.string.audio_context_menu_title);
    }
    if (ringtoneEnabled && isWifiOnly()) {
      menu.add(SET_RINGTONE_GROUP, index, 0, R.string.audio_context_menu_ringtone);
    }
    if (notificationEnabled) {
      menu.add(SET_NOTIFICATION_SOUND_GROUP, index, 0, R.string.audio_context_menu_notification_sound);
    }
    if (alarmEnabled) {
      menu.add(SET_ALARM_SOUND_GROUP, index, 0, R.string.audio_context_menu_alarm_sound);
    }
    if (shareEnabled) {
      menu.add(SHARE_GROUP, index, 0, R.string.audio_context_menu_share);
    }
  }

  /**
   * Negative positions, such as a row that is being removed, are ignored.
   */
  @Override
  public final void onItemClick(int index) {
    if (index < 0) {
      return;
    }
    playTrack(index);
    eventName();
    getString(R.string.Audio602995_activity_title);
    Analytics.logEvent("Audio", "Play", "Audio602995");
  }

  /**
   * Runs on every showing. For the info dialog, each of the five sections is shown only when its
   * text is non-empty, and the title falls back to track_has_no_title. For the progress dialog, it
   * starts the lookup that fits the item, and the result reaches showTrackInfo.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    switch (id) {
      case D_TRACK_INFO:
        if (showingTrackInfo && trackInfoView != null) {
          TextView text = (TextView)trackInfoView.findViewById(R.id.title_text);
          if (text != null) {
            String title = null;
            if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
              title = trackInfoTitle;
            } else {
              title = getString(R.string.track_has_no_title);
            }
            text.setText(title);
          }
          View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
          View artistLine = trackInfoView.findViewById(R.id.artist_line);
          TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
          if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
            if (artistHeading != null) {
              artistHeading.setVisibility(View.VISIBLE);
            }
            if (artistLine != null) {
              artistLine.setVisibility(View.VISIBLE);
            }
            if (artistText != null) {
              artistText.setText(trackInfoArtist);
              artistText.setVisibility(View.VISIBLE);
            }
          } else {
            if (artistHeading != null) {
              artistHeading.setVisibility(View.GONE);
            }
            if (artistLine != null) {
              artistLine.setVisibility(View.GONE);
            }
            if (artistText != null) {
              artistText.setVisibility(View.GONE);
            }
          }
          View albumHeading = trackInfoView.findViewById(R.id.album_heading);
          View albumLine = trackInfoView.findViewById(R.id.album_line);
          TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
          if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
            if (albumHeading != null) {
              albumHeading.setVisibility(View.VISIBLE);
            }
            if (albumLine != null) {
              albumLine.setVisibility(View.VISIBLE);
            }
            if (albumText != null) {
              albumText.setText(trackInfoAlbum);
              albumText.setVisibility(View.VISIBLE);
            }
          } else {
            if (albumHeading != null) {
              albumHeading.setVisibility(View.GONE);
            }
            if (albumLine != null) {
              albumLine.setVisibility(View.GONE);
            }
            if (albumText != null) {
              albumText.setVisibility(View.GONE);
            }
          }
          View yearHeading = trackInfoView.findViewById(R.id.year_heading);
          View yearLine = trackInfoView.findViewById(R.id.year_line);
          TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
          if (trackInfoYear != null && trackInfoYear.length() > 0) {
            if (yearHeading != null) {
              yearHeading.setVisibility(View.VISIBLE);
            }
            if (yearLine != null) {
              yearLine.setVisibility(View.VISIBLE);
            }
            if (yearText != null) {
              yearText.setText(trackInfoYear);
              yearText.setVisibility(View.VISIBLE);
            }
          } else {
            if (yearHeading != null) {
              yearHeading.setVisibility(View.GONE);
            }
            if (yearLine != null) {
              yearLine.setVisibility(View.GONE);
            }
            if (yearText != null) {
              yearText.setVisibility(View.GONE);
            }
          }
          View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
          View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
          TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
          if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
            if (shoutcastHeading != null) {
              shoutcastHeading.setVisibility(View.VISIBLE);
            }
            if (shoutcastLine != null) {
              shoutcastLine.setVisibility(View.VISIBLE);
            }
            if (shoutcastText != null) {
              shoutcastText.setText(trackInfoShoutcast);
              shoutcastText.setVisibility(View.VISIBLE);
            }
          } else {
            if (shoutcastHeading != null) {
              shoutcastHeading.setVisibility(View.GONE);
            }
            if (shoutcastLine != null) {
              shoutcastLine.setVisibility(View.GONE);
            }
            if (shoutcastText != null) {
              shoutcastText.setVisibility(View.GONE);
            }
          }
          View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
          View descriptionLine = trackInfoView.findViewById(R.id.description_line);
          TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
          if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
            if (descriptionHeading != null) {
              descriptionHeading.setVisibility(View.VISIBLE);
            }
            if (descriptionLine != null) {
              descriptionLine.setVisibility(View.VISIBLE);
            }
            if (descriptionText != null) {
              descriptionText.setText(trackInfoDescription);
              descriptionText.setVisibility(View.VISIBLE);
              final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
              if (scrollView != null) {
                // Posted so the scroll runs after the dialog's layout, when the content height is
                // known.
                scrollView.post(new Runnable() {
                  @Override public final void run() {
                    scrollView.scrollTo(0, trackInfoScrollY);
                  }
                });
              }
            }
          } else {
            if (descriptionHeading != null) {
              descriptionHeading.setVisibility(View.GONE);
            }
            if (descriptionLine != null) {
              descriptionLine.setVisibility(View.GONE);
            }
            if (descriptionText != null) {
              descriptionText.setVisibility(View.GONE);
            }
          }
        }
        break;
      case D_GETTING_TRACK_INFO: {
        final AudioItem audioItem = trackInfoItem;
        if (audioItem != null) {
          // Live streams are queried only when the uri differs from lastHtml; otherwise the dialog
          // opens straight away with an empty result.
          if (audioItem.type.isLiveStream()) {
            if (isNewHtml(audioItem.uri)) {
              trackInfoItem = audioItem;
              TrackInfoTask.Listener streamCallback = new TrackInfoTask.Listener() {
                @Override public void onTrackInfoLoaded(LoadResult loadResult) {
                  showTrackInfo(audioItem, loadResult);
                }
              };
              StreamInfoTask task = new StreamInfoTask(streamCallback);
              infoTask = task;
              task.execute(new String[]{audioItem.uri});
            } else {
              showTrackInfo(audioItem, LoadResult.empty());
            }
            break;
          }
          trackInfoItem = audioItem;
          TrackInfoListener fileCallback = new Audio602995_TrackInfoLoadedListener(this, audioItem);
          if (audioItem.isAsset()) {
            AssetInfoTask assetInfoTask = new AssetInfoTask(fileCallback);
            infoTask = assetInfoTask;
            try {
              String fileName = audioItem.uri;
              String folder = playlist != null ? playlist.folder : null;
              // The asset path is the playlist folder plus the uri. For example, folder "tracks"
              // and uri "a.mp3" give "tracks/a.mp3"; with no folder it is just "a.mp3".
              String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
              assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
            } catch (IOException ioe) {
              ioe.printStackTrace();
              infoTask = null;
              trackInfoItem = null;
              if (handler != null) {
                handler.post(new Runnable() {
                  @Override public final void run() {
                    showTrackInfo(audioItem, LoadResult.empty());
                  }
                });
              }
            }
            break;
          }
          // Items that are neither live streams nor assets are looked up by uri through the remote
          // task.
          RemoteInfoTask remoteInfoTask = new RemoteInfoTask(fileCallback);
          infoTask = remoteInfoTask;
          remoteInfoTask.execute(new String[]{audioItem.uri});
        } else {
          // With no item to look up, the progress dialog is removed; this is posted because it is
          // still being prepared.
          if (handler != null) {
            handler.post(new Runnable() {
              @Override public final void run() {
                removeDialog(D_GETTING_TRACK_INFO);
              }
            });
          }
        }
      }
        break;
      default:
        break;
    }
  }

  /**
   * Texts shown by the info dialog. setTrackInfo fills them, onSaveInstanceState saves them and
   * onCreate restores them.
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * The item whose info is being fetched. Non-null while a lookup runs, and saved so a recreated
   * activity can repeat it.
   */
  AudioItem trackInfoItem;
  /**
   * Dialog ids for showDialog and removeDialog: 3 is the indeterminate progress dialog and 2 the
   * info dialog.
   */
  private static final int D_GETTING_TRACK_INFO = 3;
  private static final int D_TRACK_INFO = 2;
  TrackInfoTask infoTask;
  private View trackInfoView;
  /**
   * volatile, so a write made on one thread is seen by reads on other threads.
   */
  volatile String lastHtml;
  boolean showingTrackInfo;
  /**
   * Vertical scroll of the info dialog, saved across recreation and reapplied by a posted scrollTo
   * in onPrepareDialog.
   */
  int trackInfoScrollY;

  /**
   * With a null result, or one identical by reference to LoadResult.empty(), only the item title
   * is kept and the stream block is blank. Otherwise the stream's song title is added after a
   * blank line, and online status, listeners, peak, maximum and bitrate become separate lines.
   * Artist, album and year are always cleared, so those sections stay hidden.
   */
  private void setTrackInfo(AudioItem item, LoadResult loadResult) {
    if (loadResult == null || loadResult == LoadResult.empty()) {
      trackInfoTitle = item.title;
      trackInfoShoutcast = "";
    } else {
      String lineSeparator = System.getProperty("line.separator");
      trackInfoTitle = loadResult.getSongTitle().length() > 0 ?
          (item.title + lineSeparator + lineSeparator + loadResult.getSongTitle()) : item.title;
      String onlineString = getString(loadResult.online != 0 ?
          R.string.metadata_status_online : R.string.metadata_status_offline);
      trackInfoShoutcast =
              onlineString + lineSeparator +
              getString(R.string.metadata_current_listeners, loadResult.currentListeners, loadResult.uniqueListeners) + lineSeparator +
              getString(R.string.metadata_peak_listeners, loadResult.peakListeners) + lineSeparator +
              getString(R.string.metadata_max_listeners, loadResult.maxListeners) + lineSeparator +
              getString(R.string.metadata_bitrate, loadResult.bitrate);
    }
    trackInfoArtist = "";
    trackInfoAlbum = "";
    trackInfoYear = "";
    trackInfoDescription = item.description;
  }

  @Override
  public boolean onContextItemSelected(MenuItem item) {
    // The item id is the track index; -1 marks an item from another source, which the base class
    // handles.
    int trackIndex = item.getItemId();
    if (trackIndex == -1) {
      return super.onContextItemSelected(item);
    }
    int groupId = item.getGroupId();
    if (groupId == ITEM_INFO) {
      if (playlist != null) {
        AudioItem audioItem = playlist.getItem(trackIndex);
        if (audioItem != null) {
          // Only the item is stored here; the progress dialog's onPrepareDialog starts the lookup.
          trackInfoItem = audioItem;
          showDialog(D_GETTING_TRACK_INFO);
        }
      }
      return true;
    }
    switch (groupId) {
      case SET_RINGTONE_GROUP:
        if (ringtoneEnabled) {
          // Setting a sound needs write-settings access. Without it, the request is parked in
          // requestWriteSettings and resumed from onActivityResult.
          if (canWriteSettings()) {
            saveTrackAs(REQUEST_SET_RINGTONE, trackIndex);
          } else {
            requestWriteSettings(REQUEST_SET_RINGTONE, trackIndex);
          }
        }
        break;

      case SET_NOTIFICATION_SOUND_GROUP:
        if (notificationEnabled) {
          if (canWriteSettings()) {
            saveTrackAs(REQUEST_SET_NOTIFICATION_SOUND, trackIndex);
          } else {
            requestWriteSettings(REQUEST_SET_NOTIFICATION_SOUND, trackIndex);
          }
        }
        break;

      case SET_ALARM_SOUND_GROUP:
        if (alarmEnabled) {
          if (canWriteSettings()) {
            saveTrackAs(REQUEST_SET_ALARM_SOUND, trackIndex);
          } else {
            requestWriteSettings(REQUEST_SET_ALARM_SOUND, trackIndex);
          }
        }
        break;

      case SHARE_GROUP:
        if (shareEnabled) {
          Intent intent = null;
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(trackIndex);
            if (audioItem != null) {
              String message = getListeningText(audioItem);
              // Falls back to the label for currentIndex when the built text is empty.
              if (message.length() == 0) {
                message = getString(R.string.listening_to, TrackLabels.getLabel(this, currentIndex));
              }
              intent = new Intent(Intent.ACTION_SEND);
              intent.setType("text/plain");
              intent.putExtra(Intent.EXTRA_TEXT, message);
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

      case DOWNLOAD_AND_PLAY_GROUP:
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(trackIndex);
          if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
            // A fresh request code per PendingIntent keeps play intents for different tracks
            // distinct, because PendingIntent matching ignores extras.
            int requestCode = RequestCodes.next();
            String title = audioItem.title;
            Intent playIntent = new Intent("net.mivorio.dev528355.app520497.audio.action.PLAY", null, this,
                AudioService.class);
            playIntent.putExtra("net.mivorio.dev528355.app520497.extra.TRACK_INDEX", trackIndex);
            playIntent.putExtra("net.mivorio.dev528355.app520497.extra.PLAYER_TYPE", 0);
            playIntent.putExtra("net.mivorio.dev528355.app520497.extra.PLAYLIST_ID", playlist.id);
            playIntent.putExtra("net.mivorio.dev528355.app520497.extra.PLAYLIST_MANAGER_PREFIX",
                Audio602995_PlaylistManager.getPrefix());
            if (title != null && !title.isEmpty()) {
              playIntent.putExtra("net.mivorio.dev528355.app520497.extra.TITLE", title);
            }
            // A pending load intent rides along, so the service can reload this playlist from its
            // file when it plays the download later.
            Intent loadIntent = Audio602995_PlaylistManager.createLoadIntent(this, "Audio602995_playlist.json");
            playIntent.putExtra("net.mivorio.dev528355.app520497.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
            PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
            if (playPendingIntent != null) {
              // A bound cache service downloads directly and fires the play intent when done;
              // otherwise the same request goes to the cache service as a started-service intent.
              if (cacheService != null) {
                cacheService.download(audioItem.uri, false, true, playPendingIntent);
              } else {
                Intent downloadIntent = new Intent("net.mivorio.dev528355.app520497.AudioCache.action.DOWNLOAD", null,
                    getApplicationContext(), AudioCacheService.class);
                downloadIntent.putExtra("net.mivorio.dev528355.app520497.extra.FROM_URI", audioItem.uri);
                downloadIntent.putExtra("net.mivorio.dev528355.app520497.extra.AUTOPLAY", true);
                downloadIntent.putExtra("net.mivorio.dev528355.app520497.extra.AUTOPLAY_INTENT", playPendingIntent);
                startService(downloadIntent);
              }
              eventName();
              getString(R.string.Audio602995_activity_title);
              Analytics.logEvent("Audio", "Play", "Audio602995");
            } else {
              Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
            }
          }
        }
        break;

      case DOWNLOAD_GROUP:
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(trackIndex);
          if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
            if (cacheService == null) {
              Intent intent = new Intent("net.mivorio.dev528355.app520497.AudioCache.action.DOWNLOAD", null,
                  getApplicationContext(), AudioCacheService.class);
              intent.putExtra("net.mivorio.dev528355.app520497.extra.FROM_URI", audioItem.uri);
              intent.putExtra("net.mivorio.dev528355.app520497.extra.AUTOPLAY", false);
              startService(intent);
            } else {
              cacheService.downloadFile(audioItem.uri);
            }
          }
        }
        break;

      case CANCEL_DOWNLOAD_GROUP:
        if (playlist != null && cacheService != null) {
          AudioItem audioItem = playlist.getItem(trackIndex);
          if (audioItem != null) {
            cacheService.cancelDownload(audioItem.uri);
          }
        }
        break;

      case MENU_SELECT_GROUP:
      case ITEM_SELECT_GROUP:
        playTrack(trackIndex);
        eventName();
        getString(R.string.Audio602995_activity_title);
        Analytics.logEvent("Audio", "Play", "Audio602995");
        break;

      case PAUSE_GROUP: {
        // Pause and stop act only when the row is the current track of the list the service plays.
        boolean hasSync = audioService != null &&
            playlist != null && playlist.isSameAs(audioService.getPlaylist()) &&
            playlist.isCurrentIndex(trackIndex);
        if (hasSync) {
          audioService.retryCount = 0;
          audioService.setAutoStart(false);
          Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
          startService(pauseIntent);
        }
      }
        break;

      case STOP_GROUP: {
        boolean hasSync = audioService != null &&
            playlist != null && playlist.isSameAs(audioService.getPlaylist()) &&
            playlist.isCurrentIndex(trackIndex);
        if (hasSync) {
          audioService.retryCount = 0;
          audioService.setAutoStart(false);
          Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(stopIntent);
        }
      }
        break;

      case RESET_PROGRESS_GROUP: {
        if (audioService != null && playlist != null) {
          boolean progressReset = false;
          // For the playing row the service also seeks to 0. Any other row only has its stored
          // progress cleared, which needs the cache service.
          if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
            audioService.retryCount = 0;
            audioService.setAutoStart(false);
            audioService.seekTo(0);
            if (cacheService != null) {
              cacheService.setProgress(playlist.getUri(trackIndex), 0);
            }
            progressReset = true;
          } else if (cacheService != null) {
            cacheService.setProgress(playlist.getUri(trackIndex), 0);
            progressReset = true;
          }
          if (progressReset) {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          }
        }
      }
        break;

      case DELETE_GROUP:
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(trackIndex);
          if (audioItem != null) {
            // Deletion runs through the bound service when present, otherwise through a DELETE
            // intent.
            if (cacheService == null) {
              Intent intent = new Intent("net.mivorio.dev528355.app520497.AudioCache.action.DELETE", null,
                  getApplicationContext(), AudioCacheService.class);
              intent.putExtra("net.mivorio.dev528355.app520497.extra.FROM_URI", audioItem.uri);
              startService(intent);
            } else {
              cacheService.deleteFile(audioItem.uri);
            }
          }
        }
        break;

      default:
        return super.onContextItemSelected(item);
    }
    return true;
  }

  /**
   * These codes serve as permission request codes and as pendingRequest values, and
   * onRequestPermissionsResult maps them back to sound types.
   */
  static final int REQUEST_SET_RINGTONE = 1;
  static final int REQUEST_SET_NOTIFICATION_SOUND = 2;
  static final int REQUEST_SET_ALARM_SOUND = 3;

  /**
   * Records the request first, because without storage permission the work continues in
   * onRequestPermissionsResult using pendingTrack. When a rationale is due, a confirm dialog comes
   * before the system prompt. With permission already granted, the sound is set at once and the
   * pending fields are cleared.
   */
  private void saveTrackAs(int requestCode, int index) {
    this.pendingRequest = requestCode;
    this.pendingTrack = index;
    int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        String message = getString(R.string.file_save_permission_request);
        showConfirmDialog(message, new DialogInterface.OnClickListener() {
          @Override public void onClick(DialogInterface dialog, int which) {
            switch (which) {
              case DialogInterface.BUTTON_POSITIVE:
                ActivityCompat.requestPermissions(Audio602995.this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequest);
                break;
              case DialogInterface.BUTTON_NEGATIVE:
              default:
                pendingRequest = -1;
                pendingTrack = -1;
                break;
            }
          }
        }, new DialogInterface.OnCancelListener() {
          @Override public void onCancel(DialogInterface dialog) {
            pendingRequest = -1;
            pendingTrack = -1;
          }
        });
      } else {
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
      }
    } else {
      switch (requestCode) {
        case REQUEST_SET_RINGTONE:
          setTrackAsSound(index, RingtoneManager.TYPE_RINGTONE);
          break;
        case REQUEST_SET_NOTIFICATION_SOUND:
          setTrackAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
          break;
        case REQUEST_SET_ALARM_SOUND:
          setTrackAsSound(index, RingtoneManager.TYPE_ALARM);
          break;
        default:
          break;
      }
      pendingRequest = -1;
      pendingTrack = -1;
    }
  }

  /**
   * Refuses without mounted external storage or with a live-stream item, showing a toast that
   * names the sound type. Otherwise it starts SetRingtoneService with the item, the playlist
   * folder and the RingtoneManager type. The outcome comes back as a broadcast.
   */
  private void setTrackAsSound(int position, int type) {
    if (!isExternalStorageMounted()) {
      String soundTypeName = getSoundTypeName(type);
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, soundTypeName), Toast.LENGTH_LONG).show();
      return;
    }
    if (playlist != null) {
      AudioItem audioItem = null;
      if (playlist.isValidIndex(position)) {
        audioItem = playlist.getItem(position);
      }
      if (audioItem != null) {
        if (audioItem.type.isLiveStream()) {
          String soundTypeName = getSoundTypeName(type);
          Toast.makeText(this, getString(R.string.unable_to_set_live_stream, soundTypeName), Toast.LENGTH_LONG).show();
          return;
        }
        if (!isWifiOnly() && type == RingtoneManager.TYPE_RINGTONE) {
          Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
          return;
        }
        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("net.mivorio.dev528355.app520497.SetRingtoneService.AUDIO_ITEM", audioItem);
        intent.putExtra("net.mivorio.dev528355.app520497.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("net.mivorio.dev528355.app520497.SetRingtoneService.RINGTONE_TYPE", type);
        startService(intent);
      } else {
        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
      }
    } else {
      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    }
  }

  /**
   * Only the three RingtoneManager types used by this screen are named; any other value throws
   * IllegalArgumentException.
   */
  private String getSoundTypeName(int type) {
    String soundTypeName;
    switch (type) {
      default:
        throw new IllegalArgumentException("Invalid type: " + type);
      case RingtoneManager.TYPE_ALARM:
        soundTypeName = getString(R.string.alarm_sound);
        break;
      case RingtoneManager.TYPE_NOTIFICATION:
        soundTypeName = getString(R.string.notification_sound);
        break;
      case RingtoneManager.TYPE_RINGTONE:
        soundTypeName = getString(R.string.ringtone);
        break;
    }
    return soundTypeName;
  }

  private boolean isWifiOnly() {
    TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
    return (tm == null || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
  }

  /**
   * An empty grantResults array means the request was interrupted, and nothing is done. The
   * pending fields are cleared after every result, including ones passed to the base class.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
    switch (requestCode) {
      case REQUEST_SET_RINGTONE: {
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setTrackAsSound(pendingTrack, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      }
      case REQUEST_SET_NOTIFICATION_SOUND: {
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setTrackAsSound(pendingTrack, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      }
      case REQUEST_SET_ALARM_SOUND: {
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setTrackAsSound(pendingTrack, RingtoneManager.TYPE_ALARM);
        }
        break;
      }
      default: super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }
    pendingRequest = -1;
    pendingTrack = -1;
  }

  /**
   * With -1, the active colour comes from the toolbar theme's text colour, and the previous value
   * stays if that theme attribute does not resolve. Otherwise the given colour is used. The
   * inactive colour is derived as the theme's secondary text colour for it. Shuffle and repeat
   * start dimmed until their update methods recolour them.
   */
  private void applyTheme(int secondaryColor) {
    if (secondaryColor == -1) {
      int defaultIconColorAttr = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
      if (defaultIconColorAttr != 0) {
        Context coloredContext = ThemeUtils.getThemedContext(this, defaultIconColorAttr);
        activeColor = ThemeUtils.getTextColor(coloredContext);
      }
    } else {
      activeColor = secondaryColor;
    }
    inactiveColor = activeColor;
    int defaultIconColorAttr = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
    if (defaultIconColorAttr != 0) {
      Context coloredContext = ThemeUtils.getThemedContext(this, defaultIconColorAttr);
      inactiveColor = ThemeUtils.getSecondaryTextColor(coloredContext, activeColor);
    }
    ImageView playButton = (ImageView)findViewById(R.id.play);
    if (playButton != null) {
      playButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView pauseButton = (ImageView)findViewById(R.id.pause);
    if (pauseButton != null) {
      pauseButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }
    TextView titleView = (TextView)findViewById(R.id.track_title);
    if (titleView != null) {
      titleView.setTextColor(activeColor);
    }
    TextView currentTime = (TextView)findViewById(R.id.time_current);
    if (currentTime != null) {
      currentTime.setTextColor(activeColor);
    }
    ImageView prevButton = (ImageView)findViewById(R.id.prev);
    if (prevButton != null) {
      prevButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView nextButton = (ImageView)findViewById(R.id.next);
    if (nextButton != null) {
      nextButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView shuffleIndicator = (ImageView)findViewById(R.id.indicator_shuffle);
    if (shuffleIndicator != null) {
      shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
    if (repeatIndicator != null) {
      repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
    }
    TextView totalTime = (TextView)findViewById(R.id.time_total);
    if (totalTime != null) {
      totalTime.setTextColor(activeColor);
    }
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Returning from the system settings page resumes the parked request only when access was
    // actually granted and both pending fields are set.
    if (requestCode == REQUEST_WRITE_SETTINGS) {
      if (canWriteSettings()) {
        if (pendingRequest != -1 && pendingTrack != -1) {
          saveTrackAs(pendingRequest, pendingTrack);
        }
      } else {
        pendingRequest = -1;
        pendingTrack = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  /**
   * Checks the submenu entries that match the current shuffle and repeat modes each time the menu
   * opens; any repeat mode other than ALL_TRACKS or ONE_TRACK checks "off".
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
    if (shuffleItem != null) {
      SubMenu shuffleMenu = shuffleItem.getSubMenu();
      if (shuffleMenu != null) {
        int checkedItem;
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
          checkedItem = R.id.shuffle_mode_off;
        } else {
          checkedItem = R.id.shuffle_mode_on;
        }
        MenuItem menuItem = shuffleMenu.findItem(checkedItem);
        if (menuItem != null) {
          menuItem.setChecked(true);
        }
      }
    }
    MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
    if (repeatItem != null) {
      SubMenu repeatMenu = repeatItem.getSubMenu();
      if (repeatMenu != null) {
        Playlist.RepeatMode repeatMode = getRepeatMode();
        int checkedItem = R.id.repeat_mode_off;
        switch (repeatMode) {
          case ALL_TRACKS:
            checkedItem = R.id.repeat_mode_all;
            break;
          case ONE_TRACK:
            checkedItem = R.id.repeat_mode_single;
            break;
          default:
            break;
        }
        MenuItem menuItem = repeatMenu.findItem(checkedItem);
        if (menuItem != null) {
          menuItem.setChecked(true);
        }
      }
    }
    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    // Set when the activity is retained across a configuration change; onPause sets it back to
    // false.
    retaining = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  /**
   * True when the refresh spinner was asked for before the refresh item existed;
   * onCreateOptionsMenu starts it then.
   */
  boolean progressVisible;

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    int itemId = item.getItemId();
    boolean handled = false;
    switch (itemId) {
      case R.id.goto_current_track:
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        handled = true;
        break;
      case R.id.shuffle_mode_off:
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        break;
      case R.id.shuffle_mode_on:
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        break;
      case R.id.repeat_mode_off:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
          handled = true;
        }
        break;
      case R.id.repeat_mode_single:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          handled = true;
        }
        break;
      case R.id.repeat_mode_all:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          handled = true;
        }
        break;
      case R.id.refresh:
        // The list position is saved before the playlist is rebuilt, so refreshList can scroll
        // back to it.
        saveListPosition();
        expandPlaylist();
        eventName();
        getString(R.string.Audio602995_activity_title);
        Analytics.logEvent("Audio", "Refresh", "Audio602995");
        handled = true;
        break;
      case R.id.share: {
        String extra = "";
        // Share text comes from the service's current track when it has one, with the URL added.
        // Otherwise it comes from the playlist's current item, and a track label is used as the
        // last fallback.
        if (audioService != null && audioService.hasTrack()) {
          String title = audioService.getTrackTitle();
          if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
            extra = getString(R.string.listening_to, title);
          }
          AudioItem audioItem = audioService.getCurrentItem();
          if (audioItem != null && audioItem.hasUrl()) {
            if (extra.length() > 0) {
              extra += " ";
            }
            extra += audioItem.uri;
          }
        } else {
          if (playlist != null && playlist.getCurrentIndex() != -1) {
            extra = getListeningText(playlist.getCurrentItem());
          }
        }
        if (extra.length() == 0) {
          extra = getString(R.string.listening_to, TrackLabels.getLabel(this, currentIndex));
        }
        Intent shareIntent;
        shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, extra);
        startActivity(shareIntent);
        handled = true;
        break;
      }
      case R.id.stop:
        if (audioService != null) {
          Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(intent);
        }
        handled = true;
        break;
      default:
        break;
    }
    // Items not marked handled, including the shuffle choices, also go to the base class.
    return handled || super.onOptionsItemSelected(item);
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);
    if (shareMenuEnabled) {
      MenuItem shareItem = menu.findItem(R.id.share);
      if (shareItem != null) {
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        shareItem.setIcon(R.drawable.ic_share_black_24dp);
      }
    } else {
      menu.removeItem(R.id.share);
    }
    // The refresh item is kept only for expandable playlists, and a spinner requested earlier
    // starts now that the item exists.
    if (refreshNeeded) {
      refreshItem = menu.findItem(R.id.refresh);
      if (progressVisible) {
        startProgress();
      }
    } else {
      refreshItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.createOptionsMenu(inflater, menu);
  }

  @Override
  public void onDestroy() {
    // The lookup is cancelled and the service reference dropped before the base teardown, so late
    // callbacks find nothing to act on.
    if (infoTask != null) {
      infoTask.cancel(true);
      infoTask = null;
    }
    trackInfoItem = null;
    audioService = null;
    if (blinkTimer != null) {
      blinkTimer.stop();
    }
    super.onDestroy();
  }

  /**
   * Result code for the write-settings screen, kept apart from the permission codes 1 to 3.
   */
  private static final int REQUEST_WRITE_SETTINGS = 50;
  /**
   * Context-menu group ids; onCreateItemContextMenu adds entries with them and
   * onContextItemSelected switches on them.
   */
  static final int SET_RINGTONE_GROUP = 1;
  static final int SET_NOTIFICATION_SOUND_GROUP = 2;
  static final int SET_ALARM_SOUND_GROUP = 3;
  static final int SHARE_GROUP = 4;
  static final int ITEM_INFO = 6;
  static final int DOWNLOAD_AND_PLAY_GROUP = 11;
  static final int DOWNLOAD_GROUP = 12;
  static final int CANCEL_DOWNLOAD_GROUP = 13;
  static final int MENU_SELECT_GROUP = 14;
  static final int ITEM_SELECT_GROUP = 15;
  static final int PAUSE_GROUP = 16;
  static final int STOP_GROUP = 17;
  static final int RESET_PROGRESS_GROUP = 18;
  static final int DELETE_GROUP = 19;
  /**
   * Feature switches: the first four control context-menu entries and the actions behind them, and
   * shareMenuEnabled controls the share item in the options menu.
   */
  private boolean ringtoneEnabled = true;
  private boolean notificationEnabled = true;
  private boolean alarmEnabled = true;
  private boolean shareEnabled = true;
  private boolean shareMenuEnabled = true;
}
