/*
 * Runs an audio playlist screen: it builds or loads a playlist, shows it in a RecyclerView, and
 * passes play, pause, stop, skip, seek, shuffle and repeat requests to a bound AudioService,
 * mostly as start intents. onStart binds the audio and cache services and registers three local
 * broadcast receivers, and onStop unbinds and unregisters them. Broadcasts from the audio service
 * update the seek bar, time labels, title and play/pause buttons. Broadcasts from the playlist
 * manager swap in a loaded or expanded playlist and reconcile it with the one the service holds.
 * Context-menu actions set a track as ringtone, notification or alarm sound after permission
 * checks, share it, show its info dialog or manage its cached download.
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
import android.content.res.Resources;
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
import net.mivorio.dev528355.app520497.Playlist.RepeatMode;
import net.mivorio.dev528355.app520497.Playlist.ShuffleMode;

public class Audio604199 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {
    /**
     * When true, the audio connection or updateAdapter plays track 0 once both a playlist and a
     * service are present, then clears the flag; onCreate resets it to false.
     */
    private boolean autoPlayPending;
    /**
     * A URI that isNewHtml treats as already seen: a live stream whose URI equals it skips the
     * stream info lookup and shows empty info instead. It survives recreation under the key
     * "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * Running track info lookup, kept so onDestroy and the progress dialog's cancel handler can
     * cancel it.
     */
    TrackInfoTask infoTask;
    /**
     * Item whose info is being fetched. A non-null value in saved state marks a lookup in
     * progress, and onCreate then loads the playlist with a maximum age of 0.
     */
    AudioItem trackInfoItem;
    /**
     * Vertical scroll offset of the info dialog, saved only while that dialog shows and reapplied
     * once its description is set.
     */
    int trackInfoScrollY;
    /**
     * Texts shown in the info dialog; for artist, album, year, shoutcast and description, a null
     * or empty value hides that section's heading, line and text.
     */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * True while the info dialog (id 2) is on screen; its OK button and its cancel handler set it
     * back to false.
     */
    boolean showingTrackInfo;
    /**
     * Inflated content of dialog 2, filled by onPrepareDialog and read by onSaveInstanceState for
     * the scroll offset.
     */
    private View trackInfoView;
    /**
     * Set to true when a non-configuration instance is requested and back to false in onPause.
     */
    private boolean retainingConfig;
    /**
     * True when the track resources describe a playlist that the playlist manager must expand.
     * Such a playlist is loaded from its saved file, saved again in onStop and reloaded or
     * re-expanded in onRestart.
     */
    private boolean playlistExpandable;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Records a request to show refresh progress made before the options menu existed;
     * onCreateOptionsMenu acts on it once refreshItem is known.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it follows playlistExpandable on
     * a fresh start and is restored from saved state otherwise.
     */
    private boolean needRefreshAction;
    private MenuItem refreshItem;
    private AudioCacheService cacheService;
    /**
     * Set as soon as the bind is requested, not when the connection arrives, so onStop unbinds
     * even if the service never connected.
     */
    private boolean cacheBound;
    private PendingTask pendingTask;
    private CacheSyncTask cacheTask;
    private LocalBroadcastManager broadcastManager;
    /**
     * Sound type 1, 2 or 3 (ringtone, notification, alarm) waiting on a permission or settings
     * round trip; -1 means nothing is pending.
     */
    private int permissionRequestCode = -1;
    /**
     * Playlist index of the track waiting on that round trip; -1 means nothing is pending.
     */
    private int pendingTrackIndex = -1;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * True between onServiceConnected and onServiceDisconnected or onStop.
     */
    private boolean serviceBound = false;
    /**
     * Set when bindService is called so onStart does not bind a second time while a bind is still
     * in flight.
     */
    private boolean bindRequested = false;
    private SeekBar seekBar;
    private TextView timeCurrent;
    private TextView timeTotal;
    /**
     * Phase of the pause blink: whether the next tick shows the current time label or hides it.
     */
    private boolean indicatorVisible = false;
    /**
     * With alarmEnabled, shareEnabled and ringtoneEnabled, decides which context-menu items are
     * added and whether their selection is acted on.
     */
    private boolean notificationEnabled  = true;
    private Playlist playlist;
    private TextView trackTitle;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra; -1 means none. It is consumed
     * once, when both playlist and service are present.
     */
    private int autoPlayTrack = -1;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    /**
     * When true the share item is shown as an action-bar icon; when false it is removed from the
     * menu.
     */
    private boolean shareAsAction = true;
    /**
     * Last text given to setTrackTitle, kept even when the title view is missing; it is compared
     * with the no-track string in several places and saved across recreation.
     */
    private String statusText;
    /**
     * Background color of the controls bar, taken from the theme color passed to applyColors.
     */
    private int controlsColor;
    /**
     * Display rotation recorded in onCreate.
     */
    private int lastRotation = -1;

    private static boolean defaultEnabled = true;
    private AudioService audioService;

    /**
     * Shared by all instances of this activity; shouldShowAds asks it whether ads may be shown.
     */
    private static MivorioActivity.AdPolicy adGate = new MivorioActivity.AdPolicy();

    private boolean ringtoneEnabled = true;
    /**
     * Color for the play, pause, skip buttons, the time labels and the title, and for the shuffle
     * and repeat indicators when active. The default is partly transparent white until
     * applyThemeColors replaces it.
     */
    private int accentColor = 0xdfffffff;
    /**
     * Color for the shuffle and repeat indicators when inactive; applyThemeColors blends it from
     * the toolbar color and the accent.
     */
    private int indicatorColor = 0xdfffffff;
    /**
     * Single toast reused by showToast, so a new message replaces the text of the previous one.
     */
    private Toast toast = null;

    /**
     * Created during construction on the activity's thread, so runnables posted to it run on that
     * thread; showTrackInfo and the dialog dismissals rely on this.
     */
    private final Handler handler = new Handler();
    /**
     * Index passed to TrackLabels.getLabel to build a fallback share message when no other text is
     * found.
     */
    int trackIndex = -1;

    /**
     * Refreshed from PodcastPreferences in every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * While playback is paused, each tick of the blink timer flips the current time label between
     * visible and invisible; stopBlink ends it and leaves the label visible.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // The label may not be found yet, so the tick does nothing until setCurrentTime has
            // cached it.
            if (timeCurrent != null) {
                timeCurrent.setVisibility(indicatorVisible ? View.VISIBLE : View.INVISIBLE);
                // The flag is flipped after the visibility is applied, so it names the state the
                // next tick will show.
                indicatorVisible = !indicatorVisible;
            }
        }
    });

    /**
     * Moves the seek bar and current time label to the service's position once a second. It
     * schedules itself again only while the service reports playing, so pausing or stopping ends
     * the chain after the next tick.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null && seekBar != null) {
                int position = audioService.getPosition();
                // A position of -1 means the service has none, so the label shows "0:00".
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                } else {
                    // Passes -1 straight through; SeekBar clamps a negative progress to its
                    // minimum, so the bar shows the start.
                    seekBar.setProgress(position);
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying()) {
                    // The next update is posted on the seek bar, so it runs on the UI thread 1000
                    // ms later.
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Expands the refresh item's action view. Before the menu exists refreshItem is null, so the
     * request is stored in startProgressWhenReady and onCreateOptionsMenu applies it later.
     */
    private void collapseRefresh() {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Collapses the refresh item's action view if the menu exists, and drops any stored request so
     * a later menu creation does not expand it again.
     */
    private void expandRefresh() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Rebuilds the player controls from the service. If the service holds this activity's
     * playlist, it sets the seek range, position, times and title and starts the per-second
     * updater; otherwise it resets everything to the "no track" state.
     */
    private void refreshPlayerUi() {
        // Looked up on every call because onStop sets seekBar to null.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            // Controls are enabled only when the service is bound and holds a playlist that
            // isSameAs this one; the current playback state does not matter here.
            if (audioService != null && isServicePlayingPlaylist()) {
                seekBar.setEnabled(true);
                String title;
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service's title replaces the shown one only when there is no cached
                    // title view, no status text, or the status is the no-track string. An error
                    // message or stream text already shown is therefore kept. playTrack nulls
                    // trackTitle to force this update.
                    if (trackTitle == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getTitle());
                    }
                    int position = audioService.getPosition();
                    // For example, a position of 83000 ms is shown through TimeFormatter, while -1
                    // resets the bar to 0 and the label to "0:00".
                    if (position != -1) {
                        seekBar.setProgress(position);
                        title = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        title = "0:00";
                    }
                    setCurrentTime(title);
                    int duration = audioService.getDuration();
                    // A duration of -1 means unknown and is shown as "0:00"; the seek bar's max
                    // was still set to the raw value above.
                    title = duration != -1 ? TimeFormatter.format(duration) : "0:00";
                    setTotalTime(title);
                    if (audioService.isPlaying()) {
                        // Starts the one-second updater only while playing; a paused track shows a
                        // fixed position.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // The listener is installed again on each call. A user drag seeks the service only
                // while it still holds this playlist, but the current time label follows the drag
                // in every case.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isServicePlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                // Play/pause buttons follow the service's real playing state, further limited by
                // updatePlayPauseButtons to this playlist.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlink();
                // The list is redrawn so rows reflect that the service no longer plays this
                // playlist.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Receives the audio service once it is bound, then aligns the service's playlist with this
     * activity's and consumes any pending autoplay request.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            ServiceBinder audioBinder = (ServiceBinder)binder;
            // The binder exposes the service through service.get(); the result is cast to
            // AudioService and may be null, which the checks below allow for.
            audioService = (AudioService)audioBinder.service.get();
            serviceBound = true;
            // Refresh comes first so the controls reflect the service before playlists are
            // reconciled below.
            refreshPlayerUi();
            if (audioService != null && isServicePlayingPlaylist()) {
                AudioService.PlaybackState state = audioService.getState();
                // A paused service restarts the blink, because the blink timer is not running
                // after the activity is recreated.
                if (state == AudioService.PlaybackState.Paused) {
                    if (blinker != null) {
                        blinker.start();
                    }
                }
            }
            if (playlist != null && audioService != null) {
                Playlist audioPlaylist = audioService.getPlaylist();
                // Case one: the service has no playlist or an empty one, so it receives this
                // activity's playlist with retries reset and autoplay off.
                if (audioPlaylist == null || audioPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSameAs(audioPlaylist)) {
                    playlist = audioPlaylist;
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(audioPlaylist);
                    }
                }
                // The requested track starts only if the service is stopped, or paused on a
                // different list; a track already playing, or paused in this same list, is left
                // alone. The request is consumed in every case.
                if (autoPlayTrack >= 0) {
                    boolean sameList = playlist.isSameAs(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            updateModeIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Saves the playlist by handing it to the playlist manager through its static setter and
     * starting the SAVE action for "Audio604199_playlist.json". The setter runs first so the
     * playlist is in place when the service handles the intent.
     */
    private void savePlaylist() {
        Intent intent = new Intent("net.mivorio.dev528355.app520497.Audio604199.PlaylistManager.action.SAVE", null, this, Audio604199_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.FILENAME", "Audio604199_playlist.json");
        Audio604199_PlaylistManager.setPlaylist(playlist);
        startService(intent);
    }

    /**
     * Receives the cache service, selects its current cache file, calls mergeAndDelete on the
     * per-activity cache file, then starts a CacheSyncTask to reconcile cache records with this
     * playlist.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            ServiceBinder cacheBinder = (ServiceBinder)binder;
            cacheService = (AudioCacheService)cacheBinder.service.get();
            cacheBound = true;
            // The file is set before the merge, so the merged entries land in "audio_cache.dat".
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.mergeAndDelete("Audio604199_cache.dat");
            cacheTask = new CacheSyncTask();
            // The task reads the activity's fields directly, so it must have the activity before
            // execute runs.
            cacheTask.activity = Audio604199.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            pendingTask = null;
        }
    };

    /**
     * Applies audio service broadcasts to the controls. Every action is ignored unless the service
     * holds this activity's playlist, so another list playing in the background does not touch
     * this screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isServicePlayingPlaylist()) {
                return;
            }
            if ("net.mivorio.dev528355.app520497.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("net.mivorio.dev528355.app520497.extra.STATE");
                intent.getIntExtra("net.mivorio.dev528355.app520497.extra.PLAYER_TYPE", 0);
                // stateName must be the name of a PlaybackState constant; Enum.valueOf throws for
                // null or unknown names.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    case Playing: {
                        refreshPlayerUi();
                        // Refresh first so a newly started track gets its duration and updater,
                        // then the pause button is shown and the blink is stopped.
                        updatePlayPauseButtons(true);
                        stopBlink();
                        break;
                    }
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getTitle());
                        }
                        // During preparation the pause button is shown already and the bar starts
                        // at zero.
                        updatePlayPauseButtons(true);
                        stopBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    }
                    case Paused: {
                        // Pausing swaps in the play button and starts the blink so the frozen time
                        // label flashes.
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    }
                    case Stopped: {
                        // After onStop nulls seekBar, a broadcast can arrive before
                        // refreshPlayerUi runs, so the bar is looked up again here.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopBlink();
                        // A real title is cleared to an empty string when playback stops, while
                        // the no-track string is kept as it is.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                    default:
                        break;
                }
                // Redrawn after every state change so row highlights match the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("net.mivorio.dev528355.app520497.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing extra counts as position 0.
                    int position = intent.getIntExtra("net.mivorio.dev528355.app520497.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("net.mivorio.dev528355.app520497.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String title = intent.getStringExtra("net.mivorio.dev528355.app520497.extra.NOW_PLAYING_TEXT");
                // Empty now-playing text falls back to the no-track string. Non-empty text is
                // blanked if the service has already stopped and a real status is shown, so a late
                // update does not show a stale title.
                if (title == null || title.length() == 0) {
                    title = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    title = "";
                }
                setTrackTitle(title);
            } else if ("net.mivorio.dev528355.app520497.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("net.mivorio.dev528355.app520497.broadcast.ERROR".equals(action)) {
                // A null error message leaves the current title unchanged.
                String message = intent.getStringExtra("net.mivorio.dev528355.app520497.extra.ERROR_MESSAGE");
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

    /**
     * Attaches the playlist to the list view, creating the adapter on first use and swapping the
     * playlist into the existing one later. It then restores the saved scroll position and
     * consumes any pending autoplay request.
     */
    private void updateAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            // Passes this activity three times; it implements both adapter listener interfaces and
            // supplies the context. The row layout is specific to this activity.
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio604199);

            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // Scroll position is restored after the adapter holds its data, so scrollToPosition
        // targets a populated list.
        restoreListPosition();

        // Autoplay waits until both a playlist and a service exist; whichever of this method and
        // onServiceConnected runs second performs it.
        if (playlist == null || audioService == null) {
            return;
        }
        // Same rule as the connection path: play only if the service is stopped, or paused on a
        // different list.
        if (autoPlayTrack >= 0) {
            Playlist servicePlaylist = audioService.getPlaylist();
            boolean sameList = playlist.isSameAs(servicePlaylist);
            if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
                playTrack(autoPlayTrack);
            }
            autoPlayTrack = -1;
            autoPlayPending = false;
        } else if (autoPlayPending){
            Playlist servicePlaylist = audioService.getPlaylist();
            boolean sameList = playlist.isSameAs(servicePlaylist);
            if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
                playTrack(0);
            }
            autoPlayPending = false;
        }
    }

    // Brings the service's playlist in line with a freshly loaded one.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Returns without effect when either the service or the new playlist is missing.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            // If the service has no playlist, the reconciliation is skipped and the new list is
            // handed over directly below.
            if (servicePlaylist != null) {
                Playlist.prepare();
                // When the service list isEqualTo the activity's current one, no index work is
                // needed and only the player state is copied. When it differs and does not match
                // the new list either, the service keeps its own list untouched.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service list's current index is trusted only while both lists are in the
                    // same order and it still points at the item the service is actually playing.
                    // Otherwise the item is looked up in the new list, first by item and then by
                    // URL. For example, if the service reports index 3 but its current track now
                    // sits at 5 in the new list, 5 is used.
                    int playIndex = servicePlaylist.getCurrentIndex();
                    // The service's index is kept only when it is set, both lists match in order,
                    // and the item at that index is the service's current item.
                    if (playIndex == -1 || !servicePlaylist.matches(newPlaylist) || !AudioItem.areSame(servicePlaylist.getItem(playIndex), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            playIndex = newPlaylist.indexOf(item);
                            // A lookup by item that fails falls back to a lookup by URI; if both
                            // fail, playIndex stays -1.
                            if (playIndex == -1) {
                                playIndex = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            playIndex = -1;
                        }
                    }
                    // An invalid index, such as -1, leaves the new list's current index as it was
                    // loaded.
                    if (newPlaylist.isValidIndex(playIndex)) {
                        newPlaylist.setCurrentIndex(playIndex);
                    }
                }
                // The new list takes over the service's playback state, so that state and the
                // current index match what is playing.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            // Retries restart from zero for the newly assigned list.
            audioService.retryCount = 0;
        }
    }

    /**
     * Redraws both indicators from the effective modes, with stored preferences ahead of the
     * playlist and service values.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(getPlaylistMode());
        updateRepeatIndicator(getRepeatMode());
    }

    @Override
    public final String[] getActivityClasses() {
        // The class list comes from the string array resource activity_000_classes.
        String[] classes;
        Resources res = getResources();
        classes = res.getStringArray(R.array.activity_000_classes);
        return classes;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * When the playlist is expandable, ads are refreshed and the playlist manager's status decides
     * what happens: EXPANDED expands again, SAVED reloads the saved file, and any other status
     * does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus playlistStatus = Audio604199_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                // 86400000 ms is one day; per its parameter, loadPlaylist passes this as the
                // maximum age of the saved playlist.
                loadPlaylist(86400000L);
            }
        }
    }

    /**
     * Starts the manager's LOAD action for "Audio604199_playlist.json"; the outcome comes back as
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED to PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAgeMSec) {
        Intent intent = new Intent("net.mivorio.dev528355.app520497.Audio604199.PlaylistManager.action.LOAD", null, this, Audio604199_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.FILENAME", "Audio604199_playlist.json");
        // onCreate passes 0 when the info dialog was showing or loading, and one day otherwise.
        intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMSec);
        startService(intent);
    }

    /**
     * Requests a rebuild of the playlist from the four track resource arrays. A playlist carrying
     * only id, modes and name goes to the manager through its static setter. The manager is told
     * to save after expanding, and refresh progress is shown until PLAYLIST_EXPANDED or an
     * ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist() {
        // The application context is used here, while the LOAD and SAVE intents use the activity.
        Intent intent = new Intent("net.mivorio.dev528355.app520497.Audio604199.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio604199_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio604199/playlist_106";
        expander.expandMode = ExpandMode.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = getRepeatMode();
        expander.name = getClass().getName();
        // Set before startService so the manager has the playlist when it handles the EXPAND
        // intent.
        Audio604199_PlaylistManager.setPlaylist(expander.build());
        intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.FILES_RES_ID", R.array.Audio604199_track_files);
        intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio604199_track_titles);
        intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio604199_track_descriptions);
        intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio604199_track_types);
        intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.FILENAME", "Audio604199_playlist.json");
        intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        collapseRefresh();
    }

    private static String getEventName() {
        // Returns "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Picks the repeat mode: the stored preference first, then the playlist's, then the service's,
     * then OFF. loadRepeatMode falls back to OFF for a missing key, so the later choices apply
     * only when getPrefs returned null.
     */
    private RepeatMode getRepeatMode() {
        RepeatMode mode = loadRepeatMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Same order as getRepeatMode for shuffle, with SEQUENTIAL as the last fallback.
     */
    private ShuffleMode getPlaylistMode() {
        ShuffleMode mode = loadPlaylistMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    private SharedPreferences getPrefs() {
        // The file is named for the audio activity rather than this class; it holds the
        // REPEAT_MODE and PLAYLIST_MODE keys.
        return getSharedPreferences("net.mivorio.dev528355.app520497.AudioActivity", Context.MODE_PRIVATE);
    }
    private RepeatMode loadRepeatMode() {
        RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String modeName = prefs.getString("REPEAT_MODE", RepeatMode.OFF.name());
            // A stored name that is not a RepeatMode constant makes valueOf throw.
            mode = RepeatMode.valueOf(modeName);
        }
        return mode;
    }

    private ShuffleMode loadPlaylistMode() {
        ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String modeName = prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name());
            // Same rule as loadRepeatMode: a stored name must be a ShuffleMode constant, or
            // valueOf throws.
            mode = ShuffleMode.valueOf(modeName);
        }
        return mode;
    }

    /**
     * Scrolls the list to the index saved by saveListPosition in this activity's own preferences
     * file, defaulting to the top.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Stores the first fully visible row so the list can return to it, plus the playlist's player
     * state and current index. Nothing is saved if the layout manager does not exist yet.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION, for example when no row is fully visible, is saved as 0.
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor prefsEditor = prefs.edit();
                if (prefsEditor != null) {
                    prefsEditor.putInt("listIndex", index);
                    if (playlist != null) {
                        prefsEditor.putString("playerState", playlist.playerState.name());
                        prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are on disk before onPause
                    // returns.
                    prefsEditor.commit();
                }
            }
        }
    }

    /**
     * True when the service is bound and its playlist isSameAs this activity's. Playback state is
     * not checked, so a stopped service holding this list still counts.
     */
    private boolean isServicePlayingPlaylist() {
        Playlist servicePlaylist;
        if (audioService == null || playlist == null) {
            return false;
        } else {
            servicePlaylist = audioService.getPlaylist();
            return playlist.isSameAs(servicePlaylist);
        }
    }

    private boolean cachedFileExists(String path) {
        // False for a null or empty path or when the cache service is not bound; otherwise the
        // service's local path for the entry is checked on disk.
        return cacheService != null && path != null && path.length() > 0 && new File(cacheService.getLocalPath(path)).exists();
    }

    @Override
    public final void refreshAds() {
        super.refreshAds();
        // The banner goes into the contentAdLayout container of this screen.
        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    protected final void applyColors(int themeColor, int textColor) {
        // A theme color of -1 leaves the controls bar unchanged; the text color is passed on, and
        // -1 there means "derive from the toolbar theme".
        if (themeColor != -1)  {
            controlsColor = themeColor;
            LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(controlsColor);
            }
        }
        applyThemeColors(textColor);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the request code requestWriteSettings uses for the system write-settings screen.
        // The result code is ignored; only canWriteSettings decides.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // If access was granted, the stored type and index carry on through the storage
                // permission step; if not, the pending request is cleared.
                if (permissionRequestCode != -1 && pendingTrackIndex != -1) {
                    setSoundWithPermission(permissionRequestCode, pendingTrackIndex);
                }
            } else {
                permissionRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1, 2 and 3 are the sound types setSoundWithPermission used as permission
        // request codes, and each maps to a RingtoneManager type.
        switch (requestCode) {
            case 1:
                // An empty grant array, as on an interrupted request, counts as a denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending request is cleared after every result, including codes handed to super.
        permissionRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected final String getActivityType() {
        return "Audio";
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio604199_activity_title);
    }

    @Override
    public final void onItemClick(int index) {
        // A negative index, such as a click on a row without a position, is ignored.
        if (index < 0) {
            return;
        }
        playTrack(index);
        getEventName();
        getString(R.string.Audio604199_activity_title);
        Analytics.logEvent("Audio", "Play", "Audio604199");
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // The play button forces this activity's playlist onto the service, even if
                    // the service was playing another list, then resumes at the list's current
                    // index, or 0 with no playlist.
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("net.mivorio.dev528355.app520497.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("net.mivorio.dev528355.app520497.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getString(R.string.Audio604199_activity_title);
                    Analytics.logEvent("Audio", "Play", "Audio604199");
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    // Pause and stop go to the service as start intents, whatever list it holds.
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // With the service on this list, skipping is the service's job. Otherwise only the
                // list's current index moves and the rows redraw; nothing starts playing.
                if (isServicePlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist == null) {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                } else {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            } else if (id == R.id.next) {
                if (isServicePlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist == null) {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                } else {
                    playlist.next(AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE; any mode other than SEQUENTIAL switches
                // back to SEQUENTIAL.
                if (getPlaylistMode() == ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Each tap cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast
                // naming the new mode.
                RepeatMode mode = getRepeatMode();
                switch (mode) {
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
    }

    @Override
    protected final boolean shouldShowAds() {
        // The ad gate decides using the "none" argument.
        return adGate.isAllowed(this, "none");
    }

    /**
     * Builds the screen. It inflates the controls, wires the buttons, sets up the list, restores
     * saved state, reads an autoplay request on a fresh start, then picks where the playlist comes
     * from. That can be a load through the manager, a direct build from resources, or the
     * manager's playlist when it is already running.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setActivityTitle(R.string.Audio604199_activity_title);
        final int controlsLayout = R.layout.music_controls;
        ViewStub controlsStub = (ViewStub)findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(controlsLayout);
            // With NO_ID the inflated layout keeps its own root id instead of taking the stub's.
            controlsStub.setInflatedId(ViewStub.NO_ID);
            View inflated = controlsStub.inflate();
            if (inflated == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }
        // The buttons are cached for updatePlayPauseButtons, which looks them up itself if they
        // are still null.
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
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        boolean gettingTrackInfo = false;
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // The list's size does not depend on its contents, which lets RecyclerView skip
        // remeasuring when the contents change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (savedInstanceState != null) {
            // Track info state and the refresh flags are restored before the playlist source is
            // chosen, because that choice reads them.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                gettingTrackInfo = true;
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
                // Goes through setTrackTitle so the title view is found and cached with the saved
                // text.
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // Autoplay is read only on a fresh start, so a rotation does not replay the requested
        // track.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;
        // When the playlist manager is not running, this activity decides where the playlist comes
        // from.
        if (!Audio604199_PlaylistManager.isRunning(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio604199_track_types, R.array.Audio604199_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // A saved playlist is reused if it is under a day old, or regardless of age when
                // the info dialog was showing or loading. The result arrives later as a broadcast,
                // so the list stays empty until then.
                loadPlaylist(showingTrackInfo || gettingTrackInfo ? 0: 86400000L);
            } else {
                // A non-expandable playlist is built at once from the four resource arrays, with
                // the stored shuffle and repeat modes, and shown right away.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio604199/playlist_106";
                Playlist.PlaylistExpander resourceExpander = expander.fromResources(this,
                        R.array.Audio604199_track_files,
                        R.array.Audio604199_track_titles,
                        R.array.Audio604199_track_descriptions,
                        R.array.Audio604199_track_types);
                resourceExpander.expandMode = ExpandMode.AUTOMATIC;
                resourceExpander.shuffleMode = getPlaylistMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.name = getClass().getName();
                playlist = resourceExpander.build();
                updateAdapter();
            }
        } else {
            // When the manager is running, the expandable flags are worked out only on a fresh
            // start; after recreation the saved values stand.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio604199_track_types, R.array.Audio604199_track_files);
                needRefreshAction = playlistExpandable;
            }
            // The manager's current playlist may still be null while it works; the adapter is then
            // filled later by the loaded or expanded broadcast.
            playlist = Audio604199_PlaylistManager.getPlaylist();
            if (playlist != null) {
                updateAdapter();
            }
            // If the manager is mid-expansion, the refresh progress is shown again so it matches
            // the work in progress.
            if (Audio604199_PlaylistManager.isExpanding(this)) {
                collapseRefresh();
            }
        }

        // Volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        WindowManager manager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = manager.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 derives the text color from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Colors the controls. A textColor of -1 is replaced by a color contrasting with the toolbar's
     * primary color, if the toolbar theme resolves. indicatorColor then becomes a blend of that
     * primary color and the accent, used for inactive indicators, while active ones use the
     * accent.
     */
    private void applyThemeColors(int textColor) {
        if (textColor == -1) {
            int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            // If the theme attribute does not resolve, the accent keeps its current value.
            if (theme != 0) {
                textColor = ThemeUtils.getContrastColor(ThemeUtils.getPrimaryColor(this, theme));
                accentColor = textColor;
            }
        } else {
            accentColor = textColor;
        }
        indicatorColor = accentColor;
        int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            int backColor = ThemeUtils.getPrimaryColor(this, theme);
            indicatorColor = ThemeUtils.blendColor(backColor, accentColor);
        }
        ImageView view = (ImageView)findViewById(R.id.play);
        if (view != null) view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        view = (ImageView)findViewById(R.id.pause);
        if (view != null) view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        TextView tview = (TextView)findViewById(R.id.track_title);
        if (tview != null) tview.setTextColor(accentColor);
        tview = (TextView)findViewById(R.id.time_current);
        if (tview != null) tview.setTextColor(accentColor);
        view = (ImageView)findViewById(R.id.prev);
        if (view != null) view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        view = (ImageView)findViewById(R.id.next);
        if (view != null) view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        view = (ImageView)findViewById(R.id.indicator_shuffle);
        if (view != null) view.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        view = (ImageView)findViewById(R.id.indicator_repeat);
        if (view != null) view.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        tview = (TextView)findViewById(R.id.time_total);
        if (tview != null) tview.setTextColor(accentColor);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // The share item becomes an always-visible action with its own icon, or is removed when
        // shareAsAction is false.
        if (shareAsAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // refreshItem is set only while the refresh action is needed, and a progress request
        // stored earlier is applied now that the item exists.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                collapseRefresh();
            }
        } else {
            // Nulling refreshItem makes later collapseRefresh calls just store the request again.
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.createOptionsMenu(inflater, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Items handled here return true; anything else, including the shuffle mode items that
        // leave result false, also goes to super.
        boolean result = false;
        switch (item.getItemId()) {
            case R.id.refresh: {
                // The scroll position is saved before refreshing so restoreListPosition can return
                // to it when the new list arrives.
                saveListPosition();
                expandPlaylist();
                getEventName();
                getString(R.string.Audio604199_activity_title);
                Analytics.logEvent("Audio", "Refresh", "Audio604199");
                result = true;
                break;
            }
            case R.id.goto_current_track: {
                // This menu action always answers with the no-current-track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                result = true;
                break;
            }
            case R.id.shuffle_mode_off: {
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.shuffle_mode_on: {
                setShuffleMode(ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.repeat_mode_off: {
                // Repeat choices from the menu apply only when a playlist exists.
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    result = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;
            }
            case R.id.share: {
                String message = "";
                // Share text comes from the service's track when it has one: "listening to" plus
                // the title unless it is empty or the no-track string, then the item URI for
                // cacheable items. Otherwise it comes from the playlist's current item, and last
                // from TrackLabels.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getTitle();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (currentItem.isCacheable()) {
                            // A space separates the title part from the URI only when there is a
                            // title part.
                            if (message.length() > 0) {
                                message += " ";
                            }
                            message += currentItem.uri;
                        }
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    message = describeItem(currentItem);
                }
                // If no text was built, the label for trackIndex is used.
                if (message.length() == 0) {
                    message = getString(R.string.listening_to, TrackLabels.getLabel(this, trackIndex));
                }
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(sendIntent);
                result = true;
                break;
            }
        }
        if (result == true) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onStart() {
        super.onStart();
        Intent intent;
        // Read on every start, so a preference change takes effect when the screen returns.
        playerType = PodcastPreferences.getPlayerType(this);
        // Binds with BIND_AUTO_CREATE using the START action. The guard stops a second bind while
        // the first is pending; onStop clears both flags.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            intent = new Intent("net.mivorio.dev528355.app520497.audio.action.START", null, this, AudioService.class);
            intent.putExtra("net.mivorio.dev528355.app520497.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
            cacheBound = true;
        }
        // Receivers are created and registered once per start; onStop unregisters them and sets
        // them to null so the next start registers them again.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev528355.app520497.broadcast.STATE_CHANGED");
            filter.addAction("net.mivorio.dev528355.app520497.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("net.mivorio.dev528355.app520497.broadcast.POSITION_CHANGED");
            filter.addAction("net.mivorio.dev528355.app520497.broadcast.TRACK_CHANGED");
            filter.addAction("net.mivorio.dev528355.app520497.broadcast.ERROR");
            // The default category is added to each filter in this method.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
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
            IntentFilter filter = new IntentFilter("net.mivorio.dev528355.app520497.Audio604199.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("net.mivorio.dev528355.app520497.Audio604199.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("net.mivorio.dev528355.app520497.Audio604199.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("net.mivorio.dev528355.app520497.Audio604199.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("net.mivorio.dev528355.app520497.Audio604199.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        // Refreshes the controls right away; if the service is not bound yet, they show the "no
        // track" state until onServiceConnected refreshes them again.
        refreshPlayerUi();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saving here covers rotation and leaving the screen, since onPause runs before either.
        saveListPosition();
        retainingConfig = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The item is saved only while a lookup is running; its presence on restore tells onCreate
        // that a lookup was in progress.
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it shows; otherwise the key is
        // not written and onCreate restores 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scroller = trackInfoView.findViewById(R.id.scrollview);
            if (scroller != null) {
                trackInfoScrollY = scroller.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        // Saved so the title survives recreation without waiting for a service broadcast.
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Saving is skipped when the manager is already saving, so two saves do not overlap.
        if (playlistExpandable && !Audio604199_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        // The sync task is cancelled before the cache service is unbound because it reads
        // activity.cacheService in the background.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        // Unbinds whether the bind is still pending or already connected.
        if (bindRequested || serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // View caches are dropped so the next start looks the views up again.
        trackTitle = null;
        seekBar = null;
        // Clears any refresh progress request, so the next options menu starts without progress.
        expandRefresh();
    }

    @Override
    public void onDestroy() {
        // An info lookup that is still running is cancelled here so it does not report back to a
        // destroyed activity.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        // Stops the blink timer so its runnable no longer runs against this activity.
        if (blinker != null)
            blinker.stop();
        super.onDestroy();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        // Id 2 is the track info dialog and id 3 the "getting track info" progress dialog.
        switch (id) {
            case 2:
                // The view is kept in a field so onPrepareDialog can fill it each time dialog 2 is
                // shown.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the lookup and removes dialog 3, so the
                // next showDialog(3) builds it again and starts a new lookup through
                // onPrepareDialog.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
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

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Fields are filled only while showingTrackInfo is true and the view exists.
            if (showingTrackInfo && trackInfoView != null) {
                TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (title != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        title.setText(trackInfoTitle);
                    } else {
                        // An empty or null title shows the track_has_no_title string instead.
                        title.setText(getString(R.string.track_has_no_title));
                    }
                }
                View labelView = trackInfoView.findViewById(R.id.artist_heading);
                View lineView = trackInfoView.findViewById(R.id.artist_line);
                TextView textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // The five sections that follow share one rule: non-empty text shows its heading,
                // divider line and text, while null or empty text hides all three.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (labelView != null) labelView.setVisibility(View.VISIBLE);
                    if (lineView != null) lineView.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (labelView != null) labelView.setVisibility(View.GONE);
                    if (lineView != null) lineView.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }
                labelView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (labelView != null) labelView.setVisibility(View.VISIBLE);
                    if (lineView != null) lineView.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (labelView != null) labelView.setVisibility(View.GONE);
                    if (lineView != null) lineView.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }
                labelView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (labelView != null) labelView.setVisibility(View.VISIBLE);
                    if (lineView != null) lineView.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (labelView != null) labelView.setVisibility(View.GONE);
                    if (lineView != null) lineView.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }
                labelView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (labelView != null) labelView.setVisibility(View.VISIBLE);
                    if (lineView != null) lineView.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (labelView != null) labelView.setVisibility(View.GONE);
                    if (lineView != null) lineView.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }
                labelView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (labelView != null) labelView.setVisibility(View.VISIBLE);
                    if (lineView != null) lineView.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the description text has been
                            // laid out and the ScrollView knows its height.
                            scrollView.post(new Runnable() {
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (labelView != null) labelView.setVisibility(View.GONE);
                    if (lineView != null) lineView.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }
            }
        } else if (id == 3) {
            // The item is read into a final local so the listeners below use it even after
            // trackInfoItem is cleared.
            final AudioItem item = trackInfoItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // A live stream with a new URI gets a stream info lookup. A URI equal to
                    // lastBadHtml skips it and shows the dialog with empty results.
                    if (isNewHtml(item.uri)) {
                        trackInfoItem = item;
                        final StreamInfoTask.Listener streamListener = new StreamInfoTask.Listener() {

                            public void onStreamInfoLoaded(LoadResult result) {
                                showTrackInfo(item, result);
                            }
                        };
                        StreamInfoTask streamTask = new StreamInfoTask(streamListener);
                        infoTask = streamTask;
                        streamTask.execute(item.uri);
                    } else {
                        showTrackInfo(item, LoadResult.empty());
                    }
                } else {
                    trackInfoItem = item;
                    // Non-live items report through a per-activity listener; assets are read
                    // through a file descriptor and other URIs remotely.
                    final TrackInfoListener streamListener = new Audio604199_TrackInfoLoadedListener(this, item);
                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(streamListener);
                        infoTask = assetTask;
                        try {
                            // Must handle assets in subfolders
                            String assetName = item.uri;
                            // Asset names are prefixed with the playlist folder, so folder "music"
                            // and URI "a.mp3" open "music/a.mp3", while a null or empty folder
                            // uses the URI as is.
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                assetName = folder + "/" + assetName;
                            }
                            // openFd throws IOException for a missing asset, including one that is
                            // stored compressed.
                            AssetFileDescriptor fd = getAssets().openFd(assetName);
                            assetTask.execute(fd);
                        } catch (IOException ex) {
                            // On failure the lookup state is cleared and the progress dialog
                            // removal is posted, so it runs after the current prepare step
                            // finishes.
                            ex.printStackTrace();
                            infoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    public void run() {
                                        removeDialog(3);
                                    }
                                });
                            }
                        }
                    } else {
                        RemoteInfoTask remoteTask = new RemoteInfoTask(streamListener);
                        infoTask = remoteTask;
                        remoteTask.execute(item.uri);
                    }
                }
            } else {
                // With no item to look up, the progress dialog is removed on the next handler
                // turn.
                if (handler != null) {
                    handler.post(new Runnable() {
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }
            }
        }
    }

    /** Forgets the running track info lookup and the item it was for. */
    void clearTrackInfoTask() {
        trackInfoItem = null;
        infoTask = null;
    }

    /** A new info dialog opens scrolled to the top. */
    void resetTrackInfoScroll() {
        trackInfoScrollY = 0;
    }

    /** Drops the built track info dialog so the next showDialog builds it for the new item. */
    void discardTrackInfoDialog() {
        removeDialog(2);
    }

    /**
     * Completes a lookup. It clears the lookup state at once, then on the handler's thread removes
     * the progress dialog, fills the info fields from the item and the stream result, and shows
     * dialog 2.
     */
    void showTrackInfo(final AudioItem item, final LoadResult result) {
        trackInfoItem = null;
        infoTask = null;
        if (handler != null) {
            // Posted because the dialog work must run on the handler's thread, which is the one
            // that created the activity.
            handler.post(new Runnable() {
                public void run() {
                    removeDialog(3);
                    String shoutcastInfo = "";
                    // With no usable result, only the item's title is shown and the shoutcast text
                    // stays empty, which hides that section.
                    if (result == null || result == LoadResult.empty()) {
                        trackInfoTitle = item.title;
                    } else {
                        String sep = System.getProperty("line.separator");
                        // A stream's song title is appended after a blank line, so title "Radio"
                        // and song "Tune" give "Radio", a blank line, then "Tune".
                        if (result.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + sep + sep + result.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // A nonzero online value counts as online.
                        String status = getString(result.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        // Listener counts and bitrate are formatted into one line each, separated
                        // by the platform line separator.
                        shoutcastInfo = status + sep
                                + getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + sep
                                + getString(R.string.metadata_peak_listeners, result.peakListeners) + sep
                                + getString(R.string.metadata_max_listeners, result.maxListeners) + sep
                                + getString(R.string.metadata_bitrate, result.bitrate);
                    }
                    trackInfoShoutcast = shoutcastInfo;
                    // Artist, album and year are blanked so their sections hide and older values
                    // do not remain.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // A new info dialog starts at the top.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * SEQUENTIAL, and any mode not listed, sets the shuffle icon in the inactive indicator color.
     * SHUFFLE only recolors the button with the accent and keeps its current drawable.
     */
    private void updateShuffleIndicator(ShuffleMode mode) {
        ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (mode) {
                case SEQUENTIAL: {
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SHUFFLE: {
                    button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Applies a shuffle mode to both the activity's and the service's playlists, redraws the
     * indicator, stores the mode and optionally shows a toast.
     */
    private void setShuffleMode(ShuffleMode mode, String toastMsg) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == ShuffleMode.SHUFFLE) {
                // Switching to SHUFFLE reorders the list at once; switching back to SEQUENTIAL
                // only changes the mode field here.
                playlist.shuffle();
            }
        }
        Playlist audioPlaylist = null;
        if (audioService != null) {
            audioPlaylist = audioService.getPlaylist();
        }
        if (audioPlaylist != null) {
            audioPlaylist.shuffleMode = mode;
            if (mode == ShuffleMode.SHUFFLE) {
                // The service's list is shuffled separately only when it does not isEqualTo the
                // activity's, so a list already shuffled above is not shuffled a second time.
                if (playlist == null || !audioPlaylist.isEqualTo(playlist)) {
                    audioPlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("PLAYLIST_MODE", mode.name());
                // Saved under PLAYLIST_MODE, which getPlaylistMode reads ahead of the playlist and
                // service values.
                prefsEditor.commit();
            }
        }
        // Menu selections pass null, so only the indicator button shows a toast.
        if (toastMsg != null && toastMsg.length() > 0) {
            showToast(toastMsg);
        }
    }

    /**
     * OFF sets the plain repeat icon in the inactive color, ONE_TRACK the repeat-one icon in the
     * accent, and ALL_TRACKS the plain icon in the accent.
     */
    private void updateRepeatIndicator(RepeatMode mode) {
        ImageView image = (ImageView)findViewById(R.id.indicator_repeat);
        if (image != null) {
            switch (mode) {
                case OFF: {
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    image.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ONE_TRACK: {
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    image.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ALL_TRACKS: {
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    image.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    image.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    image.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Applies a repeat mode to the service and the activity's playlist, redraws the indicator,
     * stores the mode under REPEAT_MODE and optionally shows a toast.
     */
    private void setRepeatMode(RepeatMode mode, String toastMsg) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("REPEAT_MODE", mode.name());
                prefsEditor.commit();
            }
        }
        if (toastMsg != null && toastMsg.length() > 0) {
            showToast(toastMsg);
        }
    }

    private void updatePlayPauseButtons(boolean playing) {
        // The pause button appears only when playback is running and the service holds this
        // playlist; otherwise the play button shows.
        playing = playing && isServicePlayingPlaylist();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            // Exactly one of the two buttons is visible at a time, since each branch hides one and
            // shows the other.
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private boolean isNewHtml(String html) {
        // True for a non-null URI that differs from lastBadHtml; null is never treated as new.
        return html != null && !html.equals(lastBadHtml);
    }

    private void setTotalTime(String text) {
        // The view is looked up lazily and cached; until the layout has it, the call does nothing.
        if (timeTotal == null) {
            timeTotal = (TextView)findViewById(R.id.time_total);
        }
        if (timeTotal != null) {
            timeTotal.setText(text);
        }
    }

    private void setCurrentTime(String text) {
        if (timeCurrent == null) {
            timeCurrent = (TextView)findViewById(R.id.time_current);
        }
        if (timeCurrent != null) {
            timeCurrent.setText(text);
        }
    }

    private void setTrackTitle(String text) {
        // statusText is updated even when the view is missing, so saved state and the no-track
        // comparisons see the latest text.
        statusText = text;
        if (trackTitle == null) {
            trackTitle = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitle != null) {
            trackTitle.setText(text);
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entries matching the current shuffle and repeat modes each time the
        // menu is about to show.
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                ShuffleMode smode = getPlaylistMode();
                int id = smode == ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                menuItem = subMenu.findItem(id);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                // Defaults to the OFF entry, so a mode without its own entry leaves OFF checked.
                int id = R.id.repeat_mode_off;
                RepeatMode mode = getRepeatMode();
                switch (mode) {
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
                menuItem = subMenu.findItem(id);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    private void showToast(String text) {
        // Empty or null text shows nothing.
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

    private void showConfirmDialog(String prompt, DialogInterface.OnClickListener yesListener, DialogInterface.OnCancelListener cancelListener) {
        // Both OK and Cancel call the same listener, which tells them apart by the button
        // argument; dismissing the dialog goes to the cancel listener.
        new AlertDialog.Builder(this).setMessage(prompt).setPositiveButton(android.R.string.ok, yesListener).setNegativeButton(android.R.string.cancel, yesListener).setOnCancelListener(cancelListener).create().show();
    }

    private void stopBlink() {
        // Also makes the current time label visible again, since the blink may have stopped while
        // it was hidden.
        if (blinker != null && timeCurrent != null) {
            blinker.stop();
            timeCurrent.setVisibility(View.VISIBLE);
        }
    }

    private boolean canWriteSettings() {
        // Below API 23 no special access is required, so the result is true.
        boolean result = true;
        if (Build.VERSION.SDK_INT >= 23) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    private boolean isPhone() {
        TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // A device whose phone type is PHONE_TYPE_NONE is not a phone; a missing TelephonyManager
        // counts as a phone.
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        // Only the MEDIA_MOUNTED state counts; a read-only mount does not.
        String extStorageState = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(extStorageState);
    }

    /**
     * Makes sure external storage write permission is granted before setting a sound. The type, 1,
     * 2 or 3, also serves as the permission request code, so onRequestPermissionsResult can map
     * the answer back. With permission already granted, the sound is set at once and the pending
     * state is cleared.
     */
    private void setSoundWithPermission(int type, int index) {
        permissionRequestCode = type;
        pendingTrackIndex = index;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            String rationale = getString(R.string.file_save_permission_request);
            // When the platform asks for a rationale, it is shown first and the request goes out
            // only after OK; Cancel or dismissal clears the pending state.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(rationale, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                // Uses the stored permissionRequestCode, which still holds the
                                // type set on entry.
                                ActivityCompat.requestPermissions(Audio604199.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default: {
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        } else {
            // Types other than 1, 2 or 3 do nothing here.
            switch (type) {
                case 1: {
                    setAsSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2: {
                    setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3: {
                    setAsSound(index, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }
            permissionRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks before opening the system screen that lets this package write settings. The screen is
     * started with request code 50, and onActivityResult resumes with the stored type and index.
     */
    private void requestWriteSettings(final int type, int index) {
        permissionRequestCode = type;
        pendingTrackIndex = index;
        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int choice) {
                switch (choice) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:net.mivorio.dev528355.app520497"));
                        startActivityForResult(intent, 50);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE:
                    default: {
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                permissionRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }
    private String getSoundTypeName(int type) {
        // Maps a RingtoneManager type to its display name; any other type throws
        // IllegalArgumentException, so callers must pass one of the three.
        int resId = 0;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE: {
                resId = R.string.ringtone;
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                resId = R.string.notification_sound;
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                resId = R.string.alarm_sound;
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }
        return getString(resId);
    }

    /**
     * Asks SetRingtoneService to set the track at index as the given sound type. This needs
     * mounted external storage, a valid playlist item that is not a live stream, and for ringtones
     * a phone. Each failure shows its own toast. The result comes back as a broadcast to
     * SetRingtoneReceiver.
     */
    private void setAsSound(int index, int type) {
        boolean isExternalStorageAvailable = false;
        if (isExternalStorageMounted()) {
            isExternalStorageAvailable = true;
            if (playlist != null) {
                AudioItem item = null;
                Audio604199 activity = this;
                String folderPath = playlist.folder;
                // An out-of-range index leaves item null and gives the could-not-get-item toast.
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        String message = getString(R.string.unable_to_set_live_stream, getSoundTypeName(type));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    } else {
                        // A ringtone is refused on a device without telephony, while notification
                        // and alarm sounds are still allowed.
                        if (!isPhone() && type == RingtoneManager.TYPE_RINGTONE) {
                            String message = getString(R.string.unable_to_set_ringtone_on_wifi);
                            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(activity, SetRingtoneService.class);
                            intent.putExtra("net.mivorio.dev528355.app520497.SetRingtoneService.AUDIO_ITEM", item);
                            // The playlist folder travels with the item, so the service can locate
                            // assets stored in a subfolder.
                            intent.putExtra("net.mivorio.dev528355.app520497.SetRingtoneService.AUDIO_FOLDER", folderPath);
                            intent.putExtra("net.mivorio.dev528355.app520497.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        // Reached only when storage is not mounted, since every mounted path sets the flag first.
        if (!isExternalStorageAvailable) {
            String message = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Plays the track at index. It moves the playlist's current index, hands the list to the
     * service with retries reset and autoplay off, and sends a play intent for that index. Nothing
     * is sent if the adapter has no item there or the service is not bound.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        // The item is read through the adapter, so the index must be valid for the list the
        // adapter currently shows.
        AudioItem item = adapter != null ? (AudioItem)adapter.getItem(index) : null;
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("net.mivorio.dev528355.app520497.extra.TRACK_INDEX", index);
                startService(intent);
                // Nulling the cached title view makes refreshPlayerUi replace the title with the
                // service's new one.
                trackTitle = null;
                if (!serviceBound) {
                    bindRequested = true;
                    // If the connection dropped, the play intent is reused to bind again; the
                    // connection callback then refreshes the controls.
                    bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                } else {
                    refreshPlayerUi();
                }
            }
        }
    }

    /**
     * Builds share text for an item inside the listening_to string. A titled item gives its title,
     * then artist, album and year in parentheses, skipping empty parts, then the URI if the item
     * is cacheable. For example, title "Song", artist "Band" and year "1999" give "Song (Band,
     * 1999)". An untitled item gives just its URI.
     */
    private String describeItem(AudioItem item) {
        String result = "";
        if (item != null) {
            if (item.title != null && item.title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                result += item.title;
                // The parentheses appear only when at least one of artist, album or year is
                // present, and commas go only between parts that exist.
                if (hasArtist || hasAlbum || hasYear) {
                    result += " (";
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
                }
                if (item.isCacheable()) {
                    if (result.length() > 0) {
                        result += " ";
                    }
                    result += item.uri;
                }
            } else if (item.uri != null && item.uri.length() > 0) {
                result += item.uri;
            }
        }
        result = getString(R.string.listening_to, result);
        return result;
    }

    /**
     * Each entry's item id is the track index and its group id is the action;
     * onContextItemSelected reads them back that way. The info entry is added only for a non-null
     * item, and the ringtone entry only on a phone.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && isPhone()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The menu item id carries the track index, while the group id selects the action.
        int index = item.getItemId();
        if (index != RecyclerView.NO_POSITION) {
            switch (item.getGroupId()) {
                case 6: {
                    if (playlist != null) {
                        final AudioItem track = playlist.getItem(index);
                        if (track != null) {
                            // The chosen track is stored before showing dialog 3, because
                            // onPrepareDialog reads trackInfoItem to start the lookup.
                            trackInfoItem = track;
                            showDialog(3);
                        }
                    }
                    break;
                }
                case 1: {
                    // Each sound group checks its enabled flag again, then goes through the
                    // write-settings step first when the app may not yet write system settings.
                    if (!ringtoneEnabled) {
                        break;
                    }
                    if (canWriteSettings()) {
                        setSoundWithPermission(1, index);
                    } else {
                        requestWriteSettings(1, index);
                    }
                    break;
                }
                case 2: {
                    if (!notificationEnabled) {
                        break;
                    }
                    if (canWriteSettings()) {
                        setSoundWithPermission(2, index);
                    } else{
                        requestWriteSettings(2, index);
                    }
                    break;
                }
                case 3: {
                    if (!alarmEnabled) {
                        break;
                    }
                    if (canWriteSettings()) {
                        setSoundWithPermission(3, index);
                    } else {
                        requestWriteSettings(3, index);
                    }
                    break;
                }
                case 4: {
                    if (!shareEnabled) {
                        break;
                    }
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            String message = describeItem(audioItem);
                            // When the description is empty, the label for trackIndex is used as
                            // the share message.
                            if (message.length() == 0) {
                                message = getString(R.string.listening_to, TrackLabels.getLabel(this, trackIndex));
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
                    break;
                }
                case 14:
                case 15: {
                    // Groups 14 and 15 both play the chosen track.
                    playTrack(index);
                    getEventName();
                    getString(R.string.Audio604199_activity_title);
                    Analytics.logEvent("Audio", "Play", "Audio604199");
                    break;
                }
                case 16: {
                    // Pause and stop act only when the service holds this playlist and the chosen
                    // row is its current track; retries and autoplay are reset first.
                    if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                }
                case 17: {
                    if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                }
                case 18: {
                    if (audioService != null && playlist != null) {
                        boolean commitActions = false;
                        // Rewinds the current track to 0 and clears its saved progress. For any
                        // other track only the saved progress is cleared, which needs the cache
                        // service. The rows redraw only if something changed.
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            audioService.retryCount = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress2(playlist.getUri(index), 0);
                            }
                            commitActions = true;
                        } else {
                            if (cacheService != null) {
                                cacheService.setProgress2(playlist.getUri(index), 0);
                                commitActions = true;
                            }
                        }
                        if (commitActions) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                case 12: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            boolean isDownloadable = audioItem.isCacheable();
                            boolean isLive = audioItem.type.isLiveStream();
                            // Only cacheable items that are not live streams can be downloaded.
                            // Without a bound cache service the request goes as a start intent
                            // with autoplay off.
                            if (isDownloadable && !isLive) {
                                if (cacheService == null) {
                                    Intent intent = new Intent("net.mivorio.dev528355.app520497.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("net.mivorio.dev528355.app520497.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("net.mivorio.dev528355.app520497.extra.AUTOPLAY", false);
                                    startService(intent);
                                } else {
                                    cacheService.downloadFile(audioItem.uri);
                                }
                            }
                        }
                    }
                    break;
                }
                case 13: {
                    // Cancelling a download needs the bound cache service; without it the
                    // selection does nothing.
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                }
                case 19: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            // Deletion works whether or not the cache service is bound, by intent
                            // when it is not.
                            if (cacheService == null) {
                                Intent intent = new Intent("net.mivorio.dev528355.app520497.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("net.mivorio.dev528355.app520497.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            } else {
                                cacheService.deleteFile(audioItem.uri);
                            }
                        }
                    }
                    break;
                }
                case 11: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            boolean isDownloadable = audioItem.isCacheable();
                            boolean isLive = audioItem.type.isLiveStream();
                            // Downloads a track and starts it when the download finishes. A play
                            // intent for this index, playlist and manager, carrying a pending
                            // reload of the saved playlist, is wrapped in a PendingIntent and
                            // handed to the download as its autoplay action.
                            if (isDownloadable && !isLive) {
                                // A fresh request code is used for each PendingIntent because
                                // PendingIntent matching ignores extras; sharing a code could let
                                // one request reuse another's extras.
                                int code = RequestCodes.next();

                                Playlist player = playlist;
                                String trackTitle = audioItem.title;
                                Intent playIntent = new Intent("net.mivorio.dev528355.app520497.audio.action.PLAY", null, this, AudioService.class);
                                playIntent.putExtra("net.mivorio.dev528355.app520497.extra.TRACK_INDEX", index);
                                playIntent.putExtra("net.mivorio.dev528355.app520497.extra.PLAYER_TYPE", 0);
                                if (player != null) {
                                    playIntent.putExtra("net.mivorio.dev528355.app520497.extra.PLAYLIST_ID", player.id);
                                }
                                playIntent.putExtra("net.mivorio.dev528355.app520497.extra.PLAYLIST_MANAGER_PREFIX", Audio604199_PlaylistManager.getPrefix());
                                if (trackTitle != null && !trackTitle.isEmpty()) {
                                    playIntent.putExtra("net.mivorio.dev528355.app520497.extra.TITLE", trackTitle);
                                }
                                // The reload intent points at "Audio604199_playlist.json", so the
                                // service can restore the playlist if it starts without this
                                // activity.
                                Intent reloadIntent = Audio604199_PlaylistManager.createLoadIntent(this, "Audio604199_playlist.json");
                                playIntent.putExtra("net.mivorio.dev528355.app520497.extra.PLAYLIST_LOAD_INTENT",
                                        PendingIntent.getService(this, RequestCodes.next(), reloadIntent, 0));
                                PendingIntent intent = PendingIntent.getService(this, code, playIntent, 0);
                                if (intent != null) {
                                    if (cacheService == null) {
                                        Intent downloadIntent = new Intent("net.mivorio.dev528355.app520497.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        downloadIntent.putExtra("net.mivorio.dev528355.app520497.extra.FROM_URI", audioItem.uri);
                                        downloadIntent.putExtra("net.mivorio.dev528355.app520497.extra.AUTOPLAY", true);
                                        downloadIntent.putExtra("net.mivorio.dev528355.app520497.extra.AUTOPLAY_INTENT", intent);
                                        startService(downloadIntent);
                                    } else {
                                        cacheService.download(audioItem.uri, false, true, intent);
                                    }
                                    getEventName();
                                    getString(R.string.Audio604199_activity_title);
                                    Analytics.logEvent("Audio", "Play", "Audio604199");
                                } else {
                                    // If no PendingIntent could be created, nothing is downloaded
                                    // and an error toast is shown.
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                    break;
                }
                default: {
                    return super.onContextItemSelected(item);
                }
            }
            // Every group handled above reports the selection as consumed.
            return true;
        }
        return super.onContextItemSelected(item);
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
     * Background pass that reconciles the cache service's records with the files on disk and with
     * what the audio service is playing. It returns true when any record changed, and
     * onPostExecute then redraws the list. It reads the activity's fields directly, so it needs
     * activity set before execute.
     */
    final class CacheSyncTask extends AsyncTask {

        Audio604199 activity;

        @Override
        protected Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            AudioService player = activity.audioService;
            boolean result = false;
            boolean playingPlaylist;
            CacheItem item;
            CacheItem.CacheState state;
            CacheItem.CacheState downloadState = CacheItem.CacheState.DOWNLOADED;
            if (currentPlaylist != null && activity.cacheService != null) {
                // Cached files are accepted only when CacheSettings.isEnabled() is true; queued
                // items start downloading only when isAutoDownloadEnabled() is true.
                boolean autoDownload = CacheSettings.isEnabled();
                boolean autoRemove = CacheSettings.isAutoDownloadEnabled();
                if (player != null) {
                    playingPlaylist = currentPlaylist.isSameAs(player.getPlaylist());
                    // When the service is not on this playlist, a placeholder from
                    // AudioItem.empty() is the key, so playingTrack is tested against it instead
                    // of a real item.
                    AudioItem key = playingPlaylist ? player.getCurrentItem() : AudioItem.empty();
                    int count = currentPlaylist.size();
                    result = false;
                    // The loop checks isCancelled before each item, so onStop's cancel stops it
                    // between items.
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem audioItem = currentPlaylist.getItem(i);
                        if (audioItem != null) {
                            String url = audioItem.uri;
                            boolean playingTrack = audioItem.matches(key);
                            if (activity.cacheService.isDownloaded(url)) {
                                item = activity.cacheService.getCacheItem(url);
                                // An entry marked downloaded is unmarked when its file is gone or
                                // cached files are not accepted.
                                if (item.downloaded) {
                                    if (!(autoDownload && activity.cachedFileExists(item.fileName))) {
                                        activity.cacheService.setDownloaded(url, false);
                                        result = true;
                                    }
                                } else if (item.state == downloadState) {
                                    if (autoDownload && activity.cachedFileExists(item.fileName)) {
                                        activity.cacheService.setDownloaded(url, true);
                                    } else {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    result = true;
                                }
                                // This reads the state fetched before the updates above, so a
                                // status just changed in this pass is not seen here.
                                state = item.state;
                                // A queued, downloadable, non-live item starts downloading when
                                // auto download is on.
                                if (autoRemove && state == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                                        activity.cacheService.downloadFile(audioItem.uri);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    if (!playingPlaylist || !playingTrack) {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                        result = true;
                                    }
                                }

                            }
                            // The track the service is on gets STREAMING or PLAYING while it plays
                            // and PAUSED while it is paused; a stopped track keeps its record.
                            if (playingPlaylist && playingTrack) {
                                if (player.isPlaying()) {
                                    AudioCacheService cacheService = activity.cacheService;
                                    CacheItem.CacheState cacheState;
                                    if (player.isStreaming()) {
                                        cacheState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        cacheState = CacheItem.CacheState.PLAYING;
                                    }
                                    cacheService.setStatus(url, cacheState);
                                    result = true;
                                } else if (player.isPaused()) {
                                    activity.cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                    result = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound audio service, only downloaded flags and file presence are
                    // reconciled, and playback states are left as they are.
                    int count = currentPlaylist.size();
                    result = false;
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem audioItem = currentPlaylist.getItem(i);
                        if (audioItem != null) {
                            String url = audioItem.uri;
                            if (activity.cacheService.isDownloaded(url)) {
                                item = activity.cacheService.getCacheItem(url);
                                if (item.downloaded) {
                                    if (!(autoDownload && activity.cachedFileExists(item.fileName))) {
                                        activity.cacheService.setDownloaded(url, false);
                                        result = true;
                                    }
                                } else if (item.state == downloadState) {
                                    if (autoDownload && activity.cachedFileExists(item.fileName)) {
                                        activity.cacheService.setDownloaded(url, true);
                                    } else {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    result = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.cacheService;
            }
            return result;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Object result) {
            // The background result is an autoboxed boolean, so this cast holds.
            Boolean refresh = (Boolean)result;
            // A cancelled task does not touch the list.
            if (!isCancelled()) {
                if (refresh) {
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
     * Applies playlist manager results: a loaded or expanded playlist replaces the activity's, a
     * failed load falls back to expansion, and an expansion error ends the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("net.mivorio.dev528355.app520497.Audio604199.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the playlist is replaced: the service is forced onto the new list
                // if it has no list or one that isSameAs the old activity list.
                boolean forceRefresh = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                // Stored modes are read first and then applied to the new playlist, so a loaded
                // file does not override the user's shuffle and repeat choice.
                RepeatMode repeat = getRepeatMode();
                ShuffleMode shuffle = getPlaylistMode();
                Playlist loadedPlaylist = Audio604199_PlaylistManager.getPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    // The service is reconciled before the adapter changes, so the current index
                    // set there is what the rows show.
                    syncServicePlaylist(playlist);
                    updateAdapter();
                    updateModeIndicators();
                    // Saved right after loading, while the expanded branch relies on the manager's
                    // own save after expanding.
                    savePlaylist();
                    if (forceRefresh) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                    refreshPlayerUi();
                    // A paused service restarts the blink, since the reload reset the controls.
                    if (audioService != null && isServicePlayingPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            } else if ("net.mivorio.dev528355.app520497.Audio604199.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved playlist, such as one missing or older than the maximum age,
                // leads to a full expansion from the resources.
                expandPlaylist();
            } else if ("net.mivorio.dev528355.app520497.Audio604199.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean forceRefresh = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                RepeatMode repeat = getRepeatMode();
                ShuffleMode shuffle = getPlaylistMode();
                Playlist loadedPlaylist = Audio604199_PlaylistManager.getPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    syncServicePlaylist(playlist);
                    updateAdapter();
                    updateModeIndicators();
                    if (forceRefresh) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }
                // Progress ends whether or not the manager had a playlist to hand over.
                expandRefresh();
            } else if ("net.mivorio.dev528355.app520497.Audio604199.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("net.mivorio.dev528355.app520497.Audio604199.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // The status must be a PlaylistStatus constant name, or valueOf throws; only
                    // ERROR_EXPANDING has an effect.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING: {
                            expandRefresh();
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
            }
        }
    }

}
