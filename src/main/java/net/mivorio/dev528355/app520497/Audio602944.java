/*
 * Runs one audio playlist screen: it builds or loads a fixed track list, lets the user play tracks
 * through a bound playback service, and manages cached downloads through a second bound cache
 * service. The playlist comes straight from resource arrays, or, when those arrays hold expandable
 * entries, from a playlist manager service that loads, expands and saves it and answers with local
 * broadcasts. onStart binds both services and registers the receivers, and onStop saves, unbinds
 * and unregisters them, so service fields are only dependable between those two calls. Playback
 * commands go to the audio service as started intents, and its state broadcasts drive the seek
 * bar, play and pause buttons and title. Context menu entries set ringtones after a settings and
 * storage permission sequence, share, download or rewind tracks, and show track info through a
 * progress dialog followed by an info dialog.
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

public class Audio602944 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ContextMenuListener,
                    PlaylistAdapter.ItemClickListener {
    private static boolean isFirstRun = true;
    /**
     * Static, so every instance of this screen shares one ad policy; shouldShowAds asks it with
     * the key "none".
     */
    private static AdPolicy adGate = new AdPolicy();

    /**
     * Name of the private preferences file for the shuffle and repeat modes; the list position
     * lives instead in the activity's own getPreferences file.
     */
    private static final String PREF_KEY_AUDIO_ACTIVITY = "net.mivorio.dev528355.app520497.AudioActivity";
    /**
     * Stored as the enum constant name written by setShuffleMode and parsed back with valueOf in
     * loadShuffleMode.
     */
    private static final String PREF_KEY_SHUFFLE_MODE = "PLAYLIST_MODE";
    private static final String PREF_KEY_REPEAT_MODE = "REPEAT_MODE";

    // Stored first fully visible position of the track list.
    private static final String PREF_KEY_LIST_INDEX = "listIndex";
    /**
     * Written by saveScrollPosition next to the list index, as the playlist's player state name
     * and current index.
     */
    private static final String PREF_KEY_PLAYER_STATE = "playerState";
    private static final String PREF_KEY_CURRENT_TRACK = "currentTrack";

    // Request codes for activity children that need to be tracked.
    private static final int REQUEST_CHANGE_RINGTONE_SETTINGS = 50;

    // Permission request codes for setting a media sound.
    private static final int PERMISSION_REQUEST_RINGTONE = 1;
    /**
     * Each code also serves as the stored pendingPermissionType and as the permission request
     * code, so onRequestPermissionsResult and requestPermissionThenSet can map it back to a
     * RingtoneManager sound type.
     */
    private static final int PERMISSION_REQUEST_NOTIFICATION = 2;
    private static final int PERMISSION_REQUEST_ALARM = 3;

    // Dialogs
    private static final int DIALOG_TRACK_INFO = 2;
    /**
     * Progress dialog shown while track info loads; its onPrepareDialog starts the loading task,
     * whose listener ends in showTrackInfo, which swaps it for DIALOG_TRACK_INFO.
     */
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Set by applyColors only when it receives a value other than -1.
     */
    private int controlsBackgroundColor;

    // Last status text shown in the track title view.
    private String statusText;

    // Reference to our audio service.
    private AudioService audioService;
    /**
     * Registered in onStart and unregistered and nulled in onStop; null means it is not
     * registered.
     */
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set true in onStart as soon as bindService is called, before the connection arrives, so a
     * second onStart does not bind twice; cleared in onStop and on disconnect.
     */
    private boolean cacheBound;

    // Optional reference to our media cache service.
    private AudioCacheService cacheService;
    /**
     * Registered for the ringtone service's RINGTONE_SET and ERROR broadcasts between onStart and
     * onStop.
     */
    private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * Receives the playlist manager's load, expand, save and error broadcasts between onStart and
     * onStop.
     */
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Obtained in onCreate; every receiver registration and unregistration goes through it.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Started each time the cache service connects and cancelled in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Inflated by onCreateDialog; onPrepareDialog fills it and onSaveInstanceState reads its
     * scroll position.
     */
    private View trackInfoView;

    // Track info dialog contents, kept so they can be saved and restored.
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched; saved as a parcelable so a recreated activity counts as
     * restoring track info, and cleared once a result or cancel arrives.
     */
    AudioItem pendingTrackItem;
    /**
     * The running info task, kept so cancelling the progress dialog or destroying the activity can
     * cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Compared by isNewBadHtml with a live stream's uri; when they match, the stream info task is
     * skipped and an empty result is shown. Saved and restored across recreation.
     */
    volatile String lastBadHtml;
    /**
     * True when the resource arrays hold expandable track types; then the playlist is loaded,
     * expanded and saved through the playlist manager instead of built directly.
     */
    private boolean playlistIsExpandable;
    /**
     * When true, the next refreshTrackList or service connection starts track 0 if the service is
     * idle, then clears it.
     */
    private boolean playlistRefreshPending;
    /**
     * Set true in onRetainCustomNonConfigurationInstance and reset in onPause.
     */
    private boolean retainingConfig;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Null until the options menu exists, or when the menu has no refresh action;
     * startRefreshAnimation then defers through showProgressWhenReady.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a refresh animation asked for before the menu existed, so onCreateOptionsMenu can
     * start it; saved across recreation.
     */
    private boolean showProgressWhenReady;
    /**
     * Whether the options menu keeps its refresh item; set when the playlist is expandable.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog should show its contents; both ways of closing that dialog
     * clear it, and it is saved across recreation.
     */
    boolean showingTrackInfo;
    /**
     * The activity's own playlist. It may be a different object from the service's, so most checks
     * compare them with isSameAs rather than by reference.
     */
    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private PendingTask pendingTask;

    // User-interface views and indicator management.
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Passed to TrackLabels.getLabel for the share text used when a track yields no description.
     */
    int activityIndex = -1;

    // Pending permission request type and playlist index of the track it applies to.
    private int pendingPermissionType = -1;
    private int pendingTrackIndex = -1;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One reused toast, so a new message replaces the text of the one on screen instead of queuing
     * behind it.
     */
    private Toast trackToast = null;
    /**
     * Default tint for transport controls; applyThemeColor replaces it from the caller or the
     * toolbar theme.
     */
    private int controlColor = 0xdfffffff;
    /**
     * Tint for inactive shuffle and repeat indicators; applyThemeColor derives it from
     * controlColor.
     */
    private int indicatorColor = 0xdfffffff;
    /**
     * True only between onServiceConnected and onServiceDisconnected or onStop.
     */
    private boolean serviceBound = false;
    /**
     * True from the moment bindService is called until onStop unbinds; onStart binds only when
     * both this and serviceBound are false.
     */
    private boolean bindRequested = false;
    /**
     * These flags gate which context menu entries appear and which actions onContextItemSelected
     * will carry out.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareItemEnabled = true;
    /**
     * When false, onCreateOptionsMenu removes the share item.
     */
    private boolean shareMenuEnabled = true;
    /**
     * Blink phase: each timer tick applies it to the time label and then flips it.
     */
    private boolean labelBlinkOn = false;
    /**
     * Created on the thread that constructs the activity, so posted runnables run there;
     * showTrackInfo uses it to reach that thread from task listeners.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded at the end of onCreate.
     */
    private int lastRotation = -1;
    /**
     * Track index from the launch intent's "AutoPlayTrack" extra, or -1 for none; consumed once by
     * refreshTrackList or onServiceConnected.
     */
    private int autoPlayTrack = -1;

    /**
     * Binding callbacks for the audio service: on connect it takes the service instance, refreshes
     * the controls, reconciles the two playlists and starts any requested track.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder carries a reference to the service; its get() can return null, which is
            // why the steps below check audioService again.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            // Update our UI based on current service state.
            refreshPlaybackUi();

            // A paused service on this playlist shows the blinking time label, as the Paused
            // broadcast would.
            if (audioService != null
                && isPlayingThisPlaylist()
                && audioService.getState() == AudioService.State.Paused) {
                startLabelBlink();
            }

            // Reconciles playlists: if the service holds a non-empty playlist for the same list,
            // the activity adopts the service's object so its current index and state match
            // playback; if the service holds a non-empty, different playlist, both are left alone;
            // if it holds none or an empty one, it gets ours.
            if ((playlist != null) && (audioService != null)) {
                Playlist restoredPlaylist = audioService.getPlaylist();
                if ((restoredPlaylist != null) && (restoredPlaylist.size() != 0)) {
                    if (playlist.isSameAs(restoredPlaylist)) {
                        playlist = restoredPlaylist;
                        // Each hand-over resets the service's retry count and turns off its
                        // auto-play, so playback starts only from an explicit play command.
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(restoredPlaylist);
                        }
                    }
                }
                else {
                    // The service doesn't have a complete playlist, so we give it ours.
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                }

                // The launch intent's auto-play index wins over a pending refresh. Both flags are
                // cleared so the playback is triggered once; refreshTrackList may also consume
                // them. As there, the track starts only when the service is stopped, or paused on
                // another playlist.
                if (autoPlayTrack >= 0) {
                    // Example: autoPlayTrack 3 with the service stopped plays track 3; with the
                    // service playing this playlist nothing starts, yet both flags are still
                    // cleared below.
                    if (audioService.isStopped() ||
                            (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()))) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    playlistRefreshPending = false;
                }
                else if (playlistRefreshPending) {
                    playTrack(0);
                    playlistRefreshPending = false;
                }
            }

            // Indicators read the stored modes, so they match preferences once a service is
            // present.
            updateIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the bound flag drops; bindRequested stays true, so onStart will not bind again
            // until onStop has unbound.
            serviceBound = false;
        }
    };

    /**
     * Binding callbacks for the cache service; each connection names the cache files and starts a
     * fresh sync of cache entries against the playlist.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            // The service keeps its shared cache list in the first file and this screen's entries
            // in the second.
            cacheService.setCacheFilename("audio_cache.dat");
            cacheService.setActivityCacheFile("Audio602944_cache.dat");
            // The task reads the activity's playlist and services from a background thread, so it
            // is given the activity before execute.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio602944.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            // Drops any pending cache work, since the service it was meant for is gone.
            pendingTask = null;
        }
    };

    /**
     * Each tick shows or hides the current-time label, giving a blinking clock while playback is
     * paused.
     */
    private BlinkTimer labelBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(labelBlinkOn ? View.VISIBLE : View.INVISIBLE);
                // The phase starts false, so the first tick hides the label and the next one shows
                // it again.
                labelBlinkOn = !labelBlinkOn;
            }
        }
    });

    // Runnable to update the seek bar position.
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null && seekBar != null) {
                // Get and update position.
                int position = audioService.getCurrentPosition();
                // A position of -1 means the service has none, so the label falls back to "0:00".
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
                else {
                    seekBar.setProgress(position);
                    setCurrentTime("0:00");
                }

                // Restart delayed updater if player is still playing
                if (audioService.isPlaying()) {
                    // Posting on the seek bar runs the next update on the UI thread; once playback
                    // stops, the chain simply ends.
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Expands the refresh item's action view to show progress; if the menu is not built yet, the
     * request is kept for onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            showProgressWhenReady = false;
        }
        else {
            showProgressWhenReady = true;
        }
    }

    /**
     * Collapses the refresh action view if present and always clears any deferred request.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        showProgressWhenReady = false;
    }

    // Returns a resource string appropriate for a given type of stored ringtone.
    private String getSoundTypeName(int type) {
        int resourceId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                resourceId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_ALARM:
                resourceId = R.string.alarm_sound;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                resourceId = R.string.notification_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resourceId);
    }

    /**
     * False whenever the service or the playlist is missing; otherwise true when the service's
     * playlist is the same list as this screen's.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null) && (playlist != null)
                && (playlist.isSameAs(audioService.getPlaylist()));
    }

    // Updates the playback UI from the current service state.
    private void refreshPlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // Live values are shown only when the service is playing from this screen's playlist;
            // otherwise the controls reset to an idle state.
            if ((audioService != null) && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);

                // If we have a player, update its state.
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    // The title is replaced only when nothing meaningful is shown: no view found
                    // yet, no status text, or the "no track" text. This keeps a title set by a
                    // broadcast or an error message.
                    if (trackTitleView == null
                        || statusText == null
                        || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    // Position and duration use -1 for unknown, which both map to "0:00".
                    int currPosition = audioService.getCurrentPosition();
                    if (currPosition != -1) {
                        seekBar.setProgress(currPosition);
                        setCurrentTime(TimeFormatter.format(currPosition));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    int totalTime = audioService.getDuration();
                    if (totalTime != -1) {
                        setTotalTime(TimeFormatter.format(totalTime));
                    }
                    else {
                        setTotalTime("0:00");
                    }

                    // If the service is playing, update the seek bar position.
                    if (audioService.isPlaying()) {
                        // Starts the once-a-second progress updater when playback is already
                        // running.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }

                // Set our listener to update the player.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && (audioService != null)) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar)   {}

                    @Override
                    public void onStopTrackingTouch (SeekBar seekBar)   {}
                });

                // Finally update our playback button states.
                updatePlayPauseButtons(audioService.isPlaying());
            }

            // There is no service or player yet, so set things to a stable state.
            else {
                // Idle state: seek bar disabled at zero, play button shown, zero times, "no track"
                // title and a steady time label.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                resetLabelBlink();

                // The list is redrawn so rows stop showing a current or playing track.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    // Saves the current playlist to the local disk store.
    private void savePlaylist() {
        Intent intent = new Intent("net.mivorio.dev528355.app520497.Audio602944.PlaylistManager.action.SAVE",
                null, this, Audio602944_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.FILENAME", "Audio602944_playlist.json");
        Audio602944_PlaylistManager.setPendingPlaylist(playlist);
        startService(intent);
    }

    // Stops the time label blinking and leaves the label visible.
    private void resetLabelBlink() {
        if ((labelBlinker != null) && (currentTimeView != null)) {
            labelBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void startLabelBlink() {
        if (labelBlinker != null) {
            labelBlinker.start();
        }
    }

    /**
     * Both indicators take their modes from getShuffleMode and getRepeatMode, which prefer the
     * stored preferences.
     */
    private void updateIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    // Describes a single track in a user-friendly way.
    private String describeTrack(AudioItem item) {
        String content = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);

                String detail = title;
                if (hasArtist || hasAlbum || hasYear) {
                    detail += " (";
                    if (hasArtist) {
                        detail += artist;
                        if (hasAlbum) {
                            detail += ", " + album;
                        }
                        if (hasYear) {
                            detail += ", " + year;
                        }
                    }
                    else if (hasAlbum) {
                        detail += album;
                        if (hasYear) {
                            detail += ", " + year;
                        }
                    }
                    else if (hasYear) {
                        detail += year;
                    }
                    detail += ")";
                }
                // Only items whose hasUrl holds get their uri appended, separated by one space.
                if (item.hasUrl()) {
                    if (detail.length() > 0) {
                        detail += " ";
                    }
                    detail += item.uri;
                }
                content = detail;
            }
            else {
                String location = item.uri;
                if (location != null && location.length() > 0) {
                    content = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, content);
    }

    // Loads the playlist from the local disk store.
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("net.mivorio.dev528355.app520497.Audio602944.PlaylistManager.action.LOAD",
                null, this, Audio602944_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.FILENAME", "Audio602944_playlist.json");
        intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    // Shows a confirmation dialog that the user can also cancel.
    private void showConfirmDialog(String prompt,
                                   DialogInterface.OnClickListener onClickListener,
                                   DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(prompt)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    /**
     * Called by the info task listeners when a result is ready. It clears the task and the pending
     * item at once, so a state save cannot restart the fetch, then does the dialog work through
     * the handler.
     */
    void showTrackInfo(final AudioItem item, final LoadResult result) {
        trackInfoTask = null;
        pendingTrackItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    String shoutcastInfo;
                    // LoadResult.empty() is compared by reference, so only that shared empty
                    // result, or null, takes the plain-title branch.
                    if ((result != null)
                        && (result != LoadResult.empty())) {
                        String eol = System.getProperty("line.separator");
                        // With a stream song title, the track title and song title are joined by
                        // two line separators.
                        trackInfoTitle = (result.getSongTitle().length() > 0)
                                ? item.title + eol + eol + result.getSongTitle()
                                : item.title;
                        // Builds the stream status block: online or offline, then current and
                        // unique listeners, peak, maximum and bitrate, one per line.
                        shoutcastInfo = getString((result.online != 0)
                                ? R.string.metadata_status_online
                                : R.string.metadata_status_offline) + eol +
                                getString(R.string.metadata_current_listeners,
                                        result.currentListeners, result.uniqueListeners) + eol +
                                getString(R.string.metadata_peak_listeners, result.peakListeners) + eol +
                                getString(R.string.metadata_max_listeners, result.maxListeners) + eol +
                                getString(R.string.metadata_bitrate, result.bitrate);
                    }
                    else {
                        trackInfoTitle = item.title;
                        shoutcastInfo = "";
                    }
                    trackInfoShoutcast = shoutcastInfo;
                    // Artist, album and year are blank on this path, so onPrepareDialog hides
                    // those rows.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // Resetting the scroll before showDialog makes onPrepareDialog start the new
                    // contents at the top.
                    showDialog(DIALOG_TRACK_INFO);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * SEQUENTIAL shows the shuffle icon dimmed in indicatorColor; SHUFFLE keeps the current
     * drawable and tints it in controlColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sets the shuffle mode of the playlist, updates the shuffle mode indicator, persists
     * the mode and optionally shows a status message in a Toast.
     *
     * @param   mode    the shuffle mode to set
     * @param   msg     the optional status message to show, or null or "" for no message
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String msg) {
        // Set the activity's playlist shuffle mode.
        if (playlist != null) {
            // Shuffling this screen's playlist happens only when the new mode is SHUFFLE;
            // switching back to SEQUENTIAL only changes the mode field.
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        // Set the service's playlist shuffle mode.
        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            // The service's playlist is reshuffled only when it is not already in the same order
            // as ours, or when this screen has no playlist.
            if (mode == Playlist.ShuffleMode.SHUFFLE
                    && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }

        // Update the UI to reflect the shuffle mode.
        updateShuffleIndicator(mode);

        // Persist the mode for future use.
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_KEY_SHUFFLE_MODE, mode.name());
                // commit writes synchronously, so the mode is stored before any later read in
                // getShuffleMode.
                editor.commit();
            }
        }

        // Finally, if necessary, show a status message to the user.
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * OFF dims the plain repeat icon, ONE_TRACK shows the repeat-one icon in controlColor, and
     * ALL_TRACKS shows the plain icon in controlColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (repeatMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sets the repeat mode of the playlist, updates the repeat mode indicator, persists
     * the mode and optionally shows a status message in a Toast.
     *
     * @param   mode    the repeat mode to set
     * @param   msg     the optional status message to show, or null or "" for no message
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String msg) {
        // Set the service's playlist repeat mode.
        if (audioService != null) {
            // The service applies the mode itself; the activity's playlist field is set separately
            // because the two may be different objects.
            audioService.setRepeatMode(mode);
        }

        // Set the activity's playlist repeat mode.
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        // Update the UI to reflect the repeat mode.
        updateRepeatIndicator(mode);

        // Persist the mode for future use.
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_KEY_REPEAT_MODE, mode.name());
                // Stored as the constant name so loadRepeatMode can parse it back.
                editor.commit();
            }
        }

        // Finally, if necessary, show a status message to the user.
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    // Updates the play and pause buttons based on playback status.
    private void updatePlayPauseButtons(boolean playing) {
        // The playing flag counts only when the service plays this playlist, and exactly one of
        // the two buttons is visible at a time.
        boolean isPlaying = playing && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True for a non-null uri that differs from the last recorded one; a null uri gives false.
     */
    private boolean isNewBadHtml(String html) {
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
        removeDialog(DIALOG_TRACK_INFO);
    }

    // Whether the cached file for the given path exists on disk.
    private boolean isCachedFile(String filePath) {
        // Null or empty paths give false without touching the disk; otherwise the cache service
        // maps the name to a file path that is checked for existence.
        return cacheService != null
                && filePath != null
                && filePath.length() > 0
                && new File(cacheService.getFilePath(filePath)).exists();
    }

    // Requests the storage permission if needed and then sets the media sound.
    private void requestPermissionThenSet(int permissionType, int trackIndex) {
        pendingPermissionType = permissionType;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(
                this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Next, check if we should explain why this permission is needed.
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio602944.this,
                                                new String[]{
                                                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                                                },
                                                pendingPermissionType);
                                        break;

                                    default:
                                        pendingPermissionType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                            }
                        });
                return;
            }
            // No explanation needed, we can request the permission.
            ActivityCompat.requestPermissions(this,
                    new String[]{
                            Manifest.permission.WRITE_EXTERNAL_STORAGE
                    },
                    permissionType);
            return;
        }
        // Permission is already held here, so the type maps directly to a RingtoneManager sound
        // type; unknown types do nothing.
        switch (permissionType) {
            case PERMISSION_REQUEST_RINGTONE:
                setMediaSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;

            case PERMISSION_REQUEST_NOTIFICATION:
                setMediaSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case PERMISSION_REQUEST_ALARM:
                setMediaSound(trackIndex, RingtoneManager.TYPE_ALARM);
                break;

            default:
                break;
        }
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    // Displays a transient non-modal message to the user.
    private void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
            if (trackToast == null) {
                trackToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (trackToast != null) {
                trackToast.setText(msg);
                trackToast.show();
            }
        }
    }

    // Makes the service use the given playlist, keeping its current track where possible.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // When the service's playlist equals this screen's current one, no index carrying
                // is needed; only the player state is copied below.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // A current index of -1, a newPlaylist in another order, or a slot that no
                    // longer holds the service's current item rules the index out. The item is then
                    // looked up in newPlaylist first by item and then by uri. With no current item
                    // the index stays -1.
                    if (index == -1 || !servicePlaylist.matches(newPlaylist) || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        // Example: the service's index 2 held item X, but newPlaylist is reordered
                        // with X at 5; indexOf gives 5, or indexOfUri finds it by uri if the
                        // object lookup fails.
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or one out of range leaves newPlaylist's own current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copying the player state keeps the new playlist consistent with what the service
                // is doing.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

    // Requests permission to write system settings.
    private void requestWriteSettingsThenSet(int settingsType, int trackIndex) {
        pendingPermissionType = settingsType;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(
            getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch(which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent =
                                    new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            // The package: URI makes the settings screen open on this app's own
                            // entry.
                            intent.setData(Uri.parse("package:net.mivorio.dev528355.app520497"));
                            startActivityForResult(intent, REQUEST_CHANGE_RINGTONE_SETTINGS);
                            break;

                        default:
                            pendingPermissionType = -1;
                            pendingTrackIndex = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    pendingPermissionType = -1;
                    pendingTrackIndex = -1;
                }
            });
    }

    // Sets the total time from a string.
    private void setTotalTime(String timeStr) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeStr);
        }
    }

    /**
     * A themeColor of -1 means derive the control color from the toolbar theme's contrast color;
     * with no toolbar theme, controlColor keeps its previous value. indicatorColor becomes the
     * theme's inactive variant of controlColor, or controlColor itself when there is no toolbar
     * theme.
     */
    private void applyThemeColor(int themeColor) {
        if (themeColor == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                themeColor = ThemeUtils.getContrastColor(ThemeUtils.obtainTheme(this, toolbarTheme));
                controlColor = themeColor;
            }
        } else {
            controlColor = themeColor;
        }
        indicatorColor = controlColor;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            indicatorColor = ThemeUtils.getInactiveColor(ThemeUtils.obtainTheme(this, toolbarTheme), controlColor);
        }

        // Transport buttons and times get the control color, while the shuffle and repeat
        // indicators get the dimmer indicator color.
        ImageView v = (ImageView)findViewById(R.id.play);
        if (v != null) {
            v.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        v = (ImageView)findViewById(R.id.pause);
        if (v != null) {
            v.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        TextView tv = (TextView)findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(controlColor);
        }
        tv = (TextView)findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(controlColor);
        }
        v = (ImageView)findViewById(R.id.prev);
        if (v != null) {
            v.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        v = (ImageView)findViewById(R.id.next);
        if (v != null) {
            v.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        v = (ImageView)findViewById(R.id.indicator_shuffle);
        if (v != null) {
            v.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }
        v = (ImageView)findViewById(R.id.indicator_repeat);
        if (v != null) {
            v.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }
        tv = (TextView)findViewById(R.id.time_total);
        if (tv != null) {
            tv.setTextColor(controlColor);
        }
    }

    // Sets a playlist track as ringtone, notification or alarm sound.
    private void setMediaSound(int idx, int type) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
                    Toast.LENGTH_LONG)
                    .show();
        }
        else if (playlist == null) {
            Toast.makeText(this,
                    R.string.error_no_playlist,
                    Toast.LENGTH_LONG)
                    .show();
        } else {
            AudioItem item = playlist.isValidIndex(idx) ? playlist.getItem(idx) : null;
            if (item == null) {
                Toast.makeText(this,
                        R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG)
                        .show();
            } else if (item.type.isLiveStream()) {
                Toast.makeText(this,
                        getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                        Toast.LENGTH_LONG)
                        .show();
            } else if (!isCellularPhone() && type == RingtoneManager.TYPE_RINGTONE) {
                Toast.makeText(this,
                        R.string.unable_to_set_ringtone_on_wifi,
                        Toast.LENGTH_LONG)
                        .show();
            } else {
                Intent ringtoneService = new Intent(this, SetRingtoneService.class);
                ringtoneService.putExtra("net.mivorio.dev528355.app520497.SetRingtoneService.AUDIO_ITEM", item);
                ringtoneService.putExtra("net.mivorio.dev528355.app520497.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                ringtoneService.putExtra("net.mivorio.dev528355.app520497.SetRingtoneService.RINGTONE_TYPE", type);
                startService(ringtoneService);
            }
        }
    }

    // Sets the current time from a string.
    private void setCurrentTime(String timeStr) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeStr);
        }
    }

    // Selects a track, hands the playlist to the service and starts playback.
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem track = adapter != null ? adapter.getItem(index) : null;
        if (track != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("net.mivorio.dev528355.app520497.extra.TRACK_INDEX", index);
            startService(intent);
            // Dropping the cached title view makes refreshPlaybackUi overwrite the title with the
            // new now-playing text.
            trackTitleView = null;
            // When not bound, the same play intent is used to bind, and the UI refresh happens
            // later in onServiceConnected.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            refreshPlaybackUi();
        }
    }

    // Sets the text of the track title.
    private void setTrackTitle(String title) {
        // The status text is recorded even when the view is missing, because refreshPlaybackUi and
        // the state save read it.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    // Starts the playlist manager service to expand the playlist.
    private void expandPlaylist() {
        Intent intent = new Intent("net.mivorio.dev528355.app520497.Audio602944.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio602944_PlaylistManager.class);
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.id = "Audio602944/playlist_41";
        playlistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        playlistExpander.shuffleMode = getShuffleMode();
        playlistExpander.repeatMode = getRepeatMode();
        playlistExpander.name = getClass().getName();
        Audio602944_PlaylistManager.setPendingPlaylist(playlistExpander.build());
        intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio602944_track_files);
        intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio602944_track_titles);
        intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio602944_track_descriptions);
        intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio602944_track_types);
        intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.FILENAME", "Audio602944_playlist.json");
        intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Refreshes the contents of the current track list after a playlist change.
     */
    private void refreshTrackList() {
        // Called during onCreate, after onCreate has set up the recycler view, and from broadcasts
        // after a playlist change.
        if (recyclerView == null) {
            return;
        }

        // Create and set a new adapter if necessary or refresh the
        // existing one if it exists.
        if (recyclerView.getAdapter() == null) {
            // The activity is passed as context and as both listener interfaces it implements, so
            // row clicks and context menus come back here.
            recyclerView.setAdapter(
                    new PlaylistAdapter(
                            this, this, this,
                            playlist, R.layout.audio_list_row_audio602944));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Restore scroll position in list, if any.
        restoreScrollPosition();

        // Start any requested automatic playback.
        if ((playlist != null) && (audioService != null)) {
            // Same rule as onServiceConnected: the track starts only if the service is stopped, or
            // paused on another playlist. Example: autoPlayTrack 2 while paused on this playlist
            // starts nothing, yet the request is still consumed.
            if (autoPlayTrack >= 0) {
                boolean servicePlaylistIsCurrent = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !servicePlaylistIsCurrent)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else {
                // Without an auto-play request or a pending refresh there is nothing to start, and
                // the flag is left as it is.
                if (!playlistRefreshPending) {
                    return;
                }
                boolean servicePlaylistIsCurrent = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !servicePlaylistIsCurrent)) {
                    playTrack(0);
                }
            }
            // Reached only when auto-play or a refresh was handled, so both requests run at most
            // once.
            playlistRefreshPending = false;
        }
    }

    // Resets the seek bar and current time to the start.
    private void resetProgress() {
        // The seek bar may have been dropped by onStop, so it is looked up again.
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences(PREF_KEY_AUDIO_ACTIVITY, Context.MODE_PRIVATE);
    }

    /**
     * The stored preference wins; the fallbacks to the playlist, then the service, then OFF apply
     * only when loadRepeatMode returns null, which happens only without a preferences object.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = loadRepeatMode();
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

    /**
     * Same order as getRepeatMode: the stored preference, then the playlist, then the service,
     * then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = loadShuffleMode();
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
     * With nothing stored, the default name gives OFF; a stored string that is not a constant name
     * makes valueOf throw IllegalArgumentException.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        SharedPreferences prefs = getAudioPreferences();
        return prefs != null
                ? Playlist.RepeatMode.valueOf(
                    prefs.getString(PREF_KEY_REPEAT_MODE, Playlist.RepeatMode.OFF.name()))
                : null;
    }

    /**
     * With nothing stored, the default name gives SEQUENTIAL.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        SharedPreferences prefs = getAudioPreferences();
        return prefs != null
                ? Playlist.ShuffleMode.valueOf(
                    prefs.getString(PREF_KEY_SHUFFLE_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()))
                : null;
    }

    // Restores the scroll position of the track list to the last index that was first fully
    // visible on the screen or zero, if none exists.
    private void restoreScrollPosition() {
        // getPreferences uses this activity's own file, separate from the audio preferences file.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt(PREF_KEY_LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    // Saves the current list position for re-use in restoreScrollPosition().
    private void saveScrollPosition() {
        // NO_POSITION, as with an empty list or no fully visible row, is stored as 0. Nothing is
        // saved without a layout manager.
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(PREF_KEY_LIST_INDEX, listIndex);
                    if (playlist != null) {
                        editor.putString(PREF_KEY_PLAYER_STATE, playlist.playerState.name());
                        editor.putInt(PREF_KEY_CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    // Whether or not it is possible to write to system settings.
    private boolean canWriteSettings() {
        // Before Android M the permission does not exist, so writing is assumed possible.
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    private boolean isCellularPhone() {
        TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // PHONE_TYPE_NONE means no telephony radio; a missing TelephonyManager is treated as a
        // phone.
        return (manager == null) || (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * A background of -1 leaves the control bar color alone; the foreground color, -1 included,
     * goes to applyThemeColor.
     */
    @Override
    protected final void applyColors(int ourControlsBackgroundColor, int ourControlsForegroundColor) {
        if (ourControlsBackgroundColor != -1) {
            this.controlsBackgroundColor = ourControlsBackgroundColor;
            LinearLayout v = (LinearLayout) findViewById(R.id.music_controls);
            if (v != null) {
                v.setBackgroundColor(this.controlsBackgroundColor);
            }
        }
        applyThemeColor(ourControlsForegroundColor);
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // The group id carries the action and the item id carries the track position, which
        // onContextItemSelected decodes. Track info is offered only when the item exists, and the
        // ringtone entry only on phones.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && isCellularPhone()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareItemEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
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

    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getString(R.string.Audio602944_activity_title);
        Analytics.logEvent("Audio", "Play", "Audio602944");
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio602944_activity_title);
    }

    @Override
    protected final boolean shouldShowAds() {
        // The policy decides with the key "none".
        return adGate.isAllowed(this, "none");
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

    // Invoked when an activity for a result exits.
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        // After the user returns from the write-settings screen: if writing is now allowed, the
        // stored request continues to the storage permission step; otherwise it is dropped. Other
        // request codes fall through to the base class.
        switch (requestCode) {
            case REQUEST_CHANGE_RINGTONE_SETTINGS:
                if (canWriteSettings()) {
                    if ((pendingPermissionType != -1) && (pendingTrackIndex != -1)) {
                        requestPermissionThenSet(pendingPermissionType, pendingTrackIndex);
                    }
                }
                else {
                    pendingPermissionType = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, resultData);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    // Handles the transport buttons and the shuffle and repeat indicators.
    @Override
    public void onClick(View v) {
        if (v != null) {
            int vid = v.getId();
            // Play hands over this playlist and starts at its current index, or 0 without a
            // playlist; unlike playTrack it does not bind.
            if (vid == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;

                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
                    playIntent.putExtra("net.mivorio.dev528355.app520497.extra.TRACK_INDEX", trackIndex);
                    playIntent.putExtra("net.mivorio.dev528355.app520497.extra.PLAYER_TYPE", 0);
                    startService(playIntent);
                    getEventName();
                    getString(R.string.Audio602944_activity_title);
                    Analytics.logEvent("Audio", "Play", "Audio602944");
                }
            }
            else if (vid == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            }
            else if (vid == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
            }
            else if (vid == R.id.prev) {
                // Previous and next go to the service only while it plays this playlist; otherwise
                // only this playlist's index moves and the list redraws, with no playback.
                if (isPlayingThisPlaylist()) {
                    Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(prevIntent);
                }
                else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG)
                            .show();
                }
            }
            else if (vid == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent skipIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(skipIntent);
                }
                else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG)
                            .show();
                }
            }
            else if (vid == R.id.indicator_shuffle) {
                // The toggle reads the effective mode, so it flips whatever the indicator
                // currently shows.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (vid == R.id.indicator_repeat) {
                // Each tap cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast
                // naming the new mode.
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
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;

                    default:
                        break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Item id is the track position and group id is the action. An id of -1 goes straight to
        // super. Groups 1–4 and 6 match onCreateItemContextMenu; 11–19 act on downloads and
        // playback of the track at itemId.
        int itemId = item.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        // Track info does not load here: showing the progress dialog makes onPrepareDialog start
        // the task for pendingTrackItem.
        if (groupId == 6) {
            // Show track info.
            if (playlist != null) {
                AudioItem track = playlist.getItem(itemId);
                if (track != null) {
                    pendingTrackItem = track;
                    showDialog(DIALOG_GETTING_TRACK_INFO);
                }
            }
            return true;
        }
        // Groups 1 to 3 first make sure system settings can be written, then request storage
        // permission, and finally set the sound.
        switch (groupId) {
            case 1:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestPermissionThenSet(PERMISSION_REQUEST_RINGTONE, itemId);
                    } else {
                        requestWriteSettingsThenSet(PERMISSION_REQUEST_RINGTONE, itemId);
                    }
                }
                break;

            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestPermissionThenSet(PERMISSION_REQUEST_NOTIFICATION, itemId);
                    } else {
                        requestWriteSettingsThenSet(PERMISSION_REQUEST_NOTIFICATION, itemId);
                    }
                }
                break;

            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestPermissionThenSet(PERMISSION_REQUEST_ALARM, itemId);
                    } else {
                        requestWriteSettingsThenSet(PERMISSION_REQUEST_ALARM, itemId);
                    }
                }
                break;

            case 4:
                if (shareItemEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(itemId);
                        if (track != null) {
                            String shareTitle = describeTrack(track);
                            // A describeTrack result of zero length falls back to the listening_to
                            // text built from this screen's label.
                            if (shareTitle.length() == 0) {
                                shareTitle = getString(R.string.listening_to,
                                        TrackLabels.getLabel(this, activityIndex));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareTitle);
                        } else {
                            Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG)
                                    .show();
                        }
                    } else {
                        Toast.makeText(this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG)
                                .show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;

            // Builds a play intent, wrapped in a PendingIntent, for the cache service to fire when
            // the download completes. It carries the track index, playlist id, manager prefix,
            // title and a second PendingIntent that reloads the playlist from its JSON file. The
            // two PendingIntents take separate codes from RequestCodes.next() so they do not
            // replace each other.
            case 11:
                // Download the track and play it when the download completes.
                if (playlist != null) {
                    AudioItem track = playlist.getItem(itemId);
                    if (track != null && track.isCacheable() && !track.type.isLiveStream()) {
                        int startId = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String title = track.title;
                        Intent audioIntent = new Intent("net.mivorio.dev528355.app520497.audio.action.PLAY",
                                null, this, AudioService.class);
                        audioIntent.putExtra("net.mivorio.dev528355.app520497.extra.TRACK_INDEX", itemId);
                        audioIntent.putExtra("net.mivorio.dev528355.app520497.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            audioIntent.putExtra("net.mivorio.dev528355.app520497.extra.PLAYLIST_ID",
                                    currentPlaylist.id);
                        }
                        audioIntent.putExtra("net.mivorio.dev528355.app520497.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio602944_PlaylistManager.getPrefix());
                        if (title != null && !title.isEmpty()) {
                            audioIntent.putExtra("net.mivorio.dev528355.app520497.extra.TITLE", title);
                        }

                        // This intent retrieves the playlist.
                        Intent playlistIntent = Audio602944_PlaylistManager.createLoadIntent(this,
                                "Audio602944_playlist.json");
                        audioIntent.putExtra("net.mivorio.dev528355.app520497.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), playlistIntent, 0));
                        PendingIntent pendingIntent = PendingIntent.getService(this, startId, audioIntent, 0);
                        // With the cache service bound the download is requested directly;
                        // otherwise the service is started with a DOWNLOAD intent carrying the
                        // same autoplay PendingIntent.
                        if (pendingIntent != null) {
                            if (cacheService != null) {
                                cacheService.download(track.uri, false, true, pendingIntent);
                            } else {
                                Intent intent = new Intent(
                                        "net.mivorio.dev528355.app520497.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("net.mivorio.dev528355.app520497.extra.FROM_URI", track.uri);
                                intent.putExtra("net.mivorio.dev528355.app520497.extra.AUTOPLAY", true);
                                intent.putExtra("net.mivorio.dev528355.app520497.extra.AUTOPLAY_INTENT",
                                        pendingIntent);
                                startService(intent);
                            }
                            getEventName();
                            getString(R.string.Audio602944_activity_title);
                            Analytics.logEvent("Audio", "Play", "Audio602944");
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            case 12:
                // Queue the track for download.
                if (playlist != null) {
                    AudioItem track = playlist.getItem(itemId);
                    if (track != null && track.isCacheable() && !track.type.isLiveStream()) {
                        // Queuing works with or without a bound cache service; unbound, it starts
                        // the service with AUTOPLAY false.
                        if (cacheService == null) {
                            Intent intent = new Intent(
                                    "net.mivorio.dev528355.app520497.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("net.mivorio.dev528355.app520497.extra.FROM_URI", track.uri);
                            intent.putExtra("net.mivorio.dev528355.app520497.extra.AUTOPLAY", false);
                            startService(intent);
                        } else {
                            cacheService.queueDownload(track.uri);
                        }
                    }
                }
                break;

            case 13:
                // Pause the track download.
                if (playlist != null && cacheService != null) {
                    AudioItem track = playlist.getItem(itemId);
                    if (track != null) {
                        cacheService.cancelDownload(track.uri);
                    }
                }
                break;

            case 14:
            // Both groups simply play the track at itemId.
            case 15:
                playTrack(itemId);
                getEventName();
                getString(R.string.Audio602944_activity_title);
                Analytics.logEvent("Audio", "Play", "Audio602944");
                break;

            case 16:
                // Pause the track if it is the current one.
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;

            case 17:
                // Stop the track if it is the current one.
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;

            case 18:
                // Rewind the track to its start.
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    // The current track is seeked to 0 and its saved cache position reset; any
                    // other track only has its saved cache position reset, which needs the cache
                    // service.
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setPosition(playlist.getUri(itemId), 0);
                        }
                        changed = true;
                    } else if (cacheService != null) {
                        cacheService.setPosition(playlist.getUri(itemId), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            case 19:
                // Delete the downloaded track.
                if (playlist != null) {
                    AudioItem track = playlist.getItem(itemId);
                    if (track != null) {
                        if (cacheService == null) {
                            Intent intent = new Intent(
                                    "net.mivorio.dev528355.app520497.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("net.mivorio.dev528355.app520497.extra.FROM_URI", track.uri);
                            startService(intent);
                        } else {
                            cacheService.delete(track.uri);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setActivityTitle(R.string.Audio602944_activity_title);

        // Inflate the music control bar from its view stub.
        ViewStub musicControlStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlStub != null) {
            musicControlStub.setLayoutResource(R.layout.music_controls);
            musicControlStub.setInflatedId(View.NO_ID);
            if (musicControlStub.inflate() == null) {
                musicControlStub.setVisibility(View.GONE);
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

        // Set up our track item recycler view.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Restore saved state, noting whether track info is being shown or fetched.
        boolean restoringTrackInfo;
        // A restored pending track item also counts as restoring track info, which shortens the
        // playlist load's max age to 0 below.
        if (bundle != null) {
            restoringTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = bundle.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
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
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            showProgressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            playlistIsExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }

        // If we were started with a track index to play, store its value here.
        Intent intent = getIntent();
        // Auto-play is read only on a fresh launch, so recreating the activity, as on rotation,
        // does not start the track again.
        if (intent != null && bundle == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        playlistRefreshPending = false;

        // When the manager is idle: an expandable playlist is loaded from its saved file,
        // otherwise it is built at once from the resource arrays. When the manager is busy, its
        // pending playlist and any running expansion are picked up instead.
        if (!Audio602944_PlaylistManager.isBusy(this)) {
            playlistIsExpandable = Playlist.isExpandable(this,
                    R.array.Audio602944_track_types, R.array.Audio602944_track_files);
            if (playlistIsExpandable) {
                needRefreshAction = true;
                // Example: a fresh launch passes 86400000 (24 hours); a recreation with the info
                // dialog open passes 0.
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            }
            else {
                // No expandable tracks, so build the playlist directly.
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.id = "Audio602944/playlist_41";
                Playlist.PlaylistExpander builder = playlistExpander.fromResources(
                        this,
                        R.array.Audio602944_track_files,
                        R.array.Audio602944_track_titles,
                        R.array.Audio602944_track_descriptions,
                        R.array.Audio602944_track_types);
                builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.name = getClass().getName();
                playlist = builder.build();
                refreshTrackList();
            }
        }
        else {
            if (bundle == null) {
                // Both flags receive the same isExpandable result, and only on a fresh launch; a
                // restored bundle already supplied them.
                needRefreshAction = playlistIsExpandable = Playlist.isExpandable(this,
                        R.array.Audio602944_track_types, R.array.Audio602944_track_files);
            }
            playlist = Audio602944_PlaylistManager.getPendingPlaylist();
            if (playlist != null) {
                refreshTrackList();
            }
            if (Audio602944_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Use the music stream for the hardware volume controls.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display =
                ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // -1 makes the control colors come from the toolbar theme.
        applyThemeColor(-1);
    }

    @Override
    protected Dialog onCreateDialog(int dialogId) {
        Dialog dialog;
        switch(dialogId) {
            case DIALOG_TRACK_INFO:
                trackInfoView =
                        LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Either way of closing the info dialog clears the flag, so a
                                // later state save does not reopen it.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog gettingTrackInfoDialog = new ProgressDialog(this);
                dialog = gettingTrackInfoDialog;
                gettingTrackInfoDialog.setMessage(getString(R.string.getting_track_info));
                gettingTrackInfoDialog.setIndeterminate(true);
                gettingTrackInfoDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog cancels a running fetch and removes the
                        // dialog, so the next request builds a fresh one.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;

            default:
                dialog = super.onCreateDialog(dialogId);
                break;
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the options menu.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled) {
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

        // Put a refresh button on the options menu if a playlist is expandable.
        if (needRefreshAction) {
            // Once the refresh item exists, a deferred animation request is started on it.
            refreshMenuItem = menu.findItem(R.id.refresh);

            // Start the refresh animation that was requested before the menu existed.
            if (showProgressWhenReady) {
                startRefreshAnimation();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.createOptionsMenu(inflater, menu);
    }

    @Override
    public void onDestroy() {
        // Cancels a running info task, drops the service reference and stops the blink timer
        // before the base teardown.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;

        audioService = null;
        if (labelBlinker != null) {
            labelBlinker.stop();
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean itemSelected = true;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG)
                        .show();
                break;

            case R.id.refresh: {
                // Saves the scroll position before expanding, so the refreshed list can return to
                // it.
                saveScrollPosition();
                expandPlaylist();
                getEventName();
                getString(R.string.Audio602944_activity_title);
                Analytics.logEvent("Audio", "Refresh", "Audio602944");
            }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    itemSelected = false;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    itemSelected = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    itemSelected = false;
                }
                break;

            case R.id.share: {
                String shareBody = "";
                // With the service holding a track, the share text is its now-playing text plus
                // the track uri; otherwise the playlist's current item is described.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        shareBody = getString(R.string.listening_to, title);
                    }
                    AudioItem track = audioService.getCurrentItem();
                    if (track != null && track.hasUrl()) {
                        if (shareBody.length() > 0) {
                            shareBody += " ";
                        }
                        shareBody += track.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareBody = describeTrack(playlist.getCurrentItem());
                }

                String shareTitle = shareBody;
                if (shareTitle.length() == 0) {
                    shareTitle = getString(R.string.listening_to,
                            TrackLabels.getLabel(this, activityIndex));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareTitle);
                startActivity(intent);
            }
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                itemSelected = false;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                itemSelected = false;
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;

            default:
                itemSelected = false;
                break;
        }
        return itemSelected || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saves the list position each time the screen leaves the foreground.
        saveScrollPosition();
        retainingConfig = false;
    }

    // Initializes dialogs that are displayed variably.
    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);
        switch (dialogId) {
            case DIALOG_TRACK_INFO:
                // Each section's heading, divider line and value are shown only when its field has
                // text, and hidden otherwise.
                if (showingTrackInfo && trackInfoView != null) {
                    // Set the title.
                    TextView trackInfoTitleView =
                            (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (trackInfoTitleView != null) {
                        trackInfoTitleView.setText(
                                (trackInfoTitle != null && trackInfoTitle.length() > 0)
                                        ? trackInfoTitle
                                        : getString(R.string.track_has_no_title));
                    }

                    // Set the artist, if any.
                    View headingView = trackInfoView.findViewById(R.id.artist_heading);
                    View lineView = trackInfoView.findViewById(R.id.artist_line);
                    TextView valueView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (valueView != null) {
                            valueView.setText(trackInfoArtist);
                            valueView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (valueView != null) {
                            valueView.setVisibility(View.GONE);
                        }
                    }

                    // Set the album, if any.
                    headingView = trackInfoView.findViewById(R.id.album_heading);
                    lineView = trackInfoView.findViewById(R.id.album_line);
                    valueView = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (valueView != null) {
                            valueView.setText(trackInfoAlbum);
                            valueView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (valueView != null) {
                            valueView.setVisibility(View.GONE);
                        }
                    }

                    // Set the year, if any.
                    headingView = trackInfoView.findViewById(R.id.year_heading);
                    lineView = trackInfoView.findViewById(R.id.year_line);
                    valueView = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (valueView != null) {
                            valueView.setText(trackInfoYear);
                            valueView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (valueView != null) {
                            valueView.setVisibility(View.GONE);
                        }
                    }

                    // Set the shoutcast status, if any.
                    headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    valueView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (valueView != null) {
                            valueView.setText(trackInfoShoutcast);
                            valueView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (valueView != null) {
                            valueView.setVisibility(View.GONE);
                        }
                    }

                    // Set the description, if any.
                    headingView = trackInfoView.findViewById(R.id.description_heading);
                    lineView = trackInfoView.findViewById(R.id.description_line);
                    valueView = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (valueView != null) {
                            valueView.setText(trackInfoDescription);
                            valueView.setVisibility(View.VISIBLE);

                            // Restore the saved scroll position.
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (null != scrollView){
                                // The scroll is posted so it runs after layout, when the restored
                                // offset can be applied.
                                scrollView.post(new Runnable(){
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (valueView != null) {
                            valueView.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            case DIALOG_GETTING_TRACK_INFO:
                // Live streams use StreamInfoTask, unless the uri matches lastBadHtml, in which
                // case an empty result shows at once; assets use AssetInfoTask on a file
                // descriptor; anything else uses RemoteInfoTask on the uri.
                final AudioItem track = pendingTrackItem;
                if (track != null) {
                    if (track.type.isLiveStream()) {
                        if (isNewBadHtml(track.uri)) {
                            pendingTrackItem = track;
                            StreamInfoTask streamTask = new StreamInfoTask(new Audio602944_TrackInfoResultListener(this, track));
                            trackInfoTask = streamTask;
                            streamTask.execute(new String[]{track.uri});
                        }
                        else {
                            showTrackInfo(track, LoadResult.empty());
                        }
                        return;
                    }
                    pendingTrackItem = track;
                    TrackInfoListener listener = new Audio602944_TrackInfoLoadedListener(this, track);
                    if (track.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(listener);
                        trackInfoTask = assetTask;
                        try {
                            String name = track.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // Example: folder "tracks" and uri "a.mp3" give "tracks/a.mp3"; an
                            // empty or missing folder gives "a.mp3".
                            String assetPath = folder != null && !"".equals(folder) ? folder + "/" + name : name;
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showTrackInfo(track, LoadResult.empty());
                                    }
                                });
                            }
                        }
                        return;
                    }
                    RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
                    trackInfoTask = remoteTask;
                    remoteTask.execute(new String[]{track.uri});
                    return;
                }
                // With no pending track, the dialog is removed through a posted runnable, so the
                // removal runs after the current show.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    });
                }
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleModeMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeMenuItem != null) {
            SubMenu shuffleModeSubMenu = shuffleModeMenuItem.getSubMenu();
            if (shuffleModeSubMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int id = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem item = shuffleModeSubMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        MenuItem repeatModeMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeMenuItem != null) {
            SubMenu repeatModeSubMenu = repeatModeMenuItem.getSubMenu();
            if (repeatModeSubMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;

                    default:
                        break;
                }
                MenuItem item = repeatModeSubMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_REQUEST_RINGTONE: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setMediaSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case PERMISSION_REQUEST_NOTIFICATION: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setMediaSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case PERMISSION_REQUEST_ALARM: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setMediaSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistIsExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio602944_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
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
        // Records that a configuration change is retaining state.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    // Saves state of current activity for recovery after low-memory termination.
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (pendingTrackItem != null) {
            bundle.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        bundle.putString("LastBad7Html", lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", showProgressWhenReady);
        bundle.putBoolean("NeedRefreshAction", needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
        bundle.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to the audio service if we aren't bound yet.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent(
                    "net.mivorio.dev528355.app520497.audio.action.START", null, this, AudioService.class);
            intent.putExtra("net.mivorio.dev528355.app520497.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
            cacheBound = true;
        }

        // Register local broadcast receivers.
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
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev528355.app520497.SetRingtoneService.RINGTONE_SET");
            filter.addAction("net.mivorio.dev528355.app520497.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev528355.app520497.Audio602944.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("net.mivorio.dev528355.app520497.Audio602944.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("net.mivorio.dev528355.app520497.Audio602944.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("net.mivorio.dev528355.app520497.Audio602944.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("net.mivorio.dev528355.app520497.Audio602944.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        refreshPlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Persist the current playlist when leaving but only if playlist expansion is not pending.
        if (playlistIsExpandable
                && !Audio602944_PlaylistManager.isExpansionPending(this)) {
            savePlaylist();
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
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onUserLeaveHint() {}

    /**
     * Registered for the ringtone service's RINGTONE_SET and ERROR broadcasts.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"net.mivorio.dev528355.app520497.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "net.mivorio.dev528355.app520497.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Applies playlist manager results: a loaded or expanded playlist replaces this screen's,
     * NOT_LOADED starts an expansion, and an expansion error stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("net.mivorio.dev528355.app520497.Audio602944.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced, because it compares the service's
                // playlist with the old one; a service without a playlist also counts.
                boolean servicePlaylistIsLive =
                        audioService != null
                                && (audioService.getPlaylist() == null
                                    || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loaded = Audio602944_PlaylistManager.getPendingPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    // The stored modes override whatever the loaded file holds.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshTrackList();
                    updateIndicators();
                    // The loaded playlist is saved back, and the service gets it only if it was
                    // playing this list or had none.
                    savePlaylist();
                    if (servicePlaylistIsLive) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                    refreshPlaybackUi();
                    if (audioService != null
                            && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.State.Paused) {
                        startLabelBlink();
                    }
                }
                return;
            }
            if ("net.mivorio.dev528355.app520497.Audio602944.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
                return;
            }
            if ("net.mivorio.dev528355.app520497.Audio602944.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean servicePlaylistIsLive =
                        audioService != null
                                && (audioService.getPlaylist() == null
                                || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist expanded = Audio602944_PlaylistManager.getPendingPlaylist();
                if (expanded != null) {
                    // Same as a load, without the save, since the expansion was requested with
                    // SAVE_AFTER_EXPANDING.
                    playlist = expanded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshTrackList();
                    updateIndicators();
                    if (servicePlaylistIsLive) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }
                stopRefreshAnimation();
                return;
            }
            if (!"net.mivorio.dev528355.app520497.Audio602944.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "net.mivorio.dev528355.app520497.Audio602944.PlaylistManager.broadcast.ERROR".equals(action)) {
                String extra = intent.getStringExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.STATUS");
                if (extra != null) {
                    // The STATUS extra must be a PlaylistStatus constant name; only
                    // ERROR_EXPANDING has an effect here.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(extra);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;

                        default:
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

    /**
     * Mirrors playback broadcasts into the controls, and only while the service plays this
     * screen's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Only broadcasts about our own playlist are of interest.
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("net.mivorio.dev528355.app520497.broadcast.STATE_CHANGED".equals(action)) {
                String stateStr = intent.getStringExtra("net.mivorio.dev528355.app520497.extra.STATE");
                intent.getIntExtra("net.mivorio.dev528355.app520497.extra.PLAYER_TYPE", 0);
                // The STATE extra must hold an AudioService.State constant name.
                switch (AudioService.State.valueOf(stateStr)) {
                    // Preparing shows the pause button and resets progress, so the control reacts
                    // before audio starts.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        resetLabelBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        resetLabelBlink();
                        // Stopping blanks the title unless it already reads "no track".
                        if (statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        resetLabelBlink();
                        break;

                    // Paused shows play and blinks the time label until playback resumes or stops.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startLabelBlink();
                        break;

                    default:
                        break;
                }

                // Every state change redraws the list so the rows show the new playing state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("net.mivorio.dev528355.app520497.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("net.mivorio.dev528355.app520497.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
                return;
            }
            if ("net.mivorio.dev528355.app520497.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("net.mivorio.dev528355.app520497.extra.NOW_PLAYING_TEXT");
                // Empty text shows "no track"; with the service stopped and a title still shown,
                // the title is blanked instead.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                }
                else if (audioService != null
                        && audioService.getState() == AudioService.State.Stopped
                        && statusText != null
                        && !statusText.equals(getString(R.string.no_track))) {
                    text = "";
                }
                setTrackTitle(text);
                return;
            }
            if (!"net.mivorio.dev528355.app520497.broadcast.TRACK_CHANGED".equals(action)
                    && "net.mivorio.dev528355.app520497.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("net.mivorio.dev528355.app520497.extra.ERROR_MESSAGE");
                // Errors replace the title with the message when one is given.
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Runs in the background to reconcile cache entries for the playlist's tracks with the files
     * on disk and the current playback state. It returns whether anything changed, and
     * onPostExecute then redraws the list. It reads the activity's fields directly, so activity
     * must be set before execute.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Boolean> {
        Audio602944 activity;

        @Override
        protected Boolean doInBackground(Object[] params) {
            Playlist pl = activity.playlist;
            boolean cacheChanged = false;
            if (pl != null && activity.cacheService != null) {
                boolean checkCachedFiles = CacheSettings.isEnabled();
                boolean processQueued = CacheSettings.isAutoDownloadEnabled();
                AudioService player = activity.audioService;
                if (player != null) {
                    boolean playlistIsCurrent = pl.isSameAs(player.getPlaylist());
                    AudioItem currentItem = playlistIsCurrent
                            ? player.getCurrentItem() : AudioItem.empty();
                    int trackCount = pl.size();
                    for (int j = 0; j < trackCount && !isCancelled(); j++) {
                        AudioItem track = pl.getItem(j);
                        if (track != null) {
                            String filename = track.uri;
                            boolean itemIsCurrent = track.matches(currentItem);
                            if (activity.cacheService.hasItem(filename)) {
                                CacheItem cacheInfo = activity.cacheService.getItem(filename);
                                if (cacheInfo.downloaded) {
                                    // Example: with the cache check disabled, an entry marked
                                    // downloaded always loses the flag; with it enabled, it keeps
                                    // the flag only if its file exists.
                                    if (!(checkCachedFiles && activity.isCachedFile(cacheInfo.fileName))) {
                                        activity.cacheService.setDownloaded(filename, false);
                                        cacheChanged = true;
                                    }
                                } else if (cacheInfo.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (checkCachedFiles && activity.isCachedFile(cacheInfo.fileName)) {
                                        activity.cacheService.setDownloaded(filename, true);
                                    } else {
                                        activity.cacheService.setState(filename, CacheItem.CacheState.NONE);
                                    }
                                    cacheChanged = true;
                                }
                                CacheItem.CacheState cacheState = cacheInfo.state;
                                // Queued entries are queued again when auto-download is on;
                                // playing or streaming entries that are not the current track
                                // become STOPPED.
                                if (processQueued && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (track.isCacheable() && !track.type.isLiveStream()) {
                                        activity.cacheService.queueDownload(track.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING
                                        || cacheState == CacheItem.CacheState.STREAMING)
                                        && (!playlistIsCurrent || !itemIsCurrent)) {
                                    activity.cacheService.setState(filename, CacheItem.CacheState.STOPPED);
                                    cacheChanged = true;
                                }
                            }
                            if (playlistIsCurrent && itemIsCurrent) {
                                CacheItem.CacheState newState;
                                if (player.isPlaying()) {
                                    newState = player.isStreaming()
                                            ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                                } else {
                                    // A current track that is neither playing nor paused keeps its
                                    // cache state.
                                    if (!player.isPaused()) {
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                activity.cacheService.setState(filename, newState);
                                cacheChanged = true;
                            }
                        }
                    }
                } else {
                    // Without a playback service, only the downloaded flags and DOWNLOADED states
                    // are reconciled.
                    int trackCount = pl.size();
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem track = pl.getItem(i);
                        if (track != null) {
                            String filename = track.uri;
                            if (activity.cacheService.hasItem(filename)) {
                                CacheItem cacheInfo = activity.cacheService.getItem(filename);
                                if (cacheInfo.downloaded) {
                                    if (checkCachedFiles && activity.isCachedFile(cacheInfo.fileName)) {
                                        continue;
                                    }
                                    activity.cacheService.setDownloaded(filename, false);
                                } else {
                                    if (cacheInfo.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (checkCachedFiles && activity.isCachedFile(cacheInfo.fileName)) {
                                        activity.cacheService.setDownloaded(filename, true);
                                    } else {
                                        activity.cacheService.setState(filename, CacheItem.CacheState.NONE);
                                    }
                                }
                                cacheChanged = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }
            return cacheChanged;
        }

        @Override
        protected void onCancelled() {}

        @Override
        protected void onPostExecute(Boolean cacheChanged) {
            // A cancelled task never touches the list; otherwise the list redraws only when an
            // entry changed.
            if (!isCancelled() && cacheChanged && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
