/*
 * Runs one playlist screen. It builds or loads the playlist, lists it in a RecyclerView, and
 * drives playback through a bound AudioService, while a bound AudioCacheService tracks downloaded
 * copies of tracks. onStart binds both services and registers three local broadcast receivers, and
 * onStop saves an expandable playlist, unbinds and unregisters, so the two must stay paired.
 * Player events come back as broadcasts and are mirrored into the seek bar, time labels, title and
 * play/pause buttons, mostly through refreshPlaybackUi. Playlist load and expand results arrive
 * from the playlist manager service; the receiver adopts the manager's current playlist and moves
 * the service's track index onto it. Context menu groups route to ringtone setting behind two
 * permission steps, sharing, track info dialogs and cache download or delete requests.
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

public class Audio602822 extends MivorioActivity implements View.OnClickListener,
    PlaylistAdapter.ContextMenuListener,
    PlaylistAdapter.ItemClickListener {

  /**
   * Dialog ids for showDialog, onCreateDialog and onPrepareDialog. They must differ from each
   * other and from any id the superclass handles in its own onCreateDialog.
   */
  private static final int TRACK_INFO_DIALOG = 2;
  private static final int GETTING_TRACK_INFO_DIALOG = 3;
  /**
   * Request code for the system write-settings screen, read back in onActivityResult. It is kept
   * apart from the permission request codes 1 to 3 that onRequestPermissionsResult maps to sound
   * types.
   */
  private static final int REQUEST_PERMISSION_WRITE_SETTINGS = 50;

  private static boolean initialized = true;
  /**
   * Consulted by shouldShowAds with the key "none".
   */
  private static MivorioActivity.AdPolicy accessChecker = new MivorioActivity.AdPolicy();

  private Playlist playlist;

  private TextView totalTimeView;
  private TextView currentTimeView;
  private SeekBar seekBar;

  protected LinearLayoutManager layoutManager;

  private String statusText;
  private ImageButton playButton;
  private ImageButton pauseButton;
  private TextView trackTitleView;
  /**
   * Only read as the fallback label for share text, through TrackLabels.getLabel, when no track
   * text could be built.
   */
  int trackIndex = -1;

  /**
   * Remember which sound type (1 ringtone, 2 notification, 3 alarm) and which list position the
   * user picked while a permission prompt or the settings screen is open. -1 in either field means
   * nothing is pending, and every outcome path resets both to -1.
   */
  private int pendingRequestType = -1;
  private int pendingTrackPosition = -1;

  /**
   * Refreshed from PodcastPreferences on every onStart.
   */
  private PlayerType playerType = PlayerType.STREAM;
  private Toast toast = null;
  /**
   * Placeholder icon colors until applyThemeColors runs at the end of onCreate and in applyColors.
   */
  private int primaryIconColor = -536870913;
  private int secondaryIconColor = -536870913;
  private int backgroundColor;

  /**
   * serviceBound is set by the connection callback. bindRequested is set as soon as bindService is
   * called, so a second onStart before the callback arrives does not bind twice; onStop clears
   * both.
   */
  private boolean serviceBound = false;
  private boolean bindRequested = false;
  /**
   * Gate both the context menu entries and their handlers in onContextItemSelected. The options
   * menu share item is controlled separately by showShareItem.
   */
  private boolean allowRingtone = true;
  private boolean allowNotificationSound = true;
  private boolean allowAlarmSound = true;
  private boolean allowShare = true;
  private boolean showShareItem = true;

  /**
   * Flipped on each blinker tick to alternate the current-time text between visible and invisible.
   */
  private boolean blinkState = false;

  private final Handler handler = new Handler();
  /**
   * Display rotation captured once in onCreate.
   */
  private int displayRotation = -1;

  /**
   * Track index from the launching intent's "AutoPlayTrack" extra, -1 when absent. Whichever of
   * the service connection or refreshPlaylistView first runs with both a playlist and a service
   * consumes it and resets it to -1, so it plays at most once.
   */
  private int autoPlayTrack = -1;

  /**
   * Connection to the player service. On connect it refreshes the controls, resumes the pause
   * blink, reconciles which Playlist object the activity and service share, and runs any pending
   * autoplay.
   */
  private ServiceConnection playerConnection = new ServiceConnection() {
    public void onServiceConnected(ComponentName className, IBinder rawBinder) {
      // refreshPlaybackUi is called before the null checks below and handles a null service itself
      // by showing the idle state.
      audioService = (AudioService) ((ServiceBinder) rawBinder).serviceRef.get();
      serviceBound = true;
      refreshPlaybackUi();
      if (audioService != null) {
        // The blinker does not survive the activity being rebuilt, so if the service is already
        // paused on this playlist the blink is restarted here.
        if (isPlayingCurrentPlaylist()) {
          AudioService.PlaybackState state = audioService.getState();
          if (state == AudioService.PlaybackState.Paused) {
            if (blinker != null) {
              blinker.start();
            }
          }
        }
      }

      if (playlist != null) {
        if (audioService != null) {
          Playlist playing = audioService.getPlaylist();
          if (playing == null || playing.size() == 0) {
            // The service is idle, so hand it this playlist
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setAutoPlay(false);
          } else {
            // isSameAs decides identity, not object equality. When it matches, the activity
            // switches to the service's object so the current index and shuffle order shown in the
            // list are the ones being played, and the adapter is pointed at that same object.
            if (playlist.isSameAs(playing)) {
              // Use the service's copy of the same playlist
              playlist = playing;
              audioService.retryCount = 0;
              audioService.setAutoPlay(false);

              RecyclerView.Adapter adapter = recyclerView.getAdapter();
              if (adapter != null) {
                PlaylistAdapter pa = (PlaylistAdapter) adapter;
                pa.setPlaylist(playing);
              }
            }
          }

          if (autoPlayTrack >= 0) {
            boolean sameAsPlaying = playlist.isSameAs(audioService.getPlaylist());
            // Same test as in refreshPlaylistView. For example, a service that is playing another
            // playlist is neither stopped, preparing nor paused, so nothing starts, yet
            // autoPlayTrack is still cleared so the request is not retried later.
            if (audioService.isStopped() || audioService.isPreparing() || audioService.isPaused() && !sameAsPlaying) {
              playTrack(autoPlayTrack);
            }
            autoPlayTrack = -1;
            autoPlayPending = false;
          } else {
            // A pending autoplay without a specific track starts the first track, whatever state
            // the service is in.
            if (autoPlayPending) {
              playTrack(0);
              autoPlayPending = false;
            }
          }
        }
      }

      // Indicators are drawn from the saved preferences, which getShuffleMode and getRepeatMode
      // check first.
      updateShuffleIndicator(getShuffleMode());
      updateRepeatIndicator(getRepeatMode());
    }

    public void onServiceDisconnected(ComponentName className) {
      // Only the flag is cleared. bindRequested stays set, so onStart does not bind again until
      // onStop has cleared both flags.
      serviceBound = false;
    }
  };

  /**
   * Connection to the cache service. Once bound it names the cache files and starts CacheSyncTask
   * to reconcile cache states with the current playlist.
   */
  private ServiceConnection cacheConnection = new ServiceConnection() {
    public void onServiceConnected(ComponentName className, IBinder rawBinder) {
      cacheService = (AudioCacheService) ((ServiceBinder) rawBinder).serviceRef.get();
      cacheBound = true;
      cacheService.setCurrentFile("audio_cache.dat");
      cacheService.setActivityCacheFile("Audio602822_cache.dat");
      cacheSyncTask = new CacheSyncTask();
      // owner must be set before execute because doInBackground reads the playlist and both
      // services through it.
      cacheSyncTask.owner = Audio602822.this;
      cacheSyncTask.execute();
    }

    public void onServiceDisconnected(ComponentName className) {
      cacheBound = false;
    }
  };

  // Toggles the current time text to make it blink while paused
  private BlinkTimer blinker = new BlinkTimer(new Runnable() {
    // blinkState starts false, so the first tick hides the text and the next shows it. stopBlink
    // forces the text visible whatever the state.
    public void run() {
      if (currentTimeView != null) {
        if (blinkState) {
          currentTimeView.setVisibility(View.VISIBLE);
        } else {
          currentTimeView.setVisibility(View.INVISIBLE);
        }
        blinkState = !blinkState;
      }
    }
  });

  /**
   * refreshMenuItem is only non-null while the options menu holds the refresh item.
   * refreshInProgress records a start request made before that item existed, and refreshNeeded
   * decides whether the item is kept in the menu at all.
   */
  private MenuItem refreshMenuItem;
  private boolean refreshInProgress;
  private boolean refreshNeeded;
  /**
   * True while the track info dialog is up. It is cleared by the dialog's OK and cancel handlers
   * and saved across recreation.
   */
  boolean showingTrackInfo;

  /**
   * Contents of the track info dialog. showTrackInfo fills them, onPrepareDialog renders them, and
   * onSaveInstanceState and onCreate carry them across recreation so the dialog can be rebuilt
   * with the same text.
   */
  int trackInfoScrollY;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Item whose info is being fetched. A non-null value makes onPrepareDialog start a lookup task
   * when the progress dialog is shown.
   */
  AudioItem pendingTrackInfoItem;
  TrackInfoTask trackInfoTask;
  /**
   * Compared with a live stream's uri by isNewBadHtml. When they are equal, no stream lookup is
   * started and an empty result is shown instead.
   */
  volatile String lastBadHtml;

  /**
   * If the menu item exists, its action view is expanded now. Otherwise the request is remembered
   * so that onCreateOptionsMenu starts it once the item is available.
   */
  private void startRefreshProgress() {
    if (refreshMenuItem != null) {
      MenuItemCompat.expandActionView(refreshMenuItem);
      refreshInProgress = false;
    } else {
      refreshInProgress = true;
    }
  }

  /**
   * Also clears a remembered request, so a later menu creation does not restart the progress.
   */
  private void stopRefreshProgress() {
    if (refreshMenuItem != null) {
      MenuItemCompat.collapseActionView(refreshMenuItem);
    }
    refreshInProgress = false;
  }

  private AudioService audioService;
  private AudioCacheService cacheService;
  private boolean cacheBound;
  /**
   * Ticks the seek bar and current-time text once a second. It reposts itself only while the
   * service reports playing, so pausing or stopping ends the chain; refreshPlaybackUi restarts it.
   */
  private Runnable progressUpdater = new Runnable() {
    public void run() {
      if (audioService == null) {
        return;
      }
      if (seekBar == null) {
        return;
      }
      int pos = audioService.getPosition();
      String posText;
      // getPosition returns -1 when there is no position, and the text then falls back to "0:00".
      if (pos != -1) {
        seekBar.setProgress(pos);
        posText = TimeFormatter.format(pos);
      } else {
        seekBar.setProgress(pos);
        posText = "0:00";
      }
      setCurrentTimeText(posText);
      if (audioService.isPlaying()) {
        seekBar.postDelayed(progressUpdater, 1000);
      }
    }
  };
  private boolean autoPlayPending;
  /**
   * playlistExpandable is true when the resource arrays describe a playlist the manager service
   * must expand. Only then is the playlist loaded from and saved to the JSON file, re-expanded on
   * restart and saved in onStop.
   */
  private boolean playlistExpandable;
  private boolean retainingInstance;
  protected RecyclerView recyclerView;
  private LocalBroadcastManager broadcastManager;
  private AudioServiceReceiver audioServiceReceiver;

  /**
   * Re-reads the seek bar and syncs every control with the service. When the service is missing or
   * playing another playlist, the controls go to an idle state; otherwise they take the position,
   * duration and title from the service. The seek listener is installed again on each call.
   */
  private void refreshPlaybackUi() {
    seekBar = (SeekBar) findViewById(R.id.seekbar);
    if (seekBar == null) {
      return;
    }

    if (audioService == null || !isPlayingCurrentPlaylist()) {
      seekBar.setEnabled(false);
      seekBar.setProgress(0);
      updatePlayPauseButtons(false);
      setCurrentTimeText("0:00");
      setTotalTimeText("0:00");
      setTrackTitle(getString(R.string.no_track));
      stopBlink();
      // Rows are redrawn so that no row keeps showing a playing state.
      RecyclerView.Adapter adapter = recyclerView.getAdapter();
      if (adapter != null) {
        adapter.notifyDataSetChanged();
      }
      return;
    }
    seekBar.setEnabled(true);
    if (!audioService.hasTrack()) {
      seekBar.setProgress(0);
    } else {
      seekBar.setMax(audioService.getDuration());
      // The service title is only written when nothing or the no-track placeholder is shown, so
      // text set by a broadcast is not overwritten.
      if (trackTitleView == null
          || statusText == null
          || statusText.equals(getString(R.string.no_track))) {
        setTrackTitle(audioService.getTitle());
      }

      String posText;
      int pos = audioService.getPosition();
      if (pos != -1) {
        seekBar.setProgress(pos);
        posText = TimeFormatter.format(pos);
      } else {
        seekBar.setProgress(0);
        posText = "0:00";
      }
      setCurrentTimeText(posText);
      // pos is reused for the duration. For instance a duration of 185000 is formatted by
      // TimeFormatter for the total label, while -1 shows "0:00".
      pos = audioService.getDuration();
      if (pos != -1) {
        posText = TimeFormatter.format(pos);
      } else {
        posText = "0:00";
      }
      setTotalTimeText(posText);

      // Starts the one-second progress chain only while playing.
      if (audioService.isPlaying()) {
        seekBar.postDelayed(progressUpdater, 1000);
      }
    }
    seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
      public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Only user drags seek, and only when this playlist is the one playing. Otherwise the time
        // text follows the thumb without changing playback.
        if (fromUser && audioService != null) {
          if (isPlayingCurrentPlaylist()) {
            audioService.seekTo(progress);
          }
          setCurrentTimeText(TimeFormatter.format(progress));
        }
      }
      public void onStartTrackingTouch(SeekBar seekBar) {
      }
      public void onStopTrackingTouch(SeekBar seekBar) {
      }
    });
    // Runs on the has-track and no-track paths alike; the early idle path has already set the
    // buttons.
    updatePlayPauseButtons(audioService.isPlaying());
  }

  /**
   * The playlist is passed to the manager through its static setter before the SAVE request
   * starts, and the file name extra tells it where to write.
   */
  private void savePlaylist() {
    Intent svIntent = new Intent("net.mivorio.dev528355.app520497.Audio602822.PlaylistManager.action.SAVE", null,
        this, Audio602822_PlaylistManager.class);
    svIntent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.FILENAME", "Audio602822_playlist.json");
    Audio602822_PlaylistManager.setCurrentPlaylist(this.playlist);
    startService(svIntent);
  }

  /**
   * Needs both the blinker and the text view. Forcing VISIBLE keeps the time from being stuck
   * hidden when the blink stops on an off tick.
   */
  private void stopBlink() {
    if (blinker != null && currentTimeView != null) {
      blinker.stop();
      currentTimeView.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Builds share text from item metadata. For title "Song", no album, artist "Band" and year
   * "1999" the text is "Song (Band, 1999)"; an album puts the album first. When hasUrl is true the
   * uri follows after a space, and a missing title falls back to the uri alone. The result is
   * always passed through the listening_to format, even when the inner text is empty.
   */
  private String buildNowPlayingText(AudioItem item) {
    String nowPlaying = "";
    if (item != null) {
      String title = item.title;
      if (title != null && title.length() > 0) {
        String album = item.album;
        String artist = item.artist;
        String year = item.year;
        boolean haveAlbum = (album != null && album.length() > 0);
        boolean haveArtist = (artist != null && artist.length() > 0);
        boolean haveYear = (year != null && year.length() > 0);
        if (haveAlbum || haveArtist || haveYear) {
          nowPlaying = title + " (";
          if (haveAlbum) {
            nowPlaying += album;
            if (haveArtist) {
              nowPlaying += ", " + artist;
            }
            if (haveYear) {
              nowPlaying += ", " + year;
            }
          } else if (haveArtist) {
            nowPlaying += artist;
            if (haveYear) {
              nowPlaying += ", " + year;
            }
          } else if (haveYear) {
            nowPlaying += year;
          }
          nowPlaying += ")";
        } else {
          nowPlaying = title;
        }

        if (item.hasUrl()) {
          if (nowPlaying.length() > 0) {
            nowPlaying += " ";
          }
          nowPlaying += item.uri;
        }
      } else {
        String uri = item.uri;
        if (uri != null && uri.length() > 0) {
          title = item.uri;
          nowPlaying = title;
        }
      }
    }
    return getString(R.string.listening_to, nowPlaying);
  }

  /**
   * Asks the manager service to load the saved JSON playlist. The max-age extra is in
   * milliseconds: callers pass 86400000, which is 24 hours, or 0 when track info is being
   * restored. The outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
   */
  private void loadPlaylist(long maxAgeMillis) {
    Intent intent = new Intent("net.mivorio.dev528355.app520497.Audio602822.PlaylistManager.action.LOAD", null,
        this, Audio602822_PlaylistManager.class);
    intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.FILENAME", "Audio602822_playlist.json");
    intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
    startService(intent);
  }

  /**
   * Both buttons share one click listener, which tells them apart by the which argument
   * (BUTTON_POSITIVE or BUTTON_NEGATIVE). Back or outside-touch dismissal goes to the cancel
   * listener instead.
   */
  private void showConfirmDialog(String message,
                                                DialogInterface.OnClickListener clickListener,
                                                DialogInterface.OnCancelListener cancelListener) {
    new AlertDialog.Builder(this)
        .setMessage(message)
        .setPositiveButton(android.R.string.ok, clickListener)
        .setNegativeButton(android.R.string.cancel, clickListener)
        .setOnCancelListener(cancelListener)
        .create()
        .show();
  }

  /**
   * The stored file name is resolved to a path by the cache service. The result is false while the
   * service is unbound or the name is null or empty.
   */
  private boolean cachedFileExists(String localPath) {
    return cacheService != null && localPath != null && localPath.length() > 0
        && new File(cacheService.getLocalPath(localPath)).exists();
  }

  /** Forgets the running track info lookup and the item it was for. */
  void clearTrackInfoTask() {
    trackInfoTask = null;
    pendingTrackInfoItem = null;
  }

  /** A new info dialog opens scrolled to the top. */
  void resetTrackInfoScroll() {
    trackInfoScrollY = 0;
  }

  /** Drops the built track info dialog so the next showDialog builds it for the new item. */
  void discardTrackInfoDialog() {
    removeDialog(TRACK_INFO_DIALOG);
  }

  /**
   * Can be called from a lookup task's callback, so the dialog work is posted to the main handler.
   * The task and pending item are cleared first so the activity no longer treats a lookup as
   * running.
   */
  void showTrackInfo(final AudioItem item, final LoadResult info) {
    trackInfoTask = null;
    pendingTrackInfoItem = null;
    if (handler != null) {
      handler.post(new Runnable() {
        public void run() {
          removeDialog(GETTING_TRACK_INFO_DIALOG);
          String desc;
          // The empty case is recognised by reference against what LoadResult.empty() returns, or
          // by null, and shows only the item title with no stream details.
          if (info == null || info == LoadResult.empty()) {
            trackInfoTitle = item.title;
            desc = "";
          } else {
            String cr = System.getProperty("line.separator");
            if (info.getSongTitle().length() > 0) {
              // For item title "Radio" and song title "Tune" the dialog title becomes "Radio", two
              // line separators, then "Tune".
              trackInfoTitle = item.title + cr + cr + info.getSongTitle();
            } else {
              trackInfoTitle = item.title;
            }
            desc = getString(info.online != 0 ? R.string.metadata_status_online :
                R.string.metadata_status_offline) + cr
                + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + cr
                + getString(R.string.metadata_peak_listeners, info.peakListeners) + cr
                + getString(R.string.metadata_max_listeners, info.maxListeners) + cr
                + getString(R.string.metadata_bitrate, info.bitrate);
          }
          // Artist, album and year are emptied so onPrepareDialog hides those rows for stream
          // info.
          trackInfoShoutcast = desc;
          trackInfoArtist = "";
          trackInfoAlbum = "";
          trackInfoYear = "";
          trackInfoDescription = item.description;
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          // showDialog reuses an already built dialog and onPrepareDialog refills it from these
          // fields. discardTrackInfoDialog removes it when a fresh one is needed.
          showDialog(TRACK_INFO_DIALOG);
          isNewBadHtml(item.uri);
        }
      });
    }
  }

  /**
   * Applies the mode to both the local playlist and the service's playlist, saves it under
   * PLAYLIST_MODE and optionally toasts. When both refer to the same object it is shuffled once
   * here and the hasSameOrder check skips a second shuffle; a separate service copy is reshuffled
   * only if its order differs from the local one.
   */
  private void setShuffleMode(Playlist.ShuffleMode mode, String statusMessage) {
    if (playlist != null) {
      playlist.shuffleMode = mode;
      if (playlist.shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
        playlist.shuffle();
      }
    }

    Playlist upSonglist;
    if (audioService != null) {
      upSonglist = audioService.getPlaylist();
    } else {
      upSonglist = null;
    }
    if (upSonglist != null) {
      upSonglist.shuffleMode = mode;
      if (upSonglist.shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
        if (playlist == null || !upSonglist.hasSameOrder(playlist)) {
          upSonglist.shuffle();
        }
      }
    }

    updateShuffleIndicator(mode);

    SharedPreferences prefs = getPlayerPreferences();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("PLAYLIST_MODE", mode.name());
        editor.commit();
      }
    }

    if (statusMessage != null && statusMessage.length() > 0) {
      showToast(statusMessage);
    }
  }

  /**
   * In shuffle mode only the tint changes and the current drawable is kept; other modes reset the
   * drawable and use the secondary color.
   */
  private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
    ImageButton b = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (b != null) {
      switch (mode) {

        case SEQUENTIAL:
          b.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          b.setColorFilter(secondaryIconColor, PorterDuff.Mode.SRC_IN);
          break;
        case SHUFFLE:
          b.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
          break;
        default:
          b.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          b.setColorFilter(secondaryIconColor, PorterDuff.Mode.SRC_IN);
      }
    }
  }

  /**
   * Pushes the mode to the service and the local playlist, then saves it under REPEAT_MODE so
   * getRepeatMode reads it back first.
   */
  private void setRepeatMode(Playlist.RepeatMode mode, String statusMessage) {
    if (audioService != null) {
      audioService.setRepeatMode(mode);
    }
    if (playlist != null) {
      playlist.repeatMode = mode;
    }

    updateRepeatIndicator(mode);

    SharedPreferences prefs = getPlayerPreferences();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", mode.name());
        editor.commit();
      }
    }

    if (statusMessage != null && statusMessage.length() > 0) {
      showToast(statusMessage);
    }
  }

  /**
   * ONE_TRACK uses its own drawable. OFF and any other value use the plain repeat icon in the
   * secondary color, and ALL_TRACKS tints it with the primary icon color.
   */
  private void updateRepeatIndicator(Playlist.RepeatMode mode) {
    ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
    if (indicator != null) {
      switch (mode) {

        case OFF:
          indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          indicator.setColorFilter(secondaryIconColor, PorterDuff.Mode.SRC_IN);
          break;
        case ALL_TRACKS:
          indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          indicator.setColorFilter(ThemeUtils.resolveColor(Audio602822.this, R.attr.colorPrimary));
          indicator.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
          break;
        case ONE_TRACK:
          indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
          indicator.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
          break;
        default:
          indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          indicator.setColorFilter(secondaryIconColor, PorterDuff.Mode.SRC_IN);
      }
    }
  }

  /**
   * The pause button shows only when playback is active and this screen's playlist is the
   * service's. Otherwise play is shown, so another playlist's playback never shows pause here.
   * Both buttons are looked up lazily because onStop does not clear them but they may not exist
   * yet.
   */
  private void updatePlayPauseButtons(boolean playing) {
    boolean showPause = playing && isPlayingCurrentPlaylist();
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
   * True for any non-null uri that differs from lastBadHtml, which includes every non-null uri
   * while lastBadHtml is null. A null uri always gives false.
   */
  private boolean isNewBadHtml(String html) {
    return html != null && !html.equals(lastBadHtml);
  }

  /**
   * Records the request, then needs WRITE_EXTERNAL_STORAGE. Without it, the type doubles as the
   * permission request code so onRequestPermissionsResult knows which sound to set, optionally
   * after a rationale dialog. With it, the sound is set at once and the pending state is cleared.
   */
  private void runWithStoragePermission(int type, int trackPosition) {
    pendingRequestType = type;
    pendingTrackPosition = trackPosition;
    if (ContextCompat.checkSelfPermission(this,
        Manifest.permission.WRITE_EXTERNAL_STORAGE)
        != PackageManager.PERMISSION_GRANTED) {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this,
          Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        showConfirmDialog(getString(R.string.file_save_permission_request),
            new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialogInterface, int i) {
                switch (i) {
                  case DialogInterface.BUTTON_POSITIVE:
                    // The pending type is reused as request code, which is why only 1, 2 and 3 are
                    // meaningful here.
                    ActivityCompat.requestPermissions(Audio602822.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        pendingRequestType);
                    break;
                  case DialogInterface.BUTTON_NEGATIVE:
                  default:
                    pendingRequestType = -1;
                    pendingTrackPosition = -1;
                }
              }
            },
            new DialogInterface.OnCancelListener() {
              public void onCancel(DialogInterface dialogInterface) {
                pendingRequestType = -1;
                pendingTrackPosition = -1;
              }
            });
      } else {
        ActivityCompat.requestPermissions(this,
            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
      }
    } else {
      // Codes match the context menu groups: 1 ringtone, 2 notification, 3 alarm. Other values do
      // nothing but still clear the pending state.
      switch (type) {
        case 1: // Ringtone
          startSetRingtone(trackPosition, RingtoneManager.TYPE_RINGTONE);
          break;
        case 2: // Notification
          startSetRingtone(trackPosition, RingtoneManager.TYPE_NOTIFICATION);
          break;
        case 3: // Alarm
          startSetRingtone(trackPosition, RingtoneManager.TYPE_ALARM);
          break;
      }
      pendingRequestType = -1;
      pendingTrackPosition = -1;
    }
  }

  /**
   * One Toast instance is created lazily and reused with new text. Null or empty messages are
   * ignored.
   */
  private void showToast(String message) {
    if (message != null && message.length() > 0) {
      if (toast == null) {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (toast != null) {
        toast.setText(message);
        toast.show();
      }
    }
  }

  private void setTotalTimeText(String text) {
    if (totalTimeView == null) {
      totalTimeView = (TextView) findViewById(R.id.time_total);
    }
    if (totalTimeView != null) {
      totalTimeView.setText(text);
    }
  }

  /**
   * Records the request and asks before opening the system write-settings screen for this package.
   * On return, onActivityResult with REQUEST_PERMISSION_WRITE_SETTINGS continues to the storage
   * permission step; declining or cancelling clears the pending state.
   */
  private void requestWriteSettingsPermission(int type, int trackPosition) {
    pendingRequestType = type;
    pendingTrackPosition = trackPosition;
    showConfirmDialog(getString(R.string.write_settings_permission_request),
        new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialogInterface, int i) {
            switch (i) {
              case DialogInterface.BUTTON_POSITIVE:
                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                intent.setData(Uri.parse("package:net.mivorio.dev528355.app520497"));
                startActivityForResult(intent, REQUEST_PERMISSION_WRITE_SETTINGS);
                break;
              default:
                pendingRequestType = -1;
                pendingTrackPosition = -1;
            }
          }
        },
        new DialogInterface.OnCancelListener() {
          public void onCancel(DialogInterface dialogInterface) {
            pendingRequestType = -1;
            pendingTrackPosition = -1;
          }
        });
  }

  private void setCurrentTimeText(String text) {
    if (currentTimeView == null) {
      currentTimeView = (TextView) findViewById(R.id.time_current);
    }
    if (currentTimeView != null) {
      currentTimeView.setText(text);
    }
  }

  /**
   * A primaryColor of -1 means to take the primary color of the toolbar theme. If no toolbar theme
   * resolves, primaryIconColor keeps its previous value. The secondary color starts equal to the
   * primary and is replaced by one derived from the theme when possible, then both are applied to
   * the play, pause, skip, indicator and time views.
   */
  private void applyThemeColors(int primaryColor) {
    if (primaryColor == -1) {
      int toolbarThemeRes = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
      if (toolbarThemeRes != 0) {
        int themePrimary = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarThemeRes));
        primaryColor = themePrimary;
        primaryIconColor = themePrimary;
      }
    } else {
      primaryIconColor = primaryColor;
    }
    secondaryIconColor = primaryIconColor;

    int toolbarThemeRes = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
    if (toolbarThemeRes != 0) {
      secondaryIconColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarThemeRes), primaryIconColor);
    }

    ImageView v;
    v = (ImageView) findViewById(R.id.play);
    if (v != null) {
      v.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
    }
    v = (ImageView) findViewById(R.id.pause);
    if (v != null) {
      v.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
    }
    TextView t = (TextView) findViewById(R.id.track_title);
    if (t != null) {
      t.setTextColor(primaryIconColor);
    }
    t = (TextView) findViewById(R.id.time_current);
    if (t != null) {
      t.setTextColor(primaryIconColor);
    }
    v = (ImageView) findViewById(R.id.prev);
    if (v != null) {
      v.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
    }
    v = (ImageView) findViewById(R.id.next);
    if (v != null) {
      v.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
    }
    v = (ImageView) findViewById(R.id.indicator_shuffle);
    if (v != null) {
      v.setColorFilter(secondaryIconColor, PorterDuff.Mode.SRC_IN);
    }
    v = (ImageView) findViewById(R.id.indicator_repeat);
    if (v != null) {
      v.setColorFilter(secondaryIconColor, PorterDuff.Mode.SRC_IN);
    }
    t = (TextView) findViewById(R.id.time_total);
    if (t != null) {
      t.setTextColor(primaryIconColor);
    }
  }

  /**
   * Checks run in order and each failure shows a toast and stops: mounted external storage, a
   * playlist, a valid item, not a live stream, and telephony for ringtones. Then
   * SetRingtoneService receives the item, the playlist folder and the RingtoneManager type; its
   * results come back as broadcasts.
   */
  private void startSetRingtone(int trackPosition, int type) {
    boolean externalStoragePresent = hasExternalStorage();
    if (!externalStoragePresent) {
      Toast.makeText(this,
          getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
      return;
    }
    if (playlist == null) {
      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      return;
    }

    AudioItem item = null;
    if (playlist.isValidIndex(trackPosition)) {
      item = playlist.getItem(trackPosition);
    }
    if (item == null) {
      Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
      return;
    }

    if (item.type.isLiveStream()) {
      Toast.makeText(this,
          getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
      return;
    }

    boolean hasTelephony = hasTelephony();
    if (!hasTelephony && type == RingtoneManager.TYPE_RINGTONE) {
      Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
      return;
    }

    Intent intent = new Intent(this, SetRingtoneService.class);
    intent.putExtra("net.mivorio.dev528355.app520497.SetRingtoneService.AUDIO_ITEM", item);
    intent.putExtra("net.mivorio.dev528355.app520497.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
    intent.putExtra("net.mivorio.dev528355.app520497.SetRingtoneService.RINGTONE_TYPE", type);
    startService(intent);
  }

  /**
   * statusText is what refreshPlaybackUi and the broadcast receiver compare with the no-track
   * placeholder. It is saved in the instance state and reapplied in onCreate.
   */
  private void setTrackTitle(String title) {
    statusText = title;
    if (trackTitleView == null) {
      trackTitleView = (TextView) findViewById(R.id.track_title);
    }
    if (trackTitleView != null) {
      trackTitleView.setText(title);
    }
  }

  private SharedPreferences getPlayerPreferences() {
    // Shuffle and repeat modes are stored in this file.
    return getSharedPreferences("net.mivorio.dev528355.app520497.AudioActivity", Context.MODE_PRIVATE);
  }

  /**
   * The saved preference wins. Because a missing key reads as OFF, the playlist and service
   * fallbacks are only reached when getPlayerPreferences returns null.
   */
  private Playlist.RepeatMode getRepeatMode() {
    Playlist.RepeatMode mode = getSavedRepeatMode();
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

  /**
   * Same precedence as getRepeatMode, with SEQUENTIAL as the default for a missing key.
   */
  private Playlist.ShuffleMode getShuffleMode() {
    Playlist.ShuffleMode mode = getSavedShuffleMode();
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

  /**
   * Enum.valueOf throws IllegalArgumentException if the stored text is not a constant name, so
   * only mode.name() values should be written under this key.
   */
  private Playlist.RepeatMode getSavedRepeatMode() {
    SharedPreferences prefs = getPlayerPreferences();
    return prefs != null
        ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()))
        : null;
  }

  private Playlist.ShuffleMode getSavedShuffleMode() {
    SharedPreferences prefs = getPlayerPreferences();
    return prefs != null
        ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()))
        : null;
  }

  /**
   * Scrolls to the index stored by saveListState in the activity's own preferences, or to 0 when
   * none was saved.
   */
  private void restoreListPosition() {
    SharedPreferences prefs = getPreferences(0);
    if (prefs != null) {
      int listIndex = prefs.getInt("listIndex", 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(listIndex);
      }
    }
  }

  /**
   * Stores the first fully visible row, or 0 when no row is fully visible (-1), along with the
   * playlist's player state and current index. Nothing is saved before the layout manager exists.
   */
  private void saveListState() {
    if (layoutManager != null) {
      int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (firstVisible == -1) {
        firstVisible = 0;
      }
      SharedPreferences prefs = getPreferences(0);
      if (prefs != null) {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
          editor.putInt("listIndex", firstVisible);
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
   * True only when both the service and the playlist exist and isSameAs matches the service's
   * playlist. Most controls and broadcasts check this before touching playback.
   */
  private boolean isPlayingCurrentPlaylist() {
    return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
  }

  /**
   * Before API 23 no write-settings grant exists, so the result is true.
   */
  private boolean canWriteSettings() {
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
  }

  /**
   * A missing TelephonyManager counts as telephony-capable. Only PHONE_TYPE_NONE returns false,
   * which hides and refuses the ringtone option.
   */
  private boolean hasTelephony() {
    TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
  }

  private static boolean hasExternalStorage() {
    return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
  }

  /**
   * A themeColor of -1 leaves the controls' background unchanged. The accent color goes to
   * applyThemeColors, where -1 again means to use the toolbar theme.
   */
  @Override
  protected final void applyColors(int themeColor, int accentColor) {
    if (themeColor != -1) {
      backgroundColor = themeColor;
      LinearLayout v = (LinearLayout) findViewById(R.id.music_controls);
      if (v != null) {
        v.setBackgroundColor(backgroundColor);
      }
    }
    applyThemeColors(accentColor);
  }

  /**
   * Group ids encode the action (1 ringtone, 2 notification, 3 alarm, 4 share, 6 info) and item
   * ids encode the list position; onContextItemSelected decodes both. Invalid positions add no
   * entries, the info entry needs a non-null item, and the ringtone entry also needs telephony.
   */
  @Override
  public final void onCreateItemContextMenu(ContextMenu menu, int position) {
    int pos = position;
    if (playlist == null || !playlist.isValidIndex(pos)) {
      return;
    }
    AudioItem item = playlist.getItem(pos);
    if (item != null) {
      menu.setHeaderTitle(item.title);
      menu.add(6, pos, Menu.NONE, R.string.audio_context_menu_track_info);
    } else {
      menu.setHeaderTitle(R.string.audio_context_menu_title);
    }

    if (allowRingtone) {
      if (hasTelephony()) {
        menu.add(1, pos, Menu.NONE, R.string.audio_context_menu_ringtone);
      }
    }
    if (allowNotificationSound) {
      menu.add(2, pos, Menu.NONE, R.string.audio_context_menu_notification_sound);
    }
    if (allowAlarmSound) {
      menu.add(3, pos, Menu.NONE, R.string.audio_context_menu_alarm_sound);
    }
    if (allowShare) {
      menu.add(4, pos, Menu.NONE, R.string.audio_context_menu_share);
    }
  }

  @Override
  public final String[] getActivityClasses() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected final String getActivityType() {
    return "Audio";
  }

  /**
   * Negative positions are ignored; playTrack itself returns without effect when the adapter has
   * no item there.
   */
  @Override
  public final void onItemClick(int position) {
    int pos = position;
    if (pos < 0) {
      return;
    }
    playTrack(pos);
    getEventName();
    getString(R.string.Audio602822_activity_title);
    Analytics.logEvent("Audio", "Play", "Audio602822");
  }

  @Override
  protected final String getActivityTitle() {
    return getString(R.string.Audio602822_activity_title);
  }

  @Override
  protected final boolean shouldShowAds() {
    return accessChecker.isAllowed(this, "none");
  }

  @Override
  protected final void setContentLayout() {
    setContentView(R.layout.audio_main);
  }

  @Override
  public final void refreshAds() {
    super.refreshAds();
    AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
  }

  /**
   * The write-settings screen's result code is not used. canWriteSettings is checked again, and if
   * the grant happened the pending choice continues to the storage permission step; otherwise it
   * is dropped.
   */
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    switch (requestCode) {
      case REQUEST_PERMISSION_WRITE_SETTINGS: {
        if (canWriteSettings()) {
          if (pendingRequestType != -1 && pendingTrackPosition != -1) {
            runWithStoragePermission(pendingRequestType, pendingTrackPosition);
          }
        } else {
          pendingRequestType = -1;
          pendingTrackPosition = -1;
        }
        break;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  /**
   * Dispatches the control bar buttons by view id. Play hands the playlist to the service and
   * starts a play action at the playlist's current index, or 0 without a playlist. Pause and stop
   * send the service's own actions.
   */
  @Override
  public void onClick(View v) {
    if (v == null) {
      return;
    }
    final int id = v.getId();
    if (id == R.id.play) {
      if (audioService != null) {
        audioService.setPlaylist(this.playlist);
        audioService.retryCount = 0;
        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        if (playlist != null) {
          intent.putExtra("net.mivorio.dev528355.app520497.extra.TRACK_INDEX", playlist.getCurrentIndex());
        } else {
          intent.putExtra("net.mivorio.dev528355.app520497.extra.TRACK_INDEX", 0);
        }
        intent.putExtra("net.mivorio.dev528355.app520497.extra.PLAYER_TYPE", 0);
        startService(intent);
        getEventName();
        getString(R.string.Audio602822_activity_title);
        Analytics.logEvent("Audio", "Play", "Audio602822");
      }
    } else if (id == R.id.pause) {
      if (audioService != null) {
        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
        startService(intent);
      }
    } else {
      if (id == R.id.stop) {
        if (audioService != null) {
          Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(intent);
        }
      } else {
        // While this playlist is playing, previous and next go through the service. Otherwise only
        // the local index moves and the list is redrawn, so the selection can be changed without
        // starting playback.
        if (id == R.id.prev) {
          if (isPlayingCurrentPlaylist()) {
            Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
            startService(intent);
          } else {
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
        } else {
          if (id == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
              Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
              startService(intent);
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
          } else {
            if (id == R.id.indicator_shuffle) {
              Playlist.ShuffleMode mode = getShuffleMode();
              if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
              } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
              }
            } else {
              // Each tap advances the repeat mode OFF to ONE_TRACK, ONE_TRACK to ALL_TRACKS, and
              // ALL_TRACKS back to OFF, with a matching toast.
              if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                  case OFF: {
                    mode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(mode, getString(R.string.repeating_current_song));
                    break;
                  }
                  case ONE_TRACK: {
                    mode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(mode, getString(R.string.repeating_all_songs));
                    break;
                  }
                  case ALL_TRACKS:
                    mode = Playlist.RepeatMode.OFF;
                    setRepeatMode(mode, getString(R.string.repeat_is_off));
                    break;
                }
              }
            }
          }
        }
      }
    }
  }

  @Override
  public boolean onContextItemSelected(MenuItem item) {
    // An item id of -1 carries no list position, so the superclass handles it.
    if (item.getItemId() == -1) {
      return super.onContextItemSelected(item);
    }

    // Handle context menu item clicked
    int trackPosition = item.getItemId();
    int group = item.getGroupId();
    switch (group) {
      case 1: // Ringtone
      {
        if (allowRingtone) {
          // Setting a sound needs two grants: write-settings first, which may go through the
          // settings screen, then external storage, which may go through a permission prompt.
          if (canWriteSettings()) {
            runWithStoragePermission(1, trackPosition);
          } else {
            requestWriteSettingsPermission(1, trackPosition);
          }
        }
        break;
      }
      case 2: // Notification
      {
        if (allowNotificationSound) {
          if (canWriteSettings()) {
            runWithStoragePermission(2, trackPosition);
          } else {
            requestWriteSettingsPermission(2, trackPosition);
          }
        }
        break;
      }
      case 3: // Alarm
      {
        if (allowAlarmSound) {
          if (canWriteSettings()) {
            runWithStoragePermission(3, trackPosition);
          } else {
            requestWriteSettingsPermission(3, trackPosition);
          }
        }
        break;
      }
      // Only stores the item and shows the progress dialog. The lookup itself starts in
      // onPrepareDialog, so it also restarts when the dialog is restored.
      case 6: // Track info
      {
        if (playlist != null) {
          AudioItem track = playlist.getItem(trackPosition);
          if (track != null) {
            pendingTrackInfoItem = track;
            showDialog(GETTING_TRACK_INFO_DIALOG);
          }
        }
        break;
      }
      case 4: // Share
      {
        if (allowShare) {
          Intent intent = null;
          if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          } else {
            AudioItem track = playlist.getItem(trackPosition);
            if (track == null) {
              Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            } else {
              // buildNowPlayingText wraps the item text in the listening_to string before it is
              // shared as plain text.
              String quote = buildNowPlayingText(track);
              if (quote.length() == 0) {
                quote = getString(R.string.listening_to, TrackLabels.getLabel(this, this.trackIndex));
              }
              intent = new Intent(Intent.ACTION_SEND);
              intent.setType("text/plain");
              intent.putExtra(Intent.EXTRA_TEXT, quote);
            }
          }
          if (intent != null) {
            startActivity(intent);
          }
        }
        break;
      }
      // Groups 14 and 15 both play the chosen position.
      case 14:
      case 15: // Play
      {
        playTrack(trackPosition);
        getEventName();
        getString(R.string.Audio602822_activity_title);
        Analytics.logEvent("Audio", "Play", "Audio602822");
        break;
      }
      case 16: // Pause
        // Pause and stop act only when the chosen row is the current track of the playlist the
        // service is playing. Retry count and autoplay are reset first.
        if (audioService != null
            && playlist != null
            && playlist.isSameAs(audioService.getPlaylist())
            && playlist.isCurrentIndex(trackPosition)) {
          audioService.retryCount = 0;
          audioService.setAutoPlay(false);
          Intent intent = new Intent(audioService.getPauseAction(), null,
              this, audioService.getClass());
          startService(intent);
        }
        break;
      case 17: // Stop
        if (audioService != null
            && playlist != null
            && playlist.isSameAs(audioService.getPlaylist())
            && playlist.isCurrentIndex(trackPosition)) {
          audioService.retryCount = 0;
          audioService.setAutoPlay(false);
          Intent intent = new Intent(audioService.getStopAction(), null,
              this, audioService.getClass());
          startService(intent);
        }
        break;
      case 18: // Restart
      {
        // For the current track of the playing playlist, playback seeks to 0 and the cached
        // progress is reset. For any other track only the cached progress is reset, which needs a
        // bound cache service. The list is redrawn only if something changed.
        boolean changed = false;
        if (audioService != null && playlist != null) {
          if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackPosition)) {
            audioService.retryCount = 0;
            audioService.setAutoPlay(false);
            audioService.seekTo(0);
            if (cacheService != null) {
              cacheService.setProgress2(playlist.getUri(trackPosition), 0);
            }
            changed = true;
          } else {
            if (cacheService != null) {
              cacheService.setProgress2(playlist.getUri(trackPosition), 0);
              changed = true;
            }
          }
          if (changed) {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          }
        }
        break;
      }
      case 12: // Download
      {
        if (playlist != null) {
          AudioItem track = playlist.getItem(trackPosition);
          if (track != null) {
            // Only cacheable, non-live tracks are downloaded. The bound service is called
            // directly; otherwise the DOWNLOAD intent starts the cache service with autoplay off.
            if (track.isCacheable() && !track.type.isLiveStream()) {
              if (cacheService != null) {
                cacheService.downloadFile(track.uri);
              } else {
                Intent intent = new Intent("net.mivorio.dev528355.app520497.AudioCache.action.DOWNLOAD", null,
                    getApplicationContext(), AudioCacheService.class);
                intent.putExtra("net.mivorio.dev528355.app520497.extra.FROM_URI", track.uri);
                intent.putExtra("net.mivorio.dev528355.app520497.extra.AUTOPLAY", false);
                startService(intent);
              }
            }
          }
        }
        break;
      }
      case 19: // Delete
      {
        if (playlist != null) {
          AudioItem track = playlist.getItem(trackPosition);
          if (track != null) {
            if (cacheService != null) {
              cacheService.deleteFile(track.uri);
            } else {
              Intent intent = new Intent("net.mivorio.dev528355.app520497.AudioCache.action.DELETE", null,
                  getApplicationContext(), AudioCacheService.class);
              intent.putExtra("net.mivorio.dev528355.app520497.extra.FROM_URI", track.uri);
              startService(intent);
            }
          }
        }
        break;
      }
      case 13: // Cancel download
      {
        // Cancelling requires the bound cache service; without it the choice is ignored.
        if (playlist != null && cacheService != null) {
          AudioItem track = playlist.getItem(trackPosition);
          if (track != null) {
            cacheService.cancelDownload(track.uri);
          }
        }
        break;
      }
      // The play request is wrapped in a PendingIntent handed to the cache service, which can fire
      // it once the download finishes. A second PendingIntent reloads the saved playlist. Each
      // gets its own RequestCodes.next() code so the two PendingIntents stay distinct.
      case 11: // Download and play
      {
        if (playlist != null) {
          AudioItem track = playlist.getItem(trackPosition);
          if (track != null && track.isCacheable() && !track.type.isLiveStream()) {
            int requestCode = RequestCodes.next();
            Playlist pll = playlist;
            String title = track.title;
            Intent intent = new Intent("net.mivorio.dev528355.app520497.audio.action.PLAY", null,
                this, AudioService.class);
            intent.putExtra("net.mivorio.dev528355.app520497.extra.TRACK_INDEX", trackPosition);
            intent.putExtra("net.mivorio.dev528355.app520497.extra.PLAYER_TYPE", 0);
            if (pll != null) {
              intent.putExtra("net.mivorio.dev528355.app520497.extra.PLAYLIST_ID", pll.id);
            }
            intent.putExtra("net.mivorio.dev528355.app520497.extra.PLAYLIST_MANAGER_PREFIX",
                Audio602822_PlaylistManager.getActionPrefix());
            if (title != null && !title.isEmpty()) {
              intent.putExtra("net.mivorio.dev528355.app520497.extra.TITLE", title);
            }
            Intent loadIntent = Audio602822_PlaylistManager.createLoadIntent(this, "Audio602822_playlist.json");
            PendingIntent loadPendingIntent = PendingIntent.getService(this,
                RequestCodes.next(), loadIntent, 0);
            intent.putExtra("net.mivorio.dev528355.app520497.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
            PendingIntent pendingIntent = PendingIntent.getService(this,
                requestCode, intent, 0);
            if (pendingIntent != null) {
              if (cacheService != null) {
                cacheService.download(track.uri, false, true, pendingIntent);
              } else {
                Intent dlIntent = new Intent("net.mivorio.dev528355.app520497.AudioCache.action.DOWNLOAD", null,
                    getApplicationContext(), AudioCacheService.class);
                dlIntent.putExtra("net.mivorio.dev528355.app520497.extra.FROM_URI", track.uri);
                dlIntent.putExtra("net.mivorio.dev528355.app520497.extra.AUTOPLAY", true);
                dlIntent.putExtra("net.mivorio.dev528355.app520497.extra.AUTOPLAY_INTENT", pendingIntent);
                startService(dlIntent);
              }
              getEventName();
              getString(R.string.Audio602822_activity_title);
              Analytics.logEvent("Audio", "Play", "Audio602822");
            } else {
              Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
            }
          }
        }
        break;
      }
      // Unknown groups go to the superclass; every handled group returns true.
      default:
        return super.onContextItemSelected(item);
    }
    return true;
  }

  /**
   * Inflates the control bar, wires the buttons and list, restores dialog and title state, then
   * picks the playlist source. If the manager is already loading, its current playlist is used; an
   * expandable playlist is loaded from the saved file; otherwise the playlist is built at once
   * from resource arrays.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    broadcastManager = LocalBroadcastManager.getInstance(this);

    setActivityTitle(R.string.Audio602822_activity_title);

    ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
    if (stub != null) {
      stub.setLayoutResource(R.layout.music_controls);
      // With NO_ID the inflated root keeps the id from its own layout rather than being given a
      // new one.
      stub.setInflatedId(View.NO_ID);
      View inflated = stub.inflate();
      if (inflated == null) {
        stub.setVisibility(View.GONE);
      }
    }
    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null) {
      playButton.setOnClickListener(this);
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      pauseButton.setOnClickListener(this);
    }
    ImageButton button;
    button = (ImageButton) findViewById(R.id.prev);
    if (button != null) {
      button.setOnClickListener(this);
    }
    button = (ImageButton) findViewById(R.id.next);
    if (button != null) {
      button.setOnClickListener(this);
    }
    button = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (button != null) {
      button.setOnClickListener(this);
    }
    button = (ImageButton) findViewById(R.id.indicator_repeat);
    if (button != null) {
      button.setOnClickListener(this);
    }


    recyclerView = (RecyclerView) findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);
    // True when track info was showing or being fetched before the restart
    boolean restoringTrackInfo;
    // Track info counts as being restored when the dialog was showing or a lookup item was saved.
    if (savedInstanceState != null) {
      restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      showingTrackInfo = restoringTrackInfo;
      lastBadHtml = savedInstanceState.getString("LastBad7Html");
      pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
      if (pendingTrackInfoItem != null) {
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
      // Restores whether a refresh progress was waiting for the menu, whether the refresh item is
      // shown, and whether the playlist is expandable.
      refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    } else {
      restoringTrackInfo = false;
    }

    Intent intent = getIntent();
    if (intent != null) {
      autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    }
    // Autoplay without a specific track starts off here; only autoPlayTrack can request playback
    // from the launch intent.
    autoPlayPending = false;
    if (!Audio602822_PlaylistManager.isLoading(this)) {
      playlistExpandable = Playlist.isExpandable(this,
          R.array.Audio602822_track_types,
          R.array.Audio602822_track_files);
      if (playlistExpandable) {
        refreshNeeded = true;
        // A max age of 0 is passed while track info is being restored, otherwise 24 hours.
        loadPlaylist((showingTrackInfo || restoringTrackInfo) ? 0L : 86400000L);
      } else {
        // Builds the playlist in place under the same id that expandPlaylist uses, with the saved
        // shuffle and repeat modes.
        Playlist.PlaylistExpander exp = new Playlist.PlaylistExpander(this);
        exp.id = "Audio602822/playlist_9";
        exp = exp.fromResources(this,
            R.array.Audio602822_track_files,
            R.array.Audio602822_track_titles,
            R.array.Audio602822_track_descriptions,
            R.array.Audio602822_track_types);
        exp.expandMode = Playlist.ExpandMode.AUTOMATIC;
        exp.shuffleMode = getShuffleMode();
        exp.repeatMode = getRepeatMode();
        exp.name = getClass().getName();
        this.playlist = exp.build();
        refreshPlaylistView();
      }
    } else {
      // Expandability is recomputed only on a fresh start; after recreation the saved value read
      // above stands.
      if (savedInstanceState == null) {
        playlistExpandable = Playlist.isExpandable(this,
            R.array.Audio602822_track_types,
            R.array.Audio602822_track_files);
        refreshNeeded = playlistExpandable;
      }
      this.playlist = Audio602822_PlaylistManager.getCurrentPlaylist();
      if (this.playlist != null) {
        refreshPlaylistView();
      }
      // An expansion already in progress shows the refresh progress, or queues it until the menu
      // exists.
      if (Audio602822_PlaylistManager.isExpanding(this)) {
        startRefreshProgress();
      }
    }

    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    AdManager.loadBanner(
        Audio602822.this, (LinearLayout) findViewById(R.id.contentAdLayout));
    WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);

    Display display = wm.getDefaultDisplay();
    if (display != null) {
      displayRotation = display.getRotation();
    }

    // -1 selects the toolbar theme's primary color for the icons.
    applyThemeColors(-1);
  }

  /**
   * Dialogs are built once per id until removeDialog discards them. Cancelling the progress dialog
   * cancels a running lookup, clears the pending item and removes the dialog so the next request
   * builds a fresh one.
   */
  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog;
    switch (id) {
      case GETTING_TRACK_INFO_DIALOG: {
        ProgressDialog pd = new ProgressDialog(this);
        dialog = pd;
        pd.setMessage(getString(R.string.getting_track_info));
        pd.setIndeterminate(true);
        pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
          public void onCancel(DialogInterface dialogInterface) {
            if (trackInfoTask != null) {
              trackInfoTask.cancel(true);
              trackInfoTask = null;
              pendingTrackInfoItem = null;
              removeDialog(GETTING_TRACK_INFO_DIALOG);
            }
          }
        });
        break;
      }
      case TRACK_INFO_DIALOG: {
        // Kept in a field so onPrepareDialog can fill it and onSaveInstanceState can read its
        // scroll position.
        trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        dialog = new AlertDialog.Builder(this)
            .setTitle(R.string.audio_context_menu_track_info)
            .setView(trackInfoView)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int which) {
                showingTrackInfo = false;
              }
            })
            .setOnCancelListener(new DialogInterface.OnCancelListener() {
              public void onCancel(DialogInterface dialogInterface) {
                showingTrackInfo = false;
              }
            })
            .create();
        break;
      }
      default:
        dialog = super.onCreateDialog(id);
        break;
    }
    return dialog;
  }

  private View trackInfoView;

  /**
   * The share item is forced into the action bar when enabled. The refresh item is kept only when
   * refreshNeeded, and a progress request made before the menu existed is started now that the
   * item can be found.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater menuInflater = getMenuInflater();
    menuInflater.inflate(R.menu.audio_list_options_menu, menu);

    if (showShareItem) {
      MenuItem item = menu.findItem(R.id.share);
      if (item != null) {
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        item.setIcon(R.drawable.ic_share_black_24dp);
      }
    } else {
      menu.removeItem(R.id.share);
    }

    if (refreshNeeded) {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (refreshInProgress) {
        startRefreshProgress();
      }
    } else {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.createOptionsMenu(menuInflater, menu);
  }

  @Override
  public void onDestroy() {
    // Cancels an unfinished lookup so its callback does not post into a destroyed activity. The
    // service reference is dropped and the blinker stopped.
    if (trackInfoTask != null) {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }
    pendingTrackInfoItem = null;
    audioService = null;
    if (blinker != null) blinker.stop();
    super.onDestroy();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled = false;
    switch (item.getItemId()) {
      case R.id.repeat_mode_off: {
        // The repeat menu choices apply only when a playlist exists; without one, handled stays
        // false and the superclass receives the item.
        if (playlist != null) {
          Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
          setRepeatMode(mode, null);
          handled = true;
        }
        break;
      }
      case R.id.repeat_mode_single: {
        if (playlist != null) {
          Playlist.RepeatMode mode = Playlist.RepeatMode.ONE_TRACK;
          setRepeatMode(mode, null);
          handled = true;
        }
        break;
      }
      case R.id.repeat_mode_all: {
        if (playlist != null) {
          Playlist.RepeatMode mode = Playlist.RepeatMode.ALL_TRACKS;
          setRepeatMode(mode, null);
          handled = true;
        }
        break;
      }
      case R.id.refresh: {
        // Saves the list position first, so the rebuilt list scrolls back to the same row through
        // restoreListPosition.
        saveListState();
        expandPlaylist();
        getEventName();
        getString(R.string.Audio602822_activity_title);
        Analytics.logEvent("Audio", "Refresh", "Audio602822");
        handled = true;
        break;
      }
      // The shuffle choices leave handled false, so the superclass also receives the item after
      // the mode is set.
      case R.id.shuffle_mode_off: {
        Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
        setShuffleMode(mode, null);
        break;
      }
      case R.id.shuffle_mode_on: {
        Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
        setShuffleMode(mode, null);
        break;
      }
      case R.id.goto_current_track:
        Toast.makeText(Audio602822.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        handled = true;
        break;
      case R.id.stop: {
        if (audioService != null) {
          startService(new Intent(audioService.getStopAction(), null,
              Audio602822.this, audioService.getClass()));
        }
        handled = true;
        break;
      }
      // With a track loaded, the text comes from the service's title, unless it is the
      // placeholder, plus the item uri when it has one. Otherwise it comes from the playlist's
      // current item, and finally from a generic track label.
      case R.id.share: {
        String quote = "";
        if (audioService != null && audioService.hasTrack()) {
          String nowPlaying = audioService.getTitle();
          if (nowPlaying != null && nowPlaying.length() > 0
              && !nowPlaying.equals(getString(R.string.no_track))) {
            quote = getString(R.string.listening_to, nowPlaying);
          }
          AudioItem current = audioService.getCurrentItem();
          if (current != null) {
            if (current.hasUrl()) {
              if (quote.length() > 0) {
                quote += " ";
              }
              quote += current.uri;
            }
          }
        } else {
          if (playlist != null) {
            if (playlist.getCurrentIndex() != -1) {
              quote = buildNowPlayingText(playlist.getCurrentItem());
            }
          }
        }
        if (quote.length() == 0) {
          quote = getString(R.string.listening_to, TrackLabels.getLabel(this, trackIndex));
        }
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, quote);
        startActivity(shareIntent);
        handled = true;
        break;
      }
    }
    return handled || super.onOptionsItemSelected(item);
  }

  @Override
  public void onPause() {
    super.onPause();
    // The list position is saved on every pause so it survives a reload or refresh.
    saveListState();
    retainingInstance = false;
  }

  /**
   * Runs before each show of a managed dialog. For track info it fills the title and shows or
   * hides each metadata row. For the progress dialog it starts the lookup that matches the pending
   * item.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    View v;
    String title;
    switch (id) {
      case TRACK_INFO_DIALOG: {
        if (showingTrackInfo) {
          if (trackInfoView != null) {

            TextView text = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (text != null) {
              title = trackInfoTitle;
              // An empty or missing title shows the track_has_no_title string.
              if (title == null || title.length() == 0) {
                title = getString(R.string.track_has_no_title);
              }
              text.setText(title);
            }

            text = null;
            View l = null;
            // Each metadata row has a heading, a divider line and a text view. All three are shown
            // together when the value is non-empty and hidden together otherwise; the album, year,
            // stream and description rows below repeat this pattern.
            v = trackInfoView.findViewById(R.id.artist_heading);
            l = trackInfoView.findViewById(R.id.artist_line);
            text = (TextView) trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
              if (v != null) {
                v.setVisibility(View.VISIBLE);
              }
              if (l != null) {
                l.setVisibility(View.VISIBLE);
              }
              if (text != null) {
                text.setText(trackInfoArtist);
                text.setVisibility(View.VISIBLE);
              }
            } else {
              if (v != null) {
                v.setVisibility(View.GONE);
              }
              if (l != null) {
                l.setVisibility(View.GONE);
              }
              if (text != null) {
                text.setVisibility(View.GONE);
              }
            }

            text = null;
            l = null;
            v = trackInfoView.findViewById(R.id.album_heading);
            l = trackInfoView.findViewById(R.id.album_line);
            text = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
              if (v != null) {
                v.setVisibility(View.VISIBLE);
              }
              if (l != null) {
                l.setVisibility(View.VISIBLE);
              }
              if (text != null) {
                text.setText(trackInfoAlbum);
                text.setVisibility(View.VISIBLE);
              }
            } else {
              if (v != null) {
                v.setVisibility(View.GONE);
              }
              if (l != null) {
                l.setVisibility(View.GONE);
              }
              if (text != null) {
                text.setVisibility(View.GONE);
              }
            }

            text = null;
            l = null;
            v = trackInfoView.findViewById(R.id.year_heading);
            l = trackInfoView.findViewById(R.id.year_line);
            text = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
              if (v != null) {
                v.setVisibility(View.VISIBLE);
              }
              if (l != null) {
                l.setVisibility(View.VISIBLE);
              }
              if (text != null) {
                text.setText(trackInfoYear);
                text.setVisibility(View.VISIBLE);
              }
            } else {
              if (v != null) {
                v.setVisibility(View.GONE);
              }
              if (l != null) {
                l.setVisibility(View.GONE);
              }
              if (text != null) {
                text.setVisibility(View.GONE);
              }
            }

            text = null;
            l = null;
            v = trackInfoView.findViewById(R.id.shoutcast_heading);
            l = trackInfoView.findViewById(R.id.shoutcast_line);
            text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
              if (v != null) {
                v.setVisibility(View.VISIBLE);
              }
              if (l != null) {
                l.setVisibility(View.VISIBLE);
              }
              if (text != null) {
                text.setText(trackInfoShoutcast);
                text.setVisibility(View.VISIBLE);
              }
            } else {
              if (v != null) {
                v.setVisibility(View.GONE);
              }
              if (l != null) {
                l.setVisibility(View.GONE);
              }
              if (text != null) {
                text.setVisibility(View.GONE);
              }
            }

            text = null;
            l = null;
            v = trackInfoView.findViewById(R.id.description_heading);
            l = trackInfoView.findViewById(R.id.description_line);
            text = (TextView) trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
              if (v != null) {
                v.setVisibility(View.VISIBLE);
              }
              if (l != null) {
                l.setVisibility(View.VISIBLE);
              }
              if (text != null) {
                text.setText(trackInfoDescription);
                text.setVisibility(View.VISIBLE);

                // The saved scroll offset is applied in a posted runnable so it runs after the
                // dialog has laid out its text.
                final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                  scrollView.post(new Runnable() {
                    public void run() {
                      scrollView.scrollTo(0, trackInfoScrollY);
                    }
                  });
                }

              }
            } else {
              if (v != null) {
                v.setVisibility(View.GONE);
              }
              if (l != null) {
                l.setVisibility(View.GONE);
              }
              if (text != null) {
                text.setVisibility(View.GONE);
              }
            }
          }
        }
        break;
      }
      case GETTING_TRACK_INFO_DIALOG: {
        if (pendingTrackInfoItem != null) {
          final AudioItem item = pendingTrackInfoItem;
          // Live streams use StreamInfoTask unless the uri equals lastBadHtml, in which case an
          // empty result is shown straight away.
          if (item.type.isLiveStream()) {
            if (isNewBadHtml(item.uri)) {
              pendingTrackInfoItem = item;
              StreamInfoTask task = new StreamInfoTask(new Audio602822_TrackInfoResultListener(this, item));
              trackInfoTask = task;
              task.execute(item.uri);
            } else {
              showTrackInfo(item, LoadResult.empty());
            }
            break;
          }
          pendingTrackInfoItem = item;
          // Non-stream items use a tag lookup: AssetInfoTask reads a bundled file through a file
          // descriptor, and RemoteInfoTask reads from the uri.
          TrackInfoListener callback = new Audio602822_TrackInfoLoadedListener(this, item);
          if (item.isAsset()) {
            AssetInfoTask task = new AssetInfoTask(callback);
            trackInfoTask = task;
            try {
              String filename = item.uri;
              String folder = playlist != null ? playlist.folder : null;
              // The playlist folder is prefixed to the asset name, so folder "audio" and uri
              // "a.mp3" open "audio/a.mp3".
              if (folder != null && !"".equals(folder)) {
                filename = folder + "/" + filename;
              }
              AssetFileDescriptor afd = getAssets().openFd(filename);
              task.execute(afd);
            } catch (IOException e) {
              e.printStackTrace();
              trackInfoTask = null;
              pendingTrackInfoItem = null;
              if (handler != null) {
                handler.post(new Runnable() {
                  public void run() {
                    if (item != null) {
                      String details = getString(item.isAsset() ? R.string.file_not_found : R.string.web_not_tag);
                      Toast.makeText(Audio602822.this, details, Toast.LENGTH_SHORT).show();
                      removeDialog(GETTING_TRACK_INFO_DIALOG);
                    }
                  }
                });
              }
              break;
            }
          } else {
            RemoteInfoTask task = new RemoteInfoTask(callback);
            trackInfoTask = task;
            task.execute(item.uri);
          }
        } else {
          // With no pending item there is nothing to look up, so the progress dialog is removed on
          // the next handler turn.
          if (handler != null) {
            handler.post(new Runnable() {
              public void run() {
                removeDialog(GETTING_TRACK_INFO_DIALOG);
              }
            });
          }
        }
        break;
      }
    }
  }

  /**
   * Checks the submenu entries that match the current shuffle and repeat modes, read with the same
   * preference-first precedence as the indicators.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    MenuItem item = menu.findItem(R.id.shuffle_mode);
    if (item != null) {
      SubMenu subMenu = item.getSubMenu();
      if (subMenu != null) {
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        int id = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
            R.id.shuffle_mode_off : R.id.shuffle_mode_on;
        item = subMenu.findItem(id);
        if (item != null) {
          item.setChecked(true);
        }
      }
    }

    item = menu.findItem(R.id.repeat_mode);
    if (item != null) {
      SubMenu subMenu = item.getSubMenu();
      if (subMenu != null) {
        Playlist.RepeatMode repeatMode = getRepeatMode();
        int id = R.id.repeat_mode_off;
        switch (repeatMode) {
          case OFF: {
            id = R.id.repeat_mode_off;
            break;
          }
          case ONE_TRACK: {
            id = R.id.repeat_mode_single;
            break;
          }
          case ALL_TRACKS: {
            id = R.id.repeat_mode_all;
            break;
          }
        }
        item = subMenu.findItem(id);
        if (item != null) {
          item.setChecked(true);
        }
      }
    }
    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * Request codes 1 to 3 come from runWithStoragePermission and set the sound for the remembered
   * position only when the first result is a grant. The pending state is cleared after every
   * result, including those passed to the superclass.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode,
      String permissions[], int[] grantResults) {
    switch (requestCode) {
      //RINGTONE
      case 1: {
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          startSetRingtone(pendingTrackPosition, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      }
      //NOTIFICATION
      case 2: {
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          startSetRingtone(pendingTrackPosition, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      }
      //ALARM
      case 3: {
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          startSetRingtone(pendingTrackPosition, RingtoneManager.TYPE_ALARM);
        }
        break;
      }
      default: {
        // Handle other activity requests
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      }
    }
    pendingRequestType = -1;
    pendingTrackPosition = -1;
  }

  @Override
  protected void onRestart() {
    super.onRestart();
    // Only expandable playlists react to a restart. An EXPANDED status expands again, a SAVED
    // status reloads the file with a 24-hour max age, and other statuses do nothing.
    if (playlistExpandable) {
      AdManager.refresh();
      PlaylistStatus status = Audio602822_PlaylistManager.loadStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      } else {
        if (status == PlaylistStatus.SAVED) {
          loadPlaylist(86400000L);
        }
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

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    // Set when the framework asks to retain state across a configuration change; cleared again in
    // onPause.
    retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  /**
   * The scroll position is read from the live dialog only while it is showing. Otherwise the last
   * stored trackInfoScrollY is written only if it was set here earlier; onCreate falls back to 0.
   */
  @Override
  public void onSaveInstanceState(Bundle savedInstanceState) {
    super.onSaveInstanceState(savedInstanceState);
    if (pendingTrackInfoItem != null) {
      savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
    }
    savedInstanceState.putString("LastBad7Html", lastBadHtml);
    savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    if (showingTrackInfo) {
      if (trackInfoView != null) {
        View scrollView = trackInfoView.findViewById(R.id.scrollview);
        if (scrollView != null) {
          trackInfoScrollY = scrollView.getScrollY();
          savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
        }
      }
    }
    savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
    savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
    savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
    savedInstanceState.putString("TrackInfoYear", trackInfoYear);
    savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
    savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
    savedInstanceState.putBoolean("NeedRefreshAction", refreshNeeded);
    savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    savedInstanceState.putString("StatusText", statusText);
  }

  /**
   * Binds the player service once, using the two flags to avoid a second bind, and binds the cache
   * service. It then registers receivers for player, ringtone and playlist manager broadcasts, and
   * syncs the controls.
   */
  @Override
  public void onStart() {
    super.onStart();
    playerType = PodcastPreferences.getPlayerType(this);
    if (!serviceBound && !bindRequested) {
      bindRequested = true;
      Intent intent = new Intent("net.mivorio.dev528355.app520497.audio.action.START", null, this,
          AudioService.class);
      intent.putExtra("net.mivorio.dev528355.app520497.extra.PLAYER_TYPE", 0);
      bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
    }
    if (!cacheBound) {
      bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
      // Set on request rather than on connect, so onStop unbinds even if the connection has not
      // arrived yet.
      cacheBound = true;
    }
    if (audioServiceReceiver == null) {
      IntentFilter filter = new IntentFilter("net.mivorio.dev528355.app520497.broadcast.STATE_CHANGED");
      filter.addAction("net.mivorio.dev528355.app520497.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("net.mivorio.dev528355.app520497.broadcast.POSITION_CHANGED");
      filter.addAction("net.mivorio.dev528355.app520497.broadcast.TRACK_CHANGED");
      filter.addAction("net.mivorio.dev528355.app520497.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null) {
        // Registered with LocalBroadcastManager, so only broadcasts sent through it inside this
        // app reach these receivers.
        broadcastManager.registerReceiver(audioServiceReceiver, filter);
      }
    }
    if (ringtoneReceiver == null) {
      IntentFilter filter = new IntentFilter("net.mivorio.dev528355.app520497.SetRingtoneService.RINGTONE_SET");
      filter.addAction("net.mivorio.dev528355.app520497.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null) {
        broadcastManager.registerReceiver(ringtoneReceiver, filter);
      }
    }
    if (playlistReceiver == null) {
      IntentFilter filter = new IntentFilter(
          "net.mivorio.dev528355.app520497.Audio602822.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("net.mivorio.dev528355.app520497.Audio602822.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("net.mivorio.dev528355.app520497.Audio602822.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("net.mivorio.dev528355.app520497.Audio602822.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("net.mivorio.dev528355.app520497.Audio602822.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null) {
        broadcastManager.registerReceiver(playlistReceiver, filter);
      }
    }
    refreshPlaybackUi();
  }

  /**
   * Mirrors onStart. It saves an expandable playlist unless a save is already running, cancels the
   * cache sync, unbinds both services, unregisters all three receivers, and drops the cached title
   * view and seek bar so they are looked up again next time.
   */
  @Override
  public void onStop() {
    super.onStop();
    if (playlistExpandable) {
      if (!Audio602822_PlaylistManager.isSaving(this)) {
        savePlaylist();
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
    // Unbinding also when the bind is still pending. Clearing both flags lets the next onStart
    // bind again.
    if (bindRequested || serviceBound) {
      unbindService(playerConnection);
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
    trackTitleView = null;
    seekBar = null;

    // Collapses the refresh progress; a later PLAYLIST_EXPANDED or expandPlaylist call restarts it
    // as needed.
    stopRefreshProgress();
  }

  @Override
  protected void onUserLeaveHint() {
  }

  private CacheSyncTask cacheSyncTask;
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistReceiver;

  /**
   * Publishes a new playlist under the fixed id with the saved modes, then asks the manager to
   * fill it from the four resource arrays and save it to the JSON file afterwards. Progress stays
   * on until PLAYLIST_EXPANDED, or an ERROR with status ERROR_EXPANDING, arrives.
   */
  private void expandPlaylist() {
    Intent svIntent = new Intent("net.mivorio.dev528355.app520497.Audio602822.PlaylistManager.action.EXPAND", null,
        getApplicationContext(), Audio602822_PlaylistManager.class);

    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    expander.id = "Audio602822/playlist_9";
    expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
    expander.shuffleMode = getShuffleMode();
    expander.repeatMode = getRepeatMode();
    expander.name = getClass().getName();

    Playlist lst = expander.build();
    Audio602822_PlaylistManager.setCurrentPlaylist(lst);
    svIntent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.FILES_RES_ID",
        R.array.Audio602822_track_files);
    svIntent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.TITLES_RES_ID",
        R.array.Audio602822_track_titles);
    svIntent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
        R.array.Audio602822_track_descriptions);
    svIntent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.TRACK_TYPES_RES_ID",
        R.array.Audio602822_track_types);
    svIntent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.FILENAME",
        "Audio602822_playlist.json");
    svIntent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(svIntent);
    startRefreshProgress();
  }

  /**
   * Creates the adapter on first use or points the existing one at the current playlist, restores
   * the scroll position, then consumes a pending autoplay when both the playlist and the service
   * exist.
   */
  private void refreshPlaylistView() {
    if (recyclerView == null) {
      return;
    }
    if (recyclerView.getAdapter() == null) {
      recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
          R.layout.audio_list_row_audio602822));
    } else {
      RecyclerView.Adapter adapter = recyclerView.getAdapter();
      if (adapter != null) {
        PlaylistAdapter pa = (PlaylistAdapter) adapter;
        pa.setPlaylist(playlist);
      }
    }
    restoreListPosition();
    if (playlist != null && audioService != null) {
      if (autoPlayTrack >= 0) {
        boolean sameAsPlaying = playlist.isSameAs(audioService.getPlaylist());
        // && binds tighter than ||, so this plays when the service is stopped or preparing, or when
        // it is paused on a different playlist.
        if (audioService.isStopped() || audioService.isPreparing() || audioService.isPaused() && !sameAsPlaying) {
          playTrack(autoPlayTrack);
        }
        autoPlayTrack = -1;
        autoPlayPending = false;
      } else {
        if (autoPlayPending) {
          boolean sameAsPlaying = playlist.isSameAs(audioService.getPlaylist());
          // Unlike the autoPlayTrack branch, a stopped service does not qualify here, only a
          // preparing one or one paused on another playlist.
          if (audioService.isPreparing() || audioService.isPaused() && !sameAsPlaying) {
            playTrack(0);
          }
          autoPlayPending = false;
        }
      }
    }
  }

  /**
   * Sets the playlist's index, then takes the item from the adapter and returns quietly if none
   * exists there. With a service it hands over the playlist, starts the play action, drops the
   * cached title view so it is looked up again, and binds if not yet bound or refreshes the
   * controls if bound.
   */
  private void playTrack(int track) {
    int trackPosition = track;
    if (playlist != null) {
      playlist.setCurrentIndex(trackPosition);
    }
    RecyclerView.Adapter  adapter = recyclerView.getAdapter();
    PlaylistAdapter pa = null;
    if (adapter != null) {
      pa = (PlaylistAdapter) adapter;
    }
    AudioItem item = null;
    if (pa != null) {
      item = (AudioItem) pa.getItem(trackPosition);
    }
    if (item == null) {
      return;
    }
    if (audioService != null) {
      audioService.setPlaylist(playlist);
      audioService.retryCount = 0;
      audioService.setAutoPlay(false);
      Intent intent = new Intent(audioService.getPlayAction(),
          null, this, audioService.getClass());
      intent.putExtra("net.mivorio.dev528355.app520497.extra.TRACK_INDEX", trackPosition);
      startService(intent);
      trackTitleView = null;
      if (!serviceBound) {
        bindRequested = true;
        bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
      } else {
        refreshPlaybackUi();
      }
    }

  }

  /**
   * Maps a RingtoneManager type to its display name. TYPE_ALL and any other unknown value throw
   * IllegalArgumentException.
   */
  private String getSoundTypeName(int type) {
    int resourceId;
    switch (type) {
      case RingtoneManager.TYPE_ALL:
        throw new IllegalArgumentException("Invalid type: " + type);
      case RingtoneManager.TYPE_NOTIFICATION:
        resourceId = R.string.notification_sound;
        break;
      case RingtoneManager.TYPE_RINGTONE:
        resourceId = R.string.ringtone;
        break;
      case RingtoneManager.TYPE_ALARM:
        resourceId = R.string.alarm_sound;
        break;
      default:
        throw new IllegalArgumentException("Invalid type: " + type);
    }
    return getString(resourceId);
  }

  /**
   * Always returns "audio_event".
   */
  private static String getEventName() {
    String generation = "Audio";
    return generation.toLowerCase() + "_event";
  }

  /**
   * Receives the RINGTONE_SET and ERROR results of SetRingtoneService, registered in onStart.
   */
  public class SetRingtoneReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("net.mivorio.dev528355.app520497.SetRingtoneService.RINGTONE_SET".equals(action)) {
      } else {
        if ("net.mivorio.dev528355.app520497.SetRingtoneService.ERROR".equals(action)) {
        }
      }
    }
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }

  }

  /**
   * Handles the playlist manager's results. Loaded and expanded playlists replace the local one,
   * keep the saved modes, take over the service's position and redraw the list; a missing saved
   * file triggers an expansion.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("net.mivorio.dev528355.app520497.Audio602822.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // Computed before the local playlist is replaced: true when the service has no playlist or
        // is on the one this screen showed until now.
        boolean playNow = audioService != null
            && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        Playlist pl = Audio602822_PlaylistManager.getCurrentPlaylist();
        if (pl != null) {
          playlist = pl;
          // Modes come from the preferences and override whatever the loaded file contained.
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncPlaylist(playlist);
          refreshPlaylistView();
          updateShuffleIndicator(getShuffleMode());
          updateRepeatIndicator(getRepeatMode());
          // The loaded playlist is written back at once through savePlaylist.
          savePlaylist();
          if (playNow) {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
          }
          refreshPlaybackUi();
          if (audioService != null) {
            if (isPlayingCurrentPlaylist()) {
              AudioService.PlaybackState state = audioService.getState();
              if (state == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                  blinker.start();
                }
              }
            }
          }
        }
      } else if ("net.mivorio.dev528355.app520497.Audio602822.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
          .equals(action)) {
        expandPlaylist();
      } else if ("net.mivorio.dev528355.app520497.Audio602822.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
          .equals(action)) {
        boolean playNow = audioService != null
            && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        Playlist pl = Audio602822_PlaylistManager.getCurrentPlaylist();
        if (pl != null) {
          playlist = pl;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncPlaylist(playlist);
          refreshPlaylistView();
          updateShuffleIndicator(getShuffleMode());
          updateRepeatIndicator(getRepeatMode());
          if (playNow) {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
          }

        }
        stopRefreshProgress();
      } else if ("net.mivorio.dev528355.app520497.Audio602822.PlaylistManager.broadcast.PLAYLIST_SAVED"
          .equals(action)) {
      } else if ("net.mivorio.dev528355.app520497.Audio602822.PlaylistManager.broadcast.ERROR".equals(action)) {
        String status = intent.getStringExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.STATUS");
        if (status != null) {
          // The status text becomes a PlaylistStatus through valueOf, which throws for unknown
          // names; only ERROR_EXPANDING stops the refresh progress.
          PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
          switch (playlistStatus) {

            default:
              break;
            case ERROR_EXPANDING:
              stopRefreshProgress();
              break;
          }
        }
      }
    }

    /**
     * Moves the service's playing position onto a newly loaded playlist and makes the service use
     * it. If the service's playlist is a different playlist by isSameAs, the method returns early
     * and the service keeps its own list.
     */
    private void syncPlaylist(Playlist newPlaylist) {
      if (audioService != null && newPlaylist != null) {
        Playlist pl = audioService.getPlaylist();
        if (pl != null) {
          // Both callers pass the playlist field itself, so the first test is true for them and
          // the position is always reconciled.
          if (playlist == newPlaylist || !pl.matches(playlist)) {
            if (!pl.isSameAs(newPlaylist)) {
              return;
            }
            // The service's index is kept if both lists are in the same order and it still points
            // at the item being played. Otherwise the item is searched in the new playlist, first
            // by item and then by uri. -1 fails canPlay and leaves the index unchanged.
            int trackIndex = pl.getCurrentIndex();
            if (trackIndex == -1 || !pl.matches(newPlaylist)
                || !AudioItem.areSame(pl.getItem(trackIndex), audioService.getCurrentItem())) {
              AudioItem item = audioService.getCurrentItem();
              if (item != null) {
                trackIndex = newPlaylist.indexOf(item);
                if (trackIndex == -1) {
                  trackIndex = newPlaylist.indexOfUri(item.uri);
                }
              } else {
                trackIndex = -1;
              }
            }
            if (newPlaylist.isValidIndex(trackIndex)) {
              newPlaylist.setCurrentIndex(trackIndex);
            }
          }
          // The new playlist records the service's state so saveListState stores the right player
          // state.
          newPlaylist.playerState = audioService.getState();
        }
        audioService.setPlaylist(newPlaylist);
        audioService.retryCount = 0;
      }
    }

  }

  /**
   * Reconciles each playlist item's cache state on a background thread. Flags and files are
   * checked against the cache settings, stale QUEUED, PLAYING and STREAMING states are corrected,
   * and the playing item is marked. The result tells onPostExecute whether the list must be
   * redrawn.
   */
  final class CacheSyncTask extends AsyncTask {
    Audio602822 owner;

    @Override
    protected final Object doInBackground(Object[] args) {
      Playlist playlist = owner.playlist;
      boolean changed = false;
      if (playlist != null && owner.cacheService != null) {
        boolean cacheEnabled = CacheSettings.isEnabled();
        boolean autoQueue = CacheSettings.isAutoDownloadEnabled();
        final AudioService tmpService = owner.audioService;
        if (tmpService != null) {
          // Playing status only applies when the service is on this playlist; otherwise the empty
          // item stands in and no row matches.
          boolean playlistPlaying = playlist.isSameAs(tmpService.getPlaylist());
          AudioItem playingItem = playlistPlaying ? tmpService.getCurrentItem() : AudioItem.empty();
          int playlistSize = playlist.size();
          for (int i = 0; i < playlistSize && !isCancelled(); i++) {
            AudioItem item = playlist.getItem(i);
            if (item != null) {
              String uri = item.uri;
              boolean isPlayingItem = item.matches(playingItem);
              if (owner.cacheService.isDownloaded(uri)) {
                CacheItem cacheItem = owner.cacheService.getCacheItem(uri);
                // The downloaded flag and the DOWNLOADED state are made to agree with the file.
                // For example, a flagged item whose file is gone, or with caching disabled, loses
                // the flag, and a DOWNLOADED item whose file exists gains it.
                if (cacheItem.downloaded) {
                  if (!(cacheEnabled && owner.cachedFileExists(cacheItem.fileName))) {
                    owner.cacheService.setDownloaded(uri, false);
                    changed = true;
                  }
                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                  if (cacheEnabled && owner.cachedFileExists(cacheItem.fileName)) {
                    owner.cacheService.setDownloaded(uri, true);
                  } else {
                    owner.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                  }
                  changed = true;
                }
                CacheItem.CacheState state = cacheItem.state;
                // With auto download enabled, queued cacheable non-live items are handed to the
                // download again.
                if (autoQueue && state == CacheItem.CacheState.QUEUED) {
                  if (item.isCacheable() && !item.type.isLiveStream()) {
                    owner.cacheService.downloadFile(item.uri);
                  }
                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                  // A PLAYING or STREAMING state is reset to STOPPED unless it belongs to the item
                  // this playlist is playing now.
                  if (!playlistPlaying || !isPlayingItem) {
                    owner.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                    changed = true;
                  }
                }
              }

              // The playing item's state is set whether or not it is downloaded: STREAMING or
              // PLAYING while playing, PAUSED while paused.
              if (playlistPlaying && isPlayingItem) {
                if (tmpService.isPlaying()) {
                  if (tmpService.isStreaming()) {
                    owner.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                  } else {
                    owner.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                  }
                  changed = true;
                } else {
                  if (tmpService.isPaused()) {
                    owner.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                    changed = true;
                  }
                }
              }
            }
          }
        } else {
          // Without the player, only reconcile the downloaded files
          int playlistSize = playlist.size();
          for (int i = 0; i < playlistSize && !isCancelled(); i++) {
            AudioItem item = playlist.getItem(i);
            if (item != null) {
              String uri = item.uri;
              if (owner.cacheService.isDownloaded(uri)) {
                CacheItem cacheItem = owner.cacheService.getCacheItem(uri);
                if (cacheItem.downloaded) {
                  if (cacheEnabled && owner.cachedFileExists(cacheItem.fileName)) {
                    continue;
                  }
                  owner.cacheService.setDownloaded(uri, false);
                } else {
                  if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                    continue;
                  }
                  if (cacheEnabled && owner.cachedFileExists(cacheItem.fileName)) {
                    owner.cacheService.setDownloaded(uri, true);
                  } else {
                    owner.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                  }
                }
                changed = true;
              }
            }
          }
        }
      } else if (owner.playlist != null) {
        AudioCacheService service = owner.cacheService;
      }
      return changed;
    }

    @Override
    protected final void onCancelled() {
    }

    @Override
    protected final void onPostExecute(Object result) {
      Boolean changed = (Boolean) result;
      // The boxed result is unboxed here; the list is redrawn only after a run that changed
      // something and was not cancelled.
      if (!isCancelled() && changed && owner.recyclerView != null) {
        RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }

  /**
   * Mirrors player broadcasts into the controls, but only while this playlist is the service's;
   * otherwise each broadcast is ignored.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (!isPlayingCurrentPlaylist()) {
        return;
      }
      String nowPlaying;
      if ("net.mivorio.dev528355.app520497.broadcast.STATE_CHANGED".equals(action)) {
        String stateName = intent.getStringExtra("net.mivorio.dev528355.app520497.extra.STATE");
        intent.getIntExtra("net.mivorio.dev528355.app520497.extra.PLAYER_TYPE", 0);
        // The state text goes through PlaybackState.valueOf, which throws for a name that is not a
        // constant.
        AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
        switch (state) {
          case Playing: {
            refreshPlaybackUi();
            updatePlayPauseButtons(true);
            stopBlink();
            break;
          }
          // Pausing shows the play button and starts the blink on the current time.
          case Paused:
            updatePlayPauseButtons(false);
            if (blinker != null) {
              blinker.start();
            }
            break;
          case Stopped:
            if (seekBar == null) {
              seekBar = (SeekBar) findViewById(R.id.seekbar);
            }
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTimeText("0:00");
            updatePlayPauseButtons(false);
            stopBlink();
            // On stop the title is blanked unless the placeholder is shown, and the seek bar and
            // time reset to zero.
            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
              nowPlaying = "";
              setTrackTitle(nowPlaying);
            }
            break;
          case Preparing:
            // Preparing shows the new title and the pause button at once, with the time reset,
            // before playback begins.
            if (audioService != null) {
              nowPlaying = audioService.getTitle();
              setTrackTitle(nowPlaying);
            }
            updatePlayPauseButtons(true);
            stopBlink();
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTimeText("0:00");
            break;
          default:
            break;
        }
        // Every state change redraws the rows so the playing row's look follows the service.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else {
        if ("net.mivorio.dev528355.app520497.broadcast.POSITION_CHANGED".equals(action)) {
          if (seekBar != null) {
            // The position extra defaults to 0 when absent.
            int seekPosition = intent.getIntExtra("net.mivorio.dev528355.app520497.extra.SEEK_POSITION", 0);
            seekBar.setProgress(seekPosition);
            setCurrentTimeText(TimeFormatter.format(seekPosition));
          }
        } else {
          if ("net.mivorio.dev528355.app520497.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            nowPlaying = intent.getStringExtra("net.mivorio.dev528355.app520497.extra.NOW_PLAYING_TEXT");
            // Empty text shows the placeholder. While the service is stopped, non-empty text is
            // blanked unless the placeholder is already shown.
            if (nowPlaying != null && nowPlaying.length() != 0) {
              if (audioService != null) {
                AudioService.PlaybackState state = audioService.getState();
                if (state == AudioService.PlaybackState.Stopped) {
                  if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    nowPlaying = "";
                  }
                }
              }
            } else {
              nowPlaying = getString(R.string.no_track);
            }
            setTrackTitle(nowPlaying);
          } else {
            if ("net.mivorio.dev528355.app520497.broadcast.TRACK_CHANGED".equals(action)) {
            } else {
              if ("net.mivorio.dev528355.app520497.broadcast.ERROR".equals(action)) {
                // An error message replaces the title; a missing message leaves the title as it
                // was.
                nowPlaying = intent.getStringExtra("net.mivorio.dev528355.app520497.extra.ERROR_MESSAGE");
                if (nowPlaying != null) {
                  setTrackTitle(nowPlaying);
                }
              }
            }
          }
        }
      }
    }
  }
}
