/*
 * Plays a playlist through a bound AudioService and shows its state in a control bar, with play
 * and pause buttons, a seek bar, times and a title line, above a RecyclerView of tracks. The
 * playlist is either built at once from resource arrays or loaded or expanded by
 * Audio602899_PlaylistManager, whose local broadcasts replace it and push it into the service. A
 * bound AudioCacheService lets CacheSyncTask match each cache entry against the files on disk and
 * the player's state. Both service bindings and all receivers are set up in onStart and torn down
 * in onStop. Track details are fetched by background tasks behind a progress dialog and then shown
 * in a second dialog. Context menu actions set sounds after permission checks, share, download,
 * cache and control playback.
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
 * Acts as the click listener for every control bar button and as the adapter's context menu and
 * item click listener, so all user input on the screen ends up in the methods below.
 */
public class Audio602899 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {
  /**
   * Category and action strings passed to Analytics.logEvent when a track is started from the
   * list, the play button or a context menu, and when the playlist is refreshed.
   */
  private static final String EVENT_CATEGORY = "Audio";
  private static final String EVENT_ACTION_PLAY = "Play";
  private static final String EVENT_ACTION_REFRESH = "Refresh";

  private LocalBroadcastManager localBroadcastManager;
  private int musicControlsColor;

  /**
   * Scroll offset of the track info dialog's scroll view. onSaveInstanceState reads it from the
   * live view and onPrepareDialog reapplies it, so a recreated dialog shows the same part of the
   * description.
   */
  int trackInfoScrollY;
  /**
   * The six trackInfo strings are filled by showTrackInfo or restored from saved state; in
   * onPrepareDialog an empty or null one hides its heading, divider line and value.
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Item whose details are being fetched. While it is non-null the progress dialog counts as in
   * flight, and because it is saved as a parcelable, a recreated activity can pick the fetch up
   * again.
   */
  AudioItem pendingTrackInfoItem;
  /**
   * The running fetch task. It is cancelled when the progress dialog is cancelled or the activity
   * is destroyed, and cleared when displayTrackInfo takes the result.
   */
  TrackInfoTask trackInfoTask;
  /**
   * When a live stream's uri equals this value, onPrepareDialog skips StreamInfoTask and shows the
   * dialog with an empty result; it is saved and restored under "LastBad7Html".
   */
  volatile String lastBadHtml;
  /**
   * True when the tracks come from Audio602899_PlaylistManager rather than straight from
   * resources; it decides whether onStop saves the playlist and whether onRestart reloads or
   * expands it.
   */
  private boolean playlistExpandable;
  /**
   * When true and no explicit auto-play track is set, onServiceConnected or refreshPlaylistView
   * starts track 0 and then clears the flag.
   */
  private boolean autoPlayPending;
  /**
   * Set when a configuration change retains the instance and cleared again in onPause.
   */
  private boolean retainingConfig;

  /**
   * Reacts to the AudioService's local broadcasts while the activity is started; the receiver is
   * registered in onStart and unregistered in onStop.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      // Ignore events unless the service is playing the current playlist.
      if (!isServicePlayingPlaylist()) {
        return;
      }

      // The STATE extra must name an AudioService.PlaybackState constant: valueOf throws
      // IllegalArgumentException for an unknown name and NullPointerException when the extra is
      // missing.
      if ("net.mivorio.dev528355.app520497.broadcast.STATE_CHANGED".equals(action)) {
        String stateName = intent.getStringExtra("net.mivorio.dev528355.app520497.extra.STATE");
        intent.getIntExtra("net.mivorio.dev528355.app520497.extra.PLAYER_TYPE", 0);
        AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
        switch (state) {
        // A new track is starting, so the title takes the service's now-playing text, the pause
        // button shows, and the position is reset to zero before any POSITION_CHANGED arrives.
        case Preparing:
          if (audioService != null) {
            setTrackTitle(audioService.getNowPlayingText());
          }
          updatePlayButtons(true);
          stopTextBlink();

          if (seekBar != null) {
            seekBar.setProgress(0);
          }
          setCurrentTimeText("0:00");

          break;
        case Playing:
          refreshPlayerControls();
          updatePlayButtons(true);
          stopTextBlink();

          break;
        // In the paused state the current-time text blinks, because textBlinker toggles that
        // view's visibility on each tick until stopTextBlink is called.
        case Paused:
          updatePlayButtons(false);
          if (textBlinker != null) {
            textBlinker.start();
          }

          break;
        // onStop sets seekBar to null, so a stop event after a restart may have to find the view
        // again before it can reset it.
        case Stopped:
          if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
          }
          if (seekBar != null) {
            seekBar.setProgress(0);
          }
          setCurrentTimeText("0:00");
          updatePlayButtons(false);
          stopTextBlink();

          // The title is blanked only when it is not already the "no track" text, so that
          // placeholder stays visible once it is shown.
          if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
            setTrackTitle("");
          }
          break;

        default:
        }

        // Every state change redraws all rows, so each row can show the new play state of its
        // track.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }

        return;
      }
      else if ("net.mivorio.dev528355.app520497.broadcast.POSITION_CHANGED".equals(action)) {
        // The position is in the same units the seek bar's maximum comes from in
        // refreshPlayerControls (getDuration), and TimeFormatter turns it into the time label.
        if (seekBar != null) {
          int position = intent.getIntExtra("net.mivorio.dev528355.app520497.extra.SEEK_POSITION", 0);
          seekBar.setProgress(position);
          setCurrentTimeText(TimeFormatter.format(position));
        }

        return;
      }
      else if ("net.mivorio.dev528355.app520497.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        String trackTitle = intent.getStringExtra("net.mivorio.dev528355.app520497.extra.NOW_PLAYING_TEXT");
        // An empty or missing text shows "no track". A real text is blanked instead when the
        // service is stopped and the title is not yet "no track", so a stopped player does not
        // keep showing a stale title.
        if (trackTitle == null || trackTitle.length() == 0) {
          trackTitle = getString(R.string.no_track);
        }
        else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
            statusText != null && !statusText.equals(getString(R.string.no_track))) {
          trackTitle = "";
        }

        setTrackTitle(trackTitle);
      }
      else if ("net.mivorio.dev528355.app520497.broadcast.TRACK_CHANGED".equals(action)) {
      }
      else if ("net.mivorio.dev528355.app520497.broadcast.ERROR".equals(action)) {
        // A null message leaves the title unchanged; otherwise the error replaces the title line
        // and is recorded in statusText like any other title.
        String errorMessage = intent.getStringExtra("net.mivorio.dev528355.app520497.extra.ERROR_MESSAGE");
        if (errorMessage != null) {
          setTrackTitle(errorMessage);
        }
      }
    }
  }

  /**
   * Listens for the results of SetRingtoneService, which setAsSound starts; the receiver is
   * registered in onStart and unregistered in onStop.
   */
  public class SetRingtoneReceiver extends BroadcastReceiver {
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("net.mivorio.dev528355.app520497.SetRingtoneService.RINGTONE_SET".equals(action)) {
      }
      else if ("net.mivorio.dev528355.app520497.SetRingtoneService.ERROR".equals(action)) {
      }
    }
  }

  /**
   * Background pass over the playlist that matches each cache entry to the files on disk and to
   * the player's current item. It returns TRUE when any entry changed, so onPostExecute redraws
   * the list. The activity field must be set before execute, as cacheConnection does.
   */
  final class CacheSyncTask extends AsyncTask {
    Audio602899 activity;

    /**
     * With a bound player, the first loop also updates play states; without one, the second loop
     * only checks files on disk. Neither loop runs unless both the playlist and cacheService are
     * present.
     */
    protected final Object doInBackground(Object[] params) {
      Playlist currentPlaylist = activity.playlist;
      Boolean result = Boolean.FALSE;
      if (currentPlaylist != null && activity.cacheService != null) {
        // The cache settings are read once per run, so a change made while the task runs takes
        // effect on the next sync.
        boolean cacheEnabled = CacheSettings.isEnabled();
        boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
        AudioService player = activity.audioService;
        if (player != null) {
          // When the service plays another playlist, selectedItem becomes AudioItem.empty(). The
          // play-state block below also tests playlistOk, so no item of this list is then treated
          // as playing.
          boolean playlistOk = currentPlaylist.matches(player.getPlaylist());
          AudioItem selectedItem;
          if (playlistOk) {
            selectedItem = player.getCurrentItem();
          }
          else {
            selectedItem = AudioItem.empty();
          }
          int count = currentPlaylist.size();
          // isCancelled is checked on every item, so onStop's cancel(true) ends a long pass at the
          // next item.
          for (int i = 0; !isCancelled() && i < count; ++i) {
            AudioItem item = currentPlaylist.getItem(i);
            if (item != null) {
              String uri = item.uri;
              boolean isSelected = item.matches(selectedItem);
              if (activity.cacheService.contains(uri)) {
                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                // An entry flagged as downloaded whose file is gone loses its cached flag. When
                // the cache is disabled, fileExists is false, so every downloaded entry in the
                // list is marked as not cached on this pass.
                if (cacheItem.downloaded) {
                  boolean fileExists = cacheEnabled && activity.cachedFileExists(cacheItem.fileName);

                  if (!fileExists) {
                    // Not available, so mark it as not cached.
                    activity.cacheService.setCached(uri, false);
                    result = Boolean.TRUE;
                  }
                }
                else {
                  // An entry in state DOWNLOADED without the downloaded flag gets the flag if its
                  // file is present and falls back to NONE if not; both cases count as a change.
                  if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                    boolean fileExists = cacheEnabled && activity.cachedFileExists(cacheItem.fileName);

                    if (fileExists) {
                      activity.cacheService.setCached(uri, true);
                    }
                    else {
                      activity.cacheService.setState(uri, CacheItem.CacheState.NONE);
                    }

                    result = Boolean.TRUE;
                  }
                }

                CacheItem.CacheState cacheState = cacheItem.state;
                // Entries still QUEUED are handed to queueDownload only when auto-download is on
                // and the item is cacheable and not a live stream.
                if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                  if (item.isCacheable() && !item.type.isLiveStream()) {
                    activity.cacheService.queueDownload(item.uri);
                  }
                }
                else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                  if (!playlistOk || !isSelected) {
                    activity.cacheService.setState(uri, CacheItem.CacheState.STOPPED);
                    result = Boolean.TRUE;
                  }
                }
              }

              // If current item has changed play state, update it, too.
              if (playlistOk && isSelected) {
                // isStreaming picks STREAMING over PLAYING for the current item, and a paused
                // player sets PAUSED. A stopped player leaves the entry's state as it was.
                if (player.isPlaying()) {
                  if (player.isStreaming()) {
                    activity.cacheService.setState(uri, CacheItem.CacheState.STREAMING);
                  }
                  else {
                    activity.cacheService.setState(uri, CacheItem.CacheState.PLAYING);
                  }

                  result = Boolean.TRUE;
                }
                else if (player.isPaused()) {
                  activity.cacheService.setState(uri, CacheItem.CacheState.PAUSED);
                  result = Boolean.TRUE;
                }
              }
            }
          }
        }
        else {
          // No player is bound, so only the disk check runs and play states are left untouched.
          int count = currentPlaylist.size();
          for (int i = 0; !isCancelled() && i < count; ++i) {
            AudioItem item = currentPlaylist.getItem(i);
            if (item != null) {
              String uri = item.uri;
              if (activity.cacheService.contains(uri)) {
                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                if (cacheItem.downloaded) {
                  boolean fileExists = cacheEnabled && activity.cachedFileExists(cacheItem.fileName);

                  if (!fileExists) {
                    // Not available, so mark it as not cached.
                    activity.cacheService.setCached(uri, false);
                    result = Boolean.TRUE;
                  }
                }
                else {
                  if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                    boolean fileExists = cacheEnabled && activity.cachedFileExists(cacheItem.fileName);

                    if (fileExists) {
                      activity.cacheService.setCached(uri, true);
                    }
                    else {
                      activity.cacheService.setState(uri, CacheItem.CacheState.NONE);
                    }

                    result = Boolean.TRUE;
                  }
                }
              }
            }
          }
        }
      }
      else if (activity.playlist != null) {
        AudioCacheService cache = activity.cacheService;
      }
      return result;
    }

    protected final void onCancelled() {
    }

    /**
     * Runs on the main thread. A cancelled task skips the redraw, and a FALSE result means no
     * entry changed, so there is nothing to redraw.
     */
    protected final void onPostExecute(Object result) {
      Boolean r = (Boolean)result;
      if (!isCancelled()) {
        if (r.booleanValue()) {
          if (activity.recyclerView != null) {
            RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          }
        }
      }
    }
  }

  /**
   * The latest sync task. A new one starts each time the cache service connects, and onStop
   * cancels and drops it.
   */
  private CacheSyncTask cacheTask;
  /**
   * Taken from the binder in onServiceConnected; it is null before that and is set to null again
   * in onDestroy, which is why nearly every use checks it first.
   */
  private AudioService audioService;
  private AudioCacheService cacheService;
  /**
   * Each receiver field is non-null only while registered: onStart registers it when null, and
   * onStop unregisters it and sets it back to null, so registrations stay one to one.
   */
  private AudioServiceReceiver audioServiceReceiver;
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;

  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    public void onReceive(Context context, Intent intent) {
    }
  }

  /**
   * Index handed to TrackLabels.getLabel for the fallback share text when no title can be built.
   */
  int trackIndex = -1;

  private View trackInfoView;
  /**
   * The sound type id and track index waiting on a permission dialog or the system write-settings
   * screen; -1 means nothing is pending, and every outcome path resets both.
   */
  private int permissionRequestCode = -1;
  private int pendingTrackIndex = -1;
  /**
   * Read from PodcastPreferences on every onStart.
   */
  private PlayerType playerType = PlayerType.STREAM;
  private Toast toast = null;

  /**
   * These flags gate the context menu entries for ringtone, notification sound, alarm sound and
   * sharing, and shareMenuSet decides whether the options menu keeps its share action.
   */
  private boolean ringtoneEnabled = true;
  private boolean notificationEnabled = true;
  private boolean alarmEnabled = true;
  private boolean shareMenuEnabled = true;
  private boolean shareMenuSet = true;
  private ImageButton pauseButton;
  /**
   * serviceBound becomes true once the connection arrives. bindRequested is set as soon as
   * bindService is called, so a second onStart before the callback does not bind again; onStop
   * unbinds when either one is set.
   */
  private boolean serviceBound;
  private boolean bindRequested = false;
  /**
   * Each tick flips the current-time view between visible and invisible. It is started for a
   * paused player of this playlist, and stopTextBlink stops it and forces the view visible again.
   */
  private BlinkTimer textBlinker = new BlinkTimer(new Runnable() {
    public void run() {
      if (currentTimeView != null) {
        currentTimeView.setVisibility(trackTextVisible ? View.VISIBLE : View.INVISIBLE);
        trackTextVisible = !trackTextVisible;
      }
    }
  }
  );
  private boolean trackTextVisible = false;

  private PendingTask playlistTask;

  private final Handler handler = new Handler();
  /**
   * Polls the service once a second while it is playing and reposts itself through
   * seekBar.postDelayed. The chain ends as soon as the service is null, the seek bar is gone or
   * playback is no longer playing. A position of -1 shows "0:00".
   */
  private Runnable progressUpdater = new Runnable() {
    public void run() {
      if (audioService == null) {
        return;
      }

      SeekBar seekBar = Audio602899.this.seekBar;
      if (seekBar == null) {
        return;
      }

      int position = audioService.getPosition();
      if (position != -1) {
        seekBar.setProgress(position);
        setCurrentTimeText(TimeFormatter.format(position));
      }
      else {
        seekBar.setProgress(position);
        setCurrentTimeText("0:00");
      }

      if (audioService.isPlaying()) {
        seekBar.postDelayed(progressUpdater, 1000);
      }
    }
  }
  ;
  /**
   * Display rotation read in onCreate.
   */
  private int lastRotation = -1;
  /**
   * Track index from the launching intent's "AutoPlayTrack" extra, or -1. The first of
   * onServiceConnected and refreshPlaylistView that has both a playlist and a service uses it and
   * resets it to -1.
   */
  private int autoPlayTrack = -1;

  /**
   * Connection to AudioService. Once connected, it reconciles the playlist held by the activity
   * with the one in the service, then consumes any pending auto-play request.
   */
  private ServiceConnection playerConnection = new ServiceConnection() {
    public final void onServiceConnected(ComponentName componentName, IBinder binder) {
      // The service comes from the binder's serviceRef through get(), and the code below checks
      // the result for null before using it.
      audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
      serviceBound = true;
      refreshPlayerControls();

      if (audioService != null) {
        if (isServicePlayingPlaylist()) {
          if (audioService.getState() == AudioService.PlaybackState.Paused) {
            if (textBlinker != null) {
              textBlinker.start();
            }
          }
        }
      }

      // There are three cases. An empty service is given this playlist. A service holding a
      // matching playlist lends its own instance, so the activity, adapter and service share one
      // current index. A service playing a different list keeps playing it undisturbed.
      if (playlist != null && audioService != null) {
        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist == null || servicePlaylist.size() == 0) {
          // Service is empty, so initialize it with the playlist from the activity.
          audioService.setPlaylist(playlist);
          audioService.retryCount = 0;
          audioService.setAutoResume(false);
        }
        else if (playlist.matches(servicePlaylist)) {
          playlist = servicePlaylist;
          audioService.retryCount = 0;
          audioService.setAutoResume(false);

          PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
          if (adapter != null) {
            adapter.setPlaylist(servicePlaylist);
          }
        }

        // An explicit track from the launching intent wins over a plain auto-play request. Both
        // are cleared so a later rebind does not start playback again. As in refreshPlaylistView,
        // the track starts only when the service is stopped, or paused on a different playlist.
        if (autoPlayTrack >= 0) {
          if (audioService.isStopped() || (audioService.isPaused() && !playlist.matches(audioService.getPlaylist()))) {
            playTrack(autoPlayTrack);
          }
          autoPlayTrack = -1;
          autoPlayPending = false;
        }
        else if (autoPlayPending) {
          playTrack(0);
          autoPlayPending = false;
        }
      }

      // The shuffle and repeat icons are refreshed here because currentShuffleMode and
      // currentRepeatMode can fall back to the service's modes once it is known.
      Playlist.ShuffleMode shuffleMode = currentShuffleMode();
      updateShuffleIcon(shuffleMode);

      Playlist.RepeatMode repeatMode = currentRepeatMode();
      updateRepeatIcon(repeatMode);
    }

    // Android calls this only when the service's process goes away unexpectedly; audioService is
    // left as it was.
    public final void onServiceDisconnected(ComponentName componentName) {
      serviceBound = false;
    }
  };

  /**
   * Connection to AudioCacheService. On each connect it names the shared and per-activity cache
   * files, then starts a fresh CacheSyncTask bound to this activity.
   */
  private ServiceConnection cacheConnection = new ServiceConnection() {
    public final void onServiceConnected(ComponentName componentName, IBinder binder) {
      cacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
      cacheServiceBound = true;
      cacheService.setSharedCacheFile("audio_cache.dat");
      cacheService.setActivityCacheFile("Audio602899_cache.dat");
      cacheTask = new CacheSyncTask();
      cacheTask.activity = Audio602899.this;
      cacheTask.execute();
    }

    public final void onServiceDisconnected(ComponentName componentName) {
      cacheServiceBound = false;
      playlistTask = null;
    }
  };

  /**
   * Looks the seek bar up again on every call because onStop sets it to null. When the service
   * holds this playlist, the seek bar, times, title and buttons are taken from it; otherwise the
   * whole bar is reset to its idle "no track" look.
   */
  private void refreshPlayerControls() {
    seekBar = (SeekBar)findViewById(R.id.seekbar);
    if (seekBar == null) {
      return;
    }

    if (audioService != null && isServicePlayingPlaylist()) {
      seekBar.setEnabled(true);
      if (audioService.hasTrack()) {
        seekBar.setMax(audioService.getDuration());

        // The title is replaced only when its view is not yet cached, no text is recorded, or it
        // shows "no track". Since playTrack and onStop set trackTitleView to null, those paths
        // always take the service's text here.
        if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
          setTrackTitle(audioService.getNowPlayingText());
        }

        // A position of -1 from the service means there is no position yet, and it is shown as 0
        // and "0:00"; the same rule applies to a duration of -1 below.
        int position = audioService.getPosition();
        if (position != -1) {
          seekBar.setProgress(position);
          setCurrentTimeText(TimeFormatter.format(position));
        }
        else {
          seekBar.setProgress(0);
          setCurrentTimeText("0:00");
        }

        int total = audioService.getDuration();
        if (total != -1) {
          setTotalTimeText(TimeFormatter.format(total));
        }
        else {
          setTotalTimeText("0:00");
        }

        // Starts the once-a-second progress polling only while the service is actually playing.
        if (audioService.isPlaying()) {
          seekBar.postDelayed(progressUpdater, 1000);
        }
      }
      else {
        seekBar.setProgress(0);
      }

      // Only drags by the user seek. When the service plays a different playlist, only the time
      // label follows the thumb and playback is not moved.
      seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
          if (fromUser) {
            AudioService service = audioService;
            if (service != null) {
              if (isServicePlayingPlaylist()) {
                audioService.seekTo(progress);
              }

              setCurrentTimeText(TimeFormatter.format(progress));
            }
          }
        }

        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        public void onStopTrackingTouch(SeekBar seekBar) {
        }
      }
      );

      boolean isPlaying = audioService.isPlaying();
      updatePlayButtons(isPlaying);
    }
    else {
      seekBar.setEnabled(false);
      seekBar.setProgress(0);

      updatePlayButtons(false);
      setCurrentTimeText("0:00");
      setTotalTimeText("0:00");
      setTrackTitle(getString(R.string.no_track));

      stopTextBlink();
      RecyclerView.Adapter adapter = recyclerView.getAdapter();
      if (adapter != null) {
        adapter.notifyDataSetChanged();
      }
    }
  }

  /**
   * The playlist is stored in the manager through its static setter before the SAVE intent is
   * sent, since that intent carries only the target file name.
   */
  private void savePlaylist() {
    Intent intent = new Intent("net.mivorio.dev528355.app520497.Audio602899.PlaylistManager.action.SAVE", null, this, Audio602899_PlaylistManager.class);
    intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.FILENAME", "Audio602899_playlist.json");
    Audio602899_PlaylistManager.setPlaylist(playlist);
    startService(intent);
  }

  /**
   * Does nothing unless both the blinker and the time view exist. Forcing the view visible keeps
   * the time from staying hidden if the blinker stopped halfway through a cycle.
   */
  private void stopTextBlink() {
    if (textBlinker != null && currentTimeView != null) {
      textBlinker.stop();
      currentTimeView.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Builds the "listening to" text for an item. For example, title "Song", artist "A", no album
   * and year "1999" gives "Song (A, 1999)", and a cacheable item also gets " " plus its uri. An
   * item with no title uses its uri alone, and a null item gives an empty name inside the
   * listening_to string.
   */
  private String buildNowPlayingText(AudioItem playItem) {
    String trackTitle = "";
    if (playItem != null) {
      trackTitle = playItem.title;
      if (trackTitle == null || trackTitle.length() <= 0) {
        trackTitle = playItem.uri;
        if (trackTitle != null && trackTitle.length() > 0) {
          trackTitle = playItem.uri;
        }
        else {
          trackTitle = "";
        }
      }
      else {
        String artist = playItem.artist;
        boolean hasArtist = artist != null && artist.length() > 0;

        String album = playItem.album;
        boolean hasAlbum = album != null && album.length() > 0;

        String year = playItem.year;
        boolean hasYear = year != null && year.length() > 0;

        if (hasArtist || hasAlbum || hasYear) {
          trackTitle = trackTitle + " (";
          if (hasArtist) {
            trackTitle = trackTitle + artist;
            if (hasAlbum) {
              trackTitle = trackTitle + ", " + album;
            }
            if (hasYear) {
              trackTitle = trackTitle + ", " + year;
            }
          }
          else {
            if (hasAlbum) {
              trackTitle = trackTitle + album;
              if (hasYear) {
                trackTitle = trackTitle + ", " + year;
              }
            }
            else if (hasYear) {
              trackTitle = trackTitle + year;
            }
          }
          trackTitle = trackTitle + ")";
        }

        // Only titled items reach this point; their cacheable uri is appended after a space.
        if (playItem.isCacheable()) {
          if (trackTitle.length() > 0) {
            trackTitle += " ";
          }
          trackTitle += playItem.uri;
        }
      }
    }

    return getString(R.string.listening_to, trackTitle);
  }

  /**
   * Every entry uses the list position as its item id and the action as its group id, and
   * onContextItemSelected decodes both. An invalid position yields an empty menu, and a null item
   * gets the generic header and no track info entry.
   */
  public final void onCreateItemContextMenu(ContextMenu menu, int position) {
    if (playlist != null && playlist.isValidIndex(position)) {
      AudioItem item = playlist.getItem(position);
      if (item != null) {
        menu.setHeaderTitle(item.title);
        menu.add(MENU_ACTION_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
      }
      else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }

      // The ringtone entry also needs a phone radio (isPhoneDevice); the other entries depend only
      // on their flags.
      if (ringtoneEnabled && isPhoneDevice()) {
        menu.add(MENU_ACTION_SET_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
      }
      if (notificationEnabled) {
        menu.add(MENU_ACTION_SET_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
      }
      if (alarmEnabled) {
        menu.add(MENU_ACTION_SET_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
      }
      if (shareMenuEnabled) {
        menu.add(MENU_ACTION_SHARE, position, 0, R.string.audio_context_menu_share);
      }
    }
  }

  public final String[] getActivityClasses() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  protected final String getCategory() {
    return "Audio";
  }

  /**
   * Negative positions are ignored. Any valid position goes to playTrack, which also makes that
   * row the current track before the play event is logged.
   */
  public final void onItemClick(int position) {
    if (position < 0) {
      return;
    }

    // Start playing this item. This also sets it to the current audio track.
    playTrack(position);

    getEventName();
    getString(R.string.Audio602899_activity_title);
    Analytics.logEvent(EVENT_CATEGORY, EVENT_ACTION_PLAY, "Audio602899");
  }

  protected final String getActivityTitle() {
    return getString(R.string.Audio602899_activity_title);
  }

  /**
   * Ads are shown only when the shared AdPolicy allows them for this activity.
   */
  protected final boolean shouldShowAds() {
    return sLicenseChecker.isAllowed(this, "none");
  }

  protected final void setContentLayout() {
    setContentView(R.layout.audio_main);
  }

  /**
   * Besides the base class refresh, the banner inside this screen's content layout is reloaded as
   * well.
   */
  public final void refreshAds() {
    super.refreshAds();

    LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
    AdManager.loadBanner(this, contentAdLayout);
  }

  /**
   * A primaryColor of -1 means none was given, so the control bar keeps its background; the accent
   * color is handed on to applyThemeColor, where -1 again means "derive it from the theme".
   */
  protected final void setThemeColors(int primaryColor, int accentColor) {
    if (primaryColor != -1) {
      musicControlsColor = primaryColor;
      LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
      if (controls != null) {
        controls.setBackgroundColor(musicControlsColor);
      }
    }

    applyThemeColor(accentColor);
  }

  /**
   * Starting tints, used until applyThemeColor runs at the end of onCreate; the shuffle and repeat
   * icon updates read them as well.
   */
  private int tintColor = -536870913;
  private int accentTintColor = -536870913;

  /**
   * With -1, the tint becomes the contrast color of the toolbar theme's text color, and is left
   * unchanged if the theme attribute is missing. accentTintColor blends that text color with the
   * tint and is used for the shuffle and repeat indicators; the play controls and time texts get
   * the plain tint.
   */
  private void applyThemeColor(int primaryColor) {
    if (primaryColor == -1) {
      int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
      if (theme != 0) {
        int textColor = ThemeUtils.getThemeTextColor(this, theme);
        tintColor = ThemeUtils.getContrastColor(textColor);
      }
    }
    else {
      tintColor = primaryColor;
    }

    // Without a toolbar theme the accent simply equals the tint, so both indicators look like the
    // other controls.
    accentTintColor = tintColor;
    int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
    if (theme != 0) {
      int textColor = ThemeUtils.getThemeTextColor(this, theme);
      accentTintColor = ThemeUtils.blendColor(textColor, tintColor);
    }

    ImageView btn = (ImageView)findViewById(R.id.play);
    if (btn != null) {
      btn.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
    }

    btn = (ImageView)findViewById(R.id.pause);
    if (btn != null) {
      btn.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
    }

    TextView trackTitleView = (TextView)findViewById(R.id.track_title);
    if (trackTitleView != null) {
      trackTitleView.setTextColor(tintColor);
    }

    trackTitleView = (TextView)findViewById(R.id.time_current);
    if (trackTitleView != null) {
      trackTitleView.setTextColor(tintColor);
    }

    btn = (ImageView)findViewById(R.id.prev);
    if (btn != null) {
      btn.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
    }

    btn = (ImageView)findViewById(R.id.next);
    if (btn != null) {
      btn.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
    }

    btn = (ImageView)findViewById(R.id.indicator_shuffle);
    if (btn != null) {
      btn.setColorFilter(accentTintColor, PorterDuff.Mode.SRC_IN);
    }

    btn = (ImageView)findViewById(R.id.indicator_repeat);
    if (btn != null) {
      btn.setColorFilter(accentTintColor, PorterDuff.Mode.SRC_IN);
    }

    trackTitleView = (TextView)findViewById(R.id.time_total);
    if (trackTitleView != null) {
      trackTitleView.setTextColor(tintColor);
    }
  }

  private static boolean sEnabled = true;
  /**
   * Shared ad policy consulted by shouldShowAds.
   */
  private static MivorioActivity.AdPolicy sLicenseChecker = new MivorioActivity.AdPolicy();

  /**
   * Returns "audio_event".
   */
  private static String getEventName() {
    return "Audio".toLowerCase() + "_event";
  }

  private ImageButton playButton;
  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView totalTimeView;
  private TextView trackTitleView;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  private Playlist playlist;
  /**
   * The last text put into the title line by setTrackTitle. Other code compares it with the "no
   * track" string to decide whether the title may be overwritten, and it is saved with the
   * instance state and put back in onCreate.
   */
  private String statusText;
  /**
   * refreshMenuItem exists only when needRefreshAction is set. refreshInProgress records a spinner
   * request made before the menu existed, which onCreateOptionsMenu replays through
   * startRefreshSpinner.
   */
  private MenuItem refreshMenuItem;
  private boolean refreshInProgress;
  private boolean needRefreshAction;

  /**
   * Ids for the managed dialogs created in onCreateDialog and filled in onPrepareDialog.
   */
  private static final int T7_DIALOG = 2;
  private static final int PROGRESS_DIALOG = 3;

  // Context menu group ids
  private static final int MENU_ACTION_SET_RINGTONE = 1;
  private static final int MENU_ACTION_SET_NOTIFICATION_SOUND = 2;
  private static final int MENU_ACTION_SET_ALARM_SOUND = 3;
  private static final int MENU_ACTION_SHARE = 4;
  private static final int MENU_ACTION_TRACK_INFO = 6;
  private static final int MENU_ACTION_DOWNLOAD_ITEM = 11;
  private static final int MENU_ACTION_CACHE_ITEM = 12;
  private static final int MENU_ACTION_STOP_DOWNLOAD_ITEM = 13;
  private static final int MENU_ACTION_PLAY = 14;
  private static final int MENU_ACTION_PLAY_ALONE = 15;
  private static final int MENU_ACTION_PAUSE = 16;
  private static final int MENU_ACTION_STOP = 17;
  private static final int MENU_ACTION_RESTART = 18;
  private static final int MENU_ACTION_UNCACHE_ITEM = 19;

  // Permission request codes
  private static final int RINGTONE_TYPE_ID = 1;
  /**
   * These ids are also the request code passed to requestPermissions, so
   * onRequestPermissionsResult can map the answer back to a RingtoneManager type.
   */
  private static final int NOTIFICATION_TYPE_ID = 2;
  private static final int ALARM_TYPE_ID = 3;

  /**
   * True while the track info dialog is open; it is saved with the instance state, and
   * onPrepareDialog fills the dialog only when it is set.
   */
  boolean showingTrackInfo;

  /**
   * If the menu is not built yet, the request is only recorded, and onCreateOptionsMenu calls this
   * again once refreshMenuItem exists.
   */
  private void startRefreshSpinner() {
    if (refreshMenuItem == null) {
      refreshInProgress = true;
    }
    else {
      MenuItemCompat.expandActionView(refreshMenuItem);
      refreshInProgress = false;
    }
  }

  private void stopRefreshSpinner() {
    if (refreshMenuItem != null) {
      MenuItemCompat.collapseActionView(refreshMenuItem);
    }

    refreshInProgress = false;
  }

  /**
   * Managed dialogs are created once per id and reused until removeDialog, so any content that
   * changes between showings is set in onPrepareDialog instead.
   */
  protected Dialog onCreateDialog(int id) {
    Dialog dialog = null;
    switch (id) {
    case T7_DIALOG:
      // The inflated view is kept in a field so onPrepareDialog and onSaveInstanceState can reach
      // its text and scroll views.
      trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

      dialog = new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info)
      .setView(trackInfoView)
      .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int id) {
          showingTrackInfo = false;
        }
      }
      )
      .setOnCancelListener(new DialogInterface.OnCancelListener() {
        public void onCancel(DialogInterface dialog) {
          showingTrackInfo = false;
        }
      }
      )
      .create();
      break;
    case PROGRESS_DIALOG:
      ProgressDialog progress = new ProgressDialog(this);
      progress.setMessage(getString(R.string.getting_track_info));
      progress.setIndeterminate(true);
      // Cancelling stops the fetch and clears its state, and removes the dialog so the next
      // showDialog builds a new one and onPrepareDialog starts a fresh task.
      progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
        public void onCancel(DialogInterface dialog) {
          if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
            pendingTrackInfoItem = null;
            removeDialog(PROGRESS_DIALOG);
          }
        }
      }
      );

      dialog = progress;
      break;
    default:
      dialog = super.onCreateDialog(id);
    }

    return dialog;
  }

  /**
   * Runs before every showing. For the track info dialog it copies the trackInfo fields into the
   * views; for the progress dialog it starts the fetch for pendingTrackInfoItem.
   */
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);

    switch (id) {
    case T7_DIALOG:
      if (showingTrackInfo && trackInfoView != null) {
        TextView tv = (TextView)trackInfoView.findViewById(R.id.title_text);
        if (tv != null) {
          String val;
          // A missing title shows the track_has_no_title text; every other section below is hidden
          // completely when its value is empty.
          if (trackInfoTitle == null || trackInfoTitle.length() <= 0) {
            val = getString(R.string.track_has_no_title);
          }
          else {
            val = trackInfoTitle;
          }

          tv.setText(val);
        }

        View headerView;
        View lineView;

        headerView = trackInfoView.findViewById(R.id.artist_heading);
        lineView = trackInfoView.findViewById(R.id.artist_line);
        TextView existingTv = (TextView)trackInfoView.findViewById(R.id.artist_text);
        if (trackInfoArtist == null || trackInfoArtist.length() <= 0) {
          if (headerView != null) {
            headerView.setVisibility(View.GONE);
          }
          if (lineView != null) {
            lineView.setVisibility(View.GONE);
          }
          if (existingTv != null) {
            existingTv.setVisibility(View.GONE);
          }
        }
        else {
          if (headerView != null) {
            headerView.setVisibility(View.VISIBLE);
          }
          if (lineView != null) {
            lineView.setVisibility(View.VISIBLE);
          }
          if (existingTv != null) {
            existingTv.setText(trackInfoArtist);
            existingTv.setVisibility(View.VISIBLE);
          }
        }

        headerView = trackInfoView.findViewById(R.id.album_heading);
        lineView = trackInfoView.findViewById(R.id.album_line);
        existingTv = (TextView)trackInfoView.findViewById(R.id.album_text);
        if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0) {
          if (headerView != null) {
            headerView.setVisibility(View.GONE);
          }
          if (lineView != null) {
            lineView.setVisibility(View.GONE);
          }
          if (existingTv != null) {
            existingTv.setVisibility(View.GONE);
          }
        }
        else {
          if (headerView != null) {
            headerView.setVisibility(View.VISIBLE);
          }
          if (lineView != null) {
            lineView.setVisibility(View.VISIBLE);
          }
          if (existingTv != null) {
            existingTv.setText(trackInfoAlbum);
            existingTv.setVisibility(View.VISIBLE);
          }
        }

        headerView = trackInfoView.findViewById(R.id.year_heading);
        lineView = trackInfoView.findViewById(R.id.year_line);
        existingTv = (TextView)trackInfoView.findViewById(R.id.year_text);
        if (trackInfoYear == null || trackInfoYear.length() <= 0) {
          if (headerView != null) {
            headerView.setVisibility(View.GONE);
          }
          if (lineView != null) {
            lineView.setVisibility(View.GONE);
          }
          if (existingTv != null) {
            existingTv.setVisibility(View.GONE);
          }
        }
        else {
          if (headerView != null) {
            headerView.setVisibility(View.VISIBLE);
          }
          if (lineView != null) {
            lineView.setVisibility(View.VISIBLE);
          }
          if (existingTv != null) {
            existingTv.setText(trackInfoYear);
            existingTv.setVisibility(View.VISIBLE);
          }
        }

        headerView = trackInfoView.findViewById(R.id.shoutcast_heading);
        lineView = trackInfoView.findViewById(R.id.shoutcast_line);
        existingTv = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
        if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0) {
          if (headerView != null) {
            headerView.setVisibility(View.GONE);
          }
          if (lineView != null) {
            lineView.setVisibility(View.GONE);
          }
          if (existingTv != null) {
            existingTv.setVisibility(View.GONE);
          }
        }
        else {
          if (headerView != null) {
            headerView.setVisibility(View.VISIBLE);
          }
          if (lineView != null) {
            lineView.setVisibility(View.VISIBLE);
          }
          if (existingTv != null) {
            existingTv.setText(trackInfoShoutcast);
            existingTv.setVisibility(View.VISIBLE);
          }
        }

        headerView = trackInfoView.findViewById(R.id.description_heading);
        lineView = trackInfoView.findViewById(R.id.description_line);
        existingTv = (TextView)trackInfoView.findViewById(R.id.description_text);
        if (trackInfoDescription == null || trackInfoDescription.length() <= 0) {
          if (headerView != null) {
            headerView.setVisibility(View.GONE);
          }
          if (lineView != null) {
            lineView.setVisibility(View.GONE);
          }
          if (existingTv != null) {
            existingTv.setVisibility(View.GONE);
          }
        }
        else {
          if (headerView != null) {
            headerView.setVisibility(View.VISIBLE);
          }
          if (lineView != null) {
            lineView.setVisibility(View.VISIBLE);
          }
          if (existingTv != null) {
            existingTv.setText(trackInfoDescription);
            existingTv.setVisibility(View.VISIBLE);

            // The restore is posted so it runs after the dialog's layout pass, when the
            // description's height is known and the saved offset can be reached.
            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
              scrollView.post(new Runnable() {
                public final void run() {
                  scrollView.scrollTo(0, trackInfoScrollY);
                }
              }
              );
            }
          }
        }
      }

      break;
    case PROGRESS_DIALOG:
      // One of three fetches starts: a live stream uses StreamInfoTask unless its uri equals
      // lastBadHtml, an asset uses AssetInfoTask on an opened file descriptor, and anything else
      // uses RemoteInfoTask. Each gets a listener object built with this activity and the item.
      final AudioItem item = pendingTrackInfoItem;
      if (item != null) {
        if (item.type.isLiveStream()) {
          if (isNewHtml(item.uri)) {
            pendingTrackInfoItem = item;
            StreamInfoTask shoutcastTask = new StreamInfoTask(new Audio602899_TrackInfoResultListener(this, item));
            trackInfoTask = shoutcastTask;
            shoutcastTask.execute(new String[]{item.uri});
            return;
          }

          // A live stream whose uri equals lastBadHtml goes straight to the info dialog with no
          // stream metadata.
          displayTrackInfo(item, LoadResult.empty());
          return;
        }

        pendingTrackInfoItem = item;

        if (item.isAsset()) {
          AssetInfoTask assetTask = new AssetInfoTask(new Audio602899_TrackInfoLoadedListener(this, item));
          trackInfoTask = assetTask;
          try {
            String fileName = item.uri;
            String folder = playlist != null ? playlist.folder : null;
            // For example, folder "music" and file "a.mp3" open "music/a.mp3", while a null or
            // empty folder opens "a.mp3" at the root of the assets.
            String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
            return;
          }
          catch (IOException e) {
            e.printStackTrace();
            trackInfoTask = null;
            pendingTrackInfoItem = null;
            if (handler != null) {
              handler.post(new Runnable() {
                public void run() {
                  displayTrackInfo(item, LoadResult.empty());
                }
              }
              );
            }
            return;
          }
        }

        RemoteInfoTask remoteTask = new RemoteInfoTask(new Audio602899_TrackInfoLoadedListener(this, item));
        trackInfoTask = remoteTask;
        remoteTask.execute(new String[]{item.uri});
        return;
      }

      // Without a pending item there is nothing to fetch, so the progress dialog removes itself on
      // the next main loop pass.
      if (handler != null) {
        handler.post(new Runnable() {
          public void run() {
            removeDialog(PROGRESS_DIALOG);
          }
        }
        );
      }
      break;
    }
  }

  /**
   * Only manager-backed playlists react: an EXPANDED status expands again and a SAVED status
   * reloads the file, with a maximum age of one day.
   */
  protected void onRestart() {
    super.onRestart();

    if (playlistExpandable) {
      AdManager.refresh();

      PlaylistStatus playlistStatus = Audio602899_PlaylistManager.getStatus(this);
      if (playlistStatus == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      }
      else if (playlistStatus == PlaylistStatus.SAVED) {
        // 1000 * 60 * 60 * 24 = 86,400,000 ms, well inside int range before it is widened to long.
        long maxAgeMillis = 1000 * 60 * 60 * 24; // One day
        loadPlaylist(maxAgeMillis);
      }
    }
  }

  /**
   * Saves the track info fetch, the dialog text and scroll offset, the menu flags and the title
   * text, so onCreate can rebuild the screen after recreation.
   */
  public void onSaveInstanceState(final Bundle state) {
    super.onSaveInstanceState(state);

    if (pendingTrackInfoItem != null) {
      state.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
    }
    state.putString("LastBad7Html", lastBadHtml);

    state.putBoolean("ShowingTrackInfo", showingTrackInfo);
    if (showingTrackInfo && trackInfoView != null) {
      View view = trackInfoView.findViewById(R.id.scrollview);
      if (view != null) {
        // The offset is read from the live view here because trackInfoScrollY is not updated while
        // the user scrolls.
        trackInfoScrollY = view.getScrollY();
        state.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }

    state.putString("TrackInfoTitle", trackInfoTitle);
    state.putString("TrackInfoAlbum", trackInfoAlbum);
    state.putString("TrackInfoArtist", trackInfoArtist);
    state.putString("TrackInfoYear", trackInfoYear);
    state.putString("TrackInfoShoutcast", trackInfoShoutcast);
    state.putString("TrackInfoDescription", trackInfoDescription);
    state.putBoolean("StartProgressWhenActionReady", refreshInProgress);
    state.putBoolean("NeedRefreshAction", needRefreshAction);
    state.putBoolean("PlaylistIsExpandable", playlistExpandable);
    state.putString("StatusText", statusText);
  }

  protected void onRestoreInstanceState(final Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  public Object onRetainCustomNonConfigurationInstance() {
    retainingConfig = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  public void onBackPressed() {
    super.onBackPressed();
  }

  protected void onUserLeaveHint() {
  }

  /**
   * Order matters here: the control bar is inflated and its buttons wired before any restored
   * title is written to it, the list is set up before a playlist is assigned, and the intent's
   * auto-play track is read before refreshPlaylistView may consume it.
   */
  public void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    localBroadcastManager = LocalBroadcastManager.getInstance(this);

    setActivityTitle(R.string.Audio602899_activity_title);

    // Initialize play controls view stub.
    ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
    if (stub != null) {
      stub.setLayoutResource(R.layout.music_controls);
      // With NO_ID, the inflated root keeps the id from its own layout file instead of taking one
      // from the stub.
      stub.setInflatedId(View.NO_ID);
      // If inflation returns null, the stub is hidden so no empty space is left for the controls.
      if (stub.inflate() == null) {
        stub.setVisibility(View.GONE);
      }
    }

    // Init player control buttons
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

    ImageButton button = (ImageButton)findViewById(R.id.prev);
    if (button != null) {
      button.setOnClickListener(this);
    }

    button = (ImageButton)findViewById(R.id.next);
    if (button != null) {
      button.setOnClickListener(this);
    }

    button = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (button != null) {
      button.setOnClickListener(this);
    }

    button = (ImageButton)findViewById(R.id.indicator_repeat);
    if (button != null) {
      button.setOnClickListener(this);
    }

    recyclerView = (RecyclerView)findViewById(R.id.recycler);
    // Tells the RecyclerView that changes to its items do not change its own size, so it can skip
    // a full layout on updates.
    recyclerView.setHasFixedSize(true);

    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    // Set when a track info fetch was pending at save time; with the open-dialog flag, it makes
    // the playlist load below use a maximum age of zero.
    boolean showStreamInfo = false;
    if (savedInstanceState != null) {
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      lastBadHtml = savedInstanceState.getString("LastBad7Html");
      pendingTrackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
      if (pendingTrackInfoItem != null) {
        showStreamInfo = true;
      }

      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");

      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

      // The title saved before recreation goes back into the title line before any service event
      // arrives.
      statusText = savedInstanceState.getString("StatusText");
      if (statusText != null) {
        setTrackTitle(statusText);
      }

      refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }

    Intent intent = getIntent();
    // The extras are read only on a fresh start, so recreation after rotation does not replay the
    // auto-play request.
    if (intent != null && savedInstanceState == null) {
      autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    }

    autoPlayPending = false;

    // There are three paths. If the manager holds no playlist and the resources are not
    // expandable, the list is built at once. If they are expandable, the saved file is loaded
    // asynchronously and the result arrives as a manager broadcast. If the manager already holds a
    // playlist, that one is reused.
    if (!Audio602899_PlaylistManager.hasPlaylist(this)) {
      playlistExpandable = Playlist.isExpandable(this, R.array.Audio602899_track_types, R.array.Audio602899_track_files);
      if (!playlistExpandable) {
        // Playlist isn't expandable, so build it directly from the resources.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        // expandPlaylist builds its template with the same id string.
        expander.id = "Audio602899/playlist_34";

        Playlist.PlaylistExpander resourceExpander = expander.fromResources(this, R.array.Audio602899_track_files,
            R.array.Audio602899_track_titles, R.array.Audio602899_track_descriptions, R.array.Audio602899_track_types);

        resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        resourceExpander.shuffleMode = currentShuffleMode();
        resourceExpander.repeatMode = currentRepeatMode();
        resourceExpander.name = getClass().getName();
        playlist = resourceExpander.build();

        refreshPlaylistView();
      }
      else {
        long maxAgeMillis = 1000 * 60 * 60 * 24; // One day
        // A maximum age of zero is used when the track info dialog was open or its fetch was
        // pending.
        if (showingTrackInfo || showStreamInfo) {
          maxAgeMillis = 0;
        }

        // Expandable lists get the refresh action in the options menu.
        needRefreshAction = true;
        loadPlaylist(maxAgeMillis);
      }
    }
    else {
      // On recreation, these two flags were already restored from the saved state, so they are
      // recomputed only on a fresh start.
      if (savedInstanceState == null) {
        playlistExpandable = Playlist.isExpandable(this, R.array.Audio602899_track_types, R.array.Audio602899_track_files);
        needRefreshAction = playlistExpandable;
      }

      // Reuse the playlist the manager already holds.
      playlist = Audio602899_PlaylistManager.getPlaylist();
      if (playlist != null) {
        refreshPlaylistView();
      }

      // Restore the refresh spinner if the playlist is still being expanded.
      if (Audio602899_PlaylistManager.isExpanding(this)) {
        startRefreshSpinner();
      }
    }

    // The volume keys control music volume while this screen is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
    AdManager.loadBanner(this, adLayout);

    WindowManager wm = (WindowManager)getSystemService(WINDOW_SERVICE);
    Display d = wm.getDefaultDisplay();
    if (d != null) {
      lastRotation = d.getRotation();
    }

    // -1 derives the control tint from the toolbar theme, as described in applyThemeColor.
    applyThemeColor(-1);
  }

  /**
   * Binds both services and registers all three receivers, each guarded so that a repeated onStart
   * without an onStop adds no second binding or registration. It ends by drawing the controls with
   * whatever service state is known so far.
   */
  public void onStart() {
    super.onStart();

    final Context context = this;

    playerType = PodcastPreferences.getPlayerType(context);

    if (!serviceBound) {
      if (!bindRequested) {
        bindRequested = true;

        Intent intent = new Intent("net.mivorio.dev528355.app520497.audio.action.START", null, this, AudioService.class);
        intent.putExtra("net.mivorio.dev528355.app520497.extra.PLAYER_TYPE", 0);
        bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
      }
    }
    if (!cacheServiceBound) {
      bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
      // The flag is set right after bindService, so onStop unbinds even if the connection has not
      // arrived yet; cacheConnection sets it again when it does.
      cacheServiceBound = true;
    }

    // All three receivers are registered with LocalBroadcastManager, so they get only broadcasts
    // sent inside this app's process.
    if (audioServiceReceiver == null) {
      IntentFilter filter = new IntentFilter("net.mivorio.dev528355.app520497.broadcast.STATE_CHANGED");
      filter.addAction("net.mivorio.dev528355.app520497.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("net.mivorio.dev528355.app520497.broadcast.POSITION_CHANGED");
      filter.addAction("net.mivorio.dev528355.app520497.broadcast.TRACK_CHANGED");
      filter.addAction("net.mivorio.dev528355.app520497.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null) {
        localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
      }
    }

    if (ringtoneReceiver == null) {
      IntentFilter filter = new IntentFilter("net.mivorio.dev528355.app520497.SetRingtoneService.RINGTONE_SET");
      filter.addAction("net.mivorio.dev528355.app520497.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null) {
        localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
      }
    }

    if (playlistManagerReceiver == null) {
      IntentFilter filter = new IntentFilter("net.mivorio.dev528355.app520497.Audio602899.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("net.mivorio.dev528355.app520497.Audio602899.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("net.mivorio.dev528355.app520497.Audio602899.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("net.mivorio.dev528355.app520497.Audio602899.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("net.mivorio.dev528355.app520497.Audio602899.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      playlistManagerReceiver = new PlaylistManagerReceiver();
      if (playlistManagerReceiver != null) {
        localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
      }
    }

    // Before the service connects, audioService may still be null, so the bar first shows the idle
    // state; onServiceConnected redraws it once the service arrives.
    refreshPlayerControls();
  }

  /**
   * The list position is saved on every pause, so a later refreshPlaylistView restores the same
   * row.
   */
  public void onPause() {
    super.onPause();

    saveListPosition();

    retainingConfig = false;
  }

  public void onResume() {
    super.onResume();
  }

  /**
   * Scrolls to the first fully visible row saved by saveListPosition, or to row 0 when nothing was
   * saved.
   */
  private void restoreListPosition() {
    SharedPreferences prefs = getPreferences(MODE_PRIVATE);
    if (prefs != null) {
      int listIndex = prefs.getInt("listIndex", 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(listIndex);
      }
    }
  }

  /**
   * A list with no fully visible row saves position 0. The playlist's player state and current
   * track are saved with it, and commit writes them synchronously.
   */
  private void saveListPosition() {
    if (layoutManager != null) {
      int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (listIndex == RecyclerView.NO_POSITION) {
        listIndex = 0;
      }

      SharedPreferences prefs = getPreferences(MODE_PRIVATE);
      if (prefs != null) {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
          editor.putInt("listIndex", listIndex);

          if (playlist != null) {
            editor.putString("playerState", playlist.playerState.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
          }

          editor.commit();
        }
      }
    }
  }

  /**
   * Teardown runs in a fixed order: save an expandable playlist unless a save is already running,
   * cancel the sync task, unbind both services, unregister the receivers, and drop cached views so
   * the next start looks them up again.
   */
  public void onStop() {
    super.onStop();

    if (playlistExpandable && !Audio602899_PlaylistManager.isSaving(this)) {
      savePlaylist();
    }

    if (cacheTask != null) {
      cacheTask.cancel(true);
      cacheTask = null;
    }

    if (cacheServiceBound) {
      unbindService(cacheConnection);
      cacheServiceBound = false;
    }

    if (bindRequested || serviceBound) {
      unbindService(playerConnection);
      serviceBound = false;
      bindRequested = false;
    }

    if (audioServiceReceiver != null) {
      localBroadcastManager.unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }

    if (ringtoneReceiver != null) {
      localBroadcastManager.unregisterReceiver(ringtoneReceiver);
      ringtoneReceiver = null;
    }

    if (playlistManagerReceiver != null) {
      localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
      playlistManagerReceiver = null;
    }

    trackTitleView = null;
    seekBar = null;

    stopRefreshSpinner();
  }

  /**
   * The refresh action stays only when needRefreshAction is set, and a spinner requested before
   * the menu existed is started here.
   */
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);

    if (shareMenuSet) {
      MenuItem shareMenu = menu.findItem(R.id.share);
      if (shareMenu != null) {
        shareMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        if (shareMenu != null) {
          shareMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          shareMenu.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    }
    else {
      menu.removeItem(R.id.share);
    }

    if (needRefreshAction) {
      refreshMenuItem = menu.findItem(R.id.refresh);

      if (refreshInProgress) {
        startRefreshSpinner();
      }
    }
    else {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }

    return super.createOptionsMenu(inflater, menu);
  }

  /**
   * The view is found lazily and cached; calls made before the control bar exists change nothing.
   */
  private void setCurrentTimeText(String timeText) {
    if (currentTimeView == null) {
      currentTimeView = (TextView)findViewById(R.id.time_current);
    }
    if (currentTimeView != null) {
      currentTimeView.setText(timeText);
    }
  }

  private void setTotalTimeText(String timeText) {
    if (totalTimeView == null) {
      totalTimeView = (TextView)findViewById(R.id.time_total);
    }
    if (totalTimeView != null) {
      totalTimeView.setText(timeText);
    }
  }

  /**
   * statusText is updated even when the view is missing, so saved state and the "no track" checks
   * still see the latest title.
   */
  private void setTrackTitle(String trackTitle) {
    statusText = trackTitle;

    if (trackTitleView == null) {
      trackTitleView = (TextView)findViewById(R.id.track_title);
    }
    if (trackTitleView != null) {
      trackTitleView.setText(trackTitle);
    }
  }

  /**
   * Makes the index current in the playlist, then takes the item from the adapter, so the index
   * must be a row of the adapter. With no item or no service it stops there. Otherwise it pushes
   * the playlist to the service and starts the service with the play action, which keeps playback
   * going after the activity unbinds.
   */
  private void playTrack(int index) {
    if (playlist != null) {
      playlist.setCurrentIndex(index);
    }

    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
    AudioItem playItem = null;
    if (adapter != null) {
      playItem = adapter.getItem(index);
    }

    if (playItem == null) {
      return;
    }

    if (audioService == null) {
      return;
    }

    audioService.setPlaylist(playlist);
    audioService.retryCount = 0;
    audioService.setAutoResume(false);

    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
    intent.putExtra("net.mivorio.dev528355.app520497.extra.TRACK_INDEX", index);

    startService(intent);
    // Clearing the cached view makes refreshPlayerControls treat the title as unset, so it shows
    // the service's now-playing text.
    trackTitleView = null;
    if (!serviceBound) {
      bindRequested = true;
      bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
    }
    else {
      refreshPlayerControls();
    }
  }

  /**
   * The pause button shows only when isPlaying is true and the service holds this playlist; while
   * the service plays another list, this screen shows the play button.
   */
  private void updatePlayButtons(boolean isPlaying) {
    boolean isOurPlaylistPlaying = false;
    if (isPlaying && isServicePlayingPlaylist()) {
      isOurPlaylistPlaying = true;
    }

    if (playButton == null) {
      playButton = (ImageButton)findViewById(R.id.play);
    }
    if (playButton != null) {
      if (isOurPlaylistPlaying) {
        playButton.setVisibility(View.GONE);
      }
      else {
        playButton.setVisibility(View.VISIBLE);
      }
    }

    if (pauseButton == null) {
      pauseButton = (ImageButton)findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      if (isOurPlaylistPlaying) {
        pauseButton.setVisibility(View.VISIBLE);
      }
      else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  /**
   * Despite its name, this only checks that the service's playlist matches ours; it is also true
   * while that playlist is paused or stopped.
   */
  private boolean isServicePlayingPlaylist() {
    return (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()));
  }

  /**
   * Creates the adapter the first time and only swaps its playlist afterwards, then restores the
   * saved scroll position. It then consumes a pending auto-play the same way onServiceConnected
   * does, but only once the service is known.
   */
  private void refreshPlaylistView() {
    if (recyclerView == null) {
      return;
    }

    RecyclerView.Adapter adapter = recyclerView.getAdapter();
    if (adapter == null) {
      recyclerView.setAdapter(new PlaylistAdapter(
          this,
          this,
          this,
          playlist,
          R.layout.audio_list_row_audio602899));
    }
    else {
      PlaylistAdapter audioAdapter = (PlaylistAdapter)recyclerView.getAdapter();
      if (audioAdapter != null) {
        audioAdapter.setPlaylist(playlist);
      }
    }

    restoreListPosition();

    if (playlist != null) {
      if (audioService != null) {
        // For example, with autoPlayTrack 3 and the service paused on another list, track 3
        // starts. Paused on this same list, nothing starts. Either way the request is cleared.
        if (autoPlayTrack >= 0) {
          boolean playlistChanged = !playlist.matches(audioService.getPlaylist());
          boolean isStopped = audioService.isStopped();
          if (isStopped || (audioService.isPaused() && playlistChanged)) {
            playTrack(autoPlayTrack);
          }
          autoPlayTrack = -1;
          autoPlayPending = false;
        }
        else if (autoPlayPending) {
          boolean playlistChanged = !playlist.matches(audioService.getPlaylist());
          boolean isStopped = audioService.isStopped();
          if (isStopped || (audioService.isPaused() && playlistChanged)) {
            playTrack(0);
          }
          autoPlayPending = false;
        }
      }
    }
  }

  /**
   * On return from the write-settings screen, a granted permission continues the pending request
   * with the storage permission step; a refusal drops the pending request.
   */
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    switch (requestCode) {
    case WRITE_SETTINGS_RESULT:
      boolean canWriteSettings = canWriteSettings();
      if (canWriteSettings) {
        if (permissionRequestCode != -1) {
          if (pendingTrackIndex != -1) {
            setSoundWithPermission(permissionRequestCode, pendingTrackIndex);
          }
        }
      }
      else {
        permissionRequestCode = -1;
        pendingTrackIndex = -1;
      }
      break;
    }

    super.onActivityResult(requestCode, resultCode, data);
  }

  /**
   * Write access to system settings is checked only on API 23 and later; earlier releases report
   * true.
   */
  private boolean canWriteSettings() {
    boolean canWriteSettings;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      canWriteSettings = Settings.System.canWrite(this);
    }
    else {
      canWriteSettings = true;
    }
    return canWriteSettings;
  }

  /**
   * The second step of setting a sound: write access to external storage. If the user must see a
   * rationale, a confirm dialog asks first. Otherwise the permission is requested directly with
   * typeId as the request code, or, if already granted, the sound is set at once and the pending
   * state is reset.
   */
  private void setSoundWithPermission(final int typeId, final int index) {
    permissionRequestCode = typeId;
    pendingTrackIndex = index;
    String message;
    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        message = getString(R.string.file_save_permission_request);
        showConfirmDialog(message, new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int which) {
            switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
              ActivityCompat.requestPermissions(Audio602899.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                  permissionRequestCode);
              break;

            case DialogInterface.BUTTON_NEGATIVE:
            default:
              // Reset request state
              permissionRequestCode = -1;
              pendingTrackIndex = -1;
              break;
            }
          }
        },
        // Cancel listener does same thing as negative button
        new DialogInterface.OnCancelListener() {
          public void onCancel(DialogInterface dialog) {
            permissionRequestCode = -1;
            pendingTrackIndex = -1;
          }
        }
        );
      }
      else {
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, typeId);
      }
    }
    else {
      switch (typeId) {
      case RINGTONE_TYPE_ID:
        setAsSound(index, RingtoneManager.TYPE_RINGTONE);
        break;
      case NOTIFICATION_TYPE_ID:
        setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
        break;
      case ALARM_TYPE_ID:
        setAsSound(index, RingtoneManager.TYPE_ALARM);
        break;
      default:
        // Do nothing
        break;
      }

      permissionRequestCode = -1;
      pendingTrackIndex = -1;
    }
  }

  /**
   * Opens the system screen for this package's write-settings permission; the answer comes back in
   * onActivityResult under WRITE_SETTINGS_RESULT.
   */
  private void requestWriteSettings(final int typeId, final int index) {
    permissionRequestCode = typeId;
    pendingTrackIndex = index;
    showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int which) {
        switch (which) {
        case DialogInterface.BUTTON_POSITIVE:
          Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
          intent.setData(Uri.parse("package:net.mivorio.dev528355.app520497"));
          startActivityForResult(intent, WRITE_SETTINGS_RESULT);
          break;

        case DialogInterface.BUTTON_NEGATIVE:
        default:
          // Reset request state
          permissionRequestCode = -1;
          pendingTrackIndex = -1;
          break;
        }
      }
    },
    // Cancel listener does same thing as negative button
    new DialogInterface.OnCancelListener() {
      public void onCancel(DialogInterface dialog) {
        permissionRequestCode = -1;
        pendingTrackIndex = -1;
      }
    }
    );
  }

  /**
   * An empty result array or a denial sets nothing. The pending state is reset after every result,
   * including the request codes passed on to the base class.
   */
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    switch (requestCode) {
    case RINGTONE_TYPE_ID:
      if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
        setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
      }
      break;
    case NOTIFICATION_TYPE_ID:
      if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
        setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
      }
      break;
    case ALARM_TYPE_ID:
      if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
        setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
      }
      break;
    default:
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      break;
    }

    permissionRequestCode = -1;
    pendingTrackIndex = -1;
  }

  public boolean onOptionsItemSelected(MenuItem item) {
    boolean processed = false;
    switch (item.getItemId()) {
    case R.id.share:
    {
      // The share text comes from, in order, the service's now-playing text plus a cacheable
      // item's uri, then the text built for the playlist's current item, and finally the
      // TrackLabels label for trackIndex.
      String trackSubject = "";
      if (this.audioService != null && this.audioService.hasTrack()) {
        // Summary line
        String summary = this.audioService.getNowPlayingText();
        // The "no track" text counts as empty, so a stopped player does not share its placeholder.
        if (summary == null || summary.length() <= 0 || summary.equals(getString(R.string.no_track))) {
          trackSubject = "";
        }
        else {
          trackSubject = getString(R.string.listening_to, summary);
        }

        AudioItem playingTrack = this.audioService.getCurrentItem();
        if (playingTrack != null && playingTrack.isCacheable()) {
          if (trackSubject.length() > 0) {
            trackSubject += " ";
          }
          trackSubject += playingTrack.uri;
        }
      }
      else if (playlist != null && playlist.getCurrentIndex() != -1) {
        AudioItem playItem = playlist.getCurrentItem();
        trackSubject = buildNowPlayingText(playItem);
      }

      if (trackSubject.length() == 0) {
        trackSubject = getString(R.string.listening_to, TrackLabels.getLabel(this, trackIndex));
      }

      Intent sendIntent = new Intent();
      sendIntent.setAction(Intent.ACTION_SEND);
      sendIntent.setType("text/plain");
      sendIntent.putExtra(Intent.EXTRA_TEXT, trackSubject);
      startActivity(sendIntent);

      processed = true;
    }
    break;
    case R.id.goto_current_track:
      Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
      processed = true;
      break;
    case R.id.refresh:
      // The list position is saved before the expansion replaces the list's contents.
      saveListPosition();
      expandPlaylist();
      getEventName();
      getString(R.string.Audio602899_activity_title);
      Analytics.logEvent(EVENT_CATEGORY, EVENT_ACTION_REFRESH, "Audio602899");

      processed = true;
      break;
    case R.id.stop:
      if (audioService != null) {
        // Tell service to stop
        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
      }
      processed = true;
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
        processed = true;
      }
      break;
    case R.id.repeat_mode_all:
      if (playlist != null) {
        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
        processed = true;
      }
      break;
    case R.id.repeat_mode_single:
      if (playlist != null) {
        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
        processed = true;
      }
      break;
    default:
      break;
    }

    if (!processed) {
      return super.onOptionsItemSelected(item);
    }

    return true;
  }

  /**
   * Request code for the write-settings screen, which onActivityResult checks.
   */
  private static final int WRITE_SETTINGS_RESULT = 50;

  /**
   * Checks the submenu entries that match the current shuffle and repeat modes each time the menu
   * opens.
   */
  public boolean onPrepareOptionsMenu(Menu menu) {
    MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
    if (shuffleMenu != null) {
      SubMenu subMenu = shuffleMenu.getSubMenu();
      if (subMenu != null) {
        Playlist.ShuffleMode shuffleMode = currentShuffleMode();
        int shuffleModeId = R.id.shuffle_mode_on;
        switch (shuffleMode) {
        case SEQUENTIAL:
          shuffleModeId = R.id.shuffle_mode_off;
          break;
        case SHUFFLE:
          shuffleModeId = R.id.shuffle_mode_on;
          break;
        }

        MenuItem shuffleModeMenu = subMenu.findItem(shuffleModeId);
        if (shuffleModeMenu != null) {
          shuffleModeMenu.setChecked(true);
        }
      }
    }

    MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
    if (repeatMenu != null) {
      SubMenu subMenu = repeatMenu.getSubMenu();
      if (subMenu != null) {
        Playlist.RepeatMode repeatMode = currentRepeatMode();

        int repeatModeId = R.id.repeat_mode_off;
        switch (repeatMode) {
        case OFF:
          repeatModeId = R.id.repeat_mode_off;
          break;
        case ONE_TRACK:
          repeatModeId = R.id.repeat_mode_single;
          break;
        case ALL_TRACKS:
          repeatModeId = R.id.repeat_mode_all;
          break;
        }

        MenuItem repeatModeMenu = subMenu.findItem(repeatModeId);
        if (repeatModeMenu != null) {
          repeatModeMenu.setChecked(true);
        }
      }
    }

    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * Stores a template playlist in the manager, then sends an EXPAND intent with the resource ids,
   * the file name and the save-after-expanding flag. The spinner runs until a PLAYLIST_EXPANDED or
   * ERROR_EXPANDING broadcast stops it.
   */
  private void expandPlaylist() {
    Intent intent = new Intent("net.mivorio.dev528355.app520497.Audio602899.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio602899_PlaylistManager.class);

    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    expander.id = "Audio602899/playlist_34";
    expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
    expander.shuffleMode = currentShuffleMode();
    expander.repeatMode = currentRepeatMode();
    expander.name = getClass().getName();

    Playlist template = expander.build();
    Audio602899_PlaylistManager.setPlaylist(template);

    intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.FILES_RES_ID", R.array.Audio602899_track_files);
    intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio602899_track_titles);
    intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio602899_track_descriptions);
    intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio602899_track_types);
    intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.FILENAME", "Audio602899_playlist.json");
    intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

    startService(intent);

    startRefreshSpinner();
  }

  /**
   * A single Toast is reused, so quick mode changes replace the text instead of queuing messages;
   * null or empty text is ignored.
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
   * Applies the mode to the service, the local playlist and the icon, and stores it under
   * "REPEAT_MODE", which savedRepeatMode reads first from then on.
   */
  private void setRepeatMode(Playlist.RepeatMode repeatMode, String modeChangedText) {
    if (audioService != null) {
      audioService.setRepeatMode(repeatMode);
    }

    if (playlist != null) {
      playlist.repeatMode = repeatMode;
    }

    updateRepeatIcon(repeatMode);

    SharedPreferences prefs = getAppPreferences();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", repeatMode.name());
        editor.commit();
      }
    }

    if (modeChangedText != null && modeChangedText.length() > 0) {
      showToast(modeChangedText);
    }
  }

  /**
   * A repeat-one icon marks ONE_TRACK; OFF uses the muted accent tint, while ONE_TRACK and
   * ALL_TRACKS use the full tint.
   */
  private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
    ImageView btn = (ImageView)findViewById(R.id.indicator_repeat);
    if (btn != null) {
      switch (repeatMode) {
      case OFF:
        btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        btn.setColorFilter(accentTintColor, PorterDuff.Mode.SRC_IN);
        break;
      case ONE_TRACK:
        btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
        btn.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        break;
      case ALL_TRACKS:
        btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        btn.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
        btn.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        break;
      default:
        btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        btn.setColorFilter(accentTintColor, PorterDuff.Mode.SRC_IN);
        break;
      }
    }
  }

  /**
   * Shuffling is applied to both lists. The service's list is reshuffled only when there is no
   * local playlist or hasSameOrder reports a different order from ours. The mode is then stored
   * under "PLAYLIST_MODE".
   */
  private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String modeChangedText) {
    if (playlist != null) {
      playlist.shuffleMode = shuffleMode;
      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
        playlist.shuffle();
      }
    }

    Playlist servicePlaylist;
    if (audioService != null) {
      servicePlaylist = audioService.getPlaylist();
    }
    else {
      servicePlaylist = null;
    }

    if (servicePlaylist != null) {
      servicePlaylist.shuffleMode = shuffleMode;
      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE &&
          (playlist == null || !servicePlaylist.hasSameOrder(playlist))) {
        servicePlaylist.shuffle();
      }
    }

    updateShuffleIcon(shuffleMode);

    SharedPreferences prefs = getAppPreferences();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("PLAYLIST_MODE", shuffleMode.name());
        editor.commit();
      }
    }

    if (modeChangedText != null && modeChangedText.length() > 0) {
      showToast(modeChangedText);
    }
  }

  /**
   * SHUFFLE only changes the tint and keeps whatever drawable the button already has.
   */
  private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
    ImageButton btn = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (btn != null) {
      switch (shuffleMode) {
      case SEQUENTIAL:
        btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
        btn.setColorFilter(accentTintColor, PorterDuff.Mode.SRC_IN);
        break;
      case SHUFFLE:
        btn.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        break;
      default:
        btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
        btn.setColorFilter(accentTintColor, PorterDuff.Mode.SRC_IN);
        break;
      }
    }
  }

  /**
   * The default name OFF means this returns null only when the preferences object is null. A
   * stored name that is not a RepeatMode constant makes valueOf throw.
   */
  private Playlist.RepeatMode savedRepeatMode() {
    Playlist.RepeatMode repeatMode = null;

    SharedPreferences prefs = getAppPreferences();
    if (prefs != null) {
      String temp = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
      repeatMode = Playlist.RepeatMode.valueOf(temp);
    }

    return repeatMode;
  }

  /**
   * Because savedRepeatMode returns null only without preferences, the playlist and service
   * fallbacks apply only in that case.
   */
  private Playlist.RepeatMode currentRepeatMode() {
    Playlist.RepeatMode repeatMode = savedRepeatMode();

    if (repeatMode == null) {
      if (playlist != null) {
        // Use repeat mode from existing playlist
        repeatMode = playlist.repeatMode;
      }
      else if (audioService != null) {
        // Use repeat mode from playlist running in service.
        repeatMode = audioService.getRepeatMode();
      }
      else {
        repeatMode = Playlist.RepeatMode.OFF;
      }
    }

    return repeatMode;
  }

  /**
   * As with repeat mode, SEQUENTIAL is the default, so null comes back only when the preferences
   * object is null.
   */
  private Playlist.ShuffleMode savedShuffleMode() {
    SharedPreferences prefs = getAppPreferences();
    Playlist.ShuffleMode shuffleMode = null;
    if (prefs != null) {
      String temp = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
      shuffleMode = Playlist.ShuffleMode.valueOf(temp);
    }

    return shuffleMode;
  }

  private Playlist.ShuffleMode currentShuffleMode() {
    Playlist.ShuffleMode shuffleMode = savedShuffleMode();

    if (shuffleMode == null) {
      if (playlist != null) {
        shuffleMode = playlist.shuffleMode;
      }
      else if (audioService != null) {
        // Use shuffle mode from playlist running in service.
        shuffleMode = audioService.getShuffleMode();
      }
      else {
        shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }

    return shuffleMode;
  }

  /**
   * Modes live in this named file; list position uses the activity's own getPreferences file.
   */
  private SharedPreferences getAppPreferences() {
    return getSharedPreferences("net.mivorio.dev528355.app520497.AudioActivity", MODE_PRIVATE);
  }

  /**
   * Both buttons share one listener that tells them apart by its which argument, while a separate
   * listener handles back or outside-touch cancellation.
   */
  private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener,
      DialogInterface.OnCancelListener onCancelListener) {
    new AlertDialog.Builder(this).setMessage(message)
      .setPositiveButton(android.R.string.ok, onClickListener)
      .setNegativeButton(android.R.string.cancel, onClickListener)
      .setOnCancelListener(onCancelListener)
      .create()
      .show();
  }

  /**
   * Play pushes the playlist and sends the current index, or 0 without a playlist. Prev and next
   * go to the service when it holds this playlist; otherwise they only move the local current
   * index and redraw the rows.
   */
  public void onClick(View v) {
    if (v == null) {
      return;
    }

    switch (v.getId()) {
    case R.id.play:
      // tell service to play
      if (audioService != null) {
        audioService.setPlaylist(playlist);
        audioService.retryCount = 0;
        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        int playlistTrack = playlist != null ? playlist.getCurrentIndex() : 0;
        intent.putExtra("net.mivorio.dev528355.app520497.extra.TRACK_INDEX", playlistTrack);
        intent.putExtra("net.mivorio.dev528355.app520497.extra.PLAYER_TYPE", 0);
        startService(intent);

        getEventName();
        getString(R.string.Audio602899_activity_title);
        Analytics.logEvent(EVENT_CATEGORY, EVENT_ACTION_PLAY, "Audio602899");
      }
      break;
    case R.id.pause:
      // tell service to pause
      if (audioService != null) {
        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
      }
      break;
    case R.id.stop:
      // tell service to stop
      if (audioService != null) {
        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
      }
      break;
    case R.id.prev:
      // tell service to move to previous track
      if (isServicePlayingPlaylist()) {
        startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
      }
      else if (playlist != null) {
        playlist.previous();
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
      else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
      break;
    case R.id.next:
      // tell service to move to the next track
      if (isServicePlayingPlaylist()) {
        startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
      }
      else if (playlist != null) {
        playlist.next(Playlist.AdvanceReason.MANUAL);
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
      else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
      break;

    case R.id.indicator_shuffle:
      // The button toggles between the two modes and confirms the change with a toast.
      Playlist.ShuffleMode shuffleMode = currentShuffleMode();
      if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
      }
      else {
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
      }
      break;
    case R.id.indicator_repeat:
      // Each tap cycles the repeat mode: OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
      Playlist.RepeatMode repeatMode = currentRepeatMode();
      switch (repeatMode) {
      case OFF:
        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
        break;
      case ONE_TRACK:
        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
        break;
      case ALL_TRACKS:
        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
        break;
      }
      break;
    }
  }

  /**
   * Cancels any track info fetch and drops the service reference before the base class tears down,
   * so no late result or blink tick works on a destroyed screen.
   */
  public void onDestroy() {
    if (trackInfoTask != null) {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }

    pendingTrackInfoItem = null;
    audioService = null;
    if (textBlinker != null) {
      textBlinker.stop();
    }

    super.onDestroy();
  }

  /**
   * Handles Audio602899_PlaylistManager's results: a loaded or expanded playlist replaces the
   * current one and is pushed into the service, a missing one triggers expansion, and an expansion
   * error stops the spinner.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      if ("net.mivorio.dev528355.app520497.Audio602899.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // Measured before the field is replaced: true when the service holds no playlist or one
        // matching the old list, so it should follow the new one.
        boolean serviceHasPlaylist = audioService != null &&
            (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));

        Playlist.RepeatMode repeatMode = currentRepeatMode();
        Playlist.ShuffleMode shuffleMode = currentShuffleMode();

        // The manager's playlist takes the current repeat and shuffle modes before it is synced
        // with the service and shown, and a loaded list is saved again right away.
        Playlist template = Audio602899_PlaylistManager.getPlaylist();
        if (template != null) {
          playlist = template;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;

          syncServicePlaylist(playlist);

          refreshPlaylistView();

          updateShuffleIcon(currentShuffleMode());
          updateRepeatIcon(currentRepeatMode());

          savePlaylist();

          if (serviceHasPlaylist) {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
          }

          // Make sure play buttons reflect the service playlist state.
          refreshPlayerControls();

          // A paused service on this list restarts the blinking time that refreshPlayerControls
          // just stopped.
          if (audioService != null && isServicePlayingPlaylist()
              && audioService.getState() == AudioService.PlaybackState.Paused) {
            if (textBlinker != null) {
              textBlinker.start();
            }
          }
        }
      }

      else if ("net.mivorio.dev528355.app520497.Audio602899.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        expandPlaylist();
      }

      else if ("net.mivorio.dev528355.app520497.Audio602899.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        boolean serviceHasPlaylist = audioService != null &&
            (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));

        Playlist.RepeatMode repeatMode = currentRepeatMode();
        Playlist.ShuffleMode shuffleMode = currentShuffleMode();

        Playlist template = Audio602899_PlaylistManager.getPlaylist();
        if (template != null) {
          playlist = template;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;

          syncServicePlaylist(playlist);

          refreshPlaylistView();

          updateShuffleIcon(currentShuffleMode());
          updateRepeatIcon(currentRepeatMode());

          if (serviceHasPlaylist) {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
          }
        }

        // The spinner stops after an expansion even if the manager returned no playlist.
        stopRefreshSpinner();
      }
      else if ("net.mivorio.dev528355.app520497.Audio602899.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
      }

      else if ("net.mivorio.dev528355.app520497.Audio602899.PlaylistManager.broadcast.ERROR".equals(action)) {
        String status = intent.getStringExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.STATUS");
        if (status != null) {
          // The STATUS extra must name a PlaylistStatus constant, or valueOf throws.
          PlaylistStatus statusCode = PlaylistStatus.valueOf(status);
          switch (statusCode) {
          case ERROR_EXPANDING:
            stopRefreshSpinner();
            break;
          default:
            break;
          }
        }
      }
    }
  }

  // Keeps the service's current track when it already plays the same tracks.
  private void syncServicePlaylist(Playlist newPlaylist) {
    if (audioService == null || newPlaylist == null) {
      return;
    }

    // Both shown callers set the playlist field to newPlaylist first, so isEqualTo here compares
    // the service's list with the new one. A list that is not equal but matches takes over the
    // service's playing index, and a list that does not match returns without touching the
    // service.
    Playlist servicePlaylist = audioService.getPlaylist();
    if (servicePlaylist != null) {
      Playlist.prepare();
      if (!servicePlaylist.isEqualTo(playlist)) {
        if (!servicePlaylist.matches(newPlaylist)) {
          return;
        }

        // The service's own index is kept only if its item is the one the service reports as
        // current; otherwise the playing item is looked up in the new list, first as an item and
        // then by uri. For example, if the uri is found at 5, index 5 becomes current.
        int playingItemIndex = servicePlaylist.getCurrentIndex();
        if (playingItemIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(playingItemIndex), audioService.getCurrentItem())) {
          AudioItem playingItem = audioService.getCurrentItem();
          if (playingItem != null) {
            playingItemIndex = newPlaylist.indexOf(playingItem);
            if (playingItemIndex == -1) {
              playingItemIndex = newPlaylist.indexOfUri(playingItem.uri);
            }
          }
          else {
            playingItemIndex = -1;
          }
        }

        if (newPlaylist.isValidIndex(playingItemIndex)) {
          newPlaylist.setCurrentIndex(playingItemIndex);
        }
      }

      // The new list takes the service's playback state whenever the service already had a
      // playlist.
      newPlaylist.playerState = audioService.getState();
    }

    audioService.setPlaylist(newPlaylist);
    audioService.retryCount = 0;
  }

  /**
   * Asks the manager to load the saved list file if it is no older than maxAgeMillis; the answer
   * arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
   */
  private void loadPlaylist(long maxAgeMillis) {
    Intent intent = new Intent("net.mivorio.dev528355.app520497.Audio602899.PlaylistManager.action.LOAD", null, this, Audio602899_PlaylistManager.class);
    intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.FILENAME", "Audio602899_playlist.json");
    intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

    startService(intent);
  }

  /**
   * The item id is the list position and the group id is the action, as set in
   * onCreateItemContextMenu; an id of -1 is left to the base class.
   */
  public boolean onContextItemSelected(MenuItem menuItem) {
    int itemId = menuItem.getItemId();
    if (itemId == -1) {
      return super.onContextItemSelected(menuItem);
    }

    int groupId = menuItem.getGroupId();
    // Setting the pending item before showDialog lets onPrepareDialog start the matching fetch.
    if (groupId == MENU_ACTION_TRACK_INFO) {
      if (playlist != null) {
        AudioItem item = playlist.getItem(itemId);
        if (item != null) {
          pendingTrackInfoItem = item;
          showDialog(PROGRESS_DIALOG);
        }
      }
      return true;
    }

    switch (groupId)
    {
    case MENU_ACTION_SET_RINGTONE:
      if (ringtoneEnabled) {
        boolean canWriteSettings = canWriteSettings();
        // Each sound action first needs write access to system settings; without it,
        // requestWriteSettings runs first and resumes through onActivityResult.
        if (canWriteSettings) {
          setSoundWithPermission(RINGTONE_TYPE_ID, itemId);
        }
        else {
          requestWriteSettings(RINGTONE_TYPE_ID, itemId);
        }
      }
      break;
    case MENU_ACTION_SET_NOTIFICATION_SOUND:
      if (notificationEnabled) {
        boolean canWriteSettings = canWriteSettings();
        if (canWriteSettings) {
          setSoundWithPermission(NOTIFICATION_TYPE_ID, itemId);
        }
        else {
          requestWriteSettings(NOTIFICATION_TYPE_ID, itemId);
        }
      }
      break;
    case MENU_ACTION_SET_ALARM_SOUND:
      if (alarmEnabled) {
        boolean canWriteSettings = canWriteSettings();
        if (canWriteSettings) {
          setSoundWithPermission(ALARM_TYPE_ID, itemId);
        }
        else {
          requestWriteSettings(ALARM_TYPE_ID, itemId);
        }
      }
      break;
    case MENU_ACTION_SHARE:
      if (shareMenuEnabled) {
        String groupText;
        Intent activityIntent = null;
        if (playlist != null) {
          AudioItem item = playlist.getItem(itemId);
          if (item != null) {
            String nowPlayingText = buildNowPlayingText(item);
            if (nowPlayingText.length() == 0) {
              nowPlayingText = getString(R.string.listening_to, TrackLabels.getLabel(this, trackIndex));
            }

            activityIntent = new Intent(Intent.ACTION_SEND);
            activityIntent.setType("text/plain");
            activityIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
          }
          else {
            groupText = getString(R.string.error_could_not_get_selected_item);
            Toast.makeText(this, groupText, Toast.LENGTH_LONG).show();
          }
        }
        else {
          groupText = getString(R.string.error_no_playlist);
          Toast.makeText(this, groupText, Toast.LENGTH_LONG).show();
        }

        if (activityIntent != null) {
          startActivity(activityIntent);
        }
      }
      break;
    // Builds a PLAY intent for the service, wrapped in a PendingIntent with a fresh request code,
    // so it is not merged with an earlier one that differs only in extras. A bound cache service
    // downloads directly; otherwise a DOWNLOAD intent carries the autoplay intent to it.
    case MENU_ACTION_DOWNLOAD_ITEM:
      if (playlist != null) {
        AudioItem item = playlist.getItem(itemId);
        if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
          int requestCode = RequestCodes.next();
          String title = item.title;

          Intent startIntent = new Intent("net.mivorio.dev528355.app520497.audio.action.PLAY", null, Audio602899.this, AudioService.class);
          startIntent.putExtra("net.mivorio.dev528355.app520497.extra.TRACK_INDEX", itemId);
          startIntent.putExtra("net.mivorio.dev528355.app520497.extra.PLAYER_TYPE", 0);
          if (playlist != null) {
            startIntent.putExtra("net.mivorio.dev528355.app520497.extra.PLAYLIST_ID", playlist.id);
          }
          startIntent.putExtra("net.mivorio.dev528355.app520497.extra.PLAYLIST_MANAGER_PREFIX", Audio602899_PlaylistManager.getPrefix());
          if (title != null && !title.isEmpty()) {
            startIntent.putExtra("net.mivorio.dev528355.app520497.extra.TITLE", title);
          }

          Intent playlistManagerIntent = Audio602899_PlaylistManager.createLoadIntent(this, "Audio602899_playlist.json");
          startIntent.putExtra("net.mivorio.dev528355.app520497.extra.PLAYLIST_LOAD_INTENT",
              PendingIntent.getService(this, RequestCodes.next(), playlistManagerIntent, 0));

          PendingIntent autoPlayIntent = PendingIntent.getService(Audio602899.this, requestCode, startIntent, 0);
          if (autoPlayIntent != null) {
            if (cacheService != null) {
              // Will start autoPlayIntent when ready
              cacheService.download(item.uri, false, true, autoPlayIntent);
            }
            else {
              Intent intent = new Intent("net.mivorio.dev528355.app520497.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
              intent.putExtra("net.mivorio.dev528355.app520497.extra.FROM_URI", item.uri);
              intent.putExtra("net.mivorio.dev528355.app520497.extra.AUTOPLAY", true);
              intent.putExtra("net.mivorio.dev528355.app520497.extra.AUTOPLAY_INTENT", autoPlayIntent);
              startService(intent);
            }

            getEventName();
            getString(R.string.Audio602899_activity_title);
            Analytics.logEvent(EVENT_CATEGORY, EVENT_ACTION_PLAY, "Audio602899");
          }
          else {
            Toast.makeText(Audio602899.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
          }
        }
      }
      break;
    // Queues the download when the cache service is bound; otherwise starts it through a DOWNLOAD
    // intent without autoplay. Live streams and non-cacheable items are skipped.
    case MENU_ACTION_CACHE_ITEM:
      if (playlist != null) {
        AudioItem item = playlist.getItem(itemId);
        if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
          if (cacheService == null) {
            Intent intent = new Intent("net.mivorio.dev528355.app520497.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
            intent.putExtra("net.mivorio.dev528355.app520497.extra.FROM_URI", item.uri);
            intent.putExtra("net.mivorio.dev528355.app520497.extra.AUTOPLAY", false);
            startService(intent);
          }
          else {
            cacheService.queueDownload(item.uri);
          }
        }
      }
      break;
    case MENU_ACTION_STOP_DOWNLOAD_ITEM:
      if (playlist != null && cacheService != null) {
        AudioItem item = playlist.getItem(itemId);
        if (item != null) {
          cacheService.stopDownload(item.uri);
        }
      }
      break;
    case MENU_ACTION_PLAY:
    case MENU_ACTION_PLAY_ALONE:
      playTrack(itemId);

      getEventName();
      getString(R.string.Audio602899_activity_title);
      Analytics.logEvent(EVENT_CATEGORY, EVENT_ACTION_PLAY, "Audio602899");
      break;
    // Pause and stop act only when the item is the current track of the playlist the service
    // holds.
    case MENU_ACTION_PAUSE:
      if (audioService != null && playlist != null
          && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
        audioService.retryCount = 0;
        audioService.setAutoResume(false);
        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
      }
      break;
    case MENU_ACTION_STOP:
      if (audioService != null && playlist != null
          && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
        audioService.retryCount = 0;
        audioService.setAutoResume(false);
        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
      }
      break;
    case MENU_ACTION_RESTART:
      if (audioService == null || playlist == null) {
        break;
      }
      // Restarting the current track seeks to 0 and also resets its cached position. Any other
      // track only has its cached playback position reset.
      if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
        audioService.retryCount = 0;
        audioService.setAutoResume(false);
        audioService.seekTo(0);

        if (cacheService != null) {
          // Keep cache version of item in sync with playlist version.
          cacheService.setPlaybackPosition(playlist.getUri(itemId), 0);
        }

        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
      else if (cacheService != null) {
        cacheService.setPlaybackPosition(playlist.getUri(itemId), 0);
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
      break;
    case MENU_ACTION_UNCACHE_ITEM:
      if (playlist != null) {
        AudioItem item = playlist.getItem(itemId);
        if (item != null) {
          // Deletes the item's cached file directly when the cache service is bound, or through a
          // DELETE intent otherwise.
          if (cacheService == null) {
            Intent intent = new Intent("net.mivorio.dev528355.app520497.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
            intent.putExtra("net.mivorio.dev528355.app520497.extra.FROM_URI", item.uri);
            startService(intent);
          }
          else {
            cacheService.deleteCachedFile(item.uri);
          }
        }
      }
      break;
    default:
      return super.onContextItemSelected(menuItem);
    }

    return true;
  }

  /**
   * Checks in order for mounted external storage, a valid item, a track that is not a live stream,
   * and, for ringtones, a phone radio. Only then does it start SetRingtoneService with the item,
   * folder and type; each failed check shows its own toast.
   */
  private void setAsSound(int itemId, int type) {
    boolean isExternalStorageMounted = isExternalStorageMounted();
    if (!isExternalStorageMounted) {
      String unableToSetString = getString(R.string.unable_to_set_no_external_storage, getSoundTypeLabel(type));
      Toast.makeText(this, unableToSetString, Toast.LENGTH_LONG).show();
      return;
    }

    if (playlist != null) {
      AudioItem item = playlist.isValidIndex(itemId) ? playlist.getItem(itemId) : null;
      if (item != null) {
        if (item.type.isLiveStream()) {
          String unableToSetString = getString(R.string.unable_to_set_live_stream, getSoundTypeLabel(type));
          Toast.makeText(this, unableToSetString, Toast.LENGTH_LONG).show();
          return;
        }

        if (!isPhoneDevice() && type == RingtoneManager.TYPE_RINGTONE) {
          Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
          return;
        }

        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("net.mivorio.dev528355.app520497.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("net.mivorio.dev528355.app520497.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("net.mivorio.dev528355.app520497.SetRingtoneService.RINGTONE_TYPE", type);
        startService(intent);
      }
      else {
        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
      }
    }
    else {
      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    }
  }

  /**
   * Reports true when there is no TelephonyManager; otherwise a phone type of PHONE_TYPE_NONE
   * means no phone radio.
   */
  private boolean isPhoneDevice() {
    boolean isPhoneDevice = true;

    // Can only set the ringtone on phone devices
    TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
    if (telephonyManager != null) {
      int phoneType = telephonyManager.getPhoneType();
      isPhoneDevice = phoneType != TelephonyManager.PHONE_TYPE_NONE;
    }

    return isPhoneDevice;
  }

  private static boolean isExternalStorageMounted() {
    String state = Environment.getExternalStorageState();
    return Environment.MEDIA_MOUNTED.equals(state);
  }

  /**
   * Only the three RingtoneManager types have labels; any other value throws
   * IllegalArgumentException.
   */
  private String getSoundTypeLabel(int type) {
    int stringId;
    switch (type) {
    case RingtoneManager.TYPE_RINGTONE:
      stringId = R.string.ringtone;
      break;
    case RingtoneManager.TYPE_NOTIFICATION:
      stringId = R.string.notification_sound;
      break;
    case RingtoneManager.TYPE_ALARM:
      stringId = R.string.alarm_sound;
      break;
    default:
      throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
    }

    return getString(stringId);
  }

  /**
   * With stream metadata, the title gets two line separators and the song title, and the status,
   * listener, peak, maximum and bitrate lines fill the stream section. Without it, only the item's
   * title is used. Artist, album and year are cleared, and the description comes from the item.
   */
  private void showTrackInfo(AudioItem item, LoadResult shoutcastMetadata) {
    String CRLF = System.getProperty("line.separator");

    String metadata = "";
    // The comparison with LoadResult.empty() is by reference, so only that exact object counts as
    // "no metadata".
    if (shoutcastMetadata != null && shoutcastMetadata != LoadResult.empty()) {
      trackInfoTitle = item.title;
      if (shoutcastMetadata.getSongTitle().length() > 0) {
        trackInfoTitle += CRLF + CRLF + shoutcastMetadata.getSongTitle();
      }

      String statusText;
      // Any nonzero online value shows the "online" status.
      if (shoutcastMetadata.online != 0) {
        statusText = getString(R.string.metadata_status_online);
      }
      else {
        statusText = getString(R.string.metadata_status_offline);
      }

      String listenersFormat = getString(R.string.metadata_current_listeners, shoutcastMetadata.currentListeners, shoutcastMetadata.uniqueListeners);

      String peakListeners = getString(R.string.metadata_peak_listeners, shoutcastMetadata.peakListeners);
      String maxListeners = getString(R.string.metadata_max_listeners, shoutcastMetadata.maxListeners);
      String bitrate = getString(R.string.metadata_bitrate, shoutcastMetadata.bitrate);

      metadata = statusText + CRLF + listenersFormat + CRLF + peakListeners + CRLF + maxListeners + CRLF + bitrate;
    }
    else {
      trackInfoTitle = item.title;
    }

    trackInfoShoutcast = metadata;

    trackInfoArtist = "";
    trackInfoAlbum = "";
    trackInfoYear = "";
    trackInfoDescription = item.description;
  }

  /**
   * The fetch state is cleared at once, while the dialog work is posted to the main thread: the
   * progress dialog is removed, the fields are filled, the scroll resets to the top, and the info
   * dialog is shown.
   */
  void displayTrackInfo(final AudioItem item, final LoadResult metadata) {
    trackInfoTask = null;
    pendingTrackInfoItem = null;
    if (handler != null) {
      handler.post(new Runnable() {
        public void run() {
          removeDialog(PROGRESS_DIALOG);
          showTrackInfo(item, metadata);
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(T7_DIALOG);
          isNewHtml(item.uri);
        }
      }
      );
    }
  }

  boolean cacheServiceBound;

  /**
   * Returns false for a null uri or one equal to lastBadHtml.
   */
  private boolean isNewHtml(String html) {
    return html != null && !html.equals(lastBadHtml);
  }

  // Empties the track info dialog contents, so a new track keeps no values of the last one.
  void clearTrackInfo() {
    trackInfoTitle = "";
    trackInfoArtist = "";
    trackInfoAlbum = "";
    trackInfoYear = "";
    trackInfoShoutcast = "";
    trackInfoDescription = "";
  }

  // The track info dialog shows newly assigned contents from the top.
  void updateTrackInfoFields() {
    trackInfoScrollY = 0;
  }

  // Drops the track info dialog, so the next showDialog creates it and fills it anew.
  void refreshTrackInfoDialog() {
    removeDialog(T7_DIALOG);
  }

  /**
   * Needs a bound cache service and a non-empty name; the file is then looked up at the path that
   * getCachePath builds from that name.
   */
  private boolean cachedFileExists(String fileName) {
    return cacheService != null && fileName != null && fileName.length() > 0
        && new File(cacheService.getCachePath(fileName)).exists();
  }
}
