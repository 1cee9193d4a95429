/*
 * An activity that lists the tracks of one audio playlist and controls a playback service and a
 * cache service from that list. onCreate builds the playlist from resource arrays or asks
 * Audio604156_PlaylistManager to load or expand it. The manager answers through local broadcasts
 * that PlaylistManagerReceiver handles. onStart binds both services and registers the receivers,
 * and onStop saves the playlist, unbinds and unregisters. Once the playback service connects, its
 * playlist and the activity's playlist are compared with isSameAs. Most of the UI (seek bar,
 * buttons, title, blink, adapter rows) reacts only while the service is playing this activity's
 * list. The pendingRequestCode and pendingTrackIndex fields carry a "set as sound" request through
 * the write-settings screen and the storage permission prompt.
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
 * Listens to clicks on the transport and mode buttons and to row clicks and context menu creation
 * from PlaylistAdapter, so all list and control input comes back into this class.
 */
public class Audio604156 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
  /**
   * The three sound request codes serve three roles at once: context menu group ids in
   * onCreateItemContextMenu, permission request codes in requestStoragePermission, and the switch
   * keys in onRequestPermissionsResult. Changing one value changes all three uses together.
   */
  private static final int REQUEST_SET_RINGTONE = 1;
  private static final int REQUEST_SET_NOTIFICATION_SOUND = 2;
  private static final int REQUEST_SET_ALARM_SOUND = 3;
  /**
   * Used only as the startActivityForResult code for the system write-settings screen.
   * onActivityResult checks for it before resuming the stored sound request.
   */
  private static final int REQUEST_WRITE_SETTINGS = 50;

  /**
   * Menu group ids for the share and track-info entries. The menu item id of every entry carries
   * the playlist position instead, and onContextItemSelected reads it back with getItemId.
   */
  private static final int CONTEXT_SHARE = 4;
  private static final int CONTEXT_TRACK_INFO = 6;

  /**
   * Ids for managed dialogs. onCreateDialog builds each one once and Android caches it until
   * removeDialog is called. onPrepareDialog runs on every showDialog call.
   */
  private static final int DIALOG_TRACK_INFO = 2;
  private static final int DIALOG_GETTING_TRACK_INFO = 3;

  /**
   * Keys in the player preferences file. The stored value is the enum's name(), and
   * loadSavedRepeatMode and loadSavedShuffleMode read it back with valueOf.
   */
  private static final String REPEAT_MODE_PREF = "REPEAT_MODE";
  private static final String PLAYLIST_MODE_PREF = "PLAYLIST_MODE";

  // One day, in milliseconds
  private static final long PLAYLIST_MAX_AGE = 86400000L;

  static private boolean firstRun = true;
  /**
   * Static, so every instance of this activity asks the same policy object in shouldShowAds.
   */
  private static MivorioActivity.AdPolicy adGate = new MivorioActivity.AdPolicy();

  /**
   * Last non -1 background passed to applyColors.
   */
  private int backgroundColor;
  /**
   * Text last put in the title view through setTrackTitle, kept even when the view is missing. It
   * is saved and restored with the instance state and compared against the no_track string to
   * decide whether a title may be overwritten.
   */
  private String statusText;
  /**
   * Set only in onServiceConnected from the binder's reference, and cleared only in onDestroy. It
   * stays set after onServiceDisconnected and after onStop, which is why every use checks it for
   * null rather than checking serviceBound.
   */
  private AudioService audioService;
  /**
   * Each receiver field is non-null exactly while its receiver is registered with
   * broadcastManager. onStart registers it when the field is null, and onStop unregisters it and
   * nulls the field.
   */
  private AudioServiceReceiver audioServiceReceiver;
  /**
   * Set true in onStart right after bindService, before the connection arrives. It therefore means
   * "bind requested" as well as "connected", and onStop uses it to decide whether to unbind.
   */
  private boolean cacheBound;
  private AudioCacheService cacheService;
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistReceiver;
  private LocalBroadcastManager broadcastManager;
  /**
   * Started from cacheConnection once the cache service connects, and cancelled in onStop.
   */
  private CacheStatusTask cacheStatusTask;
  /**
   * Content view of the track info dialog, kept so that onPrepareDialog and onSaveInstanceState
   * can reach its child views.
   */
  private View trackInfoView;
  /**
   * Scroll offset of the info dialog's scroll view. It is saved in onSaveInstanceState and applied
   * again by a posted scrollTo in onPrepareDialog.
   */
  int trackInfoScrollY;
  /**
   * The track info fields are the dialog's text. fillTrackInfo fills them, onPrepareDialog shows
   * or hides a section for each, and they go through the instance state so a recreated dialog
   * shows the same text.
   */
  String trackTitle;
  String trackAlbum;
  String trackArtist;
  String trackYear;
  String trackShoutcast;
  String trackDescription;
  /**
   * Item whose info is being fetched. onContextItemSelected sets it before
   * showDialog(DIALOG_GETTING_TRACK_INFO), onPrepareDialog starts the lookup from it, and it is
   * saved as a Parcelable so a recreated activity resumes the lookup.
   */
  AudioItem pendingItem;
  /**
   * Running lookup task. It is held so that cancelling the progress dialog or destroying the
   * activity can call cancel(true) on it.
   */
  TrackInfoTask infoTask;
  /**
   * Volatile because it is read while lookup tasks run. isNewHtml compares a stream URI with it,
   * and an equal URI skips the stream lookup and shows an empty result instead. It is restored
   * from and saved under the key "LastBad7Html".
   */
  volatile String lastBadHtml;
  /**
   * True when the resource arrays describe a playlist that the manager must expand. It decides
   * whether onStop saves through the manager and whether onRestart reloads.
   */
  private boolean playlistExpandable;
  /**
   * Asks for track 0 to be played once both the playlist and the service are ready.
   * onServiceConnected and refreshPlaylistView consume it and set it back to false.
   */
  private boolean autoPlayPending;
  private boolean retainingInstance;
  protected RecyclerView recycler;
  protected LinearLayoutManager layoutManager;
  /**
   * Refresh action from the options menu. It is null before onCreateOptionsMenu runs and when the
   * menu was built without a refresh action.
   */
  private MenuItem refreshItem;
  /**
   * Remembers a progress request made before the menu existed. onCreateOptionsMenu replays it, and
   * it is saved with the instance state across recreation.
   */
  private boolean startProgressWhenReady;
  /**
   * Whether the options menu keeps its refresh action. It is set when the playlist is expandable
   * and saved with the instance state.
   */
  private boolean needRefreshAction;
  /**
   * True from showTrackInfo until the info dialog's OK button or cancel. onSaveInstanceState reads
   * the dialog's scroll position only while this is set.
   */
  boolean showingTrackInfo;
  /**
   * The activity's playlist. It can be replaced by the service's own object when isSameAs matches
   * (onServiceConnected), by the manager's shared playlist (PlaylistManagerReceiver), or by a list
   * built from resources (onCreate).
   */
  private Playlist playlist;
  private PendingTask adRequest;
  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView totalTimeView;
  private TextView trackTitleView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  /**
   * Only read as the fallback label for shared text when describeNowPlaying yields an empty
   * string.
   */
  int trackIndex = -1;
  /**
   * Both pending fields hold -1 when no sound request is in flight. They are filled at the start
   * of requestStoragePermission or requestSettingsPermission and reset to -1 on every refusal,
   * cancel, completion and permission result.
   */
  private int pendingRequestCode = -1;
  private int pendingTrackIndex = -1;
  /**
   * Re-read from PodcastPreferences on each onStart.
   */
  private PlayerType streamingMode = PlayerType.STREAM;
  /**
   * Created once and reused, so a new message replaces the text of the toast already on screen
   * instead of queueing a second toast.
   */
  private Toast statusToast = null;
  /**
   * Initial colour until applyThemeColors runs at the end of onCreate. applyThemeColors keeps this
   * value when it is called with -1 and no toolbar theme is found.
   */
  private int accentColor = -536870913;
  private int secondaryColor = -536870913;
  /**
   * serviceBound follows the connection callbacks. bindRequested is set as soon as bindService is
   * called, so onStart and playTrack do not bind twice before the connection arrives. onStop
   * unbinds when either flag is set and then clears both.
   */
  private boolean serviceBound = false;
  private boolean bindRequested = false;
  /**
   * These flags gate both the context menu entries and the matching handling in
   * onContextItemSelected, so an entry that is hidden is also ignored if its id arrives anyway.
   */
  private boolean ringtoneAllowed = true;
  private boolean notificationAllowed = true;
  private boolean alarmAllowed = true;
  private boolean shareAllowed = true;
  private boolean showShareAction = true;
  /**
   * Toggled by the blinker on every tick so that the current-time label alternates between visible
   * and invisible.
   */
  private boolean blinkVisible = false;
  /**
   * Created during construction, so its posts run on the thread that created the activity. Dialog
   * work coming from lookup callbacks is posted through it.
   */
  private final Handler handler = new Handler();
  private int displayRotation = -1;
  /**
   * Track index from the launching intent's "AutoPlayTrack" extra, with -1 meaning none. It is
   * cleared after the first attempt, whether or not that attempt actually played the track.
   */
  private int autoPlayTrack = -1;

  private ServiceConnection audioConnection = new ServiceConnection()
  {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder)
    {
      // Unwraps the service instance from the binder's reference field.
      audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
      serviceBound = true;

      refreshPlaybackUi();

      // Starts the blinking time when the service is paused on this list, so a paused track
      // already shows that state on reconnect.
      if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
        startTimeBlink();
      }

      // Reconciles the two playlists. When the service holds a non-empty list that isSameAs ours,
      // the activity adopts the service's object, so the index and state both sides change are
      // shared. When the service holds a non-empty list for some other playlist, neither side is
      // changed.
      if (playlist != null && audioService != null) {
        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null && servicePlaylist.size() != 0) {
          if (playlist.isSameAs(servicePlaylist)) {
            playlist = servicePlaylist;
            // Clearing the retry count and auto-start keeps the service from starting a track on
            // its own after the hand-over.
            audioService.retryCount = 0;
            audioService.setAutoStart(false);

            PlaylistAdapter adapter = (PlaylistAdapter)recycler.getAdapter();
            if (adapter != null) {
              adapter.setPlaylist(servicePlaylist);
            }
          }
        }
        else {
          // Service has no playlist yet, hand it ours
          audioService.setPlaylist(playlist);
          audioService.retryCount = 0;
          audioService.setAutoStart(false);
        }

        // The service is asked to start the track only if it is stopped or preparing, or paused on
        // another list. For example, paused on this same list leaves it paused, and paused on
        // another list switches to autoPlayTrack.
        if (autoPlayTrack >= 0) {
          boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
          if (audioService.isStopped() || audioService.isPreparing() || audioService.isPaused() && !samePlaylist) {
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

      // Redraws the mode icons, because getShuffleMode and getRepeatMode can fall back to the
      // service's modes now that it is known.
      updateModeIcons();
    }

    @Override
    public final void onServiceDisconnected(ComponentName name)
    {
      serviceBound = false;
    }
  };

  /**
   * Once connected, points the cache at "audio_cache.dat", merges "Audio604156_cache.dat" into it,
   * and then starts a CacheStatusTask against this activity's state.
   */
  private ServiceConnection cacheConnection = new ServiceConnection()
  {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder)
    {
      cacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
      cacheBound = true;
      cacheService.setCurrentFile("audio_cache.dat");
      cacheService.mergeAndDelete("Audio604156_cache.dat");
      cacheStatusTask = new CacheStatusTask();
      // The task reads the playlist, both services and the recycler through this field, so it must
      // be set before execute.
      cacheStatusTask.activity = Audio604156.this;
      cacheStatusTask.execute();
    }

    @Override
    public final void onServiceDisconnected(ComponentName name)
    {
      cacheBound = false;
      adRequest = null;
    }
  };

  /**
   * Each tick flips the current-time label's visibility. stopTimeBlink forces the label back to
   * VISIBLE, so stopping never leaves it hidden.
   */
  private BlinkTimer blinker =
    new BlinkTimer(new Runnable()
    {
      @Override
      public final void run()
      {
        if (currentTimeView != null) {
          currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
          blinkVisible = !blinkVisible;
        }
      }
    });

  /**
   * Reposts itself every second only while the service reports playing, so the loop ends on its
   * own after pause or stop. A position of -1 shows "0:00".
   */
  private Runnable progressUpdater =
    new Runnable()
    {
      @Override
      public final void run()
      {
        if (audioService != null) {
          if (seekBar != null) {
            int pos = audioService.getPosition();
            if (pos != -1) {
              seekBar.setProgress(pos);
              setCurrentTimeText(TimeFormatter.format(pos));
            }
            else {
              seekBar.setProgress(pos);
              setCurrentTimeText("0:00");
            }

            if (audioService.isPlaying()) {
              seekBar.postDelayed(progressUpdater, 1000L);
            }
          }
        }
      }
    };

  /**
   * Expanding the refresh action view shows its progress. Before the menu exists only the flag is
   * set, and onCreateOptionsMenu calls this again when the flag is on.
   */
  private void startRefreshProgress()
  {
    if (refreshItem != null) {
      MenuItemCompat.expandActionView(refreshItem);
      startProgressWhenReady = false;
    }
    else {
      startProgressWhenReady = true;
    }
  }

  /**
   * The flag is cleared even when there is no menu item, so a deferred start is dropped as well.
   */
  private void stopRefreshProgress()
  {
    if (refreshItem != null) {
      MenuItemCompat.collapseActionView(refreshItem);
    }
    startProgressWhenReady = false;
  }

  /**
   * Brings the controls in line with the service. The seek bar is looked up again on every call
   * because onStop nulls it. While the service plays this activity's list, the bar is enabled and
   * filled from the service. Otherwise every control is reset to its idle state.
   */
  private void refreshPlaybackUi()
  {
    seekBar = (SeekBar)findViewById(R.id.seekbar);
    if (seekBar != null) {
      if (audioService != null && isPlayingCurrentPlaylist()) {
        seekBar.setEnabled(true);

        if (audioService.isPrepared()) {
          seekBar.setMax(audioService.getDuration());

          // The title is taken from the service only when no title view is cached yet, no text has
          // been set, or the text is the no_track placeholder. This keeps a title that a broadcast
          // already set. playTrack nulls trackTitleView so that this branch fires.
          if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
            setTrackTitle(audioService.getCurrentTitle());
          }

          int pos = audioService.getPosition();
          if (pos != -1) {
            seekBar.setProgress(pos);
            setCurrentTimeText(TimeFormatter.format(pos));
          }
          else {
            seekBar.setProgress(0);
            setCurrentTimeText("0:00");
          }

          int dur = audioService.getDuration();
          // A duration of -1 means unknown and is shown as "0:00".
          String totalTime = dur != -1 ? TimeFormatter.format(dur) : "0:00";
          setTotalTimeText(totalTime);

          // Starts the one-second progress loop for a track that is already playing.
          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressUpdater, 1000L);
          }
        }
        else {
          seekBar.setProgress(0);
        }

        // Reacts only to drags by the user. It seeks only when the service plays this activity's
        // list, but the time label follows the thumb either way.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
          @Override
          public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
          {
            if (fromUser && audioService != null) {
              if (isPlayingCurrentPlaylist()) {
                audioService.seekTo(progress);
              }
              setCurrentTimeText(TimeFormatter.format(progress));
            }
          }

          @Override
          public final void onStartTrackingTouch(SeekBar bar)
          {
          }

          @Override
          public final void onStopTrackingTouch(SeekBar bar)
          {
          }
        });

        updatePlayPauseButtons(audioService.isPlaying());
        return;
      }

      // Idle path: taken when there is no service or the service is on another list.
      seekBar.setEnabled(false);
      seekBar.setProgress(0);
      updatePlayPauseButtons(false);
      setCurrentTimeText("0:00");
      setTotalTimeText("0:00");
      setTrackTitle(getString(R.string.no_track));
      stopTimeBlink();
      // Redraws the rows so that they reflect the now idle player.
      RecyclerView.Adapter adapter = recycler.getAdapter();
      if (adapter != null) {
        adapter.notifyDataSetChanged();
      }
    }
  }

  /**
   * The intent carries only the file name, so the playlist itself goes through the manager's
   * static shared slot. That slot must be filled before startService.
   */
  private void savePlaylist()
  {
    Intent svc = new Intent("net.mivorio.dev528355.app520497.Audio604156.PlaylistManager.action.SAVE", null,
      this, Audio604156_PlaylistManager.class);
    svc.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.FILENAME", "Audio604156_playlist.json");
    Audio604156_PlaylistManager.setSharedPlaylist(playlist);
    startService(svc);
  }

  private void stopTimeBlink()
  {
    if (blinker != null && currentTimeView != null) {
      blinker.stop();
      currentTimeView.setVisibility(View.VISIBLE);
    }
  }

  private void startTimeBlink()
  {
    if (blinker != null) {
      blinker.start();
    }
  }

  /**
   * Builds the share text for one track: the title, with album, artist and year in brackets when
   * present, then the URI if the track has one. For example, title "Song", no album, artist
   * "Band", year "1999" gives "Song (Band, 1999)". With no title only the URI is used. The result
   * is always wrapped in the listening_to string.
   */
  private String describeNowPlaying(AudioItem track)
  {
    String text = "";
    if (track != null) {
      String title = track.title;
      if (title != null && title.length() > 0) {
        String album = track.album;
        String artist = track.artist;
        String year = track.year;
        boolean haveAlbum = album != null && album.length() > 0;
        boolean haveArtist = artist != null && artist.length() > 0;
        boolean haveYear = year != null && year.length() > 0;
        if (haveAlbum || haveArtist || haveYear) {
          String details = title + " (";
          if (haveAlbum) {
            details += album;
            if (haveArtist) {
              details += ", " + artist;
            }
            if (haveYear) {
              details += ", " + year;
            }
          }
          else if (haveArtist) {
            details += artist;
            if (haveYear) {
              details += ", " + year;
            }
          }
          else if (haveYear) {
            details += year;
          }
          title = details + ")";
        }

        if (track.hasUrl()) {
          // For an item with a URL, a space separates the title from the URI.
          text = (title.length() > 0 ? title + " " : title) + track.uri;
        }
        else {
          text = title;
        }
      }
      else {
        String resource = track.uri;
        if (resource != null && resource.length() > 0) {
          text = track.uri;
        }
      }
    }

    return getString(R.string.listening_to, text);
  }

  /**
   * The age limit goes to the manager unchanged. onCreate passes PLAYLIST_MAX_AGE normally and 0
   * when a track info dialog is being restored, and onRestart always passes PLAYLIST_MAX_AGE.
   */
  private void loadPlaylist(long maxAge)
  {
    Intent loadIntent = new Intent("net.mivorio.dev528355.app520497.Audio604156.PlaylistManager.action.LOAD", null,
      this, Audio604156_PlaylistManager.class);
    loadIntent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.FILENAME", "Audio604156_playlist.json");
    loadIntent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
    startService(loadIntent);
  }

  /**
   * One listener serves both buttons. Callers switch on the which argument, and the cancel
   * listener covers back presses and taps outside.
   */
  private void showConfirmDialog(String text, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
  {
    new AlertDialog.Builder(this).setMessage(text).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
  }

  /**
   * LoadResult.empty() is compared by identity and treated like null. With a result, the title
   * becomes the item title, two line separators and the song title when that is non-empty, and the
   * stats are joined by line separators. Artist, album and year are always cleared, so
   * onPrepareDialog hides those sections.
   */
  private void fillTrackInfo(AudioItem item, LoadResult info)
  {
    String stats;
    if (info != null && info != LoadResult.empty()) {
      String newLine = System.getProperty("line.separator");
      trackTitle = info.getSongTitle().length() > 0 ? item.title + newLine + newLine + info.getSongTitle() : item.title;
      stats = getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newLine +
        getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newLine +
        getString(R.string.metadata_peak_listeners, info.peakListeners) + newLine +
        getString(R.string.metadata_max_listeners, info.maxListeners) + newLine +
        getString(R.string.metadata_bitrate, info.bitrate);
    }
    else {
      trackTitle = item.title;
      stats = "";
    }

    trackShoutcast = stats;
    trackArtist = "";
    trackAlbum = "";
    trackYear = "";
    trackDescription = item.description;
  }

  /** Forgets the finished track info lookup and the item it was for. */
  void dismissLoadingState()
  {
    infoTask = null;
    pendingItem = null;
  }

  /** A new info dialog opens scrolled to the top. */
  void resetTrackInfoScroll()
  {
    trackInfoScrollY = 0;
  }

  /** Drops the built track info dialog so that showDialog builds it for the new item. */
  void discardTrackInfoDialog()
  {
    removeDialog(DIALOG_TRACK_INFO);
  }

  /**
   * May be called from a lookup callback, so the dialog work is posted through the handler. The
   * progress dialog is removed before the info dialog is filled and shown, and the scroll position
   * is reset so the info dialog opens at the top.
   */
  void showTrackInfo(final AudioItem item, final LoadResult info)
  {
    infoTask = null;
    pendingItem = null;

    if (handler != null) {
      handler.post(new Runnable()
      {
        @Override
        public final void run()
        {
          removeDialog(DIALOG_GETTING_TRACK_INFO);
          fillTrackInfo(item, info);
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(DIALOG_TRACK_INFO);
          isNewHtml(item.uri);
        }
      });
    }
  }

  /**
   * SEQUENTIAL and unknown modes use the plain icon in the secondary colour. SHUFFLE only switches
   * to the accent colour and keeps the drawable it has.
   */
  private void updateShuffleIcon(Playlist.ShuffleMode mode)
  {
    ImageButton shuffle = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (shuffle != null) {
      int color;
      switch (mode) {
        case SEQUENTIAL:
          shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          color = secondaryColor;
          break;
        case SHUFFLE:
          color = accentColor;
          break;
        default:
          shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          shuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
          return;
      }
      shuffle.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * Applies the mode to the activity's list and to the service's list, then redraws the icon,
   * persists the mode and shows the message. With SHUFFLE the service's list is reshuffled only
   * when there is no local list or hasSameOrder reports a different order. When the service uses
   * the same object that was just shuffled, it is not shuffled a second time.
   */
  private void setShuffleMode(Playlist.ShuffleMode mode, String msg)
  {
    if (playlist != null) {
      playlist.shuffleMode = mode;
      if (mode == Playlist.ShuffleMode.SHUFFLE) {
        playlist.shuffle();
      }
    }
    Playlist pl = null;
    if (audioService != null) {
      pl = audioService.getPlaylist();
    }

    if (pl != null) {
      pl.shuffleMode = mode;
      if (mode == Playlist.ShuffleMode.SHUFFLE) {
        if (playlist == null || !pl.hasSameOrder(playlist)) {
          pl.shuffle();
        }
      }
    }

    updateShuffleIcon(mode);
    SharedPreferences prefs = getPlayerPreferences();
    if (prefs != null) {
      SharedPreferences.Editor e = prefs.edit();
      if (e != null) {
        e.putString(PLAYLIST_MODE_PREF, mode.name());
        // commit writes synchronously, so the mode is stored before getShuffleMode next reads it.
        e.commit();
      }
    }

    if (msg != null && msg.length() > 0) {
      showToast(msg);
    }
  }

  /**
   * OFF uses the plain icon in the secondary colour, ONE_TRACK uses the repeat-one icon and
   * ALL_TRACKS the plain icon, both in the accent colour.
   */
  private void updateRepeatIcon(Playlist.RepeatMode mode)
  {
    ImageView repeat = (ImageView)findViewById(R.id.indicator_repeat);
    if (repeat != null) {
      int color;
      switch (mode) {
        case OFF:
          repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          color = secondaryColor;
          break;
        case ONE_TRACK:
          repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
          color = accentColor;
          break;
        case ALL_TRACKS:
          repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          repeat.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
          color = accentColor;
          break;
        default:
          repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          repeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
          return;
      }
      repeat.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * Same order as setShuffleMode: service, local list, icon, preference, toast. A null or empty
   * message gives no toast.
   */
  private void setRepeatMode(Playlist.RepeatMode mode, String msg)
  {
    if (audioService != null) {
      audioService.setRepeatMode(mode);
    }

    if (playlist != null) {
      playlist.repeatMode = mode;
    }

    updateRepeatIcon(mode);
    SharedPreferences prefs = getPlayerPreferences();
    if (prefs != null) {
      SharedPreferences.Editor e = prefs.edit();
      if (e != null) {
        e.putString(REPEAT_MODE_PREF, mode.name());
        e.commit();
      }
    }

    if (msg != null && msg.length() > 0) {
      showToast(msg);
    }
  }

  /**
   * Exactly one of play and pause is visible. Pause shows only when running is true and the
   * service plays this activity's list. For example, running true while the service is on another
   * list still shows play. The buttons are looked up once and cached.
   */
  private void updatePlayPauseButtons(boolean running)
  {
    boolean ourSongPlaying = running && isPlayingCurrentPlaylist();

    if (playButton == null) {
      playButton = (ImageButton)findViewById(R.id.play);
    }

    if (playButton != null) {
      if (ourSongPlaying) {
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
      if (ourSongPlaying) {
        pauseButton.setVisibility(View.VISIBLE);
      }
      else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  private boolean isNewHtml(String html)
  {
    return html != null && !html.equals(lastBadHtml);
  }

  /**
   * Needs the cache service to be connected to resolve the path. A null or empty name gives false
   * without touching storage. CacheStatusTask calls this from its background thread.
   */
  private boolean isCachedFileAvailable(String fileName)
  {
    return cacheService != null && fileName != null && fileName.length() > 0 &&
      new File(cacheService.getCachedFilePath(fileName)).exists();
  }

  /**
   * Stores the request first, because the result can arrive in a later callback. With the
   * permission missing, the rationale case shows a confirm dialog whose OK button requests it, and
   * otherwise it is requested at once. Either way onRequestPermissionsResult receives the sound
   * request code and finishes the job. With the permission granted, the sound is set directly.
   */
  private void requestStoragePermission(int requestCode, int track)
  {
    this.pendingRequestCode = requestCode;
    this.pendingTrackIndex = track;

    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
      PackageManager.PERMISSION_GRANTED)
    {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        showConfirmDialog(
          getString(R.string.file_save_permission_request),
          new DialogInterface.OnClickListener()
          {
            @Override
            public final void onClick(DialogInterface dialog, int which)
            {
              switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                  // Uses pendingRequestCode rather than the parameter, because the click arrives
                  // after this method has returned.
                  ActivityCompat.requestPermissions(Audio604156.this,
                    new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    pendingRequestCode);
                  return;

                case DialogInterface.BUTTON_NEGATIVE:
                default:
                  pendingRequestCode = -1;
                  pendingTrackIndex = -1;
                  return;
              }
            }
          },
          new DialogInterface.OnCancelListener()
          {
            @Override
            public final void onCancel(DialogInterface dialog)
            {
              pendingRequestCode = -1;
              pendingTrackIndex = -1;
            }
          });
        return;
      }

      ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
      return;
    }

    // An unknown request code does nothing, but it still clears the pending fields.
    switch (requestCode) {
      case REQUEST_SET_RINGTONE:
        setAsRingtone(track, RingtoneManager.TYPE_RINGTONE);
        break;
      case REQUEST_SET_NOTIFICATION_SOUND:
        setAsRingtone(track, RingtoneManager.TYPE_NOTIFICATION);
        break;
      case REQUEST_SET_ALARM_SOUND:
        setAsRingtone(track, RingtoneManager.TYPE_ALARM);
        break;
      default:
        break;
    }
    pendingRequestCode = -1;
    pendingTrackIndex = -1;
  }

  /**
   * Null or empty messages are ignored, which lets setShuffleMode and setRepeatMode pass null to
   * stay silent.
   */
  private void showToast(String msg)
  {
    if (msg != null && msg.length() > 0) {
      if (statusToast == null) {
        statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }

      if (statusToast != null) {
        statusToast.setText(msg);
        statusToast.show();
      }
    }
  }

  // Brings the playback position of a freshly loaded playlist in line with the service's playlist
  private void syncServicePlaylist(Playlist loaded)
  {
    // With the service bound, the service ends up holding loaded in every case except the early
    // return, where it keeps its own list for some other playlist. Both callers pass the playlist
    // field itself, so the matches check against the playlist field and against loaded give the
    // same answer.
    if (audioService != null && loaded != null) {
      Playlist servicePlaylist = audioService.getPlaylist();
      if (servicePlaylist != null) {
        Playlist.prepare();
        // The service's position is carried over to the loaded list, also when the service still
        // runs an earlier copy of it.
        if (!servicePlaylist.matches(playlist) || servicePlaylist.isSameAs(loaded)) {
          if (!servicePlaylist.isSameAs(loaded)) {
            return;
          }
          // The service's own index is trusted only if both lists are in the same order and it
          // points at the item actually playing. Otherwise the playing item is looked up in the
          // loaded list, first as an item and then by its resource URI.
          int index = servicePlaylist.getCurrentIndex();
          if (index == -1 || !servicePlaylist.matches(loaded) || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
            AudioItem item = audioService.getCurrentItem();
            if (item != null) {
              index = loaded.indexOf(item);
              if (index == -1) {
                index = loaded.indexOfUri(item.uri);
              }
            }
            else {
              index = -1;
            }
          }
          // An index that the loaded list rejects, such as -1 when the playing item is not found
          // in it, leaves the loaded list's own index in place.
          if (loaded.isValidIndex(index)) {
            loaded.setCurrentIndex(index);
          }
        }
        // Copies the service's playback state onto the loaded list so that its rows show the real
        // state.
        loaded.playerState = audioService.getState();
      }
      audioService.setPlaylist(loaded);
      audioService.retryCount = 0;
    }
  }

  /**
   * The pending fields stay set while the system write-settings screen is open. onActivityResult
   * uses them to continue with requestStoragePermission once writing is allowed.
   */
  private void requestSettingsPermission(int requestCode, int track)
  {
    this.pendingRequestCode = requestCode;
    this.pendingTrackIndex = track;

    showConfirmDialog(
      getString(R.string.write_settings_permission_request),
      new DialogInterface.OnClickListener()
      {
        @Override
        public final void onClick(DialogInterface dialog, int which)
        {
          switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
              Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
              intent.setData(Uri.parse("package:net.mivorio.dev528355.app520497"));
              startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
              return;

            case DialogInterface.BUTTON_NEGATIVE:
            default:
              pendingRequestCode = -1;
              pendingTrackIndex = -1;
              return;
          }
        }
      },
      new DialogInterface.OnCancelListener()
      {
        @Override
        public final void onCancel(DialogInterface dialog)
        {
          pendingRequestCode = -1;
          pendingTrackIndex = -1;
        }
      });
  }

  private void setTotalTimeText(String time)
  {
    if (totalTimeView == null) {
      totalTimeView = (TextView)findViewById(R.id.time_total);
    }

    if (totalTimeView != null) {
      totalTimeView.setText(time);
    }
  }

  /**
   * A colour of -1 means "derive the accent from the toolbar theme's text colour". The secondary
   * colour is derived from that theme with the accent as its base, and equals the accent when no
   * theme is found. The colours are then pushed onto every control that is present.
   */
  private void applyThemeColors(int color)
  {
    if (color == -1) {
      int themeRes = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
      if (themeRes != 0) {
        accentColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeRes));
      }
    }
    else {
      accentColor = color;
    }
    secondaryColor = accentColor;
    int themeRes = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
    if (themeRes != 0) {
      secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, themeRes), accentColor);
    }

    ImageView play = (ImageView)findViewById(R.id.play);
    if (play != null) {
      play.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView pause = (ImageView)findViewById(R.id.pause);
    if (pause != null) {
      pause.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    }
    TextView title = (TextView)findViewById(R.id.track_title);
    if (title != null) {
      title.setTextColor(accentColor);
    }
    TextView timeCurrent = (TextView)findViewById(R.id.time_current);
    if (timeCurrent != null) {
      timeCurrent.setTextColor(accentColor);
    }
    ImageView prev = (ImageView)findViewById(R.id.prev);
    if (prev != null) {
      prev.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView next = (ImageView)findViewById(R.id.next);
    if (next != null) {
      next.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView shuffle = (ImageView)findViewById(R.id.indicator_shuffle);
    if (shuffle != null) {
      shuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView repeat = (ImageView)findViewById(R.id.indicator_repeat);
    if (repeat != null) {
      repeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
    }
    TextView timeTotal = (TextView)findViewById(R.id.time_total);
    if (timeTotal != null) {
      timeTotal.setTextColor(accentColor);
    }
  }

  /**
   * Checks run in order: storage mounted, a playlist, a valid index, not a live stream, and for
   * ringtones a cellular radio. Each failure shows its own toast. On success SetRingtoneService
   * receives the item, the playlist folder and the RingtoneManager type.
   */
  private void setAsRingtone(int track, int type)
  {
    if (isExternalStorageMounted()) {
      if (playlist != null) {
        AudioItem selItem = playlist.isValidIndex(track) ? playlist.getItem(track) : null;
        if (selItem != null) {
          if (selItem.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
            return;
          }
          if (!hasCellularRadio() && type == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
          }
          Intent setRingtone = new Intent(this, SetRingtoneService.class);
          setRingtone.putExtra("net.mivorio.dev528355.app520497.SetRingtoneService.AUDIO_ITEM", selItem);
          setRingtone.putExtra("net.mivorio.dev528355.app520497.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
          setRingtone.putExtra("net.mivorio.dev528355.app520497.SetRingtoneService.RINGTONE_TYPE", type);
          startService(setRingtone);
          return;
        }
        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        return;
      }
      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      return;
    }
    Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
  }

  private void setCurrentTimeText(String time)
  {
    if (currentTimeView == null) {
      currentTimeView = (TextView)findViewById(R.id.time_current);
    }

    if (currentTimeView != null) {
      currentTimeView.setText(time);
    }
  }

  /**
   * The list's current index is set even when nothing can be played yet. The service is told to
   * play only when the adapter has an item at the index and the service is known.
   */
  private void playTrack(int index)
  {
    if (playlist != null) {
      playlist.setCurrentIndex(index);
    }

    PlaylistAdapter adapter = (PlaylistAdapter)recycler.getAdapter();
    if ((adapter != null ? (AudioItem)adapter.getItem(index) : null) != null && audioService != null) {
      audioService.setPlaylist(playlist);
      audioService.retryCount = 0;
      audioService.setAutoStart(false);

      Intent svc = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      svc.putExtra("net.mivorio.dev528355.app520497.extra.TRACK_INDEX", index);
      startService(svc);

      // Nulling the cached title view makes refreshPlaybackUi take the new track's title from the
      // service.
      trackTitleView = null;

      // When not bound, the same intent is used to bind. The UI refresh then happens in
      // onServiceConnected instead of here.
      if (!serviceBound) {
        bindRequested = true;
        bindService(svc, audioConnection, Context.BIND_AUTO_CREATE);
        return;
      }
      refreshPlaybackUi();
    }
  }

  /**
   * statusText is stored even when the view cannot be found, so the title survives through the
   * saved state.
   */
  private void setTrackTitle(String title)
  {
    statusText = title;
    if (trackTitleView == null) {
      trackTitleView = (TextView)findViewById(R.id.track_title);
    }

    if (trackTitleView != null) {
      trackTitleView.setText(title);
    }
  }

  /**
   * Accepts only the three RingtoneManager types that setAsRingtone is called with. Any other
   * value throws IllegalArgumentException.
   */
  private String getSoundTypeName(int soundType)
  {
    int nameId;
    if (soundType != RingtoneManager.TYPE_ALARM) {
      switch (soundType) {
        case RingtoneManager.TYPE_RINGTONE:
          nameId = R.string.ringtone;
          break;
        case RingtoneManager.TYPE_NOTIFICATION:
          nameId = R.string.notification_sound;
          break;
        default:
          throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(soundType)));
      }
    }
    else {
      nameId = R.string.alarm_sound;
    }
    return getString(nameId);
  }

  private static String buildEventName()
  {
    return "Audio".toLowerCase() + "_event";
  }

  /**
   * Sends the manager an expander carrying the current modes, the playlist id that onCreate also
   * uses, and this class name as the list name, through the shared slot. The intent names the
   * resource arrays and asks for a save afterwards. The refresh progress runs until
   * PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
   */
  private void expandPlaylist()
  {
    Intent expandIntent = new Intent("net.mivorio.dev528355.app520497.Audio604156.PlaylistManager.action.EXPAND", null,
      getApplicationContext(), Audio604156_PlaylistManager.class);
    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    expander.id = "Audio604156/playlist_66";
    expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
    expander.shuffleMode = getShuffleMode();
    expander.repeatMode = getRepeatMode();
    expander.name = getClass().getName();
    Audio604156_PlaylistManager.setSharedPlaylist(expander.build());
    expandIntent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.FILES_RES_ID",
      R.array.Audio604156_track_files);
    expandIntent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.TITLES_RES_ID",
      R.array.Audio604156_track_titles);
    expandIntent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
      R.array.Audio604156_track_descriptions);
    expandIntent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.TRACK_TYPES_RES_ID",
      R.array.Audio604156_track_types);
    expandIntent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.FILENAME", "Audio604156_playlist.json");
    expandIntent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(expandIntent);

    startRefreshProgress();
  }

  /**
   * The adapter is created only once and later calls only swap in the playlist, so a caller must
   * set the playlist field first. The saved scroll position is then restored.
   */
  private void refreshPlaylistView()
  {
    if (recycler == null) {
      return;
    }

    if (recycler.getAdapter() == null) {
      recycler.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio604156));
    }
    else {
      PlaylistAdapter adapter = (PlaylistAdapter)recycler.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(playlist);
      }
    }

    restoreListPosition();

    // Auto-play starts a track only while the service is stopped or preparing, or is paused on
    // some other list. A track already playing or paused in this list is not restarted.
    if (playlist != null && audioService != null) {
      if (autoPlayTrack >= 0) {
        boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
        if (audioService.isStopped() || audioService.isPreparing() || audioService.isPaused() && !samePlaylist) {
          playTrack(autoPlayTrack);
        }
        autoPlayTrack = -1;
      }
      else {
        // Without autoPlayTrack or autoPlayPending the method returns here and leaves
        // autoPlayPending untouched.
        if (!autoPlayPending) {
          return;
        }
        boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
        // This pending path plays track 0 only while the service is preparing or paused on another
        // list.
        if (audioService.isPreparing() || audioService.isPaused() && !samePlaylist) {
          playTrack(0);
        }
      }
      autoPlayPending = false;
    }
  }

  private void resetProgress()
  {
    if (seekBar == null) {
      seekBar = (SeekBar)findViewById(R.id.seekbar);
    }
    if (seekBar != null) {
      seekBar.setProgress(0);
    }
    setCurrentTimeText("0:00");
  }

  /**
   * A named file shared by every activity that asks for this name, kept apart from the
   * getPreferences(0) file that holds the list position.
   */
  private SharedPreferences getPlayerPreferences()
  {
    return getSharedPreferences("net.mivorio.dev528355.app520497.AudioActivity", MODE_PRIVATE);
  }

  /**
   * The saved preference wins. loadSavedRepeatMode supplies OFF as the default name, so it returns
   * null only when no preferences object is available, and only then are the list or service modes
   * used.
   */
  private Playlist.RepeatMode getRepeatMode()
  {
    Playlist.RepeatMode mode = loadSavedRepeatMode();
    if (mode == null) {
      if (playlist != null) {
        mode = playlist.repeatMode;
      }
      else if (audioService != null) {
        mode = audioService.getRepeatMode();
      }
      else {
        mode = Playlist.RepeatMode.OFF;
      }
    }

    return mode;
  }

  private Playlist.ShuffleMode getShuffleMode()
  {
    Playlist.ShuffleMode mode = loadSavedShuffleMode();
    if (mode == null) {
      if (playlist != null) {
        mode = playlist.shuffleMode;
      }
      else if (audioService != null) {
        mode = audioService.getShuffleMode();
      }
      else {
        mode = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }

    return mode;
  }

  /**
   * valueOf throws IllegalArgumentException if the stored string is not a RepeatMode name.
   */
  private Playlist.RepeatMode loadSavedRepeatMode()
  {
    SharedPreferences prefs = getPlayerPreferences();
    return prefs != null
      ? Playlist.RepeatMode.valueOf(prefs.getString(REPEAT_MODE_PREF, Playlist.RepeatMode.OFF.name()))
      : null;
  }

  private Playlist.ShuffleMode loadSavedShuffleMode()
  {
    SharedPreferences prefs = getPlayerPreferences();
    return prefs != null
      ? Playlist.ShuffleMode.valueOf(prefs.getString(PLAYLIST_MODE_PREF, Playlist.ShuffleMode.SEQUENTIAL.name()))
      : null;
  }

  /**
   * Reads "listIndex" from the activity's own preferences, with 0 as the default, and scrolls the
   * list there.
   */
  private void restoreListPosition()
  {
    SharedPreferences prefs = getPreferences(0);
    if (prefs != null) {
      int listIndex = prefs.getInt("listIndex", 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(listIndex);
      }
    }
  }

  /**
   * Stores the first fully visible row, or 0 when none is fully visible (-1). It also records the
   * playlist's player state name and current index.
   */
  private void saveListPosition()
  {
    if (layoutManager != null) {
      int index = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (index == -1) {
        index = 0;
      }
      SharedPreferences prefs = getPreferences(0);
      if (prefs != null) {
        SharedPreferences.Editor e = prefs.edit();
        if (e != null) {
          e.putInt("listIndex", index);
          if (playlist != null) {
            e.putString("playerState", playlist.playerState.name());
            e.putInt("currentTrack", playlist.getCurrentIndex());
          }
          e.commit();
        }
      }
    }
  }

  private void updateModeIcons()
  {
    updateShuffleIcon(getShuffleMode());
    updateRepeatIcon(getRepeatMode());
  }

  /**
   * The gate for most UI updates. It is true only when the service is bound and its playlist
   * isSameAs the activity's list.
   */
  private boolean isPlayingCurrentPlaylist()
  {
    return
      audioService != null &&
      playlist != null && playlist.isSameAs(audioService.getPlaylist());
  }

  /**
   * Before Android M writing system settings needs no special grant, so this is true there.
   */
  private boolean canWriteSettings()
  {
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
  }

  /**
   * A missing TelephonyManager counts as having a radio. Only an explicit PHONE_TYPE_NONE blocks
   * ringtones.
   */
  private boolean hasCellularRadio()
  {
    TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
    return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
  }

  private static boolean isExternalStorageMounted()
  {
    return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
  }

  /**
   * A background of -1 leaves the background unchanged. The foreground goes to applyThemeColors,
   * where -1 also means "use the theme".
   */
  @Override
  protected final void applyColors(int background, int foreground)
  {
    if (background != -1) {
      backgroundColor = background;
      LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
      if (layout != null) {
        layout.setBackgroundColor(backgroundColor);
      }
    }
    applyThemeColors(foreground);
  }

  /**
   * Each entry uses its action as the group id and the row position as the item id. Track info is
   * offered only for a non-null item, and ringtone additionally needs a cellular radio. Positions
   * that the playlist rejects get no menu entries at all.
   */
  @Override
  public final void onCreateItemContextMenu(ContextMenu menu, int position)
  {
    if (playlist != null && playlist.isValidIndex(position)) {
      AudioItem item = playlist.getItem(position);
      if (item != null) {
        menu.setHeaderTitle(item.title);
        menu.add(CONTEXT_TRACK_INFO, position, Menu.NONE, R.string.audio_context_menu_track_info);
      }
      else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }

      if (ringtoneAllowed && hasCellularRadio()) {
        menu.add(REQUEST_SET_RINGTONE, position, Menu.NONE, R.string.audio_context_menu_ringtone);
      }
      if (notificationAllowed) {
        menu.add(REQUEST_SET_NOTIFICATION_SOUND, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
      }
      if (alarmAllowed) {
        menu.add(REQUEST_SET_ALARM_SOUND, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
      }
      if (shareAllowed) {
        menu.add(CONTEXT_SHARE, position, Menu.NONE, R.string.audio_context_menu_share);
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
   * Negative positions are ignored. Any other position plays at once through playTrack.
   */
  @Override
  public final void onItemClick(int position)
  {
    if (position < 0) {
      return;
    }

    playTrack(position);

    buildEventName();
    getString(R.string.Audio604156_activity_title);
    Analytics.logEvent("Audio", "Play", "Audio604156");
  }

  @Override
  protected final String getActivityTitle()
  {
    return getString(R.string.Audio604156_activity_title);
  }

  @Override
  protected final boolean shouldShowAds()
  {
    // The policy decides, with "none" as its argument.
    return adGate.isAllowed(this, "none");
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
   * After the settings screen returns, a granted write permission continues the stored request
   * with the storage permission step. A denied one drops the request. Other request codes go only
   * to the superclass.
   */
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    if (requestCode == REQUEST_WRITE_SETTINGS) {
      if (canWriteSettings()) {
        if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
          requestStoragePermission(pendingRequestCode, pendingTrackIndex);
        }
      }
      else {
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onBackPressed()
  {
    super.onBackPressed();
  }

  /**
   * Play hands the service this activity's list and its current index, so play always acts on this
   * list. Prev and next go to the service only while it plays this list; otherwise they move this
   * list's cursor and redraw the rows. Shuffle toggles, and repeat cycles OFF, ONE_TRACK,
   * ALL_TRACKS and back to OFF.
   */
  @Override
  public void onClick(View view)
  {
    if (view != null) {
      final int id = view.getId();
      if (id == R.id.play) {
        if (audioService != null) {
          audioService.setPlaylist(playlist);
          audioService.retryCount = 0;

          Intent svc = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
          svc.putExtra("net.mivorio.dev528355.app520497.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
          svc.putExtra("net.mivorio.dev528355.app520497.extra.PLAYER_TYPE", 0);
          startService(svc);

          buildEventName();
          getString(R.string.Audio604156_activity_title);
          Analytics.logEvent("Audio", "Play", "Audio604156");
        }
      } else if (id == R.id.pause) {
        if (audioService != null) {
          startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
        }
      } else if (id == R.id.stop) {
        if (audioService != null) {
          startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
      } else if (id == R.id.prev) {
        if (isPlayingCurrentPlaylist()) {
          startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
        }
        else if (playlist != null) {
          playlist.previous();
          RecyclerView.Adapter adapter = recycler.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
        else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      } else if (id == R.id.next) {
        if (isPlayingCurrentPlaylist()) {
          startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
        }
        else if (playlist != null) {
          playlist.next(Playlist.AdvanceReason.MANUAL);
          RecyclerView.Adapter adapter = recycler.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
        else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      } else if (id == R.id.indicator_shuffle) {
        if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
          setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        }
        else {
          setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
      } else if (id == R.id.indicator_repeat) {
        Playlist.RepeatMode mode = getRepeatMode();
        switch (mode) {
          case OFF:
            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
            break;
          case ONE_TRACK:
            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
            break;
          case ALL_TRACKS:
            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
            break;
          default:
            break;
        }
      }
    }
  }

  /**
   * The item id is the row position from onCreateItemContextMenu, and -1 goes to the superclass.
   * The group id picks the action. Track info only stores pendingItem and shows the progress
   * dialog, and onPrepareDialog then starts the lookup. Every handled group returns true even when
   * its checks stopped it.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item)
  {
    final int selectedIndex = item.getItemId();
    if (selectedIndex == -1) {
      return super.onContextItemSelected(item);
    }

    int groupId = item.getGroupId();
    if (groupId == CONTEXT_TRACK_INFO) {
      if (playlist != null) {
        AudioItem track = playlist.getItem(selectedIndex);
        if (track != null) {
          pendingItem = track;
          showDialog(DIALOG_GETTING_TRACK_INFO);
        }
      }
      return true;
    }

    switch (groupId) {
      case REQUEST_SET_RINGTONE:
        if (ringtoneAllowed) {
          // Writing settings is checked before the storage permission, so a request may pass
          // through the settings screen and then the permission prompt.
          if (canWriteSettings()) {
            requestStoragePermission(REQUEST_SET_RINGTONE, selectedIndex);
          }
          else {
            requestSettingsPermission(REQUEST_SET_RINGTONE, selectedIndex);
          }
        }
        break;

      case REQUEST_SET_NOTIFICATION_SOUND:
        if (notificationAllowed) {
          if (canWriteSettings()) {
            requestStoragePermission(REQUEST_SET_NOTIFICATION_SOUND, selectedIndex);
          }
          else {
            requestSettingsPermission(REQUEST_SET_NOTIFICATION_SOUND, selectedIndex);
          }
        }
        break;

      case REQUEST_SET_ALARM_SOUND:
        if (alarmAllowed) {
          if (canWriteSettings()) {
            requestStoragePermission(REQUEST_SET_ALARM_SOUND, selectedIndex);
          }
          else {
            requestSettingsPermission(REQUEST_SET_ALARM_SOUND, selectedIndex);
          }
        }
        break;

      case CONTEXT_SHARE:
        if (shareAllowed) {
          Intent intent = null;
          if (playlist != null) {
            AudioItem track = playlist.getItem(selectedIndex);
            if (track != null) {
              String text = describeNowPlaying(track);
              String shareText = text.length() == 0
                ? getString(R.string.listening_to, TrackLabels.getLabel(this, trackIndex))
                : text;
              intent = new Intent(Intent.ACTION_SEND);
              intent.setType("text/plain");
              intent.putExtra(Intent.EXTRA_TEXT, shareText);
            }
            else {
              Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
          }
          else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }

          if (intent != null) {
            startActivity(intent);
          }
        }
        break;

      // Live streams and tracks that cannot be cached are skipped. The play request is wrapped in
      // a PendingIntent that is handed to the cache service, together with a PendingIntent that
      // reloads the playlist.
      case 11: {
        // Play the track once it has been downloaded into the cache
        if (playlist != null) {
          AudioItem track = playlist.getItem(selectedIndex);
          if (track != null && track.isCacheable() && !track.type.isLiveStream()) {
            // PendingIntent matching ignores extras, so a fresh request code from
            // RequestCodes.next keeps each wrapped play request distinct from earlier ones.
            int requestCode = RequestCodes.next();
            Playlist pl = playlist;
            String title = track.title;
            Intent playIntent = new Intent("net.mivorio.dev528355.app520497.audio.action.PLAY", null, this, AudioService.class);
            playIntent.putExtra("net.mivorio.dev528355.app520497.extra.TRACK_INDEX", selectedIndex);
            playIntent.putExtra("net.mivorio.dev528355.app520497.extra.PLAYER_TYPE", 0);
            if (pl != null) {
              playIntent.putExtra("net.mivorio.dev528355.app520497.extra.PLAYLIST_ID", pl.id);
            }
            playIntent.putExtra("net.mivorio.dev528355.app520497.extra.PLAYLIST_MANAGER_PREFIX",
              Audio604156_PlaylistManager.getActionPrefix());
            if (title != null && !title.isEmpty()) {
              playIntent.putExtra("net.mivorio.dev528355.app520497.extra.TITLE", title);
            }
            Intent loadIntent = Audio604156_PlaylistManager.createLoadIntent(this, "Audio604156_playlist.json");
            playIntent.putExtra("net.mivorio.dev528355.app520497.extra.PLAYLIST_LOAD_INTENT",
              PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
            PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
            if (service != null) {
              // When bound, the cache service is called directly. Otherwise a DOWNLOAD intent
              // starts it with the same URI and autoplay PendingIntent.
              if (cacheService != null) {
                cacheService.download(track.uri, false, true, service);
              }
              else {
                Intent downloadIntent = new Intent("net.mivorio.dev528355.app520497.AudioCache.action.DOWNLOAD", null,
                  getApplicationContext(), AudioCacheService.class);
                downloadIntent.putExtra("net.mivorio.dev528355.app520497.extra.FROM_URI", track.uri);
                downloadIntent.putExtra("net.mivorio.dev528355.app520497.extra.AUTOPLAY", true);
                downloadIntent.putExtra("net.mivorio.dev528355.app520497.extra.AUTOPLAY_INTENT", service);
                startService(downloadIntent);
              }

              buildEventName();
              getString(R.string.Audio604156_activity_title);
              Analytics.logEvent("Audio", "Play", "Audio604156");
            }
            else {
              Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
            }
          }
        }
        break;
      }

      case 12: {
        // Download
        if (playlist != null) {
          AudioItem track = playlist.getItem(selectedIndex);
          if (track != null && track.isCacheable() && !track.type.isLiveStream()) {
            // Same choice as above: a direct call when bound, or a DOWNLOAD intent with autoplay
            // off when not.
            if (cacheService == null) {
              Intent intent = new Intent("net.mivorio.dev528355.app520497.AudioCache.action.DOWNLOAD", null,
                getApplicationContext(), AudioCacheService.class);
              intent.putExtra("net.mivorio.dev528355.app520497.extra.FROM_URI", track.uri);
              intent.putExtra("net.mivorio.dev528355.app520497.extra.AUTOPLAY", false);
              startService(intent);
            }
            else {
              cacheService.downloadFile(track.uri);
            }
          }
        }
        break;
      }

      case 13: {
        // Cancel download
        if (playlist != null && cacheService != null) {
          AudioItem track = playlist.getItem(selectedIndex);
          if (track != null) {
            cacheService.cancelDownload(track.uri);
          }
        }
        break;
      }

      case 14:
      case 15:
        playTrack(selectedIndex);

        buildEventName();
        getString(R.string.Audio604156_activity_title);
        Analytics.logEvent("Audio", "Play", "Audio604156");
        break;

      case 16:
        // Pause
        if (audioService != null && playlist != null
          && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(selectedIndex)) {
          audioService.retryCount = 0;
          audioService.setAutoStart(false);
          startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
        }
        break;

      case 17:
        // Stop
        if (audioService != null && playlist != null
          && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(selectedIndex)) {
          audioService.retryCount = 0;
          audioService.setAutoStart(false);
          startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
        break;

      case 18: {
        // Reset progress
        if (audioService != null && playlist != null) {
          boolean changed = false;
          if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(selectedIndex)) {
            audioService.retryCount = 0;
            audioService.setAutoStart(false);
            audioService.seekTo(0);
            if (cacheService != null) {
              cacheService.setProgress2(playlist.getUri(selectedIndex), 0);
            }
            changed = true;
          }
          else if (cacheService != null) {
            cacheService.setProgress2(playlist.getUri(selectedIndex), 0);
            changed = true;
          }

          if (changed) {
            RecyclerView.Adapter adapter = recycler.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          }
        }
        break;
      }

      case 19: {
        // Delete download
        if (playlist != null) {
          AudioItem track = playlist.getItem(selectedIndex);
          if (track != null) {
            // When the cache service is not bound, a DELETE intent with the track URI starts it.
            if (cacheService == null) {
              Intent intent = new Intent("net.mivorio.dev528355.app520497.AudioCache.action.DELETE", null,
                getApplicationContext(), AudioCacheService.class);
              intent.putExtra("net.mivorio.dev528355.app520497.extra.FROM_URI", track.uri);
              startService(intent);
            }
            else {
              cacheService.deleteDownload(track.uri);
            }
          }
        }
        break;
      }

      default:
        return super.onContextItemSelected(item);
    }

    return true;
  }

  /**
   * The steps run in order: inflate the controls, wire the buttons, set up the list, restore the
   * saved fields, read the auto-play extra, then obtain the playlist. If the manager is busy, its
   * shared playlist is taken. If not, the list is either loaded through the manager or built here
   * from the resource arrays.
   */
  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    broadcastManager = LocalBroadcastManager.getInstance(this);

    setActivityTitle(R.string.Audio604156_activity_title);

    ViewStub layoutStub = (ViewStub)findViewById(R.id.music_controls);
    if (layoutStub != null) {
      layoutStub.setLayoutResource(R.layout.music_controls);
      // With NO_ID the inflated controls keep the id given in their own layout.
      layoutStub.setInflatedId(View.NO_ID);
      if (layoutStub.inflate() == null) {
        layoutStub.setVisibility(View.GONE);
      }
    }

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

    recycler = (RecyclerView)findViewById(R.id.recycler);
    recycler.setHasFixedSize(true);

    layoutManager = new LinearLayoutManager(this);
    recycler.setLayoutManager(layoutManager);

    boolean restoringTrackInfo;
    // restoringTrackInfo becomes true when the info dialog was showing or a lookup was pending.
    // This changes the age limit passed to loadPlaylist below.
    if (savedInstanceState != null) {
      restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      showingTrackInfo = restoringTrackInfo;
      lastBadHtml = savedInstanceState.getString("LastBad7Html");
      pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
      if (pendingItem != null) {
        restoringTrackInfo = true;
      }
      trackTitle = savedInstanceState.getString("TrackInfoTitle");
      trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackArtist = savedInstanceState.getString("TrackInfoArtist");
      trackYear = savedInstanceState.getString("TrackInfoYear");
      trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

      statusText = savedInstanceState.getString("StatusText");
      if (statusText != null) {
        setTrackTitle(statusText);
      }

      startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }
    else {
      restoringTrackInfo = false;
    }

    Intent intent = getIntent();
    if (intent != null) {
      autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      // The extra is read but its value is not used.
      intent.getBooleanExtra("fromNotification", false);
    }

    autoPlayPending = false;

    if (!Audio604156_PlaylistManager.isLoadingOrExpanding(this)) {
      playlistExpandable = Playlist.isExpandable(this, R.array.Audio604156_track_types, R.array.Audio604156_track_files);

      if (playlistExpandable) {
        needRefreshAction = true;
        loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? PLAYLIST_MAX_AGE : 0L);
      }
      else {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio604156/playlist_66";
        Playlist.PlaylistExpander withResources = expander.fromResources(this, R.array.Audio604156_track_files,
          R.array.Audio604156_track_titles, R.array.Audio604156_track_descriptions, R.array.Audio604156_track_types);
        withResources.expandMode = Playlist.ExpandMode.AUTOMATIC;
        withResources.shuffleMode = getShuffleMode();
        withResources.repeatMode = getRepeatMode();
        withResources.name = getClass().getName();
        playlist = withResources.build();
        refreshPlaylistView();
      }
    }
    else {
      // On a fresh start the flags are computed from the resource arrays. On a restored start they
      // come from the saved state.
      if (savedInstanceState == null) {
        needRefreshAction = playlistExpandable =
          Playlist.isExpandable(this, R.array.Audio604156_track_types, R.array.Audio604156_track_files);
      }

      playlist = Audio604156_PlaylistManager.getSharedPlaylist();
      if (playlist != null) {
        refreshPlaylistView();
      }

      // If the manager is still expanding, the refresh progress is resumed so that the
      // PLAYLIST_EXPANDED broadcast has something to stop.
      if (Audio604156_PlaylistManager.isExpanding(this)) {
        startRefreshProgress();
      }
    }

    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

    Display d = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    if (d != null) {
      displayRotation = d.getRotation();
    }

    applyThemeColors(-1);
  }

  /**
   * Builds each managed dialog once. Both ways of closing the info dialog clear showingTrackInfo.
   * Cancelling the progress dialog cancels the lookup task and removes the dialog, so the next
   * request builds a fresh one.
   */
  @Override
  protected Dialog onCreateDialog(int id)
  {
    Dialog dialog;

    switch (id) {
      case DIALOG_TRACK_INFO:
        trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        dialog = new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
        {
          @Override
          public final void onClick(DialogInterface di, int which)
          {
            showingTrackInfo = false;
          }
        }).setOnCancelListener(new DialogInterface.OnCancelListener()
        {
          @Override
          public final void onCancel(DialogInterface di)
          {
            showingTrackInfo = false;
          }
        }).create();
        break;

      case DIALOG_GETTING_TRACK_INFO: {
        ProgressDialog progressDialog = new ProgressDialog(this);
        dialog = progressDialog;
        progressDialog.setMessage(getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
        {
          @Override
          public final void onCancel(DialogInterface di)
          {
            // Nothing is done when no task is running, for example while the IOException path is
            // posting its own removal.
            if (infoTask != null) {
              infoTask.cancel(true);
              infoTask = null;
              pendingItem = null;
              removeDialog(DIALOG_GETTING_TRACK_INFO);
            }
          }
        });
        break;
      }

      default:
        dialog = super.onCreateDialog(id);
        break;
    }

    return dialog;
  }

  /**
   * The share action is pinned to the action bar with its icon. The refresh action is kept only
   * when needRefreshAction is set, and a deferred progress request is replayed once refreshItem
   * exists.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);

    if (showShareAction) {
      MenuItem item = menu.findItem(R.id.share);
      if (item != null) {
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (item != null) {
          item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          item.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    }
    else {
      menu.removeItem(R.id.share);
    }

    if (needRefreshAction) {
      refreshItem = menu.findItem(R.id.refresh);
      if (startProgressWhenReady) {
        startRefreshProgress();
      }
    }
    else {
      refreshItem = null;
      menu.removeItem(R.id.refresh);
    }

    return super.createOptionsMenu(inflater, menu);
  }

  @Override
  public void onDestroy()
  {
    // Cancels a running lookup so that it cannot post dialogs after destruction, and stops the
    // blink timer.
    if (infoTask != null) {
      infoTask.cancel(true);
      infoTask = null;
    }
    pendingItem = null;
    audioService = null;
    if (blinker != null) {
      blinker.stop();
    }
    super.onDestroy();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    boolean processed;
    switch (item.getItemId()) {
      case R.id.goto_current_track:
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        processed = true;
        break;

      case R.id.refresh:
        // The list position is saved before expanding so that restoreListPosition returns to the
        // same row after the new playlist arrives.
        saveListPosition();
        expandPlaylist();

        buildEventName();
        getString(R.string.Audio604156_activity_title);
        Analytics.logEvent("Audio", "Refresh", "Audio604156");
        processed = true;
        break;

      case R.id.repeat_mode_all:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          processed = true;
          break;
        }
        processed = false;
        break;

      case R.id.repeat_mode_off:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
          processed = true;
          break;
        }
        processed = false;
        break;

      case R.id.repeat_mode_single:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          processed = true;
          break;
        }
        processed = false;
        break;

      // A prepared service supplies the text: its current title (unless it is the placeholder) and
      // then the current item's URL. Otherwise the local list's current item goes through
      // describeNowPlaying. An empty result falls back to the label for trackIndex.
      case R.id.share: {
        String text = "";
        if (audioService != null && audioService.isPrepared()) {
          String title = audioService.getCurrentTitle();
          if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
            text = getString(R.string.listening_to, title);
          }

          AudioItem track = audioService.getCurrentItem();
          if (track != null && track.hasUrl()) {
            if (text.length() > 0) {
              text = text + " ";
            }
            text = text + track.uri;
          }
        }
        else if (playlist != null && playlist.getCurrentIndex() != -1) {
          text = describeNowPlaying(playlist.getCurrentItem());
        }

        String shareText = text.length() == 0
          ? getString(R.string.listening_to, TrackLabels.getLabel(this, trackIndex))
          : text;
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, shareText);
        startActivity(intent);
        processed = true;
        break;
      }

      case R.id.shuffle_mode_off:
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        processed = false;
        break;

      case R.id.shuffle_mode_on:
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        processed = false;
        break;

      case R.id.stop:
        if (audioService != null) {
          startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
        processed = true;
        break;

      default:
        processed = false;
        break;
    }

    // Unhandled items go to the superclass.
    return processed || super.onOptionsItemSelected(item);
  }

  @Override
  public void onPause()
  {
    super.onPause();
    // The list position is saved on every pause, so it survives both rotation and leaving the
    // screen.
    saveListPosition();
    retainingInstance = false;
  }

  /**
   * Runs on every showDialog. For the info dialog it shows each section only when its text is
   * non-empty. For the progress dialog it starts the lookup that fits pendingItem: a stream query
   * for live streams, an asset read for bundled files, or a remote query otherwise.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog)
  {
    super.onPrepareDialog(id, dialog);

    if (id == DIALOG_TRACK_INFO) {
      if (showingTrackInfo && trackInfoView != null) {
        TextView title = (TextView)trackInfoView.findViewById(R.id.title_text);
        if (title != null) {
          title.setText(trackTitle != null && trackTitle.length() > 0
            ? trackTitle
            : getString(R.string.track_has_no_title));
        }

        View heading = trackInfoView.findViewById(R.id.artist_heading);
        View line = trackInfoView.findViewById(R.id.artist_line);
        TextView artist = (TextView)trackInfoView.findViewById(R.id.artist_text);
        if (trackArtist != null && trackArtist.length() > 0) {
          if (heading != null) {
            heading.setVisibility(View.VISIBLE);
          }
          if (line != null) {
            line.setVisibility(View.VISIBLE);
          }
          if (artist != null) {
            artist.setText(trackArtist);
            artist.setVisibility(View.VISIBLE);
          }
        }
        else {
          if (heading != null) {
            heading.setVisibility(View.GONE);
          }
          if (line != null) {
            line.setVisibility(View.GONE);
          }
          if (artist != null) {
            artist.setVisibility(View.GONE);
          }
        }

        heading = trackInfoView.findViewById(R.id.album_heading);
        line = trackInfoView.findViewById(R.id.album_line);
        TextView album = (TextView)trackInfoView.findViewById(R.id.album_text);
        if (trackAlbum != null && trackAlbum.length() > 0) {
          if (heading != null) {
            heading.setVisibility(View.VISIBLE);
          }
          if (line != null) {
            line.setVisibility(View.VISIBLE);
          }
          if (album != null) {
            album.setText(trackAlbum);
            album.setVisibility(View.VISIBLE);
          }
        }
        else {
          if (heading != null) {
            heading.setVisibility(View.GONE);
          }
          if (line != null) {
            line.setVisibility(View.GONE);
          }
          if (album != null) {
            album.setVisibility(View.GONE);
          }
        }

        heading = trackInfoView.findViewById(R.id.year_heading);
        line = trackInfoView.findViewById(R.id.year_line);
        TextView year = (TextView)trackInfoView.findViewById(R.id.year_text);
        if (trackYear != null && trackYear.length() > 0) {
          if (heading != null) {
            heading.setVisibility(View.VISIBLE);
          }
          if (line != null) {
            line.setVisibility(View.VISIBLE);
          }
          if (year != null) {
            year.setText(trackYear);
            year.setVisibility(View.VISIBLE);
          }
        }
        else {
          if (heading != null) {
            heading.setVisibility(View.GONE);
          }
          if (line != null) {
            line.setVisibility(View.GONE);
          }
          if (year != null) {
            year.setVisibility(View.GONE);
          }
        }

        heading = trackInfoView.findViewById(R.id.shoutcast_heading);
        line = trackInfoView.findViewById(R.id.shoutcast_line);
        TextView shoutcast = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
        if (trackShoutcast != null && trackShoutcast.length() > 0) {
          if (heading != null) {
            heading.setVisibility(View.VISIBLE);
          }
          if (line != null) {
            line.setVisibility(View.VISIBLE);
          }
          if (shoutcast != null) {
            shoutcast.setText(trackShoutcast);
            shoutcast.setVisibility(View.VISIBLE);
          }
        }
        else {
          if (heading != null) {
            heading.setVisibility(View.GONE);
          }
          if (line != null) {
            line.setVisibility(View.GONE);
          }
          if (shoutcast != null) {
            shoutcast.setVisibility(View.GONE);
          }
        }

        heading = trackInfoView.findViewById(R.id.description_heading);
        line = trackInfoView.findViewById(R.id.description_line);
        TextView description = (TextView)trackInfoView.findViewById(R.id.description_text);
        if (trackDescription != null && trackDescription.length() > 0) {
          if (heading != null) {
            heading.setVisibility(View.VISIBLE);
          }
          if (line != null) {
            line.setVisibility(View.VISIBLE);
          }
          if (description != null) {
            description.setText(trackDescription);
            description.setVisibility(View.VISIBLE);

            // The scroll is posted so that it runs after the dialog has laid out its new text.
            final ScrollView scroll = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
            if (scroll != null) {
              scroll.post(new Runnable()
              {
                @Override
                public final void run()
                {
                  scroll.scrollTo(0, trackInfoScrollY);
                }
              });
            }
          }
        }
        else {
          if (heading != null) {
            heading.setVisibility(View.GONE);
          }
          if (line != null) {
            line.setVisibility(View.GONE);
          }
          if (description != null) {
            description.setVisibility(View.GONE);
          }
        }
      }
    }
    else if (id == DIALOG_GETTING_TRACK_INFO) {
      final AudioItem item = pendingItem;
      if (item != null) {
        // A live stream whose URI equals lastBadHtml is not queried. Its info dialog opens with an
        // empty result instead.
        if (item.type.isLiveStream()) {
          if (isNewHtml(item.uri)) {
            pendingItem = item;
            TrackInfoTask.Listener listener = new TrackInfoTask.Listener()
            {
              @Override
              public void onTrackInfoLoaded(LoadResult info)
              {
                showTrackInfo(item, info);
              }
            };
            StreamInfoTask task = new StreamInfoTask(listener);
            infoTask = task;
            task.execute(new String[] {item.uri});
            return;
          }
          showTrackInfo(item, LoadResult.empty());
          return;
        }

        pendingItem = item;
        // Asset and remote lookups report through Audio604156_TrackInfoCallback, while the stream
        // lookup above calls showTrackInfo directly.
        TrackInfoListener listener = new Audio604156_TrackInfoCallback(this, item);
        if (item.isAsset()) {
          AssetInfoTask task = new AssetInfoTask(listener);
          infoTask = task;
          try {
            String resource = item.uri;
            String folder = playlist != null ? playlist.folder : null;
            // The playlist folder prefixes the asset name. For example, folder "music" and URI
            // "a.mp3" open "music/a.mp3", and an empty or null folder opens "a.mp3".
            String location = folder != null && !"".equals(folder) ? folder + "/" + resource : resource;
            task.execute(new AssetFileDescriptor[] {getAssets().openFd(location)});
            return;
          }
          catch (IOException e) {
            e.printStackTrace();
            infoTask = null;
            pendingItem = null;
            if (handler != null) {
              handler.post(new Runnable()
              {
                @Override
                public void run()
                {
                  removeDialog(DIALOG_GETTING_TRACK_INFO);
                  showTrackInfo(item, LoadResult.empty());
                }
              });
            }
            return;
          }
        }

        RemoteInfoTask task = new RemoteInfoTask(listener);
        infoTask = task;
        task.execute(new String[] {item.uri});
        return;
      }

      // With no pending item, for instance after restoring without one, the progress dialog is
      // removed. The removal is posted so it runs after onPrepareDialog returns.
      if (handler != null) {
        handler.post(new Runnable()
        {
          @Override
          public void run()
          {
            removeDialog(DIALOG_GETTING_TRACK_INFO);
          }
        });
      }
    }
  }

  /**
   * Checks the submenu entries that match the current modes, using the same lookups as the icons.
   * Any repeat mode other than ONE_TRACK and ALL_TRACKS checks the off entry.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu)
  {
    MenuItem item = menu.findItem(R.id.shuffle_mode);
    if (item != null) {
      SubMenu subMenu = item.getSubMenu();
      if (subMenu != null) {
        MenuItem modeItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
          ? R.id.shuffle_mode_off
          : R.id.shuffle_mode_on);
        if (modeItem != null) {
          modeItem.setChecked(true);
        }
      }
    }

    item = menu.findItem(R.id.repeat_mode);
    if (item != null) {
      SubMenu subMenu = item.getSubMenu();
      if (subMenu != null) {
        Playlist.RepeatMode mode = getRepeatMode();
        int itemId = R.id.repeat_mode_off;
        switch (mode) {
          case ONE_TRACK:
            itemId = R.id.repeat_mode_single;
            break;
          case ALL_TRACKS:
            itemId = R.id.repeat_mode_all;
            break;
          default:
            break;
        }
        MenuItem modeItem = subMenu.findItem(itemId);
        if (modeItem != null) {
          modeItem.setChecked(true);
        }
      }
    }

    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * The track comes from pendingTrackIndex, stored before the prompt. Only the first grant result
   * is checked, and the pending fields are cleared for every request code, including ones handled
   * by the superclass.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
  {
    switch (requestCode) {
      case REQUEST_SET_RINGTONE:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      case REQUEST_SET_NOTIFICATION_SOUND:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      case REQUEST_SET_ALARM_SOUND:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
        }
        break;
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }

    pendingRequestCode = -1;
    pendingTrackIndex = -1;
  }

  /**
   * When coming back to an expandable playlist, the manager's stored status decides the next step:
   * EXPANDED expands again and SAVED reloads with the usual age limit. Any other status does
   * nothing.
   */
  @Override
  protected void onRestart()
  {
    super.onRestart();
    if (playlistExpandable) {
      AdManager.refresh();
      PlaylistStatus status = Audio604156_PlaylistManager.readStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
        return;
      }
      if (status == PlaylistStatus.SAVED) {
        loadPlaylist(PLAYLIST_MAX_AGE);
      }
    }
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState)
  {
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  public void onResume()
  {
    super.onResume();
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance()
  {
    retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  /**
   * The scroll offset is read from the live dialog only while it is showing. Otherwise the last
   * stored value is not written.
   */
  @Override
  public void onSaveInstanceState(Bundle outState)
  {
    super.onSaveInstanceState(outState);
    if (pendingItem != null) {
      outState.putParcelable("GettingTrackInfo", pendingItem);
    }
    outState.putString("LastBad7Html", lastBadHtml);
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    if (showingTrackInfo && trackInfoView != null) {
      View scroll = trackInfoView.findViewById(R.id.scrollview);
      if (scroll != null) {
        trackInfoScrollY = scroll.getScrollY();
        outState.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }
    outState.putString("TrackInfoTitle", trackTitle);
    outState.putString("TrackInfoAlbum", trackAlbum);
    outState.putString("TrackInfoArtist", trackArtist);
    outState.putString("TrackInfoYear", trackYear);
    outState.putString("TrackInfoShoutcast", trackShoutcast);
    outState.putString("TrackInfoDescription", trackDescription);
    outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
    outState.putBoolean("NeedRefreshAction", needRefreshAction);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    outState.putString("StatusText", statusText);
  }

  /**
   * Binds the playback service with the START action and player type 0, and binds the cache
   * service. The service and playlist receivers are registered before refreshPlaybackUi, so
   * updates that arrive while the bind is pending are already handled.
   */
  @Override
  public void onStart()
  {
    super.onStart();
    streamingMode = PodcastPreferences.getPlayerType(this);

    if (!serviceBound && !bindRequested) {
      bindRequested = true;
      Intent intent = new Intent("net.mivorio.dev528355.app520497.audio.action.START", null, this, AudioService.class);
      intent.putExtra("net.mivorio.dev528355.app520497.extra.PLAYER_TYPE", 0);
      bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
    }
    if (!cacheBound) {
      bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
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
      IntentFilter filter = new IntentFilter("net.mivorio.dev528355.app520497.Audio604156.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("net.mivorio.dev528355.app520497.Audio604156.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("net.mivorio.dev528355.app520497.Audio604156.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("net.mivorio.dev528355.app520497.Audio604156.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("net.mivorio.dev528355.app520497.Audio604156.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null) {
        broadcastManager.registerReceiver(playlistReceiver, filter);
      }
    }

    refreshPlaybackUi();
  }

  /**
   * The playlist is saved before unbinding unless the manager is already saving. The cached seek
   * bar and title view are dropped so the next refreshPlaybackUi finds fresh views.
   */
  @Override
  public void onStop()
  {
    super.onStop();
    if (playlistExpandable && !Audio604156_PlaylistManager.isSaving(this)) {
      savePlaylist();
    }

    if (cacheStatusTask != null) {
      cacheStatusTask.cancel(true);
      cacheStatusTask = null;
    }

    if (cacheBound) {
      unbindService(cacheConnection);
      cacheBound = false;
    }

    if (bindRequested || serviceBound) {
      unbindService(audioConnection);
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
    stopRefreshProgress();
  }

  @Override
  protected void onUserLeaveHint()
  {
  }

  public class SetRingtoneReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if (!"net.mivorio.dev528355.app520497.SetRingtoneService.RINGTONE_SET".equals(action)) {
        "net.mivorio.dev528355.app520497.SetRingtoneService.ERROR".equals(action);
      }
    }
  }

  /**
   * LOADED and EXPANDED both replace the activity's list with the manager's shared playlist and
   * carry the current repeat and shuffle modes over to it. NOT_LOADED falls back to expanding from
   * resources. An ERROR broadcast with status ERROR_EXPANDING stops the refresh progress.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if ("net.mivorio.dev528355.app520497.Audio604156.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // Computed before the playlist field is replaced, so it compares against the list the
        // service was using. It is true when the service has no list or the same list.
        boolean samePlaylist =
          audioService != null &&
          (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        Playlist pl = Audio604156_PlaylistManager.getSharedPlaylist();
        if (pl != null) {
          playlist = pl;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncServicePlaylist(playlist);
          refreshPlaylistView();
          updateModeIcons();
          // The loaded list is written back at once. After EXPANDED no save follows here, because
          // expandPlaylist already asked the manager to save.
          savePlaylist();

          if (samePlaylist) {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
          }

          refreshPlaybackUi();

          if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
            startTimeBlink();
          }
        }
        return;
      }

      if ("net.mivorio.dev528355.app520497.Audio604156.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        expandPlaylist();
        return;
      }

      if ("net.mivorio.dev528355.app520497.Audio604156.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        boolean samePlaylist =
          audioService != null &&
          (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        Playlist pl = Audio604156_PlaylistManager.getSharedPlaylist();
        if (pl != null) {
          playlist = pl;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncServicePlaylist(playlist);
          refreshPlaylistView();
          updateModeIcons();

          if (samePlaylist) {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
          }
        }

        stopRefreshProgress();
        return;
      }

      if (!"net.mivorio.dev528355.app520497.Audio604156.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
        && "net.mivorio.dev528355.app520497.Audio604156.PlaylistManager.broadcast.ERROR".equals(action)) {
        String statusExtra = intent.getStringExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.STATUS");
        if (statusExtra != null) {
          // valueOf throws IllegalArgumentException if the status is not a PlaylistStatus name.
          PlaylistStatus status = PlaylistStatus.valueOf(statusExtra);
          switch (status) {
            case ERROR_EXPANDING:
              stopRefreshProgress();
              break;

            default:
              break;
          }
        }
      }
    }
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
    }
  }

  /**
   * All service broadcasts are ignored unless the service plays this activity's list. State
   * changes update the buttons, blink and progress, position changes move the bar, text changes
   * set the title, and errors show their message as the title.
   */
  public class AudioServiceReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();

      if (!isPlayingCurrentPlaylist()) {
        return;
      }

      if ("net.mivorio.dev528355.app520497.broadcast.STATE_CHANGED".equals(action)) {
        String stateText = intent.getStringExtra("net.mivorio.dev528355.app520497.extra.STATE");
        intent.getIntExtra("net.mivorio.dev528355.app520497.extra.PLAYER_TYPE", 0);
        switch (AudioService.PlaybackState.valueOf(stateText)) {
          case Preparing:
            if (audioService != null) {
              setTrackTitle(audioService.getCurrentTitle());
            }
            // During Preparing the pause button is already shown and the progress reset, before
            // playback has actually begun.
            updatePlayPauseButtons(true);
            stopTimeBlink();
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTimeText("0:00");
            break;
          case Stopped:
            resetProgress();
            updatePlayPauseButtons(false);
            stopTimeBlink();
            // Stopped blanks the title, but keeps the no_track placeholder.
            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
              setTrackTitle("");
            }
            break;
          case Playing:
            // refreshPlaybackUi also restarts the one-second progress loop.
            refreshPlaybackUi();
            updatePlayPauseButtons(true);
            stopTimeBlink();
            break;
          case Paused:
            updatePlayPauseButtons(false);
            startTimeBlink();
            break;
          default:
            break;
        }

        RecyclerView.Adapter adapter = recycler.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
        return;
      }

      if ("net.mivorio.dev528355.app520497.broadcast.POSITION_CHANGED".equals(action)) {
        if (seekBar != null) {
          int pos = intent.getIntExtra("net.mivorio.dev528355.app520497.extra.SEEK_POSITION", 0);
          seekBar.setProgress(pos);
          setCurrentTimeText(TimeFormatter.format(pos));
        }
        return;
      }

      if ("net.mivorio.dev528355.app520497.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        String title = intent.getStringExtra("net.mivorio.dev528355.app520497.extra.NOW_PLAYING_TEXT");
        // Empty text shows the no_track placeholder. New text is blanked while the service is
        // stopped and a real title is showing.
        if (title != null && title.length() != 0) {
          if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
            title = "";
          }
        }
        else {
          title = getString(R.string.no_track);
        }
        setTrackTitle(title);
        return;
      }

      if (!"net.mivorio.dev528355.app520497.broadcast.TRACK_CHANGED".equals(action)
        && "net.mivorio.dev528355.app520497.broadcast.ERROR".equals(action)) {
        String errorText = intent.getStringExtra("net.mivorio.dev528355.app520497.extra.ERROR_MESSAGE");
        if (errorText != null) {
          setTrackTitle(errorText);
        }
      }
    }
  }

  // Brings the cache state of each playlist track in line with the files on storage and the player state
  final class CacheStatusTask extends AsyncTask
  {
    /**
     * Set before execute. The background thread reads the playlist, both services and the recycler
     * through it.
     */
    Audio604156 activity;

    @Override
    protected final Object doInBackground(Object[] params)
    {
      // The playlist and service are read once, so a later replacement of either field does not
      // affect this run.
      Playlist playlist = activity.playlist;
      AudioService player = activity.audioService;
      boolean changed = false;
      if (playlist != null && activity.cacheService != null) {
        boolean storageAvailable = DeviceState.isStorageAvailable();
        boolean networkAvailable = DeviceState.isNetworkAvailable();
        if (player != null) {
          boolean playingThis = playlist.isSameAs(player.getPlaylist());
          // When the service plays another list, each track is compared with AudioItem.empty()
          // rather than with the service's item.
          AudioItem current = playingThis ? player.getCurrentItem() : AudioItem.empty();
          int size = playlist.size();
          changed = false;
          for (int i = 0; i < size && !isCancelled(); i++) {
            AudioItem track = playlist.getItem(i);
            if (track != null) {
              String uri = track.uri;
              boolean isCurrent = track.matches(current);
              // The downloaded flag is kept true only if storage is available and the file exists.
              // A DOWNLOADED state without the flag is either confirmed as cached or reset to
              // NONE.
              if (activity.cacheService.hasItem(uri)) {
                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                if (cacheItem.downloaded) {
                  if (!(storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName))) {
                    activity.cacheService.setCached(uri, false);
                    changed = true;
                  }
                }
                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                  if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                    activity.cacheService.setCached(uri, true);
                  }
                  else {
                    activity.cacheService.setState(uri, CacheItem.CacheState.NONE);
                  }
                  changed = true;
                }
                CacheItem.CacheState state = cacheItem.state;
                // Queued tracks start downloading when the network is up, but only if they are
                // cacheable and not live. PLAYING and STREAMING states left on a track that is not
                // the current one become STOPPED.
                if (networkAvailable && state == CacheItem.CacheState.QUEUED) {
                  if (track.isCacheable() && !track.type.isLiveStream()) {
                    activity.cacheService.downloadFile(track.uri);
                  }
                }
                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!playingThis || !isCurrent)) {
                  activity.cacheService.setState(uri, CacheItem.CacheState.STOPPED);
                  changed = true;
                }
              }
              // The current track takes its state from the player: STREAMING or PLAYING while it
              // plays, PAUSED while paused. Any other player state leaves it unchanged.
              if (playingThis && isCurrent) {
                AudioCacheService service;
                CacheItem.CacheState newState;
                if (player.isPlaying()) {
                  if (player.isStreaming()) {
                    service = activity.cacheService;
                    newState = CacheItem.CacheState.STREAMING;
                  }
                  else {
                    service = activity.cacheService;
                    newState = CacheItem.CacheState.PLAYING;
                  }
                }
                else {
                  if (!player.isPaused()) {
                    continue;
                  }
                  service = activity.cacheService;
                  newState = CacheItem.CacheState.PAUSED;
                }
                service.setState(uri, newState);
                changed = true;
              }
            }
          }
        }
        else {
          // Without a player only the downloaded flags and DOWNLOADED states are reconciled. The
          // continue statements skip setting changed when nothing differs.
          int size = playlist.size();
          changed = false;
          for (int i = 0; i < size && !isCancelled(); i++) {
            AudioItem track = playlist.getItem(i);
            if (track != null) {
              String uri = track.uri;
              if (activity.cacheService.hasItem(uri)) {
                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                if (cacheItem.downloaded) {
                  if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                    continue;
                  }
                  activity.cacheService.setCached(uri, false);
                }
                else {
                  if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                    continue;
                  }
                  if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                    activity.cacheService.setCached(uri, true);
                  }
                  else {
                    activity.cacheService.setState(uri, CacheItem.CacheState.NONE);
                  }
                }
                changed = true;
              }
            }
          }
        }
      }
      else if (activity.playlist != null) {
        AudioCacheService service = activity.cacheService;
      }
      return changed;
    }

    @Override
    protected final void onCancelled()
    {
    }

    @Override
    protected final void onPostExecute(Object result)
    {
      // The Boolean comes from the auto-boxed result of doInBackground. The rows are redrawn only
      // when some cache state changed and the task was not cancelled.
      Boolean changed = (Boolean)result;
      if (!isCancelled() && changed && activity.recycler != null) {
        RecyclerView.Adapter adapter = activity.recycler.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }
}
