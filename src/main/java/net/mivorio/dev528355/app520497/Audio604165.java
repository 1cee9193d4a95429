/*
 * An Android activity that lists one playlist of audio tracks and provides play, pause, previous
 * and next buttons, shuffle and repeat toggles, a seek bar with elapsed and total time, and a
 * context menu for each track. It binds to AudioService for playback and to AudioCacheService for
 * downloaded copies. It also listens on a LocalBroadcastManager for playback, playlist-manager and
 * ringtone broadcasts, registering the receivers in onStart and removing them in onStop. The
 * playlist is built straight from resource arrays, or, when the arrays mark it as expandable, it
 * is loaded, expanded and saved through Audio604165_PlaylistManager, whose results come back to
 * PlaylistManagerReceiver. Shuffle and repeat modes are stored in shared preferences and pushed to
 * both the local playlist and the service's playlist. Setting a track as a ringtone, notification
 * or alarm sound first passes write-settings and storage permission checks, and the pending choice
 * is held in two fields until the result arrives.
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

import net.mivorio.dev528355.app520497.AudioService.PlaybackState;
import net.mivorio.dev528355.app520497.CacheItem.CacheState;
import net.mivorio.dev528355.app520497.Playlist.AdvanceReason;
import net.mivorio.dev528355.app520497.Playlist.ExpandMode;
import net.mivorio.dev528355.app520497.Playlist.PlaylistExpander;
import net.mivorio.dev528355.app520497.Playlist.RepeatMode;
import net.mivorio.dev528355.app520497.Playlist.ShuffleMode;
import net.mivorio.dev528355.app520497.PlaylistAdapter.ContextMenuListener;
import net.mivorio.dev528355.app520497.PlaylistAdapter.ItemClickListener;

public class Audio604165 extends MivorioActivity implements View.OnClickListener, ContextMenuListener, ItemClickListener {

    /**
     * Ids passed to showDialog and removeDialog; onCreateDialog builds a dialog for each and
     * onPrepareDialog fills it in. The progress dialog is the one that starts the info lookup, and
     * the info dialog shows its result.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_TRACK_INFO_PROGRESS = 3;
    /**
     * Request code for the system write-settings screen, so onActivityResult can tell that
     * screen's return from other results and resume the pending sound assignment.
     */
    private static final int REQUEST_WRITE_SETTINGS_PERMISSION = 50;

    /**
     * Each of these three codes serves two purposes: it is the sound kind stored in
     * pendingPermissionType, and it is the request code given to requestPermissions.
     * onRequestPermissionsResult and setAsSoundWithPermission map it back to a RingtoneManager
     * type.
     */
    private static final int MY_RESULT_REQUEST_RINGTONE = 1;
    private static final int MY_RESULT_REQUEST_NOTIFICATION = 2;
    private static final int MY_RESULT_REQUEST_ALARM = 3;

    /**
     * Menu group ids that onContextItemSelected switches on. Every item added in
     * onCreateItemContextMenu uses the playlist index as its item id, so the group chooses the
     * action and the item id chooses the track. CONTEXT_MENU_NONE is passed as the order value.
     */
    private static final int CONTEXT_MENU_NONE = 0;
    private static final int CONTEXT_MENU_GROUP_RINGTONE = 1;
    private static final int CONTEXT_MENU_GROUP_NOTIFICATION = 2;
    private static final int CONTEXT_MENU_GROUP_ALARM = 3;
    private static final int CONTEXT_MENU_GROUP_SHARE = 4;
    private static final int CONTEXT_MENU_GROUP_TRACK_INFORMATION = 6;
    private static final int CONTEXT_MENU_DOWNLOAD_AND_PLAY = 11;
    private static final int CONTEXT_MENU_TOGGLE_OFFLINE = 12;
    private static final int CONTEXT_MENU_TOGGLE_EXPORT = 13;
    private static final int CONTEXT_MENU_STREAM = 14;
    private static final int CONTEXT_MENU_PLAY_AS_MODIFIED = 15;
    private static final int CONTEXT_MENU_PAUSE = 16;
    private static final int CONTEXT_MENU_STOP = 17;
    private static final int CONTEXT_MENU_RESTART = 18;
    private static final int CONTEXT_MENU_DELETE = 19;

    private static boolean initialized = true;
    /**
     * Static, so it is shared by every instance of this activity; shouldShowAds asks it with the
     * key "none".
     */
    private static MivorioActivity.AdPolicy adHelper = new MivorioActivity.AdPolicy();

    /**
     * Set only by applyColors when it receives a colour other than -1, and then used as the
     * background of the music controls.
     */
    private int backgroundColor;

    /**
     * The text last passed to setTrackTitle, recorded even when the title view is missing. Several
     * places compare it with the no_track string to decide whether the title should be refreshed
     * or cleared, and it is saved and restored across recreation.
     */
    private String statusText;

    private LocalBroadcastManager broadcastManager;

    /**
     * The item whose info is being looked up. It is set before the progress dialog is shown,
     * because onPrepareDialog reads it to start the lookup. It is saved under "GettingTrackInfo"
     * so that a recreated activity knows a lookup was in progress.
     */
    AudioItem pendingTrack;
    /**
     * The running lookup, kept so that cancelling the progress dialog or destroying the activity
     * can cancel it.
     */
    TrackInfoTask infoTask;

    /**
     * When true and no autoPlayTrack is set, the service connection or updateList starts track 0
     * and then clears this flag. onCreate resets it to false.
     */
    private boolean autoPlayPending;

    /**
     * Passed to TrackLabels.getLabel to build the share text when the other ways of describing the
     * track produce an empty string.
     */
    int currentIndex = -1;

    /**
     * Content view of the info dialog, inflated in onCreateDialog. onPrepareDialog fills it, and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the info dialog's scroll view. It is saved with instance state and
     * reapplied after layout so that a rebuilt dialog opens at the same place.
     */
    int trackInfoScrollY;
    /**
     * The texts shown in the info dialog, kept as fields so they survive recreation through the
     * saved bundle. A null or empty value hides its heading, divider line and text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Compared by isNewHtml: a live stream whose uri equals this value skips the network lookup
     * and shows an empty result. It is saved and restored with instance state.
     */
    volatile String lastBadHtml;
    /**
     * True from the moment showTrackInfo schedules the dialog until the user presses OK or cancels
     * it; onPrepareDialog fills the view only while this is set.
     */
    boolean showingTrackInfo;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Started each time the cache service connects, and cancelled and cleared in onStop.
     */
    private CacheSyncTask cacheSyncTask;

    private Playlist playlist;
    private PendingTask pendingAd;

    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;

    /**
     * True when the resource arrays describe a playlist that must be built through the playlist
     * manager. It controls saving in onStop, reloading in onRestart and whether the refresh action
     * is offered.
     */
    private boolean playlistExpandable;
    /**
     * Set true when a non-configuration instance is retained, and set back to false in onPause.
     */
    private boolean retainingInstance;

    /**
     * Exists only when refreshNeeded is true. refreshSpinning records a spinner request made
     * before the menu existed, so that onCreateOptionsMenu can start it later.
     */
    private MenuItem refreshMenuItem;
    private boolean refreshSpinning;
    private boolean refreshNeeded;

    /**
     * A value of -1 means nothing is pending. Both fields are set together before any permission
     * step and cleared together when that step ends, so a late result finds -1.
     */
    private int pendingPermissionType = -1;
    private int pendingTrackIndex = -1;

    /**
     * Reread from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * One toast is reused so that quick repeated taps replace its text instead of queueing several
     * toasts.
     */
    private Toast toast = null;

    /**
     * Overwritten by applyThemeColors, which onCreate calls. The shuffle and repeat icons use the
     * second colour when their mode is off.
     */
    private int accentColor = -536870913;
    private int shuffleRepeatColor = -536870913;

    /**
     * bindingPending is set as soon as bindService is called, and serviceBound is set only when
     * the connection arrives. onStart checks both so that it never binds twice, and onStop unbinds
     * if either is set.
     */
    private AudioService audioService;
    private boolean serviceBound = false;
    private boolean bindingPending = false;
    /**
     * Each receiver is non-null only while it is registered; onStart registers a receiver only if
     * it is null, and onStop nulls it after unregistering.
     */
    private PlaylistManagerReceiver playlistReceiver;
    private AudioServiceReceiver playbackReceiver;
    private SetRingtoneReceiver ringtoneReceiver;

    private AudioCacheService cacheService;
    /**
     * onStart sets this right after calling bindService, before the connection arrives, so that
     * onStop unbinds even if the service never connected.
     */
    private boolean cacheBound;

    /**
     * Feature switches: onCreateItemContextMenu adds an action only when its switch is on, and
     * onContextItemSelected checks the switch again. shareMenuEnabled keeps or removes the share
     * item in the options menu.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    private boolean shareMenuEnabled = true;

    /**
     * Created on the thread that constructs the activity, so runnables posted to it, such as the
     * track info display, run on that thread.
     */
    private final Handler handler = new Handler();

    /**
     * Flips on every blink tick, so the elapsed time alternates between shown and hidden.
     */
    private boolean titleVisible = false;

    // Toggles visibility of the elapsed time element to indicate the paused state
    private BlinkTimer blinker = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            // The view is found lazily and dropped in onStop, so a tick can arrive while it is
            // null and then does nothing.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(titleVisible ? View.VISIBLE : View.INVISIBLE);
                titleVisible = !titleVisible;
            }
        }
    });

    /**
     * Spins the refresh action by expanding its action view. If the menu has not been built yet,
     * it records the request in refreshSpinning so that onCreateOptionsMenu can start the spinner
     * afterwards.
     */
    private void showRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            refreshSpinning = false;
        } else
            refreshSpinning = true;
    }

    /**
     * Collapses the spinner if the menu item exists, and always clears the remembered request so
     * that a later menu build does not restart it.
     */
    private void hideRefreshProgress() {
        if (refreshMenuItem != null)
            MenuItemCompat.collapseActionView(refreshMenuItem);
        refreshSpinning = false;
    }

    /**
     * Stops blinking and leaves the elapsed time visible, so that a blink that ended on the hidden
     * phase does not leave the time invisible.
     */
    private void resetBlinker() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Connection to AudioService. On connect it reconciles the service's playlist with the one
     * loaded here and then handles any auto-play request.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder exposes the service through serviceReference; later steps still check
            // audioService for null before using it.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            // Runs before the playlist reconciliation below, so the controls reflect the service
            // as it was at connect time.
            updateControls();
            // A service that is already paused on this playlist resumes the blinking elapsed time
            // that marks the paused state.
            if ((audioService != null) && (isCurrentPlaylistPlaying()))
                if (audioService.getState() == PlaybackState.Paused)
                    if (blinker != null)
                        blinker.start();

            // If this is not first activation, see what track is playing
            if ((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no playlist, or an empty one, is given this activity's list. The
                // retry count is reset and auto-resume is turned off so that nothing starts
                // playing by itself.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                } else {
                    // When the lists match, this activity adopts the service's instance, so the
                    // current index and player state are shared rather than copied, and the
                    // adapter is switched to that same instance.
                    boolean playlistSame = playlist.matches(servicePlaylist);
                    if (playlistSame) {
                        playlist = servicePlaylist;
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);
                        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                // autoPlayTrack comes from the launching intent. The track is played only if the
                // service is stopped, or paused on a different list. For example, a service that
                // is playing anything, or paused on this same list, is left alone.
                if (autoPlayTrack >= 0) {
                    boolean sameList = playlist.matches(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !sameList))
                        playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // Both icons are refreshed through the getters, which prefer the stored preferences
            // over the playlist or service values.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon((getRepeatMode()));
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference, so later calls
            // still reach that object.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // Selects the shared cache file, passes this activity's own cache file name to
            // mergeAndDelete, and then starts a CacheSyncTask. The task reads the activity's
            // fields, so its activity field must be set before execute.
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            cacheService.setSharedCacheFile("audio_cache.dat");
            cacheService.mergeAndDelete("Audio604165_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio604165.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // A lost cache service also drops the pending ad task.
            pendingAd = null;
        }
    };

    /**
     * Rebuilds the player controls from the service. The seek bar is looked up again on every call
     * because onStop clears the cached reference. When the service holds a matching playlist, the
     * controls show its position and duration; otherwise they are reset to an idle "no track"
     * state.
     */
    private void updateControls() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {

            if ((audioService != null) && (isCurrentPlaylistPlaying())) {

                // Update the UI with information about what's playing
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is fetched from the service only when no title view is cached, no
                    // title has been recorded, or the title still reads no_track. playTrack and
                    // onStop clear the cached view, so the next call after either of them
                    // refreshes the title.
                    if ((trackTitleView == null) || (statusText == null) || (statusText.equals(getString(R.string.no_track)))) {
                        String currentTrackTitle = audioService.getNowPlayingText();
                        setTrackTitle(currentTrackTitle);
                    }
                    String currentTimeText;
                    int currentTime = audioService.getCurrentPosition();
                    // A position of -1 from the service means it has none yet, so the bar shows 0
                    // and the text shows "0:00".
                    if (currentTime != -1) {
                        seekBar.setProgress(currentTime);
                        currentTimeText = TimeFormatter.format(currentTime);
                    } else {
                        seekBar.setProgress(0);
                        currentTimeText = "0:00";
                    }
                    setCurrentTime(currentTimeText);
                    String totalTimeText;
                    int totalTime = audioService.getDuration();
                    // Like the position, a duration of -1 is shown as "0:00".
                    if (totalTime != -1)
                        totalTimeText = TimeFormatter.format(totalTime);
                    else totalTimeText = "0:00";
                    setTotalTime(totalTimeText);
                    // Starts the once-per-second progress loop; progressUpdater reposts itself
                    // only while the service reports that it is playing.
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                } else {

                    // When a track is set but there is no current track, set progress to 0
                    seekBar.setProgress(0);
                }

                // Handle seek bar updates
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // setProgress calls from the code report fromUser as false, so only a drag
                        // by the user moves the player and the updates from progressUpdater never
                        // trigger a seek.
                        if (fromUser) {

                            // Set the current position and time elapsed
                            if (audioService != null) {
                                // Seeks only while the service still holds this playlist; the
                                // elapsed time text follows the thumb in either case.
                                if (isCurrentPlaylistPlaying())
                                    audioService.seekTo(progress);
                                setCurrentTime(TimeFormatter.format(progress));
                             }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                // Chooses between the play and pause buttons from the service's current playing
                // flag.
                updatePlayPauseButtons((audioService.isPlaying()));

            } else {

                // Update the UI to represent a player with nothing playing
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                resetBlinker();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * The intent carries only the action and the file name. The playlist object itself is handed
     * over through the static setCurrentPlaylist before the service starts, so that call must come
     * first. The result arrives as a PLAYLIST_SAVED broadcast.
     */
    private void savePlaylist() {
        Intent intent = new Intent("net.mivorio.dev528355.app520497.Audio604165.PlaylistManager.action.SAVE", null,
            this, Audio604165_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.FILENAME", "Audio604165_playlist.json");
        Audio604165_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Asks the manager to read the saved file, passing a maximum age in milliseconds. The outcome
     * arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; the latter leads to an expand.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("net.mivorio.dev528355.app520497.Audio604165.PlaylistManager.action.LOAD", null,
            this, Audio604165_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.FILENAME", "Audio604165_playlist.json");
        intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * The same click listener receives both OK and Cancel and tells them apart by the which
     * argument; dismissing with back or by touching outside goes to cancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
            DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create()
            .show();
    }

    /**
     * True whenever the service holds a playlist that matches this one, whether it is playing,
     * paused or stopped. Broadcasts, seeking and the button state are all gated on it.
     */
    private boolean isCurrentPlaylistPlaying() {
        return ((audioService != null) && (playlist != null) && (playlist.matches(audioService.getPlaylist())));
    }

    private void updatePlayPauseButtons(boolean playing) {

        // The pause button is shown only when the player is playing and the service's list is this
        // one; otherwise the play button is shown. Exactly one of the two is visible whenever both
        // views exist.
        playing = (playing && isCurrentPlaylistPlaying());

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            if (playing)
                playButton.setVisibility(View.GONE);
            else playButton.setVisibility(View.VISIBLE);

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            if (playing)
                pauseButton.setVisibility(View.VISIBLE);
            else pauseButton.setVisibility(View.GONE);
    }

    /**
     * SEQUENTIAL shows the plain shuffle icon in the secondary colour. SHUFFLE keeps whatever
     * drawable is set and tints it with the accent colour. Any other mode shows the plain icon in
     * the secondary colour and returns early.
     */
    private void updateShuffleIcon(ShuffleMode mode) {
        ImageButton view = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (view != null) {
            int colorRes;
            switch (mode) {
                case SEQUENTIAL:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    colorRes = shuffleRepeatColor;
                    break;
                case SHUFFLE:
                    colorRes = accentColor;
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    view.setColorFilter(shuffleRepeatColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            view.setColorFilter(colorRes, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to the local playlist and to the service's playlist, shuffling each when
     * the mode is SHUFFLE. The service's list is shuffled again only if its order differs from the
     * local one. For example, when both are the same instance (adopted in onServiceConnected), the
     * first shuffle already applies, hasSameOrder is true and no second shuffle happens.
     */
    private void setShuffleMode(ShuffleMode mode, String message) {

        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }
        Playlist currentPlaylist;
        if (audioService != null) {
            currentPlaylist = audioService.getPlaylist();
        } else {
            currentPlaylist = null;
        }
        if (currentPlaylist != null) {
            currentPlaylist.shuffleMode = mode;
            if (mode == ShuffleMode.SHUFFLE) {
                boolean needToShuffle;
                if (playlist == null)
                    needToShuffle = true;
                else needToShuffle = !currentPlaylist.hasSameOrder(playlist);
                if (needToShuffle)
                    currentPlaylist.shuffle();
            }
        }
        updateShuffleIcon(mode);
        SharedPreferences preferences = getAppPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                // Stored under "PLAYLIST_MODE" using commit, which writes synchronously, so
                // getShuffleMode sees the new value immediately.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        // The options menu passes null, so only the toggle button announces the change with a
        // toast.
        if ((message != null) && (!message.isEmpty())) {
            showToast(message);
        }
    }

    /**
     * OFF shows the plain repeat icon in the secondary colour. ONE_TRACK shows the repeat-one icon
     * in the accent colour. ALL_TRACKS shows the plain icon in the accent colour. Any other mode
     * falls back to the plain icon in the secondary colour.
     */
    private void updateRepeatIcon(RepeatMode mode) {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            int colorRes;
            switch (mode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    colorRes = shuffleRepeatColor;
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    colorRes = accentColor;
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    // This primary-colour filter is replaced by the accent tint set at the end of
                    // the method.
                    view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    colorRes = accentColor;
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(shuffleRepeatColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            view.setColorFilter(colorRes, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Updates the service first, then the local playlist, the icon and the "REPEAT_MODE"
     * preference. The preference is what getRepeatMode returns afterwards.
     */
    private void setRepeatMode(RepeatMode mode, String message) {

        if (audioService != null)
            audioService.setRepeatMode(mode);
        if (playlist != null)
            playlist.repeatMode = mode;
        updateRepeatIcon(mode);
        SharedPreferences preferences = getAppPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if ((message != null) && (!message.isEmpty())) {
            showToast(message);
        }
    }

    /**
     * True for any non-null string that differs from lastBadHtml; null always gives false, and so
     * does a string equal to the remembered one.
     */
    private boolean isNewHtml(String html) {
        return ((html != null) && (lastBadHtml == null || !lastBadHtml.equals(html)));
    }

    /**
     * Requires a bound cache service and a non-empty file name, then checks that the file exists
     * at the local path the service gives for that name. CacheSyncTask calls it from its
     * background thread.
     */
    private boolean isCachedFilePresent(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
            && new File(cacheService.getLocalPath(fileName)).exists();
    }

    /** Forgets the finished track info lookup and the item it was for. */
    void clearTrackInfoTask() {
        infoTask = null;
        pendingTrack = null;
    }

    /** A new info dialog opens scrolled to the top. */
    void resetTrackInfoScroll() {
        trackInfoScrollY = 0;
    }

    /** Drops the built track info dialog so that showDialog builds it for the new item. */
    void discardTrackInfoDialog() {
        removeDialog(DIALOG_TRACK_INFO);
    }

    /**
     * Called when a lookup finishes. It clears the task and the pending item at once and posts the
     * dialog work to handler. It closes the progress dialog, fills the info fields and shows the
     * info dialog.
     */
    void showTrackInfo(final AudioItem audioItem, final LoadResult loadResult) {
        infoTask = null;
        pendingTrack = null;
        if (handler != null)
            handler.post(new Runnable() {
                @Override
                public void run() {

                    removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                    String newTitle;
                    // No result, or the LoadResult.empty() instance, gives just the item's title
                    // and an empty stream section, so that section stays hidden.
                    if (loadResult == null || loadResult == LoadResult.empty()) {
                        newTitle = audioItem.title;
                        trackInfoShoutcast = "";
                    } else {

                        String lineSeparator = System.getProperty("line.separator");
                        // The song title goes after two line separators. For example, "Radio" with
                        // song "Tune" becomes "Radio", a blank line, then "Tune".
                        if (loadResult.getSongTitle().length() > 0)
                            newTitle = audioItem.title + lineSeparator + lineSeparator + loadResult.getSongTitle();
                        else newTitle = audioItem.title;

                        // A non-zero online value selects the online status string. Listener
                        // counts, peak, maximum and bitrate follow, one per line.
                        int messageId =
                            (loadResult.online != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline;
                        String statusOnline = getString(messageId);
                        statusOnline = statusOnline + lineSeparator +
                            getString(R.string.metadata_current_listeners, loadResult.currentListeners,
                                loadResult.uniqueListeners) +
                            lineSeparator + getString(R.string.metadata_peak_listeners, loadResult.peakListeners) +
                            lineSeparator + getString(R.string.metadata_max_listeners, loadResult.maxListeners) +
                            lineSeparator + getString(R.string.metadata_bitrate, loadResult.bitrate);

                        trackInfoShoutcast = statusOnline;
                    }
                    trackInfoTitle = newTitle;
                    // This path never fills artist, album or year, so those sections are hidden;
                    // the description comes from the item.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog reuses a dialog it built before, and onPrepareDialog refills it
                    // with the fields set above; discardTrackInfoDialog removes it to force a
                    // fresh build.
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(audioItem.uri);
                }
            });
    }

    private void showToast(String text) {
        // Null or empty text shows nothing. The toast is created once with empty text and then
        // reused with each new text.
        if ((text != null && !text.isEmpty())) {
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
     * The view is found lazily and cached; onStop does not clear this one, so it stays cached
     * across restarts.
     */
    private void setTotalTime(String totalTime) {
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(totalTime);
    }

    /**
     * Cached like the total time view. The blinker and resetBlinker read this same field, so they
     * act only after it has been found.
     */
    private void setCurrentTime(String currentTime) {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(currentTime);
    }

    private void setTrackTitle(String title) {
        // statusText is recorded before the view lookup, so the saved title survives even if the
        // view cannot be found.
        statusText = title;
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(title);
    }

    /**
     * Moves the local current index, then fetches the item from the adapter. Only when an item
     * exists and a service reference is held does it hand over the playlist and start the play
     * intent with the index. If the connection has not arrived yet, it binds and returns, and
     * onServiceConnected updates the controls.
     */
    private void playTrack(int index) {

        if (playlist != null)
            playlist.setCurrentIndex(index);

        // Set the data source and prepare the player asynchronously
        AudioItem audioItem;
        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (playlistAdapter != null)
            audioItem = (AudioItem) playlistAdapter.getItem(index);
        else audioItem = null;
        if (audioItem != null) {
            if (audioService != null) {

                // Set the playlist and status
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;
                audioService.setAutoResume(false);

                // Update the UI
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("net.mivorio.dev528355.app520497.extra.TRACK_INDEX", index);
                startService(intent);
                // Dropping the cached title view makes the next updateControls take the title from
                // the service instead of keeping the old one.
                trackTitleView = null;
                if (!serviceBound) {
                    bindingPending = true;
                    bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                    return;
                }
                updateControls();
            }
        }
    }

    /**
     * Validates in order: external storage mounted, a playlist present, a valid index, and not a
     * live stream. Then it starts SetRingtoneService with the item, the playlist folder and the
     * RingtoneManager type. Only the three types accepted by getSoundTypeName reach it.
     */
    private void setAsSound(int trackIndex, int ringtoneType) {

        if (!isExternalStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem audioItem = null;

        // An invalid index leaves audioItem null and leads to the "could not get selected item"
        // toast; a missing playlist returns at once with its own toast.
        if (playlist != null) {
            if (playlist.isValidIndex(trackIndex)) {
                audioItem = playlist.getItem(trackIndex);
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        if (audioItem != null) {

            if (audioItem.type.isLiveStream()) {
                Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                return;
            }

            // A ringtone can only be set on a device with a phone
            if (hasCellularRadio() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                // The service needs the playlist folder in addition to the item, to locate the
                // file.
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("net.mivorio.dev528355.app520497.SetRingtoneService.AUDIO_ITEM", audioItem);
                intent.putExtra("net.mivorio.dev528355.app520497.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("net.mivorio.dev528355.app520497.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                startService(intent);
            } else
                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
        } else
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
    }

    /**
     * A themeColor of -1 means the accent is taken from the text colour of the toolbar theme; if
     * that theme attribute is missing, accentColor keeps its previous value. The off-state colour
     * is the theme's secondary text colour when the theme exists, otherwise the accent colour. All
     * player controls are then tinted.
     */
    private void applyThemeColors(int themeColor) {

        // Theme color determines the default accent color
        if (themeColor == -1) {
            int primaryThemeRes = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (primaryThemeRes != 0) {
                Context primaryThemeContext = ThemeUtils.getThemedContext(this, primaryThemeRes);
                themeColor = ThemeUtils.getTextColor(primaryThemeContext);
                accentColor = themeColor;
            }
        } else
            accentColor = themeColor;
        // Defaults to the accent colour, so that without a toolbar theme the on and off states of
        // the icons look the same.
        shuffleRepeatColor = accentColor;
        int primaryThemeRes = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (primaryThemeRes != 0) {
            Context primaryThemeContext = ThemeUtils.getThemedContext(this, primaryThemeRes);
            shuffleRepeatColor = ThemeUtils.getSecondaryTextColor(primaryThemeContext, accentColor);
        }

        // Apply to accent colored controls
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null)
            play.setColorFilter(accentColor,  PorterDuff.Mode.SRC_IN);

        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null)
            pause.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null)
            trackTitle.setTextColor(accentColor);

        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null)
            currentTime.setTextColor(accentColor);

        // The prev button is tinted here; the local variable is named stop.
        ImageView stop = (ImageView) findViewById(R.id.prev);
        if (stop != null)
            stop.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null)
            next.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null)
            shuffle.setColorFilter(shuffleRepeatColor, PorterDuff.Mode.SRC_IN);

        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null)
            repeat.setColorFilter(shuffleRepeatColor, PorterDuff.Mode.SRC_IN);

        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null)
            totalTime.setTextColor(accentColor);
    }

    /**
     * Maps a RingtoneManager type to its display name for toasts; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int soundType) {
        String result;
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE: result = getString(R.string.ringtone); break;
            case RingtoneManager.TYPE_NOTIFICATION: result = getString(R.string.notification_sound); break;
            case RingtoneManager.TYPE_ALARM: result = getString(R.string.alarm_sound); break;
            default: throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return result;
    }

    /**
     * Builds a fresh Playlist with this list's id, current modes and class name, and publishes it
     * through setCurrentPlaylist before starting the manager. The intent carries the four resource
     * array ids and asks for a save after expanding. The spinner runs until PLAYLIST_EXPANDED or
     * an ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist() {

        // Expand the playlist in the background
        Intent intent = new Intent("net.mivorio.dev528355.app520497.Audio604165.PlaylistManager.action.EXPAND", null,
            getApplicationContext(), Audio604165_PlaylistManager.class);
        PlaylistExpander expander = new PlaylistExpander(this);
        expander.id = "Audio604165/playlist_73";
        expander.expandMode = ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.name = getClass().getName();
        Playlist newPlaylist = expander.build();
        Audio604165_PlaylistManager.setCurrentPlaylist(newPlaylist);
        intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.FILES_RES_ID",
            R.array.Audio604165_track_files);
        intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Audio604165_track_titles);
        intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Audio604165_track_descriptions);
        intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Audio604165_track_types);
        intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.FILENAME", "Audio604165_playlist.json");
        intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshProgress();
    }

    /**
     * Creates the adapter on first use, with this activity as both item click and context menu
     * listener; later calls only swap in the current playlist. It then restores the saved scroll
     * position and, if both playlist and service are present, handles a pending auto-play.
     */
    private void updateList() {
        if (recyclerView == null)
            return;
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(
                this, this, this, playlist, R.layout.audio_list_row_audio604165));
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (playlistAdapter != null)
                playlistAdapter.setPlaylist(playlist);
        }
        restoreListPosition();

        // A track was selected. Play it
        if (playlist != null && audioService != null) {
            // Uses the same rule as onServiceConnected: start only if the service is stopped, or
            // paused on another list. The request is consumed even when nothing is started.
            if (autoPlayTrack >= 0) {

                Playlist currentPlaylist = audioService.getPlaylist();
                boolean sameList = playlist.matches(currentPlaylist);
                if (audioService.isStopped() || (audioService.isPaused() && !sameList))
                    playTrack(autoPlayTrack);

                autoPlayTrack = -1;
            } else if (autoPlayPending) {

                Playlist currentPlaylist = audioService.getPlaylist();
                boolean sameList = playlist.matches(currentPlaylist);
                if (audioService.isStopped() || (audioService.isPaused() && !sameList))
                    playTrack(0);

            } else return;

            autoPlayPending = false;
        }
    }

    // Hands the updated playlist to the service, keeping the current track where it is still in the list
    private void updateServicePlaylist(Playlist newPlaylist) {
        // A service with no playlist simply receives the new one. Otherwise, if the service's list
        // is the local one (isEqualTo), only the player state is copied. If it differs, the new
        // list is used only if it matches the service's list; the current index is carried over
        // and the state is copied.
        if (audioService != null && newPlaylist != null) {
            Playlist currentPlaylist = audioService.getPlaylist();
            if (currentPlaylist != null) {
                Playlist.prepare();
                if (!currentPlaylist.isEqualTo(playlist)) {
                    if (!currentPlaylist.matches(newPlaylist))
                        return;
                    // The service's index is kept if it still points at the service's current
                    // item. Otherwise the current item is searched in the new list, first as an
                    // item and then by uri. For example, with index -1 and the current item's uri
                    // found at position 2, the new list's current index becomes 2.
                    int index = currentPlaylist.getCurrentIndex();
                    if (index == -1 ||
                        !AudioItem.areSame(currentPlaylist.getItem(index), audioService.getCurrentItem())) {

                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1)
                                index = newPlaylist.indexOfUri(currentItem.uri);
                        } else index = -1;
                    }
                    // An index that was not found stays -1 and fails this check, so the new list
                    // keeps its own current index.
                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

    /**
     * A fixed preferences file name shared through getSharedPreferences, unlike the per-activity
     * getPreferences file that holds the list position and player state.
     */
    private SharedPreferences getAppPreferences() {
        return getSharedPreferences("net.mivorio.dev528355.app520497.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The stored value wins. The playlist and service fallbacks apply only when loadRepeatMode
     * returns null, which happens only when no preferences object is returned, because the read
     * supplies OFF as its default.
     */
    private RepeatMode getRepeatMode() {
        RepeatMode result = loadRepeatMode();
        if (result == null) {
            if (playlist != null) {
                result = playlist.repeatMode;
            } else {
                if (audioService != null)
                    result = audioService.getRepeatMode();
                else result = RepeatMode.OFF;
            }
        }
        return result;
    }

    /**
     * Same order as getRepeatMode: the stored value first, then the local playlist, then the
     * service, then SEQUENTIAL.
     */
    private ShuffleMode getShuffleMode() {
        ShuffleMode result = loadShuffleMode();
        if (result == null) {
            if (playlist != null) {
                result = playlist.shuffleMode;
            } else {
                if (audioService != null)
                    result = audioService.getShuffleMode();
                else result = ShuffleMode.SEQUENTIAL;
            }
        }
        return result;
    }

    private RepeatMode loadRepeatMode() {
        SharedPreferences preferences = getAppPreferences();
        // valueOf throws IllegalArgumentException if the stored string is not a RepeatMode name.
        return preferences != null
            ? RepeatMode.valueOf(preferences.getString("REPEAT_MODE", RepeatMode.OFF.name())) : null;
    }

    private ShuffleMode loadShuffleMode() {
        SharedPreferences preferences = getAppPreferences();
        // valueOf throws IllegalArgumentException if the stored string is not a ShuffleMode name.
        return preferences != null
            ? ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name())) : null;
    }

    /**
     * Scrolls to the "listIndex" saved by saveListPosition; 0, the default, means the top of the
     * list.
     */
    private void restoreListPosition() {
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int index = preferences.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(index);
        }
    }

    /**
     * Stores the first fully visible row, using 0 when no row is fully visible (NO_POSITION). It
     * also stores the playlist's player state name and current index, which requires playerState
     * to be non-null. commit writes synchronously.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION)
                index = 0;
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor preferenceEdit = preferences.edit();
                if (preferenceEdit != null) {
                    preferenceEdit.putInt("listIndex", index);

                    // Also save the player state for resumption later
                    if (playlist != null) {
                        preferenceEdit.putString("playerState", playlist.playerState.name());
                        preferenceEdit.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    preferenceEdit.commit();
                }
            }
        }
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected final boolean shouldShowAds() {
        // Ads depend on the shared policy object queried with the key "none".
        return adHelper.isAllowed(this, "none");
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio604165_activity_title);
    }

    @Override
    protected final String getActivityType() {
        return "Audio";
    }

    @Override
    protected final void applyColors(int backgroundColor, int themeColor) {

        // Set the music controls' background color
        if (backgroundColor != -1) {
            this.backgroundColor = backgroundColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null)
                controls.setBackgroundColor(this.backgroundColor);
        }

        applyThemeColors(themeColor);
    }

    @Override
    public final void refreshAds() {
        // After the base refresh, it reloads the banner into the content placeholder as well.
        super.refreshAds();

        // Load content ad view
        LinearLayout placeholder = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, placeholder);
    }

    /**
     * Builds "audio_event" from the activity type in lower case.
     */
    private static String getEventPrefix() {
        String pairEventPrefix =  "Audio".toLowerCase();
        return pairEventPrefix + "_event";
    }

    @Override
    public final String[] getActivityClasses()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint (){
    }

    /**
     * Binds the audio service with player type 0 (only if no binding is live or pending) and the
     * cache service, and registers the three local receivers. onCreate must already have set
     * broadcastManager. It finishes with updateControls, so the controls reflect the state before
     * any connection arrives.
     */
    @Override
    public void onStart() {
        super.onStart();

        // Bind to the audio service and register the broadcast listeners
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !bindingPending) {
            bindingPending = true;
            Intent intent = new Intent("net.mivorio.dev528355.app520497.audio.action.START",
                null, this, AudioService.class);
            intent.putExtra("net.mivorio.dev528355.app520497.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, BIND_AUTO_CREATE);
        }
        // cacheBound is set here rather than on connect, so this check also stops a second bind
        // while the first connection is still pending.
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
            cacheBound = true;
        }

        // Listener for state changes
        if (playbackReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev528355.app520497.broadcast.STATE_CHANGED");
            filter.addAction("net.mivorio.dev528355.app520497.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("net.mivorio.dev528355.app520497.broadcast.POSITION_CHANGED");
            filter.addAction("net.mivorio.dev528355.app520497.broadcast.TRACK_CHANGED");
            filter.addAction("net.mivorio.dev528355.app520497.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playbackReceiver = new AudioServiceReceiver();
            if (playbackReceiver != null) {
                broadcastManager.registerReceiver(playbackReceiver, filter);
            }
        }

        // Listener for ringtone set completed
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev528355.app520497.SetRingtoneService.RINGTONE_SET");
            filter.addAction("net.mivorio.dev528355.app520497.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        // Listener for playlist loaded
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev528355.app520497.Audio604165.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("net.mivorio.dev528355.app520497.Audio604165.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("net.mivorio.dev528355.app520497.Audio604165.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("net.mivorio.dev528355.app520497.Audio604165.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("net.mivorio.dev528355.app520497.Audio604165.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        updateControls();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Saves an expandable playlist unless the manager is already saving, so the state on disk
        // follows the latest load or expand.
        if (playlistExpandable && !Audio604165_PlaylistManager.isSaving(this))
            savePlaylist();

        // The sync task is cancelled before the cache service is unbound; its loop checks
        // isCancelled before each item.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        // Also unbinds a connection that was requested but never arrived, and clears both flags so
        // the next onStart binds again.
        if (bindingPending || serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
            bindingPending = false;
        }
        if (playbackReceiver != null) {
            broadcastManager.unregisterReceiver(playbackReceiver);
            playbackReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Cached views are dropped so that the next onStart and updateControls look them up again.
        trackTitleView = null;
        seekBar = null;
        hideRefreshProgress();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that this instance is being kept across a configuration change; onPause resets the
        // mark.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves the pending lookup item, the remembered lastBadHtml value, the dialog texts, the
        // dialog's current scroll offset, the spinner and refresh flags, the expandable flag and
        // the title, so that onCreate can rebuild the same screen.
        super.onSaveInstanceState(outState);
        if (pendingTrack != null)
            outState.putParcelable("GettingTrackInfo", pendingTrack);
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is showing; otherwise the
        // last stored value is written.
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
        outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Inflates the player controls, wires their clicks, restores the saved fields, and then
        // obtains the playlist in one of three ways: asynchronous load, direct build from
        // resources, or the manager's current list if a load is already running.
        super.onCreate(savedInstanceState);

        // UI messages sending
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Audio604165_activity_title);

        // Load our audio controls
        ViewStub controls = (ViewStub) findViewById(R.id.music_controls);
        // A layout without the stub skips inflation; if inflation returns null, the stub is
        // hidden.
        if (controls != null) {
            controls.setLayoutResource(R.layout.music_controls);
            // The inflated controls keep the id from their own layout instead of taking one from
            // the stub.
            controls.setInflatedId(View.NO_ID);
            View inflated = controls.inflate();
            if (inflated == null)
                controls.setVisibility(View.GONE);
        }

        // Set listeners for playback controls
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        ImageButton stop = (ImageButton) findViewById(R.id.prev);
        if (stop != null)
            stop.setOnClickListener(this);
        ImageButton skip = (ImageButton) findViewById(R.id.next);
        if (skip != null)
            skip.setOnClickListener(this);
        ImageButton shuffleMode = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleMode != null)
            shuffleMode.setOnClickListener(this);
        ImageButton repeatMode = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatMode != null)
            repeatMode.setOnClickListener(this);

        boolean autoQueueTrackInfo = false;
        // setHasFixedSize tells RecyclerView that content changes do not alter its own size, so
        // item updates skip a full relayout.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrack =(AudioItem)
                savedInstanceState.getParcelable("GettingTrackInfo");
            // A restored pending item means a lookup was interrupted; this also makes the load
            // below ignore the saved file's age.
            autoQueueTrackInfo = (pendingTrack != null);
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);
            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        if (intent != null) {
            // -1 means the launching intent asked for no track; any other value is played once the
            // service and playlist are both ready.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false );
        }
        autoPlayPending = false;

        // Figure out what tracks we are playing
        if (!Audio604165_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                R.array.Audio604165_track_types,
                R.array.Audio604165_track_files);

            if (playlistExpandable) {
                refreshNeeded = true;
                // The maximum age is 1000 * 60 * 60 * 24 = 86,400,000 ms, one day. When the info
                // dialog is showing or was pending, 0 is passed instead.
                loadPlaylist((!showingTrackInfo && !autoQueueTrackInfo) ? (1000L * 60 * 60 * 24) : 0L);

            } else {
                // A playlist that is not expandable is built synchronously from the four resource
                // arrays, with the current modes, and shown at once.
                PlaylistExpander expander = new PlaylistExpander(this);
                expander.id = "Audio604165/playlist_73";
                expander =
                    expander.fromResources(this,
                    R.array.Audio604165_track_files,
                    R.array.Audio604165_track_titles,
                    R.array.Audio604165_track_descriptions,
                    R.array.Audio604165_track_types);
                expander.expandMode = ExpandMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.name = getClass().getName();
                playlist = expander.build();
                updateList();
            }
        } else {

            // If this is the first time creating, check if playlist expandable
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio604165_track_types,
                    R.array.Audio604165_track_files);
                refreshNeeded = playlistExpandable;
            }

            // Shows whatever the manager already holds; the running load will later deliver
            // PLAYLIST_LOADED with the final list.
            playlist = Audio604165_PlaylistManager.getCurrentPlaylist();
            if (playlist != null)
                updateList();

            if (Audio604165_PlaylistManager.isExpanding(this))
                showRefreshProgress();
        }

        // Hardware volume keys control the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout placeholder = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, placeholder);

        // Remember the current screen rotation
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        // The current rotation is stored in screenRotation.
        if (display != null)
            screenRotation = display.getRotation();

        // -1 makes applyThemeColors take the accent colour from the toolbar theme.
        applyThemeColors(-1);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share action is shown always, with its share icon, when sharing is enabled;
        // otherwise it is removed.
        if (shareMenuEnabled) {

            // Share item
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else
            menu.removeItem(R.id.share);

        // The refresh item is kept only when the playlist can be refreshed. A spinner requested
        // before the menu existed is started now that the item does.
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) {
                showRefreshProgress();
            }
        } else {

            // Remove the refresh button if this playlist cannot be refreshed
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Returns the base class's createOptionsMenu result, which receives the same inflater and
        // menu.
        return super.createOptionsMenu(inflater, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            // Saves the scroll position before expanding, so updateList can restore it when the
            // expanded list arrives.
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                result = true;
                getEventPrefix();
                getString(R.string.Audio604165_activity_title);
                Analytics.logEvent("Audio", "Refresh", "Audio604165");
                break;
            case R.id.share:
                // Share text: with a prepared player, it is the now-playing text (unless it is
                // no_track) followed by the stream uri when the item has one. Otherwise it
                // describes the local current item. If both are empty, it uses a label for
                // currentIndex.
                String playInfo = "";
                boolean prepared = (audioService != null && audioService.isPrepared());
                if (prepared) {
                    String now = audioService.getNowPlayingText();
                    if ((now != null) && (now.length() > 0) && (!now.equals(getString(R.string.no_track))))
                        playInfo = getString(R.string.listening_to, now);
                    AudioItem audioItem = audioService.getCurrentItem();
                    boolean isStream =  (audioItem != null && audioItem.hasUrl());
                    if (isStream) {
                        String url = audioItem.uri;
                        if (playInfo.length() > 0)
                            playInfo += " ";
                        playInfo += url;
                    }

                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    playInfo = describeNowPlaying(playlist.getCurrentItem());
                }
                if (playInfo.length() == 0)
                    playInfo = getString(R.string.listening_to, TrackLabels.getLabel(this, currentIndex));
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, playInfo);
                startActivity(intent);
                result = true;
                break;
            case R.id.shuffle_mode_on:
                // The shuffle items return false, so the base class also receives the selection.
                setShuffleMode( ShuffleMode.SHUFFLE, null);
                result = false;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                result = false;
                break;
            case R.id.repeat_mode_off:
                // The repeat modes can be changed only once a playlist exists; without one the
                // selection is passed to the base class.
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    result = true;
                } else result = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode( RepeatMode.ONE_TRACK, null);
                    result = true;
                } else result = false;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode( RepeatMode.ALL_TRACKS, null);
                    result = true;
                } else result = false;
                break;
            case R.id.goto_current_track:
                Toast.makeText( this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass());
                    startService(stopIntent);
                }
                result = true;
                break;
            default:
                result = false;
                break;
        }
        // An item handled here with a true result stops; anything else also goes to the base
        // class.
        return result || super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entries that match the current modes, as reported by the getters, so
        // the menu agrees with the preferences each time it opens.
        MenuItem shuffleMode = menu.findItem(R.id.shuffle_mode);
        if (shuffleMode != null) {
            SubMenu shuffleSubmenu = shuffleMode.getSubMenu();
            if (shuffleSubmenu != null) {
                MenuItem shuffleModeModeSetting;
                if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
                    shuffleModeModeSetting = shuffleSubmenu.findItem(R.id.shuffle_mode_off);
                } else {
                    shuffleModeModeSetting = shuffleSubmenu.findItem(R.id.shuffle_mode_on);
                }
                if (shuffleModeModeSetting != null) {
                    shuffleModeModeSetting.setChecked(true);
                }
            }
        }
        MenuItem repeatMode = menu.findItem((R.id.repeat_mode));
        if (repeatMode != null) {

            SubMenu repeatSubmenu = repeatMode.getSubMenu();
            if (repeatSubmenu != null) {

                RepeatMode repeatMode1 = getRepeatMode();
                int repeatModeDesignator;
                // A mode outside the three known ones checks the "off" entry.
                switch (repeatMode1) {
                    case OFF:       repeatModeDesignator = R.id.repeat_mode_off; break;
                    case ONE_TRACK: repeatModeDesignator = R.id.repeat_mode_single; break;
                    case ALL_TRACKS: repeatModeDesignator = R.id.repeat_mode_all; break;
                    default:
                        repeatModeDesignator = R.id.repeat_mode_off; break;
                }
                MenuItem repeatModeSetting = repeatSubmenu.findItem(repeatModeDesignator);
                if (repeatModeSetting != null) {
                    repeatModeSetting.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Dispatches the control buttons. Play hands this playlist to the service and starts it at the
     * local current index, or at 0 without a playlist. Prev and next go through the service only
     * when it holds this list; otherwise they just move the local index and redraw the rows.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // The playlist is given to the service before the play intent, so the index in
                    // the intent refers to this list.
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    Intent intent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                    intent.putExtra("net.mivorio.dev528355.app520497.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("net.mivorio.dev528355.app520497.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventPrefix();
                    getString(R.string.Audio604165_activity_title);
                    Analytics.logEvent("Audio", "Play", "Audio604165");
                }
            } else {
                if (id == R.id.pause) {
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
                        if (id == R.id.prev) {
                            if (isCurrentPlaylistPlaying()) {
                                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                                startService(intent);
                            } else {
                                if (playlist != null) {
                                    playlist.previous();
                                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                    if (adapter != null)
                                        adapter.notifyDataSetChanged();
                                } else {
                                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                                }
                            }
                        } else {
                            if (id == R.id.next) {
                                if (isCurrentPlaylistPlaying()) {
                                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                                    startService(intent);
                                } else {
                                    if (playlist != null) {
                                        playlist.next(AdvanceReason.MANUAL);
                                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                        if (adapter != null)
                                            adapter.notifyDataSetChanged();
                                    } else {
                                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                                    }
                                }
                            } else {
                                if (id == R.id.indicator_shuffle) {
                                    ShuffleMode newShuffleMode;
                                    // The shuffle button toggles between SEQUENTIAL and SHUFFLE
                                    // and announces the new state with a toast.
                                    if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
                                        newShuffleMode = ShuffleMode.SHUFFLE;
                                        setShuffleMode(newShuffleMode, getString(R.string.audio_shuffle_is_on));
                                    } else {
                                        newShuffleMode = ShuffleMode.SEQUENTIAL;
                                        setShuffleMode(newShuffleMode, getString(R.string.audio_shuffle_is_off));
                                    }
                                } else {
                                    if (id == R.id.indicator_repeat) {
                                        // Repeat cycles OFF to ONE_TRACK, ONE_TRACK to ALL_TRACKS,
                                        // and ALL_TRACKS back to OFF, with a toast for each step.
                                        RepeatMode oldMode = getRepeatMode();
                                        RepeatMode newMode;
                                        switch (oldMode) {
                                            case OFF:
                                                newMode = RepeatMode.ONE_TRACK;
                                                setRepeatMode(newMode, getString(R.string.repeating_current_song));
                                                break;
                                            case ONE_TRACK:
                                                newMode = RepeatMode.ALL_TRACKS;
                                                setRepeatMode(newMode, getString(R.string.repeating_all_songs));
                                                break;
                                            case ALL_TRACKS:
                                                newMode = RepeatMode.OFF;
                                                setRepeatMode(newMode, getString(R.string.repeat_is_off));
                                                break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request code is the sound kind stored when the request was made. Granting runs
        // setAsSound for the remembered index. Any outcome, including an unknown code passed to
        // super, clears the pending fields.
        switch (requestCode) {
            case MY_RESULT_REQUEST_RINGTONE:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case MY_RESULT_REQUEST_NOTIFICATION:  // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case MY_RESULT_REQUEST_ALARM:  // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default: super.onRequestPermissionsResult(requestCode, permissions, grantResults); break;
        }
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    private static boolean isExternalStorageMounted() {
        // True only in the fully mounted state, so media that is read-only or removed counts as
        // unavailable.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    @Override
    protected void onRestart() {

        // Only expandable playlists react to a restart. Depending on the manager's last status, it
        // expands again after an expand, or reloads with a one-day maximum age after a save.
        super.onRestart();

        if (!playlistExpandable)
            return;

        AdManager.refresh();
        PlaylistStatus playlistStatus = Audio604165_PlaylistManager.readStatus(this);
        if (playlistStatus == PlaylistStatus.EXPANDED)
            expandPlaylist();
        else if (playlistStatus == PlaylistStatus.SAVED)
            loadPlaylist(1000L * 60 * 60 * 24);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // On return from the write-settings screen, it continues only if the permission was
        // granted and a choice is still pending; setAsSoundWithPermission then checks the storage
        // permission. A refusal clears the pending fields.
        if (requestCode == REQUEST_WRITE_SETTINGS_PERMISSION) {
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingTrackIndex != -1) {
                    setAsSoundWithPermission(pendingPermissionType, pendingTrackIndex);
                }
            } else {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Fills the info dialog on every show. Each section (artist, album, year, stream status,
        // description) shows its heading, line and text when its field is non-empty, and hides all
        // three otherwise.
        if (id == DIALOG_TRACK_INFO && showingTrackInfo && trackInfoView != null) {

            TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
            // A missing or empty title shows the "no title" string instead.
            if (titleText != null)
                titleText.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ?
                    trackInfoTitle : getString(R.string.track_has_no_title));

            View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = trackInfoView.findViewById(R.id.artist_line);
            TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (artistHeading != null)
                    artistHeading.setVisibility(View.VISIBLE);
                if (artistLine != null)
                    artistLine.setVisibility(View.VISIBLE);
                if (artistText != null) {
                    artistText.setText(trackInfoArtist);
                    artistText.setVisibility(View.VISIBLE);
                }
            } else {
                if (artistHeading != null)
                    artistHeading.setVisibility(View.GONE);
                if (artistLine != null)
                    artistLine.setVisibility(View.GONE);
                if (artistText != null)
                    artistText.setVisibility(View.GONE);
            }

            View albumHeading = trackInfoView.findViewById(R.id.album_heading);
            View albumLine = trackInfoView.findViewById(R.id.album_line);
            TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (albumHeading != null)
                    albumHeading.setVisibility(View.VISIBLE);
                if (albumLine != null)
                    albumLine.setVisibility(View.VISIBLE);
                if (albumText != null) {
                    albumText.setText(trackInfoAlbum);
                    albumText.setVisibility(View.VISIBLE);
                }
            } else {
                if (albumHeading != null)
                    albumHeading.setVisibility(View.GONE);
                if (albumLine != null)
                    albumLine.setVisibility(View.GONE);
                if (albumText != null)
                    albumText.setVisibility(View.GONE);
            }

            View yearHeading = trackInfoView.findViewById(R.id.year_heading);
            View yearLine = trackInfoView.findViewById(R.id.year_line);
            TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (yearHeading != null)
                    yearHeading.setVisibility(View.VISIBLE);
                if (yearLine != null)
                    yearLine.setVisibility(View.VISIBLE);
                if (yearText != null) {
                    yearText.setText(trackInfoYear);
                    yearText.setVisibility(View.VISIBLE);
                }
            } else {
                if (yearHeading != null)
                    yearHeading.setVisibility(View.GONE);
                if (yearLine != null)
                    yearLine.setVisibility(View.GONE);
                if (yearText != null)
                    yearText.setVisibility(View.GONE);
            }

            View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (shoutcastHeading != null)
                    shoutcastHeading.setVisibility(View.VISIBLE);
                if (shoutcastLine != null)
                    shoutcastLine.setVisibility(View.VISIBLE);
                if (shoutcastText != null) {
                    shoutcastText.setText(trackInfoShoutcast);
                    shoutcastText.setVisibility(View.VISIBLE);
                }
            } else {
                if (shoutcastHeading != null)
                    shoutcastHeading.setVisibility(View.GONE);
                if (shoutcastLine != null)
                    shoutcastLine.setVisibility(View.GONE);
                if (shoutcastText != null)
                    shoutcastText.setVisibility(View.GONE);
            }

            View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = trackInfoView.findViewById(R.id.description_line);
            TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (descriptionHeading != null)
                    descriptionHeading.setVisibility(View.VISIBLE);
                if (descriptionLine != null)
                    descriptionLine.setVisibility(View.VISIBLE);
                if (descriptionText != null) {
                    descriptionText.setText(trackInfoDescription);
                    descriptionText.setVisibility(View.VISIBLE);

                    final ScrollView scrollView =
                            (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {

                        // The scroll is posted so it runs after the text has been laid out;
                        // scrolling at once would hit a view with no height yet. This restore
                        // happens only when a description is shown.
                        scrollView.post(new Runnable() {

                            @Override
                            public void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if (descriptionHeading != null)
                    descriptionHeading.setVisibility(View.GONE);
                if (descriptionLine != null)
                    descriptionLine.setVisibility(View.GONE);
                if (descriptionText != null)
                    descriptionText.setVisibility(View.GONE);
            }
        } else if (id == DIALOG_TRACK_INFO_PROGRESS) {
            // Showing the progress dialog starts the lookup for pendingTrack. Live streams use
            // StreamInfoTask unless the uri equals lastBadHtml, assets use AssetInfoTask, and
            // everything else uses RemoteInfoTask.
            final AudioItem audioItem = pendingTrack;
            if (audioItem != null) {
                final String url = audioItem.uri;
                if (audioItem.type.isLiveStream()) {

                    if (isNewHtml(url)) {
                        pendingTrack = audioItem;
                        StreamInfoTask task = new StreamInfoTask(new Audio604165_TrackInfoResultListener(this, audioItem));
                        this.infoTask = task;
                        task.execute(new String[]{url});
                    } else
                        showTrackInfo(audioItem, LoadResult.empty());

                } else {
                    this.pendingTrack = audioItem;
                    TrackInfoListener reporter = new Audio604165_TrackInfoLoadedListener(this, audioItem);
                    // An asset path is prefixed with the playlist folder. For example, folder
                    // "music" and uri "a.mp3" open "music/a.mp3"; a null or empty folder opens the
                    // uri as it is.
                    if (audioItem.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(reporter);
                        this.infoTask = task;
                        try {
                            String assetFilepath = url;
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder))
                                assetFilepath = folder + "/" + url;
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(assetFilepath)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            infoTask = null;
                            pendingTrack = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showTrackInfo(audioItem, LoadResult.empty());
                                    }
                                });
                            }
                        }

                    } else {
                        RemoteInfoTask task = new RemoteInfoTask(reporter);
                        this.infoTask = task;
                        task.execute(new String[]{url});
                    }
                }
            } else {
                // With no item to look up, the progress dialog just closes; the close is posted
                // rather than done inside onPrepareDialog.
                if (handler != null)
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                        }
                    });
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept in trackInfoView, so that onPrepareDialog and
                // onSaveInstanceState reach the same view as the dialog.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.audio_context_menu_track_info)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // OK and cancel both clear showingTrackInfo, so a later state save no
                            // longer records the dialog as open.
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel (DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
                break;
            case DIALOG_TRACK_INFO_PROGRESS:
                final ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling stops a running lookup, forgets the item and removes the
                        // dialog. A cancel with no task running does nothing further.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingTrack = null;
                            removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                        }
                    }
                });
                dialog = progress;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    public void onPause() {
        super.onPause();

        // The scroll position and player state are saved on every pause, so restoreListPosition
        // and later launches see them.
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    public void onDestroy() {
        // A lookup still running is cancelled before teardown, and the service reference is
        // dropped. The blinker is stopped so that its ticks end with the activity.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingTrack = null;
        audioService = null;
        blinker.stop();
        super.onDestroy();
    }

    @Override
    public final void onItemClick(int index) {
        // A negative index, which can be produced by a row without a position, is ignored.
        if (index < 0)
            return;
        playTrack(index);
        getEventPrefix();
        getString(R.string.Audio604165_activity_title);
        Analytics.logEvent("Audio", "Play", "Audio604165");
    }

    /**
     * Builds "title (artist, album, year)", listing only the parts that are present and appending
     * the uri after a space when the item has one. For example, title "Song", artist "A", no album
     * and year "1999" give "Song (A, 1999)". Without a title, only the uri is used. The result is
     * always wrapped in the listening_to string.
     */
    private String describeNowPlaying(AudioItem item) {
        String desc = "";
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
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum)
                            title += ", " + album;
                        if (hasYear)
                            title += ", " + year;
                    } else if (hasAlbum) {
                        title += album;
                        if (hasYear)
                            title += ", " + year;
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                desc = title;
                if (item.hasUrl()) {
                    String URL = item.uri;
                    if (desc.length() > 0)
                        desc += " ";
                    desc += URL;
                }
            } else {
                String URL = item.uri;
                if (URL != null && URL.length() > 0)
                    desc = item.uri;
            }
        }
        desc = getString(R.string.listening_to, desc);
        return desc;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the playlist index set in onCreateItemContextMenu; -1 and unknown groups
        // go to the base class.
        int id = item.getItemId();
        if (id != -1) {
            switch (item.getGroupId()) {

                case CONTEXT_MENU_GROUP_RINGTONE:
                    if (ringtoneAllowed) {

                        // Make sure we have permission to write settings
                        if (canWriteSettings())
                            setAsSoundWithPermission(MY_RESULT_REQUEST_RINGTONE, id);
                        else
                            requestSettingsPermission(MY_RESULT_REQUEST_RINGTONE, id);
                    }
                    break;

                case CONTEXT_MENU_GROUP_NOTIFICATION:
                    if (notificationAllowed) {

                        // Make sure we have permission to write settings
                        if (canWriteSettings())
                            setAsSoundWithPermission(MY_RESULT_REQUEST_NOTIFICATION, id);
                        else
                            requestSettingsPermission(MY_RESULT_REQUEST_NOTIFICATION, id);
                    }
                    break;

                case CONTEXT_MENU_GROUP_ALARM:
                    if (alarmAllowed) {

                        // Make sure we have permission to write settings
                        if (canWriteSettings())
                            setAsSoundWithPermission(MY_RESULT_REQUEST_ALARM, id);
                        else
                            requestSettingsPermission(MY_RESULT_REQUEST_ALARM, id);
                    }
                    break;

                case CONTEXT_MENU_GROUP_TRACK_INFORMATION:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null) {
                            // Only remembers the item and shows the progress dialog;
                            // onPrepareDialog for that dialog starts the actual lookup.
                            pendingTrack = audioItem;
                            showDialog(DIALOG_TRACK_INFO_PROGRESS);
                        }
                    }
                    break;

                case CONTEXT_MENU_GROUP_SHARE:
                    if (shareAllowed) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(id);
                            if (audioItem != null) {
                                // Builds the same share text as the options menu, but for the
                                // chosen row rather than the playing track.
                                String playInfo = describeNowPlaying(audioItem);
                                if (playInfo.length() == 0)
                                    playInfo = getString(R.string.listening_to, TrackLabels.getLabel(this, currentIndex));
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, playInfo);
                            } else
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        } else
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        if (intent != null)
                            startActivity(intent);
                    }
                    break;

                // Download the track and play it when the download is done
                case CONTEXT_MENU_DOWNLOAD_AND_PLAY:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        // Live streams and items that cannot be cached are skipped. The play
                        // intent is wrapped in a PendingIntent and handed to the download, so that
                        // playback starts once the file is ready.
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                            int requestCode = RequestCodes.next();
                            Playlist currentPlaylist = playlist;
                            String title = audioItem.title;
                            Intent playIntent = new Intent("net.mivorio.dev528355.app520497.audio.action.PLAY", null,
                                this, AudioService.class);
                            playIntent.putExtra("net.mivorio.dev528355.app520497.extra.TRACK_INDEX", id);
                            playIntent.putExtra("net.mivorio.dev528355.app520497.extra.PLAYER_TYPE", 0);
                            if (currentPlaylist != null)
                                playIntent.putExtra("net.mivorio.dev528355.app520497.extra.PLAYLIST_ID", currentPlaylist.id);
                            playIntent.putExtra("net.mivorio.dev528355.app520497.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio604165_PlaylistManager.getPrefix());
                            if (title != null && !title.isEmpty())
                                playIntent.putExtra("net.mivorio.dev528355.app520497.extra.TITLE", title);
                            // A load intent for the saved playlist file also travels with the play
                            // intent, wrapped in its own PendingIntent with another code from
                            // RequestCodes.next.
                            Intent loadIntent = Audio604165_PlaylistManager.createLoadIntent(this, "Audio604165_playlist.json");
                            playIntent.putExtra("net.mivorio.dev528355.app520497.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                            PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (autoplayIntent != null) {
                                // Uses the bound cache service when one is connected; otherwise
                                // the same request is sent as a DOWNLOAD start intent with
                                // AUTOPLAY true.
                                if (cacheService != null) {
                                    cacheService.download(audioItem.uri, false, true, autoplayIntent);
                                } else {
                                    Intent intent = new Intent("net.mivorio.dev528355.app520497.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("net.mivorio.dev528355.app520497.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("net.mivorio.dev528355.app520497.extra.AUTOPLAY", true);
                                    intent.putExtra("net.mivorio.dev528355.app520497.extra.AUTOPLAY_INTENT", autoplayIntent);
                                    startService(intent);
                                }
                                getEventPrefix();
                                getString(R.string.Audio604165_activity_title);
                                Analytics.logEvent("Audio", "Play", "Audio604165");
                            } else
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;

                case CONTEXT_MENU_TOGGLE_OFFLINE:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        // Queues a plain download (no autoplay) for a cacheable, non-live item,
                        // directly on the bound service or through a start intent.
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                            if (cacheService == null) {
                                Intent intent = new Intent("net.mivorio.dev528355.app520497.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("net.mivorio.dev528355.app520497.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("net.mivorio.dev528355.app520497.extra.AUTOPLAY", false);
                                startService(intent);
                            } else {
                                cacheService.queueDownload(audioItem.uri);
                            }
                        }
                    }
                    break;

                case CONTEXT_MENU_TOGGLE_EXPORT:
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null) {
                            // Cancels a download of the item's uri; this needs a connected cache
                            // service.
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;

                case CONTEXT_MENU_DELETE:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null) {
                            // Deletes the cached copy of the item's uri, through the bound service
                            // when it is connected or else through a DELETE start intent.
                            if (cacheService == null) {
                                Intent intent = new Intent("net.mivorio.dev528355.app520497.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("net.mivorio.dev528355.app520497.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            } else {
                                cacheService.delete(audioItem.uri);
                            }
                        }
                    }
                    break;

                case CONTEXT_MENU_STREAM:
                    playTrack(id);

                    getEventPrefix();
                    getString(R.string.Audio604165_activity_title);
                    Analytics.logEvent("Audio", "Play", "Audio604165");
                    break;

                case CONTEXT_MENU_PLAY_AS_MODIFIED:
                    playTrack(id);

                    getEventPrefix();
                    getString(R.string.Audio604165_activity_title);
                    Analytics.logEvent("Audio", "Play", "Audio604165");
                    break;

                // Pause the item if it is the current track of the playing playlist
                case CONTEXT_MENU_PAUSE:
                    // Declared in this case but reused by the stop and restart cases below, since
                    // all cases share the switch's scope. Pausing applies only when the row is the
                    // current track of the service's matching playlist.
                    boolean isPlaying = false;
                    if (audioService != null && playlist != null) {
                        Playlist currentPlaylist = audioService.getPlaylist();
                        isPlaying = playlist.matches(currentPlaylist);
                        isPlaying = isPlaying && playlist.isCurrentIndex(id);
                        if (isPlaying) {
                            audioService.retryCount = 0;
                            audioService.setAutoResume(false);
                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;

                // Stop the item if it is the current track of the playing playlist
                case CONTEXT_MENU_STOP:
                    isPlaying = false;
                    if (audioService != null && playlist != null) {
                        Playlist currentPlaylist = audioService.getPlaylist();
                        isPlaying = playlist.matches(currentPlaylist);
                        isPlaying = isPlaying && playlist.isCurrentIndex(id);
                        if (isPlaying) {
                            audioService.retryCount = 0;
                            audioService.setAutoResume(false);
                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;

                // Start over
                case CONTEXT_MENU_RESTART:
                    // Restart seeks to 0 when the row is the current track of the playing list.
                    // Either way, the cache service's stored position for that uri is reset to 0
                    // when the service is connected, and the rows are redrawn if anything changed.
                    if (audioService != null && playlist != null) {
                        Playlist currentPlaylist = audioService.getPlaylist();
                        isPlaying = playlist.matches(currentPlaylist);
                        isPlaying = isPlaying && playlist.isCurrentIndex(id);
                        boolean updateList = false;
                        if (isPlaying) {
                            audioService.retryCount = 0;
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);
                            if (cacheService != null)
                                cacheService.setPlaybackPosition(playlist.getUri(id), 0);
                            updateList = true;
                        } else if (cacheService != null) {
                            cacheService.setPlaybackPosition(playlist.getUri(id), 0);
                            updateList = true;
                        }
                        if (updateList) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    }
                    break;

                default: return super.onContextItemSelected(item);

            }
        } else
            return super.onContextItemSelected(item);
        return true;
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        // Builds nothing for a missing playlist or an invalid index. Each action is added with its
        // group id and the row index as item id, and the ringtone entry also requires a phone
        // radio.
        if (playlist == null || !playlist.isValidIndex(index))
            return;

        AudioItem item = playlist.getItem(index);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(CONTEXT_MENU_GROUP_TRACK_INFORMATION, index, CONTEXT_MENU_NONE,
                    R.string.audio_context_menu_track_info);
        } else
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        if (ringtoneAllowed && hasCellularRadio())
            menu.add(CONTEXT_MENU_GROUP_RINGTONE, index, CONTEXT_MENU_NONE,
                    R.string.audio_context_menu_ringtone);
        if (notificationAllowed)
            menu.add(CONTEXT_MENU_GROUP_NOTIFICATION, index, CONTEXT_MENU_NONE,
                R.string.audio_context_menu_notification_sound);
        if (alarmAllowed)
            menu.add(CONTEXT_MENU_GROUP_ALARM, index, CONTEXT_MENU_NONE,
                    R.string.audio_context_menu_alarm_sound);
        if (shareAllowed)
            menu.add(CONTEXT_MENU_GROUP_SHARE, index, CONTEXT_MENU_NONE,
                    R.string.audio_context_menu_share);
    }

    /**
     * Records the choice, then checks the storage permission. If a rationale is due, OK in the
     * confirm dialog requests the permission using the sound kind as request code. Without a
     * rationale, the permission is requested at once. If it is already granted, the sound is set
     * immediately and the pending fields are cleared.
     */
    private void setAsSoundWithPermission(int soundType, int index) {
        pendingPermissionType = soundType;
        pendingTrackIndex = index;
        int permission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permission != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // The request code is read from the field when the user
                                    // confirms, so it is the kind recorded at the start of this
                                    // call.
                                    ActivityCompat.requestPermissions(Audio604165.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionType);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    pendingPermissionType = -1;
                                    pendingTrackIndex = -1;
                                    break;
                            }
                        }
                    },

                    // User cancelled the dialog

                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            pendingPermissionType = -1;
                            pendingTrackIndex = -1;
                        }
                    }
                );
            } else {
                ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, soundType);
            }
        } else {
            // A sound kind other than the three codes sets nothing but still clears the pending
            // fields.
            switch (soundType) {
                case MY_RESULT_REQUEST_RINGTONE:
                    setAsSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case MY_RESULT_REQUEST_NOTIFICATION:
                    setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case MY_RESULT_REQUEST_ALARM:
                    setAsSound(index, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermissionType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Records the choice and asks for confirmation. OK opens the system write-settings screen for
     * this package with REQUEST_WRITE_SETTINGS_PERMISSION, and the flow continues in
     * onActivityResult. Cancel clears the pending fields.
     */
    private void requestSettingsPermission(int soundType, int index) {
        pendingPermissionType = soundType;
        pendingTrackIndex = index;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which){
                            case DialogInterface.BUTTON_POSITIVE:
                                // Send user to permission dialog. Result is returned in
                                // onActivityResult
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:net.mivorio.dev528355.app520497"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS_PERMISSION);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    pendingPermissionType = -1;
                                    pendingTrackIndex = -1;
                                break;
                        }
                    }
                },

                // User cancelled the dialog

                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                    }
                }
        );
    }

    private boolean hasCellularRadio() {

        // Try to determine if the device has a cellular radio
        boolean result;
        TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (manager != null) {
            // Any phone type other than PHONE_TYPE_NONE counts as a radio.
            result = manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        } else result = true;  // If can't detect whether there a phone service present, show the option

        return result;
    }

    private boolean canWriteSettings() {
        // The write-settings permission exists only from API 23 (M); earlier versions are treated
        // as always allowed.
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true);
    }

    /**
     * Updates the player controls from AudioService broadcasts, and ignores all of them unless the
     * service holds a playlist matching this one.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            // Ignore events that are not from the current playlist
            if (!isCurrentPlaylistPlaying())
                return;

            if ("net.mivorio.dev528355.app520497.broadcast.STATE_CHANGED".equals(action)) {

                String stateText = intent.getStringExtra("net.mivorio.dev528355.app520497.extra.STATE");
                intent.getIntExtra("net.mivorio.dev528355.app520497.extra.PLAYER_TYPE", 0);
                // valueOf requires the STATE extra to be a PlaybackState name; a null or unknown
                // value throws.
                PlaybackState state = PlaybackState.valueOf(stateText);
                switch (state) {
                    // Preparing takes the title from the service, shows the pause button, stops
                    // blinking and resets the bar and elapsed time to zero.
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        resetBlinker();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        break;
                    case Playing:
                        updateControls();
                        updatePlayPauseButtons(true);
                        resetBlinker();
                        break;
                    case Paused:
                        // Paused shows the play button and starts the blinking elapsed time.
                        updatePlayPauseButtons(false);
                        if (blinker != null)
                            blinker.start();
                        break;
                    case Stopped:
                        // Stopped resets the bar and time, shows the play button and clears the
                        // title, unless it already reads no_track, so a stopped player shows a
                        // blank title.
                        if (seekBar == null)
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        resetBlinker();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;
                }
                // Every state change redraws the rows.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();

            } else if ("net.mivorio.dev528355.app520497.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates are applied only after the seek bar has been found.
                if (seekBar != null) {
                    int time = intent.getIntExtra("net.mivorio.dev528355.app520497.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(time);
                    setCurrentTime(TimeFormatter.format(time));
                }
            } else if ("net.mivorio.dev528355.app520497.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

                String text = intent.getStringExtra("net.mivorio.dev528355.app520497.extra.NOW_PLAYING_TEXT");
                // Empty text means no track is set. While the service is stopped, any other text
                // is replaced by "" so that the title stays blank, as the Stopped case left it.
                if (text == null || text.length() == 0)   // no track is set
                    text = getString(R.string.no_track);
                else
                    if ((audioService != null && audioService.getState() == PlaybackState.Stopped) &&
                        (statusText != null) &&
                        (!statusText.equals(getString(R.string.no_track))))
                        text = "";
                setTrackTitle(text);

            } else if ("net.mivorio.dev528355.app520497.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("net.mivorio.dev528355.app520497.broadcast.ERROR".equals(action)) {

                CharSequence errorMessage = intent.getStringExtra("net.mivorio.dev528355.app520497.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    // The error message replaces the title text.
                    setTrackTitle((String) errorMessage);     // Erase previous track title and show error
                }
            }
        }
    }

    /**
     * Reacts to the manager's results: adopts a loaded or expanded playlist, starts an expand when
     * nothing could be loaded, and stops the spinner after an expand or an expand error.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("net.mivorio.dev528355.app520497.Audio604165.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Worked out before the list is swapped: true when the service has no playlist or
                // its list matches the old local one, so the new list is pushed to the service
                // only in that case.
                boolean playlistPlaying =
                    audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                // The stored modes are read first and then applied to the incoming list, so a
                // loaded file cannot override the user's shuffle and repeat choice.
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                Playlist updatedPlaylist = Audio604165_PlaylistManager.getCurrentPlaylist();
                if (updatedPlaylist != null) {
                    playlist = updatedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    updateServicePlaylist(playlist);

                    updateList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // A successful load is saved again straight away.
                    savePlaylist();
                    if (playlistPlaying) {

                        // Update the service with the new list and index
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }

                    updateControls();
                    if ((audioService != null) && (isCurrentPlaylistPlaying()))
                        if (audioService.getState() == PlaybackState.Paused)
                            if (blinker != null)
                                blinker.start();
                }

            } else if ("net.mivorio.dev528355.app520497.Audio604165.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

                // There was no saved playlist to load, so expand the playlist
                expandPlaylist();

            } else if ("net.mivorio.dev528355.app520497.Audio604165.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                // Same steps as a load, but without savePlaylist; the expand intent already asked
                // for a save after expanding.
                boolean playlistPlaying =
                        audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                Playlist updatedPlaylist = Audio604165_PlaylistManager.getCurrentPlaylist();
                if (updatedPlaylist != null) {
                    playlist = updatedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    updateServicePlaylist(playlist);

                    updateList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (playlistPlaying) {

                        // Update the service with the new list and index
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }

                }

                // Hide the refreshing action bar progress
                hideRefreshProgress();

            } else if ("net.mivorio.dev528355.app520497.Audio604165.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("net.mivorio.dev528355.app520497.Audio604165.PlaylistManager.broadcast.ERROR".equals(action)) {
                String intentStatus = intent.getStringExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.STATUS");
                if (intentStatus != null) {
                    // valueOf requires the STATUS extra to be a PlaylistStatus name; only
                    // ERROR_EXPANDING causes a reaction.
                    PlaylistStatus status = PlaylistStatus.valueOf(intentStatus);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                    }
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
     * Reconciles the cache service's records for every playlist item with the files on disk and
     * with what the player is doing, in the background. It returns true when it changed anything,
     * so that onPostExecute redraws the rows. The activity field must be set before execute.
     */
    final class CacheSyncTask extends AsyncTask {

        Audio604165 activity;

        @Override
        protected final Object doInBackground(Object[] objects) {
            AudioService player = activity.audioService;

            // Match the cache state of each playlist item with the cached files and the current playback
            Playlist playlist = activity.playlist;
            boolean saveNeeded = false;
            // Without a playlist or a connected cache service, nothing is changed and the task
            // returns false.
            if (playlist != null && activity.cacheService != null) {
                boolean cacheDownloads = CacheSettings.isEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (player != null) {
                    boolean currentPlaylistIsPlaying = playlist.matches(player.getPlaylist());
                    // When this playlist is not the service's, each item is compared with
                    // AudioItem.empty() instead of the service's current item.
                    AudioItem audioItem = currentPlaylistIsPlaying ? player.getCurrentItem() : AudioItem.empty();
                    int playlistCount = playlist.size();
                    for (int i = 0; i < playlistCount && !isCancelled(); i++) {
                        AudioItem indexedItem = playlist.getItem(i);
                        if (indexedItem == null)
                            continue;
                        String path = indexedItem.uri;
                        boolean hasItem = indexedItem.matches(audioItem);
                        if (activity.cacheService.hasCacheItem(path)) {

                            // Handle checking cache settings
                            CacheItem cacheItem = activity.cacheService.getCacheItem(path);
                            // An entry marked downloaded whose file is gone, or for which caching
                            // is off, loses the mark. An entry in state DOWNLOADED without the
                            // mark gains it if its file is present, and otherwise falls back to
                            // NONE.
                            if (cacheItem.downloaded) {
                                boolean cacheOk = cacheDownloads && activity.isCachedFilePresent(cacheItem.fileName);
                                if (!cacheOk) {
                                    activity.cacheService.setDownloaded(path, false);
                                    saveNeeded = true;
                                }
                            } else if (cacheItem.state == CacheState.DOWNLOADED) {
                                boolean cacheOk = cacheDownloads && activity.isCachedFilePresent(cacheItem.fileName);
                                if (cacheOk) {
                                    activity.cacheService.setDownloaded(path, true);
                                } else {
                                    activity.cacheService.setStatus(path, CacheState.NONE);
                                }
                                saveNeeded = true;
                            }

                            // Handle queueing auto downloaded items, and marking items as stopped when they are not current
                            CacheState flags = cacheItem.state;
                            // With auto-download on, queued cacheable non-live items are passed to
                            // queueDownload. Entries still marked PLAYING or STREAMING that are
                            // not the current item of this list are set to STOPPED.
                            if (autoDownload && flags == CacheState.QUEUED) {
                                if (indexedItem.isCacheable() && !indexedItem.type.isLiveStream()) {
                                    activity.cacheService.queueDownload(indexedItem.uri);
                                }
                            } else if ((flags == CacheState.PLAYING || flags == CacheState.STREAMING)
                                    && (!currentPlaylistIsPlaying || !hasItem)) {
                                activity.cacheService.setStatus(path, CacheState.STOPPED);
                                saveNeeded = true;
                            }
                        }

                        // Set status for the current item
                        if (currentPlaylistIsPlaying && hasItem) {
                            CacheState newFlags;
                            if (player.isPlaying()) {
                                newFlags = player.isStreaming() ? CacheState.STREAMING : CacheState.PLAYING;
                            } else if (player.isPaused()) {
                                newFlags = CacheState.PAUSED;
                            } else
                                continue;
                            activity.cacheService.setStatus(path, newFlags);
                            saveNeeded = true;
                        }
                    }
                } else {
                    // With no player, only the downloaded-file check above is applied to each
                    // entry.
                    int playlistCount = playlist.size();
                    for (int i = 0; i < playlistCount && !isCancelled(); i++) {
                        AudioItem indexedItem = playlist.getItem(i);
                        if (indexedItem == null)
                            continue;
                        String path = indexedItem.uri;
                        if (activity.cacheService.hasCacheItem(path)) {
                            CacheItem cacheItem = activity.cacheService.getCacheItem(path);
                            if (cacheItem.downloaded) {
                                if (cacheDownloads && activity.isCachedFilePresent(cacheItem.fileName))
                                    continue;
                                activity.cacheService.setDownloaded(path, false);
                            } else {
                                if (cacheItem.state != CacheState.DOWNLOADED)
                                    continue;
                                if (cacheDownloads && activity.isCachedFilePresent(cacheItem.fileName)) {
                                    activity.cacheService.setDownloaded(path, true);
                                } else {
                                    activity.cacheService.setStatus(path, CacheState.NONE);
                                }
                            }
                            saveNeeded = true;
                        }
                    }
                }

            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.cacheService;
            }

            return saveNeeded;
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The result is the boolean returned by doInBackground; a cancelled task, or one that
            // changed nothing, leaves the list alone.
            Boolean doUpdate = ((Boolean) result);
            if (isCancelled() || (!doUpdate))
                return;

            // Update the UI, so user can see what items have been downloaded
            if (activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }

    }

    // Updates seek bar progress and time elapsed once per second while playing
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Each run copies the service's position to the bar and the elapsed text, and reposts
            // itself one second later only while the service is playing, so the loop ends on pause
            // or stop.
            if (audioService != null) {
                if (seekBar != null) {
                    int currentTime = audioService.getCurrentPosition();
                    String timeText;
                    if (currentTime != -1) {
                        seekBar.setProgress(currentTime); // Set seek bar current position and time elapsed
                        timeText = TimeFormatter.format(currentTime);
                    } else {
                        // A position of -1 goes to the bar as it is, and the elapsed text shows
                        // "0:00".
                        seekBar.setProgress(currentTime);
                        timeText = "0:00";
                    }
                    setCurrentTime(timeText);
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * -1 means no auto-play request. onCreate sets it from the "AutoPlayTrack" extra, and the code
     * that plays it sets it back to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * The display rotation recorded in onCreate; -1 until then.
     */
    private int screenRotation = -1;
}
