/*
 * Runs a playlist screen whose rows, buttons and seek bar follow AudioService, while
 * AudioCacheService handles downloads and cached-file records. A playlist is either built straight
 * from resource arrays or handed over by Audio604219_PlaylistManager after a LOAD or EXPAND
 * intent. In that case the object passes through the manager's static holder and its arrival is
 * signalled by a local broadcast. onStart binds both services and registers three receivers, and
 * onStop saves, unbinds and unregisters them. Track info follows a fixed chain: a context-menu
 * choice stores the item, dialog 3 starts a lookup in onPrepareDialog, and applyLoadResult
 * replaces it with dialog 2.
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

import net.mivorio.dev528355.app520497.Playlist.AdvanceReason;
import net.mivorio.dev528355.app520497.Playlist.ExpandMode;
import net.mivorio.dev528355.app520497.Playlist.PlaylistExpander;
import net.mivorio.dev528355.app520497.Playlist.RepeatMode;
import net.mivorio.dev528355.app520497.Playlist.ShuffleMode;

/**
 * This is the audio player screen. It shows a playlist, binds to AudioService for playback, and
 * asks the playlist manager service to load, expand and save the playlist. The service and the
 * manager both report back through local broadcasts.
 */
public class Audio604219 extends MivorioActivity implements
        View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {
    private static boolean flagSet = true;
    /**
     * One policy object is shared by every instance of the screen. shouldShowAds asks it, passing
     * the string "none", whether ads may appear.
     */
    private static AdPolicy adHelper = new AdPolicy();

    // Controls
    private Toast toast = null;
    /**
     * This holds the refresh action only when needRefreshAction is true, from onCreateOptionsMenu
     * on. startRefreshAnimation and stopRefreshAnimation test it for null before touching its
     * action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * Found once in onCreate. The broadcast receivers, playTrack and the prev and next buttons
     * call getAdapter on it directly, so it must exist before any of them run.
     */
    protected RecyclerView recyclerView;
    /**
     * Read by saveListPosition and used by restoreListPosition. Both work with a row index rather
     * than a pixel offset.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * Looked up lazily and kept. updatePlayPauseButtons toggles it against pauseButton so only one
     * of the two is visible at a time.
     */
    private ImageButton playButton;
    /**
     * Inflated when dialog 2 is first created and reused while that dialog exists. onPrepareDialog
     * fills it and onSaveInstanceState reads its scroll view; both skip their work while it is
     * null.
     */
    private View trackInfoView;
    /**
     * Cached title view. playTrack and onStop set it back to null so setTrackTitle finds the view
     * again on its next call.
     */
    private TextView titleView;
    /**
     * Looked up lazily by setCurrentTimeText. The blink timer and stopTimeBlink change its
     * visibility but never replace it.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Looked up again on every refreshPlaybackUi and set to null in onStop. Its progress and
     * maximum use the same units as the service's getPosition and getDuration.
     */
    private SeekBar seekBar;
    private ImageButton pauseButton;

    // This is the "now playing" text.
    private String currentStatusText;

    // Getting metadata
    private PendingTask metadataLoader;

    // Track info dialog
    boolean trackInfoShown;
    /**
     * The six track info strings starting here are what dialog 2 displays. setTrackInfo fills them
     * after a lookup, onCreate restores them, and onSaveInstanceState saves them under the
     * TrackInfo keys.
     */
    String title;
    String album;
    String artist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * Scroll offset of the info dialog's ScrollView, applied through a posted scrollTo. It is
     * reset to 0 whenever new info arrives, so fresh text opens at the top.
     */
    int trackInfoScrollY;
    /**
     * Set by context-menu group 6 before showDialog(3) and read by onPrepareDialog to start the
     * lookup. It is cleared when the lookup ends, fails or is cancelled. While it is non-null it
     * is saved, and onCreate then holds back the playlist load.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The lookup started by dialog 3, kept so that cancelling the wait dialog or destroying the
     * activity can cancel it. applyLoadResult and resetTrackDialog set it to null once it has
     * finished.
     */
    TrackInfoTask trackInfoTask;
    /**
     * This holds the stream uri that isHtmlChanged compares against. It is saved and restored
     * across recreation.
     */
    volatile String lastBadHtml;

    /**
     * Asks for track 0 to play once both a playlist and the service exist. The service connection
     * and setupRecyclerAdapter each check it and clear it after acting.
     */
    private boolean autoPlayPending;
    private boolean retainingInstance;
    /**
     * -1 means no ringtone, notification or alarm request is pending.
     */
    private int pendingRequestCode = -1;
    /**
     * Row index that goes with pendingRequestCode. The two are always set together and reset to -1
     * together, so either being -1 means nothing is pending.
     */
    private int pendingTrackIndex = -1;
    /**
     * Records that bindService was called for audioConnection before its callback arrives. It
     * stops onStart and playTrack from binding twice, and makes onStop unbind even if the
     * connection never completed.
     */
    private boolean serviceBindRequested;
    /**
     * Null until onServiceConnected runs, and set back to null in onDestroy.
     */
    private AudioService audioService;
    /**
     * True only between onServiceConnected and either onServiceDisconnected or onStop.
     */
    private boolean serviceBound = false;

    /**
     * Last primary colour given to applyColors, used as the music controls background.
     */
    private int backgroundColor;
    /**
     * Tint for the play, pause, prev and next buttons and for the title and time labels, until
     * applyThemeColors replaces it.
     */
    private int accentColor = 0xDFFFFFFF;
    /**
     * Tint for the shuffle and repeat indicators in their default state. applyThemeColors first
     * sets it to accentColor, then to the toolbar theme's secondary text colour when a toolbar
     * theme exists.
     */
    private int indicatorColor = 0xDFFFFFFF;

    /**
     * Refreshed from PodcastPreferences each time onStart runs.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Present once the cache binding has connected. Context-menu actions call it directly when
     * present; otherwise they start the service with an intent carrying the same request.
     */
    private AudioCacheService audioCacheService;
    /**
     * Set true as soon as bindService is called in onStart, not when the connection completes, so
     * onStop unbinds exactly once per bind.
     */
    private boolean cacheServiceBound;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is set for expandable
     * playlists and saved across recreation, so the menu matches after a rotation.
     */
    private boolean needRefreshAction;
    /**
     * True when the resource arrays describe a playlist that the manager has to expand. It gates
     * the save in onStop and the reload in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * The reconciliation task started by the cache connection. onStop cancels it before the cache
     * service is unbound.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Each receiver field is non-null exactly while its receiver is registered. onStart creates
     * and registers it, and onStop unregisters it and sets the field back to null.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Fetched in onCreate. Every register and unregister call in onStart and onStop goes through
     * this one instance.
     */
    private LocalBroadcastManager localBroadcastManager;

    // Context menu and share options
    private boolean showRingtoneItem = true;
    /**
     * These flags start true and are not changed in this class. They decide which context-menu
     * entries and share actions are offered and accepted.
     */
    private boolean showNotificationItem = true;
    private boolean showAlarmItem = true;
    private boolean showShareItem = true;
    private boolean showShareMenu = true;
    /**
     * The visibility the blink timer applies on its next tick.
     */
    private boolean timeVisible = false;
    /**
     * Created on the thread that constructs the activity, so runnables posted to it run there.
     * Lookup callbacks use it to move dialog changes out of the callback itself.
     */
    private final Handler handler = new Handler();
    /**
     * This is the display rotation read in onCreate, or -1 if no display was returned.
     */
    private int lastDisplayRotation = -1;

    // Initial play position passed in from another activity
    private int requestedAutoPlayTrack = -1;
    /**
     * Remembers a refresh animation requested before the menu item existed. It is saved under
     * StartProgressWhenActionReady and cleared when the animation starts or stops.
     */
    private boolean refreshAnimating;

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // Playlist
    private Playlist playlist;

    // Track index used for the fallback share label.
    int lastTrackIndex = -1;

    // Services
    private ServiceConnection audioConnection = new ServiceConnection() {
        // A disconnect only clears serviceBound. audioService keeps its reference, and onStop
        // still unbinds because serviceBindRequested stays set.
        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }

        // Runs after the bind from onStart or playTrack, and the order of steps matters. The UI is
        // synced first, then the two playlists are reconciled, then any pending auto-play runs
        // against the final playlist. The indicators are redrawn last.
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder is expected to be a ServiceBinder. The service is read through its
            // reference field, so audioService can still be null; every later step here checks it
            // again.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;

            // Bring player UI into sync with state of the audio service.
            refreshPlaybackUi();

            // A service already paused on this playlist sends no new Paused broadcast, so the
            // blinking time is started here instead.
            if (audioService != null && isCurrentPlaylistPlaying() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }

            // If there is a service playlist, make sure it matches the current playlist.
            if (playlist != null && audioService != null) {
                // A service with no playlist, or an empty one, takes this activity's playlist
                // without starting playback. A service holding a different playlist is left alone,
                // so whatever it plays keeps playing.
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    // retryCount is reset and auto-start switched off each time this screen hands
                    // the service a playlist. playTrack and the context-menu actions do the same.
                    audioService.retryCount = 0;
                    audioService.setAutoStart(false);
                } else {
                    // When both describe the same playlist, the activity adopts the service's
                    // instance. Current index, playback state and modes then live in one object,
                    // and the adapter is pointed at it too.
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;

                        audioService.retryCount = 0;
                        audioService.setAutoStart(false);

                        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(servicePlaylist);
                        }
                    }
                }


                // If we loaded an initial position, handle it now.
                if (requestedAutoPlayTrack >= 0) {
                    // isSameAs is checked after the adoption above, so a playlist just replaced by
                    // the service's instance counts as the service's playlist.
                    boolean isServicePlaylist = playlist.isSameAs(audioService.getPlaylist());
                    // Example: a requested track 3 plays when the service is idle, or when it is
                    // paused on some other playlist. If the service is paused on this playlist or
                    // is playing anything, the request is dropped and current playback continues.
                    if (audioService.isIdle() || (audioService.isPaused() && !isServicePlaylist)) {
                        playTrack(requestedAutoPlayTrack);
                    }
                    // The request is consumed here either way, so setupRecyclerAdapter cannot act
                    // on it a second time.
                    requestedAutoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    // Pending auto-play starts at row 0 without the idle or paused checks used for
                    // a requested track.
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // The playlist may now be the service's instance, so both indicators are redrawn from
            // the modes it carries.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }
    };

    /**
     * Connects the cache service, points it at its current file, and starts one reconciliation
     * pass over the playlist's cached items.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Clearing the flag here means onStop will not unbind a connection the system has
            // already dropped.
            cacheServiceBound = false;
            // The metadata loader is dropped together with the binding.
            metadataLoader = null;
        }

        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The service object is read through the binder's reference, in the same way as the
            // audio service.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheServiceBound = true;

            // setCurrentFile runs before mergeAndDelete, and both run before the sync task starts,
            // so the task works on the service's state after both calls.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio604219_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            // The activity is handed over through a field, not the constructor. It must be set
            // before execute because doInBackground reads it at once.
            cacheSyncTask.activity = Audio604219.this;
            cacheSyncTask.execute();
        }
    };

    /**
     * refreshMenuItem is null until onCreateOptionsMenu runs, and stays null when no refresh
     * action is needed. The flag remembers the request so the menu can start the animation once
     * the item exists. It is also kept across recreation under "StartProgressWhenActionReady".
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            // Clearing the flag after starting means onCreateOptionsMenu will not start the
            // animation a second time.
            refreshAnimating = false;
        } else {
            // Start it once the menu item exists.
            refreshAnimating = true;
        }
    }

    /**
     * Collapses the refresh action if it exists. Called when expansion ends or fails, and from
     * onStop.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        // The flag is cleared even without a menu item, so a deferred start cannot fire later.
        refreshAnimating = false;
    }

    /**
     * Rebuilds the seek bar, time labels, title and play/pause buttons from the service's state.
     * It is called after binding, on Playing broadcasts, after a loaded playlist, from playTrack
     * and from onStart. When the layout has no seek bar it changes nothing at all.
     */
    private void refreshPlaybackUi() {
        // Sync UI with service state
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // Ensure that the current playlist is really playing.
            if (audioService != null && isCurrentPlaylistPlaying()) {
                // Dragging is allowed only while the service holds this playlist; otherwise the
                // else branch disables the bar.
                seekBar.setEnabled(true);
                if (!audioService.hasTrack()) {
                    // With no track loaded only the progress is reset; the labels and title keep
                    // what they showed.
                    seekBar.setProgress(0);
                } else {
                    // The maximum is set before any progress, because SeekBar clamps progress to
                    // its current maximum and an old, shorter maximum would cut the position.
                    seekBar.setMax(audioService.getDuration());
                    // The title is only replaced when nothing meaningful is shown. An error or
                    // now-playing text set by a broadcast is not overwritten.
                    if (titleView == null || currentStatusText == null || currentStatusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getTrackTitle());
                    }

                    // The position is read once and used for both the bar and the label, so the
                    // two agree.
                    int position = audioService.getPosition();
                    String currentTimeText;
                    // A position or duration of -1 means the service cannot report one. Both are
                    // shown as 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        currentTimeText = TimeFormatter.format(position);
                    } else {
                        position = 0;
                        seekBar.setProgress(position);
                        currentTimeText = "0:00";
                    }
                    setCurrentTimeText(currentTimeText);

                    // Duration is read again here rather than reusing the value passed to setMax.
                    // A -1 becomes 0:00, as with the position.
                    int duration = audioService.getDuration();
                    String totalTimeText;
                    if (duration != -1) {
                        totalTimeText = TimeFormatter.format(duration);
                    } else {
                        totalTimeText = "0:00";
                    }
                    setTotalTimeText(totalTimeText);

                    // Each progress tick reposts itself only while the service is playing. After a
                    // pause or stop, this method or a Playing broadcast has to restart it.
                    if (audioService.isPlaying()) {
                        // Update the seekbar position every second
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }

                // A new listener replaces the old one on each refresh, so only one is ever
                // attached to the bar.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // fromUser excludes the setProgress calls made by the updater and by
                        // broadcasts. Only a drag on this activity's own playing playlist seeks
                        // the service, but the time label follows the thumb in every case.
                        if (fromUser && audioService != null) {
                            if (isCurrentPlaylistPlaying()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) { }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) { }
                });

                // audioService is non-null here because this branch requires it. The buttons then
                // follow whether the service is actually playing.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // A missing service, or one holding another playlist, returns every control to its
                // idle look: a disabled bar, 0:00 times, the no_track title and the play button.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTimeBlink();

                // Rows are redrawn so that none of them still shows a playing or paused state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Asks the manager to write the current playlist to Audio604219_playlist.json. Called from
     * onStop for expandable playlists and after every PLAYLIST_LOADED broadcast.
     */
    private void savePlaylist() {
        Intent intent = new Intent("net.mivorio.dev528355.app520497.Audio604219.PlaylistManager.action.SAVE", null, this, Audio604219_PlaylistManager.class);
        // The same file name is used by loadPlaylist and requestExpandPlaylist, so all three
        // requests concern one stored copy.
        intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.FILENAME", "Audio604219_playlist.json");
        // The intent only carries the file name. The playlist object itself goes through the
        // static holder, which must be set before the service is started.
        Audio604219_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    /**
     * Ends the paused-state blink. Both the timer and the time view must exist for the blink to
     * stop and the time to be shown again.
     */
    private void stopTimeBlink() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            // The blink may stop while the time is hidden, so the view is forced visible.
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    // Blinks the current time while playback is paused.
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        // Each tick is run by BlinkTimer. The Paused broadcast and the service connection start
        // it; stopTimeBlink and onDestroy stop it.
        @Override
        public final void run() {
            if (currentTimeView != null) {
                // timeVisible holds the state to apply on the next tick. Each tick flips it, so
                // the time alternates between shown and hidden.
                currentTimeView.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
                timeVisible = !timeVisible;
            }
        }
    });

    /**
     * Shared by refreshPlaybackUi and itself. Posting it on the seek bar ties each tick to that
     * view's handler.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            // This is a self-rescheduling loop at 1000 ms intervals. It ends on the first tick
            // where the service is not playing, or once the service or seek bar has gone.
            if (audioService != null && seekBar != null) {
                // Get the position directly from the service, since the seekbar estimate is based
                // on that value and we want to keep it in sync.
                int seekPosition = audioService.getPosition();
                String currentTimeText;
                if (seekPosition != -1) {
                    seekBar.setProgress(seekPosition);
                    currentTimeText = TimeFormatter.format(seekPosition);
                } else {
                    // A -1 position goes to setProgress unchanged, where the bar's lower bound
                    // holds it at 0, and the label reads 0:00.
                    seekBar.setProgress(seekPosition);
                    currentTimeText = "0:00";
                }
                setCurrentTimeText(currentTimeText);

                if (audioService.isPlaying()) {
                    // Update the seekbar position every second
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Receives the playback broadcasts of the audio service.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Handles playback broadcasts from the service. Every action returns at once when the
         * service holds another playlist, so playback of another playlist never changes this
         * screen.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // If the current playlist isn't the one playing, ignore messages from AudioService, which
            // has a different playlist.
            if (!isCurrentPlaylistPlaying()) {
                return;
            }

            // STATE_CHANGED carries the state name in the STATE extra. The cases below set
            // buttons, times and blink, and then the rows are redrawn.
            if ("net.mivorio.dev528355.app520497.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("net.mivorio.dev528355.app520497.extra.STATE");
                intent.getIntExtra("net.mivorio.dev528355.app520497.extra.PLAYER_TYPE", 0);
                // valueOf throws NullPointerException when the STATE extra is missing, and
                // IllegalArgumentException when it is not a PlaybackState name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                // Only the four handled states change controls; any other state just reaches the
                // row redraw below.
                switch (state) {
                    // Preparing means a track is about to start. The title comes from the service,
                    // progress and time restart at zero, and passing true shows the pause button
                    // straight away.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getTrackTitle());
                        }
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    // refreshPlaybackUi restarts the one-second progress loop, which stops itself
                    // on its first tick after playback ends.
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        break;

                    // The play button returns and the time blinks. The progress loop stops by
                    // itself on its next tick because the service is no longer playing.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;

                    case Stopped:
                        // onStop may have cleared the field, so the bar is looked up again before
                        // it is reset.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        // On stop the title is blanked, but a "no track" label stays so the idle
                        // text is not wiped.
                        String newStatusText = "";
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopTimeBlink();

                        // Example: if the title reads "Song X" it becomes empty; if it reads
                        // no_track it stays as it is.
                        if (currentStatusText != null && !currentStatusText.equals(getString(R.string.no_track))) {
                            setTrackTitle(newStatusText);
                        }
                        break;
                }

                // Rows are redrawn after every state change so each row matches the new playback
                // state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }


            } else if ("net.mivorio.dev528355.app520497.broadcast.POSITION_CHANGED".equals(action)) {
                // The SEEK_POSITION extra defaults to 0 when missing. The label follows the bar,
                // so both show the same time.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("net.mivorio.dev528355.app520497.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("net.mivorio.dev528355.app520497.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("net.mivorio.dev528355.app520497.extra.NOW_PLAYING_TEXT");
                // An empty now-playing text falls back to "no track". After a stop, a late
                // non-empty text is blanked, unless the title already reads "no track".
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null) {
                    // The service's current state is read directly rather than taken from the
                    // broadcast.
                    AudioService.PlaybackState state = audioService.getPlaybackState();
                    if (state == AudioService.PlaybackState.Stopped && currentStatusText != null &&
                            !currentStatusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }
                // Whatever text results, including an empty one, becomes currentStatusText through
                // setTrackTitle.
                setTrackTitle(nowPlayingText);
            } else if ("net.mivorio.dev528355.app520497.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("net.mivorio.dev528355.app520497.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("net.mivorio.dev528355.app520497.extra.ERROR_MESSAGE");
                // A broadcast without a message leaves the current title as it is.
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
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

    /**
     * Handles the manager's results. LOADED and EXPANDED both swap in the manager's playlist while
     * keeping the current repeat and shuffle choices. NOT_LOADED falls back to expanding from
     * resources, and ERROR only stops the refresh animation, for ERROR_EXPANDING.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("net.mivorio.dev528355.app520497.Audio604219.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // If audio service exists and is playing the same playlist, wait until track switches to it.
                boolean pendPlaylist = false;
                // pendPlaylist is judged against the old playlist, before the assignment below
                // replaces it. A service with no playlist also qualifies.
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist == null || servicePlaylist.isSameAs(playlist)) {
                        pendPlaylist = true;
                    }
                }

                // Save repeat/shuffle modes
                RepeatMode repeatMode = getRepeatMode();
                // Both modes are read before the swap, because getRepeatMode and getShuffleMode
                // can fall back to the playlist being replaced. The new playlist is then given
                // them.
                ShuffleMode shuffleMode = getShuffleMode();

                // The manager hands the playlist over through its static holder, not the intent. A
                // null holder leaves the screen unchanged.
                Playlist loadedPlaylist = Audio604219_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Set the service playlist
                    syncServicePlaylist(playlist);
                    // syncServicePlaylist has already run, so the new playlist carries the
                    // service's current index and playback state when the adapter draws its rows.
                    setupRecyclerAdapter();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Save the MRU copy of the playlist
                    savePlaylist();

                    // Save the playlist until the currently playing track changes
                    if (pendPlaylist) {
                        // audioService is known non-null here, since pendPlaylist is only set when
                        // the service exists.
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }

                    // The UI is refreshed after the service has the new playlist, so
                    // isCurrentPlaylistPlaying compares against it.
                    refreshPlaybackUi();
                    if (audioService != null && isCurrentPlaylistPlaying() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            } else if ("net.mivorio.dev528355.app520497.Audio604219.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With no saved copy available, the playlist is rebuilt from the resource arrays.
                requestExpandPlaylist();
            } else if ("net.mivorio.dev528355.app520497.Audio604219.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Update the UI.
                // If audio service exists and is playing the same playlist, wait until track switches to it.
                boolean pendPlaylist = false;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist == null || servicePlaylist.isSameAs(playlist)) {
                        pendPlaylist = true;
                    }
                }

                // Save repeat/shuffle modes
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();

                // Unlike PLAYLIST_LOADED, this path neither calls savePlaylist nor refreshes the
                // playback UI. The expand request already carries SAVE_AFTER_EXPANDING.
                Playlist loadedPlaylist = Audio604219_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Set the service playlist
                    syncServicePlaylist(playlist);
                    setupRecyclerAdapter();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Save the playlist until the currently playing track changes
                    if (pendPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }

                // The animation stops even when no expanded playlist was returned, so the refresh
                // action never keeps spinning.
                stopRefreshAnimation();
            } else if ("net.mivorio.dev528355.app520497.Audio604219.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("net.mivorio.dev528355.app520497.Audio604219.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws if the extra holds a name that is not a PlaylistStatus
                    // constant. Only ERROR_EXPANDING has an effect here; other statuses are
                    // ignored.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                    }
                }
            }
        }
    }

    /**
     * Callers assign playlist = loadedPlaylist before calling, so the field and the argument refer
     * to the same object here. The index search only runs when the service holds something other
     * than this exact playlist.
     */
    private void syncServicePlaylist(Playlist loadedPlaylist) {
        // With no service or no playlist nothing is done, and the service keeps whatever it has.
        if (audioService != null && loadedPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // An equal playlist skips the index search and only takes the service's playback
                // state.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    // Only an updated copy of the playing playlist replaces it.
                    if (!servicePlaylist.isSameAs(loadedPlaylist)) {
                        return;
                    }
                    // Find the new index which goes with the current track
                    int newIndex = servicePlaylist.getCurrentIndex();
                    // The service's own index is kept only when it is valid, the two lists match,
                    // and that index still holds the service's current item. Otherwise the current
                    // item is searched for in the loaded list, first as an item and then by uri.
                    // Example: if the playing item sits at row 7 of the loaded list, indexOf
                    // returns 7 and that becomes the current index.
                    if (newIndex == -1 || !servicePlaylist.matches(loadedPlaylist) || !AudioItem.areSame(servicePlaylist.getItem(newIndex), audioService.getCurrentItem())) {
                        AudioItem selectedItem = audioService.getCurrentItem();
                        if (selectedItem != null) {
                            newIndex = loadedPlaylist.indexOf(selectedItem);
                            if (newIndex == -1) {
                                newIndex = loadedPlaylist.indexOfUri(selectedItem.uri);
                            }
                        } else {
                            // Without a current item there is nothing to follow, so no new index
                            // is chosen.
                            newIndex = -1;
                        }
                    }
                    // A failed search gives -1, which isValidIndex rejects, so the loaded list
                    // keeps its own current index.
                    if (loadedPlaylist.isValidIndex(newIndex)) {
                        loadedPlaylist.setCurrentIndex(newIndex);
                    }
                }
                // Restore the playing state from the service
                loadedPlaylist.playerState = audioService.getPlaybackState();
            }
            // This is reached when the service has no playlist, or holds this one or a copy of it.
            // Only the return above leaves the service's playlist untouched.
            audioService.setPlaylist(loadedPlaylist);
            // The retry count starts again for the playlist just handed over.
            audioService.retryCount = 0;
        }
    }

    // Utility Methods
    private boolean isHtmlChanged(String uri) {
        // This is false for a null uri and for the uri stored in lastBadHtml. A live stream with
        // either uri skips the server query and shows empty info.
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * Null or empty text shows nothing.
     */
    private void showToast(final String string) {
        if (string != null && string.length() > 0) {
            // One Toast is reused, so quick repeated taps replace its text instead of queueing
            // several toasts.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(string);
                toast.show();
            }
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by its which argument. The
     * cancel listener covers a dismissal without either button.
     */
    private void showChoiceDialog(String message, DialogInterface.OnClickListener clickListener,
            DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Handle the write external storage permission request.
     *
     * @param requestCode
     * @param index
     */
    private void ensureStoragePermissionThenSet(int requestCode, int index) {
        // The request code and track index are stored because the permission answer arrives later,
        // in onRequestPermissionsResult or a dialog callback. Every exit path resets both to -1.
        pendingRequestCode = requestCode;
        pendingTrackIndex = index;
        // With the permission already granted, the sound is set at once below. Otherwise the path
        // depends on whether Android asks for a rationale first.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // The rationale dialog appears when the user has refused before. Its OK button repeats
            // the request with the same code.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation...
                showChoiceDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE: {
                                    // pendingRequestCode is read when the button is clicked, not
                                    // when the dialog was built.
                                    ActivityCompat.requestPermissions(Audio604219.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                    break;
                                }

                                default:
                                case DialogInterface.BUTTON_NEGATIVE:
                                    // Any button other than OK clears the pending request, exactly
                                    // as a cancel does.
                                    pendingRequestCode = -1;
                                    pendingTrackIndex = -1;
                                    break;
                            }
                        }
                    }, new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                        }
                    }
                );
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // Codes 1, 2 and 3 are ringtone, notification and alarm. The same numbers are the
            // context-menu group ids and the cases in onRequestPermissionsResult, so all three
            // places must stay in step.
            switch (requestCode) {
                // Example: requestCode 2 with index 5 calls setAsSound(5, TYPE_NOTIFICATION), and
                // then both pending values return to -1.
                case 1:
                    setAsSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setAsSound(index, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Looks the label up on first use and reuses it afterwards. A layout without the label ignores
     * the text.
     */
    private void setTotalTimeText(String timeString) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeString);
        }
    }

    /**
     * Always asks through a dialog first, since the grant happens on a system settings screen.
     * onActivityResult with request code 50 then resumes the request through
     * ensureStoragePermissionThenSet.
     */
    private void requestWriteSettingsPermission(int requestCode, int index) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = index;

        // Show an explanation...
        showChoiceDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE: {
                            // The package uri must name this app so the settings screen opens on
                            // its own write-settings switch. Request code 50 is matched in
                            // onActivityResult.
                            Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS, Uri.parse("package:net.mivorio.dev528355.app520497"));
                            startActivityForResult(intent, 50);
                            break;
                        }

                        default:
                        case DialogInterface.BUTTON_NEGATIVE:
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                            break;
                    }
                }
            }, new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                    // Cancelled.
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
            }
        );
    }

    /**
     * Same lazy lookup as setTotalTimeText, for the current position label.
     */
    private void setCurrentTimeText(String timeString) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeString);
        }
    }

    /**
     * Tints the player controls. Play, pause, prev, next, the title and both time labels take
     * accentColor, and the shuffle and repeat indicators take indicatorColor. onCreate calls it
     * with opaque white, and applyColors calls it with a given accent.
     */
    private void applyThemeColors(int newAccentColor) {
        // Opaque white is used as the "no colour given" value. In that case the accent comes from
        // the toolbar theme. If no toolbar theme is found, the previous accentColor stays.
        if (newAccentColor == 0xFFFFFFFF) {
            int toolbarThemeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeResId != 0) {
                newAccentColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarThemeResId));
                accentColor = newAccentColor;
            }
        } else {
            accentColor = newAccentColor;
        }
        indicatorColor = accentColor;

        // The indicator colour comes from the toolbar theme with the accent as its fallback.
        // Without a toolbar theme it equals the accent.
        int toolbarThemeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeResId != 0) {
            indicatorColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarThemeResId), accentColor);
        }

        // Each control is looked up and skipped when missing, so layouts without some of them
        // still work.
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        playView = (ImageView) findViewById(R.id.pause);
        if (playView != null) {
            playView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setTextColor(accentColor);
        }

        TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(accentColor);
        }

        playView = (ImageView) findViewById(R.id.prev);
        if (playView != null) {
            playView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        playView = (ImageView) findViewById(R.id.next);
        if (playView != null) {
            playView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        // The indicators get indicatorColor here. updateShuffleIndicator and updateRepeatIndicator
        // later choose between it and accentColor by mode.
        playView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (playView != null) {
            playView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }

        playView = (ImageView) findViewById(R.id.indicator_repeat);
        if (playView != null) {
            playView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }

        timeView = (TextView) findViewById(R.id.time_total);
        if (timeView != null) {
            timeView.setTextColor(accentColor);
        }
    }

    /////////////////////////////////////////////////////////////////////////////
    // Playlist Data context menu
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        // The item id carries the track index and the group id carries the action.
        // onContextItemSelected depends on both. An invalid index adds no entries at all.
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem selectedItem = playlist.getItem(index);
            if (selectedItem != null) {
                // The header is the track title. The track info entry, group 6, is only offered
                // when the item exists.
                menu.setHeaderTitle(selectedItem.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Ringtone
            if (showRingtoneItem && isPhone()) {
                // Ringtone needs a phone. setAsSound repeats this check, since the choice may
                // arrive after a permission round trip.
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }

            // Notification sound
            if (showNotificationItem) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }

            // Alarm sound
            if (showAlarmItem) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }

            // Share
            if (showShareItem) {
                // Group 4 shares the row; its handler builds the text from that row's item.
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Dispatches by group id, with the row index taken from the item id. Groups 1 to 4 and 6 come
     * from onCreateItemContextMenu; groups 11 to 19 are also handled here and read the index the
     * same way.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        final int index = item.getItemId();
        // -1 is the "no track" id. Such items go straight to the superclass.
        if (index != -1) {
            // handled starts true and only the default case clears it. Every known group is
            // therefore consumed, even when its flag or a missing playlist stops it from acting.
            boolean handled = true;
            switch (item.getGroupId()) {
                case 1:
                    // Ringtone
                    if (showRingtoneItem) {
                        // Write-settings is checked first and storage second. Example: with both
                        // granted, group 1 on row 3 ends in setAsSound(3, TYPE_RINGTONE) at once;
                        // without write-settings the user goes through the settings screen first.
                        if(canWriteSettings()){
                            // We can write settings.
                            ensureStoragePermissionThenSet(1, index);
                        }else {
                            requestWriteSettingsPermission(1, index);
                        }
                    }
                    break;

                case 2:
                    // Notification sound
                    if (showNotificationItem) {
                        if(canWriteSettings()){
                            // We can write settings.
                            ensureStoragePermissionThenSet(2, index);
                        }else {
                            requestWriteSettingsPermission(2, index);
                        }
                    }
                    break;

                case 3:
                    // Alarm sound
                    if (showAlarmItem) {
                        if(canWriteSettings()){
                            // We can write settings.
                            ensureStoragePermissionThenSet(3, index);
                        } else {
                            requestWriteSettingsPermission(3, index);
                        }
                    }
                    break;

                case 4:
                    // Share
                    if (showShareItem) {
                        // shareIntent stays null when no item is found, so only a toast appears.
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem selectedItem = playlist.getItem(index);
                            if (selectedItem != null) {
                                // Share
                                String text = getNowPlayingText(selectedItem);

                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to, TrackLabels.getLabel(this, lastTrackIndex));
                                }

                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;

                case 6:
                    // Show track info
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(index);
                        if (selectedItem != null) {
                            // The item is stored before showDialog(3) because onPrepareDialog
                            // reads this field to start the lookup.
                            pendingTrackInfoItem = selectedItem;
                            showDialog(3);
                        }
                    }
                    break;

                case 11:
                    // Cache track and play it when the download is done
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(index);
                        // Live streams and items that cannot be cached never reach the download
                        // paths.
                        if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.type.isLiveStream()) {
                            // Two separate request codes keep the play and reload pending intents
                            // apart. With flags 0, a matching pending intent that already exists
                            // is returned with its old extras.
                            int requestCode = RequestCodes.next();
                            // The PLAY intent built below is wrapped as autoPlayIntent and passed
                            // with the download request. It names the row, the playlist id and the
                            // manager's action prefix.
                            PendingIntent autoPlayIntent = null;
                            // Play the file when it downloads.
                            Intent intent = new Intent("net.mivorio.dev528355.app520497.audio.action.PLAY", null, this, AudioService.class);
                            intent.putExtra("net.mivorio.dev528355.app520497.extra.TRACK_INDEX", index);
                            intent.putExtra("net.mivorio.dev528355.app520497.extra.PLAYER_TYPE", 0);
                            Playlist filePlaylist = playlist;
                            if (filePlaylist != null) {
                                intent.putExtra("net.mivorio.dev528355.app520497.extra.PLAYLIST_ID", filePlaylist.name);
                            }
                            intent.putExtra("net.mivorio.dev528355.app520497.extra.PLAYLIST_MANAGER_PREFIX", Audio604219_PlaylistManager.getActionPrefix());
                            String title = selectedItem.title;
                            // An empty title is left out of the intent rather than sent as an
                            // empty extra.
                            if (title != null && !title.isEmpty()) {
                                intent.putExtra("net.mivorio.dev528355.app520497.extra.TITLE", title);
                            }
                            Intent playlistIntent = Audio604219_PlaylistManager.createLoadIntent(this, "Audio604219_playlist.json");
                            // The reload intent is bundled so the service can load the saved
                            // playlist file itself when the download finishes.
                            intent.putExtra("net.mivorio.dev528355.app520497.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), playlistIntent, 0));
                            autoPlayIntent = PendingIntent.getService(this, requestCode, intent, 0);

                            if (autoPlayIntent != null) {
                                // A bound cache service is called directly. Otherwise the request
                                // is sent as a DOWNLOAD intent that starts the service.
                                if (audioCacheService != null) {
                                    audioCacheService.download(selectedItem.uri, false, true, autoPlayIntent);
                                } else {
                                    // Start the cache service
                                    intent = new Intent("net.mivorio.dev528355.app520497.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("net.mivorio.dev528355.app520497.extra.FROM_URI", selectedItem.uri);
                                    intent.putExtra("net.mivorio.dev528355.app520497.extra.AUTOPLAY", true);
                                    intent.putExtra("net.mivorio.dev528355.app520497.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                    startService(intent);
                                }

                                getEventPrefix();
                                String activityTitle = getString(R.string.Audio604219_activity_title);
                                String label = "Audio604219";
                                Analytics.logEvent("Audio", "Play", label);
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;

                case 12:
                    // Queue Download
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(index);
                        if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.type.isLiveStream()) {
                            // A queued download carries no play intent and AUTOPLAY is false, so
                            // nothing is set to play when it finishes.
                            if (audioCacheService == null) {
                                // Start the cache service
                                Intent intent = new Intent("net.mivorio.dev528355.app520497.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("net.mivorio.dev528355.app520497.extra.FROM_URI", selectedItem.uri);
                                intent.putExtra("net.mivorio.dev528355.app520497.extra.AUTOPLAY", false);
                                startService(intent);
                            } else {
                                audioCacheService.downloadFile(selectedItem.uri);
                            }
                        }
                    }
                    break;

                case 13:
                    // Cancel download
                    if (playlist != null && audioCacheService != null) {
                        AudioItem selectedItem = playlist.getItem(index);
                        if (selectedItem != null) {
                            audioCacheService.cancelDownload(selectedItem.uri);
                        }
                    }
                    break;

                // Groups 14 and 15 both play the chosen row through playTrack.
                case 14:
                case 15:
                    // Play the track through the audio service.
                    playTrack(index);

                    // Tell Mivorio analytics that the user played media.
                    getEventPrefix();
                    String activityTitle = getString(R.string.Audio604219_activity_title);
                    String label = "Audio604219";
                    Analytics.logEvent("Audio", "Play", label);
                    break;

                case 16:
                    // Pause the track in the audio service.
                    if (audioService != null && playlist != null) {
                        // Pause and stop only act when this activity's playlist is the service's
                        // and the chosen row is playable. The command is sent as an intent to the
                        // service's own action, so the track index is not passed.
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            audioService.retryCount = 0;
                            audioService.setAutoStart(false);
                            // The intent is built from the service's own class and pause action,
                            // so startService reaches the running service.
                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());

                            startService(intent);
                        }
                    }
                    break;

                case 17:
                    // Stop Track from Audio Service.
                    if (audioService != null && playlist != null) {
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            audioService.retryCount = 0;
                            audioService.setAutoStart(false);
                            // Stop uses the same checks as pause, with the service's stop action.
                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;

                case 18:
                    // Reset Track
                    if (audioService != null && playlist != null) {
                        // serviceOK records whether any position was reset; only then are the rows
                        // redrawn.
                        boolean serviceOK = false;
                        // seekTo acts on whatever track the service is on. The index only gates
                        // the call and selects the cache entry. When another playlist is playing,
                        // only the stored position in the cache is reset.
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            audioService.retryCount = 0;
                            audioService.setAutoStart(false);

                            // Reset the track.
                            audioService.seekTo(0);
                            serviceOK = true;
                            if (audioCacheService != null) {
                                // The stored position can be reset too only when the cache service
                                // is bound.
                                String uri = playlist.getUri(index);
                                audioCacheService.setPlaybackPosition(uri, 0);
                            }
                        } else if (audioCacheService != null) {
                            String uri = playlist.getUri(index);
                            audioCacheService.setPlaybackPosition(uri, 0);
                            serviceOK = true;
                        }

                        // Redraw the list to update the progress of all tracks.
                        if (serviceOK) {
                            RecyclerView.Adapter adapterInterface = recyclerView.getAdapter();
                            if (adapterInterface != null) {
                                adapterInterface.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                case 19:
                    // Delete cache file
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            // A bound cache service deletes the file directly. Otherwise a DELETE
                            // intent starts the service.
                            if (audioCacheService == null) {
                                Intent intent = new Intent("net.mivorio.dev528355.app520497.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("net.mivorio.dev528355.app520497.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            } else {
                                audioCacheService.deleteFile(audioItem.uri);
                            }
                        }
                    }
                    break;

                // Unknown group ids fall through to the superclass.
                default:
                    handled = false;
            }

            if (handled) {
                return true;
            }
        }

        // Id -1 and unknown groups end here.
        return super.onContextItemSelected(item);
    }

    /**
     * Hands the chosen row to SetRingtoneService as a ringtone, notification or alarm sound. It is
     * called directly when permissions are already held, and from onRequestPermissionsResult with
     * pendingTrackIndex once they are granted.
     */
    private void setAsSound(int index, int type) {
        // The checks run in this order: storage mounted, playlist present, item present, not a
        // live stream, and no ringtone on a device without phone. Each failure shows its own
        // toast.
        if (isExternalStorageMounted()) {
            Playlist playlist = this.playlist;
            if (playlist != null) {
                AudioItem selectedItem = null;
                // An out-of-range index gives a null item and the could-not-get toast instead of
                // an exception.
                if (playlist.isValidIndex(index)) {
                    selectedItem = playlist.getItem(index);
                }
                if (selectedItem != null) {
                    // Live streams not allowed.
                    if (selectedItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    } else if (!isPhone() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        // Set the item asynchronously.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        // The item travels as a parcelable extra, as it does in
                        // onSaveInstanceState.
                        intent.putExtra("net.mivorio.dev528355.app520497.SetRingtoneService.AUDIO_ITEM", selectedItem);
                        // The playlist folder goes with the item so the service can find files
                        // stored under a subfolder.
                        intent.putExtra("net.mivorio.dev528355.app520497.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        // type is one of the three RingtoneManager constants; getSoundTypeName
                        // rejects any other when building the toasts.
                        intent.putExtra("net.mivorio.dev528355.app520497.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Sets the title text and records it in currentStatusText. The receivers and refreshPlaybackUi
     * decide when to call it.
     */
    private void setTrackTitle(String string) {
        // The text is stored even when the view is missing. Other code compares against
        // currentStatusText, and it is saved across recreation.
        currentStatusText = string;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(string);
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // Playlist Data code
    private void playTrack(int trackIndex) {
        // Plays trackIndex through the service using this playlist. It is used by row taps,
        // context groups 14 and 15, and pending auto-play. With no service, or no item at the
        // index, it returns without playing.
        if (playlist != null) {
            // The current index is set before the service is given the same playlist instance, so
            // the service starts from this track.
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The item is read through the adapter. With no adapter yet, or no item at that index,
        // nothing is played. The index above may already have changed.
        AudioItem selectedItem = playlistAdapter != null ? playlistAdapter.getItem(trackIndex) : null;
        if (selectedItem != null) {
            if (audioService != null) {
                // Start the track playing.
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;
                audioService.setAutoStart(false);

                // The index goes in the intent as well as into the playlist's current index, so
                // the service gets it both ways.
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("net.mivorio.dev528355.app520497.extra.TRACK_INDEX", trackIndex);
                startService(intent);

                // Clearing the cached view makes the next title update look the view up again.
                titleView = null;
                // If not yet bound, the connection callback refreshes the UI once the service is
                // connected.
                if (!serviceBound) {
                    serviceBindRequested = true;
                    // The play intent doubles as the bind intent, and BIND_AUTO_CREATE creates the
                    // service if needed.
                    bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                } else {
                    // Already bound, so the UI is synced at once.
                    refreshPlaybackUi();
                }
            }
        }
    }

    /**
     * Maps a RingtoneManager type to its display label for toasts. Example: TYPE_ALARM gives the
     * alarm_sound string.
     */
    private String getSoundTypeName(int type) {
        int resId;
        switch (type) {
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
                // Only the three RingtoneManager types used above are valid here.
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
        return getString(resId);
    }

    private static String getEventPrefix() {
        // "Audio" is lower-cased and given the suffix "_event", which yields "audio_event".
        String prefix = "Audio";
        return prefix.toLowerCase() + "_event";
    }

    /**
     * Sends EXPAND for the resource arrays. It is used when no saved copy loads, from the refresh
     * menu, and from onRestart when the stored status is EXPANDED.
     */
    private void requestExpandPlaylist() {
        final Intent intent = new Intent("net.mivorio.dev528355.app520497.Audio604219.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio604219_PlaylistManager.class);

        // An empty playlist with the key, modes and owner name is placed in the shared holder
        // before the request is sent. The manager then has a target to expand into.
        final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

        // This key must match the one used in onCreate so both paths refer to the same playlist.
        expander.id
            = "Audio604219/playlist_125";

        // AUTOMATIC is the same expand mode onCreate uses for fixed playlists.
        expander.expandMode = ExpandMode.AUTOMATIC;

        // Set the expander's shuffle and repeat info from the activity.
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();

        // The owner name is this class's full name, the same name onCreate gives fixed playlists.
        expander.name = this.getClass().getName();
        Audio604219_PlaylistManager.setCurrentPlaylist(expander.build());

        // Request the PlaylistManager to expand the playlist using the specified arrays.
        intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.FILES_RES_ID", R.array.Audio604219_track_files);
        // Only resource ids go in the intent. The arrays are the same ones onCreate reads for
        // fixed playlists.
        intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio604219_track_titles);
        intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio604219_track_descriptions);
        intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio604219_track_types);
        // The file name matches savePlaylist and loadPlaylist. Saving after expanding therefore
        // replaces the copy that later loads will read.
        intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.FILENAME", "Audio604219_playlist.json");
        intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        // The animation stops when the manager broadcasts PLAYLIST_EXPANDED or ERROR_EXPANDING.
        startRefreshAnimation();
    }

    /**
     * Binds playlist to the list, restores the saved scroll row and then runs any pending
     * auto-play. Called after each playlist swap and from onCreate.
     */
    private void setupRecyclerAdapter() {
        if (recyclerView == null) {
            return;
        }
        // The adapter is created once. Later playlists are swapped into it, which keeps the
        // RecyclerView's adapter instance the same.
        if (recyclerView.getAdapter() == null) {
            // Assign the layout adapter to the list view.
            PlaylistAdapter playlistAdapter
                = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio604219);
            recyclerView.setAdapter(playlistAdapter);
        } else {
            // Just update the playlist
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
            }
        }

        // The scroll position is restored after the data is set, so the stored index refers to
        // rows that exist.
        restoreListPosition();

        // Auto-play waits until both the playlist and the service exist. Whichever of this method
        // and onServiceConnected runs second acts on it; the first leaves it pending.
        if (playlist != null && audioService != null) {
            // If we loaded an initial position and we have a playlist, handle it now.
            if (requestedAutoPlayTrack >= 0) {
                // If the service's playlist is different from this one, force restart.
                boolean isServicePlaylist = playlist.isSameAs(audioService.getPlaylist());
                // Auto-play only starts when the service is idle or paused on another playlist. A
                // track already playing is not interrupted. The request is consumed either way.
                if (audioService.isIdle() || (audioService.isPaused() && !isServicePlaylist)) {
                    playTrack(requestedAutoPlayTrack);
                }
                requestedAutoPlayTrack = -1;
                autoPlayPending = false;
            // Start playback of the track if pending
            } else if (autoPlayPending) {
                // If the service's playlist is different from this one, force restart.
                boolean isServicePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isIdle() || (audioService.isPaused() && !isServicePlaylist)) {
                    // Example: a service paused on another playlist restarts at row 0 of this one,
                    // while a service paused on this playlist is left paused.
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    private SharedPreferences getPlayerPreferences() {
        // This preference file is shared by name, unlike getPreferences below, which is private to
        // this activity. Repeat and shuffle choices therefore live in that shared file.
        return getSharedPreferences("net.mivorio.dev528355.app520497.AudioActivity", Context.MODE_PRIVATE);
    }

    private RepeatMode getRepeatMode() {
        // A stored preference always wins. With nothing stored, loadRepeatMode already yields OFF,
        // so the playlist and service fallbacks only apply when no preferences object is returned.
        RepeatMode result = loadRepeatMode();
        if (result == null) {
            if (playlist != null) {
                result = playlist.repeatMode;
            } else if (audioService != null) {
                result = audioService.getRepeatMode();
            } else {
                // The default mode
                result = RepeatMode.OFF;
            }
        }
        return result;
    }
    /**
     * Same order as getRepeatMode: stored preference, then playlist, then service, then
     * SEQUENTIAL.
     */
    private ShuffleMode getShuffleMode() {
        ShuffleMode result = loadShuffleMode();
        if (result == null) {
            if (playlist != null) {
                result = playlist.shuffleMode;
            } else if (audioService != null) {
                result = audioService.getShuffleMode();
            } else {
                // The default mode
                result = ShuffleMode.SEQUENTIAL;
            }
        }
        return result;
    }

    /**
     * Reads REPEAT_MODE from the shared player preferences, defaulting to OFF when nothing is
     * stored.
     */
    private RepeatMode loadRepeatMode() {
        RepeatMode result = null;
        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            // valueOf throws if the stored string is not a RepeatMode name.
            result = RepeatMode.valueOf(prefs.getString("REPEAT_MODE", RepeatMode.OFF.name()));
        }
        return result;
    }

    /**
     * Returns SEQUENTIAL when nothing is stored under the key.
     */
    private ShuffleMode loadShuffleMode() {
        ShuffleMode result = null;
        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            // Shuffle mode is stored under the key "PLAYLIST_MODE". setShuffleMode writes the same
            // key.
            result = ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name()));
        }
        return result;
    }

    /**
     * Scrolls to the row saved under listIndex by saveListPosition, or to row 0 when none was
     * saved. It needs layoutManager, which onCreate sets.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int firstTrack = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(firstTrack);
            }
        }
    }

    /**
     * Saves the list scroll position and the playlist's playback state and current track.
     */
    private void saveListPosition() {
        // Nothing is saved before the list exists.
        if (layoutManager != null) {
            // -1 means no row is fully visible, and 0 is stored instead. The list then reopens at
            // the top.
            int firstTrack = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstTrack == -1)
                firstTrack = 0;
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstTrack);
                    if (playlist != null) {
                        // playerState is stored by enum name, and currentTrack as the playlist's
                        // current index.
                        editor.putString("playerState", playlist.playerState.name());

                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes before returning, so the values are stored by the time the
                    // activity is paused.
                    editor.commit();
                }
            }
        }
    }

    private boolean isCurrentPlaylistPlaying() {
        // This is true whenever the service holds this playlist, whether it is playing, paused or
        // stopped.
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    private boolean canWriteSettings(){
        // Before API 23 the write-settings permission is granted at install, so no check is
        // needed.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    private boolean isPhone() {
        // A device whose TelephonyManager cannot be obtained counts as a phone. Only
        // PHONE_TYPE_NONE rules it out.
        boolean result = true;
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            int type = tm.getPhoneType();

            if (type == TelephonyManager.PHONE_TYPE_NONE) {
                result = false;
            }
        }
        return result;
    }

    private static boolean isExternalStorageMounted() {
        // "mounted" is the value of Environment.MEDIA_MOUNTED.
        return "mounted".equals(Environment.getExternalStorageState());
    }

    @Override
    protected final void applyColors(int newPrimaryColor, int newAccentColor) {
        // Opaque white means no primary colour was given, so the controls background keeps its
        // current colour.
        if (newPrimaryColor != 0xFFFFFFFF) {
            // backgroundColor keeps the colour even when the controls view is missing.
            backgroundColor = newPrimaryColor;
            LinearLayout musicControlsView = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControlsView != null) {
                musicControlsView.setBackgroundColor(backgroundColor);
            }
        }
        // The accent goes through applyThemeColors, which treats opaque white the same way.
        applyThemeColors(newAccentColor);
    }

    @Override
    protected final String getActivityType() {
        return "Audio";
    }

    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public final void onItemClick(int position) {
        // A negative position, such as RecyclerView.NO_POSITION, is ignored.
        if (position < 0)
            return;
        playTrack(position);
        getEventPrefix();
        String activityTitle = getString(R.string.Audio604219_activity_title);
        String label = "Audio604219";
        Analytics.logEvent("Audio", "Play", label);
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio604219_activity_title);
    }

    @Override
    protected final boolean shouldShowAds() {
        return adHelper.isAllowed(this, "none");
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    /**
     * The superclass refresh runs first, then a banner is loaded into contentAdLayout.
     */
    @Override
    public final void refreshAds() {
        super.refreshAds();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    // Activity lifecycle
    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Routes the player buttons and indicators. Play, pause and stop always go to the service as
     * intents; prev and next go to it only when it holds this playlist.
     */
    @Override
    public void onClick(View view) {
        if (view == null)
            return;

        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                // Start the track playing.
                audioService.setPlaylist(playlist);
                // Play hands the service this playlist even when it held another, so the play
                // button always switches playback to this screen's list.
                audioService.retryCount = 0;

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // Example: with current index 2 the service gets TRACK_INDEX 2; with no playlist
                // it gets 0.
                intent.putExtra("net.mivorio.dev528355.app520497.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("net.mivorio.dev528355.app520497.extra.PLAYER_TYPE", 0);

                // Start the track playing.
                startService(intent);

                getEventPrefix();
                String activityTitle = getString(R.string.Audio604219_activity_title);
                String label = "Audio604219";
                Analytics.logEvent("Audio", "Play", label);
            }
        } else if (id == R.id.pause) {
            // Pause and stop are sent whichever playlist the service holds.
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            // While the service plays this playlist, prev and next go to the service. Otherwise
            // only the highlighted row moves and nothing plays.
            if (isCurrentPlaylistPlaying()) {
                Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                // Move the selection without playing
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isCurrentPlaylistPlaying()) {
                Intent intent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                // Move the selection without playing
                playlist.next(AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // Any mode other than SEQUENTIAL toggles back to SEQUENTIAL.
            if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
                setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            RepeatMode repeatMode = getRepeatMode();
            // Each tap cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:
                    setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    /**
     * Tints the shuffle button for the mode. Unknown modes take the SEQUENTIAL look and return
     * early.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (shuffleButton != null) {
            // SEQUENTIAL is drawn in the indicator colour and SHUFFLE in the accent colour. The
            // icon stays the same and only the tint marks the mode.
            int colorFilter = accentColor;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    colorFilter = indicatorColor;
                    break;

                case SHUFFLE:
                    break;

                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleButton.setColorFilter(colorFilter, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to this playlist, the service's playlist, the indicator and the stored
     * preference, in that order. It then shows the toast text if there is one.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toast) {
        if (playlist!= null) {
            playlist.shuffleMode = shuffleMode;
            // Only SHUFFLE calls shuffle(); switching back to SEQUENTIAL just changes the mode
            // field.
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }

        if (servicePlaylist != null) {
            // The service's playlist gets the mode whether or not it is this one.
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                // No need to shuffle if playing the same playlist.
                if (playlist == null || !servicePlaylist.matches(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffleMode);

        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // The key is PLAYLIST_MODE, which loadShuffleMode reads. commit writes before
                // returning, so the next read sees the new mode.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    /**
     * Picks the repeat icon for the mode: repeat_one for ONE_TRACK and the plain repeat icon
     * otherwise. Unknown modes take the OFF look and return early.
     */
    private void updateRepeatIndicator(RepeatMode repeatMode) {
        ImageView displayModeView = (ImageView) findViewById(R.id.indicator_repeat);

        if (displayModeView != null) {
            // OFF uses the indicator colour. The other modes end with the accent tint applied
            // below.
            int colorFilter = accentColor;
            switch (repeatMode) {
                case OFF:
                    displayModeView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    colorFilter = indicatorColor;
                    break;

                case ONE_TRACK:
                    displayModeView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    break;

                case ALL_TRACKS:
                    displayModeView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    displayModeView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    break;

                default:
                    displayModeView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    displayModeView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            displayModeView.setColorFilter(colorFilter, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Unlike setShuffleMode, the service gets the mode through its own setRepeatMode rather than
     * its playlist's field. The playlist, indicator and preference follow, then the toast.
     */
    private void setRepeatMode(RepeatMode repeatMode, String toast) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // REPEAT_MODE is the key loadRepeatMode reads.
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    /**
     * Shows play or pause, never both. A true argument shows pause only while the service holds
     * this playlist.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        // Make sure that the current playlist is playing
        isPlaying = isPlaying && isCurrentPlaylistPlaying();

        // Set the play and pause buttons appropriately.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
        }
    }

    // Menu methods
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflates the options menu and prunes it. Share is shown as an icon or removed, and
        // refresh is kept only when needRefreshAction is true.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareMenu) {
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

        // Remove the refresh item if it is not needed
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // A start requested before the menu existed runs now that the item has been found.
            if (refreshAnimating) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The result comes from the superclass's createOptionsMenu, given the same inflater and
        // menu.
        return super.createOptionsMenu(inflater, menu);
    }

    /**
     * Handles the menu actions. Only entries that set isHandled skip the superclass; the shuffle
     * entries leave it false, so the superclass also sees them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        String activityTitle = null;
        boolean isHandled = false;
        switch (item.getItemId()) {
            case R.id.share: {
                String text = "";
                // The service's current track is preferred. When the service has none, the
                // playlist's current item is used, and the last track label is the final fallback.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getTrackTitle();
                    // Example: title "Song" with a shareable uri u gives the listening_to text for
                    // "Song", a space, then u. The uri sits outside the formatted text.
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }
                    AudioItem selectedItem = audioService.getCurrentItem();
                    if (selectedItem != null) {
                        if (selectedItem.hasUrl()) {
                            if (text.length() > 0) {
                                text += " ";
                            }
                            text += selectedItem.uri;
                        }
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // The playlist's current item goes through getNowPlayingText, which also wraps
                    // it in listening_to.
                    text = getNowPlayingText(playlist.getCurrentItem());
                }

                if (text.length() == 0) {
                    text = getString(R.string.listening_to, TrackLabels.getLabel(this, lastTrackIndex));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, text);

                startActivity(shareIntent);
                isHandled = true;
            }
            break;

            // This entry only shows the no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                isHandled = true;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(ShuffleMode.SHUFFLE, null);
                break;

            case R.id.repeat_mode_off:
                // Repeat entries count as handled only when there is a playlist; without one the
                // superclass receives the item.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    isHandled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    isHandled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    isHandled = true;
                }
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

                    startService(intent);
                }
                // Stop counts as handled even without a service.
                isHandled = true;
                break;

            case R.id.refresh:
                // The list position is saved first, so restoreListPosition returns to the same row
                // after the expanded playlist arrives.
                saveListPosition();
                requestExpandPlaylist();

                // Save an Analytics event
                getEventPrefix();
                activityTitle = getString(R.string.Audio604219_activity_title);
                String label = "Audio604219";
                Analytics.logEvent("Audio", "Refresh", label);
                isHandled = true;
                break;

            default:
                // Don't mark the menu item as handled.
        }

        return isHandled || super.onOptionsItemSelected(item);
    }

    /**
     * Builds the share text for an item: its title, with any of artist, album and year in
     * parentheses, then its uri when it has one, all wrapped in listening_to. Used by context
     * group 4 and the share menu.
     */
    private String getNowPlayingText(AudioItem item) {
        String result = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Example: title "Song", artist "A", no album, year "1999" gives "Song (A, 1999)".
                // A uri is appended after a space when the item is shareable. The result is then
                // wrapped in the listening_to text.
                if (hasArtist || hasAlbum || hasYear) {
                    // Example: title "Song", album "B" and no artist or year give "Song (B)".
                    result = title + " (";

                    if (hasArtist) {
                        result += artist;
                        if (hasAlbum) {
                            result += ", " + album;
                        }
                        if (hasYear) {
                            result += ", " + year;
                        }
                    } else if (hasAlbum) {
                        result += album;
                        if (hasYear) {
                            result += ", " + year;
                        }
                    } else if (hasYear) {
                        result += year;
                    }
                    result += ")";
                } else {
                    result = title;
                }
                if (item.hasUrl()) {
                    if (result.length() > 0) {
                        result += " ";
                    }
                    result += item.uri;
                }
            } else {
                // Without a title the uri alone is used; without either, the wrapper gets an empty
                // string.
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    result = item.uri;
                }
            }
        }

        // Format the text to show the currently playing track
        result = getString(R.string.listening_to, result);
        return result;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Builds the two managed dialogs once; onPrepareDialog then fills or starts them on every
     * show. Other ids go to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            // Dialog 2 shows the gathered track info. Dialog 3 is the wait dialog, and its
            // onPrepareDialog step starts the lookup.
            case 2: {
                // Track info dialog
                LayoutInflater inflater = LayoutInflater.from(this);
                // The view is kept in a field because onPrepareDialog fills it and
                // onSaveInstanceState reads its scroll.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                // OK and cancel both only clear trackInfoShown, after which the dialog closes as
                // usual.
                AlertDialog.Builder builder = new AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // Close the dialog
                                trackInfoShown = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                trackInfoShown = false;
                            }
                        });
                dialog = builder.create();
                break;
            }

            case 3: {
                // Please wait dialog
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Only a cancel from the user stops the lookup. removeDialog(3) in applyLoadResult
                // dismisses the dialog without calling this.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling the wait dialog also cancels the lookup, so its callback
                        // cannot open the info dialog afterwards.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
            }
            break;

            default: {
                dialog = super.onCreateDialog(id);
            }
        }
        return dialog;
    }

    /**
     * Runs each time a managed dialog is shown. For 2 it fills the views from the track info
     * fields; for 3 it starts the lookup, whose result later replaces it with 2.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2: {
                // If we have track info, update the dialog
                if (!trackInfoShown || trackInfoView == null) {
                    return;
                }

                // Title
                TextView view = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (view != null) {
                    String text;
                    // A missing title shows track_has_no_title instead of hiding the row.
                    if (Audio604219.this.title != null && Audio604219.this.title.length() > 0) {
                        text = Audio604219.this.title;
                    } else {
                        text = getString(R.string.track_has_no_title);
                    }
                    view.setText(text);
                }

                // Artist
                View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                view = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Each optional field hides its heading, divider line and text together when it is
                // empty.
                if (Audio604219.this.artist != null && Audio604219.this.artist.length() > 0) {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.VISIBLE);
                    }
                    if (view != null) {
                        view.setText(Audio604219.this.artist);
                        view.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.GONE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.GONE);
                    }
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                }

                // Album
                View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                View albumLineView = trackInfoView.findViewById(R.id.album_line);
                view = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (Audio604219.this.album != null && Audio604219.this.album.length() > 0) {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.VISIBLE);
                    }
                    if (view != null) {
                        view.setText(Audio604219.this.album);
                        view.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.GONE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.GONE);
                    }
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                }

                // Year
                View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                View yearLineView = trackInfoView.findViewById(R.id.year_line);
                view = (TextView) trackInfoView.findViewById(R.id.year_text);
                // Year, station and description follow the same show-or-hide pattern as artist and
                // album.
                if (trackYear != null && trackYear.length() > 0) {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.VISIBLE);
                    }
                    if (view != null) {
                        view.setText(trackYear);
                        view.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.GONE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.GONE);
                    }
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                }

                // Station info
                View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                view = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackShoutcast != null && trackShoutcast.length() > 0) {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.VISIBLE);
                    }
                    if (view != null) {
                        view.setText(trackShoutcast);
                        view.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.GONE);
                    }
                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.GONE);
                    }
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                }

                // Description
                View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                view = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackDescription != null && trackDescription.length() > 0) {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.VISIBLE);
                    }
                    if (view != null) {
                        view.setText(trackDescription);
                        view.setVisibility(View.VISIBLE);

                        // Restore the saved scroll position.
                        final ScrollView scrollview = ((ScrollView) trackInfoView.findViewById(R.id.scrollview));
                        if (scrollview != null) {
                            // Scrolling is posted because it has no effect before the dialog has
                            // been laid out.
                            scrollview.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollview.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.GONE);
                    }
                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.GONE);
                    }
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                }
            }
            break;

            case 3: {
                // Start looking up the track info.
                AudioItem item = pendingTrackInfoItem;
                if (item != null) {
                    // Live streams go to the stream server; other items are read either as an
                    // asset or as a remote file.
                    if (item.type.isLiveStream()) {
                        // A live stream is queried only when its uri differs from lastBadHtml.
                        // Otherwise the dialog opens with an empty result.
                        if (isHtmlChanged(item.uri)) {
                            // The item is written back before the task starts, so
                            // onSaveInstanceState can save it while the lookup runs.
                            pendingTrackInfoItem = item;

                            // Ask the stream server for its info
                            StreamInfoTask streamInfoTask = new StreamInfoTask(new Audio604219_TrackLoadCallback(this, item));
                            trackInfoTask = streamInfoTask;
                            streamInfoTask.execute(item.uri);
                        } else {
                            // This takes the same path as a finished lookup. The wait dialog is
                            // replaced by dialog 2 showing the item's own title and description.
                            applyLoadResult(item, LoadResult.empty());
                        }
                    } else {
                        pendingTrackInfoItem = item;
                        Audio604219_TrackInfoCallback infoCallback = new Audio604219_TrackInfoCallback(this, item);
                        // Assets are opened here, with the playlist folder prefix, and handed to
                        // the task as a descriptor. Other items go to RemoteInfoTask by uri.
                        if (item.isAsset()) {
                            AssetInfoTask assetInfoTask = new AssetInfoTask(infoCallback);
                            trackInfoTask = assetInfoTask;
                            try {
                                String itemUri = item.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                // Example: folder "music" and uri "a.mp3" open the asset
                                // "music/a.mp3". An empty folder uses the uri as it is.
                                if (folder != null && !"".equals(folder)) {
                                    itemUri = folder + "/" + itemUri;
                                }
                                AssetFileDescriptor assetFileDescriptor = getAssets().openFd(itemUri);
                                assetInfoTask.execute(assetFileDescriptor);
                            } catch (IOException e) {
                                // When the asset cannot be opened, the lookup state is cleared and
                                // Audio604219_ShowTrackRunnable is posted for the item instead.
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Audio604219_ShowTrackRunnable(this, item));
                                }
                            }
                        } else {
                            RemoteInfoTask remoteInfoTask = new RemoteInfoTask(infoCallback);
                            trackInfoTask = remoteInfoTask;
                            remoteInfoTask.execute(item.uri);
                        }
                    }
                } else {
                    // With no item to look up, an error is posted instead of opening the dialog.
                    if (handler != null) {
                        handler.post(new Audio604219_TrackInfoErrorRunnable(this));
                    }
                }
            }
            break;
        }
    }

    /** Forgets the running track info lookup and the item it was for. */
    void resetTrackDialog() {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
    }

    /** A new info dialog opens scrolled to the top. */
    void resetTrackInfoScroll() {
        trackInfoScrollY = 0;
    }

    /** Drops the built track info dialog so the next showDialog builds it for the new item. */
    void prepareTrackDialog() {
        removeDialog(2);
    }

    /**
     * Common end of every lookup, also reached through the static wrapper at the end of the class.
     * Example: applyLoadResult(item, LoadResult.empty()) shows dialog 2 with the item's title, no
     * station text and its description.
     */
    void applyLoadResult(final AudioItem item, final LoadResult result) {
        // The task fields are cleared at once, so a late cancel from the wait dialog finds nothing
        // to cancel.
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            // The dialog swap is posted to run on the handler's thread after the current callback
            // returns. The wait dialog is removed before the info dialog is shown.
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // Removing dialog 3 before showing 2 keeps the two from being on screen
                    // together.
                    removeDialog(3);
                    setTrackInfo(item, result);
                    trackInfoScrollY = 0;
                    // trackInfoShown must be true before showDialog(2), or onPrepareDialog leaves
                    // the views unfilled.
                    trackInfoShown = true;
                    showDialog(2);
                    isHtmlChanged(item.uri);
                }
            });
        }
    }

    /**
     * Fills the info fields from a finished lookup. applyLoadResult calls it just before showing
     * dialog 2.
     */
    private void setTrackInfo(AudioItem item, LoadResult result) {
        String shoutcastText;
        // LoadResult.empty() is compared by identity. Any other non-null result counts as stream
        // data.
        if (result != null && result != LoadResult.empty()) {
            // line.separator is the platform's line break, used twice to leave a blank line.
            String separator = System.getProperty("line.separator");
            // Example: title "Radio" with stream title "Song" becomes "Radio", a blank line, then
            // "Song". An empty stream title leaves just the item title.
            Audio604219.this.title = result.getSongTitle().length() > 0
                    ? item.title + separator + separator + result.getSongTitle() : item.title;
            // The station text has five lines: online or offline status, current and unique
            // listeners, peak, maximum and bitrate.
            shoutcastText = new StringBuilder()
                    .append(getString(result.online != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(separator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners))).append(separator)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(result.peakListeners))).append(separator)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(result.maxListeners))).append(separator)
                    .append(getString(R.string.metadata_bitrate,
                            Integer.valueOf(result.bitrate))).toString();
        } else {
            Audio604219.this.title = item.title;
            shoutcastText = "";
        }
        trackShoutcast = shoutcastText;
        // Artist, album and year are always blank from this path, so their rows stay hidden.
        Audio604219.this.artist = "";
        Audio604219.this.album = "";
        trackYear = "";
        // The description always comes from the item, not from the lookup.
        trackDescription = item.description;
    }

    /**
     * Checks the submenu entries that match the current shuffle and repeat modes each time the
     * menu is about to show.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem submenuItem = menu.findItem(R.id.shuffle_mode);
        if (submenuItem != null) {
            SubMenu submenu = submenuItem.getSubMenu();
            if (submenu != null) {
                // Display shuffle mode
                ShuffleMode shuffleMode = getShuffleMode();
                // Any mode other than SEQUENTIAL checks the "on" entry.
                int modeId = shuffleMode == ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem sortMenuItem = submenu.findItem(modeId);
                if (sortMenuItem != null) {
                    sortMenuItem.setChecked(true);
                }
            }
        }

        submenuItem = menu.findItem(R.id.repeat_mode);
        if (submenuItem != null) {
            SubMenu submenu = submenuItem.getSubMenu();
            if (submenu != null) {
                // Display repeat mode
                RepeatMode repeatMode = getRepeatMode();
                // OFF is the starting choice, so a mode not listed below checks repeat_mode_off.
                int modeId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case OFF:
                        modeId = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        modeId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        modeId = R.id.repeat_mode_all;
                        break;
                }
                MenuItem sortMenuItem = submenu.findItem(modeId);
                if (sortMenuItem != null) {
                    sortMenuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handle the write external storage permission request.
     *
     * @param requestCode
     * @param permissions
     * @param grantResults
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Codes 1 to 3 are the ones ensureStoragePermissionThenSet and its rationale dialog send,
        // and pendingTrackIndex supplies the row.
        switch (requestCode) {
            case 1:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Set the ringtone now the permission is granted.
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Set the notification sound now the permission is granted.
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Set the alarm sound now the permission is granted.
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        // The pending values are cleared for every request code, including ones passed to the
        // superclass.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestoreInstanceState(Bundle saved) {
        super.onRestoreInstanceState(saved);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the request code requestWriteSettingsPermission uses to start the settings screen.
        if (requestCode == 50) {
            // The permission state is checked again instead of relying on resultCode. The pending
            // action resumes only if both the request code and the track index are still set.
            if(canWriteSettings()){
                // Continue the pending request now that settings can be written.
                if(pendingRequestCode != -1 && pendingTrackIndex != -1){
                    // The storage permission step runs next and may show its own request.
                    ensureStoragePermissionThenSet(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Initialize the activity.
     * Requests the playlist from the playlist manager.
     * @param saved
     */
    @Override
    public void onCreate(Bundle saved) {
        super.onCreate(saved);
        // The broadcast manager is fetched here, before onStart registers any receiver with it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setActivityTitle(R.string.Audio604219_activity_title);

        // The controls stub is inflated with music_controls; if nothing is inflated the stub is
        // hidden.
        ViewStub musicControls = ((ViewStub) findViewById(R.id.music_controls));
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            // The inflated layout keeps the id of its own root view.
            musicControls.setInflatedId(View.NO_ID);
            View inflated = musicControls.inflate();
            if (inflated == null) {
                musicControls.setVisibility(View.GONE);
            }
        }

        // Play button
        if (playButton == null) {
            // Each transport and indicator button is wired to this activity's onClick.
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

        ImageButton button = (ImageButton) findViewById(R.id.prev);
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

        // Create a list to hold the files.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The list's own size does not depend on its contents, which lets RecyclerView skip some
        // relayouts when data changes.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // While track info is shown or being fetched, the playlist is loaded with a max age of 0
        // instead of being used at once.
        boolean readyToShowPlaylist = true;
        // Saved dialog state is restored before the playlist request, because it decides what
        // maxAge that request uses.
        if (saved != null) {
            trackInfoShown = saved.getBoolean("ShowingTrackInfo");
            // The key is "LastBad7Html", the same one onSaveInstanceState writes.
            lastBadHtml = saved.getString("LastBad7Html");
            if (trackInfoShown) {
                readyToShowPlaylist = false;
            }
            pendingTrackInfoItem = (AudioItem) saved.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                readyToShowPlaylist = false;
            }
            Audio604219.this.title = saved.getString("TrackInfoTitle");
            Audio604219.this.album = saved.getString("TrackInfoAlbum");
            Audio604219.this.artist = saved.getString("TrackInfoArtist");
            trackYear = saved.getString("TrackInfoYear");
            trackShoutcast = saved.getString("TrackInfoShoutcast");
            trackDescription = saved.getString("TrackInfoDescription");
            trackInfoScrollY = saved.getInt("TrackInfoScrollY", 0);
            currentStatusText = saved.getString("StatusText");
            if (currentStatusText != null) {
                // A restored status text is shown at once; refreshPlaybackUi later keeps it unless
                // it reads no_track.
                setTrackTitle(currentStatusText);
            }
            refreshAnimating = saved.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = saved.getBoolean("NeedRefreshAction");
            playlistExpandable = saved.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // The auto-play extra is read only on a fresh start; after recreation
        // requestedAutoPlayTrack stays -1.
        if (intent != null && saved == null) {
            requestedAutoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // Load the last playlist, or request playlist creation if no data available.
        // The Playlist Manager maintains the playlist, and will tell this activity when it has finished loading or expanding the playlist.
        autoPlayPending = false;
        // When the manager is already loading or expanding, no new request is sent. Its broadcast
        // will deliver the playlist.
        if (!Audio604219_PlaylistManager.isLoading(this)) {
            // The arrays decide the path. An expandable playlist is loaded or expanded by the
            // manager, while a fixed one is built right here.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio604219_track_types, R.array.Audio604219_track_files);
            if (playlistExpandable) {
                // Request a load of the playlist.
                needRefreshAction = true;

                // A saved copy up to one day old may be used unless track info is being shown.
                boolean startAutomatically = !trackInfoShown && readyToShowPlaylist;
                // 24 * 60 * 60 * 1000 = 86,400,000 ms, which is one day.
                long maxAge = startAutomatically ? 24 * 60 * 60 * 1000 : 0;
                loadPlaylist(maxAge);
            } else {
                // If the playlist has fixed values, expand now.
                PlaylistExpander expander = new PlaylistExpander(this);
                // The id matches requestExpandPlaylist, so both paths describe the same playlist.
                expander.id = "Audio604219/playlist_125";
                PlaylistExpander resourceExpander = expander.fromResources(
                    this,
                    R.array.Audio604219_track_files,
                    R.array.Audio604219_track_titles,
                    R.array.Audio604219_track_descriptions,
                    R.array.Audio604219_track_types
                );
                resourceExpander.expandMode = ExpandMode.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.name = this.getClass().getName();
                playlist = resourceExpander.build();

                // With the playlist built in place, the list can be bound at once.
                setupRecyclerAdapter();
            }
        } else {
            // Playlist manager is busy. Show the playlist it holds and wait for it to tell us that
            // we can proceed.
            if (saved == null) {
                // Only a fresh start decides these values here; after recreation the saved ones
                // are kept.
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio604219_track_types, R.array.Audio604219_track_files);
                needRefreshAction = playlistExpandable;

            }

            // The manager's current playlist is shown while it works. A null holder leaves the
            // list empty until its broadcast arrives.
            playlist = Audio604219_PlaylistManager.getCurrentPlaylist();
            if (playlist != null) {
                setupRecyclerAdapter();
            }

            // If the manager is expanding, the refresh animation starts. It may be deferred until
            // the menu item exists.
            if (Audio604219_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastDisplayRotation = display.getRotation();
        }

        // Opaque white asks applyThemeColors to take the accent colour from the toolbar theme.
        applyThemeColors(0xFFFFFFFF);
    }

    /**
     * Perform any final cleanup before an activity is destroyed.
     */
    @Override
    public void onDestroy() {
        // The lookup is cancelled so its callback cannot show dialogs on a destroyed activity.
        // Unbinding already happened in onStop.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;

        // The service reference is dropped so that later callbacks find no service.
        audioService = null;

        if (blinkTimer != null) {
            blinkTimer.stop();
        }
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The list row and playback state are saved on every pause.
        saveListPosition();

        retainingInstance = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The pending item is saved only while a lookup runs; onCreate then holds back the
        // playlist because of it.
        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);

        // Remember the track info dialog state and its scroll position.
        outState.putBoolean("ShowingTrackInfo", trackInfoShown);
        // The scroll position is only read while the info dialog is showing. Otherwise the
        // previously stored value is saved.
        if (trackInfoShown) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }

        outState.putString("TrackInfoTitle", Audio604219.this.title);
        outState.putString("TrackInfoAlbum", Audio604219.this.album);
        outState.putString("TrackInfoArtist", Audio604219.this.artist);
        outState.putString("TrackInfoYear", trackYear);
        outState.putString("TrackInfoShoutcast", trackShoutcast);
        outState.putString("TrackInfoDescription", trackDescription);
        // Refresh state is saved so the recreated menu shows the same refresh item and animation.
        outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", currentStatusText);
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only playlists that can be expanded are refreshed. EXPANDED expands again, SAVED reloads
        // a copy up to one day old, and any other status does nothing.
        if (playlistExpandable) {
            AdManager.refresh();

            // If the status for this playlist is EXPANDED, expand it again.
            // Else if it is SAVED, load it unless it is older than one day.
            PlaylistStatus playlistStatus = Audio604219_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                requestExpandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 60 * 60 * 1000);
            }
        }
    }

    /**
     * Requests the stored copy from the manager; the receiver handles the PLAYLIST_LOADED and
     * PLAYLIST_NOT_LOADED broadcasts. maxAge is 0 while track info is shown and one day otherwise.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("net.mivorio.dev528355.app520497.Audio604219.PlaylistManager.action.LOAD", null, this, Audio604219_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.FILENAME", "Audio604219_playlist.json");
        intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    @Override
    public void onStart() {
        super.onStart();

        // The player type is refreshed every time the screen starts.
        playerType = PodcastPreferences.getPlayerType(this);

        // The activity is about to be visible.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;

            // Start the audio service and bind to it.
            Intent intent = new Intent("net.mivorio.dev528355.app520497.audio.action.START", null, this, AudioService.class);
            intent.putExtra("net.mivorio.dev528355.app520497.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // cacheServiceBound is set at bind time, before the callback, so this bind happens once
        // per start.
        if (!cacheServiceBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
            cacheServiceBound = true;
        }

        if (audioServiceReceiver == null) {
            // Create and register a broadcast receiver.
            IntentFilter intentFilter = new IntentFilter("net.mivorio.dev528355.app520497.broadcast.STATE_CHANGED");
            intentFilter.addAction("net.mivorio.dev528355.app520497.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("net.mivorio.dev528355.app520497.broadcast.POSITION_CHANGED");
            intentFilter.addAction("net.mivorio.dev528355.app520497.broadcast.TRACK_CHANGED");
            intentFilter.addAction("net.mivorio.dev528355.app520497.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null) {
                // Receivers are registered with LocalBroadcastManager, so only broadcasts from
                // inside this process arrive. All are removed in onStop.
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            // Create a broadcast receiver.
            IntentFilter intentFilter = new IntentFilter("net.mivorio.dev528355.app520497.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("net.mivorio.dev528355.app520497.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }


        if (playlistManagerReceiver == null) {
            // Create a broadcast receiver.
            IntentFilter intentFilter = new IntentFilter("net.mivorio.dev528355.app520497.Audio604219.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("net.mivorio.dev528355.app520497.Audio604219.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("net.mivorio.dev528355.app520497.Audio604219.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("net.mivorio.dev528355.app520497.Audio604219.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("net.mivorio.dev528355.app520497.Audio604219.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }


        // Broadcasts sent while the activity was stopped were missed, so the UI is rebuilt from
        // the service's state.
        refreshPlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio604219_PlaylistManager.isSaving(this)) {
            // Save the current playlist state unless the manager is busy with it.
            savePlaylist();
        }

        // The sync task is cancelled before the cache service is unbound, since the task calls
        // that service.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }

        // A bind still pending is undone too.
        if (serviceBindRequested || serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // The cached views are dropped, so the next lookup finds the current ones.
        titleView = null;
        seekBar = null;
        // Any running or deferred refresh animation ends with the screen.
        stopRefreshAnimation();
    }

    private boolean cacheFileExists(String fileName) {
        // This is false when the cache service is missing or the name is null or empty.
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCacheFilePath(fileName)).exists();
    }

    /**
     * This task reconciles each cached item's status with the files on disk and with what the
     * service is playing. It runs off the main thread and reads the activity's fields directly. A
     * true result triggers one list redraw.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set before execute; cacheConnection does so.
         */
        Audio604219 activity;

        @Override
        final protected Object doInBackground(Object[] params) {
            // The playlist is read once into a local, so a swap during the run does not change
            // which list is walked.
            Playlist playlist = activity.playlist;
            boolean changed = false;
            if (playlist != null && activity.audioCacheService != null) {
                // isCached is the cache-enabled setting and isQueued the auto-download setting;
                // both are read once for the whole pass.
                boolean isCached = CacheSettings.isEnabled();
                boolean isQueued = CacheSettings.isAutoDownloadEnabled();
                AudioService player = activity.audioService;
                if (player != null) {
                    // isPlaying here means the service holds this playlist, not that audio is
                    // playing.
                    boolean isPlaying = playlist.isSameAs(player.getPlaylist());
                    // When another playlist is playing, the current item is AudioItem.empty(), so
                    // no row counts as the playing track.
                    AudioItem currentItem = isPlaying ? player.getCurrentItem() : AudioItem.empty();
                    for (int i = 0, count = playlist.size(); i < count; i++) {
                        // Cancellation is checked on every row, so onStop ends the pass between
                        // rows.
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem != null) {
                            String cacheKey = audioItem.uri;
                            // hasTrack marks the row of the item the service is on.
                            boolean hasTrack = audioItem.matches(currentItem);
                            // Fix the status if app crashed or user deleted files.
                            if (activity.audioCacheService.isDownloaded(cacheKey)) {
                                CacheItem cachedItem = activity.audioCacheService.getCacheItem(cacheKey);
                                if (cachedItem.downloaded) {
                                    // Ensure that the cached file still exists.
                                    if (!(isCached && activity.cacheFileExists(cachedItem.fileName))) {
                                        activity.audioCacheService.setDownloaded(cacheKey, false);
                                        changed = true;
                                    }
                                } else if (cachedItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // Ensure that cached file exists.
                                    if (isCached && activity.cacheFileExists(cachedItem.fileName)) {
                                        activity.audioCacheService.setDownloaded(cacheKey, true);
                                    } else {
                                        activity.audioCacheService.setStatus(cacheKey, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                // The state was read before the updates above, so a status changed
                                // in this pass does not affect the queue and stop checks below.
                                CacheItem.CacheState currentState = cachedItem.state;

                                // Start queued downloads.
                                if (isQueued && currentState == CacheItem.CacheState.QUEUED) {
                                    // Queued rows are only started when caching applies to them,
                                    // as in context group 12.
                                    if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(audioItem.uri);
                                    }
                                } else if (currentState == CacheItem.CacheState.PLAYING || currentState == CacheItem.CacheState.STREAMING) {
                                    // Stop tracks which are not playing.
                                    if (!isPlaying || !hasTrack) {
                                        activity.audioCacheService.setStatus(cacheKey, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // The current track's row follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused.
                            if (isPlaying && hasTrack) {
                                // The current row is set on every pass while the service plays or
                                // pauses it, so changed is true for as long as that lasts.
                                if (player.isPlaying()) {
                                    if (player.isStreaming()) {
                                        activity.audioCacheService.setStatus(cacheKey, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setStatus(cacheKey, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (player.isPaused()) {
                                    activity.audioCacheService.setStatus(cacheKey, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the audio service, only files on disk are reconciled. No playback
                    // statuses are changed.
                    for (int i = 0, count = playlist.size(); i < count; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem != null) {
                            String cacheKey = audioItem.uri;
                            if (activity.audioCacheService.isDownloaded(cacheKey)) {
                                CacheItem cachedItem = activity.audioCacheService.getCacheItem(cacheKey);
                                if (cachedItem.downloaded) {
                                    if (isCached && activity.cacheFileExists(cachedItem.fileName)) {
                                        // A downloaded row whose file is present is already right
                                        // and is skipped.
                                        continue;
                                    }
                                    activity.audioCacheService.setDownloaded(cacheKey, false);
                                } else {
                                    if (cachedItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        // Only DOWNLOADED states without the flag need settling;
                                        // other rows are skipped.
                                        continue;
                                    }
                                    if (isCached && activity.cacheFileExists(cachedItem.fileName)) {
                                        activity.audioCacheService.setDownloaded(cacheKey, true);
                                    } else {
                                        activity.audioCacheService.setStatus(cacheKey, CacheItem.CacheState.NONE);
                                    }
                                }
                                // Reached only when a row's status was changed above.
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService audioCacheService = activity.audioCacheService;
            }
            return changed;
        }

        @Override
        final protected void onPostExecute(Object result) {
            // doInBackground always returns a Boolean, so this cast holds.
            Boolean changed = (Boolean) result;
            // A cancelled task does not redraw, even when it changed statuses.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                // Redraw any items whose status changed above.
                RecyclerView.Adapter adapterInterface = activity.recyclerView.getAdapter();
                if (adapterInterface != null) {
                    adapterInterface.notifyDataSetChanged();
                }
            }
        }

        @Override
        final protected void onCancelled() {
        }
    }

    // called by the helpers as Audio604219.name(activity, ...)
    static void resetTrackDialog(Audio604219 activity) { activity.resetTrackDialog(); }
    static void prepareTrackDialog(Audio604219 activity) { activity.prepareTrackDialog(); }
    static void resetTrackInfoScroll(Audio604219 activity) { activity.resetTrackInfoScroll(); }
    static void applyLoadResult(Audio604219 activity, AudioItem item, LoadResult result) { activity.applyLoadResult(item, result); }
}
