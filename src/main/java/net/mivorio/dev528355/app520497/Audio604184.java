/*
 * Shows an audio playlist, drives playback through a bound AudioService and keeps a bound
 * AudioCacheService in step with the list's rows. The playlist comes from one of two places. When
 * the resource arrays need expanding, it is loaded or expanded by the Audio604184_PlaylistManager
 * service, which reports back through LocalBroadcastManager broadcasts handled by
 * PlaylistManagerReceiver. Otherwise it is built directly from the arrays in onCreate. Button and
 * context menu actions become intents sent to the services with startService, and the seek bar,
 * time labels and play/pause buttons follow the service through progressUpdater and
 * AudioServiceReceiver. onStart binds both services and registers the receivers and onStop undoes
 * all of it, so playback UI updates arrive only between those two calls. Shuffle and repeat modes
 * persist in one SharedPreferences file and the list scroll position in the activity's own
 * preferences.
 */
package net.mivorio.dev528355.app520497;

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
 * The activity is its own click listener for the control buttons and its own context menu and row
 * click listener for the PlaylistAdapter. That adapter calls back into onCreateItemContextMenu and
 * onItemClick.
 */
public class Audio604184 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {
    /**
     * Name of the SharedPreferences file returned by getPrefs. It holds the REPEAT_MODE and
     * PLAYLIST_MODE entries. It is separate from getPreferences(MODE_PRIVATE), which
     * saveListPosition and restoreListPosition use.
     */
    private static final String PREFS_NAME = "net.mivorio.dev528355.app520497.AudioActivity";
    /**
     * Key of the first fully visible row index. saveListPosition writes it and restoreListPosition
     * reads it, defaulting to 0.
     */
    private static final String PREFERENCE_LIST_KEY = "listIndex";
    /**
     * The playlist's playerState enum name and current index are written under these two keys by
     * saveListPosition, next to the list index.
     */
    private static final String PREFERENCE_STATE_KEY = "playerState";
    private static final String PREFERENCE_TRACK_KEY = "currentTrack";
    /**
     * Passed to adPolicy.isAllowed by shouldShowAds.
     */
    private static final String INTERSTITIAL_ID = "none";
    /**
     * Request code for the system write-settings screen. onActivityResult matches on it. It does
     * not collide with the permission request codes 1 to 3 used by requestRingtonePermission.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Static, so every instance of this activity asks the same AdPolicy object.
     */
    private static AdPolicy adPolicy = new AdPolicy();

    /**
     * Lower-cases "Audio" and appends "_event", giving "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    private static boolean firstRun = true;
    /**
     * Content view of the track info dialog (id 2). onCreateDialog inflates it, onPrepareDialog
     * fills it, and onSaveInstanceState reads its scroll offset from it.
     */
    private View trackInfoView;
    /**
     * True when the resource arrays describe a playlist that must be loaded or expanded through
     * the playlist manager. It selects the load path in onCreate, enables saving in onStop and
     * reloading in onRestart, and survives recreation through the saved state.
     */
    private boolean playlistExpandable;

    protected RecyclerView recyclerView;

    /**
     * Null until onServiceConnected and cleared again in onDestroy. Almost every use checks it for
     * null first, because buttons and broadcasts can arrive before the binding completes.
     */
    private AudioService service;
    /**
     * serviceBound is set once the connection arrives. bindRequested is set as soon as bindService
     * is called, so onStart does not bind twice while a connection is still pending and onStop can
     * unbind a binding that has not connected yet.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private PlayerType playerMode = PlayerType.STREAM;

    /**
     * Each of these receivers is non-null only while registered, from onStart to onStop. The null
     * checks in both methods rely on that.
     */
    private AudioServiceReceiver broadcastReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioCacheService cacheService;
    /**
     * Set true in onStart right after bindService, before the connection arrives. It therefore
     * means "a bind was requested", and onStop unbinds whenever it is set.
     */
    private boolean cacheBound;
    /**
     * Started when the cache service connects and cancelled in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    private PendingTask cacheTask;

    /**
     * These views are looked up lazily and cached by the setters below. onStop drops
     * trackTitleView and seekBar, and playTrack drops trackTitleView, so the next use looks them
     * up again.
     */
    private TextView trackTitleView;
    private TextView totalTimeView;
    private TextView currentTimeView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;

    private Playlist playlist;
    protected LinearLayoutManager layoutManager;

    /**
     * A single Toast is reused, so quickly repeated shuffle or repeat toggles replace the shown
     * text instead of queueing several toasts.
     */
    private Toast statusToast = null;

    /**
     * refreshItem is the refresh action, present only while refreshNeeded keeps it in the menu.
     * refreshInProgress records that progress was requested before that item existed, so
     * onCreateOptionsMenu can start it later.
     */
    private MenuItem refreshItem;
    private boolean refreshInProgress;
    private boolean refreshNeeded;

    /**
     * autoPlayTrack comes from the starting intent's "AutoPlayTrack" extra (-1 means none).
     * Whichever of onServiceConnected or refreshList first sees both a service and a playlist
     * consumes it and resets it to -1.
     */
    private boolean autoPlayPending;
    private int autoPlayTrack = -1;

    /**
     * The last text passed to setTrackTitle. Several places compare it with the no_track string to
     * decide whether a real title is showing. It is saved in the instance state.
     */
    private String statusText;
    /**
     * Defaults used until applyThemeColor derives colors from the theme. activeColor tints the
     * main controls and text, and inactiveColor tints off-state shuffle and repeat indicators.
     */
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;
    private int bgColor;

    /**
     * Gates for the context menu entries and the share action. They are true here and no code in
     * this class changes them.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean showShareAction = true;

    /**
     * Created while the activity is constructed, so its posts run on the main thread. Dialog
     * changes are posted through it by the info lookup paths.
     */
    private final Handler handler = new Handler();

    /*
     * Track info shown in the info dialog, saved across configuration changes:
     */
    boolean showingTrackInfo;
    /**
     * Vertical scroll offset of the info dialog. It is saved and restored so the description stays
     * at the same place after recreation. onPrepareDialog applies it with a posted scrollTo.
     */
    int trackInfoScrollY;
    /**
     * Text shown in the info dialog's sections. showTrackInfo fills these fields, onPrepareDialog
     * case 2 displays them, and onSaveInstanceState and onCreate carry them across recreation. A
     * null or empty value hides that section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean inConfigChange;

    /**
     * The running info lookup behind progress dialog 3. Cancelling that dialog, or onDestroy,
     * cancels it with interruption.
     */
    TrackInfoTask trackInfoTask;
    /**
     * The item whose info is being fetched. It is saved as a Parcelable, so after recreation
     * onCreate treats the lookup as pending and forces a fresh playlist load.
     */
    AudioItem pendingTrackItem;
    /**
     * Volatile because hasNewHtml may read it on a different thread from the writer. hasNewHtml
     * compares a stream URI against it. It is restored from the saved state.
     */
    volatile String lastBadHtml;
    /**
     * Display rotation captured in onCreate; -1 until then.
     */
    private int displayRotation = -1;

    // Starts the refresh indicator, or remembers to start it once the menu item exists.
    private void startProgress() {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            // The indicator is now visible, so the deferred request is cleared.
            refreshInProgress = false;
        } else {
            refreshInProgress = true;
        }
    }

    private void stopProgress() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        // Cleared even when no menu item exists, so a later onCreateOptionsMenu does not restart
        // an indicator that was meant to stop.
        refreshInProgress = false;
    }

    /**
     * Passed to TrackLabels.getLabel to build the fallback share text when no title or URI text
     * can be built.
     */
    int trackIndex = -1;
    /**
     * The pending sound request across permission dialogs. pendingType is the context menu group
     * (1 ringtone, 2 notification, 3 alarm) and pendingPosition the list row. -1 in either means
     * nothing is pending. pendingType also serves as the runtime permission request code.
     */
    private int pendingType = -1;
    private int pendingPosition = -1;
    /**
     * Updates the seek bar and current time once, then reposts itself 1000 ms later while the
     * service is playing. The chain ends on its own when playback stops, when service becomes
     * null, or when onStop clears seekBar.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {
            if (service == null) { return; }

            if (seekBar != null) {
                int position = service.getPosition();
                // A position of -1 from the service means no usable position, so the label falls
                // back to "0:00".
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }

                if (service.isPlaying()) {
                    // For example, a chain started at 0 s updates at roughly 1 s, 2 s and 3 s
                    // until isPlaying returns false, and then it does not repost.
                    seekBar.postDelayed(this, 1000L);
                }
            }
        }
    };

    /**
     * Asks Environment whether external storage is in the MEDIA_MOUNTED state.
     */
    private static boolean isExternalStorageMounted() {

        final String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * The checks run in order and the first failure shows a toast and stops: no mounted storage,
     * no playlist, no item at the position, a live stream, or a ringtone request on a device whose
     * telephony reports no phone type. Only when all pass does it start SetRingtoneService with
     * the item, the playlist folder and the RingtoneManager type. That service reports back
     * through broadcasts handled by SetRingtoneReceiver.
     */
    private void setItemAsSound(int position, int soundType) {

        if (!isExternalStorageMounted()) {
            Toast.makeText(this,
                           getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(
                                   soundType)), Toast.LENGTH_LONG)
                 .show();
        } else if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else {
            // An out-of-range position yields null here, which takes the error toast path instead
            // of throwing.
            final AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position)
                                   : null;
            if (item == null) {
                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
            } else {
                if (item.type.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                            getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();

                } else if (!isTabletDevice() && soundType == RingtoneManager.TYPE_RINGTONE) {
                    // Reached only when isTabletDevice returned false, which that method does only
                    // when TelephonyManager reports PHONE_TYPE_NONE.
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                } else {
                    // The intent carries three extras: the item (passed as a Parcelable-capable
                    // object), the playlist's folder and the RingtoneManager type constant.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("net.mivorio.dev528355.app520497.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("net.mivorio.dev528355.app520497.SetRingtoneService.AUDIO_FOLDER",
                            playlist.folder);
                    intent.putExtra("net.mivorio.dev528355.app520497.SetRingtoneService.RINGTONE_TYPE",
                            soundType);
                    startService(intent);
                }
            }
        }
    }

    /**
     * Each entry's group id selects the action and its item id carries the list position, and
     * onContextItemSelected reads both back. An invalid position produces an empty menu. A null
     * item still gets the sound and share entries under a generic header, but no track info entry.
     */
    @Override public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }
        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            // Group 6 leads to the progress dialog 3 and the info lookup.
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // Ringtone is offered only when the device reports a phone type, matching the refusal in
        // setItemAsSound.
        if (ringtoneEnabled && isTabletDevice()) {
            menu.add(1, position, 0,
                    R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled) {
            menu.add(2, position, 0,
                    R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
            menu.add(3, position, 0,
                    R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * False when either side is null, so callers can use it as a combined null check for service.
     */
    private boolean isPlayingThisPlaylist() {
        return service != null && playlist != null &&
                playlist.matches(service.getPlaylist());
    }

    private void setTrackTitle(String title) {
        // statusText is stored even if the view is not found yet, so the saved state and later
        // comparisons still see the title.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Looks up the view only on first use or after the cache was cleared. Missing views make the
     * call do nothing.
     */
    private void setCurrentTimeText(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTotalTimeText(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * The pause button is shown only when playback is active and the service is playing this
     * playlist. Otherwise the play button shows. When both views exist, exactly one of them is
     * visible.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean playing = isPlaying && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The seek bar is looked up fresh on each call. With the service playing this playlist, the
     * method syncs max, progress, times and title from the service and installs the seek listener.
     * Otherwise it resets every control to the idle "no track" state.
     */
    private void updatePlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }
        if (service != null && isPlayingThisPlaylist()) {

            seekBar.setEnabled(true);
            if (service.hasTrack()) {
                seekBar.setMax(service.getDuration());
                // The title is replaced only when none is shown yet or the no_track placeholder is
                // showing. That way a now-playing text set by a broadcast is not overwritten by
                // the plain track title.
                if (trackTitleView == null || statusText == null || statusText.equals(
                        getString(R.string.no_track))) {
                    setTrackTitle(service.getCurrentTitle());
                }
                String time;
                int position = service.getPosition();
                // Both position and duration use -1 for unknown, which is shown as "0:00".
                if (position != -1) {
                    seekBar.setProgress(position);
                    time = TimeFormatter.format(position);
                } else {
                    seekBar.setProgress(0);
                    time = "0:00";
                }
                setCurrentTimeText(time);
                int duration = service.getDuration();
                if (duration != -1) {
                    time = TimeFormatter.format(duration);
                } else {
                    time = "0:00";
                }
                setTotalTimeText(time);

                // Restarts the progress chain, which updatePlaybackUi otherwise does not drive.
                if (service.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            } else {
                seekBar.setProgress(0);
            }

            // A new listener is installed on every call. Only the most recent one is active.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onProgressChanged(SeekBar seekBar, int myProgress, boolean byUser) {

                    // byUser filters out the programmatic setProgress calls from progressUpdater
                    // and the broadcasts, so those updates do not seek the player back to where it
                    // already is.
                    if (byUser && service != null) {
                        // Seeking applies only when the service is playing this playlist, but the
                        // time label follows the thumb in either case.
                        if (isPlayingThisPlaylist()) {
                            service.seekTo(myProgress);
                        }
                        setCurrentTimeText(TimeFormatter.format(myProgress));
                    }
                }
            });

            updatePlayPauseButtons(service.isPlaying());
        } else {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);

            updatePlayPauseButtons(false);

            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));

            // Stops the paused-state blink and makes the time label visible again.
            stopBlinking();

            // Rows are redrawn so they reflect that nothing from this playlist is playing.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The binder is cast to ServiceBinder and the service is taken from its serviceRef.
            // The null checks below allow for that reference yielding null.
            service = (AudioService) ((ServiceBinder) iBinder).serviceRef.get();
            serviceBound = true;

            updatePlaybackUi();

            // Restarts the blink if the service was already paused on this playlist when the
            // activity reconnected.
            if (service != null && isPlayingThisPlaylist() &&
                    service.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinkController != null) {
                    blinkController.start();
                }
            }
            if (playlist != null && service != null) {
                Playlist servicePlaylist = service.getPlaylist();
                // If the service already holds a non-empty playlist matching ours, the activity
                // adopts the service's instance so both share the current index and state. If the
                // service holds nothing or an empty list, it is given ours. A different non-empty
                // playlist in the service is left alone.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.matches(servicePlaylist)) {
                        playlist = servicePlaylist;
                        service.retryCount = 0;
                        service.setAutoStart(false);

                        PlaylistAdapter adapter =
                                (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    service.setPlaylist(playlist);
                    service.retryCount = 0;
                    service.setAutoStart(false);
                }

                // A pending auto-play starts only if the service is preparing, idle, or paused on
                // another playlist. For example, with the service paused on this same playlist the
                // request is dropped and the pause is kept. Either way the request is consumed.
                if (autoPlayTrack >= 0) {
                    boolean isThisPlaylist = playlist.matches(service.getPlaylist());
                    if (service.isPreparing() || (!service.isPlaying() && !service.isPaused())
                            || (service.isPaused() && !isThisPlaylist)) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    // Unlike refreshList, this path starts track 0 without checking the service
                    // state.
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // Indicators are refreshed from the stored modes now that the service can also be
            // consulted.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Only the flag is cleared. The service reference stays until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The cache file names are set on the service before CacheSyncTask starts, so the task
            // works against the service after this setup.
            cacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceRef.get();
            cacheBound = true;
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.mergeAndDelete("Audio604184_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio604184.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            cacheBound = false;
            // The cache binding is gone, so the flag is cleared and onStart will bind again.
            cacheTask = null;
        }
    };

    /**
     * Moves the playlist's current index, then, if both the adapter item and the service exist,
     * hands the playlist to the service and sends a play intent carrying the index. Without a
     * service or adapter item, only the index changes.
     */
    private void playTrack(int index) {

        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter =
                (PlaylistAdapter) recyclerView.getAdapter();

        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (item != null && service != null) {
            service.setPlaylist(playlist);
            service.retryCount = 0;
            service.setAutoStart(false);

            // The intent uses the service's own play action and class, so it reaches whichever
            // service class is bound.
            Intent intent =
                    new Intent(service.getPlayAction(), null, this, service.getClass());
            intent.putExtra("net.mivorio.dev528355.app520497.extra.TRACK_INDEX", index);
            startService(intent);

            // Dropping the cached view makes the next setTrackTitle look it up again.
            trackTitleView = null;

            // When no binding exists yet, the play intent is also used to bind, and the UI refresh
            // waits for onServiceConnected.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * A color of -1 means "use the theme". The toolbar theme's text color becomes activeColor, and
     * if that theme attribute does not resolve, the previous activeColor is kept. Because -1 is
     * also opaque white as an ARGB int, passing 0xFFFFFFFF selects the theme lookup too.
     * inactiveColor starts equal to activeColor and is replaced by the theme's secondary text
     * color when the attribute resolves.
     */
    private void applyThemeColor(int color) {

        int resId;
        if (color == -1) {
            resId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (resId != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, resId));
                activeColor = color;
            }
        } else {
            activeColor = color;
        }
        inactiveColor = activeColor;
        resId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (resId != 0) {
            inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, resId), activeColor);
        }

        // Play, pause, prev, next and both time labels get activeColor. The shuffle and repeat
        // indicators get inactiveColor here, and updateShuffleIndicator and updateRepeatIndicator
        // later retint them by mode.
        final ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        final ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView) findViewById(R.id.track_title);

        if (trackTitle != null) {
            trackTitle.setTextColor(activeColor);
        }
        TextView currentTime = (TextView) findViewById(R.id.time_current);

        if (currentTime != null) {
            currentTime.setTextColor(activeColor);
        }

        final ImageView prevButton = (ImageView) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        final ImageView nextButton = (ImageView) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        final ImageView shuffleButton = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        final ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTime = (TextView) findViewById(R.id.time_total);

        if (totalTime != null) {
            totalTime.setTextColor(activeColor);
        }
    }

    /**
     * A bgColor of -1 keeps the previous background. A themeColor of -1 is passed on to
     * applyThemeColor, which then uses the theme.
     */
    @Override protected final void applyColors(int bgColor, int themeColor) {

        if (bgColor != -1) {
            this.bgColor = bgColor;
            LinearLayout audioControlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (audioControlsLayout != null) {
                audioControlsLayout.setBackgroundColor(this.bgColor);
            }
        }
        applyThemeColor(themeColor);
    }

    @Override protected final boolean shouldShowAds() {
        return adPolicy.isAllowed(this, INTERSTITIAL_ID);
    }

    @Override protected final String getActivityType() {
        return "Audio";
    }

    /**
     * With no saved value the list scrolls to row 0.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt(PREFERENCE_LIST_KEY, 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row. NO_POSITION, for example when no row fits completely on
     * screen, is stored as 0. commit writes synchronously, so the value is on disk before onPause
     * returns. Nothing is saved without a layout manager.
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
                    editor.putInt(PREFERENCE_LIST_KEY, listIndex);
                    if (playlist != null) {
                        editor.putString(PREFERENCE_STATE_KEY, playlist.playerState.name());
                        editor.putInt(PREFERENCE_TRACK_KEY, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Asks the playlist manager to load the saved JSON playlist, accepting a saved copy up to
     * maxAgeMillis old. The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast,
     * and the latter leads to expandPlaylist. Callers pass 86400000 ms (24 × 60 × 60 × 1000, one
     * day) or 0.
     */
    private void requestPlaylistLoad(long maxAgeMillis) {
        Intent loadIntent =
                new Intent("net.mivorio.dev528355.app520497.Audio604184.PlaylistManager.action.LOAD", null, this,
                           Audio604184_PlaylistManager.class);
        loadIntent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.FILENAME",
                "Audio604184_playlist.json");
        loadIntent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);
        startService(loadIntent);
    }

    /**
     * Builds the playlist shell with the fixed id and current modes, then sends the EXPAND request
     * with the four resource array ids and asks the manager to save afterwards. The result arrives
     * as PLAYLIST_EXPANDED, or as ERROR with ERROR_EXPANDING. Both end the refresh indicator
     * started at the end.
     */
    void expandPlaylist() {
        Intent refreshIntent = new Intent("net.mivorio.dev528355.app520497.Audio604184.PlaylistManager.action.EXPAND",
                                          null, getApplicationContext(), Audio604184_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio604184/playlist_91";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();

        // The shell is placed in the manager's static slot before the EXPAND intent is sent.
        Audio604184_PlaylistManager.setPlaylist(expander.build());

        refreshIntent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.FILES_RES_ID",
                               R.array.Audio604184_track_files);
        refreshIntent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.TITLES_RES_ID",
                               R.array.Audio604184_track_titles);
        refreshIntent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                               R.array.Audio604184_track_descriptions);
        refreshIntent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                               R.array.Audio604184_track_types);
        refreshIntent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.FILENAME",
                               "Audio604184_playlist.json");
        refreshIntent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(refreshIntent);

        startProgress();
    }

    @Override public final String[] getActivityClasses() {

        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Before API 23 (M) there is no runtime check for writing system settings, so this returns
     * true.
     */
    private boolean canWriteSettings() {
        boolean canSet = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canSet = Settings.System.canWrite(this);
        }
        return canSet;
    }

    /**
     * Remembers the request, then asks for confirmation. OK opens the system write-settings screen
     * for this package, and onActivityResult continues from there. Any other button or cancelling
     * clears the pending request.
     */
    private void requestWriteSettingsPermission(int soundType, int position) {
        pendingType = soundType;
        pendingPosition = position;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                          new DialogInterface.OnClickListener() {
                              @Override
                              public void onClick(DialogInterface dialog, int button) {
                                  switch (button) {
                                      case DialogInterface.BUTTON_POSITIVE:
                                          Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                          // The package URI names this app, so the settings screen
                                          // opens on its own entry.
                                          intent.setData(
                                                  Uri.parse("package:net.mivorio.dev528355.app520497"));
                                          startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                          break;
                                      case DialogInterface.BUTTON_NEGATIVE:
                                          pendingType = -1;
                                          pendingPosition = -1;
                                          break;
                                      default:
                                          pendingType = -1;
                                          pendingPosition = -1;
                                  }
                              }
                          },
                          new DialogInterface.OnCancelListener() {
                              @Override
                              public void onCancel(DialogInterface dialog) {
                                  pendingType = -1;
                                  pendingPosition = -1;
                              }
                          });
    }

    /**
     * Returns true when the TelephonyManager service is missing or reports any phone type. It
     * returns false only for PHONE_TYPE_NONE.
     */
    private boolean isTabletDevice() {

        TelephonyManager tm = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        if (tm == null) {
            return true;
        }
        return tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Applies the mode to the service and the playlist, retints the indicator and persists the
     * mode name under REPEAT_MODE. A toast is shown only for a non-empty status, so menu-driven
     * changes, which pass null, stay silent.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String status) {
        if (service != null) {
            service.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (status != null && status.length() > 0) {
            showStatusToast(status);
        }
    }

    /**
     * SEQUENTIAL and unknown modes reset the icon and use inactiveColor. SHUFFLE keeps the current
     * icon and tints it with activeColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {

        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            int color;
            switch (mode) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;
                case SHUFFLE:
                    color = activeColor;
                    break;
                default:
                    indicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            int color;
            switch (mode) {
                case OFF:
                    indicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(
                            ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;
                default:
                    indicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Shuffles the local playlist and also the service's. The service's list is shuffled only if
     * its order now differs from ours. For example, when the service holds the same instance, the
     * first shuffle already reordered it, hasSameOrder is true and it is not shuffled a second
     * time. With no local playlist, the service's list is shuffled unconditionally.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String status) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = service != null ? service.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Stored under PLAYLIST_MODE. loadShuffleMode reads it back.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (status != null && status.length() > 0) {
            showStatusToast(status);
        }
    }

    /**
     * Empty or null text is ignored. Otherwise the shared toast gets the new text and is shown.
     */
    private void showStatusToast(String status) {
        if (status != null && status.length() > 0) {
            if (statusToast == null) {
                statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (statusToast != null) {
                statusToast.setText(status);
                statusToast.show();
            }
        }
    }

    @Override public void onBackPressed() {

        super.onBackPressed();
    }

    @Override protected void onUserLeaveHint() {
    }

    /**
     * The same listener handles both buttons and tells them apart by the DialogInterface button
     * constant. Dismissing without a button goes to cancelListener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Maps the three RingtoneManager types to display names. Any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int soundType) {
        int resId;
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(soundType)));
        }
        return getString(resId);
    }

    /**
     * requestType is a context menu group, 1 to 3. Without storage permission, the method asks for
     * it, first through a rationale dialog when Android suggests one, using requestType as the
     * request code so onRequestPermissionsResult can map it back. With permission already granted,
     * it maps the group to a RingtoneManager type directly, for example 2 to TYPE_NOTIFICATION,
     * and clears the pending state.
     */
    private void requestRingtonePermission(int requestType, int position) {
        pendingType = requestType;
        pendingPosition = position;

        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE")
                != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                                                                    "android.permission.WRITE_EXTERNAL_STORAGE")) {

                showConfirmDialog(getString(R.string.file_save_permission_request),
                                  new DialogInterface.OnClickListener() {
                                      @Override
                                      public void onClick(DialogInterface dialog, int button) {
                                          switch (button) {
                                              case DialogInterface.BUTTON_POSITIVE:
                                                  // Uses pendingType, which equals requestType at this
                                                  // point, as the request code.
                                                  ActivityCompat.requestPermissions(
                                                          Audio604184.this, new String[]{
                                                                  "android.permission.WRITE_EXTERNAL_STORAGE"
                                                          }, pendingType);
                                                  break;
                                              case DialogInterface.BUTTON_NEGATIVE:
                                                  pendingType = -1;
                                                  pendingPosition = -1;
                                                  break;
                                              default:
                                                  pendingType = -1;
                                                  pendingPosition = -1;
                                          }
                                      }
                                  },
                                  new DialogInterface.OnCancelListener() {
                                      @Override
                                      public void onCancel(DialogInterface dialog) {
                                          pendingType = -1;
                                          pendingPosition = -1;
                                      }
                                  });
            } else {
                ActivityCompat.requestPermissions(this,
                                                  new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                                  requestType);
            }
        } else {
            // A requestType outside 1 to 3 sets nothing but still clears the pending state.
            switch (requestType) {
                case 1:
                    setItemAsSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setItemAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setItemAsSound(position, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingType = -1;
            pendingPosition = -1;
        }
    }

    /**
     * Codes 1 to 3 are the sound requests from requestRingtonePermission. An empty grantResults,
     * which happens when the request is interrupted, or a denial does nothing. The pending state
     * is cleared for every code, including codes passed to super.
     */
    @Override public void onRequestPermissionsResult(int requestCode, String permissions[],
                                                     int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
        pendingType = -1;
        pendingPosition = -1;
    }

    @Override public void onClick(View view) {
        if (view == null) {
            return;
        }

        int id = view.getId();
        if (id == R.id.play) {
            if (service != null) {

                // Play hands the service our playlist and starts it at the playlist's current
                // index, or at 0 when there is no playlist.
                service.setPlaylist(playlist);
                service.retryCount = 0;

                Intent intent = new Intent(service.getPlayAction(), null, this,
                                           service.getClass());
                intent.putExtra("net.mivorio.dev528355.app520497.extra.TRACK_INDEX",
                                playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("net.mivorio.dev528355.app520497.extra.PLAYER_TYPE", 0);
                startService(intent);

                getEventName();
                getString(R.string.Audio604184_activity_title);
                Analytics.logEvent("Audio", "Play", "Audio604184");
            }
        } else if (id == R.id.pause) {
            if (service != null) {
                startService(new Intent(service.getPauseAction(), null, this,
                                        service.getClass()));
            }
        } else if (id == R.id.stop) {
            if (service != null) {
                startService(new Intent(service.getStopAction(), null, this,
                                        service.getClass()));
            }
        } else if (id == R.id.prev) {
            // When the service is playing this playlist it moves to the previous track itself.
            // Otherwise only the local index moves and the rows are redrawn, with nothing played.
            if (isPlayingThisPlaylist()) {
                startService(new Intent(service.getPrevAction(), null, this,
                                        service.getClass()));
            } else if (playlist != null) {
                playlist.previous();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                startService(new Intent(service.getNextAction(), null, this,
                                        service.getClass()));
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // Any mode other than SEQUENTIAL counts as on, so a click turns it off.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                               getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                               getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Each click advances the cycle OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a
            // toast naming the new mode.
            Playlist.RepeatMode repeat = getRepeatMode();
            switch (repeat) {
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
     * A negative index, such as a row without an adapter position, is ignored.
     */
    @Override public final void onItemClick(int index) {
        if (index < 0) {
            return;
        }
        playTrack(index);

        getEventName();
        getString(R.string.Audio604184_activity_title);
        Analytics.logEvent("Audio", "Play", "Audio604184");
    }

    /**
     * The item id is the list position and the group id the action, as set by
     * onCreateItemContextMenu. Every handled group returns true. An id of -1 or an unknown group
     * goes to super.
     */
    @Override public boolean onContextItemSelected(MenuItem item) {

        int itemId = item.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        switch (groupId) {
            case 1:
                // Each sound entry first needs permission to write system settings and then the
                // storage permission. requestWriteSettingsPermission leads back into
                // requestRingtonePermission through onActivityResult.
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(groupId, itemId);
                    } else {
                        requestWriteSettingsPermission(groupId, itemId);
                    }
                }
                break;
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(groupId, itemId);
                    } else {
                        requestWriteSettingsPermission(groupId, itemId);
                    }
                }
                break;
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(groupId, itemId);
                    } else {
                        requestWriteSettingsPermission(groupId, itemId);
                    }
                }
                break;
            case 4:
                if (shareEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        final AudioItem selectedItem = playlist.getItem(itemId);
                        if (selectedItem != null) {
                            // Shares the row's title, artist, album, year and URI as plain text
                            // through the system chooser for ACTION_SEND.
                            String text = buildNowPlayingText(selectedItem);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, TrackLabels.getLabel(this,
                                                                                   trackIndex));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                           Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            case 6:
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        pendingTrackItem = audioItem;
                        // Shows progress dialog 3. Its onPrepareDialog starts the lookup for
                        // pendingTrackItem.
                        showDialog(3);
                    }
                }
                break;
            case 11:
                if (playlist != null) {
                    final AudioItem cacheItem = playlist.getItem(itemId);
                    // Download-then-play applies only to cacheable items that are not live
                    // streams.
                    if (cacheItem != null && cacheItem.isCacheable() && !cacheItem.type.isLiveStream()) {
                        // Two separate codes are drawn, one for each PendingIntent built below.
                        // PendingIntents that differ only in extras would otherwise resolve to the
                        // same token.
                        int requestCode = RequestCodes.next();

                        Intent action;

                        Playlist _playlist = playlist;
                        String title = cacheItem.title;

                        // The play intent names the track, player type 0, the playlist id and the
                        // manager's action prefix. It also carries a PendingIntent that reloads
                        // the saved playlist, so whoever fires the play intent can reach this
                        // playlist without the activity.
                        action = new Intent("net.mivorio.dev528355.app520497.audio.action.PLAY", null,
                                            this, AudioService.class);
                        action.putExtra("net.mivorio.dev528355.app520497.extra.TRACK_INDEX", itemId);
                        action.putExtra("net.mivorio.dev528355.app520497.extra.PLAYER_TYPE", 0);
                        if (_playlist != null) {
                            action.putExtra("net.mivorio.dev528355.app520497.extra.PLAYLIST_ID",
                                            _playlist.id);
                        }
                        action.putExtra("net.mivorio.dev528355.app520497.extra.PLAYLIST_MANAGER_PREFIX",
                                        Audio604184_PlaylistManager.getActionPrefix());

                        if (title != null && !title.isEmpty()) {
                            action.putExtra("net.mivorio.dev528355.app520497.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio604184_PlaylistManager.createLoadIntent(this,
                                                                                         "Audio604184_playlist.json");
                        action.putExtra("net.mivorio.dev528355.app520497.extra.PLAYLIST_LOAD_INTENT",
                                        PendingIntent.getService(this,
                                                                 RequestCodes.next(), loadIntent, 0));

                        PendingIntent playIntent =
                                PendingIntent.getService(this, requestCode, action, 0);

                        if (playIntent != null) {
                            // A bound cache service downloads directly. Otherwise a DOWNLOAD
                            // intent with AUTOPLAY set and the play PendingIntent is sent to start
                            // the service.
                            if (cacheService != null) {
                                cacheService.download(cacheItem.uri, false, true, playIntent);
                            } else {
                                Intent download =
                                        new Intent("net.mivorio.dev528355.app520497.AudioCache.action.DOWNLOAD", null,
                                                   getApplicationContext(), AudioCacheService.class);
                                download.putExtra("net.mivorio.dev528355.app520497.extra.FROM_URI", cacheItem.uri);
                                download.putExtra("net.mivorio.dev528355.app520497.extra.AUTOPLAY", true);
                                download.putExtra("net.mivorio.dev528355.app520497.extra.AUTOPLAY_INTENT",
                                                  playIntent);
                                startService(download);
                            }

                            getEventName();
                            getString(R.string.Audio604184_activity_title);
                            Analytics.logEvent("Audio", "Play", "Audio604184");
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                           Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case 12:
                if (playlist != null) {
                    final AudioItem cacheItem = playlist.getItem(itemId);
                    if (cacheItem != null && cacheItem.isCacheable() && !cacheItem.type.isLiveStream()) {

                        Intent intent;
                        // Without a binding, a DOWNLOAD intent with AUTOPLAY false is sent. With
                        // one, startDownload is called and break leaves the switch before
                        // startService.
                        if (cacheService == null) {
                            intent =
                                    new Intent("net.mivorio.dev528355.app520497.AudioCache.action.DOWNLOAD", null,
                                               getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("net.mivorio.dev528355.app520497.extra.FROM_URI", cacheItem.uri);
                            intent.putExtra("net.mivorio.dev528355.app520497.extra.AUTOPLAY", false);
                        } else {
                            cacheService.startDownload(cacheItem.uri);
                            break;
                        }
                        startService(intent);
                    }
                }
                break;
            case 13:
                // Cancelling needs the bound service. There is no intent fallback.
                if (playlist != null && cacheService != null) {
                    final AudioItem cacheItem = playlist.getItem(itemId);
                    if (cacheItem != null) {
                        cacheService.cancelDownload(cacheItem.uri);
                    }
                }
                break;
            case 14:
            case 15:
                playTrack(itemId);

                getEventName();
                getString(R.string.Audio604184_activity_title);
                Analytics.logEvent("Audio", "Play", "Audio604184");
                break;
            case 16:
                if (service != null && playlist != null) {
                    // Pause, like stop in group 17, acts only on the row that is the current track
                    // of the playlist the service is playing.
                    if (playlist.matches(service.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        service.retryCount = 0;
                        service.setAutoStart(false);
                        Intent pause = new Intent(service.getPauseAction(), null, this,
                                                  service.getClass());
                        startService(pause);
                    }
                }
                break;
            case 17:
                if (service != null && playlist != null) {
                    if (playlist.matches(service.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        service.retryCount = 0;
                        service.setAutoStart(false);
                        Intent stop = new Intent(service.getStopAction(), null, this,
                                                 service.getClass());
                        startService(stop);
                    }
                }
                break;
            case 18:
                if (service != null && playlist != null) {
                    boolean doRefresh = false;
                    // For the current track of the playing playlist, this seeks to 0 and clears
                    // the stored progress in the cache. For another row, only the stored progress
                    // is cleared, which needs the cache service. Rows are redrawn only if
                    // something changed.
                    if (playlist.matches(service.getPlaylist()) && playlist.isCurrentIndex(itemId)) {

                        service.retryCount = 0;
                        service.setAutoStart(false);
                        service.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress2(playlist.getUri(itemId), 0);
                        }
                        doRefresh = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress2(playlist.getUri(itemId), 0);
                        doRefresh = true;
                    }
                    if (doRefresh) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:
                if (playlist != null) {
                    final AudioItem cacheItem = playlist.getItem(itemId);
                    if (cacheItem != null) {
                        Intent intent;
                        // Deleting uses the bound service when present, and break skips the
                        // intent. Otherwise a DELETE intent is sent.
                        if (cacheService == null) {
                            intent = new Intent("net.mivorio.dev528355.app520497.AudioCache.action.DELETE", null,
                                                getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("net.mivorio.dev528355.app520497.extra.FROM_URI", cacheItem.uri);
                        } else {
                            cacheService.deleteCachedFile(cacheItem.uri);
                            break;
                        }
                        startService(intent);
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * The playlist goes into the manager's static slot and a SAVE request follows. The
     * PLAYLIST_SAVED answer needs no handling.
     */
    private void savePlaylist() {

        Intent saveIntent =
                new Intent("net.mivorio.dev528355.app520497.Audio604184.PlaylistManager.action.SAVE", null, this,
                           Audio604184_PlaylistManager.class);
        saveIntent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.FILENAME",
                "Audio604184_playlist.json");
        Audio604184_PlaylistManager.setPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Creates the adapter on first use and afterwards only swaps its playlist, then restores the
     * saved scroll position. It finally consumes a pending auto-play if the service is already
     * bound, under the same conditions as onServiceConnected, so whichever of the two first sees
     * both a playlist and a service starts the track.
     */
    private void refreshList() {

        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            // Row layout for this list, passed to the adapter together with this activity in its
            // three listener roles.
            final int itemLayoutId = R.layout.audio_list_row_audio604184;
            recyclerView.setAdapter(
                    new PlaylistAdapter(this, this, this, playlist, itemLayoutId));
        } else {
            PlaylistAdapter adapter =
                    (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();

        if (playlist != null && service != null) {
            if (autoPlayTrack >= 0) {
                boolean isThisPlaylist = playlist.matches(service.getPlaylist());
                if (service.isPreparing() || (!service.isPlaying() && !service.isPaused())
                        || (service.isPaused() && !isThisPlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                boolean isThisPlaylist = playlist.matches(service.getPlaylist());
                if (service.isPreparing() || (!service.isPlaying() && !service.isPaused())
                        || (service.isPaused() && !isThisPlaylist)) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * The stored preference wins. loadRepeatMode returns null only when getPrefs returns null, and
     * only then are the playlist, the service and OFF tried in that order. A stored name that is
     * not a RepeatMode constant makes valueOf throw.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeat = loadRepeatMode();
        if (repeat == null) {
            repeat = playlist != null ? playlist.repeatMode :
                     service != null ? service.getRepeatMode() :
                     Playlist.RepeatMode.OFF;
        }
        return repeat;
    }

    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode repeat = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // The default OFF name means a missing entry yields OFF rather than null.
            repeat = Playlist.RepeatMode.valueOf(
                    prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        return repeat;
    }

    /**
     * Same order as getRepeatMode: preference first, then playlist, service, and finally
     * SEQUENTIAL. An unknown stored name throws in valueOf.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = loadShuffleMode();
        if (mode == null) {
            mode = playlist != null ? playlist.shuffleMode :
                   service != null ? service.getShuffleMode() :
                   Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(
                    prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return mode;
    }

    private SharedPreferences getPrefs() {
        return getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    }

    @Override protected final String getActivityTitle() {
        return getString(R.string.Audio604184_activity_title);
    }

    @Override protected final void setContentLayout() {

        setContentView(R.layout.audio_main);
    }

    /**
     * Builds the controls and list, restores the saved dialog and refresh state, then obtains the
     * playlist by loading, building or taking the manager's copy. It ends by setting up the volume
     * stream, the banner and the colors. Binding and receivers wait for onStart.
     */
    @Override public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Audio604184_activity_title);

        // The music_controls stub is inflated at once. NO_ID as inflated id keeps the id that the
        // inflated layout defines.
        ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            musicControlsStub.setInflatedId(View.NO_ID);
            View inflatedView = musicControlsStub.inflate();
            if (inflatedView == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }

        // Every control button reports to onClick on this activity.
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

        final ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        final ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        final ImageButton shuffleIndicator =
                (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }
        final ImageButton repeatIndicator =
                (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        // The layout must contain R.id.recycler. It is used without a null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Adapter changes do not resize the RecyclerView itself, so it can skip relayout of its
        // own bounds.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        boolean trackInfoPending;

        if (savedInstanceState != null) {
            // trackInfoPending is true if the info dialog was showing or a lookup was still
            // waiting for its item when the state was saved.
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                trackInfoPending = true;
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

            // Restoring refreshInProgress lets onCreateOptionsMenu start the indicator again once
            // the refresh item exists.
            refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }

        Intent intent = getIntent();
        if (intent != null) {
            // A track index to start playing automatically; -1 when the extra is absent.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // When the manager is idle, the activity decides for itself. An expandable playlist is
        // requested from the manager, and a plain one is built here from the four resource arrays.
        // When the manager is busy, its current playlist is taken as is, and the later broadcasts
        // deliver the result.
        if (!Audio604184_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable =
                    Playlist.isExpandable(this, R.array.Audio604184_track_types,
                                               R.array.Audio604184_track_files);
            if (playlistExpandable) {
                // The refresh action is kept only for expandable playlists. The following load
                // uses one day as the accepted age, or 0 to force a reload when the info dialog is
                // involved.
                refreshNeeded = true;
                /*
                 * Do a quiet load initially, but a forced load while track
                 * information is shown or being fetched.
                 */
                requestPlaylistLoad(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio604184/playlist_91";

                // The four arrays are parallel: entry i of files, titles, descriptions and types
                // describes track i.
                expander = expander.fromResources(this,
                                                  R.array.Audio604184_track_files,
                                                  R.array.Audio604184_track_titles,
                                                  R.array.Audio604184_track_descriptions,
                                                  R.array.Audio604184_track_types
                );
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                this.playlist = expander.build();
                refreshList();
            }
        } else {
            // After recreation, playlistExpandable and refreshNeeded already came from the saved
            // state, so they are only computed on a fresh start.
            if (savedInstanceState == null) {
                playlistExpandable =
                        Playlist.isExpandable(this, R.array.Audio604184_track_types,
                                                   R.array.Audio604184_track_files);
                refreshNeeded = playlistExpandable;
            }
            this.playlist = Audio604184_PlaylistManager.getPlaylist();
            // The manager may not have a playlist yet. The list is then filled when its broadcast
            // arrives.
            if (this.playlist != null) {
                refreshList();
            }
            if (Audio604184_PlaylistManager.isExpanding(this)) {
                startProgress();
            }
        }

        // Hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 asks applyThemeColor for the theme's toolbar text color.
        applyThemeColor(-1);
    }

    @Override public void onStart() {

        super.onStart();

        // Bound with the START action and player type 0. bindRequested is set first so a second
        // onStart before the connection does not bind again.
        playerMode = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("net.mivorio.dev528355.app520497.audio.action.START", null, this,
                                       AudioService.class);
            intent.putExtra("net.mivorio.dev528355.app520497.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound once per start. cacheBound is set immediately so onStop
        // unbinds even if the connection never arrived.
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
            cacheBound = true;
        }

        if (broadcastReceiver == null) {
            // Receivers are registered with LocalBroadcastManager, so they receive only broadcasts
            // sent inside this app's process.
            IntentFilter filter =
                    new IntentFilter("net.mivorio.dev528355.app520497.broadcast.STATE_CHANGED");
            filter.addAction("net.mivorio.dev528355.app520497.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("net.mivorio.dev528355.app520497.broadcast.POSITION_CHANGED");
            filter.addAction("net.mivorio.dev528355.app520497.broadcast.TRACK_CHANGED");
            filter.addAction("net.mivorio.dev528355.app520497.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastReceiver = new AudioServiceReceiver();
            if (broadcastReceiver != null) {
                broadcastManager.registerReceiver(broadcastReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("net.mivorio.dev528355.app520497.SetRingtoneService.RINGTONE_SET");
            filter.addAction("net.mivorio.dev528355.app520497.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("net.mivorio.dev528355.app520497.Audio604184.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("net.mivorio.dev528355.app520497.Audio604184.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("net.mivorio.dev528355.app520497.Audio604184.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("net.mivorio.dev528355.app520497.Audio604184.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("net.mivorio.dev528355.app520497.Audio604184.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // If the service is not connected yet, this shows the idle state, and onServiceConnected
        // refreshes it again.
        updatePlaybackUi();
    }

    /**
     * When returning to an expandable playlist, the banner is refreshed. A playlist the manager
     * left EXPANDED is expanded again, and a SAVED one is reloaded if up to one day old.
     */
    @Override protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio604184_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                requestPlaylistLoad(86400000L);
            }
        }
    }

    /**
     * The share action is shown in the bar. The refresh action stays only when refreshNeeded, and
     * a refresh requested before the menu existed is started now. Dropping the refresh item sets
     * refreshItem to null so startProgress defers again.
     */
    @Override public boolean onCreateOptionsMenu(Menu menu) {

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
        } else {
            menu.removeItem(R.id.share);
        }

        if (refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshInProgress) {
                startProgress();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.createOptionsMenu(inflater, menu);
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
     * opens.
     */
    @Override public boolean onPrepareOptionsMenu(Menu menu) {

        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeItem != null) {
            SubMenu subMenu = shuffleModeItem.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int itemId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off :
                             R.id.shuffle_mode_on;
                MenuItem modeItem = subMenu.findItem(itemId);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }

        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null) {
            SubMenu subMenu = repeatModeItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int itemId;
                switch (repeatMode) {
                    // default shares the OFF case, so an unexpected mode checks the OFF entry.
                    default:
                    case OFF:
                        itemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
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
     * handled set to false passes the item on to super after the local action. That is the case
     * for both shuffle entries and, when there is no playlist, for the repeat entries.
     */
    @Override public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            case R.id.refresh: {
                // The scroll position is saved first, so the refreshList after expansion returns
                // to it.
                saveListPosition();
                expandPlaylist();

                getEventName();
                getString(R.string.Audio604184_activity_title);
                Analytics.logEvent("Audio", "Refresh", "Audio604184");
                break;
            }

            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(mode, null);
            }
            handled = false;
            break;

            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(mode, null);
            }
            handled = false;
            break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
                    setRepeatMode(mode, null);
                    break;
                }
                handled = false;
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(mode, null);
                    break;
                }
                handled = false;
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(mode, null);
                    break;
                }
                handled = false;
                break;

            case R.id.stop:
                if (service != null) {
                    startService(new Intent(service.getStopAction(), null, this,
                                            service.getClass()));
                }
                break;

            case R.id.share: {
                String text = "";
                // The share text prefers the service's current title and URI, for example "T uri"
                // wrapped in the listening_to string. Failing that it uses the playlist's current
                // item, and as a last resort the label from TrackLabels.
                if (service != null && service.hasTrack()) {
                    String title = service.getCurrentTitle();
                    if (title != null && title.length() > 0 &&
                            !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }
                    final AudioItem currentItem = service.getCurrentItem();
                    if (currentItem != null && currentItem.hasUrl()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, TrackLabels.getLabel(this,
                                                                       trackIndex));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                break;
            }

            default:
                return super.onOptionsItemSelected(item);
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Builds "title (artist, album, year) uri", leaving out empty parts and the parentheses when
     * all three are empty. For example, title T with artist A and album B gives "T (A, B)".
     * Without a title the URI alone is used. The result is wrapped in the listening_to string.
     */
    private String buildNowPlayingText(AudioItem item) {

        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                text = title;
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if (hasArtist || hasAlbum || hasYear) {
                    text += " (";
                    if (hasArtist) {
                        text += artist;

                        if (hasAlbum) {
                            text += ", " + album;
                        }
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasAlbum) {
                        text += album;

                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasYear) {
                        text += year;
                    }
                    text += ")";
                }
                if (item.hasUrl()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += item.uri;
                }
            } else {
                String file = item.uri;
                if (file != null && file.length() > 0) {
                    text = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * False for null or for the same value as lastBadHtml. That stream URI is then shown with
     * empty info instead of being fetched again.
     */
    private boolean hasNewHtml(String html) {
        if (html == null || html.equals(lastBadHtml)) {
            return false;
        }
        return true;
    }

    /**
     * Acts only once the time view has been looked up. The label is forced visible because the
     * blink may have left it hidden.
     */
    private void stopBlinking() {
        if (blinkController != null && currentTimeView != null) {
            blinkController.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override public Object onRetainCustomNonConfigurationInstance() {
        // Flags that the activity is being retained across a configuration change. onPause resets
        // it.
        inConfigChange = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override public void onPause() {
        super.onPause();

        // Saved on every pause so the scroll position survives leaving the screen and the process
        // being stopped.
        saveListPosition();

        inConfigChange = false;
    }

    @Override public void onResume() {

        super.onResume();
    }

    // Toggles the current time display on each tick while playback is paused.
    private BlinkTimer blinkController =
            new BlinkTimer(new Runnable() {
                // textVisible alternates on each tick, so the label is shown and hidden on
                // successive ticks.
                @Override public void run() {
                    if (currentTimeView != null) {
                        int visibility;
                        if (textVisible) {
                            visibility = View.VISIBLE;
                        } else {
                            visibility = View.INVISIBLE;
                        }
                        currentTimeView.setVisibility(visibility);
                        textVisible = !textVisible;
                    }
                }
            });

    private boolean textVisible = false;

    /**
     * Tears down in order: save an expandable playlist unless the manager is already saving or
     * expanding, cancel the cache sync, unbind both services, unregister all three receivers, and
     * drop the cached views. onStart rebuilds all of it.
     */
    @Override public void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (!Audio604184_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }
        // Cancelled with interruption so the background loop's isCancelled checks stop it.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (cacheBound) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
        }

        // A bound or pending service is unbound. Clearing bindRequested lets onStart bind again.
        if (bindRequested || serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (broadcastReceiver != null) {
            broadcastManager.unregisterReceiver(broadcastReceiver);
            broadcastReceiver = null;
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
        // With seekBar null the progress chain stops reposting on its next tick.
        seekBar = null;

        stopProgress();
    }

    @Override public void onDestroy() {
        // The info lookup is cancelled here and not in onStop, so a lookup keeps running while the
        // activity is only stopped.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        service = null;
        // Stops the blink so its ticks do not continue after the activity is destroyed.
        blinkController.stop();
        super.onDestroy();
    }

    /**
     * The keys written here are read back in onCreate under the same names. The info dialog's
     * scroll offset is taken from its live view only while it is showing.
     */
    @Override public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (pendingTrackItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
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

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Every broadcast is ignored unless the service is playing this activity's playlist,
            // so a player busy with another list leaves this screen unchanged.
            String action = intent.getAction();

            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("net.mivorio.dev528355.app520497.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("net.mivorio.dev528355.app520497.extra.STATE");
                intent.getIntExtra("net.mivorio.dev528355.app520497.extra.PLAYER_TYPE", 0);
                // The STATE extra must hold a PlaybackState constant name. valueOf throws for any
                // other string and for null.
                AudioService.PlaybackState playbackState =
                        AudioService.PlaybackState.valueOf(state);
                switch (playbackState) {

                    case Preparing: {
                        if (service != null) {
                            setTrackTitle(service.getCurrentTitle());
                        }
                        // While preparing, the pause button already shows and the time restarts at
                        // "0:00".
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                    }
                    break;
                    case Stopped:
                        // On stop, a real title is blanked while the no_track placeholder stays.
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(
                                getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        // A full refresh also restarts progressUpdater, which stops reposting
                        // while not playing.
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkController != null) {
                            blinkController.start();
                        }
                        break;
                    default:
                        break;
                }

                // Rows are redrawn after every state change so each row reflects the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("net.mivorio.dev528355.app520497.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The broadcast position defaults to 0 and moves both the bar and the label.
                    int position =
                            intent.getIntExtra("net.mivorio.dev528355.app520497.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("net.mivorio.dev528355.app520497.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(
                    action)) {
                String text =
                        intent.getStringExtra("net.mivorio.dev528355.app520497.extra.NOW_PLAYING_TEXT");
                // An empty text shows the no_track placeholder. When the player is stopped and a
                // real title is showing, the title is blanked instead of updated.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (service != null && service.getPlaybackState() ==
                        AudioService.PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(
                            getString(R.string.no_track))) {
                        text = "";
                    }
                }
                setTrackTitle(text);
            } else if ("net.mivorio.dev528355.app520497.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("net.mivorio.dev528355.app520497.extra.ERROR_MESSAGE");
                // Service errors replace the title line with the message.
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("net.mivorio.dev528355.app520497.Audio604184.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the playlist is replaced. It is true when a service exists and
                // either holds no playlist or holds one matching the current list. With no service
                // it is false.
                boolean isThisPlaylist = true;
                if (service == null ||
                        service.getPlaylist() != null && !service.getPlaylist().matches(playlist)) {
                    isThisPlaylist = false;
                }

                /*
                 * When the playlist was loaded successfully, use it instead of
                 * the one expanded from resources.
                 */
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // A null result leaves the current list and UI unchanged.
                Playlist loaded = Audio604184_PlaylistManager.getPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // syncServicePlaylist first carries the service's current track into the new
                    // list. The explicit setPlaylist below then applies when the service was on
                    // this playlist or held none.
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The loaded list is saved again with the modes just applied.
                    savePlaylist();

                    if (isThisPlaylist) {
                        service.setPlaylist(playlist);
                        service.retryCount = 0;
                    }
                    updatePlaybackUi();

                    // Resumes the blink when the service sits paused on the newly loaded list.
                    if (service != null && isPlayingThisPlaylist() &&
                            service.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinkController != null) {
                            blinkController.start();
                        }
                    }
                }
            } else if ("net.mivorio.dev528355.app520497.Audio604184.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be loaded; expand it from resources.
                expandPlaylist();
            } else if ("net.mivorio.dev528355.app520497.Audio604184.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isThisPlaylist = true;
                if (service == null ||
                        service.getPlaylist() != null && !service.getPlaylist().matches(playlist)) {
                    isThisPlaylist = false;
                }

                /*
                 * When the playlist has been expanded, just reload it to the
                 * list field and refresh the list items.
                 */
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // Unlike the load path, nothing is saved here, because the EXPAND request already
                // asked the manager to save afterwards.
                Playlist expanded = Audio604184_PlaylistManager.getPlaylist();
                if (expanded != null) {
                    playlist = expanded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (isThisPlaylist) {
                        service.setPlaylist(playlist);
                        service.retryCount = 0;
                    }
                }
                // The refresh indicator stops even when the manager holds no expanded playlist.
                stopProgress();
            } else if ("net.mivorio.dev528355.app520497.Audio604184.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do here...
            } else if ("net.mivorio.dev528355.app520497.Audio604184.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra must be a PlaylistStatus constant name. Only ERROR_EXPANDING
                // leads to any action.
                String status =
                        intent.getStringExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus =
                            PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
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

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("net.mivorio.dev528355.app520497.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Nothing to do here...
            } else if ("net.mivorio.dev528355.app520497.SetRingtoneService.ERROR".equals(action)) {
                // Nothing to do here...
            }
        }
    }

    /**
     * The result code is not used. Returning from the write-settings screen re-checks the
     * permission itself and, if granted, continues a still-pending request with the storage
     * permission step. If it was not granted, the request is dropped.
     */
    @Override public void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingType != -1 && pendingPosition != -1) {
                    requestRingtonePermission(pendingType, pendingPosition);
                }
            } else {
                pendingType = -1;
                pendingPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Called before each showDialog. Dialog 2 is filled from the trackInfo fields, and dialog 3
     * starts a new lookup every time it is shown.
     */
    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);

        switch (dialogId) {
            case 2:

                // Filling needs both the showing flag and the inflated view. Otherwise the dialog
                // keeps whatever it last held.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        String title;
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            title = trackInfoTitle;
                        } else {
                            title = getString(R.string.track_has_no_title);
                        }
                        titleText.setText(title);
                    }

                    // Each optional section has a heading, a separator line and a text. All three
                    // are shown for a non-empty value and removed from layout with GONE otherwise.
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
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
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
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
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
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
                    TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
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
                    TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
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

                            // The scroll is restored in a posted runnable so it runs after the
                            // description has been laid out.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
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

            case 3:

                // Live streams go to StreamInfoTask, unless hasNewHtml rejects the URI, in which
                // case empty info is shown at once. Asset items go to AssetInfoTask with a file
                // descriptor, and everything else to RemoteInfoTask. The task is stored in
                // trackInfoTask so cancelling the dialog can stop it.
                if (pendingTrackItem != null) {
                    final AudioItem pendingItem = pendingTrackItem;

                    if (pendingItem.type.isLiveStream()) {
                        if (hasNewHtml(pendingItem.uri)) {
                            pendingTrackItem = pendingItem;
                            final StreamInfoTask.ResultListener pendingStreamHandler =
                                    new Audio604184_TrackInfoResultListener(this, pendingItem);

                            StreamInfoTask myStreamInfoTask =
                                    new StreamInfoTask(pendingStreamHandler);
                            trackInfoTask = myStreamInfoTask;
                            myStreamInfoTask.execute(new String[]{pendingItem.uri});
                        } else {
                            showTrackInfoOn(pendingItem, LoadResult.empty());
                        }
                    } else {
                        pendingTrackItem = pendingItem;
                        final TrackInfoListener pendingTrackInfoHandler =
                                new Audio604184_TrackInfoLoadedListener(this, pendingItem);
                        if (pendingItem.isAsset()) {
                            final AssetInfoTask myTrackInfoTask =
                                    new AssetInfoTask(pendingTrackInfoHandler);
                            trackInfoTask = myTrackInfoTask;
                            try {
                                String fileName = pendingItem.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                // A non-empty playlist folder is prefixed, so folder f and uri a
                                // give the asset path "f/a".
                                if (folder != null && !"".equals(folder)) {
                                    fileName = folder + "/" + fileName;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(fileName);

                                myTrackInfoTask.execute(new AssetFileDescriptor[]{afd});
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override public void run() {
                                            showTrackInfoOn(pendingItem, LoadResult.empty());
                                        }
                                    });
                                }
                            }
                        } else {
                            final RemoteInfoTask myTrackInfoTask =
                                    new RemoteInfoTask(pendingTrackInfoHandler);
                            trackInfoTask = myTrackInfoTask;
                            myTrackInfoTask.execute(new String[]{pendingItem.uri});
                        }
                    }
                } else {
                    // With no item to look up, for example after recreation without one, the
                    // progress dialog is removed in a posted runnable instead of during its own
                    // preparation.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override public void run() {
                                removeDialog(3);
                            }
                        });
                    }
                }
                break;
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                LayoutInflater factory = LayoutInflater.from(this);
                // Inflated without a parent because the AlertDialog hosts it. It is kept in
                // trackInfoView for onPrepareDialog and onSaveInstanceState.
                trackInfoView =
                        factory.inflate(R.layout.audio_track_info, null);
                dialog =
                        new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView)
                                                     .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                                         @Override
                                                         public void onClick(
                                                                 DialogInterface di,
                                                                 int i) {

                                                             // OK and cancel both clear showingTrackInfo, so a
                                                             // later recreation does not show the dialog again.
                                                             showingTrackInfo = false;
                                                         }
                                                     })
                                                     .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                                         @Override
                                                         public void onCancel(
                                                                 DialogInterface di) {

                                                             showingTrackInfo = false;
                                                         }
                                                     })
                                                     .create();

                break;
            case 3:

                // An indeterminate spinner while info loads. Cancelling it cancels the task and
                // removes the dialog, so the next showDialog(3) builds a new one and starts a new
                // lookup. This happens only if a task is still set.
                ProgressDialog getTrackInfoDialog = new ProgressDialog(this);
                dialog = getTrackInfoDialog;
                getTrackInfoDialog.setMessage(getString(R.string.getting_track_info));
                getTrackInfoDialog.setIndeterminate(true);
                getTrackInfoDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override public void onCancel(DialogInterface di) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /** The lookup is over: no task runs and no item waits for its info. */
    void clearTrackInfoTask() {
        trackInfoTask = null;
        pendingTrackItem = null;
    }

    void resetTrackInfoScroll() {
        // Makes the next info dialog open at the top.
        trackInfoScrollY = 0;
    }

    /** The info dialog is built afresh for the new values. */
    void discardTrackInfoDialog() {
        removeDialog(2);
    }

    /**
     * The lookup state is cleared at once. The dialog switch is posted to the main-thread handler:
     * remove the progress dialog, fill the fields, reset the scroll and show dialog 2.
     * showTrackInfo runs before showDialog(2) so the onPrepareDialog call reads the new values.
     */
    void showTrackInfoOn(final AudioItem item, final LoadResult trackInfo) {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override public void run() {

                    removeDialog(3);
                    showTrackInfo(item, trackInfo);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    hasNewHtml(item.uri);
                }
            });
        }
    }

    void showTrackInfo(AudioItem item, LoadResult trackInfo) {

        // LoadResult.empty() is compared by reference. That result, or null, yields just the item
        // title and an empty stream section.
        if (trackInfo != null && trackInfo != LoadResult.empty()) {
            String delimiter = System.getProperty(
                    "line.separator");

            // A non-empty song title is appended after a blank line, giving for example "Station",
            // an empty line, then "Song".
            trackInfoTitle =
                    trackInfo.getSongTitle().length() > 0 ?
                    item.title + delimiter + delimiter + trackInfo.getSongTitle()
                    : item.title;

            // Five lines: online or offline status (online is any non-zero value), current and
            // unique listeners, peak, maximum and bitrate, each from a format string.
            trackInfoShoutcast = getString(
                    trackInfo.online != 0 ? R.string.metadata_status_online :
                    R.string.metadata_status_offline) +
                    delimiter + getString(R.string.metadata_current_listeners,
                                          Integer.valueOf(trackInfo.currentListeners),
                                          Integer.valueOf(trackInfo.uniqueListeners)) +
                    delimiter + getString(R.string.metadata_peak_listeners,
                                          Integer.valueOf(trackInfo.peakListeners)) +
                    delimiter + getString(R.string.metadata_max_listeners,
                                          Integer.valueOf(trackInfo.maxListeners)) +
                    delimiter + getString(R.string.metadata_bitrate, Integer.valueOf(trackInfo.bitrate));
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        // Artist, album and year are set empty, so onPrepareDialog hides those sections, while the
        // description comes from the item.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    @Override public final void refreshAds() {
        super.refreshAds();
        // The banner is reloaded into the same container used by onCreate.
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    private void resetSeekBar() {
        // Used by the Stopped broadcast, when seekBar may have been cleared by onStop, so it is
        // looked up again first.
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    // Hands the newly loaded playlist to the service, keeping its current track when it is the same list.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Both callers have already assigned newPlaylist to the playlist field, so isEqualTo
        // compares the service's list with the new one. An equal list keeps the new list's index.
        // A list that does not match at all makes the method return without changing the service.
        // Otherwise the service's current index is kept if it still points at the playing item,
        // else the item is searched by identity and then by URI, for example found at 5 after a
        // reorder.
        if (service != null && newPlaylist != null) {
            Playlist servicePlaylist = service.getPlaylist();
            if (servicePlaylist != null) {
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index),
                            service.getCurrentItem())) {
                        AudioItem currentItem = service.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes the service's playback state. The service then receives it
                // and its retry counter restarts.
                newPlaylist.playerState = service.getPlaybackState();
            }
            service.setPlaylist(newPlaylist);
            service.retryCount = 0;
        }
    }

    /**
     * True only when the cache service is bound, the name is non-empty and a file exists at the
     * path the service gives for it.
     */
    private boolean isCacheFileAvailable(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    // Brings the cache states of the playlist items in line with the cached files and the player.
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set by the cache connection before execute. The background code reads the activity's
         * fields directly.
         */
        Audio604184 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            // The playlist and service are read once at the start. A playlist swapped while the
            // task runs is not seen.
            Playlist currentPlaylist = activity.playlist;
            AudioService player = activity.service;
            boolean changed = false;
            if (currentPlaylist != null && activity.cacheService != null) {
                boolean storageAvailable = CacheSettings.isEnabled();
                boolean downloadAllowed = CacheSettings.isAutoDownloadEnabled();
                if (player != null) {
                    boolean playingThis = currentPlaylist.matches(player.getPlaylist());
                    // When the service is playing another list, the empty item stands in, and
                    // playingThis also gates every use of isCurrent below.
                    AudioItem currentItem = playingThis ? player.getCurrentItem() : AudioItem.empty();
                    int count = currentPlaylist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = currentPlaylist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrent = item.matches(currentItem);
                            if (activity.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                // A row marked downloaded whose file is missing, or whose caching
                                // is disabled, loses the mark. A row in state DOWNLOADED without
                                // the mark gets the mark if its file exists, and is reset to NONE
                                // otherwise.
                                if (cacheItem.downloaded) {
                                    if (!(storageAvailable && activity.isCacheFileAvailable(cacheItem.fileName))) {
                                        activity.cacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && activity.isCacheFileAvailable(cacheItem.fileName)) {
                                        activity.cacheService.setDownloaded(uri, true);
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued rows start downloading when auto download is enabled and
                                // the item is cacheable and not a live stream.
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        activity.cacheService.startDownload(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING
                                        || state == CacheItem.CacheState.STREAMING) && (!playingThis || !isCurrent)) {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The service's current row gets STREAMING, PLAYING or PAUSED from the
                            // player. If it is neither playing nor paused, continue leaves its
                            // state unchanged.
                            if (playingThis && isCurrent) {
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
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a player only the downloaded flags are reconciled. Rows already
                    // consistent are skipped with continue, so changed stays false for them.
                    int count = currentPlaylist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = currentPlaylist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    if (storageAvailable && activity.isCacheFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.cacheService.setDownloaded(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && activity.isCacheFileAvailable(cacheItem.fileName)) {
                                        activity.cacheService.setDownloaded(uri, true);
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            // The flag is boxed to Boolean for onPostExecute.
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // Runs on the main thread after the loop. Rows are redrawn only if at least one cache
            // state was written and the task was not cancelled.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

}
